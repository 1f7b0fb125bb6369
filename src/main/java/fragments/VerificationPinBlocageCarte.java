/*
 * Lets a signed-in subscriber block a payment card for cash withdrawals, or unblock a blocked one,
 * after entering a 4-digit PIN and confirming their account password. The card state, card number
 * and client code come from the fragment arguments. The subscriber code and session id come from
 * the "abonne" preferences, and the keys come from RSA; together they feed each request. Control
 * runs from the Next button through a password prompt to verificationMotPass, and a successful
 * check calls bloque or deblocage depending on the state. Each request shows a progress dialog
 * held in one shared field that its listeners dismiss, and the block and unblock error handlers
 * can send the user back to LoginActivity on timeout or session failure.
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
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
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

/**
 * Holds both the block and unblock flows. Which one runs depends only on the etat field, which is
 * read from the arguments in onCreateView before the button can be pressed.
 */
public class VerificationPinBlocageCarte extends Fragment {
    /**
     * PIN entry. bloque and deblocage read its text again when they build the request body, so the
     * PIN sent is whatever the field holds at that moment.
     */
    EditText code;
    /**
     * The password prompt. It is kept as a field so that the confirm and cancel listeners, which
     * are attached before the dialog is created, can dismiss it once builder.create() has assigned
     * it.
     */
    AlertDialog alertDialog;
    Button suivant;
    /**
     * Shared by all three requests. Each request method replaces it with a new dialog after
     * queuing, and the listeners dismiss whichever dialog the field holds when they run.
     */
    ProgressDialog progressDialog;
    TextView text;
    /**
     * Subscriber code and session id from preferences, empty if absent. They go through
     * RSA.encryptRSAversion2 into the CodeAbonne and IDSession headers of every request.
     */
    String codeabonne = "";
    String session = "";
    /**
     * Key pair fetched from RSA in onCreateView. Every header value is produced with both keys,
     * and the private key also decodes the EtatSession response header.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * Card number, client code and card state from the arguments. They stay empty when no
     * arguments were given, and an empty state selects the blocking flow.
     */
    String num = "";
    String codeab="";
    String etat ="";
    /**
     * Result of hashing the last password entered. It becomes the final path segment of the
     * verification URL and keeps its previous value, empty at first, if hashing throws.
     */
    String passwordHash="";
    /**
     * Inflates the PIN screen, loads the stored identifiers and the arguments, chooses the title
     * and explanation, fetches the keys and wires the Next button. The cast to DashbordActivity
     * means this fragment must be hosted by that activity, because it rewrites the title on that
     * activity's toolbar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.verification_pin_blocage, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        final TextView titre = toolbar.findViewById(R.id.title_toolbar);
        text = view.findViewById(R.id.text);
        suivant = view.findViewById(R.id.suivant1);
        code = view.findViewById(R.id.code);
        // Missing preference values default to empty strings, which are then still passed through
        // RSA when headers are built.
        SharedPreferences preferences = getContext().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        codeabonne=preferences.getString("CodeAbonne","");
        session=preferences.getString("IDSession","");
        Bundle bundle = getArguments();
        if (bundle != null) {
            etat=bundle.getString("etat");
            codeab=bundle.getString("code");
            num=bundle.getString("num");
            Log.i("num", "onCreateView: "+num);

            // matches here needs the whole state string to equal BLOQUE, which selects the unblock
            // title and text; any other value selects the block wording.
            if (etat.matches("BLOQUE")){
                titre.setText(" Débloquer la Carte");
                text.setText("Votre carte est bloquée, Pour la débloquer et la rendre utilisable sur les DAB, veuillez fournir votre code PIN composé de 4 chiffres.");
            }else{
                titre.setText(" Bloquer la Carte");
                text.setText("Afin de bloquer votre carte pour les retraits depuis les DAB, veuillez fournir votre code PIN composé de 4 chiffres");
            }
        }

        // The keys must be set before any request, because the header builders and the EtatSession
        // check read these fields later.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();

        // Checks the PIN in order: empty text shows the required message, exactly four characters
        // opens the password prompt, and any other length shows the 4-digit message. For example,
        // "123" fails the lower bound and "12345" fails the upper one.
        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only when the text is empty.
                if (code.getText().toString().matches("")){
                    showDialog(getResources().getString(R.string.required));
                } else if(code.getText().length()>=4 && code.getText().length()<=4)
                {
                    // Builds the prompt from the prompt_identification layout. The dialog itself
                    // is created only after both button listeners are attached.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    LayoutInflater layoutInflaterAndroid = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View promptView = layoutInflaterAndroid.inflate(R.layout.prompt_identification, null);
                    builder.setView(promptView);

                    SharedPreferences preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
                    // The Identification value saved in preferences, empty if absent, later
                    // URL-encoded into the verification path.
                    String id = preferences.getString("Identification","");

                    final EditText pass = promptView.findViewById(R.id.pass);
                    Button confirm = promptView.findViewById(R.id.confirm_btn);
                    Button cancel = promptView.findViewById(R.id.cancel_btn);

                    //iniliaser  le boutton ok (button positif)
                    confirm.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // With an empty password the click does nothing and the prompt stays
                            // open.
                            if (pass.getText().toString().matches("")){

                            }else{
                                // Dismisses the prompt first, then starts the check;
                                // verificationMotPass shows its own progress dialog.
                                alertDialog.dismiss();
                                verificationMotPass(id,pass.getText().toString());
                            }

                        }
                    });

                    // iniliaser button cancel (bouton negatif)
                    cancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });

                    // Neither the back key nor an outside tap can close the prompt; only the
                    // confirm and cancel buttons dismiss it.
                    builder.setCancelable(false);
                    alertDialog = builder.create();
                    alertDialog.show();
                    alertDialog.setCanceledOnTouchOutside(false);
                }else {
                    showDialog("Le code PIN doit être en 4 chiffres");
                }
            }
        });
            return view;
    }

    /**
     * The title lives on the activity's toolbar rather than in this fragment's view, so it is set
     * again each time the fragment resumes. etat starts as an empty string, so without arguments
     * the block title is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        final TextView titre = toolbar.findViewById(R.id.title_toolbar);
        if (etat.matches("BLOQUE")) {
            titre.setText(" Débloquer la Carte");
        } else {
            titre.setText(" Bloquer la Carte");
        }
    }

    /**
     * Shown for HTTP 408 from the block or unblock request. OK starts LoginActivity and finishes
     * the host activity, so the user returns to the dashboard only by signing in again.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();
    }

    /**
     * Shown for HTTP 504, or when the decoded EtatSession header is not "0". Like the timeout
     * dialog, it opens LoginActivity and finishes the host activity.
     */
    public void dialogueSession(){
        IOSDialog.Builder builder1 = new IOSDialog.Builder(getContext());
        builder1.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder1.setPositiveButton("Se reconnecter ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder1.show();
    }

    /**
     * General message dialog. OK only closes it and leaves the fragment in place, so the user can
     * correct the input and retry.
     */
    public void showDialog(String message) {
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
     * Result dialog for block and unblock. It cannot be cancelled, and OK pops the fragment back
     * stack, so the user leaves this screen whatever the server text said.
     */
    public void showDialogBlock(String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });
        builder.show();
    }

