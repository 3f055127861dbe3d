/*
 * Shows the CryoSat mission pages as five swipeable tabs: two bundled HTML pages, a photo gallery,
 * a video gallery and a news list. onCreate connects the pager to SectionsPagerAdapter and to the
 * sliding tab strip. It restores the tab index that onSaveInstanceState stores under SELECTED_TAB,
 * and installs the toolbar with an up arrow leading to the parent activity. The adapter creates
 * each fragment by position and draws each tab title as an icon above a localized label.
 */
package it.mivador.android.esacryosatapp;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import it.mivador.android.sam.ui.SlidingTabLayout;

import java.lang.ref.WeakReference;

/**
 * Activity for showing the mission information.
 */
public class MissionActivity extends ActionBarActivity
{
    private final static String TAG = "MissionActivity";
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission);

        // Create the adapter that will return a fragment for each section.
        mSectionsPagerAdapter =  new SectionsPagerAdapter(getSupportFragmentManager(), this);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.missionPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        SlidingTabLayout mPagerTab = (SlidingTabLayout) findViewById(R.id.missionTabs);

        mPagerTab.setCustomTabView(R.layout.mission_tab_item, R.id.missionTabText);
        mPagerTab.setSelectedIndicatorColors(Color.parseColor("#4444FF"));
        mPagerTab.setViewPager(mViewPager);

        Log.d(TAG, "Activity created");

        // On first creation there is no bundle and the pager stays on tab 0. setCurrentItem
        // follows setAdapter because the pager has no pages to move to before that.
        if(savedInstanceState != null)
        {
            int tab_idx = savedInstanceState.getInt("SELECTED_TAB");
            mViewPager.setCurrentItem(tab_idx);

            Log.d(TAG, "State restored");
        }

        //Activate action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.missionToolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so these calls
        // must come after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean ret_val = false;
        switch (item.getItemId()) 
        {
            case android.R.id.home:
                // Returns to the parent activity declared for this one in the manifest and
                // finishes this one.
                NavUtils.navigateUpFromSameTask(this);
                ret_val = true;
                break;
            default:
                ret_val = super.onOptionsItemSelected(item);
                break;
        }

        return ret_val;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key after re-creation.
        outState.putInt("SELECTED_TAB", mViewPager.getCurrentItem());
        Log.d(TAG, "State saved");
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        Log.d(TAG, "Destroyed");
    }

    /**
     * FragmentPagerAdapter for choosing the correct fragment after
     * a swiping action.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter 
    {
        /**
         * Weak reference to owner activity, used for getting strings (which are language dependant)
         */
        private final WeakReference<FragmentActivity> _activity;

        public SectionsPagerAdapter(FragmentManager fm, FragmentActivity activity) 
        {
            super(fm);
            _activity=new WeakReference<FragmentActivity>(activity);
        }

        @Override
        public Fragment getItem(int position) 
        {
            // FragmentPagerAdapter calls getItem only when it has no fragment for a position yet
            // and keeps the ones it creates, so each case builds a new instance.
            Fragment fragment = null;
            switch(position)
            {
                case 0:
                    fragment = WebContentFragment.
                            newInstance("file:///android_asset/html/CryoSatMission.html");
                    break;
                case 1:
                    fragment = WebContentFragment.
                            newInstance("file:///android_asset/html/ground.html");
                    break;
                case 2:
                    fragment = new MissionPhotoGalleryFragment();
                    break;
                case 3:
                    fragment = new MissionVideoGalleryFragment();
                    break;
                case 4:
                    fragment = new MissionNewsListFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() 
        {
            // Must match the cases handled in getItem and getPageTitle, which are positions 0 to
            // 4.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) 
        {
            String title="";
            int icon=0;

            switch(position)
            {
                case 0:
                    icon=R.drawable.mission_description;
                    title=_activity.get().getString(R.string.mission_desc_title);
                    break;
                case 1:
                    icon=R.drawable.mission_ground;
                    title=_activity.get().getString(R.string.mission_ground_title);
                    break;
                case 2:
                    icon=R.drawable.mission_photo;
                    title=_activity.get().getString(R.string.mission_photo_title);
                    break;
                case 3:
                    icon=R.drawable.mission_video;
                    title=_activity.get().getString(R.string.mission_video_title);
                    break;
                case 4:
                    icon=R.drawable.mission_news;
                    title=_activity.get().getString(R.string.mission_rss_title);
                    break;
            }

            // The icon is read through the activity, like the title, so both follow the current
            // resources.
            Drawable image = _activity.get().getResources().getDrawable(icon);

            // An ImageSpan draws its drawable within the drawable's bounds, so these are set to
            // its natural size; left at zero, the icon would not appear.
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

            // Index 0 is a space that the image span covers, and the newline places the title text
            // on the line below the icon.
            SpannableString sb = new SpannableString(" \n" + title);
            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            // SPAN_EXCLUSIVE_EXCLUSIVE limits the span to exactly the first character.
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return sb;
        }
    }
}
