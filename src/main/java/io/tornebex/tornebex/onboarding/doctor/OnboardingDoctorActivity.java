package io.tornebex.tornebex.onboarding.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.Constants;

/**
 * Where the doctor's registration link lands: the doctor's onboarding starts with the public
 * profile wizard (OnboardingBioActivity, mode 300) on the new session.
 */
public class OnboardingDoctorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserSession userSession = getIntent().getParcelableExtra("user_session");

        Intent intent = new Intent(this, OnboardingBioActivity.class);
        intent.putExtra("mode", Constants.MODE_ONBOARDING_DOCTOR);
        intent.putExtra("user_session", userSession);
        startActivity(intent);
        finish();
    }
}
