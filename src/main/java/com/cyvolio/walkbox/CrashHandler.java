package com.cyvolio.walkbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.walkbox.protocol.Config;
import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.feedback.FeedBackProtocol;
import com.cyvolio.walkbox.utils.Util;

/**
 * Uncaught-exception handler: keeps a report of each crash in the app's files folder and sends the
 * kept reports through the feedback protocol at the next start, once a user is known.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final String REPORT_PREFIX = "crash-";

	private static CrashHandler sInstance;

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (sInstance == null)
			sInstance = new CrashHandler();
		return sInstance;
	}

	public void init(Context context) {
		mContext = context;
		// A second init keeps the handler it already wraps, so a crash is not handed to itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveReport(ex);
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}

	/** Writes the report; returns its file, or null when it could not be written. */
	File saveReport(Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("version: " + Util.getVerName(mContext));
		pw.println("device: " + Build.MODEL + " sdk " + Build.VERSION.SDK_INT);
		ex.printStackTrace(pw);
		pw.flush();
		String report = sw.toString();
		if (Config.CONFIG_CRASH_HANDLER_DEBUG)
			Log.e(TAG, report);
		File file = new File(mContext.getFilesDir(), REPORT_PREFIX + System.currentTimeMillis() + ".txt");
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(report.getBytes("UTF-8"));
			out.close();
			return file;
		} catch (Exception e) {
			Util.log(TAG, "saveReport failed: " + e);
			return null;
		}
	}

	/** Sends each kept report as feedback and deletes it once the server took it. */
	public void sendPreviousReportsToServer() {
		File[] reports = mContext.getFilesDir().listFiles();
		if (reports == null || FeedBox.getUserInfo() == null || TextUtils.isEmpty(FeedBox.getUserInfo().mUserID))
			return;
		for (final File report : reports) {
			if (!report.getName().startsWith(REPORT_PREFIX))
				continue;
			try {
				byte[] data = new byte[(int) report.length()];
				FileInputStream in = new FileInputStream(report);
				int read = 0;
				while (read < data.length)
					read += in.read(data, read, data.length - read);
				in.close();
				new FeedBackProtocol().SendFeedBack(report.getName(), new String(data, "UTF-8"), null,
						new FeedBackProtocol.SendFeedBackListener() {
							public void onCompleted(int rno, int rtn, FeedBackProtocol obj) {
								if (rno == 0 && rtn == 0)
									report.delete();
							}
						});
			} catch (Exception e) {
				Util.log(TAG, "sendPreviousReportsToServer: " + e);
			}
		}
	}
}
