/*
 * Restores the app's alarms after the device finishes booting by calling AlarmUtils.startAlarms.
 * Intents that are null, that have no action, or whose action is some other broadcast only produce
 * a log line.
 */
package com.taltedor.firearmenator.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.AlarmUtils;

/**
 * Receives boot intents and then reschedules the alarms again.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("GunSafe", "BootReceiver invoked, configuring AlarmManager");

        //A safety check.
        if (intent == null || intent.getAction() == null || intent.getAction().isEmpty()) {
            Log.w("GunSafe", "BootReceiver: No Action provided.");
            return;
        }

        // Only ACTION_BOOT_COMPLETED starts the alarms; any other non-empty action falls through
        // and is logged as an error.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.i("GunSafe", "BootReceiver: Starting alarms now.");
            AlarmUtils.startAlarms(context);
        } else {
            Log.e("GunSafe", "BootReceiver: Could not start alarms.");
        }
    }
}
