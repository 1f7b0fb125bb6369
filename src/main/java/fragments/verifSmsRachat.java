/*
 * Verifies an SMS code and then submits a buyback ("Rachat") order to the server, using two Volley
 * requests in a fixed order. onCreateView loads the subscriber code and session from the "abonne"
 * preferences and the order details from the fragment arguments. Pressing suivant runs Activation,
 * a GET carrying the typed code. Only when that reply's message is "OK" does valider POST the
 * order as JSON. Both requests send the same set of RSA-encrypted identity headers, share the key
 * pair and the progressDialog field, and route timeouts and expired sessions to dialogs that
 * reopen LoginActivity.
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
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.DateFormat;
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

public class verifSmsRachat extends Fragment {
  /**
   * Holds the SMS code; Activation puts it in the URL path and headers, and valider copies it into
   * the order body and the otp header.
   */
  EditText code ;
    Button annuler , suivant;
    /**
     * Read from SharedPreferences in onCreateView and left as "" when the keys are absent; every
     * request encrypts both values into headers.
     */
    String codeabonne = "",session="";
    /**
     * Loaded once in onCreateView; both keys go into every encryption call, and privateKey also
     * decrypts the EtatSession response header.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * Filled from the arguments bundle; they stay "" only when no bundle is passed, while a bundle
     * without one of the keys leaves that field null.
     */
    String total ="" , nbr="" , rib ="" ,devise ="";

    /**
     * Each request replaces this with a new dialog right after it is queued; the response and
     * error listeners dismiss whichever dialog is current.
     */
    ProgressDialog progressDialog;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.verif_sms_placement,container,false);
    v.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The cast requires the host to be DashbordActivity; any other host throws
        // ClassCastException here.
        Toolbar toolbar= ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText(" Vérification téléphone");
        suivant = v.findViewById(R.id.suivant1);
        annuler = v.findViewById(R.id.annuler);
        code = v.findViewById(R.id.code);
        SharedPreferences pref = getContext().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        codeabonne = pref.getString("CodeAbonne", "");
        session = pref.getString("IDSession", "");
        Bundle b = getArguments();
        if (b != null) {
             rib = b.getString("rib");
             nbr = b.getString("nbr");
             total = b.getString("total");
             devise = b.getString("devise");
        }
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for empty text, so a code made of spaces still goes to
                // Activation.
                if(code.getText().toString().matches("")){
                    showDialog( getResources().getString(R.string.required));
                }
                else{
                 Activation();
                }
        }});
        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Two pops remove the two most recent back-stack transactions, not just the one
               // that shows this fragment.
               getActivity().getSupportFragmentManager().popBackStack();
               getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return  v;

    }

    @Override
    public void onResume() {
        // Sets the shared toolbar title again each time the fragment resumes, for example when it
        // becomes visible again after a back-stack pop.
        super.onResume();
        Toolbar toolbar= ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText(" Vérification téléphone");
    }
    /**
     * First step: asks the server to check the SMS code. A JSON reply whose message is exactly
     * "OK" chains into valider; every other outcome ends in a dialog.
     */
    void Activation() {

        // The code is appended to the path as typed, with no URL encoding, and it is also sent
        // encrypted in the Parms header.
        final String url = getResources().getString(R.string.url_server) + "resources/Abonne/activationSMS/"+code.getText().toString() ;

        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        StringRequest activationRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Listeners can fire after the fragment has detached; getActivity() is then null
                // and the reply is dropped.
                if (getActivity() == null) return;

                Log.i("sdds", "onResponse: " + response);
                progressDialog.dismiss();

                try {
                    final JSONObject res = new JSONObject(response);
                    // matches needs the whole message to equal "OK". A reply without a "message"
                    // key throws JSONException and gets the unavailable-service dialog.
                    if(res.getString("message").matches("OK")){
                      // The progress dialog is already dismissed at this point; valider queues the
                      // order request and shows a fresh one.
                      valider();


                    }
                    else {
                        progressDialog.dismiss();
                        showDialog("Le code SMS n'est pas valide. Veuillez vérifier le code saisie ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }




            }


        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {

                    // AuthFailureError is handled like a connectivity failure, so it shows the
                    // same internet-connection message.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {

                        showDialog("Veuillez vérifier votre connexion internet");
                        return;

                    }
                    // Errors with a response are sorted in order: 408 means a timeout, 504 means
                    // an expired session, and otherwise the EtatSession header is checked before
                    // the generic message. An error with no response shows no dialog at all.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        } else if (networkResponse.statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        } else {
                            Map<String, String> headers = networkResponse.headers;
                            if (headers != null) {
                                // A decrypted EtatSession of "0" counts as a live session; any
                                // other value is treated as expired.
                                if (headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }
                }

            }


        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String encryptedCodeCanal = "";
                String encryptedCodeAbonne = "";
                String encryptedTimeStamp = "";
                String encryptedIp = "";
                String encryptedSession = "";
                String encryptedCodeTerminal = "";
                String encryptedPwd = "";
                String encryptedTypeCanal = "";
                String encryptedOtp = "";

                String timeStamp = String.valueOf(System.currentTimeMillis());
                String codeCanal = getResources().getString(R.string.code_canal);
                String pwd = getResources().getString(R.string.password);
                String CanalT = getResources().getString(R.string.type_canal);
                String otp = code.getText().toString();
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);
                // ANDROID_ID serves as the terminal code.
                String CodeTerminal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                encryptedCodeAbonne = RSA.encryptRSAversion2(codeabonne, publicKey, privateKey);
                encryptedSession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                try {
                    encryptedTypeCanal = RSA.encryptRSAversion2(CanalT, publicKey, privateKey);
                    encryptedCodeTerminal = RSA.encryptRSAversion2(CodeTerminal, publicKey, privateKey);
                    encryptedIp = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    encryptedOtp = RSA.encryptRSAversion2(otp, publicKey, privateKey);
                    encryptedCodeCanal = RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    encryptedPwd = RSA.encryptRSAversion2(pwd, publicKey, privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timeStamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", encryptedCodeCanal);
                headers.put("CodeAbonne", encryptedCodeAbonne);
                headers.put("password", encryptedPwd);
                headers.put("IDSession", encryptedSession);
                headers.put("AdresseIp", encryptedIp);
                headers.put("TypeCanal", encryptedTypeCanal);
                // the SMS code is sent in the Parms header for this call
                headers.put("Parms", encryptedOtp);
                headers.put("TimeStamp", encryptedTimeStamp);
                headers.put("CodeTerminal", encryptedCodeTerminal);
                return headers;
            }

            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) {
                // Passes the reply through unchanged, so a successful GET here is never checked
                // for EtatSession, unlike the order request.
                return super.parseNetworkResponse(response);
            }

        };

        // 50000 ms timeout with 0 retries: the request is attempted exactly once.
        activationRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(activationRequest);
        // Created after queuing and not cancelable, so the user stays blocked until a listener
        // dismisses it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * Its OK button calls the activity's onBackPressed, so closing the message also leaves the
     * screen.
     */
    public void showDialogBack( String msg){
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
     * Its OK button starts LoginActivity and finishes the host activity, so the user must log in
     * again.
     */
    public void dialogueTimeout(){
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
     * Shown for 504 replies and for a non-"0" EtatSession; it reopens LoginActivity the same way
     * dialogueTimeout does, with different text.
     */
    public void dialogueSession(){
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
     * Its OK button only closes the dialog, so the user stays on this screen and can try again.
     */
    public void showDialog(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog1, int id) {
                dialog1.cancel();
            }


        });
        builder.show();

    }
    /**
     * The dialog cannot be cancelled, so OK is the only way out; it then pops two back-stack
     * entries, the same as annuler.
     */
    public void showDialogBlock(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog1, int id) {
                dialog1.cancel();
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();


            }


        });
        builder.show();

    }
    /**
     * Second step, run only after Activation gets "OK": posts a buyback order built from the
     * arguments, the subscriber code and the SMS code.
     */
    public void valider() {

        final String url = getResources().getString(R.string.url_server) + "resources/Placement/ordreRachat";
        JSONObject object=new JSONObject();

        try {

            Date currentTime = Calendar.getInstance().getTime();
            // Formats today's date as two-digit day and month plus a four-digit year, in the
            // device's default locale.
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            String date = dateFormat.format(currentTime);
            object.put("IDTRANSACTION","");
            object.put("IDCLIENT",codeabonne);
            object.put("RIBCLIENT","00000000000000000000");
            // The account from the "rib" argument goes in CPTTITRECLIENT, and the devise argument
            // goes in NOMTITRECLIENT.
            object.put("CPTTITRECLIENT",rib);
            object.put("NOMTITRECLIENT",devise);
            object.put("NBRTITRETRANSACTION",nbr);
            // Removes every "TND" but keeps surrounding spaces; for example "1250.500 TND" becomes
            // "1250.500 ".
            object.put("VLTRANSACTION",total.replaceAll("TND",""));
            object.put("TYPETRANSACTION","Rachat");
            object.put("REFTRANSACTION","0");
            object.put("DATETRANSACTION",date);
            // The SMS code is sent as the transaction signature, besides being encrypted in the
            // otp header.
            object.put("SIGNATURETRANSACTION",code.getText().toString());
            object.put("ETATTRANSACTION","EN COURS");
            object.put("CANALTRANSACTION","");
            object.put("HASHTRANSACTION","");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Serialized once and captured by getBody; if a put above failed, the fields added before
        // it are still sent.
        final String requestBody = object.toString();
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        // The jsonRequest argument is null because getBody supplies the body built above.
        JsonObjectRequest rachatRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                if (getActivity() == null) return;
                Log.i("hghOTP", "onResponse: " + response.toString());

                Log.i("hghOTP", "onResponse: fggffggf");
                progressDialog.dismiss();

		try {
			// contains accepts any message holding "OK". Both branches show responsetext in the
			// blocking dialog, which leaves the screen whatever the result.
			if( response.getString("message").contains("OK") ) {
               showDialogBlock( response.getString("responsetext"));



	}
    else {
                    showDialogBlock( response.getString("responsetext"));


                }
		} catch (JSONException e) {
            e.printStackTrace();
            // A reply without message or responsetext fields goes back from the screen after the
            // user presses OK.
            showDialogBack("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
        }

            }


        }, new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
		    if (getActivity() == null) return;
            progressDialog.dismiss();
            if (error != null) {

                Log.i("hghOTP", "onResponse: " + error.getMessage());
                // Same sorting as in Activation, except that the final generic error uses
                // showDialogBack, which also leaves the screen.
                if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {

                    showDialog("Veuillez vérifier votre connexion internet");
                    return;

                }
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    if (networkResponse.statusCode == 408) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                dialogueTimeout();
                            }
                        });
                        return;
                    } else if (networkResponse.statusCode == 504) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                dialogueSession();
                            }
                        });
                        return;
                    } else {
                        Map<String, String> headers = networkResponse.headers;
                        if (headers != null) {
                            if (headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;
                            }
                        }
                    }
                    showDialogBack("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                }

            }

		}


}) {
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        String encryptedCodeCanal = "";
        String encryptedCodeAbonne = "";
        String encryptedTimeStamp = "";
        String encryptedIp = "";
        String encryptedSession = "";
        String encryptedCodeTerminal = "";
        String encryptedPwd = "";
        String encryptedTypeCanal = "";
        String encryptedOtp = "";
        String encryptedParms = "" ;

        // The timestamp is taken when Volley asks for headers, not when the order JSON was built.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String codeCanal = getResources().getString(R.string.code_canal);
        String pwd = getResources().getString(R.string.password);
        String CanalT = getResources().getString(R.string.type_canal);
        String otp = code.getText().toString();
        String ip = LoginActivity.getLocalIpAddress();
        Log.i("ip", "getHeaders: " + ip);
        String CodeTerminal = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        encryptedCodeAbonne = RSA.encryptRSAversion2(codeabonne, publicKey, privateKey);
        encryptedSession = RSA.encryptRSAversion2(session, publicKey, privateKey);
        try {
        encryptedTypeCanal = RSA.encryptRSAversion2(CanalT, publicKey, privateKey);
        encryptedCodeTerminal = RSA.encryptRSAversion2(CodeTerminal, publicKey, privateKey);
        encryptedOtp = RSA.encryptRSAversion2(otp, publicKey, privateKey);
        encryptedIp = RSA.encryptRSAversion2(ip, publicKey, privateKey);
        RSA.encryptRSAversion2("", publicKey, privateKey);
        encryptedCodeCanal = RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
        encryptedPwd = RSA.encryptRSAversion2(pwd, publicKey, privateKey);
        encryptedTimeStamp = RSA.encryptRSAversion2(timeStamp, publicKey, privateKey);

        } catch (Exception e) {
        e.printStackTrace();
        }

        headers.put("Content-Type", "application/json");
        headers.put("cache-control", "no-cache");
        headers.put("CodeCanal", encryptedCodeCanal);
        headers.put("CodeAbonne", encryptedCodeAbonne);
        headers.put("password", encryptedPwd);
        headers.put("IDSession", encryptedSession);
        headers.put("otp", encryptedOtp);
        headers.put("AdresseIp", encryptedIp);
        headers.put("TypeCanal", encryptedTypeCanal);
        headers.put("Parms", encryptedParms);
        headers.put("TimeStamp", encryptedTimeStamp);
        headers.put("CodeTerminal", encryptedCodeTerminal);
        return headers;
        }

// Runs before the response listener on a successful status. A non-"0" EtatSession replaces the
// success with an error.
@Override
protected com.android.volley.Response<JSONObject> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        String encryptedSession =response.headers.get("EtatSession");
        String decryptedSession =RSA.decryptRSAversion2(encryptedSession,privateKey);
        // The error created below has no networkResponse and is not a connectivity error, so the
        // error listener only dismisses the dialog and shows nothing more. dialogueSession stays
        // the only message.
        if(!decryptedSession.matches("0")){
        progressDialog.dismiss();
        // This method is not on the main thread, so the dialog is posted to it with runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
public void run() {
        dialogueSession();
        }
        });
        return Response.error(new VolleyError());

        }
        return super.parseNetworkResponse(response);

        }
        @Override
        public byte[] getBody() {
        // Sends the JSON prepared above as UTF-8 bytes; on the encoding failure it logs and sends
        // no body.
        try {
                return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                return null;
                }
                }
                };
                // As for Activation: one attempt with a 50-second timeout.
                rachatRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(rachatRequest);
                // This replaces the dialog Activation dismissed just before calling valider, so
                // the listeners above close this new one.
                progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
                progressDialog.setMessage(getResources().getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
                }

}
