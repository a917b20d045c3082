/*
 * Shows six instruction slides in a pager, each a label over a placeholder image, while one shared
 * video view plays the raw clip for the selected page. Selecting a page and resuming both go
 * through playVideo, which starts the clip and schedules the placeholders to be hidden a second
 * later. Once a scroll leaves the idle state, the placeholders are shown again and the play token
 * is cleared. The three id arrays are indexed by page position, so they and the adapter's fixed
 * count of 6 must stay the same length.
 */
package com.lorvetec.chirp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorvetec.audiolink.ei_us.R;
import com.viewpagerindicator.PageIndicator;

public class InstructionsActivity extends AppCompatActivity {
    /**
     * Indexed by slide position, like videoIds and labelIds; all three must hold one entry per
     * page the adapter reports.
     */
    private static final int[] placeholderIds = {
        R.drawable.i1_placeholder, R.drawable.i2_placeholder, R.drawable.i3_placeholder, R.drawable.i4_placeholder, R.drawable.i5_placeholder, R.drawable.i6_placeholder
    };
    private static final int[] videoIds = {
        R.raw.i1, R.raw.i2, R.raw.i3, R.raw.i4, R.raw.i5, R.raw.i6
    };
    /**
     * Neither static nor final, because onCreate overwrites some entries on this instance before
     * the adapter reads them.
     */
    private int[] labelIds = new int[] {
            R.string.i1_label,
            R.string.i2_label,
            R.string.i3_label,
            R.string.i4_label,
            R.string.i5_label,
            R.string.i6_label
    };
    /**
     * A single player outside the pager that all slides share; playVideo swaps its URI on each
     * page change.
     */
    private VideoView videoView;
    private SlidePagerAdapter adapter;
    private final Handler handler = new Handler();
    // Placeholders are hidden after a delay to avoid fast flicker on screen updates
    // Ensure only most recent delayed hide is executed with token timestamp
    private long lastPlayTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instructions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // The two literals are equal, so this branch runs on every create and puts the US wording
        // on the slides at indices 2, 3 and 5.
        if ("ei_us".equals("ei_us")) {
            labelIds[2] = R.string.i_press_4_times;
            labelIds[3] = R.string.i4_label_us;
            labelIds[5] = R.string.i6_label_us;
        }

        videoView = (VideoView)findViewById(R.id.video);

        adapter = new SlidePagerAdapter();

        ViewPager viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        PageIndicator indicator = (PageIndicator)findViewById(R.id.titles);
        indicator.setViewPager(viewPager);
        // Page changes drive playback through this listener, which is registered on the indicator
        // now bound to the pager.
        indicator.setOnPageChangeListener(new PageChangeListener());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Replays the clip for the page now showing on every resume; on the first resume after
        // onCreate that is page 0.
        playVideo(((ViewPager)findViewById(R.id.pager)).getCurrentItem());
    }

    private void playVideo(int page) {
        // Builds an android.resource URI from the package name and the raw resource id, so page 2
        // plays videoIds[2].
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + videoIds[page]);
        videoView.setVideoURI(uri);
        videoView.start();

        // Remove placeholder after short delay to avoid fast flicker on screen updates
        final long startTime = System.currentTimeMillis();
        // Each play stamps lastPlayTime, and the delayed task compares its own startTime with it.
        // For example, a play at 1000 ms, then a swipe that resets the token to 0, then a play at
        // 1500 ms: the first task fires at 2000 ms, sees 1000 != 1500 and does nothing.
        lastPlayTime = startTime;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Remove placeholder only if no new video started in the meantime
                if (startTime == lastPlayTime) {
                    // Hides the placeholder on every slide created so far, not just the current
                    // one.
                    adapter.hidePlaceholders();
                }
            }
        }, 1000);
    }

    /**
     * Keeps each slide view after its first inflation and re-adds the same instance whenever the
     * pager asks for that position, so each slide's label and image are set only once.
     */
    public class SlidePagerAdapter extends PagerAdapter {
        // Slide views are created once and retained as this is a small number
        private final View slideViews[] = new View[6];

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Only the first request for a position inflates; later requests reuse the cached
            // view, including whatever placeholder visibility it last had.
            if (slideViews[position] == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent because container.addView below attaches it.
                View slideView = inflater.inflate(R.layout.slide, null);
                TextView label = (TextView)slideView.findViewById(R.id.text);
                label.setText(labelIds[position]);
                ImageView image = (ImageView)slideView.findViewById(R.id.placeholder);
                image.setImageResource(placeholderIds[position]);

                slideViews[position] = slideView;
            }

            container.addView(slideViews[position]);
            return slideViews[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in slideViews so instantiateItem can add it back.
            container.removeView((View) object);
        }

        public void hidePlaceholders() {
            for (View v : slideViews) {
                if (v != null) {
                    v.findViewById(R.id.placeholder).setVisibility(View.INVISIBLE);
                }
            }
        }

        public void showPlaceholders() {
            for (View v : slideViews) {
                if (v != null) {
                    v.findViewById(R.id.placeholder).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            playVideo(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When leaving stopped state, show placeholders, otherwise video view could show stale video for a few seconds
            if (state != ViewPager.SCROLL_STATE_IDLE) {
                adapter.showPlaceholders();
                lastPlayTime = 0;
            }
        }

    };
}
