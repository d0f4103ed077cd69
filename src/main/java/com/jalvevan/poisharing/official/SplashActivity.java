/*
 * Shows a splash screen for 1.5 seconds, then opens the tutorial on first use or
 * RequirementHandler otherwise, and finishes itself. On creation it sets BleUtils.startFromRoot,
 * broadcasts FINISH_MAP and stores a plain-text share intent in BleUtils.geoIntent.
 */
package com.jalvevan.poisharing.official;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created on the main thread, so the delayed runnable runs there; onDestroy empties its queue.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        BleUtils.startFromRoot = true;

        Intent intent = new Intent("FINISH_MAP");
        sendBroadcast(intent);

        handleIntent();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // A missing tutorial flag counts as false, so a fresh install sees the tutorial
                // first.
                if(!preferences.getBoolean("tutorial", false)){
                    Intent intent = new Intent(SplashActivity.this, TutorialActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(SplashActivity.this, RequirementHandler.class);
                    startActivity(intent);

                }

                finishActivity();
            }
        }, 1500);

    }

    private void handleIntent() {
        // Reset first so a share from an earlier launch is not reused; only ACTION_SEND with type
        // text/plain is kept, anything else leaves it null.
        BleUtils.geoIntent = null;

        Intent intent = getIntent();
        if(intent != null){
            String action = intent.getAction();
            String type = intent.getType();

            if(action != null && type != null){
                if(action.equals(Intent.ACTION_SEND) && type.equals("text/plain")){
                    BleUtils.geoIntent = intent;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash screen before the 1.5 s have passed opens nothing after it.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity(){
        finish();
        overridePendingTransition(0, 0);
    }
}
