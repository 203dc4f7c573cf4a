/*
 * Shows one vehicle on a map and keeps its marker current. It takes the starting position,
 * address, status and ID from its arguments and binds to the map fragment under R.id.map. While
 * the fragment is resumed, a timer re-fetches the vehicle's location every 30 seconds. Each fetch
 * replaces the shared fields, clears the map, and draws a marker coloured by status, centred at
 * zoom 12.5.
 */
package com.evlevan.vts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.MarkerOptions;
import pl.mg6.android.maps.extensions.SupportMapFragment;

public class MyVehicleOnMap extends Fragment {

	GoogleMap googleMap = null;
	ViewGroup root;
	Context context = null;

	Double Lat1 = null;
	Double Lon1 = null;
	String Address = null;
	String Status = null;
	Timer timerLiveTrack = null;
	String vehicle_id;
	TimerTask doAsynchronousTask = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Throws if the arguments bundle is absent, so the fragment must be created with
		// setArguments, as FindVehicleFragment does.
		Lat1 = this.getArguments().getDouble("Lat");
		Lon1 = this.getArguments().getDouble("Lon");
		Address = this.getArguments().getString("Address");
		Status = this.getArguments().getString("Status");
		vehicle_id = this.getArguments().getString("vehicle_id");
		root = (ViewGroup) inflater.inflate(R.layout.lay_my_vehicle_on_map,
				null);

		initilizeMap();

		return root;
	}

	private void initilizeMap() {
		try {
			Log.d("LiveTrackingFragment", "initilizeMap");
			// Binds only once; the call made after each fetch returns at once because googleMap is
			// kept.
			if (googleMap == null) {
				Log.d("LiveTrackingFragment", "initilizeMap");
				// Looks up the map fragment through this fragment's own manager, not a child
				// manager. Any failure is logged and leaves googleMap null, which onPostExecute
				// checks.
				SupportMapFragment sf = (SupportMapFragment) getFragmentManager()
						.findFragmentById(R.id.map);
				googleMap = sf.getExtendedMap();

				googleMap.setMyLocationEnabled(true);
				googleMap.setTrafficEnabled(true);

				googleMap.setIndoorEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception - initilizeMap", "" + e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refresh the vehicle position every 30 seconds
		timerLiveTrack = new Timer();
		doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				new VehicleOnMap().execute("");

			}
		};

		// The first run fires immediately and then every 30000 ms (30 s); at a fixed rate, delayed
		// runs are caught up back to back.
		timerLiveTrack.scheduleAtFixedRate(doAsynchronousTask, 0, 30000);

	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume schedules a new timer
		timerLiveTrack.cancel();
	}

	public class VehicleOnMap extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			// Same single-object wrapping as in FindVehicleFragment; a null response throws and
			// the map keeps its last marker.
			String newResult = "[" + result + "]";
			try {
				JSONArray jsonarray = new JSONArray(newResult);
				JSONObject obj = jsonarray.getJSONObject(0);
				Address = obj.getString("Location");
				// getDouble also accepts numeric strings, so coordinates sent as text still parse.
				Lat1 = obj.getDouble("Latitude");
				Lon1 = obj.getDouble("Longitude");
				Status = obj.getString("Status");

				initilizeMap();
				if (googleMap == null) {
					return;
				}
				// Clears the previous marker so only the latest position is shown.
				googleMap.clear();

				// Marker colour by status: RUNNING green, INACTIVE blue, STOP red, IDLE orange.
				// Any other status draws no marker, but the camera still moves.
				if (Status.equals("RUNNING")) {

					googleMap.addMarker(new MarkerOptions()
							.position(new LatLng(Lat1, Lon1))
							.title(Address)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.marker_green)));

				} else if (Status.equals("INACTIVE")) {

					googleMap.addMarker(new MarkerOptions()
							.position(new LatLng(Lat1, Lon1))
							.title(Address)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.marker_blue)));
				} else if (Status.equals("STOP")) {

					googleMap.addMarker(new MarkerOptions()
							.position(new LatLng(Lat1, Lon1))
							.title(Address)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.marker_red)));
				} else if (Status.equals("IDLE")) {

					googleMap.addMarker(new MarkerOptions()
							.position(new LatLng(Lat1, Lon1))
							.title(Address)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.marker_orange)));
				}

				// The animated zoom starts first, but moveCamera right after it sets zoom 12.5
				// centred on the vehicle.
				googleMap.animateCamera(CameraUpdateFactory.zoomIn());

				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(Lat1, Lon1), 12.5f));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			String URLString = "http://fleet-portal.example/jsp/android_VehicleLocation.jsp?vehicle_id="
					+ vehicle_id;
			String data = GetWebSource.getData(URLString);
			return data;
		}
	}
}
