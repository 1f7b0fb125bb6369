/*
 * Drives the accounts screens end to end under Robolectric against the server object of the base
 * class. Each test logs in, goes from the dashboard tile to the accounts slider, and from a slider
 * page to the statement, its detail, the date search, the RIB or the balance chart. It then checks
 * what the screens show against the server's data. A setup step first rewrites every movement date
 * of subscriber 100001, so the date windows and chart days used below stay valid. The helpers
 * share the dashboard field, which openAccounts sets, so every test calls openAccounts first,
 * directly or through openStatement.
 */
package tn.poste.myposte;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarDataSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import fragments.ConsulterMesComptes;
import fragments.DetailExtraitCompte;
import fragments.EvolutionFragment;
import fragments.ExtraitFragment;
import fragments.RechercheExtraitCompte;
import fragments.Resultat_Recherche_fragment;
import fragments.RibFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts: the slider, the statement and its files, the search by dates, the RIB, the balance chart. */
public class AccountTest extends AppTest {
    /**
     * Used to parse and write both movement date fields and to build the chart's expected axis
     * labels; a seeded date in any other form makes LocalDate.parse throw during setup.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /** The day the seeded movements were written for. */
    static final LocalDate SEEDED = LocalDate.of(2026, 12, 17);

    /**
     * Set by openAccounts on each login and read by current, opened and the back and finishing
     * checks; it is null until a test has opened the accounts.
     */
    DashbordActivity dashboard;

    /** Moves the seeded movements by the days since they were written, so they stay as recent as then. */
    @Before
    public void keepMovementsRecent() throws Exception {
        // Whole days from the seeded day to today: 30 when the tests run thirty days later, and
        // negative if the clock is earlier, which moves the dates back instead.
        long shift = ChronoUnit.DAYS.between(SEEDED, LocalDate.now());
        // The dates are rewritten on the account objects that subscriber returns, before any test
        // logs in, so the screens load the shifted days.
        JSONArray comptes = server.subscriber("100001").getJSONArray("comptes");
        for (int i = 0; i < comptes.length(); i++) {
            JSONArray movements = comptes.getJSONObject(i).getJSONArray("mouvements");
            for (int j = 0; j < movements.length(); j++) {
                // The operation date and the value date move by the same shift, so the gap between
                // them is kept.
                for (String key : new String[] {"Date", "DateValeur"}) {
                    JSONObject m = movements.getJSONObject(j);
                    // A movement dated 10 days before the seeded day ends up 10 days before today;
                    // a movement missing either key makes getString throw and fails the setup.
                    m.put(key, LocalDate.parse(m.getString(key), DAY).plusDays(shift).format(DAY));
                }
            }
        }
    }

    @Test
    public void accountsShowInTheSliderWithTheServersBalances() throws Exception {
        RecyclerView slider = openAccounts("ahmed.bensalah", "Poste@2024");
        JSONArray held = server.subscriber("100001").getJSONArray("comptes");
        // One slider page per account, so the adapter count must equal the number of accounts on
        // the server.
        assertEquals(held.length(), slider.getAdapter().getItemCount());
        View courant = page(slider, 0);
        assertEquals("Compte Courant", text(courant, R.id.nom_compte));
        assertEquals("0012345678", text(courant, R.id.numero_compte));
        // The balance is compared with the server's Solde string, so the screen must show that
        // string as it stands.
        assertEquals(held.getJSONObject(0).getString("Solde"), text(courant, R.id.montant_compte));
        assertEquals("TND", text(courant, R.id.devise));
        View epargne = page(slider, 1);
        assertEquals("Compte Épargne", text(epargne, R.id.nom_compte));
        assertEquals(held.getJSONObject(1).getString("Solde"), text(epargne, R.id.montant_compte));
    }

