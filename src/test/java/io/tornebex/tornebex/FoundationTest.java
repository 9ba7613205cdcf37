/*
 * Checks the groundwork the other tests rely on, under Robolectric. A session written through
 * SessionsDataSource is read back by UserSingleton. Requests built by TorneBexRequest reach
 * ApiServer and hand back parsed replies on the main looper. Error replies yield their HTTP status
 * and ApiError codes. Each reply lands in an AtomicReference, and the test idles the main looper
 * until it is set.
 */
package io.tornebex.tornebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.objects.ApiError;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import stubserver.ApiServer;

/**
 * The parts every job stands on: the stored session, and requests to the backend (here the
 * API stand-in) with their replies and error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    private Context context;

    /**
     * The reset also clears UserSingleton's cached instance, so a session stored in a test is read
     * from the database and not from an earlier test's memory.
     */
    @Before
    public void setUp() {
        TestSupport.startApi();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void storedSessionIsReadBackLoggedInAndKeepsItsUserOnUpdate() throws Exception {
        UserSession session = new UserSession();
        session.token_type = "Bearer";
        session.access_token = "access-1";
        session.refresh_token = "refresh-1";
        session.is_admin = 1;
        session.user = new User();
        session.user.username = "dr-ann";
        session.user.role = "D";
        // The session is written straight to the database, and the data source is closed before
        // UserSingleton.getInstance, so the singleton made on the next line meets it only through
        // storage.
        SessionsDataSource dataSource = new SessionsDataSource(context);
        dataSource.open();
        dataSource.createSession(session);
        dataSource.close();

        UserSingleton hdSession = UserSingleton.getInstance(context);
        assertTrue(hdSession.getUserSession().isLoggedIn());
        assertEquals("dr-ann", hdSession.getUsername());
        assertTrue(hdSession.isDoctor());

        // The update carries only a new access token and one office, with no token type or user;
        // the asserts expect the stored token type and user to be kept, giving "Bearer" plus a
        // space plus "access-2".
        UserSession refreshed = new UserSession();
        refreshed.access_token = "access-2";
        refreshed.officeList = new ArrayList<>();
        refreshed.officeList.add(new Office());
        hdSession.updateUserSession(refreshed);

        assertEquals("Bearer access-2", hdSession.getAuthToken());
        assertEquals("dr-ann", hdSession.getUserSession().user.username);
    }

    @Test
    public void signUpLinkCodeGivesAParsedSessionOnTheMainLooper() throws Exception {
        // The PUT and POST go to the same registerAdmin URL: the PUT asks for the sign-up, and the
        // POST repeats its fields plus the code ApiServer last issued for that address, with the
        // reply parsed as a UserSession.
        JSONObject signUp = new JSONObject().put("email", "amy@clinic.test").put("country_code", "NG");
        AtomicReference<Object> reply = new AtomicReference<>();
        send(Request.Method.PUT, AuthApi.registerAdmin(), User.class, signUp, reply);
        // lastCode is read only after the PUT has been answered, so ApiServer has handled the
        // sign-up before its code is asked for.
        TestSupport.idleUntil(() -> reply.get() != null);

        // Copying signUp through its string form leaves the original object without the code
        // field.
        JSONObject verify = new JSONObject(signUp.toString()).put("code", ApiServer.lastCode("amy@clinic.test"));
        AtomicReference<Object> session = new AtomicReference<>();
        send(Request.Method.POST, AuthApi.registerAdmin(), UserSession.class, verify, session);
        TestSupport.idleUntil(() -> session.get() != null);

        UserSession userSession = (UserSession) session.get();
        assertTrue(userSession.isLoggedIn());
        assertEquals("A", userSession.user.role);
        assertEquals("amy@clinic.test", userSession.user.email);
    }

    @Test
    public void errorBodyCodesComeBackAsApiErrorCodes() throws Exception {
        AtomicReference<Object> reply = new AtomicReference<>();
        // A login PUT for an address with no account; the reply is expected to be an error, not a
        // parsed JSONObject.
        send(Request.Method.PUT, AuthApi.getLoginUrl(), JSONObject.class,
                new JSONObject().put("email", "nobody@clinic.test"), reply);
        TestSupport.idleUntil(() -> reply.get() != null);

        assertTrue(reply.get() instanceof VolleyError);
        // Integer division then multiplication drops the last two digits, so any 4xx status
        // passes: 404 / 100 * 100 = 400.
        assertEquals(400, NetworkUtils.getResponseStatus((VolleyError) reply.get()) / 100 * 100);
        assertEquals(1043, (int) ApiError.getErrorCodes(NetworkUtils.getErrorResponse((VolleyError) reply.get())).get(0));
    }

    /**
     * The success listener stores a plain Object when the response is null, so the idleUntil
     * waits, which need a non-null value, still end; the error listener stores the VolleyError
     * itself, which callers tell apart with instanceof.
     */
    private <T> void send(int method, String url, Class<T> type, JSONObject params, AtomicReference<Object> into) {
        TorneBexRequest<T> request = new TorneBexRequest<>(context, method, url, type, params,
                response -> into.set(response == null ? new Object() : response), into::set);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
        assertNotNull(request.getUrl());
    }
}
