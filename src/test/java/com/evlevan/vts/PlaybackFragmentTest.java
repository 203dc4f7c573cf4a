/*
 * Robolectric tests of the playback screen, reached from ActivityMain's drawer. open() signs in
 * through the login screen, picks drawer item 2 and opens the selectors from the action bar. It
 * then picks the first company and its branch until four vehicles are listed. Tests go on to
 * choose a vehicle and a period and press Done, then check the route polyline, stop markers,
 * playback controls, stop tooltips and date-time validation. Every wait goes through Wait.until,
 * which idles the main looper for at most 15 seconds. Expected times are built with day(offset),
 * so they follow the current date.
 */
package com.evlevan.vts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.mg6.android.maps.extensions.Marker;

@RunWith(RobolectricTestRunner.class)
public class PlaybackFragmentTest {

    /** Opens Playback from the drawer and its selectors, with the vehicles of the first company loaded. */
    private static PlaybackFragment open() {
        // A full sign-in through the login screen, since playback is reached from the main screen
        // of a signed-in user.
        ActivityMain activity = Wait.signInToMain();
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        // Drawer position 2 opens playback; the fragment change is not immediate, so the test
        // waits until the main frame holds a PlaybackFragment.
        Wait.until("playback", () -> Wait.shown(activity) instanceof PlaybackFragment);
        PlaybackFragment fragment = (PlaybackFragment) Wait.shown(activity);
        // action_spinner opens the selector panel, whose company list gets an adapter only once
        // the companies have been loaded.
        shadowOf(activity).clickMenuItem(R.id.action_spinner);
        Wait.until("companies", () -> fragment.Complistview.getAdapter() != null);
        // The buttons go company, branch, vehicle: each list follows the previous choice, and the
        // vehicle list must hold exactly four before it is shown.
        fragment.Compbutton.performClick();
        fragment.Complistview.performItemClick(null, 0, 0);
        fragment.Branchbutton.performClick();
        Wait.until("vehicles", () -> fragment.Vehlistview.getAdapter() != null && fragment.Vehlistview.getAdapter().getCount() == 4);
        fragment.Vehbutton.performClick();
        return fragment;
    }

    /**
     * Sends a down then an up at (0,0) at time 0, driving the view through touch dispatch rather
     * than performClick.
     */
    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Collects each marker's icon resource id in map order, so a test can compare the whole marker
     * list with expected drawables.
     */
    private static List<Integer> icons(PlaybackFragment fragment) {
        List<Integer> icons = new ArrayList<Integer>();
        for (Marker marker : fragment.googleMap.getMarkers()) {
            icons.add(marker.getIcon().resourceId);
        }
        return icons;
    }

    /**
     * Today moved by offset days, as dd-MM-yyyy, the date form the screen's texts start with; -1
     * gives yesterday.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
    }

    /** Chooses the first vehicle and yesterday, and waits for the route. */
    private static PlaybackFragment yesterday() {
        PlaybackFragment fragment = open();
        // Vehicle 0 and the relative day "yesterday"; the single polyline drawn after Done is
        // taken as the sign that the route has arrived.
        fragment.Vehlistview.performItemClick(null, 0, 0);
        fragment.radioGroup_Relativeday.check(R.id.radio_yesterday);
        fragment.Donebutton.performClick();
        Wait.until("route", () -> fragment.googleMap.getPolylines().size() == 1);
        return fragment;
    }

    @Test
    public void yesterdaysRouteShowsWithItsStopsAndPlays() {
        PlaybackFragment fragment = yesterday();
        // 13 route points and four markers in order: green start flag, two red stop markers,
        // finish flag.
        assertEquals(13, fragment.googleMap.getPolylines().get(0).getPoints().size());
        assertEquals(List.of(R.drawable.flag_green, R.drawable.red1, R.drawable.red2, R.drawable.flag_finish), icons(fragment));
        assertEquals(View.VISIBLE, fragment.relativeButtonPanel.getVisibility());

        ImageView play = fragment.imagePlayButton;
        TextView dateTime = fragment.tvDateTime;
        // Starting play turns the tag to "pause"; the first step shows yesterday 08:00 at speed 0
        // and adds a fifth marker.
        touch(play);
        assertEquals("pause", play.getTag());
        Wait.until("first point", () -> dateTime.getText().toString().startsWith(day(-1) + " 08:00 Speed - 0"));
        assertEquals(5, fragment.googleMap.getMarkers().size());
        // Pausing turns the tag back to "play". One idle lets steps already queued run, then the
        // text is sampled. Because until keeps idling the looper for half a second, any step still
        // being posted would change the text, so equality shows playback stopped.
        touch(play);
        assertEquals("play", play.getTag());
        Wait.until("steps already posted", () -> true);
        String paused = dateTime.getText().toString();
        long later = System.currentTimeMillis() + 500;
        Wait.until("half a second", () -> System.currentTimeMillis() > later);
        assertEquals(paused, dateTime.getText().toString());

        // Resuming plays to the end: the tag returns to "play", the text resets to the "Date Time
        // - Speed" label and bPlayAgain is set.
        touch(play);
        Wait.until("end of the route", () -> "play".equals(play.getTag()));
        assertEquals("Date Time - Speed", dateTime.getText().toString());
        assertTrue(fragment.bPlayAgain);
    }

