/*
 * Backs a grid of image paths with down-sampled thumbnails and a selection list of paths. A tap
 * toggles a path's selection only while checkboxes are shown; a long press toggles it in any mode
 * and reports to the long-press listener. The selection is separate from the data, so removing
 * paths from the shared data leaves it intact until clearSelectImages.
 */
package net.ralrivel.alioth.module.datumbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.ralrivel.alioth.R;

/**
 * 资料库图片网格：缩略图，管理状态下显示选择框；点击选择，长按选择并进入管理状态
 */
public class DatumeDataBaseChoosePhotoListAdapter extends BaseAdapter {
    /**
     * Target edge in pixels: sampling halves the image only while both sides stay at least this
     * large.
     */
    private static final int THUMB_SIZE = 200;
    private Context mContext;
    private List<String> mData;
    private int mLayoutId;
    private OnItemCheckedListener mCheckedListener;
    private OnItemLongCheckedListener mLongCheckedListener;
    /**
     * Starts true, so taps do nothing until checkbox(false).
     */
    private boolean isHiddenCheckbox = true;
    /**
     * Holds paths, not positions, so a selection follows its path when the data changes; a path
     * listed twice is one selection.
     */
    private ArrayList<String> mSelectedImage = new ArrayList<String>();

    public DatumeDataBaseChoosePhotoListAdapter(Context context, List<String> data, int layoutId,
                                                OnItemCheckedListener checkedListener, OnItemLongCheckedListener longCheckedListener) {
        this.mContext = context;
        // 与调用方共用同一列表，删除后notifyDataSetChanged即可刷新
        this.mData = data;
        this.mLayoutId = layoutId;
        this.mCheckedListener = checkedListener;
        this.mLongCheckedListener = longCheckedListener;
    }

    /**
     * Only getView applies this flag, so the grid changes after notifyDataSetChanged.
     */
    public void checkbox(boolean hidden) {
        isHiddenCheckbox = hidden;
    }

    public void clearSelectImages() {
        // Unlike selectAll, this does not refresh the grid itself.
        mSelectedImage.clear();
    }

    public void selectAll() {
        mSelectedImage.clear();
        mSelectedImage.addAll(mData);
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedImage() {
        // Returns the live list, so a change by the caller changes the adapter's selection.
        return mSelectedImage;
    }

    public List<String> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view gets new listeners and checkbox state on every bind, so a reused cell
        // does not keep its old path.
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        ImageView image = view.findViewById(R.id.photo_item_img);
        final CheckBox check = view.findViewById(R.id.photo_item_check);
        final String path = mData.get(position);
        // Decoded afresh on each bind; a file that cannot be decoded shows the default image.
        Bitmap bitmap = decodeThumbnail(path);
        if (bitmap == null) {
            image.setImageResource(R.mipmap.default_img);
        } else {
            image.setImageBitmap(bitmap);
        }
        check.setVisibility(isHiddenCheckbox ? View.GONE : View.VISIBLE);
        check.setChecked(mSelectedImage.contains(path));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isHiddenCheckbox && mCheckedListener != null) {
                    // toggle returns the new state; position is the one bound when this listener
                    // was set.
                    mCheckedListener.OnItemChecked(toggle(path, check), position);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mLongCheckedListener != null) {
                    mLongCheckedListener.OnItemLongChecked(toggle(path, check), position);
                }
                // Returning true consumes the long press so no click follows it.
                return true;
            }
        });
        return view;
    }

    private boolean toggle(String path, CheckBox check) {
        // remove returns true when the path was selected, so negating it gives the new state.
        // Example: path absent, remove false, checked true, path added.
        boolean checked = !mSelectedImage.remove(path);
        if (checked) {
            mSelectedImage.add(path);
        }
        check.setChecked(checked);
        return checked;
    }

    private Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // First pass reads only the size; no pixels are allocated.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while another halving still leaves both sides at least 200. Example:
        // 1600x1200 goes to sample 2 (800x600), then 4 (400x300); 8 would give 150 high, so it
        // stays 4. A failed bounds decode sets outWidth to -1, so the sample stays 1.
        while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // Decodes at 1/sample per side; returns null when the file is missing or not an image.
        return BitmapFactory.decodeFile(path, options);
    }

    public interface OnItemCheckedListener {
        void OnItemChecked(boolean isCheck, int position);
    }

    public interface OnItemLongCheckedListener {
        void OnItemLongChecked(boolean isCheck, int position);
    }
}
