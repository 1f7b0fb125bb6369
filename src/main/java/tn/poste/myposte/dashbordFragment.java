/*
 * Builds the home dashboard from the "abonne" shared preferences, which hold the subscriber's
 * name, last connection time, notification counts, account type and allowed services. The
 * "*"-separated service list is turned into one "0"/"1" flag per tile, and tiles whose flag stays
 * "0" get a grey background. Each tile's click listener reads its flag: "0" shows a refusal
 * dialog. For the five tiles other than accounts, a "ccpnet" account type shows a dialog leading
 * to the profile-completion screen. Otherwise the service screen is added over fragment_container
 * on the "home" back stack. The toolbar belongs to the host DashbordActivity, so its title is set
 * both here and on each resume.
 */
package tn.poste.myposte;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fragments.AbonnmentFragment;
import fragments.CarteFragment;
import fragments.ChequesFragment;
import fragments.CompteFragment;
import fragments.PlacementFragment;
import fragments.VirementFragment;
import fragments.modifierProfileCcpnet1;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mylibrary.IOSDialog;

public class dashbordFragment extends Fragment {

    public dashbordFragment() {}
    /**
     * One flag per dashboard tile, "1" when the service list grants it. They are fields so the
     * anonymous click listeners can read them after onCreateView returns. Nothing here sets them
     * back to "0", so a flag set once stays "1" for this fragment instance.
     */
    String CONSULTATION ="0";
    String CARTE ="0";
    String CHEQUE ="0";
    String VIREMENT ="0";
    String PLACEMENT ="0";
    String ABONNEMENTS = "0";

    TextView date,nom;


