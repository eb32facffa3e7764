/*
 * Checks the main screen's Sort menu with helpers shared from MainScreenTest. The first test picks
 * the second fixed order with the reverse box ticked in every sortable section, sets a one-column
 * custom sort for guns, then rebuilds the main screen through a fresh login to prove that all of
 * it came back from storage. The second test adds permits and range sessions in an order that is
 * neither ascending nor descending and checks that the first sort option keeps that order.
 */
package com.taltedor.firearmenator;

import static com.taltedor.firearmenator.MainScreenTest.choose;
import static com.taltedor.firearmenator.MainScreenTest.click;
import static com.taltedor.firearmenator.MainScreenTest.launcher;
import static com.taltedor.firearmenator.MainScreenTest.login;
import static com.taltedor.firearmenator.MainScreenTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.taltedor.firearmenator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.GunColumn;
import unnamed.SettingsStore;
import unnamed.SortableList;

/** The main screen's Sort menu: fixed orders with the reverse box, and the custom column sort. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenSortTest {

    /**
     * The sections visited, in this order, by both loops of the persistence test: once to set a
     * sort and once to read it back.
     */
    static final MainActivity.Section[] SORTED = {MainActivity.Section.Gun, MainActivity.Section.Ammunition,
            MainActivity.Section.RangeSession, MainActivity.Section.Permit, MainActivity.Section.Accessory, MainActivity.Section.Location};

    @Test
    public void sortOrderPersistsAndCustomSortIsSaved() throws Exception {
        ActivityController<com.taltedor.firearmenator.free.LoginActivity> create = SafeTestSupport.createSafe("", "");
        ActivityController<com.taltedor.firearmenator.free.MainActivity> first = Robolectric
                .buildActivity(com.taltedor.firearmenator.free.MainActivity.class, SafeTestSupport.nextStarted(create.get())).setup();
        MainActivity main = first.get();
        for (MainActivity.Section section : SORTED) {
            choose(main, section);
            // Clearing the shadow's dialogs makes getLatestAlertDialog return only a dialog opened
            // by this click, so the not-null check cannot pass on the previous section's dialog.
            ShadowAlertDialog.reset();
            assertTrue(section + " sorts", click(main, R.id.action_sort));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(section + " sort dialog", dialog);
            ((CheckBox) dialog.findViewById(R.id.reverse_box)).setChecked(true);
            shadowOf(dialog).clickOnItem(1);
        }
        // the custom sort of up to four columns, from the sort dialog's custom button
        choose(main, MainActivity.Section.Gun);
        click(main, R.id.action_sort);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        // The custom dialog holds one row per sort column, each with a column spinner and then a
        // reverse check box. Only the first row is filled here.
        LinearLayout firstRow = (LinearLayout) ((LinearLayout) shadowOf(custom).getView()).getChildAt(0);
        ((Spinner) firstRow.getChildAt(0)).setSelection(2);
        ((CheckBox) firstRow.getChildAt(1)).setChecked(true);
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The test expects spinner position 2 to be saved as entry 1 of the list's columns, one
        // lower than the position.
        GunColumn column = ((SortableList) shown(main)).getColumns().get(1);
        assertEquals(Collections.singletonList(column), SettingsStore.getCustomSortOrder(main, "GUN_CUSTOM_SORT"));
        assertEquals(Collections.singletonList(true), SettingsStore.getSortReversedList(main, "GUN_CUSTOM_SORT"));
        // Destroying the first screen and logging in again from a new launcher start means that
        // every value read below comes from storage, not from the old screen's memory.
        first.pause().stop().destroy();
        MainActivity again = login(launcher()).get();
        for (MainActivity.Section section : SORTED) {
            choose(again, section);
            SortableList list = (SortableList) shown(again);
            // Each section must come back with option 1 as its current order and with reverse set,
            // as chosen in the first loop.
            assertEquals(section + " order", list.getOrderOptions().get(1), list.getCurrentOrder());
            assertTrue(section + " reversed", list.isReversed());
        }
        // with the custom sort on, no fixed order is ticked, and the custom dialog has the saved columns
        choose(again, MainActivity.Section.Gun);
        assertTrue("the custom sort is in force again", ((ItemListFragment) shown(again)).customSortEnabled);
        click(again, R.id.action_sort);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // While the custom sort is in force, no fixed order is checked in the sort dialog.
        assertEquals(ListView.INVALID_POSITION, sort.getListView().getCheckedItemPosition());
        sort.findViewById(R.id.custom_button).performClick();
        ShadowLooper.idleMainLooper();
        LinearLayout savedRow = (LinearLayout) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertEquals(2, ((Spinner) savedRow.getChildAt(0)).getSelectedItemPosition());
        assertTrue(((CheckBox) savedRow.getChildAt(1)).isChecked());
    }

    /** "Order Entered" lists permits and range sessions in the order they were added. */
    @Test
    public void orderEnteredListsRowsAsEntered() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        // The ids b, a, c are neither ascending nor descending, so only entry order can explain
        // the result.
        List<String> entered = Arrays.asList("b", "a", "c");
        for (String id : entered) {
            PermitsTest.savePermit(id, "Permit " + id, "", 30);
            // Every session gets the same timestamp, so the date cannot decide the order.
            RangeSessionsTest.session(id, "Session " + id, 1000000000000L);
        }
        for (MainActivity.Section section : new MainActivity.Section[] {MainActivity.Section.Permit, MainActivity.Section.RangeSession}) {
            choose(main, section);
            click(main, R.id.action_sort);
            // Item 0 of the sort dialog is Order Entered.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ItemListFragment<?> list = (ItemListFragment<?>) shown(main);
            assertEquals(3, list.recyclerView.getAdapter().getItemCount());
            assertEquals(section + " in entry order", entered, Arrays.asList(list.getItemIdAt(0), list.getItemIdAt(1), list.getItemIdAt(2)));
        }
    }
}
