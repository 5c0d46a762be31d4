/*
 * Lists the images and files kept under two configured local save directories in a two-tab pager,
 * with a manage mode for selecting and deleting them. Each tab change, including the first one
 * made from initView, leaves manage mode and starts a background thread that scans that tab's
 * directory. The thread posts its path list to the activity's Handler, which builds the tab's
 * adapter on the main thread and wires up its tap and long-press callbacks. The mIsManage and
 * isFile flags are shared by the header button, the long-press callbacks, the select-all button,
 * tab switching and the delete dialog, and isFile decides which adapter each of them acts on.
 * Deleting removes the file from disk first and then drops its path from the adapter's list.
 */
package net.ralrivel.alioth.module.datumbase;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.base.SubFragmentActivity;
import net.ralrivel.alioth.dictionary.RoleTypeEnum;
import net.ralrivel.alioth.global.AliothApplication;
import net.ralrivel.alioth.global.Configs;
import net.ralrivel.alioth.global.UserManager;
import net.ralrivel.alioth.widget.LoadingProgressDialog;
import net.ralrivel.lib.utils.FileSizeUtil;
import net.ralrivel.lib.widget.dialog.NewConfirmAlertDialog;
import net.ralrivel.lib.widget.tabindicator.TabIndicatorView;
import net.ralrivel.lib.widget.tabindicator.ViewPagerIndicatorView;

/**
 * 资料库
 */
public class DatumbaseActivity extends SubFragmentActivity implements View.OnClickListener, TabIndicatorView.OnIndicateChangeListener {

