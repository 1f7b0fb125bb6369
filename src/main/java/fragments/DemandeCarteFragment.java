/*
 * Lets a signed-in subscriber request a card by choosing a card type, one of their CC accounts, a
 * governorate and a withdrawal office, then confirming with their password. onCreateView reads the
 * subscriber code and session id from the "abonne" preferences. It fills four spinners whose first
 * row is a disabled hint, and it starts requests for the account list, the card types and the
 * profile name. Picking a governorate fetches its offices, and the send button opens a password
 * prompt whose hash verificationMotPass checks; only an "OK" answer leads to envoyer, which PUTs
 * the request. All requests go through one lazily built Volley queue with the same header names.
 * The shared progressDialog field is replaced by each request that shows one and dismissed by
 * whichever callback returns next.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import model.Places;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;
import tn.poste.myposte.sha;

/**
 * Holds the form state that spinner listeners, the password prompt and the network callbacks
 * share. Listeners and Volley response and error callbacks run on the main thread, but the
 * parseNetworkResponse and getHeaders overrides are called by Volley on its worker thread, which
 * is why UI work in them is posted with runOnUiThread.
 */
public class DemandeCarteFragment extends Fragment {
    /**
     * Subscriber code read from the CodeAbonne preference, "" when absent; it is appended to the
     * listeComptes and detailsProfile URLs and sent in every CodeAbonne header.
     */
    String code;
    /**
     * Session id read from the IDSession preference, "" when absent, and sent in the IDSession
     * header of every request.
     */
    String session;
    /**
     * Both keys are fetched once in onCreateView before any request is queued, and every header
     * builder and EtatSession check reads them when Volley runs the request, so they must be set
     * before getListe is first called.
     */
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * nomtxt receives the name built by getData; label stays GONE until that name arrives, so a
     * failed profile call leaves the label hidden.
     */
    TextView nomtxt;
    TextView label;
    /**
     * Governorate names, kept parallel to codegovs: the fill loop reads codegovs[i] for every i
     * below govs.length, so both arrays must keep the same length (24 here) and the same order.
     */
    String[] govs = {"TUNIS", "ARIANA", "MANNOUBA", "BEN AROUS", "BIZERTE", "ZAGHOUAN", "NABEUL", "SOUSSE", "MONASTIR",
            "MAHDIA", "SFAX", "KAIROUAN", "KASSERINE", "GAFSA" , "SIDI BOUZID","TOZEUR","GABES","KEBILI","MEDENIN","TATAOUINE","KEF","BEJA","JENDOUBA","SILIANA"};
    /**
     * Code of the chosen governorate, passed to getBureau; it stays "" until a real row is picked.
     */
    String gouverneratcode="";
    /**
     * Rib of the chosen account. The empty string means nothing chosen yet, and the send button
     * tests for it before opening the password prompt.
     */
    String num="";
    /**
     * codegovs[i] is the code paired with govs[i]; for example, index 0 pairs "TUNIS" with "1601"
     * and index 23 pairs "SILIANA" with "1624".
     */
    String[] codegovs = {"1601", "1602", "1603", "1604", "1605", "1606", "1607", "1608", "1609", "1610", "1611", "1612",
            "1613", "1614", "1615", "1616", "1617", "1618", "1619", "1620", "1621", "1622", "1623", "1624"};
    /**
     * Name of the chosen card type, "" until a real row is picked; envoyer sends it as Type.
     */
    String type="";
    String gouv;
    /**
     * Label of the chosen office, sent as Adresse by envoyer. It is set back to null each time
     * another governorate is picked, so an office from the previous list is not kept.
     */
    String bureau;
    Spinner typeSpinner;
    Spinner numSpinner;
    /**
     * Each list backs exactly one spinner adapter, and row 0 always holds the hint. Network
     * callbacks append to or rebuild these same list objects rather than replacing them, so the
     * adapters keep pointing at the current data.
     */
    List<Places> numList;
    List<Places> typeList;
    /**
     * Shared loading dialog. getListe, getBureau, envoyer and verificationMotPass each create a
     * new one after queueing, while getType and getData never create one and only dismiss whatever
     * the field holds when they answer.
     */
    ProgressDialog progressDialog;
    Spinner gouverneratSpinner;
    Spinner bureauSpinner;
    List<Places> gouvernerat;
    List<Places> bureauList;
    Button envoyer;
    /**
     * Password prompt built on each send click; it is a field so the prompt's own confirm and
     * cancel listeners can dismiss it.
     */
    AlertDialog alertDialog;
    /**
     * Last hash computed by verificationMotPass, placed as the final URL path segment of the
     * verification request.
     */
    String passwordHash = "";
    /**
     * Created by the first getQueue call and shared by every request here; onDestroy stops it and
     * sets it back to null.
     */
    private RequestQueue requestQueue;

    /**
     * Full name built by getData as nomClient, a space, then prenomClient.
     */
    String nom = "";

