/*
 * Robolectric tests of the Find My Vehicle screen shown after sign-in. Picking a vehicle number
 * fills in its location, and the Go button or a tap on that location opens MyVehicleOnMap with one
 * marker coloured by the vehicle's status. A vehicle with no position gets a fixed message, a
 * hidden Go button and a toast instead of the map.
 */
package com.evlevan.vts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.mg6.android.maps.extensions.Marker;

@RunWith(RobolectricTestRunner.class)
public class FindVehicleFragmentTest {

    /** Signs in (Find My Vehicle is the first screen) and chooses the vehicle from the autocomplete. */
    private static FindVehicleFragment choose(ActivityMain activity, String number) {
        FindVehicleFragment fragment = (FindVehicleFragment) Wait.shown(activity);
        // The numbers arrive after the fragment appears, so the test waits for all seven before
        // choosing one.
        Wait.until("vehicle numbers", () -> fragment.arradapt.getCount() == 7);
        AutoCompleteTextView ac = (AutoCompleteTextView) fragment.getView().findViewById(R.id.tv);
        ac.requestFocus();
        shadowOf(activity).setCurrentFocus(ac);
        ac.setText(number);
        // The listener gets position 0 and null views, so the fragment must work out the chosen
        // vehicle from the field's text.
        ac.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TextView location = (TextView) fragment.getView().findViewById(R.id.tvLocation);
        // The location arrives after the choice, so the helper polls until the label is no longer
        // empty.
        Wait.until("location", () -> location.getText().length() > 0);
        return fragment;
    }

    private static Marker vehicleOnMap(ActivityMain activity) {
        Wait.until("vehicle on map", () -> Wait.shown(activity) instanceof MyVehicleOnMap
                && ((MyVehicleOnMap) Wait.shown(activity)).googleMap.getMarkers().size() == 1);
        return ((MyVehicleOnMap) Wait.shown(activity)).googleMap.getMarkers().get(0);
    }

    @Test
    public void goOpensTheChosenVehicleOnTheMapInItsStatusColour() {
        ActivityMain activity = Wait.signInToMain();
        FindVehicleFragment fragment = choose(activity, "KA01AB1003");
        String location = ((TextView) fragment.getView().findViewById(R.id.tvLocation)).getText().toString();
        // The label must hold the place name followed by " at " and more text; only that prefix is
        // fixed.
        assertTrue(location, location.startsWith("East Depot Yard at "));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.btnGo).getVisibility());

        fragment.getView().findViewById(R.id.btnGo).performClick();
        Marker marker = vehicleOnMap(activity);
        assertEquals("East Depot Yard", marker.getTitle());
        // This vehicle's marker uses the red drawable, the next test's vehicle uses the orange
        // one, and the camera centres on the vehicle's latitude.
        assertEquals(R.drawable.marker_red, marker.getIcon().resourceId);
        assertEquals(12.96, ((MyVehicleOnMap) Wait.shown(activity)).googleMap.getCameraTarget().latitude, 1e-9);
    }

    @Test
    public void aTapOnTheLocationOpensTheVehicleOnTheMap() {
        ActivityMain activity = Wait.signInToMain();
        FindVehicleFragment fragment = choose(activity, "KA01AB1002");
        fragment.getView().findViewById(R.id.tvLocation).performClick();
        Marker marker = vehicleOnMap(activity);
        assertEquals("Lake View Junction", marker.getTitle());
        assertEquals(R.drawable.marker_orange, marker.getIcon().resourceId);

        MyVehicleOnMap onMap = (MyVehicleOnMap) Wait.shown(activity);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        Wait.until("find my vehicle", () -> Wait.shown(activity) instanceof FindVehicleFragment);
        // Leaving the map through the drawer's Find My Vehicle item must cancel the map's
        // live-tracking timer.
        assertTrue(Wait.cancelled(onMap.timerLiveTrack));
    }

    @Test
    public void aVehicleWithNoPositionHasNoLocation() {
        ActivityMain activity = Wait.signInToMain();
        FindVehicleFragment fragment = choose(activity, "KA05CD2007");
        // The message, spelling included, must match the fragment's text exactly; tapping the
        // label repeats it as a toast and keeps the screen unchanged.
        assertEquals("Sorry, No Location Avilable for this vehicle.",
                ((TextView) fragment.getView().findViewById(R.id.tvLocation)).getText().toString());
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.btnGo).getVisibility());
        fragment.getView().findViewById(R.id.tvLocation).performClick();
        assertEquals("Sorry, No Location Avilable for this vehicle.", ShadowToast.getTextOfLatestToast());
        assertTrue(Wait.shown(activity) instanceof FindVehicleFragment);
    }
}
