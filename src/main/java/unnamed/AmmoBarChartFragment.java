/*
 * Configures the chart once when the view is built and reloads its bars from AmmoStore on every
 * resume. The calibers array is shared state: loadChartData replaces it, and both the axis
 * formatter and the tap marker read it to turn a bar's x value back into a caliber name. A bar's x
 * must therefore stay its index in that array.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.taltedor.firearmenator.charting.XYMarkerView;
import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Bar Chart" page of the ammunition charts: one bar per caliber, as high as the rounds on hand
 * of that caliber. Tapping a bar shows its caliber and count.
 */
public class AmmoBarChartFragment extends Fragment {

    /**
     * Set in onCreateView; onResume uses it without a null check, so the view must exist by then.
     */
    public BarChart chart;
    /**
     * The calibers in bar order: bar x is the index into this array.
     */
    public String[] calibers = new String[0];

    public AmmoBarChartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ammo_barchart, container, false);
        Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

        chart = view.findViewById(R.id.chart1);
        chart.getDescription().setEnabled(false);
        chart.setDrawValueAboveBar(true);
        // Once this many bars are visible, MPAndroidChart stops drawing the count above each bar.
        chart.setMaxVisibleValueCount(20);
        chart.setDrawGridBackground(true);

        ValueFormatter caliberFormatter = new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Casts the float axis position down to an index; positions before 0 or past the
                // last bar get an empty label.
                int index = (int) value;
                return index >= 0 && index < calibers.length ? calibers[index] : "";
            }
        };

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(typeface);
        xAxis.setDrawGridLines(false);
        // A step of 1 keeps labels on whole indices, so no caliber name repeats between two bars.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);
        xAxis.setValueFormatter(caliberFormatter);

        for (YAxis axis : new YAxis[] { chart.getAxisLeft(), chart.getAxisRight() }) {
            axis.setTypeface(typeface);
            axis.setLabelCount(8, false);
            axis.setSpaceTop(15f);
            // Both axes start at zero so bar heights compare true counts, and setSpaceTop leaves
            // 15% headroom for the values drawn above the bars.
            axis.setAxisMinimum(0f);
        }
        chart.getAxisRight().setDrawGridLines(false);

        Legend legend = chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setForm(Legend.LegendForm.SQUARE);

        // The marker gets the same formatter, so a tapped bar shows its caliber name rather than
        // its index.
        XYMarkerView marker = new XYMarkerView(requireContext(), caliberFormatter);
        marker.setChartView(chart);
        chart.setMarker(marker);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again each time the page shows, so counts changed in the meantime are current.
        loadChartData();
        chart.animateY(1000);
    }

    public void loadChartData() {
        // calibers is replaced before the entries are built, so labels and bars come from the same
        // read of the store.
        calibers = AmmoStore.getInstance().getCalibers();
        ArrayList<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < calibers.length; i++) {
            // Example: calibers 9mm and .223 with totals 500 and 200 give bars at x 0 and 1, 500
            // and 200 high, labelled 9mm and .223.
            entries.add(new BarEntry(i, AmmoStore.getInstance().getTotalCountForCaliber(calibers[i]), null));
        }
        BarDataSet dataSet = new BarDataSet(entries, "Ammunition Counts");
        dataSet.setDrawIcons(false);

        List<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        BarData data = new BarData(dataSets);
        data.setValueTextSize(12f);
        // Bars take 0.9 of each unit step, leaving a 0.1 gap between neighbours.
        data.setBarWidth(0.9f);
        chart.setData(data);
    }
}
