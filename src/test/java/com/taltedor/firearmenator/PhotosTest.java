/*
 * Drives the gun editor's photo features under Robolectric: adding pictures through the system
 * camera, the app's CameraActivity and the gallery picker, the free build's two-photo limit, the
 * thumbnail strip with full-screen viewing, and drag-to-reorder, drag-to-share and drag-to-delete.
 * The private helpers click menu items and dialog buttons, write small JPEG files, lay out the
 * thumbnail RecyclerView and fire drag events, and they drain the main looper so that posted work
 * has run before the assertions. Stored photos are checked through MediaManager ids for the "guns"
 * table, and background saves are awaited with a polling loop. Two further tests check that
 * deleting a gun removes every media_extra row of a large photo, and that a failed capture closes
 * the progress dialog and makes the capture button clickable again.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipDescription;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;
import com.taltedor.firearmenator.image.FullScreenViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.DatabaseHelper;
import unnamed.Firearm;
import unnamed.GunRepository;
import unnamed.SettingsStore;

/** Photos on the gun editor (the same AbstractFragmentActivity code serves every editor). */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /**
     * Drains the main looper after the click so the button's handlers, and any dialog they post,
     * have run before the caller looks.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first so a dialog shown by posted work exists before ShadowAlertDialog reports the
     * most recent one.
     */
    private static AlertDialog latestAlert() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Creates the parent directories first because the target path may not exist yet; an 8x8
     * bitmap is enough to produce a decodable JPEG.
     */
    private static void writePicture(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Answers the add-picture dialog with one button and returns the intent the editor starts.
     * Once a camera preference is stored, the positive button leads straight to a camera intent
     * and the negative one to the gallery pick.
     */
    private static Intent choose(NewEditGunActivity ed, int button) {
        shadowOf(ed).clickMenuItem(R.id.action_add_picture);
        press(latestAlert(), button);
        ShadowLooper.idleMainLooper();
        return shadowOf(ed).getNextStartedActivity();
    }

    /**
     * Returns the gun's media ids in their stored order, which the reorder and delete assertions
     * compare.
     */
    private static String[] ids(String gunId) {
        return MediaManager.getInstance().getMediaIds("guns", gunId);
    }

    /**
     * Expects the thumbnail RecyclerView to be the first child of imageViewLayout. Measuring and
     * laying it out at 1000x300 makes it create child views; without this, getChildAt finds no
     * thumbnails.
     */
    private static RecyclerView strip(NewEditGunActivity ed) {
        RecyclerView strip = (RecyclerView) ((LinearLayout) ed.findViewById(R.id.imageViewLayout)).getChildAt(0);
        strip.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 1000, 300);
        return strip;
    }

    /**
     * Sends ENTERED and then DROP to the target, with the dragged view as local state and no clip
     * description.
     */
    private static void drop(View target, View dragged) {
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_ENTERED, 0, 0, 0, 0, 0, dragged,
                (ClipDescription) null, null, null, null, false));
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, dragged,
                (ClipDescription) null, null, null, null, false));
    }

    /**
     * Polls at most 400 times, 25 ms apart (about 10 seconds), and drains the main looper each
     * round so results posted back from background threads arrive. A timeout returns quietly and
     * leaves the caller's assertion to fail; the last idle flushes work posted after the condition
     * became true.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void photosOnGunEditor() throws Exception {
        SafeTestSupport.openMain();
        // Grants the camera permission up front so the camera path runs without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Firearm g = new Firearm();
        g.setId("gun1");
        g.setName("Field");
        GunRepository.getInstance().save(g);
        NewEditGunActivity ed = Robolectric.buildActivity(NewEditGunActivity.class,
                new Intent().putExtra("ID", "gun1")).setup().get();

        // Take a photo: the first time asks which camera; the system camera writes the shared file.
        shadowOf(ed).clickMenuItem(R.id.action_add_picture);
        // The positive button picks the camera. No camera preference is stored yet, so a second
        // dialog asks which camera to use.
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Use System Camera", shadowOf(latestAlert()).getTitle().toString());
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        Intent camera = shadowOf(ed).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Writes a real JPEG where the camera intent's EXTRA_OUTPUT points, so a RESULT_OK with
        // null data still finds an image to store.
        writePicture(MediaManager.getLastPictureFile(ed));
        shadowOf(ed).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, ids("gun1").length);

        // With the preference on the built-in camera, the app's CameraActivity is started.
        SettingsStore.setUseSystemCamera(ed, false);
        Intent own = choose(ed, AlertDialog.BUTTON_POSITIVE);
        assertEquals(CameraActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("gun1", own.getStringExtra("ID"));
        assertEquals("guns", own.getStringExtra("TABLE"));

        // Choose an existing photo from the gallery.
        Intent pick = choose(ed, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(ed.getExternalFilesDir(null), "picked.jpg");
        writePicture(picked);
        shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image is stored off the main thread, so the test waits for the second id
        // before reading the ids.
        waitFor(() -> ids("gun1").length == 2);
        String[] two = ids("gun1");
        assertEquals(2, two.length);

        // The free build offers the upgrade for a third photo.
        shadowOf(ed).clickMenuItem(R.id.action_add_picture);
        // With two photos already stored, the add action shows the upgrade dialog and no picture
        // source.
        assertEquals("Upgrade to Gun Safe", shadowOf(latestAlert()).getTitle().toString());

        // Thumbnails, and a tap opens them full screen.
        RecyclerView strip = strip(ed);
        assertEquals(2, strip.getChildCount());
        strip.getChildAt(1).performClick();
        Intent full = shadowOf(ed).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), full.getComponent().getClassName());
        // Tapping position 1 passes that photo's media id, matching index 1 of the stored order.
        assertEquals(two[1], full.getStringExtra("ID"));
        FullScreenViewActivity viewer = Robolectric.buildActivity(FullScreenViewActivity.class, full).setup().get();
        ViewPager pager = (ViewPager) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        // The viewer opens on the tapped photo's page and still lets the pager move to page 0.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, pager.getCurrentItem());

        // Drag the second thumbnail onto the first: the order is swapped.
        View second = strip.getChildAt(1);
        // The long click must report that it was handled, which starts the drag that drop
        // completes.
        assertTrue(second.performLongClick());
        drop(strip.getChildAt(0), second);
        // The swap is saved in the background, so the test waits until the stored order changes.
        waitFor(() -> ids("gun1")[0].equals(two[1]));
        assertArrayEquals(new String[] {two[1], two[0]}, ids("gun1"));

        // Drag onto share: a chooser with the image.
        strip = strip(ed);
        View first = strip.getChildAt(0);
        first.performLongClick();
        drop(ed.findViewById(R.id.imageControl_share), first);
        Intent chooser = shadowOf(ed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing wraps an ACTION_SEND intent inside the chooser; the image travels as
        // EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Drag onto delete: the photo is gone.
        first.performLongClick();
        drop(ed.findViewById(R.id.imageControl_delete), first);
        // Dropping on delete removes the photo that was moved to the front, which leaves only the
        // other one.
        waitFor(() -> ids("gun1").length == 1);
        assertArrayEquals(new String[] {two[0]}, ids("gun1"));

        // The built-in camera (the preference above) stores the shot and returns to the editor.
        NewEditGunActivity other = Robolectric.buildActivity(NewEditGunActivity.class, new Intent()).setup().get();
        Intent ownCamera = choose(other, AlertDialog.BUTTON_POSITIVE);
        assertEquals(CameraActivity.class.getName(), ownCamera.getComponent().getClassName());
        // The pause and resume cycle exercises the camera being released on pause and opened again
        // on resume.
        CameraActivity cameraScreen = Robolectric.buildActivity(CameraActivity.class, ownCamera).setup()
                .pause().resume().get();
        // Coming back to the screen opens the camera that the pause released.
        assertFalse(shadowOf(cameraScreen.camera).isReleased());
        cameraScreen.findViewById(R.id.button_capture).performClick();
        // The capture finishes the screen asynchronously, so the test waits for isFinishing before
        // reading the result.
        waitFor(cameraScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cameraScreen).getResultCode());
        shadowOf(other).receiveResult(ownCamera, Activity.RESULT_OK, shadowOf(cameraScreen).getResultIntent());
        assertEquals(1, ids(other.getItemId()).length);
        assertEquals(1, strip(other).getChildCount());
    }

    /**
     * Counts every row of media_extra in the whole database, which the large-photo test treats as
     * that photo's segments.
     */
    private static int segments() {
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM media_extra", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Deleting a gun deletes every segment of a photo too large for one row. */
    @Test
    public void deletingAGunDeletesItsLargePhoto() throws Exception {
        SafeTestSupport.openMain();
        Firearm gun = new Firearm();
        gun.initialize();
        gun.setId("big");
        GunRepository.getInstance().save(gun);
        int side = 1200;
        // 1200x1200 = 1,440,000 random pixels, made fully opaque by OR-ing 0xFF000000. Noise
        // compresses poorly, so the photo is too large for one row, and seed 1 makes every run
        // store the same image.
        int[] noise = new java.util.Random(1).ints(side * side).map(c -> c | 0xFF000000).toArray();
        MediaManager.getInstance().addImage("guns", "big", Bitmap.createBitmap(noise, side, side, Bitmap.Config.ARGB_8888));
        assertTrue("the photo is stored in segments", segments() > 0);
        GunRepository.getInstance().deleteById("big");
        assertEquals(0, ids("big").length);
        // No other media exists in this test, so the count returning to 0 shows that every segment
        // went with the gun.
        assertEquals(0, segments());
    }

    /** A capture the camera cannot start closes the "Processing Image" dialog and lets the user retry. */
    @Test
    public void failedCaptureClosesDialog() throws Exception {
        SafeTestSupport.openMain();
        CameraActivity cameraScreen = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("ID", "gun1").putExtra("TABLE", "guns")).setup().get();
        // Clearing the camera field makes the capture fail instead of taking a picture.
        cameraScreen.camera = null;
        View capture = cameraScreen.findViewById(R.id.button_capture);
        capture.performClick();
        // The latest dialog after the click is the progress dialog that the failure must close.
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The capture button is not clickable while processing; after the failure it becomes
        // clickable again and the screen stays open for a retry.
        waitFor(() -> capture.isClickable());
        assertTrue(capture.isClickable());
        assertTrue(!progress.isShowing());
        assertTrue(!cameraScreen.isFinishing());
    }
}
