/*
 * Feeds a list widget with one row per beneficiary from the supplied list, showing a name, a
 * type-bank label, an account identifier and a selection checkbox. Rows are recycled through a
 * ViewHolder stored as the view's tag, so lookups by id happen only when a row is first inflated.
 * The list is held by reference, so edits to it show once the adapter's data change is notified.
 */
package model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import tn.poste.myposte.R;

public class SelectBenificaireAdapter extends BaseAdapter {

    /**
     * Shared by reference with the caller; every position passed to the adapter methods must be
     * within its bounds.
     */
    ArrayList<BenificaireItem> BeneficiareArrayList;
    Context context;

    public SelectBenificaireAdapter(Context context, ArrayList<BenificaireItem> beneficiaires) {

        this.BeneficiareArrayList = beneficiaires;
        this.context = context;

    }

    @Override
    public int getCount() {
        return BeneficiareArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return BeneficiareArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first matching position, so for distinct items the id equals
        // position, while an item present twice gets the id of its first occurrence.
        return BeneficiareArrayList.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // A null parent means the root's layout_* attributes from the XML are not applied; the
            // holder is built only here and attached as the tag for later reuse.
            convertView = inflater.inflate(R.layout.item_ajouter_benificaire, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.libelle = convertView.findViewById(R.id.nom);
            viewHolder.banque = convertView.findViewById(R.id.bank);
            viewHolder.bic = convertView.findViewById(R.id.bic);
            viewHolder.rib = convertView.findViewById(R.id.rib);
            viewHolder.type = convertView.findViewById(R.id.type);
            viewHolder.cb = (CheckBox) convertView.findViewById(R.id.radio);
            convertView.setTag(viewHolder);
        }
        // A recycled convertView already carries the holder set when it was first inflated.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        String typeBanque = "";
        // For example, type "NATIONAL" and bank "B1" give the label "NATIONAL-B1".
        typeBanque += BeneficiareArrayList.get(position).getType() +
                "-" + BeneficiareArrayList.get(position).getBank();
        holder.libelle.setText(BeneficiareArrayList.get(position).getLibelle());
        holder.type.setText(typeBanque);
        // Visibility is set on every call in both branches because a recycled row may still show
        // the state left by a row of the other type.
        holder.banque.setVisibility(View.GONE);
        // matches tests a regular expression against the whole string, and this pattern has no
        // special characters, so only the exact text NATIONAL takes this branch; any other type,
        // including lowercase, shows IBAN and BIC. A null type throws.
        if (BeneficiareArrayList.get(position).getType().matches("NATIONAL")) {
            holder.bic.setVisibility(View.GONE);

            holder.rib.setVisibility(View.VISIBLE);
            String ribText = "RIB : " + BeneficiareArrayList.get(position).getRib();
            holder.rib.setText(ribText);
        } else {
            holder.bic.setVisibility(View.VISIBLE);

            holder.rib.setVisibility(View.VISIBLE);
            String ibanText = "IBAN : " + BeneficiareArrayList.get(position).getIban();
            String bicText = "BIC Banque : " + BeneficiareArrayList.get(position).getBic();
            holder.rib.setText(ibanText);
            holder.bic.setText(bicText);
        }
        // The checked state is written both ways so that a recycled checkbox does not keep the
        // previous row's state.
        if (BeneficiareArrayList.get(position).getSelect()) {
            holder.cb.setChecked(true);
        } else {
            holder.cb.setChecked(false);
        }
        return convertView;
    }

    /**
     * Caches the row's child views; cb is the view with id radio, and getView always hides banque.
     */
    public static class ViewHolder {
        CheckBox cb;
        TextView libelle;
        TextView banque;
        TextView bic;
        TextView rib;
        TextView type;
    }
}
