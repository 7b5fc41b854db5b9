/*
 * Shows the contents of one user's cloud folder and lets the viewer browse into subfolders, follow
 * the folder, share it or upload into it. Two static launchers start the screen: one with a Folder
 * already in hand, and one that fetches the folder first and refuses to start when its access
 * check fails. onCreate repeats that check against a freshly fetched Folder, then refresh() asks
 * FeedBox for the file list and the owner's profile, and replies come back through the
 * mFeedboxCallback Handler. mCurPath is the shared navigation cursor read and rewritten by
 * loadFileList, backDir, goIntoDir, isInRootFolder and the upload results, while mbLoading lets
 * only one list request run at a time. Access denials open dialogs whose dismissal finishes the
 * activity unless mHaveAuth has been set.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.file.FileList;
import com.cyvolio.walkbox.protocol.folder.Folder;
import com.cyvolio.walkbox.protocol.folder.FolderProtocol;
import com.cyvolio.walkbox.protocol.folder.Return.Prop;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
import com.cyvolio.walkbox.protocol.user.UserProp;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.FolderInfoManager;
import com.cyvolio.walkbox.utils.FolderInfoManager.Apply;
import com.cyvolio.walkbox.utils.FolderInfoManager.GetFolder;
import com.cyvolio.walkbox.utils.FolderInfoManager.GetFolderProp;
import com.cyvolio.walkbox.utils.ImgTagObject;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.PopupUtil;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.UserInfoManager.GetUserIconListener;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;
import com.cyvolio.walkbox.view.EmptyView;
import com.cyvolio.walkbox.view.FileListView;
import com.cyvolio.walkbox.view.FileListView.OnFileItemClickListener;
import com.cyvolio.walkbox.view.PulldownListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Buttons are dispatched through onClick by view id and list rows through OnFileItemClicked, so
 * ids wired in initUI must have a matching case in onClick.
 */
public class FolderActivity extends Activity implements OnClickListener, OnFileItemClickListener {
	private static final String TAG = "FolderActivity";
	/**
	 * Extras key for the Parcelable Folder, both in the launching Intent and in every result
	 * Intent this activity sets.
	 */
	public static final String DATA_FOLDER = "DATA_FOLDER";
	/**
	 * Extras key for the starting cloud path, which onCreate uses for the first title and the
	 * first mCurPath.
	 */
	public static final String DATA_PATH="DATA_PATH";
	/**
	 * Result codes set for the caller: edited after an edit refetch, removed after folder removal,
	 * follow state changed after a follow toggle.
	 */
	public static final int RESULT_EDITED = 100;
	public static final int RESULT_REMOVED=101;
	public static final int RESULT_FOLLOWSTATECHANGED=102;
	
	private FileListView mlistview;
	private TextView mTitle;
	private View mBtnUpload;
	private View mBtnMore;
	private PopupWindow mUploadPop;
	private PopupWindow mMorePop;
	
	private FeedBox mFeedBox;
	private View mUserItemView;
	/**
	 * Footer row attached while the latest list reply has mIsNodesFilted set.
	 */
	private View mNodesFiltedView;
	private TextView mUserName; //用户名
	private ImageView mUserIco; //头像
	private TextView mUserInfo; //用户信息
	private ImageView mbtnFollow; //关注按钮
	/**
	 * Track whether the header and footer are currently attached, so each is added or removed at
	 * most once per change.
	 */
	private boolean mbAddUserItemView;
	private boolean mbAddNodesFiltedView;
	
	/**
	 * True while a folder fetch or list request is outstanding; loadFileList ignores calls while
	 * it is set.
	 */
	private boolean mbLoading=false;
	/**
	 * Id returned by the latest getFileList call; the handler drops list replies whose arg2
	 * differs.
	 */
	private int mListTaskId;
	private UserInfoManager mUserInfoManager=new UserInfoManager();
	
	private Folder mFolder;
	/**
	 * Kept in the "/root/sub/" form with a trailing slash, because goIntoDir appends "name/"
	 * directly to it.
	 */
	private String mCurPath;
	
	private XLDialog mApplyDlg=null;
	private Button mAplybtn=null;
	private XLDialog  mNoAccessDlg=null;
	private XLDialog  mHaveApplyDlg=null;
	/**
	 * Set once an apply or a question answer succeeds, so dialog dismiss listeners keep the
	 * activity open.
	 */
	private boolean mHaveAuth=false;
	
	private boolean mIsSelf;
	//static 
	private static boolean sIsStarting=false;

	/**
	 * Starts with no access check of its own (onCreate's refetch does it) and passes the bare node
	 * name as the path, so isInRootFolder treats it as root. Uses request code 65540 so the caller
	 * can receive the result codes above.
	 */
	public static void startFolderActivity(Activity ctx,Folder folder){
		Intent i =new Intent();
		Bundle b=new Bundle();
		b.putParcelable(FolderActivity.DATA_FOLDER, folder);
		b.putString(DATA_PATH, folder.mNodeName);
		i.putExtras(b);
		i.setClass(ctx, FolderActivity.class);
		ctx.startActivityForResult(i, 65540);	
	}
	
