/*
 * Decodes local image files into Bitmaps and caches them as GifFrame entries under string keys in
 * two tiers: a bounded, access-ordered LinkedHashMap of strong references and an unbounded
 * ConcurrentHashMap of soft references. When the strong map grows past FIRST_SIZE, its least
 * recently accessed entry moves into the soft map, where the garbage collector may clear it.
 * loadGifBitmap checks the strong tier, then the soft tier, then decodes from disk.
 * decodeLocalFile picks a downsampling factor from the file size and the static screen width,
 * which setScreenSize must set beforehand for the small-screen factors to apply.
 */
package com.cyvolio.walkbox.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class GifImageLoader {
	
	public final static int ACTION_IMAGE_LOADER = 10086;
	private final static String TAG = "ImageLoader";

	/**
	 * Static, so every loader instance shares the last values given to setScreenSize; while unset,
	 * w is 0 and the larger-screen sample sizes apply.
	 */
	static public int w;
	static public int h;

	/**
	 * Field initializers run before the constructor, so both maps start with capacity 1;
	 * removeEldestEntry reads this field on each put and so sees the constructor's value.
	 */
	private int FIRST_SIZE = 2;
	private ConcurrentHashMap<String, SoftReference<GifFrame>> softCache = new ConcurrentHashMap<String, SoftReference<GifFrame>>(
			FIRST_SIZE / 2);

	@SuppressWarnings("serial")
	private HashMap<String, GifFrame> hardCache = new LinkedHashMap<String, GifFrame>(
			FIRST_SIZE / 2, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(
				java.util.Map.Entry<String, GifFrame> eldest) {
			// With FIRST_SIZE 3, putting a fourth distinct key moves the least recently accessed
			// frame to softCache and drops it here.
			if (size() > FIRST_SIZE) {
				softCache.put(eldest.getKey(), new SoftReference<GifFrame>(
						eldest.getValue()));
				return true;
			}
			return false;
		};
	};

	public GifImageLoader(int cache) {
		// Values below 2, including 0 and negatives, become 2.
		FIRST_SIZE = cache < 2 ? 2 : cache;
	}

	public void setScreenSize(int w, int h) {
		GifImageLoader.h = h;
		GifImageLoader.w = w;
	}

	public Bitmap decodeLocalFile(String local, String url) {
		File temp = new File(local);
		FileInputStream fis = null;
		try {
			// If the file cannot be opened, fis stays null, the read below throws, the catch logs
			// it and null is returned.
			fis = new FileInputStream(temp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// Each later threshold overwrites the earlier one: a 300 KB file gives 3 when w is 240 or
		// 320 and 1 otherwise, and a 450 KB file gives 4 or 2.
		if (temp.length() >= 1024 * 100) {
			if (w == 240 || w == 320) {
				opts.inSampleSize = 2;
			} else {
				opts.inSampleSize = 1;
			}
		}
		if (temp.length() >= 1024 * 200) {
			if (w == 240 || w == 320) {
				opts.inSampleSize = 3;
			} else {
				opts.inSampleSize = 1;
			}
		}
		if (temp.length() >= 1024 * 400) {
			if (w == 240 || w == 320) {
				opts.inSampleSize = 4;
			} else {
				opts.inSampleSize = 2;
			}
		}
		if (temp.length() >= 1024 * 500) {
			if (w == 240 || w == 320) {
				opts.inSampleSize = 6;
			} else {
				opts.inSampleSize = 4;
			}
		}
		opts.inPreferredConfig = Bitmap.Config.RGB_565;// 默认为ARGB_8888,改为RGB_565可以减少一半内存
		// 使用inPurgeable和inInputShareable，是为了图片不再被使用是能及时gc
		opts.inPurgeable = true;// 当存储Pixel的内存空间在系统内存不足时可以被回收
		opts.inInputShareable = true;// 当inPurgeable为true的情况下才生效，表示多个Bitmap可共享同一块内存区域
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = fis;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			outputStream = new BufferedOutputStream(byteArrayOutputStream, 4 * 1024);
			byte[] buffer = new byte[4 * 1024];
			int read;
			// The whole file is copied into memory before decoding.
			while (-1 != (read = inputStream.read(buffer))) {
				outputStream.write(buffer, 0, read);
			}
			outputStream.flush();
			byte[] data = byteArrayOutputStream.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			
			// Cached under the url argument, not under the file path.
			if (bitmap != null) {
				synchronized (hardCache) {
					hardCache.put(url, new GifFrame(bitmap, 80));
				}
			}
			return bitmap;
		}
			
		catch (Exception t) {
			t.printStackTrace();
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return null;
	}

	public void addToGifCache(String url, GifFrame frame){
		if (frame != null) {
			synchronized (hardCache) {
				hardCache.put(url, frame);
			}
		}
	}
	
	public void clearCache() {
		hardCache.clear();
		softCache.clear();
		System.gc();
	}
	public interface ImageLoadCallback {
		void imageLoaded(Bitmap bitmap, String url);
	}

	public GifFrame loadGifBitmap(String url) {
		
		
		// 首先试试从HashMap中获取
		synchronized (hardCache) {
			GifFrame p = hardCache.get(url);
			if (p != null) {
				// 如果找到的话，把元素移到LinkedHashMap的最前面，从而保证在LRU算法中是最后被删除
				hardCache.remove(url);
				hardCache.put(url, p);
				return p;
			}
		}
		// 没找到，再尝试从softCache中获取
		SoftReference<GifFrame> softReference = softCache.get(url);
		GifFrame bitmap = null;
		if (softReference != null) {
			bitmap = softReference.get();

			// The frame was cleared by the collector, so the entry is dropped and the image is
			// decoded again.
			if (bitmap == null) {
				// 由于内存吃紧，软引用已经被gc回收了
				softCache.remove(url);
				bitmap = new GifFrame(decodeLocalFile(url, ""), 80);
			} else {
				// A soft hit is returned without moving the frame back into hardCache.
				return bitmap;
			}
		} else {
			// The url argument is passed as the file path to decode.
			bitmap = new GifFrame(decodeLocalFile(url, ""), 80);
		}
		return bitmap;
	}
}
