package io.tornebex.tornebex.onboarding.admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.Constants;

/**
 * Where the assistant's registration link lands: the assistant's onboarding (its name, a first
 * doctor and that doctor's office) runs in OnboardingAdminSetupActivity on the new session.
 */
public class OnboardingAdminActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserSession userSession = getIntent().getParcelableExtra("user_session");

        Intent intent = new Intent(this, OnboardingAdminSetupActivity.class);
        intent.putExtra("mode", Constants.MODE_ONBOARDING_ADMIN);
        intent.putExtra("user_session", userSession);
        startActivity(intent);
        finish();
    }
}
