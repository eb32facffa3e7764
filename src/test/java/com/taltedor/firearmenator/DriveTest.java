/*
 * Robolectric tests run the Drive export and restore helpers against a DriveServer that keeps
 * files in a temporary folder. Its root URL is passed through a system property that is set before
 * each test and cleared after it. Each helper asks for sign-in with a started-for-result intent.
 * Answering with RESULT_OK and the request itself counts as a signed-in account, while an empty
 * intent fails. Export is checked through the server's listing and the uploaded zip's entries, and
 * restore by logging in afterwards with each password.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.taltedor.firearmenator.drive.ExportDatabaseToDriveHelper;
import com.taltedor.firearmenator.drive.ImportDatabaseFromDriveHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import localdrive.DriveServer;
import unnamed.PasswordUtils;

/**
 * Each test gets a fresh server in a new temporary folder, so file counts start from what the test
 * itself stores.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DriveServer server;

    @Before
    public void startServer() throws Exception {
        // The helper activities are built after this runs, so they see this server's root URL.
        server = DriveServer.start(folder.newFolder("drive"));
        System.setProperty("gunsafe.drive.rootUrl", server.getRootUrl());
    }

    @After
    public void stopServer() {
        // Clearing the property keeps later tests from reaching a server that has been stopped.
        System.clearProperty("gunsafe.drive.rootUrl");
        server.stop();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Up to 600 checks 20 ms apart, about twelve seconds, idling so results from background
        // threads can reach the main thread.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Answers the sign-in request the way the account picker does: OK with the account. */
    private static void signIn(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returning the request as result data gives the helper back the extras it asked with, and
        // the tests treat that as a successful account choice.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, request);
    }

    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        return names;
    }

    private void exportToDrive() throws Exception {
        ExportDatabaseToDriveHelper export = Robolectric.buildActivity(ExportDatabaseToDriveHelper.class).setup().get();
        signIn(export);
        waitFor("the export finishes", export::isFinishing);
        assertEquals("Successfully exported Gun Safe data to Drive", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportUploadsTheDatabaseAndKeepsTheNewestThree() throws Exception {
        SafeTestSupport.openMain();
        // Three backups exist before the export, the first being the oldest. The upload makes
        // four, and the export must delete that first one to get back to three.
        String oldest = server.put("GunSafe.gsdb", new byte[] {1}).id;
        server.put("GunSafe.gsdb", new byte[] {2});
        server.put("GunSafe.gsdb", new byte[] {3});

        exportToDrive();

        waitFor("the oldest backup is deleted", () -> server.list().size() == 3);
        List<DriveServer.StoredFile> left = server.list();
        assertFalse(left.stream().anyMatch(f -> f.id.equals(oldest)));
        // The listing's last entry is taken as the new upload; its content must unpack to a zip
        // that holds the encrypted gun database.
        DriveServer.StoredFile uploaded = left.get(2);
        assertEquals("GunSafe.gsdb", uploaded.name);
        assertTrue(entries(server.content(uploaded.id)).contains("guns_db_encrypted"));
    }

    @Test
    public void signInFailureReportsItAndUploadsNothing() throws Exception {
        SafeTestSupport.openMain();
        ExportDatabaseToDriveHelper export = Robolectric.buildActivity(ExportDatabaseToDriveHelper.class).setup().get();
        Intent request = shadowOf(export).getNextStartedActivityForResult().intent;
        // RESULT_OK with an empty intent carries no account, so sign-in fails and nothing is
        // uploaded.
        shadowOf(export).receiveResult(request, Activity.RESULT_OK, new Intent());
        waitFor("the failure is shown", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Unable to sign into Drive account"));
        assertTrue(server.list().isEmpty());

        ExportDatabaseToDriveHelper cancelled = Robolectric.buildActivity(ExportDatabaseToDriveHelper.class).setup().get();
        // Cancelling the account request with no data just finishes the helper.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void restoreChoosesDownloadsAndImportsTheBackup() throws Exception {
        Activity created = SafeTestSupport.createSafe("old", "hint").get();
        Intent mainIntent = SafeTestSupport.nextStarted(created);
        Activity main = Robolectric.buildActivity(com.taltedor.firearmenator.free.MainActivity.class, mainIntent).setup().get();
        // One stored file plus the export makes two restore choices. The export holds the password
        // old, which is changed to new afterwards.
        server.put("GunSafe.gsdb", new byte[] {9});
        exportToDrive();
        assertTrue(PasswordUtils.changePassword(main, "old", "new", "hint"));

        ImportDatabaseFromDriveHelper restore = Robolectric.buildActivity(ImportDatabaseFromDriveHelper.class).setup().get();
        signIn(restore);
        waitFor("the chooser lists both backups", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choices.getAdapter().getCount());
        // Item 0 has to be the exported backup: the later import completes, which the one-byte
        // file could not do.
        shadowOf(choices).performItemClick(0);

        // The confirmation is an AndroidX dialog, while the list and result dialogs are framework
        // ones, so each wait checks for the matching class.
        waitFor("the import is confirmed", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the import completes", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Import Complete".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent relaunch = shadowOf(restore).getNextStartedActivity();
        assertEquals(com.taltedor.firearmenator.free.LoginActivity.class.getName(), relaunch.getComponent().getClassName());
        // Only the backup's password opens the safe, so the restore also brought back that
        // password.
        assertEquals(null, login("new"));
        assertNotNull("the backup's password opens the restored safe", login("old"));
    }

    /** Logs in on a new login screen; returns the started main screen's intent, or null. */
    private static Intent login(String password) throws Exception {
        // resetLock is called first so the new login screen starts locked. The loop then drains
        // starts left by earlier screens, so nextStarted sees only this screen's start.
        SafeTestSupport.resetLock();
        com.taltedor.firearmenator.free.LoginActivity screen = Robolectric
                .buildActivity(com.taltedor.firearmenator.free.LoginActivity.class).setup().get();
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // earlier screens' requests
        }
        screen.passwordField.setText(password);
        screen.openSafe();
        return SafeTestSupport.nextStarted(screen);
    }
}
