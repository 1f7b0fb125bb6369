/*
 * Shows and edits a subscriber's personal profile inside the dashboard activity. onCreateView
 * builds the form and fills five spinners from fixed lists. Each list starts with a gray
 * placeholder the user cannot pick. It then wires the listeners and calls getData, which loads the
 * stored profile with a GET and copies the non-empty fields into the views. After loading, any
 * user edit or choice reveals the hidden send button. Its click runs required-field checks and
 * then asks for the password; verificationMotPass checks its SHA-256 hash with the server, and on
 * OK modifierProfile sends the whole form as a JSON PUT. All three requests share one queue, the
 * same RSA-encrypted header set and the progressDialog field.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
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
import tn.poste.myposte.sha;

/**
 * The session fields code, session and id are read from preferences in onCreateView. They must be
 * set before any request is built, because every URL and header set reads them.
 */
public class ModifierProfileFragment extends Fragment {
    /**
     * Form inputs. portable is disabled and made non-focusable in onCreateView, so the mobile
     * number is sent exactly as getData loaded it.
     */
    EditText profession, email, portable, adresse, datenaissance, nom, prenom, enfant, identite;
    /**
     * Backing lists for the five spinners. Index 0 of each holds a placeholder whose id is "0" and
     * which the adapters disable, so real choices start at index 1. For the fixed lists, id and
     * title are the same string.
     */
    List<Places> civiliteList;
    List<Places> categorieList;
    List<Places> nationaliteList;
    List<Places> statusList;
    List<Places> residenceList;
    /**
     * The two listeners keep at most one of these checked. Each unchecks the other and sets
     * typeidClient to "0" for the identity card or "1" for the passport.
     */
    RadioButton radio_cin, radio_passport;
    /**
     * Shared by all three requests. Each request method assigns a new dialog here, and that
     * request's listeners dismiss whichever dialog the field holds when they run.
     */
    ProgressDialog progressDialog;
    /**
     * The key pair is taken from the RSA helper in onCreateView. Every header value is encrypted
     * with it, and the EtatSession response header is decrypted with privateKey.
     */
    PublicKey publicKey;
    /**
     * SHA-256 hash of the password typed in the confirmation dialog. verificationMotPass sets it
     * and appends it as the last path segment of the verification URL.
     */
    String passwordHash;
    PrivateKey privateKey;
    Spinner civilite, nationalite, categorie, status, residence;
    ImageView alert;
    /**
     * Birth date as displayed, in dd/MM/yyyy. It stays empty until getData or the picker sets it,
     * and the send button's checks reject it while it is empty.
     */
    String datenaissances = "";
    /**
     * Read from the "abonne" preferences. code goes into the profile URL and the CodeAbonne
     * header, and session goes into IDSession. id is the identifier the password check sends in
     * its URL.
     */
    String code, session, id;
    /**
     * Password prompt built by the send button's listener. It is kept as a field so that
     * verificationMotPass's response handler and the prompt's cancel button can dismiss it.
     */
    AlertDialog alertDialog;
    Button envoyer;
    /**
     * Initial date of the picker wheel, in yyyy-MM-dd. getData replaces this default with the
     * stored birth date, so the wheel opens on it.
     */
    String datenaissanceS = "1980-01-01";
    String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Values chosen in the status, nationality and category spinners. Empty means nothing has been
     * chosen yet, which the send checks reject; getData fills them from the server.
     */
    String statusClient = "", nationaliteClient = "", categorieClient = "";
    /**
     * Identity document type sent to the server. It stays null until one of the radio buttons is
     * checked, either by the user or by getData.
     */
    String typeidClient;
    String PHONE_PATTERN = "(2|4|5|9)[0-9]{7}";
    /**
     * Compiled once in the constructor from EMAIL_PATTERN. validateEmail reuses it and stores each
     * new matcher in the field below.
     */
    private Pattern pattern;
    private Matcher matcher;
/**
 * Civility and country of residence, as chosen in their spinners or loaded by getData. Both remain
 * empty strings until then.
 */
String paysResidenceClient ="";String civiliteClient="";

    /**
     * The e-mail pattern is compiled here, once per fragment instance, so validateEmail does not
     * recompile it on each send attempt.
     */
    public ModifierProfileFragment() {
        Pattern.compile(PHONE_PATTERN);
        pattern = Pattern.compile(EMAIL_PATTERN);

    }

