/*
 * Collects a client's identifying details, checks some of them on the device and asks the server
 * to verify them before opening Reintialiser2Activity with the same values. A click on suivant
 * runs the local checks in order, then posts a JSON body through the queue from
 * LoginActivity.getRequestQueue, with headers RSA-encrypted in getHeaders. A non-cancelable
 * progress dialog stays up until a listener dismisses it. The key pair loaded in getHeaders is
 * kept in fields because the error listener later uses the private key to read the EtatSession
 * header. Session headers of a successful response are saved to the "update" preferences, and most
 * failures end in a dialog, some of which send the user back to LoginActivity.
 */
package tn.poste.myposte;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.util.Patterns;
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

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class Reintialiser1Activity extends AppCompatActivity {
    Button suivant;
    EditText identifiant, email, telephone, compte, cin;
    Button annuler;
    ProgressDialog progressDialog;
    /**
     * Eight digits in all: one of 2, 4, 5 or 9 followed by seven digits, which pairs with the
     * length filter of 8 set on telephone.
     */
    String PHONE_PATTERN = "(2|4|5|9)[0-9]{7}";
    /**
     * Compiled once per activity instance and reused by validatePhone on every click.
     */
    private Pattern patternP = Pattern.compile(PHONE_PATTERN);
    private Matcher matcher;
    /**
     * Both keys stay null until getHeaders runs for the first request; the error listener reads
     * pr, so it depends on the headers having been built before any response arrives.
     */
    PublicKey pk;
    PrivateKey pr;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reintialiser1);

        suivant=findViewById(R.id.suivant1);
        telephone = findViewById(R.id.telephone);
        email = findViewById(R.id.email);
        annuler =findViewById(R.id.annuler);
        identifiant =findViewById(R.id.identifiant);
        cin= findViewById(R.id.cin);
        compte=findViewById(R.id.compte);

        // Cancel goes back to LoginActivity; CLEAR_TOP removes any activities stacked above an
        // existing LoginActivity in the task, and finish() drops this screen as well.
        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentac = new Intent(Reintialiser1Activity.this, LoginActivity.class);
                intentac.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intentac.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentac.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentac);
                finish();
            }
        });

        // The length filter caps the field at 8 characters, the full length PHONE_PATTERN accepts.
        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new InputFilter.LengthFilter(8);
        // The first digit of a phone number must be 2, 4, 5 or 9
        filterArray[1] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only acts while the field is empty, that is, on the first insertion. contains
                // tests the whole inserted text, so typing 7 returns "" and is dropped, typing 9
                // passes, and pasting 98123456 into an empty field is also dropped because no
                // single-digit string contains it. Returning null keeps the input as typed.
                if (dest.toString().equalsIgnoreCase("")&&source!=null && !"2".contains(source + "") && !"4".contains(source + "")&& !"5".contains(source + "")&& !"9".contains(source + "")) {
                    return "";
                } else {
                    return null;
                }
            }
        };
        telephone.setFilters(filterArray);

        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order and stop at the first failure, so one dialog shows per
                // click. matches("") is true only for an empty string, so a field of spaces
                // passes. identifiant and compte are not checked and are sent as typed, even when
                // empty.
                if (cin.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                } else if (email.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                } else if (!isEmailValid(email.getText().toString())) {
                    showDialog("Veuillez fournir une adresse e\u0301lectronique valide ");
                } else if (telephone.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                } else if (!validatePhone(telephone.getText().toString())) {
                    showDialog("Le num\u00e9ro de t\u00e9l\u00e9phone est invalide.");
                } else {
                    String url_verificationCompte =getResources().getString(R.string.url_server)+"resources/Client/verifierAbonne";
                    JSONObject params_verificationCompte = new JSONObject();
                    try {
                        params_verificationCompte.put("idcl",identifiant.getText().toString() );
                        params_verificationCompte.put("cin", cin.getText().toString());
                        params_verificationCompte.put("gsm",telephone.getText().toString());
                        params_verificationCompte.put("email",email.getText().toString());
                        params_verificationCompte.put("compte",compte.getText().toString());
                        params_verificationCompte.put("canal","ANDROID");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i("dffd", "onClick: "+params_verificationCompte.toString());
                    // Serialized once here and captured by getBody, so edits made to the fields
                    // while the request is pending do not change what is posted.
                    final String requestBodyverificationCompte = params_verificationCompte.toString();
                    RequestQueue requestQueueverificationCompte = LoginActivity.getRequestQueue(Reintialiser1Activity.this);

                    // The jsonRequest argument is null because the getBody override below supplies
                    // the body. Volley delivers both listeners on the main thread after this click
                    // handler returns, so progressDialog is already assigned when they dismiss it.
                    JsonObjectRequest jsObjRequestCompte=new JsonObjectRequest(Request.Method.POST, url_verificationCompte, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progressDialog.dismiss();
                            try {
                                String type_message = response.getString("message");
                                // matches with the literal OK is an exact comparison, so only a
                                // message of exactly OK proceeds. The five entered values go on as
                                // extras, and finish() keeps Back from returning to this screen.
                                if (type_message.matches("OK")){
                                    Intent intentac = new Intent(Reintialiser1Activity.this, Reintialiser2Activity.class);
                                    intentac.putExtra("identifiant", identifiant.getText().toString());
                                    intentac.putExtra("telephone", telephone.getText().toString());
                                    intentac.putExtra("email", email.getText().toString());
                                    intentac.putExtra("compte", compte.getText().toString());
                                    intentac.putExtra("cin", cin.getText().toString());
                                    startActivity(intentac);
                                    finish();
                                }else {
                                    // Any other message keeps the user here with the fields intact
                                    // so they can be corrected.
                                    showDialog("Les informations de v\u00e9rifications saisies.ne sont pas valides .Si vous avez une probl\u00e8me, contactez notre support");
                                }
                            } catch (JSONException e) {
                                // A response without a message string ends here, and the error
                                // dialog's button returns to LoginActivity.
                                e.printStackTrace();
                                dialogueEureur("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Dismissed before any branch, including the cases below that show no
                            // dialog at all.
                            progressDialog.dismiss();

                            if (error != null) {
                                // This branch returns, so a response that also carries a status
                                // code does not go on to the dialogs below.
                                if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                    showDialog("Veuillez v\u00e9rifier votre connexion internet");
                                    return;
                                }
                                final NetworkResponse networkResponse = error.networkResponse;
                                // Errors of other types that carry no network response, such as a
                                // Volley timeout after the 50 s limit, leave the screen as it is
                                // with only the spinner gone.
                                if (networkResponse != null) {

                                    // 408 leads to the timeout dialog and 504 to the session
                                    // dialog; both buttons return to LoginActivity.
                                    if (networkResponse.statusCode == 408) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogueTimeout();
                                            }
                                        });
                                        return;
                                    } else if (networkResponse.statusCode == 504) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogueSession();
                                            }
                                        });
                                        return;
                                    } else {

                                        // For other statuses, an EtatSession header is decrypted
                                        // with the private key loaded in getHeaders, and any value
                                        // other than exactly 0 is treated as an ended session.
                                        // With no such header, or a value of 0, control falls
                                        // through to the generic error dialog.
                                        if (networkResponse.headers != null && networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), pr).matches("0")) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialogueSession();
                                                }
                                            });
                                            return;
                                        }
                                    }
                                    // This runs for every other error that has a network
                                    // response, when no branch above opened a dialog. Its OK
                                    // button returns to LoginActivity.
                                    dialogueEureur("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                                }
                            }
                        }
                    }

                    ) {
                        // Called by Volley when the request is performed, so the timestamp
                        // reflects send time and both keys are read again for each send.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<String, String>();
                            String timeStamp = String.valueOf(System.currentTimeMillis());
                            String CodeCanal = getResources().getString(R.string.code_canal);
                            String Password = getResources().getString(R.string.password);
                            String TypeCanal= getResources().getString(R.string.type_canal);
                            String adresseIp = LoginActivity.getLocalIpAddress();
                            // CodeTerminal carries the device's ANDROID_ID.
                            String codeTerminal = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            // If reading a key or any encryption throws, the values not yet set
                            // stay empty and the request is still sent with them.
                            String codeCanal_encrypte = "",  password_encrypte="", typeCanal_encrypte="", codeTerminal_encrypte="", adresseIp_encrypte="", timeStamp_encrypte="";
                            try {
                                pk=PublicKeyReader.getKey();
                                pr=PublicKeyReader.readPrivateKey();
                                typeCanal_encrypte=RSA.encryptRSAversion2(TypeCanal, pk,pr);
                                codeTerminal_encrypte = RSA.encryptRSAversion2(codeTerminal, pk,pr);
                                adresseIp_encrypte = RSA.encryptRSAversion2(adresseIp, pk,pr);
                                RSA.encryptRSAversion2("", pk,pr);
                                codeCanal_encrypte=RSA.encryptRSAversion2(CodeCanal, pk,pr);
                                password_encrypte=RSA.encryptRSAversion2(Password, pk,pr);
                                timeStamp_encrypte=RSA.encryptRSAversion2(timeStamp, pk,pr);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            headers.put("Content-Type", "application/json");
                            headers.put("cache-control", "no-cache");
                            headers.put("CodeCanal", codeCanal_encrypte);
                            // No subscriber code or session id is sent with this request; the
                            // response may supply them, which parseNetworkResponse stores.
                            headers.put("CodeAbonne", "");
                            headers.put("password", password_encrypte);
                            headers.put("IDSession", "");
                            headers.put("AdresseIp", adresseIp_encrypte);
                            headers.put("TypeCanal", typeCanal_encrypte);
                            headers.put("Parms", "");
                            headers.put("TimeStamp", timeStamp_encrypte);
                            headers.put("CodeTerminal", codeTerminal_encrypte);
                            return headers;
                        }


                        // Sends the JSON string prepared on click as UTF-8 bytes; the Java
                        // platform always supports UTF-8, so the catch only satisfies the declared
                        // exception.
                        @Override
                        public byte[] getBody()   {
                            try {
                                return requestBodyverificationCompte == null ? null : requestBodyverificationCompte.getBytes("utf-8");

                            } catch (UnsupportedEncodingException uee) {
                                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBodyverificationCompte, "utf-8");
                                return null;
                            }
                        }

                        // Runs on a Volley worker thread for responses Volley treats as
                        // successful, before onResponse. A missing header yields null, and
                        // putString with null removes that key, so values from an earlier session
                        // are cleared. The body is then parsed as JSON by the superclass.
                        @Override
                        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                            SharedPreferences sharedPref = getSharedPreferences("update", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("CodeAbonne",response.headers.get("CodeAbonne"));
                            editor.putString("IDSession",response.headers.get("IDSession"));
                            editor.apply();
                            editor.commit();
                            return super.parseNetworkResponse(response);
                        }
                    };
                    // The timeout is 50 s with no retry, so the same POST is sent once.
                    jsObjRequestCompte.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    requestQueueverificationCompte.add(jsObjRequestCompte);

                    // Not cancelable, so the user cannot tap suivant again while the request is
                    // pending; it stays until one of the listeners dismisses it.
                    progressDialog = new ProgressDialog(Reintialiser1Activity.this, R.style.MyAlertDialogStyle);
                    progressDialog.setMessage(getResources().getString(R.string.loading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch hides the soft keyboard when a view has focus; the event is still passed on,
        // so taps keep reaching their views.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * OK only closes the dialog, leaving the user on this screen to correct the input.
     */
    public void showDialog(String message) {
        IOSDialog.Builder builder1 = new IOSDialog.Builder(this);


        builder1.setMessage(message);
        builder1.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        builder1.show();
    }

    /**
     * Shown for HTTP 408; OK opens LoginActivity without extra flags and finishes this screen.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder1 = new IOSDialog.Builder(Reintialiser1Activity.this);
        builder1.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder1.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intentAcceuil = new Intent(Reintialiser1Activity.this, LoginActivity.class);
                        startActivity(intentAcceuil);
                        finish();
                    }
                });

        builder1.show();
    }

    /**
     * Shown for HTTP 504 and for a non-zero EtatSession header; its exit is the same as
     * dialogueTimeout's.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder1 = new IOSDialog.Builder(Reintialiser1Activity.this);
        builder1.setMessage("Votre session a expir\u00e9. Veuillez vous reconnecter ");
        builder1.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intentAcceuil = new Intent(Reintialiser1Activity.this, LoginActivity.class);
                        startActivity(intentAcceuil);
                        finish();
                    }
                });

        builder1.show();
    }

    /**
     * Full match against Android's built-in address pattern, so any surrounding text makes the
     * check fail.
     */
    boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Unlike showDialog, OK leaves this screen for LoginActivity, so the entered values are lost.
     */
    public void dialogueEureur(String message) {
        IOSDialog.Builder builder1 = new IOSDialog.Builder(this);
        builder1.setMessage(message);
        builder1.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intentAcceuil = new Intent(Reintialiser1Activity.this, LoginActivity.class);
                        startActivity(intentAcceuil);
                        finish();
                    }
                });
        builder1.show();
    }

    /**
     * matches requires the whole string: 98123456 passes, 38123456 fails on its first digit and
     * 9812345 fails for having only seven digits. The matcher is kept in a field and replaced on
     * each call.
     */
    public boolean validatePhone(String phone) {
        matcher = patternP.matcher(phone);
        return matcher.matches();
    }
}
