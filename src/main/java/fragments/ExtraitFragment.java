/*
 * Shows the account statement for the last three months and lets the user open one entry or
 * download the statement as PDF or CSV. onCreateView reads the subscriber code and session from
 * the "abonne" preferences and the account fields from the arguments, then calls getExtrait, which
 * sends a GET with RSA-encrypted headers, fills the list from the "Detail" array and keeps the PDF
 * and CSV file names from the reply. The download button leads through showDialogDownload to
 * downloadfile; getPdf decodes the reply and saveFile writes it to the cache directory and opens
 * it with a viewer. Both requests share the progressDialog field and the same error and
 * session-expiry handling, which can send the user back to LoginActivity. Downloads depend on
 * getExtrait having succeeded first, because only its reply sets the two file names.
 */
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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

public class ExtraitFragment extends Fragment {

    /**
     * Together with list and message, this is switched by the statement reply: list and action are
     * shown when there are entries, and message is shown when there are none.
     */
    ListView ExtraitListView;
    extraitAdapter extraitadapter;
    LinearLayout list;
    LinearLayout message;

    /**
     * Each request creates a new dialog into this field before it is sent, and that request's
     * listeners dismiss whichever dialog the field holds when the reply arrives.
     */
    ProgressDialog progressDialog;

    LinearLayout action;

    /**
     * Read from preferences in onCreateView and sent, encrypted, as the CodeAbonne header on every
     * request.
     */
    String code;
    /**
     * Sent, encrypted, as the IDSession header on every request.
     */
    String session;

    /**
     * Used with privateKey to encrypt every header value, and privateKey alone decodes the
     * EtatSession reply header.
     */
    PublicKey publicKey;
    PrivateKey privateKey;

