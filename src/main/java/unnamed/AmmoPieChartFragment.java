/*
 * Draws a pie chart of rounds on hand per caliber, read from AmmoStore. onCreateView inflates the
 * layout and styles the chart and legend once. onResume rebuilds the chart data each time the page
 * appears, then animates it. loadPieData uses the chart field, so it can only run after
 * onCreateView has set it.
 */
package unnamed;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;

/**
 * The "Pie Chart" page of the ammunition charts: one slice per caliber, sized by the rounds on hand
 * of that caliber and labelled with its share of all rounds.
 */
public class AmmoPieChartFragment extends Fragment {

    /**
     * Null until onCreateView runs; loadPieData would throw a NullPointerException if called
     * before then.
     */
    public PieChart chart;

    public AmmoPieChartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ammo_pie, container, false);

        chart = view.findViewById(R.id.chart1);
        // Slices show each caliber's share of all rounds instead of raw counts, for example 300
        // and 100 rounds show as 75% and 25%.
        chart.setUsePercentValues(true);
        chart.getDescription().setEnabled(false);
        chart.setExtraOffsets(5, 10, 5, 5);
        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(Color.WHITE);
        chart.setHoleRadius(58f);
        // Slightly larger than the 58 hole radius, so a thin translucent ring is drawn around the
        // hole.
        chart.setTransparentCircleRadius(61f);
        chart.setCenterText("Ammunition by Caliber");
        chart.setEntryLabelColor(Color.WHITE);
        chart.setEntryLabelTextSize(12f);

        Legend legend = chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again each time the page shows, so counts changed in the meantime are current.
        loadPieData();
        // The animation also redraws the chart with the data just set.
        chart.animateY(1000);
    }

    public void loadPieData() {
        ArrayList<PieEntry> entries = new ArrayList<>();
        for (String caliber : AmmoStore.getInstance().getCalibers()) {
            // The count becomes the slice size and the caliber becomes its label; no extra data
            // object is attached.
            entries.add(new PieEntry(AmmoStore.getInstance().getTotalCountForCaliber(caliber), caliber, null));
        }
        PieDataSet dataSet = new PieDataSet(entries, "Ammunition");
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // Slices take colors from this combined list in order, with all four palettes appended.
        ArrayList<Integer> colors = new ArrayList<>();
        for (int color : ColorTemplate.VORDIPLOM_COLORS) {
            colors.add(color);
        }
        for (int color : ColorTemplate.JOYFUL_COLORS) {
            colors.add(color);
        }
        for (int color : ColorTemplate.COLORFUL_COLORS) {
            colors.add(color);
        }
        colors.add(ColorTemplate.getHoloBlue());
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter(chart));
        data.setValueTextSize(13f);
        data.setValueTextColor(Color.BLACK);
        chart.setData(data);
        // Clears any highlight left from the previous data, so it does not point at an old slice.
        chart.highlightValues(null);
    }
}
