/*
 * Displays a full-screen bar chart with one bar per caliber, where each bar's height is the total
 * count AmmoStore reports for that caliber. onCreate configures the chart, axes, legend and
 * marker, then calls loadChartData to fill it. Bar x positions are caliber indices, and the x-axis
 * formatter maps them back to names by reading AmmoStore's caliber array again, so both depend on
 * the same array order. Tapping a bar logs its bounds and position. The only menu action is exit.
 */
package com.taltedor.firearmenator;

import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.taltedor.firearmenator.charting.XYMarkerView;
import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;

import unnamed.AmmoStore;

public class AmmoBarChartActivity
        extends ReportBaseActivity
        implements OnChartValueSelectedListener
{
    /**
     * Set in onCreate before loadChartData runs, and read by every later chart call.
     */
    public BarChart chart;
    /**
     * Reused on each selection, so getBarBounds writes into the same rectangle instead of a new
     * one per tap.
     */
    public final RectF highlightBounds = new RectF();

    // Mild hack. In this instance, we're using the X axis as the caliber index.
    public final void loadChartData( )
    {
        ArrayList<BarEntry> barEntries = new ArrayList<>( );
        String[] calibers = AmmoStore.getInstance( ).getCalibers( );
        int index = 0;
        // The x value is the caliber's position in the array. For example, the third caliber gets
        // x = 2, and the axis formatter turns 2 back into that caliber's name.
        for ( String caliber : calibers )
        {
            long count = AmmoStore.getInstance( ).getTotalCountForCaliber( caliber );
            BarEntry barEntry = new BarEntry(index++, count,
                                            getResources( )
                                                    .getDrawable( R.drawable.star ) );
            barEntries.add( barEntry );
        }

        BarData data;

        // If the chart already holds a data set, only its entries are replaced, and both the data
        // and the chart are told to recompute, so the colors and styling set in the else branch
        // are kept. Otherwise a new data set is built and styled.
        if ( this.chart.getData( ) != null &&
                this.chart.getData( ).getDataSetCount( ) > 0 )
        {
            BarDataSet dataSet = ( BarDataSet ) this.chart.getData( ).getDataSetByIndex( 0 );
            dataSet.setEntries( barEntries );
            this.chart.getData( ).notifyDataChanged( );
            this.chart.notifyDataSetChanged( );
        }
        else
        {
            DataSet<BarEntry> barDataSet = new BarDataSet( barEntries,
                                              "Ammunition Counts" );
            barDataSet.setDrawIcons( false );
            // Ten colors are given. The library picks colors by index modulo the list size, so an
            // eleventh caliber reuses the first color.
            barDataSet.setColors( ContextCompat.getColor( this, android.R.color.holo_orange_light ),
            ContextCompat.getColor( this, android.R.color.holo_blue_light ),
            ContextCompat.getColor( this, android.R.color.holo_orange_light ),
            ContextCompat.getColor( this, android.R.color.holo_green_light ),
            ContextCompat.getColor( this, android.R.color.holo_red_light ),
            ContextCompat.getColor( this, android.R.color.holo_blue_dark ),
            ContextCompat.getColor( this, android.R.color.holo_purple ),
            ContextCompat.getColor( this, android.R.color.holo_green_dark ),
            ContextCompat.getColor( this, android.R.color.holo_red_dark ),
            ContextCompat.getColor( this, android.R.color.holo_orange_dark ) );

            ArrayList dataSets = new ArrayList<>( );
            dataSets.add( barDataSet );

            data = new BarData( dataSets );
            data.setValueTextSize( 12f );
            data.setValueTypeface( chartTypeface );
            // Bars sit one x unit apart, so a width of 0.9 leaves a gap of 0.1 between neighbours.
            data.setBarWidth( 0.9f );

            this.chart.setData( data );
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Hide the OS status bar.
        this.getWindow( ).setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN );
        this.setContentView( R.layout.ammo_barchart );

        this.setTitle( "Ammo Counts" );

        // The chart must be looked up before any of the configuration below, and before
        // loadChartData.
        this.chart = ( BarChart ) findViewById( R.id.chart1 );
        this.chart.setOnChartValueSelectedListener( this );

        this.chart.setDrawBarShadow( false );
        this.chart.setDrawValueAboveBar( true );

        this.chart.getDescription( ).setEnabled( false );

        // if more than 20 entries are displayed in the chart, no values will be
        // drawn
        this.chart.setMaxVisibleValueCount( 20 );

        // scaling can now only be done on x- and y-axis separately
        this.chart.setPinchZoom( false );

        this.chart.setDrawGridBackground( true );

        ValueFormatter xAxisValueFormatter = new ValueFormatter( )
        {
            @Override
            public String getAxisLabel( float value,
                                      AxisBase axisBase )
            {
                // The float axis value is truncated to an int index. With a granularity of 1,
                // labels fall on whole values, so a value of 2.0 reads calibers[2].
                return AmmoStore.getInstance( ).getCalibers( )[ ( int ) value ];
            }
        };

        XAxis xAxis = this.chart.getXAxis( );

        xAxis.setPosition( XAxis.XAxisPosition.BOTTOM );
        xAxis.setTypeface( chartTypeface );
        xAxis.setDrawGridLines( false );
        // A granularity of 1 keeps the axis from labelling fractional positions, which have no
        // caliber.
        xAxis.setGranularity( 1f );
        xAxis.setLabelCount( 7 );
        xAxis.setValueFormatter(
                xAxisValueFormatter );

        YAxis leftAxis = this.chart.getAxisLeft( );
        leftAxis.setTypeface( chartTypeface );
        leftAxis.setLabelCount( 8, false );
        leftAxis.setPosition( YAxis.YAxisLabelPosition.OUTSIDE_CHART );
        leftAxis.setSpaceTop( 15f );
        // Both axes start at zero, so each bar's height is measured from a true baseline.
        leftAxis.setAxisMinimum( 0f );

        YAxis rightAxis = this.chart.getAxisRight( );
        rightAxis.setDrawGridLines( false );
        rightAxis.setTypeface( chartTypeface );
        rightAxis.setLabelCount( 8, false );
        rightAxis.setSpaceTop( 15f );
        rightAxis.setAxisMinimum( 0f );

        Legend l = this.chart.getLegend( );
        l.setVerticalAlignment( Legend.LegendVerticalAlignment.BOTTOM );
        l.setHorizontalAlignment( Legend.LegendHorizontalAlignment.LEFT );
        l.setOrientation( Legend.LegendOrientation.HORIZONTAL );
        l.setDrawInside( false );
        l.setForm( Legend.LegendForm.SQUARE );
        l.setFormSize( 9f ); // Shape size
        l.setTextSize( 11f ); // Text size
        l.setXEntrySpace( 4f ); // Spacing

        // The marker gets the same formatter as the x axis, so it can format the x value of the
        // tapped entry the same way.
        MarkerView mv = new XYMarkerView( this, xAxisValueFormatter );
        mv.setChartView( this.chart ); // For bounds control
        this.chart.setMarker( mv ); // Set the marker to the chart

        // Data is loaded after all axes are configured, and the animation starts only once there
        // is data to animate.
        this.loadChartData( );

        this.chart.animateXY( 1500, 1500 );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = this.getMenuInflater( );
        inflater.inflate( R.menu.ammo_bar, menu );

        return( true );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Only the exit item is handled, and the method reports true for every item.
        switch ( item.getItemId( ) )
        {
            case R.id.actionExit:
            {
                this.finish( );

                break;
            }
        }
        return( true );
    }

    @Override
    public void onValueSelected( Entry e,
                                 Highlight h )
    {
        if ( null == e )
        {
            return;
        }

        RectF bounds = this.highlightBounds;
        // The cast holds because this chart is only ever given a BarDataSet of BarEntry values.
        this.chart.getBarBounds( ( BarEntry ) e,
                                bounds );

        // The returned point comes from the MPPointF pool and is given back at the end of this
        // method.
        MPPointF pos = this.chart.getPosition( e,
                                                       YAxis.AxisDependency.LEFT );

        Log.i( "bounds",
               bounds.toString( ) );
        Log.i( "position",
               pos.toString( ) );

        Log.i( "x-index",
               "low: " +
                       this.chart.getLowestVisibleX( ) +
                       ", high: " +
                       this.chart.getHighestVisibleX( ) );

        // pos goes back to the MPPointF pool here and must not be read after this call.
        MPPointF.recycleInstance( pos );
    }

    @Override
    public void onNothingSelected( )
    {/* Nothing to do. */}
}
