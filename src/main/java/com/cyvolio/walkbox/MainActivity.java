/*
 * Runs the main screen as an ActivityGroup whose TabHost embeds five child activities; the third
 * tab opens an upload popup instead of showing a page. onCreate reads the logged-in user from the
 * launching intent and decides whether to open the newbie guide, either from a per-user
 * preferences file or from an asynchronous FeedBox query. It then saves the user id and nickname,
 * clears the jump arguments and builds the tabs. Each onResume creates the popup once, applies any
 * pending jump code, starts a 20-second message-count timer and may open a remembered file once;
 * onPause stops the timer. Upload choices return through onActivityResult and are passed as a file
 * path to SaveActivity.
 */
package com.cyvolio.walkbox;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.message.Return;
import com.cyvolio.walkbox.protocol.newbietask.TaskStatus;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallProtocol;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.PopupUtil;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;

import dalvik.system.VMRuntime;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主界面，用tabhost切换
 * 
 */
public class MainActivity extends ActivityGroup
{
	private static final String TAG = "MainActivity";

	/**
	 * Request codes that tell the three upload sources apart when onActivityResult receives their
	 * results.
	 */
	private static final int REQUEST_CAMERA = 0;
	private static final int REQUEST_LOCALFILE = 1;
	private static final int REQUEST_PHOTOPICK = 2;	

	// 菜单项的id
	public static final int MENUITEM_ID_ABOUT = 0x1000;	
	/**
	 * Each id is added in onCreateOptionsMenu and matched in onOptionsItemSelected, so the ids
	 * must stay distinct.
	 */
	public static final int MENUITEM_ID_TRANSFERLIST = 0x2000;	
	public static final int MENUITEM_ID_EXIT = 0x3000;	
	
	public static final int ACTIVITY_NEWEDITFOLDER  = 0x10001;
	public static final int ACTIVITY_SAVE  			= 0x10002;
	public static final int ACTIVITY_FILEVIEWER  	= 0x10003;
	public static final int ACTIVITY_FOLDER  		= 0x10004;
	public static final int ACTIVITY_FILEEDITER  	= 0x10005;
	public static final int ACTIVITY_FILECOMMENT  	= 0x10006;
	public static final int ACTIVITY_FILESAVE  		= 0x10007;
	
	// MainActivity 主页面保存的SharePreference
	public static final String PREFERENCE_MAIN_JUMP_FILE = "PREFERENCE_MAIN_JUMP";	

	//跳转参数，方便其他activity触发
	public static final String PREFERENCE_MAIN_DATA_JUMPCODE = "PREFERENCE_MAIN_DATA_JUMPCODE";	
	public static final String PREFERENCE_MAIN_DATA_ARG1 = "PREFERENCE_MAIN_DATA_ARG1";
	public static final String PREFERENCE_MAIN_DATA_ARG2 = "PREFERENCE_MAIN_DATA_ARG2";
	
	/**
	 * Started in onCreate and stopped in onDestroy, so the listener lives for the whole activity
	 * lifetime.
	 */
	private NetchangeReceiver mNetchangeReceiver;

	/**
	 * 无跳转
	 */
	public static final int MAIN_JUMP_NOJUMP = 0;    
	/**
	 * 首页
	 */
	public static final int MAIN_JUMP_HOMEPAGE = 1;  
	/**
	 * 我的云盘
	 */
	public static final int MAIN_JUMP_MYNETDISK = 2;  
	/**
	 * 上传
	 */
	public static final int MAIN_JUMP_UPLOAD = 3;
	/**
	 * 最佳文件夹页面
	 */
	public static final int MAIN_JUMP_BESTFOLDER = 4;  
	/**
	 * 更多
	 */
	public static final int MAIN_JUMP_MORE = 5;

	//记录当前的Activity实例
	public static MainActivity mCurrentInstance;
	
