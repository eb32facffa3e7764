/*
 * Exercises permits end to end on the main screen and in the permit editor under Robolectric.
 * Helpers open the Permit section, start the editor from the intent the main screen queued, drive
 * the date picker and alert dialogs, and read the permit list back as text after forcing a measure
 * and layout pass on its RecyclerView. Results are checked both on screen and in PermitRepository
 * and MediaManager. Each action is followed by idling the main looper so that posted work has run.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.PermitRecord;
import unnamed.PermitRepository;

/**
 * Permits as a person handles them: the list on the main screen, the editor, the copy or delete
 * long press and the sort menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PermitsTest {

    /** Opens the main screen on the Permit section through the drawer. */
    static com.taltedor.firearmenator.free.MainActivity openPermits() throws Exception {
        return showPermits(SafeTestSupport.openMain());
    }

    static com.taltedor.firearmenator.free.MainActivity showPermits(com.taltedor.firearmenator.free.MainActivity main) {
        // The row position is looked up with getSections rather than taken from the section's
        // ordinal.
        main.drawerList.performItemClick(null, main.getSections().indexOf(MainActivity.Section.Permit), 0);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Starts the editor the main screen's last request asked for. */
    static ActivityController<PermitEditActivity> openEditor(Activity from) {
        // Consumes the next queued started intent, so it must be called once per editor start. It
        // fails if that intent is not for the permit editor.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(PermitEditActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PermitEditActivity.class, next).setup();
    }

    /** Picks the date in the expiration field's date picker. */
    static void pickExpiration(PermitEditActivity editor, Calendar date) {
        // The date field is a compound view; its inner date_chooser opens a DatePickerDialog,
        // which is then the latest dialog.
        editor.findViewById(R.id.date_permit_expiration_id).findViewById(R.id.date_chooser).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are 0-based, as DatePicker expects, so the month is passed through
        // unchanged.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a button of the latest alert dialog; its listener runs from the main looper. */
    static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of every row the permit list shows, one string per row. */
    static List<String> rows(com.taltedor.firearmenator.free.MainActivity main) {
        // The looper is idled first so that pending adapter updates land. An exact 1080 by 1920
        // measure and layout is then forced so the rows are bound as child views without a real
        // window; only rows that fit in that height are returned.
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.permitFragment.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(list.getChildAt(i), row);
            // Each row's texts are joined with spaces in view order and trimmed, so a row string
            // starts with its first TextView's text.
            rows.add(row.toString().trim());
        }
        return rows;
    }

    /**
     * Like MainScreenTest.collectTexts, but builds a single string; TextViews are not descended
     * into.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void permitIsAddedListedOpenedEditedAndDeleted() throws Exception {
        com.taltedor.firearmenator.free.MainActivity main = openPermits();
        // New on the Permit section queues the permit editor. Its item id is read before anything
        // is typed, so the record can be looked up later.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_new));
        ActivityController<PermitEditActivity> editor = openEditor(main);
        PermitEditActivity ed = editor.get();
        String id = ed.getItemId();

        type(ed, R.id.permit_state_or_name, "Texas");
        type(ed, R.id.permit_description, "Concealed Carry Permit");
        Calendar expiry = Calendar.getInstance();
        // Two years ahead, so the expiry year shown in the list row can be checked.
        expiry.add(Calendar.YEAR, 2);
        pickExpiration(ed, expiry);
        // The first expiry date asks about notifications; enabling shows the alert settings.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, ed.findViewById(R.id.alertLayout).getVisibility());
        assertTrue(((CheckBox) ed.findViewById(R.id.useAlert)).isChecked());
        ((Spinner) ed.findViewById(R.id.alert_date)).setSelection(PermitRecord.AlertDate.Custom.ordinal());
        // The looper is idled so that the Custom selection has been handled before a day count is
        // typed.
        ShadowLooper.idleMainLooper();
        type(ed, R.id.alert_custom_days, "45");
        type(ed, R.id.permit_notes, "Renew by mail");

        // A photo chosen from the gallery.
        File photo = new File(ed.getCacheDir(), "permit.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(shadowOf(ed).clickMenuItem(R.id.action_add_picture));
        // The negative button of the picture source dialog leads to the ACTION_PICK intent.
        answer(AlertDialog.BUTTON_NEGATIVE);
        Intent pick = shadowOf(ed).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picked file is copied on a worker thread and added from the main looper.
        for (int i = 0; i < 200 && MediaManager.getInstance().getMediaIds("permits", id).length == 0; i++) {
            // Polls up to 200 times at 25 ms, about 5 s in all, idling the looper each time so the
            // media added from the worker can land.
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, MediaManager.getInstance().getMediaIds("permits", id).length);

        // Done saves and closes the editor; the controller is then taken through to destroy.
        assertTrue(shadowOf(ed).clickMenuItem(R.id.action_done));
        editor.pause().stop().destroy();

        // The list shows the description, state and expiration.
        List<String> rows = rows(main);
        assertEquals(1, rows.size());
        String shown = rows.get(0);
        assertTrue(shown, shown.contains("Concealed Carry Permit") && shown.contains("Texas")
                && shown.contains(String.valueOf(expiry.get(Calendar.YEAR))));

        // Tapping the row opens the permit with every field loaded back.
        main.permitFragment.recyclerView.getChildAt(0).performClick();
        // The row click starts the editor from the fragment's activity, which is the main screen.
        editor = openEditor(main.permitFragment.getActivity());
        ed = editor.get();
        assertEquals(id, ed.getItemId());
        assertEquals("Texas", text(ed, R.id.permit_state_or_name));
        assertEquals("Concealed Carry Permit", text(ed, R.id.permit_description));
        // The permit type was never chosen, so the spinner is expected at the Permit entry.
        assertEquals(PermitRecord.PermitType.Permit.ordinal(), ((Spinner) ed.findViewById(R.id.permit_type)).getSelectedItemPosition());
        Calendar loaded = Calendar.getInstance();
        loaded.setTimeInMillis(ed.getDateMillis(R.id.date_permit_expiration_id));
        assertEquals(expiry.get(Calendar.YEAR), loaded.get(Calendar.YEAR));
        // Year and day of year are compared rather than milliseconds, since only a date was
        // picked.
        assertEquals(expiry.get(Calendar.DAY_OF_YEAR), loaded.get(Calendar.DAY_OF_YEAR));
        assertTrue(((CheckBox) ed.findViewById(R.id.useAlert)).isChecked());
        assertEquals(PermitRecord.AlertDate.Custom.ordinal(), ((Spinner) ed.findViewById(R.id.alert_date)).getSelectedItemPosition());
        assertEquals("45", text(ed, R.id.alert_custom_days));
        assertEquals("Renew by mail", text(ed, R.id.permit_notes));
        assertEquals(1, ((ViewGroup) ed.findViewById(R.id.imageViewLayout)).getChildCount());

        // An edit is saved when the editor is left.
        type(ed, R.id.permit_notes, "Renewed");
        // There is no Done here: leaving the editor through pause, stop and destroy alone must
        // save the changed notes.
        editor.pause().stop().destroy();
        assertEquals("Renewed", PermitRepository.getInstance().getPermit(id).getNotes());

        // Long press, Delete, then confirm: the permit and its photo go.
        rows(main);
        main.permitFragment.recyclerView.getChildAt(0).performLongClick();
        // The negative button picks Delete in the long-press dialog and the positive button
        // confirms it. Both the permit and its media must then be gone.
        answer(AlertDialog.BUTTON_NEGATIVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(PermitRepository.getInstance().getPermit(id));
        assertEquals(0, MediaManager.getInstance().getMediaIds("permits", id).length);
        assertEquals(0, rows(main).size());
    }

    /**
     * Writes a permit straight to the repository. The expiration is now plus days × 86400000L; the
     * long literal widens the product, so 300 days gives 25,920,000,000 ms without int overflow.
     */
    static void savePermit(String id, String description, String state, int expiresInDays) {
        PermitRecord permit = new PermitRecord();
        permit.setId(id);
        permit.setDescription(description);
        permit.setName(state);
        permit.setExpiration(System.currentTimeMillis() + expiresInDays * 86400000L);
        PermitRepository.getInstance().savePermit(permit);
    }

    @Test
    public void sortMenuOrdersThePermitList() throws Exception {
        com.taltedor.firearmenator.free.MainActivity main = SafeTestSupport.openMain();
        // Expirations 300, 30 and 100 days out give the expiry order b, c, a. The descriptions
        // sort alphabetically as Concealed, Hunting, Range.
        savePermit("a", "Hunting License", "Ohio", 300);
        savePermit("b", "Range Membership", "", 30);
        savePermit("c", "Concealed Carry Permit", "Texas", 100);
        showPermits(main);

        // Sort, "Description", reversed.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sort));
        AlertDialog sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) sort.findViewById(R.id.reverse_box)).setChecked(true);
        // Reverse is set before the order is clicked, so descending description puts Range
        // Membership first and Concealed Carry Permit last.
        shadowOf(sort).clickOnItem(PermitRepository.SortOrder.DESCRIPTION.ordinal());
        ShadowLooper.idleMainLooper();
        List<String> rows = rows(main);
        assertTrue(rows.get(0), rows.get(0).startsWith("Range Membership"));
        assertTrue(rows.get(2), rows.get(2).startsWith("Concealed Carry Permit"));

        // Sort, "Expiration": the first to expire comes first.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sort));
        sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) sort.findViewById(R.id.reverse_box)).setChecked(false);
        // With reverse unchecked, expiration order is ascending: 30, 100, then 300 days.
        shadowOf(sort).clickOnItem(PermitRepository.SortOrder.EXPIRATION.ordinal());
        rows = rows(main);
        assertTrue(rows.get(0), rows.get(0).startsWith("Range Membership"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Concealed Carry Permit"));
        assertTrue(rows.get(2), rows.get(2).startsWith("Hunting License"));

        // Delete all, after the confirmation, empties the list.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_delete_all_items));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmed delete all must empty the repository itself, not only the list.
        ShadowLooper.idleMainLooper();
        assertTrue(PermitRepository.getInstance().getAll().isEmpty());
    }

    @Test
    public void permitWithoutNameIsSavedAsUnnamedUnlessItIsEmpty() throws Exception {
        com.taltedor.firearmenator.free.MainActivity main = openPermits();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_new));
        ActivityController<PermitEditActivity> editor = openEditor(main);
        String empty = editor.get().getItemId();
        // An editor opened and left with nothing entered stores no permit.
        editor.pause().stop().destroy();
        assertNull("an empty permit is not stored", PermitRepository.getInstance().getPermit(empty));

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_new));
        editor = openEditor(main);
        String withNotes = editor.get().getItemId();
        // Notes alone are enough for the permit to be stored, and the empty description is filled
        // with the default text checked below.
        type(editor.get(), R.id.permit_notes, "Card in the glove box");
        editor.pause().stop().destroy();
        PermitRecord saved = PermitRepository.getInstance().getPermit(withNotes);
        assertNotNull("a permit with notes but no name is stored", saved);
        assertEquals("Unnamed License/Permit", saved.getDescription());
    }
}
