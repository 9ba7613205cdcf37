/*
 * Makes an admin account through ApiServer's sign-up link using plain GsonRequests and stores that
 * session in the database. It then has ApiServer expire the account's tokens and asks
 * UserSingleton for a user update. The test expects the update still to arrive and the stored auth
 * token to differ from the one read before the expiry.
 */
package io.tornebex.tornebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.network.GsonRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import stubserver.ApiServer;

/**
 * A stored session whose access token has expired: the backend answers 102, TorneBexRequest
 * refreshes the token through UserSingleton's refresh token, stores it and sends the request again.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRefreshTest {

    private Context context;

    @Before
    public void setUp() {
        TestSupport.startApi();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void expiredTokenIsRefreshedStoredAndTheRequestSentAgain() throws Exception {
        // The account is made with plain GsonRequests before any session exists in storage.
        UserSession session = registerAdmin("ruth@clinic.test");
        session.is_admin = 1;
        SessionsDataSource dataSource = new SessionsDataSource(context);
        dataSource.open();
        dataSource.createSession(session);
        dataSource.close();
        UserSingleton hdSession = UserSingleton.getInstance(context);
        // The token is read before the expiry so the final comparison can show that a different
        // token was stored.
        String before = hdSession.getAuthToken();

        ApiServer.expireTokens("ruth@clinic.test");
        AtomicReference<User> user = new AtomicReference<>();
        // The cast fixes the listener type of the method reference as Response.Listener<User>.
        hdSession.requestUserUpdate(true, false, (Response.Listener<User>) user::set);
        TestSupport.idleUntil(() -> user.get() != null);

        assertEquals("ruth@clinic.test", user.get().email);
        // getInstance is called again rather than reusing hdSession, so the check reads the
        // instance the app holds after the refresh.
        assertNotEquals(before, UserSingleton.getInstance(context).getAuthToken());
    }

    private UserSession registerAdmin(String email) throws Exception {
        JSONObject signUp = new JSONObject().put("email", email).put("country_code", "NG");
        AtomicReference<Object> sent = new AtomicReference<>();
        // Both listeners write into sent, so either a reply or an error ends the wait; the reply
        // itself is not checked.
        RequestQueueSingleton.getInstance(context).addToRequestQueue(new GsonRequest<>(Request.Method.PUT,
                AuthApi.registerAdmin(), JSONObject.class, signUp, sent::set, sent::set));
        TestSupport.idleUntil(() -> sent.get() != null);

        AtomicReference<UserSession> session = new AtomicReference<>();
        // signUp.put adds the code to the same object it returns, and an error reply fails the
        // test through the AssertionError thrown from its listener.
        RequestQueueSingleton.getInstance(context).addToRequestQueue(new GsonRequest<>(Request.Method.POST,
                AuthApi.registerAdmin(), UserSession.class, signUp.put("code", ApiServer.lastCode(email)),
                session::set, error -> { throw new AssertionError(error); }));
        TestSupport.idleUntil(() -> session.get() != null);
        return session.get();
    }
}
