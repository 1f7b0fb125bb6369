/*
 * Lets the user sell back a number of fund shares from an account passed in as fragment arguments.
 * It shows the unit value and balance, recomputes the total amount as the share count is typed,
 * and checks that count against the balance. On creation, getData fetches the client profile to
 * fill portable with the mobile number. Submitting runs a confirmation dialog, then a password
 * prompt, then verificationMotPass (a GET checked against the SHA-256 hash of the password), then
 * envoicode (a GET that asks the server to send an SMS code). On success it pushes verifSmsRachat.
 * All three requests share one lazily built Volley queue and send RSA-encrypted headers built from
 * the stored subscriber code and session.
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
import android.text.Editable;
import android.text.TextWatcher;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;
import tn.poste.myposte.sha;

public class RachatSicav  extends Fragment {
    /**
     * Views filled in onCreateView. total shows the computed amount followed by " TND", and
     * confirmer copies that text into its message.
     */
    TextView balanceView,accountNumberView,accountLabel,shareValueView,total;
    /**
     * Key pair loaded from RSA in onCreateView. It encrypts every header value and decrypts the
     * EtatSession response header, so it must be set before any request is built.
     */
    PublicKey publicKey =null;
    PrivateKey privateKey=null;
    /**
     * Created anew each time verificationMotPass or envoicode sends a request, and dismissed in
     * that request's callbacks. It stays null until the first such request.
     */
    ProgressDialog progressDialog;
    /**
     * Holds the password prompt built in confirmer; its two buttons close the prompt through this
     * field.
     */
    AlertDialog alertDialog;
    /**
     * code and session come from the "abonne" preferences; valeur is the unit value text taken
     * from the arguments.
     */
    String code ="",session="",passwordHash="",valeur="";
    /**
     * solde is the balance text from the arguments; the submit handler parses it with
     * Integer.parseInt, so it must be a plain integer string.
     */
    String solde ="",numcompte="",devisecompte="";
    EditText nbr;
    /**
     * Mobile number from the profile response. It stays empty until getData succeeds, and
     * envoicode puts it into both its URL and its Parms header.
     */
    String portable="";
    Button envoyer;
    /**
     * Built on first use by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue volleyQueue;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view =inflater.inflate(R.layout.rachatsicav, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        // Subscriber code and session id default to "" when absent; every request encrypts them
        // into the CodeAbonne and IDSession headers.
        SharedPreferences settings = getActivity().getSharedPreferences("abonne",Context.MODE_PRIVATE);
        code=settings.getString("CodeAbonne","");
        session=settings.getString("IDSession","");
        // The cast requires the host activity to be DashbordActivity; any other host throws
        // ClassCastException here and again in onResume.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView toolbar_title = toolbar.findViewById(R.id.title_toolbar);
        toolbar_title.setText("Rachat SICAVTANIT");
        final List<String> spinnerArray =  new ArrayList<String>();

        shareValueView =view.findViewById(R.id.vldejour);
        accountLabel =view.findViewById(R.id.libellecompte);
        accountNumberView =view.findViewById(R.id.numcompte);
        balanceView =view.findViewById(R.id.solde);
        total = view.findViewById(R.id.total);
        nbr = view.findViewById(R.id.nbr);




        // The text watcher parses valeur and the submit handler parses solde, so callers are
        // expected to supply valeur, solde, compte and devise.
        Bundle bundle = this.getArguments();
        if(bundle!=null){
            valeur = bundle.getString("valeur");
            solde= bundle.getString("solde");
            numcompte= bundle.getString("compte");
            devisecompte= bundle.getString("devise");
            // Only changes how the value is displayed: "12,345" shows as "12.345". valeur itself
            // keeps its comma.
            shareValueView.setText(valeur.replaceAll(",","."));
            String cash=solde+" "+devisecompte;
            accountLabel.setText("Compte "+devisecompte);
            accountNumberView.setText(numcompte);
            balanceView.setText(cash);
        }
        // Recomputes the total after every edit of the share count.
        nbr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Double valeurUnitaire;

                // Removes "TND" and turns commas into dots before parsing. For example, "12,5 TND"
                // becomes "12.5 ", and parseDouble trims the trailing space to give 12.5.
                valeurUnitaire = Double.parseDouble(valeur.replaceAll("TND", "").replaceAll(",", "."));
                int nbrActions=0;
                // Empty text, non-digits, or a count beyond int range all count as 0 shares, so
                // the total then shows "0 TND".
                if (s.toString().matches(""))
                    nbrActions=0;
                else {
                    try {
                        nbrActions=Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        nbrActions=0;
                    }
                }
                // Shows at most three decimals, with no trailing zeros and no grouping, and the
                // decimal separator follows the device locale. For example, 12.5 × 3 shows "37.5",
                // and 10.1234 × 2 = 20.2468 shows "20.247".
                DecimalFormat df = new DecimalFormat("#.###");
                String montantTotal = df.format( (valeurUnitaire*nbrActions));
                Log.i("fdfdf", "afterTextChanged: "+montantTotal);
                total.setText(montantTotal+" TND");
            }
        });

        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        envoyer = view.findViewById(R.id.save);
        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty count stops here with a prompt to fill in the fields.
                if (nbr.getText().toString().matches("")) {
                    showDialog("Veuillez saisir tous les informations");
                }else {

                    String SOLDE = solde;
                    // Compares the balance directly against the share count, so solde is read as a
                    // number of shares held.
                    int solde = Integer.parseInt(SOLDE);
                    int nbrActions;
                    try {
                        nbrActions = Integer.parseInt(nbr.getText().toString());
                    } catch (NumberFormatException e) {
                        // Text that is not an int, such as "99999999999", becomes
                        // Integer.MAX_VALUE. It then exceeds any balance and shows the
                        // insufficient-holdings message. Any parsed count not above the balance, 0
                        // included, goes on to confirmer.
                        nbrActions = Integer.MAX_VALUE;
                    }
                    if (nbrActions > solde) {
                        showDialog("Vous ne disposez pas ce nombre de SICAV dans votre portfeuille");
                    }else {
                        confirmer();
                    }
                }
            }
        });
        // Starts the profile fetch as soon as the view exists, so that portable is normally known
        // before the user confirms.
        getData();
        return  view;
    }
    /**
     * Message box whose OK button only closes it.
     */
    public void showDialog(String msg){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Sets the title again each time the fragment resumes, so that coming back from the back stack
     * restores it.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView toolbar_title = toolbar.findViewById(R.id.title_toolbar);
        toolbar_title.setText("Rachat SICAVTANIT");
    }

    /**
     * Uses the application context so the queue does not hold the activity. All three requests
     * share this one queue.
     */
    private RequestQueue getRequestQueue() {
        if (volleyQueue == null) {
            volleyQueue = Volley.newRequestQueue(getContext().getApplicationContext());
        }
        return volleyQueue;
    }

    @Override
    public void onDestroy() {
        // Stopping the queue halts dispatch. Setting the field to null makes a later
        // getRequestQueue call build a new queue. Callbacks that still arrive check getActivity()
        // before touching the UI.
        if (volleyQueue != null) {
            volleyQueue.stop();
            volleyQueue = null;
        }
        super.onDestroy();
    }

    /**
     * Used when the server reports an invalid session (status 504 or EtatSession not "0"). OK
     * starts LoginActivity and finishes the hosting activity.
     */
    public void dialogueSession(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        String message=  "Votre session est expiré" ;
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();

    }
    /**
     * OK triggers the activity's back action, so it leaves this screen instead of staying on it.
     */
    public void showDialogBack(String msg){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getActivity().onBackPressed();
            }
        });

        builder.show();
    }
    /**
     * Same navigation to LoginActivity as dialogueSession, but with a timeout message; it is used
     * for status 408.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        String message = "session Timeout ,vous devez connecter de nouveau ";
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();

    }

    /**
     * Shows the typed count and the text currently in total. Confirmer opens the password prompt;
     * Annuler only closes this dialog.
     */
    public void confirmer() {
        String message = "Vous allez racheter " + nbr.getText().toString() + " Actions \"SICAV TANIT\" avec un montant total de " + total.getText().toString();

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("Confirmer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View promptsView = li.inflate(R.layout.prompt_identification, null);
                builder.setView(promptsView);
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("abonne",Context.MODE_PRIVATE);
                // The stored "Identification" value, not the subscriber code, is what
                // verificationMotPass puts into its URL.
                final String idifentification = sharedPreferences.getString("Identification","");
                final EditText input = promptsView.findViewById(R.id.pass);
                Button confirmer = promptsView.findViewById(R.id.confirm_btn);
                Button annuler = promptsView.findViewById(R.id.cancel_btn);
                confirmer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty password does nothing, and the prompt stays open.
                        if (!input.getText().toString().matches("")) {
                            // The prompt is dismissed before the request starts, so only the
                            // progress dialog stays on screen.
                            alertDialog.dismiss();
                            verificationMotPass(idifentification, input.getText().toString());
                        }
                    }
                });

                annuler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                // The prompt cannot be closed by back or by touching outside it, so only its two
                // buttons close it.
                builder.setCancelable(false);
                alertDialog = builder.create();
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);
            }
        });
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();


    }
    /**
     * Hashes the password and sends a GET with the identification and hash in the path. A JSON
     * message of exactly "OK" chains to envoicode; any other message asks the user to check the
     * password.
     */
    public void verificationMotPass(String code,String motpasse) {

        byte[] password = motpasse.getBytes();
        try {
            // If hashing throws, passwordHash keeps its previous value (empty on first use), and
            // the request is still sent with it.
            passwordHash=sha.encryptSHA(password,"SHA-256");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uri.encode escapes the identification for use as a path segment; the hash is appended as
        // returned.
        String URL = getResources().getString(R.string.url_server)+"resources/Client/verificationMotPasse/"+Uri.encode(code)+"/"+passwordHash;
        RequestQueue requestQueue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Skips all UI work when the fragment is no longer attached.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Log.i("response", "onResponse: "+response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // String.matches needs the whole message to equal "OK".
                    if (jsonObject.getString("message").matches("OK")) {
                        envoicode();
                    }else {
                        showDialog("Veuillez vérifier votre  mot de passe ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog(getResources().getString(R.string.error));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;

                progressDialog.dismiss();

                // Network, auth-failure and no-connection errors get the connectivity message;
                // every other error gets the unavailable-service message.
                if ((error instanceof NetworkError)||(error instanceof AuthFailureError) || (error instanceof NoConnectionError)) {
                    showDialog("Veuillez vérifier votre connexion internet");
                } else
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String ip  = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String codcanal =getResources().getString(R.string.code_canal);
                String tpcanal =getResources().getString(R.string.type_canal);
                String idtermiinal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String motpss=getResources().getString(R.string.password);

                // The qualifier is needed because the parameter code shadows the field. The header
                // must carry the subscriber code from preferences, not the identification.
                String encryptedCode =RSA.encryptRSAversion2(RachatSicav.this.code,publicKey,privateKey);
                String encryptedSession =RSA.encryptRSAversion2(session,publicKey,privateKey);
                String encryptedTypeCanal ="";
                String codcnl ="";
                String idterm = "";
                String encryptedIp = "";
                String motpssd = "";
                String timestampd = "";
                try {
                    encryptedTypeCanal= RSA.encryptRSAversion2(tpcanal,publicKey,privateKey);
                    idterm= RSA.encryptRSAversion2(idtermiinal,publicKey,privateKey);
                    encryptedIp= RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    RSA.encryptRSAversion2("",publicKey,privateKey);
                    codcnl= RSA.encryptRSAversion2(codcanal,publicKey,privateKey);
                    motpssd= RSA.encryptRSAversion2(motpss,publicKey,privateKey);
                    timestampd= RSA.encryptRSAversion2(timestamp,publicKey,privateKey);


                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codcnl);
                params.put("CodeAbonne", encryptedCode);
                params.put("password", motpssd);
                params.put("IDSession", encryptedSession);
                params.put("AdresseIp", encryptedIp);
                params.put("TypeCanal", encryptedTypeCanal);
                // This endpoint gets an empty Parms header.
                params.put("Parms", "");
                params.put("TimeStamp", timestampd);
                params.put("CodeTerminal", idterm);
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.i("dssd", "parseNetworkResponse: "+response.headers.toString());
                return super.parseNetworkResponse(response);
            }
        };
        // Sets a 50-second timeout with zero retries, so the GET is sent once. The user may wait
        // up to 50 s behind the non-cancelable progress dialog.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

        // Shown after enqueueing. Volley delivers callbacks on the main thread only after this
        // method returns, so progressDialog is set before any callback dismisses it.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * Asks the server to send an SMS code to portable for the "ordreRachat" operation. On "OK" it
     * opens verifSmsRachat.
     */
    public void envoicode() {
        String URL = getResources().getString(R.string.url_server)+"resources/Abonne/envoieSMS/"+portable+"/ordreRachat";
        RequestQueue requestQueue = getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Log.i("sdds", "onResponse: "+response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("message").matches("OK")) {
                        // The "total" key receives valeur (the unit value text), not the computed
                        // amount shown in total.
                        Bundle bundle = new Bundle();
                        bundle.putString("nbr", nbr.getText().toString());
                        bundle.putString("total",valeur);
                        bundle.putString("rib",numcompte);
                        bundle.putString("devise",devisecompte);
                        Fragment mFragment = new verifSmsRachat();
                        mFragment.setArguments(bundle);
                        // add puts verifSmsRachat on top of this fragment without removing it.
                        // addToBackStack lets back return here, and onResume then restores the
                        // title.
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.fragment_container, mFragment,"Back");
                        fragmentTransaction.addToBackStack("home");
                        fragmentTransaction.commit();

                    }else if (jsonObject.getString("message").matches("Error-SENDSMS")){
                        showDialog("Erreur lors de l'envois de code SMS de validation. Veuillez vérifier le n° de téléphone ou réessayez ultérieurement. ");
                    }else {
                        showDialog("Numéro de téléphone existe déja ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparsable body leaves this screen through showDialogBack.
                    showDialogBack(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;


                progressDialog.dismiss();
                if (error != null) {
                    if ((error instanceof NetworkError)||(error instanceof AuthFailureError) || (error instanceof NoConnectionError)) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }
                    else {
                        NetworkResponse networkResponse = error.networkResponse;
                        // An error without a response, such as a timeout, shows the service
                        // message and leaves the screen.
                        if (networkResponse == null) {
                            showDialogBack(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                            return;
                        }
                        int statusCode = networkResponse.statusCode;


                        // Volley already delivers this callback on the main thread, so
                        // runOnUiThread runs the dialog straight away.
                        if (statusCode == 408){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                        }else if (statusCode == 504){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                        }else {
                            Map<String, String> header = networkResponse.headers;
                            if (header!= null) {
                                // Only a header present and decrypting to something other than "0"
                                // counts as an invalid session. Otherwise the code falls through
                                // to the service message.
                                if (header.get("EtatSession") != null && !RSA.decryptRSAversion2(header.get("EtatSession"), privateKey).matches("0")) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;
                                }
                            }
                            showDialogBack(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String codcanal =getResources().getString(R.string.code_canal);
                String motpss=getResources().getString(R.string.password);
                String tpcanal =getResources().getString(R.string.type_canal);
                // Carries the phone number and operation name, joined by ";", as the encrypted
                // Parms header.
                String parms =portable+";ordreRachat";
                String ip  = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String idtermiinal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String encryptedCode =RSA.encryptRSAversion2(code,publicKey,privateKey);
                String encryptedSession =RSA.encryptRSAversion2(session,publicKey,privateKey);
                String encryptedTypeCanal ="";
                String codcnl ="";
                String idterm = "";
                String encryptedIp = "";
                String codepms = "";
                String motpssd = "";
                String timestampd = "";
                try {

                    encryptedTypeCanal= RSA.encryptRSAversion2(tpcanal,publicKey,privateKey);

                    idterm= RSA.encryptRSAversion2(idtermiinal,publicKey,privateKey);
                    encryptedIp= RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    codepms= RSA.encryptRSAversion2(parms,publicKey,privateKey);
                    codcnl= RSA.encryptRSAversion2(codcanal,publicKey,privateKey);
                    motpssd= RSA.encryptRSAversion2(motpss,publicKey,privateKey);
                    timestampd= RSA.encryptRSAversion2(timestamp,publicKey,privateKey);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codcnl);
                params.put("CodeAbonne", encryptedCode);
                params.put("password", motpssd);
                params.put("IDSession", encryptedSession);
                params.put("AdresseIp", encryptedIp);
                params.put("TypeCanal", encryptedTypeCanal);
                params.put("Parms", codepms);
                params.put("TimeStamp", timestampd);
                params.put("CodeTerminal", idterm);
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.i("fdfd", "parseNetworkResponse: "+response.headers.toString());

                SharedPreferences settings = getContext().getSharedPreferences("inscris",Context.MODE_PRIVATE);
                SharedPreferences.Editor Ed=settings.edit();
                Ed.apply();
                Ed.commit();
                return super.parseNetworkResponse(response);
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
    /**
     * Fetches the client profile for the subscriber code and keeps only gsmClient. It has no
     * progress dialog and sets no retry policy, so Volley's default policy applies.
     */
    public void getData(){
        String URL = getResources().getString(R.string.url_server)+"resources/Client/detailsProfile/"+code;
        RequestQueue requestQueue = getRequestQueue();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                URL, null, new Response.Listener < JSONObject > () {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.i("dffd", "onResponse: "+response);
                try {
                    // Android's getString returns "null" for a JSON null, so both "" and "null"
                    // leave portable unchanged.
                    if (!response.getString("gsmClient").equals("")&&!response.getString("gsmClient").matches("null")) {
                        portable = (response.getString("gsmClient"));

                    }
                } catch (JSONException e) {
                    // A missing gsmClient key throws JSONException and shows the generic error.
                    showDialog(getResources().getString(R.string.error));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;

                if (error != null) {
                    if ((error instanceof NetworkError)||(error instanceof AuthFailureError) || (error instanceof NoConnectionError)) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }else if (error.networkResponse != null) {
                        NetworkResponse networkResponse = error.networkResponse;
                        int statusCode = networkResponse.statusCode;


                        if (statusCode == 408){

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueTimeout();
                                }
                            });
                            return;

                        }else if (statusCode == 504){

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueSession();

                                }
                            });
                            return;


                        }else if (error.networkResponse.headers!= null){
                            Map<String, String> header = error.networkResponse.headers;
                            if (header!= null) {
                                if (header.containsKey("EtatSession")) {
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
                        }
                        // Reached for any other status, a missing EtatSession header, or an
                        // EtatSession of "0".
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }

                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                String timestamp = String.valueOf(System.currentTimeMillis());
                String codcanal =getResources().getString(R.string.code_canal);
                String motpss=getResources().getString(R.string.password);
                String tpcanal =getResources().getString(R.string.type_canal);
                String ip  = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String idtermiinal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                String encryptedCode =RSA.encryptRSAversion2(code,publicKey,privateKey);
                String encryptedSession =RSA.encryptRSAversion2(session,publicKey,privateKey);
                String encryptedTypeCanal ="";
                String codcnl ="";
                String idterm = "";
                String encryptedIp = "";
                String motpssd = "";
                String timestampd = "";
                try {
                    encryptedTypeCanal= RSA.encryptRSAversion2(tpcanal,publicKey,privateKey);
                    idterm= RSA.encryptRSAversion2(idtermiinal,publicKey,privateKey);
                    encryptedIp= RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    RSA.encryptRSAversion2("",publicKey,privateKey);
                    codcnl= RSA.encryptRSAversion2(codcanal,publicKey,privateKey);
                    motpssd= RSA.encryptRSAversion2(motpss,publicKey,privateKey);
                    timestampd= RSA.encryptRSAversion2(timestamp,publicKey,privateKey);

                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codcnl);
                params.put("CodeAbonne", encryptedCode);
                params.put("password", motpssd);
                params.put("IDSession", encryptedSession);
                params.put("AdresseIp", encryptedIp);
                params.put("TypeCanal", encryptedTypeCanal);
                params.put("Parms", "");
                params.put("TimeStamp", timestampd);
                params.put("CodeTerminal", idterm);
                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.i("rlml", "parseNetworkResponse: "+response.headers.toString());
                String etat = RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);

                // Any value other than "0" means the session is no longer valid.
                if (!etat.matches("0")){

                    // no progress dialog exists yet when the profile is loaded on creation
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The dialog is posted to the main thread because this method runs on a worker
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            dialogueSession();


                        }
                    });
                    // Returning an error skips onResponse. The error listener then gets a
                    // VolleyError with no networkResponse and shows nothing, so the session dialog
                    // is the only message.
                    return Response.error(new VolleyError());
                }

                return super.parseNetworkResponse(response);
            }
        };
        requestQueue.add(jsonObjReq);
}
}
