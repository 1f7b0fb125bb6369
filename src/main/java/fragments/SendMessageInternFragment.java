/*
 * Lets a signed-in subscriber pick a subject from a fixed spinner and send a free-text message to
 * the server as a JSON POST through Volley. onCreateView reads the subscriber code and session id
 * from the "abonne" preferences and loads the RSA key pair. It also wires the spinner, whose
 * listener stores the chosen subject title in suj, and the send button, which refuses to post
 * until both suj and the message text are filled. Each request carries RSA-encrypted headers and
 * shows a non-cancelable progress dialog until a callback dismisses it. The reply or error is then
 * mapped to a success, error, timeout or session-expired dialog, and the last two send the user
 * back to LoginActivity.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Places;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * Must be hosted by DashbordActivity, because onCreateView and onResume cast getActivity() to that
 * type to reach its toolbar; any other host throws ClassCastException there.
 */
public class SendMessageInternFragment extends Fragment {

    Spinner sujetSpinner ;
    /**
     * Subject choices shown in the spinner; the list index equals each entry's id, and entry 0 is
     * a prompt that the adapter disables and greys out.
     */
    List<Places> sujetList ;
    EditText message ;
    Button envoyer ;
    /**
     * Title of the chosen subject, sent as objMessage; it stays empty until an item past position
     * 0 is selected, and the send button shows the missing-fields dialog while it is empty.
     */
    String suj = "";
    /**
     * Assigned only after a request is queued; the response and error listeners and
     * parseNetworkResponse all dismiss it, so they rely on the click handler having created it.
     */
    ProgressDialog progressDialog ;
    /**
     * Used together with privateKey to encrypt every outgoing header value; privateKey alone also
     * decrypts the EtatSession response header.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * Read from shared preferences in onCreateView; a missing entry becomes the empty string and
     * is still encrypted and sent.
     */
    String session ;
    String code , type ;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.send_message_interne_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        // Credentials are read once per view creation, so later preference changes are not seen by
        // sends from this view.
        SharedPreferences sharedpreferences =  getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code= sharedpreferences.getString("CodeAbonne", "");
        session = sharedpreferences.getString("IDSession", "");
        message = view.findViewById(R.id.message);
        sujetList = new ArrayList<>();
        sujetSpinner = view.findViewById(R.id.sujetSpinner) ;
        // Position 0 is the "Objet" prompt; the selection listener keeps only the title of the
        // chosen entry, so the ids here are not sent.
        sujetList.add(0, new Places("0", "Objet"));
        sujetList.add(1, new Places("1", "CCP"));
        sujetList.add(2, new Places("2", "MyPost"));
        sujetList.add(3, new Places("3", "EPARGNE"));
        sujetList.add(4, new Places("4", "SICAV"));
        sujetList.add(5, new Places("5", "MONÉTIQUE"));
        sujetList.add(6, new Places("6", "MANDAT"));
        sujetList.add(7, new Places("7", "ASSURANCE"));
        sujetList.add(8, new Places("8", "D17"));
        sujetList.add(9, new Places("9", "COURRIER"));
        sujetList.add(10, new Places("10", "COLIS"));
        sujetList.add(11, new Places("11", "E-COMMERCE"));
        sujetList.add(12, new Places("12", "FACTURE"));
        sujetList.add(13, new Places("13", "AUTRE SERVICE"));
        // Fetched once and reused by every request built from this view, both for header
        // encryption and response decryption.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView mTitle = toolbar.findViewById(R.id.title_toolbar);
        mTitle.setText("Nouveau message");

