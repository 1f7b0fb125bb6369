/*
 * Shows a read-only summary of an account-opening request built from the fragment arguments, and
 * submits it once both acceptance boxes are ticked. post() starts a chain of document uploads sent
 * one at a time. Each upload's success handler in uploadfiles() queues the next upload, and the
 * last one calls send(). The chain and send() share uploadStamp, which ties the uploaded file
 * names to the document names in the request body. Both request kinds send RSA-encrypted headers,
 * and an EtatSession response header other than "0" opens a dialog that leads back to login.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.badoualy.stepperindicator.StepperIndicator;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * Holds request data that onCreateView copies from the arguments. uploadfiles() and send() read
 * these fields only after the user confirms, so the view must have been created before post()
 * runs.
 */
public class ResumeFragment extends Fragment {
    /**
     * Client details are copied from the arguments and stay null when the fragment has none.
     * send() puts each of them into the request body under its own key.
     */
    String firstName;
    String lastName;
    String birthDate;
    String civility;
    String address;
    String phone;
    String identity;
    String session;
    String email;
    String status;
    String childrenCount;
    String identityType;
    String nationality;
    String category;
    String profession;
    String pseudo;
    String appointmentDate;
    /**
     * These start as empty strings, but onCreateView overwrites them with the argument values.
     * Bundle.getString returns null for an absent key.
     */
    String appointmentTime = "";
    String office = "";
    String contactType = "";
    /**
     * send() rebuilds each document name from subscriberCode and uploadStamp. Names that do not
     * apply to the current identity type or account type stay empty or are sent empty.
     */
    String doc1 = "";
    String doc2 = "";
    String doc3 = "";
    String doc4 = "";
    String doc5 = "";
    String doc6 = "";
    String doc7 = "";
    /**
     * Document payloads taken from the arguments. uploadfiles() sends each one unchanged as
     * dataFile. Which ones are uploaded depends on identityType and accountType, as the chain in
     * uploadfiles() shows.
     */
    String codecinrecto = "";
    /**
     * onCreateView sets this to "0" when identityType is exactly cin and to "1" otherwise. send()
     * posts it as typeidClient.
     */
    String identityTypeCode = "";
    /**
     * Account type code from argument "c". The code compares it with "4", "3" and "2", and any
     * other value gets the default label, currency and document set.
     */
    String accountType;
    /**
     * Read from the private "abonne" preferences. It prefixes every uploaded file name and
     * document name, and it is sent encrypted as the CodeAbonne header.
     */
    String subscriberCode;
    String codecinverso = "";
    String codepassport = "";
    String codetravail = "";
    String codedomicile = "";
    String codeselfie = "";
    String coderib = "";
    String residence = "";
    String currency = "";
    /**
     * A twelve-character ddMMyyyyHHmm stamp shared by one upload chain and the send() that follows
     * it. It changes only when a step-1 upload is built, so a retry through post() gets a fresh
     * stamp and new names.
     */
    String uploadStamp = "";
    /**
     * Created lazily by getRequestQueue(), then stopped and cleared in onDestroy.
     */
    private RequestQueue requestQueue;
    TextView officeView,appointmentDateView,pseudoView,typeView,currencyView,appointmentTimeView,contactMethodView,clientView,
            birthDateView,phoneView,
            emailView,identityView,identityNumberView,nationalityView,residenceView,addressView,statusView,
            childrenCountView,professionView,
            categoryView,conditionsView;
    StepperIndicator stepIndicator;
    CheckBox acceptCheckBox1,acceptCheckBox2;
    /**
     * Fetched once in onCreateView. Every header encryption receives both keys, and the private
     * key alone decrypts the EtatSession response header.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * Each post() call replaces it. It stays on screen through the whole upload chain, until an
     * error handler or the send() response dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Disabled when a submission starts. It is re-enabled on the failure paths and after any
     * delivered send() response, so a second chain cannot start while one is running.
     */
    Button saveButton;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.resume_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The host must be DashbordActivity, because the cast fails otherwise. Its shared toolbar
        // title is set here and again in onResume.
        DashbordActivity activity = (DashbordActivity) getActivity();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_dashbord);
        TextView txtView = toolbar.findViewById(R.id.title_toolbar);
        txtView.setText("Résumé de la demande");
        appointmentDateView = view.findViewById(R.id.daterdv);
        pseudoView  = view.findViewById(R.id.pseudo);
        typeView  = view.findViewById(R.id.type);
        currencyView = view.findViewById(R.id.devis);
        appointmentTimeView = view.findViewById(R.id.heurerdv);
        contactMethodView = view.findViewById(R.id.moyencontact);
        officeView = view.findViewById(R.id.bureau);
        clientView = view.findViewById(R.id.client);
        birthDateView = view.findViewById(R.id.datenaissance);
        phoneView  = view.findViewById(R.id.telephone);
        emailView  = view.findViewById(R.id.email);
        identityView  = view.findViewById(R.id.identite);
        identityNumberView = view.findViewById(R.id.numidentite);
        nationalityView  = view.findViewById(R.id.nationalite);
        residenceView = view.findViewById(R.id.residence);
        addressView  = view.findViewById(R.id.adresse);
        statusView = view.findViewById(R.id.status);
        childrenCountView = view.findViewById(R.id.nbrenfants);
        professionView = view.findViewById(R.id.profession);
        categoryView = view.findViewById(R.id.categorie);
        conditionsView = view.findViewById(R.id.condition);
        // Tapping the conditions text opens the terms page with ACTION_VIEW, which hands the
        // address to whatever app handles web links.
        conditionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://portal.example/contrat.html";
                Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                getContext().startActivity(i);
            }
        });
        stepIndicator = view.findViewById(R.id.indicator);
        // The indicator shows five steps, with step 4 marked as current.
        stepIndicator.setStepCount(5);
        stepIndicator.setCurrentStep(4);
        acceptCheckBox1 = view.findViewById(R.id.radio_accept);
        acceptCheckBox2 = view.findViewById(R.id.radio_accept2);
        // The subscriber code and session id come from the private "abonne" preferences. Missing
        // keys give empty strings, which then go into file names and headers unchanged.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        subscriberCode = sharedPref.getString("CodeAbonne","");
        session = sharedPref.getString("IDSession","");
        // The keys come from the RSA helper once per view creation. They are kept in fields
        // because the header and response code of later requests needs them.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        saveButton = view.findViewById(R.id.save);
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.getTime();
        // This sets the process-wide default locale, not just this screen's. The SimpleDateFormat
        // objects created later in this class without an explicit locale use it.
        Locale.setDefault(Locale.FRANCE);
        Bundle bundle = getArguments();
        // With no arguments every field keeps its initial value and none of the summary views is
        // filled.
        if (bundle != null) {
            lastName = bundle.getString("nom");
            firstName = bundle.getString("prenom");
            identityType = bundle.getString("typeidentite");
            nationality = bundle.getString("nationalite");
            status = bundle.getString("status");
            category = bundle.getString("categorie");
            address = bundle.getString("adresse");
            email = bundle.getString("email");
            civility = bundle.getString("civilite");
            phone = bundle.getString("phone");
            childrenCount = bundle.getString("enfant");
            civility = bundle.getString("civilite");
            profession = bundle.getString("profession");
            birthDate = bundle.getString("datenaissance");
            identity = bundle.getString("identites");
            codecinrecto = bundle.getString("coderectocin");
            codecinverso = bundle.getString("codeversoocin");
            codepassport = bundle.getString("codepassport");
            codetravail = bundle.getString("codetravail");
            codedomicile = bundle.getString("codedomicile");
            codeselfie = bundle.getString("codeselfie");
            coderib = bundle.getString("coderib");
            residence = bundle.getString("residence");
            accountType = bundle.getString("c");
            // Only account type 4 reads the currency argument; every other type is fixed to TND.
            // String.matches tests the whole string, so these literal patterns act as exact,
            // case-sensitive comparisons: "4" matches, but "04" or " 4" does not.
            if (accountType.matches("4")) {
                currency = bundle.getString("devise");
            }else {
                currency = "TND";
            }
            pseudo = bundle.getString("pseudo");
            appointmentDate = bundle.getString("daterdv");
            appointmentTime = bundle.getString("heure");
            office = bundle.getString("bureau");
            contactType = bundle.getString("type");
            bundle.getString("compte");
            Log.i("typeidentite", "onCreateView: "+identityType);
            Log.i("identite", "onCreateView: "+identity);
            // An identityType of exactly cin selects the codecinrecto and codecinverso documents
            // (slots 1 and 2) throughout. Any other value uses codepassport (slot 3) instead.
            if(identityType.matches("cin")){
                identityTypeCode = "0";
            }else {
                identityTypeCode = "1";
            }
            // These labels mirror the infoDemande values that send() builds from the same code,
            // except that for type 4 send() also names the currency.
            if (accountType.matches("4")) {
                typeView.setText("ENA TOUNSI");
            } else if (accountType.matches("3")) {
                typeView.setText("SICAV");
            }else if (accountType.matches("2")) {
                typeView.setText("EPARGNE");
            }else {
                typeView.setText("CCP");
            }
            if (accountType.matches("4")) {
                currencyView.setText(currency);
            }else {
                currencyView.setText("TND");
            }
            // Values are shown exactly as received, with no parsing or formatting.
            appointmentDateView.setText(appointmentDate);
            appointmentTimeView.setText(appointmentTime);
            contactMethodView.setText(contactType);
            pseudoView.setText(pseudo);
            officeView.setText(office);
            // The name is shown as last name then first name, so "A" and "B" give "A B". A missing
            // argument appears as the text "null".
            String name = lastName + " " + firstName;
            clientView.setText(name);
            birthDateView.setText(birthDate);
            phoneView.setText(phone);
            emailView.setText(email);
            // The raw identityType string is shown here, not the "0"/"1" code that is sent to the
            // server.
            identityView.setText(identityType);
            identityNumberView.setText(identity);
            nationalityView.setText(nationality);
            residenceView.setText(residence);
            addressView.setText(address);
            statusView.setText(status);
            childrenCountView.setText(childrenCount);
            categoryView.setText(category);
            professionView.setText(profession);
        }
        // The listener is attached even without arguments. Submission is gated only by the two
        // checkboxes.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both boxes must be ticked. The button is disabled in three ways before post(),
                // so further taps are ignored until a failure path re-enables it.
                if(acceptCheckBox1.isChecked() && acceptCheckBox2.isChecked()){
                    saveButton.setEnabled(false);
                    saveButton.setActivated(false);
                    saveButton.setClickable(false);
                    post();
                }else {
                    showDialog("vous devez accepter les conditions générales d'utilisation");
                }
            }
        });
        return view;
    }
    /**
     * Plain message dialog; its OK button only closes it.
     */
    public void showDialog(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * Non-cancelable dialog shown after send() gets a reply. Its OK button removes the fragment
     * currently in fragment_container, pops the back stack five times and then runs the activity's
     * back handling, which takes the user out of the account-opening screens.
     */
    public void showDialogBlock(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                PremierEtapeCreerCompteFragment premierEtapeCreerCompteFragment = new PremierEtapeCreerCompteFragment();
                OuvrirCompte ouvrirCompte = new OuvrirCompte();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment resumeFragment;
                resumeFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                ft.remove(ouvrirCompte);
                ft.remove(premierEtapeCreerCompteFragment);
                ft.remove(resumeFragment);
                ft.commit();
                // popBackStack is asynchronous, so these pops are queued and run after this
                // handler returns, not one by one here.
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
                getActivity().onBackPressed();
            }
        });

        builder.show();
    }

    @Override
    public void onResume() {
        // Resets the shared toolbar title every time the fragment resumes, not only when its view
        // is first created.
        super.onResume();
        DashbordActivity activity = (DashbordActivity) getActivity();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_dashbord);
        TextView txtView = toolbar.findViewById(R.id.title_toolbar);
        txtView.setText("Résumé de la demande");
    }

    @Override
    public void onDestroy() {
        // Volley's stop() halts the queue's dispatchers, so requests still queued are no longer
        // processed. Clearing the field lets getRequestQueue() build a new queue if one is needed
        // again.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    /**
     * Built on the application context so the queue does not keep a reference to the activity. One
     * queue serves every upload and send of this fragment until onDestroy.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext().getApplicationContext());
        }
        return requestQueue;
    }
    /**
     * Builds and queues one upload. base64Save is the document payload, index is the slot number
     * that ends the file name, and responsecode is the step within the chain. The success handler
     * uses identityType, accountType and responsecode to choose the next upload or send().
     */
    public void uploadfiles(String base64Save, int index, int responsecode){
        Date now = Calendar.getInstance().getTime();
        String url;
        url = getResources().getString(R.string.url_server)+"resources/Document/uploadFiles";
        // No locale is given, so the default set in onCreateView applies.
        DateFormat dateFormatID = new SimpleDateFormat("ddMMyyyyHHmm");
        // Only post() starts a chain, and it always begins with step 1, so each attempt, retries
        // included, takes a new stamp.
        if (responsecode == 1) {
            uploadStamp = dateFormatID.format(now);
        }
        // Body shape is {"Documents":[{"NameFile":..., "dataFile":...}]}, with one document per
        // request.
        JSONObject objet = new JSONObject();
        JSONArray data = new JSONArray();
        JSONObject document = new JSONObject();
        // The file name is subscriberCode followed by the twelve-digit ddMMyyyyHHmm stamp of this
        // chain, then the slot index and ".jpeg". For code "ab" and slot 4 that is "ab" + stamp +
        // "4.jpeg". The stamp is taken at the first upload of a chain and reused for the rest.
        String NameFile = subscriberCode+uploadStamp+index+".jpeg";
        try {
            document.put("NameFile",NameFile);
            document.put("dataFile",base64Save);
            data.put(document);
            objet.put("Documents",data);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            saveButton.setEnabled(true);
            saveButton.setActivated(true);
            saveButton.setClickable(true);
        }
        // Kept final so that the anonymous request's getBody() can return it.
        final String requestBody = objet.toString();
        Log.i("ddf", "uploadfiles");
        RequestQueue queue = getRequestQueue();
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A response that arrives after the fragment has left its activity is dropped,
                // which also ends the chain.
                if (getActivity() == null) return;
                Log.i("hgh", "onResponselklklk: "+response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply must be JSON with a message field; anything else goes to the
                    // JSONException handler. Only a message of exactly OK advances the chain.
                    String returnMsg = jsonObject.getString("message");
                    if (returnMsg.matches("OK")) {
                        // Upload the next document of the sequence, or send the request after the last one
                        if(identityType.matches("cin")) {
                            // Worked trace for a cin client with type 3: step 1 uploads slot 1,
                            // step 2 slot 2, step 3 slot 4, step 4 slot 5, step 5 slot 6, step 6
                            // slot 7, and send() runs after step 6. That is six uploads in all.
                            if (accountType.matches("3")) {
                                // The ifs are independent, but responsecode holds a single value,
                                // so one of them fires per response.
                                if (responsecode == 1) {
                                    uploadfiles(codecinverso, 2, 2);
                                }
                                if (responsecode == 2) {
                                    uploadfiles(codedomicile, 4, 3);
                                }
                                if (responsecode == 3) {
                                    uploadfiles(codetravail, 5, 4);
                                }
                                if (responsecode == 4) {
                                    uploadfiles(codeselfie, 6, 5);
                                }
                                if (responsecode == 5) {
                                    uploadfiles(coderib,7,6);
                                }
                                if (responsecode == 6) {
                                    send();
                                }
                            }else if (accountType.matches("2")) {
                                // Type 2 skips slots 5 and 7: it uploads slots 1, 2, 4 and 6, and
                                // send() runs after step 4.
                                if (responsecode == 1) {
                                    uploadfiles(codecinverso, 2, 2);
                                }
                                if (responsecode == 2) {
                                    uploadfiles(codedomicile, 4, 3);
                                }
                                if (responsecode == 3) {
                                    uploadfiles(codeselfie, 6, 4);
                                }
                                if (responsecode == 4) {
                                    send();
                                }
                            }else {
                                // Any other type uploads slots 1, 2, 4, 5 and 6, and send() runs
                                // after step 5. Only type 3 uploads slot 7.
                                if (responsecode == 1) {
                                    uploadfiles(codecinverso, 2, 2);
                                }
                                if (responsecode == 2) {
                                    uploadfiles(codedomicile, 4, 3);
                                }
                                if (responsecode == 3) {
                                    uploadfiles(codetravail, 5, 4);
                                }
                                if (responsecode == 4) {
                                    uploadfiles(codeselfie, 6, 5);
                                }
                                if (responsecode == 5) {
                                    send();
                                }
                            }
                        }else {
                            // A non-cin client starts at slot 3, so each step number is one lower
                            // than in the cin branch for the same document. Type 3 here uploads
                            // slots 3, 4, 5, 6 and 7, and send() runs after step 5.
                            if (accountType.matches("3")) {
                                if (responsecode == 1) {
                                    uploadfiles(codedomicile, 4, 2);
                                }
                                if (responsecode == 2) {
                                    uploadfiles(codetravail, 5, 3);
                                }
                                if (responsecode == 3) {
                                    uploadfiles(codeselfie, 6, 4);
                                }
                                if (responsecode == 4) {
                                    uploadfiles(coderib, 7, 5);
                                }
                                if (responsecode == 5) {
                                    send();
                                }
                            }else if (accountType.matches("2")) {
                                // Type 2 uploads slots 3, 4 and 6, and send() runs after step 3.
                                if (responsecode == 1) {
                                    uploadfiles(codedomicile, 4, 2);
                                }
                                if (responsecode == 2) {
                                    uploadfiles(codeselfie, 6, 3);
                                }
                                if (responsecode == 3) {
                                    send();
                                }
                            }else {
                                // Other types upload slots 3, 4, 5 and 6, and send() runs after
                                // step 4.
                                if (responsecode == 1) {
                                    uploadfiles(codedomicile, 4, 2);
                                }
                                if (responsecode == 2) {
                                    uploadfiles(codetravail, 5, 3);
                                }
                                if (responsecode == 3) {
                                    uploadfiles(codeselfie, 6, 4);
                                }
                                if (responsecode == 4) {
                                    send();
                                }
                            }
                        }
                    }else {
                        // A message other than OK stops the chain: the progress dialog closes, the
                        // button works again, and the retry dialog offers to restart from step 1.
                        progressDialog.dismiss();
                        saveButton.setEnabled(true);
                        saveButton.setActivated(true);
                        saveButton.setClickable(true);
                        showDialogEureurTelechargement("Une erreur se produite lors de téléchargement des documents. Veuillez réessayer");
                    }

                } catch (JSONException e) {

                    // A reply that cannot be parsed is handled the same way as a message other
                    // than OK.
                    e.printStackTrace();
                    progressDialog.dismiss();
                    saveButton.setEnabled(true);
                    saveButton.setActivated(true);
                    saveButton.setClickable(true);
                    showDialogEureurTelechargement("Une erreur se produite lors de téléchargement des documents. Veuillez réessayer");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike send(), upload errors are not split by kind. Every non-null error closes
                // the progress dialog and opens the retry dialog.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                saveButton.setEnabled(true);
                saveButton.setActivated(true);
                saveButton.setClickable(true);
                if (error != null) {
                    showDialogEureurTelechargement("Une erreur se produite lors de téléchargement des documents. Veuillez réessayer");
                }

            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Volley calls this while building each HTTP request, so the timestamp is taken
                // per request. Content-Type and cache-control are fixed and Parms is sent empty;
                // every other value is the output of RSA.encryptRSAversion2 with both keys.
                Map<String, String> headers = new HashMap<>();
                // Milliseconds since the epoch as a decimal string, taken before encryption.
                String timeStampClear = String.valueOf(System.currentTimeMillis());
                String IP = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+IP);
                String CodeCanalClear = getResources().getString(R.string.code_canal);
                String TypeCanalClear = getResources().getString(R.string.type_canal);
                // The device's ANDROID_ID is sent to the server as CodeTerminal.
                String CodeTerminalClear = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String mdpClear = getResources().getString(R.string.password);
                String ParmsClear = "";
                String SessionIDClear = session;
                String AbonneCodeClear = subscriberCode;
                String PasswordCrypt ="";
                String IPCrypt ="";
                String TypeCanalCrypt ="";
                String CodeTerminalCrypt ="";
                String SessionIDCrypt ="";
                String CodeCanalCrypt ="";
                String AbonneCodeCrypt ="";
                String TimeStampCrypt ="";
                // These two are encrypted outside the try, so a runtime exception from them leaves
                // getHeaders. Inside the try, a failure leaves that value and all later ones as
                // empty strings, and the headers are still returned.
                AbonneCodeCrypt = RSA.encryptRSAversion2(AbonneCodeClear,publicKey,privateKey);
                SessionIDCrypt= RSA.encryptRSAversion2(SessionIDClear,publicKey,privateKey);
                try {
                    TypeCanalCrypt = RSA.encryptRSAversion2(TypeCanalClear,publicKey,privateKey);
                    CodeTerminalCrypt = RSA.encryptRSAversion2(CodeTerminalClear,publicKey,privateKey);
                    IPCrypt = RSA.encryptRSAversion2(IP,publicKey,privateKey);
                    RSA.encryptRSAversion2(ParmsClear,publicKey,privateKey);
                    CodeCanalCrypt = RSA.encryptRSAversion2(CodeCanalClear,publicKey,privateKey);
                    PasswordCrypt = RSA.encryptRSAversion2(mdpClear,publicKey,privateKey);
                    TimeStampCrypt = RSA.encryptRSAversion2(timeStampClear, publicKey, privateKey);
                }catch (Exception e){
                    e.printStackTrace();
                }
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal",CodeCanalCrypt);
                headers.put("CodeAbonne",AbonneCodeCrypt);
                headers.put("password",PasswordCrypt);
                headers.put("IDSession", SessionIDCrypt);
                headers.put("AdresseIp", IPCrypt);
                headers.put("TypeCanal", TypeCanalCrypt);
                headers.put("Parms", "");
                headers.put("TimeStamp",TimeStampCrypt);
                headers.put("CodeTerminal",CodeTerminalCrypt);
                return headers;
            }
            @Override
            public byte[] getBody() {
                try {
                    // The body is the JSON text encoded as UTF-8 bytes.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    // Every Java platform supports UTF-8, so this branch returns null, and the
                    // request goes without a body, only if the platform lacks it.
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley runs this on its network thread before delivery, which is why the dialog
                // is posted with runOnUiThread. Any decrypted EtatSession other than exactly "0"
                // opens the session dialog. The response is still parsed and delivered, though, so
                // onResponse can still advance the chain.
                String etatSessionCrypte = response.headers.get("EtatSession");
                String etatSession = RSA.decryptRSAversion2(etatSessionCrypte,privateKey);
                if (!etatSession.matches("0")){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                }
                return super.parseNetworkResponse(response);
            }
        };
        // Uploads get a 50000 ms timeout and no retry, so a slow upload is not sent again.
        // send() gets the same timeout, with no retry either.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The next upload is added only from the previous one's response handler, so uploads in a
        // chain never overlap.
        queue.add(postRequest);
    }
    /**
     * Shown when the server reports a non-zero session state. Its OK button starts LoginActivity
     * and finishes the current activity, so the user must log in again.
     */
    public void dialogueSession(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });

        builder.show();
    }
    /**
     * Same exit as dialogueSession() but with a timeout message. send() uses it for an HTTP 408.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });

        builder.show();
    }


    /**
     * Non-cancelable prompt shown after a failed upload. Its retry button calls post(), which
     * opens a new progress dialog and restarts from step 1 with a fresh stamp, so every document
     * is uploaded again. Its cancel button leaves the flow in the same way as showDialogBlock().
     */
    public void showDialogEureurTelechargement(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Une erreur se produite lors de téléchargement des documents. Veuillez réessayer");
        builder.setCancelable(false);
        builder.setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                post();
            }
        });
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                PremierEtapeCreerCompteFragment premierEtapeCreerCompteFragment = new PremierEtapeCreerCompteFragment();
                OuvrirCompte ouvrirCompte = new OuvrirCompte();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment resumeFragment;
                resumeFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                ft.remove(ouvrirCompte);
                ft.remove(premierEtapeCreerCompteFragment);
                ft.remove(resumeFragment);
                ft.commit();
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
                getActivity().onBackPressed();
            }
        });

        builder.show();
    }
    /**
     * Submits the account request with a PUT after the upload chain finishes. It rebuilds the
     * document names from uploadStamp, fills the body from the fields and maps the reply to a
     * dialog. It relies on uploadStamp having been set by the chain that just ended.
     */
    public void send(){
        Date now = Calendar.getInstance().getTime();
        DateFormat dateFormatID = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // The local time is formatted to the millisecond and a fixed -08:00 suffix is appended as
        // text. The result has the shape yyyy-MM-ddTHH:mm:ss.SSS-08:00, and the offset does not
        // come from the device time zone.
        String dateDemande = dateFormatID.format(now) + "-08:00";
        String url;
        url = getResources().getString(R.string.url_server)+"resources/Client/compte";
        // The appointment date and time strings are joined with one space and passed on unchanged.
        String AppointmentDateTime = appointmentDate + " " + appointmentTime;
        DateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm");
        Date date = now;
        // The document names are rebuilt from the stamp of the upload chain, with no ".jpeg".
        // They equal the uploaded names, less the extension.
        String stamp = uploadStamp;
        // For cin, the body names slots 1 and 2 and leaves doc3 empty. Otherwise it names slot 3,
        // and doc1 and doc2 keep their initial empty value.
        if(identityType.matches("cin")) {
            doc1 = subscriberCode + stamp + "1";
            doc2 = subscriberCode + stamp + "2";
        }else {
            doc3 = subscriberCode + stamp + "3";
        }
        // Example for a cin client with code "ab" and type 2: doc1 is "ab"+stamp+"1", doc2 ends in
        // "2", doc4 in "4", doc5 is empty and doc6 ends in "6". doc7 is built but sent empty
        // because the type is not 3. These are exactly the slots the type-2 chain uploaded.
        doc4 = subscriberCode + stamp + "4";
        doc5 = accountType.matches("2") ? "" : subscriberCode + stamp + "5";
        doc6 = subscriberCode + stamp + "6";
        doc7 = subscriberCode + stamp + "7";
        JSONObject objet = new JSONObject();
        try {
            // idClient is the subscriber code; the identity number goes into cinClient.
            objet.put("idClient",subscriberCode);
            objet.put("typeidClient",identityTypeCode);
            objet.put("cinClient",identity);
            objet.put("nomClient",lastName);
            objet.put("prenomClient",firstName);
            objet.put("nationaliteClient",nationality);
            // The same residence value fills both residence keys.
            objet.put("residenceClient",residence);
            objet.put("PaysResidenceClient",residence);
            objet.put("statusClient",status);
            objet.put("CiviliteClient",civility);
            objet.put("categorieClient",category);
            objet.put("professionClient",profession);
            objet.put("enfantClient",childrenCount);
            objet.put("adresseClient",address);
            objet.put("dnClient",birthDate);
            objet.put("gsmClient",phone);
            objet.put("emailClient",email);
            objet.put("doc1Client",doc1);
            objet.put("doc2Client",doc2);
            objet.put("doc3Client",doc3);
            objet.put("doc4Client",doc4);
            objet.put("doc5Client",doc5);
            objet.put("doc6Client",doc6);
            // doc7 is sent only for type 3, the one chain that uploads slot 7.
            if (accountType.matches("3")) {
                objet.put("doc7Client",doc7);
            } else {
                objet.put("doc7Client","");
            }
            objet.put("doc8Client","");
            objet.put("doc9Client","");
            objet.put("doc10Client","");
            objet.put("dateHeureRDV",AppointmentDateTime);
            objet.put("bpRDV",office);
            objet.put("typeRDV",contactType);
            objet.put("idRDV",pseudo);
            objet.put("dateDemande",dateDemande);
            if (accountType.matches("4")) {

            }else if (accountType.matches("3")) {

            }
            objet.put("etatDemande","");
            // infoDemande names the product from the account type. For type 4, only a currency of
            // exactly DOLLAR picks the dollar label; any other currency gets the euro label.
            if (accountType.matches("4")) {
                if (currency.matches("DOLLAR")) {
                    objet.put("infoDemande", "ENA TOUNSI DOLLAR");
                }else {
                    objet.put("infoDemande", "ENA TOUNSI EURO");
                }
            } else if (accountType.matches("3")) {
                objet.put("infoDemande", "SICAV");
            }else if (accountType.matches("2")) {
                objet.put("infoDemande", "EPARGNE");
            }else {
                objet.put("infoDemande", "CCP");
            }
            objet.put("canalDemande","ANDROID");
        } catch (JSONException e) {
            e.printStackTrace();
            saveButton.setEnabled(true);
            saveButton.setActivated(true);
            saveButton.setClickable(true);
        }
        final String requestBody = objet.toString();
        Log.i("fdfddf", "send");
        RequestQueue queue = getRequestQueue();
        // Unlike the uploads, the account request is a PUT.
        StringRequest accountRequest = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                Log.i("dssdsd", "onResponse: "+response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String returnMsg = jsonObject.getString("message");
                    // A message of exactly OK shows the success text. Any other message shows the
                    // generic error text in the same non-cancelable dialog, and its OK button also
                    // leaves the flow.
                    if (returnMsg.matches("OK")) {
                        showDialogBlock("Votre demande est envoyée avec succès. Vous pouvez suivre votre demande via le service: Suivi de demande d'ouverture de compte");
                    }else {
                        showDialogBlock(getResources().getString(R.string.error));
                        saveButton.setEnabled(true);
                        saveButton.setActivated(true);
                        saveButton.setClickable(true);
                    }

                } catch (JSONException e) {
                    // A reply that cannot be parsed shows the unavailability message in a dialog
                    // that only closes.
                    e.printStackTrace();
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    saveButton.setEnabled(true);
                    saveButton.setActivated(true);
                    saveButton.setClickable(true);
                }
                // The button is re-enabled after every delivered response, success included.
                saveButton.setEnabled(true);
                saveButton.setActivated(true);
                saveButton.setClickable(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // Connection-type errors show only the connection message.
                progressDialog.dismiss();
                saveButton.setEnabled(true);
                saveButton.setActivated(true);
                saveButton.setClickable(true);
                if (error != null) {
                    if (error instanceof NetworkError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    } else if (error instanceof AuthFailureError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    } else if (error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    // Any other error that carries an HTTP response ends with the generic
                    // unavailability message, unless a specific dialog is shown instead: 408
                    // shows the timeout dialog and 504 shows the session dialog.
                    NetworkResponse response = error.networkResponse;
                    // An error without a response shows nothing beyond the reset. This includes
                    // the empty VolleyError that parseNetworkResponse returns after it has already
                    // posted the session dialog.
                    if (response != null) {
                        switch (response.statusCode) {
                            case 408:
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueTimeout();
                                    }
                                });
                                return;
                            case 504:
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;
                            default:
                                // For other codes the session dialog is shown when the EtatSession
                                // header is present and its decrypted value is not "0".
                                if (error.networkResponse != null && error.networkResponse.headers != null) {
                                    String headersKey = "EtatSession";
                                    if (error.networkResponse.headers.containsKey(headersKey)) {
                                        String etatSession = RSA.decryptRSAversion2(error.networkResponse.headers.get(headersKey), privateKey);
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
                                break;
                        }
                        // Reached for any other status, including when EtatSession is absent or
                        // decrypts to "0".
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same header set as the uploads, except that Parms carries the encrypted empty
                // string rather than an empty value.
                Map<String, String> headers = new HashMap<>();
                String timeStampClear = String.valueOf(System.currentTimeMillis());
                String IP = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+IP);
                String CodeCanalClear = getResources().getString(R.string.code_canal);
                String TypeCanalClear = getResources().getString(R.string.type_canal);
                String CodeTerminalClear = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String mdpClear = getResources().getString(R.string.password);
                String ParmsClear = "";
                String SessionIDClear = session;
                String AbonneCodeClear = subscriberCode;
                String PasswordCrypt ="";
                String IPCrypt ="";
                String TypeCanalCrypt ="";
                String CodeTerminalCrypt ="";
                String SessionIDCrypt ="";
                String ParmsCrypt ="";
                String CodeCanalCrypt ="";
                String AbonneCodeCrypt ="";
                String TimeStampCrypt ="";
                AbonneCodeCrypt = RSA.encryptRSAversion2(AbonneCodeClear,publicKey,privateKey);
                SessionIDCrypt= RSA.encryptRSAversion2(SessionIDClear,publicKey,privateKey);
                try {
                    TypeCanalCrypt = RSA.encryptRSAversion2(TypeCanalClear,publicKey,privateKey);
                    CodeTerminalCrypt = RSA.encryptRSAversion2(CodeTerminalClear,publicKey,privateKey);
                    IPCrypt = RSA.encryptRSAversion2(IP,publicKey,privateKey);
                    ParmsCrypt = RSA.encryptRSAversion2(ParmsClear,publicKey,privateKey);
                    CodeCanalCrypt = RSA.encryptRSAversion2(CodeCanalClear,publicKey,privateKey);
                    PasswordCrypt = RSA.encryptRSAversion2(mdpClear,publicKey,privateKey);
                    TimeStampCrypt = RSA.encryptRSAversion2(timeStampClear, publicKey, privateKey);
                }catch (Exception e){
                    e.printStackTrace();
                }
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal",CodeCanalCrypt);
                headers.put("CodeAbonne",AbonneCodeCrypt);
                headers.put("password",PasswordCrypt);
                headers.put("IDSession", SessionIDCrypt);
                headers.put("AdresseIp", IPCrypt);
                headers.put("TypeCanal", TypeCanalCrypt);
                headers.put("Parms", ParmsCrypt);
                headers.put("TimeStamp",TimeStampCrypt);
                headers.put("CodeTerminal",CodeTerminalCrypt);
                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
            // Unlike the upload version, this closes the progress dialog as soon as any response
            // arrives. On a non-zero session state it turns the response into an error, so
            // onResponse never runs and the error listener receives a VolleyError with no
            // networkResponse.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                progressDialog.dismiss();
                String etatSessionCrypte = response.headers.get("EtatSession");
                String etatSession = RSA.decryptRSAversion2(etatSessionCrypte,privateKey);
                if (!etatSession.matches("0")){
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

        accountRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(accountRequest);
    }
    /**
     * Starts a submission and is also used for retry. It shows a non-cancelable progress dialog
     * and begins the chain at step 1 with the first identity document: slot 1 for cin, slot 3
     * otherwise.
     */
    public void post(){
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        if(identityType.matches("cin")) {
            uploadfiles(codecinrecto, 1, 1);
        }else {
            uploadfiles(codepassport,3, 1);
        }
    }
}
