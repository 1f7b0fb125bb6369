/*
 * Shows one account operation from the fragment arguments: sequence, reference, value and
 * operation dates, amount with currency, beneficiary, label and whether it was debited or
 * credited. It sets the shared toolbar title and hides the filter and share icons. onResume
 * restores only the title.
 */
package fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.R;

public class DetailExtraitCompte extends Fragment {
    TextView sequence,reference,montant,beneficaire,dateoperation,libelle,datevaleur,type;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.detail_extrait_compte_fragment,container,false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        sequence=view.findViewById(R.id.sequence);
        reference=view.findViewById(R.id.reference);
        datevaleur=view.findViewById(R.id.datevaleur);
        montant=view.findViewById(R.id.montant);
        beneficaire=view.findViewById(R.id.beneficaire);
        libelle=view.findViewById(R.id.libelle);
        dateoperation=view.findViewById(R.id.dateoperation);
        type=view.findViewById(R.id.type);
        Toolbar toolbar=((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView titl= toolbar.findViewById(R.id.title_toolbar);
        SharedPreferences preferences = null;
        preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        String code=preferences.getString("CodeAbonne", "");
        String session=preferences.getString("IDSession", "");
        Bundle bundle = this .getArguments();
        if(bundle != null){
            sequence.setText(bundle.getString("sequence"));
            reference.setText(bundle.getString("reference"));
            datevaleur.setText(bundle.getString("datevaleur"));
            // Amount and currency are joined with a space, e.g. "100" and "D" give "100 D"; a
            // missing key appears as the text "null".
            String montanttxt=bundle.getString("montant")+" "+bundle.getString("devise");
            montant.setText(montanttxt);
            String beneficiairetxt=bundle.getString("Benificiare");
            // A missing beneficiary and the literal text "null" both show as blank.
            if (beneficiairetxt == null || beneficiairetxt.matches("null")){
                beneficaire.setText("");
            }else{
                beneficaire.setText(bundle.getString("Benificiare"));
            }
            libelle.setText(bundle.getString("libelle"));
            dateoperation.setText(bundle.getString("date"));
            // Only "MontantDeb" means debit; any other type string is shown as credited.
            if(bundle.getString("type").matches("MontantDeb")){
                type.setText("Montant Débité");
            }else{
                type.setText("Montant Crédité");
            }
        }
        ImageView logo=toolbar.findViewById(R.id.logo);
        ImageView partager=toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer=toolbar.findViewById(R.id.filtrer);
        titl.setText("Détails opération");
        // Hides the filter and share icons on the shared toolbar; nothing in this fragment shows
        // them again.
        filtrer.setVisibility(View.GONE);
        partager.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        // Resets the title on resume, since other fragments write to the same toolbar.
        super.onResume();
        Toolbar toolbar=((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView titl= toolbar.findViewById(R.id.title_toolbar);
        titl.setText("Détails opération");
    }
}
