/*
 * The second step of a password reset. The user types an SMS code, which is checked by a GET to
 * the activation endpoint, and only a reply whose message is OK leads to a POST of the change
 * request built from the Intent extras read in onCreate. Both requests use the shared queue from
 * LoginActivity and carry RSA-encrypted channel headers built in getHeaders. Each request gets a
 * single 50 s attempt behind a spinner that cannot be cancelled, held in progressDialog, and every
 * callback dismisses that spinner first. Failures are mapped to dialogs; success and most failure
 * dialogs return to LoginActivity and finish this screen.
 */
package tn.poste.myposte;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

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

/**
 * Holds the views, the spinner shared by both requests in turn, the session id read from
 * preferences, the identity values passed on to the change request, and the keys used to decrypt
 * the EtatSession header.
 */
public class Reintialiser2Activity extends AppCompatActivity {
    Button suivant, annuler;
    EditText code;
    ProgressDialog progressDialog;
    /**
     * Starts empty and is replaced in onCreate by the stored IDSession, or by "" when none is
     * stored; both requests send it unencrypted in the IDSession header.
     */
    String session = "";
    PublicKey publicKey;
    PrivateKey privateKey;

    /**
     * These are filled from Intent extras and copied into the POST body of demandeChngementPwd; a
     * missing extra leaves the field null.
     */
    String identifiant;
    String cin;
    String email;
    String telephone;
    String compte;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reintialiser2);
        suivant = findViewById(R.id.suivant1);
        annuler = findViewById(R.id.annuler);
        code = findViewById(R.id.code);
        // Reads from the private preferences file "update", which holds the session id used below.
        SharedPreferences sp = getSharedPreferences("update", MODE_PRIVATE);
        sp.getString("CodeAbonne", "");
        session = sp.getString("IDSession", "");
        Intent i = getIntent();
        // If an extra is absent, its field is null, and JSONObject.put with a null value removes
        // that key, so the field is simply left out of the request body.
        if (i != null) {
            identifiant = i.getStringExtra("identifiant");
            cin = i.getStringExtra("cin");
            email = i.getStringExtra("email");
            telephone = i.getStringExtra("telephone");
            compte = i.getStringExtra("compte");
        }

        // These are the first keys; each run of getHeaders reloads both from PublicKeyReader and
        // overwrites these fields.
        this.publicKey = RSA.getPublicKey();
        this.privateKey = RSA.getPrivateKey();
        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // matches("") is a whole-string regex match, so it is true only for empty text;
                // input such as "  " passes and is sent as the code.
                if (code.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                } else {
                    Activation();
                }

            }
        });

        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CLEAR_TOP brings an existing LoginActivity in the task to the front and closes
                // the activities above it, and NO_ANIMATION skips the transition; finish() then
                // removes this screen.
                Intent intent = new Intent(Reintialiser2Activity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

    }


    /**
     * Back does nothing here. The screen is left only through annuler or through one of the
     * dialogs that open LoginActivity.
     */
    @Override
    public void onBackPressed() {

    }

    void Activation() {

        // The typed code is appended to the path as-is; for example, 123456 gives
        // "<url_server>resources/Abonne/activation/123456".
        String url = getResources().getString(R.string.url_server) + "resources/Abonne/activation/" + code.getText().toString();
        RequestQueue queue = LoginActivity.getRequestQueue(getApplicationContext());

        // The response is read as text and parsed into a JSONObject inside the listener, so
        // malformed JSON reaches the catch below.
        Request activationRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.i("sdds", "onResponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // The whole message must equal "OK". A missing message key throws; it is logged
                    // and the service-unavailable dialog is shown, the spinner already gone.
                    if (jsonObject.getString("message").matches("OK")) {
                        demandeChngementPwd();
                    } else {
                        showDialog("Le code SMS n'est pas valide. Veuillez vérifier le code saisie ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialogueEureur("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner is dismissed first on every error path, including those that show
                // nothing else.
                progressDialog.dismiss();

                // A null error, or one that is not a connection error and has no networkResponse,
                // only removes the spinner. A TimeoutError after 50 s is one such case, since it
                // is not a NetworkError subclass.
                if (error != null) {
                    // These connection errors only show a message, even if the error also
                    // carries a networkResponse.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    // Whenever a status code is present, the generic error dialog below is shown
                    // unless a timeout or session dialog was opened. Each of those dialogs
                    // leads back to LoginActivity.
                    if (error.networkResponse != null) {
                        // The listener already runs on the main thread, so runOnUiThread runs the
                        // dialog at once; return stops the generic error dialog below from opening
                        // as well.
                        if (error.networkResponse.statusCode == 408) {
                            Reintialiser2Activity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueTimeout();
                                }
                            });
                            return;


                        } else if (error.networkResponse.statusCode == 504) {

                            Reintialiser2Activity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueSession();
                                }
                            });
                            return;


                        }else {

                            // The header is decrypted with the privateKey field as last set by
                            // getHeaders. If it decrypts to "1", the session dialog opens; if it
                            // decrypts to "0", or the header is absent, the generic error dialog
                            // opens.
                            if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                Reintialiser2Activity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        dialogueSession();
                                    }
                                });
                                return;

                            }

                        }
                        dialogueEureur("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }

            }
        }) {
            // Volley calls this when it sends the request, so the timestamp and keys come from the
            // time of sending, not from the click.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();
                // Milliseconds since the epoch, sent only in encrypted form in the TimeStamp
                // header.
                String TimeStamp = String.valueOf(System.currentTimeMillis());
                String codeCanal = getResources().getString(R.string.code_canal);
                String Password = getResources().getString(R.string.password);
                String adresseIp = LoginActivity.getLocalIpAddress();
                String typeCanal = getResources().getString(R.string.type_canal);

                // This holds the SMS code typed by the user. It goes into the Parms header.
                String codeSms = code.getText().toString();
                // The device's ANDROID_ID is what goes, encrypted, into the CodeTerminal header.
                String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String Encrypt_codeCanal = "";
                String Encrypt_Password = "";
                String Encrypt_codeAbonne = "";
                String Encrypt_Param = "";
                String Encrypt_Terminal = "";
                String encryptediPAddress = "";
                String encrypt_type = "";
                String encryptedInstant = "";
                // Values are encrypted in turn; those not reached after a failure stay empty
                try {
                    // Reloading both keys here also replaces the fields that the error listener
                    // uses to decrypt EtatSession.
                    publicKey = PublicKeyReader.getKey();
                    privateKey = PublicKeyReader.readPrivateKey();
                    encrypt_type = RSA.encryptRSAversion2(typeCanal, publicKey,privateKey);
                    Encrypt_Terminal = RSA.encryptRSAversion2(androidId, publicKey,privateKey);
                    encryptediPAddress = RSA.encryptRSAversion2(adresseIp, publicKey,privateKey);
                    Encrypt_Param = RSA.encryptRSAversion2(codeSms, publicKey,privateKey);
                    Encrypt_codeCanal = RSA.encryptRSAversion2(codeCanal, publicKey,privateKey);
                    Encrypt_Password = RSA.encryptRSAversion2(Password, publicKey,privateKey);
                    encryptedInstant = RSA.encryptRSAversion2(TimeStamp, publicKey,privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The map is built whether or not encryption succeeded, so the request is still
                // sent, with empty values where encryption did not finish.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", Encrypt_codeCanal);
                headers.put("CodeAbonne", Encrypt_codeAbonne);
                headers.put("password", Encrypt_Password);
                headers.put("IDSession", session);
                headers.put("AdresseIp", encryptediPAddress);
                headers.put("TypeCanal", encrypt_type);
                headers.put("Parms", Encrypt_Param);
                headers.put("TimeStamp", encryptedInstant);
                headers.put("CodeTerminal", Encrypt_Terminal);

                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Logs the raw response headers, then lets StringRequest decode the body with the
                // charset from the response headers.
                Log.i("fdfd", "parseNetworkResponse: "+response.headers.toString());
                return super.parseNetworkResponse(response);
            }
        };

        // No retries, so a single attempt of up to 50 s is made behind a dialog that cannot be
        // cancelled, and the code is sent once.
        activationRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued before the spinner exists. Volley delivers its callbacks on the
        // main thread, so none can run before this method returns and progressDialog is assigned.
        queue.add(activationRequest);

        // Overwrites the field, so the listeners above dismiss this spinner.
        progressDialog = new ProgressDialog(Reintialiser2Activity.this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();


    }


    /**
     * Closes only the dialog and keeps this screen open, so the user can correct the code or retry
     * after a connection error.
     */
    public void showDialog(String messages) {
        IOSDialog.Builder builder = new IOSDialog.Builder(Reintialiser2Activity.this);
        builder.setMessage(messages);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Starts LoginActivity without flags and finishes this screen once the button is pressed; the
     * 504 status and a non-"0" EtatSession both lead here.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(Reintialiser2Activity.this);
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Reintialiser2Activity.this, LoginActivity.class);
                startActivity(intent);
                finish();

            }
        });


        builder.show();

    }

    /**
     * Opened for a 408 status; pressing OK starts LoginActivity from the application context and
     * finishes this screen.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(Reintialiser2Activity.this);
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();

            }
        });


        builder.show();

    }


    /**
     * Any touch anywhere first hides the soft keyboard for the focused view, then goes through
     * normal dispatch, so taps still reach their targets.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Unlike showDialog, pressing OK here leaves the flow: it starts LoginActivity and finishes
     * this screen.
     */
    public void dialogueEureur(String messages) {
        IOSDialog.Builder builder = new IOSDialog.Builder(Reintialiser2Activity.this);
        builder.setMessage(messages);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                Intent intent = new Intent(Reintialiser2Activity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.show();

    }

    /**
     * Runs only after the activation reply says OK. It posts the identity values as JSON and
     * reports the outcome with Success, or with one of the failure dialogs that are shared with
     * Activation.
     */
    public void demandeChngementPwd() {

        String url = getResources().getString(R.string.url_server) + "resources/Client/demandeChgPwd";

        JSONObject jsonBody = new JSONObject();


        try {
            jsonBody.put("idcl", identifiant);
            jsonBody.put("cin", cin);
            jsonBody.put("gsm", telephone);
            jsonBody.put("email", email);
            jsonBody.put("compte", compte);
            // The canal field is always the literal ANDROID, whatever the extras hold.
            jsonBody.put("canal", "ANDROID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("dffd", "onClick");

        // The body is serialised once here and made final, so getBody can capture it and send the
        // same bytes on every call.
        final String requestBody = jsonBody.toString();
        RequestQueue queue = LoginActivity.getRequestQueue(Reintialiser2Activity.this);


        // The JSON body passed to the constructor is null, so the bytes sent come only from the
        // getBody override below.
        JsonObjectRequest demandeRequest = new JsonObjectRequest(Request.Method.POST, url, null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.i("hgh CCC", "onResponse: " + jsonObject.toString());
                        //Validate the response

                        progressDialog.dismiss();

                        try {
                            // Only an exact OK counts as success. Any other message text from the
                            // server is shown to the user through dialogueEureur, which also
                            // returns to LoginActivity.
                            if (jsonObject.getString("message").matches("OK")) {
                                Success("Votre demande a été envoyé avec succès. Vous serez notifié dès que votre demande est traité.");
                            } else {

                                dialogueEureur(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dialogueEureur("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // This is the same error mapping as in Activation: connection errors show a
                // message and stay, 408 and 504 open the timeout and session dialogs, a non-"0"
                // EtatSession opens the session dialog, and any other status opens the generic
                // error dialog.
                progressDialog.dismiss();
                if (error != null) {
                    Log.i("dffd", "onErrorResponse: " + error.getMessage());

                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 408) {
                            Reintialiser2Activity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueTimeout();
                                }
                            });
                            return;


                        } else if (error.networkResponse.statusCode == 504) {

                            Reintialiser2Activity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueSession();
                                }
                            });
                            return;


                        }else {
                            if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                Reintialiser2Activity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        dialogueSession();
                                    }
                                });
                                return;

                            }

                        }
                        dialogueEureur("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }

                }

            }
        }) {
            // These headers are built the same way as in Activation, with their own key reload.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String TimeStamp = String.valueOf(System.currentTimeMillis());
                String codeCanal = getResources().getString(R.string.code_canal);
                String Password = getResources().getString(R.string.password);
                String adresseIp = LoginActivity.getLocalIpAddress();
                String typeCanal = getResources().getString(R.string.type_canal);

                String codeSms = code.getText().toString();
                String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String Encrypt_codeCanal = "";
                String Encrypt_Password = "";
                String Encrypt_Terminal = "";
                String encryptediPAddress = "";
                String encrypt_type = "";
                String encryptedInstant = "";
                // Values are encrypted in turn; those not reached after a failure stay empty
                try {
                    publicKey = PublicKeyReader.getKey();
                    privateKey = PublicKeyReader.readPrivateKey();
                    encrypt_type = RSA.encryptRSAversion2(typeCanal, publicKey,privateKey);
                    Encrypt_Terminal = RSA.encryptRSAversion2(androidId, publicKey,privateKey);
                    encryptediPAddress = RSA.encryptRSAversion2(adresseIp, publicKey,privateKey);
                    RSA.encryptRSAversion2(codeSms, publicKey,privateKey);
                    Encrypt_codeCanal = RSA.encryptRSAversion2(codeCanal, publicKey,privateKey);



                    Encrypt_Password = RSA.encryptRSAversion2(Password, publicKey,privateKey);
                    encryptedInstant = RSA.encryptRSAversion2(TimeStamp, publicKey,privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", Encrypt_codeCanal);
                // In this request the CodeAbonne and Parms headers are sent as empty strings.
                headers.put("CodeAbonne", "");
                headers.put("password", Encrypt_Password);
                headers.put("IDSession", session);
                headers.put("AdresseIp", encryptediPAddress);
                headers.put("TypeCanal", encrypt_type);
                headers.put("Parms", "");
                headers.put("TimeStamp", encryptedInstant);
                headers.put("CodeTerminal", Encrypt_Terminal);

                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }

            // This sends the prebuilt JSON string as UTF-8 bytes. requestBody comes from
            // JSONObject.toString, so the null branch is not taken here.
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
        // 50 s and no retry, so the change request reaches the server once.
        demandeRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(demandeRequest);
        // This replaces the activation spinner, which was already dismissed before this method was
        // called.
        progressDialog = new ProgressDialog(Reintialiser2Activity.this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();


    }

    /**
     * Shows the server-accepted message; OK starts LoginActivity and finishes this screen, which
     * ends the reset flow.
     */
    public void Success(String messages) {
        IOSDialog.Builder builder = new IOSDialog.Builder(Reintialiser2Activity.this);
        builder.setMessage(messages);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                Intent intent = new Intent(Reintialiser2Activity.this, LoginActivity.class);
                startActivity(intent);
                finish();

            }
        });

        builder.show();

    }
}
