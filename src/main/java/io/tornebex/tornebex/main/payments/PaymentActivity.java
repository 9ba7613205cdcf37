/*
 * Hosts the payment form for one plan, read from the intent extra "plan", and finishes at once
 * when that extra is missing. Card details come in through onPaymentSubmit, are checked with the
 * Stripe Card validators, and are turned into a token by the Stripe SDK. The token is then posted
 * with the plan id to the subscription endpoint for the session user. The server reply opens a
 * success or failure confirm dialog, and success posts a sticky MainUpdateEvent before the
 * activity closes. Progress shows only through the label of the form fragment held in the
 * container.
 */
package io.tornebex.tornebex.main.payments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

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
import io.tornebex.tornebex.base.BaseActivity;
import io.tornebex.tornebex.bus.MainUpdateEvent;
import io.tornebex.tornebex.dialogs.ConfirmDialogFragment;
import io.tornebex.tornebex.dialogs.ErrorDialogFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Plan;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity implements PaymentFormFragment.PaymentSubmitListener {

    /**
     * Set from the intent in onCreate; the token callback and both result dialogs read its plan_id
     * and name.
     */
    private Plan subscribingPlan;
    private UserSingleton hdSession;
    /**
     * Refreshed each time the options panel is prepared.
     */
    private MenuItem menuLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_dialog);

        hdSession = UserSingleton.getInstance(this);
        subscribingPlan = getIntent().getParcelableExtra("plan");

        // finish() does not stop onCreate from running on, so the else branch is what keeps the
        // form from being built without a plan.
        if (subscribingPlan == null) {
            LogUtil.e("Should pass Subscribing Plan in intent");
            finish();
        } else {
            // On recreation the fragment manager restores the form it already holds, and adding it
            // again would stack a second form in the container.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, PaymentFormFragment.newInstance(hdSession.getEmail(), subscribingPlan))
                        .commit();
            }
        }
    }

    @Override
    public void onPaymentSubmit(PaymentForm form) {
        Card card = new Card(form.getCardNumber(), form.getExpMonth(), form.getExpYear(), form.getCvc());
        boolean validation = card.validateCard();
        // The checks run in a fixed order and only the first failure is reported, e.g. a bad
        // number together with a bad CVC shows only the card number message.
        if (validation) {
            showProgressBar(true, "Subscribing...");

            Stripe stripe = new Stripe();

            // Tokenisation is asynchronous; on success only the token id and the plan id go on to
            // subscribe, so the card fields themselves are not part of the posted body.
            stripe.createToken(
                    card,
                    "YOUR_STRIPE_PUBLISHABLE_KEY",
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            subscribe(subscribingPlan.plan_id, token.getId());
                        }
                        public void onError(Exception error) {
                            handleError(error.getLocalizedMessage());
                        }
                    }
            );
        } else if (!card.validateNumber()) {
            handleError(getString(R.string.error_payment_card_number));
        } else if (!card.validateExpiryDate()) {
            handleError(getString(R.string.error_payment_expiration_date));
        } else if (!card.validateCVC()) {
            handleError(getString(R.string.error_payment_cvc));
        } else {
            handleError(getString(R.string.error_payment_card_details));
        }
    }

    /**
     * Used both for the local card checks and for tokenisation failures: sets the form button
     * label to "BUY PLAN", then shows a dialog titled "Validation Error".
     */
    private void handleError(String error) {
        showProgressBar(true, "BUY PLAN");
        DialogFragment fragment = ErrorDialogFragment.newInstance("Validation Error", error);
        // Also called with the tokenisation's error, which may come after the activity saved its
        // state (sent to the background), when show() would throw.
        getSupportFragmentManager().beginTransaction().add(fragment, "error").commitAllowingStateLoss();
    }

    /**
     * Builds the URL from the session username and the headers from the session auth token, then
     * posts the plan id and Stripe token. The response listener leads to updateSubscription and
     * the error listener to onFailSubscription.
     */
    public void subscribe(String planId, String stripeToken) {
        String url = PaymentApi.subscribe(hdSession.getUsername());

        JSONObject params = new JSONObject();
        // The keys are constants and the values strings, so put has nothing here to reject; the
        // empty catch only satisfies the checked exception.
        try {
            params.put("plan", planId);
            params.put("token", stripeToken);
        } catch (JSONException e) {
        }

        TorneBexRequest<JsonObject> request = new TorneBexRequest<JsonObject>(this,
                Request.Method.POST,
                url,
                JsonObject.class,
                TorneBexHelper.generateHeaders(hdSession.getAuthToken()),
                params,
                new com.android.volley.Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        showProgressBar(false, "Subscribed!");
                        LogUtil.d("subscribe success");
                        LogUtil.d("" + response);
                        JsonUtil.printObjectValues(response);
                        updateSubscription();
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.d("" + error);
                onFailSubscription();
            }
        });

        // Prevent multiple request
        RetryPolicy policy = new DefaultRetryPolicy(30 * 1000, 0, 0);
        // Timeout of 30 000 ms, zero retries and a backoff multiplier of zero, so a slow reply
        // ends in the error listener rather than in a second POST.
        request.setRetryPolicy(policy);

        // Volley delivers the listeners on the main thread, so they can add dialog fragments
        // directly.
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    private void updateSubscription() {
        String title = "Success subscription";
        // E.g. a plan named Gold yields "Thank you for availing our Gold plan.".
        String message = String.format("Thank you for availing our %s plan.", subscribingPlan.name);
        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(title, message, false);

        confirmDialog.setCallBack(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sticky, so a subscriber that registers only after this activity has closed still
                // receives the update.
                EventBus.getDefault().postSticky(new MainUpdateEvent("plan-updated"));
                finish();
            }
        });
        // The "remove-dialog" tag is shared with onFailSubscription. Only one of the two is shown
        // per request.
        // The reply may come after the activity saved its state (sent to the background), when
        // show() would throw.
        getSupportFragmentManager().beginTransaction().add(confirmDialog, "remove-dialog").commitAllowingStateLoss();
    }

    /**
     * Unlike updateSubscription, closing this dialog posts no MainUpdateEvent, so the main screen
     * is not told to refresh.
     */
    private void onFailSubscription() {
        String title = "Failed subscription";
        String message = String.format("There's a problem encountered while subscribing to this plan. " +
                "Please contact our support team.", subscribingPlan.name);
        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(title, message, false);

        confirmDialog.setCallBack(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // The reply may come after the activity saved its state (sent to the background), when
        // show() would throw.
        getSupportFragmentManager().beginTransaction().add(confirmDialog, "remove-dialog").commitAllowingStateLoss();
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        // R.menu.next is inflated in onCreateOptionsMenu; this screen hides its next action and
        // keeps only a reference to the progress item.
        menu.findItem(R.id.action_next).setVisible(false);
        menuLoading = menu.findItem(R.id.action_progressBar);
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.next, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Only sets the form button label; isShow has no effect here, and when the container holds no
     * fragment nothing happens.
     */
    public void showProgressBar(boolean isShow, String buttonText) {
        PaymentFormFragment fragment = (PaymentFormFragment)
                getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.setButtonText(buttonText);
        }
    }
}