    /**
     * Builds the form and starts the initial requests. The order matters: every list gets its hint
     * row before any request is queued. Volley delivers responses on the main thread only after
     * this method returns, so the adapters set further down already wrap numList and typeList when
     * getListe and getType append to them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.demande_carte_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The "abonne" preferences are read with "" as default, so a missing CodeAbonne or
        // IDSession reaches URLs and headers as an empty string.
        SharedPreferences preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = (preferences.getString("CodeAbonne", ""));
        session = (preferences.getString("IDSession", ""));
        publicKey= RSA.getPublicKey();
        privateKey=RSA.getPrivateKey();
        // The host is cast to DashbordActivity to reach its toolbar title, so this fragment can
        // only be attached to that activity without a ClassCastException.
        Toolbar toolbar=((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView textView=toolbar.findViewById(R.id.title_toolbar);
        textView.setText("Demande de carte");
        numList=new ArrayList<>();
        typeList=new ArrayList<>();
        bureauList=new ArrayList<>();
        gouvernerat=new ArrayList<>();
        typeSpinner=view.findViewById(R.id.typeSpinner);
        numSpinner=view.findViewById(R.id.numSpinner);
        label=view.findViewById(R.id.label);
        nomtxt=view.findViewById(R.id.nomtxt);
        // Hidden until getData succeeds and makes it visible next to the name.
        label.setVisibility(View.GONE);
        gouverneratSpinner = view.findViewById(R.id.gouvernerat);
        bureauSpinner = view.findViewById(R.id.bureau);
        // Hint rows go in at index 0 of each list; every adapter below disables position 0, so a
        // hint can be shown but never picked from the dropdown.
        typeList.add(0,new Places("0","Type de la carte"));
        numList.add(0,new Places("0","Numero du compte"));
        gouvernerat.add(0, new Places("0", "Gouvernerat du Bureau de retrait"));
        // The governorate list is fixed: entry i goes to position i + 1, so spinner position p
        // maps to govs[p-1] and codegovs[p-1]. For example, position 3 gives "MANNOUBA" with code
        // "1603".
        for (int i = 0; i < govs.length; i++) {
            gouvernerat.add(i + 1, new Places(codegovs[i], govs[i]));
        }
        // The office list holds only its hint until a governorate is chosen and getBureau rebuilds
        // it.
        bureauList.add(0,new Places("0","Bureau de retrait"));
        // getListe creates and shows progressDialog after queueing. getType and getData, queued
        // just after, have no dialog of their own, so whichever of the three answers first
        // dismisses that one dialog.
        getListe(code);
        getType();
        envoyer=view.findViewById(R.id.envoyer);
        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // String.matches("") is a full regex match, true only for the empty string, so
                // this requires both a card type and an account to have been chosen. The
                // governorate and office are not part of this check.
                if(!type.matches("") && !num.matches(""))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater.from(getContext());
                    LayoutInflater layoutInflaterAndroid = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The prompt layout must provide the pass field and the confirm_btn and
                    // cancel_btn buttons looked up below.
                    View promptView = layoutInflaterAndroid.inflate(R.layout.prompt_identification, null);
                    builder.setView(promptView);
                    // The Identification preference, not the CodeAbonne field, is what
                    // verificationMotPass puts in its URL path; it defaults to "".
                    String id=getActivity().getSharedPreferences("abonne",Context.MODE_PRIVATE).getString("Identification","");
                    final EditText pass = promptView.findViewById(R.id.pass);
                    Button confirm = promptView.findViewById(R.id.confirm_btn);
                    Button cancel = promptView.findViewById(R.id.cancel_btn);

                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty password is ignored: the prompt stays open and no request
                            // is sent.
                            if (!pass.getText().toString().matches("") ) {
                                // The prompt closes before verification starts, and
                                // verificationMotPass then shows its own progress dialog in its
                                // place.
                                alertDialog.dismiss();
                                verificationMotPass(id,pass.getText().toString());
                            }
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    // The prompt is not cancelable and ignores outside touches, so only the
                    // confirm and cancel buttons can close it.
                    builder.setCancelable(false);

                    // The field is assigned before the dialog is shown; the button listeners read
                    // alertDialog only when clicked, so it already refers to this prompt.
                    alertDialog = builder.create();
                    alertDialog.show();
                    alertDialog.setCanceledOnTouchOutside(false);
                }
                else
                    showDialog(getResources().getString(R.string.required));

            }
        });

        // The profile request is the third one queued at start-up; it shows no dialog and
        // dismisses the one created by getListe.
        getData();
        // Type adapter: position 0 is disabled and drawn grey in the dropdown, and every other row
        // is drawn black. The cast to TextView relies on spinner_item inflating a plain TextView.
        ArrayAdapter<Places> adapter = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, typeList) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {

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

                    tv.setTextColor(Color.GRAY);
                } else {

                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(R.layout.spinner_item);
        typeSpinner.setAdapter(adapter);
        // Records the chosen card type. Android fires onItemSelected for position 0 when the
        // spinner is first laid out, so this listener has to tolerate the hint row.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the title is used by this listener; the id and x locals are read but not
                // used here.
                Places places = (Places) parent.getItemAtPosition(position);
                String codeBureau = places.getId();
                String nomBureau = places.getTitle();
                int x = parent.getSelectedItemPosition();
                ((TextView) typeSpinner.getSelectedView()).setTextColor(Color.GRAY);
                // The selected text is set grey first and turned black only for a real row, so the
                // hint stays grey and type keeps "" when position 0 is reported.
                if (position > 0) {
                    ((TextView) typeSpinner.getSelectedView()).setTextColor(Color.BLACK);
                    // getType builds each entry from the server's nom, so type holds that name,
                    // for example "Visa" if the server lists it.
                    type=nomBureau;
                    Log.i("dfsfdfd", "onItemSelected: "+type);


                }
            }

            // With nothing selected, the previous type is kept.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



          /*Gouvernerat*/
        ArrayAdapter<Places> adapterposte = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, gouvernerat) {
            // Governorate adapter with the same hint-row rules as the type adapter: position 0
            // disabled and grey, other rows black.
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {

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

                    tv.setTextColor(Color.GRAY);
                } else {

                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        adapterposte.setDropDownViewResource(R.layout.spinner_item);
        gouverneratSpinner.setAdapter(adapterposte);
        // Records the governorate and reloads the office list for it.
        gouverneratSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places places = (Places) parent.getItemAtPosition(position);
                String codeBureau = places.getId();
                String nomBureau = places.getTitle();
                int x = parent.getSelectedItemPosition();
                ((TextView) gouverneratSpinner.getSelectedView()).setTextColor(Color.GRAY);
                // Only a real governorate starts a fetch; the hint row reported at first layout
                // does nothing.
                if (position > 0) {
                    ((TextView) gouverneratSpinner.getSelectedView()).setTextColor(Color.BLACK);
                    gouv = nomBureau;
                    gouverneratcode = codeBureau;
                    // The old office is cleared and the office spinner is moved back to its hint
                    // before fetching, so an office chosen under the previous governorate is not
                    // sent. The list itself is replaced when getBureau answers.
                    bureau = null;
                    bureauSpinner.setSelection(0);

                    // For example, choosing "SFAX" at position 11 sends code "1611" to getBureau,
                    // which shows a progress dialog and rebuilds bureauList.
                    getBureau(gouverneratcode);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Account adapter with the same hint-row rules; its rows come from getListe, appended
        // after the adapter is attached.
        ArrayAdapter<Places> numAdapter = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, numList) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {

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

                    tv.setTextColor(Color.GRAY);
                } else {

                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        numAdapter.setDropDownViewResource(R.layout.spinner_item);
        numSpinner.setAdapter(numAdapter);
        numSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places places = (Places) parent.getItemAtPosition(position);
                String codeBureau = places.getId();
                String nomBureau = places.getTitle();
                int x = parent.getSelectedItemPosition();
                ((TextView) numSpinner.getSelectedView()).setTextColor(Color.GRAY);
                if (position > 0) {
                    ((TextView) numSpinner.getSelectedView()).setTextColor(Color.BLACK);
                     // The Places id is set by getListe to the account's Rib, so num holds the
                     // bare Rib rather than the displayed "CCP - ..." label.
                     num=codeBureau;


                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Office adapter with the same hint-row rules; getBureau clears and refills its list and
        // then notifies it.
        ArrayAdapter<Places> adapte = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, bureauList) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {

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

                    tv.setTextColor(Color.GRAY);
                } else {

                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        adapte.setDropDownViewResource(R.layout.spinner_item);
        bureauSpinner.setAdapter(adapte);
        bureauSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places places = (Places) parent.getItemAtPosition(position);
                // getBureau sets id and title to the same "code nom" string, so only the title is
                // needed here.
                String nomBureau = places.getTitle();
                int x = parent.getSelectedItemPosition();
                ((TextView) bureauSpinner.getSelectedView()).setTextColor(Color.GRAY);
                if (position > 0) {
                    ((TextView) bureauSpinner.getSelectedView()).setTextColor(Color.BLACK);
                   // bureau keeps the full label, for example "100 Centre" for an office with code
                   // "100" and nom "Centre", and envoyer sends it as Adresse.
                   bureau=nomBureau;


                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return view;
    }

    /**
     * Shows a dismissible message whose OK button only cancels the dialog, leaving the form as it
     * is.
     */
    public void showDialog(String message) {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Shows a message that cannot be cancelled; its OK button calls the host's onBackPressed,
     * which leaves this form. envoyer uses it when the server answers "OK".
     */
    public void showDialogBlock(String message) {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getActivity().onBackPressed();
            }
        });
        builder.show();
    }

    /**
     * Stops the shared queue's dispatchers and clears the field, so a later getQueue call would
     * build a fresh queue instead of reusing the stopped one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Lazily creates the one RequestQueue that every request in this fragment is added to.
     */
    private RequestQueue getQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getContext());
        return requestQueue;
    }

    /**
     * The toolbar title is set again on each resume, not only when the view is created, with the
     * same DashbordActivity cast as onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar=((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView textView=toolbar.findViewById(R.id.title_toolbar);
        textView.setText("Demande de carte");

    }


    /**
     * Tells the user the session is over, then on OK opens LoginActivity and finishes the host
     * activity. It is used for status 504 and for any decoded EtatSession other than "0".
     */
    public void dialogueSession() {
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
     * Same flow as dialogueSession with a timeout message; the error listeners call it only for
     * HTTP status 408.
     */
    public void dialogueTimeout() {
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
     * Fetches the subscriber's accounts and appends each CC account to numList as (Rib, display
     * label). The code argument is the same subscriber code as the field, and the URL is built
     * from it.
     */
    void getListe(String code){
        Log.i("dfdf", "getCheque: ");
        // The subscriber code goes into the path unencoded, for example url_server followed by
        // "resources/Client/listeComptes/12345" for code "12345".
        String url = getResources().getString(R.string.url_server)+"resources/Client/listeComptes/"+code;
        RequestQueue requestqueue = getQueue();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response that arrives after the fragment is detached is dropped, since
                // getResources and the dialogs need an activity.
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse: "+response.toString());
                // This closes the dialog that getListe creates at its end, or whichever dialog the
                // shared field holds by then.
                progressDialog.dismiss();
                // An empty JSON object adds nothing, so numList keeps only its hint row and no
                // message is shown.
                if(response.length()>0) {
                    try {
                        // A response without a "Comptes" array, or an entry missing TypeCompte,
                        // Rib or Devise, throws JSONException and shows the generic error dialog.
                        // Entries already appended stay in the list.
                        JSONArray objt=response.getJSONArray("Comptes");

                            for(int x=0;x<objt.length();x++){

                                // Only accounts whose TypeCompte is exactly "CC" are offered,
                                // because matches is a full regex match; other types are skipped
                                // silently.
                                if(objt.getJSONObject(x).getString("TypeCompte").matches("CC")) {
                                    // For example, Rib "12345" with Devise "EUR" is shown as "CCP
                                    // - 12345 (EUR)".
                                    String ribNormale =
                                            "CCP"+ " - " + objt.getJSONObject(x).getString("Rib")+ " " + "(" + objt.getJSONObject(x).getString("Devise") + ")";
                                    // The Rib becomes the entry id and the label its title;
                                    // numSpinner's listener copies the id into num.
                                    numList.add(new Places( objt.getJSONObject(x).getString("Rib")  ,ribNormale));

                                }

                            }

                    } catch (JSONException e) {
                        showDialog(getResources().getString(R.string.error));
                        Log.i("sddssd", "onResponse: "+e.getMessage());


                    }



                }



            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error listeners branch in order: connectivity and auth errors, then HTTP
                // 408, then 504, then a non-"0" EtatSession header, and otherwise a generic
                // message. An error with no networkResponse that is none of the connectivity types
                // shows nothing.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {
                    // NetworkError, AuthFailureError and NoConnectionError all lead to the same
                    // connectivity message.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError)
                        showDialog("Veuillez vérifier votre connexion internet");
                    else if (error.networkResponse != null) {
                        // Status 408 opens the timeout dialog, and return skips the generic
                        // message below.
                        if (error.networkResponse.statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;

                        } else if (error.networkResponse.statusCode == 504) {
                            // Status 504 is treated as an expired session and sends the user to
                            // the login screen.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;

                        } else if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")) {
                            // When the error carries an EtatSession header, its decrypted value
                            // decides: anything but "0" means the session ended; "0" falls through
                            // to the generic message.
                            if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"),privateKey).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;

                            }

                        }
                        // Reached for any other status. The VolleyError returned by
                        // parseNetworkResponse below has no networkResponse, so it never reaches
                        // this line and no second dialog follows the session dialog.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            // Volley calls getHeaders on its worker thread when the request is actually sent, so
            // the timestamp reflects send time rather than queue time.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<String, String>();
                // The timestamp is in milliseconds here, for example "12345678", unlike envoyer
                // which sends seconds.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String codeCanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String type_canal = getResources().getString(R.string.type_canal);
                String ip = LoginActivity.getLocalIpAddress();
                // These two values are computed outside the try block, so any exception from them
                // is not caught here and escapes getHeaders.
                String codeabonne=RSA.encryptRSAversion2(DemandeCarteFragment.this.code,publicKey,privateKey);
                String idsession=RSA.encryptRSAversion2(session,publicKey,privateKey);
                String CodeTerminal="";
                String typecanal="";
                String adresseIP="";
                String codecanal="";
                String passwordapp="";
                String time="";


                // Inside the try, a failing step leaves that value and all later ones at "", and
                // those empty strings are still sent as headers.
                try {
                    typecanal= RSA.encryptRSAversion2(type_canal,publicKey,privateKey);

                    CodeTerminal=RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID),publicKey,privateKey);
                    adresseIP=RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    RSA.encryptRSAversion2("",publicKey,privateKey);
                    codecanal=RSA.encryptRSAversion2(codeCanal,publicKey,privateKey);
                    passwordapp=RSA.encryptRSAversion2(password,publicKey,privateKey);
                    time=RSA.encryptRSAversion2(timestamp,publicKey,privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Content-Type and cache-control go out as plain text; Parms is an empty string
                // for this request.
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codecanal);
                params.put("CodeAbonne", codeabonne);
                params.put("password", passwordapp);
                params.put("IDSession", idsession);
                params.put("AdresseIp", adresseIP);
                params.put("TypeCanal", typecanal);
                params.put("Parms", "");
                params.put("TimeStamp",time);
                params.put("CodeTerminal", CodeTerminal);

                return params;
            }


            // Runs on Volley's worker thread before JSON parsing. A decoded EtatSession other than
            // "0" dismisses the dialog, posts dialogueSession and returns an error with no network
            // response. The error listener then finds no networkResponse and shows nothing more.
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                String etatSession = response.headers.get("EtatSession");
                String decode_etat = RSA.decryptRSAversion2(etatSession,privateKey);
                if (!decode_etat.matches("0")) {
                    progressDialog.dismiss();
                    // Posted to the UI thread because this override does not run on the main
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    return Response.error(new VolleyError());
                }

                // With session state "0", the body is parsed as JSON as usual and passed to
                // onResponse.
                return super.parseNetworkResponse(response);
            }


        };


        // A 50,000 ms timeout with 0 retries: a slow call fails once after 50 seconds instead of
        // being sent again.
        int socketTimeout = 50000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        requestqueue.add(request);

