/*
 * Lets the user pick a destination folder in cloud storage and hands it back to the calling
 * activity. The screen starts with the user's top-level folders, fetched through the shared
 * FeedBox. Choosing one switches to a listing of its subdirectories, and further taps descend by
 * path. FeedBox replies asynchronously through mHandler, whose cases refill the lists, swap the
 * adapters and update the title. Screen state lives in mIsFolder, mCurFolderIndex, mCurCloudPath
 * and mShownCloudPath, and exit packs the selection into the result intent before finishing.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.file.FileList;
import com.cyvolio.walkbox.protocol.file.FileProtocol;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBox;
import com.cyvolio.walkbox.utils.ActionCode;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;
import com.cyvolio.walkbox.view.PulldownListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudExplorerActivity extends Activity {

	private static final String TAG = "CloudExplorerActivity";

	/**
	 * Result code that exit always passes to setResult, used instead of RESULT_OK whether or not
	 * anything was selected.
	 */
	public static final int ACTIVITY_FINISH_RESULT = 123456;

	/**
	 * Keys of the result intent's extras; when nothing is selected, exit fills the three string
	 * extras with empty strings and the status with 0.
	 */
	public static final String SELECTED_PATH = "selected_path";

	public static final String SELECTED_FOLDER_USER_ID = "selected_user_id";

	public static final String SELECTED_FOLDER_NODE_ID = "selected_node_id";

	public static final String SELECTION_FOLDER_DIR_STATUS = "selected_folder_dir_status";

	private static final String ROOT_CLOUD_PATH = "/";

	/* folder dir status text */
	private static final String[] dirStatus = { "未知", "公开", "私密", "验证", "验证", "验证" };
	/* const dir status icon */
	private final static int dirStatusIcon[] = {
		R.drawable.foldertype_public_selector,
		R.drawable.foldertype_public_selector,
		R.drawable.foldertype_private_selector,
		R.drawable.foldertype_apply_selector,
		R.drawable.foldertype_question_selector,
		R.drawable.foldertype_apply_selector };

	/**
	 * Indexed by mDirStatus like dirStatus and dirStatusIcon, so all three tables have six entries
	 * and any status other than 100 must fall in 0 to 5. This table is used for folders whose
	 * mViewerFollowStatus is 22.
	 */
	private final static int inviteDirStatusIcon[] = { R.drawable.foldertype_public_shouyao_selector, R.drawable.foldertype_public_shouyao_selector, R.drawable.foldertype_private_shouyao_selector, R.drawable.foldertype_apply_shouyao_selector, R.drawable.foldertype_question_shouyao_selector, R.drawable.foldertype_apply_shouyao_selector };
	/**
	 * Indexed by a premium folder's mLevel, so levels 0 to 6 are covered; the entries do not
	 * follow the numeric order of their resource names, so keep the positions when editing.
	 */
	private final static int superFolderLevelIcon[] = { R.drawable.foldertype_super_lv0, R.drawable.foldertype_super_lv1, R.drawable.foldertype_super_lv3, R.drawable.foldertype_super_lv4, R.drawable.foldertype_super_lv5, R.drawable.foldertype_super_lv2, R.drawable.foldertype_super_lv6 };

	/**
	 * Row views that FileAdapter caches in a row's tag, so a recycled row skips findViewById.
	 */
	public static class FileViewHolder {

		public ImageView mFileIcon;

		public TextView mFileName;

		public TextView mFileNum;

		public ImageView mFileTypeIcon;

		public TextView mFileLastModifyTime;
	}

	/**
	 * Row views that FolderAdapter caches, tagged on the FrameLayout that wraps each row.
	 */
	public static class FolderViewHolder {

		public TextView mFolderName;

		public TextView mFolderType;

		public ImageView upload_folderImage;
	}

	private XLDialog mNewSubDirDlg;

	private TextView mLoadingText;

	private PulldownListView mListView;

	private Button mBtnOk;

	private Button mBtnCancel;

	private Button mBtnNew;

	private TextView mTitle;

	private View mListFooterView;

	private FeedBox mFeedBox;

	private ImageView mEmptyHint;

	private String mPathName = "转存";

	/**
	 * Path sent with the next file-list request; it is changed before the request and restored
	 * from mShownCloudPath if the request fails.
	 */
	private String mCurCloudPath;

	/** The path of the listing on screen; a failed load goes back to it. */
	private String mShownCloudPath = ROOT_CLOUD_PATH;

	/**
	 * Position in mFolerStyleBoxList of the folder being browsed, or -1 at top level;
	 * showFileList, newSubDir and exit read the folder's user and node ids through it.
	 */
	private int mCurFolderIndex = -1;

	private FolderAdapter mFolderAdapter;

	private FileAdapter mFileAdapter;

	private List<FolderStyleBox> mFolerStyleBoxList = new ArrayList<FolderStyleBox>();

	private List<File> mFileList = new ArrayList<File>();

	/**
	 * Maps a file path to the ImageView that receives its thumbnail when a case 302 message
	 * arrives.
	 */
	private HashMap<String, ImageView> mHashMap = new HashMap<String, ImageView>();
	private String mUserId;

	/**
	 * True while the top-level folder list is shown; it turns false only once a file listing has
	 * loaded, and true again when backDir reaches the root. Cancel, New, refresh and Back all
	 * branch on it.
	 */
	private boolean mIsFolder = true;

	private static final int REQUEST_MKFOLDER = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_explorer);
		initUI();

		mFeedBox = FeedBox.getInstance();
		mUserId = UserInfoManager.getUserID(this);
		// The request goes out before mCurCloudPath is set, but its reply is handled by mHandler
		// only after onCreate returns, by which time the root path is in place.
		mFeedBox.getUserStyleBox(mUserId, mHandler, null);
		showLoadingText();
		mCurCloudPath = ROOT_CLOUD_PATH;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	private void initUI() {
		//cancel,back
		mBtnCancel = (Button) findViewById(R.id.cloud_explore_btn_cancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At top level, cancel closes the screen with an empty result; inside a folder it
				// goes up one level.
				if (mIsFolder) {
					exit(null);
				} else {
					backDir();
				}
			}
		});

		mBtnOk = (Button) findViewById(R.id.cloud_explore_btn_ok);
		mBtnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Returns the requested path, which matches the listing on screen once a load has
				// finished or failed.
				exit(mCurCloudPath);
			}
		});

		//显示网盘地址
		mTitle = (TextView) findViewById(R.id.cloud_explore_title);
		mTitle.setText(mCurCloudPath);

		mBtnNew = (Button) findViewById(R.id.cloud_explore_btn_new);
		mBtnNew.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// At top level, a new top-level folder is made in NewFolderActivity and
				// onActivityResult reloads the list; inside a folder, a subdirectory is made here
				// through newSubDir.
				if (mIsFolder) {
					//新建文件夹
					Intent intent = new Intent();
					intent.setClass(CloudExplorerActivity.this,
							NewFolderActivity.class);
					startActivityForResult(intent, REQUEST_MKFOLDER);
				} else {
					newSubDir();
				}
			}
		});

		mLoadingText = (TextView) findViewById(R.id.cloud_explore_waiting_bar);
		mEmptyHint = (ImageView) findViewById(R.id.cloud_explorer_empty_hint);

		mFolderAdapter = new FolderAdapter(this);
		mFileAdapter = new FileAdapter(this);

		mListFooterView = LayoutInflater.from(this).inflate(
				R.layout.list_footerview, null);
		mListView = (PulldownListView) findViewById(R.id.cloud_explore_listview);
		mListView.setDivider(null);
		mListView.setScrollingCacheEnabled(false);
		// The folder adapter is shown first; onGetFileList and backDir swap adapters as the level
		// changes.
		mListView.setAdapter(mFolderAdapter);
		mListFooterView.setVisibility(View.GONE);

		mListView.setonRefreshListener(new PulldownListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull-down reloads the current level without the loading text, because the list
				// shows its own refresh state.
				if (mIsFolder) {
					showFolderList(true);
				} else {
					showFileList(true);
				}
			}
		});
		mListView.setSelector(R.drawable.fb_view_bg);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Taps are ignored while the loading text is visible. This also holds after a
				// failed folder-list load, whose failure message stays on screen until a pull-down
				// refresh succeeds.
				if (mLoadingText.getVisibility() == View.VISIBLE) {
					return;
				}
				// the pull-down header takes the first list position
				position = position - 1;
				if (mIsFolder) {
					Util.log(TAG, "mIsFolder = true");
					if (position >= 0 && position < mFolerStyleBoxList.size()) {
						mCurFolderIndex = position;
						Util.log(TAG, "mCurFolderIndex = " + mCurFolderIndex);
						FolderStyleBox folderTemp = mFolerStyleBoxList
								.get(position);
						// Top-level paths join the root and the node name directly, for example
						// "/" plus "Photos" gives "/Photos".
						mCurCloudPath += folderTemp.mNodeName;
						showFileList(false);
					}
				} else {
					Util.log(TAG, "mIsFolder = false");
					Util.log(TAG, "setOnItemClickListener -----" + position);
					if (position >= 0 && position < mFileList.size()) {
						File file = mFileList.get(position);
						// Descending adds one segment per level, for example "/a" becomes "/a/b".
						// backDir removes it again with lastIndexOf('/'), and a failed load goes back
						// to the listing on screen.
						mCurCloudPath += "/" + file.mName;
						showFileList(false);
					}
				}
			}
		});
	}

	/**
	 * Rebuilds the folder list from the reply and reattaches the folder adapter so the list
	 * redraws. The empty hint shows only when the reply itself is empty; if every folder is
	 * filtered out, the list stays blank without the hint.
	 */
	private void onGetFolderStyleBox(List<FolderStyleBox> fodefStyleBox) {
		mFolerStyleBoxList.clear();
		mEmptyHint.setVisibility(View.GONE);
		if (fodefStyleBox.size() == 0) {
			mEmptyHint.setVisibility(View.VISIBLE);
			mEmptyHint.setImageResource(R.drawable.l_ept_folderlist_my_upload);
		} else {
			// only own folders and folders the user was invited to
			for (FolderStyleBox mFolerStyleBoxtemp : fodefStyleBox) {
				if (mFolerStyleBoxtemp.mUserId.equals(mUserId)
						|| mFolerStyleBoxtemp.mViewerFollowStatus == 22) {
					mFolerStyleBoxList.add(mFolerStyleBoxtemp);
				}
			}
		}
		mListView.setAdapter(mFolderAdapter);
		mTitle.setText(mCurCloudPath);
	}

	/**
	 * Keeps only directories, switches the screen into folder-content mode, and records the loaded
	 * path in mShownCloudPath so that later failures can return to it.
	 */
	private void onGetFileList(FileList fileList) {

		mIsFolder = false;
		mFileList.clear();
		for (File file : fileList.mFileList) { //只保留目录

			if (file.mIsDir) {
				mFileList.add(file);
			}
		}
		mListView.setAdapter(mFileAdapter);
		mShownCloudPath = mCurCloudPath;
		mBtnCancel.setBackgroundResource(R.drawable.fb_back_bg_selector);
		mBtnNew.setText("新建文件夹");
		mTitle.setText(mCurCloudPath);
	}

	/**
	 * Sets the image file at thumbPath as the background of the ImageView registered under path in
	 * mHashMap.
	 */
	private void onGetFileThumb(String path, String thumbPath) {

		Util.log(TAG, "index = " + path + "path = " + thumbPath);
		ImageView view = mHashMap.get(path);
		Drawable dr = Drawable.createFromPath(thumbPath);
		view.setBackgroundDrawable(dr);
	}

	/**
	 * Receives FeedBox replies; in every case arg1 is 0 on success, and obj carries the payload.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// 获取主题列表
			case 1400:
				// The pull-down refresh is ended before the result is checked, so the header
				// resets on success and on failure alike.
				mListView.onRefreshComplete();
				if (msg.arg1 != 0) {
					// Unlike the file-list case, a failure here leaves the loading text visible
					// with its failure message.
					showFinishLoadingText(false);
					Toast.makeText(CloudExplorerActivity.this,
							ErrorString.getError(ErrorString.ACT_CLOUDEXPLORER_FOLDER_REFRESH), Toast.LENGTH_SHORT)
							.show();
				} else if (msg.obj != null) {
					showFinishLoadingText(true);
					onGetFolderStyleBox((List<FolderStyleBox>) msg.obj);
				}
				break;

			// 获取文件列表
			case 300:

				Util.log(TAG, "FeedBox.ACTION_GET_FILE_LIST");
				mListView.onRefreshComplete();
				if (msg.arg1 != 0) {
					// loading failed: go back to the path of the listing on screen, which undoes a
					// descent or a step back, and keeps the path of a failed refresh or reload
					mCurCloudPath = mShownCloudPath;
					showFinishLoadingText(true);
					Toast.makeText(CloudExplorerActivity.this,
							ErrorString.getError(ErrorString.ACT_CLOUDEXPLORER_FILE_REFRESH), Toast.LENGTH_SHORT)
							.show();
				} else if (msg.obj != null) {
					showFinishLoadingText(true);
					onGetFileList((FileList) msg.obj);
				}
				break;
			// 获取缩略图
			case 302:
				Util.log(TAG, "FeedBox.ACTION_GET_FILE_THUMB"
						+ "-----msg.arg1 = " + msg.arg1);
				if (msg.arg1 == 0 && null != msg.obj) {

					// The path key travels in the message data under "userData", and the thumbnail
					// file path travels in obj.
					Bundle userData = msg.getData();
					String path = userData.getString("userData");
					onGetFileThumb(path, (String) msg.obj);
				}
				break;
			// 创建上传文件夹.
			case 203:
				// After a subdirectory is created, the folder list elsewhere is refreshed and the
				// current level is reloaded so the new directory appears.
				if (msg.arg1 == 0) {
					ActionCode
							.refreshMyFolderList(CloudExplorerActivity.this);

					Toast.makeText(CloudExplorerActivity.this, "新建文件夹成功！",
							Toast.LENGTH_SHORT).show();
					showFileList(false);

				} else {
					Util.log(TAG, "errCode" + msg.arg1);
					// A non-zero arg1 is turned into message text by FileProtocol.getErrorMessage.
					Toast.makeText(CloudExplorerActivity.this, FileProtocol
							.getErrorMessage(msg.arg1), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}

		}
	};

	/**
	 * Lists mFolerStyleBoxList; getItem and getItemId return placeholders because the click
	 * listener reads the list directly by position.
	 */
	public class FolderAdapter extends BaseAdapter {

		private Context mContext;

		public FolderAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mFolerStyleBoxList.size();

		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			FolderViewHolder holder = null;
			if (null == convertView) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.item_folder_upload, null);
				// The inflated row goes into a new FrameLayout and the holder is tagged on that
				// wrapper, so a recycled convertView is the wrapper and getTag finds the holder on
				// it.
				FrameLayout frameLayout = new FrameLayout(mContext);
				frameLayout.addView(view);
				view = frameLayout;
				
				holder = new FolderViewHolder();
				holder.mFolderName = (TextView) view.findViewById(R.id.upload_foldername);
				holder.mFolderType  = (TextView) view.findViewById(R.id.upload_foldertype);
				holder.upload_folderImage = (ImageView) view.findViewById(R.id.upload_folderImage);
				view.setTag(holder);
			} else {
				holder = (FolderViewHolder) view.getTag();
			}
			

			FolderStyleBox folder = mFolerStyleBoxList.get(position);
			holder.mFolderName.setText(folder.mNodeName);
			
			// dir status 100 marks a premium folder
			if (folder.mDirStatus == 100) {
				// Premium folders show the text label and hide the icon, and mLevel must be 0 to 6
				// to index superFolderLevelIcon.
				holder.mFolderType.setText("精品主题");
				holder.upload_folderImage
						.setImageResource(superFolderLevelIcon[folder.mLevel]);
				holder.mFolderType.setVisibility(View.VISIBLE);
				holder.upload_folderImage.setVisibility(View.GONE);
				if (folder.mAudit != 0) {
					int mAudit = folder.mAudit;
				}

			} else {
				Util.log(TAG, "folder.mName = " + folder.mNodeName + "folder.mDirStatus = " + folder.mDirStatus);
				holder.mFolderType.setText(dirStatus[folder.mDirStatus]);
				Util.log(TAG, "folder.mDirStatus = " + folder.mDirStatus);
				// Folders with follow status 22 take the invite icon set and all others the plain
				// set; both are indexed by mDirStatus.
				if (folder.mViewerFollowStatus == 22) {
					holder.upload_folderImage
						.setImageResource(inviteDirStatusIcon[folder.mDirStatus]);
				} else {
					holder.upload_folderImage
					.setImageResource(dirStatusIcon[folder.mDirStatus]);
				}
				holder.upload_folderImage.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	/**
	 * Lists the directories in mFileList; every row gets the same folder icons, plus its
	 * subdirectory count and last-modified date.
	 */
	public class FileAdapter extends BaseAdapter {

		private Context mContext;

		public FileAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mFileList.size();

		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			FileViewHolder holder = null;
			if (null == view) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.fileexplorer, null);
				holder = new FileViewHolder();
				holder.mFileName = (TextView) view
						.findViewById(R.id.fileexplore_filename);
				holder.mFileNum = (TextView) view
						.findViewById(R.id.fileexplore_filesize);
				holder.mFileIcon = (ImageView) view
						.findViewById(R.id.fileexplore_fileicon);
				holder.mFileTypeIcon = (ImageView) view
						.findViewById(R.id.fileexplore_filetype_icon);
				holder.mFileLastModifyTime = (TextView) view
						.findViewById(R.id.fileexplore_lastmodifytime);
				view.setTag(holder);
			} else {
				holder = (FileViewHolder) view.getTag();
				// A recycled view without a holder tag is replaced by a freshly inflated row
				// rather than reused.
				if (holder == null) {
					holder = new FileViewHolder();
					view = LayoutInflater.from(mContext).inflate(
							R.layout.fileexplorer, null);
					holder.mFileName = (TextView) view
							.findViewById(R.id.fileexplore_filename);
					holder.mFileNum = (TextView) view
							.findViewById(R.id.fileexplore_filesize);
					holder.mFileIcon = (ImageView) view
							.findViewById(R.id.fileexplore_fileicon);
					holder.mFileTypeIcon = (ImageView) view
							.findViewById(R.id.fileexplore_filetype_icon);
					holder.mFileLastModifyTime = (TextView) view
							.findViewById(R.id.fileexplore_lastmodifytime);
					view.setTag(holder);
				}
			}

			File file = mFileList.get(position);

			holder.mFileName.setText(file.mName);
			holder.mFileNum.setText(file.mSubDirNum + "个文件夹");
			holder.mFileIcon.setBackgroundResource(R.drawable.fb_folder);
			holder.mFileTypeIcon
					.setBackgroundResource(R.drawable.filetype_folder_gray);
			holder.mFileLastModifyTime.setVisibility(View.VISIBLE);
			holder.mFileLastModifyTime.setText(Util
					.getDateString(file.mLastModified));
			return view;
		}

	}

	/**
	 * Requests the listing of mCurCloudPath inside the chosen folder, using that folder's owner id
	 * rather than mUserId, so invited folders list their owner's tree. If mCurFolderIndex is not
	 * valid, nothing is sent and no loading text appears.
	 */
	private void showFileList(boolean isRefresh) {

		Util.log(TAG, "mCurCloudPath = " + mCurCloudPath);
		if (mCurFolderIndex >= 0 && mCurFolderIndex < mFolerStyleBoxList.size()) {

			FolderStyleBox folder = mFolerStyleBoxList.get(mCurFolderIndex);
			mFeedBox.getFileList(folder.mUserId, mCurCloudPath, mHandler, null);
			if (!isRefresh) {
				showLoadingText();
			}
		}
	}

	private void showFolderList(boolean isRefresh) {

		mFeedBox.getUserStyleBox(mUserId, mHandler, null);
		if (!isRefresh) {
			showLoadingText();
		}
	}

	/**
	 * Drops the last path segment. For example, "/Photos/a" becomes "/Photos" and is reloaded,
	 * while "/Photos" becomes "" and returns to the folder list without a request.
	 */
	private void backDir() {

		int index = mCurCloudPath.lastIndexOf('/');
		if (index != -1) {
			mCurCloudPath = mCurCloudPath.substring(0, index);

			if ("".equals(mCurCloudPath)) {
				// back at the top: show the folder list again
				mIsFolder = true;
				mBtnCancel
						.setBackgroundResource(R.drawable.fb_btncancel_selector);
				mBtnNew.setText("新建主题");
				// Resetting both paths and the index makes exit and showFileList treat the screen
				// as having no folder chosen.
				mCurCloudPath = ROOT_CLOUD_PATH;
				mShownCloudPath = ROOT_CLOUD_PATH;
				mCurFolderIndex = -1;
				mListView.setAdapter(mFolderAdapter);
				mTitle.setText(mCurCloudPath);
			} else {
				showFileList(false);
			}
			Util.log(TAG, "mCurCloudPath = " + mCurCloudPath);

		}
	}

	/**
	 * Asks for a subdirectory name and sends makeFolder for mCurCloudPath plus "/" plus the
	 * trimmed name, under the chosen folder's user and node ids. It is reachable only inside a
	 * folder, where mCurFolderIndex is valid, and the reply arrives as case 203.
	 */
	private void newSubDir() {

		mNewSubDirDlg = new XLDialog(this);
		mNewSubDirDlg.setXLText(null);
		mNewSubDirDlg.setXLTitle("新建文件夹");
		mNewSubDirDlg.mEditText.setVisibility(View.VISIBLE);
		mNewSubDirDlg.mEditText.setHint("请输入文件夹名称");

		mNewSubDirDlg.addXLButtom("确定", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String subDir = mNewSubDirDlg.mEditText.getText().toString()
						.trim();
				// A name that trims to empty keeps the dialog open and shows a toast.
				if (subDir.equals("")) {
					Toast.makeText(CloudExplorerActivity.this, "请输入文件夹名称！",
							Toast.LENGTH_SHORT).show();
				} else {
					String path = mCurCloudPath + "/" + subDir;
					mFeedBox.makeFolder(
							mFolerStyleBoxList.get(mCurFolderIndex).mUserId,
							path, -1, "", 0, false,
							mFolerStyleBoxList.get(mCurFolderIndex).mNodeId,
							"", "", mHandler, null);
					Util.hiddenInput(CloudExplorerActivity.this, v);
					mNewSubDirDlg.dismiss();
				}
			}
		});

		mNewSubDirDlg.addXLButtom("取消", new View.OnClickListener() {

			public void onClick(View v) {
				Util.hiddenInput(CloudExplorerActivity.this, v);
				mNewSubDirDlg.dismiss();
			}
		});
		mNewSubDirDlg.show();

	}

	private void showLoadingText() {

		mLoadingText.setVisibility(View.VISIBLE);
		mLoadingText.setText("正在加载...");
	}

	/**
	 * Success hides the loading text; failure leaves it visible with a hint to pull down and
	 * retry.
	 */
	private void showFinishLoadingText(boolean success) {

		if (!success) {
			mLoadingText.setText("加载失败，可下拉重新加载界面");
		} else {
			mLoadingText.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (KeyEvent.KEYCODE_BACK == keyCode) {
			exit(null);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * A successful NewFolderActivity result reloads whichever level is showing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_MKFOLDER) {
			if (resultCode == RESULT_OK) {

				if (mIsFolder) {
					//刷新主题列表
					showFolderList(false);

				} else {
					//刷新文件列表
					showFileList(false);
				}
			}
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {

		// Back is handled on key down. Inside a folder it goes up one level; at top level it exits
		// with an empty result.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			if (mIsFolder) {
				exit(null);
			} else {
				backDir();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Sends the chosen folder's path, user id, node id and dir status when selectPath is non-null
	 * and a folder is chosen; otherwise it sends empty strings and status 0.
	 */
	private void exit(String selectPath) {
		Intent i=new Intent();
		if (selectPath != null && -1 != mCurFolderIndex) {

			FolderStyleBox folder = mFolerStyleBoxList.get(mCurFolderIndex);
			i.putExtra(SELECTED_PATH, selectPath);
			i.putExtra(SELECTED_FOLDER_USER_ID, folder.mUserId);
			i.putExtra(SELECTED_FOLDER_NODE_ID, folder.mNodeId);
			i.putExtra(SELECTION_FOLDER_DIR_STATUS, folder.mDirStatus);
		} else {
			i.putExtra(SELECTED_PATH, "");
			i.putExtra(SELECTED_FOLDER_USER_ID, "");
			i.putExtra(SELECTED_FOLDER_NODE_ID, "");
			i.putExtra(SELECTION_FOLDER_DIR_STATUS, 0);

		}
		setResult(ACTIVITY_FINISH_RESULT, i);
		finish();
	}
}
