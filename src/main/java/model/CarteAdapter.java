/*
 * Binds card records (itemCarte) to the pages of a swipeable card slider. Each page shows the
 * number, type, expiry, balance with currency and an image loaded by Glide. Three tappable areas
 * open a detail fragment: the info area and the configuration area each pass a set of the card's
 * strings, and the statement area passes only the card number. Every click goes through
 * pushFragment, which stacks the new fragment over R.id.fragment_container in the hosting
 * activity, so the Context given to the constructor must be a FragmentActivity.
 */
package model;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.github.islamkhsh.CardSliderAdapter;

import fragments.ExtraitCarteFragment;
import fragments.ParametreCarte;
import fragments.infoCarteFragment;

import java.util.ArrayList;

import tn.poste.myposte.R;

/**
 * The slider library calls getItemContentLayout for the page layout and bindView once per shown
 * card; this class keeps no per-card state beyond what the click listeners capture.
 */
public class CarteAdapter extends CardSliderAdapter<itemCarte> {
    /**
     * Used by Glide and to reach the activity's fragment manager; it is cast to FragmentActivity
     * on each click.
     */
    Context context;

    public CarteAdapter(ArrayList<itemCarte> items, Context context) {
        super(items);
        this.context = context;
    }

    @Override
    public int getItemContentLayout(int position) {
        return R.layout.slider_mes_carte;
    }

    @Override
    public void bindView(int position, View view, itemCarte item) {
        ImageView ivphoto;
        LinearLayout extrait, config, infoCarte;
        ivphoto = view.findViewById(R.id.typecarte);
        TextView num, type, solde, dateExp;
        num = view.findViewById(R.id.num);
        type = view.findViewById(R.id.type);
        dateExp = view.findViewById(R.id.date_expiration);
        solde = view.findViewById(R.id.solde);
        extrait = view.findViewById(R.id.extrait);
        config = view.findViewById(R.id.configuration);
        infoCarte = view.findViewById(R.id.info);
        // Listeners are set again on every bind and capture this call's item, so a click always
        // opens the card currently shown on this page.
        infoCarte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment;
                // The bundle is the only way the info fragment gets the card's data, since it is
                // built with its no-argument constructor; a key renamed here must be renamed where
                // the arguments are read.
                Bundle bundle = new Bundle();
                bundle.putString("title", item.getTitle());
                bundle.putString("num", item.getNum());
                bundle.putString("rib", item.getRib());
                bundle.putString("titulaire", item.getTituleur());
                bundle.putString("solde", item.getSolde());
                bundle.putString("description", item.getDescription());
                bundle.putString("date", item.getDate());
                bundle.putString("etat", item.getEtat());
                bundle.putString("plafond1", item.getPlafond1());
                bundle.putString("plafond2", item.getPlafond2());
                bundle.putString("plafond3", item.getPlafond3());
                bundle.putString("reste1", item.getReste1());
                bundle.putString("reste2", item.getReste2());
                bundle.putString("reste3", item.getReste3());
                bundle.putString("devise", item.getDevise());
                fragment = new infoCarteFragment();
                fragment.setArguments(bundle);
                pushFragment(fragment, context);

            }

        });
        config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment;
                // Unlike the info screen, this bundle adds the client id "idcl" and leaves out
                // balance, description, date and currency.
                Bundle bundle = new Bundle();
                bundle.putString("title", item.getTitle());
                bundle.putString("num", item.getNum());
                bundle.putString("rib", item.getRib());
                bundle.putString("titulaire", item.getTituleur());
                bundle.putString("idcl", item.getIdcl());
                bundle.putString("plafond1", item.getPlafond1());
                bundle.putString("plafond2", item.getPlafond2());
                bundle.putString("plafond3", item.getPlafond3());
                bundle.putString("reste1", item.getReste1());
                bundle.putString("reste2", item.getReste2());
                bundle.putString("reste3", item.getReste3());
                bundle.putString("etat", item.getEtat());
                fragment = new ParametreCarte();
                fragment.setArguments(bundle);
                pushFragment(fragment, context);
            }
        });
        // Balance and currency are joined with one space, e.g. solde "1500" and devise "TND" give
        // "1500 TND"; a null getter value shows as the text "null".
        solde.setText(item.getSolde() + " " + item.getDevise());
        num.setText(item.getNum());
        type.setText(item.getType());
        // Glide loads in the background and fills ivphoto when the image arrives, with the request
        // tied to the lifecycle of context.
        Glide.with(context).load(item.getImage()).into(ivphoto);
        dateExp.setText(item.getDate());
        extrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment;
                Bundle bundle = new Bundle();
                // The statement fragment receives only the card number, under the key "numero".
                bundle.putString("numero", item.getNum());
                fragment = new ExtraitCarteFragment();
                fragment.setArguments(bundle);
                pushFragment(fragment, context);
            }
        });


    }

    /**
     * Uses add, not replace, so the current fragment stays underneath; the tag "Back" and the
     * back-stack name "home" let the Back key pop this one off. Casting context throws
     * ClassCastException if it is not a FragmentActivity.
     */
    public void pushFragment(Fragment fragment, Context context) {
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, fragment, "Back");
        // Only this card screen animates in; the account adapters in this package push their
        // fragments without a transition.
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack("home");
        // commit schedules the transaction rather than running it at once, and throws
        // IllegalStateException if the activity has already saved its state.
        fragmentTransaction.commit();
    }
}
