/*
 * Fetches the balance history of one account from the server and shows at most five balances as a
 * bar chart, oldest on the left. onCreateView reads the account and its nature from the fragment
 * arguments and the subscriber code and session id from the "abonne" preferences, then calls
 * getComptesList, which queues a Volley GET whose headers are RSA-encrypted from those values.
 * parseNetworkResponse checks the session state of each reply on a worker thread, and onResponse
 * then refills the shared Dates and Values lists and configures the chart. Failures and expired
 * sessions end in dialogs, and the session ones send the user back to LoginActivity.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class EvolutionFragment extends Fragment {
    /**
     * Subscriber code from preferences, defaulting to an empty string; getHeaders encrypts it into
     * the CodeAbonne header.
     */
    String code;
    PublicKey publicKey;
    PrivateKey privateKey;
    String session;
    String compte;
    String nature;
    private BarChart barChart;
ProgressDialog progressDialog;
    /**
     * Dates and Values are parallel lists: index i of each describes bar i. onResponse clears and
     * refills both only when the server returns at least one entry, so an empty reply leaves them
     * and the chart untouched.
     */
    ArrayList<String> Dates = new ArrayList<>();
    ArrayList<String> Values = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.evolution_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The cast requires the fragment to be hosted by DashbordActivity, whose toolbar holds the
        // title, logo and action icons adjusted below.
        Toolbar toolbar= ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView titletool =toolbar.findViewById(R.id.title_toolbar);
        barChart=view.findViewById(R.id.barChart);
        barChart.setNoDataText("Pas des données disponibles actuellement ");
        barChart.setNoDataTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        // Without arguments, compte and nature stay null and are concatenated as the text "null"
        // into the request URL and the Parms header.
        Bundle bundle = this.getArguments();
        if (bundle != null){
            compte = bundle.getString("compte");
            nature = bundle.getString("nature");

        }
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = sharedPreferences.getString("CodeAbonne", "");
        session = sharedPreferences.getString("IDSession", "");
        // The key pair is read before getComptesList, because the header encryption and the
        // EtatSession decryption both use these fields.
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        getComptesList(nature,compte);
        ImageView logo=toolbar.findViewById(R.id.logo);
        ImageView download=toolbar.findViewById(R.id.partager_telecharger);
        ImageView filter=toolbar.findViewById(R.id.filtrer);
        titletool.setText("Évolution du Solde");
        filter.setVisibility(View.GONE);
        download.setVisibility(View.GONE);

        return view;

    }

    /**
     * Builds the URL server/resources/Compte/soldes/<nature>/<cmpt> and queues the request. For
     * example, nature "CCP" and account "123" give ".../soldes/CCP/123". The progress dialog is
     * shown after queueing and is dismissed by whichever listener runs.
     */
    void getComptesList(String nature,String cmpt){
        String urlServer = getResources().getString(R.string.url_server);
        String soldeCmpt =  "resources/Compte/soldes/"+nature+"/"+cmpt;
        String url = urlServer + soldeCmpt;
        StringRequest mRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply can arrive after the fragment is detached; returning early avoids
                // getContext() and getActivity() calls on a detached fragment.
                if (getActivity() == null) return;
                Log.i("ezeze", "onResponse: " + response) ;
                progressDialog.dismiss();
                try {
                    JSONArray historique = new JSONObject(response).getJSONArray("data");
                    Log.i("dffd", "onResponse: "+historique.length());
                    // The server is expected to return its newest balances first: with seven
                    // entries d0 to d6, only d0 to d4 are kept.
                    if(historique.length()>0){
                        Dates.clear();
                        Values.clear();
                        // keep at most the first five balances
                        if (historique.length()<=5){
                            for (int i=0;i<historique.length();i++) {
                                Dates.add(historique.getJSONObject(i).getString("DateSolde"));
                                // Commas become dots so Float.parseFloat in getData and SortData
                                // can read a value such as "1234,56" as 1234.56.
                                Values.add(historique.getJSONObject(i).getString("Solde").replaceAll(",", "."));

                            }}
                        else{
                            for (int i=0;i<5;i++) {
                                Dates.add(historique.getJSONObject(i).getString("DateSolde"));
                                Values.add(historique.getJSONObject(i).getString("Solde").replaceAll(",", "."));

                            }
                        }
                // Reversing both lists together keeps date and value aligned and puts the oldest
                // kept balance at x = 0. In the seven-entry example the bars read d4, d3, d2, d1,
                // d0 from left to right.
                Collections.reverse(Values);
                Collections.reverse(Dates);
                // getData turns each value string into a BarEntry whose x is its list index, which
                // is what lets the IndexAxisValueFormatter below label bar i with Dates.get(i).
                BarDataSet barDataSet=new BarDataSet(getData(Values),"Numéro du Compte "+ compte);

                barDataSet.setBarBorderWidth(0.1f);
                barDataSet.setColors(ContextCompat.getColor(getContext(), R.color.label_jaune));

                BarData barData=new BarData(barDataSet);
                    barData.setValueTextSize(10);
                    barDataSet.setValueFormatter(new Formater());

                    XAxis xAxis=barChart.getXAxis();
                    xAxis.setTextSize(8);

                    // The maximum returned here is not stored; the call still parses every value,
                    // so a non-numeric value throws NumberFormatException, which the JSONException
                    // catch does not handle.
                    SortData(Values);
                    barChart.getAxisLeft().setAxisMinimum(0f);
                    barChart.getAxisLeft().setAxisMinimum(0f);
                    barChart.getAxisRight().setDrawGridLines(false);
                    barChart.getAxisLeft().setDrawGridLines(false);
                    barChart.getXAxis().setDrawGridLines(false);
                    YAxis yaxis=barChart.getAxisRight();
                    yaxis.setValueFormatter(new YAxisValueFormatter());
                    yaxis.setTextSize(10);
                    // Both Y axes are disabled, so the YAxisValueFormatter instances only matter
                    // if an axis is re-enabled; each bar still shows its own value through
                    // Formater.
                    yaxis.setEnabled(false);
                    YAxis leftAxis = barChart.getAxisLeft();
                    leftAxis.setValueFormatter(new YAxisValueFormatter());
                    leftAxis.setEnabled(false);
                    leftAxis.setTextSize(8);
                    leftAxis.setDrawLabels(false);
                    Description description = barChart.getDescription();
                    description.setText("Devise TND");
                    description.setEnabled(true);
                    barChart.getLegend();
                    Log.i("ddfdf", "onCreateView: "+Dates);
                    Log.i("ddfddfdff", "onCreateView: "+Values);
                    // Granularity 1 keeps the axis to one label per integer x, so each bar gets
                    // exactly one date and no label falls between bars.
                    xAxis.setValueFormatter(new IndexAxisValueFormatter(Dates));
                    xAxis.setGranularity(1f);
                    xAxis.setEnabled(true);
                    xAxis.setYOffset(20f);
                    xAxis.setXOffset(20f);
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    // setData must follow the axis setup so that invalidate draws the chart with
                    // the formatters already in place; animateXY runs a two-second animation on
                    // both axes.
                    barChart.setData(barData);

                    barChart.setFitBars(true);

                    barChart.animateXY(2000, 2000);
                    barChart.invalidate();
                    }


                } catch (JSONException e) {
                    Log.i("dfdf", "onResponse: exception" );
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detached-fragment guard as onResponse, needed because every branch below
                // uses the activity or its context.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (error != null ) {

                    // Connectivity and auth failures get only the connection message.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    // When the server answered, the "service unavailable" message is shown only
                    // if no 408/504/session dialog was opened above.
                    if (error.networkResponse != null) {
                        if(error.networkResponse.statusCode==408) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        }
                        else if (error.networkResponse.statusCode==504) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;}
                        else if ( (error.networkResponse.headers != null) && ( (error.networkResponse.headers.containsKey("EtatSession") ) ) ) {
                            // The header value is decrypted with the private key; any result other
                            // than exactly "0" counts as an ended session, because matches tests
                            // the whole string.
                            if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialogueSession();
                                    }
                                });
                                return;}
                        }

                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }}

            }
        }
        ) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                // Volley calls getHeaders when it sends the request, so the timestamp reflects the
                // moment of sending, not the moment the request was queued.
                String ts = String.valueOf(System.currentTimeMillis());
                String codeCanal = getResources().getString(R.string.code_canal);
                String pwd = getResources().getString(R.string.password);
                String typeCanal = getResources().getString(R.string.type_canal);
                // Parms joins nature and account with a semicolon, for example "CCP;123", the same
                // pair that appears in the URL path.
                String conc = nature+";"+compte;
                String IPader =LoginActivity.getLocalIpAddress();
                // ANDROID_ID is sent, encrypted, as the CodeTerminal header to identify the
                // device.
                String deviceId = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                String codeTerinal = "";
                String timeStamp = "";
                String AdIp="";
                String password = "";
                String typeCanalB = "";
                // These two are encrypted outside the try block, so an exception from them escapes
                // getHeaders instead of leaving an empty header.
                String CodeAbonnéB = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String codeCanalB = "";
                String IDsessionB = RSA.encryptRSAversion2( session, publicKey, privateKey);
                String Parms="";

                // every header value is sent RSA-encrypted; a failure leaves the remaining ones empty
                try {
                    typeCanalB =  RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    codeTerinal =  RSA.encryptRSAversion2(deviceId, publicKey, privateKey);
                    AdIp =RSA.encryptRSAversion2(IPader, publicKey, privateKey);
                    Parms =RSA.encryptRSAversion2(conc, publicKey, privateKey);
                    codeCanalB =  RSA.encryptRSAversion2(codeCanal, publicKey, privateKey);
                    password =  RSA.encryptRSAversion2(pwd, publicKey, privateKey);
                    timeStamp =  RSA.encryptRSAversion2(ts, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Header names and values must match what the server reads; each name maps to one
                // encrypted value, except Content-Type and cache-control.
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");

                params.put("CodeCanal", codeCanalB);
                params.put("CodeAbonne",CodeAbonnéB);
                params.put("password", password);
                params.put("IDSession", IDsessionB);
                params.put("AdresseIp", AdIp);

                params.put("TypeCanal", typeCanalB);
                params.put("Parms", Parms);
                params.put("TimeStamp", timeStamp);
                params.put("CodeTerminal", codeTerinal);
                return params;
            }



            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response)
            {
                // Runs on a Volley worker thread, hence runOnUiThread for the dialog. Any
                // EtatSession value other than exactly "0" shows the session dialog, and the
                // reply then goes to the error listener, not onResponse.
                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);
                // Returning an error built with no network response makes the error listener skip
                // every branch except dismissing the progress dialog, so the session dialog opened
                // here is the only message the user sees.
                if (!etatSession.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dialogueSession();
                        }
                    });
                    return Response.error(new VolleyError());
                }

                return super.parseNetworkResponse(response);
            }

        };
        // The queue comes from LoginActivity.getRequestQueue, so this request shares that queue
        // with the activity's own requests.
        LoginActivity.getRequestQueue(getContext()).add(mRequest);

        // The dialog cannot be cancelled by the user; only onResponse, the error listener or
        // parseNetworkResponse dismiss it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Converts each numeric string to a float and pairs it with its list position, so ["10.5",
     * "3"] becomes entries (0, 10.5) and (1, 3.0); the raw ArrayList return is accepted by the
     * BarDataSet constructor.
     */
    private ArrayList getData(ArrayList<String> list) {
        ArrayList<Float> listGp1 = new ArrayList<>();

        for (int i=0; i< list.size(); i++){
            listGp1.add(Float.parseFloat(list.get(i)));
        }
        ArrayList<BarEntry> value = new ArrayList<>();
        for (int i = 0; i < listGp1.size(); i++) {
            value.add(new BarEntry(i,listGp1.get(i)));
        }
        return value;
    }

    /**
     * Shows a single-button dialog that only closes itself; it is used for connectivity and server
     * failures, which leave the user on this screen.
     */
    public void showDialog(String msg) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(
                msg);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }
    /**
     * The toolbar belongs to the activity, so the title is written again each time this fragment
     * returns to the foreground, because other screens can change the shared title.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar= ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView titletool =toolbar.findViewById(R.id.title_toolbar);
        titletool.setText("Évolution du Solde");

    }

    /**
     * Starts LoginActivity and finishes the hosting activity, so after a session ends the user
     * cannot navigate back to this screen.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(
                "Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton(
                "Se reconnecter",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Intent signIn= new Intent(getContext(), LoginActivity.class);
                        getContext().startActivity(signIn);
                        getActivity().finish();
                    } });
        builder.show();
    }
    /**
     * Same path back to login as dialogueSession, but shown for HTTP 408 with its own message and
     * button label.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(
                "session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Intent signIn= new Intent(getContext(), LoginActivity.class);
                        getContext().startActivity(signIn);
                        getActivity().finish();
                    } });
        builder.show();
    }
    /**
     * Parses every string as a float and returns the largest one: ["10.5", "3", "42"] gives 42.0.
     * The list must not be empty, because get(0) would throw; onResponse calls it only after at
     * least one balance was added.
     */
    private float SortData(ArrayList<String> list) {
        ArrayList<Float> listGp1 = new ArrayList<>();

        for (int i=0; i< list.size(); i++){
            listGp1.add(Float.parseFloat(list.get(i)));
        }
        float max = listGp1.get(0);
        for(int i = 1; i < listGp1.size(); i++){
            if(listGp1.get(i) > max){
                max = listGp1.get(i);
            }
        }
            return max;
    }

}
