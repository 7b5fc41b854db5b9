/*
 * Shows search results for a keyword passed through the intent. onCreate reads the keyword, builds
 * the views, then asks the waterfall list view to load results for it. The list reports back
 * through its OnSearchListener, and the reported count decides whether the header with the keyword
 * and hit count is shown, hidden, or replaced by a notice. Lifecycle calls are passed on to the
 * list: onPause cancels its work and onDestroy clears it.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.view.LHWaterfallFileList_impl;

public class SearchWaterFallResultActivity extends Activity {
	private static final String TAG = SearchWaterFallResultActivity.class.getSimpleName();
	private static final String DATA_KEYWORD = "DATA_KEYWORD";
	
	private TextView mTVKeyWord, mTVSearchCount;
	private LHWaterfallFileList_impl mWaterFall;
	private View mSearchItem;
	private TextView mText0, mText1, mText2;
	
	
	private String mkeywords;
	
	/**
	 * Puts the keyword under DATA_KEYWORD, the same key onCreate reads back; a null keyword gives
	 * an empty header label, because DealKeyWords returns "" for null.
	 */
	public static void startActivity(Activity act, String keywords) {
		Intent intent = new Intent(act, SearchWaterFallResultActivity.class);
		intent.putExtra(DATA_KEYWORD, keywords);
		act.startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Closes this screen each time it returns to the foreground while MainTabJumper.isJumping
		// reports true for it.
		if (MainTabJumper.isJumping(this)) finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyword must be read before initUI, which formats it into the header. initUI must
		// run before the load because it assigns mWaterFall.
		mkeywords = getIntent().getStringExtra(DATA_KEYWORD);
		initUI();
		mWaterFall.loadSearchWaterfall(mkeywords);
	}
	
	private void initUI() {
		setContentView(R.layout.act_searchwaterfallresult);
		mTVKeyWord = (TextView) findViewById(R.id.sri_keyword);
		mTVSearchCount = (TextView) findViewById(R.id.sri_resultnum);
		mSearchItem = findViewById(R.id.sr_searchitem);
		mText0 = (TextView) findViewById(R.id.text0);
		mText1 = (TextView) findViewById(R.id.text1);
		mText2 = (TextView) findViewById(R.id.text2);
		mWaterFall = (LHWaterfallFileList_impl) findViewById(R.id.sri_waterfall);
		
		findViewById(R.id.fbfl_btnback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnhomepage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainTabJumper.jumpToHomePage(SearchWaterFallResultActivity.this);
			}
		});
		findViewById(R.id.fbfl_title).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the press scrolls the list to the top. Returning false leaves the touch
				// unconsumed, so the title view still handles it normally.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mWaterFall.clickToGoTop();
				}
				return false;
			}
		});
		mTVKeyWord.setText(DealKeyWords(mkeywords));
		// The header stays hidden until the list first reports a count.
		mSearchItem.setVisibility(View.GONE);
		mWaterFall.setOnSearchListener(new LHWaterfallFileList_impl.OnSearchListener() {
			
			@Override
			public void onSearch(int count) {
				// A count of -2 shows only the fixed notice in mText0, and any other negative
				// count hides the header. Zero or more shows every header view with the number;
				// for example, 0 displays "0".
				if (count == -2) {
					mSearchItem.setVisibility(View.VISIBLE);
					mText0.setVisibility(View.VISIBLE);
					mText1.setVisibility(View.GONE);
					mText2.setVisibility(View.GONE);
					mTVKeyWord.setVisibility(View.GONE);
					mTVSearchCount.setVisibility(View.GONE);
					mText0.setText("根据相关法律法规和政策，搜索结果未予显示。");
				} else if (count < 0) mSearchItem.setVisibility(View.GONE);
				else {
					mSearchItem.setVisibility(View.VISIBLE);
					mText0.setVisibility(View.VISIBLE);
					mText1.setVisibility(View.VISIBLE);
					mText2.setVisibility(View.VISIBLE);
					mTVKeyWord.setVisibility(View.VISIBLE);
					mTVSearchCount.setVisibility(View.VISIBLE);
					mTVSearchCount.setText(new StringBuilder().append(count).toString());
				}
			}
		});
	}
	
	/*
	 * Shortens the keyword for display: CJK characters count as 2, others as 1;
	 * at a weight of 17 or more the text is cut and "..." appended.
	 */
	private String DealKeyWords(String key) {
		String sa = "";
		if (key == null || key.equals(""))
			return sa;
		else {
			StringBuilder sb = new StringBuilder();
			int j = 0;
			// Example: with nine CJK characters, j reaches 16 after eight of them and the ninth
			// makes it 18, so eight characters plus "..." are returned. Sixteen ASCII characters
			// end at j 16 and the key is returned unchanged, while a seventeenth stops the loop
			// with sixteen characters kept.
			for (int i = 0; i < key.length(); i++) {
				char c = key.charAt(i);
				if (c >= 0x4E00 && c <= 0x9EAF) {
					j += 2;
					if (j < 17)
						sb.append(c);
					else
						break;
				} else {
					j++;
					if (j < 17)
						sb.append(c);
					else
						break;
				}

			}
			// Below the limit, sb is discarded and the original key is returned whole.
			if (j < 17) {
				return key;
			} else {
				sb.append("...");
				return sb.toString();
			}
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the list's pending work whenever the screen leaves the foreground; onDestroy later
		// clears it.
		mWaterFall.cancel();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWaterFall.clear();
	}
	
}
