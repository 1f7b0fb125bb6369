/*
 * First step of an account-opening flow. The user picks one of four account types or a currency
 * (dollar or euro), and pressing Next sends a GET for the subscriber's accounts with RSA-encrypted
 * headers. If the JSON "message" is "OK", the OuvrirCompte fragment is stacked on top, and the
 * chosen compte, devise and c travel to it in a Bundle. The checkbox listeners write the fields
 * compte, devises and c, and the request callback reads them. An EtatSession response header is
 * decrypted with the private key, and any value other than "0" leads to a dialog that sends the
 * user back to LoginActivity.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.badoualy.stepperindicator.StepperIndicator;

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

public class PremierEtapeCreerCompteFragment extends Fragment {
    /**
     * Subscriber code and session id read from the "abonne" preferences in onCreateView; code ends
     * the request URL and both are encrypted into headers.
     */
    String code, session;
StepperIndicator indicator;
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * compte is the account label, devises the currency and c a one-character type code "1" to
     * "4"; all start empty and are copied into the Bundle for the next step.
     */
    String compte="";
    String devises="";
    String c="";

    /**
     * Created in getComptesList and dismissed by the response, error and parse callbacks, which
     * rely on it having been created first.
     */
    ProgressDialog progressDialog;
    /**
     * Built lazily on the first request and reused by later presses of Next; onDestroy stops it
     * and clears it.
     */
    RequestQueue requestQueue;
/**
 * These buttons act as one exclusive group because each listener unchecks the others by hand, not
 * through a RadioGroup.
 */
RadioButton radio1,radio2,radio3,radio4,dollar,euro;
Button suivant;
    /**
     * Two containers toggled by radio4: normal is hidden and anatounsi, the currency panel, is
     * shown.
     */
    LinearLayout normal,anatounsi;
@Override
public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                               Bundle savedInstanceState)
{
        View view = inflater.inflate(R.layout.ouvrir_compte_etape_1, container, false);
    view.setBackground(getResources().getDrawable(R.drawable.img_4));
    // The cast requires the host activity to be DashbordActivity, otherwise a ClassCastException
    // is thrown here.
    Toolbar toolbar =  ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
    TextView title=toolbar.findViewById(R.id.title_toolbar);
    title.setText("Ouvrir un compte");
radio1 = view.findViewById(R.id.radio_1);
    radio2 = view.findViewById(R.id.radio_2);
    radio3 = view.findViewById(R.id.radio_3);
    radio4 = view.findViewById(R.id.radio_4);

    dollar = view.findViewById(R.id.dollar);
    euro = view.findViewById(R.id.euro);
    suivant = view.findViewById(R.id.suivant);
    indicator = view.findViewById(R.id.indicator);
    // Five steps in the flow; this fragment shows the first one, index 0.
    indicator.setStepCount(5);
    indicator.setCurrentStep(0);
    SharedPreferences preferences = getActivity().
            getSharedPreferences("abonne", Context.MODE_PRIVATE);
    String type = preferences.getString("type", "");

    // Missing keys default to an empty string, so an absent code gives a URL ending in
    // "suiviCompte/".
    code = preferences.getString("CodeAbonne", "");
    session = preferences.getString("IDSession", "");
    String services = preferences.getString("services", "");

    String[] s;
    // The asterisk is escaped because split takes a regex; "A*B" gives ["A","B"], and an empty
    // string gives one empty element.
    s = services.split("\\*");

    for (int i = 0; i < s.length; i++) {

        if (s[i].matches("VIREMENT")) {
        }
    }

    // Keys are fetched once per view, then used to encrypt headers and to decrypt the EtatSession
    // header.
    publicKey = RSA.getPublicKey();
    privateKey = RSA.getPrivateKey();
    normal = view.findViewById(R.id.normal);
    anatounsi = view.findViewById(R.id.enatounsi);
    // Unchecking the other buttons re-enters their listeners with isChecked false, and those
    // listeners do nothing in that case, so the calls do not cascade.
    radio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                radio2.setChecked(false);
                radio3.setChecked(false);
                radio4.setChecked(false);
                // Type code "1"; clearing dollar and euro also leaves the currency panel without a
                // selection.
                compte = "COMPTE CCP";
                c = "1";
                dollar.setChecked(false);
                euro.setChecked(false);

            }
        }
    });
    radio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                radio1.setChecked(false);
                radio3.setChecked(false);
                radio4.setChecked(false);
                compte = "COMPTE EPARGNE";
                c = "2";
                dollar.setChecked(false);
                euro.setChecked(false);
            }

        }
    });
    radio3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                radio1.setChecked(false);
                radio2.setChecked(false);
                radio4.setChecked(false);
                compte = "COMPTE SICAV";
                dollar.setChecked(false);
                euro.setChecked(false);
                c = "3";
            }

        }
    });
    radio4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                radio1.setChecked(false);
                radio2.setChecked(false);
                radio3.setChecked(false);
                compte = "COMPTE Ena Tounsi";
                c = "4";
                // Only this listener switches the visible container, so the currency choices
                // become reachable once radio4 is checked.
                normal.setVisibility(View.GONE);
                anatounsi.setVisibility(View.VISIBLE);

            }
        }
    });
    // Choosing a currency implies the Ena Tounsi account: it sets c to "4" and compte itself, so
    // unchecking radio4 here does not lose the type.
    dollar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                radio1.setChecked(false);
                radio2.setChecked(false);
                radio3.setChecked(false);
                radio4.setChecked(false);
                euro.setChecked(false);
                devises = "DOLLAR";
                c = "4";
                compte = "COMPTE Ena Tounsi";
            }
        }


    });
    euro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                radio1.setChecked(false);
                radio2.setChecked(false);
                radio3.setChecked(false);
                radio4.setChecked(false);
                dollar.setChecked(false);
                // Same as dollar with "EURO"; the two currencies uncheck each other.
                devises = "EURO";
                c = "4";
                compte = "COMPTE Ena Tounsi";
            }
        }
    });

    // Validation order: nothing checked gives the "choose a type" dialog; c of "4" also needs a
    // currency; every other case loads the accounts. Example: radio4 checked with no currency
    // gives c = "4" with both unchecked, so the currency dialog is shown and no request is sent.
    suivant.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((radio1.isChecked() == false) && (radio2.isChecked() == false)
                    && (radio3.isChecked() == false) &&
                    (radio4.isChecked() == false) && (euro.isChecked() == false) &&
                    (dollar.isChecked() == false)) {
                showDialog("Merci de choisir le type de compte à ouvrir");
            }
            else if(c.matches("4")){
                if ((euro.isChecked() == false) && (dollar.isChecked() == false)) {
                    showDialog("Merci de choisir le devise ");
                }
                else
                    getComptesList();

            }


                else if(c.matches("3"))
                    getComptesList();

            else
                getComptesList();


        }
    });
    // The inflated layout with all listeners attached; each new view re-reads the preferences and
    // resets the selection fields only through user clicks.
    return view;
}
@Override
public void onResume() {
    super.onResume();
    // Resets the shared toolbar title when this fragment is shown again, for example after the
    // next step is popped from the back stack.
    Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
    TextView title = toolbar.findViewById(R.id.title_toolbar);
    title.setText("Ouvrir un compte");
}

