/*
 * Robolectric tests of the live-tracking map, opened from a dashboard status tile after sign-in.
 * Markers are told apart by their title, a comma-separated string whose first field is the vehicle
 * id and third the status, and by one pixel of the icon bitmap. The tests cover which vehicles
 * each tile shows, the map-type spinner, the company, branch and vehicle selectors, a failed
 * selector request and the marker tooltips.
 */
package com.evlevan.vts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;

/**
 * Native graphics mode makes the icon bitmaps hold real pixels, which the colour check in markers
 * reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTrackingFragmentTest {

    private static LiveTrackingFragment open(ActivityMain activity, int tile) {
        activity.findViewById(tile).performClick();
        Wait.until("live tracking", () -> Wait.shown(activity) instanceof LiveTrackingFragment);
        return (LiveTrackingFragment) Wait.shown(activity);
    }

    /** Vehicle number to its status (the third field of the marker's title) and the colour of its icon. */
    private static Map<String, String> markers(GoogleMap map) {
        Map<String, String> found = new HashMap<String, String>();
        for (Marker marker : map.getMarkers()) {
            String id = marker.getTitle().split(",")[0];
            // One pixel at (66, 16) stands for the icon's colour; any colour other than the four
            // status colours maps to "?", so a wrong colour shows up in the failed assertion.
            int color = marker.getIcon().bitmap.getPixel(66, 16);
            String name = color == Color.parseColor("#2E7D32") ? "green" : color == Color.parseColor("#EF6C00") ? "orange"
                    : color == Color.parseColor("#C62828") ? "red" : color == Color.parseColor("#1565C0") ? "blue" : "?";
            // An entry reads, for example, 1003 to "Stopped red"; if two markers share an id, only
            // the last one is kept.
            found.put(id, marker.getTitle().split(",")[2] + " " + name);
        }
        return found;
    }

    @Test
    public void totalShowsEveryVehicleWithItsStatusAndTheMapTypeFollowsTheSpinner() {
        ActivityMain activity = Wait.signInToMain();
        LiveTrackingFragment fragment = open(activity, R.id.linearlayout_total);
        Wait.until("7 markers", () -> fragment.googleMap.getMarkers().size() == 7);
        Map<String, String> found = markers(fragment.googleMap);
        // The seven vehicles split into two running, one idle, one stopped and three inactive,
        // matching the dashboard counts.
        assertEquals("Running green", found.get("1001"));
        assertEquals("Idle orange", found.get("1002"));
        assertEquals("Stopped red", found.get("1003"));
        assertEquals("InActive blue", found.get("1004"));
        assertEquals("Running green", found.get("1005"));
        assertEquals("InActive blue", found.get("1006"));
        assertEquals("InActive blue", found.get("1007"));

        Spinner spinner = (Spinner) fragment.getView().findViewById(R.id.spinnerMapType);
        // Spinner positions 1 and 3 give satellite and terrain; the map changes only after the
        // selection event is handled, which is why the test waits.
        spinner.setSelection(1);
        Wait.until("satellite", () -> fragment.googleMap.getMapType() == com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE);
        spinner.setSelection(3);
        Wait.until("terrain", () -> fragment.googleMap.getMapType() == com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN);
    }

    @Test
    public void aStatusTileShowsOnlyItsVehicles() {
        ActivityMain activity = Wait.signInToMain();
        LiveTrackingFragment fragment = open(activity, R.id.linearlayout_stopped);
        Wait.until("1 marker", () -> fragment.googleMap.getMarkers().size() == 1);
        assertEquals("{1003=Stopped red}", markers(fragment.googleMap).toString());
    }

    @Test
    public void selectorsNarrowTheMapToTheChosenVehiclesOrBranch() {
        ActivityMain activity = Wait.signInToMain();
        LiveTrackingFragment fragment = open(activity, R.id.linearlayout_total);
        Wait.until("7 markers", () -> fragment.googleMap.getMarkers().size() == 7);
        View root = fragment.getView();
        ListView companies = (ListView) root.findViewById(R.id.Complistview);
        ListView branches = (ListView) root.findViewById(R.id.Branchlistview);
        ListView vehicles = (ListView) root.findViewById(R.id.Vehlistview);

        // The action_spinner item opens the selector panel and must not raise the logout dialog
        // that action_notification raises.
        shadowOf(activity).clickMenuItem(R.id.action_spinner);
        assertEquals(View.VISIBLE, root.findViewById(R.id.dropdown_panel).getVisibility());
        assertNotEquals("Are you sure you want to logout ?", Wait.dialogMessage());
        // Company names load after the panel opens, and two are expected.
        Wait.until("companies", () -> companies.getAdapter() != null && companies.getAdapter().getCount() == 2);
        assertEquals("Northwind Logistics", companies.getAdapter().getItem(0));

        // Each list's button is pressed before its items are clicked; choosing the first company
        // loads its two branches and fills the vehicle list with its four vehicles.
        root.findViewById(R.id.Compbutton).performClick();
        companies.performItemClick(null, 0, 0);
        root.findViewById(R.id.Branchbutton).performClick();
        Wait.until("branches of the company", () -> branches.getAdapter() != null && branches.getAdapter().getCount() == 2);
        assertEquals("East Depot", branches.getAdapter().getItem(1));
        assertEquals(4, vehicles.getAdapter().getCount());

        root.findViewById(R.id.Vehbutton).performClick();
        // Clicking positions 0 and 2 picks two vehicles, and Done hides the panel and redraws the
        // map with only those two.
        vehicles.performItemClick(null, 0, 0);
        vehicles.performItemClick(null, 2, 2);
        root.findViewById(R.id.Donebutton).performClick();
        assertEquals(View.INVISIBLE, root.findViewById(R.id.dropdown_panel).getVisibility());
        Wait.until("2 markers", () -> fragment.googleMap.getMarkers().size() == 2);
        assertEquals("{1001=Running green, 1003=Stopped red}", new TreeMap<>(markers(fragment.googleMap)).toString());

        // then a branch: its vehicles refill the vehicle list, and the map follows the branch, also after a pause
        shadowOf(activity).clickMenuItem(R.id.action_spinner);
        root.findViewById(R.id.Branchbutton).performClick();
        // Choosing the second branch, East Depot, replaces the vehicle list with its two vehicles;
        // with no vehicle picked this time, Done shows the whole branch.
        branches.performItemClick(null, 1, 1);
        root.findViewById(R.id.Vehbutton).performClick();
        Wait.until("vehicles of East Depot", () -> vehicles.getAdapter().getCount() == 2);
        root.findViewById(R.id.Donebutton).performClick();
        String eastDepot = "{1003=Stopped red, 1004=InActive blue}";
        Wait.until("East Depot's vehicles", () -> eastDepot.equals(new TreeMap<>(markers(fragment.googleMap)).toString()));
        // Clearing the map before pause and resume means any markers seen afterwards come from the
        // redraw on resume, which must still apply the branch filter.
        fragment.googleMap.clear();
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        Wait.until("East Depot's vehicles again", () -> eastDepot.equals(new TreeMap<>(markers(fragment.googleMap)).toString()));
    }

    @Test
    public void aFailedSelectorRequestEnablesTheSelectorsAgain() {
        ActivityMain activity = Wait.signInToMain();
        LiveTrackingFragment fragment = open(activity, R.id.linearlayout_total);
        // Storing a user id the server does not know makes the selector request fail; the panel's
        // buttons must end up enabled and its progress bar hidden.
        Wait.prefs().edit().putString("userId", "999").commit();
        shadowOf(activity).clickMenuItem(R.id.action_spinner);
        Wait.until("selectors enabled", () -> fragment.getView().findViewById(R.id.Donebutton).isEnabled());
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.progressBar_Droppanel).getVisibility());
        assertTrue(fragment.getView().findViewById(R.id.Compbutton).isEnabled());
    }

    /** Taps the marker at the index, which must be the vehicle's, and waits for its tooltip. */
    private static View tooltip(LiveTrackingFragment fragment, int index, String vehicleId) {
        Marker marker = fragment.googleMap.getMarkers().get(index);
        assertTrue(marker.getTitle().startsWith(vehicleId + ","));
        fragment.googleMap.tap(marker);
        Wait.until("tooltip", () -> marker.getInfoWindow() != null
                && marker.getInfoWindow().findViewById(R.id.textView_vehiclename) != null);
        return marker.getInfoWindow();
    }

    @Test
    public void aTapOnAMarkerShowsItsTooltip() {
        ActivityMain activity = Wait.signInToMain();
        LiveTrackingFragment fragment = open(activity, R.id.linearlayout_running);
        Wait.until("2 markers", () -> fragment.googleMap.getMarkers().size() == 2);
        View tooltip = tooltip(fragment, 0, "1001");
        // The name is followed by " - " and an empty part, and the speed row is visible for this
        // running vehicle.
        assertEquals("KA01AB1001 - ", Wait.text(tooltip, R.id.textView_vehiclename));
        assertEquals("Ravi Kumar", Wait.text(tooltip, R.id.textView_employeeinfo));
        assertEquals("City Market", Wait.text(tooltip, R.id.textView_vehicleloc));
        assertEquals(View.VISIBLE, tooltip.findViewById(R.id.linearlayout_speed_meter).getVisibility());
        assertEquals("42", Wait.text(tooltip, R.id.textView_speed_meter));
        assertEquals("44", Wait.text(tooltip, R.id.textView_fuel));

        // KA05CD2005's place is named by the device's geocoder, which finds no address here: the time stands in
        View noAddress = tooltip(fragment, 1, "1005");
        // With no address found, the location field falls back to a date of the form dd-MM-yyyy
        // followed by more text, while the latitude and speed still come from the vehicle's
        // record.
        assertTrue(Wait.text(noAddress, R.id.textView_vehicleloc).matches("\\d\\d-\\d\\d-\\d{4} .*"));
        assertEquals("12.94", Wait.text(noAddress, R.id.textView_latval));
        assertEquals("50", Wait.text(noAddress, R.id.textView_speed_meter));
    }
}
