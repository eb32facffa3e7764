/*
 * Drives the main screen under Robolectric as a user would. It opens a safe, picks sections in the
 * navigation drawer, presses options-menu items and back, and answers the dialogs that appear.
 * Static helpers build the login and main activities, seed the singleton stores with guns,
 * accessories and shot records, and read results back from the fragment manager, the shadowed
 * dialogs, the queue of started intents and the log. Most helpers idle the main looper after
 * acting, so that fragment transactions and posted listeners have run before anything is asserted.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taltedor.firearmenator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import unnamed.Accessory;
import unnamed.AccessoryStore;
import unnamed.AmmoItem;
import unnamed.AmmoStore;
import unnamed.Firearm;
import unnamed.GunColumn;
import unnamed.GunRepository;
import unnamed.GunVaultImporter;
import unnamed.HelpDialogs;
import unnamed.InformationFragment;
import unnamed.PermitRecord;
import unnamed.PermitRepository;
import unnamed.RangeSessionRecord;
import unnamed.RangeSessionRepository;
import unnamed.SettingsStore;
import unnamed.ShotRecord;
import unnamed.SortableList;
import unnamed.TargetManager;
import unnamed.UtilitiesFragment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Returns the fragment now in the content frame. The looper is idled first because a section
     * change commits its fragment transaction asynchronously; without that, the previous section's
     * fragment would still be found.
     */
    static Fragment shown(MainActivity main) {
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Logs in to the safe made by SafeTestSupport.createSafe (blank password) as the launcher does. */
    static ActivityController<com.taltedor.firearmenator.free.MainActivity> login(Intent launch) throws Exception {
        // Runs the launcher's login screen. With the blank-password safe it goes on to start the
        // main screen, and that intent is captured and replayed into a fresh MainActivity.
        ActivityController<com.taltedor.firearmenator.free.LoginActivity> login = Robolectric
                .buildActivity(com.taltedor.firearmenator.free.LoginActivity.class, launch).setup();
        Intent main = SafeTestSupport.nextStarted(login.get());
        assertNotNull("the login opens the main screen", main);
        // Drops anything else the login queued, so it cannot be picked up by a later check on this
        // activity's started intents.
        shadowOf(login.get()).clearNextStartedActivities();
        return Robolectric.buildActivity(com.taltedor.firearmenator.free.MainActivity.class, main).setup();
    }

    /**
     * The intent a home-screen launch sends. Tests add the GO_TO_ACTIVITY and ID extras to it to
     * act like a notification tap.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Simulates a tap on a drawer row, passing the section's ordinal as both position and id. It
     * relies on the row at that position being that section, which drawerShowsEverySection checks.
     */
    static void choose(MainActivity main, MainActivity.Section section) {
        main.drawerList.performItemClick(null, section.ordinal(), section.ordinal());
        ShadowLooper.idleMainLooper();
    }

    /** The main screen's own options menu, prepared as the action bar prepares it. */
    static MenuItem menuItem(MainActivity main, int id) {
        // The PopupMenu only supplies an empty Menu. The activity inflates its items into it and
        // then shows or hides them for the current section, as the action bar would.
        Menu menu = new PopupMenu(main, main.drawerList).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /**
     * Fails if the item is hidden for the current section, so a click can only reach items a user
     * could see. It returns whether the activity handled the selection, after idling so any dialog
     * or activity start it posted has happened.
     */
    static boolean click(MainActivity main, int id) {
        MenuItem item = menuItem(main, id);
        assertTrue("menu item shown", item.isVisible());
        boolean handled = main.onOptionsItemSelected(item);
        ShadowLooper.idleMainLooper();
        return handled;
    }

    /**
     * Saves a new scope under a random id so it never collides with another accessory. Callers
     * that set more fields afterwards must save it again.
     */
    static Accessory accessory() {
        Accessory accessory = new Accessory();
        accessory.setId(UUID.randomUUID().toString());
        accessory.setValue(Accessory.AccessoryField.Type, Accessory.AccessoryType.Scope.name());
        AccessoryStore.getInstance().saveAccessory(accessory);
        return accessory;
    }

    /**
     * Creates and saves a gun under a random id; sold marks it for the hide-sold filter and the
     * delete-all checks.
     */
    static Firearm gun(String name, boolean sold) {
        Firearm gun = new Firearm();
        gun.setId(UUID.randomUUID().toString());
        gun.setName(name);
        gun.setSold(sold);
        GunRepository.getInstance().save(gun);
        return gun;
    }

    @Test
    public void drawerShowsEverySection() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        ListView drawer = main.drawerList;
        MainActivity.Section[] sections = MainActivity.Section.values();
        assertEquals(sections.length, drawer.getAdapter().getCount());
        // The first six sections map, by position, to these list fragment types. Information shows
        // a different fragment type and is checked on its own below.
        Class<?>[] lists = {GunListFragment.class, AmmoListFragment.class, RangeSessionListFragment.class,
                PermitListFragment.class, AccessoryListFragment.class, LocationListFragment.class};
        for (int i = 0; i < lists.length; i++) {
            MainActivity.DrawerItem row = (MainActivity.DrawerItem) drawer.getAdapter().getItem(i);
            // Each row's icon must equal the activity's icon for that section. After the row is
            // chosen, the current title must equal the row's label.
            assertEquals(main.getSectionIcon(sections[i]), row.getIcon());
            choose(main, sections[i]);
            assertTrue(sections[i] + " shows its list", lists[i].isInstance(shown(main)));
            assertEquals(row.getLabel(), main.currentTitle.toString());
        }
        choose(main, MainActivity.Section.Information);
        assertTrue(shown(main) instanceof InformationFragment);

        // the toggle: opening shows the app title, closing the section title and (once) the drawer help
        main.drawerToggle.onDrawerOpened(main.drawerList);
        // Opening the drawer switches the action-bar title to the app title, and closing it
        // restores the section title.
        assertEquals(main.appTitle.toString(), main.getActionBar().getTitle().toString());
        main.drawerToggle.onDrawerClosed(main.drawerList);
        assertEquals(main.currentTitle.toString(), main.getActionBar().getTitle().toString());
        // getLatestAlertDialog returns the newest dialog, so the drawer help must be read right
        // after onDrawerClosed, before anything else raises a dialog.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("open the drawer again"));
    }

    /**
     * Finds a statistic by its label. All TextViews of the page are gathered in layout order, and
     * the text of the view right after the matching label is returned, so each value view must
     * directly follow its label. The loop stops one short of the end because a last view has no
     * value after it; null means no label matched.
     */
    static String statistic(Fragment page, String label) {
        List<View> texts = new ArrayList<>();
        collectTexts(page.getView(), texts);
        for (int i = 0; i < texts.size() - 1; i++) {
            if (label.equals(((TextView) texts.get(i)).getText().toString())) {
                return ((TextView) texts.get(i + 1)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Depth-first walk that appends each TextView in child order. A TextView is not descended
     * into, and views that are neither a TextView nor a ViewGroup are skipped.
     */
    static void collectTexts(View view, List<View> texts) {
        if (view instanceof TextView) {
            texts.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Saves a shot record for the given gun on a fixed range id with the given date and round
     * count. The two false flags go to TargetManager.save as they stand.
     */
    static void target(String gunId, long date, int rounds) {
        ShotRecord target = new ShotRecord();
        target.setId(UUID.randomUUID().toString());
        target.setRangeId("range");
        target.setGun(gunId);
        target.setDate(date);
        target.setRoundsFired(rounds);
        TargetManager.getInstance().save(target, false, false);
    }

    @Test
    public void informationPageShowsTheTotals() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        // Favorite gets a cost of 500 and two records from the last seconds; Other gets no cost
        // and one record about two years back.
        Firearm favorite = gun("Favorite", false);
        favorite.setCost("500");
        GunRepository.getInstance().save(favorite);
        Firearm other = gun("Other", false);
        long now = System.currentTimeMillis();
        target(favorite.getId(), now - 1000L, 50);
        target(favorite.getId(), now - 2000L, 30);
        // 2 × 365 × 24 × 3600 × 1000 ms is two years, so Other's 100 rounds fall outside the past
        // year. Rounds Fired Past Year is then 50 + 30 = 80.
        target(other.getId(), now - 2L * 365 * 24 * 3600 * 1000, 100);
        // The two accessory prices, 12.5 + 7.5, add up to the 20 expected as Total Accessory Cost.
        for (float price : new float[] {12.5f, 7.5f}) {
            Accessory accessory = accessory();
            accessory.setValue(Accessory.AccessoryField.Purchase_Price, price);
            AccessoryStore.getInstance().saveAccessory(accessory);
        }
        choose(main, MainActivity.Section.Information);
        Fragment page = shown(main);
        // Money values are compared through the store's own formatter, so the check holds whatever
        // currency formatting is in effect.
        String money = AmmoStore.getInstance().formatPrice(20f, main);
        // Two guns were saved, so the total is 2. Total Gun Cost is 500 because only Favorite has
        // a cost.
        assertEquals("2", statistic(page, "Total Guns"));
        assertEquals(AmmoStore.getInstance().formatPrice(500f, main), statistic(page, "Total Gun Cost"));
        assertEquals("80", statistic(page, "Rounds Fired Past Year"));
        assertEquals("Favorite", statistic(page, "Favorite Gun"));
        assertEquals(money, statistic(page, "Total Accessory Cost"));
    }

    @Test
    public void drawerOpensUtilitiesAndPreferences() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        // Cleared so that the first intent read afterwards is the one the Utilities row started.
        shadowOf(main).clearNextStartedActivities();
        choose(main, MainActivity.Section.DatabaseUtilities);
        Intent utilities = shadowOf(main).getNextStartedActivity();
        assertEquals(UtilityActivity.class.getName(), utilities.getComponent().getClassName());
        // The intent is replayed into a real activity to check that the activity hosts the
        // utilities fragment in android.R.id.content.
        UtilityActivity utilityActivity = Robolectric.buildActivity(UtilityActivity.class, utilities).setup().get();
        assertTrue(utilityActivity.getFragmentManager().findFragmentById(android.R.id.content) instanceof UtilitiesFragment);

        choose(main, MainActivity.Section.Preferences);
        Intent prefs = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefActivity.class.getName(), prefs.getComponent().getClassName());
        PrefActivity prefActivity = Robolectric.buildActivity(PrefActivity.class, prefs).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) prefActivity.getFragmentManager().findFragmentById(android.R.id.content);
        // Each listed key must exist on the preferences screen. findPreference returns null for a
        // missing key, and the assertion then fails with that key as its message.
        for (String key : new String[] {"text_size_preference", "continue_where_left_off_preference", "currency_preference",
                "image_scale_preference", "image_size_preference", "prompt_for_ammo_price_preference",
                "show_ammo_filter_preference", "use_system_camera_preference", "hide_sold_guns_on_gun_fragment",
                "gray_sold_items", "inactivity_lock", "vibrate_preference", "use_export_reminders_alerts_preference",
                "export_reminder_months", "back_color", "fore_color", "ammo_decremenent_preference",
                "gun_increment_rounds_fired_preference", "bullet_hole_color", "center_color", "grouping_color",
                "permit_notifications_preference"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // the defaults are written at the first start
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(main).getString("export_reminder_months", null));
    }

    @Test
    public void backGoesToThePreviousSectionThenAsksToLock() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        // A fresh main screen starts on the Gun section.
        assertEquals(MainActivity.Section.Gun, main.getCurrentSection());
        choose(main, MainActivity.Section.Ammunition);
        choose(main, MainActivity.Section.Permit);
        // Back steps through the visited sections in reverse order: from Permit to Ammunition,
        // then to Gun.
        main.onBackPressed();
        assertTrue(shown(main) instanceof AmmoListFragment);
        main.onBackPressed();
        assertEquals(MainActivity.Section.Gun, main.getCurrentSection());
        assertTrue(shown(main) instanceof GunListFragment);
        // On the first section there is no earlier section, so back asks to lock the safe instead,
        // and confirming finishes the activity.
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lock the safe?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void newItemOpensTheSectionsEditor() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        // Each section is paired with the editor that its New action must start.
        Object[][] editors = {{MainActivity.Section.Gun, NewEditGunActivity.class},
                {MainActivity.Section.Ammunition, NewEditAmmoActivity.class},
                {MainActivity.Section.RangeSession, NewEditRangeSessionActivity.class},
                {MainActivity.Section.Permit, PermitEditActivity.class},
                {MainActivity.Section.Accessory, NewEditAccessoryActivity.class},
                {MainActivity.Section.Location, LocationEditActivity.class}};
        for (Object[] editor : editors) {
            choose(main, (MainActivity.Section) editor[0]);
            // Cleared after choosing the section, so the only intent queued comes from the New
            // action.
            shadowOf(main).clearNextStartedActivities();
            assertTrue(click(main, R.id.action_new));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) editor[1]).getName(), intent.getComponent().getClassName());
            // For accessories, the editor also receives the type the accessory list is showing, in
            // the ACCESSORY_TYPE extra.
            if (editor[0] == MainActivity.Section.Accessory) {
                assertEquals(main.accessoryFragment.getAccessoryType(), intent.getStringExtra("ACCESSORY_TYPE"));
            }
        }
    }

    @Test
    public void freeBuildOffersTheUpgradeForTheSixthItem() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        // Five of each limited item type are saved, so New in any of those sections would add a
        // sixth.
        for (int i = 0; i < 5; i++) {
            gun("Gun " + i, false);
            AmmoItem ammo = new AmmoItem();
            ammo.setId(UUID.randomUUID().toString());
            AmmoStore.getInstance().save(ammo);
            RangeSessionRecord session = new RangeSessionRecord();
            session.setId(UUID.randomUUID().toString());
            RangeSessionRepository.getInstance().saveSession(session);
            PermitRecord permit = new PermitRecord();
            permit.setId(UUID.randomUUID().toString());
            PermitRepository.getInstance().savePermit(permit);
            accessory();
        }
        for (MainActivity.Section section : new MainActivity.Section[] {MainActivity.Section.Gun, MainActivity.Section.Ammunition,
                MainActivity.Section.RangeSession, MainActivity.Section.Permit, MainActivity.Section.Accessory}) {
            choose(main, section);
            shadowOf(main).clearNextStartedActivities();
            // Reset so that the dialog read afterwards can only be one raised by this click.
            ShadowAlertDialog.reset();
            click(main, R.id.action_new);
            // Instead of an editor start, an upgrade offer dialog is expected.
            assertNull(section + ": no editor", shadowOf(main).getNextStartedActivity());
            assertEquals(section + ": the offer", "Upgrade to Gun Safe",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        // locations have no limit
        choose(main, MainActivity.Section.Location);
        // With locations, the same New click starts an editor even though the other sections are
        // full.
        click(main, R.id.action_new);
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void freeBuildOffersTheGunVaultImportWhenAVaultIsThere() throws Exception {
        // A vault directory holding a guns list file is set up before the main screen is opened,
        // so it exists for everything that follows.
        File vault = GunVaultImporter.vaultDir;
        // mkdirs returns false when the directory already exists, so isDirectory accepts that
        // case.
        assertTrue(vault.mkdirs() || vault.isDirectory());
        try (FileWriter list = new FileWriter(new File(vault, "GunVaultGunsList"))) {
            list.write("Old Rifle\n");
        }
        try {
            // The log is cleared so that tracked only sees events from this test.
            ShadowLog.clear();
            MainActivity main = SafeTestSupport.openMain();
            shadowOf(main).clearNextStartedActivities();
            ShadowAlertDialog.reset();
            // With a vault present, New shows an import offer dialog rather than starting the
            // editor, marks the upgrade as coming from the vault and logs both tracking events.
            click(main, R.id.action_new);
            assertNull(shadowOf(main).getNextStartedActivity());
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(GunVaultImporter.isUpgradedFromGunVault(main));
            assertTrue(tracked("offer_gun_vault_import"));
            assertTrue(tracked("gun_vault"));
        } finally {
            // Runs even if an assertion fails, so the vault cannot affect other tests. The file
            // goes first because deleting a directory only succeeds once it is empty.
            new File(vault, "GunVaultGunsList").delete();
            vault.delete();
        }
    }

    @Test
    public void firstStartShowsTheHelpOnceAndTheRatePromptOnTheTenthStart() throws Exception {
        // Creates a safe with an empty password and hint; the main screen it opens is the first
        // start.
        ActivityController<com.taltedor.firearmenator.free.LoginActivity> create = SafeTestSupport.createSafe("", "");
        Intent mainIntent = SafeTestSupport.nextStarted(create.get());
        ActivityController<com.taltedor.firearmenator.free.MainActivity> first =
                Robolectric.buildActivity(com.taltedor.firearmenator.free.MainActivity.class, mainIntent).setup();
        // The first start shows the help dialog, and its negative button dismisses it.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf((AlertDialog) help).getMessage().toString().startsWith("Once you add items"));
        ((AlertDialog) help).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // the startup tasks set the alarms
        assertFalse(shadowOf((android.app.AlarmManager) first.get().getSystemService(android.content.Context.ALARM_SERVICE))
                .getScheduledAlarms().isEmpty());
        // Fully destroyed so that the next login builds a new main screen, which counts as a new
        // start.
        first.pause().stop().destroy();

        // The start counter is set to 8. The next start is then expected to be the ninth, showing
        // neither dialog, and the one after it the tenth, showing the rate prompt.
        PreferenceManager.getDefaultSharedPreferences(first.get()).edit().putInt("rate_app_starts", 8).apply();
        // Reset so that a dialog left from the first start cannot fail the null check.
        ShadowAlertDialog.reset();
        login(launcher()).pause().stop().destroy();
        assertNull("neither the help nor the rate prompt on the ninth start", ShadowAlertDialog.getLatestAlertDialog());
        login(launcher());
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Gun Safe", shadowOf(rate).getTitle().toString());
    }

    @Test
    public void deleteAllDeletesOnlyWhatTheListShows() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        gun("Sold", true);
        gun("Kept", false);
        // Hiding sold guns first makes the gun list show only Kept.
        click(main, R.id.action_hide_sold_guns);
        assertTrue(SettingsStore.isHideSoldGuns(main));
        ShadowAlertDialog.reset();
        // Delete all, once confirmed, must remove only Kept and leave the hidden sold gun in the
        // repository.
        assertTrue(click(main, R.id.action_delete_all_items));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, GunRepository.getInstance().getAll().size());
        assertEquals("Sold", GunRepository.getInstance().getAll().get(0).getName());
    }

    @Test
    public void continuesWhereLeftOff() throws Exception {
        ActivityController<com.taltedor.firearmenator.free.LoginActivity> create = SafeTestSupport.createSafe("", "");
        // The first main screen after creating the safe is left on Range Session and destroyed;
        // the next login must reopen that section.
        ActivityController<com.taltedor.firearmenator.free.MainActivity> first = Robolectric
                .buildActivity(com.taltedor.firearmenator.free.MainActivity.class, SafeTestSupport.nextStarted(create.get())).setup();
        choose(first.get(), MainActivity.Section.RangeSession);
        first.pause().stop().destroy();
        ActivityController<com.taltedor.firearmenator.free.MainActivity> second = login(launcher());
        assertEquals(MainActivity.Section.RangeSession, second.get().getCurrentSection());
        assertTrue(shown(second.get()) instanceof RangeSessionListFragment);

        // an accessory opened in its editor comes back in the accessory editor
        Accessory accessory = accessory();
        choose(second.get(), MainActivity.Section.Accessory);
        // Main is paused before the editor starts, in the order Android uses when one activity
        // opens another. The editor is then paused and stopped but not destroyed, so it is still
        // open when the app goes away.
        second.pause();
        Intent edit = new Intent(second.get(), NewEditAccessoryActivity.class).putExtra("ID", accessory.getId());
        Robolectric.buildActivity(NewEditAccessoryActivity.class, edit).setup().pause().stop();
        second.stop().destroy();
        ActivityController<com.taltedor.firearmenator.free.MainActivity> third = login(launcher());
        // The third start relaunches the accessory editor with the same ID extra, on top of a main
        // screen set to the Accessory section.
        Intent next = shadowOf(third.get()).getNextStartedActivity();
        assertEquals(NewEditAccessoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(accessory.getId(), next.getStringExtra("ID"));
        assertEquals(MainActivity.Section.Accessory, third.get().getCurrentSection());
    }

    @Test
    public void hideSoldGunsFilterSummaryAndHelp() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        gun("Sold", true);
        gun("Kept", false);
        click(main, R.id.action_hide_sold_guns);
        GunListFragment guns = (GunListFragment) shown(main);
        // The list is refreshed after the menu toggle so that the adapter applies the filter,
        // leaving only Kept.
        guns.notifyDataChanged();
        assertEquals(1, guns.recyclerView.getAdapter().getItemCount());

        choose(main, MainActivity.Section.Ammunition);
        // The filter-summary item flips the stored setting, whatever it was, and the summary view
        // follows it. For example, false before becomes true and VISIBLE.
        boolean before = SettingsStore.isShowAmmoFilter(main);
        click(main, R.id.action_show_filter_summary);
        assertEquals(!before, SettingsStore.isShowAmmoFilter(main));
        assertEquals(before ? View.GONE : View.VISIBLE, shown(main).getView().findViewById(R.id.filter_summary).getVisibility());

        // Help shows the text registered for the current section in HelpDialogs.helpByScreen.
        click(main, R.id.menu_help);
        assertEquals(HelpDialogs.helpByScreen.get(MainActivity.Section.Ammunition),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void viewsAStatesGunLaws() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        ShadowLog.clear();
        click(main, R.id.action_choose_state_to_view);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Index 4 of the state chooser must open the California gun-law page with ACTION_VIEW and
        // log a view_state_laws event.
        shadowOf(chooser).clickOnItem(4);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://en.wikipedia.org/wiki/Gun_laws_in_California", view.getDataString());
        assertTrue(tracked("view_state_laws"));
    }

    /**
     * Reports whether any log line under this tag starts with "Track: " and ends with the action
     * name. Because only the end is matched, a line ending in offer_gun_vault would also satisfy
     * gun_vault.
     */
    static boolean tracked(String action) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GunSafeFree")) {
            if (item.msg.startsWith("Track: ") && item.msg.endsWith(action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void freeBuildShowsOneAdPerListAndLogsUsage() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        for (MainActivity.Section section : new MainActivity.Section[] {MainActivity.Section.Gun, MainActivity.Section.Ammunition,
                MainActivity.Section.RangeSession, MainActivity.Section.Permit, MainActivity.Section.Accessory,
                MainActivity.Section.Location, MainActivity.Section.Information}) {
            choose(main, section);
            // getFragmentFor is called again after the section is chosen, and the ad container
            // must still hold exactly one child, with id 8000.
            main.getFragmentFor(section);
            LinearLayout ads = shown(main).getView().findViewById(R.id.adLayout);
            assertEquals(section + " has one ad", 1, ads.getChildCount());
            assertEquals(8000, ads.getChildAt(0).getId());
        }
        // The log is cleared between leaving Gun and returning to it, so the new_gun event found
        // can only come from this New click.
        choose(main, MainActivity.Section.Location);
        ShadowLog.clear();
        choose(main, MainActivity.Section.Gun);
        click(main, R.id.action_new);
        assertTrue(tracked("new_gun"));
    }

    @Test
    public void notificationsOpenThePermitOrTheUtilities() throws Exception {
        // a password safe: the notification's login opens the main screen at once while the session is valid
        SafeTestSupport.nextStarted(SafeTestSupport.createSafe("secret", "hint").get());
        // A saved permit whose id goes into the ID extra, alongside GO_TO_ACTIVITY set to PERMIT.
        PermitRecord permit = new PermitRecord();
        permit.setId(UUID.randomUUID().toString());
        PermitRepository.getInstance().savePermit(permit);
        MainActivity main = login(launcher().putExtra("GO_TO_ACTIVITY", "PERMIT").putExtra("ID", permit.getId())).get();
        // The main screen forwards straight to the permit editor for that id.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PermitEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(permit.getId(), next.getStringExtra("ID"));

        // GO_TO_ACTIVITY set to DATABASE_EXPORT opens the utilities screen instead.
        main = login(launcher().putExtra("GO_TO_ACTIVITY", "DATABASE_EXPORT")).get();
        assertEquals(UtilityActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
