/*
 * Shows the chequebook request history for the account number passed as the "numero" argument.
 * onCreateView reads the subscriber code and session id from the "abonne" preferences, takes the
 * key pair from RSA and, only when arguments exist, calls getCheque. getCheque sends one Volley
 * GET whose headers all pass through RSA.encryptRSAversion2, and shows a blocking progress dialog.
 * A reply fills the list from its "Detail" array or shows the empty-history panel. Session and
 * error states end in showDialog, dialogueSession or dialogueTimeout; the last two send the user
 * to LoginActivity and finish the host activity.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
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

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.HistoriqueChequeAdapter;
import model.HistoriqueChequeItem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class ListHistoriqueChequierFragment extends Fragment {
    /**
     * Both default to "" when the preference key is absent; getHeaders and each built item read
     * them later, after onCreateView has set them.
     */
    String code="",session="";
    ListView ExtraitListView;
    HistoriqueChequeAdapter historiqueadapter;
    /**
     * Reused across responses and cleared only when a non-empty "Detail" array arrives.
     */
    ArrayList<HistoriqueChequeItem>historiqueArrayList=new ArrayList<>();
    /**
     * Assigned in getCheque; each callback path dismisses it, so it must exist before any callback
     * runs.
     */
    ProgressDialog progressDialog;
    /**
     * Set in onCreateView; the private key decodes the EtatSession header, and both keys go into
     * every encryptRSAversion2 call.
     */
    PrivateKey privateKey;
    PublicKey publicKey;
    /**
     * list wraps the ListView and message is the empty-history panel; a response with a "Detail"
     * array makes exactly one of them visible.
     */
    LinearLayout list,message;

    public ListHistoriqueChequierFragment(){}
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_historique_chequier, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        SharedPreferences getabonne = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = getabonne.getString("CodeAbonne","");
        session = getabonne.getString("IDSession","");
         ExtraitListView=view.findViewById(R.id.extrait_listview);
         list=view.findViewById(R.id.list);
         message=view.findViewById(R.id.message);
         message.setVisibility(View.GONE);

        // The cast requires the host to be DashbordActivity, otherwise a ClassCastException is
        // thrown.
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        publicKey = RSA.getPublicKey();
        privateKey=RSA.getPrivateKey();
        Bundle bundle = getArguments();
        // Without arguments no request is sent, so the list stays as inflated and the message
        // stays hidden.
        if (bundle!=null){
            getCheque(bundle.getString("numero"));
        }
        title.setText("Historique chéquiers");

        return view;
    }
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    void getCheque(String numero) {
        // The number becomes the last path segment: numero "123" gives url_server +
        // "resources/Cheque/historiqueChequier/123", and a null numero appends "null".
        String url =getResources().getString(R.string.url_server)+"resources/Cheque/historiqueChequier/"+numero;
        Log.i("dfdf", "getCheque: "+url);
        // A new queue is made per call, and each callback stops it once the single request is
        // done.
        final RequestQueue queue = Volley.newRequestQueue(getContext());
        JsonObjectRequest historiqueRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // When the fragment is detached getActivity is null, so the callback leaves before
                // touching views or the dialog.
                if (getActivity() == null) { queue.stop(); return; }
                Log.i("hgh", "onResponse");
                progressDialog.dismiss();
                queue.stop();
                // An empty JSON object only dismisses the dialog; neither panel changes
                // visibility.
                if (response.length()>0){
                    list.setVisibility(View.VISIBLE);
                    message.setVisibility(View.GONE);
                    try {
                        // A missing or non-array "Detail" throws JSONException, which goes to the
                        // catch below and shows the generic error dialog.
                        JSONArray array=response.getJSONArray("Detail");
                        if (array.length()>0)
                        {historiqueArrayList.clear();

                            for (int i=0;i<array.length();i++){
                                // Each item takes the entry's Reference, Etat, DateDomande and
                                // BureauReception strings plus the subscriber code; a missing key
                                // throws and ends the loop in the catch.
                                historiqueArrayList.add(new HistoriqueChequeItem(array.getJSONObject(i).getString("Reference"),array.getJSONObject(i).getString("Etat"),array.getJSONObject(i).getString("DateDomande"),array.getJSONObject(i).getString("BureauReception"),code));

                            }
                            // A new adapter is built for each response over the same list object.
                            historiqueadapter = new HistoriqueChequeAdapter(getContext(), historiqueArrayList);
                            ExtraitListView.setAdapter(historiqueadapter);
                        }
                        else {
                            list.setVisibility(View.GONE);
                            message.setVisibility(View.VISIBLE);

                        }

                    } catch (JSONException e) {
                        showDialog(getResources().getString(R.string.error));
                        Log.i("sddssd", "onResponse: "+e.getMessage());
                    }


                }


            }

        }, new Response.ErrorListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) { queue.stop(); return; }
                progressDialog.dismiss();
                queue.stop();

                // Only one dialog is shown for one error: a connection error shows its dialog and
                // skips the status checks below.
                if (error != null) {

                    // These three error types all get the connection message.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                      showDialog("Veuillez vérifier votre connexion internet");
                      return;


                    }

                    // Errors without a network response show no dialog here, including the empty
                    // VolleyError returned from parseNetworkResponse, whose session dialog was
                    // already posted.
                    NetworkResponse networkResponse = error.networkResponse;

                    if (networkResponse != null) {
                        // Status 408 leads to the timeout dialog, and 504 to the session dialog.
                        if (error.networkResponse.statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {


                                    dialogueTimeout();

                                }});
                            return;
                        }
                        else if (error.networkResponse.statusCode == 504){
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {

                                    dialogueSession();

                                }});
                            return;
                        }
                        else if (error.networkResponse.headers!=null &&error.networkResponse.headers.containsKey("EtatSession") && !RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {

                                    dialogueSession();

                                }});
                            return;
                        }



                        // Shown for every other error that carries a network response, when no
                        // timeout or session dialog was raised above.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }
                }



            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built again each time the request is sent, so TimeStamp is the send time in
                // milliseconds since the epoch.
                Map<String, String> headers = new HashMap<String, String>();

                String timeStamp = String.valueOf(System.currentTimeMillis());
                String address = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+address);


                String codeCanal1 = getResources().getString(R.string.code_canal);
                String type = getResources().getString(R.string.type_canal);

                String password1 = getResources().getString(R.string.password);
                // These two calls sit outside the try, so an exception here propagates out of
                // getHeaders instead of leaving the header empty.
                String encryptedCode = RSA.encryptRSAversion2(code, publicKey,privateKey);
                String IDSession=  RSA.encryptRSAversion2(session, publicKey,privateKey);
                String encryptedType="";
                String encryptedCodeTerminal="";
                String Adress= "";
                String CodeCanal="";
                String Password="";
                String encryptedTimeStamp="";

                // values encrypted before a failure are kept, the rest stay empty
                try {
                    encryptedType= RSA.encryptRSAversion2(type, publicKey,privateKey);
                    // CodeTerminal is produced from an empty string.
                    encryptedCodeTerminal = RSA.encryptRSAversion2("", publicKey,privateKey);
                    Adress= RSA.encryptRSAversion2(address, publicKey,privateKey);
                    String Parms= RSA.encryptRSAversion2("", publicKey,privateKey);
                    CodeCanal= RSA.encryptRSAversion2(codeCanal1, publicKey,privateKey);
                    Password= RSA.encryptRSAversion2(password1, publicKey,privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timeStamp, publicKey,privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", CodeCanal);
                headers.put("CodeAbonne", encryptedCode);
                headers.put("password", Password);
                headers.put("IDSession",IDSession );

                headers.put("AdresseIp",Adress );
                headers.put("TypeCanal",encryptedType );

                // Parms is sent as a literal empty string.
                headers.put("Parms","");
                headers.put("TimeStamp",encryptedTimeStamp);
                headers.put("CodeTerminal",encryptedCodeTerminal);

                return headers;
            }


            @Override
            @SuppressWarnings("deprecation")
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread for a reply that Volley has not already turned
                // into an error.
                String sessionresp=(response.headers.get("EtatSession")) ;
                sessionresp = RSA.decryptRSAversion2(sessionresp, privateKey);




                // Any value other than "0" means the session is no longer valid; the reply then
                // goes to the error listener, not onResponse.
                if (!sessionresp.matches("0")){

                    // Dialog work is posted to the main thread because this method runs off it.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            dialogueSession();
                        }

                    });
                    // This error carries no network response, so onErrorResponse adds no second
                    // dialog.
                    return Response.error(new VolleyError());


                }


                // For "0" the body is parsed as JSON by JsonObjectRequest; a body that is not JSON
                // reaches the error listener instead.
                return super.parseNetworkResponse(response);

            }
        };
        // No retries, so a single attempt of up to 50 s is made.
        historiqueRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(historiqueRequest);

        // Shown after queueing, yet before any callback, since Volley delivers results on the main
        // thread after getCheque returns; being non-cancelable, only a callback removes it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
    /**
     * A one-button message dialog; OK just closes it.
     */
    public void showDialog(String msg){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Sets the toolbar title again each time the fragment returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Historique chéquier");
    }
    /**
     * OK opens LoginActivity and finishes the host activity, so it drops out of the back stack.
     */
    public void dialogueSession(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent=new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();



            }
        });
        builder.show();
    }
    /**
     * Same flow as dialogueSession with a timeout message; reached only from a 408 status.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent=new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();


            }
        });
        builder.show();
    }
}
