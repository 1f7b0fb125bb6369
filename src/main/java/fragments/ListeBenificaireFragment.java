/*
 * Fetches the subscriber's list of beneficiaries from the server and shows it in a list, or shows
 * an empty-state panel when the list is empty. onCreateView sets up the toolbar, loads the RSA key
 * pair and calls getListe, which sends one Volley GET keyed by the subscriber code stored in the
 * "abonne" shared preferences. parseNetworkResponse checks the EtatSession header first; the
 * success listener then fills the shared list and binds an adapter, while the error listener picks
 * a connection, timeout, session or unavailable dialog. Both listeners dismiss the progress dialog
 * that getListe creates. The session and timeout dialogs send the user to LoginActivity and finish
 * the host activity, and onDestroy stops the request queue.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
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

import java.net.HttpURLConnection;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.BenificaireAdapter;
import model.BenificaireItem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * Must be hosted by DashbordActivity, since onCreateView and onResume cast the host to it to reach
 * its toolbar.
 */
public class ListeBenificaireFragment  extends Fragment {
    /**
     * Rebuilt on every non-empty response and given the same list object that BeneficaireArrayList
     * holds.
     */
    BenificaireAdapter benficaireadapter;
    ListView ExtraitListView ;
    /**
     * Allocated once in the constructor, then cleared and refilled on each successful fetch, so a
     * refetch replaces the entries instead of adding to them.
     */
    ArrayList<BenificaireItem> BeneficaireArrayList;
    /**
     * pk and pr are assigned in onCreateView before getListe runs, because getHeaders encrypts
     * with both and the response handling decrypts with pr.
     */
    PublicKey pk;
    PrivateKey pr;
    /**
     * Two alternate panels: after a response, list is visible when there are entries and message
     * is visible otherwise.
     */
    LinearLayout list,message;
    /**
     * Created in getListe after the request is queued; both listeners and parseNetworkResponse
     * dismiss it.
     */
    ProgressDialog progressDialog ;
    /**
     * Created lazily by getListe; onDestroy stops it and resets it to null, so a later getListe
     * would build a new queue.
     */
    RequestQueue requestQueue;
    /**
     * Fragments need a public no-argument constructor so the system can recreate them; only the
     * list allocation here has a lasting effect.
     */
    public ListeBenificaireFragment() {
        Integer versionCode = Build.VERSION.SDK_INT;
        Integer versionMin = 0 ;
        Integer versionMax = -1 ;
        BeneficaireArrayList = new ArrayList<BenificaireItem>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.liste_beneficaire_fragment, container, false);
        // The background drawable is set in code on the inflated root view.
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        ExtraitListView = view.findViewById(R.id.extrait_listview);
        list = view.findViewById(R.id.list) ;
        message = view.findViewById(R.id.message) ;
        // The list panel stays hidden until a response with at least one entry arrives.
        list.setVisibility(LinearLayout.GONE);
        // Throws ClassCastException if the host activity is not a DashbordActivity.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        // Both keys are read before getListe is called at the end of this method, because the
        // request callbacks use them.
        pk = RSA.getPublicKey();
        pr =RSA.getPrivateKey();
       final TextView title = toolbar.findViewById(R.id.title_toolbar) ;

