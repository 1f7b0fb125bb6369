/*
 * Checks the chequebook order and the service subscription flows, through the screens and through
 * the records the AppTest base's server holds. Tests log in and open a screen from a dashboard
 * tile. They fill the spinners with choose() once the entries have come from the server, then
 * answer the password prompt and confirm the resulting dialog. The subscription tests also read
 * the SMS the server sent in order to type its code. demandeAbonnement() calls the subscription
 * endpoint directly over HTTP to check how the server handles one-time codes.
 */
package tn.poste.myposte;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import bankserver.SmsGateway;
import fragments.AbonnmentFragment;
import fragments.ChequesFragment;
import fragments.DemandeChequierFragment;
import fragments.HistoriqueChequierFragment;
import fragments.ListHistoriqueChequierFragment;
import fragments.ListeAbonnmentFragment;
import fragments.verif_code_abonnement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChequeTest extends AppTest {
    /**
     * The first account's number: expected as the account of a new subscription and sent in the
     * direct requests.
     */
    private static final String RIB = "17001000001234567842";

    @Test
    public void orderedChequebookShowsInTheAccountsHistory() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        View form = openChequebookForm(dashboard);
        // Each count is how many entries the spinner holds once loaded; choose() waits for exactly
        // that count before it selects.
        choose(form, R.id.numSpinner, 2, 1);
        choose(form, R.id.formuleSpinner, 3, 2);
        choose(form, R.id.chequierSpinner, 3, 1);
        choose(form, R.id.govSpinner, 25, 1);
        choose(form, R.id.bureauSpinner, 3, 2);
        // Entry 2 of the office list for the chosen governorate is this office, and its leading
        // code becomes UntReception.
        assertEquals("1002 Tunis Belvédère", ((Spinner) form.findViewById(R.id.bureauSpinner)).getSelectedItem().toString());
        form.findViewById(R.id.envoyer).performClick();
        password("Poste@2024");
        waitForDialog("Votre demande est envoyée avec succès");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(dashboard) instanceof ChequesFragment);

        JSONArray held = server.subscriber("100001").getJSONArray("comptes").getJSONObject(0).getJSONArray("chequiers");
        // The order is added to the first account's chequebooks after the one it already holds.
        assertEquals(2, held.length());
        JSONObject asked = held.getJSONObject(1);
        // The stored values follow the choices: 50 leaves, one chequebook, and office code 1002
        // taken from the start of the office title.
        assertEquals("50", asked.getString("NbrFormule"));
        assertEquals("1", asked.getString("Nombre"));
        assertEquals("1002", asked.getString("UntReception"));

        current(dashboard).getView().findViewById(R.id.historique).performClick();
        assertTrue(current(dashboard) instanceof HistoriqueChequierFragment);
        View pick = current(dashboard).getView();
        choose(pick, R.id.typeSpinner, 2, 1);
        pick.findViewById(R.id.submit).performClick();
        assertTrue(current(dashboard) instanceof ListHistoriqueChequierFragment);
        ListView list = current(dashboard).getView().findViewById(R.id.extrait_listview);
        // Waits for the earlier chequebook and the new one.
        idleUntil("the chequebook history", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        // The row shows the reference the server generated for the order.
        assertEquals(asked.getString("Reference"), text(row, R.id.reference));
        assertEquals("En cours", text(row, R.id.etat));
        // The office name appears without its leading code.
        assertEquals("Tunis Belvédère", text(row, R.id.bureau));
        // The date is today's in dd/MM/yyyy form, so the row must carry the day of the order.
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date()), text(row, R.id.date));
    }

    @Test
    public void chequebookNeedsEveryChoiceAndTheRightPassword() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        View form = openChequebookForm(dashboard);
        choose(form, R.id.numSpinner, 2, 1);
        choose(form, R.id.formuleSpinner, 3, 1);
        // With the quantity, governorate and office still unset, sending is refused before any
        // password prompt.
        form.findViewById(R.id.envoyer).performClick();
        waitForDialog("Veuillez saisir tous les informations");
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        choose(form, R.id.chequierSpinner, 3, 1);
        choose(form, R.id.govSpinner, 25, 1);
        choose(form, R.id.bureauSpinner, 3, 1);
        form.findViewById(R.id.envoyer).performClick();
        // A wrong password on a complete form is refused by the server.
        password("Poste@2025");
        waitForDialog("Mot de passe incorrect");
        // Only the earlier chequebook remains, so nothing was stored.
        assertEquals(1, server.subscriber("100001").getJSONArray("comptes").getJSONObject(0).getJSONArray("chequiers").length());
    }

    @Test
    public void subscribedServiceShowsActiveAfterTheSmsCode() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        ListView services = openServices(dashboard);
        // Row 0 is the card management service.
        assertEquals("GESTION DES CARTES", text(services.getAdapter().getView(0, null, services), R.id.title));
        // Row 1 is already checked because the subscriber holds one subscription.
        assertTrue(checked(services, 1));
        // Clicking row 0 checks it and opens the subscription screen for that service.
        services.performItemClick(services.getAdapter().getView(0, null, services), 0, 0);
        assertTrue(checked(services, 0));
        View screen = current(dashboard).getView();
        choose(screen, R.id.numSpinner, 2, 1);
        screen.findViewById(R.id.save).performClick();
        acceptTerms();
        password("Poste@2024");
        idleUntil("the SMS code screen", () -> current(dashboard) instanceof verif_code_abonnement);
        // The first SMS in the gateway's outbox carries the code the server expects.
        SmsGateway.Sms sms = server.sms.outbox().get(0);
        assertEquals("22123456", sms.phone);
        assertEquals("demandeAbonnement", sms.operation);

        View verif = current(dashboard).getView();
        TextView code = verif.findViewById(R.id.code);
        // Types whichever of two fixed codes differs from the one sent, so the attempt is wrong
        // whatever code was generated.
        code.setText(sms.code.equals("123456") ? "654321" : "123456");
        verif.findViewById(R.id.suivant1).performClick();
        waitForDialog("Le code SMS n'est pas valide");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Still only the one existing subscription after the wrong code.
        assertEquals(1, server.subscriber("100001").getJSONArray("abonnements").length());

        // The right code on the same screen now completes the subscription.
        code.setText(sms.code);
        verif.findViewById(R.id.suivant1).performClick();
        waitForDialog("Votre abonnement au service GESTION DES CARTES est enregistré");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(dashboard) instanceof AbonnmentFragment);
        // The new subscription is appended after the existing one: service 1, state 1, and the
        // chosen account.
        JSONObject held = server.subscriber("100001").getJSONArray("abonnements").getJSONObject(1);
        assertEquals("1", held.getString("idnotification"));
        assertEquals("1", held.getString("etat"));
        assertEquals(RIB, held.getString("cpt"));

        // Reopened from the subscriptions screen rather than the dashboard tile, the list shows
        // both rows checked.
        ListView again = openServicesFrom(dashboard);
        assertTrue(checked(again, 0));
        assertTrue(checked(again, 1));
    }

    @Test
    public void subscriptionNeedsTheTermsTheRightPasswordAndAFreshCode() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        ListView services = openServices(dashboard);
        // Clicking row 2 opens the subscription screen for the third service.
        services.performItemClick(services.getAdapter().getView(2, null, services), 2, 2);
        View screen = current(dashboard).getView();
        choose(screen, R.id.numSpinner, 2, 1);
        screen.findViewById(R.id.save).performClick();
        // The terms are shown in a custom dialog, which is fetched from ShadowDialog to reach its
        // checkbox and button.
        Dialog terms = ShadowDialog.getLatestDialog();
        // Confirming without ticking the box is refused.
        terms.findViewById(R.id.confirm_btn).performClick();
        waitForDialog("vous devez accepter les conditions générales");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ((CheckBox) terms.findViewById(R.id.radio_accept)).setChecked(true);
        terms.findViewById(R.id.confirm_btn).performClick();
        password("wrong");
        waitForDialog("Mot de passe incorrect");
        // The password is checked before any SMS is sent, and the user stays on the service list.
        assertTrue(server.sms.outbox().isEmpty());
        assertTrue(current(dashboard) instanceof ListeAbonnmentFragment);

        // the server takes a code once only, and only one it sent
        assertEquals("Le code SMS n'est pas valide", demandeAbonnement("999999"));
        // sendCode issues a fresh code for this phone and operation directly on the server.
        String code = server.sms.sendCode("22123456", "demandeAbonnement");
        assertTrue(demandeAbonnement(code).startsWith("Votre abonnement au service ALERTE MOUVEMENTS"));
        // The same code used a second time is refused.
        assertEquals("Le code SMS n'est pas valide", demandeAbonnement(code));
    }

    /** The dashboard's "Chèques" tile, then "Demande de chéquier": the form once its accounts have come. */
    private static View openChequebookForm(DashbordActivity dashboard) {
        dashboard.findViewById(R.id.cheques_id).performClick();
        assertTrue(current(dashboard) instanceof ChequesFragment);
        current(dashboard).getView().findViewById(R.id.demandechequier).performClick();
        assertTrue(current(dashboard) instanceof DemandeChequierFragment);
        // The view is returned at once; choose() does the waiting for each spinner's entries.
        return current(dashboard).getView();
    }

    /** The dashboard's "Abonnements" tile, then the list of services once it has come. */
    private static ListView openServices(DashbordActivity dashboard) {
        dashboard.findViewById(R.id.abonnments_id).performClick();
        assertTrue(current(dashboard) instanceof AbonnmentFragment);
        return openServicesFrom(dashboard);
    }

    private static ListView openServicesFrom(DashbordActivity dashboard) {
        // The subscriptions screen and the service list both use the id list: this click opens the
        // service list, whose ListView is then read.
        current(dashboard).getView().findViewById(R.id.list).performClick();
        assertTrue(current(dashboard) instanceof ListeAbonnmentFragment);
        ListView list = current(dashboard).getView().findViewById(R.id.list);
        // Three services are expected, and the tests use rows 0 to 2.
        idleUntil("the services", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    /** Picks an entry of a spinner once it holds that many. */
    private static void choose(View screen, int id, int count, int position) {
        Spinner spinner = screen.findViewById(id);
        // The resource entry name makes a timeout message name the spinner.
        idleUntil("the choices of " + screen.getResources().getResourceEntryName(id),
                () -> spinner.getAdapter().getCount() == count);
        // Passing false asks for no animation, and the selection listener runs once the main
        // looper idles.
        spinner.setSelection(position, false);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Ticks the terms and confirms them. */
    private static void acceptTerms() {
        // After save, the terms dialog is the latest one shown.
        Dialog terms = ShadowDialog.getLatestDialog();
        ((CheckBox) terms.findViewById(R.id.radio_accept)).setChecked(true);
        terms.findViewById(R.id.confirm_btn).performClick();
    }

    /** Types the password into the prompt shown and confirms it. */
    private static boolean checked(ListView list, int position) {
        // Builds a fresh row from the adapter, so the check reflects the adapter's data and not a
        // view on screen.
        return ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.radio)).isChecked();
    }

    /** Asks the server, as verif_code_abonnement does, for service 3 on Ahmed's account with that otp. */
    private String demandeAbonnement(String otp) throws Exception {
        // A new session for subscriber 100001, separate from the app's own login.
        String session = server.openSession("100001");
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
                + bankserver.BankServer.PORT + bankserver.BankServer.BASE + "resources/Client/demandeAbonnement/100001").openConnection();
        http.setRequestMethod("PUT");
        http.setDoOutput(true);
        // The session and the code travel encrypted in headers.
        http.setRequestProperty("IDSession", server.encrypt(session));
        http.setRequestProperty("otp", server.encrypt(otp));
        // Asks for service 3 on the first account with state 0.
        http.getOutputStream().write(("{\"idcl\":\"\",\"cpt\":\"" + RIB + "\",\"abonnement\":[{\"idnotification\":\"3\","
                + "\"notification\":\"ALERTE MOUVEMENTS DU COMPTE\",\"etat\":\"0\"}]}").getBytes("UTF-8"));
        // getInputStream throws on HTTP error statuses, so a refusal can only come back here as a
        // message in a body under a non-error status.
        return new JSONObject(new String(http.getInputStream().readAllBytes(), "UTF-8")).getString("message");
    }
}
