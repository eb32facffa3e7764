package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens a web shopping search for ammunition.
 */
public class AmmoShopLinks {

    public static final String SHOP_SEARCH_URL = "https://www.google.com/search";

    /**
     * Opens the browser on a shopping search for the caliber's ammunition. An empty caliber
     * searches for ammunition in general.
     */
    public static void open(Activity activity, String caliber) {
        String query = (caliber == null || caliber.trim().isEmpty()) ? "ammunition"
                : caliber.trim() + " ammunition";
        Uri uri = Uri.parse(SHOP_SEARCH_URL).buildUpon()
                .appendQueryParameter("tbm", "shop")
                .appendQueryParameter("q", query)
                .build();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "No web browser found.", Toast.LENGTH_LONG).show();
        }
    }
}
