/*
 * Shows the outcome message of a transfer request and lets the user submit it as a configured
 * transfer to the server. onCreateView copies the beneficiary and amount details from the fragment
 * arguments and the subscriber code and session from shared preferences into fields, then wires
 * the layout's click to virement. virement builds a JSON body from those fields, posts it through
 * the shared Volley queue with RSA-encrypted identification headers, and shows a blocking progress
 * dialog until the response or error callback dismisses it. The callbacks choose between the
 * dialog helpers: success unwinds the back stack, session problems restart at login, and other
 * failures show a message.
 */
package fragments;

import android.app.ProgressDialog;
import android.provider.Settings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class success_demande_virement extends Fragment {
    /**
     * Clickable area whose tap sends the transfer; the view with id msg shows the message passed
     * in by the previous screen.
     */
    LinearLayout virementLayout ;
    TextView messageView;

    /**
     * Fetched from RSA when the view is created; both keys are passed to every header encryption
     * and the private key also decrypts the EtatSession response header.
     */
    PublicKey publicKey ;
    PrivateKey privateKey ;
    /**
     * The empty defaults are replaced in onCreateView by Bundle.getString, which yields null for a
     * missing key, so a field can end up null.
     */
    String nom_benif="" ;
    String bic_benif="";
    String banque_benif="";
    String rib_benif="";
    String iban_benif="";
    String datevirement="" ;
    String rib="" ;
    String complement="" ;
    String mtf ="" ;
    String montant="" ;
    String devise ="" ;
    /**
     * Subscriber code and session id, read from the "abonne" preferences with "" as default; they
     * are encrypted again into headers on every request.
     */
    String  code="" ;
    String  session="";
    String message ="";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.success_demande_virement, container, false);
        // The toolbar belongs to the host activity, so the cast requires this fragment to be
        // hosted by DashbordActivity or it throws ClassCastException.
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar = toolbar.findViewById(R.id.title_toolbar);
        title_toolbar.setText("");

        virementLayout = view.findViewById(R.id.virementenregistrer);
        messageView = view.findViewById(R.id.msg);
        SharedPreferences getprefs = getActivity().getSharedPreferences("abonne", DashbordActivity.MODE_PRIVATE);
        code = getprefs.getString("CodeAbonne", "");
        session = getprefs.getString("IDSession", "");
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        // getArguments must be non-null here; the calling screen has to supply every key below,
        // including reference, which is stored as complement.
        Bundle bundle = this.getArguments();
        this.nom_benif = bundle.getString("nom_benif");
        this.bic_benif = bundle.getString("bic_benif");
        this.banque_benif = bundle.getString("banque_benif");
        this.rib_benif = bundle.getString("rib_benif");
        this.iban_benif = bundle.getString("iban_benif");
        this.rib = bundle.getString("rib");
        this.complement = bundle.getString("reference");
        this.mtf = bundle.getString("mtf");
        this.montant = bundle.getString("montant");
        this.devise = bundle.getString("devise");
        this.message = bundle.getString("message");
        messageView.setText(message);
        // Each tap starts a new request; the non-cancelable progress dialog shown by virement
        // covers the screen until a callback dismisses it.
        virementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                virement() ;
            }
        });


        return view ;
    }
    @Override
    public void onResume() {
        // The title is cleared again on resume because other fragments sharing the activity
        // toolbar may have set it while this one was in the back stack.
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar = toolbar.findViewById(R.id.title_toolbar);
        title_toolbar.setText("");
    }
    /**
     * Used for HTTP 504 and for a non-zero EtatSession header: OK opens LoginActivity and finishes
     * the current activity, so the user must log in again.
     */
    public void dialogueSession(){
        IOSDialog.Builder builder =new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent  = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();

            }
        });
        builder.show();
    }
    /**
     * Success dialog; OK pops four back-stack entries, returning past this screen and the three
     * entries beneath it.
     */
    public void showDialogBack (String msg){
        IOSDialog.Builder builder =new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
            }
        });
        builder.show();
    }
    /**
     * Used only for HTTP 408; same navigation to LoginActivity as dialogueSession, with a timeout
     * message.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder builder =new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent  = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();
    }
    /**
     * Informational dialog whose OK only closes it, leaving the user on this screen.
     */
    public void showDialog (String msg){
        IOSDialog.Builder builder =new IOSDialog.Builder(getContext());

        builder.setMessage(msg);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        builder.show();

    }
    /**
     * Created after the request is queued; Volley delivers callbacks on the main thread, so a
     * response cannot be handled before show() has run in this same call.
     */
    ProgressDialog progressDialog;
    public void virement  () {
        final String url = getResources().getString(R.string.url_server) + "resources/Virement/virementConfigure";
        JSONObject jsonBody = new JSONObject();
        try {
            // The transfer date is today's device date formatted as year-month-day; it is stored
            // in datevirement and sent as DATETEMPLATE.
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            this.datevirement = sdf.format(date);
            // IDTEMPLATE and CANALTEMPLATE are sent as empty strings; the other keys take the
            // argument values, and org.json's put with a null value omits the key instead of
            // storing null.
            jsonBody.put("IDTEMPLATE", "");
            jsonBody.put("IDCLIENT", this.code);
            jsonBody.put("RIBDEBIT", this.rib);
            jsonBody.put("NOMBENEFICIAIRE", nom_benif);
            jsonBody.put("RIBBENEFICIAIRE", rib_benif);
            jsonBody.put("IBANBENEFICIAIRE", iban_benif);
            jsonBody.put("BICBANKBENEFICIAIRE", bic_benif);
            jsonBody.put("BANKBENEFICIAIRE", banque_benif);
            jsonBody.put("MOTIF", mtf);
            jsonBody.put("REFERENCE", complement);
            jsonBody.put("MONTANT", montant);
            jsonBody.put("DEVISE", devise);
            jsonBody.put("DATETEMPLATE", datevirement);
            jsonBody.put("CANALTEMPLATE", "");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        // Serialized once here; getBody below returns these bytes because the request is
        // constructed with a null JSON body.
        final String requestBody = jsonBody.toString();

        Log.i("req", "virement");
        // The queue comes from LoginActivity so all screens share one RequestQueue.
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response can arrive after the fragment is detached; without this check
                // getContext and getFragmentManager in the dialogs would fail.
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse: " + response.toString());
                progressDialog.dismiss();
                try {

                    String result = response.getString("message");
                    // matches is a full-string regex match, so only exactly "OK" counts as
                    // success; any other value shows responsetext and keeps the user here.
                    if (result.matches("OK")) {
                        showDialogBack( response.getString("responsetext") );
                    } else {

                        showDialog( response.getString("responsetext") );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Also reached when message or responsetext is absent from the response JSON.
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detached-fragment guard as in onResponse, placed before the progress dialog
                // is touched.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null ) {
                    // If error were null, the progress dialog would already be dismissed and no
                    // message shown.
                    Log.i("ccxcx", "onErrorResponse: " + error.getMessage());
                    // This returns, so the status checks below do not run even if the error
                    // also carries a response.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    NetworkResponse networkResponse = error.networkResponse;
                    // Checked in order: 408 leads to the timeout dialog, 504 to the session
                    // dialog, otherwise the EtatSession header decides.
                    if (error.networkResponse != null) {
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
                        } else {

                            if (networkResponse.headers != null) {
                                if (networkResponse.headers.containsKey("EtatSession") == true) {
                                    // The header value is RSA-decrypted with the fragment's
                                    // private key; any plaintext other than exactly "0" is treated
                                    // as an invalid session, for example "1" sends the user to
                                    // login.
                                    if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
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
                        }
                        // Shown for every other error with a response; the 408, 504 and session
                        // cases return above, so it never appears with their dialogs.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }

                }
            }
        }) {

            // Rebuilt by Volley each time it asks for headers, so the timestamp is the send time
            // in milliseconds, encrypted like the other values.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();


                String timestamp = String.valueOf(System.currentTimeMillis());
                // The IP address and the ANDROID_ID below identify the device to the server in
                // AdresseIp and CodeTerminal.
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);
                String codeCanal = getResources().getString(R.string.code_canal);
                String typeCanal = getResources().getString(R.string.type_canal);
                String password = getResources().getString(R.string.password);
                // These two encryptions sit outside the try, so an exception from them is not
                // caught here and propagates out of getHeaders.
                String _code  = RSA.encryptRSAversion2(code,publicKey,privateKey );
                String _session  = RSA.encryptRSAversion2(session,publicKey,privateKey );
                // Header values are RSA-encrypted; on failure the remaining ones stay empty
                String _typeCanal = "";
                String _codeTerminal= "";
                String _ip = "";
                String _codeCanal = "";
                String _password="";
                String _timestamp = "";
                try {
                    _typeCanal = RSA.encryptRSAversion2(typeCanal,publicKey,privateKey );
                    _codeTerminal= RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID),publicKey,privateKey );
                    _ip = RSA.encryptRSAversion2(ip,publicKey,privateKey );
                    RSA.encryptRSAversion2("",publicKey,privateKey );
                    _codeCanal = RSA.encryptRSAversion2(codeCanal,publicKey,privateKey );
                    _password = RSA.encryptRSAversion2(password,publicKey,privateKey );
                    _timestamp = RSA.encryptRSAversion2(timestamp,publicKey,privateKey );
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Content-Type is forced to JSON because the body bytes come from getBody rather
                // than from the request's own JSON object.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", _codeCanal );
                headers.put("CodeAbonne", _code);
                headers.put("password", _password);
                headers.put("IDSession", _session);
                headers.put("AdresseIp", _ip);
                headers.put("TypeCanal", _typeCanal);
                // Parms is always sent empty and unencrypted, unlike the other identification
                // headers.
                headers.put("Parms", "");
                headers.put("TimeStamp", _timestamp);
                headers.put("CodeTerminal", _codeTerminal);
                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    // requestBody is never null at this point, since toString on a JSONObject
                    // returns text, so the null branch does not occur here.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };
        // A single attempt of 50 s: a retry would send the same POST body again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
        // Not cancelable, so the user cannot dismiss it by back or outside tap; only onResponse or
        // onErrorResponse closes it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
