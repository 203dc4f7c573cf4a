/*
 * Shows vehicles as labelled markers on a map and refreshes them every 60 seconds from a dashboard
 * service. A drop-down panel narrows the vehicles by company, branch or vehicle. onStart draws the
 * snapshot passed in the fragment arguments, and onResume starts a Timer whose task runs
 * RefreshLiveTracking, whose onPostExecute redraws through setVehicleOnMap. Tapping a marker sends
 * the fields packed in its title to GetToolTip, which shows a loading info window and then the
 * filled tooltip. GetDropdownValues fills the three selection lists and installs the panel's
 * button listeners. The tasks, listeners and lifecycle methods share state through this fragment's
 * fields (id strings, fill and selection flags, timer, tooltip view v).
 */
package com.evlevan.vts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import java.util.ArrayList;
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

import pl.mg6.android.maps.extensions.ClusteringSettings;
import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.MarkerOptions;
import pl.mg6.android.maps.extensions.SupportMapFragment;

@SuppressLint("NewApi") 
public class LiveTrackingFragment extends Fragment {
	/**
	 * Set by initilizeMap. The spinner listener checks it for null, because the spinner can fire
	 * before the map exists or after initilizeMap failed.
	 */
	GoogleMap googleMap = null;
	/**
	 * Outer keys are decimal indexes as strings ("0", "1", ...), and each inner map holds one
	 * vehicle's fields. The "0" entry may also carry "counter", the number of entries.
	 */
	Map<String, Map<String, String>> mapObj = null;
	/**
	 * Kept from onStart because setVehicleOnMap reads its "Type" entry on every redraw, including
	 * redraws triggered by the timer.
	 */
	Bundle bundle = null;
	AlertDialog alertdialog = null;
	Context context = null;
	/**
	 * Kept from onCreateView so the info window adapters installed later by GetToolTip can inflate
	 * the loading and tooltip layouts.
	 */
	LayoutInflater inflater = null;
	/**
	 * showSelectors toggles this panel between VISIBLE and INVISIBLE, and the Done button hides
	 * it.
	 */
	RelativeLayout relativeDropPanel = null;
	
	/**
	 * Looked up again inside the current tooltip view v on each setTooltip call, so they point
	 * into whichever info window was inflated last.
	 */
	TextView 
	tvVehicle = null, tvVehicleType = null, tvEmpInfo = null, 
	tvVehicleLoc = null, tvLat = null, tvLong = null, tvLastUpdateTime = null, tvParkDuration = null,
	tvTotparkduration = null, tvTravellkmfromlast = null, tvTravellkmfromfirst = null,
	tvTravelltimefromlast = null, tvTravelltimefromfirst = null, tvAvgspeedfromlast = null,
	tvMaxspeedfromlast = null, tvAvgspeedfromfirst = null, tvMaxspeedfromfirst = null, 
	tvSpeedMeter = null,
	tvIgnition = null, tvPower = null, tvAc = null, tvDoor = null, tvTank = null,
	tvFuel = null, tvGPS = null, tvOdomLab = null, tvOdomVal = null;
	
	/**
	 * Port status lights in the tooltip; setTooltip sets each one to the green or red drawable.
	 */
	ImageView 
	imageView_ignition = null, imageView_power = null,
	imageView_ac = null, imageView_door = null, imageView_tank = null,
	imageView_fuel = null, imageView_GPS = null;
	
	/**
	 * The view most recently inflated by an info window adapter. setTooltip reads views out of it,
	 * so it must run right after the inflation inside getInfoContents.
	 */
	View v=null;
	ViewGroup root=null;
	/**
	 * The single refresh loop. Every place that creates one also assigns doAsynchronousTask right
	 * after, so the two are non-null together once a loop has started.
	 */
	Timer timerLiveTrack=null;
	TimerTask doAsynchronousTask=null;
	/**
	 * Source of "userId", which is sent with every request as a string (a missing id becomes
	 * "null").
	 */
	SharedPreferences spf = null;
	/**
	 * Multiple-choice lists. A checked row's position i is used as the key ""+i into mapComp,
	 * mapBranch or mapVeh to find that row's id.
	 */
	ListView Complistview=null, Branchlistview=null, Vehlistview=null;
	
	Button Compbutton=null, Branchbutton=null, Vehbutton=null, Donebutton=null;
	
	/**
	 * True until showSelectors has run once, so the company list is requested only on the first
	 * opening of the panel.
	 */
	boolean	bCompdata = true;
	
	Animation animDropPanel = null, animCloseDropPanel = null;
	ProgressBar progDroppanel = null;
	
    /**
     * Values are "id,label" strings. Part [0] is sent to the server and part [1] is shown, so
     * "12,Depot" sends 12 and displays Depot. The keys are row positions "0".."n-1".
     */
    Map<String, String> mapComp = null;
    Map<String, String> mapBranch = null;
    Map<String, String> mapVeh = null;
    ArrayAdapter<String> adapterComp = null;
    
    /**
     * Tell setDropdowndata which lists the next dropdown response refills. The item-click
     * listeners set one of the last two and clear the other.
     */
    boolean bFillCompDropFlag = false, 
    		bFillBranchVehDropFlag = false, 
    		bFillVehDropFlag = false;
    /**
     * Which level the map currently follows. Done sets at most one of them true, and onResume uses
     * it to restart the timer with the same filter. setVehicleOnMap uses them to skip the "Type"
     * filter once the user has chosen a selection.
     */
    boolean bSetVehiclesFromCompDrop = false, 
    		bSetVehiclesFromBranchDrop = false, 
    		bSetVehiclesFromVehDrop = false;
    /**
     * Lets the camera fit the markers on the first successful draw only, so later refreshes leave
     * the user's pan and zoom alone.
     */
    boolean bZoomMap = true;
    
    /**
     * Comma-joined ids such as "4,9,12", rebuilt from the checked rows before each use. Timer
     * tasks read these fields at every tick, so a later rebuild changes what the next tick sends.
     */
    String sCompId = null, sBranchId = null, sVehId = null;
    Spinner spinnerMap = null;
    
    
    	/**
    	 * Inflates the layout and wires the panel views, the map type spinner, the preferences and
    	 * the map. Any exception is logged and root is still returned, which may be null if
    	 * inflation itself failed.
    	 */
    	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
    		
    		// The HTTP bodies are read in onPostExecute and the Geocoder lookup runs in
    		// setTooltip, both on the main thread. permitAll keeps StrictMode from rejecting that
    		// work on API levels above 9.
    		if (Build.VERSION.SDK_INT > 9) {
			      StrictMode.ThreadPolicy policy = 
			          new StrictMode.ThreadPolicy.Builder().permitAll().build();
			      StrictMode.setThreadPolicy(policy);
			    }
			
        try {
        	this.inflater = inflater;
        	
            android.util.Log.d("LiveTrackingFragment", "onCreateView");
            // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called, which is how
            // the action_spinner item opens the selection panel.
            setHasOptionsMenu(true);
            root = (ViewGroup) inflater.inflate(R.layout.livetracking, container, false);
            
            relativeDropPanel = (RelativeLayout) root.findViewById(R.id.dropdown_panel);
            
            Compbutton = (Button) root.findViewById(R.id.Compbutton);
            Branchbutton = (Button) root.findViewById(R.id.Branchbutton);
            Vehbutton = (Button) root.findViewById(R.id.Vehbutton);
            Donebutton = (Button) root.findViewById(R.id.Donebutton);
            
            Complistview = (ListView) root.findViewById(R.id.Complistview);
            Branchlistview = (ListView) root.findViewById(R.id.Branchlistview);
            Vehlistview = (ListView) root.findViewById(R.id.Vehlistview);
            
            progDroppanel = (ProgressBar) root.findViewById(R.id.progressBar_Droppanel);
            
            spinnerMap = (Spinner) root.findViewById(R.id.spinnerMapType);
            
            //Set dropdownvalues
            List<String> listMapType = new ArrayList<String>();
            // The order of these four entries must match positions 0 to 3 in onItemSelected below;
            // reorder both together.
            listMapType.add("Map");
            listMapType.add("Satellite");
            listMapType.add("Hybrid");
            listMapType.add("Terrain");
            
            ArrayAdapter<String> adapterMaptype = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listMapType);
            adapterMaptype.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerMap.setAdapter(adapterMaptype);
            
