/*
 * Robolectric tests that walk a logged-in subscriber through DashbordActivity's account-import,
 * account-opening and follow-up screens, then check what the server stored. Every test begins with
 * openAccountsMenu. Clicks go through click(), which idles the main looper while holding the
 * server's lock, so answers arrive only after the new screen is drawn. pick() and selfie() fake
 * the gallery and the camera by writing PNG files to the cache directory and returning them as
 * activity results; document() decodes the uploaded bytes to check which picture went where.
 */
package tn.poste.myposte;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import bankserver.BankServer;

import androidx.core.content.FileProvider;

import com.applandeo.materialcalendarview.CalendarView;

import fragments.CompteFragment;
import fragments.ConsulterMesComptes;
import fragments.Documents_compte;
import fragments.ImporterCompte;
import fragments.InfoImporterMesComptesFragment;
import fragments.ListeImporterCompte;
import fragments.OuvrirCompte;
import fragments.OuvrirCompte2;
import fragments.PremierEtapeCreerCompteFragment;
import fragments.RdvFragment;
import fragments.ResumeFragment;
import fragments.SuiviImporterCompteFragment;
import fragments.SuiviOuvertureCompteFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Importing accounts, opening an account with an appointment, and following both. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountRequestTest extends AppTest {

    @Test
    public void importAnAccountWithItsProofAndSelfie() throws Exception {
        // Ahmed's profile supplies the identity that the import screens show and lock.
        openAccountsMenu("ahmed.bensalah", "Poste@2024");
        click(R.id.importer);
        assertTrue(current(dashboard) instanceof InfoImporterMesComptesFragment);
        // identity from the profile, locked
        idleUntil("the profile", () -> text(R.id.nom).equals("BEN SALAH"));
        assertEquals("08765432", text(R.id.identite));
        assertFalse(find(R.id.identite).isEnabled());
        // Recto and verso answered with plain pictures of different colours, so each side has its
        // own file.
        pick(R.id.recto_b, 60, 40, Color.BLUE);
        pick(R.id.verso_b, 60, 40, Color.GREEN);
        click(R.id.suivant);
        assertTrue(current(dashboard) instanceof ListeImporterCompte);

        click(R.id.addcompte);
        assertTrue(current(dashboard) instanceof ImporterCompte);
        select(R.id.nature, "CCP");
        type(R.id.rib, "1700100000777000123");
        pick(R.id.compte_b, 80, 50, Color.RED);
        selfie(R.id.selfie_b, "selfie.jpg");
        ((CheckBox) find(R.id.radio_accept)).setChecked(true);
        // 19 digits: a CCP number has 20
        click(R.id.save);
        // 19 digits is refused with the 20-digit rule, and the screen stays on ImporterCompte
        // until the number is corrected.
        waitForDialog("Autres types de comptes : 20 chiffres");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        type(R.id.rib, "17001000007770001234");
        click(R.id.save);
        assertTrue(current(dashboard) instanceof ListeImporterCompte);

        ListView list = (ListView) find(R.id.listcompte);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("CCP", ((TextView) row.findViewById(R.id.nature)).getText().toString());
        assertEquals("17001000007770001234", ((TextView) row.findViewById(R.id.rib)).getText().toString());
        // a second account, sent with the first
        click(R.id.addcompte);
        select(R.id.nature, "CCP");
        type(R.id.rib, "17001000007770005678");
        pick(R.id.compte_b, 70, 40, Color.CYAN);
        selfie(R.id.selfie_b, "selfiec.jpg");
        ((CheckBox) find(R.id.radio_accept)).setChecked(true);
        click(R.id.save);
        assertEquals(2, list.getAdapter().getCount());

        // Counts every finished request whose URL ends in uploadFiles; the listener runs as each
        // request completes.
        AtomicInteger uploads = new AtomicInteger();
        LoginActivity.getRequestQueue(app()).addRequestFinishedListener(request -> {
            if (request.getUrl().endsWith("uploadFiles")) uploads.incrementAndGet();
        });
        click(R.id.save);
        // The latest dialog right after the save click, which is the sending dialog checked in the
        // loop.
        Dialog sending = ShadowDialog.getLatestDialog();
        // the device's clock shows another hour before the documents go
        TimeZone zone = TimeZone.getDefault();
        // Picks whichever zone differs from the current one: a raw offset of 0 switches to
        // GMT+01:00, anything else to GMT.
        TimeZone.setDefault(TimeZone.getTimeZone(zone.getRawOffset() == 0 ? "GMT+01:00" : "GMT"));
        try {
            // the dialog stays until both accounts' four documents are sent
            long deadline = System.currentTimeMillis() + 20_000;
            // Runs the main looper one task at a time and sleeps 5 ms when it is idle, so the
            // upload threads can finish; 8 is 2 accounts times 4 documents, and the deadline is 20
            // seconds.
            while (uploads.get() < 8) {
                assertTrue("closed after " + uploads + " documents", sending.isShowing());
                assertTrue(System.currentTimeMillis() < deadline);
                if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
                else shadowOf(Looper.getMainLooper()).runOneTask();
            }
        } finally {
            // Restored in finally, so a failed assertion does not leave the shifted zone for later
            // tests.
            TimeZone.setDefault(zone);
        }
        waitForDialog(app().getString(R.string.importer));

        JSONArray importations = server.subscriber("100001").getJSONArray("importations");
        JSONObject sent = BankServer.find(importations, "compte", "17001000007770001234");
        assertEquals("CCP", sent.getString("typecompte"));
        assertEquals("08765432", sent.getString("cin"));
        assertEquals("ENCOURS", sent.getString("etat"));
        // recto, verso, proof and selfie of each account: code, minute stamp, account and slot, as
        // the request names them
        assertEquals("", sent.getString("doc3"));
        assertEquals(8, server.documents.size());
        for (String compte : new String[] {"17001000007770001234", "17001000007770005678"}) {
            JSONObject account = BankServer.find(importations, "compte", compte);
            for (String slot : new String[] {"1", "2", "4", "5"}) {
                // The name must start with the subscriber code 100001, have exactly 13 digits
                // next, and end with the slot's digit.
                assertTrue(account.getString("doc" + slot).matches("100001\\d{13}" + slot));
                assertTrue(server.documents.containsKey(account.getString("doc" + slot) + ".jpeg"));
            }
        }
        // Width 80 is the first account's proof (80x50) and width 70 the second's (70x40), so each
        // proof was stored under its own name.
        assertEquals(80, document("14.jpeg").getWidth());
        assertEquals(70, document("24.jpeg").getWidth());
        // the photo as Robolectric's MediaStore stand-in reads it back
        assertEquals(100, document("15.jpeg").getHeight());

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(dashboard) instanceof CompteFragment);
    }

    @Test
    public void followImportRequestsByTypeAndNumber() throws Exception {
        openAccountsMenu("ahmed.bensalah", "Poste@2024");
        click(R.id.suiviimporter);
        assertTrue(current(dashboard) instanceof SuiviImporterCompteFragment);
        select(R.id.type, "CCP");
        type(R.id.num, "17001000004440001290");
        click(R.id.envoyer);
        // The three numbers give the three states: still pending, imported, and no request at all.
        idleUntil("the state", () -> text(R.id.response).equals("Votre demande d'importation est en cours de traitement."));
        select(R.id.type, "CEP");
        type(R.id.num, "17001000003330004521");
        click(R.id.envoyer);
        idleUntil("the state", () -> text(R.id.response).equals("Votre compte a été importé avec succès."));
        type(R.id.num, "17001000009990009999");
        click(R.id.envoyer);
        idleUntil("the state", () -> text(R.id.response).equals("Aucune demande d'importation pour ce compte."));
    }

    @Test
    public void openAnAccountThroughEveryStepThenFollowIt() throws Exception {
        openAccountsMenu("ahmed.bensalah", "Poste@2024");
        click(R.id.ouvrir);
        assertTrue(current(dashboard) instanceof PremierEtapeCreerCompteFragment);
        click(R.id.radio_1);
        click(R.id.suivant);
        idleUntil("the identity step", () -> current(dashboard) instanceof OuvrirCompte);

        // identity from the profile: the CIN number goes to the CIN field only
        idleUntil("the profile", () -> text(R.id.cin).equals("08765432"));
        // Only the CIN field takes the identity number; the residence-permit field stays empty.
        assertEquals("", text(R.id.sejour));
        assertEquals("14/03/1985", text(R.id.datenaissance));
        segment(R.id.segmented_control, "Oui");
        segment(R.id.segmented_control2, "Non");
        click(R.id.envoyer);
        assertTrue(current(dashboard) instanceof OuvrirCompte2);

        idleUntil("the profile", () -> text(R.id.adresse).equals("12 rue de Marseille, Tunis"));
        select(R.id.status, "Veuf(ve)");
        click(R.id.envoyer);
        assertTrue(current(dashboard) instanceof Documents_compte);

        pick(R.id.recto_b, 60, 40, Color.BLUE);
        pick(R.id.verso_b, 60, 40, Color.GREEN);
        pick(R.id.travail_b, 30, 40, Color.GRAY);
        pick(R.id.domicile_b, 40, 30, Color.CYAN);
        selfie(R.id.selfie_b, "selfie.jpg");
        ((CheckBox) find(R.id.radio_accept)).setChecked(true);
        click(R.id.suivant);
        assertTrue(current(dashboard) instanceof RdvFragment);

        // the first working day after today is free; pick it on the calendar, then an hour and a post office
        LocalDate day = LocalDate.now().plusDays(1);
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) day = day.plusDays(1);
        // The calendar's free dates are loaded behind a dialog; no dialog showing means the
        // loading is done.
        idleUntil("the free dates", () -> dialogShowing() == null);
        clickDay(day);
        assertEquals(day.toString(), text(R.id.date));
        select(R.id.heure, "10:00");
        select(R.id.gouvernerat, "TUNIS");
        // Choosing TUNIS loads its offices; the test waits until the spinner offers 3 of them.
        idleUntil("the post offices", () -> ((Spinner) find(R.id.bureau)).getAdapter().getCount() == 3);
        select(R.id.bureau, "1000 Tunis Bab Bhar");
        select(R.id.type, "Zoom");
        type(R.id.pseudo, "ahmed.bs");
        click(R.id.save);
        assertTrue(current(dashboard) instanceof ResumeFragment);

        assertEquals("BEN SALAH Ahmed", text(R.id.client));
        assertEquals("CCP", text(R.id.type));
        assertEquals("Veuf(ve)", text(R.id.status));
        assertEquals("10:00", text(R.id.heurerdv));
        ((CheckBox) find(R.id.radio_accept)).setChecked(true);
        ((CheckBox) find(R.id.radio_accept2)).setChecked(true);
        click(R.id.save);
        waitForDialog("Votre demande est envoyée avec succès");

        JSONArray ouvertures = server.subscriber("100001").getJSONArray("ouvertures");
        // The newest request is the last entry of the array.
        JSONObject sent = ouvertures.getJSONObject(ouvertures.length() - 1);
        assertEquals("CCP", sent.getString("infoDemande"));
        assertEquals("08765432", sent.getString("cinClient"));
        assertEquals("Veuf(ve)", sent.getString("statusClient"));
        assertEquals(day + " 10:00", sent.getString("dateHeureRDV"));
        assertEquals("1000 Tunis Bab Bhar", sent.getString("bpRDV"));
        assertEquals("En cours de traitement", sent.getString("etatDemande"));
        // recto, verso, address, work certificate and selfie
        assertEquals(5, server.documents.size());
        // Width 40 is the address picture's (40x30); recto and verso are 60 wide, the work picture
        // 30 and the selfie 100.
        assertEquals(40, document("4.jpeg").getWidth());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(dashboard) instanceof CompteFragment);

        // following: the request just made, with its appointment, after the older one
        click(R.id.suivi);
        assertTrue(current(dashboard) instanceof SuiviOuvertureCompteFragment);
        ListView list = (ListView) find(R.id.extrait_listview);
        idleUntil("the requests", () -> list.getAdapter() != null);
        // Two rows: the older request first, then the one just sent, which is why row 1 is read.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("CCP", ((TextView) row.findViewById(R.id.type)).getText().toString());
        assertEquals(day + " 10:00", ((TextView) row.findViewById(R.id.daterdv)).getText().toString());
        assertEquals("Zoom", ((TextView) row.findViewById(R.id.moyencontact)).getText().toString());
        assertEquals("En cours de traitement", ((TextView) row.findViewById(R.id.status)).getText().toString());
    }

    // ---- rules

    @Test
    public void importChecksTheInputAndTheServerRefusesAnAccountAlreadyHeld() throws Exception {
        openAccountsMenu("ahmed.bensalah", "Poste@2024");
        // this time through the accounts screen's own import button
        click(R.id.consulter_compte);
        assertTrue(current(dashboard) instanceof ConsulterMesComptes);
        click(R.id.importer);
        assertTrue(current(dashboard) instanceof InfoImporterMesComptesFragment);
        idleUntil("the profile", () -> text(R.id.nom).equals("BEN SALAH"));
        click(R.id.suivant);
        waitForDialog("Vous devez Joindre une image de votre cin recto et verso");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        pick(R.id.recto_b, 60, 40, Color.BLUE);
        pick(R.id.verso_b, 60, 40, Color.GREEN);
        click(R.id.suivant);
        click(R.id.addcompte);

        select(R.id.nature, "CEP");
        type(R.id.rib, "12345678");
        click(R.id.save);
        waitForDialog("Veuillez autoriser");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ((CheckBox) find(R.id.radio_accept)).setChecked(true);
        click(R.id.save);
        // With a savings account, "12345678" (8 digits) is refused, since the allowed lengths are
        // 7, 13 or 20.
        waitForDialog("Compte épargne sur 7  ou 13 ou 20 chiffres");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Ahmed's own savings account
        type(R.id.rib, "17001000009876543217");
        click(R.id.save);
        waitForDialog("Vous devez Joindre un justificatif de votre compte");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        pick(R.id.compte_b, 80, 50, Color.RED);
        click(R.id.save);
        waitForDialog("Vous devez Faire un selfi");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        selfie(R.id.selfie_b, "selfie.jpg");
        click(R.id.save);
        // All checks passed, so the account joins the list; the server refuses it only when the
        // list is sent.
        assertTrue(current(dashboard) instanceof ListeImporterCompte);

        click(R.id.save);
        waitForDialog("Ce compte est déjà rattaché à votre abonnement.");
        // The refusal leaves the subscriber's importations at 2 and stores no document.
        assertEquals(2, server.subscriber("100001").getJSONArray("importations").length());
        assertEquals(0, server.documents.size());
    }

    @Test
    public void identityStepRefusesNonResidentsAndAmericans() throws Exception {
        openAccountsMenu("ahmed.bensalah", "Poste@2024");
        click(R.id.ouvrir);
        click(R.id.suivant);
        waitForDialog("Merci de choisir le type de compte à ouvrir");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        click(R.id.radio_2);
        click(R.id.suivant);
        idleUntil("the identity step", () -> current(dashboard) instanceof OuvrirCompte);
        idleUntil("the profile", () -> text(R.id.cin).equals("08765432"));
        click(R.id.envoyer);
        // Nothing chosen on the two yes/no controls gives the required-fields message.
        waitForDialog(app().getString(R.string.required));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        segment(R.id.segmented_control, "Non");
        segment(R.id.segmented_control2, "Non");
        click(R.id.envoyer);
        waitForDialog("Ce service est réservé à un client résident");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        segment(R.id.segmented_control, "Oui");
        segment(R.id.segmented_control2, "Oui");
        click(R.id.envoyer);
        // Resident but American is refused with its own message, and the screen stays on
        // OuvrirCompte.
        waitForDialog("pas autorisé aux personnes d'une nationalité américaine");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(dashboard) instanceof OuvrirCompte);
    }

    @Test
    public void aPendingRequestStopsAnotherOneAndIsListed() throws Exception {
        openAccountsMenu("leila.trabelsi", "Leila#2025");
        click(R.id.ouvrir);
        click(R.id.radio_3);
        click(R.id.suivant);
        waitForDialog("Vous avez déjà une demande d'ouverture de compte en cours de traitement.");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(dashboard) instanceof CompteFragment);
        // The refusal adds no request: the subscriber still has exactly one.
        assertEquals(1, server.subscriber("100002").getJSONArray("ouvertures").length());

        click(R.id.suivi);
        ListView list = (ListView) find(R.id.extrait_listview);
        idleUntil("the requests", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the appointment and office of the pending request already held by the
        // server.
        assertEquals("2026-12-15 14:00", ((TextView) row.findViewById(R.id.daterdv)).getText().toString());
        assertEquals("3000 Sfax Médina", ((TextView) row.findViewById(R.id.bureau)).getText().toString());
        assertEquals("En cours de traitement", ((TextView) row.findViewById(R.id.status)).getText().toString());
    }

    // ---- helpers

    private DashbordActivity dashboard;

    /** Logs in and opens the accounts menu from the home tile. */
    private void openAccountsMenu(String login, String password) throws Exception {
        // login() returns the dashboard that all later finds and clicks go through.
        dashboard = login(login, password);
        // the camera's file is named through FileProvider, which keeps the roots it read in a static
        // cache: that would still point at an earlier test's files
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        dashboard.findViewById(R.id.mes_comptes_id).performClick();
        assertTrue(current(dashboard) instanceof CompteFragment);
    }

    /** Runs the main looper, clock included (layout passes and short delays). */
    private static void idle() {
        // idleFor advances the looper's clock by 400 ms, so posted work with short delays runs as
        // well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A view of the screen shown (the screens under it stay in the container). */
    private View find(int id) {
        // Looks only inside the fragment on top; views of the screens under it are not found.
        View view = current(dashboard).requireView().findViewById(id);
        assertNotNull(view);
        return view;
    }

    /**
     * Clicks a view and lets the screen it opens be drawn. The server answers only after that (it
     * serves one call at a time, under its own lock), as a real network would.
     */
    private void click(int id) {
        idle();
        // The click and the idle happen inside the server's monitor, so the server cannot answer
        // until the block ends.
        synchronized (server) {
            find(id).performClick();
            idle();
        }
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    /** Chooses the spinner's entry that shows that text. */
    private void select(int id, String entry) {
        Spinner spinner = (Spinner) find(id);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Compares the item's toString; for a Places entry that is its title.
            if (spinner.getAdapter().getItem(i).toString().equals(entry)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        // Fails with the entry's text when no spinner item shows it.
        throw new AssertionError(entry + " is not offered");
    }

    /** Clicks the segment that shows that text. */
    private void segment(int id, String text) {
        ViewGroup control = (ViewGroup) find(id);
        for (int i = 0; i < control.getChildCount(); i++) {
            // Each child of the control is read as a TextView, and its text must match exactly.
            if (((TextView) control.getChildAt(i)).getText().toString().equals(text)) {
                control.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(text);
    }

    /** The progress or alert dialog shown, or null. */
    private static Dialog dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Turns the appointment calendar to the day's month and taps the day. */
    private void clickDay(LocalDate day) {
        CalendarView calendar = (CalendarView) find(R.id.eventsCalendar);
        Calendar shown = calendar.getCurrentPageDate();
        // One forward click only, so the day must lie in the shown month or the next.
        if (shown.get(Calendar.MONTH) + 1 != day.getMonthValue()) {
            calendar.findViewById(com.applandeo.materialcalendarview.R.id.forwardButton).performClick();
            idle();
        }
        // Midnight of the day in the system zone, so it equals the calendar's Date item for that
        // day.
        Date wanted = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        for (AdapterView<?> grid : grids(calendar, new java.util.ArrayList<>())) {
            Calendar middle = Calendar.getInstance();
            // Grids of other months can also be found; position 15 always falls inside the grid's
            // own month, so it tells which month the grid shows.
            middle.setTime((Date) grid.getItemAtPosition(15));
            if (middle.get(Calendar.MONTH) + 1 != day.getMonthValue()) continue;
            for (int i = 0; i < grid.getCount(); i++) {
                if (wanted.equals(grid.getItemAtPosition(i))) {
                    // Converts the adapter position to a child index by subtracting the first
                    // visible position.
                    grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError(day + " is not on the calendar");
    }

    private static java.util.List<AdapterView<?>> grids(View view, java.util.List<AdapterView<?>> found) {
        // An AdapterView is collected and not searched further; other ViewGroups are searched
        // depth first.
        if (view instanceof AdapterView) found.add((AdapterView<?>) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) grids(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Clicks a button that opens the gallery and answers with a picture of that size and colour. */
    private void pick(int button, int width, int height, int colour) throws Exception {
        click(button);
        // The next activity started for a result must be a gallery pick.
        ShadowActivity.IntentForResult request = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // The file name carries the button id, so each button's picture has its own file.
        File file = new File(app().getCacheDir(), "picked-" + button + ".png");
        write(file, width, height, colour);
        // The picked file's Uri comes back as the result's data, as a gallery would return it.
        shadowOf(dashboard).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** Clicks the selfie button, confirms the note, and lets the camera write its photo where it was asked to. */
    private void selfie(int button, String cacheFile) throws Exception {
        click(button);
        // the note shows until it has been confirmed once
        Dialog note = ShadowDialog.getLatestDialog();
        // The note is confirmed only when it is showing and carries confirm_btn; otherwise the
        // camera intent has already been sent.
        if (note.isShowing() && note.findViewById(R.id.confirm_btn) != null) {
            note.findViewById(R.id.confirm_btn).performClick();
            idle();
        }
        ShadowActivity.IntentForResult request = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app must name a cache file of that name as the camera's output.
        assertEquals(cacheFile, output.getLastPathSegment());
        // the camera writes its photo there (the app reads it back through MediaStore.getBitmap, which
        // Robolectric stands in for with a 100x100 picture of its own)
        write(new File(app().getCacheDir(), cacheFile), 48, 64, Color.YELLOW);
        // A camera result carries no data; the app reads the file it named.
        shadowOf(dashboard).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
    }

    private static void write(File file, int width, int height, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // PNG is lossless, so the quality argument of 100 does not change the pixels.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The uploaded document whose name ends so, as an image. */
    private Bitmap document(String ending) {
        // Takes the first stored document whose name ends with the given text, and fails with an
        // AssertionError when none does.
        byte[] bytes = server.documents.entrySet().stream().filter(e -> e.getKey().endsWith(ending))
                .findFirst().orElseThrow(AssertionError::new).getValue();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