    @Test
    public void aTapOnAStopShowsItsTooltip() {
        PlaybackFragment fragment = yesterday();
        // Index 1 is the first stop after the start flag, the red1 marker in the order checked
        // above.
        Marker stop = fragment.googleMap.getMarkers().get(1);
        fragment.googleMap.tap(stop);
        // The tooltip is not ready at the tap, hence the wait until the info window holds the
        // location field.
        Wait.until("tooltip", () -> stop.getInfoWindow() != null
                && stop.getInfoWindow().findViewById(R.id.textView_vehicleloc) != null);
        View tooltip = stop.getInfoWindow();
        // Arrival 08:40 at City Market and departure 09:30, so the stand lasts 50 minutes, shown
        // as 00:50; battery reads 92%.
        assertEquals(day(-1) + " 08:40-City Market", ((TextView) tooltip.findViewById(R.id.textView_vehicleloc)).getText().toString());
        assertEquals(day(-1) + " 09:30", ((TextView) tooltip.findViewById(R.id.textView_StartedAt)).getText().toString());
        assertEquals("00:50", ((TextView) tooltip.findViewById(R.id.textView_parkduration)).getText().toString());
        assertEquals("92%", ((TextView) tooltip.findViewById(R.id.textView_batteryValue)).getText().toString());
        assertEquals(View.VISIBLE, tooltip.findViewById(R.id.linearlayout_MarkerImage).getVisibility());
    }

    @Test
    public void aFailedSelectorRequestEnablesTheSelectorsAgain() {
        // Same path as open() up to the fragment, but userId is set to "999" before the selectors
        // are requested. The test expects that request to fail, after which Done and the company
        // button must be enabled again and the panel's progress bar invisible.
        ActivityMain activity = Wait.signInToMain();
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        Wait.until("playback", () -> Wait.shown(activity) instanceof PlaybackFragment);
        PlaybackFragment fragment = (PlaybackFragment) Wait.shown(activity);
        Wait.prefs().edit().putString("userId", "999").commit();
        shadowOf(activity).clickMenuItem(R.id.action_spinner);
        Wait.until("selectors enabled", () -> fragment.Donebutton.isEnabled());
        assertTrue(fragment.Compbutton.isEnabled());
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.progressBar_Droppanel).getVisibility());
    }

    @Test
    public void doneWithoutAVehicleAsksForOne() {
        // Done with no vehicle picked shows the prompt at once, without any wait.
        PlaybackFragment fragment = open();
        fragment.Donebutton.performClick();
        assertEquals("Please select a vehicle", Wait.dialogMessage());
    }

    @Test
    public void aPeriodWithNoPositionLeavesTheMapEmpty() {
        PlaybackFragment fragment = open();
        fragment.Vehlistview.performItemClick(null, 0, 0);
        // For this day the answer carries "NO_DATA" under LATLON. Waiting for mapAllData to be
        // non-null makes sure the answer was handled before checking that nothing was drawn.
        fragment.radioGroup_Relativeday.check(R.id.radio_yesterday_1);
        fragment.Donebutton.performClick();
        Wait.until("the request", () -> fragment.mapAllData != null);
        assertEquals("NO_DATA", fragment.mapAllData.get("LATLON"));
        assertTrue(fragment.googleMap.getMarkers().isEmpty());
        assertTrue(fragment.googleMap.getPolylines().isEmpty());
    }

    /**
     * Clicks the button and returns the latest dialog Robolectric recorded, which is the one the
     * click opened.
     */
    private static Dialog dateTimeDialog(Button button) {
        button.performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static DatePicker datePicker(Dialog dialog) {
        // The DatePicker is the first child of the dialog's DateTimePicker view.
        return (DatePicker) ((DateTimePicker) dialog.findViewById(R.id.DateTimePicker)).getChildAt(0);
    }

    @Test
    public void aFixedPeriodIsSetThroughTheDateTimeDialogAndItsEndMustFollowItsStart() {
        PlaybackFragment fragment = open();
        RadioGroup type = (RadioGroup) fragment.getView().findViewById(R.id.radioGroup_Datetype);
        // The fixed type shows the start and end date-time buttons.
        type.check(R.id.radio_fix);
        assertEquals(View.VISIBLE, fragment.linlayStartDateTime.getVisibility());
        String today = day(0), yesterday = day(-1);

        Dialog start = dateTimeDialog(fragment.bStartDateTime);
        // Reset overrides the 1 January 2020 date chosen just before, so after Set the start reads
        // today 00:00 and the end still starts with today.
        datePicker(start).updateDate(2020, 0, 1);
        start.findViewById(R.id.ResetDateTime).performClick();
        start.findViewById(R.id.SetDateTime).performClick();
        assertEquals(today + " 00:00", fragment.bStartDateTime.getText().toString());
        assertTrue(fragment.bEndDateTime.getText().toString().startsWith(today + " "));

        String end = fragment.bEndDateTime.getText().toString();
        Dialog cancelled = dateTimeDialog(fragment.bEndDateTime);
        datePicker(cancelled).updateDate(2020, 0, 1);
        // Cancel discards the 2020 date, and the end text stays as it was.
        cancelled.findViewById(R.id.CancelDateTimeDialog).performClick();
        assertEquals(end, fragment.bEndDateTime.getText().toString());

        Dialog endDialog = dateTimeDialog(fragment.bEndDateTime);
        // Calendar.MONTH is zero-based like the month argument of updateDate, so yesterday's
        // fields pass straight through.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        datePicker(endDialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        endDialog.findViewById(R.id.SetDateTime).performClick();
        assertTrue(fragment.bEndDateTime.getText().toString().startsWith(yesterday + " "));

        // Start today 00:00 and end yesterday put the end before the start, so Done shows the
        // ordering message.
        fragment.Vehlistview.performItemClick(null, 0, 0);
        fragment.Donebutton.performClick();
        assertEquals("End Date Time must be greater than Start Date Time", Wait.dialogMessage());
    }
}
