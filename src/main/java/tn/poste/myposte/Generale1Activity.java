package tn.poste.myposte;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First sign-up screen, opened from LoginActivity's "inscris": says what the sign-up asks for,
 * then leads to the terms (Generale2Activity) or back to LoginActivity.
 */
public class Generale1Activity extends AppCompatActivity {
    Button suivant, annuler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generale1);
        suivant = findViewById(R.id.suivant);
        annuler = findViewById(R.id.annuler);
        suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Generale1Activity.this, Generale2Activity.class));
                finish();
            }
        });
        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
