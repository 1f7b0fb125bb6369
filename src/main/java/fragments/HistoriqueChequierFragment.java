/*
 * Shows a screen where the subscriber picks one of their CC-type accounts and opens its
 * cheque-book history. When the view is created, the subscriber code and session ID are read from
 * the "abonne" preferences and the RSA key pair is fetched. getListe then sends a GET for the
 * account list, and its listener appends the CC accounts to the spinner list after a fixed hint
 * entry. The spinner listener keeps the chosen account number in num, and the submit button passes
 * it to ListHistoriqueChequierFragment in a Bundle under "numero". Errors and session states
 * reported by the server lead to message dialogs or back to LoginActivity.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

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
import java.util.List;
import java.util.Map;

import model.listecompteitem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class HistoriqueChequierFragment extends Fragment {

    Spinner typeSpinner;
    List<listecompteitem> typeList;
    Button submitButton;
    /**
     * num starts empty and changes only when a real account (position above 0) is chosen, so
     * pressing submit before any choice passes an empty string; codeAbonne and idSession fall back
     * to empty strings when the preferences lack them.
     */
    String num ="",codeAbonne,idSession;
    /**
     * Key pair taken from RSA when the view is created; used to encrypt every request header and
     * to decrypt the EtatSession response header.
     */
    PrivateKey privateKey;
    PublicKey publicKey;
    /**
     * Created at the end of getListe and dismissed by the success, error or session-check path of
     * that request.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View root= inflater.inflate(R.layout.historique_chequier_fragment,container,false);

        root.setBackground(getResources().getDrawable(R.drawable.img_4));

        // The cast requires the host activity to be DashbordActivity; any other host makes it
        // throw ClassCastException.
        TextView title = ( (DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord).findViewById(R.id.title_toolbar) ;
        title.setText("Historique chéquier");
        SharedPreferences preferences = getActivity().getSharedPreferences("abonne",  Context.MODE_PRIVATE);
        publicKey=RSA.getPublicKey();
        privateKey=RSA.getPrivateKey();
        this.codeAbonne=preferences.getString("CodeAbonne", "");
        this.idSession=preferences.getString("IDSession","");
        Log.i("fddf", "onCreateView: "+codeAbonne);
         typeSpinner=root.findViewById(R.id.typeSpinner);
         submitButton=root.findViewById(R.id.submit);
         typeList = new ArrayList<listecompteitem>();
        // Index 0 is a hint with number "0"; the adapter disables it and the selection listener
        // never copies its number, so real accounts start at index 1.
        typeList.add(0,new listecompteitem("0","Sélectionner le Compte ","TND"));
        // Only queues the request; accounts arrive later and are added to this same typeList
        // object, which is why the adapter below wraps it and is notified from the response
        // listener.
        getListe(codeAbonne);
        ArrayAdapter<listecompteitem> typeAdapter = new ArrayAdapter<listecompteitem>(getContext(), R.layout.spinner_item, typeList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                // the first entry is only a hint and is shown greyed out
                if (position == 0) {
                    textView.setTextColor(Color.GRAY);
                } else {
                    textView.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                // Returning false for position 0 keeps the hint from being picked in the
                // drop-down.
                return position != 0;
            }
        };
        typeAdapter.setDropDownViewResource(R.layout.spinner_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
                // This local shadows the num field and is copied into it only for positions above
                // 0.
                String num=((listecompteitem)parent.getItemAtPosition(position)).getNum();

                parent.getSelectedItemPosition();
                // The shown view is greyed first and turned black again below for a real account,
                // so the hint stays grey when it is the selection; arg1 can be null, hence the
                // checks.
                if (arg1 != null) (( TextView) arg1).setTextColor(Color.GRAY);

                // Selecting the hint, including the spinner's initial selection, leaves the
                // previously stored num unchanged.
                if (position > 0) {
                    if (arg1 != null) (( TextView) arg1).setTextColor(Color.BLACK);
                    HistoriqueChequierFragment.this.num = num;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                bundle.putString("numero",num);
                Fragment listecompteFragment = new ListHistoriqueChequierFragment();
                listecompteFragment.setArguments(bundle);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // add keeps this fragment in the container under the new one, and the back-stack
                // entry lets Back remove the added fragment and show this screen again.
                fragmentTransaction.add(R.id.fragment_container, listecompteFragment, "Back");
                fragmentTransaction.addToBackStack("home");
                fragmentTransaction.commit();
            }
        });
        return  root;
    }

    /**
     * One-button message dialog whose OK only closes it; used for connection, parse and generic
     * service errors.
     */
    public void showDialog(String msg){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView title = ( (DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord).findViewById(R.id.title_toolbar) ;
        // Runs after onCreateView, so this plural title replaces the one set there once the
        // fragment resumes.
        title.setText("Historique chéquiers");
    }

    /**
     * OK starts LoginActivity and finishes the host activity, so the user leaves the dashboard and
     * must log in again.
     */
    public void  dialogueSession(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new  DialogInterface.OnClickListener() {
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
     * Same flow as dialogueSession with a timeout message; used for HTTP 408 responses.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new  DialogInterface.OnClickListener() {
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
     * Fetches the subscriber's accounts from the listeComptes endpoint and shows a non-cancelable
     * progress dialog until one of the request's callbacks dismisses it.
     */
    void getListe(String CodeAbonne){
        Log.i("dfdf", "getCheque: ");

        // The path is appended directly to url_server with no separator added, followed by the
        // code passed in.
        String URL_VALEUR= getResources().getString(R.string.url_server)+"resources/Client/listeComptes/"+CodeAbonne;


        // The app's one request queue is used on every call.
        RequestQueue queue= LoginActivity.getRequestQueue(getContext());
        JsonObjectRequest comptesRequest=new JsonObjectRequest(Request.Method.GET, URL_VALEUR, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Skips all work when the fragment is no longer attached, because getActivity() is
                // then null and getResources() would throw.
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse");
                progressDialog.dismiss();

                // An empty JSON object leaves the spinner holding only the hint.
                if (response.length()>0){
                    try {
                        // A missing "Comptes" array or a missing field in any entry throws
                        // JSONException and shows the generic error; accounts added before the
                        // failing entry stay in the list.
                        JSONArray listCompte=response.getJSONArray("Comptes");


                        for (int i = 0; i < listCompte.length(); i++) {
                            String typeCompte=listCompte.getJSONObject(i).getString("TypeCompte");
                            // matches requires the whole string to fit the pattern, so only a type
                            // exactly "CC" is kept; for example an entry with Rib R and Devise TND
                            // is shown as "CCP - R (TND)" and stored with its NumeroCompte.
                            if (typeCompte.matches("CC")){
                                String puttext="CCP - "+listCompte.getJSONObject(i).getString("Rib")+" ("+listCompte.getJSONObject(i).getString("Devise")+")" ;
                                typeList.add(new listecompteitem(listCompte.getJSONObject(i).getString("NumeroCompte"),puttext,listCompte.getJSONObject(i).getString("Devise")) );
                            }
                            }
                        ((ArrayAdapter<?>) typeSpinner.getAdapter()).notifyDataSetChanged();


                    } catch (JSONException e) {
                        showDialog(getResources().getString(R.string.error));
                        Log.i("sddssd", "onResponse: "+e.getMessage());

                }

            }}

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Same attachment check as in onResponse.
                if (getActivity() == null) return;
                progressDialog.dismiss();

                if (error != null) {
                    // Returns, so a connection error that also has a network response gets no
                    // status dialog below.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    if (error.networkResponse != null) {

                        // 408 shows the timeout dialog and 504 the session dialog; both lead back
                        // to login.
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
                        }
                        else {

                            // For any other status, the session dialog is shown when the
                            // EtatSession header decrypts to anything other than "0"; with no
                            // header, or "0", execution falls through to the generic message.
                            if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")
                                    && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;
                            }
                        }
                        // Runs for every other HTTP error response, when no timeout or session
                        // dialog has been queued.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            

            }

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this when it performs the request, so the timestamp and IP are
                // taken at send time rather than when the request object is built.
                HashMap<String,String> params=new HashMap<>();

                String timeStamp = String.valueOf(System.currentTimeMillis());
                String ip= LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String codecanal= getResources().getString(R.string.code_canal);
                String typecanal= getResources().getString(R.string.type_canal);
                String CodeTerminal=Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String pass = getResources().getString(R.string.password);

                // These two calls sit outside the try, so an exception from them is not caught
                // here and leaves getHeaders.
                String encryptedCodeAbonne = RSA.encryptRSAversion2(codeAbonne, publicKey, privateKey);
                String encryptedSession = RSA.encryptRSAversion2(idSession, publicKey, privateKey);
                String encryptedTypeCanal = "";
                String encryptedCodeCanal = "";
                String encryptedIp = "";
                String encryptedParms= "";
                String encryptedPassword = "";
                String encryptedTimeStamp = "";
                String encryptedCodeTerminal="";
                // If a call in this block throws, that value and every later one in the block stay
                // empty strings, and the headers are still sent with those empty values.
                try {
                    encryptedTypeCanal = RSA.encryptRSAversion2(typecanal, publicKey, privateKey);
                    encryptedCodeTerminal = RSA.encryptRSAversion2(CodeTerminal, publicKey, privateKey);
                    encryptedIp= RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    // Parms carries the method's argument while the CodeAbonne header carries the
                    // field; onCreateView passes the field, so both come from the same preference.
                    encryptedParms = RSA.encryptRSAversion2(CodeAbonne, publicKey, privateKey);
                    encryptedCodeCanal = RSA.encryptRSAversion2(codecanal, publicKey, privateKey);
                    encryptedPassword = RSA.encryptRSAversion2(pass, publicKey, privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timeStamp, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("Content-Type","application/json");
                params.put("cache-control","no-cache");
                params.put("CodeCanal",encryptedCodeCanal);
                params.put("CodeAbonne",encryptedCodeAbonne);
                params.put("password",encryptedPassword);
                params.put("IDSession",encryptedSession);
                params.put("AdresseIp",encryptedIp);
                params.put("TypeCanal",encryptedTypeCanal);
                params.put("Parms",encryptedParms);
                params.put("TimeStamp",encryptedTimeStamp);
                params.put("CodeTerminal",encryptedCodeTerminal);
                return params;
            }


            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                // Runs on a Volley worker thread, so dialogs are posted to the UI thread. A
                // response whose decrypted EtatSession is not "0" goes to the error listener.
                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);

                if (!etatSession.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    // This bare VolleyError has no networkResponse, so the error listener only
                    // dismisses the dialog again and shows no further message.
                    return Response.error(new VolleyError());
                }
                // With EtatSession "0", the default JSON parsing builds the object handed to
                // onResponse.
                return super.parseNetworkResponse(response);
            }
        };
        // No retries, so a single attempt of up to 50 s is made.
        comptesRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        queue.add(comptesRequest);



        progressDialog=new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Back cannot close the dialog; only the dismiss calls in the callbacks above do.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

}
