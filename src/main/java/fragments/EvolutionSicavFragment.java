/*
 * Loads a history of amount and date pairs from the server's listeVLSicav endpoint and shows them
 * in a ListView, with a toolbar link that opens a chart fragment. onCreateView binds the views,
 * takes the key pair from RSA and calls getListe. getListe queues a Volley GET whose headers are
 * built in getHeaders and shows a blocking progress dialog. The reply ends in the list, hidden
 * layouts, a message dialog, or a session or timeout dialog that sends the user back to login. The
 * key pair fields are shared by header building and by reading the EtatSession reply header, and
 * progressDialog is shared by every reply path.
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
import androidx.fragment.app.FragmentTransaction;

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

import model.EvolutionSicavAdapter;
import model.vlsicavitem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class EvolutionSicavFragment extends Fragment {
    ListView historiqueListView;
    LinearLayout l1;
    LinearLayout l2;
    /**
     * Both keys come from RSA's static getters; the same pair is used to build every request
     * header and to decode the EtatSession reply header.
     */
    PrivateKey privateKey;
    PublicKey publicKey;


    /**
     * The toolbar's spare text view, relabelled "Graphe" here and used as the link to the chart
     * screen.
     */
    TextView graphe;

    EvolutionSicavAdapter historiqueadapter;
    /**
     * Backing list for the adapter; it is cleared and refilled on each successful reply, so
     * repeated loads never stack duplicates.
     */
    ArrayList<vlsicavitem> historiqueArrayListe = new ArrayList<>();

    ProgressDialog progressDialog;

    public EvolutionSicavFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.evolution_sicav_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        historiqueListView = view.findViewById(R.id.listView);
        l1 = view.findViewById(R.id.l1);
        l2 = view.findViewById(R.id.l2);
        // The toolbar is looked up in the host activity, so this fragment only works inside
        // DashbordActivity; any other host makes this cast throw.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();

        final TextView title = toolbar.findViewById(R.id.title_toolbar);
        graphe = toolbar.findViewById(R.id.text);
        graphe.setText("Graphe");
        graphe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragmentSicav = new ChartSicav();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // add rather than replace keeps this fragment in the container under the chart,
                // and the back stack entry lets Back remove the chart and show this list again.
                fragmentTransaction.add(R.id.fragment_container, fragmentSicav, "Back");
                fragmentTransaction.addToBackStack("home");
                fragmentTransaction.commit();

            }
        });

        title.setText("Historique VL");
        // The request is sent on every view creation, so returning to a recreated view reloads the
        // history.
        getListe();
        return view;
    }

    void getListe() {
        String url;
        SharedPreferences preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        // Missing preferences default to empty strings, which are still encrypted and sent as the
        // CodeAbonne and IDSession headers.
        final String idcodeabonne = preferences.getString("CodeAbonne", "");
        final String idsession = preferences.getString("IDSession", "");

        url = getResources().getString(R.string.url_server) + "resources/Placement/listeVLSicav";
        // The app's one request queue, shared by every call.
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        final JsonObjectRequest historiqueVlRequest =
                new JsonObjectRequest(
                        Request.Method.GET,
                        url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Replies can arrive after the fragment is detached; without this
                                // check the calls below that need the activity or its resources
                                // would fail.
                                if (getActivity() == null) return;
                                Log.i("hgh", "onResponse: " + response.toString());
                                progressDialog.dismiss();
                                // length() counts the keys of the top-level object, so {} hides
                                // both layouts, while any non-empty object without a "listvl"
                                // array throws into the catch and shows the error dialog.
                                if (response.length() > 0) {
                                    l1.setVisibility(View.VISIBLE);
                                    l2.setVisibility(View.VISIBLE);


                                    try {
                                        JSONArray histarray = response.getJSONArray("listvl");
                                        historiqueArrayListe.clear();
                                        for (int i = 0; i < histarray.length(); i++) {

                                            // Each array element must carry VLAmount and VLDate; a
                                            // missing key aborts the loop, leaving only the
                                            // entries read so far in the list, which is never
                                            // bound to the adapter.
                                            historiqueArrayListe.add(new vlsicavitem(
                                                    histarray.getJSONObject(i).getString("VLAmount"),
                                                    histarray.getJSONObject(i).getString("VLDate")
                                            ));

                                        }

                                        // A new adapter is built over the same list on each reply
                                        // rather than notifying the old one.
                                        historiqueadapter = new EvolutionSicavAdapter(getContext(), historiqueArrayListe);

                                        historiqueListView.setAdapter(historiqueadapter);

                                    } catch (JSONException e) {
                                        showDialog(getResources().getString(R.string.error));
                                        Log.i("sddssd", "onResponse: " + e.getMessage());
                                    }
                                } else {
                                    l1.setVisibility(View.GONE);
                                    l2.setVisibility(View.GONE);

                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        if (error != null) {
                            // Connectivity and authentication failures stop here with the
                            // connection message, before any status code is looked at.
                            if ((error instanceof NetworkError) || (error instanceof AuthFailureError) || (error instanceof NoConnectionError)) {
                                showDialog("Veuillez vérifier votre connexion internet");
                                return;
                            }

                            // An error without a network response, such as the bare VolleyError
                            // returned from parseNetworkResponse, skips every branch below and
                            // shows nothing beyond dismissing the progress dialog.
                            if (error.networkResponse != null) {
                                // 408 leads to the timeout dialog and 504 to the session dialog;
                                // both end at the login screen.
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
                                        // matches requires the whole decoded value to equal "0",
                                        // so "0" keeps the session while "1" or "00" raises the
                                        // session dialog.
                                        if ((error.networkResponse.headers.containsKey("EtatSession")) && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {

                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    dialogueSession();
                                                }
                                            });
                                            return;
                                        }


                                    }
                                }
                                // This is shown for every other error that carries a network
                                // response, when no session or timeout dialog was raised above.
                                showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                            }


                        }

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String codecanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);

                String typeCanal = getResources().getString(R.string.type_canal);


                String ipAddr = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ipAddr);
                // The device's ANDROID_ID is sent as the CodeTerminal header.
                String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // These two calls sit outside the try below, so a failure here escapes getHeaders
                // instead of leaving the header empty.
                String idcodeabonneCrypt = RSA.encryptRSAversion2(idcodeabonne, publicKey, privateKey);
                String idsessionCrypt = RSA.encryptRSAversion2(idsession, publicKey, privateKey);
                String typeCanalCrypt = "";
                String codeTerminalCrypt = "";
                String adrresseIpCrypt = "";
                String codeCanalCrypt = "";
                String password_crypt = "";
                String encryptedTimeStamp = "";

                // Headers left empty once an encryption step fails
                try {
                    typeCanalCrypt = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    codeTerminalCrypt = RSA.encryptRSAversion2(android_id, publicKey, privateKey);
                    adrresseIpCrypt = RSA.encryptRSAversion2(ipAddr, publicKey, privateKey);
                    RSA.encryptRSAversion2("", publicKey, privateKey);

                    codeCanalCrypt = RSA.encryptRSAversion2(codecanal, publicKey, privateKey);
                    password_crypt = RSA.encryptRSAversion2(password, publicKey, privateKey);


                    encryptedTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The server reads these exact header names; Parms is always sent empty because
                // this GET carries no parameters.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", codeCanalCrypt);
                headers.put("CodeAbonne", idcodeabonneCrypt);
                headers.put("password", password_crypt);
                headers.put("IDSession", idsessionCrypt);
                headers.put("AdresseIp", adrresseIpCrypt);
                headers.put("TypeCanal", typeCanalCrypt);
                headers.put("Parms", "");
                headers.put("TimeStamp", encryptedTimeStamp);
                headers.put("CodeTerminal", codeTerminalCrypt);


                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                // This runs on Volley's worker thread for every successful HTTP reply, before
                // onResponse, and gates the reply on the EtatSession header.
                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);

                // After the session dialog is posted, the reply goes to the error listener instead
                // of onResponse.
                if (!(etatSession.matches("0"))) {
                    // session no longer valid

                    progressDialog.dismiss();

                    // The dialog must be built on the main thread, hence the post from the worker
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dialogueSession();
                        }
                    });
                    // The error listener then receives a VolleyError with no network response, so
                    // it adds no second dialog on top of the session one.
                    return Response.error(new VolleyError());
                }
                // With EtatSession equal to "0" the body is parsed as JSON by the default
                // implementation and handed to onResponse.
                return super.parseNetworkResponse(response);
            }
        };
        // Add the request to the RequestQueue.
        requestQueue.add(historiqueVlRequest);
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Non-cancelable, so the screen stays blocked until one of the listeners dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Plain message dialog used for connection, service and parsing errors; OK only closes it,
     * leaving the user on this screen.
     */
    public void showDialog(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        final TextView title = toolbar.findViewById(R.id.title_toolbar);

        // Re-applies the title on each resume so the toolbar shows this screen's name whenever the
        // fragment comes back to the foreground.
        title.setText("Historique VL");
    }

    /**
     * Shown when the server reports an ended session (504 or an EtatSession other than "0"); OK
     * opens LoginActivity and finishes the host activity so the user cannot return to this screen.
     */
    public void dialogueSession() {


        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(myIntent);

                getActivity().finish();
            }
        });

        builder.show();

    }

    /**
     * Same flow as dialogueSession with a timeout message, used only for a 408 reply.
     */
    public void dialogueTimeout() {


        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(myIntent);

                getActivity().finish();
            }
        });

        builder.show();

    }

}
