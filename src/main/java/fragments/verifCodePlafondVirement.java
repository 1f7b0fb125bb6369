/*
 * Runs the SMS-code step before a limit change. The user types the code, and a GET confirms it.
 * Only when that reply's message is exactly OK does the fragment send a PUT carrying the account,
 * the amount and the type Plafond. Both requests take the subscriber code and session ID from the
 * abonne preferences read in onCreateView. Both send RSA-encrypted headers built with the key pair
 * loaded there. The shared progressDialog field is shown after each request is queued and
 * dismissed by its callbacks. Both error handlers branch the same way: connection failure, 408
 * timeout, 504 or a non-zero EtatSession header for an ended session, otherwise a generic message.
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
 * Must be hosted by DashbordActivity, because onCreateView and onResume cast getActivity() to it
 * to reach its toolbar.
 */
public class verifCodePlafondVirement extends Fragment{
    Button suivant,annuler;
    EditText code;
    /**
     * codeabonne and session default to empty strings when the preferences lack them. rib and
     * montant keep their empty defaults without arguments. With arguments, they hold whatever the
     * bundle had, which is null for an absent key.
     */
    String codeabonne="",session="",montant="",rib="";
    /**
     * Reassigned by each request method, so the callbacks dismiss whichever dialog the field holds
     * when they run.
     */
    ProgressDialog progressDialog;
    /**
     * Loaded in onCreateView. pk and pr together encrypt every encrypted header value, and pr
     * alone decrypts the EtatSession header of error replies.
     */
    PublicKey pk;
    PrivateKey pr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.verif_code_virement, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView mTitle = toolbar.findViewById(R.id.title_toolbar);
        mTitle.setText(" Vérification téléphone");

        suivant=view.findViewById(R.id.suivant1);
        annuler=view.findViewById(R.id.annuler);
        code=view.findViewById(R.id.code);
        // A missing key yields an empty string, and that empty value is still encrypted and sent
        // in the request headers.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        codeabonne = sharedPreferences.getString("CodeAbonne", "");
        session = sharedPreferences.getString("IDSession", "");
        Log.i("kk", "onCreateView: "+codeabonne);

        String tlp = sharedPreferences.getString("Identification", "");
        Bundle bundle = getArguments();
        // Without arguments, plafond() later sends the empty rib and montant defaults.
        if (bundle != null) {
            rib=bundle.getString("rib");
            montant=bundle.getString("montant");
            String devise=bundle.getString("devise");
        }

