/*
 * Drives the settings screens under Robolectric against a stub API server that setUp starts before
 * each test, with a newly signed-up doctor account. Each test reaches a screen the way a user
 * does: open clicks a row on the main settings page, takes the intent MainActivity asks to start,
 * and builds SettingsActivity from it. Results are checked on the screen's views, in
 * UserSingleton's cached state, and by reading the server back through DoctorAccount.call with the
 * signed-up session. Asynchronous work is waited on with TestSupport.idleUntil polling a condition
 * rather than with fixed delays.
 */
package io.tornebex.tornebex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.main.settings.SettingsActivity;
import io.tornebex.tornebex.network.NotificationsHelper;
import io.tornebex.tornebex.objects.Notification;
import io.tornebex.tornebex.objects.UserSession;
import stubserver.ApiServer;

/**
 * Settings screens run against the API stand-in: notification switches, the account e-mail and the
 * activity feed.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Application context from Robolectric, used to reach UserSingleton and the app's request
     * queue.
     */
    private Context context;
    /**
     * Session of the account signed up in setUp; its user name builds the per-user server paths
     * and it authorises the read-back calls.
     */
    private UserSession session;

    @Before
    public void setUp() throws Exception {
        // Started first so the sign-up below has a server to reach.
        TestSupport.startApi();
        context = RuntimeEnvironment.getApplication();
        session = DoctorAccount.signUp("ann@clinic.test");
    }

    /** A row of the settings page, and the settings screen it starts. */
    private ActivityController<SettingsActivity> open(int row) {
        MainActivity host = DoctorAccount.settingsPage();
        host.findViewById(row).performClick();
        // The click only records the intent with Robolectric and launches nothing. The activity is
        // therefore built from that intent, and setup takes it through its lifecycle until it is
        // visible.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    @Test
    public void twoToggledNotificationSettingsAreKeptAfterARestart() throws Exception {
        UserSingleton hdSession = UserSingleton.getInstance(context);
        JsonObject cached = hdSession.getUserSession().settings;
        ActivityController<SettingsActivity> controller = open(R.id.settings_notification);
        // cached is the settings object held before the screen opened. The wait ends once the
        // screen's load replaces it, compared by reference, so the switches show loaded values
        // before they are read.
        TestSupport.idleUntil(() -> hdSession.getUserSettings() != cached);

        SwitchCompat newAppointment = (SwitchCompat) controller.get().findViewById(R.id.notif_appointment_new);
        SwitchCompat walkinGone = (SwitchCompat) controller.get().findViewById(R.id.notif_walkins_deleted);
        assertFalse(newAppointment.isChecked());
        assertFalse(walkinGone.isChecked());
        // Each toggle is waited on by itself: the settings object is captured before the change,
        // and the loop moves on only once a new object has replaced it, so the two changes do not
        // overlap.
        for (SwitchCompat toggle : new SwitchCompat[]{newAppointment, walkinGone}) {
            JsonObject sent = hdSession.getUserSettings();
            toggle.setChecked(true);
            TestSupport.idleUntil(() -> hdSession.getUserSettings() != sent);
        }
        // The screen is left through pause, stop and destroy, as a user leaving would, before the
        // app state is reset.
        controller.pause().stop().destroy();

        TestSupport.resetApp();
        SettingsActivity restarted = open(R.id.settings_notification).get();
        assertTrue(((SwitchCompat) restarted.findViewById(R.id.notif_appointment_new)).isChecked());
        assertTrue(((SwitchCompat) restarted.findViewById(R.id.notif_walkins_deleted)).isChecked());
        // These two were never touched in this test, so they pin the account's starting values
        // next to the two changes.
        assertTrue(((SwitchCompat) restarted.findViewById(R.id.notif_appointment_cancel)).isChecked());
        assertFalse(((SwitchCompat) restarted.findViewById(R.id.notif_walkins_new)).isChecked());

        // The server's own copy is read under the settings key. By the assertions below,
        // appointment-create backs the new-appointment switch and bio-walkin-delete backs the
        // deleted-walk-ins switch.
        JsonObject stored = DoctorAccount.call("GET", "/user/" + session.user.username + "/settings", session, null)
                .getAsJsonObject("settings");
        assertTrue(stored.get("activity__show_appointment-create").getAsBoolean());
        assertTrue(stored.get("activity__show_bio-walkin-delete").getAsBoolean());
        assertFalse(stored.get("activity__show_bio-walkin-create").getAsBoolean());
    }

    @Test
    public void changedEmailAsksToVerifyTheNewAddress() {
        SettingsActivity activity = open(R.id.settings_change_email).get();
        ((EditText) activity.findViewById(R.id.settings_email)).setText("ann.new@clinic.test");
        // Fires the action bar's Next item as a tap would.
        shadowOf(activity).clickMenuItem(R.id.action_next);

        TextView result = (TextView) activity.findViewById(R.id.settings_email_result);
        // The result text becomes visible only after the reply, so its visibility shows the
        // request has finished.
        TestSupport.idleUntil(() -> result.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.settings_verify_email, "ann.new@clinic.test"), result.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_email).getVisibility());
        // A code recorded for the new address shows the server issued a verification to it.
        assertNotNull(ApiServer.lastCode("ann.new@clinic.test"));
    }

    @Test
    public void emailOfAnotherAccountIsRefusedOnTheField() throws Exception {
        // Another account now owns the address typed below, so the server must refuse it.
        DoctorAccount.signUp("bob@clinic.test");
        DoctorAccount.signUp("ann2@clinic.test");
        SettingsActivity activity = open(R.id.settings_change_email).get();
        EditText email = (EditText) activity.findViewById(R.id.settings_email);
        email.setText("bob@clinic.test");
        shadowOf(activity).clickMenuItem(R.id.action_next);

        // The refusal lands as an error on the field itself, and the field stays visible, unlike
        // the success path where it is hidden.
        TestSupport.idleUntil(() -> email.getError() != null);
        assertEquals(activity.getString(R.string.error_email_registered), email.getError().toString());
        assertEquals(View.VISIBLE, email.getVisibility());
    }

    @Test
    public void feedShowsTheNotificationsAndReadsThem() throws Exception {
        // Each clinic created on the server yields one notification. With three clinics, the cache
        // is filled and the test waits until all three are there unread before the feed opens.
        for (String name : new String[]{"North", "South", "East"}) {
            addOffice(name);
        }
        UserSingleton hdSession = UserSingleton.getInstance(context);
        new NotificationsHelper(context, hdSession.getUserSession(), null).updateNotificationsUntilStored();
        TestSupport.idleUntil(() -> hdSession.getNotificationList(Notification.STATUS_UNREAD, true).size() == 3);

        SettingsActivity activity = open(R.id.settings_activities).get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row. Row 0 holds the last clinic
        // added, so the feed lists the newest first.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("The clinic East was created", ((TextView) row.findViewById(R.id.activities_message)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.activities_moment)).getText().toString().isEmpty());

        // Showing the feed marks its items read. The cache is waited on until none are unread, and
        // then the server's list is checked so the change is known to have been sent.
        TestSupport.idleUntil(() -> hdSession.getNotificationList(Notification.STATUS_UNREAD, true).isEmpty());
        assertEquals(3, hdSession.getNotificationList(Notification.STATUS_READ, true).size());
        for (JsonElement note : DoctorAccount.call("GET", "/doctor/me/notification", session, null).getAsJsonArray("items")) {
            assertEquals(Notification.STATUS_READ, note.getAsJsonObject().get("status").getAsString());
        }

        addOffice("West");
        refresh((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout));
        // The pull must fetch the fourth notification, so the wait is on the adapter count.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 4);
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Order among the four is not asserted, only that the new one is present.
            messages.add(((Notification) list.getAdapter().getItem(i)).message);
        }
        assertTrue(messages.contains("The clinic West was created"));

        // A pull whose request fails stops the spinner too.
        SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        // The app's requests take their base address from this property. A path the server doesn't
        // serve makes the next pull fail, and the finally block restores it so later calls reach
        // the server again.
        String api = System.getProperty("tornebex.api");
        System.setProperty("tornebex.api", api + "/unreachable");
        try {
            // The spinner is set first, so the wait below passes only if the failure path clears
            // it.
            layout.setRefreshing(true);
            refresh(layout);
            TestSupport.idleUntil(() -> !layout.isRefreshing());
        } finally {
            System.setProperty("tornebex.api", api);
        }
        // The failed pull leaves the four rows already shown in place.
        assertEquals(4, list.getAdapter().getCount());
    }

    /**
     * Only a name is sent; creating the clinic is what produces a notification for the feed.
     */
    private void addOffice(String name) throws Exception {
        JsonObject office = new JsonObject();
        office.addProperty("name", name);
        DoctorAccount.call("POST", "/doctor/" + session.user.username + "/bio/office", session, office);
    }

    /** A pull on the list: what the layout's gesture hands to the screen's refresh listener. */
    private static void refresh(SwipeRefreshLayout layout) throws Exception {
        // The listener is a private field of SwipeRefreshLayout, so it is read by reflection and
        // called directly, as a finished pull gesture would call it. This ties the helper to that
        // field name in the support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void leavingTheEmailScreenWhileTheChangeIsOutIsQuiet() {
        // The change is sent and the screen destroyed straight after, before the looper has
        // delivered the reply.
        ActivityController<SettingsActivity> controller = open(R.id.settings_change_email);
        ((EditText) controller.get().findViewById(R.id.settings_email)).setText("ann.new@clinic.test");
        shadowOf(controller.get()).clickMenuItem(R.id.action_next);
        controller.pause().stop().destroy();

        // A one-element array lets the lambda set a flag owned by the test method.
        boolean[] replied = {false};
        io.tornebex.tornebex.network.RequestQueueSingleton.getInstance(context).getRequestQueue()
                .addRequestFinishedListener(r -> replied[0] |= io.tornebex.tornebex.api.AuthApi.changeEmail().equals(r.getUrl()));
        TestSupport.idleUntil(() -> replied[0]);
        // The change still reached the server after the screen was gone.
        assertNotNull(ApiServer.lastCode("ann.new@clinic.test"));
    }
}
