/*
 * Menu screen with two entries for chequebooks: one pushes DemandeChequierFragment, the other
 * HistoriqueChequierFragment. Both are added over this fragment in fragment_container with the tag
 * "Back" and put on the back stack as "home", so the back button pops them and shows this menu
 * again. The shared DashbordActivity toolbar title is set to "Chèques" on creation and again on
 * each resume.
 */
package fragments;

import android.os.Bundle;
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

/**
 * Needs a DashbordActivity host whose layout holds the toolbar_dashbord toolbar and
 * fragment_container.
 */
public class ChequesFragment extends Fragment {
    /**
     * The two clickable rows of the layout, each one opening one screen.
     */
    LinearLayout historique , demande ;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cheque_fragment, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));


        // The cast requires the host to be a DashbordActivity, otherwise it throws.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView toolbar_title = toolbar.findViewById(R.id.title_toolbar);
        historique = v.findViewById(R.id.historique);
        demande = v.findViewById(R.id.demandechequier);
        toolbar_title.setText("Chèques");
        ImageView imageView_logo = toolbar.findViewById(R.id.logo);
        ImageView partager_download = toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer = toolbar.findViewById(R.id.filtrer);

        demande.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Create new fragment and transaction

                Fragment demandeChequierfragment = new DemandeChequierFragment();


                // add, not replace, keeps this menu alive under the new screen, so popping the
                // back stack shows it again without rebuilding it.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // Add this fragment on top of the fragment_container view
                // and add the transaction to the back stack
                transaction.add(R.id.fragment_container, demandeChequierfragment, "Back").
                                        addToBackStack("home");
                // Commit the transaction
                transaction.commit();


            }
        });
        historique.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same transaction as the request screen, also tagged "Back", so two screens
                // opened this way share a tag.
                Fragment historiqueChequierfragment = new HistoriqueChequierFragment();


                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.add(R.id.fragment_container, historiqueChequierfragment, "Back").

                        addToBackStack("home");
                // Commit the transaction
                transaction.commit();


            }
        });


        return v;
    }
    /**
     * Sets the title again on every resume, in the same way as onCreateView.
     */
    @Override
    public void onResume() {

        super.onResume();

        // change title toolbar
        TextView toolbar_title = ((Toolbar) ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord)).findViewById(R.id.title_toolbar);
        toolbar_title.setText("Chèques");
    }
}
