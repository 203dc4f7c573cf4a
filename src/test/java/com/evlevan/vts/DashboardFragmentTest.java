/*
 * Unit tests of DashboardFragment that build its view directly and hand it data, with no activity
 * and no network. They check the counts computed from a vehicle map and how the refresh task's
 * result handler treats a JSON body and a non-JSON one. setDashBoardData must return the vehicle
 * ids joined by commas, which the fragment keeps in sVehicleId for the next refresh.
 */
package com.evlevan.vts;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fragment's counting and its refresh's answer, given to it directly: its server address is not this machine's. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    /**
     * IOVALUE is left out when io is null, which the first test expects to count as ignition off;
     * CHECKPROPERTY names IN1, the key that the other vehicle's IOVALUE sets.
     */
    private static Map<String, String> vehicle(String id, String io) {
        Map<String, String> v = new HashMap<String, String>();
        v.put("VEHICLE_ID", id);
        if (io != null) {
            v.put("IOVALUE", io);
        }
        v.put("CHECKPROPERTY", "IN1");
        v.put("CONT_DATA_RECEIVED_TIME", "false");
        v.put("IDEL_STATUS", "false");
        return v;
    }

    /** Vehicle 7 with ignition on, then vehicle 9 with no IO values. */
    private static Map<String, Map<String, String>> twoVehicles() {
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
        map.put("0", vehicle("7", "IN1=1"));
        // Only the first entry carries counter, and the expected total of 2 matches both this
        // value and the number of entries.
        map.get("0").put("counter", "2");
        map.put("1", vehicle("9", null));
        return map;
    }

    @Test
    public void theCountsShowAndAVehicleWithoutIoValuesCountsAsIgnitionOff() {
        DashboardFragment fragment = new DashboardFragment();
        View view = fragment.onCreateView(LayoutInflater.from(RuntimeEnvironment.getApplication()), null, null);
        assertEquals("7,9", fragment.setDashBoardData(twoVehicles()));
        assertEquals("2", Wait.text(view, R.id.textView_dashboard_total));
        // Vehicle 7, with IN1=1, counts as running and vehicle 9, with no IO values, as stopped;
        // neither is idle, since both have IDEL_STATUS false.
        assertEquals("1", Wait.text(view, R.id.textView_dashboard_running));
        assertEquals("0", Wait.text(view, R.id.textView_dashboard_idle));
        assertEquals("1", Wait.text(view, R.id.textView_dashboard_stopped));
    }

    @Test
    public void aRefreshKeepsTheIdsForTheNextAndABodyThatIsNotJsonChangesNothing() throws Exception {
        DashboardFragment fragment = new DashboardFragment();
        View view = fragment.onCreateView(LayoutInflater.from(RuntimeEnvironment.getApplication()), null, null);
        DashboardFragment.RefreshDashboard refresh = fragment.new RefreshDashboard();
        refresh.httpClient = new DefaultHttpClient();
        refresh.onPostExecute(Wait.ok(new Gson().toJson(twoVehicles())));
        assertEquals("7,9", fragment.sVehicleId);

        DashboardFragment.RefreshDashboard failed = fragment.new RefreshDashboard();
        failed.httpClient = new DefaultHttpClient();
        // A body that is not JSON must keep both the shown total and the ids stored by the earlier
        // refresh.
        failed.onPostExecute(Wait.ok("Service Unavailable"));
        assertEquals("2", Wait.text(view, R.id.textView_dashboard_total));
        assertEquals("7,9", fragment.sVehicleId);
    }
}
