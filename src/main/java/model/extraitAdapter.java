/*
 * Renders ExtraitItem entries as rows with a date, a label, a signed and colored amount, and a
 * reference. The sign and color come only from the item's type, while the amount and devise
 * strings are printed as given. Views are looked up on every call, and the row is inflated only
 * when no recycled view is passed in.
 */
package model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tn.poste.myposte.R;

public class extraitAdapter extends BaseAdapter {

    ArrayList<ExtraitItem> extraitArrayList;
    Context context;

    public extraitAdapter(Context context, ArrayList<ExtraitItem> extraitItems) {

        this.extraitArrayList = extraitItems;
        this.context = context;

    }

    @Override
    public int getCount() {
        return extraitArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return extraitArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Gives the first index of an equal item, so repeated items share one id.
        return extraitArrayList.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.extrait_item, null);

        }
        TextView date = convertView.findViewById(R.id.date);
        TextView label = convertView.findViewById(R.id.label);
        TextView montant = convertView.findViewById(R.id.montant_extrait);
        TextView ref = convertView.findViewById(R.id.ref);


        date.setText(extraitArrayList.get(position).getDate());
        label.setText(extraitArrayList.get(position).getLibelle());
        // Only a type exactly equal to MontantCrd counts as a credit; any other value, including
        // an empty one, gets a minus sign and the colorError color. For example, amount 25.000 and
        // devise EUR show as +25.000 EUR in vert for a credit and as -25.000 EUR otherwise. A null
        // type throws.
        if (extraitArrayList.get(position).getType().matches("MontantCrd")) {
            String montantSigne = "+" +extraitArrayList.get(position).getMontant() + " " + extraitArrayList.get(position).getDevise();
            // The color is set on every call so that a recycled row does not keep the previous
            // row's color.
            montant.setTextColor(context.getResources().getColor(R.color.vert));
            montant.setText(montantSigne);
        } else {
            String montantSigne ="-" +extraitArrayList.get(position).getMontant() + " " + extraitArrayList.get(position).getDevise();
            montant.setTextColor(context.getResources().getColor(R.color.colorError));
            montant.setText(montantSigne);
        }

        ref.setText(extraitArrayList.get(position).getReference());
        return convertView;
    }

}
