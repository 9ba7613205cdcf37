/*
 * Each page request is chained from the previous page's response, so pages arrive strictly one
 * after another and never in parallel. The fetched list is the only state shared across that
 * chain, and each public fetch clears it before page 1. markAsRead sends its own request and
 * changes the local table only when the server accepts it.
 */
package io.tornebex.tornebex.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.db.NotificationsDataSource;
import io.tornebex.tornebex.objects.Notification;
import io.tornebex.tornebex.objects.NotificationList;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the account's notifications page by page (.../doctor/me/notification, newest first)
 * and marks them read. Each page goes to the listener's onUpdateImmediate and all fetched ones
 * to onUpdateList. Without a listener the pages are stored in the notifications table under "me",
 * where UserSingleton.getNotificationList reads them.
 */
public class NotificationsHelper {

    /**
     * The same name is used in the request URLs and as the storage key in addNotifications.
     */
    private static final String USERNAME = TorneBexApi.DEFAULT_USERNAME;
    /**
     * Sent as the "limit" query value. The number of pages comes from the server's max_pages, not
     * from this size.
     */
    private static final int PAGE_LIMIT = 20;

    private Context context;
    private UserSession userSession;
    private RequestListener listener;
    /**
     * Collects items across the chained page callbacks. It is copied when handed to onUpdateList,
     * so a later clear does not empty the listener's list.
     */
    private List<Notification> fetched = new ArrayList<>();

    /**
     * Pages are numbered from 1. onUpdateFail ends a run: no further pages are requested and
     * onUpdateList is not called.
     */
    public interface RequestListener {
        void onUpdateList(List<Notification> list);

        void onUpdateImmediate(List<Notification> list, int page, int maxPage);

        void onUpdateFail();
    }

    public NotificationsHelper(Context context, UserSession userSession, RequestListener listener) {
        this.context = context;
        this.userSession = userSession;
        this.listener = listener;
    }

    /**
     * Fetches every page.
     */
    public void getNotifications() {
        // Without this clear, a reused helper would mix items from an earlier run into this run's
        // onUpdateList.
        fetched.clear();
        requestPage(1, false);
    }

    /**
     * Fetches pages until one holds a notification that is already stored, or the last page.
     */
    public void updateNotificationsUntilStored() {
        fetched.clear();
        requestPage(1, true);
    }

    /**
     * Marks all of the account's notifications read on the server, then in the table.
     */
    public void markAsRead() {
        // The body is an empty JSON object.
        TorneBexRequest<JsonObject> request = new TorneBexRequest<>(context, Request.Method.PUT,
                DoctorApi.readNotificationList(USERNAME), JsonObject.class,
                TorneBexHelper.generateHeaders(userSession.getAuthToken()), new JSONObject(),
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        NotificationsDataSource dataSource = new NotificationsDataSource(context);
                        try {
                            dataSource.open();
                            // Runs only after a successful response, so a failed request leaves
                            // the stored read state unchanged.
                            dataSource.markAsRead();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            // Closed in finally, so the database is released even when open or
                            // markAsRead throws.
                            dataSource.close();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure is only logged, and no listener is told.
                        LogUtil.d("mark notifications read failed " + error);
                    }
                });
        RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
    }

    private void requestPage(final int page, final boolean untilStored) {
        JSONObject query = new JSONObject();
        try {
            query.put("page", page);
            query.put("limit", PAGE_LIMIT);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TorneBexRequest<NotificationList> request = new TorneBexRequest<>(context, Request.Method.GET,
                GsonRequest.buildUrl(DoctorApi.getNotificationList(USERNAME), query),
                NotificationList.class, TorneBexHelper.generateHeaders(userSession.getAuthToken()),
                null,
                new Response.Listener<NotificationList>() {
                    @Override
                    public void onResponse(NotificationList response) {
                        // A null body or null items counts as an empty page, which ends the chain
                        // at the page check below.
                        List<Notification> items = response != null && response.items != null
                                ? response.items : new ArrayList<Notification>();
                        // With no body, maxPages is 0, so page < maxPages is false and no further
                        // page is requested.
                        int maxPages = response != null ? response.max_pages : 0;
                        // This check runs before store(items), so the page's own freshly written
                        // rows cannot count as already stored. The short-circuit skips the
                        // database entirely when untilStored is false.
                        boolean reachedStored = untilStored && hasStored(items);

                        fetched.addAll(items);
                        if (listener != null) {
                            listener.onUpdateImmediate(items, page, maxPages);
                        } else {
                            store(items);
                        }

                        // Example with max_pages 3: page 1 requests page 2, page 2 requests page
                        // 3, and at page 3 the test 3 < 3 fails, so onUpdateList gets all three
                        // pages. A page that holds a stored item is still reported or stored
                        // before the chain stops.
                        if (page < maxPages && !items.isEmpty() && !reachedStored) {
                            // Queued from inside the callback, which is what keeps the pages
                            // sequential.
                            requestPage(page + 1, untilStored);
                        } else if (listener != null) {
                            listener.onUpdateList(new ArrayList<>(fetched));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error on any page stops the chain. Items from earlier pages stay in
                        // fetched but are never delivered, and without a listener the earlier
                        // pages remain stored.
                        if (listener != null) {
                            listener.onUpdateFail();
                        }
                    }
                });
        RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Returns true at the first stored id and false for an empty list. A SQLException also gives
     * false, so the untilStored mode then keeps paging.
     */
    private boolean hasStored(List<Notification> items) {
        NotificationsDataSource dataSource = new NotificationsDataSource(context);
        try {
            dataSource.open();
            for (Notification notification : items) {
                if (dataSource.hasData(notification.id)) {
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }
        return false;
    }

    private void store(List<Notification> items) {
        NotificationsDataSource dataSource = new NotificationsDataSource(context);
        try {
            dataSource.open();
            // Rows are written under the same name that is used in the URLs.
            dataSource.addNotifications(USERNAME, items);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }
    }
}
