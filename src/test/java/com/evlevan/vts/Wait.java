package com.evlevan.vts;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: bounded waits on the main looper, and what the app and the stand-in server keep. */
final class Wait {
    private Wait() {
    }

    /** Idles the main looper until the condition holds, for at most 15 seconds. */
    static void until(String what, BooleanSupplier condition) {
        // The 15-second bound turns a stuck condition into a named failure instead of a hung test.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before each check, so until(what, () -> true) still runs one
            // pass of posted work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored. The loop then carries on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog was shown, or when the latest one has no message.
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static void untilDialog(String message) {
        until("dialog \"" + message + "\"", () -> message.equals(dialogMessage()));
    }

    static SharedPreferences prefs() {
        // The file name is the literal string "R.strings.storeIdPw". The tests read and write the
        // same values that the app checks.
        return RuntimeEnvironment.getApplication().getSharedPreferences("R.strings.storeIdPw", Context.MODE_PRIVATE);
    }

    static void signIn() {
        prefs().edit().putString("userName", "demo").putString("userPw", "demo123")
                .putString("userId", "101").putString("sTimeFormat", "24").commit();
    }

    /** Signs in as demo through the sign-in screen and starts ActivityMain as the sign-in does. */
    static ActivityMain signInToMain() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.editUsername)).setText("demo");
        ((EditText) login.findViewById(R.id.editPassword)).setText("demo123");
        login.findViewById(R.id.btnLogin).performClick();
        until("sign-in", login::isFinishing);
        // The started ActivityMain is only recorded, so it is built here from the recorded intent
        // to keep the extras the sign-in passed.
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
        // One idle pass lets work posted during setup, such as fragment commits, finish before the
        // test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The fragment that ActivityMain shows in its main frame. */
    static Fragment shown(ActivityMain activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main);
    }

    /** The text that the view under the root shows. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A 200 answer with the body, for a task's onPostExecute. */
    static BasicHttpResponse ok(String body) throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity(body, "UTF-8"));
        return response;
    }

    /** Whether the timer was cancelled: a cancelled Timer takes no more tasks. */
    static boolean cancelled(Timer timer) {
        try {
            // On a live timer the 60-second delay keeps the no-op task from running during a test.
            // On a cancelled timer, schedule throws at once.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /** The app's database helper is a process-wide single instance: each test starts with its own. */
    static void newDatabase() throws Exception {
        Field field = DatabaseHelper.class.getDeclaredField("mdbh");
        field.setAccessible(true);
        // Clearing the static field makes the next getInstance build a new helper. The field name
        // "mdbh" must match DatabaseHelper.
        field.set(null, null);
    }

    /** A map that the stand-in server publishes as a system property. */
    @SuppressWarnings("unchecked")
    static Map<String, String> server(String name) {
        // Null when no map was published under that name.
        return (Map<String, String>) System.getProperties().get("fleet.server." + name);
    }
}
