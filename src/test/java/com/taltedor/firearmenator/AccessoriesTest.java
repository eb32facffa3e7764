/*
 * Robolectric tests of the accessory section. Each test opens the section from the main screen,
 * drives NewEditAccessoryActivity through its views and menu, and then checks the outcome in
 * AccessoryStore, MediaManager or the list's RecyclerView. The static helpers open the section,
 * start the editor from the "new" menu item or by id, save a named gun to link to, force a layout
 * so rows get child views, and flatten a row's texts for substring checks. An editor's data
 * reaches the store once its controller has been paused, stopped and destroyed, so every test ends
 * the controller before reading the store.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.Accessory.AccessoryField;
import unnamed.Accessory.AccessoryType;
import unnamed.AccessoryStore;
import unnamed.DatabaseHelper;
import unnamed.Firearm;
import unnamed.GunRepository;

@RunWith(RobolectricTestRunner.class)
public class AccessoriesTest {

    /**
     * The main looper is idled so that pending main-thread work from the section switch runs
     * before the fragment field is read.
     */
    static AccessoryListFragment openAccessories(MainActivity main) {
        main.selectSection(MainActivity.Section.Accessory);
        ShadowLooper.idleMainLooper();
        return main.accessoryFragment;
    }

    /** The main screen's "new" item on the Accessory section; returns the editor it starts. */
    static ActivityController<NewEditAccessoryActivity> newAccessory(MainActivity main, String expectedType) {
        // The shadow records the started intent instead of launching it. Its target class and its
        // ACCESSORY_TYPE extra are checked, then the editor is built from that same intent. When
        // no type filter is set, the expected type is "".
        shadowOf(main).clickMenuItem(R.id.action_new);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(NewEditAccessoryActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(expectedType, add.getStringExtra("ACCESSORY_TYPE"));
        return Robolectric.buildActivity(NewEditAccessoryActivity.class, add).setup();
    }

    /**
     * Builds the editor for an existing accessory from the "ID" extra alone, which is the same
     * extra the list's row tap sends.
     */
    static ActivityController<NewEditAccessoryActivity> openEditor(String id) {
        return Robolectric.buildActivity(NewEditAccessoryActivity.class,
                new Intent().putExtra("ID", id)).setup();
    }

    /**
     * RecyclerView creates child views only after it has been measured and laid out, so an exact
     * 1080 by 1920 pass is forced before getChildAt is used.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The texts of a row's views, each followed by "|". */
    static String texts(View view) {
        // A TextView ends the recursion. A ViewGroup adds its children's texts depth first, and
        // any other view yields "". A row holding a "Scope" label and then "Name" and "Zeiss"
        // views gives "Scope|Name|Zeiss|".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Saves a gun with a random UUID and the given name through GunRepository and returns its id,
     * so the linked-gun chooser has an entry to pick.
     */
    static String gun(String name) {
        Firearm gun = new Firearm();
        gun.setId(java.util.UUID.randomUUID().toString());
        gun.setName(name);
        GunRepository.getInstance().save(gun);
        return gun.getId();
    }

    /** Type choice and filter, the rows' fields with units, sort orders and tap to edit. */
    @Test
    public void listByTypeWithFieldsSortFilterAndTapToEdit() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        AccessoryListFragment list = openAccessories(main);

        // This editor is started with no filter, so it opens on the first AccessoryType. It is
        // switched to Scope by spinner position, which equals the enum ordinal.
        ActivityController<NewEditAccessoryActivity> c = newAccessory(main, "");
        NewEditAccessoryActivity ed = c.get();
        assertEquals(AccessoryType.values()[0], ((Spinner) ed.findViewById(R.id.accessory_type)).getSelectedItem());
        ((Spinner) ed.findViewById(R.id.accessory_type)).setSelection(AccessoryType.Scope.ordinal());
        ed.setTextById(R.id.accessory_name, "Zeiss");
        ed.setTextById(R.id.accessory_length, "30.5");
        // Ending the controller stores the scope. Its id is read afterwards to compare with later
        // list positions and intents.
        c.pause().stop().destroy();
        String scopeId = ed.getItemId();

        c = newAccessory(main, "");
        ed = c.get();
        ((Spinner) ed.findViewById(R.id.accessory_type)).setSelection(AccessoryType.Magazine.ordinal());
        // The looper is idled so the selection change is delivered and the Magazine layout, with
        // its capacity field, is in place before typing.
        ShadowLooper.idleMainLooper();
        ed.setTextById(R.id.accessory_name, "Alpha");
        ed.setTextById(R.id.accessory_capacity, "30");
        c.pause().stop().destroy();

        // The filter lists "Show All" and the types in use; choosing one narrows the list and is
        // the type a new accessory starts with.
        main.selectSection(MainActivity.Section.Gun);
        // Leaving the section and coming back makes the list and its filter reflect both saved
        // accessories.
        list = openAccessories(main);
        Spinner filter = list.getView().findViewById(R.id.filter_accessory);
        // 3 counts one "Show All" entry plus Scope and Magazine. Position 2 selects "Scope" below
        // and position 0 shows both rows, so Magazine sits at position 1.
        assertEquals(3, filter.getCount());
        RecyclerView rows = list.recyclerView;
        assertEquals(2, rows.getAdapter().getItemCount());
        filter.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("Scope", list.typeFilter);
        assertEquals(1, rows.getAdapter().getItemCount());
        // With the filter on Scope, "new" passes "Scope" as the type extra. The editor then shows
        // the scope's magnification layout and hides the capacity layout.
        ActivityController<NewEditAccessoryActivity> typed = newAccessory(main, "Scope");
        assertEquals(AccessoryType.Scope, ((Spinner) typed.get().findViewById(R.id.accessory_type)).getSelectedItem());
        assertEquals(View.VISIBLE, typed.get().findViewById(R.id.accessory_magnification_Layout).getVisibility());
        assertEquals(View.GONE, typed.get().findViewById(R.id.accessory_capacity_Layout).getVisibility());
        typed.pause().stop().destroy();

        // The row shows the type label, the name and the type's fields with their units.
        AccessoriesTest.layout(rows);
        // Only the Zeiss scope is left after filtering, so child 0 is its row. The texts are
        // matched as substrings, for example "Length|30.5 cm|", because other fields can lie
        // between them.
        String row = texts(rows.getChildAt(0));
        assertTrue(row, row.contains("Scope|") && row.contains("Name|Zeiss|"));
        assertTrue(row, row.contains("Length|30.5 cm|"));

        filter.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(2, rows.getAdapter().getItemCount());
        shadowOf(main).clickMenuItem(R.id.action_sort);
        AlertDialog sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog item is chosen by the NAME ordinal, which assumes the dialog lists
        // AccessoryStore.SortOrder in declaration order. By name, "Alpha" comes before "Zeiss", so
        // the scope moves to position 1.
        shadowOf(sort).clickOnItem(AccessoryStore.SortOrder.NAME.ordinal());
        assertEquals(AccessoryStore.SortOrder.NAME, list.accessorySort);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertNotEquals(scopeId, list.getItemIdAt(0));
        assertEquals(scopeId, list.getItemIdAt(1));
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.action_sort);
        sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Reopening the sort dialog must show the current order, NAME, as the checked item.
        assertEquals(AccessoryStore.SortOrder.NAME.ordinal(), sort.getListView().getCheckedItemPosition());
        sort.dismiss();

        AccessoriesTest.layout(rows);
        // After the name sort, child 1 is the Zeiss scope. Tapping it must start the editor with
        // the scope's id.
        rows.getChildAt(1).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(NewEditAccessoryActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(scopeId, edit.getStringExtra("ID"));
    }

    /** Every type: each field it shows saves and loads back with its unit; linked guns; delete. */
    @Test
    public void addEditDeleteEachTypeWithUnitsAndLinkedGuns() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        AccessoryListFragment list = openAccessories(main);
        String gunId = gun("Rifle One");
        // Each type goes through one cycle: a new editor is filled, saved, reopened and checked,
        // then renamed, saved again and deleted through the list.
        for (AccessoryType type : AccessoryType.values()) {
            ActivityController<NewEditAccessoryActivity> c = newAccessory(main, "");
            NewEditAccessoryActivity ed = c.get();
            ((Spinner) ed.findViewById(R.id.accessory_type)).setSelection(type.ordinal());
            ShadowLooper.idleMainLooper();
            for (AccessoryField field : AccessoryField.values()) {
                // HIDDEN fields and Type are left out of the visibility and round-trip checks,
                // because Type is chosen with the spinner above.
                if (field.hasType(unnamed.Accessory.ColumnType.HIDDEN) || field == AccessoryField.Type) {
                    continue;
                }
                // A field's layout must be VISIBLE exactly when the type has the field, and GONE
                // otherwise.
                assertEquals(type + " " + field, type.hasField(field) ? View.VISIBLE : View.GONE,
                        ed.findViewById(ed.getFieldLayoutId(field)).getVisibility());
                if (!type.hasField(field)) {
                    continue;
                }
                if (field == AccessoryField.Date_Acquired) {
                    // The acquisition date is set through the editor's date helper with a fixed
                    // millisecond value rather than as text.
                    ed.setDateMillis(ed.getFieldViewId(field), 1000000000000L);
                } else {
                    ed.setTextById(ed.getFieldViewId(field), value(field));
                }
                // A field with a unit carries a Spinner tagged "UOM" inside its layout. Picking
                // position 2 makes the unit part of what must come back after reopening.
                Spinner unit = ((ViewGroup) ed.findViewById(ed.getFieldLayoutId(field))).findViewWithTag("UOM");
                if (unit != null) {
                    unit.setSelection(2);
                }
            }
            // Only scopes get a linked gun. Item 0 of the chooser is expected to be "Rifle One",
            // which is asserted by name after reopening.
            if (type == AccessoryType.Scope) {
                ed.addRelatedGun(null);
                AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                shadowOf(choose).clickOnItem(0);
            }
            // The date is read back before leaving, so the later comparison uses what the editor
            // holds rather than the raw input.
            long date = ed.getDateMillis(R.id.accessory_purchased_date_id);
            c.pause().stop().destroy();
            String id = ed.getItemId();

            ActivityController<NewEditAccessoryActivity> reopened = openEditor(id);
            NewEditAccessoryActivity back = reopened.get();
            assertEquals(type, ((Spinner) back.findViewById(R.id.accessory_type)).getSelectedItem());
            for (AccessoryField field : AccessoryField.values()) {
                if (field.hasType(unnamed.Accessory.ColumnType.HIDDEN) || field == AccessoryField.Type
                        || !type.hasField(field)) {
                    continue;
                }
                if (field == AccessoryField.Date_Acquired) {
                    assertEquals(date, back.getDateMillis(back.getFieldViewId(field)));
                } else {
                    assertEquals(type + " " + field, value(field), back.getTextById(back.getFieldViewId(field)));
                }
                Spinner unit = ((ViewGroup) back.findViewById(back.getFieldLayoutId(field))).findViewWithTag("UOM");
                if (unit != null) {
                    assertEquals(type + " " + field, 2, unit.getSelectedItemPosition());
                }
            }
            LinearLayout guns = back.findViewById(R.id.related_guns_Layout);
            // The linked-gun layout has one button for the scope, labelled with the gun's name,
            // and none for any other type. The stored accessory keeps the gun's id.
            assertEquals(type == AccessoryType.Scope ? 1 : 0, guns.getChildCount());
            if (type == AccessoryType.Scope) {
                assertEquals("Rifle One", ((Button) guns.getChildAt(0)).getText().toString());
                assertEquals(gunId, AccessoryStore.getInstance().getAccessory(id).getGunIds().iterator().next());
            }

            // Renaming the reopened accessory and leaving again must update the same id. Notes
            // must come through that second save unchanged.
            back.setTextById(R.id.accessory_name, "edited " + type);
            reopened.pause().stop().destroy();
            unnamed.Accessory saved = AccessoryStore.getInstance().getAccessory(id);
            assertEquals("edited " + type, saved.getValue(AccessoryField.Name));
            assertEquals(value(AccessoryField.Notes), saved.getValue(AccessoryField.Notes));

            // Deleting through the list removes the accessory and, for the scope, its gun link, so
            // the gun has no accessories left.
            list.deleteItem(id);
            assertNull(AccessoryStore.getInstance().getAccessory(id));
            assertTrue(AccessoryStore.getInstance().getAccessoriesForGun(gunId).isEmpty());
        }
    }

    /**
     * Returns text that suits the field's type: "7" for INTEGER, "2.5" for FLOAT, and otherwise "v
     * " plus the field name, so a field named X gets "v X". The editor must show these back
     * exactly as typed.
     */
    static String value(AccessoryField field) {
        if (field.hasType(unnamed.Accessory.ColumnType.INTEGER)) {
            return "7";
        }
        if (field.hasType(unnamed.Accessory.ColumnType.FLOAT)) {
            return "2.5";
        }
        return "v " + field.name();
    }

    /** A linked gun's button: its popup opens the gun editor, or removes the link at the next save. */
    @Test
    public void relatedGunPopupOpensTheLinkedGun() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        openAccessories(main);
        String gunId = gun("Carbine");
        ActivityController<NewEditAccessoryActivity> c = newAccessory(main, "");
        NewEditAccessoryActivity ed = c.get();
        ed.setTextById(R.id.accessory_name, "Light");
        // Calling addRelatedGun with a null view opens the gun chooser, and item 0 links
        // "Carbine".
        ed.addRelatedGun(null);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        c.pause().stop().destroy();

        ActivityController<NewEditAccessoryActivity> back = openEditor(ed.getItemId());
        LinearLayout guns = back.get().findViewById(R.id.related_guns_Layout);
        // A click on the linked gun's button shows a popup. Its edit item starts
        // NewEditGunActivity with the gun's id, and that editor loads the gun's name.
        guns.getChildAt(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.related_gun_edit));
        Intent open = shadowOf(back.get()).getNextStartedActivity();
        assertEquals(NewEditGunActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(gunId, open.getStringExtra("ID"));
        assertEquals("Carbine", Robolectric.buildActivity(NewEditGunActivity.class, open).setup().get()
                .getTextById(R.id.name));

        // A long click shows the same popup. Its remove item drops the button at once, and the
        // stored link is gone only after the editor has been left.
        guns.getChildAt(0).performLongClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.related_gun_remove));
        assertEquals(0, guns.getChildCount());
        back.pause().stop().destroy();
        assertTrue(!AccessoryStore.getInstance().getAccessory(ed.getItemId()).getGunIds().iterator().hasNext());
    }

    /** "Choose Existing" on the accessory editor: the picked picture is stored with the accessory. */
    @Test
    public void photoFromTheGalleryIsAdded() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        openAccessories(main);
        ActivityController<NewEditAccessoryActivity> c = newAccessory(main, "");
        NewEditAccessoryActivity ed = c.get();
        // A 40 by 30 JPEG is written to the cache directory and handed to onActivityResult as a
        // file URI in the result intent's data.
        File file = new File(ed.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ed.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Storing the picture finishes asynchronously. The loop polls up to 200 times, 25 ms apart
        // (about 5 seconds), and idles the looper on each pass.
        for (int i = 0; i < 200 && MediaManager.getInstance().getImageIds("accessories", ed.getItemId()).length == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(1, MediaManager.getInstance().getImageIds("accessories", ed.getItemId()).length);
    }

    /** "Done" refuses an accessory with nothing but its type, and leaving does not save it. */
    @Test
    public void accessoryWithoutDataIsNotSaved() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        openAccessories(main);
        ActivityController<NewEditAccessoryActivity> c = newAccessory(main, "");
        // With only the default type set, Done shows the invalid-data toast and keeps the editor
        // open. The editor already has an id, so the absence of a stored entry is checked under
        // that id.
        shadowOf(c.get()).clickMenuItem(R.id.action_done);
        assertEquals(c.get().getString(R.string.warning_invalid_accessory_data), ShadowToast.getTextOfLatestToast());
        assertTrue(!c.get().isFinishing());
        c.pause().stop().destroy();
        assertNull(AccessoryStore.getInstance().getAccessory(c.get().getItemId()));

        c = newAccessory(main, "");
        // Notes alone count as enough data: Done finishes the editor and the note is stored.
        c.get().setTextById(R.id.accessory_notes, "spare");
        shadowOf(c.get()).clickMenuItem(R.id.action_done);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertEquals("spare", AccessoryStore.getInstance().getAccessory(c.get().getItemId()).getValue(AccessoryField.Notes));
    }

    /** A version-18 database gets every column the upgrade adds, Material and CarryPosition too. */
    @Test
    public void upgradeFromVersion18AddsEveryNewColumn() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v18.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, "", null);
        db.execSQL("CREATE TABLE accessories (_id TEXT PRIMARY KEY)");
        AccessoryStore.onUpgrade(db, 18, DatabaseHelper.DATABASE_VERSION);
        java.util.List<String> columns = new java.util.ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(accessories)", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        assertTrue(columns.toString(), columns.contains(AccessoryField.Material.name()));
        assertTrue(columns.toString(), columns.contains(AccessoryField.CarryPosition.name()));
    }
}
