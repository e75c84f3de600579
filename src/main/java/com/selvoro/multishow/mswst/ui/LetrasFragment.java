/*
 * Shows a searchable list of song titles taken from a JSON string argument. onCreate reads the
 * "titulo_musica" field of each object in the "letras" argument into a list. onCreateView binds
 * that list to a ListView and filters it as the search field changes. While the search field has
 * focus it calls the activity's fechaDados, and abreDados when focus leaves. It also installs a
 * back listener that only takes focus away from the search field.
 */
package com.selvoro.multishow.mswst.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.selvoro.multishow.mswst.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LetrasFragment extends BaseFragment {
	private static final String TAG = "LetrasFragment";
	
	private View rootView;
	
	private JSONArray letrasJson;
	private ArrayList<String> letras = new ArrayList<String>();
	private ListView letrasView;
	private ArrayAdapter<String> letrasAdapter;
	
	private EditText busca;

	/* Internal use globals */
	private int alturaTecladoFechado = -1;
	private Boolean tecladoAberto = false;

	@Override
	protected void getData() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		try {
			// Without the "letras" key the list stays empty; if parsing fails partway, the titles
			// read so far are kept.
			if(args.containsKey("letras")){
				letrasJson = new JSONArray(args.getString("letras"));
				for(int i = 0; i < letrasJson.length(); i++)
					letras.add(letrasJson.getJSONObject(i).getString("titulo_musica"));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Erro ao parsear letra.");
			e.printStackTrace();
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_letras, container, false);
		// This lets the root view take focus, so the back listener can pull focus out of the
		// search field.
		rootView.setFocusableInTouchMode(true);
		
		Log.d(TAG, letras.toString());
		
		letrasView = (ListView)rootView.findViewById(R.id.letras);
		
		// The adapter wraps the same letras list and writes each title into the R.id.letraNome
		// view of the item layout.
		letrasAdapter = new ArrayAdapter<String>(_activity, R.layout.fragment_letras__item, R.id.letraNome, letras);
		
		letrasView.setAdapter(letrasAdapter);	

		((NovoAoVivoActivity)_activity).backListener = new BackListener(){
			@Override
			Boolean doWork() {
				if(busca.hasFocus()){
					rootView.requestFocus();
					return true;
				} else {
					return false;
				}
			}
		};	

		busca = (EditText) rootView.findViewById(R.id.busca);
		busca.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					((NovoAoVivoActivity)_activity).fechaDados();
				else
					((NovoAoVivoActivity)_activity).abreDados();
			}
		});
		
		busca.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// ArrayAdapter's filter runs asynchronously, keeping titles whose text or any
				// space-separated word starts with the typed text, ignoring case.
				letrasAdapter.getFilter().filter(cs);
			}
			@Override
			public void afterTextChanged(Editable arg0) {}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
		});
		
		
		
		return rootView;
	}

}
