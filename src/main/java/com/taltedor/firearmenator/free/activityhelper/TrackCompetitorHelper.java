package com.taltedor.firearmenator.free.activityhelper;

import android.app.Activity;

import unnamed.GunVaultImporter;

/**
 * Notes whether another firearm inventory app's data is on the device (Gun Vault's folder). There
 * is no tracking service in this build, so it is only logged.
 */
public class TrackCompetitorHelper {

    public static void trackCompetitors(Activity activity) {
        if (GunVaultImporter.vaultExists()) {
            UpgradeHelper.trackAction(activity, "competitor", "gun_vault");
        }
    }
}
