/*
 * Tests the schedule, clinic member, assistant and access-request flows of MainActivity and the
 * screens it opens, against the test API server. Each test signs up accounts through the e-mailed
 * code and stores the doctor's session the way sign-in does. Tests that need a clinic create one
 * first with mainWithClinic. UI actions run through Robolectric, and results are checked both on
 * screen and by reading the server back through call, which queues a TorneBexRequest and idles the
 * main looper until a reply or a VolleyError arrives. Two tests point the API address property
 * elsewhere or stop the server and restore it in a finally block, so later requests in the run are
 * unaffected.
 */
package io.tornebex.tornebex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.ComplexScheduleRecyclerViewAdapter;
import io.tornebex.tornebex.api.AdminApi;
import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.gcm.GcmIntentService;
import io.tornebex.tornebex.main.admin.AddAdminDoctorActivity;
import io.tornebex.tornebex.main.admin.AdminListFragment;
import io.tornebex.tornebex.main.office.members.OfficeInviteActivity;
import io.tornebex.tornebex.main.office.schedules.ScheduleActivity;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.objects.UserSession;
import stubserver.ApiServer;

/**
 * Jobs M3-M8 from MainActivity against the API stand-in: the weekly schedule and its length, a
 * schedule block, clinic members and invites, assistants, and an assistant's access request.
 */
@RunWith(RobolectricTestRunner.class)
public class ClinicsTest {

    private Context context;

