/*
 * Robolectric tests of the main screen after sign-in. They cover the dashboard's counts from the
 * server, the drawer and home button, the dashboard refresh timer, GCM registration and the logout
 * dialog. Most tests reach the screen through Wait.signInToMain and then poll until the background
 * work has landed.
 */
package com.evlevan.vts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Timer;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Before
    public void setUp() throws Exception {
        Wait.newDatabase();
    }

    private static String text(ActivityMain activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickDrawer(ActivityMain activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The position is passed as the id too, and a null view is enough to reach the drawer's
        // item-click listener.
        drawer.performItemClick(null, position, position);
        Wait.until("drawer item " + position, () -> true);
    }

    @Test
    public void dashboardCountsTheServersVehiclesAndATileOpensLiveTrackingForItsStatus() {
        ActivityMain activity = Wait.signInToMain();
        // The expected counts, 2 running, 1 idle, 1 stopped and 3 inactive, add up to the total of
        // 7.
        assertEquals("Total (7)", text(activity, R.id.textView_total_value));
        assertEquals("Running (2)", text(activity, R.id.textView_running_value));
        assertEquals("Idle (1)", text(activity, R.id.textView_idle_value));
        assertEquals("Stopped (1)", text(activity, R.id.textView_stopped_value));
        assertEquals("InActive (3)", text(activity, R.id.textView_inactive_value));
        // The counts are read from the activity, while the fragment expected on screen after
        // sign-in is Find My Vehicle.
        assertTrue(Wait.shown(activity) instanceof FindVehicleFragment);

        activity.findViewById(R.id.linearlayout_idle).performClick();
        Wait.until("live tracking", () -> Wait.shown(activity) instanceof LiveTrackingFragment);
        // The tile hands its status to LiveTrackingFragment as the Type argument.
        assertEquals("Idle", Wait.shown(activity).getArguments().getString("Type"));
        assertEquals("Live Tracking", activity.getActionBar().getTitle().toString());
    }

    @Test
    public void choosingTheDashboardAgainStopsTheRefreshThatRanBefore() {
        ActivityMain activity = Wait.signInToMain();
        // Each new refresh must cancel the timer started before it, first the one from onResume
        // and then the one from the first drawer click, so only the newest keeps running.
        Timer fromResume = activity.timer;
        clickDrawer(activity, 0);
        Timer fromDrawer = activity.timer;
        clickDrawer(activity, 0);
        assertTrue(Wait.cancelled(fromResume));
        assertTrue(Wait.cancelled(fromDrawer));
        assertFalse(Wait.cancelled(activity.timer));
    }

    @Test
    public void aBodyThatIsNotJsonLeavesTheCountsAsTheyWere() throws Exception {
        ActivityMain activity = Wait.signInToMain();
        ActivityMain.RefreshDashboard task = activity.new RefreshDashboard(activity);
        task.httpClient = new DefaultHttpClient();
        // A 200 response whose body is not JSON must leave the counts from sign-in untouched.
        task.onPostExecute(Wait.ok("Service Unavailable"));
        assertEquals("Total (7)", text(activity, R.id.textView_total_value));
    }

    @Test
    public void storedCredentialsRefreshTheDashboardFromTheServer() {
        Wait.signIn();
        // Starting ActivityMain directly, with the name and password as extras the way the login
        // screen passes them, must also fill the dashboard.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)
                .putExtra("userName", "demo").putExtra("userPw", "demo123");
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        Wait.until("dashboard", () -> text(activity, R.id.textView_total_value).equals("Total (7)"));
        assertEquals("InActive (3)", text(activity, R.id.textView_inactive_value));
    }

    @Test
    public void homeButtonOpensTheDrawerAndEachItemShowsItsScreen() {
        ActivityMain activity = Wait.signInToMain();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The drawer opens by animation, so each poll drives its scroll and advances the main
        // looper by 100 ms until it reports open.
        Wait.until("drawer open", () -> {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return drawer.isDrawerOpen(Gravity.START);
        });
        // Opening the drawer from home must not raise the logout dialog.
        assertNotEquals("Are you sure you want to logout ?", Wait.dialogMessage());

        // Drawer positions 1 to 4 are Live Tracking, Playback, Find My Vehicle and Logout;
        // position 0 is the dashboard.
        clickDrawer(activity, 1);
        Wait.until("live tracking", () -> Wait.shown(activity) instanceof LiveTrackingFragment);
        assertEquals("Live Tracking", activity.getActionBar().getTitle().toString());
        clickDrawer(activity, 2);
        Wait.until("playback", () -> Wait.shown(activity) instanceof PlaybackFragment);
        clickDrawer(activity, 3);
        Wait.until("find my vehicle", () -> Wait.shown(activity) instanceof FindVehicleFragment);
        clickDrawer(activity, 0);
        Wait.until("dashboard", () -> text(activity, R.id.textView_total_value).equals("Total (7)"));
        assertEquals("Dashboard", activity.getActionBar().getTitle().toString());

        clickDrawer(activity, 4);
        assertEquals("Are you sure you want to logout ?", Wait.dialogMessage());
        // Position 4 only asks; the activity stays until the dialog is answered.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startRegistersWithGcmAndStoresTheIdOnTheServer() {
        Wait.signInToMain();
        Wait.until("GCM id stored", () -> Wait.prefs().contains("GCMRegId"));
        // The registration id kept locally must be the one the server holds for user 101.
        assertEquals(Wait.prefs().getString("GCMRegId", null), Wait.server("gcm").get("101"));
    }

    /**
     * Shared body of the three logout tests: it adds one notification, opens the logout dialog
     * from the action_notification menu item or from drawer position 4, then confirms or cancels.
     */
    private void logout(boolean fromMenu, boolean confirm) {
        ActivityMain activity = Wait.signInToMain();
        // Waiting for the GCM id first gives a confirmed logout a server entry to remove, so the
        // later check that the entry disappears is meaningful.
        Wait.until("GCM id stored", () -> Wait.prefs().contains("GCMRegId"));
        DatabaseHelper.getInstance(activity).insertNotification("Vehicle KA01AB1001 started");
        if (fromMenu) {
            shadowOf(activity).clickMenuItem(R.id.action_notification);
        } else {
            clickDrawer(activity, 4);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to logout ?", Wait.dialogMessage());
        dialog.getButton(confirm ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        Wait.until("dialog to close", () -> !dialog.isShowing());
        if (confirm) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
            // Confirming must clear every preference and the stored notifications, drop the
            // server's GCM entry and return to the login screen.
            assertTrue(Wait.prefs().getAll().isEmpty());
            assertTrue(DatabaseHelper.getInstance(activity).selectRecord("0,20").isEmpty());
            Wait.until("GCM id dropped on the server", () -> !Wait.server("gcm").containsKey("101"));
        } else {
            // Cancelling keeps the session: the activity, the user name, the single notification
            // and the GCM entry all remain.
            assertFalse(activity.isFinishing());
            assertEquals("demo", Wait.prefs().getString("userName", null));
            assertEquals(1, DatabaseHelper.getInstance(activity).selectRecord("0,20").size());
            assertNotNull(Wait.server("gcm").get("101"));
        }
    }

    @Test
    public void logoutFromTheMenuConfirmedSignsOutEverywhere() {
        logout(true, true);
    }

    @Test
    public void logoutFromTheDrawerConfirmedSignsOutEverywhere() {
        logout(false, true);
    }

    @Test
    public void logoutCancelledKeepsEverything() {
        logout(true, false);
    }
}
