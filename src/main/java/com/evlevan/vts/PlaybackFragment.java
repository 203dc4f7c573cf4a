/*
 * Lets the user choose a company, branch and vehicle plus a time range, downloads that vehicle's
 * recorded track over HTTP and replays it on a map. Three AsyncTask inner classes do the POST
 * requests. GetDropdownValues fills the selector lists and wires their buttons, GetPlaybackData
 * loads the track into mapAllData and passes it to setPlaybackData, and GetToolTip fetches details
 * for a tapped stop marker. setPlaybackData draws the route and stop markers; a Timer whose ticks
 * are posted through a main-thread Handler then moves a vehicle marker along latlng, with iTemp as
 * the shared cursor. Which lists a response refills depends on flags that list taps set and that
 * the Branch, Vehicle and Done handlers read, so results follow the order in which the user taps.
 */
package com.evlevan.vts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.MarkerOptions;
import pl.mg6.android.maps.extensions.PolylineOptions;
import pl.mg6.android.maps.extensions.SupportMapFragment;

/**
 * Fragment with a selector panel, a map and a play button. Nearly all state lives in
 * package-private fields shared by the inner AsyncTask classes and the listeners they install.
 */
public class PlaybackFragment extends Fragment {
	/**
	 * Set by initilizeMap and stays null if the map fragment lookup fails. Only the map-type
	 * spinner checks for null; setPlaybackData and GetToolTip use it directly.
	 */
	GoogleMap googleMap = null;
	LinearLayout linlayStartDateTime, linlayEndDateTime, linlayRelativeday;
	Button bStartDateTime, bEndDateTime;
	Animation animDropPanel = null, animCloseDropPanel = null;
	RelativeLayout relativeDropPanel = null, relativeButtonPanel = null,
			relativeSpinnerPanel = null;
	/**
	 * bCompdata is true until the first showSelectors call. bFillCompDropFlag,
	 * bFillBranchVehDropFlag and bFillVehDropFlag tell setDropdowndata which lists to rebuild from
	 * the next response, and tell the Branch and Vehicle buttons which request to send.
	 */
	boolean bCompdata=true,bFillCompDropFlag = false, bFillBranchVehDropFlag = false,
			bFillVehDropFlag = false, bSetVehiclesFromCompDrop = false, bSetVehiclesFromBranchDrop = false,
			bSetVehiclesFromVehDrop = false;

	RadioGroup radioGroupDatetype = null, radioGroup_Relativeday = null;
	/**
	 * Preferences holding userId, which is sent with every request. Because it is concatenated as
	 * "" + value, a missing key is sent as the text "null".
	 */
	SharedPreferences spf = null;
	ListView Complistview = null, Branchlistview = null,
			Vehlistview = null;
	Button Compbutton = null, Branchbutton = null, Vehbutton = null, Donebutton = null;
	ProgressBar progDroppanel = null;

	/**
	 * sCompId and sBranchId hold comma-joined ids built from checked list rows, e.g. "12,19", and
	 * are cleared on each dropdown response. The sDate* fields hold the current month, day, hour
	 * and minute as two-digit strings, refreshed whenever the date dialog's Set button runs.
	 */
	String sCompId = null, sBranchId = null;
	String sVehId = null, sDateMonth = null, sDateDay = null, sDateHour = null,sDateMinute=null ;

	/**
	 * Each map goes from a row position as a string ("0", "1", ...) to an "id,name" value from the
	 * last response. Row i is looked up with get(i + ""), so each map must stay in step with the
	 * adapter shown in its list.
	 */
	Map<String, String> mapComp = null, mapBranch = null, mapVeh = null;

	ArrayAdapter<String> adapterComp = null;

	ImageView imagePlayButton = null;
	ImageView imageStopPoint = null;
	AlertDialog alertdialog = null;
	LayoutInflater inflater = null;
	/**
	 * Tooltip view most recently inflated by an info-window adapter. setTooltip and
	 * setTooltipPowerPort find their child views in it, so it has to be assigned before either
	 * runs.
	 */
	View v = null;

	/**
	 * latlng holds every track point in server order. latlngStop holds only the midpoint stops
	 * from non-PowerPort data, and playback uses it to swap to the stopped-vehicle icon.
	 */
	List<LatLng> latlng = null, latlngStop = null;
	/**
	 * Marker drawn by the current playback step; each tick removes it before adding the next one.
	 */
	Marker markerVehicle = null;
	/**
	 * Timer and task of the running playback. They are replaced on every play press and cancelled
	 * on pause, at the last point and in onDestroyView.
	 */
	Timer timerAddMarker = null;
	TimerTask doAsynchronousTask = null;

	/**
	 * Index of the next track point to draw. It survives a pause so play resumes where it stopped,
	 * and it resets to 0 on new data or when bPlayAgain is set.
	 */
	int iTemp = 0;
	/**
	 * alDateTime and alSpeed run parallel to latlng: entry i holds the formatted time and the
	 * speed text for point i.
	 */
	ArrayList<String> alDateTime = null;
	ArrayList<String> alSpeed = null;
	TextView tvDateTime = null;
	/**
	 * Last playback response. Tooltip code reads it again later for header fields and per-stop
	 * arrays.
	 */
	Map<String, String> mapAllData = null;
	/**
	 * bTooltipData true means the per-stop arrays below must be re-split from mapAllData.
	 * bTodayDateFlag is true when the "today" range was chosen. bPlayAgain is true once playback
	 * has reached the last point.
	 */
	Boolean bTooltipData = true, bTodayDateFlag = false, bPlayAgain = false;
	/**
	 * Per-stop values split on "@" from mapAllData and indexed by marker number. setTooltip fills
	 * them lazily and setPlaybackData nulls them for each new track.
	 */
	String sArrivalArr[] = null, sLTCPark[] = null, sDeparture[] = null,
			sLTCkm[] = null, sTotalkm[] = null, sLTCTime[] = null,
			sTotalTime[] = null, sLTCAVG[] = null, sTotalAVG[] = null,
			sLTCMAX[] = null, sTotalMAX[] = null, sTotalPark[] = null;
	/**
	 * Map-type selector; its item positions follow the order of listMapType below.
	 */
	Spinner spinnerMap=null;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// permitAll lifts every StrictMode check for the main thread. The tooltip Geocoder lookups
		// run on that thread, inside the info-window callback.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
		// fragment.
		setHasOptionsMenu(true);

