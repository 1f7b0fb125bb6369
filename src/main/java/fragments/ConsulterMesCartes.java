/*
 * Shows the subscriber's cards in a swipeable slider under the dashboard toolbar. When the view is
 * created it loads the key pair from RSA and calls getCartesList. That method reads the subscriber
 * code and session id from the "abonne" preferences, sends one GET whose headers go through
 * RSA.encryptRSAversion2, and shows a blocking progress dialog. Each reply's EtatSession header is
 * checked before the body is parsed. A good reply fills the slider, an empty list shows the
 * message layout, and failures end in one of three dialogs, two of which send the user back to
 * LoginActivity.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.github.islamkhsh.CardSliderViewPager;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.CarteAdapter;
import model.itemCarte;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * Needs a DashbordActivity host, because onCreateView and onResume cast getActivity() to it to
 * reach the shared toolbar; any other host throws ClassCastException.
 */
public class ConsulterMesCartes extends Fragment {
    CardSliderViewPager CarteSlider;
    CarteAdapter carteAdapter;
    /**
     * Created anew in every onCreateView, so a rebuilt view never repeats cards from an earlier
     * load. Only the success listener adds to it.
     */
    ArrayList<itemCarte> carteArrayList;
    /**
     * Holds the no-card message. It is hidden at creation and shown only when the server returns
     * an empty Cartes array.
     */
    LinearLayout text;
    Button demande;
    /**
     * Both keys are fetched on each view creation and captured by the header builder and by every
     * EtatSession check.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * Created at the end of getCartesList and dismissed by whichever path ends the request.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mes_cartes_fragment,container,false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        carteArrayList= new ArrayList<>();
        CarteSlider = view.findViewById(R.id.mes_carte_slider);
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        ImageView logo = toolbar.findViewById(R.id.logo);
        ImageView download_share = toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtre = toolbar.findViewById(R.id.filtrer);
        text=view.findViewById(R.id.message);
        text.setVisibility(View.GONE);
        demande=view.findViewById(R.id.demande);
        demande.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DemandeCarteFragment demandeCarteFragment = new DemandeCarteFragment();
                FragmentTransaction fr = getFragmentManager().beginTransaction();

                // Using add rather than replace leaves this fragment and its loaded slider in
                // place under the request form. Popping the "home" entry uncovers the list again
                // without a new request.
                fr.add(R.id.fragment_container, demandeCarteFragment, "Back");
                fr.addToBackStack("home");
                fr.commit();
            }
        });

        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Cartes");

        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();

        // A request is sent every time the view is created, so returning through a rebuilt view
        // reloads the cards.
        getCartesList();


        return view;
    }


    void getCartesList() {
        // get acount information //
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        final String codeAbonne = prefs.getString("CodeAbonne", "");
        final String IdSession = prefs.getString("IDSession", "");

        // The subscriber code is appended to the server base, so code 123 gives a path ending in
        // "mesCartes/123".
        String url = getResources().getString(R.string.url_server) + "resources/Client/mesCartes/" + codeAbonne;

        //Started rquest
        final RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        // A new queue is made for each call, and each listener path stops it, so its threads end
        // once this single request is settled.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Guards a fragment detached while waiting: the queue is stopped and the reply
                // dropped without touching views, resources or the dialog.
                if (getActivity() == null) { requestQueue.stop(); return; }

                requestQueue.stop();
                progressDialog.dismiss();

                // A reply without a Cartes key only dismisses the progress dialog; neither the
                // slider nor the message changes.
                if (response.has("Cartes")) {
                    try {
                        JSONArray jsonArray = response.getJSONArray("Cartes");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Every field is read by key, and "Type" is passed twice, as first
                                // and tenth argument. In url, backslashes are removed, so
                                // "a\/b.png" becomes "a/b.png". A missing key throws, which stops
                                // the loop before the adapter is set, so no card is shown.
                                carteArrayList.add(new itemCarte(jsonArray.getJSONObject(i).getString("Type"),
                                        jsonArray.getJSONObject(i).getString("Numero"),
                                        jsonArray.getJSONObject(i).getString("Info"),
                                        jsonArray.getJSONObject(i).getString("Titulaire"),
                                        jsonArray.getJSONObject(i).getString("Rib"),
                                        jsonArray.getJSONObject(i).getString("idcl"),
                                        jsonArray.getJSONObject(i).getString("PlafondRetrait"),
                                        jsonArray.getJSONObject(i).getString("PlafondInternet"),
                                        jsonArray.getJSONObject(i).getString("PlafondTPE"),
                                        jsonArray.getJSONObject(i).getString("Type"),
                                        jsonArray.getJSONObject(i).getString("Solde"),
                                        jsonArray.getJSONObject(i).getString("Devise"),
                                        jsonArray.getJSONObject(i).getString("url").replace("\\", ""),
                                        jsonArray.getJSONObject(i).getString("Validite"),
                                        jsonArray.getJSONObject(i).getString("PlafondRetraitRestant"),
                                        jsonArray.getJSONObject(i).getString("PlafondInternetRestant"),
                                        jsonArray.getJSONObject(i).getString("PlafondTPERestant"),
                                        jsonArray.getJSONObject(i).getString("Etat")
                                ));
                            }
                            // The adapter is built only once every card has parsed, so the slider
                            // never shows a partial list.
                            carteAdapter = new CarteAdapter(carteArrayList, getContext());
                            CarteSlider.setAdapter(carteAdapter);
                        }
                        else {
                            text.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        showDialog(getResources().getString(R.string.error));
                        Log.i("fddf", "onResponse: " + e.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detached guard as the success path, applied before any dialog is built.
                if (getActivity() == null) { requestQueue.stop(); return; }
                requestQueue.stop();
                progressDialog.dismiss();
                if (error != null) {
                    // A connection failure shows only this dialog, even when it carries a
                    // response. The timeout and session branches below return early.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }
                    else if (error.networkResponse != null) {
                        // HTTP 408 leads to the timeout dialog, and 504 to the session dialog. The
                        // return skips the generic message.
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
                            // For other statuses, a decrypted EtatSession header that is not
                            // exactly "0" means an expired session. If the header is absent or
                            // "0", control falls through to the generic message.
                            if (error.networkResponse.headers != null) {
                                if (error.networkResponse.headers.containsKey("EtatSession")) {
                                    if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                dialogueSession();
                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                        }
                        // Shown for every other error that came with a response.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this on a worker thread when it sends the request, so the headers
                // are rebuilt per send and TimeStamp is the sending time in milliseconds.
                // CodeAbonne and Parms carry the same subscriber code.
                Map<String, String> params = new HashMap<>();

                String timestamp = String.valueOf(System.currentTimeMillis());
                String newCodeAbonne = codeAbonne;
                String adresseIP = LoginActivity.getLocalIpAddress();
                String newCodeCanal = getResources().getString(R.string.code_canal);
                String newTypeCanal = getResources().getString(R.string.type_canal);
                // The device's ANDROID_ID serves as the terminal code.
                String codeTerminal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String newpassword = getResources().getString(R.string.password);

                // These two are encrypted outside the try block, so an exception here is not
                // caught in this method.
                String encrypted_codeAbonne = RSA.encryptRSAversion2(newCodeAbonne, publicKey, privateKey);
                String encrypted_password = "";
                String encrypted_idsession = RSA.encryptRSAversion2(IdSession, publicKey, privateKey);
                String encrypted_adresseIP = "";
                String encrypted_typeCanal = "";
                String encrypted_parmas = "";
                String encrypted_codeCanal = "";
                String encrypted_timestamp = "";
                String encrypted_codeTerminal = "";

                // Inside the try, an exception stops the steps that follow it, and those headers
                // go out as empty strings. For example, a failure on the IP address leaves Parms,
                // CodeCanal, password and TimeStamp empty.
                try {
                    encrypted_typeCanal = RSA.encryptRSAversion2(newTypeCanal, publicKey, privateKey);
                    encrypted_codeTerminal = RSA.encryptRSAversion2(codeTerminal, publicKey, privateKey);
                    encrypted_adresseIP = RSA.encryptRSAversion2(adresseIP, publicKey, privateKey);
                    encrypted_parmas = RSA.encryptRSAversion2(newCodeAbonne, publicKey, privateKey);
                    encrypted_codeCanal = RSA.encryptRSAversion2(newCodeCanal, publicKey, privateKey);
                    encrypted_password = RSA.encryptRSAversion2(newpassword, publicKey, privateKey);
                    encrypted_timestamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Content-Type is set by hand even though this GET sends no body.
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", encrypted_codeCanal);
                params.put("CodeAbonne", encrypted_codeAbonne);
                params.put("password", encrypted_password);
                params.put("IDSession", encrypted_idsession);
                params.put("AdresseIp", encrypted_adresseIP);
                params.put("TypeCanal", encrypted_typeCanal);
                params.put("Parms", encrypted_parmas);
                params.put("TimeStamp", encrypted_timestamp);
                params.put("CodeTerminal", encrypted_codeTerminal);

                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // This runs on a Volley worker thread, which is why the dialog is posted with
                // runOnUiThread. matches("0") needs the whole decrypted value to be exactly "0".
                // Any other state shows the expiry dialog, and the reply then goes to the error
                // listener, not onResponse.
                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);
                if (!etatSession.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dialogueSession();
                            }
                        });
                    // This VolleyError has no networkResponse and is not a network error, so
                    // onErrorResponse only dismisses the progress dialog and adds no second dialog
                    // to the session one.
                    return Response.error(new VolleyError());
                    }
                // With state "0", Volley's default JSON parsing produces the object passed to
                // onResponse.
                return super.parseNetworkResponse(response);
            }
        };
        // No retries, so a single attempt of up to 50 s is made. Because the dialog below cannot be
        // cancelled, the user may be blocked for that long.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);

        // The dialog is assigned after the request is queued. Volley hands results to the
        // listeners on the main thread, which stays busy until this method returns, so the
        // listeners find the field set.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }


    /**
     * Shows a message with one OK button that only closes the dialog. It is used for connection,
     * parsing and generic service errors.
     */
    public void showDialog(String message) {
        IOSDialog.Builder dialog = new IOSDialog.Builder(getContext());
        dialog.setMessage(message);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Cartes");
    }

    /**
     * Reached on HTTP 504 or on any EtatSession that is not "0", whether in an error reply or a
     * good one. OK opens LoginActivity and finishes the host activity, ending the dashboard.
     */
    public void dialogueSession() {
        IOSDialog.Builder dialog = new IOSDialog.Builder(getContext());
        dialog.setMessage("Votre session est expiré");
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        dialog.show();
    }

    /**
     * Used only for HTTP 408. It navigates the same way as dialogueSession but shows a timeout
     * message.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder dialog = new IOSDialog.Builder(getContext());
        dialog.setMessage("session Timeout ,vous devez connecter de nouveau ");
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        dialog.show();
    }
}
