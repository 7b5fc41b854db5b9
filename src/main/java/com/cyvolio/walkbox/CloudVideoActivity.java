/*
 * Plays one cloud-stored video and lets the user step through a list of them. The file and the
 * list come from intent extras. FeedBox.playVod is asked for a stream URL on a worker thread, and
 * the reply arrives on mCloudHandler on the main thread. A playable reply binds the URL to the
 * CloudVideo view. The prepared listener then sizes the seek bar to the duration, starts playback
 * and begins a once-per-second progress loop on mMyHandler. Two popup windows form the controls:
 * the top one holds the name, times, seek bar and quality button, and the bottom one holds play,
 * volume and previous/next. Taps show the popups and a delayed message hides them. Quality
 * switching and previous/next go back through the same request and reply path, and the result code
 * tells the caller how the screen ended.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.walkbox.VodInfo;
import com.cyvolio.walkbox.utils.CloudVideo;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLTextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloudVideoActivity extends Activity {
	private static final String TAG = "CloudVideoActivity";
	/**
	 * Requested stream quality, passed to playVod. The quality button toggles it, and a failed
	 * switch toggles it back.
	 */
	private boolean mIsHD = false;
	/**
	 * Static, so one instance is shared by every instance of this activity. It is assigned from
	 * the layout in initUI, and the progress loop checks it for null before touching it.
	 */
	public static CloudVideo mCloudVideo;
	/**
	 * Stream URL from the last playable reply. The error listener reuses it to rebind the player
	 * after a recoverable error.
	 */
	private Uri mUri;

	private Button mBufferBackButton;
	
	/**
	 * Delay in milliseconds before a HIDE_CONTROLER message hides both popups.
	 */
	private static final int TIME = 5000; // 控制器隐藏时间
	private int mMaxVol = 0; // 最大音量
	private int mPos; // 播放进度位置
	private int mPlayer = 0;
	private int mCurrentVolume = 0; // 当前音量
	/**
	 * Filled by getScreenSize, which always stores the larger display side as the width, so these
	 * describe a landscape screen.
	 */
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	private int mControlHeight = 0;
	private boolean mIsControlShow = false; // 控制按钮
	private boolean mIsPause = false; // 是否暂停
	private boolean mIsFullScreen = false;
	private boolean mIsSilent = false;
	private boolean mIsSoundShow = false;
	private boolean mIsDefShow = false;

	//当前缓冲的百分比
	private int mBufferPer;
	//当前位置
	private int mCurPos;
	

	private Button mPlayButton;
	private ImageView mHasPlayHour;
	private ImageView mHasPlayTenMinute;
	private ImageView mHasPlayOneMinute;
	private ImageView mHasPlayTenSecond;
	private ImageView mHasPlayOneSecond;
	private ImageView mTotalHour;
	private ImageView mTotalTenMinute;
	private ImageView mTotalOneMinute;
	private ImageView mTotalTenSecond;
	private ImageView mTotalOneSecond;

	private int mControlWidth;
	private PopupWindow mDuration;
	private PopupWindow mControl;
	private View mControlView;
	private View mDurationView;

	private Button mDefButton;
	private Button mSoundButton;
	private Button mBackButton;
	private Button mPreButton;
	private Button mNextButton;
	private XLTextView mName;

	private SeekBar mSeekBar;
	private SeekBar mSoundSeekBar;
	private GestureDetector mGestureDetector;

	// 声音管理器
	private AudioManager mAudioManager = null;
	private File mFile;

	private ArrayList<File> mFileList;	
	private int mVideoIndex;
	
	private TextView mVideoName,mBufferName;
	private TextView mPlayedTime;
	private TextView mTotalTime,mBufferTip;
	
	/**
	 * Playback position in milliseconds saved when a quality switch starts. A value above zero
	 * marks a switch in progress. onPrepared seeks to it and clears it, and a failed reply also
	 * clears it. A switch started at position 0 is not recognised as a switch.
	 */
	private int mCheckPosition;
	
	/**
	 * Gate for the full-buffer seek: -1 at start, 0 after buffering ends or while the buffered
	 * percent is below 100, and 1 once the seek has run. This makes the seek run at most once per
	 * full-buffer episode.
	 */
	private int mTmpInt = -1;
	
	private LinearLayout mInfoLL;
	
	/**
	 * Duration in milliseconds from onPrepared. The buffering listener uses 10% of it as its
	 * look-ahead distance.
	 */
	private int mTotalDur;
	
	private RelativeLayout mWaitingBar;
	
	/**
	 * Set by mCheckHdHandler from the quality probe. It decides whether the quality button is
	 * visible.
	 */
	private boolean mHasHd = false;
	
	private VodInfo mVodInfo;
	
	/**
	 * 进入隐藏控制界面
	 */
	private static final int HIDE_CONTROLER = 2;

	/**
	 * 进度更新
	 */
	private static final int PROGRESS_CHANGED = 3;
	
	/**
	 * Selectors for setVideoScale: SCREEN_FULL stretches to the screen, and SCREEN_DEFAULT keeps
	 * the video's aspect ratio.
	 */
	private static final int SCREEN_FULL = 0;
	private static final int SCREEN_DEFAULT = 1;
	private static final int CHECK_HD = 4;

	/**
	 * Created as a field while the activity is built on the main thread, so its messages run on
	 * the UI thread. It carries the delayed hide and the self-rescheduling progress tick.
	 */
	private Handler mMyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 隐藏控制界面
			case HIDE_CONTROLER:
				hideController();
				break;

			case PROGRESS_CHANGED:
				if(mCloudVideo!=null){
					// The buffered percent is scaled to the seek bar's range, which is the
					// duration in milliseconds. For example, 40% of a 600000 max gives 240000.
					int secondProgress = mBufferPer * mSeekBar.getMax() / 100;
					// 缓冲进度
					mSeekBar.setSecondaryProgress(secondProgress);	
					System.gc();
					int i = mCloudVideo.getCurrentPosition();
					mCurPos = mCloudVideo.getCurrentPosition();
					// 播放进度
					mSeekBar.setProgress(i);
					// Milliseconds are split into h/m/s. For example, 3725000 gives 3725 s, then
					// minute 62, hour 1, second 5, and finally minute 2, formatted as "01", "02"
					// and "05".
					i = i / 1000;
					int minute = i / 60;
					int hour = minute / 60;
					int second = i % 60;
					minute %= 60;
					String hourString = String.format("%02d", hour);
					String minuteString = String.format("%02d", minute);
					String secondString = String.format("%02d", second);
					
					changeTimeUI(hourString,minuteString,secondString,0);//0代表当前时间，1代表总时间
					// The tick reschedules itself every second while mCloudVideo is non-null. It
					// stops only when PROGRESS_CHANGED is removed from mMyHandler.
					sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
					
					// The first tick after playback resumes clears the waiting overlay and the
					// buffering info row.
					if(mWaitingBar.getVisibility() == View.VISIBLE){
						mWaitingBar.setVisibility(View.GONE);
					}
					if(mInfoLL.getVisibility() == View.VISIBLE){
						mInfoLL.setVisibility(View.GONE);	
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

    /**
     * Writes the bitmap as PNG at quality 100 to "<bitName>.png" in a fixed directory. A failed
     * createNewFile is ignored. A failed open prints the stack trace and returns before
     * compressing. The stream is closed in finally even when compress or flush throws.
     */
    public void saveMyBitmap(String bitName, Bitmap mBitmap){
        java.io.File f = new java.io.File("/mnt/sdcard/" + bitName + ".png");
        try {
            f.createNewFile();
        } catch (IOException e) {
 
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
 
            e.printStackTrace();
            return;
        }
        try {
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
        } catch (IOException e) {
 
            e.printStackTrace();
        } finally {
            try {
                fOut.close();
            } catch (IOException e) {
 
                e.printStackTrace();
            }
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		// Both extras are read from getExtras(), so starting this screen without extras throws a
		// NullPointerException here.
		mFile = getIntent().getExtras().getParcelable("CLOUD_FILE");
		mFileList = getIntent().getExtras().getParcelableArrayList("PLAY_FILE_LIST");
		// The position of the current file in the list drives previous/next wrap-around. -1 means
		// the name was not found.
		mVideoIndex = getVideoIndex(mFile,mFileList);
		
		// The views must exist before the request starts, because the reply handler touches
		// mWaitingBar, mDefButton and the player view.
		initUI();
		
		// The two branches differ only in the quality flag passed to playVod. The reply is posted
		// through mCloudHandler, which runs on the main thread.
		if(mIsHD){
			new Thread( new Runnable(){
				
				@Override
				public void run() {
					FeedBox.getInstance().playVod(mFile.mFolderUserId,mFile.mPath + mFile.mName, true, mCloudHandler ,"");
					
				}
				
			}).start();

		}else{
			new Thread( new Runnable(){
				
				@Override
				public void run() {
					FeedBox.getInstance().playVod(mFile.mFolderUserId,mFile.mPath + mFile.mName, false, mCloudHandler ,"");					
				}
				
			}).start();
		}
		
		// Result code 2 stays in effect unless a later path (completion, failure, error,
		// previous/next) replaces it.
		setResultCode(2);
	}
	
	/**
	 * 设定返回码
	 */
	private void setResultCode( int resultCode ){ 
		// Returns the launching intent itself as the result data, so the caller receives its own
		// extras back.
		Intent intent = getIntent(); 
		setResult( resultCode, intent ); 
	}
	
	@Override
	protected void onDestroy() {
		// Pending hide and progress messages are removed and both popups are dismissed. Otherwise
		// they could fire against, or stay attached to, a window that is gone.
		Util.log(TAG, "onDestroy");
		super.onDestroy();
		
		mIsControlShow = false;
	    
		cancelDelayHide();

		if ( mControl != null && mControl.isShowing() ){
			mControl.dismiss();
		} 
		
		if( mDuration != null && mDuration.isShowing() ){
			mDuration.dismiss();
		}
		
		//如果还有更新时间的handler消息，就移除掉
		mMyHandler.removeMessages(PROGRESS_CHANGED);	
		
	}

	/**
	 * 绑定视频路径
	 */
	private void setVideoURI(Context c) {
		// Does nothing until a reply has supplied mUri. Playback is started here and started again
		// in onPrepared.
		if(mUri!=null){
			mCloudVideo.setVideoURI(mUri,c);
			mCloudVideo.start();
		}
	}

	/**
	 * Receives the reply to the high-quality probe issued after a playable reply. The quality
	 * button is shown only for status 0 with transfer state 4. Any other case makes it INVISIBLE,
	 * which keeps its layout space.
	 */
	private Handler mCheckHdHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {			
			case 1200:
					int status = msg.arg1;					
					if ( status == 0 ){
						
						VodInfo mCheckHdInfo = (VodInfo)msg.obj;
						
						if(mCheckHdInfo.mTransState == 4){
							mHasHd = true;				
						}else{
							mHasHd = false;
						}
					}else{
						mHasHd = false;
					}
					if(mHasHd){
						mDefButton.setVisibility(View.VISIBLE);
					}else{
						mDefButton.setVisibility(View.INVISIBLE);
					}
				break;
				
			default:
				break;
		}
		}
	};	

	/**
	 * Shared reply path for the first request, quality switches and previous/next. Which of these
	 * is in progress is inferred only from mCheckPosition.
	 */
	private Handler mCloudHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
	
			Util.log(TAG, "msgwhat  " + msg.what);
			
			switch (msg.what) {
			
			case 1200:
					// A reply that comes after the screen was left is dropped.
					if(isFinishing()){
						break;
					}
					int status = msg.arg1;					
					if ( status == 0 ){
						mVodInfo = (VodInfo)msg.obj;
						Util.log(TAG, "mVodInfo的mStatus " + mVodInfo.mStatus);
						
						// Only transfer state 4 leads to playback. Any other state closes the
						// screen with RESULT_OK.
						if(mVodInfo.mTransState == 4){
							mUri = Uri.parse( mVodInfo.mVodUrl );
							setVideoURI(CloudVideoActivity.this);
							// 查询是否有高清版本
							FeedBox.getInstance().playVod(mFile.mFolderUserId, mFile.mPath + mFile.mName, true, mCheckHdHandler, "");
							mDefButton.setClickable(true);
						}else{
							mWaitingBar.setVisibility(View.GONE);					
							setResultCode(Activity.RESULT_OK);
							finish();
						}
					} 
					else{		
						// A failed reply during a quality switch rolls back the switch: the flag
						// and icon are restored, the paused player resumes at its old position,
						// and the progress loop restarts. A failed reply at any other time closes
						// the screen with RESULT_OK.
						if(mCheckPosition>0){					
							Toast.makeText(CloudVideoActivity.this, "抱歉,高清版没有准备好.请稍候重试",Toast.LENGTH_SHORT).show();
							mBufferTip.setText("缓冲中,请稍候...");
							mIsHD = !mIsHD;
							changeDefButtonUI();
							mCloudVideo.mMediaPlayer.start();
							mMyHandler.sendEmptyMessage(PROGRESS_CHANGED);
							
							mWaitingBar.setVisibility(View.GONE);
							
							mDefButton.setClickable(true);
							mCheckPosition = 0;
						}else{						
							mWaitingBar.setVisibility(View.GONE);							
							setResultCode(Activity.RESULT_OK);
							finish();
						}					
					}				
				break;
				
			default:
				break;
		}
		}
	};

	/**
	 * 初始化控件
	 */
	private void  initUI() {
		// Builds the layout, both control popups and every listener. onCreate calls it before any
		// request is made.
		setContentView(R.layout.cloud_video);
		
		mWaitingBar = (RelativeLayout) findViewById(R.id.video_rl_cv_waiting_bar);
		mBufferBackButton = (Button) findViewById(R.id.video_buffer_back);
		mInfoLL = (LinearLayout) findViewById(R.id.info_ll);
		// Lets the user leave while the stream is still loading. Pending replies and the hide
		// message are dropped first.
		mBufferBackButton.setOnClickListener( new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	mCloudHandler.removeMessages(1200);
		    	mMyHandler.removeMessages(HIDE_CONTROLER);
		    	mCloudHandler.removeMessages(PROGRESS_CHANGED);
		    	cancelDelayHide();
		    	hideController();
		    	finish();	      
		    }
		}); 
		
		mBufferName = (TextView) findViewById(R.id.video_buffer_name);
		mBufferName.setText(mFile.mName);
		
		mBufferTip = (TextView) findViewById(R.id.buffer_tip);
		
		// Inflated without a parent, because the view is hosted by a PopupWindow rather than the
		// activity layout.
		mControlView = this.getLayoutInflater().inflate(R.layout.cloud_controler,
				null);
		mSoundSeekBar = (SeekBar) mControlView.findViewById(R.id.sound_seekbar);
		mSoundButton = (Button) mControlView.findViewById(R.id.sound_button);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mMaxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		mSoundButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 静音开关
				mIsSilent = !mIsSilent;
				changeSound(mCurrentVolume);
				changeVoiceUI(mIsSilent);
			}
		});

		// 获取当前音量
		int audio = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		mSoundSeekBar.setMax(100);
		// The stream volume is mapped to the 0–100 slider. For example, volume 7 of a maximum of
		// 15 gives 7*100/15 = 46.
		mSoundSeekBar.setProgress(audio * 100 / mMaxVol);
		mCurrentVolume = audio;
		changeVoiceUI(mIsSilent);
		mControlView.setVisibility(View.GONE);

		mPreButton =(Button)mControlView.findViewById(R.id.pre_button); 
		mNextButton =(Button)mControlView.findViewById(R.id.next_button); 
		
		// The popup is created without a size. The idle handler later sizes it to mControlWidth x
		// mControlHeight.
		mControl = new PopupWindow(mControlView);
		mDurationView = this.getLayoutInflater().inflate(
				R.layout.cloud_video_control_duration, null);
		mBackButton = (Button) mDurationView
				.findViewById( R.id.cloud_video_back_button );
		
		/**
		 * 设置高清按钮是否可见
		 */
		mDefButton = (Button) mDurationView.findViewById(R.id.def_change_button);	
		// mHasHd is still false at this point, so the button starts hidden until mCheckHdHandler
		// reports a high-quality version.
		if(mHasHd){
			mDefButton.setVisibility(Button.VISIBLE);
		}else{
			mDefButton.setVisibility(Button.INVISIBLE);
		}	
		
		
		mName = (XLTextView) mDurationView.findViewById(R.id.video_name);
		mName.setText(mFile.mName);
		
		
		/**
		 * 返回按钮
		 */
		mBackButton.setOnClickListener( new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	mCloudHandler.removeMessages(1200);
		    	mMyHandler.removeMessages(HIDE_CONTROLER);
		    	mCloudHandler.removeMessages(PROGRESS_CHANGED);
		    	cancelDelayHide();
		    	hideController();
		    	finish();
		    }
		});
		
		
		/**
		 * 高清按钮
		 */
		mDefButton.setOnClickListener( new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// 隐藏控制条
		    	hideController();
		    	
		    	mMyHandler.removeMessages(PROGRESS_CHANGED);
				mMyHandler.removeMessages(HIDE_CONTROLER);
		    	// The saved position is restored by onPrepared once the other stream is ready. The
		    	// progress and hide messages are removed so the old stream's ticks stop.
		    	mCheckPosition = mCloudVideo.getCurrentPosition();		    	
		    	mIsHD = !mIsHD;
		    	mCloudVideo.pause();
		    	mBufferTip.setText("清晰度切换中，请稍候");
		    	
		    	mWaitingBar.setVisibility(View.VISIBLE);
		    	
		    	// Hidden while switching. mCheckHdHandler sets it visible again after the next
		    	// playable reply, if that reply confirms a high-quality version.
		    	mDefButton.setVisibility(View.INVISIBLE);
		    	
		    	// Called after the flag flips, so the icon shows def_normal while high quality is
		    	// selected and def_hd otherwise.
		    	changeDefButtonUI();
		    	
		    	if(mIsHD){
					new Thread( new Runnable(){
						
						@Override
						public void run() {
							FeedBox.getInstance().playVod(mFile.mFolderUserId,mFile.mPath + mFile.mName, true, mCloudHandler ,"");					
						}
						
					}).start();
		    	}else{
					new Thread( new Runnable(){
						
						@Override
						public void run() {
							FeedBox.getInstance().playVod(mFile.mFolderUserId, mFile.mPath + mFile.mName, false, mCloudHandler ,"");					
						}
						
					}).start();
		    	}
		    }
		});
		
		mDurationView.setVisibility(View.GONE);
		
		mDuration = new PopupWindow(mDurationView);
		mPos = -1;
		mPlayButton = (Button) mControlView.findViewById(R.id.playbutton);
		// The play button stays inert until onPrepared makes it clickable.
		mPlayButton.setClickable(false);
			
		// 滑动监听
		mSoundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// 如果改变的话，更随之改变的就是音量哦
					if (!mIsSilent) {
						// Slider percent is mapped back to a volume index. For example, 50 with a
						// maximum of 15 gives 7. While silent, the slider moves without changing
						// the volume.
						changeSound(mMaxVol * progress / 100);
					}
				}
			}
		});
		

		mCloudVideo = (CloudVideo) findViewById(R.id.vv);
		// Deferred until the main queue is idle, so that the anchor view is attached when the
		// popups are shown. Returning false removes the handler after one run.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {

			@Override
			public boolean queueIdle() {
				if (mControl != null&& mCloudVideo.isShown()) {
					mControl.showAtLocation(
							(View) findViewById(R.id.vv),
							Gravity.BOTTOM, 0, 0);
					mControl.update(0, 0, mControlWidth, mControlHeight);
				}
				if (mDuration != null&& mCloudVideo.isShown()) {
					mDuration.showAtLocation(
							(View) findViewById(R.id.vv),
							Gravity.TOP, 0, 0);
					mDuration.update(0, 0, mControlWidth, mControlHeight);
				}
				return false;
			}
		});
		hideController();
		
		mHasPlayHour = (ImageView) mDurationView.findViewById(R.id.has_player_hour);
		mHasPlayTenMinute = (ImageView) mDurationView.findViewById(R.id.has_player_ten_minute);
		mHasPlayOneMinute = (ImageView) mDurationView.findViewById(R.id.has_player_one_minute);
		mHasPlayTenSecond= (ImageView) mDurationView.findViewById(R.id.has_player_ten_second);
		mHasPlayOneSecond = (ImageView) mDurationView.findViewById(R.id.has_player_one_second);
		mTotalHour = (ImageView)mDurationView.findViewById(R.id.total_player_hour);
		mTotalTenMinute = (ImageView)mDurationView.findViewById(R.id.total_player_ten_minute);
		mTotalOneMinute = (ImageView)mDurationView.findViewById(R.id.total_player_one_minute);
		mTotalTenSecond = (ImageView)mDurationView.findViewById(R.id.total_player_ten_second);
		mTotalOneSecond = (ImageView)mDurationView.findViewById(R.id.total_player_one_second);
		
		
		// 当视频画面大小改变的时候进行处理
		mCloudVideo.setMySizeChangeLinstener( new CloudVideo.MySizeChangeLinstener(){
			@Override
			public void doMyThings() {
				setVideoScale(CloudVideoActivity.SCREEN_FULL);
				mIsFullScreen = true;
			}
			
		});
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Resuming schedules a hide. Pausing leaves the controls up, because the pending hide was
		// cancelled first.
		mPlayButton.setOnClickListener( new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	cancelDelayHide();
		    	if ( mIsPause ) {
	    			//单击播放
					  mCloudVideo.start();
					  mPlayButton.setBackgroundResource(R.drawable.video_pause_normal);
					  hideControllerDelay();
				  }else{
					  //单击暂停
					  mCloudVideo.pause();
					  mPlayButton.setBackgroundResource(R.drawable.video_play_normal);
				  }
		    	mIsPause = !mIsPause;
		    }

		}); 
		// The seek bar stays hidden until onPrepared, when its range and listener are set.
		mSeekBar = (SeekBar) mDurationView.findViewById(R.id.seekbar);  
		mSeekBar.setVisibility(View.GONE); 
				
		getScreenSize();
		
		
		// Fed only from onTouchEvent, so taps on the popups themselves do not reach it.
		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						if (mIsFullScreen) {
							setVideoScale(SCREEN_DEFAULT);
						} else {
							Log.d(TAG, "设为全屏");
							setVideoScale(SCREEN_FULL);
						}
						mIsFullScreen = !mIsFullScreen;
						Util.log(TAG, "onDoubleTap");
						if(!mIsControlShow){
							showController();
							hideControllerDelay();
						}else{
							cancelDelayHide();
							hideController();
						}						
						return true;
					}
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						Util.log(TAG, "onSingleTapConfirmed: " + mIsControlShow);
						if (!mIsControlShow) {						//单击显示
							showController();
							hideControllerDelay();
						} else {									//单击收回
							mCloudHandler.removeMessages(PROGRESS_CHANGED);
							cancelDelayHide();
							hideController();
						}
						return true;
					}
					@Override
					public void onLongPress(MotionEvent e) {
						if ( mIsPause ) {							//长按播放
							mCloudVideo.start();
							mPlayButton.setBackgroundResource(R.drawable.video_pause_normal);
							cancelDelayHide();
							hideControllerDelay();
						} else {									//长按暂停
							mCloudVideo.pause();
							mPlayButton.setBackgroundResource(R.drawable.video_play_normal);
							cancelDelayHide();
							showController();
						}
						mIsPause = !mIsPause;
					}
					
				});
		// Runs when a bound stream is ready, both for the first file and after each quality switch
		// or previous/next request.
		mCloudVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				
				mPlayButton.setClickable(true);
				
				mBufferTip.setText("缓冲中,请稍候...");
				mWaitingBar.setVisibility(View.GONE);
				
				mCloudVideo.setVisibility(View.VISIBLE);
				mControlView.setVisibility(View.VISIBLE);
				mDurationView.setVisibility(View.VISIBLE);
				mSeekBar.setVisibility(View.VISIBLE);

				showController();

				// The listener is attached only here, after the range is known. Seek bar values
				// are milliseconds passed straight to seekTo, and releasing the thumb schedules a
				// hide.
				mSeekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							public void onStopTrackingTouch(SeekBar seekBar) {
								mMyHandler.sendEmptyMessageDelayed(
										HIDE_CONTROLER, TIME);
							}

							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								if (fromUser) {
									mCloudVideo.seekTo( progress );
								}
							}
						});
				
				setVideoScale(SCREEN_DEFAULT);
				mIsFullScreen = false;
				if(!mIsControlShow){
					showController();
					hideControllerDelay();
				}
				

				// The duration in milliseconds becomes the seek bar's max, so progress values and
				// player positions share one scale.
				int i = mCloudVideo.getDuration();
				mTotalDur = i;
				mSeekBar.setMax(i);
				
				i = i / 1000;
				int minute = i / 60;
				int hour = minute / 60;
				int second = i % 60;
				minute %= 60;
								
				String hourString = String.format("%02d", hour);
				String minuteString = String.format("%02d",minute);
				String secondString = String.format("%02d",second);
				
				changeTimeUI(hourString,minuteString,secondString,1);//0代表当前时间，1代表总时间
				mCloudVideo.start();
				mIsPause = false;
				
				// A quality switch resumes once at the position saved when the switch button was
				// pressed. The seek follows start().
				if ( mCheckPosition > 0 ) {
					mCloudVideo.seekTo( mCheckPosition );
					mCheckPosition = 0;
				}
				
				
				mPlayButton.setBackgroundResource(R.drawable.video_pause_normal);
				hideControllerDelay();
				
				// Starts the once-per-second progress loop. It also clears the waiting overlay on
				// its first tick.
				mMyHandler.sendEmptyMessage(PROGRESS_CHANGED);
				
			}

		});

		/*
		 * 设置信息监听
		 */
		mCloudVideo.setOnInfoListener(new MediaPlayer.OnInfoListener(){

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// When buffering starts, the controls are hidden and the info row is shown. When
				// it ends, the row is hidden and mTmpInt is set to 0, which arms the full-buffer
				// seek in the buffering listener.
				if ( MediaPlayer.MEDIA_INFO_BUFFERING_START == what ){
					//将菜单隐藏起来
					hideController();
					mInfoLL.setVisibility(View.VISIBLE);
				}else if ( MediaPlayer.MEDIA_INFO_BUFFERING_END == what ){
					mTmpInt = 0;
					mInfoLL.setVisibility(View.GONE);
				}
				return false;
			}
			
		});
		
		/*
		 * 设置播放完毕自动关闭界面
		 */
		mCloudVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer arg0) {
				// Reaching the end closes the screen with RESULT_CANCELED.
				setResultCode(Activity.RESULT_CANCELED);
				finish();
			}
			
		});
		
		mCloudVideo.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.i(TAG, "出现错误  " + what + " : " + extra);
				// For these two extra codes the player is reset, the same URL is rebound and
				// playback seeks one second before the last known position. For example, mCurPos
				// 65000 seeks to 64000, while 800 stays at 800. Any other error closes the screen
				// with RESULT_FIRST_USER. Returning true marks the error as handled.
				if(extra == -1004||extra == -1007){
					mWaitingBar.setVisibility(View.VISIBLE);
					mCloudVideo.mMediaPlayer.reset();
					mCloudVideo.setVideoURI( mUri,CloudVideoActivity.this);
					Log.i(TAG, mUri.toString());
					Log.i(TAG, "progress  " + mCurPos);
					mCloudVideo.seekTo(mCurPos-1000>0?mCurPos-1000:mCurPos );
					
				}else{
					setResultCode(Activity.RESULT_FIRST_USER);
					finish();
				}
				return true;
			}
			
		});
		
		//记录缓冲的百分比，以便后面更新进度
		mCloudVideo.setOnBufferingListener( new MediaPlayer.OnBufferingUpdateListener(){
			@Override
			public void onBufferingUpdate(MediaPlayer mp,
					int percent) {
				mBufferPer = percent;		
				
				// When buffering reaches 100 after an end-of-buffering or partial report, the
				// player seeks ahead by 10% of the duration and straight back. This happens only
				// if the ahead point lies within the duration. For example, a total of 600000 and
				// mCurPos 120000 seeks to 180000, then back to 120000.
				if(percent==100&&mTmpInt==0&&mCurPos>0){
					int ten_per_dur = (int)(mTotalDur * 0.1);
					if((mCurPos + ten_per_dur) < mCloudVideo.getDuration()){
						mCloudVideo.seekTo(mCurPos+ten_per_dur );
						mCloudVideo.seekTo(mCurPos);
					}
					mTmpInt = 1;
				}
				
				if(percent < 100){
					mTmpInt = 0;
				}
			
			}
		});
		

		mPreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				jump2PreviousVideo();
			}
		});		
		
		mNextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				jump2NextVideo();
			}
		});
		
	}
	
	/**
	 * The parameter shadows the field. The icon reflects mCurrentVolume in thirds of the maximum.
	 * For example, with a maximum of 15: 1–5 is level 1, 6–10 is level 2, 11–15 is level 3 and 0
	 * is off.
	 */
	private void changeVoiceUI(boolean mIsSilent){
		if(mIsSilent){
			mSoundButton.setBackgroundResource(R.drawable.video_voice_off);
		}else{
			if(mCurrentVolume > 0&&mCurrentVolume <= mMaxVol/3){
				mSoundButton.setBackgroundResource(R.drawable.video_voice_1);
			}else if(mCurrentVolume > mMaxVol/3&&mCurrentVolume <= 2*mMaxVol/3){
				mSoundButton.setBackgroundResource(R.drawable.video_voice_2);
			}else if(mCurrentVolume > 2*mMaxVol/3&&mCurrentVolume<=mMaxVol){
				mSoundButton.setBackgroundResource(R.drawable.video_voice_3);
			}else if(mCurrentVolume == 0){
				mSoundButton.setBackgroundResource(R.drawable.video_voice_off);
			}
		}
		
	}
	
	/**
	 * Only the icon changes here. The request that actually switches quality is made by the
	 * quality button's listener.
	 */
	private void changeDefButtonUI(){
		if(mIsHD){
			mDefButton.setBackgroundResource( R.drawable.def_normal );
		}else{
			mDefButton.setBackgroundResource( R.drawable.def_hd );
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts playback only on the four release strings listed, the same ones for which
		// onPause pauses.
		if (Build.VERSION.RELEASE.equals("2.0")
				||Build.VERSION.RELEASE.equals("2.1")
				||Build.VERSION.RELEASE.equals("2.3.1")
				||Build.VERSION.RELEASE.equals("2.3.5")){
			if(mCloudVideo!=null){
			   if(!mCloudVideo.isPlaying()){
				   mCloudVideo.start();
			   }
			}
		}
		
		mPlayButton.setBackgroundResource(R.drawable.video_pause_normal);
	}
	
	/**
	 * 显示时间判断进入
	 */
	private void changeTimeUI(String hourString,String minuteString,String secondString,int type){

		// split("") puts no empty string before the characters, so "05" gives ["0", "5"]: [0] is
		// the tens digit and [1] the units digit. For the hour only the units digit is read.
		int hourStringInt = Integer.parseInt(hourString.split("")[1]);
		int tenMinuteStringInt = Integer.parseInt(minuteString.split("")[0]);
		int oneMinuteStringInt = Integer.parseInt(minuteString.split("")[1]);
		int tenSecondStringInt = Integer.parseInt(secondString.split("")[0]);
		int oneSecondStringInt = Integer.parseInt(secondString.split("")[1]);
		   
		// type 0 draws the played time in green and type 1 draws the total time in gray. Any other
		// type draws nothing. Each digit 0–9 selects its own drawable.
		if(type == 0){
			switch (hourStringInt) {
			case 0:
				mHasPlayHour.setImageResource(R.drawable.green_0);
				break;
			case 1:
				mHasPlayHour.setImageResource(R.drawable.green_1);
				break;
			case 2:
				mHasPlayHour.setImageResource(R.drawable.green_2);
				break;
			case 3:
				mHasPlayHour.setImageResource(R.drawable.green_3);
				break;
			case 4:
				mHasPlayHour.setImageResource(R.drawable.green_4);
				break;
			case 5:
				mHasPlayHour.setImageResource(R.drawable.green_5);
				break;
			case 6:
				mHasPlayHour.setImageResource(R.drawable.green_6);
				break;
			case 7:
				mHasPlayHour.setImageResource(R.drawable.green_7);
				break;
			case 8:
				mHasPlayHour.setImageResource(R.drawable.green_8);
				break;
			case 9:
				mHasPlayHour.setImageResource(R.drawable.green_9);
				break;
			}
			switch (tenMinuteStringInt) {
			case 0:
				mHasPlayTenMinute.setImageResource(R.drawable.green_0);
				break;
			case 1:
				mHasPlayTenMinute.setImageResource(R.drawable.green_1);
				break;
			case 2:
				mHasPlayTenMinute.setImageResource(R.drawable.green_2);
				break;
			case 3:
				mHasPlayTenMinute.setImageResource(R.drawable.green_3);
				break;
			case 4:
				mHasPlayTenMinute.setImageResource(R.drawable.green_4);
				break;
			case 5:
				mHasPlayTenMinute.setImageResource(R.drawable.green_5);
				break;
			case 6:
				mHasPlayTenMinute.setImageResource(R.drawable.green_6);
				break;
			case 7:
				mHasPlayTenMinute.setImageResource(R.drawable.green_7);
				break;
			case 8:
				mHasPlayTenMinute.setImageResource(R.drawable.green_8);
				break;
			case 9:
				mHasPlayTenMinute.setImageResource(R.drawable.green_9);
				break;
			}
			switch (oneMinuteStringInt) {
			case 0:
				mHasPlayOneMinute.setImageResource(R.drawable.green_0);
				break;
			case 1:
				mHasPlayOneMinute.setImageResource(R.drawable.green_1);
				break;
			case 2:
				mHasPlayOneMinute.setImageResource(R.drawable.green_2);
				break;
			case 3:
				mHasPlayOneMinute.setImageResource(R.drawable.green_3);
				break;
			case 4:
				mHasPlayOneMinute.setImageResource(R.drawable.green_4);
				break;
			case 5:
				mHasPlayOneMinute.setImageResource(R.drawable.green_5);
				break;
			case 6:
				mHasPlayOneMinute.setImageResource(R.drawable.green_6);
				break;
			case 7:
				mHasPlayOneMinute.setImageResource(R.drawable.green_7);
				break;
			case 8:
				mHasPlayOneMinute.setImageResource(R.drawable.green_8);
				break;
			case 9:
				mHasPlayOneMinute.setImageResource(R.drawable.green_9);
				break;
			}
			switch (tenSecondStringInt) {
			case 0:
				mHasPlayTenSecond.setImageResource(R.drawable.green_0);
				break;
			case 1:
				mHasPlayTenSecond.setImageResource(R.drawable.green_1);
				break;
			case 2:
				mHasPlayTenSecond.setImageResource(R.drawable.green_2);
				break;
			case 3:
				mHasPlayTenSecond.setImageResource(R.drawable.green_3);
				break;
			case 4:
				mHasPlayTenSecond.setImageResource(R.drawable.green_4);
				break;
			case 5:
				mHasPlayTenSecond.setImageResource(R.drawable.green_5);
				break;
			case 6:
				mHasPlayTenSecond.setImageResource(R.drawable.green_6);
				break;
			case 7:
				mHasPlayTenSecond.setImageResource(R.drawable.green_7);
				break;
			case 8:
				mHasPlayTenSecond.setImageResource(R.drawable.green_8);
				break;
			case 9:
				mHasPlayTenSecond.setImageResource(R.drawable.green_9);
				break;
			}
			switch (oneSecondStringInt) {
			case 0:
				mHasPlayOneSecond.setImageResource(R.drawable.green_0);
				break;
			case 1:
				mHasPlayOneSecond.setImageResource(R.drawable.green_1);
				break;
			case 2:
				mHasPlayOneSecond.setImageResource(R.drawable.green_2);
				break;
			case 3:
				mHasPlayOneSecond.setImageResource(R.drawable.green_3);
				break;
			case 4:
				mHasPlayOneSecond.setImageResource(R.drawable.green_4);
				break;
			case 5:
				mHasPlayOneSecond.setImageResource(R.drawable.green_5);
				break;
			case 6:
				mHasPlayOneSecond.setImageResource(R.drawable.green_6);
				break;
			case 7:
				mHasPlayOneSecond.setImageResource(R.drawable.green_7);
				break;
			case 8:
				mHasPlayOneSecond.setImageResource(R.drawable.green_8);
				break;
			case 9:
				mHasPlayOneSecond.setImageResource(R.drawable.green_9);
				break;
			}			
		}else if(type == 1){
			switch (hourStringInt) {
			case 0:
				mTotalHour.setImageResource(R.drawable.gray_0);
				break;
			case 1:
				mTotalHour.setImageResource(R.drawable.gray_1);
				break;
			case 2:
				mTotalHour.setImageResource(R.drawable.gray_2);
				break;
			case 3:
				mTotalHour.setImageResource(R.drawable.gray_3);
				break;
			case 4:
				mTotalHour.setImageResource(R.drawable.gray_4);
				break;
			case 5:
				mTotalHour.setImageResource(R.drawable.gray_5);
				break;
			case 6:
				mTotalHour.setImageResource(R.drawable.gray_6);
				break;
			case 7:
				mTotalHour.setImageResource(R.drawable.gray_7);
				break;
			case 8:
				mTotalHour.setImageResource(R.drawable.gray_8);
				break;
			case 9:
				mTotalHour.setImageResource(R.drawable.gray_9);
				break;
			}
			switch (tenMinuteStringInt) {
			case 0:
				mTotalTenMinute.setImageResource(R.drawable.gray_0);
				break;
			case 1:
				mTotalTenMinute.setImageResource(R.drawable.gray_1);
				break;
			case 2:
				mTotalTenMinute.setImageResource(R.drawable.gray_2);
				break;
			case 3:
				mTotalTenMinute.setImageResource(R.drawable.gray_3);
				break;
			case 4:
				mTotalTenMinute.setImageResource(R.drawable.gray_4);
				break;
			case 5:
				mTotalTenMinute.setImageResource(R.drawable.gray_5);
				break;
			case 6:
				mTotalTenMinute.setImageResource(R.drawable.gray_6);
				break;
			case 7:
				mTotalTenMinute.setImageResource(R.drawable.gray_7);
				break;
			case 8:
				mTotalTenMinute.setImageResource(R.drawable.gray_8);
				break;
			case 9:
				mTotalTenMinute.setImageResource(R.drawable.gray_9);
				break;
			}
			switch (oneMinuteStringInt) {
			case 0:
				mTotalOneMinute.setImageResource(R.drawable.gray_0);
				break;
			case 1:
				mTotalOneMinute.setImageResource(R.drawable.gray_1);
				break;
			case 2:
				mTotalOneMinute.setImageResource(R.drawable.gray_2);
				break;
			case 3:
				mTotalOneMinute.setImageResource(R.drawable.gray_3);
				break;
			case 4:
				mTotalOneMinute.setImageResource(R.drawable.gray_4);
				break;
			case 5:
				mTotalOneMinute.setImageResource(R.drawable.gray_5);
				break;
			case 6:
				mTotalOneMinute.setImageResource(R.drawable.gray_6);
				break;
			case 7:
				mTotalOneMinute.setImageResource(R.drawable.gray_7);
				break;
			case 8:
				mTotalOneMinute.setImageResource(R.drawable.gray_8);
				break;
			case 9:
				mTotalOneMinute.setImageResource(R.drawable.gray_9);
				break;
			}
			switch (tenSecondStringInt) {
			case 0:
				mTotalTenSecond.setImageResource(R.drawable.gray_0);
				break;
			case 1:
				mTotalTenSecond.setImageResource(R.drawable.gray_1);
				break;
			case 2:
				mTotalTenSecond.setImageResource(R.drawable.gray_2);
				break;
			case 3:
				mTotalTenSecond.setImageResource(R.drawable.gray_3);
				break;
			case 4:
				mTotalTenSecond.setImageResource(R.drawable.gray_4);
				break;
			case 5:
				mTotalTenSecond.setImageResource(R.drawable.gray_5);
				break;
			case 6:
				mTotalTenSecond.setImageResource(R.drawable.gray_6);
				break;
			case 7:
				mTotalTenSecond.setImageResource(R.drawable.gray_7);
				break;
			case 8:
				mTotalTenSecond.setImageResource(R.drawable.gray_8);
				break;
			case 9:
				mTotalTenSecond.setImageResource(R.drawable.gray_9);
				break;
			}
			switch (oneSecondStringInt) {
			case 0:
				mTotalOneSecond.setImageResource(R.drawable.gray_0);
				break;
			case 1:
				mTotalOneSecond.setImageResource(R.drawable.gray_1);
				break;
			case 2:
				mTotalOneSecond.setImageResource(R.drawable.gray_2);
				break;
			case 3:
				mTotalOneSecond.setImageResource(R.drawable.gray_3);
				break;
			case 4:
				mTotalOneSecond.setImageResource(R.drawable.gray_4);
				break;
			case 5:
				mTotalOneSecond.setImageResource(R.drawable.gray_5);
				break;
			case 6:
				mTotalOneSecond.setImageResource(R.drawable.gray_6);
				break;
			case 7:
				mTotalOneSecond.setImageResource(R.drawable.gray_7);
				break;
			case 8:
				mTotalOneSecond.setImageResource(R.drawable.gray_8);
				break;
			case 9:
				mTotalOneSecond.setImageResource(R.drawable.gray_9);
				break;
			}
		}
	}
	/**
	 * 设置控制器可见的
	 */
	private void showController() {
			// Does nothing while the video view is not shown. Both popups are anchored to it, the
			// bottom one for playback controls and the top one for the title and times.
			if (mControl != null
					&& mCloudVideo.isShown()) {
				mControl.showAtLocation((View) findViewById(R.id.vv),
						Gravity.BOTTOM, 0, 0);
				mDuration.showAtLocation((View) findViewById(R.id.vv),
						Gravity.TOP, 0, 0);
				mIsControlShow = true;
			}
	}

	/**
	 * 隐藏控制器
	 */
	private void hideController() {
		// The shown flag is cleared only when the bottom popup was showing, and both popups are
		// dismissed together.
		if (mControl != null && mControl.isShowing()) {
			mControl.dismiss();
			mDuration.dismiss();
			mIsControlShow = false;
		}
	}

	/**
	 * 获取屏幕大小
	 */
	private void getScreenSize() {
		// Both sides are read and swapped as needed so the width is the larger one. For example,
		// 480x800 becomes width 800 and height 480, giving a control height of 160.
		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getHeight();
		mScreenHeight = display.getWidth();
		if (mScreenWidth < mScreenHeight) {
			int temp = mScreenWidth;
			mScreenWidth = mScreenHeight;
			mScreenHeight = temp;
		}
		mControlHeight = mScreenHeight / 3;
		mControlWidth = mScreenWidth;
	}

	/**
	 * 延时后隐藏控制条
	 */
	private void hideControllerDelay() {
		// Each call queues another message without removing earlier ones. Callers run
		// cancelDelayHide first when they want a single pending hide.
		mMyHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
	}
	
	/**
	 * 取消隐藏动作
	 */
	private void cancelDelayHide() {
		mMyHandler.removeMessages(HIDE_CONTROLER);
	}

	/**
	 * 设置视频播放大小。 size=0,全屏， size=1，原始大小。
	 * 
	 * @param size
	 */
	private void setVideoScale(int size) {
		// SCREEN_FULL stretches to the screen and hides the status bar. SCREEN_DEFAULT fits the
		// video inside the screen at its own aspect ratio. For example, an 800x480 screen and a
		// 640x360 video: 800*360 < 480*640, so the height becomes 800*360/640 + 0.5, giving 450,
		// and the width becomes 800. If either video dimension is not positive, the reported sizes
		// are passed on unchanged.
		switch (size) {
		case SCREEN_FULL:               //全屏播放的调用
			mCloudVideo.setVideoScale(mScreenWidth, mScreenHeight);
			// 设置全屏（不显示状态栏）
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;
		case SCREEN_DEFAULT:            //原始播放
			int videoWidth = mCloudVideo.getVideoWidth();
			int videoHeight = mCloudVideo.getVideoHeight();
			int width = mScreenWidth;
			int height = mScreenHeight;
			// for compatibility, we adjust size based on aspect ratio
			if (videoWidth > 0 && videoHeight > 0) {
				if (width * videoHeight >= height * videoWidth) {
					videoWidth = (int) ((float) (height * videoWidth)
							/ videoHeight + 0.5);
					videoHeight = height;

				} else {
					videoHeight = (int) ((float) (width * videoHeight)
							/ videoWidth + 0.5);
					videoWidth = width;
				}
			}

			Util.log(TAG, "screenWidth: " + videoWidth + " screenHeight: " + videoHeight);
			mCloudVideo.setVideoScale(videoWidth, videoHeight);
			break;
		}
	}

	/**
	 * Same volume logic as changeSound, except that the sound icon is not refreshed.
	 */
	private void updateVolume( int index ) {
		if (mAudioManager != null) {
			if (mIsSilent) {
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,true);
			} else {
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,false);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index,
						0);
			}
			mCurrentVolume = index;
		}
	}

	/**
	 * 改变声音
	 */
	private void changeSound(int progress) {
		// While silent the stream is muted, but the value is still stored. Toggling silence off
		// then calls this again with mCurrentVolume and restores that level.
		if (mAudioManager != null) {
			if (mIsSilent) {
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,true);
			} else {
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,false);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,progress,0);
			}
			mCurrentVolume = progress;
			changeVoiceUI(mIsSilent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 记录播放的位置
		if (mCloudVideo != null) {
			// The position is recorded on every pause. The player is paused only on the listed
			// release strings, though the icon always switches to play.
			mPlayer = mCloudVideo.getCurrentPosition();
			if (Build.VERSION.RELEASE.equals("2.0")
					||Build.VERSION.RELEASE.equals("2.1")
					||Build.VERSION.RELEASE.equals("2.3.1")
					||Build.VERSION.RELEASE.equals("2.3.5")){
				mCloudVideo.pause();
			}
			mPlayButton.setBackgroundResource(R.drawable.video_play_normal);
		}
		mIsControlShow = false;
	}

	/**
	 * The system's own volume-key handling runs first. This then syncs the slider and icon to the
	 * new level, and any level above zero clears the silent flag.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 判断当按下音量控制键的时候，改变得是声音，而不是媒体
		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode
				|| KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			if (mAudioManager != null && mSoundSeekBar != null) {
				int audio = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				if(audio>0&&mIsSilent){
					mIsSilent = false;
				}
				mSoundSeekBar.setProgress(audio * 100 / mMaxVol);
				mCurrentVolume = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				changeVoiceUI(mIsSilent);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press clears the stream mute without touching mIsSilent. For volume keys,
		// onKeyUp then reconciles the flag.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,false);
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that arrive before initUI has built the detector are left unconsumed.
		if ( mGestureDetector == null ){
			return false;
		}
		return mGestureDetector.onTouchEvent(event);
	}
	
	
	  /**
	   * Matches files by name and returns the first file with that name. It returns -1 when the
	   * name is absent and 0 when the list is null. A null curFile with a non-null list throws.
	   */
	  private int getVideoIndex( File curFile,ArrayList<File> files ){
		  int index = 0;
		  if (files != null){
		  List<String>  nameList= new ArrayList<String>();
		  for ( File f: files){
			  nameList.add(f.mName);
		  }
		  return nameList.indexOf(curFile.mName);
		  }
		  return index;
	}	 
	  
	 /*
	  * 切换上一个视频
	  */
	  private void jump2PreviousVideo(){
		  // Wraps from the first file to the last. For example, with 5 files, index 0 moves to 4.
		  // An index of -1 also moves to the last file.
		  if(mFileList!=null&& mFileList.size()!=0){
			  setResultCode(Activity.RESULT_CANCELED);//上一个和下一个不修改为RESULT_OK
				mSeekBar.setProgress(0);
				mSeekBar.setSecondaryProgress(0);
				mMyHandler.removeMessages(PROGRESS_CHANGED);
			  
			  if(mVideoIndex>0){
				  mFile = mFileList.get(mVideoIndex-1);				  
				  mVideoIndex = mVideoIndex-1;				  
			  }else{
				  mFile = mFileList.get(mFileList.size()-1);
				  mVideoIndex = mFileList.size()-1;				  
			  }
				mInfoLL.setVisibility(View.VISIBLE);
				mSeekBar.setSecondaryProgress(0);
			  //更改顶部控制条的视频名
			  mName.setText(mFile.mName);
			  // The player is reset before the request, so the old stream stops. The reply then
			  // rebinds through setVideoURI and onPrepared.
			  if(mCloudVideo.mMediaPlayer!=null){
				  mCloudVideo.mMediaPlayer.reset();
			  }
			  new Thread(){
				    public void run(){
				    	// The new file is always requested in standard quality, whatever mIsHD
				    	// holds. The reply arrives on mCloudHandler like the first request.
				    	if(mCloudVideo.mMediaPlayer!=null){
				    		FeedBox.getInstance().playVod(mFile.mFolderUserId, mFile.mPath + mFile.mName, 
				    				false, mCloudHandler, "");
				    	}
				    }
				}.start();
		  }
	  }
		 /*
		  * 切换下一个视频
		  */
	  	private void jump2NextVideo(){
			  if(mFileList!=null&& mFileList.size()!=0){
				  setResultCode(Activity.RESULT_CANCELED);			
					mSeekBar.setProgress(0);
					mSeekBar.setSecondaryProgress(0);
					mMyHandler.removeMessages(PROGRESS_CHANGED);	
				  
				  // Wraps from the last file back to the first. For example, with 5 files, index 4
				  // moves to 0. An index of -1 moves to 0.
				  if( mVideoIndex < (mFileList.size()-1)){
					  mFile = mFileList.get( mVideoIndex + 1 );
					  mVideoIndex = mVideoIndex + 1;
				  }else{
					  mFile = mFileList.get( 0 );
					  mVideoIndex = 0;
				  }
					mInfoLL.setVisibility(View.VISIBLE);
					
					mSeekBar.setSecondaryProgress(0);
				  //更改顶部控制条的视频名
				  mName.setText(mFile.mName);
				  if(mCloudVideo.mMediaPlayer!=null){
					  mCloudVideo.mMediaPlayer.reset();
				  }
					new Thread(){
					    public void run(){
					    	if(mCloudVideo.mMediaPlayer!=null){
					    		FeedBox.getInstance().playVod(mFile.mFolderUserId, mFile.mPath + mFile.mName, 
					    				false, mCloudHandler, "");				    		
					    	}

					    }
					}.start();
			  }
		  }
	  	
	  	
	  	
	  /**
	   * Private holder with a single path field.
	   */
	  private class CloudVideoVO{
		 private String cloudPath;
	  } 
	  
}
