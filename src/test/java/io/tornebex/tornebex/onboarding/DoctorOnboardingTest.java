/*
 * Drives the doctor onboarding screens under Robolectric and checks each outcome by reading the
 * API server back over HTTP. setUp registers a fresh doctor and stores that session in the local
 * sessions database and the user singleton, which the activities then read. Each screen is built
 * from the intent the previous screen started, so the flow is chained through captured intents
 * rather than real navigation. Every HTTP exchange goes through call, and me reads the doctor's
 * current server record to confirm what the screens sent. The helpers rely on order: pager moves
 * and server writes are awaited with idleUntil before the next step or assertion runs.
 */
package io.tornebex.tornebex.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.Set;

import javax.imageio.ImageIO;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.main.ProfileTest;
import io.tornebex.tornebex.main.office.OfficeActivity;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.onboarding.doctor.OnboardingAdminAccessActivity;
import io.tornebex.tornebex.onboarding.doctor.OnboardingBioActivity;
import io.tornebex.tornebex.onboarding.doctor.OnboardingDoctorActivity;
import io.tornebex.tornebex.onboarding.doctor.OnboardingOfficeActivity;
import io.tornebex.tornebex.views.CustomCompleteView;
import stubserver.ApiServer;

/**
 * O1-O3: the doctor's onboarding from the registration link's landing activity against the API
 * stand-in: the profile wizard (with its photo), then the first office by the doctor or an assistant.
 */
@RunWith(RobolectricTestRunner.class)
public class DoctorOnboardingTest {

    /**
     * Holds the doctor whose token signs every verification request. It is replaced in setUp, and
     * also reassigned mid-test in the taken-username case, which changes which doctor me() reads.
     */
    private UserSession session;

    @Before
    public void setUp() throws Exception {
        // The registration below sends HTTP requests to the server, so this set-up has to run
        // first.
        TestSupport.startApi();
        // A fresh doctor is registered before each test, so every test starts from an unpublished
        // profile with no offices.
        session = registerDoctor("ann@clinic.test");
    }

    /** What VerifyActivity does with the doctor-registration link: store the session, keep it. */
    private UserSession registerDoctor(String email) throws Exception {
        JsonObject details = new JsonObject();
        details.addProperty("email", email);
        details.addProperty("country_code", "NG");
        details.addProperty("prc_number", "0012345");
        details.addProperty("birthday", "1980-05-01");
        // The PUT has to come first, because lastCode reads the code that this request produced
        // for the email.
        call("PUT", "/auth/register/doctor", details, null);
        // The code is added to the same object, so the POST repeats every PUT field and adds the
        // code.
        details.addProperty("code", ApiServer.lastCode(email));
        // The response body is mapped field by field onto UserSession, which supplies token_type,
        // access_token and user for later calls.
        UserSession s = new Gson().fromJson(call("POST", "/auth/register/doctor", details, null), UserSession.class);
        // The admin flag is set locally on the object before it is stored. It is not taken from
        // the server.
        s.is_admin = 1;
        // The data source must be opened before createSession and closed afterwards.
        SessionsDataSource dataSource = new SessionsDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        dataSource.createSession(s);
        dataSource.close();
        // This also makes the new doctor the signed-in user for the activities. A later
        // registration overwrites it, and the taken-username test depends on that.
        UserSingleton.getInstance(RuntimeEnvironment.getApplication()).setUserSession(s);
        return s;
    }

