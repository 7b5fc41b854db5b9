/*
 * Displays one entry of a news feed as a list row that can be reused for four kinds of feed entry:
 * a new file, a like on a file, following a folder, and following a user. A caller passes each
 * entry to update, which picks the layout for that kind through one of the init methods and then
 * fills it through the matching update method. The init methods inflate a layout only when the
 * kind differs from the one already shown, so a recycled row keeps its views. While filling a row,
 * the update methods copy user, folder and file ids into fields; later taps on the row's views or
 * on clickable spans in its text read those fields to open a user page, a folder or a file viewer.
 */
package com.cyvolio.walkbox.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.walkbox.FeedBoxApplication;
import com.cyvolio.walkbox.FileViewerActivity;
import com.cyvolio.walkbox.FolderActivity;
import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.UserHomePageActivity;
import com.cyvolio.walkbox.protocol.feed.FeedEx;
import com.cyvolio.walkbox.protocol.feed.FeedEx.NewFileFeed;
import com.cyvolio.walkbox.protocol.feed.FeedEx.NewFolderFollowerFeed;
import com.cyvolio.walkbox.protocol.feed.FeedEx.NewLikeFeed;
import com.cyvolio.walkbox.protocol.feed.FeedEx.NewUserFollowerFeed;
import com.cyvolio.walkbox.utils.DeviceInfo;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.Util;

public class NewsFeedItemView extends LinearLayout implements View.OnClickListener{

    private TextView mUsername;
    private TextView mFilename;
    private TextView mFolderName;
    private TextView mDescribe;
    private TextView mContent;
    private TextView mTime;

    private TextView mFollowUserContentText;
    private TextView mFollowFolderContentText;

    private ImageView mFileType;
    private ImageView mUserico;
    private ImageView mThumb;

    private ImageView mThumbPlay;

    private FeedEx mFeedEx;

    private static final int T_NEWFILE = 100;
    private static final int T_LIKE = 200;
    private static final int T_FOLLOWFOLDER = 300;
    private static final int T_FOLLOWUSER = 400;
    
    /**
     * Kind of layout now inflated, one of the T_ constants; -1 means none yet, so the first init
     * call always inflates.
     */
    private int mType = -1;
    
    private int mScreenWidth;
    private int mScreenHeight;

    private Context mContext;

    /**
     * Targets for the open methods; update clears all of them except mFileNodeId, and each update
     * method then sets the ones its kind of feed has.
     */
    private String mUserId;
    private String mFolderNodeId;
    private String mFolderUserId;
    private String mFolderPath;
    private String mFileNodeId;
    /**
     * Both constructors inflate the new-file layout at once, so the view fields are set and the
     * screen size has been read before update is first called.
     */
    public NewsFeedItemView(Context context) {
        super(context);
        mContext = context;
        initNewFile();
    }