    /**
     * Builds the whole form: session values, spinner lists and adapters, listeners, and the call
     * to getData. The host must be a DashbordActivity, otherwise the cast used to reach the
     * toolbar throws ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.modifier_profile_fragment, container, false);
        Resources res = getResources();
        view.setBackground(res.getDrawable(R.drawable.img_4));
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        // These preferences hold the session saved at login. A missing key yields an empty string
        // rather than null, so later string concatenation and encryption get "" instead.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = sharedPref.getString("CodeAbonne", "");
        session = sharedPref.getString("IDSession", "");
        id = sharedPref.getString("Identification", "");
        // The keys are loaded here, before getData is started below, because each request's
        // getHeaders encrypts with them.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        TextView textView = toolbar.findViewById(R.id.title_toolbar);
        textView.setText("Informations personnelles");


        alert = view.findViewById(R.id.alert);
        // The mobile number cannot be edited here. Tapping the alert icon only explains that the
        // support team must change it.
        alert. setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogAlert("Modifier N° Mobile","Veuillez contacter notre support pour modifier votre numéro mobile.");

            }
        });

        nationaliteList = new ArrayList<>();
        statusList = new ArrayList<>();
        categorieList = new ArrayList<>();
        civiliteList = new ArrayList<>();


        civilite = view.findViewById(R.id.civilite);
        // Placeholder first, then the three civility values. Their ids equal their titles, which
        // is what getElement compares against the server's CiviliteClient.
        civiliteList.add(0, new Places("0", "Civilité"));
        civiliteList.add(1, new Places("M", "M"));
        civiliteList.add(2, new Places("Mme", "Mme"));
        civiliteList.add(3, new Places("Mlle", "Mlle"));
        residenceList = new ArrayList<>();
        residenceList.add(0, new Places("0", "Pays de résidence"));
        // Each country becomes entry i + 1. For example "Tunisie" at pays[0] lands at spinner
        // index 1, right after the placeholder.
        for (int i = 0; i < pays.length; i++) {
            residenceList.add(i + 1, new Places(pays[i], pays[i]));
        }

        // Grays the placeholder row in the dropdown and shows the others in black. isEnabled
        // returning false for position 0 stops the user from picking the placeholder from the
        // list. The residence, nationality, category and status adapters below repeat this
        // pattern.
        ArrayAdapter<Places> civiliteAdapter = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, civiliteList) {
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {

                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (position == 0) {

                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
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
        civiliteAdapter.setDropDownViewResource(R.layout.spinner_item);
        civilite.setAdapter(civiliteAdapter);
        // Spinner click listener
        civilite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Runs for the spinner's initial selection and for each later change. The selected
            // view is grayed first; it is turned black and its title stored only for a real entry,
            // so position 0 leaves civiliteClient unchanged. Unlike the other spinners, this
            // choice does not reveal the send button.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places sl = (Places) parent.getItemAtPosition(position);
                String id1 = sl.getId();

                String type = sl.getTitle();

                int t = parent.getSelectedItemPosition();
                ((TextView) civilite.getSelectedView()).setTextColor(Color.GRAY);
                if (position > 0) {
                    ((TextView) civilite.getSelectedView()).setTextColor(Color.BLACK);
                    civiliteClient = type;
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Placeholder, then every nationality from nat at index i + 1, with id equal to title.
        nationaliteList.add(0, new Places("0", "Nationalite"));
        for (int i = 0; i < nat.length; i++) {
            nationaliteList.add(i + 1, new Places(nat[i], nat[i]));
        }

        // The status ids equal their titles. The status listener stores the id, so the value sent
        // is the same text that is shown.
        statusList.add(0, new Places("0", "Status"));
        statusList.add(1, new Places("Célibataire", "Célibataire"));
        statusList.add(2, new Places("Marié(e)", "Marié(e)"));
        statusList.add(3, new Places("Divorcé(e)", "Divorcé(e)"));
        statusList.add(4, new Places("Veuf(ve)", "Veuf(ve)"));
        // Placeholder, then each entry of categories at index i + 1.
        categorieList.add(0, new Places("0", "Catégorie professionel"));

        for (int i = 0; i < categories.length; i++) {
            categorieList.add(i + 1, new Places(categories[i], categories[i]));
        }
        nationalite = view.findViewById(R.id.nationalite);
        status = view.findViewById(R.id.status);
        categorie = view.findViewById(R.id.categorie);
        envoyer = view.findViewById(R.id.envoyer);
        // Hidden until something in the form changes. getData hides it again after it has filled
        // the fields.
        envoyer.setVisibility(View.GONE);
        nom = view.findViewById(R.id.nom);
        residence = view.findViewById(R.id.residence);
        prenom = view.findViewById(R.id.prenom);
        profession = view.findViewById(R.id.profession);
        adresse = view.findViewById(R.id.adresse);
        email = view.findViewById(R.id.email);
        portable = view.findViewById(R.id.phone);
        // The number field is both disabled and non-focusable, so only getData can put text in it.
        portable.setEnabled(false);
        datenaissance = view.findViewById(R.id.datenaissance);
        identite = view.findViewById(R.id.identite);
        radio_cin = view.findViewById(R.id.radio_cin);
        radio_passport = view.findViewById(R.id.radio_passport);
        portable.setEnabled(false);
        portable.setFocusable(false);

        ArrayAdapter<Places> residenceAdapter = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, residenceList) {
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {

                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (position == 0) {

                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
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
        residenceAdapter.setDropDownViewResource(R.layout.spinner_item);
        residence.setAdapter(residenceAdapter);
        // Spinner click listener
        residence.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Same color handling as civility, but a real choice here also reveals the send button
            // and stores the country name in paysResidenceClient.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places sl = (Places) parent.getItemAtPosition(position);
                String id1 = sl.getId();

                String type = sl.getTitle();

                int t = parent.getSelectedItemPosition();
                ((TextView) residence.getSelectedView()).setTextColor(Color.GRAY);
                if (position > 0) {
                    envoyer.setVisibility(View.VISIBLE);
                    ((TextView) residence.getSelectedView()).setTextColor(Color.BLACK);
                    paysResidenceClient = type;
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // setFilters replaces any earlier filters, so switching between the radios swaps the input
        // rules instead of stacking them. For the identity card, the limit is at most 8
        // characters, digits only.
        radio_cin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {
                    radio_passport.setChecked(false);

                    typeidClient = "0";
                    identite.setHint("N° de la carte d'identite ");
                    envoyer.setVisibility(View.VISIBLE);
                    // Returning source keeps an insertion and returning "" drops it whole; an
                    // empty source is a deletion and passes. Pasting "12a4" is rejected entirely
                    // because the whole chunk must match [0-9]+, while typing "1" then "2" keeps
                    // both.
                    identite.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8), new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            if (source.equals("")) {
                                return source; // for backspace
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
        // For the passport, the field switches to plain text input and accepts letters, digits and
        // spaces. No length filter is installed here, so the card's 8-character cap no longer
        // applies.
        radio_passport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {
                    typeidClient = "1";

                    radio_cin.setChecked(false);
                    identite.setHint("N° de passport ");
                    envoyer.setVisibility(View.VISIBLE);
                    identite.setInputType(InputType.TYPE_CLASS_TEXT);
                    identite.setFilters(new InputFilter[]{
                            new InputFilter() {
                                @Override
                                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                    // Same accept-or-drop rule as the card filter, with spaces and
                                    // letters allowed. For example, pasting "AB 12" is kept, while
                                    // "AB-12" is dropped entirely.
                                    if (source.equals("")) {
                                        return source; // for backspace
                                    }
                                    if (source.toString().matches("[a-zA-Z0-9 ]+")) {
                                        return source;
                                    }
                                    return "";
                                }
                            }
                    });
                }
            }
        });

        // Opens the date picker when the birth-date field is tapped. The wheel offers years 1940
        // to 2002 and starts on datenaissanceS, which must therefore be in yyyy-MM-dd.
        datenaissance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
Log.i("sdsd", "onClick: "+datenaissanceS);

                DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(getContext(), new DatePickerPopWin.OnDatePickedListener() {
                    @Override
                    public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
                        // Builds an unpadded year-month-day string. If the picker reports 1985, 3
                        // and 7, this gives "1985-3-7". SimpleDateFormat's numeric fields accept
                        // the single digits, so the output is "07/03/1985". That value is both
                        // displayed and kept in datenaissances for the send checks. A parse
                        // failure leaves both unchanged.
                        datenaissances = year + "-" + month + "-" + day + "";
                        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat output = new SimpleDateFormat("dd/MM/yyyy");
                        Date d = null;
                        try {
                            d = input.parse(datenaissances);

                            datenaissances = output.format(d);
                            datenaissance.setText(datenaissances);
                            envoyer.setVisibility(View.VISIBLE);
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
                        .dateChose(datenaissanceS)//date chose as default
                        .build();
                pickerPopWin.showPopWin(getActivity());
            }

        });
        enfant = view.findViewById(R.id.nbrenfant);

        Bundle bundle = new Bundle();
        // Started before the nationality, category and status adapters below are attached. The
        // request is asynchronous, and Volley delivers its response on the main thread after
        // onCreateView returns. By then getElement finds all spinner adapters in place.
        getData();

        // validation, then password confirmation dialog before saving the profile

        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The checks run in this order and stop at the first failure, each showing a
                // single dialog, mostly the generic required message. Civility, residence,
                // identity type and identity number are not part of this chain.
                if (nom.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));

                } else if (prenom.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));

                } else if (nationaliteClient.matches("")) {
                    showDialog(getResources().getString(R.string.required));

                } else if (statusClient.matches("")) {
                    showDialog(getResources().getString(R.string.required));

                } else if (categorieClient.matches("")) {
                    showDialog(getResources().getString(R.string.required));

                } else if (profession.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));

                } else if (enfant.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));

                } else if (datenaissances.matches("")) {
                    showDialog(getResources().getString(R.string.required));

                } else if (adresse.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));

                } else if (portable.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));

                } else if (portable.getText().length() > 8 || portable.getText().length() < 8) {
                    showDialog("Le numéro de téléphone doit comporter 8 chiffre");

                } else if (email.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));

                } else if (!validateEmail(email.getText().toString())) {
                    showDialog("Veuillez fournir une adresse e\u0301lectronique valide  ");

                } else {
                    // Every check passed, so the password is requested in a non-cancelable dialog
                    // before anything is sent.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                        LayoutInflater inflater1 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View promptView = inflater1.inflate(R.layout.prompt_identification, null);
                        // Set prompt_identification layout to alertdialog builder
                        dialog.setView(promptView);
                        final EditText pass = promptView.findViewById(R.id.pass);
                        final Button btnConfirm = promptView.findViewById(R.id.confirm_btn);
                        final Button btnCancel = promptView.findViewById(R.id.cancel_btn);
                        btnConfirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty password is ignored and the dialog stays open.
                                // Otherwise the typed text and the identification id go to
                                // verificationMotPass, whose response handler dismisses this
                                // dialog.
                                if (!pass.getText().toString().matches("")) {
                                    verificationMotPass(id, pass.getText().toString());

                                }

                            }
                        });
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closing the prompt sends nothing. The form keeps its values, and
                                // the button stays visible for another attempt.
                                alertDialog.dismiss();

                            }
                        });
                        // Creating an alert dialog
                        dialog.setCancelable(false);

                        // Assigned before show, so the confirm path's response handler and the
                        // cancel button both reach this dialog through the field.
                        alertDialog = dialog.create();
                    alertDialog.show();
                    alertDialog.setCanceledOnTouchOutside(false);



            }}
        });

        // Nationality adapter, with the same placeholder graying and disabling as the civility
        // adapter.
        ArrayAdapter<Places> NationaliteAdapter = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, nationaliteList) {
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {

                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (position == 0) {

                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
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
        NationaliteAdapter.setDropDownViewResource(R.layout.spinner_item);
        nationalite.setAdapter(NationaliteAdapter);
        // Spinner click listener
        nationalite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places sl = (Places) parent.getItemAtPosition(position);
                String id1 = sl.getId();

                String type = sl.getTitle();

                int t = parent.getSelectedItemPosition();
                ((TextView) nationalite.getSelectedView()).setTextColor(Color.GRAY);
                if (position > 0) {
                    envoyer.setVisibility(View.VISIBLE);
                    ((TextView) nationalite.getSelectedView()).setTextColor(Color.BLACK);
                    nationaliteClient = type;
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Category adapter, with the same placeholder handling as the others.
        ArrayAdapter<Places> categorieAdapter = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, categorieList) {
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {

                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (position == 0) {

                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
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
        categorieAdapter.setDropDownViewResource(R.layout.spinner_item);
        categorie.setAdapter(categorieAdapter);
        // Spinner click listener
        categorie.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places sl = (Places) parent.getItemAtPosition(position);
                String id1 = sl.getId();

                String type = sl.getTitle();

                int t = parent.getSelectedItemPosition();
                ((TextView) categorie.getSelectedView()).setTextColor(Color.GRAY);
                if (position > 0) {
                    envoyer.setVisibility(View.VISIBLE);
                    ((TextView) categorie.getSelectedView()).setTextColor(Color.BLACK);
                    categorieClient = type;
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Status adapter, with the same placeholder handling as the others.
        ArrayAdapter<Places> statusAdapter = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, statusList) {
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {

                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (position == 0) {

                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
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
        statusAdapter.setDropDownViewResource(R.layout.spinner_item);
        status.setAdapter(statusAdapter);
        // Spinner click listener
        status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places sl = (Places) parent.getItemAtPosition(position);
                String id1 = sl.getId();

                int t = parent.getSelectedItemPosition();
                ((TextView) status.getSelectedView()).setTextColor(Color.GRAY);
                if (position > 0) {
                    envoyer.setVisibility(View.VISIBLE);
                    ((TextView) status.getSelectedView()).setTextColor(Color.BLACK);
                    // Stores the id rather than the title. For statusList both are the same
                    // string, so for example "Marié(e)" is sent as shown.
                    statusClient = id1;
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;

    }


    /**
     * Plain message with an OK button that only closes it. Used for validation failures and for
     * request errors.
     */
    public void showDialog(String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                dialog.cancel();
                            }
                        });
        builder.show();
    }

    /**
     * Same as showDialog but with a title line. Used for the mobile-number notice.
     */
    public void showDialogAlert(String title,String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setTitle(title);

        builder.setMessage(message);
        builder
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                dialog.cancel();
                            }
                        });
        builder.show();
    }

    /**
     * Shown when a request gets HTTP 408. OK opens LoginActivity and finishes the host activity,
     * so the user has to sign in again.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                Intent i = new Intent(getContext(), LoginActivity.class);
                                getContext().startActivity(i);
                                getActivity().finish();


                            }
                        });
        builder.show();
    }

    /**
     * Sets the toolbar title each time the fragment resumes, the same text onCreateView sets when
     * the view is created.
     */
    @Override
    public void onResume() {
        super.onResume();

        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView textView = toolbar.findViewById(R.id.title_toolbar);
        textView.setText("Informations personnelles");
    }


    /**
     * Loads the stored profile with a GET on detailsProfile followed by the subscriber code, using
     * the shared queue from LoginActivity. The progress dialog is created and shown before the
     * request is queued, and whichever listener runs dismisses it.
     */
    public void getData() {

        String url = getResources().getString(R.string.url_server) + "resources/Client/detailsProfile/" + code;
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override

            public void onResponse(JSONObject response) {
                // The fragment may be detached by the time the response arrives. Returning early
                // keeps the code below from reaching views and resources with no activity.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Log.i("dffd", "onResponse: "+response);
                try {
                    // Each field is copied only when it is neither empty nor the text "null";
                    // org.json's getString turns a JSON null into the string "null". getString
                    // throws JSONException for a missing key. That skips every later field and the
                    // watchers below, and shows the error dialog instead.
                    if (!response.getString("nomClient").matches("") && !response.getString("nomClient").matches("null")) {
                        nom.setText(response.getString("nomClient"));

                    }
                    if (!response.getString("prenomClient").equals("") && !response.getString("prenomClient").matches("null")) {
                        prenom.setText(response.getString("prenomClient"));

                    }
                    if (!response.getString("enfantClient").equals("") && !response.getString("enfantClient").matches("null")) {
                        enfant.setText(response.getString("enfantClient"));

                    }
                    if (!response.getString("adresseClient").equals("") && !response.getString("adresseClient").matches("null")) {
                        adresse.setText(response.getString("adresseClient"));

                    }
                    if (!response.getString("gsmClient").equals("") && !response.getString("gsmClient").matches("null")) {

                        portable.setText(response.getString("gsmClient"));
                    }
                    if (!response.getString("emailClient").equals("") && !response.getString("emailClient").matches("null")) {

                        email.setText(response.getString("emailClient"));
                    }
                    // The server date is read as dd/MM/yyyy. For example "07/03/1985" is displayed
                    // as is and also stored as "1985-03-07" in datenaissanceS for the picker's
                    // default. A value that does not parse leaves the field and both strings
                    // unchanged.
                    if (!response.getString("dnClient").equals("") && !response.getString("dnClient").matches("null")) {
                        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat output = new SimpleDateFormat("dd/MM/yyyy");
                        Date d = null;
                        try {
                            d = output.parse(response.getString("dnClient"));

                            datenaissances = output.format(d);
                            datenaissanceS = input.format(d);
                            datenaissance.setText(datenaissances);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // The UTF-8 step only logs the value. getElement selects the entry whose id
                    // equals the trimmed server value, so "Marié(e)" selects index 2. statusClient
                    // is then taken from the server whether or not an entry matched.
                    if (!response.getString("statusClient").equals("") && !response.getString("statusClient").equals("null")) {
                        String element = response.getString("statusClient");

                        try {
                            byte ptext[] = element.getBytes();
                            String value = new String(ptext, "UTF-8");
                            Log.i("dffd", "onResponse: "+value);


                        } catch (UnsupportedEncodingException e) {
                            Log.e("utf8", "conversion", e);
                        }


                        getElement(status, element, statusClient);

                        statusClient = response.getString("statusClient");
                        envoyer.setVisibility(View.GONE);

                    }
                    // The category must equal one of the categories strings after trimming to be
                    // shown selected. categorieClient is taken from the server either way.
                    if (!response.getString("categorieClient").equals("") && !response.getString("categorieClient").equals("null")) {
                        String element = response.getString("categorieClient");

                        getElement(categorie, element, categorieClient);
                        envoyer.setVisibility(View.GONE);
                        categorieClient = response.getString("categorieClient");
                    }
                    // The stored identity number is copied into the field. The input filters only
                    // act on later edits, not on text set here.
                    if (!response.getString("CarteidentiteClient").equals("") && response.getString("CarteidentiteClient") != "null") {
                        if (!response.getString("CarteidentiteClient").matches("null") || (response.getString("CarteidentiteClient") == null)) {
                            identite.setText(response.getString("CarteidentiteClient"));
                        }
                    }
                    // Checking a radio runs its listener, which sets typeidClient, the hint and
                    // the input filters to match the loaded type. A value other than "0" or "1"
                    // checks neither radio, and typeidClient stays null.
                    if (!response.getString("typeidClient").equals("") && !response.getString("typeidClient").equals("null")) {

                        if (response.getString("typeidClient").matches("0")) {
                            radio_cin.setChecked(true);
                        }
                        if (response.getString("typeidClient").matches("1")) {
                            radio_passport.setChecked(true);
                        }
                        envoyer.setVisibility(View.GONE);

                    }
                    // The nationality must equal one of the nat strings after trimming to be
                    // selected. nationaliteClient keeps the server value even when nothing
                    // matched.
                    if (!response.getString("nationaliteClient").equals("") && !response.getString("nationaliteClient").equals("null")) {
                        String element = response.getString("nationaliteClient");

                        getElement(nationalite, element, nationaliteClient);
                        envoyer.setVisibility(View.GONE);
                        nationaliteClient = response.getString("nationaliteClient");
                    }
                    // Civility values "M", "Mme" and "Mlle" select indexes 1 to 3. Any other value
                    // leaves the placeholder shown.
                    if (!response.getString("CiviliteClient").equals("") && !response.getString("CiviliteClient").equals("null")) {
                        String element = response.getString("CiviliteClient");

                        getElement(civilite, element, civiliteClient);
                        envoyer.setVisibility(View.GONE);
                        civiliteClient = response.getString("CiviliteClient");
                    }
                    // The residence must equal one of the pays strings after trimming. For example
                    // "France" selects its index in pays plus one.
                    if (!response.getString("PaysResidenceClient").equals("") && !response.getString("PaysResidenceClient").equals("null")) {
                        String element = response.getString("PaysResidenceClient");

                        getElement(residence, element, paysResidenceClient);
                        envoyer.setVisibility(View.GONE);
                        paysResidenceClient = response.getString("PaysResidenceClient");
                    }
                    // Profession is free text, so it goes straight into the field without a
                    // lookup.
                    if (!response.getString("professionClient").equals("") && response.getString("professionClient") != "null" && response.getString("professionClient") != null && !response.getString("professionClient").matches("null")) {
                        String element = response.getString("professionClient");

                        profession.setText(element);

                    }


                    envoyer.setVisibility(View.GONE);
                    // The watchers are attached only after every setText above, so filling the
                    // form does not reveal the send button. From here on, any edit in the mobile,
                    // e-mail, address, profession, name, first name or identity fields shows it.
                    portable.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            envoyer.setVisibility(View.VISIBLE);

                        }
                    });
                    email.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            envoyer.setVisibility(View.VISIBLE);

                        }
                    });
                    adresse.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            envoyer.setVisibility(View.VISIBLE);

                        }
                    });
                    profession.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            envoyer.setVisibility(View.VISIBLE);

                        }
                    });
                    nom.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            envoyer.setVisibility(View.VISIBLE);

                        }
                    });
                    prenom.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            envoyer.setVisibility(View.VISIBLE);

                        }
                    });
                    identite.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {


                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            envoyer.setVisibility(View.VISIBLE);

                        }
                    });
                    envoyer.setVisibility(View.GONE);

                } catch (JSONException e) {

                    // A missing key or wrong type in the response ends up here. Fields filled
                    // before that point keep their values.
                    showDialog(getResources().getString(R.string.error));

                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handles errors in this order: connectivity errors, then HTTP 408 to the timeout
                // dialog, then 504 to the session dialog, then a non-"0" EtatSession header to the
                // session dialog. Any other error with a response gets the service-unavailable
                // message. modifierProfile's error listener follows the same order.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof
                            NoConnectionError) {

                        showDialog("Veuillez vérifier votre connexion internet");
                        return;

                    }
                    NetworkResponse response = error.networkResponse;
                    if (response != null && response.statusCode == 408) {

                        // This listener already runs on the main thread, so runOnUiThread runs the
                        // dialog immediately.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override

                            public void run() {
                                dialogueTimeout();
                            }

                        });
                        return;

                    } else if (response != null && response.statusCode == 504) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override

                            public void run() {
                                dialogueSession();
                            }

                        });
                        return;


                    } else {
                        // EtatSession is decrypted with privateKey. Any value other than "0" is
                        // treated as an expired session.
                        if (response != null && response.headers != null && response.headers.containsKey("EtatSession")) {

                            String etatSession = RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey);

                            if (!etatSession.matches("0")) {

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


                    // Errors with no network response that are not connectivity errors only
                    // dismiss the progress dialog. This covers a timeout and the bare VolleyError
                    // returned by parseNetworkResponse, whose session dialog is already posted.
                    if (response != null) {
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }

            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Builds the header set for this request. It holds a millisecond timestamp; the
                // channel code, channel password and channel type from resources; the local IP;
                // ANDROID_ID; the subscriber code; and the session. Each goes through
                // RSA.encryptRSAversion2 with the key pair. If one call inside the try throws,
                // that value and the ones after it stay empty strings. Parms is sent empty here.
                HashMap<String, String> headers = new HashMap<String, String>();
                String timeStamp = String.valueOf(System.currentTimeMillis());
                String codeCanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String typeCanal = getResources().getString(R.string.type_canal);
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);
                String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String encryptedTypeCanal = "";
                String encryptedCodeTerminal = "";
                String encryptedIp = "";
                String encryptedParms = "";
                String encryptedCodeCanal = "";
                String encryptedPassword = "";
                String encryptedTimeStamp = "";
                // The subscriber code and session are encrypted outside the try, so an exception
                // from either leaves getHeaders.
                String encryptedCodeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String encryptedSession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                try {

                    encryptedTypeCanal = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    encryptedCodeTerminal = RSA.encryptRSAversion2(android_id, publicKey, privateKey);
                    encryptedIp = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    encryptedParms = RSA.encryptRSAversion2("", publicKey, privateKey);
                    encryptedCodeCanal = RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    encryptedPassword = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timeStamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", encryptedCodeCanal);
                headers.put("CodeAbonne", encryptedCodeAbonne);
                headers.put("password", encryptedPassword);
                headers.put("IDSession", encryptedSession);
                headers.put("AdresseIp", encryptedIp);
                headers.put("TypeCanal", encryptedTypeCanal);
                headers.put("Parms", "");
                headers.put("TimeStamp", encryptedTimeStamp);
                headers.put("CodeTerminal", encryptedCodeTerminal);

                return headers;
            }

            // Runs on a Volley worker thread before the listener, which is why the session dialog
            // is posted with runOnUiThread. A decrypted EtatSession other than "0" dismisses the
            // progress dialog, shows the session dialog and returns an error, so onResponse never
            // sees the body. For "0", the standard JSON parsing continues.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {


                Log.i("rlml", "parseNetworkResponse: " + response.headers.toString());
                String etatSessionCrypte = response.headers.get("EtatSession");
                String decrypsession = RSA.decryptRSAversion2(etatSessionCrypte, privateKey);
                if (!decrypsession.matches("0")) {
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
        // Created before the request is queued, so the field already holds this dialog when either
        // listener dismisses it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        queue.add(request);
    }

    /**
     * Expired-session dialog. OK opens LoginActivity and finishes the host activity.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expirée. Veuillez se reconnecter");
        builder
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                Intent i = new Intent(getContext(), LoginActivity.class);
                                getContext().startActivity(i);
                                getActivity().finish();
                            }
                        });
        builder.show();
    }

    /**
     * Success dialog for the save. OK calls the activity's back handling, which leaves this
     * screen.
     */
    public void showDialogBack(String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                getActivity().onBackPressed();
                            }
                        });
        builder.show();
    }

    /**
     * Validate an email address with regular expression
     *
     * @param adresseEmail email address for validation
     * @return true valid email address, false invalid email address
     */
    public boolean validateEmail(final String adresseEmail) {

        matcher = pattern.matcher(adresseEmail);
        return matcher.matches();

    }

    /**
     * Scans the adapter from index 0 and selects the first entry whose id equals the trimmed
     * element. The placeholder's id "0" can match only a server value of "0". With no match, the
     * current selection is left alone, and in every case the caller sets the stored value.
     */
    public void getElement(Spinner spinner, String element, String code) {
        Adapter adapter = spinner.getAdapter();
        int n = adapter.getCount();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (element.trim().equals(((Places) adapter.getItem(i)).getId())) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Country names used as both id and title of the residence entries. A PaysResidenceClient
     * value must equal one of these after trimming to be selected. Tunisie comes first and so sits
     * at spinner index 1.
     */
    String[] pays = {
            "Tunisie",
            "Etats-Unis d'Amérique",
            "Afghanistan",
            "Afrique du Sud",
            "Aland (Îles)",
            "Albanie",
            "Algérie",
            "Allemagne",
            "Andorre",
            "Angola",
            "Anguilla",
            "Antarctique",
            "Antigua-et-Barbuda",
            "Arabie saoudite",
            "Argentine",
            "Arménie",
            "Aruba",
            "Australie",
            "Autriche",
            "Azerbaïdjan",
            "Bahamas",
            "Bahreïn",
            "Bangladesh",
            "Barbade",
            "Belgique",
            "Belize",
            "Bermudes",
            "Bhoutan",
            "Bolivie (État plurinational de)",
            "Bonaire, Saint-Eustache et Saba",
            "Bosnie-Herzégovine",
            "Botswana",
            "Bouvet (Île)",
            "Brunéi Darussalam",
            "Brésil",
            "Bulgarie",
            "Burkina Faso",
            "Burundi",
            "Bélarus",
            "Bénin",
            "Cabo Verde",
            "Cambodge",
            "Cameroun",
            "Canada",
            "Caïmans (Îles)",
            "Chili",
            "Chine",
            "Christmas (Île)",
            "Chypre",
            "Cocos (Îles) / Keeling (Îles)",
            "Colombie",
            "Comores",
            "Congo",
            "Congo (République démocratique du)",
            "Cook (Îles)",
            "Corée (République de)",
            "Corée (République populaire démocratique de)",
            "Costa Rica",
            "Croatie",
            "Cuba",
            "Curaçao",
            "Côte d'Ivoire",
            "Danemark",
            "Djibouti",
            "dominicaine (République)",
            "Dominique",
            "Egypte",
            "El Salvador",
            "Emirats arabes unis",
            "Equateur",
            "Erythrée",
            "Espagne",
            "Estonie",
            "Ethiopie",
            "Falkland (Îles) / Malouines (Îles)",
            "Fidji",
            "Finlande",
            "France",
            "Féroé (Îles)",
            "Gabon",
            "Gambie",
            "Ghana",
            "Gibraltar",
            "Grenade",
            "Groenland",
            "Grèce",
            "Guadeloupe",
            "Guam",
            "Guatemala",
            "Guernesey",
            "Guinée",
            "Guinée équatoriale",
            "Guinée-Bissau",
            "Guyana",
            "Guyane française",
            "Géorgie",
            "Géorgie du Sud-et-les Îles Sandwich du Sud",
            "Haïti",
            "Heard-et-MacDonald (Île)",
            "Honduras",
            "Hong Kong",
            "Hongrie",
            "Ile de Man",
            "Iles mineures éloignées des États-Unis",
            "Inde",
            "Indien (Territoire britannique de océan)",
            "Indonésie",
            "Iran (République Islamique d')",
            "Iraq",
            "Irlande",
            "Islande",
            "Italie",
            "Jamaïque",
            "Japon",
            "Jersey",
            "Jordanie",
            "Kazakhstan",
            "Kenya",
            "Kirghizistan",
            "Kiribati",
            "Koweït",
            "Lao, République démocratique populaire",
            "Lesotho",
            "Lettonie",
            "Liban",
            "Libye",
            "Libéria",
            "Liechtenstein",
            "Lituanie",
            "Luxembourg",
            "Macao",
            "Macédoine (ex-République yougoslave de)",
            "Madagascar",
            "Malaisie",
            "Malawi",
            "Maldives",
            "Mali",
            "Malte",
            "Mariannes du Nord (Îles)",
            "Maroc",
            "Marshall (Îles)",
            "Martinique",
            "Maurice",
            "Mauritanie",
            "Mayotte",
            "Mexique",
            "Micronésie (États fédérés de)",
            "Moldova (République de)",
            "Monaco",
            "Mongolie",
            "Montserrat",
            "Monténégro",
            "Mozambique",
            "Myanmar",
            "Namibie",
            "Nauru",
            "Nicaragua",
            "Niger",
            "Nigéria",
            "Niue",
            "Norfolk (Île)",
            "Norvège",
            "Nouvelle-Calédonie",
            "Nouvelle-Zélande",
            "Népal",
            "Oman",
            "Ouganda",
            "Ouzbékistan",
            "Pakistan",
            "Palaos",
            "Palestine, État de",
            "Panama",
            "Papouasie-Nouvelle-Guinée",
            "Paraguay",
            "Pays-Bas",
            "Philippines",
            "Pitcairn",
            "Pologne",
            "Polynésie française",
            "Porto Rico",
            "Portugal",
            "Pérou",
            "Qatar",
            "Roumanie",
            "Royaume-Uni de Grande-Bretagne et d'Irlande du Nord",
            "Russie (Fédération de)",
            "Rwanda",
            "République arabe syrienne",
            "République centrafricaine",
            "Réunion",
            "Sahara occidental",
            "Saint-Barthélemy",
            "Saint-Kitts-et-Nevis",
            "Saint-Marin",
            "Saint-Martin (partie française)",
            "Saint-Martin (partie néerlandaise)",
            "Saint-Pierre-et-Miquelon",
            "Saint-Siège",
            "Saint-Vincent-et-Grenadines",
            "Sainte-Hélène, Ascension et Tristan da Cunha",
            "Sainte-Lucie",
            "Salomon (Îles)",
            "Samoa",
            "Samoa américaines",
            "Sao Tomé-et-Principe",
            "Serbie",
            "Seychelles",
            "Sierra Leone",
            "Singapour",
            "Slovaquie",
            "Slovénie",
            "Somalie",
            "Soudan",
            "Soudan du Sud",
            "Sri Lanka",
            "Suisse",
            "Suriname",
            "Suède",
            "Svalbard et Île Jan Mayen",
            "Swaziland",
            "Sénégal",
            "Tadjikistan",
            "Tanzanie, République-Unie de",
            "Taïwan (Province de Chine)",
            "Tchad",
            "Tchéquie",
            "Terres austrafrançaises",
            "Thaïlande",
            "Timor-Leste",
            "Togo",
            "Tokelau",
            "Tonga",
            "Trinité-et-Tobago",
            "Turkménistan",
            "Turks-et-Caïcos (Îles)",
            "Turquie",
            "Tuvalu",
            "Ukraine",
            "Uruguay",
            "Vanuatu",
            "Venezuela (République bolivarienne du)",
            "Vierges britanniques (Îles)",
            "Vierges des États-Unis (Îles)",
            "Viet Nam",
            "Wallis-et-Futuna ",
            "Yémen",
            "Zambie",
            "Zimbabwe"


    };

    /**
     * Nationality names used as both id and title. The server's nationaliteClient must equal one
     * of them after trimming to be selected.
     */
    String[] nat = new String[]{
            "Tunisienne",
            "Afghane",
            "Albanaise",
            "Algérienne",
            "Allemande",
            "Andorrane",
            "Angolaise",
            "Antiguaise-et-Barbudienne",
            "Argentine",
            "Armenienne",
            "Australienne",
            "Autrichienne",
            "Azerbaïdjanaise",
            "Bahamienne",
            "Bahreinienne",
            "Bangladaise",
            "Barbadienne",
            "Belge",
            "Belizienne",
            "Bhoutanaise",
            "Birmane",
            "Bissau-Guinéenne",
            "Biélorusse",
            "Bolivienne",
            "Bosnienne",
            "Botswanaise",
            "Britannique",
            "Brunéienne",
            "Brésilienne",
            "Bulgare",
            "Burkinabée",
            "Burundaise",
            "Béninoise",
            "Cambodgienne",
            "Camerounaise",
            "Canadienne",
            "Cap-verdienne",
            "Centrafricaine",
            "Chilienne",
            "Chinoise",
            "Chypriote",
            "Colombienne",
            "Comorienne",
            "Congolaise",
            "Cookienne",
            "Costaricaine",
            "Croate",
            "Cubaine",
            "Danoise",
            "Djiboutienne",
            "Dominicaine",
            "Dominiquaise",
            "Égyptienne",
            "Émirienne",
            "Équato-guineenne",
            "Équatorienne",
            "Érythréenne",
            "Espagnole",
            "Est-timoraise",
            "Estonienne",
            "Éthiopienne",
            "Fidjienne",
            "Finlandaise",
            "Française",
            "Gabonaise",
            "Gambienne",
            "Georgienne",
            "Ghanéenne",
            "Grenadienne",
            "Guatémaltèque",
            "Guinéenne",
            "Guyanienne",
            "Haïtienne",
            "Hellénique",
            "Hondurienne",
            "Hongroise",
            "Indienne",
            "Indonésienne",
            "Irakienne",
            "Iranienne",
            "Irlandaise",
            "Islandaise",
            "Italienne",
            "Ivoirienne",
            "Jamaïcaine",
            "Japonaise",
            "Jordanienne",
            "Kazakhstanaise",
            "Kenyane",
            "Kirghize",
            "Kiribatienne",
            "Kittitienne",
            "Koweïtienne",
            "Laotienne",
            "Lesothane",
            "Lettone",
            "Libanaise",
            "Libyenne",
            "Libérienne",
            "Liechtensteinoise",
            "Lituanienne",
            "Luxembourgeoise",
            "Macédonienne",
            "Malaisienne",
            "Malawienne",
            "Maldivienne",
            "Malgache",
            "Maliennes",
            "Maltaise",
            "Marocaine",
            "Marshallaise",
            "Mauricienne",
            "Mauritanienne",
            "Mexicaine",
            "Micronésienne",
            "Moldave",
            "Monegasque",
            "Mongole",
            "Monténégrine",
            "Mozambicaine",
            "Namibienne",
            "Nauruane",
            "Nicaraguayenne",
            "Nigériane",
            "Nigérienne",
            "Niuéenne",
            "Nord-coréenne",
            "Norvégienne",
            "Néerlandaise",
            "Néo-Zélandaise",
            "Népalaise",
            "Omanaise",
            "Ougandaise",
            "Ouzbéke",
            "Pakistanaise",
            "Palaosienne",
            "Palestinienne",
            "Panaméenne",
            "Papouane-Néo-Guinéenne",
            "Paraguayenne",
            "Philippine",
            "Polonaise",
            "Portugaise",
            "Péruvienne",
            "Qatarienne",
            "Roumaine",
            "Russe",
            "Rwandaise",
            "Saint-Lucienne",
            "Saint-Marinaise",
            "Saint-Vincentaise",
            "Salomonaise",
            "Salvadorienne",
            "Samoane",
            "Santoméenne",
            "Saoudienne",
            "Serbe",
            "Seychelloise",
            "Sierra-Léonaise",
            "Singapourienne",
            "Slovaque",
            "Slovène",
            "Somalienne",
            "Soudanaise",
            "Sri-Lankaise",
            "Sud-Africaine",
            "Sud-Coréenne",
            "Sud-Soudanaise",
            "Suisse",
            "Surinamaise",
            "Suédoise",
            "Swazie",
            "Syrienne",
            "Sénégalaise",
            "Tadjike",
            "Tanzanienne",
            "Tchadienne",
            "Tchèque",
            "Thaïlandaise",
            "Togolaise",
            "Tonguienne",
            "Trinidadienne",
            "Turkmène",
            "Turque",
            "Tuvaluane",
            "Ukrainienne",
            "Uruguayenne",
            "Vanuatuane",
            "Vaticane",
            "Vietnamienne",
            "Vénézuélienne",
            "Yéménite",
            "Zambienne",
            "Zimbabwéenne"
    };
    /**
     * Professional categories used as both id and title. A category entry shifts every later entry
     * by one index.
     */
    String[] categories = new String[]{
            "Agriculteur",
            "Artisan",
            "Artiste",
            "Banquier",
            "Cadre Supérieur",
            "Commerçant",
            "Etudiant",
            "Fonction Libérale",
            "Fonctionnaire",
            "Gérant/PDG",
            "Haut Fonctionnaire",
            "Ouvrier",
            "Postier",
            "Salarié",
            "Startupper"

    };

    /**
     * Sends the whole form as one JSON body with a PUT to modificationProfile. The field names
     * match those getData reads, so a value loaded and left unchanged is sent back as loaded.
     */
    public void modifierProfile() {
        String url = getResources().getString(R.string.url_server) + "resources/Client/modificationProfile";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("nomClient", nom.getText().toString());
            jsonBody.put("prenomClient", prenom.getText().toString());
            // The date is sent as displayed, in dd/MM/yyyy, the same format getData parses.
            jsonBody.put("dnClient", datenaissance.getText().toString());
            jsonBody.put("emailClient", email.getText().toString());
            jsonBody.put("gsmClient", portable.getText().toString());
            // org.json removes a key when put receives null. With neither radio checked,
            // typeidClient is therefore left out of the body.
            jsonBody.put("typeidClient", typeidClient);
            jsonBody.put("CarteidentiteClient", identite.getText().toString());
            jsonBody.put("CiviliteClient", civiliteClient);
            jsonBody.put("nationaliteClient", nationaliteClient);
            jsonBody.put("statusClient", statusClient);
            jsonBody.put("categorieClient", categorieClient);
            jsonBody.put("professionClient", profession.getText().toString());
            jsonBody.put("enfantClient", enfant.getText().toString());
            jsonBody.put("adresseClient", adresse.getText().toString());
            jsonBody.put("PaysResidenceClient", paysResidenceClient);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Serialized once here. getBody below returns these bytes for the PUT.
        final String requestBody = jsonBody.toString();
        Log.i("req1", "onClick");
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {

            @Override

            public void onResponse(String response) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Log.i("fddffd", "onResponse: " + response);

                try {
                    JSONObject responso = new JSONObject(response);
                    // The server signals success with message "OK", which leads to the dialog that
                    // leaves the screen. Any other message shows the generic error, and a body
                    // that is not JSON shows the service-unavailable text.
                    if (responso.getString("message").matches("OK")) {

                        showDialogBack("La modification des informations personnelles est bien enregistrée.");
                    } else {
                        showDialog(getResources().getString(R.string.error));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same order of handling as getData's error listener: connectivity, 408, 504,
                // EtatSession, then service unavailable when a response exists.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof
                            NoConnectionError) {

                        showDialog("Veuillez vérifier votre connexion internet");
                        return;

                    }
                    NetworkResponse response = error.networkResponse;
                    if (response != null && response.statusCode == 408) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override

                            public void run() {
                                dialogueTimeout();
                            }

                        });
                        return;

                    } else if (response != null && response.statusCode == 504) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override

                            public void run() {
                                dialogueSession();
                            }

                        });
                        return;


                    } else {
                        if (response != null && response.headers != null && response.headers.containsKey("EtatSession")) {

                            String etatSession = RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey);

                            if (!etatSession.matches("0")) {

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


                    if (response != null) {
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same header set as getData, except that Parms here carries the encrypted empty
                // string instead of a plain empty value.
                HashMap<String, String> headers = new HashMap<String, String>();
                String timeStamp = String.valueOf(System.currentTimeMillis());
                String codeCanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String typeCanal = getResources().getString(R.string.type_canal);
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);
                String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String encryptedTypeCanal = "";
                String encryptedCodeTerminal = "";
                String encryptedIp = "";
                String encryptedParms = "";
                String encryptedCodeCanal = "";
                String encryptedPassword = "";
                String encryptedTimeStamp = "";
                String encryptedCodeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String encryptedSession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                try {

                    encryptedTypeCanal = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    encryptedCodeTerminal = RSA.encryptRSAversion2(android_id, publicKey, privateKey);
                    encryptedIp = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    encryptedParms = RSA.encryptRSAversion2("", publicKey, privateKey);
                    encryptedCodeCanal = RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    encryptedPassword = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timeStamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", encryptedCodeCanal);
                headers.put("CodeAbonne", encryptedCodeAbonne);
                headers.put("password", encryptedPassword);
                headers.put("IDSession", encryptedSession);
                headers.put("AdresseIp", encryptedIp);
                headers.put("TypeCanal", encryptedTypeCanal);
                headers.put("Parms", encryptedParms);
                headers.put("TimeStamp", encryptedTimeStamp);
                headers.put("CodeTerminal", encryptedCodeTerminal);

                return headers;
            }

            // Supplies the JSON body as UTF-8 bytes. Without this override, StringRequest would
            // build its body from getParams.
            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            // Decrypts EtatSession only when the header is present. Without it, the response goes
            // to normal string parsing.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {


                if (response.headers != null && response.headers.containsKey("EtatSession")) {
                    Log.i("gffg", "parseNetworkResponse: " + response.headers.toString());
                    String etatSessionCrypte = response.headers.get("EtatSession");
                    String decrypsession = RSA.decryptRSAversion2(etatSessionCrypte, privateKey);
                    if (!decrypsession.matches("0")) {
                        progressDialog.dismiss();

                        getActivity().runOnUiThread(new Runnable() {

                            @Override

                            public void run() {
                                dialogueSession();
                            }

                        });
                        return Response.error(new VolleyError());

                    }
                }
                return super.parseNetworkResponse(response);
            }


        };
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());

        // A 50-second timeout with zero retries means a PUT that times out is not resent. The
        // error listener then receives the timeout with no response.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
        // The dialog is created after queuing. The response is delivered on the main thread only
        // after this method returns, so the field holds this dialog by then.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Asks the server whether the typed password is right before saving. The code parameter
     * carries the identification id from the caller and shadows the field. The headers use
     * ModifierProfileFragment.this.code to send the subscriber code instead.
     */
    public void verificationMotPass(String code, String pass) {
        byte[] data = new byte[0];
        // The password bytes use the platform default charset. If hashing throws, passwordHash
        // keeps whatever it held before.
        data = pass.getBytes();
        try {
            passwordHash = sha.encryptSHA(data, "SHA-256");//SHA-256
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The identifier is percent-encoded with Uri.encode, while the hash is appended as is.
        String url = getResources().getString(R.string.url_server) + "resources/Client/verificationMotPasse/" + Uri.encode(code) + "/" + passwordHash;
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());

        // prepare the Request
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        Log.i("response", "onResponse: " + response);
                        JSONObject responso = null;
                        try {
                            responso = new JSONObject(response);
                            // On OK the prompt is closed, and modifierProfile starts the PUT with
                            // its own progress dialog.
                            if (responso.getString("message").matches("OK")) {
                                alertDialog.dismiss();


                                modifierProfile();
                            } else {
                                // A wrong password closes the prompt. The user must press send
                                // again to retry.
                                alertDialog.dismiss();

                                showDialog("Veuillez vérifier votre  mot de passe ");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                // This request only separates connectivity errors from all others. It does no
                // timeout or session handling.
                if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof
                        NoConnectionError) {

                    showDialog("Veuillez vérifier votre connexion internet");

                } else {
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same header set as getData, with Parms sent empty. The subscriber code is read
                // from the field, not from the parameter.
                HashMap<String, String> headers = new HashMap<String, String>();
                String timeStamp = String.valueOf(System.currentTimeMillis());
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);

                String codeCanal = getResources().getString(R.string.code_canal);

                String typeCanal = getResources().getString(R.string.type_canal);
                String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                String password = getResources().getString(R.string.password);
                String encryptedCodeAbonne = RSA.encryptRSAversion2(ModifierProfileFragment.this.code, publicKey, privateKey);
                String encryptedSession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                String encryptedTypeCanal = "";
                String encryptedCodeTerminal = "";
                String encryptedIp = "";
                String encryptedParms = "";
                String encryptedCodeCanal = "";
                String encryptedPassword = "";
                String encryptedTimeStamp = "";
                try {
                    encryptedTypeCanal = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    encryptedCodeTerminal = RSA.encryptRSAversion2(android_id, publicKey, privateKey);
                    encryptedIp = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    encryptedParms = RSA.encryptRSAversion2("", publicKey, privateKey);
                    encryptedCodeCanal = RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    encryptedPassword = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timeStamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", encryptedCodeCanal);
                headers.put("CodeAbonne", encryptedCodeAbonne);
                headers.put("password", encryptedPassword);
                headers.put("IDSession", encryptedSession);
                headers.put("AdresseIp", encryptedIp);
                headers.put("TypeCanal", encryptedTypeCanal);
                headers.put("Parms", "");
                headers.put("TimeStamp", encryptedTimeStamp);
                headers.put("CodeTerminal", encryptedCodeTerminal);


                return headers;
            }

            // Only logs the response headers before the normal string parsing. No EtatSession
            // check is made for this request.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.i("dssd", "parseNetworkResponse: " + response.headers.toString());
                return super.parseNetworkResponse(response);
            }


        };

        // add it to the RequestQueue

        int socketTimeout = 50000;
        // A 50-second timeout with zero retries, the same as the save request.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy
                .DEFAULT_BACKOFF_MULT);

        request.setRetryPolicy(policy);
        queue.add(request);
        // Uses the connexion text rather than the loading text shown by the other two requests.
        progressDialog = new ProgressDialog(this.getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
