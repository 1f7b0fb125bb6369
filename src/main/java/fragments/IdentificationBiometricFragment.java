/*
 * Lets the user turn biometric identification on or off, keeping the state in the "abonne" shared
 * preferences ("bio" = "oui"/"non") and in a private file, identification.txt. Tapping the
 * activation row when "bio" is "oui" switches it off at once. Otherwise it opens a password prompt
 * whose confirm button calls verificationMotPass. That method sends a SHA-256 hash of the password
 * in a GET request, with headers built from stored session values. On an "OK" reply it sets "bio"
 * to "oui", writes the credential line through Save, and calls load to refresh the switch and its
 * label.
 */
package fragments;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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

public class IdentificationBiometricFragment extends Fragment {
    LinearLayout activation;
    /**
     * Holds the last line read by load; as a field it keeps its value between calls, even after
     * the file is deleted.
     */
    String last;
    /**
     * Created in verificationMotPass after the request is queued and dismissed by either Volley
     * callback.
     */
    ProgressDialog progressDialog;
    String passwordHash;
    /**
     * The password prompt; it is assigned before it is shown, so the cancel and success handlers
     * always find it set.
     */
    AlertDialog alertDialog;
    String code, session;
    PrivateKey privateKey;
    PublicKey publicKey;
    SwitchCompat biometric;
    TextView textActivation;
    /**
     * Cached copy of the "bio" preference, which decides what a tap on the activation row does; it
     * is re-read after each change so it tracks the stored value.
     */
    String bio;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.identification_biometrique, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        ((TextView) ((Toolbar) ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord)).findViewById(R.id.title_toolbar)).setText("Identification Biométrique");
        //RSA INITIALISATION
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        biometric = view.findViewById(R.id.biometric);
        activation = view.findViewById(R.id.activation);
        textActivation = view.findViewById(R.id.textActivation);

        // CodeAbonne and IDSession read here are passed through RSA.encryptRSAversion2 into the
        // CodeAbonne and IDSession request headers; Identification is the id put into the
        // verification URL.
        SharedPreferences abonne = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = abonne.getString("CodeAbonne", "");
        session = abonne.getString("IDSession", "");
        String id = abonne.getString("Identification", "");
        String password = abonne.getString("pass", "");
        bio = abonne.getString("bio", "");
        activation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.matches is a full-string regex test; "oui" has no metacharacters, so this
                // succeeds only when the stored value is exactly "oui".
                if (bio.matches("oui")) {
                    biometric.setChecked(false);
                    textActivation.setText("Activer l'identification Biométrique");
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE).edit();
                    editor.putString("bio", "non");
                    editor.apply();
                    editor.commit();
                    // Removing the file means the next load finds nothing and leaves the switch
                    // untouched.
                    getContext().deleteFile("identification.txt");
                    SharedPreferences abonne = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
                    bio = abonne.getString("bio", "");
                } else {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    @SuppressLint("ServiceCast") LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View promptsView = inflater2.inflate(R.layout.prompt_identification, null);
                    alertbox.setView(promptsView);
                    EditText pass = promptsView.findViewById(R.id.pass);
                    Button buttonConfirm = promptsView.findViewById(R.id.confirm_btn);
                    Button buttonCancel = promptsView.findViewById(R.id.cancel_btn);
                    buttonConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty password is ignored and the prompt stays open; no request
                            // is sent.
                            if (!pass.getText().toString().matches("")) {
                                verificationMotPass(id, pass.getText().toString());
                            }

                        }
                    });
                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    // The prompt can only be closed through its buttons, not by back or an outside
                    // touch.
                    alertbox.setCancelable(false);
                    alertDialog = alertbox.create();
                    alertDialog.show();
                    alertDialog.setCanceledOnTouchOutside(false);

                }


            }
        });

        // Sets the switch and label from the saved state, but only when identification.txt exists
        // and has at least one line.
        load();
        return view;
    }

    /**
     * MODE_PRIVATE replaces any earlier content, so the file holds only this one credential line.
     * A FileNotFoundException is swallowed silently.
     */
    public void Save(String mdp) {
        FileOutputStream fOut = null;
        try {
            fOut = getContext().openFileOutput("identification.txt", Context.MODE_PRIVATE);
            fOut.write(mdp.getBytes());

        } catch (FileNotFoundException fileNotFound) {
        } catch (IOException ioException) {
            ioException.printStackTrace();

        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Keeps only the last line of the file. For "Login:abc-biometric:true", splitting on "-" gives
     * "Login:abc" and "biometric:true", and splitting the first on ":" yields "abc". The switch
     * and label come from the "bio" preference, not from the file content.
     */
    public void load() {
        FileInputStream fIn = null;

        try {
            fIn = getContext().openFileInput("identification.txt");
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader buff = new BufferedReader(isr);

            String line;
            while ((line = buff.readLine()) != null) {
                last = line;
            }
            Log.i("text", "load: file read");
            // Stays null for an empty file on the first call, which skips the UI update; it is not
            // reset to null before reading.
            if (last != null) {
                String parts[] = last.split("-");
                String loginPart = parts[0];
                String passPart = parts[1];
                String login = loginPart.split(":")[1];
                SharedPreferences abonne = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
                String bio = abonne.getString("bio", "");
                if (bio.matches("oui")) {
                    biometric.setChecked(true);
                    textActivation.setText("Désactiver l'identification biométric");
                } else {
                    biometric.setChecked(false);
                    textActivation.setText("Activer l'identification biométric");
                }


            }

        } catch (FileNotFoundException fileNotFound) {
            // A missing file is the normal state before activation; the switch keeps its layout
            // default.
            Log.i("text", "load: file not exist ");

        } catch (IOException ioException) {
            ioException.printStackTrace();
            Log.i("text", "load: ioe exception ");

        } finally {
            if (fIn != null) {
                try {
                    fIn.close();

                } catch (IOException e) {
                    Log.i("text", "load: ioe exception ");

                }

            }

        }

    }


    /**
     * Sets the activity toolbar title again each time this fragment becomes active.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((TextView) ((Toolbar) ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord)).findViewById(R.id.title_toolbar)).setText("Identification Biométrique");
    }

    /**
     * Shows a one-button dialog; OK simply cancels it.
     */
    public void showMessage(String mess) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(mess);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * The password is hashed with SHA-256 and put as a raw path segment after the Uri-encoded id.
     * Success is judged only by the JSON "message" field being "OK".
     */
    public void verificationMotPass(String id, String mdp) {
        byte[] bytes = mdp.getBytes();
        try {
            // If hashing throws, passwordHash keeps whatever value it held before.
            passwordHash = sha.encryptSHA(bytes, "SHA-256");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String URL = getResources().getString(R.string.url_server) + "resources/Client/verificationMotPasse/" + Uri.encode(id) + "/" + passwordHash;
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply can arrive after the fragment is detached; with no activity, every UI
                // and preference update below is skipped.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Log.i("response", "onResponse: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("message").matches("OK")) {
                        biometric.setChecked(true);
                        textActivation.setText("Désactiver l'identification Biométrique");
                        alertDialog.dismiss();
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE).edit();
                        editor.putString("bio", "oui");
                        editor.apply();
                        editor.commit();
                        SharedPreferences abonne = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
                        bio = abonne.getString("bio", "");
                        // Builds the line that load later splits on "-" and ":".
                        String credential = "Login:" + id + "-biometric:" + "true";
                        Save(credential);
                        Log.i("sdsdsd", "onCheckedChanged:  checked");
                        // Refreshes the switch and label from the file and preference just
                        // written.
                        load();
                    } else {
                        showMessage("Veuillez vérifier votre  mot de passe ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;

                progressDialog.dismiss();
                // Connectivity and auth failures get the internet-connection message; every other
                // Volley error gets the service-unavailable one.
                if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                    showMessage("Veuillez vérifier votre connexion internet");
                } else {
                    showMessage("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<String, String>();

                // Milliseconds since the epoch, taken at the moment headers are built.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String addresseIP = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + addresseIP);
                String codeCanal = getResources().getString(R.string.code_canal);
                String typeCanal = getResources().getString(R.string.type_canal);
                // ANDROID_ID is sent as the CodeTerminal header.
                String Identifiant = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String password = getResources().getString(R.string.password);
                String addresseIPc = "";
                String codeCanalc = "";
                String typeCanalc = "";
                String loginc = "";
                String Identifiantc = "";
                String password_chiffre = "";
                String timestampc = "";
                // These two calls sit outside the try, so their exceptions are not caught here. If
                // any call inside the try throws, that value and the ones after it stay as empty
                // strings.
                String codeAbonnec = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String SessionIdc = RSA.encryptRSAversion2(session, publicKey, privateKey);
                try {

                    typeCanalc = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    Identifiantc = RSA.encryptRSAversion2(Identifiant, publicKey, privateKey);
                    addresseIPc = RSA.encryptRSAversion2(addresseIP, publicKey, privateKey);
                    loginc = RSA.encryptRSAversion2("", publicKey, privateKey);
                    codeCanalc = RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    password_chiffre = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    timestampc = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every header value except Content-Type, cache-control and the empty Parms is the
                // output of RSA.encryptRSAversion2 with the key pair loaded in onCreateView.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", codeCanalc);
                headers.put("CodeAbonne", codeAbonnec);
                headers.put("password", password_chiffre);
                headers.put("IDSession", SessionIdc);
                headers.put("AdresseIp", addresseIPc);
                headers.put("TypeCanal", typeCanalc);
                headers.put("Parms", "");
                headers.put("TimeStamp", timestampc);
                headers.put("CodeTerminal", Identifiantc);
                return headers;
            }

            // Only logs the response headers, then parses the body as the standard StringRequest
            // does.
            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.i("dssd", "parseNetworkResponse: " + response.headers.toString());

                return super.parseNetworkResponse(response);
            }
        };
        // Sets a 50000 ms timeout with 0 retries, so the request is attempted once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
        // The dialog is shown after queue.add. Volley delivers its callbacks on the main thread
        // after this method returns, so progressDialog is already set when they dismiss it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
}
