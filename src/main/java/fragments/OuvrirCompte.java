/*
 * Collects a client's identity details for an account opening and hands them to the next step,
 * OuvrirCompte2. onCreateView reads the subscriber code and session id from shared preferences and
 * loads the RSA key pair. It then wires the segmented controls, identity radios, civility spinner
 * and two date pickers, and calls getData, whose GET request copies any non-empty profile values
 * from the server into the form. The listeners store the user's choices in the fields tunisien,
 * americain, civ and typeidentite, and the send button reads them together with the text fields.
 * The "c" argument picks one of two eligibility rules, and a form that passes every check is
 * written into the same arguments bundle, which becomes the arguments of a fragment added on top
 * of this one with a back-stack entry.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
import com.badoualy.stepperindicator.StepperIndicator;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import model.Places;

import mylibrary.IOSDialog;

import mypicker.popwindow.DatePickerPopWin;

import org.json.JSONException;
import org.json.JSONObject;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;
import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentSelectRequestListener;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * Hosted only by DashbordActivity: both onCreateView and onResume cast getActivity() to that class
 * to reach its toolbar, so any other host throws ClassCastException.
 */
public class OuvrirCompte extends Fragment {

    /**
     * Form inputs; sejour holds the document number used when typeidentite is "sejour", while cin
     * is used when it is "cin".
     */
    EditText nom, prenom, email, portable, datenaissance, cin ,sejour;
    Button envoyer;
    EditText validite;
    /**
     * Created in getData after the request is queued, and dismissed by the response, error or
     * session-check path.
     */
    ProgressDialog progressDialog;
    SegmentedControl segmentedTunisien, segmentedAmerican;
    /**
     * Birth date from the profile re-formatted as yyyy-MM-dd; for example 07/03/1985 becomes
     * 1985-03-07.
     */
    String datenaissanceS;

    /**
     * Read from the "abonne" preferences, defaulting to "" when absent; code is appended to the
     * profile URL, and both are sent encrypted in the request headers.
     */
    String code;
    String session;
    /**
     * Key pair from RSA, used to encrypt every header value and to decrypt the EtatSession header
     * on replies.
     */
    PrivateKey privateKey;
    PublicKey publicKey;
    /**
     * Validity-date dialog, rebuilt on every tap of the validite field.
     */
    DatePickerDialog picker;
    RadioButton radio_cin,radio_passport;
    /**
     * datenaissances is the profile birth date as dd/MM/yyyy; compte is the "c" argument, which
     * the send button compares with "4" and "3".
     */
    String  datenaissances = "",compte;

    /**
     * civ stays "" until a real civility is chosen or loaded, and the send check refuses it while
     * empty; typeidentite is either "cin" or "sejour" and starts as "cin".
     */
    String civ = "",datenaisances="",typeidentite="cin";
    LinearLayout linearsejour;
    Spinner civilite;
    List<Places> civiliteList;
    /**
     * Segment data captured as strings; both start "" so the send check can tell that no choice
     * was made, and both are later compared with "Oui" and "Non".
     */
    String americain="",tunisien="";
    /**
     * The fragment's own arguments object, which is reused and filled with the form values before
     * it is passed on.
     */
    Bundle bundle;

