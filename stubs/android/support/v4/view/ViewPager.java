/*
 * Stand-in for the support library's ViewPager under the short-named support classes, which no
 * registry serves: one container a page, of which only the current one shows. Pages change when
 * the current item is set; there is no swiping.
 */
package android.support.v4.view;

import android.content.Context;
import android.support.v4.a.u;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /** The scroll state changed. */
        void b(int state);

        /** The page at this position is now the current one. */
        void a(int position);
    }

    private u adapter;
    private int currentItem = -1;
    private OnPageChangeListener listener;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts every page into the pager and shows the first. */
    public void setAdapter(u adapter) {
        removeAllViews();
        this.adapter = adapter;
        currentItem = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            FrameLayout page = new FrameLayout(getContext());
            page.setId(View.generateViewId());
            addView(page);
            adapter.instantiateItem(page, i);
        }
        setCurrentItem(0);
    }

    public u getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Shows this page alone, makes it the primary one and tells the listener. */
    public void setCurrentItem(int item) {
        if (item == currentItem) {
            return;
        }
        currentItem = item;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == item ? VISIBLE : GONE);
        }
        adapter.setPrimaryItem(item);
        if (listener != null) {
            listener.a(item);
        }
    }
}
