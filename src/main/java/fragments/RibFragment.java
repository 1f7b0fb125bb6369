/*
 * Fetches the RIB/IBAN details of one account from the server, shows them in text views, and lets
 * the user download and open the matching PDF. onCreateView reads the account number, nature and
 * currency from the fragment arguments and the subscriber code and session ID from the "abonne"
 * preferences, then calls getComptesList. Both requests build the same kind of headers, each value
 * RSA-encrypted with the key pair taken from RSA, and both check the EtatSession reply header
 * before a body reaches onResponse. The IBAN reply stores the PDF name in nomdoc and shows the
 * download button. A click calls downloadfile, whose reply passes through getPdf into saveFile,
 * which writes the file to the cache directory and hands it to a PDF viewer.
 */
package fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

/**
 * Must be hosted in DashbordActivity, because onCreateView and onResume cast getActivity() to it
 * to reach the toolbar.
 */
public class RibFragment extends Fragment {
    /**
     * Filled from the IBAN reply; devise falls back to the currency argument when the reply leaves
     * it empty.
     */
    TextView nature_compte , num_compte, nom, agence, iban, adresse, bic, devise;
    /**
     * Shared by both requests: each request method replaces it with a new dialog before queuing,
     * and the callbacks dismiss whichever dialog is current.
     */
    ProgressDialog progressDialog;
    Button download ;
    /**
     * code and session come from preferences, and compte, nature and currency come from the
     * arguments. nomdoc stays empty until the IBAN reply sets it, and then serves as both the
     * download path segment and the cache file name.
     */
    String code, session, compte, nature, nomdoc= "", currency= "";

