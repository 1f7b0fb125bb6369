/*
 * Drives the Virement tile's beneficiary and transfer-ceiling screens through the UI, against the
 * bank server that AppTest starts and resets before each test. Each test logs in, reaches a screen
 * through the private helpers and fills forms by setting EditText and Spinner values. It confirms
 * with the password prompt and the SMS code the server put in its outbox, then checks both what
 * the screen shows and what the server stored for subscriber 100001. The helpers wait by running
 * the main looper through idleUntil, where Volley answers arrive, and waitFor hands back a
 * fragment only once its view exists. Tests that feed bad input check that the server's outbox or
 * stored list is unchanged.
 */
package tn.poste.myposte;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import fragments.BeneficaireFragment;
import fragments.ListeBenificaireFragment;
import fragments.ListePlafondFragment;
import fragments.PlafondVirementFragment;
import fragments.VirementFragment;
import fragments.verifCodePlafondVirement;
import fragments.verifSMSBenificaireFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Beneficiaries (list, add, delete) and transfer ceilings (ask for one, list, delete), from the Virement tile. */
public class BeneficiaryTest extends AppTest {

    /**
     * Starts from the two beneficiaries the reset server holds, then adds a national one, which
     * needs the password and then the SMS code sent to the subscriber's phone.
     */
    @Test
    public void listBeneficiariesAndAddANationalOne() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        // beneficiaries waits until the adapter holds exactly 2 rows, the count the reset server
        // starts with: row 0 national, row 1 international with IBAN and BIC.
        ListView list = beneficiaries(dashboard, 2);
        View row = row(list, 0);
        assertEquals("Loyer Mohamed Gharbi", text(row, R.id.libelle));
        assertEquals("National", text(row, R.id.type));
        assertEquals("08006000123456789012", text(row, R.id.rib));
        row = row(list, 1);
        assertEquals("IBAN :", text(row, R.id.libiban));
        assertEquals("FR7630002005500000157845Z02", text(row, R.id.rib));
        assertEquals("CRLYFRPP", text(row, R.id.bic));

