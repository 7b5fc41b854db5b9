/*
 * Shows a PDF as a swipeable gallery of server-rendered page images and lets the user download the
 * whole file. onCreate sets up the download manager, image loader and UI, then asks FeedBox for
 * preview info. The reply arrives on mHandler as message 310, which fills mUrlList with one URL
 * per page and refreshes the adapter. The adapter's getView asks ImageLoader for each page; when
 * the page is not ready it shows a placeholder and starts a progress poll that repeats every 100
 * ms. A title popup holding the back button, download button and page counter is shown once the UI
 * thread goes idle, and a delayed HIDE_TITLE message hides it.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.GestureDetector;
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
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.file.Return;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.utils.DownLoadManager;
import com.cyvolio.walkbox.utils.ImageLoader;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLMultiTouchGallery;
import com.cyvolio.walkbox.utils.XLMultiTouchImgView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfOnlineViewerActivity extends DownloadServiceActivity {
	private static final String TAG = "PdfOnlineViewerActivity";

	private LinearLayout mProgressLL;
	private View mTitleView;
	private PopupWindow mTitlePopupWindow;
	private boolean mIsShowTitle;
	private TextView mFilePageNum;

	private Button mDownButton;

	private ImageLoader imageLoader;
	private ImageView mOneProgress;
	private ImageView mTenProgress;
	private ImageView mHunderProgress;

	private TextView mDownTextView;

	/**
	 * Delay in milliseconds, here 10 seconds, between showing the title popup and the HIDE_TITLE
	 * message that hides it.
	 */
	private static final int SHOW_TIME = 10 * 1000;

	// 最少显示几页
	private static final int DEF_SHOW_COUNT = 1;

	/**
	 * 图片控件
	 */
	private XLMultiTouchGallery mGallery;

	/**
	 * 预览信息
	 */
	private Return.PDFPreviewInfo mPDFPreviewInfo;

	/**
	 * URL 集合
	 */
	private List<String> mUrlList;
	/**
	 * 预览图总页数
	 */
	private int mCount;
	/**
	 * 预览图的URL
	 */
	private String mViewUrl;
	/** 当前页数 */
	private int mCurPage = 0;

	private File mFile;
	private MyGalleryAdapter mGalleryAdapter;

	// (手势相关)
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private int mode = NONE;
	private float oldDist;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF mid = new PointF();
	private PointF start = new PointF();

	private GestureDetector mDetector;

	private Button mBackButton;

	private int mScreenWidth;
	private int mScreenHeight;

	private int mControlWidth;
	private int mControlHeight;

	private static final String USERINFO = "userinfo";

	private FileManager mFileManager = new FileManager();
	/**
	 * 传递文件的key
	 */
	public static final String FILE = "file";

	private ProgressBar mDownProgressBar;

	private DownLoadManager mDownLoadManager;

	private BroadcastReceiver mReceiver;

	/**
	 * 该viewer返回的请求码
	 */
	public static final int PDF_VIEWER_REQUEST_CODE = 2;

	/**
	 * pdf预览图不能转换
	 */
	public static final int PDF_VIEWER_TRANS_NOT_COM = 3;

	public static Drawable mCurDrawable;

	// 隐藏标题栏
	private static final int HIDE_TITLE = 2;

	// 显示或隐藏的消息
	public static final int CHANGE_HIDE = 3;
	//下载进度的消息
	private static final int DOWN_PROGRESS_CHANGE = 4;
	/**
	 * Keys are one-based page numbers, so the progress poll looks up mCurPage + 1; for example,
	 * gallery position 2 uses key 3.
	 */
	public Map<Integer, Integer> taskidMap = new HashMap<Integer, Integer>();//<页数，任务ID>

	private Handler mMyHandler = new Handler() {
		public void handleMessage(Message msg) {
		};
	};

	/**
	 * 图片加载完成
	 */
	public static final int GET_NETPIC_OK = 0;

	/**
	 * All work from loaders, FeedBox and timers reaches the UI thread through this handler,
	 * dispatched on msg.what: 0 image ready, 310 preview info, 2 hide title, 3 toggle title, 1
	 * page-to-task record, 4 progress poll.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_NETPIC_OK:
				mGalleryAdapter.notifyDataSetChanged();
				break;

			case 310:// 预览信息返回
				mPDFPreviewInfo = (Return.PDFPreviewInfo) msg.obj;
				if (null != mPDFPreviewInfo) {
					// The gallery stays GONE from initUI until the page count is known; buildList
					// then appends mCount URLs so getCount reports them after
					// notifyDataSetChanged. A null reply instead returns PDF_VIEWER_TRANS_NOT_COM
					// to the caller's onActivityResult.
					mCount = mPDFPreviewInfo.mNum;
					mViewUrl = mPDFPreviewInfo.mUrl;
					mGallery.setVisibility(View.VISIBLE);
					buildList();
					mGallery.setVisibility(View.VISIBLE);
					mGalleryAdapter.notifyDataSetChanged();
				} else {
					// 获取预览图信息失败
					setResultCode(PDF_VIEWER_TRANS_NOT_COM); // 不能转换预览
					finish();
				}
				break;
			case HIDE_TITLE:// 文本标题隐藏
				hideController();
				break;
			case CHANGE_HIDE:// 标题和控制器隐藏和隐藏状态切换
				changeHide();
				break;

			case 1:// arg1是页数，arg2是加入到任务队列的task的id
				int pagenum = msg.arg1;
				int taskid = msg.arg2;
				// Recording the id lets the progress poll and getView find the download task by
				// page number.
				addTaskid2Map(pagenum, taskid);
				break;
			case DOWN_PROGRESS_CHANGE:
				// Polls the task of the visible page and reschedules itself every 100 ms while
				// that task's info exists. It stops when no task id or no task info is found, or
				// when an image arrives and removes pending DOWN_PROGRESS_CHANGE messages.
				Integer tid=taskidMap.get(mCurPage+1);
				if (tid!=null) {
					TaskInfo taskInfo=mDownLoadManager.getTaskInfo(tid);
					if (taskInfo!=null) {
						mProgressLL.setVisibility(View.VISIBLE);
						changeDownPercent((int)taskInfo.mProgress,taskInfo.mOperatedSize,taskInfo.mFileSize);
					    mHandler.sendEmptyMessageDelayed(DOWN_PROGRESS_CHANGE, 100);
					}else {
						mProgressLL.setVisibility(View.GONE);
					}
				}else {
					mProgressLL.setVisibility(View.GONE);
				}
				
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Below 100 percent it shows done/total sizes through Util.byteConvert and sets the bar. At
	 * 100 or more it only hides the progress row.
	 */
	private void changeDownPercent(int progress,long downsize,long totalsize){
		if (progress<100) {
			mDownTextView.setText(Util.byteConvert(downsize)+"/"+Util.byteConvert(totalsize));
			mDownProgressBar.setProgress(progress);
		}else {
			mProgressLL.setVisibility(View.GONE);
		}
		
	}
	/**
	 * Showing also schedules the auto-hide. Hiding first cancels the pending HIDE_TITLE, so an old
	 * delayed message cannot dismiss a title that is shown again later.
	 */
	private void changeHide() {
		if (!mIsShowTitle) {
			showController();
			hideControllerDelay();
		} else {
			cancelDelayHide();
			hideController();
		}
	}

	/**
	 * 保存任务ID，加入map
	 * 
	 * @param pagenum
	 *            页数
	 * @param taskid
	 *            任务ID
	 */
	public void addTaskid2Map(int pagenum, int taskid) {
		// Only the first task id reported for a page is kept; later reports for the same page are
		// ignored.
		if (!taskidMap.containsKey(pagenum)) {
			taskidMap.put(pagenum, taskid);
		}
	}

	private void buildList() {
		// Appends without clearing. Pages are numbered from 1 as an extra query parameter; mCount
		// 3 adds URLs ending in &p=1, &p=2 and &p=3.
		for (int i = 0; i < mCount; i++) {
			mUrlList.add(mViewUrl + "&p=" + (i + 1));
		}
	}

	/**
	 * 跳转至当前的预览
	 * 
	 * @param context
	 * @param file
	 */
	public static void startPdfOnlineView(Activity context, File file) {
		Intent intent = new Intent();
		intent.setClass(context, PdfOnlineViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(FILE, file);
		intent.putExtras(bundle);
		// Starting for result with PDF_VIEWER_REQUEST_CODE lets the caller receive
		// PDF_VIEWER_TRANS_NOT_COM when no preview exists.
		context.startActivityForResult(intent, PDF_VIEWER_REQUEST_CODE);
	}

	private void showController() {
		mTitlePopupWindow.showAtLocation((LayoutInflater.from(this).inflate(
				R.layout.pdf_online_viewer, null)), Gravity.TOP, 0, 0);
		// Resizes the popup to the full screen width and the height chosen in getScreenSize,
		// pinned to the top-left.
		mTitlePopupWindow.update(0, 0, mControlWidth, mControlHeight);
		mIsShowTitle = true;
	}

	private void hideControllerDelay() {
		mHandler.sendEmptyMessageDelayed(HIDE_TITLE, SHOW_TIME);
	}

	private void cancelDelayHide() {
		mHandler.removeMessages(HIDE_TITLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which happens later in initUI.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// getScreenSize reads these values, so they must be set before it runs.
		mScreenWidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		mScreenHeight = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();

		mDownLoadManager = new DownLoadManager(this);
		imageLoader = new ImageLoader(mHandler, mDownLoadManager, 2, 2);
		// The activity needs the File under the FILE extra; an intent without extras fails here,
		// because getExtras returns null.
		mFile = (File) getIntent().getExtras().getParcelable(FILE);
		mUrlList = new ArrayList<String>();
		// Must run after the screen metrics are read and before initUI, because the popup is sized
		// from mControlWidth and mControlHeight.
		getScreenSize();
		initUI();

		// 获取预览信息
		FeedBox.getInstance().getPreviewInfo(mFile.mFolderUserId,mFile.mNodeId, mFile.mName,mHandler, "");

	}

	private void initUI() {
		setContentView(R.layout.pdf_online_viewer);

		// Local path of the whole file; if it already exists, the download button switches to the
		// open style.
		String filePath = new FileManager().getUserFilePath(mFile.mFolderUserId,
				mFile.mPath + mFile.mName);
		
		mTitleView = (LayoutInflater.from(this)).inflate(R.layout.pdf_title, null);
		mDownButton = (Button) mTitleView.findViewById(R.id.down_button);
		if (Util.isFileExist(filePath)) {
			mDownButton.setBackgroundResource(R.drawable.file_viewer_open_selector);
			Toast.makeText(this, "该文档您已经缓存过了，可直接打开", Toast.LENGTH_LONG).show();
		}
		// 点击后下载文件，下载完成后修改按钮
		mDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportProtocol.reportFileDownload(mFile.mUserId, mFile.mNodeId);
				// Any earlier receiver is unregistered first, so repeated taps keep only one
				// registered. The new one restyles the button when the download-complete broadcast
				// arrives.
				if (mReceiver != null) {
					unregisterReceiver(mReceiver);
				}
				mReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent.getAction().equals(
								"com.cyvolio.walkbox.filedowncomplete")) {
							mDownButton.setBackgroundResource(R.drawable.file_viewer_open_selector);
						}
					}
				};
				IntentFilter intentFilter = new IntentFilter("com.cyvolio.walkbox.filedowncomplete");
				registerReceiver(mReceiver, intentFilter);
				
				downloadFile(mFile);
			}

		});

		mProgressLL = (LinearLayout) findViewById(R.id.progress_ll);
		mFilePageNum = (TextView) (mTitleView.findViewById(R.id.fileinfo_pagenum));
		mGallery = (XLMultiTouchGallery) findViewById(R.id.view_gallery);
		mDownProgressBar=(ProgressBar)findViewById(R.id.down_pb);
		mDownTextView=(TextView)findViewById(R.id.down_text);
		// Sharing mHandler lets the gallery post messages into this activity's dispatch.
		mGallery.setScreenSize(mScreenWidth, mScreenHeight);
		mGallery.setHandler(mHandler);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long id) {
				// mCurPage is zero-based; position 0 of 12 pages shows "1/12页".
				mCurPage = position;
				mFilePageNum.setText((position + 1) + "/" + mCount + "页");
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
		mGalleryAdapter = new MyGalleryAdapter(mFileManager);
		mGallery.setAdapter(mGalleryAdapter);

		mBackButton = (Button) (mTitleView.findViewById(R.id.back));
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击关闭当前的界面返回
				finish();
			}
		});

		mTitlePopupWindow = new PopupWindow(mTitleView);
		// Hidden until the preview info reply supplies the page count.
		mGallery.setVisibility(View.GONE);
		// A PopupWindow cannot be shown during onCreate because the activity window has no token
		// yet. Showing it at the first idle moment waits until then, and returning false makes
		// this handler run only once.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {

			@Override
			public boolean queueIdle() {
				if (null != mTitlePopupWindow) {
					mTitlePopupWindow.showAtLocation((LayoutInflater
							.from(PdfOnlineViewerActivity.this).inflate(
									R.layout.pdf_online_viewer, null)),
							Gravity.TOP, 0, 0);
					mTitlePopupWindow.update(0, 0, mControlWidth,
							mControlHeight);
					mIsShowTitle = true;
				}
				return false;
			}
		});

		// The ten-second hide is counted from onCreate, not from when the idle handler shows the
		// popup.
		hideControllerDelay();
	}

	private void hideController() {
		// The guard makes repeated hides no-ops, so mIsShowTitle flips only when a dismiss really
		// happened.
		if (null != mTitlePopupWindow && mTitlePopupWindow.isShowing()) {
			mTitlePopupWindow.dismiss();
			mIsShowTitle = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mIsShowTitle = false;
		if (null != mTitlePopupWindow && mTitlePopupWindow.isShowing()) {
			mTitlePopupWindow.dismiss();
		}
		// Cleanup unregisters the receiver and releases the download manager. It then removes
		// pending messages by their numeric values (preview reply, hide, toggle, image ready,
		// progress poll), so none of them run against a destroyed activity.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		mDownLoadManager.release();
		mHandler.removeMessages(310);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		mHandler.removeMessages(0);
		mHandler.removeMessages(4);
		imageLoader.clearCache();
	}

	/**
	 * Sends the launching intent back along with the given result code.
	 */
	private void setResultCode(int resultCode) {
		Intent intent = getIntent();
		setResult(resultCode, intent);
	}

	private void getScreenSize() {
		// The title height is chosen by the exact screen height: 320 gives 40, 480 gives 60, and
		// any other height, such as 800, gives 80. The width always equals the screen width.
		if (mScreenHeight == 320) {
			mControlHeight = 40;
		} else if (mScreenHeight == 480) {
			mControlHeight = 60;
		} else {
			mControlHeight = 80;
		}
		mControlWidth = mScreenWidth;
	}

	/**
	 * 预览图适配器，获取本地或者下载
	 * 
	 */
	public class MyGalleryAdapter extends BaseAdapter {

		/**
		 * Used only to compute each page's local preview path.
		 */
		private FileManager fileManager;

		public MyGalleryAdapter(FileManager fileManager) {
			this.fileManager = fileManager;
		}

		@Override
		public int getCount() {
			// Stays 0 until buildList runs, so the gallery shows nothing before the preview info
			// arrives.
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
		public View getView(int position, View convertView, ViewGroup parent) {

			// When the map holds a task under key position and position is above 1, that download
			// is cancelled and its id removed.
			if ((position-1)>0&&taskidMap!=null&&taskidMap.get(position) != null) {// 下载队列中有该页的任务
				// 下载数据Service移除该下载任务
				mDownLoadManager.cancelDownloadFile(mFile, taskidMap.get(position));
				// 移除任务id
				taskidMap.remove(position);
			}

			String cloudPath;
			// Joins path and name with exactly one slash: "/docs" and "/docs/" both give
			// "/docs/a.pdf".
			if (!mFile.mPath.endsWith("/")) {
				cloudPath = mFile.mPath + "/" + mFile.mName;
			} else {
				cloudPath = mFile.mPath + mFile.mName;
			}

			// mCurPage follows the selection, not the page being built, so the progress poll
			// tracks the page shown.
			mCurPage = mGallery.getSelectedItemPosition();
			// downurl is this page's preview URL; localPath is the page's local image path, with
			// pages numbered from 1.
			String downurl = getItem(position);
			String localPath = fileManager.getUserPDFPreviewPath(
					mFile.mFolderUserId, cloudPath, position + 1);

			// A non-null result is used right away. Null means the page is still loading, and
			// imageLoaded delivers it later. The callback looks up the gallery child whose tag
			// equals the URL; if no such view is found, the bitmap is not applied here.
			Bitmap cache_bitmap = imageLoader.loadDrawable(downurl,
					new ImageLoader.ImageLoadCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							XLMultiTouchImgView tagImageView = (XLMultiTouchImgView) mGallery
									.findViewWithTag(imageUrl);
							if (null != tagImageView) {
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
					}, mFile, position + 1, mPDFPreviewInfo, mGalleryAdapter);

			if (cache_bitmap == null) {
				// Shows the progress row and starts the poll, then returns the app icon as a
				// placeholder. setIsDefault(true) marks the view as showing a placeholder.
				mProgressLL.setVisibility(View.VISIBLE);
			    mHandler.sendEmptyMessage(DOWN_PROGRESS_CHANGE);
				Bitmap b = BitmapFactory.decodeResource(getResources(),R.drawable.icon);
				XLMultiTouchImgView imageView = new XLMultiTouchImgView(
						PdfOnlineViewerActivity.this, b.getWidth(),
						b.getHeight(), mScreenWidth, mScreenHeight);
				imageView.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				imageView.setTag(localPath);
				imageView.setScreenWidth(mScreenWidth);
				imageView.setScreenHeight(mScreenHeight);
				imageView.setMImgWidth(b.getWidth());
				imageView.setIsDefault(true);
				imageView.setMImgHeight(b.getHeight());
				imageView.setImageBitmap(b);
				
				imageView.setVisibility(View.GONE);
				return imageView;
			} else {
				// The page is already available, so the progress row is hidden and any pending
				// poll is stopped.
				mProgressLL.setVisibility(View.GONE);
				mHandler.removeMessages(DOWN_PROGRESS_CHANGE);
				Bitmap b = cache_bitmap;
				XLMultiTouchImgView imageView1 = new XLMultiTouchImgView(
						PdfOnlineViewerActivity.this, b.getWidth(),
						b.getHeight(), mScreenWidth, mScreenHeight);
				imageView1.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				imageView1.setTag(localPath);
				imageView1.setScreenWidth(mScreenWidth);
				imageView1.setScreenHeight(mScreenHeight);
				imageView1.setMImgWidth(b.getWidth());
				imageView1.setMImgHeight(b.getHeight());
				imageView1.setIsDefault(false);
				imageView1.setImageBitmap(b);
				return imageView1;
			}
		}
	}

}
