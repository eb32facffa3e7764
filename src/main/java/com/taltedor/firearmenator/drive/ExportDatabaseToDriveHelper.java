/*
 * Exports the app's database to a backup file and uploads that file to Drive while a loading
 * dialog stays on screen. onCreate shows the dialog, clears any stale backup file and starts the
 * export task, storing both the task and the file in fields. When onDriveReady runs, UploadTask
 * waits on that export task on a background thread and uploads the file. Then, on the UI thread,
 * it dismisses the dialog, shows a success or error message and finishes the activity. Sign-in
 * cancellation also dismisses the dialog and finishes.
 */
package com.taltedor.firearmenator.drive;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taltedor.firearmenator.free.R;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import unnamed.BackupUtils;

public class ExportDatabaseToDriveHelper extends AbstractDriveHelperActivity {
    /**
     * Set in onCreate; UploadTask calls get on it, so it must be assigned before an upload starts.
     */
    public AsyncTask<String, String, Boolean> exportTask;
    /**
     * Path the export writes and the upload reads; set in onCreate.
     */
    public File backupFile;
    /**
     * Null until showLoadingDialog runs; dismissDialog checks for that.
     */
    public AlertDialog loadingDialog;

    @Override
    public void onSignInCancelled() {
        dismissDialogAsync();
        finish();
    }

    @Override
    public void onDriveReady() {
        Log.i("GunSafe", "Connected");

        // Create a file...
        UploadTask task = new UploadTask();
        // The upload runs on AsyncTask's background thread, so the blocking wait on the export
        // does not hold up the UI thread.
        task.execute();
    }

    public class UploadTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... voids) {
            try {
                // Blocks this background thread for up to 500 seconds until the export started in
                // onCreate completes, so the upload never reads a half-written file. On interrupt,
                // failure or timeout the exception text is returned and no upload is tried.
                exportTask.get(500, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                Log.e("GunSafe", String.valueOf(ex));
                Log.d("GunSafe", "While waiting on Database Export", ex);
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }

            // A null result means success; any Throwable from the upload replaces it with its
            // message (or its name when it has none), which onPostExecute shows as an error.
            String result = null;
            // Reads the same File object that onCreate used to build the export's target URI.
            File file = getBackupFile(ExportDatabaseToDriveHelper.this);

            try {
                uploadFile(file);
            } catch (Throwable th) {
                result = th.getMessage() != null ? th.getMessage() : th.toString();
                Log.e("GunSafe", "Encountered issue creating Drive file.", th);
            }

            Log.i("GunSafe", "RESULT: " + result);
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            // The task can finish after the activity is gone; returning here skips touching
            // dialogs or calling finish on a destroyed activity.
            if (isDestroyed()) {
                return;
            }

            // The dismissal is queued through dismissDialogAsync, so it runs after this method
            // returns and after the message below has been shown.
            dismissDialogAsyncFor(ExportDatabaseToDriveHelper.this);
            if (result != null) {
                showMessage("Error exporting: " + result);
            } else {
                showMessage("Successfully exported Gun Safe data to Drive");
            }

            // Every outcome, success or error, ends the activity.
            finish();
        }
    }

    public static File getBackupFile(ExportDatabaseToDriveHelper activity) {
        return activity.backupFile;
    }

    public static void dismissDialogAsyncFor(ExportDatabaseToDriveHelper activity) {
        activity.dismissDialogAsync();
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so repeated calls have
     * no effect.
     */
    public final void dismissDialog() {

        // Avoid potential crashes if we are destroyed
        if (isDestroyed()) {
            return;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public static void dismissDialogFor(ExportDatabaseToDriveHelper activity) {
        activity.dismissDialog();
    }

    /**
     * Puts a spinner and black "Loading ..." text side by side in a themed, non-cancellable
     * dialog, so the back button cannot close it while work runs, and keeps it in loadingDialog.
     */
    public void showLoadingDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(30, 30, 30, 30);
        layout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.setLayoutParams(params);

        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminate(true);
        spinner.setPadding(0, 0, 30, 0);
        spinner.setLayoutParams(params);

        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        TextView text = new TextView(this);
        text.setText("Loading ...");
        text.setTextColor(Color.parseColor("#000000"));
        text.setTextSize(20);
        text.setLayoutParams(params);

        layout.addView(spinner);
        layout.addView(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.myDialog);
        builder.setCancelable(false);
        builder.setView(layout);
        loadingDialog = builder.create();
        loadingDialog.show();
        // The window size is set after show so the dialog wraps its content; getWindow can return
        // null, so it is checked first.
        if (loadingDialog.getWindow() != null) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(loadingDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            loadingDialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * The posting thread is not the UI thread, so runOnUiThread queues the dismissal instead of
     * running it inline. This lets it be called from any thread without dismissing in the middle
     * of the caller's UI work.
     */
    public final void dismissDialogAsync() {
        // Go through a background thread, then dismiss the dialog on the UI thread.
        ExportDatabaseToDriveHelper self = this;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                self.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialogFor(self);
                    }
                });
            }
        });

        thread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        showLoadingDialog();

        // getExternalFilesDir returns null when shared storage is unavailable; the file name is
        // fixed, so every export reuses the same path.
        File dir = getExternalFilesDir(null);
        backupFile = new File(dir, "driveBackup.gsdb");
        // A leftover file from an earlier export is removed first; if deletion fails it is only
        // logged and the export still goes ahead.
        if (backupFile.exists()) {
            boolean deleted = backupFile.delete();
            if (!deleted) {
                Log.i("GunSafe", "Could not delete temp file.");
            }
        }

        Uri backupUri = BackupUtils.getTempImageUri(this, backupFile);
        // execute returns the task itself, which is kept so UploadTask can wait for it to
        // complete.
        exportTask = new BackupUtils.ExportTask(this, backupUri, false).execute();

        // backupFile and exportTask are assigned before super.onCreate is called, so anything it
        // starts already sees them.
        super.onCreate(savedInstanceState);
    }
}
