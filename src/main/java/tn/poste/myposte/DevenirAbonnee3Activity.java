package tn.poste.myposte;

import androidx.appcompat.app.AppCompatActivity;

public class DevenirAbonnee3Activity extends AppCompatActivity {
}
