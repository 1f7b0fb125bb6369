/*
 * Binds SICAV holdings (sicavitem) to slider pages, showing account number, share count, unit
 * value and a computed total value. The total comes from parsing the unit value text and the share
 * count, and any parsing failure shows "0" instead. Four buttons open evolution, subscription,
 * redemption and statement fragments. Subscription and redemption receive the same four strings,
 * the statement only the account number, and evolution no arguments. Navigation uses pushFragment,
 * so the Context must be a FragmentActivity.
 */
package model;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.islamkhsh.CardSliderAdapter;

import fragments.EvolutionSicavFragment;
import fragments.ExtraitSicavFragment;
import fragments.RachatSicav;
import fragments.SouscriptionSicav;

import java.text.DecimalFormat;
import java.util.ArrayList;

import tn.poste.myposte.R;

public class CompteSicavAdapter extends CardSliderAdapter<sicavitem> {
    Context context;

    public CompteSicavAdapter(ArrayList<sicavitem> items, Context context) {
        super(items);
        this.context = context;
    }

    @Override
    public int getItemContentLayout(int position) {
        return R.layout.mes_sicav_item;

    }


    @Override
    public void bindView(int position, View view, sicavitem item) {
        LinearLayout evolution, extrait, rachat, souscription;
        TextView compte, num, devise, solde, valeur, valeurs;
        valeur = view.findViewById(R.id.valeur);
        valeurs = view.findViewById(R.id.valeurs);
        rachat = view.findViewById(R.id.rachat);
        souscription = view.findViewById(R.id.souscription);
        evolution = view.findViewById(R.id.evolution);
        extrait = view.findViewById(R.id.extrait);
        compte = view.findViewById(R.id.compte);
        solde = view.findViewById(R.id.solde);
        num = view.findViewById(R.id.numero);
        devise = view.findViewById(R.id.devise);
        // Total value = unit value (e.g. "12,345 TND") times number of shares
        try {
            // Double.parseDouble ignores the space left behind after "TND" is removed. The share
            // count must be a whole number.
            Double v = Double.parseDouble(item.getAutre().replaceAll("TND", "").replaceAll(",", "."));
            // With solde "10" and the unit value "12,345 TND" read as 12.345, the product 123.45
            // prints as "123.45". A share count such as "10.5", or a null one, throws, and the
            // catch then shows "0".
            int n = Integer.parseInt(item.getSolde());
            // "#.###" keeps at most three decimals, drops trailing zeros, rounds half-even and
            // uses the default locale's separator, so a French locale prints "123,45".
            DecimalFormat decimalFormat = new DecimalFormat("#.###");
            String format = decimalFormat.format(v * n);
            valeurs.setText(format + " TND");
        } catch (Exception e) {
            // Catches every Exception, including a NullPointerException from a null getAutre or
            // getSolde, and shows a bare "0" with no currency.
            valeurs.setText("0");
        }

        // getDevise fills both the "Compte " title and the "TITRES " label; solde is the share
        // count, shown unformatted.
        compte.setText("Compte " + item.getDevise());
        num.setText(item.getNum());
        solde.setText(item.getSolde());
        devise.setText("TITRES " + item.getDevise());
        valeur.setText(item.getAutre());
        evolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment;
                // Built without arguments, so the evolution screen gets nothing from this item.
                fragment = new EvolutionSicavFragment();
                pushFragment(fragment, context);
            }
        });

        souscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment;
                Bundle bundle = new Bundle();
                // Subscription and redemption get identical bundles: the unit value text, the
                // account number, the share count and the currency.
                bundle.putString("valeur", item.getAutre());
                bundle.putString("compte", item.getNum());
                bundle.putString("solde", item.getSolde());
                bundle.putString("devise", item.getDevise());
                fragment = new SouscriptionSicav();
                fragment.setArguments(bundle);
                pushFragment(fragment, context);
            }
        });


        rachat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment;
                Bundle bundle = new Bundle();
                bundle.putString("valeur", item.getAutre());
                bundle.putString("compte", item.getNum());
                bundle.putString("solde", item.getSolde());
                bundle.putString("devise", item.getDevise());
                fragment = new RachatSicav();
                fragment.setArguments(bundle);
                pushFragment(fragment, context);
            }
        });


        extrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment;

                Bundle bundle = new Bundle();
                bundle.putString("compte", item.getNum());
                fragment = new ExtraitSicavFragment();
                fragment.setArguments(bundle);
                pushFragment(fragment, context);

            }
        });


    }

    /**
     * Adds over R.id.fragment_container with no tag or transition, and records a back-stack entry
     * named "home" so Back removes it.
     */
    public void pushFragment(Fragment fragment, Context context) {
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack("home");
        fragmentTransaction.commit();
    }
}
