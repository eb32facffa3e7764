/*
 * Builds a settings screen of database utilities from preference XML and attaches click actions in
 * onCreate. The actions are password change, purge, export to a document or Drive, restore and
 * import, fingerprint login, an optional vault import, and optimization. In test mode the restore
 * and import entries are removed from the "category_key" category, and so is the fingerprint entry
 * when fingerprint login is not enabled. The window stays awake from onCreate and onResume until
 * onPause. onResume refreshes two summaries, the last export date and the current database size.
 * VacuumTask runs SQL VACUUM between AppLockManager.lock and unlock, then refreshes the size
 * summary.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.taltedor.firearmenator.ImportActivity;
import com.taltedor.firearmenator.UtilityActivity;
import com.taltedor.firearmenator.drive.ExportDatabaseToDriveHelper;
import com.taltedor.firearmenator.drive.ImportDatabaseFromDriveHelper;
import com.taltedor.firearmenator.free.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilitiesFragment extends PreferenceFragment
{



    /**
     * These static wrappers let the lambdas and VacuumTask call the fragment's update methods by
     * passing the fragment explicitly.
     */
    public static void refreshExportSummary(UtilitiesFragment uf) {
        uf.updateExportSummary();
    }

    public static void showPasswordReminderFor(UtilitiesFragment uf) {
        uf.showPasswordReminder();
    }

    public static void refreshCompressSummaryFor(UtilitiesFragment uf) {
        uf.updateCompressSummary();
    }

    /**
     * The exponent is floor(log(bytes)/log(unit)). For SI, 1,500,000 gives exp 2, prefix "M" and
     * "1.5 MB". For binary, 1536 gives exp 1, prefix "Ki" and "1.5 KiB". Long.MAX_VALUE still
     * gives exp 6 at most, the last prefix "E". Values below the unit, including negatives, are
     * printed as plain bytes. String.format uses the default locale, so the decimal separator may
     * be a comma.
     */
    public static String formatFileSize(long bytes, boolean useSiUnits) {
        final int unitValue = useSiUnits ? 1000 : 1024;
        if (bytes < unitValue) {
            return bytes + " B";
        }
        final int exp = (int) (Math.log(bytes) / Math.log(unitValue));
        final String unitPrefix = String.valueOf((useSiUnits ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + (useSiUnits ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unitValue, exp), unitPrefix);
    }

    public final String getDatabaseSizeText() {
        // The size is shown in 1000-based SI units.
        return formatFileSize(DatabaseHelper.getInstance().getDatabaseSize(getActivity()), true);
    }

    public void startImport() {
        startActivity(new Intent(getActivity(), ImportActivity.class));
    }

    public void showOptimizeDialog(View parentView) {
        final android.app.AlertDialog.Builder build = new android.app.AlertDialog.Builder(getActivity());
        build.setTitle("Optimize Database");
        build.setMessage("Optimizing the GunSafe defragments the database and frees up space left by deleted entries including photos.\n  Optimization may take several MINUTES depending on database size. " + "\n\n Do not close GunSafe during optimization or database corruption may occur.");
        // Each confirmation creates a new VacuumTask, since an AsyncTask instance can only be
        // executed once.
        build.setPositiveButton("Optimize", (dialog, which) -> new VacuumTask().execute());
        build.setNegativeButton(R.string.cancel, (dialog, which) -> {});
        build.create().show();
    }

    /**
     * Serves as the click listener for buttons that only need the dialog's own dismissal.
     */
    public static void doNothing(DialogInterface dlgInterface, int whichButton) {}

    public final void showPasswordReminder() {

        final android.app.AlertDialog.Builder build = new android.app.AlertDialog.Builder(getActivity());
        build.setTitle("Password Reminder");
        build.setMessage("Fingerprint access is provided as a convenience, and is not a substitute for a password.\n" + "The fingerprint access will not transfer between devices." + "\nYou still need to remember your password, and you may be prompted to enter your password occasionally.");
        build.setPositiveButton("OK", UtilitiesFragment::doNothing);
        // show() returns the created dialog, so outside-touch cancelling is set on the dialog that
        // is already shown.
        build.show().setCanceledOnTouchOutside(true);
    }

    public final void updateCompressSummary() {
        // This also runs from VacuumTask.onPostExecute, which can finish after the fragment is
        // detached. getString needs an attached fragment, so nothing is updated then.
        if (isAdded()) {
            final Preference p = findPreference("compress_database_preference");
            p.setSummary(getString(R.string.optimize_database_summary) + " (Current size: " + getDatabaseSizeText() + ")");
        }
    }

    public final void updateExportSummary() {
        final long value = BackupUtils.getLastExportTime(getActivity());
        String result;
        // A stored time of 0 is shown as "Never". Any other value is read as epoch milliseconds
        // and formatted in the default locale's date style.
        if (value == 0) {
            result = "Never";
        } else {
            result = SimpleDateFormat.getDateInstance().format(new Date(value));
        }
        final Preference p = findPreference("export_database_preference");
        p.setSummary(getString(R.string.export_database_summary) + " (Last Export: " + result + ")");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        addPreferencesFromResource(R.xml.utilities);

        final Preference changePasswordPreference = findPreference("change_password_preference");
        changePasswordPreference.setOnPreferenceClickListener(preference -> {
            PasswordUtils.changePassword(getActivity());
            return true;
        });
        final Preference purgePreference = findPreference("purge_database_preference");
        purgePreference.setOnPreferenceClickListener(preference -> {
            PurgeUtils.purgeDatabase(getActivity());
            return true;
        });
        final Preference exportPreference = findPreference("export_database_preference");
        exportPreference.setOnPreferenceClickListener(preference -> {
            // The summary is refreshed right after the picker starts, so it still shows the
            // previous export time. onResume refreshes it again on return.
            BackupUtils.startCreateDocument(getActivity(), UtilityActivity.EXPORT_DATABASE_REQUEST);
            refreshExportSummary(UtilitiesFragment.this);
            return true;
        });
        final Preference exportDriveDBPreference = findPreference("export_database_to_drive_preference");
        exportDriveDBPreference.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getActivity(), ExportDatabaseToDriveHelper.class));
            refreshExportSummary(UtilitiesFragment.this);
            return true;
        });
        // In test mode the entry is removed only when "category_key" is a PreferenceCategory.
        // Otherwise it stays, with no listener.
        if (!AppLockManager.isTestMode()) {
            final Preference restoreDriveDBPref = findPreference("restore_from_drive_preference");
            restoreDriveDBPref.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(), ImportDatabaseFromDriveHelper.class));
                return true;
            });
        } else {
            final Preference restoreDriveDBPref = findPreference("restore_from_drive_preference");
            if ((restoreDriveDBPref != null) && (findPreference("category_key") instanceof PreferenceCategory)) {
                ((PreferenceCategory) findPreference("category_key")).removePreference(restoreDriveDBPref);
            }
        }
        if (!AppLockManager.isTestMode()) {
            final Preference importPreference = findPreference("import_database_preference");
            importPreference.setOnPreferenceClickListener(preference -> {
                startImport();
                return true;
            });
        } else {
            final Preference importPreference = findPreference("import_database_preference");
            if ((importPreference != null) && (findPreference("category_key") instanceof PreferenceCategory)) {
                ((PreferenceCategory) findPreference("category_key")).removePreference(importPreference);
            }
        }
        // When fingerprint login is not enabled, the toggle is removed further below instead of
        // being wired.
        if (FingerprintUtils.isFingerprintLoginEnabled(getActivity(), false)) {
            final Preference useFingerprintPref = findPreference("enable_fingerprint_login");
            // The click counts as handled only when the store returns a non-null, non-empty
            // fingerprint list.
            useFingerprintPref.setOnPreferenceClickListener(preference ->
                    FingerprintStore.getInstance().getFingerprints() != null &&
                            !FingerprintStore.getInstance().getFingerprints().isEmpty());
            // The new value arrives as an Object and is parsed from its text. Turning it on is
            // refused when the device cannot use fingerprints.
            useFingerprintPref.setOnPreferenceChangeListener((preference, value) -> {
                final Boolean useFingerprint = Boolean.valueOf(value.toString());
                if (useFingerprint && FingerprintUtils.canUseFingerprint(getActivity())) {
                    Log.i("GunSafe", "Fingerprint access enabled");
                    showPasswordReminderFor(UtilitiesFragment.this);
                } else {
                    FingerprintUtils.disableFingerprintLogin(getActivity());
                    // Turning the toggle off returns true, so the change is saved. Turning it on
                    // on a device that cannot use fingerprints returns false, so it stays off.
                    // Fingerprint login is disabled in both cases.
                    return !useFingerprint;
                }

                return true;
            });
        } else {
            final Preference enableFingerprintLoginPref = findPreference("enable_fingerprint_login");
            if ((enableFingerprintLoginPref != null) && (findPreference("category_key") instanceof PreferenceCategory)) {
                ((PreferenceCategory) findPreference("category_key")).removePreference(enableFingerprintLoginPref);
            }
        }
        if (GunVaultImporter.vaultExists()) {
            // The extra XML is added first, so the "import_from_gun_vault" lookup below only runs
            // once that preference exists.
            addPreferencesFromResource(R.xml.utilities_gv);
            findPreference("import_from_gun_vault").setOnPreferenceClickListener(preference -> {
                GunVaultImporter.runImport(getActivity(), null);
                return true;
            });
        }
        final Preference compressPreference = findPreference("compress_database_preference");
        compressPreference.setOnPreferenceClickListener(preference -> {
            showOptimizeDialog(getView());
            return true;
        });
    }

    @Override
    public void onPause() {
        // The flag is cleared before super.onPause, and onResume sets it again.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause cleared the keep-awake flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateCompressSummary();
        updateExportSummary();
    }

    /**
     * A non-static inner task, so its callbacks can reach the enclosing fragment's activity and
     * summaries.
     */
    public class VacuumTask extends AsyncTask<String, String, String>
    {

        public ProgressDialog progressDialog;

        @Override
        public String doInBackground(final String... params) {
            // Runs on the background thread. onPostExecute does not use the returned text.
            DatabaseHelper.getInstance().getDatabase().execSQL("VACUUM;");
            return "Vacuum Completed";
        }

        @Override
        public void onPostExecute(final String result) {
            // Any exception from cancelling the dialog is logged, so the summary refresh and
            // unlock below still run.
            try {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            } catch (final Exception e) {
                Log.e("GunSafe", e.getMessage(), e);
            }
            refreshCompressSummaryFor(UtilitiesFragment.this);
            // This releases the lock taken in onPreExecute, after the size summary has been
            // refreshed.
            AppLockManager.unlock();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the lock is held for
            // the whole VACUUM.
            AppLockManager.lock();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Optimizing Database");
            // A non-cancelable indeterminate dialog keeps the user from dismissing it while VACUUM
            // runs. onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }


    }

}
