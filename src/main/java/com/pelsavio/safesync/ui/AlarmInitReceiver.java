/*
 * Turns the license-check alarm broadcast and boot completion into SafeSyncService starts with
 * different extras, and reschedules the alarm for any other action.
 */
package com.pelsavio.safesync.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmInitReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// A broadcast without an action is ignored.
		if (null != action)
		{
			if (action.equalsIgnoreCase("com.pelsavio.safesync.license.check"))
			{
				Intent i = new Intent(context, SafeSyncService.class);
				i.putExtra("license_daily_check", true);
				context.startService(i);
			}
			else if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED"))
			{
				Intent i = new Intent(context, SafeSyncService.class);
				i.putExtra("license_daily_check", false);
				i.putExtra("license_boot_check", true);
				context.startService(i);
			}
			else
			{				
				// Any other non-null action reschedules through LicenseAlarm, with false.
				LicenseAlarm.schedule(context, false);
			}
		}
	}

}
