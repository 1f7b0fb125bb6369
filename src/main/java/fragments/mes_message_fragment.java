/*
 * Fragment that loads the subscriber's messages from the server with one Volley GET and shows them
 * in a list, or an empty-state view when there are none. onCreateView reads the subscriber code
 * and session id from the "abonne" SharedPreferences, loads the key pair from RSA and then calls
 * getData, which queues the request and shows a blocking progress dialog. parseNetworkResponse
 * checks the EtatSession header before the body reaches onResponse. onResponse fills the list and
 * makes a tap open DetailmessageFragment, while onErrorResponse picks a dialog from the error type
 * and HTTP status. The code, session and key fields are read when headers are built and replies
 * decoded, so onCreateView must set them before getData runs.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import com.android.volley.toolbox.Volley;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.MessageAdapter;
import model.MessageItem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class mes_message_fragment extends Fragment {
    /**
     * Both come from SharedPreferences in onCreateView and default to empty strings when the keys
     * are absent; code is used in the URL path, the headers and every MessageItem.
     */
    String code,session;
    ListView messageListView;
    /**
     * list wraps the message ListView and message is the empty-state view; at most one of them is
     * made visible once a reply arrives.
     */
    LinearLayout list,message;
    /**
     * Reused across loads and cleared before each refill, so a reload replaces entries instead of
     * appending duplicates.
     */
    ArrayList<MessageItem> messageArrayList = new ArrayList<>() ;
    MessageAdapter messageAdapter  ;
    /**
     * Created in getData and dismissed by whichever callback handles the reply; it is not
     * cancelable, so it blocks the screen until then.
     */
    ProgressDialog progressDialog;
    /**
     * Both start null and are set in onCreateView before getData, because getHeaders and the
     * response checks encrypt and decrypt with them.
     */
    PublicKey publicKey=null;
    PrivateKey privateKey=null;
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public mes_message_fragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated first, so its children can be looked up before the request is
        // started.
        View v=inflater.inflate(R.layout.mes_message_fragment,container,false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
            messageListView= v.findViewById(R.id.extrait_listview);
            list=v.findViewById(R.id.list);
            message=v.findViewById(R.id.message);
            // Both areas stay hidden until the server reply decides which one to show.
            list.setVisibility(View.GONE);
            message.setVisibility(View.GONE);
            // The host activity is cast to DashbordActivity; in any other activity this cast
            // throws ClassCastException.
            Toolbar toolbar_constrainte =   ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        SharedPreferences sp = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
            code=sp.getString("CodeAbonne",  "");
            session=sp.getString("IDSession","");
        TextView title = toolbar_constrainte.findViewById(R.id.title_toolbar);
         getArguments();
        // Keys are loaded before getData, because getHeaders encrypts every header value with
        // them.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();

        getData();
            title.setText("Boîte des messages");
     return v;

    }



    void getData() {
        String Requestname = "getMessage";
        // For example, with code "123" the URL ends in "resources/Messagerie/getMessage/123"; an
        // empty code leaves a trailing slash.
        String url = getResources().getString(R.string.url_server) + "resources/Messagerie/" + Requestname + "/" + code;
        // The queue comes from LoginActivity rather than a new Volley queue, so this request
        // shares that queue with other requests made through it.
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());



        JsonObjectRequest messagesRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Returns early when the fragment is no longer attached, since the code
                        // below needs the activity, its resources and its views.
                        if (getActivity() == null) return;
                        Log.i("fdfd", "onResponse: "+response.toString());
                        progressDialog.dismiss();

                        // A reply without a "Messages" key is treated like an empty array: the
                        // empty-state view is shown.
                        if (response.has("Messages")) {
                            try {
                                JSONArray jsonArray = response.getJSONArray("Messages");
                                if (jsonArray.length() > 0){
                                    list.setVisibility(View.VISIBLE);
                                    message.setVisibility(View.GONE);

                                    messageArrayList.clear();
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        // getString throws JSONException if any of these nine keys
                                        // is missing, which leaves the loop and shows the generic
                                        // error dialog; the second argument is the fragment's own
                                        // code, not a field of the JSON item.
                                        messageArrayList.add(new MessageItem(jsonArray.getJSONObject(i).getString("idMessage"), code,jsonArray.getJSONObject(i).getString("objMessage"), jsonArray.getJSONObject(i).getString("textMessage"), jsonArray.getJSONObject(i).getString("dateMessage"), jsonArray.getJSONObject(i).getString("responseMessage"), jsonArray.getJSONObject(i).getString("responderMessage"), jsonArray.getJSONObject(i).getString("responsedateMessage"), jsonArray.getJSONObject(i).getString("etatMessage")));

                                }
                                // A new adapter is built on each load over the same list object.
                                messageAdapter = new MessageAdapter(getContext(), messageArrayList, getActivity());
                                messageListView.setAdapter(messageAdapter);
                                messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The item is read back from the adapter at the tapped
                                        // position, so it matches what the row displays.
                                        MessageItem entry = (MessageItem) parent.getAdapter().getItem(position);

                                        String id_message = entry.getId();
                                        String code = entry.getCode();
                                        String objMessage = entry.getObjet();
                                        String textMessage = entry.getMessage();
                                        String dateMessage = entry.getDate();
                                        String responseMessage = entry.getResponseMessage();
                                        String responderMessage = entry.getResponderMessage();
                                        String responsedateMessage = entry.getResponsedateMessage();
                                        String etatMessage = entry.getEtatMessage();
                                        // Every field of the item goes into the arguments under
                                        // its own key, so the detail screen gets the full message
                                        // without another request.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("id", id_message);
                                        bundle.putString("code", code);
                                        bundle.putString("objet", objMessage);
                                        bundle.putString("message", textMessage);
                                        bundle.putString("date", dateMessage);

                                        bundle.putString("responseMessage", responseMessage);
                                        bundle.putString("responderMessage", responderMessage);
                                        bundle.putString("responsedateMessage", responsedateMessage);
                                        bundle.putString("etatMessage", etatMessage);
                                     final Fragment fragment=   new DetailmessageFragment();
                                        fragment.setArguments(bundle);


                                        final FragmentManager fragmentManager = getFragmentManager();

                                        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        // add keeps this fragment under the detail one, and
                                        // addToBackStack lets Back pop the detail screen and
                                        // reveal the list again.
                                        fragmentTransaction.add(R.id.fragment_container, fragment,"Back");
                                        fragmentTransaction.addToBackStack("home");
                                        fragmentTransaction.commit();


                                    }
                                });
                                ((DashbordActivity)getActivity()).hideBadgeMessage();
                                // Only a non-empty list clears the badge and stores showmessage as
                                // false; an empty or missing array leaves both as they were.
                                SharedPreferences sp=getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor=sp.edit();

                                editor.putBoolean("showmessage", false);
                                editor.apply();
                                editor.commit();

                                } else {
                                    list.setVisibility(View.GONE);
                                    message.setVisibility(View.VISIBLE);
                                }

                            } catch (JSONException e) {
                                // A malformed message array ends in this dialog, and the list area
                                // keeps the visibility set just before the loop.
                                showDialog(getResources().getString(R.string.error));
                            }

                        }else{
                            list.setVisibility(View.GONE);
                            message.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;

                        // The progress dialog is closed before any error dialog, so the two never
                        // show at once.
                        progressDialog.dismiss();
                        if (error != null) {
                            // Connection problems get their own dialog only. If a response object
                            // is also present, the status handling below is skipped.
                            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                                showDialog("Veuillez vérifier votre connexion internet");
                                return;

                            }
                            // When Volley has no response object, for example on a timeout with no
                            // reply, only the progress dialog is closed and no message is shown.
                            NetworkResponse networkResponse = error.networkResponse;

                            if (networkResponse != null) {
                                // Routing by status: 408 opens the timeout dialog, 504 the session
                                // dialog; any other status checks the EtatSession header first and
                                // then falls back to the generic dialog.
                                int statusCode = networkResponse.statusCode;

                                // 408: request timeout, 504: gateway timeout
                                if(statusCode==408){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueTimeout();
                                        }
                                    });}else if(statusCode==504){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialogueSession();
                                        }
                                    });
                                }else
                                if(networkResponse.headers!=null){
                                    Map<String, String> headers = networkResponse.headers;
                                    String etatSessionKey= "EtatSession";
                                    // For example, a 500 whose EtatSession decrypts to anything
                                    // but "0" shows the session dialog and returns, while one that
                                    // decrypts to "0" goes on to the generic message.
                                    if((headers).containsKey(etatSessionKey) ){
                                        if(!RSA.decryptRSAversion2(error.networkResponse.headers.get(etatSessionKey), privateKey).matches("0")){
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    dialogueSession();
                                                }
                                            });
                                            return;
                                        }}}
                                // This dialog appears for any other HTTP error status, when no
                                // timeout or session dialog was queued above.
                                if (statusCode != 408 && statusCode != 504)
                                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                            }

                        }
                    }
                }

        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are rebuilt each time Volley asks for them, so TimeStamp holds the
                // current time in milliseconds since the epoch.
                Map<String, String> headers = new HashMap<String, String>();
                String timeStamp =String.valueOf(System.currentTimeMillis());

                String code_canal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String type_canal = getResources().getString(R.string.type_canal);
                String codeab=code;
                String adresseip=LoginActivity.getLocalIpAddress();
                // ANDROID_ID identifies the device to the server through the CodeTerminal header.
                String codeterminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // These two calls sit outside the try, so an exception here leaves getHeaders,
                // while those inside only leave their own header and any later ones empty.
                String CodeAbonne=RSA.encryptRSAversion2(code, publicKey, privateKey);
                String IDSession =RSA.encryptRSAversion2(session, publicKey, privateKey);
                String CodeTerminal="",Password="",TypeCanal="",AdresseIp="", Parms="", CodeCanal="",TS="";
                try {
                    // The order matters on failure: if encrypting TypeCanal throws, CodeTerminal
                    // through TS all keep "" and are sent empty.
                    TypeCanal = RSA.encryptRSAversion2(type_canal, publicKey,privateKey);
                    CodeTerminal = RSA.encryptRSAversion2(codeterminal, publicKey,privateKey);
                    AdresseIp = RSA.encryptRSAversion2(adresseip, publicKey,privateKey);
                    // Parms carries the same subscriber code as CodeAbonne, encrypted in a
                    // separate call.
                    Parms = RSA.encryptRSAversion2(codeab, publicKey,privateKey);
                    CodeCanal = RSA.encryptRSAversion2(code_canal, publicKey,privateKey);
                    Password = RSA.encryptRSAversion2(password, publicKey,privateKey);
                    TS = RSA.encryptRSAversion2(timeStamp, publicKey,privateKey);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Every header is sent on each attempt, including those left as empty strings
                // after a failed encryption.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal",CodeCanal);
                headers.put("CodeAbonne", CodeAbonne);
                headers.put("password", Password);
                headers.put("IDSession", IDSession);
                headers.put("AdresseIp", AdresseIp);
                headers.put("TypeCanal", TypeCanal);
                headers.put("Parms", Parms);
                headers.put("TimeStamp", TS);
                headers.put("CodeTerminal", CodeTerminal);
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.i("dsds", "parseNetworkResponse: "+response.headers.toString());
                // Volley runs this on its network thread before delivering the result, which is
                // why the session dialog is posted through runOnUiThread.
                String etatSession=RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);
                // Any EtatSession value other than "0" counts as an expired session. The reply
                // then goes to the error listener, not onResponse.
                if(!etatSession.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dialogueSession();
                        }
                    });
                    // This empty VolleyError has no networkResponse and is not a connection error,
                    // so onErrorResponse only closes the dialog again and shows nothing else.
                    return Response.error(new VolleyError());
                }

                // With a "0" state the body is parsed as JSON as usual and handed to onResponse.
                return super.parseNetworkResponse(response);
            }

        };
        // No retries, so a single attempt of up to 50 s is made.
        messagesRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued before the progress dialog exists; each callback path dismisses
        // it.
        queue.add(messagesRequest);
        // MyAlertDialogStyle themes the spinner to match the app's other dialogs.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();


    }
    /**
     * Shows a message in an IOSDialog with a single OK button that only closes it; used for
     * connection, parse and generic server errors.
     */
    public void showDialog(String msg ) {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

            }
        });

        builder.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The title lives on the activity's toolbar, so it is set again each time this fragment
        // resumes.
        Toolbar toolbar_constrainte =   ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar_constrainte. findViewById(R.id.title_toolbar);
        title.setText("Boîte des messages");


    }
    /**
     * The only button opens LoginActivity and finishes the host activity, so the user leaves the
     * dashboard and must log in again.
     */
    public  void dialogueSession(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Intent intent;
                intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();

            }
        });
        builder.show();
    }

    /**
     * Shown for HTTP 408; it navigates just like dialogueSession, opening LoginActivity and
     * finishing the host, with a different message and an OK label.
     */
    public  void dialogueTimeout(){

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Intent intent;
                intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();

            }
        });
        builder.show();
    }
}
