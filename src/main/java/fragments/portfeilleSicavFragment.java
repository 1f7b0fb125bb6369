/*
 * Shows the subscriber's SICAV accounts as cards in a slider, loaded from the server in one
 * authenticated GET. onCreateView reads the subscriber code and session ID from the "abonne"
 * preferences and loads the RSA keys, then calls getComptesList. getComptesList queues a Volley
 * request whose headers are RSA-encrypted, then shows a blocking progress dialog. The response
 * listener dismisses that dialog and either fills the slider or shows the "message" layout. The
 * error listener picks exactly one dialog, and the session and timeout dialogs send the user back
 * to LoginActivity.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.islamkhsh.CardSliderIndicator;
import com.github.islamkhsh.CardSliderViewPager;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.CompteSicavAdapter;
import model.sicavitem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * The fields are filled in onCreateView and read later by the Volley callbacks and getHeaders, so
 * that method must run before any request is made.
 */
public class portfeilleSicavFragment extends Fragment {


    CardSliderViewPager CompteSlider;

    /**
     * Both keys are passed to every RSA helper call here; the private key is also used to decrypt
     * the EtatSession response header.
     */
    PublicKey publicKey;

    PrivateKey privateKey;

    CompteSicavAdapter compteAdapter;
    /**
     * Created empty in onCreateView and only ever appended to, so each new view starts with no
     * cards.
     */
    ArrayList<sicavitem> compteArrayList;

    /**
     * Layout holding the "no accounts" message; it is shown for an empty body, a missing "Comptes"
     * key or an empty array.
     */
    LinearLayout text;

    /**
     * Subscriber code and session ID, read once per view creation; they go into the URL and into
     * the encrypted headers.
     */
    String code ;
    String session ;
    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view comes from the mes_compte_sicav layout, which must contain
        // mes_compte_slider, compte_slider_indicator and message.
        View rootview = inflater.inflate(R.layout.mes_compte_sicav, container, false);
        rootview.setBackground(getResources().getDrawable(R.drawable.img_4));
        compteArrayList = new ArrayList<>();

        CompteSlider = rootview.findViewById(R.id.mes_compte_slider);

        CardSliderIndicator cardSliderIndicator = rootview.findViewById(R.id.compte_slider_indicator);


        text = rootview.findViewById(R.id.message);
        // Hidden until a response proves there is nothing to show.
        text.setVisibility(View.GONE);

