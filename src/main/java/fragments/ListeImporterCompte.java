/*
 * Lets a signed-in subscriber collect several accounts to import, then sends each one to the
 * server along with its identity documents. Accounts come back from an ImporterCompte fragment
 * through onActivityResult and fill comptes, and the save button calls post, which fires
 * postrequest once per account. When the server answers "OK" for an account, post1 starts a chain
 * of uploadfiles calls: one request per document, each started from the previous request's
 * success. The shared counter chainsLeft lets the last chain to finish close the progress dialog.
 * Timeout, session and failure dialogs can end the flow early or restart it through post.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.AuthFailureError;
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

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import model.ImporterAdapter;
import model.ImporterCompteItem;

import mylibrary.IOSDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * Needs DashbordActivity as its host, whose toolbar it reuses, and takes the user's identity
 * fields as arguments. Type "0" brings codecinrecto and codecinverso; any other type brings
 * codepassport.
 */
public class ListeImporterCompte extends Fragment {
    Button save;
    ImporterAdapter adapter;
    ListView listcompte;
    ArrayList<ImporterCompteItem> comptes;
    LinearLayout addcompte;
    /**
     * These fields start empty and are overwritten from the arguments. Image strings that do not
     * belong to the chosen type keep their empty value and are never uploaded.
     */
    String nom="",prenom="",cin="",email="",phone="",types="",codecinrecto="",codecinverso="",codepassport="";
  ImageView logo;
  /**
   * Subscriber code read from preferences. It is the JSON id, an encrypted header, and the prefix
   * of every document name.
   */
  String code;
  /**
   * Session id from preferences, sent encrypted in the IDSession header of every request.
   */
  String session;
  /**
   * Created anew by each post call and shared by all the requests it starts. The import-failure,
   * upload-failure, error and final-success paths each dismiss it.
   */
  ProgressDialog progressDialog;
  /**
   * Key pair from RSA, used to encrypt every header value and to decrypt the EtatSession response
   * header.
   */
  PublicKey pk;
  PrivateKey pr;
  Boolean tr;
  /**
   * Number of upload chains still running. post sets it to the account count, and each chain's
   * successful slot-5 upload lowers it by one.
   */
  int chainsLeft;
  public ListeImporterCompte() {
        // Required empty public constructor
    }

