/*
 * Collects a login and a password for a new subscriber and registers them with two chained POST
 * requests. A click on suivant checks the three fields, then sends ajoutAbonne, or only
 * updateAbonne once ajoute is set, and shows a non-cancelable progress dialog that the response
 * handlers close. ajoutAbonne's parseNetworkResponse stores the returned IDSession in the
 * "inscris" preferences before its listener calls updateAbonne, which reads that session back.
 * Both requests share headers(), body(), send() and errorListener; headers() also loads the RSA
 * key pair into fields that the otp header and errorListener reuse.
 */
package tn.poste.myposte;

import android.app.ProgressDialog;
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
import com.android.volley.toolbox.Volley;
import com.badoualy.stepperindicator.StepperIndicator;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step 3 of the four-step subscription flow. The user chooses a login and a password; the identity
 * passed on by the earlier steps is sent to ajoutAbonne with the SMS code in the "otp" header, then
 * the login and password go to updateAbonne with the session ajoutAbonne answers. On "OK" the user
 * goes back to LoginActivity.
 */
public class DevenirAbonnee3Activity extends AppCompatActivity {
    Button suivant, annuler;
    EditText identifiant, password, confirmation;
    PublicKey publicKey;
    PrivateKey privateKey;
    ProgressDialog progressDialog;
    StepperIndicator indicator;
    /**
     * Identity values handed on by the earlier steps as intent extras; otp is the SMS code, sent
     * encrypted in a header of ajoutAbonne.
     */
    String telephone, civilite, nom, prenom, identite, typeid, recidence, email, datenaissance, otp;
    /** True once ajoutAbonne has made the subscriber: another try (login taken) sends updateAbonne only. */
    boolean ajoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devenir_abonnee3);
        suivant = findViewById(R.id.suivant1);
        annuler = findViewById(R.id.annuler);
        identifiant = findViewById(R.id.identifiant);
        password = findViewById(R.id.password);
        confirmation = findViewById(R.id.confirmation);
        indicator = findViewById(R.id.indicator);
        // Four steps in the stepper, this screen being the third.
        indicator.setStepCount(4);
        indicator.setCurrentStep(3);

        Intent i = getIntent();
        telephone = i.getStringExtra("telephone");
        civilite = i.getStringExtra("civilite");
        nom = i.getStringExtra("nom");
        prenom = i.getStringExtra("prenom");
        identite = i.getStringExtra("identite");
        typeid = i.getStringExtra("typeid");
        recidence = i.getStringExtra("recidence");
        email = i.getStringExtra("email");
        datenaissance = i.getStringExtra("datenaissance");
        otp = i.getStringExtra("otp");

        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty string, so a field holding just spaces
                // passes this check.
                if (identifiant.getText().toString().matches("") || password.getText().toString().matches("")
                        || confirmation.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                } else if (!isValidPasswordFormat(password.getText().toString())) {
                    // Shown when isValidPasswordFormat refuses, for example for "poste2024", which
                    // has no capital letter.
                    showDialog("Votre mot de passe doit comporter 8 caracte\u0300res au minimum ,dont au moins un majuscule, un minuscule et un chiffre ");
                } else if (!password.getText().toString().equals(confirmation.getText().toString())) {
                    showDialog("Les deux mot de passe ne sont pas identiques ");
                } else {
                    // The progress dialog is created after the request is queued; Volley delivers
                    // answers on the main thread, so no listener can run before this handler has
                    // assigned progressDialog.
                    if (ajoute) updateAbonne();
                    else ajoutAbonne();
                    progressDialog = new ProgressDialog(DevenirAbonnee3Activity.this, R.style.MyAlertDialogStyle);
                    progressDialog.setMessage(getResources().getString(R.string.loading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        });

        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP with NEW_TASK brings back LoginActivity and drops the sign-up screens
                // stacked above it.
                Intent intent = new Intent(DevenirAbonnee3Activity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /** Creates the subscriber from the identity of steps 1 and 2; the SMS code goes in "otp". */
    void ajoutAbonne() {
        String url = getResources().getString(R.string.url_server) + "resources/Abonne/ajoutAbonne";
        JSONObject postData = new JSONObject();
        try {
            postData.put("Nom", nom);
            postData.put("Prenom", prenom);
            // The birth date arrives with dashes and goes out with slashes: "1985-03-14" becomes
            // "1985/03/14".
            postData.put("dateNaissance", datenaissance.replaceAll("-", "/"));
            postData.put("Mail", email);
            postData.put("NumeroTelephone", telephone);
            postData.put("typeidClient", typeid);
            postData.put("CarteidentiteClient", identite);
            postData.put("CiviliteClient", civilite);
            postData.put("PaysResidenceClient", recidence);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // the session that envoieSMSAbonne answered in step 1, sent as stored
        final String session = getSharedPreferences("inscris", MODE_PRIVATE).getString("IDSession", "");
        // The body argument is null; the JSON is sent through the getBody override instead.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("ajoutAbonne", "onResponse: " + response.toString());
                try {
                    // matches("OK") needs the whole message to be exactly "OK", not just to
                    // contain it.
                    if (response.getString("message").matches("OK")) {
                        // Set before calling updateAbonne: if updateAbonne then refuses the login,
                        // the next click skips ajoutAbonne and sends only updateAbonne. The
                        // progress dialog stays up until updateAbonne answers.
                        ajoute = true;
                        updateAbonne();
                    } else {
                        progressDialog.dismiss();
                        // From ajoutAbonne this message concerns the phone number, so the dialog
                        // asks for another number.
                        if (response.getString("message").matches("login existe d\u00e9ja")) {
                            showDialog("Ce nume\u0301ro de te\u0301le\u0301phone est de\u0301ja\u0300 utilise\u0301, veuillez entrer un autre nume\u0301ro");
                        } else {
                            showDialog(getResources().getString(R.string.error));
                        }
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    dialogueEureur("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                }
            }
        }, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // headers() must run first: it loads publicKey and privateKey, which the otp
                // encryption on the next lines uses.
                Map<String, String> headers = headers(session);
                String encOtp = "";
                try {
                    // When the encryption throws, the otp header goes out as an empty string.
                    encOtp = RSA.encryptRSAversion2(otp, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                headers.put("otp", encOtp);
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // the new subscriber's session, stored as it came (updateAbonne sends it as is)
                SharedPreferences.Editor editor = getSharedPreferences("inscris", MODE_PRIVATE).edit();
                // Runs on Volley's worker thread before the listener; commit() writes
                // synchronously, so updateAbonne, called from the listener, reads this new
                // session. With no IDSession header the value is null, which removes the key, and
                // later reads give "".
                editor.putString("IDSession", response.headers.get("IDSession"));
                editor.commit();
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                return body(postData.toString());
            }
        };
        send(request);
    }

    /** Sets the chosen login and password (SHA-256) on the subscriber ajoutAbonne made. */
    void updateAbonne() {
        String url = getResources().getString(R.string.url_server) + "resources/Abonne/updateAbonne";
        JSONObject postData = new JSONObject();
        try {
            postData.put("Login", identifiant.getText().toString());
            // Password and confirmation are hashed separately, and both hashes go in the body.
            postData.put("PassWord", sha.encryptSHA(password.getText().toString().getBytes(), "SHA-256"));
            postData.put("PassWordConfirmation", sha.encryptSHA(confirmation.getText().toString().getBytes(), "SHA-256"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String session = getSharedPreferences("inscris", MODE_PRIVATE).getString("IDSession", "");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                Log.i("updateAbonne", "onResponse: " + response.toString());
                try {
                    // Only an exact "OK" ends the sign-up, through showDialogBlock.
                    if (response.getString("message").matches("OK")) {
                        showDialogBlock("Votre inscription est termin\u00e9e. Vous pouvez maintenant vous connecter avec votre identifiant et votre mot de passe.");
                    } else if (response.getString("message").matches("login existe d\u00e9ja")) {
                        showDialog("L'identifiant est d\u00e9j\u00e0 utilis\u00e9. Veuillez saisir un autre ");
                    } else {
                        showDialog(getResources().getString(R.string.error));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialogueEureur("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                }
            }
        }, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The same header set as ajoutAbonne but with no otp header.
                return headers(session);
            }

            @Override
            public byte[] getBody() {
                return body(postData.toString());
            }
        };
        send(request);
    }

    /** The header set of the pre-login calls; IDSession goes as stored, CodeAbonne and Parms empty. */
    Map<String, String> headers(String session) {
        HashMap<String, String> headers = new HashMap<>();
        // A new timestamp is taken on every call, so each request carries its own.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String Ip = LoginActivity.getLocalIpAddress();
        String codeCanal = getResources().getString(R.string.code_canal);
        String typeCanal = getResources().getString(R.string.type_canal);
        String AndroidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String apiPassword = getResources().getString(R.string.password);
        String encPassword = "", encIpAddress = "", encCodeCanal = "", encCodeTerminal = "", encTimeStamp = "", encTypeCanal = "";
        try {
            // The keys are reloaded on every call and kept in the fields; errorListener later
            // decrypts EtatSession with privateKey.
            publicKey = PublicKeyReader.getKey();
            privateKey = PublicKeyReader.readPrivateKey();
            encTypeCanal = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
            encCodeTerminal = RSA.encryptRSAversion2(AndroidId, publicKey, privateKey);
            encIpAddress = RSA.encryptRSAversion2(Ip, publicKey, privateKey);
            encCodeCanal = RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
            encPassword = RSA.encryptRSAversion2(apiPassword, publicKey, privateKey);
            encTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        headers.put("Content-Type", "application/json");
        headers.put("cache-control", "no-cache");
        headers.put("CodeCanal", encCodeCanal);
        headers.put("CodeAbonne", "");
        headers.put("password", encPassword);
        headers.put("IDSession", session);
        headers.put("AdresseIp", encIpAddress);
        headers.put("TypeCanal", encTypeCanal);
        headers.put("Parms", "");
        headers.put("TimeStamp", encTimeStamp);
        headers.put("CodeTerminal", encCodeTerminal);
        return headers;
    }

    static byte[] body(String requestBody) {
        try {
            return requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
            return null;
        }
    }

    void send(Request<?> request) {
        RequestQueue queue = LoginActivity.getRequestQueue(getApplicationContext());
        // A 50000 ms timeout and 0 retries: a POST that times out is not sent a second time.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Closed first, since every branch below ends the wait.
            progressDialog.dismiss();
            if (error != null) {
                // Connectivity and authentication failures get the connection message and stay on
                // this screen.
                if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                    showDialog("Veuillez v\u00e9rifier votre connexion internet");
                    return;
                }
                // With no networkResponse, and none of the three types above, only the progress
                // dialog closes.
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 408) {
                        dialogueTimeout();
                        return;
                    } else if (error.networkResponse.statusCode == 504) {
                        dialogueSession();
                        return;
                    } else {
                        Map<String, String> headerMap = error.networkResponse.headers;
                        // The session header is decrypted and compared whole with "0"; any other
                        // value ends in the session dialog.
                        if (headerMap != null && headerMap.containsKey("EtatSession") && !RSA.decryptRSAversion2(headerMap.get("EtatSession"), privateKey).matches("0")) {
                            dialogueSession();
                            return;
                        }
                    }
                    // Any other status without that header ends in the error dialog, whose OK
                    // leads to LoginActivity.
                    dialogueEureur("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                }
            }
        }
    };

    public Boolean isValidPasswordFormat(String password) {
        // Lookaheads ask for a digit, a small letter and a capital letter, (?=\S+$) forbids
        // whitespace, and .{8,} asks for at least 8 characters: "Poste2024" passes, "Poste 2024"
        // and "Post2024" do not.
        final String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[a-zA-Z])(?=\\S+$).{8,}$";
        return Pattern.compile(PASSWORD_PATTERN).matcher(password).matches();
    }

    public void showDialog(String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(this);
        builder.setMessage(message);
        // OK only closes the message; the user stays on the form.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /** The sign-up is done: OK leads back to LoginActivity. */
    public void showDialogBlock(String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(this);
        builder.setMessage(message);
        // Not cancelable: only OK closes it, and OK also leaves the flow.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent(DevenirAbonnee3Activity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        builder.show();
    }

    /** dialogueSession, dialogueTimeout and dialogueEureur open LoginActivity on OK. */
    public void dialogueSession() {
        dialogueLogin("Votre session a expir\u00e9. Veuillez vous reconnecter ");
    }

    public void dialogueTimeout() {
        dialogueLogin("session Timeout ,vous devez connecter de nouveau ");
    }

    public void dialogueEureur(String error) {
        dialogueLogin(error);
    }

    void dialogueLogin(String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens LoginActivity without flags, and finish() removes this step from the
                // stack.
                startActivity(new Intent(DevenirAbonnee3Activity.this, LoginActivity.class));
                finish();
            }
        });
        builder.show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(event);
    }

    /** Back is ignored, as in step 2: annuler or the dialogs leave the flow. */
    @Override
    public void onBackPressed() {
        // super is not called, so the back key does nothing on this screen.
        return;
    }
}
