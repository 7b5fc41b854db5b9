/*
 * Caches drawables loaded from the application's resources, keyed by resource ID, behind one
 * lazily created instance. Each entry is held through a soft reference, so the garbage collector
 * may reclaim a drawable under memory pressure; the next lookup then reloads it.
 */
package com.cyvolio.walkbox.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cyvolio.walkbox.FeedBoxApplication;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 针对程序中加载本地资源建立缓存
 */
public class LocalImageLoader {
	private HashMap<Integer, SoftReference<Drawable>> mHashMap;
	private Context mContext;
	private static LocalImageLoader mLoader = null;
	
	private LocalImageLoader() {
		mContext = FeedBoxApplication.getContext();
		mHashMap = new HashMap<Integer, SoftReference<Drawable>>();
	}
	
	/**
	 * 用来获取图像加载器实例
	 * @return LocalImageLoader 图像加载器
	 */
	public static LocalImageLoader getInstance() {
		if(mLoader == null) {
			mLoader = new LocalImageLoader();
		}
		return mLoader;
	}
	
	/**
	 * 用来传入资源文件ID的方式获取资源
	 * @param id 资源文件ID
	 * @return Drawable 对应的Drawable
	 */
	public synchronized Drawable getLocalImage(Integer id) {
		SoftReference<Drawable> reference = mHashMap.get(id);
		Drawable drawable = null;
		if(reference!=null) {
			drawable = reference.get();
		}
		// Covers both a missing entry and one whose drawable was already reclaimed; either way the
		// resource is reloaded and the stale reference is overwritten.
		if(drawable == null) {
			drawable = mContext.getResources().getDrawable(id);
			mHashMap.put(id, new SoftReference<Drawable>(drawable));
		}
		return drawable;
	}
}
