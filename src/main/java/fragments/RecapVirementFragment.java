/*
 * Shows a transfer summary built from the fragment's arguments. When the user confirms, it runs
 * two server checks in a row before moving to the code-entry screen. The save button opens a
 * password prompt, and a non-empty entry is hashed and sent by verificationMotPass. An OK reply
 * there triggers envoicode, and an OK reply to that pushes verif_code_virement with the same
 * argument bundle. Both requests use one lazily created Volley queue, send the same header names
 * built from stored subscriber data and the keys loaded in onCreateView, and share progressDialog.
 * A 408 status, a 504 status or a non-"0" EtatSession header sends the user to LoginActivity.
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
import android.widget.LinearLayout;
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;
import tn.poste.myposte.sha;

/**
 * The transfer values are kept as strings that start empty, so the summary shows blanks when the
 * fragment gets no arguments at all. When arguments exist but a key is absent, Bundle.getString
 * returns null instead.
 */
public class RecapVirementFragment extends Fragment {

    Button suivant;
    TextView ribt,nomt,bict,bankt,montantt,ibant,referencet,motift,datet,ribbt;
    /**
     * Read from the "abonne" preferences in onCreateView and sent as headers by both requests, so
     * they hold the values of the last view creation.
     */
    String codeabonne = "";
    String session = "";
    /**
     * Used both as a path segment of the SMS URL and inside the Parms header of envoicode.
     */
    String portable = "";
    String montant = "";
    String rib = "";
    String devise= "";
    String motif="";
    String date = "";
    String banque_benificaire = "";
    String bick_benificaire = "";
    String rib_benificaire = "";
    String nom_benificaire = "";
    String iban_beneficaire ="";
    /**
     * Kept so that envoicode can hand the same arguments on to verif_code_virement unchanged.
     */
    Bundle bundle;
    /**
     * The password prompt currently shown. Its button listeners read this field, so it must be
     * assigned before the dialog can be clicked.
     */
    AlertDialog alertDialog;
    /**
     * Shared by both requests. Each request method replaces it just after queuing its request, and
     * the matching callback dismisses it.
     */
    ProgressDialog progressDialog;
    LinearLayout iban_bloc,bic_bloc;


