/*
 * Shows the details of one card, all taken from the fragment's argument bundle, with no network
 * call. onCreateView reads the string arguments, writes them into text views and appends the
 * currency to each limit and remaining amount. Each limit row is hidden when its limit is empty or
 * "0". onResume puts the toolbar title back, since the toolbar belongs to DashbordActivity.
 */
package fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class infoCarteFragment extends Fragment {
    /**
     * The pl* views show limits and the reste* views show remaining amounts, one pair per row:
     * retrait, internet and tpe.
     */
    TextView validite,etat,info, titulaire, rib, solde,devise,num,type, resteretrait,resteinternet,restetpe,plretrait,plinternet,pltpe ;
    /**
     * Row containers for the three limit/remaining pairs. Each is hidden on its own, based on its
     * limit value.
     */
    LinearLayout lnretrait, lninternet , lntpe;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.info_carte_fragment, container, false);

        String title;
        String titulairec;
        String ribc;
        String soldec;
        String etatc;
        String validitec;
        String infoc;
        String devisec;
        String numc ;
        String typec ;
        String plafond1 ;
        String plafond2 ;
        String plafond3 ;
        String reste1 ;
        String reste2 ;
        String reste3 ;



        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        RSA.getPublicKey();
        RSA.getPrivateKey();
        String code = prefs.getString("CodeAbonne","");
        String session = prefs.getString("IDSession","");
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);

        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        TextView title_toolbar = toolbar.findViewById(R.id.title_toolbar);
        title_toolbar.setText("Infos de la carte");

        lninternet = v.findViewById(R.id.lninternet);
        lnretrait = v.findViewById(R.id.lnretrait);
        lntpe = v.findViewById(R.id.lntpe);
        type = v.findViewById(R.id.type);
        num = v.findViewById(R.id.num);
        solde = v.findViewById(R.id.solde);
        devise = v.findViewById(R.id.devise);
        info= v.findViewById(R.id.info);
        titulaire= v.findViewById(R.id.titulaire);
        rib= v.findViewById(R.id.rib);
        plretrait = v.findViewById(R.id.plretrait);
        resteretrait = v.findViewById(R.id.resteretrait);
        plinternet = v.findViewById(R.id.plinternet);
        resteinternet = v.findViewById(R.id.resteinternet);
        pltpe = v.findViewById(R.id.pltpe);
        restetpe = v.findViewById(R.id.restetpe);
        etat= v.findViewById(R.id.etat);
        validite= v.findViewById(R.id.validite);

        // The caller must supply a bundle with all these keys. A missing bundle, or a missing
        // plafond key, makes the matches calls below throw a NullPointerException.
        Bundle bundle = this.getArguments();
        title = bundle.getString("title");
        numc = bundle.getString("num");
        ribc = bundle.getString("rib");
        titulairec = bundle.getString("titulaire");
        soldec = bundle.getString("solde");
        infoc = bundle.getString("description");
        validitec = bundle.getString("date");
        etatc = bundle.getString("etat");
        // Numbering pairs each limit with its remaining amount: 1 is the retrait row, 2 the
        // internet row, 3 the tpe row.
        plafond1 = bundle.getString("plafond1");
        plafond2 = bundle.getString("plafond2");
        plafond3 = bundle.getString("plafond3");
        reste1 = bundle.getString("reste1");
        reste2 = bundle.getString("reste2");
        reste3 = bundle.getString("reste3");
        devisec = bundle.getString("devise");

        // matches needs the whole string to fit, so only exactly "" or "0" hide the row. A value
        // such as "0.000" keeps the row visible.
        if(plafond1.matches("") || plafond1.matches("0")){
            lnretrait.setVisibility(View.GONE);
        }

        if(plafond2.matches("") || plafond2.matches("0")){
            lninternet.setVisibility(View.GONE);
        }

        if(plafond3.matches("") || plafond3.matches("0")){
            lntpe.setVisibility(View.GONE);
        }



        type.setText(title);
        num.setText(numc);
        rib.setText(ribc);
        solde.setText(soldec);
        devise.setText(devisec);
        titulaire.setText(titulairec);
        info.setText(infoc);
        etat.setText(etatc);
        validite.setText(validitec);

        // The currency is appended after a space; for example, limit "500" and currency "EUR"
        // display as "500 EUR". Hidden rows are still filled in.
        String plafond1c = plafond1+" "+devisec;
        String plafond2c = plafond2+" "+devisec;
        String plafond3c = plafond3+" "+devisec;
        String reste2c = reste2+" "+devisec;
        String reste1c = reste1+" "+devisec;
        String reste3c = reste3+" "+devisec;



        plretrait.setText(plafond1c);
        plinternet.setText(plafond2c);
        pltpe.setText(plafond3c);
        resteretrait.setText(reste1c);
        resteinternet.setText(reste2c);
        restetpe.setText(reste3c);
        return v;
    }
    /**
     * Resets the title on the activity's toolbar whenever this screen comes back into view.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar = toolbar.findViewById(R.id.title_toolbar);
        title_toolbar.setText("Infos de la carte");
    }
}
