package unnamed;

import android.app.Activity;

/**
 * Work done each time the main screen starts. It may run more than once per start (the free
 * main screen runs it again), so each task only sets what is already set to the same value.
 */
public class StartupTasks {

    public static void run(Activity activity) {
        // The permit and backup alarms are otherwise only set after a reboot.
        AlarmUtils.startAlarms(activity);
    }
}
