/*
 * Shows the clinics (offices) of one user in a pull-to-refresh list. It fills the list first from
 * the per-user cache held by UserSingleton, then from a GET request for that user's schedules.
 * Every path writes into the single list mData that the adapter wraps, so a reload clears and
 * refills it and then notifies the adapter. The shown user comes from the "intent_user" argument,
 * from the session when the viewer is a doctor, or from a later UserChangeEvent. Replies are
 * cached under the user they were requested for and displayed only if that user is still current;
 * a non-doctor sees the list only for an approved doctor, otherwise a pending panel.
 */
package io.tornebex.tornebex.main.office;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.OfficeListAdapter;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseEventFragment;
import io.tornebex.tornebex.bus.UpdateTitleDateEvent;
import io.tornebex.tornebex.bus.UpdateUserOfficeEvent;
import io.tornebex.tornebex.bus.UserChangeEvent;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.ObjectList;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class OfficeListFragment extends BaseEventFragment {
    /**
     * Tag passed to the success and error listeners; onResponse only handles a reply whose tag
     * equals this value.
     */
    private static int REQ_OFFICE_GET = 100;

    private List<Office> mData;
    private OfficeListAdapter mAdapter;
    private FloatingActionButton mFabAdd;
    private RelativeLayout mPendingLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private UserSingleton hdSession;

    /**
     * User whose offices are shown; stays null when there is no "intent_user" argument and the
     * viewer is not a doctor, until a UserChangeEvent sets it.
     */
    private String mUsername;

    /**
     * The username is stored under "intent_user", the key onCreate reads back.
     */
    public static OfficeListFragment newInstance(String username) {
        Bundle bdl = new Bundle();
        bdl.putString("intent_user", username);

        OfficeListFragment frag = new OfficeListFragment();
        frag.setArguments(bdl);
        return frag;
    }

    /**
     * Reloads from the server, then removes the sticky copy so the same event is not handed over
     * again.
     */
    public void onEventMainThread(UpdateUserOfficeEvent e) {
        updateOffice();
        EventBus.getDefault().removeStickyEvent(e);
    }

    /**
     * A non-doctor viewer sees the list or the pending panel depending on whether the chosen
     * doctor is approved, and gets the cache plus a server refresh. A doctor always sees the list,
     * gets only the cache, and the sticky event is removed. This touches the views, so it expects
     * onCreateView to have run.
     */
    public void onEvent(UserChangeEvent e) {
        mUsername = e.username;

        if (!hdSession.isDoctor()) {
            showListView(hdSession.isDoctorApproved(mUsername));
            // The doctor picked may have nothing cached yet, so the clinics are fetched as well.
            getOfficeList(mUsername);
            updateOffice();
        } else {
            showListView(true);
            getOfficeList(mUsername);
            EventBus.getDefault().removeStickyEvent(e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().post(new UpdateTitleDateEvent(getString(R.string.menu_clinics)));

        hdSession = UserSingleton.getInstance(getActivity());

        // An explicit argument wins, then the doctor's own username; e.g. a doctor opened with no
        // argument lists their own clinics.
        if (getArguments() != null && getArguments().getString("intent_user") != null)
            mUsername = getArguments().getString("intent_user");
        else if (hdSession.isDoctor())
            mUsername = hdSession.getUsername();

        // The adapter keeps this same list, which is why later updates clear and refill it rather
        // than assign a new one.
        mData = new ArrayList<>();
        mAdapter = new OfficeListAdapter(getActivity(), mData);

        // hdSession and the adapter must exist before this call, which is why it comes last.
        getOfficeList(mUsername);
    }

    /**
     * A user with nothing cached (null) leaves the list empty, so the empty-view text shows.
     */
    public void getOfficeList(String username) {
        mData.clear();

        List<Office> officeList = hdSession.getOfficeList(username);
        if (officeList != null)
            mData.addAll(officeList);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * The listeners capture mUsername now, so a reply is filed under the user it was asked for
     * even if the user changes before it arrives.
     */
    public void updateOffice() {
        LogUtil.d("update office");

        UserSession userSession = hdSession.getUserSession();
        String url = DoctorApi.getAllSchedules(mUsername);

        String authToken = userSession.getAuthToken();
        TorneBexRequest<ObjectList> request = new TorneBexRequest<>(
                getActivity(), Request.Method.GET, url,
                ObjectList.class, TorneBexHelper.generateHeaders(authToken),
                null, requestSuccessListener(mUsername, REQ_OFFICE_GET),
                requestFailListener(REQ_OFFICE_GET)
        );

        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_layout, container, false);
        // Each new view triggers a refresh; the listeners use mSwipeRefreshLayout, assigned
        // further down, which works because the reply arrives later.
        updateOffice();

        ListView listView = (ListView) view.findViewById(R.id.listview);
        TextView tvEmptyView = (TextView) view.findViewById(R.id.list_empty);
        tvEmptyView.setText(getString(R.string.empty_office));

        listView.setEmptyView(tvEmptyView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Office office = mAdapter.getItem(position);

                // Tapping a row opens OfficeActivity with that office and the session; the add
                // button below sends the same extras without an office.
                Intent intent = new Intent(getActivity(), OfficeActivity.class);
                intent.putExtra("office", office);
                intent.putExtra("user_session", ((MainActivity) getActivity()).getUserSession());
                intent.putExtra("mode", 0);
                startActivity(intent);
            }
        });

        mFabAdd = (FloatingActionButton) view.findViewById(R.id.fab_appts);
        mFabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OfficeActivity.class);
                intent.putExtra("user_session", ((MainActivity) getActivity()).getUserSession());
                intent.putExtra("mode", 0);
                startActivity(intent);
            }
        });

        mPendingLayout = (RelativeLayout) view.findViewById(R.id.main_pending_layout);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Pull to refresh re-requests; the success and error listeners both clear the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateOffice();
            }
        });

        // Same visibility rule as in onEvent(UserChangeEvent).
        if (!hdSession.isDoctor())
            showListView(hdSession.isDoctorApproved(mUsername));
        else
            showListView(true);

        return view;
    }

    /**
     * Exactly one of the list and the pending panel is visible, and INVISIBLE keeps their space in
     * the layout; the add button follows the list.
     */
    public void showListView(boolean isShow) {
        mSwipeRefreshLayout.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        mPendingLayout.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);

        if (isShow)
            mFabAdd.show();
        else
            mFabAdd.hide();
    }

    private Response.Listener requestSuccessListener(final String username, final int tag) {
        return new Response.Listener<ObjectList>() {
            @Override
            public void onResponse(ObjectList list) {
                if (list == null)
                    return;

                if (REQ_OFFICE_GET == tag) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The reply is cached under the requested user before the check below, so
                    // switching back to that user later finds it in getOfficeList.
                    hdSession.setOfficeList(username, list.offices);
                    // A reply for a user the fragment has since switched away from is cached only.
                    if (!TextUtils.equals(username, mUsername))
                        return;

                    mData.clear();
                    mData.addAll(list.offices);
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    private Response.ErrorListener requestFailListener(final int tag) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stops the spinner; the list keeps whatever it last showed.
                mSwipeRefreshLayout.setRefreshing(false);

                System.out.println("Error");
                System.out.println(error);
            }
        };
    }

    /**
     * Answers the base class's sticky-event query with true; the handlers above remove the sticky
     * events they consume.
     */
    @Override
    protected boolean isStickyAvailable() {
        return true;
    }
}
