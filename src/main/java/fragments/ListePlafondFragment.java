/*
 * Shows the logged-in subscriber's transfer ceilings in a single-choice list and lets the user
 * delete the selected one or open a screen to add one. onCreateView reads the subscriber code and
 * session id from preferences, wires the buttons and calls getListe, which sends a GET request. A
 * row click stores the chosen account in comptecpt, and the save button passes it to delete, which
 * sends a DELETE request. Both requests share one Volley queue and one progress dialog field, and
 * send the same header names with values from RSA.encryptRSAversion2. Failures go through the same
 * connection, timeout and session checks, and the session and timeout dialogs lead back to
 * LoginActivity.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import java.util.List;
import java.util.Map;

import model.listecompteitem;
import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * The fragment must be hosted by DashbordActivity, because onCreateView and onResume cast
 * getActivity() to it to reach the shared toolbar.
 */
public class ListePlafondFragment extends Fragment {

    Button save;
    LinearLayout message;
    LinearLayout action ;
    LinearLayout addvirement ;
    /**
     * Subscriber code read from preferences in onCreateView. It is used in the list URL, in the
     * CodeAbonne header and as the first argument of delete.
     */
    String code ="";
    /**
     * Session id read from preferences. It is sent encrypted in the IDSession header of both
     * requests.
     */
    String session ="";
    /**
     * Both keys are fetched once in onCreateView and reused by every header build and every
     * EtatSession decryption.
     */
    PublicKey publicKey;
    PrivateKey privateKey ;
    /**
     * Reassigned by each getListe or delete call, so a listener dismisses whichever dialog was
     * created last.
     */
    ProgressDialog progressDialog ;
    /**
     * Account of the selected list row. It stays empty until a row is clicked, and the save button
     * refuses to delete while it is empty.
     */
    String comptecpt ="" ;
    /**
     * Created lazily by getListe or delete and dropped in onDestroy. The null checks before each
     * add rebuild it after that.
     */
    RequestQueue queue;

    public ListePlafondFragment() {
        // Required empty public constructor
        int sdk = Build.VERSION.SDK_INT;
        Integer deviceManufacturer = 0;
        Integer mDeviceManufacturer = -1;
        List ndatas = new ArrayList();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.liste_plafond_virement,
                container, false);
        root.setBackground(getResources().getDrawable(R.drawable.img_4));
        ListView listView = root.findViewById(R.id.list);
        LinearLayout lists =root.findViewById(R.id.lists) ;
        message =root.findViewById(R.id.message) ;
        action = root.findViewById(R.id.action);
        addvirement = root.findViewById(R.id.addvirement);
        message.setVisibility(View.GONE);
        action.setVisibility(View.GONE);
        // Missing keys give empty strings. With an empty code, the list URL ends in
        // "getPlafondVirement/" with no identifier.
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code =prefs.getString("CodeAbonne","");
        session =prefs.getString("IDSession","");
        Toolbar toolbar = (Toolbar) (((DashbordActivity) getActivity())).findViewById(
                R.id.toolbar_dashbord);
         // The keys must be set here, before getListe below builds any request that encrypts
         // headers with them.
         publicKey = RSA.getPublicKey();
         privateKey = RSA.getPrivateKey();

