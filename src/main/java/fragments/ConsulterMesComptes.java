/*
 * Shows the subscriber's accounts in a card slider, fetched with one Volley GET each time the view
 * is created. onCreateView reads the subscriber code, session id and profile type from the
 * "abonne" preferences and loads the RSA key pair into fields. getComptesList then uses those
 * fields for the URL, the encrypted request headers and the decryption of an error header. A
 * blocking progress dialog stays up until the success or error listener dismisses it. Each
 * listener then fills the slider, shows the empty-state message or opens one of the dialogs
 * defined below. The import button sends ccpnet profiles to a dialog and every other profile to an
 * info fragment, both pushed onto the back stack over the shared fragment container.
 */
package fragments;

import android.annotation.SuppressLint;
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

import androidx.annotation.Nullable;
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
import com.github.islamkhsh.CardSliderIndicator;
import com.github.islamkhsh.CardSliderViewPager;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.CompteAdapter;
import model.CompteItem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class ConsulterMesComptes extends Fragment {
    /**
     * Subscriber code and session id copied from preferences in onCreateView; getComptesList reads
     * both, so it must run after they are set, and missing keys give empty strings that still
     * produce a request.
     */
    String code,session;
    /**
     * importer is the import button; text is the empty-state message, hidden until a reply shows
     * no accounts.
     */
    LinearLayout importer,text;
    /**
     * Created in getComptesList after the request is queued; both listeners dismiss it, which
     * works because Volley delivers callbacks on the main thread after that method has returned.
     */
    ProgressDialog progressDialog;
    /**
     * Filled only by the success listener and never cleared; onCreateView makes a fresh list
     * before each request, so it holds one reply's accounts.
     */
    ArrayList <CompteItem> compteArrayList;
    CardSliderViewPager CompteSlider;
    CompteAdapter compteAdapter;
    /**
     * Key pair loaded in onCreateView, used to encrypt every header and to decrypt the EtatSession
     * error header.
     */
    PublicKey pk;
    PrivateKey pr;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mes_comptes_fragment, container,false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        compteArrayList = new ArrayList<>();
        CompteSlider=view.findViewById(R.id.mes_compte_slider);
        CardSliderIndicator indicator=view.findViewById(R.id.compte_slider_indicator);
        text=view.findViewById(R.id.message);
        text.setVisibility(View.GONE);
        Toolbar toolbar=((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        ImageView logo=toolbar.findViewById(R.id.logo);
        ImageView partager=toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer=toolbar.findViewById(R.id.filtrer);
        importer=view.findViewById(R.id.importer);
        TextView titl= toolbar.findViewById(R.id.title_toolbar);
        titl.setText("Comptes");
        SharedPreferences preferences = null;
        // The "abonne" preferences hold the login data; any missing key reads as an empty string.
        preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        // Keys are loaded before getComptesList runs, since its header builder and error listener
        // read pk and pr.
        pk =  RSA.getPublicKey();
        pr =  RSA.getPrivateKey();
        code=preferences.getString("CodeAbonne", "");
        session=preferences.getString("IDSession", "");
        String type=preferences.getString("type","");
        importer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches with this plain-word pattern is true only for the exact text "ccpnet";
                // an empty or any other type goes to the info fragment.
                if (type.matches("ccpnet")){
                    showDialogToImporterCompte();
                }else{
                    // The info fragment is added over this one rather than replacing it, and the
                    // back stack entry lets Back remove it again.
                    InfoImporterMesComptesFragment second= new InfoImporterMesComptesFragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out,R.anim.fade_in, R.anim.slide_out);
                    transaction.add(R.id.fragment_container, second,"Back");
                    transaction.addToBackStack("home");
                    transaction.commit();
                }
            }
        });getComptesList();
        return view;
    }
    /**
     * Loads the accounts for code with a GET to the server's mesComptes resource, e.g. code "123"
     * gives a URL ending in resources/Client/mesComptes/123, and blocks the screen with a progress
     * dialog until a listener handles the result.
     */
    void getComptesList() {
        String url = getResources().getString(R.string.url_server)+"resources/Client/mesComptes/"+code;
        // A new queue per call; each listener stops it once its single request has finished.
        RequestQueue queue = Volley.newRequestQueue(getActivity().getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // If the fragment is detached when the reply arrives, the queue stops and no view
                // or dialog is touched.
                if (getActivity() == null) { queue.stop(); return; }
                queue.stop();
                try {
                    progressDialog.dismiss();
                    // An empty body means no accounts and shows the message without parsing.
                    if (response.matches("")){
                        text.setVisibility(View.VISIBLE);
                    }else{
                        JSONObject JSO = new JSONObject(response);
                        // A body without the Comptes key, or with an empty array, is treated the
                        // same as no accounts.
                        if (JSO.has("Comptes")) {
                            try {
                                JSONArray listeComptes = JSO.getJSONArray("Comptes");
                                if (listeComptes.length() > 0) {
                                    text.setVisibility(View.GONE);
                                    for (int i = 0; i < listeComptes.length(); i++) {
                                        // Each account becomes one card; the first argument is
                                        // always "0" and NatureCompte fills two positions. A
                                        // missing field throws JSONException out of the loop, and
                                        // since the adapter is set only after the loop, none of
                                        // the cards built so far are shown.
                                        compteArrayList.add(new CompteItem(
                                                "0",
                                                listeComptes.getJSONObject(i).getString("TypeCompte"),
                                                listeComptes.getJSONObject(i).getString("NatureCompte"),
                                                listeComptes.getJSONObject(i).getString("NumeroCompte"),
                                                listeComptes.getJSONObject(i).getString("NatureCompte"),
                                                listeComptes.getJSONObject(i).getString("kleCompte"),
                                                listeComptes.getJSONObject(i).getString("Solde"),
                                                listeComptes.getJSONObject(i).getString("Devise"),
                                                listeComptes.getJSONObject(i).getString("autreOp")
                                        ));
                                    }
                                    compteAdapter = new CompteAdapter(compteArrayList, getContext());
                                    CompteSlider.setAdapter(compteAdapter);
                                }else{
                                    text.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException E) {
                                showDialog(getResources().getString(R.string.error));
                                Log.i("fdf", "onResponse: "+E.getMessage());
                            }
                        }else{
                            text.setVisibility(View.VISIBLE);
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
                // Same detached-fragment guard as the success path.
                if (getActivity() == null) { queue.stop(); return; }
                progressDialog.dismiss();
                queue.stop();
                // A null error, or one that is neither an auth nor a network failure and has no
                // response (a Volley timeout, for instance), only dismisses the progress dialog
                // and shows no message.
                if (error != null) {
                    // A rejected authentication sends the user to log in again. The other
                    // connection errors get only the connectivity dialog, even when a response
                    // also exists.
                    if (error instanceof AuthFailureError) {
                        dialogueSession();
                        return;
                    }
                    if (error instanceof NetworkError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    // 408 leads to the timeout dialog. 504, or an EtatSession header other than
                    // "0", leads to the session dialog. The generic "unavailable" dialog is shown
                    // after every other error that carries a response.
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 408) {
                            // runOnUiThread runs the dialog at once here, because Volley already
                            // calls this listener on the main thread.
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
                        } else if (error.networkResponse.headers != null) {
                            if (error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), pr).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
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
                HashMap<String, String> headers = new HashMap<String, String>();
                String time= String.valueOf(System.currentTimeMillis());
                String codeCanal=getResources().getString(R.string.code_canal);
                String password =getResources().getString(R.string.password);
                String typeCanal=getResources().getString(R.string.type_canal);
                // Parms carries the same subscriber code as CodeAbonne, encrypted as a separate
                // value.
                String parms=code;
                String addrip= LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+addrip);
                // ANDROID_ID identifies the device and is sent as CodeTerminal.
                @SuppressLint("HardwareIds") String terminal= Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // Every header value is RSA-encrypted; values after a failed encryption stay empty
                String code_abonnet= RSA.encryptRSAversion2(code,pk,pr);
                // Code and session are encrypted outside the try, so an exception from them leaves
                // getHeaders instead of producing an empty header.
                String session_abonnet= RSA.encryptRSAversion2(session,pk,pr);
                String type_canal="";
                String terminal_abonnet="";
                String parm_abonnet="";
                String adrip_abonnet="";
                String time_abonnet="";
                String password_abonnet="";
                String codecanal_abonnet="";
                try {
                    type_canal= RSA.encryptRSAversion2(typeCanal,pk,pr);
                    terminal_abonnet= RSA.encryptRSAversion2(terminal,pk,pr);
                    adrip_abonnet= RSA.encryptRSAversion2(addrip,pk,pr);
                    parm_abonnet= RSA.encryptRSAversion2(parms,pk,pr);
                    codecanal_abonnet= RSA.encryptRSAversion2(codeCanal,pk,pr);
                    password_abonnet= RSA.encryptRSAversion2(password,pk,pr);
                    time_abonnet= RSA.encryptRSAversion2(time,pk,pr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal",codecanal_abonnet );
                headers.put("CodeAbonne",code_abonnet );
                headers.put("password",password_abonnet);
                headers.put("IDSession",session_abonnet );
                headers.put("AdresseIp",adrip_abonnet );
                headers.put("TypeCanal",type_canal);
                headers.put("Parms",parm_abonnet);
                headers.put("TimeStamp",time_abonnet);
                headers.put("CodeTerminal",terminal_abonnet);
                return headers;

            }


            // Adds nothing to StringRequest's own parsing of the body.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                return super.parseNetworkResponse(response);
            }
        };

        // Starts with a 50000 ms timeout and allows Volley's default retry count with the default
        // multiplier of 1, which doubles the timeout each retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
        // Not cancelable, so the screen stays blocked through every retry until one of the
        // listeners dismisses it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
    /**
     * Shows msg in a one-button dialog whose button only closes it.
     */
    public void showDialog(String msg){
        IOSDialog.Builder alertDialog= new IOSDialog.Builder(getContext());
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
    /**
     * The only button opens LoginActivity and finishes the hosting activity, so Back does not
     * return to the dashboard.
     */
    public void dialogueSession(){
        IOSDialog.Builder alertDialog= new IOSDialog.Builder(getContext());
        alertDialog.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        alertDialog.setPositiveButton("Se reconnecter ",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent= new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar=((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView titl= toolbar.findViewById(R.id.title_toolbar);
        titl.setText("Comptes");
    }
    /**
     * Same flow as dialogueSession, with a timeout message and an OK button.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder alertDialog= new IOSDialog.Builder(getContext());
        alertDialog.setMessage("session Timeout ,vous devez connecter de nouveau ");
        alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent= new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Informations adds the ccpnet profile fragment over this one with the same animations, tag
     * and back stack name as the import path; Annuler only dismisses the dialog.
     */
    public void showDialogToImporterCompte(){
        IOSDialog.Builder alertDialog= new IOSDialog.Builder(getContext());
        alertDialog.setMessage("Vous devrez compléter vos informations pour bénéficier de ce service. ");
        alertDialog.setPositiveButton("Informations",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                modifierProfileCcpnet1 second= new modifierProfileCcpnet1();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out,R.anim.fade_in, R.anim.slide_out);
                transaction.add(R.id.fragment_container, second,"Back");
                transaction.addToBackStack("home");
                transaction.commit();
            }
        });
        alertDialog.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
