package tn.poste.myposte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import bankserver.BankServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the UI tests share: the stand-in server, waiting for Volley, reading dialogs, logging in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected BankServer server;

    @Before
    public void startServer() {
        server = BankServer.start();
        server.reset();
        startProviders();
        // a device has an ANDROID_ID, which the app sends as CodeTerminal
        android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3c9a7e21b04d68");
        // each test has its own cache dir, but FileProvider keeps the roots it first saw in a static cache
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What Android does at process start and Robolectric does not: start the manifest's Firebase init provider. */
    static void startProviders() {
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                app().getPackageName() + ".firebaseinitprovider");
    }

    /** Runs the main looper until the condition holds (Volley answers on it). */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the dialog shown last, or null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || dialog instanceof android.app.ProgressDialog || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for a shown dialog whose message contains that text. */
    protected static void waitForDialog(String text) {
        idleUntil("a dialog saying " + text, () -> dialogMessage() != null && dialogMessage().contains(text));
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, …) of the dialog shown last. */
    protected static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the TextView of that id under that view. */
    protected static String text(android.view.View parent, int id) {
        TextView view = parent.findViewById(id);
        org.junit.Assert.assertNotNull(view);
        return view.getText().toString();
    }

    /** The text of the TextView of that id in that fragment's screen. */
    protected static String text(Fragment fragment, int id) {
        return text(fragment.getView(), id);
    }

    /** The button showing that text under that view group, or null. */
    protected static android.widget.Button button(android.view.ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof android.widget.Button && ((android.widget.Button) child).getText().toString().equals(text)) return (android.widget.Button) child;
            if (child instanceof android.view.ViewGroup) {
                android.widget.Button found = button((android.view.ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the password into the password prompt shown last and confirms it. */
    protected static void password(String password) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(R.id.pass)).setText(password);
        prompt.findViewById(R.id.confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the given one started last, built and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " to start, got " + intent,
                intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The fragment shown in DashbordActivity's container. */
    protected static Fragment current(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Logs in through LoginActivity, answering the first-login dialog, and returns the dashboard. */
    protected DashbordActivity login(String identifiant, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_identifiant)).setText(identifiant);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.loginSubmit).performClick();
        idleUntil("the login answer", () -> shadowOf(login).peekNextStartedActivity() != null || dialogMessage() != null);
        if (shadowOf(login).peekNextStartedActivity() == null) clickDialog(DialogInterface.BUTTON_POSITIVE);
        return next(login, DashbordActivity.class);
    }

    /** Turns the device: Android makes the activity again, with its fragments; returns the new one. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T rotate(T activity) {
        Activity[] made = new Activity[1];
        android.app.Application.ActivityLifecycleCallbacks watch = new android.app.Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity created, android.os.Bundle state) { made[0] = created; }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle state) {}
            @Override public void onActivityDestroyed(Activity a) {}
        };
        ((android.app.Application) app()).registerActivityLifecycleCallbacks(watch);
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.Application) app()).unregisterActivityLifecycleCallbacks(watch);
        return (T) made[0];
    }

    /** Turns the device once send has made a request to that call, before the bank answers, and runs the looper until the answer is handed over. */
    protected void rotateBeforeTheAnswer(Activity activity, String call, Runnable send) {
        java.util.concurrent.atomic.AtomicBoolean answered = new java.util.concurrent.atomic.AtomicBoolean();
        com.android.volley.RequestQueue.RequestFinishedListener<Object> done = request -> answered.compareAndSet(false, request.getUrl().contains(call));
        com.android.volley.RequestQueue queue = LoginActivity.getRequestQueue(app());
        queue.addRequestFinishedListener(done);
        // the bank answers one call at a time, under its own lock
        synchronized (server) {
            send.run();
            rotate(activity);
        }
        idleUntil("the answer to " + call, answered::get);
        queue.removeRequestFinishedListener(done);
    }

    protected static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
