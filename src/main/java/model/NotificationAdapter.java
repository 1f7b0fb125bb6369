package model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tn.poste.myposte.R;

/**
 * Adapter for notification rows, bound to the caller's list without copying it.
 */
public class NotificationAdapter extends BaseAdapter {

    Context context;


    ArrayList<NotificationItem> BeneficiareArrayList;


    public NotificationAdapter(Context context, ArrayList<NotificationItem> BeneficiareArrayList) {
        this.BeneficiareArrayList = BeneficiareArrayList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return BeneficiareArrayList.size();
    }

    @Override
    public Object getItem(int pos) {
        return BeneficiareArrayList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The index of the first equal element. With Object equality this equals pos for distinct
        // items.
        return BeneficiareArrayList.indexOf(getItem(pos));
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Inflate only when nothing is recycled. Since rows are reused, all four texts are set on
        // every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_notification, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView description = (TextView) convertView.findViewById(R.id.description);
        TextView date = (TextView) convertView.findViewById(R.id.date);
        TextView time = (TextView) convertView.findViewById(R.id.time);


        // Date and time go to separate views and are shown exactly as stored.
        title.setText(BeneficiareArrayList.get(pos).getTitle());

        description.setText(BeneficiareArrayList.get(pos).getDescription());
        date.setText(BeneficiareArrayList.get(pos).getDate());
        time.setText(BeneficiareArrayList.get(pos).getTime());



        return convertView;
    }


}
