/*
 * Feeds a list view with SICAV order history, one ExtraitSicavItem per row: code, share count,
 * nature, date and two amounts. Each amount gets " TND" appended when present. A null or empty
 * amount shows a single space instead. A row is inflated only when no recycled view is passed, and
 * all six fields are set on every call.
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

public class ExtraitSicavAdapter extends BaseAdapter {
    ArrayList<ExtraitSicavItem> extraitArrayList;
    Context context;

    public ExtraitSicavAdapter(Context context, ArrayList<ExtraitSicavItem> extraitArrayList) {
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
        // Equal entries share the index of the first match as their id.
        return extraitArrayList.indexOf(getItem(i));
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView code, ordervlamount, orderactionamount, ordernature, orderdate, nbraction;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            view = layoutInflater.inflate(R.layout.extrait_sicav_item, null);
        }
        code = view.findViewById(R.id.code);
        nbraction = view.findViewById(R.id.nbraction);
        ordervlamount = view.findViewById(R.id.ordreVLAmount);
        ordernature = view.findViewById(R.id.ordreNature);
        orderactionamount = view.findViewById(R.id.ordreActionAmount);
        orderdate = view.findViewById(R.id.ordreDate);
        String vlamount, actionamount;
        // The null test comes first so matches is never called on null; matches("") is true only
        // for the empty string, so a value of spaces still gets " TND".
        if (extraitArrayList.get(i).getOrdervlamount() == null || extraitArrayList.get(i).getOrdervlamount().matches("")) {
            vlamount = " ";
        } else {
            vlamount = extraitArrayList.get(i).getOrdervlamount() + " TND";
        }

        if (extraitArrayList.get(i).getOrderactionamount() == null || extraitArrayList.get(i).getOrderactionamount().matches("")) {
            actionamount = " ";
        } else {
            actionamount = extraitArrayList.get(i).getOrderactionamount() + " TND";
        }
        // Code, share count, nature and date are shown as stored, with no null or empty handling.
        code.setText(extraitArrayList.get(i).getCode());
        nbraction.setText(extraitArrayList.get(i).getNbraction());

        ordervlamount.setText(vlamount);
        orderactionamount.setText(actionamount);
        ordernature.setText(extraitArrayList.get(i).getOrdernature());

        orderdate.setText(extraitArrayList.get(i).getOrderdate());
        return view;
    }
}
