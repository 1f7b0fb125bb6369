/*
 * Shows transfer-history records in a list view and opens a detail screen when a row's detail area
 * is tapped. getView fills six text views from the record at pos. It also attaches a listener that
 * copies twelve fields of that record into a Bundle, sets it as the arguments of a new
 * RecapHistoriqueVirementFragment and hands the fragment to pushFragment. pushFragment adds it
 * over the host activity's fragment container with a back-stack entry, so Back returns to the
 * list.
 */
package model;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import fragments.RecapHistoriqueVirementFragment;

import java.util.ArrayList;

import tn.poste.myposte.R;

public class HistoriqueVirementAdapter extends BaseAdapter {

    Context context;


    ArrayList<HistoriqueVirementItem> historiqueVirementArrayList;



    public HistoriqueVirementAdapter(Context context, ArrayList<HistoriqueVirementItem> historiqueVirementArrayList) {
        this.historiqueVirementArrayList = historiqueVirementArrayList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return historiqueVirementArrayList.size();
    }

    @Override
    public Object getItem(int pos) {
        return historiqueVirementArrayList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Index of the first element equal to this item; HistoriqueVirementItem has no equals
        // override, so this is identity and is pos unless the object recurs earlier.
        return historiqueVirementArrayList.indexOf(getItem(pos));
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        if (convertView == null) {
            convertView = inflater.inflate(R.layout.historique_virement_item, null);
        }


        TextView nom = convertView.findViewById(R.id.nom);
        TextView reference = convertView.findViewById(R.id.reference);
        TextView rib = convertView.findViewById(R.id.rib);
        TextView montant = convertView.findViewById(R.id.montant);
        TextView date = convertView.findViewById(R.id.date);
        TextView etat = convertView.findViewById(R.id.etat);

        LinearLayout detail = convertView.findViewById(R.id.detail);


        // A new listener replaces the old one on every bind, so a recycled row opens the record at
        // its current pos; the list is read at click time, so later edits to it are reflected.
        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Bundle bundle = new Bundle();
                // The key rib carries the record's idClient and reference below carries its id,
                // matching what the row shows in its rib and reference views.
                bundle.putString("rib", historiqueVirementArrayList.get(pos).getIdClient());

                bundle.putString("montant", historiqueVirementArrayList.get(pos).getMontant());
                bundle.putString("devise", historiqueVirementArrayList.get(pos).getDevise());
                bundle.putString("rib_benificaire", historiqueVirementArrayList.get(pos).getRibbenificaire());
                bundle.putString("motif", historiqueVirementArrayList.get(pos).getMotif());
                bundle.putString("bank_benificaire", historiqueVirementArrayList.get(pos).getBank());
                bundle.putString("nom_benificaire", historiqueVirementArrayList.get(pos).getNomBenificaire());
                bundle.putString("bick_benificaire", historiqueVirementArrayList.get(pos).getBic());
                bundle.putString("date", historiqueVirementArrayList.get(pos).getDate());
                bundle.putString("iban_benificaire", historiqueVirementArrayList.get(pos).getIbanbenificaire());
                bundle.putString("reference", historiqueVirementArrayList.get(pos).getId());
                bundle.putString("etat", historiqueVirementArrayList.get(pos).getEtat());
                Fragment fragment = new RecapHistoriqueVirementFragment();
                fragment.setArguments(bundle);




                pushFragment(fragment,context);





            }
        });






        nom.setText(historiqueVirementArrayList.get(pos).getNomBenificaire());
        // Amount and currency are joined with one space, e.g. 100 and USD give 100 USD.
        montant.setText(historiqueVirementArrayList.get(pos).getMontant()+" "+historiqueVirementArrayList.get(pos).getDevise());
        reference.setText(historiqueVirementArrayList.get(pos).getId());
        rib.setText(historiqueVirementArrayList.get(pos).getIdClient());
        date.setText(historiqueVirementArrayList.get(pos).getDate());
        etat.setText(historiqueVirementArrayList.get(pos).getEtat());


        return convertView;
    }
    public void pushFragment(Fragment fragment, Context context) {

        // The context must be a FragmentActivity or the cast throws ClassCastException; getView
        // passes the constructor's context here.
        FragmentTransaction ft = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();

        // add keeps the list fragment in place beneath the recap one, and the back-stack entry
        // named home lets Back pop the recap and reveal the list again.
        ft.add(R.id.fragment_container, fragment);
        ft.addToBackStack("home");
        ft.commit();


    }




}
