/*
 * Shows the subscription plans as swipeable pages in a dialog with no title, marking the user's
 * current plan. Plans come from the session cache read in onCreate. When that list is null or
 * empty, loadPlans fetches them over the network and stores the result back in the session. Either
 * path ends in setPagerAdapter, which hides the progress and retry views and builds one page
 * fragment per shown plan through getFragments. The retry label appears only when the fetch fails,
 * and tapping it runs loadPlans again.
 */
package io.tornebex.tornebex.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.viewpagerindicator.CirclePageIndicator;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.main.billing.BillingFragment;
import io.tornebex.tornebex.main.payments.PaymentFormFragment;
import io.tornebex.tornebex.network.PaymentRequestHandler;
import io.tornebex.tornebex.objects.ObjectList;
import io.tornebex.tornebex.objects.Plan;
import io.tornebex.tornebex.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class BillingDialogFragment extends DialogFragment {
    private UserSingleton hdSession;
    private List<Plan> plans;
    private TextView tvRetry;
    private ProgressBar progressBar;
    private BillingPageAdapter mAdapter;
    private CirclePageIndicator indicator;
    private String currentPlanId;
    private Plan currentPlan;
    private ViewPager billingPager;
    /**
     * Page artwork is picked by a plan's position in the full plan list, not by its page position,
     * so a skipped plan leaves its image unused.
     */
    private int[] imageResoures = {R.drawable.img_pricing1,R.drawable.img_pricing2,R.drawable.img_pricing3};

   @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       hdSession = UserSingleton.getInstance(getActivity());
       plans = hdSession.getSubscriptionPlans();
       // currentPlan must be set before getFragments runs, because its amount and plan_id decide
       // which plans show and which page is marked current.
       currentPlan = hdSession.getUserSession().user.plan;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested before the dialog's content is set, which the window needs for this feature to
        // apply.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_billing, container);
        billingPager = (ViewPager) view.findViewById(R.id.pager);
        indicator = (CirclePageIndicator) view.findViewById(R.id.vpIndicator);
        tvRetry = (TextView) view.findViewById(R.id.billing_retry);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        ImageView imgClose = (ImageView) view.findViewById(R.id.billing_close);

        //close
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPlans();
            }
        });

        loadPlans();
        return view;
    }

    private void loadPlans() {
        // The progress bar shows on both paths; setPagerAdapter or showRetryView hides it again.
        progressBar.setVisibility(View.VISIBLE);
        tvRetry.setVisibility(View.GONE);
        if(plans == null || plans.isEmpty()) {
            PaymentRequestHandler.getAllAvailablePlans(
                    getActivity(),
                    hdSession.getAuthToken(),
                    hdSession.getUsername(),
                    new Response.Listener<ObjectList>() {
                        @Override
                        public void onResponse(ObjectList response) {
                            // The response can arrive after the dialog is gone; isAdded then skips
                            // both the view work and the caching of the plans.
                            if(isAdded()) {
                                hdSession.setSubscriptionPlans(response.plans);
                                plans = response.plans;
                                setPagerAdapter();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showRetryView(true);
                        }
                    });
        } else {
            setPagerAdapter();
        }
    }

    /**
     * Always hides the progress bar; isShow only decides whether the retry label shows, and it is
     * false after a successful load.
     */
    private void showRetryView(boolean isShow) {
        progressBar.setVisibility(View.GONE);
        tvRetry.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setPagerAdapter() {
        showRetryView(false);
        mAdapter = new BillingPageAdapter(getChildFragmentManager(), getFragments(plans));
        billingPager.setAdapter(mAdapter);
        indicator.setViewPager(billingPager);
    }

    public void startPaymentActivity(Plan plan) {
        // The form goes on the activity's fragment manager so it stays up after this dialog is
        // dismissed on the next lines.
        PaymentFormFragment frag = PaymentFormFragment.newInstance(hdSession.getEmail(), plan);
        frag.show(getActivity().getSupportFragmentManager(), "payment");
        dismiss();
     }

   private List getFragments(List<Plan> plans){
       List fList = new ArrayList();
       for (int i=0; i < plans.size(); i++){
           Plan plan = plans.get(i);
           JsonUtil.printObjectValues(plan);
           // A plan is shown when the user's plan is free or the plan itself costs something, so
           // free plans are hidden from paying users. With currentPlan.amount "9.99", a plan with
           // amount "0" is skipped; with currentPlan.amount "0", every plan shows. Both amounts
           // must parse as numbers.
           if(Double.parseDouble(currentPlan.amount) == 0.0 || Double.parseDouble(plan.amount) != 0.0) {
               // Matched by substring: a current plan_id "basic" marks any plan whose id contains
               // "basic", and only those pages get the current flag and the expiry.
               if (plan.plan_id.contains(currentPlan.plan_id)) {
                   fList.add(BillingFragment.newInstance(plan, imageResoures[i], true, currentPlan.expires_in));
               } else {
                   fList.add(BillingFragment.newInstance(plan, imageResoures[i]));
               }
           }
       }
       return fList;
   }

    /**
     * Holds page fragments built in advance; getItem returns those same instances instead of
     * creating new ones.
     */
    static class BillingPageAdapter extends FragmentStatePagerAdapter{

        List<Fragment> mFragments;

        public BillingPageAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
           mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
