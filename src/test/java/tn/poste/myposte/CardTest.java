/*
 * Drives the card screens of the dashboard under Robolectric and checks both what they show and
 * what the bank server in the base class's server field holds afterwards. Each test logs in
 * through cards() and clicks views of whichever fragment is on top to move between screens. It
 * then answers the password prompt and waits for the resulting dialog before confirming it. The
 * private helpers keep no state of their own: they read the top fragment on each call, so a test
 * must move through the screens in the same order a user would. visa() and server.subscriber read
 * the server records, which shows whether a change was stored and not just displayed.
 */
package tn.poste.myposte;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.islamkhsh.CardSliderViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import fragments.CarteFragment;
import fragments.ConsulterMesCartes;
import fragments.DemandeCarteFragment;
import fragments.ExtraitCarteFragment;
import fragments.HistoriqueCarteFragment;
import fragments.ParametreCarte;
import fragments.VerificationPin;
import fragments.VerificationPinBlocageCarte;
import fragments.infoCarteFragment;
import fragments.plafondFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardTest extends AppTest {
    /**
     * Expected number shown on the first slider page.
     */
    private static final String VISA = "4745120000123456";

    @Test
    public void myCardsShowInTheSliderWithDetailsAndStatement() {
        DashbordActivity dashboard = cards();
        click(dashboard, R.id.mes_carte);
        // Page 0 is the first card the server lists; page() waits until the slider's adapter holds
        // it.
        View visa = page(dashboard, 0);
        assertEquals("Visa Electron", text(visa, R.id.type));
        assertEquals(VISA, text(visa, R.id.num));
        // The balance is formatted with three decimals and the currency suffix.
        assertEquals("2450.750 TND", text(visa, R.id.solde));
        ImageView image = visa.findViewById(R.id.typecarte);
        // The card image arrives after the text, so the test idles until the ImageView has a
        // drawable instead of asserting right away.
        idleUntil("the card image", () -> image.getDrawable() != null);
        // Page 1 is the prepaid card, which the limit tests below also use.
        assertEquals("Carte Prépayée", text(page(dashboard, 1), R.id.type));

        // The page is fetched again after page 1 was shown, so the click goes to the view the
        // slider currently holds for position 0.
        visa = page(dashboard, 0);
        visa.findViewById(R.id.info).performClick();
        View info = view(dashboard, infoCarteFragment.class);
        assertEquals("BEN SALAH Ahmed", text(info, R.id.titulaire));
        assertEquals("ACTIVE", text(info, R.id.etat));
        // Withdrawal limit and what is left of it: 1000 minus 800 means 200 is already withdrawn,
        // a figure the limit test below relies on.
        assertEquals("1000.000 TND", text(info, R.id.plretrait));
        assertEquals("800.000 TND", text(info, R.id.resteretrait));
        assertEquals("2000.000 TND", text(info, R.id.plinternet));

        // Back returns to the slider so that the statement button of the same card can be pressed.
        dashboard.onBackPressed();
        page(dashboard, 0).findViewById(R.id.extrait).performClick();
        ListView list = view(dashboard, ExtraitCarteFragment.class).findViewById(R.id.extrait_listview);
        // The statement is fetched after the screen opens, so the test waits until all three
        // movements are in the adapter.
        idleUntil("the statement", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Row 2 is a credit, and its amount carries a plus sign.
        View credit = list.getAdapter().getView(2, null, list);
        assertEquals("REMBOURSEMENT - MAGASIN GENERAL", text(credit, R.id.label));
        assertEquals("+45.500 TND", text(credit, R.id.montant_extrait));
        // Row 0 fixes the day, month, year, hour and minute format of a movement.
        assertEquals("28/11/2026 10:12", text(list.getAdapter().getView(0, null, list), R.id.date));
    }

    @Test
    public void aCardRequestShowsInTheRequestHistory() throws Exception {
        DashbordActivity dashboard = cards();
        click(dashboard, R.id.demande_carte);
        View form = view(dashboard, DemandeCarteFragment.class);
        // Waiting on the holder's name ensures that the server reply filling the form has arrived
        // before the spinners are set.
        idleUntil("the holder's name", () -> text(form, R.id.nomtxt).equals("BEN SALAH Ahmed"));
        choose(form.findViewById(R.id.typeSpinner), "Carte Prépayée");
        choose(form.findViewById(R.id.numSpinner), "CCP - 17001000001234567842 (TND)");
        // The governorate is chosen before the office because the office entries depend on it;
        // choose() waits until the office appears.
        choose(form.findViewById(R.id.gouvernerat), "SFAX");
        choose(form.findViewById(R.id.bureau), "3000 Sfax Médina");
        form.findViewById(R.id.envoyer).performClick();
        // Sending asks for the account password, and only the correct one lets the request be
        // stored.
        password("Poste@2024");
        // The reference in this message is the one that the history row must show below.
        waitForDialog("Votre demande de carte a été enregistrée sous la référence DC100001003");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog returns to the cards menu.
        assertTrue(current(dashboard) instanceof CarteFragment);

        JSONArray held = server.subscriber("100001").getJSONArray("demandesCartes");
        // The new request is appended last to the subscriber's list on the server.
        JSONObject request = held.getJSONObject(held.length() - 1);
        assertEquals("Carte Prépayée", request.getString("TYPECARTE"));
        // RIPCARTE holds the account number from the spinner title without its "CCP - " prefix and
        // currency suffix.
        assertEquals("17001000001234567842", request.getString("RIPCARTE"));
        assertEquals("3000 Sfax Médina", request.getString("Adresse"));

        // the 2019 request is before the window the screen asks for
        click(dashboard, R.id.suivi);
        ListView list = view(dashboard, HistoriqueCarteFragment.class).findViewById(R.id.extrait_listview);
        // Two rows: the window covers one earlier request and the new one, which is row 1.
        idleUntil("the requests", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("DC100001003", text(row, R.id.reference));
        // The expected date is computed when the assertion runs, so the row must carry the day the
        // request was made in dd-MM-yyyy form.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), text(row, R.id.date));
        assertEquals("Carte Prépayée", text(row, R.id.type));
        // A new request starts in the pending state.
        assertEquals("En cours", text(row, R.id.status));
    }

    @Test
    public void blockingAndUnblockingNeedTheCardsPin() throws Exception {
        DashbordActivity dashboard = cards();
        click(dashboard, R.id.mes_carte);
        page(dashboard, 0).findViewById(R.id.configuration).performClick();
        // An active card offers blocking; the label changes once the card list is read back
        // showing the card blocked.
        assertEquals("Bloquer la Carte", text(view(dashboard, ParametreCarte.class), R.id.bloquetext));

        // 1111 is not the card's PIN, so the server refuses and the card stays active.
        blockWith(dashboard, "1111");
        waitForDialog("Code PIN incorrect");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ACTIVE", visa().getString("Etat"));

        // 4321 is the card's PIN, and with it the same screen blocks the card.
        blockWith(dashboard, "4321");
        waitForDialog("Votre carte a été bloquée");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("BLOQUE", visa().getString("Etat"));

        // the list read again shows the new state, and the settings now offer to unblock
        View settings = reopenSettings(dashboard);
        assertEquals("Débloquer la Carte", text(settings, R.id.bloquetext));
        // The same PIN screen now unblocks, because the reloaded settings see the card as blocked.
        blockWith(dashboard, "4321");
        waitForDialog("Votre carte a été débloquée");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ACTIVE", visa().getString("Etat"));
    }

    @Test
    public void aPinRecalculationIsRecorded() throws Exception {
        DashbordActivity dashboard = cards();
        click(dashboard, R.id.mes_carte);
        page(dashboard, 0).findViewById(R.id.configuration).performClick();
        view(dashboard, ParametreCarte.class).findViewById(R.id.recalcul).performClick();
        // The recalculation screen goes on to the password prompt without any PIN being typed.
        view(dashboard, VerificationPin.class).findViewById(R.id.suivant1).performClick();
        password("Poste@2024");
        waitForDialog("Votre demande de recalcul du code PIN a été enregistrée");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Unlike a card request, confirming here returns to the card settings.
        assertTrue(current(dashboard) instanceof ParametreCarte);
        JSONArray held = visa().getJSONArray("recalculsPin");
        // Each recalculation is stored on the card record, so one pending entry shows that exactly
        // one request was made.
        assertEquals(1, held.length());
        assertEquals("En cours", held.getJSONObject(0).getString("etat"));
    }

    @Test
    public void changedLimitsShowInTheCardsDetails() throws Exception {
        // a five-digit limit that the form leaves as it is
        visa().put("PlafondTPE", "12000.000");
        // The login comes after the change so that the app loads the five-digit TPE limit from the
        // server.
        DashbordActivity dashboard = cards();
        click(dashboard, R.id.mes_carte);
        page(dashboard, 0).findViewById(R.id.configuration).performClick();
        view(dashboard, ParametreCarte.class).findViewById(R.id.plafond).performClick();
        View form = view(dashboard, plafondFragment.class);
        // The ATM field shows the current withdrawal limit before any editing.
        assertEquals("Plafond : 1000.000 TND", text(form, R.id.soldedab));
        // Each modify button unlocks its own field; only the ATM and Internet limits are edited,
        // and TPE keeps the value it was loaded with.
        form.findViewById(R.id.modifierdab).performClick();
        ((EditText) form.findViewById(R.id.plafondDab)).setText("1500");
        form.findViewById(R.id.modifierinternet).performClick();
        ((EditText) form.findViewById(R.id.plafondInternet)).setText("2500");
        form.findViewById(R.id.envoyer).performClick();
        password("Poste@2024");
        waitForDialog("Les plafonds de votre carte ont été modifiés");
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        JSONObject visa = visa();
        // The 1500 that was typed is stored with three decimals.
        assertEquals("1500.000", visa.getString("PlafondRetrait"));
        // The untouched TPE limit keeps its five digits, so the form sends back the value it
        // loaded.
        assertEquals("12000.000", visa.getString("PlafondTPE"));
        // Reloading the card list makes the details page below read the new limits.
        reopenSettings(dashboard);
        // Back from the settings to the slider, where the info button is.
        dashboard.onBackPressed();
        page(dashboard, 0).findViewById(R.id.info).performClick();
        View info = view(dashboard, infoCarteFragment.class);
        assertEquals("1500.000 TND", text(info, R.id.plretrait));
        // The 200 already withdrawn still counts: 1500 minus 200 leaves 1300.
        assertEquals("1300.000 TND", text(info, R.id.resteretrait));
        assertEquals("2500.000 TND", text(info, R.id.plinternet));
        assertEquals("2650.000 TND", text(info, R.id.restetpe));
    }

    @Test
    public void pinScreenRefusesShortPinsWrongPasswordsAndBlockingTwice() throws Exception {
        DashbordActivity dashboard = cards();
        click(dashboard, R.id.mes_carte);
        page(dashboard, 0).findViewById(R.id.configuration).performClick();
        view(dashboard, ParametreCarte.class).findViewById(R.id.blocage).performClick();
        View pin = view(dashboard, VerificationPinBlocageCarte.class);
        ((EditText) pin.findViewById(R.id.code)).setText("432");
        pin.findViewById(R.id.suivant1).performClick();
        waitForDialog("Le code PIN doit être en 4 chiffres");
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        ((EditText) pin.findViewById(R.id.code)).setText("4321");
        pin.findViewById(R.id.suivant1).performClick();
        // A wrong account password is refused even with the right PIN, and the server keeps the
        // card active.
        password("Poste@2025");
        waitForDialog("Veuillez vérifier votre  mot de passe");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ACTIVE", visa().getString("Etat"));

        // once blocked, the settings screen under it still offers to block (it is not read again)
        pin.findViewById(R.id.suivant1).performClick();
        password("Poste@2024");
        waitForDialog("Votre carte a été bloquée");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The settings screen under the PIN screen still sees the card as active, so it sends
        // another block and the server answers that the card is already blocked.
        blockWith(dashboard, "4321");
        waitForDialog("Votre carte est déjà bloquée");
    }

    @Test
    public void cardRequestNeedsTypeAccountAndOffice() throws Exception {
        DashbordActivity dashboard = cards();
        click(dashboard, R.id.demande_carte);
        View form = view(dashboard, DemandeCarteFragment.class);
        idleUntil("the holder's name", () -> text(form, R.id.nomtxt).equals("BEN SALAH Ahmed"));
        // Sending with nothing chosen is refused before any password prompt.
        form.findViewById(R.id.envoyer).performClick();
        waitForDialog(app().getString(R.string.required));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // an office picked under another governorate is not sent; the bank refuses a request without one
        choose(form.findViewById(R.id.typeSpinner), "Visa Electron");
        choose(form.findViewById(R.id.numSpinner), "CCP - 17001000001234567842 (TND)");
        choose(form.findViewById(R.id.gouvernerat), "SFAX");
        choose(form.findViewById(R.id.bureau), "3000 Sfax Médina");
        choose(form.findViewById(R.id.gouvernerat), "TUNIS");
        form.findViewById(R.id.envoyer).performClick();
        password("Poste@2024");
        // This refusal comes from the bank after the password has been given.
        waitForDialog("Veuillez choisir le bureau de retrait");
        // Two requests were held before this test, so a length of 2 means nothing was stored.
        assertEquals(2, server.subscriber("100001").getJSONArray("demandesCartes").length());
    }

    @Test
    public void limitsACardLacksAreHiddenAndAnExpiredSessionIsTold() throws Exception {
        DashbordActivity dashboard = cards();
        click(dashboard, R.id.mes_carte);
        // Page 1 is the prepaid card, whose Internet limit is empty and whose TPE limit is zero.
        page(dashboard, 1).findViewById(R.id.configuration).performClick();
        view(dashboard, ParametreCarte.class).findViewById(R.id.plafond).performClick();
        View form = view(dashboard, plafondFragment.class);
        // the prepaid card has no Internet limit ("") and a TPE limit of "0"
        assertEquals(View.GONE, form.findViewById(R.id.modifierinternet).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.messageinternet).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.modifiertpe).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.messagetpe).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.modifierdab).getVisibility());
        // changing the ATM limit alone leaves the absent TPE limit absent
        form.findViewById(R.id.modifierdab).performClick();
        ((EditText) form.findViewById(R.id.plafondDab)).setText("640");
        form.findViewById(R.id.envoyer).performClick();
        password("Poste@2024");
        waitForDialog("Les plafonds de votre carte ont été modifiés");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The prepaid card is the second entry of the server's card list, and its TPE limit is
        // still the string 0.
        assertEquals("0", server.subscriber("100001").getJSONArray("cartes").getJSONObject(1).getString("PlafondTPE"));

        // Dropping every session on the server makes the next request fail as if the session had
        // expired.
        server.sessions.clear();
        while (!(current(dashboard) instanceof CarteFragment)) dashboard.onBackPressed();
        // Opening the list asks the server for the cards, and the server now reports the expired
        // session.
        click(dashboard, R.id.mes_carte);
        waitForDialog("Votre session est expiré");
    }

    // ---- helpers

    /** Logs in and opens the cards menu from the home tile. */
    private DashbordActivity cards() {
        // The same subscriber whose record visa() reads as 100001.
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        dashboard.findViewById(R.id.carte_id).performClick();
        assertTrue(current(dashboard) instanceof CarteFragment);
        return dashboard;
    }

    /** Clicks a view of the screen shown on top. */
    private static void click(DashbordActivity dashboard, int id) {
        // findViewById returns null when the top fragment lacks that id, and the click then
        // throws.
        current(dashboard).getView().findViewById(id).performClick();
    }

    /** The view of the screen on top, which must be of that class. */
    private static View view(DashbordActivity dashboard, Class<? extends Fragment> type) {
        Fragment top = current(dashboard);
        // The classes must match exactly, so a subclass on top fails the assertion.
        assertEquals(type, top.getClass());
        return top.getView();
    }

    /** The content of the slider's page i, once the cards are there. */
    private static View page(DashbordActivity dashboard, int i) {
        CardSliderViewPager slider = view(dashboard, ConsulterMesCartes.class).findViewById(R.id.mes_carte_slider);
        // Waits both for the adapter and for enough items, because the card list comes from the
        // server after the screen opens.
        idleUntil("the cards", () -> slider.getAdapter() != null && slider.getAdapter().getItemCount() > i);
        // RecyclerView only binds holders near the visible position, so the slider is scrolled
        // there first.
        slider.scrollToPosition(i);
        idleUntil("card page " + i, () -> slider.findViewHolderForAdapterPosition(i) != null);
        RecyclerView.ViewHolder holder = slider.findViewHolderForAdapterPosition(i);
        // The page layout is wrapped in a container; child 0 is the card's own view, which holds
        // the ids the tests look up.
        return ((ViewGroup) holder.itemView).getChildAt(0);
    }

    /** From the PIN screen's parent (the card settings), types the PIN and the password. */
    private static void blockWith(DashbordActivity dashboard, String pin) {
        // Must be called with the card settings on top, or the assertion in view() fails.
        view(dashboard, ParametreCarte.class).findViewById(R.id.blocage).performClick();
        View screen = view(dashboard, VerificationPinBlocageCarte.class);
        ((EditText) screen.findViewById(R.id.code)).setText(pin);
        screen.findViewById(R.id.suivant1).performClick();
        // The password is always the correct one, so the PIN alone decides the outcome.
        password("Poste@2024");
    }

    /** Back to the cards menu, the list read again and the first card's settings opened. */
    private static View reopenSettings(DashbordActivity dashboard) {
        while (!(current(dashboard) instanceof CarteFragment)) dashboard.onBackPressed();
        // Opening the list again fetches the cards, which is what makes a new state visible.
        click(dashboard, R.id.mes_carte);
        page(dashboard, 0).findViewById(R.id.configuration).performClick();
        return view(dashboard, ParametreCarte.class);
    }

    /** Types the password into the confirmation prompt and confirms. */
    /** Picks the spinner's entry of that title, once the entry is there. */
    private static void choose(Spinner spinner, String title) {
        // Polls until the entry exists, because spinner entries are filled in by server replies.
        idleUntil("the choice " + title, () -> index(spinner, title) >= 0);
        spinner.setSelection(index(spinner, title));
        // Idling the main looper delivers the selection callback, which may load dependent entries
        // such as the offices.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Linear search on each entry's toString; a duplicate title resolves to the first match, and
     * an absent one gives -1, which choose() waits past.
     */
    private static int index(Spinner spinner, String title) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(title)) return i;
        }
        return -1;
    }

    /** The first card as the bank holds it. */
    private JSONObject visa() throws Exception {
        // The first card of subscriber 100001, read from the server and not from the app.
        return server.subscriber("100001").getJSONArray("cartes").getJSONObject(0);
    }
}
