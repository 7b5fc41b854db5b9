/*
 * Plays a video found from a web page: the page URL handed in through startGatherVideoPlay is
 * turned into a playlist request, and the downloaded playlist is rewritten to a local file.
 * XLHttpServer serves that file on the loopback address, and the CloudVideo view plays it. Two
 * popup windows sit over the video: the bottom one holds play, previous, next and seek controls,
 * and the top one holds the name, back and definition buttons. mMyHandler hides both popups seven
 * seconds after they appear and updates playback progress once a second. Definition switches and
 * previous/next jumps call FeedBox.playVod on a worker thread, and the replies arrive as what-code
 * 1200 on mCloudHandler or mCheckHdHandler, both bound to the main looper. Player callbacks do the
 * rest: preparation reveals the controls and starts the progress tick, some I/O errors reload the
 * same URI, and completion or other errors end the activity with a result code.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.walkbox.VodInfo;
import com.cyvolio.walkbox.utils.CloudVideo;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLHttpServer;
import com.cyvolio.walkbox.utils.XLTextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one playback session; the file, the progress loop and the popups are all owned by this
 * instance, while mCloudVideo and PAGE_URL are static and shared with other callers.
 */
public class GatherVideoActivity extends Activity {

    private static final String TAG = "GatherVideoActivity";
    private static final int SCREEN_FULL = 0;
    private static final int SCREEN_DEFAULT = 1;
    private static final int HIDE_CONTROLER = 2;
    /**
     * Auto-hide delay for the controller popups, in milliseconds: 7 * 1000 = 7000, so the controls
     * stay up for seven seconds after the last show or drag.
     */
    private static final int TIME = 7 * 1000;
    private static final int PROGRESS_CHANGED = 3;
    private static final int CHECK_HD = 4;
    private File mFile;
    private int mVideoIndex;
    /**
     * Set to -1 in initUI and not read elsewhere in this class.
     */
    private int mPos;
    private boolean mIsAllShow = false;
    /**
     * Tracks which definition is wanted; the HD switch flips it before sending the request, and
     * mCloudHandler flips it back if the HD version is not ready.
     */
    private boolean mIsHD = false;
    private int mMaxVol = 0;
    /**
     * Playback position in milliseconds, captured in onPause just before the player is paused.
     */
    private int mPlayer = 0;
    private int mCurrentVolume = 0;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Popup height, set by getScreenSize to a quarter of the shorter screen side; the idle handler
     * uses it to size both popups.
     */
    private int mControlHeight = 0;
    private boolean mIsControlShow = false;
    private boolean mIsPause = false;
    private boolean mIsFullScreen = false;
    private boolean mIsSilent = false;
    private boolean mIsSoundShow = false;
    private boolean mIsDefShow = false;
    private Uri mUri;
    private Button mBackButton;
    private Button mDefButton, mNextDefButton;
    private View mControlView, mDurationView;
    private XLTextView mName;
    /**
     * Public and static, so the video view set in initUI stays reachable through the class after
     * this instance is gone; the progress tick and onPause check it for null before use.
     */
    public static CloudVideo mCloudVideo;
    private Button mPlayButton;
    private Button mPreButton;
    private Button mBufferBackButton;
    private Button mNextButton;
    private PopupWindow mControl, mDuration;
    private SeekBar mSeekBar;
    private VodInfo mVodInfo;
    private ImageView mHasPlayHour, mHasPlayTenMinute, mHasPlayOneMinute, mHasPlayTenSecond, mHasPlayOneSecond;
    private ImageView mTotalHour, mTotalTenMinute, mTotalOneMinute, mTotalTenSecond, mTotalOneSecond;
    private RelativeLayout mWaitingBar;
    /**
     * Target of the next seek in milliseconds; only user drags update it, and it is applied when
     * the finger lifts.
     */
    private int mSeekPos;
    private int mTotalDur;
    private TextView mPlayedTime, mTotalTime;
    private LinearLayout mDefChangeLinearLayout;
    private int mControlWidth;
    private GestureDetector mGestureDetector;
    private ArrayList<File> mFileList;
    private TextView mVideoName;
    private ProgressBar mGatherLoadProgressBar;
    /**
     * Shares the waiting panel's text between two states: a definition-switch message set before a
     * switch, and the normal buffering message restored on prepare or when a switch is rolled
     * back.
     */
    private TextView mBufferTip;
    private TextView mBufferName;
    private int mBufferPer;
    /**
     * Starts at -1 and is set to 0 when the player reports buffering has ended; this class does
     * not read it otherwise.
     */
    private int mTmpInt = -1;
    private LinearLayout mInfoLL;
    private LinearLayout mDefLayout;
    /**
     * Non-zero while a definition switch is pending: it holds the position in milliseconds to
     * restore once the new stream is prepared. Zero means there is no switch to restore, and a
     * failed switch reply uses it to decide between resuming and quitting.
     */
    private int mCheckPosition;
    /**
     * Set only by mCheckHdHandler from the second playVod reply; the HD switch button tests it
     * before doing anything.
     */
    private boolean mHasHd = false;
    /**
     * Static handoff of the page URL from startGatherVideoPlay to onCreate; onCreate clears it to
     * null once read, so a later launch that skips startGatherVideoPlay finds no URL.
     */
    private static String PAGE_URL = "";
    private String mGatherFilePath = "";
    /**
     * Playback position in milliseconds, refreshed every second by the progress tick; onError uses
     * it to resume after a reload.
     */
    private int mCurPos;

