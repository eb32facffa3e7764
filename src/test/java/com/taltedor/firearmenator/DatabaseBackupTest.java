/*
 * Robolectric tests cover the database backup paths. These are packing the safe's data files into
 * a zip document, restoring such a document over the current safe, purging and vacuuming, and
 * passing the packed database to another app. UtilityActivity is reached the way the drawer does
 * it, and its preferences' click listeners are then called directly. ImportActivity and
 * ContentActivity are built straight from intents. Background work is awaited by polling a visible
 * result, such as the last export time, a dialog title or a preference summary, while idling the
 * main looper. Expected zip entries come from BackupUtils.getAllExportFiles filtered to files that
 * exist, which fixes both the names and their order.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.AppLockManager;
import unnamed.BackupUtils;
import unnamed.FileUtils;
import unnamed.Firearm;
import unnamed.GunRepository;

/**
 * The database utilities (back up to a file, purge, optimise), the restore of a backup
 * (ImportActivity) and the hand-off of the database to the paid app (ContentActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseBackupTest {

    /**
     * Idles first so posted dialogs have shown; returns null if none has been shown since the last
     * reset.
     */
    private static AlertDialog latestAlert() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idling after the click runs what it posts before the caller inspects the result.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds and saves a gun with only an id and a name, enough for tests that check which guns
     * survive a restore or purge.
     */
    private static Firearm gun(String id, String name) {
        Firearm g = new Firearm();
        g.initialize();
        g.setId(id);
        g.setName(name);
        GunRepository.getInstance().save(g);
        return g;
    }

    /** Opens the main screen's Backup Data (UtilityActivity) as the drawer does. */
    private static ActivityController<UtilityActivity> openUtilities(MainActivity main) throws Exception {
        // Selecting this section starts an activity instead of swapping a fragment. Robolectric
        // only records the start, so the intent is checked and then built into a real
        // UtilityActivity.
        main.selectSection(MainActivity.Section.DatabaseUtilities);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UtilityActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<UtilityActivity> c = Robolectric.buildActivity(UtilityActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    private static Preference pref(Activity utilities, String key) {
        // The settings screen is a PreferenceFragment placed in android.R.id.content; a missing
        // key yields null, which the restore check below relies on.
        return ((PreferenceFragment) utilities.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(key);
    }

    private static void click(Preference p) {
        // The listener is called directly instead of clicking a view, so a preference without a
        // listener throws a NullPointerException here.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects entry names in stream order; closing the ZipInputStream also closes the stream
     * passed in.
     */
    private static List<String> zipEntries(InputStream in) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                names.add(e.getName());
            }
        }
        return names;
    }

    private static List<String> existingExportFiles(Activity activity) {
        List<String> names = new ArrayList<>();
        // Only files that exist are kept; the tests expect a backup zip to hold exactly these
        // names, in this order.
        for (File f : BackupUtils.getAllExportFiles(activity)) {
            if (f.exists()) {
                names.add(f.getName());
            }
        }
        return names;
    }

    /** Utilities "Export database": the picked document gets every data file; last export shown. */
    @Test
    public void backUpDatabaseToFile() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        ActivityController<UtilityActivity> c = openUtilities(main);
        UtilityActivity utilities = c.get();
        Preference export = pref(utilities, "export_database_preference");
        // Before any export the summary ends with Never; after the resume below it must no longer
        // do so.
        assertTrue(export.getSummary().toString().endsWith("(Last Export: Never)"));
        // Null here means the free build's screen has no preference with this key.
        assertNull("the free build offers no restore here", pref(utilities, "import_database_preference"));

        click(export);
        Intent picker = shadowOf(utilities).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("GunSafe.gsdb", picker.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(utilities.getCacheDir(), "backup.gsdb");
        shadowOf(utilities).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // Polls up to 200 times at 25 ms, about five seconds, until the stored last-export time is
        // nonzero, which marks the background write as done.
        for (int i = 0; i < 200 && BackupUtils.getLastExportTime(utilities) == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();

        List<String> expected = existingExportFiles(utilities);
        assertTrue(expected.contains("guns_db_encrypted"));
        // Equal lists mean the same names in the same order, and the encrypted gun database is
        // among them.
        assertEquals(expected, zipEntries(new java.io.FileInputStream(out)));
        AlertDialog share = latestAlert();
        assertEquals("Export Database Externally?", shadowOf(share).getTitle());
        press(share, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(utilities).getNextStartedActivity().getAction());

        // Pause then resume makes the activity rebuild the summary from the new export time.
        c.pause().resume();
        assertTrue(!export.getSummary().toString().endsWith("(Last Export: Never)"));
    }

    /** ImportActivity with a handed backup: overwrite confirmed, files restored, backup's password. */
    @Test
    public void restoreDatabaseFromFile() throws Exception {
        // The first safe, with password old, is created and entered. Its files, including the gun
        // Kept, are then packed into a zip by FileUtils.writeFiles.
        ActivityController<com.taltedor.firearmenator.free.LoginActivity> first = SafeTestSupport.createSafe("old", "");
        assertNotNull(SafeTestSupport.nextStarted(first.get()));
        Activity ctx = first.get();
        gun("g1", "Kept");
        File backup = new File(ctx.getCacheDir(), "restore.gsdb");
        try (OutputStream out = new FileOutputStream(backup)) {
            FileUtils.writeFiles(out, BackupUtils.getAllExportFiles(ctx));
        }

        // A new safe with another password replaces the old one.
        AppLockManager.getInstance().closeDatabases(ctx);
        for (File f : BackupUtils.getAllExportFiles(ctx)) {
            f.delete();
        }
        ActivityController<com.taltedor.firearmenator.free.LoginActivity> second = SafeTestSupport.createSafe("new", "");
        assertNotNull(SafeTestSupport.nextStarted(second.get()));
        gun("g2", "Later");

        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup))).setup().get();
        AlertDialog confirm = latestAlert();
        assertEquals("Import Database", shadowOf(confirm).getTitle());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // The restore runs in the background; polling the latest dialog's title ends once Import
        // Complete shows, after about five seconds at most.
        for (int i = 0; i < 200 && !"Import Complete".equals(title()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals("Import Complete", title());
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        // OK has to start a new screen; the test logs in on it to check which password and which
        // data are now in place.
        Intent launcher = shadowOf(importer).getNextStartedActivity();
        assertNotNull("OK opens the login screen", launcher);

        com.taltedor.firearmenator.free.LoginActivity login = Robolectric
                .buildActivity(com.taltedor.firearmenator.free.LoginActivity.class, launcher).setup().get();
        login.passwordField.setText("new");
        login.openSafe();
        // After the restore, the replaced safe's password fails and the backup's opens it, and
        // only the backup's gun remains. The restore therefore replaced the files whole instead of
        // merging them.
        assertNull("the replaced safe's password no longer opens it", SafeTestSupport.nextStarted(login));
        login.passwordField.setText("old");
        login.openSafe();
        assertNotNull("the backup's password opens it", SafeTestSupport.nextStarted(login));
        List<Firearm> guns = GunRepository.getInstance().getAll();
        assertEquals(1, guns.size());
        assertEquals("Kept", guns.get(0).getName());
    }

    /** The picker's file when none is handed; a file that is no backup changes nothing. */
    @Test
    public void restoreFromPickerRejectsAFileThatIsNoBackup() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        gun("g1", "Alpha");
        File junk = new File(main.getCacheDir(), "junk.gsdb");
        try (OutputStream out = new FileOutputStream(junk)) {
            out.write("not a backup".getBytes());
        }

        // The intent has no data, so the activity opens the document picker itself.
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, new Intent()).setup().get();
        Intent picker = shadowOf(importer).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(importer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        // Confirming starts a restore from bytes that are not a zip of data files.
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        // This loop does not idle; title() idles on each call.
        for (int i = 0; i < 200 && !"Import Failed".equals(title()); i++) {
            Thread.sleep(25);
        }
        assertEquals("Import Failed", title());
        // The failed restore leaves the session open and the existing gun unchanged.
        assertTrue(AppLockManager.getInstance().isSessionValid(main));
        assertEquals("Alpha", GunRepository.getInstance().findById("g1").getName());
    }

    /**
     * Idles first so a dialog posted by a background task's callback is counted; returns null
     * before any dialog has been shown.
     */
    private static String title() {
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    /** ContentActivity serves the paid app the packed database through the FileProvider only. */
    @Test
    public void handDatabaseToPaidApp() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        List<String> expected = existingExportFiles(main);

        ActivityController<ContentActivity> c = Robolectric.buildActivity(ContentActivity.class, new Intent());
        // Sets the caller to the paid app's package, the one caller this test expects to be
        // served.
        shadowOf(c.get()).setCallingActivity(new ComponentName("com.taltedor.firearmenator", "com.taltedor.firearmenator.LoginActivity"));
        ContentActivity served = c.create().get();
        ShadowLooper.idleMainLooper();
        // The served activity finishes with OK and a content URI under the free build's
        // FileProvider authority. Reading that URI through the content resolver yields the same
        // zip entries as the local data files.
        assertTrue(served.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(served).getResultCode());
        Uri uri = shadowOf(served).getResultIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.taltedor.firearmenator.free.tempimageprovider", uri.getAuthority());
        assertEquals(expected, zipEntries(served.getContentResolver().openInputStream(uri)));

        ActivityController<ContentActivity> other = Robolectric.buildActivity(ContentActivity.class, new Intent());
        // A caller from any other package gets no result intent, and the activity still finishes.
        shadowOf(other.get()).setCallingActivity(new ComponentName("com.example.other", "com.example.other.Main"));
        ContentActivity refused = other.create().get();
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getResultIntent());

        // Without setCallingActivity the activity was not started for a result, and it finishes
        // with nothing returned.
        ContentActivity notForResult = Robolectric.buildActivity(ContentActivity.class, new Intent()).create().get();
        assertTrue(notForResult.isFinishing());
        assertNull(shadowOf(notForResult).getResultIntent());
    }

    /**
     * Utilities purge (every item gone, the password kept) and optimise (VACUUM, size shown
     * before and after).
     */
    @Test
    public void purgeAndOptimiseDatabase() throws Exception {
        // The safe is created here with password pw, instead of through openMain, so the test can
        // lock it and log back in with a known password.
        ActivityController<com.taltedor.firearmenator.free.LoginActivity> login = SafeTestSupport.createSafe("pw", "");
        MainActivity main = Robolectric.buildActivity(com.taltedor.firearmenator.free.MainActivity.class,
                SafeTestSupport.nextStarted(login.get())).setup().get();
        gun("g1", "Alpha");
        ActivityController<UtilityActivity> c = openUtilities(main);
        UtilityActivity utilities = c.get();

        Preference compress = pref(utilities, "compress_database_preference");
        assertTrue(compress.getSummary().toString().contains("(Current size: "));
        // Clearing the summary gives the poll below its signal: it waits, about five seconds at
        // most, until the optimise task writes a new size into it.
        compress.setSummary("");
        click(compress);
        AlertDialog optimise = latestAlert();
        assertEquals("Optimize Database", shadowOf(optimise).getTitle());
        press(optimise, AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 200 && compress.getSummary().length() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue("the size after VACUUM is shown", compress.getSummary().toString().contains("(Current size: "));

        click(pref(utilities, "purge_database_preference"));
        AlertDialog purge = latestAlert();
        assertEquals("Purge Database", shadowOf(purge).getTitle());
        press(purge, AlertDialog.BUTTON_POSITIVE);
        // The toast is checked right after the click with no polling, so the purge finishes within
        // the click and the idle that follows.
        assertEquals("Database purged", ShadowToast.getTextOfLatestToast());
        assertTrue(GunRepository.getInstance().getAll().isEmpty());

        // Locked, the emptied safe opens with its password and not with another.
        LoginTest.lockAndReturn(login);
        assertNull(LoginTest.typeAndOpen(login.get(), "wrong"));
        assertNotNull(LoginTest.typeAndOpen(login.get(), "pw"));
        assertTrue(GunRepository.getInstance().getAll().isEmpty());
    }
}
