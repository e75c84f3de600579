/*
 * Placeholder screen shown when there is no live broadcast, naming the next show when proximoShow
 * is set and offering a button to the schedule. A viaFeed argument chooses between the feed
 * message and the no-live-broadcast title.
 */
package com.selvoro.multishow.mswst.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selvoro.multishow.mswst.R;

public class TapumeFragment extends BaseFragment {
    /**
     * Set from the viaFeed argument; stays false when the arguments or the key are absent.
     */
    public Boolean viaFeed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("viaFeed")) {
                viaFeed = args.getBoolean("viaFeed");
            }
        }

        // Forces standard navigation mode on the host's action bar, turning off any tab or list
        // navigation.
        ActionBar ab = getActivity().getActionBar();
        if (ab.getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD) {
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vi = inflater.inflate(R.layout.fragment_tapume, container, false);

        Button btProgramacaoView = (Button) vi.findViewById(R.id.btProgramacao);
        TextView titMsgUsrView = (TextView) vi.findViewById(R.id.titMsgUsr);
        TextView msgUsrView = (TextView) vi.findViewById(R.id.msgUsr);
        TextView bandaNomeView = (TextView) vi.findViewById(R.id.bandaNome);
        TextView showDataView = (TextView) vi.findViewById(R.id.showData);

        // With no next show, the band and date views are hidden and a generic message is set
        // instead.
        if (proximoShow != null) {
            bandaNomeView.setText(proximoShow.nomeArtista);
            showDataView.setText(proximoShow.data);
        } else {
            bandaNomeView.setVisibility(View.GONE);
            showDataView.setVisibility(View.GONE);
            msgUsrView.setText("Use o aplicativo para comentar as transmissões com seus amigos do Twitter e Facebook.");
        }

        // Outside the feed the message is hidden in both cases, so the generic text above appears
        // only when viaFeed is true.
        if (viaFeed == false) {
            msgUsrView.setVisibility(View.GONE);

            titMsgUsrView.setText("Não há transmissão ao vivo no momento.\n O próximo show transmitido ao vivo será:");
        }

        // The button requires the host activity to be a MainActivity; the cast fails otherwise.
        btProgramacaoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).gotoProgramacao();
            }
        });

        return vi;
    }

    @Override
    protected void getData() {
    }

}
