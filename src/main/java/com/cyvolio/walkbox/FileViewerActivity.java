/*
 * Shows the detail page of one shared file. The launcher passes the owner and node ids as extras
 * and hands the surrounding file list over through a static field. loadfile requests the file
 * detail and the owner's properties from FeedBox, and each reply comes back on mFeedboxCallback,
 * which dispatches on msg.what. A file-detail reply goes through onGetFileDetial: it either opens
 * an access dialog (question, apply or no access) or fills the views through update. Clicks do
 * nothing until mDetail is set, and a tap on the thumbnail opens a viewer chosen by file type,
 * passing the sibling files of that type.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.adapt.AdaptProtocol;
import com.cyvolio.walkbox.protocol.adapt.AdaptSoftwareInfo;
import com.cyvolio.walkbox.protocol.comment.Comment;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.file.FileDetail;
import com.cyvolio.walkbox.protocol.file.FileList;
import com.cyvolio.walkbox.protocol.folder.FolderProtocol;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBox;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
import com.cyvolio.walkbox.protocol.user.UserProp;
import com.cyvolio.walkbox.protocol.visit.Return;
import com.cyvolio.walkbox.protocol.walkbox.VodInfo;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.FileNameTextView;
import com.cyvolio.walkbox.utils.FolderInfoManager;
import com.cyvolio.walkbox.utils.ImgTagObject;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.PopupUtil;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;
import com.cyvolio.walkbox.utils.XLScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Of the gesture callbacks only onFling consumes the event; the rest return false or do nothing,
 * so the detector attached to the scroll view passes those events through.
 */
public class FileViewerActivity extends DownloadServiceActivity implements GestureDetector.OnGestureListener, android.view.View.OnClickListener{
	private static final String TAG = "FileViewerActivity";
	public static final String DATA_FILELIST = "DATA_FILELIST";
	public static final String DATA_NODEID = "DATA_NODEID";
	public static final String DATA_USERID = "DATA_USERID";
	private static final int REQUEST_CODE_VOD_PLAY = 101;
	public static final int RESULT_EDITED = 123;
	private static final String STR_CANNOTOPEN = "主题私有或已被删除，无法查看。";
	
	private String userid = null;
	private String nodeid = null;
	private ImageView mUserico;
	private TextView mUsernickname;
	private FileNameTextView mFilename;
	private TextView mFilesize;
	private TextView mTimeContent;
	private TextView mTimeContentPre;
	
	private ImageView mLongCommentPanel;
	private ImageView mAllCommentIV;
	private ImageView mFileType;
	private TextView mFileDesc;
	private TextView mFoldername;
	private TextView mTitle;
	private TextView mTVLikeCount;
	private TextView mTVSaveCount;
	private TextView mTVCommentCount;
	private ImageView mBtnlikeIV;
	private ImageView mPointIco;
	private ImageView mSoftwareAdapterTips;
	private ImageView mMoreIV;
	
	private XLScrollView mScrollView;
	private ImageView mFileThumb;
	private ImageView mPlayIcon;
	private RelativeLayout mBufferingRL;
	/**
	 * Non-null only between startActivity and onCreate. onCreate copies it into mFileList and
	 * clears it, and onDestroy clears it again, so the static never keeps a list beyond one
	 * launch.
	 */
	private FileList mFileList = null;
	private boolean isCreate = false;
	private static FileList sFileListTemp = null;
	private GestureDetector mDetector;
	protected FileManager mFileManager = new FileManager();
	private UserInfoManager mUserInfoManager = new UserInfoManager();
	
	private FeedBox mFeedBox;
	LinearLayout mCommentPanel;
	/**
	 * Sets how many comment rows the page shows, and the size of mComment, whose views are
	 * inflated once in initUI and reused on every update.
	 */
	private static int NUM_COMMENT = 2;
	private View[] mComment = new View[NUM_COMMENT];
	private FileDetail mDetail;
	private EditText mCommentEditText;
	private View mBtnSave;
	private View mBtnLike;
	private int mScreenWidth ;
	private int mScreenHeight;

	private Drawable mIconDrawable = null;
	private XLDialog mNoAccessDlg = null;
	private XLDialog mApplyDlg = null;
	private XLDialog mHaveApplyDlg = null;
	/**
	 * True until the first successful detail reply. A failed detail reply while it is still true
	 * opens the no-access dialog; after that, failures are only logged.
	 */
	private boolean mbfirst; 
	/**
	 * Only the non-directory entries of the handed-over list, or null when no list was given. The
	 * media launchers build their playlists from it.
	 */
	private List<File> mFiles;
	private int mFileIndex;
	
	private Button mAplybtn = null;
	//更多操作弹窗
	private PopupWindow mMorePopupWin;
	
	/**
	 * Filled from the software-adaptation reply and passed to the software detail page; an empty
	 * id in a later reply leaves the previous value in place.
	 */
	private String mResourceId;
	
	/**
	 * The scaled thumbnail now on screen. It is recycled before the next one replaces it and again
	 * in onDestroy.
	 */
	private Bitmap mPreBitmap;
	
	/**
	 * Set by onPause when a detail reply was still queued, so onResume knows the page must be
	 * reloaded.
	 */
	private boolean mDetailDropped = false;
	
