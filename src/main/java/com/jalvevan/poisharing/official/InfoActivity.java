/*
 * Shows the stored head-unit text, and closes without a transition on the back key or on its back
 * button.
 */
package com.jalvevan.poisharing.official;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the head-unit data that BleUtils collects from its notifications under "HU_INFO".
 */
public class InfoActivity extends AppCompatActivity {

    View backBtn;
    TextView huInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        initialViews();
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * Shared by the back key and the back button; overridePendingTransition(0, 0) after finish
     * removes the closing animation.
     */
    private void finishActivity(){
        finish();
        overridePendingTransition(0, 0);
    }

    private void initialViews(){
        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });

        huInfo = findViewById(R.id.huInfo);
        // Read only once, at creation, so a later change to HU_INFO shows only when the screen is
        // opened again; with nothing stored the text is empty.
        huInfo.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("HU_INFO", ""));
    }
}
