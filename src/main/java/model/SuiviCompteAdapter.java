/*
 * Turns a list of suivi_compte_item records into rows showing seven text fields: request date,
 * type, appointment date, contact means, pseudo, office and status. Each field is copied to its
 * own TextView, and both the literal text null and the empty string show as blank. No ViewHolder
 * is kept, so every call looks up all seven views again.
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

public class SuiviCompteAdapter extends BaseAdapter {

    ArrayList<suivi_compte_item> cArrayList;
    Context context;

    public SuiviCompteAdapter(Context context, ArrayList<suivi_compte_item> cArrayList) {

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
        // Gives the index of the first equal element, which equals position unless the same item
        // appears earlier in the list.
        return cArrayList.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // A row is inflated only when the list has no recycled view to offer; the null parent
            // leaves the root's XML layout params unapplied.
            convertView = inflater.inflate(R.layout.suivi_ouvrture_compte, null);
        }
        // Each local is named after what it shows; datedemande goes in the view with id date.
        TextView datedemande = convertView.findViewById(R.id.date);
        TextView type = convertView.findViewById(R.id.type);
        TextView daterdv = convertView.findViewById(R.id.daterdv);
        TextView moyencontact = convertView.findViewById(R.id.moyencontact);
        TextView pseudo = convertView.findViewById(R.id.pseudo);
        TextView bureau = convertView.findViewById(R.id.bureau);
        TextView status = convertView.findViewById(R.id.status);
        // Each field test treats the four-letter text null the same as an empty string. In that
        // case setText("") still runs, so a recycled row never keeps the previous record's value;
        // for example, a datedemande of "null" leaves the date view empty. A getter that returns
        // an actual null reference throws here.
        if(cArrayList.get(position).getDatedemande().matches("null")||cArrayList.get(position).getDatedemande().matches("")){
            datedemande.setText("");
        }else{
            datedemande.setText(cArrayList.get(position).getDatedemande());
        }
        if(cArrayList.get(position).getType().matches("null")||cArrayList.get(position).getType().matches("")){
            type.setText("");
        }else{
            type.setText(cArrayList.get(position).getType());
        }
        if(cArrayList.get(position).getDaterdv().matches("null")||cArrayList.get(position).getDaterdv().matches("")){
            daterdv.setText("");
        }else{
            daterdv.setText(cArrayList.get(position).getDaterdv());
        }
        // pseudo is set before moyencontact, unlike the lookup order above; the order has no
        // effect because each field writes only its own view.
        if(cArrayList.get(position).getPseudo().matches("null")||cArrayList.get(position).getPseudo().matches("")){
            pseudo.setText("");
        }else{
            pseudo.setText(cArrayList.get(position).getPseudo());
        }
        if(cArrayList.get(position).getMoyencontact().matches("null")||cArrayList.get(position).getMoyencontact().matches("")){
            moyencontact.setText("");
        }else{
            moyencontact.setText(cArrayList.get(position).getMoyencontact());
        }
        if(cArrayList.get(position).getBureau().matches("null")||cArrayList.get(position).getBureau().matches("")){
            bureau.setText("");
        }else{
            bureau.setText(cArrayList.get(position).getBureau());
        }
        // status follows the same rule, and any other text is shown unchanged.
        if(cArrayList.get(position).getStatus().matches("null")||cArrayList.get(position).getStatus().matches("")){
            status.setText("");
        }else{
            status.setText(cArrayList.get(position).getStatus());
        }




     return convertView;
    }
}
