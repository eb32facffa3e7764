/*
 * Drives the login screen, the main screen, the utilities screen and the About screen through
 * Robolectric, one test per user journey. Most tests create a safe with
 * SafeTestSupport.createSafe, take the main-screen intent with nextStarted, lock again and then
 * act on the login screen that comes back. The AppLockManager session, the DatabaseHelper
 * database, SettingsStore values and static flags are shared singletons, so a test that changes a
 * static setting puts it back before it ends. Dialogs and toasts are read only after the main
 * looper is idled, because the screens post them rather than showing them inside the click.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.taltedor.firearmenator.free.LoginActivity;
import com.taltedor.firearmenator.free.MainActivity;
import com.taltedor.firearmenator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.AdSettings;
import unnamed.AppLockManager;
import unnamed.DatabaseHelper;
import unnamed.LibraryInitializer;
import unnamed.SafeManager;
import unnamed.SettingsStore;

/**
 * The safe's jobs from the launcher on: create, log in, rekey an older safe, hint and password
 * display, forgot password, lock, change password, fingerprint login, the free build's import
 * offers, About and help, and the hidden diagnostics commands.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Idles first so that a dialog posted by a click or a lifecycle callback is showing before it
     * is fetched; the cast throws if the latest dialog is not an android.app.AlertDialog.
     */
    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Clicks a button of the latest dialog; the dialog runs its listener from the main looper. */
    private static void click(int button) {
        // getButton returns null for a button the dialog does not have, so this throws. The second
        // idle lets any toast or next dialog posted by the listener appear before the caller
        // checks it.
        latestDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A preference of the utilities screen (main screen's Backup Data), opened on the open safe. */
    private static Preference utility(String key) {
        // setup runs create, start and resume, and the idle lets the fragment transaction commit;
        // without it findFragmentById can return null. The result is null when no preference has
        // that key.
        UtilityActivity utilities = Robolectric.buildActivity(UtilityActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return ((PreferenceFragment) utilities.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(key);
    }

    /** Locks as the main screen's Lock does and returns to the login screen below it. */
    static void lockAndReturn(ActivityController<LoginActivity> login) {
        // Ends the session directly. The pause and resume then replay the login screen coming back
        // to the front, so it checks the lock state again just as it does after the real Lock.
        AppLockManager.getInstance().forceLogout();
        login.pause().resume();
    }

    /**
     * Returns the intent that openSafe started, or null when nothing opened, for example after a
     * wrong password. nextStarted consumes the intent, so a second call right after this one
     * returns null.
     */
    static Intent typeAndOpen(LoginActivity login, String password) throws Exception {
        login.passwordField.setText(password);
        login.openSafe();
        return SafeTestSupport.nextStarted(login);
    }

    @Test
    public void firstStartCreatesTheSafeAndOpensIt() throws Exception {
        ActivityController<LoginActivity> login = SafeTestSupport.createSafe("secret", "my hint");
        Intent main = SafeTestSupport.nextStarted(login.get());

        assertNotNull("the new safe opens", main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Context ctx = login.get();
        assertTrue(SafeManager.hasDatabase(ctx) && SafeManager.hasLockDatabase(ctx));
        assertFalse("a new safe needs no upgrade", SafeManager.needsCipherUpgrade(ctx));
        assertEquals("my hint", AppLockManager.getInstance().getHint(ctx));
        assertTrue(AppLockManager.getInstance().isSessionValid(ctx));
        // The database is keyed: its tables do not open with the typed password itself.
        DatabaseHelper.getInstance().close();
        try {
            DatabaseHelper.getInstance().getWritableDatabase("secret");
            fail("the database opened with the raw password");
        } catch (android.database.sqlite.SQLiteException expected) {
        }
    }

    @Test
    public void loginOpensMainOnlyWithTheRightPassword() throws Exception {
        ActivityController<LoginActivity> login = SafeTestSupport.createSafe("secret", "");
        SafeTestSupport.nextStarted(login.get());
        lockAndReturn(login);
        LoginActivity screen = login.get();
        // A locked safe with a non-blank password waits for input instead of starting the main
        // screen on resume.
        assertNull("a password safe does not open by itself", SafeTestSupport.nextStarted(screen));

        // A wrong password starts nothing, shows the toast, clears the field and enables it again,
        // and leaves the session invalid.
        assertNull(typeAndOpen(screen, "wrong"));
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast());
        assertEquals("", screen.passwordField.getText().toString());
        assertTrue("the field is back for another try", screen.passwordField.isEnabled());
        assertFalse(AppLockManager.getInstance().isSessionValid(screen));

        Intent main = typeAndOpen(screen, "secret");
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen intent carries the marker extra, whose key and value are the same
        // string.
        assertEquals("FIRST_TIME_MARKER", main.getStringExtra("FIRST_TIME_MARKER"));
    }

    @Test
    public void blankPasswordSafeOpensByItselfButNotRightAfterALock() throws Exception {
        ActivityController<LoginActivity> login = SafeTestSupport.createSafe("", "");
        SafeTestSupport.nextStarted(login.get());
        lockAndReturn(login);
        // Right after a lock, even a blank-password safe stays on the login screen, so a lock
        // cannot be undone by simply returning to it.
        assertNull("the screen the lock returns to stays", SafeTestSupport.nextStarted(login.get()));

        // The next start of the app opens the safe without a password.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // A fresh start from the launcher, with no lock just before it, opens the blank-password
        // safe with no typing and makes the session valid.
        assertNotNull(SafeTestSupport.nextStarted(again));
        assertTrue(AppLockManager.getInstance().isSessionValid(again));

        // A notification's hand-off opens the main screen once, with its target.
        LoginActivity handOff = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("GO_TO_ACTIVITY", "DATABASE_EXPORT")).setup().get();
        // The GO_TO_ACTIVITY target is copied onto the main-screen intent. The null that follows
        // shows that only one screen is started for the hand-off.
        assertEquals("DATABASE_EXPORT", SafeTestSupport.nextStarted(handOff).getStringExtra("GO_TO_ACTIVITY"));
        assertNull(SafeTestSupport.nextStarted(handOff));
    }

    @Test
    public void olderSafeIsRekeyedOnceAndOpensLater() throws Exception {
        SafeTestSupport.resetLock();
        Context ctx = RuntimeEnvironment.getApplication();
        // An older safe: keyed with the password itself, without the lock database and marks.
        DatabaseHelper.getInstance().getWritableDatabase("oldpw");
        DatabaseHelper.getInstance().close();

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The login screen sees that the lock database is missing and marks the rekey as pending
        // before any password is typed.
        assertTrue(login.get().needsLockDbBuild);
        assertNotNull("the rekeyed safe opens", typeAndOpen(login.get(), "oldpw"));
        assertTrue(SafeManager.hasLockDatabase(ctx));
        assertFalse(SafeManager.needsCipherUpgrade(ctx));

        lockAndReturn(login);
        // After the first successful login the flag stays cleared, while the wrong and the right
        // password are still told apart below.
        assertFalse("the rekey runs once", login.get().needsLockDbBuild);
        assertNull(typeAndOpen(login.get(), "wrong"));
        assertNotNull(typeAndOpen(login.get(), "oldpw"));
    }

    @Test
    public void showHintAndShowPassword() throws Exception {
        ActivityController<LoginActivity> login = SafeTestSupport.createSafe("pw", "my hint");
        SafeTestSupport.nextStarted(login.get());
        lockAndReturn(login);
        LoginActivity screen = login.get();

        shadowOf(screen).clickMenuItem(R.id.action_show_hint);
        assertEquals("Hint: my hint", ShadowToast.getTextOfLatestToast());

        // Masking keeps only the variation bits. For a hidden text field the input type is
        // TYPE_CLASS_TEXT (0x1) | TYPE_TEXT_VARIATION_PASSWORD (0x80) = 0x81, and 0x81 & 0xff0 =
        // 0x80, so the class bit does not disturb the comparison.
        int variation = InputType.TYPE_MASK_VARIATION;
        shadowOf(screen).clickMenuItem(R.id.action_display_password);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, screen.passwordField.getInputType() & variation);
        // The show-password toggle is the second child of the password field's parent. The two
        // clicks turn it on and off again, so the menu's visible state does not last past the
        // toggle.
        ToggleButton toggle = (ToggleButton) ((ViewGroup) screen.passwordField.getParent()).getChildAt(1);
        toggle.performClick(); // on: shown
        toggle.performClick(); // off: hidden
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, screen.passwordField.getInputType() & variation);
    }

    @Test
    public void forgotPasswordOffersRestoreOrANewSafe() throws Exception {
        ActivityController<LoginActivity> login = SafeTestSupport.createSafe("pw", "");
        SafeTestSupport.nextStarted(login.get());
        lockAndReturn(login);
        LoginActivity screen = login.get();

        // Both restores are upgrade offers in the free build.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
            shadowOf(screen).clickMenuItem(R.id.action_forgot_password);
            click(button);
            assertEquals("Upgrade to Gun Safe", shadowOf(latestDialog()).getTitle().toString());
        }

        shadowOf(screen).clickMenuItem(R.id.action_forgot_password);
        // The negative button leads to a delete confirmation. Its positive button removes the
        // database and then shows the create dialog at once.
        click(AlertDialog.BUTTON_NEGATIVE);
        click(AlertDialog.BUTTON_POSITIVE); // Delete And Create
        assertFalse("the old safe is gone", SafeManager.hasDatabase(screen));
        assertEquals("Create New Safe", shadowOf(latestDialog()).getTitle().toString());
        assertTrue(latestDialog().isShowing());
    }

    /** Create New Safe from the menu shows one dialog at a time; a create that fails keeps the safe. */
    @Test
    public void createFromMenuIsOneDialogAndAFailedCreateKeepsTheSafe() throws Exception {
        SafeTestSupport.resetLock();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        LoginActivity screen = login.get();
        // Dismisses the dialog that the launcher start shows when no safe exists, so the menu's
        // dialog is the only one left.
        click(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(screen).clickMenuItem(42);
        AlertDialog fromMenu = latestDialog();
        // The resume after the pause must not leave the menu's dialog showing alongside a new one.
        // The create is then typed into whatever dialog is latest after the resume.
        login.pause().resume();
        assertFalse("the pause drops the menu's dialog", fromMenu.isShowing());
        SafeTestSupport.create(latestDialog(), "pwA", "hintA");
        assertNotNull(SafeTestSupport.nextStarted(screen));
        lockAndReturn(login);

        // A create dialog left from before the safe existed: its create fails and changes nothing.
        SafeTestSupport.create(SafeManager.showCreateSafeDialog(screen), "pwB", "hintB");
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to create the safe"));
        assertEquals("hintA", AppLockManager.getInstance().getHint(screen));
        assertNotNull(typeAndOpen(screen, "pwA"));
    }

    @Test
    public void lockFromMenuBackAndInactivityEndsTheSession() throws Exception {
        ActivityController<LoginActivity> login = SafeTestSupport.createSafe("", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                SafeTestSupport.nextStarted(login.get())).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_lock);
        assertTrue(main.isFinishing());
        assertFalse(AppLockManager.getInstance().isSessionValid(main));
        login.pause().resume();
        assertNull("the login screen stays after a lock", SafeTestSupport.nextStarted(login.get()));

        // Back on the main screen asks for confirmation before it locks, unlike the Lock menu
        // item.
        main = Robolectric.buildActivity(MainActivity.class, typeAndOpen(login.get(), "")).setup().get();
        main.onBackPressed();
        assertEquals("Lock the safe?", shadowOf(latestDialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertFalse(AppLockManager.getInstance().isSessionValid(main));

        login.pause().resume();
        Intent mainIntent = typeAndOpen(login.get(), "");
        // A one-second timeout is set before the main screen is built, so its inactivity timer
        // uses the short value.
        AppLockManager.setTimeoutSeconds(1);
        main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // Waits at most 200 rounds of 25 ms, about 5 seconds of real time, for the 1-second
        // timeout. Each idle runs the timer callbacks that have come due, and the loop stops as
        // soon as the screen is finishing.
        for (int i = 0; i < 200 && !main.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue("the idle main screen closes", main.isFinishing());
        assertFalse("and the session ends", AppLockManager.getInstance().isSessionValid(main));
    }

    @Test
    public void changePasswordFromTheMainMenu() throws Exception {
        ActivityController<LoginActivity> login = SafeTestSupport.createSafe("old", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                SafeTestSupport.nextStarted(login.get())).setup().get();

        shadowOf(main).clickMenuItem(R.id.action_change_password);
        // The dialog view is a vertical layout: child 0 takes the old password and child 1 takes
        // the new one.
        LinearLayout fields = (LinearLayout) shadowOf(latestDialog()).getView();
        ((EditText) fields.getChildAt(0)).setText("wrong");
        ((EditText) fields.getChildAt(1)).setText("new");
        click(AlertDialog.BUTTON_POSITIVE);
        // With a wrong old password the dialog shows the toast and changes nothing, so the menu
        // item is opened again for the second try.
        assertEquals("The old password is not correct.", ShadowToast.getTextOfLatestToast());

        shadowOf(main).clickMenuItem(R.id.action_change_password);
        fields = (LinearLayout) shadowOf(latestDialog()).getView();
        ((EditText) fields.getChildAt(0)).setText("old");
        ((EditText) fields.getChildAt(1)).setText("new");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Password changed.", ShadowToast.getTextOfLatestToast());

        shadowOf(main).clickMenuItem(R.id.action_lock);
        login.pause().resume();
        assertNull("the old password no longer opens the safe", typeAndOpen(login.get(), "old"));
        assertNotNull(typeAndOpen(login.get(), "new"));

        // The utilities screen offers the same change; a blank new password is allowed.
        Preference change = utility("change_password_preference");
        change.getOnPreferenceClickListener().onPreferenceClick(change);
        fields = (LinearLayout) shadowOf(latestDialog()).getView();
        ((EditText) fields.getChildAt(0)).setText("new");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Password changed.", ShadowToast.getTextOfLatestToast());
        lockAndReturn(login);
        assertNotNull(typeAndOpen(login.get(), ""));
    }

    @Test
    public void fingerprintLoginEnableUseAndDisable() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The shadow reports sensor hardware and one enrolled fingerprint, without which the login
        // screen would not offer fingerprint login.
        ShadowFingerprintManager sensor = Shadow.extract(ctx.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        ActivityController<LoginActivity> login = SafeTestSupport.createSafe("fpw", "");
        SafeTestSupport.nextStarted(login.get());
        lockAndReturn(login);
        LoginActivity screen = login.get();

        // Enable from the login menu: a warning, then the password login passes the request on.
        shadowOf(screen).clickMenuItem(R.id.action_use_fingerprint);
        assertEquals("Password Reminder", shadowOf(latestDialog()).getTitle().toString());
        Intent mainIntent = typeAndOpen(screen, "fpw");
        assertEquals("ENABLE_FINGERPRINT", mainIntent.getStringExtra("ENABLE_FINGERPRINT"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertTrue(SettingsStore.isFingerprintLoginEnabled(ctx));
        String stored = SettingsStore.getEncodedPassword(ctx);
        // The stored value must be neither empty nor contain the typed password as plain text.
        assertFalse("the stored password is encrypted", stored.isEmpty() || stored.contains("fpw"));
        shadowOf(main).clickMenuItem(R.id.action_lock);

        // The next login screen listens; a recognised finger logs in.
        ActivityController<LoginActivity> next = Robolectric.buildActivity(LoginActivity.class).setup();
        // Triggers a successful result for the authentication that the new login screen started
        // when it was set up, and that result alone opens the safe.
        sensor.authenticationSucceeds();
        assertNotNull(SafeTestSupport.nextStarted(next.get()));
        assertTrue(AppLockManager.getInstance().isSessionValid(ctx));

        // Off and on again from the utilities screen, as a click on its check box does.
        CheckBoxPreference box = (CheckBoxPreference) utility("enable_fingerprint_login");
        for (boolean value : new boolean[] {false, true}) {
            // setChecked is called only when the change listener accepts the value, just as the
            // framework does for a real click. Both the setting and the library's fingerprint list
            // must follow each value.
            if (box.getOnPreferenceChangeListener().onPreferenceChange(box, value)) {
                box.setChecked(value);
            }
            assertEquals(value, SettingsStore.isFingerprintLoginEnabled(ctx));
            assertEquals(value, !LibraryInitializer.getInstance().getFingerprints().isEmpty());
        }

        // Disable from the login menu, as its checked item.
        AppLockManager.getInstance().forceLogout();
        next.pause().resume();
        screen = next.get();
        // Preparing the menu first sets the item's state for the current setting, so selecting it
        // turns fingerprint login off rather than starting the enable flow again.
        screen.onPrepareOptionsMenu(screen.menu);
        screen.onOptionsItemSelected(screen.menu.findItem(R.id.action_use_fingerprint));
        assertFalse(SettingsStore.isFingerprintLoginEnabled(ctx));
        assertTrue(LibraryInitializer.getInstance().getFingerprints().isEmpty());
        // With fingerprint login off, the password field's hint goes back to the plain password
        // prompt.
        assertEquals("Enter the Password", screen.passwordField.getHint().toString());
    }

    @Test
    public void freeBuildImportsShowTheUpgradeOffer() throws Exception {
        ActivityController<LoginActivity> login = SafeTestSupport.createSafe("pw", "");
        SafeTestSupport.nextStarted(login.get());
        lockAndReturn(login);
        LoginActivity screen = login.get();

        shadowOf(screen).clickMenuItem(R.id.action_import_from_drive);
        assertEquals("Upgrade to Gun Safe", shadowOf(latestDialog()).getTitle().toString());
        shadowOf(screen).clickMenuItem(R.id.action_import);
        assertEquals("Upgrade to Gun Safe", shadowOf(latestDialog()).getTitle().toString());
        // Both import items only show the offer; no import screen is started before the store
        // button is pressed.
        assertNull("no import screen opens", shadowOf(screen).getNextStartedActivity());
        click(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=com.taltedor.firearmenator", store.getDataString());
    }

    @Test
    public void aboutScreenAndHelpFromLoginAndMain() throws Exception {
        ActivityController<LoginActivity> login = SafeTestSupport.createSafe("", "");
        LoginActivity screen = login.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                SafeTestSupport.nextStarted(screen)).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.menu_help);
        // Help on the login screen is a dialog whose message starts with the login instruction,
        // not a separate screen.
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("Enter the password"));
        shadowOf(screen).clickMenuItem(R.id.menu_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // The About text ends with the version name and version code, joined as shown.
        assertTrue(((TextView) about.findViewById(R.id.textViewAbout)).getText().toString().endsWith(" - Version - 1.0:1"));

        about.findViewById(R.id.emailButton).performClick();
        // The email button starts a chooser, and the send intent sits in its EXTRA_INTENT extra.
        Intent email = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(about.getString(R.string.email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Gun Safe Version: 1.0:1"));

        about.findViewById(R.id.licenseButton).performClick();
        assertEquals("License Information", shadowOf(latestDialog()).getTitle().toString());
        about.findViewById(R.id.ratingButton).performClick();
        // Rating opens the store page of the free package, unlike the upgrade offer, which names
        // the package without the suffix.
        assertEquals("market://details?id=com.taltedor.firearmenator.free",
                shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void hiddenDiagnosticsCommands() throws Exception {
        ActivityController<LoginActivity> login = SafeTestSupport.createSafe("pw", "");
        SafeTestSupport.nextStarted(login.get());
        lockAndReturn(login);
        LoginActivity screen = login.get();

        // The value 3 is stored first so that the reset by the command below can be seen.
        PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putInt("LOADED_GUN_DEFAULTS_FILE_FOR_VERSION", 3).apply();
        // The command still runs as a password attempt and fails, and it also sets the stored
        // defaults version to Integer.MIN_VALUE.
        assertNull("the command is tried as a password too", typeAndOpen(screen, "debugX"));
        assertEquals(Integer.MIN_VALUE, PreferenceManager.getDefaultSharedPreferences(screen)
                .getInt("LOADED_GUN_DEFAULTS_FILE_FOR_VERSION", 0));

        // The argument is in seconds: 30 gives 30 × 1000 = 30000 ms. Without an argument the
        // timeout becomes 5000 ms.
        typeAndOpen(screen, "debugTimeoutX 30");
        assertEquals(30000L, AppLockManager.getTimeoutMillis());
        typeAndOpen(screen, "debugTimeoutX");
        assertEquals(5000L, AppLockManager.getTimeoutMillis());

        typeAndOpen(screen, "debugTestAdX");
        assertTrue(AdSettings.TESTING);
        // The ad flag and the StrictMode policies are static and outlive this test, so they are
        // set back before later tests run in the same process.
        AdSettings.TESTING = false;

        typeAndOpen(screen, "strictModeX");
        assertNotEquals(StrictMode.VmPolicy.LAX, StrictMode.getVmPolicy());
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);

        screen.passwordField.setText("debugCrashX");
        try {
            screen.openSafe();
            fail("debugCrashX crashes on purpose");
        } catch (RuntimeException expected) {
            // The crash command throws a RuntimeException whose message is the command itself.
            assertEquals("debugCrashX", expected.getMessage());
        }
    }
}
