/*
 * Routes on every start by one boolean preference, a missing value counting as false, then
 * finishes without animation so it does not stay behind the screen it opened.
 */
package com.jalvevan.poisharing.official;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Has no screen of its own: opens the terms until the "terms" preference is true, and otherwise
 * the map, then closes itself.
 */
public class RequirementHandler extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if(!preferences.getBoolean("terms", false))
            startActivity(new Intent(RequirementHandler.this, TermsActivity.class));
        else
            startActivity(new Intent(RequirementHandler.this, MapsActivity.class));

        // Comes after startActivity, so the next screen is already requested when this one ends;
        // the zero transition keeps this screen from flashing on or off.
        finishActivity();
    }

    private void finishActivity(){
        finish();
        overridePendingTransition(0, 0);
    }
}
