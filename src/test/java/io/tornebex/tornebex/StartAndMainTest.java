/*
 * Drives SplashActivity and MainActivity under Robolectric against ApiServer. It covers starting
 * with no session, with a stored doctor session refreshed online, offline, and with a refused
 * refresh, then the main screen's menu pages, log out, welcome dialog and e-mail share.
 * storeDoctorSession makes each session by signing a doctor up through the registerDoctor link and
 * storing the result with the singletons reset. next follows each activity start by idling until
 * the shadow reports a started intent, then builds that activity.
 */
package io.tornebex.tornebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import de.greenrobot.event.EventBus;
import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.bus.ShowWelcomeDialogEvent;
import io.tornebex.tornebex.main.campaign.CampaignActivity;
import io.tornebex.tornebex.bus.UpdateTitleDateEvent;
import io.tornebex.tornebex.main.appointments.MainApptsFragment;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import stubserver.ApiServer;

/**
 * S1 (start: title screen, or the stored session refreshed into MainActivity, or offline on the
 * stored session) and M1 (the main screen's pages and titles, welcome dialog, e-mail share, log out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndMainTest {

    private Context context;

    @Before
    public void setUp() {
        TestSupport.startApi();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void newInstallShowsTheTitleScreen() {
        // With nothing stored, the splash screen is expected to start TitleActivity.
        TitleActivity title = next(Robolectric.setupActivity(SplashActivity.class), TitleActivity.class);
        Button login = (Button) title.findViewById(R.id.login_button);
        assertTrue(login.isShown());
        assertEquals("Log in with Facebook", login.getText().toString());
    }

    @Test
    public void storedSessionIsRefreshedAndOpensMainOnItsHomePage() throws Exception {
        UserSession stored = storeDoctorSession("ann@clinic.test");
        MainActivity main = next(Robolectric.setupActivity(SplashActivity.class), MainActivity.class);

        // A different access token in MainActivity than the one stored shows the refresh happened,
        // and the next check expects UserSingleton to hold that same new token.
        String refreshed = main.getUserSession().access_token;
        assertNotEquals(stored.access_token, refreshed);
        assertEquals(refreshed, UserSingleton.getInstance(context).getUserSession().access_token);
        // initUser's office reply for a doctor without a clinic: an empty list is stored (a row,
        // not the table's shared empty answer for no row), no crash
        String username = main.getUserSession().user.username;
        // Reference inequality is the test here: equals could not tell a stored empty list from
        // Collections.emptyList, since both are empty.
        TestSupport.idleUntil(() -> UserSingleton.getInstance(context).getOfficeList(username) != Collections.<Office>emptyList());
        assertTrue(UserSingleton.getInstance(context).getOfficeList(username).isEmpty());
        // UpdateTitleDateEvent built for today gives the month text the home page is expected to
        // put in the toolbar.
        assertEquals(new UpdateTitleDateEvent(new Date()).getMonth(), main.getSupportActionBar().getTitle());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainApptsFragment);
    }

    @Test
    public void offlineTheStoredSessionOpensMain() throws Exception {
        UserSession stored = storeDoctorSession("ben@clinic.test");
        // The port is taken from the tornebex.api property before stopping ApiServer so the
        // finally block restarts it where the app points; startApi only starts a server when that
        // property is unset, so later tests would otherwise find none.
        int port = URI.create(System.getProperty("tornebex.api")).getPort();
        ApiServer.stop();
        try {
            // With the server down, the stored session, with its unchanged token, is expected to
            // open MainActivity.
            MainActivity main = next(Robolectric.setupActivity(SplashActivity.class), MainActivity.class);
            assertEquals(stored.access_token, main.getUserSession().access_token);
            assertEquals("ben@clinic.test", main.getUserSession().user.email);
        } finally {
            ApiServer.start(port);
        }
    }

    @Test
    public void aRefusedRefreshGoesToTheTitleScreenAndKeepsTheSession() throws Exception {
        UserSession stored = storeDoctorSession("cy@clinic.test");
        stored.refresh_token = "not-a-token";
        // Loading the stored session into the singleton first lets updateUserSession replace only
        // its refresh token with one the server refuses.
        UserSingleton.getInstance(context).getUserSession();
        UserSingleton.getInstance(context).updateUserSession(stored);

        next(Robolectric.setupActivity(SplashActivity.class), TitleActivity.class);
        // The refused refresh sends the user to the title screen but the session is still expected
        // to be logged in.
        assertTrue(UserSingleton.getInstance(context).getUserSession().isLoggedIn());
    }

    @Test
    public void eachPageOpensFromTheMenuWithItsTitleAndLogOutEndsTheSession() throws Exception {
        storeDoctorSession("dee@clinic.test");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);   // as from a push: no extras
        assertEquals("dee@clinic.test", main.getUserSession().user.email);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            int page = menu.getItem(i).getItemId();
            // Log out would end the session, so the loop skips it and it is tried after.
            if (page == R.string.menu_logout) continue;
            // Clearing the title first makes each wait depend on the page just opened rather than
            // a title left by the last one.
            main.getSupportActionBar().setTitle("");
            menu.performIdentifierAction(page, 0);
            // the appointments page titles the toolbar with the month it shows
            String title = page == R.string.menu_appointments ? new UpdateTitleDateEvent(new Date()).getMonth() : main.getString(page);
            // String.valueOf turns a null title into "null", so the comparison does not throw
            // while the title is unset.
            TestSupport.idleUntil(() -> title.equals(String.valueOf(main.getSupportActionBar().getTitle())));
        }

        menu.performIdentifierAction(R.string.menu_logout, 0);
        next(main, TitleActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(UserSingleton.getInstance(context).getUserSession().isLoggedIn());
        // After resetApp a new SplashActivity has to read storage again, so reaching TitleActivity
        // shows the log out was stored.
        TestSupport.resetApp();   // a restart
        next(Robolectric.setupActivity(SplashActivity.class), TitleActivity.class);
    }

    @Test
    public void firstLoginShowsTheWelcomeOnceAndEmailShareOpensTheCampaign() throws Exception {
        storeDoctorSession("eve@clinic.test");
        // The sticky event is posted before MainActivity is built, so it is already on the bus
        // when the activity starts.
        EventBus.getDefault().postSticky(new ShowWelcomeDialogEvent("North clinic"));
        Intent intent = new Intent(context, MainActivity.class).putExtra("main-action", "CTA-Email-Share");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        DialogFragment welcome = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("welcome");
        assertNotNull(welcome);
        TextView message = (TextView) welcome.getDialog().findViewById(android.R.id.message);
        assertEquals("Your clinic North clinic is ready.", message.getText().toString());
        // The sticky event being gone shows the activity removed it after showing the welcome, so
        // it will not be shown again.
        assertNull(EventBus.getDefault().getStickyEvent(ShowWelcomeDialogEvent.class));
        next(main, CampaignActivity.class);
    }

    /** A doctor account made on the stand-in through its sign-up link, stored as TitleActivity stores a login. */
    private UserSession storeDoctorSession(String email) throws Exception {
        // prc_number and birthday are the doctor fields sent with the sign-up besides email and
        // country_code.
        JSONObject signUp = new JSONObject().put("email", email).put("country_code", "NG")
                .put("prc_number", "PRC-1").put("birthday", "1980-01-01");
        send(Request.Method.PUT, signUp, User.class);
        signUp.put("code", ApiServer.lastCode(email));
        UserSession session = (UserSession) send(Request.Method.POST, signUp, UserSession.class);
        // storeSession marks the session as admin, gives it default settings, writes it and resets
        // the singletons.
        TestSupport.storeSession(session);
        return session;
    }

    private Object send(int method, JSONObject params, Class<?> type) {
        AtomicReference<Object> reply = new AtomicReference<>();
        RequestQueueSingleton.getInstance(context).addToRequestQueue(new TorneBexRequest<>(context, method,
                AuthApi.registerDoctor(), type, params, reply::set, reply::set));
        TestSupport.idleUntil(() -> reply.get() != null);
        // The reply's text is the failure message, so an unexpected VolleyError shows what the
        // server answered.
        assertTrue(String.valueOf(reply.get()), type.isInstance(reply.get()));
        return reply.get();
    }

    /** Idles until {@code from} starts an activity, checks its class and builds it. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        AtomicReference<Intent> started = new AtomicReference<>();
        TestSupport.idleUntil(() -> {
            // getNextStartedActivity removes the intent it returns, so it is kept in started
            // rather than asked for again after the wait.
            started.set(shadowOf(from).getNextStartedActivity());
            return started.get() != null;
        });
        assertEquals(type.getName(), started.get().getComponent().getClassName());
        // Building from the started intent carries its extras into the new activity.
        return Robolectric.buildActivity(type, started.get()).setup().get();
    }
}
