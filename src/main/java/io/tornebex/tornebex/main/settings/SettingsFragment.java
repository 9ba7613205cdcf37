/*
 * Shows the main settings list and routes each row to its screen. The notification, activity log
 * and email change rows start SettingsActivity with the matching mode constant. The billing row
 * appears only for doctors, and it opens a billing dialog when the session's user has a plan. The
 * session from UserSingleton is loaded in onCreate because onCreateView reads it.
 */
package io.tornebex.tornebex.main.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.bus.UpdateTitleDateEvent;
import io.tornebex.tornebex.dialogs.BillingDialogFragment;
import io.tornebex.tornebex.utils.Toaster;

public class SettingsFragment extends Fragment {

    private UserSingleton hdSession;

    public static SettingsFragment newInstance() {
        SettingsFragment frag = new SettingsFragment();
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posts the settings title on the default EventBus as an UpdateTitleDateEvent when this
        // fragment is created, for any subscriber that shows the current title.
        EventBus.getDefault().post(new UpdateTitleDateEvent(getString(R.string.menu_settings)));
        // This must be set here: Android calls onCreate before onCreateView, which reads isDoctor
        // from this session.
        hdSession = UserSingleton.getInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        TextView tvBilling = (TextView) view.findViewById(R.id.settings_billing);

        // Non-doctors get the billing row hidden and no click listener on it, so showBillingDialog
        // is reached from this row only for doctors.
        if (!hdSession.isDoctor()) {
            tvBilling.setVisibility(View.GONE);
        } else {
            tvBilling.setVisibility(View.VISIBLE);
            tvBilling.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBillingDialog();
                }
            });
        }

        view.findViewById(R.id.settings_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingsActivity(SettingsActivity.MODE_NOTIFICATION);
            }
        });

        view.findViewById(R.id.settings_activities).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingsActivity(SettingsActivity.MODE_ACTIVITIES);
            }
        });

        view.findViewById(R.id.settings_change_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingsActivity(SettingsActivity.MODE_EMAIL);
            }
        });

        return view;
    }

    public void showBillingDialog() {
        // The dialog is shown only when the session user has a plan; with a null plan the user
        // gets a long toast instead.
        if(hdSession.getUserSession().user.plan!=null) {
            BillingDialogFragment billingFragment = new BillingDialogFragment();
            billingFragment.show(getActivity().getSupportFragmentManager(), "billing-fragment");
        } else {
            Toaster.show(getActivity(), "Can't retrieve user plan. Please contact support.", Toast.LENGTH_LONG);
        }
    }

    /**
     * mode must be MODE_NOTIFICATION, MODE_ACTIVITIES or MODE_EMAIL. Any other value makes SettingsActivity
     * finish at once.
     */
    public void startSettingsActivity(int mode) {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        // SettingsActivity reads this with getIntExtra and a default of 0.
        intent.putExtra(SettingsActivity.MODE, mode);
        startActivity(intent);
    }
}
