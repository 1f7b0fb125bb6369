/*
 * Account menu with five rows, each pushing an account screen over this one in fragment_container
 * with the tag "Back" on the "home" back stack. The stored subscriber type decides the path: for
 * "ccpnet" the import, opening, opening-tracking and import-tracking rows show a dialog that leads
 * to modifierProfileCcpnet1 instead of their own screen. Only the account list row opens its
 * screen whatever the type. The shared toolbar title is set to "Mes Comptes" on creation and on
 * each resume.
 */
package fragments;

import android.content.Context;
import android.content.DialogInterface;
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
import androidx.fragment.app.FragmentTransaction;

import java.security.PrivateKey;
import java.security.PublicKey;

import mylibrary.IOSDialog;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class CompteFragment extends Fragment {
    /**
     * One clickable row of the layout per menu entry.
     */
    LinearLayout mes_comptes,importer,ouvrir,suivi,suiviimporter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.compte_fragment, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        mes_comptes = v.findViewById(R.id.consulter_compte);
        importer = v.findViewById(R.id.importer);
        ouvrir =v.findViewById(R.id.ouvrir);
        suivi =v.findViewById(R.id.suivi);
        suiviimporter = v.findViewById(R.id.suiviimporter);

        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        SharedPreferences sp = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        // Read once and captured by the click handlers; an empty value never matches "ccpnet", so
        // those subscribers go straight to the screens.
        final String type = sp.getString("type", "");
        final String code = sp.getString("CodeAbonne", "");
        final String session = sp.getString("IDSession", "");
        final String idnum = sp.getString("Identification", "");
        final String accesconto = sp.getString("pass", "");
        TextView toolbar_title = toolbar.findViewById(R.id.title_toolbar);

        toolbar_title.setText("Mes Comptes");
        ImageView imageView_logo = toolbar.findViewById(R.id.logo);
        ImageView partager_download = toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer = toolbar.findViewById(R.id.filtrer);

        PublicKey publicKey = RSA.getPublicKey();
        PrivateKey privateKey = RSA.getPrivateKey();


        mes_comptes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opened for every subscriber type, with no "ccpnet" check.
                ConsulterMesComptes consulterMesComptes = new ConsulterMesComptes();

                FragmentTransaction transaction =getActivity().getSupportFragmentManager().beginTransaction();
                // The four animations apply, in order, to entering, leaving, back-stack re-entry
                // and back-stack exit, and cover the add below because they are set before it.
                transaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out);
                transaction.add(R.id.fragment_container, consulterMesComptes, "Back").
                addToBackStack("home");
                // Commit the transaction
                transaction.commit();
            }
        });

        importer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // matches needs the whole stored type to equal "ccpnet"; any other value,
                // including empty, opens the import information screen.
                if(type.matches("ccpnet")){
                    showDialogToImporterCompte();


                }else {
                    InfoImporterMesComptesFragment infoImporterMesComptesFragment = new InfoImporterMesComptesFragment();

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out);
                    transaction.add(R.id.fragment_container, infoImporterMesComptesFragment, "Back").
                            addToBackStack("home");
                    // Commit the transaction
                    transaction.commit();
                }


            }
        });
        suivi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(type.matches("ccpnet")){
                    showDialogToImporterCompte();


                }else {
                    // Pushed through getFragmentManager() with no custom animations, unlike the
                    // rows that use the activity's support manager.
                    SuiviOuvertureCompteFragment suiviOuvertureCompteFragment = new SuiviOuvertureCompteFragment();
                    FragmentTransaction transaction1 = getFragmentManager().beginTransaction();
                    transaction1.add(R.id.fragment_container, suiviOuvertureCompteFragment, "Back").
                            addToBackStack("home");
                    transaction1.commit();
                }

            }
        });
        ouvrir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(type.matches("ccpnet")){
                    showDialogToImporterCompte();

                }else {
                    // Starts the account opening flow at its first step, also without animations.
                    FragmentTransaction transaction1 = getFragmentManager().beginTransaction();
                    PremierEtapeCreerCompteFragment premierEtapeCreerCompteFragment = new PremierEtapeCreerCompteFragment();
                    transaction1.add(R.id.fragment_container, premierEtapeCreerCompteFragment, "Back").
                            addToBackStack("home");
                    transaction1.commit();
                }



            }
        });
        suiviimporter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same "ccpnet" check as the other rows; other types get the import-tracking
                // screen with the slide animations.
                if(type.matches("ccpnet")){
                    showDialogToImporterCompte();
                }else {
                    SuiviImporterCompteFragment suiviImporterCompteFragment = new SuiviImporterCompteFragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out);
                    transaction.add(R.id.fragment_container, suiviImporterCompteFragment, "Back").
                            addToBackStack("home");
                    // Commit the transaction
                    transaction.commit();
                }

            }
        });


        return v;
    }
    /**
     * Sets the title again on every resume, matching onCreateView.
     */
    @Override
    public void onResume() {

        super.onResume();

        // change title toolbar
        TextView toolbar_title = ((Toolbar) ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord)).findViewById(R.id.title_toolbar);
        toolbar_title.setText("Mes Comptes");
    }

    /**
     * Shared by the four guarded rows; "Informations" pushes the profile screen with the same
     * animations and back stack, and "Annuler" only dismisses the dialog.
     */
    public void showDialogToImporterCompte() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage( "Vous devrez compléter vos informations pour bénéficier de ce service. ");
        builder.setPositiveButton("Informations", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Action for "Edite Profile".
                modifierProfileCcpnet1 profile1 = new modifierProfileCcpnet1();

                FragmentTransaction transaction =getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out);
                transaction.add(R.id.fragment_container, profile1, "Back").
                        addToBackStack("home");


                // Commit the transaction
                transaction.commit();
            }
        });
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                //Action for "Cancel".
            }
        });
        builder.show();
    }

}