    @Override

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState ) {

        // Inflate the layout
        View v = inflater.inflate(R.layout.home_fragment, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));

        // The cast needs the host to be DashbordActivity; the toolbar and its icons come from the
        // activity layout, not from this fragment's view.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);

        title.setText("Accueil");
        ImageView filter=toolbar.findViewById(R.id.filtrer);
        ImageView liste=toolbar.findViewById(R.id.partager_telecharger);

        date=v.findViewById(R.id.date); //date
        nom=v.findViewById(R.id.nom); //nom

        // Every string key defaults to "" and both booleans to false when absent.
        SharedPreferences pref = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        String  dateConnexion = pref.getString("Dateconnexion", "");
        String  type = pref.getString("type", "");
        String nomabonne = pref.getString("nom", "");
        String  nbpush = pref.getString("nbpush", "");
        Boolean shownotif = pref.getBoolean("shownotif", false);
        String  nbmsg = pref.getString("nbmsg", "");
        Boolean showmessage = pref.getBoolean("showmessage", false);
        // A badge is set only when its show flag is true and the stored count, kept as text,
        // parses to more than zero.
        if(shownotif&& Integer.parseInt(nbpush)>0){


            ((DashbordActivity)getActivity()).setBadgeNotification(nbpush);
        }
        if(showmessage && Integer.parseInt(nbmsg)>0){

            ((DashbordActivity) getActivity()).setBadgeMessage(nbmsg);
        }


        String  service = pref.getString("services", "");
        // split takes a regex, so "*" is escaped to split on the literal star.
        // "CONSULTATION*10003*10004" gives three tokens; an empty string gives one empty token,
        // which matches no service.
        String[] servicestbl = service.split("\\*");
        // A stored literal "null" is treated the same as a missing name and shows nothing.
        if(nomabonne.matches("")|| nomabonne.matches("null")){

            nom.setText("");
        }else{
            nom.setText(nomabonne);
        }

        Log.i("ezez", "onCreateView: "+dateConnexion);
        // With no saved connection time, the current time is formatted in the same "day time"
        // shape, so splitting on the space yields exactly two parts.
        if(dateConnexion.matches("")|| dateConnexion.matches("null") || dateConnexion.equals("null")){

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());  // 24 Hour format
            String currentDate = sdf.format(new Date());

            String[] dateconn =currentDate.split(" ");

            String day = dateconn[0];
            String hour = dateconn[1];

            date.setText(day+" à "+hour);

        }else {

            // The saved value must be a day, one space, then a time with hours and minutes
            // separated by ":". Only hours and minutes are kept, so a saved time "14:05:33"
            // displays as "14:05" after "à".
            String[] dateconn =dateConnexion.split(" ");

            String day = dateconn[0];
            String hours = dateconn[1];
            String[] hour = hours.split(":");
            String heure = hour[0]+":"+hour[1];


            date.setText(day+" à "+heure);

        }


        // The filter and share icons of the shared toolbar are not used on this screen, so they
        // are hidden.
        filter.setVisibility(View.GONE);
        liste.setVisibility(View.GONE);

        // matches compares the whole token, so each code must equal a token exactly: "10003" sets
        // CARTE but "100030" sets nothing. A repeated token only sets the same flag again.
        for(int i=0; i< servicestbl.length;i++){

            if(servicestbl[i].matches("CONSULTATION")){

                CONSULTATION ="1";
            }
            if(servicestbl[i].matches("10003")){

                CARTE ="1";
            }
            if(servicestbl[i].matches("10005")){

                PLACEMENT ="1";
            }

            if(servicestbl[i].matches("10004")){

                VIREMENT ="1";
            }
            if(servicestbl[i].matches("10002")){

                CHEQUE ="1";
            }

            if(servicestbl[i].matches("ABONNEMENT")){

                ABONNEMENTS ="1";
            }


        }

        LinearLayout mes_compte = v.findViewById(R.id.mes_comptes_id);
        LinearLayout carte = v.findViewById(R.id.carte_id);
        LinearLayout chequesid = v.findViewById(R.id.cheques_id);
        LinearLayout virementid = v.findViewById(R.id.virement_id);
        LinearLayout placementid = v.findViewById(R.id.placements_id);
        LinearLayout abonnmentsid = v.findViewById(R.id.abonnments_id);


        // The grey background only marks a tile as unavailable. The tile stays clickable, and its
        // listener shows the refusal dialog instead.
        if(CONSULTATION.matches("0")){

            mes_compte.setBackground( getResources().getDrawable(R.drawable.linear_gris));

        }
        if(CARTE.matches("0")){

            carte.setBackground( getResources().getDrawable(R.drawable.linear_gris));

        }
        if(CHEQUE.matches("0")){

            chequesid.setBackground( getResources().getDrawable(R.drawable.linear_gris));

        }
        if(VIREMENT.matches("0")){

            virementid.setBackground( getResources().getDrawable(R.drawable.linear_gris));

        }
        if(PLACEMENT.matches("0")){

            placementid.setBackground( getResources().getDrawable(R.drawable.linear_gris));

        }
        if(ABONNEMENTS.matches("0")){

            abonnmentsid.setBackground( getResources().getDrawable(R.drawable.linear_gris));

        }

        // The accounts tile checks only its own flag. Unlike the other five tiles, it does not
        // send "ccpnet" accounts to the profile dialog.
        mes_compte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(CONSULTATION.matches("0")){
                    showDialog();
                } else {
                    Fragment myFragment = new CompteFragment();

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.setCustomAnimations( R.anim.slide_in, R.anim.fade_out,
                            R.anim.fade_in, R.anim.slide_out);
                    // add keeps the dashboard under the new screen rather than replacing it. The
                    // "home" back-stack entry lets Back pop it, and the four animations cover
                    // enter, exit, pop-enter and pop-exit.
                    fragmentTransaction
                            .add(R.id.fragment_container, myFragment,"Back")
                            .addToBackStack("home")
                            .commit();
                }

            }
        });






        carte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The order of checks matters. A missing permission is reported before the account
                // type is considered, so a "ccpnet" account without this service sees the refusal
                // dialog, not the profile prompt.
                if(CARTE.matches("0")){
                    showDialog();
                } else if(type.matches("ccpnet")){

                    showDialogToImporterCompte();

                } else {
                    Fragment myFragment = new CarteFragment();

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // This transaction and the cheque, transfer, placement and subscription ones
                    // set no custom animations, unlike the accounts tile.
                    fragmentTransaction.add(R.id.fragment_container, myFragment,"Back").addToBackStack("home").commit();
                }

            }
        });


        chequesid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(CHEQUE.matches("0")){
                    showDialog();
                } else if(type.matches("ccpnet")){

                    showDialogToImporterCompte();

                } else {
                    Fragment myFragment = new ChequesFragment();

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.add(R.id.fragment_container, myFragment,"Back").addToBackStack("home").commit();
                }

            }
        });


        virementid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(VIREMENT.matches("0")){
                    showDialog();
                } else if(type.matches("ccpnet")){
                    showDialogToImporterCompte();
                } else {
                    Fragment myFragment = new VirementFragment();

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.add(R.id.fragment_container, myFragment,"Back").addToBackStack("home").commit();
                }

            }
        });



        placementid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(PLACEMENT.matches("0")){
                    showDialog();
                } else if(type.matches("ccpnet")){

                    showDialogToImporterCompte();

                } else {
                    Fragment myFragment = new PlacementFragment();

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.add(R.id.fragment_container, myFragment,"Back").addToBackStack("home").commit();
                }

            }
        });


        abonnmentsid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(ABONNEMENTS.matches("0")){
                    showDialog();
                } else if(type.matches("ccpnet")){

                    showDialogToImporterCompte();

                } else {
                    Fragment myFragment = new AbonnmentFragment();

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.add(R.id.fragment_container, myFragment,"Back").addToBackStack("home").commit();
                }

            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity's toolbar title is set back to "Accueil" each time this fragment resumes,
        // since the toolbar is not part of this fragment's view.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Accueil");
    }

    /**
     * Shown for any tile whose service flag is "0"; it only informs and has one button that closes
     * it.
     */
    public void showDialog() {
        IOSDialog.Builder alertDialogBuilder = new IOSDialog.Builder(getContext());
        alertDialogBuilder.setMessage("Vous n'êtes pas autorisé à accéder à ce service");

        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });

        alertDialogBuilder.show();
    }

    /**
     * Shown to "ccpnet" accounts on an authorised tile other than accounts. "Informations" opens
     * the profile-completion screen, and "Annuler" closes the dialog without navigating.
     */
    public void showDialogToImporterCompte() {
        IOSDialog.Builder alertDialogBuilder = new IOSDialog.Builder(getContext());
        alertDialogBuilder.setMessage("Vous devrez compléter vos informations pour bénéficier de ce service. ");

        alertDialogBuilder.setPositiveButton("Informations",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Fragment myFragment = new modifierProfileCcpnet1();
                        // Uses the activity's support fragment manager instead of this fragment's
                        // getFragmentManager, with the same container, tag, back-stack name and
                        // animations as the accounts tile.
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out,
                                R.anim.fade_in, R.anim.slide_out);
                        fragmentTransaction.add(R.id.fragment_container, myFragment, "Back").addToBackStack("home").commit();
                    }
                });

        alertDialogBuilder.setNegativeButton("Annuler",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.show();
    }


}
