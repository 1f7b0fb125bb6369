/*
 * Checks login, the dashboard's home screen, bottom navigation, notifications, session expiry and
 * logout under Robolectric against the AppTest base's server. Most tests log in through login()
 * and act on the dashboard's views. They then assert which fragment is on top or which activity is
 * started next. The badge helpers walk the bottom navigation's view tree to find the badge views,
 * so the order of the badges follows the layout.
 */
package tn.poste.myposte;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import fragments.NotificationFragment;
import fragments.ProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTest {

    @Test
    public void loginOpensDashboardWithNameLastConnectionAndAllowedTiles() {
        // A subscriber with limited rights, used to check a refused tile.
        DashbordActivity dashboard = login("leila.trabelsi", "Leila#2025");
        assertTrue(current(dashboard) instanceof dashbordFragment);
        // The name is shown as surname then first name, and the last connection as day/month/year
        // à hour:minute.
        assertEquals("TRABELSI Leila", ((TextView) dashboard.findViewById(R.id.nom)).getText().toString());
        assertEquals("28/11/2026 à 18:02", ((TextView) dashboard.findViewById(R.id.date)).getText().toString());

        // Leila has CONSULTATION and 10004 (transfers) only: the cards tile is refused
        dashboard.findViewById(R.id.carte_id).performClick();
        waitForDialog("Vous n'êtes pas autorisé");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        dashboard.findViewById(R.id.mes_comptes_id).performClick();
        // The accounts tile is allowed, so it opens its screen without any dialog.
        assertEquals("fragments.CompteFragment", current(dashboard).getClass().getName());
    }

    @Test
    public void wrongPasswordIsRefused() {
        // Starts at the login screen itself rather than through login(), so the refused attempt
        // can be seen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_identifiant)).setText("ahmed.bensalah");
        ((TextView) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.loginSubmit).performClick();
        waitForDialog("Veuillez vérifier votre identifiant ou mot de passe");
        // No activity is started, so the user stays on the login screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void tabsShowBadgesAndComeBackHome() {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        BottomNavigationView nav = dashboard.findViewById(R.id.nab_bottom);
        TextView[] badges = badges(dashboard);
        // Two badges, unread messages first and unread notifications second, in layout order.
        assertEquals(2, badges.length);
        assertEquals("1", badges[0].getText().toString());
        assertEquals("2", badges[1].getText().toString());

        nav.setSelectedItemId(R.id.nav_message);
        assertEquals(MessageFragment.class, current(dashboard).getClass());
        nav.setSelectedItemId(R.id.nav_mypost);
        assertEquals(InfoFragment.class, current(dashboard).getClass());
        nav.setSelectedItemId(R.id.nav_info);
        assertEquals(ProfileFragment.class, current(dashboard).getClass());
        // home again re-creates the dashboard, which sets its badges once more
        nav.setSelectedItemId(R.id.nav_home);
        assertTrue(current(dashboard) instanceof dashbordFragment);
        assertEquals("2", badges(dashboard)[1].getText().toString());
        // back on the home tab empties the container, which the back stack listener survives
        dashboard.onBackPressed();
        current(dashboard);
    }

    /** The message and notification badges shown on the bottom navigation. */
    private static TextView[] badges(DashbordActivity dashboard) {
        java.util.List<TextView> found = new java.util.ArrayList<>();
        // Collects depth-first from the navigation view, so the array order is the layout order.
        collect(dashboard.findViewById(R.id.nab_bottom), found);
        return found.toArray(new TextView[0]);
    }

    private static void collect(View view, java.util.List<TextView> found) {
        // Matches by id, so only views with the nbadge id count, whatever their text.
        if (view.getId() == R.id.nbadge) found.add((TextView) view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    @Test
    public void notificationsListTheServersAndAreThenRead() throws Exception {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        ((BottomNavigationView) dashboard.findViewById(R.id.nab_bottom)).setSelectedItemId(R.id.nav_notification);
        assertTrue(current(dashboard) instanceof NotificationFragment);
        ListView list = dashboard.findViewById(R.id.extrait_listview);
        // Waits for both notifications from the server.
        idleUntil("the notifications", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Nouvelle carte", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The title is the first child of the group that holds the date, which fixes the row's
        // layout order.
        assertEquals(R.id.title, ((android.view.ViewGroup) row.findViewById(R.id.date).getParent()).getChildAt(0).getId());
        assertEquals("01/12/2026", ((TextView) row.findViewById(R.id.date)).getText().toString());
        org.json.JSONArray held = server.subscriber("100001").getJSONArray("notifications");
        // Opening the list marks every notification as read on the server.
        for (int i = 0; i < held.length(); i++) assertTrue(held.getJSONObject(i).getBoolean("lu"));

        // next login: no unread notification, the unread message keeps its badge
        TextView[] badges = badges(login("ahmed.bensalah", "Poste@2024"));
        assertEquals(1, badges.length);
        assertEquals("1", badges[0].getText().toString());
    }

    @Test
    public void expiredSessionSendsBackToLogin() {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        // Dropping every server session makes the next request fail.
        server.sessions.clear();
        ((BottomNavigationView) dashboard.findViewById(R.id.nab_bottom)).setSelectedItemId(R.id.nav_notification);
        waitForDialog("Votre session a expiré");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog starts the login screen.
        assertNotNull(next(dashboard, LoginActivity.class));
    }

    @Test
    public void logoutFromProfileReturnsToLogin() {
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        ((BottomNavigationView) dashboard.findViewById(R.id.nab_bottom)).setSelectedItemId(R.id.nav_info);
        assertTrue(current(dashboard) instanceof ProfileFragment);
        // Logout asks for confirmation before leaving.
        dashboard.findViewById(R.id.logout).performClick();
        waitForDialog("Voulez vous déconnecter");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The dashboard finishes and the login screen is started.
        assertTrue(dashboard.isFinishing());
        assertNotNull(next(dashboard, LoginActivity.class));
    }
}
