/*
 * Loads thumbnail drawables for files, serving them from a soft-reference cache keyed by thumbnail
 * URL or downloading them on a background thread through a DownLoadManager. Download results
 * decode the local file at a reduced sample size, store the drawable in the cache and report it
 * through the ImageCallback. The cache, download manager, callback, last file and sample size are
 * static, so every instance and every call share them, and each constructor call replaces the
 * cache and settings. Failures report a null drawable with the file's thumbnail URL.
 */
package com.cyvolio.walkbox.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.file.File;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class XLImageLoader {
    private static ImageCallback imageCallback;
    private static DownLoadManager downLoadManager;
    /**
     * Soft references let the garbage collector drop cached drawables under memory pressure; a
     * cleared entry is treated as a miss and downloaded again.
     */
    private static HashMap<String, SoftReference<Drawable>> imageCache;
    private static File file;
    private FeedBox feedBox;
    /**
     * Passed as BitmapFactory inSampleSize, so a value of 4 decodes a 400 by 400 image as 100 by
     * 100.
     */
    public static int mGalleryOptions ;

    public XLImageLoader(DownLoadManager dlMgr, int option) {
        feedBox = FeedBox.getInstance();
        imageCache = new HashMap<String, SoftReference<Drawable>>();
        downLoadManager = dlMgr;
        mGalleryOptions = option;
    }

    private Map<String,ImageView> viewHolder= new Hashtable<String,ImageView>();

    public Drawable loadDrawable(final String userid, final File file,
            final String nodeId, ImageCallback imageCallback) {
        // Replaces the shared callback and file. Results are reported through the callback
        // passed to the most recent call.
        this.imageCallback = imageCallback;
        this.file = file;
        if (imageCache.containsKey(file.mThumbURL)) {
            SoftReference<Drawable> softReference = imageCache
                    .get(file.mThumbURL);
            Drawable drawable = softReference.get();
            // On a hit the callback runs synchronously on the caller's thread and the drawable is
            // also returned; on a miss null is returned and the result arrives later.
            if (drawable != null) {
                imageCallback.imageLoaded(drawable, file.mThumbURL);
                return drawable;
            }
        }

        // The download request is issued from a new thread so the caller is not blocked.
        new Thread() {
            @Override
            public void run() {
                loadImageFromUrl(userid, file, file.mNodeId);
            }
        }.start();
        return null;
    }

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }

    public static void loadImageFromUrl(String userid, File file, String nodeid) {
        downLoadManager.downloadFile(file,mDownLoadListener);
    }
    
    /**
     * Shared listener for every download; both outcomes go to onGetFileThumb with the file the
     * manager reports, not the static last file.
     */
    private static DownLoadManager.OnDownLoadListener mDownLoadListener = new DownLoadManager.OnDownLoadListener() {
        
        @Override
        public void OnDownLoadSucceed(File cfile, String localpath) {
            onGetFileThumb(localpath, true, cfile);
        }
        
        @Override
        public void OnDownLoadFail(File cfile, int errorcode) {
            onGetFileThumb("", false, cfile);
        }
    };

    private static Handler mFeedboxCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // An arg1 of 0 counts as success; any other value reports failure.
            case 302:
                if(msg.arg1 == 0){
                    onGetFileThumb((String) msg.obj, msg.getData().getString(
                            "userData"), true);
                }else{
                    onGetFileThumb((String) msg.obj, msg.getData().getString(
                            "userData"), false);
                }
                break;
            default:
                break;
            }
        }
    };

    public static void onGetFileThumb(String iconFilePath, String userData,
            boolean serverOk) {
        // The Handler path carries no file, so it uses the static file set by the latest
        // loadDrawable call.
        onGetFileThumb(iconFilePath, serverOk, file);
    }

    private static void onGetFileThumb(String iconFilePath, boolean serverOk, File file) {   
        if (serverOk) {
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inSampleSize = mGalleryOptions;
            Bitmap bitMap = BitmapFactory.decodeFile(iconFilePath , options);
            Drawable drawable = new BitmapDrawable(bitMap);                   
            // A file that fails to decode yields a null bitmap, which is reported as a null
            // drawable and not cached.
            if (bitMap != null) {
                // The cache key and the reported URL come from the file passed in.
                imageCache.put(file.mThumbURL,
                        new SoftReference<Drawable>(drawable));
                imageCallback.imageLoaded(drawable, file.mThumbURL);
            } else {
                imageCallback.imageLoaded(null, file.mThumbURL);
            }
        } else {
            imageCallback.imageLoaded(null, file.mThumbURL);
        }
        
    }

    // add to cache
    public static void addToCache(File f, String cacheloacl) {
        // Decodes at full size, unlike download results, which use the gallery sample size.
        Bitmap bitMap = BitmapFactory.decodeFile(cacheloacl);
        Drawable drawable = new BitmapDrawable(bitMap);
        if (drawable != null) {
            imageCache.put(f.mThumbURL,
                    new SoftReference<Drawable>(drawable));
        }
    }
}
