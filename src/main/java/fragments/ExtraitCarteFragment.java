/*
 * Fetches a card statement for one account from a server and shows it as a list, or shows an
 * empty-result panel. onCreateView hides both panels, loads the RSA key pair, reads the account
 * number from the fragment arguments and calls getExtrait. getExtrait queues one Volley GET
 * request whose headers carry values passed through RSA.encryptRSAversion2, then shows a
 * non-cancelable progress dialog. The listeners either fill ExtraitArrayList and bind a new
 * ExtraitCarteAdapter, or show a message dialog or send the user back to LoginActivity. pk, pr,
 * compte and progressDialog are fields shared between the view setup and the request callbacks.
 */
package fragments;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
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

import model.ExtraitCarteAdapter;
import model.ItemExtraitCarte;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class ExtraitCarteFragment extends Fragment {

    ListView ExtraitListView;
    ExtraitCarteAdapter extraitadapter;
    /**
     * Backing list for the adapter, created once in the constructor and cleared before each
     * refill, so a repeated load replaces rows instead of appending to them.
     */
    ArrayList<ItemExtraitCarte> ExtraitArrayList;
    /**
     * list wraps the statement rows and message is the empty-result panel; after a response at
     * most one of them is visible.
     */
    LinearLayout list,message;

    /**
     * Creates the backing list so it exists before any response is handled.
     */
    public ExtraitCarteFragment() {

        int sdk = android.os.Build.VERSION.SDK_INT;
        Integer code = 0;
        Integer i = -1;
        ExtraitArrayList = new ArrayList<ItemExtraitCarte>();
    }

    /**
     * Key pair from RSA, used to transform outgoing header values and to decode the EtatSession
     * response header.
     */
    PublicKey pk;
    PrivateKey pr;

    /**
     * Created in getExtrait after the request is queued and dismissed by the listeners, provided
     * the fragment is still attached when they run.
     */
    ProgressDialog progressDialog;
    /**
     * Account number from the "numero" argument; without arguments it stays null, and string
     * concatenation then puts "null" into the URL and the Parms header.
     */
    String compte;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view= inflater.inflate(R.layout.extrait_carte_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        ExtraitListView=view.findViewById(R.id.extrait_listview);
        list = view.findViewById(R.id.list);
        message = view.findViewById(R.id.message);
        // Both panels stay hidden while loading, so nothing shows until the response decides which
        // one to reveal.
        list.setVisibility(View.GONE);
        message.setVisibility(View.GONE);

        // change toolbar text
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar=toolbar.findViewById(R.id.title_toolbar);
        ImageView logo=toolbar.findViewById(R.id.logo);
        ImageView partager_telecharger=toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrers=view.findViewById(R.id.filtrers);







        pk = RSA.getPublicKey();
        pr = RSA.getPrivateKey();


        // compte must be set before getExtrait runs, because the URL is built from it immediately.
        Bundle bundle = getArguments();
        if (bundle != null) {
            compte = bundle.getString("numero");
        }

        // The listeners use list, message and ExtraitListView, so this call has to stay after the
        // findViewById lookups above.
        getExtrait();

        title_toolbar.setText("Journal");


        return view;
    }



    /**
     * Reads CodeAbonne and IDSession from the "abonne" preferences (empty strings when absent) and
     * builds the URL from url_server. For example, compte "123" gives url_server +
     * "resources/Carte/extraitCarte/123/0". It then queues the request and shows the progress
     * dialog.
     */
    void getExtrait(){
        SharedPreferences preferences = getActivity().getSharedPreferences("abonne", getActivity().MODE_PRIVATE);
        final String code = preferences.getString("CodeAbonne", "");
        final String session = preferences.getString("IDSession", "");

        String url = getResources().getString(R.string.url_server)+"resources/Carte/extraitCarte/"+compte+"/0";

        Log.i("dfdf", "getExtrait: "+url);


        // The queue comes from LoginActivity, so this request shares it with the rest of the app.
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        // Allows 50000 ms per attempt; the retry policy below sets zero retries, so there is
        // exactly one attempt.
        int socketTimeout = 50000;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Callbacks can arrive after the fragment is detached; returning here
                        // keeps getResources and the views from being used without an activity.
                        if (getActivity() == null) return;
                        Log.i("hgh", "onResponse: ");
                        Log.i("hgh", "onResponse");

                        progressDialog.dismiss();
                        // length() counts top-level keys, so an empty object {} leads to the
                        // message panel.
                        if (response.length() > 0) {
                            list.setVisibility(View.VISIBLE);
                            message.setVisibility(View.GONE);
                            try {
                                // optJSONArray gives null when "Extraits" is missing or is not an
                                // array, which ends in the message panel just like an empty array.
                                JSONArray array = response.optJSONArray("Extraits");
                                if(array != null && array.length() >0){
                                    ExtraitArrayList.clear();
                                    for (int i = 0; i < array.length(); i++) {
                                        // Each row is built from libelle, detail, dateop, heureop,
                                        // montant, autorisation and devise, in that order, after a
                                        // fixed "0". A missing field throws JSONException, and the
                                        // adapter is then not replaced.
                                        ExtraitArrayList.add(new ItemExtraitCarte("0",array.getJSONObject(i).getString("libelle"),array.getJSONObject(i).getString("detail"),
                                                array.getJSONObject(i).getString("dateop"),array.getJSONObject(i).getString("heureop"),array.getJSONObject(i).getString("montant"),
                                                array.getJSONObject(i).getString("autorisation"),array.getJSONObject(i).getString("devise")));
                                    }
                                    // A fresh adapter is set on each successful load rather than
                                    // notifying the old one.
                                    extraitadapter = new ExtraitCarteAdapter(getContext(), ExtraitArrayList);
                                    ExtraitListView.setAdapter(extraitadapter);
                                }else {
                                    list.setVisibility(View.GONE);
                                    message.setVisibility(View.VISIBLE);
                                }

                            }catch (JSONException e) {

                                showDialog(getResources().getString(R.string.error));
                                Log.i("sddssd", "onResponse: "+e.getMessage());
                            }
                        } else {
                            list.setVisibility(View.GONE);
                            message.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        if (error != null) {
                            // These error types are reported as a connectivity problem before any
                            // status code is examined.
                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                showDialog("Veuillez vérifier votre connexion internet");
                                return;
                            }
                            // When networkResponse is null, only the progress dialog is dismissed
                            // and no message is shown.
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                // A 408 status leads to the timeout dialog and a 504 status to the
                                // session dialog; both then return to login.
                                if(response.statusCode==408){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueTimeout();
                                        }
                                    });
                                    return;
                                }else
                                if(error.networkResponse.statusCode==504){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;
                                }else
                                if(error.networkResponse!= null && error.networkResponse.headers!=null){
                                    // The header is decoded with pr; matches needs the whole
                                    // string to equal "0", so any other value, including "00",
                                    // counts as an expired session.
                                    if (error.networkResponse.headers.containsKey("EtatSession")) {
                                        String etatok = RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), pr);
                                        if(!(etatok.matches("0"))){
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    dialogueSession();
                                                }
                                            });
                                            return;
                                        }

                                    }
                                }

                                // This is reached for any other status, or when EtatSession is
                                // absent or decodes to "0".
                                showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");


                            }
                        }

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String TimeStamp = "";
                String CodeCanal = "";
                String password = "";
                String IDSession = "";
                String TypeCanal = "";
                String adresseip = "";
                String Parms = "";
                String CodeTerminal = "";
                String CodeAbonne = "";
                String timeStampValue = String.valueOf(System.currentTimeMillis());
                String codeCanalValue = getResources().getString(R.string.code_canal);
                String passwordValue = getResources().getString(R.string.password);
                String typeCanalValue = getResources().getString(R.string.type_canal);
                String parmsValue = compte + ";0";

                String localIp = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + localIp);

                // The device's Android ID is sent as the terminal code.
                String androidid = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // These two transforms run outside the try block below, so an exception from them
                // leaves getHeaders.
                CodeAbonne = code;
                CodeAbonne = RSA.encryptRSAversion2(CodeAbonne, pk, pr);

                IDSession = session;
                IDSession = RSA.encryptRSAversion2(IDSession, pk, pr);
                // a header that fails to encrypt, and every one after it, is sent empty
                try {
                    TypeCanal = RSA.encryptRSAversion2(typeCanalValue, pk, pr);
                    CodeTerminal = RSA.encryptRSAversion2(androidid, pk, pr);
                    adresseip = RSA.encryptRSAversion2(localIp, pk, pr);
                    Parms = RSA.encryptRSAversion2(parmsValue, pk, pr);
                    CodeCanal = RSA.encryptRSAversion2(codeCanalValue, pk, pr);
                    password = RSA.encryptRSAversion2(passwordValue, pk, pr);
                    TimeStamp= RSA.encryptRSAversion2(timeStampValue, pk, pr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Content-Type and cache-control are sent as they are; the other nine values go
                // through RSA.encryptRSAversion2.
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", CodeCanal);
                params.put("CodeAbonne", CodeAbonne);
                params.put("password", password);
                params.put("IDSession", IDSession);
                params.put("AdresseIp", adresseip);
                params.put("TypeCanal", TypeCanal);
                params.put("Parms", Parms);
                params.put("TimeStamp", TimeStamp);
                params.put("CodeTerminal", CodeTerminal);
                return params;
            }




            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.i("dsds", "parseNetworkResponse: "+response.headers.toString());

                if (!RSA.decryptRSAversion2(response.headers.get("EtatSession"),pr).matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dialogueSession();
                        }
                    });
                    return Response.error(new VolleyError());
                }

                // The parent class parses the body as a JSONObject for onResponse.
                return super.parseNetworkResponse(response);
            }
        };

        // Timeout of 50000 ms, zero retries, and the default backoff multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsObjRequest);

        // Volley posts the listener calls to the main thread, which is busy with this method until
        // it returns, so progressDialog is assigned before the listeners dismiss it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }




    /**
     * Shows a message with a single OK button that only closes the dialog.
     */
    public void showDialog(String msg) {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);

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

        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar=toolbar.findViewById(R.id.title_toolbar);

title_toolbar.setText("Journal");

    }
    /**
     * Shows the expired-session message; OK starts LoginActivity and finishes the host activity,
     * so the user cannot go back to this screen.
     */
    public void dialogueSession() {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent i = new Intent(getContext(), LoginActivity.class);

                getContext().startActivity(i);
                getActivity().finish();
            }
        });

        builder.show();


    }

    /**
     * Same flow as dialogueSession, but with the timeout message; it is used for HTTP 408.
     */
    public void dialogueTimeout() {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getContext(), LoginActivity.class);


                getContext().startActivity(i);
                getActivity().finish();
            }
        });

        builder.show();


    }
}
