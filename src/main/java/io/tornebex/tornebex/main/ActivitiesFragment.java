/*
 * Lists notifications that have a non-empty message. The list is filled first from the session's
 * stored list, and a pull-to-refresh fetch through NotificationsHelper then updates it. A fetched
 * list is written to the local database in a background task, after which the display is refilled
 * from the session. Creating the view also asks the helper to mark notifications as read. mData is
 * shared with the adapter, so every update clears and refills that same list and then calls
 * notifyDataSetChanged.
 */
package io.tornebex.tornebex.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.ActivitiesListAdapter;
import io.tornebex.tornebex.db.NotificationsDataSource;
import io.tornebex.tornebex.network.NotificationsHelper;
import io.tornebex.tornebex.objects.Notification;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ActivitiesFragment extends Fragment {
    private String mUsername;
    private NotificationsHelper helper;
    /**
     * The same list instance is handed to the adapter in onCreate and is never reassigned, only
     * cleared and refilled, so the adapter always sees the current contents.
     */
    private List<Notification> mData;
    private ActivitiesListAdapter mAdapter;
    private UserSingleton hdSession;

    //views
    private ListView mListView;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Only full list updates and failures are acted on; onUpdateImmediate does nothing.
     */
    NotificationsHelper.RequestListener listener = new NotificationsHelper.RequestListener() {
        @Override
        public void onUpdateList(List<Notification> list) {
            // The refresh spinner stops whether or not the fragment is still attached.
            mSwipeRefreshLayout.setRefreshing(false);
            // The database write is skipped once the fragment is detached, because the background
            // task needs getActivity() as its context.
            if (isAdded()) {
                updateNotificationsDb(list, true);
            }
        }

        @Override
        public void onUpdateImmediate(List<Notification> list, int page, int maxPage) {

        }

        @Override
        public void onUpdateFail() {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    };

    public static ActivitiesFragment newInstance() {
        return new ActivitiesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        hdSession = UserSingleton.getInstance(getActivity());
        // Notifications are stored under this literal key.
        mUsername = "me";
        mData = new ArrayList<>();
        mAdapter = new ActivitiesListAdapter(getActivity(), mData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_layout, container, false);
        FloatingActionButton fabLayout = (FloatingActionButton) view.findViewById(R.id.fab_appts);
        fabLayout.setVisibility(View.GONE);
        mListView = (ListView) view.findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        // The list is cleared before refilling because onCreateView can run again on the same
        // instance, and refilling without clearing would duplicate rows.
        mData.clear();
        mData.addAll(filterNotificationList(hdSession.getNotificationList(null, true)));
        mAdapter.notifyDataSetChanged();
        // The helper captures the user session as it is when the view is created.
        helper = new NotificationsHelper(getActivity(), hdSession.getUserSession(), listener);
        mSwipeRefreshLayout = (SwipeRefreshLayout)
                view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        helper.getNotifications();
                    }
                }
        );
        // This runs on every view creation, right after the cached list is shown.
        helper.markAsRead();
        return view;
    }

    /**
     * The write runs off the main thread and onPostExecute runs on it. When isForced is true, the
     * display is refilled from hdSession.getNotificationList rather than from notificationList
     * directly; when it is false, the list is only stored.
     */
    public void updateNotificationsDb(final List<Notification> notificationList, final boolean isForced) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                NotificationsDataSource dataSource = new NotificationsDataSource(getActivity());
                try {
                    dataSource.open();
                    dataSource.addNotifications(mUsername, notificationList);
                } catch (SQLException sq) {
                    sq.printStackTrace();
                } finally {
                    dataSource.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (isForced) {
                    mData.clear();
                    mData.addAll(filterNotificationList(hdSession.getNotificationList(null, true)));
                    mAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Keeps the original order and drops entries whose message is empty; every message must be
     * non-null, or isEmpty throws.
     */
    public List<Notification> filterNotificationList(List<Notification> list) {
        List<Notification> filteredList = new ArrayList<>();
        for (Notification notificationObject : list) {
            if (!notificationObject.message.isEmpty()) {
                filteredList.add(notificationObject);
            }
        }
        return filteredList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // This case has no break, so it falls through to default, which only breaks.
            case android.R.id.home:
                getActivity().onBackPressed();
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }
}
