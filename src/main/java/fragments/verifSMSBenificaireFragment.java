/*
 * Checks an SMS code typed by the user and, once the server accepts it, registers a new transfer
 * beneficiary. onCreateView reads the subscriber code and session id from the "abonne" shared
 * preferences and the beneficiary details from the fragment arguments. Pressing the next button
 * calls Activation, which sends a GET with the code in the URL; when the reply's "message" is
 * "OK", the reply listener calls ajoutBenificaire, which sends a PUT with the beneficiary JSON.
 * Both requests encrypt each header value with the RSA key pair loaded in onCreateView. They also
 * share the progressDialog field: each request method creates it after queueing and each listener
 * dismisses it.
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
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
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
 * Depends on the state set in onCreateView, so neither request method may run before the view has
 * been created.
 */
public class verifSMSBenificaireFragment extends Fragment {
    Button suivant,annuler;
    EditText code;
    /**
     * These default to empty strings, but when arguments exist, Bundle.getString returns null for
     * any key that was not supplied, replacing that default.
     */
    String codeabonne="",session="", idcl = "",NomBank="",bnq="",BicBank="",IBAN="",Rib="",Libele="",Type="";
    /**
     * Reassigned by both request methods, so each listener dismisses whichever dialog was created
     * most recently.
     */
    ProgressDialog progressDialog;
    /**
     * Both keys are fetched once per view creation and used for every header encryption and for
     * decrypting the EtatSession response header.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View conView=inflater.inflate(R.layout.verif_sms_placement,container,false);
        conView.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The cast requires the host activity to be DashbordActivity; any other host throws
        // ClassCastException here and again in onResume.
        Toolbar toolbar=((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title=toolbar.findViewById(R.id.title_toolbar);
        title.setText(" Vérification téléphone");
        suivant=conView.findViewById(R.id.suivant1);
        annuler=conView.findViewById(R.id.annuler);
        code=conView.findViewById(R.id.code);
        // If nothing was ever stored, both values stay "", and those empty strings are what get
        // encrypted into the CodeAbonne and IDSession headers.
        SharedPreferences sharedPreferences=getContext().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        codeabonne=sharedPreferences.getString("CodeAbonne","");
        session=sharedPreferences.getString("IDSession","");
        // Without arguments, every beneficiary field keeps its empty-string default.
        Bundle arg=getArguments();
        if (arg!=null){
            idcl= arg.getString("idcl");
            bnq= arg.getString("bnq");
            NomBank=arg.getString("NomBank");
            BicBank= arg.getString("BicBank");
            IBAN=arg.getString("IBAN");
            Rib= arg.getString("Rib");
            Libele= arg.getString("Libele");
            Type= arg.getString("Type");
        }
        publicKey= RSA.getPublicKey();
        privateKey=RSA.getPrivateKey();

        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.matches("") is a full-regex match, so only an empty field is rejected; a
                // code of spaces is still sent.
                if (code.getText().toString().matches(""))
                    showDialog(getResources().getString(R.string.required));
                else
                  Activation();

            }
        });
        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two pops are queued, so the user leaves both this fragment and the back-stack
                // entry beneath it.
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return  conView  ;
    }

    @Override
    public void onResume() {
        // The title lives on the activity's shared toolbar, so it is set again whenever this
        // fragment returns to the foreground.
        super.onResume();
        Toolbar toolbar=((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title=toolbar.findViewById(R.id.title_toolbar);
        title.setText(" Vérification téléphone");
    }
    /**
     * Builds the URL by appending the raw field text to the activation path, e.g. code "4821"
     * gives url_server + "resources/Abonne/activationSMS/4821". The same code also travels
     * encrypted in the Parms header. A reply whose "message" is "OK" hands control to
     * ajoutBenificaire.
     */
    void Activation() {
        String server_url =getResources().getString(R.string.url_server)+"resources/Abonne/activationSMS/"+code.getText().toString();
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, server_url,  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The fragment may have been detached while the request was in flight;
                // getResources and the dialogs would fail without a host activity.
                if (getActivity() == null) return;
                Log.i("sdds", "onResponse: "+response);
                // Dismissing before parsing means no branch below can leave the spinner showing.
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    // matches("OK") needs the whole value to be exactly OK. A missing "message"
                    // key throws JSONException, which the catch turns into the generic error
                    // dialog.
                    if (jsonObject.getString("message").matches("OK")){
                        ajoutBenificaire();
                    }
                    else {
                        progressDialog.dismiss();
                        showDialog("Le code SMS n'est pas valide. Veuillez vérifier le code saisie ");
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
                // Checked in order: the connectivity and auth error classes first, then HTTP 408
                // for the timeout dialog, then 504 for the session dialog, then an EtatSession
                // header, and finally the generic unavailable message.
                if(error != null) {
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    // An error that has no network response and is not one of the three classes
                    // above only dismisses the spinner and shows nothing.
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
                        else if (error.networkResponse.statusCode == 504){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        }
                        else if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        }
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String codaeAbonne ="";
                String id_session = "";
                String encryptedTimeStamp="";
                String ad_ip= "";
                String uuid="";
                String code_canal = "";
                String typecanal = "";
                String password="";
                String parmsEncrypte="";
                String timestamp=String.valueOf(System.currentTimeMillis());
                String code_c= getResources().getString(R.string.code_canal);
                String pass=getResources().getString(R.string.password);
                String type_c=getResources().getString(R.string.type_canal);
                // The code is read again here, at send time, from the same field checked by the
                // click handler.
                String otp=code.getText().toString();
                String ipAddress = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ipAddress);
                // ANDROID_ID identifies the device and is sent encrypted as CodeTerminal.
                String androidId=Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
                // These two encryptions sit outside the try, so an exception from them propagates
                // out of getHeaders instead of being swallowed.
                codaeAbonne = RSA.encryptRSAversion2(codeabonne, publicKey,privateKey);
                id_session = RSA.encryptRSAversion2(session, publicKey,privateKey);
                // If any encryption in this block throws, the headers not yet assigned keep their
                // "" defaults and are still sent.
                try {
                    typecanal=RSA.encryptRSAversion2(type_c, publicKey,privateKey);
                    uuid=RSA.encryptRSAversion2(androidId,publicKey,privateKey);
                    ad_ip=RSA.encryptRSAversion2(ipAddress, publicKey,privateKey);
                    parmsEncrypte=RSA.encryptRSAversion2(otp, publicKey,privateKey);
                    code_canal = RSA.encryptRSAversion2(code_c, publicKey,privateKey);
                    password=RSA.encryptRSAversion2(pass,publicKey,privateKey);
                    encryptedTimeStamp=RSA.encryptRSAversion2(timestamp,publicKey,privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal",code_canal);
                headers.put("CodeAbonne", codaeAbonne);
                headers.put("password", password);
                headers.put("IDSession", id_session);
                headers.put("AdresseIp", ad_ip);
                headers.put("TypeCanal", typecanal);
                // For the activation call, the encrypted SMS code goes in Parms; ajoutBenificaire
                // moves it to an otp header instead.
                headers.put("Parms", parmsEncrypte);
                headers.put("TimeStamp", encryptedTimeStamp);
                headers.put("CodeTerminal", uuid);
                return headers;
            }

        };
        // A 50000 ms timeout with zero retries means the activation GET is sent only once per
        // click.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
        // Created after queueing. Volley delivers results on the main thread, so a listener cannot
        // run before this assignment finishes. Making it non-cancelable blocks the user from
        // dismissing it while the request is pending.
        progressDialog=new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * On OK, pops one fragment and then triggers a back press, leaving both this screen and the
     * one before it.
     */
    public void showDialogBack(String message){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().onBackPressed();
            }
        });
        builder.show();
    }

    /**
     * On OK, opens LoginActivity and finishes the dashboard host, so the user has to sign in
     * again.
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
     * Same exit to LoginActivity as dialogueTimeout, used for HTTP 504 and for a non-"0"
     * EtatSession header.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter ", new DialogInterface.OnClickListener() {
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
     * Only closes itself and leaves the fragment in place, so the user can correct the code and
     * retry.
     */
    public void showDialog(String message){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Called only from Activation's success path. It sends the beneficiary as JSON in a PUT, again
     * showing a progress dialog while the request runs.
     */
    public void ajoutBenificaire(){
        String server_url =getResources().getString(R.string.url_server)+"resources/Virement/beneficiaire";
        Log.i("fdfd", "ajoutBenificaire: "+server_url);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("idcl",idcl);
            // Exact match on "INTERNATIONAL" sends the NomBank, BicBank, IBAN and Rib arguments.
            // Any other Type sends bnq as NomBank with empty IBAN and BicBank. For example, Type
            // "LOCAL", bnq "B1", Rib "R1" gives {"idcl":…, "IBAN":"", "NomBank":"B1",
            // "BicBank":"", "Rib":"R1", "Libele":…, "Type":"LOCAL"}.
            if(Type.matches("INTERNATIONAL")){
                jsonObject.put("NomBank",NomBank );
                jsonObject.put("BicBank",BicBank);
                jsonObject.put("IBAN",IBAN);
                jsonObject.put("Rib",Rib);
            }else{
                jsonObject.put("IBAN","");
                jsonObject.put("NomBank",bnq );
                jsonObject.put("BicBank","");
                jsonObject.put("Rib",Rib);
            }
            jsonObject.put("Libele",Libele);
            jsonObject.put("Type",Type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body text is fixed here, so later changes to the fields do not alter what getBody
        // sends.
        final String requestBody = jsonObject.toString();
        Log.i("fdfddf", "onClick");
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        // The JSON argument is null because the body comes from the getBody override below; the
        // reply must still parse as a JSON object.
        JsonObjectRequest beneficiaireRequest = new JsonObjectRequest(Request.Method.PUT, server_url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        Log.i("sssdsd", "onResponse: "+response.toString());
                        try {
                            // A "message" of exactly "OK" shows responsetext and then leaves the
                            // screen. Any other message shows responsetext and stays. With no
                            // message, an EtatEnregistrement value also leaves the screen. Any
                            // other reply shows the generic error.
                            if (response.has("message")) {
                                if (response.getString("message").matches("OK")) {
                                    showDialogBack(response.getString("responsetext"));
                                } else {
                                    showDialog(response.getString("responsetext"));
                                }
                            }else if(response.has("EtatEnregistrement")){
                                showDialogBack( response.getString("EtatEnregistrement"));
                            }
                            else {
                                showDialog(getResources().getString(R.string.error));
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
                        // Unlike Activation's error listener, this one checks neither 408, 504 nor
                        // EtatSession. Every non-connectivity error gets the unavailable message.
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                            showDialog("Veuillez vérifier votre connexion internet");
                        }
                        else {
                            Log.i("sssdsd", "onResponse: "+error.toString());
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String codaeAbonne ="";
                String id_session = "";
                String encryptedTimeStamp="";
                String ad_ip= "";
                String uuid="";
                String code_canal = "";
                String typecanal = "";
                String password="";
                String otpEncrypte="";
                String timestamp=String.valueOf(System.currentTimeMillis());
                String otp=code.getText().toString();
                String ipAddress = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ipAddress);
                String code_c= getResources().getString(R.string.code_canal);
                String type_c=getResources().getString(R.string.type_canal);
                String androidId=Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
                String pass=getResources().getString(R.string.password);
                codaeAbonne = RSA.encryptRSAversion2(codeabonne, publicKey,privateKey);
                id_session = RSA.encryptRSAversion2(session, publicKey,privateKey);
                try {
                    typecanal=RSA.encryptRSAversion2(type_c, publicKey,privateKey);
                    uuid=RSA.encryptRSAversion2(androidId,publicKey,privateKey);
                    ad_ip=RSA.encryptRSAversion2(ipAddress, publicKey,privateKey);
                    RSA.encryptRSAversion2("", publicKey,privateKey);
                    code_canal = RSA.encryptRSAversion2(code_c, publicKey,privateKey);
                    password=RSA.encryptRSAversion2(pass,publicKey,privateKey);
                    encryptedTimeStamp=RSA.encryptRSAversion2(timestamp,publicKey,privateKey);
                    // The SMS code is read from the field again at send time, after activation has
                    // already accepted it.
                    otpEncrypte=RSA.encryptRSAversion2(otp, publicKey,privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal",code_canal);
                headers.put("CodeAbonne", codaeAbonne);
                headers.put("password", password);
                headers.put("IDSession", id_session);
                headers.put("otp", otpEncrypte);
                headers.put("AdresseIp", ad_ip);
                headers.put("TypeCanal", typecanal);
                headers.put("Parms", "");
                headers.put("TimeStamp", encryptedTimeStamp);
                headers.put("CodeTerminal", uuid);
                return headers;
            }
        };
        // Same single-attempt policy as activation, so the beneficiary PUT is never resent
        // automatically.
        beneficiaireRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(beneficiaireRequest);
        // Replaces the activation dialog, which the activation listener already dismissed before
        // calling this method.
        progressDialog=new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


}
