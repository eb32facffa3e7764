/*
 * Downloads a database backup from Drive and, after the user confirms, imports it over the
 * existing data. onCreate shows a loading dialog; when onDriveReady runs, QueryTask looks up a
 * backup file in the background. A null file id leads to a "No Database Found" dialog; otherwise
 * the file is downloaded on a new thread and a confirm dialog offers the import. Each follow-up
 * dialog first queues removal of the loading dialog and is shown through runOnUiThread, so these
 * methods can be reached from background callbacks. Declining, cancelling or a failed query
 * finishes the activity.
 */
package com.taltedor.firearmenator.drive;

import android.app.Dialog;
import android.content.DialogInterface;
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

import unnamed.DatabaseImporter;
import unnamed.DialogHelper;

public class ImportDatabaseFromDriveHelper extends AbstractDriveHelperActivity {
    /**
     * Null until showLoadingDialog runs; dismissLoadingDialog checks for that.
     */
    public AlertDialog loadingDialog;

    @Override
    public void onSignInCancelled() {
        dismissLoadingAsync();
        finish();
    }

    @Override
    public void onDriveReady() {
        Log.i("GunSafe", "Connected");

        QueryTask queryTask = new QueryTask();
        queryTask.execute();
    }

    public static void showNoDatabaseDialogFor(ImportDatabaseFromDriveHelper activity) {
        activity.showNoDatabaseDialog();
    }

    public static void importDatabaseFileFor(ImportDatabaseFromDriveHelper activity, File dbFile) {
        activity.showImportConfirmDialog(dbFile);
    }

    /**
     * Its result only carries an error: null when the query call returned normally, otherwise
     * whatever it threw.
     */
    public final class QueryTask extends AsyncTask<Void, Void, Throwable> {
        /**
         * Lookup callback: a non-null id starts a download, and a null id means no backup was
         * found.
         */
        private void onDatabaseLookup(final String fileId) {
            if (fileId != null) {
                // A separate thread keeps the download off whatever thread delivered this
                // callback.
                new Thread(() -> this.fetchDatabaseFile(fileId)).start();
            } else {
                ImportDatabaseFromDriveHelper.showNoDatabaseDialogFor(ImportDatabaseFromDriveHelper.this);
            }
        }

        private void fetchDatabaseFile(final String fileId) {
            // The downloaded File, which may be null, goes to importDatabaseFile;
            // onImportConfirmed handles the null case.
            downloadFile(fileId, this::importDatabaseFile);
        }

        private void importDatabaseFile(final File dbFile) {
            ImportDatabaseFromDriveHelper.importDatabaseFileFor(ImportDatabaseFromDriveHelper.this, dbFile);
        }

        @Override
        public Throwable doInBackground(Void... voids) {
            Throwable queryResult = null;

            try {
                // Catching Throwable hands any failure, including unchecked errors, to
                // onPostExecute instead of ending the task.
                queryBackupFiles(false, this::onDatabaseLookup);
            } catch (Throwable th) {
                queryResult = th;
            }

            return queryResult;
        }

        @Override
        public void onPostExecute(Throwable result) {
            // Success needs no action here: the lookup callback opens the next dialog, and that
            // dialog replaces the loading one. A failed query shows the error and closes the
            // screen, as the other dead ends do.
            if (result != null) {
                Log.e("GunSafe", "Error During Query", result);
                showMessage(result.getMessage());
                dismissLoadingDialog();
                finish();
            }
        }
    }

    /**
     * Same layout as the export screen: a spinner and "Loading ..." text in a non-cancellable
     * themed dialog, kept in loadingDialog.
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
        if (loadingDialog.getWindow() != null) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(loadingDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            loadingDialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Skips when the dialog was never created or is already hidden; DialogHelper performs the
     * actual dismissal.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            DialogHelper.dismiss(loadingDialog);
        }
    }

    private void dismissLoadingOnUiThread() {
        runOnUiThread(this::dismissLoadingDialog);
    }

    /**
     * Posting from a new thread queues the dismissal on the UI thread instead of running it
     * inline, so it can be called from any thread.
     */
    public final void dismissLoadingAsync() {
        new Thread(this::dismissLoadingOnUiThread).start();
    }

    /**
     * The parameters are unused; the signature matches DialogInterface.OnClickListener so the
     * method can be passed as a method reference.
     */
    private void onNoDatabaseOkClicked(DialogInterface dialog, int which) {
        finish();
    }

    public static void showNoDatabaseAlert(AlertDialog.Builder builder) {
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * It can be reached from the lookup callback off the UI thread, so only the builder is
     * prepared here. Creating and showing the dialog are posted to the UI thread.
     */
    public final void showNoDatabaseDialog() {
        dismissLoadingAsync();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Database Found");
        builder.setMessage("There was no database found in the Google Drive for this account.");
        builder.setNegativeButton(R.string.ok, this::onNoDatabaseOkClicked);
        // Back or outside taps cancel the dialog, which ends the activity just as OK does.
        builder.setOnCancelListener((dialog) -> finish());

        runOnUiThread(() -> showNoDatabaseAlert(builder));
    }

    private void onImportConfirmed(File file, DialogInterface dialog, int which) {
        if (file != null) {
            // The downloaded file is passed as a file URI, and the three flags go to the importer
            // as given.
            DatabaseImporter.importUri(this,Uri.fromFile(file), true, true, true);
        } else {
            // Unlike declining, a missing file leaves the activity open after the message.
            showMessage("Unable to import database. Please try again.");
        }
    }

    private void onImportDeclined(DialogInterface dialog, int which) {
        finish();
    }

    public static void showImportAlert(AlertDialog.Builder builder) {
        Dialog dialog = builder.create();
        dialog.show();
    }

    public final void showImportConfirmDialog(File file) {
        dismissLoadingAsync();
        Log.i("GunSafe", "Warning on import");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Import Database");
        builder.setMessage("Import this database and overwrite any existing data?");
        // The lambda captures the file so the confirm handler receives it along with the standard
        // listener arguments.
        builder.setPositiveButton(R.string.yes, (dialog, which) -> onImportConfirmed(file, dialog, which));
        builder.setNegativeButton(R.string.no, this::onImportDeclined);
        // Cancelling is treated like declining and finishes the activity.
        builder.setOnCancelListener((dialog) -> finish());

        runOnUiThread(() -> showImportAlert(builder));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dialog stays up until a follow-up dialog, a query error or sign-in cancellation
        // dismisses it.
        showLoadingDialog();
        super.onCreate(savedInstanceState);
    }
}
