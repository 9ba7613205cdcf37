/*
 * Robolectric tests that drive MainActivity's profile page and the ProfileEditActivity screens it
 * opens, then check both the views and the bio read back from the API server over HTTP. setUp
 * starts the server and signs up a doctor whose session the app uses. openProfile then opens the
 * profile page, and every helper that reads main needs it to have run first. edit() records the
 * started request and the edit screen's controller in the fields, and done or returnResult later
 * use those to hand the result back to main. For a restart, a test calls TestSupport.resetApp and
 * opens the profile again, so the page can only show what the server holds.
 */
package io.tornebex.tornebex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.main.profile.ProfileEditActivity;
import io.tornebex.tornebex.objects.Experience;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.review.ReviewActivity;
import io.tornebex.tornebex.views.CustomCompleteView;
import stubserver.ApiServer;

/**
 * M10 (the profile page and each of its edit screens) and O5 (reviewing and merging a duplicate
 * bio), from MainActivity against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Set in setUp; bio() sends its token, so every read-back is of this doctor's own bio.
     */
    private UserSession session;
    /**
     * Replaced by each openProfile; shown, count, row and edit all look up views here, so it must
     * be set before they run.
     */
    private MainActivity main;
    /**
     * Captured by edit(); returnResult passes its intent back to receiveResult, which uses it to
     * find the request code main asked with.
     */
    private ShadowActivity.IntentForResult started;
    /**
     * Kept so returnResult can take the edit screen through pause, stop and destroy, and so a test
     * can recreate it as on a rotation.
     */
    private ActivityController<ProfileEditActivity> editing;

    @Before
    public void setUp() throws Exception {
        // The sign-up below goes over HTTP to this server, so it has to be running first.
        TestSupport.startApi();
        // The sign-up sends licence 0012345 and birthday 1980-01-01, which the restart check at
        // the end of the first test expects to see.
        session = DoctorAccount.signUp("ann@clinic.test");
    }

    @Test
    public void eachPartEditedIsSentAndShownAgainAfterARestart() throws Exception {
        openProfile();
        ProfileEditActivity edit = edit(R.id.user_imgbasic);
        text(edit, R.id.edtBasicFname, "Ann");
        text(edit, R.id.edtBasicLname, "Bell");
        done(edit, R.id.action_next);
        // The new name reaches the page only after the save answers, so the test waits for the
        // prefixed full name instead of asserting at once.
        TestSupport.idleUntil(() -> "Dr. Ann Bell".equals(shown(R.id.user_name)));

        edit = edit(R.id.user_summary_label);
        text(edit, R.id.edtValue, "Heart doctor.");
        done(edit, R.id.action_next);
        assertEquals("Heart doctor.", shown(R.id.user_summary));

        edit = edit(R.id.user_specializations_label);
        pick((CustomCompleteView) edit.findViewById(R.id.onboarding_edtSpecialization), "Cardio");
        done(edit, R.id.action_next);
        // Only the prefix is checked; the text after "since" is not fixed by this test.
        assertTrue(shown(R.id.user_specializations).startsWith("Cardiology since"));

        edit = edit(R.id.user_affiliations_label);
        pick((CustomCompleteView) edit.findViewById(R.id.onboarding_edtAffiliations), "Ikeja");
        done(edit, R.id.action_next);
        assertEquals("Ikeja General Hospital", shown(R.id.user_affiliations));

        edit = edit(R.id.user_skills_label);
        // Spaces around the comma are typed on purpose: the stored list must hold the trimmed
        // values ["CPR","ACLS"].
        text(edit, R.id.edtSkills, "CPR , ACLS");
        done(edit, R.id.action_save);
        assertEquals("[\"CPR\",\"ACLS\"]", bio().get("skills").toString());

        // After this, the values below can only come from what the server stored, not from views
        // left over from the edits.
        TestSupport.resetApp();   // a restart: the page shows what the stand-in holds
        openProfile();
        TestSupport.idleUntil(() -> "Dr. Ann Bell".equals(shown(R.id.user_name)));
        assertEquals("Heart doctor.", shown(R.id.user_summary));
        assertTrue(shown(R.id.user_specializations).startsWith("Cardiology since"));
        assertEquals("Ikeja General Hospital", shown(R.id.user_affiliations));
        // The licence and birthday were never edited; they come from sign-up, so 0012345 keeps its
        // leading zeros and 1980-01-01 is shown as January 1, 1980.
        assertEquals("Physician licence 0012345", shown(R.id.user_license));
        assertEquals("Born on January 1, 1980", shown(R.id.user_birthday));
    }

    @Test
    public void bothNamesAreNeededAndAPhotoTheCameraDidNotDeliverIsNotSent() throws Exception {
        // Registered under MediaStore.AUTHORITY so the provider below is the one that answers when
        // the photo tap starts the camera.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        openProfile();
        ProfileEditActivity edit = edit(R.id.user_imgbasic);
        edit.findViewById(R.id.imgBasicPhoto).performClick();
        // Only the started intent's action is checked; no result is ever delivered for it, so the
        // camera leaves no photo.
        ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        text(edit, R.id.edtBasicFname, "Ann");
        text(edit, R.id.edtBasicLname, "");
        shadowOf(edit).clickMenuItem(R.id.action_next);
        // With the last name empty, the error is set on that field and the screen stays open, so
        // nothing has been sent yet.
        assertEquals(edit.getString(R.string.error_general_required),
                String.valueOf(((EditText) edit.findViewById(R.id.edtBasicLname)).getError()));
        assertFalse(edit.isFinishing());

        // the camera was left without a photo: only the names are sent
        text(edit, R.id.edtBasicLname, "Bell");
        done(edit, R.id.action_next);
        JsonObject bio = bio();
        assertEquals("Bell", bio.get("last_name").getAsString());
        // The camera never returned, so the sent bio must not carry an image URL.
        assertFalse(bio.has("image_url"));
    }

    /** The phone's media store: it indexes the file the camera is to write (the platform asks it on starting the camera). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Returns the same content URI under EXTRA_STREAM for any method name, whatever the
         * arguments.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * onCreate returns true so the provider counts as started; the other methods answer with
         * null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void twoEntriesAddedAndOneDeletedInEachListAreKeptAfterARestart() throws Exception {
        openProfile();
        ProfileEditActivity edit = edit(R.id.user_education_label);
        addEducation(edit, "Lagos Medical School", "MD", "2000");
        addEducation(edit, "Ibadan College", "BSc", "1996");
        // Position 0 holds the first school added; the assertion below expects only the second one
        // to remain.
        removeRow(edit, 0);
        // These lists have no save action: back finishes the screen, and returnResult hands its
        // result to the profile page.
        edit.onBackPressed();
        returnResult(edit);
        assertEquals("Ibadan College", row(R.id.user_education_list, R.id.tvEducSchool));

        edit = edit(R.id.user_experience_label);
        addExperience(edit, "North Clinic", "Resident");
        addExperience(edit, "South Clinic", "Consultant");
        // Removing position 1 drops the second experience, leaving the first.
        removeRow(edit, 1);
        edit.onBackPressed();
        returnResult(edit);
        assertEquals("North Clinic", row(R.id.user_experience_list, R.id.tvExpName));
        // After the edit, the test expects this view of the profile page to be hidden.
        assertEquals(View.GONE, main.findViewById(R.id.user_experience).getVisibility());

        JsonObject bio = bio();
        assertEquals(1, bio.getAsJsonArray("educations").size());
        assertEquals("BSc", bio.getAsJsonArray("educations").get(0).getAsJsonObject().get("degree").getAsString());
        assertEquals(1, bio.getAsJsonArray("experiences").size());

        TestSupport.resetApp();
        openProfile();
        // After the restart the lists fill only once the bio arrives, so the test waits for one
        // education row before reading it.
        TestSupport.idleUntil(() -> count(R.id.user_education_list) == 1);
        assertEquals("Ibadan College", row(R.id.user_education_list, R.id.tvEducSchool));
        assertEquals("North Clinic", row(R.id.user_experience_list, R.id.tvExpName));
    }

    @Test
    public void anExperienceWithNoCompanyIsRefusedOnItsField() throws Exception {
        openProfile();
        ProfileEditActivity edit = edit(R.id.user_experience_label);
        // The floating button opens an empty entry form on the back stack.
        edit.findViewById(R.id.fab_appts).performClick();
        idle();
        text(edit, R.id.edtExpTitle, "Resident");
        text(edit, R.id.edtExpStart, "2010-06-01");
        shadowOf(edit).clickMenuItem(R.id.action_next);
        idle();

        EditText company = (EditText) edit.findViewById(R.id.edtExpCompany);
        assertEquals(edit.getString(R.string.error_experience_company), String.valueOf(company.getError()));
        assertNull(((EditText) edit.findViewById(R.id.edtExpTitle)).getError());
        // One back-stack entry means the refused form is still open and was not popped.
        assertEquals(1, edit.getSupportFragmentManager().getBackStackEntryCount());
        // Nothing reached the server: the stored experiences list is still empty.
        assertEquals(0, bio().getAsJsonArray("experiences").size());
    }

    @Test
    public void anEditedEducationReplacesTheStoredOneAndNeedsASchool() throws Exception {
        openProfile();
        ProfileEditActivity edit = edit(R.id.user_education_label);
        addEducation(edit, "Lagos Medical School", "MD", "2000");
        ListView list = (ListView) edit.findViewById(R.id.listview);
        // Clicking the row, built fresh from the adapter, opens the stored entry's form for
        // editing.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        text(edit, R.id.edtEducSchool, "");
        shadowOf(edit).clickMenuItem(R.id.action_next);
        assertEquals(edit.getString(R.string.error_education_school),
                String.valueOf(((EditText) edit.findViewById(R.id.edtEducSchool)).getError()));

        text(edit, R.id.edtEducSchool, "Lagos University");
        text(edit, R.id.edtEducEnd, "2006");
        shadowOf(edit).clickMenuItem(R.id.action_next);
        // The save is answered later, so the test waits both for the form to close and for the row
        // to show the new school.
        TestSupport.idleUntil(() -> edit.getSupportFragmentManager().getBackStackEntryCount() == 0
                && "Lagos University".equals(row(edit, R.id.tvEducSchool)));
        // Still one row and one stored entry: the edit replaced the entry and did not add a
        // second.
        assertEquals(1, list.getAdapter().getCount());
        JsonArray stored = bio().getAsJsonArray("educations");
        assertEquals(1, stored.size());
        assertEquals("Lagos University", stored.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("2006", stored.get(0).getAsJsonObject().get("end_year").getAsString());
    }

    @Test
    public void aDuplicateProfileIsReviewedAndMergedOnApproval() throws Exception {
        JsonObject name = new JsonObject();
        name.addProperty("first_name", "Ann");
        name.addProperty("last_name", "Bell");
        // The doctor's names are set so the copy made below carries the same first and last name.
        DoctorAccount.call("POST", "/doctor/me/bio", session, name);
        // an assistant made a profile for Dr. Ann Bell under another e-mail, with an education
        UserSession admin = admin("amy@clinic.test");
        name.addProperty("email", "ann.bell@old.test");
        // The copy's username from the reply is used to address its bio directly.
        String copy = DoctorAccount.call("POST", "/admin/create/doctor", admin, name).get("username").getAsString();
        JsonObject school = new JsonObject();
        school.addProperty("name", "Lagos Medical School");
        DoctorAccount.call("POST", "/doctor/" + copy + "/bio/education", admin, school);
        // Before any screen opens, the server already lists exactly one duplicate on this doctor's
        // bio.
        assertEquals(1, bio().getAsJsonArray("duplicates").size());

        openProfile();
        // Opening the profile page is expected to start ReviewActivity on its own; the test waits
        // until an intent is queued.
        TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the exact intent main started, so ReviewActivity gets the extras main put in
        // it.
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
        review.findViewById(R.id.btnApprove).performClick();

        // bio() throws a checked exception that the condition lambda cannot throw, so it is
        // rethrown as IllegalStateException.
        TestSupport.idleUntil(() -> {
            try {
                return bio().getAsJsonArray("duplicates").size() == 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        JsonObject merged = bio();
        // The merged bio now holds the education that was added only to the copy.
        assertEquals("Lagos Medical School", merged.getAsJsonArray("educations").get(0).getAsJsonObject().get("name").getAsString());
        JsonObject gone = DoctorAccount.call("GET", "/doctor/" + copy + "/bio", admin, null);
        // DoctorAccount.call returns the error body for a status of 400 or more, so the copy's
        // absence shows as code 404 in errors[0].
        assertEquals(404, gone.getAsJsonArray("errors").get(0).getAsJsonObject().get("code").getAsInt());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens MainActivity on the stored session and its profile page, and waits for the bio. */
    private void openProfile() {
        // Each call makes a new activity and replaces main; the previous one is not destroyed.
        main = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.string.menu_profile, 0);
        // Runs the queued navigation so the profile page's views exist.
        idle();
        // user_name can be missing until the page is inflated, and empty until the bio loads; both
        // conditions must pass.
        TestSupport.idleUntil(() -> main.findViewById(R.id.user_name) != null && !shown(R.id.user_name).isEmpty());
    }

    /** Taps a label of the profile page and builds the edit screen it starts. */
    private ProfileEditActivity edit(int label) {
        main.findViewById(label).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        // as on a phone, the started screen gets its own copy of the extras
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a parcel and reading it back gives the edit screen extras separate
        // from the ones main holds.
        started.intent.writeToParcel(parcel, 0);
        // Rewinds the parcel; without it, createFromParcel would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        // setup() runs the create, start and resume steps, so the screen's views exist when edit()
        // returns it.
        editing = Robolectric.buildActivity(ProfileEditActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
        return editing.get();
    }

    /** Taps the edit screen's action and hands its result back to the profile page. */
    private void done(ProfileEditActivity edit, int action) {
        // Lets pending main-looper work finish before the tap, so the action sees the fields
        // already set.
        idle();
        shadowOf(edit).clickMenuItem(action);
        returnResult(edit);
    }

    private void returnResult(ProfileEditActivity edit) {
        // The edit screen finishes only after its save is answered, so the result is read after
        // that.
        TestSupport.idleUntil(edit::isFinishing);
        // Passes the edit screen's result code and data to main as if the platform had delivered
        // them.
        shadowOf(main).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The finished screen is torn down so the next edit() builds a fresh one and the old one
        // no longer runs.
        editing.pause().stop().destroy();
        idle();
    }

    private void addEducation(ProfileEditActivity edit, String school, String degree, String start) {
        // The row count before the add; the wait below expects exactly one more.
        int before = ((ListView) edit.findViewById(R.id.listview)).getAdapter().getCount();
        edit.findViewById(R.id.fab_appts).performClick();
        idle();
        text(edit, R.id.edtEducSchool, school);
        text(edit, R.id.edtEducDegree, degree);
        text(edit, R.id.edtEducStart, start);
        shadowOf(edit).clickMenuItem(R.id.action_next);
        waitForList(edit, before + 1);
    }

    private void addExperience(ProfileEditActivity edit, String company, String title) {
        int before = ((ListView) edit.findViewById(R.id.listview)).getAdapter().getCount();
        edit.findViewById(R.id.fab_appts).performClick();
        idle();
        text(edit, R.id.edtExpCompany, company);
        text(edit, R.id.edtExpTitle, title);
        // The start date is always the same, so only company and title differ between entries.
        text(edit, R.id.edtExpStart, "2010-06-01");
        shadowOf(edit).clickMenuItem(R.id.action_next);
        waitForList(edit, before + 1);
    }

    /** Opens a row of the edit screen's list and taps its remove button. */
    private void removeRow(ProfileEditActivity edit, int position) {
        ListView list = (ListView) edit.findViewById(R.id.listview);
        int before = list.getAdapter().getCount();
        // The position is passed as both the position and the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        // The remove button belongs to the entry form that the row click opened.
        edit.findViewById(R.id.btnRemove).performClick();
        waitForList(edit, before - 1);
    }

    private void waitForList(ProfileEditActivity edit, int count) {
        // The back stack must be empty, meaning the form has closed, and the list must be back on
        // screen before its count is read.
        TestSupport.idleUntil(() -> edit.getSupportFragmentManager().getBackStackEntryCount() == 0
                && edit.findViewById(R.id.listview) != null
                && ((ListView) edit.findViewById(R.id.listview)).getAdapter().getCount() == count);
    }

    /** Types part of a name, waits for the look-up list's suggestions and taps the first. */
    private void pick(CustomCompleteView field, String typed) {
        field.requestFocus();
        // Appending text, not setting it, is used so the field filters its suggestions as it would
        // when typed.
        field.append(typed);
        // Suggestions arrive later; the wait ends only once the first one starts with the typed
        // text, so the tap picks a real match.
        TestSupport.idleUntil(() -> field.getAdapter().getCount() > 0
                && field.getAdapter().getItem(0).toString().startsWith(typed));
        field.showDropDown();
        // The dropdown is a private field of the field's class, read by reflection so its first
        // item can be clicked as a user would.
        ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
        // performItemClick returns false when the popup cannot handle the click, which fails the
        // test here.
        assertTrue(popup.performItemClick(0));
        idle();
    }

    private String shown(int id) {
        // The id must name a TextView on main, or the cast fails.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int count(int listId) {
        return ((com.linearlistview.LinearListView) main.findViewById(listId)).getAdapter().getCount();
    }

    /** A text of the first row of one of the profile page's lists. */
    private String row(int listId, int textId) {
        com.linearlistview.LinearListView list = (com.linearlistview.LinearListView) main.findViewById(listId);
        // Asserts exactly one row, so this helper only fits lists expected to hold a single entry.
        assertEquals(1, list.getAdapter().getCount());
        return ((TextView) list.getChildAt(0).findViewById(textId)).getText().toString();
    }

    /** A text of the first row of the edit screen's list. */
    private static String row(ProfileEditActivity edit, int textId) {
        ListView list = (ListView) edit.findViewById(R.id.listview);
        // Builds a new row view from the adapter, so it works even when the list has not laid out
        // its children.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(textId)).getText().toString();
    }

    private static void text(ProfileEditActivity edit, int id, String value) {
        ((EditText) edit.findViewById(id)).setText(value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject bio() throws Exception {
        // Returns this doctor's bio as the server holds it, or the error body if the request
        // fails.
        return DoctorAccount.call("GET", "/doctor/me/bio", session, null);
    }

    /** An assistant signed up on the stand-in. */
    private static UserSession admin(String email) throws Exception {
        // Same two-step sign-up as DoctorAccount.signUp, on the admin path: PUT asks for a code,
        // then POST with the emailed code returns the session.
        JsonObject signUp = new JsonObject();
        signUp.addProperty("email", email);
        signUp.addProperty("country_code", "NG");
        DoctorAccount.call("PUT", "/auth/register/admin", null, signUp);
        signUp.addProperty("code", ApiServer.lastCode(email));
        // The admin session is only used to sign API calls; it is not stored in the app.
        return new Gson().fromJson(DoctorAccount.call("POST", "/auth/register/admin", null, signUp), UserSession.class);
    }

    @Test
    public void aReusedExperienceRowShowsTheFieldTheEntryBeforeLeftEmpty() throws Exception {
        openProfile();
        ProfileEditActivity edit = edit(R.id.user_experience_label);
        addExperience(edit, "North Clinic", "Resident");
        edit.findViewById(R.id.fab_appts).performClick();
        idle();
        text(edit, R.id.edtExpCompany, "South Clinic");
        text(edit, R.id.edtExpTitle, "Consultant");
        text(edit, R.id.edtExpLocation, "Ikeja");
        text(edit, R.id.edtExpStart, "2012-01-01");
        shadowOf(edit).clickMenuItem(R.id.action_next);
        waitForList(edit, 2);
        // scrolling hands the row of the entry without a location back for the one with it
        ListView list = (ListView) edit.findViewById(R.id.listview);
        // Finds which position holds the entry typed without a location, so no list order is
        // assumed.
        int without = "North Clinic".equals(((Experience) list.getAdapter().getItem(0)).company) ? 0 : 1;
        // Passes that entry's row as the recycled view for the other entry, as scrolling would;
        // the reused row must show the location again.
        View row = list.getAdapter().getView(1 - without, list.getAdapter().getView(without, null, list), list);
        TextView location = (TextView) row.findViewById(R.id.tvExpLocation);
        assertEquals(View.VISIBLE, location.getVisibility());
        assertEquals("Ikeja", location.getText().toString());
    }

    @Test
    public void anExperienceSavedWithTwoTapsThenEditedAcrossARotationBecomesCurrent() throws Exception {
        openProfile();
        ProfileEditActivity edit = edit(R.id.user_experience_label);
        edit.findViewById(R.id.fab_appts).performClick();
        idle();
        text(edit, R.id.edtExpCompany, "North Clinic");
        text(edit, R.id.edtExpTitle, "Resident");
        text(edit, R.id.edtExpStart, "2010-06-01");
        text(edit, R.id.edtExpEnd, "2012-06-01");
        // a second tap while the first save is out sends nothing more
        shadowOf(edit).clickMenuItem(R.id.action_next);
        shadowOf(edit).clickMenuItem(R.id.action_next);
        waitForList(edit, 1);
        // The server holds one experience, so the second tap sent nothing.
        assertEquals(1, bio().getAsJsonArray("experiences").size());

        // the phone is turned while the entry is being edited: the edit stays on screen
        ListView list = (ListView) edit.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        text(edit, R.id.edtExpTitle, "Consultant");
        // Recreating the activity acts as a rotation; edit now points at the new instance, where
        // the typed title must still show.
        edit = editing.recreate().get();
        assertEquals("Consultant", ((EditText) edit.findViewById(R.id.edtExpTitle)).getText().toString());

        // still the current position: the end date is no longer sent
        edit.findViewById(R.id.switchExpCurent).performClick();
        shadowOf(edit).clickMenuItem(R.id.action_next);
        waitForList(edit, 1);
        JsonArray stored = bio().getAsJsonArray("experiences");
        assertEquals(1, stored.size());
        assertEquals("Consultant", stored.get(0).getAsJsonObject().get("title").getAsString());
        // The stored end date is now an empty string.
        assertEquals("", stored.get(0).getAsJsonObject().get("end_date").getAsString());
    }

    @Test
    public void aLicenceNumberIsShownAsItWasGiven() throws Exception {
        // Sign-up with a licence containing dashes and no birthday, for a second doctor.
        JsonObject signUp = new JsonObject();
        signUp.addProperty("email", "cy@clinic.test");
        signUp.addProperty("prc_number", "12-34-5678");
        signUp.addProperty("country_code", "NG");
        DoctorAccount.call("PUT", "/auth/register/doctor", null, signUp);
        signUp.addProperty("code", ApiServer.lastCode("cy@clinic.test"));
        // Stores this doctor's session directly instead of using DoctorAccount.signUp, so the
        // profile page opens for this account.
        TestSupport.storeSession(new Gson().fromJson(DoctorAccount.call("POST", "/auth/register/doctor", null, signUp), UserSession.class));
        openProfile();
        // The licence shows exactly as given, dashes included.
        assertEquals("Physician licence 12-34-5678", shown(R.id.user_license));
    }
}
