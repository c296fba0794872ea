package com.tellaza.lassu.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.tellaza.lassu.LassuApplication;
import com.tellaza.lassu.analytics.Analytics;
import com.tellaza.lassu.fragment.MainFragment;

/**
 * Hosts MainFragment. Opened from the weekly reminder, it tracks that open.
 */
public class MainActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainFragment())
                    .commit();
        }
        // NotificationService sets this extra on the intent that the notification opens.
        if (getIntent().hasExtra("org.sample.rides.notification_type")) {
            LassuApplication.trackEvent(
                    Analytics.Category.NOTIFICATION,
                    null,
                    Analytics.Label.BASIC_NOTIFICATION,
                    null
            );
        }
    }
}
