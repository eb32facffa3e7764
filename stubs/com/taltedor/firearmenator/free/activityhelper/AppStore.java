/*
 * Stand-in for the app store's answer to "has this user bought the full version of Gun Safe?".
 * This is a stand-in, not a store: no store can be asked here, so it answers unpaid, and the free
 * build's upgrade gate (UpgradeHelper) stays shut.
 */
package com.taltedor.firearmenator.free.activityhelper;

import android.content.Context;

/**
 * Whether the full version has been paid for.
 */
public final class AppStore {

    private AppStore() {
    }

    /**
     * True when the store says the user has paid for the given package: never, here.
     */
    public static boolean hasPaid(Context ctx, String packageName) {
        return false;
    }
}