        // The cast requires the host to be DashbordActivity; any other host throws
        // ClassCastException here.
        Toolbar toolbar=((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        final ImageView logo=toolbar.findViewById(R.id.logo) ;
        ImageView puchage=toolbar.findViewById(R.id.partager_telecharger) ;
        ImageView filtrer=toolbar.findViewById(R.id.filtrer) ;
        TextView titre=toolbar.findViewById(R.id.title_toolbar) ;
        titre.setText("Portefeuille SICAV TANIT");

        // Missing keys fall back to empty strings, so with no stored code the URL ends in
        // "mesComptesSicav/" and empty values are encrypted into the headers.
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);

        this.publicKey = RSA.getPublicKey();

        this.privateKey = RSA.getPrivateKey();
         code = sharedpreferences.getString("CodeAbonne", "");

        session = sharedpreferences.getString("IDSession", "");


        String Type = sharedpreferences.getString("type", "");



          // Called on the main thread while the view is being built, so a request is sent each
          // time the view is recreated.
          getComptesList();






        return rootview;
    }
    /**
     * Assigned only after the request is queued; the callbacks can still dismiss it because Volley
     * delivers results on the main thread, which is busy in getComptesList until the dialog
     * exists.
     */
    ProgressDialog progressDialog ;
    void getComptesList(){


        // For example, with code "12345" the URL becomes url_server followed by
        // "resources/Client/mesComptesSicav/12345".
        String url=getResources().getString(R.string.url_server)+"resources/Client/mesComptesSicav/";

        url =url+code;


        // Uses the queue held by LoginActivity and the application context, so the queue is not
        // tied to this fragment's lifetime.
        RequestQueue queue = LoginActivity.getRequestQueue(getActivity().getApplicationContext());
        StringRequest comptesSicavRequest = new StringRequest(Request.Method.GET, url
                , new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // A detached fragment has no activity, and the getResources and getContext calls
                // below would fail, so late responses are dropped.
                if (getActivity() == null) return;
                Log.i("dssd", "onResponse: "+response);
                try {
                    // Dismissed before parsing so the spinner is gone whatever the outcome.
                    progressDialog.dismiss();
                    // matches("") is true only for an empty body, which shows the message layout
                    // instead of parsing.
                    if (! response.matches("")) {

                        final JSONObject json = new JSONObject(response);

                        if (json.has("Comptes")) {

                            try {
                                JSONArray jsonComptes = json.getJSONArray("Comptes");
                                // An empty array shows the message and sets no adapter, so the
                                // slider keeps whatever adapter it had.
                                if (jsonComptes.length() > 0) {
                                    for (int i = 0; i < jsonComptes.length(); i++) {
                                        text.setVisibility(View.GONE);

                                        // Each account object becomes one card with "0" as its
                                        // first value and NatureCompte given twice; a missing key
                                        // throws JSONException, which reaches the catch below, and
                                        // cards added before that point stay in the list.
                                        compteArrayList.add(new sicavitem("0",jsonComptes.getJSONObject(i).getString("TypeCompte"),jsonComptes.getJSONObject(i).getString("NatureCompte"),

                                                jsonComptes.getJSONObject(i).getString("NumeroCompte") ,
                                                jsonComptes.getJSONObject(i).getString("NatureCompte"),

                                                jsonComptes.getJSONObject(i).getString("kleCompte") ,
                                                jsonComptes.getJSONObject(i) .getString("Solde"),
                                                jsonComptes.getJSONObject(i) .getString("Devise") ,
                                                jsonComptes.getJSONObject(i) .getString("autreOp")));
                                    }






                                    // The adapter is built over the shared list after the loop, so
                                    // it sees every account parsed in this response.
                                    compteAdapter=new CompteSicavAdapter(compteArrayList,getContext());
                                    CompteSlider.setAdapter(compteAdapter);

                                }else{
                                    text.setVisibility(View.VISIBLE);

                                }
                            } catch (JSONException e) {


                                // Reached when "Comptes" is present but not an array, or an
                                // account lacks a field.
                                showDialog(getResources().getString(R.string.error));
                                Log.i("fdf", "onResponse: " + e.getMessage());

                            }


                        } else {
                            // A JSON body without "Comptes" is treated like no accounts, not as an
                            // error.
                            text.setVisibility(View.VISIBLE);

                        }

                    } else {
                        text.setVisibility(View.VISIBLE);
                    }
                }catch (JSONException e) {

                    e.printStackTrace();
                    // Only a body that is not valid JSON gets here, since the inner catch handles
                    // errors in the array.
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (getActivity() == null) return;

                // Dismissed before any dialog, as in the success path.
                progressDialog.dismiss();
                if (error != null)
                {

                    // Connection failures get only this dialog, even when they carry a
                    // networkResponse.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {

                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    // Any other error with a response reaches the "temporairement indisponible"
                    // dialog at the end; the 408, 504 and expired-session cases return before it,
                    // so only one dialog is shown.
                    if (error.networkResponse != null)
                    {
                        // The status checks run in order, and each match returns: 408 opens the
                        // timeout dialog, 504 the session dialog.
                        if (error.networkResponse.statusCode == 408) {


                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        }
                        else if (error.networkResponse.statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;

                        }else if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")
                                && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0"))
                        {
                            // Reached when the response carries an EtatSession header whose value,
                            // decrypted with the private key, is anything other than "0"; it is
                            // treated as an expired session.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        }
                        // Errors without a networkResponse that are not connection errors, such as
                        // a client-side timeout, fall through with no dialog at all.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }


                }
            }
        }){

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                return super.parseNetworkResponse(response);
            }

            // Volley builds the headers when it performs the request, so the fragment must still
            // be attached for getResources and getContext to work.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Milliseconds since the epoch as a decimal string, taken fresh each time the
                // headers are built.
                String timestamp=String.valueOf(System.currentTimeMillis());

                String CodeCanal=getResources().getString(R.string.code_canal) ;
                String pwd=getResources().getString(R.string.password) ;
                String typeCanal=getResources().getString(R.string.type_canal) ;

                String AdresseIp=LoginActivity.getLocalIpAddress() ;
                Log.i("ip", "getHeaders: "+AdresseIp);
                String CodeTerminal =Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // These two are encrypted outside the try block, so a failure here leaves
                // getHeaders instead of becoming an empty value.
                String CodeAbonne=RSA.encryptRSAversion2(code,publicKey,privateKey);
                String IDSession=RSA.encryptRSAversion2(session,publicKey,privateKey);

                // Values not encrypted before a failure are sent empty
                String encryptedTypeCanal="";
                String encryptedCodeTerminal="";
                String encryptedAdresseIp="";
                String parms ="";
                String encryptedCodeCanal="";
                String encryptedPwd="";
                String encryptedTimeStamp="";

                try {
                    encryptedTypeCanal=RSA.encryptRSAversion2(typeCanal,publicKey,privateKey);
                    encryptedCodeTerminal=RSA.encryptRSAversion2(CodeTerminal,publicKey,privateKey);
                    encryptedAdresseIp=RSA.encryptRSAversion2(AdresseIp,publicKey,privateKey);
                    // Parms carries the subscriber code again, encrypted separately from
                    // CodeAbonne.
                    parms=RSA.encryptRSAversion2(code,publicKey,privateKey);
                    encryptedCodeCanal=RSA.encryptRSAversion2(CodeCanal,publicKey,privateKey);
                    encryptedPwd=RSA.encryptRSAversion2(pwd,publicKey,privateKey);
                    encryptedTimeStamp=RSA.encryptRSAversion2(timestamp,publicKey,privateKey);



                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", encryptedCodeCanal);
                params.put("CodeAbonne", CodeAbonne);
                params.put("password", encryptedPwd);
                params.put("IDSession", IDSession);
                params.put("AdresseIp", encryptedAdresseIp);
                params.put("TypeCanal", encryptedTypeCanal);
                params.put("Parms", parms);
                params.put("TimeStamp", encryptedTimeStamp);
                params.put("CodeTerminal", encryptedCodeTerminal);

                return params;
            }
        };


        // 50000 ms timeout with no retries, so a single attempt is made.
        comptesSicavRequest .setRetryPolicy(new DefaultRetryPolicy(50000,0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued before the progress dialog is shown; the order is safe because
        // delivery waits for the main thread.
        queue.add(comptesSicavRequest);
        progressDialog=new ProgressDialog(getContext(),  R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so the user cannot dismiss it; only the response or error listener
        // closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * General message dialog whose OK button only closes it; used for both parse and network
     * failures.
     */
    public void showDialog(String message){
        IOSDialog.Builder builder=new IOSDialog.Builder(getContext());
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
     * Its button opens LoginActivity and finishes the host activity, so the dashboard is removed
     * from the back stack.
     */
    public  void dialogueSession(){
        IOSDialog.Builder builder=new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter ", new DialogInterface.OnClickListener() {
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
     * The toolbar belongs to the host activity, so the title is set again on every resume and not
     * only when the view is built.
     */
    @Override
    public void onResume() {
        super.onResume();

        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView titre = toolbar.findViewById(R.id.title_toolbar);
        titre.setText("Portefeuille SICAV TANIT");
    }
    /**
     * Same action as dialogueSession with a different message and an "OK" button; used only for
     * HTTP 408.
     */
    public  void dialogueTimeout(){
        IOSDialog.Builder builder=new IOSDialog.Builder(getContext());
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


}
