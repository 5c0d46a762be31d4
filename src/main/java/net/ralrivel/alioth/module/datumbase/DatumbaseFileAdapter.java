/*
 * Binds a list of file paths to ListView rows, each showing the file's name, formatted size, an
 * icon chosen from its extension, its last-modified time and an optional checkbox. Tapping or
 * long-pressing a row toggles its path in a selection list and then reports the position to the
 * matching listener, but only while the manage flag is false. getView re-reads that selection on
 * every bind, so selectAll, setSelectFiles and clearSelectFiles change what rows show once the
 * list redraws.
 */
package net.ralrivel.alioth.module.datumbase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.dictionary.FileTypeEnum;
import net.ralrivel.lib.utils.DateUtils;
import net.ralrivel.lib.utils.FileSizeUtil;
import net.ralrivel.lib.utils.StringUtil;

public class DatumbaseFileAdapter extends BaseAdapter implements View.OnClickListener,View.OnLongClickListener {
    private Context mContext;
    /**
     * After construction this is the caller's own list, not a copy, and both getList and selectAll
     * work on that same list.
     */
    private List<String> mFile = new ArrayList<String>();
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private ListView mListView;
    /**
     * Starts true, so checkboxes stay hidden until checkbox(false) is called before the rows are
     * drawn.
     */
    private boolean isHiddencheckbox = true;
    /**
     * Holds the selected paths, matched by string equality through contains and remove, so
     * duplicate paths in the file list share one selection state.
     */
    private ArrayList<String> mSelectFile = new ArrayList<String>();
    /**
     * While true, clicks and long clicks on a row leave both the selection and the listeners
     * untouched.
     */
    private boolean isManage;


    public DatumbaseFileAdapter(Context context, List<String> files, ListView mListView, boolean isManage){
        this.mContext=context;
        this.mFile=files;
        this.mListView = mListView;
        this.isManage = isManage;

    }

