/*
 * Runs the screen where a logged-in subscriber changes their password. A click on the save button
 * checks the three input fields in a fixed order and, once all pass, hashes the old and new
 * passwords with SHA-256 and sends them as a JSON body in a Volley PUT request whose headers are
 * each RSA-encrypted. The subscriber code, session id, identification and key pair are loaded in
 * onCreateView and then read by the click handler and by the request callbacks. The progress
 * dialog is created just after the request is queued, and the response and error paths dismiss it
 * before they show one of the IOSDialog helpers, most of which send the user back to
 * LoginActivity.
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
import android.widget.ImageView;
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
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;
import tn.poste.myposte.sha;

/**
 * Fragment hosted inside DashbordActivity, whose shared toolbar it retitles and trims, holding the
 * form and the network call for the password change.
 */
public class ChangerPasswordFragment extends Fragment {


    /**
     * Input fields, read again on every click, so the check always uses the current text.
     */
    EditText newpassword , confirmerpassword , oldpassword;


    /**
     * Loaded from the "abonne" preferences; code and session are encrypted into the CodeAbonne and
     * IDSession headers, while identif is sent in the body as "login".
     */
    String  code,session,identif;

    Button enregistrer ;
    /**
     * Replaced by a new instance on each valid submit and dismissed by whichever callback answers
     * first.
     */
    ProgressDialog progressDialog ;
    /**
     * Both keys are passed to every encryptRSAversion2 call, and the private key also decrypts the
     * EtatSession response header.
     */
    PrivateKey privateKey ;
    PublicKey publicKey ;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.changer_password_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The cast needs the host to be a DashbordActivity, or it throws ClassCastException; the
        // toolbar belongs to the activity, not to this fragment's layout.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        // A missing key yields an empty string, which is then encrypted and sent like any other
        // value.
        SharedPreferences pref = getActivity().getSharedPreferences("abonne",Context.MODE_PRIVATE);
        code = pref.getString("CodeAbonne", "");
        session = pref.getString("IDSession", "");
        identif = pref.getString("Identification", "");
        publicKey= RSA.getPublicKey();
        privateKey=RSA.getPrivateKey();
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        // The title is set here and again in onResume because other fragments share the same
        // toolbar.
        title.setText("Changer Mot de passe");

        oldpassword=view.findViewById(R.id.oldpassword);
        confirmerpassword=view.findViewById(R.id.confirmer);
        newpassword=view.findViewById(R.id.password);



        enregistrer=view.findViewById(R.id.enregistrer) ;

        enregistrer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The checks run top to bottom and the first one that fails shows its message and
                // stops; matches("") is true only for an empty string, so a field of spaces passes
                // this test.
                if (oldpassword.getText().toString().matches("")){
                    showDialog(getResources().getString(R.string.required)) ;
                }

                else if (newpassword.getText().toString().matches("")){
                    showDialog(getResources().getString(R.string.required)) ;
                }
                else  if (!isValidPasswordFormat(newpassword.getText().toString())){
                    showDialog("Votre mot de passe doit comporter 8 caracte\u0300res au minimum ,dont au moins un majuscule, un minuscule et un chiffre ");
                }
                else if (newpassword.getText().toString().equals(oldpassword.getText().toString())){
                    showDialog("Ancien password ne doit pas identiques que le nouveau mot de passe");
                }
                else if (confirmerpassword.getText().toString().matches("")){
                    showDialog(getResources().getString(R.string.required)) ;
                }
                else  if (!newpassword.getText().toString().equals(confirmerpassword.getText().toString())){
                    showDialog("Les deux mot de passe ne sont pas identiques ");
                }

