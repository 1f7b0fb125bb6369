/*
 * Builds an appointment-booking form: a calendar whose marked days come from the server, four
 * hint-first spinners (hour, governorate, post office, contact means), a pseudo field and a save
 * button. onCreateView fills the fixed lists, wires the listeners and calls getData. The getData
 * reply marks days on the calendar and stores each day's hour string in eventsArrayList, and
 * tapping a marked day copies that day's hours into the hour spinner. Choosing a governorate calls
 * getBureau, which refills the office spinner. The choices are kept in string fields, and save
 * checks them before passing them in a Bundle to ResumeFragment; both requests share one
 * RequestQueue, the progressDialog field and the same encrypted-header and session checks.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;
import com.badoualy.stepperindicator.StepperIndicator;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import model.Places;
import model.Rendezvous;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * Must be hosted by DashbordActivity, because onCreateView and onResume cast the activity to that
 * type to reach its toolbar.
 */
public class RdvFragment extends Fragment {

    /**
     * Its events are set from the getData reply, and its day clicks drive what the hour spinner
     * offers.
     */
    CalendarView eventsCalendar;
    Spinner heuresSpinner,bureauSpinner,typeSpinner,gouverneratSpinner;
    /**
     * Backing lists for the four spinners. Each keeps a disabled hint item at index 0. The
     * adapters wrap these same list objects, so the code changes the list and then calls
     * notifyDataSetChanged instead of building a new adapter.
     */
    List<Places> heureList,bureauList,typeList,gouverneratList;
    Button save;
    /**
     * Reassigned by every getData and getBureau call; each response handler dismisses whichever
     * dialog the field refers to when the handler runs.
     */
    ProgressDialog progressDialog;

    EditText pseudo,daterdv;
    /**
     * Current selections. An empty string means nothing has been chosen yet, and the save handler
     * tests exactly that; gouverneratcode holds the code paired with the chosen governorate and is
     * passed to getBureau.
     */
    String heure="",bureau="",type="",gouvernerat="",gouverneratcode="";
    StepperIndicator indicator;
    /**
     * Subscriber code and session id read from shared preferences in onCreateView, then encrypted
     * into the headers of every request.
     */
    String code,session;
    /**
     * Used with privateKey to encrypt each header value and to decrypt the EtatSession header that
     * comes back with replies.
     */
    PublicKey publicKey;

