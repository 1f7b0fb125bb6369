/*
 * Shows the subscriber's saved transfer templates fetched from the server and lets the user pick
 * one and delete it. onCreateView reads the subscriber code and session id from the "abonne"
 * preferences, loads the RSA key pair, wires the add and delete buttons and then calls getListe.
 * getListe sends a GET whose response fills VirementArrayList and the list view, and tapping a row
 * copies that row's client id and beneficiary RIB into idclient and ribbenif. The delete button
 * asks for confirmation and passes those two values to delete, which sends a DELETE and pops back
 * on success. Both requests build RSA-encrypted headers, share one progressDialog and route
 * failures through the same dialogs, which send the user to LoginActivity when the session is
 * reported expired.
 */
package fragments;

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
import androidx.fragment.app.FragmentTransaction;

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

/**
 * Fragment holding the template list and the single-selection state used by the delete action.
 */
public class ListVirementEnregistree extends Fragment {
    ListView virementListView;
    VirementEnregistrerAdapter virementadapter;
    /**
     * Backing list shared by the adapter, the row-click listener and getListe, which clears and
     * refills it on each successful load.
     */
    ArrayList<virementenregistrer> VirementArrayList = new ArrayList<>() ;
    /**
     * message is shown only when the server returns no template; lists and action are shown only
     * when it returns at least one.
     */
    LinearLayout message,action,lists,addvirement;
    /**
     * One dialog field serves both requests; each request replaces it and each of its callbacks
     * dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * code and session come from shared preferences and are sent, encrypted, in every request
     * header; pk and pr are the key pair passed to every RSA call.
     */
    String code= "",session= "";PublicKey pk;
    PrivateKey pr;
    Button save;
    /**
     * ribbenif and idclient start empty and are set only by a row click; the delete button treats
     * an empty idclient as "nothing selected".
     */
    String ribbenif="";
    String idclient ="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the view, hides the message and action areas until the list request answers, then
        // starts that request.
        View mView = inflater.inflate(R.layout.list_virement_enregistrer, container, false);

        mView.setBackground(getResources().getDrawable(R.drawable.img_4));
        virementListView = mView.findViewById(R.id.list);
        lists = mView.findViewById(R.id.lists);
        message= mView.findViewById(R.id.message);

        action= mView.findViewById(R.id.action);
        addvirement= mView.findViewById(R.id.addvirement);

        // Both areas stay hidden while loading, so neither the empty-list message nor the delete
        // action appears before data arrives.
        message.setVisibility(View.GONE);
        action.setVisibility(View.GONE);

        // Missing keys fall back to "", which then goes into the URL and the encrypted headers
        // unchanged.
        SharedPreferences  prefs = getActivity().getSharedPreferences(
                "abonne", Context.MODE_PRIVATE);
         code = prefs.getString("CodeAbonne", "");
         session =  prefs.getString("IDSession", "");

