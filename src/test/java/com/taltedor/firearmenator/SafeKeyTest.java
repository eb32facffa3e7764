/*
 * Checks the safe's key rules through AppLockManager, LibraryInitializer and PasswordCodec calls
 * under Robolectric. The derived key must depend on both the password and the gate data file's
 * bytes. The session must read as idle under a zero timeout unless a lock() call is outstanding.
 * The stored fingerprint password must decode only while unchanged and before clear, and an open
 * must fail with no safe or a null password. Tests that touch AppLockManager first call
 * SafeTestSupport.resetLock, because its session lives in statics that outlive one test.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import unnamed.AppLockManager;
import unnamed.BackupUtils;
import unnamed.LibraryInitializer;
import unnamed.PasswordCodec;
import unnamed.SettingsStore;

/**
 * The rules the safe's key flow rests on: the derived key, the idle lock, the fingerprint
 * password's encryption and the open's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeKeyTest {

    @Test
    public void keyFollowsThePasswordAndTheSaltFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        LibraryInitializer keys = LibraryInitializer.getInstance();
        String key = keys.deriveNewKey("a");
        // Equal inputs give equal keys, and changing only the password gives a different key.
        assertEquals(key, keys.deriveNewKey("a"));
        assertNotEquals(key, keys.deriveNewKey("b"));
        assertFalse("a blank password still keys the safe", keys.deriveNewKey("").isEmpty());

        // The salt travels in gate.data: a restored file gives the same key, a new one another.
        File gate = BackupUtils.getGateDataFile(ctx);
        // Keeps the file's bytes so that the very same salt can be written back after the delete.
        byte[] saved = Files.readAllBytes(gate.toPath());
        gate.delete();
        assertNotEquals(key, keys.deriveNewKey("a"));
        Files.write(gate.toPath(), saved);
        assertEquals(key, keys.deriveNewKey("a"));
    }

    @Test
    public void idleTimeoutEndsUnlessAJobHoldsTheSessionOpen() throws Exception {
        // Starts from a cleared holds count and a day-long timeout with fresh activity, so only
        // the zero timeout set next can make the session idle.
        SafeTestSupport.resetLock();
        AppLockManager.setTimeoutSeconds(0);
        assertFalse(AppLockManager.hasRecentActivity());
        AppLockManager.lock();
        assertTrue("a long job holds the session open", AppLockManager.hasRecentActivity());
        // unlock drops the hold that lock took, so the zero timeout decides again.
        AppLockManager.unlock();
        assertFalse(AppLockManager.hasRecentActivity());
    }

    @Test
    public void fingerprintPasswordDecodesOnlyWithItsKey() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PasswordCodec.encodePassword("secret", ctx);
        String stored = SettingsStore.getEncodedPassword(ctx);
        assertEquals("secret", PasswordCodec.decodePassword(stored, ctx));
        // Swapping the first character between 'A' and 'B' changes the text in exactly one place,
        // whatever it starts with.
        String changed = (stored.charAt(0) == 'A' ? "B" : "A") + stored.substring(1);
        assertNull("changed data do not decode", PasswordCodec.decodePassword(changed, ctx));

        PasswordCodec.clear(ctx);
        assertNull("a cleared fingerprint login cannot decode", PasswordCodec.decodePassword(stored, ctx));
    }

    @Test
    public void openIsRefusedWithoutASafeOrAPassword() throws Exception {
        SafeTestSupport.resetLock();
        Context ctx = RuntimeEnvironment.getApplication();
        // With the lock reset and no safe created, the open must fail with exactly this message.
        AppLockManager.OpenResult noSafe = AppLockManager.getInstance().tryOpenDatabase(ctx, "pw");
        assertFalse(noSafe.success);
        assertEquals("No safe found. Create a new safe first.", noSafe.errorMessage);
        assertFalse(AppLockManager.getInstance().tryOpenDatabase(ctx, null).success);
        assertFalse(AppLockManager.getInstance().isSessionValid(ctx));
    }
}
