/*
 * Free edition of the main screen: it adds ads to each section's fragment, logs menu choices and
 * caps new guns, ammunition, range sessions, permits and accessories at five each behind an
 * upgrade offer. When a count has reached the cap, the offer receives a callback that calls the
 * base handler directly, so the limit is not checked again. Other actions, and new items under the
 * cap, fall through to the base handler. onCreate runs optional startup work and then starts ads,
 * and onPause refreshes each fragment's ad and pauses ads.
 */
package com.taltedor.firearmenator.free;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.taltedor.firearmenator.free.activityhelper.TrackCompetitorHelper;
import com.taltedor.firearmenator.free.activityhelper.UpgradeHelper;

import unnamed.AccessoryStore;
import unnamed.AdSettings;
import unnamed.AmmoStore;
import unnamed.GunRepository;
import unnamed.GunVaultImporter;
import unnamed.PermitRepository;
import unnamed.RangeSessionRepository;
import unnamed.StartupTasks;

public class MainActivity extends com.taltedor.firearmenator.MainActivity {

    /**
     * Continuation handed to the upgrade offer; calling super skips this class's limit check, as
     * do the four handlers below.
     */
    private void onNewGunLimitPassed(MenuItem item) {
        super.onOptionsItemSelected(item);
    }

    private void onNewAmmoLimitPassed(MenuItem item) {
        super.onOptionsItemSelected(item);
    }

    private void onNewRangeLimitPassed(MenuItem item) {
        super.onOptionsItemSelected(item);
    }

    private void onNewPermitLimitPassed(MenuItem item) {
        super.onOptionsItemSelected(item);
    }

    private void onNewAccessoryLimitPassed(MenuItem item) {
        super.onOptionsItemSelected(item);
    }

    @Override
    public Fragment getFragmentFor(Section section) {
        // A fragment that is null or has no view yet gets no ad here.
        Fragment fragment = super.getFragmentFor(section);

        if(fragment != null && fragment.getView() != null) {
            LinearLayout adLayout = fragment.getView().findViewById(R.id.adLayout);
            // AD_VIEW_ID is the id refreshAdView uses to find the AdView. Checking it first keeps
            // repeated calls from attaching a second ad.
            if (adLayout != null && adLayout.findViewById(AdSettings.AD_VIEW_ID) == null) {
                AdSettings.attachAd(this, adLayout);
            }
        }

        return fragment;
    }

    @Override
    public void showUpgrade() {
        UpgradeHelper.showUpgradeOffer(this, null);
    }

    /**
     * Create Main Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Only Exception is caught, so a failure in StartupTasks also skips competitor
            // tracking, while the ad setup below still runs.
            StartupTasks.run(this);
            TrackCompetitorHelper.trackCompetitors(this);
        } catch (Exception ex) {
            Log.i("GunSafeFree", "Exception during non required startup items.");
        }

        AdSettings.initAds(this);
    }

    /**
     * Handles options item selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is logged as a crash event and reported as unhandled.
        if(item == null){
            UpgradeHelper.trackAction(this, "app_crash", "null_item_option_item_selected");
            return false;
        }else if(item.getItemId() == R.id.action_new){ // Check limits on items that are contained in lists and functional based on limits.
            if(currentSection == Section.Gun){
                UpgradeHelper.trackAction(this, "option_item_selected", "new_gun");
                // The cap is inclusive: with 4 guns the check fails and a new gun is allowed. With
                // 5, the offer is shown and the base handler is not called now.
                if(GunRepository.getInstance().getAll().size() >= 5){
                    UpgradeHelper.showUpgradeOffer(this, () -> onNewGunLimitPassed(item));
                    return true;
                }else if(isVaultImportAvailable()) {
                    GunVaultImporter.promptImportFromVault(this, gunFragment);
                    UpgradeHelper.trackAction(this, "option_item_selected", "offer_gun_vault_import");
                    return true;
                }
            }else if(currentSection == Section.Ammunition) {
                UpgradeHelper.trackAction(this, "option_item_selected", "new_ammo");
                if(AmmoStore.getInstance().getAll().size() >= 5) {
                    UpgradeHelper.showUpgradeOffer(this, () -> onNewAmmoLimitPassed(item));
                    return true;
                }
            }else if(currentSection == Section.RangeSession) {
                UpgradeHelper.trackAction(this, "option_item_selected", "new_range");
                if(RangeSessionRepository.getInstance().getAll().size() >= 5) {
                    UpgradeHelper.showUpgradeOffer(this, () -> onNewRangeLimitPassed(item));
                    return true;
                }
            }else if(currentSection == Section.Permit) {
                UpgradeHelper.trackAction(this, "option_item_selected", "new_permit");
                // Permits are counted with getCount rather than by the size of a fetched list.
                if(PermitRepository.getInstance().getCount() >= 5) {
                    UpgradeHelper.showUpgradeOffer(this, () -> onNewPermitLimitPassed(item));
                    return true;
                }
            }else if(currentSection == Section.Accessory) {
                UpgradeHelper.trackAction(this, "option_item_selected", "new_accessory");
                if (AccessoryStore.getInstance().getAllAccessories().size() >= 5) {
                    UpgradeHelper.showUpgradeOffer(this, () -> onNewAccessoryLimitPassed(item));
                    return true;
                }
            }
        }else if(item.getItemId() == R.id.action_choose_state_to_view){
            // Only logged; the state-law view itself is handled by the base class below.
            UpgradeHelper.trackAction(this, "option_item_selected", "view_state_laws");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Each section fragment is refreshed; refreshAdView skips a null fragment or one without a
        // view.
        refreshAdView(rangeSessionFragment);
        refreshAdView(ammoFragment);
        refreshAdView(gunFragment);
        refreshAdView(informationFragment);
        refreshAdView(permitFragment);
        refreshAdView(accessoryFragment);
        AdSettings.pause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Refresh the ad view
     */
    public final void refreshAdView(Fragment fragment){
        if(fragment != null && fragment.getView() != null){
            final AdView adView = fragment.getView().findViewById(AdSettings.AD_VIEW_ID);
            // findViewById returns null when a view is absent, and either result goes to refreshAd
            // as found.
            final LinearLayout adLayout = fragment.getView().findViewById(R.id.adLayout);
            AdSettings.refreshAd(adView, adLayout);
        }
    }

    /**
     * Return true if Vault can be imported still.
     */
    public final boolean isVaultImportAvailable() {
        // True only when a vault exists and this install has not already been upgraded from it.
        return GunVaultImporter.vaultExists() && !GunVaultImporter.isUpgradedFromGunVault(this);
    }
}
