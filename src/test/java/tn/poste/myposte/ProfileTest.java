/*
 * Drives the profile tab and the message tab through the dashboard and checks each result against
 * the subscriber data the bank server stores. The profile tab covers editing the profile, changing
 * the password and completing a ccpnet subscriber's profile; the message tab covers sending,
 * listing, opening and deleting. Shared steps reach a screen through the bottom navigation and
 * wait for its server data before reading it. type() enters text one character at a time, and
 * confirmPassword waits for the prompt's field before typing. Writes pass through a password
 * prompt, an SMS code or a result dialog, and the refusal tests check that the stored data stay
 * unchanged.
 */
package tn.poste.myposte;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import bankserver.BankServer;
import bankserver.SmsGateway;
import fragments.ChangerPasswordFragment;
import fragments.DetailmessageFragment;
import fragments.ModifierProfileFragment;
import fragments.ProfileFragment;
import fragments.SendMessageInternFragment;
import fragments.mes_message_fragment;
import fragments.modifierProfileCcpnet1;
import fragments.modifierProfileCcpnet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, password, ccpnet completion (profile tab) and secure messages (message tab). */
public class ProfileTest extends AppTest {

    @Test
    public void editMyProfileWithMyPassword() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        Fragment profile = openProfile(dashboard);
        assertEquals("14/03/1985", text(profile, R.id.datenaissance));
        // selected() reads the spinner's current item as a string.
        assertEquals("M", selected(profile, R.id.civilite));
        assertEquals("Marié(e)", selected(profile, R.id.status));
        // The identity-type radio group starts on CIN for this subscriber.
        assertTrue(((RadioButton) profile.getView().findViewById(R.id.radio_cin)).isChecked());

