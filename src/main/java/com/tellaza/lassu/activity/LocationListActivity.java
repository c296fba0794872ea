package com.tellaza.lassu.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.tellaza.lassu.fragment.LocationListFragment;

/**
 * Hosts LocationListFragment, which handles Up and sets the picked place as this activity's result.
 */
public class LocationListActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, LocationListFragment.newInstance())
                    .commit();
        }
    }
}
