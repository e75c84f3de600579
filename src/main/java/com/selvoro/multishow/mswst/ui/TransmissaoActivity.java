/*
 * Hosts TransmissaoFragment in full screen while the activity is in the foreground.
 */
package com.selvoro.multishow.mswst.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.selvoro.multishow.mswst.R;

public class TransmissaoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transmissao);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Full screen is set on each resume and cleared in onPause, so it applies only while the
        // activity is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A new fragment replaces the old one on every resume, so the broadcast view is rebuilt
        // each time the activity returns.
        TransmissaoFragment fragment = new TransmissaoFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.conteudoFragment, fragment);
        transaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    @Override
    protected void getData() {
    }
}