	/**
	 * Queued detail replies are removed so update never runs against a destroyed activity, and the
	 * thumbnail bitmap is recycled here because nothing else frees it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		sFileListTemp = null;
		if(mPreBitmap != null){
			mPreBitmap.recycle();
			mPreBitmap = null;
		}
		mFeedboxCallback.removeMessages(312);
	}
	@Override
	public void onPause(){
		super.onPause();
		// Same for pause. A detail reply still queued at pause is dropped, and the file is
		// reloaded on resume.
		if (mFeedboxCallback.hasMessages(312)) {
			mDetailDropped = true;
		}
		mFeedboxCallback.removeMessages(312);
	}

	/**
	 * The file list goes in a static field, not in the Bundle. It therefore reaches only an
	 * activity created in the same process right after this call.
	 */
	public static void startActivity(Activity  ctx, String userid, String nodeid, FileList filelist) {
		Intent intent = new Intent();
		intent.setClass(ctx, FileViewerActivity.class);
		Bundle b = new Bundle();
		b.putString(DATA_USERID, userid);
		b.putString(DATA_NODEID, nodeid);
		sFileListTemp = filelist;
		intent.putExtras(b);
		ctx.startActivityForResult(intent, 65539);
	}
	/**
	 * The soft keyboard is set hidden before super.onCreate and the layout are applied.
	 * getFileList must run before getFileIndex, which reads mFiles. initUI runs before loadfile
	 * because the replies, handled later on the main thread, write into the views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		super.onCreate(savedInstanceState);
		Display display = this.getWindowManager().getDefaultDisplay(); 
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		mDetector = new GestureDetector(this);
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		userid = b.getString(DATA_USERID);
		nodeid = b.getString(DATA_NODEID);
		mFileList = sFileListTemp;
		sFileListTemp = null;
		getFileList(mFileList);
		mFeedBox = FeedBox.getInstance();
		mFileIndex = getFileIndex(nodeid, mFiles);
		initUI();
		loadfile(userid, nodeid);
		isCreate = true;
		ReportProtocol.reportFileDetail(userid, nodeid);
	}
	
	/**
	 * A null list gives null mFiles; the launchers test for that and send empty playlists.
	 * Example: [folder A, a.mp4, b.jpg] becomes [a.mp4, b.jpg].
	 */
	private void getFileList(FileList filelist){
		if(filelist == null){
			mFiles = null;
			return;
		}
		mFiles = new ArrayList<File>();
		for(File file : filelist.mFileList ){
			if(!file.mIsDir)
				mFiles.add(file);
		}
	}
	/**
	 * Returns the position of the first file whose node id equals nodeid. A null list and a
	 * missing id both give 0, so a result of 0 does not prove a match.
	 */
	private int getFileIndex(String nodeid, List<File> files){
		if(files != null){
			for(int i=0; i<files.size(); i++){
				if(files.get(i).mNodeId.equals(nodeid)){
					return i;
				}
			}	
			return 0;
		}
		return 0;
	}
	
	
	/**
	 * The reload comes first, then the tab check. When a tab switch is in progress this page
	 * closes itself instead of staying on top.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if (mDetailDropped) {
			mDetailDropped = false;
			refresh();
		}
		if(MainTabJumper.isJumping(this)){//如果正在切换Tab，则自动退出
			this.finish();
		}
	}
	
	private void refresh(){
		loadfile(userid, nodeid);
	}
	
	/**
	 * CENTER scaling keeps the 150-pixel placeholder icon at its own size. A later thumbnail reply
	 * switches the view to CENTER_CROP. Only the video case makes the play icon visible.
	 */
	private void setFileImg(String filename ) {	

		mFileThumb.setScaleType(ImageView.ScaleType.CENTER);
		switch (FileHandler.getFileTypeByName(filename)) {
		case 3://文档
			mFileThumb.setImageResource(R.drawable.doc_default_150);
			break;
		case 2://音频
			mFileThumb.setImageResource(R.drawable.audio_default_150);
			break;
		case 4://软件
			mFileThumb.setImageResource(R.drawable.software_default_150);
			break;
		case 1://视频
			mFileThumb.setImageResource(R.drawable.video_default_150);
			mPlayIcon.setVisibility(View.VISIBLE);
			break;
		case 5://图片
			mFileThumb.setImageResource(R.drawable.pic_default_150);
			break;
		case 8://压缩包
			mFileThumb.setImageResource(R.drawable.zip_default_150);
			break;	
		default:
			mFileThumb.setImageResource(R.drawable.unknown_file_default_150);
			break;
		}
	}
	
	
	/**
	 * Views are looked up once here, and the click listener of every clickable view is this
	 * activity, so all taps go through onClick. The comment rows are inflated with no parent and
	 * are only attached when update adds them.
	 */
	private void initUI() {
		setContentView(R.layout.filevieweractivity);
		findViewById(R.id.fv_back).setOnClickListener(this);
		findViewById(R.id.fv_homepage).setOnClickListener(this);

		mBufferingRL = (RelativeLayout) findViewById(R.id.cv_waiting_bar);
		mBtnSave = findViewById(R.id.fv_btnsave);
		mBtnLike = findViewById(R.id.fv_btnlike);
		mFilename = (FileNameTextView) findViewById(R.id.fv_filename);
		mFilesize = (TextView) findViewById(R.id.fv_filesize);
		mFileThumb = (ImageView) findViewById(R.id.fv_thumb);
		mFileDesc = (TextView) findViewById(R.id.fv_description);
		mFoldername = (TextView) findViewById(R.id.fv_foldername);
		mTimeContent = (TextView) findViewById(R.id.fv_time);
		mTimeContentPre = (TextView) findViewById(R.id.fv_time_pre);
		mTitle = (TextView) findViewById(R.id.fv_titletext);
		mCommentPanel = (LinearLayout) findViewById(R.id.fv_commentpanel);
		mPlayIcon = (ImageView) findViewById(R.id.fv_playIcon);
		mAllCommentIV = (ImageView) findViewById(R.id.fv_all_comment);
		mPointIco = (ImageView) findViewById(R.id.fv_pointico);
		mTVLikeCount = (TextView) findViewById(R.id.fv_likecount);
		mTVSaveCount = (TextView) findViewById(R.id.fv_savecount);
		mTVCommentCount = (TextView) findViewById(R.id.fv_comment_count_txt);
		mLongCommentPanel = (ImageView) findViewById(R.id.fv_long_comment_panel);
		mBtnlikeIV = (ImageView) findViewById(R.id.fv_btnlike_img);
		mSoftwareAdapterTips = (ImageView) findViewById(R.id.fv_software_adapter_tips);
		mMoreIV = (ImageView) findViewById(R.id.fv_more_img);
		mFileType = (ImageView) findViewById(R.id.fv_filetype);
		mUserico = (ImageView) findViewById(R.id.fv_userico);
		mUsernickname = (TextView) findViewById(R.id.fv_username);
		mScrollView = (XLScrollView) findViewById(R.id.fv_scrollview);

		mScrollView.scrollTo(0, 0);
		mScrollView.setGestureDetector(mDetector);
		mScrollView.setFadingEdgeLength(0);

		mBtnSave.setOnClickListener(this);
		mBtnLike.setOnClickListener(this);
		mFileThumb.setOnClickListener(this);
		mPointIco.setOnClickListener(this);
		mAllCommentIV.setOnClickListener(this);
		mLongCommentPanel.setOnClickListener(this);
		mSoftwareAdapterTips.setOnClickListener(this);
		mMoreIV.setOnClickListener(this);
		mUserico.setOnClickListener(this);
		
		for (int i=0;i < NUM_COMMENT; i++) {
			mComment[i] = LayoutInflater.from(this).inflate(R.layout.commentitem_activity,null);
		}
		mbfirst = true;
		mCommentPanel.setOnClickListener(this);
	}

