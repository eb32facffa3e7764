package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.taltedor.firearmenator.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Restores the app's data files from a .gsdb backup (the zip that BackupUtils.ExportTask writes
 * through FileUtils.writeFiles), then asks the user to log in again.
 */
public class DatabaseImporter {

    /**
     * Imports the backup at uri with a progress dialog. See importUri.
     */
    public static AsyncTask<String, String, Boolean> importDatabase(final Activity activity, final Uri uri,
                                                                    final boolean removePreviousDb,
                                                                    final boolean deleteFileAfterImport) {
        return importUri(activity, uri, removePreviousDb, deleteFileAfterImport, true);
    }

    /**
     * Starts the import in the background and returns the running task.
     *
     * @param removePreviousDb      delete the current data files before the backup's are written,
     *                              so none of them is left over when the backup lacks it
     * @param deleteFileAfterImport delete the backup afterwards (only a file: Uri, such as a
     *                              downloaded copy; content Uris belong to their provider)
     * @param showProgress          show a progress dialog while importing
     */
    public static AsyncTask<String, String, Boolean> importUri(final Activity activity, final Uri uri,
                                                               final boolean removePreviousDb,
                                                               final boolean deleteFileAfterImport,
                                                               final boolean showProgress) {
        return new ImportTask(activity, uri, removePreviousDb, deleteFileAfterImport, showProgress).execute();
    }

    /**
     * The data file a backup entry restores, by name; the preferences (named after the package that
     * wrote them) go to the temporary preferences file, to be merged by
     * SettingsStore.copyPreferences. Null for an entry that is no data file.
     */
    public static File getTargetFile(final Activity activity, final File[] dataFiles, final String entryName) {
        if (entryName.endsWith("_preferences.xml")) {
            return BackupUtils.getTempPreferencesFile(activity);
        }
        for (File dataFile : dataFiles) {
            if (dataFile.getName().equals(entryName)) {
                return dataFile;
            }
        }
        return null;
    }

