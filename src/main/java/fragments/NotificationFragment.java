/*
 * Fetches the subscriber's notification list from the server and shows it in a list view, or an
 * empty-state view when there is nothing to show. onCreateView reads the subscriber code and
 * session id from the "abonne" preferences and loads the RSA key pair, then calls getData. getData
 * queues one Volley GET and shows a blocking progress dialog. getHeaders RSA-encrypts every header
 * value, and parseNetworkResponse decrypts the EtatSession reply header and turns any state other
 * than "0" into an error plus a session-expired dialog. The error listener chooses between
 * connection, timeout, session and service-unavailable dialogs, and both listeners dismiss the
 * progress dialog.
 */
package fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import model.NotificationAdapter;
import model.NotificationItem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class NotificationFragment extends Fragment {


    /**
     * Both are read from the "abonne" preferences and default to an empty string when absent; code
     * is also the last path segment of the request URL.
     */
    String code,session ;
    ListView ExtraitListView;

    /**
     * list wraps the ListView and message is the empty-state view; exactly one is made visible
     * once a response or error is handled.
     */
    LinearLayout list, message;
    /**
     * Created at the end of getData, after the request is queued, and dismissed by whichever
     * listener handles the result.
     */
    ProgressDialog progressDialog;

    NotificationAdapter extraitadapter;
    /**
     * Reused across responses and cleared before each refill, so the adapter always sees only the
     * latest server list.
     */
    ArrayList<NotificationItem> ExtraitArrayList = new ArrayList<NotificationItem>();

    int currentapiVersion = Build.VERSION.SDK_INT;
    Integer versionString = 0;
    Integer codeIntRetour = -1;

    /**
     * Loaded in onCreateView before getData; the public and private key both go into every header
     * encryption, and the private key decrypts the EtatSession header.
     */
    PrivateKey privateKey  ;
    PublicKey publicKey ;

    /**
     * Created lazily in getData from the application context and stopped and dropped in onDestroy.
     */
    private RequestQueue requestQueue;


    public NotificationFragment() {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.notification_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        ExtraitListView = view.findViewById(R.id.extrait_listview);
        list = view.findViewById(R.id.list);
        message = view.findViewById(R.id.message);
        // Both views stay hidden while the request is pending, so the screen shows only the
        // progress dialog.
        list.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        // The cast requires the host to be DashbordActivity; the toolbar belongs to the activity,
        // not to this fragment's view.
        final Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        SharedPreferences sp = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = sp.getString("CodeAbonne", "");
        session = sp.getString("IDSession", "");
        TextView title = toolbar.findViewById(R.id.title_toolbar) ;


        getArguments();
        // The keys must be loaded before getData, because getHeaders and parseNetworkResponse read
        // these fields when Volley runs the request.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();


        getData();
        title.setText("Notifications");


        return view;
    }
    /**
     * Builds and queues the notification request, then shows the progress dialog; results arrive
     * later through the listeners defined inline.
     */
    void getData() {
        // With url_server ending in a slash and code "123", the URL ends in
        // ".../resources/Notification/listeNotification/123".
        String url = getResources().getString(R.string.url_server)+ "resources/Notification/listeNotification/"+code  ;
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext().getApplicationContext());
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response) {
                // If the fragment is detached, the callback returns before touching views,
                // resources or the activity cast, which need an attached fragment.
                if (getActivity() == null) return;
                Log.i("fdfd","onResponse: "+response.toString());
                progressDialog.dismiss();


                // The key is checked as the server spells it; a reply without it gets the same
                // empty-state view as an empty array.
                if(response.has("ListeNotificaton")){
                    try  {
                        JSONArray listeNotifications = response.getJSONArray("ListeNotificaton");
                        if (listeNotifications.length() > 0) {
                            list.setVisibility(View.VISIBLE);
                            message.setVisibility(View.GONE);
                            // Clearing first keeps a repeated fetch from appending duplicates to
                            // the shared list.
                            ExtraitArrayList.clear();
                            for (int i = 0; i < listeNotifications.length(); i++) {
                                // dateNotification is expected to hold two space-separated parts;
                                // with "A B", alldate[0] is "A" and alldate[1] is "B", passed as
                                // the last two item arguments.
                                String[] alldate = listeNotifications.getJSONObject(i).getString("dateNotification").split(" ");


                                    // Each item combines the entry's idcl, titre and text with
                                    // this fragment's subscriber code.
                                    ExtraitArrayList.add(new NotificationItem(listeNotifications.getJSONObject(i).getString("idcl"),
                                            code,
                                            listeNotifications.getJSONObject(i).getString("titre"),
                                            listeNotifications.getJSONObject(i).getString("text"),
                                            alldate [0],alldate [1]));


                            }


                            extraitadapter = new NotificationAdapter(getContext(), ExtraitArrayList);
                            ExtraitListView.setAdapter(extraitadapter);
                            SharedPreferences.Editor editor;
                            ((DashbordActivity)getActivity()).hideBadgeNotification();
                            editor = getActivity().getSharedPreferences("abonne",Context.MODE_PRIVATE).edit();
                                editor.putBoolean("shownotif",false).apply();

                        } else {
                            list.setVisibility(View.GONE);
                            message.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        // A missing field or wrong type inside an entry ends up here and shows the
                        // generic error dialog.
                        showDialog(getResources().getString(R.string.error));
                    }

                }else {
                    list.setVisibility(View.GONE);
                    message.setVisibility(View.VISIBLE);
                }




            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // Dismissed before any dialog is chosen, so the progress dialog never stays up on
                // failure.
                progressDialog.dismiss();
                if (error != null) {
                    // These errors show the connection dialog only. A response carried by the
                    // same error is not handled below.
                    if (error instanceof NetworkError || error instanceof AuthFailureError|| error instanceof NoConnectionError ) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    if (error.networkResponse != null) {
                        // The error listener already runs on the UI thread, so runOnUiThread runs
                        // the Runnable at once; the return keeps the generic dialog below from
                        // also showing.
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
                            if (error.networkResponse.headers != null) {
                                // The EtatSession header is decrypted with the private key; a
                                // non-null value other than "0" shows the session dialog, while
                                // null or "0" falls through to the unavailable-service dialog.
                                if (error.networkResponse.headers.containsKey("EtatSession")) {

                                        String etat = RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey);
                                        if (etat != null && !etat.matches("0")) {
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
                        // Shown for every other error that carries a response, when no timeout
                        // or session dialog was shown above.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Each encoded value starts empty, so if an encryption in the try block throws,
                // the headers set before it keep their values and the rest are sent as empty
                // strings.
                String CodeAbonneEncode = "", IDSessionEncode = "", AdresseIpEncode = "", TypeCanalEncode = "", ParmsEncode="", CodeCanalEncode = "", passwordEncode = "" ,CodeTerminalEncode = "",TimeStampEncode ="";
                // Milliseconds since the epoch, encrypted below as the TimeStamp header.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String CodeCanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String TypeCanal = getResources().getString(R.string.type_canal);
                String CodeAbonne = code;
                // First non-loopback IPv4 address of the device, or null when none is found.
                String AdresseIp = getLocalIpAddress();
                Log.i("ip","getHeaders: "+AdresseIp);
                // The device's ANDROID_ID, sent encrypted as CodeTerminal.
                @SuppressLint("HardwareIds") String CodeTerminal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // These two are encrypted outside the try block, so an exception here propagates
                // out of getHeaders instead of being caught.
                CodeAbonneEncode = RSA.encryptRSAversion2(code,publicKey, privateKey);
                IDSessionEncode = RSA.encryptRSAversion2(session,publicKey, privateKey);

                try {

                    TypeCanalEncode = RSA.encryptRSAversion2(TypeCanal, publicKey, privateKey);
                    CodeTerminalEncode = RSA.encryptRSAversion2(CodeTerminal, publicKey, privateKey);
                    AdresseIpEncode = RSA.encryptRSAversion2(AdresseIp, publicKey, privateKey);
                    // Parms carries the same subscriber code as the CodeAbonne header.
                    ParmsEncode = RSA.encryptRSAversion2(CodeAbonne, publicKey, privateKey);
                    CodeCanalEncode = RSA.encryptRSAversion2(CodeCanal, publicKey, privateKey);
                    passwordEncode = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    TimeStampEncode = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }



                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", CodeCanalEncode);
                params.put("CodeAbonne", CodeAbonneEncode);
                params.put("password", passwordEncode);
                params.put("IDSession", IDSessionEncode);
                params.put("AdresseIp", AdresseIpEncode);
                params.put("TypeCanal", TypeCanalEncode);
                params.put("Parms", ParmsEncode);
                params.put("TimeStamp", TimeStampEncode);
                params.put("CodeTerminal", CodeTerminalEncode);

                return params;
            }
            /**
             * Checks the session state the server sends back in the response headers
             */
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.i("dsds","parseNetworkResponse: "+response.headers.toString());
                // Runs on a Volley worker thread, which is why the session dialog below is posted
                // with runOnUiThread; only "0" is accepted as a valid session.
                String EtatSession  = RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);
                if (!EtatSession.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    // The bare VolleyError reaches onErrorResponse with no networkResponse and is
                    // none of the connection types, so that listener only dismisses the progress
                    // dialog again and shows nothing more.
                    return Response.error(new VolleyError());

                }

                // With a valid session, the body is parsed as JSON by the default implementation
                // and delivered to onResponse.
                return super.parseNetworkResponse(response);
            }



        };




        // 50 s timeout and no retries, so a single attempt is made.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Volley posts listener callbacks to the main thread, which is running this method, so
        // they run only after progressDialog is assigned below.
        requestQueue.add(jsonObjectRequest);

        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so the user waits until one of the listeners dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Shows a message with a single OK button that just closes the dialog.
     */
    public void showDialog(String message) {
        final IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    //Partie Back ToolBar
    @Override
    public void onResume() {
        super.onResume();
        // Other fragments added over this one rewrite the shared toolbar title, so it is restored
        // each time this fragment resumes.
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar) ;
        title.setText("Notifications");
    }

    @Override
    public void onDestroy() {
        // Stopping halts the queue's dispatchers, and clearing the field makes any later getData
        // build a new queue.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }
    /**
     * Shows the expired-session message; its only button opens LoginActivity and finishes the host
     * activity, so the user must log in again.
     */
    public void dialogueSession(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton(
                "Se reconnecter",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent mainActivity = new Intent(getContext(), LoginActivity.class);
                        getContext().startActivity(mainActivity);
                        getActivity().finish();

                    }
                });
        builder.show();
    }


    /**
     * Same flow as dialogueSession with a timeout message; used for HTTP 408 replies.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent mainActivity = new Intent(getContext(), LoginActivity.class);
                        getContext().startActivity(mainActivity);
                        getActivity().finish();

                    }
                });
        builder.show();
    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * IPv4 address as text; returns null when there is none or when listing interfaces throws
     * SocketException.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }


}