        //KEYS
        pk = RSA.getPublicKey();
        pr = RSA.getPrivateKey();

        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // String.matches with an empty regex is true only for the empty string, so any
                // typed character, even a space, passes on to Activation().
                if(code.getText().toString().matches("")){
                    showDialog("Veuillez saisir tout les informations ");

                }else {
                    Activation();
                }

            }
        });

        // Removes two back-stack entries and then triggers a back press, so the user leaves this
        // screen and what lies beneath it. popBackStack only queues each removal, which runs later
        // on the main thread.
        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();

                getActivity().onBackPressed();

            }
        });


        return view;
    }

    @Override
    public void onResume() {
        // The toolbar belongs to the host activity, so the title is set again whenever this
        // fragment returns to the foreground, for example after a fragment above it is popped.
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView mTitle = toolbar.findViewById(R.id.title_toolbar);
        mTitle.setText(" Vérification téléphone");
    }

    /**
     * Sends the typed code as the last path segment of a GET, and also encrypted in the Parms
     * header. A JSON reply whose message is exactly OK leads to plafond(). Any other message shows
     * the invalid-code dialog, and a reply that is not JSON or lacks message shows the unavailable
     * dialog.
     */
    void Activation(){
        Log.i("dfd", "Activation");
        // Only the URL uses the trimmed text. For example, " 1234 " gives a path ending in /1234,
        // while getHeaders encrypts " 1234 " with its spaces.
        String url = getResources().getString(R.string.url_server)+"resources/Abonne/activationSMS/"+code.getText().toString().trim();
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        StringRequest activationRequest = new StringRequest(Request.Method.GET,url,
                new com.android.volley.Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String r) {
                        // The reply may arrive after the fragment has left its activity. Returning
                        // here avoids touching a detached fragment, and the progress dialog is
                        // left as it is.
                        if (getActivity() == null) return;

                        JSONObject res=null;
                        Log.i("sdds", "onResponse: "+r);
                        try {
                            res=new JSONObject(r);
                            // matches needs the whole string to equal OK, so "ok" or "OK." count
                            // as a rejected code. A missing message key throws JSONException and
                            // lands in the catch below.
                            if(res.getString("message").matches("OK")){
                                // Dismissed before plafond(), which puts a new dialog into the
                                // same field. Without this call, the first dialog would stay on
                                // screen with no reference left to close it.
                                progressDialog.dismiss();

                                plafond();
                            }else {
                                progressDialog.dismiss();
                                showDialog("Le code SMS n'est pas valide. Veuillez vérifier le code saisie ");
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();

                        if (error!=null){
                            // A connection-type error shows its own dialog and nothing else,
                            // even if a response is attached.
                            if( error instanceof NetworkError || error instanceof AuthFailureError|| error instanceof NoConnectionError) {
                                showDialog("Veuillez vérifier votre connexion internet");
                                return;

                            }
                            // When a response is attached, the generic "unavailable" dialog is
                            // shown only if none of the 408 / 504 / EtatSession checks opened the
                            // timeout or session dialog.
                            if (error.networkResponse!=null){
                                if (error.networkResponse.statusCode==408){
                                    // runOnUiThread keeps the dialog on the main thread. If the
                                    // listener already runs there, the Runnable executes at once.
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueTimeout();
                                        }
                                    });
                                    return;

                                }else if (error.networkResponse.statusCode==504){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;
                                }else if (error.networkResponse.headers!=null && error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), pr).matches("0")){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;
                                }
                                showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                            }
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Current time as a decimal count of milliseconds, sent encrypted under TimeStamp.
                String TimeStamps = String.valueOf(System.currentTimeMillis());
                String  otp=code.getText().toString();
                String ip= LoginActivity.getLocalIpAddress();

                Log.i("ip", "getHeaders: "+ip);
                String CodeCanal=getResources().getString(R.string.code_canal);
                String CodeTypeCanal=getResources().getString(R.string.type_canal);
                String deviceId= Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String password=getResources().getString(R.string.password);

                // The subscriber code and session ID are encrypted outside the try, so an
                // exception here leaves getHeaders.
                String Codeabonnecrypt= RSA.encryptRSAversion2(codeabonne,pk,pr);
                String TypeCanal= "";
                String IDSession=RSA.encryptRSAversion2(session,pk,pr);
                String TimeStamp = "";
                String CodeTerminal= "";
                String AdresseIp= "";
                String Params = "";
                String CodeCanalS = "";
                String passwordSession = "";
                // If one encryption in this block throws, that value and every later one in the
                // block stay empty strings. For example, a failure on AdresseIp also leaves
                // Params, CodeCanalS, passwordSession and TimeStamp empty.
                try {
                    TypeCanal= RSA.encryptRSAversion2(CodeTypeCanal,pk,pr);
                    CodeTerminal= RSA.encryptRSAversion2(deviceId,pk,pr);
                    AdresseIp= RSA.encryptRSAversion2(ip,pk,pr);
                    Params= RSA.encryptRSAversion2(otp,pk,pr);
                    CodeCanalS=RSA.encryptRSAversion2(CodeCanal,pk,pr);
                    passwordSession= RSA.encryptRSAversion2(password,pk,pr);
                    TimeStamp= RSA.encryptRSAversion2(TimeStamps,pk,pr);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                headers.put("Content-Type", "application/json");
                headers.put("cache-control","no-cache");
                headers.put("CodeCanal",CodeCanalS );
                headers.put("CodeAbonne", Codeabonnecrypt);
                headers.put("password", passwordSession);
                headers.put("IDSession", IDSession );
                headers.put("AdresseIp",AdresseIp);
                headers.put("TypeCanal",TypeCanal);
                // The header name is Parms and carries the encrypted code. plafond() sends Parms
                // empty and moves the code to otp.
                headers.put("Parms",Params );
                headers.put("TimeStamp",TimeStamp);
                headers.put("CodeTerminal",CodeTerminal);

                return headers;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }
        };

        // The timeout is 50 s with no retries, so a single attempt is made.
        activationRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued before progressDialog is assigned. The listeners dismiss the field, so they rely
        // on it being set by the time a reply is delivered.
        requestQueue.add(activationRequest);
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so it stays until a callback dismisses it. A callback that returns early
        // for a detached fragment leaves it showing.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Shown after an accepted PUT. OK removes the top back-stack entry and then triggers back, so
     * the user leaves this screen.
     */
    public void showDialogBack(String message){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                getFragmentManager().popBackStack();

                getActivity().onBackPressed();

            }

        });
        builder.show();
    }

    /**
     * OK opens LoginActivity and finishes the host activity, so the user has to sign in again. It
     * is used for 408 replies.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }

        });
        builder.show();
    }

    /**
     * Same exit to LoginActivity as dialogueTimeout, but with a session-expired message. It is
     * used for 504 replies and non-zero EtatSession headers.
     */
    public void dialogueSession(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }

        });
        builder.show();
    }


    /**
     * OK only closes the dialog, so the user stays on this screen with the code field as it was
     * and can try again.
     */
    public void showDialog(String message){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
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
     * Within this class it runs only after the SMS code was accepted. It builds a JSON body such
     * as {"idcl":codeabonne,"cptClient":rib,"typePlafond":"Plafond","mntPlafond":montant} and
     * sends it as a PUT. With message OK, responsetext appears in a dialog that leaves the screen.
     * Any other message shows responsetext in a dialog that keeps the screen.
     */
    public void plafond(){
        String url =getResources().getString(R.string.url_server)+"resources/Virement/plafondVirement";
        RequestQueue requestQueue;
        JSONObject jsonBody = new JSONObject();
        try {
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            String dateS= dateFormat.format(date);
            // With org.json, put with a null value removes the key. A null rib or montant from the
            // arguments is therefore left out of the body rather than sent as null.
            jsonBody.put("idcl", codeabonne);
            jsonBody.put("cptClient",rib );
            jsonBody.put("typePlafond", "Plafond");
            jsonBody.put("mntPlafond", montant);

        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        // The body text is fixed here when plafond() runs and captured for getBody(). The headers,
        // by contrast, are built later when Volley sends the request.
        final String requestBody = jsonBody.toString();
        Log.i("ffdf", "virement");
        requestQueue = LoginActivity.getRequestQueue(getContext());
        // jsonRequest is null because getBody() below supplies the bytes instead. The reply must
        // still parse as a JSON object to reach onResponse.
        JsonObjectRequest plafondRequest = new JsonObjectRequest(Request.Method.PUT,
                url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject r) {
                        if (getActivity() == null) return;
                        Log.i("hgh", "onResponse: "+r.toString());
                        // Dismissed before any field is read, so a reply missing message or
                        // responsetext still clears the loading dialog before the unavailable
                        // message appears.
                        progressDialog.dismiss();
                        try {
                            // Same exact OK match as the code check. Both branches show the
                            // server's responsetext, and only the OK branch leaves the screen when
                            // closed.
                            if(r.getString("message").matches("OK")){

                                showDialogBack(r.getString("responsetext"));


                            }else {
                                showDialog(r.getString("responsetext"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();

                        if (error!=null){
                            Log.i("ccxcx", "onErrorResponse: "+error.getMessage());

                            // Checks run in the same order as in Activation(). A connection error
                            // ends here, and an error with no response attached shows no dialog.
                            if( error instanceof NetworkError || error instanceof AuthFailureError|| error instanceof NoConnectionError) {
                                showDialog("Veuillez vérifier votre connexion internet");
                                return;

                            }
                            if (error.networkResponse!=null){
                                if (error.networkResponse.statusCode==408){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueTimeout();
                                        }
                                    });
                                    return;

                                }else if (error.networkResponse.statusCode==504){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {

                                            dialogueSession();
                                        }
                                    });
                                    return;
                                }else if (error.networkResponse.headers!=null && error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), pr).matches("0")){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;
                                }
                                showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                            }
                        }
                    }
                })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String TimeStamps = String.valueOf(System.currentTimeMillis());
                String  otp=code.getText().toString();

                String ip= LoginActivity.getLocalIpAddress();

                Log.i("ip", "getHeaders: "+ip);
                String CodeCanal=getResources().getString(R.string.code_canal);
                String CodeTypeCanal=getResources().getString(R.string.type_canal);
                String password=getResources().getString(R.string.password);


                String Codeabonnecrypt= RSA.encryptRSAversion2(codeabonne,pk,pr);
                String TypeCanal= "";
                String IDSession=RSA.encryptRSAversion2(session,pk,pr);
                String TimeStamp = "";
                String CodeTerminal= "";
                String AdresseIp= "";
                String CodeOtp= "";
                String CodeCanals = "";
                String passwordSession = "";
                try {
                    TypeCanal= RSA.encryptRSAversion2(CodeTypeCanal,pk,pr);
                    CodeTerminal= RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID),pk,pr);
                    AdresseIp= RSA.encryptRSAversion2(ip,pk,pr);
                    RSA.encryptRSAversion2("",pk,pr);
                    CodeCanals=RSA.encryptRSAversion2(CodeCanal,pk,pr);
                    passwordSession= RSA.encryptRSAversion2(password,pk,pr);
                    TimeStamp= RSA.encryptRSAversion2(TimeStamps,pk,pr);
                    // Last in the try, so the otp header stays empty whenever any earlier
                    // encryption in this block throws.
                    CodeOtp= RSA.encryptRSAversion2(otp,pk,pr);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                headers.put("Content-Type", "application/json");
                headers.put("cache-control","no-cache");
                headers.put("CodeCanal",CodeCanals );
                headers.put("CodeAbonne", Codeabonnecrypt);
                headers.put("password", passwordSession);
                headers.put("IDSession", IDSession );
                headers.put("AdresseIp",AdresseIp);
                headers.put("TypeCanal",TypeCanal);
                headers.put("otp", CodeOtp);
                headers.put("Parms","" );
                headers.put("TimeStamp",TimeStamp);
                headers.put("CodeTerminal",CodeTerminal);

                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    // Sends the text built in plafond() as UTF-8 bytes. If that text is null, no
                    // body is sent.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    // Java requires every platform to support UTF-8, so this branch is not
                    // expected to run. If it did, the PUT would go out without a body.
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };

        // 50 s as for the code check, but a single attempt, so the PUT is never resent.
        plafondRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // As in Activation(), the request is queued first and then a new dialog takes the field.
        // The earlier dialog was already dismissed before plafond() was called.
        requestQueue.add(plafondRequest);
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();


    }


}
