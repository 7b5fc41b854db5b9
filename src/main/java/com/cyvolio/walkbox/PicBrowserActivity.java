/*
 * Full-screen swipe viewer for a list of remote pictures, started with one selected file and the
 * list it belongs to. startPicBrowse hands the list over through a static field, which onCreate
 * takes and clears. onCreate then derives the start index, builds a de-duplicated URL list and the
 * gallery adapter; getView asks ImageLoader for each bitmap and shows a placeholder until it
 * arrives. mHandler drives both the title popup, which is toggled and auto-hidden after SHOW_TIME,
 * and a 100 ms poll of the current picture's download task, found through taskidMap keyed by
 * 1-based picture number.
 */
package com.cyvolio.walkbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.utils.DownLoadManager;
import com.cyvolio.walkbox.utils.ImageLoader;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLMultiTouchGallery;
import com.cyvolio.walkbox.utils.XLMultiTouchImgView;

import dalvik.system.VMRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicBrowserActivity extends DownloadServiceActivity {

    private static final String TAG = "PicBrowserActivity";
    private static final String FILE = "FILE";
    private static final String FILELIST = "FILELIST";
    /**
     * Message code that hides the title popup; hideControllerDelay schedules it and
     * cancelDelayHide removes it.
     */
    private static final int HIDE_TITLE = 4;

    public static final int GET_NETPIC_OK = 0;
    // 顶部标题栏的显示切换
    public static final int CHANGE_HIDE = 3;

    private static final float VM_HIT = 0.75f;

    private static final int MIN_HEAP_SIZE = 16 * 1024 * 1024;

    /**
     * Ten seconds: the delay before a shown title popup hides itself.
     */
    private static final int SHOW_TIME = 10 * 1000;

    private static final int DEF_SHOW_COUNT = 2;

    private View mTitleView;

    private Button mBackButton;

    private Button mDownButton;

    private File mFile; // 全局的file

    /**
     * Zero-based index of the selected picture in mFileList, also used to find its download task
     * under mFileIndex + 1.
     */
    private int mFileIndex;

    private FileManager mFileManager = new FileManager();

    private ArrayList<File> mFileList;
    /**
     * Download URLs in list order without repeats; the adapter's item count and items come from
     * here.
     */
    private ArrayList<String> mUrlList;

    private MyGalleryAdapter mAdapter;

    private XLMultiTouchGallery mGallery;

    private LinearLayout mProgressLL;

    private TextView mDownTextView;

    private ProgressBar mDownProgressBar;

    private int mCurProgress;

    private ProgressBar mProgressBar;

    private ProgressBar mLoadingProgressBar;

    private int mScreenWidth;

    private int mScreenHeight;

    private ImageLoader mImageLoader;

    // 顶部标题堆叠部分
    private PopupWindow mTitlePopupWindow;

    private TextView mFilePageNum;

    /**
     * Size of mFileList, or 0 when no list was passed; used as the total in the page label.
     */
    private int mCount;

    private int mControlHeight;

    private int mControlWidth;

    /**
     * True while the title popup is on screen; changeHide uses it to choose between showing and
     * hiding.
     */
    private boolean mIsShowTitle;

    private DownLoadManager mDownLoadManager;

    // 未加载的图片进度条百分比
    private ImageView mOneProgress;

    // 未加载的图片进度条百分之十位置
    private ImageView mTenProgress;

    // 未加载的图片进度条百分之百位置
    private ImageView mHunderProgress;

    public Map<Integer, Integer> taskidMap = new HashMap<Integer, Integer>(); // 保存每张图片的任务Id，key是图片序号(始于1)

    /**
     * Carries the list from startPicBrowse to onCreate, which reads and clears it, so each launch
     * consumes the list once.
     */
    private static ArrayList<File> sFileListTemp = null;

    private void getScreenSize() {

        // Title bar height follows the screen height: 320 gives 40, 480 gives 60, and any other
        // height gives 80; the width is the full screen width.
        if (mScreenHeight == 320) {
            mControlHeight = 40;
        } else if (mScreenHeight == 480) {
            mControlHeight = 60;
        } else {
            mControlHeight = 80;
        }

        mControlWidth = mScreenWidth;
    }

    private void hideController() {
        // There is nothing to do when the popup was never created or is already hidden, so the
        // flag is left unchanged.
        if (mTitlePopupWindow == null || !mTitlePopupWindow.isShowing()) {
            return;
        } else {
            mTitlePopupWindow.dismiss();
            mIsShowTitle = false;
        }
    }

    private void changeHide() {
        // Showing also schedules the automatic hide; hiding first drops any pending hide message
        // so it cannot fire later.
        if (!mIsShowTitle) {
            showController();
            hideControllerDelay();
        } else {
            cancelDelayHide();
            hideController();
        }
    }

    private void showController() {
        if (mFile != null) {
            // Refreshes the page label first; for example, index 2 of 7 shows 3/7.
            mFilePageNum.setText((mFileIndex + 1) + "/" + mCount);
        }

        if (mTitlePopupWindow == null) {
            return;
        } else {
            View parent = LayoutInflater.from(this).inflate(R.layout.pdf_title, null);
            // Shows the popup at the top, then update sizes it to mControlWidth by mControlHeight
            // as set in getScreenSize.
            mTitlePopupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
            mTitlePopupWindow.update(0, 0, mControlWidth, mControlHeight);
            mIsShowTitle = true;
        }
    }

    private void hideControllerDelay() {
        mHandler.sendEmptyMessageDelayed(HIDE_TITLE, SHOW_TIME);
    }

    private void cancelDelayHide() {
        mHandler.removeMessages(HIDE_TITLE);
    }

    public class MyGalleryAdapter extends BaseAdapter {
        public MyGalleryAdapter(FileManager fileManager) {
            this.fileManager = fileManager;
        }

        private FileManager fileManager;

        @Override
        public int getCount() {
            // A null list reports zero items, so the gallery shows nothing.
            return mUrlList == null ? 0 : mUrlList.size();
        }

        @Override
        public String getItem(int position) {
            return mUrlList == null ? null : mUrlList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final String downurl = getItem(position);

            // The Gallery may build neighbouring views, so after this call mFile points at the
            // last view built, while mFileIndex follows the selection. onItemSelected resets
            // mFileIndex.
            mFile = mFileList.get(position);
            // taskidMap keys are 1-based picture numbers, so the key equal to position belongs to
            // the picture just before this one. For position 3, the task of index 2 is cancelled
            // and its entry removed; position 0 never cancels anything.
            if ((position - 1 >= 0) && (taskidMap != null) && (taskidMap.get(position) != null)) {
                mDownLoadManager.cancelDownloadFile(mFile, taskidMap.get(position));
                taskidMap.remove(position);
            }
            String UserId = mFile.mFolderUserId;
            String temp;
            // Joins folder and name with exactly one slash: /a plus b and /a/ plus b both give
            // /a/b.
            if (!mFile.mPath.endsWith("/")) {
                temp = mFile.mPath + "/" + mFile.mName;
            } else {
                temp = mFile.mPath + mFile.mName;
            }
            mFileIndex = mGallery.getSelectedItemPosition();
            // Local path used as the view's tag, built from the file owner's user id and the
            // joined path.
            final String curpicpath = fileManager.getUserFilePath(UserId, temp);

            // Returns a cached bitmap at once, or returns null and calls imageLoaded later;
            // position + 1 is the 1-based picture number that matches the taskidMap keys.
            Bitmap cache_bitmap = mImageLoader.loadDrawable(downurl, new ImageLoader.ImageLoadCallback() {

                public void imageLoaded(Bitmap bitmap, String imageUrl) {
                    // The callback may run after the gallery has moved on, so it updates only a
                    // view that still carries a matching tag.
                    XLMultiTouchImgView tagImageView = (XLMultiTouchImgView) mGallery.findViewWithTag(imageUrl);
                    if (tagImageView != null) {
                        mProgressLL.setVisibility(View.GONE);
                        mHandler.removeMessages(DOWN_PROGRESS_CHANGE);
                        Bitmap b = bitmap;
                        tagImageView.setScreenWidth(mScreenWidth);
                        tagImageView.setScreenHeight(mScreenHeight);
                        tagImageView.setMImgWidth(b.getWidth());
                        tagImageView.setMImgHeight(b.getHeight());
                        tagImageView.setIsDefault(false);
                        tagImageView.setImageBitmap(b);
                    }
                }
            }, mFile, (position + 1), null, mAdapter);

            XLMultiTouchImgView iv = null;
            // On a cache miss, the code shows the download panel, starts the progress poll and
            // builds a hidden view around the app icon as a placeholder.
            if (cache_bitmap == null) {
                mProgressLL.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessage(DOWN_PROGRESS_CHANGE);
                Bitmap b = BitmapFactory.decodeResource(PicBrowserActivity.this.getResources(), R.drawable.icon);
                iv = new XLMultiTouchImgView(PicBrowserActivity.this,b.getWidth(), b.getHeight(), mScreenWidth, mScreenHeight);
                iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                iv.setTag(curpicpath);
                iv.setScreenWidth(mScreenWidth);
                iv.setScreenHeight(mScreenHeight);
                iv.setMImgWidth(b.getWidth());
                iv.setIsDefault(true);
                iv.setMImgHeight(b.getHeight());
                iv.setImageBitmap(b);// 加载图片到view中
                iv.setVisibility(View.GONE);
            } else {
                // On a cache hit, the code stops the progress poll and shows the bitmap at its own
                // size.
                mProgressLL.setVisibility(View.GONE);
                mHandler.removeMessages(DOWN_PROGRESS_CHANGE);
                Bitmap b = cache_bitmap;
                iv = new XLMultiTouchImgView(PicBrowserActivity.this, b.getWidth(),b.getHeight(), mScreenWidth, mScreenHeight);
                iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                iv.setTag(curpicpath);
                iv.setScreenWidth(mScreenWidth);
                iv.setScreenHeight(mScreenHeight);
                iv.setMImgWidth(b.getWidth());
                iv.setMImgHeight(b.getHeight());
                iv.setIsDefault(false);
                iv.setImageBitmap(b);
            }
            return iv;
        }
    }

    /**
     * 启动图片浏览器
     * 
     * @param context
     * @param file
     * @param filelist
     */
    public static void startPicBrowse(Context context, File file, ArrayList<File> filelist) {
        Intent intent = new Intent();
        intent.setClass(context, PicBrowserActivity.class);
        Bundle bundle = new Bundle();
        // Only the selected file goes into the intent; the list travels through the static field.
        bundle.putParcelable(FILE, file);
        sFileListTemp = filelist;
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle b = getIntent().getExtras();
        mFile = b.getParcelable(FILE);

        // After this, the list lives only in mFileList; a second onCreate without a new
        // startPicBrowse call finds the static field null.
        mFileList = sFileListTemp;
        sFileListTemp = null;

        mScreenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        mScreenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();

        getScreenSize();

        mDownLoadManager = new DownLoadManager(this);

        mUrlList = new ArrayList<String>();

        mImageLoader = new ImageLoader(mHandler, mDownLoadManager, 3, DEF_SHOW_COUNT);

        if (mFileList != null) {
            mCount = mFileList.size();
        }

        // Matches by name: the index stays 0 when there is no list and becomes -1 when no name
        // matches.
        mFileIndex = getPicIndex(mFile, mFileList);

        initUI();
    }

    private static final int DOWN_PROGRESS_CHANGE = 5;
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            // CHANGE_HIDE is not posted anywhere in this class; mGallery is given this handler in
            // initUI and can send it.
            case CHANGE_HIDE:
                changeHide();
                break;
            case HIDE_TITLE:
                hideController();
                break;
            case 1:
                int pagenum = (Integer) msg.arg1;
                int taskid = (Integer) msg.arg2;
                addTaskid2Map(pagenum, taskid);
                // 记录任务后继续刷新下载进度
            case DOWN_PROGRESS_CHANGE:
                // Keys are 1-based, so the selected picture's task is stored under mFileIndex + 1.
                Integer tid = taskidMap.get(mFileIndex + 1);
                if (tid != null) {
                    TaskInfo taskInfo = mDownLoadManager.getTaskInfo(tid);
                    if (taskInfo != null) {
                        mProgressLL.setVisibility(View.VISIBLE);
                        changeDownPercent((int) taskInfo.mProgress, taskInfo.mOperatedSize, taskInfo.mFileSize);
                        // Polls again in 100 ms while the task is known; a missing task or map
                        // entry hides the panel and ends the loop.
                        mHandler.sendEmptyMessageDelayed(DOWN_PROGRESS_CHANGE, 100);
                    } else {
                        mProgressLL.setVisibility(View.GONE);
                    }
                } else {
                    mProgressLL.setVisibility(View.GONE);
                }
                break;

            }
        }

    };

    private void changeDownPercent(int percent, long downloadSize, long totleSize) {
        // At 100 percent or more, the panel is hidden instead of updated.
        if (percent < 100) {
            mDownTextView.setText(Util.byteConvert(downloadSize) + "/" + Util.byteConvert(totleSize));
            mDownProgressBar.setProgress(percent);
        } else {
            mProgressLL.setVisibility(View.GONE);
        }
    }

    public void addTaskid2Map(int picindex, int taskid) {
        // The first task id recorded for a picture wins; later ids for the same number are ignored
        // until getView removes the entry.
        if (!taskidMap.containsKey(Integer.valueOf(picindex))) {
            taskidMap.put(Integer.valueOf(picindex), Integer.valueOf(taskid));
        }
    }

    private void buildList() {
        for (int i = 0; i < mCount; i++) {
            File f = mFileList.get(i);
            // contains keeps each URL once, and its linear search makes the build quadratic in the
            // list length.
            if (!mUrlList.contains(f.mDownloadURL)) {
                mUrlList.add(f.mDownloadURL);
            }

        }
    }

    private void initUI() {
        setContentView(R.layout.pic_online_viewer);

        mTitleView = LayoutInflater.from(this).inflate(R.layout.pdf_title, null);// 初始化顶部标题

        mLoadingProgressBar = (ProgressBar) this.findViewById(R.id.loading_progress);

        mDownButton = (Button) mTitleView.findViewById(R.id.down_button);
        mDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Reports with mFile's ids but downloads the entry at mFileIndex.
                ReportProtocol.reportFileDownload(mFile.mUserId, mFile.mNodeId);
                downloadFile(mFileList.get(mFileIndex));
            }
        });

        mProgressLL = (LinearLayout) findViewById(R.id.progress_ll);
        // Near-transparent background: alpha 10 out of 255.
        mProgressLL.getBackground().setAlpha(10);

        mDownProgressBar = (ProgressBar) findViewById(R.id.down_pb);
        mDownTextView = (TextView) findViewById(R.id.down_text);

        mFilePageNum = (TextView) mTitleView.findViewById(R.id.fileinfo_pagenum);

        mGallery = (XLMultiTouchGallery) findViewById(R.id.view_gallery);

        mGallery.setScreenSize(mScreenWidth, mScreenHeight);
        mGallery.setHandler(mHandler);
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the index and page label on the selected picture, whatever view getView
                // built last.
                mFileIndex = position;
                mFilePageNum.setText((position + 1) + "/" + mCount);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.view_pb);

        // 开始显示图片
        doLoadPic();
        // doLoadPic has already run by this point, so mUrlList is filled when the gallery first
        // asks the adapter for items.
        mAdapter = new MyGalleryAdapter(mFileManager);
        mGallery.setAdapter(mAdapter);

        mBackButton = (Button) mTitleView.findViewById(R.id.back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }

        });

        mTitlePopupWindow = new PopupWindow(mTitleView);

        // This second doLoadPic adds no URLs because buildList skips ones already present; it only
        // repeats the visibility changes.
        doLoadPic();

        // Shows the title once the main queue goes idle after setup; returning false in both
        // branches removes the idle handler after one run.
        Looper.myQueue().addIdleHandler(
            new MessageQueue.IdleHandler() {
                public boolean queueIdle() {
                    if (mTitlePopupWindow == null) {
                        return false;
                    } else {
                        View parent = LayoutInflater.from(PicBrowserActivity.this).inflate(R.layout.pdf_online_viewer, null);
                        mTitlePopupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
                        mTitlePopupWindow.update(0, 0, mControlWidth, mControlHeight);
                        mIsShowTitle = true;
                        return false;
                    }
                }
            }
        );

        // Schedules the first automatic hide SHOW_TIME after setup.
        hideControllerDelay();
    }

    private void doLoadPic() {
        buildList();
        // Swaps the loading indicator for the gallery.
        mProgressBar.setVisibility(View.GONE);
        mGallery.setVisibility(View.VISIBLE);
    }

    private int getPicIndex(File file, ArrayList<File> filelist) {
        int res = 0;
        if (filelist != null) {
            List<String> names = new ArrayList<String>();
            for (File f : filelist) {
                names.add(f.mName);
            }
            res = names.indexOf(file.mName);
        }
        return res;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static hand-over in case it still holds a list.
        sFileListTemp = null;
        mIsShowTitle = false;
        if (mTitlePopupWindow != null && mTitlePopupWindow.isShowing()) {
            mTitlePopupWindow.dismiss();
        }

        // Removing every message type stops delayed hides and the progress poll from touching
        // views after destruction.
        mHandler.removeMessages(HIDE_TITLE);
        mHandler.removeMessages(CHANGE_HIDE);
        mHandler.removeMessages(DOWN_PROGRESS_CHANGE);
        mHandler.removeMessages(1);
        mImageLoader.clearCache();
        mDownLoadManager.release();
        // After the image cache is cleared and the download manager released, asks the Dalvik
        // runtime to clear soft references and run finalizers before a full collection.
        VMRuntime runtime = VMRuntime.getRuntime();
        runtime.gcSoftReferences();
        runtime.runFinalizationSync();
        System.gc();
    }

}