    /**
     * Loaded in onCreateView. Every header value is encrypted with this pair, and EtatSession is
     * decrypted with the private key.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rib_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        nature_compte = view.findViewById(R.id.nature_compte);
        num_compte = view.findViewById(R.id.numero_compte);
        nom = view.findViewById(R.id.nom);
        agence = view.findViewById(R.id.agence);
        iban = view.findViewById(R.id.IBAN);
        adresse = view.findViewById(R.id.adresse);
        LinearLayout list = view.findViewById(R.id.list);
        LinearLayout mess = view.findViewById(R.id.message);


        download = view.findViewById(R.id.download);
        devise = view.findViewById(R.id.devise);

        // Loaded before getComptesList runs, since getHeaders and parseNetworkResponse read these
        // fields.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();

        // The IBAN reply sets nomdoc before it makes this button visible, so a normal click
        // downloads the document named by the server.
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                downloadfile(nomdoc);
            }
        });

        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        final TextView txttitle = toolbar.findViewById(R.id.title_toolbar);

        // Missing entries give empty strings, which are still encrypted and sent as CodeAbonne and
        // IDSession.
        SharedPreferences abonnepref = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = abonnepref.getString("CodeAbonne", "");
        session = abonnepref.getString("IDSession", "");
        bic = view.findViewById(R.id.bic);


        // Without arguments, nature and compte stay null, and string concatenation puts the text
        // "null" into both the URL path and the Parms value.
        Bundle bundle = getArguments();
        if (bundle != null) {

            compte = bundle.getString("compte");
            nature = bundle.getString("nature");
            currency = bundle.getString("devise");
            if (nature != "CC" ) {
                if (nature.matches("")) {
                }
            }
        }
        // Starts the request at once; the non-cancelable progress dialog it shows blocks the
        // screen until a callback dismisses it.
        getComptesList( nature, compte);
        ImageView logo = toolbar.findViewById(R.id.logo);
        ImageView telecharger = toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer = toolbar.findViewById(R.id.filtrer);
        txttitle.setText("RIB/IBAN");
        // Hides the filter and share icons of the activity toolbar on this screen.
        filtrer.setVisibility(View.GONE);
        telecharger.setVisibility(View.GONE);

        return view;
    }
    /**
     * Sends a GET to url_server + "resources/Compte/impressionIBAN/{nature}/{compte}" and fills
     * the views from the JSON reply. For example, nature "CC" and compte "123" give the path
     * segment impressionIBAN/CC/123.
     */
    void getComptesList( String nature, String compte) {
        String url = getResources().getString(R.string.url_server)+"resources/Compte/impressionIBAN/" +nature+"/"+ compte;
        // Uses the queue supplied by LoginActivity instead of creating one per request.
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley may deliver after the fragment is detached; without this return, the
                // getResources and getActivity calls below would fail.
                if (getActivity() == null) return;
                progressDialog.dismiss();

                String nat="" ;
                Log.i("dffd", "onResponse: "+response);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    // "LA" maps to Compte Epargne, "TA" to Compte SICAV, and any other non-empty
                    // value to Compte Courant. matches with these plain literals compares the
                    // whole string.
                    if( jsonObject.getString("NatureCompte").matches("")|| jsonObject.getString("NatureCompte")=="null"){
                        nat = "";
                    }
                    else{
                    if( jsonObject.getString("NatureCompte").matches("LA")){
                        nat = "Compte Epargne";
                    }
                    else  if( jsonObject.getString("NatureCompte").matches("TA")){
                        nat = "Compte SICAV";
                    }
                        else {
                        nat = "Compte Courant";
                    }
                }
                    nature_compte.setText(nat);

                    // Each field shows an empty text when the server sends an empty value. A
                    // missing key makes getString throw JSONException, which jumps to the error
                    // dialog and leaves the fields already set in place.
                    if( jsonObject.getString("NumeroCompte").equals("") || jsonObject.getString("NumeroCompte")=="null") {
                        num_compte.setText("");
                    }
                    else
                    {
                        num_compte.setText(jsonObject.getString("NumeroCompte"));
                    }
                    if( jsonObject.getString("IBAN").equals("") || jsonObject.getString("IBAN")=="null") {
                        iban.setText("");
                    }
                    else
                    {
                        iban.setText(jsonObject.getString("IBAN"));
                    }
                    if( jsonObject.getString("NomTitulaire").equals("") || jsonObject.getString("NomTitulaire")=="null") {
                        nom.setText("");
                    }
                    else
                    {
                        nom.setText(jsonObject.getString("NomTitulaire"));
                    }
                    if( jsonObject.getString("Agence").equals("") || jsonObject.getString("Agence")=="null") {
                        agence.setText("");
                    }
                    else
                    {
                        agence.setText(jsonObject.getString("Agence"));
                    }
                    if( jsonObject.getString("Adresse").equals("") || jsonObject.getString("Adresse")=="null") {
                        adresse.setText("");
                    }
                    else
                    {
                        adresse.setText(jsonObject.getString("Adresse"));
                    }
                    if( jsonObject.getString("BIC").equals("") || jsonObject.getString("BIC")=="null") {
                        bic.setText("");
                    }
                    else
                    {
                        bic.setText(jsonObject.getString("BIC"));
                    }
                    // Unlike the other fields, an empty devise falls back to the currency passed
                    // in the fragment arguments.
                    if( jsonObject.getString("devise").equals("") || jsonObject.getString("devise")=="null") {
                        devise.setText(currency);
                    }
                    else
                    {
                        devise.setText(jsonObject.getString("devise"));
                    }
                    // Reached only after every field above parsed, so a JSONException leaves
                    // nomdoc and the button unchanged.
                    nomdoc=  jsonObject.getString("NomFichierPDF");
                    download.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    showDialog(getResources().getString(R.string.error));
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();

                // The VolleyError built in parseNetworkResponse carries no networkResponse, so
                // after the type check it gets no further dialog here, and the session dialog
                // already shown there stays the only one.
                if (error != null) {

                    // Each error shows one dialog. An error that carries a response reaches the
                    // generic unavailable dialog below only when no other dialog was shown.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    NetworkResponse networkResponse = error.networkResponse;
                    if( networkResponse != null){

                        // Status 408 leads to the timeout dialog and 504 to the session dialog.
                        // Both dialogs send the user back to login.
                        if(networkResponse.statusCode == 408){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueTimeout();
                                }
                            });
                            return;
                        }
                        else if (networkResponse.statusCode == 504){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueSession();
                                }
                            });
                            return;

                        }
                        else if(networkResponse.headers != null && networkResponse.headers.containsKey("EtatSession")){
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
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Current time in milliseconds as decimal text, sent encrypted as TimeStamp.
                String timestamp= String.valueOf(System.currentTimeMillis());
                Map<String, String> headers = new HashMap<String, String>();
                String codecanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String typecanal = getResources().getString(R.string.type_canal);
                // Same pair as the URL path, joined by ';', for example "CC;123".
                String params =  nature +";"+ compte ;

                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);

                // The device's ANDROID_ID, sent encrypted as CodeTerminal.
                @SuppressLint("HardwareIds") String terminal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // These two calls sit outside the try, so a runtime exception from them leaves
                // getHeaders instead of leaving the values empty.
                String abonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String Session= RSA.encryptRSAversion2(session, publicKey, privateKey);
                String typeCanalToken="";
                String par= "";
                String ipaddress = "";
                String terminalToken = "";
                String canalToken = "";
                String pass="";

                String encryptedTimeStamp ="";
                // values stay empty from the first failing encryption on
                try {

                    typeCanalToken = RSA.encryptRSAversion2(typecanal, publicKey, privateKey);
                    terminalToken = RSA.encryptRSAversion2(terminal, publicKey, privateKey);

                    ipaddress = RSA.encryptRSAversion2(ip, publicKey, privateKey);

                    par= RSA.encryptRSAversion2(params, publicKey, privateKey);
                    canalToken = RSA.encryptRSAversion2(codecanal, publicKey, privateKey);

                    pass = RSA.encryptRSAversion2(password, publicKey, privateKey);

                    encryptedTimeStamp =  RSA.encryptRSAversion2(timestamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every header is put, including those left empty after a failed encryption.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control","no-cache");
                headers.put("CodeCanal",canalToken);
                headers.put("CodeAbonne",abonne);
                headers.put("password",pass);
                headers.put("IDSession",Session);
                headers.put("AdresseIp",ipaddress);
                headers.put("TypeCanal",typeCanalToken);
                headers.put("Parms",par);
                headers.put("TimeStamp",encryptedTimeStamp);
                headers.put("CodeTerminal",terminalToken);

                return headers;
            }


            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.i("rlml", "parseNetworkResponse: "+response.headers.toString());
                // Volley calls this on a worker thread, so the dialog goes through runOnUiThread.
                // Any EtatSession other than "0" shows the session dialog, and the reply then goes
                // to the error listener, not onResponse.
                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);
                if (!etatSession.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            dialogueSession();
                        }
                    });
                    return Response.error(new VolleyError());
                }

                // Only with EtatSession "0" is the body decoded by StringRequest and delivered to
                // onResponse.
                return super.parseNetworkResponse(response);
            }
        };

        // Created before the request is queued, so the callbacks find it set. Being
        // non-cancelable, it closes only when a callback dismisses it.
        progressDialog =new ProgressDialog(getContext() ,R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        requestQueue.add(request);
    }
    /**
     * Message dialog whose single OK button only closes it.
     */
    public void showDialog(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();

    }
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        final TextView txttitle = toolbar.findViewById(R.id.title_toolbar);
        txttitle.setText("RIB/IBAN");

    }
    /**
     * Sends a GET to url_server + "resources/Document/downloadFile/{nom}" with the same headers as
     * the IBAN request, except that Parms carries the file name. The reply's dataFile field goes
     * to getPdf.
     */
    void downloadfile(String nom) {
        String url = getResources().getString(R.string.url_server)+"resources/Document/downloadFile/"+nom;
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                // A reply without "dataFile" or with invalid JSON is logged and gets the
                // service-unavailable dialog, and no file is written.
                Log.i("abc", "onResponse: "+response);                progressDialog.dismiss();

                // A null reply only dismisses the progress dialog and shows nothing else.
                if (response != null ) {
                    JSONObject src = null;
                    try {
                        src = new JSONObject(response);

                        getPdf(src.getString("dataFile"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                // Logs the message and, when a response exists, its status code; otherwise the
                // code part is empty.
                Log.i("nhhg", "onErrorResponse: "+error.getMessage() +"gghg"+(error.networkResponse != null ? error.networkResponse.statusCode : ""));
                progressDialog.dismiss();

                // Same dispatch as the IBAN request: a connectivity message, 408 timeout, 504 or a
                // non-"0" EtatSession session dialog, and otherwise the generic message.
                if (error != null) {

                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    NetworkResponse networkResponse = error.networkResponse;
                    if( networkResponse != null){

                        if(networkResponse.statusCode == 408){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueTimeout();
                                }
                            });
                            return;
                        }
                        else if (networkResponse.statusCode == 504){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueSession();
                                }
                            });
                            return;

                        }
                        else if(networkResponse.headers != null && networkResponse.headers.containsKey("EtatSession")){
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
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                String timestamp= String.valueOf(System.currentTimeMillis());

                Map<String, String> headers = new HashMap<String, String>();
                String codecanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String typecanal = getResources().getString(R.string.type_canal);
                // Here Parms is only the document name, with no ';' pair.
                String filename =nom ;

                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);

                @SuppressLint("HardwareIds") String terminal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                String abonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String Session= RSA.encryptRSAversion2(session, publicKey, privateKey);
                String typeCanalToken="";
                String par= "";
                String ipaddress = "";
                String terminalToken = "";
                String canalToken = "";
                String pass="";

                String encryptedTimeStamp ="";
                // values stay empty from the first failing encryption on
                try {

                    typeCanalToken = RSA.encryptRSAversion2(typecanal, publicKey, privateKey);
                    terminalToken = RSA.encryptRSAversion2(terminal, publicKey, privateKey);

                    ipaddress = RSA.encryptRSAversion2(ip, publicKey, privateKey);

                    par= RSA.encryptRSAversion2(filename, publicKey, privateKey);
                    canalToken = RSA.encryptRSAversion2(codecanal, publicKey, privateKey);

                    pass = RSA.encryptRSAversion2(password, publicKey, privateKey);

                    encryptedTimeStamp =  RSA.encryptRSAversion2(timestamp, publicKey, privateKey);

                } catch (Exception e) {

                    e.printStackTrace();
                }
                headers.put("Content-Type", "application/json");

                headers.put("cache-control","no-cache");
                headers.put("CodeCanal",canalToken);
                headers.put("CodeAbonne",abonne);
                headers.put("password",pass);
                headers.put("IDSession",Session);
                headers.put("AdresseIp",ipaddress);
                headers.put("TypeCanal",typeCanalToken);
                headers.put("Parms",par);
                headers.put("TimeStamp",encryptedTimeStamp);
                headers.put("CodeTerminal",terminalToken);

                return headers;
            }


            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Same EtatSession check as in the IBAN request; a non-"0" value shows the session
                // dialog and routes the reply to the error listener.
                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);
                if (!etatSession.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            dialogueSession();
                        }
                    });
                    return Response.error(new VolleyError());
                }
                return super.parseNetworkResponse(response);
            }
        };

        // Unlike the IBAN request, this dialog uses the default style.
        progressDialog =new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        requestQueue.add(request);
    }
    /**
     * The first decode gives base64 text, and the second gives the PDF bytes. For example, the
     * bytes "%PDF" encode to "JVBERg==", which encodes again to "SlZCRVJnPT0="; decoding that
     * twice gives back "%PDF". Invalid base64 at either step makes Base64.decode throw
     * IllegalArgumentException, which the JSONException handler in the caller does not catch.
     */
    public void getPdf( String src)  {
        // the server sends the PDF base64-encoded twice
        byte[] decodedString = Base64.decode(src, Base64.DEFAULT);
        InputStream inputStream  = null;
        // The whole decoded file is held in memory before it is written.
        inputStream = new ByteArrayInputStream(Base64.decode(decodedString, Base64.DEFAULT));


        saveFile(inputStream);

    }
    /**
     * Copies the stream to cacheDir/nomdoc and opens that file with a viewer. IO failures and a
     * missing viewer both end in the generic error dialog.
     */
    public void saveFile( InputStream in) {
        OutputStream out;
        try {
            File cacheDir = getContext().getCacheDir();
            // The name comes from the nomdoc field, not from the argument given to downloadfile;
            // both hold the same value when the click handler starts the download.
            String file_path = cacheDir + "/" + nomdoc;
            File dwldsPath = new File(file_path);
            // Rejects a name that resolves outside the cache directory. For example, "../x.pdf"
            // canonicalizes to the cache directory's parent, fails the prefix test and throws
            // before anything is written.
            if (!dwldsPath.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + nomdoc);
            }
            // Copies in 1024-byte chunks. The finally block closes the output even when a write
            // fails.
            byte[] buffer = new byte[1024];
            int len;
            out = new FileOutputStream(dwldsPath);
            try {
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
            } finally {
                out.close();
            }
            in.close();
            try {
                // The authority is the package name plus ".fileprovider" and must match a
                // FileProvider that covers the cache directory; otherwise getUriForFile throws
                // IllegalArgumentException, which is not caught here.
                Uri path = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", dwldsPath);
                Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
                pdfOpenintent.setDataAndType(path, "application/pdf");
                pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Grants read access on the content URI, so the viewer app can open a file that
                // lives in this app's private cache.
                pdfOpenintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(pdfOpenintent);
            } catch (ActivityNotFoundException e) {
                       Log.i("dffd", "saveFile: notfound ");
                showDialog(getResources().getString(R.string.error));
            }

        } catch (IOException e) {
            e.printStackTrace();
            showDialog(getResources().getString(R.string.error));
        }

    }
    /**
     * The only button starts LoginActivity and finishes the hosting activity, so back navigation
     * cannot return to this screen.
     */
    public void dialogueSession(){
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
     * Same behavior as dialogueSession but with a timeout message; both end the hosting activity
     * and open LoginActivity.
     */
    public void dialogueTimeout(){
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
}
