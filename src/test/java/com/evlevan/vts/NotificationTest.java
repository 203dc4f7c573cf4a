/*
 * Robolectric tests of push notifications and the notification list screen. A push broadcast, sent
 * while sign-in values are in prefs, starts GcmIntentService, whose handling posts a system
 * notification and stores the text. The list screen is then tested for paging stored messages
 * newest first, load-more, refresh and confirmed delete-all. It is also tested for an on/off
 * checkbox that reports to the server and keeps the choice in prefs, and for home navigation.
 * setUp clears the database helper's singleton before each test, and open() waits for the options
 * menu's checkbox before any test touches it.
 */
package com.evlevan.vts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Sets DatabaseHelper's static instance field to null by reflection, so each test works
        // with its own helper rather than one left by an earlier test.
        Wait.newDatabase();
    }

    /**
     * Builds the broadcast a GCM push arrives as: the C2DM receive action, the app's package as
     * category, and the message under the "Notification" extra.
     */
    private static Intent push(String text) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.evlevan.vts").putExtra("Notification", text);
    }

    /**
     * Inserts "Message 1" up to "Message count" in that order, so with count 25 the newest row is
     * "Message 25"; a count of 0 inserts nothing.
     */
    private void store(int count) {
        for (int i = 1; i <= count; i++) {
            DatabaseHelper.getInstance(app).insertNotification("Message " + i);
        }
    }

    /**
     * setup runs create, start and resume. The menu is then invalidated and the test idles the
     * looper until actionviewCheckbox is non-null, because tests read the checkbox and click menu
     * items right after.
     */
    private static ActivityNotification open() {
        ActivityNotification activity = Robolectric.buildActivity(ActivityNotification.class).setup().get();
        activity.invalidateOptionsMenu();
        Wait.until("menu", () -> activity.actionviewCheckbox != null);
        return activity;
    }

    @Test
    public void aPushMessageIsPostedAndStored() {
        // Without these prefs a push starts no service, as withNoOneSignedInAPushStartsNothing
        // checks.
        Wait.signIn();
        app.sendBroadcast(push("Vehicle KA01AB1001 over speed"));
        // A condition that holds at once makes until idle the main looper exactly once, which
        // delivers the broadcast before the started service is read.
        Wait.until("service start", () -> true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        // The service's handling is driven by hand, calling onHandleIntent with the same intent,
        // so it runs synchronously on the test thread.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) needs at least one posted notification; its content intent must open
        // ActivityNotification.
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Vehicle KA01AB1001 over speed", shadowOf(posted).getContentText().toString());
        assertEquals(ActivityNotification.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Vehicle KA01AB1001 over speed", DatabaseHelper.getInstance(app).selectRecord("0,20").get("0"));
    }

    @Test
    public void withNoOneSignedInAPushStartsNothing() {
        app.sendBroadcast(push("Vehicle KA01AB1001 over speed"));
        // The same single idle delivers the broadcast, so the null below means no service was
        // started at all.
        Wait.until("broadcast", () -> true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theListPagesNewestFirstAndRefreshShowsNewOnes() {
        // 25 rows exceed one page of 20, so the first page runs from Message 25 down to Message 6
        // and a load-more footer is attached.
        store(25);
        ActivityNotification activity = open();
        ListView list = (ListView) activity.findViewById(R.id.notificationlistview);
        assertEquals(20, activity.adapter.getCount());
        assertEquals("Message 25", activity.adapter.getItem(0));
        assertEquals(1, list.getFooterViewsCount());

        // Load more appends the remaining five, Message 5 to Message 1, giving 25, and the footer
        // goes because nothing is left.
        activity.btnloadmore.performClick();
        assertEquals(25, activity.adapter.getCount());
        assertEquals("Message 1", activity.adapter.getItem(24));
        assertEquals(0, list.getFooterViewsCount());

        // Refresh starts again from one page: item 0 is the new Message 26 and the count falls
        // back from 25 to 20.
        DatabaseHelper.getInstance(app).insertNotification("Message 26");
        shadowOf(activity).clickMenuItem(R.id.action_notificationrefresh);
        assertEquals("Message 26", activity.adapter.getItem(0));
        assertEquals(20, activity.adapter.getCount());
    }

    @Test
    public void anEmptyStoreSaysSo() {
        // An empty store still shows one row holding the placeholder text, so getCount is 1 rather
        // than 0.
        ActivityNotification activity = open();
        assertEquals(1, activity.adapter.getCount());
        assertEquals("No New Notification", activity.adapter.getItem(0));
    }

    /**
     * Shared body of the two delete tests. It stores three messages, opens the delete action,
     * checks the confirmation text, presses the positive or negative button, then idles until the
     * dialog has closed.
     */
    private ActivityNotification delete(boolean confirm) {
        store(3);
        ActivityNotification activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_notificationdelete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete all notification ?", Wait.dialogMessage());
        dialog.getButton(confirm ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        Wait.until("dialog closed", () -> !dialog.isShowing());
        return activity;
    }

    @Test
    public void deleteConfirmedEmptiesTheList() {
        ActivityNotification activity = delete(true);
        ListView list = (ListView) activity.findViewById(R.id.notificationlistview);
        // After confirming, the adapter holds only the placeholder and the database returns no
        // rows.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("No New Notification", list.getAdapter().getItem(0));
        assertTrue(DatabaseHelper.getInstance(app).selectRecord("0,20").isEmpty());
    }

    @Test
    public void deleteCancelledKeepsTheList() {
        ActivityNotification activity = delete(false);
        // Cancelling leaves all three rows both in the list and in the database.
        assertEquals(3, ((ListView) activity.findViewById(R.id.notificationlistview)).getAdapter().getCount());
        assertEquals(3, DatabaseHelper.getInstance(app).selectRecord("0,20").size());
    }

    @Test
    public void theOnOffBoxTellsTheServerAndKeepsTheChoice() {
        Wait.signIn();
        ActivityNotification activity = open();
        // signIn writes no sOnOffNotification, and with no saved choice the box starts checked.
        assertTrue(activity.actionviewCheckbox.isChecked());
        activity.actionviewCheckbox.setChecked(false);
        // Unchecking reports the change. The test waits until the latest dialog reads
        // "Notification Off", then expects "N" both in prefs and in the server's notify map under
        // user id 101, set by signIn.
        Wait.untilDialog("Notification Off");
        assertEquals("N", Wait.prefs().getString("sOnOffNotification", null));
        assertEquals("N", Wait.server("notify").get("101"));

        // A freshly built screen reads the saved "N" and starts unchecked.
        ActivityNotification again = open();
        assertFalse(again.actionviewCheckbox.isChecked());
    }

    @Test
    public void withoutNetworkTheBoxTurnsBack() {
        Wait.signIn();
        ActivityNotification activity = open();
        // With no active network the change is refused at once: the message is already showing
        // without waiting, the box is checked again and no sOnOffNotification is written.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.actionviewCheckbox.setChecked(false);
        assertEquals("Sorry,Failed to reach RouteWorks servers.Please check your network connection or try again later.",
                Wait.dialogMessage());
        assertTrue(activity.actionviewCheckbox.isChecked());
        assertNull(Wait.prefs().getString("sOnOffNotification", null));
    }

    @Test
    public void homeOpensTheMainScreenAndCloses() {
        Wait.signIn();
        ActivityNotification activity = open();
        // android.R.id.home is expected to start ActivityMain and finish this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The main screen started without extras fills its dashboard on its own timer
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        // doAsynchronousTask is run once by hand so the test need not wait for the timer's period;
        // the total of 7 comes from the server's data.
        main.doAsynchronousTask.run();
        Wait.until("dashboard", () -> "Total (7)".equals(
                ((TextView) main.findViewById(R.id.textView_total_value)).getText().toString()));
    }
}
