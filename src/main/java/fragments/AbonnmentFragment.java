/*
 * Shows the subscriptions menu inside the dashboard activity and sets the activity's shared
 * toolbar title. Tapping the list entry stacks a ListeAbonnmentFragment over this screen in
 * fragment_container. The title is written in onCreateView and again in onResume, so it is set
 * each time this fragment resumes.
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
import androidx.fragment.app.FragmentTransaction;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.R;

public class AbonnmentFragment extends Fragment {
    LinearLayout list;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.abonnement_fragment, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        // getActivity() is cast to DashbordActivity, so hosting this fragment in any other
        // activity throws ClassCastException. The toolbar belongs to the activity, so other
        // screens that write this title share it.
        Toolbar t = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = t.findViewById(R.id.title_toolbar);
        title.setText("Abonnments");

        list = v.findViewById(R.id.list);
        list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The transaction uses add rather than replace, so this menu stays under the new
                // screen. Back pops the "home" entry, which removes only the list and shows this
                // menu again.
                Fragment someFragment = new ListeAbonnmentFragment();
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
        super.onResume();
        Toolbar t = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = t.findViewById(R.id.title_toolbar);
        title.setText("Abonnments");
    }

}
