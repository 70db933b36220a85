/*
 * Hosts a two-page pager, with the app list at position 0 and the backup history at 1, and links
 * it to a tab bar. The pager adapter records each page's fragment as it is instantiated. The back
 * handler and the tab-reselect handler then route to the fragment at the current position. Back
 * closes the screen only when that fragment's isFinish returns true.
 */
package com.galvolix.bluetooth_app_sender_apk.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.fragment.BackupAppFragment;
import com.galvolix.bluetooth_app_sender_apk.fragment.BackupHistoryFragment;
import com.google.android.material.tabs.TabLayout;

/**
 * Two tabs: the apps to back up and the backups made. Back first lets the shown tab clear its
 * selection; tapping the shown tab again scrolls it to the top.
 */
public class BackupActivity extends ToolBarActivity {
    private ViewPager mPager;
    private BackupAppFragment mAppFragment;
    private BackupHistoryFragment mHistoryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        mPager = findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for
        // a position; otherwise it reuses the one it has.
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new BackupAppFragment() : new BackupHistoryFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.backup_tab_apps : R.string.backup_tab_history);
            }

            // Keeps the fragments that are shown, also those the fragment manager restored.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Going through super returns a fragment restored by the fragment manager instead
                // of a new one, so the fields point at the live instances after a configuration
                // change.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                if (position == 0) {
                    mAppFragment = (BackupAppFragment) fragment;
                } else {
                    mHistoryFragment = (BackupHistoryFragment) fragment;
                }
                return fragment;
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    mAppFragment.onReselect();
                } else {
                    mHistoryFragment.onReselect();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Position 0 asks the apps fragment and any other position asks the history fragment; a
        // false result swallows the back press and keeps the activity open.
        boolean finish = mPager.getCurrentItem() == 0 ? mAppFragment.isFinish() : mHistoryFragment.isFinish();
        if (finish) {
            super.onBackPressed();
        }
    }
}
