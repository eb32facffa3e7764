/*
 * Robolectric tests drive the gun screens end to end: the main list, the editor, selling, NFA
 * papers, printing and importing from the vault folder. Every test first opens the main screen
 * through SafeTestSupport.openMain, then stores data straight into the shared stores
 * (GunRepository, LocationDatabase, AccessoryStore) and builds activities over them. Results are
 * read back either from those stores or from reopened screens. Within a test the stores keep their
 * contents from step to step. The vault folder is removed after each test, and
 * GunPrinter.pendingPage is the hand-off that printedHtml reads after a print action.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltedor.firearmenator.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import unnamed.Accessory;
import unnamed.AccessoryStore;
import unnamed.AppLockManager;
import unnamed.AttachmentStore;
import unnamed.Firearm;
import unnamed.GunPrinter;
import unnamed.GunRepository;
import unnamed.GunVaultImporter;
import unnamed.LocationDatabase;
import unnamed.LocationItem;
import unnamed.NfaRecord;
import unnamed.NfaRepository;

@RunWith(RobolectricTestRunner.class)
public class GunsTest {

    /** The vault folder outlives a test otherwise, and would prompt on "new gun" in later tests. */
    @After
    public void removeVault() {
        // listFiles returns null when the folder does not exist, so the loop guard checks for null
        // before reading the length.
        File[] files = GunVaultImporter.vaultDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        // File.delete removes only an empty directory, so the files inside are deleted first.
        GunVaultImporter.vaultDir.delete();
    }

    /**
     * Each gun gets a fresh random id and the fixed model "M", and is saved before it is returned,
     * so it is in the repository before any screen opens; callers may change the returned object
     * and save it again.
     */
    private static Firearm gun(String name, String manufacturer, boolean sold) {
        Firearm g = new Firearm();
        g.setId(java.util.UUID.randomUUID().toString());
        g.setName(name);
        g.setManufacturer(manufacturer);
        g.setModel("M");
        g.setSold(sold);
        GunRepository.getInstance().save(g);
        return g;
    }

    /**
     * clear() zeroes the time-of-day fields that getInstance fills from the current time, so equal
     * arguments give equal millis and can be compared with what the date fields stored; month is
     * zero-based as in Calendar.
     */
    private static long day(int year, int month, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, dayOfMonth);
        return cal.getTimeInMillis();
    }

    private static NewEditGunActivity openEditor(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are filled
        // before the test reads them.
        return Robolectric.buildActivity(NewEditGunActivity.class, intent).setup().get();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Work posted by the click, such as a follow-up dialog, runs here before the next
        // assertion looks for it.
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestAlert() {
        // Idling first lets a dialog shown through a posted message appear; the result is null
        // when no dialog has been shown since the last reset, which the check after reopening the
        // known gun relies on.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static RecyclerView layoutList(com.taltedor.firearmenator.free.MainActivity main) {
        // A RecyclerView has no child views until it is measured and laid out, so a fixed 1000 by
        // 2000 pass is forced to give room for every row in these tests.
        RecyclerView list = main.gunFragment.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static String rowText(RecyclerView list, int row, int viewId) {
        // row is a child index of the laid-out list, so this is valid only after layoutList.
        return ((TextView) list.getChildAt(row).findViewById(viewId)).getText().toString();
    }

    /** Gun list: rows, sold graying/hiding, sort, location filter, tap, long press, delete all. */
    @Test
    public void gunList() throws Exception {
        // This first screen is opened before any gun exists; it is used only for its intent when
        // the screen is opened again below.
        com.taltedor.firearmenator.free.MainActivity first = SafeTestSupport.openMain();
        Firearm zulu = gun("Zulu", "Acme", false);
        Firearm alpha = gun("Alpha", "Brno", true);
        // Kilo has an empty manufacturer, Alpha is sold and Zulu is neither, which gives the three
        // row cases checked below.
        Firearm kilo = gun("Kilo", "", false);
        // A search over two columns finds a gun by either of them.
        assertEquals(alpha.getId(), GunRepository.getInstance().search(GunRepository.SortOrder.NAME, "Brno",
                GunRepository.SearchMode.Exact, "name", "manufacturer").get(0).getId());
        LocationItem safe = new LocationItem();
        safe.setId("loc1");
        safe.setName("Safe");
        LocationDatabase.getInstance().saveLocation(safe);
        // Only Zulu and Kilo are linked to loc1 under "guns"; Alpha has no location.
        LocationDatabase.getInstance().addLookup("loc1", zulu.getId(), "guns");
        LocationDatabase.getInstance().addLookup("loc1", kilo.getId(), "guns");
        // The location filter is built with the list, so the main screen is opened again.
        com.taltedor.firearmenator.free.MainActivity main = Robolectric
                .buildActivity(com.taltedor.firearmenator.free.MainActivity.class,
                        new Intent(first.getIntent()).putExtra("FIRST_TIME_MARKER", "FIRST_TIME_MARKER")).setup().get();

        shadowOf(main).clickMenuItem(R.id.action_sort);
        // The dialog item is picked by enum ordinal, so the dialog's item order must follow
        // SortOrder.
        shadowOf(latestAlert()).clickOnItem(GunRepository.SortOrder.NAME.ordinal());
        RecyclerView list = layoutList(main);
        // All three rows show, the sold gun included, because sold guns are hidden only after the
        // menu item further down.
        assertEquals(3, list.getChildCount());
        // By name the order is Alpha, Kilo, Zulu; Alpha's row puts the manufacturer on top and
        // "model name" below, giving "M Alpha".
        assertEquals("Brno", rowText(list, 0, R.id.manufacturer));
        assertEquals("M Alpha", rowText(list, 0, R.id.model));
        // Kilo has no manufacturer, so its name takes the manufacturer slot and the model line
        // holds only "M".
        assertEquals("Kilo", rowText(list, 1, R.id.manufacturer));
        assertEquals("M", rowText(list, 1, R.id.model));
        // The sold gun's model text is drawn at alpha 119, while the unsold gun's text is fully
        // opaque at 255.
        assertEquals(119, Color.alpha(((TextView) list.getChildAt(0).findViewById(R.id.model)).getCurrentTextColor()));
        assertEquals(255, Color.alpha(((TextView) list.getChildAt(1).findViewById(R.id.model)).getCurrentTextColor()));

        // A custom order (here manufacturer, ascending) goes through the same list.
        main.gunFragment.applyCustomSort(java.util.Collections.singletonList(GunRepository.GunField.MANUFACTURER_FIELD),
                java.util.Collections.singletonList(false));
        list = layoutList(main);
        // Kilo comes first because its empty manufacturer sorts before "Acme"; it shows "Kilo" for
        // the reason given above.
        assertEquals("Kilo", rowText(list, 0, R.id.manufacturer));
        assertEquals("Acme", rowText(list, 1, R.id.manufacturer));

        shadowOf(main).clickMenuItem(R.id.action_hide_sold_guns);
        // Hiding sold guns drops Alpha, so three rows become two.
        assertEquals(2, layoutList(main).getChildCount());

        Spinner filter = main.findViewById(R.id.filter_location);
        // The filter summary shows because a location exists when the screen is built.
        assertEquals(View.VISIBLE, main.findViewById(R.id.filter_summary).getVisibility());
        filter.setSelection(1);
        // The spinner's selection listener runs through the looper, so the list is refreshed only
        // after idling.
        ShadowLooper.idleMainLooper();
        list = layoutList(main);
        // Both unsold guns are linked to loc1, so filtering by it keeps both rows.
        assertEquals(2, list.getChildCount());

        // Under the manufacturer order row 0 is Kilo, so the tap must start the editor with Kilo's
        // id as the "ID" extra.
        list.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NewEditGunActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(kilo.getId(), open.getStringExtra("ID"));

        list.getChildAt(0).performLongClick();
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        // After confirming the long-press dialog the repository holds four guns, one more than the
        // three created.
        assertEquals(4, GunRepository.getInstance().getAll().size());

        // Delete all removes only the guns shown: the sold gun and the guns elsewhere stay.
        Firearm elsewhere = gun("Other", "X", false);
        // The gun made just above is not linked to loc1, so the filter keeps it out of the list,
        // and the hidden sold gun is out too.
        shadowOf(main).clickMenuItem(R.id.action_delete_all_items);
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertNull(GunRepository.getInstance().findById(zulu.getId()));
        assertNull(GunRepository.getInstance().findById(kilo.getId()));
        assertNotNull(GunRepository.getInstance().findById(alpha.getId()));
        assertNotNull(GunRepository.getInstance().findById(elsewhere.getId()));
    }

    /** Add a gun from the main screen, fill every field, leave, reopen it, and delete it. */
    @Test
    public void addEditDeleteGun() throws Exception {
        // The vault folder was removed after earlier tests, so "new" opens the editor instead of
        // the import prompt.
        com.taltedor.firearmenator.free.MainActivity main = SafeTestSupport.openMain();
        LocationItem safe = new LocationItem();
        safe.setId("loc1");
        safe.setName("Safe");
        // The location is stored before the editor opens so its spinner offers it next to "None".
        LocationDatabase.getInstance().saveLocation(safe);
        shadowOf(main).clickMenuItem(R.id.action_new);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(NewEditGunActivity.class.getName(), add.getComponent().getClassName());

        ActivityController<NewEditGunActivity> c = Robolectric.buildActivity(NewEditGunActivity.class, add).setup();
        NewEditGunActivity ed = c.get();
        // No explicit save follows; the editor stores these values when it is left.
        ed.setTextById(R.id.name, "Field");
        ed.setTextById(R.id.manufacturer, "Maker");
        ed.setTextById(R.id.model, "X1");
        ed.setTextById(R.id.action, "Bolt");
        ed.setTextById(R.id.type, "Rifle");
        ed.setTextById(R.id.caliber, "308");
        ed.setTextById(R.id.secondary_caliber, "7.62");
        ed.setTextById(R.id.serial_number, "SN123");
        ed.setDateMillis(R.id.date_acquired_id, day(2001, 8, 9));
        ed.setDateMillis(R.id.date_cleaned_id, day(2004, 10, 12));
        ed.setTextById(R.id.cost, "500");
        ed.setTextById(R.id.value, "650");
        ed.setTextById(R.id.finish, "Blued");
        ed.setTextById(R.id.year_of_manufacture_id, "1999");
        ed.setTextById(R.id.country_of_manufacture, "Canada");
        ed.setTextById(R.id.barrel_length, "24.5");
        ((Spinner) ed.findViewById(R.id.inches_cm_id)).setSelection(1);
        ((Spinner) ed.findViewById(R.id.location)).setSelection(1);
        ed.setTextById(R.id.gun_rounds_fired, "120");
        ed.setTextById(R.id.gun_notes, "oiled");
        // The id is created by the editor and read before it is left, because the gun is looked up
        // by it afterwards.
        String id = ed.getItemId();
        // Leaving the editor is what stores the gun; the reopened editor below proves every field
        // was kept.
        c.pause().stop().destroy();

        // This starts the editor as a row tap would, and the started intent is used to build it.
        main.gunFragment.onItemClicked(id);
        NewEditGunActivity back = openEditor(shadowOf(main).getNextStartedActivity());
        assertEquals("Field", back.getTextById(R.id.name));
        assertEquals("Maker", back.getTextById(R.id.manufacturer));
        assertEquals("X1", back.getTextById(R.id.model));
        assertEquals("Bolt", back.getTextById(R.id.action));
        assertEquals("Rifle", back.getTextById(R.id.type));
        assertEquals("308", back.getTextById(R.id.caliber));
        assertEquals("7.62", back.getTextById(R.id.secondary_caliber));
        assertEquals("SN123", back.getTextById(R.id.serial_number));
        // The date fields keep millis, so the same helper call on both sides compares equal.
        assertEquals(day(2001, 8, 9), back.getDateMillis(R.id.date_acquired_id));
        assertEquals(day(2004, 10, 12), back.getDateMillis(R.id.date_cleaned_id));
        assertEquals("500", back.getTextById(R.id.cost));
        assertEquals("650", back.getTextById(R.id.value));
        assertEquals("Blued", back.getTextById(R.id.finish));
        assertEquals("1999", back.getTextById(R.id.year_of_manufacture_id));
        assertEquals("Canada", back.getTextById(R.id.country_of_manufacture));
        assertEquals("24.5", back.getTextById(R.id.barrel_length));
        assertEquals(1, ((Spinner) back.findViewById(R.id.inches_cm_id)).getSelectedItemPosition());
        assertEquals("Safe", ((LocationItem) ((Spinner) back.findViewById(R.id.location)).getSelectedItem()).getName());
        assertEquals("120", back.getTextById(R.id.gun_rounds_fired));
        assertEquals("oiled", back.getTextById(R.id.gun_notes));

        // Deleting through the fragment removes the gun from the repository itself.
        main.gunFragment.deleteItem(id);
        assertNull(GunRepository.getInstance().findById(id));
    }

    /** A new gun: stored values are offered, the model fills in a template, a known serial warns, no location is "None". */
    @Test
    public void newGunSuggestionsTemplateAndSerialWarning() throws Exception {
        SafeTestSupport.openMain();
        // gun() already saved it; the extra fields are saved by the second save below.
        Firearm known = gun("Known", "Maker", false);
        known.setModel("X1");
        known.setAction("Bolt");
        known.setCaliber("308");
        known.setSerialNumber("SN123");
        GunRepository.getInstance().save(known);
        LocationItem safe = new LocationItem();
        safe.setId("loc1");
        safe.setName("Safe");
        LocationDatabase.getInstance().saveLocation(safe);

        // An intent with no "ID" opens the editor for a new gun.
        NewEditGunActivity ed = openEditor(new Intent());
        // With one stored location, a new gun starts with "None" chosen.
        assertEquals("None", ((LocationItem) ((Spinner) ed.findViewById(R.id.location)).getSelectedItem()).getName());
        android.widget.ListAdapter makers = ((AutoCompleteTextView) ed.findViewById(R.id.manufacturer)).getAdapter();
        boolean offered = false;
        // The adapter may hold other values, so the test passes if any item equals the stored
        // manufacturer.
        for (int i = 0; i < makers.getCount(); i++) {
            offered |= "Maker".equals(makers.getItem(i));
        }
        assertTrue("stored manufacturers are offered", offered);
        // Lower-case manufacturer and model still match the stored gun, and its action and caliber
        // are filled in.
        ed.setTextById(R.id.manufacturer, "maker");
        ed.setTextById(R.id.model, "x1");
        assertEquals("Bolt", ed.getTextById(R.id.action));
        assertEquals("308", ed.getTextById(R.id.caliber));

        ed.setTextById(R.id.serial_number, "SN123");
        // Entering an existing serial shows a dialog without any button press.
        AlertDialog warning = latestAlert();
        assertNotNull("one gun with the serial is enough to warn", shadowOf(warning).getItems());
        // The dialog lists one item because one stored gun carries that serial.
        assertEquals(1, shadowOf(warning).getItems().length);

        // The existing gun's own serial is no warning when it is opened.
        ShadowDialog.reset();
        // Both resets clear earlier dialogs, so latestAlert below sees only what the next editor
        // shows.
        ShadowAlertDialog.reset();
        // Opening the known gun loads its own serial; the check passes when no dialog exists or
        // the dialog has no items.
        openEditor(new Intent().putExtra("ID", known.getId()));
        // The first argument is only the failure message, listing the items if a dialog appeared.
        assertTrue(latestAlert() == null || shadowOf(latestAlert()).getItems() == null
                ? "" : java.util.Arrays.toString(shadowOf(latestAlert()).getItems()),
                latestAlert() == null || shadowOf(latestAlert()).getItems() == null);
    }

    /** Accessories linked to the gun show as buttons; the popup opens the accessory. */
    @Test
    public void relatedAccessoryPopup() throws Exception {
        SafeTestSupport.openMain();
        Firearm g = gun("Field", "Maker", false);
        Accessory scope = new Accessory();
        scope.setId("acc1");
        scope.setValue(Accessory.AccessoryField.Name, "Scope");
        // The link is made on the accessory and saved before the editor opens, so the editor
        // builds the button from it.
        scope.addRelatedGun(g.getId());
        AccessoryStore.getInstance().saveAccessory(scope);

        NewEditGunActivity ed = openEditor(new Intent().putExtra("ID", g.getId()));
        LinearLayout related = ed.findViewById(R.id.related_accessories_Layout);
        // One linked accessory gives exactly one button.
        assertEquals(1, related.getChildCount());
        Button button = (Button) related.getChildAt(0);
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the edit item, standing for a tap on that
        // menu entry.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.related_accessory_edit));
        Intent open = shadowOf(ed).getNextStartedActivity();
        assertEquals(NewEditAccessoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("acc1", open.getStringExtra("ID"));
    }

    private static String printedHtml() {
        // A print action must have run first; the page's finished callback clears this field, so
        // read it before that.
        assertNotNull("a page was handed to the printer", GunPrinter.pendingPage);
        // The shadow keeps the HTML last loaded with a base URL, which is the page text sent to
        // the printer.
        return ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(GunPrinter.pendingPage)).getLastLoadDataWithBaseURL().data;
    }

    /** Sell a gun: the parties, price, date and notes are saved, the gun is sold, the bill of sale is made from them. */
    @Test
    public void sellGun() throws Exception {
        SafeTestSupport.openMain();
        Firearm g = gun("Field", "Maker", false);
        g.setValue("450");
        g.setCost("400");
        // The second save stores the value and cost set after gun() saved the gun.
        GunRepository.getInstance().save(g);
        // The controller is kept so the editor can be paused and resumed later in the test.
        ActivityController<NewEditGunActivity> c = Robolectric.buildActivity(NewEditGunActivity.class,
                new Intent().putExtra("ID", g.getId())).setup();
        NewEditGunActivity ed = c.get();
        shadowOf(ed).clickMenuItem(R.id.action_sell);
        Intent sellIntent = shadowOf(ed).getNextStartedActivity();
        assertEquals(SellGunActivity.class.getName(), sellIntent.getComponent().getClassName());

        SellGunActivity sell = Robolectric.buildActivity(SellGunActivity.class, sellIntent).setup().get();
        assertEquals("the current value is offered as price", "450", sell.getTextById(R.id.sold_price));
        sell.setTextById(R.id.seller_name, "Sam");
        sell.setTextById(R.id.seller_id_kind, "Driver's License");
        sell.setTextById(R.id.seller_id_value, "D123");
        sell.setTextById(R.id.buyer_name, "Bob");
        sell.setTextById(R.id.buyer_id_kind, "State ID");
        sell.setTextById(R.id.buyer_id_value, "S999");
        // The offered price of 450 is replaced, so the stored and printed price must be 425.
        sell.setTextById(R.id.sold_price, "425");
        sell.setTextById(R.id.sell_gun_notes, "cash");
        sell.setDateMillis(R.id.date_sold_id, day(2020, 4, 6));
        // Printing the bill of sale from the sell screen finishes it with RESULT_OK.
        shadowOf(sell).clickMenuItem(R.id.action_print_bill_of_sale);
        assertTrue(sell.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(sell).getResultCode());

        // The free build offers the upgrade instead of the bill of sale.
        ShadowAlertDialog.reset();
        // The sell result is passed back to the editor as the system would do; in the free build
        // this raises the upgrade dialog.
        shadowOf(ed).receiveResult(sellIntent, android.app.Activity.RESULT_OK, shadowOf(sell).getResultIntent());
        assertEquals("Upgrade to Gun Safe", shadowOf(latestAlert()).getTitle().toString());
        // The stored gun is read only after the editor is paused.
        c.pause();

        Firearm sold = GunRepository.getInstance().findById(g.getId());
        assertTrue(sold.isSold());
        assertEquals("425", sold.getSoldPrice());
        assertEquals(day(2020, 4, 6), sold.getDateSold());
        assertEquals("cash", sold.getSoldNotes());
        // The buyer is stored apart from the gun, by gun id and role.
        assertEquals("S999", AttachmentStore.loadParty(g.getId(), AttachmentStore.PartyRole.BUYER).getIdValue());
        // A second sell screen from the same intent loads the saved parties and the saved price
        // rather than the current value.
        SellGunActivity again = Robolectric.buildActivity(SellGunActivity.class, sellIntent).setup().get();
        assertEquals("Sam", again.getTextById(R.id.seller_name));
        assertEquals("D123", again.getTextById(R.id.seller_id_value));
        assertEquals("Bob", again.getTextById(R.id.buyer_name));
        assertEquals("425", again.getTextById(R.id.sold_price));

        // The full build makes the bill of sale from the saved sale.
        AppLockManager.setTestMode(false);
        try {
            // Clearing the field lets printedHtml see only the page made by this call.
            GunPrinter.pendingPage = null;
            // The editor was paused above, so it is resumed before the document is made.
            c.resume();
            ed.openGunDocument();
            String html = printedHtml();
            // The HTML must carry the buyer, both id values, the price and the notes that were
            // entered.
            assertTrue(html, html.contains("Bob") && html.contains("S999") && html.contains("D123")
                    && html.contains("425") && html.contains("cash"));
        } finally {
            AppLockManager.setTestMode(true);
        }
    }

    /** NFA papers: the stamp and date save under the gun and load back. */
    @Test
    public void nfaDetails() throws Exception {
        SafeTestSupport.openMain();
        Firearm g = gun("Can", "Maker", false);
        // The NFA screen's intent is kept and used twice: once to edit and once to reopen.
        NewEditGunActivity ed = openEditor(new Intent().putExtra("ID", g.getId()));
        shadowOf(ed).clickMenuItem(R.id.action_edit_nfa_details);
        Intent nfaIntent = shadowOf(ed).getNextStartedActivity();
        assertEquals(NFAActivity.class.getName(), nfaIntent.getComponent().getClassName());

        ActivityController<NFAActivity> c = Robolectric.buildActivity(NFAActivity.class, nfaIntent).setup();
        c.get().setTextById(R.id.stamp_id, "ST-77");
        c.get().setDateMillis(R.id.date_acquired, day(2019, 1, 3));
        // Done confirms the edit.
        shadowOf(c.get()).clickMenuItem(R.id.action_done);
        // Done gives RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        // The screen is torn down before the repository is read.
        c.pause().stop().destroy();

        // The record is looked up by the "guns" table name and the gun's id.
        NfaRecord stored = NfaRepository.getInstance().find("guns", g.getId());
        assertEquals("ST-77", stored.getStampId());
        // A new screen from the same intent loads the stamp and date back into its fields.
        NFAActivity back = Robolectric.buildActivity(NFAActivity.class, nfaIntent).setup().get();
        assertEquals("ST-77", back.getTextById(R.id.stamp_id));
        assertEquals(day(2019, 1, 3), back.getDateMillis(R.id.date_acquired));
    }

    /** Print all guns from the main screen, and one gun from its editor. */
    @Test
    public void printGuns() throws Exception {
        com.taltedor.firearmenator.free.MainActivity main = SafeTestSupport.openMain();
        gun("Field", "Maker", false);
        // One unsold and one sold gun, to show which ones each print covers.
        Firearm sold = gun("Gone", "Maker", true);
        shadowOf(main).clickMenuItem(R.id.action_create_pdf);
        String html = printedHtml();
        // The all-guns print leaves out the sold gun.
        assertTrue(html, html.contains("Field") && !html.contains("Gone"));
        android.webkit.WebView page = GunPrinter.pendingPage;
        // Finishing the page load hands it to the print service, which clears pendingPage.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertNull("the page went to the print service", GunPrinter.pendingPage);

        NewEditGunActivity ed = openEditor(new Intent().putExtra("ID", sold.getId()));
        shadowOf(ed).clickMenuItem(R.id.action_pdf);
        // Printing from the editor includes the gun even though it is sold.
        assertTrue(printedHtml().contains("Gone"));
    }

    private static void write(File file, String text) throws Exception {
        // FileWriter replaces an existing file, which lets the import test rewrite the gun list
        // later.
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /** Import from Gun Vault through the free new-gun prompt: new guns added with photos, duplicates asked, capped at five. */
    @Test
    public void importFromGunVault() throws Exception {
        com.taltedor.firearmenator.free.MainActivity main = SafeTestSupport.openMain();
        // Pistol is stored first so the import meets a gun with the same name.
        Firearm pistol = gun("Pistol", "Maker", false);
        File vault = GunVaultImporter.vaultDir;
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(vault.mkdirs() || vault.isDirectory());
        // The list holds one gun name per line, and each field sits in a file named after the gun;
        // Pistol gets only a caliber.
        write(new File(vault, "GunVaultGunsList"), "Rifle\nPistol\n");
        write(new File(vault, "RifleCaliber"), "308");
        write(new File(vault, "RifleSerial"), "R1");
        write(new File(vault, "PistolCaliber"), "9mm");
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(vault, "Rifle.jpg"))) {
            photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Rifle gets a main and a second image, so two media ids are expected after import.
        java.nio.file.Files.copy(new File(vault, "Rifle.jpg").toPath(), new File(vault, "RifleSecondImage.jpg").toPath());

        shadowOf(main).clickMenuItem(R.id.action_new);
        // With the vault folder present, "new" shows the import prompt instead of starting the
        // editor.
        assertNull("the prompt comes instead of the editor", shadowOf(main).getNextStartedActivity());
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog duplicate = latestAlert();
        // The title names the stored gun whose name the import met.
        assertEquals("Duplicate Gun \"Pistol\"", shadowOf(duplicate).getTitle().toString());
        // After the neutral button there are still two guns and the existing Pistol keeps its id
        // with the imported caliber, so no copy is added.
        press(duplicate, AlertDialog.BUTTON_NEUTRAL);

        Firearm rifle = GunRepository.getInstance().findByName("Rifle");
        assertEquals("308", rifle.getCaliber());
        assertEquals("R1", rifle.getSerialNumber());
        assertEquals(2, com.taltedor.firearmenator.data.MediaManager.getInstance().getMediaIds("guns", rifle.getId()).length);
        assertEquals("9mm", GunRepository.getInstance().findById(pistol.getId()).getCaliber());
        // Two guns are listed: the imported Rifle and the existing Pistol.
        assertEquals(2, main.gunFragment.getItemCount());

        // The free build stops once five guns are stored.
        gun("A", "", false);
        gun("B", "", false);
        // These three bring the stored total to five.
        gun("C", "", false);
        // The list is overwritten with a single new name.
        write(new File(vault, "GunVaultGunsList"), "Shotgun\n");
        // The import is run directly, without the prompt; with five guns stored, Shotgun is not
        // added.
        GunVaultImporter.runImport(main, null);
        assertNull(GunRepository.getInstance().findByName("Shotgun"));
    }
}
