/*
 * Shows the details of one place passed in the fragment arguments: name, type, postal code,
 * address, hours, state, manager and contacts. A two-letter type code is turned into a label and
 * the state into a green or red colour. The image is fetched by LoadImageTask off the main thread
 * and set on the ImageView when the download finishes. Without arguments the views keep their
 * layout defaults.
 */
package fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.R;

public class DetailBureauDab extends Fragment {
    ImageView image;
    String imgURL;
    /**
     * Detail views, each filled from the argument key of the same meaning in onCreateView.
     */
    TextView nom,type,codePostal,adresse,horaire,etat,responsable,tel,email,fax,services;
    /**
     * Label for the type code; stays null when no known code matches.
     */
    String type_txt;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_bureau_dab_fragment, container,false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        Toolbar toolbar=((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView titre = toolbar.findViewById(R.id.title_toolbar);
        titre.setText("Détails de lieu");
        SharedPreferences preferences = null;
        preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        String codeab=preferences.getString("CodeAbonne", "");
        String session=preferences.getString("IDSession", "");
        image=view.findViewById(R.id.img);
        nom=view.findViewById(R.id.nom);
        type=view.findViewById(R.id.type);
        codePostal=view.findViewById(R.id.code_postal);
        adresse=view.findViewById(R.id.adresse);
        horaire=view.findViewById(R.id.horaire);
        etat=view.findViewById(R.id.etat);
        responsable=view.findViewById(R.id.responsable);
        tel=view.findViewById(R.id.tel);
        email=view.findViewById(R.id.email);
        fax=view.findViewById(R.id.fax);
        services=view.findViewById(R.id.services);
        Bundle bundle=this.getArguments();
        if (bundle!=null) {
            imgURL=bundle.getString("image");
            // An empty image URL skips the download and leaves the layout's image in place.
            if (!imgURL.matches("")) {
                new LoadImageTask(image).execute(imgURL);
            }
            nom.setText(bundle.getString("nom"));
            // Each branch compares the whole code, e.g. "DAB" gives "Distributeur Postal", while
            // "DABX" matches none and leaves type_txt unset.
            if (bundle.getString("type").matches("BP")){
                type_txt="Bureau de Poste";
            }else if (bundle.getString("type").matches("AR")){
                type_txt="Agence Rapid Poste";
            }else if (bundle.getString("type").matches("DAB")){
                type_txt="Distributeur Postal";
            }else if (bundle.getString("type").matches("AC")){
                type_txt="Agence Poste Coli";
            }else if (bundle.getString("type").matches("DR")){
                type_txt="Direction Régional";
            }else if (bundle.getString("type").matches("CF")){
                type_txt="CEF";
            }
            type.setText(type_txt);
            codePostal.setText(bundle.getString("code_postal"));
            adresse.setText(bundle.getString("adresse"));
            horaire.setText(bundle.getString("horaire"));
            etat.setText(bundle.getString("etat"));
            // Only the exact state "OUVERT" is green; any other text, an empty one included, is
            // red.
            if (bundle.getString("etat").matches("OUVERT")){
                etat.setTextColor(getContext().getResources().getColor(R.color.vertClair));
            }else{
                etat.setTextColor(getContext().getResources().getColor(R.color.rougeClair));
            }
            responsable.setText(bundle.getString("responsable"));
            tel.setText(bundle.getString("tel"));
            email.setText(bundle.getString("email"));
            fax.setText(bundle.getString("fax"));
            services.setText(bundle.getString("services"));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar=((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView titre = toolbar.findViewById(R.id.title_toolbar);
        titre.setText("Détails de lieu");
    }

    /**
     * Downloads and decodes one image; doInBackground runs off the main thread and onPostExecute
     * on it, so only the latter touches the view.
     */
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;

        public LoadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String imageUrl = urls[0];
            Bitmap bmp = null;

            try {
                URL url = new URL(imageUrl);
                // try-with-resources closes the stream even when decoding fails.
                try (InputStream in = url.openStream()) {
                    bmp = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null bitmap clears the image view.
            imageView.setImageBitmap(result);
        }
    }

}
