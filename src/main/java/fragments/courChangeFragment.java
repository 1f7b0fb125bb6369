/*
 * Loads exchange rates from the server and shows them in a list. onCreateView reads the subscriber
 * code and session id from the "abonne" preferences, loads the RSA keys, hides the column headings
 * and calls getData. getData queues a GET request whose headers carry RSA-encrypted identifiers,
 * then shows a progress dialog that the user cannot cancel. On success, each entry of the Devises
 * array becomes a courItem row, labelled with a flag built from the first two letters of its
 * currency code. On failure, or when the EtatSession header decrypts to something other than "0",
 * one of the dialog methods runs, and some of them send the user back to LoginActivity.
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

import androidx.annotation.NonNull;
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

import model.courChangeAdapter;
import model.courItem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class courChangeFragment extends Fragment {

    /**
     * Rows handed to courChangeAdapter. The list is cleared and refilled on each successful
     * response, so it only ever holds the latest rates.
     */
    ArrayList<courItem> cArrayList =new ArrayList<>();
    courChangeAdapter cadapter;
    ListView cListView ;
    ProgressDialog progressDialog;
    LinearLayout linearLayoutDate ;
    TextView date_cours,devise,unite,achat,vente;
    RequestQueue queue;
    /**
     * Default to empty strings when the preferences lack these keys. getHeaders encrypts them into
     * the CodeAbonne and IDSession headers.
     */
    String code ="",session="";

    /**
     * Set in onCreateView before getData runs. The public key is used with the private key to
     * encrypt header values, and the private key alone decrypts the EtatSession response header.
     */
    PublicKey publicKey;
    PrivateKey privateKey;

    /**
     * Overwritten for every row in the response loop, so after the loop they hold the values of
     * the last currency.
     */
    String countryCode,countryFlag,codeDevise;

    public courChangeFragment() {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cour_de_change_fragment, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);

        code = prefs.getString("CodeAbonne","");
        session = prefs.getString("IDSession","");
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        cListView = v.findViewById(R.id.listView);
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();


        TextView title_toolbar = toolbar.findViewById(R.id.title_toolbar);
        linearLayoutDate = v.findViewById(R.id.linearLayoutDate);
        date_cours = v.findViewById(R.id.date_cours);
        devise = v.findViewById(R.id.devise);
        unite = v.findViewById(R.id.unite);
        achat = v.findViewById(R.id.achat);
        vente = v.findViewById(R.id.vente);

        // The headings stay hidden while loading and are shown only once a non-empty Devises array
        // arrives, so an empty table never shows bare column titles.
        linearLayoutDate.setVisibility(View.GONE);
        devise.setVisibility(View.GONE);
        unite.setVisibility(View.GONE);
        achat.setVisibility(View.GONE);
        vente.setVisibility(View.GONE);


        // The toolbar belongs to the hosting DashbordActivity, so the title is set again in
        // onResume.
        title_toolbar.setText("Cours de change");



        // Runs after every view lookup above, because the response callbacks write into
        // date_cours, the headings and cListView.
        getData();

        return v;
    }
    /**
     * Maps each letter A–Z onto the Unicode regional indicator symbols, which start at U+1F1E6.
     * For "US": 'U' is 0x55, and 0x55 − 0x41 + 0x1F1E6 = 0x1F1FA; 'S' becomes 0x1F1F8. Fonts that
     * support flags draw the pair as one flag. The input needs at least two characters, and only
     * uppercase ASCII letters land in the indicator range.
     */
    String getCountryFlagByCountryCode(String countryCode) {
        int firstLetter = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6;
        int secondLetter = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6;
        return new String(Character.toChars(firstLetter)) + new String(Character.toChars(secondLetter));
    }

    void getData(){

        // Rates endpoint, appended to the server base URL from resources. No body is sent, since
        // this is a GET with a null JSON payload.
        String url = getResources().getString(R.string.url_server)+"resources/Compte/cours";
        // Uses the queue shared through LoginActivity instead of creating one per request.
        queue = LoginActivity.getRequestQueue(getContext());
        JsonObjectRequest coursRequest = new JsonObjectRequest(Request.Method.GET,url,  null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject json) {
                        // The fragment may already be detached when the reply arrives. Returning
                        // here avoids touching views or resources that need an activity.
                        if (getActivity() == null) return;
                        Log.e("courChange", "onResponse: "+json.toString() );
                        // Closed before parsing, so the spinner also goes away when the JSON turns
                        // out to be malformed.
                        progressDialog.dismiss();
                        // An empty JSON object leaves the screen unchanged.
                        if(json.length() >0){
                            try {
                                cArrayList.clear();

                                // A missing Devises array or DateCours field throws JSONException,
                                // which ends in the generic error dialog below.
                                JSONArray Devises = json.getJSONArray("Devises");
                                              date_cours.setText(json.getString("DateCours"));


                                cArrayList.clear();
                                if(Devises.length() > 0){
                                    for (int d = 0; d < Devises.length(); d++) {

                                        codeDevise=Devises.getJSONObject(d).getString("CodeDevise");
                                        // Takes the first two letters of the currency code, e.g.
                                        // "EUR" gives "EU" for the flag. A code shorter than two
                                        // characters makes substring throw.
                                        countryCode = codeDevise.substring(0,2);
                                        countryFlag = getCountryFlagByCountryCode(countryCode);
                                        // The courItem arguments run: label (flag, a space, then
                                        // the code), unit, selling rate, buying rate. All values
                                        // are taken as strings, exactly as sent.
                                        cArrayList.add(new courItem(countryFlag +" "+Devises.getJSONObject(d).getString("CodeDevise"),Devises.getJSONObject(d).getString("UniteDevise"),Devises.getJSONObject(d).getString("CoursVente"),Devises.getJSONObject(d).getString("CoursAchat")));


                                    }
                                    linearLayoutDate.setVisibility(View.VISIBLE);
                                    devise.setVisibility(View.VISIBLE);
                                    unite.setVisibility(View.VISIBLE);
                                    achat.setVisibility(View.VISIBLE);
                                    vente.setVisibility(View.VISIBLE);
                                    // A new adapter is built on each successful response,
                                    // replacing any earlier one on the list.
                                    cadapter = new courChangeAdapter(getContext(),cArrayList);
                                    cListView.setAdapter(cadapter);
                                }else{

                                    // An empty rate array hides the headings again, and no adapter
                                    // is set.
                                    linearLayoutDate.setVisibility(View.GONE);
                                    devise.setVisibility(View.GONE);
                                    unite.setVisibility(View.GONE);
                                    achat.setVisibility(View.GONE);
                                    vente.setVisibility(View.GONE);

                                }



                            } catch (JSONException e) {
                                // Any parsing failure inside the try ends up here with the generic
                                // error text.
                                showDialog(getResources().getString(R.string.error));

                            }



                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detachment guard as in onResponse, before any dialog or resource access.
                if (getActivity() == null) return;
                progressDialog.dismiss();

                // The three connectivity-type errors all show the same message asking the user to
                // check the connection.
                if (error instanceof NetworkError) {
                    showDialog("Vérifier votre connection internet !");


                } else if (error instanceof AuthFailureError) {

                    showDialog("Vérifier votre connection internet !");

                } else if (error instanceof NoConnectionError) {
                    showDialog("Vérifier votre connection internet !");

                } else if (error.networkResponse == null) {
                    // e.g. a timeout: there is no response to inspect
                    showDialog(getResources().getString(R.string.error));

                } else {
                    // The EtatSession header is decrypted with the private key. A non-null value
                    // other than "0" (matches compares the whole string) means the session is no
                    // longer valid, and the user is sent to log in again.
                    String etatSession = RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"),privateKey);
                    if (etatSession != null && !etatSession.matches("0")){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogueSession();
                            }
                        });

                    }else{
                        // With a valid session, the HTTP code picks the dialog. 408 goes to the
                        // timeout dialog, which returns to login; 504 gets a dialog whose OK goes
                        // back; any other code only shows the generic error.
                        if(error.networkResponse.statusCode == 408){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });

                        }else if(error.networkResponse.statusCode == 504){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDialogBack(getResources().getString(R.string.error));
                                }
                            });

                        }else{
                            showDialog(getResources().getString(R.string.error));
                        }

                    }
                }
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers  = new HashMap<>();

                // The current time in milliseconds, encrypted into the TimeStamp header, so
                // successive requests carry different stamps.
                String unique_stamp = String.valueOf(System.currentTimeMillis());
                String codeC = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String typC = getResources().getString(R.string.type_canal);
                String ip = LoginActivity.getLocalIpAddress();

                Log.i("ip","getHeaders: "+ip);
                String device_id=Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // These two encryptions sit outside the try, so an exception from them leaves
                // getHeaders instead of being caught below.
                String cod = RSA.encryptRSAversion2(code,publicKey,privateKey);
                String id_session = RSA.encryptRSAversion2(session,publicKey,privateKey);

                // once an encryption fails, that value and all following ones stay empty
                String type_canal = "";
                String terminal = "";
                String ip_connect = "";
                String code_canal = "";
                String password_enc = "";
                String stamp = "";
                try {
                    type_canal = RSA.encryptRSAversion2(typC,publicKey,privateKey);
                    terminal = RSA.encryptRSAversion2(device_id,publicKey,privateKey);
                    ip_connect = RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    RSA.encryptRSAversion2("",publicKey,privateKey);
                    code_canal = RSA.encryptRSAversion2(codeC,publicKey,privateKey);
                    password_enc = RSA.encryptRSAversion2(password,publicKey,privateKey);
                    stamp = RSA.encryptRSAversion2(unique_stamp,publicKey,privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The server reads the encrypted values under these exact header names. Parms is
                // always sent empty for this GET.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", code_canal);
                headers.put("CodeAbonne", cod);
                headers.put("password", password_enc);
                headers.put("IDSession", id_session);
                headers.put("AdresseIp", ip_connect);
                headers.put("TypeCanal", type_canal);
                headers.put("Parms", "");
                headers.put("TimeStamp", stamp);
                headers.put("CodeTerminal", terminal);


                return headers;
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {


                // Runs on successful responses before onResponse. If the decrypted EtatSession is
                // anything but "0", the spinner is closed and the session-expired dialog is posted
                // to the UI thread.
                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);

                if(!etatSession.matches("0")){
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                }
                // Parsing still goes to the default JSON handling, so onResponse runs even after
                // an expired-session dialog has been posted.
                return super.parseNetworkResponse(response);
            }
        };
        // The timeout is 50 s with no retries, so a single attempt is made.
        coursRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued first; the progress dialog is created just after, and the response callbacks
        // dismiss it.
        queue.add(coursRequest);
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // The user cannot cancel it, so only the success or error callbacks close it.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
    /**
     * Plain message dialog whose OK only closes it, leaving the user on this screen.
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

    /**
     * Resets the shared toolbar title each time the fragment returns to the foreground, since
     * other screens set their own titles on the same toolbar.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar = toolbar.findViewById(R.id.title_toolbar);
        title_toolbar.setText("Cours de change");
    }
    /**
     * Expired-session dialog. OK opens LoginActivity and finishes the hosting activity, so back
     * does not return here.
     */
    public void dialogueSession(){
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
     * Error dialog whose OK behaves like the back button of the hosting activity. It is used for a
     * 504 reply.
     */
    public void  showDialogBack(String msg) {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().onBackPressed();

            }
        });
        builder.show();



    }
    /**
     * Same navigation as dialogueSession (login screen, then finish), but shown for an HTTP 408
     * reply with its own message.
     */
    public void dialogueTimeout(){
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
