/*
 * Robolectric tests that drive the login screen through its widgets, the way a user would: typing
 * into the two fields and clicking login or reset. They check the dialog shown for missing input,
 * a rejected password, a server error and no network. They also check that a successful or
 * remembered sign-in finishes the screen and starts the main one.
 */
package com.evlevan.vts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resolving the launcher intent first makes the test fail if the manifest stops naming
     * ActivityLogin as the launch screen; setup() takes the activity through create, start and
     * resume.
     */
    private ActivityLogin launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivityLogin.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityLogin.class, launch).setup().get();
    }

    private void enter(ActivityLogin activity, String name, String password) {
        ((EditText) activity.findViewById(R.id.editUsername)).setText(name);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void launcherShowsTheFormAndAsksForWhatIsMissing() {
        ActivityLogin activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editUsername).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
        // The username is checked before the password, so with both empty only the username
        // message is expected.
        enter(activity, "", "");
        assertEquals("Please Enter Username", Wait.dialogMessage());
        enter(activity, "demo", "");
        assertEquals("Please Enter Password", Wait.dialogMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rightPasswordStoresTheUserAndOpensTheMainScreen() {
        ActivityLogin activity = launch();
        enter(activity, "demo", "demo123");
        // Login completes after the click returns, so the test polls until the activity finishes
        // instead of asserting at once.
        Wait.until("ActivityMain to start", () -> activity.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // The main screen is expected to receive the vehicles as a map keyed by position strings,
        // with the total stored under counter on the first entry.
        Map<String, Map<String, String>> map = (Map<String, Map<String, String>>) next.getSerializableExtra("MapObj");
        assertEquals("7", map.get("0").get("counter"));
        assertEquals("KA01AB1001", map.get("0").get("VEHICLE_NUMBER"));
        // A successful login must store the user id and time format from the server's reply
        // alongside the typed credentials.
        assertEquals("101", Wait.prefs().getString("userId", null));
        assertEquals("24", Wait.prefs().getString("sTimeFormat", null));
        assertEquals("demo", Wait.prefs().getString("userName", null));
        assertEquals("demo123", Wait.prefs().getString("userPw", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        ActivityLogin activity = launch();
        enter(activity, "demo", "wrong");
        Wait.untilDialog("Invalid Username or Password");
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(null, Wait.prefs().getString("userId", null));
    }

    @Test
    public void aServerErrorEnablesTheFormAgainWithAMessage() {
        ActivityLogin activity = launch();
        // Builds the login task as an inner-class instance and calls its hooks on the test thread,
        // so a 500 response can be fed in without any network.
        ActivityLogin.LoginConnection task = activity.new LoginConnection(activity);
        task.onPreExecute();
        // onPreExecute disables the form; the asserts below require onPostExecute to enable it
        // again and hide the progress bar on a failed response.
        assertFalse(activity.findViewById(R.id.btnLogin).isEnabled());
        task.onPostExecute(new BasicHttpResponse(HttpVersion.HTTP_1_1, 500, "Internal Server Error"));
        assertEquals("Problem retrieving data from TrackHub servers.", Wait.dialogMessage());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        assertTrue(activity.findViewById(R.id.editPassword).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar_Login).getVisibility());
    }

    @Test
    public void withoutNetworkTheConnectionMessageShows() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the expected dialog is the connection-failure message rather
        // than any reply from the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityLogin activity = launch();
        enter(activity, "demo", "demo123");
        assertEquals("Sorry, login Failed to reach TrackHub servers.Please check your network connection or try again later.",
                Wait.dialogMessage());
    }

    @Test
    public void storedCredentialsGoStraightToTheMainScreen() {
        // With credentials already stored, building the screen without the launcher intent is
        // enough for it to finish at once and pass the name and password on as extras.
        Wait.signIn();
        ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", next.getStringExtra("userName"));
        assertEquals("demo123", next.getStringExtra("userPw"));
    }

    @Test
    public void resetEmptiesBothFields() {
        ActivityLogin activity = launch();
        ((EditText) activity.findViewById(R.id.editUsername)).setText("demo");
        ((EditText) activity.findViewById(R.id.editPassword)).setText("secret");
        activity.findViewById(R.id.btnReset).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.editUsername)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.editPassword)).getText().toString());
    }
}
