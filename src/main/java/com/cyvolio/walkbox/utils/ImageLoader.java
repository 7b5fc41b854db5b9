/*
 * Caches decoded bitmaps in memory and loads missing ones from local files or downloads. A small
 * access-ordered hard map keeps the most recently used bitmaps, and entries it pushes out go into
 * a map of soft references that the garbage collector may clear. loadDrawable and loadThumbImg
 * check both maps and start a download on a miss, reporting the task id to a Handler; the finished
 * file is then decoded into the hard map and the adapter is refreshed. loadIcon instead groups
 * requests by URL in mFlingers, so one IconBox download serves every waiter. Its results go out as
 * a Handler message or as a runnable posted to the shared static handler.
 */
package com.cyvolio.walkbox.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.BaseAdapter;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.file.Return;
import com.cyvolio.walkbox.protocol.image.IconBox;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader{
	private final static String TAG = "ImageLoader";
	/**
	 * Capacity of the hard cache. The map reads it on every insert, so the constructor's value
	 * applies even though the field initializers ran with 2.
	 */
	private int FIRST_SIZE=2;
	/**
	 * Second-level cache. A value here can be cleared by the garbage collector, leaving a
	 * reference whose get() returns null, and lookups then remove that reference.
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(FIRST_SIZE/2);
	// LRU cache; entries pushed out move to the soft cache
	private HashMap<String, Bitmap> hardCache = new LinkedHashMap<String, Bitmap>(FIRST_SIZE/2, 0.75f, true){
		private static final long serialVersionUID = 3471812628763750341L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// Runs after each put. With FIRST_SIZE 2, putting a, b, then c makes the size 3, so a
			// moves to the soft cache and is dropped here.
			if (size() > FIRST_SIZE){
				softCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			}else{
				return false;
			}
		}
	};
	public static final int ACTION_IMAGE_LOADER = 10086;
	/**
	 * These are static, so every instance shares the last handler, download manager and type set
	 * by a constructor. The four-argument constructor must run before loadDrawable can download.
	 */
	private static Handler handler;
	private static DownLoadManager downLoadManager;
	private static int mType;
	
	public static final int ADD_TO_TASKIDMAP = 1;
	public static final int PDF_PREVIEW = 2;
	public static final int PIC_PREVIEW = 3;
	public static final int USER_ICON_PREVIEW = 4;
	public static final int PIC_THUMB_PREVIEW = 5;
	public static final int BESTFOLDERICON_PREVIEW = 6;
	public static final int IMAGE_GET = 7;
	public static final int MP3_AVATAR = 8;
	
	/**
	 * Screen width and height shared by all instances. decodeLocalFile reads w to pick a stronger
	 * sample size on 240 or 320 pixel wide screens.
	 */
	public static int w,h;
	
	/**
	 * Clamps the cache size to at least 2 and creates a Handler on the calling thread, which
	 * therefore needs a Looper. It leaves the download manager and type untouched.
	 */
	public ImageLoader(int firstsize){
		FIRST_SIZE = firstsize>=2 ?firstsize:2;
		handler=new Handler();
	}
	/**
	 * Sets the shared static fields for every instance. The size is taken as given, without the
	 * minimum of 2.
	 */
	public ImageLoader(Handler handler,DownLoadManager downloadmanager,int type,int firstsize){
		ImageLoader.handler = handler;
		ImageLoader.downLoadManager  = downloadmanager;
		ImageLoader.mType = type;
		FIRST_SIZE = firstsize;
	}
	
	public void setScreenSize(int width,int height){
		ImageLoader.h = height;
		ImageLoader.w = width;
	}
	
	/**
	 * Returns a cached bitmap, or null on a miss. In that case the bitmap arrives later: the
	 * finished download is decoded into the hard cache and the adapter is told to redraw, so the
	 * adapter must not be null.
	 */
	public Bitmap loadDrawable(final String path,ImageLoadCallback loadCallback,File file,int flag ,Return.PDFPreviewInfo info,final BaseAdapter adapter) {
		Bitmap bitmap=null;
		synchronized (hardCache) {
			bitmap = hardCache.get(path);
			if (bitmap != null) {
				// Re-inserting the entry marks it as the most recently used.
				hardCache.remove(path);
				hardCache.put(path, bitmap);
				return bitmap;
			}
		}
		SoftReference<Bitmap> softRef = softCache.get(path);
		if (softRef != null) {
			bitmap = softRef.get();
			if (bitmap != null) {
				// A soft hit is returned as is and is not moved back into the hard cache.
				return bitmap;
			}else{
				// The referent was collected, so the empty reference is dropped and the method
				// falls through to a download.
				softCache.remove(path);
			}
		}
		
		DownLoadManager.OnDownLoadListener listener = new DownLoadManager.OnDownLoadListener() {
			
			@Override
			public void OnDownLoadSucceed(File file, String localpath) {
				decodeLocalFile(localpath,path);
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void OnDownLoadFail(File file, int ErrorCode) {
				Log.i("ImageLoader", "下载失败 "+ErrorCode);
			}	
		};
		
		// Only the PDF and picture types download; any other type just returns null. Both send
		// what 1 (ADD_TO_TASKIDMAP) with the flag and the task id, so the handler can track the
		// task.
		if(mType==PDF_PREVIEW){
			int taskid = downLoadManager.downLoadPdf(file,listener, flag, info);
			Message msg = Message.obtain();
			msg.what = 1;
			msg.arg1 = flag;
			msg.arg2 = taskid;
			handler.sendMessage(msg);
		}else if(mType==PIC_PREVIEW){
			int taskid = downLoadManager.downloadPic(file, listener);
			Message msg = Message.obtain();
			msg.what = ADD_TO_TASKIDMAP;
			msg.arg1 = flag;
			msg.arg2 = taskid;
			handler.sendMessage(msg);
		}
		return null;
	}
	
	
	/**
	 * Reads the whole file into memory and decodes it with a sample size chosen from the file size
	 * and the screen width. A decoded bitmap is cached under path, not localpath.
	 */
	public Bitmap decodeLocalFile(String localpath,String path){
		java.io.File file = new java.io.File(localpath);
		FileInputStream fs=null;
		try {
			fs =new FileInputStream(file);				
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		BitmapFactory.Options op = new BitmapFactory.Options();
		// For example, a 150 KB file stays at 1 on a 480-wide screen and becomes 2 on a 320-wide
		// one. A 250 KB file becomes 4 on a 320-wide screen and 2 elsewhere. A sample size of 2
		// halves both width and height.
		op.inSampleSize = 1;
				if (file.length()>=100*1024) {
					if(w==240|| w==320)
					{
						op.inSampleSize = 2;
					}else
						op.inSampleSize=1;
					}
				if ( file.length()>=200*1024) {
				
						if(w==240 || w ==320)
						{
							op.inSampleSize = 4;
						}
						else
						op.inSampleSize=2;
					
				}

		
		
		// RGB_565 uses 2 bytes per pixel instead of 4.
		op.inPreferredConfig = Bitmap.Config.RGB_565;
		op.inPurgeable = true;
		op.inInputShareable = true;
		
		// If opening failed, is is null and the first read throws, so the outer catch makes the
		// method return null.
		InputStream is = fs;
		OutputStream os = null;
		try {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				os = new BufferedOutputStream(baos, IO_BUFFER_SIZE);
				int length = -1;
				byte[] buffer = new byte[IO_BUFFER_SIZE];
				while ((length = is.read(buffer)) != -1) {
					os.write(buffer,0,length);
				}
				os.flush();
				byte[] byteArray = baos.toByteArray();
				Bitmap bitmap  =  BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,op);
				if(bitmap != null){
					synchronized (hardCache) {
						hardCache.put(path, bitmap);
					}
				}
				return bitmap;
			} finally {
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	static final int IO_BUFFER_SIZE = 4 * 1024;
	
	
	
	/**
	 * Puts the bitmap into the hard cache, which may push its least recently used entry into the
	 * soft cache. A null bitmap is ignored.
	 */
	public void addToCache(String path,Bitmap bitmap){
		if(bitmap != null){
			synchronized (hardCache) {
				hardCache.put(path, bitmap);
			}
		}
	}
	
	/**
	 * Moves every hard-cache bitmap into the soft cache and empties the hard cache. It then
	 * cancels all pending icon loads and asks for a garbage collection.
	 */
	public void clearCache(){
		synchronized (hardCache) {
			Set<String> keys = hardCache.keySet();
			// Values are read from a copy because get on an access-ordered map reorders it, which
			// would break iteration over its own key set.
			LinkedHashMap<String, Bitmap> temp = (LinkedHashMap<String, Bitmap>) hardCache.clone();
			for (String key : keys) {
				Bitmap bitmap = temp.get(key);
				if (bitmap != null) {
					softCache.put(key, new SoftReference<Bitmap>(bitmap));
				}
			}
			hardCache.clear();
		}
		cancelAll();
		System.gc();
	}
	/**
	 * Works like loadDrawable, but downloads through FeedBox and reports to the handler passed in,
	 * not to the shared one. The callback and the adapter may be null.
	 */
	public Bitmap loadThumbImg(final String path,Handler handler,final BaseAdapter adapter,final ImageLoadCallback loadCallback){
		Bitmap bitmap =null;
		synchronized (hardCache) {
			bitmap = hardCache.get(path);
			if (bitmap != null) {
				hardCache.remove(path);
				hardCache.put(path, bitmap);
				return bitmap;
			}
		}
		SoftReference<Bitmap> softRef = softCache.get(path);
		if (softRef != null) {
			bitmap = softRef.get();
			if (bitmap != null) {
				return bitmap;
			}else{
				softCache.remove(path);
			}
		}
		IconBox.OnLoadIconListener listener = new IconBox.OnLoadIconListener() {
			
			@Override
			public void onSuccess(String iconUrl, String localPath, IconBox box) {
				Bitmap bitmap = decodeLocalFile(localPath,path);
				if(loadCallback != null){
					loadCallback.imageLoaded(bitmap, localPath);
				}
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onFailed(String iconUrl, int errCode, IconBox box) {
				
			}
		};
		int taskid = FeedBox.getInstance().loadIcon(path, listener);
		Message msg = Message.obtain();
		msg.what = ADD_TO_TASKIDMAP;
		// This message carries the path in obj instead of a flag in arg1.
		msg.obj = path;
		msg.arg2 = taskid;
		handler.sendMessage(msg);
		return null;
	}
	
	public interface ImageLoadCallback {
		void imageLoaded(Bitmap imageBitmap,String imagaPath);
	}
	
	
  /**
   * Delivers a result on the shared handler's thread to a token whose listener is an
   * OnFinishLoadingListener.
   */
  private class FlingerRunner
      implements Runnable
  {
    private ImageLoader.IconFlinger mFlinger;
    private int mErrCode;
    
    private FlingerRunner(ImageLoader.IconFlinger flinger, int errCode) {
      this.mFlinger = flinger;
      this.mErrCode = errCode;
    }
    
    public void run()
    {
      ((ImageLoader.OnFinishLoadingListener)this.mFlinger.mToken.mListener).onFinish(this.mErrCode, this.mFlinger);
      // Drops the reference once the result is delivered, so the runnable no longer holds the
      // flinger.
      this.mFlinger = null;
    }
  }

  public static abstract interface OnFinishLoadingListener {
    public abstract void onFinish(int errCode, ImageLoader.IconFlinger flinger);
  }

  /**
   * One pending or finished request, pairing a token with the bitmap handed to its listener.
   */
  public class IconFlinger {
    public Bitmap mIcon;
    public ImageLoader.IconToken mToken;
    
    public IconFlinger(ImageLoader.IconToken token) {
      this.mToken = token;
    }
    
    /**
     * With no listener nothing is sent. A Handler listener gets a message with what
     * ACTION_IMAGE_LOADER, arg1 the error code, obj this flinger and the user data under userData,
     * so its user data must be a String or null. Any other listener is called through a
     * FlingerRunner on the shared handler.
     */
    void sendResult(Bitmap icon, int errCode) {
      Object listener = this.mToken.mListener;
      if (listener != null) {
        this.mIcon = icon;
        if (Handler.class.isInstance(listener)) {
          Message msg = ((Handler)listener).obtainMessage(ImageLoader.ACTION_IMAGE_LOADER, errCode, 0, this);
          Bundle bundle  = new Bundle();
          bundle.putString("userData", (String)this.mToken.mUserData);
          msg.setData(bundle);
          msg.sendToTarget();
        } else
          ImageLoader.handler.post(new FlingerRunner(this, errCode));
        Util.log("ImageLoader", "sendResult: " + this.mIcon + ", " + this.mToken.mListener + ", " + this.mToken.mUserData + ", " + " " + this.mToken.mUrl);
      }
    }
  }
  
  /**
   * Identifies one caller's request, and cancelLoadIcon matches tokens by identity. mListener is
   * either a Handler or an OnFinishLoadingListener, and tokens waiting on one URL share the task
   * id of the first one.
   */
  public class IconToken {
	    private Object mListener;
	    public int mTaskId;
	    public String mUrl;
	    public Object mUserData;
	    
	    public IconToken(String url, Handler listener, Object userData) {
	      this.mUrl = url;
	      this.mListener = listener;
	      this.mUserData = userData;
	    }
	    public IconToken(String url, OnFinishLoadingListener listener, Object userData) {
	      this.mUrl = url;
	      this.mListener = listener;
	      this.mUserData = userData;
	    }
  }


/**
 * Looks in the hard cache, then the soft cache, then the icon file on the SD card.
 */
public Bitmap getIconFromCache(String url) {
	return getIconFromLocalCache(url, true);
}

/** Like getIconFromCache, but only the memory caches: no SD card read. */
public Bitmap getIconFromMemory(String url) {
	return getIconFromLocalCache(url, false);
}
/**
 * Maps each URL being downloaded to the flingers waiting for it. A key exists only while its
 * download runs, and each list holds at least one flinger.
 */
public Map<String, List<IconFlinger>> mFlingers = new Hashtable<String, List<IconFlinger>>();

/**
 * Handler form; on a cache miss it also checks the SD card.
 */
public IconToken loadIcon(String url, Handler listener, Object userData) {
	return loadIcon(new IconToken(url, listener, userData), true);
}

/** Handler form that chooses whether a cache miss also looks for the icon file on the SD card. */
public IconToken loadIcon(String url, Handler listener, Object userData, boolean fromSDCard) {
	return loadIcon(new IconToken(url, listener, userData), fromSDCard);
}

/**
 * Listener form; only the memory caches are checked before downloading.
 */
public IconToken loadIcon(String url, OnFinishLoadingListener listener, Object userData) {
	return loadIcon(new IconToken(url, listener, userData), false);
}

/**
 * A null URL returns null. A cache hit is delivered at once with error code 0. On a miss, the
 * first request for a URL starts an IconBox download and later requests join its list, so one
 * download serves them all.
 */
private IconToken loadIcon(IconToken token, boolean fromSDCard) {
	  Util.log("ImageLoader", "loadIcon: " + token.mUrl + ", " + token.mUserData + ", " + " " + token.mListener);
	  String url = token.mUrl;
	  IconToken res;
	  if (url == null) {
	      return null;
	  }
	  IconFlinger flinger = new IconFlinger(token);
	  Bitmap bitmap = getIconFromLocalCache(url, fromSDCard);
	  if (bitmap != null) {
	      flinger.sendResult(bitmap, 0);
	      res = flinger.mToken;
	  } else {
	      synchronized (this.mFlingers) {
	          List<IconFlinger> list = this.mFlingers.get(url);
	          if (list == null) {
	              list = new ArrayList<IconFlinger>();
	              this.mFlingers.put(url, list);
	              IconBox iconBox = new IconBox();
	              flinger.mToken.mTaskId = iconBox.loadIcon(url, new IconBox.OnLoadIconListener() {
                 @Override
                 public void onSuccess(String iconUrl, String localPath,
                         IconBox box) {
                	   Util.log("ImageLoader", "success loadIcon: " + iconUrl);
                       List<IconFlinger> flingers = ImageLoader.this.mFlingers.get(iconUrl);
                       int errCode;
                       // A file that cannot be decoded is reported as error -1 with a null bitmap.
                       Bitmap bitmap = decodeBitmap(localPath);
                       if (bitmap != null) {
                              errCode = 0;
                              ImageLoader.this.addToCache(iconUrl, bitmap);
                       } else {
                              errCode = -1;
                       }
                       if (flingers != null) {
                              Iterator<IconFlinger> it = flingers.iterator();
                              while (it.hasNext()) {
                                  IconFlinger flinger = it.next();
                                  flinger.sendResult(bitmap, errCode);
                              }
                        }
                       // Removing the key lets the next request for this URL start a new download.
                       ImageLoader.this.mFlingers.remove(iconUrl);
                 }
                 
                 @Override
                 public void onFailed(String iconUrl, int errCode, IconBox box) {
        	          Util.log("ImageLoader", "failed loadIcon: " + iconUrl);
                      List<IconFlinger> flingers = ImageLoader.this.mFlingers.get(iconUrl);
                      if (flingers != null) {
                          Iterator<IconFlinger> it = flingers.iterator();
                          while (it.hasNext()) {
                              IconFlinger flinger = it.next();
                              flinger.sendResult(null, errCode);
                          }
                  }
                  mFlingers.remove(iconUrl);
                }});
	          } else {
	              // Joins the running download and copies its task id, so cancelling works from
	              // any token.
	              flinger.mToken.mTaskId = list.get(0).mToken.mTaskId;

	          }
	          list.add(flinger);
	          res = flinger.mToken; 		
	      }
	  }
	  return res;
}
/**
 * Removes every flinger that holds this exact token. The download is cancelled only when no one is
 * left waiting, so other callers for the same URL keep theirs.
 */
public void cancelLoadIcon(IconToken token) {
	  if (token != null) {
	      Util.log("ImageLoader", "cancelLoadIcon: " + token.mListener + ", " + token.mUserData + ", " + " " + token.mUrl);
	      synchronized (this.mFlingers) {
	          List<IconFlinger> list = this.mFlingers.get(token.mUrl);
	          if (list != null) {
	              int i = 0;
	              while (i < list.size()) {
	                  IconFlinger flinger = list.get(i);
	                  if (flinger.mToken == token) {
	                      list.remove(i);
	                  } else {
	                      i++;
	                  }
	              }
	              if (list.size() == 0) {
	            	  mFlingers.remove(token.mUrl);
	                  IconBox.cancelBox(token.mTaskId);
	              }
	          }
	      }
	  }
}

/**
 * Cancels each URL's download through its first flinger's task id and then forgets every waiter.
 */
public void cancelAll()
{
  synchronized (this.mFlingers) {
    Iterator<List<IconFlinger>> iterator = this.mFlingers.values().iterator();
    while (iterator.hasNext())
      IconBox.cancelBox(iterator.next().get(0).mToken.mTaskId);
    this.mFlingers.clear();
    return;
  }
}
/**
 * Checks the hard cache, then the soft cache. If cacheSdcard is set, it then reads the icon file
 * that FileManager names for the URL, and a bitmap decoded from there is added to the hard cache.
 */
private Bitmap getIconFromLocalCache(String url, boolean cacheSdcard) {
  Bitmap result = null;
	  if (url == null) {
		  return result;
	  }
      synchronized (hardCache) {
          Bitmap bitmap = hardCache.get(url);
          if (bitmap != null) {
              hardCache.remove(url);
              hardCache.put(url, bitmap);
              return bitmap;
          }
      }
      synchronized (softCache) {
          SoftReference<Bitmap> softRef = softCache.get(url);
          if (softRef != null) {
              Bitmap bitmap = softRef.get();
              if (bitmap != null) {
                  return bitmap;
              }
              softCache.remove(url);
          }
      }
      if (cacheSdcard) {
          Bitmap bitmap = null;
          String path = new FileManager().getIconPath(url);
          if (Util.isFileExist(path)) {
              bitmap = decodeBitmap(path);
              if (bitmap != null) {
                  addToCache(url, bitmap);
              }
          }
          result = bitmap;
      } else {
    	  result = null;
      }
	  return result;
 }

/**
 * Returns null when the file cannot be opened or decoded. The sample size depends on file size
 * only: over 100 KB gives 2 and over 200 KB gives 4. A file of exactly 102400 bytes stays at 1
 * here, while decodeLocalFile would give it 2 on a small screen.
 */
private Bitmap decodeBitmap(String bitmapPath) {
    Bitmap bitmap = null;
    InputStream in = null;
    java.io.File file =  new java.io.File(bitmapPath);
    try {
		in = new FileInputStream(file);
	} catch (Exception e) {
		return bitmap;
	}
	BitmapFactory.Options op = new BitmapFactory.Options();
	op.inSampleSize = 1;
	if (file.length()>100*1024) {
		op.inSampleSize = 2;
	}
	if (file.length()>200*1024) {
		op.inSampleSize = 4;
	}
	op.inPreferredConfig = Bitmap.Config.RGB_565;
	op.inPurgeable = true;
	op.inInputShareable = true;
    try {
        bitmap = BitmapFactory.decodeStream(in, null, op);
    } catch (Exception e) {
    	
    } finally {
    try {
		in.close();
	} catch (Exception e) {

	}
    
    }
	return bitmap;
}
}
