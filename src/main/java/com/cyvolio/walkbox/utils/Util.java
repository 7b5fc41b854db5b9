/*
 * Static helpers used across the app. They cover debug logging behind a config flag, dp and pixel
 * conversion, byte-size text, file and external storage queries, MD5 hex, date text, trimming a
 * URL's host, measuring a view that has no parent, and icon lookup by file type. The icon methods
 * turn a FileHandler type code into a drawable resource. The two nested classes attach to an
 * EditText as a TextWatcher and an InputFilter. Calls share no state except the compiled email
 * pattern.
 */
package com.cyvolio.walkbox.utils;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.protocol.Config;

/**
 * Static helpers shared by the screens, views and protocol classes.
 */
public class Util {

	/** Logs when Config.CONFIG_UTIL_PRINT_LOG is on. */
	public static void log(String tag, String msg) {
		log(tag, msg, false);
	}

	/** Logs when Config.CONFIG_UTIL_PRINT_LOG is on, or always when force is set. */
	public static void log(String tag, String msg, boolean force) {
		if (Config.CONFIG_UTIL_PRINT_LOG || force) {
			// String.valueOf turns a null message into the text "null" before logging.
			Log.d(tag, String.valueOf(msg));
		}
	}

	/** Logs a raw response body as text. */
	public static void log(String tag, byte[] data) {
		if (Config.CONFIG_UTIL_PRINT_LOG && data != null) {
			// The bytes are decoded with the platform's default charset.
			Log.d(tag, new String(data));
		}
	}

	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to nearest: 7 dip at density 1.5 is
		// 10.5 + 0.5, which gives 11.
		return (int) (dipValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// 100 px at density 1.5 is 66.67 + 0.5, which truncates to 67.
		return (int) (pxValue / scale + 0.5f);
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/** 1023 -> "1023B", 1536 -> "1.50KB", then MB, GB. */
	public static String byteConvert(long bytes) {
		final String[] units = { "B", "KB", "MB", "GB", "TB" };
		// Values under 1024, negatives included, print as a whole number of bytes with no
		// decimals.
		if (bytes < 1024) {
			return bytes + units[0];
		}
		double value = bytes;
		int unit = 0;
		// Divides until under 1024 or at TB: 5,242,880 becomes 5120 KB and then 5.00MB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// The format uses the default locale, so the decimal separator follows it.
		return String.format("%.2f", value) + units[unit];
	}

	public static void hiddenInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing when the service or the view is null.
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static DisplayMetrics getScreenDim(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/** Lower-case hex MD5 of the UTF-8 bytes; the login sends md5(md5(password)). */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Any exception, including the one from a null input, makes the method return null.
			byte[] bytes = digest.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking makes each byte unsigned and %02x pads it to two digits, so the result
				// is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getNowDateString() {
		return getNowDateString("yyyy-MM-dd HH:mm");
	}

	public static String getNowDateString(String format) {
		return getDateString(new Date(), format);
	}

	public static String getDateString(Date date) {
		return getDateString(date, "yyyy-MM-dd HH:mm");
	}

	public static String getDateString(Date date, String format) {
		if (date == null)
			return "";
		// A new formatter is built on each call, since SimpleDateFormat instances are not
		// thread-safe; it uses the default locale.
		return new SimpleDateFormat(format).format(date);
	}

	public static String getTimePastDesc(long time) {
		// Delegates to TimeUtil.
		return TimeUtil.getTimePeriodStr(time);
	}

	/** The page url's host less its first label, e.g. "http://v.site.example/a" -> "site.example". */
	public static String getFirstClassDomainName(String url) {
		if (url == null)
			return null;
		String host = url.replaceFirst("^[a-zA-Z]+://", "");
		int end = host.indexOf('/');
		if (end >= 0)
			host = host.substring(0, end);
		end = host.indexOf(':');
		if (end >= 0)
			host = host.substring(0, end);
		String[] parts = host.split("\\.");
		// A host with two labels or fewer, or with no dot, comes back whole; "a.b.c.d" gives
		// "b.c.d".
		if (parts.length <= 2)
			return host;
		return host.substring(host.indexOf('.') + 1);
	}

	public static void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			// A view without layout params is treated as fill width and wrap height.
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A zero parent spec means size 0 in UNSPECIFIED mode, so a fixed width is measured
		// exactly and fill or wrap leaves the width unconstrained.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		// A positive height is fixed; otherwise the view reports its natural height.
		int childHeightSpec = p.height > 0 ? MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(childWidthSpec, childHeightSpec);
	}

