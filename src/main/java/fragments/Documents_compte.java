/*
 * Runs one step of an account-opening flow that collects document images. These are an ID card
 * front and back or a passport or residence card, a work certificate, an address proof, a bank
 * identity image and a camera selfie. onCreateView reads the "c" (account type) and "typeidentite"
 * arguments to choose which sections are visible, then wires each button to a gallery picker or
 * the camera with its own request code. onActivityResult decodes each returned image, shows it as
 * a rounded thumbnail and keeps it as a base64 JPEG string in a field. The Next button checks
 * those fields in a fixed order and then pushes RdvFragment with all images added to the incoming
 * bundle. The "abonne" preference "notecompte" decides whether a note dialog appears before the
 * first selfie.
 */
package fragments;

import static android.content.Context.MODE_PRIVATE;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.BitmapCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.badoualy.stepperindicator.StepperIndicator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import mylibrary.IOSDialog;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.ImageResizer;
import tn.poste.myposte.R;

/**
 * State lives in fields because each image arrives in a separate onActivityResult call after a
 * picker round trip. The host activity must be DashbordActivity, since the toolbar lookup casts to
 * it.
 */
public class Documents_compte extends Fragment {
     /**
      * Progress bar for the whole flow; onCreateView gives it 5 steps and puts it at step index 3.
      */
     StepperIndicator indicator;
     /**
      * Thumbnail slots; each picked image is scaled to a square whose side is the slot's own
      * height.
      */
     ImageView recto,verso,travail,domicile,selfie;
     Button recto_b,verso_b,travail_b,domicile_b,selfie_b,suivant,rib_b;
     /**
      * Base64 JPEG payloads, one per document. They start as "", and the Next checks treat "" as
      * "not provided", so the empty value is the missing marker. imagename is the cache file name
      * given to the camera.
      */
     String imgRectoCode="",imgVersoCode="",imgTravailCode="",imgAdresseCode="",imgSelfieCode="",imgPassCode="",imgRibCode="",imagename="";
     /**
      * Set to true only by a successful selfie capture (request 1888); Next refuses to continue
      * while it is false.
      */
     boolean taken=false;
     /**
      * Sections shown or hidden by account type and identity type in onCreateView.
      */
     LinearLayout revenu,adresse,justif,ver_lenear,rec_lenear,pass_lenear;
     TextView labelrevenu,textrevenu;
     ImageView passport,rib;
     /**
      * Content Uri of the cache file the camera writes the selfie into. It must still hold the
      * same value when result 1888 arrives, because that handler reads the photo back from it.
      */
     private Uri fileUri;
     Button passport_b;
     /**
      * compte holds the "c" argument compared against "2", "3" and "4". valcin is not reassigned
      * in this fragment and is forwarded as "identite".
      */
     String compte,valcin= "cin";
     /**
      * Identity type from "typeidentite"; "cin" selects the front/back card slots, and any other
      * value selects the passport slot.
      */
     String typ="";
    CheckBox check;
    ImageView note;
    /**
     * Holds the most recently shown note dialog so that its button listener can dismiss it.
     */
    AlertDialog alertDialog;
    /**
     * Mirrors the "notecompte" preference. true (the default) means the note has not yet been
     * confirmed, and false means it has.
     */
    boolean notecompte=true;


    public Documents_compte() {
        // Required empty public constructor
    }


