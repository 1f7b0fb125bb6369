/*
 * Runs the phone-verification step of a subscription order: the user types an SMS code, the server
 * checks it, and only then is the order itself submitted. onCreateView loads the subscriber code
 * and session from the "abonne" preferences and the order values from the fragment arguments. The
 * next button calls Activation, whose GET continues only when the reply's message is exactly "OK",
 * and valider then POSTs the order as JSON. Both requests send the same family of headers, each
 * value passed through RSA.encryptRSAversion2 with the key pair read in onCreateView, and they
 * share one progress dialog field and one error-routing pattern. Status 408 or 504, or an
 * EtatSession header that does not decode to "0", sends the user to the login screen through the
 * dialog helpers.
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

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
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

/**
 * Must be hosted by DashbordActivity, because onCreateView and onResume both cast the host to that
 * class to reach the toolbar; any other host throws ClassCastException.
 */
public class verifSmsSouscription extends Fragment {
    Button suivant, annuler;
    EditText code;
    /**
     * Each request method creates a new dialog right after queuing its request, and the callbacks
     * dismiss it; a later request replaces the reference, so only the latest dialog is reachable.
     */
    ProgressDialog progressDialog;
    /**
     * The empty-string defaults remain only when no arguments bundle is given; with a bundle, a
     * missing key makes the field null, and valider's total.replaceAll then throws
     * NullPointerException.
     */
    String codeabonne = "", session = "",total="",nbr="",rib="",compte="",devise="";
    /**
     * pk and pr are read from RSA once in onCreateView; pk is only passed to encryptRSAversion2,
     * while pr is also used to decode the EtatSession header in every error and response check.
     */
    PublicKey pk;
    PrivateKey pr;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.verif_sms_placement, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        // The toolbar belongs to the activity layout rather than this fragment's view, so it is
        // looked up through the activity.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView titre =
                toolbar.findViewById(R.id.title_toolbar);
        titre.setText(" Vérification téléphone");

        suivant = view.findViewById(R.id.suivant1);
        annuler = view.findViewById(R.id.annuler);

        code = view.findViewById(R.id.code);

        // Both values are "" when the preferences hold no login data; they are sent, after the RSA
        // call, as the CodeAbonne and IDSession headers, and codeabonne also fills IDCLIENT in the
        // order body.
        SharedPreferences prefs = getContext().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        codeabonne = prefs.getString("CodeAbonne", "");
        session = prefs.getString("IDSession", "");
        // rib, nbr, compte, total and devise are only stored here; valider is their sole reader
        // and writes them into the order JSON.
        Bundle bundle = getArguments();
        if (bundle != null) {
            rib = bundle.getString("rib");
            nbr = bundle.getString("nbr");
            compte= bundle.getString("compte");
            total = bundle.getString("total");
            devise= bundle.getString("devise");
        }

