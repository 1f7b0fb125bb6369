/*
 * Shows the placements menu with two entries, one opening the SICAV portfolio screen and one
 * opening the placement simulator. Each entry adds its fragment over this one in
 * fragment_container and pushes it onto the "home" back stack, so pressing back returns here. The
 * toolbar title is set when the view is created and again on resume.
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

public class PlacementFragment extends Fragment {

    LinearLayout simulateur,portfeille;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.placement_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        final Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Placements");
        ImageView logo = toolbar.findViewById(R.id.logo);
        ImageView dowload = toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer = toolbar.findViewById(R.id.filtrer);

        simulateur = view.findViewById(R.id.simulateur);
        portfeille = view.findViewById(R.id.portfeille);
        // No arguments are passed, so the portfolio fragment starts from its own state.
        portfeille.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment nextfragment = new portfeilleSicavFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // add keeps this menu underneath; the back stack entry makes the back button
                // remove only the new fragment.
                transaction.add(R.id.fragment_container, nextfragment, "Back");
                transaction.addToBackStack("home");
                transaction.commit();

            }
        });
        simulateur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened the same way as the portfolio, with no arguments.
                Fragment nextfragment = new SimulateurPlacementFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container, nextfragment, "Back");
                    transaction.addToBackStack("home");
                    transaction.commit();
            }
        });




        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fragments opened from here change the activity's toolbar title, so it is restored when
        // this fragment resumes.
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar) ;
        title.setText("Placements");
    }

}