		// Kept for the info-window adapters, which inflate tooltip layouts long after this method
		// returns.
		this.inflater = inflater;

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.playback,
				container, false);

		linlayRelativeday = (LinearLayout) root
				.findViewById(R.id.linearlayout_relativeday);
		linlayStartDateTime = (LinearLayout) root
				.findViewById(R.id.linearlayout_startdatetime);
		linlayEndDateTime = (LinearLayout) root
				.findViewById(R.id.linearlayout_enddatetime);
		bStartDateTime = (Button) root.findViewById(R.id.startdatetimebutton);
		bEndDateTime = (Button) root.findViewById(R.id.enddatetimebutton);

		radioGroupDatetype = (RadioGroup) root
				.findViewById(R.id.radioGroup_Datetype);
		radioGroup_Relativeday = (RadioGroup) root
				.findViewById(R.id.radioGroup_relativeday);
		relativeDropPanel = (RelativeLayout) root
				.findViewById(R.id.dropdown_panel);
		relativeButtonPanel = (RelativeLayout) root
				.findViewById(R.id.button_panel);
		relativeSpinnerPanel = (RelativeLayout) root
				.findViewById(R.id.spinner_panel);
		Compbutton = (Button) root.findViewById(R.id.Compbutton);
		Branchbutton = (Button) root.findViewById(R.id.Branchbutton);
		Vehbutton = (Button) root.findViewById(R.id.Vehbutton);
		Donebutton = (Button) root.findViewById(R.id.Donebutton);
		Complistview = (ListView) root.findViewById(R.id.Complistview);
		Branchlistview = (ListView) root.findViewById(R.id.Branchlistview);
		Vehlistview = (ListView) root.findViewById(R.id.Vehlistview);
		progDroppanel = (ProgressBar) root
				.findViewById(R.id.progressBar_Droppanel);
		tvDateTime = (TextView) root
				.findViewById(R.id.textView_playbackdatetime);
		// The file name is the literal string shown, not a resource lookup; userId and sTimeFormat
		// are read from it.
		spf = getActivity().getApplicationContext().getSharedPreferences(
				"R.strings.storeIdPw", Context.MODE_PRIVATE);
		imagePlayButton = (ImageView) root.findViewById(R.id.imageButton_Play);
		// One dialog is reused for both validation messages in the Done handler; each use resets
		// its title, message and button first.
		alertdialog = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_HOLO_DARK).create();

		// Switches between the relative-day choices and the two fixed date buttons. The Done
		// handler reads the same group to decide how to build the range.
		radioGroupDatetype
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.radio_relative:
							linlayRelativeday.setVisibility(LinearLayout.VISIBLE);
							linlayStartDateTime.setVisibility(View.GONE);
							linlayEndDateTime.setVisibility(View.GONE);
							break;
						case R.id.radio_fix:
							linlayRelativeday.setVisibility(LinearLayout.GONE);
							linlayStartDateTime.setVisibility(LinearLayout.VISIBLE);
							linlayEndDateTime.setVisibility(LinearLayout.VISIBLE);
							break;
						default:
							break;
						}
					}
				});

		// Calendar.MONTH is zero-based, hence the +1; values up to 9 get a leading zero, so March
		// (MONTH 2) becomes "03" and the 7th day becomes "07".
		Calendar c = Calendar.getInstance();
		if (c.get(Calendar.MONTH) + 1 <= 9)
			sDateMonth = "0" + (c.get(Calendar.MONTH) + 1);
		else
			sDateMonth = "" + (c.get(Calendar.MONTH) + 1);
		if (c.get(Calendar.DAY_OF_MONTH) <= 9)
			sDateDay = "0" + c.get(Calendar.DAY_OF_MONTH);
		else
			sDateDay = "" + c.get(Calendar.DAY_OF_MONTH);

		if (c.get(Calendar.HOUR_OF_DAY) <= 9)
			sDateHour = "0" + c.get(Calendar.HOUR_OF_DAY);
		else
			sDateHour = "" + c.get(Calendar.HOUR_OF_DAY);

		if (c.get(Calendar.MINUTE) <= 9)
			sDateMinute = "0" + c.get(Calendar.MINUTE);
		else
			sDateMinute = "" + c.get(Calendar.MINUTE);

		// Default fixed range is today from 00:00 to now; at 09:07 the start button ends in
		// "00:00" and the end button in "09:07". Both use the dd-MM-yyyy HH:mm pattern that the
		// Done handler parses.
		bStartDateTime.setText(sDateDay + "-" + sDateMonth + "-"
				+ c.get(Calendar.YEAR) + " 00:00");
		bEndDateTime.setText(sDateDay + "-" + sDateMonth + "-"
				+ c.get(Calendar.YEAR) + " " + sDateHour + ":" + sDateMinute);
		// Both date buttons open the same dialog; the button is passed in so its tag decides how
		// the picked value is applied.
		bStartDateTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateTimeDialog(bStartDateTime);
			}
		});
		bEndDateTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateTimeDialog(bEndDateTime);
			}
		});

		spinnerMap = (Spinner) root.findViewById(R.id.spinnerMapType);
		List<String> listMapType = new ArrayList<String>();
		listMapType.add("Map");
		listMapType.add("Satellite");
		listMapType.add("Hybrid");
		listMapType.add("Terrain");
		ArrayAdapter<String> adapterMaptype = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, listMapType);
		adapterMaptype.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMap.setAdapter(adapterMaptype);
		// Positions 0 to 3 map to Map, Satellite, Hybrid and Terrain in listMapType order, so
		// reordering that list means changing these checks. Nothing happens if the map failed to
		// initialise.
		spinnerMap.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				if (position == 0) {
				    	if(googleMap!=null)
				    		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				    } else if (position == 1) {
				    	if(googleMap!=null)
				    		googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				    } else if (position == 2) {
				    	if(googleMap!=null)
				    		googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				    } else if (position == 3) {
				    	if(googleMap!=null)
				    		googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				    }

				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
		});

		// Runs after every view field is bound, so a map failure inside it cannot leave those
		// fields unset.
		initilizeMap();
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (timerAddMarker != null) {
			timerAddMarker.cancel();
		}
	}

	/**
	 * Looks up the SupportMapFragment with id playbackmap through this fragment's FragmentManager,
	 * takes its extended map and centres the camera at latitude 21, longitude 78, zoom 5.3. Any
	 * exception, including a missing fragment, is logged and leaves googleMap null.
	 */
	private void initilizeMap() {
		try {
			Log.d("PlaybackFragment", "initilizeMap");
			googleMap=null;
			if (googleMap == null) {
				SupportMapFragment sf = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.playbackmap);

				googleMap = sf.getExtendedMap();
				googleMap.animateCamera(CameraUpdateFactory.zoomIn());
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(21.00, 78.00), 5.3f));

			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception - initilizeMap", "" + e.getMessage());
		}
	}

	/**
	 * Opens a date-time picker dialog for one of the two range buttons and writes the picked value
	 * back in dd-MM-yyyy HH:mm form. Which text each button gets depends on the target button's
	 * tag and on how the picked value compares with the current time.
	 */
	public void showDateTimeDialog(Button bDateTimeObj) {
		try {
			Dialog dDateTimeDialog = new Dialog(getActivity());
			RelativeLayout relLayDateTimeDialog = (RelativeLayout) getLayoutInflater(
					null).inflate(R.layout.date_time_dialog, null);
			final DateTimePicker datetimepicker = (DateTimePicker) relLayDateTimeDialog
					.findViewById(R.id.DateTimePicker);
			dDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dDateTimeDialog.setContentView(relLayDateTimeDialog);
			dDateTimeDialog.show();

			Button SetDateTime = (Button) relLayDateTimeDialog
					.findViewById(R.id.SetDateTime);
			SetDateTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					datetimepicker.clearFocus();
					String sSelectMonth = null, sSelectDay = null, sSelectHour = null, sSelectMinute = null;
					// The current time is recomputed on each Set press, so the comparison below
					// uses the moment of pressing; this also overwrites the shared sDate* fields.
					Calendar c = Calendar.getInstance();
					if (c.get(Calendar.MONTH) + 1 <= 9)
						sDateMonth = "0" + (c.get(Calendar.MONTH) + 1);
					else
						sDateMonth = "" + (c.get(Calendar.MONTH) + 1);
					if (c.get(Calendar.DAY_OF_MONTH) <= 9)
						sDateDay = "0" + c.get(Calendar.DAY_OF_MONTH);
					else
						sDateDay = "" + c.get(Calendar.DAY_OF_MONTH);

					if (c.get(Calendar.HOUR_OF_DAY) <= 9)
						sDateHour = "0" + c.get(Calendar.HOUR_OF_DAY);
					else
						sDateHour = "" + c.get(Calendar.HOUR_OF_DAY);

					if (c.get(Calendar.MINUTE) <= 9)
						sDateMinute = "0" + c.get(Calendar.MINUTE);
					else
						sDateMinute = "" + c.get(Calendar.MINUTE);

					// Picked fields are zero-padded the same way as the current ones, so the two
					// strings built below compare equal only when the picked minute is the current
					// minute.
					if (datetimepicker.get(Calendar.MONTH) + 1 <= 9)
						sSelectMonth = "0" + (datetimepicker.get(Calendar.MONTH) + 1);
					else
						sSelectMonth = "" + (datetimepicker.get(Calendar.MONTH) + 1);
					if (datetimepicker.get(Calendar.DAY_OF_MONTH) <= 9)
						sSelectDay = "0" + datetimepicker.get(Calendar.DAY_OF_MONTH);
					else
						sSelectDay = "" + datetimepicker.get(Calendar.DAY_OF_MONTH);
					if (datetimepicker.get(Calendar.HOUR_OF_DAY) <= 9)
						sSelectHour = "0" + datetimepicker.get(Calendar.HOUR_OF_DAY);
					else
						sSelectHour = "" + datetimepicker.get(Calendar.HOUR_OF_DAY);
					if (datetimepicker.get(Calendar.MINUTE) <= 9)
						sSelectMinute = "0" + datetimepicker.get(Calendar.MINUTE);
					else
						sSelectMinute = "" + datetimepicker
								.get(Calendar.MINUTE);
					String sCurrentDateTime = sDateDay
							+ "-"
							+ sDateMonth
							+ "-"
							+ c.get(Calendar.YEAR)
							+ " " + sDateHour + ":" + sDateMinute;
					String sSelectDateTime = sSelectDay + "-" + sSelectMonth
							+ "-" + datetimepicker.get(Calendar.YEAR) + " "
							+ sSelectHour + ":" + sSelectMinute;

					// Only the start button has the special cases. If the picked value equals now,
					// e.g. 14:05 picked at 14:05, the start becomes that day at 00:00 and the end
					// becomes 14:05.
					if (bDateTimeObj.getTag().equals("startdatetimebutton")) {
						if (sCurrentDateTime.equals(sSelectDateTime)) {
							bStartDateTime.setText(sSelectDay + "-"
									+ sSelectMonth + "-"
									+ datetimepicker.get(Calendar.YEAR)
									+ " 00:00");
							bEndDateTime.setText(sSelectDay + "-"
									+ sSelectMonth + "-"
									+ datetimepicker.get(Calendar.YEAR) + " "
									+ sSelectHour + ":" + sSelectMinute);
						} else {
							// Only the hour strings are compared here, not the date. At 14:30,
							// picking any day at 14:10 sets start 00:00 and end 23:59 of the
							// picked day. A different hour sets only the start, to the picked
							// time, and leaves the end as it was.
							if (sDateHour.equals(sSelectHour)) {
								bStartDateTime.setText(sSelectDay + "-"
										+ sSelectMonth + "-"
										+ datetimepicker.get(Calendar.YEAR)
										+ " 00:00");
								bEndDateTime
										.setText(sSelectDay + "-"
												+ sSelectMonth
												+ "-"
												+ datetimepicker
														.get(Calendar.YEAR)
												+ " 23:59");
							} else {
								bStartDateTime.setText(sSelectDay + "-"
										+ sSelectMonth + "-"
										+ datetimepicker.get(Calendar.YEAR)
										+ " " + sSelectHour + ":"
										+ sSelectMinute);

							}
						}
					} else {
						// Any other button, in practice the end button, takes the picked date and
						// time as they are.
						bDateTimeObj.setText(sSelectDay + "-" + sSelectMonth
								+ "-" + datetimepicker.get(Calendar.YEAR) + " "
								+ sSelectHour + ":" + sSelectMinute);
					}
					// dDateTimeDialog and bDateTimeObj are captured by the listener, so they must
					// stay effectively final.
					dDateTimeDialog.dismiss();
				}
			});

			Button CancelDateTimeDialog = (Button) relLayDateTimeDialog
					.findViewById(R.id.CancelDateTimeDialog);
			// Cancel closes the dialog without touching either button.
			CancelDateTimeDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dDateTimeDialog.cancel();
				}
			});

			Button ResetDateTime = (Button) relLayDateTimeDialog
					.findViewById(R.id.ResetDateTime);
			// Reset only resets the picker; the dialog stays open.
			ResetDateTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					datetimepicker.reset();
				}
			});
		} catch (Exception e) {
			Log.e("...showDateTimeDialog...", "" + e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes the item with id action_notification from the menu, then inflates the main menu
		// into it.
		menu.removeItem(R.id.action_notification);
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;

		switch (item.getItemId()) {
		// The spinner action toggles the selector panel instead of opening a separate screen.
		case R.id.action_spinner:
			showSelectors();
				bHandled = true;
			break;
		}
		// Returns true when this fragment handled the item, otherwise defers to the superclass.
		return bHandled == true ? bHandled : super.onOptionsItemSelected(item);
	}

	/**
	 * Toggles the selector panel with its open and close animations. Only a call made while
	 * bCompdata is still true, which in practice means the first call, sends the company-list
	 * request.
	 */
	public void showSelectors() {
		try {
			animDropPanel = AnimationUtils.loadAnimation(getActivity(),
					R.anim.animation_drop_panel);
			animCloseDropPanel = AnimationUtils.loadAnimation(getActivity(),
					R.anim.animation_close_drop_panel);
			// Opening the panel hides the map-type spinner panel and, if shown, the playback
			// button panel; closing it shows the spinner panel again.
			if (relativeDropPanel.getVisibility() == View.INVISIBLE) {
				relativeDropPanel.setVisibility(View.VISIBLE);
				relativeDropPanel.setAnimation(animDropPanel);
				relativeSpinnerPanel.setVisibility(View.INVISIBLE);
				if (relativeButtonPanel.getVisibility() == View.VISIBLE)
					relativeButtonPanel.setVisibility(View.INVISIBLE);
				// The first request carries only the user id. bFillCompDropFlag makes
				// setDropdowndata build the company list from the response.
				if (bCompdata) {
					bFillCompDropFlag = true;
					Hashtable<String, String> htData = new Hashtable<String, String>();
					htData.put("sUserId", "" + spf.getString("userId", null));
					new GetDropdownValues().execute(htData);
					}
			} else {
				relativeDropPanel.setVisibility(View.INVISIBLE);
				relativeDropPanel.setAnimation(animCloseDropPanel);
				relativeSpinnerPanel.setVisibility(View.VISIBLE);

			}
			// Cleared whichever branch ran, so later toggles reuse the lists already loaded.
			bCompdata=false;
		} catch (Exception e) {
			Log.e("Exception - showSelectors", "" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the map from a parsed playback response: route polyline, stop markers, camera
	 * bounds, a marker-tap handler and the play/pause touch handler. On "NO_DATA" in LATLON it
	 * only clears the map and resets state. Any parse or lookup failure is caught at the end,
	 * leaving whatever had been drawn up to that point.
	 */
	public void setPlaybackData(Map<String, String> PlaybackDataObj) {
		try {
			// Clearing removes the previous route, stop markers and vehicle marker. The resets
			// below make tooltips re-split their arrays and make playback start again at point 0.
			googleMap.clear();
			MarkerOptions marker = null;
			PolylineOptions polyOption = new PolylineOptions();

			latlng = new ArrayList<LatLng>();
			alDateTime = new ArrayList<String>();
			alSpeed = new ArrayList<String>();
			latlngStop = new ArrayList<LatLng>();
			LatLngBounds.Builder build = new LatLngBounds.Builder();
			bTooltipData = true;
			sArrivalArr = null;
			sLTCPark = null;
			sDeparture = null;
			sLTCkm = null;
			sTotalkm = null;
			sLTCTime = null;
			sTotalTime = null;
			sLTCAVG = null;
			sTotalAVG = null;
			sLTCMAX = null;
			sTotalMAX = null;
			sTotalPark = null;
			bPlayAgain = false;
			iTemp = 0;

			if (!PlaybackDataObj.get("LATLON").equals("NO_DATA")) {
				String sAllLatLonArr[] = PlaybackDataObj.get("LATLON").split(
						"#");
				String sAllTimeStamp[] = PlaybackDataObj.get("STAMP").split("#");
				String sAllSpeed[] = PlaybackDataObj.get("SPEED").split("#");
				for (int i = 0; i < sAllLatLonArr.length; i++) {
					String sTempLatLonArr[] = sAllLatLonArr[i].split("@");
					String sTempTimeStampArr[] = sAllTimeStamp[i].split("@");
					String sTempSpeedArr[] = sAllSpeed[i].split("@");
					for (int j = 0; j < sTempLatLonArr.length; j++) {
						// Each point goes both into the route list and into the bounds builder
						// used for the final camera move.
						latlng.add(new LatLng(Double.parseDouble(sTempLatLonArr[j].split(",")[0]), Double.parseDouble(sTempLatLonArr[j].split(",")[1])));
						build.include(new LatLng(Double.parseDouble(sTempLatLonArr[j].split(",")[0]), Double.parseDouble(sTempLatLonArr[j].split(",")[1])));
						// Timestamps are epoch milliseconds formatted in the device time zone. A
						// non-numeric stamp throws NumberFormatException, which skips everything
						// after this loop, including the play handler.
						alDateTime.add(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(new Long(sTempTimeStampArr[j]).longValue())));
						alSpeed.add("" + sTempSpeedArr[j]);
					}
				}

				// Polyline through all points in order, blue and 4 px wide.
				polyOption.addAll(latlng);
				polyOption.color(Color.BLUE);
				polyOption.width(4);
				googleMap.addPolyline(polyOption);
				// STOPS is a "@" list of "lat,lon" pairs, one marker per entry.
				if (!PlaybackDataObj.get("STOPS").equals("NO_DATA")) {
					String sStopsArr[] = PlaybackDataObj.get("STOPS").split("@");

					// Marker titles carry index,flag,company,vehicle,fuel for the tooltip request
					for (int i = 0; i < sStopsArr.length; i++) {
						// With PowerPort "YES", markers carry fuel 0 and never enter latlngStop,
						// so playback shows only the moving icon.
						if (PlaybackDataObj.get("PowerPort").equals("YES")) {
							// A single stop becomes one STARTEND marker: blue when ACTIVE is
							// "INACTIVE", red otherwise.
							if (sStopsArr.length == 1) {
								if (PlaybackDataObj.get("ACTIVE").equals("INACTIVE"))
									marker = new MarkerOptions()
										.position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
										.title(i + ",STARTEND" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + 0)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_blue));
								else
									marker = new MarkerOptions().position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
									.title( i+ ",STARTEND" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + 0)
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red));

							} else if (sStopsArr.length > 1) {
								// With several stops, the first is START (green flag), the last is
								// END (finish flag), and each one in between is MIDPOINT with the
								// drawable named red plus its index.
								if (i == 0)
									marker = new MarkerOptions()
										.position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
										.title( i+ ",START" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + 0)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.flag_green));
								else if (i == sStopsArr.length - 1)
									marker = new MarkerOptions()
										.position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
										.title( i+ ",END" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + 0)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.flag_finish));
								else
									marker = new MarkerOptions()
										.position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
										.title( i+ ",MIDPOINT" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + 0)
										.icon(BitmapDescriptorFactory.fromResource(getResources().getIdentifier("red" + i,"drawable", getActivity().getPackageName())));
							}
							// Adds whichever marker the branches above built for this stop.
							googleMap.addMarker(marker);
						} else {
							// Non-PowerPort data carries a "@" FUEL list parallel to STOPS; entry
							// i becomes the last field of stop i's title.
							String sFuelArr[] = PlaybackDataObj.get("FUEL").split("@");

							// STATUS "BLANK" makes every stop a BLANK marker: red, unless today
							// was chosen and ACTIVE is "INACTIVE", in which case it is blue.
							if (PlaybackDataObj.get("STATUS").equals("BLANK")) {
								if (bTodayDateFlag) {
									if (PlaybackDataObj.get("ACTIVE").equals("INACTIVE"))
										marker = new MarkerOptions().position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),	Double.parseDouble(sStopsArr[i].split(",")[1])))
										.title( i+ ",BLANK" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + sFuelArr[i])
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_blue));
									else
										marker = new MarkerOptions().position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
										.title( i+ ",BLANK" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + sFuelArr[i])
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red));
								} else
									marker = new MarkerOptions().position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
									.title( i+ ",BLANK" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + sFuelArr[i])
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red));

							} else {
								// The first stop gets a START flag only when STATUS is "TRUE" or
								// "FALSE".
								if (i == 0) {
									if (PlaybackDataObj.get("STATUS").equals("TRUE") || PlaybackDataObj.get("STATUS").equals("FALSE"))
										marker = new MarkerOptions()
												.position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
												.title( i+ ",START" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + sFuelArr[i])
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.flag_green));
								} else if (i == sStopsArr.length - 1) {
									if (PlaybackDataObj.get("STATUS").equals("TRUE")) {
										if (bTodayDateFlag) {
											if (PlaybackDataObj.get("ACTIVE").equals("INACTIVE"))
												marker = new MarkerOptions()
													.position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
													.title( i+ ",CONTINUOUS" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + sFuelArr[i])
													.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_blue));
											else
												marker = new MarkerOptions()
													.position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
													.title( i+ ",CONTINUOUS" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + sFuelArr[i])
													.icon(BitmapDescriptorFactory.fromResource(R.drawable.flag_red));
										} else
											marker = new MarkerOptions()
												.position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
												.title( i+ ",CONTINUOUS" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + sFuelArr[i])
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.flag_red));
									} else if (PlaybackDataObj.get("STATUS").equals("FALSE")) {
										if (bTodayDateFlag) {
											if (PlaybackDataObj.get("ACTIVE").equals("INACTIVE"))
												marker = new MarkerOptions()
													.position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
													.title( i+ ",END" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + sFuelArr[i])
													.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_blue));
											else
												marker = new MarkerOptions()
													.position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
													.title( i+ ",END" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + sFuelArr[i])
													.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red));
										} else
											marker = new MarkerOptions()
												.position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
												.title( i+ ",END" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + sFuelArr[i])
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.flag_finish));
									}
								} else {
									// Midpoint icons are looked up by name, e.g. red3 for index 3;
									// getIdentifier returns 0 when no drawable of that name is
									// packaged.
									int iStopImageId = getResources().getIdentifier("red" + i,"drawable", getActivity().getPackageName());
									marker = new MarkerOptions().position(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])))
											.title( i+ ",MIDPOINT" + "," + PlaybackDataObj.get("COMPANY_ID") + "," + PlaybackDataObj.get("VEHICLE_ID") + "," + sFuelArr[i])
											.icon(BitmapDescriptorFactory.fromResource(iStopImageId));
									// Only midpoints are recorded. Playback tests membership with
									// LatLng equality, so a stop shows the stopped icon only when
									// its coordinates exactly equal a track point.
									latlngStop.add(new LatLng(Double.parseDouble(sStopsArr[i].split(",")[0]),Double.parseDouble(sStopsArr[i].split(",")[1])));
								}
							}
							googleMap.addMarker(marker);
						}

					}
				}
				// The play controls appear only when more than one marker is on the map after the
				// stops are drawn.
				if (googleMap.getMarkers().size() > 1)
					relativeButtonPanel.setVisibility(View.VISIBLE);
				// Fits every track point on screen with 100 px padding. The list is non-empty here
				// because LATLON was not "NO_DATA".
				googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(build
						.build(), 100));
				// Tapping a stop marker splits its title back into index, flag, company, vehicle
				// and fuel and passes them with the marker to GetToolTip.
				googleMap
						.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
							@SuppressLint("NewApi")
							@Override
							public boolean onMarkerClick(Marker marker) {
								try {
									if (!marker.getTitle().isEmpty()) {
										String ExtraParam[] = marker.getTitle().split(",");
										Hashtable htData = new Hashtable();
										htData.put("marker", marker);
										htData.put("iMarkerNo", ExtraParam[0]);
										htData.put("flag", ExtraParam[1]);
										htData.put("company_id",ExtraParam[2]);
										htData.put("vehicle_id",ExtraParam[3]);
										htData.put("fuel", ExtraParam[4]);
										new GetToolTip().execute(htData);
									}
								} catch (Exception e) {
									e.printStackTrace();
									Log.d("Exception", "" + e.getMessage());
								}
								// Returning false keeps the map's default tap behaviour of
								// centring on the marker and opening its info window. execute has
								// already run onPreExecute synchronously, so that window shows the
								// loading layout until the real tooltip arrives.
								return false;
							}
						});

				// The button's tag, "play" or "pause", is the playback state. Press-down only
				// swaps to the pressed image; release toggles the state.
				imagePlayButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						final int action = event.getAction();
						if (action == MotionEvent.ACTION_DOWN) {
							if (imagePlayButton.getTag().equals("play"))
								imagePlayButton
										.setImageResource(R.drawable.play_pressed);
							else if (imagePlayButton.getTag().equals("pause"))
								imagePlayButton
										.setImageResource(R.drawable.pause_pressed);
						} else if (action == MotionEvent.ACTION_UP) {
							// A new Timer is created for every start because a cancelled Timer
							// cannot schedule tasks again.
							if (imagePlayButton.getTag().equals("play")) {
								imagePlayButton
										.setImageResource(R.drawable.pause_enable);
								imagePlayButton.setTag("pause");
								try {
									// After a finished run, play starts from the first point.
									// After a pause, iTemp keeps its value and playback resumes.
									if (bPlayAgain)
										iTemp = 0;
									timerAddMarker = new Timer();
									// The Handler is created on the UI thread that delivers touch
									// events, so every tick's map and view work runs there rather
									// than on the Timer thread.
									final Handler handlerTimerTask = new Handler();
									doAsynchronousTask = new TimerTask() {
										@Override
										public void run() {
											handlerTimerTask
													.post(new Runnable() {
														public void run() {
															// Ticks that arrive after the last index do nothing;
															// this guard also covers an empty track.
															if (iTemp <= latlng.size() - 1) {
																if (markerVehicle != null)
																markerVehicle.remove();
																// The previous vehicle marker is removed first so
																// only one is ever on the map; its icon shows
																// stopped or moving depending on latlngStop.
																if (latlngStop.contains(latlng.get(iTemp)))
																	markerVehicle = googleMap.addMarker(new MarkerOptions()
												                   .position(latlng.get(iTemp))
												                   .icon(BitmapDescriptorFactory.fromResource(R.drawable.stopped_vehicle)));
																else
																	markerVehicle = googleMap.addMarker(new MarkerOptions()
												                    .position(latlng.get(iTemp))
												                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.moving_vehicle)));

																// Shows the time and speed of the point being drawn,
																// taken from the parallel lists.
																tvDateTime.setText(alDateTime.get(iTemp) + " Speed - " + alSpeed.get(iTemp));
																// At the last point playback stops itself, sets
																// bPlayAgain so the next press restarts at 0, and
																// restores the play image and tag. For today's range
																// the vehicle marker is also removed.
																if (iTemp == latlng.size() - 1) {
																	timerAddMarker.cancel();
																	timerAddMarker.purge();
																	doAsynchronousTask.cancel();
																	bPlayAgain = true;
																	imagePlayButton.setTag("play");
																	imagePlayButton.setImageResource(R.drawable.play_enable);
																	tvDateTime.setText("Date Time - Speed");
																	if (bTodayDateFlag)
																		markerVehicle.remove();
																}
																iTemp++;
															}
														}
													});
										}
									};
									// First tick after 1500 ms, then every 100 ms; a 50-point
									// track takes about 1.5 s + 49 × 0.1 s = 6.4 s.
									timerAddMarker.scheduleAtFixedRate(doAsynchronousTask, 1500, 100);
								} catch (Exception e) {
									e.printStackTrace();
									Log.e("Timer Calling Exception", ""+ e.getMessage());
								}
							} else if (imagePlayButton.getTag().equals("pause")) {
								imagePlayButton
										.setImageResource(R.drawable.play_enable);
								imagePlayButton.setTag("play");
								bPlayAgain = false;
								timerAddMarker.cancel();
								timerAddMarker.purge();
								doAsynchronousTask.cancel();
							}
						}
						return true;
					}
				});
			}
		} catch (Exception e) {
			// Logs any failure; map content drawn before the failure stays.
			e.printStackTrace();
			Log.e("Error - setPlaybackData", ""+ e.getMessage());
		}
	}

	/**
	 * Posts the user id and any filter ids to the dropdown endpoint. The nested JSON reply fills
	 * the company, branch and vehicle lists, and the three selector buttons and the Done button
	 * are rewired after every response.
	 */
	public class GetDropdownValues extends
			AsyncTask<Hashtable<String, String>, String, HttpResponse> {
		/**
		 * One endpoint serves the company, branch and vehicle requests; only the posted parameters
		 * differ.
		 */
		public static final String URLString = "http://fleet-server.example/jsp/android_DropDown.jsp";
		HttpClient httpClient = null;
		HttpResponse httpResponse = null;
		BufferedReader reader = null;
		StringBuilder builder = null;
		String sline = null;
		/**
		 * Parsed reply. It stays null when the request or parse failed, which triggers the
		 * empty-map fallback.
		 */
		Map<String, Map<String, String>> mapGetDropdown = null;
		ArrayAdapter<String> adapterLoc = null, adapterVeh = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDroppanel.setVisibility(View.VISIBLE);
			Donebutton.setEnabled(false);
			Compbutton.setEnabled(false);
			Branchbutton.setEnabled(false);
			Vehbutton.setEnabled(false);
			Complistview.setEnabled(false);
			Branchlistview.setEnabled(false);
			Vehlistview.setEnabled(false);
		}

		@Override
		protected HttpResponse doInBackground(Hashtable<String, String>... params) {
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParams,timeoutConnection);
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

			httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(URLString);
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			nameValuePair.add(new BasicNameValuePair("UserId", ""+ params[0].get("sUserId")));
			// Optional keys are forwarded only when the caller put them in the table; the shown
			// callers add either sCompanyId or sLocationId.
			if (params[0].containsKey("getCompData")) {
				nameValuePair.add(new BasicNameValuePair("getCompData", ""+ params[0].get("getCompData")));
			}
			if (params[0].containsKey("sCompanyId")) {
				nameValuePair.add(new BasicNameValuePair("sCompanyId", ""+ params[0].get("sCompanyId")));
			}
			if (params[0].containsKey("sLocationId")) {
				nameValuePair.add(new BasicNameValuePair("sLocationId", ""+ params[0].get("sLocationId")));
			}
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				httpResponse = httpClient.execute(httpPost);
			} catch (UnsupportedEncodingException e) {
				        Log.e("UnsupportedEncodingException", e.getMessage());
				        e.printStackTrace();
				        return null;
				} catch (ClientProtocolException e) {
				        Log.e("ClientProtocolException", e.getMessage());
				        e.printStackTrace();
				        return null;
				} catch (IOException e) {
				        Log.e("IOException", e.getMessage());
				        e.printStackTrace();
				        return null;
				}  catch (IllegalMonitorStateException err) {
					   Log.e("IllegalMonitorStateException", err.getMessage());
					   err.printStackTrace();
					   return null;
				  }catch (Exception e) {
				        Log.e("Exception", e.getMessage());
				        e.printStackTrace();
				        return null;
				}

			return httpResponse;
		}

		@Override
		protected void onPostExecute(HttpResponse httpResponse) {
			super.onPostExecute(httpResponse);
			try {
				if (httpResponse != null) {
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						reader = new BufferedReader(new InputStreamReader(	httpResponse.getEntity().getContent(),"UTF-8"));
						builder = new StringBuilder();
						while ((sline = reader.readLine()) != null) {
							builder.append(sline).append("\n");
						}
						reader.close();
						httpClient.getConnectionManager().shutdown();

						Gson gson = new Gson();
						// The reply is parsed leniently to a JsonObject and re-serialised as
						// strict JSON, which Gson then converts to nested string maps.
						JsonReader reader = new JsonReader(new StringReader( builder.toString()));
						reader.setLenient(true);
						String jsnString = gson.fromJson(reader,JsonObject.class).toString();
						// Expected shape:
						// {"0":{"0":"12,Alpha","1":"15,Beta"},"1":{...},"2":{...}}. Key "0" holds
						// companies, "1" branches and "2" vehicles, with values "id,name".
						Type mapType = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
						mapGetDropdown = gson.fromJson(jsnString, mapType);
						setDropdowndata(mapGetDropdown);
					}
				}
			} catch (Exception e) {
				Log.e("Exception - LiveTrackingFragment - onPostExecute", ""+ e.getMessage());
				e.printStackTrace();
			}
			// A failed request still enables the selectors again
			if (mapGetDropdown == null) {
				setDropdowndata(new HashMap<String, Map<String, String>>());
			}
		}

		/**
		 * Re-enables the panel, rebuilds list adapters as the fill flags dictate, and reattaches
		 * the button listeners that drive the next requests. The lists' choice modes decide how
		 * many rows the later handlers may find checked.
		 */
		public void setDropdowndata(Map<String, Map<String, String>> mapObj) {
			try {
				progDroppanel.setVisibility(View.INVISIBLE);
				Donebutton.setEnabled(true);
				Compbutton.setEnabled(true);
				Branchbutton.setEnabled(true);
				Vehbutton.setEnabled(true);
				Complistview.setEnabled(true);
				Branchlistview.setEnabled(true);
				Vehlistview.setEnabled(true);
				// Selected ids are cleared on every response; the button handlers rebuild them
				// from the checked rows before each request.
				sCompId = null;
				sBranchId = null;
				sVehId = null;

				// Company list for the first request. Keys must run 0..n-1 because names are read
				// by position; {"0":"12,Alpha","1":"15,Beta"} shows Alpha and Beta, and their ids
				// 12 and 15 are read later.
				if (bFillCompDropFlag) {
					if (mapObj.containsKey("0")) {
						mapComp = mapObj.get("0");
						String[] sCompArr = new String[mapObj.get("0").size()];
						for (int i = 0; i < mapComp.size(); i++)
							sCompArr[i] = mapComp.get(i + "").split(",")[1];
						adapterComp = new ArrayAdapter<String>(getActivity(),
								android.R.layout.simple_list_item_multiple_choice,android.R.id.text1, sCompArr);
						Complistview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
						Complistview.setAdapter(adapterComp);
					}
					bFillCompDropFlag = false;
				}

				// After a company tap, both the branch list and the vehicle list are refilled from
				// the company-filtered response.
				if (bFillBranchVehDropFlag) {
					bFillBranchVehDropFlag = false;
					if (mapObj.containsKey("1")) {
						mapBranch = null;
						mapBranch = mapObj.get("1");
						// The server marks an empty list with a sentinel in row "0". It is shown
						// as one plain, non-checkable row, and the list's choice mode is left
						// unchanged.
						if (!mapBranch.get("0").equals("NoBranchFound")) {
							String[] sLocArr = new String[mapObj.get("1").size()];
							for (int i = 0; i < mapBranch.size(); i++)
								sLocArr[i] = mapBranch.get(i + "").split(",")[1];
							adapterLoc = new ArrayAdapter<String>(getActivity(),
									android.R.layout.simple_list_item_multiple_choice,android.R.id.text1, sLocArr);
							Branchlistview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
							Branchlistview.setAdapter(adapterLoc);
						} else {
							String[] sLocArr = { "No Branch Found" };
							adapterLoc = new ArrayAdapter<String>(getActivity(),
									android.R.layout.simple_list_item_1,android.R.id.text1, sLocArr);
							Branchlistview.setAdapter(adapterLoc);
						}
					}
					if (mapObj.containsKey("2")) {
						mapVeh = null;
						mapVeh = mapObj.get("2");
						if (!mapVeh.get("0").equals("NoVehicleFound")) {
							String[] sVehArr = new String[mapVeh.size()];
							for (int i = 0; i < mapVeh.size(); i++)
								sVehArr[i] = mapVeh.get(i + "").split(",")[1];
							adapterVeh = new ArrayAdapter<String>(getActivity(),
									android.R.layout.simple_list_item_multiple_choice,android.R.id.text1, sVehArr);
							// Single choice means the Done handler finds at most one checked
							// vehicle.
							Vehlistview.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
							Vehlistview.setAdapter(adapterVeh);
						} else {
							String[] sVehArr = { "No Vehicle Found" };
							adapterVeh = new ArrayAdapter<String>(getActivity(),
									android.R.layout.simple_list_item_1,android.R.id.text1, sVehArr);
							Vehlistview.setAdapter(adapterVeh);
						}
					}
				} else if (bFillVehDropFlag) {
					bFillVehDropFlag = false;
					if (mapObj.containsKey("2")) {
						mapVeh = null;
						mapVeh = mapObj.get("2");
						if (!mapVeh.get("0").equals("NoVehicleFound")) {
							String[] sVehArr = new String[mapVeh.size()];
							for (int i = 0; i < mapVeh.size(); i++)
								sVehArr[i] = mapVeh.get(i + "").split(",")[1];
							adapterVeh = new ArrayAdapter<String>(
									getActivity(),android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, sVehArr);
							Vehlistview.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
							Vehlistview.setAdapter(adapterVeh);
						} else {
							String[] sVehArr = { "No Vehicle Found" };
							adapterVeh = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1,android.R.id.text1, sVehArr);
							Vehlistview.setAdapter(adapterVeh);
						}
					}
				} else {
					if (mapObj.containsKey("1")) {
						mapBranch = null;
						mapBranch = mapObj.get("1");
						if (!mapBranch.get("0").equals("NoBranchFound")) {
							String[] sLocArr = new String[mapObj.get("1").size()];
							for (int i = 0; i < mapBranch.size(); i++)
								sLocArr[i] = mapBranch.get(i + "").split(",")[1];
							adapterLoc = new ArrayAdapter<String>(getActivity(),
									android.R.layout.simple_list_item_multiple_choice,android.R.id.text1, sLocArr);
							Branchlistview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
							Branchlistview.setAdapter(adapterLoc);
						} else {
							String[] sLocArr = { "No Branch Found" };
							adapterLoc = new ArrayAdapter<String>(getActivity(),
									android.R.layout.simple_list_item_1,android.R.id.text1, sLocArr);
							Branchlistview.setAdapter(adapterLoc);
						}
					}
					if (mapObj.containsKey("2")) {
						mapVeh = null;
						mapVeh = mapObj.get("2");
						if (!mapVeh.get("0").equals("NoVehicleFound")) {
							String[] sVehArr = new String[mapVeh.size()];
							for (int i = 0; i < mapVeh.size(); i++)
								sVehArr[i] = mapVeh.get(i + "").split(",")[1];
							adapterVeh = new ArrayAdapter<String>(getActivity(),
									android.R.layout.simple_list_item_multiple_choice,android.R.id.text1, sVehArr);
							Vehlistview.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
							Vehlistview.setAdapter(adapterVeh);
						} else {
							String[] sVehArr = { "No Vehicle Found" };
							adapterVeh = new ArrayAdapter<String>(getActivity(),
									android.R.layout.simple_list_item_1,android.R.id.text1, sVehArr);
							Vehlistview.setAdapter(adapterVeh);
						}
					}
				}

				// Listeners are reattached on every response and replace the previous ones.
				Compbutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Works like an accordion: expanding one list collapses the other two
							// and resets their arrow icons.
							if (Complistview.getVisibility() == ListView.GONE) {
								    Complistview.setVisibility(ListView.VISIBLE);
								    Compbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.ic_action_collapse, 0);
									Branchlistview.setVisibility(ListView.GONE);
									Branchbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.ic_action_expand, 0);
									Vehlistview.setVisibility(ListView.GONE);
									Vehbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.ic_action_expand, 0);
							} else {
									Complistview.setVisibility(ListView.GONE);
									Compbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand,0);
							}
							// Installed only once this button has been clicked. Any company tap
							// marks the branch and vehicle lists as needing a company-filtered
							// refetch.
							Complistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,	View view, int position, long id) {
									bFillBranchVehDropFlag = true;
									bFillVehDropFlag = false;
								}
							});
						} catch (Exception e) {
							Log.e("Exception - Compbutton", ""+ e.getMessage());
							e.printStackTrace();
						}
					}
				});

				Branchbutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (Branchlistview.getVisibility() == ListView.GONE) {
								Branchlistview.setVisibility(ListView.VISIBLE);
								Branchbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.ic_action_collapse, 0);
								Vehlistview.setVisibility(ListView.GONE);
								Vehbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.ic_action_expand, 0);
								Complistview.setVisibility(ListView.GONE);
								Compbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.ic_action_expand, 0);
								// A branch tap switches the pending refetch to a branch-filtered
								// vehicle request.
								Branchlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> parent,	View view, int position,long id) {
										bFillVehDropFlag = true;
										bFillBranchVehDropFlag = false;
									}
								});
								// Joins the ids of checked companies, e.g. rows 0 and 2 of "12,A",
								// "15,B", "19,C" give "12,19", and requests branches and vehicles
								// for them.
								if (bFillBranchVehDropFlag) {
									sCompId = null;
									if (Complistview.getAdapter() != null) {
										if (Complistview.getAdapter().getCount() > 0) {
											for (int i = 0; i < Complistview.getAdapter().getCount(); i++) {
												if (Complistview.isItemChecked(i)) {
													if (sCompId == null)
														sCompId = mapComp.get(i + "").split(",")[0];
													else
														sCompId = sCompId + ","+ mapComp.get(i + "").split(",")[0];
												}
											}
											// With no company checked, every listed company is
											// used, e.g. "12,15,19".
											if (sCompId == null) {
												for (int i = 0; i < Complistview.getAdapter().getCount(); i++) {
													if (sCompId == null)
														sCompId = mapComp.get(i + "").split(",")[0];
													else
														sCompId = sCompId + ","+ mapComp.get(i + "").split(",")[0];
												}
											}
											if (sCompId != null) {
												Hashtable<String, String> htData = new Hashtable<String, String>();
												htData.put("sUserId", ""+ spf.getString("userId",null));
												htData.put("sCompanyId", ""+ sCompId);
												new GetDropdownValues().execute(htData);
											}
										}
									}
								}
							} else {
								Branchlistview.setVisibility(ListView.GONE);
								Branchbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.ic_action_expand, 0);
							}
						} catch (Exception e) {
							Log.e("Exception - Branchbutton", ""+ e.getMessage());
							e.printStackTrace();
						}
					}
				});


				Vehbutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (Vehlistview.getVisibility() == ListView.GONE) {
								Vehlistview.setVisibility(ListView.VISIBLE);
								Vehbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.ic_action_collapse, 0);
								Complistview.setVisibility(ListView.GONE);
								Compbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.ic_action_expand, 0);
								Branchlistview.setVisibility(ListView.GONE);
								Branchbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.ic_action_expand, 0);

								// The vehicle button sends the same company-filtered refetch as
								// the branch button when a company tap is pending.
								if (bFillBranchVehDropFlag) {
									sCompId = null;
									if (Complistview.getAdapter() != null) {
										if (Complistview.getAdapter().getCount() > 0) {
											for (int i = 0; i < Complistview.getAdapter().getCount(); i++) {
												if (Complistview.isItemChecked(i)) {
													if (sCompId == null)
														sCompId = mapComp.get(i + "").split(",")[0];
													else
														sCompId = sCompId + ","+ mapComp.get(i + "").split(",")[0];
												}
											}
											if (sCompId == null) {
												for (int i = 0; i < Complistview.getAdapter().getCount(); i++) {
													if (sCompId == null)
														sCompId = mapComp.get(i + "").split(",")[0];
													else
														sCompId = sCompId + ","	+ mapComp.get(i + "").split(",")[0];
												}
											}
											if (sCompId != null) {
												Hashtable<String, String> htData = new Hashtable<String, String>();
												htData.put("sUserId", ""+ spf.getString("userId",null));
												htData.put("sCompanyId", ""+ sCompId);
												new GetDropdownValues().execute(htData);
											}
										}
									}
								}
								// Joins checked branch ids and asks for vehicles by location. With
								// no branch checked it falls back to the company ids, checked or
								// all.
								if (bFillVehDropFlag) {
									sBranchId = null;
									if (Branchlistview.getAdapter().getCount() > 0) {
										for (int i = 0; i < Branchlistview.getAdapter().getCount(); i++) {
											if (Branchlistview.isItemChecked(i)) {
												if (sBranchId == null)
													sBranchId = mapBranch.get(i + "").split(",")[0];
												else
													sBranchId = sBranchId + ","+ mapBranch.get(i + "").split(",")[0];
											}
										}
									}

									if (sBranchId != null) {
										Hashtable<String, String> htData = new Hashtable<String, String>();
										htData.put("sUserId", ""+ spf.getString("userId",null));
										htData.put("sLocationId", ""+ sBranchId);
										new GetDropdownValues().execute(htData);
									} else {
										sCompId = null;
										if (Complistview.getAdapter() != null) {
											if (Complistview.getAdapter().getCount() > 0) {
												for (int i = 0; i < Complistview.getAdapter().getCount(); i++) {
													if (Complistview.isItemChecked(i)) {
														if (sCompId == null)
															sCompId = mapComp.get(i + "").split(",")[0];
														else
															sCompId = sCompId + ","	+ mapComp.get(i + "").split(",")[0];
													}
												}
												if (sCompId == null) {
													for (int i = 0; i < Complistview.getAdapter().getCount(); i++) {
														if (sCompId == null)
															sCompId = mapComp.get(i + "").split(",")[0];
														else
															sCompId = sCompId + ","	+ mapComp.get(i + "").split(",")[0];
													}
												}
												if (sCompId != null) {
													Hashtable<String, String> htData = new Hashtable<String, String>();
													htData.put("sUserId", ""	+ spf.getString("userId",null));
													htData.put("sCompanyId",""+ sCompId);
													new GetDropdownValues().execute(htData);
												}
											}
										}
									}
								}
							} else {
								Vehlistview.setVisibility(ListView.GONE);
								Vehbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.ic_action_expand, 0);
							}
						} catch (Exception e) {
							Log.e("Exception - Vehbutton", "" + e.getMessage());
							e.printStackTrace();
						}
					}
				});
				// Validates the chosen vehicle and range, closes the panel and requests the
				// playback data.
				Donebutton.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						bTodayDateFlag = false;
						sVehId = null;
						// Keeps the id of the last checked row; the vehicle list is single choice,
						// so there is at most one.
						if (Vehlistview.getAdapter() != null) {
							if (Vehlistview.getAdapter().getCount() > 0) {
								for (int i = 0; i < Vehlistview.getAdapter().getCount(); i++) {
									if (Vehlistview.isItemChecked(i)) {
										sVehId = mapVeh.get(i + "").split(",")[0];
									}
								}
							}
						}
						if (sVehId != null) {
							Calendar c = Calendar.getInstance();
							SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
							String sStartDateTime=null,sEndDateTime=null;
							// Relative ranges are built from the current time with the same
							// pattern the parser below expects.
							int iSelectedRadioId = radioGroupDatetype.getCheckedRadioButtonId();
							if (iSelectedRadioId == R.id.radio_relative) {
								iSelectedRadioId = radioGroup_Relativeday.getCheckedRadioButtonId();
								// Today runs from 00:00 to now and sets bTodayDateFlag, which
								// changes marker colours and end-of-playback behaviour.
								if (iSelectedRadioId == R.id.radio_today) {
									bTodayDateFlag = true;
									String formattedDate = df.format(c.getTime());
									sStartDateTime = formattedDate.split(" ")[0] + " " + "00:00";
									sEndDateTime=formattedDate;
								} else if (iSelectedRadioId == R.id.radio_yesterday) {
									c.add(Calendar.DATE, -1);
									String formattedDate = df.format(c.getTime());
									sStartDateTime = formattedDate.split(" ")[0]+ " " + "00:00";
									sEndDateTime = formattedDate.split(" ")[0]+ " " + "23:59";
								} else if (iSelectedRadioId == R.id.radio_yesterday_1) {
									c.add(Calendar.DATE, -2);
									String formattedDate = df.format(c.getTime());
									sStartDateTime = formattedDate.split(" ")[0]+ " " + "00:00";
									sEndDateTime = formattedDate.split(" ")[0]+ " " + "23:59";
								}
							} else if (iSelectedRadioId == R.id.radio_fix) {
								sStartDateTime = bStartDateTime.getText() + "";
								sEndDateTime = bEndDateTime.getText() + "";
							}
							// A start later than the end shows an alert; equal times pass. Text
							// that does not match the pattern throws ParseException, which is
							// printed, and no request is sent.
							try {
								SimpleDateFormat formate = new SimpleDateFormat("dd-MM-yyyy HH:mm");
								Long  lStart = formate.parse(sStartDateTime).getTime();
								Long  lEnd = formate.parse(sEndDateTime).getTime();
								if (lStart > lEnd){
									alertdialog.setTitle("FleetView");
									alertdialog.setMessage("End Date Time must be greater than Start Date Time");
									alertdialog.setButton("OK",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,int which) {
											}
									});
									alertdialog.show();
								}else{
									// Closes the panel the same way showSelectors does before the
									// request starts.
									relativeDropPanel.setVisibility(View.INVISIBLE);
									relativeDropPanel.setAnimation(animCloseDropPanel);
									relativeSpinnerPanel.setVisibility(View.VISIBLE);
									Hashtable<String, String> htData = new Hashtable<String, String>();
									htData.put("UserId", ""	+ spf.getString("userId", null));
									htData.put("sTimeFormat", ""	+ spf.getString("sTimeFormat", null));
									htData.put("sVehId", "" + sVehId);
									htData.put("sStartDateTime", "" + sStartDateTime);
									htData.put("sEndDateTime", "" + sEndDateTime);
									new GetPlaybackData().execute(htData);}
								} catch (ParseException e) {e.printStackTrace();}
							} else {
								// With no vehicle checked, the user is asked to select one and
								// nothing is requested.
								try {
									alertdialog.setTitle("FleetView");
									alertdialog.setMessage("Please select a vehicle");
									alertdialog.setButton("OK",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,	int which) {
												}
											});
									alertdialog.show();
								} catch (Exception e) {
									e.printStackTrace();
									Log.e("Error - alertdialog", ""+e.getMessage());
								}
							}
						}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the user, vehicle and range to the playback endpoint. The flat JSON reply is stored in
	 * mapAllData and drawn through setPlaybackData.
	 */
	public class GetPlaybackData extends
			AsyncTask<Hashtable<String, String>, String, HttpResponse> {
		public static final String URLString = "http://fleet-server.example/jsp/android_Playback.jsp";
		HttpClient httpClient = null;
		HttpResponse httpResponse = null;
		BufferedReader reader = null;
		StringBuilder builder = null;
		String sline = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected HttpResponse doInBackground(
				Hashtable<String, String>... params) {
			// Same timeouts and null-on-failure handling as the dropdown request.
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParams,timeoutConnection);
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

			httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(URLString);
			// Only user id, vehicle id and the two range strings are posted.
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
			nameValuePair.add(new BasicNameValuePair("UserId", ""+ params[0].get("UserId")));
			nameValuePair.add(new BasicNameValuePair("sVehId", ""+ params[0].get("sVehId")));
			nameValuePair.add(new BasicNameValuePair("sStartDateTime", ""+ params[0].get("sStartDateTime")));
			nameValuePair.add(new BasicNameValuePair("sEndDateTime", ""+ params[0].get("sEndDateTime")));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				httpResponse = httpClient.execute(httpPost);
				Log.d("executed..", "executed");
			} catch (UnsupportedEncodingException e) {
				        Log.e("UnsupportedEncodingException", e.getMessage());
				        e.printStackTrace();
				        return null;
				} catch (ClientProtocolException e) {
				        Log.e("ClientProtocolException", e.getMessage());
				        e.printStackTrace();
				        return null;
				} catch (IOException e) {
				        Log.e("IOException", e.getMessage());
				        e.printStackTrace();
				        return null;
				}  catch (IllegalMonitorStateException err) {
					   Log.e("IllegalMonitorStateException", err.getMessage());
					   err.printStackTrace();
					   return null;
				  }catch (Exception e) {
				        Log.e("Exception", e.getMessage());
				        e.printStackTrace();
				        return null;
				}
			return httpResponse;
		}

		@Override
		protected void onPostExecute(HttpResponse result) {
			super.onPostExecute(result);
			try {
				if (httpResponse != null) {
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(),"UTF-8"));
						builder = new StringBuilder();
						while ((sline = reader.readLine()) != null) {builder.append(sline).append("\n");}
						reader.close();
						httpClient.getConnectionManager().shutdown();
						Gson gson = new Gson();
						JsonReader reader = new JsonReader(new StringReader(builder.toString()));
						reader.setLenient(true);
						String jsnString = gson.fromJson(reader,JsonObject.class).toString();
						// The reply is a flat string map. It is stored in mapAllData before
						// drawing so that tooltips later read the same data the markers were built
						// from.
						Type mapType = new TypeToken<Map<String, String>>() {}.getType();
						mapAllData = gson.fromJson(jsnString, mapType);
						setPlaybackData(mapAllData);
					}
				}
			} catch (Exception e) {
				Log.e("Exception - LiveTrackingFragment - onPostExecute", ""+ e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches details for one tapped stop and shows them in that marker's info window. A loading
	 * view is shown while the request runs, then the window is rebuilt from the reply combined
	 * with the per-stop arrays in mapAllData.
	 */
	public class GetToolTip extends AsyncTask<Hashtable, String, HttpResponse> {
		public static final String URLString = "http://fleet-server.example/jsp/android_PlaybackTooltip.jsp";
		Context context = null;
		HttpClient httpClient = null;
		HttpResponse httpResponse = null;
		BufferedReader reader = null;
		StringBuilder builder = null;
		String sline = null;
		Marker marker = null;
		Map<String, String> mapTooltip = null;
		int iMarkerNo = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// Installs a loading layout for the info window. Returning null, as it does for
				// cluster markers, makes the map use its default rendering.
				googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					@Override
					public View getInfoWindow(Marker marker) {return null;}
					@Override
					public View getInfoContents(Marker marker) {
						View view = null;
						if (!marker.isCluster()) {
							v = inflater.inflate(R.layout.tooltiploading, null);
							view = v;
						}
						return view;
					}
				});
			} catch (Exception e) {e.printStackTrace();}
		}

		@Override
		protected HttpResponse doInBackground(Hashtable... params) {

			// The marker number is the first title field, e.g. "2,MIDPOINT,..." gives 2; it
			// indexes every "@" list used by the tooltip methods.
			iMarkerNo = Integer.parseInt("" + params[0].get("iMarkerNo"));
			marker = (Marker) params[0].get("marker");

			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParams,timeoutConnection);
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

			httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(URLString);
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			nameValuePair.add(new BasicNameValuePair("index", ""+ iMarkerNo));
			nameValuePair.add(new BasicNameValuePair("flag", ""	+ params[0].get("flag")));
			nameValuePair.add(new BasicNameValuePair("company_id",""+ params[0].get("company_id")));
			nameValuePair.add(new BasicNameValuePair("vehicle_id",""+ params[0].get("vehicle_id")));
			nameValuePair.add(new BasicNameValuePair("fuel", ""+ params[0].get("fuel")));
			// The stop's coordinates are taken from the tapped marker itself rather than from the
			// title.
			nameValuePair.add(new BasicNameValuePair("latitude", ""	+ marker.getPosition().latitude));
			nameValuePair.add(new BasicNameValuePair("longitude", ""+ marker.getPosition().longitude));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				httpResponse = httpClient.execute(httpPost);
			} catch (UnsupportedEncodingException e) {
				        Log.e("UnsupportedEncodingException", e.getMessage());
				        e.printStackTrace();
				        return null;
				} catch (ClientProtocolException e) {
				        Log.e("ClientProtocolException", e.getMessage());
				        e.printStackTrace();
				        return null;
				} catch (IOException e) {
				        Log.e("IOException", e.getMessage());
				        e.printStackTrace();
				        return null;
				}  catch (IllegalMonitorStateException err) {
					   Log.e("IllegalMonitorStateException", err.getMessage());
					   err.printStackTrace();
					   return null;
				  }catch (Exception e) {
				        Log.e("Exception", e.getMessage());
				        e.printStackTrace();
				        return null;
				}

			return httpResponse;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(HttpResponse result) {
			super.onPostExecute(result);
			try {
				if (httpResponse != null) {
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						reader = new BufferedReader(new InputStreamReader(	httpResponse.getEntity().getContent(),"UTF-8"));
						builder = new StringBuilder();
						while ((sline = reader.readLine()) != null) {
							builder.append(sline).append("\n");
						}
						reader.close();
						httpClient.getConnectionManager().shutdown();

						Gson gson = new Gson();
						JsonReader reader = new JsonReader(new StringReader(builder.toString()));
						reader.setLenient(true);
						String jsnString = gson.fromJson(reader,JsonObject.class).toString();
						Type mapType = new TypeToken<Map<String, String>>() {}.getType();
						mapTooltip = gson.fromJson(jsnString, mapType);

						// Each request for contents inflates a fresh tooltip layout into v and
						// fills it, so the fill methods always work on the view being returned.
						googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
							@Override
							public View getInfoWindow(Marker marker) {	return null;}
							@Override
							public View getInfoContents(Marker marker) {
								View view = null;
								if (!marker.isCluster()) {
									v = inflater.inflate(R.layout.playbacktooltip, null);
									// PowerPort "YES" data has no per-stop arrival and park lists,
									// so it uses the shorter layout filler.
									if (mapAllData.get("PowerPort").equals("YES"))
										setTooltipPowerPort(mapTooltip);
									else
										setTooltip(mapTooltip);
									view = v;
								}
								return view;
							}
						});
						// Showing the window again makes the map ask the newly set adapter for
						// contents, replacing the loading view.
						if (!marker.getTitle().isEmpty()) {
							marker.showInfoWindow();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Fills the tooltip for PowerPort data with vehicle, driver, location and battery and GPS
		 * indicators. The location is prefixed with ARRIVAL for END stops and DEPARTURE for all
		 * others.
		 */
		public void setTooltipPowerPort(Map<String, String> mapTooltipObj) {
			try {

			TextView tvVehicle = (TextView) v.findViewById(R.id.textView_vehiclename);
			TextView tvVehicleType = (TextView) v.findViewById(R.id.textView_vehicletype);
			TextView tvEmpInfo = (TextView) v.findViewById(R.id.textView_employeeinfo);
			TextView tvVehicleLoc = (TextView) v.findViewById(R.id.textView_vehicleloc);
			TextView tvLat = (TextView) v.findViewById(R.id.textView_latval);
			TextView tvLong = (TextView) v.findViewById(R.id.textView_longval);
			LinearLayout llVehiclePortsInfo = (LinearLayout) v.findViewById(R.id.linearlayout_ports);
			TextView tvBattery = (TextView) v.findViewById(R.id.textView_battery);
			TextView tvGPSStatus = (TextView) v.findViewById(R.id.textView_gpsstatus);
			ImageView imageView_Battery = (ImageView) v.findViewById(R.id.imageView_battery);
			ImageView imageView_GPSStatus = (ImageView) v.findViewById(R.id.imageView_gpsstatus);
			LinearLayout llMarkerImage = (LinearLayout) v.findViewById(R.id.linearlayout_MarkerImage);
			ImageView imageView_MarkerImage = (ImageView) v.findViewById(R.id.imageView_MarkerImage);
			LinearLayout llVehicleRunnInfo = (LinearLayout) v.findViewById(R.id.linearlayout_vehiclerunninfo);
			ImageView imageView_TravellKMFromFirst = (ImageView) v.findViewById(R.id.imageView_travellkmfromfirst);
			TextView tvTotalKM = (TextView) v.findViewById(R.id.textView_travellkmfromfirst);
			LinearLayout llVehicleSpeedInfo = (LinearLayout) v.findViewById(R.id.linearlayout_vehiclespeedinfo);
			ImageView imageView_MaxSpeedFromLast = (ImageView) v.findViewById(R.id.imageView_maxspeedfromlast);
			TextView tvMaxSpeedFromLast = (TextView) v.findViewById(R.id.textView_maxspeedfromlast);
			LinearLayout llLatLngInfo = (LinearLayout) v.findViewById(R.id.linearlayout_latlnginfo);

			tvVehicle.setText("" + mapAllData.get("VEHICLE_NO"));
			tvVehicleType.setText("" + mapAllData.get("VEHICLE"));
			tvEmpInfo.setText("" + mapAllData.get("DRIVER"));

			// With GEOCODE "Google", the server's LOCATION is shown first and replaced by a device
			// Geocoder lookup when it returns a result. An IOException keeps the server text.
			if (mapAllData.get("GEOCODE").equals("Google")) {
				if (mapTooltipObj.get("FLAG").equals("END")) {
					tvVehicleLoc.setText(mapAllData.get("ARRIVAL")+ "-" + mapTooltipObj.get("LOCATION"));
				} else {
					tvVehicleLoc.setText(mapAllData.get("DEPARTURE")+ "-" + mapTooltipObj.get("LOCATION"));
				}
				List<Address> googleAddresh = null;
				googleAddresh = new ArrayList<Address>();
				Geocoder geocoder = new Geocoder(getActivity());

				try {
					// The lookup blocks the main thread inside the info-window callback; it asks
					// for one result and joins its first three address lines with commas.
					googleAddresh = geocoder.getFromLocation(	marker.getPosition().latitude,	marker.getPosition().longitude, 1);
					if (googleAddresh != null && !googleAddresh.isEmpty()) {
						if (mapTooltipObj.get("FLAG").equals("END")) {
							tvVehicleLoc.setText(mapAllData.get("ARRIVAL")+ "-"	+ googleAddresh.get(0).getAddressLine(0)+ ","+ googleAddresh.get(0).getAddressLine(1)+ ","+ googleAddresh.get(0).getAddressLine(2));
						} else {
							tvVehicleLoc.setText(mapAllData.get("DEPARTURE")+ "-"	+ googleAddresh.get(0).getAddressLine(0)+ ","+ googleAddresh.get(0).getAddressLine(1)+ ","+ googleAddresh.get(0).getAddressLine(2));
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				if (mapTooltipObj.get("FLAG").equals("END")) {
					tvVehicleLoc.setText(mapAllData.get("ARRIVAL")+ "-" + mapTooltipObj.get("LOCATION"));
				} else {
					tvVehicleLoc.setText(mapAllData.get("DEPARTURE")+ "-" + mapTooltipObj.get("LOCATION"));
				}
			}

			tvLat.setText("" + mapTooltipObj.get("LATITUDE"));
			tvLong.setText("" + mapTooltipObj.get("LONGITUDE"));
			llLatLngInfo.setVisibility(View.GONE);

			// Indicators appear only when the data enables them and the value list is not
			// "NO_DATA". Each list is "@" separated and indexed by marker number.
			if (mapAllData.get("ISBATTERYSTATUS").equals("YES")	|| mapAllData.get("ISGPSSTATUS").equals("YES")) {
				if (mapAllData.get("ISBATTERYSTATUS").equals("YES")	&& !mapAllData.get("BATTERY_STATUS").equals("NO_DATA")) {
					llVehiclePortsInfo.setVisibility(View.VISIBLE);
					tvBattery.setVisibility(View.VISIBLE);
					imageView_Battery.setVisibility(View.VISIBLE);

					// Picks a battery image by percentage band: >89 level 05, >69 level 04, >49
					// level 03, >29 level 02, >9 level 01, otherwise level 0. For example, 75
					// gives level 04.
					int ibtryStatus = Integer.parseInt(mapAllData.get("BATTERY_STATUS").split("@")[iMarkerNo]);

					if (ibtryStatus > 89)
						imageView_Battery.setImageResource(R.drawable.battery_level_05);
					else if (ibtryStatus > 69)
						imageView_Battery.setImageResource(R.drawable.battery_level_04);
					else if (ibtryStatus > 49)
						imageView_Battery.setImageResource(R.drawable.battery_level_03);
					else if (ibtryStatus > 29)
						imageView_Battery.setImageResource(R.drawable.battery_level_02);
					else if (ibtryStatus > 9)
						imageView_Battery.setImageResource(R.drawable.battery_level_01);
					else
						imageView_Battery.setImageResource(R.drawable.battery_level_0);
				}

				if (mapAllData.get("ISGPSSTATUS").equals("YES") && !mapAllData.get("GPS_STATUS").equals("NO_DATA")) {
					llVehiclePortsInfo.setVisibility(View.VISIBLE);
					tvGPSStatus.setVisibility(View.VISIBLE);
					imageView_GPSStatus.setVisibility(View.VISIBLE);

					// A GPS status of 0 shows red; any other integer shows green.
					if (Integer.parseInt(mapAllData.get("GPS_STATUS").split("@")[iMarkerNo]) == 0)
						imageView_GPSStatus.setImageResource(R.drawable.red);
					else
						imageView_GPSStatus.setImageResource(R.drawable.green);
				}
			}

			// Only END and START get a flag image here; other flags leave the image view as the
			// layout defines it.
			llMarkerImage.setVisibility(View.VISIBLE);
			if (mapTooltipObj.get("FLAG").equals("END"))
				imageView_MarkerImage.setImageResource(R.drawable.flag_finish);
			else if (mapTooltipObj.get("FLAG").equals("START"))
				imageView_MarkerImage.setImageResource(R.drawable.flag_green);

			if (mapTooltipObj.get("FLAG").equals("END")){
				llVehicleRunnInfo.setVisibility(View.VISIBLE);
				imageView_TravellKMFromFirst.setVisibility(View.VISIBLE);
				tvTotalKM.setVisibility(View.VISIBLE);
				tvTotalKM.setText("" + mapAllData.get("TOTAL_KM"));

				llVehicleSpeedInfo.setVisibility(View.VISIBLE);
				imageView_MaxSpeedFromLast.setVisibility(View.VISIBLE);
				tvMaxSpeedFromLast.setVisibility(View.VISIBLE);
				tvMaxSpeedFromLast.setText("" + mapAllData.get("TOTAL_MAX"));
			}
			llVehicleRunnInfo.setVisibility(View.GONE);
			llVehicleSpeedInfo.setVisibility(View.GONE);

			} catch (Exception e) {Log.e("Exception - setTooltipPowerPort", ""+ e.getMessage());e.printStackTrace();}
		}

		/**
		 * Fills the full tooltip for non-PowerPort data from the marker's index into the per-stop
		 * arrays: location, battery and GPS indicators, marker image, parking, start time, and
		 * distance, time and speed figures chosen by the stop's flag.
		 */
		public void setTooltip(Map<String, String> mapTooltipObj) {
			try {
				// The arrays are split once per playback data set; setPlaybackData sets
				// bTooltipData again when new data arrives.
				if (bTooltipData) {
					bTooltipData = false;
					sArrivalArr = mapAllData.get("ARRIVAL").split("@");
					sLTCPark = mapAllData.get("LTC_PARK").split("@");
					sDeparture = mapAllData.get("DEPARTURE").split("@");
					sLTCkm = mapAllData.get("LTC_KM").split("@");
					sTotalkm = mapAllData.get("TOTAL_KM").split("@");
					sLTCTime = mapAllData.get("LTC_TIME").split("@");
					sTotalTime = mapAllData.get("TOTAL_TIME").split("@");
					sLTCAVG = mapAllData.get("LTC_AVG").split("@");
					sLTCMAX = mapAllData.get("LTC_MAX").split("@");
					sTotalAVG = mapAllData.get("TOTAL_AVG").split("@");
					sTotalMAX = mapAllData.get("TOTAL_MAX").split("@");
					sTotalPark = mapAllData.get("TOTAL_PARK").split("@");
				}
				TextView tvVehicle = (TextView) v.findViewById(R.id.textView_vehiclename);
				TextView tvVehicleType = (TextView) v.findViewById(R.id.textView_vehicletype);
				TextView tvEmpInfo = (TextView) v.findViewById(R.id.textView_employeeinfo);
				TextView tvVehicleLoc = (TextView) v.findViewById(R.id.textView_vehicleloc);
				TextView tvLat = (TextView) v.findViewById(R.id.textView_latval);
				TextView tvLong = (TextView) v.findViewById(R.id.textView_longval);
				LinearLayout llVehiclePortsInfo = (LinearLayout) v.findViewById(R.id.linearlayout_ports);
				TextView tvBattery = (TextView) v.findViewById(R.id.textView_battery);
				TextView tvGPSStatus = (TextView) v.findViewById(R.id.textView_gpsstatus);
				TextView tvBatteryValue = (TextView) v.findViewById(R.id.textView_batteryValue);
				ImageView imageView_Battery = (ImageView) v.findViewById(R.id.imageView_battery);
				ImageView imageView_GPSStatus = (ImageView) v.findViewById(R.id.imageView_gpsstatus);
				LinearLayout llMarkerImage = (LinearLayout) v.findViewById(R.id.linearlayout_MarkerImage);
				ImageView imageView_MarkerImage = (ImageView) v.findViewById(R.id.imageView_MarkerImage);
				LinearLayout llParkingInfo = (LinearLayout) v.findViewById(R.id.linearlayout_parkinginfo);
				ImageView imageView_Parking = (ImageView) v.findViewById(R.id.imageView_parking);
				ImageView imageView_ParkDuration = (ImageView) v.findViewById(R.id.imageView_parkduration);
				TextView tvParkDuration = (TextView) v.findViewById(R.id.textView_parkduration);
				ImageView imageView_TOTParkDuration = (ImageView) v.findViewById(R.id.imageView_totparkduration);
				TextView tvTOTParkDuration = (TextView) v.findViewById(R.id.textView_totparkduration);
				LinearLayout llStartedAt = (LinearLayout) v.findViewById(R.id.linearlayout_StartedAt);
				ImageView imageView_StartedAt = (ImageView) v.findViewById(R.id.imageView_StartedAt);
				TextView tvStartedAt = (TextView) v.findViewById(R.id.textView_StartedAt);
				LinearLayout llVehicleRunnInfo = (LinearLayout) v.findViewById(R.id.linearlayout_vehiclerunninfo);
				TextView tvTotalKMFromLast = (TextView) v.findViewById(R.id.textView_travellkmfromlast);
				ImageView imageView_TravellKMFromFirst = (ImageView) v.findViewById(R.id.imageView_travellkmfromfirst);
				TextView tvTotalKM = (TextView) v.findViewById(R.id.textView_travellkmfromfirst);
				ImageView imageView_TravellTimeFromLast = (ImageView) v.findViewById(R.id.imageView_travelltimefromlast);
				TextView tvTravellTimeFromLast = (TextView) v.findViewById(R.id.textView_travelltimefromlast);
				ImageView imageView_TravellTimeFromFirst = (ImageView) v.findViewById(R.id.imageView_travelltimefromfirst);
				TextView tvTravellTimeFromFirst = (TextView) v.findViewById(R.id.textView_travelltimefromfirst);

				LinearLayout llVehicleSpeedInfo = (LinearLayout) v.findViewById(R.id.linearlayout_vehiclespeedinfo);
				TextView tvAVGSPEEDFromLast = (TextView) v.findViewById(R.id.textView_avgspeedfromlast);
				ImageView imageView_MaxSpeedFromLast = (ImageView) v.findViewById(R.id.imageView_maxspeedfromlast);
				TextView tvMaxSpeedFromLast = (TextView) v.findViewById(R.id.textView_maxspeedfromlast);
				ImageView imageView_AVGSpeedFromFirst = (ImageView) v.findViewById(R.id.imageView_avgspeedfromfirst);
				TextView tvAVGSpeedFromFirst = (TextView) v.findViewById(R.id.textView_avgspeedfromfirst);
				ImageView imageView_MaxSpeedFromFirst = (ImageView) v.findViewById(R.id.imageView_maxspeedfromfirst);
				TextView tvMaxSpeedFromFirst = (TextView) v.findViewById(R.id.textView_maxspeedfromfirst);
				LinearLayout llLatLngInfo = (LinearLayout) v.findViewById(R.id.linearlayout_latlnginfo);

				tvVehicle.setText("" + mapAllData.get("VEHICLE_NO"));
				tvVehicleType.setText("" + mapAllData.get("VEHICLE"));
				tvEmpInfo.setText("" + mapAllData.get("DRIVER"));

				// The arrival text for this stop is shown at once and is then extended with any
				// address the device Geocoder returns.
				if (mapAllData.get("GEOCODE").equals("Google")) {
					tvVehicleLoc.setText("" + sArrivalArr[iMarkerNo]);
					List<Address> googleAddresh = null;
					googleAddresh = new ArrayList<Address>();
					Geocoder geocoder = new Geocoder(getActivity());
					try {
						googleAddresh = geocoder.getFromLocation(marker.getPosition().latitude,	marker.getPosition().longitude, 1);

						// Non-null address lines are joined with commas in order, e.g. lines "A",
						// null, "C" give "A,C". If none are present, only the arrival text
						// remains.
						String sLocation = "";
						if (googleAddresh != null && !googleAddresh.isEmpty()) {
							if (googleAddresh.get(0).getAddressLine(0) != null)
								sLocation = googleAddresh.get(0).getAddressLine(0);
							if (googleAddresh.get(0).getAddressLine(1) != null) {
								if (sLocation.equals(""))
									sLocation = googleAddresh.get(0).getAddressLine(1);
								else
									sLocation = sLocation+ ","+ googleAddresh.get(0).getAddressLine(1);
							}
							if (googleAddresh.get(0).getAddressLine(2) != null) {
								if (sLocation.equals(""))
									sLocation = googleAddresh.get(0).getAddressLine(2);
								else
									sLocation = sLocation+ ","	+ googleAddresh.get(0).getAddressLine(2);
							}
						}

						if (sLocation.equals(""))
							tvVehicleLoc.setText("" + sArrivalArr[iMarkerNo]);
						else
							tvVehicleLoc.setText(sArrivalArr[iMarkerNo]+ "-"+ sLocation);
					} catch (IOException e) {e.printStackTrace();}
				} else {
					// Without device geocoding, the arrival text and the server's LOCATION are
					// joined with "-".
					tvVehicleLoc.setText(sArrivalArr[iMarkerNo]+ "-"+ mapTooltipObj.get("LOCATION"));
				}
				tvLat.setText("" + mapTooltipObj.get("LATITUDE"));
				tvLong.setText("" + mapTooltipObj.get("LONGITUDE"));
				llLatLngInfo.setVisibility(View.GONE);

				if (mapAllData.get("ISBATTERYSTATUS").equals("YES")	|| mapAllData.get("ISGPSSTATUS").equals("YES")) {
					if (mapAllData.get("ISBATTERYSTATUS").equals("YES") && !mapAllData.get("BATTERY_STATUS").equals("NO_DATA")) {
						llVehiclePortsInfo.setVisibility(View.VISIBLE);
						tvBattery.setVisibility(View.VISIBLE);
						imageView_Battery.setVisibility(View.VISIBLE);

						// Same bands as the PowerPort tooltip, plus the number itself, e.g. "75%".
						int ibtryStatus = Integer.parseInt(mapAllData.get("BATTERY_STATUS").split("@")[iMarkerNo]);
						if (ibtryStatus > 89)
							imageView_Battery.setImageResource(R.drawable.battery_level_05);
						else if (ibtryStatus > 69)
							imageView_Battery.setImageResource(R.drawable.battery_level_04);
						else if (ibtryStatus > 49)
							imageView_Battery.setImageResource(R.drawable.battery_level_03);
						else if (ibtryStatus > 29)
							imageView_Battery.setImageResource(R.drawable.battery_level_02);
						else if (ibtryStatus > 9)
							imageView_Battery.setImageResource(R.drawable.battery_level_01);
						else
							imageView_Battery.setImageResource(R.drawable.battery_level_0);
						tvBatteryValue.setVisibility(View.VISIBLE);
						tvBatteryValue.setText(ibtryStatus + "%");
					}

					if (mapAllData.get("ISGPSSTATUS").equals("YES")	&& !mapAllData.get("GPS_STATUS").equals("NO_DATA")) {
						llVehiclePortsInfo.setVisibility(View.VISIBLE);
						tvGPSStatus.setVisibility(View.VISIBLE);
						imageView_GPSStatus.setVisibility(View.VISIBLE);

						if (Integer.parseInt(mapAllData.get("GPS_STATUS").split("@")[iMarkerNo]) == 0)
							imageView_GPSStatus.setImageResource(R.drawable.red);
						else
							imageView_GPSStatus.setImageResource(R.drawable.green);
					}
				}

				// The marker image mirrors the map icon: finish, green or red flag, or the
				// numbered red drawable for midpoints.
				if (mapTooltipObj.get("FLAG").equals("END")) {
					llMarkerImage.setVisibility(View.VISIBLE);
					imageView_MarkerImage.setImageResource(R.drawable.flag_finish);
				} else if (mapTooltipObj.get("FLAG").equals("START")) {
					llMarkerImage.setVisibility(View.VISIBLE);
					imageView_MarkerImage.setImageResource(R.drawable.flag_green);
				} else if (mapTooltipObj.get("FLAG").equals("CONTINUOUS")) {
					llMarkerImage.setVisibility(View.VISIBLE);
					imageView_MarkerImage.setImageResource(R.drawable.flag_red);
				} else if (mapTooltipObj.get("FLAG").equals("MIDPOINT")) {
					llMarkerImage.setVisibility(View.VISIBLE);
					int iStopImageId = getResources().getIdentifier("red"+ iMarkerNo, "drawable",getActivity().getPackageName());
					imageView_MarkerImage.setImageResource(iStopImageId);
				}

				// Park duration for this stop applies to every flag except CONTINUOUS.
				if (mapTooltipObj.get("FLAG").equals("MIDPOINT")|| mapTooltipObj.get("FLAG").equals("END")
					|| mapTooltipObj.get("FLAG").equals("BLANK")|| mapTooltipObj.get("FLAG").equals("START")) {
					llParkingInfo.setVisibility(View.VISIBLE);
					imageView_Parking.setVisibility(View.VISIBLE);
					imageView_ParkDuration.setVisibility(View.VISIBLE);
					tvParkDuration.setVisibility(View.VISIBLE);
					tvParkDuration.setText("" + sLTCPark[iMarkerNo]);
				}
				// "Started at" uses the DEPARTURE entry and is hidden for BLANK and CONTINUOUS
				// stops.
				if (!mapTooltipObj.get("FLAG").equals("BLANK")	&& !mapTooltipObj.get("FLAG").equals("CONTINUOUS")) {
					llStartedAt.setVisibility(View.VISIBLE);
					imageView_StartedAt.setVisibility(View.VISIBLE);
					tvStartedAt.setVisibility(View.VISIBLE);
					tvStartedAt.setText("" + sDeparture[iMarkerNo]);
				}
				// Distance, time and speed since the last stop and since the first stop apply to
				// MIDPOINT, END and CONTINUOUS, together with the total park time; each value is
				// taken from the matching array at this marker's index.
				if (mapTooltipObj.get("FLAG").equals("MIDPOINT")|| mapTooltipObj.get("FLAG").equals("END")
						|| mapTooltipObj.get("FLAG").equals("CONTINUOUS")) {
					llVehicleRunnInfo.setVisibility(View.VISIBLE);
					tvTotalKMFromLast.setVisibility(View.VISIBLE);
					imageView_TravellKMFromFirst.setVisibility(View.VISIBLE);
					tvTotalKM.setVisibility(View.VISIBLE);
					imageView_TravellTimeFromLast.setVisibility(View.VISIBLE);
					tvTravellTimeFromLast.setVisibility(View.VISIBLE);
					imageView_TravellTimeFromFirst.setVisibility(View.VISIBLE);
					tvTravellTimeFromFirst.setVisibility(View.VISIBLE);
					llVehicleSpeedInfo.setVisibility(View.VISIBLE);
					tvAVGSPEEDFromLast.setVisibility(View.VISIBLE);
					imageView_MaxSpeedFromLast.setVisibility(View.VISIBLE);
					tvMaxSpeedFromLast.setVisibility(View.VISIBLE);
					imageView_AVGSpeedFromFirst.setVisibility(View.VISIBLE);
					tvAVGSpeedFromFirst.setVisibility(View.VISIBLE);
					imageView_MaxSpeedFromFirst.setVisibility(View.VISIBLE);
					tvMaxSpeedFromFirst.setVisibility(View.VISIBLE);
					tvTotalKMFromLast.setText("" + sLTCkm[iMarkerNo]);
					tvTotalKM.setText("" + sTotalkm[iMarkerNo]);
					tvTravellTimeFromLast.setText("" + sLTCTime[iMarkerNo]);
					tvTravellTimeFromFirst.setText("" + sTotalTime[iMarkerNo]);
					tvAVGSPEEDFromLast.setText("" + sLTCAVG[iMarkerNo]);
					tvMaxSpeedFromLast.setText("" + sLTCMAX[iMarkerNo]);
					tvAVGSpeedFromFirst.setText("" + sTotalAVG[iMarkerNo]);
					tvMaxSpeedFromFirst.setText("" + sTotalMAX[iMarkerNo]);
					llParkingInfo.setVisibility(View.VISIBLE);
					imageView_TOTParkDuration.setVisibility(View.VISIBLE);
					tvTOTParkDuration.setVisibility(View.VISIBLE);
					tvTOTParkDuration.setText("" + sTotalPark[iMarkerNo]);
				}
				llVehicleRunnInfo.setVisibility(View.GONE);
				llVehicleSpeedInfo.setVisibility(View.GONE);
				llParkingInfo.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace(); Log.e("Exception - setTooltip", ""+ e.getMessage());
			}
		}
	}
}
