/*
 * Signs a customer in by sending an identifier and a SHA-256 password hash to the server's
 * identification endpoint, then opens the dashboard. The credentials are either typed or, after a
 * biometric check, read back from the "abonne" shared preferences. Those preferences are the state
 * shared by onCreate, login and every callback: the first-run flag, the saved identifier and
 * password, the device token and the session values from the reply. login builds a Volley GET
 * whose path carries the identifier, the hash and a device token, and whose headers are
 * RSA-encrypted. On an "OK" reply the session fields are stored and dialogs may ask to save or
 * replace the configured identifier before the dashboard starts and this screen finishes.
 */
package tn.poste.myposte;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    EditText identifiantEdit, mdpEdit;
    Button Login;
    TextView oublie, aide;
    LinearLayout inscris, biometric;
    /**
     * Both keys are set inside getHeaders, and parseNetworkResponse reads privateKey, so
     * decryption relies on getHeaders having run first for the same request.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    ProgressDialog progressDialog;
    /**
     * Set by login and read later by getHeaders and the account-change dialog; if hashing throws
     * it keeps its previous value, null on the first call.
     */
    String passwordHash = null;
    /**
     * FCM registration token: written synchronously in onCreate and again by the asynchronous
     * getToken callback, so a successful task result is the value that ends up here.
     */
    String token = "";
    /**
     * Sent both in the URL path and in the Parms header; "@@" means no token is registered with
     * this login.
     */
    String deviceToken = "";
    /**
     * Copied from preferences once in onCreate. It is "" before the first launch, and onCreate
     * stores "oui" in preferences but leaves this field "", so the first login still registers the
     * token. onResponse re-reads it, and the later dialogs set "non".
     */
    String first;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        identifiantEdit = findViewById(R.id.login_identifiant);
        mdpEdit = findViewById(R.id.login_password);

        inscris = findViewById(R.id.inscris);
        aide = findViewById(R.id.aide);
        oublie = findViewById(R.id.oublie);
        // The topic subscription has an empty success listener, so its outcome changes nothing on
        // this screen.
        FirebaseMessaging.getInstance().subscribeToTopic("testdigibank")
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                    }
                });
        Log.i("gg", "login: " + getResources().getString(R.string.url_server));
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("sdd", "Fetching FCM registration token failed", task.getException());
                    return;
                }
                token = task.getResult();
                Log.d("sdsd", token);
            }
        });
        // Synchronous read that can return null before a token exists. login checks token for null
        // before using it.
        token = FirebaseInstanceId.getInstance().getToken();
        biometric = findViewById(R.id.biometric);
        // Hidden by default and shown only when the stored "bio" flag is "oui"; the account-change
        // dialog resets that flag to "non".
        biometric.setVisibility(View.GONE);

        SharedPreferences pref = getSharedPreferences("abonne", MODE_PRIVATE);
        first = pref.getString("first", "");
        String bio = pref.getString("bio", "");
        // String.matches is a whole-string regex match; "oui" has no metacharacters, so this is an
        // exact comparison.
        if (bio.matches("oui")) {
            biometric.setVisibility(View.VISIBLE);
        } else {
            biometric.setVisibility(View.GONE);
        }
        Log.i("fdffd", "onCreate: " + first);
        // First launch: "first" is absent and read as "". apply writes in the background and
        // commit writes synchronously, so "oui" is on disk once commit returns.
        if (first.matches("") || first == "" || first == null) {

            SharedPreferences.Editor tokenEdit = getSharedPreferences("abonne", MODE_PRIVATE).edit();
            tokenEdit.putString("first", "oui");
            tokenEdit.apply();
            tokenEdit.commit();
        } else {
            // Later launches prefill the identifier only if the user chose to save it in the
            // first-login dialog (saved = true).
            Boolean save = pref.getBoolean("saved", false);
            String idn = pref.getString("identifiant", "");
            if (save) {
                identifiantEdit.setText(idn);
            }
        }

        oublie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, Reintialiser1Activity.class);
                startActivity(intent);
            }
        });

        aide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SupportActivity.class);
                startActivity(intent);
            }
        });
        inscris.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, Generale1Activity.class);
                startActivity(intent);
            }
        });
        // A launching screen can pass a message in the "gateway" extra; it is shown as soon as the
        // screen opens.
        String gateway = getIntent().getStringExtra("gateway");

        if (!(gateway == null)) {
            showDialog(gateway);
        }

        biometric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BiometricManager biometricManager = BiometricManager.from(getApplicationContext());
                // Only the four handled results act. Any other result code matches no case and the
                // click does nothing.
                switch (biometricManager.canAuthenticate()) {
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        Executor executor = ContextCompat.getMainExecutor(getApplicationContext());
                        final BiometricPrompt biometricPrompt = new BiometricPrompt(LoginActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                                // Neither the given error code nor its text is shown by this
                                // screen; the base callback receives a fixed string.
                                super.onAuthenticationError(errorCode, "Eureur Authentification");
                            }

                            @Override
                            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);
                                // Reads the identifier and the plain password stored by an earlier
                                // successful login. If none was stored, both are "" and login
                                // still runs with them.
                                SharedPreferences pref = getSharedPreferences("abonne", MODE_PRIVATE);
                                String identifiant = pref.getString("identifiant", "");
                                String pass = pref.getString("pass", "");
                                identifiantEdit.setText(identifiant);
                                mdpEdit.setText(pass);
                                login(identifiant, pass);
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                super.onAuthenticationFailed();
                            }
                        });
                        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
                        promptInfoBuilder.setTitle("Authentification");
                        promptInfoBuilder.setNegativeButtonText("Annuler");
                        BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();
                        // The prompt reports to the callback above on the main-thread executor, so
                        // the views can be touched directly there.
                        biometricPrompt.authenticate(promptInfo);
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                        showDialog("Vous devrez Ajouter votre empreinte dans vos paramètres de verrouillage de votre smartphone ");
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                        showDialog(" Périphérique Biométrie n'est pas dispo dans le mobile  ");
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        showDialog("Périphérique Biométrie n'est pas dispo dans le mobile");
                        break;
                }
            }
        });

        Login = findViewById(R.id.loginSubmit);
        Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty string, so a value of spaces passes this
                // check and is sent.
                if ((!identifiantEdit.getText().toString().matches(""))
                        && (!mdpEdit.getText().toString().matches(""))) {
                    String identifiant = identifiantEdit.getText().toString();
                    String pass = mdpEdit.getText().toString();
                    login(identifiant, pass);
                } else {
                    showDialog("Veuillez saisir votre login et mot de passe");

                }
            }
        });
    }

    /**
     * Hashes the password, picks the device token and sends the identification request. The reply
     * is then handled in onResponse, and parseNetworkResponse stores the session headers before
     * that. The progress dialog is created after queueing; the callbacks dismiss it.
     */
    void login(final String identifiant, final String pass) {

        // getBytes uses the platform default charset, which is UTF-8 on Android, so the same
        // password always hashes the same way.
        byte[] chaine = pass.getBytes();
        try {
            // If this throws, the exception is only printed and the URL carries passwordHash's old
            // value, or the text "null" if it was never set.
            passwordHash = sha.encryptSHA(chaine, "SHA-256");

        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor tokenEdit = getSharedPreferences("abonne", MODE_PRIVATE).edit();
        SharedPreferences pref = getSharedPreferences("abonne", MODE_PRIVATE);
        String tokpref = pref.getString("fcmToken", "");
        String loginTokenPref = pref.getString("loginToken", "");
        String emPref = pref.getString("identifiant", "");

        // Only the first login after first launch registers a real token. Example: field first ""
        // and token "abc" gives deviceToken "abc"; a null or empty token, or any later launch,
        // gives "@@".
        if (first.matches("") || first == "" || first == null) {
            if (token != null && !token.matches("") && token != "") {
                deviceToken = token;
            } else {
                deviceToken = "@@";
            }
        } else {
            deviceToken = "@@";
        }
        // On that first login, the hash is stored as loginToken and the chosen device token as
        // fcmToken.
        if (first.matches("") || first == "" || first == null) {
            tokenEdit.putString("loginToken", passwordHash);

            tokenEdit.putString("fcmToken", deviceToken);
            tokenEdit.apply();
            tokenEdit.commit();
        }
        Log.i("dffdfd", "login: " + deviceToken);
        // Only the identifier goes through Uri.encode, so a space or slash in it cannot split the
        // path. Example: "a b" becomes "a%20b". The hash and token are appended as they are.
        String URL = getResources().getString(R.string.url_server) + "resources/Client/identification/" + Uri.encode(identifiant) + "/" + passwordHash + "/" + deviceToken;

        // Shared queue from getRequestQueue, so repeated logins do not create new dispatcher
        // threads.
        RequestQueue queue = getRequestQueue(getBaseContext());
        StringRequest loginRequest = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // progressDialog is assigned after queue.add, but Volley delivers
                        // responses on the main thread after login has returned, so the dialog
                        // exists here.
                        progressDialog.dismiss();

                        Log.i("ffd", "onResponse: " + response);

                        try {
                            JSONObject responseModel = new JSONObject(response);
                            // Anything but an exact "OK" message counts as bad credentials. A
                            // missing key throws JSONException and ends in the unavailable-service
                            // dialog instead.
                            if (responseModel.getString("message").matches("OK")) {

                                SharedPreferences pref = getSharedPreferences("abonne", MODE_PRIVATE);
                                // Re-read from preferences: "oui" on the first-ever login, "non"
                                // on every later one.
                                first = pref.getString("first", "");
                                String type = responseModel.getString("TypeAbonne");
                                String services = responseModel.getString("Services");
                                String nom = responseModel.getString("NOM");
                                String dateConnexion = responseModel.getString("DateDerniereConnexion");
                                final SharedPreferences.Editor tokenEdit = getSharedPreferences("abonne", MODE_PRIVATE).edit();
                                tokenEdit.putString("Dateconnexion", dateConnexion);
                                tokenEdit.putString("services", services);
                                tokenEdit.putString("nom", nom);
                                // The plain password is kept so that a biometric success can
                                // replay this login.
                                tokenEdit.putString("pass", pass);
                                tokenEdit.putString("nbpush", responseModel.getString("nbpush"));
                                // An empty nbpush leaves shownotif unchanged. Example: "3" sets it
                                // true and "0" sets it false.
                                if (!responseModel.getString("nbpush").matches("")) {
                                    if (Integer.parseInt(responseModel.getString("nbpush")) > 0) {
                                        tokenEdit.putBoolean("shownotif", true);
                                    } else {
                                        tokenEdit.putBoolean("shownotif", false);
                                    }
                                }
                                // nbmsg, unlike nbpush, is stored only when non-empty.
                                if (!responseModel.getString("nbmsg").matches("")) {
                                    tokenEdit.putString("nbmsg", responseModel.getString("nbmsg"));
                                    if (Integer.parseInt(responseModel.getString("nbmsg")) > 0) {
                                        tokenEdit.putBoolean("showmessage", true);
                                    } else {
                                        tokenEdit.putBoolean("showmessage", false);
                                    }
                                }
                                // The reply fields are committed now. The dialog handlers below
                                // reuse the same editor for their extra keys and commit again.
                                tokenEdit.apply();
                                tokenEdit.commit();

                                // First login: both answers set first to "non" and store the
                                // account type. Only "OUI" also stores the identifier and sets
                                // saved, which later prefills the field.
                                if (first.matches("oui")) {

                                    IOSDialog.Builder builder = new IOSDialog.Builder(LoginActivity.this);
                                    builder.setMessage("Vous voulez enregistrée votre identifiant ?");
                                    builder.setPositiveButton("OUI", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            tokenEdit.putString("identifiant", identifiant);
                                            tokenEdit.putBoolean("saved", true);
                                            tokenEdit.putString("first", "non");
                                            tokenEdit.putString("services", services);
                                            String t;
                                            // TypeAbonne "1" maps to "digibank"; any other value
                                            // maps to "ccpnet".
                                            if (type.matches("1")) {
                                                t = "digibank";
                                            } else {
                                                t = "ccpnet";
                                            }
                                            tokenEdit.putString("type", t);
                                            tokenEdit.apply();
                                            tokenEdit.commit();

                                            Intent i = new Intent(LoginActivity.this, DashbordActivity.class);
                                            startActivity(i);
                                            finish();
                                        }
                                    });
                                    builder.setNegativeButton("NON", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            tokenEdit.putBoolean("saved", false);
                                            tokenEdit.putString("first", "non");
                                            String t;
                                            if (type.matches("1")) {
                                                t = "digibank";
                                            } else {
                                                t = "ccpnet";
                                            }
                                            tokenEdit.putString("first", "non");
                                            tokenEdit.putString("services", services);
                                            tokenEdit.putString("type", t);
                                            tokenEdit.apply();
                                            tokenEdit.commit();

                                            Intent i = new Intent(LoginActivity.this, DashbordActivity.class);
                                            startActivity(i);
                                            finish();
                                        }
                                    });
                                    builder.show();

                                } else {
                                    // first and type are queued on the editor here and reach
                                    // storage only when one of the branches below commits.
                                    String t;
                                    if (type.matches("1")) {
                                        t = "digibank";
                                    } else {
                                        t = "ccpnet";
                                    }
                                    tokenEdit.putString("first", "non");
                                    tokenEdit.putString("type", t);
                                    SharedPreferences pref1 = getSharedPreferences("abonne", MODE_PRIVATE);

                                    String identif = pref1.getString("identifiant", "");
                                    // A differing saved identifier, including none saved (""),
                                    // means the device was set up for another account, so the user
                                    // is asked whether to switch.
                                    if (!identifiant.equals(identif)) {

                                        IOSDialog.Builder builder = new IOSDialog.Builder(LoginActivity.this);
                                        builder.setMessage("Cet appariel est configurer à un autre compte. Vous voulez mettre à jour la configuration ?");
                                        builder.setPositiveButton("OUI", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                // Switching rebinds the device: new identifier,
                                                // biometric login turned off until re-enabled, the
                                                // current FCM token, and the hash under fcmLogin.
                                                tokenEdit.putString("identifiant", identifiant);
                                                tokenEdit.putString("bio", "non");
                                                tokenEdit.putString("fcmToken", token);
                                                tokenEdit.putString("fcmLogin", passwordHash);
                                                tokenEdit.putString("services", services);
                                                tokenEdit.apply();
                                                tokenEdit.commit();
                                                Intent i = new Intent(LoginActivity.this, DashbordActivity.class);
                                                startActivity(i);
                                                finish();

                                            }
                                        });
                                        builder.setNegativeButton("NON", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                // Declining keeps the stored identifier but still
                                                // commits services, first and type before opening
                                                // the dashboard.
                                                tokenEdit.putString("services", services);
                                                tokenEdit.apply();
                                                tokenEdit.commit();
                                                Intent i = new Intent(LoginActivity.this, DashbordActivity.class);
                                                startActivity(i);
                                                finish();

                                            }
                                        });
                                        //Creating dialog box
                                        builder.show();

                                    } else {
                                        // Same account: just commit the queued first/type values
                                        // and continue.
                                        tokenEdit.apply();
                                        tokenEdit.commit();
                                        Intent i = new Intent(LoginActivity.this, DashbordActivity.class);
                                        startActivity(i);
                                        finish();
                                    }

                                }

                            } else {
                                showDialog("Veuillez vérifier votre identifiant ou mot de passe ");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Reached when the body is not JSON or a required key is missing.
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Every Volley error type leads to the same message for the user.
                if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                } else {
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();
                // Current time in milliseconds, encrypted like the other fields.
                String timeStampServTemp = String.valueOf(System.currentTimeMillis());
                String codeCanalServTemp = getResources().getString(R.string.code_canal);
                String passwordServTemp = getResources().getString(R.string.password);
                String typeCanalServTemp = getResources().getString(R.string.type_canal);

                // Example: identifier "user1" with no token gives "user1;<hash>;@@". This repeats
                // the three path segments of the URL.
                String parmsServTemp = identifiant + ";" + passwordHash + ";" + deviceToken;

                // Can be null when no non-loopback IPv4 address is found.
                String adresseIpServTemp = getLocalIpAddress();
                // Settings.Secure.ANDROID_ID identifies this device to the server as the terminal
                // code.
                String codeTerminalServTemp = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                String codeCanalRsaEncServTemp = "";
                String passwordRsaEncServTemp = "";
                String typeCanalRsaEncServTemp = "";
                String codeTerminalRsaEncServTemp = "";
                String adresseIpRsaEncServTemp = "";
                String parmsRsaEncServTemp = "";
                String timeStampRsaEncServTemp = "";
                try {

                    publicKey = PublicKeyReader.getKey();
                    privateKey = PublicKeyReader.readPrivateKey();
                    adresseIpRsaEncServTemp = RSA.encryptRSAversion2(adresseIpServTemp, publicKey, privateKey);
                    typeCanalRsaEncServTemp = RSA.encryptRSAversion2(typeCanalServTemp, publicKey, privateKey);
                    codeTerminalRsaEncServTemp = RSA.encryptRSAversion2(codeTerminalServTemp, publicKey, privateKey);
                    parmsRsaEncServTemp = RSA.encryptRSAversion2(parmsServTemp, publicKey, privateKey);
                    codeCanalRsaEncServTemp = RSA.encryptRSAversion2(codeCanalServTemp, publicKey, privateKey);
                    passwordRsaEncServTemp = RSA.encryptRSAversion2(passwordServTemp, publicKey, privateKey);
                    timeStampRsaEncServTemp = RSA.encryptRSAversion2(timeStampServTemp, publicKey, privateKey);

                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", codeCanalRsaEncServTemp);
                // Both are sent empty at login; the server returns their values in the response
                // headers, which parseNetworkResponse stores.
                headers.put("CodeAbonne", "");
                headers.put("password", passwordRsaEncServTemp);
                headers.put("IDSession", "");
                headers.put("AdresseIp", adresseIpRsaEncServTemp);
                headers.put("TypeCanal", typeCanalRsaEncServTemp);
                headers.put("Parms", parmsRsaEncServTemp);
                headers.put("TimeStamp", timeStampRsaEncServTemp);
                headers.put("CodeTerminal", codeTerminalRsaEncServTemp);

                return headers;
            }


            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                final SharedPreferences.Editor tokenEdit = getSharedPreferences("abonne", MODE_PRIVATE).edit();
                String codeAbonneServTemp = RSA.decryptRSAversion2(response.headers.get("CodeAbonne"), privateKey);
                String idSessionServTemp = RSA.decryptRSAversion2(response.headers.get("IDSession"), privateKey);
                tokenEdit.putString("CodeAbonne", codeAbonneServTemp);
                tokenEdit.putString("IDSession", idSessionServTemp);
                tokenEdit.putString("Identification", identifiant);
                tokenEdit.apply();
                tokenEdit.commit();
                // The base class turns the body into a String, using the charset named in the
                // response headers.
                return super.parseNetworkResponse(response);
            }
        };

        // 50-second timeout and zero retries, so the identification GET is sent once. The backoff
        // multiplier has no effect without retries.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(loginRequest);
        progressDialog = new ProgressDialog(LoginActivity.this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        // Not cancelable: the user waits until a success or error callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Single-button message dialog; OK only closes it. Used for validation, biometric and server
     * errors.
     */
    public void showDialog(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(LoginActivity.this);
        builder.setMessage(msg);
        //Setting message manually and performing action on button click
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

            }
        });

        builder.show();
    }

    /**
     * Hide KEYBOARD when touched outside of EditText
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // The check is only that some view has focus, not where the touch lands, so a touch on a
        // field also hides the keyboard. The event is then passed on unchanged.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Created lazily on first use and kept for the life of the process.
     */
    private static RequestQueue requestQueue;

    /** The app's one request queue: a screen that made its own would leave its dispatcher threads running. */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // synchronized prevents two threads from building two queues. The application context is
        // used so the static queue does not keep this Activity alive.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null if there
     * is none or listing the interfaces throws SocketException.
     */
    public static String getLocalIpAddress()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                NetworkInterface iface = interfaces.nextElement();

                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements())
                {
                    InetAddress address = addresses.nextElement();

                    // IPv6 addresses are skipped, so a device with only IPv6 gets null.
                    if (address.isLoopbackAddress() == false && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
