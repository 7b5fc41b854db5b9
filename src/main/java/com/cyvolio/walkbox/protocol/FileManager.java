package com.cyvolio.walkbox.protocol;

import com.cyvolio.walkbox.utils.Util;

import java.io.File;

public class FileManager {
	private static final String TAG = "FileManager";
	private String mRoot;
	/** 定义SD卡下的根路径 */
	private static final String ROOT_PATH_NAME = "FeedBox/";
	/** 定义缓存的路径 */
	private static final String CACHE_PATH_NAME = "Cache/";
	/** 定义下载的路径 */
	private static final String DOWNLOAD_PATH_NAME = "Download/";
	/** 定义缩略图的路径 */
	private static final String THUMB_PATH_NAME = "Cache/Thumb/";
	/** 定义缓存用户头像的路径 */
	private static final String USER_ICON_PATH_NAME = "Cache/UserIcon/";
	/** 定义缓存最佳文件夹地址 */
	private static final String BEST_FOLDER_PATH_NAME = "Cache/BestFolderIcon/";
	/** 定义文件夹封面路径 */
	private static final String FOLDER_COVER_PATH_NAME = "Cache/Cover";
	/** 定义缓存拍照照片的路径 */
	private static final String CAMERA_PATH_NAME = "Cache/Camera";
	/** 定义缓存大小上限为500M */
	private static final long MAX_CACHE_SIZE = 100 * 1024 * 1024 * 5;
	
	private static final String FILE_TEMP_SUFFIX = "~tmp";//下载文件临时后缀名
	
	/** 72为正方形缩略图 */
	public static final int THUMB_TYPE_72_WH = 0;
	/** 160为正方形缩略图 */
	public static final int THUMB_TYPE_160_WH = 1; 
	/** 96为宽的缩略图 */
	public static final int THUMB_TYPE_96_W = 2;
	/** 160为宽的缩略图 */
	public static final int THUMB_TYPE_160_W = 3;
	/** 240为宽的缩略图 */
	public static final int THUMB_TYPE_240_W = 4;
	/** 500为宽的缩略图 */
	public static final int THUMB_TYPE_500_W = 5;
	/** 640为宽的缩略图 */
	public static final int THUMB_TYPE_640_W = 6;
	
	public static final String UPDATE_FILE_NODE_ID = "sudo_updater_node_id";
	
	public static final String SUPER_USER = "Sudo";
	
	public static final String SUPER_USER_NODE_ID = "Sudo_Node_Id";
	
	private static FileManager sInstance;

	public static synchronized FileManager getInstance() {
		if (sInstance == null) {
			sInstance = new FileManager();
		}
		return sInstance;
	}

	/** Pixel size of a server thumbnail. */
	public static class ThumbWH {
		public int width;
		public int height;

