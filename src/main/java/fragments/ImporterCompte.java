/*
 * Collects an account to attach to the user's list. The user picks an account type in a spinner,
 * types the account number, picks a proof image from the gallery, takes a selfie with the camera
 * and ticks a consent box. Both images come back through onActivityResult, are shown as rounded
 * thumbnails and are kept as Base64 JPEG strings in codecompte and codeselfie. The spinner choice
 * is kept in natures. The save handler checks these fields in a fixed order and, when all pass,
 * hands them to the target fragment as an Intent with RESULT_OK, then pops the back stack. A
 * shared-preferences flag, noteimporte, decides whether a note dialog comes before the first
 * selfie.
 */
package fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import model.Places;

import mylibrary.IOSDialog;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.R;

public class ImporterCompte extends Fragment {
    Button save, compteb, selfieb;
    EditText compte;
    Spinner nature;
    /**
     * Title of the chosen spinner entry. It stays empty until an entry other than the hint at
     * index 0 is selected, and the save check tests for exactly that.
     */
    String natures = "";
    /**
     * Base64 text of each compressed JPEG. An empty string means that image has not been supplied
     * yet.
     */
    String codecompte = "", codeselfie = "";
    List<Places> natureList;
    CheckBox check;
    AlertDialog alertDialog;
    ImageView imgselfie, imgcompte, note;
    String imagename = "";
    /**
     * Content Uri given to the camera as its output target. It is saved in onSaveInstanceState and
     * restored in onCreateView, so the 1888 result can still read the file after the fragment is
     * rebuilt.
     */
    private Uri fileUri;
    /**
     * True until the user confirms the note dialog once. While it is true, the selfie button shows
     * the note instead of opening the camera.
     */
    boolean noteimporte = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The saved Uri is restored only when the field is empty, so a value already set on this
        // instance is not overwritten.
        if (savedInstanceState != null && fileUri == null) {
            fileUri = savedInstanceState.getParcelable("fileUri");
        }
        View view = inflater.inflate(R.layout.importer_compte, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        // The cast assumes the host activity is DashbordActivity. The toolbar belongs to the
        // activity, not to this fragment's layout.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);

        save = view.findViewById(R.id.save);
        compteb = view.findViewById(R.id.compte_b);
        selfieb = view.findViewById(R.id.selfie_b);
        compte = view.findViewById(R.id.rib);
        nature = view.findViewById(R.id.nature);
        imgselfie = view.findViewById(R.id.imgselfie);
        imgcompte = view.findViewById(R.id.imgcompte);
        check = view.findViewById(R.id.radio_accept);
        note = view.findViewById(R.id.note);

        SharedPreferences preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
        // The default of true means the note has not been confirmed yet. The note icon appears
        // only once confirming the dialog has cleared the flag.
        noteimporte = preferences.getBoolean("noteimporte", true);
        if (noteimporte == false) {
            note.setVisibility(View.VISIBLE);
        }

        Bundle bundle = new Bundle();
        note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlertWithoutAction();
            }
        });


        // Placeholder thumbnails with corner radius 10, shown until an image is chosen.
        Bitmap compteBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.img_182);
        RoundedBitmapDrawable roundCompte = RoundedBitmapDrawableFactory.create(getResources(), compteBitmap);
        roundCompte.setCornerRadius(10);
        Bitmap selfieBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.sl);
        RoundedBitmapDrawable roundSelfie = RoundedBitmapDrawableFactory.create(getResources(), selfieBitmap);
        roundSelfie.setCornerRadius(10);

        imgselfie.setImageDrawable(roundSelfie);
        imgcompte.setImageDrawable(roundCompte);


        natureList = new ArrayList<>();
        // Index 0 is a hint entry that the adapter disables. The positions matter because the
        // selection listener treats position 3 (SICAV) on its own.
        natureList.add(0, new Places("0", "Type de compte"));
        natureList.add(1, new Places("1", "CCP"));
        natureList.add(2, new Places("2", "CEP"));
        natureList.add(3, new Places("3", "SICAV"));
        natureList.add(4, new Places("4", "Ena Tounsi"));


        compteb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 sends the picked gallery image to the account-proof branch of
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.putExtra("test", "test");

                startActivityForResult(intent, 1);
            }
        });
        selfieb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read again at click time because confirming the note dialog changes
                // the stored value after onCreateView ran.
                SharedPreferences preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);
                noteimporte = preferences.getBoolean("noteimporte", true);
                if (noteimporte == true) {
                    showAlertWithAction();

                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full photo into a cache file exposed through the
                    // FileProvider authority "<package name>.fileprovider". Request code 1888
                    // makes onActivityResult read it back from fileUri.
                    imagename = "selfiec.jpg";
                    String imagePath = getContext().getCacheDir() + "/" + imagename;
                    File newfile = new File(imagePath);

                    fileUri = FileProvider.getUriForFile(
                            getActivity().getApplicationContext(),
                            getActivity().getApplicationContext().getPackageName() + ".fileprovider",
                            newfile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    startActivityForResult(intent, 1888);
                }

            }
        });


        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order and only the first failing one shows a dialog:
                // consent, type chosen, number entered, length for the type, account image,
                // selfie.
                if (!check.isChecked()) {
                    showDialog("Veuillez autoriser à la Poste Tunisienne d'enregistrer vos documents envoyés");
                } else if (natures.matches("")) {
                    showDialog(getResources().getString(R.string.required));
                } else if (compte.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                }
                // validate SICAV account length
                else if (natures.matches("SICAV") && (compte.getText().toString().length() > 11 || compte.getText().toString().length() < 11)) {
                    showDialogCompte();
                    // validate other account lengths
                } else if (!natures.matches("SICAV") && !natures.matches("CEP") && (compte.getText().toString().length() > 20 || compte.getText().toString().length() < 20)) {
                    showDialogCompte();
                    //validate CEP
                } else if (natures.matches("CEP") && (compte.getText().toString().length() != 7 && compte.getText().toString().length() != 13 && compte.getText().toString().length() != 20)) {
                    showDialog("Compte épargne sur 7  ou 13 ou 20 chiffres");
                } else if (codecompte.matches(""))
                    showDialog("Vous devez Joindre un justificatif de votre compte");
                else if (codeselfie.matches(""))
                    showDialog("Vous devez Faire un selfi avec votre camera pour confirmer votre identité");
                else {

                    // The result intent goes straight to the target fragment's onActivityResult
                    // with its request code, so the caller must set a target fragment before
                    // showing this one. Popping the back stack then returns to that caller.
                    Intent intent = new Intent(getContext(), ListeImporterCompte.class);
                    intent.putExtra("type", natures);
                    intent.putExtra("rib", compte.getText().toString());
                    intent.putExtra("compte", codecompte);
                    intent.putExtra("selfie", codeselfie);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    getActivity().getSupportFragmentManager().popBackStack();
                }

            }
        });
        ArrayAdapter<Places> adapter = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, natureList) {
            @Override
            public boolean isEnabled(int position) {
                // Returning false for position 0 keeps the hint from being chosen in the
                // drop-down.
                if (position == 0 ) {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The hint row is drawn gray and real choices black, so the hint reads as a
                // placeholder.
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }

        };

        adapter.setDropDownViewResource(R.layout.spinner_item);
        nature.setAdapter(adapter);
        nature.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places cat = (Places) parent.getItemAtPosition(position);
                cat.getId();
                String str = cat.getTitle();
                Object item = parent.getSelectedItemPosition();
                ((TextView) nature.getSelectedView()).setTextColor(Color.GRAY);//change the color here
                // Position 0, the initial selection, leaves natures and the input filters
                // unchanged.
                if (position > 0) {
                    if (position == 3) {
                        // SICAV numbers may contain letters, so they get a text keyboard and a
                        // maximum of 11 characters. The second filter drops any inserted chunk not
                        // made only of letters, digits or spaces: pasting "AB-12" returns "" and
                        // nothing is inserted.
                        compte.setInputType(InputType.TYPE_CLASS_TEXT);
                        compte.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11), new InputFilter() {
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                // Deletions arrive with an empty source, and returning it
                                // unchanged lets them through.
                                if (source.equals("")) { // for backspace
                                    return source;
                                }
                                if (source.toString().matches("[a-zA-Z0-9 ]+")) {
                                    return source;
                                }
                                return "";
                            }
                        }

                        });
                    } else {
                        // Other types get a numeric keyboard, a maximum of 20 characters, and
                        // accept only runs of digits. A "." offered by the decimal flag is still
                        // dropped by the filter.
                        compte.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        compte.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), new InputFilter() {
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                if (source.equals("")) { // for backspace
                                    return source;
                                }
                                if (source.toString().matches("[0-9]+")) {
                                    return source;
                                }
                                return "";
                            }
                        }

                        });

                    }
                    ((TextView) nature.getSelectedView()).setTextColor(Color.BLACK);//change the color here
                    // The stored title is what the save checks compare against, for example "CEP"
                    // for position 2.
                    natures = str;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        TextView text = toolbar.findViewById(R.id.title_toolbar);
        text.setText("Ajouter un compte");
        ImageView back = toolbar.findViewById(R.id.logo);
        ImageView download = toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer = toolbar.findViewById(R.id.filtrer);
        filtrer.setVisibility(View.GONE);
        download.setVisibility(View.GONE);

        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera output Uri because the fragment can be recreated while the camera app
        // is in front.
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView text = toolbar.findViewById(R.id.title_toolbar);
        text.setText("Ajouter un compte");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When permission code 100 is granted, the camera starts under the same request code 1888
        // that the selfie button uses.
        if (requestCode == 100) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("", "onRequestPermissionsResult: Granted");
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1888);
            } else {
                Log.i("", "onRequestPermissionsResult: Denied");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                // Gallery result: the image is decoded from the returned content Uri. The finally
                // block closes the stream even if decoding throws.
                final Uri imageUri = data.getData();
                final InputStream imageStream = getContext().getContentResolver().openInputStream(imageUri);
                final Bitmap selectedImage;
                try {
                    selectedImage = BitmapFactory.decodeStream(imageStream);
                } finally {
                    imageStream.close();
                }
                // The thumbnail is scaled to a square whose sides equal the view's height, so it
                // ignores the original aspect ratio. The stored copy is compressed from the
                // full-size bitmap instead.
                final Bitmap scaledImage = Bitmap.createScaledBitmap(selectedImage, imgcompte.getHeight(), imgcompte.getHeight(), false);
                RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(getResources(), scaledImage);
                round.setCornerRadius(10);
                imgcompte.setImageDrawable(round);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 50 JPEG, then Base64 with DEFAULT flags, which inserts a line break
                // every 76 output characters.
                selectedImage.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                byte[] imageBytes = baos.toByteArray();
                codecompte = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("dfdf", "onActivityResult: " + e.getMessage());
            }

        }
        if (requestCode == 1888 && resultCode == Activity.RESULT_OK) {
            try {

                // Reads the full photo the camera wrote to fileUri, not a thumbnail from the
                // intent extras.
                Bitmap selectedImage = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), fileUri);
                Log.i("fddf", "onActivityResult: ffdfdf ");

                imgselfie.setImageBitmap(Bitmap.createScaledBitmap(selectedImage, imgselfie.getHeight(), imgselfie.getHeight(), false));
                Bitmap scaledImage = Bitmap.createScaledBitmap(selectedImage, imgselfie.getHeight(), imgselfie.getHeight(), false);
                RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(getResources(), scaledImage);
                round.setCornerRadius(10);
                imgselfie.setImageDrawable(round);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The selfie uses quality 40, slightly lower than the account image's 50.
                selectedImage.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                byte[] imageBytes = baos.toByteArray();
                codeselfie = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                // After a selfie is taken, the note icon is shown so the note can be reopened.
                note.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("dfdf", "onActivityResult: " + e.getMessage());
            }

        }
    }

    /**
     * Generic one-button dialog, used for every validation failure except the length checks for
     * SICAV and the 20-character types.
     */
    public void showDialog(String msg) {
        IOSDialog.Builder dialog = new IOSDialog.Builder(getContext());

        dialog.setMessage(msg);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        dialog.show();


    }
    /**
     * Length error dialog that lists the 11 and 20 character rules. CEP errors use showDialog with
     * their own message.
     */
    public void showDialogCompte() {
        IOSDialog.Builder dialog = new IOSDialog.Builder(getContext());
        dialog.setTitle("Numéro de compte invalide");
        String message ="Veuillez vérifier le numéro de compte saisie.\n Compte SICAV : 11 chiffres\n Autres types de comptes : 20 chiffres";
        dialog.setMessage(message);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        dialog.show();


    }
    /**
     * Shows the note layout for reading only, and confirming just dismisses it. The dialog is kept
     * in the alertDialog field because the button listener is created before the dialog exists and
     * reaches it through that field when clicked.
     */
    public void showAlertWithoutAction() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.custom_note_dialog, null);
        alert.setView(view);

        Button confrm_btn = view.findViewById(R.id.confirm_btn);
        confrm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alert.setCancelable(true);

        alertDialog = alert.create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(true);
    }
    /**
     * Same note layout, but confirming stores noteimporte=false and opens the camera, so later
     * selfie clicks go straight to the camera. Cancelling by tapping outside leaves the flag true
     * and opens nothing.
     */
    public void showAlertWithAction() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.custom_note_dialog, null);
        alert.setView(view);
        Button confrm_btn = view.findViewById(R.id.confirm_btn);
        confrm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                SharedPreferences preferences = getActivity().getSharedPreferences("abonne", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("noteimporte", false);

                editor.apply();
                editor.commit();
                openSelfie();
            }
        });
        alert.setCancelable(true);

        alertDialog = alert.create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(true);
    }


    /**
     * Same camera launch as the selfie button's else branch, but it writes to "selfie.jpg" in the
     * cache directory. fileUri is set before startActivityForResult because the 1888 result reads
     * it.
     */
    public void openSelfie() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imagename = "selfie.jpg";
        String imagePath = getContext().getCacheDir() + "/" + imagename;
        File newfile = new File(imagePath);

        fileUri = FileProvider.getUriForFile(
                getActivity().getApplicationContext(),
                getActivity().getApplicationContext().getPackageName() + ".fileprovider",
                newfile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent, 1888);
    }

}
