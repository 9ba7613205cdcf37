package io.tornebex.tornebex.onboarding.admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.tornebex.tornebex.objects.UserSession;

/**
 * Where the assistant's registration link lands: the assistant's onboarding (its name, a first
 * doctor and that doctor's office) runs in OnboardingAdminSetupActivity on the new session.
 */
public class OnboardingAdminActivity extends AppCompatActivity {

    public static final int MODE_ADMIN_ONBOARDING = 301;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserSession userSession = getIntent().getParcelableExtra("user_session");

        Intent intent = new Intent(this, OnboardingAdminSetupActivity.class);
        intent.putExtra("mode", MODE_ADMIN_ONBOARDING);
        intent.putExtra("user_session", userSession);
        startActivity(intent);
        finish();
    }
}
