package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Permit expiry alerts as the permit editor sees them: the app-wide switch, the one-time prompt
 * and the scheduling of one permit's alert.
 */
public class PermitAlerts {

    /**
     * The preference switch for permit notifications (off until the user enables it).
     */
    public static final String NOTIFICATIONS_KEY = "permit_notifications_preference";

    /**
     * Set when the user answered the prompt with "don't remind me".
     */
    public static final String REMINDERS_DISABLED_KEY = "permit_notifications_reminders_disabled";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Schedules the alert of a stored permit at its expiration minus its alert offset, and keeps
     * the name and expiration where the alert service can read them. A permit without an
     * expiration or with its alert off is cancelled instead. An alert time already past fires at
     * once, but only when it differs from the time stored before, so saving again does not repeat
     * it.
     */
    public static void scheduleAlert(Context context, String permitId) {
        PermitRecord permit = PermitRepository.getInstance().getPermit(permitId);
        long now = System.currentTimeMillis();
        if (permit == null || !permit.isAlertEnabled() || permit.getExpiration() == Long.MIN_VALUE
                || permit.getExpiration() <= now) {
            cancelAlert(context, permitId);
            return;
        }
        long alertTime = permit.getExpiration() - permit.getAlertOffsetDays() * DAY_MILLIS;
        long storedTime = PermitUtils.getAlertTime(context, permitId);
        String name = permit.getDescription().isEmpty() ? permit.getName() : permit.getDescription();
        PermitUtils.storePermit(context, permitId, name, permit.getExpiration(), alertTime);
        if (alertTime > now || alertTime != storedTime) {
            PermitUtils.setAlarm(context, permitId, Math.max(alertTime, now));
        }
    }

    /**
     * Cancels the alarm, removes the stored copy and any notification shown for the permit.
     */
    public static void cancelAlert(Context context, String permitId) {
        PermitUtils.cancelAlarm(context, permitId);
        PermitUtils.removePermit(context, permitId);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(PermitUtils.getPermitNotificationId(context, permitId));
        }
    }

    public static boolean isNotificationsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NOTIFICATIONS_KEY, false);
    }

    public static void setNotificationsEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NOTIFICATIONS_KEY, enabled).apply();
    }

    /**
     * True once the user asked not to be prompted again.
     */
    public static boolean isRemindersDisabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(REMINDERS_DISABLED_KEY, false);
    }

    public static void setRemindersDisabled(Context context, boolean disabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(REMINDERS_DISABLED_KEY, disabled).apply();
    }
}
