/*
 * Turns a subject and a message into an e-mail draft for the support address. The send button
 * checks that both fields are filled, builds a mailto URI with the encoded text, and hands it to
 * an app chooser. The toolbar arrow acts like Back, and any touch hides the keyboard.
 */
package tn.poste.myposte;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import mylibrary.IOSDialog;

public class SupportActivity extends AppCompatActivity {
    Button envoyer;
    EditText sujet, message;
    ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        envoyer = findViewById(R.id.envoyer);
        sujet = findViewById(R.id.sujet);
        message = findViewById(R.id.message);
        back = findViewById(R.id.toolbarBack);

        // Routes the toolbar arrow through onBackPressed, so it behaves exactly like the system
        // Back button.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              onBackPressed();
            }
        });

        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // matches("") is true only for empty text, so a field that holds only spaces
                // passes the check.
                if (sujet.getText().toString().matches(""))
                    showDialog("Veuillez saisir tous les informations");
                else if (message.getText().toString().matches(""))
                    showDialog("Veuillez saisir toutes les informations");

                else {
                    String[] recipients = {"support@service.example"};
                    // Uri.encode percent-encodes the subject and body, so spaces, ampersands
                    // and line breaks survive in the mailto URI, which keeps the address.
                    Uri uri = Uri.parse("mailto:support@service.example?subject="
                            + Uri.encode(sujet.getText().toString())
                            + "&body=" + Uri.encode(message.getText().toString()));
                    // ACTION_SENDTO with a mailto URI is offered only to apps that handle mailto,
                    // and EXTRA_EMAIL also passes the address as an array for apps that read that
                    // extra.
                    Intent i = new Intent(Intent.ACTION_SENDTO,
                            uri);
                    i.putExtra(Intent.EXTRA_EMAIL, recipients);
                    // The chooser lets the user pick a mail app each time instead of using a
                    // default.
                    startActivity(Intent.createChooser(i, "Envoi de mail..."));
                }
            }
        });


    }


    /**
     * Closes only the dialog, which leaves the typed text in place for correction.
     */
    public void showDialog(String messages) {
        IOSDialog.Builder builder = new IOSDialog.Builder(SupportActivity.this);
        builder.setMessage(messages);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
        builder.show();
    }


    /**
     * Hides the soft keyboard of the focused view on any touch before normal dispatch, so taps
     * still reach their targets.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        return super.dispatchTouchEvent(event);
    }
}
