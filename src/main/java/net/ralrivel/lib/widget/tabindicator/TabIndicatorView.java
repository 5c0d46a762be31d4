/*
 * Lays titles out as equal-width text tabs in one row, colours the selected tab, and reports a
 * user's tap on a different tab to one listener. setTabs rebuilds the row and selects the first
 * tab. setCurrentTab only restyles and never notifies, while onClick restyles and then notifies,
 * so a change made in code stays silent.
 */
package net.ralrivel.lib.widget.tabindicator;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collection;

import net.ralrivel.alioth.R;

/**
 * 横排的标签栏：选中的标签高亮，点击其他标签时通知监听者
 */
public class TabIndicatorView extends LinearLayout implements View.OnClickListener {
    private OnIndicateChangeListener mListener;
    /**
     * Index of the highlighted tab; onClick compares the tapped tab against it.
     */
    private int mCurrent;

    public TabIndicatorView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setTabs(Collection<String> titles) {
        removeAllViews();
        // 12dp in pixels: at density 2.0 this gives 24 px above and below each title.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (String title : titles) {
            TextView tab = new TextView(getContext());
            tab.setText(title);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            tab.setOnClickListener(this);
            // Width 0 with weight 1 splits the row evenly, so three tabs take a third each.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setCurrentTab(0);
    }

    public void setCurrentTab(int index) {
        mCurrent = index;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            // An index outside the children leaves every tab unselected.
            tab.setSelected(i == index);
            tab.setTextColor(getResources().getColor(i == index ? R.color.royalblue : R.color.common_bg_txt_color));
        }
    }

    public void setIndicateChangeListener(OnIndicateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int index = indexOfChild(v);
        if (index != mCurrent) {
            setCurrentTab(index);
            if (mListener != null) {
                mListener.onTabChanged(index);
            }
        }
    }

    public interface OnIndicateChangeListener {
        void onTabChanged(int newIndex);
    }
}
