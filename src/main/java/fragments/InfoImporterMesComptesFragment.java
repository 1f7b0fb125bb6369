/*
 * Collects a subscriber's identity details and ID images, then passes them to the
 * ListeImporterCompte fragment. On view creation it reads the subscriber code and session from the
 * "abonne" shared preferences, loads the RSA key pair, and calls getData. getData sends a Volley
 * GET for the profile with RSA-encrypted headers; profile values fill and lock form fields, and
 * the ID type chooses between two CIN pickers and one passport picker. Gallery picks return
 * through onActivityResult, which previews each image and stores it as Base64 JPEG text. The
 * "suivant" button checks every field and the required images before it adds the next fragment
 * with a Bundle.
 */
package fragments;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BitmapCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.ImageResizer;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class InfoImporterMesComptesFragment extends Fragment {
    EditText nom, prenom, telephone, email, identite;
    Button suivant, recto_b, verso_b, passport_b;
    /**
     * valcin "0" means CIN, which needs both recto and verso images, and "1" means the single
     * passport image; it starts at "0" and only getData changes it. The three image strings stay
     * empty until a pick succeeds, and validation tests exactly that emptiness.
     */
    String session, code, valcin = "0",codecinrecto = "", codecinverso = "", codepassport = "";
    TextView labelpiece;
    /**
     * Created at the end of getData, after the request is queued, and dismissed by the request's
     * listeners or by parseNetworkResponse.
     */
    ProgressDialog progressDialog;
    PublicKey publicKey;
    PrivateKey privateKey;
    ImageView recto, verso, passport;
    LinearLayout rec_lenear, ver_lenear, pass_lenear, ps;
    String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private Pattern pattern = Pattern.compile(EMAIL_PATTERN);
    /**
     * Reassigned on every validateEmail call.
     */
    private Matcher matcher;
    /**
     * Filled from "codeclient" in the profile reply; if the fetch or parsing fails before that
     * key, it stays empty and is still passed on.
     */
    String codeabn = "";

    /**
     * Binds views, reads the stored code and session (empty strings if absent), puts a rounded
     * placeholder on the three image views, wires the pickers, starts the profile fetch and asks
     * for camera and storage permissions.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.info_importer_mes_comptes, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The cast requires the host to be a DashbordActivity; any other host throws
        // ClassCastException here.
        Toolbar toolbar = ((Toolbar) ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord));
        TextView toolbarTitle = toolbar.findViewById(R.id.title_toolbar);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        code = sharedPreferences.getString("CodeAbonne", "");
        session = sharedPreferences.getString("IDSession", "");
        publicKey = RSA.getPublicKey();
        privateKey = RSA.getPrivateKey();
        nom = v.findViewById(R.id.nom);
        prenom = v.findViewById(R.id.prenom);
        telephone = v.findViewById(R.id.telephone);
        email = v.findViewById(R.id.email);
        labelpiece = v.findViewById(R.id.labelpiece);
        suivant = v.findViewById(R.id.suivant);
        identite = v.findViewById(R.id.identite);
        RadioButton rad_cin = v.findViewById(R.id.radio_cin);
        RadioButton rad_passport = v.findViewById(R.id.radio_passport);
        rec_lenear = v.findViewById(R.id.recto_cin);
        ver_lenear = v.findViewById(R.id.verso_cin);
        pass_lenear = v.findViewById(R.id.passport_photo);
        ps = v.findViewById(R.id.ps);
        recto_b = v.findViewById(R.id.recto_b);
        verso_b = v.findViewById(R.id.verso_b);
        passport_b = v.findViewById(R.id.passport_b);
        recto = v.findViewById(R.id.recto);
        verso = v.findViewById(R.id.verso);
        passport = v.findViewById(R.id.passport);
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.img_182);
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(this.getResources(), bitmap);
        // One drawable instance is shared by all three image views until a pick replaces one of
        // them.
        roundedBitmapDrawable.setCornerRadius(10.0f);
        recto.setImageDrawable(roundedBitmapDrawable);
        verso.setImageDrawable(roundedBitmapDrawable);
        passport.setImageDrawable(roundedBitmapDrawable);
        // Request codes 1, 2 and 6 select the recto, verso and passport branches in
        // onActivityResult, so they must stay in step with it.
        recto_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 1);
            }
        });
        verso_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 2);

            }
        });
        passport_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 6);

            }
        });


        // The fetch is asynchronous, so the form may still be empty and editable until the reply
        // arrives and locks the filled fields.
        getData();
        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each value is ceil(length / 3) * 4, divided by 1,000,000 with integer
                // truncation. For example, a 900,000-character string gives 300,000 * 4 =
                // 1,200,000, which becomes 1.
                int recto_mo = (int) (Math.ceil(((double) codecinrecto.length()) / 3) * 4) / (1000 * 1000);
                int verso_mo = (int) (Math.ceil(((double) codecinverso.length()) / 3) * 4) / (1000 * 1000);
                int passport_mo = (int) (Math.ceil(((double) codepassport.length()) / 3) * 4) / (1000 * 1000);
                // Checks run top to bottom; the first failure shows one dialog and stops.
                // matches("") is true only for an empty string.
                if (nom.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                } else if (prenom.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                } else if (telephone.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                } else if (!telephone.getText().toString().matches("") && ((telephone.getText().length()) < 8 || (telephone.getText().length()) > 8)) {
                    showDialog("Le numéro de téléphone est invalide. Il doit contenir 8 chiffres ");
                } else if (email.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                } else if (!validateEmail(email.getText().toString())) {
                    showDialog("Veuillez fournir une adresse e\u0301lectronique valide  ");
                } else if (identite.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                }else if (valcin.matches("0") && (codecinrecto.matches("") || codecinverso.matches(""))) {
                    showDialog("Vous devez Joindre une image de votre cin recto et verso");
                } else if (valcin.matches("1") && (codepassport.matches(""))) {
                    showDialog("Vous devez Joindre une image de votre passport");
                } else {
                    // All three image strings are sent whatever the type, so an image picked for
                    // the other type earlier is passed along as well.
                    Bundle bundle = new Bundle();
                    bundle.putString("nom", nom.getText().toString());
                    bundle.putString("prenom", prenom.getText().toString());
                    bundle.putString("type", valcin);
                    bundle.putString("cin", identite.getText().toString());
                    bundle.putString("telephone", telephone.getText().toString());
                    bundle.putString("email", email.getText().toString());
                    bundle.putString("codecinrecto", codecinrecto);
                    bundle.putString("codecinverso", codecinverso);
                    bundle.putString("codepassport", codepassport);
                    bundle.putString("codeabn", codeabn);
                    ListeImporterCompte listeImporterCompteFragment = new ListeImporterCompte();
                    listeImporterCompteFragment.setArguments(bundle);
                    FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // add, rather than replace, keeps this fragment in the container underneath,
                    // and the back-stack entry lets Back return to the filled form.
                    mFragmentTransaction.add(R.id.fragment_container, listeImporterCompteFragment, "Back");
                    mFragmentTransaction.addToBackStack("home");
                    mFragmentTransaction.commit();
                }
            }
        });

        toolbarTitle.setText("Importer mes comptes");
        ImageView logo = toolbar.findViewById(R.id.logo);
        ImageView partager_telecharger = toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer = toolbar.findViewById(R.id.filtrer);
        // Hides the filter and share icons on the shared toolbar; the logo is looked up but left
        // unchanged.
        filtrer.setVisibility(View.GONE);
        partager_telecharger.setVisibility(View.GONE);
        getPermission();
        return v;
    }

    /**
     * Sets the shared toolbar title again every time this fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((Toolbar) ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord));
        TextView toolbarTitle = toolbar.findViewById(R.id.title_toolbar);
        toolbarTitle.setText("Importer mes comptes");
    }

    /**
     * Plain message dialog whose only button cancels it.
     */
    public void showDialog(String message) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public void getData() {
        // The subscriber code read in onCreateView is appended as the last path segment; if it was
        // absent, the URL ends with the slash.
        String url = getResources().getString(R.string.url_server) + "resources/Client/detailsProfile/" + code;
        //CREATE THE REQUEST
        RequestQueue queue = LoginActivity.getRequestQueue(getContext());
        StringRequest profileRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                // Skips all UI work when the fragment is no longer attached, because the views and
                // resources are then unusable.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                try {
                    // getString throws JSONException for a missing key. Control then goes to the
                    // error dialog, and the fields handled before that key stay as they were set.
                    JSONObject jsonObject = new JSONObject(response);
                    codeabn = jsonObject.getString("codeclient");
                    // For each field, an empty value or the text "null" leaves it editable for the
                    // user. Any other value is shown and the field is locked so it cannot be
                    // changed.
                    if (jsonObject.getString("nomClient").matches("") || jsonObject.getString("nomClient").matches("null")) {
                        nom.setFocusable(true);
                        nom.setEnabled(true);
                    } else {
                        nom.setText(jsonObject.getString("nomClient"));
                        nom.setFocusable(false);
                        nom.setEnabled(false);
                    }
                    if (jsonObject.getString("prenomClient").equals("") || jsonObject.getString("prenomClient").matches("null")) {
                        prenom.setFocusable(true);
                        prenom.setEnabled(true);
                    } else {
                        prenom.setText(jsonObject.getString("prenomClient"));
                        prenom.setFocusable(false);
                        prenom.setEnabled(false);
                    }
                    if (jsonObject.getString("gsmClient").equals("") || jsonObject.getString("gsmClient").matches("null")) {
                        telephone.setFocusable(true);
                        telephone.setEnabled(true);
                    } else {
                        telephone.setText(jsonObject.getString("gsmClient"));
                        telephone.setFocusable(false);
                        telephone.setEnabled(false);
                    }
                    if (jsonObject.getString("emailClient").equals("") || jsonObject.getString("emailClient").matches("null")) {
                        email.setFocusable(true);
                        email.setEnabled(true);

                    } else {
                        email.setText(jsonObject.getString("emailClient"));
                        email.setFocusable(false);
                        email.setEnabled(false);

                    }
                    // The ID section is set up only when both the type and the number are present.
                    // Otherwise ps keeps its layout visibility and valcin stays "0".
                    if (!jsonObject.getString("typeidClient").equals("") && !jsonObject.getString("typeidClient").matches("null")) {
                        if (!jsonObject.getString("CarteidentiteClient").equals("") && !jsonObject.getString("CarteidentiteClient").matches("null")) {
                            ps.setVisibility(View.VISIBLE);
                            // Type "0" shows the CIN label and the two pickers. Type "1" shows the
                            // residence-card label and the passport picker. Any other type makes
                            // ps visible but leaves valcin and the pickers unchanged.
                            if (jsonObject.getString("typeidClient").matches("0")) {
                                labelpiece.setText("N°CIN");
                                valcin = "0";
                                rec_lenear.setVisibility(View.VISIBLE);
                                ver_lenear.setVisibility(View.VISIBLE);
                                pass_lenear.setVisibility(View.GONE);
                            }
                            if (jsonObject.getString("typeidClient").matches("1")) {
                                labelpiece.setText("N° de carte séjour");
                                valcin = "1";
                                rec_lenear.setVisibility(View.GONE);
                                ver_lenear.setVisibility(View.GONE);
                                pass_lenear.setVisibility(View.VISIBLE);
                            }

                            if (jsonObject.getString("CarteidentiteClient").matches("") || jsonObject.getString("CarteidentiteClient").matches("null")) {
                                identite.setFocusable(true);
                                identite.setEnabled(true);
                            } else {
                                identite.setText(jsonObject.getString("CarteidentiteClient"));
                                identite.setFocusable(false);
                                identite.setEnabled(false);
                            }
                        }
                    }

                } catch (JSONException e) {
                    // Shown for malformed JSON or a missing key.
                    showDialog(getResources().getString(R.string.error));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // Dismissed before any branch, so the form becomes usable again whatever the
                // error.
                progressDialog.dismiss();
                // An error with no HTTP response that is not one of the three connection or auth
                // types shows nothing more here. The bare VolleyError that parseNetworkResponse
                // returns after its own session dialog is one such case.
                if (error != null) {
                    // Connection and authentication failures share the connectivity message, even
                    // when they carry an HTTP response.
                    if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                        showDialog("Veuillez vérifier votre connexion internet");
                    }
                    // Any other error that carries an HTTP response ends with the unavailable-service
                    // dialog, unless the 408, 504 or session dialog was shown.
                    else if (error.networkResponse != null) {
                        // A 408 leads to the timeout dialog and a 504 to the session dialog; both
                        // end with a return, so the generic message below is not shown.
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
                        } else if (error.networkResponse.headers != null) {
                            if (error.networkResponse.headers.containsKey("EtatSession")) {
                                // The header is decrypted with the private key, and any value
                                // other than "0" is treated as an ended session.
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
                        // Reached for any other status, for missing headers, and for a session
                        // header that decrypts to "0".
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }

                }
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String cod_canal = "";
                String Password = "";
                String encryptedTimeStamp = "";
                String ip = "";
                String type_canal = "";
                String terminal = "";
                // The timestamp is taken when the headers are built, so it reflects the moment the
                // request is sent.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String codecanal = getResources().getString(R.string.code_canal);
                String password = getResources().getString(R.string.password);
                String typeCanal = getResources().getString(R.string.type_canal);
                String code = InfoImporterMesComptesFragment.this.code;
                String localIp = LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: " + localIp);
                // The device's ANDROID_ID is encrypted into the CodeTerminal header.
                String androidid = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // These two are encrypted outside the try, so an exception from either one leaves
                // getHeaders; they are not caught and sent empty.
                String CodeAbonne = RSA.encryptRSAversion2(InfoImporterMesComptesFragment.this.code, publicKey, privateKey);
                String IDSession = RSA.encryptRSAversion2(session, publicKey, privateKey);
                // On failure, every value not yet encrypted is sent empty
                try {
                    type_canal = RSA.encryptRSAversion2(typeCanal, publicKey, privateKey);
                    terminal = RSA.encryptRSAversion2(androidid, publicKey, privateKey);
                    ip = RSA.encryptRSAversion2(localIp, publicKey, privateKey);
                    RSA.encryptRSAversion2(code, publicKey, privateKey);
                    cod_canal = RSA.encryptRSAversion2(codecanal, publicKey, privateKey);
                    Password = RSA.encryptRSAversion2(password, publicKey, privateKey);
                    encryptedTimeStamp = RSA.encryptRSAversion2(timestamp, publicKey, privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("Content-Type", "application/json");
                params.put("cache-control", "no-cache");
                params.put("CodeCanal", cod_canal);
                params.put("CodeAbonne", CodeAbonne);
                params.put("password", Password);
                params.put("IDSession", IDSession);
                params.put("AdresseIp", ip);
                params.put("TypeCanal", type_canal);
                params.put("Parms", "");
                params.put("TimeStamp", encryptedTimeStamp);
                params.put("CodeTerminal", terminal);
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread, so the session dialog is posted to the UI
                // thread. Only "0" counts as a live session. Otherwise the reply goes to the error
                // listener, so onResponse does not fill the form.
                String EtatSession = RSA.decryptRSAversion2(response.headers.get("EtatSession"), privateKey);
                // matches("0") needs the whole decrypted text to be exactly "0"; for example, "00"
                // counts as expired.
                if (!EtatSession.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogueSession();
                        }
                    });
                    // An empty VolleyError carries no network response, so the error listener
                    // shows no second dialog.
                    return Response.error(new VolleyError());

                }
                // A live session falls through to the standard StringRequest parsing, which passes
                // the body text to onResponse.
                return super.parseNetworkResponse(response);
            }
        };
        // The queue is shared through LoginActivity rather than created for each call.
        queue.add(profileRequest);
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Non-cancelable, so the form cannot be used until a listener dismisses the dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The only button opens LoginActivity and finishes the host activity, so the user cannot
     * return to the dashboard with the old session.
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
     * Same re-login path as dialogueSession, with the timeout wording.
     */
    public void dialogueTimeout() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau ");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        });
        builder.show();
    }

    /**
     * Code 100 matches the requests made in getPermission. Only grantResults[0] is read, which is
     * CAMERA in the requested order. On grant, the camera capture activity is started with request
     * code 1888.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("", "onRequestPermissionsResult: Granted");
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1888);
                } else {
                    Log.i("", "onRequestPermissionsResult: Denied");
                }
                break;
            }
        }

    }

    /**
     * Only results with request codes 1, 2 and 6 and RESULT_OK are handled, so a cancelled pick
     * keeps the earlier image and string. Each branch decodes the picked image, shows a rounded
     * square preview, closes the stream, and stores the full image as JPEG at quality 50 in
     * Base64. Only FileNotFoundException is caught, and it leaves the stored string unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                final Uri imageUri = data.getData();
                final InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                // The preview side is recto's current height for all three pickers, so the preview
                // shape follows that view's layout.
                Bitmap scaled = Bitmap.createScaledBitmap(selectedImage, recto.getHeight(), recto.getHeight(), false);
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(this.getResources(), scaled);
                roundedBitmapDrawable.setCornerRadius(10.0f);
                int originalByteCount = BitmapCompat.getAllocationByteCount(selectedImage);
                Log.i("fddf1", "onActivityResult: " + originalByteCount);
                recto.setImageDrawable(roundedBitmapDrawable);
                // The stream is closed only after decoding, and the decoded bitmap is kept in
                // memory for compression below.
                closeStream(imageStream);
                int reducedByteCount = BitmapCompat.getAllocationByteCount(ImageResizer.reduceBitmapSize(selectedImage, 240000));
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Compresses the full decoded bitmap, not the scaled preview, so the upload keeps
                // the picked image's dimensions.
                selectedImage.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                // Base64.DEFAULT inserts line breaks into the encoded text, and those breaks count
                // toward the length used in the suivant size figures.
                codecinrecto = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.i("dfdf", "onActivityResult: " + e.getMessage());
            }

        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            try {
                final Uri imageUri = data.getData();
                final InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                Bitmap scaled = Bitmap.createScaledBitmap(selectedImage, recto.getHeight(), recto.getHeight(), false);
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(this.getResources(), scaled);
                roundedBitmapDrawable.setCornerRadius(10.0f);
                verso.setImageDrawable(roundedBitmapDrawable);
                closeStream(imageStream);
                ImageResizer.reduceBitmapSize(selectedImage, 240000);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                selectedImage.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                // Fills the verso slot, which validation requires when valcin is "0".
                codecinverso = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.i("dfdf", "onActivityResult: " + e.getMessage());
            }

        }
        if (requestCode == 6 && resultCode == RESULT_OK) {
            try {
                final Uri imageUri = data.getData();
                final InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                Bitmap scaled = Bitmap.createScaledBitmap(selectedImage, recto.getHeight(), recto.getHeight(), false);
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(this.getResources(), scaled);
                roundedBitmapDrawable.setCornerRadius(10.0f);
                passport.setImageDrawable(roundedBitmapDrawable);
                closeStream(imageStream);
                ImageResizer.reduceBitmapSize(selectedImage, 240000);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                selectedImage.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                // Fills the passport slot, which validation requires when valcin is "1".
                codepassport = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.i("dfdf", "onActivityResult: " + e.getMessage());
            }

        }
    }

    public boolean validateEmail(final String mail) {

        matcher = pattern.matcher(mail);
        return matcher.matches();

    }

    /**
     * An IOException on close is only printed, so the picked image has already been applied when
     * it happens.
     */
    private void closeStream(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The three check results are summed. PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so
     * the sum is 0 only when all three are granted. For example, with camera denied, -1 + 0 + 0 =
     * -1, and a request is made.
     */
    public void getPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) +
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) +
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Some permissions are not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                // Show an alert dialog explaining the requested permissions
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Shown only when Android reports that a CAMERA rationale is due. "REFUSER" closes
                // the dialog without asking, and "OUI" sends the same request as the else branch.
                builder.setMessage("Autoriser l'application MyPost à accéder à vos photos et votre camera ?");
                builder.setPositiveButton("OUI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                100);

                    }
                });
                builder.setNegativeButton("REFUSER", null);
                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                // The request goes through the host activity with code 100, the code that
                // onRequestPermissionsResult here handles.
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            }
        }

    }
}