        View form = addForm(dashboard);
        pickBank(form, "STB");
        type(form, R.id.rib, "10006000987654321098");
        type(form, R.id.libelle, "Sami épargne");
        form.findViewById(R.id.submit).performClick();
        password("Poste@2024");
        // The right password leads to the SMS-code screen, and the server's outbox then holds one
        // message for the subscriber's phone, tagged with the beneficiaire operation.
        Fragment verif = waitFor(dashboard, verifSMSBenificaireFragment.class);
        assertEquals("22123456", server.sms.outbox().get(0).phone);
        assertEquals("beneficiaire", server.sms.outbox().get(0).operation);
        // lastCode is the code the server just sent, so typing it should pass the check.
        type(verif.getView(), R.id.code, server.sms.lastCode());
        verif.getView().findViewById(R.id.suivant1).performClick();
        waitForDialog("Le bénéficiaire a été ajouté");
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // back on the list, which asks the server again
        assertTrue(current(dashboard) instanceof ListeBenificaireFragment);
        // Read from the current fragment rather than the earlier list, since the confirmation put
        // a ListeBenificaireFragment back in the container.
        ListView again = current(dashboard).getView().findViewById(R.id.extrait_listview);
        // Waits for 3 rows: the two seeded ones plus the new one, which shows last at index 2.
        idleUntil("the new list", () -> again.getAdapter() != null && again.getAdapter().getCount() == 3);
        assertEquals("Sami épargne", text(row(again, 2), R.id.libelle));
        assertEquals("10006000987654321098", text(row(again, 2), R.id.rib));
        // Index 2 in the server's array is the new entry, appended after the two seeded ones.
        JSONObject held = server.subscriber("100001").getJSONArray("beneficiaires").getJSONObject(2);
        assertEquals("STB", held.getString("NomBank"));
        assertEquals("NATIONAL", held.getString("Type"));
        assertEquals("100001", held.getString("idcl"));
    }

    @Test
    public void deleteABeneficiary() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        ListView list = beneficiaries(dashboard, 2);
        // Removes row 1, the international beneficiary, so the national one should be left alone
        // at index 0.
        row(list, 1).findViewById(R.id.remove).performClick();
        waitForDialog("Voulez vous supprimer ce Bénéficiaire");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The same ListView is watched here, so its adapter count drops from 2 to 1 without
        // reopening the screen.
        idleUntil("the row to leave", () -> list.getAdapter().getCount() == 1);
        assertEquals("Loyer Mohamed Gharbi", text(row(list, 0), R.id.libelle));
        JSONArray held = server.subscriber("100001").getJSONArray("beneficiaires");
        assertEquals(1, held.length());
        assertEquals("NATIONAL", held.getJSONObject(0).getString("Type"));
    }

    /**
     * A fresh subscriber has no ceiling, so the screen first shows its message view; the test asks
     * for a ceiling of 1500 on the CCP account, confirms it by password and SMS code, then deletes
     * it and finds the list empty again.
     */
    @Test
    public void askForATransferCeilingThenDeleteIt() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        View screen = ceilings(dashboard);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.message).getVisibility());

        screen.findViewById(R.id.addvirement).performClick();
        View form = waitFor(dashboard, PlafondVirementFragment.class).getView();
        Spinner accounts = form.findViewById(R.id.numSpinner);
        // only the CCP account is offered
        idleUntil("the accounts", () -> accounts.getAdapter().getCount() == 2);
        // Index 1 is the CCP account; leaving the spinner at index 0, as
        // ceilingScreensNeedAnAccountAmountAndSelection does, is refused as incomplete.
        accounts.setSelection(1);
        type(form, R.id.montant, "1500");
        form.findViewById(R.id.envoyer).performClick();
        password("Poste@2024");
        Fragment verif = waitFor(dashboard, verifCodePlafondVirement.class);
        assertEquals("22123456", server.sms.outbox().get(0).phone);
        type(verif.getView(), R.id.code, server.sms.lastCode());
        verif.getView().findViewById(R.id.suivant1).performClick();
        waitForDialog("Votre demande de plafond a été enregistrée");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The server keeps the account number and the amount as strings.
        JSONObject held = server.subscriber("100001").getJSONArray("plafonds").getJSONObject(0);
        assertEquals("17001000001234567842", held.getString("cptClient"));
        assertEquals("1500", held.getString("mntPlafond"));

        // back to the menu, and the list again
        assertTrue(current(dashboard) instanceof ListePlafondFragment);
        // Leaves ListePlafondFragment; ceilings then opens the menu entry again, so the list is
        // read from the server anew.
        dashboard.onBackPressed();
        screen = ceilings(dashboard);
        ListView list = screen.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Each item reads as type, account, amount and currency.
        assertEquals("CCP - 17001000001234567842 : 1500 TND", list.getAdapter().getItem(0).toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.action).getVisibility());

        // Clicking position 0 selects the only ceiling, which save then deletes on the server.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        screen.findViewById(R.id.save).performClick();
        waitForDialog("Le plafond a été supprimé");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The deletion returns to VirementFragment, so ceilings opens its entry without clicking
        // the tile.
        assertTrue(current(dashboard) instanceof VirementFragment);
        assertEquals(0, server.subscriber("100001").getJSONArray("plafonds").length());
        screen = ceilings(dashboard);
        assertEquals(0, ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount());
    }

    /**
     * Checks the form's own checks, each refusal a dialog that refused dismisses, before any
     * password prompt.
     */
    @Test
    public void beneficiaryFormRefusesIncompleteEntries() {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        beneficiaries(dashboard, 2);
        View form = addForm(dashboard);
        refused(form, app().getString(R.string.required));
        pickBank(form, "BIAT");
        type(form, R.id.libelle, "Court");
        // 13 digits, short of the 20 the form demands.
        type(form, R.id.rib, "0800600012345");
        refused(form, "RIB doit être composer de 20 chiffre");

        // International mode hides the national block, so the bank spinner and RIB stop counting
        // and the international fields become required.
        form.findViewById(R.id.radio_international).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.national_bloque).getVisibility());
        refused(form, app().getString(R.string.required));
        type(form, R.id.nombanque, "Deutsche Bank");
        type(form, R.id.iban, "DE89370400440532013000");
        // Four characters, under the minimum of 8.
        type(form, R.id.bic, "DEUT");
        refused(form, "BIC doit être composer minimum de 8");
        // Every refusal came before the password step, so the server sent no SMS.
        assertTrue(server.sms.outbox().isEmpty());
    }

    @Test
    public void wrongPasswordOrSmsCodeAddsNoBeneficiary() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        beneficiaries(dashboard, 2);
        View form = addForm(dashboard);
        form.findViewById(R.id.radio_international).performClick();
        type(form, R.id.nombanque, "Deutsche Bank");
        type(form, R.id.iban, "DE89370400440532013000");
        type(form, R.id.bic, "DEUTDEFF");
        type(form, R.id.libelle, "Studio Berlin");
        form.findViewById(R.id.submit).performClick();
        // One character off: the server refuses the password before sending any SMS.
        password("Poste@2025");
        waitForDialog("Mot de passe incorrect");
        assertTrue(server.sms.outbox().isEmpty());
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // The form keeps its entries, so submitting again reuses the international data.
        form.findViewById(R.id.submit).performClick();
        password("Poste@2024");
        Fragment verif = waitFor(dashboard, verifSMSBenificaireFragment.class);
        // Picks a six-digit code that surely differs from the one sent, whatever lastCode holds.
        String wrong = server.sms.lastCode().equals("123456") ? "654321" : "123456";
        type(verif.getView(), R.id.code, wrong);
        verif.getView().findViewById(R.id.suivant1).performClick();
        waitForDialog("Le code SMS n'est pas valide");
        // Still only the two seeded beneficiaries.
        assertEquals(2, server.subscriber("100001").getJSONArray("beneficiaires").length());
    }

    @Test
    public void ceilingScreensNeedAnAccountAmountAndSelection() {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        View screen = ceilings(dashboard);
        // Saving with no ceiling selected is refused on the screen itself.
        screen.findViewById(R.id.save).performClick();
        waitForDialog("vous devez sélectionner un plafond");
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        screen.findViewById(R.id.addvirement).performClick();
        View form = waitFor(dashboard, PlafondVirementFragment.class).getView();
        Spinner accounts = form.findViewById(R.id.numSpinner);
        // The accounts load, but the spinner stays at index 0, so an amount alone is refused and
        // no SMS goes out.
        idleUntil("the accounts", () -> accounts.getAdapter().getCount() == 2);
        type(form, R.id.montant, "900");
        form.findViewById(R.id.envoyer).performClick();
        waitForDialog("Veuillez saisir tous les informations");
        assertTrue(server.sms.outbox().isEmpty());
    }

    // ---- helpers

    /** Opens the Virement tile's menu, then one of its entries. */
    private static void menu(DashbordActivity dashboard, int entry) {
        // Clicks the tile only when the Virement menu isn't already shown, so helpers can be
        // called again from within it.
        if (!(current(dashboard) instanceof VirementFragment)) dashboard.findViewById(R.id.virement_id).performClick();
        // current idles the looper first, so the tile's fragment transaction is done before its
        // entry is looked up.
        current(dashboard).getView().findViewById(entry).performClick();
    }

    /** The beneficiaries list, once it shows that many rows. */
    private static ListView beneficiaries(DashbordActivity dashboard, int count) {
        menu(dashboard, R.id.benificaire);
        ListView list = waitFor(dashboard, ListeBenificaireFragment.class).getView().findViewById(R.id.extrait_listview);
        // The count must match exactly; idleUntil fails after 20 seconds otherwise.
        idleUntil("the beneficiaries", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** The ceilings screen, once the server's list is read. */
    private static View ceilings(DashbordActivity dashboard) {
        menu(dashboard, R.id.plafond);
        View screen = waitFor(dashboard, ListePlafondFragment.class).getView();
        // Waits only for an adapter of any size, since a subscriber may have no ceiling or some.
        idleUntil("the ceilings", () -> ((ListView) screen.findViewById(R.id.list)).getAdapter() != null);
        return screen;
    }

    /** The add-beneficiary form from the list's toolbar icon, once the banks are there. */
    private static View addForm(DashbordActivity dashboard) {
        // The dashboard's toolbar icon opens the add form while the beneficiaries list is shown.
        dashboard.findViewById(R.id.logo).performClick();
        View form = waitFor(dashboard, BeneficaireFragment.class).getView();
        // The spinner must hold the 4 banks from the server before pickBank can look for a name.
        idleUntil("the banks", () -> ((Spinner) form.findViewById(R.id.banque)).getAdapter().getCount() == 4);
        return form;
    }

    /**
     * Selects each entry whose text matches, so the last match wins; with no match the selection
     * never reports that name and idleUntil times out after 20 seconds.
     */
    private static void pickBank(View form, String name) {
        Spinner banks = form.findViewById(R.id.banque);
        for (int i = 0; i < banks.getAdapter().getCount(); i++) {
            if (banks.getAdapter().getItem(i).toString().equals(name)) banks.setSelection(i);
        }
        idleUntil("the bank chosen", () -> banks.getSelectedItem().toString().equals(name));
    }

    /** Submits the form and expects that refusal. */
    private static void refused(View form, String message) {
        // Submitting is what triggers the form's checks, so each call gets one refusal dialog and
        // clears it.
        form.findViewById(R.id.submit).performClick();
        waitForDialog(message);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Types the password into the prompt shown last and confirms. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T waitFor(DashbordActivity dashboard, Class<T> type) {
        // Idles until the container holds a fragment of that class whose view exists; isInstance
        // makes the unchecked cast hold.
        idleUntil(type.getSimpleName(), () -> type.isInstance(current(dashboard)) && current(dashboard).getView() != null);
        return (T) current(dashboard);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so this works for rows the
        // ListView has not laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The view of that id must be an EditText, or the cast throws ClassCastException.
     */
    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }
}
