/*
 * Lists post offices, agencies and cash machines, one row per BureauDabItem, turning short type
 * codes into readable labels. Each row shows name, address, postal code, state and distance, with
 * the state colored green when open and red otherwise. Rows are recycled without a holder, so
 * every widget is looked up on each call.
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

public class BureauDabAdapter extends BaseAdapter {
    Context context;
    ArrayList<BureauDabItem> bureauArrayList;

    public BureauDabAdapter(Context context, ArrayList<BureauDabItem> bureauArrayList) {
        this.bureauArrayList = bureauArrayList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return bureauArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return bureauArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return bureauArrayList.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bureau_dab_item, null);
        }
        TextView nom = convertView.findViewById(R.id.nom);
        TextView adresse = convertView.findViewById(R.id.adresse);
        TextView code = convertView.findViewById(R.id.code);
        TextView type = convertView.findViewById(R.id.type);
        TextView etat = convertView.findViewById(R.id.etat);
        TextView distance = convertView.findViewById(R.id.distance);
        String nom_ = bureauArrayList.get(position).getNom();
        String adresse_ = bureauArrayList.get(position).getAdresse();
        // Code 1000, for example, is shown as Code Postal 1000.
        String code_postal = "Code Postal " + bureauArrayList.get(position).getCode();

        String type_ = bureauArrayList.get(position).getType();
        String etat_ =  bureauArrayList.get(position).getEtat();

        String dist=bureauArrayList.get(position).getDistance();
        String dist_="";
        // Only a nonempty distance gets a unit: 2.5 becomes 2.5 KM, while an empty string leaves
        // the field blank; distance must be non-null.
        if (dist.matches("") == false)
            dist_=bureauArrayList.get(position).getDistance()+" KM";

        nom.setText(nom_);
        adresse.setText(adresse_);
        code.setText(code_postal);
       // Each code must match exactly; an unknown code clears the label so a recycled row keeps no
       // old text.
       if ( type_.matches("BP"))
       {
            type.setText("Bureau de Poste");           }
       else if ( type_.matches("AR"))
        {
            type.setText("Agence Rapid Poste");
         }
       else if ( type_.matches( "DAB"))
        {
            type.setText("Distributeur Postal");
        }
       else if ( type_.matches("AC"))
        {
            type.setText("Agence Poste Coli");
         }
        else if ( type_.matches("DR"))
        {
            type.setText("Direction Régional");
        }
        else if ( type_.matches("CF"))
        {
            type.setText("CEF");
        }

  else  type.setText("");

        etat.setText(etat_);


        // The color is set in both branches for the same reason; only the exact value OUVERT
        // counts as open.
        if (etat_.matches("OUVERT"))
            etat.setTextColor(context.getResources().getColor(R.color.vertClair));
            else
            etat.setTextColor(context.getResources().getColor(R.color.rougeClair));

        distance.setText(dist_);
        return convertView ;
    }
}
