/*
 * Robolectric tests that stock the ammunition store with three items across two calibers, open the
 * rounds-per-caliber charts from the main screen's menu, and check both the chart data and the
 * pixels actually drawn. openCharts builds that fixture and returns the open charts screen. settle
 * advances the main looper so chart animations finish before anything is read. picture renders the
 * whole window into a bitmap and a PNG file, and barColourAt and sliceColourAt turn a chart entry
 * into a pixel through pixel. The items go into the AmmoStore singleton through
 * AmmunitionTest.ammo, so both tests here depend on that helper's defaults.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.taltedor.firearmenator.charting.XYMarkerView;
import com.taltedor.firearmenator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import unnamed.AmmoBarChartFragment;
import unnamed.AmmoPieChartFragment;
import unnamed.AmmoStore;

/**
 * Native graphics mode makes View.draw paint real pixels into the bitmap, which the colour
 * assertions compare with each data set's colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AmmoChartsTest {

    /** Stores 70 rounds of 9mm (two spellings) and 100 of .45 ACP; opens the ammunition charts. */
    static AmmoCountChartsActivity openCharts() throws Exception {
        MainActivity main = SafeTestSupport.openMain();
        // The ammo helper saves straight into the AmmoStore singleton, which the charts later
        // read.
        AmmunitionTest.ammo("a", "9mm", 50, 0f);
        // This spelling differs from the first only in case and a trailing space; assertTotals
        // expects both merged into one caliber, 50 + 20 = 70.
        AmmunitionTest.ammo("b", "9MM ", 20, 0f);
        AmmunitionTest.ammo("c", ".45 ACP", 100, 0f);
        main.selectSection(MainActivity.Section.Ammunition);
        settle();
        // Robolectric records the started intent instead of launching it, so the charts activity
        // is built from that intent below.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_ammo_counts));
        Intent charts = shadowOf(main).getNextStartedActivity();
        assertEquals(AmmoCountChartsActivity.class.getName(), charts.getComponent().getClassName());
        // setup drives the activity through create, start, resume and visible, so its window has a
        // size before picture runs.
        AmmoCountChartsActivity activity = Robolectric.buildActivity(AmmoCountChartsActivity.class, charts).setup().get();
        settle();
        return activity;
    }

    /** Lets the charts' animations finish. */
    static void settle() {
        // idleFor moves the looper's fake clock three seconds ahead and runs every task due by
        // then, including animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Draws the activity into target/charts/NAME.png and returns the picture. */
    static Bitmap picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so an activity that was never laid out
        // fails here with a clear message.
        assertTrue("laid out", root.getWidth() > 0 && root.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/charts/" + name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect; the assertion fails
            // if encoding fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        return bitmap;
    }

    /** The picture's pixel at the chart's point x, y. */
    static int pixel(Bitmap bitmap, View chart, float x, float y) {
        int[] at = new int[2];
        chart.getLocationInWindow(at);
        // Chart coordinates are offset by the chart's position in the window, which matches the
        // bitmap because it was drawn from the decor view; a chart at (0, 210) and point (40.7,
        // 300.2) reads pixel (40, 510), since the casts truncate.
        return bitmap.getPixel(at[0] + (int) x, at[1] + (int) y);
    }

    /** Checks one entry per caliber, holding its total: .45 ACP 100, 9mm 70. Returns .45 ACP's index. */
    static int assertTotals(Chart<?> chart) {
        // Only the first data set is checked; its entry i is expected to belong to calibers[i].
        IDataSet<? extends Entry> set = chart.getData().getDataSetByIndex(0);
        assertEquals(2, set.getEntryCount());
        String[] calibers = AmmoStore.getInstance().getCalibers();
        // The store's caliber order must put .45 ACP first, which is why the method can return 0.
        assertEquals(".45 ACP", calibers[0]);
        // The second caliber may carry either spelling, so it is compared through sameCaliber
        // instead of by text.
        assertTrue(AmmoStore.sameCaliber("9mm", calibers[1]));
        assertEquals(100f, set.getEntryForIndex(0).getY(), 0f);
        assertEquals(70f, set.getEntryForIndex(1).getY(), 0f);
        return 0;
    }

    /**
     * Reads the pixel at the bar's horizontal centre, five pixels above its bottom edge, which
     * lies inside any bar taller than five pixels; a bottom of 800 samples y = 795.
     */
    static int barColourAt(Bitmap bitmap, BarChart chart, int index) {
        BarEntry entry = chart.getData().getDataSetByIndex(0).getEntryForIndex(index);
        RectF bounds = new RectF();
        chart.getBarBounds(entry, bounds);
        return pixel(bitmap, chart, bounds.centerX(), bounds.bottom - 5);
    }

    static int sliceColourAt(Bitmap bitmap, PieChart chart, int index) {
        // Samples the given slice at 95 percent of the pie's radius, near the rim.
        MPPointF point = chart.pointOnSlice(index, chart.getRadius() * 0.95f);
        return pixel(bitmap, chart, point.x, point.y);
    }

    static void tap(View view, float x, float y) {
        // A down and an up at the same point, sharing one down time and 50 ms apart, reach the
        // chart as a single tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns the first attached fragment of the type, or null; callers dereference the result at
     * once, so a missing page fails with an exception.
     */
    static <T extends Fragment> T page(AmmoCountChartsActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    @Test
    public void countChartsShowRoundsPerCaliberOnTwoTabs() throws Exception {
        AmmoCountChartsActivity activity = openCharts();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals("Bar Chart", pager.getAdapter().getPageTitle(0));
        assertEquals("Pie Chart", pager.getAdapter().getPageTitle(1));

        // The bar page is the pager's first page and is shown when the activity opens.
        BarChart bar = page(activity, AmmoBarChartFragment.class).chart;
        assertTotals(bar);
        Bitmap bars = picture(activity, "ammo_counts_bar");
        // Only the first bar's colour is compared against its data set colour here.
        assertEquals(bar.getData().getDataSetByIndex(0).getColor(0), barColourAt(bars, bar, 0));

        // Switching pages and settling lets the pager scroll and the pie chart finish its
        // animation before it is drawn.
        pager.setCurrentItem(1);
        settle();
        PieChart pie = page(activity, AmmoPieChartFragment.class).chart;
        assertTotals(pie);
        Bitmap slices = picture(activity, "ammo_counts_pie");
        assertEquals(pie.getData().getDataSetByIndex(0).getColor(0), sliceColourAt(slices, pie, 0));
        // Each slice is checked against its own colour.
        assertEquals(pie.getData().getDataSetByIndex(0).getColor(1), sliceColourAt(slices, pie, 1));
    }

    @Test
    public void fullScreenChartsWithMenusAndMarker() throws Exception {
        AmmoCountChartsActivity counts = openCharts();
        // The pager is still on its first page, so the full-screen item is expected to start the
        // bar chart activity.
        counts.onOptionsItemSelected(new RoboMenuItem(R.id.actionFullScreen));
        Intent next = shadowOf(counts).getNextStartedActivity();
        assertEquals(AmmoBarChartActivity.class.getName(), next.getComponent().getClassName());
        AmmoBarChartActivity barScreen = Robolectric.buildActivity(AmmoBarChartActivity.class, next).setup().get();
        settle();
        BarChart bar = barScreen.chart;
        assertTotals(bar);
        Bitmap before = picture(barScreen, "ammo_bar_screen");
        int first = barColourAt(before, bar, 0);
        assertEquals(bar.getData().getDataSetByIndex(0).getColor(0), first);
        // Comparing the two bars' sampled pixels shows the data set colours bars one by one.
        assertNotEquals("each bar has its own colour", first, barColourAt(before, bar, 1));

        // A tap on the 9mm bar shows the marker with its caliber and count.
        RectF bounds = new RectF();
        // Entry 1 is the 9mm total according to assertTotals, and its bar's centre is where the
        // tap lands.
        bar.getBarBounds(bar.getData().getDataSetByIndex(0).getEntryForIndex(1), bounds);
        tap(bar, bounds.centerX(), bounds.centerY());
        picture(barScreen, "ammo_bar_screen_marker");
        TextView marker = ((XYMarkerView) bar.marker).contentView;
        // Either spelling is accepted because the merged caliber can be named by either stored
        // item.
        assertTrue(marker.getText().toString(), marker.getText().toString().matches("Caliber: 9(mm|MM), Count: 70"));
        assertTrue(barScreen.onOptionsItemSelected(new RoboMenuItem(R.id.actionExit)));
        assertTrue(barScreen.isFinishing());

        ((ViewPager) counts.findViewById(R.id.viewPager)).setCurrentItem(1);
        settle();
        counts.onOptionsItemSelected(new RoboMenuItem(R.id.actionFullScreen));
        next = shadowOf(counts).getNextStartedActivity();
        assertEquals(AmmoPieActivity.class.getName(), next.getComponent().getClassName());
        AmmoPieActivity pieScreen = Robolectric.buildActivity(AmmoPieActivity.class, next).setup().get();
        settle();
        PieChart pie = pieScreen.chart;
        assertTotals(pie);
        Bitmap counted = picture(pieScreen, "ammo_pie_screen");
        assertEquals(pie.getData().getDataSetByIndex(0).getColor(0), sliceColourAt(counted, pie, 0));
        pieScreen.onOptionsItemSelected(new RoboMenuItem(R.id.actionTogglePercent));
        // The toggle switches the chart itself into percent values.
        assertTrue(pie.isUsePercentValuesEnabled());
        picture(pieScreen, "ammo_pie_screen_percent");
        pieScreen.onOptionsItemSelected(new RoboMenuItem(R.id.actionExit));
        assertTrue(pieScreen.isFinishing());
    }
}
