/*
 * Stand-in for a tab strip under this name; the published one is built against the long-named
 * ViewPager, whose listener differs. One tab a page with the adapter's title, the current one
 * marked; a tap on a tab shows its page, and the pager's events go on to the given listener.
 */
package com.astuetz;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends LinearLayout implements ViewPager.OnPageChangeListener {

    private static final int CURRENT_BACKGROUND = 0xFF3F51B5;
    private static final int OTHER_BACKGROUND = 0xFFE8EAF6;
    private static final int OTHER_TEXT = 0xFF1A237E;

    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(final ViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(this);
        removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().b(i));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        markCurrent();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void markCurrent() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean current = i == pager.getCurrentItem();
            tab.setSelected(current);
            tab.setBackgroundColor(current ? CURRENT_BACKGROUND : OTHER_BACKGROUND);
            tab.setTextColor(current ? Color.WHITE : OTHER_TEXT);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void b(int state) {
        if (listener != null) {
            listener.b(state);
        }
    }

    @Override
    public void a(int position) {
        markCurrent();
        if (listener != null) {
            listener.a(position);
        }
    }
}