    /**
     * Loaded once in onCreateView and used by every header builder and by the EtatSession check,
     * so no request may be sent before the view has been created.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    String passwordHash;
    /**
     * Created on first use by getRequestQueue and cleared in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recap_virement_fragment, container, false);
        // The host must be DashbordActivity. The cast here and in onResume throws
        // ClassCastException under any other activity.
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_operation = toolbar.findViewById(R.id.title_toolbar);
        // onResume runs after onCreateView and overwrites this title with " Résumé de la demande",
        // so this text is normally not the one left on screen.
        title_operation.setText("Résumé du virement");
        suivant = view.findViewById(R.id.save);

        // Missing preference keys fall back to "", so an unregistered state produces empty header
        // inputs instead of an exception.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        codeabonne = sharedPreferences.getString("CodeAbonne", "");
        session = sharedPreferences.getString("IDSession", "");
        ribt = view.findViewById(R.id.rib);
        nomt = view.findViewById(R.id.nombenif);
        ribbt = view.findViewById(R.id.ribbenif);
        ibant = view.findViewById(R.id.iban);
        bict = view.findViewById(R.id.bic);
        bankt = view.findViewById(R.id.banque);
        montantt = view.findViewById(R.id.montant);
        motift=view.findViewById(R.id.motif);
        referencet=view.findViewById(R.id.reference);
        datet=view.findViewById(R.id.date);
        iban_bloc=view.findViewById(R.id.iban_bloc);
        bic_bloc=view.findViewById(R.id.bic_bloc);

        Log.i("kk", "onCreateView: "+codeabonne);
        sharedPreferences.getString("Identification", "");
        bundle = getArguments();

        if (bundle != null) {
            rib = bundle.getString("rib");
            portable = bundle.getString("portable");
            montant = bundle.getString("montant");
            devise = bundle.getString("devise");
            rib_benificaire = bundle.getString("rib_benificaire");
            motif = bundle.getString("motif");
            banque_benificaire =bundle.getString("bank_benificaire");
            nom_benificaire = bundle.getString("nom_benificaire");
            bick_benificaire = bundle.getString("bick_benificaire");
            date =bundle.getString("date");
            iban_beneficaire =bundle.getString("iban_benificaire");
            // The reference goes straight to its view and is not kept in a field, so it reaches
            // the next screen only through the forwarded bundle.
            referencet.setText(bundle.getString("reference"));
            // String.matches tests the whole string against a pattern, so "" matches only the
            // empty string and "-" only a single dash. The IBAN and BIC rows show only when both
            // values are present and neither is "-". For example, any IBAN paired with BIC "-"
            // hides both rows. Both keys must be in the bundle, because a null value throws here.
            if (!iban_beneficaire.matches("") && !bick_benificaire.matches("") && !iban_beneficaire.matches("-") && !bick_benificaire.matches("-")) {
                iban_bloc.setVisibility(View.VISIBLE);
                bic_bloc.setVisibility(View.VISIBLE);

            }else {
                iban_bloc.setVisibility(View.GONE);
                bic_bloc.setVisibility(View.GONE);

            }

        }


        // These assignments run even when there are no arguments, which fills the summary with the
        // initial empty strings.
        ribt.setText(rib);

        ribbt.setText(rib_benificaire);

        nomt.setText(nom_benificaire);

        bict.setText(bick_benificaire);
        ibant.setText(iban_beneficaire);

        bankt.setText(banque_benificaire);
        motift.setText(motif);
        // Amount and currency are joined with one space, so "100" and "EUR" display as "100 EUR".
        montantt.setText(montant + " "+ devise);

        datet.setText(date);


        publicKey  =RSA.getPublicKey();
        privateKey =RSA.getPrivateKey();
        // Each tap builds a new prompt and replaces alertDialog, so the listeners always close the
        // most recent one.
        suivant.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                LayoutInflater.from(getContext());

                LayoutInflater factory = (LayoutInflater) getActivity().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent because AlertDialog attaches the view itself through
                // setView.
                final View view = factory.inflate(R.layout.prompt_identification, null);
                builder.setView(view);
                // The identification is read when the button is tapped, not when the view is
                // created, so it reflects the preferences at confirmation time.
                final String id = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE).getString("Identification", "");
                final EditText pass = view.findViewById(R.id.pass);

                Button validation = view.findViewById(R.id.confirm_btn);
                Button annuler = view.findViewById(R.id.cancel_btn);
                validation.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // An empty entry does nothing and leaves the prompt open, so no request is
                        // sent without a password.
                        if (!pass.getText().toString().matches("")) {
                            // The prompt closes before the request starts, so the progress dialog
                            // from verificationMotPass is the only dialog on screen.
                            alertDialog.dismiss();

                            verificationMotPass(id, pass.getText().toString());
                        }
                    }
                });
                annuler.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                // With both flags off, back presses and outside taps cannot close the prompt,
                // leaving the two buttons as the only way out.
                builder.setCancelable(false);
                alertDialog = builder.create();
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_operation = toolbar.findViewById(R.id.title_toolbar);
        title_operation.setText(" Résumé de la demande");
    }

    @Override
    public void onDestroy() {
        // Stopping the queue halts its dispatchers. Clearing the field makes getRequestQueue build
        // a fresh queue if the fragment is used again.
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Creates the queue lazily from the current context and reuses it for later requests. Callers
     * need an attached fragment, because getContext() is null otherwise.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        return requestQueue;
    }



    /**
     * The second step, sent only after the password check answered OK. It asks the server to send
     * an SMS to portable and, on an OK reply, opens the code-entry screen.
     */
    public void envoicode()
    {
        final String url_base =  getResources().getString(R.string.url_server)+"resources/Abonne/envoieSMS/";
        // For portable "12345678" the path ends in envoieSMS/12345678/demandeVirement.
        final String url = url_base+portable+"/"+"demandeVirement";
        RequestQueue queue = getRequestQueue();

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply can arrive after the fragment has been detached. In that case
                // getActivity() is null and the callback returns before touching any view or
                // dialog.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Log.i("sdds", "onResponse: "+response);
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // Only the exact message "OK" moves forward, and any other text falls through
                    // to the branches below.
                    if (jsonObject.getString("message").matches("OK")) {
                        Fragment fragment = new verif_code_virement();
                        fragment.setArguments(bundle);

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // add keeps this summary under the new fragment and records the
                        // transaction on the back stack, so Back returns here.
                        transaction.add(R.id.fragment_container, fragment, "Back");
                        transaction.addToBackStack("home");
                        transaction.commit();

                    } else if (jsonObject.getString("message").matches("Error-SENDSMS")) {

                        showDialog("Erreur lors de l'envois de code SMS de validation. Veuillez vérifier le n° de téléphone ou réessayez ultérieurement. ");

                    } else {
                        showDialog("Numéro de téléphone existe déja ");

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparsable reply uses showDialogBack, so confirming the message also
                    // leaves this screen.
                    showDialogBack(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {
                    // Connectivity and auth errors get the connection message. For other errors
                    // something is shown only when a network response exists; without one, only
                    // the progress dialog closes.
                    if (!(error instanceof NetworkError) && !(error instanceof AuthFailureError) && !(error instanceof NoConnectionError)) {
                        if (error.networkResponse != null) {
                            // Status 408 and 504 are checked first, so they lead to login no
                            // matter what the EtatSession header says.
                            if (error.networkResponse.statusCode == 408) {

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueTimeout();


                                    }
                                });

                            } else if (error.networkResponse.statusCode == 504) {

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();


                                    }
                                });


                            } else {
                                // The header is decoded with privateKey, and any result other than
                                // exactly "0" ends in the session dialog. A response without the
                                // header goes to the generic message.
                                if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogueSession();


                                        }
                                    });
                                    // Returning here keeps the generic message from being shown on
                                    // top of the session dialog.
                                    return;

                                }
                                showDialogBack(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                            }
                        }
                    } else {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }

                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                String encryptedTimeStamp ="";


                // The timestamp here is in milliseconds, while verificationMotPass sends seconds.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String code_canal = getResources().getString(R.string.code_canal);
                String password_pass = getResources().getString(R.string.password);
                String typecanal = getResources().getString(R.string.type_canal);
                // Parms combines the phone number and the operation, for example
                // "12345678;demandeVirement".
                String parms_rs = portable+";"+"demandeVirement";
                String localIpAddress = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+localIpAddress);
                // The device's ANDROID_ID supplies CodeTerminal for this request.
                String code_terminal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // These two are computed outside the try, so a failure in them is not caught here
                // and leaves getHeaders.
                String codeabonne_p = RSA.encryptRSAversion2(codeabonne, publicKey,privateKey);
                String session_p = RSA.encryptRSAversion2(session, publicKey,privateKey);

                String typecanal_p="";
                String code_terminal_p="";
                String ip_p="";
                String parms="";
                String code_canal_p="";
                String password_pass_p="";


                // If one call in this block throws, the exception is only printed. That value and
                // every later one keep "" and are still sent as headers.
                try {

                    typecanal_p = RSA.encryptRSAversion2(typecanal, publicKey,privateKey);
                    code_terminal_p = RSA.encryptRSAversion2(code_terminal, publicKey,privateKey);
                    ip_p = RSA.encryptRSAversion2(localIpAddress, publicKey,privateKey);
                    parms = RSA.encryptRSAversion2(parms_rs, publicKey,privateKey);
                    code_canal_p = RSA.encryptRSAversion2(code_canal, publicKey,privateKey);
                    password_pass_p =RSA.encryptRSAversion2(password_pass, publicKey,privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey,privateKey);

                } catch (Exception e) {

                    e.printStackTrace();
                }
                params.put("Content-Type","application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", code_canal_p);
                params.put("CodeAbonne", codeabonne_p);
                params.put("password", password_pass_p);
                params.put("IDSession", session_p);
                params.put("AdresseIp", ip_p);
                params.put("TypeCanal", typecanal_p);
                params.put("Parms", parms);
                params.put("TimeStamp", encryptedTimeStamp);
                params.put("CodeTerminal", code_terminal_p);



                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.i("fdfd", "parseNetworkResponse: "+response.headers.toString());
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("inscris",Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.apply();
                editor.commit();
                return super.parseNetworkResponse(response);
            }
        };
        // A 50000 ms timeout with 0 retries gives a single attempt lasting at most 50 seconds
        // before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        // The dialog is created after add, but replies are delivered on the main thread, which is
        // still running this method. Dismiss therefore always finds the new dialog.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * Its OK button calls onBackPressed, which pops this fragment from the host's back stack or
     * finishes the activity.
     */
    public void showDialogBack(String message){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().onBackPressed();
            }
        });

        builder.show();
    }

    /**
     * Used for status 408. OK starts LoginActivity and finishes the host, so the user cannot
     * navigate back into the session.
     */
    public void dialogueTimeout() {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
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
     * Used for status 504 and for an EtatSession header other than "0". Like dialogueTimeout, it
     * starts LoginActivity and finishes the host activity.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter ",new DialogInterface.OnClickListener() {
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
     * Only closes itself and leaves the user on the summary, unlike showDialogBack.
     */
    public void showDialog(String message){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * The first step checks the entered password against the server and calls envoicode only on an
     * OK reply. Every other outcome ends in a dialog.
     */
    public void verificationMotPass(final String identification, final String password) {
        final String url_base =  getResources().getString(R.string.url_server)+"resources/Client/";
        // getBytes uses the platform default charset, so the hashed bytes depend on that encoding.
        byte[] bytes_password = password.getBytes();
        try {
            // If the hash call throws, the exception is only printed and passwordHash keeps
            // whatever it held before.
            passwordHash= sha.encryptSHA(bytes_password,"SHA-256");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the identification is percent-encoded; for example, "a b/c" becomes "a%20b%2Fc" and
        // stays one path segment. The hash is appended as it is.
        final String url = url_base+"verificationMotPasse"+"/"+Uri.encode(identification)+"/"+passwordHash;
        RequestQueue queue = getRequestQueue();

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Log.i("response", "onResponse: "+response);
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // envoicode creates its own progress dialog, and this one has already been
                    // dismissed above.
                    if (jsonObject.getString("message").matches("OK")) {
                        envoicode();

                    } else {
                        // Any non-OK reply shows the server's own responsetext, so the server
                        // decides what the user reads.
                        showDialog( jsonObject.getString("responsetext"));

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
                    // Connectivity and auth errors are checked first. Next come 408, 504 and the
                    // EtatSession header in that order, and any other response gets the generic
                    // message.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }
                    else if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 408) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();

                                }
                            });

                        }
                        else if (error.networkResponse.statusCode == 504) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();

                                }
                            });
                        }
                        else if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")
                                && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();


                                    }
                                });
                        }
                        else {
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }

                    }
                    else {
                        // Unlike envoicode, an error with no network response still shows a
                        // message here.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }

                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();

                String encryptedTimeStamp ="";
                // Seconds are sent here, so 1700000000123 ms becomes "1700000000".
                String timestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                // Parms is the subscriber code alone, with no operation name as in envoicode.
                String parms_rs = codeabonne;

                String adressip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+adressip);
                String code_canal = getResources().getString(R.string.code_canal);
                String type_canal = getResources().getString(R.string.type_canal);
                String password_pass = getResources().getString(R.string.password);
                String code_abonne_p = RSA.encryptRSAversion2(codeabonne, publicKey,privateKey);
                String session_p = RSA.encryptRSAversion2(session, publicKey,privateKey);
                String type_canal_p = "";
                String code_terminal_p = "";
                String adressip_p = "";
                String parms_p = "";
                String code_canal_p = "";
                String password_p = "";


                try {
                    type_canal_p = RSA.encryptRSAversion2(type_canal, publicKey,privateKey);
                    // CodeTerminal is built from an empty string, not from ANDROID_ID as in
                    // envoicode.
                    code_terminal_p = RSA.encryptRSAversion2("", publicKey,privateKey);
                    adressip_p = RSA.encryptRSAversion2(adressip, publicKey,privateKey);
                    parms_p = RSA.encryptRSAversion2(parms_rs, publicKey,privateKey);
                    code_canal_p = RSA.encryptRSAversion2(code_canal, publicKey,privateKey);
                    password_p = RSA.encryptRSAversion2(password_pass, publicKey,privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey,privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                params.put("Content-Type","application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", code_canal_p);
                params.put("CodeAbonne", code_abonne_p);
                params.put("password", password_p);
                params.put("IDSession", session_p);
                params.put("AdresseIp", adressip_p);
                params.put("TypeCanal", type_canal_p);
                params.put("Parms", parms_p);
                params.put("TimeStamp", encryptedTimeStamp);
                params.put("CodeTerminal", code_terminal_p);



                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Parsing is left entirely to StringRequest, which uses the charset from the
                // response headers.
                return super.parseNetworkResponse(response);
            }
        };
        // Same single attempt with a 50 second limit as envoicode.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        // Uses the connexion text, which sets this step apart from the loading text shown by
        // envoicode.
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
