/*
 * Lets the user mark a target photo and measures how tightly the shots grouped. loadTargetImage
 * puts a base bitmap in the view. onTouch then takes the first press as the aim point and each
 * later press as a bullet hole, and each time it redraws the view into a fresh markedBitmap so the
 * marks pile up. analyzeHoles turns the recorded holes into a mean point and a per-axis standard
 * deviation and draws them as an oval. The store action saves the base and marked images under a
 * new random id and hands the count and results to NewEditTargetActivity as extras.
 */
package com.taltedor.firearmenator;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import unnamed.AppLockManager;
import unnamed.FileUtils;
import unnamed.ScreenMetrics;
import unnamed.SettingsStore;

public class NewTargetAnalysisActivity extends AbstractFragmentActivity implements View.OnTouchListener {
    /**
     * Aim point in view pixel coordinates, set by the first press after each load or clear; while
     * null, the next press picks it.
     */
    public Point center = null;
    public Point stdDev = null;
    public Point groupingCenter = null;
    public ImageView targetView;
    /**
     * Point compares by x and y, so a second press on the same pixel is not added again while
     * rounds still goes up; rounds can therefore exceed holes.size().
     */
    public Set<Point> holes = new HashSet<>();
    /**
     * Set by analyzeHoles and cleared only by loadTargetImage, so the analysis runs once per
     * loaded image.
     */
    public boolean analyzed = false;
    public int rounds = 0;
    public Bitmap baseBitmap;
    /**
     * Latest annotated snapshot, replaced by every mark method; null until the first press after a
     * load or clear.
     */
    public Bitmap markedBitmap;

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the access check fails this returns before the layout is set, so targetView stays
        // null.
        if (!AppLockManager.getInstance().checkAccess(this)) return;

        getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleResId(), true);
        setContentView(R.layout.new_target_analysis);

        if( getActionBar() != null ) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        targetView = findViewById(R.id.target_analysis_view_target);
        targetView.setOnTouchListener(this);

        loadTargetImage();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.target_analysis, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_clear_target:
                // Reloading the base image drops the drawn marks, and loadTargetImage resets
                // analyzed so the analysis can run again. The count and results start over too.
                center = null;
                holes.clear();
                rounds = 0;
                stdDev = groupingCenter = null;
                markedBitmap = null;
                loadTargetImage();
                return true;

            case R.id.action_analyze_target:
                analyzeHoles();
                return true;

            case R.id.action_store_analysis:
                // Both bitmaps go into target_table under this one id, the base first and then the
                // marked one if any press was made.
                String id = UUID.randomUUID().toString();
                if (baseBitmap != null) {
                    MediaManager.getInstance().addImage("target_table", id, baseBitmap);
                }
                if (markedBitmap != null) {
                    MediaManager.getInstance().addImage("target_table", id, markedBitmap);
                }
                Intent editIntent = new Intent(this, NewEditTargetActivity.class);
                // The range id is copied through from the extras this activity was started with.
                editIntent.putExtra("RANGE_ID", (String)getIntent().getExtras().get("RANGE_ID"));
                editIntent.putExtra("ID", id);
                editIntent.putExtra("ROUNDS", rounds);
                // Each pair is added only when its value exists: the center after the first press,
                // the deviation and grouping center only after a successful analysis.
                if (center != null) {
                    editIntent.putExtra("CENTERX", center.x);
                    editIntent.putExtra("CENTERY", center.y);
                }
                if (stdDev != null) {
                    editIntent.putExtra("STDX", stdDev.x);
                    editIntent.putExtra("STDY", stdDev.y);
                }
                if (groupingCenter != null) {
                    editIntent.putExtra("GROUPINGCENTERX", groupingCenter.x);
                    editIntent.putExtra("GROUPINGCENTERY", groupingCenter.y);
                }
                startActivityForResult(editIntent, 0);
                // This activity reports RESULT_OK to its own caller and closes right after
                // launching the edit screen.
                this.setResult(RESULT_OK, this.getIntent());
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the first finger going down counts, and moves, lifts and extra pointers are
        // ignored; returning true keeps the rest of the gesture coming to this listener.
        if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            if (center == null) {
                center = new Point();
                center.x = (int)event.getX();
                center.y = (int)event.getY();
                markCenter(event.getX(), event.getY());
                Toast.makeText(this, "Now touch all the bullet holes.", Toast.LENGTH_LONG).show();
            } else {
                Point p = new Point();
                p.x = (int)event.getX();
                p.y = (int)event.getY();
                // Presses after an analysis still add holes and marks, but analyzeHoles will not
                // run again until a clear.
                holes.add(p);
                ++rounds;
                markBulletHole(event.getX(), event.getY());
            }
        }
        return true;
    }

    public final void analyzeHoles() {
        if (analyzed) {
            return;
        }

        if (center == null) {
            Toast.makeText(this, "You must select the center before analyzing.", Toast.LENGTH_LONG).show();
            return;
        }

        if (holes.size() == 0) {
            Toast.makeText(this, "You must touch the holes made on the target.", Toast.LENGTH_LONG).show();
            return;
        }
        // 1. average the holes
        // 2. find the difference from the average
        Point avg = new Point();
        // Sums and divides in int, so the mean is truncated: holes at x 10 and 13 give 23 / 2 =
        // 11.
        for (Point p : holes) {
            avg.x += p.x;
            avg.y += p.y;
        }
        avg.x /= holes.size();
        avg.y /= holes.size();
        // 3. standard deviation of the data
        int variancex = 0, variancey = 0;
        for (Point p : holes) {
            int diffx = p.x - avg.x;
            int diffy = p.y - avg.y;
            // The compound assignment casts the double square back to int. Continuing the example,
            // the diffs -1 and 2 add 1 + 4 = 5, dividing by 2 gives 2, and sqrt(2) truncates to a
            // deviation of 1.
            variancex += Math.pow(diffx, 2);
            variancey += Math.pow(diffy, 2);
        }
        // Dividing by the count, not the count minus one, gives the population variance; a single
        // hole yields 0 on both axes and a zero-sized oval.
        variancex /= holes.size();
        variancey /= holes.size();

        stdDev = new Point();
        stdDev.x = (int)Math.sqrt(variancex);
        stdDev.y = (int)Math.sqrt(variancey);

        // 4. plot min/max grouping
        groupingCenter = new Point();
        groupingCenter.x = avg.x;
        groupingCenter.y = avg.y;
        // The oval is centered on the mean of the holes; the aim point is drawn but never used in
        // the math.
        markGrouping(avg.x, avg.y, stdDev.x, stdDev.y);
        analyzed = true;
    }

    public void markBulletHole(float x, float y) {
        // Draws the view as it is shown now, earlier marks included, into a new view-sized bitmap
        // and then displays that bitmap, so the marks accumulate at the raw touch positions.
        markedBitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(markedBitmap);
        targetView.draw(canvas);

        Paint paint = new Paint();
        paint.setColor(PreferenceManager.getDefaultSharedPreferences(this).getInt("bullet_hole_color", Color.BLUE));
        // Outer dot of radius 7 in the bullet_hole_color preference, blue by default, with a white
        // center of radius 2.
        canvas.drawCircle(x, y, 7, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, 2, paint);
        targetView.setImageBitmap(markedBitmap);
    }

    public void markCenter(float x, float y) {
        // Same snapshot-and-replace steps as markBulletHole, with a radius 10 marker in
        // center_color, red by default, and a black dot of radius 3.
        markedBitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(markedBitmap);
        targetView.draw(canvas);

        Paint paint = new Paint();
        paint.setColor(PreferenceManager.getDefaultSharedPreferences(this).getInt("center_color", Color.RED));
        canvas.drawCircle(x, y, 10, paint);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(x, y, 3, paint);
        targetView.setImageBitmap(markedBitmap);
    }

    public void markGrouping(float x, float y, int w, int h) {
        markedBitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(markedBitmap);
        targetView.draw(canvas);

        Paint paint = new Paint();
        paint.setColor(PreferenceManager.getDefaultSharedPreferences(this).getInt("grouping_color", Color.CYAN));
        // Alpha 100 of 255 leaves the marks under the oval visible.
        paint.setAlpha(100);
        RectF rect = new RectF();
        // The half-extents use int division, so odd sizes lose a pixel: w 5 gives x - 2 to x + 2,
        // an oval 4 wide. The whole oval spans one deviation across.
        float left = x - w / 2, top = y - h / 2;
        float right = x + w / 2, bottom = y + h/2;
        rect.set(left, top, right, bottom);
        canvas.drawOval(rect, paint);
        targetView.setImageBitmap(markedBitmap);
    }

    public final void loadTargetImage() {
        // A PATH extra holds a content Uri for a new import; without it the image is looked up by
        // the ID extra among the stored target images.
        if (getIntent().getExtras().get("PATH") != null) {
            // newly imported image
            int size = ScreenMetrics.getScreenSize(this);
            try {
                InputStream inputStream = getContentResolver().openInputStream((Uri) getIntent().getExtras().get("PATH"));
                // decodeScaledBitmap takes a file path, so the stream is first copied to a temp
                // file; the screen size is passed as both bounds.
                File copiedFile = FileUtils.copyStreamToTempFile(this, inputStream, "import_image");
                baseBitmap = MediaManager.decodeScaledBitmap(copiedFile.getPath(), size, size, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            String id = (String) getIntent().getExtras().get("ID");
            String[] files = MediaManager.getInstance().getImagePaths("target_table", id);
            if (files != null && files.length > 0) {
                // Only the first stored path is used, which is the base image when the store
                // action saved both.
                baseBitmap = MediaManager.getInstance().loadBitmap(files[0]);
                Matrix matrix = new Matrix();
                // A CENTER fit gives one uniform factor, 2000 over the larger side, and it
                // enlarges small images too: 4000x3000 becomes 2000x1500 and 1000x500 becomes
                // 2000x1000.
                matrix.setRectToRect(new RectF(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight()),
                        new RectF(0, 0, 2000, 2000), Matrix.ScaleToFit.CENTER);
                float[] values = new float[9];
                matrix.getValues(values);
                baseBitmap = Bitmap.createScaledBitmap(baseBitmap, (int) (baseBitmap.getWidth() * values[Matrix.MSCALE_X]), (int) (baseBitmap.getHeight() * values[Matrix.MSCALE_Y]), true);
            }
        }

        if (baseBitmap == null) {
            Toast.makeText(this, "There was an error loading image. Images must be local images.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        targetView.setImageBitmap(baseBitmap);
        analyzed = false;
        Toast.makeText(this, "Touch the center of target.", Toast.LENGTH_LONG).show();
    }
}
