/*
 * Logs a user in by posting the entered username and password to a login page, then opens
 * ActivityMain. onCreate first reads saved credentials from private shared preferences. If both
 * are present it skips the form and forwards them to ActivityMain; otherwise it builds the form
 * and wires its two buttons. The login button checks that both fields are filled and starts
 * LoginConnection: onPreExecute checks connectivity and locks the form, doInBackground sends the
 * form-encoded POST off the UI thread, and onPostExecute parses the JSON reply and either shows
 * the server's status text or saves the user data and opens ActivityMain. The nested task reads
 * and writes the outer activity's view and dialog fields directly, so it must only run after the
 * form branch of onCreate has assigned them.
 */
package com.evlevan.vts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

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

public class ActivityLogin extends Activity {
	
	/**
	 * These view fields stay null when onCreate takes the saved-credential branch, because
	 * setContentView and every findViewById call run only in the form branch.
	 */
	Button btnLogin = null;
	Button btnReset = null;
	
	EditText editUsername = null;
	EditText editPassword = null;
	
	TextView tvUsername = null;
	TextView tvPassword = null;
	
	/**
	 * One dialog serves every message in this class; each use sets a new message and OK button
	 * before show, replacing whatever the previous use left.
	 */
	AlertDialog alertdialog = null;
	
	ProgressBar proBarLogin = null;
	
	LinearLayout linearlayout_loginactivity = null;
	
	
	@SuppressLint("NewApi") @Override		
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Log.d("ActivityLogin", "onCreate");
		
		// The preference file name is a literal string, not a resource lookup, and onPostExecute
		// saves under the same name and keys. Both places must change together, or saved logins
		// will no longer be found on the next launch.
		SharedPreferences spf = getApplicationContext().getSharedPreferences("R.strings.storeIdPw", Context.MODE_PRIVATE);
		String userName = spf.getString("userName", null);
		String userPw = spf.getString("userPw", null);
				
		// Relaxes the calling thread's StrictMode policy on API levels above 9, so no
		// thread-policy violations are detected or penalised for the main thread.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}		
		
		// Both stored values must be non-null; if only one is present the form is shown instead.
		// finish removes this screen, so Back from ActivityMain does not return to the login form.
		if( userName != null && userPw != null ) {
			try {
					Intent HomeIntent = new Intent(ActivityLogin.this, ActivityMain.class); 
					HomeIntent.putExtra("userName", ""+ userName );
					HomeIntent.putExtra("userPw", "" + userPw);							
					startActivity(HomeIntent);
					ActivityLogin.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Exception - onCreate", "" + e.getMessage());			
				}			
		} else {
			// Keeps the soft keyboard hidden when the form first appears, until the user taps a
			// field.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			setContentView(R.layout.activity_login);
			
			Animation animLogin = AnimationUtils.loadAnimation(this, R.anim.animation_login);
			
			try {
				
				linearlayout_loginactivity = (LinearLayout) findViewById(R.id.linearlayout_loginactivity);		
				linearlayout_loginactivity.startAnimation(animLogin);
							
				btnLogin = (Button) findViewById(R.id.btnLogin);
				btnReset = (Button) findViewById(R.id.btnReset);
				editUsername = (EditText) findViewById(R.id.editUsername);
				editPassword = (EditText) findViewById(R.id.editPassword);
				tvUsername = (TextView) findViewById(R.id.tvUsername);
				tvPassword = (TextView) findViewById(R.id.tvPassword);
				
				proBarLogin = (ProgressBar) findViewById(R.id.progressBar_Login);
	
				btnLogin.setTextColor(Color.WHITE);
				btnReset.setTextColor(Color.WHITE);
				tvUsername.setTextColor(Color.WHITE);
				tvPassword.setTextColor(Color.WHITE);
				
				// The constructor that takes a theme argument needs API 11, which is why onCreate
				// suppresses the NewApi lint check.
				alertdialog = new AlertDialog.Builder(ActivityLogin.this,  AlertDialog.THEME_HOLO_DARK).create();
				alertdialog.setTitle("TrackHub");
				
				btnLogin.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {							
							// The checks run in order, so with both fields empty only the username
							// prompt appears. Text is not trimmed, so a single space passes the
							// check.
							if (editUsername.getText().toString().equals("")) {
								alertdialog.setMessage("Please Enter Username");
								alertdialog.setButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								alertdialog.show();
							} else if (editPassword.getText().toString().equals("")) {
								alertdialog.setMessage("Please Enter Password");
								alertdialog.setButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								alertdialog.show();
							} else {
								try {
									// The keys "UserName" and "PassWord" must match the ones
									// doInBackground reads back from params[0].
									Hashtable<String, String> htData = new Hashtable<String, String>(); 
									htData.put("UserName", editUsername.getText().toString());
									htData.put("PassWord", editPassword.getText().toString());									
									// A fresh task is created on each click because an AsyncTask
									// instance can only be executed once.
									new LoginConnection(ActivityLogin.this).execute(htData);								
								} catch (Exception e) {
									Log.e("Exception - LoginConnection", "" + e.getMessage());
								}
							}
				    	}
					});
					