	/**
	 * Fetches the folder before launching; a fetch error does nothing visible and starts nothing.
	 */
	public static void startFolderActivity(final Activity ctx,String folderNodeid,String folderUserid,final String path){
		if(!sIsStarting){
			sIsStarting=true;
			FolderInfoManager fim=new FolderInfoManager();
			fim.getFolder(folderUserid, folderNodeid, new GetFolder() {

				public void onGetFolder(int error, Folder folder) {
					Util.log(TAG, ""+error+" "+folder);
					// Cleared before the error check so a failed fetch does not block later
					// launches.
					sIsStarting=false;
					if(error==0){
						Util.log(TAG, "mFollowingStatus "+folder.mViewerFollowStatus+" mViewStatus="+folder.mDirStatus);

						// Entry is refused only when the viewer is not the owner, mDirStatus is 2,
						// and the follow status is none of 22, 21 or 1; the toast replaces the
						// launch.
						if(!folder.mUserId.equals(UserInfoManager.getUserID(ctx)) && folder.mDirStatus==2 &&
								folder.mViewerFollowStatus!=22 &&
								folder.mViewerFollowStatus!=21 &&
								folder.mViewerFollowStatus!=1){
							Toast.makeText(ctx, "无权访问", Toast.LENGTH_SHORT).show();
							return;
						}
						
						Intent i =new Intent();
						Bundle b=new Bundle();
						b.putParcelable(DATA_FOLDER, folder);
						b.putString(DATA_PATH, path);
						i.putExtras(b);
						i.setClass(ctx, FolderActivity.class);
						// Started with startActivity, so the result codes set by this screen do
						// not reach ctx on this path.
						ctx.startActivity(i);		
					}
				}
			});
		}
	}
	
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mPicturePath survives recreation here because a camera result may arrive in a new
		// instance of the activity.
		if (savedInstanceState != null) {
			mPicturePath = savedInstanceState.getString("picturePath");
		}
		
		mFeedBox =FeedBox.getInstance();
		
		Intent intent =getIntent();
		
		Bundle bundle =intent.getExtras();
		// The Intent must carry a Folder under DATA_FOLDER; it is used right away without a null
		// check.
		mFolder=(Folder) bundle.getParcelable(FolderActivity.DATA_FOLDER);
		String cloudpath =bundle.getString(DATA_PATH);
		mCurPath=cloudpath;
		// Decided before initUI, whose button layout depends on it.
		if(mFolder.mUserId.equals(UserInfoManager.getUserID(this))){
			mIsSelf=true;
		}else{
			mIsSelf=false;
		}
		
		initUI();
		setTitle(cloudpath);
		// Held true during the refetch so a pull-to-refresh in that window issues no list request
		// for the unconfirmed path.
		mbLoading=true;
		ReportProtocol.reportFolderDetail(mFolder.mUserId, mFolder.mNodeId);