    /**
     * Builds the screen, configures it from the arguments and the saved preference, attaches every
     * click handler and finally asks for camera and storage permissions.
     */
    @SuppressLint("WrongThread")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.document_compte, container, false);

        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The title lives in the activity's toolbar, so it is set here and set again in onResume.
        Toolbar toolbar=((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar=toolbar.findViewById(R.id.title_toolbar) ;
        SharedPreferences prefs = getActivity().getSharedPreferences("abonne", MODE_PRIVATE);
        String CodeAbonne=prefs.getString("CodeAbonne","");
        String IDSession=prefs.getString("IDSession","");
        title_toolbar.setText("Documents");

        rec_lenear=view.findViewById(R.id.recto_cin);
        ver_lenear=view.findViewById(R.id.verso_cin);
        pass_lenear=view.findViewById(R.id.passport_photo);
        labelrevenu=view.findViewById(R.id.labelrevenu);
        textrevenu=view.findViewById(R.id.textrevenu);

        indicator=view.findViewById(R.id.indicator);
        indicator.setStepCount(5);
        indicator.setCurrentStep(3);
        //initialisation imageview
        recto=view.findViewById(R.id.recto);
        verso=view.findViewById(R.id.verso);
        travail=view.findViewById(R.id.travail);
        domicile=view.findViewById(R.id.domicile);
        selfie=view.findViewById(R.id.selfie);
        adresse=view.findViewById(R.id.adresse);
        revenu=view.findViewById(R.id.revenus);
        passport=view.findViewById(R.id.passport);
        rib=view.findViewById(R.id.rib);
        justif=view.findViewById(R.id.justif);
        rib_b=view.findViewById(R.id.rib_b);
        check=view.findViewById(R.id.radio_accept);
        note=view.findViewById(R.id.note);

        // A false value means the user already confirmed the note once, so the icon for reopening
        // it is shown straight away. Otherwise it stays hidden until a selfie is taken.
        notecompte=  getActivity().getSharedPreferences("abonne", MODE_PRIVATE).getBoolean("notecompte", true);
        if (!notecompte){
            // Already Seen
            note.setVisibility(View.VISIBLE);
        }


        // Reopens the note for reading only; it does not change the preference or start the
        // camera.
        note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertWithoutAction();
            }
        });

        // With arguments present, "c" must also be present, because matches is called on it
        // directly. The same bundle is later extended and passed on by Next.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            typ=bundle.getString("typeidentite");
            compte= bundle.getString("c");
            // Type "2" drops the income section, and type "3" swaps the income and address
            // sections for the justification section. Every other type shows the address section,
            // and type "4" keeps income but relabels it as a residence or consular card. Example:
            // "3" shows only justif, while "4" shows address and the relabelled income section.
            if(compte.matches("2")){
                revenu.setVisibility(View.GONE);
            }
            if(compte.matches("3")){
                justif.setVisibility(View.VISIBLE);
                revenu.setVisibility(View.GONE);
                adresse.setVisibility(View.GONE);
            }else{
                justif.setVisibility(View.GONE);
                adresse.setVisibility(View.VISIBLE);
            }
            if(compte.matches("4")){
                labelrevenu.setText("Carte séjour ou consulaire");
                textrevenu.setText("Joindre un justificatif de votre résidence à l'étranger");
            }
            // "cin" needs both card sides; anything else, including an empty string, shows the
            // single passport slot instead.
            if(typ.matches("cin")){
                rec_lenear.setVisibility(View.VISIBLE);
                ver_lenear.setVisibility(View.VISIBLE);
                pass_lenear.setVisibility(View.GONE);
            }else{
                rec_lenear.setVisibility(View.GONE);
                ver_lenear.setVisibility(View.GONE);
                pass_lenear.setVisibility(View.VISIBLE);
            }
        }


        // Placeholder images. One rounded drawable (rbd) is shared by all six document slots,
        // while the selfie slot gets its own.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.img_182);
        // Create a new rounded drawable
        RoundedBitmapDrawable rbd = RoundedBitmapDrawableFactory.create(getResources(), bm);
        rbd.setCornerRadius(10.0f);

        Bitmap bb = BitmapFactory.decodeResource(getResources(), R.drawable.sl);
        // Create a new rounded drawable
        RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(getResources(), bb);
        rb.setCornerRadius(10.0f);

        recto.setImageDrawable(rbd);
        verso.setImageDrawable(rbd);
        travail.setImageDrawable(rbd);
        domicile.setImageDrawable(rbd);
        selfie.setImageDrawable(rb);
        passport.setImageDrawable(rbd);
        rib.setImageDrawable(rbd);


        recto_b=view.findViewById(R.id.recto_b);
        verso_b=view.findViewById(R.id.verso_b);
        travail_b=view.findViewById(R.id.travail_b);
        domicile_b=view.findViewById(R.id.domicile_b);
        selfie_b=view.findViewById(R.id.selfie_b);
        passport_b=view.findViewById(R.id.passport_b);

        suivant=view.findViewById(R.id.suivant);

        // Each gallery button uses a distinct request code so onActivityResult can route the
        // result: 1 front, 2 back, 3 work, 4 address, 6 passport, 7 bank identity.
        recto_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 1);
            }
        });
        verso_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 2);
            }
        });
        travail_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 3);
            }
        });
        domicile_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 4);
            }
        });
        // The preference is re-read on each tap. While the note is unconfirmed, the dialog is
        // shown and its button starts the camera. Afterwards the camera opens directly.
        selfie_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences("abonne", MODE_PRIVATE);
                notecompte =prefs.getBoolean("notecompte", true);
                if (notecompte==true ){
                    showAlertWithAction();
                }else{
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    imagename="selfie.jpg";
                    // The photo goes to a fixed name in the app cache, so each new capture
                    // overwrites the previous selfie file.
                    String path = getContext().getCacheDir() + "/" + imagename;
                    File file=new File(path);

                    // FileProvider only grants a Uri for a provider declared with this exact
                    // authority, the package name plus ".fileprovider"; the camera app writes the
                    // full-size image through it.
                    fileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                    startActivityForResult(intent, 1888);

                }

            }
        });
        passport_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 6);
            }
        });
        rib_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 7);
            }
        });

        // Looks up the same button again and attaches the validation and navigation handler.
        suivant=view.findViewById(R.id.suivant);
        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Estimates size as ceil(length/3)*4 of each base64 string. Example: a
                // 1,500,000-character string gives 500,000*4 = 2,000,000. An empty, unprovided
                // image gives 0.
                int tailleRecto = (int) (Math.ceil((double)imgRectoCode.length()/3d)*4d);
                int tailleTravail = (int) (Math.ceil((double) imgTravailCode.length()/3d)*4d);
                int tailleAdresse = (int) (Math.ceil((double) imgAdresseCode.length()/3d)*4d);
                int tailleSelfie = (int) (Math.ceil((double) imgSelfieCode.length()/3d)*4d);
                int tailleVerso = (int) (Math.ceil((double) imgVersoCode.length()/3d)*4d);
                int taillePass = (int) (Math.ceil((double) imgPassCode.length()/3d)*4d);
                int tailleRib = (int) (Math.ceil((double) imgRibCode.length()/3d)*4d);

                // Integer division truncates to whole millions. Example: 2,000,000 becomes 2 and
                // passes, while 2,999,999 also becomes 2; only values of 3,000,000 and above
                // exceed 2.
                tailleRecto=(tailleRecto/1000000);
                tailleTravail=(tailleTravail/1000000);
                tailleAdresse=(tailleAdresse/1000000);
                tailleSelfie=(tailleSelfie/1000000);
                tailleVerso=(tailleVerso/1000000);
                taillePass=(taillePass/1000000);
                tailleRib=(tailleRib/1000000);


                // The checks run in a fixed order and only the first failure is reported. The
                // order is consent checkbox, ID images, work proof, address proof, selfie, then
                // size.
                if (!check.isChecked()){
                    showDialog("Veuillez autoriser à la Poste Tunisienne d'enregistrer vos documents envoyés");
                }else {
                    // Card identity requires both the front and the back.
                    if (typ.matches("cin") && (imgRectoCode.matches("")||imgVersoCode.matches("")  )){  //Cin
                        showDialog(getResources().getString(R.string.obligatoire_compte_1));
                    }else {
                        // Any non-card identity requires the passport or residence-card image.
                        if (!typ.matches("cin") && imgPassCode.matches("") ){
                            showDialog("Vous devez upload carte séjour");
                        }else {
                            // Work proof is required for every account type except "2" and "3".
                            if (!compte.matches("2") && !compte.matches("3") && imgTravailCode.matches("")){
                                showDialog("Vous devez Joindre une attestation de travail récent");
                            }else {
                                // Address proof is required unless the type is "3", matching the
                                // section that onCreateView hides for that type.
                                if (!compte.matches("3") && imgAdresseCode.matches("")){
                                    showDialog("Vous devez Joindre un justificatif de votre adresse de résidence");
                                }else{
                                    // The selfie is tracked by the taken flag rather than by
                                    // checking imgSelfieCode for "".
                                    if (!taken){
                                        showDialog("Vous devez Faire un selfi avec votre camera pour confirmer votre identité");
                                    }
                                    else{
                                        // The bank identity image is never required, but it still
                                        // counts here if it was picked.
                                        if (tailleRecto>2 || tailleTravail>2 || tailleAdresse>2 || tailleSelfie>2 || tailleVerso>2 || taillePass>2 || tailleRib>2){
                                            showDialog("Taille des images uploader ne doit dépasse 2 Mo");

                                        }else{
                                            // Reuses the incoming bundle, so "c" and
                                            // "typeidentite" travel on together with the image
                                            // strings.
                                            Fragment rdvFragment = new RdvFragment();
                                            bundle.putString("identite",valcin);
                                            bundle.putString("coderectocin",imgRectoCode);
                                            bundle.putString("codeversoocin",imgVersoCode);
                                            bundle.putString("codepassport",imgPassCode);
                                            bundle.putString("coderib",imgRibCode);
                                            bundle.putString("codetravail",imgTravailCode);
                                            bundle.putString("codedomicile",imgAdresseCode);
                                            bundle.putString("codeselfie",imgSelfieCode);

                                            rdvFragment.setArguments(bundle);
                                            FragmentTransaction fm = getFragmentManager().beginTransaction();
                                            // Uses add rather than replace, so this fragment stays
                                            // underneath, and the back stack entry returns the
                                            // user to it.
                                            fm.add(R.id.fragment_container, rdvFragment,"Back");
                                            fm.addToBackStack("home");
                                            fm.commit();
                                        }


                                    }

                                }

                            }

                        }
                    }

                }






            }
        });



        // Runs on every view creation; getPermission requests nothing once all three permissions
        // are granted.
        getPermission();
        return view;

    }
    /**
     * Handles the request code 100 used by getPermission. Only the first result, CAMERA (the first
     * permission in the requested array), decides whether the camera starts under the selfie code
     * 1888.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("", "onRequestPermissionsResult: Granted");
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1888);
            }else{
                Log.i("", "onRequestPermissionsResult: Denied");
            }

        }
    }

    /**
     * Dispatches by request code. The gallery branches share one pipeline: open the returned Uri,
     * decode it, show a square rounded thumbnail, compress to JPEG and store the result as base64.
     * Cancelled results leave the stored string unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            //recto
            if(resultCode == getActivity().RESULT_OK){
                try {
                    Bitmap selectedImage = null;
                    Uri imageUri = data.getData();
                    // The stream is closed as soon as decoding finishes, so the bitmap does not
                    // depend on it.
                    InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                    selectedImage = BitmapFactory.decodeStream(imageStream);
                    try { imageStream.close(); } catch (IOException e) { e.printStackTrace(); }
                    Log.i("fddf1", "onActivityResult: " +BitmapCompat.getAllocationByteCount(selectedImage));

                    // Passing the height for both width and height makes the thumbnail square,
                    // ignoring the source aspect ratio.
                    Bitmap resized = Bitmap.createScaledBitmap(selectedImage, recto.getHeight(),recto.getHeight(),false);
                    RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(getResources(), resized);
                    rb.setCornerRadius(10.0f);

                    recto.setImageDrawable(rb);
                    // Only the byte count of the reduced copy is computed; the stored JPEG is
                    // still compressed from the full selectedImage.
                    int reducedByteCount = BitmapCompat.getAllocationByteCount(ImageResizer.reduceBitmapSize(selectedImage,240000));

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Gallery document images for the front, back, work proof and address proof
                    // use JPEG quality 50.
                    selectedImage.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                    byte[] byteArrayImage = baos.toByteArray();

                    // Base64.DEFAULT inserts line breaks, and these also count towards the length
                    // used by the size check on Next.
                    imgRectoCode = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);



                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.i("dfdf", "onActivityResult: "+e.getMessage());
                }
            }
        }
        // Back of the ID card; same pipeline as the front, stored in imgVersoCode.
        if (requestCode == 2) {
            //verso
            if(resultCode == getActivity().RESULT_OK){
                try {
                    Bitmap selectedImage = null;
                    Uri imageUri = data.getData();
                    InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                    selectedImage = BitmapFactory.decodeStream(imageStream);
                    try { imageStream.close(); } catch (IOException e) { e.printStackTrace(); }
                    Log.i("fddf1", "onActivityResult: " +BitmapCompat.getAllocationByteCount(selectedImage));

                    Bitmap resized = Bitmap.createScaledBitmap(selectedImage, verso.getHeight(),verso.getHeight(),false);
                    RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(getResources(), resized);
                    rb.setCornerRadius(10.0f);
                    verso.setImageDrawable(rb);


                    int reducedByteCount = BitmapCompat.getAllocationByteCount(ImageResizer.reduceBitmapSize(selectedImage,240000));

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    selectedImage.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                    byte[] byteArrayImage = baos.toByteArray();

                    imgVersoCode = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.i("dfdf", "onActivityResult: "+e.getMessage());

                }
            }
        }
        // Work certificate; stored in imgTravailCode, which Next requires unless the type is "2"
        // or "3".
        if (requestCode == 3) {
            //travail
            if(resultCode == getActivity().RESULT_OK){
                try {
                    Bitmap selectedImage = null;
                    Uri imageUri = data.getData();
                    InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                    selectedImage = BitmapFactory.decodeStream(imageStream);
                    try { imageStream.close(); } catch (IOException e) { e.printStackTrace(); }
                    Log.i("fddf1", "onActivityResult: " +BitmapCompat.getAllocationByteCount(selectedImage));

                    Bitmap resized = Bitmap.createScaledBitmap(selectedImage, travail.getHeight(),travail.getHeight(),false);
                    RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(getResources(), resized);
                    rb.setCornerRadius(10.0f);
                    travail.setImageDrawable(rb);

                    int reducedByteCount = BitmapCompat.getAllocationByteCount(ImageResizer.reduceBitmapSize(selectedImage,240000));

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    selectedImage.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                    byte[] byteArrayImage = baos.toByteArray();

                    imgTravailCode = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.i("dfdf", "onActivityResult: "+e.getMessage());

                }
            }
        }

        // Address proof; stored in imgAdresseCode, which Next requires unless the type is "3".
        if (requestCode == 4) {
            //domicile
            if(resultCode == getActivity().RESULT_OK){
                try {
                    Bitmap selectedImage = null;
                    Uri imageUri = data.getData();
                    InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                    selectedImage = BitmapFactory.decodeStream(imageStream);
                    try { imageStream.close(); } catch (IOException e) { e.printStackTrace(); }
                    Log.i("fddf1", "onActivityResult: " +BitmapCompat.getAllocationByteCount(selectedImage));

                    Bitmap resized = Bitmap.createScaledBitmap(selectedImage, domicile.getHeight(),domicile.getHeight(),false);
                    RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(getResources(), resized);
                    rb.setCornerRadius(10.0f);

                    domicile.setImageDrawable(rb);


                    int reducedByteCount = BitmapCompat.getAllocationByteCount(ImageResizer.reduceBitmapSize(selectedImage,240000));

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    selectedImage.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                    byte[] byteArrayImage = baos.toByteArray();

                    imgAdresseCode = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.i("dfdf", "onActivityResult: "+e.getMessage());

                }
            }
        }
        // Selfie result: the full-size photo is read back from fileUri rather than from the intent
        // data, because the capture was written to that file.
        if (requestCode == 1888) {

            if(resultCode == getActivity().RESULT_OK) {

                try {

                    // Only IOException is caught, which covers failures to read the captured file.
                    Bitmap thumbnail = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), fileUri);
                    Log.i("fddf", "onActivityResult: ffdfdf ");

                    selfie.setImageBitmap(Bitmap.createScaledBitmap(thumbnail, selfie.getHeight(), selfie.getHeight(), false));

                    // The rounded square drawable replaces the plain scaled bitmap set just above,
                    // so it is what remains visible.
                    RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(getResources(), Bitmap.createScaledBitmap(thumbnail, selfie.getHeight(), selfie.getHeight(), false));
                    rb.setCornerRadius(10.0f);
                    selfie.setImageDrawable(rb);


                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The selfie uses quality 40, lower than the document images, to keep its
                    // encoded string smaller against the 2-million size check.
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                    byte[] byteArrayImage = baos.toByteArray();

                    imgSelfieCode = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

                    // After the first capture the note icon becomes visible so the user can reread
                    // it.
                    note.setVisibility(View.VISIBLE);

                    taken=true;



                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // Passport or residence card; compressed at quality 100, so it produces the largest
        // strings and is the most likely to exceed the size limit.
        if (requestCode == 6) {
            //passport
            if(resultCode == getActivity().RESULT_OK){
                try {
                    Bitmap selectedImage = null;
                    Uri imageUri = data.getData();
                    InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                    selectedImage = BitmapFactory.decodeStream(imageStream);
                    try { imageStream.close(); } catch (IOException e) { e.printStackTrace(); }
                    Log.i("fddf1", "onActivityResult: " +BitmapCompat.getAllocationByteCount(selectedImage));

                    Bitmap resized = Bitmap.createScaledBitmap(selectedImage, passport.getHeight(),passport.getHeight(),false);
                    RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(getResources(), resized);
                    rb.setCornerRadius(10.0f);

                    passport.setImageDrawable(rb);


                    int reducedByteCount = BitmapCompat.getAllocationByteCount(ImageResizer.reduceBitmapSize(selectedImage,240000));

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] byteArrayImage = baos.toByteArray();

                    imgPassCode = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.i("dfdf", "onActivityResult: "+e.getMessage());

                }
            }
        }

        // Bank identity image; also compressed at quality 100 and stored in imgRibCode.
        if (requestCode == 7) {
            //rib
            if(resultCode == getActivity().RESULT_OK){
                try {
                    Bitmap selectedImage = null;
                    Uri imageUri = data.getData();
                    InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                    selectedImage = BitmapFactory.decodeStream(imageStream);
                    try { imageStream.close(); } catch (IOException e) { e.printStackTrace(); }
                    Log.i("fddf1", "onActivityResult: " +BitmapCompat.getAllocationByteCount(selectedImage));

                    Bitmap resized = Bitmap.createScaledBitmap(selectedImage, rib.getHeight(),rib.getHeight(),false);
                    RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(getResources(), resized);
                    rb.setCornerRadius(10.0f);

                    rib.setImageDrawable(rb);


                    int reducedByteCount = BitmapCompat.getAllocationByteCount(ImageResizer.reduceBitmapSize(selectedImage,240000));

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] byteArrayImage = baos.toByteArray();

                    imgRibCode = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.i("dfdf", "onActivityResult: "+e.getMessage());

                }
            }
        }

    }
    /**
     * Shows a one-button message dialog; the validation chain on Next reports each failure through
     * it.
     */
    public void showDialog(String msg ){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {
                dialog1.cancel();
            }
        });
        builder.show();
    }
    /**
     * Sets the toolbar title again whenever this fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        Toolbar toolbar=((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar=toolbar.findViewById(R.id.title_toolbar) ;
        title_toolbar.setText("Documents");



    }

    /**
     * Shows the note layout only for reading; its button just dismisses the dialog.
     */
    public void showAlertWithoutAction() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view has no parent, which is fine here because the dialog sets its own container.
        View customView = inflater.inflate(R.layout.custom_note_dialog,null);
        alertDialogBuilder.setView(customView);
        Button closeButton = customView.findViewById(R.id.confirm_btn);
        // Set a click listener for the dialog's button widget

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss the dialog
                alertDialog.dismiss();

            }
        });
        // Cancelling by back press or outside touch simply closes the dialog.
        alertDialogBuilder.setCancelable(true);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(true);


    }

    /**
     * Same note layout, but confirming records that it was seen and continues to the camera.
     * Cancelling by an outside touch or back press skips both, so the next selfie tap shows the
     * note again.
     */
    public void showAlertWithAction() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.custom_note_dialog,null);
        alertDialogBuilder.setView(customView);
        Button closeButton = customView.findViewById(R.id.confirm_btn);
        // Set a click listener for the dialog's button widget

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss the dialog, remember the note was seen, then take the selfie
                alertDialog.dismiss();
                // Writing false makes later selfie taps skip this dialog and makes onCreateView
                // show the note icon on later visits.
                SharedPreferences.Editor edittor = getActivity().getSharedPreferences("abonne", MODE_PRIVATE).edit();
                edittor.putBoolean("notecompte", false);
                edittor.apply();
                edittor.commit();
                openSelfie();


            }
        });
        alertDialogBuilder.setCancelable(true);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(true);


    }
    /**
     * Starts a camera capture into the cache file "selfie.jpg" and stores its Uri in fileUri for
     * the 1888 handler. These are the same steps the selfie button takes once the note has been
     * confirmed.
     */
    public void openSelfie(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imagename="selfie.jpg";

        String path = getContext().getCacheDir() + "/" + imagename;
        File file=new File(path);

        fileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        startActivityForResult(intent, 1888);
    }

    /**
     * Each check returns 0 when granted and -1 when denied, so the sum differs from
     * PERMISSION_GRANTED (0) whenever any one is missing. Example: 0+0+0 = 0 requests nothing,
     * while 0 + -1 + 0 = -1 triggers the request.
     */
    public void getPermission() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA)
                + ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                + ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

                != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog appears only when the system flags one for CAMERA. Its "OUI"
            // button sends the same three-permission request as the direct branch, and "REFUSER"
            // sends nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CAMERA)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Autoriser l'application MyPost à accéder à vos photos et votre camera ?");
                builder.setPositiveButton("OUI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.CAMERA,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},100);
                    }
                });
                builder.setNegativeButton("REFUSER",null);
                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                // Requests all three permissions at once with code 100, the same code
                // onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},100);
            }
        }

    }

}
