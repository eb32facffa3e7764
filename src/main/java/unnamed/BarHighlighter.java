package unnamed;

import java.util.ArrayList;
import java.util.List;

public class BarHighlighter extends HighlighterBase {

    public BarHighlighter(ChartProvider chart) {
        super(chart);
    }

    @Override
    public Highlight getHighlight(float x, float y) {

        // Touch x and y are passed swapped here and in getPixelForValues below, so each screen
        // axis is read as the other chart axis.
        final BarData barData = mChart.getBarData();

        final PointD pos = getValsForTouch(y, x);

        final Highlight high = getHighlight((float) pos.y, y, x);
        if (high == null) {
            return null;
        }

        final BarDataSet set = (BarDataSet) barData.getDataSetByIndex(high.getDataSetIndex());

        if (set.isStacked()) {

            return getStackedHighlight(high, set,
                    (float) pos.y,
                    (float) pos.x);
        }

        // pos goes back to the pool after its last use and must not be read afterwards.
        PointD.recycleInstance(pos);

        return high;
    }

    @Override
    public List<Highlight> getHighlightsAtXValue(DataProvider dataProvider, int dataSetIndex,
                                                 float x, ChartDataSet.Rounding rounding) {

        final List<Highlight> highlights = new ArrayList<>();

        List<ChartEntry> entries = dataProvider.getEntriesForXValue(x);
        // With no entry at exactly x, falls back to every entry sharing the x of the closest entry
        // by rounding.
        if (entries.size() == 0) {

            final ChartEntry closest = dataProvider.getEntryForXValue(x, Float.NaN, rounding);
            if (closest != null) {
                entries = dataProvider.getEntriesForXValue(closest.getX());
            }
        }

        // Still empty when no closest entry exists. An empty list is returned, never null.
        if (entries.size() == 0) {
            return highlights;
        }

        for (final ChartEntry entry : entries) {

            final PointD pxs = this.mChart.getTransformer(dataProvider.getDataSetIndex()).
                    getPixelForValues(entry.getY(), entry.getX());

            highlights.add(new Highlight(entry.getX(), entry.getY(),
                    (float) pxs.x, (float) pxs.y,
                    dataSetIndex, dataProvider.getDataSetIndex()));
        }

        return highlights;
    }

    @Override
    public float getDistance(float x1, float y1, float x2, float y2) {
        // Only the vertical gap counts, so the horizontal offset never decides the nearest
        // highlight.
        return Math.abs(y1 - y2);
    }
}
