/*
 * Shows a terms page in a WebView with an acceptance checkbox and a four-step progress indicator
 * set to its first step. The next button opens DevenirAbonnee1Activity only when the checkbox is
 * ticked; otherwise it shows a warning dialog and stays here. The cancel button returns to
 * LoginActivity. Both buttons finish this activity, so pressing back from the screen they open
 * does not come back to it.
 */
package tn.poste.myposte;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.badoualy.stepperindicator.StepperIndicator;

import mylibrary.IOSDialog;

public class Generale2Activity extends AppCompatActivity {
    Button suivant1,annuler;
    CheckBox condition ;
    WebView webView ;
    /**
     * Builds an IOSDialog with one OK button that just cancels the dialog; the next button uses it
     * for the terms warning.
     */
    public void showDialog(String msg){
        IOSDialog.Builder builder = new IOSDialog.Builder(Generale2Activity.this);

        builder.setMessage(msg);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }

        });
        builder.show();
    }
    StepperIndicator indicator ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generale2);
        suivant1=findViewById(R.id.suivant1);
        annuler=findViewById(R.id.annuler);
        condition=findViewById(R.id.radio_accept);
        webView=findViewById(R.id.webview);
        // JavaScript lets the page's scripts run, and wide viewport with overview mode fits the
        // page to the screen width, while the zoom settings let the user enlarge the text.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // The argument is a percentage, so the page first renders at 70 percent of its size.
        webView.setInitialScale(70);
        webView.loadUrl("https://app.example/contrat.html");
        indicator=findViewById(R.id.indicator);
        // Four steps with index 0 marks this screen as the first step of the subscription flow.
        indicator.setStepCount(4);
        indicator.setCurrentStep(0);
        condition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }

        });
        suivant1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is read only at click time, so ticking and unticking before the
                // click has no other effect.
                if(condition.isChecked()) {
                    Intent intent = new Intent(Generale2Activity.this, DevenirAbonnee1Activity.class);

                    startActivity(intent);
                    // Finishing here removes the terms screen from the back stack once it has been
                    // accepted.
                    finish();
                }
                else
                    showDialog("vous devez accepter les conditions générales d'utilisation");

            }
        });

        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP reuses a LoginActivity already in the task and drops the activities
                // above it, NEW_TASK allows that, and NO_ANIMATION skips the transition.
                Intent intent = new Intent(Generale2Activity.this, LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION )
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                finish();

            }
        });


    }
}
