/*
 * Builds the profile menu screen with four rows: edit profile, change password, biometric
 * identification and logout. The account "type" saved in the "abonne" shared preferences picks the
 * route. A "ccpnet" account edits its profile in modifierProfileCcpnet1 and is sent there through
 * a dialog when it asks to change its password. Other accounts use ModifierProfileFragment and
 * ChangerPasswordFragment. Each sub-screen is added over this one in R.id.fragment_container and
 * pushed on the back stack, so Back returns here. The host must be a DashbordActivity, whose
 * toolbar is retitled and partly hidden.
 */
package fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import mylibrary.IOSDialog;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;

public class ProfileFragment extends Fragment {
    /**
     * Clickable menu rows found in onCreateView; each one only gets a click listener.
     */
    LinearLayout logout,changerpassword,bio,information;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.profile_fragment, container, false);
        // The background is set in code, so the layout's own background is replaced.
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        logout=view.findViewById(R.id.logout);
        bio=view.findViewById(R.id.bio);
        information=view.findViewById(R.id.modifierprofile);

        changerpassword=view.findViewById(R.id.changerpassword);
        // The same "abonne" preferences file is read by the transfer detail screen; here only
        // "type" is kept.
        SharedPreferences sp=getActivity().getSharedPreferences("abonne",Context.MODE_PRIVATE);
        // A missing "type" gives "", which fails the "ccpnet" test and takes the non-ccpnet branch
        // everywhere below.
        String type=sp.getString("type","");
        sp.getString("CodeAbonne","");

        sp.getString("Identification","");
        sp.getString("pass","");

        information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // matches() tests the whole string as a regex; "ccpnet" has no special characters,
                // so only the exact value "ccpnet" matches, not "ccpnet2" or "CCPNET".
                if(type.matches("ccpnet"))
                {
                    modifierProfileCcpnet1 modifier =
                            new modifierProfileCcpnet1();

                    FragmentTransaction transaction = getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction();
                    // The four animations are, in order, for entering, exiting, re-entering on pop
                    // and exiting on pop.
                    transaction.setCustomAnimations(R.anim.slide_in,
                            R.anim.fade_out,
                            R.anim.fade_in,
                            R.anim.slide_out);
                    // add() rather than replace() leaves this fragment in the container under the
                    // new one.
                    transaction.add(R.id.fragment_container, modifier, "Back");
                    // Backing out pops this transaction and removes the added screen, which shows
                    // the profile again.
                    transaction.addToBackStack("profile");
                    transaction.commit();
                }else
                {
                    ModifierProfileFragment modifier =
                            new ModifierProfileFragment();

                    FragmentTransaction transaction = getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in,
                            R.anim.fade_out,
                            R.anim.fade_in,
                            R.anim.slide_out);
                    transaction.add(R.id.fragment_container, modifier, "Back");
                    transaction.addToBackStack("profile");
                    transaction.commit();

                }

            }
        });
        changerpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ccpnet accounts do not get the password screen; the dialog offers to open the
                // profile completion screen.
                if(type.matches("ccpnet"))
                {
                    showDialogToImporterCompte();

                }else {


                    ChangerPasswordFragment changePassword =
                            new ChangerPasswordFragment();

                    FragmentTransaction transaction = getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in,
                            R.anim.fade_out,
                            R.anim.fade_in,
                            R.anim.slide_out);
                    transaction.add(R.id.fragment_container, changePassword, "Back");
                    transaction.addToBackStack("profile");
                    transaction.commit();

                }

            }
        });


        bio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BiometricManager biometricManager=BiometricManager.from(getContext());
                // canAuthenticate() with no argument reports whether biometric sign-in can be used
                // right now.
                switch (biometricManager.canAuthenticate()) {
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    // Both hardware cases fall through to the same message and open no screen.
                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        showDialog("Périphérique Biométrie n'est pas dispo dans le mobile : « "+
                                "Votre smartphone ne supporte pas cette fonctionnalité. "+"» ");
                        break;
                    case BiometricManager.BIOMETRIC_SUCCESS:
                    // Every other result, including success and cases such as no enrolled
                    // biometrics, opens the identification screen.
                    default:
                        IdentificationBiometricFragment identification =
                                new IdentificationBiometricFragment();

                        FragmentTransaction transaction = getActivity()
                                .getSupportFragmentManager()
                                .beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_in,
                                R.anim.fade_out,
                                R.anim.fade_in,
                                R.anim.slide_out);
                        transaction.add(R.id.fragment_container, identification, "Back");
                        transaction.addToBackStack("profile");
                        transaction.commit();
                        break;
                }

            }
        });
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Logout asks for confirmation first; only the positive button leaves the
                // dashboard.
                IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

                builder.setTitle("Déconnexion");
                builder.setMessage("Voulez vous déconnecter de votre espace ?");

                builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Starts the login screen, then finish() closes the dashboard activity so
                        // Back does not return to it.
                        Intent intent = new Intent(getActivity().getApplication(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();

                    }
                });
                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling just closes the dialog and keeps the user on the profile
                        // screen.
                        dialogInterface.cancel();

                    }
                });

                builder.show();
            }
        });

        // The cast assumes the host is a DashbordActivity; any other host would throw
        // ClassCastException here.
        Toolbar toolbar=((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);

        ImageView bacK=toolbar.findViewById(R.id.logo);
        ImageView partager=toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer=toolbar.findViewById(R.id.filtrer);

        TextView title=toolbar.findViewById(R.id.title_toolbar);

        title.setText("Profil");
       // Filter and share icons belong to other screens and are hidden while the profile is shown.
       filtrer.setVisibility(View.GONE);
        partager.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the title whenever the fragment resumes, so it is not left only to
        // onCreateView.
        Toolbar toolbar=((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title=toolbar.findViewById(R.id.title_toolbar);
        title.setText("Profil");
    }

    /**
     * Shows a message with a single OK button that only closes the dialog.
     */
    public  void showDialog(String message)
    {
        IOSDialog.Builder alertDialogBuilder = new  IOSDialog.Builder(getContext());
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                    }
                });
        alertDialogBuilder.show();
    }
    /**
     * Dialog for ccpnet accounts that try to change their password: "Informations" opens the
     * ccpnet profile screen, "Annuler" dismisses.
     */
    public void showDialogToImporterCompte(){

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage("Vous devrez compléter vos informations pour bénéficier de ce service. ");

        builder.setPositiveButton("Informations", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                modifierProfileCcpnet1 modifier =
                        new modifierProfileCcpnet1();

                FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in,
                        R.anim.fade_out,
                        R.anim.fade_in,
                        R.anim.slide_out);
                transaction.add(R.id.fragment_container, modifier, "Back");
                // This entry is named "home" on the back stack, unlike the "profile" name used by
                // the menu rows, which matters to any pop by name.
                transaction.addToBackStack("home");
                transaction.commit();
            }
        });
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();

    }


}
