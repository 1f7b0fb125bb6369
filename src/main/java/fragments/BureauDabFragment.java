/*
 * Shows postal locations as a list and as map markers, and offers a search form that passes a
 * chosen gouvernorat and type to a results fragment. onCreateView reads the stored subscriber code
 * and session, wires the toolbar search icon and the list/map tabs, builds the spinners through
 * blocSearch and then calls getData. getData sends one Volley GET with RSA-encrypted headers. A
 * non-empty PostOffices array is handed to both getListBureaux and getMapBureaux, which read the
 * same JSON fields. Timeout and session-state answers lead to dialogueTimeout or dialogueSession,
 * and both send the user back to LoginActivity and finish the host activity.
 */
package fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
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
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.BureauDabAdapter;
import model.BureauDabItem;
import model.Places;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.InfoWindowAdapter;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * Implements OnMapReadyCallback, but getMapAsync is called in this class only with the anonymous
 * callback in getMapBureaux, so markers are drawn there and not by this class's onMapReady.
 */
public class BureauDabFragment extends Fragment implements OnMapReadyCallback {

    Button rechercher, annuler;
    Spinner gouvernorat, type ;
    ProgressDialog progressDialog ;
    private GoogleMap mMap;
    /**
     * Codes of the last real spinner choices. Both start empty and are checked by the search
     * button before the results fragment is opened.
     */
    String selectedGouvernorat = "", selectedType = "";
    /**
     * Location client created in onCreateView and used by getData and onRequestPermissionsResult
     * to read the last known location.
     */
    FusedLocationProviderClient client ;

    ListView bureauListView ;
    /**
     * Backing list for the list view. getListBureaux clears and refills it on each successful
     * response.
     */
    ArrayList<BureauDabItem> bArrayList = new ArrayList<>();
    BureauDabAdapter bureauadapter ;
    SupportMapFragment mapFragment ;

    /**
     * Parallel to gouvernorat_codes: the name at index i is shown with the code at the same index,
     * so index 0 pairs TUNIS with 1601.
     */
    String[] gouvernorats = {"TUNIS","ARIANA","MANOUBA","BEN AROUS","BIZERTE","ZAGHOUAN","NABEUL","SOUSSE","MONASTIR","MAHDIA","SFAX","KAIROUAN","KASSERINE","GAFSA","SIDI BOUZID","TOZEUR","GABES","KEBILI","MEDENIN","TATAOUINE","KEF","BEJA","JENDOUBA","SILIANA"};
    String[] gouvernorat_codes = {"1601","1602","1603","1604","1605","1606","1607","1608","1609","1610","1611","1612","1613","1614","1615","1616","1617","1618","1619","1620","1621","1622","1623","1624"};
    List<Places> gouvernoratsList;

    /**
     * Parallel to type_codes by index, so "DAB (Distributeur Postal)" at index 2 goes with DAB.
     */
    String[] types = {"Bureau de poste","Agence Rapid Poste","DAB (Distributeur Postal)","Agence Poste Coli","Direction régional","CEF"};
    String[] type_codes = {"BP","AR","DAB","AC","DR","CF"};
    List<Places> typesList;

    /**
     * Containers that the tab listeners and the response handlers switch between visible and gone.
     */
    LinearLayout tabLayout, listTab, mapTab, searchLayout, listLayout, mapLayout, messageLayout;
    TextView listTabText, mapTabText;

    /**
     * A single Bundle reused for every list click. Each new DetailBureauDab receives this same
     * instance, with its keys overwritten by the clicked item.
     */
    Bundle detailArguments;
    /**
     * Path segments of the request URL. getData sets them before building it, and the location
     * callbacks may overwrite latitude and longitude afterwards.
     */
    String param_latitude = "", param_longitude = "", param_code_gouvernorat = "", param_code_type_local = "";

    ImageView logo ;
    /**
     * Read from the abonne preferences, defaulting to empty strings, and sent encrypted as the
     * CodeAbonne and IDSession headers.
     */
    String code, session;
    PublicKey publicKey ;
    /**
     * Used both to encrypt the header values and to decrypt the EtatSession header the server
     * returns.
     */
    PrivateKey privateKey ;

