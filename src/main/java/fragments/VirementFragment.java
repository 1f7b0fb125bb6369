/*
 * Transfer menu with five tiles; each one opens its own screen by adding a new fragment to
 * fragment_container, tagged "Back" and pushed on the back stack under "home", so Back returns to
 * this menu. The toolbar title is set in onCreateView and again in onResume.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.R;

public class VirementFragment extends Fragment {
    /**
     * Clickable tiles; each listener creates a fresh fragment instance on every tap.
     */
    LinearLayout benificaire,permenante,historique,plafond,virement;
    public VirementFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.virement_fragment, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The cast assumes the host is DashbordActivity, which owns the toolbar.
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);

        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Virement");




        virement = v.findViewById(R.id.virement);

        benificaire = v.findViewById(R.id.benificaire);

        historique = v.findViewById(R.id.historique);

        permenante = v.findViewById(R.id.permenent);

        plafond= v.findViewById(R.id.plafond);

        plafond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListePlafondFragment listePlafondFragment = new ListePlafondFragment();
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                // add keeps this menu in the container under the new screen instead of removing
                // it; popping the "home" entry removes the added screen again.
                transaction.add(R.id.fragment_container, listePlafondFragment, "Back");
                transaction.addToBackStack("home");

                transaction.commit();
            }
        });
        historique.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoriqueVirementFragment fragment = new HistoriqueVirementFragment();
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();

                transaction.add(R.id.fragment_container, fragment, "Back");
                transaction.addToBackStack("home");

                transaction. commit();

            }
        });
        permenante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListVirementEnregistree fragment = new ListVirementEnregistree();
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();

                transaction.add(R.id.fragment_container, fragment, "Back");
                transaction.addToBackStack("home");

                transaction. commit();

            }
        });
        benificaire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ListeBenificaireFragment fragment = new ListeBenificaireFragment();
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();

                transaction.add(R.id.fragment_container, fragment, "Back");
                transaction.addToBackStack("home");

                transaction. commit();

            }
        });
        // Opens the transfer request form with the same add-and-back-stack pattern as the other
        // tiles.
        virement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DemandeVirementFragment fragment = new DemandeVirementFragment();
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();

                transaction.add(R.id.fragment_container, fragment, "Back");
                transaction.addToBackStack("home");

                transaction. commit();

            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the title again whenever the fragment resumes.
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);

        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Virement");
    }

}