        addvirement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new PlafondVirementFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The fragment is added rather than replaced, so this list stays underneath. Back
                // then pops the "home" entry and brings it to the front, where onResume resets the
                // title.
                transaction.add(R.id.fragment_container, fragment,"Back");
                transaction.addToBackStack("home");
                transaction.commit();
            }
        });
        TextView toolbarTextView= toolbar.findViewById(R.id.title_toolbar);
        save = root.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for the empty string, so any account chosen by a row
                // click passes through to delete.
                if (comptecpt.matches("")){
                    showDialog("vous devez sélectionner un plafond");
                }else {
                    // The first argument is the subscriber code field; the second is the selected
                    // account.
                    delete(code,comptecpt);
                }
            }
        });


        toolbarTextView.setText( " Plafond Virement");
        // Called after all views and keys are set, since the response listener reads the view
        // through getView() and the headers need both keys.
        getListe();

        return  root ;
    }

    void getListe(){

        // Example: if url_server ends with "/" and code is "A1", the request goes to url_server +
        // "resources/Virement/getPlafondVirement/A1".
        String url = getResources().getString(R.string.url_server)+"resources/Virement/getPlafondVirement/"+code ;

        if (queue == null) queue = Volley.newRequestQueue(getContext());
        final JsonObjectRequest plafondsRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response) {
                // The response can arrive after the fragment has detached. Without this return,
                // getView() and getContext() below would have no fragment to work with.
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse: vcvcvc"+response.toString());
                // "Plafonds" lists one ceiling per account {cptClient, mntPlafond, Devise}; a row
                // click selects the account that delete sends.
                final ArrayList<listecompteitem> plafonds = new ArrayList<listecompteitem>();
                JSONArray jsonArray = response.optJSONArray("Plafonds");
                // A missing "Plafonds" array gives a null jsonArray, so the loop adds nothing and
                // the empty-list message is shown.
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    JSONObject p = jsonArray.optJSONObject(i);
                    // Example: cptClient "123", mntPlafond "500" and Devise "X" give the row label
                    // "CCP - 123 : 500 X", and getNum() later returns "123".
                    plafonds.add(new listecompteitem(p.optString("cptClient"), "CCP - " + p.optString("cptClient") + " : " + p.optString("mntPlafond") + " " + p.optString("Devise"), p.optString("Devise")));
                }
                // Looks the list up again through getView(), since the ListView local in
                // onCreateView is not in scope here.
                ListView listView = getView().findViewById(R.id.list);
                listView.setAdapter(new ArrayAdapter<listecompteitem>(getContext(), android.R.layout.simple_list_item_single_choice, plafonds));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter is built from this same list in the same order, so position
                        // indexes straight into plafonds.
                        comptecpt = plafonds.get(position).getNum();
                    }
                });
                (plafonds.isEmpty() ? message : action).setVisibility(View.VISIBLE);
                // progressDialog is already assigned when this runs. Volley posts listeners to the
                // main thread, so they cannot run until getListe has returned after creating the
                // dialog.
                progressDialog.dismiss();

            }
        },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        // The dialog is dismissed before any check, so every failure path,
                        // including the silent ones, unblocks the screen.
                        progressDialog.dismiss();
                        if ( error != null) {
                            // These checks exclude each other. A connection error stops here, even
                            // when it also carries a network response.
                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                showDialog("Veuillez vérifier votre connexion internet");
                                return;

                            }
                            // An error without a network response, such as a timeout or the bare
                            // VolleyError from parseNetworkResponse, reaches no branch below and
                            // shows no further dialog.
                            if (error.networkResponse != null) {
                                // 408: request timeout
                                if (error.networkResponse.statusCode == 408){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueTimeout();
                                        }
                                    });
                                    return;
                                }
                                // 504: gateway timeout
                                else if (error.networkResponse.statusCode == 504){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;
                                }
                                else {

                                    // A non-error status can still carry a session state. A value
                                    // other than "0" shows the expired-session dialog instead of
                                    // the generic message.
                                    if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")) {
                                        if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"),privateKey).matches("0")) {


                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    dialogueSession();
                                                }
                                            });
                                            return;
                                        }
                                    }
                                }
                                // This is shown for every other error that has a network response,
                                // when no session or timeout dialog was opened above.
                                showDialog( "Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                            }
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Runs each time Volley prepares the request, so the timestamp and all encrypted
                // values are fresh for that send.
                HashMap<String, String> params = new HashMap<String, String>();

                String encryptedCode="",encryptedParms = "",encryptedIp= "",encryptedCodeCanal="",encryptedTypeCanal="",encryptedDeviceId="", encryptedTimeStamp = ""
                        ,encryptedPassword ="",encryptedSession="";
                // Milliseconds since the epoch as decimal digits, for example "1700000000000",
                // encrypted into the TimeStamp header.
                final String timestamp =  String.valueOf(System.currentTimeMillis());
                String codeCanal =  getResources().getString(R.string.code_canal);
                String pass =getResources().getString(R.string.password);
                String type =  getResources().getString(R.string.type_canal);
                String cod=  code ;
                String ip = LoginActivity.getLocalIpAddress();
                String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                encryptedCode=RSA.encryptRSAversion2(code,publicKey,privateKey);
                encryptedSession=RSA.encryptRSAversion2(session,publicKey,privateKey);
                // If an encryption here throws, the rest of the block is skipped. The headers not
                // yet encrypted are then sent as empty strings, their initial values.
                try {
                    encryptedTypeCanal=RSA.encryptRSAversion2(type,publicKey,privateKey);
                    encryptedDeviceId=RSA.encryptRSAversion2(android_id,publicKey,privateKey);
                    encryptedIp=RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    RSA.encryptRSAversion2(cod,publicKey,privateKey);
                    encryptedCodeCanal=RSA.encryptRSAversion2(codeCanal,publicKey,privateKey);
                    encryptedPassword =RSA.encryptRSAversion2(pass,publicKey,privateKey);
                    encryptedTimeStamp =RSA.encryptRSAversion2(timestamp,publicKey,privateKey);


                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.put("Content-Type","application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal",encryptedCodeCanal);
                params.put("CodeAbonne",encryptedCode);
                params.put("password",encryptedPassword);
                params.put("IDSession",encryptedSession);
                params.put("AdresseIp",encryptedIp);
                params.put("TypeCanal",encryptedTypeCanal);
                // encryptedParms is never assigned in this method, so the list request sends Parms
                // with its initial empty value.
                params.put("Parms",encryptedParms);
                params.put("TimeStamp",encryptedTimeStamp);
                params.put("CodeTerminal",encryptedDeviceId);


                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // a session state other than "0" means the session has been closed
                String etatSession=RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);
                if (!etatSession.matches("0")){
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dialogueSession();
                        }
                    });
                    // The bare VolleyError has no networkResponse. The error listener therefore
                    // only dismisses the progress dialog and adds nothing to the session dialog
                    // posted here.
                    return Response.error(new VolleyError());
                } return super.parseNetworkResponse(response);
            }
        };
        // No retries, so a single attempt of up to 50 s is made before the error listener runs.
        plafondsRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(plafondsRequest);
        // The dialog is created after the request is queued but before control returns to the main
        // looper, so no listener can see it unassigned. setCancelable(false) keeps it up until a
        // listener dismisses it.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Informational dialog whose OK button only closes it, leaving the screen unchanged.
     */
    public void showDialog(String msg) {

        IOSDialog.Builder alertDialogBuilder = new IOSDialog.Builder(getContext());
        alertDialogBuilder.setMessage(msg);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

            }
        });

        alertDialogBuilder.show();


    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the title again on every resume, for example after returning from a fragment added
        // on top of this one.
        Toolbar toolbar = (Toolbar) (((DashbordActivity) getActivity())).findViewById(
                R.id.toolbar_dashbord);
        TextView toolbarTextView= toolbar.findViewById(R.id.title_toolbar);
        toolbarTextView.setText("Plafond Virement");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (queue != null) {
            // Stops the queue's dispatching for this fragment. Setting it to null makes a later
            // getListe or delete build a new queue.
            queue.stop();
            queue = null;
        }
    }
    /**
     * Used for the 504 status and for any EtatSession other than "0". OK opens LoginActivity and
     * finishes the hosting activity, so this screen cannot be returned to.
     */
    public void dialogueSession(){
        IOSDialog.Builder alertDialogBuilder = new IOSDialog.Builder(getContext());
        alertDialogBuilder.setMessage("Votre session est expiré");

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });

        alertDialogBuilder.show();
    }
    /**
     * Shown after a successful delete. OK triggers the activity's back handling, which leaves this
     * list instead of redrawing it.
     */
    public void showDialogBack(String msg) {

        IOSDialog.Builder alertDialogBuilder = new IOSDialog.Builder(getContext());
        alertDialogBuilder.setMessage(msg);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getActivity().onBackPressed();

            }
        });

        alertDialogBuilder.show();


    }
    /**
     * Reached only for a 408 status. Like dialogueSession, it opens LoginActivity and finishes the
     * hosting activity.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder alertDialogBuilder = new IOSDialog.Builder(getContext());
        alertDialogBuilder.setMessage("session Timeout ,vous devez connecter de nouveau ");

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });

        alertDialogBuilder.show();
    }


    /**************** delete plafond **********************/
    public void delete(String code_abonne,String code){


        // Example: with code_abonne "A1" and account "123", the path ends in
        // "deletePlafondVirement/A1/123".
        String url = getResources().getString(R.string.url_server)+"resources/Virement/deletePlafondVirement/"+code_abonne+"/"+code ;
        Log.i("url", "delete: "+url);
        if (queue == null) queue = Volley.newRequestQueue(getContext());
        final JsonObjectRequest deleteRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.i("dssd", "onResponse: "+response.toString());

                try {
                    progressDialog.dismiss();
                    // Success is detected by "OK" appearing anywhere in "message". Either way the
                    // user sees the server's "textresponse".
                    if (response.getString("message").contains("OK")){
                        showDialogBack(response.getString("textresponse"));
                    }else {
                        showDialog(response.getString("textresponse"));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }

            }
        },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        // Same checks in the same order as the list request's error listener. Only
                        // the timeout and session dialogs leave the screen.
                        if ( error != null) {
                            // These checks exclude each other. A connection error stops here, even
                            // when it also carries a network response.
                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                showDialog("Veuillez vérifier votre connexion internet");
                                return;

                            }
                            if (error.networkResponse != null) {
                                // 408: request timeout
                                if (error.networkResponse.statusCode == 408){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueTimeout();
                                        }
                                    });
                                    return;
                                }
                                // 504: gateway timeout
                                else if (error.networkResponse.statusCode == 504){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;
                                }
                                else {

                                    if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")) {
                                        if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"),privateKey).matches("0")) {


                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    dialogueSession();
                                                }
                                            });
                                            return;
                                        }
                                    }
                                }
                                // This is shown for every other error that has a network response,
                                // when no session or timeout dialog was opened above.
                                showDialog( "Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                            }
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();

                String encryptedCode="",encryptedParms = "",encryptedIp= "",encryptedCodeCanal="",encryptedTypeCanal="",encryptedDeviceId="", encryptedTimeStamp = ""
                        ,encryptedPassword ="",encryptedSession="";
                final String timestamp =  String.valueOf(System.currentTimeMillis());
                String codeCanal =  getResources().getString(R.string.code_canal);
                String pass =getResources().getString(R.string.password);
                String type =  getResources().getString(R.string.type_canal);
                String cod=  code_abonne ;
                // Inside this anonymous class, code is delete's parameter, the selected account,
                // not the subscriber field. With "A1" and "123" this gives "A1;123".
                String paramss= cod+";"+code;
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ ip);
                String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                encryptedCode=RSA.encryptRSAversion2(code_abonne,publicKey,privateKey);
                encryptedSession=RSA.encryptRSAversion2(session,publicKey,privateKey);
                try {
                    encryptedTypeCanal=RSA.encryptRSAversion2(type,publicKey,privateKey);
                    encryptedDeviceId=RSA.encryptRSAversion2(android_id,publicKey,privateKey);
                    encryptedIp=RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    // Unlike the list request, the delete sends both identifiers in the encrypted
                    // Parms header as well as in the URL.
                    encryptedParms=RSA.encryptRSAversion2(paramss,publicKey,privateKey);
                    encryptedCodeCanal=RSA.encryptRSAversion2(codeCanal,publicKey,privateKey);
                    encryptedPassword =RSA.encryptRSAversion2(pass,publicKey,privateKey);
                    encryptedTimeStamp =RSA.encryptRSAversion2(timestamp,publicKey,privateKey);


                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.put("Content-Type","application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal",encryptedCodeCanal);
                params.put("CodeAbonne",encryptedCode);
                params.put("password",encryptedPassword);
                params.put("IDSession",encryptedSession);
                params.put("AdresseIp",encryptedIp);
                params.put("TypeCanal",encryptedTypeCanal);
                params.put("Parms",encryptedParms);
                params.put("TimeStamp",encryptedTimeStamp);
                params.put("CodeTerminal",encryptedDeviceId);


                return params;
            }


        };
        // Same single 50-second attempt as the list request. Without retries a DELETE is sent once
        // per save click.
        deleteRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(deleteRequest);
        // Created after queuing, for the same reason as in getListe. It replaces any dialog left
        // from the list load.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
  }
