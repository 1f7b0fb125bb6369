/*
 * Runs one activation step of a flow shown by a four-step indicator: the user types a code, and
 * the screen checks it with a GET to the server before moving on. Activation builds the request,
 * whose headers carry RSA-encrypted channel, device, IP, password, timestamp and code values plus
 * the session id read from the "inscris" preferences. A reply whose message is "OK" passes the
 * launching intent's extras, plus the code as "otp", to DevenirAbonnee3Activity. Other replies and
 * errors open dialogs, several of which send the user to LoginActivity. The back key is ignored,
 * so the screen is left through those paths or the annuler button.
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.badoualy.stepperindicator.StepperIndicator;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class DevenirAbonnee2Activity extends AppCompatActivity {
    Button suivant, annuler;
    EditText code;
    /**
     * Set in onCreate from RSA and replaced in getHeaders from PublicKeyReader; the error listener
     * decrypts the EtatSession header with whichever private key is held at that time.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    ProgressDialog progressDialog;
    /**
     * Session id read from the "inscris" preferences and sent as stored in the IDSession header.
     */
    String session = "";
    /**
     * Kept so its extras can be passed on to the next step.
     */
    Intent launchIntent;
    StepperIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devenir_abonnee2);
        suivant = findViewById(R.id.suivant1);
        annuler = findViewById(R.id.annuler);
        code = findViewById(R.id.code);
        indicator = findViewById(R.id.indicator);
        indicator.setStepCount(4);
        indicator.setCurrentStep(2);

        SharedPreferences myPreferences1 = this.getSharedPreferences("inscris", MODE_PRIVATE);

        String codeAbonne = myPreferences1.getString("CodeAbonne", "");
        session = myPreferences1.getString("IDSession", "");


        launchIntent = getIntent();



        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty string, so a code made of spaces passes
                // this check and goes to the server.
                if(code.getText().toString().matches(""))
                {
                    showDialog(getResources().getString(R.string.required));
                }else
                {
                    Activation();

                }

            }
        });

        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With CLEAR_TOP, activities above an existing LoginActivity in the task are
                // closed, so this flow is dropped on the way back.
                Intent intent = new Intent(DevenirAbonnee2Activity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                finish();
            }
        });

    }




    void Activation( ) {
        // The typed code is appended as the last path segment, e.g. code 1234 gives url_server
        // followed by resources/Abonne/activation/1234.
        final String url = getResources().getString(R.string.url_server)+ "resources/Abonne/activation/"+code.getText().toString();


        RequestQueue queue = LoginActivity.getRequestQueue(this.getApplicationContext());


        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed first, so the progress dialog closes whatever the reply holds.
                        progressDialog.dismiss();
                        Log.i("sdds", "onResponse: "+response);

                        try {
                            // A reply without "message" throws JSONException, which is logged
                            // and reported to the user in a dialog on this screen.
                            if (new JSONObject(response).getString("message").matches("OK")) {


                                // launchIntent is changed in place, so the new intent copies every
                                // extra it arrived with plus "otp".
                                launchIntent.putExtra("otp", code.getText().toString());
                                Intent intent = new Intent(DevenirAbonnee2Activity.this,DevenirAbonnee3Activity.class).putExtras(launchIntent);
                                startActivity(intent);
                                finish();

                            }else{
                                // Any message other than exactly "OK" keeps the user here to
                                // retype the code.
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
                progressDialog.dismiss();
                if (error != null) {
                    // Handling ends after this dialog, so an error that carries a response
                    // does not open a second one.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    // Errors of other types that carry no response fall through every branch below
                    // and end with only the progress dialog dismissed.
                    if (error.networkResponse != null) {

                        // 408 and 504 each open a dialog whose button opens LoginActivity and
                        // closes this screen.
                        if (error.networkResponse.statusCode == 408) {

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;


                        } else if (error.networkResponse.statusCode == 504) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueSession();

                                }
                            });
                            return;

                        } else {

                            Map<String, String> headerMap = error.networkResponse.headers;
                            if (headerMap != null) {
                                if (headerMap.containsKey("EtatSession")) {
                                    // A decrypted EtatSession other than "0" counts as an expired
                                    // session; "0", or a missing header, falls through to the
                                    // generic error dialog.
                                    if (!RSA.decryptRSAversion2(headerMap.get("EtatSession"), privateKey).matches("0")) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                dialogueSession();

                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                        }

                        // This runs for every other error with a response; 408, 504 and an expired
                        // session return above. Each of these dialogs sends the user to LoginActivity.
                        dialogueEureur("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }


                }
            }
        }) {

            // Volley calls this when it performs the request, so the timestamp and the code are
            // read at that moment, not when Activation ran.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<>();
                String encPassword = "";
                String encParm = "", encIpAddress = "", encCodeCanal = "", encCodeTerminal = "", encTimeStamp = "", encTypeCanal = "";
                // Milliseconds since the epoch as a decimal string, encrypted like the other
                // values.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String codeSms = code.getText().toString();
                String Ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+Ip);
                String codeCanal = getResources().getString(R.string.code_canal);
                String typeCanal = getResources().getString(R.string.type_canal);
                String AndroidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String password = getResources().getString(R.string.password);

                // values encrypted before a failure are kept, the rest stay empty
                try {
                    // Replaces the keys set in onCreate; the error listener later decrypts with
                    // the private key held after this.
                    publicKey = PublicKeyReader.getKey();
                    privateKey = PublicKeyReader.readPrivateKey();
                    encTypeCanal = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    encCodeTerminal = RSA.encryptRSAversion2(AndroidId, publicKey, privateKey);
                    encIpAddress = RSA.encryptRSAversion2(Ip, publicKey, privateKey);

                    encParm = RSA.encryptRSAversion2(codeSms, publicKey, privateKey);
                    encCodeCanal = RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    encPassword = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    encTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", encCodeCanal);
                // CodeAbonne is sent empty and IDSession as stored; every other custom header
                // holds one of the encrypted strings above.
                headers.put("CodeAbonne", "");
                headers.put("password", encPassword);
                headers.put("IDSession", session);
                headers.put("AdresseIp", encIpAddress);
                headers.put("TypeCanal", encTypeCanal);
                headers.put("Parms", encParm);
                headers.put("TimeStamp", encTimeStamp);
                headers.put("CodeTerminal", encCodeTerminal);


                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // Delegates unchanged to StringRequest, which decodes the body with the charset
                // named in the response headers.
                return super.parseNetworkResponse(response);
            }
        };
        // A single attempt with a 50 s timeout, no retries. The non-cancelable dialog blocks the
        // screen throughout.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);

        // Both listeners dismiss progressDialog, so it has to be assigned here before any reply is
        // handled.
        progressDialog = new ProgressDialog(DevenirAbonnee2Activity.this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so back or a touch outside cannot close it; only a listener's dismiss
        // does.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * Plain message dialog whose OK button only closes it, leaving the user on this screen.
     */
    public void showDialog(String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(this);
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
     * The button opens LoginActivity and finishes this screen; unlike the annuler button, it adds
     * no intent flags.
     */
    public void dialogueSession() {


        final IOSDialog.Builder builder = new IOSDialog.Builder(this);
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");


        builder.setPositiveButton("Se reconnecter", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(DevenirAbonnee2Activity.this, LoginActivity.class);


                startActivity(intent);
                finish();


            }
        });


        builder.show();


    }
    /**
     * Same flow as dialogueSession with a timeout message; the intent is built from the
     * application context.
     */
    public void dialogueTimeout() {


        final IOSDialog.Builder builder = new IOSDialog.Builder(this);
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");


        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(DevenirAbonnee2Activity.this.getApplicationContext(), LoginActivity.class);


                startActivity(intent);
                finish();


            }
        });


        builder.show();


    }
    @Override

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Hides the soft keyboard on any touch while a view has focus, then dispatches the event
        // as usual.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(event);
    }
    /**
     * Shows the given message; as with dialogueSession, OK opens LoginActivity and finishes this
     * screen.
     */
    public void dialogueEureur(String error) {


        final IOSDialog.Builder builder = new IOSDialog.Builder(this);
        builder.setMessage(error);


        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(DevenirAbonnee2Activity.this, LoginActivity.class);


                startActivity(intent);
                finish();


            }
        });


        builder.show();


    }
    @Override
    public void onBackPressed() {
        // The back key does nothing on this screen.
        return;
    }
}