	/**
	 * mDetail is cleared first so that onClick ignores taps until the new detail reply (what 312)
	 * arrives. The user-properties reply (what 2) fills the owner's nickname and then asks for the
	 * owner's icon.
	 */
	private void loadfile(String userid, String nodeid) {
		mDetail = null;
		mFeedBox.getFileDetail(userid, nodeid, mFeedboxCallback, null);
		mFeedBox.getUserProp(userid, mFeedboxCallback, null);
	}
	/**
	 * Requires a non-null mDetail whose access check in onGetFileDetial has passed. It rewrites
	 * every field of the page, so a refresh after an edit shows the new values.
	 */
	private void update() {
		mFilename.setText(mDetail.mName);
		try {
			mFileType.setImageResource(Util.getFiletypeRes(mDetail.mName));
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		if (mDetail.mDesc.equals("")) {
			mFileDesc.setVisibility(View.GONE);
		} else {
			mFileDesc.setVisibility(View.VISIBLE);
			mFileDesc.setText(mDetail.mDesc);
		}
		
		// Until a thumbnail arrives, the picture area is fixed at screen width by 200 dp. The
		// thumbnail reply replaces this with MATCH_PARENT by WRAP_CONTENT.
		RelativeLayout.LayoutParams layoutParams
		=new RelativeLayout.LayoutParams(
			mScreenWidth,
			Util.dip2px(this, 200)
		);
		mFileThumb.setLayoutParams(layoutParams);
		
		mFilesize.setText(Util.byteConvert(mDetail.mSize));
		mFoldername.setText(mDetail.mThemeNodeName);
		mFoldername.setOnClickListener(this);
		String content = "";
		String content2 = "";
		// An empty or "0" source-theme user id means the file was uploaded directly, and mFrom
		// then names the upload source. Otherwise the file was saved from another theme. For mFrom
		// 6 with a page URL, the text becomes "从 <domain> 采集". mFrom 7 shows an unknown size in
		// both branches.
		if (mDetail.mFromThemeUserId.equals("0") || mDetail.mFromThemeUserId.equals("")) {
			switch (mDetail.mFrom) {
				case 0:
					content = content+"从网页上传";
					break;
				case 1:
					content = content+"从IPAD上传";
					break;
				case 2:
					content = content+"从PC客户端上传";
					break;
				case 3:
					content = content+"从离线空间上传";
					break;
				case 4:
					content = content+"从android上传";
					break;
				case 5:
					content = content+"从iphone上传";
					break;
				case 6:
					content = content+"从 "+ Util.getFirstClassDomainName(mDetail.mPageUrl)+" 采集";
					break;
				case 7:
					content = content+"从 "+ Util.getFirstClassDomainName(mDetail.mPageUrl)+" 采集";
					mFilesize.setText("未知大小");
					break;
				default:
					content = content+"从未知终端上传";
					break;
			}
		} else {
			if (mDetail.mFrom == 7)
			{
				mFilesize.setText("未知大小");
			}
			if(mDetail.mIsFromThemeDeleted){
				content = content+"转存而来";
			}else{
				content = content+"从“"+mDetail.mFromThemeNodeName+"”转存";
			}
			
			
		}
		content2 = " 更新于："+Util.getTimePastDesc(mDetail.mLastModified.getTime());
		mPointIco.setVisibility(View.VISIBLE);
		mTimeContentPre.setText(content2);
		mTimeContent.setText(content);
		// Only the liked state is applied here. The unliked drawable is set only by onLike when a
		// like is removed.
		if (mDetail.mLikeStatus == 1) {
			mBtnlikeIV.setImageResource(R.drawable.like_after_selector);
		}
		mTVLikeCount.setText(mDetail.mLikeCount + "次");
		mTVSaveCount.setText(mDetail.mSaveCount + "次");
		mTVCommentCount.setText(mDetail.mCommentCount + "次");
		// The popup is built once, from the detail loaded first. Later refreshes reuse it, and its
		// listeners read mDetail at tap time, so they act on the latest detail.
		if(mMorePopupWin == null){
			createPopWindow();
		}
		// No thumbnail request is made when the URL is blank after trimming, and the type
		// placeholder stays. The reply comes back as what 302.
		if (!mDetail.mThumbURL.trim().equals("")) {
			mFeedBox.getThumb(mDetail.mThumbURL, 4, mFeedboxCallback, "");
		}
		setFileImg(mDetail.mName);
		
		// The panel must be emptied before the reused row views are added again, because a view
		// that already has a parent cannot be added a second time. Example: with five comments,
		// only the first NUM_COMMENT (two) are shown.
		for (int i=0;i < NUM_COMMENT; i++) {
			mCommentPanel.removeAllViews();
		}
		for (int i=0;i < mDetail.mCommentList.size() && i < NUM_COMMENT; i++) {
			addComment(mComment[i], mDetail.mCommentList.get(i));
		}
	}
	/**
	 * A comment that replies to someone gets a "回复<nickname>：" prefix. The avatar is taken from a
	 * cached icon file when one exists. Otherwise it is fetched asynchronously, and on error 0 the
	 * listener loads the same cache path into the row.
	 */
	public void addComment(View v, Comment data) {
		final TextView comment = (TextView) v.findViewById(R.id.commentitem_comment);
		final TextView username = (TextView) v.findViewById(R.id.commentitem_nickname);
		final TextView time = (TextView) v.findViewById(R.id.commentitem_time);
		v.findViewById(R.id.commentitem_replyto).setVisibility(View.GONE);
		final ImageView ico = (ImageView) v.findViewById(R.id.commentitem_usericon);
		if(data.mReplyToNickname!=null && !data.mReplyToNickname.equals("")){
			comment.setText("回复" + data.mReplyToNickname + "：" + data.mContent);
		}else{
			comment.setText(data.mContent);
		}
		username.setText(data.mNickname);
		time.setText(data.mInsertTime);
		if(Util.isFileExist(mFileManager.getUserIconPath(data.mUserId))) {
			ImgTagObject.setImageViewBmp(ico, mFileManager.getUserIconPath(data.mUserId));
		}else{
			mUserInfoManager.getUserIcon(data.mUserId , data.mUsername, new UserInfoManager.GetUserIconListener(){

				@Override
				public void onGetUserIcon(int error, String path) {
					if(error == 0){
						ImgTagObject.setImageViewBmp(ico, mFileManager.getUserIconPath(data.mUserId));
					}
				}
				
			});
			
		}
		mCommentPanel.addView(v);
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	public boolean onDown(MotionEvent e) {
		
		return false;
	}

	public void onLongPress(MotionEvent e) {
		
		
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		return false;
	}

	public void onShowPress(MotionEvent e) {
		
		
	}

	public boolean onSingleTapUp(MotionEvent e) {
		
		return false;
	}
	
	/**
	 * Touches outside the scroll view also reach the gesture detector; the result is false if no
	 * detector was created.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		return mDetector!=null ?mDetector.onTouchEvent(event) : false;
	}
	/**
	 * Back works at any time. Every other tap needs a loaded detail. An empty current user id
	 * means nobody is logged in: home simply closes the page, and any other tap offers a login.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.fv_back) {
			finish();
			return;
		}
		if (mDetail == null) {
			return;
		}
		
		if(mFeedBox.getCurUser().mUserID.equals(""))
		{
			if (v.getId() == R.id.fv_homepage) {
				finish();
				return;
			} else {
				XLDialog dlg = new XLDialog(this);
				dlg.setXLTitle("继续请登录，是否登录?");
				dlg.setXLText(null);
				dlg.addXLButtom("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Saves this file's ids to preferences before the page closes, so the
						// login flow can reopen it afterwards.
						loginThenViewFile();
						dialog.dismiss();
						finish();
						LoginActivity.jumpToLogin(FileViewerActivity.this);
					}
				});
				dlg.addXLButtom("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// An exception thrown while showing the dialog is swallowed, so a failed show
				// leaves the page as it was.
				try {
					dlg.show();
				} catch (Exception e) {
					
				}
			}
			return;
		}
		switch(v.getId()){
			case R.id.fv_homepage:
				onHomePage();
				break;
			case R.id.fv_software_adapter_tips:
				File file = FileDetail.createFileFromFileDetail(mDetail);
				SoftwareDetailActivity.startSoftwareDetailActivity(this, file,mResourceId);
				break;
			case R.id.fv_userico:
				UserHomePageActivity.startActivity(this, userid);
				break;
			case R.id.fv_foldername:
			case R.id.fv_pointico:
				FolderActivity.startFolderActivity(this, mDetail.mThemeNodeId, mDetail.mUserId,"/" + mDetail.mThemeNodeName + "/");
				break;
			case R.id.fv_thumb:
				// The order of the type checks decides the viewer: 7 opens the PDF viewer, 1 the
				// video player, 2 the audio player, 5 the picture browser and 8 the archive
				// viewer. A file from source 7 only shows a toast, and anything else goes to the
				// unknown-file viewer.
				if (FileHandler.getFileTypeByName(mDetail.mName) == 7) {
					PdfOnlineViewerActivity.startPdfOnlineView(this, FileDetail.createFileFromFileDetail(mDetail));
					break;
				}
				if (FileHandler.getFileTypeByName(mDetail.mName) == 1) {
					File curfile = FileDetail.createFileFromFileDetail(mDetail);
					ArrayList<File> videos = new ArrayList<File>();
					if(mFiles != null){
						for (File f : mFiles) {
							if(FileHandler.getFileTypeByName(f.mName) == 1){
								videos.add(f);
							}
						}
					}
					VodController.startCloudVideoPlay(this, curfile, REQUEST_CODE_VOD_PLAY, videos);
					break;
				}
				if (FileHandler.getFileTypeByName(mDetail.mName.toLowerCase()) == 2) {
					ArrayList<File> audios = new ArrayList<File>();
					if(mFiles != null){
						for (File f : mFiles) {
							if (!f.mIsDir) {				
								if(FileHandler.getFileTypeByName(f.mName) == 2){
									audios.add(f);
								}
							}
						}
					}
					VodController.startCloudAudioPlay(this, FileDetail.createFileFromFileDetail(mDetail),audios, REQUEST_CODE_VOD_PLAY);
					break;
				}
				if (FileHandler.getFileTypeByName(mDetail.mName) == 5) {
					ArrayList<File> lists = new ArrayList<File>();
					File curfile = FileDetail.createFileFromFileDetail(mDetail);
					if(mFiles != null){
						for (File f : mFiles) {
							if (!f.mIsDir) {
								if(FileHandler.getFileTypeByName(f.mName) == 5){
									lists.add(f);
								}
							}
						}
					}
					// 以当前图片开头，依次排列其后的图片，再接上之前的图片
					int index = getPicIndex(curfile, lists);
					ArrayList<File> newlist = new ArrayList<File>();
					newlist.add(curfile);
					for(int i = index+1; i < lists.size(); i++) {
						newlist.add(lists.get(i));
					}
					for(int i = 0; i < index; i++) {
						newlist.add(lists.get(i));
					}
					lists.clear();
					PicBrowserActivity.startPicBrowse(this,FileDetail.createFileFromFileDetail(mDetail), newlist);
					break;
				}
				if (FileHandler.getFileTypeByName(mDetail.mName) == 8) {
					RarOnlineViewerActivity.startRarOnlineViewer(this, FileDetail.createFileFromFileDetail(mDetail));
					break;
				}
				if(mDetail.mFrom == 7){

					Toast.makeText(this, R.string.fv_collection_video_msg, Toast.LENGTH_SHORT).show();
					break;
				}
				UnknownFileViewerActivity.startUnknownFileView(this, FileDetail.createFileFromFileDetail(mDetail));
				break;
			case R.id.fv_btnlike:
				// Liking is refused when the viewer owns the file. mLikeStatus 1 removes the like
				// and 0 adds one; any other value means liking is not possible. The replies come
				// back as what 1505 and 1506.
				if(mFeedBox.getCurUser().mUserID.equals(mDetail.mUserId)){
					Toast.makeText(this, "不能喜欢自己的文件", Toast.LENGTH_SHORT).show();
					return;
				}
				if (mDetail.mLikeStatus == 1) {
					mFeedBox.delLike(mDetail.mUserId, mDetail.mNodeId, mFeedboxCallback, "");
				} else if (mDetail.mLikeStatus == 0) {
					mFeedBox.addLike(mDetail.mUserId, mDetail.mNodeId, mFeedboxCallback, "");
				} else {
					Toast.makeText(this, "无法喜欢此文件", Toast.LENGTH_SHORT).show();
				}
				
				break;
			case R.id.fv_btnsave:
				if(mFeedBox.getCurUser().mUserID.equals(mDetail.mUserId)){
					Toast.makeText(this, "不能转存自己的文件", Toast.LENGTH_LONG).show();
					return;
				}

				// The save request carries the full path, built as the folder path plus "/" plus
				// the file name.
				SaveActivity.startSave(this, false, mDetail.mUserId, mDetail.mPath + "/" + mDetail.mName, mDetail.mNodeId,mDetail.mSize);
				break;
			case R.id.fv_more_img:
				if(mMorePopupWin != null){
					// The popup is anchored under the more icon, shifted down by the icon's
					// height. When createPopWindow left it null, the tap does nothing.
					PopupUtil.getInstance().showMyPopup(mMorePopupWin, mMoreIV, Gravity.BOTTOM, 0, mMoreIV.getHeight());
				}
				break;
			case R.id.fv_all_comment:
			case R.id.fv_commentpanel:
			case R.id.fv_long_comment_panel:
				CommentActivity.startComment(this, mDetail.mUserId, mDetail.mNodeId, "评论");				
				break;
		}
	}
	
	/**
	 * Owners, and viewers whose mFollowingStatus is 22, get edit and delete; share is added unless
	 * mViewStatus is 2. Other viewers get share only, except when mViewStatus is 2: then the icon
	 * is disabled and no popup is built. Delete asks for confirmation before removeFile, whose
	 * reply (what 305) closes the page.
	 */
	private void createPopWindow(){
		View.OnClickListener shareListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDetail != null){
					MailActivity.startMail(FileViewerActivity.this, 0, FileDetail.createFileFromFileDetail(mDetail));
				}
			}
		};
		