    @Test
    public void statementShowsTheLinesOpensOneAndDownloadsCsvThenPdf() throws Exception {
        ExtraitFragment extrait = openStatement();
        ListView list = extrait.getView().findViewById(R.id.extrait_listview);
        assertEquals(3, list.getAdapter().getCount());
        View salary = list.getAdapter().getView(0, null, list);
        assertEquals("VIREMENT SALAIRE", text(salary, R.id.label));
        // Credits show a plus sign and debits a minus, both with three decimals and the currency.
        assertEquals("+3200.000 TND", text(salary, R.id.montant_extrait));
        assertEquals("-200.000 TND", text(list.getAdapter().getView(1, null, list), R.id.montant_extrait));

        // Clicking position 2 replaces the statement with that line's detail fragment.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        DetailExtraitCompte detail = (DetailExtraitCompte) current(dashboard);
        assertEquals("FACTURE STEG", text(detail.getView(), R.id.libelle));
        assertEquals("Montant Débité", text(detail.getView(), R.id.type));
        // Unlike the list, the detail shows the amount without a sign; the type field gives the
        // direction.
        assertEquals("85.250 TND", text(detail.getView(), R.id.montant));
        assertEquals("STEG", text(detail.getView(), R.id.beneficaire));
        // Popping the back stack must bring back the same statement instance, not a new one.
        dashboard.getSupportFragmentManager().popBackStack();
        assertEquals(extrait, current(dashboard));
        // when its view is made again, the statement is loaded again
        dashboard.getSupportFragmentManager().beginTransaction().detach(extrait).commitNow();
        // Both transactions use commitNow, so the view is recreated before getView reads it below.
        dashboard.getSupportFragmentManager().beginTransaction().attach(extrait).commitNow();
        ListView again = extrait.getView().findViewById(R.id.extrait_listview);
        // The reload runs asynchronously, so the test polls until the new list has an adapter
        // before it downloads.
        idleUntil("the statement again", () -> again.getAdapter() != null);

        // the CSV first, then the PDF: each opens its own file
        File csv = download(extrait.getView(), "CSV", "text/csv");
        // The CSV is read as UTF-8 and split on newlines; 4 lines for 3 movements leaves one line
        // besides them, and fields are separated by semicolons with unsigned amounts.
        String lines = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertTrue(csv.getName().endsWith(".csv"));
        assertTrue(lines.contains("RETRAIT DAB TUNIS;DAB28112;200.000;"));
        assertEquals(4, lines.split("\n").length);
        File pdf = download(extrait.getView(), "PDF", "application/pdf");
        assertTrue(pdf.getName().endsWith(".pdf"));
        // ISO-8859-1 maps each byte to one char, so the PDF bytes can be searched as text without
        // decoding errors.
        String pdfText = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdfText.startsWith("%PDF-") && pdfText.contains("FACTURE STEG") && pdfText.endsWith("%%EOF\n"));
        // The PDF's name must also be a key in the server's documents map.
        assertTrue(server.documents.containsKey(pdf.getName()));
    }

    @Test
    public void statementSearchBetweenTwoDatesShowsThatWindowOnly() {
        ExtraitFragment extrait = openStatement();
        extrait.getView().findViewById(R.id.filtrers).performClick();
        RechercheExtraitCompte search = (RechercheExtraitCompte) current(dashboard);
        LocalDate today = LocalDate.now();
        // The window runs from 20 to 14 days before today; with the shifted data, two movements
        // fall inside it.
        pickDate(search.getView().findViewById(R.id.db), today.minusDays(20));
        pickDate(search.getView().findViewById(R.id.df), today.minusDays(14));
        search.getView().findViewById(R.id.rechercher).performClick();

        Resultat_Recherche_fragment result = (Resultat_Recherche_fragment) current(dashboard);
        ListView list = result.getView().findViewById(R.id.extrait_listview);
        idleUntil("the search result", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("RETRAIT DAB TUNIS", text(list.getAdapter().getView(0, null, list), R.id.label));
        assertEquals("FACTURE STEG", text(list.getAdapter().getView(1, null, list), R.id.label));
        DateTimeFormatter compact = DateTimeFormatter.ofPattern("yyyyMMdd");
        // The expected document name joins the account number with the start and end days in
        // yyyyMMdd form; the server must have recorded it for this search.
        String name = "extrait_0012345678_" + today.minusDays(20).format(compact) + "_" + today.minusDays(14).format(compact) + ".pdf";
        assertTrue(server.documents.containsKey(name));
    }

    @Test
    public void ribShowsTheAccountsDetailsAndDownloadsItsPdf() throws Exception {
        RecyclerView slider = openAccounts("ahmed.bensalah", "Poste@2024");
        // Clicking this view on the first page must open the RIB fragment, as the cast below
        // requires.
        page(slider, 0).findViewById(R.id.historique_clickable).performClick();
        RibFragment rib = (RibFragment) current(dashboard);
        View view = rib.getView();
        // The download button turns visible once the RIB has loaded, so the fields are read only
        // after that.
        idleUntil("the RIB", () -> view.findViewById(R.id.download).getVisibility() == View.VISIBLE);
        assertEquals("Compte Courant", text(view, R.id.nature_compte));
        assertEquals("0012345678", text(view, R.id.numero_compte));
        assertEquals("TN5917001000001234567842", text(view, R.id.IBAN));
        assertEquals("BEN SALAH Ahmed", text(view, R.id.nom));
        assertEquals("Tunis Bab Bhar", text(view, R.id.agence));
        assertEquals("STNDTNT1", text(view, R.id.bic));
        assertEquals("TND", text(view, R.id.devise));

        view.findViewById(R.id.download).performClick();
        File pdf = opened("application/pdf");
        assertEquals("rib_0012345678.pdf", pdf.getName());
        String pdfText = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // The text after "RIB : " equals the IBAN shown above without its first four characters.
        assertTrue(pdfText.startsWith("%PDF-") && pdfText.contains("RIB : 17001000001234567842"));
    }

    @Test
    public void balanceChartHasOneBarPerBalanceOfTheServer() {
        RecyclerView slider = openAccounts("ahmed.bensalah", "Poste@2024");
        page(slider, 0).findViewById(R.id.evolution).performClick();
        EvolutionFragment evolution = (EvolutionFragment) current(dashboard);
        BarChart chart = evolution.getView().findViewById(R.id.barChart);
        idleUntil("the balances", () -> chart.getData() != null);
        // Only the first data set is checked: one bar for each day with movements.
        BarDataSet bars = chart.getData().getDataSets().get(0);
        // the server's balances at the end of each day with movements, shown oldest first
        float[] balances = {2736.000f, 2536.000f, 2450.750f};
        assertEquals(balances.length, bars.getEntryCount());
        LocalDate today = LocalDate.now();
        // Days 22, 19 and 14 before today are the shifted movement days; the formatter maps bar
        // index i to that day's label.
        String[] days = {today.minusDays(22).format(DAY), today.minusDays(19).format(DAY), today.minusDays(14).format(DAY)};
        XAxis x = chart.getXAxis();
        for (int i = 0; i < balances.length; i++) {
            // A tolerance of 0.001 absorbs float rounding of three-decimal amounts.
            assertEquals(balances[i], bars.getEntryForIndex(i).getY(), 0.001f);
            assertEquals(days[i], x.getValueFormatter().getFormattedValue(i, x));
        }
    }

    @Test
    public void searchNeedsBothDatesAndAnEndAfterTheStart() throws InterruptedException {
        ExtraitFragment extrait = openStatement();
        extrait.getView().findViewById(R.id.filtrers).performClick();
        RechercheExtraitCompte search = (RechercheExtraitCompte) current(dashboard);
        LocalDate today = LocalDate.now();
        pickDate(search.getView().findViewById(R.id.db), today.minusDays(10));
        // With only the start date picked, searching must raise the required dialog.
        search.getView().findViewById(R.id.rechercher).performClick();
        waitForDialog(app().getString(R.string.required));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // An end 20 days ago, before the start 10 days ago, must raise the date comparison dialog
        // and keep the search screen.
        pickDate(search.getView().findViewById(R.id.df), today.minusDays(20));
        search.getView().findViewById(R.id.rechercher).performClick();
        waitForDialog(app().getString(R.string.comparedates));
        assertEquals(search, current(dashboard));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // one day, its end picked before its start, is a valid window
        pickDate(search.getView().findViewById(R.id.df), today.minusDays(14));
        Thread.sleep(5);
        // Start and end now fall on the same day, and the search must move on to the result
        // fragment.
        pickDate(search.getView().findViewById(R.id.db), today.minusDays(14));
        search.getView().findViewById(R.id.rechercher).performClick();
        assertTrue(current(dashboard) instanceof Resultat_Recherche_fragment);
    }

    @Test
    public void openingTheStatementAgainStartsNoMoreRequestThreads() {
        openStatement();
        // Baseline count of dispatcher threads after the first opening.
        long threads = requestThreads();
        for (int i = 0; i < 3; i++) {
            // Each round goes back to the accounts list and opens the statement again, three
            // rounds in all.
            dashboard.onBackPressed();
            RecyclerView slider = current(dashboard).getView().findViewById(R.id.mes_compte_slider);
            idleUntil("the accounts", () -> slider.getAdapter() != null);
            page(slider, 0).findViewById(R.id.extrait).performClick();
            ListView list = current(dashboard).getView().findViewById(R.id.extrait_listview);
            idleUntil("the statement", () -> list.getAdapter() != null);
        }
        // Passes only once the live dispatcher threads drop back to the baseline or below after
        // the rounds.
        idleUntil("the request threads of the screens left to end", () -> requestThreads() <= threads);
    }

    /** Volley's network threads alive in this sandbox. */
    private static long requestThreads() {
        // Scans every thread of the JVM and counts those that are Volley NetworkDispatcher
        // instances and still alive.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void anExpiredSessionSendsBackToLogin() {
        RecyclerView slider = openAccounts("ahmed.bensalah", "Poste@2024");
        // Clearing the server's sessions means the next request is made without a session the
        // server knows.
        server.sessions.clear();
        page(slider, 0).findViewById(R.id.extrait).performClick();
        waitForDialog("Votre session a expiré");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog must finish the dashboard and start LoginActivity.
        assertTrue(dashboard.isFinishing());
        assertNotNull(next(dashboard, LoginActivity.class));
    }

    // ---- helpers

    /** Logs in, opens the "Comptes" tile, then "Consulter mes comptes", and waits for the slider. */
    private RecyclerView openAccounts(String login, String password) {
        // The dashboard is kept in the field, so later helpers and checks act on this same
        // activity.
        dashboard = login(login, password);
        dashboard.findViewById(R.id.mes_comptes_id).performClick();
        current(dashboard).getView().findViewById(R.id.consulter_compte).performClick();
        Fragment accounts = current(dashboard);
        assertTrue(accounts instanceof ConsulterMesComptes);
        RecyclerView slider = accounts.getView().findViewById(R.id.mes_compte_slider);
        // The accounts load asynchronously, so the slider is returned only once its adapter is
        // set.
        idleUntil("the accounts", () -> slider.getAdapter() != null);
        return slider;
    }

    /** Ahmed's current account's statement of the last three months, loaded. */
    private ExtraitFragment openStatement() {
        RecyclerView slider = openAccounts("ahmed.bensalah", "Poste@2024");
        page(slider, 0).findViewById(R.id.extrait).performClick();
        // The cast throws ClassCastException if any other fragment is on screen, which fails the
        // test.
        ExtraitFragment extrait = (ExtraitFragment) current(dashboard);
        ListView list = extrait.getView().findViewById(R.id.extrait_listview);
        idleUntil("the statement", () -> list.getAdapter() != null);
        return extrait;
    }

    /** The slider's page at that position, scrolled to and laid out. */
    private static View page(RecyclerView slider, int position) {
        // Scrolling alone binds no page until a layout pass, so the slider is measured and laid
        // out at a fixed 720 by 480 before its holder is looked up; otherwise the holder can be
        // null.
        slider.scrollToPosition(position);
        slider.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 720, 480);
        RecyclerView.ViewHolder holder = slider.findViewHolderForAdapterPosition(position);
        assertNotNull("page " + position, holder);
        return holder.itemView;
    }

    /** Opens the date field's picker, sets the day and confirms. */
    private static void pickDate(View field, LocalDate day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so a LocalDate month of 3 is passed as 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the confirm posted, so the field holds the date
        // before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Chooses a format in the statement's download dialog and returns the file it opened. */
    private File download(View statement, String format, String type) {
        statement.findViewById(R.id.telecharger).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        // The option is found by its visible text in the dialog's view tree, not by id.
        View option = withText(choice.getWindow().getDecorView(), format);
        assertNotNull(format + " option", option);
        option.performClick();
        return opened(type);
    }

    /** Waits for the ACTION_VIEW intent of a downloaded file and returns the file in the cache. */
    private File opened(String type) {
        idleUntil("the file to open", () -> shadowOf(dashboard).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the queue, so a later download sees only its
        // own intent.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(type, intent.getType());
        assertEquals("tn.poste.myposte.fileprovider", intent.getData().getAuthority());
        // The file name is the URI's last path segment, and the file is read from the app's cache
        // directory.
        File file = new File(app().getCacheDir(), intent.getData().getLastPathSegment());
        assertTrue(file.getName(), file.isFile());
        return file;
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given
     * string; contentEquals compares against any CharSequence, styled text included. Returns null
     * when nothing matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
