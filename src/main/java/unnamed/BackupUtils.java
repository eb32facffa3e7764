package unnamed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.taltedor.firearmenator.alert.AlarmReceiver;
import com.taltedor.firearmenator.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Utilities for exporting and backing up the app's data files and for scheduling
 * export reminders.
 */
public class BackupUtils {

    /**
     * Return the file that contains the application's preferences.
     *
     * @return file object containing the preferences for this application.
     */
    public static File getPreferencesFile(final Context context) {
        // Built from dataDir and packageName, so the path follows the running package rather than
        // a fixed name.
        return new File(context.getApplicationInfo().dataDir +
                File.separator + "shared_prefs", context.getApplicationInfo().packageName + "_preferences.xml");
    }

    /**
     * Fetches an internal temp location for the Preferences file, as a File object
     *
     * @param context The context for which to fetch the file position
     * @return a File representing the temp file.
     */
    public static File getTempPreferencesFile(final Context context) {
        // Kept in shared_prefs beside the real preferences file; only the base name differs.
        return new File(context.getApplicationInfo().dataDir +
                File.separator + "shared_prefs", getTempPreferencesName() + ".xml");
    }

    /**
     * Gets the name of the application's preferences file.
     *
     * @return The name of the application's preferences file.
     */
    public static String getPreferencesFileName() {
        return "com.example.firearmenator.free_preferences.xml";
    }

    /**
     * Returns the name of the location for the temporary preferences to be placed for export.
     *
     * @return The name of the temporary file (sans .xml)
     */
    public static String getTempPreferencesName() {
        return "temp_preferences";
    }

    /**
     * Gets the initial time that this application was installed.
     *
     * @return The initial install date of the app.
     */
    public static long getInitialInstallTime(final Context context) {
        // 0 means no install time has been saved yet; getNextReminderTime relies on that.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("initial_time_new_install", 0L);
    }

    /**
     * Gets the last time that an export was done.
     *
     * @param context the context to use
     * @return The last time export db was completed.
     */
    public static long getLastExportTime(final Context context) {
        // 0 means no export has been recorded yet.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("time_of_last_db_export", 0L);
    }

    /**
     * Determines whether reminders are enabled or not.
     *
     * @param context Any context
     * @return true if reminders are enabled, otherwise returns false
     */
    public static boolean isRemindersEnabled(final Context context) {
        // Reminders default to enabled when the setting was never saved.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("use_export_reminders_alerts_preference", true);
    }

    /**
     * Gets the single file object for the lock_db.
     *
     * @param context Any context
     * @return The File object for this file.
     */
    public static File getLockDbFile(final Context context) {
        return context.getApplicationContext().getDatabasePath("lock_db_encrypted");
    }

    /**
     * Gets the single file object for the guns_db.
     *
     * @param context the context to use
     * @return The File object for this file.
     */
    public static File getGunsDbFile(final Context context) {
        return context.getApplicationContext().getDatabasePath("guns_db_encrypted");
    }

    /**
     * Gets the single file object for the gate data file.
     *
     * @param context the context to use
     * @return The File object for this file.
     */
    public static File getGateDataFile(final Context context) {
        return new File(context.getApplicationContext().getFilesDir(),
                AppLockManager.getInstance().findFileName(context, "gate.data"));
    }

    /**
     * Returns the File object for the CUF1 file.
     *
     * @param context Any context
     * @return the File object for the CUF1 file.
     */
    public static File getCufFile(final Context context) {
        return context.getApplicationContext().getFileStreamPath("CUF1.mt");
    }

    /**
     * Returns the File object for the RECUF1 file.
     *
     * @param context Any context
     * @return the File object for the RECUF file.
     */
    public static File getRecufFile(final Context context) {
        return context.getApplicationContext().getFileStreamPath("RECUF1.mt");
    }

