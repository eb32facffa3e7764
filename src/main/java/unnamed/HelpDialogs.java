/*
 * Builds and shows the app's help dialogs: fixed text for each main-list section and for each
 * activity class, plus one-time introductory dialogs whose shown state lives in a private
 * SharedPreferences file named "helper". A static initializer fills two lookup maps when the class
 * is first used. showHelpDialog looks up the calling activity's class and showHelpForScreen looks
 * up a MainActivity section, and both add an OK button and a button that opens an FAQ page. The
 * maybeShow methods first ask a shouldShow method, which reads a flag and may consult
 * GunRepository, and only then open an introductory dialog. Three boolean keys in that preferences
 * file are the state these methods share: the two mark methods set two of them, and showDrawerHelp
 * sets the third itself.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.taltedor.firearmenator.LocationEditActivity;
import com.taltedor.firearmenator.LoginActivity;
import com.taltedor.firearmenator.MainActivity;
import com.taltedor.firearmenator.NewEditAccessoryActivity;
import com.taltedor.firearmenator.NewEditAmmoActivity;
import com.taltedor.firearmenator.NewEditGunActivity;
import com.taltedor.firearmenator.NewEditRangeSessionActivity;
import com.taltedor.firearmenator.NewEditTargetActivity;
import com.taltedor.firearmenator.NewTargetAnalysisActivity;
import com.taltedor.firearmenator.PermitEditActivity;
import com.taltedor.firearmenator.free.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members and is used without creating an instance; all state is in the two maps
 * below and in the "helper" preferences file.
 */
public class HelpDialogs {
    /**
     * Help text keyed by list section, read only by showHelpForScreen. The static block fills it
     * with seven sections. The map is final, but its contents can still change.
     */
    public static final Map<MainActivity.Section, String> helpByScreen = new HashMap<>();
    /**
     * Help text keyed by the exact runtime class of an activity, read by showHelpDialog. A HashMap
     * compares Class keys by identity, so a subclass of a listed activity finds no text under its
     * parent's key. The static block fills nine entries, and registerHelp can add more.
     */
    public static final Map<Class, String> helpByActivity = new HashMap<>();

