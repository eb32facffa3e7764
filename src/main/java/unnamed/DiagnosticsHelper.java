/*
 * Static helpers that build a plain-text device and app report for a feedback email, and that act
 * on hidden debug commands typed by the user. sendFeedbackEmail puts the report from
 * buildDiagnosticsReport into a send intent, and that report in turn uses the version and
 * storage-location helpers. handleDebugCommand starts the database check on its own thread,
 * because that check sleeps before it runs.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.taltedor.firearmenator.free.R;

import java.lang.reflect.Field;
import java.util.List;

public class DiagnosticsHelper {

    public static void sendFeedbackEmail(Activity ctx) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ctx.getString(R.string.email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, buildDiagnosticsReport(ctx));
        intent.setType("text/html");
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.send_via)));
    }

    public static String buildDiagnosticsReport(Activity ctx) {
        String statusMessage = "Please ask question or describe problem here: "
                + "\n\n\n\n\n=======================";
        statusMessage += "\nBasic Device Information";
        statusMessage += "\n=======================";

        statusMessage += "\nOS Version: " + System.getProperty("os.version") +
                "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        statusMessage += "\nAPI Level: " + android.os.Build.VERSION.SDK_INT;
        statusMessage += "\nDevice: " + android.os.Build.DEVICE;
        statusMessage += "\nModel (and Product): " + android.os.Build.MODEL
                + " (" + android.os.Build.PRODUCT + ")";
        statusMessage += "\nStorage Path: " + ctx.getFilesDir().getAbsolutePath();
        statusMessage += "\nGun Safe Version: " + getAppVersionLabel(ctx);
        statusMessage += "\nIs Free: " + AppLockManager.isTestMode();
        statusMessage += "\nDatabase Storage Free Space: " +
                BackupUtils.getGunsDbFile(ctx).getFreeSpace() / 1024 / 1024 + "MB";
        statusMessage += "\nFree Space External Storage: " +
                ctx.getExternalFilesDir(null).getFreeSpace() / 1024 / 1024 + "MB";
        statusMessage += "\nStorage Location: " + getStorageLocation(ctx);
        return statusMessage;
    }

    public static CharSequence getStorageLocation(Context ctx) {
        String storageLocation = "Unknown Storage";
        PackageManager packageManager = ctx.getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(ctx.getPackageName(), 0);
            storageLocation = appInfo.sourceDir;
            // An APK under /data/ counts as internal and any other path counts as SD card. A null
            // sourceDir makes the method return null, and a lookup failure leaves "Unknown
            // Storage".
            if (storageLocation != null && storageLocation.startsWith("/data/")) {
                storageLocation = "Internal";
            } else if (storageLocation != null) {
                storageLocation = "SD Card";
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("GunSafe", e.getMessage(), e);
        }
        return storageLocation;
    }

    public static String getAppVersionLabel(Context ctx) {
        String versionName;
        try {
            // Gives the version name and code joined by a colon, for example "2.1:45".
            versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName + ":"
                    + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("GunSafe", e.getMessage(), e);
            versionName = " - Undetermined Version";
        }
        return versionName;
    }

    public static void runDatabaseDiagnostics() {
        Log.i("GunSafe", "Running DB Diagnostics in 15 seconds.");

        try {
            // Blocks the calling thread for 15 seconds, which is why handleDebugCommand runs this
            // method on a new thread. An interrupt only cuts the wait short.
            Thread.sleep(15000);
        } catch (InterruptedException e) {
            Log.e("GunSafe", "Unexpected error", e);
        }

        Log.i("GunSafe", "AmmoCount: " + AmmoStore.getInstance().getAll().size());

        Log.i("GunSafe", "GunCount: " + GunRepository.getInstance().getAll().size());

        Log.i("GunSafe", "Running IntegrityCheck");

        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery("PRAGMA main.integrity_check", null);

        String message = "IntegrityCheck Results:";

        // Logs the header first and then each row that the integrity check returns, so the header
        // appears even when the cursor is empty.
        while (true) {
            Log.i("GunSafe", message);
            if (!cursor.moveToNext()) {
                break;
            }
            message = cursor.getString(0);
        }
        Log.i("GunSafe", "End of Results:");
        cursor.close();
    }

    public static void handleDebugCommand(String command, Context ctx) {
        // "debugX" must match exactly, while the timeout, integrity and strict-mode commands only
        // need to begin with their keyword.
        if (command.equals("debugX")) {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putInt("LOADED_GUN_DEFAULTS_FILE_FOR_VERSION", Integer.MIN_VALUE).apply();
        } else if ("debugCrashX".equals(command)) {
            throw new RuntimeException(command);
        } else if ("debugTestAdX".equals(command)) {
            try {
                // Reading the static list makes sure the ad settings class is initialised
                List<AdView> adViews = AdSettings.adViews;
                // getField only finds public fields. The null target in set works because TESTING
                // is accessed as a static field.
                Field testingField = AdSettings.class.getField("TESTING");
                try {
                    testingField.set(null, true);
                    Toast.makeText(ctx, "Ad testing mode is now enabled.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.w("GunSafe", "Unable to change testing advertisements.");
                    Toast.makeText(ctx, "Ad enable fail: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } catch (IllegalArgumentException | NoSuchFieldException e) {
                Log.e("GunSafe", e.getMessage(), e);
                Toast.makeText(ctx, "Ad enable fail 2: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (command.startsWith("debugTimeoutX")) {
            // Uses the text after the last space; for example, "debugTimeoutX 30" gives 30, while
            // no space or a non-number keeps the default of 5.
            int seconds = 5;
            int lastIndex = command.lastIndexOf(" ");
            if (lastIndex > -1) {
                try {
                    seconds = Integer.parseInt(command.substring(lastIndex + 1));
                } catch (Exception e) {
                    Log.i("GunSafe", "Couldn't parse", e);
                }
            }
            AppLockManager.setTimeoutSeconds(seconds);
            Log.i("GunSafe", "Set timeout to " + seconds + " seconds");
        } else if (command.startsWith("dbIntegrityX")) {
            new Thread(DiagnosticsHelper::runDatabaseDiagnostics).start();
        } else if (command.startsWith("strictModeX")) {
            // Replaces the calling thread's policy. Thread violations show a dialog as well as a
            // log entry, while VM violations are only logged.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .penaltyDialog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            Toast.makeText(ctx, "Strict Mode is now enabled.", Toast.LENGTH_LONG).show();
        }
    }
}
