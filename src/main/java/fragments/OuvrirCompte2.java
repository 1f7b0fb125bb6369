/*
 * Collects a client's personal details as one step of a multi-step account-opening form, then
 * passes them on to the Documents_compte fragment. On creation it fills four spinners from fixed
 * arrays, each with a placeholder at position 0, and calls getData, which fetches the client's
 * stored profile with a Volley GET and pre-fills the text fields and spinners. The selection
 * listeners and the profile response both write into the shared *Choisie fields, which the Envoyer
 * click handler checks before writing everything into the incoming argument bundle. The account
 * type read from argument "c" decides which residence countries are offered and which residence
 * the click handler accepts.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.badoualy.stepperindicator.StepperIndicator;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import model.Places;

import mylibrary.IOSDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.LoginActivity;
import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

/**
 * The host activity must be a DashbordActivity, because onCreateView and onResume cast
 * getActivity() to it to reach its toolbar.
 */
public class OuvrirCompte2 extends Fragment {
    /**
     * Spinner views bound in onCreateView; getElement also moves their selection when the profile
     * response arrives.
     */
    Spinner nationalite;
    Spinner status;
    Spinner categorie;
    Spinner residence;
    /**
     * Each list holds Places items and starts with a placeholder whose id is "0". The real entries
     * follow from index 1, in the order of their source array.
     */
    List<Places>nationaliteList;
    List<Places>statusList;
    List<Places>categorieList;
    List<Places>residenceList;
    StepperIndicator indicator;
    EditText adresse,profession,enfant;
    Button envoyer;
    /**
     * Starts empty and gets its value from the residence spinner listener or from the profile
     * response. Unlike the other three choices, the click handler does not test it for empty; an
     * empty value simply fails the equality test against "Tunisie".
     */
    String residenceChoisie="";
    /**
     * Holds the Places id of the chosen status rather than its title; for the four real statuses
     * the id and the title are the same string.
     */
    String statusChoisi="";
    String nationaliteChoisie="";
    String categorieChoisie="";
    Bundle bundle;
    String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Accepts exactly eight digits whose first digit is 2, 4, 5 or 9 when used as a full match;
     * for example "51234567" matches and "31234567" does not.
     */
    String PHONE_PATTERN="(2|4|5|9)[0-9]{7}";
    Pattern phonePattern = Pattern.compile(PHONE_PATTERN);
    Pattern emailPattern = Pattern.compile(EMAIL_PATTERN);

    /**
     * Nationality labels: "Tunisienne" comes first, so it sits at spinner position 1, right after
     * the placeholder.
     */
    String []pays={ "Tunisienne","Afghane","Albanaise","Algérienne","Allemande","Andorrane","Angolaise","Antiguaise-et-Barbudienne","Argentine","Armenienne","Australienne", "Autrichienne", "Azerbaïdjanaise","Bahamienne","Bahreinienne","Bangladaise","Barbadienne","Belge","Belizienne","Bhoutanaise","Birmane","Bissau-Guinéenne","Biélorusse","Bolivienne","Bosnienne","Botswanaise","Britannique","Brunéienne","Brésilienne","Bulgare","Burkinabée","Burundaise","Béninoise","Cambodgienne","Camerounaise","Canadienne","Cap-verdienne","Centrafricaine","Chilienne","Chinoise","Chypriote","Colombienne","Comorienne","Congolaise","Cookienne","Costaricaine","Croate","Cubaine","Danoise","Djiboutienne","Dominicaine","Dominiquaise","Égyptienne","Émirienne","Équato-guineenne","Équatorienne", "Érythréenne", "Espagnole", "Est-timoraise","Estonienne","Éthiopienne","Fidjienne","Finlandaise","Française","Gabonaise","Gambienne","Georgienne","Ghanéenne","Grenadienne","Guatémaltèque","Guinéenne","Guyanienne","Haïtienne","Hellénique" ,"Hondurienne", "Hongroise", "Indienne","Indonésienne","Irakienne","Iranienne","Irlandaise","Islandaise","Italienne","Ivoirienne","Jamaïcaine" ,"Japonaise", "Jordanienne", "Kazakhstanaise","Kenyane","Kirghize","Kiribatienne","Kittitienne","Koweïtienne","Laotienne","Lesothane","Lettone","Libanaise","Libyenne","Libérienne","Liechtensteinoise","Lituanienne","Luxembourgeoise","Macédonienne","Malaisienne","Malawienne","Maldivienne","Malgache","Maliennes","Maltaise","Marocaine","Marshallaise","Mauricienne","Mauritanienne","Mexicaine","Micronésienne","Moldave","Monegasque","Mongole","Monténégrine","Mozambicaine","Namibienne","Nauruane","Nicaraguayenne","Nigériane","Nigérienne","Niuéenne","Nord-coréenne","Norvégienne","Néerlandaise","Néo-Zélandaise","Népalaise","Omanaise","Ougandaise","Ouzbéke","Pakistanaise","Palaosienne","Palestinienne","Panaméenne","Papouane-Néo-Guinéenne","Paraguayenne","Philippine","Polonaise","Portugaise","Péruvienne","Qatarienne","Roumaine","Russe","Rwandaise","Saint-Lucienne","Saint-Marinaise","Saint-Vincentaise","Salomonaise","Salvadorienne","Samoane","Santoméenne","Saoudienne","Serbe","Seychelloise","Sierra-Léonaise","Singapourienne","Slovaque","Slovène","Somalienne","Soudanaise","Sri-Lankaise","Sud-Africaine","Sud-Coréenne","Sud-Soudanaise","Suisse","Surinamaise","Suédoise","Swazie","Syrienne","Sénégalaise","Tadjike","Tanzanienne","Tchadienne","Tchèque","Thaïlandaise","Togolaise","Tonguienne","Trinidadienne","Turkmène","Turque","Tuvaluane","Ukrainienne","Uruguayenne","Vanuatuane","Vaticane","Vietnamienne","Vénézuélienne","Yéménite","Zambienne","Zimbabwéenne"};

