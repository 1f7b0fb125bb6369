/*
 * Confirms a money transfer with an SMS code and then submits it to the server. onCreateView reads
 * the subscriber code and session id from the "abonne" preferences and the transfer details from
 * the fragment arguments, then wires the two buttons. Pressing suivant with a code calls
 * Activation, which sends the code in a GET request; only a JSON reply whose "message" is exactly
 * "OK" leads to virement, which PUTs the transfer as a JSON body and, on a second "OK", opens
 * success_demande_virement. Both requests share the RSA key pair and progressDialog fields, build
 * encrypted headers the same way, and map connection failures, HTTP 408, HTTP 504 and an
 * EtatSession header to the same dialogs.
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
import android.widget.EditText;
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
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * Must be hosted by DashbordActivity, since onCreateView and onResume cast the host activity to it
 * to reach its toolbar title.
 */
public class verif_code_virement extends Fragment {

    Button suivant,annuler;
    /**
     * Holds the SMS code; its text is read again when each request builds its headers and when
     * virement fills SIGNATURETRANSACTION, so it must not be cleared while a request is pending.
     */
    EditText code;
    /**
     * Filled from RSA.getPrivateKey in onCreateView and used to build every header and to decrypt
     * the EtatSession response header.
     */
    PrivateKey privateKey;
    /**
     * Replaced by each request, and callbacks dismiss whatever dialog the field holds at that
     * moment, so a new request must not start before the old dialog is dismissed.
     */
    ProgressDialog progressDialog;
    PublicKey publicKey;
    /**
     * Read from preferences in onCreateView; an absent key leaves it "", which is still encrypted
     * and sent as the CodeAbonne header.
     */
    String codeabonne ="";
    String session ="";
    /**
     * Bundle.getString returns null for a missing key, so these and the beneficiary fields below
     * can become null despite their "" start values.
     */
    String montant ="" , rib ="" , devise="" , mtf ="" ;
    String banque_benificaire ="";
    String bick_benificaire  ="";
    String rib_benificaire  ="";
    String nom_benificaire  ="";
    String iban_beneficaire  ="";

    /**
     * Comes from the "reference" argument and is sent in the body and passed on to the success
     * screen.
     */
    String reference = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.verif_code_virement,container,false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The title lives in the host's toolbar rather than in this layout, so it is set again in
        // onResume when the fragment comes back to the front.
        TextView tittle = ((Toolbar)(((DashbordActivity)(getActivity())).findViewById(R.id.toolbar_dashbord))).findViewById(R.id.title_toolbar);
        tittle.setText(" V\u00e9rification t\u00e9l\u00e9phone");
        suivant = v.findViewById(R.id.suivant1);
        annuler = v.findViewById(R.id.annuler);
        code = v.findViewById(R.id.code);
        // MODE_PRIVATE preferences named "abonne" are where the session id and subscriber code are
        // read from here.
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        codeabonne = prefs.getString("CodeAbonne","");
        session = prefs.getString("IDSession", "");
        Log.i("kk", "onCreateView: "+codeabonne);
        prefs.getString("Identification", "");
        // With no arguments every transfer field keeps its "" start value and the body is still
        // sent with those empty strings.
        Bundle bundle = this.getArguments();
        if(bundle!=null){
            rib=bundle.getString("rib");
            montant = bundle.getString("montant");
            devise=bundle.getString("devise");
            rib_benificaire = bundle.getString("rib_benificaire");
            mtf = bundle.getString("motif");
            banque_benificaire = bundle.getString("bank_benificaire");
            nom_benificaire = bundle.getString("nom_benificaire");
            bick_benificaire = bundle.getString("bick_benificaire");
            bundle.getString("date");
            iban_beneficaire = bundle.getString("iban_benificaire");
            reference = bundle.getString("reference");
            Log.i("iban", "onClick: "+iban_beneficaire);

        }



        // Both keys are taken once per view creation and reused by all later requests from this
        // fragment.
        publicKey = RSA.getPublicKey();

