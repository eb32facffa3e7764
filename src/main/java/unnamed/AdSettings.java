package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * The free build's banner ads: one AdView (view id 8000) at the foot of each section. The ads
 * service is not part of this build; AdView is a stand-in that shows a placeholder box.
 */
public class AdSettings {

    /** The view id the main screen looks the banner up by. */
    public static final int AD_VIEW_ID = 8000;

    /** Every banner attached so far; pause() pauses them all. */
    public static List<AdView> adViews = new ArrayList<>();

    /** Test ads instead of live ones (the hidden command "debugTestAdX" sets it). */
    public static boolean TESTING = false;

    private static boolean initialized;

    /**
     * Sets the ads up once per process.
     */
    public static synchronized void initAds(Context ctx) {
        if (!initialized) {
            initialized = true;
            Log.i("GunSafeFree", "Ads initialized" + (TESTING ? " in test mode" : ""));
        }
    }

    /**
     * Adds a banner to the layout and loads it.
     */
    public static void attachAd(Activity activity, LinearLayout adLayout) {
        attachAd((Context) activity, adLayout);
    }

    private static void attachAd(Context ctx, LinearLayout adLayout) {
        AdView adView = new AdView(ctx);
        adView.setId(AD_VIEW_ID);
        adView.setText(TESTING ? "Test Ad" : "Ad");
        adLayout.addView(adView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        synchronized (AdSettings.class) {
            adViews.add(adView);
        }
    }

    /**
     * Reloads the banner of a layout, attaching one when it has none yet.
     */
    public static void refreshAd(AdView adView, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        if (adView == null) {
            attachAd(adLayout.getContext(), adLayout);
        } else {
            adView.setText(TESTING ? "Test Ad" : "Ad");
            adView.resume();
        }
    }

    public static synchronized void pause() {
        for (AdView adView : adViews) {
            adView.pause();
        }
    }
}
