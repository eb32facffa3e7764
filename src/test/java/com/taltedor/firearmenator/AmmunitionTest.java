/*
 * Robolectric tests of the ammunition list, its editor, the Update Ammunition dialog, the barcode
 * scan flow and the shop link. Each test opens the main screen through SafeTestSupport.openMain
 * and then saves fixtures into the AmmoStore singleton with ammo, which AmmoChartsTest also uses.
 * openAmmo shows the Ammunition section and lays its list out at phone size so rows bind; editor
 * builds NewEditAmmoActivity from an intent; latestDialog idles the looper before taking the
 * newest dialog; fillUpdate writes into the update dialog's fields by their child index. Totals
 * asserted below come from each fixture's count times its cost per round.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.taltedor.firearmenator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AmmoItem;
import unnamed.AmmoStore;
import unnamed.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class AmmunitionTest {

    /**
     * Every fixture counts by 50; the id is the key that findById, the edit intent's ID extra and
     * the sort assertions use.
     */
    static AmmoItem ammo(String id, String caliber, int count, float costPerRound) {
        AmmoItem item = new AmmoItem();
        item.setId(id);
        item.setCaliber(caliber);
        item.setCount(count);
        item.setCountBy(50);
        item.setCostPerRound(costPerRound);
        AmmoStore.getInstance().save(item);
        return item;
    }

    /** Shows the main screen's Ammunition section and returns its list. */
    static AmmoListFragment openAmmo(MainActivity main) {
        main.selectSection(MainActivity.Section.Ammunition);
        // Idling runs the pending section switch, so ammoFragment and its recycler view exist
        // before they are laid out.
        ShadowLooper.idleMainLooper();
        layout(main.ammoFragment.recyclerView);
        return main.ammoFragment;
    }

    /** Lays a view out at phone size, so a RecyclerView binds its rows. */
    static void layout(View view) {
        // Measuring exactly at 1080 by 1920 and laying out gives the RecyclerView a size, so it
        // creates and binds rows; without this, getChildAt(0) below has nothing to return.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    static ActivityController<NewEditAmmoActivity> editor(Intent intent) {
        return Robolectric.buildActivity(NewEditAmmoActivity.class, intent).setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void setText(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    static void setPromptForPrice(Activity activity, boolean on) {
        // commit writes synchronously, so the setting is in place before the next editor action
        // reads preferences.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("prompt_for_ammo_price_preference", on).commit();
    }

    static AlertDialog latestDialog() {
        // Idling first lets posted work that shows a dialog run before the newest dialog is taken.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void listFiltersByCaliberWithTotalsSortsAndOpensTheEditor() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        ammo("a", "9mm", 50, 0.30f);
        ammo("b", "9MM ", 20, 0.25f);
        ammo("c", ".45 ACP", 100, 0.50f);
        AmmoListFragment list = openAmmo(main);
        View view = list.getView();
        RecyclerView rows = list.recyclerView;
        assertEquals(3, rows.getAdapter().getItemCount());
        // 50 + 20 + 100 = 170 rounds, and 50 × 0.30 + 20 × 0.25 + 100 × 0.50 = 15 + 5 + 50 = 70 in
        // cost.
        assertEquals("170", ((EditText) view.findViewById(R.id.total_rounds)).getText().toString());
        assertEquals(AmmoStore.getInstance().formatPrice(70f, main),
                ((EditText) view.findViewById(R.id.total_cost)).getText().toString());

        // Spellings that differ only in case or spaces are one caliber in the filter and its totals.
        Spinner calibers = view.findViewById(R.id.filter_caliber);
        // Three entries with only two calibers once the spellings merge; index 2 is the 9mm entry,
        // as the next assertions show.
        assertEquals(3, calibers.getCount());
        calibers.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertTrue(AmmoStore.sameCaliber("9mm", list.caliberFilter));
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("70", ((EditText) view.findViewById(R.id.total_rounds)).getText().toString());
        // 15 + 5 = 20, the cost of the two 9mm items alone.
        assertEquals(AmmoStore.getInstance().formatPrice(20f, main),
                ((EditText) view.findViewById(R.id.total_cost)).getText().toString());

        // Hiding the filter summary while the caliber is saved shows every caliber again.
        SettingsStore.setAmmoFilterCaliber(main, list.caliberFilter);
        assertTrue(MainScreenTest.click(main, R.id.action_show_filter_summary));
        assertNull(list.caliberFilter);
        assertEquals(3, rows.getAdapter().getItemCount());
        MainScreenTest.click(main, R.id.action_show_filter_summary);

        calibers.setSelection(0);
        ShadowLooper.idleMainLooper();
        // Index 0 shows every caliber again; ascending count gives b (20), a (50), c (100), and
        // descending reverses it, with a layout after each sort so the rows rebind.
        list.setSort(AmmoStore.Sort.COUNT, false);
        layout(rows);
        assertEquals(java.util.Arrays.asList("b", "a", "c"), list.ammoIds);
        list.setSort(AmmoStore.Sort.COUNT, true);
        layout(rows);
        assertEquals(java.util.Arrays.asList("c", "a", "b"), list.ammoIds);

        layout(rows);
        // After the descending sort the first row is c, so its click must open the editor with ID
        // c.
        rows.getChildAt(0).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(NewEditAmmoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("c", edit.getStringExtra("ID"));
    }

    @Test
    public void editorSavesEveryFieldAndLoadsItBack() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        ActivityController<NewEditAmmoActivity> controller = editor(intent);
        NewEditAmmoActivity activity = controller.get();
        // The new editor already has an id before anything is saved, which is how the stored item
        // is found afterwards.
        String id = activity.getItemId();
        int[] fields = {R.id.ammo_caliber, R.id.ammo_manufacturer, R.id.ammo_model, R.id.ammo_bullet_type,
                R.id.ammo_weight, R.id.ammo_upc, R.id.ammo_notes, R.id.ammo_powder_manufacturer,
                R.id.ammo_powder_model, R.id.ammo_primer_manufacturer, R.id.ammo_primer_type,
                R.id.ammo_bullet_diameter, R.id.ammo_trim_length, R.id.ammo_cartridge_length,
                R.id.ammo_charge_weight};
        String[] values = {"9mm", "Federal", "HST", "JHP", "124", "0123456789", "carry", "Hodgdon",
                "Titegroup", "CCI", "Small Pistol", "0.355", "0.750", "1.150", "4.2"};
        for (int i = 0; i < fields.length; i++) {
            setText(activity, fields[i], values[i]);
        }
        setText(activity, R.id.cost_per_round, "0.45");
        setText(activity, R.id.count, "200");
        // The total updates from the text fields alone: 200 × 0.45 = 90.
        assertEquals(AmmoStore.getInstance().formatPrice(90f, activity), text(activity, R.id.total_cost));
        ((Spinner) activity.findViewById(R.id.ammo_increment_size)).setSelection(2);
        // The saved values are checked only after pause, stop and destroy, so the editor must
        // write the item during that teardown.
        controller.pause().stop().destroy();

        AmmoItem saved = AmmoStore.getInstance().findById(id);
        assertEquals(200, saved.getCount());
        assertEquals(10, saved.getCountBy());
        assertEquals(0.45f, saved.getCostPerRound(), 0.0001f);

        NewEditAmmoActivity again = editor(new Intent(main, NewEditAmmoActivity.class).putExtra("ID", id)).get();
        for (int i = 0; i < fields.length; i++) {
            assertEquals(values[i], text(again, fields[i]));
        }
        assertEquals("200", text(again, R.id.count));
        assertEquals("10", ((Spinner) again.findViewById(R.id.ammo_increment_size)).getSelectedItem());
        assertEquals(AmmoStore.getInstance().formatPrice(90f, again), text(again, R.id.total_cost));
        // The reload section is expected to be shown once its fields hold values.
        assertEquals(View.VISIBLE, again.findViewById(R.id.reload_details).getVisibility());

        // Delete from the list's long-press dialog.
        AmmoListFragment list = openAmmo(main);
        assertEquals(1, list.recyclerView.getAdapter().getItemCount());
        // deleteItem is called directly instead of through the long-press dialog's button.
        list.deleteItem(id);
        assertNull(AmmoStore.getInstance().findById(id));
    }

    /** Where the locale writes decimal commas, the stored cost still reads back: the total follows the count. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void costReadsBackInACommaLocale() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        ammo("a", "9mm", 100, 0.25f);
        NewEditAmmoActivity activity = editor(new Intent(main, NewEditAmmoActivity.class).putExtra("ID", "a")).get();
        setText(activity, R.id.count, "200");
        // The 0.25 stored earlier must read back as a number despite German formatting: 200 × 0.25
        // = 50.
        assertEquals(AmmoStore.getInstance().formatPrice(50f, activity), text(activity, R.id.total_cost));
    }

    static EditText field(AlertDialog dialog, int index) {
        // The dialog's view is a LinearLayout searched by child index; the tests use 1 for the
        // caliber, 3 for boxes, 5 for rounds per box and 7 for the box price.
        return (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(index);
    }

    /** Fills the "Update Ammunition" dialog: boxes, quantity per box and, when asked, the box price. */
    static AlertDialog fillUpdate(String boxes, String perBox, String price) {
        AlertDialog dialog = latestDialog();
        assertEquals("Update Ammunition", shadowOf(dialog).getTitle().toString());
        field(dialog, 3).setText(boxes);
        field(dialog, 5).setText(perBox);
        if (price != null) {
            field(dialog, 7).setText(price);
        }
        return dialog;
    }

    @Test
    public void addBoxesAndCountStepsChangeTheCount() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        ammo("a", "9mm", 100, 0.20f);
        NewEditAmmoActivity activity = editor(new Intent(main, NewEditAmmoActivity.class).putExtra("ID", "a")).get();

        // The price prompt is on by default: Add waits for a box price, stored per round.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_ammo));
        AlertDialog add = fillUpdate("2", "24", null);
        // With the prompt on, the positive button stays disabled until a price is entered.
        assertFalse(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        field(add, 7).setText("12");
        assertTrue(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AmmoItem item = AmmoStore.getInstance().findById("a");
        // 100 + 2 × 24 = 148 rounds.
        assertEquals(148, item.getCount());
        // The box price 12 over 24 rounds is 0.50 per round, averaged by count: (20 + 24) / 148 ≈
        // 0.2973.
        assertEquals((100 * 0.20f + 48 * 0.50f) / 148, item.getCostPerRound(), 0.0001f);
        assertEquals("148", text(activity, R.id.count));
        // The step size follows the dialog's rounds per box.
        assertEquals("24", ((Spinner) activity.findViewById(R.id.ammo_increment_size)).getSelectedItem());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_ammo));
        // The negative button removes rounds: 148 − 24 = 124.
        fillUpdate("1", "24", null).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(124, AmmoStore.getInstance().findById("a").getCount());

        // A price with no rounds per box leaves the cost per round a number (the form holds cents).
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_ammo));
        // One box of zero rounds adds nothing, and the 10 price must not turn the cost into a
        // non-number.
        fillUpdate("1", "0", "10").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // 0.30 is the earlier 0.2973 at two decimals, as it sits in the cost field.
        assertEquals(0.30f, AmmoStore.getInstance().findById("a").getCostPerRound(), 0.0001f);

        // Without the price prompt, the step buttons count by the chosen size; "Custom" asks for it.
        setPromptForPrice(activity, false);
        Spinner steps = activity.findViewById(R.id.ammo_increment_size);
        // Choosing Custom by its position in the step options opens the size dialog read below.
        steps.setSelection(java.util.Arrays.asList(AmmoStore.getInstance().getCountByOptions()).indexOf("Custom"));
        AlertDialog custom = latestDialog();
        ((EditText) shadowOf(custom).getView()).setText("7");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("7", steps.getSelectedItem());
        activity.incrementCount(null);
        activity.incrementCount(null);
        activity.decrementCount(null);
        // 124 + 7 + 7 − 7 = 131.
        assertEquals("131", text(activity, R.id.count));
        // saveData stores the custom step of 7 with the item.
        activity.saveData();
        assertEquals(7, AmmoStore.getInstance().findById("a").getCountBy());
    }

    @Test
    public void scanFindsTheAmmunitionOrOffersToAddIt() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        ammo("a", "9mm", 100, 0f);
        AmmoListFragment list = openAmmo(main);
        // Clearing earlier intents leaves the scanner's intent as the next one assertScanStarted
        // reads.
        shadowOf(main).clearNextStartedActivities();
        // Granting the camera lets the scan start without a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // The first scan shows the trust warning; ticking "Don't ask again" skips it later.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan_ammo));
        AlertDialog warning = latestDialog();
        ((CheckBox) shadowOf(warning).getView().findViewById(R.id.checkbox)).setChecked(true);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertScanStarted(main);

        // An unknown UPC is linked to the chosen ammunition, whose update dialog opens.
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "0123"));
        AlertDialog chooser = latestDialog();
        assertEquals("Choose Ammunition", shadowOf(chooser).getTitle().toString());
        // Item 0 is a, the only stored item; the negative button then removes one box of 20: 100 −
        // 20 = 80, shown in the list's total.
        shadowOf(chooser).clickOnItem(0);
        fillUpdate("1", "20", null).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("a", AmmoStore.getInstance().findByUpc("0123").getId());
        assertEquals(80, AmmoStore.getInstance().findById("a").getCount());
        assertEquals("80", ((EditText) list.getView().findViewById(R.id.total_rounds)).getText().toString());

        // The known UPC goes straight to its update dialog, without the warning.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan_ammo));
        assertScanStarted(main);
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "0123"));
        AlertDialog update = fillUpdate("1", "20", null);
        // The update dialog shows the found item's caliber in child 1.
        assertEquals("9mm", field(update, 1).getText().toString());
        update.dismiss();

        // Another unknown UPC can start a new ammunition item that carries it.
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "999"));
        // Accepting the offer for an unknown code starts the editor for a result with request code
        // 3, carrying the code as its UPC.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, create.requestCode);
        NewEditAmmoActivity activity = editor(create.intent).get();
        assertEquals("999", text(activity, R.id.ammo_upc));

        // The editor's scan button puts the scanned UPC on the item.
        activity.associateUPC(null);
        assertScanStarted(activity);
        // The editor reads the same scanner result format as the main screen.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "555"));
        assertEquals("555", text(activity, R.id.ammo_upc));
    }

    static void assertScanStarted(Activity activity) {
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the scanner starts", scan);
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // The scan must open the embedded capture activity with the integrator's request code.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
    }

    @Test
    public void shopLinkOpensTheBrowserForTheCaliber() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        ammo("a", ".45 ACP", 100, 0f);
        NewEditAmmoActivity activity = editor(new Intent(main, NewEditAmmoActivity.class).putExtra("ID", "a")).get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_shop_ammo));
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        Uri uri = browse.getData();
        assertEquals("https", uri.getScheme());
        // The search query is the caliber followed by the word ammunition.
        assertEquals(".45 ACP ammunition", uri.getQueryParameter("q"));
    }
}
