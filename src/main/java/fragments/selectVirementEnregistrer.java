/*
 * Loads the subscriber's saved transfer templates from the server, shows them in a single-choice
 * list and, when the save button is pressed, hands the chosen template's fields back to the
 * fragment that opened this one. onCreateView reads the subscriber code and session from
 * preferences and starts getListe. getListe sends a GET request whose headers are all
 * RSA-encrypted, and checks the EtatSession reply header before parsing. An item click copies one
 * template into the String fields, and the save click reads those fields, so the list, the click
 * handler and the save button share state only through them.
 */
package fragments;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.VirementEnregistrerAdapter;
import model.virementenregistrer;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class selectVirementEnregistrer extends Fragment {

    /**
     * lists and action are shown when the server returns at least one template, and message only
     * when it returns none; message and action start hidden until the first response arrives.
     */
    LinearLayout lists,message,action;
    ListView virementListView ;
    VirementEnregistrerAdapter  virementadapter;
    /**
     * Backs the list adapter; it is cleared and refilled on each non-empty response, and the
     * selected flag of each item drives the single-choice highlight.
     */
    ArrayList<virementenregistrer> VirementArrayList = new ArrayList<>();
    int sdk = android.os.Build.VERSION.SDK_INT;
    Integer day = 0;
    Integer month = -1;
    /**
     * Both keys come from RSA in onCreateView; the public key is used only to encrypt request
     * headers, the private key also to decrypt the EtatSession reply header.
     */
    PrivateKey privateKey;
    Button save ;
    PublicKey  publicKey ;
    /**
     * Fields of the currently selected template, copied from the clicked row and read by the save
     * button; idtemplate stays empty until a row has been clicked.
     */
    String code ,session ,nombenif,ribdebit,ribbenif,ibanbenif,bicbenif,banquebenif,motif,reference,montant,devise,idtemplate;
    /**
     * Created and shown at the end of getListe, then dismissed by whichever of the listeners or
     * parseNetworkResponse finishes the request.
     */
    ProgressDialog progressDialog;

    /**
     * Every field starts as an empty string, so the matches("") test on save and the putExtra
     * calls never receive null before a row is chosen.
     */
    public selectVirementEnregistrer() {
        code ="";session="";nombenif ="";
        ribdebit="";ribbenif="";ibanbenif="";
        bicbenif="";banquebenif="";motif="";
        reference="";montant="";devise="";idtemplate="";
    }



    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.select_benificaire_fragment, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        virementListView = v.findViewById(R.id.list);
        lists = v.findViewById(R.id.lists);
        message = v.findViewById(R.id.message);
        action = v.findViewById(R.id.action);

        message.setVisibility(View.GONE);
        action.setVisibility(View.GONE);


        // The subscriber code and session id default to empty strings when absent; code becomes
        // the last path segment of the request URL and both are sent encrypted in the headers.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                "abonne", 0);
        code=sharedPref.getString("CodeAbonne","");
        session=sharedPref.getString("IDSession","");
        // The host activity is cast to DashbordActivity to reach its toolbar, so this fragment can
        // only be shown inside that activity without a ClassCastException.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        publicKey= RSA.getPublicKey() ;
        privateKey= RSA.getPrivateKey() ;

        TextView mTitle = toolbar.findViewById(R.id.title_toolbar);

        save = v.findViewById(R.id.save);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty regex matches only the empty string, so this branch runs exactly when
                // no row has been clicked yet; the dialog then explains how templates are added.
                if(idtemplate.matches("")){
                    showDialog("Veuillez ajouter vos virements fréquemment ordonnés avec cette rubrique pour les récupérer facilement lors de vos prochaines saisies.");

                }else {




                    // The intent is never started; it only carries the selected fields as extras
                    // and is passed straight to the target fragment's onActivityResult.
                    Intent returnIntent = new Intent(getContext(), DemandeVirementFragment.class);
                    returnIntent.putExtra("nombenif", nombenif);
                    returnIntent.putExtra("ribbenif", ribbenif);
                    returnIntent.putExtra("ribdebit", ribdebit);
                    returnIntent.putExtra("ibanbenif", ibanbenif);
                    returnIntent.putExtra("bicbenif", bicbenif);
                    returnIntent.putExtra("banquebenif", banquebenif);
                    returnIntent.putExtra("motif", motif);
                    returnIntent.putExtra("type", motif);
                    returnIntent.putExtra("reference", reference);
                    returnIntent.putExtra("montant", montant);
                    returnIntent.putExtra("devise", devise);

                    // Needs a target fragment and request code set by whoever opened this
                    // fragment; the result is delivered synchronously, and popping the back stack
                    // then returns to that fragment.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                    getActivity().getSupportFragmentManager().popBackStack();

                }
            }
        });

        mTitle.setText(" Virements préconfigurés");


        // The request is sent on every onCreateView, so returning to this fragment reloads the
        // list and clears any earlier selection state held by the new rows.
        getListe() ;
        return v ;

    }


    /**
     * Builds the list request, queues it with a single 50 s attempt, and shows a blocking progress
     * dialog until one of the callbacks dismisses it.
     */
    void getListe(){
        // Generate Url
        String Url = getResources().getString(R.string.url_server)+"resources/Virement/listeVirementConfigure/"+code;


        RequestQueue MyRequestQueue = LoginActivity.getRequestQueue(getContext());
        final JsonObjectRequest listeVirementsRequest = new JsonObjectRequest(Request.Method.GET, Url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(final JSONObject response)
            {
                // The reply can arrive after the fragment has left its activity; returning here
                // avoids touching views and resources that would then fail.
                if (getActivity() == null) return;


                progressDialog.dismiss();

                try {
                    // The array key must be spelled exactly as the server sends it; a missing key
                    // or any missing field below throws JSONException and ends in the generic
                    // error dialog.
                    JSONArray jsonArray = response.getJSONArray("ListeVirementsConfiures");
                    if(jsonArray.length()>0){
                        message.setVisibility(View.GONE);
                        lists.setVisibility(View.VISIBLE);
                        action.setVisibility(View.VISIBLE);
                        // Clearing first keeps a reload from appending duplicates after the rows
                        // of an earlier response.
                        VirementArrayList.clear();
                        for (int i =0; i<jsonArray.length(); i++) {
                            // Each row is built from the twelve string fields of one JSON object
                            // and starts unselected; if one object lacks a field the loop stops
                            // and the adapter below is not set for this response.
                            virementenregistrer p = new virementenregistrer(
                                    jsonArray.getJSONObject(i).getString("IDTEMPLATE"),
                                    jsonArray.getJSONObject(i).getString("IDCLIENT"),
                                    jsonArray.getJSONObject(i).getString("RIBDEBIT"),
                                    jsonArray.getJSONObject(i).getString("NOMBENEFICIAIRE"),
                                    jsonArray.getJSONObject(i).getString("RIBBENEFICIAIRE"),
                                    jsonArray.getJSONObject(i).getString("IBANBENEFICIAIRE"),
                                    jsonArray.getJSONObject(i).getString("BICBANKBENEFICIAIRE"),
                                    jsonArray.getJSONObject(i).getString("BANKBENEFICIAIRE"),
                                    jsonArray.getJSONObject(i).getString("MOTIF"),
                                    jsonArray.getJSONObject(i).getString("REFERENCE"),
                                    jsonArray.getJSONObject(i).getString("MONTANT"),
                                    jsonArray.getJSONObject(i).getString("DEVISE"),
                                    false
                            );

                            VirementArrayList.add(p);
                        }


                        // A new adapter is created on each response and shares VirementArrayList,
                        // so later changes to the list's items show after notifyDataSetChanged.
                        virementadapter = new VirementEnregistrerAdapter(getContext(), VirementArrayList,getActivity());
                        virementListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                        virementListView.setAdapter(virementadapter);

                        virementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // Example: clicking position 2 of four rows sets rows 0, 1 and 3
                                // unselected and row 2 selected, then copies row 2 into the
                                // fields; a later click overwrites them, so the last click wins.
                                for (int j = 0; j < VirementArrayList.size(); j++) {
                                    if (j != i) {
                                        VirementArrayList.get(j).setSelect(false);
                                    } else {
                                        VirementArrayList.get(j).setSelect(true);

                                        // The cast relies on the adapter returning the same
                                        // virementenregistrer objects, in the same order, as
                                        // VirementArrayList.
                                        virementenregistrer  p = (virementenregistrer) adapterView.getAdapter().getItem(i);
                                        nombenif=p.getNombenificaire();
                                         idtemplate=p.getIdtemplate();
                                        ribdebit=p.getRibdebit();
                                        ribbenif=p.getRibbenifecaire();
                                        ibanbenif=p.getIbanbenificaire();
                                        bicbenif=p.getBic();
                                        banquebenif=p.getBanque();
                                        motif=p.getMotif();
                                        reference=p.getReference();
                                        montant=p.getMontant();
                                        devise=p.getDevise();



                                    }


                                }
                                virementadapter.notifyDataSetChanged();

                            }
                        });

                    }else{
                        // An empty array hides the list and the action panel and shows only the
                        // message panel.
                        message.setVisibility(View.VISIBLE);
                        lists.setVisibility(View.GONE);
                        action.setVisibility(View.GONE);


                    }




                }  catch (JSONException e) {
                    // Shown for any malformed reply, including one that stopped halfway through
                    // the rows.
                    showDialog(getResources().getString(R.string.error));
                    Log.i("sddssd", "onResponse: "+e.getMessage());}
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Same detached-fragment guard as in onResponse, since the error can also arrive
                // after the fragment is gone.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null)
                {
                    // Connection-level errors get this message as their only dialog, even when
                    // they have a networkResponse.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError){
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;

                    }

                    // Errors with no network response, other than the connection errors above,
                    // show no dialog at all; only the progress dialog is dismissed.
                    NetworkResponse networkResponse = error.networkResponse;
                    if(networkResponse!=null) {


                        // Status handling: 408 shows the timeout dialog, 504 the session dialog,
                        // and any other code is checked for an EtatSession header. Example: a 500
                        // whose EtatSession decrypts to "0" falls through to the generic
                        // unavailable-service dialog.
                        if (networkResponse.statusCode == 408) {

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            } ;
                            // The error listener already runs on the main thread, so runOnUiThread
                            // runs the dialog at once rather than posting it.
                            getActivity().runOnUiThread(myRunnable);                        }
                        else if (networkResponse.statusCode == 504) {

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            } ;
                            getActivity().runOnUiThread(myRunnable);                        }
                        else{
                            // The header is decrypted with the private key; any value other than
                            // "0" is read as a session no longer valid, and the early return keeps
                            // the generic dialog from also appearing.
                            if(networkResponse.headers!= null && networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0"))
                            {

                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                } ;
                                getActivity().runOnUiThread(myRunnable);
                                return;
                            }
                        }
                        // Any other error that carries a response gets this generic dialog; the
                        // timeout and session dialogs above are shown alone.
                        if (networkResponse.statusCode != 408 && networkResponse.statusCode != 504)
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }

                }
            }
        }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Called by Volley when the request is sent; each value is recomputed then, so the
                // timestamp reflects send time, not when the request object was built.
                HashMap<String, String> params = new HashMap<>();
                // Milliseconds since the epoch as a decimal string, sent encrypted as TimeStamp.
                String ts =String.valueOf(System.currentTimeMillis());
                String CodeCanal =getResources().getString(R.string.code_canal);
                String password=getResources().getString(R.string.password);
                String TypeCanal=getResources().getString(R.string.type_canal);
                String clientCode=code;
                String passwordEncrypt="";
                String AdresseIp="";
                String CodeTerminal="";
                String TypeCanalEncrypt="";
                String clientCodeEncrypt="";
                String CodeCanalEncrypt="";
                String sessionEncrypt="";
                String tsEncrypt="";

                // The local IP and the device's ANDROID_ID are sent encrypted as AdresseIp and
                // CodeTerminal.
                String ipAddress= LoginActivity.getLocalIpAddress();

                String androidId =  Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);


                clientCodeEncrypt= RSA.encryptRSAversion2(code,publicKey,privateKey);
                sessionEncrypt= RSA.encryptRSAversion2(session,publicKey,privateKey);

                // Every header value is RSA-encrypted; a failure leaves the remaining ones empty
                try
                {
                    TypeCanalEncrypt= RSA.encryptRSAversion2(TypeCanal,publicKey,privateKey);
                    CodeTerminal= RSA.encryptRSAversion2(androidId,publicKey,privateKey);

                    AdresseIp= RSA.encryptRSAversion2(ipAddress,publicKey,privateKey);
                    RSA.encryptRSAversion2(clientCode,publicKey,privateKey);
                    CodeCanalEncrypt= RSA.encryptRSAversion2(CodeCanal,publicKey,privateKey);
                    passwordEncrypt= RSA.encryptRSAversion2(password,publicKey,privateKey);
                    tsEncrypt= RSA.encryptRSAversion2(ts ,publicKey,privateKey);


                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Content-Type and cache-control go as plain text, while the other named headers
                // carry the encrypted values computed above; Parms is always empty for this
                // request.
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", CodeCanalEncrypt);
                params.put("CodeAbonne", clientCodeEncrypt);
                params.put("password", passwordEncrypt);
                params.put("IDSession", sessionEncrypt);
                params.put("AdresseIp", AdresseIp);
                params.put("TypeCanal", TypeCanalEncrypt);
                params.put("Parms", "");
                params.put("TimeStamp",  tsEncrypt);
                params.put("CodeTerminal", CodeTerminal);

                return params;
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread, hence the hop to the UI thread for the dialog.
                // Any EtatSession other than "0" shows the session dialog, and the reply then goes
                // to the error listener, not onResponse.
                String EtatSession= RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);
                if(!EtatSession.matches("0")){
                    progressDialog.dismiss();
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    } ;
                    getActivity().runOnUiThread(myRunnable);
                    return Response.error(new VolleyError());
                }
                // Only an EtatSession of "0" reaches normal JSON parsing and then onResponse.
                return super.parseNetworkResponse(response);
            }

        };
        // Adding request to request queue
        int socketTimeout = 50000;

        // No retries, so a single attempt of up to 50 s is made before onErrorResponse runs.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // A timeout of 50000 ms with 0 retries means one attempt; after it expires the error
        // listener runs, without a status code, so no dialog appears there.
        listeVirementsRequest.setRetryPolicy(policy);
        MyRequestQueue.add(listeVirementsRequest);
        // progress bar
        progressDialog=new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so the user cannot dismiss the wait by tapping outside or pressing back;
        // only the request callbacks close it.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Shows a message with a single OK button that just closes the dialog; it needs an attached
     * context, which the callers check before calling it.
     */
    public  void showDialog(String s) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(s);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

            }
        });
        builder.show();

    }

    @Override
    public void onResume() {
        // The toolbar title is set again on resume, since other fragments in the same activity can
        // change it while this one is in the back stack.
        super.onResume();Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        TextView mTitle = toolbar.findViewById(R.id.title_toolbar);
        mTitle.setText("Virements préconfigurés");


    }
    /**
     * Tells the user the session has expired; OK opens LoginActivity and finishes the host
     * activity, so the user must log in again. Used for a 504 status and for any EtatSession other
     * than "0".
     */
    public void dialogueSession(){
        IOSDialog.Builder builder=new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent=new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();


    }

    /**
     * Shown only for a 408 status; OK does the same as the session dialog, opening LoginActivity
     * and finishing the host activity, but with a timeout message.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder builder=new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent=new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();

            }
        });
        builder.show();
    }

}