    public void checkbox(Boolean hidden){
        isHiddencheckbox = hidden;
        
    }
    
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener) {
        this.mOnItemLongClickListener = mOnItemLongClickListener;
    }
    
    public static class ViewHolder{
        RelativeLayout parent;
        TextView mFileName;
        ImageView mImageFileFinds;
        TextView mMemorySize;
        TextView mTime;
        CheckBox mImageChoose;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
    	final String  filePath = mFile.get(position);
        // A recycled view that carries no ViewHolder tag is inflated again instead of being cast.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.datumbase_file_item, null);
            holder = new ViewHolder();
            holder.parent = view.findViewById(R.id.parent);
            holder.mImageChoose = view.findViewById(R.id.choose_image);
            holder.mImageFileFinds = view.findViewById(R.id.file_image_finds);
            holder.mFileName = view.findViewById(R.id.file_name_txt);
            holder.mMemorySize = view.findViewById(R.id.memoty_txt);
            holder.mTime = view.findViewById(R.id.file_time_txt);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Stays 0 if reading the size throws, so the row then shows the formatted size of zero.
        long memorySize = 0;

        try {
            memorySize = FileSizeUtil.getFileSize(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Takes the text after the last slash, so "/sdcard/docs/Report.PDF" gives "Report.PDF".
        // With no slash, lastIndexOf returns -1 and the whole path is shown.
        holder.mFileName.setText(StringUtil.isNotEmpty(filePath) ? filePath.substring(filePath.lastIndexOf("/") + 1) : "");
        holder.mMemorySize.setText(FileSizeUtil.FormetFileSize(memorySize));
        // Applies the same step to the last dot and lowercases the result, so "Report.PDF" gives
        // "pdf". A path with no dot passes the whole lowercased path as the label.
        String suffix = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
        FileTypeEnum fileImage = FileTypeEnum.parseFromLabel(suffix);
        // A null type or an image id of 0 both fall back to the default icon.
        if (fileImage == null || fileImage.getImgId() == 0) {
            holder.mImageFileFinds.setImageResource(R.mipmap.default_img);
        } else {
            holder.mImageFileFinds.setImageResource(fileImage.getImgId());
        }
        File file = new File(filePath);
        // File.lastModified returns 0 for a missing file, and that value then formats as the 1970
        // epoch.
        long lastModified = file.lastModified();
        Date date = new Date(lastModified);
        String time = DateUtils.formatDate(date,"yyyy-MM-dd HH:mm:ss");
        // This final copy lets the listeners below capture this bind's holder. The listeners are
        // replaced on every bind, so a recycled row acts on its current path and position.
        final ViewHolder viewHolder = holder;
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(!isManage){
            		// Toggles the path: a selected path is removed and unchecked, any other path
            		// is added and checked, and the row's selected state follows it.
            		if(mSelectFile.contains(filePath)){
						mSelectFile.remove(filePath);
						viewHolder.parent.setSelected(false);
						viewHolder.mImageChoose.setChecked(false);
					}else {
						mSelectFile.add(filePath);
						viewHolder.parent.setSelected(true);
						viewHolder.mImageChoose.setChecked(true);
					}
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(position);
                    }
            	}
            }
        });
        holder.parent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(!isManage){
					if(mSelectFile.contains(filePath)){
						mSelectFile.remove(filePath);
						viewHolder.parent.setSelected(false);
						viewHolder.mImageChoose.setChecked(false);
					}else {
						mSelectFile.add(filePath);
						viewHolder.parent.setSelected(true);
						viewHolder.mImageChoose.setChecked(true);
					}
                    if (mOnItemLongClickListener != null) {
                    	mOnItemLongClickListener.onItemLongClick(position);
                    }
				}
				// Returns true even in manage mode, which consumes the long press so no click
				// follows it.
				return true;
			}
		});
        // The adapter-level onClick and onLongClick cast this tag back to Integer.
        holder.parent.setTag(position);
        holder.mTime.setText(time);
        holder.mImageChoose.setVisibility(isHiddencheckbox ?  View.GONE : View.VISIBLE);
        // Re-applies the saved selection so a recycled row shows this path's state, not the
        // previous row's.
        if(mSelectFile.contains(filePath)){
        	holder.parent.setSelected(true);
        	holder.mImageChoose.setChecked(true);
        }else{
        	holder.parent.setSelected(false);
        	holder.mImageChoose.setChecked(false);
        }
        return view;
    }
    /**
     * 得到已经选择的文件
     * @return
     */
    public ArrayList<String> getSelectFiles(){
    	// Returns the live list, not a copy, so any change the caller makes alters the selection
    	// the rows show.
    	return mSelectFile;
    }
    
    /**
     * 全选
     */
    public void selectAll(){
    	mSelectFile.clear();
    	// Copies every path, duplicates included, then redraws so every row appears checked.
    	mSelectFile.addAll(mFile);
        notifyDataSetChanged();
    }
    
    public void setSelectFiles(ArrayList<String> selectFiles){
    	// Adopts the caller's list itself. Later toggles write into that list, and the rows
    	// reflect it only after the next redraw.
    	mSelectFile = selectFiles;
    }
    
    /**
     * 清空已选择的文件
     */
    public void clearSelectFiles(){
    	// Clears the list in place without redrawing, so visible rows keep their checked look
    	// until the list is next bound.
    	if(null != mSelectFile && !mSelectFile.isEmpty()){
            getSelectFiles().clear();
        }
    }
    /**
     * 接口
     *
     */
    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(int position);

    }
    
    /**
     * 得到数据源
     * @return
     */
    public List<String> getList(){
    	return mFile;
    }

	public int getItemCount() {
		return mFile.size();
	}

	@Override
	public int getCount() {
		return mFile.size();
	}

	@Override
	public String getItem(int index) {
		return mFile.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The id is the position, so ids shift when the file list changes.
		return index;
	}

	@Override
	public boolean onLongClick(View v) {
		// Reads the position that getView set as the view's tag. The switch has only a default
		// branch.
		int position = (Integer) v.getTag();
		switch (v.getId()) {
		default:
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		switch (v.getId()) {
		default:
			break;
		}
	}

	//是否是管理界面来的
	public void isManageData(boolean isManageData){
		this.isManage = isManageData;
	}
	
}
