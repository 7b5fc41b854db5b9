/*
 * Shows a paged list of the files a given user has liked, fetched through FeedBox and drawn by a
 * ReconsFileListView. onCreate reads the user id from the launch extras, and initUI wires the
 * list's pull-to-refresh and load-more callbacks to refresh and getNextPage. Both of those ask
 * FeedBox.getLike to reply to mHandler. The handler passes each successful page to onGetLike,
 * which replaces or extends two parallel lists: mWaterFallList holds the raw items and mFileList
 * their File conversions at the same indices. Tapping an item flagged illegal or with a non-zero
 * status opens a dialog instead of the viewer, and the owner's dialog can remove the like.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.user.UserProp;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallFile;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallPage;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.XLDialog;
import com.cyvolio.walkbox.view.EmptyView;
import com.cyvolio.walkbox.view.ReconsFileListView;
import com.cyvolio.walkbox.view.ReconsPulldownListView;

import java.util.ArrayList;

/**
 * 用户“喜欢（like）”
 * 
 */
public class UserLikeNewActivity extends Activity {
	
	private static final String TAG = "UserLikeNewActivity";
	
	private static final String DATA_USERID = "DATA_USERID";
	
	/**
	 * The user id travels in the intent extras under DATA_USERID and is read back in onCreate.
	 */
	public static void startActivity(Context ctx, String userID){
		Intent i = new Intent();
		i.setClass(ctx, UserLikeNewActivity.class);
		Bundle b = new Bundle();
		b.putString(DATA_USERID, userID);
		i.putExtras(b);
		ctx.startActivity(i);
	}
	
	private ReconsFileListView mListview;

	private Button mBackBtn;
	private Button mHomePageBtn;
	
	private RelativeLayout mTitleLayout;
	private TextView mTitleText;
	
	private FeedBox mFeedBox;
	
	private String mUserId;
	
	/**
	 * Paging state is copied from the last page received. mPageNo starts at -1 and mPageNum at 0,
	 * so isDataRemain reports more data (-1 < 0) before anything has loaded.
	 */
	private int mPageNo = -1;
	private int mPageNum = 0;
	private int mTotalNum = 0;
	private boolean mRemainedFlag = true;
	
    /**
     * True while the latest request is a next-page load. It decides whether onGetLike appends or
     * replaces, and which failure toast is shown; each new request overwrites it.
     */
    private boolean mbAppend = false;
    
	/**
	 * Keeps repeated taps from stacking dialogs. Every dialog button and dismiss listener clears
	 * it.
	 */
	private boolean mIsXLDialogShow = false;
	