                else {
                    // The endpoint path is appended to the server base URL stored as a string
                    // resource.
                    String url = getResources().getString(R.string.url_server) + "resources/Client/changementMotPasse";

                    JSONObject jsonBody = new JSONObject();
                    try {
                        // getBytes() uses the platform default charset, so the hash depends on
                        // that encoding for non-ASCII characters.
                        byte[]  oldpasswordBytes=oldpassword.getText().toString().getBytes();
                        byte[] newpasswordBytes=newpassword.getText().toString().getBytes() ;
                        String oldsha=null ,newsha=null ;
                        try {
                            // If hashing throws, the stack trace is printed and the matching
                            // variable keeps its null value when the body is built.
                            oldsha=sha.encryptSHA(oldpasswordBytes,"SHA-256");
                            newsha=sha.encryptSHA(newpasswordBytes,"SHA-256") ;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The body carries login, pwd and newpwd, so both passwords leave the
                        // device only as their hashes.
                        jsonBody.put("login", identif);
                        jsonBody.put("pwd", oldsha);
                        jsonBody.put("newpwd", newsha);


                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    // Serialized once and kept final so that the anonymous request's getBody can
                    // read it.
                    final String requestBody = jsonBody.toString();
                    Log.i("req1", "onClick");
                    // The queue is shared through LoginActivity rather than created for this
                    // screen.
                    RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());

                    StringRequest stringRequest = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The fragment may be detached by the time the reply arrives; with no
                            // activity the callback returns without touching any dialog.
                            if (getActivity() == null) return;
                            progressDialog.dismiss();
                            Log.i("test", "onResponse: " + response);

                            // "OK" holds no regex metacharacters, so only a body that is exactly
                            // OK counts as success.
                            if (response.matches("OK")){


                                // The typed new password is stored under "pass" in the same
                                // preferences file that supplied the session data.
                                SharedPreferences pref =getActivity().getSharedPreferences("abonne",Context.MODE_PRIVATE) ;
                                SharedPreferences.Editor edit=pref.edit() ;
                                edit.putString("pass",newpassword.getText().toString());
                                edit.apply();
                                edit.commit();


                                // The server side is treated as changed, so this dialog gives the
                                // user only a way back to the login screen.
                                showDialogBlock("Le changement de votre mot de passe est bien enregistre\u0301. Veuillez se reconnecter avec vos nouveaux param\u00e8tres. ");



                            }
                            else {
                                    // Any other body, including an empty one, shows the generic
                                    // error text and leaves the user on this screen.
                                    showDialog(getContext().getResources().getString(R.string.error));
                            }


                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                           progressDialog.dismiss();
                            if (error != null) {
                                // Connectivity and authentication failures all share one
                                // connection message, whatever the status code.
                                if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                    showDialog("Veuillez v\u00E9rifier votre connexion internet") ;
                                } else {
                                    NetworkResponse networkResponse = error.networkResponse;
                                    // A missing response gives code 0, which skips both special
                                    // codes below and ends in the generic branch.
                                    int code = networkResponse != null ? networkResponse.statusCode : 0;
                                    // 408 leads to the timeout dialog and 504 to the
                                    // session-expired dialog; both end by opening LoginActivity.
                                    if (code == 408) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogueTimeout();
                                            }
                                        });

                                    } else if (code == 504) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogueSession();
                                            }
                                        });
                                    } else {

                                        // For any other code, an EtatSession header that decrypts
                                        // to anything other than "0", for example "1", means an
                                        // expired session, and the return skips the generic
                                        // message.
                                        if (networkResponse != null && networkResponse.headers != null) {
                                            if (networkResponse.headers.containsKey("EtatSession")){
                                                if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")){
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
                                        // Even this generic failure sends the user back to
                                        // LoginActivity once they press OK.
                                        showDialogBack("Service temporairement indisponible. Veuillez ressayer ult\u00E9rieurement ") ;
                                    }


                                }


                            }


                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            String timestamp = String.valueOf(System.currentTimeMillis());
                            String CodeCanal = getResources().getString(R.string.code_canal);
                            String Password = getResources().getString(R.string.password);
                            String TypeCanal = getResources().getString(R.string.type_canal);
                            String EncryptedCodeCanal ;

                            String AdresseIP ;

                            String Parms;
                            String EncryptedTimeStamp;
                            String CodeTerminal;
                            String EncryptedPassword;
                            String EncryptedTypeCanal;
                            String ipAddress = LoginActivity.getLocalIpAddress();

                            // The device's ANDROID_ID serves as the terminal identifier in the
                            // CodeTerminal header.
                            String androidId =
                                    Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);


                            // These two calls sit outside the try below, so an exception here
                            // leaves getHeaders instead of sending blank values.
                            String encrypteCode = RSA.encryptRSAversion2(code, publicKey, privateKey);
                            String encrypteSession1 = RSA.encryptRSAversion2(session, publicKey, privateKey);

                            // Headers not yet encrypted when an exception occurs stay empty
                            CodeTerminal = "";
                            AdresseIP ="";
                            EncryptedTimeStamp ="";
                            EncryptedCodeCanal ="";
                            EncryptedPassword="";
                            EncryptedTypeCanal="";
                            try {

                                EncryptedTypeCanal=RSA.encryptRSAversion2(TypeCanal,publicKey,privateKey) ;
                                CodeTerminal = RSA.encryptRSAversion2(androidId, publicKey, privateKey);

                                AdresseIP = RSA.encryptRSAversion2(ipAddress, publicKey, privateKey);
                                Parms = RSA.encryptRSAversion2("", publicKey, privateKey);
                                EncryptedCodeCanal = RSA.encryptRSAversion2(CodeCanal, publicKey, privateKey);
                                EncryptedPassword = RSA.encryptRSAversion2(Password, publicKey, privateKey);
                                EncryptedTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);
                            }
                            catch (Exception e){
                                e.printStackTrace() ;
                            }


                            // These header names and values are what the server reads to check the
                            // channel, subscriber, session and request time.
                            headers.put("Content-Type", "application/json");
                            headers.put("cache-control", "no-cache");
                            headers.put("CodeCanal", EncryptedCodeCanal);
                            headers.put("CodeAbonne", encrypteCode);
                            headers.put("password", EncryptedPassword);
                            headers.put("IDSession", encrypteSession1);
                            headers.put("AdresseIp", AdresseIP);
                            headers.put("TypeCanal", EncryptedTypeCanal);
                            headers.put("Parms", "");
                            headers.put("TimeStamp", EncryptedTimeStamp);
                            headers.put("CodeTerminal", CodeTerminal);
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
                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                            progressDialog.dismiss();
                            // Any EtatSession value other than "0" triggers the session dialog,
                            // yet the response is still passed on, so onResponse runs as well.
                            String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);

                            if (!etatSession.matches("0")) {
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

                    // Add the request to the RequestQueue.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    requestQueue.add(stringRequest);
                    // Made non-cancelable so the form cannot be submitted again until a callback
                    // dismisses the dialog.
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage(getResources().getString(R.string.loading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

            }
        });
        ImageView logo=toolbar.findViewById(R.id.logo) ;
        ImageView  partager_telecharger=toolbar.findViewById(R.id.partager_telecharger) ;

        // The filter and share icons of the shared toolbar are hidden because this screen has
        // nothing to filter or share.
        ImageView  filtre=toolbar.findViewById(R.id.filtrer) ;
         filtre.setVisibility(View.GONE);



        partager_telecharger.setVisibility(View.GONE);




        return  view ;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Put back on every resume, because another fragment may have changed the activity's
        // toolbar title in the meantime.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Changer Mot de passe");
    }
    /**
     * Cannot be cancelled, so the button, which opens LoginActivity and finishes the host
     * activity, is the only exit.
     */
    public void showDialogBlock(String string ) {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(string);
        builder.setCancelable(false);
        builder.setPositiveButton("Se reconnecter", new DialogInterface.OnClickListener() {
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
     * Shown when the server reports the session as ended, either by status 504 or by a non-"0"
     * EtatSession value.
     */
    public void dialogueSession() {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expir\u00E9. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent); getActivity().finish();

            }
        });

        builder.show();
    }

    /**
     * Used for unexpected server failures; OK opens LoginActivity and finishes the host, ending
     * the dashboard session.
     */
    public void showDialogBack(String string ) {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(string);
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
     * Only closes itself, leaving the form in place so the user can correct the input and try
     * again.
     */
    public void showDialog(String string ) {



        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(string);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        builder.show();
    }
    /**
     * Shown for HTTP 408, with the same navigation to LoginActivity as the session dialog.
     */
    public void dialogueTimeout() {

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
     * The lookaheads need a digit, a lowercase letter, an uppercase letter and no whitespace
     * anywhere, and .{8,} sets a minimum of 8 characters: "Abcdefg1" passes, "abcdefg1" fails for
     * lack of an uppercase letter, "Abc def1" fails on the space.
     */
    public Boolean isValidPasswordFormat(String password) {
        Pattern pattern;
        Matcher matcher;
        final String PASSWORD_PATTERN ="^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[a-zA-Z])(?=\\S+$).{8,}$";
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);
        return matcher.matches();
    }
}
