/*
 * Shows one row of a popular-user list: nickname, signature, folder and fan counts, head icon, a
 * verified flag and a follow button. update binds a user and a bitmap into the row. A tap on the
 * icon opens that user's home page. A tap on the button sends a follow or unfollow request, whose
 * reply comes back through a Handler and updates the user object and, if the row still shows that
 * user, the button image. A flag blocks a second request until the reply arrives.
 */
package com.cyvolio.walkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.UserHomePageActivity;
import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.waterfall.PopularUserInfo;

public class BestUserItemView extends FrameLayout implements View.OnClickListener{
	private PopularUserInfo mUser;
	/**
	 * True while a follow or unfollow request is pending; cleared by the reply handler or by the
	 * self-follow check.
	 */
	private boolean mbIsFollowUserClicked = false;
	
	private TextView mUsername;
	private TextView mText; //签名
	private TextView mFolderCount; //文件夹数
	private TextView mFansCount; //粉丝量
	private ImageView mUserIco;
	private ImageView mbtnFollow;
	private ImageView mFlagV;
	
	private Context mContext;
	
	public BestUserItemView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public void init(){
		LayoutInflater inflate = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout to it, so view refers to this row
		// itself.
		final View view = inflate.inflate(R.layout.item_bestuser, this);
        
        // Consumes touches that no child takes, so the row background gives no response while the
        // button and icon still receive their clicks.
        view.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				//根本没有点击背景的响应
				return true;
			}
		});
		
		mUsername = (TextView)view.findViewById(R.id.bui_username);
		mText = (TextView)view.findViewById(R.id.bui_text);
		mFolderCount = (TextView)view.findViewById(R.id.bui_foldercount);
		mFansCount = (TextView)view.findViewById(R.id.bui_fanscount);
		mUserIco = (ImageView)view.findViewById(R.id.bui_userico);
		mbtnFollow = (ImageView)view.findViewById(R.id.bui_btnfollow);
		mFlagV = (ImageView)view.findViewById(R.id.bui_flagv);
		
		mbtnFollow.setOnClickListener(this);
		mUserIco.setOnClickListener(this);
	}

	/**
	 * isGray picks a light grey background instead of white; a null bitmap falls back to the
	 * default head icon.
	 */
	public void update(PopularUserInfo user, Bitmap userico, boolean isGray){
		if(isGray){
			setBackgroundColor(0xfff4f4f4);
		}else{
			setBackgroundColor(0xffffffff);
		}
		if(userico != null){
			mUserIco.setBackgroundDrawable(new BitmapDrawable(userico));
		}else{
			mUserIco.setBackgroundResource(R.drawable.fb_default_headico);
		}
		mUser = user;
		mUsername.setText(mUser.mNickName);
		mFolderCount.setText(new StringBuilder(String.valueOf(mUser.mThemeCount)).toString());
		mFansCount.setText(new StringBuilder(String.valueOf(mUser.mFollowerCount)).toString());
		mText.setText(mUser.mPersonalSign);
		
		// Follow state 0 hides the button, 1 shows the unfollow image and 2 shows the follow
		// image. Any other value leaves the button as the last bound user had it.
		if(mUser.mFollowstate == 0) {
			mbtnFollow.setVisibility(View.INVISIBLE);
		} else if(mUser.mFollowstate == 1) {
			mbtnFollow.setVisibility(View.VISIBLE);
			mbtnFollow.setImageResource(R.drawable.fb_follow_remove_selector);
		} else if(mUser.mFollowstate == 2) {
			mbtnFollow.setVisibility(View.VISIBLE);
			mbtnFollow.setImageResource(R.drawable.fb_followuser_selector);
		}
		
		// The icon is disabled on the signed-in user's own row.
		if(mUser.mUserId.equals(FeedBox.getInstance().getCurUser().mUserID)) {
			mUserIco.setEnabled(false);
		} else {
			mUserIco.setEnabled(true);
		}
		
		if (mUser.mFlagV){
			mFlagV.setVisibility(View.VISIBLE);
		}else{
			mFlagV.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.bui_btnfollow){
			// Clicks are ignored while the button is hidden (state 0) or while a request is
			// pending.
			if(mUser.mFollowstate != 0 && !mbIsFollowUserClicked) {
				mbIsFollowUserClicked = true;
				// The reply may arrive after this row has been rebound to another user, so the
				// original user object is captured and updated. The button image changes only if
				// the row still shows that user.
				final PopularUserInfo user = mUser;
				Handler h = new Handler()
		        {
		            public void handleMessage(Message msg)
		            {
		                switch(msg.what)
		                {
		                // On arg1 0 the user becomes followed (state 1) and the button shows the
		                // unfollow image; otherwise only a failure toast appears.
		                case 509:
		                	mbIsFollowUserClicked = false;
		                    if(msg.arg1 == 0) {
		                        user.mFollowstate = 1;
		                        if(user == mUser) {
		                            mbtnFollow.setImageResource(R.drawable.fb_follow_remove_selector);
		                        }
		                        Toast.makeText(mContext, "关注" + user.mNickName +"成功!", Toast.LENGTH_SHORT).show();
		                    }
		                    else{
		                    	Toast.makeText(mContext, "关注" + user.mNickName + "失败!", Toast.LENGTH_SHORT).show();
		                    }
		                    break;
		                // On arg1 0 the user becomes not followed (state 2) and the button shows
		                // the follow image; otherwise only a failure toast appears.
		                case 510:
		                	mbIsFollowUserClicked = false;
		                	if(msg.arg1 == 0) {
		                		user.mFollowstate = 2;
		                		if(user == mUser) {
		                			mbtnFollow.setImageResource(R.drawable.fb_followuser_selector);
		                		}
		                		Toast.makeText(mContext, "取消关注"+ user.mNickName +"成功!", Toast.LENGTH_SHORT).show();
		                	} else{
		                		Toast.makeText(mContext, "取消关注"+ user.mNickName +"失败!", Toast.LENGTH_SHORT).show();
		                	}
		                	break;
		                default:
		                break;
		            }}
		        };
				// Following oneself is refused locally, and the pending flag is cleared because no
				// reply will come.
				if(mUser.mUserId.equals(FeedBox.getInstance().getCurUser().mUserID)) {
					mbIsFollowUserClicked = false;
					Toast.makeText(mContext, "不能关注你自己", Toast.LENGTH_SHORT).show();
				} else {
					// State 2 sends a follow request and state 1 an unfollow request, both
					// replying to h.
					if(mUser.mFollowstate == 2) {
						FeedBox.getInstance().addUserFollower(mUser.mUserId, h, null);
					} else if (mUser.mFollowstate== 1) {
						FeedBox.getInstance().removeUserFollower(mUser.mUserId, h, null);
					}
				}
			}
		} 
		// 判断是否是本人
		else if (v.getId() == R.id.bui_userico){
			if(!mUser.mUserId.equals(FeedBox.getInstance().getCurUser().mUserID)) {
				UserHomePageActivity.startActivity(mContext, mUser.mUserId);
			}
		}
	}
	
	/**
	 * Resets the icon so a recycled row does not show the previous user's bitmap before a new one
	 * is bound.
	 */
	public void onRecycle(){
		mUserIco.setBackgroundResource(R.drawable.fb_default_headico);
	}

}