		public ThumbWH(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Size of the thumbnail of the given type for a w x h original: "X为宽" types are X wide with
	 * the height scaled alike, "X为正方形" types are X by X. Null for an unknown type or size.
	 */
	public ThumbWH getThumbWHByThumbType(int type, int w, int h) {
		if (w <= 0 || h <= 0) {
			return null;
		}
		int x;
		switch (type) {
		case THUMB_TYPE_72_WH:
			return new ThumbWH(72, 72);
		case THUMB_TYPE_160_WH:
			return new ThumbWH(160, 160);
		case THUMB_TYPE_96_W:
			x = 96;
			break;
		case THUMB_TYPE_160_W:
			x = 160;
			break;
		case THUMB_TYPE_240_W:
			x = 240;
			break;
		case THUMB_TYPE_500_W:
			x = 500;
			break;
		case THUMB_TYPE_640_W:
			x = 640;
			break;
		default:
			return null;
		}
		return new ThumbWH(x, Math.round((float) h * x / w));
	}

	public FileManager() {
		Util.log(TAG, "New a FileManager Object");
		String sdDir = Util.getSDCardDir();
		mRoot = sdDir.endsWith("/") ? sdDir + ROOT_PATH_NAME : sdDir + "/" + ROOT_PATH_NAME;
		makeBaseDir();
		Util.log(TAG, "mRoot: " + mRoot);
	}

	/**
	 * get feedbox file root path
	 */
	public String getFeedBoxRootPath() {
		return mRoot;
	}

	public long getMaxCacheSize() {
		return MAX_CACHE_SIZE;
	}

	public long getCacheSize() {
		long fileSize = Util.getFileSize(mRoot);
		Util.log(TAG, "getCacheSize:" + fileSize);
		return fileSize;
	}

	public void clearCache() {
		Util.log(TAG, "clearCache:");
		Util.deleteDir(mRoot);
		makeBaseDir();
	}

	/** 
	 * get camera file directory
	 * @return
	 */
	public String getCameraTempFilePath(){
		String path = mRoot + CAMERA_PATH_NAME;
		Util.createDirectory(path);
		return path;
	}
	
	
	/**
	 * get a file path of userId/cloudFolderPath
	 * @param userId
	 * @param cloudFolderPath
	 * @return
	 */
	
	public String getUserFilePath(String userId, String cloudFolderPath) {
		if(cloudFolderPath.startsWith("/")) {
			return mRoot + DOWNLOAD_PATH_NAME + userId + cloudFolderPath;
		} else {
			return mRoot + DOWNLOAD_PATH_NAME + userId + "/" + cloudFolderPath;
		}
	}
	
	/**
	 * is userId/cloudFolderPath file cache exist
	 * @param userId
	 * @param cloudFolderPath
	 * @return
	 */
	public boolean isUserFileExist(String userId, String cloudFolderPath) {
		return Util.isFileExist(getUserFilePath(userId, cloudFolderPath));
	}
	
	/**
	 * get a temp file path of userId/cloudFilePath~tmp
	 * @param userId
	 * @param cloudFilePath
	 * @return
	 */
	public String getUserTempFilePath(String userId, String cloudFilePath) {
		String userFilePath = getUserFilePath(userId, cloudFilePath);
		return userFilePath + FILE_TEMP_SUFFIX;
	}
	
	/**
	 * get user icon path
	 * @param userId
	 * @return
	 */
	@Deprecated
	public String getUserIconPath(String userId) {
		return mRoot + USER_ICON_PATH_NAME + userId;
	}
	
	/**
	 * is user icon exists
	 * @param userId
	 * @return
	 */
	@Deprecated
	public boolean isUserIconExist(String userId) {
		return Util.isFileExist(getUserIconPath(userId));
	}
	
	/**
	 * get folder best icon path
	 * @param nodeId
	 * @return
	 */
	@Deprecated
	public String getBestFolderIconPath(String nodeId) {
		return mRoot + BEST_FOLDER_PATH_NAME + nodeId;
	}
	
	/**
	 * is folder best icon exists
	 * @param fileId
	 * @return
	 */
	@Deprecated
	public boolean isBestFolderIconExist(String fileId) {
		return Util.isFileExist(getBestFolderIconPath(fileId));
	}
	
	/**
	 * get a thumb file name by md5, type is 0
	 * @param url
	 * @return
	 */
	@Deprecated
	public String getThumbPath(String url) {
		return getThumbPath(url, THUMB_TYPE_72_WH);
	}

	/**
	 * get thumb cache file path
	 * @param url
	 * @return
	 */
	@Deprecated
	public String getThumbPath(String url, int type) {
		return mRoot + THUMB_PATH_NAME + getFileName(url) + type;
	}
	/**
	 * get folder cover cache file path
	 * @param keyId
	 * @return
	 */
	@Deprecated
	public String getFolderCoverPath(String keyId){
		return mRoot+FOLDER_COVER_PATH_NAME+"/"+getFileName(keyId);
	}
	
	/**
	 * is thumb cache exists by md5, type is 0
	 * @param url
	 * @return
	 */
	@Deprecated
	public boolean isThumbExist(String url) {
		return isThumbExist(url, THUMB_TYPE_72_WH);
	}

	/**
	 * is thumb cache exists
	 * @param url
	 * @return
	 */
	@Deprecated
	public boolean isThumbExist(String url, int type) {
		return Util.isFileExist(getThumbPath(url, type));
	}

	
	/**
	 * 得到会阅文件的缩略图的下载地址
	 * @param baseThumbUrl
	 * @param type
	 * @return
	 */
	public static String getUserThumbUrl(String baseThumbUrl, int type) {
		if(baseThumbUrl == null || baseThumbUrl.trim().equals("")) {
			return null;
		}
		String ans = null;
		String seq;
		if(-1 != baseThumbUrl.indexOf('?')) {
			seq = "&";
		} else {
			seq = "?";
		}
		switch (type) {
		case THUMB_TYPE_72_WH:
			ans = baseThumbUrl + seq + "s=sqX72"; 
			break;
		case THUMB_TYPE_160_WH:
			ans = baseThumbUrl + seq + "s=sqX160";
			break;
		case THUMB_TYPE_96_W:
			ans = baseThumbUrl + seq + "s=96X";
			break;
		case THUMB_TYPE_160_W:
			ans = baseThumbUrl + seq + "s=160X";
			break;
		case THUMB_TYPE_240_W: 
			ans = baseThumbUrl + seq + "s=240X";
			break;
		case THUMB_TYPE_500_W:
			ans = baseThumbUrl + seq + "s=500X";
			break;
		case THUMB_TYPE_640_W:
			ans = baseThumbUrl + seq + "s=640X";
			break;
		}
		return ans;
	}
	
	public String getUserThumbUrl(String baseThumbUrl, int width, int height) {
		String seq;
		if(-1 != baseThumbUrl.indexOf('?')) {
			seq = "&";
		} else {
			seq = "?";
		}
		return baseThumbUrl + seq + "s=" + width + "X" + height;
	}
	
	public String getIconPath(String iconUrl) {
		return mRoot + THUMB_PATH_NAME + getFileName(iconUrl);
	}
	
	public boolean isIconExist(String iconUrl) {
		return Util.isFileExist(getIconPath(iconUrl));
	}
	
	
	/**
	 * get a thumb file path of userId/cloudFilePath, type is 0
	 * @param userId
	 * @param cloudFilePath
	 * @return
	 */
	@Deprecated
	public String getUserThumbPath(String userId, String cloudFilePath) {
		return getUserThumbPath(userId, cloudFilePath, THUMB_TYPE_72_WH);
	}
	
	/**
	 * get a thumb file path of userId/cloudFilePath followed by the type
	 * @param userId
	 * @param cloudFilePath
	 * @param type
	 * @return
	 */
	@Deprecated
	public String getUserThumbPath(String userId, String cloudFilePath, int type) {
		String thumbPath;
		if(cloudFilePath.startsWith("/")) {
			thumbPath = mRoot + THUMB_PATH_NAME + userId + cloudFilePath;
		} else {
			thumbPath = mRoot + THUMB_PATH_NAME + userId + "/" + cloudFilePath;
		}
		return thumbPath + type;
	}
	
	/**
	 * is userId/cloudPath thumb cache exists, type is 0
	 * @param userId
	 * @param cloudFolderPath
	 * @return
	 */
	@Deprecated
	public boolean isUserThumbExist(String userId, String cloudFolderPath) {
		return Util.isFileExist(getUserThumbPath(userId, cloudFolderPath));
	}

	/**
	 * 得到pdf的预览文件
	 * @param userId
	 * @param cloudFilePath
	 * @param page
	 */
	public String getUserPDFPreviewPath(String userId, String cloudFilePath, int page) {
		return getUserFilePath(userId, changeUserPDFPreviewPath(cloudFilePath, page));
	}
	
	/**
	 * 判断pdf的预览文件是否存在
	 * @param userId
	 * @param cloudFilePath
	 * @param page
	 * @return
	 */
	public boolean isUserPDFPreViewExist(String userId, String cloudFilePath, int page) {
		return Util.isFileExist(getUserPDFPreviewPath(userId, cloudFilePath, page));
	}
	
	/**
	 * 将pdf的文件路径转换为其预览文件的格式
	 * @param cloudFilePath
	 * @param page
	 * @return
	 */
	public String changeUserPDFPreviewPath(String cloudFilePath, int page) {
		return cloudFilePath + "~preview~" + page;
	}
	

	/**
	 * make base dir
	 */
	private void makeBaseDir() {
		String thumbPath = mRoot + USER_ICON_PATH_NAME;
		File rootFile = new File(mRoot);
		if (!rootFile.exists() || !rootFile.isDirectory()) {
			rootFile.mkdirs();
		}
		File thumbFile = new File(thumbPath);
		if (!thumbFile.exists() || !thumbFile.isDirectory()) {
			thumbFile.mkdirs();
		}
	}

	/**
	 * return a filePath get from md5 messageDigest, if filePath is null, return
	 * null
	 * @param filePath
	 * @return
	 */
	private String getFileName(String filePath) {
		if (filePath == null)
			return null;
		return Util.md5(filePath);
	}
}
