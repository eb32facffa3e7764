/*
 * Drives a whole target analysis under Robolectric, with each step reading the state the step
 * before left behind. A blank-password safe and session s1 are set up first. The session editor's
 * add-target menu then leads through two dialogs to the camera, and a white 300×300 picture is put
 * under the camera's id before its result comes back. Taps sent straight to the analysis
 * activity's onTouch mark a centre and holes, and its menu clears, analyses and stores them. The
 * stored intent opens the target editor, and after its teardown TargetManager loads the saved
 * record.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


import unnamed.ShotRecord;
import unnamed.TargetManager;

/**
 * At mdpi one dp is one pixel, so the screen is 400×600 pixels; the result estimate below is
 * measured against that 400-pixel short side.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h600dp-mdpi")
public class TargetAnalysisTest {

    /**
     * Sends a down and an up at the same point and time straight to onTouch with the target view,
     * without going through view dispatch.
     */
    static void tap(NewTargetAnalysisActivity a, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        a.onTouch(a.targetView, down);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        a.onTouch(a.targetView, up);
    }

    /**
     * A picture chosen in the session editor opens the analysis; the centre and holes are marked
     * in the preference colours, clear starts over, the analysis gives the group centre and
     * spread, and storing it opens the target editor with the rounds and the estimated result.
     */
    @Test
    public void markShotsAnalyseAndStoreTarget() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        RangeSessionsTest.session("s1", "North", 2000000000000L);
        // commit writes synchronously, so the marker colours are in place before the analysis
        // activity is built and draws with them.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putInt("center_color", Color.RED)
                .putInt("bullet_hole_color", Color.GREEN)
                .putInt("grouping_color", Color.BLUE).commit();

        NewEditRangeSessionActivity sessionEditor = Robolectric.buildActivity(NewEditRangeSessionActivity.class,
                new Intent(main, NewEditRangeSessionActivity.class).putExtra("ID", "s1")).setup().get();
        shadowOf(sessionEditor).clickMenuItem(R.id.action_add_target);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // First use of the camera: choose the in-app camera, which stores its photo under the id given.
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent camera = shadowOf(sessionEditor).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        String photoId = camera.getStringExtra("ID");
        Bitmap white = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // Puts the white picture under the table and id that the camera intent names, then hands
        // the same intent back as an OK result.
        MediaManager.getInstance().addImage(camera.getStringExtra("TABLE"), photoId, white);
        shadowOf(sessionEditor).receiveResult(camera, Activity.RESULT_OK, camera);
        Intent analyse = shadowOf(sessionEditor).getNextStartedActivity();
        assertEquals(NewTargetAnalysisActivity.class.getName(), analyse.getComponent().getClassName());
        assertEquals(photoId, analyse.getStringExtra("ID"));

        ActivityController<NewTargetAnalysisActivity> c = Robolectric.buildActivity(NewTargetAnalysisActivity.class, analyse).setup();
        NewTargetAnalysisActivity a = c.get();
        tap(a, 100, 100);
        tap(a, 150, 150);
        // Pixels a few steps right of each tap carry the marker colour, so a mark is wider than
        // one pixel; of the two taps, only the second counts as a round.
        assertEquals(Color.RED, a.markedBitmap.getPixel(107, 100));
        assertEquals(Color.GREEN, a.markedBitmap.getPixel(155, 150));
        assertEquals(1, a.rounds);
        shadowOf(a).clickMenuItem(R.id.action_clear_target);
        assertNull(a.center);
        assertEquals(0, a.rounds);
        // After clear the view shows the very same base bitmap object again, not a copy.
        assertSame(a.baseBitmap, ((BitmapDrawable) a.targetView.getDrawable()).getBitmap());

        // Centre (100,100); holes (80,100), (120,100), (100,130): mean (100,110); variances
        // (400+400+0)/3 = 266 and (100+100+400)/3 = 200, so spread (16,14).
        tap(a, 100, 100);
        tap(a, 80, 100);
        tap(a, 120, 100);
        tap(a, 100, 130);
        shadowOf(a).clickMenuItem(R.id.action_analyze_target);
        // Only the three taps after the centre enter the mean and spread; the centre only sets the
        // offset, here 110 − 100 = 10 in y.
        assertEquals(100, a.groupingCenter.x);
        assertEquals(110, a.groupingCenter.y);
        assertEquals(16, a.stdDev.x);
        assertEquals(14, a.stdDev.y);
        // Blue at alpha 100 over white: 255 * 155 / 255 = 155 in red and green.
        int grouped = a.markedBitmap.getPixel(100, 110);
        // A tolerance of 2 allows for rounding in the blend, while blue stays 255 because white
        // and blue both have full blue.
        assertTrue(Math.abs(Color.red(grouped) - 155) <= 2 && Color.blue(grouped) == 255);

        shadowOf(a).clickMenuItem(R.id.action_store_analysis);
        assertTrue(a.isFinishing());
        // The session editor gets the analysis intent back as an OK result, and handling that
        // result must remove the camera's photo.
        shadowOf(sessionEditor).receiveResult(analyse, Activity.RESULT_OK, analyse);
        assertTrue("the camera photo is dropped", !MediaManager.getInstance().hasImage("target_table", photoId));
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(3, store.getIntExtra("ROUNDS", -1));
        assertEquals("s1", store.getStringExtra("RANGE_ID"));
        String id = store.getStringExtra("ID");
        assertEquals(2, MediaManager.getInstance().getImageIds("target_table", id).length);

        // Offset 10, spread 16 of the 400-pixel short side: 0.04, between 0.03 and 0.07.
        ActivityController<NewEditTargetActivity> t = Robolectric.buildActivity(NewEditTargetActivity.class, store).setup();
        assertEquals("3", t.get().getTextById(R.id.target_rounds_fired));
        assertEquals(ShotRecord.Analysis.PRETTY_GOOD.ordinal(),
                ((Spinner) t.get().findViewById(R.id.target_analysis)).getSelectedItemPosition());
        // The target is loaded only after the editor has been paused, stopped and destroyed, and
        // it must then hold the session id, the rounds and the PRETTY_GOOD estimate.
        t.pause().stop().destroy();
        ShotRecord saved = TargetManager.getInstance().loadTarget(id);
        assertEquals("s1", saved.getRangeId());
        assertEquals(3, saved.getRoundsFired());
        assertEquals(ShotRecord.Analysis.PRETTY_GOOD, saved.getAnalysis());
    }
}
