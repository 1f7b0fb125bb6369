/*
 * Shows the user's history of account-opening requests as a list inside DashbordActivity.
 * onCreateView reads the subscriber code and session ID from the "abonne" preferences and loads
 * the RSA key pair, then getExtrait sends one GET whose headers are all RSA-encrypted.
 * parseNetworkResponse first checks the encrypted EtatSession reply header. Replies that pass are
 * turned into suivi_compte_item rows in onResponse; otherwise the error listener maps the failure
 * to a connection, timeout, session or generic dialog. A cancellable progress dialog covers the
 * request, and the session and timeout dialogs both send the user back to LoginActivity.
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

import javax.net.ssl.HttpsURLConnection;

import model.SuiviCompteAdapter;
import model.suivi_compte_item;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class SuiviOuvertureCompteFragment extends Fragment {

    ListView ExtraitListView ;
    /**
     * Backing list for the adapter; it is cleared before each non-empty reply is loaded, so rows
     * from an earlier load are not kept.
     */
    ArrayList<suivi_compte_item> ExtraitArrayList = new ArrayList<>();
    SuiviCompteAdapter extraitadapter ;
    ProgressDialog progressDialog;
    /**
     * Subscriber code and session ID from the "abonne" preferences, or empty strings when absent.
     * The code is used both as a URL path segment and, encrypted, in two request headers.
     */
    String code ;
    String session;
    /**
     * list holds the ListView and message holds the empty-state view; after a reply is handled in
     * onResponse, exactly one of them is visible.
     */
    LinearLayout list,message;
    /**
     * Both keys come from RSA in onCreateView. Every header value is encrypted with both keys, and
     * the EtatSession reply header is decrypted with privateKey.
     */
    PrivateKey privateKey ;
    PublicKey publicKey ;



    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.suivi_ouverture_compte_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        ExtraitListView=view.findViewById(R.id.extrait_listview);

        list = view.findViewById(R.id.list);
        message = view.findViewById(R.id.message);

        // Both containers start hidden, so neither an empty list nor the empty message shows while
        // the request is in flight.
        list.setVisibility(View.GONE);
        message.setVisibility(View.GONE);


        // The cast assumes the host is DashbordActivity; the title TextView lives in that
        // activity's toolbar, not in this fragment's layout.
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = prefs.getString("CodeAbonne","");
        session=prefs.getString("IDSession","");
        TextView toolbartitle = toolbar.findViewById(R.id.title_toolbar);

        publicKey=RSA.getPublicKey();
        privateKey=RSA.getPrivateKey();

       // code, session and both keys must already be set, because the URL and the headers are
       // built from them.
       getExtrait();
       toolbartitle.setText("Suivi ouverture compte");
        return view;
    }

    void getExtrait() {
        // The subscriber code becomes a path segment; an empty code still produces a request, with
        // an empty segment.
        String url = getResources().getString(R.string.url_server) + "resources/Client/historiqueOuverture/" + code+"/@@";
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        Request<JSONObject> jsonreq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Volley can deliver a reply after the fragment is detached. getActivity() is then
                // null and getResources() would throw, so the reply is dropped.
                if (getActivity() == null) return;
                Log.i("fdfd", "onResponse: "+response.toString());
                progressDialog.dismiss() ;

                // A reply without this key is handled like an empty history and shows the message
                // view.
                if (response.has("HistoriqueOuvertureCompte")) {
                    try {
                        JSONArray historique = response.getJSONArray("HistoriqueOuvertureCompte");
                        if (historique.length()>0) {

                            list.setVisibility(View.VISIBLE);
                            message.setVisibility(View.GONE);

                            ExtraitArrayList.clear();
                            for (int i = 0; i < historique.length(); i++) {
                                // Each entry must have all seven string keys. getString throws
                                // JSONException on a missing key, which ends the loop before a new
                                // adapter is set and leads to the generic error dialog.
                                ExtraitArrayList.add(new suivi_compte_item(historique.getJSONObject(i).getString("dateDemande"), historique.getJSONObject(i).getString("infoDemande"), historique.getJSONObject(i).getString("dateHeureRDV"),historique.getJSONObject(i).getString("typeRDV"),historique.getJSONObject(i).getString("idRDV"),historique.getJSONObject(i).getString("bpRDV"),historique.getJSONObject(i).getString("etatDemande")));

                            }
                            // A new adapter is built on every load instead of notifying an
                            // existing one.
                            extraitadapter = new SuiviCompteAdapter(getContext(), ExtraitArrayList);
                            ExtraitListView.setAdapter(extraitadapter);}
                        else {
                            list.setVisibility(View.GONE);
                            message.setVisibility(View.VISIBLE);
                        }


                    } catch (JSONException e) {
                        showDialog(getResources().getString(R.string.error));

                    }

                } else {
                    list.setVisibility(View.GONE);
                    message.setVisibility(View.VISIBLE);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detached-fragment guard as onResponse.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error == null) {
                    return;
                }

                // This returns, so a network error that still carries a response does not go
                // through the status checks below.
                if (error instanceof NoConnectionError ||error instanceof NetworkError || error instanceof AuthFailureError) {
                    showDialog("Veuillez vérifier votre connexion internet");
                    return;
                }

                // A VolleyError without a response gets no dialog at all; the error built in
                // parseNetworkResponse is one of these.
                if (error.networkResponse == null) {
                    return;
                }

                // Status 408 (HTTP_CLIENT_TIMEOUT) opens the timeout dialog and 504
                // (HTTP_GATEWAY_TIMEOUT) opens the session dialog. Both branches return, so the
                // generic dialog below is skipped.
                if (error.networkResponse.statusCode == HttpsURLConnection.HTTP_CLIENT_TIMEOUT) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialogueTimeout();
                        }
                    });
                    return;
                } else if (error.networkResponse.statusCode == HttpsURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    return;
                } else if ((error.networkResponse.headers != null) && (error.networkResponse.headers.containsKey("EtatSession"))) {
                    // matches is a whole-string regex match, so only exactly "0" counts as a live
                    // session. "0" falls through to the generic dialog, while "1" or "00" shows
                    // the session dialog.
                    if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                dialogueSession();
                            }
                        });
                        return;

                    }
                }
                // Runs whenever networkResponse is non-null and no timeout or session dialog was
                // queued above.
                showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it performs the request, so the timestamp reflects
                // that moment, not the moment the request was created.
                Map<String, String> params = new HashMap<String, String>();
                // Milliseconds since the epoch, written as a plain decimal string before
                // encryption.
                String timestamp = String.valueOf(System.currentTimeMillis());

                String key_cc = getResources().getString(R.string.code_canal);
                String key_pass = getResources().getString(R.string.password);
                String key_tc = getResources().getString(R.string.type_canal);
                String key_cab = code;
                String key_ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+key_ip);
                String deviceId = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // Code and session are encrypted outside the try. If a call inside the try throws,
                // that value and every later one in the block stay empty strings and are still
                // sent.
                String encrypt_cab = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String encrypt_sess = RSA.encryptRSAversion2(session, publicKey, privateKey);
                String encrypt_tc="";
                String encrypt_cc="";
                String encrypt_pass="";
                String encrypt_ip="";
                String encrypt_deviceId ="";
                String encrypt_timestamp ="";
                String encrypt_parms="";

                try {
                    encrypt_tc = RSA.encryptRSAversion2(key_tc, publicKey, privateKey);
                    encrypt_deviceId =RSA.encryptRSAversion2(deviceId, publicKey, privateKey);
                    encrypt_ip=RSA.encryptRSAversion2(key_ip, publicKey, privateKey);
                    // Parms carries the same subscriber code as CodeAbonne, encrypted in a
                    // separate call.
                    encrypt_parms=RSA.encryptRSAversion2(key_cab, publicKey, privateKey);
                    encrypt_cc=RSA.encryptRSAversion2(key_cc, publicKey, privateKey);
                    encrypt_pass =RSA.encryptRSAversion2(key_pass, publicKey, privateKey);
                    encrypt_timestamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("Content-Type","application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal",encrypt_cc);
                params.put("CodeAbonne", encrypt_cab);
                params.put("password",encrypt_pass );
                params.put("IDSession",encrypt_sess);
                params.put("AdresseIp",encrypt_ip);
                params.put("TypeCanal",encrypt_tc);
                params.put("Parms", encrypt_parms);
                params.put("TimeStamp",encrypt_timestamp);
                params.put("CodeTerminal",encrypt_deviceId);

                return params;
            }
            // This runs on a Volley worker thread before either listener, which is why the session
            // dialog below is posted with runOnUiThread.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.i("dsds", "parseNetworkResponse: "+response.headers.toString());

                String decrypte_etatsession = RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);
                // Any decrypted EtatSession other than "0" is treated as an expired session, and
                // the reply then goes to the error listener, not onResponse.
                if (!decrypte_etatsession.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    // The bare VolleyError has no networkResponse, so the error listener only
                    // dismisses the progress dialog again and returns at its null-response check.
                    return Response.error(new VolleyError());

                }

                // A live session falls back to JsonObjectRequest's own parsing, which passes the
                // JSON body to onResponse.
                return super.parseNetworkResponse(response);
            }
        };
        // 50 s timeout and Volley's default single retry, which the multiplier 1.0 gives 100 s;
        // the progress dialog can be cancelled, which cancels the request.
        jsonreq.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(jsonreq);
        // The dialog is created after the request is queued. Both listeners are delivered on the
        // main thread after this method returns, so the dialog exists by the time they dismiss it.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // jsonreq is effectively final, so the listener can capture it. A cancelled Volley
                // request calls neither listener.
                jsonreq.cancel();
            }
        });
        progressDialog.show();
    }

    /**
     * Used for both network and parsing failures. OK only closes the dialog, and the screen stays
     * as it was.
     */
    public void showDialog(String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });

        builder.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The toolbar belongs to the host activity, so the title is set again each time this
        // fragment resumes.
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView toolbartitle = toolbar.findViewById(R.id.title_toolbar);
        toolbartitle.setText("Suivi ouverture compte");
    }
    /**
     * Opening LoginActivity and finishing the host activity removes the dashboard from the back
     * stack, so Back does not return to it.
     */
    public void dialogueSession(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");

        builder.setPositiveButton( "Se reconnecter", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent i = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(i);
                getActivity().finish();
            }
        });

        builder.show();

    }
    /**
     * Same flow as dialogueSession with different wording; the error listener calls it only for a
     * 408 status.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");

        builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent i = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(i);
                getActivity().finish();
            }
        });

        builder.show();

    }
}
