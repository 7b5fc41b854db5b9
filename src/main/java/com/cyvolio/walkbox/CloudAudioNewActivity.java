/*
 * Plays a list of cloud-stored audio files with a cover image, scrolling lyrics, digit-image
 * clocks and a swappable playlist page. Each track is loaded through a chain of asynchronous
 * steps. A FeedBox audio-detail request answers on mCloudHandler, and the returned URL goes to
 * MediaPlayer through prepareAsync. onPrepared then starts playback and asks for the track's name
 * info, whose reply fills in the title, cover and lyrics. While a track plays, mHandler ticks once
 * a second to move the seek bar, the list progress, the clock and the lyric line; mFiles and
 * mPlayFlagList are parallel lists shared by the track-switching methods and the adapter, and
 * further folder pages are appended on demand through getNextPage and onGetFileList.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.file.AudioDetail;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.file.FileList;
import com.cyvolio.walkbox.protocol.realname.MusicRealNameInfo;
import com.cyvolio.walkbox.utils.DownLoadManager;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.ImageLoader;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLLrc;
import com.cyvolio.walkbox.utils.XLLrcView;
import com.cyvolio.walkbox.view.ReconsHeadFootAdapter;
import com.cyvolio.walkbox.view.ReconsPulldownListView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class CloudAudioNewActivity extends Activity {
	private static final String TAG = "CloudAudioNewActivity";	//debug标签
	
	/**
	 * SHOW_LRC and PROGRESS_CHANGED share the value 3. Sending or removing SHOW_LRC on mHandler
	 * therefore starts or stops the same once-a-second loop that is handled under
	 * PROGRESS_CHANGED.
	 */
	private static final int SHOW_LRC = 3;						//显示歌词
	
	/**
	 * Extra keys written by startCloudAudio and read back in onCreate; both sides must use the
	 * same keys.
	 */
	public static final String CLOUD_FILE = "CLOUD_FILE";		//当前文件
	public static final String CLOUD_FILE_LIST = "CLOUD_FILE_LIST";//文件列表
	public static final String DATA_TOTAL_PAGE_NUM = "DATA_TOTAL_PAGE_NUM";//所在列表的总页数
	
	private static final int	PROGRESS_CHANGED = 3;	//播放进度刷新
	private static final int	AVATAR_DOWN_OK = 10;	//头像下载完成
	private static final int	ON_PAUSE_PROGRESS_CHANGED = 5;
	
	private FeedBox mFeedBox;								//XPan用户数据管理类
	private RelativeLayout mPlayMainLayout;					//播放界面总布局
	private ViewFlipper mContainerLayout;					//用于切换播放列表和播放页
	
	private ImageView mAvatarHighLight;						//封面高光
	private ImageView mAvatarThumbView;						//封面
	private int mAvatarThumbWidth;							//封面的尺寸
	private RelativeLayout mAvatarLayout;					//封面布局

	private ImageView mBackBtn;								//退出按钮
	private ImageView mChangeViewBtn;						//切换到列表页或者播放页按钮
	
	private LinearLayout mPlayShowLayout;					//播放时包含歌词和封面的布局
	private TextView mPlayNoticeText;						//缓冲、暂停或播放失败时的说明
	private ImageView mPlayedTenMinute;						//显示已播放时长，十分钟位
	private ImageView mPlayedOneMinute;						//一分钟位
	private ImageView mPlayedTenSecond;						//十秒钟位
	private ImageView mPlayedOneSecond;						//秒位
	private ImageView mTotalTenMinute;						//显示音频总时长，十分钟位
	private ImageView mTotalOneMinute;						//一分钟位
	private ImageView mTotalTenSecond;						//十秒位
	private ImageView mTotalOneSecond;						//秒位

	private Button mPlayButton;								//播放与暂停按钮
	
	private Button mPreviousAudioButton;					//上一首按钮
	
	private Button mNextAudioButton;						//下一首按钮
	
	private SeekBar mSeekBar;								//滚动条
	private int mLastMotionX;								//记录触摸位置，用于滑动判断
	private XLLrcView mLrcLayout;							//歌词显示布局
	private int mLrcTopMarginNormal;						//歌词显示距离顶端的距离，有两个值
	private int mLrcTopMarginExpand;
	/**
	 * 0 while the play page is shown and 1 while the playlist page is shown; changeView flips it,
	 * and several list callbacks act only when it is 1.
	 */
	private int mDefaultView = 0;							//默认打开播放界面
	
	private boolean mIsPlayPause = false;					//是否暂停
	private boolean mIsMediaPlayerPrepared = false;			//mediaplayer是否已准备好
	private boolean mIsError = false;						//错误状态
	private File mFile;										//音频文件
	
	private AnimationDrawable mPlayItemIcon;				//播放列表中的播放动画

	private TextView mAudioNameText;						//音频名称
	private TextView mAudioSingerNameText;					//演唱者
	private TextView mAlbumNameText;						//专辑名称
	private MediaPlayer mMediaPlayer;
	private Uri mUri;
	private AudioDetail mAudioDetail;
	
	/**
	 * One flag per entry of mFiles at the same index; the true entry marks the current track for
	 * the adapter. It must grow whenever mFiles grows, or set() and get() on the new indexes fail.
	 */
	private ArrayList<Boolean>mPlayFlagList = new ArrayList<Boolean>();
	private Bitmap mAvatarBitmap;							//封面的bitmap图片
	
	/**
	 * Lyric lines keyed by their order 0, 1, 2 as built by read, not by time; the time of each
	 * line lives inside its XLLrc.
	 */
	private TreeMap<Integer, XLLrc> mLrcMap = new TreeMap<Integer, XLLrc>();//歌词，一行一条
	
	private ArrayList<File>mFiles = new ArrayList<File>();	//当前文件列表

	
	private ImageLoader mImageLoader;						//图片下载
	private DownLoadManager mDownLoadManager;				
	
	private int[] mAlbumPadding = new int[4];
	private int[] mAlbumHiLightPadding = new int[4];
	private int mAudioIndex;								//文件在列表中的序号
	private int mTotalDur;									//音频总时长
	private int mBufferPer;									//缓冲百分比
	
	private ReconsPulldownListView mPlayList;				//音频播放列表
	private MyAdapter mAdapter;								//播放列表用到的adapter
	private ProgressBar mListProgress;						//歌曲进度
	

	/**
	 * mClickCount counts user-triggered track changes and mPrepareCount counts audio-detail
	 * replies. The reply handler acts only when the two are equal, so replies left over from
	 * earlier taps are not played.
	 */
	private int mClickCount = 0;							//点击次数
	private int mPrepareCount = 0;							//准备的次数
	/**
	 * -1 means no folder page has been loaded here yet; otherwise it holds the last page number
	 * appended. mPageNum is the total page count, and mPageNo == mPageNum means there is nothing
	 * left to load.
	 */
	private int mPageNo = -1;
	private int mPageNum = 0;
	/**
	 * Page the opening file came from; its files arrived in the intent list, so paging skips it.
	 */
	private int mOriginPageNo = -1;							//原始页码
	private boolean mIsAutoLoadMore = true;					//是否自动加载
	/**
	 * True while the next page is being fetched because playback ran past the last loaded track;
	 * it blocks repeat requests while the next and play buttons stay disabled.
	 */
	private boolean mIsLastWating = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mFeedBox = FeedBox.getInstance();				//初始化XPan用户信息

		if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
			mMediaPlayer.release();						//mediaplayer互斥
			mMediaPlayer = null;
		}
		
		mDownLoadManager = new DownLoadManager(this);
		mImageLoader = new ImageLoader(mCloudHandler, mDownLoadManager, -993, 2);
		
		// onCreate needs all three extras written by startCloudAudio.
		mFile = getIntent().getExtras().getParcelable(CLOUD_FILE);
		mFiles = getIntent().getExtras().getParcelableArrayList(CLOUD_FILE_LIST);
		mPageNum = getIntent().getExtras().getInt(DATA_TOTAL_PAGE_NUM);
		mOriginPageNo = mFile.mPageNo;
		
		// A page number of 0 is treated as a complete list: with mPageNo and mPageNum both 0,
		// isDataRemain reports nothing left and no page is requested.
		if(mOriginPageNo == 0){
			mPageNo = 0;
			mPageNum = 0;
		}
		/*只有一页且打开的文件就在这一页时，页码就是1，否则是-1，需要重新加载*/
		if(mPageNum != 0 && mOriginPageNo ==mPageNum && mOriginPageNo == 1)
			mPageNo = 1;
		
		
		// Must run before initUI, because the adapter set there reads mPlayFlagList for each row.
		mAudioIndex = getAudioIndex(mFile, mFiles);		//音频在列表中的序号
		
		// The sizes must be known before initUI applies them to the cover layout.
		initScreenSize();
		
		mPlayItemIcon = (AnimationDrawable)getResources().getDrawable(R.anim.play_list_anim);
		
		initUI();
		
		// Starts the first track; the reply arrives as message 314 on mCloudHandler, which leads
		// to setAudioUri and playback.
		mFeedBox.getAudioDetail(mFile.mUserId, mFile.mNodeId, mCloudHandler, "");	//获取音频详细信息
	}
	
	/*进入audio播放界面*/
	public static void startCloudAudio(final Activity context, final File file, final ArrayList<File> audioList, final int pageNum, final int requestCode){
		// Opens the player for result, passing the file, the list of tracks the caller already
		// holds and the folder's total page count.
		Intent i = new Intent(context, CloudAudioNewActivity.class);
		Bundle b = new Bundle();
		b.putInt(DATA_TOTAL_PAGE_NUM, pageNum);		
		b.putParcelable(CLOUD_FILE, file);
		b.putParcelableArrayList(CLOUD_FILE_LIST, audioList);
		i.putExtras(b);
		context.startActivityForResult(i, requestCode);
	}
	/*上一首按钮按下的反映*/
	private void jump2PreviousAudio(){
		// Resets the shared UI and player flags, then moves the current marker one back. It wraps
		// from the first entry to the last: with 5 files at index 0 it moves to index 4.
		if(mFiles == null || mFiles.size() == 0) return;
		mIsLastWating = false;
    	mNextAudioButton.setClickable(true);
		mPlayButton.setClickable(true);
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		mPlayNoticeText.setText("正在缓冲...");
		mPlayNoticeText.setVisibility(View.VISIBLE);
		mAudioSingerNameText.setText("");
		mAlbumNameText.setText("");
		resetTimeUI();
		// Stops the tick loop, which shares this value with PROGRESS_CHANGED, until the new track
		// is prepared.
		mHandler.removeMessages(SHOW_LRC);
		if(mLrcMap != null){
			mLrcMap.clear();
		}
		mLrcLayout.invalidate();
		// Until onPrepared sets it again, seek-bar drags are ignored, and play taps are ignored
		// unless mIsError is set.
		mIsMediaPlayerPrepared = false;
		mIsPlayPause = false;
		mAvatarThumbView.setImageResource(R.drawable.audio_album_cd);
		if(mAudioIndex > 0){
			mPlayFlagList.set(mAudioIndex, false);
			mPlayFlagList.set(mAudioIndex - 1, true);
			mAdapter.notifyDataSetChanged();
			mFile = mFiles.get(mAudioIndex - 1);
			mAudioIndex--;
		}else{
			mPlayFlagList.set(mAudioIndex, false);
			mPlayFlagList.set(mFiles.size() - 1, true);
			mAdapter.notifyDataSetChanged();
			mFile = mFiles.get(mFiles.size() - 1);
			mAudioIndex = mFiles.size() - 1;
		}
		mAudioNameText.setText(mFile.mName);
		// reset returns the player to its idle state so setAudioUri can give it a new data source
		// when the detail reply arrives.
		if(mMediaPlayer != null && mFeedBox != null){
			mMediaPlayer.reset();
			mFeedBox.getAudioDetail(mFile.mUserId, mFile.mNodeId, mCloudHandler, "");
		}
		// Scrolls only when the current row is at or beyond either edge of the visible range.
		if(mAudioIndex >= mPlayList.getLastVisiblePosition() || mAudioIndex <= mPlayList.getFirstVisiblePosition()){
			mPlayList.setSelection(mAudioIndex);
		}
	}
	/**
	 * Advances to the next loaded track. Past the last loaded entry, it either fetches the next
	 * folder page and waits, so onGetFileList calls back here once files are appended, or wraps to
	 * index 0 when every page is loaded.
	 */
	private void jump2NextAudio(){
		if(mFiles == null || mFiles.size() == 0) return;
		
		if(mAudioIndex < mFiles.size() - 1){
			mSeekBar.setProgress(0);
			mSeekBar.setSecondaryProgress(0);
			mPlayNoticeText.setText("正在缓冲...");
			mPlayNoticeText.setVisibility(View.VISIBLE);
			mAudioSingerNameText.setText("");
			mAlbumNameText.setText("");
			resetTimeUI();
			mHandler.removeMessages(SHOW_LRC);
			if(mLrcMap != null){
				mLrcMap.clear();
			}
			mLrcLayout.invalidate();
			mIsMediaPlayerPrepared = false;
			mIsPlayPause = false;
			mAvatarThumbView.setImageResource(R.drawable.audio_album_cd);
			mPlayFlagList.set(mAudioIndex, false);
			mPlayFlagList.set(mAudioIndex + 1, true);
			
			mAdapter.notifyDataSetChanged();
			mFile = mFiles.get(mAudioIndex + 1);
			mAudioIndex++;
			mAudioNameText.setText(mFile.mName);
			if(mMediaPlayer != null && mFeedBox != null){
				mMediaPlayer.reset();
				mFeedBox.getAudioDetail(mFile.mUserId, mFile.mNodeId, mCloudHandler, "");
			}
			if(mAudioIndex >= mPlayList.getLastVisiblePosition() || mAudioIndex <= mPlayList.getFirstVisiblePosition()){
				mPlayList.setSelection(mAudioIndex);
			}
		}else{
			mPlayNoticeText.setText("正在缓冲...");
			mPlayNoticeText.setVisibility(View.VISIBLE);
			
			// Pages remain while mPageNo is below the total; the start value of -1 counts as pages
			// remaining.
			if(mPageNo < mPageNum){
				if(!mIsLastWating){//正在等待下一页时不再重复请求
		            Util.log(TAG,"current pageNO===" + mPageNo);					
					mIsLastWating = true;
			    	mNextAudioButton.setClickable(false);
					mPlayButton.setClickable(false);
					// Playback pauses while waiting; the buttons stay disabled until onGetFileList
					// or the list-failure branch of mCloudHandler re-enables them.
					mMediaPlayer.pause();
					getNextPage();
				}
			}else{
				jump2SpecifiedAudio(0);
			}
		}
	}
	/**
	 * Common path for list taps, retry after an error, stale-reply reloads and the wrap to 0. It
	 * clears any pending page wait and re-enables the buttons, resets the UI, moves the marker to
	 * position and requests that track's detail. position must be a valid index of mFiles.
	 */
	private void jump2SpecifiedAudio(int position){
		if(mFiles == null || mFiles.size() == 0) return;
		
		mIsLastWating = false;
    	mNextAudioButton.setClickable(true);
		mPlayButton.setClickable(true);
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		mPlayNoticeText.setText("正在缓冲...");
		mPlayNoticeText.setVisibility(View.VISIBLE);
		mAudioSingerNameText.setText("");
		mAlbumNameText.setText("");
		resetTimeUI();
		mHandler.removeMessages(SHOW_LRC);
		if(mLrcMap != null){
			mLrcMap.clear();
		}
		mLrcLayout.invalidate();
		mIsMediaPlayerPrepared = false;
		mIsPlayPause = false;
		mAvatarThumbView.setImageResource(R.drawable.audio_album_cd);
		
		mPlayFlagList.set(mAudioIndex, false);
		mPlayFlagList.set(position, true);
		mAdapter.notifyDataSetChanged();
		mFile = mFiles.get(position);
		mAudioIndex = position;
		mAudioNameText.setText(mFile.mName);
		if(mMediaPlayer != null && mFeedBox != null){
			mMediaPlayer.reset();
			mFeedBox.getAudioDetail(mFile.mUserId, mFile.mNodeId, mCloudHandler, "");
		}
		if(mAudioIndex >= mPlayList.getLastVisiblePosition() || mAudioIndex <= mPlayList.getFirstVisiblePosition()){
			mPlayList.setSelection(mAudioIndex);
		}
	} 
	/**
	 * onCreate passes mFiles as both arguments, so an empty intent list first gets the current
	 * file and yields index 0. One false flag is added per file, then the entry whose node id
	 * matches the current file is marked.
	 */
	private int getAudioIndex(File curFile, ArrayList<File> files){
		int index = 0;
		if(mFiles != null){
			if(mFiles.size() == 0){
				mFiles.add(curFile);
			}
			List<String> nameList = new ArrayList<String>();
			for (File f : files) {
				nameList.add(f.mNodeId);
				Util.log(TAG, f.mName);
				mPlayFlagList.add(false);
			}
			index = nameList.indexOf(curFile.mNodeId);
			mPlayFlagList.set(index, true);
		}
		return index;
	}
	
	/**
	 * Chooses the cover size and paddings for a few exact pixel widths, also checking the height
	 * for 720 and 800; any other screen takes the last branch with dp-converted values. The 240
	 * branch sets only the width and leaves every padding at 0.
	 */
	private void initScreenSize(){
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		
		mLrcTopMarginNormal = Util.dip2px(this, 10);	//歌词距离上层布局的距离
		mLrcTopMarginExpand = Util.dip2px(this, 25);	//封面隐藏时歌词距离上层布局的距离
		
		/*按屏幕尺寸设定封面大小和描边*/
		if(screenWidth == 240){
			mAvatarThumbWidth = Util.dip2px(this, 130);
			
		}else if(screenWidth == 320){
			mAvatarThumbWidth = Util.dip2px(this, 150);
			mAlbumPadding[0] = 0;				//封面左描边
			mAlbumPadding[1] = 5;				//上描边
			mAlbumPadding[2] = 10;				//右描边
			mAlbumPadding[3] = 10;				//下描边
			mAlbumHiLightPadding[0] = 14;		//封面高光左描边
			mAlbumHiLightPadding[1] = 4;
			mAlbumHiLightPadding[2] = 0;
			mAlbumHiLightPadding[3] = 7;
		}else if(screenWidth == 480){
			mAvatarThumbWidth = Util.dip2px(this, 195);
			mAlbumPadding[0] = 0;
			mAlbumPadding[1] = 5;
			mAlbumPadding[2] = 16;
			mAlbumPadding[3] = 16;
			mAlbumHiLightPadding[0] = 23;
			mAlbumHiLightPadding[1] = 6;
			mAlbumHiLightPadding[2] = 0;
			mAlbumHiLightPadding[3] = 15;
		}else if(screenWidth == 720 && screenHeight == 1184){
			mAvatarThumbWidth = Util.dip2px(this, 255);
			mAlbumPadding[0] = 0;
			mAlbumPadding[1] = 10;
			mAlbumPadding[2] = 30;
			mAlbumPadding[3] = 30;
			mAlbumHiLightPadding[0] = 41;
			mAlbumHiLightPadding[1] = 9;
			mAlbumHiLightPadding[2] = 0;
			mAlbumHiLightPadding[3] = 26;
		}else if(screenWidth == 800 && screenHeight == 1280){
			mAvatarThumbWidth = Util.dip2px(this, 300);
			mAlbumPadding[0] = 0;
			mAlbumPadding[1] = 12;
			mAlbumPadding[2] = 33;
			mAlbumPadding[3] = 33;
			mAlbumHiLightPadding[0] = 47;
			mAlbumHiLightPadding[1] = 10;
			mAlbumHiLightPadding[2] = 0;
			mAlbumHiLightPadding[3] = 30;
		}else{
			mAvatarThumbWidth = Util.dip2px(this, 150);
			mAlbumPadding[0] = 0;
			mAlbumPadding[1] = Util.dip2px(this, 5);
			mAlbumPadding[2] = Util.dip2px(this, 5);
			mAlbumPadding[3] = Util.dip2px(this, 5);
			mAlbumHiLightPadding[0] = Util.dip2px(this, 20);
			mAlbumHiLightPadding[1] = Util.dip2px(this, 5);
			mAlbumHiLightPadding[2] = 0;
			mAlbumHiLightPadding[3] = Util.dip2px(this, 5);
		}
	}
	
	/**
	 * Inflates the layout, creates the one MediaPlayer and wires every listener. It reads mFile
	 * and the sizes from initScreenSize, so it must run after both.
	 */
	private void initUI(){
		setContentView(R.layout.cloud_audio_new);
		
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setScreenOnWhilePlaying(true);	//设定MediaPlayer总是处于点亮屏幕的状态
		
		mPlayShowLayout = (LinearLayout)findViewById(R.id.audio_play_show_layout);
		mAvatarThumbView = (ImageView)this.findViewById(R.id.audio_album_pic);
		mAvatarLayout = (RelativeLayout)this.findViewById(R.id.audio_avatar_layout);
		mAvatarHighLight = (ImageView)this.findViewById(R.id.audio_avatar_highlight);
		((LinearLayout.LayoutParams)mAvatarLayout.getLayoutParams()).height = mAvatarThumbWidth;
		((LinearLayout.LayoutParams)mAvatarLayout.getLayoutParams()).width = (int)(mAvatarThumbWidth * 1.062);
		// The cover box sized just above is mAvatarThumbWidth tall and 1.062 times as wide: 300 px
		// tall gives 318 px wide. These paddings place the cover and highlight inside that box.
		mAvatarThumbView.setPadding(mAlbumPadding[0], mAlbumPadding[1], mAlbumPadding[2], mAlbumPadding[3]);
		mAvatarHighLight.setPadding(mAlbumHiLightPadding[0], mAlbumHiLightPadding[1], mAlbumHiLightPadding[2], mAlbumHiLightPadding[3]);
		mLrcLayout = (XLLrcView)this.findViewById(R.id.audio_lrc_layout);
		
		mPlayButton = (Button)findViewById(R.id.audio_play_control_btn);
		mPreviousAudioButton = (Button)findViewById(R.id.audio_play_pre_song);
		mNextAudioButton = (Button)findViewById(R.id.audio_play_next_song);
		mSeekBar = (SeekBar)findViewById(R.id.audio_play_seekbar);	
		mSeekBar.setThumbOffset(0);
		mPlayedTenMinute = (ImageView)findViewById(R.id.audio_has_played_ten_minute);
		mPlayedOneMinute = (ImageView)findViewById(R.id.audio_has_played_one_minute);
		mPlayedTenSecond = (ImageView)findViewById(R.id.audio_has_played_ten_second);
		mPlayedOneSecond = (ImageView)findViewById(R.id.audio_has_played_one_second);
		mTotalTenMinute = (ImageView)findViewById(R.id.audio_total_ten_minute);
		mTotalOneMinute = (ImageView)findViewById(R.id.audio_total_one_minute);
		mTotalTenSecond = (ImageView)findViewById(R.id.audio_total_ten_second);
		mTotalOneSecond = (ImageView)findViewById(R.id.audio_total_one_second);
		mPlayNoticeText = (TextView)findViewById(R.id.audio_play_notice_text);
		mAudioNameText = (TextView)this.findViewById(R.id.audio_name_text);
		mAudioNameText.setText(mFile.mName);
		mAudioSingerNameText = (TextView)this.findViewById(R.id.audio_singer_text);
		mAlbumNameText = (TextView)this.findViewById(R.id.audio_album_text);
		mChangeViewBtn = (ImageView)this.findViewById(R.id.audio_play_change_view);
		mBackBtn = (ImageView)this.findViewById(R.id.audio_play_back);
		mContainerLayout = (ViewFlipper)this.findViewById(R.id.audio_container_layout);
		mPlayMainLayout = (RelativeLayout)this.findViewById(R.id.audio_play_main_layout);
		mPlayList = (ReconsPulldownListView)this.findViewById(R.id.audio_play_list);
		mAdapter = new MyAdapter();
		mPlayList.setAdapter(mAdapter);
		mPlayList.setScrollbarFadingEnabled(true);
		mPlayList.setScrollingCacheEnabled(true);
		mPlayList.removePulldownListView();
		mPlayList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the row already playing does nothing; any other row counts as a click so
				// its detail reply is accepted.
				if(!mPlayFlagList.get(position)){
					mClickCount ++;
					jump2SpecifiedAudio(position);
				}
			}
		});
		mPlayList.setOnLoadMoreListener(new ReconsPulldownListView.OnLoadMoreListener() {
			@Override
			public void loadMoreData() {
				getNextPage();
			}
			@Override
			public boolean isDataRemain() {	
				// Reports no more data once the last page has been appended, including the page-0
				// case where both values are 0.
				if(mPageNo == mPageNum)return false;
				return true;
			}
		});
		mChangeViewBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				changeView();
				
			}
		});
		mBackBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mPreviousAudioButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mClickCount ++;
				jump2PreviousAudio();
			}
		});
		mNextAudioButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mClickCount ++;
				jump2NextAudio();
			}
		});
		mSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags on a prepared player seek; progress is in milliseconds because
				// setMax is given the duration.
				if(fromUser && mIsMediaPlayerPrepared) {
						if(mMediaPlayer != null){
							mMediaPlayer.seekTo(progress);
						}
						if(mListProgress != null){
							mListProgress.setProgress(progress);
						}
				}
			}
		});
		mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// The stored percent becomes the seek bar's secondary progress on the next tick.
				mBufferPer = percent;
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// End of a track takes the same path as the next button, including the page fetch
				// or the wrap to 0. It does not raise mClickCount, so the first detail reply
				// counts as stale and the track is requested once more before it plays.
				jump2NextAudio();
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {	//设定异常监听
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				try{
					if(mClickCount == mPrepareCount){	//点击次数与准备次数相同时，显示播放失败
						mPlayNoticeText.setText("播放失败");
						mPlayNoticeText.setVisibility(View.VISIBLE);
						Toast.makeText(CloudAudioNewActivity.this, "播放失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
					// The player is reset and mIsError set, so the next play tap reloads the
					// current track through jump2SpecifiedAudio; returning true marks the error as
					// handled.
					mIsPlayPause = false;
					mIsMediaPlayerPrepared = false;
					mIsError = true;
					mPlayButton.setBackgroundResource(R.drawable.play_control_start_selector);
					mSeekBar.setProgress(0);
					mSeekBar.setSecondaryProgress(0);
					resetTimeUI();
					mHandler.removeMessages(SHOW_LRC);
						mMediaPlayer.reset();
					if(mListProgress != null){
						mListProgress.setProgress(0);
					}
					Util.log(TAG,"fail reason-----onerror-----"+what+"-----"+extra);
				}catch(Exception e){
				}
				return true;
			}
		});
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {	//播放准备监听
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Asks for the name, singer, album, cover and lyrics by content id; the reply
				// arrives as message 1700.
				mFeedBox.getRealNameInfoByGcid(mFile.mGcid, mCloudHandler, "");
				mIsMediaPlayerPrepared = true;
				mIsError = false;
				mPlayNoticeText.setVisibility(View.INVISIBLE);
				// Reads the duration now that the player is prepared and makes it the max of both
				// progress bars and the total clock.
				changeTimeUI("", "", 1);	//显示总时长
				mMediaPlayer.start();
				mPlayButton.setBackgroundResource(R.drawable.play_control_pause_selector);
				// Starts the once-a-second tick loop handled by mHandler under PROGRESS_CHANGED.
				mHandler.sendEmptyMessage(SHOW_LRC);
			}

		});
		mPlayButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Taps before preparation are ignored unless the last attempt failed.
				if(mIsMediaPlayerPrepared){
					if(mIsPlayPause){	//判断当前的状态是播放中还是暂停
						mPlayNoticeText.setVisibility(View.INVISIBLE);
						mMediaPlayer.start();
						mPlayButton.setBackgroundResource(R.drawable.play_control_pause_selector);
						if(mPlayItemIcon != null && !mPlayItemIcon.isRunning()){
							mPlayItemIcon.start();
						}
					}else{
						mPlayNoticeText.setText("暂停");
						mPlayNoticeText.setVisibility(View.VISIBLE);
						mMediaPlayer.pause();
						mPlayButton.setBackgroundResource(R.drawable.play_control_start_selector);
						if(mPlayItemIcon != null){
							mPlayItemIcon.stop();
						}
					}
					mIsPlayPause = !mIsPlayPause;
				}else if(!mIsMediaPlayerPrepared && mIsError){//出错后重新加载当前音频
					jump2SpecifiedAudio(mAudioIndex);
				}
			}
		});
		/*左右滑动切换封面的显示与隐藏*/
		mPlayShowLayout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {  
				case MotionEvent.ACTION_DOWN:  
					mLastMotionX = (int) event.getX(); 	//记录触摸点位置
					break;  
				case MotionEvent.ACTION_UP: 
					if(Math.abs(event.getX() - mLastMotionX) > 80){ //判断是否移动了超过80个像素，若达到，表示当前触摸事件被解读为滑动动作
						if(mAvatarLayout.getVisibility() == View.VISIBLE){  //开关，滑一下封面隐藏，再滑一下封面显示
							mAvatarLayout.setVisibility(View.GONE);
							mLrcLayout.setIsAllScreen(true);
							((LinearLayout.LayoutParams)mLrcLayout.getLayoutParams()).topMargin = mLrcTopMarginExpand;
							mLrcLayout.invalidate();
						}else{
							mAvatarLayout.setVisibility(View.VISIBLE);
							mLrcLayout.setIsAllScreen(false);
							((LinearLayout.LayoutParams)mLrcLayout.getLayoutParams()).topMargin = mLrcTopMarginNormal;
							mLrcLayout.invalidate();
						}
					}
					break;    
				default:  
					break;  
				}
				// Consuming every event, including ACTION_DOWN, keeps the later ACTION_UP coming
				// to this listener.
				return true;
			}});
	}
	
	@Override
	protected void onDestroy() {//播放器的释放
		// Stops the tick loop, recycles the cover bitmap, releases the player and empties mFiles;
		// a failure while releasing the player is swallowed so the rest still runs.
		super.onDestroy();
		mIsMediaPlayerPrepared = false;
		mLrcLayout.destroyDrawingCache();
		mContainerLayout.clearAnimation();
		mContainerLayout.destroyDrawingCache();
		mDownLoadManager.release();
		if(mImageLoader != null){
			mImageLoader.clearCache();
		}
		if(mAvatarBitmap != null){
			mAvatarBitmap.recycle();
			mAvatarBitmap = null;
		}
		mHandler.removeMessages(SHOW_LRC);
		try{
			if(mMediaPlayer != null){
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}catch(Exception e){}
		mPlayItemIcon = null;
		mFiles.clear();
		System.gc();
	}
	
	private void doDownAvatar(String url) {//头像的处理，判断有没有缓存，绘制
		// A cached bitmap comes back at once; otherwise the callback delivers it later. Both paths
		// post AVATAR_DOWN_OK, so the image is set on the handler's thread.
		Bitmap cache_bitmap = mImageLoader.loadThumbImg(url, mCloudHandler,
				null, new ImageLoader.ImageLoadCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						Message msg = Message.obtain();
						msg.what = AVATAR_DOWN_OK;
						msg.obj = bitmap;
						mCloudHandler.sendMessage(msg);
					}
				});
		if (cache_bitmap != null) {
			Message msg = Message.obtain();
			msg.what = AVATAR_DOWN_OK;
			msg.obj = cache_bitmap;
			mCloudHandler.sendMessage(msg);
		} 
	}
	
	private void setAudioUri() {//通过已经获得的mUri向mediaplayer添加需要播放的资源
		// Needs the player idle, which the jump methods ensure by calling reset before requesting
		// the detail. prepareAsync returns at once and onPrepared continues the chain; an
		// exception here is only printed and leaves the buffering notice shown.
		if (mUri != null && mMediaPlayer != null) {
			try {
				mMediaPlayer.setDataSource(this, mUri);
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Type 0 shows the given two-character minute and second strings on the played clock. Type 1
	 * ignores them, reads the player's duration, sets the progress maxima and shows it on the
	 * total clock. Each digit becomes the level of a digit drawable, and a character that isNumber
	 * rejects stays 0. For example, 245000 ms is 245 s, or 4 min 5 s, giving "04" and "05" and
	 * levels 0, 4, 0, 5.
	 */
	private void changeTimeUI(String minute, String second, int type){		//时间显示
	    if(type == 0){// 显示当前播放位置
	    	int ten_min_int = 0;
	    	int one_min_int = 0;
	    	int ten_second_int = 0;
	    	int one_second_int = 0;
	    	if(isNumber(minute.split("")[0])){
	    		ten_min_int = Integer.parseInt(minute.split("")[0]);
	    	}
	    	if(isNumber(minute.split("")[1])){
	    		one_min_int = Integer.parseInt(minute.split("")[1]);
	    	}
	    	if(isNumber(second.trim().split("")[0])){
	    		ten_second_int = Integer.parseInt(second.split("")[0]);
	    	}
	    	if(isNumber(second.trim().split("")[1])){
	    		one_second_int = Integer.parseInt(second.split("")[1]);
	    	}
	    	mPlayedTenMinute.getDrawable().setLevel(ten_min_int);
	    	mPlayedOneMinute.getDrawable().setLevel(one_min_int);
	    	mPlayedTenSecond.getDrawable().setLevel(ten_second_int);
	    	mPlayedOneSecond.getDrawable().setLevel(one_second_int);
	      }else if(type == 1){// 显示音频总时间
			// Must be called only on a prepared player, as onPrepared and the tick loop do.
			int i = mMediaPlayer.getDuration();
			mTotalDur = i;
			mSeekBar.setMax(mTotalDur);
			if(mListProgress != null){
				mListProgress.setMax(mTotalDur);
			}
			
			i /= 1000; //以秒为单位
			int minute_int = i / 60;
			int second_int = i % 60;
			String sMinute = String.format("%02d", minute_int);
			String sSecond = String.format("%02d", second_int);
			
	    	int ten_min_int = 0;
	    	int one_min_int = 0;
	    	int ten_second_int = 0;
	    	int one_second_int = 0;
	    	if(isNumber(sMinute.split("")[0])){
	    		ten_min_int = Integer.parseInt(sMinute.split("")[0]);
	    	}
	    	if(isNumber(sMinute.split("")[1])){
	    		one_min_int = Integer.parseInt(sMinute.split("")[1]);
	    	}
	    	if(isNumber(sSecond.trim().split("")[0])){
	    		ten_second_int = Integer.parseInt(sSecond.split("")[0]);
	    	}
	    	if(isNumber(sSecond.trim().split("")[1])){
	    		one_second_int = Integer.parseInt(sSecond.split("")[1]);
	    	}
	    	mTotalTenMinute.getDrawable().setLevel(ten_min_int);
	    	mTotalOneMinute.getDrawable().setLevel(one_min_int);
	    	mTotalTenSecond.getDrawable().setLevel(ten_second_int);
	    	mTotalOneSecond.getDrawable().setLevel(one_second_int);
	      }
	}
	
	/*时间显示清零*/
	private void resetTimeUI(){
		mPlayedTenMinute.getDrawable().setLevel(0);
		mPlayedOneMinute.getDrawable().setLevel(0);
		mPlayedTenSecond.getDrawable().setLevel(0);
		mPlayedOneSecond.getDrawable().setLevel(0);
		mTotalTenMinute.getDrawable().setLevel(0);
		mTotalOneMinute.getDrawable().setLevel(0);
		mTotalTenSecond.getDrawable().setLevel(0);
		mTotalOneSecond.getDrawable().setLevel(0);
	}
	
	/**
	 * True only for a one-character string from "0" to "9"; longer strings, empty strings and null
	 * give false.
	 */
	private boolean isNumber(String str){
		boolean result = false;
		ArrayList<String> list = new ArrayList<String>();
		for(int i = 0; i < 10; i++){
			list.add(String.valueOf(i));
		}
		if(list.contains(str)){
			result = true;
		}
		return result;
	}
	
	private void changeView() {//视图切换，播放列表页与播放控制页之间的转换
		if (mDefaultView == 0) {
			mDefaultView++;
			mChangeViewBtn.setImageResource(R.drawable.audio_switch_play_btn);
			mContainerLayout.setInAnimation(CloudAudioNewActivity.this,R.anim.push_left_in);
			mContainerLayout.setOutAnimation(CloudAudioNewActivity.this,R.anim.push_left_out);
			mContainerLayout.showNext();
			if(mAudioIndex >= mPlayList.getLastVisiblePosition() || mAudioIndex <= mPlayList.getFirstVisiblePosition()){
				mPlayList.setSelection(mAudioIndex);
			}
			// The first switch to the list page calls onLoadComplete once, unless a page fetch for
			// a pending next is under way.
			if(mIsAutoLoadMore){
				mIsAutoLoadMore = false;
				if(!mIsLastWating)
					mPlayList.onLoadComplete(true, true);
			}
		} else {
			mDefaultView--;
			mChangeViewBtn.setImageResource(R.drawable.audio_switch_playlist_btn);
			mContainerLayout.setInAnimation(CloudAudioNewActivity.this,R.anim.push_right_in);
			mContainerLayout.setOutAnimation(CloudAudioNewActivity.this,R.anim.push_right_out);
			mContainerLayout.showPrevious(); 
		} 
	}
	
	/*歌词的显示，来源于音频播放进度*/
	private void showLrc(int duration){
		// duration here is the current playback position in ms, taken from the tick loop and
		// passed to the view's updateIndex.
		mLrcLayout.updateIndex(duration);
		mLrcLayout.invalidate();
	}
	
	private void onGetFileList(FileList fl) {//音频列表的显示，来源于handler传过来的fl文件列表
		if (fl == null){	//请求不到列表，停止刷新音频列表
			if (mDefaultView == 1) {
				mPlayList.onLoadComplete(false, true);
			}
			return;
		}
		if (fl.mPageNo != mPageNo || fl.mPageNum != mPageNum) {//页码有变化时追加这一页的文件
			mPageNo = fl.mPageNo;	//当前页
			mPageNum = fl.mPageNum;	//总共页数
			// Only files whose type code is 2 are appended, each with a matching false flag so
			// mPlayFlagList stays aligned with mFiles.
			for(int i = 0; i < fl.mFileList.size(); i++){
				File f = fl.mFileList.get(i);
				int type = FileHandler.getFileTypeByName(f.mName); //只保留音频文件
				if (type == 2) {
					mFiles.add(f);
					mPlayFlagList.add(false);
				}
			}
			Util.log(TAG,"onGetSearchPage mPageNo="+mPageNo+" mPageNum="+mPageNum+" n="+fl.mFileList.size());
			mAdapter.notifyDataSetChanged();  //刷新ListView
			if(mOriginPageNo==mPageNum && mPageNo == (mOriginPageNo - 1)){//原始页已在列表中，已是最后一页
				mPageNo = mPageNum;								
     		}
			// Example for the rule above: opening from page 3 of 3, page 2 arrives and mPageNo is
			// 2, one below the origin, so it is set to 3 and isDataRemain turns false, since page
			// 3 came with the intent.
			if(mPageNo > mPageNum){		//页码不超过总页数
				mPageNo = mPageNum;
			}
			// Resumes a pending next now that the new files are appended, so jump2NextAudio can
			// move past the old last index.
			if(mIsLastWating){
				mIsLastWating = false;
		    	mNextAudioButton.setClickable(true);
				mPlayButton.setClickable(true);
				jump2NextAudio();
		
			}
			if(mDefaultView == 1){
				mPlayList.onLoadComplete(true, true);
			}
		}
	}
	
	/**
	 * Chooses the page to request from mPageNo and mOriginPageNo so that the origin page, already
	 * in the list, is not fetched again. For example, origin 4 with mPageNo 3 asks for page 5. The
	 * reply arrives as message 300.
	 */
	private void getNextPage(){
		if(-1 == mPageNo && mOriginPageNo != 1)//尚未加载过列表，从第一页开始
			mFeedBox.getFileList(mFile.mUserId, mFile.mPath, 1, mCloudHandler, null);
		else if(-1 == mPageNo && mOriginPageNo == 1){//第一页已在列表中，从第二页开始
			mFeedBox.getFileList(mFile.mUserId, mFile.mPath, 2, mCloudHandler, null);
		}else if(mPageNo == mOriginPageNo -1){//下一页是原始页，已在列表中，跳过
			mFeedBox.getFileList(mFile.mUserId, mFile.mPath, mOriginPageNo+1, mCloudHandler, null);
		}
		else{		//加载下一页
			mFeedBox.getFileList(mFile.mUserId, mFile.mPath, mPageNo + 1, mCloudHandler, null);
		}
	}
	
	/**
	 * Replaces the lyrics with a single message line that starts at 0 and spans 6,000,000 ms (100
	 * minutes).
	 */
	private void onFailGetLrc(){
		Util.log(TAG,"fail to get lrc");
	    XLLrc errorlrc = new XLLrc();
	    errorlrc.begintime = 0;
	    errorlrc.endtime = 6000000;
	    errorlrc.timeline = 6000000;
	    errorlrc.lrc = "很抱歉，这首歌暂无匹配歌词";
	    mLrcMap.clear();
	    mLrcMap.put(new Integer(0), errorlrc);
	    mLrcLayout.setLrcMap(mLrcMap);
	    mLrcLayout.invalidate();
	}
	/**
	 * Same single-line replacement as onFailGetLrc, used when the detail reports a failed
	 * transcode; it logs the same text.
	 */
	private void onFailTranscode(){
		Util.log(TAG,"fail to get lrc");
	    XLLrc errorlrc = new XLLrc();
	    errorlrc.begintime = 0;
	    errorlrc.endtime = 6000000;
	    errorlrc.timeline = 6000000;
	    errorlrc.lrc = "这首歌还没准备好，请稍后再来";
	    mLrcMap.clear();
	    mLrcMap.put(new Integer(0), errorlrc);
	    mLrcLayout.setLrcMap(mLrcMap);
	    mLrcLayout.invalidate();
	}
	
	public String read(String lrcContent) {	//提取歌词与歌词相关的时间信息
        TreeMap<Integer, XLLrc> lrc_read = new TreeMap<Integer, XLLrc>();
        String data = "";
        int i = 0;  //歌词条数计数
		// A malformed tag is skipped, and the rest of the text is still read.
		try {
			InputStream is = new ByteArrayInputStream(lrcContent.getBytes()); 
			BufferedReader br = new BufferedReader(new InputStreamReader(is)); 
			while((data = br.readLine()) != null) {
				// Brackets are turned into separators: "[01:02.34]hello" becomes "01:02.34@hello",
				// so the last piece is the text and every earlier piece is one time tag.
				data = data.replace("[", "");
				data = data.replace("]", "@");
					String splitdata[] = data.split("@", -1);
					String lrcstr = splitdata[splitdata.length-1];
					for(int j = 0; j < splitdata.length-1; j++ ) {
						String tmpstr = splitdata[j];
						// Colon and dot both become "@", so "01:02.34" splits into minutes 1,
						// seconds 2 and hundredths 34.
						tmpstr = tmpstr.replace(":", ".");
						tmpstr = tmpstr.replace(".", "@");
						String timedata[] = tmpstr.split("@");
						int m, s, ms;
						try {
							m = Integer.parseInt(timedata[0]);
							s = Integer.parseInt(timedata[1]);
							ms = Integer.parseInt(timedata[2]);
						} catch(Exception e) {
							continue;
						}
						// Hundredths become ms: [01:02.34] gives (1*60+2)*1000+34*10 = 62340.
						int currTime = (m * 60 + s) * 1000 + ms * 10;
						XLLrc item1 = new XLLrc();
						item1.begintime = currTime;
						item1.lrc = lrcstr;
						// A repeated timestamp replaces the line stored earlier under it.
						lrc_read.put(currTime, item1); //TreeMap是有序的，所以顺序是根据时间升序排列的
						i ++;
					}
				}
			br.close();
			is.close();
		} catch(Exception e) {
		}    
		mLrcMap.clear();
	    Iterator<Integer> iterator = lrc_read.keySet().iterator();
	    XLLrc oldval = null;
	    i = 0;
	    StringBuffer sb = new StringBuffer();
	    while(iterator.hasNext()){
	        Object ob = iterator.next();
	    	XLLrc val = lrc_read.get(ob);
	        if(oldval == null) {
	          oldval = val;
	          continue;
	        }
	        XLLrc item = new  XLLrc();
	        item = oldval;
	        // Each line's timeline is the gap to the next line; lines at 62340 and 65000 give the
	        // first a timeline of 2660. A line is stored only when its successor is reached, so
	        // the latest-timed line is not stored and a single timed line leaves the map empty,
	        // which falls through to onFailGetLrc.
	        item.timeline = val.begintime - oldval.begintime;
	        mLrcMap.put(new Integer(i),item);
	        sb.append(String.format("[%04d]-[%04d]-%s\n", item.begintime,
	        		item.timeline,
	        		item.lrc));
	        i++;
	        oldval = val;                     
	    }
	    data = sb.toString();
	    if(mLrcMap.size() != 0){
	        mLrcLayout.setLrcMap(mLrcMap);
	        mLrcLayout.invalidate();
	    }else{
	    	onFailGetLrc();
	    }
        // Returns one "[begin]-[timeline]-text" row per stored line; the shown caller discards it.
        return data;
    }
    
	/****************adapter******************/
	class MyAdapter extends ReconsHeadFootAdapter {	//播放列表的adapter
    	@Override
    	public int getMyCount() {
    		return (mFiles == null || (mFiles != null && mFiles.size() == 0)) ? 0 : mFiles.size();
    	}

    	@Override
    	public Object getMyItem(int position) {
    		return (mFiles == null || (mFiles != null && mFiles.size() == 0)) ? null : mFiles.get(position);
    	}

    	@Override
    	public long getMyItemId(int position) {
    		return position;
    	}

    	@Override
    	public View getMyView(int position, View convertView, ViewGroup parent) {
    		View view = null;
    		
    		File file = (File) getItem(position);
    		if(file != null){
    			if(convertView == null){
    				convertView = getLayoutInflater().inflate(R.layout.audio_play_list_item, null);
    			}
    			Util.log(TAG,"filelist size is---"+mFiles.size());
    			ImageView mPlayIndicator = (ImageView)convertView.findViewById(R.id.play_item_indicator);
    			TextView mPlayItemText = (TextView)convertView.findViewById(R.id.play_item_text);
    			ProgressBar listProgress = (ProgressBar)convertView.findViewById(R.id.play_item_progress);
    			mPlayItemText.setText(file.mName);
    			// Each time the current row is drawn, mListProgress is rebound to that row's bar,
    			// so progress follows whichever view currently shows the playing track.
    			if(mPlayFlagList.get(position)){
    				mPlayIndicator.setBackgroundDrawable(mPlayItemIcon);
    				mPlayIndicator.setVisibility(View.VISIBLE);
    				Util.log(TAG,"In play list mIsmediaplayerprepared is---"+mIsMediaPlayerPrepared);
    				Util.log(TAG,"In play list mIsmediaplayerprepared is---"+mIsPlayPause);
    				if(mIsMediaPlayerPrepared){
    					if(mIsPlayPause){
    						mPlayItemIcon.stop();
    					}else{
    						mPlayItemIcon.start();
    					}
    				}else{
    					mPlayItemIcon.stop();
    				}
    				mListProgress = listProgress;
    				mPlayItemText.setTextColor(0xffffffff);
    				if(mIsMediaPlayerPrepared){
    					// Reads the player only when it is prepared; otherwise the row's bar is
    					// set to 0 of 0.
    					mListProgress.setMax(mMediaPlayer.getDuration());
        				mListProgress.setProgress(mMediaPlayer.getCurrentPosition());
    				}else{
    					mListProgress.setMax(0);
        				mListProgress.setProgress(0);
    				}
    				mListProgress.setVisibility(View.VISIBLE);
    			}else{
    				mPlayIndicator.setVisibility(View.INVISIBLE);
    				mPlayItemText.setTextColor(0xff585757);
    				listProgress.setVisibility(View.GONE);
    			}
    			view = convertView;
    		}
    		return view;
    	}
    	
    	@Override
    	public View getEmptyView(int status) {
    		return null;
    	}
    }
    
	/****************handler******************/
	private Handler mCloudHandler = new Handler() {//处理网络请求和头像下载的结果
		@Override
		public void handleMessage(Message msg) {
			// Codes handled: 314 for the audio detail, 300 for a folder page, 1700 for name info
			// and AVATAR_DOWN_OK for the cover. In the network replies, arg1 0 means success and
			// obj carries the result.
			switch (msg.what) {
		      case 314:{	//音频详细信息
		    	  // The first track opens without a click, so the count is raised to 1 to match
		    	  // the first reply.
		    	  if(mClickCount == 0){
		    		  mClickCount = 1;
		    	  }
		    	  mPrepareCount ++ ;
		    	  if(mClickCount == mPrepareCount){//判断当前的网络请求是否与用户点击一一对应，多次切换时只处理最后一次请求
		    		  if(msg.arg1 == 0){
			    		  mAudioDetail = (AudioDetail) msg.obj;
			    		  if(mAudioDetail != null){
				    		  // A status other than 0 or 1 does nothing, leaving the buffering
				    		  // notice shown.
				    		  if(mAudioDetail.mStatus == 0){ //转码成功
				    			  mUri = Uri.parse(mAudioDetail.mAudioUrl);
				    			  setAudioUri();
				    			  mAudioNameText.setText(mFile.mName);
				    		  }else if(mAudioDetail.mStatus == 1){	//转码失败
				    			  Util.log(TAG,"fail reason----transcode fail");
					    		  mPlayNoticeText.setText("播放失败");
					    		  mPlayNoticeText.setVisibility(View.VISIBLE);
					    		  Toast.makeText(CloudAudioNewActivity.this, "播放失败，请稍后重试", Toast.LENGTH_SHORT).show();
					    		  onFailTranscode();
				    		  }
				    	  }else{
				    		  Util.log(TAG,"fail reason----audio detail is null");
				    		  mPlayNoticeText.setText("播放失败");
				    		  mPlayNoticeText.setVisibility(View.VISIBLE);
				    		  Toast.makeText(CloudAudioNewActivity.this, "播放失败，请稍后重试", Toast.LENGTH_SHORT).show();
				    	  }
		    		  }else{
		    			  Util.log(TAG,"fail reason----fail to get audio detail");
			    		  mPlayNoticeText.setText("播放失败");
			    		  mPlayNoticeText.setVisibility(View.VISIBLE);
			    		  Toast.makeText(CloudAudioNewActivity.this, "播放失败，请稍后重试", Toast.LENGTH_SHORT).show();
		    		  } 	
		    	  }else{
		    		  // A stale reply pulls the counter back to one below the clicks and requests
		    		  // the current track again, so that request's reply can make the counts
		    		  // equal. For example, with 3 clicks, a reply raising the count to 2 sets it
		    		  // back to 2, and the reply to the new request brings it to 3.
		    		  mPrepareCount = mClickCount - 1;
		    		  jump2SpecifiedAudio(mAudioIndex);
		    	  }
		    	  break;
		      }
		      case 300:{	//文件列表
		    	  if(msg.arg1 == 0){
		    		 	onGetFileList((FileList) msg.obj);
		    	  }else{
	    				Toast.makeText(CloudAudioNewActivity.this,
	    						  "获取文件列表失败，上滑重新加载", Toast.LENGTH_SHORT).show();
	    				
	    				// A failed page load also ends any pending next, so the buttons work
	    				// again.
	    				mIsLastWating = false;
	    				mNextAudioButton.setClickable(true);
	    				mPlayButton.setClickable(true);
	    				if(mDefaultView == 1){ //列表页显示时停止加载
	    					mPlayList.onLoadComplete(false, true);
	    				}
		    	  }
		    	  break;
		      }
		      case 1700:{	//歌曲实名信息
		    	  if(msg.arg1 == 0){
		    		  MusicRealNameInfo realInfo = (MusicRealNameInfo)msg.obj;
					  if(realInfo != null){
						  mAudioNameText.setText(realInfo.mName);
						  mAudioSingerNameText.setText(realInfo.mSinger);
						  mAlbumNameText.setText(realInfo.mAlbumName);
						  String avatar_url = realInfo.mCoverUrl;
						  if(avatar_url != null){
								doDownAvatar(avatar_url);
							}
						  // Blank or missing lyrics text shows the no-lyrics line instead of
						  // parsing.
						  if(realInfo.mTimeLyrics != null && !realInfo.mTimeLyrics.trim().equals("")){
							  read(realInfo.mTimeLyrics);
						  }else{
							  onFailGetLrc();
						  }
					  }else{
						  mAudioSingerNameText.setText("");
				    	  mAlbumNameText.setText("");
				    	  onFailGetLrc();
					  }
		    	  }else{
		    		  Util.log(TAG,"fail to get audio real info");
		    		  mAudioSingerNameText.setText("");
			    	  mAlbumNameText.setText("");
			    	  onFailGetLrc();
		    	  }
		    	  break;
		      }
		      case AVATAR_DOWN_OK:{
		    		// The bitmap is kept in a field so onDestroy can recycle it.
		    		mAvatarBitmap = (Bitmap)msg.obj;
		    		mAvatarThumbView.setImageBitmap(mAvatarBitmap);
		    		break;
		      }
		    }
		}
	};
    
    /****************handler******************/
	Handler mHandler = new Handler() {			//定时刷新播放进度、时间和歌词
		@Override
		public void handleMessage(Message msg) { 
			switch (msg.what) {
			case PROGRESS_CHANGED:{
				// Buffered part as a share of the max: a max of 200000 ms at 40 % gives 80000.
				int secondProgress = (mSeekBar.getMax() * mBufferPer)/100;
				mSeekBar.setSecondaryProgress(secondProgress);//缓存
				// While paused, only the buffer bar moves.
				if(!mIsPlayPause){
					int i = mMediaPlayer.getCurrentPosition();
					showLrc(i);
					mSeekBar.setProgress(i);			//更新音频播放的progress
					if(mListProgress != null){
						mListProgress.setProgress(i);
					}
					i /= 1000; //以秒为单位
					int minute_int = i / 60;
					int second_int = i % 60;
					String sMinute = String.format("%02d", minute_int);
					String sSecond = String.format("%02d", second_int);
					changeTimeUI(sMinute,sSecond,0);//更新时间显示
					// Re-reads the duration each tick to refresh the total clock and the progress
					// maxima.
					changeTimeUI(sMinute,sSecond,1);
				}
				// Reposts itself, so the loop runs until removeMessages(SHOW_LRC) drops the
				// pending tick.
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);//一秒执行一次
				break;
			}
			
			}
		}
		
	};
	
	/**
	 * Sets the launching intent as the result with the given code.
	 */
	private void setResultCode(int resultCode){
		Intent intent = getIntent();
		setResult(resultCode,intent);
	}
}