    /**
     * Professional category labels, copied into categorieList from index 1.
     */
    String [] categories={"Agriculteur","Artisan","Artiste","Banquier","Cadre Supérieur","Commerçant","Etudiant","Fonction Libérale","Fonctionnaire","Gérant/PDG","Haut Fonctionnaire","Ouvrier","Postier","Salarié","Startupper"};
    /**
     * Residence choices for account types other than "1" to "4": only one country is offered.
     */
    String [] villes={"Tunisie"};
    /**
     * Full residence list, offered when compte is "1", "2", "3" or "4"; "Tunisie" is first, so it
     * lands at spinner position 1.
     */
    String []allresidence={"Tunisie", "Etats-Unis d'Amérique","Afghanistan", "Afrique du Sud","Aland (Îles)", "Albanie","Algérie","Allemagne","Andorre", "Angola","Anguilla", "Antarctique", "Antigua-et-Barbuda","Arabie saoudite","Argentine","Arménie", "Aruba","Australie","Autriche","Azerbaïdjan","Bahamas", "Bahreïn","Bangladesh","Barbade", "Belgique","Belize","Bermudes","Bhoutan","Bolivie (État plurinational de)", "Bonaire, Saint-Eustache et Saba","Bosnie-Herzégovine","Botswana","Bouvet (Île)","Brunéi Darussalam","Brésil", "Bulgarie","Burkina Faso","Burundi","Bélarus","Bénin","Cabo Verde","Cambodge","Cameroun","Canada","Caïmans (Îles)", "Chili", "Chine", "Christmas (Île)", "Chypre", "Cocos (Îles) / Keeling (Îles)", "Colombie", "Comores", "Congo", "Congo (République démocratique du)", "Cook (Îles)", "Corée (République de)","Corée (République populaire démocratique de)","Costa Rica", "Croatie", "Cuba", "Curaçao", "Côte d'Ivoire", "Danemark", "Djibouti", "dominicaine (République)", "Dominique", "Egypte", "El Salvador", "Emirats arabes unis", "Equateur", "Erythrée", "Espagne", "Estonie", "Ethiopie", "Falkland (Îles) / Malouines (Îles)", "Fidji", "Finlande", "France", "Féroé (Îles)", "Gabon", "Gambie", "Ghana", "Gibraltar", "Grenade", "Groenland", "Grèce", "Guadeloupe", "Guam", "Guatemala", "Guernesey", "Guinée", "Guinée équatoriale", "Guinée-Bissau", "Guyana", "Guyane française", "Géorgie", "Géorgie du Sud-et-les Îles Sandwich du Sud", "Haïti", "Heard-et-MacDonald (Île)", "Honduras","Hong Kong","Hongrie","Ile de Man","Iles mineures éloignées des États-Unis","Inde", "Indien (Territoire britannique de océan)","Indonésie","Iran (République Islamique d')","Iraq","Irlande","Islande","Italie","Jamaïque","Japon","Jersey","Jordanie","Kazakhstan","Kenya","Kirghizistan","Kiribati","Koweït","Lao, République démocratique populaire","Lesotho","Lettonie","Liban","Libye","Libéria","Liechtenstein","Lituanie","Luxembourg","Macao","Macédoine (ex-République yougoslave de)","Madagascar","Malaisie","Malawi","Maldives","Mali","Malte","Mariannes du Nord (Îles)","Maroc","Marshall (Îles)","Martinique","Maurice","Mauritanie","Mayotte","Mexique","Micronésie (États fédérés de)","Moldova (République de)","Monaco","Mongolie","Montserrat","Monténégro","Mozambique","Myanmar","Namibie","Nauru","Nicaragua","Niger","Nigéria","Niue","Norfolk (Île)","Norvège","Nouvelle-Calédonie","Nouvelle-Zélande","Népal","Oman","Ouganda","Ouzbékistan","Pakistan","Palaos","Palestine, État de","Panama","Papouasie-Nouvelle-Guinée","Paraguay","Pays-Bas","Philippines","Pitcairn","Pologne","Polynésie française","Porto Rico","Portugal","Pérou","Qatar","Roumanie",  "Royaume-Uni de Grande-Bretagne et d'Irlande du Nord","Russie (Fédération de)","Rwanda","République arabe syrienne","République centrafricaine", "Réunion",  "Sahara occidental",  "Saint-Barthélemy","Saint-Kitts-et-Nevis", "Saint-Marin","Saint-Martin (partie française)","Saint-Martin (partie néerlandaise)","Saint-Pierre-et-Miquelon","Saint-Siège","Saint-Vincent-et-Grenadines", "Sainte-Hélène, Ascension et Tristan da Cunha", "Sainte-Lucie","Salomon (Îles)","Samoa","Samoa américaines","Sao Tomé-et-Principe", "Serbie","Seychelles","Sierra Leone","Singapour","Slovaquie","Slovénie","Somalie","Soudan","Soudan du Sud","Sri Lanka","Suisse","Suriname", "Suède", "Svalbard et Île Jan Mayen", "Swaziland","Sénégal","Tadjikistan", "Tanzanie, République-Unie de", "Taïwan (Province de Chine)", "Tchad","Tchéquie", "Terres austrafrançaises", "Thaïlande","Timor-Leste","Togo","Tokelau","Tonga","Trinité-et-Tobago","Turkménistan","Turks-et-Caïcos (Îles)","Turquie","Tuvalu","Ukraine","Uruguay", "Vanuatu","Venezuela (République bolivarienne du)","Vierges britanniques (Îles)","Vierges des États-Unis (Îles)","Viet Nam","Wallis-et-Futuna ","Yémen","Zambie", "Zimbabwe"};
 /**
  * Subscriber code and session id read from the "abonne" preferences; they default to "" when
  * absent. code also forms the last path segment of the profile URL.
  */
 String code,session;
    /**
     * Created in getData after the request is queued; the response, error and parse callbacks
     * dismiss it.
     */
    ProgressDialog progressDialog;
    /**
     * Filled from RSA.getPublicKey() in onCreateView and passed to every RSA.encryptRSAversion2
     * call in getHeaders.
     */
    PublicKey pk;
    PrivateKey pr;
    /**
     * Account type from argument "c". It is tested with matches against single digits, which for
     * these literal patterns is a whole-string equality, so "4" matches and "40" does not.
     */
    String compte;

