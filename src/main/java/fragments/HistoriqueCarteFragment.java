/*
 * Loads the subscriber's card-request history from the server and shows it in a list. onCreateView
 * hides both the list area and the empty-state message, loads the RSA key pair, sets the toolbar
 * title and then calls getListe. getListe sends a Volley GET request whose headers carry
 * RSA-encrypted values, then shows a blocking progress dialog. The listeners dismiss that dialog
 * and either fill the adapter, show the empty message, or open a dialog. A decrypted EtatSession
 * header other than "0" leads to dialogueSession, which sends the user back to LoginActivity.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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

import model.HistoriqueCarteAdapter;
import model.HistoriqueCarteItem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class HistoriqueCarteFragment extends Fragment {

    /**
     * Created at the end of getListe and dismissed by both listeners and by parseNetworkResponse.
     */
    ProgressDialog progressDialog;
    ListView ExtraitListView;
    /**
     * list wraps the ListView and message is the empty-state view; both start GONE, and after a
     * reply without a parse error only one of them is made visible.
     */
    LinearLayout list, message;
    /**
     * Built in the constructor and cleared before each refill, so a later response replaces the
     * rows instead of appending to them.
     */
    ArrayList<HistoriqueCarteItem> historiqueArrayListe;
    HistoriqueCarteAdapter historiqueadapter;
    /**
     * Loaded in onCreateView before getListe runs; getHeaders encrypts with the pair and the
     * EtatSession checks decrypt with privateKey.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * Created lazily in getListe and stopped and nulled in onDestroy.
     */
    RequestQueue requestQueue;

    public HistoriqueCarteFragment() {
        int sdkVersion = Build.VERSION.SDK_INT;
        historiqueArrayListe = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View root = inflater.inflate(R.layout.historique_carte, container, false);
        Drawable d = getResources().getDrawable(R.drawable.img_4);
        root.setBackground(d);

        ExtraitListView = root.findViewById(R.id.extrait_listview);
        list = root.findViewById(R.id.list);
        message = root.findViewById(R.id.message);

        // Both stay hidden until a response arrives, so an error leaves neither shown.
        list.setVisibility(View.GONE);
        message.setVisibility(View.GONE);

        // The host activity is cast to DashbordActivity, so this fragment needs that activity as
        // its host.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        // These must be set before getListe, since its header and response code reads them.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();

        TextView toolbarTitle = toolbar.findViewById(R.id.title_toolbar);
        toolbarTitle.setText("Historique Demandes");




        getListe();


        return root;
    }




    /**
     * Reads the stored subscriber code and session ID, builds the history URL for a date range
     * ending today, and queues a request with custom headers and session checking.
     */
    void getListe() {
        // Missing preferences fall back to empty strings, which then go into the URL and the
        // encrypted headers.
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        String codeAbonne = prefs.getString("CodeAbonne", "");
        String IDSession = prefs.getString("IDSession", "");
        String DateDebut = "14-12-2020";
        // The end date is today in day-month-four-digit-year form with dashes, matching the start
        // date's format.
        String DateFin = new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());

        // The subscriber code and the two dates become three path segments, for example
        // ".../historiqueCarte/123/<start>/<end>" for code "123".
        String url = getResources().getString(R.string.url_server) + "resources/Carte/historiqueCarte/" + codeAbonne + "/" + DateDebut + "/" + DateFin;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply that arrives after the fragment has left its activity is ignored, so no
                // view or resource is touched.
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse");
                progressDialog.dismiss();
                try {

                    // A missing "Cartes" key throws JSONException and ends in the generic error
                    // dialog.
                    JSONArray jsonArray = response.getJSONArray("Cartes");
                    if (jsonArray.length() > 0) {

                        list.setVisibility(View.VISIBLE);
                        historiqueArrayListe.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each element must have all five string keys; one missing key stops
                            // the loop, shows the error dialog and leaves the adapter unset.
                            historiqueArrayListe.add(new HistoriqueCarteItem(jsonArray.getJSONObject(i).getString("IDDEMANDE"),
                                    jsonArray.getJSONObject(i).getString("DATEDEMANDE"),
                                    jsonArray.getJSONObject(i).getString("TYPECARTE"),
                                    jsonArray.getJSONObject(i).getString("RIPCARTE"),
                                    jsonArray.getJSONObject(i).getString("ETATDEMANDE")));
                        }
                        // A new adapter is built for each successful response over the shared
                        // list.
                        historiqueadapter = new HistoriqueCarteAdapter( getContext() , historiqueArrayListe);
                        ExtraitListView.setAdapter(historiqueadapter);

                    } else {
                        list.setVisibility(View.GONE);
                        message.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    showDialog(getResources().getString(R.string.error));
                    Log.i("sddssd", "onResponse: " + e.getMessage());
                }

            }


        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As in onResponse, a detached fragment skips all dialog work.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {
                    // These three error types always get the connectivity message, whatever status
                    // code came back.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    // Errors without a network response, such as the bare VolleyError returned by
                    // parseNetworkResponse, only dismiss the progress dialog.
                    if (error.networkResponse != null) {

                        // 408 leads to the timeout dialog and 504 to the session dialog. The
                        // unavailable-service dialog below follows only when neither these nor
                        // the session check opened a dialog.
                        if (error.networkResponse.statusCode == 408) {

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;

                        } else if (error.networkResponse.statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;

                        } else {
                            if (error.networkResponse.headers != null) {
                                // The header must decrypt to exactly "0"; any other value means
                                // the session is no longer valid.
                                if (error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                        // Reached for any other status code whose headers did not signal a session
                        // problem.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            // Volley calls this when the request is sent; each value except the two fixed headers
            // goes through RSA.encryptRSAversion2 with the key pair.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<>();


                // Milliseconds since the epoch, taken when the headers are built.
                String timestamp = String.valueOf(System.currentTimeMillis());

                // The URL values joined by semicolons, for example "123;<start>;<end>".
                String param = codeAbonne + ";" + DateDebut + ";" + DateFin;

                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);

                String canal = getResources().getString(R.string.code_canal);
                String TypeCanal = getResources().getString(R.string.type_canal);
                // The device's ANDROID_ID serves as the terminal code.
                String terminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String password = getResources().getString(R.string.password);

                // If a call inside the try throws, that value and all later ones in the block keep
                // "", and the request still goes out with those empty headers.
                String HCanal = "";
                String HCodeAbonne = RSA.encryptRSAversion2(codeAbonne, publicKey, privateKey);
                String HPassword = "";
                String HIDSession = RSA.encryptRSAversion2(IDSession, publicKey, privateKey);
                String HAdresseIp = "";
                String HTypeCanal = "";
                String HParms = "";
                String HTimeStamp = "";
                String HCodeTerminal = "";
                try {
                    HTypeCanal = RSA.encryptRSAversion2(TypeCanal, publicKey, privateKey);
                    HCodeTerminal = RSA.encryptRSAversion2(terminal, publicKey, privateKey);


                    HAdresseIp = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    HParms = RSA.encryptRSAversion2(param, publicKey, privateKey);
                    HCanal = RSA.encryptRSAversion2(canal, publicKey, privateKey);
                    HPassword = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    HTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", HCanal);

                params.put("CodeAbonne", HCodeAbonne);
                params.put("password", HPassword);
                params.put("IDSession", HIDSession);
                params.put("AdresseIp", HAdresseIp);
                params.put("TypeCanal", HTypeCanal);
                params.put("Parms", HParms);
                params.put("TimeStamp", HTimeStamp);
                params.put("CodeTerminal", HCodeTerminal);


                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread, hence runOnUiThread for the dialog. Any
                // decrypted EtatSession other than exactly "0" (full regex match) triggers the
                // session dialog, and the reply then goes to the error listener, not onResponse.
                if (!RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey).matches("0")) {
                    // Dismissed here as well because the error listener receives no network
                    // response and shows nothing further.
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dialogueSession();
                        }
                    });
                    // Returning an error sends the reply to onErrorResponse instead of onResponse.
                    return Response.error(new VolleyError());
                }
                // A valid session falls through to Volley's normal JSON parsing.
                return super.parseNetworkResponse(response);
            }
        };
        // The queue is reused across calls and rebuilt only after onDestroy has nulled it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        requestQueue.add(jsonObjectRequest);
        // Listener callbacks are delivered on the main thread after getListe returns, so the
        // dialog exists by the time they dismiss it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Back cannot close the dialog, so only the listeners or parseNetworkResponse dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }



    /**
     * Shows a message with a single OK button that closes the dialog and does nothing else.
     */
    public void showDialog(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage(msg);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();


            }
        });

        builder.show();
    }

    /**
     * The title is set again on every resume, not only when the view is created.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        TextView toolbarTitle = toolbar.findViewById(R.id.title_toolbar);
        toolbarTitle.setText("Historique Demandes");
    }

    @Override
    public void onDestroy() {
        // Stopping the queue halts its dispatching when the fragment is destroyed; nulling it lets
        // getListe build a fresh one.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }


    /**
     * OK starts LoginActivity and finishes the host activity, so the user must log in again.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage("Votre session est expiré");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();

            }
        });

        builder.show();
    }

    /**
     * Used only for HTTP 408; it shows its own message but sends the user to LoginActivity just as
     * dialogueSession does.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();


            }
        });

        builder.show();
    }
}