    /**
     * Builds the URL from the tornebex.api system property plus the path, and returns the parsed
     * JSON body for both success and error statuses.
     */
    private JsonObject call(String method, String path, JsonObject body, String auth) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("tornebex.api") + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/json");
            // A null auth sends no Authorization header; only the registration calls use that.
            if (auth != null) c.setRequestProperty("Authorization", auth);
            // A null body is sent as a bare request, as in the GETs, because output is enabled
            // only when there is something to write.
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Status codes of 400 and above are read from the error stream, so an error reply such
            // as a refused username comes back as a JSON object instead of an exception.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            // The "\\A" delimiter makes the Scanner return the whole stream as one token. An empty
            // body makes next() throw, and a body that is not a JSON object makes getAsJsonObject
            // throw.
            return JsonParser.parseString(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
        } catch (Exception e) {
            // Every failure becomes unchecked, so lambdas passed to idleUntil can call me()
            // without declaring exceptions.
            throw new IllegalStateException(e);
        }
    }

    private JsonObject me() {
        // The Authorization value is the session's token type and access token joined by one
        // space.
        return call("GET", "/doctor/me", null, session.token_type + " " + session.access_token);
    }

    /** The wizard started as the registration link starts it. */
    private OnboardingBioActivity startWizard() {
        // The landing activity receives the session exactly as the registration link delivers it.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), OnboardingDoctorActivity.class);
        link.putExtra("user_session", session);
        Activity landing = Robolectric.buildActivity(OnboardingDoctorActivity.class, link).setup().get();
        // getNextStartedActivity consumes the recorded intent, so it can be read only once.
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(OnboardingBioActivity.class.getName(), next.getComponent().getClassName());
        // A default of 0 means a missing mode extra fails the check instead of passing.
        assertEquals(300, next.getIntExtra("mode", 0));
        return Robolectric.buildActivity(OnboardingBioActivity.class, next).setup().get();
    }

    /**
     * Clicking Next may depend on asynchronous work, so the helper waits until the pager reports
     * the expected page index rather than idling once.
     */
    private void next(final OnboardingBioActivity bio, final int expectedPage) {
        bio.findViewById(R.id.tvNext).performClick();
        final ViewPager pager = (ViewPager) bio.findViewById(R.id.vpBio);
        TestSupport.idleUntil(() -> pager.getCurrentItem() == expectedPage);
    }

    /**
     * Runs the tasks already queued on the main looper a single time. Unlike idleUntil, it does
     * not wait for any condition.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types part of a name, waits for the list's suggestions and taps the first. */
    private void pick(CustomCompleteView field, String typed) {
        // The text is appended, not set, so entries already chosen in the same field stay in place
        // when a second name is picked.
        field.requestFocus();
        field.append(typed);
        // Waits until the first suggestion begins with the typed text. This keeps the helper from
        // tapping a stale list left over from an earlier query.
        TestSupport.idleUntil(() -> field.getAdapter().getCount() > 0
                && field.getAdapter().getItem(0).toString().startsWith(typed));
        // The dropdown has to be shown before its popup holds a list that can be clicked.
        field.showDropDown();
        // The popup is a private field, read by reflection. performItemClick returns false if
        // nothing was clicked, and the assertion turns that into a failure.
        ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
        assertTrue(popup.performItemClick(0));
    }

    /**
     * Any view id that is not an EditText throws ClassCastException here.
     */
    private void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** The office's schedule page: the given days open, each with its hours; then save. */
    private void schedule(Activity activity, int[] days, String[][] hours) {
        // Runs the pending click so the schedule page exists before its list is looked up.
        idle();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list_schedule);
        // days and hours are parallel arrays, so hours needs at least as many rows as days. Each
        // day is a group position, and only its first child slot is edited.
        for (int i = 0; i < days.length; i++) {
            list.expandGroup(days[i]);
            // The adapter's own Schedule object is changed in place, so the save below sees the
            // new start and end times.
            Schedule slot = (Schedule) list.getExpandableListAdapter().getChild(days[i], 0);
            slot.start_time = hours[i][0];
            slot.end_time = hours[i][1];
        }
        // Saving through the toolbar item closes the page, and idle lets that finish before the
        // caller continues.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
    }

    /** The page after the profile: "my assistant" or "I'll do it myself"; returns what the choice starts. */
    private Intent chooseWhoSetsUpTheOffice(Intent start, int button) {
        // The activity is built from the incoming intent, so the caller decides the mode and
        // session extras.
        OnboardingOfficeActivity setup = Robolectric.buildActivity(OnboardingOfficeActivity.class, start).setup().get();
        assertEquals("Your public profile is complete.", ((TextView) setup.findViewById(R.id.text1)).getText().toString());
        setup.findViewById(button).performClick();
        Intent next = shadowOf(setup).getNextStartedActivity();
        // Both buttons must pass on mode 300 and the same user's session. The username comparison
        // checks the session that actually travelled with the intent.
        assertEquals(300, next.getIntExtra("mode", 0));
        assertEquals(session.user.username, next.<UserSession>getParcelableExtra("user_session").user.username);
        return next;
    }

    /** O2's office, "myself": two days, 30 minutes, one HMO with its own day. Ends on the assistant page. */
    private OfficeActivity addFirstOffice(Intent start) {
        // Per this helper's choice, btnNegative is the "myself" button and leads to
        // OfficeActivity.
        Intent myself = chooseWhoSetsUpTheOffice(start, R.id.btnNegative);
        assertEquals(OfficeActivity.class.getName(), myself.getComponent().getClassName());
        OfficeActivity office = Robolectric.buildActivity(OfficeActivity.class, myself).setup().get();
        text(office, R.id.edtOfficeName, "Reyes Heart Clinic");
        text(office, R.id.edtOfficeLocation, "12 Allen Ave, Ikeja");
        text(office, R.id.edtOfficeContact, "08005550101");
        ((AutoCompleteTextView) office.findViewById(R.id.edtOfficeState)).setText("Lagos", false);
        ((AutoCompleteTextView) office.findViewById(R.id.edtOfficeCity)).setText("Ikeja", false);

        // Opens the office schedule and sets two days, group 1 from 09:00 to 12:00 and group 3
        // from 13:00 to 17:00.
        office.findViewById(R.id.itemOfficeSched).performClick();
        schedule(office, new int[]{1, 3}, new String[][]{{"09:00", "12:00"}, {"13:00", "17:00"}});

        // The durations page appears only after the click is processed, so idle runs before the
        // list is searched.
        office.findViewById(R.id.itemAppointmentDuration).performClick();
        idle();
        ListView lengths = (ListView) office.findViewById(android.R.id.list);
        // Every row is compared with the boxed value 30. If no row holds an Integer 30, nothing
        // gets checked and the "30 minutes" assertion below fails.
        for (int i = 0; i < lengths.getCount(); i++) {
            if (Integer.valueOf(30).equals(lengths.getItemAtPosition(i))) lengths.setItemChecked(i, true);
        }
        shadowOf(office).clickMenuItem(R.id.action_save);
        idle();

        // On the HMO page the no-HMO checkbox is clicked first, and then one HMO is picked by its
        // prefix.
        office.findViewById(R.id.itemHmoList).performClick();
        idle();
        office.findViewById(R.id.chkNoHmo).performClick();
        pick((CustomCompleteView) office.findViewById(R.id.edtHmos), "Sunrise");
        // Next on the HMO list leads to that HMO's own schedule, which is given day 6 from 08:00
        // to 11:00.
        shadowOf(office).clickMenuItem(R.id.action_next);
        schedule(office, new int[]{6}, new String[][]{{"08:00", "11:00"}});

        // The office summary must show the chosen duration and an HMO count of 1 before moving on.
        assertEquals("30 minutes", ((TextView) office.findViewById(R.id.tvAppointmentDurationValue)).getText().toString());
        assertEquals("1 HMOs accepted", ((TextView) office.findViewById(R.id.tvHmoValue)).getText().toString());
        // Next from the office summary opens the assistant page, whose notes field shows that the
        // page was reached.
        shadowOf(office).clickMenuItem(R.id.action_next);
        idle();
        assertNotNull(office.findViewById(R.id.edtNotes));
        // The assistant page refreshes the signed-in user (its username may have changed).
        TestSupport.idleUntil(() -> start.<UserSession>getParcelableExtra("user_session").user.username
                .equals(UserSingleton.getInstance(office).getUsername()));
        // The office activity is returned still on the assistant page, so each caller decides
        // whether to invite someone or skip.
        return office;
    }

    private void assertSuccess(Activity from, int mode) {
        // peek leaves the intent in place while waiting, and get then consumes it.
        TestSupport.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent success = shadowOf(from).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
        // A default of -1 keeps a missing extra from matching mode 0.
        assertEquals(mode, success.getIntExtra("mode", -1));
        // Reaching the success screen is not enough: the server must also report the profile as
        // published.
        assertEquals("published", me().get("status").getAsString());
    }

    private JsonObject firstOffice() {
        // Waits until the server's first office is no longer named "Clinic". With no offices
        // name() returns null, which also ends the wait.
        TestSupport.idleUntil(() -> !"Clinic".equals(name(me())));
        return me().getAsJsonArray("officeList").get(0).getAsJsonObject();
    }

    /**
     * Returns null for an empty office list, otherwise the first office's name.
     */
    private static String name(JsonObject user) {
        JsonArray offices = user.getAsJsonArray("officeList");
        return offices.size() == 0 ? null : offices.get(0).getAsJsonObject().get("name").getAsString();
    }

    @Test
    public void wizardFillsTheProfileThenTheFirstOfficeAndInvitesAnAssistant() throws Exception {
        // The wizard pages run from index 0 (names) to 4 (username). Each next call waits for the
        // following index.
        OnboardingBioActivity bio = startWizard();
        text(bio, R.id.onboarding_edtFname, "Ann");
        text(bio, R.id.onboarding_edtLname, "Reyes");
        next(bio, 1);
        CustomCompleteView specs = (CustomCompleteView) bio.findViewById(R.id.onboarding_edtSpecialization);
        // Two picks in one field produce a two-item list. The server stores the full suggestion
        // names, such as "Cardiology", not the typed prefixes.
        pick(specs, "Cardio");
        pick(specs, "Dermat");
        next(bio, 2);
        CustomCompleteView hospitals = (CustomCompleteView) bio.findViewById(R.id.onboarding_edtAffiliations);
        pick(hospitals, "Ikeja");
        pick(hospitals, "Cebu M");
        next(bio, 3);
        text(bio, R.id.onboarding_edtSummary, "Heart and skin care.");
        // Registers a media provider under MediaStore's authority, so the photo tap can create its
        // capture target.
        Robolectric.setupContentProvider(ProfileTest.MediaProvider.class, MediaStore.AUTHORITY);
        bio.findViewById(R.id.onboarding_imgPhoto).performClick();
        Intent camera = shadowOf(bio).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's picture, served as a stream: Robolectric decodes no image from a file descriptor.
        File picture = new File(bio.getCurrentPhotoPath());
        // A successful delete shows that the activity created the photo file at the path it
        // reports.
        assertTrue(picture.delete());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG is enough for the activity to decode as the captured picture.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // The stream is registered for the file Uri of the same path, so the activity reads these
        // bytes when it opens its photo.
        shadowOf(bio.getContentResolver()).registerInputStream(Uri.fromFile(picture), new ByteArrayInputStream(png.toByteArray()));
        // The result carries no data intent, so the activity has to use its own photo path.
        shadowOf(bio).receiveResult(camera, Activity.RESULT_OK, null);
        next(bio, 4);
        text(bio, R.id.onboarding_edtUsername, "dr.ann");
        // Next on the last page leaves the wizard, and the office screen's intent appears only
        // after the server replies.
        bio.findViewById(R.id.tvNext).performClick();
        TestSupport.idleUntil(() -> shadowOf(bio).peekNextStartedActivity() != null);
        Intent officeStart = shadowOf(bio).getNextStartedActivity();
        assertEquals(OnboardingOfficeActivity.class.getName(), officeStart.getComponent().getClassName());

        // Both the summary and the new username must be on the server before the fields are
        // checked.
        TestSupport.idleUntil(() -> me().has("summary") && "dr.ann".equals(me().get("username").getAsString()));
        JsonObject me = me();
        assertEquals("dr.ann", me.get("username").getAsString());
        assertEquals("Ann", me.get("first_name").getAsString());
        assertEquals("[\"Cardiology\",\"Dermatology\"]", me.get("specialization").toString());
        assertEquals("[\"Ikeja General Hospital\",\"Cebu Medical Center\"]", me.get("affiliations").toString());
        assertEquals("Heart and skin care.", me.get("summary").getAsString());
        assertTrue(me.get("image_url").getAsString().endsWith("/bio-photo.jpg"));

        OfficeActivity office = addFirstOffice(officeStart);
        text(office, R.id.edtEmail, "kim@clinic.test");
        text(office, R.id.edtNotes, "Front desk");
        shadowOf(office).clickMenuItem(R.id.action_next);
        // The invitation path and the skip path both expect success mode 0.
        assertSuccess(office, 0);

        JsonObject clinic = firstOffice();
        assertEquals("Reyes Heart Clinic", clinic.get("name").getAsString());
        assertEquals(30, clinic.get("time_interval").getAsInt());
        assertEquals("Sunrise Health HMO", clinic.getAsJsonArray("hmos").get(0).getAsJsonObject().get("name").getAsString());
        // The count is three because the office has two days (groups 1 and 3) and the HMO has one
        // (group 6).
        assertEquals(3, clinic.getAsJsonArray("schedules").size());
        // The admin list of the renamed doctor must now include the invited email.
        JsonObject admins = call("GET", "/doctor/dr.ann/bio/admin", null, session.token_type + " " + session.access_token);
        assertTrue(admins.toString().contains("kim@clinic.test"));
    }

    @Test
    public void skippingTheAssistantStillPublishesWithTheOfficeAndTheSuccessScreenStartsTheApp() {
        // Starting OnboardingOfficeActivity directly with mode 300 and the session leaves out the
        // profile wizard.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OnboardingOfficeActivity.class);
        start.putExtra("mode", 300);
        start.putExtra("user_session", session);
        OfficeActivity office = addFirstOffice(start);
        Toolbar toolbar = (Toolbar) office.findViewById(R.id.toolbar);
        // With no assistant email entered, the next item is titled Skip.
        assertEquals("Skip", toolbar.getMenu().findItem(R.id.action_next).getTitle().toString());
        shadowOf(office).clickMenuItem(R.id.action_next);
        assertSuccess(office, 0);
        assertEquals("Reyes Heart Clinic", firstOffice().get("name").getAsString());
        String u = session.user.username;
        JsonObject admins = call("GET", "/doctor/" + u + "/bio/admin", null, session.token_type + " " + session.access_token);
        // Skipping must leave the doctor with an empty admin list.
        assertEquals(0, admins.getAsJsonArray("admins").size());

        // The success screen is built from the next intent recorded at application level.
        Activity success = Robolectric.buildActivity(SuccessActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        success.findViewById(R.id.btnSuccess).performClick();
        // The success button hands control to the app's splash screen.
        assertEquals("io.tornebex.tornebex.SplashActivity",
                shadowOf(success).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void assistantSetsUpTheOfficeInvitedAndProfilePublished() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OnboardingOfficeActivity.class);
        start.putExtra("user_session", session);
        start.putExtra("mode", 300);
        // btnPositive leads to the admin-access page instead of the office form.
        Intent assistant = chooseWhoSetsUpTheOffice(start, R.id.btnPositive);
        assertEquals(OnboardingAdminAccessActivity.class.getName(), assistant.getComponent().getClassName());
        Activity access = Robolectric.buildActivity(OnboardingAdminAccessActivity.class, assistant).setup().get();
        // Pending start-up work runs before the email is typed.
        idle();
        text(access, R.id.edtEmail, "kim@clinic.test");
        shadowOf(access).clickMenuItem(R.id.action_next);
        // Mode 1 marks success through the assistant path, while the office path uses 0.
        assertSuccess(access, 1);
        String u = session.user.username;
        JsonObject admins = call("GET", "/doctor/" + u + "/bio/admin", null, session.token_type + " " + session.access_token);
        assertTrue(admins.toString().contains("kim@clinic.test"));
    }

    @Test
    public void emptyFirstNameShowsThePagesOwnMessageAndSendsNothing() {
        OnboardingBioActivity bio = startWizard();
        // Only the last name is filled, so the first page's own check must stop the wizard.
        text(bio, R.id.onboarding_edtLname, "Reyes");
        bio.findViewById(R.id.tvNext).performClick();
        idle();
        TextView error = (TextView) bio.findViewById(R.id.onboarding_edtFname_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Please enter your first name.", error.getText().toString());
        // The pager stays on page 0.
        assertEquals(0, ((ViewPager) bio.findViewById(R.id.vpBio)).getCurrentItem());
        // The server still holds an empty last name, which shows that nothing was sent.
        assertEquals("", me().get("last_name").getAsString());
    }

    @Test
    public void aTakenUsernameKeepsTheWizardOnItsPageWithTheServersMessage() throws Exception {
        // Bob registers first, and the singleton then holds his session.
        registerDoctor("bob@clinic.test");
        // Bob's username is read before Cy's registration replaces the signed-in user.
        String taken = UserSingleton.getInstance(RuntimeEnvironment.getApplication()).getUsername();
        // Cy becomes both the test's session and the signed-in user, so the wizard runs as Cy.
        session = registerDoctor("cy@clinic.test");
        OnboardingBioActivity bio = startWizard();
        text(bio, R.id.onboarding_edtFname, "Cy");
        text(bio, R.id.onboarding_edtLname, "Tan");
        // Pages 1 to 3 advance with their fields left empty.
        for (int page = 1; page <= 4; page++) next(bio, page);
        text(bio, R.id.onboarding_edtUsername, taken);
        bio.findViewById(R.id.tvNext).performClick();
        TextView error = (TextView) bio.findViewById(R.id.onboarding_edtUsername_error);
        TestSupport.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("This username is already taken", error.getText().toString());
        // No next activity is started, because the wizard stays on the username page.
        assertEquals(null, shadowOf(bio).peekNextStartedActivity());
        // The first name saved earlier is still on the server, so the earlier pages' data was kept
        // after the username was refused.
        assertEquals("Cy", me().get("first_name").getAsString());
    }

    @Test
    public void anOfficeTheServerRefusesIsNotFollowedByThePublish() {
        OfficeActivity office = addFirstOffice(new Intent(RuntimeEnvironment.getApplication(), OnboardingOfficeActivity.class)
                .putExtra("mode", 300).putExtra("user_session", session));
        // the office request goes with the signed-in session, whose token the server no longer knows
        UserSingleton users = UserSingleton.getInstance(office);
        // A JSON round trip copies the session, so the stale token does not alter the object the
        // singleton held before.
        UserSession stale = new Gson().fromJson(new Gson().toJson(users.getUserSession()), UserSession.class);
        stale.access_token = "stale";
        users.setUserSession(stale);
        // The queue's private set of current requests is read now. Waiting until it empties means
        // the office request has been answered.
        Set<?> inFlight = ReflectionHelpers.getField(RequestQueueSingleton.getInstance(office).getRequestQueue(), "mCurrentRequests");
        shadowOf(office).clickMenuItem(R.id.action_next);
        TestSupport.idleUntil(inFlight::isEmpty);
        assertNull(shadowOf(office).peekNextStartedActivity());
        assertEquals("unpublished", me().get("status").getAsString());
        // indexOf returns -1 when the office name appears nowhere in the server's office list.
        assertEquals(-1, me().get("officeList").toString().indexOf("Reyes Heart Clinic"));
        Toolbar toolbar = (Toolbar) office.findViewById(R.id.toolbar);
        // After the refusal the next item stays visible on the toolbar.
        assertTrue(toolbar.getMenu().findItem(R.id.action_next).isVisible());
    }

    @Test
    public void theFirstOfficeStillGoesOnToTheAssistantPageAfterThePhoneIsTurned() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OnboardingOfficeActivity.class);
        start.putExtra("mode", 300);
        start.putExtra("user_session", session);
        Intent myself = chooseWhoSetsUpTheOffice(start, R.id.btnNegative);
        // recreate destroys the office activity and builds it again, as a rotation does, before
        // any field is filled.
        OfficeActivity office = Robolectric.buildActivity(OfficeActivity.class, myself).setup().recreate().get();
        text(office, R.id.edtOfficeName, "Reyes Heart Clinic");
        text(office, R.id.edtOfficeLocation, "12 Allen Ave, Ikeja");
        text(office, R.id.edtOfficeContact, "08005550101");
        ((AutoCompleteTextView) office.findViewById(R.id.edtOfficeState)).setText("Lagos", false);
        ((AutoCompleteTextView) office.findViewById(R.id.edtOfficeCity)).setText("Ikeja", false);
        // Even after recreation, Next on the filled form must lead to the assistant page.
        shadowOf(office).clickMenuItem(R.id.action_next);
        idle();
        assertNotNull(office.findViewById(R.id.edtNotes));
    }
}
