/*
 * Lets the user send a transfer from one of their CC accounts to a beneficiary chosen on a
 * separate picker screen. On creation it reads the subscriber code and session from the "abonne"
 * preferences, fills the motif spinner from a fixed list, and fetches the account list over HTTP
 * into the account spinner. The spinner listeners and the picker result store their choices in
 * fields, and virement later packs those fields into a JSON body sent with PUT. Both requests
 * share one lazily built Volley queue, the same RSA-encrypted header set and one progress dialog
 * field. Both error listeners turn 408, 504 and non-"0" EtatSession replies into dialogs that lead
 * back to LoginActivity.
 */
package fragments;

import android.app.Activity;
import android.provider.Settings;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Places;
import model.listecompteitem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * Must be hosted by DashbordActivity, because onResume casts to it, in a layout with a
 * fragment_container view where the beneficiary picker is added.
 */
public class AjouterVirementEnregistrer extends Fragment {

    TextView nomselected,typeselected,dv;
    Spinner numSpinner,motif;
    List<listecompteitem> numList;
    List<Places> motifList;
    LinearLayout addbenif,containerbenif;
    Button envoyer;
    EditText complement,montant;
    /**
     * code and session are read in onCreateView and sent encrypted in every header set. devise and
     * mtf hold the chosen account's currency and the chosen motif title, and stay "" until a real
     * spinner entry is picked.
     */
    String code="",session="",devise="",mtf="";
    /**
     * The beneficiary values are filled from the picker result in onActivityResult and copied
     * unchanged into the transfer body. datevirement is overwritten each time virement runs.
     */
    String nom_benif="",bic_benif="",banque_benif="",rib_benif="",iban_benif="",datevirement="",type_benif="";
    /**
     * Number of the debit account chosen in numSpinner; the send button does not call virement
     * while it is empty.
     */
    String rib="";
    /**
     * Loaded once in onCreateView. Both keys go into every header encryption, and the private key
     * also decrypts the EtatSession response header.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * One field shared by both requests: each request replaces it just after queueing, and the
     * listeners dismiss whichever dialog it holds at that moment.
     */
    ProgressDialog progressDialog;
    /**
     * Created on first use by getRequestQueue, then stopped and cleared in onDestroy.
     */
    private RequestQueue queue;
    /**
     * code and session are read before getComptesList runs further down, because its URL and
     * headers are built from them. Both spinner lists get their placeholder at index 0 before
     * their adapters are attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.ajouter_un_virement_enregistrer,container,false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        // When the preferences hold nothing, code and session become "" and are still encrypted
        // and sent as they are.
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = prefs.getString("CodeAbonne", "");
        session=prefs.getString("IDSession", "");
        numList=new ArrayList<>();
        EditText nom=view.findViewById(R.id.nom);
        motifList=new ArrayList<>();
        montant=view.findViewById(R.id.montant);
        // Restricts what can be typed in the amount field; virement later sends that text
        // unchanged as MONTANT.
        montant.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(9,3)});
        dv=view.findViewById(R.id.dv);
        nomselected=view.findViewById(R.id.nomb);
        typeselected=view.findViewById(R.id.type);
        containerbenif=view.findViewById(R.id.containerbenif);
        publicKey=RSA.getPublicKey();
        privateKey=RSA.getPrivateKey();
        addbenif=view.findViewById(R.id.addbenif);
        // Opens the beneficiary picker with request code 1, which onActivityResult checks for, and
        // "from" set to "2". Because the picker is added rather than replacing this fragment, and
        // the transaction joins the back stack, Back returns here with the current entries still
        // in place.
        addbenif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectBenificaireFragment f = new SelectBenificaireFragment();
                f.setTargetFragment(AjouterVirementEnregistrer.this,1);
                Bundle bundle = new Bundle();
                bundle.putString("from", "2");
                f.setArguments(bundle);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment_container, f, "Back");
                fragmentTransaction.addToBackStack("home");
                fragmentTransaction.commit();
            }
        });
        envoyer=view.findViewById(R.id.envoyer);
        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty string, so each check requires a non-empty
                // value. Motif, reference, beneficiary RIB and IBAN are not checked here, so they
                // can reach the body empty.
                if(!rib.matches("") && !montant.getText().toString().matches("") && !bic_benif.matches("") && !banque_benif.matches("") && !nom_benif.matches("") ){
                    virement();
                }else {
                    showDialog("Veuillez saisir tous les informations");
                }
            }
        });
        numSpinner=view.findViewById(R.id.numSpinner);
        motif=view.findViewById(R.id.motif);
        complement=view.findViewById(R.id.complement);
        // Both placeholders use the id "0", which is never read, because both listeners ignore
        // position 0.
        numList.add(0,new listecompteitem("0","Sélectionner le Compte à débiter","TND"));
        motifList.add(0,new Places("0","Sélectionner le Motif de virement"));
        // Each motif becomes a Places whose id and title are the same text, stored at indexes 1 to
        // 16 after the placeholder.
        String[] motifsVirements = new String[] {"Achat", "Aide", "Alimentation", "Amende", "Collecte", "Crédit", "Don", "Dépense", "Epargne", "Facture","Frais", "Impôts", "Loyer", "Placement", "Remboursement", "Autre motif"};
        for (int i=0;i<motifsVirements.length;i++){
            motifList.add(i+1,new Places(motifsVirements[i],motifsVirements[i]));
        }
        // This runs before the account adapter below is attached. Volley delivers replies on the
        // main thread, so onResponse can only run after onCreateView returns, when the adapter it
        // refreshes already exists.
        getComptesList();

        ArrayAdapter<listecompteitem> dataAdapter = new ArrayAdapter<listecompteitem>(getContext(), R.layout.spinner_item,
                numList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textview = (TextView) view;
                // Gray marks the placeholder row and black marks real accounts; the motif adapter
                // below uses the same scheme.
                if (position == 0) {
                    textview.setTextColor(Color.GRAY);
                } else {
                    textview.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                // Disable the first item from Spinner
                // First item will be use for hint
                return position != 0;
            }

        };
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        numSpinner.setAdapter(dataAdapter);
        // At position 0 the currency label is only hidden, and rib and devise keep their values.
        // Example: picking "CCP - 0123 (TND)" sets rib to "0123" and devise to "TND", and shows
        // "TND" in dv.
        numSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listecompteitem valuerib=(listecompteitem) parent.getItemAtPosition(position);
                String getrib = valuerib.getNum();
                valuerib.getRib();
                String deviseCompte=valuerib.getDevise();
                if (position > 0) {
                   rib=getrib;
                    devise=deviseCompte;
                    dv.setVisibility(View.VISIBLE);
                    dv.setText(devise);

                }else{
                    dv.setVisibility(View.GONE);
                }

            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<Places> motifDataAdapter = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item,
                motifList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textview = (TextView) view;
                if (position == 0) {
                    textview.setTextColor(Color.GRAY);
                } else {
                    textview.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                // Disable the first item from Spinner
                // First item will be use for hint
                return position != 0;
            }

        };
        motifDataAdapter.setDropDownViewResource(R.layout.spinner_item);
        motif.setAdapter(motifDataAdapter);
        // mtf takes the picked title, for example "Loyer". Until a motif is picked it stays "",
        // and virement sends an empty MOTIF.
        motif.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places valuemotif=(Places) parent.getItemAtPosition(position);
                String motifS = valuemotif.getTitle();
                if (position > 0) {
                    mtf=motifS;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return view;
    }
    /**
     * Requests the subscriber's accounts with a GET on the listeComptes path followed by code, and
     * appends the CC accounts to numList after the placeholder. The progress dialog is created
     * after the request is queued; the listeners can still dismiss it because they are delivered
     * on the main thread after this method returns.
     */
    void getComptesList(){
        String url = getResources().getString(R.string.url_server) + "resources/Client/listeComptes/"+code;
        // The request queue is shared with the transfer and stopped when the screen is destroyed.
        RequestQueue requestQueue = getRequestQueue();
        JsonObjectRequest objectRequest=new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(JSONObject response) {
                        // The fragment may have been detached during the wait, and returning here
                        // skips every call that needs the activity or the context.
                        if (getActivity() == null) return;
                        Log.i("hgh", "onResponse: " + response.toString());
                        progressDialog.dismiss();
                        // If the reply has no "Comptes" key nothing is added, and the spinner
                        // keeps only its placeholder.
                        if(response.has("Comptes"))
                            try {
                                JSONArray jr = response.getJSONArray("Comptes");
                                if (jr.length() > 0) {
                                    for (int i = 0; i < jr.length(); i++) {
                                        // matches("CC") tests the whole string, so only accounts
                                        // whose type is exactly CC are kept. Example: Rib "0123"
                                        // with Devise "TND" gives the label "CCP - 0123 (TND)",
                                        // and the Rib becomes the item number that the listener
                                        // later copies into rib.
                                        if( jr.getJSONObject(i).getString("TypeCompte").matches("CC")){
                                            String typeCompte="CCP";
                                            String compte=typeCompte + " - " + jr.getJSONObject(i).getString("Rib")+ " " + "("+ jr.getJSONObject(i).getString("Devise") + ")";

                                            numList.add(new listecompteitem(jr.getJSONObject(i).getString("Rib"),compte,jr.getJSONObject(i).getString("Devise")));
                                        }
                                    }
                                }
                                ((ArrayAdapter<?>) numSpinner.getAdapter()).notifyDataSetChanged();

                            } catch (JSONException e) {
                                showDialog(getResources().getString(R.string.error));
                                Log.i("fdf", "onResponse: "+e.getMessage());
                            }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();

                if (error != null) {
                    // These checks are exclusive. A connection error gets only the connectivity
                    // dialog, even when it carries a network response.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }
                    else if (error.networkResponse != null) {
                        // This local code hides the subscriber code field, but only inside this
                        // block.
                        int code = error.networkResponse.statusCode;
                        // A 408 leads to the timeout dialog and a 504 to the session dialog. Both
                        // send the user to LoginActivity when OK is pressed.
                        if (code == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        } else if (code == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        }else{
                            // For any other status, the EtatSession header is decrypted when
                            // present. Any value other than "0" is treated as an expired session
                            // and ends handling here.
                            if(error.networkResponse.headers!=null)
                                if(error.networkResponse.headers.containsKey("EtatSession"))
                                    if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogueSession();
                                            }
                                        });
                                        return;
                                    }
                        }
                        // This is shown for every other error with a network response. Pressing OK
                        // goes back to the previous screen.
                        showDialogBack("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }




            }
        }){

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this on its worker thread each time it sends the request, so the
                // timestamp is taken at send time.
                HashMap<String, String> headers = new HashMap<>();
                String timestamp = String.valueOf(System.currentTimeMillis());

                String ipAddress = LoginActivity.getLocalIpAddress();
                String codeCanal = getResources().getString(R.string.code_canal);
                String typeCanal = getResources().getString(R.string.type_canal);
                String password = getResources().getString(R.string.password);

                // code and session are encrypted outside the try, so an exception thrown here is
                // not caught by the block below.
                String codeCrypte = RSA.encryptRSAversion2(code,publicKey,privateKey);
                String sessionCrypte = RSA.encryptRSAversion2(session,publicKey,privateKey);
                String pwd="";
                String typeCanalD ="";
                String codeTerminalD="";
                String time_stampD="";
                String codeCanalD="";
                String ipAddressD="";

                // The assignments run in order. If a call throws, every value after it is sent as
                // "". Example: if encrypting ipAddress fails, CodeCanal, password and TimeStamp go
                // out empty, while TypeCanal and CodeTerminal keep their encrypted values.
                try {
                    typeCanalD = RSA.encryptRSAversion2(typeCanal,publicKey,privateKey);
                    // CodeTerminal is the device's ANDROID_ID, encrypted like the other values.
                    codeTerminalD = RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID),publicKey,privateKey);
                    ipAddressD = RSA.encryptRSAversion2(ipAddress,publicKey,privateKey);
                    RSA.encryptRSAversion2("",publicKey,privateKey);
                    codeCanalD = RSA.encryptRSAversion2(codeCanal,publicKey,privateKey);
                    pwd = RSA.encryptRSAversion2(password,publicKey,privateKey);
                    time_stampD = RSA.encryptRSAversion2(timestamp,publicKey,privateKey);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", codeCanalD);
                headers.put("CodeAbonne", codeCrypte);
                headers.put("password", pwd);
                headers.put("IDSession", sessionCrypte);
                headers.put("AdresseIp", ipAddressD);
                headers.put("TypeCanal", typeCanalD);
                // Parms is the only header sent empty and unencrypted.
                headers.put("Parms", "");
                headers.put("TimeStamp",  time_stampD);
                headers.put("CodeTerminal",  codeTerminalD);
                return headers;
            }
            // This runs on a Volley worker thread, not the main thread, so showing the session
            // dialog has to go through runOnUiThread. Any decrypted EtatSession other than "0"
            // shows that dialog, and the reply then goes to the error listener, not
            // onResponse.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Volley calls this only for successful statuses. Error statuses skip it and go
                // straight to the error listener, which is why that listener checks EtatSession
                // again. The VolleyError returned below has no network response, so the error
                // listener only closes the progress dialog and shows no second message.
                String etat = RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);

                if (!etat.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    return Response.error(new VolleyError());

                }
                // When the state is "0", JsonObjectRequest parses the body as JSON and passes it
                // to onResponse.
                return super.parseNetworkResponse(response);
            }
        };
        // A 50000 ms timeout and no retries, so a single attempt is made.
        objectRequest.setRetryPolicy(new

                DefaultRetryPolicy(

                50000,

                0,

                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(objectRequest);
        // The dialog cannot be cancelled by the user, so it closes only when a listener dismisses
        // it.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * OK only closes the dialog, so the user stays on this screen with the entries intact.
     */
    public void  showDialog(String msg){
        IOSDialog.Builder iosBuilder = new IOSDialog.Builder(getContext());
        iosBuilder.setMessage(msg);
        iosBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        iosBuilder.show();
    }

    /**
     * The cast fails unless the host is DashbordActivity. The toolbar title is set again on every
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title=toolbar.findViewById(R.id.title_toolbar);
        title.setText("Virement Préconfiguré");

    }

    /**
     * Clearing the field after stop lets getRequestQueue build a new queue if a request were
     * started later. Replies that still arrive are handled by listeners that check getActivity
     * first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (queue != null) {
            queue.stop();
            queue = null;
        }
    }

    /**
     * Built from the application context rather than the activity, and shared by the account-list
     * and transfer requests.
     */
    private RequestQueue getRequestQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(getContext().getApplicationContext());
        }
        return queue;
    }
    /**
     * OK opens LoginActivity and finishes the host activity, so the user has to sign in again.
     * Shown for 504 replies and for any EtatSession other than "0".
     */
    public void dialogueSession() {
        IOSDialog.Builder iosBuilder = new IOSDialog.Builder(getContext());
        iosBuilder.setMessage("Votre session est expiré");
        iosBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();

            }
        });

        iosBuilder.show();
    }
    /**
     * OK runs the activity's back handling and leaves this screen. Used after a successful
     * transfer and when the account list cannot be loaded.
     */
    public void  showDialogBack(String msg){
        IOSDialog.Builder iosBuilder = new IOSDialog.Builder(getContext());
        iosBuilder.setMessage(msg);
        iosBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int id) {
                getActivity().onBackPressed();
            }
        });

        iosBuilder.show();
    }
    /**
     * Behaves like dialogueSession and differs only in its message. Shown for 408 replies.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder iosBuilder = new IOSDialog.Builder(getContext());
        iosBuilder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        iosBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();

            }
        });

        iosBuilder.show();
    }

    /**
     * Only RESULT_OK with request code 1, the code given to setTargetFragment, is handled. Any
     * other result leaves the beneficiary fields unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Activity.RESULT_OK == resultCode && requestCode == 1) {
            nom_benif= data.getStringExtra("nom");
            rib_benif= data.getStringExtra("rib");
            iban_benif= data.getStringExtra("iban");
            bic_benif= data.getStringExtra("bic");
            banque_benif= data.getStringExtra("banque");
            type_benif=data.getStringExtra("type");
            // The panel is shown only when both type and name are non-empty, and its second line
            // shows the beneficiary RIB, not the type. Otherwise the panel is hidden and its text
            // cleared, but the fields keep the received values.
            if(!type_benif.matches("") && !nom_benif.matches("") ){
                containerbenif.setVisibility(View.VISIBLE);
                nomselected.setText(nom_benif);
                typeselected.setText(rib_benif);
            }else{
                containerbenif.setVisibility(View.GONE);
                nomselected.setText("");
                typeselected.setText("");
            }


        }

    }

    /**
     * Builds the PUT body once from the current field values, so edits made while the request is
     * pending are not sent. The virementConfigure reply decides whether the screen closes.
     */
    public void virement(){
        String url = getResources().getString(R.string.url_server) + "resources/Virement/virementConfigure";

        final JSONObject jsonBody = new JSONObject();

        try {
            Date c = Calendar.getInstance().getTime();

            // The pattern pads day and month to two digits. The date comes from the device clock
            // in the default time zone.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            datevirement = df.format(c);
            // IDTEMPLATE and CANALTEMPLATE are sent empty. MONTANT is the amount exactly as typed,
            // sent as a string and not as a number.
            jsonBody.put("IDTEMPLATE", "");
            jsonBody.put("IDCLIENT", code);
            jsonBody.put("RIBDEBIT", rib);
            jsonBody.put("NOMBENEFICIAIRE", nom_benif);
            jsonBody.put("RIBBENEFICIAIRE", rib_benif);
            jsonBody.put("IBANBENEFICIAIRE", iban_benif);
            jsonBody.put("BICBANKBENEFICIAIRE", bic_benif);
            jsonBody.put("BANKBENEFICIAIRE", banque_benif);
            jsonBody.put("MOTIF", mtf);
            jsonBody.put("REFERENCE", complement.getText().toString());
            jsonBody.put("MONTANT", montant.getText().toString());
            jsonBody.put("DEVISE", devise);
            jsonBody.put("DATETEMPLATE", datevirement);


            jsonBody.put("CANALTEMPLATE", "");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Serialized here once. The request is built with a null JSONObject, so getBody below
        // supplies these bytes.
        final String requestBody = jsonBody.toString();
        Log.i("dfdfd", "virement");
        RequestQueue requestQueue = getRequestQueue();
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.PUT, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) return;
                        Log.i("dfdfd", "virement: onResponse");
                        progressDialog.dismiss();
                        try {
                            // Success requires "message" to be exactly "OK". The server's
                            // responsetext is shown in both cases: on success it leaves the screen
                            // through showDialogBack, otherwise the form stays open for another
                            // try.
                            if(response.getString("message").matches("OK")){
                                showDialogBack(response.getString("responsetext"));
                            }else{
                                showDialog(response.getString("responsetext"));
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                            // A reply missing message or responsetext falls back to the generic
                            // unavailability text.
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;

                progressDialog.dismiss();
                if (error != null) {
                    Log.i("ccxcx", "onErrorResponse: " + error.getMessage());
                    // Same order of checks as the account-list listener: connection errors first,
                    // then 408, then 504, then a session state read from the header.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }
                    else if (error.networkResponse != null) {
                        int code = error.networkResponse.statusCode;
                        if (code == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        } else if (code == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        } else {
                            if (error.networkResponse.headers != null)
                                if (error.networkResponse.headers.containsKey("EtatSession"))
                                    if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogueSession();
                                            }
                                        });
                                        return;
                                    }
                        }
                        // Unlike the account-list fallback, this uses showDialog, so the form
                        // stays open and the user can resend.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");


                    }
                }
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built the same way as the account-list headers and recomputed each time Volley
                // sends the request.
                HashMap<String, String> headers = new HashMap<>();
                String timestamp = String.valueOf(System.currentTimeMillis());

                String ipAddress = LoginActivity.getLocalIpAddress();
                String codeCanal = getResources().getString(R.string.code_canal);
                String typeCanal = getResources().getString(R.string.type_canal);
                String password = getResources().getString(R.string.password);

                String codeCrypte = RSA.encryptRSAversion2(code,publicKey,privateKey);
                String sessionCrypte = RSA.encryptRSAversion2(session,publicKey,privateKey);
                String pwd="";
                String typeCanalD ="";
                String codeTerminalD="";
                String time_stampD="";
                String codeCanalD="";
                String ipAddressD="";

                try {
                    typeCanalD = RSA.encryptRSAversion2(typeCanal,publicKey,privateKey);
                    codeTerminalD = RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID),publicKey,privateKey);
                    ipAddressD = RSA.encryptRSAversion2(ipAddress,publicKey,privateKey);
                    RSA.encryptRSAversion2("",publicKey,privateKey);
                    codeCanalD = RSA.encryptRSAversion2(codeCanal,publicKey,privateKey);
                    pwd = RSA.encryptRSAversion2(password,publicKey,privateKey);
                    time_stampD = RSA.encryptRSAversion2(timestamp,publicKey,privateKey);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", codeCanalD);
                headers.put("CodeAbonne", codeCrypte);
                headers.put("password", pwd);
                headers.put("IDSession", sessionCrypte);
                headers.put("AdresseIp", ipAddressD);
                headers.put("TypeCanal", typeCanalD);
                headers.put("Parms", "");
                headers.put("TimeStamp",  time_stampD);
                headers.put("CodeTerminal",  codeTerminalD);
                return headers;
            }

            // Returns the body serialized in virement as UTF-8 bytes. A null return sends the PUT
            // with no body.
            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

        };
        // Same 50 s timeout as the account list, but a single attempt, so the PUT is never
        // resent.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued before the progress dialog is created, in the same order as getComptesList,
        // because the listeners that dismiss it run on the main thread after virement returns.
        requestQueue.add(objectRequest);
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
