/*
 * Shows a list of past transfers for the subscriber stored in the "abonne" SharedPreferences by
 * fetching them from the server with one Volley GET request. onCreateView loads the RSA keys, sets
 * the toolbar title and calls getListe. getListe builds the request, adds per-call headers passed
 * through RSA.encryptRSAversion2, and shows a blocking progress dialog. The reply either fills the
 * ListView or shows the empty-state panel, and failures pick one of three dialogs. The session and
 * timeout dialogs send the user back to LoginActivity and finish the host activity.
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
import java.util.concurrent.TimeUnit;

import model.HistoriqueVirementAdapter;
import model.HistoriqueVirementItem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class HistoriqueVirementFragment extends Fragment {
    /**
     * Set in onCreateView before getListe runs, because getHeaders and both response paths use
     * these keys.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * Created once per fragment instance and cleared before each refill, so the adapter always
     * sees a single copy of the latest reply.
     */
    ArrayList<HistoriqueVirementItem> historiqueArrayListe;
    HistoriqueVirementAdapter historiqueadapter;
    ListView ExtraitListView;
    ProgressDialog progressDialog;
    /**
     * These panels are exclusive: list is visible when the reply holds at least one transfer, and
     * message is visible when it holds none. Both stay hidden until a reply arrives.
     */
    LinearLayout list, message;


    public HistoriqueVirementFragment() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        Integer i = 0;
        Integer in = -1;
        // The list exists before onCreateView, so onResponse can always clear and refill it.
        this.historiqueArrayListe = new ArrayList<HistoriqueVirementItem>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.historique_virement, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        ExtraitListView = view.findViewById(R.id.extrait_listview);
        list = view.findViewById(R.id.list);
        message = view.findViewById(R.id.message);
        // Both panels start hidden so that neither the list nor the empty message flashes before
        // the server answers.
        list.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        // The cast assumes the host is DashbordActivity; any other host throws ClassCastException
        // here and in onResume.
        Toolbar toolbar_dashbord = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        TextView title_toolbar = toolbar_dashbord.findViewById(R.id.title_toolbar);
        title_toolbar.setText("Historique Virement");
        // The request starts on every view creation, so returning to this fragment reloads the
        // history.
        getListe();
        return view;
    }

    void getListe() {
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        // A missing value falls back to an empty string, which still goes into the URL path and
        // the headers.
        String CodeAbonne = sharedPreferences.getString("CodeAbonne", "");
        String IDSession = sharedPreferences.getString("IDSession", "");
        String url = getResources().getString(R.string.url_server) + "resources/Virement/historiqueVirement" + "/" + CodeAbonne;
        // A new request queue is created on every call and stopped once its answer arrives.
        RequestQueue MyRequestQueue = Volley.newRequestQueue(getContext());


        Response.Listener<JSONObject> Listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Once the fragment is detached there is no activity or view to update, so only
                // the queue is stopped.
                if (getActivity() == null) { MyRequestQueue.stop(); return; }

                Log.i("hgh", "onResponse");
                MyRequestQueue.stop();
                progressDialog.dismiss();
                try {
                    // If "Virements" or any of the fifteen fields in an entry is missing, a
                    // JSONException is thrown. Entries parsed before the bad one stay in the list,
                    // no new adapter is set, and the generic error dialog is shown.
                    JSONArray array = response.getJSONArray("Virements");
                    if (array.length() > 0) {
                        list.setVisibility(View.VISIBLE);
                        message.setVisibility(View.GONE);
                        historiqueArrayListe.clear();
                        for (int i = 0; i < array.length(); i++) {
                            historiqueArrayListe.add(new HistoriqueVirementItem(array.getJSONObject(i).getString("NOMBENEFICIAIRE"), array.getJSONObject(i).getString("MONTANT"), array.getJSONObject(i).getString("DEVISE"), array.getJSONObject(i).getString("DATETRANSACTION"), array.getJSONObject(i).getString("ETATTRANSACTION"), array.getJSONObject(i).getString("RIBDEBIT"), array.getJSONObject(i).getString("RIBBENEFICIAIRE"), array.getJSONObject(i).getString("IBANBENEFICIAIRE"), array.getJSONObject(i).getString("BICBANKBENEFICIAIRE"), array.getJSONObject(i).getString("BANKBENEFICIAIRE"), array.getJSONObject(i).getString("REFERENCE"), array.getJSONObject(i).getString("TYPETRANSACTION"), array.getJSONObject(i).getString("IDTRANSACTION"), array.getJSONObject(i).getString("IDCLIENT"), array.getJSONObject(i).getString("MOTIF")));

                        }
                        // A new adapter is built on every successful reply rather than notifying
                        // the old one.
                        historiqueadapter = new HistoriqueVirementAdapter(getContext(), historiqueArrayListe);
                        ExtraitListView.setAdapter(historiqueadapter);
                    }
                    else {
                        list.setVisibility(View.GONE);
                        message.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    showDialog(getResources().getString(R.string.error));
                    Log.i("sddssd", "onResponse: " + e.getMessage());

                }
            }
        };

        Response.ErrorListener Errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The detached-fragment guard matches onResponse, so getActivity() below is never
                // null when it is dereferenced.
                if (getActivity() == null) { MyRequestQueue.stop(); return; }
                MyRequestQueue.stop();
                progressDialog.dismiss();
                if (error != null) {
                    // These three connection-related types are checked first and all share one
                    // message. Other errors that have no networkResponse, such as a timeout with
                    // no reply, or the bare VolleyError from parseNetworkResponse, show no dialog;
                    // only the progress dialog is dismissed.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }
                    else if (error.networkResponse != null) {
                        // 408 leads to the timeout dialog and 504 to the session dialog. Both
                        // return early so the generic message below is not shown as well.
                        if (error.networkResponse.statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        } else if (error.networkResponse.statusCode == 504) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;

                        } else if (error.networkResponse.headers != null) {
                            // matches("0") is a whole-string regex test, so only an exact
                            // decrypted "0" counts as a live session. Any other value, for example
                            // "1" or "00", opens the session-expired dialog.
                            if (error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;

                            }
                        }
                        // Any other error that carries a response gets this message instead.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }


                }

            }
        };

        // The anonymous subclass adds custom headers and checks the session header on successful
        // replies before JSON parsing.
        JsonObjectRequest historiqueRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                Listener,
                Errorlistener
        ) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();

                // The timestamp is in whole seconds, truncated. For example, 12,345,678 ms gives
                // "12345".
                String TimeStamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                // Parms carries the same value as CodeAbonne, so the two headers hold the same
                // plaintext.
                String Parms = CodeAbonne;
                String AdresseIp = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + AdresseIp);
                String CodeCanal = getResources().getString(R.string.code_canal);
                String TypeCanal = getResources().getString(R.string.type_canal);
                String CodeTerminal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String Password = getResources().getString(R.string.password);
                // These two calls sit outside the try block, so an exception from them propagates
                // out of getHeaders instead of leaving the header empty.
                String CodeAbonne_encrypted = RSA.encryptRSAversion2(CodeAbonne, publicKey, privateKey);
                String IDSession_encrypted = RSA.encryptRSAversion2(IDSession, publicKey, privateKey);
                String Password_encrypted = "";
                String TimeStamp_encrypted = "";
                String Parms_encrypted = "";
                String AdresseIp_encrypted = "";
                String TypeCanal_encrypted = "";
                String CodeCanal_encrypted = "";
                String CodeTerminal_encrypted = "";
                // A failed encryption leaves this and the following headers empty
                try {
                    TypeCanal_encrypted = RSA.encryptRSAversion2(TypeCanal, publicKey, privateKey);
                    CodeTerminal_encrypted = RSA.encryptRSAversion2(CodeTerminal, publicKey, privateKey);
                    AdresseIp_encrypted = RSA.encryptRSAversion2(AdresseIp, publicKey, privateKey);
                    Parms_encrypted = RSA.encryptRSAversion2(Parms, publicKey, privateKey);
                    CodeCanal_encrypted = RSA.encryptRSAversion2(CodeCanal, publicKey, privateKey);
                    Password_encrypted = RSA.encryptRSAversion2(Password, publicKey, privateKey);
                    TimeStamp_encrypted = RSA.encryptRSAversion2(TimeStamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();

                }
                // Every header is always put, even when its value is still the empty string left
                // by a failed encryption.
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", CodeCanal_encrypted);
                params.put("CodeAbonne", CodeAbonne_encrypted);
                params.put("password", Password_encrypted);
                params.put("IDSession", IDSession_encrypted);
                params.put("AdresseIp", AdresseIp_encrypted);
                params.put("TypeCanal", TypeCanal_encrypted);
                params.put("Parms", Parms_encrypted);
                params.put("TimeStamp", TimeStamp_encrypted);
                params.put("CodeTerminal", CodeTerminal_encrypted);

                return params;

            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // This runs on a Volley worker thread, so dialogs are posted to the UI thread. An
                // EtatSession other than "0" shows the expiry dialog, and the reply then goes to
                // the error listener, not onResponse.
                String etat = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);
                // The same whole-string test as in the error listener: anything other than exactly
                // "0" is treated as an expired session.
                if (!etat.matches("0")) {
                    progressDialog.dismiss();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    return Response.error(new VolleyError());
                }
                // With a valid session the default JsonObjectRequest parsing runs, and its result
                // reaches onResponse.
                return super.parseNetworkResponse(response);
            }
        };
        // No retries, so a single attempt of up to 50 s is made before the error listener runs.
        historiqueRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyRequestQueue.add(historiqueRequest);
        // The dialog is created after the request is queued. Volley delivers listener callbacks on
        // the main thread, which is busy until this method returns, so the listeners see this
        // assigned dialog.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so the user cannot dismiss it; only the listeners close it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Used for both connection and generic failures; OK only closes the dialog and the user stays
     * on this screen.
     */
    public void showDialog(String title) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(title);


        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        builder.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The title is reset on every resume because other fragments in DashbordActivity share the
        // same toolbar.
        Toolbar toolbar_dashbord = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar = toolbar_dashbord.findViewById(R.id.title_toolbar);
        title_toolbar.setText("Historique Virement");
    }

    /**
     * Reached from the 504 status, from an EtatSession header other than "0" on an error reply,
     * and from parseNetworkResponse. OK sends the user to login and finishes the current activity
     * so back does not return here.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        getContext().startActivity(intent);
                        getActivity().finish();
                    }
                });


        builder.show();
    }

    /**
     * Shown only for HTTP 408. Apart from its message, it behaves the same as dialogueSession: OK
     * opens LoginActivity and finishes the host activity.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        getContext().startActivity(intent);
                        getActivity().finish();


                    }
                });

        builder.show();
    }
}
