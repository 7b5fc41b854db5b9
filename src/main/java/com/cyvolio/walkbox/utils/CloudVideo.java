/*
 * Plays a URI on a SurfaceView through a MediaPlayer that the view creates on the first open and
 * reuses after that. Opening needs both a URI and a live surface: setVideoURI records the URI, and
 * if the surface is not there yet, surfaceCreated finishes the open. Player callbacks go first to
 * private listeners, which update the prepared flag, the video size and any pending requests, then
 * on to the listeners the caller set. Controls are ignored or deferred until onPrepared sets
 * mIsPrepared.
 */
package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Video surface over one MediaPlayer. start() and seekTo() made before the player is prepared
 * are kept and applied once it is. The player lives until the view leaves its window; while
 * the surface is gone playback goes on without a picture.
 */
public class CloudVideo extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CloudVideo";

	/**
	 * Null until the first setVideoURI and after the view is detached. reset() on it also drops
	 * the prepared state here.
	 */
	public MediaPlayer mMediaPlayer;

	private Context mContext;
	private Uri mUri;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Set when a URI arrived before the surface existed; surfaceCreated checks it and opens the
	 * video then.
	 */
	private boolean mOpenPending;
	private boolean mIsPrepared;
	/**
	 * Deferred start and seek, applied by mPreparedListener. A pending seek of 0 is treated as no
	 * seek at all.
	 */
	private boolean mStartWhenPrepared;
	private int mSeekWhenPrepared;
	/**
	 * Picture size in pixels; 0 until the player reports it, and reset to 0 on each open.
	 */
	private int mVideoWidth;
	private int mVideoHeight;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingListener;
	private MySizeChangeLinstener mMySizeChangeLinstener;

	public CloudVideo(Context context) {
		super(context);
		init(context);
	}

	public CloudVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CloudVideo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		// The surface lifecycle callbacks below drive opening the video and attaching the display.
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * Called when the video reports a new picture size.
	 */
	public interface MySizeChangeLinstener {
		public void doMyThings();
	}

	public void setMySizeChangeLinstener(MySizeChangeLinstener l) {
		mMySizeChangeLinstener = l;
	}

	public void setVideoURI(Uri uri, Context context) {
		mUri = uri;
		mContext = context;
		// A new URI drops any start and seek requests left over from the previous video.
		mSeekWhenPrepared = 0;
		mStartWhenPrepared = false;
		openVideo();
		requestLayout();
		invalidate();
	}

	private void openVideo() {
		if (mUri == null) {
			return;
		}
		if (mSurfaceHolder == null) {
			// surfaceCreated opens it
			mOpenPending = true;
			return;
		}
		// Clearing the flag here keeps surfaceCreated from opening the same URI a second time.
		mOpenPending = false;
		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = createPlayer();
			} else {
				// reset returns the reused player to its idle state, so setDataSource may be
				// called again.
				mMediaPlayer.reset();
			}
			mVideoWidth = 0;
			mVideoHeight = 0;
			mMediaPlayer.setDataSource(mContext, mUri);
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// Preparation finishes in mPreparedListener; until then, start and seekTo only record
			// their requests.
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Util.log(TAG, "openVideo " + mUri + " " + e);
			// A failure anywhere in the open sequence is routed through the same path as a
			// playback error, which clears the prepared and start flags and informs the caller's
			// error listener.
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private MediaPlayer createPlayer() {
		MediaPlayer mp = new MediaPlayer() {
			@Override
			public void reset() {
				mIsPrepared = false;
				super.reset();
			}
		};
		// Each callback goes to a private listener that updates this view's state before
		// forwarding to the caller's listener.
		mp.setOnPreparedListener(mPreparedListener);
		mp.setOnVideoSizeChangedListener(mSizeChangedListener);
		mp.setOnCompletionListener(mCompletionListener);
		mp.setOnErrorListener(mErrorListener);
		mp.setOnInfoListener(mInfoListener);
		mp.setOnBufferingUpdateListener(mBufferingListener);
		return mp;
	}

	/**
	 * Sets the view's size in pixels; the picture is scaled to fill it.
	 */
	public void setVideoScale(int width, int height) {
		// getLayoutParams is null until the view has a parent, so this must be called after the
		// view is added to a layout.
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	public void start() {
		// Before preparation the request is only remembered. pause clears it again, so whichever
		// of start and pause came last wins.
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.start();
			mStartWhenPrepared = false;
		} else {
			mStartWhenPrepared = true;
		}
	}

	public void pause() {
		if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		// Cleared even when nothing is playing, so a pause issued before preparation cancels a
		// pending start.
		mStartWhenPrepared = false;
	}

	public void seekTo(int msec) {
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.seekTo(msec);
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	/**
	 * -1 until prepared.
	 */
	public int getDuration() {
		if (mMediaPlayer != null && mIsPrepared) {
			return mMediaPlayer.getDuration();
		}
		return -1;
	}

	public int getCurrentPosition() {
		if (mMediaPlayer != null && mIsPrepared) {
			return mMediaPlayer.getCurrentPosition();
		}
		// Returns 0 before preparation, after an error and after detach.
		return 0;
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying();
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void setOnBufferingListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingListener = l;
	}

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			mIsPrepared = true;
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			// The caller's listener runs before the deferred seek and start are applied.
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
			// Example: seekTo(5000) then start() before preparation leaves 5000 and true here. The
			// player seeks to 5000 ms, then starts, and both requests are cleared.
			if (mSeekWhenPrepared != 0) {
				mp.seekTo(mSeekWhenPrepared);
				mSeekWhenPrepared = 0;
			}
			if (mStartWhenPrepared) {
				mp.start();
				mStartWhenPrepared = false;
			}
		}
	};

	private MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Util.log(TAG, "onVideoSizeChanged " + width + "x" + height);
			mVideoWidth = width;
			mVideoHeight = height;
			// Zero sizes are stored, but the surface buffer and the size listener are only updated
			// for a real size.
			if (width != 0 && height != 0) {
				// Fixes the surface buffer at the video's own size; the view's on-screen size is
				// set separately through setVideoScale.
				getHolder().setFixedSize(width, height);
				if (mMySizeChangeLinstener != null) {
					mMySizeChangeLinstener.doMyThings();
				}
			}
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mStartWhenPrepared = false;
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Util.log(TAG, "onError " + what + "," + extra);
			mIsPrepared = false;
			mStartWhenPrepared = false;
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(mp, what, extra);
			}
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	private MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Returns false when no caller listener is set, leaving the info unhandled.
			return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
		}
	};

	private MediaPlayer.OnBufferingUpdateListener mBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mOnBufferingListener != null) {
				mOnBufferingListener.onBufferingUpdate(mp, percent);
			}
		}
	};

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		if (mOpenPending) {
			openVideo();
		} else if (mMediaPlayer != null) {
			// The surface came back while a player exists; the player keeps its state and only
			// needs the new display.
			mMediaPlayer.setDisplay(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player keeps running without a display. Clearing mSurfaceHolder makes a later
		// openVideo wait for surfaceCreated again.
		mSurfaceHolder = null;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mMediaPlayer != null) {
			// Releasing frees the player; the next setVideoURI builds a fresh one through
			// createPlayer.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mIsPrepared = false;
		// Cleared so that a surfaceCreated arriving after detach does not reopen the old URI.
		mOpenPending = false;
	}
}
