/*
 * Builds one row per virementenregistrer record from the list. Each row shows the record's
 * template id, beneficiary name and beneficiary RIB, with a checkbox that reflects the record's
 * select flag. Views are looked up by id on every call instead of through a cached holder.
 */
package model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class VirementEnregistrerAdapter extends BaseAdapter {

    /**
     * Held by reference, so toggling an item's flag through setSelect changes what its checkbox
     * shows the next time that row is bound.
     */
    ArrayList<virementenregistrer> virementenregistrerArrayList;
    Context context;

    public VirementEnregistrerAdapter(Context context, ArrayList<virementenregistrer> virementenregistrerArrayList, Activity activity) {

        this.virementenregistrerArrayList = virementenregistrerArrayList;
        this.context = context;

    }

    @Override
    public int getCount() {
        return virementenregistrerArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return virementenregistrerArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the first index holding an equal element, which is position for lists without
        // repeated items.
        return virementenregistrerArrayList.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // Created only when no recycled view is given; otherwise the existing row's views are
            // rebound below.
            convertView = inflater.inflate(R.layout.item_virement_enregistrer, null);
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("abonne", Context.MODE_PRIVATE);
        java.security.PublicKey MachinePublicKey = RSA.getPublicKey();
        java.security.PrivateKey MachinePrivateKey = RSA.getPrivateKey();
        String CodeABonner = sharedPreferences.getString("CodeAbonne", "");
        String SessionId = sharedPreferences.getString("IDSession", "");
        TextView libelle = convertView.findViewById(R.id.libelle);
        TextView nom = convertView.findViewById(R.id.nom);
        TextView rib = convertView.findViewById(R.id.rib);
        CheckBox checkBox = convertView.findViewById(R.id.radio);
        // The libelle view shows getIdtemplate, not a separate label field.
        libelle.setText(virementenregistrerArrayList.get(position).getIdtemplate());
        nom.setText(virementenregistrerArrayList.get(position).getNombenificaire());
        rib.setText(virementenregistrerArrayList.get(position).getRibbenifecaire());
        // select is a Boolean that is unboxed here, so a record built with a null select throws;
        // both branches write the checkbox so that a recycled row takes the current record's
        // state.
        if(virementenregistrerArrayList.get(position).getSelect()){
            checkBox.setChecked(true);
        }else{
            checkBox.setChecked(false);
        }
        return convertView;
    }
}
