/*
 * Shows a form for adding a payment beneficiary, either national (a bank picked from a server-fed
 * spinner plus a 20-character RIB) or international (bank name, IBAN and BIC). On creation it
 * reads the subscriber code and session id from the "abonne" preferences and starts two GET
 * requests: one fills the bank spinner, the other stores the client's mobile number in portable.
 * Submitting validates the form, asks for the password in a dialog, then chains
 * verificationMotPass, envoicode and finally a transaction that adds verifSMSBenificaireFragment
 * with the form values as arguments. All requests share one lazily built Volley queue and send
 * RSA-encrypted headers built from the same fields. Status 408, status 504 and a decrypted
 * EtatSession header other than "0" lead to dialogs that send the user back to LoginActivity.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import model.Places;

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
 * Host activity must be DashbordActivity, because onCreateView and onResume cast getActivity() to
 * it to reach the shared toolbar.
 */
public class BeneficaireFragment extends Fragment {
    /**
     * Two radio buttons kept mutually exclusive by their own listeners rather than by a
     * RadioGroup, so each listener must uncheck the other one.
     */
    RadioButton international, national;
    /**
     * Shared by the request methods: getListe, envoicode and verificationMotPass each replace it
     * right after queuing, and the response and error listeners dismiss whichever dialog the field
     * holds at that moment.
     */
    ProgressDialog progressDialog;
    /**
     * Password prompt, kept as a field so the confirm and cancel listeners, which are created
     * before builder.create(), can dismiss it later.
     */
    AlertDialog alertDialog;
    /**
     * Containers for the national and international inputs; only one is made visible at a time by
     * the radio listeners.
     */
    LinearLayout inter_bloque, nat_bloque;
    EditText iban, rib, bic, bank, libelle;
    Button submit;
    /**
     * code comes from preferences, portable is filled by getData, passwordHash by
     * verificationMotPass and bnq by the spinner. typebf starts as "NATIONAL" to match the radio
     * button checked in onCreateView, and the submit checks and the "Type" argument depend on it.
     */
    String code = "", portable = "", passwordHash = "", bnq = "", typebf = "NATIONAL";
    /**
     * Key pair from RSA, used to encrypt every header value and to decrypt the EtatSession header
     * in responses.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * Session id from preferences, encrypted into the IDSession header of every request.
     */
    String session = "";
    Spinner banque;
    /**
     * Backing list of the spinner adapter. Index 0 holds the hint entry, so spinner position i
     * always matches list index i.
     */
    List<Places> banqueList;
    /**
     * Created on first use by getRequestQueue and stopped and cleared in onDestroy.
     */
    RequestQueue requestQueue;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so all setup
     * happens in onCreateView.
     */
    public BeneficaireFragment() {

    }

