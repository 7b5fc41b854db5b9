/*
 * Plays one cloud-stored audio track at a time on full screen, moving through a list of files
 * passed in the starting intent. onCreate asks FeedBox for the track's detail, and the reply
 * arrives on mCloudHandler under code 314. Its URL goes to the shared MediaPlayer for asynchronous
 * preparation, and the prepared callback starts playback plus a once-per-second tick on myHandler
 * that redraws the seek bar, the digit images for played and total time, and the current lyric
 * lines. The same 314 reply requests song name, singer, album, cover and timed lyrics, which
 * return under code 1700; read parses the lyrics into mLrcMap, which showLrc consults on each
 * tick. Previous, next, random and completion all clear the lyric state, stop the tick, reset the
 * player and request the next detail on a worker thread, so the cycle repeats. A popup holding the
 * seek bar and time digits shows on tap and hides after ten seconds, and the volume state follows
 * the system music stream.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.file.AudioDetail;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.realname.MusicRealNameInfo;
import com.cyvolio.walkbox.utils.DownLoadManager;
import com.cyvolio.walkbox.utils.ImageLoader;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLImgView;
import com.cyvolio.walkbox.utils.XLLrc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

public class CloudAudioActivity extends Activity implements GestureDetector.OnGestureListener{
    /**
     * Also used as the wake lock tag in onCreate.
     */
    private static final String TAG = "CloudAudioActivity";
    private Uri mUri;
    private File mFile;
    /**
     * Delay in milliseconds before a scheduled HIDE_CONTROLER message dismisses the control popup.
     */
    private static final int TIME = 10 * 1000;

    /**
     * Message codes. HIDE_CONTROLER and PROGRESS_CHANGED go to myHandler. DOWN_LRC_OK,
     * DOWN_LRC_FAIL and AVATAR_DOWN_OK go to mCloudHandler, where they share one switch with the
     * FeedBox reply codes 314 and 1700 and so must stay distinct from those.
     */
    private static final int SCREEN_FULL = 0;
    private static final int SCREEN_DEFAULT = 1;
    private static final int HIDE_CONTROLER = 2;
    private static final int PROGRESS_CHANGED = 3;
    private static final int BUFFERING_PROGRESS = 4;
    private static final int NEXT_AUDIO = 5;
    private static final int PLAY_MODE_ORDER = 6;
    private static final int PLAY_MODE_RANDOM = 7;
    private static final int DOWN_LRC_OK = 8;
    private static final int DOWN_LRC_FAIL =9;
    private static final int AVATAR_DOWN_OK = 10;
    private static final int SHOW_LRC = 5;
    
    private int mLrctimend;    
    private int mPlayModeInt = PLAY_MODE_ORDER;
    /**
     * Chooses what the previous and next buttons do: true steps through mFiles in order with
     * wrap-around, false jumps to a random entry. Track completion moves forward in order either
     * way.
     */
    private boolean mIsOrderMode = true;
    /**
     * Maximum index of the music stream, read in initUI; used to convert between the 0 to 100
     * volume seek bar and stream indexes.
     */
    private int mMaxVol = 0;
    /**
     * Cover bitmap from the last AVATAR_DOWN_OK; this and the other bitmaps held here are recycled
     * in onDestroy when non-null.
     */
    private Bitmap avatar_bitmap;
    private Bitmap default_avatar_bitmap;
    private Bitmap rounder_bitmap;
    private TextView mFileName;
    private TextView mFileSinger;
    private TextView mFileAlbum;
    private TextView mTitleName;
    private ImageView mSingerAvatar;    
    private TextView mBufferAudioName;
    private PowerManager.WakeLock mWakeLock;
    private boolean mIsLock;
    
    private int mPlayer = 0;
    private View mTitleView;
    private SeekBar mSeekBar;
    private SeekBar mSoundSeekBar;
    private TextView mLrcTextView;
    private TextView mPreLrcTextView;
    private TextView mNextLrcTextView;
    private Button mPreviousAudioButton;
    private Button mNextAudioButton;
    
    
    /**
     * Last detail reply whose status was 0; its URL becomes mUri.
     */
    private AudioDetail mAudioDetail;
    private RelativeLayout mTitleRL;
    private RelativeLayout mControlRL;
    private RelativeLayout mBufferingBar;
    /**
     * Current music stream index from 0 to mMaxVol, not a percentage; it drives the sound button
     * icon.
     */
    private int mCurrentVolume = 0;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Popup size in pixels, chosen in getScreenSize and applied in showController.
     */
    private int mControlHeight = 0;
    private int mControlWidth = 0;
    
    private ImageButton mAnim;
    private int mCurAnim = 0;
    private boolean mIsControlShow = false;
    /**
     * True while playback is paused by the user or by onPause; the play button and long press read
     * it to choose between start and pause, then flip it.
     */
    private boolean mIsPause = false;
    private TextView mTotalTime;
    private TextView mPlayedTime;
    
    /**
     * Position of mFile within mFiles. getAudioIndex returns -1 when the name is not found; next
     * then moves to 0 and previous to the last entry.
     */
    private int mAudioIndex;
    private DownLoadManager mDownLoadManager;
    
    private ImageView mPlayedMinute;
    private ImageView mPlayedTenSecond;
    private ImageView mPlayedOneSecond;
    private ImageView mTotalMinute;
    private ImageView mTotalTenSecond;
    private ImageView mTotalOneSecond;
    
    private boolean mIsFullScreen = false;
    private PopupWindow mTitlePopup;
    private Button mBackButton;    
    private ProgressBar mWaitingBar;
    private Button mPlayButton;
    private Button mSoundButton;
    private int mTotalDur;
    /**
     * Playlist from the intent; when it is null the previous, next and random jumps do nothing.
     */
    private ArrayList<File> mFiles;
    private MediaPlayer mMediaPlayer;
    private GestureDetector mGestureDetector;
    private boolean mIsSilent = false;
    private boolean mIsSoundShow = false;
    /**
     * Worker thread of the latest track jump, which only issues the detail request; a successful
     * 314 reply interrupts it and clears the field.
     */
    private Thread mAudioThread;
    private AudioManager mAudioManager = null;
    /**
     * True until the first onPrepared; while it is true a player error closes the activity.
     */
    private boolean mIsInBufferUI = true;
    private ImageLoader mImageLoader;
    /**
     * Lyric lines keyed by sequence number 0, 1, 2 in time order, each holding its start and its
     * duration until the next line; read rebuilds it and each track jump clears it.
     */
    private TreeMap<Integer,XLLrc> mLrcMap = new TreeMap<Integer,XLLrc>();
    /**
     * Latest buffering percentage, 0 to 100, reported by the player; the progress tick turns it
     * into secondary seek bar progress.
     */
    private int mBufferPer;
    private int mCurBufferPer;
    private boolean isSilence;
    /**
     * Loop guard for showLrc; showLrc sets it true at its start and onDestroy sets it false.
     */
    private boolean mIsShowLrc = false;
    /**
     * Handler bound to the main looper, since the activity is constructed there; it runs the
     * delayed popup hide and the progress tick. PROGRESS_CHANGED reschedules itself every second
     * until a track jump or onDestroy removes it.
     */
    Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
            case HIDE_CONTROLER:
                hideController();
                break;
            case PROGRESS_CHANGED:
                // The seek bar max is the duration in ms, so the percentage is scaled to it: 50
                // percent of a 200000 ms track gives 100000.
                int secondProgress = mBufferPer *mSeekBar.getMax()/100;
                mSeekBar.setSecondaryProgress(secondProgress);
                // Player position in ms drives both the lyric lines and the primary progress.
                int position = mMediaPlayer.getCurrentPosition();
                showLrc(position);
                mSeekBar.setProgress(position);
                // Example: 754000 ms gives 754 s, 12 minutes and 34 s, passed on as "12" and "34".
                // Minutes are taken modulo 60, so whole hours are dropped; the hours value is not
                // used.
                int allSeconds = position/1000;
                int minutes = allSeconds / 60;
                int hours = allSeconds / 60 / 60;
                int seconds = allSeconds % 60;
                minutes = ( minutes ) % 60;
                String minuteForString = String.format("%02d", minutes);
                String secondForString = String.format("%02d", seconds);
                changeTimeUI(minuteForString,secondForString,0);
                // The total time is redrawn on every tick as well as in onPrepared.
                changeTotalTimeUI();
                myHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Parses timed lyric text with tags like [mm:ss.xx], fills mLrcMap and returns a text dump of
     * the result, which the shown callers ignore. The first pass collects lines into a map sorted
     * by time; the second pass turns start times into durations.
     */
    public String read(String xlrcStr){
        TreeMap<Integer, XLLrc> lrc_read = new TreeMap<Integer, XLLrc>();         
        // A malformed tag, such as one with too few fields or non-digits, is skipped, and the rest
        // of the text is still read.
        try
        {           
            // getBytes and InputStreamReader both use the platform default charset, so the text
            // survives the round trip unchanged.
            InputStream  is = (InputStream)new ByteArrayInputStream(xlrcStr.getBytes());  
            String data="";
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            int i =0;
            while((data = br.readLine())!=null)
            {
                // Removing "[" and turning "]" into "@" ends each tag with a separator:
                // "[01:02.50]Hello" becomes "01:02.50@Hello".
                data = data.replace("[", "");
                data = data.replace("]", "@");
                // The -1 limit keeps a trailing empty piece, so the last element is always the
                // lyric text (empty for a tag-only line) and every earlier piece is one timestamp.
                // A line with several tags gives each of those times the same text; a line without
                // tags has one piece and adds nothing.
                String splitdatat[] = data.split("@", -1);
                String lrcContenet = splitdatat[splitdatat.length - 1];
                for(int j = 0;j<splitdatat.length-1;j++)
                {
                    String tmpstr = splitdatat[j];
                    // Both ":" and "." become "@" so the tag splits into minutes, seconds and
                    // hundredths: "01:02.50" gives 1, 2 and 50.
                    tmpstr = tmpstr.replace(":", ".");
                    tmpstr = tmpstr.replace(".", "@");
                    String timedata[] = tmpstr.split("@");
                    int m, s, ms;
                    try{
                        m =Integer.parseInt(timedata[0]);
                        s =Integer.parseInt(timedata[1]);
                        ms =Integer.parseInt(timedata[2]);
                    }catch(Exception e){
                        continue;
                    }
                    // The third field counts hundredths, hence the factor 10: 1, 2 and 50 give (60
                    // + 2) * 1000 + 500 = 62500 ms.
                    int currTime = (m*60+s)*1000+ms*10;
                    XLLrc item = new XLLrc();
                    item.begintime = currTime;
                    item.lrc = lrcContenet;
                    // A repeated time replaces the earlier entry, so the later line's text wins.
                    lrc_read.put(currTime, item);
                    i++;
                }
            }
            is.close();            
        }            
        catch(Exception e)
        {                
            
        }
        // mLrcMap is cleared only after parsing. read is called from mCloudHandler, which runs on
        // the main thread like the progress tick, so showLrc never sees the map half built.
        mLrcMap.clear();
        StringBuffer strdata = new StringBuffer();
        Iterator<Integer> it = lrc_read.keySet().iterator();         
        int i = 0;
        XLLrc oldval = null;
        // The tree iterates in rising time order. Each entry is stored once its successor is
        // known, so its duration is the gap to the next start; the last timed line has no
        // successor and gets no entry.
        while(it.hasNext())
        {
            Object ob =it.next();
            XLLrc val = lrc_read.get(ob);
            if(oldval == null)
            {
                oldval = val;            
            }
            else
            {                
                XLLrc item = oldval;
                // Example: starts of 62500 and 65000 give the first line a timeline of 2500 ms.
                item.timeline = val.begintime - oldval.begintime;
                // Keys are the sequence counter i, not the time, yet iterating mLrcMap still
                // follows time order.
                mLrcMap.put(new Integer(i), item);
                // Each entry dumps as "[62500]-[2500]-Hello"; %04d pads to at least four digits.
                strdata.append(String.format("[%04d]-[%04d]-%s\n",item.begintime,item.timeline,item.lrc));
                oldval = val;
                i++;
            }
        }
        return strdata.toString();       
    }
    /**
     * Main-thread handler for the FeedBox replies (314 audio detail, 1700 song info) and for
     * downloaded lyric text and cover bitmaps.
     */
    private Handler mCloudHandler = new Handler(){
        
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                // Detail reply. arg1 0 means the request succeeded and obj is the AudioDetail;
                // mStatus 0 means it can be played. Any other outcome hides the buffering view and
                // closes the activity.
                case 314:
                    int result = msg.arg1;            
                    if(result == 0){
                        mAudioDetail  = (AudioDetail) msg.obj;
                        if(mAudioDetail!=null && mAudioDetail.mStatus == 0){
                            mUri = Uri.parse(mAudioDetail.mAudioUrl);
                            // MediaPlayer accepts setDataSource only in its idle state, so the
                            // player is reset first, replacing any source an earlier reply set.
                            if(mMediaPlayer != null){
                                mMediaPlayer.reset();
                            }
                            // setAudioUri prepares asynchronously; playback starts in the
                            // OnPreparedListener set up in initUI.
                            setAudioUri();
                            // Song info is requested only once the audio URL is known, and the
                            // answer comes back here under 1700.
                            FeedBox.getInstance().getRealNameInfoByGcid(mFile.mGcid, mCloudHandler, "");
                            // The plain file name stays visible until a 1700 reply replaces it.
                            mFileName.setText(mFile.mName);
                            // Drops the worker of the jump that led here; the next jump creates a
                            // new one.
                            if(mAudioThread != null){
                                mAudioThread.interrupt();
                                mAudioThread = null;
                            }
                        }else {            
                            mBufferingBar.setVisibility(View.GONE);
                            // Replaces the result code 2 set in onCreate with RESULT_OK before
                            // finishing.
                            setResultCode(RESULT_OK);
                            finish();
                        }
                    }else {            
                        mBufferingBar.setVisibility(View.GONE);
                        setResultCode(RESULT_OK);
                        finish();
                    }
                    break;
                // obj is the lyric text; read rebuilds mLrcMap from it.
                case DOWN_LRC_OK:
                    Object obj_lrcdata = msg.obj;
                    String cs = (String)obj_lrcdata;
                    cs = read(cs);
                    break;
                // XLImgView composes the cover onto the album_base background before it is shown.
                case AVATAR_DOWN_OK:
                    avatar_bitmap = (Bitmap) msg.obj;
                    Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.album_base);            
                    Bitmap albumBitmap = XLImgView.createAlbumPic(baseBitmap, avatar_bitmap);
                    mSingerAvatar.setImageBitmap(albumBitmap);
                    break;
                // Song info reply. On success with an object, the three labels show its name,
                // singer and album, the cover is fetched and the timed lyrics are parsed. A null
                // object or a failed request hides the labels and the neighbouring lyric lines and
                // shows a no-lyrics message instead. When a successful reply carries no lyrics,
                // the lyric views keep their loading text.
                case 1700:
                    if(msg.arg1 == 0){
                        MusicRealNameInfo musicRealNameInfo = (MusicRealNameInfo) msg.obj;
                        if(musicRealNameInfo != null){            
                            mFileName.setVisibility(View.VISIBLE);
                            mFileSinger.setVisibility(View.VISIBLE);
                            mFileAlbum.setVisibility(View.VISIBLE);
                            mFileName.setText(musicRealNameInfo.mName);        
                            mFileSinger.setText(musicRealNameInfo.mSinger);            
                            mFileAlbum.setText(musicRealNameInfo.mAlbumName);
                            String avatar_url = musicRealNameInfo.mCoverUrl;
                            // The cover fetch goes through doDownAvatar and comes back here as
                            // AVATAR_DOWN_OK.
                            if(avatar_url!=null){
                                doDownAvatar(avatar_url);
                            }
                            if(musicRealNameInfo.mTimeLyrics!=null){
                                read(musicRealNameInfo.mTimeLyrics);
                            }
                        }else{
                            mFileName.setVisibility(View.INVISIBLE);
                            mFileSinger.setVisibility(View.INVISIBLE);
                            mFileAlbum.setVisibility(View.INVISIBLE);
                            mPreLrcTextView.setVisibility(View.INVISIBLE);
                            mNextLrcTextView.setVisibility(View.INVISIBLE);
                            mLrcTextView.setText("抱歉,暂无匹配歌词");
                        }
                    }else{
                        mFileName.setVisibility(View.INVISIBLE);
                        mFileSinger.setVisibility(View.INVISIBLE);
                        mFileAlbum.setVisibility(View.INVISIBLE);
                        mPreLrcTextView.setVisibility(View.INVISIBLE);
                        mNextLrcTextView.setVisibility(View.INVISIBLE);
                        mLrcTextView.setText("抱歉,暂无匹配歌词");
                    }
                    break;
                case DOWN_LRC_FAIL:
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Dismisses the control popup only when it is showing; the flag lets the tap handler choose
     * between show and hide.
     */
    private void hideController(){
        if(mTitlePopup.isShowing()){
            mTitlePopup.dismiss();
            mIsControlShow  = false;
        }
    }
    
    /**
     * Draws a two-digit minute string and a two-digit second string as digit images. Type 0 sets
     * the green played-time views, type 1 the gray total-time views, and any other type draws
     * nothing. A piece that is not one digit leaves its value at 0. Example: "04" and "35" with
     * type 1 show gray 4, 3 and 5.
     */
    private void changeTimeUI(String minuteStr, String secondStr, int type){
        String min = minuteStr;
        String second = secondStr;
        int min_int = 0;
        int ten_second_int = 0;
        int one_second_int = 0;
        // split("") gives one element per character with no leading empty one, so index 0 is the
        // tens digit and index 1 the ones digit. Only the ones digit of the minutes is drawn, so
        // 12 minutes shows as 2.
        String[] minutes = min.split("");
        if(isNumber(minutes[1])){
            min_int = Integer.parseInt(minutes[1]);
        }
        second.trim().split("");
        String[] seconds = second.split("");
        // For "35", seconds[0] is "3" and seconds[1] is "5".
        if(isNumber(seconds[0])){
            ten_second_int = Integer.parseInt(seconds[0]);
        }
        if(isNumber(seconds[1])){
            one_second_int = Integer.parseInt(seconds[1]);
        }
        // Each digit 0 to 9 picks the matching green drawable; values come through isNumber, so no
        // other value reaches these switches.
        if(type==0){
            switch(min_int){
                case 0:
                    mPlayedMinute.setImageResource(R.drawable.green_0);
                    break;
                case 1:
                    mPlayedMinute.setImageResource(R.drawable.green_1);
                    break;
                case 2:
                    mPlayedMinute.setImageResource(R.drawable.green_2);
                    break;
                case 3:
                    mPlayedMinute.setImageResource(R.drawable.green_3);
                    break;
                case 4:
                    mPlayedMinute.setImageResource(R.drawable.green_4);
                    break;
                case 5:
                    mPlayedMinute.setImageResource(R.drawable.green_5);
                    break;
                case 6:
                    mPlayedMinute.setImageResource(R.drawable.green_6);
                    break;
                case 7:
                    mPlayedMinute.setImageResource(R.drawable.green_7);
                    break;
                case 8:
                    mPlayedMinute.setImageResource(R.drawable.green_8);
                    break;
                case 9:
                    mPlayedMinute.setImageResource(R.drawable.green_9);
                    break;
            }            
            switch(ten_second_int){
                case 0:
                    mPlayedTenSecond.setImageResource(R.drawable.green_0);
                    break;
                case 1:
                    mPlayedTenSecond.setImageResource(R.drawable.green_1);
                    break;
                case 2:
                    mPlayedTenSecond.setImageResource(R.drawable.green_2);
                    break;
                case 3:
                    mPlayedTenSecond.setImageResource(R.drawable.green_3);
                    break;
                case 4:
                    mPlayedTenSecond.setImageResource(R.drawable.green_4);
                    break;
                case 5:
                    mPlayedTenSecond.setImageResource(R.drawable.green_5);
                    break;
                case 6:
                    mPlayedTenSecond.setImageResource(R.drawable.green_6);
                    break;
                case 7:
                    mPlayedTenSecond.setImageResource(R.drawable.green_7);
                    break;
                case 8:
                    mPlayedTenSecond.setImageResource(R.drawable.green_8);
                    break;
                case 9:
                    mPlayedTenSecond.setImageResource(R.drawable.green_9);
                    break;
            }
            switch(one_second_int){
                case 0:
                    mPlayedOneSecond.setImageResource(R.drawable.green_0);
                    break;
                case 1:
                    mPlayedOneSecond.setImageResource(R.drawable.green_1);
                    break;
                case 2:
                    mPlayedOneSecond.setImageResource(R.drawable.green_2);
                    break;
                case 3:
                    mPlayedOneSecond.setImageResource(R.drawable.green_3);
                    break;
                case 4:
                    mPlayedOneSecond.setImageResource(R.drawable.green_4);
                    break;
                case 5:
                    mPlayedOneSecond.setImageResource(R.drawable.green_5);
                    break;
                case 6:
                    mPlayedOneSecond.setImageResource(R.drawable.green_6);
                    break;
                case 7:
                    mPlayedOneSecond.setImageResource(R.drawable.green_7);
                    break;
                case 8:
                    mPlayedOneSecond.setImageResource(R.drawable.green_8);
                    break;
                case 9:
                    mPlayedOneSecond.setImageResource(R.drawable.green_9);
                    break;
            }            
        }else if(type==1){
            switch(min_int){
                case 0:
                    mTotalMinute.setImageResource(R.drawable.gray_0);
                    break;
                case 1:
                    mTotalMinute.setImageResource(R.drawable.gray_1);
                    break;
                case 2:
                    mTotalMinute.setImageResource(R.drawable.gray_2);
                    break;
                case 3:
                    mTotalMinute.setImageResource(R.drawable.gray_3);
                    break;
                case 4:
                    mTotalMinute.setImageResource(R.drawable.gray_4);
                    break;
                case 5:
                    mTotalMinute.setImageResource(R.drawable.gray_5);
                    break;
                case 6:
                    mTotalMinute.setImageResource(R.drawable.gray_6);
                    break;
                case 7:
                    mTotalMinute.setImageResource(R.drawable.gray_7);
                    break;
                case 8:
                    mTotalMinute.setImageResource(R.drawable.gray_8);
                    break;
                case 9:
                    mTotalMinute.setImageResource(R.drawable.gray_9);
                    break;
            }            
            
            switch(ten_second_int){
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
            switch(one_second_int){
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
     * Loads the cover through ImageLoader, which returns a cached bitmap at once or delivers it
     * later through the callback. Either way the bitmap is posted to mCloudHandler as
     * AVATAR_DOWN_OK, so composing and display happen on that handler's thread whatever thread the
     * loader calls back on.
     */
    private void doDownAvatar(String avatarUrl){
        Bitmap cache_bitmap = mImageLoader.loadThumbImg(avatarUrl, mCloudHandler, null, new ImageLoader.ImageLoadCallback(){

            @Override
            public void imageLoaded(Bitmap thumb_bm, String thumb_url) {
                Message msg = Message.obtain();
                msg.what = AVATAR_DOWN_OK;
                msg.obj = thumb_bm;
                mCloudHandler.sendMessage(msg);
            }        
        });
        // if we get cached bitmap, just use it
        if (cache_bitmap != null) {
            Message msg = Message.obtain();
            msg.what = AVATAR_DOWN_OK;
            msg.obj = cache_bitmap;
            mCloudHandler.sendMessage(msg);
        }
    }
    /**
     * Reads the current file and playlist from the intent extras CLOUD_FILE and PLAY_FILE_LIST,
     * builds views and player in initUI, then requests the first detail. The ImageLoader exists
     * before any 1700 reply can trigger a cover download. Result code 2 stays unless a failed
     * reply sets RESULT_OK.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is added before setContentView.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.cloud_audio);
        if(mMediaPlayer!=null && mMediaPlayer.isPlaying()){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }        
        mDownLoadManager = new DownLoadManager(this);
        // Screen-bright wake lock held while the activity is resumed; onResume acquires it and
        // onPause releases it.
        mWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
        mIsLock = false;
        // getExtras must be non-null here; the file is required, while the list may be absent.
        mFile = (File)(getIntent().getExtras().getParcelable("CLOUD_FILE"));
        mFiles = getIntent().getExtras().getParcelableArrayList("PLAY_FILE_LIST");
        mAudioIndex = getAudioIndex(mFile, mFiles);
        initUI();       
        mImageLoader = new ImageLoader(mCloudHandler, mDownLoadManager, 8, 2);
        // The first request uses mUserId, while later jumps use mFolderUserId.
        FeedBox.getInstance().getAudioDetail(mFile.mUserId, mFile.mNodeId, mCloudHandler, "");
        setResultCode(2);
        
    }
    /**
     * Tears down on the main thread: stops pending hide and progress messages, dismisses the
     * popup, recycles bitmaps, clears the image cache and releases the player.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        mIsShowLrc = false;
        mDownLoadManager.release();
        myHandler.removeMessages(HIDE_CONTROLER);
        mIsControlShow = false;
        if(mTitlePopup != null&&mTitlePopup.isShowing()){
            mTitlePopup.dismiss();
            mTitlePopup = null;
        }
        if(avatar_bitmap != null){
            avatar_bitmap.recycle();
            avatar_bitmap = null;
        }
        if(default_avatar_bitmap != null){
            default_avatar_bitmap.recycle();
            default_avatar_bitmap = null;
        }
        if(rounder_bitmap != null){
            rounder_bitmap.recycle();
            rounder_bitmap = null;
        }
        if(mImageLoader != null){
            mImageLoader.clearCache();
        }
        // Removing the tick matters because it calls mMediaPlayer.getCurrentPosition, and the
        // player is set to null just below.
        myHandler.removeMessages(PROGRESS_CHANGED);
        try{
            if(mMediaPlayer != null){
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }catch(Exception ex){
        }
    }
    /**
     * Sets the result with the starting intent as its data.
     */
    private void setResultCode(int resultCode){
        Intent intent = getIntent();
        setResult(resultCode, intent);
    }
    /**
     * Hands mUri to the player and starts asynchronous preparation, only when mUri and the player
     * exist and the player reports a video height of 0. The player must be idle, either just
     * created or reset, and the 314 reply and the jump methods arrange that. An exception is
     * printed and leaves the buffering views up, since onPrepared never fires.
     */
    private void setAudioUri() {
        if (mUri != null&&mMediaPlayer!=null&&mMediaPlayer.getVideoHeight()==0) {
            try {
                mMediaPlayer.setDataSource(this, mUri); 
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Applies a stream index to the music stream. While silent the stream is muted and the index
     * is only remembered; otherwise it is unmuted and set with flag 0, so no system volume UI
     * shows. Then the sound icon is redrawn.
     */
    private void changeSound(int progress){
        if(mAudioManager != null){
            if (mIsSilent){
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }else{
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);            
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }                        
            mCurrentVolume = progress;
            changeVoiceUI(mIsSilent);
        }
    }    
    
    private void changePlayModeUI() {
        return;
    }
    
    /**
     * Binds views from the main layout and from the popup layout cloud_audio_control, creates the
     * MediaPlayer with its listeners, wires buttons, seek bars and gestures, and syncs the volume
     * bar with the music stream. It must run after setContentView and after mFile is set, since it
     * reads mFile.mName.
     */
    private void initUI(){
        mTitleRL = (RelativeLayout)findViewById(R.id.audio_title_rl);            
        LayoutInflater inflater = getLayoutInflater();
        // The seek bar, control bar and time digits live in this popup view, so they are found
        // through mTitleView rather than the activity.
        mTitleView = LayoutInflater.from(this).inflate(R.layout.cloud_audio_control, null);            
        mTitlePopup = new PopupWindow(mTitleView);        
        mControlRL = (RelativeLayout)mTitleView.findViewById(R.id.control_bar);
        mSoundSeekBar = (SeekBar)findViewById(R.id.sound_seekbar);
        mPreLrcTextView = (TextView)findViewById(R.id.prelrc_textview);
        mNextLrcTextView = (TextView)findViewById(R.id.nextlrc_textview);
        mFileName = (TextView)findViewById(R.id.song_name);
        mFileSinger = (TextView)findViewById(R.id.song_singer);
        mFileAlbum = (TextView)findViewById(R.id.song_album);            
        mTitleName = (TextView)findViewById(R.id.audio_name);
        mLrcTextView = (TextView)findViewById(R.id.lrc_textview);
        mTitleName.setText(mFile.mName);
        mFileName.setText(mFile.mName);
        default_avatar_bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.album_base);            
        mPlayedMinute = (ImageView)mTitleView.findViewById(R.id.has_player_minute);
        mPlayedTenSecond = (ImageView)mTitleView.findViewById(R.id.has_player_ten_second);
        mPlayedOneSecond = (ImageView)mTitleView.findViewById(R.id.has_player_one_second);
        mTotalMinute = (ImageView)mTitleView.findViewById(R.id.total_minute);
        mTotalTenSecond = (ImageView)mTitleView.findViewById(R.id.total_ten_second);
        mTotalOneSecond = (ImageView)mTitleView.findViewById(R.id.total_one_second);
        changePlayModeUI();
        mSoundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {    
                if(fromUser){            
                    // Percent to stream index: with mMaxVol 15, a progress of 40 gives 6. Dragging
                    // while silent leaves the stream alone.
                    if(!mIsSilent)changeSound(mMaxVol*progress/100);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        
        });
        mBackButton = (Button)findViewById(R.id.audio_back);
        mBackButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();    
            }            
        });
        
        mPreviousAudioButton = (Button)findViewById(R.id.pre_song);
        mPreviousAudioButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mIsOrderMode){
                    jump2PreviousAudio();
                }else{
                    jump2RandomAudio();            
                }
            }            
        });        
        
        mNextAudioButton = (Button)findViewById(R.id.next_song);
        mNextAudioButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mIsOrderMode){
                    jump2NextAudio();
                }else{
                    jump2RandomAudio();
                }
            }            
        });        
                
        mBufferAudioName = (TextView)findViewById(R.id.ca_name);
        mBufferAudioName.setText(mFile.mName);
        mWaitingBar = (ProgressBar)findViewById(R.id.ca_buffering_bar);
        mSingerAvatar = (ImageView)findViewById(R.id.singer_avatar);
        getScreenSize();
        int avatar_width = 0;
        // Cover side in dp, chosen by exact screen width in pixels: 240, 320 and 480 map to 130,
        // 160 and 240 dp, and every other width to 260 dp.
        if(mScreenWidth == 240){
            avatar_width = Util.dip2px(this, 130);
        }else if(mScreenWidth == 320){
            avatar_width = Util.dip2px(this, 160);
        }else if(mScreenWidth == 480){
            avatar_width = Util.dip2px(this, 240);
        }else {
            avatar_width = Util.dip2px(this, 260);
        }        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(avatar_width, avatar_width);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        mSingerAvatar.setLayoutParams(lp);
        mBufferingBar = (RelativeLayout)findViewById(R.id.ca_waiting_bar);
        mAnim = (ImageButton)mBufferingBar.findViewById(R.id.buffer_pb);        
        mCurAnim = 0;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setScreenOnWhilePlaying(true);
        mPos = -1;
        mPlayButton = (Button)findViewById(R.id.play_song);
        mSoundButton = (Button)findViewById(R.id.sound_button);            
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);                                    
        // Toggles mute; changeSound reapplies the remembered index, so unmuting restores the
        // earlier level.
        mSoundButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                    if(mIsSilent){
                        mIsSilent = false;
                    }else{
                        mIsSilent = true;
                    }
                    changeSound(mCurrentVolume);
                    changeVoiceUI(mIsSilent);
            }            
        });        
        int MaxSound = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 	// 获取最大音频流的音量
        mMaxVol = MaxSound;
        int audio = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 	// 获取当前音量
        mSoundSeekBar.setMax(100);
        // Initial bar position as a percentage: index 6 of 15 gives 40.
        mSoundSeekBar.setProgress(audio*100/mMaxVol);
        mCurrentVolume = audio;
        changeVoiceUI(mIsSilent);
        
        mSeekBar = (SeekBar) mTitleView.findViewById(R.id.seekbar); 
        // Progress is in ms because changeTotalTimeUI sets the max to the duration; only user
        // drags seek, so the tick's own setProgress calls do not.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {                    
                if(fromUser){
                    mMediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }                
        });                
        // Fed by onTouchEvent. A confirmed single tap either shows the popup and schedules its
        // hide, or cancels the pending hide and hides it at once. A long press toggles pause like
        // the play button; pausing keeps the popup up with no hide scheduled.
        mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e){
				if (!mIsControlShow){
					showController();
					hideControllerDelay();
				}else {
					cancelDelayHide();
					hideController();
				}
				return true;
			}

			@Override
            public void onLongPress(MotionEvent e){
                if(mMediaPlayer!=null){
                    if(mIsPause){
                        mMediaPlayer.start();
                        mPlayButton.setBackgroundResource(R.drawable.play_control_pause);
                        cancelDelayHide();
                        hideControllerDelay();
                    }else{
                        mMediaPlayer.pause();
                        mPlayButton.setBackgroundResource(R.drawable.play_control_start);
                        cancelDelayHide();
                        showController();
                    }
                    mIsPause = !mIsPause;
                }
            }
            
                
        });        
        // Only stores the percentage; the progress tick applies it.
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mBufferPer = percent;
            }
        });        
        // Runs each time a source is ready: hides the buffering views, shows the main views,
        // starts playback, schedules the popup hide and starts the progress tick.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mp) {
                mLrctimend = 0;                
                mBufferingBar.setVisibility(View.GONE);
                mWaitingBar.setVisibility(View.GONE);
                mSingerAvatar.setVisibility(View.VISIBLE);                                            
                mTitleRL.setVisibility(View.VISIBLE);
                mControlRL.setVisibility(View.VISIBLE);
                // The play button gets its listener only here, so it does nothing before the first
                // source is ready. setOnClickListener also makes the view clickable again after a
                // track jump made it unclickable.
                mPlayButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        cancelDelayHide();
                        // Resuming cancels and reschedules the hide; pausing leaves the popup
                        // shown.
                        if(mIsPause){
                            mMediaPlayer.start();
                            mPlayButton.setBackgroundResource(R.drawable.play_control_pause);
                            hideControllerDelay();
                        }else{
                            mMediaPlayer.pause();
                            mPlayButton.setBackgroundResource(R.drawable.play_control_start);
                        }
                        mIsPause = !mIsPause;
                    }
                });                
                mIsInBufferUI = false;
                mIsFullScreen = false;
                // A popup already showing is shown again so showController repositions it.
                if(mIsControlShow){        
                    showController();
                }
                changeTotalTimeUI();
                mMediaPlayer.start();
                mIsPause = false;
                mPlayButton.setBackgroundResource(R.drawable.play_control_pause);
                hideControllerDelay();                    
                // Starts the tick at once. The jump methods remove pending ticks before resetting,
                // so one loop runs per track.
                myHandler.sendEmptyMessage(PROGRESS_CHANGED);
            }
        });
        // On completion the player always moves forward in list order, wrapping to the first file,
        // whatever mIsOrderMode says.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp){
               jump2NextAudio();
            }
        });
        // Returning true marks the error as handled, which keeps MediaPlayer from also calling the
        // completion listener. Only an error before the first prepare closes the screen.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try{
                if(mIsInBufferUI){                    
                    finish();
                }
                }catch(Exception ex){
                }
                return true;
            }
        });
        // Runs once, when the main queue first goes idle, so the activity window is attached
        // before the popup is anchored to mTitleRL. Returning false removes the idle handler.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if (mTitlePopup != null) {
                    showController();
                }
                return false;
            }
        });
    }
    /**
     * Sets the seek bar max to the duration in ms and draws the total as gray digits: 245000 ms
     * gives 245 s, "04" and "05".
     */
    private void changeTotalTimeUI(){
        int duration = mMediaPlayer.getDuration();
        mTotalDur = duration;
        Log.d("onCompletion", duration + "");
        mSeekBar.setMax(duration);
        int allSeconds = duration / 1000;
        int minutes = allSeconds / 60;
        int hours = allSeconds / 60 / 60;
        int seconds = allSeconds % 60;
        minutes = ( minutes ) % 60;
        String minuteForString = String.format("%02d", minutes);
        String secondForString = String.format("%02d", seconds);
        changeTimeUI(minuteForString,secondForString,1);
    }
    
    /**
     * Icon by thirds of mMaxVol. With 15: 1 to 5 shows on1, 6 to 10 on2, 11 to 15 on3, and 0 or
     * muted shows off.
     */
    private void changeVoiceUI(boolean isSilent){
            if(isSilent){
                mSoundButton.setBackgroundResource(R.drawable.play_voice_off);
            }else if(mCurrentVolume>0&&mCurrentVolume<=(mMaxVol)/3){
                mSoundButton.setBackgroundResource(R.drawable.play_voice_on1);
            }else if(mCurrentVolume>(mMaxVol)/3&&mCurrentVolume<=(mMaxVol)*2/3){
                mSoundButton.setBackgroundResource(R.drawable.play_voice_on2);
            }else if(mCurrentVolume>(mMaxVol)*2/3&&mCurrentVolume<=(mMaxVol)){
                mSoundButton.setBackgroundResource(R.drawable.play_voice_on3);
            }else if(mCurrentVolume==0){
                mSoundButton.setBackgroundResource(R.drawable.play_voice_off);
            }

    }
    /**
     * Anchors the popup below mTitleRL, then moves it to x 0 and y 50 dp with the size from
     * getScreenSize. The tap handler relies on mIsControlShow being set here.
     */
    private void showController(){
        mTitlePopup.showAsDropDown(mTitleRL,0,0);        
        mTitlePopup.update(0, Util.dip2px(this, 50), mControlWidth,mControlHeight);
        mIsControlShow = true;
    }
    
    /**
     * Control height in pixels, chosen by exact screen height: 320, 480, 800 and 960 give 55, 75,
     * 90 and 100, and anything else gives 115. The width is the full screen width. initUI calls
     * this before the idle handler first shows the popup.
     */
    private void getScreenSize(){
        Display display = getWindowManager().getDefaultDisplay(); 
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();        
        if(mScreenHeight == 320){        
            mControlHeight = 55;
        }else if(mScreenHeight == 480){
            mControlHeight = 75;
        }else if(mScreenHeight == 800){
            mControlHeight = 90;
        }else if(mScreenHeight == 960){
            mControlHeight = 100;
        }else {
            mControlHeight = 115;
        }        
        mControlWidth = mScreenWidth;        
    }
    
    /**
     * Schedules one HIDE_CONTROLER after TIME; cancelDelayHide removes every pending one.
     */
    private void hideControllerDelay() {            
        myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
    }

    private void cancelDelayHide() {
        myHandler.removeMessages(HIDE_CONTROLER);
    }
    
    /**
     * Same stream update as changeSound, but without redrawing the sound icon.
     */
    private void updateVolume(int index) {
        if (mAudioManager != null){
            if (mIsSilent){
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);            
            }else{
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
            }
            mCurrentVolume = index;
        }
    }
    
    /**
     * Maps the volume index into 85 to 204: 0 gives 85, and mMaxVol gives 119 + 85 = 204. Without
     * an AudioManager it returns 204.
     */
    private int findAlphaFromSound(){
        if(mAudioManager !=null){            
            return ((mCurrentVolume*119)/(mMaxVol)+85);
        }
        return 204;
    }

    
    /**
     * Pauses playback and marks it paused so the play button resumes it later, and releases the
     * wake lock if held. mIsLock keeps acquire and release paired, since wake locks count
     * references by default.
     */
    @Override
    protected void onPause() { 
         if(mMediaPlayer != null){
             mPlayer = mMediaPlayer.getCurrentPosition();
             mMediaPlayer.pause();
             mIsPause = true;
             mPlayButton.setBackgroundResource(R.drawable.play_control_start);
         }
         if(mIsLock){
             mWakeLock.release();
             mIsLock = false;
         }
         super.onPause();
    }
    
    /**
     * Acquires the screen-bright wake lock unless it is already held.
     */
    @Override
    protected void onResume() {
        if(!mIsLock){
            mWakeLock.acquire();
            mIsLock = true;
        }
        super.onResume();
    }
    /**
     * On volume key release the bar, the stored index and the icon are read back from the music
     * stream, and a level above zero clears the silent flag. Back finishes the activity.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode ||  KeyEvent.KEYCODE_VOLUME_UP == keyCode){
            if (mAudioManager != null && mSoundSeekBar != null) {
                int audio = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if(audio>0 && mIsSilent){
                        mIsSilent = false;
                    }
                mSoundSeekBar.setProgress(audio*100/mMaxVol);
                mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                changeVoiceUI(mIsSilent);
            }
        }
        else if (KeyEvent.KEYCODE_BACK == keyCode){
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }
    /**
     * A volume key press unmutes the music stream before the default handling runs; mIsSilent is
     * brought in line on key release.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode){
            if (mAudioManager != null){
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
        return super.onKeyDown(keyCode, event);
    }  


    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    
    private int mPos;
    
    /**
     * Builds a horizontally centred TextView holding the given text.
     */
    public View addTextByText(String textContent) {
        TextView textView = new TextView(this);
        textView.setText(textContent);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        return textView;
    }

    /**
     * Touches not consumed by child views go to the gesture detector built in initUI.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        return  mGestureDetector.onTouchEvent(event);
    }
    
    /**
     * Finds the file by name, so with repeated names the first match wins and an absent name gives
     * -1. With no list it returns 0.
     */
    private int getAudioIndex(File curFile, ArrayList<File> files){
        if(mFiles != null){
            List<String> nameList = new ArrayList<String>();
            for(File f : files){
                nameList.add(f.mName);
            }
            return nameList.indexOf(curFile.mName);
        }else{
            return 0;
        }
    }     
    /**
     * Moves to the next file, wrapping after the last: with 5 files, index 4 goes to 0. It clears
     * lyrics and progress, shows loading text, disables the play button until onPrepared, and
     * resets the player before requesting the new detail.
     */
    private void jump2NextAudio(){        
        if(mFiles != null){
            if(mFiles.size()==0){                
                return;
            }
            mSeekBar.setProgress(0);
            mSeekBar.setSecondaryProgress(0);            
            myHandler.removeMessages(PROGRESS_CHANGED);
            if(mLrcMap!=null){
                mLrcMap.clear();
            }
            mPreLrcTextView.setVisibility(View.VISIBLE);
            mNextLrcTextView.setVisibility(View.VISIBLE);
            mLrcTextView.setVisibility(View.VISIBLE);
            mPreLrcTextView.setText("......");
            mLrcTextView.setText("歌词加载中，请稍候...");
            mNextLrcTextView.setText("......");
            // Clickable again once onPrepared sets a new click listener.
            mPlayButton.setClickable(false);
            mSingerAvatar.setImageBitmap(default_avatar_bitmap);
            mSeekBar.setSecondaryProgress(0);
            if(mAudioIndex < mFiles.size()-1){
                mFile = mFiles.get(mAudioIndex+1);
                mAudioIndex++;
            }else{
                mFile = mFiles.get(0);
                mAudioIndex = 0;
            }
            mWaitingBar.setVisibility(View.VISIBLE);
            mSeekBar.setSecondaryProgress(0);            
            mFileName.setText(mFile.mName);
            mTitleName.setText(mFile.mName);
            // reset() runs here and the detail request runs on a worker thread. The reply returns through
            // mCloudHandler under code 314, which sets the new source and prepares it. mFile is
            // assigned before the thread starts, so the request uses the new file.
            mMediaPlayer.reset();
            mAudioThread = new Thread(){
                public void run(){
                    if(mMediaPlayer!=null){
                        FeedBox.getInstance().getAudioDetail(mFile.mFolderUserId, mFile.mNodeId, mCloudHandler, "");                
                    }
                }
            };
            mAudioThread.start();            
        }
    }    
    
    /**
     * Same flow as jump2NextAudio, but picks a uniform index from 0 to size minus 1, which may be
     * the current track.
     */
    private void jump2RandomAudio(){
        if(mFiles != null){
            if(mFiles.size()==0){                
                return;
            }
            myHandler.removeMessages(PROGRESS_CHANGED);
            if(mLrcMap!=null){
                mLrcMap.clear();
            }
            mSeekBar.setProgress(0);
            mSeekBar.setSecondaryProgress(0);            
            mPreLrcTextView.setVisibility(View.VISIBLE);
            mNextLrcTextView.setVisibility(View.VISIBLE);
            mLrcTextView.setVisibility(View.VISIBLE);
            mPreLrcTextView.setText("......");
            mLrcTextView.setText("歌词加载中，请稍候...");
            mNextLrcTextView.setText("......");
            mPlayButton.setClickable(false);
            mSingerAvatar.setImageBitmap(default_avatar_bitmap);
            mSeekBar.setSecondaryProgress(0);
            Random random = new Random();
            int nextRandom = random.nextInt(mFiles.size());    
            mFile = mFiles.get(nextRandom);
            mAudioIndex = nextRandom;
            mWaitingBar.setVisibility(View.VISIBLE);
            mTitleName.setText(mFile.mName);
            mSeekBar.setSecondaryProgress(0);
            mFileName.setText(mFile.mName);
            mMediaPlayer.reset();
            mAudioThread = new Thread(){
                public void run(){
                    if(mMediaPlayer!=null){
                        FeedBox.getInstance().getAudioDetail(mFile.mFolderUserId, mFile.mNodeId, mCloudHandler, "");                
                    }
                }
            };
            mAudioThread.start();            
        }
    }
    
    /**
     * Same flow, but moves back and wraps from index 0 to the last file: with 5 files, 0 goes to
     * 4.
     */
    private void jump2PreviousAudio(){
        if(mFiles != null){
            if(mFiles.size()==0){                
                return;
            }
            mSeekBar.setProgress(0);
            mSeekBar.setSecondaryProgress(0);
            myHandler.removeMessages(PROGRESS_CHANGED);
            if(mLrcMap != null){
                mLrcMap.clear();
            }
            mPreLrcTextView.setVisibility(View.VISIBLE);
            mNextLrcTextView.setVisibility(View.VISIBLE);
            mLrcTextView.setVisibility(View.VISIBLE);    
            mPreLrcTextView.setText("......");
            mLrcTextView.setText("歌词加载中，请稍候...");
            mNextLrcTextView.setText("......");
            mPlayButton.setClickable(false);
            mSingerAvatar.setImageBitmap(default_avatar_bitmap);
            if(mAudioIndex > 0){
                mFile = mFiles.get(mAudioIndex-1);
                mAudioIndex--;
            }else{
                mFile = mFiles.get(mFiles.size()-1);
                mAudioIndex = mFiles.size()-1;
            }            
            mFileName.setText(mFile.mName);
            mTitleName.setText(mFile.mName);            
            mWaitingBar.setVisibility(View.VISIBLE);
            mSeekBar.setSecondaryProgress(0);
            // As in jump2NextAudio, the reset comes before the worker's request, so the 314 reply
            // finds the player idle.
            mMediaPlayer.reset();
            mAudioThread = new Thread(){
                public void run(){
                    if(mMediaPlayer!=null){
                        FeedBox.getInstance().getAudioDetail(mFile.mFolderUserId, mFile.mNodeId, mCloudHandler, "");                
                    }
                }
            };
            mAudioThread.start();            
        }
    }
    
    
    /**
     * True only for a one-character string from "0" to "9"; "", "12" or " " give false.
     */
    private boolean isNumber(String str){
        boolean res = false;
        ArrayList<String> list = new ArrayList<String>();
        list.add("0");
        list.add("1");
        list.add("2");
        list.add("3");
        list.add("4");
        list.add("5");
        list.add("6");
        list.add("7");
        list.add("8");
        list.add("9");
        if(list.contains(str)){
            res = true;
        }
        return res;
    }    
    /**
     * List adapter over mFiles that shows each file name in an audioplaylistitem row; it counts 0
     * and yields null items when the list is absent or empty.
     */
    private  class PlaylistAdapter extends BaseAdapter {
        @Override
        public int getCount(){
            if(mFiles != null){
                if(mFiles.size()==0){                
                    return 0;
                }else{
                    return mFiles.size();
                }
            }            
            return 0;
        }
        @Override
        public File getItem(int id){
            if(mFiles != null){
                if(mFiles.size()==0){                
                    return null;
                }else{
                    return mFiles.get(id);
                }
            }            
            return null;
        }        
        @Override
        public long getItemId(int position){
            return position;
        }        
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // Reuses convertView when one is given and inflates the row layout otherwise.
            File file = getItem(position);
            if(file!=null){            
                if (convertView == null) {
                    LayoutInflater vi = LayoutInflater.from(CloudAudioActivity.this);
                    convertView = vi.inflate(R.layout.audioplaylistitem, null);
                }            
                TextView audioname = (TextView)convertView.findViewById(R.id.audio_name);
                audioname.setText(file.mName);            
                return convertView;
            }            
            return null;
        }
        
    }
    private class  CloudVideoVO{
        private String cloudPath;
    }
    /**
     * Walks mLrcMap in time order for the line whose window strictly contains position. Each
     * earlier line it passes is written to the previous-line view, so that view ends on the line
     * just before. The found line goes to the current view and its successor to the next-line
     * view, or "...." when it is the last entry. Example: A at 0 to 2500, B at 2500 to 5000, C at
     * 5000 to 8000 and position 3000 show A, B and C. Position 0 changes nothing.
     */
    private void showLrc(int position){
        mIsShowLrc = true;
        Iterator<Integer> it2 = mLrcMap.keySet().iterator();
        while(it2.hasNext() && mIsShowLrc)
        {
            Object ob2 = it2.next();
            XLLrc val_1 = mLrcMap.get(ob2);
            if(val_1 == null)continue;
            if(position > val_1.begintime && position < (val_1.begintime+val_1.timeline))
            {
                XLLrc next_lrc_vo = new XLLrc();
                next_lrc_vo.lrc = "....";
                next_lrc_vo.begintime = 0;
                next_lrc_vo.timeline = 0;
                if(it2.hasNext()){
                    next_lrc_vo = mLrcMap.get(it2.next());
                }
                mPreviousLrc = val_1.lrc;
                mLrcContent = val_1.lrc;
                mNextLrcTextView.setText(next_lrc_vo.lrc);
                mLrcTextView.setText(val_1.lrc);
                break;
            }
            else if(position == 0){
                continue;
            }else{
                mPreLrcTextView.setText(val_1.lrc);
            }          
        }
    }
    private String mPreviousLrc;
    private String mLrcContent;
}
