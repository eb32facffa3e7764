/*
 * Sets up process-wide libraries when the application starts and registers the help text for the
 * free login screen.
 */
package com.taltedor.firearmenator.free;

import android.app.Application;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.AppLockManager;
import unnamed.DatabaseManager;
import unnamed.FingerprintStore;
import unnamed.HelpDialogs;

public class GunSafeFree extends Application {

    public void initLibraries() {
        AppLockManager.setTestMode(true);
        SQLiteDatabase.loadLibs(this); // Load the database libraries.
        FingerprintStore.initialize(this);
        // SQLCipher's native libraries are loaded before the database manager is initialized,
        // since SQLCipher databases cannot be opened until loadLibs has run.
        DatabaseManager.initialize(this);

        // The help text is keyed by the free LoginActivity class, so it is tied to that screen.
        HelpDialogs.registerHelp(LoginActivity.class, ""
                + "Enter the password to enter the safe or import database.\n\n"
                + "Field\n\n"
                + "Enter the Password - Enter the password to unlock the safe. If no password is required leave blank.\n\n\n\n"
                + "Menu Items\n\n"
                + "Show Hint -  Displays the password hint.\n\n"
                + "Display Password - Shows the characters in the password field.\n\n"
                + "Import Database - Allows you to select a database file to import into the app.\n\n"
                + "Import From Drive - Allows you to import a database from your Google Drive.\n\n"
                + "Forgot Password - Passwords are not recoverable, so this option will let you restore from a previously exported version or create a new safe.\n\n"
                + "About GunSafe - Displays the About screen. Use this option to contact us.\n\n"
                + "Help - Displays this.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs once per process before any activity is created, so the
        // libraries are ready for every screen.
        initLibraries();
    }
}