    public NewsFeedItemView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        initNewFile();
    }

    private void initNewFile() {
    
    	// Inflating only on a change of kind lets a recycled row skip removeAllViews and a new
    	// inflate when it shows the same kind again.
    	if(mType != T_NEWFILE){
    		mType = T_NEWFILE;
    		this.removeAllViews();
    		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View view = inflater.inflate(R.layout.item_newsfeed_newfile, this);
    		mUsername = (TextView)view.findViewById(R.id.nfi_username);
            mFilename = (TextView)view.findViewById(R.id.nfi_filename);
            mDescribe = (TextView)view.findViewById(R.id.nfi_describe);
            mContent = (TextView)view.findViewById(R.id.nfi_content);
            mTime = (TextView)view.findViewById(R.id.nfi_time);
            mUserico = (ImageView)view.findViewById(R.id.nfi_userico);
            mThumb = (ImageView)view.findViewById(R.id.nfi_thumb);
            mThumbPlay = (ImageView)view.findViewById(R.id.nfi_thumbplay);
            mFolderName = (TextView)view.findViewById(R.id.nfi_foldername);
            mFileType = (ImageView)view.findViewById(R.id.nfi_filetype);
            
            // The new-file and like kinds share one layout and differ only in which parts are
            // shown: the like icon is hidden here and mContent is shown.
            view.findViewById(R.id.nfi_likeico).setVisibility(View.GONE);
            
    		mContent.setVisibility(View.VISIBLE);
    		findViewById(R.id.nfi_triangle).setVisibility(View.GONE);
    		findViewById(R.id.nfi_usericonpanel).setVisibility(View.GONE);
    		mUsername.setVisibility(View.GONE);
    		mFolderName.setVisibility(View.GONE);
    	}
    	
    	 
        // Listeners are set on every call, including when the layout was kept, so they refer to
        // this row's current views.
        mFilename.setOnClickListener(this);
        mDescribe.setOnClickListener(this);
        mThumb.setOnClickListener(this);
        
        // Screen size is read only here, which the constructors always run, and is later used by
        // setThumb to scale thumbnails; if DeviceInfo is not initialised, the exception is printed
        // and the old values stay.
        Context context = FeedBoxApplication.getContext();
        DeviceInfo di = new DeviceInfo(context);
        
        try {
			mScreenWidth = di.getScreenWidth();
			mScreenHeight = di.getScreenHeight();
		} catch (DeviceInfo.NotInitException e1) {
			e1.printStackTrace();
		}
    }

    private void initLike() {
    	
    	if(mType != T_LIKE){
    		mType = T_LIKE;
    		this.removeAllViews();
    		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View view = inflater.inflate(R.layout.item_newsfeed_newfile, this);
    		mUsername = (TextView)view.findViewById(R.id.nfi_username);
            mFilename = (TextView)view.findViewById(R.id.nfi_filename);
            mDescribe = (TextView)view.findViewById(R.id.nfi_describe);
            mContent = (TextView)view.findViewById(R.id.nfi_content);
            mTime = (TextView)view.findViewById(R.id.nfi_time);
            mUserico = (ImageView)view.findViewById(R.id.nfi_userico);
            mThumb = (ImageView)view.findViewById(R.id.nfi_thumb);
            mThumbPlay = (ImageView)view.findViewById(R.id.nfi_thumbplay);
            mFolderName = (TextView)view.findViewById(R.id.nfi_foldername);
            mFileType = (ImageView)view.findViewById(R.id.nfi_filetype);
            
            // Same layout as initNewFile but with the like icon shown and mContent hidden, so a
            // row switching between these two kinds still re-inflates and rebinds every field.
            view.findViewById(R.id.nfi_likeico).setVisibility(View.VISIBLE);
            
    		mContent.setVisibility(View.GONE);
    		findViewById(R.id.nfi_triangle).setVisibility(View.GONE);
    		findViewById(R.id.nfi_usericonpanel).setVisibility(View.GONE);
    		mUsername.setVisibility(View.GONE);
    		mFolderName.setVisibility(View.GONE);
    	}
    	
        mFilename.setOnClickListener(this);
        mDescribe.setOnClickListener(this);
        mThumb.setOnClickListener(this);
    }

    private void initFollowFolder() {
    	if(mType != T_FOLLOWFOLDER){
    		mType = T_FOLLOWFOLDER;
    		this.removeAllViews();
    		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View view = inflater.inflate(R.layout.item_newsfeed_followfolder, this);
    		// Only mTime and the content text are rebound for this layout; other view fields still
    		// point to views removed above.
    		mTime = (TextView)view.findViewById(R.id.nfi_time);
        	mFollowFolderContentText = (TextView)view.findViewById(R.id.nfi_followfolder_content_text);
    	}
    }

    private void initFollowUser() {
    
    	if(mType != T_FOLLOWUSER){
    		mType = T_FOLLOWUSER;
    		this.removeAllViews();
    		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View view = inflater.inflate(R.layout.item_newsfeed_followuser, this);
        	// On this layout the avatar is the only view given a click listener; taps on the
        	// user's name are handled by a span set in updateFollowUser.
        	mFollowUserContentText = (TextView)view.findViewById(R.id.nfi_followuser_content_text);
        	mTime = (TextView)view.findViewById(R.id.nfi_time);
        	mUserico = (ImageView)view.findViewById(R.id.nfi_userico);
    	}
    	
        mUserico.setOnClickListener(this);
    }

    /**
     * @param filename
     * @return the R.drawable.filetype_xxx
     */
    private int getFiletypeRes(String filename) {
        // Maps the type code from FileHandler to a gray icon; codes 1 to 5 each have their own
        // drawable and any other code gets the unknown icon.
        int type = FileHandler.getFileTypeByName(filename);
        int res = 0;
        switch (type) {
            case 2:
                res = R.drawable.filetype_audio_gray;break;
            case 5:
                res = R.drawable.filetype_pic_gray;break;
            case 4:
                res = R.drawable.filetype_software_gray;break;
            case 3:
                res = R.drawable.filetype_txt_gray;break;
            case 1:
                res = R.drawable.filetype_video_gray;break;
            default:
                res = R.drawable.filetype_unknown_gray;break;
        }
        return res;
    }
    
    private void setThumb(Bitmap bm,String name){
		// Scales the bitmap so its width fills the screen, but enlarges it at most twice. Example:
		// on a screen 1080 wide, a 400x300 bitmap gives d = 2.7, capped to 2, so 800x600; a
		// 1440x900 bitmap gives d = 0.75, so 1080x675.
		if (bm != null) {//如果有缩略图
			mThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			double d = (mScreenWidth * 1.0 / (bm.getWidth() * 1.0));
			if (d > 2) {
				d = 2;
			}
			// The cast requires mThumb's parent in the layout to be a RelativeLayout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mThumb.getLayoutParams();
			params.width = (int)(d * bm.getWidth());
			params.height = (int)(d * bm.getHeight());
			mThumb.setLayoutParams(params);

			mThumb.setImageBitmap(bm);
			// type 1 is video
			if (FileHandler.getFileTypeByName(name) == 1) {
				mThumbPlay.setVisibility(View.VISIBLE);
			} else {
				mThumbPlay.setVisibility(View.GONE);
			}
		} else {
			// With no bitmap, the thumbnail spans the parent's width at a fixed height of 170dp
			// and shows a default icon chosen from the file name, drawn centred without scaling.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mThumb.getLayoutParams();
			params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			params.height = Util.dip2px(mContext, 170);
			mThumb.setLayoutParams(params);
			
			mThumb.setScaleType(ImageView.ScaleType.CENTER);
			mThumb.setImageResource(Util.getDefaultFileIcon150WH(name));
			mThumbPlay.setVisibility(View.GONE);
		}
	
    }

    /**
     * 更新NewFile
     * @param feed
     * @param bm 缩略图
     * @param usericoBm
     */
    private void updateNewFile(NewFileFeed feed, Bitmap bm, Bitmap usericoBm) {
        mFilename.setText(feed.mFileName);

        // An empty description hides its view so it takes up no space in the row.
        if (feed.mFileDesc.equals("")) {
            mDescribe.setVisibility(View.GONE);
        } else {

            mDescribe.setVisibility(View.VISIBLE);
            mDescribe.setText(feed.mFileDesc);
        }
        mFileType.setImageResource(getFiletypeRes(feed.mFileName));
        
        setThumb(bm, feed.mFileName);

        mTime.setText(feed.mTime);
        String newsType = null;
        // Operation type 1 gives a label naming the source and destination folders, or a shorter
        // fixed label once the source is deleted; type 0 gives a label for the upload source in
        // mFrom, where codes 6 and 7 share one label. Any other operation type leaves newsType
        // null, so mContent is hidden.
        if (feed.mOperationType == 1) {
            if (feed.mIsFromThemeDeleted) {
                newsType = "转存而来";
            } else {
                newsType = "" + "从“" + feed.mFromThemeNodeName + "”转存到“" + feed.mOwnerNodeName + "”";
            }
        } else if (feed.mOperationType == 0) {
            switch (feed.mFrom) {
                case 3:
                    newsType = "上传自离线空间";break;
                case 4:
                    newsType = "上传自android";break;
                case 6:
                    newsType = "采集而来";break;
                case 7:
                    newsType = "采集而来";break;
                case 1:
                    newsType = "上传自ipad";break;
                case 5:
                    newsType = "上传自iphone";break;
                case 2:
                    newsType = "上传自pc客户端";break;
                case 0:
                    newsType = "上传自网页";break;
                default :
                    newsType = "从未知终端上传";
            }
        }
        
        if (newsType == null) {
            mContent.setVisibility(View.GONE);
        } else {
            mContent.setVisibility(View.VISIBLE);
            mContent.setText(newsType);
        }
        
        // Targets for taps: the operator's user page, and the owner folder and file that
        // openFolder and openfile use.
        mUserId = feed.mOperatorUserId;
        mFolderNodeId = feed.mOwnerNodeId;
        mFolderUserId = feed.mOwnerUserId;
        mFolderPath = feed.mOwnerNodeName;
        
        mFileNodeId = feed.mFileNodeId;
    }

    /**
     * 更新FollowUser
     * @param feed
     * @param usericoBm
     */
    private void updateFollowUser(NewUserFollowerFeed feed,Bitmap usericoBm) {
        mFollowUserContentText.setText(initFollowUserText(feed));
        // LinkMovementMethod is what passes taps on the text to the ClickableSpan objects; without
        // it the name in the text could not be tapped.
        mFollowUserContentText.setMovementMethod(LinkMovementMethod.getInstance());
        // A null avatar bitmap falls back to the default head icon.
        if(usericoBm != null){
        	mUserico.setImageBitmap(usericoBm);
        	
        }else{
        	mUserico.setImageResource(R.drawable.fb_default_headico);
        }
        mTime.setText(feed.mTime);
        mUserId = feed.mOwnerUserId;
    }

    private SpannableString initFollowUserText(NewUserFollowerFeed feed) {
        // The fixed prefix before the nickname is four characters long, so the nickname spans from
        // 4 to 4 plus its length. Example: nickname "Ann" is styled and clickable over offsets 4
        // to 7.
        SpannableString sps = new SpannableString("关注了 " + feed.mOwnerNickname + " 的 所有主题");
        sps.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View view) {
                openUserHomePage();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Removes the underline ClickableSpan draws by default, so the name is set apart
                // only by the color and size spans below.
                ds.setUnderlineText(false);
            }
        }, 4, feed.mOwnerNickname.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sps.setSpan(new ForegroundColorSpan(0xff585757), 4, feed.mOwnerNickname.length() + 4,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The true flag makes 17 a size in dip, not pixels.
        sps.setSpan(new AbsoluteSizeSpan(17, true), 4, feed.mOwnerNickname.length() + 4,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sps;
    }

    /**
     * 更新FollowFolder
     * @param feed
     */
    private void updateFollowFolder(NewFolderFollowerFeed feed) {
        mFollowFolderContentText.setText(initFollowFolderText(feed));
        mFollowFolderContentText.setMovementMethod(LinkMovementMethod.getInstance());
        mTime.setText(feed.mTime);
        mUserId = feed.mOwnerUserId;
        mFolderNodeId = feed.mOwnerNodeId;
        mFolderUserId = feed.mOwnerUserId;
        mFolderPath = feed.mOwnerNodeName;
    }

    private SpannableString initFollowFolderText(NewFolderFollowerFeed feed) {
        // Two spans are tappable: the nickname opens the user's page and the folder name at the
        // end opens the folder, using ids that updateFollowFolder stores right after building this
        // text.
        SpannableString sps = new SpannableString("关注了 " + feed.mOwnerNickname + " 的 主题 " + feed.mOwnerNodeName);
        sps.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View view) {
                openUserHomePage();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 4, feed.mOwnerNickname.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The folder span starts after the prefix, the nickname and the fixed text before the
        // folder name, and runs to the end. Example: nickname "Ann" and folder "Trips" give a
        // start of 4 + 3 + 6 = 13 and an end of 18.
        sps.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View view) {
                openFolder();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, ("关注了 " + feed.mOwnerNickname + " 的 主题 ").length(), sps.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sps.setSpan(new ForegroundColorSpan(0xff585757), 4, feed.mOwnerNickname.length() + 4,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sps.setSpan(new AbsoluteSizeSpan(17, true), 4, feed.mOwnerNickname.length() + 4,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sps;
    }

    /**
     * 更新Like
     * @param feed
     * @param bm 缩略图
     * @param usericoBm
     */
    private void updateLike(NewLikeFeed feed, Bitmap bm, Bitmap usericoBm) {
        // Unlike the new-file kind, the like kind has no source label; it uses the operator's name
        // and the folder name.
        mUsername.setText(feed.mOperatorNickname);
        mFilename.setText(feed.mFileName);
        mFolderName.setText(feed.mOwnerNodeName);
        mFileType.setImageResource(getFiletypeRes(feed.mFileName));
        
        setThumb(bm, feed.mFileName);
            
        mTime.setText(feed.mTime);
        if (feed.mFileDesc.equals("")) {
            mDescribe.setVisibility(View.GONE);
        } else {
            mDescribe.setVisibility(View.VISIBLE);
            mDescribe.setText(feed.mFileDesc);
        }
        mUserId = feed.mOperatorUserId;
        mFolderNodeId = feed.mOwnerNodeId;
        mFolderUserId = feed.mOwnerUserId;
        mFolderPath = feed.mOwnerNodeName;
        mFileNodeId = feed.mFileNodeId;
    }

    public void update(FeedEx feed, Bitmap thumbBm, Bitmap usericoBm) {
        // Clearing the targets first means a recycled row cannot open the user or folder of the
        // feed it showed before, if the new feed does not set them.
        mUserId = null;
        mFolderNodeId = null;
        mFolderUserId = null;
        mFolderPath = null;
        // Each type code is cast to the matching feed subclass, so the feed object must be of that
        // subclass. Any other code changes neither layout nor content, and the row keeps what it
        // showed before.
        switch(feed.mFeedType){
        case 201:
            initNewFile();
            updateNewFile((NewFileFeed)feed, thumbBm, usericoBm);break;
        case 601:
            initLike();
            updateLike((NewLikeFeed)feed, thumbBm, usericoBm);break;
        case 301:
            initFollowFolder();
            updateFollowFolder((NewFolderFollowerFeed)feed);break;
        case 501:
            initFollowUser();
            updateFollowUser((NewUserFollowerFeed)feed, usericoBm);break;
        }
        mFeedEx = feed;
    }

	@Override
	public void onClick(View v) {
		// Sends taps on the name or avatar to the user page, on the file name, thumbnail or
		// description to the file viewer, and on the folder name to the folder; other ids are
		// ignored.
		switch (v.getId()) {
		case R.id.nfi_username:
		case R.id.nfi_userico:
			openUserHomePage();
            break;
		case R.id.nfi_filename:
        case R.id.nfi_thumb:
        case R.id.nfi_describe:
        	openfile();
        	break;
        case R.id.nfi_foldername:
        	openFolder();
		}
	}
	
	/**
	 * Does nothing until both the owner user id and the file node id are set. The cast needs the
	 * row to have been built with an Activity context.
	 */
	private void openfile() {
		if (mFolderUserId != null && mFileNodeId != null) {
			FileViewerActivity.startActivity((Activity) mContext, mFolderUserId,
					mFileNodeId, null);
		}
	}

	/**
	 * Called both from onClick and from the nickname spans; a null id, as after update for an
	 * unhandled type code, means the tap is ignored.
	 */
	private void openUserHomePage() {
		if (mUserId != null) {
			UserHomePageActivity.startActivity(mContext, mUserId);
		}
	}

	/**
	 * The folder name is wrapped in slashes to form the path, so "Trips" becomes "/Trips/".
	 */
	private void openFolder() {
		if (mFolderNodeId != null && mFolderUserId != null && mFolderPath != null) {
			FolderActivity.startFolderActivity((Activity) mContext,
					mFolderNodeId, mFolderUserId, "/" + mFolderPath + "/");
		}
	}
}
