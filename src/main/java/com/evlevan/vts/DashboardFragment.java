/*
 * Shows a vehicle dashboard that counts vehicles as running, idle, stopped or inactive and
 * refreshes those counts every 20 seconds while the fragment is resumed. onResume starts a Timer
 * whose ticks post a RefreshDashboard task to the UI thread. The task sends the current
 * comma-separated vehicle id list to the server, parses the JSON reply into a map of rows keyed by
 * index, and passes it to setDashBoardData. setDashBoardData updates the counters and returns a
 * new id list, which is stored in the fragment's sVehicleId field and sent on the next tick.
 * onPause cancels the timer that onResume created.
 */
package com.evlevan.vts;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class DashboardFragment extends Fragment {

	TextView tvTotal, tvRunning, tvIdle, tvStopped, tvInActive,tvTotalTxt,tvRunningtxt,tvIdletxt,tvStoppedtxt;
	TextView tvInActivetxt=null;
	RelativeLayout rlTotal,rlRunn,rlIdle,rlStop,rlInAct=null;
	Map<String, Map<String, String>> mapObj=null;
	Timer timer=null;
	Boolean check=null;
	/**
	 * Comma-separated vehicle ids from the last processed reply; it stays empty until the first
	 * reply has been handled.
	 */
	String sVehicleId="";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("DashboardFragment", "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("DashboardFragment", "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup vgroup=null;
		try {
			// If inflating or any lookup throws, the error is only logged, so the view fields may
			// stay null and null may be returned.
			vgroup = (ViewGroup) inflater.inflate(R.layout.dashboard, null);
			tvTotal = (TextView) vgroup.findViewById(R.id.textView_dashboard_total);
			tvRunning = (TextView) vgroup.findViewById(R.id.textView_dashboard_running);
			tvIdle = (TextView) vgroup.findViewById(R.id.textView_dashboard_idle);
			tvStopped = (TextView) vgroup.findViewById(R.id.textView_dashboard_stopped);
			tvInActive = (TextView) vgroup.findViewById(R.id.textView_dashboard_inactive);
			tvRunningtxt = (TextView) vgroup.findViewById(R.id.textView_dashboard_running_txt);
			tvIdletxt = (TextView) vgroup.findViewById(R.id.textView_dashboard_idle_txt);
			tvStoppedtxt = (TextView) vgroup.findViewById(R.id.textView_dashboard_stopped_txt);
			tvInActivetxt = (TextView) vgroup.findViewById(R.id.textView_dashboard_inactive_txt);
		} catch (Exception e) {
			Log.e("Exception", ""+e.getMessage());
		}
		return vgroup;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("DashboardFragment", "onActivityCreated");
	}

	@Override
	public void onStart() {
		Log.d("DashboardFragment", "onStart");
		super.onStart();
	}

	/**
	 * Counts the vehicles by status, shows the counts and returns the
	 * comma-separated list of vehicle ids.
	 */
	public String setDashBoardData(Map<String, Map<String, String>> map) {
		Log.d("DashboardFragment", "setDashBoardData");
		int iCounter = 0, iRunn = 0, iIdle = 0, iStop = 0, iInAct = 0;
		int iIgnitionValue=0;
		String sVehicleId="";

		
		// Row "0" carries "counter", the number of rows, and is also the first vehicle; rows are
		// keyed "0" to counter-1, so a counter of "3" reads rows "0", "1" and "2".
		Map<String, String> mapCounter = map.get("0");
		iCounter = Integer.parseInt(mapCounter.get("counter"));
		
				
		for (int i = 0; i < iCounter; i++) {
			Map<String, String> mapAllData = map.get(i + "");

			// Ids are joined in row order, so ids 12 and 15 give "12,15".
			if (sVehicleId.equals("")) {
				sVehicleId = mapAllData.get("VEHICLE_ID") + "";
			} else {
				sVehicleId = sVehicleId + "," + mapAllData.get("VEHICLE_ID");
			}
			
			// IOVALUE holds "name=value" pairs; CHECKPROPERTY names the ignition entry
			// Reset per vehicle so a vehicle without IOVALUE or without the ignition entry counts
			// as ignition off rather than taking the previous vehicle's value.
			iIgnitionValue=0;
			if(mapAllData.containsKey("IOVALUE")){
				// For example, IOVALUE "IGN=1,SPD=40" with CHECKPROPERTY "IGN" gives an ignition
				// value of 1; if the name appears twice, the last pair wins.
				String sIOValueArray[] = mapAllData.get("IOVALUE").split(",");
				for (int j = 0; j < sIOValueArray.length; j++) {
					String sArray[] = sIOValueArray[j].split("=");
					if (sArray[0].equals(mapAllData.get("CHECKPROPERTY"))) {
						iIgnitionValue = Integer.parseInt(sArray[1]);
					}
				}
			}	
			String sVehicleInActiveStatus=mapAllData.get("CONT_DATA_RECEIVED_TIME");
			String sVehicleIdelStatus=mapAllData.get("IDEL_STATUS");
			
			// Inactive takes precedence whatever the ignition state. With ignition 1 the idle flag
			// separates idle from running, and any other value counts as stopped. Each vehicle
			// lands in exactly one bucket, so the four counts add up to the total.
			if(iIgnitionValue==1){
				if(sVehicleInActiveStatus.equals("true")){
					iInAct=iInAct+1;
				}else{
					if(sVehicleIdelStatus.equals("true")){
						iIdle=iIdle+1;
					}else{
						iRunn=iRunn+1;	
					}
				}
				
			}else{
				
				if(sVehicleInActiveStatus.equals("true")){
					iInAct=iInAct+1;
				}else{
					iStop=iStop+1;
				}
			}	
		
		}
		
		tvTotal.setText(iCounter+"");
		tvRunning.setText(iRunn+"");
		tvIdle.setText(iIdle+"");
		tvStopped.setText(iStop+"");
		tvInActive.setText(iInAct+"");
		
		// The four counters and their labels are all set to white on every refresh.
		tvRunning.setTextColor(Color.WHITE);
		tvIdle.setTextColor(Color.WHITE);
		tvStopped.setTextColor(Color.WHITE);
		tvInActive.setTextColor(Color.WHITE);
		
		tvRunningtxt.setTextColor(Color.WHITE);
		tvIdletxt.setTextColor(Color.WHITE);
		tvStoppedtxt.setTextColor(Color.WHITE);
		tvInActivetxt.setTextColor(Color.WHITE);
		
		return sVehicleId;
		
	}


	@Override
	public void onPause() {
		super.onPause();
		Log.d("DashboardFragment", "onPause");
		// cancel stops future ticks and purge drops them from the queue; a RefreshDashboard
		// already running still completes and updates the views.
		timer.cancel();
		timer.purge();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("DashboardFragment", "onResume");
		
		try {
			// A new Timer is made on each resume because a cancelled Timer cannot schedule tasks
			// again.
			timer = new Timer();
			check = false;
			final Handler handler = new Handler();
			// refreshes the dashboard every 20 seconds on the UI thread
			TimerTask doAsynchronousTask = new TimerTask() {
				@Override
				public void run() {
					// check is set to true only after scheduling, and a tick that sees false does
					// nothing.
					if (check) {
						handler.post(new Runnable() {
							public void run() {
								try {
									Hashtable<String, String> htVehicleIds=new Hashtable<String, String>();
									// Sends the ids collected by the previous refresh, which
									// onPostExecute stores in the fragment's field.
									htVehicleIds.put("sVehicleIds", sVehicleId);
									new RefreshDashboard().execute(htVehicleIds);
								} catch (Exception e) {
									Log.e("Exception", ""+e.getMessage());
								}
							}
						});
					}
				}
			};
			// The first run has no delay and later runs come every 20000 ms.
			timer.schedule(doAsynchronousTask, 0, 20000); 
			check=true;
		} catch (Exception e) {
			Log.e("Exception in Timer ", "Exception - "+e.getMessage());
		}
		
	}

	/**
	 * Takes a Hashtable holding "sVehicleIds" and returns the server response, or null when the
	 * request fails.
	 */
	public class RefreshDashboard extends
	AsyncTask<Hashtable<String, String>, String, HttpResponse> {
		public static final String URLString="http://203.0.113.10:8080/GPS/jsp/android_Dashboard.jsp";
		HttpClient httpClient=null;
		HttpResponse httpResponse=null;
		String sline=null;
		BufferedReader reader=null;
		StringBuilder builder = null;
		String sVehicleId;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected HttpResponse doInBackground(
				Hashtable<String, String>... params) {
				Log.d("RefreshDashboard", "doInBackground");
				httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(URLString);
				sVehicleId=params[0].get("sVehicleIds");
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
				// The ids are posted as the single form field "sVehicleId".
				nameValuePair.add(new BasicNameValuePair("sVehicleId",sVehicleId));

				try {
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
					// If building or sending the request throws, httpResponse keeps its initial
					// null and onPostExecute skips the update.
					httpResponse = httpClient.execute(httpPost);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return httpResponse;

		}

		@Override
		protected void onPostExecute(HttpResponse httpResponse) {
			super.onPostExecute(httpResponse);
			try {
				Log.d("RefreshDashboard", "onPostExecute");
				// Only a 200 response is read; any other outcome leaves the dashboard showing its
				// previous counts.
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
					reader = new BufferedReader(new InputStreamReader(
							httpResponse.getEntity().getContent(), "UTF-8"));
					builder = new StringBuilder();
					while ((sline = reader.readLine()) != null) {
							builder.append(sline).append("\n");
					}
					reader.close();
					httpClient.getConnectionManager().shutdown();
					Gson gson = new Gson();
					JsonReader reader = new JsonReader(new StringReader(
							builder.toString()));
					// The reply is parsed leniently into a JsonObject and serialized again, then
					// parsed into the typed map, so each row must be an object whose values Gson
					// can read as strings.
					reader.setLenient(true);
					String jsnString = gson.fromJson(reader, JsonObject.class)
							.toString();
					Type mapType= new TypeToken<Map<String, Map<String, String>>>(){}.getType();
					Map<String, Map<String, String>> map=gson.fromJson(jsnString, mapType);
					// onPostExecute runs on the UI thread, so the views can be updated here; the
					// returned ids are kept for the next request.
					DashboardFragment.this.sVehicleId=setDashBoardData(map);
				}
			}catch(IllegalStateException e){
				e.printStackTrace();	
			}catch (IOException e) {
				e.printStackTrace();
			}catch (RuntimeException e) {
				e.printStackTrace();
			} 
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d("DashboardFragment", "onStop");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("DashboardFragment", "onSaveInstanceState");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("DashboardFragment", "onDestroy");
	}

}