					// Reset only clears the two fields and returns focus to the username box;
					// saved preferences are untouched.
					btnReset.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {							
							editUsername.setText("");
							editPassword.setText("");
							editUsername.requestFocus();			
				    	}
					});
			} catch (Exception Exc) {
				Exc.printStackTrace();
				Log.e("Exception - onCreate", "" + Exc.getMessage());
			}
		}
	}
	
	/**
	 * The task takes a single credentials table and returns the raw response, or null when the
	 * request throws. The progress type is never published.
	 */
	public class LoginConnection extends AsyncTask<Hashtable<String, String>, String, HttpResponse> {
		final public static String URLString = "http://www.tracking.example/jsp/android_Login.jsp";
		HttpClient httpClient = null;
		HttpResponse httpResponse = null;		
		String sUsername = null;
		String sPassword = null;
		String sline = null;
		String sStatus = null;
		BufferedReader reader = null;
		StringBuilder builder = null;
		Context context = null;
		/**
		 * Holds the connectivity result from onPreExecute. onPostExecute reads it again, and only
		 * a nonzero value leads to the generic server-error dialog.
		 */
		int iNetworkcheck = 0;
		
		public LoginConnection(Context context)  {
			super();
			this.context = context;
		}		
	
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
			Log.d("ActivityLogin - LoginConnection", "onPreExecute");
		   	try {     	
		   		// Any nonzero status counts as connected and locks the form while the request
		   		// runs. A result of 0 shows the network alert and cancels the task.
		   		iNetworkcheck = NetworkUtility.getConnectivityStatus(context);		   		
		   		if (iNetworkcheck != 0 ) {
		   			proBarLogin.setVisibility(View.VISIBLE);
		   			btnLogin.setEnabled(false);
			   		btnReset.setEnabled(false);
			   		editUsername.setEnabled(false);
					editPassword.setEnabled(false);
		   		} else {
		   			alertdialog.setTitle("TrackHub");
		   			alertdialog.setMessage("Sorry, login Failed to reach TrackHub servers.Please check your network connection or try again later.");
					alertdialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertdialog.show();
					// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no
					// unlocking happens in that case. The form was never disabled on this path
					// anyway.
					cancel(true);
		   		}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Exception - onPreExecute", "" + e.getMessage());
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected HttpResponse doInBackground(Hashtable<String, String>... params) {
			
			Log.d("ActivityLogin - LoginConnection", "doInBackground");
						
			// The connection must be set up within 30000 ms (30 s), and each socket read may wait
			// up to 60000 ms (60 s) for data.
			HttpParams httpParams = new BasicHttpParams();		
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		    int timeoutSocket = 60000;
		    HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		    
			httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(URLString);
			
			// Only the first table is read, and any extra arguments are ignored. The posted field
			// names "sUsername" and "sPassword" differ from the table keys.
			sUsername = params[0].get("UserName");
			sPassword = params[0].get("PassWord");
			
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			nameValuePair.add(new BasicNameValuePair("sUsername",sUsername));
			nameValuePair.add(new BasicNameValuePair("sPassword",sPassword));
			
			// Every caught failure returns null, which onPostExecute handles the same way as a
			// non-200 reply.
			try {				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				// The client is kept in a field so that onPostExecute can shut down its connection
				// manager once the body has been read.
				httpResponse = httpClient.execute(httpPost);
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncodingException", "" + e.getMessage());
				e.printStackTrace();
				return null;
			} catch (ClientProtocolException e) {
				Log.e("ClientProtocolException", "" + e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException", "" + e.getMessage());
				e.printStackTrace();
				return null;
			}
			return httpResponse;
		}

	    @SuppressLint("NewApi") @SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(HttpResponse httpResponse) {
			super.onPostExecute(httpResponse);
			Log.d("ActivityLogin - LoginConnection", "onPostExecute" + httpResponse);
			try {
				// A null response, or any status other than 200, re-enables the form and shows a
				// generic error. A 200 reply goes on to the parsing branch.
				if ((httpResponse == null || httpResponse.getStatusLine().getStatusCode() != 200) && iNetworkcheck != 0 ) {
					proBarLogin.setVisibility(View.INVISIBLE);
		   			
		   			btnLogin.setEnabled(true);
			   		btnReset.setEnabled(true);
				   	editUsername.setEnabled(true);
					editPassword.setEnabled(true);
					
	    			alertdialog.setTitle("TrackHub");
					alertdialog.setMessage("Problem retrieving data from TrackHub servers.");
					alertdialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertdialog.show();
				}
				else {
					try{
						if (httpResponse.getStatusLine().getStatusCode() == 200) {
							// Reads the body as UTF-8 line by line, rejoining the lines with
							// newlines. The client is shut down afterwards because it is not
							// reused.
							reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
							builder = new StringBuilder();
							while ((sline = reader.readLine()) != null) {
								builder.append(sline).append("\n");
							}
							reader.close();
							httpClient.getConnectionManager().shutdown();
							final Gson gson = new Gson();
							// The lenient reader accepts loosely formed JSON. The body is parsed
							// to a JsonObject, reserialised, and parsed again as a map of maps, so
							// each top-level value must be an object. For example,
							// {"0":{"Status":"Invalid login"}} gives map.get("0").get("Status") =
							// "Invalid login".
							JsonReader reader = new JsonReader(new StringReader(builder.toString()));
							reader.setLenient(true);
							
							final String jsnString = gson.fromJson(reader, JsonObject.class).toString();
							java.lang.reflect.Type mapType = new TypeToken<Map<String, Map<String, String>>>(){}.getType();
							Map<String, Map<String, String>> map = gson.fromJson(jsnString, mapType);
							
							// A "Status" entry under key "0" is treated as a rejection: its text
							// is shown as-is and the form is re-enabled so the user can try again.
							if ( map.get("0").containsKey("Status") ) {
								sStatus = map.get("0").get("Status").toString();
								
								alertdialog.setMessage(sStatus);
								alertdialog.setButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
									}
								});
								alertdialog.show();
								
								proBarLogin.setVisibility(View.INVISIBLE);
					   			btnLogin.setEnabled(true);
						   		btnReset.setEnabled(true);
							   	editUsername.setEnabled(true);
								editPassword.setEnabled(true);
							
							} else { 							
								// On success it stores userId from the "userId" object,
								// sTimeFormat only if present, and the typed credentials. These
								// are the keys onCreate checks, so the next launch skips the form.
								// commit writes synchronously before ActivityMain starts.
								SharedPreferences sp = getApplicationContext().getSharedPreferences("R.strings.storeIdPw", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();	
								editor.putString("userId", "" + map.get("userId").get("userId"));
								if (map.get("userId").containsKey("sTimeFormat")) {
									editor.putString("sTimeFormat", "" + map.get("userId").get("sTimeFormat"));
								}
								editor.putString("userName", "" + sUsername);
								editor.putString("userPw", "" + sPassword);
								editor.commit();
								
								proBarLogin.setVisibility(View.INVISIBLE);
					   			btnLogin.setEnabled(true);
						   		btnReset.setEnabled(true);
							   	editUsername.setEnabled(true);
								editPassword.setEnabled(true);								
								
								Intent HomeIntent = new Intent(context, ActivityMain.class); 
								// On this path ActivityMain receives the parsed map as "MapObj",
								// whereas the saved-credential path in onCreate passes "userName"
								// and "userPw" extras instead.
								HomeIntent.putExtra("MapObj", (Serializable)map);
								context.startActivity(HomeIntent);	
								ActivityLogin.this.finish();		
							}
						}
					} catch( NetworkOnMainThreadException Ntex) {
						Log.e("android.os.NetworkOnMainThreadException..", "" + Ntex.getMessage());
						Ntex.printStackTrace();
					} catch(IllegalStateException e){
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception Exc) {
						Log.e("Exception..", "" + Exc.getMessage());
						Exc.printStackTrace();
					}
				}
			} catch(Exception Exc){
				Log.e("Exception - onPostExecute", "" + Exc.getMessage());
			}
		}
	}
}