        privateKey = RSA.getPrivateKey();



        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty field, so text made of spaces passes and
                // reaches Activation, which trims it for the URL.
                if(code.getText().toString().matches("")){
                    showDialog("Veuillez saisir tout les informations ");
                }else{
                    Activation();
                }
            }
        });
        // Pops two back-stack entries, leaving this screen and the one that opened it.
        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        // Restores the toolbar title that other fragments may have changed while this one was
        // covered.
        super.onResume();
        TextView tittle = ((Toolbar) (((DashbordActivity) (getActivity())).findViewById(R.id.toolbar_dashbord))).findViewById(R.id.title_toolbar);
        tittle.setText(" V\u00e9rification t\u00e9l\u00e9phone");
    }
    /**
     * Sends the SMS code to the activation service and, on "OK", chains into virement; any other
     * outcome ends in a dialog and no transfer is sent.
     */
    void Activation(){
        Log.i("dfd", "Activation");
        // The trimmed code is appended to the URL path, while getHeaders encrypts the untrimmed
        // text, so the two can differ when the user typed spaces.
        final String url = getResources().getString(R.string.url_server)+"resources/Abonne/activationSMS/"+code.getText().toString().trim();
        // The shared queue comes from LoginActivity, so requests from here run alongside those of
        // the other screens.
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Returns early once the fragment is detached, because showing a dialog or
                        // starting virement needs a live activity and context.
                        if (getActivity() == null) return;
                        Log.i("sdds", "onResponse: "+response);
                        JSONObject obj= null;
                        try {
                            obj = new JSONObject(response);
                            // matches needs the whole string to match, so only a message of
                            // exactly "OK" counts; "ok" or "OK " goes to the invalid-code dialog.
                            if (obj.getString("message").matches("OK")) {
                                // Dismissed before virement runs because virement puts a new
                                // dialog into the same field and would otherwise leave this one on
                                // screen.
                                progressDialog.dismiss();

                                virement();
                            } else {
                                progressDialog.dismiss();
                                showDialog("Le code SMS n'est pas valide. Veuillez v\u00e9rifier le code saisie ");
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON, or has no "message", closes the
                            // spinner and shows the service-unavailable dialog.
                            progressDialog.dismiss();
                            e.printStackTrace();
                            showDialog("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                        }



                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        // The spinner closes first on every error path, including those that later
                        // show no dialog.
                        progressDialog.dismiss();
                        if(error !=null) {

                            // Connection-type failures get their own dialog only, even if a
                            // response is also attached.
                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                showDialog("Veuillez v\u00e9rifier votre connexion internet");
                                return;
                            }


                            // Only errors that carry a response reach the status and header
                            // checks; any other error ends after the spinner is dismissed.
                            if (error.networkResponse != null) {

                                // A 408 status sends the user to the timeout dialog, whose button
                                // returns to LoginActivity.
                                if (error.networkResponse.statusCode == 408) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            dialogueTimeout();
                                        }

                                    });
                                    return;

                                }
                                else  if (error.networkResponse.statusCode == 504) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            dialogueSession();
                                        }

                                    });
                                    return;

                                }else {
                                    // The EtatSession header is decrypted with the private key and
                                    // any value other than "0" counts as an expired session; a
                                    // header that decrypts to "0", or no header at all, falls
                                    // through to the service-unavailable dialog.
                                    if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                dialogueSession();
                                            }
                                        });
                                        return;

                                    }
                                }
                                // This runs for every other error that carries a response; the
                                // session and timeout cases above return, so it never stacks.
                                showDialog("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");

                            }
                        }
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                // Milliseconds since the epoch, encrypted into the TimeStamp header.
                String time =  String.valueOf(System.currentTimeMillis());
                String codeotp = code.getText().toString();
                String adress = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+adress);
                String codecanal = getResources().getString(R.string.code_canal);
                String typecanale = getResources().getString(R.string.type_canal);
                // ANDROID_ID identifies the device and is sent encrypted as CodeTerminal in this
                // request.
                String codeterminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String pass = getResources().getString(R.string.password);
                // These two calls sit outside the try below, so an exception from them leaves
                // getHeaders instead of being caught.
                String cryptedcodeabonne = RSA.encryptRSAversion2(codeabonne,publicKey, privateKey);
                String crypteedsession = RSA.encryptRSAversion2(session,publicKey, privateKey);
                String cryptedaress = "";
                String crypteotp = "";
                String cryptedcodetermianl ="";
                String crypteedtime = "";
                String crypteedpass = "";
                String crypteedcodecanal = "";
                String crypteedypecanale = "";
                // If one encryption throws, it and every later value in the block stay "", and
                // those headers are sent empty.
                try {
                    crypteedypecanale = RSA.encryptRSAversion2(typecanale,publicKey, privateKey);
                    cryptedcodetermianl = RSA.encryptRSAversion2(codeterminal,publicKey, privateKey);
                    cryptedaress = RSA.encryptRSAversion2(adress,publicKey, privateKey);
                    crypteotp = RSA.encryptRSAversion2(codeotp,publicKey, privateKey);
                    crypteedcodecanal = RSA.encryptRSAversion2(codecanal,publicKey, privateKey);
                    crypteedpass = RSA.encryptRSAversion2(pass,publicKey, privateKey);
                    crypteedtime = RSA.encryptRSAversion2(time,publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Although the GET carries no body, the same Content-Type is sent as for the PUT
                // in virement.
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal",crypteedcodecanal );
                params.put("CodeAbonne", cryptedcodeabonne);
                params.put("password", crypteedpass);
                params.put("IDSession",crypteedsession);
                params.put("AdresseIp", cryptedaress);
                params.put("TypeCanal", crypteedypecanale);
                // For the activation request the encrypted SMS code travels in the Parms header;
                // virement sends it under otp instead and leaves Parms empty.
                params.put("Parms", crypteotp);
                params.put("TimeStamp", crypteedtime);
                params.put("CodeTerminal", cryptedcodetermianl);





                return params;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }

        };
        // Timeout of 50 000 ms with no retries, so a single attempt is made.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley delivers callbacks on the main thread after this method returns, so the dialog
        // created below already exists when a callback dismisses it.
        queue.add(stringRequest);
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so the user cannot close it by tapping outside or pressing back and must
        // wait for a callback to dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
    /**
     * Shown for HTTP 408; its OK button starts LoginActivity and finishes the host activity, so
     * the dashboard and this fragment are gone afterwards.
     */
    public void dialogueTimeout(){
        // ----- BUILDER ------------------------
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent m=new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(m);
                getActivity().finish();

            }
        });
        builder.show();
    }
    /**
     * Shown for HTTP 504 or an EtatSession header other than "0", and it leads to the same
     * re-login path as dialogueTimeout.
     */
    public void dialogueSession(){
        // ----- BUILDER ------------------------
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expir\u00e9. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent m=new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(m);
                getActivity().finish();

            }
        });
        builder.show();
    }
    /**
     * Generic message dialog whose only button closes it, leaving the user on this screen to
     * retry.
     */
    public void showDialog(String s){

// ----- BUILDER ------------------------
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage(s);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Builds the transfer from the fields and the typed code, PUTs it, and opens the success
     * screen when the reply's message is "OK"; it runs only after a successful activation.
     */
    public void virement(){

        String urlpost = getResources().getString(R.string.url_server)+"resources/Virement/demandeVirement";
        final String requestBody;
        JSONObject post = new JSONObject();
        try {
            final Date currentTime = Calendar.getInstance().getTime();
            // Formats as day/month/four-digit year with leading zeros, so day 5 of month 3 becomes
            // "05/03/" followed by the year.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            String dateString = formatter.format(currentTime);
                // IDTRANSACTION, HASHTRANSACTION and CANALTRANSACTION are sent as empty strings
                // and ETATTRANSACTION as "EN COURS" on every request.
                post.put("IDTRANSACTION", "");
            post.put("IDCLIENT", codeabonne);
            post.put("RIBDEBIT", rib);
            // On Android, JSONObject.put with a null value removes the key, so beneficiary fields
            // that are null are missing from the body.
            post.put("NOMBENEFICIAIRE", nom_benificaire );
            post.put("RIBBENEFICIAIRE", rib_benificaire);
            post.put("IBANBENEFICIAIRE", iban_beneficaire);
            post.put("BICBANKBENEFICIAIRE", bick_benificaire);
            post.put("BANKBENEFICIAIRE", banque_benificaire );
            post.put("MOTIF", mtf );
            post.put("REFERENCE", reference );
            post.put("MONTANT", montant);
            post.put("DEVISE",devise );
            post.put("DATETRANSACTION", dateString);
            post.put("TYPETRANSACTION", "Virement");
            // The SMS code doubles as the transaction signature in the body.
            post.put("SIGNATURETRANSACTION", code.getText().toString() );
                post.put("HASHTRANSACTION", "");
                post.put("ETATTRANSACTION", "EN COURS");
            post.put("CANALTRANSACTION", "");



        } catch ( JSONException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }


        // The body is serialised once, before the request is queued, so the request sends
        // exactly these bytes.
        requestBody = post.toString();
        Log.i("ffdf", "virement");
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        // The null passed as the body is never used, because getBody below returns requestBody
        // instead.
        JsonObjectRequest virementRequest = new JsonObjectRequest(Request.Method.PUT,urlpost,null
                ,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse: "+object.toString());

                // Dismissed before the message check, so both the success and the refusal paths
                // start with the spinner gone.
                progressDialog.dismiss();
                try {
                    // Only an exact "OK" opens the success screen; any other message is shown to
                    // the user as the server's responsetext.
                    if(object.getString("message").matches("OK") ){
                        Bundle bundle = new Bundle();
                        bundle.putString("nom_benif", nom_benificaire);
                        bundle.putString("bic_benif", bick_benificaire);
                        bundle.putString("banque_benif", banque_benificaire);
                        bundle.putString("rib_benif", rib_benificaire);
                        bundle.putString("iban_benif", iban_beneficaire);
                        bundle.putString("rib", rib);
                        bundle.putString("mtf", mtf);
                        bundle.putString("montant", montant);
                        bundle.putString("devise", devise);
                        bundle.putString("reference", reference);
                        // The server's responsetext is passed to the success screen; if it is
                        // missing, getString throws and the service-unavailable dialog appears
                        // instead.
                        bundle.putString("message", object.getString("responsetext"));

                        Fragment fragment = new success_demande_virement();
                        fragment.setArguments(bundle);

                        // add rather than replace keeps this fragment under the success screen,
                        // and the "home" back-stack entry lets back return to it.
                        FragmentTransaction transaction=getFragmentManager().beginTransaction();

                        transaction.add(R.id.fragment_container, fragment, "Back");
                        transaction.addToBackStack("home");
                        transaction.commit();


                    }else{

                        showDialog(object.getString("responsetext"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                }



            }
        },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;

                        progressDialog.dismiss();
                        if(error !=null) {
                            Log.i("ccxcx", "onErrorResponse: "+error.getMessage());
                            // Same mapping as in Activation: connection-type failures show only
                            // the connection message.
                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                showDialog("Veuillez v\u00e9rifier votre connexion internet");
                                return;
                            }


                            if (error.networkResponse != null) {

                                if (error.networkResponse.statusCode == 408) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            dialogueTimeout();
                                        }

                                    });
                                    return;

                                }
                                else  if (error.networkResponse.statusCode == 504) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            dialogueSession();
                                        }

                                    });
                                    return;

                                }else {
                                    // Same EtatSession rule as in Activation: any decrypted value
                                    // other than "0" is treated as an expired session.
                                    if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                dialogueSession();
                                            }
                                        });
                                        return;

                                    }
                                }
                                // Reached for any other error that carries a response, including
                                // refusals sent with an error status.
                                showDialog("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");

                            }
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                String time =  String.valueOf(System.currentTimeMillis());
                String codeotp = code.getText().toString();
                String adress = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+adress);
                String codecanal = getResources().getString(R.string.code_canal);
                String typecanale = getResources().getString(R.string.type_canal);
                String pass = getResources().getString(R.string.password);
                String cryptedcodeabonne = RSA.encryptRSAversion2(codeabonne,publicKey, privateKey);
                String crypteedsession = RSA.encryptRSAversion2(session,publicKey, privateKey);
                String cryptedaress = "";
                String crypteotp = "";
                String cryptedcodetermianl ="";
                String crypteedtime = "";
                String crypteedpass = "";
                String crypteedcodecanal = "";
                String crypteedypecanale = "";
                try {
                    crypteedypecanale = RSA.encryptRSAversion2(typecanale,publicKey, privateKey);
                    cryptedcodetermianl = RSA.encryptRSAversion2("",publicKey, privateKey);
                    cryptedaress = RSA.encryptRSAversion2(adress,publicKey, privateKey);
                    crypteotp = RSA.encryptRSAversion2(codeotp,publicKey, privateKey);
                    RSA.encryptRSAversion2("",publicKey, privateKey);
                    crypteedcodecanal = RSA.encryptRSAversion2(codecanal,publicKey, privateKey);
                    crypteedpass = RSA.encryptRSAversion2(pass,publicKey, privateKey);
                    crypteedtime = RSA.encryptRSAversion2(time,publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal",crypteedcodecanal );
                params.put("CodeAbonne", cryptedcodeabonne);
                params.put("password", crypteedpass);
                params.put("IDSession",crypteedsession);
                params.put("AdresseIp", cryptedaress);
                params.put("TypeCanal", crypteedypecanale);
                params.put("otp", crypteotp);
                params.put("Parms", "");
                params.put("TimeStamp", crypteedtime);
                params.put("CodeTerminal", cryptedcodetermianl);


                return params;
            }


            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };
        // 50 s as for the activation request, but a single attempt, so the transfer is never
        // resent.
        virementRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The spinner below replaces the activation spinner, which was dismissed before this
        // method was called.
        queue.add(virementRequest);
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();


    }


}
