/*
 * Builds the messaging menu inside DashbordActivity and sets the shared toolbar title to
 * "Messagerie". Two rows follow the same pattern as InfoFragment: send opens
 * SendMessageInternFragment and consulter opens mes_message_fragment. Each is added over this view
 * in fragment_container and pushed on the back stack. onResume puts the title back whenever the
 * fragment resumes.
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

import fragments.SendMessageInternFragment;
import fragments.mes_message_fragment;

public class MessageFragment extends Fragment {
    LinearLayout send,consulter ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_fragment, container, false);
        // Needs DashbordActivity as host; the toolbar is the activity's, so the title set here
        // replaces the one another fragment wrote.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Messagerie");
        send=v.findViewById(R.id.send);
        consulter=v.findViewById(R.id.consulter);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.fragment.app.Fragment fragment = null;
                fragment = new SendMessageInternFragment();
                androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Adding rather than replacing keeps this menu under the new screen. The "home"
                // back-stack entry makes back remove the added fragment and show the menu again.
                ft.add(R.id.fragment_container, fragment,"Back");
                ft.addToBackStack("home");
                ft.commit();

            }
        });
        consulter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.fragment.app.Fragment fragment = null;
                // Same transaction as the send row, opening the message list instead.
                fragment = new mes_message_fragment();
                androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, fragment,"Back");
                ft.addToBackStack("home");
                ft.commit();

            }
        });
        ImageView logo = toolbar.findViewById(R.id.logo);
        ImageView partager = toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer = toolbar.findViewById(R.id.filtrer);
        return v;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Rewrites the title because the activity's toolbar may have been changed by another
        // fragment while this one was not resumed.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Messagerie");
    }
}
