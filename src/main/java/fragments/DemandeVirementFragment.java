/*
 * Collects the data for a transfer request and passes it in a Bundle to RecapVirementFragment:
 * debit account, amount, execution date, reason, reference and beneficiary. On creation it reads
 * the subscriber code and session from shared preferences and builds the reason list locally. It
 * then sends two GET requests: getComptesList fills the account spinner and getData reads the
 * client's mobile number. Beneficiary data comes back through onActivityResult from two child
 * fragments started with request codes 1 and 2. Both requests send the same RSA-encrypted headers
 * and run the same EtatSession check. A failed check opens a dialog that returns the user to
 * LoginActivity.
 */
package fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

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

public class DemandeVirementFragment extends Fragment {
    /**
     * Debit account spinner. Position 0 is a disabled hint, and the selection listener ignores it.
     */
    Spinner numSpinner;
    /**
     * Backing list of numSpinner. Index 0 is the hint added in onCreateView, and getComptesList
     * appends the loaded accounts after it.
     */
    List<listecompteitem> numList;
    Button envoyer;
    ProgressDialog progressDialog;
    /**
     * dv shows the currency of the chosen debit account and stays hidden until an account is
     * picked or restored.
     */
    TextView dv,nomselected,typeselected;
    DatePickerDialog picker;
    /**
     * containerbenif is visible only while a non-empty beneficiary name is held.
     */
    LinearLayout addbenif,virementenregistrer,containerbenif;
    /**
     * Number of the chosen debit account, taken from listecompteitem.getNum. It stays empty until
     * a position above 0 is chosen or onActivityResult restores it, and envoyer refuses an empty
     * value.
     */
    String rib="";

    /**
     * code and session are read once from the "abonne" preferences. code goes into both request
     * URLs, and both values are sent encrypted in the headers.
     */
    String code="";
    String session="";
    EditText montant,date,complement;
    RadioButton aujourdhui,autre;
    /**
     * portable is filled by getData, devise is the debit account's currency, and mtf is the chosen
     * reason title. mtf stays empty when no reason is picked.
     */
    String portable="",devise="",mtf="";
    /**
     * Key pair used to encrypt every header value and to decrypt the EtatSession response header.
     */
    PublicKey publicKey;
    PrivateKey privateKey;




    /**
     * Execution date as dd/MM/yyyy. It defaults to today, is cleared when "autre" is checked and
     * is set again by the date picker. envoyer rejects it while it is empty.
     */
    String datevirement = "";
Spinner motif;
/**
 * Backing list of the motif spinner: the hint at index 0, then the 16 reasons at indexes 1 to 16.
 */
List<Places> motifList;
    /**
     * Beneficiary fields. They are set only in onActivityResult, so they stay empty until a child
     * fragment returns a result.
     */
    String nom_benif="",bic_benif="",banque_benif="",rib_benif="",iban_benif="";


