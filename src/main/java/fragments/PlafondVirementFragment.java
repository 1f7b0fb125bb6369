/*
 * Lets a subscriber pick one of their current accounts, enter an amount, confirm with their
 * password and an SMS code, and then hands the account number, amount and currency to
 * verifCodePlafondVirement. onCreateView reads CodeAbonne and IDSession from the "abonne"
 * preferences and queues getComptesList, which fills the spinner, and getData, which stores the
 * phone number in portable. The send button opens a password prompt, and confirming it chains
 * verificationMotPass, then envoicode, then the fragment transaction, each step starting only on a
 * server message of "OK". All four requests share one lazily built Volley queue, the
 * progressDialog field and the same header scheme.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import model.listecompteitem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;
import tn.poste.myposte.sha;

public class PlafondVirementFragment extends Fragment {
    Spinner numSpinner;
    /**
     * Backing list of the spinner. Index 0 holds the hint entry added in onCreateView, and
     * getComptesList appends accounts after it, so real accounts start at position 1.
     */
    List<listecompteitem> numList;
    EditText montant;
    TextView dv ;
    /**
     * Account number of the current spinner choice. It stays empty until an account other than the
     * hint is picked, and the send button checks it before opening the password prompt.
     */
    String rib = "";
    /**
     * code and session come from the "abonne" preferences, read once in onCreateView. They go into
     * every request, either in the URL path or in the CodeAbonne and IDSession headers.
     */
    String code = "";
    String session = "";
    /**
     * Currency of the chosen account. envoicode forwards it to the next fragment together with rib
     * and the amount text.
     */
    String devise = "";
    /**
     * Shared by every request that shows a spinner. Each of them assigns a new dialog here, so any
     * later dismiss() closes whichever dialog was created last.
     */
    ProgressDialog progressDialog;
    Button envoyer;
    /**
     * Key pair taken from RSA. It transforms every outgoing header value and decodes the
     * EtatSession response header in the session checks.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * Held in a field because the prompt's confirm and cancel listeners are built before create()
     * and must reach the dialog to dismiss it.
     */
    AlertDialog alertDialog;
    /**
     * SHA-256 digest of the entered password, used as the last path segment of the verification
     * URL. If hashing throws, it keeps its previous value, which is "" on the first try.
     */
    String passwordHash ="";
    /**
     * Phone number from the profile, filled asynchronously by getData. envoicode uses it in the
     * URL path and the Parms header, so both are empty if getData has not stored a number.
     */
    String portable = "";
    /**
     * Created on first use by getRequestQueue, then stopped and cleared in onDestroy.
     */
    RequestQueue requestQueue;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.plafond_virement, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        // A missing preference key gives an empty string instead of null, so the URLs and headers
        // built from these values never contain null.
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne",
                Context.MODE_PRIVATE);
        code = prefs.getString("CodeAbonne","");
        session = prefs.getString("IDSession","");
        numList = new ArrayList<>();

        montant = view.findViewById(R.id.montant);
        // The next fragment receives the raw text of this field, so whatever this filter accepts
        // is passed on unchanged.
        montant.setFilters( new InputFilter[]{new DecimalDigitsInputFilter(9,3)});
        dv = view.findViewById(R.id.dv);


        dv = view.findViewById(R.id.dv);

        // Read once here, so every header builder and EtatSession decoder in the fragment uses the
        // same pair.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        envoyer = view.findViewById(R.id.envoyer);
        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is a full-string regex match against an empty pattern, so each
                // negated check passes only for non-empty text. rib is non-empty only after an
                // account other than the hint has been picked.
                if( !rib.matches("")  && !montant.getText().toString().matches("") ) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    LayoutInflater li = LayoutInflater.from(getContext());

                    LayoutInflater factory = (LayoutInflater) getActivity().
                            getSystemService( Context.LAYOUT_INFLATER_SERVICE);

                    // Inflated without a parent because the AlertDialog builder attaches it as the
                    // dialog's content view through setView.
                    View promptsView = factory.inflate(R.layout.prompt_identification, null);

                    alertDialogBuilder.setView(promptsView);
                    SharedPreferences prefs = getActivity().getSharedPreferences("abonne",
                            Context.MODE_PRIVATE);
                    // Login identifier stored in the same preferences. verificationMotPass
                    // URL-encodes it and uses it as the first path segment of the password-check
                    // URL.
                    final String identification = prefs.getString("Identification","");


                    final EditText pass = (EditText) promptsView
                            .findViewById(R.id.pass);
                    final Button confirm = (Button) promptsView
                            .findViewById(R.id.confirm_btn);
                    final Button cancel = (Button) promptsView
                            .findViewById(R.id.cancel_btn);


                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty password leaves the prompt open. Otherwise the prompt
                            // closes and verificationMotPass shows its own progress dialog while
                            // the check runs.
                            if (!pass.getText().toString().matches("")) {

                                alertDialog.dismiss();
                                verificationMotPass(identification, pass.getText().toString());

                            }

                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();

                        }
                    });
                    // Together with setCanceledOnTouchOutside(false), this stops the back key and
                    // outside taps from closing the prompt. Only cancel, or confirm with a
                    // non-empty password, closes it.
                    alertDialogBuilder.setCancelable(false);
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    alertDialog.setCanceledOnTouchOutside(false);

                } else {
                    // Reached when no real account is selected or the amount field is empty.
                    showDialog("Veuillez saisir tous les informations");
                }
            }
        });

        numSpinner = view.findViewById(R.id.numSpinner);
        // Hint entry at index 0. The adapter disables it and shows it in grey, and the selection
        // listener treats position 0 as no choice.
        numList.add(0, new listecompteitem("0", "Sélectionner un Compte ","TND"));
        // getComptesList is queued first because it creates progressDialog, which getData's
        // session check may dismiss. Both callbacks arrive later on the main thread, after
        // onCreateView has returned, so numList and portable are filled after this point.
        getComptesList();
        getData();
        // Initializing an ArrayAdapter
        ArrayAdapter<listecompteitem> spinnerArrayAdapter = new ArrayAdapter<listecompteitem>(
                getContext(), R.layout.spinner_item, numList) {
            @Override
            public boolean isEnabled(int position) {
                // Disabling position 0 keeps the hint from being picked in the dropdown, though it
                // is still the spinner's initial selection.
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // The superclass inflates spinner_item, so the cast to TextView depends on that
                // layout's root being a TextView. Recycled rows can carry either colour, which is
                // why both branches set one.
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };


        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        numSpinner.setAdapter(spinnerArrayAdapter);

        numSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The local rib shadows the field of the same name, so the field writes below are
                // qualified with PlafondVirementFragment.this.
                listecompteitem selectedItem = (listecompteitem) parent.getItemAtPosition(position);
                String num = selectedItem.getNum();
                String rib = selectedItem.getRib();
                String dev = selectedItem.getDevise();

                // If user change the default selection
                // First item is disabled and it is used for hint
                if (position > 0) {

                    // The item's getNum value is stored as rib, and envoicode later passes it to
                    // the next fragment under the key "rib".
                    PlafondVirementFragment.this.rib =num;
                    PlafondVirementFragment.this.devise =dev;
                    dv.setText(dev);
                    dv.setVisibility(View.VISIBLE);



                }else {
                    // Selecting the hint only hides the currency label. rib and devise keep the
                    // values of the last account chosen.
                    dv.setVisibility(View.GONE);
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;
    }

    /**
     * Fetches the subscriber's accounts and appends one spinner entry for each account whose
     * TypeCompte is exactly "CC". Each entry is built from Rib, a label and Devise; for example,
     * Rib R with Devise TND gives the label "CCP - R (TND)". Accounts of other types are skipped,
     * and an empty array leaves only the hint.
     */
    void getComptesList(){
        // The subscriber code is appended to the path as is, without encoding.
        String url = getResources().getString(R.string.url_server)+ "resources/Client/listeComptes/"+code;
        RequestQueue queue=  getRequestQueue();

        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply can arrive after the fragment is detached. This guard stops
                        // getResources and the dialog helpers from running without a host
                        // activity.
                        if (getActivity() == null) return;
                        Log.i("hgh", "onResponse: "+response.toString());
                        progressDialog.dismiss();
                        // A reply without a Comptes key is ignored without any message, which
                        // leaves only the hint in the spinner.
                        if(response.has("Comptes")) {

                            try {
                                JSONArray jsonArray = response.getJSONArray("Comptes");

                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        if (jsonArray.getJSONObject(i).getString("TypeCompte").matches("CC")) {
                                            String numero = "CCP - " + jsonArray.getJSONObject(i).getString("Rib")+ " ("+jsonArray.getJSONObject(i).getString("Devise")+")";
                                            numList.add(new listecompteitem(jsonArray.getJSONObject(i).getString("Rib"), numero,jsonArray.getJSONObject(i).getString("Devise")));

                                        }

                                    }
                                }

                            } catch (JSONException e) {
                                showDialog(getResources().getString(R.string.error));
                                Log.i("fdf", "onResponse: "+e.getMessage());
                            }

                        }


                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        if(error!= null){


                            // Connection-level failures are reported first and end the handling,
                            // so the status-code checks below apply only to other errors.
                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                showDialog("Veuillez vérifier votre connexion internet");
                                return;
                            }
                            // Errors that carry no HTTP response, such as a Volley timeout, only
                            // dismiss the spinner and show nothing.
                            if (error.networkResponse!=null) {
                                // Status 408 leads to the login screen through dialogueTimeout,
                                // and status 504 through dialogueSession. Both are posted with
                                // runOnUiThread.
                                if (error.networkResponse.statusCode == 408) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            dialogueTimeout() ;

                                        }
                                    });
                                    return;

                                }
                                else if (error.networkResponse.statusCode == 504) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            dialogueSession() ;

                                        }
                                    });
                                    return;

                                }
                                else {
                                    if (error.networkResponse.headers!=null) {
                                        if (error.networkResponse.headers.containsKey("EtatSession")) {
                                            // For any other status, a decoded EtatSession header
                                            // other than "0" means the session is invalid. The
                                            // generic message appears only when that header is
                                            // absent or decodes to "0".
                                            if(!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"),privateKey).matches("0")) {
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
                                // For this request the generic failure's OK button leaves the
                                // screen through showDialogBack, unlike verificationMotPass and
                                // getData, which stay on the screen.
                                showDialogBack("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                            }
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                // Milliseconds here, whereas verificationMotPass sends seconds.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String code_abonne = code;
                String ip_adress =LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip_adress);
                String codecanal = getResources().getString(R.string.code_canal);
                String typecanal =  getResources().getString(R.string.type_canal);
                String mdp =  getResources().getString(R.string.password);
                code_abonne = RSA.encryptRSAversion2(code_abonne,publicKey,privateKey);

                String code_session = RSA.encryptRSAversion2(session,publicKey,privateKey);
                String codeTerminal = "";
                String AdresseIp="";
                String typeCanal= "";
                String parms= "";
                String password = "";
                String codeCanal = "";
                String encryptedTimeStamp = "";
                // If any call in this block throws, the values not yet assigned are sent as empty
                // strings. CodeAbonne and IDSession are computed before the try, so they are not
                // covered by it.
                try {
                    typeCanal = RSA.encryptRSAversion2(typecanal,publicKey,privateKey);
                    codeTerminal = RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID),publicKey,privateKey);
                    AdresseIp = RSA.encryptRSAversion2(ip_adress,publicKey,privateKey);
                    RSA.encryptRSAversion2("",publicKey,privateKey);
                    codeCanal = RSA.encryptRSAversion2(codecanal,publicKey,privateKey);
                    password = RSA.encryptRSAversion2(mdp,publicKey,privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timestamp,publicKey,privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal",codeCanal);
                params.put("CodeAbonne",code_abonne);
                params.put("password",password);
                params.put("IDSession",code_session);
                params.put("AdresseIp",AdresseIp);
                params.put("TypeCanal",typeCanal);
                params.put("Parms",parms);
                params.put("TimeStamp",encryptedTimeStamp);
                params.put("CodeTerminal",codeTerminal);

                return params;
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String sessionState = response.headers.get("EtatSession");
                String session_etat = RSA.decryptRSAversion2(sessionState,privateKey);
                if (!session_etat.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            dialogueSession() ;

                        }
                    });
                    return Response.error(new VolleyError());

                }
                // Only a session state of "0" reaches the normal JSON parsing of the body.
                return super.parseNetworkResponse(response);
            }

        };
        // Sets a 50-second socket timeout with zero retries, so each request is sent at most once.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // add it to the RequestQueue
        queue.add(getRequest);

        // Created after the request is queued but before any reply can be delivered on the main
        // thread. This is the dialog that both listeners dismiss.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();


    }
    /**
     * Plain message dialog whose OK only closes it. It is used for recoverable errors and for text
     * returned by the server.
     */
    public void showDialog(String  error) {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(error);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        builder.show();
    }
    /**
     * Sets the host toolbar's title whenever this fragment resumes. The cast requires the host
     * activity to be DashbordActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        DashbordActivity mainActivity = (DashbordActivity) getActivity();
        Toolbar toolbar = mainActivity.findViewById(R.id.toolbar_dashbord);
        TextView toolbarTitle = toolbar.findViewById(R.id.title_toolbar);
        toolbarTitle.setText("Configuration des plafonds");


    }

    /**
     * Stopping the queue halts its dispatchers. Clearing the field lets getRequestQueue build a
     * fresh queue if another request is started.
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
     * Built on the application context, so the queue does not hold the activity. It is created
     * once and shared by all four requests.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext().getApplicationContext());
        }
        return requestQueue;
    }


    /**
     * Used for status 504 and for any decoded EtatSession other than "0". OK starts LoginActivity
     * and finishes the host activity.
     */
    public void dialogueSession() {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();

            }
        });

        builder.show();
    }

    /**
     * OK hands control to the activity's back handling, which pops the top back-stack entry or
     * closes the activity when the stack is empty.
     */
    public void showDialogBack(String  error) {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(error);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().onBackPressed();


            }
        });

        builder.show();
    }

    /**
     * Same redirect to login as dialogueSession but with a timeout message. It is used for status
     * 408.
     */
    public void dialogueTimeout() {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();

            }
        });

        builder.show();
    }
    /**
     * Checks the entered password by sending its SHA-256 digest in the URL after the encoded
     * identification, as .../verificationMotPasse/<encoded id>/<digest>. A JSON reply whose
     * message is exactly "OK" starts envoicode. Any other message shows the server's responsetext.
     * A reply that is not JSON, or that lacks those keys, shows the generic error string.
     */
    public void verificationMotPass(String identification, String password) {
        // getBytes with no argument uses the platform default charset, so the digest depends on
        // that encoding of the password.
        byte[] message = (password).getBytes();
        try {
            /* Hash using SHA-256 algorithm */
            passwordHash = sha.encryptSHA(message, "SHA-256");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only identification is passed through Uri.encode. The digest is appended exactly as
        // sha.encryptSHA returned it.
        String url = getResources().getString(R.string.url_server)+ "resources/Client/verificationMotPasse/"+Uri.encode(identification) +"/"+passwordHash ;
        RequestQueue queue=  getRequestQueue();
// prepare the Request
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String  response) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        Log.i("response", "onResponse: "+response);
                        JSONObject jo = null;
                        try {
                            jo = new JSONObject(response);

                            // This is the only path to the SMS step. The send button's flow
                            // continues only after the server accepts the password.
                            if(jo.getString("message").matches("OK") ) {

                                envoicode();

                            } else {

                                showDialog(jo.getString("responsetext"));


                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showDialog(getResources().getString(R.string.error));
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        if(error!= null){


                            // Error handling follows the same order as in getComptesList:
                            // connection errors first, then 408, then 504, then the EtatSession
                            // header.
                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                showDialog("Veuillez vérifier votre connexion internet");
                                return;
                            }
                            if (error.networkResponse!=null) {
                                if (error.networkResponse.statusCode == 408) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            dialogueTimeout() ;

                                        }
                                    });
                                    return;

                                }
                                else if (error.networkResponse.statusCode == 504) {

                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            dialogueSession() ;

                                        }
                                    });
                                    return;


                                }
                                else {
                                    if (error.networkResponse.headers!=null) {
                                        if (error.networkResponse.headers.containsKey("EtatSession")) {
                                            if(!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"),privateKey).matches("0")) {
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
                                // Here the generic failure only shows a message and keeps the user
                                // on this screen.
                                showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                            }
                        }
                    }
                }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                // Truncated to whole seconds; for example, 1234567 ms becomes "1234". The other
                // requests send raw milliseconds.
                String timestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                String code_abonne = code;
                String ip_adress =LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip_adress);
                String codecanal = getResources().getString(R.string.code_canal);
                String typecanal =  getResources().getString(R.string.type_canal);
                String mdp =  getResources().getString(R.string.password);
                code_abonne = RSA.encryptRSAversion2(code_abonne,publicKey,privateKey);
                String code_session = RSA.encryptRSAversion2(session,publicKey,privateKey);
                String codeTerminal = "";
                String AdresseIp="";
                String typeCanal= "";
                String parms= "";
                String password = "";
                String codeCanal = "";
                String encryptedTimeStamp = "";
                try {
                    typeCanal = RSA.encryptRSAversion2(typecanal,publicKey,privateKey);
                    codeTerminal = RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID),publicKey,privateKey);
                    AdresseIp = RSA.encryptRSAversion2(ip_adress,publicKey,privateKey);
                    // For this request Parms carries the subscriber code, transformed like the
                    // other headers.
                    parms = RSA.encryptRSAversion2(code,publicKey,privateKey);
                    codeCanal = RSA.encryptRSAversion2(codecanal,publicKey,privateKey);
                    password = RSA.encryptRSAversion2(mdp,publicKey,privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timestamp,publicKey,privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal",codeCanal);
                params.put("CodeAbonne",code_abonne);
                params.put("password",password);
                params.put("IDSession",code_session);
                params.put("AdresseIp",AdresseIp);
                params.put("TypeCanal",typeCanal);
                params.put("Parms",parms);
                params.put("TimeStamp",encryptedTimeStamp);
                params.put("CodeTerminal",codeTerminal);
                return params;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                return super.parseNetworkResponse(response);
            }
        };
        getRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
