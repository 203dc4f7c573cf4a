/*
 * Passes incoming push intents to GcmIntentService under a wake lock, but only after a user name
 * has been stored in the app's preferences.
 */
package com.evlevan.vts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that GcmIntentService will handle the intent.
		try {

			SharedPreferences spf = context.getApplicationContext()
					.getSharedPreferences("R.strings.storeIdPw",
							Context.MODE_PRIVATE);
			String userName = spf.getString("userName", null);

			// With no stored user name, the broadcast is dropped and no result code is set.
			if (userName != null) {

				ComponentName comp = new ComponentName(context.getPackageName(),
						GcmIntentService.class.getName());

				// Start the service, keeping the device awake while it is
				// launching.
				startWakefulService(context, (intent.setComponent(comp)));
				setResultCode(Activity.RESULT_OK);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
