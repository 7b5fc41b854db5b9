/*
 * Shows a waterfall list of the files a user liked, titled as your own likes or with the other
 * user's nickname fetched asynchronously. onResume loads the list and onPause cancels and clears
 * it, so every return to the page reloads it. Leaving for a main tab jump finishes the activity
 * instead.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.walkbox.protocol.user.UserProp;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.view.WaterfallFileList;

public class UserLikeActivity extends Activity{
	private final static String TAG="UserLikeActivity";
    private final static String DATA_USERID = "DATA_USERID";
    
    private String mUserid;
	
	private WaterfallFileList mWaterfallView;
	
	private TextView mTitleView;
	
	public static void startActivity(Context ctx, String userId) {
		Intent i = new Intent();
		i.setClass(ctx, UserLikeActivity.class);
		Bundle b = new Bundle();
		b.putString(DATA_USERID, userId);
		i.putExtras(b);
		ctx.startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i=getIntent();
		// getExtras() must be non-null, so launch through startActivity, which puts the user id
		// extra.
		mUserid=i.getExtras().getString(DATA_USERID);
		
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (MainTabJumper.isJumping(this)) {
			finish();
		} else {
			// Runs on every resume, matching the clearing done in onPause.
			mWaterfallView.loadLike(mUserid,true);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mWaterfallView.cancel();
		// Items are cleared on pause, so the list is rebuilt by loadLike on the next resume.
		mWaterfallView.clearItems();
	}
	
	private void initUI(){
		setContentView(R.layout.act_userlike);
		
		// The listener uses mWaterfallView, which is assigned at the end of initUI; it only runs
		// on a touch, after onCreate has finished.
		findViewById(R.id.ul_title).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					mWaterfallView.doubleclickToGoTop();
				}
				
				return false;
			}
		});
		
		findViewById(R.id.ul_btnback).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				finish();
			}
		});
		
		mTitleView = (TextView)findViewById(R.id.ul_title_text);
		// For another user the title stays blank until getUserProp succeeds, and stays blank if it
		// fails.
		if(mUserid.equals(UserInfoManager.getUserID(this))){
			mTitleView.setText("我的喜欢");
		}else {
			mTitleView.setText("");
			UserInfoManager u = new UserInfoManager();
			u.getUserProp(mUserid,
				new UserInfoManager.GetUserPropListener() {
						@Override
						public void onGetUserProp(int error,
								UserProp userProp) {
							if (error == 0) {
								mTitleView.setText(userProp.mNickName+"的喜欢");
							}
						}
					});
		}
		
		
		mWaterfallView = (WaterfallFileList)findViewById(R.id.ul_waterfall);
		
	}
}
