package unnamed;

import android.preference.PreferenceManager;

import com.taltedor.firearmenator.MainActivity;
import com.taltedor.firearmenator.free.R;

/**
 * One-time setup when the main screen starts.
 */
public class AppSetup {

    public static void init(MainActivity activity) {
        // Writes the defaults of the preferences screen once; settings the user changed stay.
        PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
    }
}