    /**
     * Inflates the form and wires its widgets, then starts the bank-list and profile requests. It
     * sets up the spinner adapter with a disabled hint row and attaches the submit handler that
     * validates input and opens the password prompt.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.benificaires_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        // Must run before getData, whose URL is built from code at call time. The header builders
        // also read code and session when Volley sends each request.
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = prefs.getString("CodeAbonne", "");
        session = prefs.getString("IDSession", "");


        // The toolbar belongs to the activity, so the fragment reaches it through the cast host to
        // set its own title.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        banqueList = new ArrayList<>();
        banque = view.findViewById(R.id.banque);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Ajouter un Bénéficiaire");

        // Keys are fetched before any request is queued, because every getHeaders and
        // parseNetworkResponse below uses them.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        rib = view.findViewById(R.id.rib);
        bic = view.findViewById(R.id.bic);
        bank = view.findViewById(R.id.nombanque);
        iban = view.findViewById(R.id.iban);
        libelle = view.findViewById(R.id.libelle);

        inter_bloque = view.findViewById(R.id.international_bloque);
        nat_bloque = view.findViewById(R.id.national_bloque);

        national = view.findViewById(R.id.radio_national);
        // National is checked before the listeners are attached, so no callback runs here. The
        // visibility of the two blocks at start therefore comes from the layout.
        national.setChecked(true);
        international = view.findViewById(R.id.radio_international);


        // When one button becomes checked, the other is unchecked and the blocks are swapped. The
        // uncheck makes the other listener fire with isChecked false, which it ignores, so the two
        // listeners never loop.
        national.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    typebf ="NATIONAL";
                    international.setChecked(false);
                    national.setChecked(true);
                    inter_bloque.setVisibility(View.GONE);
                    nat_bloque.setVisibility(View.VISIBLE);

                }
            }
        });

        international.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    typebf ="INTERNATIONAL";
                    national.setChecked(false);
                    international.setChecked(true);
                    nat_bloque.setVisibility(View.GONE);
                    inter_bloque.setVisibility(View.VISIBLE);

                }
            }
        });

        // Both calls only queue asynchronous requests. Volley delivers responses on the main
        // thread, which is busy with this method, so the hint added next is always at index 0
        // before any bank is appended.
        getListe();
        getData();

        // Hint row: disabled in the drop-down by isEnabled and drawn grey, so the user cannot pick
        // it as a bank.
        banqueList.add(0, new Places("0", "Sélectionner la banque"));
        // Anonymous ArrayAdapter over banqueList itself, so rows appended by getListe appear once
        // it calls notifyDataSetChanged.
        ArrayAdapter<Places> banqueAdapter = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, banqueList) {

            @Override
            public boolean isEnabled(int position) {
                // Returning false for position 0 makes the hint row unselectable in the drop-down
                // list.
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The cast assumes the root view of spinner_item is a TextView; position 0 is
                // greyed and every other row black.
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }


        };
        banqueAdapter.setDropDownViewResource(R.layout.spinner_item);
        banque.setAdapter(banqueAdapter);

        // The spinner first reports position 0, the hint, when it is shown. That leaves bnq empty
        // and the text grey until a real bank is chosen.
        banque.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // getTitle of Places returns the bank's "nom" from the server, so bnq holds the
                // name, not the code.
                String selectedItemText = ((Places) adapterView.getItemAtPosition(i)).getTitle();
                adapterView.getSelectedItemPosition();

                ((TextView) banque.getSelectedView()).setTextColor(Color.GRAY);//Change selected text color
                // Only real banks (index 1 and up) turn the text black and set bnq. Choosing the
                // hint again is impossible because it is disabled, so bnq keeps its last bank.
                if (i > 0) {

                    ((TextView) banque.getSelectedView()).setTextColor(Color.BLACK);

                    // Used by the empty-field check on submit and sent as the "bnq" argument to
                    // the next fragment.
                    bnq = selectedItemText;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        submit = view.findViewById(R.id.submit);

        // Checks run in order and the first failure shows its dialog and stops. For example,
        // national with bank and label filled but RIB "12345" passes the first test and fails the
        // length test, since 5 < 20.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // matches("") is a regex of the empty pattern, so it is true only for an empty
                // string. A field holding a single space therefore counts as filled.
                if (typebf.matches("NATIONAL") && (bnq.matches("") || rib.getText().toString().matches("") || libelle.getText().toString().matches(""))) {
                    showDialog(getResources().getString(R.string.required));
                } else if (typebf.matches("NATIONAL") && rib.length()<20) {
                    // rib.length() counts the characters in the field, so any 20 characters pass
                    // this check.
                    showDialog("RIB doit être composer de 20 chiffre");
                } else if (typebf.matches("INTERNATIONAL") && (bank.getText().toString().matches("") || iban.getText().toString().matches("") || bic.getText().toString().matches("") || libelle.getText().toString().matches(""))) {
                    // International needs bank name, IBAN, BIC and label; the national fields are
                    // not checked in this branch.
                    showDialog(getResources().getString(R.string.required));
                } else if (typebf.matches("INTERNATIONAL") && bic.getText().toString().length()<8) {
                    // BIC must have at least 8 characters, for example "ABCDEFGH" passes and
                    // "ABCDEFG" fails. There is no upper bound here.
                    showDialog("BIC doit être composer minimum de 8 charactère");
                } else {

                    // All checks passed: build a password prompt whose confirm button starts the
                    // verificationMotPass, envoicode and SMS screen chain.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater.from(getContext());

                    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View promptView = layoutInflater.inflate(R.layout.prompt_identification, null);
                    builder.setView(promptView);
                    SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
                    // The login identifier saved in "abonne" preferences; verificationMotPass
                    // URL-encodes it into the path.
                    String id = prefs.getString("Identification", "");
                    EditText pass = promptView.findViewById(R.id.pass);

                    Button confirm = promptView.findViewById(R.id.confirm_btn);
                    Button cancel = promptView.findViewById(R.id.cancel_btn);

                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // An empty password is ignored and the prompt stays open.
                            if (!pass.getText().toString().matches("")) {

                                // The prompt is closed before the request so it is not left under
                                // the progress dialog that verificationMotPass shows.
                                alertDialog.dismiss();

                                verificationMotPass(id, pass.getText().toString());
                            }

                        }
                    });

                    // Cancel only closes the prompt; nothing is sent and the form keeps its
                    // values.
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();

                        }
                    });

                    // With both flags off, back presses and outside touches cannot close the
                    // prompt, so only confirm or cancel does.
                    builder.setCancelable(false);


                    // alertDialog must be assigned before the listeners can be clicked, which
                    // holds because they only run after show().
                    alertDialog = builder.create();


                    alertDialog.show();
                    alertDialog.setCanceledOnTouchOutside(false);
                }
            }
        });
        return view;
    }

    /**
     * Simple message dialog whose OK button just closes it; the user stays on the form.
     */
    public void showDialog(String mesg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(mesg);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.show();
    }

