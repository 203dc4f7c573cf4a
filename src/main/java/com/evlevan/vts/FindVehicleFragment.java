/*
 * Lets the user pick a vehicle by its number and see where it was last reported. On creation, a
 * background request loads the user's vehicles into an autocomplete box and a number-to-ID table.
 * Choosing a suggestion looks up the ID and starts a second request, which fills the shared place,
 * coordinate, status and receive-time fields. Tapping the location text or the Go button reads
 * those fields, removes any live-tracking or playback map fragment, and swaps in a MyVehicleOnMap
 * fragment with the fields as arguments. Until the location request has filled the fields, Lat and
 * Long are empty, parsing fails inside the try and no map is shown.
 */
package com.evlevan.vts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindVehicleFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	AutoCompleteTextView ac;
	ArrayAdapter<String> arradapt;
	MyAdapter ad;
	/**
	 * List that backs arradapt; VehicleDetail appends each vehicle number to it.
	 */
	ArrayList<String> truck;
	/**
	 * Maps the vehicle number, which is the text shown in the suggestions, to the vehicle ID; a
	 * repeated number keeps the last ID seen.
	 */
	Hashtable htVehicleID;
	SharedPreferences spf = null;
	String userId = null;
	Button btngo, btnloadmap;
	TextView tvLocation;
	/**
	 * Last fetched location of the selected vehicle, kept as strings from the JSON response; empty
	 * until VehicleOnMap completes, and read by both click handlers.
	 */
	String vehicle_id = "", Lat = "", Long = "", place = "", Status = "",
			DataRecievTime = "";
	Fragment fragmentLiveTracking = null;
	Fragment fragmentMap = null;
	Fragment fragmentPlayback = null;
	Fragment fragmentFindVehicle = null;
	Fragment myvehicleonmap = null;
	FragmentTransaction fragmentTrasaction = null;
	FragmentManager fm = null;
	ViewGroup root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = (ViewGroup) inflater.inflate(R.layout.activity_find_vehicle,
				null);
		ad = new MyAdapter(getActivity());
		ac = (AutoCompleteTextView) root.findViewById(R.id.tv);
		tvLocation = (TextView) root.findViewById(R.id.tvLocation);
		btngo = (Button) root.findViewById(R.id.btnGo);

		truck = new ArrayList<String>();

		truck = new ArrayList<String>();
		htVehicleID = new Hashtable();
		arradapt = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, truck);
		ac.setAdapter(arradapt);
		// Suggestions appear only after four characters have been typed.
		ac.setThreshold(4);

		// Reads the stored user ID from the app's private preferences; if none was stored it is
		// null, and the list request then carries the text null.
		spf = getActivity().getApplicationContext().getSharedPreferences(
				"R.strings.storeIdPw", Context.MODE_PRIVATE);

		userId = spf.getString("userId", null);
		Log.d("sp..", "" + userId);

		// Starts the vehicle-list download; the results are applied on the UI thread in
		// VehicleDetail.onPostExecute.
		new VehicleDetail().execute("");

		// Picking a suggestion triggers the location fetch; tapping the location text opens the
		// map the same way the Go button does.
		ac.setOnItemClickListener(this);
		tvLocation.setOnClickListener(this);
		FindVehicleFragment fv = new FindVehicleFragment();
		Bundle b = new Bundle();
		b.putString("Lat", Lat);
		b.putString("Long", Long);
		b.putString("Status", Status);

		fv.setArguments(b);

		// Go Button Event
		btngo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					// If a playback map fragment is attached, it is removed in its own committed
					// transaction before the vehicle map is shown.
					if (getActivity().getSupportFragmentManager()
							.findFragmentById(R.id.playbackmap) != null) {
						fragmentMap = getActivity()
								.getSupportFragmentManager().findFragmentById(
										R.id.playbackmap);
						fragmentTrasaction = getActivity()
								.getSupportFragmentManager()
								.beginTransaction();
						fragmentTrasaction.remove(fragmentMap).commit();
						fragmentTrasaction = null;

						fragmentPlayback = new PlaybackFragment();
						fragmentTrasaction = getActivity()
								.getSupportFragmentManager()
								.beginTransaction();
						fragmentTrasaction.remove(fragmentPlayback).commit();
					}

					// Same removal for a fragment under R.id.map, which is the ID MyVehicleOnMap
					// looks up when it builds its map.
					if (getActivity().getSupportFragmentManager()
							.findFragmentById(R.id.map) != null) {
						fragmentMap = getActivity()
								.getSupportFragmentManager().findFragmentById(
										R.id.map);
						fragmentTrasaction = getActivity()
								.getSupportFragmentManager()
								.beginTransaction();
						fragmentTrasaction.remove(fragmentMap).commit();
						fragmentTrasaction = null;

						fragmentLiveTracking = new LiveTrackingFragment();
						fragmentTrasaction = getActivity()
								.getSupportFragmentManager()
								.beginTransaction();
						fragmentTrasaction.remove(fragmentLiveTracking)
								.commit();
					}

					fragmentLiveTracking = null;
					fragmentMap = null;
					fragmentPlayback = null;

					myvehicleonmap = null;
					// The check compares text: only the exact string 0.0 in both fields counts as
					// no position, so Lat "0.0" and Long "0.0" shows the toast and no map.
					if (Lat.equals("0.0") && Long.equals("0.0")) {

						Toast.makeText(getActivity(),
								"Sorry, No Location Avilable for this vehicle.",
								Toast.LENGTH_LONG).show();
					} else {
						myvehicleonmap = new MyVehicleOnMap();

						Bundle args = new Bundle();
						// Throws NumberFormatException while Lat is still empty (no location
						// fetched yet); the catch below swallows it and nothing is shown.
						double Lat1 = Double.parseDouble(Lat);
						args.putDouble("Lat", Lat1);

						double Lon1 = Double.parseDouble(Long);
						args.putDouble("Lon", Lon1);
						args.putString("Address", place);
						args.putString("Status", Status);
						args.putString("DataRecievTime", DataRecievTime);
						args.putString("vehicle_id", vehicle_id);

						myvehicleonmap.setArguments(args);

						fragmentTrasaction = getActivity()
								.getSupportFragmentManager()
								.beginTransaction();

						// Replaces the main container's content and records the change on the back
						// stack, so Back returns to this screen.
						fragmentTrasaction
								.replace(R.id.frameLayout_main, myvehicleonmap)
								.addToBackStack(null).commit();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		return root;
	}

	/**
	 * Hides the keyboard, maps the chosen number back to its ID and fetches that vehicle's latest
	 * location.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
				.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		String location = ac.getText().toString();

		// If the text is not a key, the ID becomes null and the request URL carries the text null.
		vehicle_id = (String) htVehicleID.get(location);

		new VehicleOnMap().execute("");

	}

	/**
	 * Fetches one vehicle's latest location behind a progress dialog, shows it in tvLocation, and
	 * hides Go when there is no position.
	 */
	public class VehicleOnMap extends AsyncTask<String, Integer, String> {
		ProgressDialog pd1;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd1.dismiss();
			// The endpoint returns a single object, and wrapping it in brackets lets it be read as
			// element 0 of an array. A null response becomes [null], so getJSONObject throws and
			// the previous values stay.
			String newResult = "[" + result + "]";
			try {
				JSONArray jsonarray = new JSONArray(newResult);
				JSONObject obj = jsonarray.getJSONObject(0);
				place = obj.getString("Location");
				Lat = obj.getString("Latitude");
				Long = obj.getString("Longitude");
				Status = obj.getString("Status");
				DataRecievTime = obj.getString("DataRecievTime");
				// Go is hidden when there is no position, so only the location text can still
				// start the map, and that path shows a toast instead.
				if (Lat.equals("0.0") && Long.equals("0.0")) {

					tvLocation
					.setText("Sorry, No Location Avilable for this vehicle.");
					root.findViewById(R.id.btnGo).setVisibility(View.INVISIBLE);
				} else {
					tvLocation.setText(place + " at " + DataRecievTime);
					root.findViewById(R.id.btnGo).setVisibility(View.VISIBLE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			pd1 = new ProgressDialog(getActivity());
			pd1.setTitle("Loading...");
			pd1.show();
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

	/**
	 * Does the same steps as the Go button: it removes any playback or live-tracking map, then
	 * opens MyVehicleOnMap with the fetched location, or shows a toast if that location is 0.0,
	 * 0.0.
	 */
	@Override
	public void onClick(View v) {

		try {

			if (getActivity().getSupportFragmentManager().findFragmentById(
					R.id.playbackmap) != null) {
				fragmentMap = getActivity().getSupportFragmentManager()
						.findFragmentById(R.id.playbackmap);
				fragmentTrasaction = getActivity().getSupportFragmentManager()
						.beginTransaction();
				fragmentTrasaction.remove(fragmentMap).commit();
				fragmentTrasaction = null;

				fragmentPlayback = new PlaybackFragment();
				fragmentTrasaction = getActivity().getSupportFragmentManager()
						.beginTransaction();
				fragmentTrasaction.remove(fragmentPlayback).commit();
			}

			if (getActivity().getSupportFragmentManager().findFragmentById(
					R.id.map) != null) {
				fragmentMap = getActivity().getSupportFragmentManager()
						.findFragmentById(R.id.map);
				fragmentTrasaction = getActivity().getSupportFragmentManager()
						.beginTransaction();
				fragmentTrasaction.remove(fragmentMap).commit();
				fragmentTrasaction = null;

				fragmentLiveTracking = new LiveTrackingFragment();
				fragmentTrasaction = getActivity().getSupportFragmentManager()
						.beginTransaction();
				fragmentTrasaction.remove(fragmentLiveTracking).commit();
			}

			fragmentLiveTracking = null;
			fragmentMap = null;
			fragmentPlayback = null;

			myvehicleonmap = null;
			if (Lat.equals("0.0") && Long.equals("0.0")) {

				Toast.makeText(getActivity(),
						"Sorry, No Location Avilable for this vehicle.", Toast.LENGTH_LONG)
						.show();
			} else {
				myvehicleonmap = new MyVehicleOnMap();

				Bundle args = new Bundle();
				// Same parse failure as in the Go handler when no location has been fetched yet.
				double Lat1 = Double.parseDouble(Lat);
				args.putDouble("Lat", Lat1);

				double Lon1 = Double.parseDouble(Long);
				args.putDouble("Lon", Lon1);
				args.putString("Address", place);
				args.putString("Status", Status);
				args.putString("DataRecievTime", DataRecievTime);
				args.putString("vehicle_id", vehicle_id);

				myvehicleonmap.setArguments(args);

				fragmentTrasaction = getActivity().getSupportFragmentManager()
						.beginTransaction();

				fragmentTrasaction
						.replace(R.id.frameLayout_main, myvehicleonmap)
						.addToBackStack(null).commit();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the vehicles for userId, behind a progress dialog, into the suggestion list and the
	 * number-to-ID table.
	 */
	public class VehicleDetail extends AsyncTask<String, Integer, String> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(getActivity());
			pd.setTitle("Loading...");

			pd.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			try {
				// Expects an array of objects with VEHICLE_ID and VEHICLE_NUMBER; if parsing fails
				// partway through, the entries already added are kept.
				JSONArray ja = new JSONArray(result);
				JSONObject obj2;
				for (int i = 0; i < ja.length(); i++) {
					obj2 = ja.getJSONObject(i);
					String id = obj2.getString("VEHICLE_ID");
					String name = obj2.getString("VEHICLE_NUMBER");

					// The number is both the table key and the suggestion text, which is how
					// onItemClick finds the ID from the chosen text.
					htVehicleID.put(name, id);
					truck.add(name);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected String doInBackground(String... params) {
			String URLString = "http://fleet-portal.example/jsp/android_FindVehicle.jsp?userId="
					+ userId;
			String data = GetWebSource.getData(URLString);
			return data;
		}

	}
}
