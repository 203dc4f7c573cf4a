/*
 * Shows locally stored notifications in a paged list and lets the user refresh them, delete them,
 * or switch server-side notifications on and off. onCreate and refreshNotification load the first
 * page of 20 rows from DatabaseHelper into alValue, and loadMore appends later pages; iLimit holds
 * the offset all three share. The action-bar checkbox reflects the stored "sOnOffNotification"
 * preference. When the network is reachable, a change starts OnOffNotification, whose result
 * updates that preference. One alertdialog instance is reused for every message, so each caller
 * sets its title, message and buttons before showing it.
 */
package com.evlevan.vts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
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
import java.util.Arrays;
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

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ActivityNotification extends Activity{

	ListView listView = null;
	Context context = null;
	ArrayAdapter<String> adapter = null;
	String[] sNotificationArr = null;
	AlertDialog alertdialog = null;
	Button btnloadmore = null;
	/**
	 * Rows of the current page, keyed by their position as a string ("0", "1" and so on) and read
	 * back with htData.get(i+"").
	 */
	Hashtable<String,String> htData = null;
	/**
	 * Backs the adapter and holds every row shown so far, so loadMore appends to it and
	 * refreshNotification clears it first.
	 */
	ArrayList<String> alValue = new ArrayList<String>();
	
	/**
	 * Offset of the last page loaded, always a multiple of 20, sent as the first half of the
	 * selectRecord argument.
	 */
	int iLimit = 0;
	
	TextView tvList = null;
	
	NotificationManager mNotificationManager = null;
	
	CheckBox actionviewCheckbox = null;
	
	SharedPreferences spf = null;
	
	/**
	 * Last value read from the "sOnOffNotification" preference: "Y" or "N" once the server has
	 * confirmed a change, or null before any.
	 */
	String sOnOffVal =null;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.activity_notification);
			Log.d("in Activity Notification", "In Activity notification");
			listView = (ListView)findViewById(R.id.notificationlistview);
			// The load-more button is built in code and attached as a list footer only when a full
			// page is found.
			btnloadmore = new Button(this);
			btnloadmore.setText("Load More");
			btnloadmore.setTypeface(null, Typeface.BOLD);
			spf = getApplicationContext().getSharedPreferences("R.strings.storeIdPw", Context.MODE_PRIVATE);
			
			getActionBar().setDisplayHomeAsUpEnabled(true);
			context = getApplicationContext();
			// One dialog is shared by every message on this screen; this themed Builder
			// constructor needs API 11, matching the class annotation.
			alertdialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK).create();	
			
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        // Clears the posted notifications from the status bar.
	        if(mNotificationManager!=null)
	        	mNotificationManager.cancelAll();
			
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext()); 

			// For the first page iLimit is 0, so the argument is "0,20"; later loadMore calls pass
			// "20,20", then "40,20".
			htData = dbHelper.selectRecord(iLimit+",20");
			if(htData.size()>0) 
			{
				sNotificationArr = new String[htData.size()];
				// A full page of 20 means more rows may exist, so the footer is added; fewer than
				// 20 means this is the last page.
				if(htData.size()>=20)
					listView.addFooterView(btnloadmore);

				for (int i = 0; i < htData.size(); i++) 
				{
					sNotificationArr[i] = htData.get(i+"");
				}
			} 
			else
			{
				// With no rows, a single placeholder line is shown; it still makes
				// sNotificationArr non-empty, so deleteNotification will offer to delete.
				sNotificationArr = new String[1];
				sNotificationArr[0] = "No New Notification";
			}
			alValue.addAll(Arrays.asList(sNotificationArr));		
			
			// simple_list_item_2 has two text views, and only text1 is filled with each string.
			adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_2, android.R.id.text1, alValue);

			listView.setAdapter(adapter);
			
			btnloadmore.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					
					loadMore();
				}
			});
		}
		catch(Exception e)
		{
			// A failure here is only logged and can leave the screen half built, for example with
			// sNotificationArr still null.
			e.printStackTrace();
			Log.e("ActivityNotification - onCreate", ""+e.getMessage());
		}
	}

	/**
	 * Handles the action bar item clicks.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		
		try
		{
			switch (item.getItemId()) 
			{
			// Home opens ActivityMain through the application context, which requires
			// FLAG_ACTIVITY_NEW_TASK, then finishes this screen.
			case  android.R.id.home:
				Intent HomeIntent = new Intent(context,ActivityMain.class);
				HomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(HomeIntent);
				finish();
				return true;		
			// Refresh and delete break out of the switch, so the superclass still receives the
			// item and its result is returned.
			case R.id.action_notificationrefresh:
				refreshNotification();				
				break;			
			case R.id.action_notificationdelete:
				deleteNotification();
				break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notificationaction2, menu);
		MenuItem CheckBoxItem = menu.findItem(R.id.CheckBoxNotification);
		// The checkbox is the action view of the menu item, so its listener is set here rather
		// than through onOptionsItemSelected.
		actionviewCheckbox =  (CheckBox)CheckBoxItem.getActionView();
		// Without a stored preference the checkbox starts checked, so notifications count as on by
		// default.
		sOnOffVal = spf.getString("sOnOffNotification",null);
			
			if(sOnOffVal!=null)
			{
				if(sOnOffVal.equals("Y"))
					actionviewCheckbox.setChecked(true);
				else
					actionviewCheckbox.setChecked(false);
			}
			else
				actionviewCheckbox.setChecked(true);
		
		actionviewCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				int iNetworkcheck = NetworkUtility.getConnectivityStatus(context);

				// A status of 0 means no connection: nothing is sent, an error is shown, and the
				// checkbox is set back to its state before the tap.
				if(iNetworkcheck==0)
				{
					alertdialog.setTitle(ContextURL.SERVER_NAME);
					alertdialog.setMessage("Sorry,Failed to reach RouteWorks servers.Please check your network connection or try again later.");

					alertdialog.setButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					});
					alertdialog.show();
					
					if(actionviewCheckbox!=null)
					{
						if(!actionviewCheckbox.isChecked())
						{
							actionviewCheckbox.setChecked(true);
						}
						else
						{
							actionviewCheckbox.setChecked(false);
						}
					}
				}
				else
				{
					// The preference is written only in onPostExecute, after the server confirms
					// the change.
					onoffNotification(isChecked);
				}
					
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }	
	
	/**
	 * Posts the user id and on/off flag to the server off the UI thread and, on a confirmed
	 * update, shows the outcome and stores the flag. Its fields carry the client and the flag from
	 * doInBackground to onPostExecute.
	 */
	public class OnOffNotification extends AsyncTask<Hashtable<String,String>, String, HttpResponse> 
	{
		String URLString = null;
		HttpClient httpClient = null;
		HttpResponse httpResponse = null;

		String sline = null;
		BufferedReader reader = null;
		StringBuilder builder = null;
		String sOnOff = "";
		
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		@Override
		protected HttpResponse doInBackground(Hashtable<String, String>... params) 
		{			
			try 
			{
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
				// Both pairs are added only when a "userId" key exists; onoffNotification always
				// supplies one, possibly as the text "null".
				if(params[0].containsKey("userId"))
				{
					nameValuePair.add(new BasicNameValuePair("userId",params[0].get("userId")));
					nameValuePair.add(new BasicNameValuePair("sOnOff",params[0].get("sOnOff")));
					
					// Kept in a field so onPostExecute knows which message to show and which value
					// to save.
					sOnOff = ""+params[0].get("sOnOff");
				}
				URLString = ContextURL.sURL+ "/jsp/android_OnOffNotification.jsp";
				
				httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(URLString);
				// Form-encodes the pairs as the POST body.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				httpResponse = httpClient.execute(httpPost);

			}
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			} 
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			// Any encoding or network failure leaves httpResponse null, which onPostExecute treats
			// as nothing to do.
			return httpResponse;
		}

		@Override
		protected void onPostExecute(HttpResponse result) 
		{
			super.onPostExecute(result);
			try
			{
				if (result != null) 
				{
					// Only a 200 response is read; any other status is dropped without a message.
					if (result.getStatusLine().getStatusCode() == 200)
					{
						reader = new BufferedReader(new InputStreamReader(result.getEntity().getContent(), "UTF-8"));
						builder = new StringBuilder();
						while ((sline = reader.readLine()) != null) 
						{
							builder.append(sline).append("\n");
						}
						reader.close();
						// The connection manager is shut down only after the body has been fully
						// read into builder.
						httpClient.getConnectionManager().shutdown();

						Gson gson = new Gson();
						JsonReader jsReader=new JsonReader(new StringReader(builder.toString()));
						// Lenient mode lets Gson accept loosely formatted JSON in the response.
						jsReader.setLenient(true);
						JsonObject ajsonObject=gson.fromJson(jsReader,JsonObject.class);
						String jsnString = ajsonObject.toString();
						// The object is turned back into text and re-read as Map<String,String>,
						// so {"Status":"Updated"} yields map.get("Status") equal to "Updated".
						Type mapType = new TypeToken<Map<String, String>>(){}.getType();
						Map<String,String> map = gson.fromJson(jsnString, mapType);
						
						if(map.containsKey("Status"))
						{
							String sValue = map.get("Status").toString();
							if(sValue.equals("Updated"))
							{
								alertdialog.setTitle("RouteWorks");
								// Only "Y" and "N" set a message; any other flag leaves the
								// dialog's previous message in place.
								if(sOnOff.equals("Y"))
									alertdialog.setMessage("Notification On");
								else if(sOnOff.equals("N"))
									alertdialog.setMessage("Notification Off");
								alertdialog.setButton("OK", new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which)
									{
									}
								});		
								alertdialog.show();	
								
								SharedPreferences.Editor editor = spf.edit();
								
								// The old entry is removed before the new flag is written, and
								// commit saves it synchronously on the UI thread.
								sOnOffVal = spf.getString("sOnOffNotification",null);
								if(sOnOffVal!=null)
									editor.remove("sOnOffNotification");
								
								editor.putString("sOnOffNotification", ""+sOnOff);									
								editor.commit();
							}
						}
					}
				}
			}
			catch(IllegalStateException e)
			{
					e.printStackTrace();
			}	
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Maps the checkbox state to "Y" or "N" and starts the request with the stored user id;
	 * ""+null turns a missing id into the text "null".
	 */
	public void onoffNotification(boolean isChecked)
    {
		String sOnOff = "";		
		if(isChecked)
			sOnOff = "Y";
		else
			sOnOff = "N";
		
		Hashtable<String, String> htData = new Hashtable<String, String>();
		htData.put("userId", ""+spf.getString("userId",null));
		htData.put("sOnOff", ""+sOnOff);
		new OnOffNotification().execute(htData);	
    }
	
	/**
	 * Asks for confirmation before clearing the table; when sNotificationArr is still null it only
	 * shows a message.
	 */
	public void deleteNotification()
	{
		try
		{
			if(sNotificationArr!=null)
			{
				if(sNotificationArr.length>0)
				{
					alertdialog.setTitle(ContextURL.SERVER_NAME);
					alertdialog.setMessage("Are you sure you want to delete all notification ?");

					alertdialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();
						}
					});			

					alertdialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{					

							// The footer and adapter are detached first, then every row is deleted
							// and refreshNotification rebuilds the list from what remains.
							listView.removeFooterView(btnloadmore);
							listView.setAdapter(null);

							DatabaseHelper dbHandler = DatabaseHelper.getInstance(getApplicationContext()); 
							dbHandler.deleteRecord();
							refreshNotification();
						}
					});
					alertdialog.show();
				}
			}
			else
			{
				alertdialog.setTitle(ContextURL.SERVER_NAME);
				alertdialog.setMessage("No Notification to delete");
				alertdialog.setButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
					}
				});
				alertdialog.show();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.d("deleteNotification", ""+e.getMessage());
		}
	}
	
	public void loadMore()
	{
		try
		{
			// iLimit advances before the query, so the first call asks for "20,20".
			iLimit = iLimit+20;
			
			// The first visible row is remembered because replacing the adapter resets the scroll
			// position.
			int currentPosition = listView.getFirstVisiblePosition();
			DatabaseHelper dbHandler = DatabaseHelper.getInstance(getApplicationContext()); 
			htData = null;
			
			htData  = dbHandler.selectRecord(iLimit+",20");
			Log.d("load more htData",""+htData.size());
			if(htData.size()>0) 
			{
				sNotificationArr = new String[htData.size()];
				// A short page is the last one, so the footer is removed.
				if(htData.size()<20)
				{
					listView.removeFooterView(btnloadmore);
				}
				for (int i = 0; i < htData.size(); i++) 
				{
					sNotificationArr[i] = htData.get(i+"");
				}
				alValue.addAll(Arrays.asList(sNotificationArr));	
				TextView tvList = (TextView) findViewById(android.R.id.text1);
				
				
				// A new adapter is built over the same growing alValue instead of notifying the
				// old one.
				adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_2, android.R.id.text1, alValue);

				listView.setAdapter(adapter);	

				// Scrolls to five rows below the previous top row, keeping the view near where the
				// user was reading.
				listView.setSelectionFromTop(currentPosition + 5, 0);
			}
			else
			{
				// An empty page means no more rows; the footer is removed, but iLimit stays
				// advanced.
				listView.removeFooterView(btnloadmore);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Reloads from the first page: clears status-bar notifications, resets the offset and replaces
	 * the list contents.
	 */
	public void refreshNotification()
	{
		try
		{
			if(mNotificationManager!=null)
	        	mNotificationManager.cancelAll();
			
			iLimit = 0;
			htData = null;
			DatabaseHelper dbHandler = DatabaseHelper.getInstance(getApplicationContext()); 
			htData = dbHandler.selectRecord(iLimit+",20");
			if(htData.size()>0) 
			{
				sNotificationArr = new String[htData.size()];
				// Only a full first page gets the load-more footer again.
				if(htData.size()>=20)
				{
					// Avoid attaching the same footer view twice
					listView.removeFooterView(btnloadmore);
					listView.addFooterView(btnloadmore);
				}
				for (int i = 0; i < htData.size(); i++) 
				{
					sNotificationArr[i] = htData.get(i+"");
				}
			} 
			else
			{
				sNotificationArr = new String[1];
				sNotificationArr[0] = "No New Notification";
			}
			// Clearing first drops pages added by loadMore, so the list holds only the first page
			// again.
			if(alValue.size()>0)
				alValue.clear();
			alValue.addAll(Arrays.asList(sNotificationArr));	
			adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_2, android.R.id.text1, alValue);
			listView.setAdapter(adapter);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.d("Error", ""+e.getMessage());
		}		
	}
}