	/**
	 * These two lists stay index-aligned: entry i of mFileList is the conversion of entry i of
	 * mWaterFallList, and removals must touch both.
	 */
	private ArrayList<WaterfallFile> mWaterFallList = new ArrayList<WaterfallFile>();
	private ArrayList<File> mFileList = new ArrayList<File>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFeedBox = FeedBox.getInstance();
		Bundle mBundle = getIntent().getExtras();
		mUserId = mBundle.getString(DATA_USERID);
		initUI();
	}
	
	private void initUI(){
		this.setContentView(R.layout.userlike_new);
		mListview = (ReconsFileListView)this.findViewById(R.id.user_like_list);
		mBackBtn = (Button)this.findViewById(R.id.user_like_btnback);
		mHomePageBtn = (Button)this.findViewById(R.id.user_like_homepage);
		
		mTitleLayout = (RelativeLayout)findViewById(R.id.user_like_title_layout);
		mTitleText = (TextView)findViewById(R.id.user_like_title_text);
		
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserLikeNewActivity.this.finish();
			}
		});
		
		mHomePageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainTabJumper.jumpToHomePage(UserLikeNewActivity.this);
			}
		});
		
		mTitleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListview.doubleclickToGoTop();
			}
		});
		
		mListview.setOnFileItemClickListener(new ReconsFileListView.OnFileItemClickListener() {
			
			public void OnFileItemClicked(File file) {
				if(file == null){
					return;
				}
				
				// The position in mFileList finds the matching raw item, because onGetLike fills
				// both lists in the same order.
				int index = mFileList.indexOf(file);
				WaterfallFile dataFile = mWaterFallList.get(index);
				// A non-zero illegal type or file status means the item cannot be opened. The
				// owner, whose signed-in id equals mUserId, gets the dialog that can remove the
				// like; anyone else gets an information-only dialog.
				if(dataFile.mIllegalType != 0 || dataFile.mFileStatus != 0){
					// 点击了非法的资源 
					if(mUserId != null && FeedBox.getUserInfo().mUserID.equals(mUserId)){
						if(!mIsXLDialogShow){
							mIsXLDialogShow = true;
							showMyLikeDialog(file);
						}
					}else{
						if(!mIsXLDialogShow){
							mIsXLDialogShow = true;
							showOtherLikeDialog(file);
						}
					}
				} else {
					FileViewerActivity.startActivity(UserLikeNewActivity.this, file.mUserId, file.mNodeId, null);
				}
			}
		});
		
		mListview.setOnPullToRefreshListener(new ReconsPulldownListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		
		mListview.setOnLoadMoreListener(new ReconsPulldownListView.OnLoadMoreListener() {
			@Override
			public void loadMoreData() {
				getNextPage();
				
			}
			
			@Override
			public boolean isDataRemain() {
				// When the server gives a page count other than -1, more data remains while the
				// last page loaded is below it; for example, page 2 of 5 gives true and page 5 of
				// 5 gives false. A count of -1 falls back to the server's remained flag.
				if(mPageNum != -1){
					return mPageNo < mPageNum;
				}else {
					return mRemainedFlag;
				}
			}
		});
		
		mListview.setOnEmptyViewClickListener(new ReconsFileListView.OnEmptyViewClickListener() {
			
			@Override
			public void OnEmptyViewClick(EmptyView v) {
				// The owner's empty list shows a prompt that jumps to the popular tab; another
				// user's empty list shows a plain status with no action.
				if(mUserId.equals(FeedBox.getUserInfo().mUserID)){
					v.setStatus(EmptyView.STATUS_LIKE_MY, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MainTabJumper.jumpToPopular(UserLikeNewActivity.this);
						}
					});
				}else{
					v.setStatus(EmptyView.STATUS_LIKE_THEIRS, null);
				}
			}
		});
		
		// 显示名字
		if(mUserId.equals(FeedBox.getUserInfo().mUserID)){
			mTitleText.setText("我的喜欢");
		}else{
			UserInfoManager u = new UserInfoManager();
			u.getUserProp(mUserId, new UserInfoManager.GetUserPropListener() {
				@Override
				public void onGetUserProp(int errCode, UserProp userProp) {
					if(errCode == 0){
						mTitleText.setText(userProp.mNickName + "的喜欢");
					}
				}
			});
		}
		
		mListview.doRefresh();
	}
	
	private void showMyLikeDialog(final File file){
		XLDialog dialog = new XLDialog(UserLikeNewActivity.this);
		dialog.setXLTitle("提示");
		dialog.setXLText(getResources().getString(R.string.dlg_like_file_invalid_my));
		dialog.addXLButtom("取消喜欢", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// FeedBox replies with arg1 0 on success. The item is then removed from both lists
				// at one index to keep them aligned, and the list is redrawn from the full
				// remaining mFileList in replace mode. The dialog closes at once, without waiting
				// for this reply.
				mFeedBox.delLike(file.mUserId, file.mNodeId, new Handler(){
					@Override
					public void dispatchMessage(Message msg) {
						if(msg.arg1 == 0){
                            int index = mFileList.indexOf(file);

                            if(index >= 0){
                                mFileList.remove(index);

                                mWaterFallList.remove(index);
                            }

							mListview.update(mFileList, 0, 0, false);
							Toast.makeText(UserLikeNewActivity.this, "取消喜欢成功", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(UserLikeNewActivity.this, "取消喜欢失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, null);
				mIsXLDialogShow = false;
				dialog.dismiss();
			}
		});
		
		dialog.addXLButtom("返回", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mIsXLDialogShow = false;
				dialog.dismiss();
			}
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mIsXLDialogShow = false;
			}
		});
		dialog.show();
	}
	
	private void showOtherLikeDialog(final File file){
		XLDialog dialog = new XLDialog(UserLikeNewActivity.this);
		dialog.setXLTitle("提示");
		dialog.setXLText(getResources().getString(R.string.dlg_like_file_invalid_their));
		dialog.addXLButtom("返回", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mIsXLDialogShow = false;
				dialog.dismiss();
			}
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mIsXLDialogShow = false;
			}
		});
		dialog.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When a tab jump is in progress, this screen finishes itself as soon as it returns to the
		// front.
		if(MainTabJumper.isJumping(this)){
			this.finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending list work is cancelled before the backing lists are emptied.
		mListview.cancel();
		
		mWaterFallList.clear();
		mFileList.clear();
	}

    /**
     * A refresh always asks for page 1 in replace mode, so onGetLike clears both lists before
     * adding the new items.
     */
    private void refresh(){
        if(mUserId != null){
            mbAppend = false;
            // 从第一页重新加载
            mFeedBox.getLike(mUserId, 1, mHandler, null);
        }
    }
	
	/**
	 * Asks for the page after the last one loaded; with mPageNo at 3, page 4 is requested.
	 */
	private void getNextPage(){
		if(mUserId != null){
		    mbAppend = true;
		    mFeedBox.getLike(mUserId, mPageNo + 1, mHandler, null);
		}
	}
	
	 private Handler mHandler = new Handler(){
         @Override
         public void handleMessage(Message msg) {
             // Only replies with this what code are handled; all others fall through to the empty
             // default.
             switch(msg.what){
                 case 1302:{
                     // A non-zero arg1 or a null page both count as failure. The toast wording
                     // depends on whether the request was a refresh or a next-page load, and the
                     // list is told the load failed in that same mode.
                     if(msg.arg1 != 0){
                         if(!mbAppend){
                             Toast.makeText(UserLikeNewActivity.this, "加载失败，下拉重试", Toast.LENGTH_SHORT).show();
                         }else{
                             Toast.makeText(UserLikeNewActivity.this, "获取喜欢失败，上拉重新加载", Toast.LENGTH_SHORT).show();
                         }
                         mListview.onLoadComplete(false, mbAppend);
                     }else{
                     	if(msg.obj != null){
                     		onGetLike((WaterfallPage)msg.obj);
                     	}else{
                     		if(!mbAppend){
                     			Toast.makeText(UserLikeNewActivity.this, "加载失败，下拉重试", Toast.LENGTH_SHORT).show();
                     		}else{
                                Toast.makeText(UserLikeNewActivity.this, "获取喜欢失败，上拉重新加载", Toast.LENGTH_SHORT).show();
                            }
                     		mListview.onLoadComplete(false, mbAppend);
                     	}
                         
                     }
                     break;
                 }
                 default:{
                     break;
                 }
             }
         }
     };
	
	/**
	 * The paging fields are updated first so that isDataRemain sees the new page. Only the newly
	 * converted files are passed to update, together with the append flag, while mFileList keeps
	 * the whole accumulated set.
	 */
	private void onGetLike(WaterfallPage file){
		mPageNo = file.mPageNo;
		mPageNum = file.mPageNum;
		mTotalNum = file.mTotalNum;
		mRemainedFlag = file.mRemainedFlag;
		
		if(!mbAppend){
            mWaterFallList.clear();
            mFileList.clear();
        }
		
		ArrayList<File> fileList = new ArrayList<File>();
		for(WaterfallFile waterfallFile : file.mList){
			File converted = WaterfallFile.createFileFromWaterfallFile(waterfallFile);
			fileList.add(converted);
		}
				
		mWaterFallList.addAll(file.mList);
		mFileList.addAll(fileList);
        mListview.update(fileList, mPageNo, mPageNum, mbAppend);
	}
}