       final ImageView logo = toolbar.findViewById(R.id.logo);
        logo.setImageDrawable(getResources().getDrawable(R.drawable.addbenif));
        logo.setVisibility(View.VISIBLE);
        // The layout params are set directly in pixels, 50 by 50; the click handler below changes
        // them again.
        logo.getLayoutParams().width = 50;
        logo.getLayoutParams().height=50;
        // Opens BeneficaireFragment in place of this one and adds it to the back stack, so Back
        // returns here. It then hides the add logo and sets its params to 40 by 20.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BeneficaireFragment beneficaireFragment = new BeneficaireFragment();
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.fragment_container,beneficaireFragment,"Back");
                transaction.addToBackStack("home");
                transaction.commit();
                logo.setVisibility(View.GONE);
                logo.getLayoutParams().width = 40;
                logo.getLayoutParams().height=20;

            }
        });
        title.setText("Liste de bénéficiaire");

        // Runs every time the view is created, so popping back from BeneficaireFragment fetches
        // the list again.
        getListe();



        return view;
    }
     void getListe(){

        // Missing preferences default to empty strings; with an empty code the URL simply ends in
        // "BNF/".
        SharedPreferences sharedPreferencespref = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        final String code = sharedPreferencespref.getString("CodeAbonne", "");
        final String session = sharedPreferencespref.getString("IDSession", "");
        // For example, code "123" gives url_server followed by "resources/Virement/BNF/123".
        String url = getResources().getString(R.string.url_server)+"resources/Virement/BNF/"+code;

        // The request queue is created once and reused until the fragment is destroyed.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getContext());

        // GET with a null body; the subscriber code travels in the path and again in the encrypted
        // headers.
        JsonObjectRequest beneficiare_request = new JsonObjectRequest(Request.Method.GET, url , null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Skips everything once the fragment is detached, since the code below needs the
                // activity and its resources.
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse: "+response.toString());
                progressDialog.dismiss();
                // length() counts top-level keys, so an empty JSON object shows the empty-state
                // panel without parsing anything.
                if (response.length() > 0) {
                    try {
                        // A missing "listeBeneficiaire" key throws JSONException and ends in the
                        // generic error dialog.
                        JSONArray jsonArray = response.getJSONArray("listeBeneficiaire");
                        if (jsonArray.length() > 0) {
                            list.setVisibility(LinearLayout.VISIBLE);
                            message.setVisibility(LinearLayout.GONE);
                            // Clearing first keeps entries from piling up when the fragment
                            // fetches again after returning from the back stack.
                            BeneficaireArrayList.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Every element needs all seven string keys. If one is missing,
                                // the loop stops with the list panel already shown and the list
                                // partly filled, no adapter is set, and the error dialog appears.
                                BeneficaireArrayList.add(new BenificaireItem(jsonArray.getJSONObject(i).getString("Libele"),
                                        jsonArray.getJSONObject(i).getString("NomBank"),
                                        jsonArray.getJSONObject(i).getString("BicBank"),
                                        jsonArray.getJSONObject(i).getString("Rib"),
                                        jsonArray.getJSONObject(i).getString("IBAN"),
                                        jsonArray.getJSONObject(i).getString("idcl"),
                                        jsonArray.getJSONObject(i).getString("Type"),
                                        false));
                            }

                            // A new adapter is built on each success rather than refreshing the
                            // existing one.
                            benficaireadapter = new BenificaireAdapter(getContext(), BeneficaireArrayList, getActivity());
                            ExtraitListView.setAdapter(benficaireadapter);
                        }else{
                            list.setVisibility(LinearLayout.GONE);
                            message.setVisibility(LinearLayout.VISIBLE);
                        }
                    } catch (JSONException e) {
                        showDialog(getResources().getString(R.string.error));
                        Log.i("sddssd", "onResponse: "+e.getMessage());
                    }
                }else {
                    list.setVisibility(LinearLayout.GONE);
                    message.setVisibility(LinearLayout.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // The progress dialog is dismissed before any dialog is chosen, so it never stays
                // on screen behind an error dialog.
                progressDialog.dismiss();
                NetworkResponse networkResponse = null;
                if (error != null) {
                    // A connection error that also carries a response gets this dialog only,
                    // not the ones below.
                    if( error instanceof NetworkError ||  error instanceof AuthFailureError ||  error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    // Any other error that carries a response reaches the generic unavailable
                    // dialog below, unless a timeout or session dialog is posted here.
                    if ( (networkResponse = error.networkResponse) != null) {
                        // HTTP 408 leads to the timeout dialog, which also returns the user to
                        // login.
                        if ( networkResponse.statusCode ==  HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        }else {
                            // HTTP 504 is treated as an expired session and gets the session
                            // dialog rather than the unavailable one.
                            if (networkResponse.statusCode ==  HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;
                            } else{
                                // For any other status, an EtatSession header whose decrypted
                                // value is not exactly "0" also means an expired session. For
                                // example, "00" fails matches("0") and still shows the dialog.
                                if (networkResponse != null && networkResponse.headers != null) {
                                    if (networkResponse.headers.containsKey("EtatSession")) {
                                        if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), pr).matches("0")) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialogueSession();
                                                }
                                            });
                                            return;
                                        }
                                    }
                                }
                            }

                        }

                        // Shown for every other error that carries a network response, when no
                        // timeout or session dialog was posted above.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this while sending the request, so the timestamp and IP are taken
                // at send time rather than when getListe ran.
                HashMap<String, String> headers = new HashMap<>();
                String encryptedPass="", encryptedCodeAbonne = "";
                String codeAbonne = code;
                String encryptedType = "";
                String encryptedParms = "";
                String typecanal = getResources().getString(R.string.type_canal);
                String codecanal = getResources().getString(R.string.code_canal);
                String ip = LoginActivity.getLocalIpAddress();
                String deviceid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String password = getResources().getString(R.string.password);
                String encryptedIP = "";
                String encryptedCodeTerm = "";
                String encryptedCodeCanal = "";
                String encryptedSession = "";
                String encryptedTimeStamp ="";
                // Milliseconds since the epoch, encrypted like the other values.
                String timeStamp = String.valueOf( System.currentTimeMillis());
                // These two calls sit outside the try, so anything they throw leaves getHeaders.
                // Inside the try, a failure leaves that value and every later one as an empty
                // string, and those empty headers are still sent.
                encryptedCodeAbonne = RSA.encryptRSAversion2(codeAbonne,pk, pr);
                encryptedSession = RSA.encryptRSAversion2(session,pk, pr);
                try {

                    encryptedType = RSA.encryptRSAversion2(typecanal,pk, pr);
                    encryptedCodeTerm = RSA.encryptRSAversion2(deviceid,pk, pr);
                    encryptedIP = RSA.encryptRSAversion2(ip,pk, pr);
                    // Parms carries the subscriber code a second time, encrypted by its own call.
                    encryptedParms = RSA.encryptRSAversion2(codeAbonne,pk, pr);
                    encryptedCodeCanal = RSA.encryptRSAversion2(codecanal,pk, pr);
                    encryptedPass = RSA.encryptRSAversion2(password,pk, pr);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timeStamp,pk, pr);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every header except the first two holds an RSA.encryptRSAversion2 result made
                // with both keys.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", encryptedCodeCanal);
                headers.put("CodeAbonne", encryptedCodeAbonne);
                headers.put("password", encryptedPass);
                headers.put("IDSession", encryptedSession);
                headers.put("AdresseIp", encryptedIP);
                headers.put("TypeCanal", encryptedType);
                headers.put("Parms", encryptedParms);
                headers.put("TimeStamp", encryptedTimeStamp);
                headers.put("CodeTerminal", encryptedCodeTerm);
                return headers;
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // The EtatSession header is decrypted with the private key. Any value other than
                // exactly "0" shows the expiry dialog, and the reply then goes to the error
                // listener, not onResponse.
                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"),pr);
                if (!etatSession.matches("0")) {
                    progressDialog.dismiss();
                    final FragmentActivity activity = getActivity();
                    // Volley runs parseNetworkResponse on a worker thread, so the dialog is posted
                    // to the UI thread, and only while the fragment is still attached.
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        public void run() {
                            dialogueSession();
                        }
                    });
                    // This plain VolleyError carries no network response, so the error listener
                    // only dismisses the progress dialog and posts no second dialog.
                    return Response.error(new VolleyError());
                }
                // The superclass parses the body as JSON for onResponse.
                return super.parseNetworkResponse(response);
            }
        };
        // No retries, so a single attempt of up to 50 s is made while the non-cancelable progress
        // dialog stays up.
        beneficiare_request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued before the progress dialog is built. Volley delivers its callbacks
        // through the main thread, which is still busy running this method, so progressDialog is
        // set by the time either listener runs.
        requestQueue.add(beneficiare_request);

        // It cannot be cancelled, so it stays up until a listener or parseNetworkResponse
        // dismisses it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * Shows a single-button message dialog; OK only closes it and leaves the screen as it is.
     */
    public void showDialog(String message){

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

            }
        });
        builder.show();

    }
    /**
     * Sets the toolbar title again each time the fragment resumes, for example after returning
     * from the back stack.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        final TextView title = toolbar.findViewById(R.id.title_toolbar) ;
        title.setText("Liste de bénéficiaire");

    }
    /**
     * Stopping the queue and clearing the field happen together, so getListe never reuses a
     * stopped queue.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }
    /**
     * OK opens LoginActivity and finishes the host activity, so this screen cannot be reached
     * again with Back.
     */
    public void dialogueSession(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();
    }
    /**
     * Takes the same route to LoginActivity as dialogueSession and differs only in its message;
     * the error listener uses it for HTTP 408.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();
    }



}