    /**
     * One Rendezvous per server entry, holding a yyyy-MM-dd date and an asterisk-separated hour
     * string. getData only appends to this list, and nothing in this class clears it.
     */
    ArrayList<Rendezvous> eventsArrayList = new ArrayList<>();
    PrivateKey privateKey;
    private RequestQueue requestQueue;
    /**
     * Contact means for the type spinner; each string serves as both id and title of its item.
     */
    String[]moyen={"Skype","Teams","Zoom","Google Meet"};
    /**
     * Index-aligned with codegovs: both arrays have 24 entries, and the name at index i is shown
     * at spinner position i+1 with codegovs[i] as its id, so the two arrays must keep the same
     * length and order.
     */
    String[]govs={"TUNIS","ARIANA","MANNOUBA","BEN AROUS","BIZERTE","ZAGHOUAN","NABEUL","SOUSSE","MONASTIR","MAHDIA","SFAX","KAIROUAN","KASSERINE","GAFSA","SIDI BOUZID","TOZEUR","GABES","KEBILI","MEDENIN","TATAOUINE","KEF","BEJA","JENDOUBA","SILIANA"};
    String[]codegovs={"1601","1602","1603","1604","1605","1606","1607","1608","1609","1610","1611","1612","1613","1614","1615","1616","1617","1618","1619","1620","1621","1622","1623","1624"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View view = inflater.inflate(R.layout.rdv_fragment, container, false);

        view.setBackground(getResources().getDrawable(R.drawable.img_4));


        // The screen title lives in the hosting activity's toolbar, not in this fragment's layout,
        // so it is found through the activity.
        Toolbar toolbar =  ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Prise de RDV");
        daterdv = view.findViewById(R.id.date);
        pseudo = view.findViewById(R.id.pseudo);
        // Preferences file opened in mode 0 (private). A missing key yields an empty string, which
        // is still encrypted and sent in the headers.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                "abonne", 0);
        code = sharedPreferences.getString("CodeAbonne", "");
        session = sharedPreferences.getString("IDSession", "");
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        save = view.findViewById(R.id.save);

        Date currentTime = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        java.util.Date date = calendar.getTime();
        // This sets the default locale for the whole process, not just this screen, so every later
        // default-locale formatting in the app is affected.
        Locale.setDefault(Locale.FRANCE);

        heureList = new ArrayList<>();
        bureauList = new ArrayList<>();
        typeList = new ArrayList<>();
        // The lists are created before the adapters below so each adapter can wrap the exact
        // instance that later code edits.
        gouverneratList = new ArrayList<>();

        gouverneratSpinner = view.findViewById(R.id.gouvernerat);
        heuresSpinner = view.findViewById(R.id.heure);
        bureauSpinner = view.findViewById(R.id.bureau);
        typeSpinner = view.findViewById(R.id.type);
        eventsCalendar = view.findViewById(R.id.eventsCalendar);
        // The arguments bundle is reused: the save handler writes the form values into it and
        // hands this same bundle to ResumeFragment, so save needs the fragment to have been given
        // arguments.
        Bundle extraS = getArguments();

        // Called before the hint items and adapters exist. The reply is still handled in time
        // because Volley delivers it on the main thread, and the main thread is busy until
        // onCreateView returns.
        getData();
        eventsCalendar.setOnDayClickListener(new OnDayClickListener() {
            @Override
            public void onDayClick(EventDay eventDay) {
                Locale locale = new Locale("fr");
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",locale);

                // The check runs on the main thread 300 ms after the click and reads the
                // calendar's first selected day at that moment.
                Handler handler=new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean finded =false;
                        Calendar firstSelectedDate=eventsCalendar.getFirstSelectedDate();

                        final String outputDate= sdf.format(firstSelectedDate.getTime()).toString();
                        final String clickedDate= sdf.format(eventDay.getCalendar().getTime()).toString();
                        Log.i("*g*g","ffgf "+eventsArrayList.size());
                        // Continues only when the selected day and the clicked day format to the
                        // same yyyy-MM-dd string; otherwise nothing changes. matches treats
                        // clickedDate as a regex, which for a string of digits and hyphens amounts
                        // to plain equality.
                        if(outputDate.matches(clickedDate))
                        {
                            // The loop does not stop at the first match. If two entries share a
                            // date, each match clears and rebuilds heureList, so the hours of the
                            // last such entry are the ones that remain.
                            for(int i=0;i<eventsArrayList.size();i++){
                                Log.i("*g*gfdfd","ffgf "+sdf.format(firstSelectedDate.getTime())+eventsArrayList.get(i).getDate());
                                if(eventsArrayList.get(i).getDate().matches(sdf.format(firstSelectedDate.getTime()))){
                                    Log.i("success","success");
                                    progressDialog.show();

                                    finded=true;
                                    // Clearing heure keeps an hour picked for an earlier day from
                                    // being submitted with the new date.
                                    heure="";
                                    heureList.clear();
                                    heureList.add(0,new Places("0",
                                            "Heure de RDV"));
                                    // Moves the spinner back to the hint. The selection listener
                                    // ignores position 0, so heure has to be reset explicitly just
                                    // above.
                                    heuresSpinner.setSelection(0);
                                    daterdv.setText(eventsArrayList.get(i).getDate());
                                    // The split is on a literal asterisk. For example,
                                    // "09:00*10:30" gives two items at positions 1 and 2 behind
                                    // the hint, each with the hour as both id and title; a string
                                    // with no asterisk gives a single item.
                                    String[]hours=eventsArrayList.get(i).getHeures().split("\\*");
                                    for(int h=0;h<hours.length;h++){
                                        heureList.add(h+1,new Places(hours[h],
                                                hours[h]));
                                    }
                                    ((ArrayAdapter<?>) heuresSpinner.getAdapter()).notifyDataSetChanged();
                                    progressDialog.dismiss();
                                }
                            }
                            // A selected day with no server entry empties the date field and
                            // leaves only the hint item. Save's first check then blocks submission
                            // until a marked day is chosen.
                            if(!finded){
                                Log.i("not","not 2");
                                daterdv.setText("");
                                heureList.clear();
                                heureList.add(0,new Places("0",
                                        "Heure de RDV"));
                                ((ArrayAdapter<?>) heuresSpinner.getAdapter()).notifyDataSetChanged();
                                heuresSpinner.setSelection(0);
                            }

                        }

                    }
                },300);
            }
        });
        // Seeds each list with its hint at index 0 (id "0"). The adapters below gray this item out
        // and disable it.
        heureList.add(0,new Places("0",
                "Heure de RDV"));

        bureauList.add(0,new Places("0",
                "Bureau du poste de contact"));
        gouverneratList.add(0,new Places("0",
                "Gouvernerat de Bureau de contact "));
        // Fills positions 1 to 24. For example, i = 0 adds id codegovs[0] with title govs[0] at
        // position 1, and i = 23 lands at position 24.
        for(int i=0;i<govs.length;i++){
            gouverneratList.add(i+1,new Places(codegovs[i],
                    govs[i]));
        }
        // The contact-means hint comes first, then the four entries of moyen at positions 1 to 4.
        typeList.add(0,new Places("0",
                "Moyen de contact"));
        for(int i=0;i<moyen.length;i++){
            typeList.add(i+1,new Places(moyen[i],
                    moyen[i]));
        }

        indicator= view.findViewById(R.id.indicator);
        // Marks step 4 on an indicator configured for 5 steps.
        indicator.setStepCount(5);
        indicator.setCurrentStep(4);

        // Hour adapter over heureList. Position 0 is drawn gray in the drop-down and reported as
        // disabled so the user can't pick it; every other row is black.
        ArrayAdapter<Places>adapterheure=new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, heureList){
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the text color of first item to gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    // Set the item text color default
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be used for hint
                    return false;
                } else {
                    return true;
                }
            }
        };
        adapterheure.setDropDownViewResource(R.layout.spinner_item);
        heuresSpinner.setAdapter(adapterheure);
        // Stores the title of the chosen hour in heure. The selected view is painted gray first
        // and turns black only for a real item, so a collapsed spinner resting on the hint shows
        // gray. Selecting position 0 leaves heure unchanged, which is why the code that resets the
        // spinner clears heure itself.
        heuresSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


                Places selectedPlace = (Places) adapterView.getItemAtPosition(i);
                String idv=selectedPlace.getId();// The list of actual values and the spinner list will be same so the position will be same. So we can get the id from the list with the position.
                String namev=selectedPlace.getTitle();
                int selectedPosition = adapterView.getSelectedItemPosition();
                ((TextView) heuresSpinner.getSelectedView()).setTextColor(Color.GRAY);;
                if(i>0){
                    ((TextView) heuresSpinner.getSelectedView()).setTextColor(Color.BLACK);;
                    heure = namev;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Governorate adapter with the same hint rules as the hour adapter: position 0 is gray and
        // disabled.
        ArrayAdapter<Places>adaptergouvernerat=new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, gouverneratList){
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the text color of first item to gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    // Set the item text color default
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be used for hint
                    return false;
                } else {
                    return true;
                }
            }
        };
        adaptergouvernerat.setDropDownViewResource(R.layout.spinner_item);
        gouverneratSpinner.setAdapter(adaptergouvernerat);
        // Choosing a real governorate records its name and code, drops any office already chosen,
        // resets the office spinner to its hint, and requests the offices for the new code.
        gouverneratSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


                Places selectedPlace = (Places) adapterView.getItemAtPosition(i);
                String idv=selectedPlace.getId();// The list of actual values and the spinner list will be same so the position will be same. So we can get the id from the list with the position.
                String namev=selectedPlace.getTitle();
                int selectedPosition = adapterView.getSelectedItemPosition();
                ((TextView) gouverneratSpinner.getSelectedView()).setTextColor(Color.GRAY);;
                if(i>0){
                    ((TextView) gouverneratSpinner.getSelectedView()).setTextColor(Color.BLACK);;
                    gouvernerat = namev;
                    gouverneratcode=idv;
                    // bureau is cleared before the new office list arrives, so an office from the
                    // previous governorate can't be submitted.
                    bureau = "";
                    bureauSpinner.setSelection(0);
                    // Every real governorate selection sends a new request, and the office list is
                    // rebuilt only in getBureau's response.
                    getBureau(gouverneratcode);

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Office adapter over bureauList. The list holds only the hint until getBureau fills it,
        // so no office can be chosen before a governorate is.
        ArrayAdapter<Places>adapterbureau=new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, bureauList){
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the text color of first item to gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    // Set the item text color default
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be used for hint
                    return false;
                } else {
                    return true;
                }
            }
        };
        adapterbureau.setDropDownViewResource(R.layout.spinner_item);
        bureauSpinner.setAdapter(adapterbureau);
        // Office titles are "code name" strings built in getBureau, and bureau stores that whole
        // string.
        bureauSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


                Places selectedPlace = (Places) adapterView.getItemAtPosition(i);
                String idv=selectedPlace.getId();// The list of actual values and the spinner list will be same so the position will be same. So we can get the id from the list with the position.
                String namev=selectedPlace.getTitle();
                int selectedPosition = adapterView.getSelectedItemPosition();
                ((TextView) bureauSpinner.getSelectedView()).setTextColor(Color.GRAY);;
                if(i>0){
                    ((TextView) bureauSpinner.getSelectedView()).setTextColor(Color.BLACK);;
                    bureau = namev;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Contact-means adapter with the same gray, disabled hint at position 0.
        ArrayAdapter<Places>adaptertype=new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, typeList){
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the text color of first item to gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    // Set the item text color default
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be used for hint
                    return false;
                } else {
                    return true;
                }
            }
        };
        adaptertype.setDropDownViewResource(R.layout.spinner_item);
        typeSpinner.setAdapter(adaptertype);
        // Stores the chosen contact means in type, and ignores the hint position as the other
        // listeners do.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


                Places selectedPlace = (Places) adapterView.getItemAtPosition(i);
                String typee=selectedPlace.getTitle();

               int selectedPosition = adapterView.getSelectedItemPosition();
                ((TextView) typeSpinner.getSelectedView()).setTextColor(Color.GRAY);;
                if(i>0){
                    ((TextView) typeSpinner.getSelectedView()).setTextColor(Color.BLACK);;
                    type = typee;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Checks date, hour, office, contact means and pseudo in that order, showing the same
        // "required" message for the first empty one. gouvernerat has no check of its own, but
        // bureau can only be non-empty after a governorate has loaded offices.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               // matches("") is true only for an empty string, so a field holding only spaces
               // passes this check.
               if(daterdv.getText().toString().matches("")){
                   showDialog(getResources().getString(R.string.required));
               }
               else if (heure.matches("")){
                   showDialog(getResources().getString(R.string.required));
               }
               else if (bureau.matches("")){
                   showDialog(getResources().getString(R.string.required));
               }
               else if (type.matches("")){
                   showDialog(getResources().getString(R.string.required));
               }
               else if (pseudo.getText().toString().matches("")){
                   showDialog(getResources().getString(R.string.required));
               }
               else{
                   // When every check passes, the values go into the reused arguments bundle under
                   // the keys shown, and ResumeFragment receives that bundle.
                   Fragment someFragment = new ResumeFragment();
                   extraS.putString("pseudo", pseudo.getText().toString());
                   extraS.putString("daterdv", daterdv.getText().toString());
                   extraS.putString("heure", heure);
                   extraS.putString("bureau", bureau);
                   extraS.putString("type", type);
                   extraS.putString("gouvernerat", gouvernerat);
                   someFragment.setArguments(extraS);
                   // The summary is added over this fragment in fragment_container with tag "Back"
                   // and back-stack name "home". This fragment is not removed, and pressing back
                   // pops the summary off.
                   FragmentTransaction transaction = getFragmentManager().beginTransaction();
                   // Add this fragment to the fragment_container view,
                   // and add the transaction to the back stack so the user can navigate back
                   transaction.add(R.id.fragment_container, someFragment,"Back");
                   transaction.addToBackStack("home");
                   // Commit the transaction
                   transaction.commit();
               }

            }
        });

        return view;

    }
    /**
     * One-button message dialog used for validation and error messages; OK only cancels it.
     */
    public void showDialog(String messageAshow) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(messageAshow);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * The title belongs to the activity's toolbar, so it is set again each time this fragment
     * resumes, as well as in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();

        Toolbar toolbar =  ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Prise de RDV");
    }

    /**
     * Stops the shared queue and drops it, so a later getData or getBureau call would build a
     * fresh queue. The getActivity() null checks in the handlers cover replies that arrive after
     * the fragment has detached.
     */
    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }


    /**
     * Shown for a 504 status or when the decrypted EtatSession header is not "0". OK opens
     * LoginActivity and finishes the hosting activity.
     */
    public void dialogueSession(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expiré");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();
    }
    /**
     * Shown for a 408 status. OK follows the same path as dialogueSession: it opens LoginActivity
     * and finishes the hosting activity.
     */
    public void dialogueTimeout(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();
    }
    /**
     * GETs the available appointment days. On success, each date in the "DateRendezVous" array is
     * marked on the calendar and stored with its hour string in eventsArrayList. A reply without
     * that array, or with missing fields, lands in the JSONException branch and shows the generic
     * error.
     */
    public void getData() {

        String url = getResources().getString(R.string.url_server) +
                "resources/Client/rendezvous";


        final RequestQueue queue;
        // The fragment's one request queue, shared with getBureau and stopped in onDestroy.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        queue = requestQueue;

        // The body is null because this is a GET; all parameters travel in the headers built by
        // getHeaders below.
        JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.GET, url,
                null,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply that arrives after the fragment has detached is dropped before
                        // it touches any view or resource.
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        Log.i("dffd", "onResponse: " + response);
                        try {
                            List<EventDay>eventsList=new ArrayList<>();
                            // Each element must carry string fields dateRDV in yyyy-MM-dd form and
                            // heuresDRV in the asterisk-separated form that the day-click handler
                            // splits.
                            for (int j=0;j<response.getJSONArray("DateRendezVous").length();j++) {
                                Log.i("dfdf", "onResponse: in array");
                                eventsArrayList.add(new Rendezvous(response.getJSONArray("DateRendezVous").getJSONObject(j).getString("dateRDV"),
                                        response.getJSONArray("DateRendezVous").getJSONObject(j).getString("heuresDRV")));
                                Calendar calendar=Calendar.getInstance();
                                // The date is split on hyphens into year, month and day. Calendar
                                // months start at zero, so the month part is reduced by one; for
                                // example, a month part of "05" parses to 5 and becomes index 4.
                                // The time-of-day fields keep the values from getInstance.
                                calendar.set(Integer.parseInt(response.getJSONArray("DateRendezVous").getJSONObject(j).getString("dateRDV").split("-")[0]),
                                        Integer.parseInt(response.getJSONArray("DateRendezVous").getJSONObject(j).getString("dateRDV").split("-")[1])-1,
                                        Integer.parseInt(response.getJSONArray("DateRendezVous").getJSONObject(j).getString("dateRDV").split("-")[2])
                                );
                                Log.i("gfgfgf",calendar.toString());
                                eventsList.add(new EventDay(calendar, R.drawable.dot_event));
                            }
                            // The events reach the calendar once, after the loop. If parsing fails
                            // partway through, no events are set, but the entries already appended
                            // to eventsArrayList remain.
                            eventsCalendar.setEvents(eventsList);
                        } catch (JSONException e) {
                            showDialog(getResources().getString(R.string.error));
                            Log.i("dfdf", "onResponse: "+e.getMessage());
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();

                // Any other error type that comes without a networkResponse only dismisses the
                // progress dialog and shows no message.
                if (error != null) {
                    // Connection-type errors show the connection message only, even when a
                    // response is present.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    NetworkResponse networkResponse = error.networkResponse;
                    // A 408 status shows the timeout dialog and a 504 status shows the session
                    // dialog. For any other status, the session dialog appears only when the
                    // header check below passes. When none of these dialogs is shown, the
                    // "service unavailable" message is shown instead.
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == 408)

                        {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    dialogueTimeout();

                                }
                            });
                            return;

                        } else if (networkResponse.statusCode == 504)

                        {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    dialogueSession();

                                }
                            });
                            return;
                        } else if (networkResponse.headers != null) {
                            if (networkResponse.headers.containsKey("EtatSession")) {
                                // The header is decrypted with the private key, and any value
                                // other than "0" counts as an expired session.
                                if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        public void run() {
                                            dialogueSession();

                                        }
                                    });
                                    return;
                                }
                            }
                        }

                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {

            // Headear
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley builds these headers when it sends the request, so the timestamp reflects
                // send time and not the moment getData was called.
                Map<String, String> params = new HashMap<String, String>();
                String timestamp = String.valueOf(System.currentTimeMillis());

                /*********IP Adress *************/
                String ip = LoginActivity.getLocalIpAddress();

                Log.i("ip", "getHeaders: " + ip);


                /**********Android Device ID*******/
                String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // These two encryptions run outside the try block, so an exception thrown here
                // leaves getHeaders entirely.
                String codeabonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String idsession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                String typeCanal = "";
                String codeCanal = "";
                String password = "";
                String codeterminal = "" ;
                String adresseip = "";
                String encryptedTimeStamp = "";
                // The assignments run in order. If one throws, that value and every later one in
                // the block stay empty strings, the earlier ones keep their encrypted values, and
                // the request is still sent.
                try {
                    typeCanal = RSA.encryptRSAversion2("android", publicKey, privateKey);
                    codeterminal = RSA.encryptRSAversion2(android_id, publicKey, privateKey);
                    adresseip = RSA.encryptRSAversion2(ip, publicKey, privateKey);

                    RSA.encryptRSAversion2("", publicKey, privateKey);
                    codeCanal = RSA.encryptRSAversion2("cnl1", publicKey, privateKey);
                    password = RSA.encryptRSAversion2("YOUR_API_PASSWORD", publicKey, privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Content-Type, cache-control and Parms are sent unencrypted. Parms is empty for
                // this request, while getBureau puts the encrypted governorate code there.
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codeCanal);
                params.put("CodeAbonne", codeabonne);
                params.put("password", password);
                params.put("IDSession", idsession);
                params.put("AdresseIp", adresseip);
                params.put("TypeCanal", typeCanal);
                params.put("Parms", "");
                params.put("TimeStamp", encryptedTimeStamp);
                params.put("CodeTerminal", codeterminal);


                return params;
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(
                    NetworkResponse response) {
                Log.i("rlml", "parseNetworkResponse: " + response.headers.toString());
                // This runs on Volley's network thread, not the UI thread, so the session dialog
                // is posted with runOnUiThread. The EtatSession header is decrypted, and any value
                // other than "0" counts as an expired session, and the reply then goes to the
                // error listener, not onResponse.
                if (!RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey).matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {

                        public void run() {
                            dialogueSession();

                        }
                    });
                    // This bare VolleyError has no networkResponse and is not a connection-type
                    // error, so the error listener only dismisses the dialog. The session dialog
                    // posted just above is the only message the user sees.
                    return Response.error(new VolleyError());
                }

                return super.parseNetworkResponse(response);
            }

        };

        // Adding request to request queue
        jsonObjectReq.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy above allows a 50000 ms timeout and zero retries, so each request is
        // tried once.
        queue.add(jsonObjectReq);
        // The dialog is created after queue.add, yet still before any callback that dismisses it,
        // because callbacks are posted to the main thread, which this method is holding. It is not
        // cancelable, so the user waits until a handler dismisses it.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
    /**
     * GETs the post offices of one governorate, with the code both in the URL path and encrypted
     * in the Parms header. On success it rebuilds bureauList.
     */
    public void getBureau(String codeGovernorat) {

        String url = getResources().getString(R.string.url_server) +
                "resources/Public/bureau/"+codeGovernorat;


        final RequestQueue queue;
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        queue = requestQueue;

        JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.GET, url,
                null,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Same detach guard as in getData: a late reply is ignored once the
                        // fragment has no activity.
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        // The list is cleared and the hint re-added before parsing, so a failed or
                        // empty reply leaves only the hint, and the adapter is still notified
                        // below.
                        bureauList.clear();
                        Log.i("dffd ON GETbUREAU", "onResponse: " + response.toString());

                        bureauList.add(0,new Places("0",
                                "Bureau du poste de contact"));
                        try {

                            // An empty array adds nothing, leaving the office spinner with only
                            // its hint.
                            if(response.getJSONArray("PostOffices").length()>0){
                                for (int j=0;j<response.getJSONArray("PostOffices").length();j++){
                                    Log.i("dfdf", "onResponse: in array");
                                    // Each item's id and title is the office code, a space, then
                                    // the name; for example, code "A1" with name "Centre" gives
                                    // "A1 Centre".
                                    String bureau_title=response.getJSONArray("PostOffices").getJSONObject(j).getString("code")+" "+
                                            response.getJSONArray("PostOffices").getJSONObject(j).getString("nom");
                                    bureauList.add(new Places(bureau_title,
                                            bureau_title));

                                }
                            }
                        }
                        catch (JSONException e) {
                            // Unlike getData, a parse error here is only printed and shows no
                            // dialog.
                            e.printStackTrace();
                        }
                        ((ArrayAdapter<?>) bureauSpinner.getAdapter()).notifyDataSetChanged();

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();

                // Error handling matches getData: connection-type errors show the connection
                // message, and 408 and 504 lead to the timeout and session dialogs. The
                // EtatSession header check comes next, then the "service unavailable" message.
                if (error != null) {
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == 408)

                        {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    dialogueTimeout();

                                }
                            });
                            return;

                        } else if (networkResponse.statusCode == 504)

                        {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    dialogueSession();

                                }
                            });
                            return;
                        } else if (networkResponse.headers != null) {
                            if (networkResponse.headers.containsKey("EtatSession")) {
                                if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), privateKey).matches("0")) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        public void run() {
                                            dialogueSession();

                                        }
                                    });
                                    return;
                                }
                            }
                        }

                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }
            }
        }) {

            // Headear
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built at send time, in the same order and with the same
                // partial-failure behaviour as in getData.
                Map<String, String> params = new HashMap<String, String>();
                String timestamp = String.valueOf(System.currentTimeMillis());

                /*********IP Adress *************/
                String ip = LoginActivity.getLocalIpAddress();
                String codegouv=codeGovernorat;

                Log.i("ip", "getHeaders: " + ip);


                /**********Android Device ID*******/
                String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                String codeabonne = RSA.encryptRSAversion2(code, publicKey, privateKey);
                String idsession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                String parms = "";
                String typeCanal = "";
                String codeCanal = "";
                String password = "";
                String codeterminal = "";
                String adresseip = "";
                String encryptedTimeStamp = "";
                try {
                    typeCanal = RSA.encryptRSAversion2("android", publicKey, privateKey);
                    codeterminal = RSA.encryptRSAversion2(android_id, publicKey, privateKey);
                    adresseip = RSA.encryptRSAversion2(ip, publicKey, privateKey);

                    // Parms carries the encrypted governorate code, the only header that differs
                    // from the ones getData sends.
                    parms = RSA.encryptRSAversion2(codegouv, publicKey, privateKey);
                    codeCanal = RSA.encryptRSAversion2("cnl1", publicKey, privateKey);
                    password = RSA.encryptRSAversion2("YOUR_API_PASSWORD", publicKey, privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", codeCanal);
                params.put("CodeAbonne", codeabonne);
                params.put("password", password);
                params.put("IDSession", idsession);
                params.put("AdresseIp", adresseip);
                params.put("TypeCanal", typeCanal);
                params.put("Parms", parms);
                params.put("TimeStamp", encryptedTimeStamp);
                params.put("CodeTerminal", codeterminal);


                return params;
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(
                    NetworkResponse response) {
                Log.i("rlml", "parseNetworkResponse: " + response.headers.toString());
                // Same session check as getData: a decrypted EtatSession other than "0" posts the
                // session dialog and routes the reply to the error listener.
                if (!RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey).matches("0")) {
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

        // Adding request to request queue
        jsonObjectReq.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Sent with the same single-attempt, 50000 ms retry policy as getData.
        queue.add(jsonObjectReq);
        // This replaces the progressDialog field, so the response handlers of either request
        // dismiss this newest dialog.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

}
