package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import unnamed.AppLockManager;

/**
 * Opens the safe as a person does on a first start: the launcher (free.LoginActivity) shows the
 * create dialog, the password and hint are typed, and the login starts free.MainActivity.
 */
public final class SafeTestSupport {

    private SafeTestSupport() {
    }

    /**
     * AppLockManager keeps its session in statics, which outlive one test's Application; so does
     * FileProvider's cache of the previous test's folders.
     */
    public static void resetLock() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        for (String name : new String[] {"instance", "holds"}) {
            Field f = AppLockManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("holds") ? (Object) 0 : null);
        }
        // Earlier tests' screens leave their idle log-off threads running: a whole run must not
        // reach their timeout.
        AppLockManager.setTimeoutSeconds(24 * 60 * 60);
        AppLockManager.markActive();
    }

    /** Creates a new safe through the login screen's create dialog; returns the login screen. */
    public static ActivityController<com.taltedor.firearmenator.free.LoginActivity> createSafe(String password, String hint)
            throws Exception {
        resetLock();
        ActivityController<com.taltedor.firearmenator.free.LoginActivity> login = Robolectric
                .buildActivity(com.taltedor.firearmenator.free.LoginActivity.class,
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                .setup();
        AlertDialog create = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("the create dialog shows on a first start", create);
        create(create, password, hint);
        return login;
    }

    /** Types the password and hint into a create-safe dialog and presses Create. */
    public static void create(AlertDialog create, String password, String hint) {
        LinearLayout fields = (LinearLayout) shadowOf(create).getView();
        ((EditText) fields.getChildAt(0)).setText(password);
        ((EditText) fields.getChildAt(1)).setText(hint);
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the login's worker thread to start the next activity, and returns its intent. */
    public static Intent nextStarted(android.app.Activity activity) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(25);
        }
        return null;
    }

    /** Creates a safe with a blank password and opens the main screen the login starts. */
    public static com.taltedor.firearmenator.free.MainActivity openMain() throws Exception {
        ActivityController<com.taltedor.firearmenator.free.LoginActivity> login = createSafe("", "");
        Intent main = nextStarted(login.get());
        assertNotNull("the login opens the main screen", main);
        assertEquals(com.taltedor.firearmenator.free.MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(com.taltedor.firearmenator.free.MainActivity.class, main).setup().get();
    }
}
