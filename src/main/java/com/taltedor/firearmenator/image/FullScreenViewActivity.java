package com.taltedor.firearmenator.image;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.taltedor.firearmenator.data.MediaManager;

import java.util.Arrays;

import unnamed.AppLockManager;

/**
 * Shows an item's photos full screen, one page per photo. "IDS" holds the media ids of all the
 * item's photos and "ID" the one to start on; swiping moves through the others.
 */
public class FullScreenViewActivity extends Activity {

    public String[] mediaIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String startId = getIntent().getStringExtra("ID");
        mediaIds = getIntent().getStringArrayExtra("IDS");
        if (mediaIds == null) {
            mediaIds = startId == null ? new String[0] : new String[] { startId };
        }

        ViewPager pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PhotoPagerAdapter());
        pager.setCurrentItem(Math.max(0, Arrays.asList(mediaIds).indexOf(startId)));
        setContentView(pager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The photos are only shown while the safe is open.
        if (!AppLockManager.getInstance().isSessionValid(this)) {
            finish();
        }
    }

    public class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mediaIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(FullScreenViewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setContentDescription("Image at position: " + position);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Glide decodes the stored bytes down to the size of the screen.
            Glide.with(FullScreenViewActivity.this)
                    .load(MediaManager.getInstance().getMediaBytes(mediaIds[position]))
                    .into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView imageView = (ImageView) object;
            Glide.with(FullScreenViewActivity.this).clear(imageView);
            container.removeView(imageView);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
