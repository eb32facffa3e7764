/*
 * Robolectric tests that follow permit expiry alerts and the backup reminder from start to end.
 * Saving a permit with an alert schedules an AlarmManager broadcast. Firing that alarm enqueues a
 * JobIntentService job, and running the job posts a notification whose tap or action intents lead
 * back into the app. The helpers filter the alarms Robolectric recorded by intent action and
 * permit id, and run the enqueued work by hand. Other tests check that unticking the alert or
 * deleting the permit cancels its alarm, that boot and the daily periodic alarm re-arm both alarm
 * kinds, and that a declined notification prompt stays declined.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.core.app.JobIntentService;

import com.taltedor.firearmenator.alert.AlertService;
import com.taltedor.firearmenator.alert.ExportAlertService;
import com.taltedor.firearmenator.drive.ExportDatabaseToDriveHelper;
import com.taltedor.firearmenator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.PermitAlerts;
import unnamed.PermitRecord;
import unnamed.PermitRepository;

/**
 * Alarms and notifications: a permit's expiry alert, the backup reminder, and the periodic and
 * boot-time re-arming of both.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The scheduled alarms whose broadcast has this action (and permit id, when given). */
    static List<ScheduledAlarm> alarmsFor(String action, String permitId) {
        // Matches on the intent action, and on the permit_id extra only when permitId is not null.
        // With null, every alarm with that action is returned.
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())
                    && (permitId == null || permitId.equals(intent.getStringExtra("permit_id")))) {
                found.add(alarm);
            }
        }
        return found;
    }

    /**
     * Fails unless exactly one alarm matches, so a duplicate left by re-arming fails the test as
     * surely as a missing one.
     */
    static ScheduledAlarm onlyAlarm(String action, String permitId) {
        List<ScheduledAlarm> found = alarmsFor(action, permitId);
        assertEquals("alarms for " + action, 1, found.size());
        return found.get(0);
    }

    /**
     * JobIntentService hands its work to JobScheduler, which Robolectric only records: checks the
     * receiver enqueued the job, then runs the service on the work as the job would.
     */
    static void runEnqueuedWork(Class<? extends JobIntentService> service, int jobId, Intent work) {
        // The job must be pending under jobId and must name the given service class. Any service
        // that is not an AlertService is cast to ExportAlertService, so only those two classes may
        // be passed.
        JobInfo job = shadowOf((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId);
        assertNotNull("the receiver enqueued job " + jobId, job);
        assertEquals(service.getName(), job.getService().getClassName());
        JobIntentService instance = Robolectric.buildService(service).create().get();
        if (instance instanceof AlertService) {
            ((AlertService) instance).onHandleWork(work);
        } else {
            ((ExportAlertService) instance).onHandleWork(work);
        }
    }

    /**
     * Reads the inbox-style lines stored under EXTRA_TEXT_LINES. The expiry notification is
     * expected to carry two of them.
     */
    static List<CharSequence> lines(Notification notification) {
        return Arrays.asList(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void expiryAlertNotifiesAndTheNotificationOpensThePermit() throws Exception {
        // A safe with a password, so the notification's login does not open the safe by itself.
        Intent start = SafeTestSupport.nextStarted(SafeTestSupport.createSafe("secret", "hint").get());
        com.taltedor.firearmenator.free.MainActivity main = PermitsTest.showPermits(Robolectric
                .buildActivity(com.taltedor.firearmenator.free.MainActivity.class, start).setup().get());
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_new));
        ActivityController<PermitEditActivity> editor = PermitsTest.openEditor(main);
        PermitEditActivity ed = editor.get();
        String id = ed.getItemId();
        PermitsTest.type(ed, R.id.permit_description, "Concealed Carry Permit");
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_YEAR, 20);
        PermitsTest.pickExpiration(ed, expiry);
        PermitsTest.answer(AlertDialog.BUTTON_POSITIVE); // "Enable" notifications
        ((Spinner) ed.findViewById(R.id.alert_date)).setSelection(PermitRecord.AlertDate.OneWeek.ordinal());
        assertTrue(shadowOf(ed).clickMenuItem(R.id.action_done));
        editor.pause().stop().destroy();

        // One week before the expiry date, the alarm's broadcast reaches AlarmReceiver.
        long expires = PermitRepository.getInstance().getPermit(id).getExpiration();
        ScheduledAlarm alarm = onlyAlarm("permit_alert", id);
        // With expiry 20 days ahead and OneWeek chosen, the alarm falls 13 days from now, at
        // expires − 7 × DAY.
        assertEquals(expires - 7 * DAY, alarm.triggerAtTime);
        shadowOf(alarms()).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // The permit work is expected under job id 26, with action permit_alert and the permit id
        // extra.
        runEnqueuedWork(AlertService.class, 26,
                new Intent(app(), AlertService.class).setAction("permit_alert").putExtra("permit_id", id));

        // The notification id is the permit id's hashCode, so a permit's notification can be
        // looked up from its id alone.
        Notification shown = shadowOf(notifications()).getNotification(id.hashCode());
        assertNotNull("the permit notification is posted", shown);
        assertEquals("PERMITS", shown.getChannelId());
        assertEquals(Arrays.asList("Permit 'Concealed Carry Permit'",
                "expires on " + DateFormat.getMediumDateFormat(app()).format(new Date(expires))), lines(shown));
        assertEquals(app().getString(R.string.action_open_permit), shown.actions[0].title.toString());
        // The action button reuses the content intent, so tapping the body and tapping "open
        // permit" lead to the same place.
        assertEquals(shown.contentIntent, shown.actions[0].actionIntent);

        // Tapping it goes through the login to the main screen, which opens the permit.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        ActivityController<com.taltedor.firearmenator.free.LoginActivity> login = Robolectric
                .buildActivity(com.taltedor.firearmenator.free.LoginActivity.class, tap).setup();
        // Because the safe has a password, the login does not open the safe by itself. It forwards
        // the main-screen intent carrying GO_TO_ACTIVITY "PERMIT", and that main screen opens the
        // editor for the same permit.
        Intent toMain = SafeTestSupport.nextStarted(login.get());
        assertEquals("PERMIT", toMain.getStringExtra("GO_TO_ACTIVITY"));
        com.taltedor.firearmenator.free.MainActivity again = Robolectric
                .buildActivity(com.taltedor.firearmenator.free.MainActivity.class, toMain).setup().get();
        ActivityController<PermitEditActivity> opened = PermitsTest.openEditor(again);
        assertEquals(id, opened.get().getItemId());
        assertEquals("Concealed Carry Permit", PermitsTest.text(opened.get(), R.id.permit_description));
    }

    @Test
    public void turningTheAlertOffOrDeletingThePermitCancelsIt() throws Exception {
        com.taltedor.firearmenator.free.MainActivity main = SafeTestSupport.openMain();
        // Notifications are switched on and the alarm is scheduled directly, so the editor's
        // enable prompt never appears in this test.
        PermitAlerts.setNotificationsEnabled(main, true);
        PermitRecord permit = new PermitRecord();
        permit.setId("ccw");
        permit.setDescription("Concealed Carry Permit");
        permit.setExpiration(System.currentTimeMillis() + 60 * DAY);
        permit.setAlertEnabled(true);
        PermitRepository.getInstance().savePermit(permit);
        PermitAlerts.scheduleAlert(main, "ccw");
        assertEquals(1, alarmsFor("permit_alert", "ccw").size());
        PermitsTest.showPermits(main);

        // Unticking "alert" in the editor cancels the alarm; ticking it again sets it again.
        for (boolean useAlert : new boolean[] {false, true}) {
            PermitsTest.rows(main);
            main.permitFragment.clickEnabled = true;
            main.permitFragment.recyclerView.getChildAt(0).performClick();
            ActivityController<PermitEditActivity> editor = PermitsTest.openEditor(main);
            ((CheckBox) editor.get().findViewById(R.id.useAlert)).performClick();
            assertEquals(useAlert, ((CheckBox) editor.get().findViewById(R.id.useAlert)).isChecked());
            editor.pause().stop().destroy();
            assertEquals(useAlert ? 1 : 0, alarmsFor("permit_alert", "ccw").size());
        }

        // Deleting the permit from the list cancels it too.
        PermitsTest.rows(main);
        main.permitFragment.recyclerView.getChildAt(0).performLongClick();
        // The long press leads to two dialogs, answered negative then positive, after which the
        // permit is gone.
        PermitsTest.answer(AlertDialog.BUTTON_NEGATIVE);
        PermitsTest.answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(PermitRepository.getInstance().getPermit("ccw"));
        assertEquals(0, alarmsFor("permit_alert", "ccw").size());
    }

    @Test
    public void backupReminderNotifiesWithDataUtilitiesAndDriveExport() throws Exception {
        SafeTestSupport.openMain();
        // A new install is reminded the default three months after a month's grace.
        long installed = PreferenceManager.getDefaultSharedPreferences(app()).getLong("initial_time_new_install", 0);
        // The stored install time is ahead of now, and the reminder is due 90 days after that
        // stored time.
        assertTrue(installed > System.currentTimeMillis());
        ScheduledAlarm alarm = onlyAlarm("ExportDatabaseAlert", null);
        assertEquals(installed + 90 * DAY, alarm.triggerAtTime);

        shadowOf(alarms()).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        runEnqueuedWork(ExportAlertService.class, 27,
                new Intent(app(), ExportAlertService.class).setAction("ExportDatabaseAlert"));

        // The reminder is looked up by a fixed notification id. Its first action carries
        // GO_TO_ACTIVITY "DATABASE_EXPORT", and its second starts ExportDatabaseToDriveHelper.
        Notification shown = shadowOf(notifications()).getNotification(Integer.MAX_VALUE - 32);
        assertNotNull("the backup reminder is posted", shown);
        assertEquals("EXPORT_ALERT", shown.getChannelId());
        assertEquals(app().getString(R.string.action_open_data_utilities), shown.actions[0].title.toString());
        assertEquals("DATABASE_EXPORT", shadowOf(shown.actions[0].actionIntent).getSavedIntent().getStringExtra("GO_TO_ACTIVITY"));
        assertEquals(app().getString(R.string.action_export_to_drive_now), shown.actions[1].title.toString());
        assertEquals(ExportDatabaseToDriveHelper.class.getName(),
                shadowOf(shown.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reminderIntervalOutsideTheChoicesIsNotDueAtOnce() throws Exception {
        // The preference is written before the main screen starts, so the startup scheduling reads
        // "2" as the reminder interval.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("export_reminder_months", "2").commit();
        SafeTestSupport.openMain();
        for (ScheduledAlarm alarm : alarmsFor("ExportDatabaseAlert", null)) {
            assertTrue("reminder due at " + alarm.triggerAtTime, alarm.triggerAtTime > System.currentTimeMillis());
        }
    }

    @Test
    public void bootAndThePeriodicAlarmReArmThePermitAndBackupAlarms() throws Exception {
        com.taltedor.firearmenator.free.MainActivity main = SafeTestSupport.openMain();
        PermitAlerts.setNotificationsEnabled(main, true);
        PermitRecord permit = new PermitRecord();
        permit.setId("ccw");
        permit.setDescription("Concealed Carry Permit");
        permit.setExpiration(System.currentTimeMillis() + 60 * DAY);
        permit.setAlertEnabled(true);
        permit.setAlertDays(PermitRecord.AlertDate.OneMonth.ordinal());
        PermitRepository.getInstance().savePermit(permit);
        PermitAlerts.scheduleAlert(main, "ccw");
        // alertAt is kept so that every re-armed alarm can be compared exactly: one month before a
        // 60-day expiry.
        long alertAt = onlyAlarm("permit_alert", "ccw").triggerAtTime;

        // A reboot loses every alarm; BOOT_COMPLETED sets them again.
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            alarms().cancel(alarm.operation);
        }
        // After the broadcast, a daily periodic_alarm exists, and the permit and backup alarms are
        // back with the same permit trigger time as before.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        ScheduledAlarm periodic = onlyAlarm("periodic_alarm", null);
        assertEquals(AlarmManager.INTERVAL_DAY, periodic.interval);
        assertEquals(alertAt, onlyAlarm("permit_alert", "ccw").triggerAtTime);
        onlyAlarm("ExportDatabaseAlert", null);

        // The daily alarm sets them again too.
        alarms().cancel(onlyAlarm("permit_alert", "ccw").operation);
        alarms().cancel(onlyAlarm("ExportDatabaseAlert", null).operation);
        shadowOf(alarms()).fireAlarm(periodic);
        ShadowLooper.idleMainLooper();
        assertEquals(alertAt, onlyAlarm("permit_alert", "ccw").triggerAtTime);
        onlyAlarm("ExportDatabaseAlert", null);
    }

    @Test
    public void declinedNotificationPromptIsNotShownAgain() throws Exception {
        com.taltedor.firearmenator.free.MainActivity main = PermitsTest.openPermits();
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.YEAR, 1);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_new));
        ActivityController<PermitEditActivity> editor = PermitsTest.openEditor(main);
        PermitsTest.pickExpiration(editor.get(), expiry);
        // Picking an expiry while notifications are off shows the enable prompt. It is found by
        // its title.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Enable Notifications for Expiring Permits?", shadowOf(prompt).getTitle().toString());
        PermitsTest.answer(AlertDialog.BUTTON_NEGATIVE); // "No, don't remind me"
        editor.pause().stop().destroy();

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_new));
        editor = PermitsTest.openEditor(main);
        PermitsTest.pickExpiration(editor.get(), expiry);
        // Counts every shown AlertDialog with that title across both editors, leaving out the date
        // pickers. Exactly one means the second pick showed no prompt.
        int prompts = 0;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && !(shown instanceof DatePickerDialog)
                    && "Enable Notifications for Expiring Permits?".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                prompts++;
            }
        }
        assertEquals("the prompt is not shown again", 1, prompts);
        // Declining the prompt also leaves notifications disabled.
        assertFalse(PermitAlerts.isNotificationsEnabled(main));
    }
}
