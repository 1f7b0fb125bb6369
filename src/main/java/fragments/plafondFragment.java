/*
 * Lets the user view and change the DAB, internet and TPE limits of one card, whose number,
 * current limits and remaining amounts arrive in the fragment arguments. onCreateView fills the
 * screen and wires its buttons. The envoyer button opens a password prompt, and
 * verificationMotPass sends the hashed password to the server. Only an "OK" reply leads to the
 * envoyer method, which POSTs the new limits. Both requests carry the same set of RSA-encrypted
 * headers, built from the CodeAbonne and IDSession values stored in the "abonne" preferences. The
 * progressDialog and alertDialog fields are shared between the method that opens each dialog and
 * the callbacks that later close it.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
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
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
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
import tn.poste.myposte.sha;

public class plafondFragment  extends Fragment {
    /**
     * Replaced by a new instance each time a request is sent; the response and error callbacks
     * dismiss whichever instance the field holds at that moment.
     */
    ProgressDialog progressDialog;
    Button  envoyer,modifierdab,modifierinternet,modifiertpe;
    EditText plafondDab,plafondInternet,plafondTpe;
    /**
     * Assigned when the password prompt is built, before its buttons can be clicked, so the
     * confirm and cancel listeners can dismiss it through this field.
     */
    AlertDialog alertDialog;
    String plafonttpe="",plafondinternet="";
    /**
     * passwordHash is filled by verificationMotPass; code and session come from preferences and
     * are encrypted into the CodeAbonne and IDSession headers; num is the card number sent in the
     * POST body.
     */
    String passwordHash = "",code,session, num ="";
    PrivateKey privateKey;
    LinearLayout linearinternet,lineartpe;
    TextView messageinternet,messagetpe;
    PublicKey publicKey;
    ImageView logo;
    String  plafonddab ="";
    /**
     * Remaining amounts per channel (DAB, internet, TPE), shown only as text and never sent back.
     */
    String rested="",restet="",restei="";
    TextView restedab,resteinternet,restetpe,soldedab,soldeinternet,soldetpe;
    /**
     * Whole-number forms of the three limits; they seed the edit fields and are restored when the
     * user confirms the reset dialog.
     */
    String plafondDabShort="",plafondInternetShort="",plafondTpeShort="";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.plafond_carte_fragment, container, false);
        // Preferences must already hold CodeAbonne and IDSession; when a key is absent, the value
        // falls back to an empty string, which is then still encrypted and sent.
        SharedPreferences preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        code = preferences.getString("CodeAbonne", "");
        session = preferences.getString("IDSession", "");
        // The cast requires the host activity to be DashbordActivity; any other host throws
        // ClassCastException here and again in onResume.
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        view.setBackground(((DashbordActivity)getActivity()).getResources().getDrawable(R.drawable.img_4));
        ((TextView) toolbar.findViewById(R.id.title_toolbar)).setText("Changement de plafond");
        logo = toolbar.findViewById(R.id.logo);
        logo.setImageDrawable(getResources().getDrawable(R.drawable .clear));
        logo.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        logo.setVisibility(View.VISIBLE);
        linearinternet = view.findViewById(R.id.linearinternet);
        lineartpe = view.findViewById(R.id.lineartpe);
        messageinternet = view.findViewById(R.id.messageinternet);
        messagetpe = view.findViewById(R.id.messagetpe);
        plafondDab = view.findViewById(R.id.plafondDab);
        plafondInternet = view.findViewById(R.id.plafondInternet);
        plafondTpe = view.findViewById(R.id.plafondTpe);
        restedab = view.findViewById(R.id.restedab);
        restetpe = view.findViewById(R.id.restetpe);
        resteinternet = view.findViewById(R.id.resteinternet);
        modifierdab = view.findViewById(R.id.modifierdab);
        modifierinternet = view.findViewById(R.id.modifierinternet);
        modifiertpe = view.findViewById(R.id.modifiertpe);
        envoyer = view.findViewById(R.id.envoyer);
        soldedab = view.findViewById(R.id.soldedab);
        soldeinternet = view.findViewById(R.id.soldeinternet);
        soldetpe = view.findViewById(R.id.soldetpe);
        // The arguments must be present and carry "num", "plafond1".."plafond3" and
        // "reste1".."reste3"; a missing limit key yields null, and the matches calls below then
        // throw.
        Bundle bundle = getArguments();
        num = bundle.getString("num");
        plafonddab = bundle.getString("plafond1");
        plafondinternet = bundle.getString("plafond2");
        plafonttpe = bundle.getString("plafond3");
        // matches works as a whole-string regex, so only an exactly empty or exactly "0" internet
        // limit hides that channel's edit controls and shows its message instead.
        if (plafondinternet.matches("")||plafondinternet.matches("0"))
        {
            modifierinternet.setVisibility(View.GONE);
            linearinternet.setVisibility(View.GONE);
            resteinternet.setVisibility(View.GONE);
            messageinternet.setVisibility(View.VISIBLE);
        }
        if (plafonttpe.matches("")||plafonttpe.matches("0"))
        {
            modifiertpe.setVisibility(View.GONE);
            lineartpe.setVisibility(View.GONE);
            restetpe.setVisibility(View.GONE);
            messagetpe.setVisibility(View.VISIBLE);
        }
        // Strings longer than three characters are cut at the first dot and stripped of commas.
        // For example, "1,500.000" splits to "1,500" and becomes "1500", while "500" is kept as
        // is.
        if (plafonddab.length()>3)
             plafondDabShort =plafonddab.split("\\.")[0].replaceAll(",","");
        else
            plafondDabShort =plafonddab;
        if (plafondinternet.length()>3)
            plafondInternetShort =plafondinternet.split("\\.")[0].replaceAll(",","");
        else
            plafondInternetShort =plafondinternet;
        if (plafonttpe.length()>3)
            plafondTpeShort =plafonttpe.split("\\.")[0].replaceAll(",","");
        else
            plafondTpeShort =plafonttpe;
        // The extra dot removal only changes short values of three characters or fewer, which
        // skipped the split above.
        plafondDab.setText(plafondDabShort.replace(".",""));
        plafondInternet.setText(plafondInternetShort.replace(".",""));
        plafondTpe.setText(plafondTpeShort.replace(".",""));
        rested = bundle.getString("reste1");
        restei = bundle.getString("reste2");
        restet = bundle.getString("reste3");
        // The toolbar logo acts as a reset button. After confirmation, it puts back the original
        // short limits, hides the three edit fields and shows the modify buttons again.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
                builder.setMessage("Vous souhaitez vraiment réinitialiser les modification des comptes ?");
                builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        plafondDab.setText(plafondDabShort.replace(".",""));
                        plafondInternet.setText(plafondInternetShort.replace(".",""));
                        plafondTpe.setText(plafondTpeShort.replace(".",""));
                        modifierdab.setVisibility(View.VISIBLE);
                        plafondDab.setVisibility(View.GONE);
                        modifierinternet.setVisibility(View.VISIBLE);
                        plafondInternet.setVisibility(View.GONE);
                        modifiertpe.setVisibility(View.VISIBLE);
                        plafondTpe.setVisibility(View.GONE);
                    }
                });
                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
        // Labels show the raw argument strings, including separators, unlike the shortened values
        // used in the edit fields.
        String s1= "Plafond : "+plafonddab+" TND";
        String s2= "Plafond : "+plafondinternet+" TND";
        String s3= "Plafond : "+plafonttpe+" TND";
        String r1= "Reste : "+rested+" TND";
        String r2= "Reste : "+restei+" TND";
        String r3= "Reste : "+restet+" TND";
        soldedab.setText(s1);
        soldeinternet.setText(s2);
        soldetpe.setText(s3);
        restedab.setText(r1);
        resteinternet.setText(r2);
        restetpe.setText(r3);
        // Each modify button swaps itself for its edit field, so a field becomes visible only
        // after its button is pressed.
        modifierdab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modifierdab.setVisibility(View.GONE);
                plafondDab.setVisibility(View.VISIBLE);
            }
        });
        modifierinternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modifierinternet.setVisibility(View.GONE);
                plafondInternet.setVisibility(View.VISIBLE);
            }
        });
        modifiertpe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modifiertpe.setVisibility(View.GONE);
                plafondTpe.setVisibility(View.VISIBLE);
            }
        });
        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The warning appears only when all three fields are empty; if any one holds text,
                // the password prompt opens.
                if (plafondDab.getText().toString().matches("")&&
                        plafondInternet.getText().toString().matches("")&&plafondTpe.getText().toString().matches("")) {
                    showDialog("Veuillez saisir tous les informations");
                }
                else
                {AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    // This overwrites the inflater from the line above with the one from the
                    // activity's system service, and the prompt is inflated with it.
                    inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    final View dialogView = inflater.inflate(R.layout.prompt_identification, null);

                    dialogBuilder.setView(dialogView);
                   // Identification is read from preferences each time the button is pressed and
                   // passed on to the password check.
                   String   identification = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE).getString("Identification", "");

                    final EditText pass = dialogView.findViewById(R.id.pass);
                    final Button confirm_btn = dialogView.findViewById(R.id.confirm_btn);
                    final Button cancel_btn = dialogView.findViewById(R.id.cancel_btn);

                    confirm_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // An empty password leaves the prompt open and does nothing; otherwise
                            // the prompt closes before the check request is sent.
                            if (!pass.getText().toString().matches("")) {

                                alertDialog.dismiss();
                                verificationMotPass(identification, pass.getText().toString());

                            }
                        }
                    });
                    cancel_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                // The prompt cannot be dismissed by back or an outside touch, so it closes only
                // through its two buttons.
                dialogBuilder.setCancelable(false);
                alertDialog = dialogBuilder.create();
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);
            }

        }
    });

        return view;
    }
    /**
     * Shows a message with an OK button that only closes the dialog, leaving the user on this
     * screen.
     */
    public void showDialog(String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Used after a successful change. Pressing OK calls the activity's onBackPressed, which leaves
     * this screen.
     */
    public void showDialogBack(String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getActivity().onBackPressed();
            }
        });
        builder.show();
    }
    /**
     * Builds the JSON body for the plafondCarte endpoint with action "PLAFOND", the card number
     * and the three limits; pin and gsm are sent empty. It queues a POST and then shows a blocking
     * progress dialog.
     */
    public  void envoyer(String internet,String tpe,String dab)
    {String url = getResources().getString(R.string.url_server) + "resources/Carte/plafondCarte";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("idcl",code);
            jsonBody.put("numCarte",num);
            jsonBody.put("action","PLAFOND");
            jsonBody.put("plafondDab",dab);
            jsonBody.put("plafondInternet",internet);
            jsonBody.put("plafondTpe",tpe);
            jsonBody.put("pin","");
            jsonBody.put("gsm","");


        } catch (JSONException e) {
            // A put failure is only logged, and the request is still sent with whatever keys were
            // added before it.
            e.printStackTrace();
        }
        Log.i("fddf", "onClick");
        final String requestBody = jsonBody.toString();
        // Uses the request queue obtained from LoginActivity rather than creating a new one for
        // this call.
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        // The JSON argument is null, so the body comes entirely from the getBody override below.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // If the fragment has been detached before the reply arrives, the callback returns
                // early, since getResources and the dialogs need an attached activity.
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse: " + response.toString());
                progressDialog.dismiss();
                try {
                    // Only a message of exactly "OK" closes the screen through showDialogBack; any
                    // other message shows the server's responsetext and keeps the user here.
                    if (response.getString("message").matches("OK")) {
                        showDialogBack(response.getString("responsetext"));
                    } else
                        showDialog(response.getString("responsetext"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply missing "message" or "responsetext" ends up here and shows the
                    // generic error string.
                    showDialog(getResources().getString(R.string.error));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Log.d("VolleyError", error.toString());
                showDialog(getResources().getString(R.string.error));
            }
        }) {
            @Override

            public Map<String, String> getHeaders() throws AuthFailureError {
                String codeCanal, typeCanal, parms, password, codeTerminal;
                HashMap<String, String> map = new HashMap<String, String>();
                // The timestamp is taken when Volley asks for the headers, in milliseconds since
                // the epoch, and is encrypted like every other header value.
                String timeStamp= String.valueOf(System.currentTimeMillis());
                 String adresseip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+adresseip);
                codeCanal = getResources().getString(R.string.code_canal);
                typeCanal= getResources().getString(R.string.type_canal);
                // CodeTerminal is the device's ANDROID_ID from secure settings.
                codeTerminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                parms= "";
                password = getResources().getString(R.string.password);
                // Header values are sent RSA-encrypted; after a failure the remaining ones stay empty
                String code_rsa = RSA.encryptRSAversion2(code,publicKey,privateKey);
                String typecanalrsa="";
                String codeTerminalrsa="";
                String passwordrsa ="";
                String adresseipRSA ="";
                String parmsRSA="";
                String idsRSA = RSA.encryptRSAversion2(session,publicKey,privateKey);
                String codeCanalrsa="";
                String timeStampRSA="";
                try {
                    typecanalrsa = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    codeTerminalrsa = RSA.encryptRSAversion2(codeTerminal, publicKey, privateKey);
                    adresseipRSA = RSA.encryptRSAversion2(adresseip, publicKey, privateKey);
                    parmsRSA = RSA.encryptRSAversion2(parms, publicKey, privateKey);
                    codeCanalrsa = RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    passwordrsa = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    timeStampRSA = RSA.encryptRSAversion2(timeStamp,publicKey,privateKey);


                } catch (Exception e) {
                    e.printStackTrace();
                }
                map.put("Content-Type", "application/json");
                map.put("cache-control", "no-cache");
                map.put("CodeCanal",codeCanalrsa);
                map.put("CodeAbonne",code_rsa);
                map.put("password",passwordrsa);
                map.put("IDSession",idsRSA);
                map.put("AdresseIp",adresseipRSA);
                map.put("TypeCanal",typecanalrsa);
                map.put("Parms",parmsRSA);
                map.put("TimeStamp",timeStampRSA);
                map.put("CodeTerminal",codeTerminalrsa);

                return map;
            }

            @Override
            public byte[] getBody() {
                try {
                    // The stored JSON string is sent as UTF-8 bytes; the null branch cannot occur
                    // here because requestBody is always assigned from toString.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

        };
        requestQueue.add(jsonObjectRequest);
        // The progress dialog is created after the request is queued. It is not cancelable, so it
        // stays up until one of the callbacks dismisses it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The toolbar belongs to the activity, so the title is set again each time this fragment
     * resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((TextView) ((Toolbar)((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord)).findViewById(R.id.title_toolbar)).setText("Changement de plafond");

    }

    /**
     * Checks the entered password before any limit change. It hashes the password, sends a GET
     * with the identification and the hash, and calls envoyer only when the reply's message is
     * "OK".
     */
    public void verificationMotPass(String identification, String password) {
        // getBytes with no charset uses the platform default encoding for the bytes that are
        // hashed.
        byte[] passwordByte = password.getBytes();

        try {
            // If hashing throws, passwordHash keeps its previous value (initially an empty
            // string), and that value is placed in the URL.
            passwordHash = sha.encryptSHA(passwordByte, "SHA-256");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The identification is URI-encoded because it forms a path segment; the hash is appended
        // unchanged as the last segment.
        String url = getResources().getString(R.string.url_server) + "resources/Client/verificationMotPasse/" + Uri.encode(identification) + "/" + passwordHash;
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                // This closes the "connexion" progress dialog. On success, envoyer then opens its
                // own dialog, so the two never overlap.
                progressDialog.dismiss();
                Log.i("response", "onResponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String message = jsonObject.getString("message");
                    if (message.matches("OK")) {
                        String internet ,tpe,dab;
                        // Empty fields are sent as "0". A field still hidden behind its modify
                        // button still holds the shortened original value, so it is sent as is.
                        if (plafondInternet.getText().toString().matches(""))
                            internet = "0";
                        else
                           internet = plafondInternet.getText().toString();
                        if (plafondTpe.getText().toString().matches(""))
                            tpe = "0";
                        else
                            tpe = plafondTpe.getText().toString();
                        if (plafondDab.getText().toString().matches(""))
                            dab = "0";
                        else
                            dab= plafondDab.getText().toString();
                        envoyer(internet, tpe, dab);

                    }
                    else
                        showDialog("Veuillez vérifier votre  mot de passe ");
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
                // Network, authentication and no-connection errors ask the user to check the
                // connection; any other error, such as a server error, shows the
                // service-unavailable message.
                if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                    showDialog("Veuillez vérifier votre connexion internet");

                } else {
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String codeCanal, typeCanal, parms, password, codeTerminal;
                HashMap<String, String> map = new HashMap<String, String>();
                String timeStamp= String.valueOf(System.currentTimeMillis());
                String adresseip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+adresseip);
                codeCanal = getResources().getString(R.string.code_canal);
                typeCanal= getResources().getString(R.string.type_canal);
                codeTerminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                parms= "";
                password = getResources().getString(R.string.password);
                String code_rsa = RSA.encryptRSAversion2(code,publicKey,privateKey);
                String typecanalrsa="";
                String codeTerminalrsa="";
                String passwordrsa ="";
                String adresseipRSA ="";
                String idsRSA = RSA.encryptRSAversion2(session,publicKey,privateKey);
                String codeCanalrsa="";
                String timeStampRSA="";
                try {
                    typecanalrsa = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    codeTerminalrsa = RSA.encryptRSAversion2(codeTerminal, publicKey, privateKey);
                    adresseipRSA = RSA.encryptRSAversion2(adresseip, publicKey, privateKey);
                    RSA.encryptRSAversion2(parms, publicKey, privateKey);
                    codeCanalrsa = RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    passwordrsa = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    timeStampRSA = RSA.encryptRSAversion2(timeStamp,publicKey,privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                map.put("Content-Type", "application/json");
                map.put("cache-control", "no-cache");

                map.put("CodeCanal",codeCanalrsa);
                map.put("CodeAbonne",code_rsa);
                map.put("password",passwordrsa);
                map.put("IDSession",idsRSA);
                map.put("AdresseIp",adresseipRSA);
                map.put("TypeCanal",typecanalrsa);
                // Unlike the POST in envoyer, the Parms header of this request is sent as an empty
                // plain string.
                map.put("Parms","");
                map.put("TimeStamp",timeStampRSA);
                map.put("CodeTerminal",codeTerminalrsa);
                return map;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
// Logs the response headers, then leaves the parsing to StringRequest.
Log.i("dssd", "parseNetworkResponse: "+response.headers.toString());
                return super.parseNetworkResponse(response);
            }
        };
        // A 50000 ms timeout with zero retries means the password check is sent only once, so a
        // slow reply surfaces as an error instead of a resend.
        request.setRetryPolicy(new DefaultRetryPolicy(50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
        // This dialog uses the MyAlertDialogStyle theme and the "connexion" message, which sets it
        // apart from the loading dialog shown during the limit change.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
