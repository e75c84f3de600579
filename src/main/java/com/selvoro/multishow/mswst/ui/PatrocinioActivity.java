/*
 * Shows the sponsorship layout for two seconds after each resume and then hands off to
 * MainActivity through openMain, which the lifecycle methods keep as at most one pending post on
 * layoutHandler.
 */
package com.selvoro.multishow.mswst.ui;

import android.content.Intent;
import android.os.Bundle;

import com.selvoro.multishow.mswst.R;

public class PatrocinioActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrocionio);
    }

    @Override
    protected void getData() {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removing first keeps a single pending post; each resume restarts the full 2-second wait.
        layoutHandler.removeCallbacks(openMain);
        layoutHandler.postDelayed(openMain, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen before the delay ends cancels the jump to MainActivity.
        layoutHandler.removeCallbacks(openMain);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        dialogManager.dismissAlertDialog();
        layoutHandler.removeCallbacks(openMain);
    }

    /**
     * Opens MainActivity with a fade transition 2 seconds after the screen resumes and finishes
     * this screen, so back on MainActivity leaves the app.
     */
    Runnable openMain = new Runnable() {

        public void run() {
            Intent intent = new Intent(PatrocinioActivity.this, MainActivity.class);
            startActivity(intent);

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    };
}
