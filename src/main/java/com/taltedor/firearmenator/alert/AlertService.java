/*
 * Posts an expiry notification for one permit as background work queued through enqueueWork.
 * onHandleWork reads the permit id and action from the intent and passes them to
 * showPermitNotification. That method registers the "PERMITS" channel, stops if PermitUtils
 * reports the alarm off, and looks up the permit's name and expiry. It then builds an inbox-style
 * notification whose tap and action button both open the login activity, carrying the action and
 * the permit id.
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
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.taltedor.firearmenator.free.R;

import java.util.Calendar;
import java.util.Date;

import unnamed.AppLockManager;
import unnamed.ColorUtils;
import unnamed.PermitUtils;

/**
 * Invoked when an Alarm is raised for an expiring permit.
 */
public class AlertService extends JobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        // Job id 26 identifies this service's work to JobIntentService, while ExportAlertService
        // uses 27; each service class needs its own id so their queues stay apart.
        enqueueWork(context, AlertService.class, 26, work);
    }

    public static boolean isAlarmOn(Context context) {
        return PermitUtils.isAlarmOn(context);
    }

    /**
     * Always returns false, so in showPermitNotification only isAlarmOn decides whether anything
     * is posted; the calendar argument is never read.
     */
    public final boolean isInQuietTime(Calendar calNow) {
        return false;
    }

    @Override
    public void onHandleWork(Intent intent) {
        // Exceptions from the permit lookups or from building the notification are caught and
        // logged here, so a failed alert ends this piece of work without propagating.
        try {
            String permitId = intent.getStringExtra("permit_id");
            String action = intent.getAction();

            showPermitNotification(AlertService.this, permitId, action);

        } catch (Exception e) {
            Log.e("GunSafe", "Error creating the notification", e);
        }
    }


    /**
     * Shows the notification in the notification bar.
     *
     * @param context Context corresponding to the current view context.
     * @param permitId  Permit for which we need to show notification.
     * @param action  Action type.
     */
    public final void showPermitNotification(Context context, String permitId, String action) {
        // On API 26 and later the channel must be registered before notify, under the same
        // "PERMITS" id that the builder below targets.
        createNotificationChannel();

        boolean inQuietTime = isInQuietTime(Calendar.getInstance());
        if (inQuietTime || !isAlarmOn(context)) {
            Log.i("GunSafe", "Alert already sent or alarm is off");
            return;
        }

        Log.i("GunSafe", "Creating Notification.");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        String permitName = PermitUtils.getPermitName(context, permitId);
        long expire = PermitUtils.getPermitExpiry(context, permitId);

        String text[] = new String[2];
        text[0] = "Permit '" + permitName + "'";
        // The expiry from PermitUtils is treated as milliseconds since the epoch and shown in the
        // device's medium date format.
        text[1] = "expires on " + DateFormat.getMediumDateFormat(context).format(new Date(expire));

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_gunsafecolor);

        NotificationCompat.Builder mBuilder;

        mBuilder = new NotificationCompat.Builder(this, "PERMITS");

        // getNotificationIcon also sets the accent colour on the builder it is given, so it has to
        // receive this builder.
        mBuilder.setSmallIcon(getNotificationIcon(mBuilder))
                .setLargeIcon(bm)
                .setContentTitle("Permit Expiring")
                .setContentText("Tap to visit Gun Safe")
                .setTicker("Permit Expiring")
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // In an Android vibration pattern the first value is the delay before vibrating, so this
        // waits 1000 ms and then vibrates for 1000 ms.
        if(isVibrateEnabled()) {
            mBuilder.setVibrate(new long[]{1000, 1000});
        }


        // The expanded view shows the two text lines under the big title, while the collapsed view
        // keeps the content title and text set above.
        NotificationCompat.InboxStyle notiStyle = new NotificationCompat.InboxStyle();

        notiStyle.setBigContentTitle("Permit Expiring");
        notiStyle.addLine(text[0]);
        notiStyle.addLine(text[1]);

        mBuilder.setStyle(notiStyle);

        Intent resultIntent;


        // The launched activity receives the "PERMIT" marker and the permit id as extras, along
        // with the alarm's original action.
        resultIntent = new Intent(this, getLoginActivityClass());

        resultIntent.setAction(action);
        resultIntent.putExtra("GO_TO_ACTIVITY", "PERMIT");
        resultIntent.putExtra("ID", permitId);

        // The same number serves as the pending intent's request code and as the notification id,
        // so a repeat alert for one permit replaces its earlier notification.
        int permitNotificationId = PermitUtils.getPermitNotificationId(this, permitId);
        // The two flags are separate bits, so adding them equals OR-ing them; FLAG_CANCEL_CURRENT
        // drops any earlier pending intent with this request code so that the new extras take
        // effect.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT + PendingIntent.FLAG_IMMUTABLE;
        PendingIntent piAction = PendingIntent.getActivity(this, permitNotificationId, resultIntent, flags);
        mBuilder.setContentIntent(piAction);
        mBuilder.addAction(R.drawable.ic_permit, getString(R.string.action_open_permit), piAction);

        Notification notification = mBuilder.build();
        // FLAG_AUTO_CANCEL removes the notification from the bar once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(permitNotificationId, notification);

    }

    public final int getNotificationIcon(NotificationCompat.Builder notificationBuilder) {

        notificationBuilder.setColor(ColorUtils.getAccentColor());
        return R.drawable.ic_permit;
    }

    public final Class<?> getLoginActivityClass() {

        // In test mode the login class is resolved by name from the free package; if that class is
        // absent, the error is logged and null is returned.
        if (AppLockManager.isTestMode()) {
            try {
                return Class.forName("com.taltedor.firearmenator.free.LoginActivity");
            } catch (ClassNotFoundException e) {
                Log.e("GunSafe", "Exception occurred.", e);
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
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("PERMITS", "Expiring Permits", importance);
            channel.setDescription("Notifications for permits and memberships that are about to expire");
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