    /**
     * Deletes the file together with the journal files SQLite may keep beside a database, which
     * must not be applied to another database put in its place.
     */
    public static void deleteWithJournals(final File file) {
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            File f = new File(file.getPath() + suffix);
            if (f.exists() && !f.delete()) {
                Log.w("GunSafe", "Could not delete " + f.getName());
            }
        }
    }

    /**
     * Unpacks the backup into the cache first, so a file that is no backup changes nothing. Then
     * the current data files get ".bkup" copies and the backup's files are written over them.
     * onPreExecute locks AppLockManager and onPostExecute unlocks it on both outcomes.
     */
    public static class ImportTask extends AsyncTask<String, String, Boolean> {

        public ProgressDialog progressDialog;
        public Uri importUri;
        public String errorMessage;
        public boolean removePreviousDb;
        public boolean deleteFileAfterImport;
        public boolean showProgress;
        public boolean preferencesImported;

        /**
         * Weak, so the running task does not keep a finished activity in memory.
         */
        public WeakReference<Activity> activityRef;

        public ImportTask(final Activity activity, final Uri uri, final boolean removePreviousDb,
                          final boolean deleteFileAfterImport, final boolean showProgress) {
            this.activityRef = new WeakReference<>(activity);
            this.importUri = uri;
            this.removePreviousDb = removePreviousDb;
            this.deleteFileAfterImport = deleteFileAfterImport;
            this.showProgress = showProgress;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            AppLockManager.lock();

            if (showProgress) {
                progressDialog = new ProgressDialog(activityRef.get());
                progressDialog.setTitle("Importing Database");
                // Not cancelable, so the user cannot dismiss it while files are written.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Please Be Patient. Do not shutdown device " +
                        "or app during this process.");
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }

        @Override
        public Boolean doInBackground(final String... params) {
            final Activity activity = activityRef.get();
            publishProgress("Reading Backup");

            final File[] dataFiles = BackupUtils.getAllExportFiles(activity);
            final File stageDir = new File(activity.getCacheDir(), "import");
            // target file -> its unpacked copy
            final Map<File, File> staged = new LinkedHashMap<>();

            try {
                if (!stageDir.isDirectory() && !stageDir.mkdirs()) {
                    throw new IOException("Could not create " + stageDir);
                }
                try (InputStream input = activity.getContentResolver().openInputStream(importUri)) {
                    if (input == null) {
                        throw new FileNotFoundException("Could not open " + importUri);
                    }
                    ZipInputStream zip = new ZipInputStream(input);
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        File target = getTargetFile(activity, dataFiles, entry.getName());
                        if (target == null) {
                            Log.i("GunSafe", "Not a data file, skipped: " + entry.getName());
                            continue;
                        }
                        File stagedFile = new File(stageDir, target.getName());
                        try (OutputStream output = new FileOutputStream(stagedFile)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = zip.read(buffer)) != -1) {
                                output.write(buffer, 0, read);
                            }
                        }
                        staged.put(target, stagedFile);
                    }
                }

                if (!staged.containsKey(BackupUtils.getGunsDbFile(activity))) {
                    errorMessage = "The file is not a Gun Safe database backup.";
                    return false;
                }

                publishProgress("Please Be Patient. Do not shutdown device " +
                        "or app during this process.");

                // The databases are closed before their files are replaced.
                AppLockManager.getInstance().closeDatabases(activity);
                BackupUtils.backupFiles(dataFiles);

                if (removePreviousDb) {
                    // The live preferences file stays: imported preferences are merged into it.
                    File preferencesFile = BackupUtils.getPreferencesFile(activity);
                    for (File dataFile : dataFiles) {
                        if (!dataFile.equals(preferencesFile)) {
                            deleteWithJournals(dataFile);
                        }
                    }
                }

                for (Map.Entry<File, File> restore : staged.entrySet()) {
                    File target = restore.getKey();
                    deleteWithJournals(target);
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Could not create " + parent);
                    }
                    FileUtils.copyStream(new FileInputStream(restore.getValue()), new FileOutputStream(target));
                    if (target.equals(BackupUtils.getTempPreferencesFile(activity))) {
                        preferencesImported = true;
                    }
                }
            } catch (IOException | RuntimeException ex) {
                Log.e("GunSafe", "Could not import the database.", ex);
                errorMessage = ex.getMessage();
                return false;
            } finally {
                for (File stagedFile : staged.values()) {
                    if (stagedFile.exists() && !stagedFile.delete()) {
                        Log.w("GunSafe", "Could not delete " + stagedFile.getName());
                    }
                }
            }

            if (deleteFileAfterImport && "file".equals(importUri.getScheme())) {
                File imported = new File(importUri.getPath());
                if (!imported.delete()) {
                    Log.i("GunSafe", "Could not delete imported file.");
                }
            }
            return true;
        }

        @Override
        public void onProgressUpdate(final String... values) {
            // progressDialog exists only when showProgress is true.
            if (progressDialog != null && showProgress) {
                progressDialog.setMessage(values[0]);
            }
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

            // Reached on both outcomes, balancing the lock taken in onPreExecute.
            AppLockManager.unlock();

            final Activity activity = activityRef.get();
            if (result) {
                if (preferencesImported && activity != null) {
                    SettingsStore.copyPreferences(activity);
                }
                // The imported safe has its own password: the session ends here.
                AppLockManager.getInstance().forceLogout();
            }
            // Dialogs need a live activity.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (result) {
                showImportComplete(activity);
            } else {
                showImportFailed(activity, errorMessage);
            }
        }
    }

    /**
     * Tells the user the import is done; OK (the only way out) opens the login screen.
     */
    public static void showImportComplete(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Import Complete");
        builder.setMessage("The database was imported. Please log in with the password of the " +
                "imported safe.");
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> openLogin(activity));
        builder.create().show();
    }

    /**
     * Starts the app's launcher (its login screen) as a new task, closing every open screen.
     */
    public static void openLogin(final Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    public static void showImportFailed(final Activity activity, final String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Import Failed");
        builder.setMessage("Could not import the database. \n\n" +
                "Additional Info: " + errorMessage);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Intentionally Empty
        });
        builder.create().show();
    }
}
