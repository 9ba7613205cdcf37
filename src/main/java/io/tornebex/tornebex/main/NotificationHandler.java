/*
 * Static helpers for notification actions against the doctor API: a dialog flow that accepts or
 * declines an admin request, plus requests to mark a notification read, add or delete an admin,
 * and refresh the user's plan. Each network helper builds a TorneBexRequest with auth headers from
 * UserSingleton and adds it to the shared request queue, and results reach callers only through
 * the listeners they pass. In the admin dialog, approving sends addAdmin and marks the
 * notification read on success, while declining deletes the admin and marks it read on either
 * outcome. Navigation and showing the dialog go through the caller's MainFragmentChange.
 */
package io.tornebex.tornebex.main;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.bus.UpdatePlanEvent;
import io.tornebex.tornebex.bus.UpdateUserAdminEvent;
import io.tornebex.tornebex.dialogs.RequestDialogFragment;
import io.tornebex.tornebex.main.admin.AdminListFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.ObjectList;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler {
    /**
     * Button labels for the error and success result views of the dialog.
     */
    public static final String OK = "OK";
    public static final String ALRIGHT = "Alright!";
    /**
     * Shared listeners used by markAsRead; they only print the outcome.
     */
    public static Response.Listener successListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            System.out.println("Success: " + response);
        }
    };
    public static Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            System.out.println("Error: " + error);
        }
    };

    /**
     * adminName only builds the dialog message, adminEmail is used only on approve, adminId only
     * on decline, and notificationId is what gets marked read.
     */
    public static void addAdminDoctorRequest(final Context context, final int notificationId, final String username, final int adminId, String adminName, final String adminEmail, final MainFragmentChange listener) {
        final RequestDialogFragment requestDialog = RequestDialogFragment.newInstance(context.getString(R.string.notification_admin_request_title), adminName + context.getString(R.string.notification_admin_request_message), context.getString(R.string.approve), context.getString(R.string.decline), true);
        final UserSingleton hdSession = UserSingleton.getInstance(context);

        //set on confirm
        requestDialog.setConfirmCallBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //submit page after adding admin
                if (requestDialog.getRequestFlag() == RequestDialogFragment.REQUEST_FINISHED) {
                    requestDialog.dismiss();
                    listener.onFragmentChangeRequest(AdminListFragment.newInstance());
                } else {
                    //disable buttons
                    requestDialog.disableAllButtons();

                    //loader
                    requestDialog.showLoader(context.getString(R.string.processing_request));

                    Response.Listener addAdminSuccessListener = new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            //set info for admin list
                            EventBus.getDefault().postSticky(new UpdateUserAdminEvent());
                            requestDialog.setRequestFlag(RequestDialogFragment.REQUEST_FINISHED);

                            //set buttons
                            requestDialog.setButtonVisible(Dialog.BUTTON_NEGATIVE, false);

                            //show success
                            requestDialog.showResult(context.getString(R.string.notificaton_admin_request_added), ALRIGHT);

                            //send notification to backend
                            markAsRead(context, hdSession, username, notificationId);
                        }


                    };
                    Response.ErrorListener addAdminErrorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The admin-list update event is posted on failure as well.
                            EventBus.getDefault().postSticky(new UpdateUserAdminEvent());
                            requestDialog.setButtonVisible(Dialog.BUTTON_NEGATIVE, false);
                            requestDialog.setRequestFlag(RequestDialogFragment.REQUEST_FINISHED);
                            requestDialog.showErrorResult(context.getString(R.string.notificatoin_admin_request_failed), OK);
                        }
                    };

                    //add admin
                    addAdmin(context, username, adminEmail, addAdminSuccessListener, addAdminErrorListener);
                }
            }
        });

        // Decline marks the notification read and dismisses the dialog whether deleteAdmin
        // succeeds or fails.
        requestDialog.setCancelCallBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDialog.disableAllButtons();
                requestDialog.showLoader("Declining request");

                //delete admin
                deleteAdmin(context, username, adminId, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        LogUtil.d("Success " + response.toString());
                        markAsRead(context, hdSession, username, notificationId);
                        requestDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //send notification to backend
                        markAsRead(context, hdSession, username, notificationId);
                        requestDialog.dismiss();
                    }
                });

            }
        });
        // Both callbacks are attached before the caller shows the dialog under this tag.
        listener.onShowDialog(requestDialog, "admin-doctor-requested-dialog");
    }

    /**
     * Sends a PUT with the id both in the URL and in the body. The class-level listeners only
     * print, so callers learn nothing about the outcome.
     */
    public static void markAsRead(Context context, UserSingleton hdSession, String username, int notificationId) {
        String url = DoctorApi.getNotification(username, notificationId);
        JSONObject params = new JSONObject();
        try {
            params.put("id", notificationId);
        } catch (JSONException e) {
            //pass
        }
        LogUtil.d(url);
        TorneBexRequest<ObjectList> request = new TorneBexRequest<ObjectList>(
                context, Request.Method.PUT, url, ObjectList.class,
                TorneBexHelper.generateHeaders(hdSession.getAuthToken()),
                params, successListener, errorListener);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(request);

    }

    /**
     * POSTs the admin's email to the admin list for username, using the auth token of the
     * singleton session rather than a passed-in one.
     */
    public static void addAdmin(Context context, String username, String adminEmail, Response.Listener successListener, Response.ErrorListener errorListener) {
        UserSingleton hdSession = UserSingleton.getInstance(context);
        //request admin
        String url = DoctorApi.getAdminList(username);
        JSONObject params = new JSONObject();
        try {
            params.put("email", adminEmail);
        } catch (JSONException e) {
        }
        JsonUtil.printObjectValues(params);
        TorneBexRequest<ObjectList> request = new TorneBexRequest<>(
                context, Request.Method.POST, url,
                ObjectList.class,
                TorneBexHelper.generateHeaders(hdSession.getAuthToken()),
                params, successListener, errorListener);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Sends a DELETE with no body; the admin id travels only in the URL built by
     * DoctorApi.getAdmin.
     */
    public static void deleteAdmin(Context context, String username, int id, Response.Listener successListener, Response.ErrorListener errorListener) {
        UserSingleton hdSession = UserSingleton.getInstance(context);
        String url = DoctorApi.getAdmin(username, id);
        TorneBexRequest<ObjectList> request = new TorneBexRequest<>(
                context, Request.Method.DELETE, url,
                ObjectList.class,
                TorneBexHelper.generateHeaders(hdSession.getAuthToken()),
                null, successListener, errorListener);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(request);

    }

    /**
     * Fetches the user, stores it in the session and the database in that order, then posts a
     * sticky UpdatePlanEvent; only a success listener is supplied.
     */
    public static void updatePlan(final Context context) {
        final UserSingleton hdSession = UserSingleton.getInstance(context);
        hdSession.requestUserUpdate(false, false, new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                hdSession.setUser(response);
                hdSession.saveUserDb();
                EventBus.getDefault().postSticky(new UpdatePlanEvent());
            }
        });
    }

    /**
     * Implemented by the host: onShowDialog displays the request dialog, and
     * onFragmentChangeRequest performs the navigation after an approval.
     */
    public interface MainFragmentChange {
        public void onFragmentChangeRequest(Fragment fragment);

        public void onShowDialog(RequestDialogFragment fragment, String tag);
    }
}