    /**
     * Sets the toolbar title and search icon, and onResume sets them again each time the fragment
     * resumes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bureau_dab_fragment, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));

        // Casts the host to DashbordActivity, so this fragment must run inside that activity or
        // the cast throws ClassCastException.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Réseau postal");

        SharedPreferences userPref = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = userPref.getString("CodeAbonne", "") ;
        session = userPref.getString("IDSession", "") ;

        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();

        client = LocationServices.getFusedLocationProviderClient(getActivity());

        tabLayout = view.findViewById(R.id.tab);
        listTab = view.findViewById(R.id.list_tab);
        mapTab = view.findViewById(R.id.map_tab);
        listTabText = view.findViewById(R.id.list_tab_text);
        mapTabText = view.findViewById(R.id.map_tab_text);
        searchLayout = view.findViewById(R.id.search);
        listLayout = view.findViewById(R.id.liste);
        mapLayout = view.findViewById(R.id.map);
        messageLayout = view.findViewById(R.id.message);

        // The tabs and the no-result message stay hidden until getData's response decides which of
        // them to show.
        tabLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);

        logo = toolbar.findViewById(R.id.logo);
        logo.setImageDrawable(getResources().getDrawable(R.drawable.search));
        logo.setVisibility(View.VISIBLE);

        // The toolbar search icon toggles the search form between shown and gone.
        logo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(searchLayout.getVisibility() == View.GONE)
                {
                    searchLayout.setVisibility(View.VISIBLE);
                }else
                {
                    searchLayout.setVisibility(View.GONE);
                }
            }
        });

        // Selecting the list tab swaps the tab backgrounds and text colors and shows the list in
        // place of the map. mapTab's listener below does the reverse.
        listTab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listTab.setBackground(getResources().getDrawable(R.drawable.back_list2));
                mapTab.setBackground(getResources().getDrawable(R.drawable.back_map1));
                listTabText.setTextColor(getResources().getColor(R.color.white));
                mapTabText.setTextColor(getResources().getColor(R.color.colorPrimary));
                listLayout.setVisibility(View.VISIBLE);
                mapLayout.setVisibility(View.GONE);
            }
        });

        mapTab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                listTab.setBackground(getResources().getDrawable(R.drawable.back_list1));
                mapTab.setBackground(getResources().getDrawable(R.drawable.back_map2));
                listTabText.setTextColor(getResources().getColor(R.color.colorPrimary));
                mapTabText.setTextColor(getResources().getColor(R.color.white));
                listLayout.setVisibility(View.GONE);
                mapLayout.setVisibility(View.VISIBLE);
            }
        });

        gouvernorat = view.findViewById(R.id.gouvernerat);
        type =view.findViewById(R.id.type);
        rechercher = view.findViewById(R.id.rechercher);
        annuler = view.findViewById(R.id.annuler);
        // blocSearch uses the spinner and button views found just above, so it must run after
        // them.
        blocSearch() ;
        bureauListView = view.findViewById(R.id.blistView) ;
        // The map is a child fragment declared in the layout, so it is looked up through the child
        // fragment manager. getMapBureaux draws on it later.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapS);
        detailArguments = new Bundle();
        // Sends the request as soon as the view is built. bureauListView, mapFragment and
        // detailArguments must already be set, because the response handlers use them.
        getData();

        return view;
    }

    /**
     * Fills both spinners with a disabled placeholder at position 0 followed by one Places per
     * name/code pair, then wires the search and cancel buttons.
     */
    void blocSearch()
    {

        gouvernoratsList = new ArrayList<>();
        typesList = new ArrayList<>();

        // Placeholder with id "0". isEnabled keeps it from being picked in the drop-down, and the
        // selection listener ignores position 0.
        gouvernoratsList.add(0, new Places("0", "Sélectionner la gouvernorat"));

        for(int i = 0; i < gouvernorats.length; i++) {

            // Shifted by one because of the placeholder: spinner position p holds
            // gouvernorats[p-1], so position 3 gives MANOUBA with code 1603.
            gouvernoratsList.add((i+1), new Places(gouvernorat_codes[i], gouvernorats[i]));
        }

        // Anonymous adapter subclass so the placeholder row can be disabled and greyed. The type
        // spinner below uses the same pattern.
        ArrayAdapter<Places> gouv=new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, gouvernoratsList) {

            @Override
            public boolean isEnabled(int position) {
                // Position 0 is the placeholder and cannot be chosen from the drop-down.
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
                // Greys the placeholder row and keeps real rows black.
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        gouv.setDropDownViewResource(R.layout.spinner_item);
        gouvernorat.setAdapter(gouv);

        gouvernorat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
            {
                Places e=(Places)parent.getItemAtPosition(position);
                String gouvernoratCode =e.getId();
                String gouvernoratTitle =e.getTitle();
                int spinnerPosition = parent.getSelectedItemPosition();

                ((TextView)gouvernorat.getSelectedView()).setTextColor(Color.GRAY);
                // The spinner reports position 0 once its adapter is set. selectedGouvernorat therefore stays
                // empty until a real gouvernorat is chosen, and it is never reset after that.
                if(position > 0){
                    ((TextView)gouvernorat.getSelectedView()).setTextColor(Color.BLACK);
                    selectedGouvernorat = gouvernoratCode;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        typesList.add(0, new Places("0", "Sélectionner le type"));

        for(int i = 0; i < types.length; i++) {

            // Position p maps to types[p-1] and type_codes[p-1]; for example, position 3 gives the
            // code DAB.
            typesList.add((i+1), new Places(type_codes[i], types[i]));
        }

        ArrayAdapter<Places> typ=new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, typesList) {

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
        typ.setDropDownViewResource(R.layout.spinner_item);
        type.setAdapter(typ);

        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
            {
                Places e=(Places)parent.getItemAtPosition(position);
                String typeCode =e.getId();
                String typeTitle =e.getTitle();
                int spinnerPosition = parent.getSelectedItemPosition();
                ((TextView)type.getSelectedView()).setTextColor(Color.GRAY);

                // As with the gouvernorat spinner, selectedType is set only by a real choice and keeps its
                // last value.
                if(position > 0){
                    ((TextView)type.getSelectedView()).setTextColor(Color.BLACK);
                    selectedType = typeCode;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        rechercher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the results only when both spinners have produced a code. Otherwise a
                // dialog asks the user to fill in every field.
                if(selectedGouvernorat!=""&&selectedType!="")
                {
                   Bundle bundle=new Bundle();
                    bundle.putString("gouvernorat",selectedGouvernorat);
                    bundle.putString("type",selectedType);
                    // The results fragment receives the codes under the keys gouvernorat and type.
                    // It is added on top of fragment_container rather than replacing it, and the
                    // back-stack entry lets Back return here.
                    Fragment myFragment = new Resultat_Recherche_Adresse_fragment();
                    myFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.fragment_container, myFragment, "Back");
                    fragmentTransaction.addToBackStack("home");
                    fragmentTransaction.commit();
                }else
                    {
                        showDialog("Veuillez saisir tous les informations");
                    }

            }
        });

        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel only hides the form. The spinner choices and the stored codes stay as
                // they are.
                searchLayout.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Sets default query values and tries to read the last known location. It then queues the
     * request and shows a non-cancelable progress dialog that the response or error listener
     * dismisses.
     */
    void getData()
    {
        // Fallback coordinates used whenever no location is read.
        param_latitude = "36.806389" ;
        param_longitude = "10.181667" ;
        // Fixed gouvernorat and type codes for this listing. They equal the first entries of
        // gouvernorat_codes and type_codes, and the spinner choices do not change them.
        param_code_gouvernorat = "1601" ;
        param_code_type_local = "BP" ;

        // The location is read only when location services are on and fine-location permission is
        // granted. Without permission it is requested with request code 44.
        if (isLocationEnabled(getContext())) {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {

                // getLastLocation completes asynchronously, so onSuccess sets the fields at some
                // later point, and the URL below is built without waiting for it. A null location
                // restores the fallback coordinates.
                Task<Location> task = client.getLastLocation();

                task.addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {

                            param_latitude = String.valueOf(location.getLatitude());
                            param_longitude = String.valueOf(location.getLongitude());

                        } else {

                            param_latitude = "36.806389" ;
                            param_longitude = "10.181667" ;
                        }
                    }
                });

            } else
                {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},44);
            }
        }

        final String Url = getResources().getString(R.string.url_server);
        // Path is Public/bureaux/lat/lon/gouvernorat/type/1 after url_server. With the defaults it
        // ends in Public/bureaux/36.806389/10.181667/1601/BP/1.
        String url = Url + "Public/bureaux/" + param_latitude + "/" + param_longitude + "/" + param_code_gouvernorat + "/" + param_code_type_local + "/1";
        Log.e("bd", "URL = " + url);
        // Uses the request queue that LoginActivity provides.
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stops if the fragment is no longer attached, because the handler needs the
                // activity and its resources.
                if (getActivity() == null) return;

                Log.e("bd", "onResponse: " + response.toString());

                // progressDialog is the one created at the end of getData.
                progressDialog.dismiss();

                try {

                    // A non-empty PostOffices array shows the tabs and fills the list and the map.
                    // An empty array or a missing key hides the tabs, list and map and shows the
                    // message layout.
                    if (response.has("PostOffices")) {

                        try {

                            JSONArray operations = response.getJSONArray("PostOffices");

                            if (operations.length() > 0) {

                                tabLayout.setVisibility(View.VISIBLE);
                                listLayout.setVisibility(View.VISIBLE);
                                messageLayout.setVisibility(View.GONE);

                                // Both methods read the same array. The list is filled at once,
                                // and the map is filled when it is ready.
                                getListBureaux(operations);
                                getMapBureaux(operations);

                            } else {

                                tabLayout.setVisibility(View.GONE);
                                listLayout.setVisibility(View.GONE);
                                mapLayout.setVisibility(View.GONE);
                                messageLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {

                            // A PostOffices value that is not a JSON array shows the generic error
                            // string.
                            showDialog(getResources().getString(R.string.error));
                        }

                    } else {

                        tabLayout.setVisibility(View.GONE);
                        listLayout.setVisibility(View.GONE);
                        mapLayout.setVisibility(View.GONE);
                        messageLayout.setVisibility(View.VISIBLE);
                    }

                } catch (Exception ex) {

                    // Any other exception is only printed, and the layouts keep their current
                    // visibility.
                    ex.printStackTrace() ;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;

                Log.e("bd", "onErrorResponse" + error.toString());
                progressDialog.dismiss() ;
                // The message layout is shown for every error before the error type is examined.
                messageLayout.setVisibility(View.VISIBLE);

                if (error != null) {

                    // A connection-type error shows only this message, even if it also carries a
                    // response.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {

                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }

                    // An error with no network response shows no dialog, so only the message
                    // layout remains visible.
                    NetworkResponse response = error.networkResponse;

                    if (response != null) {

                        int statusCode = error.networkResponse.statusCode;

                        // 408 leads to the re-login timeout dialog and 504 to the session-expired
                        // dialog. Neither ends in the generic unavailable dialog below.
                        if (statusCode == 408) {

                            // Dialogs are posted to the UI thread through the activity.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();

                                }
                            });
                            return;
                        } else if (statusCode == 504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueSession();

                                }
                            });
                            return;

                        } else if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("EtatSession")) {

                            // EtatSession is RSA-decrypted. Any value other than "0" shows the
                            // session dialog, while "0" falls through to the generic unavailable
                            // dialog.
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

                        // This is shown for every other error that carries a network response.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }

            }
        }) {
            // Builds the headers for the request. Every value except Content-Type and
            // cache-control goes through RSA.encryptRSAversion2 with the loaded keys, and a new
            // millisecond timestamp is taken on each call.
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                String codetimestamp = String.valueOf(System.currentTimeMillis());

                String Codecanal=getResources().getString(R.string.code_canal);
                String password=getResources().getString(R.string.password);
                String TypeCanal=getResources().getString(R.string.type_canal);
                String adressip=LoginActivity.getLocalIpAddress();
                // ANDROID_ID serves as the terminal code.
                String codeterminal= Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
                // The Parms header carries the encryption of an empty parameter string.
                String Parameter ="";

                String e_code = code ;
                e_code = RSA.encryptRSAversion2(code, publicKey, privateKey);

                String e_session = session ;
                e_session = RSA.encryptRSAversion2(session, publicKey, privateKey);

                String e_codeterminal = "";
                String e_Parameter = "";
                String e_codetimestamp = "";

                String e_Codecanal= "";
                String e_passwor= "";
                String e_adressip= "";
                String e_TypeCanal = "" ;
                // a failing step leaves it and every later value empty
                try {
                       e_TypeCanal = RSA.encryptRSAversion2(TypeCanal, publicKey, privateKey);
                    e_codeterminal = RSA.encryptRSAversion2(codeterminal, publicKey, privateKey);
                    e_adressip = RSA.encryptRSAversion2(adressip, publicKey, privateKey);
                       e_Parameter=RSA.encryptRSAversion2(Parameter, publicKey, privateKey);
                         e_Codecanal=RSA.encryptRSAversion2(Codecanal, publicKey, privateKey);
                           e_passwor=RSA.encryptRSAversion2(password, publicKey, privateKey);
                        e_codetimestamp=RSA.encryptRSAversion2(codetimestamp, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Content-Type and cache-control are the only plain values. The other headers
                // carry the encrypted strings, or empty ones where encryption did not complete.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal",e_Codecanal);
                headers.put("CodeAbonne", e_code);
                headers.put("password", e_passwor);
                headers.put("IDSession", e_session);
                headers.put("AdresseIp",e_adressip);
                headers.put("TypeCanal",e_TypeCanal);
                headers.put("Parms",e_Parameter);
                headers.put("TimeStamp",e_codetimestamp);
                headers.put("CodeTerminal",e_codeterminal);
                Log.e("bd", "TimeStamp = " + e_codetimestamp);
                return headers;
            }

            // Checks the EtatSession header of each successful response before normal JSON
            // parsing. Volley runs this off the main thread, hence runOnUiThread. A state other
            // than "0" dismisses the progress dialog and shows the session dialog, yet the
            // response is still parsed and delivered to onResponse.
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                String EtatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);

                if (!EtatSession.matches("0")) {

                    progressDialog.dismiss() ;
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

        // No retries, so a single attempt of up to 50 s is made before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(50000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);

        // Created right after the request is queued. setCancelable(false) keeps it on screen until
        // a listener dismisses it.
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Turns each PostOffices object into a BureauDabItem with fifteen string fields and shows the
     * items through BureauDabAdapter. A missing field throws JSONException out of the loop, so the
     * items read so far stay in bArrayList but no new adapter or click listener is set.
     */
    void getListBureaux(JSONArray operations) {

        try
        {
            // Clears earlier results so that a repeated response does not duplicate entries.
            bArrayList.clear();

            for(int i = 0; i < operations.length(); i++) {

                String nom = operations.getJSONObject(i).getString("NomLocal");
                String adresse = operations.getJSONObject(i).getString("Adresse");
                String code = operations.getJSONObject(i).getString("Code");
                String etat = operations.getJSONObject(i).getString("etatLocal");
                String image = operations.getJSONObject(i).getString("image");
                String distance = operations.getJSONObject(i).getString("Distance");
                String type = operations.getJSONObject(i).getString("TypeLocal");
                String longitude = operations.getJSONObject(i).getString("longitude");
                String latitude = operations.getJSONObject(i).getString("latitude");
                String services = operations.getJSONObject(i).getString("LesServices");
                String horaire = operations.getJSONObject(i).getString("Horaire");
                String tel = operations.getJSONObject(i).getString("Tel");
                String fax = operations.getJSONObject(i).getString("Fax");
                String email = operations.getJSONObject(i).getString("email");
                String responsable = operations.getJSONObject(i).getString("NomResponsable");

                BureauDabItem item;
                item = new BureauDabItem(nom, adresse, code, etat, distance, type, longitude, latitude, image, services, horaire, tel, fax, email, responsable);
                bArrayList.add(item);
            }

            bureauadapter = new BureauDabAdapter(getContext(), bArrayList);

            bureauListView.setAdapter(bureauadapter);

            // Clicking a row copies the item's fields into detailArguments and adds a
            // DetailBureauDab over fragment_container with a back-stack entry.
            bureauListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    BureauDabItem item = (BureauDabItem) parent.getAdapter().getItem(position);
                    String nom = item.getNom();
                    String adresse = item.getAdresse();
                    String code = item.getCode();
                    String etat = item.getEtat();
                    String distance = item.getDistance();
                    String type = item.getType();
                    String lati = item.getLatitude();
                    String longi = item.getLongitude();
                    String image = item.getImage();
                    String service = item.getServices();
                    String horaire = item.getHoraire();
                    String tel = item.getTel();
                    String fax = item.getFax();
                    String email = item.getEmail();
                    String responsable = item.getResponsable();

                    detailArguments.putString("nom", nom);
                    detailArguments.putString("adresse", adresse);
                    // The office code travels under the key code_postal, the same value the map
                    // shows after "CP".
                    detailArguments.putString("code_postal", code);
                    detailArguments.putString("etat", etat);
                    detailArguments.putString("distance", distance);
                    detailArguments.putString("type", type);
                    detailArguments.putString("latitude", lati);
                    detailArguments.putString("longitude", longi);
                    detailArguments.putString("image", image);
                    detailArguments.putString("services", service);
                    detailArguments.putString("horaire", horaire);
                    detailArguments.putString("tel", tel);
                    detailArguments.putString("fax", fax);
                    detailArguments.putString("email", email);
                    detailArguments.putString("responsable", responsable);

                    Fragment myFragment = new DetailBureauDab();
                    myFragment.setArguments(detailArguments);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.fragment_container, myFragment, "Back");
                    fragmentTransaction.addToBackStack("home");
                    fragmentTransaction.commit();
                }
            });

        } catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws one marker per office once the map is ready. The camera animates over 10000 ms to the
     * first office at zoom 10, bearing 0 and tilt 45.
     */
    void getMapBureaux(JSONArray operations) {

       mapFragment.getMapAsync(new OnMapReadyCallback() {

           @Override
           public void onMapReady(GoogleMap map) {

               map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
               // Removes markers from any earlier response before drawing the new set.
               map.clear();
               map.setInfoWindowAdapter(new InfoWindowAdapter(getContext())) ;

               try {
                   // Called only with a non-empty array, so index 0 exists. Coordinates arrive as
                   // strings and are parsed to float.
                   float lat = Float.parseFloat(operations.getJSONObject(0).getString("latitude"));
                   float lon = Float.parseFloat(operations.getJSONObject(0).getString("longitude"));

                   CameraPosition.Builder builder = CameraPosition.builder();
                   builder.target(new LatLng(lat, lon));
                   builder.zoom(10);
                   builder.bearing(0);
                   builder.tilt(45);
                   CameraPosition cameraPosition = builder.build();

                   map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 10000, null);

                   for(int i = 0; i < operations.length(); i++) {

                       float latitude = Float.parseFloat(operations.getJSONObject(i).getString("latitude"));
                       float longitude = Float.parseFloat(operations.getJSONObject(i).getString("longitude"));

                       String type = "";

                       // Maps TypeLocal codes to display labels. These patterns are plain letters,
                       // so matches requires the whole string to be equal. An unknown code leaves
                       // the label empty, and the snippet then begins with " - CP".
                       if(operations.getJSONObject(i).getString("TypeLocal").matches("BP"))
                       {
                           type = "Bureau de Poste";
                       } else if(operations.getJSONObject(i).getString("TypeLocal").matches("AR"))
                       {
                           type = "Agence Rapid Poste";
                       } else if(operations.getJSONObject(i).getString("TypeLocal").matches("DAB"))
                       {
                           type = "Distributeur Postal";
                       } else if(operations.getJSONObject(i).getString("TypeLocal").matches("AC"))
                       {
                           type = "Agence Poste Coli";
                       } else if(operations.getJSONObject(i).getString("TypeLocal").matches("DR"))
                       {
                           type = "Direction Régional";
                       } else if(operations.getJSONObject(i).getString("TypeLocal").matches("CF"))
                       {
                           type = "CEF";
                       }

                       int icon ;
                       // Only an etatLocal of exactly OUVERT gets the "on" marker; every other
                       // state gets the "off" marker.
                       if(operations.getJSONObject(i).getString("etatLocal").matches("OUVERT"))
                       {
                           icon = R.drawable.map_marker_on;
                       } else
                       {
                           icon = R.drawable.map_marker_off;
                       }

                       MarkerOptions marker = new MarkerOptions();
                       marker.position(new LatLng(latitude, longitude));

                       marker.title(operations.getJSONObject(i).getString("NomLocal"));
                       // For example, TypeLocal AR with Code 1000 gives the snippet "Agence Rapid
                       // Poste - CP 1000".
                       marker.snippet(type + " - CP " + operations.getJSONObject(i).getString("Code"));
                       marker.icon(bitmapDescriptorFromVector(getActivity(), icon));
                       map.addMarker(marker);
                   }

               } catch(JSONException e)
               {
                   e.printStackTrace();
               }
           }
       });

    }


    /**
     * Restores the toolbar title and search icon each time the fragment resumes.
     */
    @Override
    public void onResume()
    {
        super.onResume() ;

        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Réseau postal");
        ImageView logo = toolbar.findViewById(R.id.logo);
        logo.setImageDrawable(getResources().getDrawable(R.drawable.search));
        logo.setVisibility(View.VISIBLE);
    }

    /**
     * Cancelable alert with a single OK button that closes it.
     */
    public void showDialog(String message){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel() ;

            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Only stores the map and moves the camera to a fixed point. No getMapAsync call in this class
     * passes this object.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        LatLng tunisie = new LatLng(21, 57);

        mMap.moveCamera(CameraUpdateFactory.newLatLng(tunisie));
    }

    /**
     * Draws the drawable into an ARGB_8888 bitmap of its intrinsic size so it can serve as a
     * marker icon. The drawable needs a positive intrinsic width and height for createBitmap to
     * succeed.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Shown for HTTP 408. Its OK button opens LoginActivity and finishes the host activity.
     */
    public void dialogueTimeout()
    {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int i) {

                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();
    }

    /**
     * Shown for HTTP 504 and for an EtatSession other than "0", whether it comes in error headers
     * or on a successful response. Its button opens LoginActivity and finishes the host activity.
     */
    public void dialogueSession()
    {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");
        builder.setPositiveButton("Se reconnecter", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int i) {

                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();
    }

    /**
     * LOCATION_MODE defaults to 0 when unset, which equals LOCATION_MODE_OFF and so counts as
     * disabled.
     */
    private boolean isLocationEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0) != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Handles request code 44 from getData. When permission is granted it reads the last location
     * into the same parameter fields, with null falling back to the default coordinates. It does
     * not send the request again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 44) {

            // An empty grantResults array, as when the request is interrupted, counts as not
            // granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {

                    @Override
                    public void onSuccess(Location location) {

                        if (location != null) {

                            param_latitude = String.valueOf(location.getLatitude());
                            param_longitude = String.valueOf(location.getLongitude());

                        } else
                        {
                            Log.i("dff","onSuccess: location null");
                            param_latitude = "36.806389" ;
                            param_longitude = "10.181667" ;
                        }
                    }
                });
            }

        }
    }
}