    /**
     * Builds the form in a fixed order. It reads the preferences and arguments, fills the four
     * lists with placeholders first, binds views, starts getData, attaches the click handler, and
     * only then gives each spinner its adapter and listener. getData's result is delivered on the
     * main thread after this method returns, so the spinners already have adapters when getElement
     * reads them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.ouvrir_compte_fragment2, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));
        // Finds the shared toolbar in the host activity, which throws ClassCastException if the
        // host is any other activity type.
        Toolbar toolbar=((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        // MODE_PRIVATE preferences file "abonne"; missing keys yield "", so a logged-out state
        // produces an empty code and the URL ends with "detailsProfile/".
        SharedPreferences preferences=getActivity().getSharedPreferences("abonne",Context.MODE_PRIVATE);
        code=preferences.getString("CodeAbonne","");
        session=preferences.getString("IDSession","");
        pk=RSA.getPublicKey();
        pr=RSA.getPrivateKey();
        // The arguments are required: without them, or without key "c", bundle or compte is null
        // and the matches calls below throw. The same Bundle object is later extended and handed
        // to the next fragment.
        bundle=getArguments();
        compte=bundle.getString("c");
        // This title is replaced by the one set in onResume, which runs after onCreateView, so the
        // second text is the one that stays.
        TextView title=toolbar.findViewById(R.id.title_toolbar);
        title.setText("Fiche Clients");
        ImageView logo=toolbar.findViewById(R.id.logo);
        ImageView partager_telecharger=toolbar.findViewById(R.id.partager_telecharger);
        ImageView filtrer=toolbar.findViewById(R.id.filtrer);
        nationaliteList=new ArrayList<>();
        statusList=new ArrayList<>();
        categorieList=new ArrayList<>();
        residenceList=new ArrayList<>();
        indicator=view.findViewById(R.id.indicator);
        // Five steps in total, with the current step set to index 2.
        indicator.setStepCount(5);
        indicator.setCurrentStep(2);
        // Index 0 is the disabled, grey placeholder; real countries start at index 1, so
        // allresidence[i] ends up at position i + 1.
        residenceList.add(0, new Places("0", "Pays de résidence"));
        // Account types "1" to "4" may choose any country; every other value sees only the villes
        // entry.
        if(compte.matches("4")||compte.matches("3")||compte.matches("2")||compte.matches("1")){
            for (int i = 0; i < allresidence.length; i++) {
                residenceList.add(i + 1, new Places(allresidence[i], allresidence[i]));
            }
        }
        else {
            // Only "Tunisie" is added here, at position 1.
            for (int i = 0; i < villes.length; i++) {
                residenceList.add(i + 1, new Places(villes[i], villes[i]));
            }
        }
        // Placeholder "Nationalite" with id "0", followed by every pays entry at i + 1.
        nationaliteList.add(0, new Places("0", "Nationalite"));
        for (int i = 0; i < pays.length; i++) {
            nationaliteList.add(i + 1, new Places(pays[i], pays[i]));
        }

        //status
        statusList.add(0, new Places("0", "Status civile"));
        // The status entries use the same string for id and title, which lets statusChoisi store
        // the id yet still compare with server values that getElement matches.
        statusList.add(1, new Places("Célibataire", "Célibataire"));
        statusList.add(2, new Places("Marié(e)", "Marié(e)"));
        statusList.add(3, new Places("Divorcé(e)", "Divorcé(e)"));
        statusList.add(4, new Places("Veuf(ve)", "Veuf(ve)"));
       //categorie
        categorieList.add(0, new Places("0", "Catégorie professionel"));
        // Category entries are added after the placeholder in array order, for example
        // "Agriculteur" at position 1.
        for (int i = 0; i < categories.length; i++) {
            categorieList.add(i + 1, new Places(categories[i], categories[i]));
        }
        // These ids must exist in ouvrir_compte_fragment2; findViewById returns null for a missing
        // one, and the later setAdapter or setOnClickListener call would throw.
        nationalite=view.findViewById(R.id.nationalite);
        status=view.findViewById(R.id.status);
        categorie=view.findViewById(R.id.categorie);
        residence=view.findViewById(R.id.residence);
        envoyer=view.findViewById(R.id.envoyer);
        profession=view.findViewById(R.id.profession);
        adresse=view.findViewById(R.id.adresse);
        final EditText email=view.findViewById(R.id.email);
        enfant=view.findViewById(R.id.nbrenfant);
        // Starts the profile fetch before the adapters are attached. This works because the
        // response cannot be handled until this method has finished on the main thread.
        getData();
        // Checks the required values in a fixed order and reports only the first gap with the
        // generic R.string.required message. It then applies the residence rule for the account
        // type and, if that passes, moves to the document step.
        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string means no real nationality has been chosen, since the listener
                // only stores titles from positions above 0.
                if(nationaliteChoisie.matches("")) {
                    showDialog(getResources().getString(R.string.required));
                }
                else if(statusChoisi.matches("")) {
                    showDialog(getResources().getString(R.string.required));
                }
                else if(categorieChoisie.matches("")) {
                    showDialog(getResources().getString(R.string.required));
                }
                else if(profession.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                }
                else if(enfant.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                }
                else if(adresse.getText().toString().matches("")) {
                    showDialog(getResources().getString(R.string.required));
                }
                else if((compte.matches("3"))||(compte.matches("2"))||(compte.matches("1"))){
                    // An empty residenceChoisie also fails this test, so the residence dialog
                    // appears when no country has been picked.
                    if(!residenceChoisie.matches("Tunisie")){
                        showDialogResidence();
                    }
                    else {
                        // Adds the collected values to the same bundle this fragment received, so
                        // the keys from earlier steps, including "c", travel on to
                        // Documents_compte with them.
                        bundle.putString("nationalite", nationaliteChoisie);
                        bundle.putString("status", statusChoisi);
                        bundle.putString("categorie", categorieChoisie);
                        bundle.putString("profession", profession.getText().toString());
                        bundle.putString("enfant", enfant.getText().toString());
                        bundle.putString("adresse", adresse.getText().toString());
                        bundle.putString("residence", residenceChoisie);
                        // The three branches that advance build the identical transaction; a
                        // change to the keys or navigation must be made in all three.
                        Fragment fragment = new Documents_compte();
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        // add rather than replace keeps this fragment alive under the next one, so
                        // popping back restores the filled form.
                        transaction.add(R.id.fragment_container, fragment, "Back");
                        transaction.addToBackStack("home");
                        transaction.commit();

                    }

                }
                else if(compte.matches("4")){
                    // Uses a whole-string match, so only the exact label "Tunisie" triggers the
                    // refusal.
                    if(residenceChoisie.matches("Tunisie")){
                        showDialog("Ce service est réservé à un client non résident en Tunisie.");
                    }
                    else {
                        bundle.putString("nationalite", nationaliteChoisie);
                        bundle.putString("status", statusChoisi);
                        bundle.putString("categorie", categorieChoisie);
                        bundle.putString("profession", profession.getText().toString());
                        bundle.putString("enfant", enfant.getText().toString());
                        bundle.putString("adresse", adresse.getText().toString());
                        bundle.putString("residence", residenceChoisie);
                        Fragment fragment = new Documents_compte();
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.add(R.id.fragment_container, fragment, "Back");
                        transaction.addToBackStack("home");
                        transaction.commit();

                    }

                }
                else {
                    bundle.putString("nationalite", nationaliteChoisie);
                    bundle.putString("status", statusChoisi);
                    bundle.putString("categorie", categorieChoisie);
                    bundle.putString("profession", profession.getText().toString());
                    bundle.putString("enfant", enfant.getText().toString());
                    bundle.putString("adresse", adresse.getText().toString());
                    bundle.putString("residence", residenceChoisie);
                    Fragment fragment = new Documents_compte();
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container, fragment, "Back");
                    transaction.addToBackStack("home");
                    transaction.commit();

                }
            }
        });

        //spinner
        ArrayAdapter<Places> nationnaliteAdapter = new ArrayAdapter<Places>(getContext(), R.layout.spinner_item, nationaliteList) {
            // Disabling position 0 stops the placeholder from being picked in the drop-down list.
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
            // The drop-down greys the placeholder row and shows real rows in black. The same
            // pattern repeats in all four adapters.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);
                }
                else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };

        // Drop-down rows reuse the spinner_item layout, so the TextView cast in getDropDownView
        // depends on that layout's root being a TextView.
        nationnaliteAdapter.setDropDownViewResource(R.layout.spinner_item);
        nationalite.setAdapter(nationnaliteAdapter);

        // onItemSelected also fires for the initial position 0 after setAdapter and after each
        // setSelection made by getElement. Position 0 only greys the text and leaves
        // nationaliteChoisie unchanged.
        nationalite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Greys the shown text first, then turns it black and stores the choice only for a
            // real item.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places place = (Places) parent.getItemAtPosition(position);
                String nationalite_id = place.getId();
                String nationalite_nom = place.getTitle();
                int p = parent.getSelectedItemPosition();
                TextView selectedText = (TextView) nationalite.getSelectedView();
                selectedText.setTextColor(Color.GRAY);
                // Only real items count. For example, picking "Française" at position 64 sets
                // nationaliteChoisie to "Française" and shows the Envoyer button.
                if (position > 0) {
                    envoyer.setVisibility(View.VISIBLE);
                    TextView selectedText2 = (TextView) nationalite.getSelectedView();
                    selectedText2.setTextColor(Color.BLACK);
                    // Stores the title; for nationality items the title equals the id, both taken
                    // from pays.
                    nationaliteChoisie=nationalite_nom;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
       //residence
        final ArrayAdapter<Places> residenceAdapter= new ArrayAdapter<Places>(getContext(),R.layout.spinner_item,residenceList){
            // Same grey placeholder and black rows as the nationality adapter, applied to the
            // residence list chosen earlier by account type.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);

                }
                else {
                    tv.setTextColor(Color.BLACK);

                }
                return view;
            }
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        // Same spinner_item layout for the drop-down, as with nationality.
        residenceAdapter.setDropDownViewResource(R.layout.spinner_item);
        residence.setAdapter(residenceAdapter);
        // Writes residenceChoisie only for positions above 0, so the residence rules in the click
        // handler see either a real country title or a value set from the profile.
        residence.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places place = (Places) parent.getItemAtPosition(position);
                String residence_id = place.getId();
                String residence_nom = place.getTitle();
                int p = parent.getSelectedItemPosition();
                TextView selectedText = (TextView) residence.getSelectedView();
                selectedText.setTextColor(Color.GRAY);
                 // Any real pick also makes Envoyer visible, as in the other three listeners.
                 if (position > 0) {
                     envoyer.setVisibility(View.VISIBLE);
                    TextView selectedText2 = (TextView) residence.getSelectedView();
                     selectedText2.setTextColor(Color.BLACK);
                     // The stored title is compared directly with "Tunisie" in the click handler.
                     residenceChoisie=residence_nom;
                }
                }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        //categorie
        final ArrayAdapter<Places> categorieAdapter= new ArrayAdapter<Places>(getContext(),R.layout.spinner_item,categorieList){
            // Same drop-down colouring as the other adapters, here for the category list.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);

                }
                else {
                    tv.setTextColor(Color.BLACK);

                }
                return view;
            }
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        // Attaches the category adapter; its listener then stores titles from positions above 0.
        categorieAdapter.setDropDownViewResource(R.layout.spinner_item);
        categorie.setAdapter(categorieAdapter);
        // Runs on the initial selection and again after getElement moves the spinner to a
        // server-provided category.
        categorie.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places place = (Places) parent.getItemAtPosition(position);
                String categorie_id = place.getId();
                String categorie_nom = place.getTitle();
                int p = parent.getSelectedItemPosition();
                TextView selectedText = (TextView) categorie.getSelectedView();
                selectedText.setTextColor(Color.GRAY);
                // Position 0 is the "Catégorie professionel" placeholder, so it never sets
                // categorieChoisie.
                if (position > 0) {
                    envoyer.setVisibility(View.VISIBLE);
                    TextView selectedText2 = (TextView) categorie.getSelectedView();
                    selectedText2.setTextColor(Color.BLACK);
                    // For example, position 5 stores "Cadre Supérieur".
                    categorieChoisie=categorie_nom;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        //status civil
        final ArrayAdapter<Places> statusAdapter= new ArrayAdapter<Places>(getContext(),R.layout.spinner_item,statusList){
            // Same drop-down colouring as the other adapters, here for the four civil statuses.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);

                }
                else {
                    tv.setTextColor(Color.BLACK);

                }
                return view;
            }
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        // Attaches the status adapter; the listener below stores ids, not titles.
        statusAdapter.setDropDownViewResource(R.layout.spinner_item);
        status.setAdapter(statusAdapter);
        // The status listener stores the Places id instead of the title. Since ids and titles
        // match for positions 1 to 4, position 2 stores "Marié(e)".
        status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Places status_civil = (Places) parent.getItemAtPosition(position);
                String status_civil_id = status_civil.getId();

                int p = parent.getSelectedItemPosition();
                TextView selectedText = (TextView) status.getSelectedView();
                selectedText.setTextColor(Color.GRAY);

                // The placeholder id "0" is never stored, so an untouched status stays "" and
                // fails the click validation.
                if (position > 0) {
                    envoyer.setVisibility(View.VISIBLE);
                    TextView selectedText2 = (TextView) status.getSelectedView();
                    selectedText2.setTextColor(Color.BLACK);
                   statusChoisi=status_civil_id;
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
            // Returns the inflated root so the fragment manager can attach it; all listeners above
            // hold references into it.
            return view;
        }
    /**
     * Shows a one-button IOSDialog whose OK only closes it. Validation errors, JSON failures and
     * network errors all use it.
     */
    public void showDialog(String message) {
        IOSDialog.Builder builder= new  IOSDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();


            }
        });
        builder.show();
    }
    /**
     * Used for HTTP 408 responses. OK starts LoginActivity and finishes the hosting activity, so
     * the user cannot return to the form with Back.
     */
    public void dialogueTimeout (){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("session Timeout ,vous devez connecter de nouveau " );
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent (getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();


            }
        });
        builder.show();
    }
    /**
     * Resets the toolbar title each time the fragment resumes, including when the user comes back
     * from Documents_compte.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Needs the host to be a DashbordActivity, as in onCreateView.
        Toolbar toolbar=((DashbordActivity)getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title=toolbar.findViewById(R.id.title_toolbar);
        title.setText("Informations personnelles");
    }
    /**
     * Fetches the stored profile for the subscriber code and pre-fills the form. Success and
     * failure are both handled asynchronously, and a modal progress dialog is shown until one of
     * them runs.
     */
    public void  getData(){
        //volley recuperation des données avec args
        String url=getResources().getString(R.string.url_server)+"resources/Client/detailsProfile/"+code;
        // GET with no body; the URL is the configured server base plus
        // "resources/Client/detailsProfile/" plus the subscriber code.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Skips all work if the fragment is no longer attached, because
                        // getResources and the dialogs need an activity.
                        if (getActivity() == null) return;
                        // Closes the loading dialog before parsing, so a JSON error still leaves
                        // the form usable.
                        progressDialog.dismiss();
                        Log.i("dffd","onResponse: "+response);
                        try {

                            // org.json's getString turns a JSON null into the text "null", so each
                            // field is applied only when it is neither "" nor "null". A missing
                            // key throws JSONException, which skips every later field but keeps
                            // the ones already applied.
                            if((!response.getString("enfantClient").equals(""))&&(!response.getString("enfantClient").matches("null"))){
                                enfant.setText(response.getString("enfantClient"));
                            }
                            if((!response.getString("adresseClient").equals(""))&&(!response.getString("adresseClient").matches("null"))){
                                adresse.setText(response.getString("adresseClient"));}
                            // Status is applied twice: getElement selects the matching spinner
                            // row, and statusChoisi is set straight from the response so
                            // validation passes even if no row matches.
                            if((!response.getString("statusClient").equals(""))&&(!response.getString("statusClient").matches("null"))){
                                String  civile = response.getString("statusClient");
                                // getElement compares the trimmed server value with each row's
                                // toString(). If nothing matches, the spinner keeps its
                                // placeholder while statusChoisi still holds the server value.
                                getElement(status,civile, statusChoisi);
                                // Set directly rather than waiting for the listener; if a row was
                                // matched, the listener later stores the same string again.
                                statusChoisi=response.getString("statusClient");

                            }
                            if((!response.getString("categorieClient").equals(""))&&(!response.getString("categorieClient").matches("null"))){
                                String cat = response.getString("categorieClient");
                                getElement(categorie,cat,categorieChoisie);
                                categorieChoisie=response.getString("categorieClient");
                            }
                            if((!response.getString("nationaliteClient").equals(""))&&(!response.getString("nationaliteClient").matches("null"))){
                                String nat = response.getString("nationaliteClient");
                                getElement(nationalite,nat,nationaliteChoisie);
                                nationaliteChoisie=response.getString("nationaliteClient");
                            }
                            // Residence from the server is stored as is, so the click handler's
                            // "Tunisie" checks apply to it even if the spinner list for this
                            // account type does not contain it.
                            if((!response.getString("PaysResidenceClient").equals(""))&&(!response.getString("PaysResidenceClient").matches("null"))){
                                String res = response.getString("PaysResidenceClient");
                                getElement(residence,res,residenceChoisie);
                                residenceChoisie=response.getString("PaysResidenceClient");
                            }
                            // Profession is applied when it is neither empty nor "null", like the
                            // other text fields.
                            if((!response.getString("professionClient").equals(""))&&(response.getString("professionClient")!="null")
                                    &&(response.getString("professionClient")!=null)&&(!response.getString("professionClient").matches("null"))){
                                String prof=response.getString("professionClient");
                                profession.setText(prof);
                            }

                        } catch (JSONException e) {
                            // Reached when any expected key is missing or not readable as a
                            // string.
                            showDialog(getResources().getString(R.string.error));
                        }


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Returns early after detachment, before the dialog or getActivity() is used.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                // Chooses a single message. Connectivity-type errors come first, then HTTP 408 and
                // 504, then an EtatSession header that decrypts to something other than "0", and
                // every other error with a network response gets the generic message.
                if (volleyError != null) {
                    // In Volley, NoConnectionError is a subclass of NetworkError. All three types
                    // get the connectivity message only.
                    if ((volleyError instanceof NetworkError) || (volleyError instanceof AuthFailureError) || (volleyError instanceof NoConnectionError)) {
                        showDialog("Veuillez vérifier votre connexion internet");
                        return;
                    }
                    // Errors that have no network response and are not one of the three types
                    // above show nothing. That includes the bare VolleyError returned by
                    // parseNetworkResponse, which has already scheduled the session dialog.
                    NetworkResponse response = volleyError.networkResponse;
                    if (response != null) {
                        // 408 goes to the reconnect dialog from dialogueTimeout.
                        if (response.statusCode == 408) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueTimeout();
                                }
                            });
                            return;

                        } else if (response.statusCode == 504) {
                            // 504 is treated as an ended session and shows dialogueSession.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialogueSession();
                                }
                            });
                            return;
                        } else {
                            // For any other status, the server may still report the session state
                            // in the EtatSession header.
                            if (response.headers != null) {
                                if (response.headers.containsKey("EtatSession")) {

                                    // The header is decrypted with RSA.decryptRSAversion2 and pr;
                                    // any value other than exactly "0" is handled as an ended
                                    // session.
                                    if (!RSA.decryptRSAversion2(volleyError.networkResponse.headers.get("EtatSession"), pr).matches("0")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                dialogueSession();
                                            }
                                        });
                                        return;
                                    }
                                }

                            }

                        }
                        // This runs for every other error that carries a network response, so it
                        // never appears together with the timeout or session dialog.
                        showDialog("Service temporairement indisponible. Veuillez ressayer ultérieurement ");
                    }}}
        })

        {
            // Builds the request headers each time Volley asks for them. Every value except
            // Content-Type and cache-control passes through RSA.encryptRSAversion2 with pk and pr.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A new map is built on each call, so the timestamp is new for every attempt.
                HashMap<String, String> headers = new HashMap<String, String>();
                String  codeAbonne="";
                String password="";
                String idSession="";
                String adresseIP="";
                String codecanal="";
                String typecanal="";
                String Parms="";
                String codeterminal="";
                // Current time in milliseconds as a decimal string, encrypted below into
                // TimeStamp.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String encryptedTimeStamp="";
                // LoginActivity.getLocalIpAddress supplies the device address that is encrypted
                // into AdresseIp.
                String ip=LoginActivity.getLocalIpAddress();
                Log.i("ip", "getHeaders: "+ip);
                String codeCanal=getResources().getString(R.string.code_canal);
                String type_canal=getResources().getString(R.string.type_canal);
                // The device's ANDROID_ID from the secure settings becomes the encrypted
                // CodeTerminal header.
                String  androidId = android.provider.Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Password, channel code and channel type come from string resources, not from
                // user input.
                String pw=getResources().getString(R.string.password);
                // These two encryptions sit outside the try block, so an exception thrown here
                // escapes getHeaders instead of being caught below.
                codeAbonne=RSA.encryptRSAversion2(code,pk,pr);
                idSession=RSA.encryptRSAversion2(session,pk,pr);
                // If one encryption in this block throws, it and every later one keep their ""
                // defaults. The request is still sent with those empty headers after the stack
                // trace is printed.
                try {
                    typecanal=RSA.encryptRSAversion2(type_canal,pk,pr);
                    codeterminal=RSA.encryptRSAversion2(androidId,pk,pr);
                    adresseIP=RSA.encryptRSAversion2(ip,pk,pr);
                    // Parms carries the same subscriber code as CodeAbonne, encrypted by a
                    // separate call.
                    Parms=RSA.encryptRSAversion2(code,pk,pr);
                    codecanal=RSA.encryptRSAversion2(codeCanal,pk,pr);
                    password=RSA.encryptRSAversion2(pw,pk,pr);
                    encryptedTimeStamp=RSA.encryptRSAversion2(timestamp,pk,pr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // All eleven headers are always set, whether or not encryption succeeded.
                headers.put("Content-Type", "application/json");
                headers.put("cache-control", "no-cache");
                headers.put("CodeCanal", codecanal);
                headers.put("CodeAbonne", codeAbonne);
                headers.put("password",password);
                headers.put("IDSession", idSession);
                headers.put("AdresseIp", adresseIP);
                headers.put("TypeCanal", typecanal);
                headers.put("Parms", Parms);
                headers.put("TimeStamp", encryptedTimeStamp);
                headers.put("CodeTerminal", codeterminal);


                return headers;
            }
            // Runs only for responses Volley treats as successful. It decrypts the EtatSession
            // header before parsing the body, so a rejected session never reaches onResponse.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.i("rlml", "parseNetworkResponse: "+response.headers.toString());
                // Reads the EtatSession header and decrypts it with pr; the body is parsed only
                // when the result is exactly "0".
                String etat = RSA.decryptRSAversion2(response.headers.get("EtatSession"),pr);

                // Any state other than "0" dismisses the loading dialog and posts the
                // session-expired dialog to the main thread.
                if (!etat.matches("0")) {
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dialogueSession();
                        }
                    });
                    // Returning an error sends Volley to onErrorResponse with a VolleyError that
                    // has no network response, so no second dialog is shown there.
                    return Response.error(new VolleyError());
                }
                // When the state is "0", the base class parses the body into the JSONObject that
                // onResponse receives.
                return super.parseNetworkResponse(response);

            }
        };
        // The request is queued before progressDialog is assigned. This is safe because the
        // callbacks that dismiss it are delivered on the main thread, which is still running this
        // method. The app's one request queue is shared by every call.
        LoginActivity.getRequestQueue(getContext()).add(jsonObjReq);
        // Uses the MyAlertDialogStyle theme and the R.string.loading message.
        progressDialog = new ProgressDialog(getContext(),R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so only the response, error or parse callbacks can close it.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
    /**
     * Used for 504 responses and for any EtatSession value other than "0". OK opens LoginActivity
     * and finishes the host activity.
     */
    public void dialogueSession (){
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage("Votre session est expirée. Veuillez se reconnecter" );
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent (getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                getActivity().finish();


            }
        });
        builder.show();
    }
    /**
     * Selects the first spinner row whose toString() equals the trimmed name. The spinner's own
     * listener then updates the matching *Choisie field.
     */
    public void getElement( Spinner spinner,String nom,String value){
        Adapter adapter = spinner.getAdapter();
        int n = adapter.getCount();
        // Scans every row, including the placeholder at 0, and stops at the first match; with no
        // match the selection is left unchanged.
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only the server value is trimmed. For example, if a row's toString() gives
            // "Marié(e)", the input " Marié(e) " still matches it.
            if (nom.trim().equals(adapter.getItem(i).toString())) {
                // setSelection fires the spinner's listener, which stores the row's title, or for
                // status its id.
                spinner.setSelection(i);
                break;
            }
        }
    }
    /**
     * Shown when an account of type "1", "2" or "3" has a residence other than "Tunisie". OK only
     * closes the dialog so the user can change the residence.
     */
    public void showDialogResidence() {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setTitle("Ouverture de compte");
        builder.setMessage("Ce service est réservé à un client résident  en Tunisie.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();


            }
        });
        builder.show();
    }
        }
