/*
 * Feeds a list view with card statement lines, one ItemExtraitCarte per row: date and time, label
 * with detail, signed amount with currency, and authorization reference. A recycled row is reused
 * when offered. Every field and the amount colour are set on each call, so no earlier row's colour
 * carries over.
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

public class ExtraitCarteAdapter extends BaseAdapter {
    ArrayList<ItemExtraitCarte> extraitArrayList;
    Context context;

    public ExtraitCarteAdapter(Context context, ArrayList<ItemExtraitCarte> extraitArrayList) {
        this.extraitArrayList = extraitArrayList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return extraitArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return extraitArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Equal entries get the id of the first match, since indexOf stops there.
        return extraitArrayList.indexOf(getItem(i));
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView date, label, montant,ref;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            view = layoutInflater.inflate(R.layout.extrait_carte_item, null);
        }
        date = view.findViewById(R.id.date);
        label = view.findViewById(R.id.label);
        montant = view.findViewById(R.id.montant_extrait);
        ref=view.findViewById(R.id.ref);
        date.setText(extraitArrayList.get(i).getDate()+" "+extraitArrayList.get(i).getHeure());
        label.setText(extraitArrayList.get(i).getLibelle()+" - "+extraitArrayList.get(i).getDetail());
        // Example: montant "+25.000" with devise "TND" gives "+25.000 TND" in green; "-25.000" or
        // an unsigned "25.000" is shown in red.
        String montantDevise = extraitArrayList.get(i).getMontant()+" "+extraitArrayList.get(i).getDevise();
        // Credits start with '+' and are shown in green, everything else in red
        String signe = extraitArrayList.get(i).getMontant().substring(0,1);
        // The regex "\\+" matches a lone plus sign only; an empty montant throws from substring
        // before this test.
        if (signe.matches("\\+")) {
            montant.setTextColor(context.getResources().getColor(R.color.vert));
        } else {

            montant.setTextColor(context.getResources().getColor(R.color.colorError));
        }
        montant.setText(montantDevise);
        ref.setText(extraitArrayList.get(i).getAutorisation());
        return view;
    }
}
