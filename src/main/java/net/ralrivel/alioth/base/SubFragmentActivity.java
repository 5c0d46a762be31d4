/*
 * Wraps each page's layout in a shared header frame: setContentView inflates the frame, puts the
 * page's own layout into its content area and collects the six header controls in a fixed order.
 * setControlVisible depends on that order, so setContentView must run before it, setHeaderTitle or
 * any click. Both the left image and the back button close the page.
 */
package net.ralrivel.alioth.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.ralrivel.alioth.R;

/**
 * 带标题栏的页面：标题栏左侧返回，中间标题，右侧按钮；页面布局放在标题栏下方
 */
public class SubFragmentActivity extends BaseActivity implements View.OnClickListener {

    protected TextView mRightBtn;// 右侧按钮
    private TextView mTitle;
    /**
     * Header views in the order left image, back button, title image, title, right image, right
     * button; setControlVisible indexes this array by position.
     */
    private View[] mControls;

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = getLayoutInflater();
        View root = inflater.inflate(R.layout.sub_fragment_layout, null);
        // attachToRoot true adds the page layout directly under base_content, so its layout params
        // come from that container.
        inflater.inflate(layoutResID, (ViewGroup) root.findViewById(R.id.base_content), true);
        super.setContentView(root);
        mTitle = findViewById(R.id.base_header_title);
        mRightBtn = findViewById(R.id.base_header_right_btn);
        mControls = new View[]{findViewById(R.id.base_header_left_img), findViewById(R.id.base_header_back_btn),
                findViewById(R.id.base_header_title_img), mTitle, findViewById(R.id.base_header_right_img), mRightBtn};
        // Only the first two controls get this page as click listener, and onClick finishes the
        // page for either.
        mControls[0].setOnClickListener(this);
        mControls[1].setOnClickListener(this);
    }

    /**
     * 标题栏控件的显示状态：左侧图标、返回按钮、标题图标、标题、右侧图标、右侧按钮
     */
    public void setControlVisible(int leftImg, int back, int titleImg, int title, int rightImg, int rightBtn) {
        // Each argument is a View visibility constant such as View.VISIBLE or View.GONE, applied
        // to the control at the same index.
        int[] visibility = {leftImg, back, titleImg, title, rightImg, rightBtn};
        for (int i = 0; i < mControls.length; i++) {
            mControls[i].setVisibility(visibility[i]);
        }
    }

    public void setHeaderTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.base_header_back_btn || id == R.id.base_header_left_img) {
            finish();
        }
    }
}
