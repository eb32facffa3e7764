/*
 * Posts a reminder to back up the database as background work queued through enqueueWork.
 * showExportNotification registers the "EXPORT_ALERT" channel and stops if BackupUtils reports
 * reminders disabled. Otherwise it builds an inbox-style notification with two actions: one opens
 * the login activity, routed to data utilities, and the other launches ExportDatabaseToDriveHelper
 * directly. Both actions carry the triggering action.
 */
package com.taltedor.firearmenator.alert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.taltedor.firearmenator.drive.ExportDatabaseToDriveHelper;
import com.taltedor.firearmenator.free.R;

import unnamed.AppLockManager;
import unnamed.BackupUtils;
import unnamed.ColorUtils;

public class ExportAlertService extends JobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        // Job id 27 keeps this service's queue separate from AlertService, which uses 26.
        enqueueWork(context, ExportAlertService.class, 27, work);
    }

    public static boolean isExportAlarmOn(Context context) {
        return BackupUtils.isRemindersEnabled(context);
    }

    @Override
    public void onHandleWork(Intent intent) {
        try {
            // Exceptions raised while building or posting the reminder are caught and logged, so
            // the work ends without propagating them.
            showExportNotification(ExportAlertService.this, intent.getAction());
        } catch (Exception e) {
            Log.e("GunSafe", "Error creating the notification", e);
        }
    }

    public final void showExportNotification(Context context, String action) {
        createNotificationChannel();

        // The channel is still created first, so it exists even when reminders are off and nothing
        // is posted.
        if (!isExportAlarmOn(context)) {
            Log.i("GunSafe", "Export Alert already sent or alarm is off");
            return;
        }

        Log.i("GunSafe", "Creating Export Notification.");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String text[] = new String[2];
        text[0] = "Backup is recommended.";
        text[1] = "Tap here to backup before you forget!";

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_gunsafecolor);

        NotificationCompat.Builder mBuilder;

        mBuilder = new NotificationCompat.Builder(this, "EXPORT_ALERT");

        mBuilder.setSmallIcon(getNotificationIcon(mBuilder))
                .setLargeIcon(bm)
                .setContentTitle("Gun Safe Backup Reminder")
                .setContentText("Tap to visit Gun Safe")
                .setTicker("Gun Safe Backup Reminder")
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if(isVibrateEnabled()) {
            mBuilder.setVibrate(new long[]{1000, 1000});
        }

        NotificationCompat.InboxStyle notiStyle = new NotificationCompat.InboxStyle();

        notiStyle.setBigContentTitle("Gun Safe Backup Reminder");
        notiStyle.addLine(text[0]);
        notiStyle.addLine(text[1]);

        mBuilder.setStyle(notiStyle);

        // This fixed id is used both for notify and as the request code, so each new reminder
        // replaces the previous one instead of stacking.
        int currentNotificationId = Integer.MAX_VALUE - 32;

        Intent resultIntent;

        resultIntent = new Intent(this, getLoginActivityClass());

        resultIntent.setAction(action);
        // Unlike the permit alert, no "ID" extra is sent; only the "DATABASE_EXPORT" marker and
        // the action go to the login activity.
        resultIntent.putExtra("GO_TO_ACTIVITY", "DATABASE_EXPORT");

        PendingIntent piAction = PendingIntent.getActivity(this, currentNotificationId, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(piAction);
        mBuilder.addAction(R.drawable.ic_gunsafecolor, getString(R.string.action_open_data_utilities), piAction);

        Intent driveAction = new Intent(this, ExportDatabaseToDriveHelper.class);
        driveAction.setAction(action);

        // This pending intent shares its request code with the one above, but the two stay
        // distinct because their intents target different components.
        PendingIntent driveActionPi = PendingIntent.getActivity(this, currentNotificationId, driveAction, PendingIntent.FLAG_IMMUTABLE);

        mBuilder.addAction(R.drawable.ic_gunsafecolor,getString(R.string.action_export_to_drive_now), driveActionPi);

        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(currentNotificationId, notification);

    }

    public final int getNotificationIcon(NotificationCompat.Builder notificationBuilder) {

        notificationBuilder.setColor(ColorUtils.getAccentColor());
        // The small icon is ic_action_save, while the large icon set in showExportNotification is
        // the app's colour icon.
        return R.drawable.ic_action_save;
    }

    public final Class<?> getLoginActivityClass() {

        if (AppLockManager.isTestMode()) {
            try {
                return Class.forName("com.taltedor.firearmenator.free.LoginActivity");
            } catch (ClassNotFoundException e) {
                Log.e("GunSafe", "Cannot find activity.", e);
            }
            return null;
        } else {
            return com.taltedor.firearmenator.LoginActivity.class;
        }
    }

    public final void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH lets this reminder appear as a heads-up notification, while the
            // permit channel uses the default importance.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("EXPORT_ALERT", "Backup Database", importance);
            channel.setDescription("Notification to remind you to backup your database.");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public final boolean isVibrateEnabled() {
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(this);
        // Vibration is on when the preference has never been saved, because the default is true.
        return prefManager.getBoolean("vibrate_preference", true);
    }
}