	/** FileHandler codes: 1 video, 2 audio, 3 text, 4 software, 5 picture, 8 archive. */
	public static int getDefaultFileIcon70WH(String fileName) {
		// Any code not handled below gets the unknown icon.
		switch (FileHandler.getFileTypeByName(fileName)) {
		case 1: return R.drawable.video_default;
		case 2: return R.drawable.audio_default;
		case 3: return R.drawable.doc_default;
		case 4: return R.drawable.software_default;
		case 5: return R.drawable.pic_default;
		case 8: return R.drawable.zip_default;
		default: return R.drawable.unknown_file_default;
		}
	}

	public static int getDefaultFileIcon150WH(String fileName) {
		switch (FileHandler.getFileTypeByName(fileName)) {
		case 1: return R.drawable.video_default_150;
		case 2: return R.drawable.audio_default_150;
		case 3: return R.drawable.doc_default_150;
		case 4: return R.drawable.software_default_150;
		case 5: return R.drawable.pic_default_150;
		case 8: return R.drawable.zip_default_150;
		default: return R.drawable.unknown_file_default_150;
		}
	}

	public static int getFiletypeRes(String fileName) {
		// There is no archive case here, so code 8 gets the unknown gray icon.
		switch (FileHandler.getFileTypeByName(fileName)) {
		case 1: return R.drawable.filetype_video_gray;
		case 2: return R.drawable.filetype_audio_gray;
		case 3: return R.drawable.filetype_txt_gray;
		case 4: return R.drawable.filetype_software_gray;
		case 5: return R.drawable.filetype_pic_gray;
		default: return R.drawable.filetype_unknown_gray;
		}
	}

	public static void createDirectory(String path) {
		// mkdirs also creates the missing parent directories.
		if (path != null)
			new File(path).mkdirs();
	}

	public static String getSDCardDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isSDCardExist() {
		// True only in the mounted state, not in the read-only state.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getFileSize(String path) {
		File file = new File(path);
		// A plain file returns its length, which is 0 for a path that doesn't exist; a directory
		// sums its contents recursively.
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		// listFiles returns null for an unreadable directory, which then counts as 0.
		if (children != null) {
			for (File child : children)
				size += getFileSize(child.getPath());
		}
		return size;
	}

	public static void deleteDir(String path) {
		File file = new File(path);
		// Children are deleted first because File.delete fails on a directory that isn't empty; a
		// plain file lists null and is deleted directly.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteDir(child.getPath());
		}
		file.delete();
	}

	public static long getAvailableExternalMemorySize() {
		// Both sizes come from a StatFs of the external storage root, in bytes.
		StatFs stat = new StatFs(getSDCardDir());
		return stat.getAvailableBytes();
	}

	public static long getTotalExternalMemorySize() {
		StatFs stat = new StatFs(getSDCardDir());
		return stat.getTotalBytes();
	}

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean checkEmail(String email) {
		// Surrounding spaces are trimmed before matching.
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string is returned when the package can't be found.
			return "";
		}
	}

	/** Keeps an EditText at maxLen characters: drops what was typed past it and says so. */
	public static class TextLengthWatcher implements TextWatcher {
		private Context mContext;
		private EditText mEditText;
		private int mMaxLen;
		/**
		 * The toast is created once and reused, so each overflow shows the same toast again.
		 */
		private Toast mToast;

		public TextLengthWatcher(Context context, EditText editText, int maxLen) {
			mContext = context;
			mEditText = editText;
			mMaxLen = maxLen;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			if (s.length() > mMaxLen) {
				if (mToast == null)
					mToast = Toast.makeText(mContext, "超过最多字符限制！", Toast.LENGTH_SHORT);
				mToast.show();
				int end = mEditText.getSelectionEnd();
				int over = s.length() - mMaxLen;
				// Removes the overflow that ends at the cursor, which is what was just typed:
				// maxLen 10, length 12 and cursor 7 give over 2, which deletes 5 to 7. If the
				// cursor sits before the overflow count, the cut starts at 0.
				int start = Math.max(0, end - over);
				// The delete fires this callback again, but the length is then maxLen and nothing
				// more happens.
				s.delete(start, start + over);
			}
		}
	}

	/** Drops the characters a file name can't hold: \ / : * ? " < > | */
	public static class FileNameInputFilter implements InputFilter {
		private static final String ILLEGAL = "\\/:*?\"<>|";

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// While no illegal character has been seen the builder stays null, and returning null
			// lets the input through unchanged.
			StringBuilder sb = null;
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if (ILLEGAL.indexOf(c) >= 0) {
					if (sb == null)
						sb = new StringBuilder(source.subSequence(start, i));
				} else if (sb != null) {
					sb.append(c);
				}
			}
			return sb == null ? null : sb;
		}
	}
}