//        Show Dialog box
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        // The dialog is created after the request is queued but within the same main-thread call,
        // so the field already holds it before any response callback runs and dismisses it.
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();





    }
    /**
     * Fetches the card types and appends each one's nom to typeList. It creates no progress
     * dialog; its callbacks dismiss whatever progressDialog holds, which at start-up is the one
     * getListe created.
     */
    void getType(){

        String url = getResources().getString(R.string.url_server)+"resources/Carte/typeCarte";
        RequestQueue requestqueue = getQueue();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.i("hgh", "onResponse: "+response.toString());
                // Because getListe, getType and getData share one dialog at start-up, the first of
                // them to answer closes it even while the others are still pending.
                progressDialog.dismiss();
                if(response.length()>0) {
                    try {
                        // A response without "typesCartes", or an entry without "nom", throws
                        // JSONException and shows the generic error dialog.
                        JSONArray objt=response.getJSONArray("typesCartes");

                            for(int x=0;x<objt.length();x++){
                                // The name serves as both id and title; for example, nom "Visa"
                                // becomes an entry shown as "Visa" and stored in type when picked.
                                typeList.add(new Places(objt.getJSONObject(x).getString("nom")  ,objt.getJSONObject(x).getString("nom")));


                            }

                    } catch (JSONException e) {
                        showDialog(getResources().getString(R.string.error));
                        Log.i("sddssd", "onResponse: "+e.getMessage());


                    }



                }



            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as getListe: connectivity message, 408 timeout dialog, 504
                // or non-"0" EtatSession session dialog, otherwise a generic message.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError)
                        showDialog("Veuillez vérifier votre connexion internet");
                    else if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;

                        } else if (error.networkResponse.statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;

                        } else if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")) {
                            if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"),privateKey).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;

                            }

                        }
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            // Builds the same header set as getListe, with Parms left empty and the timestamp in
            // milliseconds.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<String, String>();

                String timestamp = String.valueOf(System.currentTimeMillis());
                String codeCanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String type_canal = getResources().getString(R.string.type_canal);
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);

                String codeabonne=RSA.encryptRSAversion2(code,publicKey,privateKey);
                String idsession=RSA.encryptRSAversion2(session,publicKey,privateKey);
                String CodeTerminal="";
                String typecanal="";
                String adresseIP="";
                String codecanal="";
                String passwordapp="";
                String time="";

                try {
                    typecanal=RSA.encryptRSAversion2(type_canal,publicKey,privateKey);
                    CodeTerminal=RSA.encryptRSAversion2(Settings.Secure.getString(getContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID),publicKey,privateKey);
                    adresseIP=RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    RSA.encryptRSAversion2("",publicKey,privateKey);
                    codecanal=RSA.encryptRSAversion2(codeCanal,publicKey,privateKey);
                    passwordapp=RSA.encryptRSAversion2(password,publicKey,privateKey);
                    time=RSA.encryptRSAversion2(timestamp,publicKey,privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codecanal);
                params.put("CodeAbonne", codeabonne);
                params.put("password", passwordapp);
                params.put("IDSession", idsession);
                params.put("AdresseIp", adresseIP);
                params.put("TypeCanal", typecanal);
                params.put("Parms", "");
                params.put("TimeStamp",time);
                params.put("CodeTerminal", CodeTerminal);

                return params;
            }


            // Same session check as getListe: a decoded EtatSession other than "0" sends the user
            // to login and suppresses the normal result.
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                String etatSession = response.headers.get("EtatSession");
                String decode_etat = RSA.decryptRSAversion2(etatSession,privateKey);
                if (!decode_etat.matches("0")) {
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


        // Same 50-second, no-retry policy. No dialog is shown after queueing, unlike getListe.
        int socketTimeout = 50000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        requestqueue.add(request);



    }
     /**
      * Fetches the offices of one governorate and rebuilds bureauList. The code parameter is the
      * governorate code and shadows the subscriber-code field; the header builder uses the
      * parameter for Parms and DemandeCarteFragment.this.code for CodeAbonne.
      */
     public void getBureau(String code) {
        // For example, governorate code "1601" gives url_server followed by
        // "resources/Public/bureau/1601".
        String url = getResources().getString(R.string.url_server) + "resources/Public/bureau/" + code;
        RequestQueue requestqueue = getQueue();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                // The list is cleared and its hint re-added before parsing, so a failed parse
                // leaves only the hint row rather than offices of the previous governorate.
                progressDialog.dismiss();
                bureauList.clear();
                Log.i("dffd ON GETbUREAU", "onResponse: " + response.toString());
                // The rebuilt hint row reads differently from the one set in onCreateView, and it
                // stays disabled at position 0.
                bureauList.add(0, new Places("0", "Bureau du poste de contact"));

                try {

                    // A missing "PostOffices" array throws JSONException, which is only logged, so
                    // the spinner shows just its hint and no message appears.
                    if (response.getJSONArray("PostOffices").length() > 0) {
                        for (int x = 0; x < response.getJSONArray("PostOffices").length(); x++) {
                            Log.i("dfdf", "onResponse: in array");
                            // Each office becomes "code nom", used as both id and title; for
                            // example, code "100" and nom "Centre" give "100 Centre".
                            String bureau = response.getJSONArray("PostOffices").getJSONObject(x).getString("code") + " " + response.getJSONArray("PostOffices").getJSONObject(x).getString("nom");
                            bureauList.add(new Places(bureau, bureau));


                        }
                    }


                } catch (JSONException e) {
                    // Parse failures are only logged; the adapter is still notified afterwards, so
                    // the spinner shows whatever the list holds.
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
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError)
                        showDialog("Veuillez vérifier votre connexion internet");
                    else if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;

                        } else if (error.networkResponse.statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;

                        } else if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")) {
                            if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"),privateKey).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;

                            }

                        }
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<String, String>();
                String timestamp = String.valueOf(System.currentTimeMillis());
                // codeParam is the method's parameter, the governorate code, not the subscriber
                // code.
                String codeParam=code;
                String ip = LoginActivity.getLocalIpAddress();
                String codeCanal = getResources().getString(R.string.code_canal);
                String type_canal = getResources().getString(R.string.type_canal);
                // The raw ANDROID_ID is read outside the try block; only its RSA result is sent as
                // CodeTerminal.
                String codeTerminal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String password = getResources().getString(R.string.password);
                String codeabonne=RSA.encryptRSAversion2(DemandeCarteFragment.this.code,publicKey,privateKey);
                String idsession=RSA.encryptRSAversion2(session,publicKey,privateKey);
                String passwordapp="";
                String adresseip="";
                String typecanal="";
                String parms="";
                String codecanal="";
                String CodeTerminal="";
                String TimeStamp="";



                try {
                    typecanal= RSA.encryptRSAversion2(type_canal,publicKey,privateKey);
                    CodeTerminal=RSA.encryptRSAversion2(codeTerminal,publicKey,privateKey);

                    adresseip=RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    // Unlike the other requests, which send Parms as "", this one sends the
                    // governorate code passed through RSA.encryptRSAversion2.
                    parms=RSA.encryptRSAversion2(codeParam,publicKey,privateKey);
                    codecanal=RSA.encryptRSAversion2(codeCanal,publicKey,privateKey);
                   passwordapp=RSA.encryptRSAversion2(password,publicKey,privateKey);

                    TimeStamp=RSA.encryptRSAversion2(timestamp,publicKey,privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codecanal);
                params.put("CodeAbonne", codeabonne);
                params.put("password", passwordapp);
                params.put("IDSession", idsession);
                params.put("AdresseIp", adresseip);
                params.put("TypeCanal", typecanal);
                params.put("Parms", parms);
                params.put("TimeStamp", TimeStamp);
                params.put("CodeTerminal", CodeTerminal);

                return params;
            }


            // Same session check as the other JSON requests; it also logs all response headers.
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.i("rlml", "parseNetworkResponse: " + response.headers.toString());
                String etatSession = response.headers.get("EtatSession");
                String decode_etat = RSA.decryptRSAversion2(etatSession,privateKey);
                if (!decode_etat.matches("0")) {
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

        // Same 50-second, no-retry policy as the other requests.
        int socketTimeout = 50000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        requestqueue.add(request);

//        Show Dialog box
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        // Replaces the shared progressDialog; this request's callbacks dismiss whatever the field
        // holds when they run.
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();


    }
    /**
     * Builds the card request from code, num, type and bureau and PUTs it. Its one call site in
     * this class is verificationMotPass after the server answers "OK". A success answer leaves the
     * form through showDialogBlock.
     */
    public void envoyer(){

        String url = getResources().getString(R.string.url_server)+"resources/Carte/demandeCarte";
        // Only idcl, Rib, Type and Adresse carry form data; the three Plafond fields are sent as
        // "0" and every other field as "".
        JSONObject params=new JSONObject();
        try {
            params.put("idcl",code);
            params.put("Titulaire","");
            params.put("Numero","");
            params.put("Rib",num);
            params.put("Info","");
            params.put("Type",type);
            // Adresse carries the office label "code nom" chosen in bureauSpinner.
            params.put("Adresse",bureau);
            params.put("Solde","");
            params.put("Devise","");
            params.put("PlafondRetrait","0");
            params.put("PlafondRetraitRestant","");
            params.put("PlafondInternet","0");
            params.put("PlafondInternetRestant","");
            params.put("PlafondTPE","0");
            params.put("PlafondTPERestant","");
            params.put("Validite","");
            params.put("Etat","");
            Log.i("fddf", "onClick: "+params.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is serialized once here and returned by getBody each time Volley asks for it.
        final String requestBody = params.toString();
        RequestQueue requestqueue = getQueue();

        // jsonRequest is null because the body comes from the getBody override below, not from the
        // JsonObjectRequest constructor.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.i("dsdssd", "onResponse: "+response);
                progressDialog.dismiss();


                try {
                    // A message of exactly "OK" shows responsetext in the blocking dialog that
                    // leaves the form. Any other message shows it in a dismissible dialog so the
                    // user can change choices and send again; missing keys lead to the generic
                    // message.
                    if(response.getString("message").matches("OK"))
                        showDialogBlock(response.getString("responsetext"));
                    else
                        showDialog(response.getString("responsetext"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error branches as getListe; there is no parseNetworkResponse override here,
                // so a success reply is not checked for EtatSession.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError)
                        showDialog("Veuillez vérifier votre connexion internet");
                    else if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;

                        } else if (error.networkResponse.statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;

                        } else if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")) {
                            if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"),privateKey).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;

                            }

                        }
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<String, String>();
                // This timestamp is in seconds, unlike the milliseconds sent by the other
                // requests; for example, 12345678 ms becomes "12345".
                String timestamp = String.valueOf(TimeUnit.SECONDS.convert(System.currentTimeMillis(),TimeUnit.MILLISECONDS));

                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);
                String codeCanal = getResources().getString(R.string.code_canal);
                String type_canal = getResources().getString(R.string.type_canal);
                String codeTerminal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String password = getResources().getString(R.string.password);
                String codeabonne=RSA.encryptRSAversion2(code,publicKey,privateKey);
                String idsession=RSA.encryptRSAversion2(session,publicKey,privateKey);
                String typecanal="";
                String passwordapp="";
                String adresseip="";
                String codecanal="";
                String CodeTerminal="";
                String TimeStamp="";


                try {
                    typecanal=RSA.encryptRSAversion2(type_canal,publicKey,privateKey);
                    CodeTerminal=RSA.encryptRSAversion2(codeTerminal,publicKey,privateKey);

                    adresseip=RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    RSA.encryptRSAversion2("",publicKey,privateKey);
                    codecanal=RSA.encryptRSAversion2(codeCanal,publicKey,privateKey);
                    passwordapp=RSA.encryptRSAversion2(password,publicKey,privateKey);

                    TimeStamp=RSA.encryptRSAversion2(timestamp,publicKey,privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codecanal);
                params.put("CodeAbonne", codeabonne);
                params.put("password", passwordapp);
                params.put("IDSession", idsession);
                params.put("AdresseIp", adresseip);
                params.put("TypeCanal", typecanal);
                params.put("Parms", "");
                params.put("TimeStamp",TimeStamp);
                params.put("CodeTerminal", CodeTerminal);

                return params;
            }
            // Returns the UTF-8 bytes of the JSON body. If the encoding is unsupported, the
            // failure is logged through VolleyLog and no body is sent.
            @Override
            public byte[] getBody()  {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

        };
        // Same 50-second, no-retry policy, so a slow card request is not submitted twice by
        // Volley.
        int socketTimeout = 50000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        requestqueue.add(request);

//        Show Dialog box
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();





    }
    /**
     * Checks the password typed in the prompt and calls envoyer only on an "OK" answer. The code
     * parameter is the Identification preference used in the URL, while the headers still use the
     * subscriber-code field.
     */
    public void verificationMotPass(String code, String motpass) {
        String url = "";
        // The password bytes use the platform default charset before hashing.
        byte[] bytes = motpass.getBytes();
        try {
            // If hashing throws, passwordHash keeps its previous value, which is "" on the first
            // attempt, and the request is still sent.
            passwordHash = sha.encryptSHA(bytes, "SHA-256");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The identification is escaped with Uri.encode, but the hash is appended as it is.
        url = getResources().getString(R.string.url_server) + "resources/Client/verificationMotPasse/" + Uri.encode(code) + "/" + passwordHash;

        RequestQueue queue = getQueue();


        // A StringRequest is used, so the body is parsed into a JSONObject by hand in onResponse.
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                progressDialog.dismiss();

                Log.i("response", "onResponse: " + response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only a message of exactly "OK" moves on to envoyer, which shows its own
                    // progress dialog; any other message asks the user to check the password.
                    if (jsonObject.getString("message").matches("OK")) {
                        envoyer();


                    } else


                        showDialog("Veuillez vérifier votre  mot de passe ");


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
                // This listener has no 408, 504 or EtatSession branches: every non-connectivity
                // error shows the generic message.
                if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError)
                    showDialog("Veuillez vérifier votre connexion internet");
                else
                    showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<String, String>();
                String timestamp = String.valueOf(System.currentTimeMillis());

                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + ip);
                String codeCanal = getResources().getString(R.string.code_canal);
                String type_canal = getResources().getString(R.string.type_canal);
                String codeTerminal = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String password = getResources().getString(R.string.password);
                // DemandeCarteFragment.this is needed because the code parameter shadows the
                // subscriber-code field inside this method.
                String codeabonne=RSA.encryptRSAversion2(DemandeCarteFragment.this.code,publicKey,privateKey);
                String idsession=RSA.encryptRSAversion2(session,publicKey,privateKey);
                String passwordapp="";
                String adresseip="";
                String typecanal="";
                String codecanal="";
                String CodeTerminal="";
                String TimeStamp="";


                try {
                    typecanal=RSA.encryptRSAversion2(type_canal,publicKey,privateKey);
                    CodeTerminal=RSA.encryptRSAversion2(codeTerminal,publicKey,privateKey);

                    adresseip=RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    RSA.encryptRSAversion2("",publicKey,privateKey);
                    codecanal=RSA.encryptRSAversion2(codeCanal,publicKey,privateKey);
                    passwordapp=RSA.encryptRSAversion2(password,publicKey,privateKey);

                    TimeStamp=RSA.encryptRSAversion2(timestamp,publicKey,privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codecanal);
                params.put("CodeAbonne", codeabonne);
                params.put("password", passwordapp);
                params.put("IDSession", idsession);
                params.put("AdresseIp", adresseip);
                params.put("TypeCanal", typecanal);
                params.put("Parms", "");
                params.put("TimeStamp",TimeStamp);
                params.put("CodeTerminal", CodeTerminal);

                return params;
            }

            // Only delegates to StringRequest, so this request performs no EtatSession check on
            // success.
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }


        };


        // Same 50-second, no-retry policy as the other requests.
        int socketTimeout = 50000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        sr.setRetryPolicy(policy);
        queue.add(sr);