	/**
	 * 6 * 1024 * 1024 = 6,291,456 bytes; onCreate passes this and VM_HIT to VMRuntime as heap
	 * hints before any other setup.
	 */
	private static final int MIN_HEAP_SIZE = 6 * 1024 * 1024; // 6M
	// 目标堆利用率
	private static final float VM_HIT = 0.75f;
	
	/**
	 * Also reached from the static jumptab through mCurrentInstance, so it must be set up before
	 * the first onResume.
	 */
	private TabHost mTabHost;
	private TabWidget mTabWidget;

	//每个tab的indicator要对应一个唯一的tag
	private static final String TAG_HOMEPAGE = "TAG_HOMEPAGE";
	private static final String TAG_MYDISK = "TAG_MYDISK";
	private static final String TAG_UPLOAD = "TAG_UPLOAD";
	private static final String TAG_INTRODUCE = "TAG_INTRODUCE";
	private static final String TAG_MORE = "TAG_MORE";
	
	/**
	 * Built in initUI; every intent except the upload one copies the launching intent's extras, so
	 * those child tabs receive the same user info.
	 */
	private Intent mHomepageIntent;
	private Intent mMyDiskIntent;
	private Intent mUploadIntent;
	private Intent mIntroduceIntent;
	private Intent mMoreIntent;
	
	// 消息计数
	public static int mUserMessageCount = 0;	
	
	// 定时器 用于定时发送请求以刷新消息计数
	private Timer mTimer;
	/**
	 * The timer and task are created together in startMessageTimer and both set to null in
	 * stopMessageTimer. A cancelled TimerTask cannot be scheduled again, so the next onResume must
	 * build a new one.
	 */
	private TimerTask mTimerTask;	

	private FeedBox mFeedBox;

	//记录之前的tab，选择上传后tab实际上没有变更，取消时需要恢复上传之前的状态
	private int mSeletedTabIndex = 0;
	/**
	 * mSeletedTabIndex is the index that gets the hover highlight, which can be the upload tab.
	 * prevSelected is the last tab other than upload, and it is restored when the popup closes.
	 */
	private int prevSelected = 0;	
	
	private UserInfo mUserinfo;
	
	/**
	 * Created on the first onResume rather than in onCreate; the three click listeners dismiss it
	 * through this field.
	 */
	private PopupWindow mUploadPop;	
	
	private FileManager mFileManager = new FileManager();
	private String mLocalPath;
	
	private int mScreenHeight;
	/**
	 * Set to "upload" by the tab listener and read by updateTabImage, which shows the popup and
	 * then resets it to "", so each upload tap shows the popup once.
	 */
	private String curSelect = "";
	/**
	 * Full path of the photo the camera writes. It is recorded before the camera starts because
	 * the REQUEST_CAMERA branch reads the path from this field, not from the result intent.
	 */
	private String mPicturePath;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Util.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		VMRuntime.getRuntime().setTargetHeapUtilization(VM_HIT);
		VMRuntime.getRuntime().setMinimumHeapSize(MIN_HEAP_SIZE);

		mFeedBox = FeedBox.getInstance();
		//如果是从登陆页面跳转过来的，user信息均保存在mUserinfo中
		if (getIntent().getExtras() != null) {
			mUserinfo = (UserInfo) getIntent().getExtras().getParcelable("userinfo");
			//用户的SharedPreferences文件存在时，根据本地标记判断是否完成新手任务，否则向服务器查询
			File temp = new File("/data/data/" + getPackageName() + "/shared_prefs/" + mUserinfo.mUserID + ".xml");
			if(temp.exists()) {
				Util.log(TAG, "sharedpreferences exists");
				SharedPreferences newbieTaskFlag = getSharedPreferences(mUserinfo.mUserID, MODE_PRIVATE);
				SharedPreferences.Editor editor  = newbieTaskFlag.edit();
				// A missing key reads as 0 (unfinished), so the guide opens on every launch until
				// the flag becomes 1. Writing 0 back leaves the stored value unchanged.
				if(newbieTaskFlag.getInt("isfirstlogin", 0) == 0) {
					Util.log(TAG, "uncomplete the newbie task");
					Intent i = new Intent(this, UserGuideFirstActivity.class);
					i.putExtras(getIntent().getExtras());
					startActivity(i);
					editor.putInt("isfirstlogin", 0);
					editor.commit();
				} else {
					Util.log(TAG, "has complete the newbie task");
				}
			} else {
				Util.log(TAG, "sharedpreferences not exists");
				// With no local file, the server is asked instead. The reply arrives as what 1900
				// on mFeedBoxHandler, and onQueryNewbieTaskStatus then writes the file, so later
				// launches take the local branch.
				mFeedBox.queryNewbieTaskStatus(mUserinfo.mUserID, mFeedBoxHandler, null);
				
			}
		}		
		