    /**
     * Progress across a five-step flow; this screen sets its current step to 1.
     */
    StepperIndicator indicator;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View view = inflater.inflate(R.layout.ouvrir_compte_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        // The toolbar belongs to the host activity, not to this fragment's layout, so its title is
        // shared with other screens.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = sharedPreferences.getString("CodeAbonne", "");
        session = sharedPreferences.getString("IDSession", "");
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        TextView textView = toolbar.findViewById(R.id.title_toolbar);

        textView.setText("Identité Client");


        segmentedTunisien =view.findViewById(R.id.segmented_control);
        segmentedAmerican = view.findViewById(R.id.segmented_control2);


        indicator = view.findViewById(R.id.indicator);
        indicator.setStepCount(5);
        indicator.setCurrentStep(1);

        // Requires arguments that hold "c": with no arguments the next line throws, and a missing
        // "c" leaves compte null, which the send button then dereferences.
        bundle = getArguments();
        compte = bundle.getString("c");

        // Returning true lets the control accept every selection; the selected segment's data is
        // kept as a string for the eligibility checks.
        segmentedTunisien.setOnSegmentSelectRequestListener(new OnSegmentSelectRequestListener() {
            @Override
            public boolean onSegmentSelectRequest(SegmentViewHolder segmentToBeSelected) {
                tunisien = segmentToBeSelected.getSegmentData().toString();
                return true;
            }
        });
        segmentedAmerican.setOnSegmentSelectRequestListener(new OnSegmentSelectRequestListener() {
            @Override
            public boolean onSegmentSelectRequest(SegmentViewHolder segmentToBeSelected) {
                americain = segmentToBeSelected.getSegmentData().toString();
                return true;
            }
        });


        ImageView photo_profil = toolbar.findViewById(R.id.logo);
        ImageView edit_profil = toolbar.findViewById(R.id.partager_telecharger);
        ImageView btn_chat = toolbar.findViewById(R.id.filtrer);

        // Safe to call before the remaining views are looked up: Volley delivers its answer later
        // on the main thread, after onCreateView has returned and every field below has been
        // assigned.
        getData();

        civiliteList = new ArrayList<>();
        civilite = view.findViewById(R.id.Civilite);
        linearsejour =view.findViewById(R.id.linearsejour);
        sejour = view.findViewById(R.id.sejour);
        radio_cin = view.findViewById(R.id.radio_cin);
        validite = view.findViewById(R.id.validite);
        // Not focusable, so no keyboard opens; the value can only come from the date dialog below.
        validite.setFocusable(false);

        validite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on today's date.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                picker = new DatePickerDialog(getContext(),R.style.MyAppCalendarTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar myCalendar = Calendar.getInstance();
                        // DatePickerDialog reports a 0-based month, as Calendar.set expects, so no
                        // adjustment is needed: picking 5 March 2030 gives (2030, 2, 5) and the
                        // text "05/03/2030".
                        myCalendar.set(year, monthOfYear, dayOfMonth);
                        String myFormat = "dd/MM/yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                        String text = sdf.format(myCalendar.getTime()).toString();
                        validite.setText(text);

                    }
                }, year, month, day);
                // Only today or a later date can be chosen as the validity date.
                picker.getDatePicker().setMinDate(System.currentTimeMillis());
                picker.show();
            }
        });

        radio_passport = view.findViewById(R.id.radio_passport);
        nom = view.findViewById(R.id.nom);
        prenom = view.findViewById(R.id.prenom);
        email = view.findViewById(R.id.email);
        portable = view.findViewById(R.id.phone);

        datenaissance = view.findViewById(R.id.datenaissance);

        cin = view.findViewById(R.id.cin);


        // Each radio unchecks the other, so the two act as one choice, and switching empties both
        // number fields, so a number typed for one document type is never sent as the other.
        radio_cin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the checked event acts; when the other listener unchecks this radio, the
                // false event is ignored, so the two listeners do not call each other in a loop.
                if(isChecked){
                    cin.setVisibility(View.VISIBLE);
                 linearsejour.setVisibility(View.GONE);
                 radio_passport.setChecked(false);
                    cin.setText("");
                    sejour.setText("");
                    typeidentite="cin";
                }

            }
        });
        radio_passport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    cin.setVisibility(View.GONE);
                    linearsejour.setVisibility(View.VISIBLE);
                    radio_cin.setChecked(false);
                    cin.setText("");
                    sejour.setText("");
                    typeidentite="sejour";
                }

            }
        });


        // Position 0 is a hint entry with id "0"; positions 1 to 3 are the real civilities, each
        // with an id equal to its title.
        civiliteList.add(0, new Places("0", "Civilité"));
        civiliteList.add(1, new Places("M", "M"));
        civiliteList.add(2, new Places("Mme", "Mme"));
        civiliteList.add(3, new Places("Mlle", "Mlle"));


        // Draws the hint in gray in the drop-down and disables it, so only positions 1 to 3 can be
        // picked from the list.
        ArrayAdapter<Places> Civadapter = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, civiliteList) {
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
        };

        // The same item layout is used for the closed spinner and for its drop-down rows.
        Civadapter.setDropDownViewResource(R.layout.spinner_item);
        civilite.setAdapter(Civadapter);
        civilite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // on below line we are getting the item at the particular position.

                Places Civ = (Places) parent.getItemAtPosition(position);
                String CivId = Civ.getId();
                String CivName = Civ.getTitle();

                int selectedPosition = parent.getSelectedItemPosition();

                // The shown text is first grayed, then turned black only for a real civility, so
                // the hint at position 0 stays gray and leaves civ unchanged.
                TextView tv = (TextView) civilite.getSelectedView();
                tv.setTextColor(Color.GRAY);

                if (position > 0) {
                    TextView selectedTextView = (TextView) civilite.getSelectedView();
                    selectedTextView.setTextColor(Color.BLACK);

                    // civ takes the title, which for these entries is the same as the id.
                    civ = CivName;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // As with validite, the birth date is entered only through the picker popup.
        datenaissance.setFocusable(false);

        Date today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.add(Calendar.YEAR, -18);
        Date yeardd = c.getTime();
        // Changes the default locale for the whole process, so every later formatter built without
        // an explicit locale, in this fragment or elsewhere, uses French conventions.
        Locale.setDefault(Locale.FRANCE);


        datenaissance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup's year range fixes the selectable birth years, whatever today's date
                // is.
                DatePickerPopWin datePickerPopWin = new DatePickerPopWin.Builder(getContext(), new DatePickerPopWin.OnDatePickedListener() {
                    @Override
                    public void onDatePickCompleted(int year, int month, int day, String dateDesc) {

                        // Parts are joined without padding: if the popup reports 7, 3 and 1985,
                        // this gives "7-3-1985", which the dd-MM-yyyy parser accepts and which is
                        // re-formatted as "07/03/1985".
                        datenaisances = day + "-" + month + "-" + year;

                        SimpleDateFormat sourceFormat = new SimpleDateFormat(
                                "dd-MM-yyyy");
                        SimpleDateFormat mCalendarFormat = new SimpleDateFormat(
                                "dd/MM/yyyy");
                        try {
                            Date mDate = sourceFormat.parse(datenaisances);
                            datenaisances = mCalendarFormat.format(mDate);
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
                        .showDayMonthYear(true) // shows like dd mm yyyy (default is false)
                        .dateChose("1990-01-01") // date chose when init popwindow
                        .build();
                datePickerPopWin.showPopWin(getActivity());
            }
        });

        envoyer = view.findViewById(R.id.envoyer);

        // Checks run in a fixed order, and the first failing check shows its dialog and stops;
        // only when every check passes is the next step opened.
        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Value "4" uses the non-resident rule: tunisien need not be chosen, but "Oui" is
                // refused. Value "3" and any other value require tunisien and refuse "Non".
                if(compte.matches("4")){
                    // Checks that every required choice and text field is non-empty; the identity
                    // number is checked separately below because the field it lives in depends on
                    // typeidentite.
                    if (!americain.matches("") && !civ.matches("") && !nom.getText().toString().matches("") && !prenom.getText().toString().matches("") && !datenaissance.getText().toString().matches("") && !portable.getText().toString().matches("") && !email.getText().toString().matches("")) {
                        // Uses the same email pattern check as isEmailValid.
                        if (!isEmailValid(email.getText().toString())) {
                            showDialog("Veuillez fournir une adresse e\u0301lectronique valide ");
                        } else {
                            if (typeidentite.matches("cin") && cin.getText().toString().matches("")) {
                                showDialog("Veillez vérifier les informations de la pièce d'identité");
                            } else {
                                // The validity date is required only for the "sejour" type; for
                                // "cin" it may stay empty and is passed on as "".
                                if (typeidentite.matches("sejour") && validite.getText().toString().matches("")) {
                                    showDialog("Veillez vérifier les informations de la pièce d'identité");
                                } else {
                                    // The residency check runs before the nationality check, so a
                                    // user who fails both sees only the residency message.
                                    if(tunisien.matches("Oui")){
                                        showDialogControl("Ouverture de compte","Ce service est réservé à un client non résident en Tunisie.");
                                    }else{
                                        if(americain.matches("Oui")){
                                            showDialogControl("Ouverture de compte","Malheureusement ce service n'est pas autorisé aux personnes d'une nationalité américaine.");

                                        }else{
                                            // The sejour number is checked last, so the
                                            // eligibility dialogs above take precedence over this
                                            // one.
                                            if (typeidentite.matches("sejour") && sejour.getText().toString().matches("")) {
                                                showDialog("Veillez vérifier les informations de la pièce d'identité");
                                            } else {
                                                // Writes into the fragment's own arguments Bundle;
                                                // that same object becomes OuvrirCompte2's
                                                // arguments, so "c" travels with the form values.
                                                bundle.putString("nom", nom.getText().toString());
                                                bundle.putString("prenom", prenom.getText().toString());
                                                bundle.putString("datenaissance", datenaissance.getText().toString());
                                                bundle.putString("typeidentite", typeidentite);
                                                // "identites" holds whichever number matches the
                                                // chosen document type.
                                                if(typeidentite.matches("cin")){

                                                    bundle.putString("identites", cin.getText().toString());

                                                }else{
                                                    bundle.putString("identites", sejour.getText().toString());
                                                }
                                                Log.i("fff", "onResponse: "+cin.getText().toString());
                                                bundle.putString("validite", validite.getText().toString());
                                                bundle.putString("civilite", civ);
                                                bundle.putString("phone", portable.getText().toString());
                                                bundle.putString("email", email.getText().toString());
                                                // add, rather than replace, keeps this fragment and
                                                // its typed values beneath the new one; going back
                                                // pops the "home" entry and shows this form again.
                                                Fragment fragment = new OuvrirCompte2();
                                                fragment.setArguments(bundle);
                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                transaction.add(R.id.fragment_container, fragment, "Back");
                                                transaction.addToBackStack("home");
                                                transaction.commit();

                                            }

                                        }

                                    }



                                }

                            }


                        }
                    } else {

                        // Shown when any required field or choice is still empty.
                        showDialog(getResources().getString(R.string.required));
                    }


                }else{
                    // Resident rule: unlike "4", this branch also requires a tunisien choice.
                    if(compte.matches("3")){
                        if (!americain.matches("") &&!tunisien.matches("") && !civ.matches("") && !nom.getText().toString().matches("") && !prenom.getText().toString().matches("") && !datenaissance.getText().toString().matches("") && !portable.getText().toString().matches("") && !email.getText().toString().matches("")) {
                            if (!isEmailValid(email.getText().toString())) {
                                showDialog("Veuillez fournir une adresse e\u0301lectronique valide ");
                            } else {
                                if (typeidentite.matches("cin") && cin.getText().toString().matches("")) {
                                    showDialog("Veillez vérifier les informations de la pièce d'identité");
                                } else {
                                    if (typeidentite.matches("sejour") && validite.getText().toString().matches("")) {
                                        showDialog("Veillez vérifier les informations de la pièce d'identité");
                                    } else {
                                        // Here "Non" is refused: this branch accepts only
                                        // residents.
                                        if(tunisien.matches("Non")){
                                            showDialogControl("Ouverture de compte","Ce service est réservé à un client résident  en Tunisie.");
                                        }else{
                                            if(americain.matches("Oui")){
                                                showDialogControl("Ouverture de compte","Malheureusement ce service n'est pas autorisé aux personnes d'une nationalité américaine.");

                                            }else{
                                                // As in the other branches, the sejour number is
                                                // checked only after both eligibility checks pass.
                                                if (typeidentite.matches("sejour") && sejour.getText().toString().matches("")) {
                                                    showDialog("Veillez vérifier les informations de la pièce d'identité");
                                                } else {
                                                    bundle.putString("nom", nom.getText().toString());
                                                    bundle.putString("prenom", prenom.getText().toString());
                                                    bundle.putString("datenaissance", datenaissance.getText().toString());
                                                    bundle.putString("typeidentite", typeidentite);
                                                    if(typeidentite.matches("cin")){

                                                        bundle.putString("identites", cin.getText().toString());

                                                    }else{
                                                        bundle.putString("identites", sejour.getText().toString());
                                                    }
                                                  Log.i("fff", "onResponse: "+cin.getText().toString());
                                                    bundle.putString("validite", validite.getText().toString());
                                                    bundle.putString("civilite", civ);
                                                    bundle.putString("phone", portable.getText().toString());
                                                    bundle.putString("email", email.getText().toString());
                                                    // The same hand-off as in the "4" branch: the shared
                                                    // bundle goes to OuvrirCompte2, and this form stays
                                                    // on the back stack.
                                                    Fragment fragment = new OuvrirCompte2();
                                                    fragment.setArguments(bundle);
                                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                    transaction.add(R.id.fragment_container, fragment, "Back");
                                                    transaction.addToBackStack("home");
                                                    transaction.commit();

                                                }

                                            }

                                        }



                                    }

                                }


                            }
                        } else {

                            showDialog(getResources().getString(R.string.required));
                        }

                    }else{
                        // Every value other than "4" and "3" gets the same checks as "3".
                        if(!americain.matches("") && !tunisien.matches("") && !civ.matches("") && !nom.getText().toString().matches("") && !prenom.getText().toString().matches("") && !datenaissance.getText().toString().matches("") && !portable.getText().toString().matches("") && !email.getText().toString().matches("")) {
                            if (!isEmailValid(email.getText().toString())) {
                                showDialog("Veuillez fournir une adresse e\u0301lectronique valide ");
                            } else {
                                if (typeidentite.matches("cin") && cin.getText().toString().matches("")) {
                                    showDialog("Veillez vérifier les informations de la pièce d'identité");
                                } else {
                                    if (typeidentite.matches("sejour") && validite.getText().toString().matches("")) {
                                        showDialog("Veillez vérifier les informations de la pièce d'identité");
                                    } else {
                                        // Same residency rule as the "3" branch.
                                        if(tunisien.matches("Non")){
                                            showDialogControl("Ouverture de compte","Ce service est réservé à un client résident  en Tunisie.");
                                        }else{
                                            if(americain.matches("Oui")){
                                                showDialogControl("Ouverture de compte","Malheureusement ce service n'est pas autorisé aux personnes d'une nationalité américaine.");

                                            }else{
                                                if (typeidentite.matches("sejour") && sejour.getText().toString().matches("")) {
                                                    showDialog("Veillez vérifier les informations de la pièce d'identité");
                                                } else {
                                                    bundle.putString("nom", nom.getText().toString());
                                                    bundle.putString("prenom", prenom.getText().toString());
                                                    bundle.putString("datenaissance", datenaissance.getText().toString());
                                                    bundle.putString("typeidentite", typeidentite);
                                                    if(typeidentite.matches("cin")){

                                                        bundle.putString("identites", cin.getText().toString());

                                                    }else{
                                                        bundle.putString("identites", sejour.getText().toString());
                                                    }
                                                    Log.i("fff", "onResponse: "+cin.getText().toString());
                                                    bundle.putString("validite", validite.getText().toString());
                                                    bundle.putString("civilite", civ);
                                                    bundle.putString("phone", portable.getText().toString());
                                                    bundle.putString("email", email.getText().toString());
                                                    // The same hand-off as in the other two branches.
                                                    Fragment fragment = new OuvrirCompte2();
                                                    fragment.setArguments(bundle);
                                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                    transaction.add(R.id.fragment_container, fragment, "Back");
                                                    transaction.addToBackStack("home");
                                                    transaction.commit();

                                                }

                                            }

                                        }



                                    }

                                }


                            }
                        } else {

                            // Shown when any required field or choice is still empty.
                            showDialog(getResources().getString(R.string.required));
                        }


                    }

                }


            }
        });
        return view;
    }
    /**
     * Single-button notice; OK only cancels the dialog and leaves the form as it is.
     */
    public void showDialog(String message ){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });
        builder.show();


    }
    /**
     * Titled variant, used for eligibility refusals, which need a heading.
     */
    public void showDialogControl(String title ,String message ){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });
        builder.show();


    }


    /**
     * Uses Android's built-in email pattern; the whole string must match, not just a part of it.
     */
    boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    /**
     * onCreateView sets the title only when the view is created, so it is set again here each time
     * the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView textView = toolbar.findViewById(R.id.title_toolbar);

        textView.setText("Identité Client");
    }


    /**
     * On OK, opens LoginActivity and finishes the host activity, which ends the dashboard session
     * on this device.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent(getContext(), LoginActivity.class);

                getContext().startActivity(intent);
                getActivity().finish();

            }
        });
        builder.show();
    }
    /**
     * Same exit to login as dialogueSession, with a timeout message; shown for HTTP 408.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent(getContext(), LoginActivity.class);

                getContext().startActivity(intent);
                getActivity().finish();

            }
        });
        builder.show();
    }



    /**
     * Fetches the client's profile and prefills the form; with an empty code, the URL ends right
     * after "detailsProfile/".
     */
    public void getData() {
        String URL = getResources().getString(R.string.url_server) + "resources/Client/detailsProfile/" + code;
        // A new request queue is created on every call and stopped once its answer is delivered.
        final RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        // GET with no body; the answer is parsed as a single JSON object.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // If the fragment has left its activity, the answer is dropped and no view is
                // touched; the queue is still stopped.
                if (getActivity() == null) { requestQueue.stop(); return; }
                progressDialog.dismiss();
                requestQueue.stop();
               Log.i("dffd", "onResponse: "+response);

                try {
                    // A field is set only when the value is neither "" nor the text "null", which
                    // is how org.json getString renders a JSON null. A missing key throws
                    // JSONException, which skips every later field and shows the error dialog.
                    if (!response.getString("nomClient").matches("") && !response.getString("nomClient").matches("null") ) {
                        nom.setText(response.getString("nomClient"));
                    }
                    if (!response.getString("prenomClient").equals("") && !response.getString("prenomClient").matches("null") ) {
                        prenom.setText(response.getString("prenomClient"));
                    }

                    if (!response.getString("gsmClient").equals("") && !response.getString("gsmClient").matches("null") ) {
                        portable.setText(response.getString("gsmClient"));
                    }
                    if (!response.getString("emailClient").equals("") && !response.getString("emailClient").matches("null") ) {
                        email.setText(response.getString("emailClient"));
                    }
                    if (!response.getString("dnClient").equals("") && !response.getString("dnClient").matches("null")) {


                        SimpleDateFormat sourceFormat = new SimpleDateFormat(
                                "yyyy-MM-dd");
                        SimpleDateFormat mCalendarFormat = new SimpleDateFormat(
                                "dd/MM/yyyy");
                        // A date the dd/MM/yyyy parser rejects is logged and leaves the birth-date
                        // field unchanged.
                        try {
                            Date mDate = mCalendarFormat.parse(response.getString("dnClient"));
                            datenaissances = mCalendarFormat.format(mDate);
                            datenaissanceS = sourceFormat.format(mDate);
                            datenaissance.setText(datenaissances);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }

                    // typeidClient "0" puts the number into cin; "1" sends it to sejour further
                    // down.
                    if (!response.getString("CarteidentiteClient").equals("") && !response.getString("CarteidentiteClient").equals("null") && response.getString("typeidClient").matches("0")) {
                        cin.setText(response.getString("CarteidentiteClient"));

                    }

                    if (!response.getString("CiviliteClient").equals("") && !response.getString("CiviliteClient").equals("null")) {
                        String civilti = response.getString("CiviliteClient");
                        // Moves the spinner to the entry matching the server's civility, if any.
                        getElement(civilite, civilti, civ);
                        // civ is set directly, so the send check passes even before the spinner's
                        // selection callback runs.
                        civ =response.getString("CiviliteClient");
                    }
                    if (!response.getString("CarteidentiteClient").equals("") && !response.getString("CarteidentiteClient").equals("null") && response.getString("typeidClient").matches("1")) {
                        radio_passport.setChecked(true);
                        sejour.setText(response.getString("CarteidentiteClient"));

                    }
                    // setChecked fires the radio listener only when the checked state actually
                    // changes, and that listener empties both cin and sejour. The séjour radio is
                    // therefore checked above before sejour is filled, so this no longer flips it.
                    if (!response.getString("typeidClient").equals("") && !response.getString("typeidClient").equals("null")) {
                        if(response.getString("typeidClient").matches("0")){
                            radio_cin.setChecked(true);

                        }
                        if(response.getString("typeidClient").matches("1"))
                        radio_passport.setChecked(true);
                    }
                } catch (JSONException e) {
                    // Also reached when any expected key is missing, so fields set before that key
                    // stay filled.
                    showDialog(getResources().getString(R.string.error));
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Same detachment guard as in onResponse.
                if (getActivity() == null) { requestQueue.stop(); return; }
                progressDialog.dismiss();
                requestQueue.stop();
                if (volleyError != null) {
                    // Connectivity failures, and AuthFailureError grouped with them, all show the
                    // connection message and skip the status-code checks.
                    if ((volleyError instanceof NetworkError) || (volleyError instanceof AuthFailureError) || (volleyError instanceof NoConnectionError)) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;

                    }
                    if (volleyError.networkResponse != null) {
                        // 408 leads to the timeout dialog and 504 to the session dialog; both send
                        // the user back to login.
                        if (volleyError.networkResponse.statusCode == 408) {
                            // The error listener already runs on the main thread, so this Runnable
                            // runs at once.
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        } else {
                            if (volleyError.networkResponse.statusCode == 504) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;
                            } else {
                                if (volleyError.networkResponse.headers != null) {

                                    // A decrypted EtatSession value other than "0" means the
                                    // session is no longer valid and leads to the session dialog.
                                    if (volleyError.networkResponse.headers.containsKey("EtatSession")) {
                                        if (!RSA.decryptRSAversion2(volleyError.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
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
                        }
                        // Shown for every other error that carries a response, when no timeout
                        // or session dialog was chosen above.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }

            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String unixTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                // The device IP, sent encrypted as AdresseIp.
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);
                String codeCanal = getResources().getString(R.string.code_canal);
                String typeCanal = getResources().getString(R.string.type_canal);
                String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String password = getResources().getString(R.string.password);
                Map<String, String> params = new HashMap<String, String>();

                String CodeCanal = "";
                String CodeAbonne = "";
                String Password = "";
                String IdSession = "";
                String adressIp = "";
                String TypeCanal = "";
                String Parms = "";
                String TimeStamp = "";
                String CodeTerminal = "";
                // The code and session are encrypted outside the try, so a failure here escapes
                // getHeaders. A failure inside the try leaves the remaining values as "": if
                // encrypting the IP throws, CodeCanal, Password and TimeStamp are sent empty.
                CodeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                IdSession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                try {
                    TypeCanal = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    CodeTerminal = RSA.encryptRSAversion2(androidId, publicKey, privateKey);
                    adressIp = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    RSA.encryptRSAversion2("", publicKey, privateKey);
                    CodeCanal = RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    Password = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    // TimeStamp is in milliseconds, unlike unixTime above, which is in seconds.
                    TimeStamp = RSA.encryptRSAversion2(String.valueOf(System.currentTimeMillis()), publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Content-Type is sent as a plain header together with the encrypted credentials.
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", CodeCanal);
                params.put("CodeAbonne", CodeAbonne);
                params.put("password", Password);
                params.put("IDSession", IdSession);
                params.put("AdresseIp", adressIp);
                params.put("TypeCanal", TypeCanal);
                // Parms is always sent as "".
                params.put("Parms", Parms);
                params.put("TimeStamp", TimeStamp);
                params.put("CodeTerminal", CodeTerminal);


                return params;
            }

            @Override
            protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Every reply passes through here before either listener is called, so the session
                // state is checked even on a 200 response.
                Log.i("rlml", "parseNetworkResponse: " + response.headers.toString());
                // Runs on Volley's worker thread, which is why the session dialog is posted to the
                // UI thread. Any decrypted EtatSession value other than "0" shows that dialog, and
                // the reply then goes to the error listener, not onResponse.
                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);
                if (!etatSession.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    return Response.error(new VolleyError());
                }

                // A valid session falls through to Volley's default parsing, which decodes the
                // body as JSON for onResponse.
                return super.parseNetworkResponse(response);
            }
        };
        // The dialog is built after queuing; because callbacks are delivered on the main thread,
        // which is still running this method, it is assigned before a listener dismisses it.
        requestQueue.add(jsonObjectRequest);

        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // The user cannot dismiss it; it stays until a response, error or session path dismisses
        // it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * Linear search over the adapter: the first entry whose text equals the trimmed str is
     * selected; if none matches, the selection is left unchanged.
     */
    public void getElement(Spinner spin, String str, String shift) {
        Adapter ap = spin.getAdapter();
        ap.getCount();
        for (int j = 0; j < spin.getAdapter().getCount(); j++) {

            // The comparison uses each item's toString, so matching depends on how Places renders
            // itself.
            if (str.trim().equals(ap.getItem(j).toString())) {
                spin.setSelection(j);
                break;
            }

        }
    }




}
