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

/**
 * List adapter for BenificaireItem rows: a label, a type-bank line, either RIB or IBAN and BIC,
 * and a checkbox that mirrors the item's select flag.
 */
public class SelectBenificaireAdapter extends BaseAdapter {

    ArrayList<BenificaireItem> BeneficiareArrayList;
    Context context;

    public SelectBenificaireAdapter(Context context, ArrayList<BenificaireItem> virementenregistrerArrayList) {

        this.BeneficiareArrayList = virementenregistrerArrayList;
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
        // The id is the index of the first equal element, so an item listed twice gives both rows
        // the earlier index.
        return BeneficiareArrayList.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_ajouter_benificaire, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.libelle = (TextView) convertView.findViewById(R.id.nom);
            viewHolder.banque = (TextView) convertView.findViewById(R.id.bank);
            viewHolder.bic = (TextView) convertView.findViewById(R.id.bic);
            viewHolder.rib = (TextView) convertView.findViewById(R.id.rib);
            viewHolder.type = (TextView) convertView.findViewById(R.id.type);
            viewHolder.cb = (CheckBox) convertView.findViewById(R.id.radio);
            convertView.setTag(viewHolder);
        }
        // The holder is read from the tag on every call, including recycled rows. Each view below
        // is set in every branch; leaving one out would show the previous row's text, visibility
        // or check state.
        ViewHolder HH = (ViewHolder) convertView.getTag();
        String c = "";
        // Type "NATIONAL" with bank "B" gives "NATIONAL-B".
        c += BeneficiareArrayList.get(position).getType() +
                "-" + BeneficiareArrayList.get(position).getBank();
        HH.libelle.setText(BeneficiareArrayList.get(position).getLibelle());
        HH.type.setText(c);
        // The bank view always stays hidden; the bank name appears only in the type line.
        HH.banque.setVisibility(View.GONE);
        // matches requires the whole string to equal NATIONAL. Any other value, including a
        // different case, takes the IBAN and BIC branch. getType() must not return null.
        if (BeneficiareArrayList.get(position).getType().matches("NATIONAL")) {
            HH.bic.setVisibility(View.GONE);

            HH.rib.setVisibility(View.VISIBLE);
            String c0 = "RIB : " + BeneficiareArrayList.get(position).getRib();
            HH.rib.setText(c0);
        } else {
            HH.bic.setVisibility(View.VISIBLE);

            HH.rib.setVisibility(View.VISIBLE);
            String c0 = "IBAN : " + BeneficiareArrayList.get(position).getIban();
            String c1 = "BIC Banque : " + BeneficiareArrayList.get(position).getBic();
            HH.rib.setText(c0);
            HH.bic.setText(c1);
        }
        if (BeneficiareArrayList.get(position).getSelect()) {
            HH.cb.setChecked(true);
        } else {
            HH.cb.setChecked(false);
        }
        return convertView;
    }

    public static class ViewHolder {
        CheckBox cb;
        TextView libelle;
        TextView banque;
        TextView bic;
        TextView rib;
        TextView type;
    }
}
