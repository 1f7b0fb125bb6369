/*
 * Feeds a list view with the history of SICAV unit values, one row per vlsicavitem showing its
 * date and its value followed by " TND". A row is inflated only when no recycled view is offered.
 * Every call rewrites both text fields, so a reused row never shows stale data.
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

public class EvolutionSicavAdapter extends BaseAdapter {
    ArrayList<vlsicavitem> historiqueArrayList;
    Context context;

    public EvolutionSicavAdapter(Context context, ArrayList<vlsicavitem> historiqueArrayList) {
        this.historiqueArrayList = historiqueArrayList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return historiqueArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return historiqueArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // indexOf returns the first position whose element equals the one at i, so equal entries
        // share one id.
        return historiqueArrayList.indexOf(getItem(i));
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView date, valeur;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            // With a null root, the layout's own root layout attributes are ignored when
            // inflating.
            view = layoutInflater.inflate(R.layout.evolution_sicav_item, null);
        }
        valeur = view.findViewById(R.id.valeur);
        date = view.findViewById(R.id.date);
        date.setText(historiqueArrayList.get(i).getDate());
        valeur.setText(historiqueArrayList.get(i).getValeur() + " TND");
        return view;
    }
}
