package fragments;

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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import model.ExtraitItem;
import model.extraitAdapter;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * Shows the account extract search result and lets the user download the matching PDF. All server
 * calls carry RSA-encrypted headers and check the returned EtatSession header.
 */
public class Resultat_Recherche_fragment extends Fragment {

    LinearLayout list,message ,telecharger,action ;
    ProgressDialog progressDialog;
    String code;
    String session;
    PublicKey pk;
    extraitAdapter extraitadapter;
    PrivateKey pr;
    String devise;

    ListView ExtraitListView;
    ArrayList<ExtraitItem> ExtraitArrayList = new ArrayList<>();
    String nomdoc="";

    public Resultat_Recherche_fragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.resultat_recherche_fragment, container, false);

        rootView.setBackground(getResources().getDrawable(R.drawable.img_4));
        ExtraitListView = rootView.findViewById(R.id.extrait_listview);

        list=rootView.findViewById(R.id.list);
        message=rootView.findViewById(R.id.message);

        // Both panels start hidden, and only a response reveals one of them.
        list.setVisibility(View.GONE);
        message.setVisibility(View.GONE);

        // The host must be DashbordActivity or this cast throws. onResume relies on the same
        // condition.
        Toolbar toolbar =  ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        // Missing preferences give "", and that empty code and session are still encrypted into
        // the headers.
        SharedPreferences preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = preferences.getString("CodeAbonne","");
        this.session = preferences.getString("IDSession","");
        TextView titltoolbar = toolbar.findViewById(R.id.title_toolbar);
        ImageView splogo = toolbar.findViewById(R.id.logo);
        ImageView splogofiltre = rootView.findViewById(R.id.filtrers);
         telecharger = rootView.findViewById(R.id.telecharger);
         action = rootView.findViewById(R.id.action);
        // reception des arguments
        Bundle bundle = getArguments();
        if (bundle != null) {
            String datedebut = bundle.getString("db");
            String datefin = bundle.getString("df");
            String numero_compte = bundle.getString("compte");
            String nature_compte = bundle.getString("nature");
            String Clerib = bundle.getString("cle");
             devise = bundle.getString("devise");
            // The key pair must be loaded before getFilter, because the header builder encrypts
            // with pk and pr when Volley sends.
            pk = RSA.getPublicKey();
            pr = RSA.getPrivateKey();
            getFilter(datedebut , datefin ,nature_compte ,numero_compte,Clerib);
        }
        // Item clicks write detail keys into this same arguments bundle and pass it on. Clicks
        // only exist after getFilter ran, which needs non-null arguments, so b is set when they
        // fire.
        b = getArguments();

            // nomdoc stays "" until an extract response sets it, so a tap before that requests an
            // empty file name.
            telecharger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadfile(nomdoc);
                }
            });

        titltoolbar.setText("Résultat de la recherche");
        return rootView;
    }
    Bundle b;
    private RequestQueue requestQueue;

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        return requestQueue;
    }

    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    /**
     * Requests the account extract for the date range and fills the list. The argument strings
     * also end up inside the URL path and the encrypted Parms header.
     */
    void getFilter(String datedebut,String datefin ,String nature_compte ,String numero_compte,String Clerib){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dateMin = null, dateMax = null;

        try {
            dateMin = sdf.parse(datedebut);
            dateMax = sdf.parse(datefin);

        } catch (ParseException pe) {
            Log.v("Exception", pe.getLocalizedMessage());
        }
        // Both dates must parse as yyyy-MM-dd. The format calls need non-null Date values.
        String datedebut_format= sdf.format(dateMin);
        String datefin_format= sdf.format(dateMax);

        // The day is widened to full-day bounds at +01:00. For example, "yyyy-MM-dd" becomes
        // "yyyy-MM-ddT00:00:00.000+01:00" for the start and "…T23:59:59.000+01:00" for the end.
        String db = datedebut_format+"T00:00:00.000+01:00";
        String df = datefin_format+"T23:59:59.000+01:00";

        String url = getResources().getString(R.string.url_server)+ "resources/Compte/extrait/"+nature_compte+"/"+numero_compte+ "/"+Clerib+"/"+db+"/"+df;
        Log.i("fddf", "getFilter: "+url);
        RequestQueue queue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        if (getActivity() == null) return;
                        Log.i("response", "onResponse");
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                             // The PDF name is stored before Detail is checked. If NomFichierPDF
                             // is missing, the JSONException is printed and the service-unavailable
                             // dialog is shown, and the list and message both stay hidden.
                             nomdoc = jsonObject.getString("NomFichierPDF");
                            if (jsonObject.has("Detail")) {
                                try {
                                    JSONArray jsonArray = jsonObject.getJSONArray("Detail");
                                    if(jsonArray.length()>0){
                                        list.setVisibility(View.VISIBLE);
                                        message.setVisibility(View.GONE);
                                        action.setVisibility(View.VISIBLE);
                                        // The list is refilled only when Detail has rows. When
                                        // Detail is empty, old items stay in the adapter, but the
                                        // list is hidden.
                                        ExtraitArrayList.clear();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // Rows with both amounts empty are skipped. When both
                                            // are present, the credit amount wins, and the type
                                            // marker passed on is "MontantCrd" or "MontantDeb".
                                            if(!jsonArray.getJSONObject(i).getString("MontantCredit").matches("") || !jsonArray.getJSONObject(i).getString("MontantDebit").matches("")) {
                                                 if (!jsonArray.getJSONObject(i).getString("MontantCredit").matches("")) {

                                                    ExtraitArrayList.add(new ExtraitItem("0", jsonArray.getJSONObject(i).getString("LibOpe"), jsonArray.getJSONObject(i).getString("Date"), jsonArray.getJSONObject(i).getString("MontantCredit"), jsonArray.getJSONObject(i).getString("Reference"),"MontantCrd",       jsonArray.getJSONObject(i).getString("Ordre"), jsonArray.getJSONObject(i).getString("CodeOpe"), jsonArray.getJSONObject(i).getString("DateValeur"), jsonArray.getJSONObject(i).getString("Beneficiaire"), devise));

                                                } else {
                                                    ExtraitArrayList.add(new ExtraitItem("0", jsonArray.getJSONObject(i).getString("LibOpe"), jsonArray.getJSONObject(i).getString("Date"), jsonArray.getJSONObject(i).getString("MontantDebit"), jsonArray.getJSONObject(i).getString("Reference"), "MontantDeb",      jsonArray.getJSONObject(i).getString("Ordre"), jsonArray.getJSONObject(i).getString("CodeOpe"), jsonArray.getJSONObject(i).getString("DateValeur"), jsonArray.getJSONObject(i).getString("Beneficiaire"), devise));
                                                }
                                            }

                                        }

                                        extraitadapter = new extraitAdapter(getContext(), ExtraitArrayList);
                                        ExtraitListView.setAdapter(extraitadapter);

                                        ExtraitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                ExtraitItem operation = (ExtraitItem)  parent.getAdapter().getItem(position);
                                                String sequence =operation.getSequence();
                                                String reference = operation.getReference();
                                                String datevaleur = operation.getValeur();
                                                String montant = operation.getMontant().toString();
                                                String benificaire= operation.getBenificaire();
                                                String libelle= operation.getLibelle();
                                                String codeperation = operation.getCode();
                                                String date =operation.getDate();
                                                String type=operation.getType();
                                                String devise = operation.getDevise();

                                                // These keys go into the bundle that becomes
                                                // DetailExtraitCompte's arguments. The key name is
                                                // what travels, not the getter name: getValeur goes
                                                // under "datevaleur" and getDate goes under "date".
                                                b.putString("sequence",sequence);
                                                b.putString("reference",reference);
                                                b.putString("datevaleur",datevaleur);
                                                b.putString("montant",montant);
                                                b.putString("Benificiare",benificaire);
                                                b.putString("libelle",libelle);
                                                b.putString("codeperation",codeperation);
                                                b.putString("date",date);
                                                b.putString("type",type);
                                                b.putString("devise",devise);

                                                DetailExtraitCompte det = new DetailExtraitCompte();
                                                det.setArguments(b);
                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                // add keeps this fragment alive under the detail
                                                // view, and the back stack entry returns to it with
                                                // the list intact.
                                                fragmentTransaction.add(R.id.fragment_container, det, "Back");
                                                fragmentTransaction.addToBackStack("home");
                                                fragmentTransaction.commit();


                                            }
                                        });
                                    }
                                    else{

                                        // An empty Detail array shows the message panel. The
                                        // action bar keeps whatever visibility it had.
                                        list.setVisibility(View.GONE);
                                        message.setVisibility(View.VISIBLE);

                                    }

                                } catch (JSONException e) {
                                    //Erreur occured
                                    showDialog(getResources().getString(R.string.error));
                                    Log.i("fd", "onResponse: "+e.getMessage().toString());
                                }

                            }else {

                                list.setVisibility(View.GONE);
                                message.setVisibility(View.VISIBLE);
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
                if (error != null) {
                    // A connection error shows its own dialog only, even if the error also
                    // carries a response.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");

                    }
                    else if (error.networkResponse != null) {
                        // 408 leads to the timeout dialog and 504 leads to the session dialog.
                        // Both send the user back to LoginActivity.
                        if(error.networkResponse.statusCode==408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        }


                        else if(error.networkResponse.statusCode==504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        }

                        else if(error.networkResponse.headers!=null) {
                            if(error.networkResponse.headers.containsKey("EtatSession")&& !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), pr).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;
                            }
                        }
                        // This line runs for an error that carries a network response when no
                        // timeout or session dialog was posted above.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }

            }
        }
        ) {
            // Each header value is passed through RSA.encryptRSAversion2 with the pair loaded in
            // onCreateView. The values are rebuilt on every send.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                //we add all required parameters
                String CodeCanal = "";
                String CodeAbonne = "";
                String password = "";
                String IDSession = "";
                String AdresseIp = "";
                String TypeCanal = "";
                String Parms = "";
                String TimeStamp = "";
                String CodeTerminal = "";
                // The timestamp is taken each time Volley asks for headers, so every retry sends a
                // fresh TimeStamp.
                String timeStamp = String.valueOf(System.currentTimeMillis());
                String code_canal = getResources().getString(R.string.code_canal);
                String mot_de_passe = getResources().getString(R.string.password);
                String type_canal = getResources().getString(R.string.type_canal);
                // Parms is "nature;numero;db;df", built from the strings captured from getFilter.
                // An example is
                // "N;123;yyyy-MM-ddT00:00:00.000+01:00;yyyy-MM-ddT23:59:59.000+01:00".
                String params = nature_compte+";"+numero_compte+";"+db+";"+df;
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String terminal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                CodeAbonne = RSA.encryptRSAversion2(code, pk, pr);
                IDSession = RSA.encryptRSAversion2(session, pk, pr);
                // If any call in this try throws, that header and every later one in this block
                // stay empty strings, and the request is still sent. CodeAbonne and IDSession are
                // encrypted outside the try, so an exception from them aborts the header build
                // instead.
                try {
                    TypeCanal = RSA.encryptRSAversion2(type_canal, pk, pr);
                    CodeTerminal = RSA.encryptRSAversion2(terminal, pk, pr);
                    AdresseIp = RSA.encryptRSAversion2(ip, pk, pr);
                    Parms = RSA.encryptRSAversion2(params, pk, pr);
                    CodeCanal = RSA.encryptRSAversion2(code_canal, pk, pr);
                    password = RSA.encryptRSAversion2(mot_de_passe, pk, pr);
                    TimeStamp =  RSA.encryptRSAversion2(timeStamp, pk, pr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", CodeCanal);
                headers.put("CodeAbonne", CodeAbonne);
                headers.put("password", password);
                headers.put("IDSession", IDSession);
                headers.put("AdresseIp", AdresseIp);
                headers.put("TypeCanal", TypeCanal);
                headers.put("Parms", Parms);
                headers.put("TimeStamp", TimeStamp);
                headers.put("CodeTerminal", CodeTerminal);

                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Every response that reaches parsing must carry an EtatSession header that
                // RSA.decryptRSAversion2 can read. A decrypted value other than "0" opens the
                // session dialog, and the reply then goes to the error listener, not onResponse.
                // This runs on a Volley worker thread, which is why the dialog is posted to the UI
                // thread.
                String etatSession = RSA.decryptRSAversion2( response.headers.get("EtatSession"),pr);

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
        // No retries, so a single attempt of up to 50 s is made, and a dead server holds the
        // non-cancelable progress dialog for that long.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The dialog is shown after queueing. This is still ordered correctly, because Volley
        // delivers onResponse and onErrorResponse on the main thread, which is busy here until
        // show() returns.
        queue.add(stringRequest);
        // Display the progressdialog while getting data
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    public void showDialog(String msg){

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
     * The toolbar title is set again on resume, for example when returning to this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar =  ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView titltoolbar = toolbar.findViewById(R.id.title_toolbar);
        titltoolbar.setText("Résultat de la recherche");

    }

    /**
     * Fetches the PDF whose name came from the last extract response. The name is sent both in the
     * URL and as the encrypted Parms header, and the request uses Volley's default retry policy.
     */
    void downloadfile(String nomfichierpdf) {
        String url = getResources().getString(R.string.url_server)+ "resources/Document/downloadFile/"+nomfichierpdf;
        RequestQueue queue = getRequestQueue();
        JsonObjectRequest downloadRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        if (getActivity() == null) return;
                        Log.i("df", "onResponse");
                        progressDialog.dismiss();
                        try {
                            // If the body lacks dataFile, the JSONException is printed, the
                            // service-unavailable dialog is shown and no file is written.
                            if(response!=null){
                                String dataFile = response.getString("dataFile");
                                getPdf(dataFile);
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
                if (error != null) {
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");

                    }
                    else if (error.networkResponse != null) {
                        if(error.networkResponse.statusCode==408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        }
                        else if(error.networkResponse.statusCode==504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        }
                        else if(error.networkResponse.headers!=null) {
                            if(error.networkResponse.headers.containsKey("EtatSession")&& !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), pr).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;
                            }
                        }
                        // As in getFilter, an error with a response ends on this generic
                        // message when no dialog was posted above.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }

            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                //we add all required parameters
                String CodeCanal = "";
                String CodeAbonne = "";
                String password = "";
                String IDSession = "";
                String AdresseIp = "";
                String TypeCanal = "";
                String Parms = "";
                String TimeStamp = "";
                String CodeTerminal = "";
                String timeStamp = String.valueOf(System.currentTimeMillis());
                String code_canal = getResources().getString(R.string.code_canal);
                String mot_de_passe = getResources().getString(R.string.password);
                String type_canal = getResources().getString(R.string.type_canal);
                String params = nomfichierpdf;
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String terminal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                CodeAbonne = RSA.encryptRSAversion2(code, pk, pr);
                IDSession = RSA.encryptRSAversion2(session, pk, pr);
                try {
                    TypeCanal = RSA.encryptRSAversion2(type_canal, pk, pr);
                    CodeTerminal = RSA.encryptRSAversion2(terminal, pk, pr);
                    AdresseIp = RSA.encryptRSAversion2(ip, pk, pr);
                    Parms = RSA.encryptRSAversion2(params, pk, pr);
                    CodeCanal = RSA.encryptRSAversion2(code_canal, pk, pr);
                    password = RSA.encryptRSAversion2(mot_de_passe, pk, pr);
                    TimeStamp =  RSA.encryptRSAversion2(timeStamp, pk, pr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", CodeCanal);
                headers.put("CodeAbonne", CodeAbonne);
                headers.put("password", password);
                headers.put("IDSession", IDSession);
                headers.put("AdresseIp", AdresseIp);
                headers.put("TypeCanal", TypeCanal);
                headers.put("Parms", Parms);
                headers.put("TimeStamp", TimeStamp);
                headers.put("CodeTerminal", CodeTerminal);

                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // The same session check as in getFilter applies here. A non-"0" EtatSession shows
                // the session dialog, and the reply then goes to the error listener instead.
                String etatSession = RSA.decryptRSAversion2( response.headers.get("EtatSession"),pr);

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

        queue.add(downloadRequest);
        // Display the progressdialog while getting data
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    public void getPdf(String data) {
        // The dataFile text is Base64-decoded twice. The server payload must be Base64 of
        // Base64-encoded PDF bytes.
        byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);
        InputStream myInputStream = new ByteArrayInputStream(Base64.decode(decodedBytes, Base64.DEFAULT));
        saveFile(myInputStream);
    }

    public void saveFile(InputStream inputStream) {

        try{
            // create the PDF file in the cache directory
            String path=getContext().getCacheDir()+"/"+nomdoc;
            File f = new File(path);
            String cacheDir = getContext().getCacheDir().getCanonicalPath();
            // Canonical paths resolve ".." and links, so a name like "../shared_prefs/x" lands
            // outside the cache directory and is rejected here. The input stream is closed before
            // the throw because the catch below only logs.
            if (!f.getCanonicalPath().startsWith(cacheDir + File.separator)) {
                inputStream.close();
                throw new IOException("Invalid file name: " + nomdoc);
            }

            byte[] buffer = new byte[1024];

            OutputStream output = new FileOutputStream(f);

            // copy the decoded data into the file
            int len;
            try {
                while ((len = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                output.flush();
            } finally {
                output.close();
            }
            inputStream.close();

                try {
                    // The authority must equal the FileProvider declared in the manifest, and the
                    // cache directory must be listed in that provider's paths. Otherwise
                    // getUriForFile throws IllegalArgumentException, which this catch does not
                    // cover.
                    final Uri pdfUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", f);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(pdfUri, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The viewer app needs this grant to open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Provide read access
                    startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    showDialog(getResources().getString(R.string.error));
                }
            }
        catch (IOException e) {
            e.printStackTrace();
            showDialog(getResources().getString(R.string.error));
        }


    }

    /**
     * Sends the user to LoginActivity and finishes the host activity, so back does not return
     * here.
     */
    public void dialogueSession() {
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
     * Same exit path as dialogueSession, with the timeout wording.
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
}
