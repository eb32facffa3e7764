/*
 * Hosts UtilitiesFragment full screen with the user's text-size style and an up arrow. It closes
 * itself whenever AppLockManager's login check fails on resume. The export is split across two
 * steps: the utilities request a document under code 42, and the picked document comes back to
 * onActivityResult here, which hands its URI to BackupUtils.exportToUri. Each resume that passes
 * the login check also stores DatabaseUtilities as the continue category.
 */
package com.taltedor.firearmenator;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.taltedor.firearmenator.free.R;

import unnamed.AppLockManager;
import unnamed.BackupUtils;
import unnamed.HelpDialogs;
import unnamed.SettingsStore;
import unnamed.UtilitiesFragment;

/**
 * The "Backup Data" screen: hosts the database utilities (UtilitiesFragment). The utilities'
 * "Export database" asks for a document (request 42); the chosen document receives the export.
 */
public class UtilityActivity extends Activity {

    /** Request code of the utilities' export document. */
    public static final int EXPORT_DATABASE_REQUEST = 42;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is applied before super.onCreate and with force set to true, so its text size
        // overrides the theme's before any view is built from that theme.
        getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleResId(), true);
        super.onCreate(savedInstanceState);
        setTitle("Backup Data");

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the fragment itself, and replacing it again
        // would drop the restored one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new UtilitiesFragment()).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The utilities work on the open safe only.
        if (!AppLockManager.getInstance().checkLogin(this)) {
            // The return skips saving the continue category, so a screen that fails the login
            // check is not recorded.
            finish();
            return;
        }
        SettingsStore.saveContinueCategory(this, SettingsStore.ContinueCategory.DatabaseUtilities);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_help, Menu.NONE, "Help");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_help) {
            HelpDialogs.showHelpDialog(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EXPORT_DATABASE_REQUEST) {
            // A cancelled picker, or a result without data or a URI, exports nothing.
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    BackupUtils.exportToUri(this, uri);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
