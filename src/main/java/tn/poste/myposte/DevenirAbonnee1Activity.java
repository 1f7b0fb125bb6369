/*
 * Collects the first step of a subscriber sign-up (civility, names, identity type and number,
 * birth date, email and phone), with input filters narrowing what each field accepts. Tapping
 * Suivant runs a chain of checks that stops at the first failure and shows its message in a
 * dialog. Only when every check passes is a GET sent, with RSA-encrypted headers, to a service
 * path ending in the phone number. A JSON reply whose message is "OK" passes the entered values as
 * extras to DevenirAbonnee2Activity and closes this screen; errors open dialogs, some of which
 * lead back to LoginActivity.
 */
package tn.poste.myposte;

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
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

/**
 * All work is wired in onCreate through listeners. The fields below are the state those listeners
 * share, and the dialog helpers further down are called from them.
 */
public class DevenirAbonnee1Activity extends AppCompatActivity {
    Button suivant,annuler;
    EditText nom,prenom,email,telephone,idn,datenaissance;
    RadioButton radio_passport,radio_cin;
    LinearLayout alert;
    /**
     * Holds the picked birth date in dd/MM/yyyy form. It stays empty until the picker confirms a
     * date, and the Suivant chain checks it in addition to the birth date field's text.
     */
    String datenaisances="";
    /**
     * Created only after the request is queued, and dismissed by whichever Volley callback runs
     * first for that request.
     */
    ProgressDialog progressDialog;
    ArrayList typeList;
    /**
     * Both keys are loaded again each time getHeaders runs. They are kept in fields so the error
     * listener can later decrypt the EtatSession response header with the private key.
     */
    PublicKey publicKey ;
    PrivateKey privateKey ;
    /**
     * Matched as a whole string by validatePhone: eight digits whose first digit is 2, 4, 5 or 9.
     * For example "21234567" matches, while "31234567" and the seven-digit "2123456" do not.
     */
    String PHONE_PATTERN = "(2|4|5|9)[0-9]{7}";
    private Pattern patternP = Pattern.compile(PHONE_PATTERN);
    /**
     * Reassigned on every validatePhone call, so it only reflects the most recent number checked.
     */
    private Matcher matcher;
    StepperIndicator indicator;
    List<Places>civiliteList;
    Spinner civilite;
    /**
     * typeId is sent as the "typeid" extra. It is "0" when the CIN radio is checked and "1" when the
     * passport radio is checked, and it starts as "0".
     */
    String typeId="0";
    /**
     * Title of the chosen civility, sent as the "civilite" extra. It stays empty until an entry
     * other than the placeholder at position 0 is selected.
     */
    String civ="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devenir_abonnee1);
        suivant=findViewById(R.id.suivant1);
        nom=findViewById(R.id.nom);
        prenom=findViewById(R.id.prenom);
        datenaissance=findViewById(R.id.datenaissance);
        // Not focusable, so tapping it opens the date picker instead of the keyboard; its text is
        // only set from the picker callback.
        datenaissance.setFocusable(false);
        telephone=findViewById(R.id.telephone);
        email=findViewById(R.id.email);
        annuler=findViewById(R.id.annuler);
        alert=findViewById(R.id.alert);
        civiliteList=new ArrayList<>();
        civilite=findViewById(R.id.civilite);
        indicator=findViewById(R.id.indicator);
        // Four steps are shown, with index 1 marked as the current one for this screen.
        indicator.setStepCount(4);
        indicator.setCurrentStep(1);

        alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogNote();

            }
        });

        idn=findViewById(R.id.idn);


        radio_cin=findViewById(R.id.radio_cin);
        radio_passport=findViewById(R.id.radio_passport);


        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP with NEW_TASK brings up the login screen without a transition, and
                // finish removes this screen so Back does not return to a half-filled form.
                startActivity(new Intent(DevenirAbonnee1Activity.this,LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();

            }
        });



        radio_cin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the checked transition does work. Unchecking is driven by the passport
                // listener, which clears this radio when it becomes checked.
                if (isChecked){
                    radio_passport.setChecked(false);
                    typeId="0";
                    // The identity number is cleared on each type switch, so a value typed under
                    // the other type's rules is not carried over.
                    idn.setText("");
                    idn.setHint("N° du piéce d'identité");
                    idn.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    InputFilter filter = new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            // An empty source is a deletion and is let through. Any inserted chunk
                            // containing a non-digit is dropped whole, so pasting "12a4" inserts
                            // nothing rather than "124".
                            if(source.equals("")){ // for backspace
                                return source;
                            }
                            if(source.toString().matches("[0-9]+")){
                                return source;
                            }
                            return "";
                        }
                    };

                    // Replaces every earlier filter on the field with an 8-character limit plus
                    // the digits-only filter.
                    idn.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8),filter})
                    ;



                }

            }
        });
        // Position 0 is a placeholder whose id is "0". The three real entries use their title as
        // both id and label.
        civiliteList.add(0,new Places("0","Civilité"));
        civiliteList.add(1,new Places("M","M"));
        civiliteList.add(2,new Places("Mme","Mme"));
        civiliteList.add(3,new Places("Mlle","Mlle"));

        ArrayAdapter<Places>civiliteAdapter = new ArrayAdapter<Places>(
                getApplicationContext(),
                R.layout.spinner_item,civiliteList)
        { // couleur spinner en gris
            @Override
            public View getDropDownView(int positon, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(positon, convertView, parent);
                TextView tv = (TextView) view;
                // The placeholder row is drawn gray in the drop-down list, and every real entry is
                // drawn black.
                if (positon == 0) {
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                // Disabling position 0 keeps the placeholder from being picked in the drop-down
                // list, though it is still the initial selection.
                return position !=0;
            }
        };
        civiliteAdapter.setDropDownViewResource(R.layout.spinner_item);
        civilite.setAdapter(civiliteAdapter);
        civilite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Places clickedItem = (Places) parent.getItemAtPosition(position);
                String clickedCiviliteId = clickedItem.getId();
                String clickedCiviliteName =clickedItem.getTitle() ;
                int spinnerPosition = parent.getSelectedItemPosition();

                ((TextView) civilite.getSelectedView()).setTextColor(Color.GRAY);
                // The selected view is grayed first, then turned black, and civ is set only for a
                // real entry. The spinner's initial report of position 0 therefore leaves gray
                // text and an empty civ.
                if (position >0) {
                    ((TextView) civilite.getSelectedView()).setTextColor(Color.BLACK);
                    civ=clickedCiviliteName;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The length filter caps the number at 8 characters. The second filter acts only while the
        // field is empty: the inserted text must be a substring of "2", "4", "5" or "9", so a
        // first keystroke of "3" is dropped. A pasted "21234567" into an empty field is also
        // dropped, because "2".contains("21234567") is false. Returning null keeps the input
        // unchanged.
        telephone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8),
                new InputFilter() {

                    public CharSequence filter(CharSequence source, int start,
                                               int end, Spanned dest, int dstart, int dend) {

                        if(dest.toString().equalsIgnoreCase("")&&(source!=null)&&(!"2".contains(source + "")
                                &&!"4".contains(source + "")&&!"5".contains(source + "")
                                &&!"9".contains(source + ""))) {

                            return "";
                        }
                        return null;
                    }
                }
        });


        radio_passport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    // Marks the passport type for the "typeid" extra, clears the radio for the
                    // other type, and resets the number field with a different hint.
                    typeId="1";
                    radio_cin.setChecked(false);
                    idn.setText("");
                    idn.setHint("N° de Carte séjour");
                    idn.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    InputFilter filter = new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            if(source.equals("")){
                                return source;
                            }
                            if(source.toString().matches("[a-zA-Z0-9 ]+")){
                                return source;
                            }
                            return "";
                        }
                    };
                    idn.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(9),
                        filter
                    });
                    InputFilter[] FilterArray2 = new InputFilter[1];
                    FilterArray2[0] = new InputFilter.LengthFilter(8);
                    idn.setFilters(FilterArray2);


                }

            }
        });
        typeList=new ArrayList();
        typeList.add(0, new Places("0","Type d'identité"));
        typeList.add(1, new Places("1","CIN"));
        typeList.add(2, new Places("2","Passport"));

        // A new picker popup is built on every tap, with French button labels, fixed colors, a
        // bounded year range and a preset start date.
        datenaissance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerPopWin.Builder builder = new DatePickerPopWin.Builder(getApplicationContext(), new DatePickerPopWin.OnDatePickedListener() {
                    @Override
                    public void onDatePickCompleted(int year, int month, int day, String dateDesc) {

                        // Day and month arrive without zero padding. The string is parsed and
                        // reformatted so day 5 of month 3 becomes "5-3-<year>" and then
                        // "05/03/<year>". The reformatted value goes into both datenaisances and
                        // the field.
                        datenaisances = day + "-" + month +"-"+ year;
                        SimpleDateFormat inFormat = new SimpleDateFormat("dd-MM-yyyy");
                        SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy");
                        Date date = null;
                        try {
                            date = inFormat.parse(datenaisances);
                            datenaisances = outFormat.format(date);
                            datenaissance.setText(datenaisances);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }                    }
                });
                builder.textConfirm("CONFIRMER");
                builder.textCancel("Annuler");
                builder.btnTextSize(16);
                builder.viewTextSize(35);
                builder.colorCancel(Color.parseColor("#24548C"));
                builder.colorConfirm(Color.parseColor("#24548C"));
                builder.minYear(1940);
                builder.maxYear(2002);
                builder.showDayMonthYear(true);
                builder.dateChose("1990-01-01");
                // The popup is anchored to this activity, while the builder itself was given the
                // application context.
                builder.build().showPopWin(DevenirAbonnee1Activity.this);
            }
        });

        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each check below shows one dialog and stops the chain, so only the first missing
                // or invalid field is reported per click. The request is built only at the
                // innermost branch.
                if (typeId.matches("")){

                    showDialog(getResources().getString(R.string.required));
                }
                else{   if (idn.getText().toString().matches("")){

                    showDialog(getResources().getString(R.string.required));
                }
                else{   if (idn.getText().length()>8||idn.getText().length()<8){

                    showDialog("Piéce d'identité doit comporter 8 charactére");

                }else {
                        if (nom.getText().toString().matches("")||email.getText().toString().matches("")||telephone.getText().toString().matches("") || datenaissance.getText().toString().matches("")){

                            showDialog(getResources().getString(R.string.required));

                        }else{if (prenom.getText().toString().matches("")){
                            showDialog(getResources().getString(R.string.required));

                        }else{if (datenaisances.matches("")){
                            showDialog(getResources().getString(R.string.required));

                        }else{ if (email.getText().toString().matches("")){
                            showDialog(getResources().getString(R.string.required));
                        }else{ if (!isEmailValid(email.getText().toString())){
                            // isEmailValid requires the whole text to match Android's
                            // EMAIL_ADDRESS pattern, so leading or trailing spaces fail.
                            showDialog("Veuillez fournir une adresse e\u0301lectronique valide ");

                        }else {
                            if (telephone.getText().toString().matches("")){
                                showDialog(getResources().getString(R.string.required));
                            }else{
                                if (!validatePhone(telephone.getText().toString())) {
                                    showDialog("Le numéro de téléphone est invalide.");
                                } else {
                                    // The phone number is appended as the last path segment. By
                                    // this point it has matched the eight-digit pattern, so the
                                    // segment holds only digits.
                                    String Url = getResources().getString(R.string.url_server) + "resources/Abonne/envoieSMSAbonne/"+ telephone.getText().toString();
                                    // The app's one request queue is used on each Suivant click
                                    // that passes validation.
                                    RequestQueue requestQueue = LoginActivity.getRequestQueue(getApplicationContext());
                                    StringRequest stringRequest = new StringRequest(Request.Method.GET, Url, new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            // Volley delivers this callback on the main thread
                                            // after the click handler has returned, so
                                            // progressDialog has already been assigned and shown
                                            // by the time it is dismissed here.
                                            progressDialog.dismiss();
                                            JSONObject jsonObj = null;
                                            try {
                                                jsonObj = new JSONObject(response);
                                                String message = jsonObj.getString("message");
                                                // Only the exact message "OK" moves on to step 2;
                                                // any other message is shown to the user as it is. A
                                                // body that is not JSON dismisses the progress dialog
                                                // and shows the service-unavailable dialog.
                                                if(message.matches("OK")){

                                                    // Every value from this screen travels as a string
                                                    // extra. "recidence" is sent empty, and the birth
                                                    // date is taken from the field's displayed
                                                    // dd/MM/yyyy text.
                                                    Intent intent =new Intent(DevenirAbonnee1Activity.this,DevenirAbonnee2Activity.class)
                                                            .putExtra("telephone",telephone.getText().toString())
                                                            .putExtra("civilite",civ)
                                                            .putExtra("nom",nom.getText().toString())
                                                            .putExtra("prenom",prenom.getText().toString())
                                                            .putExtra("identite",idn.getText().toString())
                                                            .putExtra("typeid",typeId)
                                                            .putExtra("recidence","")
                                                            .putExtra("email",email.getText().toString())
                                                            .putExtra("datenaissance",datenaissance.getText().toString());
                                                    startActivity(intent);
                                                    // Finishing means Back from the next step does not
                                                    // return to this form.
                                                    finish();

                                                }else{
                                                    showDialog(jsonObj.getString("message"));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                dialogueEureur("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                                            }



                                        }
                                    },new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Runs on the main thread, so the runOnUiThread calls
                                            // below execute their dialogs right away.
                                            progressDialog.dismiss();
                                            if (error != null) {
                                                // This branch returns, so the status checks below
                                                // do not run even if the error also carries a
                                                // response.
                                                if (error instanceof NetworkError || error instanceof AuthFailureError|| error instanceof NoConnectionError) {
                                                    showDialog("Veuillez vérifier votre connexion internet");
                                                    return;

                                                }
                                                NetworkResponse networkResponse = error.networkResponse;
                                                if (networkResponse != null) {

                                                    // Status 408 opens the timeout dialog and status 504
                                                    // opens the session dialog. Both dialogs send the
                                                    // user to LoginActivity when OK is pressed.
                                                    if (networkResponse.statusCode ==408) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                dialogueTimeout();

                                                            }
                                                        });
                                                        return;
                                                    }else if (networkResponse.statusCode ==504){
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                dialogueSession();
                                                            }
                                                        });
                                                        return;

                                                    }else if (error.networkResponse.headers != null) {
                                                        if (error.networkResponse.headers.containsKey("EtatSession")) {
                                                            // EtatSession arrives RSA-encrypted and is decrypted
                                                            // with the private key loaded in getHeaders. Any
                                                            // decrypted value other than exactly "0" opens the
                                                            // session-expired dialog.
                                                            if ((!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0"))){
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dialogueSession();
                                                                    }
                                                                });
                                                                return;
                                                            }
                                                        }
                                                    }
                                                    // This is shown for every other error that carries
                                                    // a response, when no dialog above was opened. Its
                                                    // OK returns to the login screen.
                                                    dialogueEureur("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                                                }
                                            }
                                        }
                                    })  {
                                        @Override
                                        public Map<String,String> getHeaders() throws AuthFailureError {
                                            // Called by Volley while sending the request.
                                            // Timestamp, phone, IP address, channel code and type,
                                            // device ANDROID_ID and the password resource are each
                                            // encrypted with RSA.encryptRSAversion2. If any step
                                            // throws, that value and every value after it in the
                                            // encryption order stays an empty string, and the
                                            // headers are still returned.
                                            HashMap<String,String> headers = new HashMap<String,String>();
                                            String ts=String.valueOf(System.currentTimeMillis());
                                            String Num_tel = telephone.getText().toString();
                                            String adresseIp = LoginActivity.getLocalIpAddress();
                                            String codeCanal=getResources().getString(R.string.code_canal);
                                            String TypeCanal=getResources().getString(R.string.type_canal);
                                            String CodeTerminal= Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                                    Settings.Secure.ANDROID_ID);
                                            String password=getResources().getString(R.string.password);
                                            String CodeCanalE = "";

                                            String TimeStampE ="";
                                            String CodeTerminalE = "";

                                            String AdresseIpE = "";
                                            String passwordE = "";
                                            String TypeCanalE = "";

                                            String ParmsE = "";



                                            try {

                                                // Keys are re-read on every request and stored in
                                                // the shared fields; the error listener's
                                                // EtatSession check depends on privateKey set here.
                                                publicKey = PublicKeyReader.getKey();
                                                privateKey = PublicKeyReader.readPrivateKey();
                                                TypeCanalE = RSA.encryptRSAversion2(TypeCanal, publicKey, privateKey);
                                                CodeTerminalE=RSA.encryptRSAversion2(CodeTerminal,publicKey,privateKey);
                                                AdresseIpE=RSA.encryptRSAversion2(adresseIp,publicKey,privateKey);
                                                ParmsE=RSA.encryptRSAversion2(Num_tel,publicKey,privateKey);
                                                CodeCanalE=RSA.encryptRSAversion2(codeCanal,publicKey,privateKey);
                                                passwordE=RSA.encryptRSAversion2(password,publicKey,privateKey);
                                                TimeStampE=RSA.encryptRSAversion2(ts,publicKey,privateKey);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            headers.put("Content-Type", "application/json");
                                            headers.put("cache-control", "no-cache");
                                            headers.put("CodeCanal", CodeCanalE);
                                            // CodeAbonne and IDSession are sent empty on this
                                            // request; an IDSession value is only taken from the
                                            // successful response in parseNetworkResponse.
                                            headers.put("CodeAbonne","");
                                            headers.put("password", passwordE);
                                            headers.put("IDSession", "");
                                            headers.put("AdresseIp", AdresseIpE);
                                            headers.put("TypeCanal", TypeCanalE );
                                            headers.put("Parms",ParmsE);
                                            headers.put("TimeStamp", TimeStampE);
                                            headers.put("CodeTerminal",CodeTerminalE);

                                            return headers;
                                        }

                                        @Override
                                        protected Response<String> parseNetworkResponse(NetworkResponse response) {

                                            // Runs only for responses Volley treats as successful,
                                            // before onResponse. It logs the status and saves the
                                            // response's IDSession header in the private "inscris"
                                            // preferences. Per SharedPreferences, a missing header
                                            // gives null, and putting null removes the key.
                                            Log.i("fdfd", "parseNetworkResponse: "+response.statusCode);

                                            SharedPreferences pref = getSharedPreferences("inscris", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = pref.edit();
                                            editor.putString("IDSession",response.headers.get("IDSession"));
                                            editor.apply();
                                            editor.commit();
                                            // The body is then decoded by StringRequest as usual
                                            // and handed to onResponse.
                                            return super.parseNetworkResponse(response);
                                        }
                                    };    stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                    // The policy allows 50000 ms for one attempt and zero retries,
                                    // so a slow server yields a single error after that wait
                                    // instead of a repeated request.
                                    requestQueue.add(stringRequest);
                                    progressDialog = new ProgressDialog(DevenirAbonnee1Activity.this,R.style.MyAlertDialogStyle);
                                    progressDialog.setMessage(getResources().getString(R.string.loading));
                                    // Not cancelable, so the user cannot dismiss the wait; only
                                    // the response or error callback closes it.
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();

                                }
                            }


                        }
                        }}}
                    }}}}

            }
        });

    }


    // Hide keyboard when taps outside of edittext -------------------------------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every touch on this screen while some view has focus, including taps on other
        // text fields. The keyboard is hidden first, then super still delivers the event to its
        // target.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    // Show dialog box to represent actions --------------------------------------------------------
    public void showDialog(String message){

        // The OK button only cancels the dialog, leaving the user on this screen with the form
        // intact. The validation messages use it, and so do server replies whose message is not
        // "OK".
        IOSDialog.Builder builder = new IOSDialog.Builder(DevenirAbonnee1Activity.this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {

                dialog1.cancel();

            }} );

        builder.show();

    }


    public void showDialogNote(){

        // Shown when the alert area is tapped; it is informational only and closing it changes no
        // state.
        IOSDialog.Builder builder = new IOSDialog.Builder(DevenirAbonnee1Activity.this);
        builder.setTitle("Note important");
        builder.setMessage("Veuillez saisir soigneusement votre propre numéro de téléphone et votre email personnel.\n" +
                "Ces données seront utilisées par la suite en cas de problème d’accès ou d’oubli de mot de passe, ainsi que pour valider vos transactions sur l’application.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {

                dialog1.cancel();

            }} );

        builder.show();

    }

    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(DevenirAbonnee1Activity.this);
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog1, int which) {

                // Opens LoginActivity and finishes this screen; unlike showDialog, no flags are
                // added to the intent.
                Intent intent =new Intent(DevenirAbonnee1Activity.this,LoginActivity.class);
                startActivity(intent);
                finish();

            }
        });
        builder.show();
    }
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(DevenirAbonnee1Activity.this);
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog1, int which) {

                // Same exit as dialogueTimeout, with a session-expired message; used for status
                // 504 and for an EtatSession value other than "0".
                Intent intent =new Intent(DevenirAbonnee1Activity.this,LoginActivity.class);
                startActivity(intent);
                finish();

            }
        });
        builder.show();
    }
    // validating email id
    boolean isEmailValid(CharSequence email) {
        // Returns false for an empty string, but the chain reaches this call only after the email
        // field is known to be non-empty.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    public boolean validatePhone(final String phone) {
        // Uses matches(), so the whole input must fit the pattern: "212345678" fails for its ninth
        // digit even though its first eight digits fit.
        matcher = patternP.matcher(phone);
        return matcher.matches();
    }
    public void dialogueEureur(String message) {

        IOSDialog.Builder builder = new IOSDialog.Builder(DevenirAbonnee1Activity.this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {




                // Pressing OK always leaves for LoginActivity and finishes this screen. So a
                // response body that is not JSON, or any remaining error with a response, ends the
                // sign-up attempt here.
                Intent intent =new Intent(DevenirAbonnee1Activity.this,LoginActivity.class);
                startActivity(intent);
                finish();

            }
        });
        builder.show();
    }

}
