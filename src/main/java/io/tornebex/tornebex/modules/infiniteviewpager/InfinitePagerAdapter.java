/*
 * Puts an adapter with a few pages behind a pager with an almost endless position range. Each
 * position-based call is taken modulo the wrapped count, and the other calls are passed through
 * unchanged. With four pages, position 1402 shows page 2 and 1404 page 0, so swiping past the last
 * page comes back to the first.
 */
package io.tornebex.tornebex.modules.infiniteviewpager;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps an adapter of a few pages into an endless one: position p shows page p % count.
 */
public class InfinitePagerAdapter extends PagerAdapter {

    /**
     * Must have at least one page, since every position is divided by its count.
     */
    private final PagerAdapter adapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    public int getRealCount() {
        return adapter.getCount();
    }

    @Override
    public int getCount() {
        // The largest int, so the pager can be swiped a very long way in either direction.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Several positions map to the same wrapped page, so the wrapped adapter sees only its own
        // small indices.
        return adapter.instantiateItem(container, position % getRealCount());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        adapter.destroyItem(container, position % getRealCount(), object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        adapter.setPrimaryItem(container, position % getRealCount(), object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Takes no position, so it is passed through unchanged.
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public Parcelable saveState() {
        return adapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        adapter.restoreState(state, loader);
    }
}
