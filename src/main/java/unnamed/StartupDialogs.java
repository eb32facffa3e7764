package unnamed;

import com.taltedor.firearmenator.MainActivity;

/**
 * Dialogs shown when the main screen starts.
 */
public class StartupDialogs {

    /**
     * First start with an empty safe: the list help explains the drawer and the action bar.
     */
    public static void showWithHelp(MainActivity activity) {
        HelpDialogs.showInitialHelp(activity);
    }

    /**
     * The help was seen already; there is no other startup dialog.
     */
    public static void showWithoutHelp(MainActivity activity) {
    }
}
