/*
 * Drives the transfer screens of the dashboard the way a user would: the transfer menu, the
 * transfer form, the beneficiary and template pickers, the recap with its password prompt, the
 * SMS-code screen and the success screen. Each test checks both the texts on screen and the JSON
 * records the test server keeps for subscriber 100001. The private helpers are meant to be
 * chained: openMenu leads to openTransferForm or openTemplates, and fillForm uses pickBeneficiary
 * before send, confirmWithPassword and enterCode. Each helper clicks one control, waits with
 * idleUntil for the asynchronous answer and returns current(dashboard). The expected values assume
 * the seeded data: a balance of 2450.750, two transfers, one template, two beneficiaries and two
 * account spinner entries.
 */
package tn.poste.myposte;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import fragments.AjouterVirementEnregistrer;
import fragments.DemandeVirementFragment;
import fragments.HistoriqueVirementFragment;
import fragments.ListVirementEnregistree;
import fragments.RecapHistoriqueVirementFragment;
import fragments.RecapVirementFragment;
import fragments.SelectBenificaireFragment;
import fragments.VirementFragment;
import fragments.selectVirementEnregistrer;
import fragments.success_demande_virement;
import fragments.verif_code_virement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TransferTest extends AppTest {
    /**
     * The debit RIB expected whenever the account at spinner position 1 is used, whether fillForm
     * picks it or a template sets it.
     */
    static final String CCP = "17001000001234567842";

    @Test
    public void transferToBeneficiaryDebitsTheAccountAndEntersTheHistory() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        Fragment form = openTransferForm(dashboard);
        // Beneficiary row 0 is the national one, with RIB 08006000123456789012 and IBAN
        // TN5908006000123456789012 checked below.
        fillForm(dashboard, form, 0, "150.500");
        Fragment recap = send(dashboard, form);
        assertEquals("Loyer Mohamed Gharbi", text(recap, R.id.nombenif));
        assertEquals("150.500 TND", text(recap, R.id.montant));
        assertEquals("Loyer décembre", text(recap, R.id.reference));

        // The correct password makes the server send an SMS, and server.sms.lastCode() reads the
        // code out of it.
        Fragment verif = confirmWithPassword(dashboard, recap, "Poste@2024");
        Fragment success = enterCode(dashboard, verif, server.sms.lastCode());
        assertTrue(success instanceof success_demande_virement);

        // The newly held transfer is the last entry of virements; its IDTRANSACTION must match
        // both the success message and the last account movement.
        JSONObject held = last(server.subscriber("100001").getJSONArray("virements"));
        String reference = held.getString("IDTRANSACTION");
        assertTrue(text(success, R.id.msg).contains("Référence : " + reference));
        // 2450.750 seeded minus 150.500 gives 2300.250.
        assertEquals("2300.250", account().getString("Solde"));
        assertEquals("150.500", held.getString("MONTANT"));
        assertEquals(CCP, held.getString("RIBDEBIT"));
        assertEquals("08006000123456789012", held.getString("RIBBENEFICIAIRE"));
        assertEquals("TN5908006000123456789012", held.getString("IBANBENEFICIAIRE"));
        assertEquals("Loyer", held.getString("MOTIF"));
        assertEquals("Loyer décembre", held.getString("REFERENCE"));
        // Index 0 works because confirmWithPassword sent the first SMS of this test, for this
        // transfer.
        assertEquals("demandeVirement", server.sms.outbox().get(0).operation);
        assertEquals(reference, last(account().getJSONArray("mouvements")).getString("Reference"));

        // saved as a template while the device is turned
        rotateBeforeTheAnswer(dashboard, "virementConfigure", () -> success.getView().findViewById(R.id.virementenregistrer).performClick());
        // One seeded template plus the one saved across the rotation gives 2.
        assertEquals(2, server.subscriber("100001").getJSONArray("virementsConfigures").length());
    }

    @Test
    public void historyListsTransfersAndShowsOneInDetail() {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        Fragment menu = openMenu(dashboard);
        menu.getView().findViewById(R.id.historique).performClick();
        Fragment history = current(dashboard);
        assertTrue(history instanceof HistoriqueVirementFragment);
        ListView list = history.getView().findViewById(R.id.extrait_listview);
        // The adapter is only set once the history has arrived, so a non-null adapter means the
        // data is loaded.
        idleUntil("the history", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Building row 0 straight from the adapter gives its child views without laying out the
        // ListView.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("VR1000010002", ((TextView) row.findViewById(R.id.reference)).getText().toString());
        assertEquals("650.000 TND", ((TextView) row.findViewById(R.id.montant)).getText().toString());

        // The detail button on that row opens the recap for the same transfer, VR1000010002.
        row.findViewById(R.id.detail).performClick();
        Fragment detail = current(dashboard);
        assertTrue(detail instanceof RecapHistoriqueVirementFragment);
        assertEquals("Loyer Mohamed Gharbi", text(detail, R.id.nombenif));
        assertEquals("05/11/2026", text(detail, R.id.date));
        assertEquals("EXECUTE", text(detail, R.id.etat));
        assertEquals("VR1000010002", text(detail, R.id.reference));
    }

    @Test
    public void transferIsSavedAsTemplateFromTheSuccessScreen() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        Fragment form = openTransferForm(dashboard);
        // The amount "80" is stored as typed, with no decimals added (see the MONTANT check
        // below).
        fillForm(dashboard, form, 0, "80");
        Fragment verif = confirmWithPassword(dashboard, send(dashboard, form), "Poste@2024");
        Fragment success = enterCode(dashboard, verif, server.sms.lastCode());

        success.getView().findViewById(R.id.virementenregistrer).performClick();
        waitForDialog("enregistré");
        JSONArray templates = server.subscriber("100001").getJSONArray("virementsConfigures");
        assertEquals(2, templates.length());
        JSONObject saved = last(templates);
        assertEquals("80", saved.getString("MONTANT"));
        assertEquals("Loyer décembre", saved.getString("REFERENCE"));
        assertEquals("TN5908006000123456789012", saved.getString("IBANBENEFICIAIRE"));
        // The date is the day of the run, so only its dd/dd/dddd shape is checked.
        assertTrue(saved.getString("DATETEMPLATE").matches("\\d\\d/\\d\\d/\\d{4}"));
        // Confirming the success dialog leads back to the transfer menu.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(dashboard) instanceof VirementFragment);
    }

    @Test
    public void templatesAreAddedAndDeletedFromTheTemplatesScreen() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        Fragment templates = openTemplates(dashboard);
        ListView list = templates.getView().findViewById(R.id.list);
        idleUntil("the templates", () -> list.getAdapter() != null);
        // Only the seeded template exists at the start.
        assertEquals(1, list.getAdapter().getCount());

        templates.getView().findViewById(R.id.addvirement).performClick();
        Fragment add = current(dashboard);
        assertTrue(add instanceof AjouterVirementEnregistrer);
        Spinner accounts = add.getView().findViewById(R.id.numSpinner);
        idleUntil("the accounts", () -> accounts.getAdapter().getCount() == 2);
        select(accounts, 1);
        // Row 1 is the foreign beneficiary, whose IBAN and BIC are checked on the saved template.
        pickBeneficiary(dashboard, add, 1);
        assertEquals("Sami Ben Salah", text(add, R.id.nomb));
        ((EditText) add.getView().findViewById(R.id.montant)).setText("300");
        select(add.getView().findViewById(R.id.motif), 2);
        ((EditText) add.getView().findViewById(R.id.complement)).setText("Aide études");
        add.getView().findViewById(R.id.envoyer).performClick();
        waitForDialog("enregistré");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        JSONObject added = last(server.subscriber("100001").getJSONArray("virementsConfigures"));
        // The new template gets id 2, and the deletion check at the end relies on that id to
        // identify the survivor.
        assertEquals("2", added.getString("IDTEMPLATE"));
        assertEquals("FR7630002005500000157845Z02", added.getString("IBANBENEFICIAIRE"));
        assertEquals("CRLYFRPP", added.getString("BICBANKBENEFICIAIRE"));
        assertEquals("Aide", added.getString("MOTIF"));

        // back on the menu, the list now shows both; the first is deleted
        dashboard.onBackPressed();
        // Back from the add screen lands on the menu, so the templates button is clicked here
        // directly instead of calling openTemplates.
        assertTrue(current(dashboard) instanceof VirementFragment);
        current(dashboard).getView().findViewById(R.id.permenent).performClick();
        templates = current(dashboard);
        ListView again = templates.getView().findViewById(R.id.list);
        // Waiting for a count of 2 rather than a non-null adapter makes sure the reloaded list
        // includes the template just added.
        idleUntil("the templates", () -> again.getAdapter() != null && again.getAdapter().getCount() == 2);
        // Selecting row 0 picks the seeded template; Save on this screen then asks whether to
        // delete it.
        again.performItemClick(again.getAdapter().getView(0, null, again), 0, 0);
        templates.getView().findViewById(R.id.save).performClick();
        waitForDialog("Voulez vous supprimer");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitForDialog("supprimé");
        JSONArray left = server.subscriber("100001").getJSONArray("virementsConfigures");
        assertEquals(1, left.length());
        // The template left over is the one added above, so the first row held the seeded one.
        assertEquals("2", left.getJSONObject(0).getString("IDTEMPLATE"));
    }

    @Test
    public void templatePrefillsANewTransfer() {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        Fragment form = openTransferForm(dashboard);
        // This button on the form opens the template picker rather than saving.
        form.getView().findViewById(R.id.virementenregistrer).performClick();
        Fragment pick = current(dashboard);
        assertTrue(pick instanceof selectVirementEnregistrer);
        ListView list = pick.getView().findViewById(R.id.list);
        idleUntil("the templates", () -> list.getAdapter() != null);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        pick.getView().findViewById(R.id.save).performClick();
        // The picker returns to the form, and the checks below read the earlier form reference, so
        // the prefill lands in that same instance.
        assertTrue(current(dashboard) instanceof DemandeVirementFragment);

        // 650.000 is the seeded template's amount, the same as transfer VR1000010002 in the
        // history.
        assertEquals("650.000", text(form, R.id.montant));
        assertEquals("Loyer mensuel", text(form, R.id.complement));
        assertEquals("Loyer Mohamed Gharbi", text(form, R.id.nom));
        // The template also sets the debit account, to spinner position 1, so the recap shows CCP.
        assertEquals(1, ((Spinner) form.getView().findViewById(R.id.numSpinner)).getSelectedItemPosition());
        Fragment recap = send(dashboard, form);
        assertEquals(CCP, text(recap, R.id.rib));
        assertEquals("08006000123456789012", text(recap, R.id.ribbenif));
        assertEquals("Loyer", text(recap, R.id.motif));
    }

    @Test
    public void emptyAmountWrongPasswordWrongCodeAndLowBalanceAreRefused() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        Fragment form = openTransferForm(dashboard);
        // Everything except the amount is filled, so the missing amount alone triggers the dialog.
        fillForm(dashboard, form, 0, "");
        form.getView().findViewById(R.id.envoyer).performClick();
        waitForDialog("Veuillez saisir toutes les informations");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(dashboard) instanceof DemandeVirementFragment);

        // an amount with more than three decimals is not taken
        ((EditText) form.getView().findViewById(R.id.montant)).setText("150.5005");
        // The field drops 150.5005 entirely instead of cutting it to 150.500, so it reads empty.
        assertEquals("", text(form, R.id.montant));
        ((EditText) form.getView().findViewById(R.id.montant)).setText("5000");
        // 5000 gets through the form; the balance is only checked after the SMS code.
        Fragment recap = send(dashboard, form);
        // A wrong password leaves the recap on screen, and no SMS goes out.
        assertTrue(confirmWithPassword(dashboard, recap, "Poste@2023") instanceof RecapVirementFragment);
        waitForDialog("Mot de passe incorrect");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(server.sms.outbox().isEmpty());

        Fragment verif = confirmWithPassword(dashboard, recap, "Poste@2024");
        String sent = server.sms.lastCode();
        // Picking whichever of 000000 and 111111 differs from the sent code makes sure the code is
        // wrong.
        assertTrue(enterCode(dashboard, verif, sent.equals("000000") ? "111111" : "000000") instanceof verif_code_virement);
        waitForDialog("Le code SMS n'est pas valide");
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // the right code, but 5000 is more than the balance
        assertTrue(enterCode(dashboard, verif, sent) instanceof verif_code_virement);
        waitForDialog("Solde insuffisant");
        assertEquals("2450.750", account().getString("Solde"));
        // Still only the two seeded transfers: nothing was held.
        assertEquals(2, server.subscriber("100001").getJSONArray("virements").length());
    }

    @Test
    public void templateScreensAskForWhatIsMissing() {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        Fragment templates = openTemplates(dashboard);
        idleUntil("the templates", () -> ((ListView) templates.getView().findViewById(R.id.list)).getAdapter() != null);
        // Save with no row selected is refused.
        templates.getView().findViewById(R.id.save).performClick();
        waitForDialog("vous devez sélectionner un virement préconfiguré");
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        templates.getView().findViewById(R.id.addvirement).performClick();
        Fragment add = current(dashboard);
        Spinner accounts = add.getView().findViewById(R.id.numSpinner);
        idleUntil("the accounts", () -> accounts.getAdapter().getCount() == 2);
        select(accounts, 1);
        ((EditText) add.getView().findViewById(R.id.montant)).setText("300");
        // An account and an amount without a beneficiary are refused.
        add.getView().findViewById(R.id.envoyer).performClick();
        waitForDialog("Veuillez saisir tous les informations");
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // a national beneficiary has no BIC, which this screen requires
        pickBeneficiary(dashboard, add, 0);
        add.getView().findViewById(R.id.envoyer).performClick();
        waitForDialog("Veuillez saisir tous les informations");
        // optJSONArray is used here; the count stays at the one seeded template.
        assertEquals(1, server.subscriber("100001").optJSONArray("virementsConfigures").length());
    }

    // ---- helpers: the user's steps

    private Fragment openMenu(DashbordActivity dashboard) {
        // The dashboard's transfer button opens the transfer menu.
        dashboard.findViewById(R.id.virement_id).performClick();
        Fragment menu = current(dashboard);
        assertTrue(menu instanceof VirementFragment);
        return menu;
    }

    private Fragment openTransferForm(DashbordActivity dashboard) {
        openMenu(dashboard).getView().findViewById(R.id.virement).performClick();
        Fragment form = current(dashboard);
        assertTrue(form instanceof DemandeVirementFragment);
        Spinner accounts = form.getView().findViewById(R.id.numSpinner);
        // Besides two spinner entries, the wait needs a dialog that has appeared and since closed;
        // if the form never shows one, this wait does not end.
        idleUntil("the accounts", () -> accounts.getAdapter().getCount() == 2 && ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        return form;
    }

    private Fragment openTemplates(DashbordActivity dashboard) {
        openMenu(dashboard).getView().findViewById(R.id.permenent).performClick();
        Fragment templates = current(dashboard);
        assertTrue(templates instanceof ListVirementEnregistree);
        return templates;
    }

    /** Picks the account, the beneficiary of that row, the amount, a motif and a reference. */
    private void fillForm(DashbordActivity dashboard, Fragment form, int beneficiary, String amount) {
        // Account position 1 is the one whose RIB is CCP.
        select(form.getView().findViewById(R.id.numSpinner), 1);
        pickBeneficiary(dashboard, form, beneficiary);
        // The beneficiary block only shows once a beneficiary has been picked.
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.containerbenif).getVisibility());
        ((EditText) form.getView().findViewById(R.id.montant)).setText(amount);
        // Motif position 13 ends up as MOTIF "Loyer" on the held transfer.
        select(form.getView().findViewById(R.id.motif), 13);
        ((EditText) form.getView().findViewById(R.id.complement)).setText("Loyer décembre");
    }

    private void pickBeneficiary(DashbordActivity dashboard, Fragment form, int row) {
        form.getView().findViewById(R.id.addbenif).performClick();
        Fragment pick = current(dashboard);
        assertTrue(pick instanceof SelectBenificaireFragment);
        ListView list = pick.getView().findViewById(R.id.list);
        idleUntil("the beneficiaries", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Position and id are both passed as the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        pick.getView().findViewById(R.id.save).performClick();
        // The picker must return to the same form instance that the callers keep using.
        assertTrue(current(dashboard) == form);
    }

    private Fragment send(DashbordActivity dashboard, Fragment form) {
        // No wait is needed: the recap appears without a server round trip.
        form.getView().findViewById(R.id.envoyer).performClick();
        Fragment recap = current(dashboard);
        assertTrue(recap instanceof RecapVirementFragment);
        return recap;
    }

    /** Confirms the recap with that password and returns the screen shown once the server answered. */
    private Fragment confirmWithPassword(DashbordActivity dashboard, Fragment recap, String password) {
        // The outbox size is taken first, so the wait below can tell when a new SMS arrives.
        int sent = server.sms.outbox().size();
        recap.getView().findViewById(R.id.save).performClick();
        // The latest dialog is the password prompt opened by the Save click.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.pass)).setText(password);
        prompt.findViewById(R.id.confirm_btn).performClick();
        // A correct password adds an SMS; a wrong one shows a dialog instead.
        idleUntil("the password answer", () -> server.sms.outbox().size() > sent || dialogMessage() != null);
        // Returns either the code screen or, when a dialog came up, the recap still shown.
        idleUntil("the code screen", () -> current(dashboard) instanceof verif_code_virement || dialogMessage() != null);
        return current(dashboard);
    }

    /** Types that SMS code and returns the screen shown once the server answered. */
    private Fragment enterCode(DashbordActivity dashboard, Fragment verif, String code) {
        ((EditText) verif.getView().findViewById(R.id.code)).setText(code);
        verif.getView().findViewById(R.id.suivant1).performClick();
        // Both a screen change (success) and a dialog (wrong code, low balance) end the wait.
        idleUntil("the code answer", () -> current(dashboard) != verif || dialogMessage() != null);
        return current(dashboard);
    }

    private static void select(Spinner spinner, int position) {
        // The selection is applied asynchronously, so the wait lasts until the spinner reports it.
        spinner.setSelection(position);
        idleUntil("the selection", () -> spinner.getSelectedItemPosition() == position);
    }

    private JSONObject account() throws Exception {
        // The first of the subscriber's accounts, whose Solde the tests check.
        return server.subscriber("100001").getJSONArray("comptes").getJSONObject(0);
    }

    private static JSONObject last(JSONArray array) throws Exception {
        // An empty array gives index -1, so getJSONObject throws a JSONException.
        return array.getJSONObject(array.length() - 1);
    }
}
