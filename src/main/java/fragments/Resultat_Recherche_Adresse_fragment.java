/*
 * Shows the places returned by a server search, both as a list and as map markers, on two tabs the
 * user switches between. onCreateView reads the stored subscriber code and session id. When the
 * fragment has arguments, it also loads the RSA key pair and passes the gouvernorat and type
 * arguments to getFilter. getFilter settles the coordinates, using the last known device location
 * or a default, and hands off to sendRequest. sendRequest sends a GET through one reused Volley
 * queue with every header RSA-encrypted. A non-empty PostOffices array fills getListBureaux and
 * getMapBureaux; an empty or missing array or an error shows the message layout, and session or
 * timeout replies lead back to the login screen.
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
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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
import com.android.volley.RetryPolicy;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.BureauDabAdapter;
import model.BureauDabItem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.InfoWindowAdapter;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class Resultat_Recherche_Adresse_fragment extends Fragment implements OnMapReadyCallback {

    ListView bureauListView;
    BureauDabAdapter bureauadapter;
    SupportMapFragment mapFragment;
    ProgressDialog progressDialog;

    private GoogleMap mMap;
    FusedLocationProviderClient client ;
    Bundle arguments ;
    /**
     * Backs the list adapter; getListBureaux clears and refills it on each non-empty response, so
     * rows from two requests never mix.
     */
    ArrayList<BureauDabItem> bArrayList = new ArrayList<BureauDabItem>();
    /**
     * Subscriber code and session id read from the abonne preferences. Both default to an empty
     * string when absent, and they are sent encrypted as the CodeAbonne and IDSession headers.
     */
    String session,code;

    TextView listTabText,mapTabText;
    LinearLayout listTab,mapTab,tabLayout ,searchLayout,listLayout,mapLayout,messageLayout;

    /**
     * Loaded only when the fragment has arguments. The header building and the EtatSession
     * decryption in sendRequest use both keys, and every path to sendRequest starts from that same
     * branch.
     */
    PublicKey publicKey;
    PrivateKey privateKey;

    /**
     * Coordinates kept as strings. The location callbacks write them and sendRequest reads them
     * when it builds the URL; getFilter resets them to the default before each lookup.
     */
    String param_latitude = "",param_longitude = "";
    /**
     * Created by the first sendRequest, reused by later ones and stopped in onDestroy.
     */
    private RequestQueue queue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bureau_dab_fragment, container,false);

        v.setBackground(getResources().getDrawable(R.drawable.img_4));

        // Casts the host to DashbordActivity, so this fragment works only inside that activity.
        Toolbar toolbar_dashbord = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar = toolbar_dashbord.findViewById(R.id.title_toolbar);
        title_toolbar.setText("Résultat de recherche");

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = sharedPreferences.getString("CodeAbonne", "");
        session = sharedPreferences.getString("IDSession", "");
        tabLayout = v.findViewById(R.id.tab);
        listTab = v.findViewById(R.id.list_tab);
        mapTab = v.findViewById(R.id.map_tab);
        listTabText = v.findViewById(R.id.list_tab_text);
        mapTabText = v.findViewById(R.id.map_tab_text);

        client = LocationServices.getFusedLocationProviderClient(getActivity());


        searchLayout = v.findViewById(R.id.search);
        listLayout = v.findViewById(R.id.liste);
        mapLayout = v.findViewById(R.id.map);
        messageLayout = v.findViewById(R.id.message);


        // The tabs and the no-result message stay hidden until a response decides which to show.
        // The search area of the shared layout is emptied because this screen only shows results.
        tabLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
        searchLayout.removeAllViews();


        // Each tab swaps both tab backgrounds and text colours and shows exactly one of the list
        // and map layouts.
        listTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listTab.setBackground(getResources().getDrawable(R.drawable.back_list2));
                mapTab.setBackground(getResources().getDrawable(R.drawable.back_map1));
                listTabText.setTextColor(getResources().getColor(R.color.white));
                mapTabText.setTextColor(getResources().getColor(R.color.colorPrimary));
                listLayout.setVisibility(View.VISIBLE);
                mapLayout.setVisibility(View.GONE);


            }
        });
        mapTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listTab.setBackground(getResources().getDrawable(R.drawable.back_list1));
                mapTab.setBackground(getResources().getDrawable(R.drawable.back_map2));
                listTabText.setTextColor(getResources().getColor(R.color.colorPrimary));
                mapTabText.setTextColor(getResources().getColor(R.color.white));

                listLayout.setVisibility(View.GONE);
                mapLayout.setVisibility(View.VISIBLE);
            }
        });

        bureauListView = v.findViewById(R.id.blistView);
        // Obtain the SupportMapFragment.
        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.mapS);


        // Without arguments no keys are loaded and no request is sent, so the screen keeps its
        // tabs and message hidden.
        final Bundle mArgs = getArguments();
        if (mArgs != null) {

            String gouvernorat = mArgs.getString("gouvernorat");
            String type = mArgs.getString("type");

            publicKey = RSA.getPublicKey();
            privateKey = RSA.getPrivateKey();

            getFilter(gouvernorat, type);
        }


        // Kept for later callbacks: onRequestPermissionsResult reads gouvernorat and type from it,
        // and each list click copies it into the detail fragment's arguments.
        arguments=getArguments();
        return v;
    }


    /**
     * Chooses the coordinates, then calls sendRequest. With location on and permission granted,
     * the request waits for the last known location: a non-null fix replaces the default, while a
     * null fix or a failure keeps it. With location on but no permission, the permission dialog
     * opens and a request goes out at once with the default; if the user grants it,
     * onRequestPermissionsResult sends another one. With location off, the default is used
     * straight away.
     */
    void getFilter(final String gouvernorat, final String type){

        // Default position used when the device location is not available
        param_latitude = "36.806389";
        param_longitude = "10.181667";
        if (isLocationEnabled(getContext())){
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            param_latitude =  String.valueOf(location.getLatitude());
                            param_longitude =  String.valueOf(location.getLongitude());
                        }else {
                            Log.i("dff", "onSuccess: location null");
                            param_latitude = "36.806389";
                            param_longitude = "10.181667";
                        }
                        sendRequest(gouvernorat, type);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        sendRequest(gouvernorat, type);
                    }
                });
                // Returns so the sendRequest below does not also run; the listeners above send
                // exactly one request between them.
                return;
            } else {
                // 44 is the request code that onRequestPermissionsResult checks for.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 44);
            }
        }

        sendRequest(gouvernorat, type);
    }

    private void sendRequest(String gouvernorat, String type){
        // The location callbacks can arrive after the screen was left.
        if (!isAdded()) return;

        // Segments are joined in a fixed order: latitude, longitude, gouvernorat, type, then the
        // constant 1. For example, the default coordinates with gouvernorat G and type T give
        // url_server followed by Public/bureaux/36.806389/10.181667/G/T/1.
        String url = getResources().getString(R.string.url_server) + "Public/bureaux/"+param_latitude+"/"+param_longitude+"/" + gouvernorat + "/" + type + "/1";


        if (queue == null) queue = Volley.newRequestQueue(getContext());

        JsonObjectRequest bureauxRequest = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Volley can deliver after the fragment has left its activity; returning early
                // keeps views and resources from being touched then.
                if (getActivity() == null) return;


                Log.e("bd", "onResponse: "+response.toString());

                // progressDialog is already set here, because sendRequest creates it before
                // returning and Volley delivers responses later on the main thread.
                progressDialog.dismiss();

                try {
                    if(response.has("PostOffices")){
                        try {
                            JSONArray bureaux = response.getJSONArray("PostOffices");

                            // Only a non-empty array shows the tabs. The list layout becomes
                            // visible while the map layout is not changed here, so the list is
                            // what appears first.
                            if(bureaux.length()>0){
                                tabLayout.setVisibility(View.VISIBLE);
                                listLayout.setVisibility(View.VISIBLE);
                                messageLayout.setVisibility(View.GONE);
                                getListBureaux(bureaux);
                                getMapBureaux(bureaux);
                            }else {
                                // An empty array is treated like a missing PostOffices key: both
                                // result views are hidden and the no-result message is shown.
                                tabLayout.setVisibility(View.GONE);
                                listLayout.setVisibility(View.GONE);
                                mapLayout.setVisibility(View.GONE);
                                messageLayout.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e1) {
                            // Reached when PostOffices holds something other than an array.
                            showDialog(getResources().getString(R.string.error));
                        }


                    }else {
                        tabLayout.setVisibility(View.GONE);
                        listLayout.setVisibility(View.GONE);
                        mapLayout.setVisibility(View.GONE);
                        messageLayout.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    // Any other exception is only logged, leaving the views in whatever state they
                    // had reached.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();

                Log.e("bd", "onErrorResponse" + error.toString());

                // The message layout is shown for every error before the cause is examined; the
                // result views are left as they were.
                messageLayout.setVisibility(View.VISIBLE);

                if (error != null) {

                    // Authentication failures get the same connection message as network and
                    // no-connection errors.
                    if(error instanceof NetworkError || error instanceof AuthFailureError|| error instanceof NoConnectionError){
                        showDialog("Veuillez vérifier votre connexion internet");
                    }

                    else if (error.networkResponse != null) {
                        // 408 leads to the timeout dialog and 504 to the session-expired dialog;
                        // both send the user back to login once the button is pressed.
                        if (error.networkResponse.statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueTimeout();
                                }
                            });

                        }else if (error.networkResponse.statusCode == 504) {


                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueSession();
                                }
                            });


                        }else {
                            // For any other status, an EtatSession header whose decrypted value is
                            // anything but exactly 0 is treated as an ended session, since matches
                            // compares the whole string. Without such a header, or with a value of
                            // 0, a generic unavailability message is shown.
                            Map<String, String> headers = error.networkResponse.headers;


                            if (headers != null) {
                                if (headers.containsKey("EtatSession")) {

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

            }
        }) {
            // Volley calls this when it performs the request, so the timestamp is taken at send
            // time. Each of the nine header values is RSA-encrypted with encryptRSAversion2 and
            // both keys. Code and session are encrypted outside the try, so a failure there
            // propagates out of getHeaders. For the other seven, a failure is logged, and the
            // value that failed and those after it in the try keep their empty-string default.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headerMap = new HashMap<>();

                String timestamp = String.valueOf(System.currentTimeMillis());
                String codeCanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String typeCanal = getResources().getString(R.string.type_canal);
                String localIpAddress = LoginActivity.getLocalIpAddress();
                // CodeTerminal carries the device's ANDROID_ID.
                String codeTerminal = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                String encrypted_code = RSA.encryptRSAversion2(code, publicKey,
                        privateKey);
                String encrypted_session = RSA.encryptRSAversion2(session, publicKey,
                        privateKey);

                String encrypted_codeTerminal = "", encrypted_codeCanal = "", encrypted_ipAddress = "", encrypted_password = "",
                        encrypted_typeCanal = "", encrypted_parms = "", encrypted_timeStamp = "";
                try {

                    encrypted_typeCanal = RSA.encryptRSAversion2(typeCanal , publicKey,
                            privateKey);
                    encrypted_codeTerminal = RSA.encryptRSAversion2(codeTerminal, publicKey,
                            privateKey);
                    encrypted_ipAddress = RSA.encryptRSAversion2(localIpAddress , publicKey,
                            privateKey);
                    encrypted_parms = RSA.encryptRSAversion2("" , publicKey,
                            privateKey);
                    encrypted_codeCanal = RSA.encryptRSAversion2(codeCanal , publicKey,
                            privateKey);
                    encrypted_password = RSA.encryptRSAversion2(password , publicKey,
                            privateKey);
                    encrypted_timeStamp = RSA.encryptRSAversion2(timestamp, publicKey,
                            privateKey);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                headerMap.put("Content-Type", "application/json");
                headerMap.put("cache-control", "no-cache");

                headerMap.put("CodeCanal", encrypted_codeCanal);
                headerMap.put("CodeAbonne", encrypted_code);
                headerMap.put("password", encrypted_password);
                headerMap.put("IDSession", encrypted_session);
                headerMap.put("AdresseIp", encrypted_ipAddress);
                headerMap.put("TypeCanal", encrypted_typeCanal);
                headerMap.put("Parms", encrypted_parms);
                headerMap.put("TimeStamp", encrypted_timeStamp);
                headerMap.put("CodeTerminal",encrypted_codeTerminal);

                return headerMap;

            }
            // Runs on a Volley worker thread for each successful reply. A decrypted EtatSession
            // other than exactly 0 closes the progress dialog and posts the session-expired dialog
            // to the main thread. The response is still parsed and returned, so onResponse also
            // runs and fills or clears the views.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);

                if (!etatSession.matches("0")) {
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

        // 50000 ms per attempt and 0 retries, so the request is tried once and fails after about
        // 50 seconds without a reply; the backoff multiplier has no effect when there are no
        // retries.
        int socketTimeout = 50000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        bureauxRequest.setRetryPolicy(policy);
        queue.add(bureauxRequest);
        // A dialog left from an earlier request is dismissed first, so only one loading dialog is
        // on screen. It cannot be cancelled, so it stays until a callback dismisses it.
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();



    }

    /**
     * Builds one BureauDabItem per array entry from fifteen string fields, then sets a new
     * adapter. getString throws when a field is absent, so one incomplete entry ends the loop and
     * jumps to the catch, and no new adapter is set.
     */
    void getListBureaux(JSONArray bureaux){
        try {
            bArrayList.clear();


            for (int i = 0 ; i< bureaux.length() ; i++){

                BureauDabItem b ;
                // Arguments follow the constructor's order, with longitude passed before latitude.
                b = new BureauDabItem(bureaux.getJSONObject(i).getString("NomLocal"),
                        bureaux.getJSONObject(i).getString("Adresse"),
                        bureaux.getJSONObject(i).getString("Code"),
                        bureaux.getJSONObject(i).getString("etatLocal"),
                        bureaux.getJSONObject(i).getString("Distance"),
                        bureaux.getJSONObject(i).getString("TypeLocal"),
                        bureaux.getJSONObject(i).getString("longitude"),
                        bureaux.getJSONObject(i).getString("latitude"),
                        bureaux.getJSONObject(i).getString("image"),
                        bureaux.getJSONObject(i).getString("LesServices"),
                        bureaux.getJSONObject(i).getString("Horaire"),
                        bureaux.getJSONObject(i).getString("Tel"),
                        bureaux.getJSONObject(i).getString("Fax"),
                        bureaux.getJSONObject(i).getString("email"),
                        bureaux.getJSONObject(i).getString("NomResponsable"));

                bArrayList.add(b);
            }

            bureauadapter = new BureauDabAdapter(getContext(),bArrayList);
            bureauListView.setAdapter(bureauadapter);


            bureauListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                    // The clicked row's item supplies every field passed to the detail screen.
                    BureauDabItem dataModel= (BureauDabItem) listView.getAdapter().getItem(position);
                    String nom = dataModel.getNom();
                    String adresse = dataModel.getAdresse();
                    String code_postal = dataModel.getCode();
                    String etat = dataModel.getEtat();
                    String distance = dataModel.getDistance();
                    String type = dataModel.getType();
                    String latitude = dataModel.getLatitude();
                    String longitude = dataModel.getLongitude();
                    String image = dataModel.getImage();

                    String services = dataModel.getServices();
                    String horaire = dataModel.getHoraire();
                    String tel = dataModel.getTel();
                    String fax = dataModel.getFax();
                    String email = dataModel.getEmail();
                    String responsable = dataModel.getResponsable();

                    // Starts from a copy of this fragment's arguments, so keys not set below pass
                    // through unchanged. The item's type overwrites the search type under the same
                    // key.
                    Bundle arguments = new Bundle(Resultat_Recherche_Adresse_fragment.this.arguments);
                    arguments.putString("nom",nom);
                    arguments.putString("adresse",adresse);
                    arguments.putString("code_postal",code_postal);
                    arguments.putString("etat",etat);
                    arguments.putString("distance",distance);
                    arguments.putString("type",type);
                    arguments.putString("latitude",latitude);
                    arguments.putString("longitude",longitude);
                    arguments.putString("image",image);

                    arguments.putString("services",services);
                    arguments.putString("horaire",horaire);
                    arguments.putString("tel",tel);
                    arguments.putString("fax",fax);
                    arguments.putString("email",email);
                    arguments.putString("responsable",responsable);

                    Fragment fragment = new DetailBureauDab();
                    fragment.setArguments(arguments);

                    // add rather than replace keeps this fragment beneath the detail one. The
                    // back-stack entry named home lets Back remove the detail fragment and return
                    // here.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    transaction.add(R.id.fragment_container, fragment, "Back");
                    transaction.addToBackStack("home");
                    transaction.commit();

                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only with a non-empty array, which the camera target on the first entry needs. Each
     * time the map is ready, earlier markers are cleared and one marker is added per entry.
     */
    void getMapBureaux(JSONArray bureaux){
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.clear();
                googleMap.setInfoWindowAdapter(new InfoWindowAdapter(getContext()));

                try {
                    // The camera targets the first entry at zoom 10, tilt 45 and bearing 0,
                    // animated over 10000 ms. Coordinates are parsed as float, which keeps about
                    // seven significant digits. If the first entry's fields cannot be read, the
                    // outer catch skips every marker.
                    float latitude = Float.parseFloat(bureaux.getJSONObject(0).getString("latitude"));
                    float longitude = Float.parseFloat(bureaux.getJSONObject(0).getString("longitude"));
                    CameraPosition.Builder camBuilder = CameraPosition.builder();
                    camBuilder.target(new LatLng(latitude, longitude));
                    camBuilder.zoom(10);
                    camBuilder.bearing(0);
                    camBuilder.tilt(45);
                    googleMap.animateCamera(
                            CameraUpdateFactory.newCameraPosition(camBuilder.build()),
                            10000,
                            null);

                    for (int i = 0 ; i < bureaux.length() ; i++){
                        // Each entry has its own try, so an entry with a missing field skips only
                        // its own marker.
                        try {
                        latitude = Float.parseFloat(bureaux.getJSONObject(i).getString("latitude"));
                        longitude = Float.parseFloat(bureaux.getJSONObject(i).getString("longitude"));

                        String typeMapBureau="";

                        // matches requires the whole TypeLocal string to equal the code, and any
                        // other value leaves the label empty. For example, TypeLocal BP with Code
                        // 1000 gives the snippet Bureau de Poste - CP 1000, while an unknown type
                        // gives - CP 1000.
                        if(bureaux.getJSONObject(i).getString("TypeLocal").matches("BP")){
                            typeMapBureau = "Bureau de Poste";
                        }else if(bureaux.getJSONObject(i).getString("TypeLocal").matches("AR")){
                            typeMapBureau = "Agence Rapid Poste";

                        }else if(bureaux.getJSONObject(i).getString("TypeLocal").matches("DAB")){
                            typeMapBureau = "Distributeur Postal";

                        }else if(bureaux.getJSONObject(i).getString("TypeLocal").matches("AC")){
                            typeMapBureau = "Agence Poste Coli";

                        }else if(bureaux.getJSONObject(i).getString("TypeLocal").matches("DR")){
                            typeMapBureau = "Direction Régional";

                        }else if(bureaux.getJSONObject(i).getString("TypeLocal").matches("CF")){
                            typeMapBureau = "CEF";

                        }

                        int icon=0;

                        // Only an etatLocal of exactly OUVERT gets the on marker; every other
                        // value, including an empty one, gets the off marker.
                        if(bureaux.getJSONObject(i).getString("etatLocal").matches("OUVERT")){
                            icon=R.drawable.map_marker_on;

                        }else {
                            icon=R.drawable.map_marker_off;
                        }

                        MarkerOptions marker = new MarkerOptions();
                        marker.position(new LatLng(latitude,longitude));
                        marker.title(bureaux.getJSONObject(i).getString("NomLocal"));
                        marker.snippet(typeMapBureau+" - CP "+bureaux.getJSONObject(i).getString("Code"));
                        marker.icon(bitmapDescriptorFromVector(getActivity(),icon));
                        googleMap.addMarker(marker);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Sets the same toolbar title as onCreateView each time the fragment resumes, not only when
     * its view is created.
     */
    @Override
    public void onResume() {
        super.onResume();

        Toolbar toolbar_dashbord = ((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar = toolbar_dashbord.findViewById(R.id.title_toolbar);
        title_toolbar.setText("Résultat de recherche");

    }

    @Override
    public void onDestroy() {
        // Stopping the queue halts its dispatchers, so no further queued requests go out after the
        // fragment is destroyed.
        super.onDestroy();
        if (queue != null) {
            queue.stop();
        }
    }

    /**
     * Shows msgError with a single OK button that only closes the dialog.
     */
    public void showDialog(String msgError) {

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msgError);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Stores the map and moves the camera to a fixed position without animation.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        LatLng position = new LatLng(21, 57);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(position));
    }
    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap and wraps that bitmap as a
     * marker icon, so vector resources can serve as icons. createBitmap requires the intrinsic
     * width and height to be positive.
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
     * Pressing OK starts LoginActivity and finishes the host activity, leaving this whole screen.
     */
    public void dialogueTimeout(){

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");


        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });

        builder.show();

    }

    /**
     * Same flow as dialogueTimeout, with the expired-session message and a reconnect button.
     */
    public void dialogueSession(){

        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");


        builder.setPositiveButton("Se reconnecter ",new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });

        builder.show();

    }

    /**
     * Any location mode other than off counts as enabled. When the setting cannot be read, getInt
     * returns the default, so the mode reads as off.
     */
    private boolean isLocationEnabled(Context context) {
        int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        return  (mode != Settings.Secure.LOCATION_MODE_OFF);
    }

    /**
     * Reacts only to request code 44 when the first permission is granted. It repeats the
     * last-location lookup and sends a request with the fix, or with the default on a null fix,
     * reading gouvernorat and type from the saved arguments. No failure listener is attached, so a
     * failed lookup sends nothing from here; getFilter has already sent the request with the
     * default coordinates.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode==44 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        param_latitude =  String.valueOf(location.getLatitude());
                        param_longitude =  String.valueOf(location.getLongitude());
                    }else {
                        Log.i("dff", "onSuccess: location null");
                        param_latitude = "36.806389";
                        param_longitude = "10.181667";
                    }
                    sendRequest(arguments.getString("gouvernorat"), arguments.getString("type"));
                }
            });
        }
    }

}
