/*
 * Splash screen that, about one second after each resume, asks the service for the active event
 * and then moves on to PatrocinioActivity. The response decides what is stored in the application
 * object: the live event when ao_vivo is true, otherwise the optional next show. A request or
 * parse failure shows an alert whose button closes the activity.
 */
package com.selvoro.multishow.mswst.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.selvoro.multishow.mswst.R;
import com.selvoro.multishow.mswst.models.EventoModel;
import com.selvoro.multishow.mswst.utils.HttpTask;

import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends BaseActivity {
    public static final String TAG = "SplashScreenActivity";

    private EventoModel evento;
    private JSONObject feed;

    /**
     * The ao_vivo flag of the last response; it starts false.
     */
    private Boolean aoVivo = false;

    /**
     * Posted with a delay from onResume, so the request starts only after the splash has stayed
     * resumed for a second.
     */
    Runnable startLoad = new Runnable() {
        @Override
        public void run() {
            getData();
        }
    };

    /**
     * Returns false without navigating when the event is live but no EventoModel exists; otherwise
     * it opens PatrocinioActivity with a fade and finishes the splash.
     */
    Callable<Boolean> buildView = new Callable<Boolean>() {
        @Override
        public Boolean call() {

            Boolean b = true;

            if (aoVivo && evento == null) {
                b = false;
            } else {
                Intent intent = new Intent(SplashScreenActivity.this, PatrocinioActivity.class);
                startActivity(intent);

                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }

            return b;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps at most one pending startLoad, so repeated resumes do not queue
        // several requests.
        layoutHandler.removeCallbacks(startLoad);
        layoutHandler.postDelayed(startLoad, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving before the delay ends cancels the load; it is posted again on the next resume.
        layoutHandler.removeCallbacks(startLoad);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any open failure alert along with the activity.
        dialogManager.dismissAlertDialog();
        layoutHandler.removeCallbacks(startLoad);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.splash_screen, menu);
        return true;
    }

    @Override
    protected void getData() {
        task.setTaskHandler(new HttpTask.HttpTaskHandler() {

            @Override
            public void taskSuccessful(JSONObject json) {
                try {
                    // A missing evento object or ao_vivo key throws and leads to the alert below.
                    aoVivo = json.getJSONObject("evento").getBoolean("ao_vivo");

                    if (aoVivo) {
                        evento = new EventoModel(json.getJSONObject("evento"));
                        _app.setEvento(evento);
                    } else {
                        // When the event is not live, proximo is optional; without it, proximoShow
                        // keeps whatever value it already had.
                        if (json.has("proximo")) {
                            proximoShow = new EventoModel.ProximoShowModel(json.getJSONObject("proximo"));
                            _app.setProximoShow(proximoShow);
                        }
                    }

                    safeHandleData(buildView);

                } catch (JSONException e) {
                    Log.e(TAG, "Erro ao parsear evento ativo.");
                    e.printStackTrace();
                    dialogManager.showAlertDialog(SplashScreenActivity.this, getString(R.string.falha_conexao),
                            getString(R.string.tente_novamente), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "taskFailed");
                                    dialogManager.dismissAlertDialog();
                                    finish();
                                }
                            });
                }
            }

            @Override
            public void taskFailed() {
                // A network failure gets the same alert as a parse failure.
                dialogManager.showAlertDialog(SplashScreenActivity.this, getString(R.string.falha_conexao),
                        getString(R.string.tente_novamente), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "taskFailed");
                                dialogManager.dismissAlertDialog();
                                finish();
                            }
                        });
            }
        });

        // The URL is the evento_ativo resource formatted with service_base.
        String url = getString(R.string.evento_ativo, getString(R.string.service_base));
        HttpGet request = new HttpGet(url);
        task.execute(request);
    }
}
