/*
 * Shows the subscriber's saved transfer beneficiaries in a single-choice list and returns the
 * chosen one to the fragment that opened it. onCreateView wires the views and the save button,
 * then calls getListe, which sends one authenticated GET whose headers are each RSA-encrypted. A
 * successful reply fills the list, and tapping a row copies that beneficiary's fields into the
 * string fields. Save packs those fields into an Intent, passes it to the target fragment's
 * onActivityResult and pops this fragment. Session, timeout and connectivity failures each raise
 * their own dialog, and the session and timeout dialogs send the user back to LoginActivity.
 */
package fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.BenificaireItem;
import model.SelectBenificaireAdapter;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class SelectBenificaireFragment extends Fragment {
    /**
     * Built again on every successful reply, and the item click handler tells it to redraw after a
     * selection changes.
     */
    SelectBenificaireAdapter benficaireadapter;
    ListView benificaireListView;
    /**
     * Refilled in place by getListe: it is cleared before the loop, so a second reply replaces the
     * rows instead of appending to them.
     */
    ArrayList<BenificaireItem> BeneficaireArrayList = new ArrayList();
    /**
     * action holds the save controls, message the empty-list notice and lists the list container;
     * the reply handler switches which of them are visible.
     */
    LinearLayout    action,message,lists ;
    /**
     * Created after the request is queued, which is safe because Volley delivers listener
     * callbacks on the main thread, so they only run after getListe has returned and the field has
     * been set.
     */
    ProgressDialog progressDialog;
    /**
     * Hold the beneficiary picked in the list; they start empty, so save refuses to continue until
     * a row has been tapped. from is read from the fragment arguments.
     */
    String nom="", rib="", iban="",bic="",banque="",typeb="",from="";
    Button save ;
    /**
     * Both keys are fetched once per view creation and reused for every header encryption and for
     * decrypting the EtatSession reply header.
     */
    PrivateKey privateKey;
    PublicKey publicKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,   Bundle savedInstanceState) {
        // Builds the view, hides the action and message areas until data arrives, sets the shared
        // toolbar title and starts loading. Needs arguments holding "from" and a host that is a
        // DashbordActivity.
        View view = inflater.inflate(R.layout.select_benificaire_fragment, container,false);

        view.setBackground( getResources().getDrawable(R.drawable.img_4));
        benificaireListView = view.findViewById(R.id.list);
        lists = view.findViewById(R.id.lists);
        message = view.findViewById(R.id.message);
        action = view.findViewById(R.id.action);
        // Both areas start hidden, so if the reply lacks a beneficiary array the screen shows
        // neither the save action nor the empty notice.
        action.setVisibility(View.GONE);
        message.setVisibility(View.GONE);




        // The toolbar belongs to the host activity, so this cast fails with anything other than
        // DashbordActivity as host.
        Toolbar toolbar =
                ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        from = getArguments().getString("from");


        TextView title = toolbar.findViewById(R.id.title_toolbar);
        save = view. findViewById(R.id.save);



        save. setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.matches with an empty pattern is true only for an empty string, so this
                // checks that no row has been picked yet.
                if( nom.matches("")){
                    showDialog("vous devez sélectionner un bénéficiaire");
                }else {
                    Intent intent;
                    // A "from" value of exactly "1" picks DemandeVirementFragment as the Intent's
                    // component; any other value picks AjouterVirementEnregistrer. The Intent is
                    // never started, only used to carry the extras.
                    if (from.matches("1")) {
                        intent = new Intent(getContext(), DemandeVirementFragment.class);
                    } else {
                        intent = new Intent(getContext(), AjouterVirementEnregistrer.class);
                    }
                    Log.i("sdsd", "onClick: " + nom + " " + rib + " " + iban);
                    Log.i("sdsd", "from" + from);
                    Log.i("sdsd", "iban" + iban);
                    intent.putExtra("nom", nom);
                    intent.putExtra("rib", rib);
                    intent.putExtra("iban", iban);
                    intent.putExtra("bic", bic);
                    intent.putExtra("banque", banque);
                    intent.putExtra("type", typeb);
                    // Needs a target fragment set by the caller; the result is delivered straight
                    // to it before this fragment is removed from the back stack.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    getActivity().getSupportFragmentManager().popBackStack();


                }
            }
        });
        title.setText("Liste de bénéficiaires");
       getListe();
        return view;
    }
    /**
     * Reads the subscriber code and session id saved under "abonne", issues the beneficiary
     * request and shows a non-cancelable progress dialog that every outcome dismisses.
     */
    void getListe(){
             SharedPreferences preferences = getActivity().getSharedPreferences( "abonne",Context.MODE_PRIVATE);
        String codeAbonne = preferences.getString("CodeAbonne","");
        String idsession = preferences.getString("IDSession","");
        // An absent CodeAbonne defaults to "", leaving the URL ending in the slash.
        String url =getResources().getString(R.string.url_server)+"resources/Virement/BNF/"+codeAbonne;

        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());

        JsonObjectRequest jsonObjectRequest = (new JsonObjectRequest(Request.Method.GET, url, (JSONObject)null, (Response.Listener)(new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                // The reply can arrive after the fragment has left its activity; returning early
                // avoids touching views and resources that are gone.
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse: "+response.toString());
                progressDialog.dismiss();
                try {

                    if(response.has("listeBeneficiaire")){
                        JSONArray result = response.getJSONArray("listeBeneficiaire");

                        // An empty array shows the message area and hides the list and the save
                        // action; a non-empty one does the reverse.
                        if (result.length()>0) {
                            message.setVisibility(View.GONE);
                            lists.setVisibility(View.VISIBLE);
                            action.setVisibility(View.VISIBLE);
                            BeneficaireArrayList.clear();
                            for (int i = 0; i < result.length(); i++) {

                                // Any missing key makes getString throw a JSONException, which
                                // skips the rest of the list and shows the generic error dialog.
                                // Each item starts unselected.
                                BeneficaireArrayList.add(new BenificaireItem(result.getJSONObject(i).getString("Libele"),
                                        result.getJSONObject(i).getString("NomBank"),
                                        result.getJSONObject(i).getString("BicBank"),
                                        result.getJSONObject(i).getString("Rib"),
                                        result.getJSONObject(i).getString("IBAN"),
                                        result.getJSONObject(i).getString("idcl"),
                                        result.getJSONObject(i).getString("Type")
                                        ,false));


                            }



                            benficaireadapter = new SelectBenificaireAdapter(getContext(), BeneficaireArrayList);
                            benificaireListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                            benificaireListView.setAdapter(benficaireadapter);
                            benificaireListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                                    // Marks only the tapped position as selected. For three rows
                                    // and a tap on index 1, rows 0 and 2 are cleared, row 1 is set
                                    // and its fields become the values save sends.
                                    for (int ii=0;ii<BeneficaireArrayList.size();ii++){
                                        if (ii!=i){
                                            BeneficaireArrayList.get(ii).setSelect(false);
                                        }else {

                                            BeneficaireArrayList.get(ii).setSelect(true);

                                            BenificaireItem benificaire = (BenificaireItem) adapterView.getAdapter().getItem(i);
                                            nom=benificaire.getLibelle();
                                            rib=benificaire.getRib();
                                            iban=benificaire.getIban();
                                            bic=benificaire.getBic();
                                            banque=benificaire.getBank();
                                            typeb=benificaire.getType();
                                        }

                                    }
                                    // The selection flags live on the items, so the adapter has to
                                    // redraw for the change to show.
                                    benficaireadapter.notifyDataSetChanged();

                                }
                            });



                        } else{
                            message.setVisibility(View.VISIBLE);
                            lists.setVisibility(View.GONE);
                            action.setVisibility(View.GONE);
                        }
                    }
                    }
                    catch (JSONException E) {
                        showDialog(getResources().getString(R.string.error));

                        Log.i("sddssd", "onResponse: "+E.getMessage());
                    }



            }
        }), (new Response.ErrorListener() {
            // Runs on the main thread, so runOnUiThread below executes its runnable at once. An
            // error with no network response that is not a connectivity error, including the bare
            // error returned by parseNetworkResponse, only dismisses the progress dialog.
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {

                    // The connectivity dialog stops here; the status checks below are skipped.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {

                        showDialog("Veuillez vérifier votre connexion internet");
                        return;

                    }

                    NetworkResponse response = null;

                    if (error.networkResponse != null) {
                        response = error.networkResponse;


                        // Status 408 shows the timeout dialog and 504 the session-expired dialog;
                        // both lead back to login.
                        if (response.statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    dialogueTimeout();

                                }
                            });
                            return;
                        } else if (response.statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    dialogueSession();

                                }
                            });
                            return;
                        } else {

                            if (response.headers != null) {


                                // The header is decrypted as in parseNetworkResponse before it is compared.
                                if (response.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {

                                    getActivity().runOnUiThread(new Runnable() {

                                        public void run() {
                                            dialogueSession();

                                        }
                                    });
                                    return;

                                }


                            }
                        }


                        // This runs for a response that has a status code when no timeout or
                        // session dialog was shown above.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");




                    }
                }
            }
        })) {


            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                String etatSessionCrypte = response.headers.get("EtatSession");

                String etatSession = RSA.decryptRSAversion2(etatSessionCrypte, privateKey);

                if (etatSession.matches("0")) {

                } else {

                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dialogueSession();

                        }
                    });
                    // This error has no network response, so the error listener only dismisses the
                    // progress dialog and the session dialog is not shown twice.
                    return Response.error(new VolleyError());



                }

                // Reached only for a live session; when the session dialog was raised above, the
                // reply went to the error listener instead of onResponse.
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Milliseconds since the epoch at the moment the headers are built.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String codecanal = getResources().getString(R.string.code_canal);
                String pswd = getResources().getString(R.string.password);
                String typecanal = getResources().getString(R.string.type_canal);
                String codeabonne = codeAbonne;
                String ipadresse = LoginActivity.getLocalIpAddress();
                String codeterminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // These two encryptions sit outside the try, so an exception from them leaves
                // getHeaders instead of being caught.
                String CodeAbonne_ = RSA.encryptRSAversion2(codeAbonne, publicKey,privateKey);
                String IDSession_ = RSA.encryptRSAversion2(idsession, publicKey,privateKey);
                String CodeCanal_ =  "";
                String Password_ =  "";
                String TimeStamp_ =  "";
                String TypeCanal_ =  "";
                String AdresseIp_ =  "";
                String CodeTerminal_ ="";
                String Parms ="";
                // If one encryption throws, it and every header after it in this block stay as
                // empty strings and are still sent.
                try {
                    TypeCanal_ = RSA.encryptRSAversion2(typecanal, publicKey,privateKey);
                    CodeTerminal_ = RSA.encryptRSAversion2(codeterminal,publicKey,privateKey);
                    AdresseIp_ = RSA.encryptRSAversion2(ipadresse, publicKey,privateKey);
                    Parms = RSA.encryptRSAversion2(codeabonne, publicKey,privateKey);
                    CodeCanal_ = RSA.encryptRSAversion2(codecanal, publicKey, privateKey);
                    Password_ = RSA.encryptRSAversion2(pswd, publicKey, privateKey);
                    TimeStamp_ = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);
                }catch (Exception e){
                    e.printStackTrace();
                }


                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", CodeCanal_);
                headers.put("CodeAbonne", CodeAbonne_);
                headers.put("password", Password_);
                headers.put("IDSession", IDSession_);
                headers.put("AdresseIp", AdresseIp_);
                headers.put("TypeCanal", TypeCanal_);
                headers.put("Parms", Parms);
                headers.put("TimeStamp", TimeStamp_);
                headers.put("CodeTerminal", CodeTerminal_);



                return headers;
            }
        });
        // Volley gives a 50 s timeout and no retries, so a single attempt.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        progressDialog.show();

    }
    /**
     * Shows a one-button dialog whose OK only closes it, used for every non-session message.
     */
    public void showDialog(String msg){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });
        builder.show();
    }



    @Override
    public void onResume() {
        super.onResume();
        // Sets the title again each time the fragment resumes, because other fragments in the same
        // activity share this toolbar.
        Toolbar toolbar =
                ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        TextView title = toolbar.findViewById(R.id.title_toolbar);

        title.setText("Liste de bénéficiaires");

    }






    /**
     * OK opens LoginActivity and finishes the host activity, so the user has to log in again.
     */
    public void dialogueSession(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent connect = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(connect);
                getActivity().finish();
            }
        });
        builder.show();

    }

    /**
     * Works the same way as dialogueSession; only the message differs, and the 408 branch uses it.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent connect = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(connect);
                getActivity().finish();
            }
        });
        builder.show();

    }
}
