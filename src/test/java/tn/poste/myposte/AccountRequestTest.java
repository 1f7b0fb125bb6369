package tn.poste.myposte;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import fragments.CompteFragment;
import fragments.ImporterCompte;
import fragments.InfoImporterMesComptesFragment;
import fragments.ListeImporterCompte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Importing accounts, opening an account with an appointment, and following both. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountRequestTest extends AppTest {

    @Test
    public void importAnAccountWithItsProofAndSelfie() throws Exception {
        openAccountsMenu("ahmed.bensalah", "Poste@2024");
        click(R.id.importer);
        assertTrue(current(dashboard) instanceof InfoImporterMesComptesFragment);
        // identity from the profile, locked
        idleUntil("the profile", () -> text(R.id.nom).equals("BEN SALAH"));
        assertEquals("08765432", text(R.id.identite));
        assertTrue(!find(R.id.identite).isEnabled());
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
        click(R.id.save);
        waitForDialog(app().getString(R.string.importer));

        JSONArray importations = server.subscriber("100001").getJSONArray("importations");
        JSONObject sent = importations.getJSONObject(importations.length() - 1);
        assertEquals("17001000007770001234", sent.getString("compte"));
        assertEquals("CCP", sent.getString("typecompte"));
        assertEquals("08765432", sent.getString("cin"));
        assertEquals("ENCOURS", sent.getString("etat"));
        // recto, verso, proof and selfie, under the names the request gives (the minute may have turned between)
        assertEquals(4, server.documents.size());
        for (String slot : new String[] {"doc1", "doc2", "doc4", "doc5"}) {
            String name = sent.getString(slot);
            assertTrue(name, server.documents.keySet().stream().anyMatch(k ->
                    k.startsWith("100001") && k.endsWith(name.charAt(name.length() - 1) + ".jpeg")));
        }
        Bitmap proof = document("4.jpeg");
        assertEquals(80, proof.getWidth());
        assertEquals(50, proof.getHeight());

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(dashboard) instanceof CompteFragment);
    }

    // ---- helpers

    private DashbordActivity dashboard;

    /** Logs in and opens the accounts menu from the home tile. */
    private void openAccountsMenu(String login, String password) {
        dashboard = login(login, password);
        // the camera's photo comes back through the app's file provider, which Robolectric does not start by itself
        Robolectric.buildContentProvider(GenericFileProvider.class).create(app().getPackageManager()
                .resolveContentProvider(app().getPackageName() + ".fileprovider", PackageManager.GET_META_DATA));
        dashboard.findViewById(R.id.mes_comptes_id).performClick();
        assertTrue(current(dashboard) instanceof CompteFragment);
    }

    /** Runs the main looper, clock included (layout passes and short delays). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A view of the screen shown (the screens under it stay in the container). */
    private View find(int id) {
        View view = current(dashboard).requireView().findViewById(id);
        assertNotNull(view);
        return view;
    }

    private void click(int id) {
        idle();
        find(id).performClick();
        idle();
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
            if (spinner.getAdapter().getItem(i).toString().equals(entry)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(entry + " is not offered");
    }

    /** Clicks a button that opens the gallery and answers with a picture of that size and colour. */
    private void pick(int button, int width, int height, int colour) throws Exception {
        click(button);
        ShadowActivity.IntentForResult request = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        File file = new File(app().getCacheDir(), "picked-" + button + ".png");
        write(file, width, height, colour);
        shadowOf(dashboard).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** Clicks the selfie button, confirms the note, and lets the camera write its photo where it was asked to. */
    private void selfie(int button, String cacheFile) throws Exception {
        click(button);
        Dialog note = ShadowDialog.getLatestDialog();
        note.findViewById(R.id.confirm_btn).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        assertNotNull(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        write(new File(app().getCacheDir(), cacheFile), 48, 64, Color.YELLOW);
        shadowOf(dashboard).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
    }

    private static void write(File file, int width, int height, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The uploaded document whose name ends so, as an image. */
    private Bitmap document(String ending) {
        byte[] bytes = server.documents.entrySet().stream().filter(e -> e.getKey().endsWith(ending))
                .findFirst().orElseThrow(AssertionError::new).getValue();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
