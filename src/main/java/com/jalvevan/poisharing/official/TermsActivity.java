/*
 * Shows the terms screen in one of two modes chosen at creation. The default agree mode records
 * acceptance and routes onward; the view-only mode shows only a back button. Every exit goes
 * through finishActivity, which finishes without a transition animation.
 */
package com.jalvevan.poisharing.official;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class TermsActivity extends AppCompatActivity {

    // false when opened with a "direction" extra: view-only mode with a back button
    boolean direction = true;

    View backBtn, agreeBtn, agreeFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        // Only the presence of the extra matters and its value is never read, so even an extra
        // holding false selects view-only mode.
        if(getIntent() != null && getIntent().hasExtra("direction"))
            direction = false;

        initialViews();
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity(){
        finish();
        overridePendingTransition( 0, 0);
    }

    private void initialViews(){
        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });

        agreeBtn = findViewById(R.id.agreeBtn);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The agree button is hidden in view-only mode, so this branch effectively runs
                // only in agree mode, and a click always ends by finishing.
                if(direction){
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
                    sharedPreferenceEditor.putBoolean("terms", true);
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    sharedPreferenceEditor.apply();

                    // Goes to the tutorial until its flag has been saved, with a missing flag read
                    // as not seen; otherwise it goes straight to RequirementHandler.
                    if(!sharedPreferences.getBoolean("tutorial", false))
                        startActivity(new Intent(TermsActivity.this, TutorialActivity.class));
                    else
                        startActivity(new Intent(TermsActivity.this, RequirementHandler.class));
                }

                finishActivity();
            }
        });

        agreeFrame = findViewById(R.id.agreeFrame);

        // In agree mode the back button is hidden, so leaving the screen takes either the agree
        // button or system back; system back finishes without saving the terms flag.
        if(!direction){
            backBtn.setVisibility(View.VISIBLE);
            agreeFrame.setVisibility(View.GONE);
            agreeBtn.setVisibility(View.GONE);
        }
        else{
            backBtn.setVisibility(View.GONE);
            agreeFrame.setVisibility(View.VISIBLE);
            agreeBtn.setVisibility(View.VISIBLE);
        }
    }
}
