package com.taltedor.firearmenator;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.github.mikephil.charting.charts.PieChart;
import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;

import unnamed.AmmoStore;
import unnamed.ChartColors;
import unnamed.ChartEntry;
import unnamed.ChartLegend;
import unnamed.ChartPoint;
import unnamed.EasingCurves;
import unnamed.GunCollectionList;
import unnamed.PieSeries;
import unnamed.PieSlice;
import unnamed.PieSliceSet;
import unnamed.SliceValueFormatter;
import unnamed.ValueSelectionListener;
import unnamed.mc;
import unnamed.wt;

/**
 * Pie chart of the ammunition count for each caliber, with a menu action that switches between raw
 * counts and percentages.
 */
public class AmmoPieActivity
        extends ReportBaseActivity
        implements ValueSelectionListener
{
    public PieChart chart;

    public final void loadPieData( )
    {
        ArrayList<PieSlice> entries = new ArrayList<>( );
        String[] calibers = AmmoStore.getInstance( ).getCalibers( );
        // One slice per caliber, labelled with the caliber and valued with its total count; a
        // caliber with a count of zero still gets a slice.
        for ( String caliber : calibers )
        {
            int count = AmmoStore.getInstance( ).getTotalCountForCaliber( caliber );
            PieSlice pieEntry = new PieSlice( count,
                                                       caliber,
                                                       getResources( )
                                                               .getDrawable( R.drawable.star ) );
            entries.add( pieEntry );
        }

        PieSliceSet dataSet = new PieSliceSet( entries,
                                                 "Ammunition" );

        dataSet.setDrawIcons( false );

        dataSet.setSliceSpace( 3f );
        dataSet.setIconsOffset( new ChartPoint( 0f,
                                                            40f ) );
        dataSet.setSelectionShift( 5f );

        // Add a lot of colors
        ArrayList<Integer> colors = new ArrayList<>( );

        // Colors are appended in a fixed order (base, extra, alternate, then the default color),
        // so slices take their colors in that sequence.
        for ( int c : ChartColors.BASE_COLORS )
        {
            colors.add( c );
        }

        for ( int c : ChartColors.EXTRA_COLORS )
        {
            colors.add( c );
        }

        for ( int c : ChartColors.ALTERNATE_COLORS )
        {
            colors.add( c );
        }

        colors.add( ChartColors.getDefaultColor( ) );

        dataSet.setColors( colors );

        mc<PieSeries> data = new GunCollectionList( dataSet );

        data.u( new SliceValueFormatter( ) );
        data.w( 13f );
        data.v( Color.BLACK );
        data.x( chartTypeface );
        this.chart.setData( data );

        // undo all highlights
        this.chart.q( null );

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

        // The chart starts with raw counts; actionTogglePercent switches modes later.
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

        // A hole radius of 58 and a transparent circle of 61 leave a 3-unit translucent ring
        // around the hole.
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
        this.chart.h( 1400,
                                                EasingCurves.STANDARD );

        ChartLegend l = this.chart.getLegend( );
        l.setVerticalAlignment( ChartLegend.VerticalAlignment.TOP );
        l.setHorizontalAlignment( ChartLegend.HorizontalAlignment.RIGHT );
        l.setOrientation( ChartLegend.Orientation.VERTICAL );

        l.setDrawInside( false );
        l.setXEntrySpace( 7f );
        l.setYEntrySpace( 0f );
        l.setYOffset( 0f );

        // entry label styling
        this.chart.setEntryLabelColor( Color.WHITE );
        this.chart.setEntryLabelTypeface( labelTypeface );
        this.chart.setEntryLabelTextSize( 12f );

        // Data is loaded after all styling so the first draw already uses these settings.
        this.loadPieData( );

        this.chart.g( 2000 );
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
                // Switches to the opposite of the chart's current mode; invalidate forces a redraw
                // in the new mode.
                this.chart.setUsePercentValues( !this.chart.O( ) );
                this.chart.invalidate( );

                break;
            }
        }

        // Every item is reported as handled, whether or not it matched a case.
        return( true );
    }

    @Override
    public void onValueSelected( ChartEntry e,
                                 wt h )
    {
        // A null entry is ignored; h is read without a check below.
        if ( null == e )
        {
            return;
        }

        Log.d( "GunSafe",
               "Value: " +
                       e.getValue( ) +
                       ", index: " +
                       h.h( ) +
                       ", DataSet index: " +
                       h.d( ) );
    }

    @Override
    public void onNothingSelected( )
    {
        Log.i( "PieChart",
               "nothing selected" );
    }
}
