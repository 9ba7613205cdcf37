/*
 * Checks the push handler: GcmIntentService is started with a message intent and, through
 * Robolectric's NotificationManager shadow, the test checks that a message without a "message"
 * extra posts nothing, while one with it posts a notification under NOTIFICATION_ID carrying that
 * text and opening MainActivity.
 */
package io.tornebex.tornebex.signin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.tornebex.tornebex.gcm.GcmIntentService;

/** S11: a push message becomes a notification that opens MainActivity; one without text does not. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private static void receive(Intent message) {
        // Adds a "from" extra, creates the service and delivers one start command with start id 1.
        Robolectric.buildService(GcmIntentService.class, message.putExtra("from", "000000000000"))
                .create().startCommand(0, 1);
    }

    @Test
    public void messageShowsANotificationThatOpensTheMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        receive(new Intent().putExtra("other", "no text"));
        // The intent has no "message" extra, so nothing has been posted yet.
        assertEquals(0, shadowOf(manager).size());

        receive(new Intent().putExtra("message", "Ann asks for access to your appointments"));
        Notification notification = shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Ann asks for access to your appointments", shadowOf(notification).getContentText());
        // The content intent's saved Intent names MainActivity, so tapping the notification opens
        // it.
        assertEquals("io.tornebex.tornebex.MainActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
