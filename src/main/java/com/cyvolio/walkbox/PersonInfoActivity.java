/*
 * Shows the signed-in user's profile: avatar, nickname and three count buttons that open the like,
 * following-folder and fans lists for the user id from UserInfoManager. initUI builds the buttons
 * once in onCreate and keeps their count TextViews. Each onResume then calls refresh, which sends
 * a FeedBox request whose answer comes back through mFeedboxCallback and fills those counts, while
 * the avatar arrives through a separate icon listener.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.user.UserBasicInfo;
import com.cyvolio.walkbox.utils.ImgTagObject;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;

public class PersonInfoActivity extends Activity{

	private static final String TAG = "PersonInfoActivity";
	private static final int BTN_GAP = 5;
	
    private FeedBox mFeedBox;
    private UserInfoManager mUserInfoManager;
    
    private ImageView mUserIcon;
    private TextView mUsername;
    /**
     * Container that addBtn appends each button to, in call order.
     */
    private LinearLayout mbtnPanel;
    
    /**
     * Count views returned by addBtn; only onGetUserBasicInfo writes to them.
     */
    private TextView mTVLikeCount;
    private TextView mTVFollowCount;
    private TextView mTVFansCount;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFeedBox = FeedBox.getInstance();
        mUserInfoManager = new UserInfoManager();
        initUI();
    }

    @Override
    protected void onResume() {
    	super.onResume();

        // When MainTabJumper reports a jump in progress, the activity closes instead of sending
        // any requests.
        if (MainTabJumper.isJumping(this)) {
            finish();
        } else {
            refresh();
        }
    }
    
    private void refresh() {
    	// This is asynchronous: the reply is posted to mFeedboxCallback, so the counts keep their
    	// old text until that message arrives.
    	mFeedBox.getUserBasicInfo(UserInfoManager.getUserID(this), mFeedboxCallback, null);
    	mUserInfoManager.getUserIcon(UserInfoManager.getUserID(this), mFeedBox.getCurUser().mUserName, new UserInfoManager.GetUserIconListener() {
    				@Override
    			     public void onGetUserIcon(int error, String path) {
    					// Only a zero error code replaces the avatar; on failure the previous
    					// image stays.
    					if(error == 0) {
    						ImgTagObject.setImageViewBmp(mUserIcon, path);
    					}
    				}
    	});
    	// The nickname comes from the cached current user and is set at once, not from the request
    	// above.
    	mUsername.setText(mFeedBox.getCurUser().mNickName);
    }
    
    private void initUI() {
    	setContentView(R.layout.act_persioninfo);
    	mUserIcon = (ImageView)findViewById(R.id.pi_usericon);
    	mUsername = (TextView)findViewById(R.id.pi_username);
    	mbtnPanel = (LinearLayout)findViewById(R.id.pi_panel);
    	
    	mTVLikeCount = addBtn("喜欢", BTN_GAP, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Util.log(TAG, "喜欢");
						UserLikeActivity.startActivity(PersonInfoActivity.this, UserInfoManager.getUserID(PersonInfoActivity.this));
					}
				});
    	mTVFollowCount = addBtn("关注", BTN_GAP, new View.OnClickListener() {
			
    	@Override
    		public void onClick(View v) {
    			Util.log(TAG, "关注");
    			UserFollowingFolderListActivity.startActivity(PersonInfoActivity.this, UserInfoManager.getUserID(PersonInfoActivity.this));
    		}
    	});
    	// The last button gets no right margin, so gaps of BTN_GAP pixels appear only between
    	// buttons.
    	mTVFansCount = addBtn("粉丝", 0, new View.OnClickListener() {
			
    	@Override
    		public void onClick(View v) {
    			Util.log(TAG, "粉丝");
    			FansListActivity.startFansListActivity(PersonInfoActivity.this, UserInfoManager.getUserID(PersonInfoActivity.this), UserInfoManager.getUserNick(PersonInfoActivity.this));
    		}
    	});
    }
    
    private TextView addBtn(String name, int rightmargin, View.OnClickListener clicklistener) {
    	View v = LayoutInflater.from(this).inflate(R.layout.item_pi_btn, null);
    	v.setOnClickListener(clicklistener);
    	
    	TextView tvname = (TextView)v.findViewById(R.id.pi_btn_name);
    	tvname.setText(name);
    	TextView tvnum = (TextView)v.findViewById(R.id.pi_btn_num);
    	
    	// Fill width plus weight 1 gives each button an equal share of the panel; the height comes
    	// from a dimension resource.
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(R.dimen.pi_itembtnheight));
    	lp.topMargin = 0;
    	lp.rightMargin = rightmargin;
    	lp.bottomMargin = 0;
    	lp.leftMargin = 0;
    	lp.weight = 1;
    	v.setLayoutParams(lp);
    	mbtnPanel.addView(v);
    	// Returns the number view rather than the button, so the caller can update the count
    	// later.
    	return tvnum;
    }
    
    private Handler mFeedboxCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message code 5 carries the basic-info reply: arg1 is the error code and obj the
            // UserBasicInfo, which is used only when arg1 is 0.
            case 5:
                if (msg.arg1 == 0) {
                    onGetUserBasicInfo((UserBasicInfo)msg.obj);
                } else {
                    Util.log(TAG, "ACTION_GET_USER_BASIC_INFO e=" + msg.arg1);
                }
                break;
            }
        }
    };
    
    private void onGetUserBasicInfo(UserBasicInfo info) {
        Util.log(TAG, "onGetUserBasicInfo mFollowCount=" + info.mFollowingCount + " mLikeCount=" + info.mLikeCount
        		+ " mFansCount=" + info.mFollowerCount);

        // Concatenating with an empty string turns each count into plain decimal text.
        mTVFollowCount.setText(info.mFollowingCount + "");
        mTVLikeCount.setText(info.mLikeCount + "");
        mTVFansCount.setText(info.mFollowerCount + "");
    }
    
}
