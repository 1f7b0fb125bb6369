/*
 * Runs the SMS-code step of a subscriber activation and chains three server calls. Activation
 * sends the trimmed code as a GET path segment. An OK reply triggers ajoutabonne, which posts the
 * client details taken from the fragment arguments and stores the session id returned in its
 * response headers. An OK from that call triggers updateUser, which posts the login with a hashed
 * password and ends on a blocking dialog that opens LoginActivity. All three requests send the
 * same RSA-encrypted header set and share one error mapping. They also share the session, key and
 * progressDialog fields.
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
import com.badoualy.stepperindicator.StepperIndicator;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.IOnBackPressed;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;
import tn.poste.myposte.sha;

/**
 * Keeps the SMS code field and the client details read once in onCreateView; ajoutabonne builds
 * its JSON body from those fields, so it depends on onCreateView having run with a filled
 * arguments bundle.
 */
public class modifierProfileCcpnet2 extends Fragment implements IOnBackPressed {
    Button suivant,annuler ;
    /**
     * Read from the private abonne preferences in onCreateView, each defaulting to an empty
     * string; session is overwritten later by ajoutabonne's response parsing, so requests made
     * after that carry the new id.
     */
    String codeabonne= "",session ="",identification ="";
    /**
     * Every outgoing header value is passed to RSA.encryptRSAversion2 with both keys, and the
     * EtatSession and IDSession response headers are decrypted with privateKey alone.
     */
    PublicKey publicKey ;
    PrivateKey privateKey ;
    EditText code ;
    /**
     * Shared by Activation and ajoutabonne: each assigns a fresh dialog after queueing its
     * request, and the callbacks dismiss whatever dialog the field holds at that moment.
     */
    ProgressDialog progressDialog ;
    StepperIndicator indicator;
    /**
     * Client details copied from the fragment arguments; they stay null when no bundle was passed.
     */
    String typeidentite,nom,prenom,identite,datenaissance,telephone,email,civilite ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =inflater.inflate(R.layout.modifier_profile_ccpnet_2, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The cast requires the host to be DashbordActivity; the toolbar belongs to that activity,
        // not to this fragment's view.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title =toolbar.findViewById(R.id.title_toolbar);
        title.setText("Activation");

        suivant =view.findViewById(R.id.suivant1);
        annuler =view.findViewById(R.id.annuler);
        code =view.findViewById(R.id.code);
        indicator =view.findViewById(R.id.indicator);
        // A two-step indicator with this screen marked as step index 1.
        indicator.setStepCount(2);
        indicator.setCurrentStep(1);
        // Both values default to an empty string when the preference key is absent, and both are
        // later encrypted into every request header.
        SharedPreferences sp = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        codeabonne= sp.getString("CodeAbonne", "");
        session= sp.getString("IDSession", "");
        Bundle bundle = this.getArguments();

        // With no arguments every client field stays null, and ajoutabonne then sends nulls or
        // fails on the birth date.
        if (bundle != null) {
            bundle.getString("codeclient");
            typeidentite = bundle.getString("typeidClient");
            nom = bundle.getString("nomClient");
            prenom = bundle.getString("prenomClient");
            identite = bundle.getString("CarteidentiteClient");
            datenaissance = bundle.getString("dnClient");
            telephone = bundle.getString("gsmClient");
            email =bundle.getString("emailClient");
            civilite =bundle.getString("CiviliteClient");


        }
        Log.i("kk", "onCreateView: "+codeabonne);
        // Identification is the login that updateUser later sends in its body.
        identification =sp.getString("Identification", "");
        // Fetched before any request is possible, because getHeaders and the error listeners read
        // these fields.
        publicKey=RSA.getPublicKey();
        privateKey=RSA.getPrivateKey();

        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.matches with an empty pattern is true only for an empty field, so a
                // whitespace-only entry passes this check and reaches Activation, where trimming
                // turns it into an empty code.
                if(code.getText().toString().matches("")){
                    showDialog(getResources().getString(R.string.required));

                }else{
                    Activation();
                }

            }
        });

        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two back-stack entries are popped, so one tap leaves this step and the entry
                // beneath it.
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return view;
    }
    @Override
    public void onResume() {
        // The title is set again here so the shared toolbar shows it whenever this fragment
        // resumes, not only when its view is created.
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title =toolbar.findViewById(R.id.title_toolbar);
        title.setText("Activation");
    }
    /**
     * Starts the chain: queues the GET, then shows a non-cancelable progress dialog; only an OK
     * message leads on to ajoutabonne, and every other outcome ends in a dialog.
     */
    void Activation( ) {
        Log.i("dfd", "Activation");
        // The trimmed code becomes the last path segment, e.g. an entry of " 123456 " gives
        // .../activationSMS/123456.
        String url =getResources().getString(R.string.url_server)+"resources/Abonne/activationSMS/"+code.getText().toString().trim();

        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        StringRequest activationRequest = new StringRequest(Request.Method.GET, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply can arrive after the fragment is detached; without this guard
                // getResources and the dialog builders would have no activity to use.
                if (getActivity() == null) return;

                Log.i("sdds", "onResponse: "+response);
                try {
                    JSONObject jsonObject =new JSONObject(response);
                    // matches needs the whole message to equal OK; any other text, including a
                    // different case, is reported as an invalid code.
                    if(jsonObject.getString("message").matches("OK"))
                    {
                         // The dialog is dismissed before ajoutabonne replaces the progressDialog
                         // field with its own dialog.
                         progressDialog.dismiss();
                         ajoutabonne();


                    }  else{

                        progressDialog.dismiss();
                        showDialog("Le code SMS n'est pas valide. Veuillez v\u00e9rifier le code saisie ");
                    }
                } catch (JSONException e) {
                    // Reached when the body is not JSON or has no message key.
                    progressDialog.dismiss();
                    showDialog(getResources().getString(R.string.error));
                    e.printStackTrace();
                }



            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // Dismissed first so that every branch below, including those that show nothing,
                // leaves no spinner open.
                progressDialog.dismiss();

                if (error!=null){
                    // These three error types get the connection message no matter what status was
                    // received.
                    if (error instanceof NetworkError || error instanceof AuthFailureError||  error instanceof NoConnectionError) {

                        showDialog("Veuillez v\u00e9rifier votre connexion internet");
                    }
                    else if (error.networkResponse!=null){

                        int statusCode = error.networkResponse.statusCode;

                        // A 408 leads to the timeout dialog and a 504 to the expired-session
                        // dialog; both end by opening LoginActivity.
                        if(statusCode==408 ){
                            // Volley error listeners already run on the main thread, so
                            // runOnUiThread runs the dialog at once rather than posting it.
                            getActivity().runOnUiThread(new Runnable() {

                                @Override

                                public void run() {
                                    dialogueTimeout();
                                }

                            });
                            return;
                        }else if (statusCode==504){
                            getActivity().runOnUiThread(new Runnable() {

                                @Override

                                public void run() {
                                    dialogueSession();
                                }

                            });
                            return;
                        }
                        else{
                            // For any other status the server can flag the session in an
                            // RSA-encrypted EtatSession header: a decrypted value other than
                            // exactly 0 means an expired session, while 0 or a missing header
                            // falls through to the generic message.
                            if(error.networkResponse.headers!=null){
                                if(error.networkResponse.headers.containsKey("EtatSession")){
                                    if(!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")){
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
                        showDialog("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");

                    }



                }}})
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                String timeStamp = String.valueOf(System.currentTimeMillis());

                String   CodeCanal= getResources().getString(R.string.code_canal);
                String Password=getResources().getString(R.string.password);
                String TypeCanal=  getResources().getString(R.string.type_canal);
                // Parms carries the same trimmed SMS code that forms the URL path.
                String Parms=code.getText().toString().trim();
                String adressIP=  LoginActivity.getLocalIpAddress();
                String   CodeTerminal=Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // sCodeAbonne and sIdSession are encrypted outside the try, so a failure there
                // escapes getHeaders. A failure inside the try leaves that value and every later
                // one empty; e.g. an exception on sParms leaves sCodeCanal, sPassword and
                // sTimeStamp as empty strings.
                String     sTimeStamp ="",  sCodeAbonne =RSA.encryptRSAversion2(codeabonne,publicKey,privateKey),sPassword ="", sParms ="",sCodeTerminal ="",sCodeCanal ="",sIdSession =RSA.encryptRSAversion2(session,publicKey,privateKey),sAdressIp ="",sTypeCanal ="";



                try {
                    sTypeCanal=RSA.encryptRSAversion2(TypeCanal,publicKey,privateKey);
                    sCodeTerminal=RSA.encryptRSAversion2(CodeTerminal,publicKey,privateKey);
                    sAdressIp =RSA.encryptRSAversion2(adressIP,publicKey,privateKey);
                    sParms=RSA.encryptRSAversion2(Parms,publicKey,privateKey);
                    sCodeCanal =RSA.encryptRSAversion2(CodeCanal,publicKey,privateKey);
                    sPassword =RSA.encryptRSAversion2(Password,publicKey,privateKey);
                    sTimeStamp =RSA.encryptRSAversion2(timeStamp,publicKey,privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Every value goes out as an HTTP header; Content-Type is set here even though
                // this GET has no body.
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", sCodeCanal);
                params.put("CodeAbonne", sCodeAbonne);
                params.put("password",sPassword) ;
                params.put("IDSession", sIdSession);
                params.put("AdresseIp", sAdressIp);
                params.put("TypeCanal", sTypeCanal);
                params.put("Parms", sParms);
                params.put("TimeStamp", sTimeStamp);
                params.put("CodeTerminal", sCodeTerminal);




                return params;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.i("fdfd", "parseNetworkResponse: "+response.headers.toString());
                getContext().getSharedPreferences("inscris", Context.MODE_PRIVATE).edit();
                return super.parseNetworkResponse(response);
            }

        };

        // A 50-second timeout with zero retries gives the server one attempt only; the two other
        // requests use the same policy.
        activationRequest.setRetryPolicy(new DefaultRetryPolicy(50000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(activationRequest);

        // Created after add(): Volley delivers callbacks on the main thread, so they cannot run
        // before this method returns and the field is assigned.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
    /**
     * Shown for a 408 status; its only button opens LoginActivity and finishes the host activity.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent mainIntent = new Intent(getContext(), LoginActivity.class);

                getContext().startActivity(mainIntent);
                // Finishing the host removes it from the task, which leaves LoginActivity on top.
                getActivity().finish();
            }
        });

        builder.show();
    }
    /**
     * Shown for a 504 status or a non-zero EtatSession header; it ends the same way as
     * dialogueTimeout.
     */
    public void dialogueSession(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expir\u00e9. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent mainIntent = new Intent(getContext(), LoginActivity.class);

                getContext().startActivity(mainIntent);
                getActivity().finish();
            }
        });
        builder.show();


    }
    /**
     * A plain cancelable message whose OK button only closes it; the user stays on this step and
     * can try again.
     */
    public void showDialog( String msg){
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
    public void showDialogBlock( String msg){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        // Not cancelable, so OK is the only way out, and OK always leads to LoginActivity.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                SharedPreferences.Editor spref = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE).edit();
                // Records type=digibank in the abonne preferences before LoginActivity starts.
                spref.putString("type","digibank" );
                spref.apply();
                spref.commit();
                Intent mainIntent = new Intent(getContext(), LoginActivity.class);


                getContext().startActivity(mainIntent);
                getActivity().finish();
            }
        });
        builder.show();
    }
    /**
     * Last link of the chain, called only from ajoutabonne's OK branch; it opens no progress
     * dialog of its own.
     */
    public void updateUser( ){
        String url =getResources().getString(R.string.url_server)+"resources/Abonne/updateAbonne";

        JSONObject postData = new JSONObject();
        try {
            // Both values come from the same fixed literal, so the password and its confirmation
            // always hash to the same string.
            String password = new String("@@".getBytes(), StandardCharsets.UTF_8);
            String passwordconfirmation = new String("@@".getBytes(), StandardCharsets.UTF_8);
            String sPassword =null,sPasswordc =null;
            try {
                // If hashing throws, both values stay null, and org.json's put with a null value
                // then leaves those keys out of postData.
                sPassword =sha.encryptSHA(password.getBytes(),"SHA-256");
                sPasswordc =(sha.encryptSHA(passwordconfirmation.getBytes(),"SHA-256"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Login is the Identification preference read in onCreateView.
            postData.put("Login", identification);
            postData.put("PassWord", sPassword);
            postData.put("PassWordConfirmation", sPasswordc);
            Log.i("vcvcvc", "onClick: "+postData.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Captured by getBody below; if a put threw, this string holds only the keys added before
        // the failure.
        String requestBody = postData.toString();

        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());

        // A null jsonRequest is passed because getBody is overridden to send requestBody instead.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse: "+response.toString());
                try {
                    // No progress dialog is open during this request, because ajoutabonne
                    // dismissed its own before calling here.
                    if(response.getString("message").matches("OK"))

                    {

                           // Success ends the whole flow through the blocking dialog, which sends
                           // the user to LoginActivity.
                           showDialogBlock("Vous pouvez maintenant acc\u00e9der aux services DigiBank de la Poste Tunienne.");




                    } else  if(response.getString("message").matches("login existe d\u00e9ja")){

                        // The server's text for an existing login is matched exactly, accent
                        // included; here it is reported as a login already in use.
                        showDialog("L'identifiant est d\u00e9j\u00e0 utilis\u00e9. Veuillez saisir un autre ");
                    }else{

                        showDialog(getResources().getString(R.string.error));
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                    // A reply without a message key gets the unavailable-service text, unlike the
                    // other two requests, which show the generic error string.
                    showDialog("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                }



            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;



                if (error!=null){
                    // Same mapping as in Activation, except that there is no progress dialog to
                    // dismiss first.
                    if (error instanceof NetworkError || error instanceof AuthFailureError||  error instanceof NoConnectionError) {

                        showDialog("Veuillez v\u00e9rifier votre connexion internet");
                    }
                    else if (error.networkResponse!=null){

                        int statusCode = error.networkResponse.statusCode;

                        if(statusCode==408 ){
                            getActivity().runOnUiThread(new Runnable() {

                                @Override

                                public void run() {
                                    dialogueTimeout();
                                }

                            });
                            return;
                        }else if (statusCode==504){
                            getActivity().runOnUiThread(new Runnable() {

                                @Override

                                public void run() {
                                    dialogueSession();
                                }

                            });
                            return;
                        }
                        else{
                            if(error.networkResponse.headers!=null){
                                if(error.networkResponse.headers.containsKey("EtatSession")){
                                    // A decrypted EtatSession other than exactly 0 sends the user
                                    // to the expired-session dialog; otherwise the generic message
                                    // below is shown.
                                    if(!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")){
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
                        showDialog("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");

                    }



                }}})
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                String timeStamp = String.valueOf(System.currentTimeMillis());

                String   CodeCanal= getResources().getString(R.string.code_canal);
                String Password=getResources().getString(R.string.password);
                String TypeCanal=  getResources().getString(R.string.type_canal);
                String Parms=code.getText().toString().trim();
                String otp=code.getText().toString().trim();
                String adressIP=  LoginActivity.getLocalIpAddress();
                String   CodeTerminal=Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // sOtp is encrypted last in the try, so an exception on any earlier value also
                // leaves the otp header empty.
                String     sTimeStamp ="",  sCodeAbonne =RSA.encryptRSAversion2(codeabonne,publicKey,privateKey),sPassword ="", sParms ="",sCodeTerminal ="",sCodeCanal ="",sIdSession =RSA.encryptRSAversion2(session,publicKey,privateKey),sAdressIp ="",sTypeCanal ="",  sOtp="";



                try {
                    sTypeCanal=RSA.encryptRSAversion2(TypeCanal,publicKey,privateKey);
                    sCodeTerminal=RSA.encryptRSAversion2(CodeTerminal,publicKey,privateKey);
                    sAdressIp =RSA.encryptRSAversion2(adressIP,publicKey,privateKey);
                    sParms=RSA.encryptRSAversion2(Parms,publicKey,privateKey);
                    sCodeCanal =RSA.encryptRSAversion2(CodeCanal,publicKey,privateKey);
                    sPassword =RSA.encryptRSAversion2(Password,publicKey,privateKey);
                    sTimeStamp =RSA.encryptRSAversion2(timeStamp,publicKey,privateKey);
                    sOtp =RSA.encryptRSAversion2(otp,publicKey,privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", sCodeCanal);
                params.put("CodeAbonne", sCodeAbonne);
                params.put("password",sPassword) ;
                params.put("otp", sOtp) ;
                params.put("IDSession", sIdSession);
                params.put("AdresseIp", sAdressIp);
                params.put("TypeCanal", sTypeCanal);
                params.put("Parms", sParms);
                params.put("TimeStamp", sTimeStamp);
                params.put("CodeTerminal", sCodeTerminal);




                return params;
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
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

        // Same single-attempt, 50-second policy as the other two requests.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);

    }
    /**
     * Second link of the chain, called after the SMS code is accepted. It posts the client
     * details, shows a progress dialog, refreshes the session from the response headers and calls
     * updateUser on OK.
     */
    public void ajoutabonne( ){
        String url =getResources().getString(R.string.url_server)+"resources/Abonne/ajoutAbonne";

        JSONObject postData = new JSONObject();
        try {

            postData.put("Nom", nom);
            postData.put("Prenom", prenom);
            // Dashes in the birth date become slashes, e.g. 12-05-1990 becomes 12/05/1990;
            // datenaissance must be non-null, which needs a dnClient argument.
            postData.put("dateNaissance", datenaissance.replaceAll("-","/"));
            postData.put("Mail", email);
            postData.put("NumeroTelephone",telephone );
            postData.put("typeidClient", typeidentite);
            postData.put("CarteidentiteClient", identite);
            postData.put("CiviliteClient",civilite);
            // The residence country is always sent empty.
            postData.put("PaysResidenceClient","");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("dffd", "onClick: "+postData.toString());
        String requestBody = postData.toString();
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse: "+response.toString());
                // Dismisses the dialog shown at the end of this method before any branch runs.
                progressDialog.dismiss();
               try {
                   if(response.getString("message").matches("OK"))
                   {

                      // By now parseNetworkResponse has stored the new session id, so updateUser's
                      // headers encrypt the refreshed value.
                      updateUser();




                   } else  if(response.getString("message").matches("login existe d\u00e9ja")){

                       // The same server text that updateUser treats as a taken login is shown
                       // here as a phone number already in use.
                       showDialog("Ce nume\u0301ro de te\u0301le\u0301phone est de\u0301ja\u0300 utilise\u0301, veuillez entrer un autre nume\u0301ro");
                   }else{

                       showDialog(getResources().getString(R.string.error));
                   }
               } catch (JSONException e) {

                   e.printStackTrace();
                   showDialog(getResources().getString(R.string.error));
               }



            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;

                 progressDialog.dismiss();

                if (error!=null){
                    if (error instanceof NetworkError || error instanceof AuthFailureError||  error instanceof NoConnectionError) {

                        showDialog("Veuillez v\u00e9rifier votre connexion internet");
                    }
                    else if (error.networkResponse!=null){

                        int statusCode = error.networkResponse.statusCode;

                        if(statusCode==408 ){
                            getActivity().runOnUiThread(new Runnable() {

                                @Override

                                public void run() {
                                    dialogueTimeout();
                                }

                            });
                            return;
                        }else if (statusCode==504){
                            getActivity().runOnUiThread(new Runnable() {

                                @Override

                                public void run() {
                                    dialogueSession();
                                }

                            });
                            return;
                        }
                        else{
                            if(error.networkResponse.headers!=null){
                                if(error.networkResponse.headers.containsKey("EtatSession")){
                                    if(!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")){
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
                        showDialog("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");

                    }



                }}})
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                String timeStamp = String.valueOf(System.currentTimeMillis());

                String   CodeCanal= getResources().getString(R.string.code_canal);
                String Password=getResources().getString(R.string.password);
                String TypeCanal=  getResources().getString(R.string.type_canal);
                // Parms is empty for this request; the SMS code travels in the otp header instead.
                String Parms="";
                String adressIP=  LoginActivity.getLocalIpAddress();
                String   CodeTerminal=Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String     sTimeStamp ="",  sCodeAbonne =RSA.encryptRSAversion2(codeabonne,publicKey,privateKey),sPassword ="", sCodeTerminal ="",sCodeCanal ="",sIdSession =RSA.encryptRSAversion2(session,publicKey,privateKey),sAdressIp ="",sTypeCanal ="",sOtp ="";



                try {
                    sTypeCanal=RSA.encryptRSAversion2(TypeCanal,publicKey,privateKey);
                    sCodeTerminal=RSA.encryptRSAversion2(CodeTerminal,publicKey,privateKey);
                    sAdressIp =RSA.encryptRSAversion2(adressIP,publicKey,privateKey);
                    RSA.encryptRSAversion2(Parms,publicKey,privateKey);
                    sCodeCanal =RSA.encryptRSAversion2(CodeCanal,publicKey,privateKey);
                    sPassword =RSA.encryptRSAversion2(Password,publicKey,privateKey);
                    sTimeStamp =RSA.encryptRSAversion2(timeStamp,publicKey,privateKey);
                    // Uses the raw field text, so surrounding spaces are kept, unlike the trimmed
                    // code in the two other requests.
                    sOtp= RSA.encryptRSAversion2(code.getText().toString(),publicKey,privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", sCodeCanal);
                params.put("CodeAbonne", sCodeAbonne);
                params.put("password",sPassword) ;
                params.put("IDSession", sIdSession);
                params.put("AdresseIp", sAdressIp);
                params.put("otp", sOtp);
                params.put("TypeCanal", sTypeCanal);
                // The literal empty string is sent, not an encrypted value.
                params.put("Parms", "");
                params.put("TimeStamp", sTimeStamp);
                params.put("CodeTerminal", sCodeTerminal);




                return params;
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.i("fdfd", "parseNetworkResponse: "+response.headers.toString());
                SharedPreferences.Editor editor = getContext().getSharedPreferences("abonne",Context.MODE_PRIVATE).edit();
                String idSession= RSA.decryptRSAversion2(response.headers.get("IDSession"),privateKey);
                editor.putString("IDSession",idSession);
                session = idSession;
                editor.apply();
                editor.commit();
                return super.parseNetworkResponse(response);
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

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
        // Shown after queueing; both onResponse and onErrorResponse dismiss it, and Volley's
        // main-thread delivery means the field is set before either runs.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public boolean onBackPressed() {

        return true;
    }
}