    /**
     * The toolbar is owned by the activity, so the title is set again on each resume in case
     * another screen changed it.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Ajouter un Bénéficiaire");
    }

    /**
     * Stopping the queue halts its dispatcher threads. Clearing the field makes getRequestQueue
     * build a new queue if a request is ever made again.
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
     * Built from the application context so the queue does not hold a reference to the activity.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext().getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Same as showDialog, but OK also triggers the activity's back navigation, leaving this
     * screen.
     */
    public void showDialogBack(String mesg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(mesg);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                getActivity().onBackPressed();
            }
        });
        builder.show();
    }

    /**
     * Expired-session dialog. OK starts LoginActivity and finishes the current activity, so the
     * user cannot go back into the dashboard.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");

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
     * Same flow as dialogueSession with a timeout message; the error listeners use it for HTTP
     * 408.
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
     * Loads the list of banks and appends each one to banqueList after the hint row, then
     * refreshes the spinner.
     */
    void getListe() {

        // These locals shadow the fields of the same names. The anonymous getHeaders below
        // captures them, so this request is signed with the values read here.
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        String code = prefs.getString("CodeAbonne", "");

        String session = prefs.getString("IDSession", "");

        String url = getResources().getString(R.string.url_server) + "resources/Virement/banque";

        RequestQueue queue = getRequestQueue();

        JsonObjectRequest requete = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        // A response can arrive after the fragment is detached; returning early
                        // avoids touching a null activity and resources.
                        if (getActivity() == null) return;
                        Log.i("hgh", "onResponse: " + response.toString());

                        // The progress dialog is assigned after queue.add, but delivery happens
                        // later on the main thread, so the field is already set when this runs.
                        progressDialog.dismiss();

                        // length() counts the object's keys, so an empty object leaves the spinner
                        // with only the hint. A non-empty object without "Banques" throws and
                        // shows the error dialog.
                        int lenght = response.length();


                        if (lenght > 0) {

                            try {
                                JSONArray json = response.getJSONArray("Banques");

                                for (int i = 0; i < json.length(); i++) {

                                    // Each array entry gives code and nom, for example
                                    // {"code":"1","nom":"A"} becomes Places("1","A") at the next
                                    // index after the hint.
                                    banqueList.add(new Places(json.getJSONObject(i).getString("code"), json.getJSONObject(i).getString("nom")));
                                }
                                ((ArrayAdapter<?>) banque.getAdapter()).notifyDataSetChanged();

                            } catch (JSONException e) {
                                showDialog(getResources().getString(R.string.error));
                                Log.i("sddssd", "onResponse: " + e.getMessage());
                            }

                        }


                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                // Same detached-fragment guard as onResponse; without it getActivity() below would
                // be null.
                if (getActivity() == null) return;

                progressDialog.dismiss();

                if (error != null) {

                    // Connectivity and auth errors are handled first, because they often carry no
                    // network response to inspect.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {

                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    // When the error has no network response and is not one of the types above,
                    // the handler only dismisses the progress dialog and shows nothing.
                    if (error.networkResponse != null) {

                        // 408 is treated as a server-side session timeout and sends the user to
                        // login.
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
                        } else {

                            // For any other status, a decrypted EtatSession other than "0" also
                            // means the session is no longer valid.
                            if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;
                            }

                        }

                        // Reached only for statuses other than 408 and 504 whose EtatSession is
                        // missing or "0".
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }

                }


            }


        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                String timestamp = String.valueOf(System.currentTimeMillis());

                String codecanal = "";
                String codeAbonne = "";
                String password = "";
                String IDSession = "";
                String AdresseIp = "";
                String TypeCanal = "";
                String TimeStamp = "";
                String CodeTerminal = "";

                String codecanals = getResources().getString(R.string.code_canal);
                String passwords = getResources().getString(R.string.password);
                String TypeCanals = getResources().getString(R.string.type_canal);
                String AdresseIps = LoginActivity.getLocalIpAddress();

                String CodeTerminals = android.provider.Settings.Secure.getString(getContext().getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);


                // These two are encrypted outside the try block, so an unchecked exception here is
                // not caught by it.
                codeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                IDSession = RSA.encryptRSAversion2(session, publicKey, privateKey);

                try {


                    TypeCanal = RSA.encryptRSAversion2(TypeCanals, publicKey, privateKey);

                    CodeTerminal = RSA.encryptRSAversion2(CodeTerminals, publicKey, privateKey);
                    AdresseIp = RSA.encryptRSAversion2(AdresseIps, publicKey, privateKey);
                    RSA.encryptRSAversion2("", publicKey, privateKey);
                    codecanal = RSA.encryptRSAversion2(codecanals, publicKey, privateKey);
                    password = RSA.encryptRSAversion2(passwords, publicKey, privateKey);
                    TimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                // This endpoint takes no parameters, so Parms is sent as an empty, unencrypted
                // string.
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codecanal);
                params.put("CodeAbonne", codeAbonne);
                params.put("password", password);
                params.put("IDSession", IDSession);
                params.put("AdresseIp", AdresseIp);
                params.put("TypeCanal", TypeCanal);
                params.put("Parms", "");
                params.put("TimeStamp", TimeStamp);
                params.put("CodeTerminal", CodeTerminal);
                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String etatSessionCrypte = response.headers.get("EtatSession");
                String mResponseEtatSession = RSA.decryptRSAversion2(etatSessionCrypte, privateKey);

                if (!mResponseEtatSession.matches("0")) {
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

        // 50000 ms timeout with 0 retries: the request is sent once and fails after 50 seconds
        // without an answer.
        requete.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add that request to the queue
        queue.add(requete);

        // Not cancelable, so the user waits until a listener dismisses it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Asks the server to send an SMS code to the portable number. On "OK" it adds the verification
     * fragment carrying every form value, and the "Type" argument tells it which of them apply.
     */
    public void envoicode() {

        // portable is the number getData stored. If it was never set, the path segment is empty,
        // for example ".../envoieSMS//beneficiaire".
        String url = getResources().getString(R.string.url_server) + "resources/Abonne/envoieSMS/" + portable + "/beneficiaire";

        RequestQueue queue = getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return;

                        progressDialog.dismiss();

                        Log.i("sdds", "onResponse: " + response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // The message decides the outcome: "OK" moves on, "Error-SENDSMS"
                            // reports a send failure and any other value is shown as a number that
                            // already exists.
                            if (jsonObject.getString("message").matches("OK")) {

                                Fragment someFragment = new verifSMSBenificaireFragment();

                                Bundle arguments = new Bundle();
                                // Both national and international values are passed whatever
                                // typebf is; fields of the other type are sent as they stand,
                                // possibly empty.
                                arguments.putString("idcl", code);
                                arguments.putString("NomBank", bank.getText().toString());
                                arguments.putString("bnq", bnq);
                                arguments.putString("BicBank", bic.getText().toString());
                                arguments.putString("IBAN", iban.getText().toString());
                                arguments.putString("Rib", rib.getText().toString());
                                arguments.putString("Libele", libelle.getText().toString());
                                arguments.putString("Type", typebf);


                                someFragment.setArguments(arguments);

                                // Checked again right before the transaction, since the code above
                                // does not need the activity and this is the point where a null
                                // activity would throw.
                                if (getActivity() == null) {
                                    return;
                                }
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                // add keeps this fragment under the new one, and the back-stack
                                // entry lets back navigation return to the form.
                                // commitAllowingStateLoss avoids an exception if the response
                                // arrives after the activity saved its state.
                                transaction.add(R.id.fragment_container, someFragment, "Back");
                                transaction.addToBackStack("home");
                                transaction.commitAllowingStateLoss();
                            } else if (jsonObject.getString("message").matches("Error-SENDSMS")) {

                                showDialog("Erreur lors de l'envois de code SMS de validation. Veuillez vérifier le n° de téléphone ou réessayez ultérieurement. ");

                            } else {
                                // Any message other than "OK" or "Error-SENDSMS" ends here.
                                showDialog("Numéro de téléphone existe déja ");

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // An unreadable body leaves the screen through showDialogBack rather
                            // than keeping the form open.
                            showDialogBack(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();

                if (error != null) {

                    // Same branching as the other error listeners, but the final fallback uses
                    // showDialogBack, so an unexplained failure leaves the form.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {

                        showDialog("Veuillez vérifier votre connexion internet");
                    } else {

                        if (error.networkResponse != null && error.networkResponse.statusCode == 408) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                        } else {


                            if (error.networkResponse != null && error.networkResponse.statusCode == 504) {

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                            } else {

                                // Here presence is tested with get(...) != null instead of
                                // containsKey, so a key mapped to null also skips the session
                                // check.
                                if (error.networkResponse != null && error.networkResponse.headers != null && error.networkResponse.headers.get("EtatSession") != null && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {


                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                    return;
                                }

                                showDialogBack(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                            }
                        }
                    }
                }


            }


        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                String timestamp = String.valueOf(System.currentTimeMillis());

                String codecanal = "";
                String codeAbonne = "";
                String password = "";
                String IDSession = "";
                String AdresseIp = "";
                String TypeCanal = "";
                String Parms = "";
                String TimeStamp = "";
                String CodeTerminal = "";

                String codecanals = getResources().getString(R.string.code_canal);
                String passwords = getResources().getString(R.string.password);
                String TypeCanals = getResources().getString(R.string.type_canal);
                // Parms joins the number and a fixed tag with a semicolon, for example portable
                // "123" gives "123;beneficiaire", which is then encrypted like the other values.
                String Parmss = portable + ";" + "beneficiaire";
                String AdresseIps = LoginActivity.getLocalIpAddress();


                String CodeTerminals = android.provider.Settings.Secure.getString(getContext().getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);

                codeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                IDSession = RSA.encryptRSAversion2(session, publicKey, privateKey);

                try {


                    TypeCanal = RSA.encryptRSAversion2(TypeCanals, publicKey, privateKey);

                    CodeTerminal = RSA.encryptRSAversion2(CodeTerminals, publicKey, privateKey);
                    AdresseIp = RSA.encryptRSAversion2(AdresseIps, publicKey, privateKey);
                    Parms = RSA.encryptRSAversion2(Parmss, publicKey, privateKey);
                    codecanal = RSA.encryptRSAversion2(codecanals, publicKey, privateKey);
                    password = RSA.encryptRSAversion2(passwords, publicKey, privateKey);
                    TimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codecanal);
                params.put("CodeAbonne", codeAbonne);
                params.put("password", password);
                params.put("IDSession", IDSession);
                params.put("AdresseIp", AdresseIp);
                params.put("TypeCanal", TypeCanal);
                params.put("Parms", Parms);
                params.put("TimeStamp", TimeStamp);
                params.put("CodeTerminal", CodeTerminal);

                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                SharedPreferences prefs = getContext().getSharedPreferences("inscris", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.apply();
                editor.commit();

                return super.parseNetworkResponse(response);

            }
        };

        // Same single-attempt policy as getListe: one send, 50 second timeout.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);

        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();


    }

    /**
     * Checks the password against the server before any SMS is sent. The SHA-256 hash of the input
     * goes in the URL path and an "OK" message calls envoicode.
     */
    public void verificationMotPass(String ident, String pas) {

        // getBytes() uses the platform default charset, which is UTF-8 on Android, so the hash
        // depends on that encoding.
        byte[] defaultBytes = pas.getBytes();

        try {
            // If hashing throws, passwordHash keeps its previous value, "" on the first attempt,
            // and the request is still sent.
            passwordHash = sha.encryptSHA(defaultBytes, "SHA-256");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the identifier is URL-encoded, for example "a b" becomes "a%20b"; the hash is
        // inserted as sha.encryptSHA returned it.
        String url = getResources().getString(R.string.url_server) + "resources/Client/verificationMotPasse/" + Uri.encode(ident) + "/" + passwordHash;

        RequestQueue queue = getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return;

                        progressDialog.dismiss();
                        Log.i("response", "onResponse: " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            if (jsonObject.getString("message").matches("OK")) {

                                envoicode();
                            } else {
                                // On failure the server's own "responsetext" is shown, and a
                                // missing key falls into the catch below.
                                showDialog(jsonObject.getString("responsetext"));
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
                        return;
                    }

                    NetworkResponse error_rep = error.networkResponse;

                    if (error_rep != null) {

                        if (error_rep.statusCode == 408) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        } else if (error_rep.statusCode == 504) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        } else {

                            if (error_rep.headers != null && error_rep.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {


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
                HashMap<String, String> params = new HashMap<String, String>();
                // This timestamp is in seconds, not milliseconds as in the other header builders:
                // 5999 ms gives "5", since toSeconds truncates.
                String timestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

                String codecanal = "";
                String codeAbonne = "";
                String password = "";
                String IDSession = "";
                String AdresseIp = "";
                String TypeCanal = "";
                String Parms = "";
                String TimeStamp = "";
                String CodeTerminal = "";


                // For this endpoint Parms is the subscriber code itself.
                String Parmss = code;
                String AdresseIps = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + AdresseIps);
                String codecanals = getResources().getString(R.string.code_canal);
                String TypeCanals = getResources().getString(R.string.type_canal);
                String passwords = getResources().getString(R.string.password);
                // CodeTerminal is the encryption of an empty string here, whereas the other
                // builders read ANDROID_ID.
                String CodeTerminals = "";

                codeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                IDSession = RSA.encryptRSAversion2(session, publicKey, privateKey);

                try {


                    TypeCanal = RSA.encryptRSAversion2(TypeCanals, publicKey, privateKey);

                    CodeTerminal = RSA.encryptRSAversion2(CodeTerminals, publicKey, privateKey);
                    AdresseIp = RSA.encryptRSAversion2(AdresseIps, publicKey, privateKey);
                    Parms = RSA.encryptRSAversion2(Parmss, publicKey, privateKey);
                    codecanal = RSA.encryptRSAversion2(codecanals, publicKey, privateKey);
                    password = RSA.encryptRSAversion2(passwords, publicKey, privateKey);
                    TimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codecanal);
                params.put("CodeAbonne", codeAbonne);
                params.put("password", password);
                params.put("IDSession", IDSession);
                params.put("AdresseIp", AdresseIp);
                params.put("TypeCanal", TypeCanal);
                params.put("Parms", Parms);
                params.put("TimeStamp", TimeStamp);
                params.put("CodeTerminal", CodeTerminal);


                return params;


            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                return super.parseNetworkResponse(response);

            }
        };

        sr.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);

        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        // Uses the "connexion" message instead of "loading" while the password is checked.
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Fetches the client profile and keeps only gsmClient, which envoicode later needs. It shows
     * no progress dialog of its own.
     */
    public void getData() {

        // The URL uses the code field, which onCreateView fills before calling this method.
        String url = getResources().getString(R.string.url_server) + "resources/Client/detailsProfile/" + code;

        RequestQueue queue = getRequestQueue();

        JsonObjectRequest requete = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        if (getActivity() == null) return;
                        try {


                            // getString returns "null" for a JSON null value, so both checks are
                            // needed. In either case portable stays "".
                            if (!response.getString("gsmClient").equals("") && !response.getString("gsmClient").matches("null")) {

                                portable = response.getString("gsmClient");

                            }


                        } catch (JSONException e) {
                            // Also reached when gsmClient is missing from the profile.
                            showDialog(getResources().getString(R.string.error));
                        }

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                if (getActivity() == null) return;

                if (error != null) {

                    // Error handling matches getListe, except that no progress dialog is dismissed
                    // because this request does not show one.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {

                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    NetworkResponse error_rep = error.networkResponse;

                    if (error_rep != null) {

                        if (error_rep.statusCode == 408) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        } else if (error_rep.statusCode == 504) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        } else {

                            if (error_rep.headers != null && error_rep.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {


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
                HashMap<String, String> params = new HashMap<>();
                // Milliseconds here, matching getListe and envoicode.
                String timestamp = String.valueOf(System.currentTimeMillis());

                String codecanal = "";
                String codeAbonne = "";
                String password = "";
                String IDSession = "";
                String AdresseIp = "";
                String TypeCanal = "";
                String TimeStamp = "";
                String CodeTerminal = "";

                String codecanals = getResources().getString(R.string.code_canal);
                String passwords = getResources().getString(R.string.password);
                String TypeCanals = getResources().getString(R.string.type_canal);
                String AdresseIps = LoginActivity.getLocalIpAddress();

                String CodeTerminals = android.provider.Settings.Secure.getString(getContext().getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);


                codeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                IDSession = RSA.encryptRSAversion2(session, publicKey, privateKey);

                try {


                    TypeCanal = RSA.encryptRSAversion2(TypeCanals, publicKey, privateKey);

                    CodeTerminal = RSA.encryptRSAversion2(CodeTerminals, publicKey, privateKey);
                    AdresseIp = RSA.encryptRSAversion2(AdresseIps, publicKey, privateKey);
                    RSA.encryptRSAversion2("", publicKey, privateKey);
                    codecanal = RSA.encryptRSAversion2(codecanals, publicKey, privateKey);
                    password = RSA.encryptRSAversion2(passwords, publicKey, privateKey);
                    TimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codecanal);
                params.put("CodeAbonne", codeAbonne);
                params.put("password", password);
                params.put("IDSession", IDSession);
                params.put("AdresseIp", AdresseIp);
                params.put("TypeCanal", TypeCanal);
                // The profile endpoint takes its argument in the URL path, so Parms is left empty.
                params.put("Parms", "");
                params.put("TimeStamp", TimeStamp);
                params.put("CodeTerminal", CodeTerminal);
                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Same session check as getListe. The progressDialog dismissed here is whichever
                // one is current, at first the one getListe created.
                String etatSessionCrypte = response.headers.get("EtatSession");
                String mResponseEtatSession = RSA.decryptRSAversion2(etatSessionCrypte, privateKey);

                if (!mResponseEtatSession.matches("0")) {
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

        // One attempt with a 50 second timeout, like the other requests.
        requete.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add that request to the queue
        queue.add(requete);


    }
}