    @Before
    public void setUp() {
        // A fresh server for each test, so every test starts with no accounts or clinics.
        TestSupport.startApi();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void scheduleBlockAndLengthReachTheStandInAndShowInTheList() throws Exception {
        // signUp creates the account over the API; signIn stores it as the current session.
        UserSession doctor = signIn(signUp("doctor", "ann@clinic.test"));
        MainActivity main = mainWithClinic(doctor);
        showPage(main, R.string.menu_schedules);

        // On the schedules page the floating button is expected to start ScheduleActivity, checked
        // by class name.
        main.findViewById(R.id.fab_appts).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), next.getComponent().getClassName());
        ScheduleActivity add = Robolectric.buildActivity(ScheduleActivity.class, next).setup().get();
        // Monday and Wednesday are ticked and the default times are kept.
        add.findViewById(R.id.sched_mon).performClick();
        add.findViewById(R.id.sched_wed).performClick();
        shadowOf(add).clickMenuItem(R.id.action_next);
        TestSupport.idleUntil(add::isFinishing);

        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        ComplexScheduleRecyclerViewAdapter adapter = (ComplexScheduleRecyclerViewAdapter) list.getAdapter();
        TestSupport.idleUntil(() -> adapter.getScheduleList().size() == 2);
        // Two blocks are expected, with the default span from 09:00:00 to 17:00:00.
        JsonArray stored = offices(doctor).get(0).getAsJsonObject().getAsJsonArray("schedules");
        assertEquals(2, stored.size());
        assertEquals("09:00:00", stored.get(0).getAsJsonObject().get("start_time").getAsString());
        assertEquals("17:00:00", stored.get(1).getAsJsonObject().get("end_time").getAsString());
        // A RecyclerView makes no view holders until it is measured and laid out; a fixed 480 by
        // 1600 layout binds the first rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        // Adapter position 1 is expected to be a schedule row, showing its start time as 09:00AM.
        TextView start = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.sched_startTime);
        assertEquals("09:00AM", start.getText().toString());

        // The length row is expected to be second from last in the adapter.
        int durationRow = adapter.getItemCount() - 2;
        list.findViewHolderForAdapterPosition(durationRow).itemView.findViewById(R.id.sched_duration).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The length picker is a dialog fragment tagged "duration".
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("duration")).getDialog();
        ((NumberPicker) dialog.findViewById(R.id.numpicker_minutes)).setValue(3);
        // button1 is the dialog's positive button; picker value 3 is expected to be saved as
        // time_interval 30.
        dialog.findViewById(android.R.id.button1).performClick();
        // The new length is saved asynchronously, so poll the server until it reports 30.
        TestSupport.idleUntil(() -> offices(doctor).get(0).getAsJsonObject().get("time_interval").getAsInt() == 30);
        // Changing the length must leave both stored blocks in place.
        assertEquals(2, offices(doctor).get(0).getAsJsonObject().getAsJsonArray("schedules").size());
    }

    /** The add-schedule screen that the schedules page's button opens. */
    private static ScheduleActivity addSchedule(MainActivity main) {
        main.findViewById(R.id.fab_appts).performClick();
        return Robolectric.buildActivity(ScheduleActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void scheduleBlockWithNoDayIsRefusedAndNothingIsSent() throws Exception {
        UserSession doctor = signIn(signUp("doctor", "ann@clinic.test"));
        MainActivity main = mainWithClinic(doctor);
        showPage(main, R.string.menu_schedules);
        ScheduleActivity add = addSchedule(main);
        // A Friday block is saved first, so the server has exactly one to compare against later.
        add.findViewById(R.id.sched_fri).performClick();
        shadowOf(add).clickMenuItem(R.id.action_next);
        TestSupport.idleUntil(add::isFinishing);

        add = addSchedule(main);
        // With no day ticked, next must show the error fragment and keep the screen open.
        shadowOf(add).clickMenuItem(R.id.action_next);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(add.isFinishing());
        assertNotNull(add.getSupportFragmentManager().findFragmentByTag("error"));
        // Still only the Friday block on the server.
        assertEquals(1, offices(doctor).get(0).getAsJsonObject().getAsJsonArray("schedules").size());
    }

    @Test
    public void invitedMemberIsListedByEmail() throws Exception {
        UserSession doctor = signIn(signUp("doctor", "ann@clinic.test"));
        MainActivity main = mainWithClinic(doctor);
        showPage(main, R.string.menu_clinic_members);
        assertEquals(context.getString(R.string.menu_clinic_members), main.getSupportActionBar().getTitle());

        // The invites section stays hidden until there is an invite.
        assertEquals(View.GONE, main.findViewById(R.id.member_linInvite).getVisibility());
        main.findViewById(R.id.fab_appts).performClick();
        OfficeInviteActivity invite = Robolectric.buildActivity(OfficeInviteActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText email = (EditText) invite.findViewById(R.id.invite_edtEmail);
        // A malformed address is rejected on the field with the error_email message.
        email.setText("not-an-email");
        shadowOf(invite).clickMenuItem(R.id.action_next);
        assertEquals(context.getString(R.string.error_email), String.valueOf(email.getError()));

        email.setText("bob@clinic.test");
        shadowOf(invite).clickMenuItem(R.id.action_next);
        // The invite screen finishes once the invite is accepted.
        TestSupport.idleUntil(invite::isFinishing);

        ViewGroup invites = (ViewGroup) main.findViewById(R.id.office_listInvites);
        // The invites list on the members page fills in asynchronously.
        TestSupport.idleUntil(() -> invites.getChildCount() == 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.member_linInvite).getVisibility());
        assertEquals("bob@clinic.test", ((TextView) invites.getChildAt(0).findViewById(R.id.member_tvName)).getText().toString());
        JsonObject office = offices(doctor).get(0).getAsJsonObject();
        assertEquals("bob@clinic.test", office.getAsJsonArray("invites").get(0).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void twoAssistantsAddedAndOneRemoved() throws Exception {
        UserSession doctor = signIn(signUp("doctor", "ann@clinic.test"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        showPage(main, R.string.menu_assistants);
        ListView list = (ListView) main.findViewById(R.id.listview);

        for (String email : new String[]{"amy@clinic.test", "joe@clinic.test"}) {
            // addAssistant waits for each add screen to finish before the next one opens.
            addAssistant(main, email);
        }
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, admins(doctor).size());

        // The first row is expected to be the first assistant added.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("amy@clinic.test", ((TextView) row.findViewById(R.id.admin_name)).getText().toString());
        // Remove asks for confirmation first; idling lets the dialog appear.
        row.findViewById(R.id.admin_remove).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Confirms through the positive button of the newest dialog.
        clickPositive(main);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
        JsonArray left = admins(doctor);
        assertEquals(1, left.size());
        assertEquals("joe@clinic.test", left.get(0).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void addingOneselfAsAssistantShowsTheServersReason() throws Exception {
        signIn(signUp("doctor", "ann@clinic.test"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        showPage(main, R.string.menu_assistants);
        main.findViewById(R.id.fab_appts).performClick();
        AddAdminDoctorActivity add = Robolectric.buildActivity(AddAdminDoctorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText email = (EditText) add.findViewById(R.id.edtEmail);
        email.setText("ann@clinic.test");
        shadowOf(add).clickMenuItem(R.id.action_next);
        // The refusal comes from the server's reply, so wait until the field shows an error.
        TestSupport.idleUntil(() -> email.getError() != null);

        // The server's refusal is shown with the app's error_admin_self message.
        assertEquals(context.getString(R.string.error_admin_self), email.getError().toString());
        assertFalse(add.isFinishing());
    }

    @Test
    public void accessRequestsFromATappedNotificationAreApprovedAndDeclined() throws Exception {
        UserSession doctor = signIn(signUp("doctor", "ann@clinic.test"));
        // MainActivity is already open before the notification, so the tap below replaces a
        // running screen.
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        UserSession amy = signUp("admin", "amy@clinic.test");
        UserSession joe = signUp("admin", "joe@clinic.test");
        for (UserSession admin : new UserSession[]{amy, joe}) {
            // Each admin account asks to become the doctor's assistant; a VolleyError reply would
            // mean the request failed.
            Object reply = call(Request.Method.POST, AdminApi.inviteDoctor(), JsonObject.class, admin,
                    new JSONObject().put("email", "ann@clinic.test"));
            assertFalse(reply instanceof VolleyError);
        }
        // The push's notification is tapped with MainActivity open: a standard activity under
        // CLEAR_TOP is finished and started anew, which fetches the requests.
        Robolectric.buildService(GcmIntentService.class, new Intent().putExtra("message", "Access requests"))
                .create().startCommand(0, 1);
        // The service has posted a notification; the saved Intent inside its content intent is
        // what a tap would start.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID).contentIntent).getSavedIntent();
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, context.getPackageManager().getActivityInfo(tap.getComponent(), 0).launchMode);
        // Finishes the old screen as CLEAR_TOP would for a standard launch mode, then a new one is
        // started from the tap intent.
        open.pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The new screen fetches the requests and is expected to show one dialog for each.
        TestSupport.idleUntil(() -> requestDialogs(main).size() == 2);

        List<Dialog> dialogs = requestDialogs(main);
        TextView message = (TextView) dialogs.get(0).findViewById(R.id.alertLoaderMessage);
        // Dialog order isn't fixed, so either admin's address may come first.
        assertTrue(message.getText().toString().matches("(amy|joe)@clinic.test wants to be your assistant\\."));
        Button approve = (Button) dialogs.get(0).findViewById(android.R.id.button1);
        approve.performClick();
        // button2 declines the second request.
        dialogs.get(1).findViewById(android.R.id.button2).performClick();
        // The approved account becomes the only admin, and no access-request notification is left
        // in status W.
        TestSupport.idleUntil(() -> admins(doctor).size() == 1 && !hasUnreadRequest(doctor));
        // Status C is expected for the approved assistant.
        assertEquals("C", admins(doctor).get(0).getAsJsonObject().get("useradmin__status").getAsString());

        // The approve button comes back enabled once the reply is handled, now showing a
        // confirmation text.
        TestSupport.idleUntil(approve::isEnabled);
        assertEquals(context.getString(R.string.notificaton_admin_request_added), message.getText().toString());
        assertEquals("Alright!", approve.getText().toString());
        // Pressing it again closes the dialog and opens the assistants list in the container.
        approve.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialogs.get(0).isShowing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AdminListFragment);
    }

    @Test
    public void anAccessRequestWhoseApprovalFailsKeepsItsDialogWithTheFailure() throws Exception {
        signIn(signUp("doctor", "ann@clinic.test"));
        UserSession amy = signUp("admin", "amy@clinic.test");
        call(Request.Method.POST, AdminApi.inviteDoctor(), JsonObject.class, amy, new JSONObject().put("email", "ann@clinic.test"));
        // Opened directly, MainActivity still fetches the pending request and shows its dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> requestDialogs(main).size() == 1);
        Dialog dialog = requestDialogs(main).get(0);
        Button approve = (Button) dialog.findViewById(android.R.id.button1);

        // The approval fails: the app's requests go to a path the server doesn't serve.
        String api = System.getProperty("tornebex.api");
        System.setProperty("tornebex.api", api + "/unreachable");
        try {
            approve.performClick();
            // Approve is disabled while the request is out; enabled again means the failure has
            // been handled.
            TestSupport.idleUntil(approve::isEnabled);
        } finally {
            // Restored in finally whatever happens, so later requests reach the server again.
            System.setProperty("tornebex.api", api);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the failure the dialog stays open and shows the failure message.
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.notificatoin_admin_request_failed),
                ((TextView) dialog.findViewById(R.id.alertLoaderMessage)).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** Gives the doctor a clinic at the stand-in and opens MainActivity on its clinics page, which caches it. */
    private MainActivity mainWithClinic(UserSession doctor) throws Exception {
        // Creates the clinic directly over the API before the screen opens.
        call(Request.Method.POST, DoctorApi.getOffice(doctor.user.username), JsonObject.class, doctor,
                new JSONObject().put("name", "Ann's Clinic"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        showPage(main, R.string.menu_clinics);
        // Waits until the clinic reaches UserSingleton's office list for this doctor.
        TestSupport.idleUntil(() -> !UserSingleton.getInstance(context).getOfficeList(doctor.user.username).isEmpty());
        return main;
    }

    private void showPage(MainActivity main, int title) {
        android.support.design.widget.NavigationView nav = (android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view);
        // The value is used as the id of the navigation menu item to trigger; idling runs the page
        // switch.
        nav.getMenu().performIdentifierAction(title, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void addAssistant(MainActivity main, String email) {
        main.findViewById(R.id.fab_appts).performClick();
        AddAdminDoctorActivity add = Robolectric.buildActivity(AddAdminDoctorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.edtEmail)).setText(email);
        shadowOf(add).clickMenuItem(R.id.action_next);
        // The add screen finishes once the server accepts the assistant.
        TestSupport.idleUntil(add::isFinishing);
    }

    private static void clickPositive(FragmentActivity activity) {
        // Presses the positive button of whichever dialog opened last.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    private static List<Dialog> requestDialogs(FragmentActivity activity) {
        List<Dialog> dialogs = new ArrayList<>();
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only request dialogs whose Dialog already exists are collected, so the count grows
            // as each one is created.
            if ("admin-doctor-requested-dialog".equals(f.getTag()) && ((DialogFragment) f).getDialog() != null) {
                dialogs.add(((DialogFragment) f).getDialog());
            }
        }
        return dialogs;
    }

    private boolean hasUnreadRequest(UserSession doctor) {
        Object reply = call(Request.Method.GET, DoctorApi.getNotificationList(doctor.user.username), JsonObject.class, doctor, null);
        for (JsonElement e : ((JsonObject) reply).getAsJsonArray("items")) {
            JsonObject n = e.getAsJsonObject();
            // An unread request is one with lookup admin-doctor-request still in status W.
            if ("admin-doctor-request".equals(n.get("lookup").getAsString()) && "W".equals(n.get("status").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private JsonArray offices(UserSession user) {
        return ((JsonObject) call(Request.Method.GET, DoctorApi.getAllSchedules(user.user.username), JsonObject.class, user, null))
                .getAsJsonArray("offices");
    }

    private JsonArray admins(UserSession doctor) {
        return ((JsonObject) call(Request.Method.GET, DoctorApi.getAdminList(doctor.user.username), JsonObject.class, doctor, null))
                .getAsJsonArray("admins");
    }

    /** Signs up through the e-mailed link's code, as the sign-up screens do. */
    private UserSession signUp(String role, String email) throws Exception {
        // Any role other than doctor signs up through the admin registration path.
        String url = "doctor".equals(role) ? AuthApi.registerDoctor() : AuthApi.registerAdmin();
        JSONObject params = new JSONObject().put("email", email).put("country_code", "NG");
        // The PUT has a code e-mailed; lastCode reads it from the server, and the POST with that
        // code returns the new session.
        call(Request.Method.PUT, url, JsonObject.class, null, params);
        params.put("code", ApiServer.lastCode(email));
        return (UserSession) call(Request.Method.POST, url, UserSession.class, null, params);
    }

    /** Stores the session and its offices as the sign-in does before it opens MainActivity. */
    private UserSession signIn(UserSession session) throws Exception {
        // Marked as a plain user session before it is stored.
        session.is_admin = UserSession.IS_USER;
        SessionsDataSource dataSource = new SessionsDataSource(context);
        dataSource.open();
        dataSource.createSession(session);
        dataSource.close();
        // Caches the office list from the sign-up reply, as the sign-in does.
        UserSingleton.getInstance(context).setOfficeList(session.user.username, session.user.officeList);
        return session;
    }

    private <T> Object call(int method, String url, Class<T> type, UserSession auth, JSONObject params) {
        AtomicReference<Object> into = new AtomicReference<>();
        // Either the reply or the VolleyError ends up in the holder; a null success body is
        // replaced by a bare Object so the wait below still ends.
        RequestQueueSingleton.getInstance(context).addToRequestQueue(new TorneBexRequest<>(context, method, url, type,
                auth == null ? null : TorneBexHelper.generateHeaders(auth.getAuthToken()), params,
                response -> into.set(response == null ? new Object() : response), into::set));
        // Idles the main looper until one of the listeners has run.
        TestSupport.idleUntil(() -> into.get() != null);
        return into.get();
    }

    @Test
    public void aScheduleBlockSentAgainAfterAFailedSendIsStoredOnce() throws Exception {
        UserSession doctor = signIn(signUp("doctor", "ann@clinic.test"));
        MainActivity main = mainWithClinic(doctor);
        showPage(main, R.string.menu_schedules);
        ScheduleActivity add = addSchedule(main);
        add.findViewById(R.id.sched_mon).performClick();

        // the first tap finds the phone offline, the second goes through
        int port = java.net.URI.create(System.getProperty("tornebex.api")).getPort();
        // With the server stopped, the first save fails and the screen shows a toast.
        ApiServer.stop();
        try {
            shadowOf(add).clickMenuItem(R.id.action_next);
            TestSupport.idleUntil(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        } finally {
            // Restarted in finally, so later requests reach the server again.
            ApiServer.start(port);
        }
        // The second save goes through and closes the screen.
        shadowOf(add).clickMenuItem(R.id.action_next);
        TestSupport.idleUntil(add::isFinishing);
        // Exactly one block stored: the failed attempt must not add a second copy.
        assertEquals(1, offices(doctor).get(0).getAsJsonObject().getAsJsonArray("schedules").size());
    }
}