        // The cast requires the host activity to be DashbordActivity; any other host throws
        // ClassCastException here.
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);

        pk = RSA.getPublicKey();
        pr = RSA.getPrivateKey();

        addvirement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AjouterVirementEnregistrer enregistrer = new AjouterVirementEnregistrer();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // add keeps this fragment under the new one instead of replacing it, and the
                // back-stack entry lets Back return to this list.
                fragmentTransaction.add(R.id.fragment_container,enregistrer , "Back");
                fragmentTransaction.addToBackStack("home");

                fragmentTransaction.commit();
            }
        });
        TextView title = toolbar.findViewById(R.id.title_toolbar);

       save= mView.findViewById(  R.id.save);

        // Delete button: with no row chosen it only shows a message, otherwise it opens a
        // yes/cancel confirmation.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty string, which is idclient's value until a
                // row has been clicked.
                if(idclient.matches("")){

                    showDialog("vous devez sélectionner un virement préconfiguré");
                }else {
                    Log.i("ssd", "onClick: "+ribbenif);
                    IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
                    builder.setTitle("Supprimer virement préconfiguré");
                    builder.setMessage("Voulez vous supprimer ce virement préconfiguré  ?");


                    builder.setPositiveButton("Oui", new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                                // Uses the values captured by the last row click, read when the
                                // user confirms rather than when the dialog was built.
                                delete(idclient,ribbenif);
                        }

                    });

                    builder.setNegativeButton("Annuler",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                }
                            });
                    builder.show();


                }
            }
        });
        title.setText(" Virements préconfigurés");
        // The request starts on every view creation, so the list is reloaded each time this view
        // is rebuilt.
        getListe();
        return  mView;
    }

    //region get ListeVirementsConfiures   resources/Virement/listeVirementConfigure/{CodeAbonne}
    void getListe()  {

        String apiurl =getResources().getString(R.string.url_server);

        // code is appended to the path as is, without URL encoding.
        String Url = apiurl+"resources/Virement/listeVirementConfigure/"+code;
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.GET, Url, null, new Response.Listener<JSONObject>()
                {

                    @Override
                    public void onResponse (JSONObject response)
                    {
                        // The callback may arrive after the fragment is detached; without a host
                        // activity, getResources and the dialogs would fail, so it returns early.
                        if (getActivity() == null) return;
                        Log.i("hgh", "onResponse: vcvcvc"+response.toString());
                        // Runs on the main thread, which finished getListe before this callback,
                        // so progressDialog is already assigned here.
                        progressDialog.dismiss();
                        try
                        {

                            // A response without this key throws JSONException and ends in the
                            // generic error dialog.
                            JSONArray res = response.getJSONArray("ListeVirementsConfiures");
                            if (res.length() >0){
                                message.setVisibility(View.GONE);
                                lists.setVisibility(View.VISIBLE);
                                action.setVisibility(View.VISIBLE);

                                // Clearing first avoids duplicating entries when the list is
                                // loaded again.
                                VirementArrayList.clear();
                                for (int j = 0; j < res.length(); j++)
                                {

                                    // Every entry must carry all twelve keys; one missing key
                                    // throws mid-loop and jumps to the catch before the adapter is
                                    // replaced. The final false starts each template unselected.
                                    VirementArrayList.add(new virementenregistrer(res.getJSONObject(j).getString("IDTEMPLATE"),res.getJSONObject(j).getString("IDCLIENT"),res.getJSONObject(j).getString("RIBDEBIT"),res.getJSONObject(j).getString("NOMBENEFICIAIRE"),res.getJSONObject(j).getString("RIBBENEFICIAIRE"),res.getJSONObject(j).getString("IBANBENEFICIAIRE"),res.getJSONObject(j).getString("BICBANKBENEFICIAIRE"),res.getJSONObject(j).getString("BANKBENEFICIAIRE"),res.getJSONObject(j).getString("MOTIF"),res.getJSONObject(j).getString("REFERENCE"),res.getJSONObject(j).getString("MONTANT"),res.getJSONObject(j).getString("DEVISE"),false));

                                }
                                // A new adapter is built on every successful load and wraps the
                                // same VirementArrayList instance.
                                virementadapter = new VirementEnregistrerAdapter (getContext(), VirementArrayList,getActivity());
                                virementListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                virementListView.setAdapter(virementadapter);
                                // Click handler enforcing single selection on the model objects,
                                // not only on the ListView.
                                virementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view,
                                                            int position, long id) {

                                        int index;
                                        // Example with three rows and a click on position 1: rows
                                        // 0 and 2 get false, row 1 gets true, and idclient and
                                        // ribbenif take row 1's values.
                                        for (index = 0; index < VirementArrayList.size(); index++) {
                                            if (index!=position)
                                            {   VirementArrayList.get(index).setSelect(false);

                                            }else {
                                                VirementArrayList.get(index).setSelect(true);
                                                // Reads the selected values through the adapter's
                                                // item at the clicked position.
                                                virementenregistrer item = (virementenregistrer) parent.getAdapter().getItem(position);
                                                idclient = item.getIdclient();
                                                ribbenif= item.getRibbenifecaire();
                                            }

                                        }

                                        // Redraws the rows so the adapter can reflect the new
                                        // select flags.
                                        virementadapter.notifyDataSetChanged();

                                    }
                                });

                            }else {
                                // An empty array hides the list and the delete action and shows
                                // the empty message.
                                message.setVisibility(View.VISIBLE);
                                lists.setVisibility(View.GONE);
                                action.setVisibility(View.GONE);
                            }

                        }
                        catch (JSONException e) {

                         // Parsing errors show the generic error string from resources.
                         showDialog( getResources().getString(R.string.error));
                            Log.i("sddssd", "onResponse: "+e.getMessage());
                        }

                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        if (getActivity() == null) return;

                        progressDialog.dismiss();
                        if( error!= null){
                            // The connectivity dialog is shown, and then the status checks below
                            // are skipped.
                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {

                                showDialog("Veuillez vérifier votre connexion internet");
                                return;
                            }
                            // Only errors carrying an HTTP response reach the status checks; an
                            // error without one shows nothing more.
                            NetworkResponse networkResponse = error.networkResponse;

                            if (networkResponse !=null){


                                // 408 leads to the timeout dialog and 504 to the session dialog;
                                // both send the user back to LoginActivity.
                                if (networkResponse.statusCode == 408){


                                    // runOnUiThread runs the Runnable at once when already on the
                                    // UI thread, so the dialog shows right away here.
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {

                                            dialogueTimeout();
                                        }});
                                    return;

                                }
                                else  if (networkResponse.statusCode == 504){


                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {

                                            dialogueSession();
                                        }});
                                    return;


                                }
                                else if( error.networkResponse.headers != null &&error.networkResponse.headers.containsKey("EtatSession")  ) {

                                    // The decrypted EtatSession value must be exactly "0" for the
                                    // session to count as valid; anything else shows the session
                                    // dialog.
                                    if ( !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), pr).matches("0")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {

                                                dialogueSession();
                                            }});
                                        return;

                                    }}
                                // Shown whenever the server answered and no timeout or session
                                // dialog was raised just above.
                                showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                            };
                        }
                    }
                }) {

            // Header builder called by Volley when the request is sent, so the timestamp reflects
            // send time rather than creation time.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                // Milliseconds since the epoch as a decimal string, encrypted below like the other
                // fields.
                String tmps = String.valueOf(System.currentTimeMillis());


                    String CodeCanal = getResources().getString(R.string.code_canal);
                        String password = getResources().getString(R.string.password);

                String TypeCanal = getResources().getString(R.string.type_canal);
                String CodeAbonene = code;
                String AdresseIP =  LoginActivity.getLocalIpAddress();
              // ANDROID_ID is the per-device identifier sent as the terminal code.
              String CodeTerminal =Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
               // These two encryptions sit outside the try, so an exception from them propagates
               // out of getHeaders instead of leaving an empty value.
               String CodeAbonene_sec = RSA.encryptRSAversion2(code,pk , pr);
                String IDSession_sec = RSA.encryptRSAversion2(session,pk , pr) ;


                // Defaults stay "" if encryption throws; the assignments run in order, so if
                // AdresseIP fails, TypeCanal and CodeTerminal stay encrypted and the later four
                // stay empty.
                String AdresseIP_sec = "";
               String parms_sec = "";
                String Cod_canal_sec = "";
                String password_sec ="";
                String timestamp_sec ="";


                String TypeCanal_sec = "";
                String CodeTerminal_sec= "";

                try {
                    TypeCanal_sec = RSA.encryptRSAversion2(TypeCanal,pk ,pr );
                    CodeTerminal_sec = RSA.encryptRSAversion2(CodeTerminal,pk , pr);
                    AdresseIP_sec = RSA.encryptRSAversion2(AdresseIP,pk , pr);
                    parms_sec =  RSA.encryptRSAversion2(CodeAbonene,pk , pr);
                    Cod_canal_sec =  RSA.encryptRSAversion2(CodeCanal,pk , pr);
                    password_sec = RSA.encryptRSAversion2(password,pk , pr);
                    timestamp_sec = RSA.encryptRSAversion2(tmps,pk , pr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");

                params.put("CodeCanal", Cod_canal_sec);
                params.put("CodeAbonne", CodeAbonene_sec);
                params.put("password", password_sec);
                params.put("IDSession", IDSession_sec);
                params.put("AdresseIp", AdresseIP_sec);
                params.put("TypeCanal", TypeCanal_sec);
                // The list request sends an empty Parms header.
                params.put("Parms", "");
                params.put("TimeStamp", timestamp_sec);
                params.put("CodeTerminal", CodeTerminal_sec);



                return params;
            }
            // Checks the session state on Volley's worker thread before the body is parsed, so a
            // reported expiry is handled even on an HTTP success.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                {

                    String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), pr);
                    // Any decrypted state other than "0" stops parsing; runOnUiThread is required
                    // because this method does not run on the main thread.
                    if (!etatSession.matches("0") ) {
                        progressDialog.dismiss();

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                dialogueSession();
                            }});
                        // A bare VolleyError has no networkResponse and is none of the checked
                        // error types, so the error listener only dismisses the dialog and does
                        // not show a second message.
                        return Response.error(new VolleyError());
                    }
                }
                return super.parseNetworkResponse(response);
            }
        };
        // The single attempt times out after 50000 ms, with no retries.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // The request is queued before the progress dialog exists; listeners run on the main
        // thread only after this method returns, so the dialog is set by then.
        queue.add(jsonObjectRequest);

        progressDialog= new ProgressDialog(getContext(),  R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Non-cancelable, so the user cannot dismiss it by hand; only a listener callback closes
        // it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    //endregion


    public  void showDialog(String message){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();

            }

        });

        builder.show();
    }
    // set the title of toolbar
    @Override
    public void onResume() {
        // The toolbar belongs to the host activity, so the title is set again on each resume in
        // case another fragment changed it.
        super.onResume();

        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Virements préconfigurés");

    }

    /**
     * Session-expired dialog: OK opens LoginActivity and finishes the host activity.
     */
    public void dialogueSession (){

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                Intent returnIntent = new Intent(getContext(),LoginActivity.class);
                getContext().startActivity(returnIntent);
                getActivity().finish();


            }

        });

        builder.show();
    }


    /**
     * Result dialog whose OK triggers the activity's back handling, leaving this screen after a
     * successful delete.
     */
    public  void showDialogBack(String message){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                getActivity().onBackPressed();

            }

        });

        builder.show();
    }

    /**
     * Same flow as dialogueSession with a timeout message, used for HTTP 408.
     */
    public void dialogueTimeout (){

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                Intent returnIntent = new Intent(getContext(),LoginActivity.class);
                getContext().startActivity(returnIntent);
                getActivity().finish();


            }

        });

        builder.show();
    }

    /**
     * Deletes one template: idcl and rib go into the path and also, joined as "idcl;rib", into the
     * encrypted Parms header; for example "12" and "345" give Parms for "12;345".
     */
    public void delete(String idcl,String rib) {

        String apiurl =getResources().getString(R.string.url_server);

        // Both values are appended without URL encoding.
        String Url = apiurl + "resources/Virement/deleteVirementConfigure/"+idcl +"/"+rib;
        Log.i("url", "delete: "+Url);
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.DELETE, Url, null,  new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // Same detachment guard as the list request, since the user can leave
                        // during the DELETE.
                        if (getActivity() == null) return;
                        Log.i("dssd", "onResponse: "+response.toString());
                        try {

                            progressDialog.dismiss();
                            // Success is decided by the "message" field containing "OK"; either
                            // way the server's responsetext is shown, and a missing field falls to
                            // the generic error.
                            if (response.getString("message").contains("OK")) {
                                // On success OK goes back, leaving this fragment rather than
                                // reloading the list.
                                showDialogBack(response.getString("responsetext"));
                            }else {
                                showDialog(response.getString("responsetext"));

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showDialog( getResources().getString(R.string.error));
                        }

                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // The failure handling below matches the list request: connectivity first,
                        // then 408, 504, the EtatSession header, and otherwise the generic
                        // unavailability message.
                        if (getActivity() == null) return;

                        progressDialog.dismiss();
                        if( error!= null){
                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {

                                showDialog("Veuillez vérifier votre connexion internet");
                                return;
                            }
                            NetworkResponse networkResponse = error.networkResponse;

                            if (networkResponse !=null){


                                if (networkResponse.statusCode == 408){


                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {

                                            dialogueTimeout();
                                        }});
                                    return;

                                }
                                else  if (networkResponse.statusCode == 504){


                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {

                                            dialogueSession();
                                        }});
                                    return;


                                }
                                else if( error.networkResponse.headers != null &&error.networkResponse.headers.containsKey("EtatSession")  ) {

                                    if ( !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), pr).matches("0")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {

                                                dialogueSession();
                                            }});
                                        return;

                                    }}
                                // Reached when the server answered and none of the timeout or
                                // session checks above returned.
                                showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                            };
                        }
                    }
                }) {

            // Same header set as the list request, except that Parms carries the encrypted target
            // identifiers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String timestamp_sec = "";

                Map<String, String> params = new HashMap<String, String>();

                String tmps = String.valueOf(System.currentTimeMillis());

                String CodeCanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);

                String TypeCanal = getResources().getString(R.string.type_canal);
                String AdresseIP =  LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+AdresseIP);
                String CodeTerminal =Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String CodeAbonene_sec = RSA.encryptRSAversion2(code,pk , pr);
                String IDSession_sec = RSA.encryptRSAversion2(session,pk , pr) ;

                String AdresseIP_sec = "";
                String parms_sec = "";
                String Cod_canal_sec = "";
                String password_sec ="";



                String TypeCanal_sec = "";
                String CodeTerminal_sec= "";

                try {
                    TypeCanal_sec = RSA.encryptRSAversion2(TypeCanal,pk ,pr );
                    CodeTerminal_sec = RSA.encryptRSAversion2(CodeTerminal,pk , pr);
                    AdresseIP_sec = RSA.encryptRSAversion2(AdresseIP,pk , pr);
                    // If this encryption throws, Parms and every field after it stay "", while
                    // TypeCanal, CodeTerminal and AdresseIP keep their encrypted values.
                    parms_sec =  RSA.encryptRSAversion2(idcl+";"+rib,pk , pr);
                    Cod_canal_sec =  RSA.encryptRSAversion2(CodeCanal,pk , pr);
                    password_sec = RSA.encryptRSAversion2(password,pk , pr);
                    timestamp_sec = RSA.encryptRSAversion2(tmps,pk , pr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");

                params.put("CodeCanal", Cod_canal_sec);
                params.put("CodeAbonne", CodeAbonene_sec);
                params.put("password", password_sec);
                params.put("IDSession", IDSession_sec);
                params.put("AdresseIp", AdresseIP_sec);
                params.put("TypeCanal", TypeCanal_sec);
                params.put("Parms", parms_sec);
                params.put("TimeStamp", timestamp_sec);
                params.put("CodeTerminal", CodeTerminal_sec);



                return params;
            }
        };
        // Zero retries means this policy never re-sends the DELETE after a timeout.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        queue.add(jsonObjectRequest);

        // Replaces the shared progressDialog; a list-request dialog is already dismissed by the
        // time the delete button can be used.
        progressDialog= new ProgressDialog(getContext(),  R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }


}