    /**
     * Runs on the main looper, because the no-argument Handler constructor binds to the thread
     * that creates the activity. It handles two message codes: HIDE_CONTROLER dismisses the
     * popups, and PROGRESS_CHANGED refreshes the seek bar and played-time digits, then posts
     * itself again one second later. That self-posting loop keeps going until something calls
     * removeMessages(PROGRESS_CHANGED), as onDestroy, the definition switch and the previous/next
     * jumps do.
     */
    private Handler mMyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_CONTROLER:

                    hideController();
                    break;

                case PROGRESS_CHANGED:

                    int i = 0;
                    int seconds = 0;
                    int minutes = 0;
                    int hours = 0;

                    if (mCloudVideo != null) {
                        // Converts the buffering percentage into seek-bar units; the bar's max is
                        // the duration in milliseconds, so with mBufferPer 40 and a max of 600000
                        // the secondary progress is 40 * 600000 / 100 = 240000.
                        int progress = mBufferPer * mSeekBar.getMax() / 100;
                        mSeekBar.setSecondaryProgress(progress);
                        i = mCloudVideo.getCurrentPosition();
                        mCurPos = mCloudVideo.getCurrentPosition();
                        mSeekBar.setProgress(i);

                        // Splits milliseconds into clock fields: for 3725000 ms, i becomes 3725 s,
                        // minutes 62, hours 1, seconds 5, then minutes 2, giving "01", "02", "05".
                        i = i / 1000;
                        minutes = i / 60;
                        hours = minutes / 60;
                        seconds = i % 60;
                        minutes = minutes % 60;

                        String hourTime = String.format("%02d", hours);
                        String minuteTime = String.format("%02d", minutes);
                        String secondTime = String.format("%02d", seconds);

                        changeTimeUI(hourTime, minuteTime, secondTime, 0);

                        // Any tick that runs hides the waiting panel, so it also clears the panel
                        // after a reload or definition switch once playback reports positions
                        // again.
                        if (mWaitingBar.getVisibility() == View.VISIBLE) {
                            mWaitingBar.setVisibility(View.GONE);
                        }
                        // Scheduled only inside the null check, so the loop stops by itself if
                        // mCloudVideo is null when a tick runs.
                        mMyHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };
    /**
     * Receives the second playVod reply, sent after a stream starts, which reports whether an HD
     * version exists. Only result 0 together with mTransState 4 counts as available; every other
     * reply clears mHasHd.
     */
    private Handler mCheckHdHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1200:
                    int result = msg.arg1;
                    if (result == 0) {

                        VodInfo vi = (VodInfo) msg.obj;
                        if (vi.mTransState == 4) {
                            mHasHd = true;
                        } else {
                            mHasHd = false;
                        }
                    } else {
                        mHasHd = false;
                    }
                    // Only the button's image changes here; the click handler reads mHasHd and
                    // shows a toast instead of switching.
                    if (!mHasHd) {
                        mNextDefButton.setBackgroundResource(R.drawable.def_hd_disable);
                    }
                    break;

            }
        }

    };

    /**
     * Both popups are dismissed together, but the check looks only at mControl, so mDuration is
     * assumed to be showing whenever mControl is.
     */
    private void hideController() {
        if (mControl != null && mControl.isShowing()) {
            mControl.dismiss();
            mDuration.dismiss();
            mIsControlShow = false;
        }
    }

    /**
     * Entry point for other screens: the file goes into the intent as a Parcelable, and its page
     * URL goes into the static PAGE_URL, because onCreate reads the URL from that field and not
     * from the parcelled file.
     */
    public static void startGatherVideoPlay(Context context, File file) {
        Intent intent = new Intent(context, GatherVideoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("gatherfile", file);
        PAGE_URL = file.mPageUrl;
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Writes the bitmap as a PNG at quality 100 to a fixed external-storage path named after
     * bitName, replacing any earlier content of that file. A failed createNewFile is ignored, and
     * the method returns without writing if the output stream cannot be opened.
     */
    public void saveMyBitmap(String bitName, Bitmap mBitmap) {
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

    /**
     * Builds a playlist request URL from a page URL by taking the text after "id_" and dropping
     * the five characters before the end or before the first "?". For a path ending in
     * id_abc12.html the id is abc12, and for id_abc12.html?x=1 the cut stops before "?" and gives
     * the same id. The id is placed between a fixed endpoint prefix and a fixed suffix.
     */
    private String getM3U8(String htmlsite) {
        String m3u8 = "http://v.youku.com/player/getRealM3U8/vid/";
        if (htmlsite.indexOf("?") == -1) {
            m3u8 += htmlsite.substring(htmlsite.indexOf("id_") + 3, htmlsite.length() - 5);
        } else {
            m3u8 += htmlsite.substring(htmlsite.indexOf("id_") + 3, htmlsite.indexOf("?") - 5);
        }
        m3u8 += "/type//video.m3u8";
        return m3u8;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mFile = (File) getIntent().getExtras().getParcelable("gatherfile");
        initUI();

        // 读取缓存中的pageurl
        mFile.mPageUrl = PAGE_URL;
        PAGE_URL = null;
        if (mFile.mPageUrl == null || mFile.mPageUrl.trim().equals("")) {
            // finish() only schedules the activity's end, so the toast still shows, and the return
            // stops the playlist setup that follows.
            finish();
            Toast.makeText(GatherVideoActivity.this, "抱歉,您的手机暂不支持播放该类视频.", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        new StringBuffer("")
                .append("#EXTM3U").append("\n")
                .append("#EXT-X-TARGETDURATION:30").append("\n")
                .append("#EXT-X-VERSION:2").append("\n")
                .append("#EXT-X-DISCONTINUITY").append("\n")
                .append("#EXTINF:10,").append("\n")
                .append("http://f.youku.com/player/getMpegtsPath/st/flv/fileid/03000201004E11290AA5DE0381DCA92AFC7BB8-94D4-8B15-0987-7DEEF75109BF/ipad0_0.ts?KM=1fa1de2f11d511e58&start=0&end=10&ts=10&html5=1&seg_no=0&seg_time=0").append("\n")
                .append("#EXT-X-ENDLIST");
        // The playlist is downloaded and rewritten on the main thread. When writeGatherFile fails,
        // the path is null and that null is passed on to the server.
        mGatherFilePath = writeGatherFile(getM3U8(mFile.mPageUrl));
        XLHttpServer.startXLHttpServer(mGatherFilePath);
        try {// 等待,让httpserver里面的文件准备一下
            Thread.sleep(500);
        } catch (Exception e) {
        }
        // Points the player at the rewritten playlist through the local server instead of the
        // remote one, so the player reads the whole-second durations.
        mUri = Uri.parse("http://127.0.0.1:" + XLHttpServer.ZHOUPENG_SERVER_PORT + "/gather.m3u8");

        setVideoURI(this);
        // The load spinner is hidden and the buffering info shown while the player prepares;
        // onPrepared hides the info again.
        if (mGatherLoadProgressBar.getVisibility() == View.VISIBLE)
            mGatherLoadProgressBar.setVisibility(View.GONE);
        mInfoLL.setVisibility(View.VISIBLE);
        mDefButton.setClickable(true);
        // Marks the activity's result as 2 from the start; completion later changes it to 0, and
        // failed play replies change it to -1.
        setResultCode(2);
    }

    /**
     * Downloads the playlist at url as UTF-8 and writes it to gather.m3u8 under FeedBox/gatherfile
     * on external storage, ending each line with CRLF. It returns the file's absolute path, or
     * null if anything throws. The old file is deleted first, so a failed download cannot leave an
     * earlier playlist behind to be served.
     */
    private String writeGatherFile(String url) {
        String gatherfilepath = null;
        String dirpath = Environment.getExternalStorageDirectory() + "/FeedBox/gatherfile/";
        java.io.File dir = new java.io.File(dirpath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        java.io.File gatherfile = new java.io.File(dir, "gather.m3u8");
        if (gatherfile.exists()) {
            gatherfile.delete();
        }
        try {
            URL Url = new URL(url);
            URLConnection conn = Url.openConnection();
            InputStream is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            OutputStreamWriter osr = new OutputStreamWriter(new FileOutputStream(gatherfile), "UTF-8");
            String tmpStr;

            while (true) {
                tmpStr = br.readLine();
                if (tmpStr == null)
                    break;
                // cut fractional segment durations down to whole seconds
                if (tmpStr.startsWith("#EXTINF:")) {
                    if (tmpStr.indexOf(".") != -1) {
                        // Cuts at the first '.' in the line and appends a comma:
                        // "#EXTINF:10.5,title" becomes "#EXTINF:10,", so any title after the
                        // duration is dropped too.
                        tmpStr = tmpStr.substring(0, tmpStr.indexOf(".")) + ",";
                    }
                }
                osr.write(tmpStr, 0, tmpStr.length());
                osr.write("\r\n");
            }
            br.close();
            isr.close();
            is.close();
            osr.flush();
            osr.close();
            gatherfilepath = gatherfile.getAbsolutePath();
        } catch (Exception e) {
            Log.i(TAG, "writeAvatar2Sd error");
        }
        return gatherfilepath;
    }

    /**
     * Reuses the launching intent as the result data, so the caller gets back the same extras it
     * sent, with the code set here.
     */
    private void setResultCode(int code) {
        Intent intent = getIntent();
        setResult(code, intent);
    }

    @Override
    public void onDestroy() {
        Util.log(TAG, "onDestroy");
        super.onDestroy();
        mIsControlShow = false;
        cancelDelayHide();
        if (mControl != null && mControl.isShowing()) {
            mControl.dismiss();
        }
        if (mDuration != null && mDuration.isShowing()) {
            mDuration.dismiss();
        }
        mMyHandler.removeMessages(PROGRESS_CHANGED);
    }

    /**
     * Handles playVod replies (what 1200) for definition switches and previous/next jumps. On
     * result 0 with mTransState 4 it plays mVodUrl and sends a second request whose reply goes to
     * mCheckHdHandler. A reply with result 0 but another state ends the activity with -1. A failed
     * reply either rolls back a pending definition switch or ends the activity with -1.
     */
    private Handler mCloudHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Util.log(TAG, "msgwhat  " + msg.what);
            switch (msg.what) {
                case 1200:
                    // A reply that comes after the screen was left is dropped.
                    if (isFinishing()) {
                        break;
                    }
                    int result = msg.arg1;
                    if (result == 0) {

                        mVodInfo = (VodInfo) msg.obj;
                        if (mVodInfo.mTransState == 4) {

                            mUri = Uri.parse(mVodInfo.mVodUrl);
                            setVideoURI(GatherVideoActivity.this);

                            // Asks again with the HD flag set, routing the answer to
                            // mCheckHdHandler, to find out whether the HD switch button should
                            // stay enabled for this file.
                            FeedBox.getInstance().playVod(mFile.mFolderUserId, mFile.mPath + mFile.mName, true,
                                    mCheckHdHandler, "");
                            mDefButton.setClickable(true);
                        } else {

                            mWaitingBar.setVisibility(View.GONE);
                            setResultCode(-1);
                            finish();
                        }
                    } else {
                        // A non-zero mCheckPosition means the failure came from a definition
                        // switch, so the old stream, paused but not reset, is resumed instead of
                        // closing the screen.
                        if (mCheckPosition > 0) {
                            Toast.makeText(GatherVideoActivity.this, "抱歉,高清版没有准备好.请稍候重试", Toast.LENGTH_SHORT)
                                    .show();

                            mBufferTip.setText("缓冲中,请稍候...");
                            // Reverts the flip made by the switch button, so mIsHD again matches
                            // the stream that is still loaded.
                            mIsHD = !mIsHD;
                            changeDefButtonUI();
                            mCloudVideo.mMediaPlayer.start();
                            // Restarts the progress loop, which the switch button removed before
                            // pausing.
                            mMyHandler.sendEmptyMessage(PROGRESS_CHANGED);
                            mWaitingBar.setVisibility(View.GONE);
                            mDefButton.setClickable(true);
                            mCheckPosition = 0;
                        } else {
                            mWaitingBar.setVisibility(View.GONE);
                            setResultCode(-1);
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
     * Does nothing while mUri is null. Otherwise it hands the URI and context to the video view
     * and starts it; playback begins once the view's player is prepared.
     */
    private void setVideoURI(Context c) {
        if (mUri != null) {
            mCloudVideo.setVideoURI(mUri, c);
            mCloudVideo.start();
        }
    }

    /**
     * Toggles the second definition button; mIsAllShow records whether it is visible, so starting
     * from false the first click shows it and the next click hides it.
     */
    private void changeDefVisibility() {
        if (mIsAllShow) {
            mNextDefButton.setVisibility(View.GONE);
        } else {
            mNextDefButton.setVisibility(View.VISIBLE);
        }
        mIsAllShow = !mIsAllShow;
    }

    /**
     * Builds the screen: the layout, the two popup views, all click, gesture and player listeners,
     * the deferred popup display and the first auto-hide timer. It reads mFile.mName, so mFile
     * must be set before it runs, and it calls getScreenSize before the idle handler can use the
     * sizes.
     */
    private void initUI() {
        setContentView(R.layout.cloud_video);
        mGatherLoadProgressBar = (ProgressBar) findViewById(R.id.buffer_pb);
        mWaitingBar = (RelativeLayout) findViewById(R.id.video_rl_cv_waiting_bar);
        mBufferBackButton = (Button) findViewById(R.id.video_buffer_back);
        mInfoLL = (LinearLayout) findViewById(R.id.info_ll);
        mBufferBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clears pending replies and timers before finishing, so a playVod reply or hide
                // message arriving later does not act on a closing activity.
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
        mControlView = getLayoutInflater().inflate(R.layout.cloud_controler, null);
        mControlView.setVisibility(View.GONE);

        mPreButton = (Button) mControlView.findViewById(R.id.pre_button);
        // With a non-null list of one entry or none there is nothing to step to, so previous and
        // next are drawn disabled and made unclickable.
        if (mFileList != null && mFileList.size() <= 1) {
            mPreButton.setBackgroundResource(R.drawable.play_control_pre_disable);
            mPreButton.setClickable(false);
        }
        mNextButton = (Button) mControlView.findViewById(R.id.next_button);
        if (mFileList != null && mFileList.size() <= 1) {
            mNextButton.setBackgroundResource(R.drawable.play_control_next_disable);
            mNextButton.setClickable(false);
        }
        // The popups are created here but not shown; showing is deferred to the idle handler
        // below.
        mControl = new PopupWindow(mControlView);

        mDurationView = getLayoutInflater().inflate(R.layout.cloud_video_control_duration, null);
        mDefChangeLinearLayout = (LinearLayout) mDurationView.findViewById(R.id.def_change_button_ll);
        mDefChangeLinearLayout.setVisibility(View.GONE);
        mBackButton = (Button) mDurationView.findViewById(R.id.cloud_video_back_button);
        mDefButton = (Button) mDurationView.findViewById(R.id.def_change_button);
        mNextDefButton = (Button) mDurationView.findViewById(R.id.def_change_button_next);
        mName = (XLTextView) mDurationView.findViewById(R.id.video_name);

        mName.setText(mFile.mName);
        mBackButton.setOnClickListener(new View.OnClickListener() {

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
        mDefButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeDefVisibility();
            }
        });

        mNextDefButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A switch needs an HD answer from mCheckHdHandler first; without it only a toast
                // is shown.
                if (mHasHd) {

                    hideController();
                    mMyHandler.removeMessages(PROGRESS_CHANGED);
                    mMyHandler.removeMessages(HIDE_CONTROLER);
                    // Saves the position before pausing, so onPrepared can seek the new stream
                    // back to the same spot; it also marks a switch as pending for mCloudHandler.
                    mCheckPosition = mCloudVideo.getCurrentPosition();
                    mIsHD = !mIsHD;
                    mCloudVideo.pause();
                    mBufferTip.setText("清晰度切换中，请稍候");
                    mWaitingBar.setVisibility(View.VISIBLE);
                    mNextDefButton.setVisibility(View.GONE);

                    // mIsHD has already been flipped, so true here means HD was just requested;
                    // the two buttons swap images to match, and the request runs on a new thread
                    // with its reply posted to mCloudHandler.
                    if (mIsHD) {

                        mDefButton.setBackgroundResource(R.drawable.video_hd_selector);
                        mNextDefButton.setBackgroundResource(R.drawable.video_normal_selector);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FeedBox.getInstance().playVod(mFile.mFolderUserId, mFile.mPath + mFile.mName, true,
                                        mCloudHandler, "");
                            }
                        }).start();
                    } else {
                        mDefButton.setBackgroundResource(R.drawable.video_normal_selector);
                        mNextDefButton.setBackgroundResource(R.drawable.video_hd_selector);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FeedBox.getInstance().playVod(mFile.mFolderUserId, mFile.mPath + mFile.mName, false,
                                        mCloudHandler, "");
                            }
                        }).start();
                    }
                } else {
                    Toast.makeText(GatherVideoActivity.this, "抱歉,当前视频没有其它版本.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mDurationView.setVisibility(View.GONE);
        mDuration = new PopupWindow(mDurationView);

        mPos = -1;

        mPlayButton = (Button) mControlView.findViewById(R.id.playbutton);
        mPlayButton.setClickable(false);

        mCloudVideo = (CloudVideo) findViewById(R.id.vv);

        // Runs once, the first time the main queue goes idle after onCreate; returning false
        // removes the handler. By then the content view is laid out and getScreenSize has set the
        // sizes used by update, so both popups can be anchored to the video view, at the bottom
        // and at the top.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if (mControl != null) {
                    if (mCloudVideo.isShown()) {
                        mControl.showAtLocation((View) findViewById(R.id.vv), Gravity.BOTTOM, 0, 0);
                        mControl.update(0, 0, mControlWidth, mControlHeight);
                    }
                }
                if (mDuration != null) {
                    if (mCloudVideo.isShown()) {
                        mDuration.showAtLocation((View) findViewById(R.id.vv), Gravity.TOP, 0, 0);
                        mDuration.update(0, 0, mControlWidth, mControlHeight);
                    }
                }
                return false;
            }
        });

        // Schedules the first auto-hide TIME after startup, matching the popups shown by the idle
        // handler.
        if (mMyHandler != null)
            mMyHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);

        mHasPlayHour = (ImageView) mControlView.findViewById(R.id.has_player_hour);
        mHasPlayTenMinute = (ImageView) mControlView.findViewById(R.id.has_player_ten_minute);
        mHasPlayOneMinute = (ImageView) mControlView.findViewById(R.id.has_player_one_minute);
        mHasPlayTenSecond = (ImageView) mControlView.findViewById(R.id.has_player_ten_second);
        mHasPlayOneSecond = (ImageView) mControlView.findViewById(R.id.has_player_one_second);
        mTotalHour = (ImageView) mControlView.findViewById(R.id.total_player_hour);
        mTotalTenMinute = (ImageView) mControlView.findViewById(R.id.total_player_ten_minute);
        mTotalOneMinute = (ImageView) mControlView.findViewById(R.id.total_player_one_minute);
        mTotalTenSecond = (ImageView) mControlView.findViewById(R.id.total_player_ten_second);
        mTotalOneSecond = (ImageView) mControlView.findViewById(R.id.total_player_one_second);

        // When the video view reports a size change, the video is stretched to the full screen
        // size and the full-screen flag is set so the next double tap restores the fitted size.
        mCloudVideo.setMySizeChangeLinstener(new CloudVideo.MySizeChangeLinstener() {

            @Override
            public void doMyThings() {
                setVideoScale(SCREEN_FULL);
                mIsFullScreen = true;
            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Any pending hide is cancelled first; resuming schedules a new one, while pausing
                // leaves the controls on screen.
                cancelDelayHide();
                if (mIsPause) {
                    mCloudVideo.start();
                    mPlayButton.setBackgroundResource(R.drawable.play_control_white_pause_selector);
                    hideControllerDelay();
                } else {
                    mCloudVideo.pause();
                    mPlayButton.setBackgroundResource(R.drawable.play_control_white_start_selector);

                }
                mIsPause = !mIsPause;
            }

        });

        // The seek bar stays hidden until onPrepared, when a duration exists to use as its max.
        mSeekBar = (SeekBar) mControlView.findViewById(R.id.seekbar);
        mSeekBar.setVisibility(View.GONE);

        getScreenSize();

        mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles between the stretched full-screen size and the aspect-fitted
                // size computed by setVideoScale.
                if (mIsFullScreen) {
                    setVideoScale(SCREEN_DEFAULT);
                } else {
                    Log.d(TAG, "设为全屏");
                    setVideoScale(SCREEN_FULL);
                }
                mIsFullScreen = !mIsFullScreen;
                Util.log(TAG, "onDoubleTap");
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Util.log(TAG, "onSingleTapConfirmed: " + mIsControlShow);
                // Single tap shows the controls with a fresh seven-second hide, or hides them at
                // once if they are up.
                mMyHandler.removeMessages(HIDE_CONTROLER);
                if (!mIsControlShow) {
                    showController();
                    hideControllerDelay();
                } else {
                    hideController();
                }

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Long press does the same pause/resume toggle as the play button, but pausing
                // also brings the controls up.
                if (mIsPause) {
                    mCloudVideo.start();
                    mPlayButton.setBackgroundResource(R.drawable.play_control_white_pause_selector);
                    cancelDelayHide();
                    hideControllerDelay();
                } else {
                    mCloudVideo.pause();
                    mPlayButton.setBackgroundResource(R.drawable.play_control_white_start_selector);
                    cancelDelayHide();
                    showController();
                }
                mIsPause = !mIsPause;
            }

        });

        // Fires when a stream is ready, whether from startup, a reload, a definition switch or a
        // jump. It reveals the controls, sets the seek bar's max and the total-time digits from
        // the duration, starts playback, and restores a saved switch position if one is pending.
        // Then it starts the once-a-second progress loop.
        mCloudVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPlayButton.setClickable(true);
                mBufferTip.setText("缓冲中,请稍候...");
                mWaitingBar.setVisibility(View.GONE);
                mCloudVideo.setVisibility(View.VISIBLE);
                mControlView.setVisibility(View.VISIBLE);
                mDurationView.setVisibility(View.VISIBLE);
                mSeekBar.setVisibility(View.VISIBLE);
                mInfoLL.setVisibility(View.GONE);

                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // The seek is applied only when the finger lifts, to the last user-chosen
                    // position, and the auto-hide that was cancelled on touch-down is scheduled
                    // again.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        mMyHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
                        mCloudVideo.seekTo(mSeekPos);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        mMyHandler.removeMessages(HIDE_CONTROLER);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser)
                            mSeekPos = progress;
                    }
                });

                setVideoScale(SCREEN_DEFAULT);
                mIsFullScreen = false;

                // Duration in milliseconds; the same value becomes the seek bar's max, so bar
                // progress and player position share one unit.
                int i = mCloudVideo.getDuration();
                mTotalDur = i;
                mSeekBar.setMax(mTotalDur);
                i = i / 1000;
                int minutes = i / 60;
                int hours = minutes / 60;
                int seconds = i % 60;
                minutes %= 60;
                String hourTime = String.format("%02d", hours);
                String minuteTime = String.format("%02d", minutes);
                String secondTime = String.format("%02d", seconds);

                changeTimeUI(hourTime, minuteTime, secondTime, 1);

                mCloudVideo.start();
                mIsPause = false;
                // Seeks to the position saved by the switch button and clears it, so later
                // prepares start from the beginning and later failures are not taken for switch
                // failures.
                if (mCheckPosition > 0) {

                    mCloudVideo.seekTo(mCheckPosition);
                    mCheckPosition = 0;
                }
                mPlayButton.setBackgroundResource(R.drawable.play_control_white_pause_selector);
                mMyHandler.sendEmptyMessage(PROGRESS_CHANGED);
            }
        });
        mCloudVideo.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                // 701 and 702 are MediaPlayer's buffering-start and buffering-end info codes; the
                // info panel is shown while buffering and hidden on any other info.
                if (701 == what) {
                    mInfoLL.setVisibility(View.VISIBLE);
                } else if (702 == what) {

                    mTmpInt = 0;
                    mInfoLL.setVisibility(View.GONE);
                } else {
                    mInfoLL.setVisibility(View.GONE);
                }
                return false;
            }
        });

        mCloudVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer arg0) {
                // Result 0 marks that playback reached the end before the activity closes.
                setResultCode(0);
                finish();
            }
        });
        mCloudVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i(TAG, "出现错误  " + what + " : " + extra);
                // -1004 and -1007 are MediaPlayer's I/O and malformed-media error extras. For
                // these, the player is reset and the same URI is loaded again, resuming one second
                // before the last tick position. With mCurPos 45000 it seeks to 44000, but 800 or
                // 1000 stay as they are, because the result would not be above zero.
                if (extra == -1004 || extra == -1007) {
                    mWaitingBar.setVisibility(View.VISIBLE);
                    mCloudVideo.mMediaPlayer.reset();
                    mCloudVideo.setVideoURI(mUri, GatherVideoActivity.this);
                    Log.i(TAG, mUri.toString());
                    Log.i(TAG, "progress  " + mCurPos);
                    mCloudVideo.seekTo(mCurPos - 1000 > 0 ? mCurPos - 1000 : mCurPos);
                } else {
                    Toast.makeText(GatherVideoActivity.this, "抱歉,您的手机暂不支持播放该类视频.", Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }
                // Returning true marks the error as handled, which keeps MediaPlayer from also
                // calling the completion listener, so that listener's result 0 and finish are
                // skipped.
                return true;
            }
        });
        mCloudVideo.setOnBufferingListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Stored as a 0–100 percentage; the progress tick turns it into secondary
                // progress.
                mBufferPer = percent;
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

    private void changeDefButtonUI() {
    }

    @Override
    public void onResume() {
        super.onResume();
        showController();
        hideControllerDelay();
    }

    /**
     * isTotal 0 updates the played-time digits in green, 1 updates the total-time digits in gray,
     * and any other value changes nothing. Each field arrives as a two-digit string, and elements
     * 0 and 1 of its split are read as the tens and units digits.
     */
    private void changeTimeUI(String hourTime, String minuteTime, String secondTime, int isTotal) {
        // The hour uses element 1 of its split, the units position under the rule above, so only
        // one hour digit is drawn: "01" shows 1, and ten hours or more show only their last digit.
        int hour = Integer.parseInt(hourTime.split("")[1]);
        int tenMinute = Integer.parseInt(minuteTime.split("")[0]);
        int oneMinute = Integer.parseInt(minuteTime.split("")[1]);
        int tenSecond = Integer.parseInt(secondTime.split("")[0]);
        int oneSecond = Integer.parseInt(secondTime.split("")[1]);

        // Each switch maps a digit 0 to 9 onto the matching green or gray image; a value outside
        // that range matches no case and leaves the old image in place.
        if (isTotal == 0) {
            switch (hour) {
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
            switch (tenMinute) {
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
            switch (oneMinute) {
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
            switch (tenSecond) {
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
            switch (oneSecond) {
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
        } else if (isTotal == 1) {
            switch (hour) {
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
            switch (tenMinute) {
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
            switch (oneMinute) {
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
            switch (tenSecond) {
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
            switch (oneSecond) {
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
     * Shows both popups only when they exist and the video view is on screen, bottom and top
     * respectively, and records that they are up. Unlike the idle handler, it does not call update
     * to resize them.
     */
    private void showController() {
        if (mControl != null && mCloudVideo.isShown()) {
            mControl.showAtLocation((View) findViewById(R.id.vv), Gravity.BOTTOM, 0, 0);
            mDuration.showAtLocation((View) findViewById(R.id.vv), Gravity.TOP, 0, 0);
            mIsControlShow = true;
        }
    }

    /**
     * Makes mScreenWidth the longer display side and mScreenHeight the shorter, whatever the
     * current orientation. A 720x1280 display gives width 1280 and height 720, so the popups are
     * 1280 wide and 720 / 4 = 180 tall.
     */
    private void getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getHeight();
        mScreenHeight = display.getWidth();
        if (mScreenWidth < mScreenHeight) {
            int temp = mScreenWidth;
            mScreenWidth = mScreenHeight;
            mScreenHeight = temp;
        }
        mControlHeight = mScreenHeight / 4;
        mControlWidth = mScreenWidth;
    }

    /**
     * Each call posts another HIDE_CONTROLER without removing earlier ones, so callers cancel
     * first when a single fresh delay is wanted.
     */
    private void hideControllerDelay() {
        mMyHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
    }

    private void cancelDelayHide() {
        mMyHandler.removeMessages(HIDE_CONTROLER);
    }

    /**
     * SCREEN_FULL stretches the video to the whole screen; SCREEN_DEFAULT fits it inside the
     * screen with its aspect ratio kept and rounds to the nearest pixel. Other flags do nothing.
     */
    private void setVideoScale(int flag) {
        switch (flag) {
            case SCREEN_FULL:
                mCloudVideo.setVideoScale(mScreenWidth, mScreenHeight);
                break;

            case SCREEN_DEFAULT:
                int videoWidth = mCloudVideo.getVideoWidth();
                int videoHeight = mCloudVideo.getVideoHeight();
                int mWidth = mScreenWidth;
                int mHeight = mScreenHeight;

                // fit the video inside the screen, keeping its aspect ratio
                if (videoWidth > 0 && videoHeight > 0) {
                    // Compares aspect ratios by cross-multiplying, which avoids division. On a
                    // 1280x720 screen, a 640x480 video gives 1280*480 = 614400 >= 720*640 =
                    // 460800, so the height is kept at 720 and the width becomes 720*640/480 =
                    // 960. A 1920x800 video gives 1024000 < 1382400, so the width is kept at 1280
                    // and the height becomes 533.
                    if (mWidth * videoHeight >= mHeight * videoWidth) {
                        videoWidth = (int) (((float) (mHeight * videoWidth) / videoHeight) + 0.5);
                        videoHeight = mHeight;
                    } else {
                        videoHeight = (int) (((float) (mWidth * videoHeight) / videoWidth) + 0.5);
                        videoWidth = mWidth;
                    }
                }
                Util.log(TAG, "screenWidth: " + videoWidth + " screenHeight: " + videoHeight);
                mCloudVideo.setVideoScale(videoWidth, videoHeight);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the position and pauses, and the play button shows the start image, so returning
        // to the screen leaves playback paused until the user resumes it.
        if (mCloudVideo != null) {
            mPlayer = mCloudVideo.getCurrentPosition();
            mCloudVideo.pause();
            mIsPause = true;
            mPlayButton.setBackgroundResource(R.drawable.play_control_white_start_selector);

        }
        // Hides the controls at once instead of after the usual delay.
        mMyHandler.sendEmptyMessage(HIDE_CONTROLER);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // All touches on the activity go to the gesture detector; before it exists, touches are
        // reported as not handled.
        return mGestureDetector == null ? false : mGestureDetector.onTouchEvent(event);
    }

    /**
     * Returns the position of the first entry whose name equals file's name, or -1 if there is
     * none; a null list returns 0. Names are compared, not objects, so duplicate names resolve to
     * the first match.
     */
    private int getVideoIndex(final File file, final ArrayList<File> fileList) {
        if (fileList != null) {
            List<String> nameList = new ArrayList<String>();
            for (File f : fileList) {
                nameList.add(f.mName);
            }
            return nameList.indexOf(file.mName);
        }
        return 0;
    }

    private class CloudVideoVO {
        private String cloudPath;
    }

    /**
     * Steps back one entry and wraps around: from index 0 it moves to the last entry. It does
     * nothing when the list is null or empty. It resets the progress display and stops the tick
     * before the new request, so the old stream's position is not drawn while the new one loads.
     */
    private void jump2PreviousVideo() {
        if (mFileList != null && mFileList.size() != 0) {
            setResultCode(0);
            mSeekBar.setProgress(0);
            mSeekBar.setSecondaryProgress(0);
            mMyHandler.removeMessages(PROGRESS_CHANGED);

            if (mVideoIndex > 0) {
                mFile = mFileList.get(mVideoIndex - 1);
                mVideoIndex--;
            } else {
                mFile = mFileList.get(mFileList.size() - 1);
                mVideoIndex = mFileList.size() - 1;
            }
            mInfoLL.setVisibility(View.VISIBLE);
            mSeekBar.setSecondaryProgress(0);

            mName.setText(mFile.mName);
            // Resets the player here and requests the new file off the main thread; mCloudHandler
            // starts it when the reply comes.
            if (mCloudVideo.mMediaPlayer != null) {
                mCloudVideo.mMediaPlayer.reset();
            }
            new Thread() {
                @Override
                public void run() {
                    if (mCloudVideo.mMediaPlayer != null) {
                        // The request always asks for the normal definition (false), whatever
                        // mIsHD currently holds.
                        FeedBox.getInstance().playVod(mFile.mFolderUserId, mFile.mPath + mFile.mName, false,
                                mCloudHandler, "");
                    }
                }
            }.start();

        }
    }

    /**
     * Steps forward one entry and wraps around: with 5 entries, index 4 goes to 0 and index 2 goes
     * to 3. Otherwise it follows jump2PreviousVideo: it resets progress, resets the player, and
     * requests the normal definition on a new thread, with mCloudHandler starting playback when
     * the reply arrives.
     */
    private void jump2NextVideo() {
        if (mFileList != null && mFileList.size() != 0) {
            setResultCode(0);
            mSeekBar.setProgress(0);
            mSeekBar.setSecondaryProgress(0);
            mMyHandler.removeMessages(PROGRESS_CHANGED);

            if (mVideoIndex < mFileList.size() - 1) {
                mFile = mFileList.get(mVideoIndex + 1);
                mVideoIndex++;
            } else {
                mFile = mFileList.get(0);
                mVideoIndex = 0;
            }
            mInfoLL.setVisibility(View.VISIBLE);
            mSeekBar.setSecondaryProgress(0);

            mName.setText(mFile.mName);
            if (mCloudVideo.mMediaPlayer != null) {
                mCloudVideo.mMediaPlayer.reset();
            }
            new Thread() {
                @Override
                public void run() {
                    if (mCloudVideo.mMediaPlayer != null) {
                        FeedBox.getInstance().playVod(mFile.mFolderUserId, mFile.mPath + mFile.mName, false,
                                mCloudHandler, "");
                    }
                }
            }.start();

        }
    }

}
