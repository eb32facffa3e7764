/*
 * Displays a full-screen donut pie chart with one slice per caliber, where each slice is sized by
 * the total count AmmoStore reports. onCreate styles the chart and legend and then calls
 * loadPieData, which builds a new data set each time it runs. The menu can exit or switch between
 * raw values and percentages. Selecting a slice only logs it.
 */
package com.taltedor.firearmenator;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;

import unnamed.AmmoStore;

public class AmmoPieActivity
        extends ReportBaseActivity
        implements OnChartValueSelectedListener
{
    /**
     * Set in onCreate before loadPieData, which writes data into it.
     */
    public PieChart chart;

    public final void loadPieData( )
    {
        ArrayList<PieEntry> entries = new ArrayList<>( );
        String[] calibers = AmmoStore.getInstance( ).getCalibers( );
        for ( String caliber : calibers )
        {
            long count = AmmoStore.getInstance( ).getTotalCountForCaliber( caliber );
            // Each slice gets the count as its value and the caliber as its label. The icon is
            // attached, but setDrawIcons(false) below keeps it hidden.
            PieEntry pieEntry = new PieEntry( count,
                                                       caliber,
                                                       getResources( )
                                                               .getDrawable( R.drawable.star ) );
            entries.add( pieEntry );
        }

        PieDataSet dataSet = new PieDataSet( entries,
                                                 "Ammunition" );

        dataSet.setDrawIcons( false );

        dataSet.setSliceSpace( 3f );
        // The icon offset only matters if drawing icons is turned on.
        dataSet.setIconsOffset( new MPPointF( 0f,
                                                            40f ) );
        // A tapped slice is pushed outward by 5 so that the selection stands out.
        dataSet.setSelectionShift( 5f );

        // Add a lot of colors
        ArrayList<Integer> colors = new ArrayList<>( );

        // Three templates and the holo blue are joined into one list. The library picks slice
        // colors by index modulo the list size, so slices past the end of the list repeat colors
        // from the start.
        for ( int c : ColorTemplate.VORDIPLOM_COLORS )
        {
            colors.add( c );
        }

        for ( int c : ColorTemplate.JOYFUL_COLORS )
        {
            colors.add( c );
        }

        for ( int c : ColorTemplate.COLORFUL_COLORS )
        {
            colors.add( c );
        }

        colors.add( ColorTemplate.getHoloBlue( ) );

        dataSet.setColors( colors );

        PieData data = new PieData( dataSet );

        // The formatter is bound to this chart, so the labels follow the chart's percent mode when
        // the menu toggles it.
        data.setValueFormatter( new PercentFormatter( this.chart ) );
        data.setValueTextSize( 13f );
        data.setValueTextColor( Color.BLACK );
        data.setValueTypeface( chartTypeface );
        this.chart.setData( data );

        // undo all highlights
        this.chart.highlightValues( null );

        this.chart.invalidate( );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Hide the OS status bar.
        this.getWindow( ).setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN );

        // Draw the view
        this.setContentView( R.layout.ammo_pie );

        this.setTitle( "Ammo Counts" );

        this.chart = ( PieChart ) findViewById( R.id.chart1 );

        // The chart starts by showing raw counts. The actionTogglePercent menu item flips this
        // mode.
        this.chart.setUsePercentValues( false );
        this.chart.getDescription( )
                  .setEnabled( false );
        this.chart.setExtraOffsets( 5,
                                                         10,
                                                         5,
                                                         5 );

        this.chart.setDragDecelerationFrictionCoef( 0.95f );

        this.chart.setCenterTextTypeface( chartTypeface );

        this.chart.setDrawHoleEnabled( true );
        this.chart.setHoleColor( Color.WHITE );

        this.chart.setTransparentCircleColor( Color.WHITE );
        this.chart.setTransparentCircleAlpha( 110 );

        // The hole is 58 and the translucent circle 61, both as percentages of the radius, which
        // leaves a 3-point translucent ring around the white hole.
        this.chart.setHoleRadius( 58f );
        this.chart.setTransparentCircleRadius( 61f );

        this.chart.setCenterText( "Ammunition by Caliber" );
        this.chart.setDrawCenterText( true );

        this.chart.setRotationAngle( 0f );

        // enable rotation of the chart by touch
        this.chart.setRotationEnabled( true );
        this.chart.setHighlightPerTapEnabled( true );

        // add a selection listener
        this.chart.setOnChartValueSelectedListener( this );
        this.chart.animateY( 1400,
                                                Easing.EaseInOutQuad );

        Legend l = this.chart.getLegend( );
        l.setVerticalAlignment( Legend.LegendVerticalAlignment.TOP );
        l.setHorizontalAlignment( Legend.LegendHorizontalAlignment.RIGHT );
        l.setOrientation( Legend.LegendOrientation.VERTICAL );

        l.setDrawInside( false );
        l.setXEntrySpace( 7f );
        l.setYEntrySpace( 0f );
        l.setYOffset( 0f );

        // entry label styling
        this.chart.setEntryLabelColor( Color.WHITE );
        this.chart.setEntryLabelTypeface( labelTypeface );
        this.chart.setEntryLabelTextSize( 12f );

        // Data is loaded after the styling is done, and the following animateY runs with the
        // slices in place.
        this.loadPieData( );

        this.chart.animateY( 2000 );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = this.getMenuInflater( );
        inflater.inflate( R.menu.ammo_pie, menu );

        return( true );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId( ) )
        {
            case R.id.actionExit:
            {
                this.finish( );

                break;
            }
            case R.id.actionTogglePercent:
            {
                // This flips the current mode. invalidate redraws the chart so the labels update
                // right away.
                this.chart.setUsePercentValues( !this.chart.isUsePercentValuesEnabled( ) );
                this.chart.invalidate( );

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

        // For a pie highlight, h.getX() is the slice's index in the data set, and e.getY() is its
        // count.
        Log.d( "GunSafe",
               "Value: " +
                       e.getY( ) +
                       ", index: " +
                       h.getX( ) +
                       ", DataSet index: " +
                       h.getDataSetIndex( ) );
    }

    @Override
    public void onNothingSelected( )
    {
        Log.i( "PieChart",
               "nothing selected" );
    }
}
