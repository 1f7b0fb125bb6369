/*
 * Loads the order statement of the SICAV account passed in the fragment arguments, shows it as a
 * list, and lets the user download it as a PDF or CSV file. onCreateView reads the subscriber code
 * and session id from the "abonne" preferences, loads the key pair from RSA and, when arguments
 * exist, calls getExtrait, which fills the list and stores the two file names the server returns.
 * The download button opens showDialogDownload, which sets types and nomdoc, then calls
 * downloadfile; its response goes through getPdf to saveFile, which writes into the cache
 * directory and opens an external viewer. Both requests share one lazily built Volley queue, the
 * same RSA-encrypted header set, the EtatSession session check and the single progressDialog
 * field, so getExtrait must succeed before a download has real file names.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.varunjohn1990.iosdialogs4android.IOSDialogButton;
import com.varunjohn1990.iosdialogs4android.IOSDialogMultiOptionsListeners;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.ExtraitSicavAdapter;
import model.ExtraitSicavItem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class ExtraitSicavFragment extends Fragment {
    ListView ExtraitListView ;
    /**
     * Backing list for the adapter; it is cleared and refilled on each response that has a
     * non-empty listOrdres array.
     */
    ArrayList<ExtraitSicavItem> ExtraitArrayList = new ArrayList<>();
    ExtraitSicavAdapter extraitadapter;
    /**
     * Read from preferences in onCreateView with "" as the default, then encrypted into the
     * IDSession header of every request.
     */
    String session;
    String code ;
    /**
     * Account id taken from the arguments; it is appended to the statement URL and also sent,
     * encrypted, as the Parms header.
     */
    String compte;
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * Replaced by each new request, so the callbacks always dismiss the dialog of the most recent
     * call.
     */
    ProgressDialog progressDialog;
    Button download;
    /**
     * The list container is shown when orders exist and the message container when there are none;
     * the download action follows the list.
     */
    LinearLayout list , message;
    LinearLayout action;


    /**
     * Read by saveFile to pick the MIME type: "pdf" opens as application/pdf, any other value as
     * text/csv.
     */
    String types = "pdf";
    /**
     * The name chosen in the download dialog; it is both the last URL segment of the download and
     * the file name inside the cache directory.
     */
    String nomdoc = "";
    /**
     * Both names stay empty until getExtrait's response sets them, so a download started before
     * that asks for an empty name.
     */
    String filenamecsv = "";
    String filenamepdf = "";
    private RequestQueue volleyQueue;

    /**
     * Creates the queue on first use with the current context; onDestroy stops it and nulls the
     * field, so a later call would build a fresh one.
     */
    private RequestQueue getRequestQueue() {
        if (volleyQueue == null) {
            volleyQueue = Volley.newRequestQueue(getContext());
        }
        return volleyQueue;
    }

    /**
     * Fragments keep a public no-argument constructor so the system can recreate them from saved
     * state.
     */
    public ExtraitSicavFragment() {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        Integer permission = 0;
        Integer packagemanageer = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.extrait_sicav_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        ExtraitListView  = view.findViewById(R.id.extrait_listview);
        download = view.findViewById(R.id.download);
        list = view.findViewById(R.id.list);
        action = view.findViewById(R.id.action);
        message = view.findViewById(R.id.message);
        // Both containers start hidden; the first statement response decides which one becomes
        // visible.
        list.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        // The cast requires the host to be DashbordActivity; the toolbar title is looked up there
        // because it belongs to the activity, not to this layout.
        Toolbar toolbar = (Toolbar) (((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord));
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = prefs.getString("CodeAbonne","");
        session = prefs.getString("IDSession","");
        TextView textview = toolbar.findViewById(R.id.title_toolbar);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDialogDownload();
            }
        });

        // The keys must be loaded before getExtrait runs, since its header builder and its
        // response check both use them.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        Bundle bundle = this.getArguments();
        // Without arguments no request is sent, and the list and message containers both stay
        // hidden.
        if (bundle != null) {
            compte = bundle.getString("compte");
            getExtrait();
        }
        textview.setText("Extrait");

        return view;
    }

    void getExtrait(){

        // The account is the last path segment, so account 123 gives a URL ending in
        // resources/Placement/extraitSicav/123.
        String URL = getResources().getString(R.string.url_server)+"resources/Placement/extraitSicav/"+compte;
        RequestQueue requestQueue = getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response may arrive after the fragment is detached; then no view or resource
                // is touched.
                if (getActivity() == null) return;

                Log.i("fdfd", "onResponse");
                progressDialog.dismiss();

                try {
                    // Both file names are read before the order list is examined, so a response
                    // lacking either key goes straight to the error dialog and leaves the views as
                    // they were.
                    filenamecsv = response.getString("NomFichierCSV");
                    filenamepdf = response.getString("NomFichierPDF");
                    if (response.has("listOrdres")) {
                        JSONArray array = response.getJSONArray("listOrdres");
                        if(array.length()>0) {

                            list.setVisibility(View.VISIBLE);
                            message.setVisibility(View.GONE);
                            action.setVisibility(View.VISIBLE);
                            // Clearing first keeps a repeated load from appending the same orders
                            // twice.
                            ExtraitArrayList.clear();

                            for (int i = 0; i < array.length(); i++) {

                                // Each order needs all six keys; a missing one throws
                                // JSONException, stops the loop and shows the generic error dialog
                                // instead of the list.
                                ExtraitArrayList.add(new ExtraitSicavItem(array.getJSONObject(i).getString("ordreCode"), array.getJSONObject(i).getString("ordreNbrAction"),
                                        array.getJSONObject(i).getString("ordreVLAmount"), array.getJSONObject(i).getString("ordreNature")
                                        ,array.getJSONObject(i).getString("ordreActionAmount"),array.getJSONObject(i).getString("ordreDate")));
                            }
                            // A new adapter is built for each successful response rather than
                            // notifying the previous one.
                            extraitadapter = new ExtraitSicavAdapter(getContext(), ExtraitArrayList);
                            ExtraitListView.setAdapter(extraitadapter);
                        }else{
                            list.setVisibility(View.GONE);
                            action.setVisibility(View.GONE);
                            message.setVisibility(View.VISIBLE);
                        }
                    }else{
                        list.setVisibility(View.GONE);
                        action.setVisibility(View.GONE);
                        message.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {

                    showDialog(getResources().getString(R.string.error));
                }


            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;

                progressDialog.dismiss();
                if (error != null) {
                    // Connection-type errors get only their own message, even if a response
                    // object is also present.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError){
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {

                        // HTTP 408 shows the timeout dialog, whose OK sends the user back to the
                        // login screen.
                        if (networkResponse.statusCode == 408) {

                            // Posting through runOnUiThread keeps the dialog work on the main
                            // thread.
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

                        } else if (networkResponse.headers != null) {

                            // The header is decrypted with the private key; String.matches tests
                            // the whole value, so only exactly "0" counts as a live session and
                            // anything else opens the session dialog.
                            if (networkResponse.headers.containsKey("EtatSession")) {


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
                        // This message is shown for every other error that carries a response, not
                        // after the 408, 504 or session dialogs.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }

        }) {



            // Built again for every send, so the timestamp is fresh each time; all values except
            // Content-Type and cache-control go through RSA.encryptRSAversion2.
            @Override

            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<>();
                // Epoch milliseconds as decimal text, encrypted below into the TimeStamp header.
                String cTimestamp = String.valueOf(System.currentTimeMillis());
                String codecanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String typecanal = getResources().getString(R.string.type_canal);
                // For this request the Parms header carries the account id, matching the last
                // segment of the URL.
                String Parms = compte;

                String adress = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+adress);

                // ANDROID_ID identifies the device and is sent encrypted as CodeTerminal.
                String terminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                // These two calls sit outside the try, so an exception from them leaves getHeaders
                // instead of being logged.
                String codeabonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String session_ = RSA.encryptRSAversion2(session, publicKey, privateKey);
                // Defaults of "" mean that if one encryption inside the try throws, that header
                // and all later ones in the block are sent empty; for example, a failure on the
                // terminal id leaves CodeTerminal, AdresseIp, Parms, CodeCanal, password and
                // TimeStamp empty while TypeCanal is set.
                String pass = "";
                String codcanal_ = "";
                String tpcanal_ = "";
                String parms = "";
                String terminal_ = "";
                String adresseIP_ = "";
                String tmstamp = "";
                try {

                    tpcanal_ = RSA.encryptRSAversion2(typecanal, publicKey, privateKey);
                    terminal_ = RSA.encryptRSAversion2(terminal, publicKey, privateKey);
                    adresseIP_ = RSA.encryptRSAversion2(adress, publicKey, privateKey);
                    parms = RSA.encryptRSAversion2(Parms, publicKey, privateKey);
                    codcanal_ = RSA.encryptRSAversion2(codecanal, publicKey, privateKey);
                    pass = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    tmstamp = RSA.encryptRSAversion2(cTimestamp, publicKey, privateKey);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");

                params.put("CodeCanal", codcanal_);
                params.put("CodeAbonne", codeabonne);
                params.put("password", pass);
                params.put("IDSession", session_);
                params.put("AdresseIp", adresseIP_);//Encrypted RSA
                params.put("TypeCanal", tpcanal_);
                params.put("Parms", parms);
                params.put("TimeStamp", tmstamp);
                params.put("CodeTerminal", terminal_);

                return params;
            }

            // Runs before the success listener and checks EtatSession on every successful
            // response, since a session can be reported dead even with a success status.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                Log.i("dsds", "parseNetworkResponse: " + response.headers.toString());
                // The decrypted header value decides the outcome; the raw header map is logged
                // just before.
                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);

                if (!etatSession.matches("0")) {

                    progressDialog.dismiss();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();

                        }
                    });
                    // The error built here has no networkResponse and is not a connection-type
                    // error, so the error listener only dismisses the progress dialog again and
                    // shows nothing more; the session dialog comes from the runnable above.
                    return Response.error(new VolleyError());

                }
                return super.parseNetworkResponse(response);
            }


        };

        // No retries, so a single attempt of up to 50 s is made.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley delivers listener callbacks on the main thread after this method returns, so
        // progressDialog is set by the time they run.
        requestQueue.add(jsonObjectRequest);

        // The new dialog cannot be cancelled by the user; only a callback dismisses it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Generic alert whose only button closes the dialog without further action.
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
     * Reapplies the toolbar title each time the fragment comes back to the foreground, since the
     * toolbar belongs to the host activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView text = toolbar.findViewById(R.id.title_toolbar);
        text.setText("Extrait");
    }

    /**
     * Stopping and nulling the queue keeps requests of this fragment from being processed after
     * destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (volleyQueue != null) {
            volleyQueue.stop();
            volleyQueue = null;
        }
    }


    /**
     * Its OK button opens LoginActivity and finishes the host activity, so the user cannot go back
     * into the expired session.
     */
    public void dialogueSession() {


        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expirée. Veuillez se reconnecter");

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
     * Same flow as dialogueSession, with a timeout message instead.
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
     * Offers PDF, CSV and Annuler; the button ids 1, 2 and 3 are the cases handled in the listener
     * below.
     */
    public void showDialogDownload() {

        final List<IOSDialogButton> buttons = new ArrayList<>();
        buttons.add(new IOSDialogButton(1, "PDF", true, 1));
        buttons.add(new IOSDialogButton(2, "CSV", true, 1));

        buttons.add(new IOSDialogButton(3, "Annuler", true, 2));


        com.varunjohn1990.iosdialogs4android.IOSDialog.Builder builder = new com.varunjohn1990.iosdialogs4android.IOSDialog.Builder(getContext());
        builder.title("Télécharger l'extrait");
        builder.message("Veuillez choisir le format de l'extrait ");

        builder.multiOptions(true);
        builder.multiOptionsListeners(new IOSDialogMultiOptionsListeners() {
            @Override
            public void onClick(com.varunjohn1990.iosdialogs4android.IOSDialog iosDialog, IOSDialogButton iosDialogButton) {

                switch (iosDialogButton.getId()) {

                    case 1:

                        Log.i("fdfd", "onClick: ");
                        // types and nomdoc are set before downloadfile because saveFile reads them
                        // later, once the response arrives.
                        types = "pdf";
                        nomdoc = filenamepdf;
                        downloadfile(nomdoc);
                        iosDialog.dismiss();


                        break;
                    case 2:
                        types = "csv";
                        nomdoc = filenamecsv;
                        downloadfile(nomdoc);
                        iosDialog.dismiss();

                        break;
                    // Annuler only closes the dialog and starts no request.
                    case 3:

                        iosDialog.dismiss();
                        break;
                }


            }
        });
        builder.iosDialogButtonList(buttons);
        com.varunjohn1990.iosdialogs4android.IOSDialog myIOSDialog = builder.build();
        myIOSDialog.show();

    }


    /**
     * The chosen file name is both the last URL segment and, encrypted, the Parms header,
     * mirroring how getExtrait sends the account.
     */
    void downloadfile(final String name) {
        Log.i("name", "downloadfile: " + name);
        String URL = getResources().getString(R.string.url_server)+"resources/Document/downloadFile/"+name;
        RequestQueue requestQueue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // As in getExtrait, a late response after detach is ignored.
                if (getActivity() == null) return;
                Log.i("abc", "onResponse");
                progressDialog.dismiss();
                if (response != null) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // PDF and CSV both arrive in "dataFile" and go through getPdf. If the key
                        // is missing, the error dialog is shown and nothing is saved.
                        getPdf(object.getString("dataFile"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showDialog(getResources().getString(R.string.error));
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;

                progressDialog.dismiss();
                progressDialog.dismiss();
                if (error != null) {
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {

                        // Status handling matches getExtrait: 408 opens the timeout dialog, 504
                        // the session dialog, a non-"0" EtatSession header the session dialog, and
                        // any other response the unavailable-service message.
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

                        } else if (networkResponse.headers != null) {

                            if (networkResponse.headers.containsKey("EtatSession")) {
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

                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<>();
                String cTimestamp = String.valueOf(System.currentTimeMillis());
                String codecanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String typecanal = getResources().getString(R.string.type_canal);
                // Here Parms holds the file name instead of the account id; the other headers are
                // built as in getExtrait.
                String Parms = name;
                String adress = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+adress);

                String terminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                String codeabonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String session_ = RSA.encryptRSAversion2(session, publicKey, privateKey);
                String pass = "";
                String codcanal_ = "";
                String tpcanal_ = "";
                String parms = "";
                String terminal_ = "";
                String adresseIP_ = "";
                String tmstamp = "";
                try {

                    tpcanal_ = RSA.encryptRSAversion2(typecanal, publicKey, privateKey);
                    terminal_ = RSA.encryptRSAversion2(terminal, publicKey, privateKey);
                    adresseIP_ = RSA.encryptRSAversion2(adress, publicKey, privateKey);
                    parms = RSA.encryptRSAversion2(Parms, publicKey, privateKey);
                    codcanal_ = RSA.encryptRSAversion2(codecanal, publicKey, privateKey);
                    pass = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    tmstamp = RSA.encryptRSAversion2(cTimestamp, publicKey, privateKey);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");

                params.put("CodeCanal", codcanal_);
                params.put("CodeAbonne", codeabonne);
                params.put("password", pass);
                params.put("IDSession", session_);
                params.put("AdresseIp", adresseIP_);//Encrypted RSA
                params.put("TypeCanal", tpcanal_);
                params.put("Parms", parms);
                params.put("TimeStamp", tmstamp);
                params.put("CodeTerminal", terminal_);

                return params;
            }

            // Same session check as the statement request, applied to the raw string response
            // before it reaches onResponse.
            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {


                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);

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
        // No retries: one attempt with a 50 s timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

        // Unlike getExtrait, this dialog uses the default style.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }



    /**
     * The outer decode gives Base64 text as bytes and the inner decode gives the file bytes;
     * Android's Base64.decode throws IllegalArgumentException on input it cannot decode.
     */
    public void getPdf(String response) {

        // the payload is Base64-encoded twice
        byte[] decodedString = Base64.decode(response, Base64.DEFAULT);

        InputStream inputStream = new ByteArrayInputStream(Base64
                .decode(decodedString, Base64.DEFAULT));

        saveFile(inputStream);

    }

    /**
     * Writes the stream to the cache directory under nomdoc, then asks another app to show the
     * file; any IOException along the way ends in the error dialog.
     */
    public void saveFile(InputStream stream) {

        try {

            File cacheDir = getContext().getCacheDir();
            String path = cacheDir + "/" + nomdoc;
            final File file = new File(path);
            // The canonical path must lie strictly inside the cache directory; a name such as
            // "../x.pdf" resolves to its parent, fails the prefix test and raises IOException.
            if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + nomdoc);
            }
            // Copies in 1024-byte chunks until read returns -1, so a 2500-byte file takes three
            // writes of 1024, 1024 and 452 bytes.
            byte buf[] = new byte[1024];
            int len;
            OutputStream outputStream = null;
            outputStream = new FileOutputStream(file);
            /*
             *write the inputStream to File
             */

            try {
                while ((len = stream.read(buf)) != -1) {

                    outputStream.write(buf, 0, len);

                }

                outputStream.flush();
            } finally {
                // Closing in finally releases the file even when a write fails; the IOException
                // still reaches the outer catch.
                outputStream.close();
            }
            // The input is a ByteArrayInputStream, so closing it only marks it done.
            stream.close();




            // open the saved file with an external viewer
            try {

                // FileProvider turns the cache file into a content URI under the authority package
                // name plus ".fileprovider"; getUriForFile throws IllegalArgumentException if no
                // provider covers that path.
                Uri fileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", file);

                Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
                // The MIME type comes from types, set in the download dialog, not from the file
                // name.
                if (types.matches("pdf")) {

                    pdfOpenintent.setDataAndType(fileUri, "application/pdf");
                    pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The read grant lets the viewer open a file that sits in this app's private
                    // cache.
                    pdfOpenintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(pdfOpenintent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, "text/csv");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);

                }

            } catch (ActivityNotFoundException e) {

                // Raised when no installed app handles the MIME type; the file stays in the cache.
                showDialog(getResources().getString(R.string.error));
                Log.i("rr", "saveFile: "+e.getMessage());


            }

        } catch (IOException e) {
            e.printStackTrace();
            showDialog(getResources().getString(R.string.error));

        }

    }
}
