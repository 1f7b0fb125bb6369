/*
 * Loads the FAQ from the server with a single Volley GET and shows it as an expandable list of
 * questions, each opening to its answer. onCreateView reads the subscriber code and session ID
 * from the "abonne" preferences and takes the RSA key pair, then calls getData. getData queues the
 * request with headers passed through RSA.encryptRSAversion2 and shows a blocking progress dialog
 * until a callback dismisses it. A successful response fills questionsList and responsesHashMap
 * for the adapter. Errors, or a decrypted EtatSession header other than "0", lead to one of the
 * dialog methods, and two of those send the user to LoginActivity.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import model.FaqExpandableListAdapter;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class FaqFragment extends Fragment {

    ExpandableListView faqExpandableListView;
    FaqExpandableListAdapter faqExpandableListAdapter;
    /**
     * Group list for the adapter, in the order the server returns the questions.
     */
    List<String> questionsList;
    /**
     * Maps each question text to a one-element list holding its answer. If two questions have the
     * same text, both groups show the answer parsed last, because put overwrites the first.
     */
    HashMap<String, List<String>> responsesHashMap;
    ProgressDialog progressDialog;
    RequestQueue requestQueue;
    /**
     * Start empty and are replaced in onCreateView; missing preference keys also give empty
     * strings, which are still encrypted and sent.
     */
    String session, code;
    PrivateKey privateKey;
    PublicKey publicKey;

    /**
     * Index of the single expanded group, or -1 when none is open; setListener keeps at most one
     * group expanded.
     */
    private int previousGroup = -1;
    public FaqFragment() {
        // Required empty public constructor

        code = "";
        session ="";
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.faq_fragment, container, false);


        // The host must be DashbordActivity, or this cast throws ClassCastException.
        Toolbar myToolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        v.setBackground(getResources().getDrawable(R.drawable.img_4));

        TextView title = myToolbar.findViewById(R.id.title_toolbar);
        title.setText("FAQ");

        // The subscriber code and session read here are only used later, when getHeaders encrypts
        // them into the request headers.
        SharedPreferences preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = preferences.getString("CodeAbonne", "");
        session = preferences.getString("IDSession", "");
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        questionsList = new ArrayList<>();
        responsesHashMap = new HashMap<>();

        faqExpandableListView = v.findViewById(R.id.expandableListView);

        getData();
        setListener();
        return v;
    }

    private void setListener() {
        faqExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Example: group 2 is open (previousGroup = 2) and group 5 is tapped, so 5
                // expands, 2 collapses and previousGroup becomes 5. Tapping 5 again collapses it
                // and resets previousGroup to -1.
                if (faqExpandableListView.isGroupExpanded(groupPosition)) {
                    faqExpandableListView.collapseGroup(groupPosition);
                    previousGroup = -1;
                } else {
                    faqExpandableListView.expandGroup(groupPosition);
                    if (previousGroup != -1) {
                        faqExpandableListView.collapseGroup(previousGroup);
                    }
                    previousGroup = groupPosition;
                }
                // Returning true marks the click as handled, so the list's own expand/collapse
                // does not run on top of this one.
                return true;
            }
        });

    }

    void getData() {

        String url = getResources().getString(R.string.url_server) + "resources/Public/faq";

        Log.i("mldflm", "getExtrait : " + url);

        // Kept in a field so that onDestroyView can cancel its requests and stop it.
        requestQueue = Volley.newRequestQueue(getContext());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The fragment may have been detached while the request was in flight; without
                // this check, getResources and getContext would be used on a detached fragment.
                if (getActivity() == null) return;
                // display response
                Log.i("hgh", "onResponse: " + response.toString());

                progressDialog.dismiss();
                // An empty JSON object leaves the list without an adapter and shows no message.
                if (response.length() > 0 ){

                    try {

                        // A missing "FAQs" array, or an item without "question" or "reponse",
                        // throws JSONException. Items already parsed stay in the lists, but no
                        // adapter is set.
                        JSONArray jsonArray = response.getJSONArray("FAQs");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            List<String> reponse = new ArrayList<>();
                            questionsList.add(jsonArray.getJSONObject(i).getString("question"));
                            reponse.add(jsonArray.getJSONObject(i).getString("reponse"));
                            responsesHashMap.put(jsonArray.getJSONObject(i).getString("question") , reponse);
                        }

                        // The adapter is built only after the whole array is parsed, so the list
                        // shows every item at once.
                        faqExpandableListAdapter = new FaqExpandableListAdapter(getContext(),questionsList,responsesHashMap);
                        faqExpandableListView.setAdapter(faqExpandableListAdapter);
                        faqExpandableListAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        showDialog(getResources().getString(R.string.error));
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();

                String message = "";

                // Network and auth failures get the connection message. Every other error leaves
                // the message empty, and matches("") then sends it to the status and header checks
                // below.
                if (error instanceof NetworkError || error instanceof AuthFailureError)
                    message = "Vérifier votre connection internet !";

                else if (error instanceof NoConnectionError)
                    message = "Vérifier votre connection internet !";



                if ( message.matches("") ){

                    // errors such as timeouts carry no response
                    if (error.networkResponse == null) {
                        showDialog(getResources().getString(R.string.error));
                        return;
                    }

                    // The server's session state comes back encrypted; it is decrypted with the
                    // private key, and anything other than "0" is treated as an expired session.
                    String etatSession = error.networkResponse.headers.get("EtatSession");
                    String etatSessionInterface = RSA.decryptRSAversion2(etatSession,privateKey);

                    if (etatSessionInterface != null && !etatSessionInterface.matches("0")) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                dialogueSession();
                            }
                        });

                    } else {
                        int statusCode = error.networkResponse.statusCode;
                        // A 408 leads to the login screen through dialogueTimeout, a 504 leaves
                        // this screen through showDialogBack, and any other status only shows the
                        // generic error.
                        if (statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueTimeout();
                                }
                            });

                        } else if (statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    showDialogBack(getResources().getString(R.string.error));
                                }
                            });

                        } else {
                            showDialog(getResources().getString(R.string.error));
                        }
                    }
                }else {
                    showDialog(message);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each value except Content-Type, cache-control and Parms passes through
                // RSA.encryptRSAversion2; Parms is sent as a plain empty string.
                Map<String, String> headerParams = new HashMap<>();

                // Milliseconds since the epoch as a decimal string; converting milliseconds to
                // milliseconds leaves the value unchanged.
                String time = String.valueOf(TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis()));
                String parms = "";
                String codeCanal = getResources().getString(R.string.code_canal);
                String passwordapi = getResources().getString(R.string.password);
                String typenCanal = getResources().getString(R.string.type_canal);
                // The device's ANDROID_ID is sent, encrypted, as the terminal code.
                String CodeTerminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // These two calls sit outside the try, so an exception here escapes getHeaders
                // instead of being caught below.
                String codeAbonne = RSA.encryptRSAversion2(code,publicKey,privateKey);
                String session = RSA.encryptRSAversion2(FaqFragment.this.session,publicKey,privateKey);
                String timeStamp ="";
                String password="";
                String codeTerminal="";
                String canal="";
                String typeCanal ="";


                // If one call here throws, it and the calls after it keep their empty strings, and
                // the headers are still sent with those empty values.
                try {

                    typeCanal= RSA.encryptRSAversion2(typenCanal,publicKey,privateKey);
                    codeTerminal =RSA.encryptRSAversion2(CodeTerminal,publicKey,privateKey);
                    RSA.encryptRSAversion2(parms,publicKey,privateKey);
                    canal= RSA.encryptRSAversion2(codeCanal,publicKey,privateKey);
                    password=RSA.encryptRSAversion2(passwordapi,publicKey,privateKey);
                    timeStamp = RSA.encryptRSAversion2(time,publicKey,privateKey);

                }catch (Exception e){
                    e.printStackTrace();
                }

                headerParams.put("Content-Type", "application/json");
                headerParams.put("cache-control", "no-cache");
                headerParams.put("CodeCanal", canal);
                headerParams.put("CodeAbonne",codeAbonne);
                headerParams.put("password",password);
                headerParams.put("IDSession",session);
                headerParams.put("TypeCanal",typeCanal);
                headerParams.put("Parms",parms);
                headerParams.put("TimeStamp",timeStamp);
                headerParams.put("CodeTerminal",codeTerminal);

                return headerParams;
            }

            @Override
            protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread for responses that count as successful, so the
                // session dialog is posted to the UI thread. The body is still parsed and passed
                // to onResponse afterwards.
                String etatSession = response.headers.get("EtatSession");
                String etatSessionInterface = RSA.decryptRSAversion2(etatSession,privateKey);

                if (!etatSessionInterface.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dialogueSession();
                        }
                    });
                }
                return super.parseNetworkResponse(response);
            }
        };

        // The timeout is 50 s with no retries, so a single attempt is made.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);

        // Not cancelable, so the screen stays blocked until a callback or onDestroyView dismisses
        // it.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * OK opens LoginActivity and finishes the host activity, so pressing back does not return to
     * the dashboard.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();
    }

    /**
     * Used for a 504: OK runs the host's back handling, so the user leaves this screen.
     */
    public void showDialogBack(final String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getActivity().onBackPressed();
            }
        });
        builder.show();
    }

    /**
     * Used for a 408; like dialogueSession, OK goes to LoginActivity and finishes the host, but
     * with a different message.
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
        builder.show();
    }

    /**
     * OK only closes the dialog, and the user stays on this screen with whatever was loaded.
     */
    public void showDialog(String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }


    @Override
    public void onDestroyView() {
        // The filter accepts every request, so all pending requests are cancelled and none of
        // their listeners are delivered after the view is gone. Stopping the queue ends its
        // threads, and dismissing the dialog keeps its window from outliving the view.
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Sets the toolbar title again each time the fragment resumes, for example after returning
     * from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        Toolbar myToolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        TextView title = myToolbar.findViewById(R.id.title_toolbar);
        title.setText("FAQ");
    }
}
