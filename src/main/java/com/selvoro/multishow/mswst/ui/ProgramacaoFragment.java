/*
 * Shows a schedule of days as a swipeable pager of cards with a row of bullets beneath it, plus an
 * advertisement panel. onCreate calls getData, which loads any cached JSON from programacao.tmp
 * and starts an HTTP request. The response goes through processaJsonProgramacao, which fills dias
 * and the bullets and then hands buildView to safeHandleData to attach a DiasAdapter to the pager.
 * The cached copy is used only when the request fails or its response does not parse. Page changes
 * update the selected bullet and the background image, and each card opens DiaActivity for its
 * day.
 */
package com.selvoro.multishow.mswst.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoro.multishow.mswst.R;
import com.selvoro.multishow.mswst.utils.FileCache;
import com.selvoro.multishow.mswst.utils.HttpTask;
import com.selvoro.multishow.mswst.utils.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramacaoFragment extends BaseFragment {
    public static final String TAG = "ProgramacaoActivity";

    /**
     * Handle to programacao.tmp in the cache; set in getData and rewritten by
     * processaJsonProgramacao after each response that parses.
     */
    private File cacheProgramacaoFile;
    private ViewPager mViewPager;
    /**
     * One map per day, filled in response order; this same list object is handed to DiasAdapter,
     * and its indices match indicadores and the pager positions.
     */
    private ArrayList<HashMap<String, Object>> dias = new ArrayList<HashMap<String, Object>>();
    /**
     * Pager position shown first, taken from primeiro_ativo when the response has it, otherwise 0.
     */
    private int primeiroIndice = 0;

    private LinearLayout pagerIndicator;
    /**
     * Bullet buttons, one per entry of dias and in the same order, so one pager position indexes
     * both lists.
     */
    private ArrayList<Button> indicadores = new ArrayList<Button>();
    /**
     * Parsed cache contents kept as the fallback; null when there is no cache, when it failed to
     * parse, or once it has already been tried.
     */
    protected JSONObject cacheProgramacao = null;

    /**
     * Attaches the adapter over dias, moves to primeiroIndice and closes the progress dialog that
     * getData opened.
     */
    Callable<Boolean> buildView = new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
            mViewPager.setAdapter(new DiasAdapter(getChildFragmentManager(), dias));
            mViewPager.setCurrentItem(primeiroIndice);
            dialogManager.dismissProgressDialog();
            return true;
        }
    };

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "Nova Posição: " + position);

            // Bullets are refreshed from the pager's current item rather than from position.
            atualizaIndicadores();

            // Background shows the backgroundDia URL of the selected day.
            ImageView bgDiaView = (ImageView) getView().findViewById(R.id.bgDia);
            imageLoader.DisplayImage((String) dias.get(position).get("backgroundDia"), bgDiaView);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * Inflated layout, kept so the advertisement callback can find its views after onCreateView
     * has returned.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request starts before the view exists; the response handlers use mViewPager and
        // pagerIndicator, which onCreateView sets.
        getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vi = inflater.inflate(R.layout.fragment_programacao, container, false);

        mViewPager = (ViewPager) vi.findViewById(R.id.viewPager);

        // A negative margin makes neighbouring pages overlap by 40 dp; at density 2.0 that is a
        // margin of -80 px.
        mViewPager.setPageMargin(-convertDip2Pixels(40));
        // Keeps two pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(2);

        mViewPager.setOnPageChangeListener(pageListener);

        pagerIndicator = (LinearLayout) vi.findViewById(R.id.pagerBullets);

        rootView = vi;

        // The advertisement is requested each time the view is created, with its own HttpTask.
        getPublicidade();

        return vi;
    }

    @Override
    protected void getData() {
        // Reads the previous response before the request so it is ready as a fallback; a read that
        // returns null, or text that fails to parse, leaves cacheProgramacao null.
        cacheProgramacaoFile = cache.getFile("programacao.tmp");
        if (cacheProgramacaoFile.exists()) {
            String cacheProgramacaoStr = FileCache.read(cacheProgramacaoFile);
            if (cacheProgramacaoStr != null) {
                try {
                    cacheProgramacao = new JSONObject(cacheProgramacaoStr);
                } catch (JSONException e) {
                    Log.e(TAG, "Erro ao parsear programacao cacheada");
                    e.printStackTrace();
                }
            }
        }

        // A finished task is replaced before the new handler is set and execute is called; an
        // unfinished one is reused as it is.
        if (task.isFinished()) {
            task = new HttpTask();
        }

        task.setTaskHandler(new HttpTask.HttpTaskHandler() {

            @Override
            public void taskSuccessful(JSONObject json) {
                // processaJsonProgramacao writes the cache file only once the response parses.
                processaJsonProgramacao(json);
            }

            @Override
            public void taskFailed() {
                // The empty object has no dias, so processaJsonProgramacao throws inside its own
                // try and its catch retries with cacheProgramacao; the fallback logic thus lives
                // in one place.
                if (cacheProgramacao != null) {
                    processaJsonProgramacao(new JSONObject());
                } else {

                    // With no cache to fall back on, the alert's button closes the activity.
                    dialogManager.showAlertDialog(_activity, getString(R.string.falha_conexao),
                            getString(R.string.tente_novamente), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "taskFailed");
                                    dialogManager.dismissAlertDialog();
                                    _activity.finish();
                                }
                            });
                }
            }
        });

        // The URL is the programacao string resource formatted with service_base; buildView
        // dismisses this progress dialog once the pager is built.
        HttpGet request = new HttpGet(getString(R.string.programacao, getString(R.string.service_base)));
        dialogManager.showProgressDialog("Carregando ...");
        task.execute(request);
    }

    /**
     * Adds one entry to dias and one bullet per day, then builds the pager. Every listed key is
     * required: a missing one throws and the whole response is dropped; the days and bullets
     * appended before the failure are cleared before a retry with the cache. Only a response that
     * parses is written to the cache file.
     */
    private void processaJsonProgramacao(JSONObject json) {
        try {
            JSONArray _dias = json.getJSONArray("dias");

            for (int i = 0; i < _dias.length(); i++) {
                JSONObject _dia = _dias.getJSONObject(i);
                HashMap<String, Object> dia = new HashMap<String, Object>();
                dia.put("chapeu", _dia.getString("chapeu"));
                dia.put("imagem", _dia.getString("imagem"));
                dia.put("data", _dia.getString("data"));
                dia.put("finalizado", _dia.getBoolean("finalizado"));
                dia.put("inicio", _dia.getString("inicio"));
                dia.put("titulo", _dia.getString("titulo"));
                dia.put("banner", _dia.getString("banner"));
                // Stored under backgroundDia; the page listener reads this key for the background
                // image.
                dia.put("backgroundDia", _dia.getString("background_dia"));

                dia.put("hoje", _dia.getBoolean("hoje"));
                dia.put("dia_semana", _dia.getString("dia_semana"));

                // This integer id is what DiaActivity later receives as dia_id.
                dia.put("id", _dia.getInt("id"));

                dias.add(dia);

                // Each bullet is a separately inflated layout whose tag holds its day index i, so
                // the click handler can read the target page from the view it receives.
                LinearLayout indicadorView = (LinearLayout) View.inflate(_activity.getBaseContext(), R.layout.fragment_programacao__bullet, null);
                Button iBt = (Button) indicadorView.findViewById(R.id.btIndicador);
                indicadorView.setTag(i);
                indicadorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewPager.setCurrentItem((Integer) v.getTag(), true);
                    }
                });
                pagerIndicator.addView(indicadorView);

                // Only the inner button is kept for selection state, while clicks are handled on
                // the whole bullet layout.
                indicadores.add(iBt);
            }

            // Optional key; without primeiro_ativo the first page stays at its current value.
            if (json.has("primeiro_ativo")) {
                primeiroIndice = json.getInt("primeiro_ativo");

            }

            // The cache is overwritten only here, after every day has parsed; a successful parse
            // of the cached copy writes the same content back.
            FileCache.write(cacheProgramacaoFile, json.toString());
            safeHandleData(buildView);
        } catch (JSONException e) {
            if (cacheProgramacao != null) {
                // clear before retrying so an invalid cache is tried only once
                JSONObject cached = cacheProgramacao;
                cacheProgramacao = null;
                dias.clear();
                indicadores.clear();
                pagerIndicator.removeAllViews();
                // Recursion goes at most one level deep: cacheProgramacao is already null, so a
                // second failure takes the else branch.
                processaJsonProgramacao(cached);
            } else {
                Log.e(TAG, "Erro ao parsear os destaques.");
                e.printStackTrace();

                // Reached when neither the response nor the cache parses; the button closes the
                // activity.
                dialogManager.showAlertDialog(_activity, getString(R.string.falha_conexao),
                        getString(R.string.tente_novamente), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "taskFailed");
                                dialogManager.dismissAlertDialog();
                                _activity.finish();
                            }
                        });
            }
        }
    }

    /**
     * Converts density-independent pixels using the display metrics; for example, 40 dip at
     * density 1.5 gives 60 px, and any fraction is truncated by the cast.
     */
    public int convertDip2Pixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources()
                .getDisplayMetrics());
    }

    /**
     * Clears every bullet, then selects the one at the pager's current item; this needs
     * indicadores to have an entry at that index, which holds once processaJsonProgramacao has
     * added one per day.
     */
    public void atualizaIndicadores() {
        for (Button button : indicadores) {
            button.setSelected(false);
        }

        indicadores.get(mViewPager.getCurrentItem()).setSelected(true);
    }

    /**
     * One page of the pager, built from the day map passed in its arguments under the key dia.
     */
    public static class DiaDestaqueFragment extends Fragment {
        HashMap<String, Object> dia;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_programacao__dia, container, false);
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Bundle args = getArguments();

            // Without a dia argument the layout stays as inflated.
            if (args.containsKey("dia")) {
                ImageLoader imageLoader = new ImageLoader(getActivity());

                // Cast back to the map that DiasAdapter stored with putSerializable.
                dia = (HashMap<String, Object>) args.getSerializable("dia");

                FrameLayout destaqueView = (FrameLayout) view.findViewById(R.id.destaque);
                ImageView imgView = (ImageView) view.findViewById(R.id.imagem);
                TextView tituloView = (TextView) view.findViewById(R.id.titulo);
                TextView chapeuView = (TextView) view.findViewById(R.id.chapeu);

                TextView hojeView = (TextView) view.findViewById(R.id.hoje);
                TextView semanaView = (TextView) view.findViewById(R.id.semana);
                TextView horaView = (TextView) view.findViewById(R.id.hora);

                tituloView.setText((String) dia.get("titulo"));
                chapeuView.setText((String) dia.get("chapeu"));
                imageLoader.DisplayImage((String) dia.get("imagem"), imgView);
                horaView.setText((String) dia.get("inicio"));

                // data is expected as YYYY-MM-DD; split gives year, month and day, so the label
                // below reads DD/MM.
                String dataAr[] = ((String) dia.get("data")).split("-");

                // For today, the hoje label and the week-day view keep what the layout defines;
                // other days show their date and week day.
                if (!(Boolean) dia.get("hoje")) {
                    hojeView.setText(String.format("%s/%s", dataAr[2], dataAr[1]));
                    semanaView.setVisibility(View.VISIBLE);
                    semanaView.setText((String) dia.get("dia_semana"));
                }

                destaqueView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), DiaActivity.class);
                        // Only the day's integer id is sent to DiaActivity, under dia_id.
                        intent.putExtra("dia_id", (Integer) dia.get("id"));
                        startActivity(intent);
                    }
                });
            }
        }
    }

    public static class DiasAdapter extends FragmentPagerAdapter {
        /**
         * The initial empty list is replaced in the constructor by the caller's list object
         * itself, so getCount reflects later changes to that list.
         */
        private ArrayList<HashMap<String, Object>> dias = new ArrayList<HashMap<String, Object>>();

        public DiasAdapter(FragmentManager fm, ArrayList<HashMap<String, Object>> _dias) {
            super(fm);
            dias = _dias;
        }

        @Override
        public int getCount() {
            return dias.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment, and the day map travels in its arguments bundle.
            HashMap<String, Object> dia = dias.get(position);

            Bundle args = new Bundle();
            args.putSerializable("dia", dia);

            Fragment f = new DiaDestaqueFragment();
            f.setArguments(args);
            return f;
        }
    }

    /**
     * Fetches the advertisement URL and, on success, loads it into the WebView and slides the
     * panel up; a failed request is ignored, and a missing url_android key is only logged, leaving
     * the panel as laid out.
     */
    public void getPublicidade() {
        String url = getString(R.string.publicidade, getString(R.string.service_base));

        HttpGet request = new HttpGet(url);
        HttpTask publicidadeTask = new HttpTask();
        publicidadeTask.setTaskHandler(new HttpTask.HttpTaskHandler() {

            @Override
            public void taskSuccessful(JSONObject json) {

                try {
                    View vP = rootView.findViewById(R.id.publicidade);

                    // The key is read first, so a missing url_android throws before any view is
                    // changed.
                    String urlPublicidade = json.getString("url_android");

                    WebView wv = (WebView) rootView.findViewById(R.id.wv_publicidade);
                    TextView tv = (TextView) rootView.findViewById(R.id.fecharPublicidade);

                    // The close link plays the slide_down animation on the panel.
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View vP = rootView.findViewById(R.id.publicidade);

                            Animation aFecha = AnimationUtils.loadAnimation(_activity, R.anim.slide_down);
                            vP.startAnimation(aFecha);
                        }
                    });

                    wv.loadUrl(urlPublicidade);

                    // The panel is animated and made visible only after the page load has been
                    // started.
                    Animation aPubli = AnimationUtils.loadAnimation(_activity, R.anim.slide_up);
                    vP.startAnimation(aPubli);
                    vP.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    Log.e(TAG, "Erro ao pegar publicidade.");
                    e.printStackTrace();
                }
            }

            @Override
            public void taskFailed() {
            }
        });

        publicidadeTask.execute(request);
    }
}