@Override
public void onDestroy() {
    // Stopping the queue keeps queued requests from starting after the fragment is gone, and
    // nulling it lets a later request build a fresh one.
    if (requestQueue != null) {
        requestQueue.stop();
        requestQueue = null;
    }
    super.onDestroy();
}

    /**
     * Plain message dialog whose OK button only closes it.
     */
    public void showDialog(String m) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(m);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }
    /**
     * Sends the accounts request and shows a non-cancelable loading dialog until a callback
     * dismisses it; only an "OK" message moves the flow forward.
     */
    void getComptesList() {

        // Base server URL from resources, then the fixed path, then the subscriber code.
        String url = getResources().getString(R.string.url_server) + "resources/Client/suiviCompte/" + code;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The callback may arrive after the fragment is detached; getActivity() is
                        // then null and every dialog or transaction below would fail.
                        if (getActivity() == null) return;

                        Log.i("ddf", "onResponse: " + response.toString());
                        progressDialog.dismiss();
                        try {
                            // matches needs the whole string to equal "OK" (no regex characters),
                            // so "ok" or "OK." falls to the else branch.
                            if ((response.getString("message")).matches("OK")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("compte", compte);
                                bundle.putString("devise", devises);
                                bundle.putString("c", c);
                                Fragment fragment = new OuvrirCompte();
                                fragment.setArguments(bundle);
                                FragmentManager manager = getFragmentManager();
                                FragmentTransaction transaction = manager.beginTransaction();
                                // add rather than replace keeps this fragment underneath; with the
                                // "home" back-stack entry, Back pops the new step and returns
                                // here.
                                transaction.add(R.id.fragment_container, fragment, "Back");
                                transaction.addToBackStack("home");
                                transaction.commit();

                            } else {
                                // Any other server message is shown, and its OK button calls
                                // onBackPressed to leave this step.
                                showDialogBack(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            // A response without a "message" key lands here and gets the generic
                            // unavailable-service dialog.
                            e.printStackTrace();
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }
                        Log.i("dffd", "onResponse: " + response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // A connection-type error shows its own dialog only. Otherwise, with a network
                // response, a status-based dialog below is shown, or else the unavailable-service
                // dialog.
                progressDialog.dismiss();
                if (error != null) {
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    if (error.networkResponse != null) {
                        // Status 408 leads to the timeout dialog and 504 to the session-expired
                        // dialog; both then return to LoginActivity.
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
                            if (error.networkResponse.headers.containsKey("EtatSession")) {
                                // The header value is decrypted with the private key; anything
                                // other than "0" is treated as an expired session.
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

                        // Reached for any other status, including headers without EtatSession or
                        // with EtatSession "0".
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            @Override
            public Map< String, String > getHeaders() throws AuthFailureError {
                Map< String, String> params = new HashMap<String, String>();
                String timestamp = String.valueOf(System.currentTimeMillis());
                PublicKey pubkey = publicKey;
                PrivateKey privatekey = privateKey;

                String abonne = code;
                String Adress = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + Adress);
                String canal = getResources().getString(R.string.code_canal);
                String type_canal = getResources().getString(R.string.type_canal);
                // Per-device identifier from the Android secure settings, sent encrypted as
                // CodeTerminal.
                String code_terminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String password = getResources().getString(R.string.password);
                String canal_chiffre = "";
                String ipadd_chiffre = "";
                String type_canal_chiffre = "";
                String code_abonne_chiffre = "";
                String password_chiffre = "";
                String code_terminal_chiffre = "";
                String IdSession = "";
                String time_chiffre = "";
                // These two encryptions sit outside the try, so an exception from them leaves
                // getHeaders instead of being caught below.
                String abonne_chiffre = RSA.encryptRSAversion2(code, pubkey, privatekey);
                IdSession = RSA.encryptRSAversion2(session, pubkey, privatekey);

                // Every header value is RSA-encrypted; a failure leaves the remaining values empty
                try {
                    type_canal_chiffre = RSA.encryptRSAversion2(type_canal, pubkey, privatekey);
                    code_terminal_chiffre = RSA.encryptRSAversion2(code_terminal, pubkey, privatekey);
                    ipadd_chiffre = RSA.encryptRSAversion2(Adress, pubkey, privatekey);
                    code_abonne_chiffre = RSA.encryptRSAversion2(abonne, pubkey, privatekey);
                    canal_chiffre = RSA.encryptRSAversion2(canal, pubkey, privatekey);
                    password_chiffre = RSA.encryptRSAversion2(password, pubkey, privatekey);
                    time_chiffre = RSA.encryptRSAversion2(timestamp, pubkey, privatekey);

                } catch (Exception es) {
                    es.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");

                params.put("CodeCanal", canal_chiffre);

                params.put("CodeAbonne", abonne_chiffre);

                params.put("password", password_chiffre);
                params.put("IDSession", IdSession);
                params.put("AdresseIp", ipadd_chiffre);
                params.put("TypeCanal", type_canal_chiffre);
                params.put("Parms", code_abonne_chiffre);
                params.put("TimeStamp", time_chiffre);
                params.put("CodeTerminal", code_terminal_chiffre);
                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.i("rlml", "parseNetworkResponse: " + response.headers.toString());
                String etat = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);
                // A state other than "0" turns a successful reply into an error. The empty
                // VolleyError has no networkResponse, so onErrorResponse shows nothing more and
                // the session dialog appears only once.
                if (!etat.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    return Response.error(new VolleyError());

                }

                // State "0": Volley's default parsing turns the body into the JSONObject passed to
                // onResponse.
                return super.parseNetworkResponse(response);
            }
        };


        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        requestQueue.add(request);
        // The dialog is created after the request is queued; this method and the delivered
        // callbacks run on the main thread, so the field is set before onResponse or
        // onErrorResponse can use it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so Next cannot be pressed again while the request is pending.
        progressDialog.setCancelable(false);
        progressDialog.show();


    }
    /**
     * Session-expired dialog; OK opens LoginActivity and finishes the host activity, so Back does
     * not return to the dashboard.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expirée. Veuillez se reconnecter");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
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
     * Shows a server message; OK behaves like the Back key and leaves this step.
     */
    public void showDialogBack(String m) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(m);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().onBackPressed();

                    }
                });
        builder.show();
    }
    /**
     * Same flow as dialogueSession with a timeout message; used for HTTP 408.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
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
