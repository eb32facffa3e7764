package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.taltedor.firearmenator.alert.AlarmReceiver;

/**
 * The daily "periodic_alarm" that keeps the permit alerts and the backup reminder scheduled.
 */
public class AlarmUtils {

    /**
     * Sets the daily broadcast to AlarmReceiver (replacing an earlier one) and schedules the permit
     * alerts and the backup reminder now. Called after a reboot and when the main screen starts.
     */
    public static void startAlarms(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("periodic_alarm");
        PendingIntent periodicIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, periodicIntent);

        PermitUtils.refreshPermitAlarms(context);
        BackupUtils.scheduleReminder(context);
    }
}
