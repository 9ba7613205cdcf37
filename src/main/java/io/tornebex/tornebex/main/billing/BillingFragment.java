/*
 * Builds one plan card for a billing screen from a Plan and flags passed as fragment arguments.
 * The card shows the plan name, a price prefixed with its currency code or "FREE", the HTML
 * description and a buy button. When the plan is the user's current one, the button is disabled,
 * and a paid plan also shows the date it runs until. Tapping the button hands the plan to the
 * parent BillingDialogFragment, so the card must be hosted as a child fragment of that dialog.
 */
package io.tornebex.tornebex.main.billing;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.dialogs.BillingDialogFragment;
import io.tornebex.tornebex.objects.Plan;
import io.tornebex.tornebex.utils.DateUtil;

import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class BillingFragment extends Fragment {

    public static final String IMAGE_SRC = "billing-image-id";

    public static final String EXPIRATION = "billing-expires-in";

    public static final String IS_CURRENT_PLAN = "billing-current-plan";

    public static final Locale DEFAULT_CURRENCY_LOCAL = Locale.US;

    public interface OnSubscribe {
        void onSubscribeButtonClicked();
    }

    private Plan plan;

    private UserSingleton hdSession;

    private List<Fragment> fragments;

    public BillingFragment() {

    }

    /**
     * Shortcut for a plan that is not the user's current one. The expiration is left empty because
     * it is only shown for the current plan.
     */
    public static BillingFragment newInstance(Plan plan, int bgId) {
        return newInstance(plan, bgId, false, "");
    }

    public static BillingFragment newInstance(Plan plan, int bgId, boolean isCurrent, String expiresIn) {
        BillingFragment frag = new BillingFragment();
        Bundle bdl = new Bundle();
        bdl.putParcelable("plan", plan);
        bdl.putInt(BillingFragment.IMAGE_SRC, bgId);
        bdl.putBoolean(BillingFragment.IS_CURRENT_PLAN, isCurrent);
        bdl.putString(BillingFragment.EXPIRATION, expiresIn);
        frag.setArguments(bdl);
        return frag;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plan, container, false);

        // Arguments must come from newInstance. A fragment made with the empty constructor and no
        // arguments has nothing to read here.
        plan = getArguments().getParcelable("plan");
        boolean isCurrentPlan = getArguments().getBoolean(
                BillingFragment.IS_CURRENT_PLAN, false);
        String expiresIn = getArguments().getString(BillingFragment.EXPIRATION);

        TextView tvName = (TextView) view.findViewById(R.id.billing_name);
        TextView tvPrice = (TextView) view.findViewById(R.id.billing_price);
        TextView tvDescription = (TextView) view.findViewById(R.id.billing_description);
        TextView tvSubscription = (TextView) view.findViewById(R.id.billing_subscription);
        Button btnBuy = (Button) view.findViewById(R.id.billing_btnBuy);

        tvName.setText(plan.name + " Plan");

        // If plan.currency is not a known ISO 4217 code, Currency.getInstance throws and the
        // symbol stays empty, so the price is shown with the code alone.
        String currencySymbol = "";
        try {
            Currency ccy           = Currency.getInstance(plan.currency);
            currencySymbol = ccy.getSymbol(DEFAULT_CURRENCY_LOCAL);
        } catch (IllegalArgumentException e) {

        }
        // Example: currency "USD" and amount "9.99" give "USD$9.99", since the symbol is taken for
        // Locale.US.
        String amount = plan.currency.toUpperCase() + currencySymbol + plan.amount;

        // The amount string is parsed as a number only for this check. Any zero value, such as "0"
        // or "0.00", shows "FREE" instead of the formatted price.
        tvPrice.setText((Double.parseDouble(plan.amount) == 0)?"FREE":amount);
        tvDescription.setText(Html.fromHtml(plan.html_description));

        if (isCurrentPlan) {
            btnBuy.setEnabled(false);
            btnBuy.setText("This is your current plan");
            btnBuy.setActivated(false);

            // Only a paid current plan shows an end date, with expiresIn reformatted to month and
            // day by DateUtil.
            if (Double.parseDouble(plan.amount) != 0) {
                tvSubscription.setText(
                        "You have this plan until "
                                + DateUtil.convertDateToFormat(
                                expiresIn, "MMM dd"));
            }

        } else {
            btnBuy.setEnabled(true);
            btnBuy.setText(R.string.subscribe);
            btnBuy.setActivated(true);
        }

        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the parent fragment being a BillingDialogFragment; the cast fails if
                // this card is hosted anywhere else.
                BillingDialogFragment frag = (BillingDialogFragment) getParentFragment();
                frag.startPaymentActivity(plan);
            }
        });



        return view;
    }
}
