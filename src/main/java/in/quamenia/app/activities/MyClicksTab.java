package in.quamenia.app.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import in.quamenia.app.R;
import in.quamenia.app.fragments.ImageNotUploadFragment;
import in.quamenia.app.fragments.ImageUploadFragment;
import in.quamenia.app.utils.Utils;

/**
 * The signed-in user's pictures in two tabs: page 0 those not yet uploaded, page 1 the uploaded
 * ones. Opened from an upload notification ("from_notification"), it turns to the page that the
 * upload status names and shows the notification's message.
 */
public class MyClicksTab extends AppCompatActivity {

    private ViewPager viewPager;
    private TabsPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_tabs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(titleId()));

        viewPager = (ViewPager) findViewById(R.id.my_tabs_pager);
        adapter = new TabsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.my_tabs_layout);
        tabLayout.setupWithViewPager(viewPager);

        // Only a fresh start shows the message; after a rotation the pager keeps its page.
        if (savedInstanceState == null && getIntent() != null && getIntent().getExtras() != null
                && getIntent().getBooleanExtra("from_notification", false)) {
            Utils.showUploadStatus(getIntent().getExtras(), this, viewPager);
        }
    }

    /**
     * The fragments ask for storage access through this activity with request code 1, so the
     * answer is handed to the page on screen, which is the one that asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment page = adapter.getPage(viewPager.getCurrentItem());
        if (page != null && page.isAdded()) {
            page.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected int titleId() {
        return R.string.home_title_my_clicks;
    }

    /** Page 0: the pictures not yet uploaded; page 1: the uploaded ones. */
    protected Fragment createPage(int position) {
        if (position == 0) {
            return new ImageNotUploadFragment();
        }
        return new ImageUploadFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Remembers the page fragments it hands to the pager, including those the fragment manager
     * restores after a rotation.
     */
    private class TabsPagerAdapter extends FragmentPagerAdapter {
        private final Fragment[] pages = new Fragment[2];

        TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return createPage(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pages[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.home_tab_not_uploaded : R.string.home_tab_uploaded);
        }

        Fragment getPage(int position) {
            return pages[position];
        }
    }
}
