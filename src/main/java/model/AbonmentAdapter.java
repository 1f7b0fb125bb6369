/*
 * Feeds a list of AbonmentItem objects to a list widget, one row per item, showing its title and a
 * checkbox that mirrors its select flag. Rows are recycled: the first inflation stores a
 * ViewHolder in the view's tag, and later calls reuse it instead of looking the widgets up again.
 * The adapter keeps the caller's list reference, so changes to that list appear after the next
 * refresh.
 */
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

public class AbonmentAdapter extends BaseAdapter {
    Context context;
    ArrayList<AbonmentItem> abonmentArrayList;
    public AbonmentAdapter(Context context, ArrayList<AbonmentItem> abonmentArrayList) {
        this.abonmentArrayList = abonmentArrayList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return abonmentArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return abonmentArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal entry, so an item object stored twice gets the id of its
        // earliest position.
        return abonmentArrayList.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_abonment, null);

            ViewHolder holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.title) ;
            holder.cb= (CheckBox)convertView.findViewById(R.id.radio);
            convertView.setTag(holder);

        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.title.setText(abonmentArrayList.get(position).getTitle());
        // Both branches set the box because a recycled row may still carry the previous item's
        // check state; select must be non-null since it is unboxed here.
        if(abonmentArrayList.get(position).getSelect()) {
            holder.cb.setChecked(true);
        }
        else {
            holder.cb.setChecked(false);




   }

        return convertView;
    }
    public static class ViewHolder {

        TextView title;
        CheckBox cb;

    }
}