            spinnerMap.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapterView,
						View view, int position, long id) {
					
					// Maps the spinner position to a map type: 0 normal, 1 satellite, 2 hybrid, 3
					// terrain.
					if (position == 0) {
						if (googleMap != null) {
							googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
						}
					} else if(position == 1) {
						if (googleMap != null) {
							googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE);
						}
					} else if (position == 2) {
						if (googleMap != null) {
							googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID);
						}
					} else if (position == 3) {
						if (googleMap != null) {
							googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			});
            
            // The file name is this literal string, not a resource lookup. It has to be the same
            // file in which "userId" was written, or every request sends "null".
            spf = getActivity().getApplicationContext().getSharedPreferences("R.strings.storeIdPw", Context.MODE_PRIVATE);
            
            // Depends on a SupportMapFragment being findable under R.id.map through
            // getFragmentManager; otherwise googleMap stays null.
            initilizeMap();
            
        } catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception - onCreateView", ""+e.getMessage());
		}
        
        return root;
    }
	
	@Override
	public void onPause() {
		// Cancelling stops future ticks only; a RefreshLiveTracking that has already started still
		// finishes. A cancelled Timer cannot be rescheduled, so onResume builds a new one.
		super.onPause();
		android.util.Log.d("LiveTrackingFragment", "OnPause");
		if (timerLiveTrack != null) {
			timerLiveTrack.cancel();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		android.util.Log.d("LiveTrackingFragment", "OnResume");
		try {
			// Checks the most specific selection first (vehicles, then branches, then companies)
			// and otherwise asks for all of the user's vehicles. Done leaves at most one flag
			// true, so exactly one branch applies.
			if (bSetVehiclesFromVehDrop) {
				sVehId = null;
				// If no vehicle row is checked, sVehId stays null and no timer starts, so the map
				// keeps whatever markers it last drew.
				if (Vehlistview.getAdapter() != null && Vehlistview.getAdapter().getCount() > 0) {
					for (int i=0; i<Vehlistview.getAdapter().getCount(); i++) {
						if (Vehlistview.isItemChecked(i)) {
							if (sVehId == null) {
								// Keeps only the id before the first comma, e.g. "31,Truck A"
								// gives "31"; further ids are appended as ",31".
								sVehId = mapVeh.get(""+i).split(",")[0];
							} else {
								sVehId += ","+mapVeh.get(""+i).split(",")[0];
							}
						}
					}
				}
				
				if (sVehId != null) {
					timerLiveTrack=new Timer(); 
			  		doAsynchronousTask = new TimerTask() {       
		    			public void run() {
							Hashtable<String, String> htData = new Hashtable<String, String>();						
							// The request map is built at each tick, so it always carries the
							// current sVehId rather than the value it had when the timer was
							// created.
							htData.put("UserId", ""+spf.getString("userId", null));
							htData.put("sVehicleId", ""+sVehId);
							
							new RefreshLiveTracking().execute(htData);
		    			}
		  			};
		  			// A delay of 0 with a period of 60000 ms refreshes immediately and then once a
		  			// minute, on the Timer's own background thread.
		  			timerLiveTrack.scheduleAtFixedRate(doAsynchronousTask, 0, 60000);
				}
			} else if (bSetVehiclesFromBranchDrop) {
				sBranchId = null;
				if (Branchlistview.getAdapter() != null && Branchlistview.getAdapter().getCount() > 0) {
					for (int i=0; i<Branchlistview.getAdapter().getCount(); i++) {
						if (Branchlistview.isItemChecked(i)) {
							if (sBranchId == null) {
								// Same id extraction as for vehicles, using the branch map and the
								// checked branch rows.
								sBranchId = mapBranch.get(""+i).split(",")[0];
							} else {
								sBranchId += ","+mapBranch.get(""+i).split(",")[0];
							}
						}
					}
				}
				
				if (sBranchId != null) {
					timerLiveTrack = new Timer();
					doAsynchronousTask = new TimerTask() {
						public void run() {
							Hashtable<String, String> htData = new Hashtable<String, String>();
							htData.put("UserId", ""+spf.getString("userId", null));
							htData.put("sLocationId", ""+sBranchId);
							
							new RefreshLiveTracking().execute(htData);
						}
					};
					// The branch filter is sent as sLocationId, which RefreshLiveTracking forwards
					// under the same name.
					timerLiveTrack.scheduleAtFixedRate(doAsynchronousTask, 0, 60000);
				}
				
			} else if (bSetVehiclesFromCompDrop) {				
				sCompId = null;
				if (Complistview.getAdapter() != null && Complistview.getAdapter().getCount() > 0) {
					for (int i=0; i<Complistview.getAdapter().getCount(); i++) {
						if (Complistview.isItemChecked(i)) {
							if (sCompId == null) {
								sCompId = mapComp.get(""+i).split(",")[0];
							} else {
								sCompId += ","+mapComp.get(""+i).split(",")[0];
							}
						}
					}
					
					// No company checked means all companies: three rows with ids 4, 9 and 12 give
					// sCompId "4,9,12".
					if (sCompId == null) {
						for (int i=0; i<Complistview.getAdapter().getCount(); i++) {
							if (sCompId == null) {
								sCompId = mapComp.get(""+i).split(",")[0];
							} else {
								sCompId += ","+mapComp.get(""+i).split(",")[0];
							}
						}
					}
				}
				
				if (sCompId != null) {
					timerLiveTrack = new Timer();
					doAsynchronousTask = new TimerTask() {
						public void run() {
							Hashtable<String, String> htData = new Hashtable<String, String>();							
							htData.put("UserId", ""+spf.getString("userId", null));
							htData.put("sCompanyId", ""+sCompId);
							
							new RefreshLiveTracking().execute(htData);
						}
					};
					timerLiveTrack.scheduleAtFixedRate(doAsynchronousTask, 0, 60000);
				}
			} else {
				// No selection made yet: only UserId is sent, and the server's answer decides
				// which vehicles appear.
				timerLiveTrack = new Timer();
				doAsynchronousTask = new TimerTask() {
					public void run() {
						Hashtable<String, String> htData = new Hashtable<String, String>();
						Log.d("livetracking timer calling", "timer calling");
						htData.put("UserId", ""+spf.getString("userId", null));						
						new RefreshLiveTracking().execute(htData);						
					}
				};
				timerLiveTrack.scheduleAtFixedRate(doAsynchronousTask, 0, 60000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Removes action_notification before inflating the main menu so this screen does not show
    	// that item.
    	menu.removeItem(R.id.action_notification);
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// action_spinner is consumed here. Other items go to the superclass, and an exception
    	// leaves the result false.
    	boolean flag = false;
    	try {
    	switch(item.getItemId()) {
            case R.id.action_spinner:
            	showSelectors();
                return true;
            default:
            	flag = super.onOptionsItemSelected(item);
    	}
    	} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception - onOptionsItemSelected", ""+e.getMessage());
		}
    	return flag;
    }
    
    /**
     * Toggles the selection panel, playing the drop or close animation. The first time it opens it
     * requests the company list with only the user id, and bFillCompDropFlag routes the answer to
     * the company list in setDropdowndata.
     */
    public void showSelectors() {
    	try {
    	// Both animations are reloaded on each call; the Done listener reuses animCloseDropPanel,
    	// so it depends on this method having run first.
    	animDropPanel = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_drop_panel);
    	animCloseDropPanel = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_close_drop_panel);
    	
    	if (relativeDropPanel.getVisibility() == View.INVISIBLE) {
    		relativeDropPanel.setVisibility(View.VISIBLE);
	    	relativeDropPanel.setAnimation(animDropPanel);
	    	
	    	if (bCompdata) {
		    	bFillCompDropFlag = true;
		    	Hashtable<String, String> htData = new Hashtable<String, String>();
		    	htData.put("sUserId", ""+spf.getString("userId", null));
		    	new GetDropdownValues().execute(htData);
	    	}	    	
    	} else {
    		relativeDropPanel.setVisibility(View.INVISIBLE);
    		relativeDropPanel.setAnimation(animCloseDropPanel);
    	}
    	
    	// Cleared after the first call whichever way the panel toggled, so only that first call
    	// can request companies.
    	bCompdata = false;
    	} catch (Exception ex) {
    		Log.e("Exception - showSelectors", ""+ex.getMessage());
    		ex.printStackTrace();
    	}
    }
	
	/**
	 * Runs before onResume on each start, so the snapshot from the arguments is drawn before the
	 * timer's first response replaces it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		try {
			android.util.Log.d("LiveTrackingFragment", "onStart");
			bundle = getArguments();
			// Unchecked cast of the "MapObj" argument. Missing arguments or a missing key throw,
			// and the throw is caught and logged with nothing drawn.
			mapObj = (Map<String, Map<String, String>>) bundle.getSerializable("MapObj");				
			
			if (mapObj.size() > 0) {
				setVehicleOnMap(mapObj);
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception - onStart", ""+e.getMessage());
		}	
	}
	
	@Override
	public void onDestroyView() {
		// Cancels and purges the timer and its task, then nulls both so the Done listener's
		// "timerLiveTrack != null" check finds nothing left to stop.
		super.onDestroyView();
		android.util.Log.d("LiveTrackingFragment", "onDestroyView");
		if (timerLiveTrack != null) {
			timerLiveTrack.cancel();
			timerLiveTrack.purge();
			doAsynchronousTask.cancel();
		}
		
		timerLiveTrack = null;
		doAsynchronousTask = null;
	}
	
	private void initilizeMap() {
		try {
			android.util.Log.d("LiveTrackingFragment", "initilizeMap");
			// Built on the application context with the holo dark theme and titled here. The code
			// shown does not display it.
			alertdialog = new AlertDialog.Builder(getActivity().getApplicationContext(), AlertDialog.THEME_HOLO_DARK).create();
			alertdialog.setTitle("FleetTracker");
	
			googleMap = null;
			if (googleMap == null) {
				android.util.Log.d("LiveTrackingFragment", "initilizeMap");
				// Fetches the extended map from the map fragment. If the fragment is not found,
				// the call throws and the catch logs it, leaving googleMap null.
				SupportMapFragment sf = (SupportMapFragment)getFragmentManager().findFragmentById(R.id.map);
				googleMap = sf.getExtendedMap();
				
				// Turns on the traffic, indoor and my-location layers once, when the map is
				// obtained.
				googleMap.setTrafficEnabled(true);
				googleMap.setIndoorEnabled(true);
				googleMap.setMyLocationEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception - initilizeMap", ""+e.getMessage());
		}		
	}
	
	/**
	 * Clears the map and draws one marker per vehicle entry. Each vehicle is classified as
	 * InActive (blue), Idle (orange), Running (green) or Stopped (red), and its icon is labelled
	 * with VEHICLE_NUMBER. The method then installs the marker click listener and clustering, and
	 * moves the camera on the first draw. Entries are read as map.get("0") through
	 * map.get(""+(counter-1)).
	 */
	public void setVehicleOnMap(Map<String, Map<String, String>> map) {
		try {
			Log.d("set on vehicle", "set on vehicle");
			
			// Clearing first makes each refresh replace the markers instead of piling new ones on
			// the old.
			googleMap.clear();
						
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			ClusteringSettings settings = new ClusteringSettings();
			settings.addMarkersDynamically(true);
			
			int iCounter = 0;
			// If entry "0" has no "counter", iCounter is 0 and nothing is drawn. A missing "0"
			// entry throws into the catch after the map was already cleared.
			if (map.get("0").containsKey("counter")) {
				iCounter = Integer.parseInt(map.get("0").get("counter"));
			}
			
			int iIgnitionValue = 0;
			// "Type" comes from the fragment arguments. The values compared below are "Total",
			// "InAct", "Idle", "Runn" and "Stop".
			String sType = bundle.getString("Type"), sVehicleRunningStatus;
			MarkerOptions marker;
			double lat, lng;
			
			// Filtered mode: with a "Type" other than "Total" and no drop-down selection in
			// effect, only vehicles whose status matches the type get a marker. A missing "Type"
			// or any active selection falls through to the draw-all branch.
			if (bundle.containsKey("Type") && !sType.equals("Total") && !bSetVehiclesFromCompDrop 
					&& !bSetVehiclesFromBranchDrop && !bSetVehiclesFromVehDrop) {
				googleMap.clear();
				
				for (int i = 0; i < iCounter; i++) {
					Map<String,String> mapAllData = map.get(""+i);
					
					if (mapAllData.size() != 0) {
						int iSpeed = 0;
						iIgnitionValue = 0;
						// IOVALUE lists "port=value" pairs separated by commas. The value whose
						// port equals IGNITIONPORT becomes the ignition value: "2=1,5=0" with
						// IGNITIONPORT "2" gives 1. With no match it stays 0.
						if (mapAllData.containsKey("IOVALUE")) {
							String[] sIOValue = mapAllData.get("IOVALUE").split(",");
							for (int j = 0; j < sIOValue.length; j++) {
								String[] sIgnition = sIOValue[j].split("=");
								if (sIgnition[0].equals(mapAllData.get("IGNITIONPORT"))) {
									iIgnitionValue = Integer.parseInt(sIgnition[1]);
								}
							}
						}
						
						String sVehicleInActiveStatus = mapAllData.get("CONT_DATA_RECEIVED_TIME"), 
								sVehicleIdelStatus = mapAllData.get("IDEL_STATUS");
						// SPEED must be an integer string. A value like "12.5" throws and ends the
						// whole draw in the outer catch, keeping only the markers added so far.
						iSpeed = Integer.parseInt(mapAllData.get("SPEED"));
						
						// Movement overrides a reported ignition-off. Ignition 0 at speed 12
						// becomes 1, while speed 5 or below leaves it at 0.
						if (iIgnitionValue==0 && iSpeed>5) {
							iIgnitionValue = 1;
						}
						
						// With ignition on, CONT_DATA_RECEIVED_TIME "true" means InActive.
						// Otherwise IDEL_STATUS "true" means Idle, and anything else means
						// Running. In this filtered branch each is drawn only when sType names
						// that status.
						if (iIgnitionValue == 1) {
							if (sVehicleInActiveStatus.equals("true") && sType.equals("InAct")) {
								sVehicleRunningStatus = "InActive";
								lat = Double.parseDouble(mapAllData.get("LAT"));
								lng = Double.parseDouble(mapAllData.get("LON"));									
								// The title packs nine comma-separated fields in the order the
								// click listener splits them: vehicle id, ignition port, status,
								// AC, fuel, ignition value, tank, door, power. A comma inside any
								// field would shift the fields after it.
								marker = new MarkerOptions()
												.position(new LatLng(lat, lng))
												.title(				
														mapAllData.get("VEHICLE_ID")+","+
														mapAllData.get("IGNITIONPORT")+","+
														sVehicleRunningStatus+","+
														mapAllData.get("ACPORT")+","+
														mapAllData.get("FUELPORT")+","+
														iIgnitionValue+","+
														mapAllData.get("TANKPORT")+","+
														mapAllData.get("DOORPORT")+","+
														mapAllData.get("POWERPORT")
														)
												.icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.marker_blue, ""+mapAllData.get("VEHICLE_NUMBER"))));
								// Only markers actually added extend the bounds, so the camera fit
								// covers just the drawn vehicles.
								builder.include(marker.getPosition());
								googleMap.addMarker(marker);
								
							} else if (!sVehicleInActiveStatus.equals("true")) {
								// Idle needs both IDEL_STATUS "true" and the "Idle" type; an idle
								// vehicle under another type is skipped, not reclassified.
								if (sVehicleIdelStatus.equals("true") && sType.equals("Idle")) {
									sVehicleRunningStatus = "Idle";
									lat = Double.parseDouble(mapAllData.get("LAT"));
									lng = Double.parseDouble(mapAllData.get("LON"));									
									marker = new MarkerOptions()
													.position(new LatLng(lat, lng))
													.title(				
															mapAllData.get("VEHICLE_ID")+","+
															mapAllData.get("IGNITIONPORT")+","+
															sVehicleRunningStatus+","+
															mapAllData.get("ACPORT")+","+
															mapAllData.get("FUELPORT")+","+
															iIgnitionValue+","+
															mapAllData.get("TANKPORT")+","+
															mapAllData.get("DOORPORT")+","+
															mapAllData.get("POWERPORT")
															)
													.icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.marker_orange, ""+mapAllData.get("VEHICLE_NUMBER"))));
									builder.include(marker.getPosition());
									googleMap.addMarker(marker);
									
								} else if (!sVehicleIdelStatus.equals("true")) {
									// Running is recognised for any type, but the marker is drawn
									// only when sType is "Runn".
									sVehicleRunningStatus = "Running";
									if (sType.equals("Runn")) {
										lat = Double.parseDouble(mapAllData.get("LAT"));
										lng = Double.parseDouble(mapAllData.get("LON"));										
										marker = new MarkerOptions()
														.position(new LatLng(lat, lng))
														.title(				
																mapAllData.get("VEHICLE_ID")+","+
																mapAllData.get("IGNITIONPORT")+","+
																sVehicleRunningStatus+","+
																mapAllData.get("ACPORT")+","+
																mapAllData.get("FUELPORT")+","+
																iIgnitionValue+","+
																mapAllData.get("TANKPORT")+","+
																mapAllData.get("DOORPORT")+","+
																mapAllData.get("POWERPORT")
																)
														.icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.marker_green, ""+mapAllData.get("VEHICLE_NUMBER"))));
										builder.include(marker.getPosition());
										googleMap.addMarker(marker);
										
									}
								}
							}
							
						} else {
							// Ignition not on: InActive is checked first, exactly as in the
							// ignition-on path.
							if (sVehicleInActiveStatus.equals("true") && sType.equals("InAct")) {
								sVehicleRunningStatus = "InActive";
								lat = Double.parseDouble(mapAllData.get("LAT"));
								lng = Double.parseDouble(mapAllData.get("LON"));									
								marker = new MarkerOptions()
												.position(new LatLng(lat, lng))
												.title(				
														mapAllData.get("VEHICLE_ID")+","+
														mapAllData.get("IGNITIONPORT")+","+
														sVehicleRunningStatus+","+
														mapAllData.get("ACPORT")+","+
														mapAllData.get("FUELPORT")+","+
														iIgnitionValue+","+
														mapAllData.get("TANKPORT")+","+
														mapAllData.get("DOORPORT")+","+
														mapAllData.get("POWERPORT")
														)
												.icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.marker_blue, ""+mapAllData.get("VEHICLE_NUMBER"))));
								builder.include(marker.getPosition());
								googleMap.addMarker(marker);
								
							} else if (!sVehicleInActiveStatus.equals("true")) {
								// Reached with speed above 5 only when the ignition value is
								// neither 0 nor 1, because 0 with speed above 5 was turned into 1
								// earlier.
								if (iSpeed > 5) {
									sVehicleRunningStatus = "Running";
									if (sType.equals("Runn")) {
										lat = Double.parseDouble(mapAllData.get("LAT"));
										lng = Double.parseDouble(mapAllData.get("LON"));										
										marker = new MarkerOptions()
														.position(new LatLng(lat, lng))
														.title(				
																mapAllData.get("VEHICLE_ID")+","+
																mapAllData.get("IGNITIONPORT")+","+
																sVehicleRunningStatus+","+
																mapAllData.get("ACPORT")+","+
																mapAllData.get("FUELPORT")+","+
																iIgnitionValue+","+
																mapAllData.get("TANKPORT")+","+
																mapAllData.get("DOORPORT")+","+
																mapAllData.get("POWERPORT")
																)
														.icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.marker_green, ""+mapAllData.get("VEHICLE_NUMBER"))));
										builder.include(marker.getPosition());
										googleMap.addMarker(marker);
										
									}
								} else {
									// Stopped (red) is drawn only under the "Stop" type.
									if (sType.equals("Stop")) {
										sVehicleRunningStatus = "Stopped";
										lat = Double.parseDouble(mapAllData.get("LAT"));
										lng = Double.parseDouble(mapAllData.get("LON"));										
										marker = new MarkerOptions()
														.position(new LatLng(lat, lng))
														.title(				
																mapAllData.get("VEHICLE_ID")+","+
																mapAllData.get("IGNITIONPORT")+","+
																sVehicleRunningStatus+","+
																mapAllData.get("ACPORT")+","+
																mapAllData.get("FUELPORT")+","+
																iIgnitionValue+","+
																mapAllData.get("TANKPORT")+","+
																mapAllData.get("DOORPORT")+","+
																mapAllData.get("POWERPORT")
																)
														.icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.marker_red, ""+mapAllData.get("VEHICLE_NUMBER"))));
										builder.include(marker.getPosition());
										googleMap.addMarker(marker);
										
									}
								}
							}
						}
					}
				}
				
			} else {
				// Draw-all mode: the same classification without a type check. Each branch only
				// builds the marker, which is added once at the end of the loop body.
				if (iCounter != 0) {
					for (int i = 0; i < iCounter; i++) {
						Map<String,String> mapAllData = map.get(""+i);
						
						if (mapAllData.size() != 0) {
							int iSpeed = 0;
							iIgnitionValue = 0;
							if (mapAllData.containsKey("IOVALUE")) {
								String[] sIOValue = mapAllData.get("IOVALUE").split(",");
								for (int j = 0; j < sIOValue.length; j++) {
									String[] sIgnition = sIOValue[j].split("=");
									if (sIgnition[0].equals(mapAllData.get("IGNITIONPORT"))) {
										iIgnitionValue = Integer.parseInt(sIgnition[1]);
									}
								}
							}
							
							String sVehicleInActiveStatus = mapAllData.get("CONT_DATA_RECEIVED_TIME"), 
									sVehicleIdelStatus = mapAllData.get("IDEL_STATUS");
							iSpeed = Integer.parseInt(mapAllData.get("SPEED"));
							
							if (iIgnitionValue==0 && iSpeed>5) {
								iIgnitionValue = 1;
							}
									
							if (iIgnitionValue == 1) {
									
								// Same order as the filtered path: InActive, then Idle, then
								// Running.
								if (sVehicleInActiveStatus.equals("true")) {
									sVehicleRunningStatus = "InActive";
									lat = Double.parseDouble(mapAllData.get("LAT"));
									lng = Double.parseDouble(mapAllData.get("LON"));									 
									marker = new MarkerOptions()
													.position(new LatLng(lat, lng))
													.title(				
															mapAllData.get("VEHICLE_ID")+","+
															mapAllData.get("IGNITIONPORT")+","+
															sVehicleRunningStatus+","+
															mapAllData.get("ACPORT")+","+
															mapAllData.get("FUELPORT")+","+
															iIgnitionValue+","+
															mapAllData.get("TANKPORT")+","+
															mapAllData.get("DOORPORT")+","+
															mapAllData.get("POWERPORT")
															)
													.icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.marker_blue, ""+mapAllData.get("VEHICLE_NUMBER"))));
									
								} else if (sVehicleIdelStatus.equals("true")) {
									sVehicleRunningStatus = "Idle";
									lat = Double.parseDouble(mapAllData.get("LAT"));
									lng = Double.parseDouble(mapAllData.get("LON"));									
									marker = new MarkerOptions()
													.position(new LatLng(lat, lng))
													.title(				
															mapAllData.get("VEHICLE_ID")+","+
															mapAllData.get("IGNITIONPORT")+","+
															sVehicleRunningStatus+","+
															mapAllData.get("ACPORT")+","+
															mapAllData.get("FUELPORT")+","+
															iIgnitionValue+","+
															mapAllData.get("TANKPORT")+","+
															mapAllData.get("DOORPORT")+","+
															mapAllData.get("POWERPORT")
															)
													.icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.marker_orange, ""+mapAllData.get("VEHICLE_NUMBER"))));
									
								} else {
									sVehicleRunningStatus = "Running";
									lat = Double.parseDouble(mapAllData.get("LAT"));
									lng = Double.parseDouble(mapAllData.get("LON"));									
									marker = new MarkerOptions()
													.position(new LatLng(lat, lng))
													.title(				
															mapAllData.get("VEHICLE_ID")+","+
															mapAllData.get("IGNITIONPORT")+","+
															sVehicleRunningStatus+","+
															mapAllData.get("ACPORT")+","+
															mapAllData.get("FUELPORT")+","+
															iIgnitionValue+","+
															mapAllData.get("TANKPORT")+","+
															mapAllData.get("DOORPORT")+","+
															mapAllData.get("POWERPORT")
															)
													.icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.marker_green, ""+mapAllData.get("VEHICLE_NUMBER"))));
								}
								
							} else {
								// With ignition off, speed above 5 means Running and anything else
								// means Stopped.
								if (sVehicleInActiveStatus.equals("true")) {
									sVehicleRunningStatus = "InActive";
									lat = Double.parseDouble(mapAllData.get("LAT"));
									lng = Double.parseDouble(mapAllData.get("LON"));									
									marker = new MarkerOptions()
													.position(new LatLng(lat, lng))
													.title(				
															mapAllData.get("VEHICLE_ID")+","+
															mapAllData.get("IGNITIONPORT")+","+
															sVehicleRunningStatus+","+
															mapAllData.get("ACPORT")+","+
															mapAllData.get("FUELPORT")+","+
															iIgnitionValue+","+
															mapAllData.get("TANKPORT")+","+
															mapAllData.get("DOORPORT")+","+
															mapAllData.get("POWERPORT")
															)
													.icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.marker_blue, ""+mapAllData.get("VEHICLE_NUMBER"))));
									
								} else if (iSpeed > 5) {
									sVehicleRunningStatus = "Running";
									lat = Double.parseDouble(mapAllData.get("LAT"));
									lng = Double.parseDouble(mapAllData.get("LON"));									
									marker = new MarkerOptions()
													.position(new LatLng(lat, lng))
													.title(				
															mapAllData.get("VEHICLE_ID")+","+
															mapAllData.get("IGNITIONPORT")+","+
															sVehicleRunningStatus+","+
															mapAllData.get("ACPORT")+","+
															mapAllData.get("FUELPORT")+","+
															iIgnitionValue+","+
															mapAllData.get("TANKPORT")+","+
															mapAllData.get("DOORPORT")+","+
															mapAllData.get("POWERPORT")
															)
													.icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.marker_green, ""+mapAllData.get("VEHICLE_NUMBER"))));
									
								} else {
									sVehicleRunningStatus = "Stopped";
									lat = Double.parseDouble(mapAllData.get("LAT"));
									lng = Double.parseDouble(mapAllData.get("LON"));									
									marker = new MarkerOptions()
													.position(new LatLng(lat, lng))
													.title(				
															mapAllData.get("VEHICLE_ID")+","+
															mapAllData.get("IGNITIONPORT")+","+
															sVehicleRunningStatus+","+
															mapAllData.get("ACPORT")+","+
															mapAllData.get("FUELPORT")+","+
															iIgnitionValue+","+
															mapAllData.get("TANKPORT")+","+
															mapAllData.get("DOORPORT")+","+
															mapAllData.get("POWERPORT")															
															)
													.icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.marker_red, ""+mapAllData.get("VEHICLE_NUMBER"))));
								}
							}
							
							// Every branch above assigns marker, so each non-empty entry adds
							// exactly one marker and extends the bounds by its position.
							builder.include(marker.getPosition());
							googleMap.addMarker(marker);
						}						
					}
				}
			}
			
			// For a single vehicle marker, the listener hides any open info window and splits the
			// title back into the nine fields. It then starts GetToolTip when NetworkUtility
			// reports a non-zero status. Returning false lets the map library run its default
			// click handling, which opens the info window whose contents GetToolTip's adapters
			// supply.
			googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					try {
						if (!marker.isCluster()) {						
							marker.hideInfoWindow();
							String[] ExtraParam = marker.getTitle().split(",");
							
							// A raw Hashtable, because it carries the Marker object alongside the
							// string fields.
							Hashtable htData = new Hashtable();
							htData.put("sVehicleId", ExtraParam[0]);
							htData.put("sIgnitionPortId", ExtraParam[1]);
							htData.put("sVehicleRunningStatus", ExtraParam[2]);
							htData.put("ACPORT", ExtraParam[3]);
							htData.put("FUELPORT", ExtraParam[4]);
							htData.put("sIgnitionValue", ExtraParam[5]);
							htData.put("TANKPORT", ExtraParam[6]);
							htData.put("DOORPORT", ExtraParam[7]);
							htData.put("POWERPORT", ExtraParam[8]);
							htData.put("marker", marker);
							
							int iNetworkcheck = NetworkUtility.getConnectivityStatus(getActivity().getApplicationContext());
							if (iNetworkcheck != 0) {
								new GetToolTip().execute(htData);
							}
						}					
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("Exception", ""+e.getMessage());
					}
					return false;
				}
			});
			
			// Clustering is applied again on every draw, the second call installing
			// ClusterIconProvider built from this fragment's resources.
			googleMap.setClustering(new ClusteringSettings().iconDataProvider(null));
			googleMap.setClustering(new ClusteringSettings().iconDataProvider(new ClusterIconProvider(getResources())));
			
			// With no markers added, LatLngBounds.Builder.build() throws. The catch logs it, and
			// the click listener and clustering above are already in place.
			LatLngBounds bounds = builder.build();
        
            int padding = 50; // offset from edges of the map in pixels
            
            // On the first draw only, one marker centers the camera on it at zoom 5.3. Several
            // markers fit the camera to their bounds with a 50-pixel margin.
            if (googleMap.getMarkers().size() == 1) {
            	if (bZoomMap) {
            		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(googleMap.getMarkers().get(0).getPosition().latitude, googleMap.getMarkers().get(0).getPosition().longitude), (float) 5.3));
            		bZoomMap = false;
            	}
            } else {
            	if (bZoomMap) {
            		googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            		bZoomMap = false;
            	}
            }
                                              
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception - setVehicleOnMap", ""+e.getMessage());
		}
	}
	
	/**
	 * Builds a marker icon 130 pixels wide and as tall as the drawable plus 20 pixels. The
	 * drawable is drawn at x 50, y 0. A 130x80 label layer is drawn at (10, 35) with the text in
	 * 15-pixel white bold at (5, 15) inside it. A 40-pixel-tall drawable gives a 130x60 icon whose
	 * text baseline sits at y 50.
	 */
	private Bitmap writeTextOnDrawable(int drawableId, String text) {
		// Decoded and copied into a mutable ARGB_8888 bitmap before being drawn onto the combined
		// canvas.
		Bitmap bmImg = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
		Bitmap bmTxt = Bitmap.createBitmap(130, 80, Bitmap.Config.ARGB_8888);
		Bitmap bmCombo = Bitmap.createBitmap(
				bmTxt.getWidth(), 
				(bmImg.getHeight() > bmTxt.getHeight() ? (bmImg.getHeight()+20) : (bmImg.getHeight()+20)),
				Bitmap.Config.ARGB_8888); 
		
		Canvas comboImage = new Canvas(bmCombo);
		Canvas canvasTxt = new Canvas(bmTxt);
		
		Paint paint = new Paint();		

		//Set the Typeface
		Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
		paint.setTypeface(tf);
		paint.setColor(Color.parseColor("#408ed6"));
		paint.setStyle(Paint.Style.STROKE);
		// drawPaint fills the whole 130x80 label layer with the blue color, behind the white text
		// drawn next.
		canvasTxt.drawPaint(paint);
		
		// text color
		paint.setColor(Color.WHITE);
		// text size in pixels
		paint.setTextSize(15);

		// draw text near the top-left corner of the label
		canvasTxt.drawText(text, 5, 15, paint);

		// Drawn with a null paint, so the bitmaps are copied unchanged; parts of the label layer
		// below the combined height are cut off.
		comboImage.drawBitmap(bmImg, 50, 0, null);
		comboImage.drawBitmap(bmTxt, 10, 35, null);
		
		return bmCombo;
	}
	
	// Inner Async Task Class - Start
    
 // GetToolTip - Start	
	public class GetToolTip extends AsyncTask<Hashtable, String, HttpResponse> {
    	
		/**
		 * Endpoint that receives the nine marker fields and answers with that vehicle's tooltip
		 * data.
		 */
		public static final String URLString = "http://www.tracking.example/jsp/android_LiveTrackingTooltip.jsp";
	    Context context = null;
        HttpClient httpClient = null;
        HttpResponse httpResponse = null;
        BufferedReader reader = null;
        StringBuilder builder = null;
        String sline = null;
        
        /**
         * The tapped marker, taken from the request map in doInBackground. onPostExecute reopens
         * its info window, and setTooltip geocodes its position.
         */
        Marker marker = null;
        
        /**
         * Parsed response. setTooltip reads everything from its "1" entry.
         */
        Map<String, Map<String, String>> mapTooltip = null;
        
        /**
         * Runs on the UI thread before the request. It switches the map's info window adapter to a
         * loading layout for vehicle markers, so the window opened by the click shows that layout
         * until the answer arrives.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            try {
            	googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            	    @Override
            	    public View getInfoWindow(Marker marker) {
            	        return null;
            	    }
            	    
            	    @Override
            	    public View getInfoContents(Marker marker) {
            	    	if(!marker.isCluster()) {
            	    		v = inflater.inflate(R.layout.tooltiploading, null);
	            	    	return v;
            	    	} else {
            	    		return null;
            	    	}
            	    }

            	});
            	
            } catch (Exception e) {
            	e.printStackTrace();
            }

            
        }
        
		/**
		 * Posts the nine fields as a form with a 30-second connect timeout and a 60-second read
		 * timeout. Absent values are sent as the string "null", and any exception yields a null
		 * result.
		 */
		@Override
		protected HttpResponse doInBackground(Hashtable... params) {
			
            HttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = 60000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            httpClient = new DefaultHttpClient(httpParams);
            HttpPost httpPost = new HttpPost(URLString);
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            
            //Adding Parameters
            nameValuePair.add(new BasicNameValuePair("sVehicleId", ""+params[0].get("sVehicleId")));
            nameValuePair.add(new BasicNameValuePair("sIgnitionPortId", ""+params[0].get("sIgnitionPortId")));
            nameValuePair.add(new BasicNameValuePair("sVehicleRunningStatus", ""+params[0].get("sVehicleRunningStatus")));
            nameValuePair.add(new BasicNameValuePair("ACPORT", ""+params[0].get("ACPORT")));
            nameValuePair.add(new BasicNameValuePair("FUELPORT", ""+params[0].get("FUELPORT")));
            nameValuePair.add(new BasicNameValuePair("sIgnitionValue", ""+params[0].get("sIgnitionValue")));
            nameValuePair.add(new BasicNameValuePair("TANKPORT", ""+params[0].get("TANKPORT")));
            nameValuePair.add(new BasicNameValuePair("DOORPORT", ""+params[0].get("DOORPORT")));
            nameValuePair.add(new BasicNameValuePair("POWERPORT", ""+params[0].get("POWERPORT")));
            
            // Stored in a field because onPostExecute receives only the HttpResponse.
            marker = (Marker) params[0].get("marker");
            
		try {
	    	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
		    httpResponse = httpClient.execute(httpPost);
		    
		} catch (UnsupportedEncodingException e) {
		    // writing error to Log
		    Log.e("UnsupportedEncodingException",e.getMessage());
		    e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			// writing exception to log
			Log.e("ClientProtocolException",e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			// writing exception to log
			Log.e("IOException",e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IllegalMonitorStateException err) {
		    // writing error to Log
		    Log.e("IllegalMonitorStateException",err.getMessage());
		    err.printStackTrace();
			return null;
		} catch (Exception e) {
		    // writing exception to log
		    Log.e("Exception",e.getMessage());
		    e.printStackTrace();
			return null;
	    }
				
		    return httpResponse;  
		}

		/**
		 * Runs on the UI thread and reads the whole body there. A null response throws on
		 * getStatusLine and is logged, leaving the loading window in place; a status other than
		 * 200 does nothing.
		 */
		protected void onPostExecute(HttpResponse httpResponse) {
	        super.onPostExecute(httpResponse);
	        
	        try {
	        	if (httpResponse.getStatusLine().getStatusCode() == 200) {
		        	reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
		        	builder = new StringBuilder();
		        	
		        	while ((sline = reader.readLine()) != null) {
		                builder.append(sline).append("\n");
		            }
		        	reader.close();
		        	// Shuts down this task's own client once the body is read; each task creates a
		        	// new DefaultHttpClient.
		        	httpClient.getConnectionManager().shutdown();
		        	
		        	Gson gson = new Gson();
		        	
		        	JsonReader jsonReader = new JsonReader(new StringReader(builder.toString()));
	        		jsonReader.setLenient(true);
	        		// The lenient reader accepts loosely formed JSON. Re-serializing it gives a
	        		// strict string that the typed fromJson can read. Inner values must be JSON
	        		// primitives to convert to String; a nested object there throws.
	        		String jsnString = gson.fromJson(jsonReader, JsonObject.class).toString();
	        		
	        		Type mapType = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
	        		mapTooltip = gson.fromJson(jsnString, mapType);
	        		
	        		//tooltip infoWindow
	        		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
	            	    @Override
	            	    public View getInfoWindow(Marker marker) {
	            	        return null;
	            	    }
	            	    
	            	    @Override
	            	    public View getInfoContents(Marker marker) {
	            	    	if(!marker.isCluster()){
		            	    	// Overwrites the shared field v before setTooltip reads from it;
		            	    	// the two calls must stay in this order.
		            	    	v = inflater.inflate(R.layout.livetrackingtooltip, null);
		            	    	
		            	    	setTooltip();
		            	    	return v;
	            	    	} else {
	            	    		return null;
	            	    	}
	            	    }
	
	            	});
	        		
	        		// Re-renders the info window of the tapped marker through the adapter just
	        		// installed.
	        		marker.showInfoWindow();
	        	} 

	        } catch (Exception e) {
    			 Log.e("Exception - LiveTrackingFragment - onPostExecute", ""+e.getMessage());
    			 e.printStackTrace();
    		}
		}
		
		/**
		 * Fills the tooltip view v from mapTooltip "1" and shows or hides its rows depending on
		 * which keys are present. A missing required key throws, and the catch logs it, leaving
		 * the rows filled so far.
		 */
		public void setTooltip() {
			try {
			if (mapTooltip.size() > 0) {
				
				String sCurrentDate = "" + mapTooltip.get("1").get("CURRENTDATE");
				String sIgnitionPortstatus = "" + mapTooltip.get("1").get("IGNITION_PORT_STATUS"),
						sStopsince = mapTooltip.get("1").get("STOPSINCE");
				// For a DATATIME like "<date> <time>", only the part before the first space is
				// kept, to compare with CURRENTDATE.
				String[] DateArray = mapTooltip.get("1").get("DATATIME").split(" ");
				String Datearr= ""+DateArray[0];
				
				
				LinearLayout llVehicleRuunInfo = (LinearLayout)v.findViewById(R.id.linearlayout_vehiclerunninfo);
				LinearLayout llVehicleSpeedInfo = (LinearLayout)v.findViewById(R.id.linearlayout_vehiclespeedinfo);
				LinearLayout llVehiclePortsInfo = (LinearLayout)v.findViewById(R.id.linearlayout_ports);
				LinearLayout llParkingInfo = (LinearLayout)v.findViewById(R.id.linearlayout_parkinginfo);
				LinearLayout llLatLngInfo = (LinearLayout)v.findViewById(R.id.linearlayout_latlnginfo);
				
				tvVehicle = (TextView)v.findViewById(R.id.textView_vehiclename); 
				tvVehicleType = (TextView)v.findViewById(R.id.textView_vehicletype); 
				tvEmpInfo = (TextView)v.findViewById(R.id.textView_employeeinfo);
				tvVehicleLoc = (TextView)v.findViewById(R.id.textView_vehicleloc);
				tvLat = (TextView)v.findViewById(R.id.textView_latval);  
				tvLong = (TextView)v.findViewById(R.id.textView_longval);
				tvLastUpdateTime = (TextView)v.findViewById(R.id.textView_lastupdatetime); 
				tvParkDuration = (TextView)v.findViewById(R.id.textView_parkduration);
				tvTotparkduration = (TextView)v.findViewById(R.id.textView_totparkduration); 
				tvTravellkmfromlast = (TextView)v.findViewById(R.id.textView_travellkmfromlast);
				tvTravellkmfromfirst = (TextView)v.findViewById(R.id.textView_travellkmfromfirst);
				tvTravelltimefromlast = (TextView)v.findViewById(R.id.textView_travelltimefromlast);
				tvTravelltimefromfirst = (TextView)v.findViewById(R.id.textView_travelltimefromfirst);
				tvAvgspeedfromlast = (TextView)v.findViewById(R.id.textView_avgspeedfromlast);
				tvMaxspeedfromlast = (TextView)v.findViewById(R.id.textView_maxspeedfromlast); 
				tvAvgspeedfromfirst = (TextView)v.findViewById(R.id.textView_avgspeedfromfirst);
				tvMaxspeedfromfirst = (TextView)v.findViewById(R.id.textView_maxspeedfromfirst); 
				tvSpeedMeter = (TextView)v.findViewById(R.id.textView_speed_meter);
				tvIgnition = (TextView)v.findViewById(R.id.textView_ignition);
				tvPower = (TextView)v.findViewById(R.id.textView_power);
				tvAc = (TextView)v.findViewById(R.id.textView_ac);
				tvDoor = (TextView)v.findViewById(R.id.textView_door);
				tvTank = (TextView)v.findViewById(R.id.textView_tank);
				tvFuel = (TextView)v.findViewById(R.id.textView_fuel);
				tvGPS = (TextView)v.findViewById(R.id.textView_gpsstatus);
				tvOdomLab = (TextView)v.findViewById(R.id.textView_odometer);
				tvOdomVal = (TextView)v.findViewById(R.id.textView_odometer_value);
				
				imageView_ignition = (ImageView)v.findViewById(R.id.imageView_ignition);
				imageView_power = (ImageView)v.findViewById(R.id.imageView_power);
				imageView_ac = (ImageView)v.findViewById(R.id.imageView_ac);
				imageView_door = (ImageView)v.findViewById(R.id.imageView_door);
				imageView_tank = (ImageView)v.findViewById(R.id.imageView_tank);
				imageView_fuel = (ImageView)v.findViewById(R.id.imageView_fuel);
				imageView_GPS = (ImageView)v.findViewById(R.id.imageView_gpsstatus);
				
				tvVehicle.setText(""+mapTooltip.get("1").get("VEHICLE_NUMBER")+" - ");
				tvVehicleType.setText(""+mapTooltip.get("1").get("VEHICLE_NAME")+" - ");
				// Shows the text before the first "|". The pipe is escaped because split takes a
				// regular expression.
				tvEmpInfo.setText(""+mapTooltip.get("1").get("DRIVER_NAME").split("\\|")[0]);
				
				// "Google" switches to an on-device Geocoder lookup at the marker's position,
				// limited to one result. The other value path shows the server's VEHICLE_LOCATION
				// as is.
				if (mapTooltip.get("1").get("REVERSEGEOCODE").equals("Google")) {
					
					List<Address> addresses = new ArrayList<Address>();
					
					Geocoder geocoder = new Geocoder(LiveTrackingFragment.this.getActivity());					 
				        try {
				        	addresses = geocoder.getFromLocation(marker.getPosition().latitude, marker.getPosition().longitude, 1);
	                    	String sLocation = "";
	                    	
	                    	// Joins the first three address lines that are not null with commas.
	                    	// If none exist, only DATATIME is shown, otherwise "DATATIME -
	                    	// address".
	                    	if (addresses != null && !addresses.isEmpty()) {
		                    	if(addresses.get(0).getAddressLine(0) != null)
		                    		sLocation = addresses.get(0).getAddressLine(0);
	                    	
		                    	if(addresses.get(0).getAddressLine(1)!=null)
		                    	{
		                    		if(sLocation.equals(""))
		                    			sLocation = addresses.get(0).getAddressLine(1);
		                    		else
		                    			sLocation = sLocation +"," +addresses.get(0).getAddressLine(1);
		                    	}
		                    	if(addresses.get(0).getAddressLine(2)!=null)
		                    	{
		                    		if(sLocation.equals(""))
		                    			sLocation = addresses.get(0).getAddressLine(2);
		                    		else
		                    			sLocation = sLocation +"," +addresses.get(0).getAddressLine(2);
		                    	}
	                    	}
	                    	
	                    	if(sLocation.equals(""))
	                			tvVehicleLoc.setText(mapTooltip.get("1").get("DATATIME") );
	                    	else
	                    		tvVehicleLoc.setText(mapTooltip.get("1").get("DATATIME") +" - "+sLocation);
	            			
				        } catch (IOException e) {
				            e.printStackTrace();
				        }
				    
					
					
				} else {
					tvVehicleLoc.setText(""+mapTooltip.get("1").get("VEHICLE_LOCATION")); 
				}
				
				
				tvLat.setText(""+mapTooltip.get("1").get("LAT"));
				tvLong.setText(""+mapTooltip.get("1").get("LON"));
				// Latitude and longitude are filled in but their row is hidden.
				llLatLngInfo.setVisibility(View.GONE);
				tvLastUpdateTime.setText(""+mapTooltip.get("1").get("UPDATE_TIME"));
				
				// Ignition is shown only when IGNITION_PORT exists and is not "0"; it is green
				// when IGNITION_VALUE is "1".
				if(mapTooltip.get("1").containsKey("IGNITION_PORT") && 
						!(mapTooltip.get("1").get("IGNITION_PORT").equals("0"))) {
					llVehiclePortsInfo.setVisibility(View.VISIBLE);
					tvIgnition.setVisibility(View.VISIBLE);
					if(mapTooltip.get("1").get("IGNITION_VALUE").equals("1")) {
						imageView_ignition.setImageResource(R.drawable.green);
					} else {
  						imageView_ignition.setImageResource(R.drawable.red);
  					}
   				}
				if(mapTooltip.get("1").containsKey("POWER_VALUE")) {
					llVehiclePortsInfo.setVisibility(View.VISIBLE);
					tvPower.setVisibility(View.VISIBLE);
					// Power and door show green on "0" and red otherwise. AC, tank and GPS below
					// are the reverse, red on "0".
					if(mapTooltip.get("1").get("POWER_VALUE").equals("0")) {
						imageView_power.setImageResource(R.drawable.green);
  					} else {
  						imageView_power.setImageResource(R.drawable.red);
  					}
  				}
				if(mapTooltip.get("1").containsKey("AC_VALUE")) {
					llVehiclePortsInfo.setVisibility(View.VISIBLE);
					tvAc.setVisibility(View.VISIBLE);
					if(mapTooltip.get("1").get("AC_VALUE").equals("0")) {
  						imageView_ac.setImageResource(R.drawable.red);
  					} else {
  						imageView_ac.setImageResource(R.drawable.green);
  					}
  				}
				if(mapTooltip.get("1").containsKey("DOOR_VALUE")) {
					llVehiclePortsInfo.setVisibility(View.VISIBLE);
					tvDoor.setVisibility(View.VISIBLE);
					if(mapTooltip.get("1").get("DOOR_VALUE").equals("0")) {
  						imageView_door.setImageResource(R.drawable.green);
  					} else {
  						imageView_door.setImageResource(R.drawable.red);
  					}
				}
				if(mapTooltip.get("1").containsKey("TANK_VALUE")) {
					llVehiclePortsInfo.setVisibility(View.VISIBLE);
					tvTank.setVisibility(View.VISIBLE);
					if(mapTooltip.get("1").get("TANK_VALUE").equals("0")) {
  						imageView_tank.setImageResource(R.drawable.red);
  					} else {
  						imageView_tank.setImageResource(R.drawable.green);
  					}
  				}
				if(mapTooltip.get("1").containsKey("GPS_STATUS")) {
					llVehiclePortsInfo.setVisibility(View.VISIBLE);
					tvGPS.setVisibility(View.VISIBLE);
					if(mapTooltip.get("1").get("GPS_STATUS").equals("0")) {
  						imageView_GPS.setImageResource(R.drawable.red);
  					} else {
  						imageView_GPS.setImageResource(R.drawable.green);
  					}
  				}
				
				
  				// The trip figures are filled only when the last data date equals the current date
  				// reported by the server.
  				if ( sCurrentDate.equals(Datearr)) {
					llVehicleRuunInfo.setVisibility(View.VISIBLE);
					llVehicleSpeedInfo.setVisibility(View.VISIBLE);
					
					// IGNITION_PORT_STATUS "false" hides the since-last-stop items and fills only
					// the totals. Otherwise all eight figures are filled.
					if (sIgnitionPortstatus.equals("false")) {
						ImageView ivTravelltimefromlast = (ImageView)v.findViewById(R.id.imageView_travelltimefromlast);
						ivTravelltimefromlast.setVisibility(View.GONE);
						ImageView ivTravelltimefromfirst = (ImageView)v.findViewById(R.id.imageView_travelltimefromfirst);
						ivTravelltimefromfirst.setVisibility(View.GONE);
						ImageView ivMaxspeedfromlast = (ImageView)v.findViewById(R.id.imageView_maxspeedfromlast);
						ivMaxspeedfromlast.setVisibility(View.GONE);
						ImageView ivAvgspeedfromfirst = (ImageView)v.findViewById(R.id.imageView_avgspeedfromfirst);
						ivAvgspeedfromfirst.setVisibility(View.GONE);
						TextView tvTravellkmfromlast = (TextView)v.findViewById(R.id.textView_travellkmfromlast);
						tvTravellkmfromlast.setVisibility(View.GONE);
						TextView tvMaxspeedfromlasts = (TextView)v.findViewById(R.id.textView_maxspeedfromlast);
						tvMaxspeedfromlasts.setVisibility(View.GONE);
						TextView tvAvgspeedfromlasts = (TextView)v.findViewById(R.id.textView_avgspeedfromlast);
						tvAvgspeedfromlasts.setVisibility(View.GONE);
						TextView tvAvgspeedfromfirst = (TextView)v.findViewById(R.id.textView_avgspeedfromfirst);
						tvAvgspeedfromfirst.setVisibility(View.GONE);
						
						tvTravellkmfromfirst.setText(""+mapTooltip.get("1").get("TOTALTRVELLEDKM"));
						tvMaxspeedfromfirst.setText(""+mapTooltip.get("1").get("TOTAL_MAXSPEED"));
						
					} else {
						tvTravellkmfromlast.setText(""+mapTooltip.get("1").get("LASTSTOPKM"));
						tvTravellkmfromfirst.setText(""+mapTooltip.get("1").get("TOTALTRVELLEDKM"));
						tvTravelltimefromlast.setText(""+mapTooltip.get("1").get("LASTSTOPTIME"));
						tvTravelltimefromfirst.setText(""+mapTooltip.get("1").get("DRIVINGDURATION"));
						tvAvgspeedfromlast.setText(""+mapTooltip.get("1").get("LASTSTOPSPEED"));
						tvMaxspeedfromlast.setText(""+mapTooltip.get("1").get("LASTSTOP_MAXSPEED"));
						tvAvgspeedfromfirst.setText(""+mapTooltip.get("1").get("TOTALSPEED"));
						tvMaxspeedfromfirst.setText(""+mapTooltip.get("1").get("TOTAL_MAXSPEED"));
					}						
					
					LinearLayout llSpeedMeter = (LinearLayout)v.findViewById(R.id.linearlayout_speed_meter);
		            llSpeedMeter.setVisibility(View.VISIBLE);
		            tvSpeedMeter.setText(""+mapTooltip.get("1").get("CURRENTSPEED"));
		            
		            // Fuel and odometer appear only when their keys are present in the response.
		            if (mapTooltip.get("1").containsKey("FUEL_VALUE")) {
		            	imageView_fuel.setVisibility(View.VISIBLE);
		            	tvFuel.setVisibility(View.VISIBLE);
		            	tvFuel.setText(""+mapTooltip.get("1").get("FUEL_VALUE"));
		            }
		            
		            if (mapTooltip.get("1").containsKey("ODOMETER")) {
		            	tvOdomLab.setVisibility(View.VISIBLE);
		            	tvOdomVal.setVisibility(View.VISIBLE);
						
		            	// An odometer of "0.0" is shown as "0"; other values are shown as
		            	// received.
		            	if (mapTooltip.get("1").get("ODOMETER").equals("0.0")) {
		            		tvOdomVal.setText("0");
		            	} else {
		            		tvOdomVal.setText(""+mapTooltip.get("1").get("ODOMETER"));
		            	}
		            }
				} else {
					llVehicleRuunInfo.setVisibility(View.GONE);
					llVehicleSpeedInfo.setVisibility(View.GONE);
				}
  				
  				llVehicleRuunInfo.setVisibility(View.GONE);
				llVehicleSpeedInfo.setVisibility(View.GONE);
				
            	// With ignition data available, STOPSINCE "0" hides the park duration and any
            	// other value shows it. Total stop duration is filled either way. A missing
            	// STOPSINCE throws here.
            	if (!sIgnitionPortstatus.equals("false")) {
	  				if (!sStopsince.equals("0")) {
	  					ImageView ivAvgspeedfromfirst = (ImageView)v.findViewById(R.id.imageView_avgspeedfromfirst);
		            	ivAvgspeedfromfirst.setVisibility(View.GONE);
	  					
	  					tvParkDuration.setText(""+mapTooltip.get("1").get("STOPSINCE"));
	  				} else {
	  					ImageView ivParkDuration = (ImageView)v.findViewById(R.id.imageView_parkduration);
		            	ivParkDuration.setVisibility(View.GONE);
		            	TextView tvParkDuration = (TextView)v.findViewById(R.id.textView_parkduration);
		            	tvParkDuration.setVisibility(View.GONE);
	  				}
	         			
		            tvTotparkduration.setText(""+mapTooltip.get("1").get("TOTALSTOPDURATION"));
	        	} else {
	        		llParkingInfo.setVisibility(View.GONE);
	        	}
	            
				llParkingInfo.setVisibility(View.GONE);
			}
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Exception - setTooltip", ""+e.getMessage());
			}
		}
	}
    // GetToolTip - End
	
	// RefreshLiveTracking Class - Start
	public class RefreshLiveTracking extends AsyncTask<Hashtable<String, String>, String, HttpResponse> {
    	
		/**
		 * Endpoint returning the vehicles to draw, in the same indexed shape that setVehicleOnMap
		 * reads.
		 */
		public static final String URLString = "http://www.tracking.example/jsp/android_Dashboard.jsp";
        HttpClient httpClient = null;
        HttpResponse httpResponse = null;
        BufferedReader reader = null;
        StringBuilder builder = null;
        String sline = null;
        
        Map<String, Map<String, String>> mapRefreshLiveTracking = null;
        
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
		/**
		 * UserId is sent every time. sCompanyId, sLocationId and sVehicleId are added only when
		 * the request map has them, and the timer tasks put in at most one. Any failure returns
		 * null.
		 */
		@Override
		protected HttpResponse doInBackground(Hashtable<String, String>... params) {
			
            HttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = 60000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            httpClient = new DefaultHttpClient(httpParams);
            HttpPost httpPost = new HttpPost(URLString);
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
            //Adding Parameters
            nameValuePair.add(new BasicNameValuePair("UserId", ""+params[0].get("UserId")));
            
            if (params[0].containsKey("sCompanyId")) {
            	nameValuePair.add(new BasicNameValuePair("sCompanyId", ""+params[0].get("sCompanyId")));
            }
            if (params[0].containsKey("sLocationId")) {
            	nameValuePair.add(new BasicNameValuePair("sLocationId", ""+params[0].get("sLocationId")));
            }
            if (params[0].containsKey("sVehicleId")) {
            	nameValuePair.add(new BasicNameValuePair("sVehicleId", ""+params[0].get("sVehicleId")));
            }
		try {
	    	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
		    httpResponse = httpClient.execute(httpPost);
		    
		} catch (UnsupportedEncodingException e) {
		    // writing error to Log
		    Log.e("UnsupportedEncodingException",e.getMessage());
		    e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			// writing exception to log
			Log.e("ClientProtocolException",e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			// writing exception to log
			Log.e("IOException",e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IllegalMonitorStateException err) {
		    // writing error to Log
		    Log.e("IllegalMonitorStateException",err.getMessage());
		    err.printStackTrace();
			return null;
		} catch (Exception e) {
		    // writing exception to log
		    Log.e("Exception",e.getMessage());
		    e.printStackTrace();
			return null;
	    }
				
		    return httpResponse;  
		}

		/**
		 * On a 200 response, parses the body and hands it to setVehicleOnMap, which clears and
		 * redraws the map. A null response throws and is logged, leaving the previous markers.
		 */
		protected void onPostExecute(HttpResponse httpResponse) {
	        super.onPostExecute(httpResponse);
	        
	        try {
	        	if (httpResponse.getStatusLine().getStatusCode() == 200) {
		        	reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
		        	builder = new StringBuilder();
		        	
		        	while ((sline = reader.readLine()) != null) {
		                builder.append(sline).append("\n");
		            }
		        	reader.close();
		        	// Releases this task's own client after the body is read; each tick builds a
		        	// fresh task and client.
		        	httpClient.getConnectionManager().shutdown();
		        	
		        	Gson gson = new Gson();		        	
		        	JsonReader jsonReader = new JsonReader(new StringReader(builder.toString()));
	        		jsonReader.setLenient(true);
	        		String jsnString = gson.fromJson(jsonReader, JsonObject.class).toString();
	        		
	        		Type mapType = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
	        		mapRefreshLiveTracking = gson.fromJson(jsnString, mapType);
	        		
	        		setVehicleOnMap(mapRefreshLiveTracking);
	        		
	        	} 
	        } catch (Exception e) {
    			 Log.e("Exception - LiveTrackingFragment - onPostExecute", ""+e.getMessage());
    			 e.printStackTrace();
    		}
		}
    }
	// RefreshLiveTracking Class - End
    
	// GetDropdownValues - Start
    public class GetDropdownValues extends AsyncTask<Hashtable<String, String>, String, HttpResponse> {
    	
		/**
		 * Endpoint for the selection lists. Its answer keys "0", "1" and "2" carry companies,
		 * branches and vehicles, each as indexed "id,label" entries.
		 */
		public static final String URLString = "http://www.tracking.example/jsp/android_DropDown.jsp";
        HttpClient httpClient = null;
        HttpResponse httpResponse = null;
        BufferedReader reader = null;
        StringBuilder builder = null;
        String sline = null;
        
        Map<String, Map<String, String>> mapGetDropdown = null;
        ArrayAdapter<String> adapterLoc = null, adapterVeh = null;
        
        /**
         * Shows the progress bar and disables every panel control, so the selection cannot change
         * while a request is pending. setDropdowndata enables them again.
         */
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
        
		/**
		 * UserId comes from the "sUserId" key. sCompanyId or sLocationId narrow which branch and
		 * vehicle lists the server returns.
		 */
		@Override
		protected HttpResponse doInBackground(Hashtable<String, String>... params) {
			
            HttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = 60000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            httpClient = new DefaultHttpClient(httpParams);
            HttpPost httpPost = new HttpPost(URLString);
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            //Adding Parameters
            Log.d("user id...", ""+params[0].get("sUserId"));
            nameValuePair.add(new BasicNameValuePair("UserId", ""+params[0].get("sUserId")));
            if (params[0].containsKey("getCompData")) {
            	nameValuePair.add(new BasicNameValuePair("getCompData", ""+params[0].get("getCompData")));
            }
            if (params[0].containsKey("sCompanyId")) {
            	nameValuePair.add(new BasicNameValuePair("sCompanyId", ""+params[0].get("sCompanyId")));
            }
            if (params[0].containsKey("sLocationId")) {
            	nameValuePair.add(new BasicNameValuePair("sLocationId", ""+params[0].get("sLocationId")));
            }
		try {
	    	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
		    httpResponse = httpClient.execute(httpPost);
		    
		} catch (UnsupportedEncodingException e) {
		    // writing error to Log
		    Log.e("UnsupportedEncodingException",e.getMessage());
		    e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			// writing exception to log
			Log.e("ClientProtocolException",e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			// writing exception to log
			Log.e("IOException",e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IllegalMonitorStateException err) {
		    // writing error to Log
		    Log.e("IllegalMonitorStateException",err.getMessage());
		    err.printStackTrace();
			return null;
		} catch (Exception e) {
		    // writing exception to log
		    Log.e("Exception",e.getMessage());
		    e.printStackTrace();
			return null;
	    }
				
		    return httpResponse;  
		}

		protected void onPostExecute(HttpResponse httpResponse) {
	        super.onPostExecute(httpResponse);
	        
	        try {
	        	// A null response or a status other than 200 skips parsing, leaving mapGetDropdown
	        	// null for the fallback below.
	        	if (httpResponse != null) {
		        	  
		        	if (httpResponse.getStatusLine().getStatusCode() == 200) {
			        	reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
			        	builder = new StringBuilder();
			        	
			        	while ((sline = reader.readLine()) != null) {
			                builder.append(sline).append("\n");
			            }
			        	reader.close();
			        	httpClient.getConnectionManager().shutdown();
			        	
			        	Gson gson = new Gson();		        	
			        	
			        	JsonReader jsonReader = new JsonReader(new StringReader(builder.toString()));
		        		jsonReader.setLenient(true);
		        		
		        		String jsnString = gson.fromJson(jsonReader, JsonObject.class).toString();
		        		
		        		Type mapType = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
		        		mapGetDropdown = gson.fromJson(jsnString, mapType);
		        		
		        		setDropdowndata(mapGetDropdown);
		        	} 
	        	}
	        } catch (Exception e) {
    			 Log.e("Exception - LiveTrackingFragment - onPostExecute", ""+e.getMessage());
    			 e.printStackTrace();
    		}
	        // A failed request still enables the selectors again
	        if (mapGetDropdown == null) {
	        	setDropdowndata(new HashMap<String, Map<String, String>>());
	        }
		}
		
		/**
		 * Re-enables the panel, clears the three id strings and refills lists according to the
		 * fill flags. It then reinstalls the click listeners for the four buttons. An empty map
		 * refills nothing but still re-enables the controls and resets the ids.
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
				
				sCompId = null;
				sBranchId = null;
				sVehId = null;
				
				// The company list is refilled only for the first request from showSelectors. The
				// same response can also fill branches and vehicles through the final else below.
				if (bFillCompDropFlag) {				
					//to set company drop down
					if (mapObj.containsKey("0")) {
						String sCompArr[] = null;
						mapComp = mapObj.get("0");

						sCompArr = new String[mapObj.get("0").size()];									
						
						// Shows part [1] of each "id,label" value in row order; a gap in the
						// "0".."n-1" keys throws.
						for (int i = 0; i < mapComp.size(); i++) {
							sCompArr[i] = mapComp.get(i+"").split(",")[1];
						}
						
						adapterComp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, sCompArr);
						Complistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);	   
						Complistview.setAdapter(adapterComp);
					}
					bFillCompDropFlag = false;
				}
				
				// After the company selection changed: refills both the branch list from "1" and
				// the vehicle list from "2".
				if (bFillBranchVehDropFlag) {
					bFillBranchVehDropFlag = false;
					
					if (mapObj.containsKey("1")) {
						mapBranch = null;
						mapBranch = mapObj.get("1");
						
						// The "NoBranchFound" marker in entry "0" is replaced by one plain row
						// that cannot be checked.
						if (!mapBranch.get("0").equals("NoBranchFound")) {									
							String sLocArr[] = null;
							sLocArr = new String[mapObj.get("1").size()];									
							
							for (int i = 0; i < mapBranch.size(); i++) {
								sLocArr[i] = mapBranch.get(""+i).split(",")[1];
							}
							
							adapterLoc = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, sLocArr);
							Branchlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
							
							Branchlistview.setAdapter(adapterLoc);
						} else {
							String sLocArr[] = {"No Branch Found"};
							adapterLoc = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, sLocArr);
							Branchlistview.setAdapter(adapterLoc);
						}
					}
					
					if (mapObj.containsKey("2")) {
						mapVeh = null;
						mapVeh = mapObj.get("2");
						
						if (!mapVeh.get("0").equals("NoVehicleFound")) {									
							String sVehArr[] = null;
							sVehArr = new String[mapVeh.size()];									
							
							for (int i = 0; i < mapVeh.size(); i++) {
								sVehArr[i] = mapVeh.get(""+i).split(",")[1];
							}
							adapterVeh = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, sVehArr);
							Vehlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					    
							Vehlistview.setAdapter(adapterVeh);
						} else {
							String sVehArr[] = {"No Vehicle Found"};
							adapterVeh = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, sVehArr);
							Vehlistview.setAdapter(adapterVeh);
						}
					}
				} else if (bFillVehDropFlag) {
					bFillVehDropFlag = false;
					if (mapObj.containsKey("2")) {
						mapVeh = null;
						mapVeh = mapObj.get("2");
						
						if (!mapVeh.get("0").equals("NoVehicleFound")) {									
							String sVehArr[] = null;
							sVehArr = new String[mapVeh.size()];									
							
							for (int i = 0; i < mapVeh.size(); i++) {
								sVehArr[i] = mapVeh.get(""+i).split(",")[1];
							}
							adapterVeh = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, sVehArr);
							Vehlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					    
							Vehlistview.setAdapter(adapterVeh);
						} else {
							String sVehArr[] = {"No Vehicle Found"};
							adapterVeh = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, sVehArr);
							Vehlistview.setAdapter(adapterVeh);
						}
					}
				} else {
					if (mapObj.containsKey("1")) {
						mapBranch = null;
						mapBranch = mapObj.get("1");
						
						if (!mapBranch.get("0").equals("NoBranchFound")) {									
							String sLocArr[] = null;
							sLocArr = new String[mapObj.get("1").size()];									
							
							for (int i = 0; i < mapBranch.size(); i++) {
								sLocArr[i] = mapBranch.get(""+i).split(",")[1];
							}
							
							adapterLoc = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, sLocArr);
							Branchlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
							
							Branchlistview.setAdapter(adapterLoc);
						} else {
							String sLocArr[] = {"No Branch Found"};
							adapterLoc = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, sLocArr);
							Branchlistview.setAdapter(adapterLoc);
						}
					}
					
					if (mapObj.containsKey("2")) {
						mapVeh = null;
						mapVeh = mapObj.get("2");
						
						if (!mapVeh.get("0").equals("NoVehicleFound")) {									
							String sVehArr[] = null;
							sVehArr = new String[mapVeh.size()];									
							
							for (int i = 0; i < mapVeh.size(); i++) {
								sVehArr[i] = mapVeh.get(""+i).split(",")[1];
							}
							adapterVeh = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, sVehArr);
							Vehlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					    
							Vehlistview.setAdapter(adapterVeh);
						} else {
							String sVehArr[] = {"No Vehicle Found"};
							adapterVeh = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, sVehArr);
							Vehlistview.setAdapter(adapterVeh);
						}
					}
				}
				
				
				// The listeners are set again on each response, and setOnClickListener replaces
				// the previous ones, so each button keeps a single handler.
				Compbutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// Opening one list collapses the other two and swaps the arrow icons,
							// so one list at a time is open.
							if (Complistview.getVisibility() == View.GONE) {
								Complistview.setVisibility(View.VISIBLE);
								Compbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_collapse, 0);
								
								Branchlistview.setVisibility(View.GONE);
								Branchbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
								Vehlistview.setVisibility(View.GONE);
								Vehbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);	
							} else {
								Complistview.setVisibility(View.GONE);
								Compbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
							}
							
							// A company tap marks branches and vehicles as stale; the next opening
							// of either list requests them for the checked companies.
							Complistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1,
										int arg2, long arg3) {
									//Automatic drop down to fill locations and Vehicles
									bFillVehDropFlag = false;
									bFillBranchVehDropFlag = true;
								}
							});
							
							
						} catch (Exception e) {
							Log.e("Exception - Compbutton", ""+e.getMessage());
							e.printStackTrace();
						}
					}
				});
				
				Branchbutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							if (Branchlistview.getVisibility() == View.GONE) {
								Branchlistview.setVisibility(View.VISIBLE);
								Branchbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_collapse, 0);
								
								Vehlistview.setVisibility(View.GONE);
								Vehbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
								
								Complistview.setVisibility(View.GONE);
								Compbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
								
								// A branch tap marks vehicles as stale; the next opening of the
								// vehicle list requests vehicles for the checked branches.
								Branchlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									
									@Override
									public void onItemClick(AdapterView<?> arg0, View arg1,
											int arg2, long arg3) {
										bFillVehDropFlag = true;
										bFillBranchVehDropFlag = false;
									}
								});
								
								// With companies changed, builds sCompId (all companies when none
								// are checked) and requests both dependent lists. The flag stays
								// set until setDropdowndata clears it.
								if (bFillBranchVehDropFlag) {
									sCompId = null;
									if (Complistview.getAdapter() != null && Complistview.getAdapter().getCount() > 0) {
										for (int i=0; i<Complistview.getAdapter().getCount(); i++) {
											if (Complistview.isItemChecked(i)) {
												if (sCompId == null) {
													sCompId = mapComp.get(""+i).split(",")[0];
												} else {
													sCompId += ","+mapComp.get(""+i).split(",")[0];
												}
											}
										}
										
										if (sCompId == null) {
											for (int i=0; i<Complistview.getAdapter().getCount(); i++) {
												if (sCompId == null) {
													sCompId = mapComp.get(""+i).split(",")[0];
												} else {
													sCompId += ","+mapComp.get(""+i).split(",")[0];
												}
											}
										}
										
										if (sCompId != null) {
											Hashtable<String, String> htData = new Hashtable<String, String>();
											htData.put("sUserId", ""+spf.getString("userId", null));
											htData.put("sCompanyId", ""+sCompId);
											new GetDropdownValues().execute(htData);
										}
									}
								}
								
							} else {
								Branchlistview.setVisibility(View.GONE);
								Branchbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
							}
						} catch (Exception e) {
							Log.e("Exception - Branchbutton", ""+e.getMessage());
							e.printStackTrace();
						}
					}
				});
				
				Vehbutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							if (Vehlistview.getVisibility() == View.GONE) {
								Vehlistview.setVisibility(View.VISIBLE);
								Vehbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_collapse, 0);
								
								Complistview.setVisibility(View.GONE);
								Compbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
								Branchlistview.setVisibility(View.GONE);
								Branchbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
								
								// The same company-driven refresh as in the branch listener, for
								// when the vehicle list is opened first.
								if (bFillBranchVehDropFlag) {
									sCompId = null;
									if (Complistview.getAdapter() != null && Complistview.getAdapter().getCount() > 0) {
										for (int i=0; i<Complistview.getAdapter().getCount(); i++) {
											if (Complistview.isItemChecked(i)) {
												if (sCompId == null) {
													sCompId = mapComp.get(""+i).split(",")[0];
												} else {
													sCompId += ","+mapComp.get(""+i).split(",")[0];
												}
											}
										}
										
										if (sCompId == null) {
											for (int i=0; i<Complistview.getAdapter().getCount(); i++) {
												if (sCompId == null) {
													sCompId = mapComp.get(""+i).split(",")[0];
												} else {
													sCompId += ","+mapComp.get(""+i).split(",")[0];
												}
											}
										}
										
										if (sCompId != null) {
											Hashtable<String, String> htData = new Hashtable<String, String>();
											htData.put("sUserId", ""+spf.getString("userId", null));
											htData.put("sCompanyId", ""+sCompId);
											new GetDropdownValues().execute(htData);
										}
									}
								}
								
								// With branches changed, requests vehicles for the checked
								// branches. If none are checked it falls back to the companies,
								// and the response still refills only the vehicle list.
								if (bFillVehDropFlag) {
									
									sBranchId = null;
									if (Branchlistview.getAdapter().getCount() > 0) {
										for (int i=0; i<Branchlistview.getAdapter().getCount(); i++) {
											if (Branchlistview.isItemChecked(i)) {
												if (sBranchId == null) {
													sBranchId = mapBranch.get(""+i).split(",")[0];
												} else {
													sBranchId += ","+mapBranch.get(""+i).split(",")[0];
												}
											}
										}
									}
									
									if (sBranchId != null) {
										Hashtable<String, String> htData = new Hashtable<String, String>();
										htData.put("sUserId", ""+spf.getString("userId", null));
										htData.put("sLocationId", ""+sBranchId);
										new GetDropdownValues().execute(htData);
									} else {
										sCompId = null;
										if (Complistview.getAdapter() != null && Complistview.getAdapter().getCount() > 0) {
											for (int i=0; i<Complistview.getAdapter().getCount(); i++) {
												if (Complistview.isItemChecked(i)) {
													if (sCompId == null) {
														sCompId = mapComp.get(""+i).split(",")[0];
													} else {
														sCompId += ","+mapComp.get(""+i).split(",")[0];
													}
												}
											}
											
											if (sCompId == null) {
												for (int i=0; i<Complistview.getAdapter().getCount(); i++) {
													if (sCompId == null) {
														sCompId = mapComp.get(""+i).split(",")[0];
													} else {
														sCompId += ","+mapComp.get(""+i).split(",")[0];
													}
												}
											}
											
											if (sCompId != null) {
												Hashtable<String, String> htData = new Hashtable<String, String>();
												htData.put("sUserId", ""+spf.getString("userId", null));
												htData.put("sCompanyId", ""+sCompId);
												new GetDropdownValues().execute(htData);
											}
										}
									}
								}
								
							} else {
								Vehlistview.setVisibility(View.GONE);
								Vehbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
							}
						} catch (Exception e) {
							Log.e("Exception - Vehbutton", ""+e.getMessage());
							e.printStackTrace();
						}
					}
				});
				
				// Hides the panel and follows the most specific selection: checked vehicles, else
				// checked branches, else checked companies (all of them when none are checked). It
				// replaces the refresh loop, whose first tick runs at once, and records the level
				// for onResume.
				Donebutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							relativeDropPanel.setVisibility(View.INVISIBLE);
				    		relativeDropPanel.setAnimation(animCloseDropPanel);
				    			
							sVehId = null;
							sBranchId = null;
							sCompId = null;
							
							//Check for vehicle to fill on map
							if (Vehlistview.getAdapter() != null && Vehlistview.getAdapter().getCount() > 0) {
								for (int i=0; i<Vehlistview.getAdapter().getCount(); i++) {
									if (Vehlistview.isItemChecked(i)) {
										if (sVehId == null) {
											sVehId = mapVeh.get(""+i).split(",")[0];
										} else {
											sVehId += ","+mapVeh.get(""+i).split(",")[0];
										}
									}
								}
							}
								
							if (sVehId != null) {
								// The old loop is cancelled before the new one starts, so a single
								// timer keeps refreshing the map.
								if (timerLiveTrack != null) {
									timerLiveTrack.cancel();
									timerLiveTrack.purge();
									doAsynchronousTask.cancel();
									
									timerLiveTrack = null;
									doAsynchronousTask = null;
								}
								
								timerLiveTrack = new Timer();
								doAsynchronousTask = new TimerTask() {
									public void run() {
										Hashtable<String, String> htData = new Hashtable<String, String>();										
										Log.d("sVehId timer calling", "timer calling");
										htData.put("UserId", ""+spf.getString("userId", null));
										htData.put("sVehicleId", ""+sVehId);
										
										new RefreshLiveTracking().execute(htData);
									}
								};
								// Same schedule as onResume: immediately, then every 60000 ms,
								// sending sVehicleId.
								timerLiveTrack.scheduleAtFixedRate(doAsynchronousTask, 0, 60000);
							}	else {
								//Check for Branch to fill vehicles on map
								if (Branchlistview.getAdapter() != null && Branchlistview.getAdapter().getCount() > 0) {
									for (int i=0; i<Branchlistview.getAdapter().getCount(); i++) {
										if (Branchlistview.isItemChecked(i)) {
											if (sBranchId == null) {
												sBranchId = mapBranch.get(""+i).split(",")[0];
											} else {
												sBranchId += ","+mapBranch.get(""+i).split(",")[0];
											}
										}
									}
								}
								
								if (sBranchId != null) {
									if (timerLiveTrack != null) {
										timerLiveTrack.cancel();
										timerLiveTrack.purge();
										doAsynchronousTask.cancel();
										
										timerLiveTrack = null;
										doAsynchronousTask = null;
									}
									
									timerLiveTrack = new Timer();
									doAsynchronousTask = new TimerTask() {
										public void run() {
											Hashtable<String, String> htData = new Hashtable<String, String>();
											Log.d("sLocationId timer calling", "timer calling");
											htData.put("UserId", ""+spf.getString("userId", null));
											htData.put("sLocationId", ""+sBranchId);
											
											new RefreshLiveTracking().execute(htData);
										}
									};
									// Branch ids go out as sLocationId on each tick.
									timerLiveTrack.scheduleAtFixedRate(doAsynchronousTask, 0, 60000);
									
								} else {
									//Check for Company to fill vehicles and location on map
									if (Complistview.getAdapter() != null && Complistview.getAdapter().getCount() > 0) {
										for (int i=0; i<Complistview.getAdapter().getCount(); i++) {
											if (Complistview.isItemChecked(i)) {
												if (sCompId == null) {
													sCompId = mapComp.get(""+i).split(",")[0];
												} else {
													sCompId += ","+mapComp.get(""+i).split(",")[0];
												}
											}
										}
										
										// No company checked means all companies, exactly as in
										// onResume.
										if (sCompId == null) {
											for (int i=0; i<Complistview.getAdapter().getCount(); i++) {
												if (sCompId == null) {
													sCompId = mapComp.get(""+i).split(",")[0];
												} else {
													sCompId += ","+mapComp.get(""+i).split(",")[0];
												}
											}
										}
									}
									
									if (sCompId != null) {
										if (timerLiveTrack != null) {
											timerLiveTrack.cancel();
											timerLiveTrack.purge();
											doAsynchronousTask.cancel();
											
											timerLiveTrack = null;
											doAsynchronousTask = null;
										}
										
										timerLiveTrack = new Timer();
										doAsynchronousTask = new TimerTask() {
											public void run() {
												Hashtable<String, String> htData = new Hashtable<String, String>();
												Log.d("sCompanyId timer calling", "timer calling");
												htData.put("UserId", ""+spf.getString("userId", null));
												htData.put("sCompanyId", ""+sCompId);
												
												new RefreshLiveTracking().execute(htData);
											}
										};
										// Company ids go out as sCompanyId on each tick.
										timerLiveTrack.scheduleAtFixedRate(doAsynchronousTask, 0, 60000);
									}
								}
								
							}
							// The selection that the map now follows, and that onResume restores
							bSetVehiclesFromVehDrop = sVehId != null;
							bSetVehiclesFromBranchDrop = sBranchId != null;
							bSetVehiclesFromCompDrop = sCompId != null;
						} catch (Exception e) {
							Log.e("Exception - Donebutton", ""+e.getMessage());
							e.printStackTrace();
						}
					}
				});
				
			} catch (Exception e) {
				Log.e("Exception - setDropdowndata", ""+e.getMessage());
				e.printStackTrace();
			}
		}
    }
    // GetDropdownValues - End
    
    
    // Inner Async Task Class - End
}
