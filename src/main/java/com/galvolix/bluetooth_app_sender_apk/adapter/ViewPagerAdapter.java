/*
 * Holds fragments and their titles in two parallel lists that addFrag fills together, and serves
 * them to a pager by position.
 */
package com.galvolix.bluetooth_app_sender_apk.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages made of fragments, each with its title, in the order they are added.
 */
public class ViewPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {
    private final List<T> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager manager) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the shown page's fragment reaches the
        // resumed state; the other pages stop at started.
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addFrag(T fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @Override
    public T getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    /**
     * Returns the live list, so changing it changes the pages; the pager sees the change only
     * after notifyDataSetChanged.
     */
    public List<T> getList() {
        return mFragments;
    }
}
