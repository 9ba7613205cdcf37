/*
 * Wraps one CollapseCalendarView as a single pager page, driven by a CalendarManager the host
 * supplies. onCreateView hands the manager and the date listener to the view once, so the host
 * must set both before the view is first created. After that, setContainerLayout,
 * refreshCalendarView and refreshBlockCalendarView act on the view only if it exists. The inflated
 * layout is kept and returned again each time the view is recreated.
 */
package io.tornebex.tornebex.modules.collapsible;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.modules.collapsible.manager.CalendarManager;

import org.joda.time.LocalDate;

public class DateGridFragment extends Fragment {

    /**
     * Argument keys read back in onCreateView.
     */
    private static final String IS_COLLAPSIBLE = "isCollapsible";
    private static final String IS_DATE_RANGE = "isDateRange";
    private RelativeLayout calendarLayout;
    private CollapseCalendarView mCalendarView;
    private CalendarManager mCalendarManager;
    private CollapseCalendarView.OnDateSelect onDateSelectListener;
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    /**
     * 0 means no custom layout; onCreateView then uses date_grid_fragment.
     */
    private int gridViewRes = 0;
    /**
     * Passed to CalendarFragment.getLayoutInflater to theme the inflated grid.
     */
    private int themeResource = 0;
    private boolean isCollapsible = true;
    private boolean isDateRange = false;

    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                int oldRight, int oldBottom) {

        }
    };

    public static DateGridFragment newInstance(boolean isCollapsible, boolean isDateRange) {
        DateGridFragment frag = new DateGridFragment();
        Bundle bdl = new Bundle();
        bdl.putBoolean(IS_COLLAPSIBLE, isCollapsible);
        bdl.putBoolean(IS_DATE_RANGE, isDateRange);

        frag.setArguments(bdl);

        return frag;
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public AdapterView.OnItemLongClickListener getOnItemLongClickListener() {
        return onItemLongClickListener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A missing IS_DATE_RANGE key reads as false here.
        if (getArguments() != null) {
            isCollapsible = getArguments().getBoolean(IS_COLLAPSIBLE, true);
            isDateRange = getArguments().getBoolean(IS_DATE_RANGE, false);
        }

        if (gridViewRes == 0) {
            gridViewRes = R.layout.date_grid_fragment;
        }

        // Inflation happens only once; mCalendarView stays set across later onCreateView calls.
        if (mCalendarView == null) {
            final LayoutInflater localInflater = CalendarFragment.getLayoutInflater(
                    getActivity(), inflater, themeResource);
            calendarLayout = (RelativeLayout) localInflater.inflate(gridViewRes, container, false);
            mCalendarView = (CollapseCalendarView) calendarLayout.findViewById(R.id.calendar);
            mCalendarView.addOnLayoutChangeListener(onLayoutChangeListener);
            // Fallback when the host has set no manager: MONTH state from today to one year ahead.
            if (mCalendarManager == null) {
                mCalendarManager = new CalendarManager(LocalDate.now(), CalendarManager.State.MONTH,
                        LocalDate.now(), LocalDate.now().plusYears(1));
            }
            mCalendarView.init(mCalendarManager, isCollapsible, isDateRange);
            // Only the listener set before this point reaches the view; a later
            // setDateSelectedListener does not change what the view holds.
            mCalendarView.setListener(onDateSelectListener);
        } else {
            // A view can have only one parent, so the kept layout is detached from its previous
            // container before it is returned again.
            final ViewGroup parent = (ViewGroup) calendarLayout.getParent();
            if (parent != null) {
                parent.removeView(calendarLayout);
            }
        }
        return calendarLayout;
    }

    public RelativeLayout getCalendarLayout() {
        return calendarLayout;
    }

    public void setGridViewRes(int res) {
        this.gridViewRes = res;
    }

    /**
     * Applies the given state (MONTH/WEEK) to the calendar and redraws it
     */
    public void refreshCalendarView(CalendarManager.State state) {
        // Needs a manager, either from setCalendarManager or from the fallback in onCreateView.
        // The manager is updated even when no view exists yet.
        mCalendarManager.setState(state);
        mCalendarManager.toggleToState(state);

        if (mCalendarView != null) {
            mCalendarView.populateLayout();
        }


    }

    /**
     * Null bounds pass straight through; CalendarFragment sends them to the pages outside the
     * selection.
     */
    public void refreshBlockCalendarView(LocalDate d1, LocalDate d2) {

        if (mCalendarView != null) {
            mCalendarView.setSelectedDateRange(d1, d2);
        }


    }


    /**
     * Has no effect until onCreateView has created the calendar view.
     */
    public void setContainerLayout(View v) {
        if (mCalendarView != null) {
            mCalendarView.setViewContainer(v);
        }
    }

    public void setDateSelectedListener(CollapseCalendarView.OnDateSelect dateSelectListener) {
        onDateSelectListener = dateSelectListener;
    }

    /**
     * Only a manager set before the first onCreateView is passed to the view's init.
     */
    public void setCalendarManager(CalendarManager calendarManager) {
        this.mCalendarManager = calendarManager;
    }

    public CalendarManager getCalendarManager() {
        return mCalendarManager;
    }

    /**
     * Marks the day through the manager only; the view is not redrawn here.
     */
    public void setDateTime(LocalDate ld) {
        mCalendarManager.selectDay(ld);
    }

}
