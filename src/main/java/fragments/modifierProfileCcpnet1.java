/*
 * Collects and checks the subscriber's personal details on the first of two profile-update
 * screens, then asks the server to send an SMS code to the entered phone number. onCreateView
 * wires the form: a civility spinner with a disabled hint row, two radio buttons that set the
 * identity type and reshape the identity field, digit filters, and a date picker that fills both
 * the birth-date field and the datenaisances string. The next button runs the checks in a fixed
 * order and calls Activation only when all of them pass. Activation sends a Volley GET whose
 * headers are RSA-encrypted and built from the subscriber code and session read from shared
 * preferences. A server "OK" hands the form values to modifierProfileCcpnet2 through a Bundle;
 * other replies and network errors end in one of the dialog helpers, two of which send the user
 * back to login.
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
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.badoualy.stepperindicator.StepperIndicator;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.Places;

import mylibrary.IOSDialog;

import mypicker.popwindow.DatePickerPopWin;

import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class modifierProfileCcpnet1 extends Fragment{

    
    Spinner civilite;
    EditText identite,nom,prenom,datenaissance,telephone,email;
    Button suivant;
    RadioButton radio_cin,radio_passport;
    StepperIndicator indicator;
    /**
     * datenaisances is filled only by the date picker and is checked on its own, apart from the
     * field text; code and session are read from the "abonne" preferences and sent, encrypted, in
     * every request header.
     */
    String datenaisances="",code="",session="";
    String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Exactly eight digits, the first being 2, 4, 5 or 9: "21234567" matches, "31234567" and the
     * seven-digit "2123456" do not.
     */
    String PHONE_PATTERN = "(2|4|5|9)[0-9]{7}";
    private Pattern patternP = Pattern.compile(PHONE_PATTERN);
    private Pattern pattern = Pattern.compile(EMAIL_PATTERN);
    /**
     * Shared by both validators and overwritten on every call, so it only ever holds the last
     * check made.
     */
    private Matcher matcher;
    /**
     * Created in Activation after the request is queued and dismissed by both the success and the
     * error listener.
     */
    ProgressDialog progressDialog;
    /**
     * "0" once radio_cin is checked, "1" once radio_passport is checked, and empty until one of
     * them is, which makes the submit check fail.
     */
    String typeidClient ="";
    List<Places> civiliteList;
    /**
     * Holds the title of the chosen civility; it stays empty while only the hint row has been
     * selected.
     */
    String civ="";
    /**
     * Loaded once per view creation and reused for encrypting every header value and for
     * decrypting the EtatSession response header.
     */
    PublicKey publicKey ;
    PrivateKey privateKey ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.modifier_profile_ccpnet_1, container, false);
        rootView.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The cast requires the host to be a DashbordActivity; any other host throws a
        // ClassCastException here.
        Toolbar toolbar=((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        ((TextView)toolbar.findViewById(R.id.title_toolbar)).setText(" Informations personnelles");
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "abonne", Context.MODE_PRIVATE);
        // Both default to an empty string when nothing is stored, and are then encrypted and sent
        // as they are.
        code = prefs.getString("CodeAbonne", "");
        session = prefs.getString("IDSession", "");
        Log.i("fdffd", "onCreateView: "+code);
        indicator = rootView.findViewById(R.id.indicator);
        // Two steps with step 0 current, matching this screen being followed by
        // modifierProfileCcpnet2.
        indicator.setStepCount(2);
        indicator.setCurrentStep(0);
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        civiliteList = new ArrayList<>();
        civilite = rootView.findViewById(R.id.civilite);
        identite = rootView.findViewById(R.id.identite);
        suivant =  rootView.findViewById(R.id.suivant1);
        nom = rootView.findViewById(R.id.nom);
        prenom = rootView.findViewById(R.id.prenom);
        datenaissance = rootView.findViewById(R.id.datenaissance);
        // Without focus the keyboard never opens, so the only way to set the date is the click
        // listener below that opens the picker.
        datenaissance.setFocusable(false);
        telephone = rootView.findViewById(R.id.telephone);
        email = rootView.findViewById(R.id.email);
        radio_cin = rootView.findViewById(R.id.radio_cin);
        radio_passport = rootView.findViewById(R.id.radio_passport);
        // Each entry is an id and a title; index 0 is the hint row, which the adapter below
        // disables and draws in gray.
        civiliteList.add(0, new Places("0", "Civilité"));
        civiliteList.add(1, new Places("M", "M"));
        civiliteList.add(2, new Places("Mme", "Mme"));
        civiliteList.add(3, new Places("Mlle", "Mlle"));

        ArrayAdapter<Places> spinnerArrayAdapter =new ArrayAdapter<Places>(getContext(),R.layout.spinner_item,civiliteList){
            @Override
            public boolean isEnabled(int position) {
                // Returning false keeps the hint row from being picked from the drop-down list.
                if(position == 0) {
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
                if(position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        civilite.setAdapter(spinnerArrayAdapter);

        civilite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent,View view, int position,long id) {

                Places clickedItem = (Places) parent.getItemAtPosition(position);

                String RowID = clickedItem.getId();
                String RowNAME = clickedItem.getTitle();

                int selectedID = parent.getSelectedItemPosition();

                ((TextView) civilite.getSelectedView()).setTextColor(Color.GRAY);
                // The selected text is first painted gray and only turned black, with civ set, for
                // a real choice; the spinner fires this once at start for position 0, which leaves
                // civ empty.
                if (position > 0) {
                    ((TextView) civilite.getSelectedView()).setTextColor(Color.BLACK);
                    civ = RowNAME;

                }
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The two buttons clear each other when checked, so only one identity type is active and
        // typeidClient follows the last one checked.
        radio_cin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radio_passport.setChecked(false);
                    typeidClient ="0";
                    identite.setHint("N° du pièce d'identité");
                    identite.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // At most eight characters; the second filter keeps an insertion made only of
                    // digits or an empty one and drops anything else by returning "", so typing
                    // "12a" keeps "12".
                    identite.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8), new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            if (source.equals("")) { // for backspace
                                return source;
                            }
                            if (source.toString().matches("[0-9]+")) {
                                return source;
                            }
                            return "";
                        }
                    }});
                }
            }
        });
        radio_passport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    typeidClient ="1";
                    radio_cin.setChecked(false);
                    identite.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    identite.setHint("N° de Carte séjour");
                    // Same digit-only rule, but the limit becomes nine characters for this
                    // identity type.
                    identite.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9), new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            if (source.equals("")) { // for backspace
                                return source;
                            }
                            if (source.toString().matches("[0-9]+")) {
                                return source;
                            }
                            return "";
                        }
                    }});
                }

            }
        });

        // The length filter caps the number at eight digits, the same length the phone pattern
        // requires.
        telephone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8),
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // the first digit must be 2, 4, 5 or 9
                        if(dest.toString().equalsIgnoreCase("")) {
                            // Applies only while the field is still empty: typing "3" first
                            // returns "" and is dropped, typing "9" passes; a multi-character
                            // insertion into an empty field is also dropped, since no
                            // one-character string contains it.
                            if (source != null && !"2".contains("" + source) && !"4".contains("" + source) && !"5".contains("" + source) && !"9".contains("" + source)){
                                return "";
                            }
                        }
                        // Returning null tells the framework to keep the input as typed.
                        return null;
                    }
                }
        });

        datenaissance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(getContext(),
                        new DatePickerPopWin.OnDatePickedListener() {

                            @Override
                            public void onDatePickCompleted(int year, int month, int day,String dateDesc) {
                                // For day 5, month 3, year 1990 this builds "5-3-1990"; parsing
                                // and reformatting with dd-MM-yyyy gives "05-03-1990", which is
                                // shown and kept in datenaisances; on a parse error both keep
                                // their previous values.
                                datenaisances = day+"-"+month+"-"+year;
                                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                                try {
                                    Date date =formatter.parse(datenaisances);
                                    datenaisances = formatter.format(date);
                                    datenaissance.setText(datenaisances);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).textConfirm("CONFIRMER") //text of confirm button
                        .textCancel("Annuler") //text of cancel button
                        .btnTextSize(16) // button text size
                        .viewTextSize(35) // pick view text size
                        .colorCancel(Color.parseColor("#24548C")) //color of cancel button
                        .colorConfirm(Color.parseColor("#24548C"))//color of confirm button
                        .minYear(1940) //min year in loop
                        .maxYear(2002) // max year in loop
                        .showDayMonthYear(true) // shows like dd mm yyyy
                        .dateChose("1990-01-01") // date chose when init popwindow
                        .build();
                pickerPopWin.showPopWin(getActivity());
            }
        });

        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four of these fields must be non-empty before the detailed checks run;
                // otherwise the generic required message is shown.
                if (!nom.getText().toString().matches("") && !email.getText().toString().matches("") && !telephone.getText().toString().matches("") && !datenaissance.getText().toString().matches("")) {


                    if (prenom.getText().toString().matches("")){
                        showDialog(getResources().getString(R.string.required));
                    }    else if (datenaisances.matches("")){
                        showDialog(getResources().getString(R.string.required));
                    }
                    else if (email.getText().toString().matches("")){
                        showDialog(getResources().getString(R.string.required));
                    }
                    else if (!validateEmail(email.getText().toString())){
                        showDialog("Veuillez fournir une adresse e\u0301lectronique valide ");
                    }
                    else if (telephone.getText().toString().matches("")){
                        showDialog(getResources().getString(R.string.required));
                    }
                    else if (!validatePhone(telephone.getText().toString())){
                        showDialog("Le numéro de téléphone est invalide. ");
                    }
                    else if (typeidClient.matches("")){
                        showDialog(getResources().getString(R.string.required));
                    }
                    else if (identite.getText().toString().matches("")){
                        showDialog(getResources().getString(R.string.required));
                    }
                    else if (civ.matches("")){
                        showDialog(getResources().getString(R.string.required));
                    }
                    else {
                        // Reached only when every check above passes, in order: first name, date,
                        // email presence and format, phone presence and format, identity type,
                        // identity number, civility.
                        Activation();
                    }
                }
                else {
                    showDialog(getResources().getString(R.string.required));
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on resume so the title is restored when this screen comes back into view after
        // the next step is popped.
        Toolbar toolbar=((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        ((TextView)toolbar.findViewById(R.id.title_toolbar)).setText(" Informations personnelles");
    }
    /**
     * Plain message box; OK just dismisses it and leaves the form as it is.
     */
    public void showDialog(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Create the alert dialog using alert dialog builder
        builder.show();
    }
    /**
     * On OK, opens the login screen and finishes the host activity, ending the current dashboard
     * session.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });

        // Create the alert dialog using alert dialog builder
        builder.show();
    }
    /**
     * Same effect as dialogueTimeout, with the expired-session message and a reconnect button.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });

        // Create the alert dialog using alert dialog builder
        builder.show();
    }
    /**
     * On OK, triggers the host's back action, leaving this screen instead of staying on the form.
     */
    public void showDialogBack(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getActivity().onBackPressed();

            }
        });
        // Create the alert dialog using alert dialog builder
        builder.show();
    }
    /**
     * True only when the whole string matches EMAIL_PATTERN, not just a part of it.
     */
    public boolean validateEmail(String email) {
        matcher = pattern.matcher(email);
        return matcher.matches();
    }
    /**
     * Whole-string match against PHONE_PATTERN, so extra characters or a different length fail.
     */
    public boolean validatePhone(String phone) {
        matcher = patternP.matcher(phone);
        return matcher.matches();
    }
    /**
     * Sends the SMS request for the entered phone number and routes the reply; the form values are
     * read again from the views when the reply arrives, not captured when the request is sent.
     */
    void  Activation(){
        // The phone number is put straight into the path, followed by the "ajoutAbonne" action,
        // for example ".../envoieSMS/21234567/ajoutAbonne".
        String url = getResources().getString(R.string.url_server) + "resources/Abonne/envoieSMS/"+telephone.getText().toString()+"/ajoutAbonne";
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Skips all handling once the fragment is no longer attached, since the dialogs
                // and the transaction need the activity.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Log.i("sdds", "onResponse: "+ response);
                try {
                    JSONObject responsejs = new JSONObject(response);
                    // matches is a whole-string regular-expression test, so the message must be
                    // exactly "OK".
                    if (responsejs.getString("message").matches("OK")){
                        Bundle args = new Bundle();
                        args.putString("codeclient", code  );
                        args.putString("typeidClient", typeidClient  );
                        args.putString("nomClient", nom.getText().toString()   );
                        args.putString("prenomClient", prenom.getText().toString() );
                        args.putString("CarteidentiteClient", identite.getText().toString() );
                        args.putString("CiviliteClient", civ );
                        args.putString("dnClient", datenaissance.getText().toString() );
                        args.putString("gsmClient", telephone.getText().toString() );
                        args.putString("emailClient", email.getText().toString());
                        // Every value is passed as a string under the keys the next step reads;
                        // the civility sent is the title, and the date is the field text in
                        // dd-MM-yyyy form.
                        modifierProfileCcpnet2 prep_fragment = new modifierProfileCcpnet2();
                        prep_fragment.setArguments(args);

                        // add stacks the next step on top of this one in the container, so popping
                        // "home" returns to this form with its values still filled in.
                        FragmentTransaction transaction = getActivity()
                                .getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.fragment_container, prep_fragment, "Back");
                        transaction.addToBackStack("home");
                        transaction.commit();
                    }
                    else if (responsejs.getString("message").matches("Error-SENDSMS")){
                        showDialog("Erreur lors de l'envois de code SMS de validation. Veuillez vérifier le n° de téléphone ou réessayez ultérieurement. ");
                    }
                    else {
                        // Any other message value is treated as the number already being
                        // registered.
                        showDialog("Numéro de téléphone existe déja ");
                    }

                } catch (JSONException e) {
                    // A body that is not JSON or has no "message" key ends here and shows the
                    // service-unavailable message.
                    e.printStackTrace();
                    showDialog(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {
                    // The three connectivity-type errors share one message and leave the user on
                    // the form.
                    if (error instanceof NetworkError) {
                        showDialog("Veuillez vérifier votre connexion internet");

                    }else if ( error instanceof AuthFailureError) {
                        showDialog("Veuillez vérifier votre connexion internet");

                    } else if (error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");

                    } else {
                        NetworkResponse networkResponse = error.networkResponse;
                        // An error with no HTTP response uses showDialogBack, which also leaves
                        // this screen on OK.
                        if (networkResponse == null) {
                            showDialogBack(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        } else if (networkResponse.statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                        } else if (networkResponse.statusCode == 504) {
                            // HTTP 504 is handled as an expired session and also sends the user
                            // back to login.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                        } else {
                            // A non-"0" EtatSession header on any other status opens the session
                            // dialog. Otherwise the service-unavailable dialog below is shown.
                            if ((networkResponse.headers!=null)&&(networkResponse.headers.get("EtatSession")!=null)&&(!RSA.decryptRSAversion2(networkResponse.headers.get("EtatSession"), privateKey).matches("0")))
                            {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;
                            }
                            showDialogBack(" Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }
                    }
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Called by Volley when the request is prepared, so the timestamp and every
                // encrypted value are produced fresh for each send.
                HashMap<String, String> headers = new HashMap<String, String>();
                // Milliseconds since the epoch as a decimal string, encrypted below like the other
                // values.
                String encryptedTimeStamp="", timestamp =  String.valueOf(System.currentTimeMillis());
                String codeCanal =  getResources().getString(R.string.code_canal);
                String pass =  getResources().getString(R.string.password);
                String typecan =  getResources().getString(R.string.type_canal);
                // Repeats the phone number and action from the URL path, separated by a semicolon.
                String parms = telephone.getText().toString()+";ajoutAbonne";
                String adressIP =  LoginActivity.getLocalIpAddress();
                String AND_ID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // These two encryptions sit outside the try block, so an exception from them is
                // not caught here.
                String codeA = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String idSession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                String encParms="",encCodeCanal="", encTypeCanal="",encCodeTerminal="",encAdresseIp="",encPass="";
                try {
                    encTypeCanal=RSA.encryptRSAversion2(typecan, publicKey, privateKey);
                    encCodeTerminal=RSA.encryptRSAversion2(AND_ID, publicKey, privateKey);
                    encAdresseIp=RSA.encryptRSAversion2(adressIP, publicKey, privateKey);
                    encParms=RSA.encryptRSAversion2(parms, publicKey, privateKey);
                    encCodeCanal=RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    encPass =RSA.encryptRSAversion2(pass, publicKey, privateKey);
                    encryptedTimeStamp =RSA.encryptRSAversion2(timestamp, publicKey, privateKey);
                } catch (Exception e) {
                    // If one encryption in the block fails, it and the ones after it keep their
                    // empty default and are still sent as empty header values.
                    e.printStackTrace();
                }
                // Every other header value is an encrypted string, with names the server reads by
                // exact spelling.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", encCodeCanal);
                headers.put("CodeAbonne", codeA);
                headers.put("password", encPass);
                headers.put("IDSession", idSession);
                headers.put("AdresseIp", encAdresseIp);
                headers.put("TypeCanal", encTypeCanal);
                headers.put("Parms", encParms);
                headers.put("TimeStamp", encryptedTimeStamp);
                headers.put("CodeTerminal", encCodeTerminal);
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.i("fdfd", "parseNetworkResponse: "+response.headers.toString());
                SharedPreferences pref = getContext().getSharedPreferences("inscris", Context.MODE_PRIVATE); // 0 - for private mode
                SharedPreferences.Editor editor = pref.edit();
                editor.apply();
                editor.commit();
                return super.parseNetworkResponse(response);
            }
        };
        int socketTimeout = 50000;
        // A single attempt of 50 s, so a slow answer does not send a second SMS.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

        // Shown after the request is queued; Volley delivers the reply on the main thread after
        // this method returns, so progressDialog is already set when a listener dismisses it.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading)); // Setting Message
        // Not cancelable, so the user cannot leave the dialog until one of the two listeners
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show(); // Display Progress Dialog
    }
}
