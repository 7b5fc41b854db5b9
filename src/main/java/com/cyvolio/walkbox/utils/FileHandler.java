package com.cyvolio.walkbox.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * File type codes by extension, and path helpers. Codes: 1 video, 2 audio, 3 text, 4 software,
 * 5 picture, 7 PDF and office documents (previewed online), 8 archive; 0 for anything else.
 */
public class FileHandler {
	private static final String TAG = "FileHandler";

	private static final String[] VIDEO = { "mp4", "3gp", "avi", "rm", "rmvb", "mkv", "wmv",
			"flv", "f4v", "mov", "mpg", "mpeg", "ts", "m4v", "asf", "vob", "webm" };
	private static final String[] AUDIO = { "mp3", "wma", "wav", "aac", "m4a", "ogg", "flac",
			"ape", "amr", "mid", "midi" };
	private static final String[] TEXT = { "txt", "log", "ini", "xml", "htm", "html", "csv",
			"rtf", "wps", "chm", "epub", "umd" };
	private static final String[] SOFTWARE = { "apk", "exe", "msi", "ipa", "jar", "jad", "sis",
			"sisx" };
	private static final String[] PICTURE = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };
	/** The document and archive lists are what FileProtocol.getPreviewInfo can preview. */
	private static final String[] DOCUMENT = { "pdf", "doc", "docx", "ppt", "pptx", "xls",
			"xlsx" };
	private static final String[] ARCHIVE = { "rar", "zip", "7z", "torrent" };

	private static final String MIME_APK = "application/vnd.android.package-archive";

	private static FileHandler sInstance;

	public static synchronized FileHandler getInstance() {
		if (sInstance == null) {
			sInstance = new FileHandler();
		}
		return sInstance;
	}

	/**
	 * The extension is matched case-insensitively, so "A.MP3" and "a.mp3" are both 2.
	 */
	public static int getFileTypeByName(String name) {
		String ext = getExtension(name);
		if (ext == null) {
			return 0;
		}
		if (contains(VIDEO, ext)) {
			return 1;
		} else if (contains(AUDIO, ext)) {
			return 2;
		} else if (contains(TEXT, ext)) {
			return 3;
		} else if (contains(SOFTWARE, ext)) {
			return 4;
		} else if (contains(PICTURE, ext)) {
			return 5;
		} else if (contains(DOCUMENT, ext)) {
			return 7;
		} else if (contains(ARCHIVE, ext)) {
			return 8;
		}
		return 0;
	}

	/**
	 * Parent directory with a trailing slash: "/Photos/trip/" and "/Photos/trip/a.jpg" give
	 * "/Photos/" and "/Photos/trip/". A path at the top ("/Photos/", "/") has none: null.
	 */
	public static String getParentPath(String path) {
		if (path == null) {
			return null;
		}
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		int index = p.lastIndexOf('/');
		if (index <= 0) {
			return null;
		}
		return p.substring(0, index + 1);
	}

	/**
	 * Part after the last slash: "/sdcard/FeedBox/a.mp3" gives "a.mp3".
	 */
	public static String getLastComponent(String path) {
		if (path == null) {
			return null;
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * File name of a download's local path.
	 */
	public static String getFilenameByDPath(String path) {
		return getLastComponent(path);
	}

	/**
	 * Opens a local file in another app chosen by its type. Throws IllegalArgumentException when
	 * the type is unknown, and ActivityNotFoundException when no app takes it.
	 */
	public void handleFile(String localPath, Activity activity) {
		String ext = getExtension(localPath);
		String mime = null;
		if ("apk".equals(ext)) {
			mime = MIME_APK;
		} else if (ext != null) {
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		if (mime == null) {
			throw new IllegalArgumentException("no type for " + localPath);
		}
		Util.log(TAG, "handleFile " + localPath + " " + mime);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(localPath)), mime);
		activity.startActivity(intent);
	}

	private static String getExtension(String name) {
		if (name == null) {
			return null;
		}
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot < name.lastIndexOf('/') || dot == name.length() - 1) {
			return null;
		}
		return name.substring(dot + 1).toLowerCase(Locale.US);
	}

	private static boolean contains(String[] list, String ext) {
		for (String s : list) {
			if (s.equals(ext)) {
				return true;
			}
		}
		return false;
	}
}