    static { // init help content
        // The Gun list text is the only one that lists import from CSV and hiding sold guns, so
        // its menu section is longer than the others.
        helpByScreen.put(MainActivity.Section.Gun, "A list of your guns displays on this form." +
                " Press any item to view/edit the detailed information.  Long press an item to delete it.\n\n" +
                "\nMenu Items\n\n" +
                "Create New - Opens form to create a new gun.\n\n" +
                "Lock - Locks the safe.\n\n" +
                "Sort - Rearranges list. Each time you select this a different sort option will be used.\n\n" +
                "Import from CSV - Imports gun data into the gun list.  This will add new items and update data for existing items where appropriate (for example, if the name and serial number are identical).\n\n" +
                "Export to CSV - Exports the gun list to a file with comma separated values (this format can be read by Microsoft Excel).\n\n" +
                "Hide Sold Guns - Check this option to hide guns marked as sold.\n\n" +
                "View a State's Gun Laws - Allows you to view gun laws for a particular state.\n\n" +
                "Change Password - Allows you to change or disable your password.\n\n" +
                "Help - Opens this.\n\n" +
                "About Gun Safe - Displays information about the app, such as version and licenses.");

        // The Ammunition text adds the barcode scan, the caliber filter with its summary, and the
        // count chart to the common menu entries.
        helpByScreen.put(MainActivity.Section.Ammunition, "A list of your ammunition displays on this form." +
                " Press any item to view/edit the detailed information.  Long press an item to delete or copy it.\n\n" +
                "\nMenu Items\n\n" +
                "Create New - Opens form to create a new ammunition item.\n\n" +
                "Lock - Locks the safe.\n\n" +
                "Sort - Rearranges list. Each time you select this a different sort option will be used.\n\n" +
                "Export to CSV - Exports the ammunition list to a file with comma separated values (this format can be read by Microsoft Excel).\n\n" +
                "Scan Ammo - Allows you to scan the barcode on boxes of ammunition.  You can then add or remove by the box to update your inventory counts.\n\n" +
                "Display Filter/Summary - Check this to display the ammunition filter at the top of the list. The filter summary allows you to display ammunition of a particular caliber.  Also a summary count of the displayed ammunition is shown.\n\n" +
                "View a State's Gun Laws - Allows you to view gun laws for a particular state.\n\n" +
                "Change Password - Allows you to change or disable your password.\n\n" +
                "Ammo Count Chart - Opens a pie chart showing all your ammunition by caliber.\n\n" +
                "Help - Opens this.\n\n" +
                "About Gun Safe - Displays information about the app, such as version and licenses.");

        // The Permit text keeps only the common menu entries: create, lock, sort, export, state
        // laws, password and about.
        helpByScreen.put(MainActivity.Section.Permit, "A list of your permits and memberships displays on this form." +
                " Press any item to view/edit the detailed information.  Long press an item to delete or copy it.\n\n" +
                "\nMenu Items\n\n" +
                "Create New - Opens form to create a new permit/membership item.\n\n" +
                "Lock - Locks the safe.\n\n" +
                "Sort - Rearranges list. Each time you select this a different sort option will be used.\n\n" +
                "Export to CSV - Exports the permit and membership list to a file with comma separated values (this format can be read by Microsoft Excel).\n\n" +
                "View a State's Gun Laws - Allows you to view gun laws for a particular state.\n\n" +
                "Change Password - Allows you to change or disable your password.\n\n" +
                "Help - Opens this.\n\n" +
                "About Gun Safe - Displays information about the app, such as version and licenses.");

        // The RangeSession text opens with a sentence on what range sessions track, then gives the
        // same common menu entries.
        helpByScreen.put(MainActivity.Section.RangeSession, "A list of your range sessions displays on this form." +
                " Use range sessions to keep track of where and when you went shooting and to track your progress, guns used, and ammo fired.  Press any item to view/edit the detailed information.  Long press an item to delete or copy it.\n\n" +
                "\nMenu Items\n\n" +
                "Create New - Opens form to create a new range session item.\n\n" +
                "Lock - Locks the safe.\n\n" +
                "Sort - Rearranges list. Each time you select this a different sort option will be used.\n\n" +
                "Export to CSV - Exports the range session list to a file with comma separated values (this format can be read by Microsoft Excel).\n\n" +
                "View a State's Gun Laws - Allows you to view gun laws for a particular state.\n\n" +
                "Change Password - Allows you to change or disable your password.\n\n" +
                "Help - Opens this.\n\n" +
                "About Gun Safe - Displays information about the app, such as version and licenses.");

        // The Accessory text adds a sentence on the type filter before the menu list.
        helpByScreen.put(MainActivity.Section.Accessory, "A list of your accessories displays on this form." +
                " Press any item to view/edit the detailed information.  Long press an item to delete or copy it.  " +
"Use the filter selection to display only certain type of accessory.\n\n" +
                "\nMenu Items\n\n" +
                "Create New - Opens form to create a new accessory item.\n\n" +
                "Lock - Locks the safe.\n\n" +
                "Sort - Rearranges list. Each time you select this a different sort option will be used.\n\n" +
                "Export to CSV - Exports the accessory list to a file with comma separated values (this format can be read by Microsoft Excel).\n\n" +
                "View a State's Gun Laws - Allows you to view gun laws for a particular state.\n\n" +
                "Change Password - Allows you to change or disable your password.\n\n" +
                "Help - Opens this.\n\n" +
                "About Gun Safe - Displays information about the app, such as version and licenses.");

        // The Location text has no export entry. Instead it lists deleting all items.
        helpByScreen.put(MainActivity.Section.Location, "A list of your managed locations." +
                " Press any item to view/edit the detailed information.  Long press an item to delete or copy it.\n\n" +
                "\nMenu Items\n\n" +
                "Create New - Opens form to create a new location item.\n\n" +
                "Lock - Locks the safe.\n\n" +
                "Sort - Rearranges list. Each time you select this a different sort option will be used.\n\n" +
                "Delete All Items - Removes all the items in th list.\n\n" +
                "View a State's Gun Laws - Allows you to view gun laws for a particular state.\n\n" +
                "Change Password - Allows you to change or disable your password.\n\n" +
                "Help - Opens this.\n\n" +
                "About Gun Safe - Displays information about the app, such as version and licenses.");


        // The Information section is a summary screen, not a list. Its text describes each
        // computed figure first and then gives a shorter menu list with no create, sort or export.
        helpByScreen.put(MainActivity.Section.Information,
                "Various interesting information about your stuff is shown on this form.\n\n" +
                "\nTotal Guns - Shows the total number of guns.\n\n" +
                "Total Gun Cost - Shows the total cost of all the guns.\n\n" +
                "Total Gun Value - Shows the total current value of all the guns.\n\n" +
                "Total Sold Gun Cost - Shows the total cost of all the sold guns.\n\n" +
                "Total Sold Gun Value - Shows the total current value of all the sold guns.\n\n" +
                "Dirtiest Gun - Shows the gun with the oldest Cleaned On date.\n\n" +
                "Newest Gun - Shows the gun with the most recent Acquired On date.\n\n" +
                "Total Rounds - Shows the total number of rounds from all the ammunition.\n\n" +
                "Next Expiring Permits - Displays a list of permits/memberships that will be expiring soonest.\n\n" +
                "Rounds Fired Past Year - Shows the number of rounds fired within the past year.\n\n" +
                "Favorite Gun - Shows the gun used most frequently at the range.\n\n" +
                "Total Accessory Cost - Shows total cost of all your accessories.\n\n" +

                "\nMenu Items\n\n" +
                "Lock - Locks the safe.\n\n" +
                "View a State's Gun Laws - Allows you to view gun laws for a particular state.\n\n" +
                "Change Password - Allows you to change or disable your password.\n\n" +
                "Help - Opens this.\n\n" +
                "About Gun Safe - Displays information about the app, such as version and licenses.");

        // The gun edit form text explains the derived fields (rounds available, dirtiest-gun date,
        // rounds fired updated from range sessions), the menu actions, and image handling.
        helpByActivity.put(NewEditGunActivity.class, "Enter detailed information about your gun on this form.\n\n" +
                "Special Fields\n\n" +
                "Name - This field is optional.  If it is entered it will be used for display purposes. " +
                "Otherwise the gun will be displayed as a combination of other fields.\n\n" +

                "Rounds Available - This shows the number of rounds available for this gun (caliber or gauge).  " +
                "This is calculated from the entered ammunition.\n\n" +

                "Secondary Caliber - If your gun supports an additional caliber, you can enter it here.\n\n" +

                "Last Cleaning Date - This is used to calculate \"Dirtiest Gun\" on the Information section of the app.\n\n" +

                "Rounds Fired - Enter the rounds fired here.  If you reference this gun in the Range Sessions, " +
                "this field will automatically be updated.\n\n" +

                "Related Accessories - This shows the accessories that have been linked to this gun.  " +
                "You can edit the accessory by touching the item.\n\n" +

                "Menu Items\n\n" +
                "Enter NFA Details - This menu item opens a form where you can document the NFA details, including " +
                "a picture of your stamp.\n\n" +
                "Create PDF - This menu item creates a printable PDF form that includes details about your gun and " +
                "the first two pictures.\n\n" +

                "Sell this Gun/View Sales Details - Opens a form to enter/view sales details for this gun.  " +
                "Not available until a gun has been saved at least once.\n\n" +

                "Mark This Gun Unsold - Changes sold status to unsold and removes sales details.\n\n" +
                "Image Management\n\n" +
                "Use the camera icon to add images from your device or take pictures.  " +
                "These pictures appear at the bottom of the form.  " +
                "You can long press on an image and then drag to a different location.  " +
                "The first image is displayed on the list of items.  " +
                "Also, if you long press you can drag to the trash can to delete or to the share symbol to " +
                "share the image (via email, Dropbox, etc).");

        // The ammunition form text states the save rule (caliber and quantity required) and how
        // range sessions can lower the quantity when the related preference is on.
        helpByActivity.put(NewEditAmmoActivity.class, "Enter detailed information about your ammunition on this form." +
                " In order to save you must enter at least a caliber and a quantity.\n\n" +
                "Special Fields\n\n" +
                "Quantity - This is the number of rounds/shells of this particular type of ammunition.  " +
                "The large + and - buttons allow for quickly adding or removing quantities of ammunition." +
                "  Also, if the \"Decrement Ammunition\" preference is enabled, " +
                "and if the ammunition is used during a Range Session, the Quantity will automatically be " +
                "reduced by the number of rounds shot during the Range Session.\n\n" +

                "Reloading Details - This section of data is included for storing reloading details." +
                "  If no reloading information is entered, this section is not expanded into view." +
                "  Touch the label to show/hide the details.\n\n" +

                "Image Management\n\n" +
                "Use the camera icon to add images from your device or take pictures.  " +
                "These pictures appear at the bottom of the form.  " +
                "You can long press on an image and then drag to a different location.  " +
                "The first image is displayed on the list of items.  " +
                "Also, if you long press you can drag to the trash can to delete or to the share symbol to " +
                "share the image (via email, Dropbox, etc).");

        // The permit form text explains that the Type choice changes which fields show, and that
        // the notify option appears only when the notification preference is on.
        helpByActivity.put(PermitEditActivity.class, "Enter detailed information about your various permits and memberships.\n\n" +
                "Special Fields\n\n" +
                "Type - This is the type of entry, such as License/Permit, Range membership, etc.  " +
                "Based on the selection here, the rest of the fields on the form may vary, based on applicability.\n\n" +

                "Expiration Date - This is the date this entry expires.  " +
                "In the Information section of the app, the \"Next Expiring Permits\" are shown.  " +
                "This Expiration Date is used to figure out when the permits/memberships are expiring.\n\n" +

                "Notify (Check Box) - If Preference for receiving notifications is turned on then " +
                "this field will be visible.  " +
                "Select the amount of time before your permit or membership expires that would like to receive " +
                "a notification.\n\n" +

                "State - If a State is entered, then a book icon and/or menu item will be shown that allows you to " +
                "view the state laws of the selected state.\n\n" +
                "Image Management\n\n" +
                "Use the camera icon to add images from your device or take pictures.  " +
                "These pictures appear at the bottom of the form.  " +
                "You can long press on an image and then drag to a different location.  " +
                "The first image is displayed on the list of items.  " +
                "Also, if you long press you can drag to the trash can to delete or to the share symbol to " +
                "share the image (via email, Dropbox, etc).");

        // The accessory form text covers linking to guns. The image-management paragraph is the
        // same wording used in the gun, ammo and permit entries, each kept as its own literal.
        helpByActivity.put(NewEditAccessoryActivity.class, "Enter detailed information about your various accessories.\n\n" +
                "Special Fields\n\n" +
                "Type - Select the type of accessory.  The rest of the fields will be hidden or shown " +
                "depending on whether they apply to this selection.\n\n" +

                "Related Gun(s) - This is where you associate this accessory with a gun.  " +
                "Touch the + to associate this item to a gun.  " +
                "If you link your accessory to a gun, then this accessory will show up on the gun edit view.\n\n" +
                "Image Management\n\n" +
                "Use the camera icon to add images from your device or take pictures.  " +
                "These pictures appear at the bottom of the form.  " +
                "You can long press on an image and then drag to a different location.  " +
                "The first image is displayed on the list of items.  " +
                "Also, if you long press you can drag to the trash can to delete or to the share symbol to " +
                "share the image (via email, Dropbox, etc).");

        // The range session form text centres on the target-photo menu item and its three paths:
        // take a picture, choose one, or skip the photo.
        helpByActivity.put(NewEditRangeSessionActivity.class, "Enter detailed information about the Range Session here," +
                " including the name of the range, date, and other notes. " +
                " Also, all of the targets you entered for this range session appear here in a list too. " +
                " Each target allows you to track the guns you shot, the ammunition you used, and a variety of other useful information.\n\n" +
                "Menu Items\n\n" +
                "[Picture of Target] - This allows you to enter a target for analysis and/or tracking.  You can take a picture, choose a picture, or choose not to include a picture.  " +
                "If you decide to take a picture use the in-app camera to take a photo of your target.  " +
                "If you select a photo from the device, make sure the picture is local to the device as all the various remote formats are not yet supported.  " +
                "If you want to skip the photo and simply enter enter the data choose Skip Photo.\n" +
                "If you chose/took a photo the app will allow you to analyze the target visually prior to entering the target data.  " +
                "If you Skip Photo, you will be taken to a form to enter the target information.");

        // The target entry form text explains how the gun and ammunition choices act on counts
        // through the two preferences.
        helpByActivity.put(NewEditTargetActivity.class, "Enter details about shooting at a particular target.\n\n" +
                "Gun - Select the Gun you used.  If the \"Increment Rounds Fired\" preference is enabled, " +
                "the number of rounds fired for this gun will be incremented by the number of rounds fired.  " +
                "By default the \"Increment Rounds Fired\" preference is turned on. \n\n" +

                "Ammunition Used - Select the ammunition you used.  " +
                "If the \"Decrement Ammunition\" preference is enabled, " +
                "the ammunition count will be reduced by the number of rounds fired.  " +
                "By default the \"Decrement Ammunition\" preference is turned on. \n\n" +

                "Analysis Result - If you analyzed a target photo, and touched the center point," +
                " touched the bullet holes, and selected the Analyze Target menu item, " +
                "then the app will calculate an estimated result for you.\n\n" +

                "Rounds Fired - Enter the number of rounds fired at the target.  " +
                "If you analyzed a photo target, this field will automatically contain the number of rounds fired, " +
                "as indicated by marking the bullet holes.");

        // After concatenation this text is the same as the NewEditTargetActivity entry. They are
        // separate literals, so editing one leaves the other unchanged.
        helpByActivity.put(NewTargetAnalysisActivity.class, "Enter details about shooting at a particular target.\n\n" +
                "Gun - Select the Gun you used.  If the \"Increment Rounds Fired\" preference is enabled, " +
                "the number of rounds fired for this gun will be incremented by the number of rounds fired.  " +
                "By default the \"Increment Rounds Fired\" preference is turned on. \n\n" +

                "Ammunition Used - Select the ammunition you used.  " +
                "If the \"Decrement Ammunition\" preference is enabled, " +
                "the ammunition count will be reduced by the number of rounds fired.  " +
                "By default the \"Decrement Ammunition\" preference is turned on. \n\n" +

                "Analysis Result - If you analyzed a target photo, and touched the center point, touched the bullet holes, " +
                "and selected the Analyze Target menu item, then the app will calculate an estimated result for you.\n\n" +

                "Rounds Fired - Enter the number of rounds fired at the target.  If you analyzed a photo target, " +
                "this field will automatically contain the number of rounds fired, " +
                "as indicated by marking the bullet holes.");

        // The location form text covers containment and the two expandable groups, address and
        // latitude/longitude.
        helpByActivity.put(LocationEditActivity.class, "Enter details about the location.\n\n" +
                "Contained In - Select the location that contains this current location. \n\n" +

                "Name - The name of the location. \n\n" +

                "Description - A detailed description of the location. \n\n" +

                "Show Address - Expands the address fields. Once expanded, " +
                "you can enter in address information, if applicable. \n\n" +
                "Show Lat/Lon - Expands the location fields.  " +
                "Once expanded you can enter the latitude and longitude information. \n\n");

        // The login screen text covers the password field and the menu actions, including the
        // database import options.
        helpByActivity.put(LoginActivity.class, "Enter the password to enter the safe or import database.\n\n" +
                "Field\n\n" +
                "Enter the Password - Enter the password to unlock the safe. If no password is required leave blank.\n\n" +
                "\n\nMenu Items\n\n" +
                "Show Hint - " + " Displays the password hint.\n\n" +
                "Display Password - Shows the characters in the password field.\n\n" +
                "Import Database - Allows you to select a database file to import into the app.\n\n" +
                "Import From Drive - Allows you to import a database from your Google Drive.\n\n" +
                "Forgot Password - Passwords are not recoverable, so this option will let you restore from a previously exported version or create a new safe.\n\n" +
                "About GunSafe - Displays the About screen. Use this option to contact us.\n\n" +
                "Help - Displays this.");
    }

