/*
 * Lets a subscriber ask the server to recalculate a card PIN after re-entering the account
 * password. Tapping the next button opens a password prompt. A non-empty password is hashed with
 * SHA-256 and checked by a GET request, and only a response message of exactly "OK" leads on to
 * recalcul, which POSTs a RECALCULE action for the card number and client code passed in the
 * fragment arguments. Both requests send the same header set, built from the subscriber code,
 * session id and key pair loaded in onCreateView, so onCreateView must run before either request
 * is made. Each request replaces the shared progressDialog field, and its callbacks dismiss it.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import tn.poste.myposte.sha;

public class VerificationPin extends Fragment {
    Button suivant;
    ProgressDialog progressDialog;
    /**
     * Key pair loaded once in onCreateView; every header value is encrypted with it, and the
     * EtatSession response header is decrypted with the private key.
     */
    PublicKey pk;
    PrivateKey pr;
    /**
     * Subscriber code from the "abonne" preferences; it is an empty string when not stored.
     */
    String codeabonne = "";
    /**
     * Kept in a field because the confirm and cancel listeners are created before the dialog
     * exists and must dismiss it later.
     */
    AlertDialog alertDialog;

    /**
     * Session id, read once with the subscriber code, so later changes to the preferences are not
     * seen by this screen.
     */
    String session = "";
    /**
     * Card number and client code from the arguments; they stay empty without a bundle and become
     * null if the bundle lacks the key.
     */
    String num = "";
    String codeab = "";
    /**
     * Last computed password hash; if hashing throws, the previous value (initially empty) goes
     * into the URL.
     */
    String passwordHash = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.verification_pin, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));

        // The cast assumes the host is DashbordActivity; its toolbar title is set here and again
        // in onResume.
        DashbordActivity activity = (DashbordActivity) getActivity();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_dashbord);
        TextView titre = toolbar.findViewById(R.id.title_toolbar);
        TextView text = v.findViewById(R.id.text);

        suivant = v.findViewById(R.id.suivant1);
        titre.setText("Obtenir mon code PIN");

        SharedPreferences sh = getContext().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        codeabonne = sh.getString("CodeAbonne", "");
        session = sh.getString("IDSession", "");
        // Only "code" and "num" are used later; "etat" is read but not stored.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String etat = bundle.getString("etat");
            codeab = bundle.getString("code");
            num = bundle.getString("num");
            Log.i("num", "onCreateView: " + num);

        }

        // Fetched once and reused by both header builders.
        pk = RSA.getPublicKey();
        pr = RSA.getPrivateKey();
        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View promptsView = li.inflate(R.layout.prompt_identification, null);
                builder.setView(promptsView);
                SharedPreferences sh = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);

                // Read when the button is tapped, so the prompt uses the value stored at that
                // moment.
                String identification = sh.getString("Identification", "");

                final EditText pass = promptsView.findViewById(R.id.pass);
                Button confirm = promptsView.findViewById(R.id.confirm_btn);
                Button cancel = promptsView.findViewById(R.id.cancel_btn);

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // matches("") is true only for an empty string, so blank input is ignored
                        // and the prompt stays open.
                        if (!pass.getText().toString().matches("")) {
                            // The prompt closes before verification so that the progress dialog
                            // shown by verificationMotPass is not hidden behind it.
                            alertDialog.dismiss();
                            verificationMotPass(identification, pass.getText().toString());
                        }
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                // The prompt cannot be cancelled by Back or by an outside touch; only the confirm
                // and cancel buttons close it.
                builder.setCancelable(false);
                alertDialog = builder.create();
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        DashbordActivity activity = (DashbordActivity) getActivity();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_dashbord);
        TextView titre = toolbar.findViewById(R.id.title_toolbar);
        titre.setText("Obtenir mon code PIN");
    }

    /**
     * Shown for HTTP 408 from recalcul; OK opens LoginActivity and finishes the host activity, so
     * the user must log in again.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        getContext().startActivity(intent);
                        getActivity().finish();
                    }

                });
        builder.show();
    }

    /**
     * Shown for HTTP 504 or for a session state other than "0"; like the timeout dialog, it
     * restarts at LoginActivity.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter ",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        getContext().startActivity(intent);
                        getActivity().finish();
                    }

                });
        builder.show();
    }

    /**
     * Informational dialog whose OK only closes it; the user stays on this screen and can retry.
     */
    public void showDialog(final String msg) {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }

                });
        builder.show();
    }

    /**
     * Cannot be dismissed without OK, and OK also pops the back stack, so after the recalculation
     * answer the user leaves this screen.
     */
    public void showDialogBlock(final String msg) {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        getActivity().getSupportFragmentManager().popBackStack();

                    }

                });
        builder.show();
    }


    /**
     * Checks the entered password against the server before any PIN action; recalcul runs only on
     * an "OK" reply, and every other outcome ends in a message dialog.
     */
    public void verificationMotPass(String identification, String password) {
        byte[] bytePass = password.getBytes();
        try {
            // The same password always gives the same hash, which the server compares on its side.
            passwordHash = sha.encryptSHA(bytePass, "SHA-256");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Only the identification is percent-encoded; for example "a b" becomes "a%20b", while the
        // hash is appended as produced.
        String url = getResources().getString(R.string.url_server) + "resources/Client/verificationMotPasse/" + Uri.encode(identification) + "/" + passwordHash;
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The callback can arrive after the fragment is detached; without this
                        // guard getContext() and getResources() in the dialogs would fail.
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        Log.i("response", "onResponse: " + response);
                        try {
                            JSONObject job = new JSONObject(response);
                            // An exact "OK" is required; any other value shows the password error,
                            // and a reply without a "message" key throws JSONException and shows
                            // the service-unavailable message.
                            if (job.getString("message").matches("OK")) {
                                recalcul();
                            } else {
                                showDialog("Veuillez vérifier votre  mot de passe ");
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

                // Connectivity and authentication failures get the connection hint; timeouts and
                // server errors get the generic message.
                if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError)
                    showDialog("Veuillez vérifier votre connexion internet");
                else {
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }


            }
        }) {
            // Called by Volley when the request is sent, so the timestamp is taken at send time.
            // If any encryption inside the try throws, the remaining values stay "" and the
            // timestamp is cleared.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String ts = String.valueOf(System.currentTimeMillis());
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);

                String codeCanal = getResources().getString(R.string.code_canal);
                String typeCanal = getResources().getString(R.string.type_canal);
                // The device's ANDROID_ID is sent, encrypted, as the terminal code.
                String device_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                String codeApplication = getResources().getString(R.string.password);

                // These two are encrypted outside the try, so a failure here is not caught by the
                // fallback below.
                String codeabonnec = RSA.encryptRSAversion2(codeabonne, pk, pr);
                String idSessionc = RSA.encryptRSAversion2(session, pk, pr);
                String encryptedTypeCanal, encryptedCodeTerminal, encryptedIp, encryptedParms, encryptedCodeCanal, encryptedPassword;
                encryptedTypeCanal = "";
                encryptedCodeTerminal = "";
                encryptedIp = "";
                encryptedParms = "";
                encryptedCodeCanal = "";
                encryptedPassword = "";
                try {
                    encryptedTypeCanal = RSA.encryptRSAversion2(typeCanal, pk, pr);
                    encryptedCodeTerminal = RSA.encryptRSAversion2(device_id, pk, pr);
                    encryptedIp = RSA.encryptRSAversion2(ip, pk, pr);
                    encryptedParms = RSA.encryptRSAversion2("", pk, pr);
                    encryptedCodeCanal = RSA.encryptRSAversion2(codeCanal, pk, pr);
                    encryptedPassword = RSA.encryptRSAversion2(codeApplication, pk, pr);
                    ts = RSA.encryptRSAversion2(ts, pk, pr);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ts = "";
                }
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");

                headers.put("CodeCanal", encryptedCodeCanal);
                headers.put("CodeAbonne", codeabonnec);
                headers.put("password", encryptedPassword);
                headers.put("IDSession", idSessionc);
                headers.put("AdresseIp", encryptedIp);
                headers.put("TypeCanal", encryptedTypeCanal);
                // This request sends Parms as a literal empty string and ignores encryptedParms.
                headers.put("Parms", "");
                headers.put("TimeStamp", ts);
                headers.put("CodeTerminal", encryptedCodeTerminal);

                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Only logs the response headers; parsing is left to StringRequest.
                Log.i("dssd", "parseNetworkResponse: " + response.headers.toString());
                return super.parseNetworkResponse(response);
            }
        };
        // 50000 ms timeout and zero retries, so the password check is sent once and a timeout goes
        // straight to the error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
        // Shown after queueing; Volley delivers callbacks on the main thread, which is busy here,
        // so the dialog exists before a callback dismisses it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Sends the PIN recalculation for the card chosen earlier, using the same encrypted headers as
     * the password check, and shows the server's responsetext.
     */
    public void recalcul() {

        String url = getResources().getString(R.string.url_server) + "resources/Carte/recalculCarte";
        JSONObject postparams = new JSONObject();
        try {
            // Unused limit, pin and gsm fields are sent as empty strings, not left out.
            postparams.put("idcl", codeab);
            postparams.put("numCarte", num);
            postparams.put("action", "RECALCULE");
            postparams.put("plafondDab", "");
            postparams.put("plafondInternet", "");
            postparams.put("plafondTpe", "");
            postparams.put("pin", "");
            postparams.put("gsm", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null request object is passed to JsonObjectRequest, so this string, returned by
        // getBody, is the real POST body.
        final String requestBody = postparams.toString();

        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) return;

                        Log.i("fdfd", "onResponse: " + response.toString());
                        progressDialog.dismiss();
                        try {

                            // Without a "message" key the progress dialog closes and no dialog
                            // follows.
                            if (response.has("message")) {
                                String result = response.getString("message");
                                // Both outcomes show the server's responsetext in the blocking
                                // dialog, so success and refusal both return the user to the
                                // previous screen.
                                if (result.matches("OK")) {
                                    showDialogBlock(response.getString("responsetext"));
                                } else {
                                    showDialogBlock(response.getString("responsetext"));

                                }
                            }

                        } catch (JSONException exception) {
                            exception.printStackTrace();
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is dismissed before the detachment check, unlike in the
                // password check.
                progressDialog.dismiss();
                if (getActivity() == null) {
                    return;
                }

                if (error != null) {
                    Log.i("bvvv", "onErrorResponse: " + error.getMessage());

                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError)
                        showDialog("Veuillez vérifier votre connexion internet");

                    else if (error.networkResponse != null) {
                        // 408 is handled as a timeout and 504 as an expired session; both return
                        // early so the generic message is not shown as well.
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        } else if (statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        } else {
                            if (error.networkResponse.headers != null) {
                                // The session-state header is decrypted with the private key; any
                                // value other than exactly "0" is treated as an expired session,
                                // and "0" falls through to the generic message.
                                if (error.networkResponse.headers.containsKey("EtatSession")) {
                                    if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), pr).matches("0")) {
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
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }
                    } else {
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String ts = String.valueOf(System.currentTimeMillis());
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);

                String codeCanal = getResources().getString(R.string.code_canal);
                String typeCanal = getResources().getString(R.string.type_canal);
                String device_id = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String codeApplication = getResources().getString(R.string.password);


                // Same header set as the password check, except that Parms is the encrypted empty
                // string.
                String codeabonnec = RSA.encryptRSAversion2(codeabonne, pk, pr);
                String idSessionc = RSA.encryptRSAversion2(session, pk, pr);
                String encryptedTypeCanal, encryptedCodeTerminal, encryptedIp, encryptedParms, encryptedCodeCanal, encryptedPassword;
                encryptedTypeCanal = "";
                encryptedCodeTerminal = "";
                encryptedIp = "";
                encryptedParms = "";
                encryptedCodeCanal = "";
                encryptedPassword = "";
                try {
                    encryptedTypeCanal = RSA.encryptRSAversion2(typeCanal, pk, pr);
                    encryptedCodeTerminal = RSA.encryptRSAversion2(device_id, pk, pr);
                    encryptedIp = RSA.encryptRSAversion2(ip, pk, pr);
                    encryptedParms = RSA.encryptRSAversion2("", pk, pr);
                    encryptedCodeCanal = RSA.encryptRSAversion2(codeCanal, pk, pr);
                    encryptedPassword = RSA.encryptRSAversion2(codeApplication, pk, pr);
                    ts = RSA.encryptRSAversion2(ts, pk, pr);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ts = "";
                }
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");

                headers.put("CodeCanal", encryptedCodeCanal);
                headers.put("CodeAbonne", codeabonnec);
                headers.put("password", encryptedPassword);
                headers.put("IDSession", idSessionc);
                headers.put("AdresseIp", encryptedIp);
                headers.put("TypeCanal", encryptedTypeCanal);
                headers.put("Parms", encryptedParms);
                headers.put("TimeStamp", ts);
                headers.put("CodeTerminal", encryptedCodeTerminal);

                return headers;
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

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }
        };
        // No retries, so a slow answer is never answered by a second recalculation request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
        // This dialog uses the loading text, unlike the password check's connection text.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
}