		FolderInfoManager fim=new FolderInfoManager();
		fim.getFolder(mFolder.mUserId, mFolder.mNodeId, new GetFolder() {
			
			public void onGetFolder(int error, Folder newfolder) {
				if(error==0){
					// Same access rule as the fetching launcher, but a failure here closes the
					// already open screen.
					if(!newfolder.mUserId.equals(UserInfoManager.getUserID(FolderActivity.this)) && 
							newfolder.mDirStatus==2 &&
							newfolder.mViewerFollowStatus!=22 &&
							newfolder.mViewerFollowStatus!=21 &&
							newfolder.mViewerFollowStatus!=1){

						Toast.makeText(FolderActivity.this, "无权访问", Toast.LENGTH_SHORT).show();
						FolderActivity.this.finish();
						return;
					}
					
					mFolder=newfolder;
					// Resets to the root form, e.g. node name "Photos" gives "/Photos/".
					mCurPath="/"+newfolder.mNodeName+"/";
					// Must be cleared before refresh(), otherwise loadFileList would ignore the
					// request.
					mbLoading=false;
					refresh();
				}else{
					// On fetch failure only the failure empty view is shown and the pull spinner
					// stopped; no list is loaded.
					mlistview.setEmptyView(EmptyView.STATUS_FAILD,null);
					mbLoading=false;
					mlistview.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Runs once from onCreate with the Folder from the Intent, so button visibility follows that
	 * copy rather than the refetched one.
	 */
	private void initUI(){
		this.setContentView(R.layout.act_folder);
		
		mlistview=(FileListView) findViewById(R.id.fo_list);
		mTitle=(TextView) findViewById(R.id.fo_title_text);
		
		View btn =findViewById(R.id.fo_btnback);
		btn.setOnClickListener(this);
		
		btn =findViewById(R.id.fo_btncomment);
		btn.setOnClickListener(this);
		
		btn =findViewById(R.id.fo_btnfollower);
		btn.setOnClickListener(this);		

		btn =findViewById(R.id.fo_btnhomepage);
		btn.setOnClickListener(this);

		// Returns false so the touch still reaches the title's other handlers; each press is
		// forwarded for the list's double-tap-to-top check.
		findViewById(R.id.fo_title).setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					mlistview.doubleclickToGoTop();
				}
				return false;
			}
		});
		
		View btnshare =findViewById(R.id.fo_btnshare);

		
		mBtnUpload =findViewById(R.id.fo_btnupload);
		mBtnMore =findViewById(R.id.fo_btnmore);
		
		//nodesfiltedItem
		mNodesFiltedView=LayoutInflater.from(this).inflate(R.layout.item_nodefilted, null);
		//userinfoitem
		mUserItemView =LayoutInflater.from(this).inflate(R.layout.item_folderuser, null);
		mUserInfo=(TextView) mUserItemView.findViewById(R.id.fui_userinfo);
		mbtnFollow =(ImageView) mUserItemView.findViewById(R.id.fui_btnfollow);
		mUserName =(TextView) mUserItemView.findViewById(R.id.fui_username);
		mUserIco=(ImageView) mUserItemView.findViewById(R.id.fui_usericon);
		View btnedit=mUserItemView.findViewById(R.id.fui_btneditfolder);
		
		mUserInfo.setText(R.string.fui_userinfo);

		
		// Owner or follow status 22 or 21 hides the follow button. With 21 the screen is
		// read-only: edit, upload and more are hidden and share shows only when mDirStatus is not
		// 2. Otherwise upload and more work and edit shows unless the status is 22.
		if(mIsSelf || 
				mFolder.mViewerFollowStatus==22 || 
				mFolder.mViewerFollowStatus==21){
			mbtnFollow.setVisibility(View.INVISIBLE);
			if(mFolder.mViewerFollowStatus==21){
				mUserInfo.setText(R.string.fui_userinfo_shouyaoliulan);
				btnedit.setVisibility(View.GONE);
				mBtnUpload.setVisibility(View.GONE);
				mBtnMore.setVisibility(View.GONE);
				if(mFolder.mDirStatus==2){
					btnshare.setVisibility(View.GONE);
				}else{
					btnshare.setOnClickListener(this);		
				}
			}else{
				if(mFolder.mViewerFollowStatus==22){
					btnedit.setVisibility(View.GONE);
				}else{
					btnedit.setVisibility(View.VISIBLE);
					btnedit.setOnClickListener(this);		
				}
				mBtnUpload.setOnClickListener(this);
				mBtnMore.setOnClickListener(this);
				this.initMyPop();
				btnshare.setVisibility(View.GONE);
			}
		}else{
			// Other viewers get a follow button whose image shows remove for status 11 and add for
			// 0; other values keep the layout's image, and follow() ignores them.
			mbtnFollow.setVisibility(View.VISIBLE);
			mbtnFollow.setOnClickListener(this);
			if(mFolder.mViewerFollowStatus==11){
				mbtnFollow.setImageResource(R.drawable.fb_follow_remove_selector);
			}else if(mFolder.mViewerFollowStatus==0){
				mbtnFollow.setImageResource(R.drawable.fb_follow_add_selector);
			}
			mBtnUpload.setVisibility(View.GONE);
			mBtnMore.setVisibility(View.GONE);
			if(mFolder.mDirStatus==2){
				btnshare.setVisibility(View.GONE);
			}else{
				btnshare.setOnClickListener(this);
				btnshare.setOnClickListener(this);			
			}
		}
		
		// The owner's own name is known locally; for others the name stays blank until the
		// user-prop reply reaches onGetUserProp, and tapping name or icon opens the owner's
		// homepage.
		if(mIsSelf){
			mUserName.setText(mFeedBox.getCurUser().mNickName);
		}else{
			mUserIco.setOnClickListener(this);
			mUserName.setOnClickListener(this);
			mUserName.setText("");
		}
    	
		
		this.mbAddUserItemView=false;
		this.mbAddNodesFiltedView=false;
		// The user header belongs only at the root; backDir and goIntoDir keep it in step with
		// navigation.
		if(isInRootFolder()){
			mlistview.addHeadItem(mUserItemView);
			mbAddUserItemView=true;
		}
		
		mlistview.setOnFileItemClickListener(this); 
		
		mlistview.setOnPullToRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				refresh();
			}
		});
	}
	
	/**
	 * Sets the name at once, then loads the icon asynchronously and applies it only when the icon
	 * request reports error 0.
	 */
	private void onGetUserProp(UserProp userProp){
		mUserName.setText(userProp.mNickName);
		mUserInfoManager.getUserIcon(userProp.mUserId, userProp.mUserName, new GetUserIconListener() {
			public void onGetUserIcon(int error, String path) {
				if(error==0){
					ImgTagObject.setImageViewBmp(mUserIco, path);
				}
			}
		});
	}
	
	/**
	 * Reloads the list at mCurPath (subject to the mbLoading gate) and always re-requests the
	 * owner profile; with no path it just ends the pull spinner.
	 */
	public void refresh(){
		if(mCurPath!=null){
			this.loadFileList(mCurPath);
		}else{
			mlistview.onRefreshComplete();
		}
		mFeedBox.getUserProp(mFolder.mUserId, mFeedboxCallback, null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Closes this screen while MainTabJumper reports a jump in progress, so the stack unwinds
		// toward the main tabs.
		if(MainTabJumper.isJumping(this)){
			finish();
		}		
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		// Stops the list view's pending work before the activity is torn down.
		mlistview.cancel();
		super.onDestroy();
	}


	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fo_btnback:
			backDir();
			break;
		case R.id.fo_btnhomepage:
			MainTabJumper.jumpToHomePage(this);
			break;
		case R.id.fo_btnupload:
			onUpload();
			break;
		case R.id.fo_btnfollower:
			// Passes the displayed name, which is still blank for another user's folder until the
			// profile reply arrives.
			FolderFollowerActivity.startActivity(this, mFolder.mUserId, mFolder.mNodeId,mUserName.getText().toString());
			break;
		case R.id.fo_btncomment:
			CommentActivity.startComment(this, mFolder.mUserId, mFolder.mNodeId,"留言板");
			break;
		case R.id.fo_btnmore:
			onMore();
			break;
		case R.id.fo_btnshare:
			this.onShare();
			break;
		case R.id.fui_usericon:
		case R.id.fui_username:
			UserHomePageActivity.startActivity(this, mFolder.mUserId);
			break;
		case R.id.fui_btnfollow:
			this.follow();
			break;
		case R.id.fui_btneditfolder:
			editfolder();
			break;
		default:
			break;
		}		
	}
	/**
	 * Keeps the last path segment: "/Photos/2012/" loses its trailing slash to become
	 * "/Photos/2012", then "2012"; a bare "Photos" stays as is.
	 */
	private void setTitle(String folderpath){
		String title = folderpath;
		
		if(folderpath.endsWith("/")){
			title=folderpath.substring(0, folderpath.length()-1);
		}
		if(title.lastIndexOf('/')!=-1){
			title=title.substring(title.lastIndexOf('/')+1);
		}
		
		mTitle.setText(title);
	}

	/**
	 * Updates mCurPath and the title before sending the request and records its id so older
	 * replies are discarded.
	 */
	private void loadFileList(String folderpath){
		if(!mbLoading){
			mbLoading=true;
			mCurPath=folderpath;
			
			setTitle(folderpath);
			mListTaskId=mFeedBox.getFileList(mFolder.mUserId, folderpath, mFeedboxCallback, null);
		}
	}
	
	/**
	 * Created as a field, so it binds to the main thread's looper and every reply is handled on
	 * the UI thread.
	 */
	private Handler mFeedboxCallback=new Handler(){
		public void handleMessage(Message msg){	
			switch(msg.what){
			case 300: // file list
				// Only the reply to the latest list request is applied.
				if(msg.arg2!=mListTaskId){
					break;
				}
				// arg1 of 0 means success; the empty view then depends on depth and ownership, and
				// only the owner's root offers the upload popup from it.
				if(msg.arg1==0){
					if(!isInRootFolder()){
						mlistview.setEmptyView(EmptyView.STATUS_FOLDER_IN, null);
					}else{
						if(mIsSelf){
							mlistview.setEmptyView(EmptyView.STATUS_FOLDER_MY, new OnClickListener() {
								public void onClick(View v) {
									onUpload();
								}
							});
						}else{
							mlistview.setEmptyView(EmptyView.STATUS_FOLDER_THEIRS, null);
						}
					}
					onGetFileList((FileList)msg.obj);
				}else{
					mlistview.setEmptyView(EmptyView.STATUS_FAILD, null);
					// Toasts only when rows are already shown; with an empty list the failure
					// empty view says enough.
					if(mlistview.mList.size()!=0){
						Toast.makeText(FolderActivity.this, ErrorString.getError(ErrorString.ACT_FOLDER_REFRESH), Toast.LENGTH_SHORT).show();
					}
					Util.log(TAG, "ACTION_GET_FILE_LIST e="+msg.arg1);
				}
				// Both outcomes end the pull spinner and release the loading gate for the next
				// request.
				mlistview.onRefreshComplete();
				mbLoading=false;
				break;
			case 503: // remove folder follower
				if(msg.arg1==0){
					FolderActivity.this.onRemoveFolderFollower((Integer)msg.obj);
					Toast.makeText(FolderActivity.this, "取消关注成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(FolderActivity.this, "取消关注失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 502: // add folder follower
				if(msg.arg1==0){
					FolderActivity.this.onAddFolderFollower((Integer)msg.obj);
					Toast.makeText(FolderActivity.this, "关注成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(FolderActivity.this, "关注失败", Toast.LENGTH_SHORT).show();
				}
				
				break;
			case 2: // user prop
				if(msg.arg1==0){
					onGetUserProp((UserProp)msg.obj);
				}
				break;
			}
		}	
	};
	
	/**
	 * Branches on mAuth: 0 opens a denial dialog chosen by mStatus (4 question, 3 or 5 apply,
	 * anything else no-access), 2 opens the already-applied notice, and any other value shows the
	 * files.
	 */
	private void onGetFileList(FileList list){
		Util.log(TAG, "onGetFileList "+list.mFileList.size());
		if(list.mAuth==0){//非法访问
			mHaveAuth=false;
			if(list.mStatus==4){
				FileQuestionDlg dlg=new FileQuestionDlg(this);
				dlg.show();
			}else if(list.mStatus==3 || list.mStatus==5){
				createApplyDlg();
			}else{
				createNoAccessDlg();
				
			}
		}else if(list.mAuth==2){
			mHaveAuth=false;
			//已申请
			mHaveApplyDlg=new XLDialog(this);
			mHaveApplyDlg.setXLTitle("该主题需要申请才能访问");
			mHaveApplyDlg.setXLText("已提交申请");
			mHaveApplyDlg.addXLButtom("关闭",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						mHaveApplyDlg.dismiss();
					}
			});
			mHaveApplyDlg.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					mHaveApplyDlg=null;
					FolderActivity.this.finish();
				}
			});
			mHaveApplyDlg.show();
		}else{
			List<File> filelist=new ArrayList<File>();
			// Keeps only files with mStatus 0 and copies the folder's ids, follow status and dir
			// status into each one, so each row carries its folder's data.
			for(File file : list.mFileList){
				if(file.mStatus==0){
					file.mFolderUserId=mFolder.mUserId;
					file.mFolderNodeId=mFolder.mNodeId;
					file.mFolderFollowStatus=mFolder.mViewerFollowStatus;
					file.mFolderStatus=mFolder.mDirStatus;
					filelist.add(file);
				}
			}
			// Attaches or removes the footer to match the reply, with the flag preventing a second
			// add or remove.
			if(list.mIsNodesFilted!=0){
				if(!mbAddNodesFiltedView){
					mlistview.addFootItem(mNodesFiltedView);
					mbAddNodesFiltedView=true;
				}				
			}else{
				if(mbAddNodesFiltedView){
					mlistview.removeFootItem(mNodesFiltedView);
					mbAddNodesFiltedView=false;
				}						
			}
			mlistview.update(filelist);
		}
	}
	private void createNoAccessDlg(){
		// A new dialog is built only when none is showing, so repeated denied replies do not stack
		// dialogs.
		if(mNoAccessDlg==null || !mNoAccessDlg.isShowing()){
			mNoAccessDlg=new XLDialog(this);
			mNoAccessDlg.setXLTitle("提示");
			mNoAccessDlg.setXLText("文件访问权限已经变为私有或已被删除，您可以查看其他文件。");
			mNoAccessDlg.addXLButtom("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					mNoAccessDlg.dismiss();
				}
			});
			mNoAccessDlg.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					mNoAccessDlg=null;
					// Closing the dialog leaves the folder unless access was granted in the
					// meantime.
					if(!mHaveAuth){
						FolderActivity.this.finish();
					}
				}
			});

			mNoAccessDlg.show();
		}
	}
	private void createApplyDlg(){
		if(mApplyDlg==null || !mApplyDlg.isShowing()){
			mApplyDlg =new XLDialog(this);
			mApplyDlg.setXLTitle("该主题需要申请才能访问");
			mApplyDlg.setXLText("");
			// The returned Button is kept so the apply callback can change its text and enabled
			// state.
			mAplybtn=mApplyDlg.addXLButtom("申请访问", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// Disabled while the request runs so the apply cannot be submitted twice.
					mAplybtn.setEnabled(false);
					mAplybtn.setText("正在提交...");
					FolderInfoManager m=new FolderInfoManager();
					m.apply(mFolder.mUserId, mFolder.mNodeId, new Apply() {
						public void onApply(int error) {
							// Error 0 shows the applied text and hides the button; 20108 is
							// handled like a granted request with a toast, dismissal and mHaveAuth
							// set; any other code shows FolderProtocol's message and re-enables
							// the button.
							if(error==0){
								mApplyDlg.setXLText("已提交申请");
								mAplybtn.setVisibility(View.GONE);
							}else if(error==20108){
								Toast.makeText(FolderActivity.this, "申请通过",Toast.LENGTH_SHORT).show();
								mApplyDlg.dismiss();
								mHaveAuth=true;
							}else{
								Toast.makeText(FolderActivity.this, FolderProtocol.getErrorMessage(error), Toast.LENGTH_SHORT).show();	
								mAplybtn.setEnabled(true);
								mAplybtn.setText("申请访问");
							}
						}
					});			
				}
			});
			mAplybtn.setEnabled(true);
			mApplyDlg.addXLButtom("关闭",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						mApplyDlg.dismiss();
					}
			});
			
			mApplyDlg.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					mApplyDlg=null;
					if(!mHaveAuth){
						FolderActivity.this.finish();
					}
				}
			});
			mApplyDlg.show();
		}
	}
	/**
	 * Strips one trailing and one leading slash and compares with the node name: "/Photos/" gives
	 * "Photos" and is root, "/Photos/2012/" gives "Photos/2012" and is not. mCurPath must be
	 * non-null and not "" or "/", since charAt(0) is read after stripping.
	 */
	private boolean isInRootFolder(){
		boolean isRoot =true;
		String path=mCurPath;
		if(path.endsWith("/")){
			path=path.substring(0, path.length()-1);
		}
		if(path.charAt(0)=='/'){
			path=path.substring(1);
		}
		if(!mFolder.mNodeName.equals(path)){
			isRoot=false;
		}
		return isRoot;
	}
	
	/**
	 * Moves up one level through FileHandler.getParentPath and finishes when that returns null. It
	 * restores the header on reaching root, clears rows and footer, and forces mbLoading false so
	 * the new request goes out; a reply still pending is then dropped because mListTaskId changes.
	 */
	private void backDir(){
		String parentPath=FileHandler.getParentPath(mCurPath);
		
		if(parentPath!=null){
			mCurPath=parentPath;
			
			if(isInRootFolder()&& !mbAddUserItemView){
				mbAddUserItemView=true;
				mlistview.addHeadItem(mUserItemView);				
			}
			
			mlistview.clear();
			if(mbAddNodesFiltedView){
				mbAddNodesFiltedView=false;
				mlistview.removeFootItem(mNodesFiltedView);
			}
			mbLoading=false;
			loadFileList(mCurPath);
		}else{
			finish();
			Util.log(TAG, "backDir parentPath == null");
		}	
	}
	
	/**
	 * Removes the header and footer and clears rows before loading the child path, e.g. "/Photos/"
	 * with "2012" gives "/Photos/2012/".
	 */
	private void goIntoDir(File file){
		if(mbAddUserItemView){
			mbAddUserItemView=false;
			mlistview.removeHeadItem(mUserItemView);
		}
		
		mlistview.clear();
		if(mbAddNodesFiltedView){
			mbAddNodesFiltedView=false;
			mlistview.removeFootItem(mNodesFiltedView);
		}
		loadFileList(mCurPath+file.mName+"/");
	}
	

	//FileItemClickListener
	public void OnFileItemClicked(File file) {
		// Directories navigate in place; files open the viewer with a FileList wrapping the same
		// list object mlistview holds.
		if(file!=null){
			if(file.mIsDir){
				goIntoDir(file);
			}else{
				FileList list=new FileList();
				list.mFileList=mlistview.mList;
				FileViewerActivity.startActivity(this, file.mUserId, file.mNodeId, list);
			}
		}
	}
	
	/**
	 * Acts only for status 11 (unfollow) or 0 (follow); the reply returns to the handler as
	 * message 503 or 502.
	 */
	private void follow(){
		if(mFolder.mViewerFollowStatus==11){
			mFeedBox.removeFolderFollower(mFolder.mUserId, mFolder.mNodeId, mFeedboxCallback, null);
		}else if(mFolder.mViewerFollowStatus==0){
			mFeedBox.addFolderFollower(mFolder.mUserId, mFolder.mNodeId, mFeedboxCallback, null);
		}
	}
	
	/**
	 * Sets status 11, publishes the updated Folder as RESULT_FOLLOWSTATECHANGED and switches the
	 * button to its remove image; rtn is only logged.
	 */
	public void onAddFolderFollower(int rtn){ //关注
		Util.log(TAG, "onAddFolderFollower rtn="+rtn);
		mFolder.mViewerFollowStatus=11;
		Intent intent =new Intent();
		intent.putExtra(DATA_FOLDER, mFolder);
		
		setResult(RESULT_FOLLOWSTATECHANGED, intent);
		mbtnFollow.setImageResource(R.drawable.fb_follow_remove_selector);
	}
	
	//取消关注
	public void onRemoveFolderFollower(int rtn){
		// Mirrors the follow case with status 0 and the add image.
		Util.log(TAG, "onRemoveFolderFollower rtn="+rtn);
		mFolder.mViewerFollowStatus=0;
		Intent intent =new Intent();
		intent.putExtra(DATA_FOLDER, mFolder);		
		setResult(RESULT_FOLLOWSTATECHANGED, intent);
		mbtnFollow.setImageResource(R.drawable.fb_follow_add_selector);
	}

	

	private void editfolder() {
		NewFolderActivity.startEditFolderActivity(this, mFolder);
	}

	private void onShare(){
		// Sharing passes 0 to MailActivity and inviting passes 1, each with the current Folder.
		MailActivity.StartMail(this,0,mFolder);
		
	}

	private void onInvite(){
		MailActivity.StartMail(this,1,mFolder);
	}
	
	
	
	/**
	 * Order matters: the three listeners line up with the capture, pick-photo and upload-file
	 * labels built in initMyPop.
	 */
	private OnClickListener[] initUploadOnClickListeners() {
		OnClickListener[] listeners = new OnClickListener[3];

		// 拍照
		OnClickListener captureListener = new OnClickListener() {

			public void onClick(View v) {
				mUploadPop.dismiss();

				// The camera writes to the output Uri, so the file's path is built here from a
				// timestamp and remembered in mPicturePath instead of being read from the result.
				String pictureName = Util
						.getNowDateString("yyyyMMddHHmmss");
				FileManager fileManager = new FileManager();
				String localPath = fileManager.getCameraTempFilePath();
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("output", Uri.fromFile(new java.io.File(
						localPath, pictureName + ".jpg")));
				mPicturePath = localPath + '/' + pictureName + ".jpg";
				startActivityForResult(intent, REQUEST_CAMERA);
			}
		};

		// 从手机相册选择图片
		OnClickListener pickphoto = new OnClickListener() {

			public void onClick(View v) {
				mUploadPop.dismiss();

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_PICK);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent, REQUEST_PHOTOPICK);
			}
		};

		// 从文件管理器上传文件
		OnClickListener uploadFileListener = new OnClickListener() {
			
			public void onClick(View v) {
				mUploadPop.dismiss();

				Intent intent = new Intent();
				intent.setClass(FolderActivity.this, FileExplorerActivity.class);
				startActivityForResult(intent, REQUEST_LOCALFILE);
			}
		};

		listeners[0] = captureListener;
		listeners[1] = pickphoto;
		listeners[2] = uploadFileListener;

		return listeners;
	}
	
	/**
	 * Builds both popups from the current Folder; it runs again after an edit refetch so the
	 * entries follow the new state.
	 */
	private void initMyPop(){
		mUploadPop = PopupUtil.getInstance()
				.createMyPopup(
						this,
						new String[] { getString(R.string.ma_tabhost_capture),
								getString(R.string.ma_tabhost_pickphoto),
								getString(R.string.ma_tabhost_uploadfile) },
						initUploadOnClickListeners());
		
		List<String> btnNames=new ArrayList<String>();	
		List<OnClickListener> listeners=new ArrayList<OnClickListener>();
		
		// The more popup gets share when mDirStatus is not 2 and invite for the owner or status
		// 22, so it can end up with no entries.
		if(mFolder.mDirStatus!=2){
			btnNames.add(getString(R.string.fo_pop_btnshare));
			listeners.add(new OnClickListener() {
				
				public void onClick(View v) {
					mMorePop.dismiss();
					FolderActivity.this.onShare();
				}
			});
		}
		
		if(mIsSelf ||  mFolder.mViewerFollowStatus==22){
			btnNames.add(getString(R.string.fo_pop_btninvite));
			listeners.add(new OnClickListener() {
				
				public void onClick(View v) {
					mMorePop.dismiss();
					FolderActivity.this.onInvite();
				}
			});
		}
		
		// Arrays are sized to the lists so toArray fills them in place.
		String[] names = new String[btnNames.size()];
		OnClickListener[] ls= new OnClickListener[listeners.size()];
		mMorePop = PopupUtil.getInstance()
				.createMyPopup(this,										
						btnNames.toArray(names),
						listeners.toArray(ls));
		
		
	}

	
	/**
	 * Shows the popup anchored below the button, offset by the button's height.
	 */
	private void onUpload(){
		PopupUtil.getInstance().showMyPopup(mUploadPop, mBtnUpload,
				Gravity.BOTTOM, 0, mBtnUpload.getHeight());
	}
	private void onMore(){
		PopupUtil.getInstance().showMyPopup(mMorePop, mBtnMore,
				Gravity.BOTTOM, 0, mBtnMore.getHeight());
	}
	
	/**
	 * Back key down goes up a directory or closes at the top, and only the key-up reaches the
	 * default handling; the search key is swallowed and reported handled.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		switch(event.getKeyCode()){
		case KeyEvent.KEYCODE_BACK:
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				backDir();
			}else{
				handled = super.dispatchKeyEvent(event);
			}
			break;
		case KeyEvent.KEYCODE_SEARCH:
			// 屏蔽搜索键
			break;
		default:
			handled = super.dispatchKeyEvent(event);
			break;
		}
		return handled;
	}

	/**
	 * Request codes for the three upload pickers and for SaveActivity after a local file pick.
	 */
	private static final int REQUEST_CAMERA = 0;
	private static final int REQUEST_LOCALFILE=1;
	private static final int REQUEST_PHOTOPICK = 2;
	private static final int REQUEST_SAVEACTIVITY=3;
	private String mPicturePath;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key onCreate reads back.
		outState.putString("picturePath", mPicturePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Each upload result records the target path with a leading slash added ("Photos" becomes
		// "/Photos"), plus owner and node ids, in "save_cloud_path" under keys prefixed by the
		// current user's id, then opens SaveActivity with filePath and isUpload.
		case REQUEST_CAMERA:
			if (Activity.RESULT_OK == resultCode) {
				String folderPath=mCurPath;
				if (!folderPath.startsWith("/")){
					folderPath="/"+folderPath;
				}

				SharedPreferences sp = FolderActivity.this.getSharedPreferences("save_cloud_path", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(mFeedBox.getCurUser().mUserID+"_cloud_path", folderPath);
				editor.putString(mFeedBox.getCurUser().mUserID+"_user_id",mFolder.mUserId);
				editor.putString(mFeedBox.getCurUser().mUserID+"_node_id",mFolder.mNodeId);
				editor.commit();
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("filePath", mPicturePath);
				bundle.putBoolean("isUpload", true);
				intent.putExtras(bundle);
				intent.setClass(FolderActivity.this, SaveActivity.class);
				FolderActivity.this.startActivity(intent);
			}
			break;
		
		case REQUEST_LOCALFILE:
			if(Activity.RESULT_OK==resultCode){
				String folderPath=mCurPath;
				if (!folderPath.startsWith("/")){
					folderPath="/"+folderPath;
				}

				SharedPreferences sp = FolderActivity.this.getSharedPreferences("save_cloud_path", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(mFeedBox.getCurUser().mUserID+"_cloud_path", folderPath);
				editor.putString(mFeedBox.getCurUser().mUserID+"_user_id",mFolder.mUserId);
				editor.putString(mFeedBox.getCurUser().mUserID+"_node_id",mFolder.mNodeId);
				editor.commit();
				if(data!=null){
					// FileExplorerActivity's chosen file arrives under "Path"; SaveActivity is
					// started for a result so REQUEST_SAVEACTIVITY reloads the list afterwards.
					String path = data.getStringExtra("Path");
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("filePath", path);
					bundle.putBoolean("isUpload", true);
					intent.putExtras(bundle);
					intent.setClass(FolderActivity.this, SaveActivity.class);
					FolderActivity.this.startActivityForResult(intent, REQUEST_SAVEACTIVITY);
				}else{
					return;
				}
			}
			break;

		case REQUEST_PHOTOPICK:
			if (resultCode == Activity.RESULT_OK) {
			String folderPath=mCurPath;
			if (!folderPath.startsWith("/")){
				folderPath="/"+folderPath;
			}
			SharedPreferences sp = FolderActivity.this.getSharedPreferences("save_cloud_path", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(mFeedBox.getCurUser().mUserID+"_cloud_path", folderPath);
			editor.putString(mFeedBox.getCurUser().mUserID+"_user_id",mFolder.mUserId);
			editor.putString(mFeedBox.getCurUser().mUserID+"_node_id",mFolder.mNodeId);
			editor.commit();
			
				// Resolves the picked content Uri to a file path through the DATA column; on
				// success the inner break leaves the switch, otherwise the method returns.
				Uri uri = data.getData();
				Cursor c = getContentResolver().query(uri, null, null,
						null, null);
				if (c != null) {
					c.moveToFirst();
					int index = c
							.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
					String src = c.getString(index);
					c.close();
					if (src != null) {
						// 成功选取图片
						Util.log(TAG, "REQUEST_PHOTOPICK + RESULT_OK"
								+ src);
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("filePath", src);
						bundle.putBoolean("isUpload", true);
						intent.putExtras(bundle);
						intent.setClass(FolderActivity.this, SaveActivity.class);
						FolderActivity.this.startActivity(intent);
						break;
					}
				}
				return;
			}
			break;

			
		case REQUEST_SAVEACTIVITY:
			// Reloads the current folder whatever result SaveActivity gave, subject to the
			// mbLoading gate.
			loadFileList(mCurPath);
			break;
		case 65539: // file viewer
			// RESULT_OK carries DATA_NODEID; the matching file is removed from a copy, and the
			// loop breaks right after removing so it never iterates a modified list.
			if(resultCode==Activity.RESULT_OK){
				String nodeid=data.getStringExtra("DATA_NODEID");
				List<File> list=new ArrayList<File>();
				list.addAll(mlistview.mList);
				for(File f : list){
					if(f.mNodeId.equals(nodeid)){
						list.remove(f);
						mlistview.update(list);
						break;
					}
				}
			}
			else if(resultCode==FileViewerActivity.RESULT_EDITED){
				refresh();
			}

			break;

			// 编辑文件夹
		case 65537:
			// Removal hands RESULT_REMOVED with the Folder to the caller and closes; an edit
			// refetches the Folder, publishes RESULT_EDITED, and resets the title, mCurPath and
			// popups to the new root name.
			if(resultCode==NewFolderActivity.RESULT_REMOVEFOLDER_OK){
				Intent intent=new Intent();
				intent.putExtra(DATA_FOLDER, mFolder);
				setResult(RESULT_REMOVED, intent);
				finish();
			}else if(resultCode==NewFolderActivity.RESULT_EDITFOLDER_OK){
				FolderInfoManager fim=new FolderInfoManager();
				fim.getFolder(mFolder.mUserId, mFolder.mNodeId, new GetFolder() {
					
					public void onGetFolder(int error, Folder folder) {
						if(error==0){
							mFolder=folder;
							Intent intent=new Intent();
							intent.putExtra(DATA_FOLDER, mFolder);
							setResult(RESULT_EDITED, intent);
							setTitle(mFolder.mNodeName);
							mCurPath="/"+mFolder.mNodeName+"/";
							initMyPop();
						}
					}
				});
			}
		
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Question dialog for folders whose list reply has mStatus 4; answering correctly grants
	 * access and reloads the list, while any other dismissal closes the folder.
	 */
	class FileQuestionDlg extends XLDialog{
		private Button mBtnApply;
		private FolderInfoManager m=new FolderInfoManager();
		private Context mContext;
		public FileQuestionDlg(Context context) {
			super(context);
			this.mEditText.setVisibility(View.VISIBLE);
			this.setXLTitle("请回答问题，进入主题");
			// The question text is fetched asynchronously and replaces the placeholder only when
			// the fetch reports error 0.
			m.getFolderProp(mFolder.mUserId, mFolder.mNodeId, new GetFolderProp() {
				
				public void onGetFolderProp(int error, Prop folderProp) {
					if(error==0){
						FileQuestionDlg.this.setXLText("问题："+folderProp.mQuestion);
					}
				}
			});
			this.setXLText("问题：");
			mContext=context;
			this.mBtnApply=addXLButtom("回答问题", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mBtnApply.setEnabled(false);
					mBtnApply.setText("提交中...");
					Util.hiddenInput(mContext, mEditText);
					// An empty answer is rejected locally and the button restored, without
					// contacting the server.
					if(mEditText.getText().toString().equals("")){
						mBtnApply.setEnabled(true);
						Toast.makeText(mCtx, "请输入答案", Toast.LENGTH_SHORT).show();
						mBtnApply.setText("回答问题");
					}else{
						m.applyQuestion(mFolder.mUserId, mFolder.mNodeId, mEditText.getText().toString(), new Apply() {
							
							public void onApply(int error) {
								// 20108 is treated as a correct answer: mHaveAuth is set so
								// dismissal keeps the activity open, and refresh() loads the list
								// now that access is granted.
								if(error==20108){			
									mHaveAuth=true;
									FileQuestionDlg.this.dismiss();
									refresh();
									Toast.makeText(FolderActivity.this, "回答正确", Toast.LENGTH_SHORT).show();
								}else{
									mBtnApply.setEnabled(true);
									Toast.makeText(mCtx, FolderProtocol.getErrorMessage(error), Toast.LENGTH_SHORT).show();
									mBtnApply.setText("回答问题");			
								}
							}
						});
					}
				}
			});
			mBtnApply.setEnabled(true);
			this.addXLButtom("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// Cancelling, or any dismissal before a correct answer, closes the folder screen.
			this.setOnDismissListener(new OnDismissListener() {	
				public void onDismiss(DialogInterface dialog) {
					if(!mHaveAuth){
						FolderActivity.this.finish();
					}
				}
			});
		}
	}
}
