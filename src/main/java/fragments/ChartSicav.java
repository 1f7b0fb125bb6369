/*
 * Loads a series of net asset values from the server and draws it as a line chart. onCreateView
 * reads the subscriber code and session ID from the "abonne" preferences and loads both RSA keys,
 * then calls getComptesList, which queues one Volley GET with RSA-encrypted headers and shows a
 * blocking progress dialog. On the worker thread, parseNetworkResponse decrypts the EtatSession
 * header and turns any value other than "0" into an error after posting the session dialog.
 * onResponse turns the "listvl" rows into chart points and a legend label built from the first and
 * last dates. The error listener picks a connection, timeout, session or unavailable-service
 * dialog.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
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

/**
 * Shows the value history chart inside DashbordActivity; every server call and dialog here needs
 * the fragment to be attached, so each callback checks getActivity() first.
 */
public class ChartSicav extends Fragment {

    LineChart lineChart;
    LineData lineData;
    LineDataSet lineDataSet;
    /**
     * Points of the latest response; each response clears them, then every parsed row appends one
     * Entry.
     */
    ArrayList Values = new ArrayList();
    /**
     * Joined with nature as "nature;compte" and sent encrypted in the Parms header.
     */
    String compte;
    String nature;
    String code;
    /**
     * Sent encrypted in the IDSession header; an empty string when the preference is missing.
     */
    String session;
    PublicKey publicKey;
    PrivateKey privateKey;
    /**
     * Created after the request is queued and dismissed by whichever callback handles the reply.
     */
    ProgressDialog progressDialog;
    /**
     * Date of the first row of the latest reply; stays at its previous value, empty at first, when
     * a reply has no rows.
     */
    String periodStart="";
    /**
     * Date of the last row; with a single row it equals periodStart because both tests match at
     * index 0.
     */
    String periodEnd="";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chart_sicav_fragment, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));

        // The host activity must be a DashbordActivity, otherwise this cast throws.
        TextView toolbar_title = ((Toolbar) ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord)).findViewById(R.id.title_toolbar);

         lineChart = v.findViewById(R.id.lineChart);
        // Shown by the chart until setData is called in onResponse, and also for an empty reply.
        lineChart.setNoDataText("Pas des données disponibles actuellement ");
        lineChart.setNoDataTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
        // Missing keys fall back to empty strings, which are still encrypted and sent as headers.
        SharedPreferences sp = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = sp.getString("CodeAbonne", "");
        session = sp.getString("IDSession", "");
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();

        // The title set right after this is replaced by onResume, which runs once the view is
        // created.
        getComptesList();
        toolbar_title.setText("Évolution VL");

        return v;
    }

    void getComptesList() {
        String url = getResources().getString(R.string.url_server) + "resources/Placement/listeVLSicav";


        // Each call builds its own queue, and every callback stops it once the single request is
        // done.
        final RequestQueue requestQueue = Volley.newRequestQueue(getContext());

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply that arrives after the fragment has been detached only stops the
                        // queue, so no dialog or chart is touched without a context.
                        if (getActivity() == null) { requestQueue.stop(); return; }
                        Log.i("ezeze", "onResponse: " + response);
                        // Dismissed before parsing, so a parse failure below still removes the
                        // loading dialog.
                        progressDialog.dismiss();
                        requestQueue.stop();


                        try {
                            JSONObject json_resp = new JSONObject(response);
                            JSONArray array_resp = json_resp.getJSONArray("listvl");
                            // X coordinate of the next point; it does not come from the row's
                            // date.
                            int x=0;
                            // Clearing first keeps a second reply from appending to the points of
                            // the first.
                            Values.clear();

                            // For three rows the points land at x 0, 2 and 4, periodStart comes
                            // from row 0 and periodEnd from row 2; an empty array adds no points
                            // and keeps the old period strings.
                            for (int i = 0; i < array_resp.length();i++) {
                                JSONObject jsonObject = array_resp.getJSONObject(i);
                                if (i==0){periodStart=jsonObject.getString("VLDate");}
                                if(i==array_resp.length()-1){
                                    periodEnd=jsonObject.getString("VLDate");
                                }

                                // points are spaced two units apart on the X axis
                                Values.add(new Entry(Float.valueOf(x),Float.valueOf(jsonObject.getString("VLAmount"))));
                               x=x+2;
                            }

                            // Used as the only legend label, for example "Periode " followed by
                            // the first date, a dash and the last date.
                            String labelString="Periode "+periodStart +"-"+periodEnd;

                            // The label is left empty because setCustom below replaces the
                            // generated legend entries.
                            lineDataSet = new LineDataSet(Values, "");
                            lineData = new LineData(lineDataSet);
                            lineChart.setData(lineData);
                            lineChart.setDrawBorders(true);
                            lineChart.setBorderWidth(0.5f);
                            lineChart.setDrawGridBackground(true);
                            // MPAndroidChart applies this range from the loaded data, so it comes
                            // after setData; with points two units apart, at most six of them (x 0
                            // to 10) fit before the user scrolls.
                            lineChart.setVisibleXRange(0 ,10);

                            // Holds a color resource ID, not a color value; setColors with a
                            // Context resolves it further down.
                            int[] colors = {R.color.colorPrimary};
                            LegendEntry legendEntries[]=new LegendEntry[1];
                            Legend legend = lineChart.getLegend();
                            legend.setEnabled(true);



                            legend.setForm(Legend.LegendForm.SQUARE);

                            LegendEntry legendEntry = new LegendEntry();
                            legendEntry.formColor=getResources().getColor(R.color.colorPrimary);
                            legendEntry.label=labelString;
                                legendEntries[0]=legendEntry;

                            // The single custom entry carries the period label in the primary
                            // color in place of the data set's own legend item.
                            legend.setCustom(legendEntries);
                            lineDataSet.setColors(colors, getContext());
                            lineDataSet.setValueTextColor(Color.BLACK);
                            lineDataSet.setDrawCircles(true);
                            lineDataSet.setCircleRadius(7.0f);
                            lineDataSet.setCircleHoleRadius(6.0f);
                            lineDataSet.setValueTextSize(14f);
                            lineChart.setTouchEnabled(true);
                            lineChart.setPinchZoom(true);
                            Description description = new Description();
                            description.setText("TANITSICAV");
                            description.setTextSize(10f);
                            lineChart.setDescription(description);

                            // Redraws the chart with the new data and styling.
                            lineChart.invalidate();






                        } catch (JSONException e) {
                            // Malformed JSON or a missing "listvl", "VLDate" or "VLAmount" key
                            // only logs; the chart keeps whatever it showed before.
                            Log.i("dfdf", "onResponse: exception");
                        }

                    }

                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) { requestQueue.stop(); return; }
                progressDialog.dismiss();
                requestQueue.stop();
                // Connection-type errors show only the connection dialog and skip the status
                // checks below.
                if (error != null) {
                    // AuthFailureError is grouped with the connection errors and gets the same
                    // connection message.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    NetworkResponse networkResponse = error.networkResponse;
                    // A VolleyError without a response, such as the bare one returned by
                    // parseNetworkResponse, reaches the end of this method with no further dialog.
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        // HTTP 408 leads to the timeout dialog and 504 to the session-expired
                        // dialog; both end by opening the login screen.
                        if (statusCode==408){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueTimeout();
                                }
                            });
                            return;
                        }
                        else if (statusCode==504){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueSession();
                                }
                            });
                            return;
                        }
                        else if (networkResponse.headers != null) {
                            if (networkResponse.headers.containsKey("EtatSession")) {
                                // The header is decrypted with the private key; only a value that
                                // is exactly "0" lets the error fall through to the generic
                                // message.
                                String etat_session = RSA.decryptRSAversion2(networkResponse.headers.get("EtatSession"), privateKey);

                                if (!etat_session.matches("0")) {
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

                        // Every other error that carries a response ends with this message.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                // Each value starts as an empty string, so if one encryption in the try block
                // throws, it and the ones after it are sent as empty headers.
                String encrypted_password="";
                String encrypted_time_satmp="";
                Map<String, String> headers = new HashMap<String, String>();
                // Milliseconds since the epoch, taken fresh each time Volley asks for the headers.
                String time_stamp = String.valueOf(System.currentTimeMillis());
                String code_canal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String type_canal = getResources().getString(R.string.type_canal);
                String params =nature + ";" + compte;
                String encrypted_ip="";
                String encrypted_code="";
                String encrypted_code_terminal="";
                String encrypted_code_canal="";
                String my_ip_address= LoginActivity.getLocalIpAddress();
                String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                // The subscriber code and session are encrypted outside the try block, so an
                // exception here is thrown out of getHeaders.
                encrypted_code = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String encrypted_session = RSA.encryptRSAversion2(session, publicKey, privateKey);
                String encrypted_type_canal="";
                String encrypted_params="";

                try {

                    encrypted_type_canal = RSA.encryptRSAversion2(type_canal, publicKey, privateKey);
                    encrypted_code_terminal=RSA.encryptRSAversion2(android_id, publicKey, privateKey);
                    encrypted_ip = RSA.encryptRSAversion2(my_ip_address, publicKey, privateKey);
                    encrypted_params=RSA.encryptRSAversion2(params, publicKey, privateKey);
                    encrypted_code_canal=RSA.encryptRSAversion2(code_canal, publicKey, privateKey);
                    encrypted_password= RSA.encryptRSAversion2(password, publicKey, privateKey);
                    encrypted_time_satmp= RSA.encryptRSAversion2(time_stamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every header value except the two plain ones below is RSA-encrypted text.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", encrypted_code_canal);
                headers.put("CodeAbonne", encrypted_code);
                headers.put("password", encrypted_password);
                headers.put("IDSession", encrypted_session);
                headers.put("AdresseIp", encrypted_ip);
                headers.put("TypeCanal", encrypted_type_canal);
                headers.put("Parms", encrypted_params);
                headers.put("TimeStamp", encrypted_time_satmp);
                headers.put("CodeTerminal", encrypted_code_terminal);
                return headers;
            }


            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's worker thread, so the dialog is posted with runOnUiThread; the
                // reply must carry an EtatSession header.
                String etat_session = RSA.decryptRSAversion2(response.headers.get("EtatSession"),privateKey);


                // matches("0") tests the whole string, so "00" or an empty result also counts as
                // an expired session.
                if (!etat_session.matches("0")) {
                    progressDialog.dismiss();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    // Returning an error sends the reply to onErrorResponse, where the missing
                    // networkResponse stops any second dialog.
                    return Response.error(new VolleyError());

                }

                // Once the session dialog has been posted, the reply goes to the error listener
                // instead of onResponse.
                return super.parseNetworkResponse(response);
            }
        };
        // The progress dialog is built only after the request has been queued.
        requestQueue.add(stringRequest);

        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading)); // Setting Message
        // Not cancelable, so it stays until one of the listeners dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show(); // Display Progress Dialog

    }
    /**
     * Plain one-button message; OK only closes the dialog.
     */
    public void showDialog(String s) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(s);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }});
        builder.show();

    }
    /**
     * Runs after onCreateView and again on every resume, so this longer title is the one that
     * stays on the toolbar.
     */
    @Override
    public void onResume() {

        super.onResume();

        // change title toolbar
        TextView toolbar_title = ((Toolbar) ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord)).findViewById(R.id.title_toolbar);
        toolbar_title.setText("Évolution VL SICAV TANIT");
    }

    /**
     * Sends the user to LoginActivity and finishes the host activity, so back does not return to
     * this chart.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();

    }
    /**
     * Same result as dialogueSession, reached only from an HTTP 408 reply, with its own message
     * and an OK button.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());

        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(i);
                getActivity().finish();
            }
        });
        builder.show();
    }
}
