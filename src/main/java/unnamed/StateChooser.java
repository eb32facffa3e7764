package unnamed;

import android.app.Activity;

/**
 * Menu "View a State's Gun Laws" of the main screen.
 */
public class StateChooser {

    public static void show(Activity activity) {
        StateLaws.chooseState(activity);
    }
}
