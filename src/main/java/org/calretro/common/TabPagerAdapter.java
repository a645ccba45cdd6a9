package org.calretro.common;

import android.content.Context;
import android.support.v4.a.k;
import android.support.v4.a.p;
import android.support.v4.a.u;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragments and titles are kept in two parallel lists, and addFragment keeps their indexes
 * aligned.
 */
public class TabPagerAdapter extends u {

    private List<k> fragments;
    private List<String> titles;
    private Context context;

    public TabPagerAdapter(p fm, Context context) {
        super(fm);
        this.fragments = new ArrayList<>();
        this.titles = new ArrayList<>();
        this.context = context;
    }

    @Override
    public k a(int position) {
        return this.fragments.get(position);
    }

    public void addFragment(k fragment, int titleId) {
        this.fragments.add(fragment);
        // The title string is resolved once, when the fragment is added.
        this.titles.add(this.context.getString(titleId));
    }

    @Override
    public int b() {
        // The page count is the fragment count, and titles always has the same size.
        return this.fragments.size();
    }

    @Override
    public CharSequence b(int position) {
        return this.titles.get(position);
    }
}
