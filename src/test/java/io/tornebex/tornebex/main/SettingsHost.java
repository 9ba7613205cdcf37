package io.tornebex.tornebex.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.main.settings.SettingsFragment;

/** Holds the settings page the way the main screen does. */
public class SettingsHost extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        getSupportFragmentManager().beginTransaction().add(R.id.container, SettingsFragment.newInstance()).commitNow();
    }
}