    /**
     * Inflates the form, wires every listener and fills both spinners. getComptesList and getData
     * are started before the adapters are attached. Volley delivers callbacks on the main thread,
     * so no response is handled before this method returns and numSpinner has its adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.demande_virement_fragment, container, false);

        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = prefs.getString("CodeAbonne", "");
        session = prefs.getString("IDSession", "");
        numList =new ArrayList<>();
        motifList=new ArrayList<>();
        montant=view.findViewById(R.id.montant);
        montant.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(9,3) });
        date=view.findViewById(R.id.date);
        aujourdhui=view.findViewById(R.id.aujourdhui);
        autre=view.findViewById(R.id.autre);
        virementenregistrer=view.findViewById(R.id.virementenregistrer);
        dv = view.findViewById(R.id.dv);

        nomselected=view.findViewById(R.id.nom);
        typeselected=view.findViewById(R.id.type);
        containerbenif=view.findViewById(R.id.containerbenif);
        dv.setVisibility(View.GONE);
        // Defaulting to today lets a form whose date option is never touched pass the datevirement
        // check.
        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        datevirement=df.format(c);

        // The two radio buttons act as one group. Each listener unchecks the other and only acts
        // when its own button becomes checked. The resulting false callback on the other button
        // does nothing.
        aujourdhui.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    autre.setChecked(false);
                    aujourdhui.setChecked(true);
                    // Going back to today hides the date field and resets datevirement to the
                    // current date, dropping any date picked earlier.
                    date.setVisibility(View.GONE);
                    Date c = Calendar.getInstance().getTime();
                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                    datevirement=df.format(c);


                }



            }});


        autre.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    aujourdhui.setChecked(false);
                    autre.setChecked(true);
                    date.setVisibility(View.VISIBLE);
                    // Clearing both the value and the field makes envoyer refuse the form until a
                    // date is actually picked.
                    datevirement="";
                    date.setText("");

                }

            }});



        // The picker opens on today's date, but the minimum date set below means today itself
        // cannot be chosen.
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar cldr = Calendar.getInstance();
                int day =cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                picker = new DatePickerDialog(getContext(), R.style.MyAppCalendarTheme,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {

                                Calendar newDate = Calendar.getInstance();
                                // monthOfYear is zero-based like Calendar.MONTH, so it is passed
                                // straight through. For example, picking 5 March gives monthOfYear
                                // 2 and the text "05/03/" followed by the year.
                                newDate.set(year, monthOfYear, dayOfMonth);
                                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

                                datevirement = format.format(newDate.getTime());
                                date.setText(format.format(newDate.getTime()));
                            }
                        }, year, month, day);
                Calendar calendar = Calendar.getInstance();
                System.out.println("Current Date = " + calendar.getTime());
                // Adding one day to the current time gives a minimum that is tomorrow at the
                // current time of day.
                calendar.add(Calendar.DATE, 1);

                // only dates from tomorrow on can be picked
                picker.getDatePicker().setMinDate(calendar.getTimeInMillis());

                picker.show();

            }
        });

        addbenif = view.findViewById(R.id.addbenif);
        // The keys must be loaded before getComptesList and getData run further down, because
        // their header and response callbacks use them.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        virementenregistrer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the saved-transfer picker with request code 2. Its result refills the
                // whole form in onActivityResult.
                Fragment fragment = new selectVirementEnregistrer();
                fragment.setTargetFragment(DemandeVirementFragment.this, 2);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment_container, fragment, "Back");
                fragmentTransaction.addToBackStack("home");
                fragmentTransaction.commit();


            }
        });


        addbenif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new SelectBenificaireFragment();
                // Opens the beneficiary picker with request code 1 and the argument "from" = "1".
                // Its result sets only the beneficiary fields.
                fragment.setTargetFragment(DemandeVirementFragment.this, 1);
                Bundle bundle = new Bundle();
                bundle.putString("from","1");
                fragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment_container, fragment, "Back");
                fragmentTransaction.addToBackStack("home");
                fragmentTransaction.commit();
            }
        });
        envoyer = view.findViewById(R.id.envoyer);
        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the debit account, amount, date and beneficiary rib are required, so the
                // reason and reference may be empty. matches("") is true only for an empty string.
                if( rib.matches("") ||
                        montant.getText().toString().matches("") ||
                        datevirement.matches("")||
                        rib_benif.matches(""))
                {
                    showDialog("Veuillez saisir toutes les informations");


                }
                else{

                    Log.i("iban", "onClick: "+iban_benif);
                    // Every form value is copied into the Bundle under the keys that
                    // RecapVirementFragment receives as its arguments.
                    Bundle bundle = new Bundle();
                    bundle.putString("rib", rib);
                    bundle.putString("portable", portable);
                    bundle.putString("montant", montant.getText().toString());
                    bundle.putString("rib_benificaire", rib_benif);
                    bundle.putString("motif", mtf);
                    bundle.putString("iban_benificaire",iban_benif );
                    bundle.putString("bick_benificaire", bic_benif);
                    bundle.putString("nom_benificaire", nom_benif);
                    bundle.putString("bank_benificaire", banque_benif);
                    bundle.putString("devise", devise);
                    bundle.putString("date",datevirement);
                    // complement is assigned further down in onCreateView, before any click can
                    // happen, so it is set by the time this runs.
                    bundle.putString("reference",complement.getText().toString());
                    Fragment fragment = new RecapVirementFragment();
                    fragment.setArguments(bundle);
                    // The recap screen is added on top of this fragment under back-stack name
                    // "home", so pressing back returns to the filled form.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.fragment_container, fragment, "Back");
                    fragmentTransaction.addToBackStack("home");
                    fragmentTransaction.commit();


                }

            }
        });


        numSpinner = view.findViewById(R.id.numSpinner);
        motif = view.findViewById(R.id.motif);
complement=view.findViewById(R.id.complement);
        // The hint item uses num "0" and currency "TND". Because its position is 0, the selection
        // listener never copies it into rib.
        numList.add(0, new listecompteitem("0", "Sélectionner le Compte à débiter","TND"));

        motifList.add(0, new Places("0","Sélectionner le Motif de virement"));
        String[]motifarr={
                "Achat" ,
                "Aide",
                "Alimentation",
                "Amende" ,
                "Collecte" ,
                "Crédit",
                "Don" ,"Dépense",
                "Epargne" ,
                "Facture" ,
                "Frais" ,"Impôts",
                "Loyer" ,
                "Placement" ,
                "Remboursement" ,
                "Autre motif"
        };

        // Each reason is stored with the same text as both id and title. i+1 places it after the
        // hint, so "Achat" lands at index 1 and "Autre motif" at index 16.
        for (int i=0;i<motifarr.length;i++){

            motifList.add(i+1,new Places(motifarr[i],motifarr[i]));

        }


        // getComptesList must run before getData. It creates progressDialog, and getData's
        // parseNetworkResponse dismisses that dialog on a session failure.
        getComptesList();

        getData();



        // The adapter works directly on numList, which is why getComptesList can append to the
        // list and call notifyDataSetChanged.
        ArrayAdapter<listecompteitem> spinnerArrayAdapter = new ArrayAdapter<listecompteitem>(getContext(), R.layout.spinner_item, numList) {
            @Override
            public boolean isEnabled(int position) {
                // Returning false for position 0 makes the hint unselectable in the dropdown.
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                // Shows the hint row in gray and the real accounts in black. The color is set on
                // each call because rows can be reused.
                if (position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };

        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        numSpinner.setAdapter(spinnerArrayAdapter);






        numSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // A position above 0 copies the account's number and currency and shows the
                // currency. Picking position 0 only hides dv and keeps any rib and devise chosen
                // before.
                listecompteitem select =(listecompteitem) parent.getItemAtPosition(pos);
                String num =select.getNum() ;
                select.getRib();
                String devi =select.getDevise();
                if (pos > 0) {
                    rib=num ;
                    devise=devi;
                    dv.setText(devise);
                    dv.setVisibility(View.VISIBLE);
                }
                else{
                    dv.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        // Same hint scheme as the account adapter, applied to motifList.
        ArrayAdapter<Places> spinnerArrayAdapter1 = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, motifList) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };

        spinnerArrayAdapter1.setDropDownViewResource(R.layout.spinner_item);
        motif.setAdapter(spinnerArrayAdapter1);






        motif.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The title of the chosen reason becomes mtf. Position 0 leaves mtf unchanged.
                Places select =(Places) parent.getItemAtPosition(pos);
                String motifChoisi =select.getTitle() ;

                if (pos > 0) {
                    mtf=motifChoisi;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        return  view;
    }




    /**
     * Loads the client's accounts into numSpinner. Each call builds its own RequestQueue and stops
     * it in whichever callback runs. The blocking progress dialog is shown right after enqueueing
     * and closed by the response or error path.
     */
    void getComptesList(){
        String url = getResources().getString(R.string.url_server)+"resources/Client/listeComptes/"+code;

        final RequestQueue queue = Volley.newRequestQueue(getContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stops the callback when the fragment is no longer attached, because
                        // getResources and the dialogs need an activity.
                        if (getActivity() == null) { queue.stop(); return; }

                        queue.stop();
                        Log.i("hgh", "onResponse: "+response.toString());


                        // The dialog is dismissed before parsing, so a JSON error still unblocks
                        // the screen. A reply without "Comptes" leaves only the hint in the
                        // spinner.
                        progressDialog.dismiss();
                        if(response.has("Comptes")){
                            try {
                                JSONArray jsonArray = response.getJSONArray("Comptes");

                                if(jsonArray.length()>0){
                                    for(int i=0;i<jsonArray.length();i++){

                                        // Only entries whose TypeCompte is exactly "CC" are kept.
                                        // For Rib R and Devise TND, the label becomes "CCP - R
                                        // (TND)" and the item stores R as num and TND as currency.
                                        if(jsonArray.getJSONObject(i).getString("TypeCompte").matches("CC"))
                                        {
                                            String lib = "CCP - "+jsonArray.getJSONObject(i).getString("Rib")+" ("+jsonArray.getJSONObject(i).getString("Devise")+")";
                                        numList.add(new listecompteitem(jsonArray.getJSONObject(i).getString("Rib"),lib,jsonArray.getJSONObject(i).getString("Devise")));
                                        }

                                    }
                                    ((ArrayAdapter<?>) numSpinner.getAdapter()).notifyDataSetChanged();
                                }



                            } catch (JSONException e) {
                                // A missing key aborts the loop at that entry. Entries appended
                                // before it stay in numList without a refresh call.
                                showDialog(getResources().getString(R.string.error));
                                Log.i("fdf", "onResponse: "+e.getMessage());
                            }
                        }




                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handles errors in this order: connection-type errors, HTTP 408, HTTP 504, then
                // an EtatSession header that decrypts to something other than "0". Anything else
                // that carries a response gets the "go back" dialog.
                if (getActivity() == null) { queue.stop(); return; }

                progressDialog.dismiss();
                queue.stop();

                if(error!=null) {

                    // An error of these types shows only this dialog, even when it also carries a
                    // response.
                    if (error instanceof NetworkError || error instanceof AuthFailureError||error instanceof NoConnectionError)
                    {

                        showDialog("Veuillez vérifier votre connexion internet");
                        return;

                    }


                    if (error.networkResponse != null ) {
                        // 408 leads to the timeout dialog and 504 to the session dialog. Both
                        // return to LoginActivity. runOnUiThread runs them at once, because Volley
                        // already calls this on the main thread.
                        if( error.networkResponse.statusCode==408){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;



                        }else if( error.networkResponse.statusCode==504 ){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        }else {

                            // Even a non-408, non-504 error can mean an expired session when the
                            // server sends EtatSession. That header is decrypted with the same
                            // private key used in parseNetworkResponse.
                            if(error.networkResponse.headers!=null){
                                if(error.networkResponse.headers.containsKey("EtatSession")) {
                                    if(!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"),privateKey).matches("0")) {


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
                        // This runs for every other error that carries a response. Its OK button
                        // leaves this screen.
                        showDialogBack("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            // Builds the headers again for each send. code and session are encrypted outside the
            // try block. If any later encryption throws, that value and every one after it in the
            // block stay as empty strings.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {



                HashMap<String, String> headers = new HashMap<String, String>();

                // A fresh millisecond timestamp is encrypted on each call, so the encrypted header
                // text changes between requests.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String ip =LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String codeCanal=getResources().getString(R.string.code_canal);
                String TypeCanal=getResources().getString(R.string.type_canal);
                String  password =getResources().getString(R.string.password);


                String codecanalEncrypted="";
                String codeabonneEncrypted="";
                String passwordEncrypted="";
                String sessionEncrypted="";
                String ipEncrypted="";
                String terminalEncrypted="";
                String TypeCanalEncrypted="";
                String timestampEncrypted="";
                codeabonneEncrypted= RSA.encryptRSAversion2(code, publicKey, privateKey);
                sessionEncrypted= RSA.encryptRSAversion2(session, publicKey, privateKey);



                try {
                    TypeCanalEncrypted= RSA.encryptRSAversion2(TypeCanal, publicKey, privateKey);
                    // The terminal code is the device's Settings.Secure.ANDROID_ID, encrypted like
                    // the other values.
                    terminalEncrypted= RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID), publicKey, privateKey);
                    ipEncrypted= RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    RSA.encryptRSAversion2("", publicKey, privateKey);
                    codecanalEncrypted= RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    passwordEncrypted= RSA.encryptRSAversion2(password, publicKey, privateKey);
                    timestampEncrypted = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type","application/json");
                headers.put("cache-control","no-cache");
                headers.put("CodeCanal",codecanalEncrypted);
                headers.put("CodeAbonne",codeabonneEncrypted);
                headers.put("password",passwordEncrypted);
                headers.put("IDSession",sessionEncrypted);
                headers.put("AdresseIp",ipEncrypted);
                headers.put("TypeCanal",TypeCanalEncrypted);
                // Parms is always sent as an empty header.
                headers.put("Parms","");
                headers.put("TimeStamp",timestampEncrypted);
                headers.put("CodeTerminal",terminalEncrypted);

                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {





                // Volley calls parseNetworkResponse off the main thread, so the session dialog is
                // posted with runOnUiThread. Any decrypted EtatSession other than "0" raises it.
                // The reply then goes to the error listener, not onResponse.
                String etatSession= RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);

                // A session error returned here reaches onErrorResponse as a bare VolleyError with
                // no networkResponse and of none of the checked types. The error listener then
                // shows nothing more, so the session dialog is the only feedback.
                if(!etatSession.matches("0")) {
                    progressDialog.dismiss();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    return Response.error(new VolleyError());


                }



                // When the session state is "0", Volley's own JSON parsing produces the object
                // passed to onResponse.
                return super.parseNetworkResponse(response);
            }
        };

        // No retries, so a single attempt of up to 50 s is made.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
        // The dialog cannot be cancelled, so the screen stays blocked until one of the callbacks
        // dismisses it.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);

        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }




    /**
     * Shows a message whose OK button only closes the dialog, leaving the user on the form.
     */
    public  void showDialog(String msg){

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        // Create the alert dialog using alert dialog builder
        builder.show();


    }

    /**
     * Sets the toolbar title each time the fragment resumes. The host must be a DashbordActivity
     * that contains toolbar_dashbord.
     */
    @Override
    public void onResume() {
        super.onResume();
        TextView toolbarTv = ((Toolbar) ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord)).findViewById(R.id.title_toolbar);
        toolbarTv.setText("Saisie de virement");

    }

    /**
     * OK starts LoginActivity and finishes the host activity, leaving the dashboard and its
     * fragments.
     */
    public  void dialogueSession(){

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {

                Intent i=new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(i);
                getActivity().finish();
            }
        });
        // Create the alert dialog using alert dialog builder
        builder.show();


    }

    /**
     * OK hands the press to the host's back handling instead of closing the dialog itself.
     */
    public  void showDialogBack(String msg){

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                getActivity().onBackPressed();
            }
        });
        // Create the alert dialog using alert dialog builder
        builder.show();


    }


    /**
     * Same flow as dialogueSession, with a timeout message, for HTTP 408.
     */
    public  void dialogueTimeout(){

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {

                Intent i=new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(i);
                getActivity().finish();
            }
        });
        // Create the alert dialog using alert dialog builder
        builder.show();


    }




    /**
     * Receives the results of the two child pickers through setTargetFragment. data is read at
     * once without a check, so a non-null Intent is expected for both request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("dddf", "onActivityResult: "+resultCode );
        Log.i("dddf", "onActivityResult: "+requestCode );
        Log.i("dddf", "onActivityResult: "+data.getStringExtra("nom") );
        // Request code 1 comes from SelectBenificaireFragment and sets only the beneficiary. The
        // rest of the form keeps its values.
        if (requestCode == 1) {
            nom_benif = data.getStringExtra("nom") ;
            rib_benif = data.getStringExtra("rib") ;
            iban_benif = data.getStringExtra("iban") ;
            Log.i("sdsds", "onActivityResult: "+iban_benif);
            bic_benif = data.getStringExtra("bic") ;
            banque_benif = data.getStringExtra("banque") ;

            // An empty name hides the beneficiary block and clears its labels. Otherwise the block
            // shows the name with the rib below it.
            if(!nom_benif.matches("")){
                containerbenif.setVisibility(View.VISIBLE);
                nomselected.setText(nom_benif);
                typeselected.setText(rib_benif);
            }else{
                containerbenif.setVisibility(View.GONE);
                nomselected.setText("");
                typeselected.setText("");
            }

        }
        // Request code 2 comes from selectVirementEnregistrer and restores a whole saved transfer
        // under keys ending in "benif": amount, currency, reference, reason and debit account.
        if (requestCode == 2) {


            nom_benif = data.getStringExtra("nombenif") ;
            rib_benif = data.getStringExtra("ribbenif") ;
            iban_benif = data.getStringExtra("ibanbenif") ;
            bic_benif = data.getStringExtra("bicbenif") ;
            data.getStringExtra("type") ;

            banque_benif = data.getStringExtra("banquebenif") ;
            montant.setText(data.getStringExtra("montant"));
            devise=data.getStringExtra("devise");
            dv.setText(data.getStringExtra("devise"));
            complement.setText(data.getStringExtra("reference"));
            mtf=data.getStringExtra("motif");
            // rib is set directly from the result. If the account is missing from numSpinner, for
            // example because the list has not loaded yet, rib keeps this value while the spinner
            // keeps showing its current item.
            rib=data.getStringExtra("ribdebit");
            dv.setVisibility(View.VISIBLE);

            // Selecting the matching item fires the account listener, which sets rib and devise
            // again from that same item.
            getElement(numSpinner,data.getStringExtra("ribdebit"),rib);

            // The reason is matched by title, which also fires the motif listener and resets mtf
            // to the matched title.
            getElementMotif(motif,data.getStringExtra("motif"),mtf);








            if(!nom_benif.matches("")){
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
     * Selects the first item whose num equals the trimmed compte, for example "123 " selects the
     * item with num "123". If nothing matches, the current selection stays. The items must be
     * listecompteitem, or the cast fails.
     */
    public void getElement(Spinner spinner, String compte,String elementToSet)
    {
        Adapter adapter = spinner.getAdapter();
        adapter.getCount();

        for (int i = 0; i < adapter.getCount(); i++) {

            String numm =compte.trim();

            listecompteitem s =(listecompteitem) spinner.getAdapter().getItem(i);


            if (numm.equals(s.getNum())) {

                spinner.setSelection(i);
                break;
            }
        }
    }


    /**
     * Works like getElement but compares getTitle of Places items. "Loyer" selects index 13, and
     * unknown text leaves the selection unchanged.
     */
    public void getElementMotif(Spinner spinner, String compte,String elementToSet)
    {
        Adapter adapter = spinner.getAdapter();
        adapter.getCount();

        for (int i = 0; i < adapter.getCount(); i++) {

            String motiif =compte.trim();

            Places s =(Places) spinner.getAdapter().getItem(i);


            if (motiif.equals(s.getTitle())) {

                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Reads the client profile only to fill portable. It shows no progress dialog of its own.
     * Unlike getComptesList, its generic error uses showDialog, so the user stays on the form.
     */
    public void getData(){
        String url = getResources().getString(R.string.url_server)+"resources/Client/detailsProfile/"+code;

        final RequestQueue queue = Volley.newRequestQueue(getContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) { queue.stop(); return; }
                        queue.stop();
                        Log.i("dffd", "onResponse: "+response);

                        try {

                            // Both an empty value and the literal text "null" are skipped, because
                            // getString turns a JSON null into "null". In that case portable stays
                            // empty.
                            if (response.getString("gsmClient").equals("")==false && response.getString("gsmClient").matches("null")==false ){
                                portable = response.getString("gsmClient");
                            }


                        } catch (JSONException e) {
                            // A missing gsmClient key ends up here, and portable keeps its earlier
                            // value.
                            showDialog(getResources().getString(R.string.error));


                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) { queue.stop(); return; }
                queue.stop();

                if(error!=null) {

                    // Uses the same error order as getComptesList.
                    if (error instanceof NetworkError || error instanceof AuthFailureError||error instanceof NoConnectionError)
                    {

                        showDialog("Veuillez vérifier votre connexion internet");
                        return;

                    }


                    if (error.networkResponse != null ) {
                        if( error.networkResponse.statusCode==408){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;



                        }else if( error.networkResponse.statusCode==504 ){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        }else {

                            if(error.networkResponse.headers!=null){
                                if(error.networkResponse.headers.containsKey("EtatSession")) {
                                    if(!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"),privateKey).matches("0")) {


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
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            // Builds the same header set as getComptesList, but reads ANDROID_ID before the try
            // block and encrypts it inside.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {



                HashMap<String, String> headers = new HashMap<String, String>();

                String timestamp = String.valueOf(System.currentTimeMillis());
                String codeCanal=getResources().getString(R.string.code_canal);
                String  password =getResources().getString(R.string.password);
                String TypeCanal=getResources().getString(R.string.type_canal);
                String ip =LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String terminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);



                String codecanalEncrypted="";
                String codeabonneEncrypted="";
                String passwordEncrypted="";
                String sessionEncrypted="";
                String ipEncrypted="";
                String terminalEncrypted="";
                String TypeCanalEncrypted="";
                String timestampEncrypted="";
                codeabonneEncrypted= RSA.encryptRSAversion2(code, publicKey, privateKey);
                sessionEncrypted= RSA.encryptRSAversion2(session, publicKey, privateKey);



                try {
                    TypeCanalEncrypted= RSA.encryptRSAversion2(TypeCanal, publicKey, privateKey);
                    terminalEncrypted= RSA.encryptRSAversion2(terminal, publicKey, privateKey);
                    ipEncrypted= RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    RSA.encryptRSAversion2("", publicKey, privateKey);
                    codecanalEncrypted= RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    passwordEncrypted= RSA.encryptRSAversion2(password, publicKey, privateKey);
                    timestampEncrypted = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type","application/json");
                headers.put("cache-control","no-cache");
                headers.put("CodeCanal",codecanalEncrypted);
                headers.put("CodeAbonne",codeabonneEncrypted);
                headers.put("password",passwordEncrypted);
                headers.put("IDSession",sessionEncrypted);
                headers.put("AdresseIp",ipEncrypted);
                headers.put("TypeCanal",TypeCanalEncrypted);
                headers.put("Parms","");
                headers.put("TimeStamp",timestampEncrypted);
                headers.put("CodeTerminal",terminalEncrypted);

                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {



                Log.i("rlml", "parseNetworkResponse: "+response.headers.toString());

                // The session check matches getComptesList. It dismisses the dialog that
                // getComptesList created, which is why that method must run first.
                String etatSession= RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);

                if(!etatSession.matches("0")) {
                    progressDialog.dismiss();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    return Response.error(new VolleyError());

                }



                return super.parseNetworkResponse(response);
            }
        };

        // A single attempt with a 50-second timeout and no retries, as for the account request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);


    }
}
