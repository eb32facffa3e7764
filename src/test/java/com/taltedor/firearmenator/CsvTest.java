/*
 * Robolectric tests drive the free build's main screen through menu clicks and dialog buttons,
 * then check the app's CSV output with opencsv and its stores after import. Each flow follows the
 * same order: click a menu item, idle the main looper so dialogs and started activities appear,
 * answer the document picker with a cache file through receiveResult, and poll for background work
 * until the completion toast shows. The export test feeds its own output back in as import input,
 * so the round trip checks that every exported gun column returns unchanged. ImportFromCsvActivity
 * is built directly from an intent to cover a CSV handed to the app.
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
import android.net.Uri;
import android.widget.CheckBox;

import com.taltedor.firearmenator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import au.com.bytecode.opencsv.CSVReader;
import unnamed.AmmoItem;
import unnamed.AmmoStore;
import unnamed.AttachmentStore;
import unnamed.Firearm;
import unnamed.GunRepository;
import unnamed.PartyInfo;

/**
 * The main menu's CSV export of the shown list and CSV import of guns and ammunition, and the
 * import of a CSV file handed to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CsvTest {

    /**
     * Idling first lets dialogs posted to the main looper show before the latest one is read; the
     * result is null when no dialog has been shown since the last reset.
     */
    private static AlertDialog latestAlert() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idling after the click lets whatever it posts, such as the next dialog or a started
     * activity, run before the caller checks for it.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper while a background task finishes. */
    static void waitFor(BooleanSupplier done) throws Exception {
        // Polls at most 200 times with 25 ms sleeps, about five seconds in all, idling between
        // checks so the task's main-thread callback, such as its toast, can run. The final idle
        // and assertion make a timeout fail the test instead of passing silently.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("the background task finished", done.getAsBoolean());
    }

    /** Asserts the document picker the code started and hands it back the file. */
    static void pick(Activity activity, String action, File file) {
        // getNextStartedActivity consumes the intent, so each call checks the next start in order;
        // null means no picker was opened.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the document picker opens", picker);
        assertEquals(action, picker.getAction());
        // The result carries a file URI as the chosen document, so the code reads or writes this
        // cache file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    private static List<String[]> readCsv(File file) throws IOException {
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            // readAll returns one array per record, including the header, so row 0 is the header
            // line.
            return reader.readAll();
        }
    }

    /**
     * The text is written exactly as given, so each caller's string is the whole file, header line
     * included.
     */
    private static File writeFile(File file, String text) throws IOException {
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    /** Gun list to CSV: warning once, every column written, sold parties, share offer. */
    @Test
    public void exportShownListToCsv() throws Exception {
        com.taltedor.firearmenator.free.MainActivity main = SafeTestSupport.openMain();
        Firearm gun = new Firearm();
        gun.initialize();
        gun.setId("g1");
        gun.setName("Alpha");
        gun.setSerialNumber("S1");
        gun.setCaliber("9mm");
        gun.setSecondaryCaliber(".380 ACP");
        gun.setDateCleaned(1700000000000L);
        gun.setSold(true);
        gun.setDateSold(1710000000000L);
        gun.setSoldPrice("450");
        GunRepository.getInstance().save(gun);
        // One party is saved per role under the gun's id, and only the buyer gets its own name.
        // The name found at column 23 of the exported row therefore comes from the buyer's party
        // and not from another role.
        for (AttachmentStore.PartyRole role : AttachmentStore.PartyRole.values()) {
            PartyInfo party = new PartyInfo();
            party.initialize();
            party.setName(role == AttachmentStore.PartyRole.BUYER ? "Bob" : "Sam");
            party.setIdKind("License " + role);
            party.setIdValue("ID-" + role);
            AttachmentStore.savePartyInfo(party, "g1", role);
        }
        // Export writes whichever section is shown, and the picker's suggested title follows that
        // section's name.
        main.selectSection(MainActivity.Section.Gun);
        ShadowLooper.idleMainLooper();

        shadowOf(main).clickMenuItem(R.id.action_export_csv);
        // The first export shows a warning with a checkbox; ticking it before OK is what lets the
        // later exports skip the warning.
        AlertDialog warning = latestAlert();
        ((CheckBox) warning.findViewById(R.id.checkbox)).setChecked(true);
        press(warning, AlertDialog.BUTTON_POSITIVE);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("GunSafe_Gun.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(main.getCacheDir(), "guns.csv");
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));

        List<String[]> rows = readCsv(out);
        // One header row plus one data row for the single stored gun, both 27 columns wide, so
        // every header has a value.
        assertEquals(2, rows.size());
        assertEquals(27, rows.get(0).length);
        assertEquals(27, rows.get(1).length);
        assertEquals("Alpha", rows.get(1)[0]);
        assertEquals("S1", rows.get(1)[3]);
        assertEquals("Yes", rows.get(1)[17]);
        assertEquals("Bob", rows.get(1)[23]);

        // After the file is written the app offers to share it; OK starts a chooser wrapping a
        // send intent whose stream is the file just written.
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(out), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Don't ask again was ticked: the next export goes straight to the picker.
        ShadowDialog.reset();
        shadowOf(main).clickMenuItem(R.id.action_export_csv);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(main).getNextStartedActivity().getAction());

        // Delete All, then import the exported file: every exported column comes back.
        shadowOf(main).clickMenuItem(R.id.action_delete_all_items);
        // Confirming Delete All empties the repository, so any gun found afterwards must come from
        // the import.
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(GunRepository.getInstance().getAll().isEmpty());
        shadowOf(main).clickMenuItem(R.id.action_import_csv);
        pick(main, Intent.ACTION_OPEN_DOCUMENT, out);
        // The import runs in the background; its completion toast is the signal that the
        // repository has been refilled.
        waitFor(() -> "Gun Safe CSV Import Completed".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(main).clickMenuItem(R.id.action_export_csv);
        File again = new File(main.getCacheDir(), "again.csv");
        pick(main, Intent.ACTION_CREATE_DOCUMENT, again);
        // Only the data row is compared. The re-exported row must match the original element by
        // element, so any column the import drops or changes shows up here.
        assertEquals(Arrays.asList(rows.get(1)), Arrays.asList(readCsv(again).get(1)));

        // The other sections that offer the export write their own columns.
        AmmunitionTest.ammo("a1", "9mm", 50, 0.3f);
        MainScreenTest.accessory();
        MainActivity.Section[] sections = {MainActivity.Section.Ammunition, MainActivity.Section.Permit,
                MainActivity.Section.RangeSession, MainActivity.Section.Accessory};
        // These arrays run parallel to sections. Ammunition expects 7 columns and 2 lines: the
        // header plus its one item. Permit expects 5 columns and 1 line: the header alone. Columns
        // are counted on the last row, which is the header when the list is empty.
        int[] columns = {7, 5, 15, 7};
        int[] lines = {2, 1, 1, 2};
        for (int i = 0; i < sections.length; i++) {
            main.selectSection(sections[i]);
            ShadowLooper.idleMainLooper();
            shadowOf(main).clickMenuItem(R.id.action_export_csv);
            ShadowLooper.idleMainLooper();
            File file = new File(main.getCacheDir(), sections[i] + ".csv");
            // No warning appears because the checkbox is still ticked, so the menu click goes
            // straight to the picker.
            pick(main, Intent.ACTION_CREATE_DOCUMENT, file);
            rows = readCsv(file);
            assertEquals(sections[i].toString(), lines[i], rows.size());
            assertEquals(sections[i].toString(), columns[i], rows.get(rows.size() - 1).length);
            // Each section's export ends with the same offer to share the file.
            assertEquals("Export CSV Externally?", shadowOf(latestAlert()).getTitle());
        }

        // A file that cannot be written shows the failure and offers no share.
        ShadowDialog.reset();
        shadowOf(main).clickMenuItem(R.id.action_export_csv);
        ShadowLooper.idleMainLooper();
        // The path lies under cache subdirectories that do not exist, so the file cannot be opened
        // for writing.
        pick(main, Intent.ACTION_CREATE_DOCUMENT, new File(main.getCacheDir(), "missing/dir/x.csv"));
        assertEquals("Export Failed", shadowOf(latestAlert()).getTitle());
    }

    /**
     * Saves a gun named Twin with a sale date but no sold flag. Two calls with different serials
     * give two stored guns sharing one name, which is the ambiguous case the import must ask
     * about.
     */
    private static Firearm twin(String id, String serial) {
        Firearm g = new Firearm();
        g.initialize();
        g.setId(id);
        g.setName("Twin");
        g.setSerialNumber(serial);
        g.setDateSold(1710000000000L);
        GunRepository.getInstance().save(g);
        return g;
    }

    /** Guns from CSV (main menu): the picker's file read, a matching gun merged, a new one added. */
    @Test
    public void importGunsFromCsv() throws Exception {
        com.taltedor.firearmenator.free.MainActivity main = SafeTestSupport.openMain();
        Firearm alpha = new Firearm();
        alpha.initialize();
        alpha.setId("g1");
        alpha.setName("Alpha");
        alpha.setSerialNumber("S1");
        alpha.setModel("M");
        // g1 has model M and serial S1; its CSV row leaves Model blank to show that a blank cell
        // keeps the stored value.
        GunRepository.getInstance().save(alpha);
        Firearm twin1 = twin("t1", "T1");
        Firearm twin2 = twin("t2", "T2");
        main.selectSection(MainActivity.Section.Gun);
        ShadowLooper.idleMainLooper();
        // Traced: the Alpha row matches g1 and sets cost 500, the sold flag and the buyer's name.
        // The Beta row matches nothing and adds a gun. The Twin row has no serial, so its name
        // matches both t1 and t2 and the user has to choose. The trailing Unknown column does not
        // stop the import.
        File csv = writeFile(new File(main.getCacheDir(), "in.csv"),
                "Name,Serial Number,Model,Cost,Buyer's Name,Sold,Unknown\n"
                        + "Alpha,S1,,500,Carol,yes,x\n"
                        + "Beta,,X1,,,no,y\n"
                        + "Twin,,,42,,no,z\n");

        shadowOf(main).clickMenuItem(R.id.action_import_csv);
        pick(main, Intent.ACTION_OPEN_DOCUMENT, csv);
        // Two stored guns share the row's name: the user picks the one to update.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && latestAlert().getListView() != null);
        // The wait ends once the shown dialog is a list; its two items are the two stored twins.
        AlertDialog choose = latestAlert();
        assertEquals(2, shadowOf(choose).getItems().length);
        shadowOf(choose).clickOnItem(1);
        waitFor(() -> "Gun Safe CSV Import Completed".equals(ShadowToast.getTextOfLatestToast()));

        // Four guns are left: g1, t1, t2 and the added Beta. The Twin row updated the chosen gun
        // and added nothing.
        assertEquals(4, GunRepository.getInstance().getAll().size());
        // The test does not fix the item order, so the chosen twin is worked out from its label,
        // which ends with that gun's serial.
        String chosen = shadowOf(choose).getItems()[1].toString().endsWith("T2") ? "t2" : "t1";
        assertEquals("42", GunRepository.getInstance().findById(chosen).getCost());
        assertEquals("a row without a sale date keeps the stored one", 1710000000000L,
                GunRepository.getInstance().findById(chosen).getDateSold());
        // The twin that was not chosen keeps its empty cost, so the row updated exactly one gun.
        assertEquals("", GunRepository.getInstance().findById(chosen.equals("t1") ? "t2" : "t1").getCost());
        Firearm merged = GunRepository.getInstance().findById("g1");
        assertEquals("500", merged.getCost());
        assertEquals("the blank CSV model keeps the stored one", "M", merged.getModel());
        assertTrue(merged.isSold());
        assertEquals("Carol", AttachmentStore.getParty("g1", AttachmentStore.PartyRole.BUYER).getName());
        // The adapter count shows that the visible list was refreshed after the import.
        assertEquals("the list shows the new gun", 4, main.gunFragment.recyclerView.getAdapter().getItemCount());
    }

    /** A CSV handed to the app: confirmed once, ammunition rows update a match or are added. */
    @Test
    public void importHandedAmmunitionCsv() throws Exception {
        com.taltedor.firearmenator.free.MainActivity main = SafeTestSupport.openMain();
        // The stored 9mm item holds 50 rounds. The CSV's 9mm row sets 100 rounds and the notes,
        // and the 45 ACP row matches nothing and adds a second item, giving 2 in all.
        AmmoItem stored = AmmunitionTest.ammo("a1", "9mm", 50, 0.3f);
        File csv = writeFile(new File(main.getCacheDir(), "Ammo.csv"),
                "Caliber,Manufacturer,Rounds,Notes\n"
                        + "9mm,,100,restocked\n"
                        + "45 ACP,Acme,20,\n");

        // Built with ACTION_VIEW on the file, as when another app hands over a CSV; setup runs the
        // lifecycle through resume, which shows the confirmation.
        org.robolectric.android.controller.ActivityController<ImportFromCsvActivity> c = Robolectric
                .buildActivity(ImportFromCsvActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(csv))).setup();
        AlertDialog confirm = latestAlert();
        assertEquals("Import CSV File?", shadowOf(confirm).getTitle());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Gun Safe CSV Import Completed".equals(ShadowToast.getTextOfLatestToast()));

        List<AmmoItem> all = AmmoStore.getInstance().getAll();
        assertEquals(2, all.size());
        AmmoItem updated = AmmoStore.getInstance().findById(stored.getId());
        assertEquals(100, updated.getCount());
        assertEquals("restocked", updated.getNotes());

        // Coming back to the screen does not ask again.
        ShadowDialog.reset();
        // Pausing and resuming reruns onResume; no new dialog appears, so the handed file is
        // confirmed only once.
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestDialog());

        // Started with no file, the confirmation opens the picker for any openable document.
        ImportFromCsvActivity bare = Robolectric.buildActivity(ImportFromCsvActivity.class, new Intent()).setup().get();
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        Intent picker = shadowOf(bare).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
    }
}
