/*
 * Exercises moving, cancelling and blocking appointments through MainActivity and the screens it
 * starts. ApptsStandIn prepares the doctor, an optional assistant session, appointments and
 * walk-ins on the API in dayOf or addWalkin, before start builds the activity. Rows are acted on
 * in three ways: by swipe, which drives SimpleItemTouchHelperCallback directly; through detail
 * screens opened with next; and through ManageAppointmentsActivity via manage and bulk, with
 * reason filling each reason dialog or form. Each outcome is checked in the rendered lists and on
 * the server, through ApptsStandIn.call, walkins, byTrack and appointmentsOn.
 */
package io.tornebex.tornebex.main.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.ApptItemTouchHelperAdapter;
import io.tornebex.tornebex.adapters.SimpleItemTouchHelperCallback;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.main.appointments.block.AddBlockedTimeActivity;
import io.tornebex.tornebex.main.appointments.manage.ManageAppointmentsActivity;
import io.tornebex.tornebex.main.appointments.walkins.WalkinDetailsActivity;
import io.tornebex.tornebex.main.appointments.walkins.WalkinsFragment;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import stubserver.ApiServer;

/**
 * A6-A13 from MainActivity's appointments page against the API stand-in, as a doctor and as an
 * assistant: swipes to the walk-ins and to cancel, walk-ins moved to now or removed, the
 * appointment and walk-in details, blocks (preset and picked range with its conflicts), and the
 * bulk changes of ManageAppointmentsActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MoveCancelBlockTest {

    /**
     * Set by dayOf. Server checks always call as the doctor, even when the app is signed in as the
     * assistant.
     */
    private UserSession doctor;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Runs before each test, ahead of every ApptsStandIn call it makes.
        TestSupport.startApi();
    }

    /** A doctor with a clinic and appointments today; signed in as the doctor or as an assistant it added. */
    private void dayOf(boolean asAssistant, String... patients) throws Exception {
        doctor = ApptsStandIn.signUp("ann@clinic.test", "D");
        ApptsStandIn.addOffice(doctor, "Lagos Clinic", "Hygeia");
        // Patient i gets an appointment at 9 + i o'clock today, so three patients sit at 9:00,
        // 10:00 and 11:00 in argument order.
        for (int i = 0; i < patients.length; i++) ApptsStandIn.addAppointment(doctor, 0, 9 + i, 0, patients[i]);
        if (asAssistant) {
            UserSession admin = ApptsStandIn.signUp("sam@clinic.test", "A");
            JsonObject email = new JsonObject();
            email.addProperty("email", "sam@clinic.test");
            // Links the assistant to the doctor by the assistant's email.
            ApptsStandIn.call("POST", "/doctor/" + doctor.user.username + "/bio/admin", doctor, email);
            // Re-read after the link; only the user field of the session is replaced.
            admin.user = new Gson().fromJson(ApptsStandIn.call("GET", "/doctor/" + admin.user.username, admin, null), User.class);
            SessionsDataSource dataSource = new SessionsDataSource(RuntimeEnvironment.getApplication());
            dataSource.open();
            // The assistant's session, not the doctor's, is the one written to the app's session
            // store.
            dataSource.createSession(admin);
            dataSource.close();
            // the doctor viewed, as UserSingleton.initUser sets it at sign-in
            UserSingleton.getInstance(RuntimeEnvironment.getApplication()).setCurrentUsername(doctor.user.username);
        }
        // The count 1 matches the single office added above.
        ApptsStandIn.loadOffices(doctor.user.username, 1);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Fragment tab(Class<?> type) {
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment f : page.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        return null;
    }

    private Fragment walkinsTab() {
        ((ViewPager) tab(ApptsFragment.class).getParentFragment().getView().findViewById(R.id.pager)).setCurrentItem(1);
        TestSupport.idleUntil(() -> tab(WalkinsFragment.class) != null);
        return tab(WalkinsFragment.class);
    }

    private static void collect(View v, int id, Object tag, List<View> out) {
        if ((id != 0 && v.getId() == id) || (tag != null && tag.equals(v.getTag()))) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, tag, out);
    }

    private static List<String> names(View root) {
        List<View> views = new ArrayList<>();
        collect(root, R.id.appt_name, null, views);
        List<String> out = new ArrayList<>();
        for (View v : views) out.add(((TextView) v).getText().toString());
        return out;
    }

    private static List<String> names(Fragment list) {
        return names(list.getView());
    }

    /** Swipes the row of this patient as ItemTouchHelper does: only if the row allows it, peeking its icon first. */
    private static boolean swipe(Fragment list, String name, int direction) {
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        RecyclerView.ViewHolder holder = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Only rows attached to the RecyclerView are searched, so the patient's row must be on
            // screen.
            if (names(row).contains(name)) holder = rows.getChildViewHolder(row);
        }
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback((ApptItemTouchHelperAdapter) rows.getAdapter(), null);
        // makeMovementFlags packs the swipe directions into bits 8 to 15, so shifting right by 8
        // brings them down. For example, LEFT (4) | RIGHT (8) = 12 is stored as 12 << 8 = 3072,
        // and (3072 >> 8) & RIGHT = 8, which is not 0, so the swipe is allowed; a row without
        // RIGHT yields 0 and false.
        if (((callback.getMovementFlags(rows, holder) >> 8) & direction) == 0) return false;
        // A 50 px offset with isCurrentlyActive true imitates a swipe in progress, the point at
        // which the callback shows one icon and hides the other.
        callback.onChildDraw(new Canvas(), rows, holder, direction == ItemTouchHelper.RIGHT ? 50 : -50, 0,
                ItemTouchHelper.ACTION_STATE_SWIPE, true);
        // right (move) shows the move icon, left (cancel) the cancel icon
        int shown = direction == ItemTouchHelper.RIGHT ? R.id.appt_img_move : R.id.appt_img_cancel;
        int hidden = direction == ItemTouchHelper.RIGHT ? R.id.appt_img_cancel : R.id.appt_img_move;
        assertEquals(View.VISIBLE, holder.itemView.findViewById(shown).getVisibility());
        assertEquals(View.INVISIBLE, holder.itemView.findViewById(hidden).getVisibility());
        // Ends the swipe as ItemTouchHelper would; idle lets the dialog or request it starts run.
        callback.onSwiped(holder, direction);
        idle();
        return true;
    }

    /** Picks a preset reason, or types one. */
    private static void reason(View view, int preset, String typed) {
        // A typed reason takes priority; the preset id is then ignored, so callers pass 0 for it.
        if (typed != null) {
            ((RadioButton) view.findViewById(R.id.reason_input)).setChecked(true);
            ((EditText) view.findViewById(R.id.reason_edtInput)).setText(typed);
        } else {
            ((RadioButton) view.findViewById(preset)).setChecked(true);
        }
    }

    private void dialogDone(String tag, int preset, String typed) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The root view of the dialog's window lets reason find every reason radio and the input
        // from one view.
        reason(alert.findViewById(R.id.reason_default1).getRootView(), preset, typed);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private JsonArray walkins() throws Exception {
        return ApptsStandIn.call("GET", "/doctor/" + doctor.user.username + "/walkin", doctor, null).getAsJsonArray("walkins");
    }

    private static List<String> patients(JsonArray items) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            // Block entries have no patient name, so their "type" value is listed in its place;
            // the List.of("B") checks compare that value.
            out.add(o.has("patient_name") && !o.get("patient_name").isJsonNull() ? o.get("patient_name").getAsString() : o.get("type").getAsString());
        }
        return out;
    }

    private JsonObject byTrack(String trackId) throws Exception {
        // Fetched as the doctor; the tests read its notes after a cancel.
        return ApptsStandIn.call("GET", "/patient/" + trackId, doctor, null);
    }

    private JsonObject addWalkin(String patient) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("patient_name", patient);
        body.addProperty("mobile_number", "08031234567");
        body.addProperty("reason", "Cough");
        // The response carries the walk-in's track_id.
        return ApptsStandIn.call("POST", "/doctor/" + doctor.user.username + "/walkin", doctor, body);
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent hands the new screen the extras MainActivity put in
        // it.
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return started;
    }

    private static String text(int id) {
        // Reason texts come from resources, so they match what the app sent as notes.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void swipingRightMovesTwoAppointmentsToTheWalkInsWithAReason() throws Exception {
        dayOf(false, "Ada Obi", "Bola Ade", "Chi Eze");
        start();
        Fragment list = tab(ApptsFragment.class);
        TestSupport.idleUntil(() -> names(list).size() == 3);
        for (String name : new String[]{"Ada Obi", "Bola Ade"}) {
            assertTrue(swipe(list, name, ItemTouchHelper.RIGHT));
            // A right swipe also answers the dialog tagged "cancel-appt"; reason_default2 ends up
            // as the walk-in's notes, checked against walkin_reason2 below.
            dialogDone("cancel-appt", R.id.reason_default2, null);
            // Waiting after each swipe lets the second swipe find the rows as they stand after the
            // first.
            TestSupport.idleUntil(() -> !names(list).contains(name));
        }
        assertEquals(List.of("Chi Eze"), names(list));
        assertEquals(List.of("Chi Eze"), patients(ApptsStandIn.appointmentsOn(doctor, 0)));
        // The walk-ins come back in the order they were moved.
        assertEquals(List.of("Ada Obi", "Bola Ade"), patients(walkins()));
        assertEquals(text(R.string.walkin_reason2), walkins().get(1).getAsJsonObject().get("notes").getAsString());
        Fragment queue = walkinsTab();
        TestSupport.idleUntil(() -> names(queue).size() == 2);
    }

    @Test
    public void anAssistantSwipesLeftToCancelTwoAppointmentsAndTheReasonReachesTheServer() throws Exception {
        dayOf(true, "Ada Obi", "Bola Ade", "Chi Eze");
        // Read before start, so the second appointment's track id is still known after it leaves
        // today's list.
        JsonArray before = ApptsStandIn.appointmentsOn(doctor, 0);
        start();
        Fragment list = tab(ApptsFragment.class);
        TestSupport.idleUntil(() -> names(list).size() == 3);
        for (String name : new String[]{"Bola Ade", "Chi Eze"}) {
            assertTrue(swipe(list, name, ItemTouchHelper.LEFT));
            dialogDone("cancel-appt", 0, "Fever is gone");
            TestSupport.idleUntil(() -> !names(list).contains(name));
        }
        assertEquals(List.of("Ada Obi"), names(list));
        assertEquals(List.of("Ada Obi"), patients(ApptsStandIn.appointmentsOn(doctor, 0)));
        // Index 1 is the 10:00 appointment, the first one cancelled.
        JsonObject cancelled = byTrack(before.get(1).getAsJsonObject().get("track_id").getAsString());
        assertEquals("Fever is gone", cancelled.get("notes").getAsString());
    }

    @Test
    public void aBlockedTimeCannotBeSwipedToTheWalkIns() throws Exception {
        dayOf(false, "Ada Obi");
        JsonObject block = new JsonObject();
        // The 13:00 to 14:00 block follows the 9:00 appointment, so it is the second row.
        block.addProperty("start_time", ApptsStandIn.ISO.format(ApptsStandIn.at(0, 13, 0)));
        block.addProperty("end_time", ApptsStandIn.ISO.format(ApptsStandIn.at(0, 14, 0)));
        ApptsStandIn.call("POST", "/doctor/" + doctor.user.username + "/block/schedule", doctor, block);
        start();
        Fragment list = tab(ApptsFragment.class);
        TestSupport.idleUntil(() -> names(list).size() == 2);
        // The block's row label is taken from the list as shown.
        String blocked = names(list).get(1);
        // The flags forbid a right swipe on the block, so swipe returns false before drawing
        // anything.
        assertFalse(swipe(list, blocked, ItemTouchHelper.RIGHT));
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        ((ApptItemTouchHelperAdapter) rows.getAdapter()).onItemSwipedRight(1);
        assertEquals("Can't move blocked time to walk-ins", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Ada Obi", blocked), names(list));
        // Nothing reached the walk-in queue.
        assertEquals(0, walkins().size());
    }

    @Test
    public void anAssistantMovesOneWalkInToNowAndRemovesAnother() throws Exception {
        dayOf(true);
        addWalkin("Dayo Ola");
        addWalkin("Efe Uko");
        start();
        Fragment queue = walkinsTab();
        TestSupport.idleUntil(() -> names(queue).size() == 2);
        // In the queue a right swipe moves the walk-in to now, which places it in the appointments
        // tab.
        assertTrue(swipe(queue, "Dayo Ola", ItemTouchHelper.RIGHT));
        TestSupport.idleUntil(() -> names(tab(ApptsFragment.class)).contains("Dayo Ola"));
        assertTrue(swipe(queue, "Efe Uko", ItemTouchHelper.LEFT));
        TestSupport.idleUntil(() -> names(queue).isEmpty());
        assertEquals(0, walkins().size());
        // The moved walk-in is now today's only appointment, and the queue is empty.
        assertEquals(List.of("Dayo Ola"), patients(ApptsStandIn.appointmentsOn(doctor, 0)));
    }

    @Test
    public void walkInDetailsCancelOneWithAReasonAndMoveAnotherToNow() throws Exception {
        dayOf(true);
        String gone = addWalkin("Dayo Ola").get("track_id").getAsString();
        addWalkin("Efe Uko");
        start();
        Fragment queue = walkinsTab();
        TestSupport.idleUntil(() -> names(queue).size() == 2);

        RecyclerView rows = queue.getView().findViewById(R.id.recycler_view);
        // Row 0 is the first walk-in added, whose track id is kept in gone.
        rows.getChildAt(0).findViewById(R.id.appt_item).performClick();
        WalkinDetailsActivity details = next(activity, WalkinDetailsActivity.class);
        // The details screen is given the doctor's username, although the assistant is signed in.
        assertEquals(doctor.user.username, details.getIntent().getStringExtra("intent_user"));
        assertEquals("Lagos Clinic", ((TextView) details.findViewById(R.id.appt_office)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.appt_hmo).getVisibility());   // self payment
        // Cancel shows the reason form inside the details screen; action_next sends it.
        details.findViewById(R.id.appt_btnCancel).performClick();
        idle();
        reason(details.findViewById(R.id.container), R.id.reason_default3, null);
        shadowOf(details).clickMenuItem(R.id.action_next);
        TestSupport.idleUntil(details::isFinishing);
        // The preset reason_default3 is stored as the cancel_reason3 text.
        assertEquals(text(R.string.cancel_reason3), byTrack(gone).get("notes").getAsString());
        TestSupport.idleUntil(() -> names(queue).size() == 1);

        // After the cancel, row 0 is the remaining walk-in; action_move moves it to now without
        // asking for a reason.
        rows.getChildAt(0).findViewById(R.id.appt_item).performClick();
        details = next(activity, WalkinDetailsActivity.class);
        shadowOf(details).clickMenuItem(R.id.action_move);
        TestSupport.idleUntil(details::isFinishing);
        TestSupport.idleUntil(() -> names(tab(ApptsFragment.class)).contains("Efe Uko"));
        assertEquals(0, walkins().size());
    }

    @Test
    public void appointmentDetailsShowTheHistoryCancelOneAndMoveAnotherToTheWalkIns() throws Exception {
        dayOf(false, "Ada Obi", "Bola Ade", "Chi Eze");
        // A visit seven days ago by the same patient gives today's details screen a history.
        ApptsStandIn.addAppointment(doctor, -7, 10, 0, "Ada Obi");
        start();
        Fragment list = tab(ApptsFragment.class);
        TestSupport.idleUntil(() -> names(list).size() == 3);

        RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        rows.getChildAt(0).findViewById(R.id.appt_item).performClick();
        AppointmentDetailsActivity details = next(activity, AppointmentDetailsActivity.class);
        assertEquals("Ada Obi", ((TextView) details.findViewById(R.id.title_appt_name)).getText().toString());
        ListView history = details.findViewById(R.id.appt_history);
        // The history loads asynchronously; its one entry is the past visit.
        TestSupport.idleUntil(() -> history.getAdapter().getCount() == 1);
        assertEquals("Lagos Clinic", ((TextView) history.getAdapter().getView(0, null, history)
                .findViewById(R.id.appt_history_office)).getText().toString());
        details.findViewById(R.id.appt_btnCancel).performClick();
        idle();
        reason(details.findViewById(R.id.container), R.id.reason_default1, null);
        shadowOf(details).clickMenuItem(R.id.action_next);
        TestSupport.idleUntil(details::isFinishing);
        TestSupport.idleUntil(() -> !names(list).contains("Ada Obi"));

        // With the first patient cancelled, row 0 is now the second patient.
        rows.getChildAt(0).findViewById(R.id.appt_item).performClick();
        details = next(activity, AppointmentDetailsActivity.class);
        details.findViewById(R.id.appt_btnMove).performClick();
        TestSupport.idleUntil(details::isFinishing);
        TestSupport.idleUntil(() -> names(list).equals(List.of("Chi Eze")));
        assertEquals(List.of("Chi Eze"), patients(ApptsStandIn.appointmentsOn(doctor, 0)));
        // Only the moved patient is in the queue; the cancelled one is not.
        assertEquals(List.of("Bola Ade"), patients(walkins()));
    }

    private AddBlockedTimeActivity openBlock() {
        // fab_appts belongs to the home page, reached as ApptsFragment's parent.
        tab(ApptsFragment.class).getParentFragment().getView().findViewById(R.id.fab_appts).performClick();
        idle();
        DialogFragment options = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("options-add");
        options.getView().findViewById(R.id.options_add_blocktime).performClick();
        return next(activity, AddBlockedTimeActivity.class);
    }

    @Test
    public void aPresetBlockWithNoConflictIsMadeAtOnce() throws Exception {
        dayOf(false, "Ada Obi");
        start();
        AddBlockedTimeActivity block = openBlock();
        ((RadioButton) block.findViewById(R.id.block_tom_morning)).setChecked(true);
        shadowOf(block).clickMenuItem(R.id.action_next);
        TestSupport.idleUntil(block::isFinishing);
        // Tomorrow (offset 1) holds only the block's entry, and today's appointment is left alone.
        assertEquals(List.of("B"), patients(ApptsStandIn.appointmentsOn(doctor, 1)));
        assertEquals(List.of("Ada Obi"), patients(ApptsStandIn.appointmentsOn(doctor, 0)));
    }

    @Test
    public void anAssistantBlocksAPickedRangeOverTwoAppointments() throws Exception {
        LocalDate today = new LocalDate();
        // Both days must fall in the current month so the calendar page shows them. On the 10th of
        // a 31-day month, 13 <= 31 gives 2, the 12th and 13th; on the 29th of a 30-day month, 32 >
        // 30 gives -3, the 26th and 27th.
        int first = today.getDayOfMonth() + 3 <= today.dayOfMonth().getMaximumValue() ? 2 : -3;
        dayOf(true);
        ApptsStandIn.addAppointment(doctor, first, 10, 0, "Ada Obi");
        ApptsStandIn.addAppointment(doctor, first + 1, 16, 0, "Bola Ade");
        start();
        AddBlockedTimeActivity block = openBlock();
        ((RadioButton) block.findViewById(R.id.block_pick_date)).setChecked(true);
        shadowOf(block).clickMenuItem(R.id.action_next);
        idle();
        // The first click sets the start of the range and the second sets its end.
        dayCell(block, today.plusDays(first)).performClick();
        dayCell(block, today.plusDays(first + 1)).performClick();
        idle();
        // replace makes the check pass for either case of the AM marker.
        assertEquals("09:00 AM", ((TextView) block.findViewById(R.id.block_start_time)).getText().toString().replace("am", "AM"));

        shadowOf(block).clickMenuItem(R.id.action_next);
        // action_next checks the range for conflicts, then shows the dialog tagged
        // "block-confirm".
        TestSupport.idleUntil(() -> block.getSupportFragmentManager().findFragmentByTag("block-confirm") != null);
        DialogFragment confirm = (DialogFragment) block.getSupportFragmentManager().findFragmentByTag("block-confirm");
        TextView message = confirm.getDialog().findViewById(android.R.id.message);
        // The message counts the appointments inside the range, here 2.
        assertTrue(message.getText().toString(), message.getText().toString().contains("2 appointments"));
        // Back on the conflict question ends the waiting (ConfirmDialogFragment's cancel)
        confirm.getDialog().cancel();
        idle();
        // The progress item is hidden again, so the screen is not left waiting.
        assertFalse(shadowOf(block).getOptionsMenu().findItem(R.id.action_progressBar).isVisible());

        shadowOf(block).clickMenuItem(R.id.action_next);
        // The fragment can be found before its dialog is created, so the wait checks both.
        TestSupport.idleUntil(() -> block.getSupportFragmentManager().findFragmentByTag("block-confirm") != null
                && ((DialogFragment) block.getSupportFragmentManager().findFragmentByTag("block-confirm")).getDialog() != null);
        confirm = (DialogFragment) block.getSupportFragmentManager().findFragmentByTag("block-confirm");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the conflict is accepted, the reason form takes a typed reason.
        reason(block.findViewById(R.id.container), 0, "Conference");
        shadowOf(block).clickMenuItem(R.id.action_next);
        TestSupport.idleUntil(block::isFinishing);
        // Both days now hold only the block's entries; the two overlapped appointments are gone.
        assertEquals(List.of("B"), patients(ApptsStandIn.appointmentsOn(doctor, first)));
        assertEquals(List.of("B"), patients(ApptsStandIn.appointmentsOn(doctor, first + 1)));
    }

    private static View dayCell(Activity block, LocalDate date) {
        List<View> cells = new ArrayList<>();
        ViewPager pager = block.findViewById(R.id.months_infinite_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Only the page whose left edge is within 2 px of the scroll offset is on screen, so a
            // cell with the same date tag on an attached neighbour page is skipped.
            if (Math.abs(page.getLeft() - pager.getScrollX()) < 2) collect(page, 0, date, cells);
        }
        return cells.get(0);
    }

    private ManageAppointmentsActivity manage(int... rows) {
        shadowOf(activity).clickMenuItem(R.id.action_manage);
        ManageAppointmentsActivity manage = next(activity, ManageAppointmentsActivity.class);
        ListView list = manage.findViewById(R.id.listview);
        for (int row : rows) {
            // Uses each row index as both position and id; getChildAt needs the row to be on
            // screen.
            list.performItemClick(list.getChildAt(row), row, row);
        }
        // The action bar title counts the selection, for example "2 selected".
        assertEquals(rows.length + " selected", manage.getSupportActionBar().getTitle());
        return manage;
    }

    /** A bulk action of the selected rows: its menu item, "yes" in its dialog, a preset reason, done. */
    private static void bulk(ManageAppointmentsActivity manage, int action, String dialog, int preset) {
        // Each bulk action first asks for confirmation in a dialog found by the given tag.
        shadowOf(manage).clickMenuItem(action);
        idle();
        DialogFragment sure = (DialogFragment) manage.getSupportFragmentManager().findFragmentByTag(dialog);
        ((AlertDialog) sure.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        reason(manage.findViewById(R.id.container), preset, null);
        shadowOf(manage).clickMenuItem(R.id.action_next);
        TestSupport.idleUntil(manage::isFinishing);
    }

    @Test
    public void manageCancelsTwoAndMovesTwoToTheWalkIns() throws Exception {
        dayOf(false, "Ada Obi", "Bola Ade", "Chi Eze", "Dayo Ola", "Efe Uko");
        start();
        Fragment list = tab(ApptsFragment.class);
        TestSupport.idleUntil(() -> names(list).size() == 5);

        bulk(manage(0, 1), R.id.action_delete, "cancel-appointments", R.id.reason_default2);
        TestSupport.idleUntil(() -> names(list).equals(List.of("Chi Eze", "Dayo Ola", "Efe Uko")));

        // Rows 0 and 2 of the three left are the third and fifth patients, so only the fourth
        // stays.
        bulk(manage(0, 2), R.id.action_move_to_walkin, "move-walkins", R.id.reason_default1);
        TestSupport.idleUntil(() -> names(list).equals(List.of("Dayo Ola")));
        assertEquals(List.of("Dayo Ola"), patients(ApptsStandIn.appointmentsOn(doctor, 0)));
        assertEquals(List.of("Chi Eze", "Efe Uko"), patients(walkins()));
        // The first walk-in carries reason_default1's text as its notes.
        assertEquals(text(R.string.walkin_reason1), walkins().get(0).getAsJsonObject().get("notes").getAsString());

        // both walk-ins cancelled together leave the queue at once
        Fragment queue = walkinsTab();
        TestSupport.idleUntil(() -> names(queue).size() == 2);
        // The same bulk cancel is used on the two queued walk-ins, picked as rows 0 and 1.
        bulk(manage(0, 1), R.id.action_delete, "cancel-appointments", R.id.reason_default2);
        TestSupport.idleUntil(() -> names(queue).isEmpty());
        assertEquals(0, walkins().size());
    }

    @Test
    public void anAssistantMovesTwoAppointmentsAnHourFromNowOnTheDoctorsPath() throws Exception {
        dayOf(true, "Ada Obi", "Bola Ade", "Chi Eze");
        start();
        Fragment list = tab(ApptsFragment.class);
        TestSupport.idleUntil(() -> names(list).size() == 3);
        ManageAppointmentsActivity manage = manage(1, 2);
        shadowOf(manage).clickMenuItem(R.id.action_move_to_time);
        idle();
        // The move label counts the selected appointments.
        assertEquals("Move 2 appointments to", ((TextView) manage.findViewById(R.id.move_label)).getText().toString());
        reason(manage.findViewById(R.id.container), R.id.reason_default1, null);
        shadowOf(manage).clickMenuItem(R.id.action_next);
        TestSupport.idleUntil(manage::isFinishing);
        JsonArray moved = ApptsStandIn.appointmentsOn(doctor, 0);
        // The target is one hour after now; the 2-minute tolerance covers the time between the
        // move and this check.
        long inAnHour = System.currentTimeMillis() + 3600_000L;
        long bola = ApptsStandIn.ISO.parse(moved.get(1).getAsJsonObject().get("start_time").getAsString()).getTime();
        assertEquals("Bola Ade", moved.get(1).getAsJsonObject().get("patient_name").getAsString());
        assertTrue(Math.abs(bola - inAnHour) < 120_000L);
        // The third patient, moved as well, carries move_reason1's text as its notes.
        assertEquals(text(R.string.move_reason1), moved.get(2).getAsJsonObject().get("notes").getAsString());
    }

    @Test
    public void aBulkCancelThatCannotReachTheServerSaysSoAndStays() throws Exception {
        dayOf(false, "Ada Obi", "Bola Ade");
        start();
        Fragment list = tab(ApptsFragment.class);
        TestSupport.idleUntil(() -> names(list).size() == 2);
        ManageAppointmentsActivity manage = manage(0, 1);
        shadowOf(manage).clickMenuItem(R.id.action_delete);
        idle();
        DialogFragment sure = (DialogFragment) manage.getSupportFragmentManager().findFragmentByTag("cancel-appointments");
        ((AlertDialog) sure.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The port is read from the tornebex.api property so the server can be restarted on the
        // same address.
        int port = URI.create(System.getProperty("tornebex.api")).getPort();
        // Stopped after the confirmation and before action_next, so only the sending of the cancel
        // fails.
        ApiServer.stop();
        try {
            shadowOf(manage).clickMenuItem(R.id.action_next);
            // The failure shows the dialog tagged "error-cancel", and the activity stays open.
            TestSupport.idleUntil(() -> manage.getSupportFragmentManager().findFragmentByTag("error-cancel") != null);
            assertFalse(manage.isFinishing());
        } finally {
            // In finally so the server comes back even when an assertion fails and later calls can
            // still reach it.
            ApiServer.start(port);
        }
        // Neither appointment was cancelled on the server.
        assertEquals(2, ApptsStandIn.appointmentsOn(doctor, 0).size());
    }

    @Test
    public void walkInDetailsKeepTheirHeaderWhenRecreatedAndAMoveLeftBeforeTheReplyReachesTheList() throws Exception {
        dayOf(false);
        addWalkin("Dayo Ola");
        start();
        Fragment queue = walkinsTab();
        TestSupport.idleUntil(() -> names(queue).size() == 1);
        RecyclerView rows = queue.getView().findViewById(R.id.recycler_view);
        rows.getChildAt(0).findViewById(R.id.appt_item).performClick();
        ActivityController<WalkinDetailsActivity> details = Robolectric.buildActivity(WalkinDetailsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // recreate destroys and rebuilds the activity as a configuration change does; the header
        // must still name the patient afterwards.
        details.recreate();
        idle();
        assertEquals("Dayo Ola", ((TextView) details.get().findViewById(R.id.title_appt_name)).getText().toString());

        // Moved to now, then the screen is left before the server answers.
        shadowOf(details.get()).clickMenuItem(R.id.action_move);
        // The screen is torn down before idle lets the server's reply be handled.
        details.pause().stop().destroy();
        // The move still completes: the patient shows in the appointments tab and the queue on the
        // server is empty.
        TestSupport.idleUntil(() -> names(tab(ApptsFragment.class)).contains("Dayo Ola"));
        assertEquals(0, walkins().size());
    }
}