        pk = RSA.getPublicKey();
        pr = RSA.getPrivateKey();
        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // String.matches("") is true only for an empty string, so a code made of a single
                // space passes this check and is sent.
                if (code.getText().toString().matches(""))
                    showDialog(getResources().getString(R.string.required));
                else {
                    // Activation shows a non-cancelable progress dialog, which stops further taps
                    // until a reply or error dismisses it.
                    Activation();
                }
            }
        });
        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two pops leave both this verification screen and the back-stack entry beneath
                // it; each popBackStack call is queued and carried out asynchronously by the
                // FragmentManager.
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // Re-applies the title whenever the fragment returns to the foreground, because the title
        // is a single view in the activity and text set on it elsewhere stays until reset here.
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView titre =
                toolbar.findViewById(R.id.title_toolbar);
        titre.setText(" Vérification téléphone");

    }

    /**
     * Sends the typed code as the last path segment of a GET, so it travels in the URL and, after
     * the RSA call, in the Parms header. The progress dialog is built after queue.add but still
     * before any listener runs: Volley posts listeners to the main thread, and this method holds
     * that thread until the dialog is shown.
     */
    void Activation() {

        String url = getResources().getString(R.string.url_server) + "resources/Abonne/activationSMS/" + code.getText().toString();
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        StringRequest activationRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply can arrive after the fragment is detached; getActivity() is then
                        // null, and returning here keeps the dialog helpers from using a missing
                        // context.
                        if (getActivity() == null) return;

                        Log.i("sdds", "onResponse: " + response);
                        progressDialog.dismiss();
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);

                            // matches treats "OK" as a regular expression over the whole value, so
                            // only the exact text OK continues; "OK " or "ok" counts as an invalid
                            // code. A missing message key throws JSONException and shows the
                            // unavailable-service dialog instead.
                            if (jsonObject.getString("message").matches("OK")) {

                             // valider opens its own progress dialog, replacing the field's
                             // reference after the one above has been dismissed.
                             valider();

                            } else {
                                progressDialog.dismiss();
                                showDialog("Le code SMS n'est pas valide. Veuillez vérifier le code saisie ");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }


                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();

                        if (error != null) {

                            // In Volley, NoConnectionError is a subclass of NetworkError, so the
                            // first test already covers it; AuthFailureError is a separate type
                            // and gets the same connection message.
                            if (error instanceof NetworkError || (error instanceof AuthFailureError) || (error instanceof NoConnectionError)) {
                                showDialog("Veuillez vérifier votre connexion internet");
                                return;

                            }
                            // Only errors that carry an HTTP response go further; when
                            // networkResponse is null, as with a Volley TimeoutError after the
                            // 50-second limit, nothing is shown beyond dismissing the progress
                            // dialog.
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                // Checked in order 408, 504, then the EtatSession header; the
                                // first match shows its dialog and returns. A 500 whose
                                // EtatSession decodes to "0", or that has no such header, falls
                                // through to the generic unavailable message.
                                if (networkResponse.statusCode == 408) {
                                    // The error listener already runs on the main thread, where
                                    // runOnUiThread executes the Runnable at once.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogueTimeout();


                                        }
                                    });
                                    return;
                                } else if (networkResponse.statusCode == 504) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;

                                } else if (error.networkResponse.headers != null) {
                                    if (error.networkResponse.headers.containsKey("EtatSession")) {
                                        // Any decoded value other than exactly "0" is treated as
                                        // an expired session.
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

                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String codeabonnecanal = getResources().getString(R.string.code_canal);
                String passwordString = getResources().getString(R.string.password);
                String typecanal = getResources().getString(R.string.type_canal);
                String timestamp = String.valueOf(System.currentTimeMillis());
                String paramsString = code.getText().toString();
                String ipAddress = "";
                String androidId = "";
                ipAddress = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ipAddress);
                androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                String encryptedIp = "";
                String password = "";
                String canal = "";
                String encryptedCode = "";
                String TimeStamp = "";
                String TypeCanal = "";
                String codeterminal = "";

                // These two calls sit outside the try, so an exception from them escapes
                // getHeaders. The calls inside the try stop at the first exception and leave that
                // value and every later one as "": a failure on the IP keeps the code, canal,
                // password and timestamp headers empty.
                String codea = RSA.encryptRSAversion2(codeabonne, pk, pr);
                String encryptedSession = RSA.encryptRSAversion2(session, pk, pr);

                try {
                    TypeCanal = RSA.encryptRSAversion2(typecanal, pk, pr);
                    codeterminal = RSA.encryptRSAversion2(androidId, pk, pr);
                    encryptedIp = RSA.encryptRSAversion2(ipAddress, pk, pr);
                    encryptedCode = RSA.encryptRSAversion2(paramsString, pk, pr);
                    canal = RSA.encryptRSAversion2(codeabonnecanal, pk, pr);
                    password = RSA.encryptRSAversion2(passwordString, pk, pr);
                    TimeStamp = RSA.encryptRSAversion2(timestamp, pk, pr);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // In this request Parms carries the SMS code; valider sends the code under otp
                // instead and leaves Parms empty.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", canal);
                headers.put("CodeAbonne", codea);
                headers.put("password", password);
                headers.put("IDSession", encryptedSession);
                headers.put("AdresseIp", encryptedIp);
                headers.put("TypeCanal", TypeCanal);
                headers.put("Parms", encryptedCode);
                headers.put("TimeStamp", TimeStamp);
                headers.put("CodeTerminal", codeterminal);

                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Delegates unchanged, so unlike valider, this request does not check EtatSession
                // on successful replies.
                return super.parseNetworkResponse(response);
            }
        };
        // A 50000 ms timeout with zero retries means the GET is attempted once; without retries
        // the backoff multiplier has no effect.
        activationRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(activationRequest);


        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showDialogBack(String msg) {
        // Unlike showDialog, the OK button here runs the activity's back handling and so leaves
        // this screen.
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
     * Both session dialogs start LoginActivity and finish the hosting activity, so the user cannot
     * come back to the dashboard with the back button.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();

            }
        });
        builder.show();
    }

    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();

            }
        });
        builder.show();

    }

    /**
     * Closes only itself; the user stays on this screen and can retype the code.
     */
    public void showDialog(String msg) {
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
    /**
     * Built with setCancelable(false); its OK handler closes it and pops two back-stack entries,
     * the same exit as the cancel button, and it is used once the order reply has arrived.
     */
    public void showDialogBlock(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });
        builder.show();
    }
    /**
     * Sends the subscription order once the SMS code has been accepted; the code serves as
     * SIGNATURETRANSACTION in the body and as the otp header. The JSON is built once into
     * requestBody, which getBody returns as UTF-8 bytes in place of the null body given to the
     * JsonObjectRequest constructor.
     */
    public void valider() {

        String url = getResources().getString(R.string.url_server) + "resources/Placement/ordreSouscription";
        final JSONObject jsonBody = new JSONObject();
        try {

            Date c = Calendar.getInstance().getTime();
            // Uses the device's default locale and time zone; the pattern gives a zero-padded day
            // and month and a four-digit year, separated by slashes.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            String formattedDate = df.format(c);

            jsonBody.put("IDTRANSACTION", "");
            jsonBody.put("IDCLIENT", codeabonne);
            // RIBCLIENT takes the "compte" argument, CPTTITRECLIENT takes "rib" and NOMTITRECLIENT
            // takes "devise"; every value comes straight from the bundle that opened this
            // fragment.
            jsonBody.put("RIBCLIENT", compte);
            jsonBody.put("CPTTITRECLIENT", rib);
            jsonBody.put("NOMTITRECLIENT", devise);
            jsonBody.put("NBRTITRETRANSACTION", nbr);
            // Removes every "TND" but no whitespace, so "150.000 TND" becomes "150.000 ".
            jsonBody.put("VLTRANSACTION", total.replaceAll("TND",""));
            jsonBody.put("TYPETRANSACTION", "Souscription");
            jsonBody.put("REFTRANSACTION", "0");
            jsonBody.put("DATETRANSACTION", formattedDate);
            jsonBody.put("SIGNATURETRANSACTION", code.getText().toString());
            jsonBody.put("ETATTRANSACTION", "EN COURS");
            jsonBody.put("CANALTRANSACTION", "");
            jsonBody.put("HASHTRANSACTION", "");

        } catch (JSONException e) {
            // Only logged; requestBody then holds whatever keys were put before the failure.
            e.printStackTrace();
        }

        // Fixed at this point, so later edits to the code field change the otp header but not
        // SIGNATURETRANSACTION.
        final String requestBody = jsonBody.toString();


        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) return;

                        Log.i("hghOTP", "onResponse: " + response.toString());

                        Log.i("hghOTP", "onResponse: fggffggf");
                        progressDialog.dismiss();

                        try {

                            // contains, unlike the matches check in Activation, accepts any
                            // message that includes OK, such as "OK_SAVED"; the success text comes
                            // from responsetext, and if that key is absent a JSONException shows
                            // the back dialog.
                            if (response.getString("message").contains("OK")) {

                                showDialogBlock(response.getString("responsetext"));
                            } else {
                                // Both branches end on the blocking dialog, so the user leaves
                                // this screen whatever message the server returns.
                                showDialogBlock(getResources().getString(R.string.error));

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showDialogBack("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }


                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();

                        if (error != null) {
                            Log.i("hghOTP", "onResponse: " + error.getMessage());
                            // Same routing as in Activation, except that the fallback uses
                            // showDialogBack, which also leaves the screen.
                            if (error instanceof NetworkError || (error instanceof AuthFailureError) || (error instanceof NoConnectionError)) {
                                showDialog("Veuillez vérifier votre connexion internet");
                                return;

                            }
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                if (networkResponse.statusCode == 408) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogueTimeout();


                                        }
                                    });
                                    return;
                                } else if (networkResponse.statusCode == 504) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;

                                } else if (error.networkResponse.headers != null) {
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
                                showDialogBack("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                            }

                        }

                    }
                }
        ) {//initialisation header
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String codeabonnecanal = getResources().getString(R.string.code_canal);
                String passwordString = getResources().getString(R.string.password);
                String typecanal = getResources().getString(R.string.type_canal);
                String paramsString = code.getText().toString();
                String ipAddress = "";
                String androidId = "";
                ipAddress = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ipAddress);
                androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                String encryptedIp = "";
                String password = "";
                String canal = "";
                String encryptedCode = "";
                String TimeStamp = "";
                String codeterminal = "";
                String codea = RSA.encryptRSAversion2(codeabonne, pk, pr);
                String encryptedSession = RSA.encryptRSAversion2(session, pk, pr);
                String TypeCanal = "";

                try {
                    TypeCanal = RSA.encryptRSAversion2(typecanal, pk, pr);
                    codeterminal = RSA.encryptRSAversion2(androidId, pk, pr);
                    encryptedIp = RSA.encryptRSAversion2(ipAddress, pk, pr);
                    RSA.encryptRSAversion2("", pk, pr);
                    canal = RSA.encryptRSAversion2(codeabonnecanal, pk, pr);
                    password = RSA.encryptRSAversion2(passwordString, pk, pr);
                    TimeStamp = RSA.encryptRSAversion2(timestamp, pk, pr);
                    // The code is sent under the otp header, while Parms goes out empty.
                    encryptedCode = RSA.encryptRSAversion2(paramsString, pk, pr);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", canal);
                headers.put("CodeAbonne", codea);
                headers.put("password", password);
                headers.put("IDSession", encryptedSession);
                headers.put("AdresseIp", encryptedIp);
                headers.put("otp", encryptedCode);
                headers.put("TypeCanal", TypeCanal);
                headers.put("Parms", "");
                headers.put("TimeStamp", TimeStamp);
                headers.put("CodeTerminal", codeterminal);

                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread before any listener, which is why the session
                // dialog is posted with runOnUiThread. When the decoded EtatSession is not exactly
                // "0", the reply becomes a VolleyError without a networkResponse, so the error
                // listener only dismisses the dialog and the session dialog remains the single
                // message.
                String etatSessionCrypte = response.headers.get("EtatSession");

                String etatsession = RSA.decryptRSAversion2(etatSessionCrypte, pr);
                if (!etatsession.matches("0")) {
                    progressDialog.dismiss();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    return Response.error(new VolleyError("EtatSession"));
                }
                // With a valid session, JsonObjectRequest parses the body into a JSONObject for
                // the listener.
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {

                try {
                    // Returns the UTF-8 bytes of the JSON captured in valider; an
                    // UnsupportedEncodingException is logged and the request gets no body.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };
        // As in Activation, this means one attempt with a 50-second timeout.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);


        // As in Activation, the dialog is shown after queuing and stays up until a listener or
        // parseNetworkResponse dismisses it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
