/*
 * Robolectric tests that walk LoginActivity's sign-up, forgotten-password and support paths
 * against the fake server, reading sent SMS from `server.sms` and stored subscribers through
 * `server.subscriberByLogin`. Shared steps (`identity`, `fillIdentity`, `smsCode`, `choose`,
 * `verify`, `type`) fill a screen and submit it; after each submit the test waits with `idleUntil`
 * for the next activity or with `waitForDialog` for a message, and dismisses dialogs with
 * `clickDialog` before typing again. Outcomes are checked both on screen and in the server's
 * stored data, then confirmed by logging in with the new credentials.
 */
package tn.poste.myposte;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import bankserver.SmsGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up, forgotten password and support: LoginActivity's three links. */
public class SignupTest extends AppTest {

    @Test
    public void signUpThenLogInWithTheChosenLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.inscris).performClick();
        Generale1Activity intro = next(login, Generale1Activity.class);
        intro.findViewById(R.id.suivant).performClick();
        Generale2Activity terms = next(intro, Generale2Activity.class);
        terms.findViewById(R.id.suivant1).performClick();
        // Going on without ticking the box produces a refusal dialog, which is dismissed before
        // the box is ticked and the click repeated.
        waitForDialog("vous devez accepter les conditions");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ((CheckBox) terms.findViewById(R.id.radio_accept)).setChecked(true);
        terms.findViewById(R.id.suivant1).performClick();

        DevenirAbonnee2Activity step2 = identity(next(terms, DevenirAbonnee1Activity.class), "21555666");
        // Index 0 is this test's first SMS, the sign-up code sent to the number typed in step 1.
        SmsGateway.Sms sms = server.sms.outbox().get(0);
        assertEquals("21555666", sms.phone);
        DevenirAbonnee3Activity step3 = smsCode(step2, sms.code);
        choose(step3, "sami.nouri", "Nouveau2026", "Nouveau2026");
        waitForDialog("Votre inscription est terminée");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        next(step3, LoginActivity.class);

        // The stored profile reflects step 1: civility index 1 is saved as M, the untouched picker
        // gives the default birth date, and the ID number is saved as typed.
        JSONObject profil = server.subscriberByLogin("sami.nouri").getJSONObject("profil");
        assertEquals("NOURI", profil.getString("nomClient"));
        assertEquals("M", profil.getString("CiviliteClient"));
        assertEquals("01/01/1990", profil.getString("dnClient"));
        assertEquals("12345678", profil.getString("CarteidentiteClient"));
        DashbordActivity dashboard = login("sami.nouri", "Nouveau2026");
        // The dashboard header shows the last name followed by the first name.
        assertEquals("NOURI Sami", ((TextView) dashboard.findViewById(R.id.nom)).getText().toString());
    }

    @Test
    public void forgottenPasswordSendsANewOneBySms() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.oublie).performClick();
        Reintialiser1Activity check = next(login, Reintialiser1Activity.class);
        verify(check, "08765432");
        // peekNextStartedActivity only looks at the queue, leaving the start for next() to
        // consume.
        idleUntil("the SMS step", () -> shadowOf(check).peekNextStartedActivity() != null);
        Reintialiser2Activity code = next(check, Reintialiser2Activity.class);
        // lastCode is the code just sent for this reset, which went out after the verification.
        type(code, R.id.code, server.sms.lastCode());
        code.findViewById(R.id.suivant1).performClick();
        waitForDialog("Votre demande a été envoyé avec succès");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        next(code, LoginActivity.class);

        JSONObject ahmed = server.subscriberByLogin("ahmed.bensalah");
        assertEquals(1, ahmed.getJSONArray("demandesChgPwd").length());
        // Index 1 is the second SMS; index 0 holds the verification code, and this one carries the
        // new password.
        SmsGateway.Sms sms = server.sms.outbox().get(1);
        assertEquals("22123456", sms.phone);
        assertEquals("nouveauMotDePasse", sms.operation);
        // Logging in with the SMS code as the password proves it replaced the old one.
        login("ahmed.bensalah", sms.code);
    }

    @Test
    public void supportMailCarriesSubjectAndText() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.aide).performClick();
        SupportActivity support = next(login, SupportActivity.class);
        type(support, R.id.sujet, "Carte bloquée");
        type(support, R.id.message, "Ma carte est bloquée & je voyage demain.");
        support.findViewById(R.id.envoyer).performClick();

        Intent chooser = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri uri = mail.getData();
        assertEquals("mailto", uri.getScheme());
        // as a mail app reads it: the address before '?', then the encoded fields
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        assertEquals("support@service.example", parts[0]);
        // Adding the "mailto:/?" prefix makes the URI hierarchical, so getQueryParameter works and
        // decodes the fields; on an opaque mailto URI it would throw
        // UnsupportedOperationException.
        Uri fields = Uri.parse("mailto:/?" + parts[1]);
        assertEquals("Carte bloquée", fields.getQueryParameter("subject"));
        // The '&' inside the body checks that it was encoded; left raw, it would end the body
        // field early.
        assertEquals("Ma carte est bloquée & je voyage demain.", fields.getQueryParameter("body"));
    }

    @Test
    public void signUpRefusesAUsedPhoneAWrongCodeABadPasswordAndATakenLogin() throws Exception {
        // Ahmed's phone is taken: the server's message is shown as it is
        DevenirAbonnee1Activity step1 = Robolectric.buildActivity(DevenirAbonnee1Activity.class).setup().get();
        // Step 1 is built directly, without the login or terms screens before it.
        fillIdentity(step1, "22123456");
        waitForDialog("Ce numéro de téléphone est déjà utilisé");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The refusal happens before any SMS is sent.
        assertTrue(server.sms.outbox().isEmpty());

        // a code the server never sent
        DevenirAbonnee2Activity step2 = identity(Robolectric.buildActivity(DevenirAbonnee1Activity.class).setup().get(), "98111222");
        String code = server.sms.lastCode();
        // The wrong code is always different from the real one: 000000 unless that is the real
        // code, then 111111.
        type(step2, R.id.code, code.equals("000000") ? "111111" : "000000");
        step2.findViewById(R.id.suivant1).performClick();
        waitForDialog("Le code SMS n'est pas valide");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // No step 3 was started after the bad code.
        assertNull(shadowOf(step2).getNextStartedActivity());

        // The same step 2 screen still accepts the correct code after a refusal.
        DevenirAbonnee3Activity step3 = smsCode(step2, code);
        choose(step3, "sami.nouri", "nouveau", "nouveau");
        // The seven-letter password is refused for being under the eight-character minimum.
        waitForDialog("8 caracte\u0300res au minimum");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        choose(step3, "sami.nouri", "Nouveau2026", "Nouveau2027");
        waitForDialog("Les deux mot de passe ne sont pas identiques");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // This login already belongs to another subscriber.
        choose(step3, "leila.trabelsi", "Nouveau2026", "Nouveau2026");
        waitForDialog("L'identifiant est déjà utilisé");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // the subscriber was made once; another login finishes it
        choose(step3, "sami.nouri", "Nouveau2026", "Nouveau2026");
        waitForDialog("Votre inscription est terminée");
        // The stored phone is the number from step 1, so the retries finished that same
        // subscriber.
        assertEquals("98111222", server.subscriberByLogin("sami.nouri").getJSONObject("profil").getString("gsmClient"));
    }

    @Test
    public void verificationThatMatchesNoSubscriberIsRefused() {
        Reintialiser1Activity check = Robolectric.buildActivity(Reintialiser1Activity.class).setup().get();
        // This CIN differs in its last digit from the one the forgotten-password test accepts.
        verify(check, "08765431");
        waitForDialog("Les informations de vérifications saisies.ne sont pas valides");
        // Neither a next activity nor an SMS follows the refusal.
        assertNull(shadowOf(check).getNextStartedActivity());
        assertTrue(server.sms.outbox().isEmpty());
    }

    // ---- steps shared by the tests

    /** Fills step 1 (birth date through the picker) and returns step 2 once the SMS is sent. */
    private DevenirAbonnee2Activity identity(DevenirAbonnee1Activity step1, String telephone) {
        fillIdentity(step1, telephone);
        // Step 2 starts only after the server has sent the SMS; peeking leaves the start for
        // next() to consume.
        idleUntil("the SMS step", () -> shadowOf(step1).peekNextStartedActivity() != null);
        return next(step1, DevenirAbonnee2Activity.class);
    }

    private void fillIdentity(DevenirAbonnee1Activity step1, String telephone) {
        Spinner civilite = step1.findViewById(R.id.civilite);
        // Index 1 of the civility spinner is the entry stored as M.
        civilite.setSelection(1);
        type(step1, R.id.nom, "NOURI");
        type(step1, R.id.prenom, "Sami");
        type(step1, R.id.idn, "12345678");
        step1.findViewById(R.id.datenaissance).performClick();
        // The birth-date picker is a PopupWindow, taken as the latest one the application has
        // shown.
        PopupWindow picker = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Confirming without changing anything keeps the picker's default date, which the next
        // line asserts.
        button((ViewGroup) picker.getContentView(), "CONFIRMER").performClick();
        assertEquals("01/01/1990", ((TextView) step1.findViewById(R.id.datenaissance)).getText().toString());
        type(step1, R.id.email, "sami.nouri@mail.example");
        type(step1, R.id.telephone, telephone);
        step1.findViewById(R.id.suivant1).performClick();
    }

    private DevenirAbonnee3Activity smsCode(DevenirAbonnee2Activity step2, String code) {
        type(step2, R.id.code, code);
        step2.findViewById(R.id.suivant1).performClick();
        idleUntil("step 3", () -> shadowOf(step2).peekNextStartedActivity() != null);
        return next(step2, DevenirAbonnee3Activity.class);
    }

    private static void choose(DevenirAbonnee3Activity step3, String identifiant, String password, String confirmation) {
        type(step3, R.id.identifiant, identifiant);
        type(step3, R.id.password, password);
        type(step3, R.id.confirmation, confirmation);
        // The same step 3 screen is filled again on each retry; type() clears each field before
        // typing.
        step3.findViewById(R.id.suivant1).performClick();
    }

    /** Ahmed's five fields, with that CIN. */
    private static void verify(Reintialiser1Activity check, String cin) {
        type(check, R.id.identifiant, "ahmed.bensalah");
        type(check, R.id.cin, cin);
        type(check, R.id.email, "ahmed.bensalah@mail.example");
        type(check, R.id.telephone, "22123456");
        type(check, R.id.compte, "0012345678");
        check.findViewById(R.id.suivant1).performClick();
    }

    /** Types the text key by key (the phone fields filter a whole paste into an empty field). */
    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // The field is emptied first, so a retry on the same screen replaces the earlier text
        // instead of appending to it.
        field.setText("");
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }
}
