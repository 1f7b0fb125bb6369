/*
 * Checks that the package's launcher entry resolves to LoginActivity, then drives the login form.
 * With only the identifiant filled, submitting raises the dialog that asks for both fields. A
 * complete but unknown pair is then refused by the bank.
 */
package tn.poste.myposte;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LoginActivityTest extends AppTest {

    @Test
    public void launcherOpensLoginFormAndAsksForBothFields() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // The query is limited to this package, so the first match is the activity the home screen
        // would start for this app.
        ResolveInfo info = app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(LoginActivity.class.getName(), info.activityInfo.name);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertNotNull(login.findViewById(R.id.login_password));
        ((TextView) login.findViewById(R.id.login_identifiant)).setText("ahmed.bensalah");
        // The password field is still empty at this point, which is what brings up the
        // missing-fields dialog rather than a call to the bank.
        login.findViewById(R.id.loginSubmit).performClick();
        waitForDialog("Veuillez saisir votre login et mot de passe");

        // an identifiant typed with a space reaches the bank as typed, and is refused as unknown
        ((TextView) login.findViewById(R.id.login_identifiant)).setText("ahmed bensalah");
        ((TextView) login.findViewById(R.id.login_password)).setText("Poste@2024");
        login.findViewById(R.id.loginSubmit).performClick();
        waitForDialog("Veuillez vérifier votre identifiant ou mot de passe");
    }
}