    /**
     * Sends the blocking request as a POST to Carte/blocageCarte, with the client code, card
     * number, action BLOCAGE, the entered PIN and empty ceiling and gsm fields. It is called only
     * from verificationMotPass, after the password check returns OK and etat is not BLOQUE.
     */
    public void bloque (){
        String url=getResources().getString(R.string.url_server)+"resources/Carte/blocageCarte";
        JSONObject json = new JSONObject();
        try {
            json.put("idcl", codeab);
            json.put("numCarte", num);
            json.put("action", "BLOCAGE");
            json.put("plafondDab", "");
            json.put("plafondInternet", "");
            json.put("plafondTpe", "");
            json.put("pin", code.getText().toString());
            json.put("gsm", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is fixed as a string here; getBody only turns it into UTF-8 bytes when Volley
        // sends it.
        final String mRequestBody = json.toString();

        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        // Passing null as the JSON argument leaves the base request without a body, which is why
        // getBody below is overridden to supply mRequestBody.
        JsonObjectRequest request = new JsonObjectRequest( Request.Method.POST, url,null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // If the fragment was detached while the request ran, getActivity is null and the
                // handler returns before touching resources or dialogs.
                if (getActivity() == null) return;
                Log.i("fdfd", "onResponse: "+response.toString());
                progressDialog.dismiss();
                    try {
                        // When the reply has a message key, its responsetext is shown in the
                        // back-stack-popping dialog whether message is OK or not. A reply without
                        // message only dismisses the progress dialog, and a missing responsetext
                        // throws into the catch below.
                        if(response.has("message")){
                            if (response.getString("message").matches("OK")){
                                showDialogBlock(response.getString("responsetext"));
                            }else{
                                showDialogBlock(response.getString("responsetext"));

                            }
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
                if (error!=null){
                    Log.i("fdfd", "onResponse: "+error.getMessage());

                    // Connection-level errors are checked first. Volley raises AuthFailureError
                    // for HTTP 401 and 403, so those statuses also show the connection message.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    // If there is no network response past this point, for example after a
                    // ParseError, the handler ends with only the progress dialog dismissed.
                    NetworkResponse networkResponse = error.networkResponse;

                    if (networkResponse!=null){
                        // A 408 status sends the user to sign in again through dialogueTimeout.
                        if(networkResponse.statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            };
                            getActivity().runOnUiThread(runnable);
                            //This indicates that the request has time out.
                            return;
                        }else if (networkResponse.statusCode==HttpURLConnection.HTTP_GATEWAY_TIMEOUT){
                            // A 504 status is treated as an expired session.
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            };
                            getActivity().runOnUiThread(runnable);
                            return;

                        }else
                        if (networkResponse.headers!=null){
                            // For any other status, the EtatSession header is decoded with the
                            // private key. Any decoded value other than exactly "0" means an
                            // expired session, while "0" or a missing header falls through to the
                            // generic message.
                            if (networkResponse.headers.containsKey("EtatSession")) {
                                if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")){
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogueSession();
                                        }
                                    };
                                    getActivity().runOnUiThread(runnable);
                                    return;
                                }
                            }
                        }
                        // Reached for every remaining status that carries a network response.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }



                }
            }
        }){
            // Volley calls this when it sends the request, so the timestamp and IP are taken at
            // send time. Every value except Content-Type and cache-control is the output of
            // RSA.encryptRSAversion2 with both keys.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                String codetermenial="",codecanal="",typecanal="",cabonne="",encryptedTimeStamp="",password="",idsession="",adresseip="",parms="";

                // Milliseconds since the epoch as a decimal string, run through RSA into the
                // TimeStamp header.
                String time= String.valueOf(System.currentTimeMillis());
                String ip= LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);

                String codeCanal=getResources().getString(R.string.code_canal);
                String typeCanal=getResources().getString(R.string.type_canal);
                // The device's ANDROID_ID becomes the CodeTerminal header.
                String codeTerminal= Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String pass=getResources().getString(R.string.password);

                String CodeAbonne=codeabonne;
                String IDSession=session;
                // These two calls sit outside the try, so an exception from them leaves
                // getHeaders. A failure inside the try leaves the remaining headers as the empty
                // strings declared above.
                cabonne=RSA.encryptRSAversion2(CodeAbonne, publicKey, privateKey);
                idsession=RSA.encryptRSAversion2(IDSession, publicKey, privateKey);

                try {
                    typecanal= RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    codetermenial=RSA.encryptRSAversion2(codeTerminal, publicKey, privateKey);
                    adresseip=RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    // The Parms header carries the RSA output for an empty string.
                    parms=RSA.encryptRSAversion2("", publicKey, privateKey);
                    codecanal=RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    password=RSA.encryptRSAversion2(pass, publicKey, privateKey);
                    encryptedTimeStamp=RSA.encryptRSAversion2(time, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", codecanal);
                headers.put("CodeAbonne", cabonne);
                headers.put("password", password);
                headers.put("IDSession", idsession);
                headers.put("AdresseIp", adresseip);
                headers.put("TypeCanal", typecanal);
                headers.put("Parms", parms);
                headers.put("TimeStamp",encryptedTimeStamp);
                headers.put("CodeTerminal",codetermenial);

                return headers;
            }
            // Returns the body frozen above as UTF-8 bytes; an encoding failure is logged and the
            // request is sent without a body.
            @Override
            public byte[] getBody() {
                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
            // Decodes the reply as UTF-8 whatever charset the headers declare, then parses one
            // JSON object. A body that is not valid JSON becomes a ParseError for the error
            // listener.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String jsonString = null;
                try {
                    jsonString = new String(response.data, "UTF-8");
                    return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }

        };
        // A 50000 ms timeout with zero retries means a timed-out POST is not sent again, so each
        // confirmation submits the card operation at most once.
        request.setRetryPolicy(new DefaultRetryPolicy(50000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);


        // The dialog is shown after queuing. With Volley's default main-thread delivery, the
        // listeners run only after this method returns, so the field already holds this dialog
        // when they dismiss it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Same request shape as bloque, with action DEBLOCAGE and endpoint Carte/deblocageCarte; it
     * runs when etat is BLOQUE. It keeps JsonObjectRequest's own response parsing, which decodes
     * using the charset from the response headers.
     */
    public void deblocage (){
        String url=getResources().getString(R.string.url_server)+"resources/Carte/deblocageCarte";
        JSONObject json = new JSONObject();
        try {
            json.put("idcl", codeab);
            json.put("numCarte", num);
            json.put("action", "DEBLOCAGE");
            json.put("plafondDab", "");
            json.put("plafondInternet", "");
            json.put("plafondTpe", "");
            // The PIN is read from the field when this method runs, after the password check has
            // returned.
            json.put("pin", code.getText().toString());
            json.put("gsm", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String mRequestBody = json.toString();

        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        JsonObjectRequest request = new JsonObjectRequest( Request.Method.POST, url,null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // A detached fragment makes the handler return at once.
                if (getActivity() == null) return;
                Log.i("fdfd", "onResponse: "+response.toString());
                progressDialog.dismiss();
                try {
                    // Same handling as bloque: any message shows responsetext and pops the back
                    // stack, and no message only dismisses the progress dialog.
                    if(response.has("message")){
                        if (response.getString("message").matches("OK")){
                            showDialogBlock(response.getString("responsetext"));
                        }else{
                            showDialogBlock(response.getString("responsetext"));

                        }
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
                if (error!=null){

                    // Same order of checks as bloque: connection types first, then 408, then 504,
                    // then the EtatSession header.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }


                    NetworkResponse networkResponse = error.networkResponse;

                    if (networkResponse!=null){
                        if(networkResponse.statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            };
                            getActivity().runOnUiThread(runnable);
                            //This indicates that the request has time out.
                            return;
                        }else if (networkResponse.statusCode==HttpURLConnection.HTTP_GATEWAY_TIMEOUT){
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            };
                            getActivity().runOnUiThread(runnable);
                            return;

                        }else
                        if (networkResponse.headers!=null){
                            if (networkResponse.headers.containsKey("EtatSession")) {
                                // A decoded EtatSession other than "0" sends the user to
                                // reconnect.
                                if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")){
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogueSession();
                                        }
                                    };
                                    getActivity().runOnUiThread(runnable);
                                    return;
                                }
                            }
                        }
                        // Any other status with a network response ends in the service-unavailable
                        // message.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }

                }
            }
        }){
            // Identical header set to bloque, built at send time; Parms again carries the RSA
            // output of an empty string.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                String codetermenial="",codecanal="",typecanal="",cabonne="",encryptedTimeStamp="",password="",idsession="",adresseip="",parms="";

                String time= String.valueOf(System.currentTimeMillis());
                String ip= LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);

                String codeCanal=getResources().getString(R.string.code_canal);
                String typeCanal=getResources().getString(R.string.type_canal);
                String codeTerminal= Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String pass=getResources().getString(R.string.password);

                String CodeAbonne=codeabonne;
                String IDSession=session;
                cabonne=RSA.encryptRSAversion2(CodeAbonne, publicKey, privateKey);
                idsession=RSA.encryptRSAversion2(IDSession, publicKey, privateKey);

                try {
                    typecanal= RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    codetermenial=RSA.encryptRSAversion2(codeTerminal, publicKey, privateKey);
                    adresseip=RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    parms=RSA.encryptRSAversion2("", publicKey, privateKey);
                    codecanal=RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    password=RSA.encryptRSAversion2(pass, publicKey, privateKey);
                    encryptedTimeStamp=RSA.encryptRSAversion2(time, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", codecanal);
                headers.put("CodeAbonne", cabonne);
                headers.put("password", password);
                headers.put("IDSession", idsession);
                headers.put("AdresseIp", adresseip);
                headers.put("TypeCanal", typecanal);
                headers.put("Parms", parms);
                headers.put("TimeStamp",encryptedTimeStamp);
                headers.put("CodeTerminal",codetermenial);

                return headers;
            }
            @Override
            public byte[] getBody() {
                try {
                    // Sends the fixed JSON string as UTF-8 bytes.
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }

        };
        // No retries, so a slow unblock is reported once instead of being resent.
        request.setRetryPolicy(new DefaultRetryPolicy(50000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);

        // Shown after queuing and dismissed by whichever listener runs.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    //methode hedhi theya échange lkhedmet ta7t esm (verificationMotPasse) t'vérifier el mot de passe ta3 l'abonné
    public void verificationMotPass(final String identification, final String pass) {

        // Hashes the password with sha.encryptSHA using SHA-256 and sends a GET to
        // Client/verificationMotPasse/{identification}/{hash}. A reply whose message is exactly OK
        // triggers deblocage when etat is BLOQUE and bloque otherwise. Any other message shows the
        // password error, and a reply that cannot be parsed or lacks message shows the
        // service-unavailable message. getBytes uses the platform default charset, which is UTF-8
        // on Android.
        byte[] dataPass=pass.getBytes();
        try {
            passwordHash=sha.encryptSHA(dataPass, "SHA-256");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uri.encode escapes the identification, for example "a b" becomes "a%20b". The hash is
        // appended exactly as returned.
        String url=getResources().getString(R.string.url_server)+"resources/Client/verificationMotPasse/"+Uri.encode(identification)+"/"+passwordHash;
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                // Dismissing here must come before bloque or deblocage, because they replace the
                // progressDialog field; dismissing afterwards would close the new dialog instead
                // of this one.
                progressDialog.dismiss();
                Log.i("response", "onResponse: "+response);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    // getString throws JSONException when message is absent, so such a reply goes
                    // to the catch.
                    String messgae =jsonObject.getString("message");
                    if(messgae.matches("OK")){
                        if (etat.matches("BLOQUE")){
                            deblocage();
                        }else{
                            bloque() ;
                        }
                    }else {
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
                // This handler ignores status codes and EtatSession. Every error that is not
                // connection-level shows the generic service message, so an expired session is
                // reported only on the later block or unblock call.
                if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError){
                    showDialog("Veuillez vérifier votre connexion internet");
                }else{
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }
            }
        }){
            // Same headers as the block and unblock requests, except that Parms is sent as a plain
            // empty string.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String time= String.valueOf(System.currentTimeMillis());
                String ip= LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);

                String codeCanal=getResources().getString(R.string.code_canal);
                String typeCanal=getResources().getString(R.string.type_canal);
                String codeTerminal= Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String pass=getResources().getString(R.string.password);

                String CodeAbonne=codeabonne;
                String IDSession=session;
                String typecanal="",adresseip="",codetermenial="",codecanal="",cabonne="",password="",idsession="",encryptedTimeStamp="";
                cabonne=RSA.encryptRSAversion2(CodeAbonne, publicKey, privateKey);
                idsession=RSA.encryptRSAversion2(IDSession, publicKey, privateKey);

                try {
                    typecanal= RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    codetermenial=RSA.encryptRSAversion2(codeTerminal, publicKey, privateKey);
                    adresseip=RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    String parms=RSA.encryptRSAversion2("", publicKey, privateKey);
                    codecanal=RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    password=RSA.encryptRSAversion2(pass, publicKey, privateKey);
                    encryptedTimeStamp=RSA.encryptRSAversion2(time, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", codecanal);
                headers.put("CodeAbonne", cabonne);
                headers.put("password", password);
                headers.put("IDSession", idsession);
                headers.put("AdresseIp", adresseip);
                headers.put("TypeCanal", typecanal);
                headers.put("Parms", "");
                headers.put("TimeStamp",encryptedTimeStamp);
                headers.put("CodeTerminal",codetermenial);

                return headers;

            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Logs the response headers, then lets StringRequest decode the body using the
                // charset from those headers.
                Log.i("dssd", "parseNetworkResponse: "+response.headers.toString());
                return super.parseNetworkResponse(response);
            }

        };

        // 50000 ms timeout and no retries, as for the card requests.
        request.setRetryPolicy(new DefaultRetryPolicy(50000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);


        // Uses the connexion string rather than loading; bloque or deblocage replaces this dialog
        // after the response arrives.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

}
