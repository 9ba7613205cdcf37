package io.tornebex.tornebex.base;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import io.tornebex.tornebex.R;

/**
 * Sets the given layout as the content and its toolbar, when it has one, as the support action
 * bar. It does not register on the bus: subclasses that need it register themselves.
 */
public class BaseActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState, @LayoutRes int layoutResId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }
}
