/*
 * Edits a week of office hours for one schedule type, HMO or private, as an expandable list with
 * one group per day index 0 to 6. onCreateView reads the type and any earlier schedules from the
 * arguments and builds the day groups. It fills each group with that day's saved schedules, or
 * with one placeholder from 00:00 to 00:00, and expands every day that had saved entries. The save
 * menu item gathers the rows of expanded days only, writes each row's "start-end" text, posts them
 * with the type in a sticky OfficeCallbackFragmentEvent, and goes back.
 */
package io.tornebex.tornebex.main.office;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.adapters.ScheduleExpandableListAdapter;
import io.tornebex.tornebex.bus.OfficeCallbackFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.objects.Day;
import io.tornebex.tornebex.objects.SchedType;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.utils.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OfficeScheduleFragment extends Fragment {

    /**
     * Same key as the literal used in newInstance and onCreateView.
     */
    public static final String TAG_LIST_SCHEDULES = "list-schedules";

    private ExpandableListView expListView;
    private ScheduleExpandableListAdapter listAdapter;

    /**
     * Day indices 0 to 6; each serves both as group position and as key into collectionList.
     */
    private List<Integer> listDataHeader;
    /**
     * LinkedHashMap keeps the days in insertion order 0 to 6.
     */
    Map<Integer, List<Schedule>> collectionList;
    private MenuItem menuItemNext, menuItemLoading;
    private SchedType mode;

    /*
     * newInstance constructor for creating fragment with arguments
     */
    public static OfficeScheduleFragment newInstance(SchedType mode) {
        return newInstance(mode, null);
    }

    /**
     * schedules must be null or an ArrayList, since the cast fails for any other List; the type is
     * stored as its string and matched back in onCreateView.
     */
    public static OfficeScheduleFragment newInstance(SchedType mode, List<Schedule> schedules) {
        OfficeScheduleFragment frag = new OfficeScheduleFragment();
        Bundle bdl = new Bundle();
        bdl.putString("mode", mode.toString());
        bdl.putParcelableArrayList("list-schedules", (ArrayList<Schedule>) schedules);

        frag.setArguments(bdl);
        return frag;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_office_schedule, container, false);

        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_office_schedule)));
        setHasOptionsMenu(true);

        expListView = (ExpandableListView) view.findViewById(R.id.list_schedule);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // setIndicatorBoundsRelative needs API 18, hence the TargetApi annotation. The bounds are
        // in pixels, start before end: the first 50 of the row, inside the day row's start padding.
        expListView.setIndicatorBoundsRelative(0, 50);

        // Any string other than HMO's maps to PRIVATE; the argument must be present, since a null
        // here would throw on equals.
        String strMode = getArguments().getString("mode", null);
        if (strMode.equals(SchedType.HMO.toString()))
            mode = SchedType.HMO;
        else
            mode = SchedType.PRIVATE;

        // Null when the one-argument newInstance was used, in which case every day gets a
        // placeholder and no group is expanded.
        ArrayList<Schedule> savedSchedules = getArguments().getParcelableArrayList("list-schedules");

        // createCollection iterates listDataHeader, so the header list is built first.
        createGroupList();
        createCollection(mode, savedSchedules);
        listAdapter = new ScheduleExpandableListAdapter(getActivity(), getChildFragmentManager(), listDataHeader, collectionList, mode);
        expListView.setAdapter(listAdapter);

        // The group position is taken from the day's ordinal, so the Day constants must be ordered
        // like the 0 to 6 headers for the right group to open. A day with two schedules is simply
        // expanded twice.
        if (savedSchedules != null) {
            for (Schedule schedule : savedSchedules) {
                JsonUtil.printObjectValues(schedule);
                Day day;
                try {
                    // Numeric text goes through Day.of and anything else through valueOf, which
                    // throws IllegalArgumentException for a name that is not a Day constant.
                    int dayNumber = Integer.parseInt(schedule.day);
                    day = Day.of(dayNumber);
                }
                catch (NumberFormatException e) {
                    day = Day.valueOf(schedule.day);
                }
                expListView.expandGroup(day.ordinal());
            }
        }

        return view;
    }

    private void createGroupList() {
        Integer[] intArray = {0,1,2,3,4,5,6};
        listDataHeader = new ArrayList<>(Arrays.asList(intArray));
    }

    /**
     * Each day collects the saved schedules that resolve to it; e.g. two saved with day "2" and
     * none for the rest gives group 2 two rows and every other group one placeholder. The
     * placeholder carries the day's value and the type, so it can be edited and saved like a real
     * row.
     */
    private void createCollection(SchedType mode, ArrayList<Schedule> savedSchedules) {
        collectionList = new LinkedHashMap<>();

        for (int i = 0; i < listDataHeader.size(); i++) {
            List<Schedule> scheduleList = new ArrayList<>();

            Day day = Day.of(listDataHeader.get(i));

            if (savedSchedules != null) {
                for (Schedule s : savedSchedules) {
                    // the day may be stored either as a number or as the enum name
                    Day savedDay;
                    try {
                        savedDay = Day.of(Integer.parseInt(s.day));
                    }
                    catch (NumberFormatException e) {
                        savedDay = Day.valueOf(s.day);
                    }
                    if (savedDay == day)
                        scheduleList.add(s);
                }
            }

            if (scheduleList.isEmpty()) {
                Schedule schedule = new Schedule(day.getValue(), mode.toString());
                schedule.start_time = "00:00";
                schedule.end_time = "00:00";
                scheduleList.add(schedule);
            }

            collectionList.put(listDataHeader.get(i), scheduleList);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears items already in the menu so only the save menu shows.
        menu.clear();
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menuItemNext = menu.findItem(R.id.action_save);
        menuItemLoading = menu.findItem(R.id.action_progressBar);

        // Enabled again on every prepare.
        menuItemNext.setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;

            case R.id.action_save:
                saveOfficeSchedules();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Collapsed days are left out even if they hold rows, and an expanded placeholder is saved as
     * 00:00-00:00; e.g. start 08:00 and end 12:00 give str_time "08:00-12:00".
     */
    private void saveOfficeSchedules() {
        ArrayList<Schedule> allList = new ArrayList<>();
        for (int i = 0; i < listDataHeader.size(); i++) {
            if (expListView.isGroupExpanded(i)) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    Schedule sched = (Schedule) listAdapter.getChild(i, j);
                    sched.str_time = sched.start_time+"-"+sched.end_time;
                    allList.add(sched);
                }
            }
        }

        OfficeCallbackFragmentEvent event = new OfficeCallbackFragmentEvent(201);
        event.setSchedules(allList);
        event.setMode(mode);

        // Posted sticky so a subscriber that registers after this fragment closes still receives
        // it; the back press then leaves this screen.
        EventBus.getDefault().postSticky(event);
        getActivity().onBackPressed();
    }

}
