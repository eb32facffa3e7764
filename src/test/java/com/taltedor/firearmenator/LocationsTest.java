/*
 * Robolectric tests cover the location screens: the parent and child list, sorting, the editor's
 * fields and picture, deleting a parent, guns kept at a location, and the naming and nesting rules
 * on save. The helpers switch the main screen to its location section, create a location through
 * the "new" menu item and the editor (saved on leaving it, with the new id returned), and reopen
 * one by id. Rows are read through the AccessoriesTest helpers, whose "|"-joined text the
 * assertions match in pieces. The tests share the LocationDatabase and MediaManager singletons
 * with the screens, and each test builds its own locations.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.LocationDatabase;
import unnamed.LocationItem;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    static LocationListFragment openLocations(MainActivity main) {
        // The fragment is created through the looper, so it is read only after idling.
        main.selectSection(MainActivity.Section.Location);
        ShadowLooper.idleMainLooper();
        return main.locationFragment;
    }

    /** A new location through the main screen's "new" item, saved when the editor is left. */
    static String newLocation(MainActivity main, String name, int parentPosition) {
        // Which editor "new" starts depends on the section shown, so the location section must be
        // selected first.
        shadowOf(main).clickMenuItem(R.id.action_new);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(LocationEditActivity.class.getName(), add.getComponent().getClassName());
        ActivityController<LocationEditActivity> c = Robolectric.buildActivity(LocationEditActivity.class, add).setup();
        c.get().setTextById(R.id.location_name, name);
        ((Spinner) c.get().findViewById(R.id.location_parent)).setSelection(parentPosition);
        // Leaving the editor is what saves the location; its id can still be read after destroy.
        c.pause().stop().destroy();
        return c.get().getItemId();
    }

    static ActivityController<LocationEditActivity> openEditor(String id) {
        // Passing the id as "ID" opens a stored location instead of a new one.
        return Robolectric.buildActivity(LocationEditActivity.class, new Intent().putExtra("ID", id)).setup();
    }

    static String row(RecyclerView rows, int index) {
        // Rows are laid out on each call, because the list may have changed since the last read.
        AccessoriesTest.layout(rows);
        return AccessoriesTest.texts(rows.getChildAt(index));
    }

    /** Parents and children in the list, the sort dialog, and a tap that opens the editor. */
    @Test
    public void listShowsTheTreeSortsAndOpensTheEditor() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        LocationListFragment list = openLocations(main);
        String safe = newLocation(main, "Safe", 0);
        // Safe is the only stored location, so position 1 makes it Drawer's parent.
        String drawer = newLocation(main, "Drawer", 1);
        assertEquals(safe, LocationDatabase.getInstance().getLocation(drawer).getParentId());

        RecyclerView rows = list.recyclerView;
        shadowOf(main).clickMenuItem(R.id.action_sort);
        // By name Drawer comes first; its row names the location it is contained in, while Safe's
        // row has no such line.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(LocationDatabase.SortOrder.NAME.ordinal());
        // The child location is a row of its own, so both locations count.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(drawer, list.getItemIdAt(0));
        assertTrue(row(rows, 0), row(rows, 0).contains("Drawer|Contained in|Safe|"));
        assertFalse(row(rows, 1), row(rows, 1).contains("Contained in"));

        // The reverse box of the sort dialog turns the order round.
        shadowOf(main).clickMenuItem(R.id.action_sort);
        AlertDialog sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((android.widget.CheckBox) shadowOf(sort).getView().findViewById(R.id.reverse_box)).setChecked(true);
        shadowOf(sort).clickOnItem(LocationDatabase.SortOrder.NAME.ordinal());
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(safe, list.getItemIdAt(0));

        AccessoriesTest.layout(rows);
        // Row 0 is Safe after the reversal, so the tap opens the editor with Safe's id.
        rows.getChildAt(0).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(LocationEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(safe, edit.getStringExtra("ID"));
        LinearLayout children = Robolectric.buildActivity(LocationEditActivity.class, edit).setup().get()
                .findViewById(R.id.child_details);
        // The editor of a parent lists its child locations.
        assertTrue(AccessoriesTest.texts(children).contains("Drawer|"));
    }

    /** Every field and the picture save and load back; deleting a parent keeps its child listed. */
    @Test
    public void addEditDeleteLocation() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        LocationListFragment list = openLocations(main);
        String safe = newLocation(main, "Safe", 0);

        ActivityController<LocationEditActivity> c = openEditor(safe);
        LocationEditActivity ed = c.get();
        ed.setTextById(R.id.location_description, "basement");
        ed.setTextById(R.id.address_line_1, "1 Main St");
        ed.setTextById(R.id.address_line_2, "Unit 2");
        ed.setTextById(R.id.address_city, "Springfield");
        ed.setTextById(R.id.address_state, "IL");
        ed.setTextById(R.id.address_country, "USA");
        ed.setTextById(R.id.address_latitude, "39.78");
        ed.setTextById(R.id.address_longitude, "-89.65");
        // The picture is stored for the location's id under "locations" while its editor is open.
        MediaManager.getInstance().addImage("locations", safe, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // Leaving the editor saves the address fields typed above.
        c.pause().stop().destroy();
        String drawer = newLocation(main, "Drawer", 1);

        ed = openEditor(safe).get();
        assertEquals("basement", ed.getTextById(R.id.location_description));
        assertEquals("1 Main St", ed.getTextById(R.id.address_line_1));
        assertEquals("Unit 2", ed.getTextById(R.id.address_line_2));
        assertEquals("Springfield", ed.getTextById(R.id.address_city));
        assertEquals("IL", ed.getTextById(R.id.address_state));
        assertEquals("USA", ed.getTextById(R.id.address_country));
        assertEquals("39.78", ed.getTextById(R.id.address_latitude));
        assertEquals("-89.65", ed.getTextById(R.id.address_longitude));
        // The coordinates section opens and closes again.
        ed.toggle_lat_long_details(null);
        assertEquals(View.VISIBLE, ed.findViewById(R.id.latlong_details).getVisibility());
        ed.toggle_lat_long_details(null);
        assertEquals(View.GONE, ed.findViewById(R.id.latlong_details).getVisibility());

        ActivityController<LocationEditActivity> child = openEditor(drawer);
        assertEquals("Drawer", child.get().getTextById(R.id.location_name));
        // The parent is shown by its spinner position, which is 1 for Safe.
        assertEquals(1, ((Spinner) child.get().findViewById(R.id.location_parent)).getSelectedItemPosition());
        // A child with no coordinates shows an empty field, and its latitude is stored as NaN.
        assertEquals("", child.get().getTextById(R.id.address_latitude));
        child.get().setTextById(R.id.location_description, "top");
        child.pause().stop().destroy();
        assertTrue(Float.isNaN(LocationDatabase.getInstance().getLocation(drawer).getLatitude()));

        // The list row shows the location's picture.
        RecyclerView rows = list.recyclerView;
        list.notifyDataChanged();
        rows.getAdapter().getItemCount();
        // Both locations are top-level rows here, so Safe's row is found by id instead of assuming
        // an order.
        int safeRow = list.getItemIdAt(0).equals(safe) ? 0 : 1;
        AccessoriesTest.layout(rows);
        ImageView picture = list.findItemImage(rows.getChildAt(safeRow));
        // The picture loads off the main thread, so the loop waits up to 200 rounds of 25 ms,
        // idling the looper each time.
        for (int i = 0; i < 200 && picture.getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertNotNull(picture.getDrawable());

        // Long press, delete, confirm: the child moves up and the list still shows it.
        rows.getChildAt(safeRow).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The long-press dialog's negative button leads to the confirmation dialog, which must
        // exist before it is read.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting Safe removes its pictures as well.
        assertNull(LocationDatabase.getInstance().getLocation(safe));
        assertEquals(0, MediaManager.getInstance().getImageIds("locations", safe).length);
        assertEquals(1, rows.getAdapter().getItemCount());
        // Drawer loses its parent and stays in the list as the only row.
        assertEquals("", LocationDatabase.getInstance().getLocation(drawer).getParentId());
        assertTrue(row(rows, 0), row(rows, 0).startsWith("|Drawer|"));
    }

    /** A gun kept at a location: the gun list filters by it, the location counts and shows it. */
    @Test
    public void gunsKeptAtALocationFilterTheGunList() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        openLocations(main);
        String safe = newLocation(main, "Safe", 0);

        // "new" must start the gun editor, so the gun section is shown first.
        main.selectSection(MainActivity.Section.Gun);
        ShadowLooper.idleMainLooper();
        String[] guns = new String[2];
        for (int i = 0; i < 2; i++) {
            shadowOf(main).clickMenuItem(R.id.action_new);
            ActivityController<NewEditGunActivity> c = Robolectric
                    .buildActivity(NewEditGunActivity.class, shadowOf(main).getNextStartedActivity()).setup();
            c.get().setTextById(R.id.name, "Gun " + i);
            Spinner where = c.get().findViewById(R.id.location);
            assertEquals(View.VISIBLE, c.get().findViewById(R.id.location_layout).getVisibility());
            where.setSelection(i == 0 ? 1 : 0);
            c.pause().stop().destroy();
            // The gun is stored when its editor is left, so its id is read afterwards.
            guns[i] = c.get().getItemId();
        }
        // The link is stored under the gun's id and the "guns" table name.
        assertEquals(safe, LocationDatabase.getInstance().getLocationForForeign(guns[0], "guns").getId());

        LocationListFragment locations = openLocations(main);
        // Safe's row counts one item: only Gun 0 is kept there.
        assertTrue(row(locations.recyclerView, 0), row(locations.recyclerView, 0).contains("Items here|1|"));
        LocationEditActivity ed = openEditor(safe).get();
        LinearLayout details = ed.findViewById(R.id.child_details);
        assertTrue(AccessoriesTest.texts(details).contains("Gun 0|"));
        // The first button in the details opens Gun 0 in the gun editor.
        findButton(details).performClick();
        Intent open = shadowOf(ed).getNextStartedActivity();
        assertEquals(NewEditGunActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(guns[0], open.getStringExtra("ID"));

        main.selectSection(MainActivity.Section.Gun);
        ShadowLooper.idleMainLooper();
        GunListFragment gunList = main.gunFragment;
        Spinner filter = gunList.getView().findViewById(R.id.filter_location);
        assertEquals(View.VISIBLE, gunList.getView().findViewById(R.id.filter_summary).getVisibility());
        // Without a filter both guns are listed.
        assertEquals(2, gunList.recyclerView.getAdapter().getItemCount());
        for (int i = 0; i < filter.getCount(); i++) {
            // The spinner is searched by label, so the test does not depend on where Safe sits in
            // it.
            if ("Safe".equals(String.valueOf(filter.getItemAtPosition(i)))) {
                filter.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper();
        // Filtering by Safe keeps Gun 0 alone.
        assertEquals(1, gunList.recyclerView.getAdapter().getItemCount());
        assertEquals(guns[0], gunList.getItemIdAt(0));
    }

    /** Saving names a location from its coordinates, skips an empty one and refuses a cycle. */
    @Test
    public void saveNamesSkipsEmptyAndRefusesCycles() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        LocationListFragment list = openLocations(main);
        String empty = newLocation(main, "", 0);
        // A location with an empty name and no coordinates is not stored.
        assertNull(LocationDatabase.getInstance().getLocation(empty));

        shadowOf(main).clickMenuItem(R.id.action_new);
        ActivityController<LocationEditActivity> c = Robolectric
                .buildActivity(LocationEditActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        c.get().setTextById(R.id.address_latitude, "1.5");
        c.get().setTextById(R.id.address_longitude, "2.5");
        c.pause().stop().destroy();
        String safe = c.get().getItemId();
        // With no name but coordinates, the name is built from them, as in "Location at: 1.5,
        // 2.5".
        assertEquals("Location at: 1.5, 2.5", LocationDatabase.getInstance().getLocation(safe).getName());

        String drawer = newLocation(main, "Drawer", 1);
        String box = newLocation(main, "Box", 1);
        ActivityController<LocationEditActivity> boxEd = openEditor(box);
        Spinner parent = boxEd.get().findViewById(R.id.location_parent);
        for (int i = 0; i < parent.getCount(); i++) {
            // Box is moved under Drawer by name, so it does not depend on spinner order.
            if ("Drawer".equals(((LocationItem) parent.getItemAtPosition(i)).getName())) {
                parent.setSelection(i);
            }
        }
        boxEd.pause().stop().destroy();
        assertEquals(drawer, LocationDatabase.getInstance().getLocation(box).getParentId());

        // Box is inside Drawer inside the first location, so it cannot hold that location.
        ActivityController<LocationEditActivity> top = openEditor(safe);
        parent = top.get().findViewById(R.id.location_parent);
        for (int i = 0; i < parent.getCount(); i++) {
            // Drawer, a child of this location, is never offered as its parent.
            assertTrue(!"Drawer".equals(((LocationItem) parent.getItemAtPosition(i)).getName()));
            // Box sits inside Drawer inside this location, yet it is offered; picking it shows how
            // saving handles a cycle.
            if ("Box".equals(((LocationItem) parent.getItemAtPosition(i)).getName())) {
                parent.setSelection(i);
            }
        }
        top.pause().stop().destroy();
        // The save is refused, so the location stays top-level and a toast explains why.
        assertEquals("", LocationDatabase.getInstance().getLocation(safe).getParentId());
        assertEquals("Unable to save. Choose a different 'Contained in' location.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The search is depth-first and checks each view before its children, returning the first
     * Button found or null if there is none.
     */
    static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Button b = findButton(((android.view.ViewGroup) view).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