    /**
     * These two codes travel in Message.arg1 so that the single handler can tell an image scan
     * result from a file scan result; they only need to differ from each other.
     */
    private static final int IMAGE_VAR = 0x99998; // 加载本地图片
    private static final int FILE_VAR = 0x99999; // 加载本地文件
    /**
     * When true, the delete bar is visible and file taps update the selection count instead of
     * opening the file; onTabChanged always resets it to false.
     */
    private Boolean mIsManage = false;// 是否处于管理状态
    private ViewPagerIndicatorView viewPagerIndicatorView;// 滑动视图
    private ViewGroup mPictureLeft;// 资料库滑动视图item布局
    private ViewGroup mFileSendRight;// 文件发送滑动视图item布局
    private GridView photoGridView;// 图片列表
    private DatumeDataBaseChoosePhotoListAdapter mPhotoAdapter;// 适配器
    private ArrayList<String> mSelectedImage;// 已选择的图片集合
    private ArrayList<String> mSelectedFile;// 已选择的文件集合
    private TextView mNoPicture;// 无图片显示
    private TextView mFilePauseNone;// 无文件时显示的语句
    private ListView mListView;
    private DatumbaseFileAdapter mAdapter;
    /**
     * False while the image tab (index 0) is current and true on the file tab (index 1); every
     * manage-mode branch uses it to choose between mPhotoAdapter and mAdapter.
     */
    private boolean isFile = false;
    private LinearLayout mNoticeLin;// 管理状态下“删除”布局
    private LinearLayout mDeleteFile;// 管理状态下“删除按钮”布局
    private TextView mTvDeleteFile;// 删除+文件个数
    private LinearLayout mSendNotice;// 按钮布局
    private View mView;// 底部分割线


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because its findViewById calls look up views in
        // it.
        setContentView(R.layout.activity_datumbase);
        setControlVisible(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE);
        setHeaderTitle("资料库");
        // The header's right button toggles manage mode; onClick recognises it by the id
        // base_header_right_btn.
        mRightBtn.setOnClickListener(this);
        mRightBtn.setText("管理");
        initView();
    }

    private void initView() {
        viewPagerIndicatorView = findViewById(R.id.datumbase_fragment_viewPagerIndicatorView);
        LayoutInflater li = getLayoutInflater();
        // Both pages are inflated without a parent because they are handed to the pager as pages,
        // so their child views are looked up inside them, while the delete bar views are looked up
        // on the activity layout itself.
        mPictureLeft = (ViewGroup) li.inflate(R.layout.datumbase_picture, null);
        mFileSendRight = (ViewGroup) li.inflate(R.layout.datumbase_file, null);

        mFilePauseNone = mFileSendRight.findViewById(R.id.file_pause_none_tv);
        mNoPicture = mPictureLeft.findViewById(R.id.pause_no_picture_txt);//无图片显示
        mNoticeLin = findViewById(R.id.file_notice_lin);
        mDeleteFile = findViewById(R.id.delete_file_lin);
        mDeleteFile.setOnClickListener(this);
        mTvDeleteFile = findViewById(R.id.delete_file_txt);
        mSendNotice = findViewById(R.id.file_send_to_notice_lin_two);//文件管理状态下全选按钮
        // Students never see the select-all bar, although it still gets its click listener below.
        if (UserManager.getInstance().getCurrentUser().getRoleCode() == RoleTypeEnum.Student.getValue()) {
            mSendNotice.setVisibility(View.GONE);
        }
        mSendNotice.setOnClickListener(this);
        mView = findViewById(R.id.line_view);
        photoGridView = mPictureLeft.findViewById(R.id.datumbase_database_choose_photo_gridView);//图片列表

        // A LinkedHashMap keeps insertion order, so images become tab 0 and files become tab 1,
        // which matches the indices that onTabChanged tests.
        Map<String, View> itemPages = new LinkedHashMap<String, View>();
        itemPages.put("图片", mPictureLeft);
        itemPages.put("文件", mFileSendRight);
        viewPagerIndicatorView.setupLayout(itemPages);
        viewPagerIndicatorView.setIndicateChangeListener(this);
        mListView = mFileSendRight.findViewById(R.id.datumbase_file_lv);
        //默认
        onTabChanged(0);
        // onTabChanged has just set mIsManage to false, so this only hides the delete bar once
        // more.
        if (!mIsManage) {
            mNoticeLin.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 加载本地的图片 gridView
     */
    private void initImages() {
        // The loading dialog opens before the storage check, so the early return must cancel it
        // here; otherwise handleMessage cancels it when the scan result arrives.
        LoadingProgressDialog.showLoadingProgressDialog(AliothApplication.getInstance());
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(AliothApplication.getInstance(), "暂无外部存储", Toast.LENGTH_SHORT).show();
            LoadingProgressDialog.cancelLoadingDialog();
            return;
        }
        // The directory scan runs off the main thread, and its result reaches the views only
        // through handler.sendMessage, so that all view updates happen on the thread that owns the
        // views.
        new Thread(new Runnable() {
            public void run() {
                ArrayList<String> paths = getImagePaths();
                Message message = new Message();
                message.arg1 = IMAGE_VAR;
                // obj is null when the save directory does not exist, and an empty list when no
                // entry qualifies; the handler treats both cases the same way.
                message.obj = paths;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 加载本地的文件 listview
     */
    private void initFiles() {
        LoadingProgressDialog.showLoadingProgressDialog(AliothApplication.getInstance());
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(AliothApplication.getInstance(), "暂无外部存储", Toast.LENGTH_SHORT).show();
            LoadingProgressDialog.cancelLoadingDialog();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // Same handoff as in initImages, but tagged FILE_VAR so that the handler builds
                // the file list instead of the grid.
                ArrayList<String> paths = getFilePaths();
                Message message = new Message();
                message.arg1 = FILE_VAR;
                message.obj = paths;
                handler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.base_header_right_btn) {
            // Entering manage mode clears the current tab's earlier selection and calls
            // checkbox(false); leaving it calls checkbox(true) and keeps the selection. Grid
            // clickability is switched on either tab.
            if (!mIsManage) {
                mRightBtn.setText("取消");
                photoGridView.setClickable(false);
                mNoticeLin.setVisibility(View.VISIBLE);
                mView.setVisibility(View.VISIBLE);
                mIsManage = true;
                if (!isFile) {
                    mPhotoAdapter.clearSelectImages();//清空选中的
                    mPhotoAdapter.checkbox(false);
                    mPhotoAdapter.notifyDataSetChanged();
                } else {
                    mAdapter.clearSelectFiles();
                    mAdapter.checkbox(false);
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                mRightBtn.setText("管理");
                photoGridView.setClickable(true);
                mNoticeLin.setVisibility(View.GONE);
                mView.setVisibility(View.GONE);
                mIsManage = false;
                if (isFile) {
                    mAdapter.checkbox(true);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mPhotoAdapter.checkbox(true);
                    mPhotoAdapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.delete_file_lin) {
            deleteFileDialog();
            //删除选中文件
        } else if (id == R.id.file_send_to_notice_lin_two) {
            //管理状态下全选按钮：选中当前标签页的文件或图片
            List<String> data;
            // Select-all marks every item in the current tab's adapter and then reads the
            // selection back for the label, so five items give "删除(5)" and an empty result gives
            // plain "删除".
            if (isFile) {
                mAdapter.selectAll();
                data = mAdapter.getSelectFiles();
            } else {
                mPhotoAdapter.selectAll();
                data = mPhotoAdapter.getSelectedImage();
            }
            if (data != null && !data.isEmpty()) {
                mTvDeleteFile.setText("删除(" + data.size() + ")");
            } else {
                mTvDeleteFile.setText("删除");
            }
        }
    }

    /**
     * Created on the activity's thread, so handleMessage runs on the main thread. It first closes
     * the loading dialog for either kind of result, and then arg1 chooses the branch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            LoadingProgressDialog.cancelLoadingDialog();
            switch (message.arg1) {
                case IMAGE_VAR: //加载本地图片
                    ArrayList<String> imagePaths = (ArrayList<String>) message.obj;
                    // For a null or empty result the header button is greyed out and made
                    // unclickable, the empty-state text is shown, and the method returns before
                    // any adapter is created, so mPhotoAdapter keeps its previous value.
                    if (imagePaths == null || imagePaths.isEmpty()) {
                        mRightBtn.setClickable(false);
                        mNoticeLin.setVisibility(View.GONE);
                        mNoPicture.setVisibility(View.VISIBLE);
                        mRightBtn.setTextColor(getResources().getColor(R.color.transparent_pray));
                        return;
                    }
                    mRightBtn.setTextColor(getResources().getColor(R.color.common_bg_txt_color));
                    mRightBtn.setClickable(true);
                    // A new adapter is built on every load, so selections from an earlier load are
                    // not carried over.
                    mPhotoAdapter = new DatumeDataBaseChoosePhotoListAdapter(DatumbaseActivity.this,
                            imagePaths, R.layout.notice_database_choose_photo_list_item, new DatumeDataBaseChoosePhotoListAdapter.OnItemCheckedListener() {
                        @Override
                        public void OnItemChecked(boolean isCheck, int position) {
                            if (mIsManage) {//管理状态
                            }
                        }
                    }, new DatumeDataBaseChoosePhotoListAdapter.OnItemLongCheckedListener() {
                        // A long press enters manage mode like the header button does, but without
                        // clearing the adapter's earlier selection first.
                        public void OnItemLongChecked(boolean isCheck, int position) {//长按进入管理状态
                            if (!mIsManage) {
                                mRightBtn.setText("取消");
                                photoGridView.setClickable(false);
                                mNoticeLin.setVisibility(View.VISIBLE);
                                mView.setVisibility(View.VISIBLE);
                                mIsManage = true;
                                if (!isFile) {//图片
                                    mPhotoAdapter.checkbox(false);
                                    mPhotoAdapter.notifyDataSetChanged();
                                } else {//文件
                                    mAdapter.checkbox(false);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                    photoGridView.setAdapter(mPhotoAdapter);
                    break;
                case FILE_VAR://加载本地文件
                    // Declared final so that the tap callback below can look up a file's path by
                    // its list position.
                    final ArrayList<String> fileList = (ArrayList<String>) message.obj;
                    if (fileList == null || fileList.isEmpty()) {
                        mRightBtn.setClickable(false);
                        mRightBtn.setTextColor(getResources().getColor(R.color.transparent_pray));
                        mFilePauseNone.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                        return;
                    }
                    mListView.setVisibility(View.VISIBLE);
                    mRightBtn.setTextColor(getResources().getColor(R.color.common_bg_txt_color));
                    mRightBtn.setClickable(true);
                    // The adapter receives mIsManage only at construction; later mode changes
                    // reach it through checkbox() calls.
                    mAdapter = new DatumbaseFileAdapter(DatumbaseActivity.this, fileList, mListView, mIsManage);
                    mAdapter.setOnItemLongClickListener(new DatumbaseFileAdapter.OnItemLongClickListener() {
                        @Override
                        public void onItemLongClick(int position) {
                            if (!mIsManage) {
                                mRightBtn.setText("取消");
                                photoGridView.setClickable(false);
                                mNoticeLin.setVisibility(View.VISIBLE);
                                mView.setVisibility(View.VISIBLE);
                                mIsManage = true;
                                if (!isFile) {//图片
                                    mPhotoAdapter.checkbox(false);
                                    mPhotoAdapter.notifyDataSetChanged();
                                } else {//文件
                                    mAdapter.checkbox(false);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                    mAdapter.setOnItemClickListener(new DatumbaseFileAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            // Outside manage mode a tap opens FileFormatActivity with the file's
                            // path and position. Inside manage mode the tap only refreshes the
                            // delete label from the adapter's current selection, for example
                            // "删除(2)" when two files are selected.
                            if (!mIsManage) {
                                Intent intent = new Intent(DatumbaseActivity.this, FileFormatActivity.class);
                                intent.putExtra("filepath", fileList.get(position));
                                intent.putExtra("position", position);
                                startActivity(intent);
                            } else {
                                List<String> selectFiles = mAdapter.getSelectFiles();
                                if (selectFiles == null || selectFiles.isEmpty()) {
                                    mTvDeleteFile.setText("删除");
                                } else {
                                    mTvDeleteFile.setText("删除(" + selectFiles.size() + ")");
                                }
                            }
                        }
                    });
                    mListView.setAdapter(mAdapter);
                    break;
            }
        }
    };

    /**
     * 删除文件
     */
    private void deleteFileDialog() {
        // The confirm listener acts on whichever tab isFile names when the button is pressed, and
        // both buttons dismiss the dialog.
        final NewConfirmAlertDialog dialog = new NewConfirmAlertDialog(this, "您确认删除所选文件么？", "删除", "取消");

        dialog.setConfirmButtonTextColor(R.color.royalblue);
        dialog.setCancelButtonTextColor(R.color.royalblue);

        dialog.showDialog(new View.OnClickListener() {//删除
            @Override
            public void onClick(View v) {
                if (!isFile) {//图片
                    ArrayList<String> selectedImages = mPhotoAdapter.getSelectedImage();//当前选中的图片
                    if (selectedImages != null && !selectedImages.isEmpty()) {
                        List<String> data = mPhotoAdapter.getData();//总图片
                        for (int i = 0; i < selectedImages.size(); i++) {
                            String path = selectedImages.get(i);
                            File file = new File(path);
                            // A selected image is deleted only if its path is still in the
                            // adapter's data and the file exists; otherwise the "文件已经不存在" toast is
                            // shown for that path.
                            if (data != null && !data.isEmpty() && data.contains(path) && file.exists()) {
                                // The path leaves the grid only when File.delete succeeds, so an
                                // image that could not be deleted stays listed.
                                if (file.delete() && data.contains(path)) {
                                    data.remove(path);
                                }
                                // These steps run once for each image that passes the check, so a
                                // single existing selection is enough to take the grid out of
                                // manage mode.
                                mPhotoAdapter.notifyDataSetChanged();
                                mNoticeLin.setVisibility(View.GONE);
                                mIsManage = false;
                                mRightBtn.setText("管理");
                                photoGridView.setClickable(true);
                                mView.setVisibility(View.GONE);
                                mPhotoAdapter.checkbox(true);
                            } else {
                                Toast.makeText(AliothApplication.getInstance(), "文件已经不存在", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // If nothing is left, the grid is hidden and the empty-state text and
                        // greyed header button are shown, as on an empty load.
                        if (data == null || data.isEmpty()) {
                            mRightBtn.setClickable(false);
                            photoGridView.setVisibility(View.GONE);
                            mNoticeLin.setVisibility(View.GONE);
                            mNoPicture.setVisibility(View.VISIBLE);
                            mRightBtn.setTextColor(getResources().getColor(R.color.transparent_pray));
                        }
                    } else {
                        Toast.makeText(AliothApplication.getInstance(), "请选择资料", Toast.LENGTH_SHORT).show();
                    }
                }

                // Unlike the image branch, the file branch stays in manage mode after deleting,
                // and it clears the selection and resets the label instead.
                if (isFile) {//文件
                    List<String> data = mAdapter.getSelectFiles();//当前选中的文件
                    if (data != null && !data.isEmpty()) {
                        List<String> files = mAdapter.getList();
                        for (int i = 0; i < data.size(); i++) {
                            String path = data.get(i);
                            File file = new File(path);
                            if (file.exists()) {
                                // The path is removed from the adapter's list, and the list
                                // refreshed, only when deletion succeeds and the list still holds
                                // that path.
                                if (file.delete() && files != null && !files.isEmpty() && files.contains(path)) {
                                    files.remove(path);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                            mIsManage = true;
                            mRightBtn.setText("取消");
                        }
                        if (files == null || files.isEmpty()) {
                            mRightBtn.setClickable(false);
                            mNoticeLin.setVisibility(View.GONE);
                            mListView.setVisibility(View.GONE);
                            mFilePauseNone.setVisibility(View.VISIBLE);
                            mRightBtn.setTextColor(getResources().getColor(R.color.transparent_pray));
                        }
                        // The list returned by getSelectFiles is emptied, so the label can read
                        // plain "删除" again.
                        data.clear();
                        mTvDeleteFile.setText("删除");
                        // The centred custom-layout toast is shown after the loop whether or not
                        // each individual deletion succeeded.
                        Toast toast = new Toast(getApplicationContext());
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        LayoutInflater inflater = LayoutInflater.from(DatumbaseActivity.this);
                        toast.setView(inflater.inflate(
                                R.layout.toast_success_layout, null));
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        Toast.makeText(AliothApplication.getInstance(), "当前没有选中文件", Toast.LENGTH_SHORT).show();
                    }
                }
                dialog.dismiss();
            }
        }, new View.OnClickListener() {//取消
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onTabChanged(int newIndex) {
        // The old mode is kept only so that the image branch can restore grid clickability after
        // leaving manage mode.
        boolean wasManage = mIsManage;
        mIsManage = false;
        mNoticeLin.setVisibility(View.GONE);
        mView.setVisibility(View.GONE);
        mRightBtn.setText("管理");
        // Indices other than 0 and 1 only reset manage mode and do not load anything.
        if (newIndex == 0) {// 图片
            isFile = false;
            if (wasManage) {
                photoGridView.setClickable(true);
                mNoticeLin.setVisibility(View.GONE);
                mView.setVisibility(View.GONE);
            }
            initImages();
        } else if (newIndex == 1) {//文件
            // isFile becomes true only after initFiles returns. This still comes before the scan
            // result is handled, because the handler message is processed later on the main
            // thread.
            initFiles();
            isFile = true;
        }
    }

    /**
     * 查找本地图片保存目录下所有带扩展名的文件路径
     */
    private ArrayList<String> getImagePaths() {
        // A missing directory yields null rather than an empty list, and the handler treats both
        // as "no images".
        File file = new File(Configs.DATABASE_LOCAL_IMAGES_SAVE_PATH);
        if (!file.exists()) {
            return null;
        }
        ArrayList<String> paths = new ArrayList<String>();
        File[] cache = file.listFiles();
        if (cache != null && cache.length != 0) {
            for (File f : Arrays.asList(cache)) {
                String name = f.getAbsolutePath();
                // The dot test is applied to the whole absolute path, so a dot anywhere in the
                // directory path also lets an entry through, and subdirectories are not excluded.
                if (!name.contains(".")) {
                    continue;
                }
                paths.add(name);
            }
        }
        return paths;
    }

    /**
     * 查找本地文件保存目录下所有带扩展名且非空的文件路径
     */
    private ArrayList<String> getFilePaths() {
        File file = new File(Configs.DATABASE_LOCAL_FILES_SAVE_PATH);
        if (!file.exists()) {
            return null;
        }
        ArrayList<String> paths = new ArrayList<String>();
        File[] cache = file.listFiles();
        if (cache != null && cache.length != 0) {
            for (File f : Arrays.asList(cache)) {
                String name = f.getAbsolutePath();
                if (!name.contains(".")) {
                    continue;
                }
                // An exception from FileSizeUtil leaves size at 0, so files whose size cannot be
                // read are skipped just like empty files.
                long size = 0;
                try {
                    size = FileSizeUtil.getFileSize(name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (size == 0) {
                    continue;
                }
                paths.add(name);
            }
        }
        return paths;
    }
}