// add it to the RequestQueue
        queue.add(getRequest);
        // Replaces the earlier dialog reference, and uses the connexion message instead of the
        // loading message the other requests show.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Asks the server to send an SMS code to portable, the number getData loaded. If getData has
     * not stored a number, the URL ends with an empty segment. On message "OK" the code-entry
     * fragment is added with rib, the amount text and devise. "Error-SENDSMS" shows a
     * sending-error text, and any other message shows a fixed text about the phone number.
     */
    public void envoicode () {
        String url = getResources().getString(R.string.url_server)+ "resources/Abonne/envoieSMS/" + portable;

        RequestQueue queue=  getRequestQueue();
        // prepare the Request
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        Log.i("sdds", "onResponse: " + response);
                        JSONObject jo = null;
                        try {
                            jo = new JSONObject(response);


                            if (jo.getString("message").matches("OK")) {
                                // These three keys are the whole hand-off to
                                // verifCodePlafondVirement. The amount goes as the field's raw
                                // text.
                                Bundle args = new Bundle();
                                args.putString("rib", rib);
                                args.putString("montant", montant.getText().toString());
                                args.putString("devise", devise);
                                // appeler le fragment d'authentifation
                                FragmentManager fragmentManager ;
                                verifCodePlafondVirement verifCodeFragment = new verifCodePlafondVirement();
                                verifCodeFragment.setArguments(args);
                                fragmentManager = getActivity().getSupportFragmentManager();
                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                // add() keeps this fragment underneath, and addToBackStack("home")
                                // lets the back key return to it with its current selection and
                                // amount still in place.
                                ft.add(R.id.fragment_container, verifCodeFragment, "Back");
                                ft.addToBackStack("home");
                                ft.commit();

                            }else if (jo.getString("message").matches("Error-SENDSMS")){
                                showDialog("Erreur lors de l'envois de code SMS de validation. Veuillez vérifier le n° de téléphone ou réessayez ultérieurement. ");
                            }
                            else {
                                // Every message other than "OK" and "Error-SENDSMS" shows this
                                // same text.
                                showDialog("Numéro de téléphone existe déja ");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that cannot be parsed as JSON, or that has no message key,
                            // leaves the screen through showDialogBack.
                            showDialogBack(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                        }


                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        if(error!= null){


                            // The connection case has no return here, but the else branch gives
                            // the same result: status checks run only for other errors.
                            if (error instanceof NetworkError  || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                showDialog("Veuillez vérifier votre connexion internet");
                            }else {
                                NetworkResponse response = error.networkResponse;
                                // When there is no HTTP response, as with a timeout, nothing is
                                // shown after the spinner closes.
                                if (response != null) {
                                    if (error.networkResponse.statusCode == 408) {
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                dialogueTimeout() ;

                                            }
                                        });

                                    }
                                    else if (error.networkResponse.statusCode == 504) {

                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                dialogueSession() ;

                                            }
                                        });
                                    }
                                    else {
                                        // The header is checked by its value rather than with
                                        // containsKey, so a key mapped to null also falls through
                                        // to the generic message.
                                        if (response.headers != null && response.headers.get("EtatSession") != null) {
                                            if (!RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey).matches("0")) {
                                                getActivity().runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        dialogueSession();

                                                    }
                                                });
                                                return;

                                            }
                                        }
                                        // For this request the generic failure leaves the screen
                                        // through showDialogBack.
                                        showDialogBack(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                                    }
                                }
                            }

                        }

                    }
                }
        ) {
            //This is for Headers If You Needed

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same header set as the other requests, except that Parms carries portable, the
                // phone number that also ends the URL.
                Map<String, String> params = new HashMap<String, String>();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String code_canal = getResources().getString(R.string.code_canal);
                String password= getResources().getString(R.string.password);
                String type_canal= getResources().getString(R.string.type_canal);
                String gsm = portable;
                String android_id = "";
                String codeTerminal = "";
                String AdresseIp = "";
                String typeCanal = "";
                String parms = "";
                String pass = "";
                String codeCanal = "";
                String encryptedTimeStamp = "";


                String ip =LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);

                // ANDROID_ID and the CodeAbonne and IDSession values are computed outside the try.
                // Only the transformations inside the try fall back to empty strings.
                android_id = Settings.Secure.getString(PlafondVirementFragment.this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String code_abonne = RSA.encryptRSAversion2(code,publicKey,privateKey);
                String code_session = RSA.encryptRSAversion2(session,publicKey,privateKey);
                try {
                    typeCanal = RSA.encryptRSAversion2(type_canal,publicKey,privateKey);
                    codeTerminal = RSA.encryptRSAversion2(android_id,publicKey,privateKey);

                    AdresseIp = RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    parms = RSA.encryptRSAversion2(gsm,publicKey,privateKey);
                    codeCanal = RSA.encryptRSAversion2(code_canal,publicKey,privateKey);
                    pass = RSA.encryptRSAversion2(password,publicKey,privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timestamp,publicKey,privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal",codeCanal);
                params.put("CodeAbonne",code_abonne);
                params.put("password",pass);
                params.put("IDSession",code_session);
                params.put("AdresseIp",AdresseIp);
                params.put("TypeCanal",typeCanal);
                params.put("Parms",parms);
                params.put("TimeStamp",encryptedTimeStamp);
                params.put("CodeTerminal",codeTerminal);
                return params;

            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.i("fdfd", "parseNetworkResponse: "+response.headers.toString());
                SharedPreferences pref = getContext().getSharedPreferences("inscris",getContext().MODE_PRIVATE); // 0 - for private mode
                SharedPreferences.Editor editor = pref.edit();

                editor.apply();
                editor.commit();

                return super.parseNetworkResponse(response);
            }
        };

        // Same single attempt with a 50-second timeout as the other requests.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(getRequest);
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Loads the profile and keeps gsmClient as portable when it is neither empty nor the text
     * "null", which is how org.json returns a JSON null through getString. This request shows no
     * progress dialog of its own. A missing gsmClient key raises JSONException, which shows the
     * generic error and leaves portable empty.
     */
    public void getData(){
        String url = getResources().getString(R.string.url_server)+ "resources/Client/detailsProfile/"+code;
        RequestQueue queue=  getRequestQueue();

        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) return;
                        Log.i("dffd", "onResponse: "+response);

                        try {
                            // equals("") and matches("null") are both exact comparisons, so a
                            // number with surrounding spaces is still accepted as given.
                            if (!response.getString("gsmClient").equals("") && !response.getString("gsmClient").matches("null")) {
                                portable = response.getString("gsmClient");

                            }

                        } catch (JSONException e) {
                            showDialog(getResources().getString(R.string.error));

                        }


                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        if(error!= null){


                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                showDialog("Veuillez vérifier votre connexion internet");
                                return;
                            }
                            if (error.networkResponse!=null) {
                                if (error.networkResponse.statusCode == 408) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            dialogueTimeout() ;

                                        }
                                    });
                                    return;

                                } else if (error.networkResponse.statusCode == 504) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            dialogueSession() ;

                                        }
                                    });
                                    return;

                                } else {
                                    if (error.networkResponse.headers!=null) {
                                        if (error.networkResponse.headers.containsKey("EtatSession")) {
                                            if(!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"),privateKey).matches("0")) {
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
                                showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                            }
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String code_canal = getResources().getString(R.string.code_canal);
                String password= getResources().getString(R.string.password);
                String type_canal= getResources().getString(R.string.type_canal);
                String android_id = "";
                String ip =LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                android_id = Settings.Secure.getString(PlafondVirementFragment.this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String code_abonne = RSA.encryptRSAversion2(code,publicKey,privateKey);
                String code_session = RSA.encryptRSAversion2(session,publicKey,privateKey);
                String codeTerminal = "";
                String AdresseIp="";
                String typeCanal= "";
                String parms= "";
                String pass = "";

                String codeCanal = "";
                String encryptedTimeStamp = "";
                try {
                    typeCanal = RSA.encryptRSAversion2(type_canal,publicKey,privateKey);
                    codeTerminal = RSA.encryptRSAversion2(android_id,publicKey,privateKey);
                    AdresseIp = RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    RSA.encryptRSAversion2("",publicKey,privateKey);
                    codeCanal = RSA.encryptRSAversion2(code_canal,publicKey,privateKey);
                    pass = RSA.encryptRSAversion2(password,publicKey,privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timestamp,publicKey,privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal",codeCanal);
                params.put("CodeAbonne",code_abonne);
                params.put("password",pass);
                params.put("IDSession",code_session);
                params.put("AdresseIp",AdresseIp);
                params.put("TypeCanal",typeCanal);
                params.put("Parms",parms);
                params.put("TimeStamp",encryptedTimeStamp);
                params.put("CodeTerminal",codeTerminal);
                return params;

            }



            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Logs the response headers before the session check.
                Log.i("rlml", "parseNetworkResponse: "+response.headers.toString());

                String sessionState = response.headers.get("EtatSession");
                String session_etat = RSA.decryptRSAversion2(sessionState,privateKey);
                // Same session check as in getComptesList. The dismiss closes whichever dialog
                // progressDialog holds at that moment, normally the one getComptesList created,
                // which is why getComptesList is queued first.
                if (!session_etat.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            dialogueSession() ;

                        }
                    });
                    // The error listener then gets a VolleyError with no networkResponse, so it
                    // shows nothing more, and portable stays unchanged.
                    return Response.error(new VolleyError());

                }
                return super.parseNetworkResponse(response);
            }

        };
        // Same single attempt with a 50-second timeout. No progress dialog is created for this
        // request.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // add it to the RequestQueue
        queue.add(getRequest);


    }
}
