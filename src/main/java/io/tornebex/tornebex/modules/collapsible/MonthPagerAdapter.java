/*
 * Builds one DateGridFragment per page up front, with the same collapsible and date-range flags
 * for each, and answers the pager from that fixed list.
 */
package io.tornebex.tornebex.modules.collapsible;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The CalendarFragment.NUMBER_OF_PAGES calendar pages, made once and reused as the pager turns.
 */
public class MonthPagerAdapter extends FragmentPagerAdapter {

    /**
     * The list is filled once in the constructor; getItem hands back these same instances for a
     * position.
     */
    private final ArrayList<DateGridFragment> fragments = new ArrayList<>();

    public MonthPagerAdapter(FragmentManager fm, boolean isCollapsible, boolean isDateRange) {
        super(fm);
        for (int i = 0; i < CalendarFragment.NUMBER_OF_PAGES; i++) {
            fragments.add(DateGridFragment.newInstance(isCollapsible, isDateRange));
        }
    }

    /**
     * Gives callers the live list, so they can reach every page's fragment directly.
     */
    public ArrayList<DateGridFragment> getFragments() {
        return fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
