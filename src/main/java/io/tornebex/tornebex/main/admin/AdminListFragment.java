/*
 * Shows the user's admins in a ListView backed by mData, first filled from the cached list in
 * UserSingleton and later replaced by server results. updateAdminList fetches the list, rewrites
 * mData and hands the result back to the singleton. It runs on pull-to-refresh, after a confirmed
 * delete, and when an UpdateUserAdminEvent arrives, such as the sticky one posted by the add
 * screen. The floating button opens AddAdminDoctorActivity in add-admin mode with the current
 * session. Removing a row goes through a confirmation dialog before a DELETE request is sent.
 */
package io.tornebex.tornebex.main.admin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.AdminListAdapter;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseEventFragment;
import io.tornebex.tornebex.bus.UpdateTitleDateEvent;
import io.tornebex.tornebex.bus.UpdateUserAdminEvent;
import io.tornebex.tornebex.dialogs.ConfirmDialogFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.ObjectList;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class AdminListFragment extends BaseEventFragment implements AdminListAdapter.AdapterCallback {
    private AdminListAdapter mAdapter;
    private MenuItem menuItemLoading;
    private UserSingleton hdSession;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Built in onCreate and passed to mAdapter. It is changed in place with clear, addAll and
     * remove rather than reassigned, and each change is followed by notifyDataSetChanged.
     */
    private List<User> mData;


    public static AdminListFragment newInstance() {
        Bundle bdl = new Bundle();

        AdminListFragment frag = new AdminListFragment();
        frag.setArguments(bdl);

        return frag;
    }

    /**
     * By EventBus naming this runs on the main thread, so updateAdminList may touch views.
     * Removing the sticky event afterwards stops it from being delivered again on a later
     * registration.
     */
    public void onEventMainThread(UpdateUserAdminEvent e) {
        LogUtil.d("received event update admin");
        updateAdminList();
        EventBus.getDefault().removeStickyEvent(e);
    }

    @Override
    protected boolean isStickyAvailable() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hdSession = UserSingleton.getInstance(getActivity());

        mData = new ArrayList<>();

        // Seeds the list from the cached admins so rows appear before any network refresh. A null
        // list leaves mData empty, which shows the empty-view text.
        List<User> adminList = hdSession.getAdminUser().admins;
        if (adminList != null) {
            mData.addAll(adminList);
        }

        mAdapter = new AdminListAdapter(getActivity(), mData, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_layout, container, false);
        // Posted each time the view is created, so whoever listens for UpdateTitleDateEvent sets
        // the title to the assistants label.
        EventBus.getDefault().post(new UpdateTitleDateEvent(getString(R.string.menu_assistants)));

        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(mAdapter);

        TextView tvEmptyView = (TextView) view.findViewById(R.id.list_empty);
        tvEmptyView.setText(getString(R.string.empty_admin));
        // The ListView shows this text only while the adapter has no items.
        listView.setEmptyView(tvEmptyView);

        FloatingActionButton mFabAdd = (FloatingActionButton) view.findViewById(R.id.fab_appts);
        mFabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddAdminDoctorActivity.class);
                intent.putExtra(AddAdminDoctorActivity.MODE, AddAdminDoctorActivity.MODE_ADD_ADMIN);
                // Passes the session as a parcelable under the key that AddAdminDoctorActivity
                // forwards to AddAdminFragment.newInstance.
                intent.putExtra("user_session", hdSession.getUserSession());
                startActivity(intent);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateAdminList();
            }
        });

        return view;
    }

    @Override
    public void onRemoveItem(User admin) {
        // This only opens a confirmation. The DELETE is sent from the listener built by
        // createDialogListener.
        ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(null, getString(R.string.confirm_remove_admin));
        confirmDialogFragment.setCallBack(createDialogListener(admin));
        confirmDialogFragment.show(getChildFragmentManager(), "remove-dialog");
    }

    public DialogInterface.OnClickListener createDialogListener(final User admin) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The which argument is not checked, so any call of this listener sends the DELETE
                // for this admin.
                String url = DoctorApi.getAdmin(hdSession.getUsername(), admin.id);
                TorneBexRequest<ObjectList> request = new TorneBexRequest<ObjectList>(getActivity(),
                        Request.Method.DELETE, url, ObjectList.class,
                        TorneBexHelper.generateHeaders(hdSession.getAuthToken()), null,
                        new Response.Listener<ObjectList>() {
                            @Override
                            public void onResponse(ObjectList response) {
                                // Drops the row at once through List.remove, which matches by
                                // User.equals. It then refetches so the list matches the server.
                                mData.remove(admin);
                                mAdapter.notifyDataSetChanged();
                                updateAdminList();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure the row stays in the list, and nothing beyond this
                                // log line reports it.
                                LogUtil.d("Error removing admin!");
                            }
                        });

                RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
            }
        };
    }

    public void updateAdminList() {
        LogUtil.d("updating admin list");

        String url = DoctorApi.getAdminList(hdSession.getUsername());

        // The null check covers calls made before onCreateView has run. The isRefreshing check
        // avoids setting the spinner again when the swipe gesture has already started it.
        if (mSwipeRefreshLayout !=null && !mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        TorneBexRequest<ObjectList> request = new TorneBexRequest<ObjectList>(getActivity(),
                Request.Method.GET, url, ObjectList.class,
                TorneBexHelper.generateHeaders(hdSession.getAuthToken()), null,
                new Response.Listener<ObjectList>() {
                    @Override
                    public void onResponse(ObjectList response) {
                        // A null response, or one without an admins field, stops the spinners but
                        // leaves mData and the cache unchanged.
                        showProgressBar(false);
                        mSwipeRefreshLayout.setRefreshing(false);
                        if ((response != null) && (response.admins != null)) {

                            mData.clear();
                            mData.addAll(response.admins);
                            mAdapter.notifyDataSetChanged();
                            // Hands the fresh list to UserSingleton through both methods. onCreate
                            // seeds its list from the singleton's getAdminUser().admins.
                            hdSession.addUserAdminList(response.admins);
                            hdSession.addUserDb(response.admins);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        showProgressBar(false);
                        LogUtil.d("Error updating user!");
                    }
                });

        // Uses the same shared queue from RequestQueueSingleton as the delete and add requests.
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * Shows or hides the loading menu item when one is set; with none set it does nothing.
     */
    public void showProgressBar(boolean isShow) {
        if (menuItemLoading != null) {
            menuItemLoading.setVisible(isShow);
        }
    }
}
