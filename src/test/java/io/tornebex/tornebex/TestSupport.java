package io.tornebex.tornebex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.UserSession;
import stubserver.ApiServer;

/**
 * Test helpers: the API stand-in in this JVM with the app pointed at it, a clean slate of the
 * app's singletons for each test, and idling the main looper until the network has answered.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stand-in on a free port (once), empties it and points the app at it. */
    public static String startApi() {
        String base = System.getProperty("tornebex.api");
        if (base == null) {
            base = ApiServer.start(0);
            System.setProperty("tornebex.api", base);
        }
        ApiServer.reset();
        resetApp();
        return base;
    }

    /**
     * Forgets the app's singletons, so each test's application context starts them anew; the
     * earlier test's requests are cancelled, so no late reply reaches this one.
     */
    public static void resetApp() {
        try {
            Field queue = RequestQueueSingleton.class.getDeclaredField("mInstance");
            queue.setAccessible(true);
            if (queue.get(null) != null) {
                ((RequestQueueSingleton) queue.get(null)).getRequestQueue().cancelAll(request -> true);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        clearStatic(UserSingleton.class, "mInstance");
        clearStatic(RequestQueueSingleton.class, "mInstance");
        clearStatic(EventBus.class, "defaultInstance");
    }

    /** Stores a session as TitleActivity stores a login, then forgets the singletons, as a restart does. */
    public static void storeSession(UserSession session) throws java.sql.SQLException {
        session.is_admin = 1;
        session.settings = UserSingleton.getDefaultSettings();
        SessionsDataSource dataSource = new SessionsDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        dataSource.createSession(session);
        dataSource.close();
        resetApp();
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for 15 seconds at most. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
