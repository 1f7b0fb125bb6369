/*
 * Drives a share subscription form: it reads the subscriber code and session from the "abonne"
 * preferences and fills the value, account and balance labels from the fragment arguments. It
 * recomputes the total as unit value times quantity on every edit. In parallel it loads the
 * customer's accounts into a spinner (getComptesList) and the customer's mobile number (getData).
 * Sending goes through a fixed chain: form check, confirmation dialog, password prompt,
 * verificationMotPass, envoicode, and finally an SMS verification fragment that receives the order
 * details. Every server call carries the same set of RSA-encrypted headers, and an "EtatSession"
 * reply header other than "0" sends the user back to LoginActivity.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

public class SouscriptionSicav extends Fragment  {

    /**
     * total shows the computed order amount, and its text is reused as-is in the confirmation
     * message.
     */
    TextView valueText,total,accountLabel,accountNumberText,balanceText;
    EditText quantityInput;
    Button sendButton;
    /**
     * Single progress dialog shared by all requests; each request method replaces it with a new
     * one after enqueuing, and callbacks dismiss whichever instance the field holds at that
     * moment.
     */
    ProgressDialog progressDialog;
    /**
     * code and session come from preferences in onCreateView and are encrypted into every request
     * header; passwordHash is written only by verificationMotPass.
     */
    String code="",session="", passwordHash="";
    /**
     * Key pair taken once from RSA in onCreateView; the public key encrypts header values and the
     * private key decrypts the "EtatSession" response header.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * valeur, solde, numcompte and devisecompte come from the fragment arguments; rib stays empty
     * until a real account (position above 0) is picked in the spinner, and the send button checks
     * it.
     */
    String valeur="",solde="",numcompte="",devisecompte="",rib="";
    /**
     * Set together with rib on each spinner selection and forwarded under the "compte" key to the
     * SMS verification fragment.
     */
    String selectedAccount;
    /**
     * Backing list of the spinner adapter: index 0 is always the placeholder hint, and accounts
     * returned by getComptesList are appended after it.
     */
    List<listecompteitem> accountItems;
    Spinner accountSpinner;
    /**
     * Password prompt built in confirmer; held in a field so the prompt's own buttons can dismiss
     * it.
     */
    AlertDialog alertDialog;
    /**
     * Mobile number filled by getData; it stays empty until that response arrives with a usable
     * gsmClient value, and envoicode puts it into both its URL and its Parms header.
     */
    String portable="";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the form, wires the quantity watcher, the send button and the account spinner,
        // and starts the two background loads. The host activity must be a DashbordActivity,
        // because its toolbar is cast and modified here.
        View v = inflater.inflate(R.layout.souscription_sicav, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = sharedPreferences.getString("CodeAbonne", "");
        session=sharedPreferences.getString("IDSession", "");
        Toolbar toolbarDash = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView textTitle = toolbarDash.findViewById(R.id.title_toolbar);
        textTitle.setText("Souscription SICAVTANIT");
        accountItems=new ArrayList<>();
        valueText=v.findViewById(R.id.vldejour);
        accountLabel=v.findViewById(R.id.libellecompte);
        accountNumberText=v.findViewById(R.id.numcompte);
        balanceText=v.findViewById(R.id.solde);
        total=v.findViewById(R.id.total);

        quantityInput=v.findViewById(R.id.nbr);
        // Without arguments the value and account labels stay empty and valeur remains "", which
        // the quantity watcher then parses.
        Bundle bundle=getArguments();
        if (bundle != null) {
             valeur = bundle.getString("valeur");
             solde = bundle.getString("solde");
             numcompte = bundle.getString("compte");
             devisecompte = bundle.getString("devise");
            // Only the displayed copy swaps commas for dots; valeur itself keeps its original form
            // and is cleaned again wherever it is parsed.
            valueText.setText(valeur.replaceAll(",","."));
            // Balance and account labels append the currency, e.g. solde "120,500" with devise
            // "TND" shows "120,500 TND".
            String soldeP=solde + " " + devisecompte;
            String compte="Compte "+devisecompte;
            accountLabel.setText(compte);
            accountNumberText.setText(numcompte);
            balanceText.setText(soldeP);

        }

        // Only afterTextChanged does work; the total is recomputed from scratch on each edit
        // instead of being updated incrementally.
        quantityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips the currency and turns a decimal comma into a dot before parsing, e.g.
                // "10,5TND" becomes "10.5".
                Double prix=Double.parseDouble(valeur.replaceAll("TND","").replaceAll(",","."));
                // An empty field counts as quantity "0", so clearing the input shows a total of 0.
                String val= s.toString().matches("")?"0":s.toString();

                int qt;
                try {
                    // Text that is not a whole number or does not fit in an int (for example
                    // "99999999999") falls back to a quantity of 0 instead of throwing.
                    qt=Integer.parseInt(val);
                } catch (NumberFormatException e) {
                    qt=0;
                }
                // Rounds to at most three decimals and drops trailing zeros: price 10.5 with
                // quantity 3 gives 31.5, shown as "31.5 TND". The separator follows the device
                // locale, because DecimalFormat built from a pattern uses default symbols.
                String tot=new DecimalFormat("#.###").format(prix * qt);
                Log.i("fdfdf", "afterTextChanged: "+tot);
                total.setText(tot+" TND");
            }
        });

        // Fetched before any request is built, since every getHeaders and parseNetworkResponse
        // below relies on these fields.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();


        sendButton=v.findViewById(R.id.save);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs both a selected account (rib set by the spinner listener) and a
                // non-empty quantity; otherwise a message is shown and nothing is sent.
                if(rib.matches("") || quantityInput.getText().toString().matches("")){
                    showDialog("Veuillez saisir tous les informations");
                }
                else{
                    confirmer();
                }
            }
        });
        accountSpinner = v.findViewById(R.id.num);
        // The hint is inserted at index 0 before the accounts load so it keeps position 0, the
        // position the adapter disables and the selection listener ignores.
        accountItems.add(0,new listecompteitem("0","S\u00e9lectionner le Compte Postale \u00e0 d\u00e9biter","TND"));
        // Both loads are asynchronous; their responses arrive later on the main thread, after the
        // adapter below is already attached, so getComptesList can safely notify it.
        getComptesList();
        getData();
        ArrayAdapter<listecompteitem> itemsAdapter =new ArrayAdapter<listecompteitem>(getContext(),R.layout.spinner_item,accountItems)
        {


            // Position 0 is the placeholder, so it cannot be picked from the drop-down.
            @Override
            public boolean isEnabled(int position) {
                if(position == 0) {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Reuses the standard drop-down row and only recolours it: gray for the hint row,
                // black for real accounts.
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if(position == 0){
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                }
                else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        itemsAdapter.setDropDownViewResource(R.layout.spinner_item);
        accountSpinner.setAdapter(itemsAdapter);
        // The spinner reports position 0 right after the adapter is set; that call is filtered
        // out, so rib stays empty until the user chooses an account.
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listecompteitem item= (listecompteitem) parent.getItemAtPosition(position);
                item.getRib();
                item.getNum();
                // The value read through getDevise is what rib and selectedAccount both receive.
                String ribCompte=item.getDevise();
                if(position>0) {
                    rib=ribCompte;
                    selectedAccount=ribCompte;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        return v;
    }



    /**
     * Loads the customer's accounts and appends each current account to the spinner list, showing
     * a blocking progress dialog until the reply or an error arrives.
     */
    void getComptesList(){
        final String url = getResources().getString(R.string.url_server) + "resources/Client/listeComptes/" + code;
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The fragment may be detached by the time the reply arrives; returning
                        // early avoids using resources or showing dialogs without an activity.
                        if (getActivity() == null) return;
                        Log.i("hgh", "onResponse: "+response.toString());
                        progressDialog.dismiss();
                        // A reply without a "Comptes" key leaves the spinner with only its hint
                        // and shows no message.
                        if (response.has("Comptes")) {
                            try {
                                JSONArray comptes = response.getJSONArray("Comptes");

                                if (comptes.length() > 0) {
                                    for (int i = 0; i < comptes.length(); i++) {
                                        // Only entries whose TypeCompte is exactly "CC" are
                                        // offered; other account types are skipped.
                                        if (comptes.getJSONObject(i).getString("TypeCompte").matches("CC")) {
                                        // Label format is "CCP - <Rib> (<Devise>)", and the item
                                        // keeps NumeroCompte, this label and the Rib.
                                        String libelle="CCP - " + comptes.getJSONObject(i).getString("Rib") + " (" + comptes.getJSONObject(i).getString("Devise") + ")";
                                        listecompteitem item=new listecompteitem(comptes.getJSONObject(i).getString("NumeroCompte"),libelle,comptes.getJSONObject(i).getString("Rib"));
                                        accountItems.add(item);

                                        }
                                    }
                                }
                                ((ArrayAdapter<?>) accountSpinner.getAdapter()).notifyDataSetChanged();
                            } catch (JSONException e) {
                                showDialog(getResources().getString(R.string.error));
                                Log.i("fdf", "onResponse: "+e.getMessage());
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        if (error != null) {
                            // Connectivity-type failures get a plain connection message and the
                            // user stays on the form.
                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                showDialog("Veuillez v\u00e9rifier votre connexion internet");
                            }
                            else if (error.networkResponse != null) {
                                // A 408 status means session timeout and a 504 status means an
                                // expired session; both lead back to the login screen through
                                // their dialogs.
                                if (error.networkResponse.statusCode == 408) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueTimeout();
                                        }
                                    });
                                    return;
                                } else if (error.networkResponse.statusCode == 504) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;
                                } else if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")) {
                                    // The server reports session state in an encrypted
                                    // "EtatSession" header; any decrypted value other than exactly
                                    // "0" is treated as an expired session.
                                    if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                dialogueSession();
                                            }
                                        });
                                        return;
                                    }
                                }
                                // Any other HTTP failure uses the back-navigating dialog, leaving
                                // this screen. Failures with no network response and no
                                // connectivity type only close the progress dialog.
                                showDialogBack("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                            }
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Builds the authentication headers for this call; Volley asks for them when it
                // sends the request, so TimeStamp reflects the send time in milliseconds.
                HashMap<String, String>  headers = new HashMap<String, String>();
                String dateNow = String.valueOf(System.currentTimeMillis());
                String codecanal =getResources().getString(R.string.code_canal);
                String password =getResources().getString(R.string.password);
                String typecanal = getResources().getString(R.string.type_canal);
                String codeabonne =code;
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                // Subscriber code and session are encrypted outside the try block, so they are
                // always attempted even if a later encryption fails.
                String codeab= RSA.encryptRSAversion2(code,publicKey,privateKey);
                String idsess= RSA.encryptRSAversion2(session,publicKey,privateKey);
                String canal="";
                String typ="";
                String pass="";
                String timest="";
                String adrip="";
                String terminal="";
                String par="";

                // Encryptions run in this order; if one throws, it and every value after it stay
                // as empty strings in the headers.
                try {
                    typ = RSA.encryptRSAversion2(typecanal, publicKey, privateKey);
                    terminal = RSA.encryptRSAversion2(deviceId, publicKey, privateKey);
                    adrip = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    // Here Parms carries the encrypted subscriber code, whereas getData and
                    // verificationMotPass send an empty Parms.
                    par = RSA.encryptRSAversion2(codeabonne, publicKey, privateKey);
                    canal = RSA.encryptRSAversion2(codecanal, publicKey, privateKey);
                    pass = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    timest = RSA.encryptRSAversion2(dateNow, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control","no-cache");
                headers.put("CodeCanal", canal);
                headers.put("CodeAbonne", codeab);
                headers.put("password", pass);
                headers.put("IDSession", idsess);
                headers.put("AdresseIp", adrip);
                headers.put("TypeCanal", typ);
                headers.put("Parms", par);
                headers.put("TimeStamp", timest);
                headers.put("CodeTerminal", terminal);
                return headers;
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

               // Runs on Volley's worker thread before the listener, so the session dialog is
               // posted to the UI thread.
               String etatSession= RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);
               if(!etatSession.matches("0")){
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dialogueSession();
                        }
                    });
                    // Returning an error makes the error listener receive a bare VolleyError with
                    // no network response, so it only closes the progress dialog and no second
                    // message appears.
                    return Response.error(new VolleyError());
                }
                return super.parseNetworkResponse(response);
            }
        };
        // A 50-second timeout with zero retries means exactly one attempt.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);
        // Created after enqueuing; the reply is delivered later on the main thread, so the field
        // is already set when the callbacks dismiss it.
        progressDialog= new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }


    /**
     * Informational dialog whose OK button only closes it and leaves the form as it is.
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
     * The toolbar belongs to DashbordActivity, not to this fragment's view, so the title is
     * reapplied on every resume as well as in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbarDash = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView textTitle = toolbarDash.findViewById(R.id.title_toolbar);
        textTitle.setText("Souscription SICAVTANIT");
    }

    /**
     * Expired-session dialog: OK opens LoginActivity and finishes the current activity, so the
     * user cannot return to this form.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expir\u00e9");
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
     * Error dialog whose OK button triggers the activity's back handling instead of just closing.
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
     * Same navigation as dialogueSession, but with the timeout message used for HTTP 408.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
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
     * First step after the form check: shows the quantity and the total label in a confirm/cancel
     * dialog, and only Confirmer moves on to the password prompt.
     */
    public void confirmer(){
        String msg="Vous allez souscrire "+quantityInput.getText().toString()+" Actions \"SICAV TANIT\" avec un montant total de "+total.getText().toString();
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);


        builder.setPositiveButton("Confirmer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {



                // The password prompt uses a custom layout with its own confirm and cancel buttons
                // instead of dialog buttons, which is why they dismiss it through the alertDialog
                // field.
                AlertDialog.Builder alertD = new AlertDialog.Builder(getActivity());
                LayoutInflater.from(getContext());

                LayoutInflater inflater = ((LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE));
                View promptView = inflater.inflate(R.layout.prompt_identification,null);

                alertD.setView(promptView);
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
                // The login identifier stored in preferences is sent along with the typed password
                // for verification.
                final String id = sharedPreferences.getString("Identification", "");
                final EditText pass = promptView.findViewById(R.id.pass);
                Button btnconf = promptView.findViewById(R.id.confirm_btn);
                Button btncan = promptView.findViewById(R.id.cancel_btn);
                btnconf.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        // An empty password is ignored and the prompt stays open; otherwise the
                        // prompt closes before the verification request starts.
                        if(!pass.getText().toString().matches("")){
                            alertDialog.dismiss();
                            verificationMotPass(id,pass.getText().toString());

                        }
                    }
                });
                btncan.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                // Together with setCanceledOnTouchOutside, this leaves the two layout buttons as
                // the only way to close the prompt.
                alertD.setCancelable(false);
                alertDialog = alertD.create();
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);

            }
        });

        builder.setNegativeButton("Annuler",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();


    }


    /**
     * Checks the typed password with the server by sending its SHA-256 hash in the URL; an exact
     * "OK" message continues to envoicode, anything else stops the flow with a message.
     */
    public void verificationMotPass(String id, String  mdp){

        // getBytes uses the platform default charset, so the hash is taken over that encoding of
        // the password.
        byte[] input = mdp.getBytes();

        try {
            // If hashing throws, passwordHash keeps whatever value it held before (initially
            // empty) and the request is still sent.
            passwordHash = sha.encryptSHA(input, "SHA-256");
        } catch (Exception e) {
            e.printStackTrace();
        }



        // The identifier is URL-encoded but the hash is appended as returned by sha.encryptSHA.
        final String url = getResources().getString(R.string.url_server) + "resources/Client/verificationMotPasse/"+Uri.encode(id)+"/"+passwordHash;
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        StringRequest verificationRequest = new StringRequest(StringRequest.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();

                        Log.i("response", "onResponse: "+response);
                        JSONObject res = null;
                        try {
                            res = new JSONObject(response);
                            // Only a message exactly equal to "OK" counts as success; any other
                            // message is reported as a wrong password.
                            if (res.getString("message").matches("OK")) {

                                envoicode();

                            }
                            else {
                                showDialog("Veuillez v\u00e9rifier votre  mot de passe ");
                            }

                        }

                        catch (JSONException e) {
                            e.printStackTrace();
                            showDialog("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        // Unlike the other requests, this error handler does not check 408, 504 or
                        // EtatSession; every non-connectivity failure gets the same generic
                        // message.
                        if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                            showDialog("Veuillez v\u00e9rifier votre connexion internet");
                        }

                        else {

                            showDialog("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                        }


                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String>  headers = new HashMap<String, String>();
                String dateNow = String.valueOf(System.currentTimeMillis());
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String codecanal =getResources().getString(R.string.code_canal);
                String typecanal = getResources().getString(R.string.type_canal);
                String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String password =getResources().getString(R.string.password);

                String codeab= RSA.encryptRSAversion2(code,publicKey,privateKey);
                String idsess= RSA.encryptRSAversion2(session,publicKey,privateKey);
                String canal="";
                String typ="";
                String pass="";
                String timest="";
                String adrip="";
                String terminal="";

                try {
                    typ = RSA.encryptRSAversion2(typecanal, publicKey, privateKey);
                    terminal = RSA.encryptRSAversion2(deviceId, publicKey, privateKey);
                    adrip = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    RSA.encryptRSAversion2("", publicKey, privateKey);
                    canal = RSA.encryptRSAversion2(codecanal, publicKey, privateKey);
                    pass = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    timest = RSA.encryptRSAversion2(dateNow, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control","no-cache");
                headers.put("CodeCanal", canal);
                headers.put("CodeAbonne", codeab);
                headers.put("password", pass);
                headers.put("IDSession", idsess);
                headers.put("AdresseIp", adrip);
                headers.put("TypeCanal", typ);
                // No extra parameters are sent for this call, so Parms is an empty header.
                headers.put("Parms", "");
                headers.put("TimeStamp", timest);
                headers.put("CodeTerminal", terminal);
                return headers;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The response is only logged here; no session check is made before the listener
                // runs.
                Log.i("dssd", "parseNetworkResponse: "+response.headers.toString());
                return super.parseNetworkResponse(response);
            }
        };
        verificationRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(verificationRequest);
        // Uses the connexion text instead of the loading text shown by the other requests.
        progressDialog= new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * Asks the server to text a validation code to portable for this order; an "OK" reply adds the
     * SMS verification fragment with the order details.
     */
    public void envoicode(){
        // portable comes from getData; if that reply has not yet arrived or carried no usable
        // number, the path segment is empty.
        final String url = getResources().getString(R.string.url_server) + "resources/Abonne/envoieSMS/"+portable+"/ordreSouscription";
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        StringRequest smsRequest = new StringRequest(StringRequest.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        Log.i("sdds", "onResponse: "+response);

                        try {
                            JSONObject res = new JSONObject(response);
                            // Three outcomes are told apart by the exact message: "OK",
                            // "Error-SENDSMS" and anything else.
                            if (res.getString("message").matches("OK")) {


                                // Keys do not match their contents: "total" carries the unit value
                                // valeur, "rib" carries numcompte from the arguments, and "compte"
                                // carries the spinner selection.
                                Bundle bundle = new Bundle();
                                bundle.putString("nbr",quantityInput.getText().toString());
                                bundle.putString("total",valeur);
                                bundle.putString("rib",numcompte);

                                bundle.putString("compte",selectedAccount);
                                bundle.putString("devise",devisecompte);
                                Fragment verifSmsFragment = new verifSmsSouscription();
                                verifSmsFragment.setArguments(bundle);
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                // add keeps this form underneath the new fragment, and the
                                // back-stack entry lets back return to it.
                                transaction.add( R.id.fragment_container , verifSmsFragment, "Back");
                                transaction.addToBackStack("home");
                                transaction.commit();

                            }
                            else if (res.getString("message").matches("Error-SENDSMS")) {
                                showDialog("Erreur lors de l'envois de code SMS de validation. Veuillez v\u00e9rifier le n\u00b0 de t\u00e9l\u00e9phone ou r\u00e9essayez ult\u00e9rieurement. ");


                            }
                            else {
                                showDialog("Num\u00e9ro de t\u00e9l\u00e9phone existe d\u00e9ja ");
                            }

                        }

                        catch (JSONException e) {
                            e.printStackTrace();
                            // An unreadable reply here leaves the screen through the
                            // back-navigating dialog, unlike the password step, which stays.
                            showDialogBack(" Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        if (error != null) {
                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                showDialog("Veuillez v\u00e9rifier votre connexion internet");
                            } else if (error.networkResponse != null) {
                                if (error.networkResponse.statusCode == 408) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueTimeout();
                                        }
                                    });
                                } else if (error.networkResponse.statusCode == 504) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                } else {
                                    // A single combined condition: the header must exist and
                                    // decrypt to something other than "0" before the session
                                    // dialog is shown.
                                    if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                dialogueSession();
                                            }
                                        });
                                        return;
                                    }
                                    showDialogBack(" Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                                }
                            }
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String>  headers = new HashMap<String, String>();
                String dateNow = String.valueOf(System.currentTimeMillis());
                String codecanal =getResources().getString(R.string.code_canal);
                String password =getResources().getString(R.string.password);
                String typecanal = getResources().getString(R.string.type_canal);
                // Parameters are joined with a semicolon, e.g. portable "98123456" gives
                // "98123456;ordreSouscription" before encryption.
                String parms=portable+";ordreSouscription";

                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                String codeab= RSA.encryptRSAversion2(code,publicKey,privateKey);
                String idsess= RSA.encryptRSAversion2(session,publicKey,privateKey);
                String canal="";
                String typ="";
                String pass="";
                String timest="";
                String adrip="";
                String terminal="";
                String par="";

                try {
                    typ = RSA.encryptRSAversion2(typecanal, publicKey, privateKey);
                    terminal = RSA.encryptRSAversion2(deviceId, publicKey, privateKey);
                    adrip = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    par=RSA.encryptRSAversion2(parms,publicKey,privateKey);
                    canal = RSA.encryptRSAversion2(codecanal, publicKey, privateKey);
                    pass = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    timest = RSA.encryptRSAversion2(dateNow, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control","no-cache");
                headers.put("CodeCanal", canal);
                headers.put("CodeAbonne", codeab);
                headers.put("password", pass);
                headers.put("IDSession", idsess);
                headers.put("AdresseIp", adrip);
                headers.put("TypeCanal", typ);
                headers.put("Parms", par);
                headers.put("TimeStamp", timest);
                headers.put("CodeTerminal", terminal);
                return headers;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.i("fdfd", "parseNetworkResponse: "+response.headers.toString());
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("inscris", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.apply();
                editor.commit();


                // Parsing is left to StringRequest, so the listener gets the raw body and parses
                // it as JSON itself.
                return super.parseNetworkResponse(response);
            }
        };
        // Same single-attempt, 50-second policy as the other order steps.
        smsRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(smsRequest);
        progressDialog= new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);

        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }


    /**
     * Fetches the customer profile only to read the mobile number into portable for envoicode. It
     * creates no progress dialog of its own and relies on the one opened by getComptesList.
     */
    public void getData(){
        final String url = getResources().getString(R.string.url_server) + "resources/Client/detailsProfile/" + code;
        // Request a json response from the provided URL.
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) return;
                        Log.i("dffd", "onResponse: "+response);
                        try{

                            // The number is stored only when gsmClient is non-empty and not the
                            // literal text "null"; otherwise portable keeps its previous value.
                            if (!response.getString("gsmClient").equals("")&&!response.getString("gsmClient").matches("null")){
                                portable=response.getString("gsmClient");
                            }

                        }catch (JSONException e) {
                            // A missing gsmClient key lands here and shows the generic error
                            // dialog.
                            showDialog(getResources().getString(R.string.error));

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        if (error != null) {
                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                showDialog("Veuillez v\u00e9rifier votre connexion internet");
                            }
                            else if (error.networkResponse != null) {
                                if (error.networkResponse.statusCode == 408) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueTimeout();
                                        }
                                    });
                                    return;
                                } else if (error.networkResponse.statusCode == 504) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;
                                } else if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")) {
                                    if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                dialogueSession();
                                            }
                                        });
                                        return;
                                    }
                                }
                                // Other HTTP failures use the plain dialog, so the form stays open
                                // even though the number could not be loaded.
                                showDialog("Service temporairement indisponible. Veuillez ressayer ult\u00e9rieurement ");
                            }
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String>  headers = new HashMap<String, String>();
                String dateNow = String.valueOf(System.currentTimeMillis());
                String codecanal =getResources().getString(R.string.code_canal);
                String password =getResources().getString(R.string.password);
                String typecanal = getResources().getString(R.string.type_canal);
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                String codeab= RSA.encryptRSAversion2(code,publicKey,privateKey);
                String idsess= RSA.encryptRSAversion2(session,publicKey,privateKey);
                String canal="";
                String typ="";
                String pass="";
                String timest="";
                String adrip="";
                String terminal="";

                try {
                    typ = RSA.encryptRSAversion2(typecanal, publicKey, privateKey);
                    terminal = RSA.encryptRSAversion2(deviceId, publicKey, privateKey);
                    adrip = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    RSA.encryptRSAversion2("", publicKey, privateKey);
                    canal = RSA.encryptRSAversion2(codecanal, publicKey, privateKey);
                    pass = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    timest = RSA.encryptRSAversion2(dateNow, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control","no-cache");
                headers.put("CodeCanal", canal);
                headers.put("CodeAbonne", codeab);
                headers.put("password", pass);
                headers.put("IDSession", idsess);
                headers.put("AdresseIp", adrip);
                headers.put("TypeCanal", typ);
                // Parms is sent empty for the profile call, as in verificationMotPass.
                headers.put("Parms", "");
                headers.put("TimeStamp", timest);
                headers.put("CodeTerminal", terminal);
                return headers;
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.i("rlml", "parseNetworkResponse: "+response.headers.toString());
                // The session check dismisses whichever progress dialog the field holds at that
                // time, normally the one opened by getComptesList.
                String etatSession= RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);
                if(!etatSession.matches("0")){
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dialogueSession();
                        }
                    });
                    return Response.error(new VolleyError());
                }
                return super.parseNetworkResponse(response);
            }
        };
        // No retry policy is set here, so Volley's default timeout and retry count apply to this
        // request.
        requestQueue.add(request);
    }
}
