/*
 * Shows a raw text resource under a title, both passed as intent extras by
 * startDisclaimerActivity, with a back button that closes the screen. The whole resource is read
 * and decoded on the UI thread in onCreate before it is displayed.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvolio.walkbox.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a text from res/raw (the user agreement or the disclaimer) under the title the caller
 * gives.
 */
public class DisclaimerActivity extends Activity {
	private static final String TAG = "DisclaimerActivity";

	/**
	 * Extra keys written by startDisclaimerActivity and read back in onCreate; the two sides must
	 * use the same names.
	 */
	private static final String RAW_INDEX = "raw_index";
	private static final String TITLE_INDEX = "title_index";

	public static void startDisclaimerActivity(int rawResId, String title, Activity act) {
		Intent intent = new Intent();
		intent.setClass(act, DisclaimerActivity.class);
		intent.putExtra(RAW_INDEX, rawResId);
		intent.putExtra(TITLE_INDEX, title);
		act.startActivity(intent);
	}

	private Button mBtnBack;
	private TextView mTitle;
	private TextView mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disclaimer);

		Intent intent = getIntent();
		// Without the extra, the built-in disclaimer text is shown.
		int rawResId = intent.getIntExtra(RAW_INDEX, R.raw.disclaimer);
		String title = intent.getStringExtra(TITLE_INDEX);

		mBtnBack = (Button) findViewById(R.id.disclaimer_main_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTitle = (TextView) findViewById(R.id.disclaimer_title_text);
		// A null title leaves whatever text the layout already gives the title view.
		if (title != null) {
			mTitle.setText(title);
		}

		mContent = (TextView) findViewById(R.id.disclaimer_content_text);
		mContent.setText(readRawText(rawResId));
	}

	/**
	 * Collects all the bytes in 4096-byte chunks and decodes them as UTF-8 in one go, so a
	 * multi-byte character split across two chunks is still decoded whole. Any failure is logged
	 * and returns an empty string, so the screen opens blank rather than crashing.
	 */
	private String readRawText(int rawResId) {
		InputStream in = null;
		try {
			in = getResources().openRawResource(rawResId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8");
		} catch (Exception e) {
			Util.log(TAG, "readRawText fail: " + e);
			return "";
		} finally {
			// The stream is closed on both the success and the failure path, and a failing close
			// is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
