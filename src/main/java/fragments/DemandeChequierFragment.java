/*
 * Lets a signed-in subscriber ask for chequebooks by picking an account, a leaf count, a number of
 * chequebooks and a receiving post office, then confirming their password before the request goes
 * out. onCreateView reads the subscriber code and session from the "abonne" preferences and loads
 * the RSA key pair. It then starts the account fetch and wires five spinners whose listeners copy
 * each choice into the fields num, formule, chequier and bureau. Picking a governorate calls
 * getBureau to reload the office list. The send button opens a password prompt whose confirm
 * button calls verificationMotPass, and only an "OK" reply there triggers demandeChequier. The
 * four requests share one progressDialog field, send the same set of RSA-encrypted header keys,
 * and route failures in the same way to session, timeout, connection or generic dialogs.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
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
import java.util.concurrent.TimeUnit;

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
import tn.poste.myposte.sha;

public class DemandeChequierFragment extends Fragment {
    Spinner numSpinner,formuleSpinner,chequierSpinner,bureauSpinner,govSpinner;
    List<listecompteitem> numList;
    /**
     * Each of these lists backs one spinner, and index 0 of every list is a placeholder with id
     * "0". The adapters disable and grey that placeholder, so only real entries can be picked from
     * a dropdown.
     */
    List<Places> bureauList,nbrFormuleList,nbrChequierList,gouverneratList;
    /**
     * Selection state starts as the empty string and is written only by the spinner listeners when
     * a non-placeholder row is chosen. The send button treats an empty value as "not chosen", and
     * demandeChequier later sends these values as they are.
     */
    String num = "";
    /**
     * code and session are read from shared preferences in onCreateView and are RSA-encrypted into
     * the CodeAbonne and IDSession headers of every request this fragment sends.
     */
    String code;
    String session;
    /**
     * One key pair serves two jobs: it is passed to RSA.encryptRSAversion2 for every outgoing
     * header value, and the private key decrypts the EtatSession header of responses.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * gouverneratcode holds the id of the chosen governorate and is passed to getBureau; bureau,
     * formule and chequier hold the ids of the chosen office, leaf count and chequebook count.
     */
    String gouvernerat,gouverneratcode ="",bureau="",formule="",chequier="";
    /**
     * A fresh dialog is created and stored here just after each request is queued. Every callback
     * dismisses whatever dialog the field holds when it runs, so all requests share this single
     * reference.
     */
    ProgressDialog progressDialog;
    Button envoyer;
    /**
     * Holds the password prompt so that its confirm and cancel listeners, which are created before
     * the dialog itself, can dismiss it. It is assigned before the prompt is shown, so no click
     * can reach a null value.
     */
    AlertDialog alertDialog;
    /**
     * Holds the most recent SHA-256 hash of the typed password. If hashing throws, the previous
     * value stays in place (initially the empty string) and that value goes into the verification
     * URL.
     */
    String passwordHash ="";
    /**
     * Display names paired by index with codegovs: entry i of this array gets the code at index i
     * of the other. Both arrays have 24 entries, and the fill loop in onCreateView depends on the
     * lengths matching.
     */
    String[] govs = {"TUNIS", "ARIANA", "MANNOUBA", "BEN AROUS", "BIZERTE", "ZAGHOUAN", "NABEUL", "SOUSSE", "MONASTIR",
                                      "MAHDIA", "SFAX", "KAIROUAN", "KASSERINE", "GAFSA", "SIDI BOUZID", "TOZEUR", "GABES", "KEBILI",
                                      "MEDENIN", "TATAOUINE", "KEF", "BEJA", "JENDOUBA", "SILIANA"
                                            };
  /**
   * Codes stored as the Places id of each governorate row. For example, selecting spinner row 1
   * yields TUNIS with id "1601", and that id is what getBureau receives.
   */
  String[] codegovs = {"1601", "1602", "1603", "1604", "1605", "1606", "1607", "1608", "1609",
                              "1610", "1611", "1612", "1613", "1614", "1615", "1616", "1617", "1618",
                              "1619", "1620", "1621", "1622", "1623", "1624"};
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container itself.
        View view = inflater.inflate(R.layout.demande_chequier_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        // Both values fall back to the empty string when the key is missing. They are read once
        // here and reused by every request built later.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = sharedPref.getString("CodeAbonne", "");
        session = sharedPref.getString("IDSession", "");

        // The keys are fetched once per view creation and then shared by all header encryption and
        // EtatSession decryption in this fragment.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();

        numList = new ArrayList<>();
        bureauList = new ArrayList<>();
        gouverneratList = new ArrayList<>();
        nbrFormuleList = new ArrayList<>();
        nbrChequierList = new ArrayList<>();

       numSpinner = view.findViewById(R.id.numSpinner);
        // Placeholder row at index 0 of the account list; real accounts are appended after it when
        // getComptesList gets its reply.
        numList.add(0, new listecompteitem("0", "Sélectionner le Compte ", "TND"));
        formuleSpinner = view.findViewById(R.id.formuleSpinner);
        chequierSpinner = view.findViewById(R.id.chequierSpinner);
        bureauSpinner = view.findViewById(R.id.bureauSpinner);
        govSpinner = view.findViewById(R.id.govSpinner);
        bureauList.add(0, new Places("0", "Bureau du poste de réception"));
        gouverneratList.add(0,new Places("0", "Gouvernerat de Bureau de réception "));
        // The leaf-count and chequebook-count options are fixed. Their ids "25"/"50" and "1"/"2"
        // are sent as NbrFormule and Nombre, while the titles are only display text.
        nbrFormuleList.add(0, new Places("0", "Nombre de Formule "));
        nbrFormuleList.add(1, new Places("25", "25 Formules "));
        nbrFormuleList.add(2, new Places("50", "50 Formules "));
        nbrChequierList.add(0, new Places("0", "Nombre de Chequier "));
        nbrChequierList.add(1, new Places("1", "1 carnet"));
        nbrChequierList.add(2, new Places("2", "2 carnets"));
        // Fills governorate rows 1 to 24 after the placeholder. For example, i = 0 inserts
        // Places("1601", "TUNIS") at position 1, so spinner position p maps to array index p - 1.
        for (int i=0;i<govs.length;i++){
            gouverneratList.add(i+1, new Places(codegovs[i], govs[i]));
        }
        // This runs before numSpinner gets its adapter further down. It still works because Volley
        // hands the reply to the main thread, and that delivery cannot happen until onCreateView
        // has returned and the adapter is set.
        getComptesList();
        // The cast requires the host to be a DashbordActivity; any other host activity makes this
        // throw ClassCastException.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Demande chèquier");

        envoyer = view.findViewById(R.id.envoyer);
        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation requires four fields to be non-empty (matching "" is true only for an
                // empty string). The governorate is not checked here, but an office can only be
                // chosen after a governorate has loaded its list.
                if(!num.matches("") && !formule.matches("") && !chequier.matches("") && !bureau.matches("")){

                    AlertDialog.Builder promptBuilder = new AlertDialog.Builder(getActivity());
                    LayoutInflater promptInflater = LayoutInflater.from(getContext());
                    // The inflater is replaced with the one from the activity's system service
                    // before the prompt layout is inflated.
                    promptInflater = (LayoutInflater) getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    final View viewpopup = promptInflater.inflate(
                            R.layout.prompt_identification, null);
                    promptBuilder.setView(viewpopup);
                    SharedPreferences sharedPref = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
                    // The identification value is read at click time and captured by the confirm
                    // listener, which passes it, URL-encoded, into the verification path.
                    String id = sharedPref.getString("Identification", "");
                    final EditText pass =  viewpopup.findViewById(R.id.pass);
                    Button confirm = viewpopup.findViewById(R.id.confirm_btn);
                    Button cancel = viewpopup.findViewById(R.id.cancel_btn);
                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty password does nothing, so the prompt stays open until the
                            // user types something or presses cancel.
                            if(!pass.getText().toString().matches("")){
                                // The prompt is dismissed before verification starts, so the
                                // progress dialog shown by verificationMotPass is not hidden
                                // behind it.
                                alertDialog.dismiss();
                                verificationMotPass(id, pass.getText().toString());
                            }

                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });

                    // With both cancel flags off, the back key and outside touches cannot close
                    // the prompt; only the confirm and cancel buttons can.
                    promptBuilder.setCancelable(false);
                    alertDialog = promptBuilder.create();
                    alertDialog.show();
                    alertDialog.setCanceledOnTouchOutside(false);
                } else {
                    showDialog( "Veuillez saisir tous les informations");
                }

            }
        });
        ArrayAdapter<Places> gov = new ArrayAdapter<Places>(getContext(),
                R.layout.spinner_item, gouverneratList) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // The dropdown shows the placeholder in grey and every real row in black; the view
                // is reused through convertView as ArrayAdapter normally does.
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {

                    tv.setTextColor(Color.GRAY);
                } else {

                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {

                // Returning false for position 0 makes the placeholder unpickable in the dropdown,
                // although the spinner still shows it as the initial selection.
                return position != 0;

            }

        };
        gov.setDropDownViewResource(R.layout.spinner_item);
        govSpinner.setAdapter(gov);
        govSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places item = (Places) parent.getItemAtPosition(position);
                String code = item.getId();
                String nom = item.getTitle();
                int spinnerPosition = parent.getSelectedItemPosition();
                ((TextView) govSpinner.getSelectedView()).setTextColor(Color.GRAY);
                // The guard skips the placeholder, including the position-0 selection the spinner
                // reports after its adapter is attached, so no office request is sent for "0".
                if (position > 0) {

                    ((TextView) govSpinner.getSelectedView()).setTextColor(Color.BLACK);
                    gouvernerat = nom;
                    gouverneratcode = code;
                    // Moving the office spinner back to its placeholder before reloading stops it
                    // from pointing at a row of the previous governorate while the new list is
                    // fetched.
                    bureauSpinner.setSelection(0);
                    // Sends the office request for the chosen code. For example, choosing TUNIS
                    // calls getBureau("1601"), and its reply replaces the contents of bureauList.
                    getBureau(gouverneratcode);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<Places> formuleAdapter = new ArrayAdapter<Places>(getContext(),
                R.layout.spinner_item, nbrFormuleList) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {

                    tv.setTextColor(Color.GRAY);
                } else {

                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {

                return position != 0;

            }

        };
        formuleAdapter.setDropDownViewResource(R.layout.spinner_item);
        formuleSpinner.setAdapter(formuleAdapter);
        formuleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places item = (Places) parent.getItemAtPosition(position);
                // This local num shadows the field num, so the assignment below stores the
                // leaf-count id ("25" or "50") in formule and leaves the account field untouched.
                String num = item.getId();
                String libelle = item.getTitle();
                int spinnerPosition = parent.getSelectedItemPosition();
                ((TextView) formuleSpinner.getSelectedView()).setTextColor(Color.GRAY);
                if (position > 0) {

                    ((TextView) formuleSpinner.getSelectedView()).setTextColor(Color.BLACK);

                     formule = num;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<Places> chequierAdapter = new ArrayAdapter<Places>(getContext(),
                R.layout.spinner_item, nbrChequierList) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {

                    tv.setTextColor(Color.GRAY);
                } else {

                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {

                return position != 0;

            }

        };
        chequierAdapter.setDropDownViewResource(R.layout.spinner_item);
       chequierSpinner.setAdapter(chequierAdapter);
        chequierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places item = (Places) parent.getItemAtPosition(position);
                // The local num shadows the field here as well; the assignment stores "1" or "2"
                // in chequier, which demandeChequier sends as Nombre.
                String num = item.getId();
                String libelle = item.getTitle();
                int spinnerPosition = parent.getSelectedItemPosition();
               ((TextView) chequierSpinner.getSelectedView()).setTextColor(Color.GRAY);
                if (position > 0) {

                    ((TextView) chequierSpinner.getSelectedView()).setTextColor(Color.BLACK);

                    chequier = num;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        ArrayAdapter<Places> bureauAdapter = new ArrayAdapter<Places>(getContext(),
                R.layout.spinner_item, bureauList) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {

                    tv.setTextColor(Color.GRAY);
                } else {

                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {

                return position != 0;

            }

        };
        bureauAdapter.setDropDownViewResource(R.layout.spinner_item);
        bureauSpinner.setAdapter(bureauAdapter);
        bureauSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places item = (Places) parent.getItemAtPosition(position);
                // code here is the office id from getBureau's reply, and it shadows the subscriber
                // code field. Only bureau is written; the field code keeps its value.
                String code = item.getId();
                String nom = item.getTitle();
                int spinnerPosition = parent.getSelectedItemPosition();
                ((TextView) bureauSpinner.getSelectedView()).setTextColor(Color.GRAY);
                if (position > 0) {

                    ((TextView) bureauSpinner.getSelectedView()).setTextColor(Color.BLACK);

                    // Stores the office id that demandeChequier sends as UntReception. The display
                    // name is only logged.
                    bureau = code;
                    Log.i("code", "onItemSelected: "+nom);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ArrayAdapter<listecompteitem> numeroSpinnerAdapter = new ArrayAdapter<listecompteitem>(getContext(),
                R.layout.spinner_item, numList) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {

                    tv.setTextColor(Color.GRAY);
                } else {

                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {

                return position != 0;

            }

        };
        numeroSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        numSpinner.setAdapter(numeroSpinnerAdapter);
        numSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listecompteitem item = (listecompteitem) parent.getItemAtPosition(position);
                // The local num shadows the field, which is why the assignment below writes
                // through DemandeChequierFragment.this; a bare num = num would leave the field
                // empty.
                String num = item.getNum();
                String rib = item.getRib();
                int spinnerPosition = parent.getSelectedItemPosition();
                // Unlike the other listeners, this one colours the view it receives and checks it
                // for null first, so an empty selection view does not throw.
                if (view != null) ((TextView) view).setTextColor(Color.GRAY);
                if (position > 0) {

                    ((TextView) numSpinner.getSelectedView()).setTextColor(Color.BLACK);

                   // The stored value is what demandeChequier sends as RIBCPT; it stays "" until a
                   // real account is picked, which keeps the send button from proceeding.
                   DemandeChequierFragment.this.num = num;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;
    }

    /**
     * Plain informational dialog: pressing OK only cancels it, so the user stays on this screen.
     */
    public void showDialog(String s) {

        IOSDialog.Builder builder0 = new IOSDialog.Builder(getContext());
        builder0.setMessage(s);
        builder0.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
        builder0.show();
    }
    /**
     * Not cancelable, and OK calls the activity's onBackPressed. It is used after a successful
     * submission so the user leaves the form instead of sending it again.
     */
    public void showDialogBlock(String s) {

        IOSDialog.Builder builder0 = new IOSDialog.Builder(getContext());
        builder0.setMessage(s);
        builder0.setCancelable(false);
        builder0.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Going back through the activity pops this fragment or closes the screen,
                // depending on how the host handles the back press.
                getActivity().onBackPressed();
            }
        });
        builder0.show();
    }
    /**
     * The title is set again on each resume, not only when the view is created, so it is restored
     * when the user comes back to this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Demande chèquier");

    }
    /**
     * Shown when the server marks the session invalid; OK opens LoginActivity and finishes the
     * host activity, so the user must sign in again.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent0 = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent0);
                getActivity().finish();
            }
        });
        builder.show();
    }
    /**
     * Cancelable, but OK still calls onBackPressed. The account-list failure path uses it because
     * the form cannot be filled without accounts.
     */
    public void showDialogBack(String s) {

        IOSDialog.Builder builder0 = new IOSDialog.Builder(getContext());
        builder0.setMessage(s);
        builder0.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().onBackPressed();
            }
        });
        builder0.show();
    }
    /**
     * Used for an HTTP 408 reply. Like dialogueSession it sends the user to LoginActivity and
     * finishes the host activity, but with a timeout message.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent0 = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent0);
                getActivity().finish();
            }
        });
        builder.show();
    }
    /**
     * Fetches the subscriber's accounts by code and appends each current account ("CC") to
     * numList. The numSpinner adapter is then told the data changed, and the progress dialog
     * created at the end of this method is dismissed.
     */
    void getComptesList() {

        // The subscriber code goes in the path; with an empty code the path ends with
        // "listeComptes/".
        String url = getResources().getString(R.string.url_server) + "resources/Client/listeComptes/" + code;

        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // If the fragment is no longer attached, the reply is dropped, because the dialogs
                // and resources used below need an activity.
                if (getActivity() == null) return;

                Log.i("hgh", "onResponse: " + response.toString());
                progressDialog.dismiss();
                // A reply without "Comptes" leaves only the placeholder. Since the placeholder
                // cannot be picked, num stays "" and the form cannot be submitted.
                if (response.has("Comptes")) {

                    try {

                        JSONArray array_data = response.getJSONArray("Comptes");
                        if (array_data.length() > 0) {
                            for (int i = 0; i < array_data.length(); i++) {
                                // Only accounts whose TypeCompte is exactly "CC" are offered; any
                                // other type is skipped.
                                if (array_data.getJSONObject(i).getString("TypeCompte").matches("CC")) {
                                    // The label is built from the account's Rib and Devise. For
                                    // example, Rib "R1" and Devise "TND" give "CCP - R1 (TND)",
                                    // and the Rib is passed as the item's first constructor
                                    // argument.
                                    String accStr = "CCP - " + array_data.getJSONObject(i).getString("Rib") + " (" + array_data.getJSONObject(i).getString("Devise") + ")";
                                    numList.add(new listecompteitem(array_data.getJSONObject(i).getString("Rib"), accStr, array_data.getJSONObject(i).getString("Devise")));
                                }

                            }
                        }
                        ((ArrayAdapter<?>) numSpinner.getAdapter()).notifyDataSetChanged();

                    } catch (JSONException e) {
                        // A malformed entry stops the loop at that point; accounts added before it
                        // remain in the list, but the adapter refresh above is skipped.
                        showDialog(getResources().getString(R.string.error));
                        Log.i("fdf", "onResponse: " + e.getMessage());
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {

                    // Connection-level failures get the connection message and skip every
                    // status-code check below.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }
                    else if (error.networkResponse != null) {


                        // Status routing: 408 opens the timeout dialog and 504 opens the session
                        // dialog. Any other status is checked for an EtatSession header before
                        // falling through to the generic message.
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueTimeout();

                                }
                            });
                        }else if (statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueSession();

                                }
                            });
                        }
                        else if (error.networkResponse.headers != null) {
                            if (error.networkResponse.headers.containsKey("EtatSession")) {
                                // Any decrypted EtatSession other than exactly "0" counts as an
                                // invalid session; the return stops the generic message from also
                                // appearing.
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

                        }
                        // This re-checks the two codes already handled so that 408 and 504 do not
                        // also get the generic message. Any other status, including one carrying
                        // EtatSession "0", ends here.
                        if (statusCode != 408 && statusCode != 504) {
                            // Here the generic failure dialog is the one that goes back on OK,
                            // whereas the other three requests use plain showDialog.
                            showDialogBack("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                        }
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Builds the header set shared by all four requests. Every value except the two
                // fixed ones is RSA-encrypted, and Parms carries a request-specific value (here an
                // encrypted empty string).
                Map<String, String> headers = new HashMap<>();
                // This timestamp is in milliseconds; verificationMotPass sends seconds instead.
                String ts = String.valueOf(System.currentTimeMillis());
                String ip = LoginActivity.getLocalIpAddress();
                String canal = getResources().getString(R.string.code_canal);
                String type = getResources().getString(R.string.type_canal);
                String mdp = getResources().getString(R.string.password);
                // These two are encrypted outside the try block, so a failure while encrypting
                // them is not caught here and propagates out of getHeaders.
                String CodeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String idsession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                String Paramms = "";
                // a header whose encryption fails is sent empty
                String TypeCanal = "";
                String CodeTerminal = "";
                String Adress_ip = "";
                String Code_Canal = "";
                String password = "";
                String TimeStamp = "";

                try {
                    TypeCanal = RSA.encryptRSAversion2(type, publicKey, privateKey);
                    // The terminal code is the device's ANDROID_ID from Settings.Secure, encrypted
                    // like the other values.
                    CodeTerminal = RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID), publicKey, privateKey);
                    Adress_ip = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    Paramms = RSA.encryptRSAversion2(Paramms, publicKey, privateKey);
                    Code_Canal = RSA.encryptRSAversion2(canal, publicKey, privateKey);
                    password = RSA.encryptRSAversion2(mdp, publicKey, privateKey);
                    TimeStamp = RSA.encryptRSAversion2(ts, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", Code_Canal);
                headers.put("CodeAbonne", CodeAbonne);
                headers.put("password", password);
                headers.put("IDSession", idsession);
                headers.put("AdresseIp", Adress_ip);
                headers.put("TypeCanal", TypeCanal);
                headers.put("Parms", Paramms);
                headers.put("TimeStamp", TimeStamp);
                headers.put("CodeTerminal", CodeTerminal);
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                // Volley calls this on a worker thread before delivery, which is why the session
                // dialog is posted with runOnUiThread. Every reply's EtatSession header is
                // decrypted here, and any value other than "0" rejects the response.
                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);
                if (!etatSession.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            dialogueSession();

                        }
                    });
                    // The bare VolleyError has no networkResponse and is not a network error type,
                    // so the error listener only dismisses the progress dialog and shows nothing
                    // more; the session dialog posted above is the only message.
                    return Response.error(new VolleyError());
                }

                // With a valid session, Volley's normal JSON parsing runs and the result reaches
                // onResponse.
                return super.parseNetworkResponse(response);
            }

        };

        // 50,000 ms timeout with 0 retries: the request is sent once and fails after 50 seconds
        // without a reply. The backoff multiplier has no effect when there are no retries.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);

        // The dialog is created after queuing; since replies are delivered on the main thread
        // after this method returns, the field already holds this dialog when the callbacks run.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading)); // Setting Message

        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    /**
     * Sends the chequebook request as a JSON body by PUT; it is called only after
     * verificationMotPass gets an "OK" reply. A reply with EtatDemande "Encours" shows the
     * blocking success dialog, and anything else shows the error dialog.
     */
    public void demandeChequier() {

        String url = getResources().getString(R.string.url_server) + "resources/Cheque/demandeChequier";
        JSONObject jsonBody = new JSONObject();
        try {

            Date c = Calendar.getInstance().getTime();
            // The request date uses day/month/four-digit-year order from the device clock and
            // default time zone.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            String formattedDate = df.format(c);
            // The body carries the selection fields as strings: the account from num, the leaf
            // count from formule, the chequebook count from chequier and the office id from
            // bureau, plus the constants "CHQ" and "21".
            jsonBody.put("RIBCPT", num);
            jsonBody.put("Type", "CHQ");
            jsonBody.put("NbrFormule", formule);
            jsonBody.put("Nombre", chequier);
            jsonBody.put("UntDemande", "21");
            jsonBody.put("UntReception", bureau);
            jsonBody.put("DateDm", formattedDate);
            Log.i("fddf", "onClick");
        } catch (JSONException e) {

            // A JSONException only prints a stack trace, and the request is still sent with
            // whatever fields were put before the failure.
            e.printStackTrace();
        }
        // The body is serialised once here and captured by getBody, so later changes to the
        // selection fields do not affect this request.
        final String requestBody = jsonBody.toString();

        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        // A StringRequest is used with getBody overridden, because JsonObjectRequest would expect
        // a JSON reply parsed for it; here the reply text is parsed by hand in onResponse.
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                Log.i("dsdssd", "onResponse: " + response);
                progressDialog.dismiss();
                JSONObject jsonObject0 = null;
                try {

                    jsonObject0 = new JSONObject(response);

                    // Only an EtatDemande of exactly "Encours" counts as accepted; any other
                    // state, or a missing key, shows the generic error.
                    if (jsonObject0.getString("EtatDemande").matches("Encours")) {
                        // The blocking dialog sends the user back on OK, so the same request
                        // cannot be submitted twice from this form.
                        showDialogBlock("Votre demande est envoyée avec succès");
                    } else {
                        showDialog(getResources().getString(R.string.error));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog(getResources().getString(R.string.error));



                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {

                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }
                    else if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueTimeout();

                                }
                            });
                        }else if (statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueSession();

                                }
                            });
                        }
                        else if (error.networkResponse.headers != null) {
                            if (error.networkResponse.headers.containsKey("EtatSession")) {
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
                        }
                        // Unlike the account fetch, a generic failure here uses the plain dialog,
                        // so the user stays on the form and can try again.
                        if (statusCode != 408 && statusCode != 504)
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String ts = String.valueOf(System.currentTimeMillis());
                String ip = LoginActivity.getLocalIpAddress();

                // The unencrypted local address is written to the log before it is encrypted.
                Log.i("ip", "getHeaders: " + ip);
                String canal = getResources().getString(R.string.code_canal);
                String type = getResources().getString(R.string.type_canal);
                String mdp = getResources().getString(R.string.password);
                String CodeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String idsession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                String Paramms = "";
                // a header whose encryption fails is sent empty
                String TypeCanal = "";
                String CodeTerminal = "";
                String Adress_ip = "";
                String Code_Canal = "";
                String password = "";
                String TimeStamp = "";

                try {
                    TypeCanal = RSA.encryptRSAversion2(type, publicKey, privateKey);
                    CodeTerminal = RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID), publicKey, privateKey);
                    Adress_ip = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    // The empty Parms string is encrypted, so the server receives an encrypted
                    // empty value rather than an empty header.
                    Paramms = RSA.encryptRSAversion2(Paramms, publicKey, privateKey);
                    Code_Canal = RSA.encryptRSAversion2(canal, publicKey, privateKey);
                    password = RSA.encryptRSAversion2(mdp, publicKey, privateKey);
                    TimeStamp = RSA.encryptRSAversion2(ts, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", Code_Canal);
                headers.put("CodeAbonne", CodeAbonne);
                headers.put("password", password);
                headers.put("IDSession", idsession);
                headers.put("AdresseIp", Adress_ip);
                headers.put("TypeCanal", TypeCanal);
                headers.put("Parms", Paramms);
                headers.put("TimeStamp", TimeStamp);
                headers.put("CodeTerminal", CodeTerminal);

                return headers;
            }

            @Override
            public byte[] getBody() {

                try {
                    // requestBody is always a non-null JSON string here, so the UTF-8 bytes are
                    // returned; the null branch and the encoding catch cannot change the result
                    // for a standard JVM charset.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // The same session gate as the account fetch: a non-"0" EtatSession posts the
                // session dialog and turns the reply into an error, so onResponse is never
                // reached.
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


                return super.parseNetworkResponse(response);
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

        // This progress dialog is built with the default theme, while the other three use
        // MyAlertDialogStyle.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.loading)); // Setting Message
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Reloads the office list for one governorate code. The parameter code shadows the subscriber
     * code field, so the path and Parms use the governorate while CodeAbonne uses the field.
     */
    public void getBureau(String code) {

        // The governorate code is appended to the path. For example, getBureau("1601") requests
        // "resources/Public/bureau/1601".
        String url = getResources().getString(R.string.url_server) + "resources/Public/bureau/" + code;

        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;

                progressDialog.dismiss();
                // The list is cleared and the placeholder re-added before parsing, so offices from
                // a previous governorate never remain; the adapter sees the new contents after
                // notifyDataSetChanged.
                bureauList.clear();
                Log.i("dffd ON GETbUREAU", "onResponse: " + response.toString());

                bureauList.add(0, new Places("0", "Bureau du poste de réception"));
                try {
                    // A reply without "PostOffices" throws here, leaving only the placeholder. The
                    // adapter is still refreshed below, so the spinner shows an empty choice.
                    if (response.getJSONArray("PostOffices").length() > 0) {


                        for (int i = 0; i < response.getJSONArray("PostOffices").length(); i++) {
                            Log.i("dfdf", "onResponse: in array");
                            // Each row's title joins code and name with a space while its id is
                            // the code alone. For example, code "A1" and name "Centre" give id
                            // "A1" and title "A1 Centre".
                            String concata = response.getJSONArray("PostOffices").getJSONObject(i).getString("code") + " " + response.getJSONArray("PostOffices").getJSONObject(i).getString("nom");
                            bureauList.add(new Places(response.getJSONArray("PostOffices").getJSONObject(i).getString("code"), concata));


                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((ArrayAdapter<?>) bureauSpinner.getAdapter()).notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {

                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }
                    else if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueTimeout();

                                }
                            });
                        }else if (statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueSession();

                                }
                            });
                        }
                        else if (error.networkResponse.headers != null) {
                            if (error.networkResponse.headers.containsKey("EtatSession")) {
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
                        }
                        if (statusCode != 408 && statusCode != 504)
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String ts = String.valueOf(System.currentTimeMillis());
                // codeGouvernerat is the method's parameter, not the subscriber code field; it is
                // what this request sends in Parms.
                String codeGouvernerat = code;
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);
                String canal = getResources().getString(R.string.code_canal);
                String type = getResources().getString(R.string.type_canal);
                String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String mdp = getResources().getString(R.string.password);
                // The qualified field reference is needed because the parameter named code shadows
                // the subscriber code.
                String CodeAbonne = RSA.encryptRSAversion2(DemandeChequierFragment.this.code, publicKey, privateKey);
                String idsession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                // a header whose encryption fails is sent empty
                String TypeCanal = "";
                String CodeTerminal = "";
                String Adress_ip = "";
                String Paramms = "";
                String Code_Canal = "";
                String password = "";
                String TimeStamp = "";

                try {
                    TypeCanal = RSA.encryptRSAversion2(type, publicKey, privateKey);
                    CodeTerminal = RSA.encryptRSAversion2(androidId, publicKey, privateKey);
                    Adress_ip = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    Paramms = RSA.encryptRSAversion2(codeGouvernerat, publicKey, privateKey);
                    Code_Canal = RSA.encryptRSAversion2(canal, publicKey, privateKey);
                    password = RSA.encryptRSAversion2(mdp, publicKey, privateKey);
                    TimeStamp = RSA.encryptRSAversion2(ts, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", Code_Canal);
                headers.put("CodeAbonne", CodeAbonne);
                headers.put("password", password);
                headers.put("IDSession", idsession);
                headers.put("AdresseIp", Adress_ip);
                headers.put("TypeCanal", TypeCanal);
                headers.put("Parms", Paramms);
                headers.put("TimeStamp", TimeStamp);
                headers.put("CodeTerminal", CodeTerminal);

                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // All response headers are logged before the EtatSession header is decrypted.
                Log.i("rlml", "parseNetworkResponse: " + response.headers.toString());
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
                return super.parseNetworkResponse(response);
            }

        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);

        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading)); // Setting Message

        progressDialog.setCancelable(false);

        progressDialog.show();
    }
    /**
     * Hashes the typed password with SHA-256 through sha.encryptSHA and sends the hash with the
     * identification value in a GET path. A reply whose message is exactly "OK" calls
     * demandeChequier; otherwise the server's responsetext is shown.
     */
    public void verificationMotPass(String id, String pass) {

        // getBytes without a charset uses the platform default encoding, so the hash depends on
        // that encoding for non-ASCII passwords.
        byte[] bytesOfMessage = pass.getBytes();

        try {
            passwordHash = sha.encryptSHA(bytesOfMessage, "SHA-256");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The identification value is URL-encoded with Uri.encode, while the hash is appended as
        // returned by sha.encryptSHA.
        String url = getResources().getString(R.string.url_server) + "resources/Client/verificationMotPasse/" + Uri.encode(id) + "/" + passwordHash;

        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        StringRequest verificationRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;

                progressDialog.dismiss();
                Log.i("response", "onResponse: " + response);

                try {
                    JSONObject json = new JSONObject(response);
                    // Only an exact "OK" message proceeds to the chequebook request; the user must
                    // confirm again from the send button after any other outcome.
                    if (json.getString("message").matches("OK")) {
                            demandeChequier();
                    } else {
                        // The server's own responsetext is displayed; if that key is missing,
                        // getString throws and the generic error dialog appears instead.
                        showDialog(json.getString("responsetext"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog(getResources().getString(R.string.error));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {

                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }
                    else if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueTimeout();

                                }
                            });
                        }else if (statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueSession();

                                }
                            });
                        }
                        else if (error.networkResponse.headers != null) {
                            if (error.networkResponse.headers.containsKey("EtatSession")) {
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
                        }
                        if (statusCode != 408 && statusCode != 504)
                            showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                long tsLong = System.currentTimeMillis();
                // This header's timestamp is in seconds rather than milliseconds. For example,
                // 5,250 ms becomes "5".
                String ts = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(tsLong));
                String codeabonne = code;
                String ip = LoginActivity.getLocalIpAddress();
                String canal = getResources().getString(R.string.code_canal);
                String type = getResources().getString(R.string.type_canal);
                String mdp = getResources().getString(R.string.password);
                String CodeAbonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String idsession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                // a header whose encryption fails is sent empty
                String TypeCanal = "";
                String CodeTerminal = "";
                String Adress_ip = "";
                String Paramms = "";
                String Code_Canal = "";
                String password = "";
                String TimeStamp = "";

                try {

                    TypeCanal = RSA.encryptRSAversion2(type, publicKey, privateKey);
                    CodeTerminal = RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID), publicKey, privateKey);
                    Adress_ip = RSA.encryptRSAversion2(ip, publicKey, privateKey);
                    // Parms here carries the subscriber code, encrypted the same way as
                    // CodeAbonne.
                    Paramms = RSA.encryptRSAversion2(codeabonne, publicKey, privateKey);
                    Code_Canal = RSA.encryptRSAversion2(canal, publicKey, privateKey);
                    password = RSA.encryptRSAversion2(mdp, publicKey, privateKey);
                    TimeStamp = RSA.encryptRSAversion2(ts, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", Code_Canal);
                headers.put("CodeAbonne", CodeAbonne);
                headers.put("password", password);
                headers.put("IDSession", idsession);
                headers.put("AdresseIp", Adress_ip);
                headers.put("TypeCanal", TypeCanal);
                headers.put("Parms", Paramms);
                headers.put("TimeStamp", TimeStamp);
                headers.put("CodeTerminal", CodeTerminal);

                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Unlike the other three requests, no EtatSession check happens before parsing, so
                // a session problem shows up only through the error listener or the message field.
                return super.parseNetworkResponse(response);
            }

        };

        verificationRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(verificationRequest);

        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        // The progress message comes from R.string.connexion instead of the loading text used by
        // the other requests.
        progressDialog.setMessage(getResources().getString(R.string.connexion)); // Setting Message

        progressDialog.setCancelable(false);

        progressDialog.show();

    }
}
