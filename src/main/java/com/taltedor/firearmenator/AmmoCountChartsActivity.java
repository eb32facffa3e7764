/*
 * Hosts two pages in a ViewPager, a bar chart fragment and a pie chart fragment, under a black tab
 * strip that shows their titles. The options menu can exit, or open the full-screen chart activity
 * that matches the page currently shown.
 */
package com.taltedor.firearmenator;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.taltedor.firearmenator.free.R;

import unnamed.AmmoBarChartFragment;
import unnamed.AmmoPieChartFragment;

public class AmmoCountChartsActivity extends AppCompatActivity
{
    /**
     * Created in onCreate and attached to the viewPager. The pager asks it for page fragments and
     * titles.
     */
    public FragmentPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ammo_counts_charts);

        this.setTitle("Ammo Charts");

        ViewPager pager = findViewById(R.id.viewPager);
        this.pagerAdapter = new ChartPagerAdapter( this.getSupportFragmentManager() );
        PagerTabStrip pagerTabStrip = findViewById(R.id.pager_header);
        pagerTabStrip.setTextColor(Color.BLACK);
        pagerTabStrip.setTabIndicatorColor(Color.BLACK);
        pager.setAdapter( this.pagerAdapter );
    }

    /**
     * Serves the fixed page list. Positions 0 and 1 map to the bar and pie fragments in both
     * getPageTitle and getItem.
     */
    public static class ChartPagerAdapter extends FragmentPagerAdapter
    {
        public ChartPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // This count must match the cases in getItem. A larger count without a new case would
            // make getItem return null for the extra position.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                {
                    return "Bar Chart";
                }
                case 1:
                {
                    return "Pie Chart";
                }
                default:
                {
                    // This branch falls outside the count of 2. Position 2, for example, would be
                    // titled "Page 2".
                    return "Page " + position;
                }
            }
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
                case 0:
                {
                    return new AmmoBarChartFragment();
                }
                case 1:
                {
                    return new AmmoPieChartFragment();
                }
                default:
                {
                    return null;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        // Reuses the bar chart menu for actionExit, plus actionFullScreen for the shown page.
        inflater.inflate(R.menu.ammo_bar, menu);
        inflater.inflate(R.menu.ammo_counts, menu);
        return( true );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The method returns true for every item, whether or not it is handled.
        switch (item.getItemId())
        {
            case R.id.actionExit:
                {
                    this.finish();

                    break;
                }
            case R.id.actionFullScreen:
                {
                    // Page 0 is the bar chart, page 1 the pie chart.
                    this.startActivity(new Intent(this, ((ViewPager) findViewById(R.id.viewPager)).getCurrentItem() == 0
                            ? AmmoBarChartActivity.class : AmmoPieActivity.class));
                    break;
                }
        }
        return( true );
    }
}
