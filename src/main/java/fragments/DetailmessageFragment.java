/*
 * Shows one message from the subscriber's message box inside the dashboard activity and lets the
 * user delete it on the server. onCreateView reads the stored subscriber code, session and RSA
 * keys, fills the views from the fragment arguments, and wires the delete button to a confirmation
 * dialog that calls delete. delete sends a Volley GET whose headers carry RSA-encrypted
 * credentials and shows a blocking progress dialog; on success it swaps the container to the
 * message list fragment. Errors lead to a connection, timeout, session-expired or generic dialog,
 * and the timeout and session dialogs send the user back to the login screen and finish the
 * activity.
 */
package fragments;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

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

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class DetailmessageFragment extends Fragment {
    TextView date, par, myposttitre, mypostedate, mypostetext, objet, message, etat;
    Button supprimer;
    /**
     * session and code are the IDSession and CodeAbonne values from the abonne preferences, read
     * in onCreateView; delete encrypts them into its request headers, so it relies on onCreateView
     * having run first.
     */
    String session, code;
    PrivateKey privateKey;
    PublicKey publicKey;
    LinearLayout replyLayout;
    ProgressDialog progressDialog;
    /**
     * messageCode and id come from the code and id arguments; the confirm button passes them to
     * delete, which puts them in the URL path and, joined as code;id, in the Parms header.
     */
    String messageCode, id;
    /**
     * Holds the hosting DashbordActivity so the error callback in delete can post the timeout and
     * session dialogs through runOnUiThread.
     */
    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.detail_message_fragment, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        date = v.findViewById(R.id.date);
        par = v.findViewById(R.id.par);
        myposttitre = v.findViewById(R.id.myposttitre);
        mypostetext = v.findViewById(R.id.myposttext);
        mypostedate = v.findViewById(R.id.mypostdate);
        TextView messageTitre = v.findViewById(R.id.titremessage);
        supprimer = v.findViewById(R.id.remove);
        replyLayout = v.findViewById(R.id.v1);
        LinearLayout reponseLayout = v.findViewById(R.id.v2);
        objet = v.findViewById(R.id.objet);
        message = v.findViewById(R.id.message);
        etat = v.findViewById(R.id.etat);
        // The cast requires the host to be DashbordActivity, because the toolbar whose title is
        // set lives in that activity's layout; any other host throws ClassCastException here.
        DashbordActivity dashbordActivity = (DashbordActivity) getActivity();
        activity = dashbordActivity;
        Toolbar toolbar = dashbordActivity.findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);


        SharedPreferences preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = preferences.getString("CodeAbonne", "");
        session = preferences.getString("IDSession", "");
        // The public key encrypts every request header in delete, and the private key decrypts the
        // EtatSession header of an error response.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        String nom = preferences.getString("nom", "");

        Bundle bundle = getArguments();

        // Without arguments every view keeps its layout content, and messageCode and id stay null.
        if (bundle != null) {
            bundle.getString("code");
            String obj = bundle.getString("objet");
            messageCode = bundle.getString("code");
            id = bundle.getString("id");
            String mess = bundle.getString("message");
            String datem = bundle.getString("date");
            String responsemessage = bundle.getString("responseMessage");
            String responder = bundle.getString("responderMessage");
            String responsedate = bundle.getString("responsedateMessage");
            bundle.getString("etatMessage");
            objet.setText(obj);
            Log.i("fdd", "onCreateView: " + responder);
            // matches("") is true only for an empty string, so the branches split on which of the
            // sent text and the reply text is empty. In this first case only a reply exists: the
            // reply goes into the main message area, credited to the responder, and the reply
            // block and status line are hidden.
            if (mess.matches("") && !responsemessage.matches("")) {
                par.setText(responder);
                date.setText(datem);
                message.setText(responsemessage);
                mypostedate.setVisibility(View.GONE);
                etat.setVisibility(View.GONE);
                replyLayout.setVisibility(View.GONE);
                myposttitre.setText(responder);
            } else if (!mess.matches("") && !responsemessage.matches("")) {
                par.setText(nom);
                date.setText(datem);
                message.setText(mess);
                replyLayout.setVisibility(View.GONE);
                etat.setVisibility(View.GONE);
                myposttitre.setText(responder);
                mypostedate.setText(responsedate);
                mypostetext.setText(responsemessage);
            } else if (responsemessage.matches("")) {
                par.setText(nom);
                date.setText(datem);
                message.setText(mess);
                mypostedate.setVisibility(View.GONE);
                mypostetext.setVisibility(View.GONE);
                myposttitre.setVisibility(View.GONE);
                etat.setText("En attente de réponse");
            }
        }

        // The delete runs only after the user confirms with Oui; Annuler just closes the dialog.
        supprimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
                builder.setTitle("Supprimer message");
                builder.setMessage("Voulez vous supprimer ce message ?");
                builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete(messageCode, id);
                    }
                });
                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });


        title.setText("Message");
        return v;
    }


    /**
     * One-button dialog used for the connection, generic and error results in delete; pressing OK
     * only closes it.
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
     * The toolbar title belongs to the activity, so it is set again each time this fragment
     * resumes, not only when its view is created.
     */
    @Override
    public void onResume() {
        super.onResume();
        DashbordActivity dashbordActivity = (DashbordActivity) getActivity();
        Toolbar toolbar = dashbordActivity.findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Message");
    }

    /**
     * Shown for a 408 response; pressing OK opens LoginActivity and finishes the dashboard
     * activity, so the user must log in again.
     */
    public void dialogueTimeout() {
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
     * The parameters shadow the fields code and id, and the URL uses the parameters. For example
     * code M1 and id 7 give url_server followed by resources/Messagerie/deleteMessage/M1/7.
     */
    void delete(String code, String id) {

        String url = getResources().getString(R.string.url_server) + "resources/Messagerie/deleteMessage/" + code + "/" + id;

        Log.i("url", "delete: " + url);
        // A new queue is made on each call, and each callback stops it after the single response.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A detached fragment cannot use getResources or getFragmentManager (getResources
                // throws IllegalStateException), so the callback only stops the queue and returns.
                if (getActivity() == null) { queue.stop(); return; }
                Log.i("dssd", "onResponse: " + response);
                queue.stop();
                try {
                    // progressDialog is assigned after queue.add at the end of delete; Volley
                    // delivers this callback later on the main thread, so the field is set by
                    // then.
                    progressDialog.dismiss();

                    // An empty body only dismisses the progress dialog; the message stays on
                    // screen with no feedback.
                    if (!response.matches("")) {
                        JSONObject jsonObject = new JSONObject(response);
                        String res = jsonObject.getString("message");
                        // Success is signalled by a message value containing OK-; any other value
                        // shows the error string, and a missing message key throws JSONException,
                        // which shows the same dialog.
                        if (res.contains("OK-")) {

                            // The fragment currently in fragment_container, which is this detail
                            // view, is removed before the list is shown.
                            Fragment frag = getFragmentManager().findFragmentById(R.id.fragment_container);

                            mes_message_fragment messagefragment = new mes_message_fragment();
                            FragmentTransaction removeTransaction = getFragmentManager().beginTransaction();
                            removeTransaction.remove(messagefragment);
                            removeTransaction.remove(frag);

                            removeTransaction.commit();

                            // A new list fragment replaces the container with tag Back and
                            // back-stack entry home, so the list is rebuilt without the deleted
                            // message.
                            mes_message_fragment message_fragment = new mes_message_fragment();
                            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragment_container, message_fragment, "Back");
                            transaction.addToBackStack("home");

                            transaction.commit();

                        } else {
                            showDialog(getResources().getString(R.string.error));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog(getResources().getString(R.string.error));
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) { queue.stop(); return; }
                progressDialog.dismiss();
                queue.stop();
                if (error != null) {
                    // These error types show only the connection dialog. The status-code checks
                    // below are skipped for them.
                    if ((error instanceof NetworkError) || (error instanceof AuthFailureError) || (error instanceof NoConnectionError)) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    // Errors without a network response, such as a timeout inside Volley, reach
                    // none of the dialogs below.
                    if (error.networkResponse != null) {
                        // A 408 status opens the timeout dialog, a 504 opens the session-expired
                        // dialog, and otherwise the EtatSession header decides.
                        if (error.networkResponse.statusCode == 408) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    dialogueTimeout();

                                }
                            });

                        } else {
                            if (error.networkResponse.statusCode == 504) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                            } else if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")) {

                                // The EtatSession header value is RSA-encrypted; after decryption
                                // with the private key any value other than 0 counts as an expired
                                // session.
                                if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0"))
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                            }

                        }

                        // This dialog appears for an error that carries a network response, unless
                        // the timeout or session-expired dialog was opened above.
                        int status = error.networkResponse.statusCode;
                        Map<String, String> headers = error.networkResponse.headers;
                        // Repeats the three tests above, including a second decryption of
                        // EtatSession, so the generic dialog appears only when none of the
                        // redirecting dialogs did.
                        if (status != 408 && status != 504 && !(headers != null && headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(headers.get("EtatSession"), privateKey).matches("0"))) {
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Passes the response through unchanged, so StringRequest decodes the body as a
                // string.
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // These empty values are what gets sent for any field whose encryption in the try
                // below fails. A failure stops the remaining encryptions in order, so the fields
                // encrypted earlier keep their values.
                String encryptedpassword = "";
                String encrypteTimeStamp = "";
                String encryptedCodecanal = "";
                String encrypteTypeCanal = "";
                String encryptParms = "";
                String encryptedIp = "";
                String encryptedTerminal = "";

                Map<String, String> params = new HashMap<>();

                // Milliseconds since the epoch at the moment Volley builds the headers, not when
                // delete was called.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String codecanal = getResources().getString(R.string.code_canal);
                String pass = getResources().getString(R.string.password);
                String typeCanal = getResources().getString(R.string.type_canal);
                // Parms uses delete's parameters, the message code and id (for example M1;7),
                // while CodeAbonne below uses DetailmessageFragment.this.code, the subscriber code
                // field that the parameter shadows.
                String Parms = code + ";" + id;

                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);
                // ANDROID_ID identifies the device in the CodeTerminal header.
                String terminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // Subscriber code and session are encrypted outside the try block
                String encryptedCode = RSA.encryptRSAversion2(DetailmessageFragment.this.code, publicKey, privateKey);
                String encryptSession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                try {
                    encrypteTypeCanal = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    encryptedTerminal = RSA.encryptRSAversion2(terminal, publicKey, privateKey);
                    encryptedIp = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    encryptParms = RSA.encryptRSAversion2(Parms, publicKey, privateKey);
                    encryptedCodecanal = RSA.encryptRSAversion2(codecanal, publicKey, privateKey);
                    encryptedpassword = RSA.encryptRSAversion2(pass, publicKey, privateKey);
                    encrypteTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", encryptedCodecanal);
                params.put("CodeAbonne", encryptedCode);
                params.put("password", encryptedpassword);
                params.put("IDSession", encryptSession);
                params.put("AdresseIp", encryptedIp);
                params.put("TypeCanal", encrypteTypeCanal);
                params.put("Parms", encryptParms);
                params.put("TimeStamp", encrypteTimeStamp);
                params.put("CodeTerminal", encryptedTerminal);

                return params;
            }
        };
        // The timeout is 50000 ms with no retry, so the delete is sent only once.
        request.setRetryPolicy(new DefaultRetryPolicy(50000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        // Created after the request is queued; it cannot be cancelled, so the screen stays blocked
        // until a callback dismisses it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getContext().getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Shown for a 504 status or a non-zero EtatSession; it leads to the same login redirect as
     * dialogueTimeout, with a session-expired message.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter ", new DialogInterface.OnClickListener() {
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
