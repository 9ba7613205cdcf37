/*
 * Hosts the message compose screen by adding a CampaignComposeFragment into the shared container
 * layout, and lets fragments change the action bar title by posting an event.
 */
package io.tornebex.tornebex.main.campaign;

import android.os.Bundle;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseEventActivity;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.dialogs.CampaignComposeFragment;
import io.tornebex.tornebex.utils.AppUtil;

public class CampaignActivity extends BaseEventActivity{

    private static final String FRAGMENT_TAG = "compose-frag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);
        AppUtil.initLoggly(this);

        // On recreation the fragment manager restores the compose fragment itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportActionBar().setTitle("Compose message");
            CampaignComposeFragment frag = new CampaignComposeFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, frag, FRAGMENT_TAG).commit();
        }
    }

    public void onEvent(UpdateActionBarTitleEvent e) {
        getSupportActionBar().setTitle(e.getTitle());
    }
}
