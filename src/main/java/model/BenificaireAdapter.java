/*
 * Shows saved transfer beneficiaries in a list and lets the user delete one through the server.
 * getView fills each row, switching between a national layout (RIB, no BIC) and an international
 * one (IBAN and BIC), and on each call reloads the subscriber code, session id and RSA key pair
 * into fields. The remove button asks for confirmation, then delete sends an HTTP DELETE with
 * RSA-encrypted headers built from those fields and shows a progress dialog. The reply either
 * drops the row from the list or leads to a message dialog, and two of those dialogs send the user
 * back to LoginActivity and close the host activity.
 */
package model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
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

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class BenificaireAdapter extends BaseAdapter {
    Context context;
    ArrayList<BenificaireItem> BeneficiareArrayList;
    /**
     * Replaced on every delete call and dismissed by both of that request's listeners.
     */
    ProgressDialog progressDialog;
    Activity activity;
    /**
     * The key pair and the code and session strings are set by getView and read later by delete's
     * header builder and error listener, so a delete relies on at least one row having been drawn
     * first.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    String code,session;
    public BenificaireAdapter(Context context, ArrayList<BenificaireItem> beneficiaires,Activity activity) {
        this.BeneficiareArrayList = beneficiaires;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return BeneficiareArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return BeneficiareArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal entry, so a beneficiary object stored twice gets the id
        // of its earliest position.
        return BeneficiareArrayList.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row has no holder, so every widget below is looked up again on each call.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.beneficaire_item, null);

        }
        // Preferences and keys are read again for every row, so the fields hold the latest stored
        // subscriber code and session, or empty strings when those keys are missing.
        SharedPreferences prefs = context.getSharedPreferences("abonne", Context.MODE_PRIVATE);
        publicKey =  RSA.getPublicKey();

        privateKey = RSA.getPrivateKey();
        code=prefs.getString("CodeAbonne", "");
        session=prefs.getString("IDSession", "");
        TextView libelle = convertView.findViewById(R.id.libelle);
        TextView bank = convertView.findViewById(R.id.bank);
        TextView bic = convertView.findViewById(R.id.bic);
        TextView rib = convertView.findViewById(R.id.rib);
        TextView type = convertView.findViewById(R.id.type);
        TextView libiban  = convertView.findViewById(R.id.libiban );
        LinearLayout ligne= convertView.findViewById(R.id.ligne);
        LinearLayout remove = convertView.findViewById(R.id.remove);
        LinearLayout bic_bloc=convertView.findViewById(R.id.bic_bloc);
        libelle.setText(BeneficiareArrayList.get(position).getLibelle()) ;
        bank.setText(BeneficiareArrayList.get(position).getBank()) ;



        // matches tests the whole string against a pattern with no special characters, so only the
        // exact value NATIONAL takes this branch; any other type is shown as international. Each
        // branch sets both blocks' visibility because a recycled row may come from the other kind.
        if (BeneficiareArrayList.get(position).getType().matches("NATIONAL")) {
            ligne.setVisibility(View.GONE);
            bic_bloc.setVisibility(View.GONE);
            libiban.setText("RIB :");


            type.setText("National");
            rib.setText( BeneficiareArrayList.get(position).getRib());
        }
        else {
            ligne.setVisibility(View.VISIBLE);
            bic_bloc.setVisibility(View.VISIBLE);
            libiban.setText("IBAN :");
            type.setText("International");
            // The rib field is reused to show the IBAN, under the IBAN label set above.
            bic.setText(BeneficiareArrayList.get(position).getBic());
            rib.setText(BeneficiareArrayList.get(position).getIban());
        }

        // A new listener is set on every bind, so a recycled row acts on the item at its current
        // position.
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IOSDialog.Builder builder = new IOSDialog.Builder(context);
                builder.setTitle("Supprimer Bénéficiaire");
                builder.setMessage("Voulez vous supprimer ce Bénéficiaire ?");
                builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The key sent to the server matches the number the row displays: RIB for
                        // national entries, IBAN otherwise.
                        if (BeneficiareArrayList.get(position).getType().matches("NATIONAL")) {
                            delete(code,BeneficiareArrayList.get(position).getRib(),position);
                        }
                        else  {
                            delete(code,BeneficiareArrayList.get(position).getIban(),position);
                        }
                    }
                });

                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();

            }
        });





        return convertView;
    }

    /**
     * Asks the server to remove the beneficiary identified by subscriber code idcl and account
     * number rib, and removes the entry at pos only on a success reply. For example idcl C1 and
     * rib R1 give the path resources/Virement/deleteBeneficiaire/C1/R1 appended to the url_server
     * string. pos is the position captured when the row was drawn.
     */
    public void delete(String idcl,String rib,final int pos)
    {
       final String url = context.getResources().getString(R.string.url_server)+"resources/Virement/deleteBeneficiaire/"+idcl+"/"+rib;
        Log.i("url",  "delete: "+url);
        // No request body is sent; the identifiers travel in the URL and in the Parms header.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, (JSONObject)null, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {
                Log.i("dssd", "onResponse: "+response.toString());
                try {
                    // The dialog is dismissed before parsing. It closes even when "message" is
                    // missing and getString throws; in that case the list stays unchanged and the
                    // service-unavailable dialog is shown.
                    progressDialog.dismiss();
            // contains accepts any message holding OK anywhere, so both OK and DELETE OK count as
            // success; any other message shows the generic error string.
            if (response.getString("message").contains("OK") )
            {
                // notifyDataSetChanged redraws the list so the remaining rows move up one place.
                BeneficiareArrayList.remove(pos);
                notifyDataSetChanged();

            }
                else
            {
                showDialog(context.getResources().getString(R.string.error));
            }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }

            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed before any check so the progress dialog closes whichever branch
                // follows; when networkResponse is null and no connection error matches, this is
                // all that happens.
                progressDialog.dismiss();
                if (error != null && error instanceof VolleyError) {
                    // The connection dialog ends handling; the status checks below do not run
                    // even when a networkResponse exists.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError  ) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    final NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {

                        // A 408 reply is handled as a session timeout and a 504 as an expired
                        // session; both show a dialog that leads back to login.
                        if (networkResponse.statusCode == 408) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {


                                    dialogueTimeout();

                                }
                            });
                            return;

                        }
                        else if (networkResponse.statusCode == 504) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {


                                    dialogueSession();

                                }
                            });
                            return;

                        }
                        else {
                            // For any other status the EtatSession header is decrypted with the
                            // private key, and anything other than exactly 0 is handled as an
                            // expired session.
                            Map<String, String> headers =null;

                            headers = networkResponse.headers;
                            if (headers != null)
                            {
                                if (headers.containsKey("EtatSession")) {
                                    if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {


                                                dialogueSession();

                                            }
                                        });
                                        return;
                                    }
                                }
                            }

                        }
                        // This runs for every other non-null networkResponse; 408, 504 and an
                        // expired session return above, so it never appears with their dialogs.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }

                }
            }
        }) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {


                // Volley calls this when it sends the request, so the values come from the fields
                // and the clock at that moment. Each header value is encrypted with
                // RSA.encryptRSAversion2 using both keys.
                HashMap<String, String> headers = new HashMap<>();

                String codeAbonne="";
                String IDSession="";
                String AdresseIp="";
                String CodeCanal="";
                String password="";
                String Parms="";
                String TypeCanal="";String CodeTerminal="";
                String TimeStamp="";
                // Epoch milliseconds, encrypted below like the other values.
                String currentTime = String.valueOf(System.currentTimeMillis());

                String _CodeCanal = context.getResources().getString(R.string.code_canal);
                String _password =context.getResources().getString(R.string.password);
                String _TypeCanal = context.getResources().getString(R.string.type_canal);
                // Joins the two path values with a semicolon: C1 and R1 give C1;R1.
                String _Parms=idcl+";"+rib;
                String _AdresseIp=LoginActivity.getLocalIpAddress();
                Log.i("ip",  "getHeaders: "+_AdresseIp);
                final String  _CodeTerminal = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                codeAbonne= RSA.encryptRSAversion2(code, publicKey, privateKey);
                IDSession= RSA.encryptRSAversion2(session, publicKey, privateKey);
                // If one encryption throws, that value and the ones after it stay empty strings
                // and the request is still sent; the two encryptions above sit outside this try.
                try {
                    TypeCanal=  RSA.encryptRSAversion2(_TypeCanal, publicKey, privateKey);
                    CodeTerminal=  RSA.encryptRSAversion2( _CodeTerminal, publicKey, privateKey);


                    AdresseIp= RSA.encryptRSAversion2(_AdresseIp, publicKey, privateKey);
                    Parms=  RSA.encryptRSAversion2(_Parms, publicKey, privateKey);
                    CodeCanal= RSA.encryptRSAversion2(_CodeCanal, publicKey, privateKey);

                    password= RSA.encryptRSAversion2(_password, publicKey, privateKey);
                    TimeStamp= RSA.encryptRSAversion2(currentTime, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal",CodeCanal);
                headers.put("CodeAbonne",codeAbonne);
                headers.put("password",password);
                headers.put("IDSession",IDSession);
                headers.put("AdresseIp",AdresseIp);
                headers.put("TypeCanal",TypeCanal);
                headers.put("Parms", Parms);
                headers.put("TimeStamp", TimeStamp);
                headers.put("CodeTerminal", CodeTerminal);

                return headers;
            }
        };
        // The app's one request queue is used for every delete call.
        RequestQueue requestQueue = LoginActivity.getRequestQueue(context);
        // 50000 ms socket timeout and zero retries, so the delete is attempted only once.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
        // Created after the request is queued and made non-cancelable, so the user cannot close
        // it; it stays until one of the listeners dismisses it.
        progressDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        progressDialog.setMessage(context.getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();


    }
    /**
     * Shown for a 408 reply; its OK button opens LoginActivity and finishes the host activity so
     * the user must sign in again.
     */
    public void dialogueTimeout() {



        IOSDialog.Builder builder = new IOSDialog.Builder(context);
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");


        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(context, LoginActivity.class);
                context.startActivity(i);
                activity.finish();

            }
        });
        builder.show();
    }

    /**
     * Shows msg with a single OK button that only closes the dialog.
     */
    public void showDialog(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(context);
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
     * Shown for a 504 reply or a nonzero EtatSession; same flow as dialogueTimeout with different
     * text and button label.
     */
    public void dialogueSession() {



        IOSDialog.Builder builder = new IOSDialog.Builder(context);
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");


        builder.setPositiveButton("Se reconnecter ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(context, LoginActivity.class);
                context.startActivity(i);
                activity.finish();

            }
        });
        builder.show();
    }
}
