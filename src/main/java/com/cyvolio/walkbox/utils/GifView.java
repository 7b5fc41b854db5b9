package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Plays a GIF file. The file is decoded on a worker thread into frames no larger than the
 * bounds given to setDecoder; a file that is not a GIF is shown as one still picture decoded by
 * the ImageLoader. When nothing can be shown (bad file, out of memory) the handler gets
 * GIF_IS_TOO_LARGE.
 */
public class GifView extends View implements GifAction {
	private static final String TAG = "GifView";

	/** Same value as GifViewerActivity.GIF_IS_TOO_LARGE. */
	private static final int GIF_IS_TOO_LARGE = 0x02;
	private static final int MIN_DELAY = 20;
	private static final int DEFAULT_DELAY = 100;

	/**
	 * WAIT_FINISH starts playing once every frame is decoded; SYNC_DECODER as soon as the first
	 * one is.
	 */
	public enum GifImageType {
		WAIT_FINISH, SYNC_DECODER
	}

	/** Cleared to stop the animation and the decoding. */
	public volatile boolean isRun = true;

	private ImageLoader mLoader;
	private int mMaxWidth;
	private int mMaxHeight;
	private Handler mHandler;
	private GifImageType mType = GifImageType.WAIT_FINISH;

	private final Vector<GifFrame> mFrames = new Vector<GifFrame>();
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mDst = new Rect();
	private int mCurrentFrame;
	private boolean mAnimating;
	private volatile boolean mDecoding;
	private volatile boolean mDestroyed;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Frames are scaled down to fit maxWidth x maxHeight. The handler receives GIF_IS_TOO_LARGE
	 * when the file cannot be shown.
	 */
	public void setDecoder(ImageLoader loader, int maxWidth, int maxHeight, Handler handler) {
		mLoader = loader;
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
		mHandler = handler;
	}

	public void setGifImageType(GifImageType type) {
		mType = type;
	}

	public void setGifImage(final String localPath, ImageLoader loader) {
		if (loader != null) {
			mLoader = loader;
		}
		isRun = true;
		mDecoding = true;
		new Thread() {
			public void run() {
				decode(localPath);
			}
		}.start();
	}

	public void destroy() {
		isRun = false;
		mDestroyed = true;
		mUiHandler.removeCallbacksAndMessages(null);
		synchronized (mFrames) {
			for (GifFrame f : mFrames) {
				if (f.image != null) {
					f.image.recycle();
				}
			}
			mFrames.clear();
		}
		invalidate();
	}

	/**
	 * Called on the decoding thread: a frame index for each frame added, -1 at the end, with
	 * parseStatus false when decoding stopped on an error.
	 */
	public void parseOk(boolean parseStatus, int frameIndex) {
		if (frameIndex >= 0) {
			if (frameIndex == 0 && mType == GifImageType.SYNC_DECODER) {
				startAnimation();
			}
			return;
		}
		mDecoding = false;
		if (mFrames.isEmpty()) {
			Util.log(TAG, "nothing decoded");
			if (mHandler != null && !mDestroyed) {
				mHandler.sendEmptyMessage(GIF_IS_TOO_LARGE);
			}
		} else {
			startAnimation();
		}
	}

	private void startAnimation() {
		mUiHandler.post(new Runnable() {
			public void run() {
				if (!mAnimating && !mDestroyed) {
					mAnimating = true;
					mCurrentFrame = 0;
					requestLayout();
					invalidate();
					mUiHandler.postDelayed(mNextFrame, getFrameDelay(0));
				}
			}
		});
	}

	private int getFrameDelay(int index) {
		return index < mFrames.size() ? mFrames.get(index).delay : DEFAULT_DELAY;
	}

