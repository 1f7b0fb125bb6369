/*
 * A screen inside DashbordActivity where a subscriber picks an account type, types an account
 * number, and asks the server for the status of that account's import. onCreateView reads the
 * subscriber code and session id from preferences, sets up the type spinner, and swaps the account
 * field's input rules whenever the type changes. The send button checks the type and length, then
 * calls SuiviCompte. SuiviCompte sends a GET request with per-field RSA-processed headers, shows a
 * blocking progress dialog, and routes each reply either to the response text or to one of the
 * dialog helpers. Session, timeout and invalid-session replies send the user back to
 * LoginActivity.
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
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.Places;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class SuiviImporterCompteFragment extends Fragment {
    /**
     * Subscriber code read from preferences in onCreateView. It is used in the URL, the CodeAbonne
     * header and the Parms header.
     */
    String code;
    EditText compte;
    /**
     * nature holds the title of the last real spinner choice. It stays "" until a row other than
     * the hint is picked, and the send button checks for that empty value. session is the stored
     * IDSession.
     */
    String nature = "", session;
    Button envoyer;
    TextView reponse;
    /**
     * Assigned in SuiviCompte each time a request is sent. Both response listeners and
     * parseNetworkResponse dismiss it.
     */
    ProgressDialog progressDialog;
    Button clear;
    Spinner type;
    ArrayList natureList;
    /**
     * The key pair comes from RSA in onCreateView. Both keys are passed to every header
     * encryption, and pr alone decrypts the EtatSession header.
     */
    PrivateKey pr;
    PublicKey pk;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View itemView = inflater.inflate(R.layout.suivi_importer_compte_fragment, container, false);
        itemView.setBackground(getResources().getDrawable(R.drawable.img_4));

        // Casts the host to DashbordActivity, so this fragment can only run inside that activity.
        // It reuses that activity's toolbar and retitles it.
        final Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView titleToolbar = toolbar.findViewById(R.id.title_toolbar);
        titleToolbar.setText("Suivi Importer compte");
        ImageView logo = toolbar.findViewById(R.id.logo);

        ImageView menu = toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer = toolbar.findViewById(R.id.filtrer);

        // Both values fall back to "" when missing, so an absent code or session is still sent as
        // an empty value rather than failing here.
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        pk = RSA.getPublicKey();
        pr = RSA.getPrivateKey();
        code = sharedPrefs.getString("CodeAbonne", "");
        session = sharedPrefs.getString("IDSession", "");


        Log.i("fddf", "onCreateView: " + code);


        compte = itemView.findViewById(R.id.num);
        envoyer = itemView.findViewById(R.id.envoyer);
        reponse = itemView.findViewById(R.id.response);
        clear = itemView.findViewById(R.id.clear);

        /**Ajout spinner*/
        type = itemView.findViewById(R.id.type);
        // Row 0 acts as a hint. Rows 1 to 4 are real types, and the row position, not the id,
        // chooses the input rules below.
        natureList = new ArrayList<>();
        natureList.add(0, new Places("0", "Type de compte"));
        natureList.add(1, new Places("1", "CCP"));
        natureList.add(2, new Places("2", "CEP"));
        natureList.add(3, new Places("3", "SICAV"));
        natureList.add(4, new Places("3", "Ena Tounsi"));

        ArrayAdapter<Places> typeAdapter = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, natureList) {
            // Returning false for position 0 keeps the hint row in the list but makes it
            // unpickable, so a later choice can never reset nature to the hint text.
            @Override
            public boolean isEnabled(int position) {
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

        typeAdapter.setDropDownViewResource(R.layout.spinner_item);
        type.setAdapter(typeAdapter);

        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Runs once when the adapter is set, with position 0. In that case the text turns gray
            // and nothing else changes, so nature stays "".
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places natureItem = (Places) parent.getItemAtPosition(position);
                natureItem.getId();
                String title = natureItem.getTitle();
                parent.getSelectedItemPosition();
                // getSelectedView is the closed spinner's own row. It is painted gray here and
                // repainted black only when a real type is chosen.
                TextView textv = (TextView) type.getSelectedView();

                textv.setTextColor(Color.GRAY);

                if (position > 0) {
                    // Position 3 is the SICAV row. Every other real row, including position 4,
                    // gets the numeric 20-character rules.
                    if (position == 3) {
                        compte.setInputType(InputType.TYPE_CLASS_TEXT);
                        InputFilter lengthFilter = new InputFilter.LengthFilter(11);
                        // Accepts an edit only if every inserted character is a letter, digit or
                        // space. Otherwise the whole chunk is dropped: pasting "AB-12" inserts
                        // nothing, while an empty source (a deletion) passes.
                        InputFilter filter = new InputFilter() {
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                if (source.equals("")) {
                                    return source;
                                }
                                if (source.toString().matches("[a-zA-Z0-9 ]+")) {
                                    return source;
                                }
                                return "";
                            }
                        };
                        // setFilters replaces the filter pair set by any earlier choice. Text
                        // already in the field is not re-filtered, so switching types keeps what
                        // was typed.
                        compte.setFilters(new InputFilter[]{lengthFilter, filter});
                    } else {

                        // Shows a numeric keyboard. The digit-only filter below still rejects any
                        // decimal separator the keyboard offers.
                        compte.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        InputFilter lengthFilter = new InputFilter.LengthFilter(20);
                        // Same all-or-nothing rule as above, but digits only. For example, typing
                        // "12.5" in one edit is rejected as a whole.
                        InputFilter filter = new InputFilter() {
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                if (source.equals("")) {
                                    return source;
                                }
                                if (source.toString().matches("[0-9]+")) {
                                    return source;
                                }
                                return "";
                            }
                        };

                        compte.setFilters(new InputFilter[]{lengthFilter, filter});

                    }
                    textv.setTextColor(Color.BLACK);
                    // The title string, not the id, drives validation at send time. Only the exact
                    // title "SICAV" gets the 11-character rule.
                    nature = title;

                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the field and the result. The chosen type and nature remain, so a
                // new number can be sent at once.
                compte.setText("");
                reponse.setText("");
            }
        });

        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order. A missing type or empty number shows the generic message,
                // and a wrong length shows showDialogCompte. For example, a CCP number of 19
                // digits fails the length check for non-SICAV types, so no request is sent.
                if (nature.matches("")) {
                    showDialog("Veuillez saisir tous les informations");
                } else if (compte.getText().toString().matches("")) {
                    showDialog("Veuillez saisir tous les informations");
                } else if (nature.matches("SICAV") && (compte.getText().toString().length() > 11 || compte.getText().toString().length() < 11)) {
                    showDialogCompte();

                } else if (!nature.matches("SICAV") && (compte.getText().toString().length() > 20 || compte.getText().toString().length() < 20)) {
                    showDialogCompte();
                } else {
                    SuiviCompte();

                }

            }
        });
        // Hides toolbar actions that belong to other screens while this one is shown.
        filtrer.setVisibility(View.GONE);
        menu.setVisibility(View.GONE);
        return itemView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the toolbar title when returning to this screen, since other fragments share
        // the same toolbar.
        final Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView texttollbar = toolbar.findViewById(R.id.title_toolbar);
        texttollbar.setText(("Suivi Importer compte"));
    }

    public void SuiviCompte() {
        // URL is url_server + "resources/Compte/suiviImportCompte/" + code + "/" + the account
        // number; the code is used unencoded and the account number is percent-encoded.
        String url = getResources().getString(R.string.url_server) + "resources/Compte/suiviImportCompte/" + code + "/" + Uri.encode(compte.getText().toString());
        // Uses the shared queue from LoginActivity, so this request goes through the same queue as
        // the app's other calls.
        RequestQueue requestQue = LoginActivity.getRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The fragment may have been detached while the request was in flight. Without
                // this check, getActivity-based calls below would fail.
                if (getActivity() == null) return;
                Log.i("fdfd", "onResponse: " + response);
                // Dismissed before parsing, so a reply that is not JSON or has no "message" still
                // closes the dialog; it logs, shows the service-unavailable dialog and leaves the
                // previous text in place.
                progressDialog.dismiss();
                JSONObject obj = null;
                try {
                    obj = new JSONObject(response);
                    String msge_ = obj.getString("message");
                    // The status "ENCOURS" is replaced by a French sentence, and any other message
                    // is shown exactly as the server sent it.
                    if (msge_.matches("ENCOURS")) {
                        reponse.setText("Votre demande d'importation est en cours de traitement.");

                    } else {
                        reponse.setText(obj.getString("message"));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both listeners begin with this guard, so nothing is shown when the fragment is
                // gone.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                // An error that is none of the three connection types and has no networkResponse
                // only closes the progress dialog. One example is the bare VolleyError returned
                // from parseNetworkResponse, whose session dialog is already showing.
                if (error != null) {
                    // Connection errors get only this dialog, even when they also carry a
                    // networkResponse.
                    if ((error instanceof NetworkError) || (error instanceof AuthFailureError) || (error instanceof NoConnectionError)) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }

                    else if (error.networkResponse != null) {//ERROR_RESPONSE STATUSCODE

                        // 408 shows the timeout dialog and 504 shows the session dialog, and both
                        // lead back to LoginActivity. Any other error with a networkResponse
                        // shows the generic unavailable dialog below instead.
                        if (error.networkResponse.statusCode == 408) {//TIME_OUT
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        } else {
                            if (error.networkResponse.statusCode == 504) {//SESSION
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;
                            } else {
                                // Any other status with an EtatSession header that does not
                                // decrypt to "0" is treated as an expired session, matching the
                                // check in parseNetworkResponse.
                                if (error.networkResponse.headers != null) {
                                    if (error.networkResponse.headers.containsKey("EtatSession")) {
                                        if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), pr).matches("0")) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    dialogueSession();
                                                }
                                            });
                                            return;

                                        }
                                    }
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
                // Each call builds a fresh map, so the timestamp reflects when Volley asks for the
                // headers, not when SuiviCompte ran.
                Map<String, String> headers = new HashMap<String, String>();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String codeCanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String typeCanal = getResources().getString(R.string.type_canal);
                // Parms joins the subscriber code and the account number with ";", for example
                // code;account. This lets the server check them against the URL path.
                String parms = code + ";" + compte.getText().toString();
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String CodeTerminal = "";
                // ANDROID_ID identifies the device for this app and user. It is sent as
                // CodeTerminal.
                CodeTerminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                // These two calls sit outside the try, so a failure here propagates out of
                // getHeaders instead of being swallowed.
                String code_ = RSA.encryptRSAversion2(code, pk, pr);
                String session_ = RSA.encryptRSAversion2(session, pk, pr);
                String pwd = "";
                String ip_ = "";
                String codeTerminal = "";
                String paramss = "";
                String codeCanal_ = "";
                String typeCanal_ = "";
                String encryptedTimeStamp = "";


                // The calls run in sequence, and each target starts as "". If one throws, it and
                // every later value stay empty. For example, a failure on the IP leaves ip_,
                // paramss, codeCanal_, pwd and the timestamp empty, while typeCanal_ and
                // codeTerminal are already set.
                try {
                    typeCanal_ = RSA.encryptRSAversion2(typeCanal, pk, pr);
                    codeTerminal = RSA.encryptRSAversion2(CodeTerminal, pk, pr);
                    ip_ = RSA.encryptRSAversion2(ip, pk, pr);
                    paramss = RSA.encryptRSAversion2(parms, pk, pr);
                    codeCanal_ = RSA.encryptRSAversion2(codeCanal, pk, pr);
                    pwd = RSA.encryptRSAversion2(password, pk, pr);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timestamp, pk, pr);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Every header is sent even when its value is empty. Apart from these two fixed
                // ones, each value is the output of encryptRSAversion2.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", codeCanal_);
                headers.put("CodeAbonne", code_);
                headers.put("password", pwd);
                headers.put("IDSession", session_);
                headers.put("AdresseIp", ip_);
                headers.put("TypeCanal", typeCanal_);
                headers.put("Parms", paramss);
                headers.put("TimeStamp", encryptedTimeStamp);
                headers.put("CodeTerminal", codeTerminal);

                return headers;
            }

            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley calls this before either listener, so a session rejection is caught even
                // on a 2xx reply that onResponse would otherwise display.
                if (response.headers != null) {
                    Log.i("rlml", "parseNetworkResponse: " + response.headers.toString());

                    if (response.headers.containsKey("EtatSession")) {

                        String EtatSession_ = response.headers.get("EtatSession");
                        // EtatSession is decrypted with the private key, and any value other than
                        // "0" means the session is no longer valid. The reply then goes to the
                        // error listener, not onResponse.
                        String etatSession = RSA.decryptRSAversion2(EtatSession_, pr);
                        if (!etatSession.matches("0")) {
                            progressDialog.dismiss();
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return Response.error(new VolleyError());
                        }
                    }
                }
                // With no header or a "0" session state, the default StringRequest parsing builds
                // the string passed to onResponse.
                return super.parseNetworkResponse(response);
            }
        };

        // The request is queued before the progress dialog is created. Volley posts listener
        // callbacks to the main thread, so they run only after this method has shown the dialog.
        requestQue.add(stringRequest);

        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading)); // Setting Message
        // Non-cancelable, so the user cannot dismiss it. It closes only through one of the
        // response paths.
        progressDialog.setCancelable(false);
        progressDialog.show(); // Display Progress Dialog

    }

    /**
     * A single OK button that just closes the dialog. The screen's state is left as it was.
     */
    public void showDialog(String message) {
        final IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.show();
    }

    /**
     * OK opens LoginActivity and finishes the host activity, so the dashboard is not left on the
     * back stack behind the login screen.
     */
    public void dialogueSession() {
        final IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expirée. Veuillez se reconnecter");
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
     * Same navigation as dialogueSession, with a timeout message. It is used only for status 408.
     */
    public void dialogueTimeout() {
        final IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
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

    // Method to display simple Alert Dialog
    public void showDialogCompte() {
        // The lengths listed in this message must match the 11- and 20-character checks in the
        // send button and the length filters set in the spinner listener.
        final IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setTitle("Numéro de compte invalide");
        builder.setMessage("Veuillez vérifier le numéro de compte saisie.\n Compte SICAV : 11 chiffres\n Autres types de comptes : 20 chiffres");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

}
