/*
 * Stacks a tab row over a pager and keeps the two in step. A tab tap moves the pager through
 * onTabChanged. Every page selection, from a tap or a swipe, restyles the tabs and then tells the
 * outer listener, so that listener is only called from onPageSelected. The pager has no adapter
 * until setupLayout runs.
 */
package net.ralrivel.lib.widget.tabindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 标签栏加可滑动的页面：标签与页面一一对应，切换页面（点击标签或滑动）时通知监听者
 */
public class ViewPagerIndicatorView extends LinearLayout implements TabIndicatorView.OnIndicateChangeListener {
    private TabIndicatorView mTabs;
    private ViewPager mPager;
    private TabIndicatorView.OnIndicateChangeListener mListener;

    public ViewPagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTabs = new TabIndicatorView(context);
        mTabs.setIndicateChangeListener(this);
        addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mPager = new ViewPager(context);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Needed for swipes, where the tab row has not moved yet.
                mTabs.setCurrentTab(position);
                if (mListener != null) {
                    mListener.onTabChanged(position);
                }
            }
        });
        // Height 0 with weight 1 gives the pager all the height left under the tabs.
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * 按Map的顺序建立标签（键）和页面（值）
     */
    public void setupLayout(Map<String, View> pages) {
        // Keys and values come from the same map, so tab i and page i match; with a LinkedHashMap
        // that is insertion order.
        final List<View> views = new ArrayList<View>(pages.values());
        mTabs.setTabs(pages.keySet());
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page view itself is the key object, matched by identity in isViewFromObject.
                container.addView(views.get(position));
                return views.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view lets instantiateItem add it again later, since a View that
                // still has a parent can't be added a second time.
                container.removeView((View) object);
            }
        });
    }

    public void setIndicateChangeListener(TabIndicatorView.OnIndicateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onTabChanged(int newIndex) {
        mPager.setCurrentItem(newIndex);
    }
}
