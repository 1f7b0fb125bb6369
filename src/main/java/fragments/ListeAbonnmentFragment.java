/*
 * Lists the user's subscriptions and accounts, then takes them through requesting one: pick a row
 * and an account, accept the terms, re-enter the password, then ask the server for an SMS code.
 * onCreateView wires the views and sends three GET requests through one lazily built Volley queue.
 * getComptesList fills the account spinner, getData stores the profile phone in portable, and
 * getListe fills the subscription list. The fields ids, title, etat and num carry the user's
 * choices into the save chain: alertConfirm, then verificationMotPass, then envoicode, each step
 * started only from the previous step's success. All five requests send headers passed through
 * RSA.encryptRSAversion2 and send HTTP 408 and 504 failures to dialogs that reopen LoginActivity.
 */
package fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import model.AbonmentAdapter;
import model.AbonmentItem;
import model.listecompteitem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;
import tn.poste.myposte.sha;

/**
 * Must be hosted by DashbordActivity: onCreateView and onResume cast getActivity() to it to reach
 * the toolbar_dashbord toolbar and set its title.
 */
public class ListeAbonnmentFragment extends Fragment {
    ListView abonnementListView;
    ProgressDialog progressDialog;
    /**
     * Rows built by getListe and handed to AbonmentAdapter. The list click handler changes the
     * select flags on these same objects and then calls notifyDataSetChanged.
     */
    ArrayList<AbonmentItem> abonnementArrayList = new ArrayList<>();
    AbonmentAdapter abonnementAdapter;
    /**
     * Obtained from RSA's static getters in onCreateView. Every getHeaders passes its values
     * through RSA.encryptRSAversion2 with both keys, and the private key is also used to decrypt
     * the EtatSession response header.
     */
    PrivateKey privateKey;
    PublicKey publicKey;
    Button save;
    LinearLayout action , message , lists;
    /**
     * confirmDialog holds the terms dialog and alertDialog the password prompt. They are kept as
     * fields so the buttons inside each dialog can dismiss the dialog that contains them.
     */
    AlertDialog alertDialog, confirmDialog;
    /**
     * ids, title and etat hold the tapped subscription row and num the chosen account, and all
     * four are later passed as arguments to verif_code_abonnement. ids, title and etat start
     * non-empty, so the emptiness check in the save handler passes even before any row is tapped.
     * code and session come from preferences, passwordHash is set by verificationMotPass, and
     * portable by getData.
     */
    String ids="1",title="GESTION DES CARTES", etat="0" , code = "", session= "" ,passwordHash ="" , portable ="" ,
    num ="";
    /**
     * Compared with LOLLIPOP in envoicode's getHeaders to choose between its two header-building
     * branches.
     */
    int sdk = Build.VERSION.SDK_INT;
    /**
     * selcetion receives the spinner's selected position in onItemSelected.
     */
    Integer selcetion = 0,selection1=-1;
    /**
     * Index 0 is always the grey placeholder. Accounts from getComptesList are appended after it,
     * so real entries start at position 1.
     */
    List<listecompteitem> numList;
    Spinner numSpinner;
    /**
     * Created on first use by getRequestQueue and stopped and cleared in onDestroy. Every request
     * in this class goes through this one queue.
     */
    RequestQueue requestQueue;
    /**
     * Inflates the layout, reads the subscriber code and session from the abonne preferences, and
     * sets up the save button and the account spinner. It then sends three requests,
     * getComptesList, getData and getListe. Volley sends them in parallel, so their responses can
     * come back in any order.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.list_abonment_fragment, container, false);
       myView.setBackground(getResources().getDrawable(R.drawable.img_4));
        abonnementListView = myView.findViewById(R.id.list);
        lists = myView.findViewById(R.id.lists);
        message = myView.findViewById(R.id.message);
        action = myView.findViewById(R.id.action);
        // The action bar and the empty-state message stay hidden until getListe's response shows
        // whether any subscriptions came back.
        action.setVisibility(View.GONE);
        message.setVisibility(View.GONE);

        // The cast fails if the fragment is hosted by any activity other than DashbordActivity.
        Toolbar toolbar =  ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        // code and session are read with empty-string defaults. They are placed in URLs and in
        // every encrypted header set, so if they are missing the requests are still sent, with
        // empty values.
        SharedPreferences preferences = this.getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);

        code= preferences.getString("CodeAbonne", "");
        session = preferences.getString("IDSession", "");

        numList = new ArrayList<>();
        numSpinner =  myView.findViewById(R.id.numSpinner);
        // The placeholder sits at index 0, so isEnabled and the position > 0 check below can both
        // treat index 0 as "nothing chosen".
        numList.add(0, new listecompteitem( "0","Sélectionner le Compte ",  "TND"));

        TextView text = toolbar.findViewById(R.id.title_toolbar);
        save = myView.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // String.matches("") is true only for an empty string, so this only blocks when a
                // row's id, title or etat is empty. Otherwise it goes on to check the account.
                if(ids.matches("") || title.matches("") || etat.matches(""))
                {
                    showDialog("Vous devez sélectionnez un abonnement");
                }
                else
                {

                    // num is set only once a real account (position above 0) has been picked, so
                    // an untouched spinner stops the flow here.
                    if(num.matches(""))
                    {
                        showDialog("Veuillez saisir tous les informations");
                    }else
                    {
                        // Starts the confirmation chain: terms dialog, then password prompt, then
                        // verificationMotPass, then envoicode.
                        alertConfirm();
                    }
                }
            }
        });
        // An anonymous ArrayAdapter over the shared numList. Later calls to numList.add by
        // getComptesList show up after notifyDataSetChanged.
        ArrayAdapter<listecompteitem> adapter = new ArrayAdapter<listecompteitem>(getContext(),
                R.layout.spinner_item, numList) {
            @Override
            public boolean isEnabled(int position) {
                // Disables the placeholder row, so the user cannot pick it from the drop-down once
                // a real account exists.
                return (position != 0);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                // Draws the placeholder in grey in the drop-down so it reads as a hint. All other
                // rows are drawn black.
                if (position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };

        adapter.setDropDownViewResource(R.layout.spinner_item);


// attaching data adapter to spinner
        numSpinner.setAdapter(adapter);
        numSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
                        // The item's num and rib are read for every selection, but only num is
                        // stored, and only for real accounts.
                        listecompteitem itemselect = (listecompteitem) parent.getItemAtPosition(position);
                        String numselect = itemselect.getNum();
                        String ribselect = itemselect.getRib();

                        selcetion = parent.getSelectedItemPosition();
                        // The displayed text is made grey first and turned black only for a real
                        // account. With selection 0 it stays grey like a hint. arg1 can be null,
                        // for example while the spinner re-lays itself out, hence the null checks.
                        if (arg1 != null) ((TextView) arg1).setTextColor(Color.GRAY);
                        if (position>0) {
                            if (arg1 != null) ((TextView) arg1).setTextColor(Color.BLACK);
                            // Selecting the placeholder does not reset num, so num keeps the last
                            // real account chosen.
                            num = numselect;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });


        // Nothing waits for getData. envoicode later reads portable as it stands when the save
        // chain reaches it.
        getComptesList();

        text.setText("Liste des abonnements");
        getData();
        getListe();

        return  myView;
    }


    /**
     * Fetches the subscription list as one delimited string and turns each record into an
     * AbonmentItem. It shows the list and its action bar, or the empty message if the body is
     * empty. It shows a blocking progress dialog that both the success and the error listener
     * dismiss.
     */
    void getListe() {

        // Re-reads code and session from preferences. The anonymous request below captures these
        // local copies, which hide the fields of the same names.
        SharedPreferences preferences = this.getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        String code= preferences.getString("CodeAbonne", "");
        String session = preferences.getString("IDSession", "");

        // The subscriber code is appended raw as the last path segment of the URL.
        String url = getResources().getString(R.string.url_server) + "resources/Client/listeAbonnement/" + code;


        RequestQueue queue = getRequestQueue();

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Volley can deliver after the fragment has been detached. Returning early here
                // avoids touching views and resources that no longer belong to an activity.
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse: " + response.toString());
                progressDialog.dismiss();
                // An empty body means no subscriptions. Any other body is treated as a
                // '|'-separated list of records.
                if(!response.matches(""))
                {
                    message.setVisibility(View.GONE);
                    lists.setVisibility(View.VISIBLE);
                    action.setVisibility(View.VISIBLE);
                    // Both '|' and '*' are regex metacharacters, hence the escapes. part[0] is
                    // skipped as a header segment. For example, "x|7*Cartes*1|9*Alertes*0" gives
                    // two rows: ("7", "Cartes", "1", selected) and ("9", "Alertes", "0", not
                    // selected).
                    String [] part = response.split("\\|");
                    for(int i=1 ; i<part.length; i++)
                    {
                        // abonm[0] is the id, abonm[1] the title and abonm[2] the etat. A record
                        // with fewer than three '*' fields throws ArrayIndexOutOfBoundsException
                        // here.
                        String [] abonm = part[i].split("\\*");

                        Boolean select = false;
                        // A row comes in already selected when its etat is exactly "1". Any other
                        // value leaves it unselected.
                        if(abonm[2].matches("1"))
                        {
                            select = true;
                        }
                        Log.i("rp", "onResponse: "+abonm[0]);
                        abonnementArrayList.add( new AbonmentItem(abonm[0],abonm[1],abonm[2], select));

                    }
                    // A new adapter is built on every successful response and installed in place
                    // of any earlier one.
                    abonnementAdapter  = new AbonmentAdapter(getContext() ,abonnementArrayList);
                    abonnementListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    abonnementListView.setAdapter(abonnementAdapter);


                    // Tapping a row keeps exactly one item selected and copies its id, title and
                    // etat into the fields that the save chain reads.
                    abonnementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Log.i("fdfd", "onItemClick: in list");



                            // Walks every item so that all rows except the tapped one are cleared,
                            // which keeps the single-choice rule in the adapter's data as well.
                            for(int i=0 ; i<abonnementArrayList.size(); i++) {

                                if (i != position) {

                                    abonnementArrayList.get(i).setSelect(false);
                                }
                                else
                                {
                                    abonnementArrayList.get(i).setSelect(true);
                                    // The item is taken from the adapter at the tapped position.
                                    // This is the same object as abonnementArrayList.get(i), since
                                    // the adapter was built on that list.
                                    AbonmentItem items = (AbonmentItem) parent.getAdapter().getItem(position);
                                    ids = items.getId();
                                    title = items.getTitle();
                                    etat = items.getEtat();
                                }
                            }
                            // Redraws the rows so the new select flags show.
                            abonnementAdapter.notifyDataSetChanged();
                        }
                    });
                }
                else
                {
                    // Empty body: show the message and hide both the list and the save action.
                    message.setVisibility(View.VISIBLE);
                    lists.setVisibility(View.GONE);
                    action.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // hide the progress dialog
                progressDialog.dismiss();
                if (error != null) {
                    Log.i("hgh", "onResponse: " + error.getMessage());
                    // Volley's NoConnectionError extends NetworkError, so this covers offline,
                    // network-level and auth failures with one connectivity message.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    // networkResponse is null for failures with no HTTP reply. This includes the
                    // Response.error(new VolleyError()) returned by parseNetworkResponse, so after
                    // a session rejection only the progress dialog is dismissed here.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == 408) {
                            // HTTP 408 is treated as a session timeout: the dialog sends the user
                            // to LoginActivity and finishes the host activity.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;

                        } else if (networkResponse.statusCode == 504) {
                            // HTTP 504 gets the session-expired dialog, which also returns to
                            // LoginActivity.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueSession();
                                }
                            });
                            return;

                        } else if (networkResponse.headers != null && networkResponse.headers.containsKey("EtatSession")) {
                            // For other statuses, an EtatSession header whose decrypted value is
                            // anything but "0" also counts as an expired session.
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
                        // Any other HTTP failure, including one whose EtatSession decrypts to "0",
                        // ends with the generic unavailable message.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }
                }

            }


        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Builds the headers every time Volley asks for them, so the timestamp reflects
                // when the request is actually sent. Each value is run through
                // RSA.encryptRSAversion2 with both keys.
                HashMap<String, String> headers = new HashMap<String, String>();
                // Milliseconds since the epoch, as decimal text. verificationMotPass sends seconds
                // instead.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String str = "";

                String code_canal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String type_canal = getResources().getString(R.string.type_canal);
                String adresseIp = LoginActivity.getLocalIpAddress();
                String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The code and session values are processed outside the try, so an exception from
                // them propagates out of getHeaders. An exception inside the try leaves that value
                // and every later one in the block as empty strings.
                String encryptCodeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String encryptIdSession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                String encryptType_canal = "";
                String encryptPassword = "";
                String encryptTimestamp = "";
                String encryptCodetermnal = "";
                String encryptAdresseIp = "";
                String encryptCodeCanal = "";

                try {
                    encryptType_canal = RSA.encryptRSAversion2(type_canal, publicKey, privateKey);
                    encryptCodetermnal = RSA.encryptRSAversion2(androidId, publicKey, privateKey);
                    encryptAdresseIp = RSA.encryptRSAversion2(adresseIp, publicKey, privateKey);
                    RSA.encryptRSAversion2(str, publicKey, privateKey);
                    encryptCodeCanal = RSA.encryptRSAversion2(code_canal, publicKey, privateKey);
                    encryptPassword = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    encryptTimestamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);


                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This fixed header set (CodeCanal, CodeAbonne, password, IDSession, AdresseIp,
                // TypeCanal, Parms, TimeStamp, CodeTerminal) is repeated in each request in this
                // class. Only Parms and the timestamp unit differ between them.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", encryptCodeCanal);
                headers.put("CodeAbonne",  encryptCodeAbonne);
                headers.put("password", encryptPassword );
                headers.put("IDSession",   encryptIdSession);
                headers.put("AdresseIp", encryptAdresseIp);
                headers.put("TypeCanal",  encryptType_canal);
                // Parms gets str as it is, an empty string, without going through
                // encryptRSAversion2.
                headers.put("Parms", str );
                headers.put("TimeStamp",  encryptTimestamp  );
                headers.put("CodeTerminal", encryptCodetermnal  );

                return headers;
            }

            // Runs on Volley's network thread before delivery. It checks the session on a
            // successful HTTP reply, because the server reports an expired session through the
            // EtatSession header rather than through the status code.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String sessionKey = "EtatSession";

                String decryptsession = RSA.decryptRSAversion2(response.headers.get(sessionKey), privateKey);

                // Any decrypted EtatSession other than "0" cancels normal parsing. "0" is the only
                // value that lets the body reach onResponse.
                if (!decryptsession.matches("0")) {
                    progressDialog.dismiss();
                    // parseNetworkResponse is not on the main thread, so the dialog has to be
                    // posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();

                        }

                    });
                    // This error has a null networkResponse, so the error listener only dismisses
                    // the progress dialog and shows nothing more, which keeps the session dialog
                    // the only one on screen.
                    return Response.error(new VolleyError());

                }

                return super.parseNetworkResponse(response);
            }
        };
        // A 50-second timeout with zero retries. A slow reply fails once rather than being sent
        // again.
        strReq.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        queue.add(strReq);
        // Volley delivers listener callbacks on the main thread, which is still running this
        // method. So the dialog is assigned and shown before onResponse or onErrorResponse can
        // dismiss it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();


    }


    /**
     * Shows a message with a single OK button that only closes the dialog. The UI stays where it
     * is.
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
     * Sets the toolbar title again each time the fragment resumes, not only when its view is first
     * created.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView text = toolbar.findViewById(R.id.title_toolbar);

        text.setText("Liste des abonnements");
    }

    /**
     * Stopping the queue halts its dispatchers. Clearing the field makes getRequestQueue build a
     * fresh queue if a request is made afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Builds the queue lazily from the application context, so the queue does not keep a reference
     * to the hosting activity.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext().getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * OK opens LoginActivity and finishes the host activity, so the user has to log in again. It
     * is used for HTTP 504 and for a rejected EtatSession.
     */
    public void dialogueSession()
    {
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
     * Like showDialog, but OK calls the activity's onBackPressed. This pops this fragment off the
     * back stack, or leaves the activity if nothing is stacked.
     */
    public void showDialogBack(String message) {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {



                getActivity().onBackPressed();

            }
        });

        builder.show();

    }
    /**
     * Shown for HTTP 408. It has the same OK action as dialogueSession (open LoginActivity and
     * finish), with different wording.
     */
    public void dialogueTimeout()
    {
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
     * The first of two modal dialogs. It asks the user to accept the terms for the chosen
     * subscription title. On confirm with the box ticked, it closes itself and opens the password
     * prompt, whose confirm calls verificationMotPass.
     */
    public void alertConfirm()
    {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.abonnment_dialog, null);
        dialogBuilder.setView(dialogView);
        TextView accepter = dialogView.findViewById(R.id.accepter);
        TextView titres = dialogView.findViewById(R.id.title);
        // The statement embeds the title field, which is the title of the last tapped row (or its
        // default if none was tapped).
        titres.setText("Je demande de m'activer le service "+title+" j'atteste avoir lu et accepter les conditions générales du service Portail");
        accepter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the terms page in whatever app handles ACTION_VIEW for that URL, while the
                // dialog stays open.
                Uri url = Uri.parse("https://portail.example/contrat.html");
                Intent intent =new Intent(Intent.ACTION_VIEW, url);
                getContext().startActivity(intent);

            }
        });
        Button confirm_btn = dialogView.findViewById(R.id.confirm_btn);
        Button cancel_btn = dialogView.findViewById(R.id.cancel_btn);
        final CheckBox radio_accept = dialogView.findViewById(R.id.radio_accept);
        confirm_btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm does nothing but warn until the checkbox is ticked. The terms
                        // dialog stays open.
                        if(!radio_accept.isChecked()){
                            showDialog("vous devez accepter les conditions générales d'utilisation");

                        }else
                        {
                            // The terms dialog is dismissed before the password prompt is built,
                            // so the two never stack.
                            confirmDialog.dismiss();
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                            LayoutInflater inflater = (LayoutInflater) getActivity()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View dialogView = inflater.inflate(R.layout.prompt_identification, null);
                            dialogBuilder.setView(dialogView);

                            SharedPreferences preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
                            // The stored Identification, with "" if it is missing, is sent along
                            // with the typed password to the verification endpoint.
                            String identification= preferences.getString("Identification", "");
                            EditText mot = dialogView.findViewById(R.id.pass);
                            Button confirm_btn = dialogView.findViewById(R.id.confirm_btn);
                            Button cancel_btn = dialogView.findViewById(R.id.cancel_btn);
                            confirm_btn.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // An empty password is ignored with no message, and
                                            // the prompt stays open for another try.
                                            if (!mot.getText().toString().matches("")) {
                                                // The prompt closes before the request, and
                                                // verificationMotPass shows its own progress dialog
                                                // in its place.
                                                alertDialog.dismiss();
                                                verificationMotPass(identification ,mot.getText().toString());
                                            }

                                        }
                                    }
                            );
                            cancel_btn.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertDialog.dismiss();
                                        }
                                    }
                            );
                            // Back and outside touches are both disabled, so the prompt closes
                            // only through its two buttons. alertDialog is assigned here, before
                            // either button can be clicked.
                            dialogBuilder.setCancelable(false);
                            alertDialog = dialogBuilder.create();
                            alertDialog.show();
                            alertDialog.setCanceledOnTouchOutside(false);

                        }
                    }
                }
        );
        cancel_btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                }
        );
        // The terms dialog is just as modal. confirmDialog is set here, before its listeners can
        // fire.
        dialogBuilder.setCancelable(false);
        confirmDialog = dialogBuilder.create();
        confirmDialog.show();
        confirmDialog.setCanceledOnTouchOutside(false);

    }
    /**
     * Checks the password against the server by sending a hash of it in the URL path. On message
     * "OK" it moves on to envoicode. Otherwise it shows the server's responsetext or a generic
     * error.
     */
    public  void verificationMotPass(String identification , String motpass) {

        // String.getBytes() without an argument uses the platform default charset, which is UTF-8
        // on Android.
        byte[] motpassBytes = motpass.getBytes();
        try {
            // If hashing throws, passwordHash keeps its previous value (initially ""), and the
            // request is still sent with that value.
            passwordHash = sha.encryptSHA(motpassBytes, "SHA-256");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // identification is URI-encoded as a path segment, and the hash string is appended as it
        // is.
        String url = getResources().getString(R.string.url_server) + "resources/Client/verificationMotPasse/"+Uri.encode(identification)+"/" + passwordHash;


        RequestQueue queue = getRequestQueue();

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Log.i("response", "onResponse: "+response);
                JSONObject jsonObject = null;

                try {
                    // A reply that is not JSON, or that lacks message, goes to the catch block.
                    // One whose message is not exactly "OK" shows the server's own responsetext.
                    jsonObject = new JSONObject(response);
                   if( jsonObject.getString("message").matches("OK"))
                    {
                        envoicode();
                    }
                    else
                    {
                        showDialog(jsonObject.getString("responsetext"));
                    }


                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // A malformed reply shows the generic message and leaves the user on this
                    // screen.
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // hide the progress dialog
                progressDialog.dismiss();
                if (error != null) {
                    // Same error routing as getListe: connectivity, then 408, then 504, then a
                    // rejected EtatSession, then generic.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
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
                        } else if (networkResponse.headers != null && networkResponse.headers.containsKey("EtatSession")) {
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

            /**
             * Passing some request headers
             * */

            public Map<String, String> getHeaders() throws AuthFailureError {

                // Builds the same header set as getListe, except that TimeStamp is in seconds and
                // Parms carries the subscriber code instead of being empty.
                HashMap<String, String> headers = new HashMap<String, String>();
                // Converts milliseconds to whole seconds by truncating. For example, 5123 ms
                // becomes "5".
                String timestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                String code_abonne = code;
                String adresseIp = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + adresseIp);
                String code_canal = getResources().getString(R.string.code_canal);
                String type_canal = getResources().getString(R.string.type_canal);
                String password = getResources().getString(R.string.password);


                String encryptCodeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String encryptIdSession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                String encryptAdresseIp = "";
                String encryptTypeCanal = "";
                String encryptCodeTerminal = "";
                String encryptCodeCanal = "";
                String encryptTimeStamp = "";

                String encryptParams = "";
                String encryptPassword = "";
                try {

                    encryptTypeCanal = RSA.encryptRSAversion2(type_canal, publicKey, privateKey);
                    encryptCodeTerminal = RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID), publicKey, privateKey);
                    encryptAdresseIp = RSA.encryptRSAversion2(adresseIp, publicKey, privateKey);
                    // Here Parms is the subscriber code passed through RSA.encryptRSAversion2,
                    // unlike the empty Parms of the other requests.
                    encryptParams = RSA.encryptRSAversion2(code_abonne, publicKey, privateKey);
                    encryptCodeCanal = RSA.encryptRSAversion2(code_canal, publicKey, privateKey);
                    encryptPassword = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    encryptTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);


                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", encryptCodeCanal);
                headers.put("CodeAbonne", encryptCodeAbonne);
                headers.put("password", encryptPassword);
                headers.put("IDSession", encryptIdSession);
                headers.put("AdresseIp", encryptAdresseIp);
                headers.put("TypeCanal", encryptTypeCanal);
                headers.put("Parms", encryptParams);
                headers.put("TimeStamp", encryptTimeStamp);
                headers.put("CodeTerminal", encryptCodeTerminal);

                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // There is no EtatSession check on success here: the body goes straight to
                // StringRequest parsing and then onResponse.
                return super.parseNetworkResponse(response);
            }
        };
        // Same 50-second, no-retry policy as the other requests.
        strReq.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        queue.add(strReq);
        // Uses the connexion string for its message, while the other progress dialogs use loading.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        progressDialog.setCancelable(false);
        progressDialog.show();



    }

    /**
     * Asks the server to send an SMS code to portable. On message "OK" it opens
     * verif_code_abonnement on top of this fragment with the chosen id, title, etat and num. Other
     * messages show an SMS error or a duplicate-number message.
     */
    public  void envoicode() {
        // The phone number and the literal action demandeAbonnement become path segments. An empty
        // portable, if getData never stored one, leaves that segment empty.
        String url = getResources().getString(R.string.url_server)+"resources/Abonne/envoieSMS/"+portable+"/"+"demandeAbonnement";



        RequestQueue queue = getRequestQueue();

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Log.i("sdds", "onResponse: "+response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Three outcomes by message: "OK" moves on, "Error-SENDSMS" shows the SMS
                    // failure text, and any other value is shown as a phone number that already
                    // exists.
                    if (jsonObject.getString("message").matches("OK")) {

                        // The four choices travel to the next fragment under the keys id, title,
                        // etat and num.
                        Bundle bn = new Bundle();

                        bn.putString("id", ids);

                        bn.putString("title", title);
                        bn.putString("etat", etat);

                        bn.putString("num", num);

                        Fragment fragment1 = new verif_code_abonnement();
                        fragment1.setArguments(bn);


                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        // add rather than replace keeps this fragment under the new one.
                        // addToBackStack("home") lets Back remove the verification screen and show
                        // this list again.
                        fragmentTransaction.add(R.id.fragment_container, fragment1,"Back");
                        fragmentTransaction.addToBackStack("home");
                        fragmentTransaction.commit();




                    }else if( jsonObject.getString("message").matches("Error-SENDSMS"))
                    {


                        showDialog("Erreur lors de l'envois de code SMS de validation. Veuillez vérifier le n° de téléphone ou réessayez ultérieurement. ");
                    }
                    else
                    {

                        showDialog("Numéro de téléphone existe déja ") ;
                    }


                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // A reply that cannot be parsed goes through showDialogBack, so OK also leaves
                    // this screen.
                    showDialogBack(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // hide the progress dialog
                progressDialog.dismiss();
                if (error != null) {
                    // Uses an else in place of the early returns in the other handlers. The effect
                    // is the same: connectivity errors show only the connection message.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }
                    else {

                        NetworkResponse networkResponse = error.networkResponse;

                        if (networkResponse != null) {
                            if (networkResponse.statusCode == 408) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueTimeout();

                                    }
                                });

                            } else if (networkResponse.statusCode == 504) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();

                                    }
                                });

                            } else {
                                // The header null check and the decryption are combined, so a
                                // missing EtatSession falls through to the generic message.
                                if (networkResponse.headers != null && networkResponse.headers.get("EtatSession") != null
                                        && !RSA.decryptRSAversion2(networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogueSession();

                                        }

                                    });
                                    return;

                                }
                                // Unlike getListe and verificationMotPass, the generic failure
                                // here uses showDialogBack and leaves the screen.
                                showDialogBack(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                            }
                        }


                    }
                }

            }

        }) {

            /**
             * Passing some request headers
             * */
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Builds the headers in one of two branches chosen by sdk against LOLLIPOP. Both
                // branches put the same eleven headers with the same values.
                HashMap<String, String> headers = new HashMap<String, String>();
                // Milliseconds, like getListe and getData.
                String timestamp = String.valueOf(System.currentTimeMillis());

                String adresseIp = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + adresseIp);
                String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (sdk <  Build.VERSION_CODES.LOLLIPOP) {
                    String code_canal = getResources().getString(R.string.code_canal);
                    String password = getResources().getString(R.string.password);
                    String type_canal =  getResources().getString(R.string.type_canal);
                    // Parms combines the phone number and a fixed suffix. For portable "12345678"
                    // it is "12345678;demandeVirement" before going through encryptRSAversion2.
                    String params =  portable+";demandeVirement";
                    String encryptCodeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                    String encryptIdSession= RSA.encryptRSAversion2(session, publicKey, privateKey);
                    String encryptAdresseIp = "";
                    String encryptTypeCanal = "";
                    String encryptCodeTerminal = "";
                    String encryptCodeCanal = "";
                    String encryptTimeStamp = "";

                    String encryptParams= "";
                    String encryptPassword= "";
                    try {

                        encryptTypeCanal = RSA.encryptRSAversion2(type_canal, publicKey, privateKey);
                        encryptCodeTerminal = RSA.encryptRSAversion2(androidId, publicKey, privateKey);
                        encryptAdresseIp = RSA.encryptRSAversion2(adresseIp,publicKey,privateKey);
                        encryptParams =RSA.encryptRSAversion2(params,publicKey,privateKey);
                        encryptCodeCanal = RSA.encryptRSAversion2(code_canal,publicKey,privateKey);
                        encryptPassword = RSA.encryptRSAversion2(password,publicKey,privateKey);
                        encryptTimeStamp = RSA.encryptRSAversion2(timestamp,publicKey,privateKey);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    headers.put("Content-Type", "application/json"); headers.put("cache-control", "no-cache");
                    headers.put("CodeCanal",  encryptCodeCanal);
                    headers.put("CodeAbonne", encryptCodeAbonne);
                    headers.put("password", encryptPassword);
                    headers.put("IDSession",  encryptIdSession);
                    headers.put("AdresseIp",encryptAdresseIp);
                    headers.put("TypeCanal", encryptTypeCanal);
                    headers.put("Parms", encryptParams);
                    headers.put("TimeStamp", encryptTimeStamp );
                    headers.put("CodeTerminal", encryptCodeTerminal);
                }
                else {
                    String code_canal = getResources().getString(R.string.code_canal);
                    String password = getResources().getString(R.string.password);
                    String type_canal = getResources().getString(R.string.type_canal);
                    String params = portable+";demandeVirement";
                    String encryptCodeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                    String encryptIdSession = RSA.encryptRSAversion2(session, publicKey, privateKey);


                    String encryptAdresseIp = "";
                    String encryptTypeCanal = "";
                    String encryptCodeTerminal = "";
                    String encryptCodeCanal = "";
                    String encryptTimeStamp = "";

                    String encryptParams = "";
                    String encryptPassword = "";
                    try {

                        encryptTypeCanal = RSA.encryptRSAversion2(type_canal, publicKey, privateKey);
                        encryptCodeTerminal = RSA.encryptRSAversion2(androidId, publicKey, privateKey);
                        encryptAdresseIp = RSA.encryptRSAversion2(adresseIp, publicKey, privateKey);
                        encryptParams = RSA.encryptRSAversion2(params, publicKey, privateKey);
                        encryptCodeCanal = RSA.encryptRSAversion2(code_canal, publicKey, privateKey);
                        encryptPassword = RSA.encryptRSAversion2(password, publicKey, privateKey);
                        encryptTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    headers.put("Content-Type", "application/json");
                    headers.put("cache-control", "no-cache");
                    headers.put("CodeCanal", encryptCodeCanal);
                    headers.put("CodeAbonne", encryptCodeAbonne);
                    headers.put("password", encryptPassword);
                    headers.put("IDSession", encryptIdSession);
                    headers.put("AdresseIp", encryptAdresseIp);
                    headers.put("TypeCanal", encryptTypeCanal);
                    headers.put("Parms", encryptParams);
                    headers.put("TimeStamp", encryptTimeStamp);
                    headers.put("CodeTerminal", encryptCodeTerminal);

                }
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Logs the response headers. Unlike getListe, this request skips the EtatSession
                // check on success.
                Log.i("fdfd", "parseNetworkResponse: "+response.headers.toString());

                    // Opens an editor on the inscris preferences and applies and commits it with
                    // no key put on it, then parsing goes on to StringRequest's default.
                    SharedPreferences preferences = getContext().getSharedPreferences("inscris", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.apply();
                    editor.commit();


                return super.parseNetworkResponse(response);
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        queue.add(strReq);
        // Replaces the progressDialog field, so this dialog is the one the listeners above
        // dismiss.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString( R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();



    }

    /**
     * Fetches the profile and keeps only gsmClient, stored in portable for envoicode. It shows no
     * progress dialog and changes no view.
     */
    public void getData()

    {
        // The subscriber code is appended raw to the detailsProfile path.
        String url = getResources().getString(R.string.url_server) + "resources/Client/detailsProfile/"+code;
        RequestQueue queue = getRequestQueue();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;

                Log.i("dffd", "onResponse: "+response);
                try {

                    // On Android, org.json returns the text "null" for a JSON null. So both an
                    // empty string and that text leave portable unchanged. A missing gsmClient key
                    // throws and shows the error dialog.
                    if(!response.getString("gsmClient").equals("") && !response.getString("gsmClient").matches("null"))
                    {
                        portable =response.getString("gsmClient");
                    }


                }catch (JSONException e)
                { showDialog(getResources().getString(R.string.error));

                }




            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;

                // Same error routing as the other requests, but with no progress dialog of its own
                // to dismiss first.
                if (error != null) {
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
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

                        } else if (networkResponse.headers != null && networkResponse.headers.containsKey("EtatSession")) {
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

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<String, String>();
                // Millisecond timestamp, as in getListe.
                String timestamp = String.valueOf(System.currentTimeMillis());

                String code_canal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String type_canal =  getResources().getString(R.string.type_canal);
                String adresseIp = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+adresseIp);
                String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String encryptCodeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String encryptIdSession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                String encryptType_canal = "";
                String encryptPassword = "";
                String encryptTimestamp = "";
                String encryptCodetermnal = "";
                String encryptAdresseIp = "";
                String encryptCodeCanal = "";

                try {
                    encryptType_canal = RSA.encryptRSAversion2(type_canal, publicKey, privateKey);
                    encryptCodetermnal = RSA.encryptRSAversion2(androidId, publicKey, privateKey);
                    encryptAdresseIp = RSA.encryptRSAversion2(adresseIp, publicKey, privateKey);
                    RSA.encryptRSAversion2("", publicKey, privateKey);
                    encryptCodeCanal = RSA.encryptRSAversion2(code_canal, publicKey, privateKey);
                    encryptPassword = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    encryptTimestamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);


                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", encryptCodeCanal);
                headers.put("CodeAbonne",  encryptCodeAbonne);
                headers.put("password", encryptPassword );
                headers.put("IDSession",   encryptIdSession);
                headers.put("AdresseIp", encryptAdresseIp);
                headers.put("TypeCanal",  encryptType_canal);
                // Parms is sent as a literal empty string.
                headers.put("Parms", "" );
                headers.put("TimeStamp",  encryptTimestamp  );
                headers.put("CodeTerminal", encryptCodetermnal  );

                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                Log.i("rlml", "parseNetworkResponse: "+response.headers.toString());
                // The same session gate as getListe: any decrypted EtatSession other than "0"
                // posts the session dialog and turns the reply into an error with no
                // networkResponse.
                String decryptsession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);
                if (!decryptsession.matches("0")) {

                    // Dismisses whatever dialog the shared progressDialog field holds at that
                    // moment, since getData creates none of its own.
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

        // Sent with the usual 50-second, no-retry policy. No progress dialog is shown while it
        // runs.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjReq);

    }



    /**
     * Fetches the subscriber's accounts and appends each one of type "CC" to numList, then
     * refreshes the spinner adapter. Other account types are skipped.
     */
    void getComptesList() {

        String url = getResources().getString(R.string.url_server) + "resources/Client/listeComptes/" + code;
        RequestQueue queue = getRequestQueue();

        JsonObjectRequest comptesRequest = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse: "+response.toString());

                try {
                    // With no Comptes key, or an empty array, only the placeholder stays in the
                    // spinner.
                    if(response.has("Comptes"))
                    {

                        JSONArray comptes = response.getJSONArray("Comptes");
                        if( comptes.length()>0)
                        {

                            for (int i=0 ; i<comptes.length();i++) {

                                // Only entries whose TypeCompte is exactly "CC" become spinner
                                // items.
                                if (comptes.getJSONObject(i).getString("TypeCompte").matches("CC")) {
                                    // Builds the label from Rib and Devise. For Rib "123" and
                                    // Devise "TND" it is "CCP - 123 (TND)".
                                    String contanier = "CCP" +" - "+ comptes.getJSONObject(i).getString("Rib")+" ("+comptes.getJSONObject(i).getString("Devise")+")";


                                        // The Rib is passed as the first constructor argument and
                                        // the label as the second, with Devise third. The adapter
                                        // is notified after each add so the spinner updates at
                                        // once.
                                        numList.add(new listecompteitem(comptes.getJSONObject(i).getString("Rib"), contanier, comptes.getJSONObject(i).getString("Devise")));
                                        ((ArrayAdapter<?>) numSpinner.getAdapter()).notifyDataSetChanged();

                                }
                            }
                        }



                    }


                } catch (JSONException e) {

                    // A missing key on any account entry stops the loop. Accounts added before it
                    // stay in the list.
                    showDialog(getResources().getString(R.string.error));
                    Log.i("fdf", "onResponse: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;

                if (error != null) {
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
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

                        } else if (networkResponse.headers != null && networkResponse.headers.containsKey("EtatSession")) {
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
                        // A generic failure here goes through showDialogBack and leaves the
                        // screen, since the form cannot be filled without accounts.
                        showDialogBack("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }

                }

            }


        }) {

            /**
             * Passing some request headers
             * */

            public Map<String, String> getHeaders() throws AuthFailureError {

                // Same header set as getData, with an empty Parms and a millisecond timestamp.
                HashMap<String, String> headers = new HashMap<String, String>();
                String timestamp = String.valueOf(System.currentTimeMillis());

                String adresseIp = LoginActivity.getLocalIpAddress();
                String code_canal = getResources().getString(R.string.code_canal);
                String type_canal = getResources().getString(R.string.type_canal);
                String password = getResources().getString(R.string.password);

                String encryptCodeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String encryptIdSession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                String encryptAdresseIp = "";
                String encryptTypeCanal = "";
                String encryptCodeTerminal = "";
                String encryptCodeCanal = "";
                String encryptTimeStamp = "";
                String encryptPassword = "";

                try {
                    encryptTypeCanal = RSA.encryptRSAversion2(type_canal, publicKey, privateKey);
                    encryptCodeTerminal = RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID), publicKey, privateKey);
                    encryptAdresseIp = RSA.encryptRSAversion2(adresseIp, publicKey, privateKey);
                    RSA.encryptRSAversion2("", publicKey, privateKey);

                    encryptCodeCanal = RSA.encryptRSAversion2(code_canal, publicKey, privateKey);
                    encryptPassword = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    encryptTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);


                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", encryptCodeCanal);
                headers.put("CodeAbonne", encryptCodeAbonne);
                headers.put("password", encryptPassword);
                headers.put("IDSession", encryptIdSession);
                headers.put("AdresseIp", encryptAdresseIp);
                headers.put("TypeCanal", encryptTypeCanal);
                headers.put("Parms", "");
                headers.put("TimeStamp", encryptTimeStamp);
                headers.put("CodeTerminal", encryptCodeTerminal);


                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // The same EtatSession gate as getListe and getData, applied before the JSON body
                // is parsed.
                String decryptsession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);
                if (!decryptsession.matches("0")) {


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
        // Enqueued with the shared 50-second, no-retry policy and no progress dialog.
        comptesRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(comptesRequest);
    }





}