        type(profile, R.id.adresse, "8 rue de Rome, Tunis");
        type(profile, R.id.profession, "Architecte");
        // Position 3 of the status spinner is the Divorcé(e) value checked on the server below.
        select(profile, R.id.status, 3);
        // After the edits, the send button must be visible.
        assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.envoyer).getVisibility());
        profile.getView().findViewById(R.id.envoyer).performClick();
        // The right password at the prompt lets the update reach the bank.
        confirmPassword("Poste@2024");
        waitForDialog("La modification des informations personnelles est bien enregistrée");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(dashboard) instanceof ProfileFragment);

        JSONObject held = server.subscriber("100001").getJSONObject("profil");
        assertEquals("8 rue de Rome, Tunis", held.getString("adresseClient"));
        assertEquals("Architecte", held.getString("professionClient"));
        assertEquals("Divorcé(e)", held.getString("statusClient"));
        // The phone was not edited, so it keeps its stored value.
        assertEquals("22123456", held.getString("gsmClient"));

        // Reopening reads the profile from the server again, so the new values show that the write
        // was kept.
        Fragment again = openProfile(dashboard);
        assertEquals("8 rue de Rome, Tunis", text(again, R.id.adresse));
        assertEquals("Architecte", text(again, R.id.profession));
        assertEquals("Divorcé(e)", selected(again, R.id.status));
    }

    @Test
    public void changeMyPasswordThenLogInWithTheNewOneOnly() {
        DashbordActivity dashboard = login("leila.trabelsi", "Leila#2025");
        Fragment screen = openPasswordChange(dashboard);
        changePassword(screen, "Leila#2025", "Nouveau2027", "Nouveau2027");
        waitForDialog("Le changement de votre mot de passe est bien enregistre\u0301");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After the change, the session ends and the app moves on to LoginActivity.
        next(dashboard, LoginActivity.class);
        // The server keeps a SHA-256 hash of the password, so the test compares hashes rather than
        // text.
        assertEquals(BankServer.sha256("Nouveau2027"), server.subscriberByLogin("leila.trabelsi").optString("passwordHash"));

        // A separate LoginActivity is built to try the old password.
        LoginActivity old = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) old.findViewById(R.id.login_identifiant)).setText("leila.trabelsi");
        ((TextView) old.findViewById(R.id.login_password)).setText("Leila#2025");
        old.findViewById(R.id.loginSubmit).performClick();
        waitForDialog("Veuillez vérifier votre identifiant ou mot de passe");
        // No activity was started, so the refused login stayed on the form.
        assertNull(shadowOf(old).getNextStartedActivity());
        // The new password logs in and lands on the dashboard's home fragment.
        assertTrue(current(login("leila.trabelsi", "Nouveau2027")) instanceof dashbordFragment);
    }

    @Test
    public void ccpnetSubscriberCompletesTheProfileAndBecomesDigibank() throws Exception {
        DashbordActivity dashboard = login("karim.ccpnet", "Karim!2023");
        // For a ccpnet subscriber, the modifierprofile entry opens the step-1 completion form
        // instead of the full profile.
        navigate(dashboard, R.id.nav_info);
        current(dashboard).getView().findViewById(R.id.modifierprofile).performClick();
        Fragment form = current(dashboard);
        assertTrue(form instanceof modifierProfileCcpnet1);
        fillCcpnetForm(form, "55443399");
        idleUntil("the SMS step", () -> current(dashboard) instanceof modifierProfileCcpnet2);
        // The first SMS goes to the phone typed in step 1, not to a number already stored.
        SmsGateway.Sms sms = server.sms.outbox().get(0);
        assertEquals("55443399", sms.phone);

        Fragment code = current(dashboard);
        type(code, R.id.code, sms.code);
        code.getView().findViewById(R.id.suivant1).performClick();
        waitForDialog("Vous pouvez maintenant accéder aux services DigiBank");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Completing the profile ends the session, and the app returns to LoginActivity.
        next(dashboard, LoginActivity.class);

        JSONObject karim = server.subscriberByLogin("karim.ccpnet");
        // The type moves from 2, as the refusal test shows for this subscriber, to 1.
        assertEquals("1", karim.getString("type"));
        assertEquals("55443399", karim.getJSONObject("profil").getString("gsmClient"));
        assertEquals("karim.jebali@mail.example", karim.getJSONObject("profil").getString("emailClient"));
        // The picker's date, shown as 01-01-1990 in the form, is stored with slashes.
        assertEquals("01/01/1990", karim.getJSONObject("profil").getString("dnClient"));

        // the same password still logs in, now as digibank: the profile entry opens the full profile
        DashbordActivity digibank = login("karim.ccpnet", "Karim!2023");
        // Logging in again records the subscriber type in the abonne preferences.
        assertEquals("digibank", app().getSharedPreferences("abonne", 0).getString("type", ""));
        navigate(digibank, R.id.nav_info);
        current(digibank).getView().findViewById(R.id.modifierprofile).performClick();
        assertTrue(current(digibank) instanceof ModifierProfileFragment);
    }

    @Test
    public void sendAMessageSeeItInTheInboxOpenItAndDeleteIt() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        navigate(dashboard, R.id.nav_message);
        current(dashboard).getView().findViewById(R.id.send).performClick();
        Fragment write = current(dashboard);
        assertTrue(write instanceof SendMessageInternFragment);
        // Position 5 of the subject spinner is stored as MONÉTIQUE.
        select(write, R.id.sujetSpinner, 5);
        type(write, R.id.message, "Ma carte est avalée par le DAB.");
        write.getView().findViewById(R.id.envoyer).performClick();
        waitForDialog("Votre message est envoyée avec succès");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(dashboard) instanceof MessageFragment);

        JSONArray held = server.subscriber("100001").getJSONArray("messages");
        // Two messages existed before, and the new one is appended at index 2.
        assertEquals(3, held.length());
        JSONObject sent = held.getJSONObject(2);
        assertEquals("MONÉTIQUE", sent.getString("objMessage"));
        // The server stamps the message with the current date in dd/MM/yyyy.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), sent.getString("dateMessage"));

        // Row 0 of the inbox is the message just sent, while row 2 is an older one that has an
        // answer.
        ListView list = inbox(dashboard, 3);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("MONÉTIQUE", ((TextView) first.findViewById(R.id.objet)).getText().toString());
        assertEquals("En attente de réponse", ((TextView) first.findViewById(R.id.etat)).getText().toString());
        View answered = list.getAdapter().getView(2, null, list);
        assertEquals("Réponse reçu le : 12/11/2026", ((TextView) answered.findViewById(R.id.etat)).getText().toString());

        // Clicking row 0 opens the detail of the sent message.
        list.performItemClick(first, 0, 0);
        Fragment detail = current(dashboard);
        assertTrue(detail instanceof DetailmessageFragment);
        assertEquals("Ma carte est avalée par le DAB.", text(detail, R.id.message));
        assertEquals("En attente de réponse", text(detail, R.id.etat));
        detail.getView().findViewById(R.id.remove).performClick();
        waitForDialog("Voulez vous supprimer ce message ?");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Deleting returns to the inbox, where inbox() then waits for two rows.
        idleUntil("the inbox again", () -> current(dashboard) instanceof mes_message_fragment);
        inbox(dashboard, 2);
        held = server.subscriber("100001").getJSONArray("messages");
        assertEquals(2, held.length());
        // No stored message keeps the deleted message's id.
        for (int i = 0; i < held.length(); i++) assertFalse(held.getJSONObject(i).getString("idMessage").equals(sent.getString("idMessage")));

        // sent after the session ended, a message gets the session dialog and no other
        navigate(dashboard, R.id.nav_message);
        current(dashboard).getView().findViewById(R.id.send).performClick();
        write = current(dashboard);
        select(write, R.id.sujetSpinner, 5);
        type(write, R.id.message, "Bonjour");
        // Clearing the server's sessions makes the next request arrive with an unknown session.
        server.sessions.clear();
        write.getView().findViewById(R.id.envoyer).performClick();
        waitForDialog("Votre session est expiré");
        // The send refused for the expired session stored nothing.
        assertEquals(2, server.subscriber("100001").getJSONArray("messages").length());
    }

    // ---- the rules

    @Test
    public void passwordChangeRulesAndAWrongOldPassword() {
        DashbordActivity dashboard = login("leila.trabelsi", "Leila#2025");
        Fragment screen = openPasswordChange(dashboard);
        // The four attempts each break one rule. First comes a new password refused with the
        // minimum-length dialog, then a new password equal to the old one, then a confirmation
        // that differs. Last, a wrong old password is refused by the bank with the generic error.
        changePassword(screen, "Leila#2025", "nouveau27", "nouveau27");
        waitForDialog("8 caracte\u0300res au minimum");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        changePassword(screen, "Leila#2025", "Leila#2025", "Leila#2025");
        waitForDialog("Ancien password ne doit pas identiques");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        changePassword(screen, "Leila#2025", "Nouveau2027", "Nouveau2028");
        waitForDialog("Les deux mot de passe ne sont pas identiques");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        changePassword(screen, "Leila#2024", "Nouveau2027", "Nouveau2027");
        waitForDialog(app().getString(R.string.error));
        // After all four refusals, the stored hash is still that of the original password.
        assertEquals(BankServer.sha256("Leila#2025"), server.subscriberByLogin("leila.trabelsi").optString("passwordHash"));
    }

    @Test
    public void profileNeedsAValidEmailAndTheRightPassword() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        Fragment profile = openProfile(dashboard);
        // An address ending in @ with no domain fails the form's email check before any password
        // prompt.
        type(profile, R.id.email, "ahmed.bensalah@");
        profile.getView().findViewById(R.id.envoyer).performClick();
        waitForDialog("Veuillez fournir une adresse e\u0301lectronique valide");
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        type(profile, R.id.email, "ahmed@mail.example");
        profile.getView().findViewById(R.id.envoyer).performClick();
        // The prompt gets a wrong password, so the bank refuses the update.
        confirmPassword("Poste@2023");
        waitForDialog("Veuillez vérifier votre  mot de passe");
        // The refused update leaves the stored email unchanged.
        assertEquals("ahmed.bensalah@mail.example", server.subscriber("100001").getJSONObject("profil").getString("emailClient"));
    }

    @Test
    public void ccpnetIsAskedToCompleteAndRefusedAnotherOnesPhoneOrAWrongCode() throws Exception {
        DashbordActivity dashboard = login("karim.ccpnet", "Karim!2023");
        navigate(dashboard, R.id.nav_info);
        // For a ccpnet subscriber, even the password-change entry first asks for the profile to be
        // completed.
        current(dashboard).getView().findViewById(R.id.changerpassword).performClick();
        waitForDialog("Vous devrez compléter vos informations");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Fragment form = current(dashboard);
        assertTrue(form instanceof modifierProfileCcpnet1);

        // Leila's phone
        fillCcpnetForm(form, "98765432");
        // The phone typed belongs to another subscriber, so step 1 is refused and no SMS is sent.
        waitForDialog("Numéro de téléphone existe déja");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(server.sms.outbox().isEmpty());

        // Only the phone is retyped; the rest of step 1 stays filled in.
        type(form, R.id.telephone, "55443322");
        form.getView().findViewById(R.id.suivant1).performClick();
        idleUntil("the SMS step", () -> current(dashboard) instanceof modifierProfileCcpnet2);
        Fragment code = current(dashboard);
        // lastCode gives the code that was sent, and the typed code is picked to differ from it.
        type(code, R.id.code, server.sms.lastCode().equals("000000") ? "111111" : "000000");
        code.getView().findViewById(R.id.suivant1).performClick();
        waitForDialog("Le code SMS n'est pas valide");
        // A wrong code leaves the subscriber at type 2.
        assertEquals("2", server.subscriberByLogin("karim.ccpnet").getString("type"));
    }

    @Test
    public void messageNeedsSubjectAndTextAndAnEmptyInboxSaysSo() {
        DashbordActivity dashboard = login("leila.trabelsi", "Leila#2025");
        navigate(dashboard, R.id.nav_message);
        current(dashboard).getView().findViewById(R.id.send).performClick();
        Fragment write = current(dashboard);
        // A text without a chosen subject is refused.
        type(write, R.id.message, "Bonjour");
        write.getView().findViewById(R.id.envoyer).performClick();
        waitForDialog("Veuillez saisir tous les informations");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Subscriber 100002 holds a messages array with nothing in it; optJSONArray returns null
        // when the key is absent, so this check needs the array to be present.
        assertEquals(0, server.subscriber("100002").optJSONArray("messages").length());

        // Going back from the write screen returns to the message menu, where the consulter entry
        // sits.
        dashboard.onBackPressed();
        current(dashboard).getView().findViewById(R.id.consulter).performClick();
        Fragment inbox = current(dashboard);
        // An empty inbox shows the message view and hides the list.
        idleUntil("the empty inbox", () -> inbox.getView().findViewById(R.id.message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, inbox.getView().findViewById(R.id.list).getVisibility());
    }

    // ---- steps shared by the tests

    private static void navigate(DashbordActivity dashboard, int item) {
        ((BottomNavigationView) dashboard.findViewById(R.id.nab_bottom)).setSelectedItemId(item);
        // current is called only for its effect; its result is dropped.
        current(dashboard);
    }

    /** Profile tab, "modifier mon profil", once the server's profile is shown. */
    private static Fragment openProfile(DashbordActivity dashboard) {
        // The menu step is skipped when the profile tab is already current, for example after a
        // saved edit.
        if (!(current(dashboard) instanceof ProfileFragment)) navigate(dashboard, R.id.nav_info);
        current(dashboard).getView().findViewById(R.id.modifierprofile).performClick();
        Fragment profile = current(dashboard);
        assertTrue(profile instanceof ModifierProfileFragment);
        // A non-empty name means the server's profile has been loaded into the form.
        idleUntil("the profile", () -> !text(profile, R.id.nom).isEmpty());
        // Each profile opened here must show the stored phone 22123456.
        assertEquals("22123456", text(profile, R.id.phone));
        return profile;
    }

    private static Fragment openPasswordChange(DashbordActivity dashboard) {
        navigate(dashboard, R.id.nav_info);
        current(dashboard).getView().findViewById(R.id.changerpassword).performClick();
        Fragment screen = current(dashboard);
        assertTrue(screen instanceof ChangerPasswordFragment);
        return screen;
    }

    private static void changePassword(Fragment screen, String old, String password, String confirmation) {
        type(screen, R.id.oldpassword, old);
        type(screen, R.id.password, password);
        type(screen, R.id.confirmer, confirmation);
        screen.getView().findViewById(R.id.enregistrer).performClick();
    }

    /** Types the password in the prompt_identification dialog and confirms. */
    private static void confirmPassword(String password) {
        // The prompt may open only after an earlier dialog, which would still be the latest one
        // for a while, so the wait checks for the pass field itself.
        idleUntil("the password prompt", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.pass) != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(R.id.pass)).setText(password);
        prompt.findViewById(R.id.confirm_btn).performClick();
    }

    /** Karim's step 1 (birth date through the picker), with that phone, then "suivant". */
    private static void fillCcpnetForm(Fragment form, String telephone) {
        select(form, R.id.civilite, 1);
        type(form, R.id.nom, "JEBALI");
        type(form, R.id.prenom, "Karim");
        form.getView().findViewById(R.id.datenaissance).performClick();
        // The date field opens a popup picker, and the shadow application keeps the latest popup
        // window.
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The picker's default date is confirmed unchanged, which gives 01-01-1990.
        button((ViewGroup) picker.getContentView(), "CONFIRMER").performClick();
        assertEquals("01-01-1990", text(form, R.id.datenaissance));
        type(form, R.id.telephone, telephone);
        type(form, R.id.email, "karim.jebali@mail.example");
        ((RadioButton) form.getView().findViewById(R.id.radio_cin)).setChecked(true);
        // The identity number goes with the CIN type chosen just above.
        type(form, R.id.identite, "05544332");
        form.getView().findViewById(R.id.suivant1).performClick();
    }

    /** Message tab, "mes messages", once that many messages are listed. */
    private static ListView inbox(DashbordActivity dashboard, int count) {
        // The consulter click is needed only from the message menu; after a deletion the inbox is
        // already current.
        if (current(dashboard) instanceof MessageFragment) {
            current(dashboard).getView().findViewById(R.id.consulter).performClick();
        }
        Fragment inbox = current(dashboard);
        assertTrue(inbox instanceof mes_message_fragment);
        ListView list = inbox.getView().findViewById(R.id.extrait_listview);
        // The wait needs both an adapter and exactly count rows, since the list is filled from the
        // server.
        idleUntil(count + " messages", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        // A non-empty inbox shows the list container.
        assertEquals(View.VISIBLE, inbox.getView().findViewById(R.id.list).getVisibility());
        return list;
    }

    private static String selected(Fragment fragment, int id) {
        // String.valueOf turns a null selection into the text "null" rather than throwing.
        return String.valueOf(((Spinner) fragment.getView().findViewById(id)).getSelectedItem());
    }

    /** Picks a spinner row and lets the spinner report it. */
    private static void select(Fragment fragment, int id, int position) {
        ((Spinner) fragment.getView().findViewById(id)).setSelection(position);
        // Spinner reports a selection through a posted callback, so the main looper is idled to
        // run the form's listener before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Types the text key by key (the phone field filters a whole paste into an empty field). */
    private static void type(Fragment fragment, int id, String text) {
        EditText field = fragment.getView().findViewById(id);
        // Clearing first makes type() replace any text already there rather than add to it.
        field.setText("");
        // Each append acts as one keystroke for the field's text watchers and input filters.
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }
}
