/*
 * Lists imported accounts, each row showing nature and rib text plus two images decoded from
 * Base64 strings and loaded with Glide. A remove button deletes the row's entry from the shared
 * list and passes the shortened list to the owning ListeImporterCompte fragment through setaction.
 * It then calls notifyDataSetChanged so the view rebinds from the new list.
 */
package model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import fragments.ListeImporterCompte;

import java.util.ArrayList;

import tn.poste.myposte.R;

public class ImporterAdapter extends BaseAdapter {

    Context context;


    ArrayList<ImporterCompteItem> ImporterArrayList;
    ListeImporterCompte fragment;



    public ImporterAdapter(Context context, ArrayList<ImporterCompteItem> ImporterArrayList, ListeImporterCompte fragment) {
        this.ImporterArrayList = ImporterArrayList;
        this.context = context;
        this.fragment = fragment;

    }

    @Override
    public int getCount() {
        return ImporterArrayList.size();
    }

    @Override
    public Object getItem(int pos) {
        return ImporterArrayList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return ImporterArrayList.indexOf(getItem(pos));
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        if (convertView == null) {
            convertView = inflater.inflate(R.layout.importer_item, null);
        }

        TextView nature = convertView.findViewById(R.id.nature);
        Button remove = convertView.findViewById(R.id.remove);
        TextView rib = convertView.findViewById(R.id.rib);
        ImageView compteimg = convertView.findViewById(R.id.compteimg);
        ImageView selfieimg = convertView.findViewById(R.id.selfieimg);


        // Each bind decodes both Base64 strings with DEFAULT flags into byte arrays; Glide loads
        // them scaled with fitCenter into the two image views, so a recycled row gets its images
        // replaced.
        byte[] imageBytesCompte = Base64.decode(ImporterArrayList.get(pos).getImgcompte(), Base64.DEFAULT);
        byte[] imageBytesSelfie = Base64.decode(ImporterArrayList.get(pos).getImgselfie(), Base64.DEFAULT);

        RequestBuilder<Drawable> builderCompte = Glide.with(context).load(imageBytesCompte).fitCenter();
        RequestBuilder<Drawable> builderselfie = Glide.with(context).load(imageBytesSelfie).fitCenter();


        builderCompte.into(compteimg);
        builderselfie.into(selfieimg);



        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // pos is the position when the row was bound; notifyDataSetChanged rebinds every
                // visible row and gives each listener its new position, so the removal must come
                // before that call. For example, removing index 1 of 3 shifts the old index 2 to
                // 1.
                ImporterArrayList.remove(pos);
                fragment.setaction(ImporterArrayList);
                notifyDataSetChanged();
            }
        });




        nature.setText(ImporterArrayList.get(pos).getNature());
        rib.setText(ImporterArrayList.get(pos).getRib());



        return convertView;
    }

  }