	/**
	 * Shows the next frame. While frames are still being decoded it waits on the last one
	 * instead of going back to the first.
	 */
	private Runnable mNextFrame = new Runnable() {
		public void run() {
			if (!isRun || mDestroyed || mFrames.isEmpty()) {
				mAnimating = false;
				return;
			}
			int next = mCurrentFrame + 1;
			if (next >= mFrames.size()) {
				next = mDecoding ? mCurrentFrame : 0;
			}
			if (next != mCurrentFrame) {
				mCurrentFrame = next;
				invalidate();
			}
			mUiHandler.postDelayed(this, getFrameDelay(mCurrentFrame));
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0;
		int h = 0;
		if (!mFrames.isEmpty()) {
			Bitmap b = mFrames.get(0).image;
			w = b.getWidth() + getPaddingLeft() + getPaddingRight();
			h = b.getHeight() + getPaddingTop() + getPaddingBottom();
		}
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	/**
	 * Draws the current frame centred, scaled down when the view is smaller.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCurrentFrame >= mFrames.size()) {
			return;
		}
		Bitmap b = mFrames.get(mCurrentFrame).image;
		if (b == null || b.isRecycled()) {
			return;
		}
		int aw = getWidth() - getPaddingLeft() - getPaddingRight();
		int ah = getHeight() - getPaddingTop() - getPaddingBottom();
		float scale = Math.min(1f, Math.min((float) aw / b.getWidth(), (float) ah / b.getHeight()));
		int dw = (int) (b.getWidth() * scale);
		int dh = (int) (b.getHeight() * scale);
		int left = getPaddingLeft() + (aw - dw) / 2;
		int top = getPaddingTop() + (ah - dh) / 2;
		mDst.set(left, top, left + dw, top + dh);
		canvas.drawBitmap(b, null, mDst, mPaint);
	}

	private void decode(String localPath) {
		boolean ok = false;
		try {
			byte[] data = readFile(localPath);
			if (data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
				ok = new Decoder(data).run();
			} else if (mLoader != null) {
				// not a GIF after all: one still picture
				Bitmap b = mLoader.decodeLocalFile(localPath, localPath);
				ok = b != null && addFrame(b, DEFAULT_DELAY);
			}
		} catch (Exception e) {
			Util.log(TAG, "decode " + localPath + " " + e);
		} catch (OutOfMemoryError e) {
			Util.log(TAG, "decode " + localPath + " out of memory");
		}
		parseOk(ok, -1);
	}

	private static byte[] readFile(String path) throws java.io.IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Scales the frame into the decoder bounds and adds it. False once the view is destroyed or
	 * stopped.
	 */
	private boolean addFrame(Bitmap bitmap, int delay) {
		if (mMaxWidth > 0 && mMaxHeight > 0
				&& (bitmap.getWidth() > mMaxWidth || bitmap.getHeight() > mMaxHeight)) {
			float scale = Math.min((float) mMaxWidth / bitmap.getWidth(),
					(float) mMaxHeight / bitmap.getHeight());
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		int index;
		synchronized (mFrames) {
			if (mDestroyed || !isRun) {
				bitmap.recycle();
				return false;
			}
			mFrames.add(new GifFrame(bitmap, delay));
			index = mFrames.size() - 1;
		}
		parseOk(true, index);
		return true;
	}

	/**
	 * GIF87a/89a reader: LZW image data composed onto the logical screen with the graphic
	 * control extension's delay, transparency and disposal.
	 */
	private class Decoder {
		private final byte[] mData;
		private int mPos;
		private int mWidth;
		private int mHeight;
		private int[] mGlobalColors;
		private int[] mScreen;
		private int mDelay = 0;
		private int mDisposal = 0;
		private int mTransIndex = -1;
		private int mBlockLeft;

		Decoder(byte[] data) {
			mData = data;
		}

		/**
		 * True when at least one frame was added.
		 */
		boolean run() {
			mPos = 6;
			mWidth = readShort();
			mHeight = readShort();
			int packed = read();
			mPos += 2; // background index, aspect ratio
			if ((packed & 0x80) != 0) {
				mGlobalColors = readColors(2 << (packed & 7));
			}
			if (mWidth <= 0 || mHeight <= 0) {
				return false;
			}
			mScreen = new int[mWidth * mHeight];
			int frames = 0;
			while (mPos < mData.length && isRun && !mDestroyed) {
				int code = read();
				if (code == 0x2C) {
					if (!readImage()) {
						break;
					}
					frames++;
				} else if (code == 0x21) {
					int label = read();
					if (label == 0xF9) {
						read(); // block size 4
						int flags = read();
						mDisposal = (flags >> 2) & 7;
						mDelay = readShort() * 10;
						int trans = read();
						mTransIndex = (flags & 1) != 0 ? trans : -1;
					}
					skipBlocks();
				} else {
					// 0x3B trailer, or anything unknown
					break;
				}
			}
			return frames > 0;
		}

		private boolean readImage() {
			int ix = readShort();
			int iy = readShort();
			int iw = readShort();
			int ih = readShort();
			int packed = read();
			int[] colors = (packed & 0x80) != 0 ? readColors(2 << (packed & 7)) : mGlobalColors;
			boolean interlace = (packed & 0x40) != 0;
			if (colors == null || mPos >= mData.length) {
				return false;
			}
			byte[] pixels = decodeLzw(iw * ih);
			skipBlocks();

			int[] saved = mDisposal == 3 ? mScreen.clone() : null;
			int pass = 0;
			int inc = 8;
			int line = 0;
			for (int i = 0; i < ih; i++) {
				int row = i;
				if (interlace) {
					while (line >= ih && pass < 3) {
						pass++;
						line = 8 >> pass;
						inc = line * 2;
					}
					row = line;
					line += inc;
				}
				int y = iy + row;
				if (y >= mHeight) {
					continue;
				}
				for (int j = 0; j < iw; j++) {
					int x = ix + j;
					if (x >= mWidth) {
						break;
					}
					int index = pixels[i * iw + j] & 0xff;
					if (index != mTransIndex && index < colors.length) {
						mScreen[y * mWidth + x] = colors[index];
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(mScreen, mWidth, mHeight, Bitmap.Config.ARGB_8888);
			int delay = mDelay < MIN_DELAY ? DEFAULT_DELAY : mDelay;
			if (mDisposal == 2) {
				for (int y = iy; y < Math.min(iy + ih, mHeight); y++) {
					for (int x = ix; x < Math.min(ix + iw, mWidth); x++) {
						mScreen[y * mWidth + x] = 0;
					}
				}
			} else if (saved != null) {
				mScreen = saved;
			}
			mDelay = 0;
			mDisposal = 0;
			mTransIndex = -1;
			return addFrame(bitmap, delay);
		}

		/**
		 * Decodes npix colour indices; missing data leaves index 0.
		 */
		private byte[] decodeLzw(int npix) {
			byte[] out = new byte[npix];
			int dataSize = read();
			if (dataSize < 1 || dataSize > 11) {
				return out;
			}
			int clear = 1 << dataSize;
			int eoi = clear + 1;
			int available = clear + 2;
			int codeSize = dataSize + 1;
			int codeMask = (1 << codeSize) - 1;
			int oldCode = -1;
			int first = 0;
			short[] prefix = new short[4096];
			byte[] suffix = new byte[4096];
			byte[] stack = new byte[4097];
			for (int i = 0; i < clear; i++) {
				suffix[i] = (byte) i;
			}
			mBlockLeft = 0;
			int datum = 0;
			int bits = 0;
			int top = 0;
			int pi = 0;
			while (pi < npix) {
				if (top == 0) {
					if (bits < codeSize) {
						int b = nextDataByte();
						if (b < 0) {
							break;
						}
						datum |= b << bits;
						bits += 8;
						continue;
					}
					int code = datum & codeMask;
					datum >>= codeSize;
					bits -= codeSize;
					if (code == clear) {
						codeSize = dataSize + 1;
						codeMask = (1 << codeSize) - 1;
						available = clear + 2;
						oldCode = -1;
						continue;
					}
					if (code == eoi || code > available) {
						break;
					}
					if (oldCode == -1) {
						stack[top++] = suffix[code];
						oldCode = code;
						first = code;
						continue;
					}
					int inCode = code;
					if (code == available) {
						stack[top++] = (byte) first;
						code = oldCode;
					}
					while (code > clear) {
						stack[top++] = suffix[code];
						code = prefix[code];
					}
					first = suffix[code] & 0xff;
					stack[top++] = (byte) first;
					if (available < 4096) {
						prefix[available] = (short) oldCode;
						suffix[available] = (byte) first;
						available++;
						if ((available & codeMask) == 0 && available < 4096) {
							codeSize++;
							codeMask += available;
						}
					}
					oldCode = inCode;
				}
				out[pi++] = stack[--top];
			}
			// leave mPos at the start of the remaining sub-blocks
			mPos += mBlockLeft;
			return out;
		}

		/**
		 * Next byte of the image data sub-blocks, or -1 at the terminator (which is then left
		 * for skipBlocks).
		 */
		private int nextDataByte() {
			if (mBlockLeft == 0) {
				if (mPos >= mData.length || (mData[mPos] & 0xff) == 0) {
					return -1;
				}
				mBlockLeft = read();
			}
			if (mPos >= mData.length) {
				return -1;
			}
			mBlockLeft--;
			return read();
		}

		private void skipBlocks() {
			int size;
			while (mPos < mData.length && (size = read()) > 0) {
				mPos += size;
			}
		}

		private int[] readColors(int count) {
			int[] colors = new int[count];
			for (int i = 0; i < count && mPos + 2 < mData.length; i++) {
				colors[i] = 0xff000000 | (read() << 16) | (read() << 8) | read();
			}
			return colors;
		}

		private int read() {
			return mPos < mData.length ? mData[mPos++] & 0xff : 0;
		}

		private int readShort() {
			return read() | (read() << 8);
		}
	}
}