		mNetchangeReceiver = new NetchangeReceiver();
		mNetchangeReceiver.startListener(this);
		
		// Set before initUI and onResume, because jumptab in onResume works through this static
		// field.
		mCurrentInstance = this;
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// 保持屏幕不熄灭
		params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().setAttributes(params);

		//保存用户id和昵称，其他窗口会用到
		if (getIntent().getExtras() != null) {
			// Reads the same parcelable again and stores its id and nickname through
			// UserInfoManager for other screens.
			mUserinfo = (UserInfo) getIntent().getExtras().getParcelable("userinfo");
			UserInfoManager.saveUserID(this, mUserinfo.mUserID);
			UserInfoManager.saveUserNick(this, mUserinfo.mNickName);
		}
		
		DisplayMetrics dm =new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		mScreenHeight = dm.heightPixels;
		//每次进主页面，三个清零
		MainTabJumper.clearArg1(this);
		MainTabJumper.clearArg2(this);
		MainTabJumper.clearJumpCode(this);
		
		initUI();
	}
	
	/**
	 * Called only after a successful query with a non-null status. A status of 0 records 0 and
	 * opens the guide with the launching extras; any other value records 1, so the guide is not
	 * opened.
	 */
	private void onQueryNewbieTaskStatus(TaskStatus taskstatus) {
		SharedPreferences newbieTaskFlag = getSharedPreferences(mUserinfo.mUserID, MODE_PRIVATE);
		SharedPreferences.Editor editor  = newbieTaskFlag.edit();
		//未完成新手任务时跳转到引导界面，并记录标记
		if(taskstatus.mTaskStatus == 0) {
			Util.log(TAG, "uncomplete the newbie task");
			editor.putInt("isfirstlogin", 0);
			editor.commit();
			Intent i = new Intent(this, UserGuideFirstActivity.class);
			i.putExtras(getIntent().getExtras());
			startActivity(i);
		} else {
			Util.log(TAG, "has complete the newbie task");
			editor.putInt("isfirstlogin", 1);
			editor.commit();
		}
	}
	
	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there and can update the tab views. arg1 == 0 means success. A failed 1900 query shows
	 * a toast; a failed 1102 query does nothing.
	 */
	private Handler mFeedBoxHandler =  new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//处理查询最新消息
			case 1102: {
				if (msg.arg1 == 0) {
					onGetMessageList((Return.LatestCount) msg.obj);
				}
				break;
			}
			//处理查询新手任务状态
			case 1900: {
				if (msg.arg1 == 0) {
					if (msg.obj != null) {
						onQueryNewbieTaskStatus((TaskStatus)msg.obj);
					}
				} else {
					Toast.makeText(MainActivity.this,
							WaterfallProtocol.getErrorMessage(msg.arg1),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}
		}
	};
	
	/**
	 * Makes prevSelected both the highlighted index and the current tab. It runs from each popup
	 * option and again from the popup's dismiss listener; both calls give the same result.
	 */
	private void popupDismissCallback() {
		mSeletedTabIndex = prevSelected;
		mTabHost.setCurrentTab(prevSelected);
		updateTabImage();	
	}
	
	/**
	 * Array positions 0..2 match the capture, pick and file strings in uploadArr in onResume, so
	 * the order here must match that list.
	 */
	private View.OnClickListener[] initOnClickListeners() {
		View.OnClickListener[] listeners = new View.OnClickListener[3];


		//点击拍照后生成目录并存储照片，
		View.OnClickListener captureListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUploadPop.dismiss();
				
				popupDismissCallback();				
				
				// yyyyMMddHHmmss gives a 14-digit name with one-second resolution, used as the
				// .jpg file name inside the camera temp directory.
				String pictureName = Util.getNowDateString("yyyyMMddHHmmss");//文件名
				mLocalPath = mFileManager.getCameraTempFilePath();

				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(mLocalPath, pictureName + ".jpg")));
				mPicturePath = mLocalPath + "/" + pictureName + ".jpg";

				startActivityForResult(intent, REQUEST_CAMERA);
			}
		};

		View.OnClickListener pickphoto = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUploadPop.dismiss();
				
				popupDismissCallback();				
				
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_PICK);
				// Asks for an image from external media; the returned content URI is turned into a
				// file path through the MediaStore DATA column in onActivityResult.
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, REQUEST_PHOTOPICK);
			}
		};

		View.OnClickListener uploadFileListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUploadPop.dismiss();
				
				popupDismissCallback();				
				
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, FileExplorerActivity.class);
				// FileExplorerActivity is expected to return the chosen file under the "Path"
				// extra.
				startActivityForResult(intent, REQUEST_LOCALFILE);
			}
		};

		listeners[0] = captureListener;
		listeners[1] = pickphoto;
		listeners[2] = uploadFileListener;

		return listeners;
	}
	
	@Override
	public void onStart(){
		Util.log(TAG, "onStart");
		super.onStart();
	}
	
	@Override
	public void onStop(){
		Util.log(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy(){
		Util.log(TAG, "onDestroy");
		super.onDestroy();
		//注销网络监听
		mNetchangeReceiver.stopListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Util.log(TAG, "onOptionsItemSelected," + item.getItemId());
		//通过item的id来区分不同的操作，主要有三类
		switch ( item.getItemId() )
		{
			case MENUITEM_ID_ABOUT:
				onAbout();
				break;
			case MENUITEM_ID_TRANSFERLIST:
				onGetTransferList();
				break;
			case MENUITEM_ID_EXIT:
				onExit();
				break;
			default:
				break;
		}
		// Returns true even for unknown ids, so every item counts as handled.
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENUITEM_ID_ABOUT, 0, "关于");
		menu.add(0, MENUITEM_ID_TRANSFERLIST, 0, "上传列表");
		menu.add(0, MENUITEM_ID_EXIT,0, "退出");
		return super.onCreateOptionsMenu(menu);
	}
	
	private void initUI() {
		// Must run before setContentView; Android rejects window features requested after content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.maintab);
		
		mHomepageIntent = new Intent();
		mHomepageIntent.putExtras(getIntent());
		mHomepageIntent.setClass(this, HomePageActivity.class);
		
		mMyDiskIntent = new Intent();
		mMyDiskIntent.putExtras(getIntent());
		mMyDiskIntent.setClass(this, MyNetDiskActivity.class);
		
		mUploadIntent = new Intent();
		mUploadIntent.setClass(this, EmptyActivity.class);
		
		mIntroduceIntent = new Intent();
		mIntroduceIntent.putExtras(getIntent());
		mIntroduceIntent.setClass(this, BestFolderActivity.class);
		
		mMoreIntent = new Intent();
		mMoreIntent.putExtras(getIntent());
		mMoreIntent.setClass(this, MoreNewActivity.class);
		
		mTabHost = (TabHost)findViewById(R.id.tabhost);
		// Tabs whose content is an Intent need the LocalActivityManager from this ActivityGroup;
		// without setup(...) addTab cannot start the child activities.
		mTabHost.setup(getLocalActivityManager());
		mTabWidget = (TabWidget)findViewById(android.R.id.tabs);
		addTab(R.drawable.main_tab_homehpae, TAG_HOMEPAGE, mHomepageIntent);
		addTab(R.drawable.main_tab_mydisk, TAG_MYDISK, mMyDiskIntent);
		// This tab is never left selected, since the listener switches straight back, so its
		// content is the empty activity.
		addTab(R.drawable.main_tab_upload, TAG_UPLOAD, mUploadIntent);
		addTab(R.drawable.main_tab_introduce, TAG_INTRODUCE, mIntroduceIntent);
		addTab(R.drawable.main_tab_more, TAG_MORE, mMoreIntent);
		
		// Called before the listener is registered, so the first selection does not go through it;
		// both index fields already start at 0.
		mTabHost.setCurrentTab(0);
		//选中上传tab时恢复原来的tab，并弹出上传菜单
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				Util.log(TAG, "onTabChanged:" + tabId);
				// Example: with tab 1 shown, tapping upload gives selectedindex 2. The code sets
				// curSelect, switches the host back to tab 1 and still stores 2 in
				// mSeletedTabIndex. The upload icon stays highlighted until popupDismissCallback
				// restores prevSelected 1.
				int selectedindex = mTabHost.getCurrentTab();
				if(tabId == TAG_UPLOAD) {
					curSelect = "upload";
					mTabHost.setCurrentTab(mSeletedTabIndex);
				} else {
					prevSelected = selectedindex;
				}
				mSeletedTabIndex = selectedindex;
				updateTabImage();	
				Util.log(TAG, "onTabChanged:exit:" + tabId);
			}
		});
		
		updateTabImage();
	}
	
	// =================上传
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each branch sends a path to SaveActivity with isUpload true; results other than
		// RESULT_OK open nothing.
		super.onActivityResult(requestCode, resultCode, data);
		// 传递文件给SaveActivity
		if ( requestCode == REQUEST_CAMERA ) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if ( resultCode == RESULT_OK ) {
				// Guards against a camera result arriving when no path was recorded, which would
				// otherwise send a null path to SaveActivity.
				if (mPicturePath == null)
				{
					return;
				}
				Util.log(TAG, "REQUEST_CAMERA + RESULT_OK" + mPicturePath);

				Intent intent = new Intent();
				
				Bundle bundle = new Bundle();
				bundle.putString("filePath", mPicturePath);
				bundle.putBoolean("isUpload", true);
				intent.putExtras(bundle);
				intent.setClass(this, SaveActivity.class);
				startActivity(intent);		
			}
		} else if ( requestCode == REQUEST_PHOTOPICK ) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if ( resultCode == RESULT_OK ) {
				Uri uri = data.getData();
				Cursor c = getContentResolver().query(uri,null, null, null, null);
				if ( c != null ) {
					// Uses the first row of the query; its DATA column gives the file path of the
					// picked image.
					c.moveToFirst();

					final int index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					final String src = c.getString(index);
					if ( src != null ) {
						Util.log(TAG, "REQUEST_PHOTOPICK + RESULT_OK" + src);

						Intent intent = new Intent();
				
						Bundle bundle = new Bundle();
						bundle.putString("filePath", src);
						bundle.putBoolean("isUpload", true);
						intent.putExtras(bundle);

						intent.setClass(this, SaveActivity.class);
						startActivity(intent);		
						
					}
					// Closed inside the null check, after the path has been handled, whether or
					// not a path was found.
					c.close();
				}
			}
		} else if ( requestCode == REQUEST_LOCALFILE ) {
			Util.log(TAG, "REQUEST_LOCALFILE + RESULT_OK");
			if ( resultCode == RESULT_OK ) {
				String path = data.getStringExtra("Path");
				Util.log(TAG, "REQUEST_LOCALFILE" + path);
				
				Intent intent = new Intent();

				Bundle bundle = new Bundle();
				bundle.putString("filePath", path);
				bundle.putBoolean("isUpload", true);
				intent.putExtras(bundle);

				intent.setClass(this, SaveActivity.class);
				startActivity(intent);		
			}
		}
	}
	
	private void addTab(int imgRes, String tag, Intent intent) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Each tab inflates its own indicator layout; its tab_hover image is the view
		// updateTabImage later sets or clears.
		RelativeLayout indicator = (RelativeLayout)inflater.inflate(R.layout.tab_indicator, null);
		
		ImageView tabIcon = (ImageView)indicator.findViewById(R.id.tab_icon);
		tabIcon.setImageResource(imgRes);
				
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator).setContent(intent));
	}
	
	private void updateTabImage() {
		Util.log(TAG, "updateTabImage");
		// The popup is shown on the first pass through the loop, anchored to tab 0 and centred,
		// because curSelect is reset right after. Then only the tab at mSeletedTabIndex gets the
		// hover image; the image and background of every other tab are cleared.
		for(int i=0; i < mTabWidget.getTabCount(); i++) {
			View v = mTabWidget.getChildTabViewAt(i);
			
			if(curSelect.trim().equals("upload")) {
				PopupUtil.getInstance().showMyPopup(mUploadPop, v, Gravity.CENTER, 0, 0);
				curSelect = "";
			}
			ImageView hover = (ImageView) mTabWidget.getChildAt(i).findViewById(R.id.tab_hover);
			if(mSeletedTabIndex == i) {
				hover.setImageResource(R.drawable.tab_hover);
			} else {
				hover.setImageDrawable(null);
				hover.setBackgroundDrawable(null);
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if ( KeyEvent.KEYCODE_BACK == event.getKeyCode() ) {
			//处理按下退回键的事件
			if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
				// Back ACTION_DOWN opens the exit dialog and is consumed; the matching ACTION_UP
				// goes to super. Search key events are always consumed.
				onExit();
				return true;
			}
		} else if ( KeyEvent.KEYCODE_SEARCH == event.getKeyCode() ) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onResume() {
		Util.log(TAG, "onResume");

		// Built only on the first resume and reused afterwards, so the listeners and dismiss
		// handler are attached once.
		if (mUploadPop == null) {
			String uploadArr[] = { 
					getString(R.string.ma_tabhost_capture),
					getString(R.string.ma_tabhost_pickphoto),
					getString(R.string.ma_tabhost_uploadfile)
			};

			// 初始化上传popup窗口
			mUploadPop = PopupUtil.getInstance().createMyPopup(this,	uploadArr, initOnClickListeners());
			
			// popup关闭时恢复之前的tab
			mUploadPop.setOnDismissListener(new PopupWindow.OnDismissListener(){
				@Override
				public void onDismiss() {
					popupDismissCallback();
				}
			});			
		}
		
		
		// 处理跳转
		int jump = MainTabJumper.getJumpCode(this);
		// Needs mCurrentInstance and mTabHost, which onCreate sets before any onResume.
		jumptab(jump);

		// 开启定时器定时去取消息的条目
		startMessageTimer();

		super.onResume();
		
		// 需要时打开之前记录的文件
		loginShowFile();
	}
	
	@Override
	protected void onPause() {
		// 关闭定时器
		stopMessageTimer();
		super.onPause();
	}
	
	@Override
	public void finish() {
		// Clears the static reference so other screens no longer reach this activity through it
		// once it finishes.
		mCurrentInstance = null;
		super.finish();
	}	
	
	// ================定时去取消息
	public void getUserMessage(){
		Util.log(TAG, "getUserMessage");
		// Called from the Timer's background thread; the reply comes back on the main thread as
		// what 1102 through mFeedBoxHandler.
		mFeedBox.getLatestMessage(mFeedBoxHandler, null);
	}	
	
	//返回处理相关的消息
	private void onGetMessageList(Return.LatestCount c) {
		Util.log(TAG, "onGetMessageList " + c.mMsgCount);
		// Static, so the latest count is visible to any code that reads
		// MainActivity.mUserMessageCount.
		mUserMessageCount = c.mMsgCount;
			
		this.updateTabImage();
	}
	
	// 开始定时器
	private void startMessageTimer() {		
		// Runs only when no timer exists, so repeated onResume calls never start a second
		// schedule.
		if (mTimer == null) {
			if (mTimerTask == null) {
				mTimerTask = new TimerTask() {
					@Override
					public void run() {
						getUserMessage();
					}
				};
			}

			// A daemon timer does not keep the process alive; a delay of 0 fetches at once, then
			// every 20,000 ms.
			mTimer = new Timer(true);
			// 每隔20秒  刷新一次
			mTimer.schedule(mTimerTask, 0, 20*1000);
		}
	}

	// 结束定时器
	private void stopMessageTimer() {
        Util.log(TAG, "stopAutoPlay " + mTimer);		
		if (mTimer != null) {
			try {
				// Cancels the task and the timer, then purge drops cancelled tasks from the queue;
				// setting both to null lets startMessageTimer rebuild them.
				mTimerTask.cancel();
				mTimerTask = null;
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 根据跳转code进行相关的jump操作
	 * 
	 * @param jumpcode 跳转code
	 */
	public static void jumptab(int jumpcode) {
		//提前把数据清了
		MainTabJumper.clearJumpCode(mCurrentInstance);
		// The code is cleared before switching, so later resumes do not repeat the jump. Codes
		// 1..5 map to tab indices 0..4 (index = code - 1). Code 3 selects the upload tab, which
		// the tab listener turns into the popup. Code 0 and unknown codes leave the tab unchanged.
		switch( jumpcode ) {
			case MAIN_JUMP_HOMEPAGE:
				mCurrentInstance.mTabHost.setCurrentTab(0);
				break;
			case MAIN_JUMP_MYNETDISK:
				mCurrentInstance.mTabHost.setCurrentTab(1);
				break;	
			case MAIN_JUMP_UPLOAD:
				mCurrentInstance.mTabHost.setCurrentTab(2);
				break;
			case MAIN_JUMP_BESTFOLDER:
				mCurrentInstance.mTabHost.setCurrentTab(3);
				break;
			case MAIN_JUMP_MORE:
				mCurrentInstance.mTabHost.setCurrentTab(4);
				break;
			case MAIN_JUMP_NOJUMP:
			default:
				break;
		}
	}

    //弹出关于对话框
	public void onAbout()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage("版本号：" + getString(R.string.version));
		
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public void onGetTransferList()
	{
		Intent intent = new Intent();
		intent.setClass(this,TaskManagerActivity.class);
		startActivity(intent);
	}

	//弹出退出确认对话框
	public void onExit()
	{
		XLDialog dlg = new XLDialog(this);
		dlg.setXLText(null);
		dlg.setXLTitle("确认要退出迅雷方舟吗?");
		dlg.addXLButtom("确定",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			    Intent intent = new Intent();
				// Sets RESULT_OK before finishing so an activity that started this one for a
				// result receives OK.
				MainActivity.this.setResult(RESULT_OK, intent);
			    
				MainActivity.this.finish();
				dialog.dismiss();
			}
		});
		dlg.addXLButtom("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg.show();
	}
	
	// 若记录了待查看的文件，则只打开一次文件查看界面
	public void loginShowFile() {
		// The flag defaults to true. The viewer opens only when both stored ids are non-empty. The
		// flag is set to false and committed before the launch, so later resumes skip it.
		SharedPreferences preferences = getSharedPreferences(getString(R.string.show_fileviewer),Context.MODE_PRIVATE);
		boolean isShowFileviewer = preferences.getBoolean(getString(R.string.is_show_fileviewer),true);
		if (isShowFileviewer) {
			String fileNodeid = preferences.getString(getString(R.string.folderviewer_filedetail_folderNodeid),"");
			String folderUserid = preferences.getString(getString(R.string.folderviewer_filedetail_folderUserid),"");
			if (!fileNodeid.equals("") && !folderUserid.equals("")) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(getString(R.string.is_show_fileviewer),false);
				editor.commit();
				FileViewerActivity.startActivity(this, folderUserid, fileNodeid, null);
			}
		}
	}
}
