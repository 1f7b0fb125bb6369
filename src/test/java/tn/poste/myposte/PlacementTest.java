/*
 * Drives the SICAV investment screens from the dashboard and checks both what they show and what
 * the test bank server holds afterwards. Each test logs in and reaches the portfolio slider with
 * portfolio(), then walks one flow: the unit values, the chart and the PDF statement; subscription
 * and redemption; the simulator; or the refusals. Subscription and redemption each pass through a
 * confirmation dialog, a password prompt and an SMS code read back from the server's outbox.
 * Server state is read through holding() and ccp(), the first SICAV line and the first account of
 * subscriber 100001, so shares and balances can be checked after each order.
 */
package tn.poste.myposte;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.islamkhsh.CardSliderViewPager;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import fragments.ChartSicav;
import fragments.EvolutionSicavFragment;
import fragments.ExtraitSicavFragment;
import fragments.PlacementFragment;
import fragments.RachatSicav;
import fragments.SimulateurPlacementFragment;
import fragments.SouscriptionSicav;
import fragments.portfeilleSicavFragment;
import fragments.verifSmsRachat;
import fragments.verifSmsSouscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlacementTest extends AppTest {
    /**
     * SICAV account number expected on the card and in the statement's PDF file name,
     * ExtraitSicav_<number>.pdf, in the cache directory.
     */
    private static final String SICAV = "TA000123456";
    /**
     * CCP account number that the account spinner must list at position 1.
     */
    private static final String CCP = "17001000001234567842";

    @Test
    public void holdingsUnitValuesAsListAndChartAndStatementWithPdf() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        View card = portfolio(dashboard);
        assertEquals("Compte SICAV TANIT", text(card, R.id.compte));
        assertEquals(SICAV, text(card, R.id.numero));
        assertEquals("40", text(card, R.id.solde));
        assertEquals("58.164", text(card, R.id.valeur));
        // 40 shares at the unit value 58.164 give 40 × 58.164 = 2326.56 TND, the card's total
        // value.
        assertEquals("2326.56 TND", text(card, R.id.valeurs));

        card.findViewById(R.id.evolution).performClick();
        Fragment evolution = current(dashboard);
        assertTrue(evolution instanceof EvolutionSicavFragment);
        ListView values = evolution.getView().findViewById(R.id.listView);
        // The adapter is set only once the unit values have arrived, so its presence marks the
        // load as done.
        idleUntil("the unit values", () -> values.getAdapter() != null);
        assertEquals(5, values.getAdapter().getCount());
        // Position 4 is the last of the five values; its value is the same 58.164 the card shows.
        View last = values.getAdapter().getView(4, null, values);
        assertEquals("04/12/2026", text(last, R.id.date));
        assertEquals("58.164 TND", text(last, R.id.valeur));

        // The chart link is looked up through the whole dashboard hierarchy. It is kept as graphe
        // and clicked again later in the rotation step.
        TextView graphe = dashboard.findViewById(R.id.text);
        assertEquals(View.VISIBLE, graphe.getVisibility());
        graphe.performClick();
        Fragment chartScreen = current(dashboard);
        assertTrue(chartScreen instanceof ChartSicav);
        LineChart chart = chartScreen.getView().findViewById(R.id.lineChart);
        idleUntil("the chart's data", () -> chart.getData() != null);
        LineDataSet line = chart.getData().getDataSets().get(0);
        assertEquals(5, line.getEntryCount());
        // The last entry's y value must equal the card's unit value, within a float tolerance.
        assertEquals(58.164f, line.getEntryForIndex(4).getY(), 0.0001f);
        // the line is drawn in the app's primary colour (not in the colour resource's id)
        assertEquals(ContextCompat.getColor(dashboard, R.color.colorPrimary), line.getColor(0));
        assertEquals("Periode 06/11/2026-04/12/2026", chart.getLegend().getCustomEntries().get(0).label);

        // Two backs go from the chart to the unit values, then from the unit values to the
        // portfolio, so the card's statement button can be reached.
        back(dashboard);
        back(dashboard);
        card.findViewById(R.id.extrait).performClick();
        Fragment statement = current(dashboard);
        assertTrue(statement instanceof ExtraitSicavFragment);
        ListView orders = statement.getView().findViewById(R.id.extrait_listview);
        idleUntil("the orders", () -> orders.getAdapter() != null);
        // The statement starts with two orders; the subscription test later expects a third one at
        // position 2.
        assertEquals(2, orders.getAdapter().getCount());
        View first = orders.getAdapter().getView(0, null, orders);
        assertEquals("ORD-0001", text(first, R.id.code));
        assertEquals("Souscription", text(first, R.id.ordreNature));
        assertEquals("30", text(first, R.id.nbraction));
        // 30 shares for 1722.600 TND is 57.420 per share. Order amounts carry three decimals,
        // while the card's value carries two.
        assertEquals("1722.600 TND", text(first, R.id.ordreActionAmount));

        statement.getView().findViewById(R.id.download).performClick();
        // The download button offers formats in a dialog, and chooseOption taps the one labelled
        // PDF.
        chooseOption("PDF");
        idleUntil("the PDF viewer", () -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The file is checked as raw bytes. ISO-8859-1 maps each byte to one char, so the header,
        // the second order's code and the end-of-file marker can be matched as text.
        byte[] pdf = Files.readAllBytes(new File(dashboard.getCacheDir(), "ExtraitSicav_" + SICAV + ".pdf").toPath());
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF-1.4"));
        assertTrue(new String(pdf, "ISO-8859-1").contains("ORD-0002"));
        assertTrue(new String(pdf, "ISO-8859-1").trim().endsWith("%%EOF"));

        // turned while the unit values are on their way, the chart opens again on the new dashboard
        back(dashboard);
        // This reopens the unit-value screen from the portfolio so the chart link can be used
        // again for the rotation step.
        card.findViewById(R.id.evolution).performClick();
        current(dashboard);
        DashbordActivity turned;
        // the bank answers one call at a time, under its own lock
        synchronized (server) {
            // Holding the server's lock keeps the unit-value request from being answered, so the
            // activity is rotated while that request is still pending.
            graphe.performClick();
            // rotate returns the new activity; from here on the test uses only that activity, not
            // the old dashboard, card or graphe.
            turned = rotate(dashboard);
        }
        // The portfolio is reached again from the new activity, and the chart must still get its
        // data once the lock is released.
        portfolio(turned).findViewById(R.id.evolution).performClick();
        current(turned);
        turned.findViewById(R.id.text).performClick();
        LineChart again = current(turned).getView().findViewById(R.id.lineChart);
        idleUntil("the chart's data again", () -> again.getData() != null);
    }

    @Test
    public void subscribingBuysSharesWithTheCcpAccountAndEntersTheStatement() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        portfolio(dashboard).findViewById(R.id.souscription).performClick();
        Fragment form = current(dashboard);
        assertTrue(form instanceof SouscriptionSicav);
        // Picks the CCP account, which the order debits.
        chooseAccount(form);
        // a count too long for an int leaves the form usable
        ((TextView) form.getView().findViewById(R.id.nbr)).setText("12345678901");
        ((TextView) form.getView().findViewById(R.id.nbr)).setText("10");
        // 10 shares × 58.164 = 581.64 TND.
        assertEquals("581.64 TND", text(form.getView(), R.id.total));
        // With the right password, the app asks the bank for an SMS code for the order and moves
        // to the code screen.
        confirm(form, "Vous allez souscrire 10 Actions", "Poste@2024");
        idleUntil("the SMS code screen", () -> current(dashboard) instanceof verifSmsSouscription);
        // The server's SMS gateway records each message with its operation name and the
        // subscriber's phone. This lets the test read the code back instead of guessing it.
        assertEquals("ordreSouscription", lastSms().operation);
        assertEquals("22123456", lastSms().phone);
        enterCode(current(dashboard), lastSms().code);
        // The bank's confirmation gives the amount with three decimals, 581.640 TND.
        waitForDialog("Votre ordre de souscription de 10 titres (581.640 TND)");
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // 40 held + 10 bought = 50 shares.
        assertEquals("50", holding().getString("Solde"));
        // The CCP balance starts at 2450.750, as the refusal test shows, and 2450.750 − 581.640 =
        // 1869.110.
        assertEquals("1869.110", ccp().getString("Solde"));
        // back on the menu, the portfolio and the statement show the order
        back(dashboard);
        // A freshly opened card must show the new count of 50.
        View card = portfolio(dashboard);
        assertEquals("50", text(card, R.id.solde));
        card.findViewById(R.id.extrait).performClick();
        ListView orders = current(dashboard).getView().findViewById(R.id.extrait_listview);
        idleUntil("the orders", () -> orders.getAdapter() != null);
        // The new order comes after the two existing ones, at position 2.
        assertEquals(3, orders.getAdapter().getCount());
        View order = orders.getAdapter().getView(2, null, orders);
        assertEquals("Souscription", text(order, R.id.ordreNature));
        assertEquals("10", text(order, R.id.nbraction));
        assertEquals("581.640 TND", text(order, R.id.ordreActionAmount));
    }

    @Test
    public void redeemingSellsSharesBackToTheLinkedAccount() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        portfolio(dashboard).findViewById(R.id.rachat).performClick();
        Fragment form = current(dashboard);
        assertTrue(form instanceof RachatSicav);
        // The form shows the 40 shares held, which bound the count that can be redeemed.
        assertEquals("40 SICAV TANIT", text(form.getView(), R.id.solde));
        ((TextView) form.getView().findViewById(R.id.nbr)).setText("15");
        // 15 × 58.164 = 872.46 TND.
        assertEquals("872.46 TND", text(form.getView(), R.id.total));
        confirm(form, "Vous allez racheter 15 Actions", "Poste@2024");
        idleUntil("the SMS code screen", () -> current(dashboard) instanceof verifSmsRachat);
        assertEquals("ordreRachat", lastSms().operation);
        enterCode(current(dashboard), lastSms().code);
        waitForDialog("Votre ordre de rachat de 15 titres (872.460 TND)");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting the result dialog returns to the portfolio screen.
        assertTrue(current(dashboard) instanceof portfeilleSicavFragment);

        // 40 − 15 = 25 shares.
        assertEquals("25", holding().getString("Solde"));
        // The sale credits the CCP account: 2450.750 + 872.460 = 3323.210.
        assertEquals("3323.210", ccp().getString("Solde"));
        // The redemption is the third order, at index 2, after the two initial ones.
        JSONObject order = holding().getJSONArray("ordres").getJSONObject(2);
        assertEquals("Rachat", order.getString("ordreNature"));
        assertEquals("15", order.getString("ordreNbrAction"));
        JSONArray moves = ccp().getJSONArray("mouvements");
        // The matching credit is the account's last movement.
        assertEquals("872.460", moves.getJSONObject(moves.length() - 1).getString("MontantCredit"));
    }

    @Test
    public void simulatorShowsTheAmountComputedForCapitalAndDuration() {
        DashbordActivity dashboard = login("leila.trabelsi", "Leila#2025");
        ((BottomNavigationView) dashboard.findViewById(R.id.nab_bottom)).setSelectedItemId(R.id.nav_mypost);
        // Selecting the mypost tab opens InfoFragment, which holds the simulator entry.
        assertTrue(current(dashboard) instanceof InfoFragment);
        dashboard.findViewById(R.id.simulateur).performClick();
        Fragment simulator = current(dashboard);
        assertTrue(simulator instanceof SimulateurPlacementFragment);
        View screen = simulator.getView();
        ((TextView) screen.findViewById(R.id.capital)).setText("10000");
        // without a duration nothing is asked
        screen.findViewById(R.id.save).performClick();
        // The results container stays hidden because the click without a duration was ignored.
        assertEquals(View.GONE, screen.findViewById(R.id.containers).getVisibility());

        ((TextView) screen.findViewById(R.id.nbr)).setText("3");
        screen.findViewById(R.id.save).performClick();
        // The amount field is filled only when the bank answers.
        idleUntil("the simulated amount", () -> !text(screen, R.id.montant).isEmpty());
        // 10000 at 7.25 % a year (the data's rate) for 3 years
        assertEquals("12336.498 TND", text(screen, R.id.montant));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.containers).getVisibility());

        // the bank refuses a zero duration; the device is turned before its answer comes
        ((TextView) screen.findViewById(R.id.nbr)).setText("0");
        // rotateBeforeTheAnswer gets the simulation endpoint's path and the click that sends the
        // request for a zero duration.
        rotateBeforeTheAnswer(dashboard, "Placement/simulation", () -> screen.findViewById(R.id.save).performClick());
    }

    @Test
    public void subscriptionRefusesMissingAccountWrongPasswordWrongCodeAndZeroShares() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        portfolio(dashboard).findViewById(R.id.souscription).performClick();
        Fragment form = current(dashboard);
        ((TextView) form.getView().findViewById(R.id.nbr)).setText("0");
        // With zero shares and no account chosen, the form stops at once with the missing-fields
        // message.
        form.getView().findViewById(R.id.save).performClick();
        waitForDialog("Veuillez saisir tous les informations");
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        chooseAccount(form);
        // A wrong password at the prompt is refused before any SMS code is requested, as the empty
        // outbox then shows.
        confirm(form, "Vous allez souscrire 0 Actions", "Wrong#1");
        waitForDialog("mot de passe");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(server.sms.outbox().isEmpty());

        // the form lets zero shares through; the bank refuses the order
        confirm(form, "Vous allez souscrire 0 Actions", "Poste@2024");
        idleUntil("the SMS code screen", () -> current(dashboard) instanceof verifSmsSouscription);
        Fragment verification = current(dashboard);
        // The wrong code is picked to differ from the real one: 111111 if the sent code is 000000,
        // otherwise 000000.
        enterCode(verification, "000000".equals(lastSms().code) ? "111111" : "000000");
        waitForDialog("Le code SMS n'est pas valide");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The same code screen takes a second try. With the right code, the zero-share order
        // reaches the bank, which refuses it with the app's generic error text.
        enterCode(verification, lastSms().code);
        waitForDialog(app().getString(R.string.error));

        // Nothing has changed: still 40 shares, 2450.750 on the CCP account and the two original
        // orders.
        assertEquals("40", holding().getString("Solde"));
        assertEquals("2450.750", ccp().getString("Solde"));
        assertEquals(2, holding().getJSONArray("ordres").length());
    }

    @Test
    public void redeemingMoreSharesThanHeldIsRefused() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        portfolio(dashboard).findViewById(R.id.rachat).performClick();
        Fragment form = current(dashboard);
        ((TextView) form.getView().findViewById(R.id.nbr)).setText("41");
        // 41 is one more than the 40 held. The form refuses it itself, so no SMS goes out and the
        // holding is untouched.
        form.getView().findViewById(R.id.save).performClick();
        waitForDialog("Vous ne disposez pas ce nombre de SICAV");
        assertTrue(server.sms.outbox().isEmpty());
        assertEquals("40", holding().getString("Solde"));
    }

    // ---- helpers

    /** Opens Placements → SICAV portfolio and returns the first card of the slider. */
    private View portfolio(DashbordActivity dashboard) {
        // The menu click is skipped when the placements menu is already current, as it is after
        // back() from the portfolio.
        if (!(current(dashboard) instanceof PlacementFragment)) {
            dashboard.findViewById(R.id.placements_id).performClick();
            assertTrue(current(dashboard) instanceof PlacementFragment);
        }
        current(dashboard).getView().findViewById(R.id.portfeille).performClick();
        Fragment portfolio = current(dashboard);
        assertTrue(portfolio instanceof portfeilleSicavFragment);
        CardSliderViewPager slider = portfolio.getView().findViewById(R.id.mes_compte_slider);
        // the card is laid out on the next frame
        idleUntil("the SICAV card", () -> {
            // Each poll advances the main looper by 20 ms so the slider's deferred layout can run.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return slider.getChildCount() > 0;
        });
        // The slider's first child wraps the card page; its first child is the card whose fields
        // the tests read.
        return ((ViewGroup) slider.getChildAt(0)).getChildAt(0);
    }

    /** Picks the CCP account (the list's first account) once the list has come. */
    private static void chooseAccount(Fragment form) {
        Spinner accounts = form.getView().findViewById(R.id.num);
        // The spinner has two entries once the accounts have arrived; position 1 is the CCP
        // account.
        idleUntil("the accounts", () -> accounts.getAdapter().getCount() == 2);
        assertEquals("CCP - " + CCP + " (TND)", accounts.getAdapter().getItem(1).toString());
        accounts.setSelection(1);
        // The wait ends only when the spinner reports position 1, so the form has taken the
        // account before the next step.
        idleUntil("the chosen account", () -> accounts.getSelectedItemPosition() == 1);
    }

    /** Clicks the form's button, confirms the order and types the password. */
    private static void confirm(Fragment form, String message, String password) {
        form.getView().findViewById(R.id.save).performClick();
        waitForDialog(message);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The password prompt is the dialog opened by accepting the confirmation, so it is the
        // latest dialog.
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(R.id.pass)).setText(password);
        prompt.findViewById(R.id.confirm_btn).performClick();
    }

    private static void enterCode(Fragment verification, String code) {
        ((TextView) verification.getView().findViewById(R.id.code)).setText(code);
        // suivant1 submits the typed code.
        verification.getView().findViewById(R.id.suivant1).performClick();
    }

    /** Taps an option of the multi-option dialog shown last. */
    private static void chooseOption(String option) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, option, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, so the click cannot land on the wrong option.
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    private static void back(DashbordActivity dashboard) {
        dashboard.findViewById(R.id.back).performClick();
        // current is called only for its effect; its result is dropped.
        current(dashboard);
    }

    private bankserver.SmsGateway.Sms lastSms() {
        java.util.List<bankserver.SmsGateway.Sms> outbox = server.sms.outbox();
        // The newest SMS is the last one in the outbox. With an empty outbox, get(-1) throws
        // IndexOutOfBoundsException.
        return outbox.get(outbox.size() - 1);
    }

    private JSONObject holding() throws Exception {
        // Subscriber 100001 is the one these tests log in as; its first SICAV line is the holding
        // that is checked.
        return server.subscriber("100001").getJSONArray("sicav").getJSONObject(0);
    }

    private JSONObject ccp() throws Exception {
        // The first entry of comptes is the CCP account that the orders debit and credit.
        return server.subscriber("100001").getJSONArray("comptes").getJSONObject(0);
    }
}
