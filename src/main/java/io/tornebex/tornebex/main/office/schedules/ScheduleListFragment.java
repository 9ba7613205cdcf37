/*
 * Shows one office's schedules and appointment duration in a RecyclerView and sends each edit back
 * to the server. The list is rebuilt from the session's cached office list as a spacer, the
 * office's schedules, a duration header, the interval value and a closing spacer. Adapter
 * callbacks change mData and mOffice, then POST the whole office; a failed POST rebuilds the list
 * from the cached office. A GET of all schedules, run on view creation, on swipe refresh or on a
 * matching UpdateListEvent, replaces the cached office list and rebuilds the list. mOffice must be
 * resolved by getOfficeSchedule before any update, because the update path dereferences it.
 */
package io.tornebex.tornebex.main.office.schedules;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.ComplexScheduleRecyclerViewAdapter;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseEventFragment;
import io.tornebex.tornebex.bus.UpdateListEvent;
import io.tornebex.tornebex.bus.UpdateTitleDateEvent;
import io.tornebex.tornebex.dialogs.DurationPickerDialogFragment;
import io.tornebex.tornebex.dialogs.TimePickerFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.ObjectList;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ScheduleListFragment extends BaseEventFragment {
    /**
     * Argument key for the office id; the value -1 means no office was chosen, and getOffice then
     * takes the first office.
     */
    private static String SELECTED_OFFICE_ID = "office-id";
    private ComplexScheduleRecyclerViewAdapter mAdapter;
    // list items: spaces, schedules, duration header and interval
    private List<Object> mData;

    // selected office
    private Office mOffice;
    /**
     * Read from the arguments in onCreate; -1 unless newInstance(int) was given a real id.
     */
    private int mOfficeId;
    private String mUsername;

    private UserSingleton hdSession;

    /**
     * Uses -1, so the first cached office is shown.
     */
    public static ScheduleListFragment newInstance() {
        return ScheduleListFragment.newInstance(-1);
    }

    public static ScheduleListFragment newInstance(int officeId) {
        ScheduleListFragment frag = new ScheduleListFragment();

        Bundle bdl = new Bundle();
        bdl.putInt(SELECTED_OFFICE_ID, officeId);
        frag.setArguments(bdl);

        return frag;
    }

    private RecyclerView mRecyclerView;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set and cleared only by the Snackbar callbacks in showSnackBar, so messages are not stacked.
     */
    private boolean isSnackbarVisible = false;

    private FloatingActionButton mFabAdd;

    /**
     * Only the schedule-update tag triggers a reload, but every event is removed from the sticky
     * store so it is not delivered again on a later registration.
     */
    public void onEvent(UpdateListEvent e) {
        if (e.tag.equals(EVENT_SCHEDULE_UPDATE)) {
            updateOffice();
        }
        EventBus.getDefault().removeStickyEvent(e);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().post(new UpdateTitleDateEvent(getString(R.string.menu_schedules)));

        mData = new ArrayList<>();

        hdSession = UserSingleton.getInstance(getActivity());
        mUsername = hdSession.getUsername();

        // This is the list instance given to the adapter; later code must clear and refill it, not
        // reassign it, or the adapter would keep showing stale items.
        mData = new ArrayList<>();
        mAdapter = new ComplexScheduleRecyclerViewAdapter(getActivity(), hdSession.getUserSession(), mData,
            new ComplexScheduleRecyclerViewAdapter.ScheduleUpdateListener() {
                @Override
                public void updateSchedule(List<Schedule> schedules) {
                    updateOfficeSchedule(schedules, mAdapter.getInterval());
                }
                @Override
                public void editScheduleTime(final int position, final boolean isStartTime) {
                    // position indexes mData, which also holds spacers, a header and the interval,
                    // so the adapter must only call this for a Schedule row or the cast fails.
                    final Schedule sched = (Schedule) mData.get(position);
                    String time = isStartTime ? sched.start_time : sched.end_time;

                    Date dateTime = null;
                    // "kk" is the 1-24 hour field; "09:30" parses to hour 9, minute 30 on the
                    // epoch date, and only those two fields are read back from cal.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm");
                    try {
                        dateTime = timeFormat.parse(time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateTime);

                    TimePickerFragment timePicker = TimePickerFragment.newInstance(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                    timePicker.setCallBack(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
                            // Builds today's date with the picked hour and minute and seconds
                            // zeroed, then formats it with the app's default time format, so
                            // picking 14 and 5 stores the time 14:05 in that format.
                            Calendar timeCal = Calendar.getInstance();
                            timeCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            timeCal.set(Calendar.MINUTE, minutes);
                            timeCal.set(Calendar.SECOND, 0);
                            String time = DateUtil.convertDateToFormat(timeCal.getTime(), DateUtil.DEFAULT_TIME_FORMAT);
                            if (isStartTime) {
                                ((Schedule) mData.get(position)).start_time = time;
                            } else {
                                ((Schedule) mData.get(position)).end_time = time;
                            }
                            // The row is changed in place first, so the full list sent next
                            // already carries the new time.
                            mAdapter.notifyDataSetChanged();
                            updateOfficeSchedule(mAdapter.getScheduleList(), mAdapter.getInterval());
                        }
                    });
                    timePicker.show(getActivity().getSupportFragmentManager(), "time-frag");
                }
                @Override
                public void updateDuration(final int position) {
                    // The picker opens on the office's current interval.
                    DurationPickerDialogFragment durationPicker = DurationPickerDialogFragment.newInstance(mOffice.time_interval);
                    durationPicker.setCallBack(new DurationPickerDialogFragment.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(int minute) {
                            // Replaces the Integer interval item at its position, for example 30
                            // becomes 45, and the adapter redraws it.
                            mData.set(position, minute);
                            mAdapter.notifyDataSetChanged();

                            // mOffice is also changed because getParams serializes mOffice, not
                            // mData.
                            mOffice.time_interval = minute;
                            updateOfficeSchedule(mAdapter.getScheduleList(), mAdapter.getInterval());
                        }
                    });
                    durationPicker.show(getActivity().getSupportFragmentManager(), "duration");
                }
            });
        mOfficeId = getArguments().getInt(SELECTED_OFFICE_ID, -1);
        getOfficeSchedule();
    }

    /**
     * Marker item types for the mixed list; Space adds padding rows and Header labels a section by
     * id.
     */
    public class Space {}
    public class Header {
        public static final int SCHEDULE = 100;
        public static final int DURATION = 101;

        public int id;
        public String label;

        public Header(int id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * POSTs the office to the update endpoint with the auth header. On success the returned office
     * updates the session's user office and the matching entry in the temporary office list. On
     * error it shows a message and rebuilds the list from the cached office.
     */
    public void updateOfficeSchedule(List<Schedule> schedule, int interval) {
        TorneBexRequest<Office> request = new TorneBexRequest<>(getActivity(), Request.Method.POST,
            DoctorApi.updateOffice(mUsername, mOffice.id),
            Office.class,
            TorneBexHelper.generateHeaders(
                    UserSingleton.getInstance(getActivity()).getAuthToken()
            ),
            getParams(schedule),
            new Response.Listener<Office>() {
                @Override
                public void onResponse(Office response) {
                    showRefreshLoading(false);
                    if (response != null) {
                        UserSingleton hdSession = UserSingleton.getInstance(getActivity());
                        List<Office> officeList = hdSession.getTmpOfficeList();
                        hdSession.updateUserOffice(mUsername, response);

                        Office newOffice = Office.findOffice(officeList, response.id);
                        if (newOffice != null) {
                            newOffice.updateOffice(response);
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showRefreshLoading(false);
                    showSnackBar("Failed to update schedule");
                    getOfficeSchedule();
                }
            });

        // The spinner is shown before queuing; both listeners hide it again.
        showRefreshLoading(true);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * Assigns the given schedules to mOffice before serializing, so the office itself is changed
     * even if the request later fails.
     */
    public JSONObject getParams(List<Schedule> schedule) {
        mOffice.schedules = schedule;
        return mOffice.toJsonObject();
    }
	
	/**
	 * Linear search by id; with id 7 and cached ids [3, 7] the second office is returned. -1
	 * returns the first office, and an unknown id or an empty list returns null.
	 */
	public Office getOffice(int officeId) {
        Office office = null;
        List<Office> officeList = getOfficeList();
		if (officeId != -1) {
            for (Office match: officeList) {
                if (match.id == officeId) {
                    office = match;
                    break;
                }
            }
        } else if (!officeList.isEmpty()){
            office = officeList.get(0);
        }
		return office;
	}

    public List<Office> getOfficeList() {
        return hdSession.getOfficeList(mUsername);
    }

    public void getOfficeSchedule() {
        mOffice = getOffice(mOfficeId);
        
        if (mOffice != null) {
            // Rebuild order sets the adapter positions: with two schedules, index 0 is a Space,
            // 1-2 are schedules, 3 the header, 4 the interval and 5 a Space. If no office is found
            // the list is left as it was.
            mData.clear();
            // add space at the first item
            mData.add(new Space());

            // add schedules to the list
            if (mOffice != null)
                mData.addAll(mOffice.schedules);

            // add durations to the list
            mData.add(new Header(Header.DURATION, "Appointments last around:"));
            // The interval is stored as a bare Integer item, and updateDuration later replaces it
            // by position.
            mData.add(mOffice.time_interval);

            mData.add(new Space());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_schedules, container, false);
        setHasOptionsMenu(false);
        // The request is queued before mSwipeRefreshLayout is assigned; showRefreshLoading
        // tolerates the null layout.
        updateOffice(); // refresh list before open view

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mFabAdd = (FloatingActionButton) view.findViewById(R.id.fab_appts);
        mFabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                // The cast requires the host activity to be MainActivity.
                intent.putExtra("user_session", ((MainActivity) getActivity()).getUserSession());
                intent.putExtra(ScheduleActivity.OFFICE, mOffice);
                intent.putExtra("mode", 0);
                startActivity(intent);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateOffice();
            }
        });
        return view;
    }

    public void showRefreshLoading(boolean isShow) {
        // Null before onCreateView runs; the layout is only changed when its state differs.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing() != isShow) {
            mSwipeRefreshLayout.setRefreshing(isShow);
        }
    }

    public void showSnackBar(String message) {
        // The flag turns true only in onShown, so two calls made before the first Snackbar appears
        // can both show one.
        if (!isSnackbarVisible) {
            Snackbar.make(mFabAdd, message, Snackbar.LENGTH_SHORT)
                .setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        isSnackbarVisible = false;
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        isSnackbarVisible = true;
                    }
                }).show();
        }
    }

	/**
	 * GETs every office with its schedules for the current user. On success the cached office list
	 * is replaced and the list is rebuilt. On failure the spinner is hidden and the error is only
	 * logged, so the list keeps its old content.
	 */
	public void updateOffice() {
		UserSession userSession = hdSession.getUserSession();
		String url = DoctorApi.getAllSchedules(mUsername);
		String authToken = userSession.getAuthToken();
		TorneBexRequest<ObjectList> request = new TorneBexRequest<>(
            getActivity(),
            Request.Method.GET,
			url,
            ObjectList.class,
			TorneBexHelper.generateHeaders(authToken),
            null,
			new Response.Listener<ObjectList>() {
				@Override
				public void onResponse(ObjectList list) {
                    showRefreshLoading(false);
					if (list != null) {
                        // The cache is keyed by username, and getOfficeList reads it back from the
                        // same key.
                        hdSession.setOfficeList(mUsername, list.offices);
						getOfficeSchedule();
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
                    showRefreshLoading(false);
					LogUtil.d("error " + error.toString());
				}
			}
		);
		RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
	}

    /**
     * Tag that onEvent checks before reloading.
     */
    public static String EVENT_SCHEDULE_UPDATE = "event-schedule-list";
    /**
     * Answers true; onEvent pairs with this by removing each sticky event it receives.
     */
    @Override
    protected boolean isStickyAvailable() {
        return true;
    }
}
