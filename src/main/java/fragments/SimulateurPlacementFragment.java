/*
 * A fragment hosted in the dashboard activity lets the user enter a capital and a count, sends
 * both to the server's placement simulation endpoint through Volley, and shows the returned
 * simulated amount. Each click builds a GET request whose headers carry the subscriber code and
 * session id, read from the "abonne" preferences, plus channel and device data, each
 * RSA-encrypted. Responses carry an encrypted "EtatSession" header, and a decrypted value other
 * than "0" leads to the session-expired dialog, which returns the user to login. Error responses
 * are mapped to dialogs by error type and HTTP status. A progress dialog created after queueing is
 * shared state that the callbacks dismiss.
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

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

public class SimulateurPlacementFragment extends Fragment {
    EditText capital ;
     Button save ;
     /**
      * Replaced on every click and dismissed by whichever callback handles that request.
      */
     ProgressDialog progressDialog;
     /**
      * Both keys come from RSA in onCreateView; each header encryption receives both, and
      * privateKey also decrypts the EtatSession header.
      */
     PublicKey publicKey;
     PrivateKey privateKey  ;
    /**
     * Prefixed to the capital in the Parms header, so a capital of 5000 gives "1;5000".
     */
    int va = 1 ;
     /**
      * Hold the subscriber code and session id from preferences, or empty strings when the keys
      * are absent.
      */
     String code ="" ;
     String session="" ;
     EditText nbr ;
    TextView montant;
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simulateur_placement_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = prefs.getString("CodeAbonne", "");
        session = prefs.getString("IDSession", "");
        nbr =view.findViewById(R.id.nbr);
        // Captured by the success callback and made visible only once an amount has been read.
        LinearLayout containers = view.findViewById(R.id.containers);
         capital=view.findViewById(R.id.capital);
         save =view.findViewById(R.id.save) ;
montant=view.findViewById(R.id.montant) ;
        // Loaded once per view creation and reused for every request made from this view.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();