    /**
     * Gets the single file object for the noise data file.
     *
     * @param context the context to use
     * @return The File object for this file.
     */
    public static File getNoiseDataFile(final Context context) {
        return new File(context.getApplicationContext().getFilesDir(),
                AppLockManager.getInstance()
                        .findFileName(context, "noise.data"));
    }

    /**
     * Saves the initial install time to the application settings.
     *
     * @param contents The time to save
     */
    public static void saveInstallTime(final Context context, final long contents) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("initial_time_new_install", contents)
                .apply();
    }

    /**
     * Determines the next reminder and sets alarm.
     *
     * @param context the context to use.
     */
    public static void scheduleReminder(final Context context) {
        // Clear any existing reminder first, then stop if reminders are disabled.
        cancelReminderAlarm(context);
        if (!isRemindersEnabled(context)) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.
                getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.setAction("ExportDatabaseAlert");

        // The request code Integer.MAX_VALUE - 32, the action and AlarmReceiver must match
        // cancelReminderAlarm exactly, or the old alarm cannot be found. The same number is the
        // notification id.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                Integer.MAX_VALUE - 32, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager.cancel(alarmIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(Integer.MAX_VALUE - 32);

        // FLAG_IMMUTABLE is required when targeting Android 12 and above; FLAG_ONE_SHOT lets the
        // intent be sent only once.
        alarmIntent = PendingIntent.getBroadcast(context,
                Integer.MAX_VALUE - 32, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // An interval outside the choices is Long.MAX_VALUE (no reminder); adding it to the last
        // export time would overflow into the past and fire at once.
        if (getReminderIntervalMillis(context) == Long.MAX_VALUE) {
            return;
        }
        long triggerTime = getNextReminderTime(context);

        // RTC does not wake the device; the alarm is delivered at the next wake after triggerTime.
        alarmManager.set(AlarmManager.RTC, triggerTime, alarmIntent);
    }



    /**
     * Saves the date of the last export, also as the reminder date.
     */
    public static void saveLastExportTime(final Context context, final long contents) {

        // The same time goes to the default preferences and to export_db_prefs, so readers of
        // either store see it.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("time_of_last_db_export", contents)
                .apply();

        // Also save a reminder date.
        context.getSharedPreferences("export_db_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("export_db_reminder_date", contents)
                .apply();
    }

    /**
     * Calculates the date and time to remind user to create a new backup.
     *
     * @return the time at which a new backup is due
     */
    public static long getNextReminderTime(final Context context) {
        // Fallback order: last export, then install time, then now plus one month. With the
        // default 3-month interval and nothing saved, the first reminder is 1 + 3 = 4 months (120
        // days) out.
        long lastExportDate = getLastExportTime(context);

        if (lastExportDate == 0) {
            lastExportDate = getInitialInstallTime(context);

            if (lastExportDate == 0) {
                lastExportDate = System.currentTimeMillis() + monthsToMillis(1);
                // Saved so that later calls return the same time instead of moving the date
                // forward on each call.
                saveInstallTime(context, lastExportDate);
            }

        }

        return lastExportDate + getReminderIntervalMillis(context);
    }

    /**
     * Returns the number of milliseconds in the reminder time frame
     *
     * @param context Any context
     * @return the number of milliseconds in the current reminder time frame
     */
    public static long getReminderIntervalMillis(final Context context) {
        long months;

        // Stored as a string. Only the exact values 1, 3, 6, 9 and 12 are recognised, and a
        // missing setting means 3.
        String onMonths = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "export_reminder_months", "3");

        if ("1".equals(onMonths)) {
            months = 1L;
        } else if ("3".equals(onMonths)) {
            months = 3L;
        } else if ("6".equals(onMonths)) {
            months = 6L;
        } else if ("9".equals(onMonths)) {
            months = 9L;
        } else if ("12".equals(onMonths)) {
            months = 12L;
        } else {
            // Any other value: no interval.
            return Long.MAX_VALUE;
        }

        return monthsToMillis(months);
    }

    /**
     * Translates months (of 30 days) to millis
     *
     * @param months to translate
     * @return Number of milliseconds in arg number of months.
     */
    public static long monthsToMillis(final long months) {
        // Months are a fixed 30 days: 1 month = 2,592,000,000 ms and 12 months = 31,104,000,000
        // ms. The long literals keep the product from overflowing int.
        return months * 30L * 24L * 60L * 60L * 1000L;
    }

    /**
     * Returns an array of files to export
     *
     * @param context the context to use
     * @return the array of export files
     */
    public static File[] getAllExportFiles(final Context context) {
        File gunsDbFile = getGunsDbFile(context);
        File lockDbFile = getLockDbFile(context);
        File gateDataFile = getGateDataFile(context);
        File noiseDataFile = getNoiseDataFile(context);
        File cufFile = getCufFile(context);
        File recufFile = getRecufFile(context);
        File preferencesFile = getPreferencesFile(context);

        // getBackupFiles and deleteExportFiles see files in this same order; the preferences file
        // comes before RECUF1.
        return new File[]{gunsDbFile, lockDbFile, gateDataFile, noiseDataFile, cufFile,
                preferencesFile, recufFile};
    }

    /**
     * Starts the intent to create document
     *
     * @param activity    the activity to start before result
     * @param requestCode the request code to use.
     */
    public static void startCreateDocument(final Activity activity,
                                           final int requestCode) {
        // Only suggests a file name; the user picks the final location and the result comes back
        // under requestCode.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, "GunSafe.gsdb");

        intent.setType("*/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Exports the data files to the given uri in the background.
     *
     * @param uri       uri to output to.
     * @param activity  the activity to use
     */
    public static void exportToUri(final Activity activity, final Uri uri) {
        // showProgress is true, so a progress dialog is shown and the share prompt may follow.
        new ExportTask(activity, uri, true).execute();
    }

    /**
     * Prompts user to share data with external app.
     *
     * @param activity activity to use as context
     * @param uri      the uri to share
     */
    public static void shareFile(final Activity activity, final Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("application/octet-stream");
        activity.startActivity(Intent.createChooser(intent,
                activity.getResources().getText(R.string.send_to)));
    }

    /**
     * Deletes old backups, then saves a ".bkup" copy of each existing file next to it.
     *
     * @param exportFiles Files to backup
     */
    public static void backupFiles(final File... exportFiles) {
        // Old backups are removed before the new copies are made, so a backup with a different
        // name is not left beside the new one.
        final File[] backups = getBackupFiles(exportFiles);

        for (File backup : backups) {
            // delete old version if exists
            if (backup.exists() && !backup.delete()) {
                Log.w("GunSafe", "Old backup not deleted:" + backup.getName());
            }
        }

        for (File source : exportFiles) {
            // copy file stream if original exists
            if (source.exists()) {
                // The new backup is always named after the source plus .bkup, in the same
                // directory.
                File backup = new File(source.getParentFile(), source.getName() + ".bkup");
                try {
                    // Copy errors are only logged; the loop goes on with the next file and the
                    // caller is not told.
                    FileUtils.copyStream(new FileInputStream(source), new FileOutputStream(backup));
                } catch (FileNotFoundException ex) {
                    Log.e("GunSafe", "File not found during exporting DB.", ex);
                } catch (IOException ex) {
                    Log.e("GunSafe", "IOException during exporting DB.", ex);
                }

                // Sanity check
                if (backup.length() != source.length()) {
                    // A size mismatch is logged only.
                    Log.d("ExportHelper", "Backup file discrepency.");
                }
            }
        }
    }

    /**
     * Fetches array of file objects which are backups of the named file list
     *
     * @return an array of File objects which are possible backups of named files
     */
    public static File[] getBackupFiles(final File... files) {
        File[] backups = new File[files.length];

        for (int index = 0; index < files.length; ++index) {
            final File file = files[index];
            // Lists files in the same directory whose names pass isBackupFor.
            File[] backupList = FileUtils.listFiles(file.getParentFile(), file.getName(),
                    (dir, name) -> isBackupFor(file, dir, name));

            // The first match is used unless it is the file itself; otherwise the name is the
            // file's path plus .bkup.
            if (!file.equals(backupList[0])) {
                backups[index] = backupList[0];
            } else {
                backups[index] = new File(file.getAbsolutePath() + ".bkup");
            }
        }

        return backups;
    }

    // Return result of the File being a backup of arg file
    public static boolean isBackupFor(final File file, final File dir, final String name) {
        // Drops the last character of the name: "CUF1.mt" gives "CUF1.m", which "CUF1.mt.bkup"
        // starts with. The file name must be non-empty, or substring throws.
        String baseName = file.getName().substring(0, file.getName().length() - 1);
        return name.startsWith(baseName) && name.endsWith(".bkup");
    }

    /**
     * Saves whether export reminders are enabled.
     *
     * @param isEnabled The value to save
     */
    public static void setRemindersEnabled(final Activity activity,  final boolean isEnabled) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("use_export_reminders_alerts_preference", isEnabled);
        editor.apply();
    }

    /**
     * Shows an error dialog for failure.
     *
     * @param errorMessage A message to display with the dialog.
     */
    public static void showExportFailed(final Activity activity,
                                        final String errorMessage) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog.setTitle("Export Failed");
        alertDialog.setMessage("Could not export the database. \n\n" +
                "Additional Info: " + errorMessage);
        alertDialog.setPositiveButton(R.string.ok, (dialog, which) ->
                BackupUtils.onErrorDismissed(dialog, which));

        // Built here but shown on the UI thread, so this can be called from a background thread.
        activity.runOnUiThread(() -> BackupUtils.showDialog(alertDialog));
    }

    /**
     * Writes all export files to one Uri. onPreExecute locks AppLockManager and onPostExecute
     * unlocks it on both outcomes.
     */
    public static class ExportTask extends AsyncTask<String, String, Boolean> {

        public ProgressDialog progressDialog;
        public Uri exportUri;
        public String errorMessage;

        public boolean showProgress;

        /**
         * Weak, so the running task does not keep a finished activity in memory.
         */
        public WeakReference<Activity> activityRef;

        public ExportTask(final Activity activity, final Uri uri, final boolean showProgress) {
            this.activityRef = new WeakReference<>(activity);
            this.exportUri = uri;
            this.showProgress = showProgress;
        }

        @Override
        public Boolean doInBackground(final String... params) {
            publishProgress("Preparing Database");

            // Local .bkup copies are made before the export is written.
            backupFiles(BackupUtils.getAllExportFiles(activityRef.get()));

            publishProgress("Please Be Patient. Do not shutdown device " +
                    "or app during this process.");

            // try-with-resources closes the stream on success and on failure.
            try (OutputStream output = activityRef.get()
                    .getContentResolver().openOutputStream(exportUri)){

                FileUtils.writeFiles(output, BackupUtils.getAllExportFiles(activityRef.get()));
            } catch (IOException ex) {
                Log.e("GunSafe", ex.getMessage(), ex);
                errorMessage = ex.getMessage();
                // The message is kept for the error dialog shown in onPostExecute.
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(final Boolean result) {
            // Cancelling can throw if the dialog's window is gone; that is only logged.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            } catch (Exception ex) {
                progressDialog = null;
                Log.w("GunSafe", "Could not cancel dialog.", ex);
            }

            if (result) {
                // Only if AppLockManager if valid can we prompt for share
                if (this.showProgress && AppLockManager.getInstance().checkSessionValid(this.activityRef.get())) {
                    BackupUtils.promptExternalExport(activityRef.get(), exportUri);
                }

                // The export time, and so the next reminder, is updated only after a successful
                // write.
                saveExportTime();
            } else {
                // The error is shown only while the lock session is still valid.
                if (AppLockManager.getInstance().checkSessionValid(this.activityRef.get())) {
                    BackupUtils.showExportError(this.activityRef.get(), errorMessage);
                }
            }

            // Reached on both outcomes, balancing the lock taken in onPreExecute.
            AppLockManager.unlock();
        }

        @Override
        public void onProgressUpdate(final String... values) {
            // progressDialog exists only when showProgress is true.
            if (progressDialog != null && showProgress) {
                progressDialog.setMessage(values[0]);
            }
        }

        public final void saveExportTime() {
            Calendar defaultCalendar = Calendar.getInstance();
            saveLastExportTime(activityRef.get(), defaultCalendar.getTimeInMillis());
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            AppLockManager.lock();

            if (showProgress) {
                progressDialog = new ProgressDialog(activityRef.get());

                progressDialog.setTitle("Exporting Database");
                // Not cancelable, so the user cannot dismiss it while files are written.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Please Be Patient. Do not shutdown device " +
                        "or app during this process.");
                progressDialog.setIndeterminate(true);

                progressDialog.show();
            }
        }
    }

    // Deletes the backups of all export files; true if every deletion succeeded.
    public static boolean deleteExportFiles(final Activity activity) {
        final File[] backupFiles = BackupUtils.getBackupFiles(BackupUtils.getAllExportFiles(activity));
        boolean isTotalSuccess = true;

        for(File bkup : backupFiles) {
            if(bkup.exists()) {
                // delete() runs first so every backup is attempted even after an earlier failure.
                isTotalSuccess = bkup.delete() && isTotalSuccess;
            }
        }

        return isTotalSuccess;
    }

    /**
     * Removes both the pending alarm and any shown reminder notification, which share the id
     * Integer.MAX_VALUE - 32.
     */
    public static void cancelReminderAlarm(final Context context) {
        AlarmManager alarmManager = (AlarmManager) context.
                getSystemService(Context.ALARM_SERVICE);
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.setAction("ExportDatabaseAlert");

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                Integer.MAX_VALUE - 32, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager.cancel(alarmIntent);
        notificationManager.cancel(Integer.MAX_VALUE - 32);
    }

    public static void showDialog(final AlertDialog.Builder alertDialog) {
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    public static void showExportError(final Activity activity, final String errorMessage) {
        showExportFailed(activity, errorMessage);
    }

    public static void promptExternalExport(final Activity activity, final Uri uri) {
        showExternalExportPrompt(activity, uri);
    }

    public static void showExternalExportPrompt(final Activity activity, final Uri uri) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog.setTitle("Export Database Externally?");
        alertDialog.setMessage(R.string.export_external_message);

        alertDialog.setPositiveButton(R.string.export_externally, (dialog, which) ->
                onShareConfirmed(activity, uri, dialog, which));

        alertDialog.setNegativeButton(R.string.export_keep_internal, (dialog, which) ->
                onKeepInternal(dialog, which));

        alertDialog.show();
    }

    // Nothing to do; the exported file is kept.
    public static void onKeepInternal(final DialogInterface dialog, final int which) {
    }

    public static void onShareConfirmed(final Activity activity, final Uri uri, final DialogInterface dialog, final int which) {
        shareFile(activity, uri);
    }

    public static void onErrorDismissed(final DialogInterface dialog, final int which) {
    }

    /**
     * Returns the URI of the temporary image.
     *
     * @param file file to derive uri from

     * @return the Uri for the temporary image being shared.
     */
    public static Uri getTempImageUri(final Context context,
                                      final File file) {
        // The authority differs in test mode and must match a FileProvider declared for the
        // running build.
        return FileProvider.getUriForFile(context,
                AppLockManager.isTestMode() ? "com.taltedor.firearmenator.free.tempimageprovider" :
                        "com.taltedor.firearmenator.tempimageprovider",
                file);
    }

}
