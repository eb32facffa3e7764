package unnamed;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.PieRadarChartBase;

import java.util.ArrayList;
import java.util.List;

public abstract class PieRadarHighlighter<T extends PieRadarChartBase> implements Highlighter {

    public T chart;
    public List<Highlight> selections = new ArrayList<>();

    public PieRadarHighlighter(T chart) {
        this.chart = chart;
    }

    @Override
    public Highlight getHighlight(float x, float y) {

        float touchDistanceToCenter = chart.B(x, y);

        // check if a slice was touched
        if (touchDistanceToCenter > chart.getRadius()) {

            // if no slice was touched, highlight nothing
            return null;

        } else {

            float angle = chart.C(x, y);

            // Only pie charts divide the angle by the animator's value. Radar charts use the angle
            // as given.
            if (chart instanceof PieChart) {
                angle /= chart.getAnimator().f();
            }

            int index = chart.D(angle);

            // A negative index, or one at or beyond the data count, gives no highlight, the same
            // as a touch outside the radius.
            if (index < 0 || index >= chart.getData().m().K0())
                return null;
            else
                return getHighlightForIndex(index, x, y);
        }
    }

    /**
     * Returns a Highlight object corresponding to the given index and x- and y- touch positions in pixels.
     */
    public abstract Highlight getHighlightForIndex(int index, float x, float y);
}
