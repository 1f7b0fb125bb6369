/*
 * Shows chequebook-history records in a list view, filling the reference, etat, date and bureau
 * text views of a reused or newly inflated row from the record at each position. The list given to
 * the constructor is kept by reference and indexed by every method.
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

public class HistoriqueChequeAdapter extends BaseAdapter {

    Context context;


    ArrayList<HistoriqueChequeItem> chequeArrayList;



    public HistoriqueChequeAdapter(Context context, ArrayList<HistoriqueChequeItem> chequeArrayList) {
        this.chequeArrayList = chequeArrayList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return chequeArrayList.size();
    }

    @Override
    public Object getItem(int pos) {
        return chequeArrayList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Index of the first element equal to this item; HistoriqueChequeItem has no equals
        // override, so this is identity and normally equals pos.
        return chequeArrayList.indexOf(getItem(pos));
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Rows are inflated from historique_chequier_item_2 only when nothing is recycled; all
        // four fields are then rewritten, clearing the prior record.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.historique_chequier_item_2, null);
        }

        // The reference value is shown in the view with id reference, held here as reference.
        TextView reference = convertView.findViewById(R.id.reference);
        TextView etat = convertView.findViewById(R.id.etat);
        TextView date = convertView.findViewById(R.id.date);
        TextView bureau = convertView.findViewById(R.id.bureau);

        reference.setText(chequeArrayList.get(pos).getReference());
        etat.setText(chequeArrayList.get(pos).getEtat());
        date.setText(chequeArrayList.get(pos).getDate());
        bureau.setText(chequeArrayList.get(pos).getBureau());



        return convertView;
    }


}
