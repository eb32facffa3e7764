package com.taltedor.firearmenator.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.BackupUtils;
import unnamed.PermitUtils;

/**
 * Receives alarms for expiring permits and backup reminders.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * On the periodic alarm the permit and backup reminders are rescheduled.  Otherwise the
     * permit alert service is invoked when a permit id is given, else the export alert service.
     * @param context Context when this receiver is invoked.
     * @param intent  Intent corresponding to the invocation.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GunSafe", "Starting service");

        // The periodic check comes first, so a "periodic_alarm" intent only reschedules reminders
        // even if it also carries a permit id. A null action falls through to the extra checks.
        if (intent.getAction() != null && intent.getAction().equals("periodic_alarm")) {
            //Periodic alarm, refresh reminders
            PermitUtils.refreshPermitAlarms(context);
            BackupUtils.scheduleReminder(context);

        } else if (intent.getStringExtra("permit_id") != null) {
            // Only the permit id and the action are forwarded. Other extras on the alarm intent
            // are not passed to the service.
            Intent serviceIntent = new Intent(context, AlertService.class);
            serviceIntent.putExtra("permit_id", intent.getStringExtra("permit_id"));
            serviceIntent.setAction(intent.getAction());
            AlertService.enqueueWork(context, serviceIntent);
        } else {
            // Any other intent without a permit id, including one with a null action, is treated
            // as a backup reminder.
            Intent exportServiceIntent = new Intent(context, ExportAlertService.class);
            exportServiceIntent.setAction(intent.getAction());
            ExportAlertService.enqueueWork(context, exportServiceIntent);
        }
    }

}
