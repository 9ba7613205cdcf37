/*
 * Runs the billing flow from MainActivity's settings page for a doctor signed up through
 * DoctorAccount. The flow opens the plans pager, subscribes on the monthly plan, fills the payment
 * form and waits for the answer dialog tagged "remove-dialog". ApiServer.billing decides whether a
 * subscription is paid, and planOnServer reads the account's plan back with a GET to its payment
 * status path. Other tests cover a card number the form rejects, an answer arriving while the
 * activity is stopped, and a form closed before its answer.
 */
package io.tornebex.tornebex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;
import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.bus.UpdatePlanEvent;
import io.tornebex.tornebex.dialogs.BillingDialogFragment;
import io.tornebex.tornebex.main.payments.PaymentFormFragment;
import io.tornebex.tornebex.objects.UserSession;
import stubserver.ApiServer;

/**
 * Plans and paying for one, from the settings page's billing row, against the API stand-in whose
 * billing declines unless a test makes it pay.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Kept for the username and tokens that planOnServer's status call needs.
     */
    private UserSession session;
    /**
     * Kept so one test can pause, stop, restart and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity host;

    @Before
    public void setUp() throws Exception {
        TestSupport.startApi();
        session = DoctorAccount.signUp("ann@clinic.test");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        host = DoctorAccount.settingsPage(controller.get());
    }

    @Test
    public void plansShowTheCurrentFreePlanAndAValidCardGetsTheUnpaidAnswer() throws Exception {
        PaymentFormFragment form = openPaymentForm();
        assertEquals("Pro (monthly) Plan", text(form, R.id.payment_plan_name));
        assertEquals("USD$19.99", text(form, R.id.payment_plan_amount));
        assertEquals("ann@clinic.test", text(form, R.id.payment_email));

        AlertDialog answer = pay(form, "4242 4242 4242 4242");
        assertEquals("Failed subscription", ((TextView) answer.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The server's record is checked as well as the dialog, so a declined payment must leave
        // the account on the free plan.
        assertEquals("free", planOnServer());
    }

    @Test
    public void aBadCardNumberGetsTheFormsOwnErrorAndNoCharge() throws Exception {
        PaymentFormFragment form = openPaymentForm();
        // This number differs from the accepted one only in its last digit, which breaks its Luhn
        // check digit; the form is expected to flag it.
        fill(form, "4242 4242 4242 4241");
        form.getView().findViewById(R.id.payment_btn_submit).performClick();
        // One idle suffices because no network reply is awaited; no answer dialog and a free plan
        // show that no subscription went through.
        shadowOf(Looper.getMainLooper()).idle();

        EditText number = (EditText) form.getView().findViewById(R.id.payment_card_number);
        assertEquals(host.getString(R.string.error_payment_card_number), number.getError().toString());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("remove-dialog"));
        assertEquals("free", planOnServer());
    }

    @Test
    public void aPaidSubscriptionChangesThePlanAndPostsPlanUpdated() throws Exception {
        // The billing rule pays only for pro-monthly with a token starting "tok_", so a paid
        // answer also shows the app sent that plan id and a token of that form.
        ApiServer.billing = request -> "pro-monthly".equals(request.get("plan").getAsString())
                && request.get("token").getAsString().startsWith("tok_");
        AlertDialog answer = pay(openPaymentForm(), "4242 4242 4242 4242");
        assertEquals("Success subscription", ((TextView) answer.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("pro-monthly", planOnServer());

        // "plan-updated" reaches the main screen, whose NotificationHandler.updatePlan reads the user again
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the user read again after the notification to carry the new plan id.
        TestSupport.idleUntil(() -> "pro-monthly".equals(UserSingleton.getInstance(host).getUserSession().user.plan.plan_id));
        // UpdatePlanEvent is posted sticky, so it can still be read from the bus after delivery.
        assertNotNull(EventBus.getDefault().getStickyEvent(UpdatePlanEvent.class));
    }

    @Test
    public void anAnswerThatComesWhileTheAppIsInTheBackgroundIsShownOnItsReturn() throws Exception {
        PaymentFormFragment form = openPaymentForm();
        fill(form, "4242 4242 4242 4242");
        form.getView().findViewById(R.id.payment_btn_submit).performClick();
        // The state is saved and the activity stopped right after submit, so the answer comes
        // while it is in the background; the wait expects the dialog fragment to be added even
        // then.
        controller.pause().saveInstanceState(new Bundle()).stop();
        TestSupport.idleUntil(() -> host.getSupportFragmentManager().findFragmentByTag("remove-dialog") != null);
        controller.restart().resume();
        DialogFragment answer = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("remove-dialog");
        // After restart and resume, the same fragment's dialog is expected to show.
        TestSupport.idleUntil(() -> answer.getDialog() != null && answer.getDialog().isShowing());
        assertEquals("Failed subscription", ((TextView) answer.getDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void aFormClosedWhileItsSubscriptionIsOutStillBringsThePaidPlan() throws Exception {
        // Any subscription request is paid.
        ApiServer.billing = request -> true;
        PaymentFormFragment form = openPaymentForm();
        fill(form, "4242 4242 4242 4242");
        form.getView().findViewById(R.id.payment_btn_submit).performClick();
        // The form is closed before the answer, and the wait below expects the plan to change
        // anyway.
        form.dismiss();
        TestSupport.idleUntil(() -> "pro-monthly".equals(UserSingleton.getInstance(host).getUserSession().user.plan.plan_id));
    }

    /** Settings → billing row → the plans pager → "Subscribe" on the monthly plan. */
    private PaymentFormFragment openPaymentForm() {
        host.findViewById(R.id.settings_billing).performClick();
        TestSupport.idleUntil(() -> host.getSupportFragmentManager().findFragmentByTag("billing-fragment") != null);
        BillingDialogFragment billing = (BillingDialogFragment) host.getSupportFragmentManager().findFragmentByTag("billing-fragment");
        TestSupport.idleUntil(() -> billing.getView() != null);
        ViewPager pager = (ViewPager) billing.getView().findViewById(R.id.pager);
        TestSupport.idleUntil(() -> pager.getAdapter() != null);
        // Three plan pages are expected; page 0 is the current free plan and page 1 the monthly
        // one.
        assertEquals(3, pager.getAdapter().getCount());

        Fragment free = page(pager, 0);
        Button current = (Button) free.getView().findViewById(R.id.billing_btnBuy);
        assertEquals("This is your current plan", current.getText().toString());
        assertFalse(current.isEnabled());
        assertEquals("FREE", text(free, R.id.billing_price));

        Fragment monthly = page(pager, 1);
        assertEquals("Pro (monthly) Plan", text(monthly, R.id.billing_name));
        monthly.getView().findViewById(R.id.billing_btnBuy).performClick();
        TestSupport.idleUntil(() -> host.getSupportFragmentManager().findFragmentByTag("payment") != null);
        PaymentFormFragment form = (PaymentFormFragment) host.getSupportFragmentManager().findFragmentByTag("payment");
        // The wait also requires the billing dialog to be gone, so opening the form is expected to
        // close it.
        TestSupport.idleUntil(() -> form.getView() != null && !billing.isAdded());
        return form;
    }

    private static Fragment page(ViewPager pager, int position) {
        Fragment page = ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(position);
        // The page's widgets are read only after it has a view.
        TestSupport.idleUntil(() -> page.getView() != null);
        return page;
    }

    private static void fill(PaymentFormFragment form, String cardNumber) {
        ((EditText) form.getView().findViewById(R.id.payment_card_number)).setText(cardNumber);
        ((EditText) form.getView().findViewById(R.id.payment_expiration_date)).setText("122030");
        ((EditText) form.getView().findViewById(R.id.payment_cvc)).setText("123");
    }

    private AlertDialog pay(PaymentFormFragment form, String cardNumber) {
        fill(form, cardNumber);
        // The typed digits 122030 are expected to be shown as 12/2030, month then four-digit year.
        assertEquals("12/2030", text(form, R.id.payment_expiration_date));
        form.getView().findViewById(R.id.payment_btn_submit).performClick();
        TestSupport.idleUntil(() -> host.getSupportFragmentManager().findFragmentByTag("remove-dialog") != null);
        DialogFragment answer = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("remove-dialog");
        // The dialog of the "remove-dialog" fragment may not exist yet when the fragment is added,
        // so the test waits again until it is showing.
        TestSupport.idleUntil(() -> answer.getDialog() != null && answer.getDialog().isShowing());
        return (AlertDialog) answer.getDialog();
    }

    private String planOnServer() throws Exception {
        // The plan is read from ApiServer through DoctorAccount.call, not from the app, so it
        // reflects the server's own record.
        return DoctorAccount.call("GET", "/payment/" + session.user.username + "/status", session, null)
                .getAsJsonObject("plan").get("plan_id").getAsString();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}
