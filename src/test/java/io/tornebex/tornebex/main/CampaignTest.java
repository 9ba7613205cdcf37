/*
 * Drives the e-mail campaign screen of CampaignActivity from composing a message to sending it. An
 * in-memory contacts provider registered under ContactsContract.AUTHORITY supplies the address
 * book, and the test API server started in setUp stores what is sent. DoctorAccount then reads
 * campaign 1 back to check subject and addresses. Each test composes a subject and message, moves
 * on to the recipient list, ticks contacts and sends, then checks the screen and the server
 * record. start must run before a screen is built, because the provider reads the static guests
 * count only when it is created; tearDown closes whichever provider start made last.
 */
package io.tornebex.tornebex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.dialogs.CampaignRecipientFragment;
import io.tornebex.tornebex.main.campaign.CampaignActivity;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.UserSession;

/**
 * The e-mail campaign to the phone's contacts, against the API stand-in; the phone's contacts come
 * from a contacts provider registered for the test.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    /** The phone's address book: e-mail rows of the contacts provider (one contact has only a phone). */
    public static class Contacts extends ContentProvider {
        /**
         * Number of generated rows added after the fixed ones. It is static because Robolectric
         * builds the provider from its class, so start sets it before creation and onCreate reads
         * it once.
         */
        static int guests;
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lives only as long as this provider,
            // until shutdown closes it.
            db = SQLiteDatabase.create(null);
            // _id is assigned 1, 2, 3 and so on in insert order; photo_id and contact_id are never
            // filled and stay null.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, display_name TEXT, photo_id INTEGER, data1 TEXT, contact_id INTEGER)");
            // Seven fixed rows: one with an empty address, and one that repeats another row's name
            // and address in upper case. The tests expect five contacts on screen from these
            // seven.
            String[][] rows = {{"Cora Diaz", "cora@mail.test"}, {"Abe Lim", "abe@mail.test"}, {"Bea Cruz", "bea@mail.test"},
                    {"Eli Sy", "eli@mail.test"}, {"Dan Go", "dan@mail.test"}, {"Fay Tan", ""}, {"Abe Lim", "ABE@mail.test"}};
            for (String[] row : rows) {
                ContentValues values = new ContentValues();
                values.put("display_name", row[0]);
                values.put("data1", row[1]);
                db.insert("data", null, values);
            }
            // With guests 20 this adds rows Guest 1 to Guest 20, each with its own address, giving
            // 25 listed contacts in the select-all test.
            for (int i = 1; i <= guests; i++) {
                ContentValues values = new ContentValues();
                values.put("display_name", "Guest " + i);
                values.put("data1", "guest" + i + "@mail.test");
                db.insert("data", null, values);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri is ignored: every query the app makes through the contacts authority runs
            // against the one data table, with the caller's projection, selection and sort order.
            return db.query("data", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public void shutdown() {
            db.close();
        }

        @Override
        public String getType(Uri uri) {
            // Only query is served; the type and write methods answer null or zero.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Session of the doctor signed up in setUp; it authorises the GET calls that read campaigns
     * back.
     */
    private UserSession session;
    private Contacts contacts;
    private CampaignActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server starts first so the sign-up below and the activity's requests have somewhere
        // to go.
        TestSupport.startApi();
        session = DoctorAccount.signUp("ann@clinic.test");
        // Every test starts with the seven-row address book unless it calls start again.
        start(0);
    }

    private void start(int guests) {
        Contacts.guests = guests;
        // A fresh provider is registered under the contacts authority so CampaignActivity's
        // contact queries reach it instead of the platform's.
        contacts = Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get();
        activity = Robolectric.setupActivity(CampaignActivity.class);
    }

    @After
    public void tearDown() {
        contacts.shutdown();
    }

    private DialogFragment sent() {
        // Waits in two stages. The fragment is added first and its dialog is created and shown
        // later, so reading the dialog before the fragment exists would dereference null.
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("sent-campaign-frag") != null);
        DialogFragment sent = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sent-campaign-frag");
        TestSupport.idleUntil(() -> sent.getDialog() != null && sent.getDialog().isShowing());
        return sent;
    }

    private void compose(String subject, String message) {
        ((EditText) activity.findViewById(R.id.camp_edtSubject)).setText(subject);
        ((EditText) activity.findViewById(R.id.camp_edtMessage)).setText(message);
        // The next menu item checks the subject and message and moves on to the recipients; idling
        // the main looper runs that fragment change so the list and send button exist afterwards.
        shadowOf(activity).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCampaignGoesToThreeOfFiveContacts() throws Exception {
        compose("Clinic hours", "We open at nine on Saturdays.");
        ListView list = (ListView) activity.findViewById(R.id.camp_listView);
        Button send = (Button) activity.findViewById(R.id.camp_btnSend);
        // Five of the seven rows are expected to be listed. The send button starts disabled
        // because nothing is ticked yet.
        assertEquals("5 contacts", ((TextView) activity.findViewById(R.id.camp_tvCounter)).getText().toString());
        assertFalse(send.isEnabled());

        // Ticks positions 0, 2 and 4. The server then holds three addresses in alphabetical order,
        // so the list is expected to be sorted by name, and these are the first, third and fifth
        // of the five.
        for (int i : new int[]{0, 2, 4}) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        // The label counts the ticked contacts.
        assertEquals("Send email (3)", send.getText().toString());
        send.performClick();

        DialogFragment sent = sent();
        // Campaign id 1 is the first campaign the freshly started server stores.
        JsonObject campaign = DoctorAccount.call("GET", "/campaign/1", session, null);
        assertEquals("Clinic hours", campaign.get("subject").getAsString());
        JsonArray to = campaign.getAsJsonArray("email");
        assertEquals(3, to.size());
        assertEquals("abe@mail.test", to.get(0).getAsString());
        assertEquals("cora@mail.test", to.get(1).getAsString());
        assertEquals("eli@mail.test", to.get(2).getAsString());

        ((AlertDialog) sent.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button of the sent dialog is expected to close the campaign screen.
        TestSupport.idleUntil(activity::isFinishing);
    }

    @Test
    public void aCampaignWithoutSubjectIsStoppedBeforeAnythingIsSent() throws Exception {
        // An empty subject with a message, so only the subject check can stop it.
        compose("", "We open at nine on Saturdays.");
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error");
        // The error dialog is shown asynchronously; wait until it is visible before reading its
        // message.
        TestSupport.idleUntil(() -> error.getDialog() != null && error.getDialog().isShowing());
        assertEquals("Subject is required",
                ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString());
        // The recipient list was never shown, and the server answers 404 for campaign 1, so no
        // campaign was created.
        assertNull(activity.findViewById(R.id.camp_listView));
        assertEquals(404, DoctorAccount.call("GET", "/campaign/1", session, null)
                .getAsJsonArray("errors").get(0).getAsJsonObject().get("code").getAsInt());
    }

    @Test
    public void selectAllSendsTheCampaignInBatchesOfTwenty() throws Exception {
        // Closes the provider and screen from setUp before rebuilding both with twenty guest rows;
        // tearDown then closes the new provider.
        contacts.shutdown();
        activity.finish();
        start(20);
        compose("Flu shots", "Flu shots are in.");
        ((CheckBox) activity.findViewById(R.id.camp_cbSelectAll)).setChecked(true);
        // Select-all ticks every listed contact: 5 from the fixed rows plus 20 guests gives 25.
        assertEquals("Send email (25)", ((Button) activity.findViewById(R.id.camp_btnSend)).getText().toString());
        activity.findViewById(R.id.camp_btnSend).performClick();

        sent();
        // However the send is split, the one campaign must end with all 25 addresses.
        assertEquals(25, DoctorAccount.call("GET", "/campaign/1", session, null).getAsJsonArray("email").size());
    }

    /** Ticks the first contact and taps send. */
    private Button sendToTheFirstContact() {
        compose("Clinic hours", "We open at nine on Saturdays.");
        ListView list = (ListView) activity.findViewById(R.id.camp_listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Button send = (Button) activity.findViewById(R.id.camp_btnSend);
        send.performClick();
        // Returned so callers can watch the button's enabled state and label after the send.
        return send;
    }

    @Test
    public void aBatchTheServerRefusesIsReportedAndNotCalledSent() throws Exception {
        Button send = sendToTheFirstContact();
        // the campaign is made; its batch then goes with a token the server no longer knows
        UserSingleton users = UserSingleton.getInstance(activity);
        // A Gson round trip makes a separate UserSession, so the bad token is set only on the copy
        // that then replaces the stored session.
        UserSession stale = new Gson().fromJson(new Gson().toJson(users.getUserSession()), UserSession.class);
        stale.access_token = "stale";
        users.setUserSession(stale);
        // Waits for either outcome so the test cannot hang: the button coming back enabled means
        // the send failed, and a sent dialog means it went through.
        TestSupport.idleUntil(() -> send.isEnabled() || activity.getSupportFragmentManager().findFragmentByTag("sent-campaign-frag") != null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("sent-campaign-frag"));
        assertEquals("Error sending campaign", ShadowToast.getTextOfLatestToast());
        // The label still counts the one ticked contact, ready for another try.
        assertEquals("Send email (1)", send.getText().toString());
    }

    @Test
    public void leavingWhileTheBatchIsOnItsWayEndsQuietly() throws Exception {
        sendToTheFirstContact();
        Fragment recipients = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Volley keeps in-flight requests in the private mCurrentRequests set; the app-wide queue
        // carries the request that creates the campaign.
        Set<?> creating = ReflectionHelpers.getField(RequestQueueSingleton.getInstance(activity).getRequestQueue(), "mCurrentRequests");
        // The recipient fragment sends its batches on its own queue, read from its
        // sendCampaignRequestQueue field.
        Set<?> sending = ReflectionHelpers.getField(ReflectionHelpers.getField(recipients, "sendCampaignRequestQueue"), "mCurrentRequests");
        TestSupport.idleUntil(creating::isEmpty);   // the campaign is made and its batch is on its way
        // Polls the server for up to fifteen seconds until campaign 1 has addresses, so the batch
        // has reached the server before the screen is left.
        long deadline = System.currentTimeMillis() + 15000;
        while (DoctorAccount.call("GET", "/campaign/1", session, null).getAsJsonArray("email").size() == 0) {
            // Fails the test instead of looping forever once the deadline passes.
            assertFalse(System.currentTimeMillis() > deadline);
        }
        assertTrue(activity.getSupportFragmentManager().popBackStackImmediate());   // back to the message
        // Once the fragment's queue is empty the batch's reply has been handled; no sent dialog
        // may appear for a screen already left.
        TestSupport.idleUntil(sending::isEmpty);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("sent-campaign-frag"));
    }
}
