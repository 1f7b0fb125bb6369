/*
 * Binds account records (CompteItem) to pages of a card slider and routes taps to statement, RIB
 * and evolution fragments. The account kind code picks the layout. "CC" is a current account. "TA"
 * is a SICAV account: it hides the RIB and evolution buttons and stretches the statement button to
 * full width. Any other code is treated as a savings account. A number or balance equal to the
 * text "null" is shown blank. All navigation goes through pushFragment, so the Context must be a
 * FragmentActivity.
 */
package model;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.islamkhsh.CardSliderAdapter;

import fragments.EvolutionFragment;
import fragments.ExtraitFragment;
import fragments.ExtraitSicavFragment;
import fragments.RibFragment;

import java.util.ArrayList;

import tn.poste.myposte.R;

public class CompteAdapter extends CardSliderAdapter<CompteItem> {

    /**
     * Kept for the fragment manager lookup done in pushFragment on each click.
     */
    Context context;

    public CompteAdapter(ArrayList<CompteItem> items, Context context) {
        super(items);
        this.context = context;
    }

    @Override
    public int getItemContentLayout(int position) {
        return R.layout.slider_mes_comptes_item;

    }

    @Override
    public void bindView(int position, View view, CompteItem item) {
        TextView numeroCompte, montant, nomCompte, devise, autre;
        LinearLayout rib;
        LinearLayout extrait, evolution;
        nomCompte = view.findViewById(R.id.nom_compte);
        montant = view.findViewById(R.id.montant_compte);
        numeroCompte = view.findViewById(R.id.numero_compte);
        devise = view.findViewById(R.id.devise);
        autre = view.findViewById(R.id.autre);
        extrait = view.findViewById(R.id.extrait);
        rib = view.findViewById(R.id.historique_clickable);
        evolution = view.findViewById(R.id.evolution);
        // String.matches tests the whole string against a regex, so only exactly "CC" takes this
        // branch, not "CCX" or " CC".
        if (item.getNomCompte().matches("CC")) {
            nomCompte.setText("Compte Courant");
            rib.setVisibility(View.VISIBLE);
            evolution.setVisibility(View.VISIBLE);
            // Width goes back to WRAP_CONTENT and both buttons are shown again, so a page last
            // bound to a SICAV item does not keep a full-width statement button or hidden buttons.
            ViewGroup.LayoutParams params = extrait.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            extrait.requestLayout();
        } else if (item.getNomCompte().matches("TA")) {
            nomCompte.setText("Compte SICAV");
            // Fresh LinearLayout params replace the old ones; the margins of 25 are in pixels, not
            // dp, so their on-screen size varies with screen density.
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams1.setMargins(25, 0, 25, 0);
            extrait.setLayoutParams(layoutParams1);
            rib.setVisibility(View.GONE);
            evolution.setVisibility(View.GONE);
        } else {
            nomCompte.setText("Compte Épargne");
            rib.setVisibility(View.VISIBLE);
            evolution.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = extrait.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            extrait.requestLayout();
        }
        // Compares with the literal text "null", not a Java null; a Java null number throws
        // NullPointerException here.
        if (item.getNum().matches("null")) {
            numeroCompte.setText("");
        } else {
            numeroCompte.setText(item.getNum());
        }
        // autre and devise are shown as given, with no "null" text check.
        autre.setText(item.getAutre());

        if (item.getSolde().matches("null")) {
            montant.setText("");
        } else {
            if (item.getNomCompte().matches("TA")) {
                montant.setText(item.getSolde());
            } else {
                montant.setText(item.getSolde());
            }
        }

        devise.setText(item.getDevise());


        // For SICAV accounts only the account number is passed; other accounts also pass nature,
        // key, currency and the fixed type "normal".
        extrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment;
                if (!item.getNomCompte().matches("TA")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("nature", item.getNature());
                    bundle.putString("compte", item.getNum());
                    bundle.putString("cle", item.getCode());
                    bundle.putString("devise", item.getDevise());
                    bundle.putString("type", "normal");
                    fragment = new ExtraitFragment();
                    fragment.setArguments(bundle);
                    pushFragment(fragment, context);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("compte", item.getNum());
                    fragment = new ExtraitSicavFragment();
                    fragment.setArguments(bundle);
                    pushFragment(fragment, context);
                }

            }
        });
        // The RIB button is hidden for SICAV accounts, so this listener only fires for the other
        // kinds.
        rib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment;
                Bundle bundle = new Bundle();
                bundle.putString("nature", item.getNature());
                bundle.putString("compte", item.getNum());
                bundle.putString("devise", item.getDevise());
                fragment = new RibFragment();
                fragment.setArguments(bundle);
                pushFragment(fragment, context);
            }
        });

        evolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment;
                // Mirrors the hidden button: a click on a SICAV item's page opens nothing.
                if (!item.getNomCompte().matches("TA")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("nature", item.getNature());
                    bundle.putString("compte", item.getNum());
                    fragment = new EvolutionFragment();
                    fragment.setArguments(bundle);
                    pushFragment(fragment, context);
                }

            }
        });

    }

    /**
     * Same as the card adapter's version but with no tag and no transition; add keeps the previous
     * fragment under the new one, and the back-stack entry lets Back remove it.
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
