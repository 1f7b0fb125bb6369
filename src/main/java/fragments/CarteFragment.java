package fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * My cards menu. Three tiles each push their own screen (request, list, tracking history) on top
 * of this one.
 */
public class CarteFragment extends Fragment {
    LinearLayout demandeCarte ;
    LinearLayout mesCarte ;
    LinearLayout suivi ;
    // Screens are added on top of this menu, so it stays resumed; the title is restored when
    // Back brings this menu to the top again.
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (getActivity() != null && getFragmentManager().findFragmentById(R.id.fragment_container) == CarteFragment.this) {
                Toolbar t = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
                TextView title = t.findViewById(R.id.title_toolbar);
                title.setText("Mes Cartes");
            }
        }
    };
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.carte_fragment, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        // This is the same shared toolbar as on the other screens. The host must be
        // DashbordActivity or the cast throws.
        Toolbar t = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = t.findViewById(R.id.title_toolbar);
        title.setText("Mes Cartes");

        ImageView logo = t.findViewById(R.id.logo);
        ImageView partager_telecharger = t.findViewById(R.id.partager_telecharger);
        ImageView filtrer = t.findViewById(R.id.filtrer);
        // Session values are saved under the "abonne" preferences. Both read as empty strings when
        // nothing has been stored.
        SharedPreferences pref = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        String CodeAbonne = pref.getString("CodeAbonne", "");
        String IDSession = pref.getString("IDSession", "");
        mesCarte = v.findViewById(R.id.mes_carte);
        demandeCarte = v.findViewById(R.id.demande_carte);
        suivi = v.findViewById(R.id.suivi);

        java.security.PublicKey publicKey = RSA.getPublicKey();
        java.security.PrivateKey privateKey = RSA.getPrivateKey();

        // Each tap adds a new instance with its own back stack entry. Two taps before Back stack
        // two copies, and each one needs its own Back press.
        demandeCarte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment someFragment = new DemandeCarteFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
// Add this fragment on top of the fragment_container view,
// and add the transaction to the back stack so the user can navigate back
                transaction.add(R.id.fragment_container,someFragment,"Back");
                // Back pops this entry and removes the added screen, leaving this menu visible
                // underneath.
                transaction.addToBackStack("home");

// Commit the transaction
                transaction.commit();
            }
        });

        mesCarte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment someFragment = new ConsulterMesCartes();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
// Add this fragment on top of the fragment_container view,
// and add the transaction to the back stack so the user can navigate back
                transaction.add(R.id.fragment_container, someFragment, "Back");
                transaction.addToBackStack("home");

// Commit the transaction
                transaction.commit();
            }
        });

        suivi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment someFragment = new HistoriqueCarteFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
// Add this fragment on top of the fragment_container view,
// and add the transaction to the back stack so the user can navigate back
                transaction.add(R.id.fragment_container,someFragment,"Back");
                transaction.addToBackStack("home");

// Commit the transaction
                transaction.commit();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        // The title is restored on resume because any pushed screen may rewrite the shared
        // toolbar. Back from an added screen does not resume this menu; backStackListener covers it.
        super.onResume();
        Toolbar t = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = t.findViewById(R.id.title_toolbar);
        title.setText("Mes Cartes");
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onPause() {
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onPause();
    }
}
