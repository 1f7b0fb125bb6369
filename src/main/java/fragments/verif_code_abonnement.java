/*
 * Confirms a subscriber's SMS code and then sends a notification subscription for an account.
 * onCreateView reads the subscriber code and session id from the "abonne" preferences, and the
 * notification id, title, state and account number from the fragment arguments. The next button
 * passes the typed code to the SMS activation endpoint through Activation. Only a reply whose
 * message is OK leads to abonment, which PUTs the subscription, so the two requests always run in
 * that order. Both requests build RSA-encrypted identity headers from the same fields and share
 * one progressDialog field. Both send failures to the same set of dialogs, two of which return the
 * user to LoginActivity.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * Holds the inputs that onCreateView gathers for the two network calls; progressDialog alone is
 * set later, just before each request is queued.
 */
public class verif_code_abonnement extends Fragment {
    Button nextButton,cancelButton;
    EditText codeInput;
    /**
     * Each request replaces this dialog, and its listeners dismiss whatever the field holds when
     * the reply arrives; the dialog is modal and non-cancelable, so no second request can start
     * from this screen meanwhile.
     */
    ProgressDialog progressDialog;
    /**
     * Subscriber code and session id from the "abonne" preferences, empty when not stored;
     * codeAbonne also ends the subscription URL, and both travel encrypted in every header set.
     */
    String codeAbonne = "";
    String session = "";
    String id = "";
    /**
     * These four come from the arguments "id", "title", "etat" and "num" and feed the subscription
     * body; a key absent from the bundle yields null, which JSONObject.put drops from the body.
     */
    String title = "";
    String state = "";
    String number = "";
    /**
     * Key pair from RSA, used to encrypt each header value and to decrypt the EtatSession response
     * header.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the verif_code_virement layout, which must provide the suivant1, annuler and code
        // views looked up below.
        View view = inflater.inflate(R.layout.verif_code_virement, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        // The title sits in the activity's shared toolbar, so this cast requires the host to be
        // DashbordActivity.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView tv_toolbar = toolbar.findViewById(R.id.title_toolbar);
        tv_toolbar.setText(" Vérification téléphone");

        nextButton = view.findViewById(R.id.suivant1);
        cancelButton = view.findViewById(R.id.annuler);
        codeInput = view.findViewById(R.id.code);


        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        codeAbonne = sharedPreferences.getString("CodeAbonne", "");
        session = sharedPreferences.getString("IDSession", "");
        Log.i("kk", "onCreateView: "+codeAbonne);
        sharedPreferences.getString("Identification", "");

        // Arguments are optional; without them the four fields keep their empty defaults and the
        // body still goes out with empty strings.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            id = bundle.getString("id");
            title = bundle.getString("title");
            state = bundle.getString("etat");
            number= bundle.getString("num");
        }
        // Fetched once per view creation and captured by both requests' header builders and error
        // listeners.
        this.publicKey = RSA.getPublicKey();
        this.privateKey = RSA.getPrivateKey();
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // matches("") is a whole-string regex that is true only for an empty field; any
                // other text is accepted and sent as the SMS code.
                if (codeInput.getText().toString().matches("")) {
                    showDialog("Veuillez saisir tout les informations ");

                } else {
                    Activation();

                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Two pops in a row, so cancel goes back two steps on the back stack rather than
                // one.
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();



            }
        });
        return view;
    }

    /**
     * Sets the title again whenever the fragment returns to the front, since another screen may
     * have changed the shared toolbar meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView tv_toolbar = toolbar.findViewById(R.id.title_toolbar);
        tv_toolbar.setText(" Vérification téléphone");

        }


    /**
     * Sends the typed code to the SMS activation endpoint; an OK message hands off to abonment,
     * and every other outcome ends in a dialog on this screen.
     */
    void Activation() {
        Log.i("dfd", "Activation");
        // The trimmed code becomes the last path segment, e.g. input 1234 gives url_server
        // followed by resources/Abonne/activationSMS/1234; the Parms header carries the text as
        // typed.
        String url = getResources().getString(R.string.url_server) + "resources/Abonne/activationSMS/" + codeInput.getText().toString().trim();
        StringRequest myReq = null;
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        myReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley delivers on the main thread even after the user has left; with no
                // activity there is nothing to show dialogs on, so the reply is dropped.
                if (getActivity() == null) return;

                Log.i("sdds", "onResponse: "+response);
                try {
                    JSONObject resp = new JSONObject(response);

                    // matches works on the whole string, so only a message of exactly OK is
                    // accepted; any other text, including a different case, is treated as a wrong
                    // code.
                    if (resp.getString("message").matches("OK")) {
                        progressDialog.dismiss();

                        // The first progress dialog is closed before abonment opens its own, so
                        // only one shows at a time.
                        abonment();



                    } else {
                        progressDialog.dismiss();
                        showDialog("Le code SMS n'est pas valide. Veuillez vérifier le code saisie ");
                    }
                } catch (JSONException e) {
                    // An unparsable body or a missing message key closes the dialog and shows the
                    // service message.
                    progressDialog.dismiss();
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {

                    // AuthFailureError carries a network response, but it gets only this
                    // dialog, not the service message below.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    // Past the connection check, the error either carries an HTTP reply or has
                    // none; with none, as with a timeout, the progress dialog is just closed and
                    // no message appears.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        // 408 is handled as a timed-out session and 504 as an expired one; both
                        // end at LoginActivity.
                        if (networkResponse.statusCode == 408) {
                            // This listener already runs on the main thread, so runOnUiThread runs
                            // the dialog at once rather than deferring it.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;

                        }
                        else if (networkResponse.statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;

                        }
                        else if((networkResponse.headers !=null)&&(networkResponse.headers.containsKey("EtatSession")))
                        {
                            // The header is decrypted with the private key; exactly 0 means the
                            // session is alive and the error falls through to the service message,
                            // any other value ends the session.
                            if(!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;
                            }



                        }
                        // Shown for every other error that has a response; 408, 504 and an
                        // expired session return above with their own dialog.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }


                }
            }
        })
        {

            // Delegates unchanged, so the body is decoded with the charset named in the response
            // headers, as StringRequest does by default.
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);

            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {


                Map<String, String> header = new HashMap<String, String>();
                String timestamp = "";
                String codeCanal = "";
                String otp = "";
                String typeCanal = "";
                String deviceid = "";
                String ip = "";
                String password = "";
                String codeAbonne = "";
                String sessionID = "";
                String encryptcodeCanal = "";
                String encrypttypeCanal = "";
                String encryparm = "";
                String encrydeviceid = "";
                String encryip = "";
                String encryppassword = "";
                String encrytimestamp = "";
                String encrycodeAbonne = "";
                String encrysessionID = "";
                 // Milliseconds since the epoch, as decimal text, encrypted below into TimeStamp.
                 timestamp = String.valueOf(System.currentTimeMillis());
                codeCanal = getResources().getString(R.string.code_canal);
                otp = codeInput.getText().toString();
                typeCanal = getResources().getString(R.string.type_canal);
                // The device's ANDROID_ID, sent encrypted as CodeTerminal.
                deviceid = android.provider.Settings.Secure.getString(getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);
                password = getResources().getString(R.string.password);
                codeAbonne = verif_code_abonnement.this.codeAbonne;
                sessionID = session;
                // These two calls sit outside the try, so an exception from either leaves
                // getHeaders instead of being caught.
                encrycodeAbonne = RSA.encryptRSAversion2(codeAbonne, publicKey, privateKey);
                encrysessionID = RSA.encryptRSAversion2(sessionID, publicKey, privateKey);
                // header values are RSA-encrypted; on failure the remaining ones stay empty
                try {

                    encrypttypeCanal = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    encrydeviceid=RSA.encryptRSAversion2(deviceid, publicKey, privateKey);
                    encryip=RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    encryparm=RSA.encryptRSAversion2(otp, publicKey, privateKey);
                    encryptcodeCanal=RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    encryppassword=RSA.encryptRSAversion2(password, publicKey, privateKey);
                    encrytimestamp=RSA.encryptRSAversion2(timestamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                header.put("Content-Type", "application/json");
                header.put("cache-control", "no-cache");
                header.put("CodeCanal", encryptcodeCanal);
                header.put("CodeAbonne", encrycodeAbonne);
                header.put("password", encryppassword);
                header.put("IDSession", encrysessionID);
                header.put("AdresseIp", encryip);
                header.put("TypeCanal", encrypttypeCanal);
                // In this request Parms carries the encrypted SMS code.
                header.put("Parms", encryparm);
                header.put("TimeStamp", encrytimestamp);
                header.put("CodeTerminal", encrydeviceid);

                return header;
            }

        };
        // No retries, so a single attempt of up to 50 s is made while the non-cancelable progress
        // dialog stays up.
        myReq.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The dialog is built after queuing; Volley posts replies to the main thread, which is
        // still busy in this method, so progressDialog is set before any listener can dismiss it.
        queue.add(myReq);
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();


    }


    //session timout
    public void dialogueTimeout() {
        // OK starts LoginActivity and finishes the host activity, which drops the dashboard and
        // this fragment with it.
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();


            }
        });
        builder.show();

    }

    //session dead
    public void dialogueSession() {
        // Same route as dialogueTimeout, with the expired-session text and button.
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();



            }
        });
        builder.show();

    }


    /**
     * Informational only: OK closes the dialog and the user stays on this screen, free to correct
     * the input and retry.
     */
    public void showDialog(String s) {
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
     * Non-cancelable, so OK is the only way out; it pops the back stack and then also triggers
     * back, leaving this screen after a subscription reply.
     */
    public void showDialogBlock(String s) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(s);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                getFragmentManager().popBackStack();
                getActivity().onBackPressed();


            }
        });
        builder.show();

    }

    /**
     * PUTs one subscription entry built from the fragment arguments to demandeAbonnement followed
     * by codeAbonne, then shows the server's message in the blocking dialog.
     */
    public void abonment() {

        String url = getResources().getString(R.string.url_server) + "resources/Client/demandeAbonnement/"+codeAbonne;
        JSONObject params = new JSONObject() ;

        // With id N1, title T, state 1 and number A1 the body is
        // {"idcl":"","cpt":"A1","abonnement":[{"idnotification":"N1","notification":"T","etat":"1"}]},
        // keys in insertion order.
        JSONArray abo = new JSONArray();
        JSONObject notification = new JSONObject();

        try {
            notification.put("idnotification",id);
            notification.put("notification", title );
            notification.put("etat", state);
            abo.put(notification);

            params.put("idcl", "");
            params.put("cpt", number );
            params.put("abonnement", abo);


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Final so getBody can read it; built once, so every send of this request carries the same
        // text.
        final String requestBody = params.toString();
        Log.i("ffdf", "virement");

        JsonObjectRequest myReq = null;
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
         // Passing null as the JSON request would give no body; the getBody override below
         // supplies the JSON text instead.
         myReq = new JsonObjectRequest(Request.Method.PUT, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse: "+response.toString());
                // Closed before reading the reply, so every path below runs with the progress
                // dialog gone.
                progressDialog.dismiss();
                try {
                    // A missing message key jumps to the catch and the service dialog; an empty
                    // message closes the progress dialog with nothing shown and leaves the user
                    // here.
                    if(!response.getString("message").matches("")) {
                        showDialogBlock(response.getString("message"));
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
                if (error!=null)
                {

                    Log.i("ccxcx", "onErrorResponse: "+error.getMessage() );
                    // Error handling matches Activation: connection errors first, then 408, 504
                    // and the EtatSession header, then the service message.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null)
                    {
                        if(networkResponse.statusCode==408)
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;

                        }
                        else if (networkResponse.statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;

                        }
                        else if((networkResponse.headers !=null)&&(networkResponse.headers.containsKey("EtatSession")))
                        {
                            if(!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;
                            }



                        }

                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");


                    }

                }
            }
        })
        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {


                Map<String, String> header = new HashMap<String, String>();
                String timestamp = "";
                String codeCanal = "";
                String otp = "";
                String typeCanal = "";
                String deviceid = "";
                String ip = "";
                String parms = "";
                String password = "";
                String codeAbonne = "";
                String sessionID = "";
                String encryptcodeCanal = "";
                String encrypttypeCanal = "";
                String encryotp = "";
                String encryparm = "";
                String encrydeviceid = "";
                String encryip = "";
                String encryppassword = "";
                String encrytimestamp = "";
                String encrycodeAbonne = "";
                String encrysessionID = "";
                timestamp = String.valueOf(System.currentTimeMillis());
                codeCanal = getResources().getString(R.string.code_canal);
                otp = codeInput.getText().toString();
                typeCanal = getResources().getString(R.string.type_canal);
                deviceid = android.provider.Settings.Secure.getString(getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);
                parms = "";
                password = getResources().getString(R.string.password);
                codeAbonne = verif_code_abonnement.this.codeAbonne;
                sessionID = session;
                encrycodeAbonne = RSA.encryptRSAversion2(codeAbonne, publicKey, privateKey);
                encrysessionID = RSA.encryptRSAversion2(sessionID, publicKey, privateKey);
                // header values are RSA-encrypted; on failure the remaining ones stay empty
                try {

                    encrypttypeCanal = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    encrydeviceid=RSA.encryptRSAversion2(deviceid, publicKey, privateKey);
                    encryip=RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    encryotp=RSA.encryptRSAversion2(otp, publicKey, privateKey);
                    encryparm=RSA.encryptRSAversion2(parms, publicKey, privateKey);
                    encryptcodeCanal=RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    encryppassword=RSA.encryptRSAversion2(password, publicKey, privateKey);
                    encrytimestamp=RSA.encryptRSAversion2(timestamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                header.put("Content-Type", "application/json");
                header.put("cache-control", "no-cache");
                header.put("CodeCanal", encryptcodeCanal);
                header.put("CodeAbonne", encrycodeAbonne);
                header.put("password", encryppassword);
                header.put("IDSession", encrysessionID);
                header.put("AdresseIp", encryip);
                header.put("TypeCanal", encrypttypeCanal);
                header.put("otp", encryotp);
                header.put("Parms", parms);
                header.put("TimeStamp", encrytimestamp);
                header.put("CodeTerminal", encrydeviceid);


                return header;
            }

            @Override
            public byte[] getBody() {
                byte[] body = null;
                try {
                    // UTF-8 bytes of the JSON text; every Java platform must support UTF-8, so the
                    // catch below is not expected to run, and if it did the body would stay null.
                    body = requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                }
                return body;
            }

        };
        // Same timeout as the SMS check, but no retry, which would send this PUT again.
        myReq.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(myReq);
        // As in Activation, Volley delivers the reply on the main thread, so this dialog is shown
        // before any listener can dismiss it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();


    }

}