//        Show Dialog box
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        // This dialog uses the connexion string instead of loading.
        progressDialog.setMessage(getResources().getString(R.string.connexion));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Fetches the profile and shows the subscriber's full name. It creates no progress dialog; at
     * start-up it dismisses the one created by getListe.
     */
    public void getData(){
        String url = getResources().getString(R.string.url_server)+"resources/Client/detailsProfile/"+code;
        RequestQueue requestqueue = getQueue();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                // The shared dialog is dismissed whether or not the name parses.
                progressDialog.dismiss();
                Log.i("dffd", "onResponse: "+response);
                try {
                    // For example, nomClient "Ben" and prenomClient "Ali" give "Ben Ali". A
                    // missing key shows the error dialog and keeps the label hidden.
                    nom=response.getString("nomClient")+" "+response.getString("prenomClient");
                    nomtxt.setText(nom);
                    label.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    showDialog(getResources().getString(R.string.error));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null) {
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError)
                        showDialog("Veuillez vérifier votre connexion internet");
                    else if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;

                        } else if (error.networkResponse.statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;

                        } else if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")) {
                            if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"),privateKey).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;

                            }

                        }
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<String, String>();
                String timestamp = String.valueOf(System.currentTimeMillis());
                String codeCanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String type_canal = getResources().getString(R.string.type_canal);
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);

                // CodeTerminal first holds the raw ANDROID_ID and is then overwritten with its RSA
                // result inside the try block.
                String CodeTerminal=android.provider.Settings.Secure.getString(getContext().getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);

                String codeabonne=RSA.encryptRSAversion2(code,publicKey,privateKey);
                String idsession=RSA.encryptRSAversion2(session,publicKey,privateKey);
                String typecanal="";
                String adresseIP="";
                String codecanal="";
                String passwordapp="";
                String time="";
                try {
                    typecanal=RSA.encryptRSAversion2(type_canal,publicKey,privateKey);
                    CodeTerminal=RSA.encryptRSAversion2(CodeTerminal,publicKey,privateKey);
                    adresseIP=RSA.encryptRSAversion2(ip,publicKey,privateKey);
                    RSA.encryptRSAversion2("",publicKey,privateKey);
                    codecanal=RSA.encryptRSAversion2(codeCanal,publicKey,privateKey);
                    passwordapp=RSA.encryptRSAversion2(password,publicKey,privateKey);
                    time=RSA.encryptRSAversion2(timestamp,publicKey,privateKey);
                } catch (Exception e) {
                    // On failure CodeTerminal is reset to "", so the header never carries the raw
                    // ANDROID_ID assigned above.
                    CodeTerminal="";
                    e.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codecanal);
                params.put("CodeAbonne", codeabonne);
                params.put("password", passwordapp);
                params.put("IDSession", idsession);
                params.put("AdresseIp", adresseIP);
                params.put("TypeCanal", typecanal);
                params.put("Parms", "");
                params.put("TimeStamp",time);
                params.put("CodeTerminal", CodeTerminal);
                return params;
            }


            // Same session check as the other JSON requests; it also logs all response headers.
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.i("rlml", "parseNetworkResponse: "+response.headers.toString());
                String etatSession = response.headers.get("EtatSession");
                String decode_etat = RSA.decryptRSAversion2(etatSession,privateKey);
                if(!decode_etat.matches("0"))
                {progressDialog.dismiss();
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


        // No retry policy is set here, so Volley's default retry policy applies instead of the
        // 50-second, no-retry policy of the other requests.
        requestqueue.add(request);
    }
}
