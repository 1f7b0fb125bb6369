/*
 * Shows the card settings menu, whose three entries open the block/unblock, PIN recalculation and
 * limit screens. onCreateView reads "etat" and "num" from the arguments and the subscriber code
 * from the "abonne" preferences; etat chooses the blocking label and is passed on with code and
 * num. Each entry adds the next fragment over this one in fragment_container and pushes it onto
 * the "home" back stack. The toolbar title is set when the view is created and again on resume.
 */
package fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class ParametreCarte extends Fragment {

    LinearLayout blocage, plafond, recalcul;
    /**
     * Card state taken from the "etat" argument; the exact value "BLOQUE" switches the label to
     * the unblock action.
     */
    String etats = "";
    String code;
    String num ;
    TextView bloquetext;
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parametre_carte_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        final Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Paramètres Carte");
        ImageView logo = toolbar.findViewById(R.id.logo);
        ImageView dowload = toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer = toolbar.findViewById(R.id.filtrer);

        blocage = view.findViewById(R.id.blocage);
        bloquetext = view.findViewById(R.id.bloquetext);
        recalcul = view.findViewById(R.id.recalcul);
        plafond = view.findViewById(R.id.plafond);
        SharedPreferences sp = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        RSA.getPublicKey();
        RSA.getPrivateKey();
        code = sp.getString("CodeAbonne", "");
        sp.getString("IDSession", "");
        // The arguments must contain "etat", because matches is called on it directly below.
        Bundle bundle = this.getArguments();
        etats = bundle.getString("etat");
        num = bundle.getString("num");

        Log.i("ffddf","onCreateView: "+num);
        // matches tests the whole string as a regex, so only exactly "BLOQUE" shows the unblock
        // label; any other state shows the block label.
        if(etats.matches("BLOQUE")){
            bloquetext.setText("Débloquer la Carte");
        }else {
            bloquetext.setText("Bloquer la Carte");
        }



        blocage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh bundle forwards etat, code and num to the PIN check that comes before
                // blocking or unblocking.
                Bundle bundle = new Bundle();
                bundle.putString("etat",etats);
                bundle.putString("code",code);
                bundle.putString("num",num);
                Fragment nextFrag = new VerificationPinBlocageCarte();
                nextFrag.setArguments(bundle);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // add rather than replace keeps this fragment underneath, so pressing back pops
                // the new fragment and returns here.
                transaction.add(R.id.fragment_container, nextFrag, "Back");
                transaction.addToBackStack("home");
                transaction.commit();
            }
        });

        recalcul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same three values as for blocking, sent to the PIN verification fragment used
                // for recalculation.
                Bundle bundle = new Bundle();
                bundle.putString("etat",etats);
                bundle.putString("code",code);
                bundle.putString("num",num);
                Fragment nextFrag = new VerificationPin();
                nextFrag.setArguments(bundle);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, nextFrag, "Back");
                transaction.addToBackStack("home");
                transaction.commit();
            }
        });
        plafond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment nextFrag = new plafondFragment();
                // The limit screen receives this fragment's own arguments bundle, so it gets etat
                // and num but not the subscriber code.
                nextFrag.setArguments(bundle);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, nextFrag, "Back");
                transaction.addToBackStack("home");
                transaction.commit();
            }
        });



        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The shared toolbar title is reset on resume because fragments opened from here change
        // it.
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar) ;
        title.setText("Paramètres Carte");
    }

}
