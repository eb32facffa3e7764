package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.taltedor.firearmenator.alert.AlarmReceiver;

import java.util.Map;

/**
 * The permit alarms and the plain copy of each alerted permit's name and expiration. The alert
 * service runs while the safe may be locked, so it reads the copy instead of the database. The copy
 * lives in the preferences file "permit_alerts" as "<id>.name", "<id>.expiry" and "<id>.alert".
 */
public class PermitUtils {

    private static final String PREFS_NAME = "permit_alerts";
    private static final String NAME = ".name";
    private static final String EXPIRY = ".expiry";
    private static final String ALERT = ".alert";

    /**
     * Sets the alarm again for every stored permit whose alert time is still ahead. Alarms do not
     * survive a reboot; this runs on the periodic alarm.
     */
    public static void refreshPermitAlarms(Context context) {
        SharedPreferences prefs = getPrefs(context);
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.endsWith(ALERT) && entry.getValue() instanceof Long && (Long) entry.getValue() > now) {
                setAlarm(context, key.substring(0, key.length() - ALERT.length()), (Long) entry.getValue());
            }
        }
    }

    public static boolean isAlarmOn(Context context) {
        return PermitAlerts.isNotificationsEnabled(context);
    }

    public static String getPermitName(Context context, String permitId) {
        return getPrefs(context).getString(permitId + NAME, "");
    }

    /**
     * The expiration in epoch milliseconds, Long.MIN_VALUE if none is stored.
     */
    public static long getPermitExpiry(Context context, String permitId) {
        return getPrefs(context).getLong(permitId + EXPIRY, Long.MIN_VALUE);
    }

    /**
     * Stable per permit; it is the request code of the permit's alarm and notification intents and
     * the notification id.
     */
    public static int getPermitNotificationId(Context context, String permitId) {
        return permitId.hashCode();
    }

    public static long getAlertTime(Context context, String permitId) {
        return getPrefs(context).getLong(permitId + ALERT, Long.MIN_VALUE);
    }

    public static void storePermit(Context context, String permitId, String name, long expiry, long alertTime) {
        getPrefs(context).edit()
                .putString(permitId + NAME, name)
                .putLong(permitId + EXPIRY, expiry)
                .putLong(permitId + ALERT, alertTime)
                .apply();
    }

    public static void removePermit(Context context, String permitId) {
        getPrefs(context).edit()
                .remove(permitId + NAME)
                .remove(permitId + EXPIRY)
                .remove(permitId + ALERT)
                .apply();
    }

    /**
     * A broadcast to AlarmReceiver with the extra "permit_id". A time in the past fires at once.
     */
    public static void setAlarm(Context context, String permitId, long time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, getAlarmIntent(context, permitId));
    }

    public static void cancelAlarm(Context context, String permitId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(context, permitId));
    }

    private static PendingIntent getAlarmIntent(Context context, String permitId) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("permit_alert");
        intent.putExtra("permit_id", permitId);
        return PendingIntent.getBroadcast(context, getPermitNotificationId(context, permitId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