    /**
     * Inflates the list screen, loads the subscriber code, session and keys, copies the identity
     * arguments, and wires the reset icon, save and add buttons onto the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.liste_importer_compte, container, false);
        rootView.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The cast requires the host to be DashbordActivity. The toolbar and its logo and title
        // views belong to that activity, not to this fragment's layout.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        ImageView icon_back = toolbar.findViewById(R.id.back);
        ImageView icon_back2 = toolbar.findViewById(R.id.back2);
        // Preferences file "abonne" holds the signed-in subscriber. Missing keys give empty
        // strings, which then flow into headers and document names.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = sharedPreferences.getString("CodeAbonne", "");
        session = sharedPreferences.getString("IDSession", "");
        // Keys are fetched once per view creation and reused by every request's headers and by
        // EtatSession decryption.
        pk = RSA.getPublicKey();
        pr = RSA.getPrivateKey();
       Bundle arg=this.getArguments();
       if(arg!=null){
           nom=arg.getString("nom");
           prenom=arg.getString("prenom");
           email=arg.getString("email");
           phone=arg.getString("telephone");
           arg.getString("codeabn");
           cin=arg.getString("cin");
           types=arg.getString("type");
           Log.i("fdffd", "onCreateView: "+types);

           // String.matches treats "0" as a whole-string pattern, so only the exact value "0"
           // picks the two-image path; any other non-null type takes the passport-image path.
           if(types.matches("0")){
               codecinrecto=arg.getString("codecinrecto");
               codecinverso=arg.getString("codecinverso");
           }else {
               codepassport=arg.getString("codepassport");

           }
       }


        logo=toolbar.findViewById(R.id.logo);
        // The toolbar logo is turned into a reset button for the pending list, tinted with the
        // primary colour.
        logo.setImageDrawable(getResources().getDrawable(R.drawable.clear));
        logo.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
                builder.setMessage("Vous souhaitez vraiment réinitialiser la liste ?");

                builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the list in place, so the adapter that wraps it sees an empty
                        // list on notifyDataSetChanged. Hiding save and the icon matches what
                        // setaction does for an empty list.
                        comptes.clear();
                        save.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        logo.setVisibility(View.GONE);

                    }
                });


                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
        // The list is created here, so it is empty when the check below runs. The icon and save
        // button therefore start hidden, and onActivityResult reveals them once an account
        // arrives.
        comptes=new ArrayList<>();
        save=rootView.findViewById(R.id.save);
        addcompte=rootView.findViewById(R.id.addcompte);
        listcompte=rootView.findViewById(R.id.listcompte);
        if(comptes.size()>0){
            logo.setVisibility(View.VISIBLE);
            save.setVisibility(View.VISIBLE);
        }
        else {
            logo.setVisibility(View.GONE);
            save.setVisibility(View.GONE);
        }
     // Save sends the whole pending list through post.
     save.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             post();

         }
     });
        addcompte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ImporterCompte is added on top with request code 1, so its result reaches
                // onActivityResult. Because add is used rather than replace, this fragment and its
                // comptes list stay in the container underneath.
                Fragment fragment =new ImporterCompte();
                fragment.setTargetFragment(ListeImporterCompte.this, 1);
                logo.setVisibility(View.GONE);
                FragmentManager fragmentManager=getFragmentManager();
                FragmentTransaction fragmentTransaction =fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.fragment_container,fragment,"Back");

                // The back stack entry lets the back button return from the form to this list.
                fragmentTransaction.addToBackStack("home");
                fragmentTransaction.commit();
            }
        });


        Log.i("xxcxc", "onCreateView: "+comptes.size());
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Importer mes comptes");

        return rootView;
    }


    @Override
    public void onResume() {
        // The title is set again on each resume because the toolbar belongs to the host activity
        // rather than to this fragment.
        Log.i("resume", "onResume: ");
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = toolbar.findViewById(R.id.title_toolbar);
        title.setText("Importer mes comptes");

    }
    /**
     * Sends one account import. It disables the buttons, builds a JSON body from the identity
     * fields plus this account's rib and type, and posts it to importCompte. A reply whose message
     * is "OK" hands off to post1 with the same stamp and position; any other message restores the
     * buttons and shows that message in a blocking dialog. codecomptes and codeselfies are not in
     * this body; they travel later through uploadfiles.
     */
    public void postrequest(final String rib, final String type, final String codecomptes, final String codeselfies, final int position){

        save.setEnabled(false);
        save.setActivated(false);
        addcompte.setEnabled(false);
        addcompte.setEnabled(false);
        String URL =getResources().getString(R.string.url_server)+"resources/Compte/importCompte";

        // One Date feeds both formats, so idate and the document-name stamp describe the same
        // minute.
        Date d= Calendar.getInstance().getTime();
        // The stamp is precise to the minute; uploadfiles is handed it to build the same names.
        DateFormat stampFormat=new SimpleDateFormat("ddMMyyyyHHmm");
        DateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy HH:mm");

        // Human-readable form sent as idate, for example "05-03-2024 14:07".
        final String dates=dateFormat.format(d);
        Log.i("fdff", "postrequest: "+dates);
        String datecompte =stampFormat.format(d);
        // Document names are code + 12-digit stamp + account position + slot number, so accounts
        // sent together keep their own files. For example, code "A7" with position 1 and slot 4
        // gives "A7" + stamp + "14", and uploadfiles sends that file as the same string plus
        // ".jpeg".
        final String doc1 = code+datecompte+position+1;
        final String doc2 = code+datecompte+position+2;
        final String doc3 = code+datecompte+position+3;
        final String doc4 = code+datecompte+position+4;
        final String doc5 = code+datecompte+position+5;




        JSONObject json = new JSONObject();
        try {
            json.put("id", code);
            // replaceAll removes every space from nom, so "Ben Ali" is sent as "BenAli". prenom is
            // sent unchanged.
            json.put("nom", nom.replaceAll(" ",""));
            json.put("prenom",prenom);
            json.put("cin",cin);
            json.put("gsm",phone);
            json.put("email",email);
            json.put("compte", rib);
            json.put("typecompte",type);
            // The doc fields announce the names uploadfiles will send. Type "0" fills slots 1, 2,
            // 4 and 5 and leaves 3 empty; other types fill 3, 4 and 5 and leave 1 and 2 empty.
            // This matches the slot chains started by post1.
            if (types.matches("0")){
                json.put("doc1", doc1);
                json.put("doc2", doc2);
                json.put("doc3","");
                json.put("doc4", doc4);
                json.put("doc5",doc5);
            }else {
                json.put("doc1","");
                json.put("doc2", "");
                json.put("doc3",doc3);
                json.put("doc4", doc4);
                json.put("doc5",doc5);
            }

            json.put("canal", "");
            json.put("idate",dates);
            json.put("etat","");


        } catch (JSONException e) {
            // If a put throws, the fields after it are missing, but the request is still sent with
            // what was built.
            e.printStackTrace();
        }
        // Creer requete
        final String requestBody = json.toString();
        Log.i("req1", "onClick");
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response1) {
                // Replies that arrive after the fragment has left its activity are dropped,
                // because the steps below need resources and dialogs from it.
                if (getActivity() == null) return;




                Log.i("zeeze", "onResponse: "+response1);
                JSONObject reponse;
                try {
                    reponse = new JSONObject(response1);
                    Log.i("sd", "onResponse: "+response1);
                    // Only an exact "OK" message starts the uploads. A reply with no message key
                    // throws JSONException, which is only printed.
                    if (reponse.getString("message").matches("OK")){
                        Log.i("ffdfd", "onResponse: success");

                        Log.i("fdfd", "onResponse: " + response1);
                        // The success text comes from resources and is carried through the whole
                        // upload chain to the final dialog.
                        final String message=getResources().getString(R.string.importer);
                            Log.i("type", "run: "+type);
                            // The fields codecinrecto, codecinverso, codepassport and types are
                            // the same for every account. codecomptes, codeselfies, position and
                            // datecompte belong to this account, so its file names stay apart from
                            // the others.
                            post1(message,codecinrecto,codecinverso,codecomptes,codeselfies,codepassport,types,position,datecompte);

                    }else {
                        Log.i("ffdfd", "onResponse: eureur");

                        // This import-refusal path restores the buttons and shows the server's own
                        // message. Pressing OK then pops two back stack entries.
                        progressDialog.dismiss();
                        save.setEnabled(true);
                        save.setActivated(true);
                        addcompte.setEnabled(true);
                        addcompte.setEnabled(true);
                        showDialogBlock(reponse.getString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        },new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detach guard as the success listener; without it the dialog and button
                // calls would run against a fragment with no activity.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                save.setEnabled(true);
                save.setActivated(true);
                addcompte.setEnabled(true);
                addcompte.setEnabled(true);
                if (error != null) {
                    // Connection-type errors show one message and stop. The HTTP status checks
                    // below only apply when a response came back.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    // An error made by parseNetworkResponse is a bare VolleyError with no
                    // networkResponse. It skips every branch below, so only the session dialog
                    // already queued there appears.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        // A 408 leads to dialogueTimeout and a 504 to dialogueSession. Each dialog
                        // is posted to the UI thread, and the method returns so the generic
                        // message is not shown as well.
                        if (response.statusCode == 408) {


                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;
                        } else if(response.statusCode ==504) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dialogueSession();
                                }
                            });
                            return;

                        }else {
                            // For other statuses, an EtatSession header whose decrypted value is
                            // not "0" is treated as an ended session and gets the login dialog
                            // instead of the generic message.
                            if (response.headers != null && response.headers.containsKey("EtatSession")){
                                if (!RSA.decryptRSAversion2(error.networkResponse.headers.get("EtatSession"), pr).matches("0")) {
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

                        // Shown for every other error that carries an HTTP response, when no
                        // session or timeout dialog was queued above.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }
                }


            }
        })
        {
            @Override
            public Map<String, String> getHeaders()throws AuthFailureError {


                HashMap<String, String> params = new HashMap<String, String>();
                String sessionvalue ="";

                // Milliseconds since the epoch, sent encrypted as TimeStamp.
                String timestamp =String.valueOf(System.currentTimeMillis());

                String code_canal = getResources().getString(R.string.code_canal);
                String type_canal = getResources().getString(R.string.type_canal);
                String password = getResources().getString(R.string.password);
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                // The device's ANDROID_ID, sent encrypted as CodeTerminal.
                String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                String codeabonnes = RSA.encryptRSAversion2(code, pk, pr);
                sessionvalue=RSA.encryptRSAversion2(session, pk, pr);

                String codeterminal="";
                String pss="";
                String canal="";
                String typecanal="";
                String encryptedTimeStamp="";
                String ips="";

                try {
                    typecanal=  RSA.encryptRSAversion2(type_canal, pk, pr);
                    codeterminal=  RSA.encryptRSAversion2(deviceId, pk, pr);
                    ips=  RSA.encryptRSAversion2(ip, pk, pr);
                    RSA.encryptRSAversion2("", pk, pr);
                    canal=  RSA.encryptRSAversion2(code_canal, pk, pr);
                    pss=  RSA.encryptRSAversion2(password, pk, pr);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timestamp, pk, pr);	//TimeStamp
                } catch (Exception e) {
                    e.printStackTrace();

                }


                params.put("Content-Type", "application/json");

                params.put("cache-control", "no-cache");
                params.put("CodeCanal",canal);
                params.put("CodeAbonne",codeabonnes);
                params.put("password",pss);
                params.put("IDSession",sessionvalue);
                params.put("AdresseIp",ips);
                params.put("TypeCanal",typecanal);
                params.put("Parms","");
                params.put("TimeStamp",encryptedTimeStamp);
                params.put("CodeTerminal",codeterminal);
                return params;

            }

            @Override
            public byte[] getBody() {
                try {
                    // Java requires every platform to support UTF-8, so the null branch is not
                    // expected to be taken.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }



            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley runs this on a worker thread, which is why the dialog goes through
                // runOnUiThread. Any decrypted EtatSession other than "0" turns even a successful
                // reply into an error, so onResponse never sees it.
                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), pr);

                if (!etatSession.matches("0")){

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

        // Timeout of 50 s with zero retries, so each import POST is sent once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);



    }



