/*
 * Runs the app's main screen: a navigation drawer whose four entries each name a fragment class
 * for the content frame, and an action bar that switches between a plain header and a filter
 * dropdown. Entries are maps holding a title, an icon and a fragment class. selectItem builds the
 * fragment for a position and swaps it in, while a back stack listener, drawer callbacks and
 * marcaItem keep the highlighted entry and the screen orientation in step with the fragment on
 * screen. While the activity is resumed, a runnable polls an event service and rewrites the feed
 * and live entries when an event starts, changes or ends. The dropdown passes its filter tag to
 * the feed fragment, and its position is kept across recreation through the saved instance state.
 */
package com.selvoro.multishow.mswst.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.selvoro.multishow.mswst.R;
import com.selvoro.multishow.mswst.models.EventoModel;
import com.selvoro.multishow.mswst.utils.HttpTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    public static final String TAG = "MainActivity";

    /*
     * Atributos
	 * Menu
	 */
    public DrawerLayout mDrawerLayout;
    public ListView drawerMenu;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Dropdown position restored from saved state. configuraNavigationList applies it once and
     * then sets it to -1, so later fragment attachments do not reselect it. It starts at 0, so the
     * first feed attachment selects the first filter.
     */
    private int itemAtivo;
    private MenuAdapter menuAdapter;
    /**
     * Drawer entries in fixed order: 0 profile/login, 1 schedule, 2 feed, 3 live broadcast. Each
     * map holds the keys titulo (String), imagem (drawable id) and classe (fragment Class, null
     * means disabled). The adapter, selectItem and the event code all address entries by these
     * indexes.
     */
    private ArrayList<HashMap<String, Object>> itensMenu = new ArrayList<HashMap<String, Object>>();
    private FragmentManager fragmentManager;
    private Class classeInicial;
    /**
     * True until the dropdown listener's first callback, which fires when the list is installed
     * and must not change the filter.
     */
    private Boolean firstLoadFragment = true;
    /**
     * Filter names indexed by dropdown position and handed to FeedFragment.trocaFiltro.
     */
    String[] tags = {"todos", "amigos", "multishow"};
    /**
     * Drawer position of the fragment now shown. It stays -1 until onCreate picks the starting
     * entry; clicks, selectItem callers and the back stack listener update it.
     */
    private int posicaoAtiva = -1;

    /**
     * A click on a different entry loads its fragment. A click on the current entry only restores
     * the highlight, so the same fragment is not rebuilt.
     */
    AdapterView.OnItemClickListener menuItemOnClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (posicaoAtiva != position) {
                posicaoAtiva = position;
                selectItem(posicaoAtiva);
            } else {
                marcaItem(posicaoAtiva);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fragmentManager = getSupportFragmentManager();

        // After every back stack change, the fragment now in the content frame decides the current
        // drawer entry and the orientation. The broadcast is forced to landscape and anything else
        // to portrait. A fragment of another type, such as TapumeFragment, keeps the previous
        // position.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment f = fragmentManager.findFragmentById(R.id.content_frame);
                if (f instanceof LoginFragment) {
                    posicaoAtiva = 0;
                } else if (f instanceof ProgramacaoFragment) {
                    posicaoAtiva = 1;
                } else if (f instanceof FeedFragment) {
                    posicaoAtiva = 2;
                }

                if (f instanceof TransmissaoFragment) {
                    posicaoAtiva = 3;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                marcaItem(posicaoAtiva);
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // marcaItem only sets state on the row views currently attached, so it is re-applied
        // whenever the drawer moves, opens, closes or reconfigures. Opening and closing also
        // rebuild the options menu.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.abrir, R.string.fechar) {

            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
                marcaItem(posicaoAtiva);
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
                marcaItem(posicaoAtiva);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                marcaItem(posicaoAtiva);
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                invalidateOptionsMenu();
                marcaItem(posicaoAtiva);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Menu : Perfil
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("imagem", R.drawable.ico_perfil);
        item.put("classe", LoginFragment.class);
        // The profile entry always opens LoginFragment; only its title depends on the login state,
        // and updateEstadoMenu rewrites that title later.
        if (usuario.isLogged()) {
            item.put("titulo", "Meu Perfil");
        } else {
            item.put("titulo", "Conecte-se");
        }
        itensMenu.add(item);

        // Menu : Programação
        item = new HashMap<String, Object>();
        item.put("titulo", "Programação");
        item.put("imagem", R.drawable.ico_programacao);
        item.put("classe", ProgramacaoFragment.class);
        itensMenu.add(item);

        // Menu : Tá Rolando
        item = new HashMap<String, Object>();
        item.put("titulo", "Tá Rolando");
        item.put("imagem", R.drawable.ico_timeline);
        // With an event already loaded, the feed is usable and habilitarFeed is registered, so
        // later event changes rebuild entries 2 and 3. Without one, both entries point to
        // TapumeFragment until the poll finds a live event.
        if (evento != null) {
            evento.addOnEventoChanged(habilitarFeed);
            item.put("classe", FeedFragment.class);
        } else {
            item.put("classe", TapumeFragment.class);
        }
        itensMenu.add(item);

        // Menu : Ao Vivo Palco Sunset
        item = new HashMap<String, Object>();
        item.put("titulo", "Ao vivo Palco Sunset");
        item.put("imagem", R.drawable.ico_transmissao_aovivo);
        // The live entry opens the broadcast only when the event reports an active transmission.
        if (evento != null && evento.transmissaoAtiva) {
            item.put("classe", TransmissaoFragment.class);
        } else {
            item.put("classe", TapumeFragment.class);
        }
        itensMenu.add(item);

        menuAdapter = new MenuAdapter(this);

        drawerMenu = (ListView) findViewById(R.id.left_drawer);
        drawerMenu.setAdapter(menuAdapter);
        drawerMenu.setOnItemClickListener(menuItemOnClick);

        // Dependendo do evento eu seleciono um fragment inicial
        posicaoAtiva = evento == null ? 1 : 2;

        // The starting entry is the schedule (1) when no event is loaded and the feed (2)
        // otherwise. On recreation the fragment manager restores the previous fragment, so nothing
        // is replaced here.
        if (savedInstanceState == null) {
            selectItem(posicaoAtiva);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setIcon(R.drawable.logo_header);

        // The dropdown labels come from R.array.action_list. The list is only visible in list
        // navigation mode, which configuraNavigationList turns on for the feed.
        SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.action_list,
                R.layout.spinner_dropdown_item);

        ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {

            @Override
            public boolean onNavigationItemSelected(int position, long itemId) {
                // A primeira chamada ocorre ao configurar a lista e é ignorada.
                if (firstLoadFragment) {
                    firstLoadFragment = false;
                } else {
                    Log.d(TAG, "EVENTO ID: " + (evento != null ? evento.artistaAoVivo.id : null));
                    // Dropdown position 1 is refused for a user who is not logged in: the filter
                    // is not changed and a prompt to connect is shown.
                    if (position == 1 && !usuario.isLogged()) {
                        dialogManager.showAlertDialog(MainActivity.this, "Conecte-se",
                                "Para visualizar os seus amigos você precisa conectar suas redes " +
                                        "sociais.");
                        return false;
                    }
                    // Only a FeedFragment in the content frame receives the filter, and the
                    // position picks the tag; for example, 2 gives multishow.
                    BaseFragment fragment = (BaseFragment)
                            fragmentManager.findFragmentById(R.id.content_frame);
                    if (fragment instanceof FeedFragment) {
                        ((FeedFragment) fragment).trocaFiltro(MainActivity.this.tags[position]);
                    }
                }
                return true;
            }
        };

        getActionBar().setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);

        // Restored fragments are attached while super.onCreate runs, before itemAtivo is read, so
        // the saved dropdown index is applied here. Whether list mode is used depends on
        // posicaoAtiva as set above.
        if (savedInstanceState != null) {
            itemAtivo = savedInstanceState.getInt("navListPos");
            configuraNavigationList();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The poll is scheduled only while the activity is in front; each run reschedules itself
        // after success or failure, so pause removes the callback and cancels a check still in
        // flight, whose completion would otherwise reschedule it. 120000 ms means one check every
        // two minutes.
        layoutHandler.postDelayed(atualizarEvento, atualizarEventoDelay);
    }

    @Override
    protected void onPause() {
        super.onPause();
        layoutHandler.removeCallbacks(atualizarEvento);
        // eventoTask is never null here: the field starts with a task that is never run, and each
        // poll replaces it.
        eventoTask.cancel(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the feed listener so the event model, which is shared through the
        // application object, stops calling into this destroyed activity.
        layoutHandler.removeCallbacks(atualizarEvento);
        if (evento != null) {
            evento.removeOnEventoChanged(habilitarFeed);
        }
    }

    //*Eventos de verificação*/
    protected int atualizarEventoDelay = 120000;
    HttpTask eventoTask = new HttpTask();

    //Atualiza Evento
    Runnable atualizarEvento = new Runnable() {
        public void run() {
            Log.d(TAG, "atualizarEvento - run");
            // A fresh task is created for every check and kept in the field so onPause can cancel
            // the current one.
            eventoTask = new HttpTask();
            eventoTask.setTaskHandler(new HttpTask.HttpTaskHandler() {
                @Override
                public void taskSuccessful(JSONObject json) {
                    Log.d(TAG, "atualizarEvento - taskSuccessful");
                    try {
                        // The answer must contain evento.ao_vivo. A missing key or bad JSON skips
                        // the update, but the next check is still scheduled below.
                        Boolean aoVivo = json.getJSONObject("evento").getBoolean("ao_vivo");

                        if (aoVivo) {
                            EventoModel novoEvento =
                                    new EventoModel(json.getJSONObject("evento"));

                            // First live event seen: it is stored in the application, and the
                            // local reference is taken back from it. The feed listener is then
                            // registered and fired at once, so entries 2 and 3 switch to the feed
                            // and the broadcast.
                            if (evento == null) {
                                _app.setEvento(novoEvento);
                                evento = _app.getEvento();
                                evento.addOnEventoChanged(habilitarFeed);
                                evento.fireOnEventoChanged();
                            } else if (evento.artistaAoVivo.id != novoEvento.artistaAoVivo.id ||
                                    evento.transmissaoAtiva != novoEvento.transmissaoAtiva) {
                                // A known event is refreshed only when the live artist id or the
                                // transmission flag differ; other field changes are ignored.
                                evento.updateData(json.getJSONObject("evento"));
                            }
                        } else {
                            // No live event: the next show, if one is sent, is stored in the
                            // application, and the feed and live entries fall back to
                            // TapumeFragment. The local evento reference is kept.
                            if (json.has("proximo")) {
                                proximoShow =
                                        new EventoModel.ProximoShowModel(json.getJSONObject("proximo"));
                                _app.setProximoShow(proximoShow);
                            }
                            itensMenu.get(2).put("classe", TapumeFragment.class);
                            itensMenu.get(3).put("classe", TapumeFragment.class);
                            invalidateOptionsMenu();
                            menuAdapter.notifyDataSetChanged();
                            marcaItem(posicaoAtiva);
                        }

                    } catch (JSONException ignored) {
                    }

                    layoutHandler.postDelayed(atualizarEvento, atualizarEventoDelay);
                }

                @Override
                public void taskFailed() {
                    layoutHandler.postDelayed(atualizarEvento, atualizarEventoDelay);
                }
            });

            String url = getString(R.string.evento_ativo,
                    getString(R.string.service_base));
            eventoTask.execute(
                    new HttpGet(url));
        }
    };

    /**
     * Rebuilds entries 2 and 3 from the current event each time it changes. The feed becomes
     * available, and the live entry opens the broadcast or TapumeFragment depending on
     * transmissaoAtiva. Entry 3 is reused when the list has four entries; otherwise a new map is
     * inserted at index 3. It reads evento, so it requires an event to be loaded.
     */
    EventoModel.OnEventoChanged habilitarFeed = new EventoModel.OnEventoChanged() {
        @Override
        public void onChanged() {
            Log.d(TAG, "Habilitando Feed.");
            itensMenu.get(2).put("imagem", R.drawable.ico_timeline);
            itensMenu.get(2).put("classe", FeedFragment.class);

            HashMap<String, Object> item;
            if (itensMenu.size() == 4) {
                item = itensMenu.get(3);
            } else {
                item = new HashMap<String, Object>();
                itensMenu.add(3, item);
            }

            item.put("titulo", "Ao Vivo Palco Sunset");
            item.put("imagem", R.drawable.ico_transmissao_aovivo);

            if (evento.transmissaoAtiva) {
                item.put("classe", TransmissaoFragment.class);
            } else {
                item.put("classe", TapumeFragment.class);
            }
            // Refreshes the options menu (artist item visibility) and the drawer rows, then
            // restores the highlight that redrawing the rows loses.
            invalidateOptionsMenu();
            menuAdapter.notifyDataSetChanged();
            marcaItem(posicaoAtiva);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.getMenuInflater().inflate(R.menu.main, menu);

        // Se não há um evento em andamento o item do artista é escondido.
        MenuItem artistaItem = menu.findItem(R.id.action_artista);
        // invalidateOptionsMenu reruns this method, so the artist action appears once an event is
        // loaded and stays hidden while evento is null.
        if (evento == null) {
            artistaItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Serialize the current dropdown position.
        outState.putInt("navListPos", getActionBar().getSelectedNavigationIndex());
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
        Log.d(TAG, "ORI");
        // Landscape, as forced for the broadcast, hides the action bar and goes fullscreen;
        // portrait undoes both. Other orientation values change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.getActionBar().hide();
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.getActionBar().show();
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action buttons
        switch (item.getItemId()) {
            // The artist action opens NovoAoVivoActivity as a separate screen.
            case R.id.action_artista:

                Intent intent = new Intent(this, NovoAoVivoActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Creates the entry's fragment through its no-argument constructor and replaces the content
     * frame with it; an entry without a class is skipped. Selecting 1, for example, pops the back
     * stack instead of adding to it, so Back does not return to earlier fragments. Selecting 0 or
     * the broadcast adds the transaction, so Back returns to the fragment that was shown before.
     */
    void selectItem(int position) {

        Class classeFragment = (Class) itensMenu.get(position).get("classe");

        if (classeFragment != null) {
            BaseFragment fragment = null;

            try {
                fragment = (BaseFragment) classeFragment.newInstance();
            } catch (Exception e) {
                Log.e(TAG, "Erro ao instanciar fragment no menu.");
                e.printStackTrace();
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Se a transação não estiver fazendo login ou navegar para o Fragment de
            // TransmissaoFragment removo a última transação da pilha de forma a não
            // voltar nos Fragments quando pressionado o botão voltar.
            if (!(fragment instanceof LoginFragment) &&
                    !(fragment instanceof TransmissaoFragment)) {
                fragmentManager.popBackStack();
            } else {
                ft.addToBackStack(null);
            }

            // The feed entry passes viaFeed=true to its fragment.
            if (position == 2) {
                Bundle args = new Bundle();
                args.putBoolean("viaFeed", true);
                fragment.setArguments(args);
            }

            ft.replace(R.id.content_frame, fragment).commit();
            // The highlight and the checked state are set before the drawer closes; the back stack
            // listener re-applies the highlight on the next back stack change.
            marcaItem(position);
            drawerMenu.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(drawerMenu);
        }
    }

    /**
     * Sets the selected state on the drawer's attached row views, treating each child index as the
     * item position; -1 clears every row. The list does not keep this state when rows are redrawn,
     * so callers repeat it often.
     */
    void marcaItem(int position) {
        for (int i = 0; i < drawerMenu.getChildCount(); i++) {
            View vi = drawerMenu.getChildAt(i);
            if (i == position) {
                vi.setSelected(true);
            } else {
                vi.setSelected(false);
            }
        }
    }

    /*
     * updateEstadoMenu - Atualiza o título dos itens de menu de acordo com o estado da aplicação.
     */
    void updateEstadoMenu() {
        if (usuario.isLogged()) {
            itensMenu.get(0).put("titulo", "Meu Perfil");
        } else {
            itensMenu.get(0).put("titulo", "Conecte-se");
        }
        ((BaseAdapter) drawerMenu.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Opens any fragment in the content frame and adds it to the back stack, so Back returns to
     * the previous fragment. The back stack listener then updates the highlight and the
     * orientation.
     */
    public void changeFragment(BaseFragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Draws the drawer rows straight from itensMenu, so edits to the maps appear after
     * notifyDataSetChanged. Rows whose entry has no fragment class are disabled and shown in grey.
     */
    class MenuAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater = null;

        public MenuAdapter(Activity activity) {
            this.activity = activity;
            this.inflater =
                    (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return itensMenu.size();
        }

        @Override
        public Object getItem(int position) {
            // The position itself serves as both the item and its id; gotoProgramacao passes
            // getItemId(1), which is therefore 1.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            Log.d(TAG, "E: " + itensMenu.get(position).get("classe"));
            // A null class makes the row unclickable.
            return itensMenu.get(position).get("classe") != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            // Recycled rows are reused, and both the icon and the label are rewritten each time.
            if (vi == null) {
                vi = this.inflater.inflate(R.layout.activity_main__menu_item, null);
            }

            HashMap<String, Object> item = itensMenu.get(position);

            ImageView thumbView = (ImageView) vi.findViewById(R.id.thumb);
            TextView labelView = (TextView) vi.findViewById(R.id.label);

            // imagem must hold an Integer drawable id, or this cast fails.
            thumbView.setImageResource((Integer) item.get("imagem"));
            labelView.setText((String) item.get("titulo"));

            Log.d(TAG, "REDESENHANDO: " + item.get("classe"));
            if (item.get("classe") == null) {
                labelView.setTextColor(Color.parseColor("#a6a59e"));
            } else {
                labelView.setTextColor(Color.parseColor("#FFFFFF"));
            }

            return vi;
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        configuraNavigationList();
    }

    /**
     * Shows the filter dropdown only while the feed (position 2) is current, and applies a pending
     * restored index once; any other position returns to the plain action bar. For example,
     * itemAtivo 1 after recreation selects the second filter and then becomes -1.
     */
    private void configuraNavigationList() {
        ActionBar actionbar = getActionBar();
        if (posicaoAtiva == 2) {
            if (actionbar.getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST) {
                actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            }
            if (itemAtivo >= 0) {
                getActionBar().setSelectedNavigationItem(itemAtivo);
                itemAtivo = -1;
            }
        } else {
            actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    @Override
    protected void getData() {

    }

    /**
     * Moves to the schedule as if the user tapped drawer entry 1. The click goes through
     * menuItemOnClick, so nothing is rebuilt if the schedule is already current; a freshly
     * inflated row is passed as the clicked view.
     */
    public void gotoProgramacao() {
        drawerMenu.performItemClick(drawerMenu.getAdapter().getView(1, null, null), 1,
                drawerMenu.getAdapter().getItemId(1));
    }
}