save.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {

        // matches("") is true only for empty text, so both fields must be non-empty, while a value
        // of only spaces still passes.
        if (!capital.getText().toString().matches("") && ! nbr.getText().toString().matches("") ) {

            // Clears the previous result so a failed request leaves no stale amount on screen.
            montant.setText("");
            // nbr comes before capital in the path, so nbr 12 and capital 5000 give
            // ".../simulation/12/5000" after the url_server resource.
            String url = getResources().getString(R.string.url_server)  + "resources/Placement/simulation/"+nbr.getText().toString()+"/"+capital.getText().toString();
            // The app's one request queue is used on every click.
            RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
            Request jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Once the fragment is detached getActivity returns null, so the
                            // callback returns before touching views or resources.
                            if (getActivity() == null) return;
                            Log.i("hgh", "onResponse: "+response.toString());
                            progressDialog.dismiss();
                            try {
                                containers.setVisibility(View.VISIBLE);
                                // A missing "simulationAmount" key throws JSONException and shows
                                // the generic error dialog instead.
                                montant.setText(response.getString("simulationAmount"));
                            } catch (JSONException e) {
                                showDialog(getResources().getString(R.string.error));
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                            progressDialog.dismiss();
                            // Connectivity and authentication failures share one message.
                            if(error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError ){
                                showDialog("Vérifier votre connection internet !");
                            }else if(error.networkResponse == null){
                                // e.g. a timeout: no response to read the session state from
                                showDialog(getResources().getString(R.string.error));
                            }else{
                                // Only error responses that reach the server carry this header; a
                                // decrypted value other than "0" is treated as an expired session.
                                String etatSessionCrypte = error.networkResponse.headers.get("EtatSession");
                                String etatSession = RSA.decryptRSAversion2(etatSessionCrypte,privateKey);
                                // A null decryption result falls through to the status-code
                                // checks.
                                if(etatSession != null && !etatSession.matches("0")){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                }else{
                                    // 408 sends the user to login, 504 shows a dialog that goes
                                    // back, and every other code shows the generic error.
                                    int state = error.networkResponse.statusCode;
                                    if(state==408){
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogueTimeout();
                                            }
                                        });
                                    }
                                    else if(state==504){

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showDialogBack(getResources().getString(R.string.error));
                                            }
                                        });
                                    }
                                    else {
                                        showDialog(getResources().getString(R.string.error));
                                    }
                                }
                            }
                        }
                    }){


                // Volley calls this when sending the request, so the capital and timestamp are
                // read at send time; every value except Content-Type and cache-control is
                // RSA-encrypted.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    String code_abonne="", code_canal = "",password ="",id_sess="",type_canal="" ,terminal ="",parms ="",encryptedTimeStamp ="";
                    // Read again here, so the Parms header matches the capital in the URL only if
                    // the field is unchanged since the click.
                    String param = va+";"+capital.getText().toString() ;
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    // This local shadows the field, so the channel code goes here and the
                    // subscriber code is read through SimulateurPlacementFragment.this.code.
                    String code ="" ;
                    String pass ="",typeCanals  ="",ip ="",android_id ="",adresse_ip ="" ;

                    code = getResources().getString(R.string.code_canal);
                    pass = getResources().getString(R.string.password)  ;
                    typeCanals = getResources().getString(R.string.type_canal)  ;
                    ip = LoginActivity.getLocalIpAddress();
                    Log.i("ip", "getHeaders: "+ip);
                    android_id = Settings.Secure.getString(getContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // These two encryptions sit outside the try, so an exception from them leaves
                    // getHeaders instead of yielding empty headers.
                    code_abonne =RSA.encryptRSAversion2(SimulateurPlacementFragment.this.code,publicKey,privateKey);
                    id_sess =  RSA.encryptRSAversion2(session,publicKey,privateKey);
                    // On failure the headers not yet encrypted stay empty
                    try {
                        type_canal = RSA.encryptRSAversion2(typeCanals,publicKey,privateKey);
                        terminal = RSA.encryptRSAversion2(android_id,publicKey,privateKey);
                        adresse_ip = RSA.encryptRSAversion2(ip,publicKey,privateKey);
                        parms = RSA.encryptRSAversion2(param,publicKey,privateKey);
                        code_canal =  RSA.encryptRSAversion2(code,publicKey,privateKey);
                        password = RSA.encryptRSAversion2(pass,publicKey,privateKey);
                        encryptedTimeStamp = RSA.encryptRSAversion2(timestamp,publicKey,privateKey);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    params.put("Content-Type", "application/json");
                    params.put("cache-control", "no-cache");
                    params.put("CodeCanal",code_canal);
                    params.put("CodeAbonne",code_abonne);
                    params.put("password",password);
                    params.put("IDSession",id_sess);
                    params.put("AdresseIp",adresse_ip);
                    params.put("TypeCanal",type_canal);
                    params.put("Parms",parms);
                    params.put("TimeStamp",encryptedTimeStamp);
                    params.put("CodeTerminal",terminal);
                    return params;
                }

                // Volley parses on its worker thread, which is why the dialog is posted with
                // runOnUiThread; the response is still parsed and delivered, so onResponse also
                // runs after an expired-session check.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                    String etatSessionCrypte = response.headers.get("EtatSession");
                    String etatSession = RSA.decryptRSAversion2(etatSessionCrypte,privateKey);
                    if(!etatSession.matches("0")){
                        progressDialog.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogueSession();
                            }
                        });


                    }

                    return super.parseNetworkResponse(response);

                }

            };
            // No retries, so a single attempt of up to 50 s is made before the error listener runs.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The progress dialog is shown after queueing and cannot be cancelled, so it stays
            // until one of the callbacks dismisses it.
            requestQueue.add(jsonObjectRequest);
            progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
            progressDialog.setMessage(getResources().getString(R.string.loading)); // Setting Message
            progressDialog.setCancelable(false);
            progressDialog.show();
        }else{
            // Shown when either field is empty, with no request sent.
            showDialog(getResources().getString(R.string.required));
        }
    }
});
       title.setText("Simulateur");
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Simulateur");

    }
    /**
     * The OK button only closes the dialog, leaving the user on this screen.
     */
    public void showDialog(String messge){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(messge);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * OK starts LoginActivity and finishes the host activity, so the user cannot go back into the
     * dashboard.
     */
    public void dialogueSession(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");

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
     * OK hands off to the activity's back handling, leaving this screen.
     */
    public void showDialogBack(String messge){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(messge);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().onBackPressed();
            }
        });

        builder.show();
    }
    /**
     * Same navigation as the session dialog, shown for an HTTP 408 with no expired session.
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
}
