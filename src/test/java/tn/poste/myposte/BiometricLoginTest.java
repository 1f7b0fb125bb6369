/*
 * Follows biometric login from switching it on in the info screen to logging in by fingerprint,
 * with Robolectric's biometric shadows for the sensor: setCanAuthenticate gives an enrolled one
 * and authenticateCurrentSessionSuccessfully ends the prompt. Along the way it checks that the
 * server refuses a wrong password, that neither the marker file nor the log holds the password,
 * that switching off removes the file, and that a refused login leaves the stored password of the
 * last login that succeeded.
 */
package tn.poste.myposte;

import android.app.Dialog;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import fragments.IdentificationBiometricFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BiometricLoginTest extends AppTest {

    @Test
    public void turnOnBiometricLoginThenLogInWithTheFingerprint() throws Exception {
        // Robolectric stands in for the fingerprint hardware: an enrolled sensor
        ((ShadowBiometricManager) Shadow.extract(app().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        DashbordActivity dashboard = login("ahmed.bensalah", "Poste@2024");
        ((BottomNavigationView) dashboard.findViewById(R.id.nab_bottom)).setSelectedItemId(R.id.nav_info);
        // current idles the looper so the bottom navigation's fragment is shown before bio is
        // clicked.
        current(dashboard);
        dashboard.findViewById(R.id.bio).performClick();
        assertTrue(current(dashboard) instanceof IdentificationBiometricFragment);

        // a wrong password is refused by the server, the right one turns it on
        dashboard.findViewById(R.id.activation).performClick();
        // The prompt stays open after the refusal, so the second attempt below types into the same
        // dialog.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(R.id.pass)).setText("nope");
        prompt.findViewById(R.id.confirm_btn).performClick();
        waitForDialog("Veuillez vérifier votre  mot de passe");
        ((TextView) prompt.findViewById(R.id.pass)).setText("Poste@2024");
        prompt.findViewById(R.id.confirm_btn).performClick();
        SwitchCompat on = dashboard.findViewById(R.id.biometric);
        idleUntil("biometric login turned on", on::isChecked);
        // Switching on also stores bio as oui in the abonne preferences.
        assertEquals("oui", app().getSharedPreferences("abonne", Context.MODE_PRIVATE).getString("bio", ""));
        // the file that marks it on keeps no password, neither does the log, and turning it off deletes the file
        File marker = new File(app().getFilesDir(), "identification.txt");
        assertFalse(new String(Files.readAllBytes(marker.toPath())).contains("Poste@2024"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg.contains("Poste@2024"));
        dashboard.findViewById(R.id.activation).performClick();
        // Clicking activation while on switches it off with no prompt, clearing both the switch
        // and the marker file.
        assertFalse(on.isChecked() || marker.exists());
        dashboard.findViewById(R.id.activation).performClick();
        prompt = ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(R.id.pass)).setText("Poste@2024");
        prompt.findViewById(R.id.confirm_btn).performClick();
        idleUntil("biometric login turned on again", on::isChecked);

        // a refused login keeps the password of the last login that succeeded
        LoginActivity refused = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) refused.findViewById(R.id.login_password)).setText("Poste@2023");
        // Only the password is typed; the identifiant comes prefilled from the first login, so the
        // server refuses this attempt by its password.
        refused.findViewById(R.id.loginSubmit).performClick();
        waitForDialog("Veuillez vérifier votre identifiant ou mot de passe");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the first login saved the identifiant ("OUI" to the dialog): the form shows it
        assertEquals("ahmed.bensalah", ((TextView) login.findViewById(R.id.login_identifiant)).getText().toString());
        View button = login.findViewById(R.id.biometric);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Used only to idle the looper, so the biometric prompt is up before the shadow answers
        // it.
        current(login);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idleUntil("the dashboard", () -> shadowOf(login).peekNextStartedActivity() != null);
        // The field holds the password of the last successful login, not the refused one, and the
        // dashboard starts with it.
        assertEquals("Poste@2024", ((TextView) login.findViewById(R.id.login_password)).getText().toString());
        next(login, DashbordActivity.class);
    }
}