    /**
     * Comes from the "cle" argument and, like nature and compte, becomes part of both the
     * statement URL and the Parms header.
     */
    String key;
    String nature;
    String type;
    String devise;
    /**
     * Set in onCreateView and replaced by a new copy on each row click before it is handed to the
     * detail fragment.
     */
    Bundle argumentBundle;
    String compte;
    /**
     * Cleared and refilled on each reply that has a non-empty Detail array, then wrapped in a new
     * adapter.
     */
    ArrayList<ExtraitItem> ExtraitArrayList = new ArrayList<>();
    /**
     * Chosen in showDialogDownload and read by saveFile to pick the MIME type of the viewer
     * intent; it starts as "pdf".
     */
    String types = "pdf";
    /**
     * Set from NomFichierCSV and NomFichierPDF in the statement reply and copied into nomdoc when
     * the user picks a format.
     */
    String filenamecsv = "";
    String filenamepdf = "";
    /**
     * Used both as the name requested from the server and as the name of the file written in the
     * cache directory.
     */
    String nomdoc = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.extrait_fragment, container, false);
        // Uses the deprecated getDrawable(int), which resolves the drawable against the current
        // theme's defaults.
        rootView.setBackground(getResources().getDrawable(R.drawable.img_4));
        ExtraitListView = rootView.findViewById(R.id.extrait_listview);
        TextView test = rootView.findViewById(R.id.test);
        list = rootView.findViewById(R.id.list);
        message = rootView.findViewById(R.id.message);
        // Both panels start hidden, so nothing but the background shows until the reply decides
        // which one appears.
        list.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        // The cast assumes the host activity is a DashbordActivity; any other host throws
        // ClassCastException here.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        // Missing preference values fall back to the given defaults, and those defaults are then
        // encrypted and sent as they are.
        SharedPreferences pref =
                getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = pref.getString("CodeAbonne", "");
        session = pref.getString("IDSession", "");
        TextView title_toolbar = toolbar.findViewById(R.id.title_toolbar);
        action = rootView.findViewById(R.id.action);
        LinearLayout filters = rootView.findViewById(R.id.filtrers);
        LinearLayout telecharger = rootView.findViewById(R.id.telecharger);
        telecharger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogDownload();
            }
        });
        final Bundle bundle = getArguments();
        // The keys are loaded before any request is built, because getHeaders and
        // parseNetworkResponse read these fields when Volley runs them.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        // Without arguments no request is made, so both list and message stay hidden.
        if (bundle != null) {
            compte = bundle.getString("compte");
            nature = bundle.getString("nature");
            key = bundle.getString("cle");
            type = bundle.getString("type");
            devise = bundle.getString("devise");
            if (nature != "CC") {
                nature.matches("CC");
            }
            // Only the "normal" type starts the three-month statement request from this method.
            if (type.matches("normal") || (type == "normal")) {
                getExtrait();
            } else {
                String datedebut = bundle.getString("db");
                String datefin = bundle.getString("df");
            }

        }
        // The same Bundle instance as bundle above, until a row click replaces it with a copy.
        argumentBundle = getArguments();
        // The filter screen gets the original arguments bundle and is added over this fragment, so
        // this one stays underneath and back navigation returns to it.
        filters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared "home" back stack name and "Back" tag are used again when a row opens
                // the detail screen.
                RechercheExtraitCompte rechercheExtraitCompte = new RechercheExtraitCompte();
                rechercheExtraitCompte.setArguments(bundle);
                androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(
                        R.anim.slide_in, R.anim.fade_out,
                        R.anim.fade_in, R.anim.slide_out);
                ft.add(R.id.fragment_container, rechercheExtraitCompte, "Back");
                ft.addToBackStack("home");
                ft.commit();
            }
        });

        title_toolbar.setText("Extrait");
        return rootView;
    }

    /**
     * Requests the statement for the window from three months ago until now. Example URL shape:
     * url_server + "resources/Compte/extrait/" + nature + "/" + compte + "/" + cle + "/" + start +
     * "/" + end, where start and end look like 2-digit-padded local time with milliseconds
     * followed by "+01:00". The segments are joined as they are, with no URL encoding.
     */
    void getExtrait() {
        String DateTimePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        // SimpleDateFormat formats in the device's default time zone, yet the same "+01:00" offset
        // is appended below whatever that zone is.
        SimpleDateFormat dt = new SimpleDateFormat(DateTimePattern);
        Calendar calendar = Calendar.getInstance();
        // Calendar.add on MONTH clamps the day, so the 31st going back into a 30-day month lands
        // on the 30th.
        calendar.add(Calendar.MONTH, -3);
        Date dateBefore3Months = new Date(calendar.getTimeInMillis());
        String startDate = dt.format(dateBefore3Months.getTime());

        String formattedDate1 = dt.format(new Date());
        startDate = startDate + "+01:00";
        formattedDate1 = formattedDate1 + "+01:00";
        String url = getResources().getString(R.string.url_server) + "resources/Compte/extrait/" + nature + "/" + compte + "/" + key + "/" + startDate + "/" + formattedDate1;
        // The queue comes from LoginActivity, so this request shares it with the rest of the app.
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        // Copies are needed because startDate and formattedDate1 are reassigned above, and the
        // anonymous request class can only capture effectively final locals.
        String finalStartDate = startDate;
        String finalFormattedDate = formattedDate1;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply that arrives after the fragment is detached is dropped, because
                // getActivity() returns null then.
                if (getActivity() == null) return;
                Log.i("fdfd", "onResponse");
                progressDialog.dismiss();
                try {
                    // Both file names are required. A missing key throws JSONException, and the
                    // outer catch logs it and shows the service-unavailable dialog, leaving every
                    // view as it was.
                    filenamepdf = response.getString("NomFichierPDF");
                    filenamecsv = response.getString("NomFichierCSV");
                    // A reply without "Detail" is handled like an empty list: the message panel
                    // replaces the list.
                    if (response.has("Detail")) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("Detail");
                            if (jsonArray.length() > 0) {
                                list.setVisibility(View.VISIBLE);
                                message.setVisibility(View.GONE);
                                action.setVisibility(View.VISIBLE);
                                action.setVisibility(View.VISIBLE);
                                ExtraitArrayList.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // matches("") is true only for an empty string, so a row is
                                    // kept when either amount is present and dropped when both are
                                    // empty. When both are present the credit wins; for example,
                                    // credit "50" with debit "" becomes an item of type
                                    // "MontantCrd" with amount "50".
                                    if (!jsonArray.getJSONObject(i).getString("MontantCredit").matches("") || !jsonArray.getJSONObject(i).getString("MontantDebit").matches("")) {
                                        if (!jsonArray.getJSONObject(i).getString("MontantCredit").matches("")) {
                                            ExtraitArrayList.add(new ExtraitItem(
                                                    "0",
                                                    jsonArray.getJSONObject(i).getString("LibOpe"),
                                                    jsonArray.getJSONObject(i).getString("Date"),
                                                    jsonArray.getJSONObject(i).getString("MontantCredit"),
                                                    jsonArray.getJSONObject(i).getString("Reference"),
                                                    "MontantCrd",
                                                    jsonArray.getJSONObject(i).getString("Ordre"),
                                                    jsonArray.getJSONObject(i).getString("CodeOpe"),
                                                    jsonArray.getJSONObject(i).getString("DateValeur"),
                                                    jsonArray.getJSONObject(i).getString("Beneficiaire"),
                                                    devise));
                                        } else {
                                            ExtraitArrayList.add(new ExtraitItem(
                                                    "0",
                                                    jsonArray.getJSONObject(i).getString("LibOpe"),
                                                    jsonArray.getJSONObject(i).getString("Date"),
                                                    jsonArray.getJSONObject(i).getString("MontantDebit"),
                                                    jsonArray.getJSONObject(i).getString("Reference"),
                                                    "MontantDeb",
                                                    jsonArray.getJSONObject(i).getString("Ordre"),
                                                    jsonArray.getJSONObject(i).getString("CodeOpe"),
                                                    jsonArray.getJSONObject(i).getString("DateValeur"),
                                                    jsonArray.getJSONObject(i).getString("Beneficiaire"),
                                                    devise));
                                        }
                                    }

                                }
                                // A new adapter is built on every reply rather than notifying the
                                // old one, so the list always reflects the latest
                                // ExtraitArrayList.
                                extraitadapter =
                                        new extraitAdapter(getContext(), ExtraitArrayList);
                                ExtraitListView.setAdapter(extraitadapter);

                                // The click listener is set again on each reply; it reads the item
                                // from the adapter, so positions match the kept rows, not the raw
                                // JSON indexes.
                                ExtraitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The values read here are the ones the detail screen
                                        // receives under the keys below, including the per-entry
                                        // "type" value "MontantCrd" or "MontantDeb".
                                        ExtraitItem extraitItem = (ExtraitItem) parent.getAdapter().getItem(position);
                                        String sequence = extraitItem.getSequence();
                                        String reference = extraitItem.getReference();
                                        String datevaleur = extraitItem.getValeur();
                                        String montant = extraitItem.getMontant().toString();
                                        String beneficiare = extraitItem.getBenificaire();
                                        String libelle = extraitItem.getLibelle();
                                        String codeperation = extraitItem.getCode();
                                        String date = extraitItem.getDate();
                                        String type = extraitItem.getType();
                                        String devise = extraitItem.getDevise();
                                        // The detail gets a copy of this fragment's arguments,
                                        // so "type" and "devise" stay the statement's own.
                                        argumentBundle = new Bundle(getArguments());
                                        argumentBundle.putString("sequence", sequence);
                                        argumentBundle.putString("reference", reference);
                                        argumentBundle.putString("datevaleur", datevaleur);
                                        argumentBundle.putString("montant", montant);
                                        argumentBundle.putString("Benificiare", beneficiare);
                                        argumentBundle.putString("libelle", libelle);
                                        argumentBundle.putString("codeperation", codeperation);
                                        argumentBundle.putString("date", date);
                                        argumentBundle.putString("type", type);
                                        argumentBundle.putString("devise", devise);
                                        DetailExtraitCompte detailExtraitCompte = new DetailExtraitCompte();
                                        detailExtraitCompte.setArguments(argumentBundle);

                                        // The detail screen is added over this fragment, like the
                                        // filter screen, so back navigation returns to the
                                        // statement.
                                        androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.add(R.id.fragment_container, detailExtraitCompte, "Back");
                                        ft.addToBackStack("home");
                                        ft.commit();
                                    }
                                });
                            } else {
                                list.setVisibility(View.GONE);
                                action.setVisibility(View.GONE);
                                message.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            showDialog(getResources().getString(R.string.error));
                        }
                    } else {
                        list.setVisibility(View.GONE);
                        action.setVisibility(View.GONE);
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
                    // Connection-type errors get only their own dialog. The status checks below
                    // are skipped for them.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;

                    }
                    // An error with no response, such as the VolleyError returned by
                    // parseNetworkResponse or a timeout without any reply, ends here with only the
                    // progress dialog dismissed. For parseNetworkResponse's error, the session
                    // dialog it already posted is the only message.
                    if (error.networkResponse != null) {
                        // Status 408 leads to the timeout dialog and 504 to the session dialog.
                        // Both end by opening LoginActivity.
                        if (error.networkResponse.statusCode == 408) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;

                        } else if (error.networkResponse.statusCode == 504) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;

                        } else if (error.networkResponse.headers != null) {

                            // The EtatSession header is decoded with the private key, and any
                            // value other than "0" counts as an ended session, the same rule
                            // parseNetworkResponse applies to successful replies.
                            if (error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;

                            }
                        }
                        // Shown for every other error that carries a response, when no session or
                        // timeout dialog was posted above.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            // Every header value except the content headers is RSA-encrypted
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Volley calls getHeaders when it performs the request, so the timestamp and
                // device values are read at send time, not when getExtrait runs.
                Map<String, String> params = new HashMap<String, String>();
                String time = String.valueOf(System.currentTimeMillis());
                String code_canal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String type_canal = getResources().getString(R.string.type_canal);
                // Parms repeats the five URL segments in the same order, joined with semicolons.
                String parmsVal = nature + ";" + compte + ";" + key + ";" + finalStartDate + ";" + finalFormattedDate;
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                // The device's ANDROID_ID is sent, encrypted, as CodeTerminal.
                String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String codeab = code;
                String idsession = session;
                String ipstr = "";
                String TypeCanalcry = "";
                String codeTerstr = "";
                String Parmscry = "";
                String code_canalcry = "";
                String Passwordcry = "";
                String TimeStampcry = "";
                // If one encryption here throws, the values after it keep their empty initial
                // values and the request is still sent. CodeAbonne and IDSession are encrypted
                // outside this try, so a failure there is not caught here.
                try {
                    TypeCanalcry = RSA.encryptRSAversion2(type_canal, publicKey, privateKey);
                    codeTerstr = RSA.encryptRSAversion2(android_id, publicKey, privateKey);
                    ipstr = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    Parmscry = RSA.encryptRSAversion2(parmsVal, publicKey, privateKey);
                    code_canalcry = RSA.encryptRSAversion2(code_canal, publicKey, privateKey);
                    Passwordcry = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    TimeStampcry = RSA.encryptRSAversion2(time, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", code_canalcry);
                params.put("CodeAbonne", RSA.encryptRSAversion2(codeab, publicKey, privateKey));
                params.put("password", Passwordcry);
                params.put("IDSession", RSA.encryptRSAversion2(idsession, publicKey, privateKey));
                params.put("AdresseIp", ipstr);
                params.put("TypeCanal", TypeCanalcry);
                params.put("Parms", Parmscry);
                params.put("TimeStamp", TimeStampcry);
                params.put("CodeTerminal", codeTerstr);


                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread before delivery, which is why the dialog is
                // posted with runOnUiThread. An EtatSession other than "0" means the session has
                // ended. The reply then goes to the error listener, not onResponse.
                Log.i("dsds", "parseNetworkResponse: " + response.headers.toString());
                if (!RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey).matches("0")) {
                    // The progress dialog is closed here because the error listener returns early
                    // for this kind of error.
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    // The returned error has no networkResponse, so the error listener adds no
                    // second dialog.
                    return Response.error(new VolleyError());
                }
                return super.parseNetworkResponse(response);
            }

        };
        // A 50000 ms timeout with no retries, so a single attempt of up to 50 s is made.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The progress dialog is created after enqueueing. Volley delivers replies through the
        // main thread, which is busy running this method, so the dialog exists before any listener
        // can dismiss it.
        queue.add(jsonObjectRequest);
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    public void showDialog(String msg) {
        // A one-button message dialog whose OK button only cancels it; the fragment's state is
        // left unchanged.
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar = toolbar.findViewById(R.id.title_toolbar);
        title_toolbar.setText("Extrait");

    }

    /**
     * Fetches one statement file by name with the same header scheme, session check and error
     * handling as getExtrait. The file name forms the last URL segment and is also the whole Parms
     * value. No retry policy is set, so Volley's default applies instead of the 50 s single
     * attempt used for the statement.
     */
    void downloadfile(String namefile) {
        String url = getResources().getString(R.string.url_server) + "resources/Document/downloadFile/" + namefile;
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.i("df", "onResponse");
                progressDialog.dismiss();
                // Only the "dataFile" string of the reply is used; a missing key shows the
                // service-unavailable dialog.
                if (response != null) {
                    try {
                        Log.i("dfdfd", "onResponse: " + response.getString("dataFile"));
                        getPdf(response.getString("dataFile"));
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
                if (error != null) {
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;

                    }
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 408) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;

                        } else if (error.networkResponse.statusCode == 504) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;

                        } else if (error.networkResponse.headers != null) {

                            if (error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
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
            // Every header value except the content headers is RSA-encrypted
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Here Parms carries the file name alone, not the account fields.
                Map<String, String> params = new HashMap<String, String>();
                String time = String.valueOf(System.currentTimeMillis());
                String code_canal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String type_canal = getResources().getString(R.string.type_canal);
                String parmsVal = namefile;
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String codeab = code;
                String idsession = session;
                String ipstr = "";
                String TypeCanalcry = "";
                String codeTerstr = "";
                String Parmscry = "";
                String code_canalcry = "";
                String Passwordcry = "";
                String TimeStampcry = "";
                try {
                    TypeCanalcry = RSA.encryptRSAversion2(type_canal, publicKey, privateKey);
                    codeTerstr = RSA.encryptRSAversion2(android_id, publicKey, privateKey);
                    ipstr = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    Parmscry = RSA.encryptRSAversion2(parmsVal, publicKey, privateKey);
                    code_canalcry = RSA.encryptRSAversion2(code_canal, publicKey, privateKey);
                    Passwordcry = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    TimeStampcry = RSA.encryptRSAversion2(time, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", code_canalcry);
                params.put("CodeAbonne", RSA.encryptRSAversion2(codeab, publicKey, privateKey));
                params.put("password", Passwordcry);
                params.put("IDSession", RSA.encryptRSAversion2(idsession, publicKey, privateKey));
                params.put("AdresseIp", ipstr);
                params.put("TypeCanal", TypeCanalcry);
                params.put("Parms", Parmscry);
                params.put("TimeStamp", TimeStampcry);
                params.put("CodeTerminal", codeTerstr);


                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // The same EtatSession rule as the statement request: any value other than "0"
                // posts the session dialog and turns the reply into an error with no response.
                if (!RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey).matches("0")) {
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
        queue.add(jsonObjectRequest);
        // This dialog uses the default style, unlike the styled one shown while the statement
        // loads.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Input that is not valid Base64 throws IllegalArgumentException, which is not caught here.
     */
    public void getPdf(String responsedata) {
        // The file content arrives Base64-encoded twice
        byte[] pdfAsBytes = Base64.decode(responsedata, Base64.DEFAULT);
        // The decoded bytes are wrapped in an in-memory stream, so the whole file is held in
        // memory before saveFile writes it.
        byte[] fileBytes = Base64.decode(pdfAsBytes, Base64.DEFAULT);
        InputStream inputStream = new ByteArrayInputStream(fileBytes);
        saveFile(inputStream);

    }

    /**
     * Writes the stream to cacheDir/nomdoc and then asks another app to open it. Any IOException,
     * including a rejected name, shows the generic error dialog instead of opening anything.
     */
    public void saveFile(InputStream body) {
        try {
            File cacheDir = getContext().getCacheDir();
            File outputFile = new File(cacheDir + "/" + nomdoc);
            String cachePath = cacheDir.getCanonicalPath() + File.separator;
            // Both paths are made canonical, so a name such as "../other/file" resolves outside
            // the cache directory, fails the prefix test and is refused before anything is
            // written.
            if (!outputFile.getCanonicalPath().startsWith(cachePath)) {
                body.close();
                throw new IOException("Invalid file name: " + nomdoc);
            }
            // Copies 1024 bytes at a time until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];

            // FileOutputStream replaces any file with the same name, so downloading the same
            // document again overwrites the cached copy.
            OutputStream outputStream = new FileOutputStream(outputFile);
            try {
                while (true) {
                    int read = body.read(buffer);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(buffer, 0, read);

                }

                outputStream.flush();
            } finally {
                outputStream.close();
            }

            body.close();
            try {
                // getUriForFile needs a FileProvider declared with the authority packageName +
                // ".fileprovider" that covers the cache directory; otherwise it throws
                // IllegalArgumentException, which this method does not catch.
                Uri uri = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", outputFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The format chosen in showDialogDownload picks the MIME type. The read-permission
                // flag lets the viewer app open the content URI without file access of its own.
                if (types.matches("pdf")) {
                    intent.setDataAndType(uri, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    Intent csvIntent = new Intent(Intent.ACTION_VIEW);
                    csvIntent.setDataAndType(uri, "text/csv");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    csvIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(csvIntent);
                }

            } catch (ActivityNotFoundException e) {
                showDialog(getResources().getString(R.string.error));
                Log.i("rr", "saveFile: " + e.getMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            showDialog(getResources().getString(R.string.error));
        }

    }

    /**
     * Shows the expiry message. Its only button opens LoginActivity and finishes the host
     * activity, so the user returns to the login screen rather than to this fragment.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter", new DialogInterface.OnClickListener() {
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
     * Same flow as dialogueSession with a timeout message; it is used for HTTP 408 replies.
     */
    public void dialogueTimeout() {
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
     * Offers PDF, CSV or cancel. The button ids 1 to 3 given below are the cases matched in the
     * switch.
     */
    public void showDialogDownload() {
        List<IOSDialogButton> dialogButtons = new ArrayList<>();
        dialogButtons.add(new IOSDialogButton(1, "PDF", true, 1));
        dialogButtons.add(new IOSDialogButton(2, "CSV", true, 1));
        dialogButtons.add(new IOSDialogButton(3, "Annuler", true, 2));
        com.varunjohn1990.iosdialogs4android.IOSDialog.Builder builder = new com.varunjohn1990.iosdialogs4android.IOSDialog.Builder(getContext())
                .title("Télécharger l'extrait")
                .message("Veuillez choisir le format de l'extrait ")
                .multiOptions(true)
                .multiOptionsListeners(new IOSDialogMultiOptionsListeners() {
                    @Override
                    public void onClick(com.varunjohn1990.iosdialogs4android.IOSDialog iosDialog, IOSDialogButton iosDialogButton) {
                        switch (iosDialogButton.getId()) {
                            case 1:
                                Log.i("fdfd", "onClick: ");
                                // types is set before the download starts, so saveFile later picks
                                // the MIME type that matches this choice.
                                types = "pdf";
                                nomdoc = filenamepdf;
                                downloadfile(nomdoc);
                                iosDialog.dismiss();
                                break;
                            case 2:
                                types = "csv";
                                // downloadfile and saveFile both use nomdoc, so the chosen
                                // file's name is copied into it.
                                nomdoc = filenamecsv;
                                downloadfile(nomdoc);
                                iosDialog.dismiss();
                                break;
                            case 3:
                                iosDialog.dismiss();
                                break;
                        }
                    }
                }).iosDialogButtonList(dialogButtons);
        com.varunjohn1990.iosdialogs4android.IOSDialog dialog = builder.build();
        dialog.show();
    }
}
