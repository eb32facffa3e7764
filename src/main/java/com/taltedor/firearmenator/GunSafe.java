/*
 * Application subclass that, at process start, loads the SQLCipher native libraries and then
 * initializes the library and database helpers, in that order.
 */
package com.taltedor.firearmenator;

import android.app.Application;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.DatabaseHelper;
import unnamed.LibraryInitializer;

public class GunSafe extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		initLibraries();
	}

	public void initLibraries() {
		// Initialize database encryption library
		SQLiteDatabase.loadLibs(this);
		LibraryInitializer.initialize(this);
		DatabaseHelper.initialize(this);
	}

}
