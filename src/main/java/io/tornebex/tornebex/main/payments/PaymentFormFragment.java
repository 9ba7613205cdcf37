/*
 * A dialog fragment that shows a plan's name, price and the user's email, takes a card number, an
 * MM/YYYY expiry and a CVC, and runs the subscription itself. On submit it validates a Stripe
 * Card, tokenises it, posts the token with the plan id, and opens a success or failure confirm
 * dialog on the activity. Two text watchers reshape input as it is typed: the card number into
 * space-separated groups of four, the expiry into MM/YYYY with the month and year clamped. The
 * asynchronous callbacks check getActivity() so that nothing touches the UI once the fragment is
 * detached. The plan and email arrive as arguments, so instances must come from newInstance.
 */
package io.tornebex.tornebex.main.payments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.api.PaymentApi;
import io.tornebex.tornebex.bus.MainUpdateEvent;
import io.tornebex.tornebex.dialogs.ConfirmDialogFragment;
import io.tornebex.tornebex.dialogs.ErrorDialogFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Plan;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentFormFragment extends DialogFragment implements PaymentForm {

    /**
     * Parses the expiry text in getExpMonth and getExpYear, and matches the MM/YYYY shape the
     * expiry watcher writes.
     */
    public static final String EXP_DATE_FORMAT = "MM/yyyy";

    private static final String PLAN = "pay-plan";
    private static final String EMAIL = "pay-email";
    /**
     * Locale used only to choose the currency symbol, e.g. code "USD" gives "$" under Locale.US.
     */
    public static final Locale DEFAULT_CURRENCY_LOCAL = Locale.US;

    private EditText edtCardNumber;
    private EditText edtExpirationDate;
    private EditText edtCvc;
    private Button btnSubmit;
    private Plan subscribingPlan;
    private UserSingleton hdSession;
    private RelativeLayout relLoading;
    private TextView tvLoading;

    private Spinner spinnerMonth;
    private Spinner spinnerYear;

    private PaymentSubmitListener mListener;

    /**
     * Arguments rather than constructor fields, because the framework saves and restores arguments
     * when it recreates the fragment.
     */
    public static PaymentFormFragment newInstance(String email, Plan plan) {
        PaymentFormFragment frag = new PaymentFormFragment();
        Bundle bdl = new Bundle();
        bdl.putString(EMAIL, email);
        bdl.putParcelable(PLAN, plan);
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hdSession = UserSingleton.getInstance(getActivity());
        // Kept for subscribe and the result dialogs, which run after the token comes back.
        subscribingPlan = getArguments().getParcelable(PLAN);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_form, container, false);

        TextView tvPlanName = (TextView) view.findViewById(R.id.payment_plan_name);
        TextView tvPlanAmount = (TextView) view.findViewById(R.id.payment_plan_amount);

        Plan plan = getArguments().getParcelable(PLAN);
        tvPlanName.setText(plan.name + " Plan");

        // Stays empty when Currency.getInstance rejects the code with IllegalArgumentException, so
        // the label then falls back to the code and amount alone.
        String symbol = "";
        try {
            Currency currency = Currency.getInstance(plan.currency);
            symbol = currency.getSymbol(DEFAULT_CURRENCY_LOCAL);
        } catch (IllegalArgumentException e) {

        }
        // Upper-cased code, symbol and amount joined with no separator, e.g. code "USD" puts
        // "USD$" in front of the amount.
        String amountCurrency = plan.currency.toUpperCase() + symbol + plan.amount;
        tvPlanAmount.setText(amountCurrency);

        TextView tvEmail = (TextView) view.findViewById(R.id.payment_email);
        tvEmail.setText(getArguments().getString(EMAIL));

        edtCardNumber = (EditText) view.findViewById(R.id.payment_card_number);
        edtExpirationDate = (EditText) view.findViewById(R.id.payment_expiration_date);

        edtCvc = (EditText) view.findViewById(R.id.payment_cvc);
        relLoading = (RelativeLayout) view.findViewById(R.id.payment_relLoading);
        tvLoading = (TextView) view.findViewById(R.id.payment_loadingText);

        // Both watchers rewrite the text they watch, which fires them again; each one guards
        // against looping on its own writes.
        edtCardNumber.addTextChangedListener(new FourDigitCardFormatWatcher());
        edtExpirationDate.addTextChangedListener(new ExpirationDateFormatWatcher());

        btnSubmit = (Button) view.findViewById(R.id.payment_btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button drives this fragment's own onPaymentSubmit with the fragment as the
                // form, so the work does not pass through the host activity.
                onPaymentSubmit(PaymentFormFragment.this);
            }
        });

        return view;
    }

    public void onPaymentSubmit(PaymentForm form) {
        final Card card = new Card(
                form.getCardNumber(),
                form.getExpMonth(),
                form.getExpYear(),
                form.getCvc());

        boolean validation = card.validateCard();
        // Only the first failing check is reported, in the order number, expiry, CVC; a failure
        // none of those names gets the generic dialog.
        if (validation) {
            // Hides the button and shows the loading panel until the token or subscription
            // callback resets it.
            showProgressBar(true, "Subscribing...");

            Stripe stripe = new Stripe();

            stripe.createToken(
                    card,
                    "YOUR_STRIPE_PUBLISHABLE_KEY",
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            // A form closed before its token came subscribes to nothing.
                            if (getActivity() == null) {
                                return;
                            }
                            subscribe(subscribingPlan.plan_id, token.getId());
                        }

                        public void onError(Exception error) {
                            // handleError restores the button before the dialog, so the user can
                            // submit again.
                            handleError(error.getLocalizedMessage());
                        }
                    }
            );
        } else if (!card.validateNumber()) {
            // Field errors appear inline with setError, not as a dialog.
            edtCardNumber.setError(getString(R.string.error_payment_card_number));
        } else if (!card.validateExpiryDate()) {
            edtExpirationDate.setError(getString(R.string.error_payment_expiration_date));
        } else if (!card.validateCVC()) {
            edtCvc.setError(getString(R.string.error_payment_cvc));
        } else {
            handleError(getString(R.string.error_payment_card_details));
        }
    }

    /**
     * Shared by tokenisation errors and the generic validation failure; resets the loading state
     * to the "BUY PLAN" button.
     */
    private void handleError(String error) {
        // A tokenisation error for a form already closed has nothing to show.
        if (getActivity() == null) {
            return;
        }
        showProgressBar(false, "BUY PLAN");
        DialogFragment fragment = ErrorDialogFragment.newInstance("Validation Error", error);
        // The reply may come after the activity saved its state (sent to the background), when
        // show() would throw.
        getActivity().getSupportFragmentManager().beginTransaction().add(fragment, "error").commitAllowingStateLoss();
    }

    public void subscribe(String planId, String stripeToken) {
        // Reached only from the token callback after its getActivity() check, so the activity used
        // below as context is present when the request is built.
        String url = PaymentApi.subscribe(hdSession.getUsername());

        JSONObject params = new JSONObject();
        // The keys are constants and the values strings, so put has nothing here to reject.
        try {
            params.put("plan", planId);
            params.put("token", stripeToken);

        } catch (JSONException e) {
        }

        TorneBexRequest<JsonObject> request = new TorneBexRequest<JsonObject>(getActivity(),
                Request.Method.POST,
                url,
                JsonObject.class,
                TorneBexHelper.generateHeaders(hdSession.getAuthToken()),
                params,
                new com.android.volley.Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        // The form was closed while the subscription was out: the plan changed
                        // all the same, so the main screen is told, and no dialog is shown.
                        if (getActivity() == null) {
                            EventBus.getDefault().postSticky(new MainUpdateEvent("plan-updated"));
                            return;
                        }
                        showProgressBar(false, "Subscribed!");
                        JsonUtil.printObjectValues(response);
                        updateSubscription();
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Nothing to show on a form already closed.
                if (getActivity() == null) {
                    return;
                }
                showProgressBar(false, "Failed subscription");
                LogUtil.d("" + error);
                onFailSubscription();
            }
        });

        // Prevent multiple request
        RetryPolicy policy = new DefaultRetryPolicy(30 * 1000, 0, 0);
        // Timeout of 30 000 ms, zero retries and a backoff multiplier of zero, so a timeout
        // reaches the error listener instead of posting again.
        request.setRetryPolicy(policy);

        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * The dialog goes into the activity's fragment manager, not this fragment's, so it stays up
     * after this form is dismissed; confirming it posts the sticky update and closes the form.
     */
    private void updateSubscription() {
        String title = "Success subscription";
        String message = String.format("Thank you for availing our %s plan.", subscribingPlan.name);
        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(title, message, false);

        confirmDialog.setCallBack(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EventBus.getDefault().postSticky(new MainUpdateEvent("plan-updated"));
                dismiss();
            }
        });
        // The reply may come after the activity saved its state (sent to the background), when
        // show() would throw.
        getActivity().getSupportFragmentManager().beginTransaction().add(confirmDialog, "remove-dialog").commitAllowingStateLoss();
    }

    /**
     * Closing this dialog only dismisses the form; no update event is posted.
     */
    private void onFailSubscription() {
        String title = "Failed subscription";
        String message = String.format("There's a problem encountered while subscribing to this plan. " +
                "Please contact our support team.", subscribingPlan.name);
        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(title, message, false);

        confirmDialog.setCallBack(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        // The reply may come after the activity saved its state (sent to the background), when
        // show() would throw.
        getActivity().getSupportFragmentManager().beginTransaction().add(confirmDialog, "remove-dialog").commitAllowingStateLoss();
    }

    /**
     * Needs the views from onCreateView: isShow swaps the loading panel and the button, with
     * INVISIBLE keeping the button's space in the layout, and the same text goes to both.
     */
    public void showProgressBar(boolean isShow, String buttonText) {
        relLoading.setVisibility(isShow ? View.VISIBLE : View.GONE);
        btnSubmit.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
        btnSubmit.setText(buttonText);
        tvLoading.setText(buttonText);
    }

    /**
     * Changes only the label and leaves the visibility of the button and loading panel as they
     * are.
     */
    public void setButtonText(String text) {
        btnSubmit.setText(text);
    }

    @Override
    public String getCardNumber() {
        // Includes the spaces the card watcher inserts, e.g. "4242 4242 4242 4242".
        return edtCardNumber.getText().toString();
    }

    @Override
    public String getCvc() {
        return edtCvc.getText().toString();
    }

    @Override
    public Integer getExpMonth() {
        Calendar cal = Calendar.getInstance();
        // SimpleDateFormat is lenient by default, so "13/2020" would roll over to January 2021 and
        // "00/2020" back to December 2019. The date watcher clamps the month to 1–12 before that
        // can happen.
        SimpleDateFormat format1 = new SimpleDateFormat(EXP_DATE_FORMAT);

        Integer result;
        try {
            // Text still holding template letters, e.g. "12/YYYY", fails to parse and yields null,
            // which is passed straight to the Card constructor.
            Date date = format1.parse(edtExpirationDate.getText().toString());
            cal.setTime(date);
            // Calendar months are zero-based, the card expects 1-12
            result = cal.get(Calendar.MONTH) + 1;
        } catch (ParseException e) {
            e.printStackTrace();
            result = null;
        }

        // E.g. "04/2027" parses to Calendar.MONTH 3 and returns 4.
        return result;
    }

    @Override
    public Integer getExpYear() {
        // Parses the same text on its own, so "04/2027" returns 2027 and unparseable text returns
        // null, just as in getExpMonth.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat format1 = new SimpleDateFormat(EXP_DATE_FORMAT);

        Integer result;
        try {
            Date date = format1.parse(edtExpirationDate.getText().toString());
            cal.setTime(date);
            LogUtil.d("YEAR  " + cal.get(Calendar.YEAR));
            result = cal.get(Calendar.YEAR);
        } catch (ParseException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Static and stateless, so it relies only on the Editable it is given.
     */
    public static class FourDigitCardFormatWatcher implements TextWatcher {

        // Separator inserted between groups of four digits
        private static final char space = ' ';

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Remove spacing char
            if (s.length() > 0 && (s.length() % 5) == 0) {
                final char c = s.charAt(s.length() - 1);
                if (space == c) {
                    s.delete(s.length() - 1, s.length());
                }
            }
            // Insert char where needed.
            if (s.length() > 0 && (s.length() % 5) == 0) {
                char c = s.charAt(s.length() - 1);
                // Only if its a digit where there should be a space we insert a space
                if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(space)).length <= 3) {
                    s.insert(s.length() - 1, String.valueOf(space));
                }
            }
        }
    }

    /**
     * Last text the expiry watcher wrote; onTextChanged compares against it to ignore its own
     * setText.
     */
    private String current = "";
    /**
     * Template whose letters pad incomplete input, e.g. digits "1" become "1MYYYY" and then
     * "1M/YYYY".
     */
    private String ddmmyyyy = "MMYYYY";
    private Calendar cal = Calendar.getInstance();

    /**
     * Inner class because it writes the fragment's expiry field and its current text.
     */
    public class ExpirationDateFormatWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The setText below calls this method again with equal text; without the check it
            // would recurse endlessly.
            if (!s.toString().equals(current)) {
                // Keeps digits and dots, so the slash written earlier is stripped before the
                // digits are counted.
                String clean = s.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");

                int cl = clean.length();
                int sel = cl;
                // The loop body runs at most once, for i = 2, so the cursor is the digit count
                // plus one for the slash once two digits exist, e.g. "0427" puts it at 5, just
                // after "04/27".
                for (int i = 2; i <= cl && i < 4; i += 2) {
                    sel++;
                }
                //Fix for pressing delete next to a forward slash
                if (clean.equals(cleanC)) sel--;

                // Fewer than six digits are padded from the template; six or more go through the
                // clamping branch.
                if (clean.length() < 6){
                    clean = clean + ddmmyyyy.substring(clean.length());
                }else{
                    //This part makes sure that when we finish entering numbers
                    //the date is correct, fixing it otherwise
                    int mon  = Integer.parseInt(clean.substring(0,2));
                    int year = Integer.parseInt(clean.substring(2,6));

                    // On full input the month is clamped to 1–12 and the year to 1900–2100,
                    // e.g. "992030" becomes "12/2030" and "002030" "01/2030".
                    mon = mon > 12 ? 12 : mon < 1 ? 1 : mon;
                    cal.set(Calendar.MONTH, mon);

                    year = (year<1900)?1900:(year>2100)?2100:year;
                    cal.set(Calendar.YEAR, year);

                    // Only the first six digits are used, so a seventh typed after "12/2030" is
                    // dropped and "12/2030" stays.
                    clean = String.format("%02d%02d", mon , year);
                }

                clean = String.format("%s/%s", clean.substring(0, 2),
                        clean.substring(2, 6));

                // setSelection throws outside the text bounds, so the cursor is clamped to 0
                // through the text length, e.g. -1 after deleting next to the slash with no digits
                // becomes 0.
                sel = sel < 0 ? 0 : sel;
                // Assigned before setText so that the re-entrant call sees equal text and returns.
                current = clean;
                edtExpirationDate.setText(current);
                edtExpirationDate.setSelection(sel < current.length() ? sel : current.length());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Implemented by PaymentActivity; package-private, so only classes in this package can
     * implement it.
     */
    interface PaymentSubmitListener {
        void onPaymentSubmit(PaymentForm data);
    }

}
