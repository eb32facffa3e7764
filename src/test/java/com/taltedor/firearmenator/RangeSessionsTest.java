/*
 * Exercises range sessions end to end under Robolectric. It covers the main screen's session list
 * (row content, best-target picture, and a sort whose reverse flag survives a restart), copy,
 * delete and open from the list, creating and editing a session, and a session's targets charging
 * rounds fired to ammunition and gun. Static helpers save sessions and targets straight to their
 * repositories, make solid-color pictures, force a layout so RecyclerView rows exist, and read
 * rows by adapter position. Editors are driven through ActivityController, and their values are
 * checked only after pause, stop and destroy, because that is when the tests expect them to be
 * saved.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import unnamed.AmmoItem;
import unnamed.AmmoStore;
import unnamed.Firearm;
import unnamed.GunRepository;
import unnamed.RangeSessionRecord;
import unnamed.RangeSessionRepository;
import unnamed.ShotRecord;
import unnamed.TargetManager;

@RunWith(RobolectricTestRunner.class)
public class RangeSessionsTest {

    /**
     * Saves directly through the repository, skipping the UI; the date is in epoch milliseconds.
     */
    static RangeSessionRecord session(String id, String name, long date) {
        RangeSessionRecord s = new RangeSessionRecord();
        s.setId(id);
        s.setName(name);
        s.setDate(date);
        RangeSessionRepository.getInstance().saveSession(s);
        return s;
    }

    /**
     * Builds a target attached to session rangeId, scoring score out of maxScore, and saves it
     * through TargetManager.
     */
    static ShotRecord target(String id, String rangeId, int score, int maxScore) {
        ShotRecord t = new ShotRecord();
        t.setId(id);
        t.setRangeId(rangeId);
        t.setScore(score);
        t.setMaxScore(maxScore);
        TargetManager.getInstance().save(t, false, false);
        return t;
    }

    /**
     * A 40x40 bitmap filled with one color, enough for an image to be stored and decoded.
     */
    static Bitmap picture(int color) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Exact 1080x1920 measure specs make a RecyclerView bind its visible rows;
     * findViewHolderForAdapterPosition returns null for positions that have not been laid out.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Idles after switching sections so the list fragment is attached and its RecyclerView is
     * populated before layout.
     */
    static RangeSessionListFragment openRange(MainActivity main) {
        main.selectSection(MainActivity.Section.RangeSession);
        ShadowLooper.idleMainLooper();
        RecyclerView rows = main.rangeSessionFragment.recyclerView;
        layout(rows);
        return main.rangeSessionFragment;
    }

    /**
     * The position must already be laid out by layout(), or no view holder is found.
     */
    static View row(RangeSessionListFragment list, int position) {
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    static String name(RangeSessionListFragment list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.range_name)).getText().toString();
    }

    /** Rows show name, date and the best imaged target; sort keeps its reverse flag across a restart. */
    @Test
    public void listShowsBestTargetPictureAndKeepsReversedSort() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        session("s1", "Bravo", 2000000000000L);
        session("s2", "Alpha", 1000000000000L);
        target("t1", "s1", 40, 50);
        target("t2", "s1", 48, 50);
        target("t3", "s1", 50, 50);
        // Picks the best target that has a picture: t3 scores 50 but has none, and t2 at 48 beats
        // t1 at 40, so Bravo's row should show t2.
        MediaManager.getInstance().addImage("target_table", "t1", picture(Color.RED));
        MediaManager.getInstance().addImage("target_table", "t2", picture(Color.GREEN));
        RangeSessionListFragment list = openRange(main);

        assertEquals(2, list.recyclerView.getAdapter().getItemCount());
        // Row order under the starting sort is not what this test is about, so Bravo's position is
        // looked up by name.
        int bravo = name(list, 0).equals("Bravo") ? 0 : 1;
        assertEquals("t2", list.getItemIdForRow(bravo));
        ImageView image = row(list, bravo).findViewById(R.id.rowlayout_rangelist_image);
        // Glide decodes on its own threads, then sets the picture on the main thread.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertNotNull(image.getDrawable());
        assertTrue(((TextView) row(list, bravo).findViewById(R.id.date)).getText().length() > 0);

        shadowOf(main).clickMenuItem(R.id.action_sort);
        AlertDialog sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) shadowOf(sort).getView().findViewById(R.id.reverse_box)).setChecked(true);
        shadowOf(sort).clickOnItem(list.getSortOrders().indexOf(RangeSessionRepository.SortOrder.NAME));
        ShadowLooper.idleMainLooper();
        layout(list.recyclerView);
        // Name order reversed: Bravo comes before Alpha.
        assertEquals("Bravo", name(list, 0));
        assertEquals("Alpha", name(list, 1));
        shadowOf(main).clickMenuItem(R.id.action_sort);
        sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Reopening the dialog shows the stored sort state: reverse still checked and NAME still
        // selected.
        assertTrue("the dialog shows the chosen reverse", ((CheckBox) shadowOf(sort).getView().findViewById(R.id.reverse_box)).isChecked());
        assertEquals(list.getSortOrders().indexOf(RangeSessionRepository.SortOrder.NAME), sort.getListView().getCheckedItemPosition());
        sort.dismiss();

        // A fresh MainActivity from the same intent must read the sort back from storage; reversed
        // name order puts s1 (Bravo) before s2 (Alpha).
        MainActivity again = Robolectric.buildActivity(com.taltedor.firearmenator.free.MainActivity.class,
                main.getIntent()).setup().get();
        RangeSessionListFragment restarted = openRange(again);
        assertEquals(RangeSessionRepository.SortOrder.NAME, restarted.getCurrentSortOrder());
        assertEquals(Arrays.asList("s1", "s2"),
                Arrays.asList(restarted.getItemIdAt(0), restarted.getItemIdAt(1)));
    }

    /** Long-press copies or deletes a session (the delete takes its targets and pictures); a tap opens it. */
    @Test
    public void copyDeleteAndTapToEdit() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        session("s1", "Bravo", 2000000000000L);
        target("t1", "s1", 40, 50);
        MediaManager.getInstance().addImage("target_table", "t1", picture(Color.RED));
        RangeSessionListFragment list = openRange(main);

        row(list, 0).performLongClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Positive on the long-press dialog makes a copy.
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, RangeSessionRepository.getInstance().getAll().size());
        // Unreversed name order sorts "Bravo" before "Copy of Bravo", so the copy is at index 1.
        String copy = RangeSessionRepository.getInstance().getSessionIds(RangeSessionRepository.SortOrder.NAME, false).get(1);
        assertEquals("Copy of Bravo", RangeSessionRepository.getInstance().getSession(copy).getName());

        layout(list.recyclerView);
        // Finds the original by id, because the copy now shares the list.
        int original = list.getItemIdAt(0).equals("s1") ? 0 : 1;
        row(list, original).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The delete also removes the session's target t1 and that target's picture.
        assertNull(RangeSessionRepository.getInstance().getSession("s1"));
        assertNull(TargetManager.getInstance().loadTarget("t1"));
        assertTrue(!MediaManager.getInstance().hasImage("target_table", "t1"));

        layout(list.recyclerView);
        // Only the copy is left, at position 0, and tapping it opens the session editor with the
        // copy's id.
        row(list, 0).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(NewEditRangeSessionActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(copy, edit.getStringExtra("ID"));
    }

    /** New session from the main screen's menu: name, date and notes save, load back and update. */
    @Test
    public void addAndEditSession() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        RangeSessionListFragment list = openRange(main);
        shadowOf(main).clickMenuItem(R.id.action_new);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(NewEditRangeSessionActivity.class.getName(), add.getComponent().getClassName());

        ActivityController<NewEditRangeSessionActivity> blank = Robolectric.buildActivity(NewEditRangeSessionActivity.class, add).setup();
        // Running a new editor through its whole lifecycle without editing must store nothing.
        blank.pause().stop().destroy();
        assertEquals("an untouched new session is not stored", 0, RangeSessionRepository.getInstance().getAll().size());

        ActivityController<NewEditRangeSessionActivity> c = Robolectric.buildActivity(NewEditRangeSessionActivity.class, add).setup();
        NewEditRangeSessionActivity ed = c.get();
        ed.setTextById(R.id.range_session_name, "North Range");
        long day = new java.util.GregorianCalendar(2021, 2, 5).getTimeInMillis();
        ed.setDateMillis(R.id.range_session_date, day);
        ed.setTextById(R.id.range_session_notes, "windy");
        String id = ed.getItemId();
        // Tearing down the controller is what saves the new session; the id is read before that.
        c.pause().stop().destroy();

        // The session was saved outside the list, so the list is told to reload before it is
        // checked.
        list.notifyDataChanged();
        layout(list.recyclerView);
        assertEquals(1, list.recyclerView.getAdapter().getItemCount());
        assertEquals("North Range", name(list, 0));
        row(list, 0).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        ActivityController<NewEditRangeSessionActivity> c2 = Robolectric.buildActivity(NewEditRangeSessionActivity.class, edit).setup();
        NewEditRangeSessionActivity back = c2.get();
        assertEquals(id, back.getItemId());
        assertEquals("North Range", back.getTextById(R.id.range_session_name));
        // Reopening the saved session brings back the same name, date in milliseconds and notes.
        assertEquals(day, back.getDateMillis(R.id.range_session_date));
        assertEquals("windy", back.getTextById(R.id.range_session_notes));
        back.setTextById(R.id.range_session_notes, "calm");
        c2.pause().stop().destroy();
        // Editing updates the existing session: the notes change while the session count stays at
        // 1.
        assertEquals("calm", RangeSessionRepository.getInstance().getSession(id).getNotes());
        assertEquals(1, RangeSessionRepository.getInstance().getAll().size());
    }

    /**
     * Selects gun and ammo by finding their ids in the editor's id lists, so the ids must be
     * present in gunIds and ammoIds.
     */
    static NewEditTargetActivity fill(ActivityController<NewEditTargetActivity> c, String gun, String ammo, int rounds) {
        NewEditTargetActivity t = c.get();
        t.setSelection(R.id.target_gun, t.gunIds.indexOf(gun));
        t.setSelection(R.id.target_ammo, t.ammoIds.indexOf(ammo));
        t.setTextById(R.id.target_rounds_fired, String.valueOf(rounds));
        return t;
    }

    /**
     * A target added without a photo and edited from the session's list charges its rounds to the
     * ammunition and the gun (only the change on an edit, nothing with the preferences off); delete.
     */
    @Test
    public void targetsOfASessionChargeAmmoAndGun() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        Firearm gun = new Firearm();
        gun.setId("g1");
        gun.setName("Rifle");
        GunRepository.getInstance().save(gun);
        AmmoItem ammo = new AmmoItem();
        ammo.setId("a1");
        ammo.setCaliber("308");
        ammo.setCount(100);
        AmmoStore.getInstance().save(ammo);
        session("s1", "North", 2000000000000L);

        Intent open = new Intent(main, NewEditRangeSessionActivity.class).putExtra("ID", "s1");
        NewEditRangeSessionActivity sessionEditor = Robolectric.buildActivity(NewEditRangeSessionActivity.class, open).setup().get();
        shadowOf(sessionEditor).clickMenuItem(R.id.action_add_target);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent add = shadowOf(sessionEditor).getNextStartedActivity();
        assertEquals(NewEditTargetActivity.class.getName(), add.getComponent().getClassName());
        ActivityController<NewEditTargetActivity> c = Robolectric.buildActivity(NewEditTargetActivity.class, add).setup();
        NewEditTargetActivity t = fill(c, "g1", "a1", 10);
        long day = new java.util.GregorianCalendar(2021, 2, 5).getTimeInMillis();
        t.setDateMillis(R.id.target_date, day);
        t.setSelection(R.id.target_hand, ShotRecord.Hand.LEFT.ordinal());
        t.setTextById(R.id.target_distance, "25");
        t.setSelection(R.id.target_units, ShotRecord.Units.METERS.ordinal());
        t.setTextById(R.id.target_score, "45");
        t.setTextById(R.id.target_max_score, "50");
        t.setSelection(R.id.target_analysis, ShotRecord.Analysis.FAIR.ordinal());
        t.setTextById(R.id.target_notes, "prone");
        c.pause().stop().destroy();
        // Ammo starts at 100 and 10 rounds are charged, giving 90; the gun's rounds fired goes
        // from 0 to 10.
        assertEquals(90, AmmoStore.getInstance().findById("a1").getCount());
        assertEquals(10, GunRepository.getInstance().findById("g1").getRoundsFired());

        TargetAnalysisFragment targets = sessionEditor.targetsFragment;
        targets.notifyDataChanged();
        layout(targets.recyclerView);
        View row = targets.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("45/50", ((TextView) row.findViewById(R.id.score)).getText().toString());
        row.performClick();
        Intent edit = shadowOf(sessionEditor).getNextStartedActivity();
        // The edit intent carries the session id as RANGE_ID along with the target's own id.
        assertEquals("s1", edit.getStringExtra("RANGE_ID"));
        c = Robolectric.buildActivity(NewEditTargetActivity.class, edit).setup();
        t = c.get();
        assertEquals("g1", t.gunIds.get(t.getSelection(R.id.target_gun)));
        assertEquals("a1", t.ammoIds.get(t.getSelection(R.id.target_ammo)));
        assertEquals(day, t.getDateMillis(R.id.target_date));
        assertEquals(ShotRecord.Hand.LEFT.ordinal(), t.getSelection(R.id.target_hand));
        assertEquals("25", t.getTextById(R.id.target_distance));
        assertEquals(ShotRecord.Units.METERS.ordinal(), t.getSelection(R.id.target_units));
        assertEquals("50", t.getTextById(R.id.target_max_score));
        assertEquals(ShotRecord.Analysis.FAIR.ordinal(), t.getSelection(R.id.target_analysis));
        assertEquals("prone", t.getTextById(R.id.target_notes));
        assertEquals("10", t.getTextById(R.id.target_rounds_fired));
        fill(c, "g1", "a1", 15);
        c.pause().stop().destroy();
        // Changing the rounds from 10 to 15 charges only the 5 extra: ammo 90 - 5 = 85, gun 10 + 5
        // = 15.
        assertEquals(85, AmmoStore.getInstance().findById("a1").getCount());
        assertEquals(15, GunRepository.getInstance().findById("g1").getRoundsFired());

        // Turns off both the ammunition decrement and the gun rounds-fired preference, using the
        // keys as spelled here.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean("ammo_decremenent_preference", false)
                .putBoolean("gun_increment_rounds_fired_preference", false).commit();
        c = Robolectric.buildActivity(NewEditTargetActivity.class, edit).setup();
        fill(c, "g1", "a1", 20);
        c.pause().stop().destroy();
        // With both preferences off, the target stores 20 rounds while the ammo (85) and gun (15)
        // counts stay as they were.
        assertEquals(20, TargetManager.getInstance().loadTarget(edit.getStringExtra("ID")).getRoundsFired());
        assertEquals(85, AmmoStore.getInstance().findById("a1").getCount());
        assertEquals(15, GunRepository.getInstance().findById("g1").getRoundsFired());

        // Calls onResume directly so the targets list reloads before its rows are laid out.
        targets.onResume();
        layout(targets.recyclerView);
        // Long press, then negative to delete and positive to confirm, as with sessions.
        targets.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TargetManager.getInstance().getTargetIds("s1").isEmpty());
        assertEquals(0, targets.recyclerView.getAdapter().getItemCount());
    }
}
