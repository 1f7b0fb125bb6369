/*
 * Robolectric tests that drive the dashboard's Infos tab (about, exchange rates, FAQ, and the
 * office and ATM network with its map, search and detail screens) against the fake server held in
 * `server`. Each test logs in through the inherited `login` helper, then `open` selects the tab
 * and one row and checks which fragment appeared. Loads are asynchronous, so every adapter, map or
 * dialog is awaited with `idleUntil` before it is read, and the main looper is idled explicitly
 * for animations and posted callbacks. Where the fake server's data is reachable, expected counts
 * and texts are taken from `server.data` rather than fixed in the test.
 */
package tn.poste.myposte;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import fragments.AproposFragment;
import fragments.BureauDabFragment;
import fragments.DetailBureauDab;
import fragments.FaqFragment;
import fragments.Resultat_Recherche_Adresse_fragment;
import fragments.courChangeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublicInfoTest extends AppTest {

    @Test
    public void aboutOpensThePortalAndCallsTheHotline() {
        // The call permission is granted before the click, so tapping the number dials at once
        // instead of going through the request flow that callWaitsForThePhonePermission covers.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CALL_PHONE);
        DashbordActivity dashboard = login("leila.trabelsi", "Leila#2025");
        View about = open(dashboard, R.id.apropos, AproposFragment.class).getView();
        assertEquals("A PROPOS", text(dashboard, R.id.title_toolbar));

        about.findViewById(R.id.web).performClick();
        // Each getNextStartedActivity call consumes one recorded start, so the later call reads
        // the dial intent and not this browser intent again.
        Intent web = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://portal.example", web.getDataString());

        about.findViewById(R.id.tel).performClick();
        Intent call = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1828", call.getDataString());
    }

    @Test
    public void todaysExchangeRatesFromTheServer() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        View rates = open(dashboard, R.id.cour, courChangeFragment.class).getView();
        ListView list = rates.findViewById(R.id.listView);
        // The list adapter is set only once the server's answer has arrived, so reading it any
        // earlier would return null.
        idleUntil("the rates", () -> list.getAdapter() != null);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(rates, R.id.date_cours));
        assertEquals(View.VISIBLE, rates.findViewById(R.id.linearLayoutDate).getVisibility());

        // The row count is compared with the server's own currency array rather than a fixed
        // number, so the check follows whatever the fixture holds.
        JSONArray devises = server.data.getJSONObject("cours").getJSONArray("devises");
        assertEquals(devises.length(), list.getAdapter().getCount());
        View euro = list.getAdapter().getView(0, null, list);
        assertEquals("\uD83C\uDDEA\uD83C\uDDFA EUR", text(euro, R.id.devise));
        assertEquals("1", text(euro, R.id.unite));
        assertEquals("3.3410", text(euro, R.id.achat));
        assertEquals("3.4080", text(euro, R.id.vente));
        // Position 4 is the fifth currency; its unit of 100 against 1 for the first row shows that
        // the unit comes from each entry and is not a constant.
        View yen = list.getAdapter().getView(4, null, list);
        assertEquals("\uD83C\uDDEF\uD83C\uDDF5 JPY", text(yen, R.id.devise));
        assertEquals("100", text(yen, R.id.unite));
    }

    @Test
    public void faqQuestionOpensItsAnswer() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        View faq = open(dashboard, R.id.faq, FaqFragment.class).getView();
        ExpandableListView list = faq.findViewById(R.id.expandableListView);
        idleUntil("the questions", () -> list.getExpandableListAdapter() != null);
        JSONArray held = server.data.getJSONArray("faq");
        assertEquals(held.length(), list.getExpandableListAdapter().getGroupCount());
        // Comparing group 1 with the question at index 1 checks that the groups keep the server's
        // order.
        assertEquals(held.getJSONObject(1).getString("question"), list.getExpandableListAdapter().getGroup(1));

        // With every group collapsed, flat positions equal group indexes, so flat position 1 with
        // id 1 toggles the second question.
        list.performItemClick(null, 1, 1);
        assertTrue(list.isGroupExpanded(1));
        // The answer row is built straight from the adapter; child 0 is the answer under group 1.
        View answer = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        assertEquals(held.getJSONObject(1).getString("reponse"), ((TextView) answer.findViewById(android.R.id.text1)).getText().toString());

        // opening another question closes the first (flat position 3: question 2 under the open answer)
        list.performItemClick(null, 3, 2);
        assertTrue(list.isGroupExpanded(2));
        assertFalse(list.isGroupExpanded(1));
    }

    @Test
    public void networkNearMeAsListAndMapThenSearchAndDetail() {
        // the real play-services-location answers getLastLocation with a failure here (no Google
        // Play services), so the screen keeps the default Tunis point
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        // The fragment is kept in a local so its views stay reachable after the search screen
        // replaces it and back navigation restores it.
        Fragment network = open(dashboard, R.id.bureaux, BureauDabFragment.class);
        ListView list = network.getView().findViewById(R.id.blistView);
        idleUntil("the offices", () -> list.getAdapter() != null);
        assertEquals("Réseau postal", text(dashboard, R.id.title_toolbar));
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Tunis Bab Bhar", text(first, R.id.nom));
        assertEquals("Bureau de Poste", text(first, R.id.type));
        assertEquals("Code Postal 1000", text(first, R.id.code));
        // Distances are measured from the default point and shown with one decimal and a KM
        // suffix; the list runs nearest first, 0.9 before 1.9.
        assertEquals("0.9 KM", text(first, R.id.distance));
        assertEquals("OUVERT", text(first, R.id.etat));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Tunis Belvédère", text(second, R.id.nom));
        assertEquals("1.9 KM", text(second, R.id.distance));
        // getCurrentTextColor returns the resolved colour int, so the resource is resolved through
        // ContextCompat before comparing.
        assertEquals(ContextCompat.getColor(app(), R.color.rougeClair), ((TextView) second.findViewById(R.id.etat)).getCurrentTextColor());

        network.getView().findViewById(R.id.map_tab).performClick();
        assertEquals(View.VISIBLE, network.getView().findViewById(R.id.map).getVisibility());
        // map() waits until markers exist, so both markers are already placed when they are
        // counted.
        GoogleMap map = map(network);
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        // The info window comes from the map's custom adapter; texts() gathers every TextView
        // below it, so the check does not depend on the ids inside that layout.
        View window = map.getInfoWindowAdapter().getInfoContents(markers.get(0));
        assertTrue(texts(window).contains("Tunis Bab Bhar"));
        assertTrue(texts(window).contains("Bureau de Poste - CP 1000"));
        assertEquals("Bureau de Poste - CP 1002", markers.get(1).getSnippet());
        // the camera flies to the nearest office over 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(new LatLng(36.7986f, 10.1804f), map.getCameraPosition().target);

        // search: the toolbar's icon opens the panel
        dashboard.findViewById(R.id.logo).performClick();
        assertEquals(View.VISIBLE, network.getView().findViewById(R.id.search).getVisibility());
        // choose() fails the test if no spinner entry has exactly this text.
        choose(network.getView().findViewById(R.id.gouvernerat), "TUNIS");
        choose(network.getView().findViewById(R.id.type), "DAB (Distributeur Postal)");
        network.getView().findViewById(R.id.rechercher).performClick();
        // Searching replaces the screen instead of filtering in place, so the result fragment is
        // fetched again from the dashboard.
        Fragment found = current(dashboard);
        assertTrue(found instanceof Resultat_Recherche_Adresse_fragment);
        ListView results = found.getView().findViewById(R.id.blistView);
        idleUntil("the results", () -> results.getAdapter() != null);
        assertEquals("Résultat de recherche", text(dashboard, R.id.title_toolbar));
        assertEquals(2, results.getAdapter().getCount());
        View nearest = results.getAdapter().getView(0, null, results);
        assertEquals("DAB Tunis Lafayette", text(nearest, R.id.nom));
        assertEquals("Distributeur Postal", text(nearest, R.id.type));
        // Results are also ordered by distance: 0.8 KM comes before 1.0 KM.
        assertEquals("0.8 KM", text(nearest, R.id.distance));
        View farther = results.getAdapter().getView(1, null, results);
        assertEquals("DAB Bab Bhar", text(farther, R.id.nom));
        assertEquals("1.0 KM", text(farther, R.id.distance));
        assertEquals("HORS SERVICE", text(farther, R.id.etat));
        // The result screen owns its own map fragment, so map() is asked for that one; here the
        // marker order matches the list order.
        List<Marker> atms = map(found).getMarkers();
        assertEquals(2, atms.size());
        assertEquals("DAB Tunis Lafayette", atms.get(0).getTitle());
        assertEquals("Distributeur Postal - CP 1001", atms.get(0).getSnippet());

        // back to the offices near me, and one office's detail with its photo
        dashboard.onBackPressed();
        assertTrue(current(dashboard) instanceof BureauDabFragment);
        // The map tab was left showing, so the list tab is selected first; `first` is the row view
        // built earlier and is passed only as the clicked view.
        network.getView().findViewById(R.id.list_tab).performClick();
        list.performItemClick(first, 0, 0);
        Fragment detail = current(dashboard);
        assertTrue(detail instanceof DetailBureauDab);
        View shown = detail.getView();
        assertEquals("Détails de lieu", text(dashboard, R.id.title_toolbar));
        assertEquals("Tunis Bab Bhar", text(shown, R.id.nom));
        assertEquals("Bureau de Poste", text(shown, R.id.type));
        assertEquals("1000", text(shown, R.id.code_postal));
        assertEquals("Place Barcelone, 1000 Tunis", text(shown, R.id.adresse));
        assertEquals("OUVERT", text(shown, R.id.etat));
        assertEquals("71 330 100", text(shown, R.id.tel));
        assertEquals("Samia Gharbi", text(shown, R.id.responsable));
        ImageView photo = shown.findViewById(R.id.img);
        // The photo loads asynchronously and the drawable may at first be something else, or a
        // BitmapDrawable without a bitmap, hence both conditions.
        idleUntil("the office's photo", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
        assertEquals(120, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void callWaitsForThePhonePermission() {
        // No permission is granted here, unlike the first test, so the tap cannot dial directly.
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        View about = open(dashboard, R.id.apropos, AproposFragment.class).getView();
        about.findViewById(R.id.tel).performClick();
        // the system asks for the permission; no call goes out
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(dashboard).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action;
        // consuming it here lets the next assertion prove that no call intent was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(dashboard).getNextStartedActivity().getAction());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // once allowed, the answer reaches the screen and the call goes out
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result is delivered by hand with the request code the activity itself used; the
        // grant just before it means a permission check inside the callback now passes.
        dashboard.onRequestPermissionsResult(shadowOf(dashboard).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:1828", shadowOf(dashboard).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchNeedsBothChoicesAndMayFindNothing() {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        Fragment network = open(dashboard, R.id.bureaux, BureauDabFragment.class);
        // Waiting for the first load keeps it from overlapping the search that follows.
        idleUntil("the offices", () -> ((ListView) network.getView().findViewById(R.id.blistView)).getAdapter() != null);
        dashboard.findViewById(R.id.logo).performClick();
        choose(network.getView().findViewById(R.id.gouvernerat), "ARIANA");
        network.getView().findViewById(R.id.rechercher).performClick();
        // With only the governorate chosen, the fragment shows a dialog and does not navigate,
        // which the next assertion confirms.
        assertEquals("Veuillez saisir tous les informations", appCompatDialogMessage());
        assertTrue(current(dashboard) instanceof BureauDabFragment);

        // Ariana has a post office and an ATM but no Rapid Poste agency
        choose(network.getView().findViewById(R.id.type), "Agence Rapid Poste");
        network.getView().findViewById(R.id.rechercher).performClick();
        Fragment found = current(dashboard);
        assertTrue(found instanceof Resultat_Recherche_Adresse_fragment);
        View message = found.getView().findViewById(R.id.message);
        idleUntil("the empty result", () -> message.getVisibility() == View.VISIBLE);
        // With nothing found, the message is shown and the list/map tab bar is hidden.
        assertEquals(View.GONE, found.getView().findViewById(R.id.tab).getVisibility());
    }

    @Test
    public void expiredSessionSendsBackToLogin() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        // Clearing the fake server's sessions makes the token the app sends unknown from here on.
        server.sessions.clear();
        open(dashboard, R.id.cour, courChangeFragment.class);
        // The rates screen and the network screen word their expiry messages differently ("est
        // expiré" and "a expiré"), so each wait looks for its own text.
        idleUntil("the session dialog", () -> shown("Votre session est expiré") != null);
        // All dialogs are dismissed so the first expiry dialog is gone before the second screen
        // opens.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        dashboard.onBackPressed();

        open(dashboard, R.id.bureaux, BureauDabFragment.class);
        idleUntil("the session dialog", () -> shown("Votre session a expiré") != null);
        ((android.app.AlertDialog) shown("Votre session a expiré")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets whatever the button click posted to the main looper run before next() checks
        // which activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        next(dashboard, LoginActivity.class);
    }

    /** Opens the Infos tab and one of its rows; returns the screen shown. */
    private static Fragment open(DashbordActivity dashboard, int row, Class<? extends Fragment> screen) {
        ((BottomNavigationView) dashboard.findViewById(R.id.nab_bottom)).setSelectedItemId(R.id.nav_mypost);
        // When a sub-screen from an earlier open is still showing, a single back press returns to
        // the Infos list; a deeper stack would need more presses.
        if (!(current(dashboard) instanceof InfoFragment)) dashboard.onBackPressed();
        current(dashboard).getView().findViewById(row).performClick();
        Fragment shown = current(dashboard);
        // The classes are compared exactly, so a subclass of the expected screen would fail.
        assertEquals(screen, shown.getClass());
        return shown;
    }

    /** The map of the screen's map fragment, as it hands it out. */
    private static GoogleMap map(Fragment screen) {
        SupportMapFragment fragment = (SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapS);
        // A one-element array holds the map because a lambda cannot assign a local variable, and
        // the callback may only run later on the looper.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // Waiting for markers and not just for the map makes sure the screen has finished placing
        // them.
        idleUntil("the map", () -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    private static void choose(Spinner spinner, String title) {
        // a frame passes: the panel just shown is laid out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // There is no break, so with duplicate titles the last match wins; with no match the
            // selection stays as it was and the assertion below fails.
            if (spinner.getAdapter().getItem(i).toString().equals(title)) spinner.setSelection(i);
        }
        // Idling runs the selection callbacks posted to the main looper, so the screen has reacted
        // before the selection is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, spinner.getSelectedItem().toString());
    }

    /** The showing alert dialog whose message contains that text, or null. */
    private static android.app.Dialog shown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            // isShowing skips dialogs that ShadowDialog still lists after dismissal, and the null
            // check skips dialogs without a standard message view.
            if (d.isShowing() && message != null && message.getText().toString().contains(text)) return d;
        }
        return null;
    }

    /** The message of the last dialog, an androidx one (BureauDabFragment's own dialogs). */
    private static String appCompatDialogMessage() {
        // Idling first lets a dialog whose show is still pending on the looper become the latest
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog is the most recently shown dialog; if there is none, this line throws a
        // NullPointerException.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    private static String text(Object parent, int id) {
        // Any parent that is not a View is cast to DashbordActivity, so any other type throws
        // ClassCastException.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((DashbordActivity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The texts of a view and its descendants. */
    private static List<String> texts(View view) {
        List<String> all = new java.util.ArrayList<>();
        // Texts are collected depth-first, each view's own text before its children's.
        if (view instanceof TextView) all.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }
}