		View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMorePopupWin.dismiss();
			}
		};
		if(mDetail.mUserId.equals(mFeedBox.getCurUser().mUserID) || mDetail.mFollowingStatus == 22){
			if(mDetail.mViewStatus == 2){
				
				View.OnClickListener delListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						XLDialog dlg = new XLDialog(FileViewerActivity.this);
						dlg.setXLTitle("是否删除文件?");
						dlg.setXLText(null);
						dlg.addXLButtom("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mFeedBox.removeFile(mDetail.mUserId, mDetail.mThemeNodeId, mDetail.mPath, mDetail.mName, false, mFeedboxCallback, null);

							}
						});	
						dlg.addXLButtom("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						
						dlg.show();
					}
				};
				View.OnClickListener editListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						FileEditActivity.startFileEditActivity(FileViewerActivity.this, FileDetail.createFileFromFileDetail(mDetail));
					}
				};
				
				
				
				View.OnClickListener[] listeners = {
					editListener,delListener
				};
				mMorePopupWin =  PopupUtil.getInstance().createMyPopup(getApplicationContext(), new String[]{"编辑","删除"}, listeners);
			}else{
				View.OnClickListener delListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						XLDialog dlg = new XLDialog(FileViewerActivity.this);
						dlg.setXLTitle("是否删除文件?");
						dlg.setXLText(null);
						dlg.addXLButtom("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mFeedBox.removeFile(mDetail.mUserId, mDetail.mThemeNodeId, mDetail.mPath, mDetail.mName, false, mFeedboxCallback, null);

							}
						});	
						dlg.addXLButtom("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						
						dlg.show();
					}
				};
				View.OnClickListener editListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FileEditActivity.startFileEditActivity(FileViewerActivity.this, FileDetail.createFileFromFileDetail(mDetail));
					}
				};
				
				
				
				View.OnClickListener[] listeners = {
					shareListener,editListener,delListener
				};
				mMorePopupWin =  PopupUtil.getInstance().createMyPopup(getApplicationContext(), new String[]{"分享","编辑","删除"}, listeners);
			}
		}else if(mDetail.mViewStatus == 2){
			mMoreIV.setImageResource(R.drawable.fv_more_img_disable);
			mMoreIV.setClickable(false);
		}else{
			View.OnClickListener[] listeners = {
				shareListener
			};
			mMorePopupWin =  PopupUtil.getInstance().createMyPopup(getApplicationContext(), new String[]{"分享"}, listeners);
		}
	}
	/**
	 * Nothing is built while this dialog is already showing. Dismissing it by any path closes the
	 * whole page, and the field is reset to null so the dialog can be built again.
	 */
	private void createNoAccessDlg() {
		if (mNoAccessDlg == null || !mNoAccessDlg.isShowing()) {
			mNoAccessDlg = new XLDialog(FileViewerActivity.this);
			mNoAccessDlg.setXLTitle("提示");
			
			mNoAccessDlg.setXLText("文件访问权限已经变为私有或已被删除，您可以查看其他文件。");
			mNoAccessDlg.addXLButtom("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						mNoAccessDlg.dismiss();
					} catch (Exception e) {
							
					} finally{
						mNoAccessDlg = null;
					}
				}
			});
			
			mNoAccessDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
					mNoAccessDlg = null;
				}
			});
			try {
				mNoAccessDlg.show();
			} catch (Exception e) {
				mNoAccessDlg = null;
				Util.log("FileViewerActivity", "createNoAccessDlg() exception ");
			}
		}
	}
	/**
	 * When mAuth is 2, the dialog only states that an application was already sent. Otherwise the
	 * apply button is disabled while the request runs. On error 0, mAuth becomes 2 and the button
	 * is hidden. On error 20108, mAuth becomes 1 and the file is reloaded. Any other error
	 * restores the button.
	 */
	private void createApplyDlg() {
		if (mApplyDlg == null || !mApplyDlg.isShowing()) {
			mApplyDlg = new XLDialog(FileViewerActivity.this);
			mApplyDlg.setXLTitle("该主题需要申请才能访问");
			mApplyDlg.setXLText("");
			if (mDetail.mAuth != 2) {
				mAplybtn = mApplyDlg.addXLButtom("申请访问", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						mAplybtn.setEnabled(false);
						mAplybtn.setText("正在提交...");

						FolderInfoManager m = new FolderInfoManager();
		
						m.apply(userid, mDetail.mThemeNodeId, new FolderInfoManager.Apply(){
							public void onApply(int error) {
								if(error == 0)
								{
									mDetail.mAuth = 2;
									mAplybtn.setVisibility(View.GONE);
									mApplyDlg.setXLText("已提交申请");
								}
								
								else if (error ==  20108) {
									Toast.makeText(FileViewerActivity.this, "申请通过", Toast.LENGTH_SHORT).show();
									mDetail.mAuth = 1;
									mApplyDlg.dismiss();	
									loadfile(userid, nodeid);
								}
								else {
									Toast.makeText(FileViewerActivity.this, FolderProtocol.getErrorMessage(error), Toast.LENGTH_SHORT).show();
									mAplybtn.setEnabled(true);
									mAplybtn.setText("申请访问");
								}
							}		
						});
					}
				});
				mAplybtn.setEnabled(true);
			} else {
				mApplyDlg.setXLText("已提交申请");
			}		
			mApplyDlg.addXLButtom("关闭", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
					mApplyDlg.dismiss();		    
				}  
			});
			// Closing the dialog leaves the page unless mAuth has become 1, so a viewer without
			// access cannot stay on the detail page.
			mApplyDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					mApplyDlg = null;
					if(mDetail != null && mDetail.mAuth != 1){
						finish();
					}
				}
			});
			try {
				mApplyDlg.show();
			} catch (Exception e) {
				Util.log("FileViewerActivity", "createApplyDlg() exception");
			}
		}
	}
	
	/**
	 * Created during construction on the main thread, so every FeedBox reply runs on the UI
	 * thread. msg.what selects the request kind, and arg1 0 means success.
	 */
	private Handler mFeedboxCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.i(TAG,"回调msg的what为 "+msg.what);

			switch (msg.what) {

			case 0://ACTION_GET_USER_ICON
				Util.log("FileViewerActivity", "FeedBox.ACTION_GET_USER_ICON");
				if (msg.arg1 == 0) {
					String path = (String) msg.obj;
					if (path != null) {
						// The drawable is built from the cached icon file; the field is nulled
						// right away, since only the view needs to keep it.
						mIconDrawable = Drawable.createFromPath(path);
						mUserico.setImageDrawable(mIconDrawable);
						mIconDrawable = null;
					}
				} else {
					Util.log("FileViewerActivity", "ACTION_GET_USER_ICON e=" + msg.arg1);
				}
				break;
			case 2://ACTION_GET_USER_PROP
				if (msg.arg1 == 0) {
					UserProp userProp = (UserProp) msg.obj;
					mUsernickname.setText(userProp.mNickName);
					// The user-properties reply leads to an icon request for the same user, which
					// comes back as what 0.
					mFeedBox.getUserIcon(UserInfoManager.getUserIconUrl(userProp.mUserName), userProp.mUserId, mFeedboxCallback, userProp.mUserId);
				} else {
					Util.log("FileViewerActivity", "ACTION_GET_USER_PROP e=" + msg.arg1);
				}
				break;
				case 1505://喜欢
					if (msg.arg1 == 0) {
						Return.LikeCounts counts = (Return.LikeCounts) msg.obj;
						onLike(true, counts.mFileLikeCount);
						Toast.makeText(FileViewerActivity.this, "喜欢成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(FileViewerActivity.this, "喜欢失败", Toast.LENGTH_SHORT).show();
						Util.log("FileViewerActivity", "ACTION_REMOVE_FILE e=" + msg.arg1);
					}
					break;
				case 1506://取消喜欢
					if (msg.arg1 == 0) {
						Return.LikeCounts counts = (Return.LikeCounts) msg.obj;
						onLike(false, counts.mFileLikeCount);
						Toast.makeText(FileViewerActivity.this, "取消喜欢成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(FileViewerActivity.this, "取消喜欢失败", Toast.LENGTH_SHORT).show();
						Util.log("FileViewerActivity", "ACTION_REMOVE_FILE e=" + msg.arg1);
					}
					break;
			case 302://ACTION_GET_FILE_THUMB
				Log.i(TAG, "回调msg的ar1为 "+msg.arg1);
				if (msg.arg1 == 0) {
					if(mPreBitmap != null){
						mPreBitmap.recycle();
						mPreBitmap = null;
					}
					// Example: a 200 dp box of 400 px and a 600×900 image give a crop of 600×400.
					// On a screen 1080 px wide the scale is 1.8, giving 1080×720. A 3000 px wide
					// image would scale by 0.36, which is raised to the 0.5 minimum.
					mScrollView.scrollTo(0, 0);
					Bitmap b = BitmapFactory.decodeFile((String) msg.obj);
					if(b != null){
						//图片高度超过布局高度时只截取上部，再按屏幕宽度缩放显示
						int layout_height = Util.dip2px(FileViewerActivity.this, 200);
						int show_height;
						if(layout_height < b.getHeight()){
							show_height = layout_height;
						}else{
							show_height = b.getHeight();
						}
						Bitmap new_bmp = Bitmap.createBitmap(b,0,0,b.getWidth(),show_height);
						mFileThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
						Matrix matrix = new Matrix();
						float scale = Math.max((float)mScreenWidth/new_bmp.getWidth(),0.5f);
				        matrix.setScale(scale,scale);
						Bitmap showBitmap = Bitmap.createBitmap(new_bmp,0,0,new_bmp.getWidth(),new_bmp.getHeight(), matrix, true);
						// Bitmap.createBitmap can return its source when nothing changes, so each
						// intermediate bitmap is recycled only when it is not the one being
						// displayed.
						if (b != showBitmap) {
							b.recycle();
						}
						if (new_bmp != showBitmap) {
							new_bmp.recycle();
						}
						mPreBitmap = showBitmap;
						RelativeLayout.LayoutParams layoutParams
						=new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT
						);
						mFileThumb.setLayoutParams(layoutParams);
						mFileThumb.setImageBitmap(showBitmap);
					}
				} else {
					Log.i(TAG, "ACTION_GET_FILE_THUMB e=" + msg.arg1);
				}
				break;
			case 312://ACTION_GET_FILE_DETAIL
				if (msg.arg1 == 0) {
					// Success clears mbfirst and re-enables the more icon, which onActivityResult
					// disables before a refresh. Error 200000002 only shows a toast and never
					// opens the no-access dialog.
					mbfirst = false;
					onGetFileDetial((FileDetail) msg.obj);
					mMoreIV.setClickable(true);
				} else if(200000002 == msg.arg1){
					Toast.makeText(FileViewerActivity.this, "加载文件信息失败", Toast.LENGTH_SHORT).show();
				}else {
					if(mbfirst){
						createNoAccessDlg();
					}
					else {
						Util.log("FileViewerActivity", "ACTION_GET_FILE_DETAIL e=" + msg.arg1);
					}
				}
				break;
			case 602://发表评论
				Log.i(TAG,"arg1为"+msg.arg1);
				if (msg.arg1 == 0) {
					// A successful comment reloads the whole detail, which also refreshes the
					// comment rows and counts.
					loadfile(mDetail.mUserId, mDetail.mNodeId);
					mCommentEditText.setText("");
					Toast.makeText(FileViewerActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(FileViewerActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 305://ACTION_REMOVE_FILE
				
				if (msg.arg1 == 0) {
					Toast.makeText(FileViewerActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
					finishWithNodeid();
				} else {
					Toast.makeText(FileViewerActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
					Util.log("FileViewerActivity", "ACTION_REMOVE_FILE e=" + msg.arg1);
				}
				break;
            case 1200://获取点播信息
            	// The thumbnail is made clickable again and the buffering bar hidden whatever the
            	// result. Playback starts only when arg1 is 0 and mTransState is 4. Every other
            	// case falls through to the unknown-file viewer.
            	mFileThumb.setClickable(true);
            	mBufferingRL.setVisibility(View.GONE);
            	int result = msg.arg1;
            	if(result == 0){ 
            		VodInfo mVodInfo = (VodInfo) msg.obj;
	            	if (mVodInfo.mTransState == 4) {
	            		ArrayList<File> videos = new ArrayList<File>();
	            		if(mFiles != null){
							for (File f : mFiles) {
								if(FileHandler.getFileTypeByName(f.mName) == 1){
									videos.add(f);
								}
							}
	            		}
	            		VodController.startCloudVideoPlay(FileViewerActivity.this, FileDetail.createFileFromFileDetail(mDetail), REQUEST_CODE_VOD_PLAY, videos);
		            	break;
	            	}
            	}
            	UnknownFileViewerActivity.startUnknownFileView(FileViewerActivity.this, FileDetail.createFileFromFileDetail(mDetail));
            	break;
            case 1801://ACTION_GET_MORE_PROPER_SOFTWARE
            	// The software tips icon is shown only after a successful lookup and is hidden on
            	// failure.
            	if (msg.arg1 == 0) {
            		AdaptSoftwareInfo adaptSoftwareInfo = (AdaptSoftwareInfo) msg.obj;
            		if(adaptSoftwareInfo.mResourceId!=null && !adaptSoftwareInfo.mResourceId.equals("")){
            			mResourceId = adaptSoftwareInfo.mResourceId;
            		}
            		mSoftwareAdapterTips.setVisibility(View.VISIBLE);
            	}else{
            		mSoftwareAdapterTips.setVisibility(View.GONE);
					Util.log("FileViewerActivity", "ACTION_GET_MORE_PROPER_SOFTWARE e=" + msg.arg1);
					Util.log("FileViewerActivity", AdaptProtocol.getErrorMessage(msg.arg1));
            	}
            	break;
			}
		}
	};

	/**
	 * mAuth 0 picks a dialog from mViewStatus: 4 asks a question, 3 or 5 offers an application,
	 * and anything else means no access. mAuth 2 reopens the apply dialog, which then reports an
	 * application already sent. Any other mAuth value shows the file and starts the software
	 * lookup.
	 */
	private void onGetFileDetial(FileDetail detial) {
		mDetail = detial;
		if (mDetail.mAuth == 0) { 
			if(mDetail.mViewStatus == 4){
				FolderStyleBox folderStyleBox = new FolderStyleBox();
				folderStyleBox.mQuestion = mDetail.mQuestion;
				folderStyleBox.mUserId = userid;
				folderStyleBox.mNodeId = mDetail.mThemeNodeId;
				folderStyleBox.mAuth = mDetail.mAuth;

				FileQuestionDlg dlg = new FileQuestionDlg(this,folderStyleBox);
				try {
					dlg.show();
				} catch (Exception e) {
					Util.log("FileViewerActivity", "FileQuestionDlg exception");
				}
			}else if(mDetail.mViewStatus == 3 || mDetail.mViewStatus == 5){
				createApplyDlg();
			}else{
				createNoAccessDlg();
			}
		} else if (mDetail.mAuth == 2) {
			createApplyDlg();
		} else {
			mFeedBox.getMoreProperSoftware(mDetail.mGcid, mFeedboxCallback, null);
			update();
		}
	}

	/**
	 * The count comes from the server reply rather than a local increment, and mLikeStatus is
	 * updated so the next tap sends the opposite request.
	 */
	private void onLike(boolean like, int likecount) {
		if (like) {
			mDetail.mLikeStatus = 1;
			mTVLikeCount.setText(likecount + "次");
			mBtnlikeIV.setImageResource(R.drawable.like_after_selector);
		} else {
			mDetail.mLikeStatus = 0;
			mTVLikeCount.setText(likecount + "次");
			mBtnlikeIV.setImageResource(R.drawable.like_before_selector);
		}
	}

	private void onHomePage() 
	{
		MainTabJumper.jumpToHomePage(FileViewerActivity.this);
	}
	
	/**
	 * Returns RESULT_OK with the deleted file's node id, so the caller can drop that entry.
	 */
	private void finishWithNodeid(){
		Intent intent = new Intent();
		intent.putExtra(DATA_NODEID, mDetail.mNodeId);
		this.setResult(Activity.RESULT_OK, intent);
		
		this.finish();
	}
	
	/**
	 * Matches by file name, not node id, so with duplicate names the first one wins. A missing
	 * name gives -1, while a null list gives 0.
	 */
	private int getPicIndex(File file, ArrayList<File> lists){
		if(lists != null){
			List<String> nameList = new ArrayList<String>();
			for(File f : lists){
				nameList.add(f.mName);
			}
			return nameList.indexOf(file.mName);
		}
		return 0;
	}
	
	/**
	 * An inner class, so it reads and updates the activity's mDetail and calls its loadfile.
	 * mEditText and mCtx come from XLDialog.
	 */
	class FileQuestionDlg extends XLDialog
    {
        private Context mContext;
        private FolderStyleBox mFolder;
        private Button mBtnApply;
        private Handler mHandler;

        public FileQuestionDlg(Context context, FolderStyleBox folder)
        {
            super(context);
            mEditText.setVisibility(View.VISIBLE);
            setXLTitle("请回答问题，进入主题");
            setXLText((new StringBuilder("问题：")).append(folder.mQuestion).toString());
            mContext = context;
            mFolder = folder;
            mBtnApply = addXLButtom("回答问题", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which)
                {
                    // The button is disabled before the answer is checked, so a blank answer has
                    // to re-enable it and restore the label.
                    mBtnApply.setEnabled(false);
                    mBtnApply.setText("提交中...");
                    Util.hiddenInput(mContext, mEditText);
                    if (mEditText.getText().toString().equals(""))
                    {
                        mBtnApply.setEnabled(true);
                        Toast.makeText(mCtx, "请输入答案", Toast.LENGTH_SHORT).show();
                        mBtnApply.setText("回答问题");
                    } else
                    {
                        FolderInfoManager m = new FolderInfoManager();
                        m.applyQuestion(mFolder.mUserId, mFolder.mNodeId, mEditText.getText().toString(), new FolderInfoManager.Apply() {

                            public void onApply(int error)
                            {
                                // Only error 20108 is handled as a correct answer: the dialog
                                // closes, mAuth becomes 1 and the file reloads. Any other code
                                // shows its error message and lets the user try again.
                                if (error == 20108)
                                {
                                    dismiss();
                                    mDetail.mAuth = 1;
                                    if (mHandler != null)
                                    {
                                        Message msg = mHandler.obtainMessage(0);
                                        msg.sendToTarget();
                                    }
                                    loadfile(userid, nodeid);
                                    Toast.makeText(mCtx, "回答正确", Toast.LENGTH_SHORT).show();
                                } else
                                {
                                    mBtnApply.setEnabled(true);
                                    Toast.makeText(mCtx, FolderProtocol.getErrorMessage(error), Toast.LENGTH_SHORT).show();
                                    mBtnApply.setText("回答问题");
                                }
                            }

                        });
                    }
                }

            });
            addXLButtom("取消", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog)
                {
                    // Closing the dialog without having earned access (mAuth not 1) closes the
                    // whole page.
                    if (mDetail == null || mDetail.mAuth == 1)
                        return;
                    finish();
                }
            });
        }
    }
	
	/**
	 * Reached only from onClick after its check that mDetail is non-null. It writes a show flag
	 * plus the file's node and user ids. commit writes synchronously, so the values are stored
	 * before the page finishes.
	 */
	private void loginThenViewFile() {
		SharedPreferences preferences = getSharedPreferences(getString(R.string.show_fileviewer), MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(getString(R.string.is_show_fileviewer), true);
		editor.putString(getString(R.string.folderviewer_filedetail_folderNodeid), mDetail.mNodeId);
		editor.putString(getString(R.string.folderviewer_filedetail_folderUserid), mDetail.mUserId);
		editor.commit();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 65541 always marks this page RESULT_EDITED and reloads, whatever the result
		// code. 65542 and 65543 reload only on RESULT_OK. The more icon stays disabled until the
		// detail reply re-enables it.
		if(requestCode == 65541){
			setResult(RESULT_EDITED);
			mMoreIV.setClickable(false);
			refresh();
		}else if(requestCode == 65542){
			if(resultCode == Activity.RESULT_OK){
				mMoreIV.setClickable(false);
				refresh();
			}
		}else if(requestCode == 65543){
			if(resultCode == Activity.RESULT_OK){
				mMoreIV.setClickable(false);
				refresh();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
