/*
 * Decodes an image file into an ImageView and tags the view with an ImgTagObject that holds a soft
 * reference to the bitmap; its finalizer logs and drops that reference. Callers choose between
 * full size and a size bounded by a target width and height.
 */
package com.cyvolio.walkbox.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public class ImgTagObject{
		
		public SoftReference<Bitmap> mspBmp;
		public ImgTagObject(SoftReference<Bitmap> spBmp){
			mspBmp = spBmp;
		}
		@Override
		protected void finalize() throws Throwable {
			Util.log("ImgTagObject", "TagObject finalize");
			if (mspBmp != null) {
				Bitmap bmp = mspBmp.get();
				if (bmp != null && !bmp.isRecycled()) {
					bmp = null;
				}

				mspBmp = null;
			}
			super.finalize();
		}

		/**
		 * Returns false if the view or the path is null, or if the file does not decode.
		 */
		public static boolean setImageViewBmp(ImageView img, String bmppath ) {

			if (img != null && bmppath != null ) {
				Bitmap bmp = null;
				bmp = BitmapFactory.decodeFile(bmppath);
				if (bmp != null) {
					SoftReference<Bitmap> sp = new SoftReference<Bitmap>(bmp);
					img.setImageBitmap(sp.get());
					Object obj = new ImgTagObject(sp);
					img.setTag(obj);
					return true;
				}
			}
			return false;
		}
		

		/**
		 * Same as the other overload, but decodes through createBitmap to roughly fit width and
		 * height.
		 */
		public static boolean setImageViewBmp(ImageView img, String bmppath , int width, int height) {
			if (img != null && bmppath != null ) {
				Bitmap bmp = null;
				bmp = createBitmap(bmppath, width, height);
				if (bmp != null) {
					SoftReference<Bitmap> sp = new SoftReference<Bitmap>(bmp);
					img.setImageBitmap(sp.get());
					Object obj = new ImgTagObject(sp);
					img.setTag(obj);
					return true;
				}
			}
			return false;
		}

		@SuppressWarnings("deprecation")
		private static Bitmap createBitmap(String path, int width, int height) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opt);
			// A target that is zero, negative or larger than the image falls back to the image
			// size, which gives a ratio of 1.
			if (width > opt.outWidth || width <= 0) {
				width = opt.outWidth;
			}
			if (height > opt.outHeight || height <= 0) {
				height = opt.outHeight;
			}

			// These are integer divisions: a 1000x800 image with a 300x300 target gives ratios 3
			// and 2, so the sample size is 3.
			int widthRatio = (int) Math.ceil( opt.outWidth / width);
			int heightRatio = (int) Math.ceil( opt.outHeight / height);
			int sampleSize = Math.max(widthRatio, heightRatio);

			opt.inSampleSize = sampleSize;
			opt.inJustDecodeBounds = false;
			Bitmap bitmap = null;
			// on failure, retry once with half the resolution
			for(int i = 0; i < 2; i++) {
				try {
					bitmap = BitmapFactory.decodeFile(path, opt);
					break;
				} catch (Exception | OutOfMemoryError e) {
					// Doubles the first sample size for the retry; if that also fails, bitmap
					// stays null.
					opt.inSampleSize = sampleSize * 2;
				}
			}
			return bitmap;
			
		}
	}