        envoyer =view.findViewById(R.id.envoyer);
        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.matches("") is true only for an empty string, so a message made only of
                // spaces passes this check.
                if(suj.matches("")||message.getText().toString().matches("")){
                    showDialog("Veuillez saisir tous les informations");
                }else {
                    String url =  getResources().getString(R.string.url_server) + "resources/Messagerie/sendMessage";
                    JSONObject jsonObject = new JSONObject();
                    Calendar calendar = Calendar.getInstance();
                    Date date1 = calendar.getTime();
                    // Formats the current day in the device's default time zone as two-digit day,
                    // two-digit month and four-digit year separated by slashes.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    String strDate = sdf.format(date1);
                    try {
                        // Only the client code, subject, text and date carry data; the id and the
                        // response, responder, response-date and state fields go out as empty
                        // strings.
                        jsonObject.put("idcl", code);
                        jsonObject.put("idMessage", "");
                        jsonObject.put("objMessage", suj);
                        jsonObject.put("textMessage", message.getText().toString());
                        jsonObject.put("dateMessage", strDate);
                        jsonObject.put("responseMessage", "");
                        jsonObject.put("responderMessage", "");
                        jsonObject.put("responsedateMessage", "");
                        jsonObject.put("etatMessage", "");
                        Log.i("fddf", "onClick: "+jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final String requestBody = jsonObject.toString();
                    // The queue comes from LoginActivity instead of being created per click, so
                    // every send shares it.
                    RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The reply can arrive after the fragment is detached; returning early
                            // avoids getResources and showDialog on a missing activity.
                            if (getActivity() == null) return;
                            Log.i("dsdssd", "onResponse: "+response);
                            progressDialog.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String message = jsonObject.getString("message");
                                // Success is recognized only when the "message" field contains
                                // "OK-"; any other value shows the generic error, and a reply that
                                // is not JSON or lacks the field lands in the catch below with the
                                // same dialog.
                                if (message.contains("OK-")) {
                                    // Uses the blocking dialog, whose OK goes back and closes this
                                    // form after a successful send.
                                    showDialogBlock("Votre message est envoyée avec succès");
                                } else {
                                    showDialog(getResources().getString(R.string.error));

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showDialog(getResources().getString(R.string.error));
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                            progressDialog.dismiss();
                            if (error != null) {
                                // Connectivity and authentication failures are checked first and
                                // share one message, so these error types never reach the
                                // status-code branches.
                                if ((error instanceof NetworkError) || (error instanceof AuthFailureError) || (error instanceof NoConnectionError)) {
                                    showDialog("Veuillez vérifier votre connexion internet");
                                }

                                else if (error.networkResponse != null) {
                                    // A 408 status shows the timeout dialog and a 504 shows the
                                    // session-expired dialog; both route to LoginActivity when OK
                                    // is pressed.
                                    if (error.networkResponse.statusCode == 408) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogueTimeout();
                                            }
                                        });
                                    } else if (error.networkResponse != null && error.networkResponse.statusCode == 504) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogueSession();
                                            }
                                        });
                                    } else if (error.networkResponse != null && error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")
                                            && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogueSession();
                                            }
                                        });
                                    } else {
                                        // Any other failure that has a network response gets this
                                        // generic unavailable-service message.
                                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                                    }

                                }
                            }
                        }
                    }) {
                        // Every header value is RSA-encrypted; values not reached after a failure stay empty.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {

                            HashMap<String, String> params = new HashMap<String, String>();
                            // Milliseconds since the epoch, computed each time getHeaders runs, so
                            // each request carries its own timestamp.
                            String timestamp = String.valueOf(System.currentTimeMillis());
                            String codeCanal = getResources().getString(R.string.code_canal);
                            String password = getResources().getString(R.string.password);
                            String typeCanal = getResources().getString(R.string.type_canal);
                            String ip = LoginActivity.getLocalIpAddress() ;
                            Log.i("ip", "getHeaders: "+ip);
                            // The device's ANDROID_ID is sent as the terminal code in the
                            // CodeTerminal header.
                            String idTerminale = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            String encript_code = "";
                            String encript_session = "";
                            String encript_parms="";
                            String encript_CodeCanal = "";
                            String encript_password = "";
                            String encript_Timestamp = "";
                            String parms= "";
                            String encript_typecanal = "" ;
                            String encript_ip = "" ;
                            String encript_idTerminale = "";
                            // These two calls sit outside the try block, so an exception from them
                            // leaves getHeaders instead of leaving their headers empty.
                            encript_code =  RSA.encryptRSAversion2(code, publicKey, privateKey);
                            encript_session = RSA.encryptRSAversion2(session, publicKey, privateKey);
                            try {
                                encript_typecanal= RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                                encript_idTerminale = RSA.encryptRSAversion2(idTerminale, publicKey, privateKey);
                                encript_ip= RSA.encryptRSAversion2(ip, publicKey, privateKey);
                                encript_parms = RSA.encryptRSAversion2(parms, publicKey, privateKey);
                                encript_CodeCanal = RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                                encript_password = RSA.encryptRSAversion2(password, publicKey, privateKey);
                                encript_Timestamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Content-Type is given as a plain header; the JSON body itself comes
                            // from getBody.
                            params.put("Content-Type", "application/json");
                            params.put("cache-control", "no-cache");
                            params.put("CodeCanal",encript_CodeCanal);
                            params.put("CodeAbonne", encript_code);
                            params.put("password",encript_password);
                            params.put("IDSession",encript_session);
                            params.put("AdresseIp", encript_ip);
                            params.put("TypeCanal", encript_typecanal);
                            params.put("Parms", encript_parms);
                            params.put("TimeStamp", encript_Timestamp);
                            params.put("CodeTerminal", encript_idTerminale);
                            return params;
                        }

                        @Override
                        public byte[] getBody() {
                            String requestBodys = null;

                            try {
                                // requestBody is the JSON text captured when the button was
                                // clicked; it is returned as UTF-8 bytes.
                                requestBodys = requestBody == null ? null : requestBody;
                                return requestBodys == null ? null : requestBody.getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                // Reports the encoding failure through Volley's log and sends no
                                // body.
                                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                                return null;
                            }
                        }
                        @Override
                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                            // Runs on a Volley worker thread, hence runOnUiThread for the dialog;
                            // a decrypted EtatSession other than "0" turns an HTTP success into an
                            // error before onResponse runs.
                            if (!RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey).matches("0") ) {
                                progressDialog.dismiss();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                // This error reaches onErrorResponse, but a bare VolleyError
                                // matches none of its types and has no network response, so only
                                // the session dialog shown here appears.
                                return Response.error(new VolleyError());
                            }
                            return super.parseNetworkResponse(response);
                        }
                    };
                    // Allows 50,000 ms per attempt with zero retries, so the POST is made once and
                    // a slow server cannot cause the message to be submitted twice.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    requestQueue.add(stringRequest);
                    // Volley delivers onResponse and onErrorResponse on the main thread, so they
                    // run only after this click handler returns and progressDialog is set.
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage(getResources().getString(R.string.loading));
                    // Not cancelable, so the user cannot leave the wait or send again while the
                    // request is in flight.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

            }
        });

        ArrayAdapter<Places> arrayAdapter = new ArrayAdapter<Places>(
                getContext(),
                R.layout.spinner_item,
                sujetList
        ){
            // Returning false for position 0 keeps the "Objet" prompt from being picked in the
            // dropdown.
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                // The prompt row is drawn grey and real subjects black, matching the disabled
                // state from isEnabled.
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        // The dropdown rows use the same layout as the closed spinner, so getDropDownView can cast
        // each row to a TextView.
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        sujetSpinner.setAdapter(arrayAdapter);
        sujetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // Also fires for the initial position 0 when the adapter is set; in that case only
                // the grey colour below applies and suj keeps its value.
                Places sujet = (Places) parent.getItemAtPosition(position);
                sujet.getId();
                String selectedItemText = sujet.getTitle();
                parent.getSelectedItemPosition();
                ((TextView) sujetSpinner.getSelectedView()).setTextColor(Color.GRAY);
                // Only positions past the prompt update suj, so once a subject is chosen suj keeps
                // a title until the view is rebuilt.
                if(position>0) {
                    ((TextView) sujetSpinner.getSelectedView()).setTextColor(Color.BLACK);
                    suj =selectedItemText ;
                    Log.i("dfsfdfd", "onItemSelected: "+type);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        return view ;


    }
    /**
     * Cancelable message dialog whose OK button only closes it, leaving the form as it was for
     * another attempt.
     */
    public void showDialog(String message) {

        final IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();

    }
    /**
     * Non-cancelable dialog whose OK triggers the host activity's back handling, which leaves this
     * screen.
     */
    public void showDialogBlock(String message) {

        final IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getActivity().onBackPressed();
            }
        });
        builder.show();

    }

    /**
     * The toolbar belongs to the host activity and is shared, so the title is set again each time
     * this fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView mTitle = toolbar.findViewById(R.id.title_toolbar);
        mTitle.setText("Nouveau message");
    }
    /**
     * OK starts LoginActivity and finishes the host activity, so the user must sign in again to
     * return.
     */
    public void dialogueSession(){

        final IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent (getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();

    }
    /**
     * Same flow as dialogueSession with a timeout message; the error listener shows it for HTTP
     * 408 responses.
     */
    public void dialogueTimeout(){
        final IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent (getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();
    }

}
