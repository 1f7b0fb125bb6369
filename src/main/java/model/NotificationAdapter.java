/*
 * Shows notifications in a list view, filling the title, description, date and time text views of
 * a new or recycled row from the record at each position. The list given to the constructor is
 * held by reference and read by index.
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

public class NotificationAdapter extends BaseAdapter {

    Context context;


    ArrayList<NotificationItem> notificationArrayList;


    public NotificationAdapter(Context context, ArrayList<NotificationItem> notificationArrayList) {
        this.notificationArrayList = notificationArrayList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return notificationArrayList.size();
    }

    @Override
    public Object getItem(int pos) {
        return notificationArrayList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Index of the first element equal to the item at pos; with equal duplicates in the list
        // it can be lower than pos.
        return notificationArrayList.indexOf(getItem(pos));
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Rows are inflated only when nothing is recycled; all four fields are rewritten below,
        // clearing the prior notification.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_notification, null);
        }

        TextView title = convertView.findViewById(R.id.title);
        TextView description = convertView.findViewById(R.id.description);
        TextView date = convertView.findViewById(R.id.date);
        TextView time = convertView.findViewById(R.id.time);


        title.setText(notificationArrayList.get(pos).getTitle());

        description.setText(notificationArrayList.get(pos).getDescription());
        date.setText(notificationArrayList.get(pos).getDate());
        time.setText(notificationArrayList.get(pos).getTime());



        return convertView;
    }


}
