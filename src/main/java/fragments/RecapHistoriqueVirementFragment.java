/*
 * Shows a read-only detail view of one past transfer, built only from the arguments Bundle given
 * to the fragment. Each value is copied into a String field and then written to its TextView. The
 * IBAN and BIC rows are hidden together when either value is empty or "-". The hosting
 * DashbordActivity toolbar gets the detail title on creation and on every resume.
 */
package fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.R;

public class RecapHistoriqueVirementFragment extends Fragment {
    /**
     * Row containers hidden or shown as a pair by the IBAN/BIC check.
     */
    LinearLayout iban_bloc,bic_bloc;
    TextView ribt,nomt,ribbt,ibant,bict,bankt,montantt,motift,etat,referencet,datet;
    /**
     * Empty defaults mean that with no arguments every TextView is set to empty text, and the
     * amount shows only a space.
     */
    String montant="",rib="",devise="",mtf="",date ="";
       String   banque_benificaire="";
     String   bick_benificaire="";
     String    rib_benificaire="";
       String nom_benificaire="";
       String  iban_beneficaire="";



    Bundle bundle;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view=inflater.inflate(R.layout.recap_historique_virement_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        Toolbar toolbar=((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title=toolbar.findViewById(R.id.title_toolbar);
        title.setText("Détail transaction");

        SharedPreferences sp=getActivity().getSharedPreferences("abonne",Context.MODE_PRIVATE);

        sp.getString("CodeAbonne","");

        sp.getString("IDSession","");

        ribt=view.findViewById(R.id.rib);
        nomt=view.findViewById(R.id.nombenif);
        ribbt=view.findViewById(R.id.ribbenif);
        ibant=view.findViewById(R.id.iban);
        bict=view.findViewById(R.id.bic);
        bankt=view.findViewById(R.id.banque);
        montantt=view.findViewById(R.id.montant);
        motift=view.findViewById(R.id.motif);
        referencet=view.findViewById(R.id.reference);
        datet=view.findViewById(R.id.date);
        iban_bloc=view.findViewById(R.id.iban_bloc);
        bic_bloc=view.findViewById(R.id.bic_bloc);


        etat=view.findViewById(R.id.etat);
        // getArguments() is null when the fragment was created without a Bundle; then only the
        // defaults are shown.
        bundle=getArguments();
        if(bundle!=null){
            rib=bundle.getString("rib");
            bundle.getString("portable");
            montant=bundle.getString("montant");
            devise=bundle.getString("devise");
            rib_benificaire=bundle.getString("rib_benificaire");
            mtf=bundle.getString("motif");
            banque_benificaire =bundle.getString("bank_benificaire");

            nom_benificaire=bundle.getString("nom_benificaire");

            bick_benificaire=bundle.getString("bick_benificaire");
            date =bundle.getString("date");

            iban_beneficaire=bundle.getString("iban_benificaire");
            // Reference and status go straight to their views and are not kept in fields.
            referencet.setText(bundle.getString("reference"));


            etat.setText(bundle.getString("etat"));


            // matches("") is true only for an empty string. If either value is "" or "-", both
            // rows are hidden, so an IBAN with a missing BIC is not shown.
            if(iban_beneficaire.matches("")|| iban_beneficaire.matches("-")||bick_benificaire.matches("")||bick_benificaire.matches("-"))
            {
                iban_bloc.setVisibility(View.GONE);
                bic_bloc.setVisibility(View.GONE);
            }else
            {
                iban_bloc.setVisibility(View.VISIBLE);
                bic_bloc.setVisibility(View.VISIBLE);
            }

        }

        ribt.setText(rib);

        ribbt.setText( rib_benificaire);
        nomt.setText(nom_benificaire);

        bict.setText( bick_benificaire);
        ibant.setText( iban_beneficaire);

        bankt.setText( banque_benificaire);

        motift.setText(mtf);

        // Amount and currency are joined with a space, e.g. "150.000" and "TND" give "150.000
        // TND".
        String montt=montant+" "+devise;
        montantt.setText(montt);
        datet.setText(date);




        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the host is a DashbordActivity, as in onCreateView.
        Toolbar toolbar=((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title=toolbar.findViewById(R.id.title_toolbar);
        title.setText(" Détail transaction");
    }
}
