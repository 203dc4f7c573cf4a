package com.evlevan.vts;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Nothing here changes this value, so each new notification reuses the same id and replaces
	 * the previous one.
	 */
	public static int notify_no = 0;
	public static final String TAG = "GCM Demo";
	NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	private String sMsg = "";

	/**
	 * The system creates the service through this no-argument constructor.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	public GcmIntentService(String name) {
		super(name);

	}


	@Override
	protected void onHandleIntent(Intent intent) {
		try {

			Bundle extras = intent.getExtras();

			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you
			// received
			// in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);

			// With no extras, nothing is posted. The finally block still releases the wake lock.
			if (!extras.isEmpty()) { // has effect of
				// unparcelling Bundle
				/*
				 * Filter messages based on message type, ignoring any message
				 * types that are not handled here.
				 */

				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {
					createNotification("Send error" + extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
					createNotification("Deleted messages on server "
							+ extras.toString());
					// If it's a regular GCM message, do some work.
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {
					// This loop represents the service doing some work.
					for (int i = 0; i < 1; i++) {
						Log.i(TAG,
								"Working... " + (i + 1) + "/" + 1 + " @ "
										+ SystemClock.elapsedRealtime());
						try {
							// This runs on the IntentService worker thread. The loop body runs
							// once, delaying each message by five seconds.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
					}

					// Post notification of received message.

					sMsg = "";
					// Without a "Notification" extra, the notification is posted with empty text.
					if (extras.containsKey("Notification")) {

						sMsg = extras.getString("Notification");
					}

					createNotification(sMsg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}

	}

	// Put the message into a notification and post it.
	private void createNotification(String msg) {

		try {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Intent notificationIntent= new Intent(this, ActivityNotification.class);

			// Request code 0 and flags 0 give every notification the same PendingIntent, which
			// opens ActivityNotification.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
			.setSmallIcon(R.drawable.notificationicon)
			.setContentTitle("FleetApp")
			.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
			.setAutoCancel(true).setContentText(msg)
			.setLights(Color.BLUE, 500, 500)
			.setVibrate(new long[] { 500, 500, 500, 500, 500 })
			.setSound(alarmSound);

			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(notify_no, mBuilder.build());

			// The message is stored only after it is posted. A database failure is logged, and the
			// notification stays shown.
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
			dbHelper.insertNotification(msg);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("GcmIntentService - createNotification", ""+e.getMessage());
		}
	}
}