    /**
     * Adds or replaces help text for an activity class. A second call with the same class
     * overwrites the earlier text, including the text from the static block. To be seen, it must
     * run before showHelpDialog is called for that activity.
     */
    public static void registerHelp(Class activityClass, String helpText) {
        helpByActivity.put(activityClass, helpText);
    }

    /**
     * Shows the help dialog for the given activity. Its text comes from helpByActivity under
     * activity.getClass(), the runtime class, so the caller needs no key of its own.
     */
    public static void showHelpDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Help");
        // Get the proper text for the help dialog
        String helpText = helpByActivity.get(activity.getClass());

        // A missing entry and an entry that is empty or only whitespace both fall back to the same
        // generic message. For example, registerHelp(X.class, "  ") still shows the fallback for
        // X.
        if(helpText == null || "".equals(helpText.trim())) {
            helpText = "Help for this form is coming soon.  Feel free to email support@helpdesk.example for help or questions.";
        }

        builder.setMessage(helpText);
        // The handler does nothing on purpose. AlertDialog buttons dismiss the dialog by
        // themselves, so a listener is only needed to make the button appear.
        builder.setNegativeButton("OK", (dialog, which) -> onDismissClick(dialog, which));
        // The activity is captured by the lambda because the click handler gets only the dialog
        // and the button id, and it needs a Context to start the browser intent.
        builder.setNeutralButton("Open FAQs", (dialog, which) -> openFaqLink(activity, dialog, which));
        // show() creates and displays the dialog and returns it. Only then can
        // cancel-on-outside-touch be set on it. A tap outside closes the dialog without running
        // either button handler.
        builder.show().setCanceledOnTouchOutside(true);
    }

    /**
     * Click target for the OK button in showHelpDialog and showDrawerHelp. It is left empty
     * because the dialog closes itself.
     */
    public static void onDismissClick(DialogInterface dialog, int which) {
        // nothing happens
    }

    /**
     * Opens the FAQ page by handing an ACTION_VIEW intent to whatever app handles web links. The
     * dialog and which arguments are not used.
     */
    public static void openFaqLink(Activity activity, DialogInterface dialog, int which) {
        final String url = "https://help.example/faq";
        // If no installed app can handle the intent, startActivity throws
        // ActivityNotFoundException. Nothing here catches it.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(viewIntent);
    }

    /**
     * Introductory dialog for the list screen: a message above an inflated layout. Callers
     * normally reach it through maybeShowInitialHelp, so it appears only while shouldShowHelp is
     * true.
     */
    public static void showInitialHelp(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Inflating with a null parent means the layout's root layout params are ignored. The view
        // is then placed by the dialog through setView.
        View helpView = LayoutInflater.from(activity).inflate(R.layout.initial_help_view, null);

        builder.setMessage("Once you add items they will appear here in a list.\n\nSwipe from the left side or use the button in upper left to open the drawer.\n\nUse the following buttons on the action bar.\n");
        builder.setView(helpView);
        // The flag is stored only when this button is pressed. Closing the dialog by tapping
        // outside or pressing back runs no handler, so shouldShowHelp stays true and the dialog
        // can appear again.
        builder.setNegativeButton("OK, I Got It!", (dialog, which) -> markInitialHelpShown(activity, dialog, which));
        builder.show().setCanceledOnTouchOutside(true);
    }

    /**
     * Adapts the markHelpShown call to the button click listener signature. The dialog and which
     * arguments are unused.
     */
    public static void markInitialHelpShown(Activity activity, DialogInterface dialog, int which) {
        markHelpShown(activity);
    }

    /**
     * Introductory dialog for edit screens, built the same way as showInitialHelp but with the
     * edit layout and message.
     */
    public static void showInitialEditHelp(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Same null-parent inflation as in showInitialHelp. Here the view is
        // initial_help_edit_view.
        View helpView = LayoutInflater.from(activity).inflate(R.layout.initial_help_edit_view, null);

        builder.setMessage("This is where you enter detailed information including photos.\n\nUse the following buttons on the action bar.\n");
        builder.setView(helpView);
        // As in showInitialHelp, only this button stores the edit flag. Cancelling the dialog
        // leaves it unset.
        builder.setNegativeButton("OK, I Got It!", (dialog, which) -> markInitialEditHelpShown(activity, dialog, which));
        builder.show().setCanceledOnTouchOutside(true);
    }

    /**
     * Adapts markEditHelpShown to the click listener signature.
     */
    public static void markInitialEditHelpShown(Activity activity, DialogInterface dialog, int which) {
        markEditHelpShown(activity);
    }

    /**
     * Returns true only when the list help has never been acknowledged and no gun exists yet.
     * Only guns are counted, not other items.
     */
    public static boolean shouldShowHelp(Activity activity) {
        // Preferences file "helper", private mode. The same file and mode must be used by the
        // mark methods, or the flags will not be seen here.
        SharedPreferences sp = activity.getSharedPreferences("helper", Context.MODE_PRIVATE);
        // The flag defaults to false when the key has never been written, so a fresh install
        // starts with bResult true.
        boolean bResult = !sp.getBoolean("initialHelpShown", false);

        // if there are already items, the initial help isn't needed
        try {

            // If a gun already exists, the flag is stored now, so later calls skip the data
            // lookup. getAll() is called twice, and both calls must return the same list for the
            // size test to be meaningful.
            if (bResult && GunRepository.getInstance().getAll() != null && GunRepository.getInstance().getAll().size() > 0) {
                // Stores the flag right away, so the next call returns false from the preference
                // read alone. Because && short-circuits, once the flag is set the repository is
                // never queried again.
                markHelpShown(activity);
                bResult = false;
            }
        } catch (Exception e) {
            // After an exception, bResult keeps the value from the preference read. With the flag
            // unset that is true, so a failing repository still lets the help show.
            Log.e("GunSafe", "Exception occurred during checking for initial help.", e);
        }

        // Worked cases: flag unset and 0 guns gives true; flag unset and 3 guns stores the flag
        // and gives false; flag already true gives false without any repository call.
        return bResult;
    }

    /**
     * Same rule as shouldShowHelp, but for the edit-screen flag. There is no try/catch here, so an
     * exception from GunRepository reaches the caller.
     */
    public static boolean shouldShowEditHelp(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("helper", Context.MODE_PRIVATE);
        // Reads a different key from shouldShowHelp, so the list and edit introductions are
        // tracked independently in the same file.
        boolean bResult = !sp.getBoolean("initialEditHelpShown", false);

        // if there are already items, the initial help isn't needed
        if (bResult && GunRepository.getInstance().getAll() != null && GunRepository.getInstance().getAll().size() > 0) {
            // Marks the edit flag, not the list flag, so existing guns silence only the edit
            // introduction here. Because && short-circuits, later calls skip the repository.
            markEditHelpShown(activity);
            bResult = false;
        }

        // Worked cases: flag unset and no guns gives true; flag unset and any gun stores the flag
        // and gives false; flag set gives false.
        return bResult;
    }

    /**
     * Shows help for a main-list section chosen by the caller, not by the activity class, because
     * one activity hosts several sections.
     */
    public static void showHelpForScreen(final Activity activity, MainActivity.Section s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Help");
        // Get the proper text for the help dialog
        String helpText = helpByScreen.get(s);

        // Unlike showHelpDialog, there is no fallback text. A section without an entry in
        // helpByScreen passes null here.
        builder.setMessage(helpText);
        // Does nothing, as in showHelpDialog. The button click itself closes the dialog.
        builder.setNegativeButton("OK", (dialog, which) -> onDismissEditClick(dialog, which));

        // The activity is captured so the FAQ handler has a Context for startActivity.
        builder.setNeutralButton("Open FAQs", (dialog, which) -> openFaqLinkFromHelp(activity, dialog, which));
        // Outside taps cancel the dialog. Neither button handler runs in that case.
        builder.show().setCanceledOnTouchOutside(true);
    }

    /**
     * Empty click target for the OK button in showHelpForScreen. The dialog dismisses itself after
     * the click.
     */
    public static void onDismissEditClick(DialogInterface dialog, int which) {
        // nothing happens
    }

    /**
     * Same intent and behaviour as openFaqLink. It is the handler used by showHelpForScreen.
     */
    public static void openFaqLinkFromHelp(Activity activity, DialogInterface dialog, int which) {
        final String url = "https://help.example/faq";
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(viewIntent);
    }

    /**
     * Sets the flag that shouldShowEditHelp reads. It is called from the edit dialog's button and
     * from shouldShowEditHelp when guns already exist.
     */
    public static void markEditHelpShown(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("helper", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        // The editor is checked for null before use. If it is null, nothing is stored and the edit
        // help keeps returning true.
        if (spe != null) {
            spe.putBoolean("initialEditHelpShown", true);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background. A shouldShow call right after this, which gets the same cached
            // SharedPreferences object for "helper", already sees true.
            spe.apply();
        }
    }

    /**
     * Sets the flag that shouldShowHelp reads. It is called from the list dialog's button and from
     * shouldShowHelp when guns already exist.
     */
    public static void markHelpShown(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("helper", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        if (spe != null) {
            // Same key that shouldShowHelp reads. A different key or file name here would leave
            // the introduction showing each time.
            spe.putBoolean("initialHelpShown", true);
            spe.apply();
        }
    }

    /**
     * Shown once, the first time the drawer is closed: how to open it again.
     */
    public static void showDrawerHelp(final Activity activity) {
        // Uses the same "helper" file as the other flags, under its own key.
        SharedPreferences sp = activity.getSharedPreferences("helper", Context.MODE_PRIVATE);
        // Once the flag is set, this method returns before building anything, so the dialog
        // appears at most once per stored preferences.
        if (sp.getBoolean("drawerHelpShown", false)) {
            return;
        }
        // Unlike the initial help dialogs, the flag is written before the dialog is shown.
        // Dismissing it any way, even by tapping outside, still counts as shown.
        sp.edit().putBoolean("drawerHelpShown", true).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Help");
        builder.setMessage("Swipe from the left side or use the button in upper left to open the drawer again and switch between lists.");
        builder.setNegativeButton("OK, I Got It!", (dialog, which) -> onDismissClick(dialog, which));
        // The OK button reuses the empty onDismissClick handler. Cancelling by outside touch is
        // allowed, since the flag is already stored.
        builder.show().setCanceledOnTouchOutside(true);
    }

    /**
     * Entry point for list screens: checks the flag and the gun count through shouldShowHelp, then
     * shows the dialog only when both allow it. Exceptions from the repository are swallowed
     * inside the check.
     */
    public static void maybeShowInitialHelp(final Activity activity) {
        if (HelpDialogs.shouldShowHelp(activity)) {
            HelpDialogs.showInitialHelp(activity);
        }
    }

    /**
     * Entry point for edit screens. Any exception from the repository check in shouldShowEditHelp
     * reaches this method's caller, and then no dialog is shown.
     */
    public static void maybeShowEditHelp(final Activity activity) {
        if (HelpDialogs.shouldShowEditHelp(activity)) {
            HelpDialogs.showInitialEditHelp(activity);
        }
    }
}
