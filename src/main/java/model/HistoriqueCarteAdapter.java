/*
 * Shows card-history records in a list view: getView inflates or reuses a row and fills its five
 * text views from the record at that position. The list given to the constructor is held by
 * reference and read by index in every method.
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

public class HistoriqueCarteAdapter extends BaseAdapter {

    Context context;


    ArrayList<HistoriqueCarteItem> historiqueCarteArrayList;



    public HistoriqueCarteAdapter(Context context, ArrayList<HistoriqueCarteItem> historiqueCarteArrayList) {
        this.historiqueCarteArrayList = historiqueCarteArrayList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return historiqueCarteArrayList.size();
    }

    @Override
    public Object getItem(int pos) {
        return historiqueCarteArrayList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Index of the first element equal to the item at pos; HistoriqueCarteItem has no equals
        // override, so this matches by identity and is pos unless the same object appears earlier
        // in the list.
        return historiqueCarteArrayList.indexOf(getItem(pos));
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Only new rows are inflated; recycled rows are refilled below, so each setText must run
        // for every record to clear the previous one.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.historique_carte_item, null);
        }

        TextView date = convertView.findViewById(R.id.date);
        TextView reference = convertView.findViewById(R.id.reference);
        TextView compte = convertView.findViewById(R.id.compte);
        TextView type = convertView.findViewById(R.id.type);
        TextView etat = convertView.findViewById(R.id.status);

        date.setText(historiqueCarteArrayList.get(pos).getDate());
        reference.setText(historiqueCarteArrayList.get(pos).getReference());
        compte.setText(historiqueCarteArrayList.get(pos).getCompte());

        // matches needs the whole string to be exactly 1, so type 1 shows as Visa Electron while
        // 10 or any other code is shown unchanged.
        if (historiqueCarteArrayList.get(pos).getType().matches("1")){
            type.setText("Visa Electron");
        }
        else {
            type.setText(historiqueCarteArrayList.get(pos).getType());
        }

        etat.setText(historiqueCarteArrayList.get(pos).getEtat());




        return convertView;
    }





}
