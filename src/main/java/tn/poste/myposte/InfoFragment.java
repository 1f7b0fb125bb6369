/*
 * Builds the info menu shown inside DashbordActivity and sets that activity's shared toolbar title
 * to "MyPoste". Each of five rows (about, simulator, exchange rates, FAQ, offices) opens its own
 * fragment in fragment_container through a back-stack transaction. The click handlers share one
 * pattern, so a change to it must be made in all five. onResume sets the title again because other
 * fragments, such as MessageFragment, write their own title to the same toolbar.
 */
package tn.poste.myposte;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import fragments.AproposFragment;
import fragments.BureauDabFragment;
import fragments.FaqFragment;
import fragments.SimulateurPlacementFragment;
import fragments.courChangeFragment;

public class InfoFragment extends Fragment {
    LinearLayout apropos,simulateur,cour,faq,bureaux ;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.info_fragment, container, false);
        // The img_4 background is set in code, so it replaces any background given in
        // info_fragment.
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The cast requires the host to be DashbordActivity; any other host throws
        // ClassCastException here, and again in onResume.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);

        title.setText("MyPoste");
        ImageView logo = toolbar.findViewById(R.id.logo);
        ImageView partager = toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer = toolbar.findViewById(R.id.filtrer);
       cour=v.findViewById(R.id.cour);
       bureaux=v.findViewById(R.id.bureaux);
        apropos=v.findViewById(R.id.apropos);
        faq=v.findViewById(R.id.faq);
        simulateur=v.findViewById(R.id.simulateur);
        // All five rows repeat the pattern below with a different fragment.
        apropos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.fragment.app.Fragment fragment = null;
                fragment = new AproposFragment();
                androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                // add, not replace, so this menu's view stays under the new fragment in the
                // container. Every screen uses the tag "Back", and addToBackStack("home") lets the
                // back button pop the transaction, which removes the added fragment and shows the
                // menu again.
                ft.add(R.id.fragment_container, fragment,"Back");
                ft.addToBackStack("home");
                ft.commit();

            }
        });
        // Opens SimulateurPlacementFragment on top of the menu.
        simulateur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.fragment.app.Fragment fragment = null;
                fragment = new SimulateurPlacementFragment();
                androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, fragment,"Back");
                ft.addToBackStack("home");
                ft.commit();

            }
        });
        // Opens courChangeFragment on top of the menu.
        cour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.fragment.app.Fragment fragment = null;
                fragment = new courChangeFragment();
                androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, fragment,"Back");
                ft.addToBackStack("home");
                ft.commit();

            }
        });
        // Opens FaqFragment on top of the menu.
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.fragment.app.Fragment fragment = null;
                fragment = new FaqFragment();
                androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, fragment,"Back");
                ft.addToBackStack("home");
                ft.commit();

            }
        });
        // Opens BureauDabFragment on top of the menu.
        bureaux.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.fragment.app.Fragment fragment = null;
                fragment = new BureauDabFragment();
                androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, fragment,"Back");
                ft.addToBackStack("home");
                ft.commit();

            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar is looked up afresh each time because it belongs to the activity, not this
        // fragment.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("MyPoste");
    }
}
