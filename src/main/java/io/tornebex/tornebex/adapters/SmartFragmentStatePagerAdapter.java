/*
 * Keeps a map from pager position to the live fragment by hooking the two calls the pager makes
 * when it creates and drops a page. instantiateItem adds each fragment, destroyItem removes it,
 * and getRegisteredFragment reads the map.
 */
package io.tornebex.tornebex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * A FragmentStatePagerAdapter that remembers the fragment it holds at each position, for as long
 * as the pager keeps it.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Recorded whether the fragment was newly created or restored by the superclass.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the superclass destroys it, so lookups never return a dropped fragment.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Null for a position the pager has not created or has already destroyed.
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