/**
 * The only button, OK, opens LoginActivity and finishes the host activity, which closes the whole
 * dashboard, not just this fragment.
 */
public void dialogueTimeout() {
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
     * Same exit as dialogueTimeout, with the expired-session text. It is reached from the 504
     * path, from EtatSession checks, and from parseNetworkResponse.
     */
    public void dialogueSession() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session a expiré. Veuillez vous reconnecter ");

        builder.setPositiveButton("Se reconnecter ", new DialogInterface.OnClickListener() {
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
     * Dismissable message for connection and service errors. It leaves the screen as it is, so the
     * user can press save again with the buttons already re-enabled.
     */
    public void showDialog(String message){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * Back and outside touches cannot close it. OK pops the two most recent back stack entries; it
     * ends both an import refusal and a completed upload run.
     */
    public void showDialogBlock(String message){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
      builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        builder.show();
    }
    /**
     * Non-cancelable. Retry runs post again from the start: every account in comptes goes through
     * postrequest with a fresh stamp, and chainsLeft is reset. Cancel pops two back stack entries,
     * like showDialogBlock.
     */
    public void showDialogEureurTelechargement(){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Une erreur se produite lors de téléchargement des documents. Veuillez réessayer");
         builder.setCancelable(false);
        builder.setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                post();
            }
        });
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        builder.show();
    }

/**
 * Request code 1 matches setTargetFragment in the addcompte listener, and -1 is
 * Activity.RESULT_OK; any other result is ignored. The four extras become one ImporterCompteItem
 * appended to comptes.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.i("dddf", "onActivityResult: "+resultCode);
    if (resultCode == -1 && requestCode == 1) {
       String type=data.getStringExtra("type");
       String rib=data.getStringExtra("rib");
       String compte=data.getStringExtra("compte");
       String selfie=data.getStringExtra("selfie");
       ImporterCompteItem importerCompteItem =new ImporterCompteItem(type,rib,compte,selfie);
        comptes.add(importerCompteItem);
        // A new adapter is set on each result. It wraps the same comptes list and receives this
        // fragment.
        adapter=new ImporterAdapter(getContext(),comptes,this);
        listcompte.setAdapter(adapter);
        if(comptes.size()>0){
            logo.setVisibility(View.VISIBLE);
            save.setVisibility(View.VISIBLE);
        }
        else {
            logo.setVisibility(View.GONE);
            save.setVisibility(View.GONE);
        }

    }
}

    /**
     * Applies the same visibility rule as onActivityResult to whatever list is passed in: a
     * non-empty list shows the reset icon and save, and an empty one hides both.
     */
    public void setaction(ArrayList<ImporterCompteItem> comptes) {
    if (comptes.size()>0){
        logo.setVisibility(View.VISIBLE);
        save.setVisibility(View.VISIBLE);
    }else {
        logo.setVisibility(View.GONE);
        save.setVisibility(View.GONE);
    }

    }
    /**
     * Uploads one document slot for one account, then calls itself for the next slot when the
     * reply is "OK". Slot order is 1, 2, 4, 5 when types is "0", and 3, 4, 5 otherwise. The
     * recursive calls pass the literal "0" or "1", so the chain stays on its branch. carte selects
     * both the image string and the last digit of the file name.
     */
    public void uploadfiles(final String message, final String codecinrecto, final String codecinverso, final String codecomptes, final String codeselfies, final String codepassport, final int position, final int carte, final String types, final String datecompte){
        String URL=getResources().getString(R.string.url_server)+"resources/Document/uploadFiles";
        // The file name must equal the docN value sent by postrequest plus ".jpeg". For example,
        // position 1 and carte 2 give code + stamp + "12.jpeg".
        String document = code+datecompte+position+carte+".jpeg";

        // The body is {"Documents":[{"NameFile":...,"dataFile":...}]} with exactly one entry. A
        // carte that is not among its branch's slots leaves that entry empty.
        JSONObject json = new JSONObject();
        JSONArray myarray=new JSONArray();
        JSONObject myData = new JSONObject();
        try {
            // Slots 1 and 2 carry the two type-"0" images, slot 3 carries codepassport, slot 4
            // carries codecomptes and slot 5 carries codeselfies.
            if (types.matches("0")) {
                if (carte == 1) {
                    myData.put("NameFile", document);
                    myData.put("dataFile", codecinrecto);
                }
                if (carte == 2) {
                    myData.put("NameFile", document);
                    myData.put("dataFile", codecinverso);
                }
                if (carte == 4) {
                    myData.put("NameFile", document);
                    myData.put("dataFile", codecomptes);

                }
                if (carte == 5) {
                    myData.put("NameFile", document);
                    myData.put("dataFile", codeselfies);

                }
            }else{
                if (carte == 3) {
                    myData.put("NameFile", document);
                    myData.put("dataFile", codepassport);
                }

                if (carte == 4) {
                    myData.put("NameFile", document);
                    myData.put("dataFile", codecomptes);

                }
                if (carte == 5) {
                    myData.put("NameFile", document);
                    myData.put("dataFile", codeselfies);

                }

            }
            myarray.put(myData);
            json.put("Documents",myarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Creer requete
        final String requestBody = json.toString();
        Log.i("ddf", "uploadfiles");
        RequestQueue requestQueue = LoginActivity.getRequestQueue(getContext());
        Request<String> request = new StringRequest(Request.Method.POST, URL, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response1) {
                if (getActivity() == null) return;

                Log.i("hgh", "onResponse: "+response1);
                JSONObject reponse;
                try {
                    reponse = new JSONObject(response1);


                    // Trace for types "0" at position 2: the reply for slot 1 starts slot 2, slot
                    // 2 starts slot 4, slot 4 starts slot 5, and slot 5's reply lowers chainsLeft.
                    // The names end in "21", "22", "24" and "25" before ".jpeg".
                    if (reponse.getString("message").matches("OK")) {
                        if(types.matches("0")) {
                            if (carte == 1) {

                                uploadfiles(message, codecinrecto, codecinverso, codecomptes, codeselfies, codepassport, position, 2, "0", datecompte);


                            }
                            if (carte == 2) {

                                uploadfiles(message, codecinrecto, codecinverso, codecomptes, codeselfies, codepassport, position, 4, "0", datecompte);


                            }

                            if (carte == 4) {

                                uploadfiles(message, codecinrecto, codecinverso, codecomptes, codeselfies, codepassport, position, 5, "0", datecompte);


                            }

                            if (carte == 5) {
                                // Only the last chain to finish closes the dialog and shows the
                                // final one.
                                if (--chainsLeft == 0) {
                                    progressDialog.dismiss();
                                    showDialogBlock(message);
                                }

                            }
                        }else {
                            // Passport branch: the reply for slot 3 starts slot 4, slot 4 starts
                            // slot 5, and slot 5 ends the chain below.
                            if (carte == 3) {

                                uploadfiles(message, codecinrecto, codecinverso, codecomptes, codeselfies, codepassport, position, 4, "1", datecompte);


                            }
                            if (carte == 4) {

                                uploadfiles(message, codecinrecto, codecinverso, codecomptes, codeselfies, codepassport, position, 5, "1", datecompte);


                            }
                            if (carte == 5) {
                                // Same end-of-chain step as the type "0" branch: only the chain
                                // that brings the count to zero closes the dialog.
                                if (--chainsLeft == 0) {
                                    progressDialog.dismiss();
                                    showDialogBlock(message);
                                }
                                }

                        }


                    } else {


                        // A non-"OK" upload reply stops this chain without lowering chainsLeft and
                        // offers to retry the whole post.
                        progressDialog.dismiss();
                        tr=false;
                        showDialogEureurTelechargement();

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any transport or HTTP failure of an upload dismisses the shared dialog, restores
                // the buttons, and offers the same retry as a non-"OK" reply.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                save.setEnabled(true);
                save.setActivated(true);
                addcompte.setEnabled(true);
                addcompte.setEnabled(true);

                if (error != null) {

                    showDialogEureurTelechargement();
                    }

            }

        })


        {

            @Override
            public Map<String, String> getHeaders()throws AuthFailureError {


                HashMap<String, String> params = new HashMap<String, String>();
                String sessionvalue ="";

                String timestamp =String.valueOf(System.currentTimeMillis());
                Log.i("dssd", "getHeaders: "+timestamp);

                String code_canal = getResources().getString(R.string.code_canal);
                String type_canal = getResources().getString(R.string.type_canal);
                String password = getResources().getString(R.string.password);
                String ip = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                String codeabonnes = RSA.encryptRSAversion2(code, pk, pr);
                sessionvalue=RSA.encryptRSAversion2(session, pk, pr);

                String codeterminal="";
                String pss="";
                String canal="";
                String typecanal="";
                String encryptedTimeStamp="";
                String ips="";

                try {
                    typecanal=  RSA.encryptRSAversion2(type_canal, pk, pr);
                    codeterminal=  RSA.encryptRSAversion2(deviceId, pk, pr);
                    ips=  RSA.encryptRSAversion2(ip, pk, pr);
                    RSA.encryptRSAversion2("", pk, pr);
                    canal=  RSA.encryptRSAversion2(code_canal, pk, pr);
                    pss=  RSA.encryptRSAversion2(password, pk, pr);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timestamp, pk, pr);	//TimeStamp
                } catch (Exception e) {
                    e.printStackTrace();

                }


                params.put("Content-Type", "application/json");

                params.put("cache-control", "no-cache");
                params.put("CodeCanal",canal);
                params.put("CodeAbonne",codeabonnes);
                params.put("password",pss);
                params.put("IDSession",sessionvalue);
                params.put("AdresseIp",ips);
                params.put("TypeCanal",typecanal);
                params.put("Parms","");
                params.put("TimeStamp",encryptedTimeStamp);
                params.put("CodeTerminal",codeterminal);
                return params;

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



            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Unlike in postrequest, a non-"0" EtatSession only queues the session dialog. The
                // response is still parsed and delivered to onResponse.
                String etatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), pr);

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
        // 50 s and a single attempt, so the POST is never sent twice.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                50000,
                0,
                1.0f));
        requestQueue.add(request);

    }
    /**
     * Shows one non-cancelable progress dialog and fires postrequest for every account at once,
     * without waiting for replies. The dialog is dismissed by the last upload chain to finish
     * and by the error handlers.
     */
    public void post(){
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Envois en cours...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // With three accounts, chainsLeft starts at 3, and the third chain to finish its slot-5
        // upload closes the dialog.
        chainsLeft = comptes.size();
        // count starts at 1; each account's position goes into its document names.
        int i=0,count=1;

      // Account i is sent with position i + 1. The first account's names therefore end in "1"
      // followed by the slot digit, and the second account's in "2" followed by the slot digit.
      while (i<comptes.size()){

          ImporterCompteItem items=comptes.get(i);
          postrequest( items.getRib(), items.getNature(), items.getImgcompte(), items.getImgselfie(),  count);
          i++;
          count++;
      }



    }
    /**
     * Starts an account's upload chain at slot 1 when types is "0" and at slot 3 otherwise. Every
     * other types value is passed on as "1", the literal that uploadfiles checks on its recursive
     * calls.
     */
    public void post1(final String message, final String codecinrecto, final String codecinverso, final String codecomptes, final String codeselfies, final String codepassport,final String types, final int position, final String datecompte){

        if(types.matches("0")) {
            uploadfiles(message, codecinrecto, codecinverso, codecomptes, codeselfies, codepassport, position, 1, "0", datecompte);

        }else {
            uploadfiles(message, codecinrecto, codecinverso, codecomptes, codeselfies, codepassport, position, 3, "1", datecompte);


        }
    }

}
