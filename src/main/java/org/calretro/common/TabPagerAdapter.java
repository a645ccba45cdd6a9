/*
 * Pager adapter over fragments added in order with addFragment, which keeps each fragment and its
 * title at the same index in two parallel lists. getItem, getCount and getPageTitle read those
 * lists by position.
 */
package org.calretro.common;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private List<String> titles;
    private Context context;

    public TabPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.fragments = new ArrayList<>();
        this.titles = new ArrayList<>();
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    public void addFragment(Fragment fragment, int titleId) {
        this.fragments.add(fragment);
        // The title string is resolved once, when the fragment is added, using the context given
        // to the constructor.
        this.titles.add(this.context.getString(titleId));
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }
}
