/*
 * Shows a list of courItem rows, copying the devise, unite, vente and achat text into four
 * TextViews per row. A row view is inflated once and reused whenever the list recycles it.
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

public class courChangeAdapter extends BaseAdapter {

    ArrayList<courItem> cArrayList;
    Context context;

    public courChangeAdapter(Context context, ArrayList<courItem> cArrayList) {

        this.cArrayList = cArrayList;
        this.context = context;

    }

    @Override
    public int getCount() {
        return cArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return cArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses indexOf on the list, so the id is the first position of an equal item and matches
        // position when nothing repeats.
        return cArrayList.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cour_change_item, null);

        }
        TextView unit = convertView.findViewById(R.id.unite);
        TextView devise = convertView.findViewById(R.id.devise);
        TextView vente = convertView.findViewById(R.id.vente);
        TextView achat = convertView.findViewById(R.id.achat);

        // All four fields are overwritten on each call, so a recycled row never keeps values from
        // its earlier position; the strings are shown as given, with no formatting.
        achat.setText(cArrayList.get(position).getAchat());
        vente.setText(cArrayList.get(position).getVente());
        devise.setText(cArrayList.get(position).getDevise());
        unit.setText(cArrayList.get(position).getUnite());


        return convertView;
    }
}
