package com.cyvolio.walkbox.utils;

import android.graphics.Bitmap;

/**
 * One frame of a GIF and how long it stays on screen, in milliseconds.
 */
public class GifFrame {
	public Bitmap image;
	public int delay;

	public GifFrame(Bitmap image, int delay) {
		this.image = image;
		this.delay = delay;
	}
}
