/*
 * Runs the main screen of a vehicle tracking client: a dashboard that counts vehicles as total,
 * running, idle, stopped and inactive, a side drawer that swaps fragments into the main frame, and
 * a set of background HTTP tasks. setDashboardContentView builds the views in a loading state,
 * RefreshDashboard fetches a nested string map either through the login endpoint or by user id,
 * and setDashBoardData counts that map, fills the labels and wires each tile to open a live
 * tracking fragment. A Timer repeats the dashboard request every minute while no live tracking map
 * is shown, and it is torn down on pause, destroy, any fragment attach and every tile click. One
 * shared preference file links the pieces: it supplies the user id for refreshes, receives the
 * time format, and records the GCM id that StoreGCMRegId saves and logout clears.
 */
package com.evlevan.vts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Displays the Status of the ALL LIVE VEHICLE
 * Main class extends to FragmentActivity which handles the Fragment application
 */
@SuppressLint("ValidFragment")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ActivityMain extends FragmentActivity {

    /**
     * The view fields from here through tablerow_total are looked up again on every call of
     * setDashboardContentView, because that method calls setContentView and replaces the whole
     * view tree; any of them stays null if that method throws before reaching its lookup.
     */
    private DrawerLayout drawerLayout;
    private ListView listView_left_drawer;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Titles for the drawer entries, indexed by the clicked position in DrawerItemClickListener;
     * only positions 0 to 3 read it, because position 4 opens the logout dialog before the title
     * is set.
     */
    private String[] sMenuArray;
    TextView tvTotal, tvRunning, tvIdle, tvStopped, tvInActive = null;
    LinearLayout linlayTotal, linlayRunn, linlayIdle, linlayStop, linlayInAct = null;
    /**
     * Latest dashboard map handed to setDashBoardData, whether it came from the Intent or from the
     * server; the drawer's Live Tracking entry passes this field on, while the tile listeners pass
     * the map captured by the call that created them.
     */
    Map<String, Map<String, String>> mapObj = null;
    /**
     * The timer and its task are created as a pair in onResume and in the drawer's Dashboard
     * branch, and are cancelled and set to null in onPause, onAttachFragment, onDestroy and the
     * tile clicks. Setting them to null keeps the timer != null checks meaningful, and a fresh
     * Timer is built each time because a cancelled Timer cannot schedule new tasks.
     */
    Timer timer = null;
    TimerTask doAsynchronousTask = null;
    /**
     * These fragment references are only used while one transaction is built, and the handlers
     * reset them to null before and after, so no handler relies on a value left behind by another.
     */
    Fragment fragmentLiveTracking = null;
    Fragment fragmentMap = null;
    Fragment fragmentPlayback = null;
    Fragment fragmentFindVehicle = null;
    FragmentTransaction fragmentTrasaction = null;
    /**
     * A new Bundle is made on each tile click, so a fragment never shares its arguments with an
     * earlier one.
     */
    Bundle args = null;
    ProgressBar proBarMain = null;
    /**
     * Created in setDashboardContentView with a dark theme and used only for the offline message
     * there; the logout flows build their own local dialogs.
     */
    AlertDialog alertdialog = null;
    String uName = null, uPass = null;
    /**
     * Assigned in onCreate right after setDashboardContentView; the tasks started there read it
     * only in callbacks that run later on the main thread. It holds userId, userName, GCMRegId and
     * sTimeFormat.
     */
    SharedPreferences spf = null;
    TableRow tablerow_total = null;

    /**
     * Loads the stored preferences, removes any map fragments left over
     * and shows the Find Vehicle fragment.
     */

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // The dashboard is built first, which starts the login request or shows the counts passed
        // in the Intent; the fragment work below then places the Find Vehicle fragment in the main
        // frame.
        super.onCreate(savedInstanceState);
        Log.d("ActivityMain", "onCreate");
        setDashboardContentView();
        try {
            // The logout handlers open this same preference file by the same name and clear it, so
            // any key stored here lasts only until logout.
            spf = getApplicationContext().getSharedPreferences("R.strings.storeIdPw", Context.MODE_PRIVATE);
            // Relaxes the main thread's StrictMode policy so that disk or network work done on
            // that thread is not reported as a violation.
            if (Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            // Registration runs only when no GCM id is stored; StoreGCMRegId saves the id only
            // after the server answers "Registered", so each creation of this activity retries
            // until that happens, and logout clears the key so the next login registers again.
            if (!spf.contains("GCMRegId")) {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        registerInBackground();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            fragmentLiveTracking = null;
            fragmentMap = null;
            fragmentPlayback = null;
            fragmentFindVehicle = null;

            // Map fragments found by id in the layout are removed before the Find Vehicle fragment
            // is shown, so a map left over from earlier navigation does not stay on screen.
            if (getSupportFragmentManager().findFragmentById(R.id.playbackmap) != null) {
                // Remove the previous playback map fragment
                fragmentMap = getSupportFragmentManager().findFragmentById(R.id.playbackmap);
                fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                fragmentTrasaction.remove(fragmentMap).commit();
                fragmentTrasaction = null;

                fragmentPlayback = new PlaybackFragment();
                fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                fragmentTrasaction.remove(fragmentPlayback).commit();
            }
            if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {
                // Remove the previous live tracking map fragment
                fragmentMap = getSupportFragmentManager().findFragmentById(R.id.map);
                fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                fragmentTrasaction.remove(fragmentMap).commit();
                fragmentTrasaction = null;

                fragmentLiveTracking = new LiveTrackingFragment();
                fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                fragmentTrasaction.remove(fragmentLiveTracking).commit();
            }
            fragmentLiveTracking = null;
            fragmentMap = null;
            fragmentPlayback = null;
            // The replace is added to the back stack, so the first back press pops it and then
            // onBackPressed decides whether the activity finishes.
            fragmentFindVehicle = new FindVehicleFragment();
            fragmentTrasaction = getSupportFragmentManager().beginTransaction();
            fragmentTrasaction.replace(R.id.frameLayout_main, fragmentFindVehicle).addToBackStack(null).commit();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception - onCreate", "" + e.getMessage());
        }
    }

    // Registers with GCM and stores the retrieved GCM ID on the server
    void registerInBackground() {
        // The GCM call runs in doInBackground off the main thread; onPostExecute runs on the main
        // thread and hands the id to StoreGCMRegId, while nothing is saved locally at this stage.
        new AsyncTask<Void, Void, String>() {
            String regID = null;
            String SENDER_ID = "YOUR_GCM_SENDER_ID";

            @Override
            protected void onPreExecute() {
                Log.d("1*****************************************", "gng for registration");
            }

            @Override
            protected String doInBackground(Void... params) {

                // You need to do the Registration On Server Also
                try {
                    Log.d("2***************************", "going in background");
                    GoogleCloudMessaging gcm = GoogleCloudMessaging
                            .getInstance(getApplicationContext());
                    // register blocks until the service replies; if it throws, regID stays null
                    // and onPostExecute does nothing further.
                    regID = gcm.register(SENDER_ID);

                } catch (Exception e) {
                    Log.e("In registerInBackground",
                            "" + e.getMessage());
                    e.printStackTrace();
                }
                return regID;
            }

            @Override
            protected void onPostExecute(String regID) {
                Log.d("registrationId***************************", ""
                        + regID);

                // A null id means registration failed, so no server request is made and the next
                // onCreate tries again.
                if (regID != null) {
                    try {
                        // Hashtable rejects null keys and values, and the "" + prefix turns a
                        // missing preference into the text "null"; each key is only put when the
                        // preference file holds it.
                        Hashtable<String, String> htData = new Hashtable<String, String>();

                        // user id
                        if (spf.contains("userId"))
                            htData.put("userId", ""
                                    + spf.getString("userId", null));

                        //userName for WebAuthentication
                        if (spf.contains("userName"))
                            htData.put("userName", ""
                                    + spf.getString("userName", null));

                        // GCM ID
                        htData.put("GCMRegId", regID);

                        // StoreGCMRegId sends the id to the server and writes it into the
                        // preferences only when the server confirms it.
                        StoreGCMRegId connectionTask = new StoreGCMRegId();
                        connectionTask.execute(htData);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Error", "" + e.getMessage());
                    }
                }
            }
        }.execute(null, null, null);
    }

    /**
     * This method is use to set Dash Board UI details.
     * If the Intent carries the user name, the Dashboard details are
     * requested from the server through login,
     * else they are taken from the "MapObj" extra of the Intent.
     */

    @SuppressLint("NewApi")
    public void setDashboardContentView() {
        // Leaves the dashboard in a loading state: progress bar shown, tiles disabled and the
        // drawer indicator hidden until setDashBoardData enables them. It runs from onCreate and
        // again when the drawer's Dashboard entry is chosen.
        Log.d("ActivityMain", "setDashboardContentView");
        setContentView(R.layout.activity_main);
        // Resetting the fields first means a lookup that fails below leaves null rather than a
        // view from the layout that setContentView just replaced.
        sMenuArray = null;
        drawerLayout = null;
        listView_left_drawer = null;
        drawerToggle = null;
        tvTotal = null;
        tvRunning = null;
        tvIdle = null;
        tvStopped = null;
        tvInActive = null;
        linlayTotal = null;
        linlayRunn = null;
        linlayIdle = null;
        linlayStop = null;
        linlayInAct = null;
        proBarMain = null;
        tablerow_total = null;

        try {
            // The drawer adapter shows these items in list order, so a click position of 0 to 4
            // matches the order built in GetSearchResults.
            ArrayList<ItemDetails> image_details = GetSearchResults();
            sMenuArray = getResources().getStringArray(R.array.menuArray);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            listView_left_drawer = (ListView) findViewById(R.id.left_drawer);
            drawerLayout
                    .setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            listView_left_drawer.setAdapter(new ItemListBaseAdapter(this, image_details));
            listView_left_drawer.setOnItemClickListener(new DrawerItemClickListener());
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
            // Locked closed, the drawer cannot be opened by a swipe gesture; it can still be
            // opened from code.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            // Both drawer callbacks are empty, so the toggle serves only to draw the indicator and
            // to handle the home button in onOptionsItemSelected.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    R.drawable.ic_drawer, R.string.drawer_open,
                    R.string.drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);

            tvTotal = (TextView) findViewById(R.id.textView_total_value);
            tvRunning = (TextView) findViewById(R.id.textView_running_value);
            tvIdle = (TextView) findViewById(R.id.textView_idle_value);
            tvStopped = (TextView) findViewById(R.id.textView_stopped_value);
            tvInActive = (TextView) findViewById(R.id.textView_inactive_value);
            proBarMain = (ProgressBar) findViewById(R.id.progressBar_Main);
            tablerow_total = (TableRow) findViewById(R.id.tablerow_total);
            linlayTotal = (LinearLayout) findViewById(R.id.linearlayout_total);
            linlayRunn = (LinearLayout) findViewById(R.id.linearlayout_running);
            linlayIdle = (LinearLayout) findViewById(R.id.linearlayout_idle);
            linlayStop = (LinearLayout) findViewById(R.id.linearlayout_stopped);
            linlayInAct = (LinearLayout) findViewById(R.id.linearlayout_inactive);
            // Tiles stay disabled and the progress bar visible until setDashBoardData finishes
            // counting; if counting throws, the screen stays in this loading state.
            proBarMain.setVisibility(View.VISIBLE);
            linlayTotal.setEnabled(false);
            tablerow_total.setEnabled(false);
            linlayRunn.setEnabled(false);
            linlayIdle.setEnabled(false);
            linlayStop.setEnabled(false);
            linlayInAct.setEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(false);

            alertdialog = new AlertDialog.Builder(ActivityMain.this, AlertDialog.THEME_HOLO_DARK).create();
            alertdialog.setTitle("FleetHub");

            // A "userName" extra selects the login path, where RefreshDashboard posts the user
            // name and password; otherwise the dashboard map is read from the "MapObj" extra
            // without any network call.
            if (getIntent().hasExtra("userName")) {
                Hashtable<String, String> htData = new Hashtable<String, String>();
                htData.put("sUsername", getIntent().getExtras().getString("userName"));
                htData.put("sPassword", getIntent().getExtras().getString("userPw"));
                //check for network connection
                int iNetworkcheck = NetworkUtility.getConnectivityStatus(this);
                if (iNetworkcheck != 0) {
                    RefreshDashboard connectionTask = new RefreshDashboard(ActivityMain.this);
                    connectionTask.execute(htData);
                } else {
                    alertdialog.setMessage("Sorry, login Failed to reach FleetHub servers.Please check your network connection or try again later.");
                    alertdialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertdialog.show();
                }
            } else {
                // Unchecked cast of the serialized map; if the Intent has no extras, the
                // NullPointerException is caught below, and a null map makes setDashBoardData
                // throw inside its own try.
                setDashBoardData((Map<String, Map<String, String>>) getIntent().getExtras().getSerializable("MapObj"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception - setDashboardContentView", ""
                    + e.getMessage());
        }
    }

    /**
     * When activity is pause on Any event
     * then it cancel the timer.
     */
    @Override
    protected void onPause() {
        // Pausing stops the periodic refresh so that no dashboard requests run while the activity
        // is not in the foreground; onResume starts a new timer.
        Log.d("ActivityMain", "onPause");

        //call super class to perform necessary action
        super.onPause();

        //cancel it timer
        if (timer != null) {
            // The task is cancelled before the timer, and both are set to null so that onResume
            // and the other timer != null checks see that no refresh is running.
            doAsynchronousTask.cancel();
            timer.cancel();
            timer = null;
            doAsynchronousTask = null;
        }
    }

    /**
     * When Activity resumes and no Map Fragment is present,
     * it starts a timer that runs every 1 min (60,000 milliseconds)
     * after 10 seconds (10000 milliseconds).
     */

    @Override
    protected void onResume() {
        Log.d("ActivityMain", "onResume");
        super.onResume();

        try {
            // The refresh is skipped while a live tracking map fragment exists. Worked case:
            // resumed at 0 s, requests go out at 10 s, 70 s, 130 s and so on until the timer is
            // cancelled.
            if (getSupportFragmentManager().findFragmentById(R.id.map) == null) {
                //initialize timer
                timer = new Timer();

                //assign timer task
                doAsynchronousTask = new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask.run executes on the Timer's own thread, so the work is posted
                        // to the main thread, where an AsyncTask must be started and where
                        // setDashBoardData later touches the views.
                        runOnUiThread(new Runnable() {
                            @SuppressWarnings("unchecked")
                            public void run() {
                                Hashtable<String, String> htData = new Hashtable<String, String>();
                                // Only a user id is sent, so RefreshDashboard takes its dashboard
                                // branch; a missing preference is sent as the text "null".
                                htData.put("userId", ""
                                        + spf.getString("userId", null));
                                Log.d("onResume timer calling", "timer calling");
                                RefreshDashboard connectionTask = new RefreshDashboard(ActivityMain.this);
                                connectionTask.execute(htData);
                            }
                        });
                    }
                };

                //schedule at fixed rate
                timer.scheduleAtFixedRate(doAsynchronousTask, 10000, 60000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When Activity start
     */

    @Override
    protected void onStart() {
        Log.d("ActivityMain", "onStart");
        super.onStart();
    }

    /**
     * This method is just Creating Navigational Option to Pressing Main Page Menu
     *
     * @param menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds the action_notification item, which onOptionsItemSelected treats
        // as a logout request.
        getMenuInflater().inflate(R.menu.notification, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu item selection Handler ( OnClick )
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The toggle handles the home button first to open or close the drawer; if
            // drawerToggle is null, the exception is caught below and false is returned.
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
            // Any item other than action_notification goes to the default handling; only that item
            // leads to the logout dialog.
            if (item.getItemId() != R.id.action_notification) {
                return super.onOptionsItemSelected(item);
            }
            AlertDialog alertdialog = new AlertDialog.Builder(this).create();
            alertdialog.setTitle("Logout");

            // Setting Dialog Message
            alertdialog.setMessage("Are you sure you want to logout ?");

            alertdialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                        }
                    });

            alertdialog.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm",
                    new DialogInterface.OnClickListener() {
                        // Logout order: copy the ids into the request, start the server delete,
                        // clear the preferences, delete the database record, then open the login
                        // screen. The values are copied before the clear, so the asynchronous
                        // delete still sends them.
                        public void onClick(DialogInterface dialog, int which) {

                            // Delete GCMRegId From server for Android Platform
                            SharedPreferences sp = getApplicationContext()
                                    .getSharedPreferences(
                                            "R.strings.storeIdPw",
                                            Context.MODE_PRIVATE);

                            Hashtable<String, String> htData = new Hashtable<String, String>();
                            // "" + turns a missing preference into the text "null", which the
                            // request then sends as its value.
                            htData.put("userId", ""
                                    + sp.getString("userId", null));
                            htData.put("GCMRegId", ""
                                    + sp.getString("GCMRegId", null));

                            DeleteGCMRegId connectionTask = new DeleteGCMRegId();
                            connectionTask.execute(htData);

                            // Clear the shared preferences to Logout
                            SharedPreferences.Editor editor = sp.edit();
                            // Clearing removes every key, including GCMRegId and userId, so the
                            // next onCreate registers again and refreshes cannot use the old user
                            // id.
                            editor.clear();
                            editor.commit();

                            // Clear the DATABASE RECORD to Logout
                            DatabaseHelper dbHandler = DatabaseHelper.getInstance(getApplicationContext());
                            dbHandler.deleteRecord();

                            // Restart the application at the login screen
                            Intent intent = new Intent(ActivityMain.this,
                                    ActivityLogin.class);
                            // Together these flags start the login screen as the task's entry
                            // point and clear activities above it; finish then ends this activity
                            // as well.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            ActivityMain.this.finish();
                        }
                    });
            // Showing Alert Message
            alertdialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception - onOptionsItemSelected",
                    "" + e.getMessage());
        }
        return false;
    }

    /**
     * This method will automatically cancel the Dashboard timer if any
     * fragment has attach to it.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        // Every fragment attach stops the periodic refresh, including the Find Vehicle and map
        // fragments, so the dashboard only refreshes while no attach has happened since the timer
        // was started.
        super.onAttachFragment(fragment);
        Log.d("ActivityMain", "onAttachFragment");
        if (timer != null) {
            timer.cancel();
            doAsynchronousTask.cancel();
            timer.purge();
            doAsynchronousTask = null;
            timer = null;
        }
    }

    /**
     * On Destroy of the activity cancel the Timer and its task.
     */
    @Override
    protected void onDestroy() {
        // Same teardown as onAttachFragment; purge drops cancelled tasks from the timer's queue
        // before the references are released.
        super.onDestroy();
        Log.d("ActivityMain", "onDestroy");
        if (timer != null) {
            timer.cancel();
            doAsynchronousTask.cancel();
            timer.purge();
            doAsynchronousTask = null;
            timer = null;
        }
    }

    /**
     * On back press, if a Map fragment is shown it is removed and the
     * Find Vehicle fragment is shown, else the activity finishes.
     */
    @Override
    public void onBackPressed() {
        Log.d("ActivityMain", "onBackPressed");
        // The superclass pops the top back-stack entry first, or finishes when the stack is empty;
        // the check below then runs on what is left.
        super.onBackPressed();
        try {
            fragmentLiveTracking = null;
            fragmentMap = null;
            fragmentPlayback = null;
            fragmentFindVehicle = null;
            // A live tracking map that is still present is removed and Find Vehicle is shown again
            // as a new back-stack entry; without such a map the activity finishes, even when the
            // superclass call only popped an entry.
            if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {
                fragmentMap = getSupportFragmentManager().findFragmentById(R.id.map);
                fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                fragmentTrasaction.remove(fragmentMap).commit();
                fragmentTrasaction = null;

                fragmentLiveTracking = new LiveTrackingFragment();
                fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                fragmentTrasaction.remove(fragmentLiveTracking).commit();
                fragmentFindVehicle = new FindVehicleFragment();
                fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                fragmentTrasaction.replace(R.id.frameLayout_main, fragmentFindVehicle).addToBackStack(null).commit();
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception - onBackPressed",
                    "" + e.getMessage());
        }
    }

    /**
     * Called when PostCreate
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            // Syncs the drawer indicator with the drawer's restored state; if
            // setDashboardContentView failed before building the toggle, the NullPointerException
            // is only logged.
            drawerToggle.syncState();
        } catch (Exception e) {
            Log.e("Exception - onPostCreate", "" + e.getMessage());

        }
    }

    /**
     * Called when Configuration Changed
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Lets the toggle update its indicator for the new configuration; a null toggle is
            // handled the same way as in onPostCreate.
            drawerToggle.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            Log.e("Exception - onConfigurationChanged",
                    "" + e.getMessage());
        }
    }

    /**
     * Builds the Drawer items
     *
     * @return ArrayList<ItemDetails>
     */
    private ArrayList<ItemDetails> GetSearchResults() {
        // The order built here defines drawer positions 0 to 4 (Dashboard, Live Tracking,
        // Playback, Find My Vehicle, Logout), and DrawerItemClickListener branches on those
        // numbers, so reordering entries means changing those checks and the menu title array too.
        ArrayList<ItemDetails> results = new ArrayList<ItemDetails>();

        ItemDetails item_details = new ItemDetails();
        item_details.setName("Dashboard");
        item_details.setImageNumber(1);
        results.add(item_details);

        item_details = new ItemDetails();
        item_details.setName("Live Tracking");
        item_details.setImageNumber(2);
        results.add(item_details);

        item_details = new ItemDetails();
        item_details.setName("Playback");
        item_details.setImageNumber(3);
        results.add(item_details);

        item_details = new ItemDetails();
        item_details.setName("Find My Vehicle");
        item_details.setImageNumber(5);
        results.add(item_details);

        item_details = new ItemDetails();
        item_details.setName("Logout");
        item_details.setImageNumber(4);
        results.add(item_details);
        return results;
    }

    /**
     * Counts the vehicles per status, shows the counts on the Home Screen
     * and sets the click handlers that open Live Tracking for each status.
     *
     * @param map
     */

    public void setDashBoardData(Map<String, Map<String, String>> map) {
        Log.d("ActivityMain", "setDashBoardData");
        // The new map replaces the previous one in mapObj before counting, so the drawer's Live
        // Tracking entry sees it even if counting throws below.
        if (mapObj != null) mapObj = null;
        mapObj = map;
        try {
            int iCounter = 0, iRunn = 0, iIdle = 0, iStop = 0, iInAct = 0, iIgnitionValue = 0;

            // The vehicle count comes from entry "0"; if that entry has no "counter", the loop is
            // skipped and every label shows zero, and if entry "0" is missing, the exception lands
            // in the outer catch.
            if (map.get("0").containsKey("counter")) {
                iCounter = Integer.parseInt(map.get("0").get("counter"));
            }

            String sIOValue[];
            String sIgnition[];
            if (iCounter != 0) {
                // Vehicles are stored under the keys "0" to counter-1, so entry "0" holds the
                // counter and is also counted as the first vehicle; a missing key yields a null
                // entry, and the exception is caught below.
                for (int i = 0; i < iCounter; i++) {
                    Map<String, String> mapAllData = map.get("" + i);

                    // Reset for each vehicle so an ignition value found for the previous vehicle
                    // does not carry over when this one has no IOVALUE.
                    iIgnitionValue = 0;
                    if (mapAllData.containsKey("IOVALUE")) {
                        // IOVALUE is a comma-separated list of name=value pairs. Worked case:
                        // IOVALUE "1=0,2=1" with IGNITIONPORT "2" splits into "1=0" and "2=1";
                        // only "2" matches, so iIgnitionValue becomes 1. A later matching pair
                        // would overwrite an earlier one.
                        sIOValue = mapAllData.get("IOVALUE").split(",");
                        for (int j = 0; j < sIOValue.length; j++) {
                            sIgnition = sIOValue[j].split("=");
                            // A matching pair without "=" or with a non-integer value throws here,
                            // and the outer catch then leaves the dashboard in its loading state.
                            if (sIgnition[0].equals(mapAllData.get("IGNITIONPORT"))) {
                                iIgnitionValue = Integer.parseInt(sIgnition[1]);
                            }
                        }
                    }

                    String sVehicleInActiveStatus = mapAllData.get("CONT_DATA_RECEIVED_TIME");
                    String sVehicleIdelStatus = mapAllData.get("IDEL_STATUS");

                    // SPEED is parsed for every vehicle, even when ignition decides the status; a
                    // missing or non-integer speed throws, which skips all the label updates
                    // below.
                    int iSpeed = Integer.parseInt(mapAllData.get("SPEED"));

                    // With ignition on, the inactive flag wins, then the idle flag, else running.
                    // Worked case: ignition 1, CONT_DATA_RECEIVED_TIME "false", IDEL_STATUS "true"
                    // counts as idle; ignition 1 with both flags "false" counts as running
                    // whatever the speed. A missing flag throws on equals.
                    if (iIgnitionValue == 1) {
                        if (sVehicleInActiveStatus.equals("true")) {
                            iInAct++;
                        } else if (sVehicleIdelStatus.equals("true")) {
                            iIdle++;
                        } else {
                            iRunn++;
                        }
                    } else if (sVehicleInActiveStatus.equals("true")) {
                        iInAct++;
                    } else if (iSpeed > 5) {
                        iRunn++;
                    } else {
                        iStop++;
                    }
                } //end of for loop
            }

            // The total label shows the server's counter, not the sum of the four counts; each
            // vehicle lands in exactly one of the four counts, so the two agree whenever counting
            // finishes.
            tvTotal.setText("Total (" + iCounter + ")");
            tvRunning.setText("Running (" + iRunn + ")");
            tvIdle.setText("Idle (" + iIdle + ")");
            tvStopped.setText("Stopped (" + iStop + ")");
            tvInActive.setText("InActive (" + iInAct + ")");
            proBarMain.setVisibility(View.INVISIBLE);
            linlayTotal.setEnabled(true);
            tablerow_total.setEnabled(true);
            linlayRunn.setEnabled(true);
            linlayIdle.setEnabled(true);
            linlayStop.setEnabled(true);
            linlayInAct.setEnabled(true);
            linlayInAct.setClickable(true);
            // Enabling the indicator and the home arrow here lets the user open the drawer only
            // after the first successful count.
            drawerToggle.setDrawerIndicatorEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);

            // Total Data will come here
            linlayTotal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (timer != null) {
                            timer.cancel();
                            doAsynchronousTask.cancel();
                            timer = null;
                            doAsynchronousTask = null;
                        }
                        getActionBar().setTitle("Live Tracking");
                        drawerToggle.setDrawerIndicatorEnabled(false);
                        getActionBar().setDisplayHomeAsUpEnabled(true);
                        fragmentLiveTracking = null;
                        fragmentMap = null;
                        fragmentTrasaction = null;
                        fragmentLiveTracking = new LiveTrackingFragment();
                        args = new Bundle();
                        args.putSerializable("MapObj",
                                (Serializable) map);
                        // The Type labels used by the tiles are "Total", "Runn", "Idle", "Stop"
                        // and "InAct"; the fragment receives this label under the "Type" key next
                        // to the full map.
                        args.putString("Type", "Total");
                        fragmentLiveTracking.setArguments(args);
                        fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                        fragmentTrasaction.replace(R.id.frameLayout_main, fragmentLiveTracking).addToBackStack(null).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Exception", "" + e.getMessage());
                    }
                }
            });

            // TableRow for Total
            tablerow_total.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (timer != null) {
                            timer.cancel();
                            doAsynchronousTask.cancel();
                            timer = null;
                            doAsynchronousTask = null;
                        }
                        getActionBar().setTitle("Live Tracking");
                        drawerToggle.setDrawerIndicatorEnabled(false);
                        getActionBar().setDisplayHomeAsUpEnabled(true);
                        fragmentLiveTracking = null;
                        fragmentMap = null;
                        fragmentTrasaction = null;
                        fragmentLiveTracking = new LiveTrackingFragment();
                        args = new Bundle();
                        args.putSerializable("MapObj",
                                (Serializable) map);
                        args.putString("Type", "Total");
                        fragmentLiveTracking.setArguments(args);
                        fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                        fragmentTrasaction.replace(R.id.frameLayout_main, fragmentLiveTracking).addToBackStack(null).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Exception", "" + e.getMessage());
                    }
                }
            });

            // Running Data will come here
            linlayRunn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (timer != null) {
                            timer.cancel();
                            doAsynchronousTask.cancel();
                            timer = null;
                            doAsynchronousTask = null;
                        }
                        getActionBar().setTitle("Live Tracking");
                        drawerToggle.setDrawerIndicatorEnabled(false);
                        getActionBar().setDisplayHomeAsUpEnabled(true);
                        fragmentLiveTracking = null;
                        fragmentMap = null;
                        fragmentTrasaction = null;
                        fragmentLiveTracking = new LiveTrackingFragment();
                        args = new Bundle();
                        args.putSerializable("MapObj",
                                (Serializable) map);
                        args.putString("Type", "Runn");
                        fragmentLiveTracking.setArguments(args);
                        fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                        fragmentTrasaction.replace(R.id.frameLayout_main, fragmentLiveTracking).addToBackStack(null).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Exception -linlayRunn ",
                                "" + e.getMessage());
                    }
                }
            });

            // Idle Data will come here
            linlayIdle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (timer != null) {
                            timer.cancel();
                            doAsynchronousTask.cancel();
                            timer = null;
                            doAsynchronousTask = null;
                        }
                        getActionBar().setTitle("Live Tracking");
                        drawerToggle.setDrawerIndicatorEnabled(false);
                        getActionBar().setDisplayHomeAsUpEnabled(true);
                        fragmentLiveTracking = null;
                        fragmentMap = null;
                        fragmentTrasaction = null;
                        fragmentLiveTracking = new LiveTrackingFragment();
                        args = new Bundle();
                        args.putSerializable("MapObj",
                                (Serializable) map);
                        args.putString("Type", "Idle");
                        fragmentLiveTracking.setArguments(args);
                        fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                        fragmentTrasaction.replace(R.id.frameLayout_main, fragmentLiveTracking).addToBackStack(null).commit();
                    } catch (Exception e) {
                        Log.e("Exception", "" + e.getMessage());
                    }
                }
            });

            // Stop Data will come here
            linlayStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (timer != null) {
                            timer.cancel();
                            doAsynchronousTask.cancel();
                            timer = null;
                            doAsynchronousTask = null;
                        }
                        getActionBar().setTitle("Live Tracking");
                        drawerToggle.setDrawerIndicatorEnabled(false);
                        getActionBar().setDisplayHomeAsUpEnabled(true);
                        fragmentLiveTracking = null;
                        fragmentMap = null;
                        fragmentTrasaction = null;
                        fragmentLiveTracking = new LiveTrackingFragment();
                        args = new Bundle();
                        args.putSerializable("MapObj",
                                (Serializable) map);
                        args.putString("Type", "Stop");
                        fragmentLiveTracking.setArguments(args);
                        fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                        fragmentTrasaction.replace(R.id.frameLayout_main, fragmentLiveTracking).addToBackStack(null).commit();
                    } catch (Exception e) {
                        Log.e("Exception", "" + e.getMessage());
                    }
                }
            });

            // InAct Data will come here
            linlayInAct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (timer != null) {
                            timer.cancel();
                            doAsynchronousTask.cancel();
                            timer = null;
                            doAsynchronousTask = null;
                        }
                        getActionBar().setTitle("Live Tracking");
                        drawerToggle.setDrawerIndicatorEnabled(false);
                        getActionBar().setDisplayHomeAsUpEnabled(true);
                        fragmentLiveTracking = null;
                        fragmentMap = null;
                        fragmentTrasaction = null;
                        fragmentLiveTracking = new LiveTrackingFragment();
                        args = new Bundle();
                        args.putSerializable("MapObj",
                                (Serializable) map);
                        args.putString("Type", "InAct");
                        fragmentLiveTracking.setArguments(args);
                        fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                        fragmentTrasaction.replace(R.id.frameLayout_main, fragmentLiveTracking).addToBackStack(null).commit();
                    } catch (Exception e) {
                        Log.e("Exception", "" + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception - setDashBoardData", "" + e.getMessage());
        }
    }

    /**
     * The DrawerItemClickListener to implement on click on Drawer Item.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The entry is marked as checked before branching, so even the Logout entry shows as
            // selected while its dialog is open.
            listView_left_drawer.setItemChecked(position, true);
            try {
                // Position 4 is the Logout entry in GetSearchResults; it shows the same confirm
                // dialog and runs the same sequence as the menu item in onOptionsItemSelected.
                if (position == 4) {
                    AlertDialog alertdialog = new AlertDialog.Builder(ActivityMain.this).create();
                    alertdialog.setTitle("Logout");
                    alertdialog.setMessage("Are you sure you want to logout ?");
                    alertdialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    alertdialog.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Delete GCMRegId From server for Android Platform
                            SharedPreferences sp = getApplicationContext().getSharedPreferences(
                                    "R.strings.storeIdPw", Context.MODE_PRIVATE);

                            Hashtable<String, String> htData = new Hashtable<String, String>();
                            htData.put("userId", "" + sp.getString("userId", null));
                            htData.put("GCMRegId", "" + sp.getString("GCMRegId", null));

                            DeleteGCMRegId connectionTask = new DeleteGCMRegId();
                            connectionTask.execute(htData);

                            // Clear the shared preferences to Logout
                            SharedPreferences.Editor editor = sp.edit();
                            editor.clear();
                            editor.commit();

                            // Clear the DATABASE RECORD to Logout
                            DatabaseHelper dbHandler = DatabaseHelper.getInstance(getApplicationContext());
                            dbHandler.deleteRecord();

                            // Restart the application at the login screen
                            Intent intent = new Intent(ActivityMain.this, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            ActivityMain.this.finish();
                        }
                    });
                    // Showing Alert Message
                    alertdialog.show();
                } else {
                    // For positions 0 to 3, the drawer is closed, the title is taken from the menu
                    // array, and the back stack is popped down to empty so that the fragment added
                    // below becomes its only entry.
                    drawerLayout.closeDrawer(listView_left_drawer);
                    getActionBar().setTitle(sMenuArray[position]);
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentLiveTracking = null;
                    fragmentMap = null;
                    fragmentTrasaction = null;

                    if (position == 0) {
                        // Dashboard is clicked: remove any map fragment,
                        // rebuild the dashboard and refresh it periodically
                        try {
                            // Dashboard entry: a live tracking map is removed first, then the
                            // views are rebuilt and a new refresh timer is started.
                            if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {
                                // Remove the previous live tracking map fragment
                                fragmentMap = getSupportFragmentManager().findFragmentById(R.id.map);
                                fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                                fragmentTrasaction.remove(fragmentMap).commit();
                                fragmentTrasaction = null;

                                fragmentLiveTracking = new LiveTrackingFragment();
                                fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                                fragmentTrasaction.remove(fragmentLiveTracking).commit();
                            }
                            // The rebuild reads the Intent again, so it repeats the login request
                            // when the Intent carries a user name, or otherwise shows the counts
                            // from the "MapObj" extra until the timer's first refresh.
                            setDashboardContentView();
                            // Only the old timer is cancelled here, which also stops its task; the
                            // new pair starts its first request after 10 s and then repeats every
                            // 60 s.
                            if (timer != null) {
                                timer.cancel();
                            }
                            timer = new Timer();
                            doAsynchronousTask = new TimerTask() {
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @SuppressWarnings("unchecked")
                                        public void run() {
                                            Hashtable<String, String> htData = new Hashtable<String, String>();
                                            htData.put("userId", ""
                                                    + spf.getString("userId",
                                                    null));
                                            Log.d("On selection",
                                                    "timer calling");
                                            RefreshDashboard connectionTask = new RefreshDashboard(ActivityMain.this);
                                            connectionTask.execute(htData);
                                        }
                                    });
                                }
                            };
                            timer.scheduleAtFixedRate(doAsynchronousTask, 10000, 60000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("Exception - position - 0", "" + e.getMessage());
                        }

                    } else if (position == 1) {
                        // Live Tracking is clicked so it utilize the received
                        // object to pass in fragment
                        if (getSupportFragmentManager().findFragmentById(R.id.map) == null) {
                            try {
                                fragmentLiveTracking = new LiveTrackingFragment();
                                fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                                args = new Bundle();
                                args.putSerializable("MapObj", (Serializable) mapObj);
                                fragmentLiveTracking.setArguments(args);
                                fragmentTrasaction.replace(R.id.frameLayout_main, fragmentLiveTracking).addToBackStack(null).commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("Exception - position-1 ",
                                        "" + e.getMessage());
                            }
                        }
                    } else if (position == 2) {
                        // Playback is clicked from drawer
                        if (getSupportFragmentManager().findFragmentById(R.id.playbackmap) != null) {
                            // Remove the previous playback map fragment
                            fragmentMap = getSupportFragmentManager().findFragmentById(R.id.playbackmap);
                            fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                            fragmentTrasaction.remove(fragmentMap).commit();
                            fragmentTrasaction = null;

                            fragmentPlayback = new PlaybackFragment();
                            fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                            fragmentTrasaction.remove(fragmentPlayback).commit();
                        }
                        if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {
                            // Remove the previous live tracking map fragment
                            fragmentMap = getSupportFragmentManager().findFragmentById(R.id.map);
                            fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                            fragmentTrasaction.remove(fragmentMap).commit();
                            fragmentTrasaction = null;

                            fragmentLiveTracking = new LiveTrackingFragment();
                            fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                            fragmentTrasaction.remove(fragmentLiveTracking).commit();
                        }
                        fragmentPlayback = new PlaybackFragment();
                        fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                        fragmentTrasaction.replace(R.id.frameLayout_main, fragmentPlayback).addToBackStack(null).commit();
                    } else if (position == 3) {
                        // Find vehicle is clicked
                        fragmentLiveTracking = null;
                        fragmentMap = null;
                        fragmentPlayback = null;
                        fragmentFindVehicle = null;

                        if (getSupportFragmentManager().findFragmentById(
                                R.id.playbackmap) != null) {
                            // Remove the previous playback map fragment
                            fragmentMap = getSupportFragmentManager().findFragmentById(
                                    R.id.playbackmap);
                            fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                            fragmentTrasaction.remove(fragmentMap).commit();
                            fragmentTrasaction = null;

                            fragmentPlayback = new PlaybackFragment();
                            fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                            fragmentTrasaction.remove(fragmentPlayback).commit();
                        }
                        if (getSupportFragmentManager().findFragmentById(
                                R.id.map) != null) {
                            // Remove the previous live tracking map fragment
                            fragmentMap = getSupportFragmentManager().findFragmentById(
                                    R.id.map);
                            fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                            fragmentTrasaction.remove(fragmentMap).commit();
                            fragmentTrasaction = null;

                            fragmentLiveTracking = new LiveTrackingFragment();
                            fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                            fragmentTrasaction.remove(fragmentLiveTracking).commit();
                        }
                        fragmentLiveTracking = null;
                        fragmentMap = null;
                        fragmentPlayback = null;
                        fragmentFindVehicle = new FindVehicleFragment();
                        fragmentTrasaction = getSupportFragmentManager().beginTransaction();
                        fragmentTrasaction.replace(R.id.frameLayout_main, fragmentFindVehicle).addToBackStack(null).commit();
                    }
                }
            } catch (Exception e) {
                // Any exception in a drawer action is only logged, so the drawer may already be
                // closed and the title changed when the fragment step fails.
                Log.e("Exception - DrawerItemClickListener", "" + e.getMessage());
            }
        }
    }

    /* ##############################################################
     #################################################################
      DELETE THE GCMREGID ON THE SERVER SIDE TO UNLINK THE ID ,
      AND MEANS IT WILL STOP RECEIVING NOTIFICATION
    ####################  ############  ###########################*/

    public class DeleteGCMRegId extends AsyncTask<Hashtable<String, String>, String, HttpResponse> {

        public static final String URLString = "http://tracking-server.example/jsp/android_DeleteGCMRegId.jsp";

        /**
         * Response handling state shared between doInBackground and onPostExecute; each instance
         * serves a single execute call.
         */
        HttpClient httpClient = null;
        HttpResponse httpResponse = null;
        BufferedReader reader = null;
        StringBuilder builder = null;
        String sline = null;
        String jsnString = null;

        /**
         * Sends the user id and GCM id so the server unlinks the id from this user and stops
         * sending notifications to it.
         */
        @Override
        protected HttpResponse doInBackground(Hashtable<String, String>... params) {
            // add the parameter to URL
            HttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 30000;//30 seconds = 30000 milliseconds
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = 60000;//60 seconds = 60000 milliseconds
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
            httpClient = new DefaultHttpClient(httpParams);

            // create post
            HttpPost httpPost = new HttpPost(
                    URLString);

            // user values for webservice
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            // The logout handlers build these values with "" +, so a missing preference is sent as
            // the text "null" rather than an absent field.
            nameValuePair.add(new BasicNameValuePair("userId", params[0]
                    .get("userId")));
            nameValuePair.add(new BasicNameValuePair("GCMRegId", params[0]
                    .get("GCMRegId")));
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));

                // Execute HTTP Post Request
                httpResponse = httpClient.execute(httpPost);
            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncodingException", "" + e.getMessage());
                e.printStackTrace();
                // Each failure returns null and leaves httpResponse null, so onPostExecute does
                // nothing for it.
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

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.onPostExecute(result);
            try {
                // Reads the field set in doInBackground, which holds the same value as result;
                // only a 200 response is parsed.
                if (httpResponse != null
                        && httpResponse.getStatusLine().getStatusCode() == 200) {
                    // Parsing the response
                    reader = new BufferedReader(new InputStreamReader(
                            httpResponse.getEntity().getContent(), "UTF-8"));
                    builder = new StringBuilder();

                    // The body is read line by line and rebuilt with newline separators before
                    // parsing, and the connection manager is shut down after reading.
                    while ((sline = reader.readLine()) != null) {
                        builder.append(sline).append("\n");
                    }
                    reader.close();
                    httpClient.getConnectionManager().shutdown();

                    Gson gson = new Gson();
                    JsonReader reader = new JsonReader(new StringReader(
                            builder.toString()));
                    // Lenient mode lets Gson accept slightly malformed JSON; the first top-level
                    // object is read and written back to a string for the typed conversion below.
                    reader.setLenient(true);
                    jsnString = gson.fromJson(reader, JsonObject.class)
                            .toString();

                    // The typed conversion needs every value in the object to be a string, number
                    // or boolean; a nested object makes it throw, and the catch below only logs
                    // it.
                    Type type = new TypeToken<Map<String, String>>() {
                    }.getType();
                    Map<String, String> map = gson.fromJson(jsnString, type);
                    // The server's Status is only logged; nothing local changes, because the
                    // preferences have already been cleared by the logout handler.
                    if (map.containsKey("Status")) {
                        String sStatus = "" + map.get("Status");
                        if (sStatus != null && !sStatus.equals("")) {
                            Log.d("status from server", "" + sStatus);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Exception - onPostExecute",
                        "" + e.getMessage());
            }
        }
    }

    public class RefreshDashboard extends
            AsyncTask<Hashtable<String, String>, String, HttpResponse> {

        /**
         * The URL is chosen per call in doInBackground; context is kept from the constructor but
         * is not read elsewhere in this class.
         */
        String URLString = null;
        HttpClient httpClient = null;
        HttpResponse httpResponse = null;
        String sline = null;
        BufferedReader reader = null;
        StringBuilder builder = null;
        Context context = null;

        public RefreshDashboard(Context context) {
            Log.d("ActivityMain", "RefreshDashboard");
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HttpResponse doInBackground(
                Hashtable<String, String>... params) {
            // A "sUsername" key selects the login endpoint with user name and password; otherwise
            // the dashboard endpoint is called with the user id. Both answer with the nested map
            // that setDashBoardData reads.
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
            if (params[0].containsKey("sUsername")) {
                nameValuePair.add(new BasicNameValuePair("sUsername", params[0].get("sUsername")));
                nameValuePair.add(new BasicNameValuePair("sPassword", params[0].get("sPassword")));
                URLString = "http://tracking-server.example/jsp/android_Login.jsp";
            } else {
                // The form field is sent as "UserId" with a capital U, while the Hashtable key
                // read here is "userId".
                nameValuePair.add(new BasicNameValuePair("UserId",params[0].get("userId")));
                URLString = "http://tracking-server.example/jsp/android_Dashboard.jsp";
            }
            // Unlike the GCM tasks, this client has no connection or socket timeout set.
            httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(URLString);
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
                httpResponse = httpClient.execute(httpPost);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // On any failure, httpResponse stays null, and onPostExecute then skips parsing,
            // leaving the dashboard as it was.
            return httpResponse;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(HttpResponse httpResponse) {
            super.onPostExecute(httpResponse);
            try {
                Log.d("RefreshDashboard", "onPostExecute");
                // Only a 200 response is parsed; any other status leaves the labels and the
                // loading state unchanged.
                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    // Parsing the response
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
                    builder = new StringBuilder();
                    while ((sline = reader.readLine()) != null) {
                        builder.append(sline).append("\n");
                    }
                    reader.close();
                    httpClient.getConnectionManager().shutdown();

                    Gson gson = new Gson();
                    JsonReader reader = new JsonReader(new StringReader(builder.toString()));
                    reader.setLenient(true);
                    String jsnString = gson.fromJson(reader, JsonObject.class).toString();
                    Type type = new TypeToken<Map<String, Map<String, String>>>() {
                    }.getType();
                    // The expected shape maps keys to string maps: a "userId" entry with user
                    // settings plus the vehicle entries "0" to counter-1. A value that is not an
                    // object makes this conversion throw, and that case lands in the
                    // RuntimeException catch.
                    Map<String, Map<String, String>> map = gson.fromJson(jsnString, type);

                    // A missing "userId" entry throws a NullPointerException here, so neither the
                    // time format nor the dashboard is updated for that response.
                    if (map.get("userId").containsKey("sTimeFormat")) {
                        spf.edit().remove("sTimeFormat");
                        // The server's time format is committed into the shared preferences,
                        // replacing any earlier value.
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("sTimeFormat", "" + map.get("userId").get("sTimeFormat"));
                        editor.commit();
                    }
                    // Updates the counts and re-registers the tile listeners with this new map; on
                    // the login path this is the first time the dashboard leaves its loading
                    // state.
                    setDashBoardData(map); // dash board data pass here
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public class StoreGCMRegId extends AsyncTask<Hashtable<String, String>, String, HttpResponse> {

        /**
         * Sends the user id, user name and new GCM id to the server, and saves the id locally only
         * after the server confirms it.
         */
        public static final String URLString = "http://tracking-server.example/jsp/android_StoreGCMRegId.jsp";

        HttpClient httpClient = null;
        HttpResponse httpResponse = null;
        BufferedReader reader = null;
        StringBuilder builder = null;
        String sline = null;
        String jsnString = null;
        String GCMRegId = null;

        @Override
        protected HttpResponse doInBackground(Hashtable<String, String>... params) {
            // add the parameter to URL
            HttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 30000;//30 seconds = 30000 milliseconds
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = 60000;//60 seconds = 60000 milliseconds
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
            httpClient = new DefaultHttpClient(httpParams);

            // create post
            HttpPost httpPost = new HttpPost(URLString);

            // user values for webservice
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            nameValuePair.add(new BasicNameValuePair("userId", params[0]
                    .get("userId")));
            // The user name is read from the Hashtable even when registerInBackground put no
            // "userName" key, in which case the value passed on is null.
            nameValuePair.add(new BasicNameValuePair("userName", params[0]
                    .get("userName")));
            nameValuePair.add(new BasicNameValuePair("GCMRegId", params[0]
                    .get("GCMRegId")));
            // The id is kept in a field because onPostExecute needs it after the request and gets
            // only the response.
            GCMRegId = params[0].get("GCMRegId");

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
                // Execute HTTP Post Request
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

        @Override
        protected void onPostExecute(HttpResponse httpResponse) {
            super.onPostExecute(httpResponse);
            try {
                if (httpResponse != null
                        && httpResponse.getStatusLine().getStatusCode() == 200) {
                    // Parsing the response
                    reader = new BufferedReader(new InputStreamReader(
                            httpResponse.getEntity().getContent(), "UTF-8"));
                    builder = new StringBuilder();

                    while ((sline = reader.readLine()) != null) {
                        builder.append(sline).append("\n");
                    }
                    reader.close();
                    httpClient.getConnectionManager().shutdown();
                    Gson gson = new Gson();
                    JsonReader reader = new JsonReader(new StringReader(builder.toString()));
                    reader.setLenient(true);
                    jsnString = gson.fromJson(reader, JsonObject.class).toString();
                    Type type = new TypeToken<Map<String, String>>() {
                    }.getType();
                    Map<String, String> map = gson.fromJson(jsnString, type);

                    // The id is written to the preferences only when Status equals "Registered";
                    // any other status leaves GCMRegId unset, so the next onCreate registers
                    // again.
                    if (map.containsKey("Status")) {
                        String sStatus = "" + map.get("Status");
                        if (sStatus != null && !sStatus.equals("")) {
                            if (sStatus.equals("Registered")) {
                                if (GCMRegId != null) {
                                    SharedPreferences.Editor editor = spf.edit();
                                    editor.putString("GCMRegId", GCMRegId);
                                    editor.commit();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Parsing and storage failures are only logged, and the id is not stored in that
                // case.
                Log.e("Exception - onPostExecute", "" + e.getMessage());
            }
        }
    }
}
