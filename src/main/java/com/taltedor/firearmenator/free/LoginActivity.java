/*
 * Free-edition login screen. On unlock it forwards a requested destination to the free
 * MainActivity, and it turns the Drive import and file import actions into upgrade offers.
 */
package com.taltedor.firearmenator.free;

import android.content.Intent;
import android.os.Bundle;

import com.taltedor.firearmenator.free.activityhelper.UpgradeHelper;

public class LoginActivity extends com.taltedor.firearmenator.LoginActivity {
    public static final int DEFAULT_MODE = 0;


    @Override
    public void openMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        // The marker extra is added on every launch of the main screen.
        mainIntent.putExtra("FIRST_TIME_MARKER", "FIRST_TIME_MARKER");
        // Only PERMIT (with its ID) and DATABASE_EXPORT, matched ignoring case, are passed on; any
        // other GO_TO_ACTIVITY value is dropped.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("GO_TO_ACTIVITY")){
            String requestedActivity = getIntent().getExtras().getString("GO_TO_ACTIVITY");


            if("PERMIT".equalsIgnoreCase(requestedActivity)){
                mainIntent.putExtra("ID", getIntent().getExtras().getString("ID"));
                mainIntent.putExtra("GO_TO_ACTIVITY", "PERMIT");
            } else if("DATABASE_EXPORT".equalsIgnoreCase(getIntent().getExtras().getString("GO_TO_ACTIVITY"))){
                mainIntent.putExtra("GO_TO_ACTIVITY", "DATABASE_EXPORT");
            }
            // Removing the extra keeps a later call on the same intent from redirecting again.
            getIntent().removeExtra("GO_TO_ACTIVITY");
        }
        // fingerprintEnabled is inherited from the base login activity.
        if(fingerprintEnabled) {
            mainIntent.putExtra("ENABLE_FINGERPRINT", "ENABLE_FINGERPRINT");
        }
        startActivity(mainIntent);
    }

    @Override
    public void openDriveImport() {
        UpgradeHelper.showUpgradeOffer(this, null); // This is disabled in the Free version.
    }

    @Override
    public void openImportActivity() {
        UpgradeHelper.showUpgradeOffer(this, null); // This is disabled in the Free version.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
