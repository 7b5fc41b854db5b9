package com.cyvolio.walkbox.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvolio.walkbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PulldownListViewTest {

	private int mRefreshes;

	@Test
	public void pullPastTheHeaderRefreshesUntilComplete() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PulldownListView list = new PulldownListView(activity);
		list.setonRefreshListener(new PulldownListView.OnRefreshListener() {
			public void onRefresh() {
				mRefreshes++;
			}
		});
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b" }));
		View header = list.getAdapter().getView(0, null, list);
		TextView tips = (TextView) header.findViewById(R.id.head_tipsTextView);
		int height = -header.getPaddingTop();
		assertTrue(height > 0);

		// pull: the header follows a third of the finger's travel
		touch(list, MotionEvent.ACTION_DOWN, 100);
		touch(list, MotionEvent.ACTION_MOVE, 130);
		assertEquals("下拉刷新", tips.getText().toString());
		assertEquals(10 - height, header.getPaddingTop());

		// past the header height: release to refresh
		touch(list, MotionEvent.ACTION_MOVE, 100 + 3 * height + 30);
		assertEquals("松开刷新", tips.getText().toString());
		assertEquals(0, mRefreshes);

		// release: refreshing, header fully shown, listener called once
		touch(list, MotionEvent.ACTION_UP, 100 + 3 * height + 30);
		assertEquals("正在刷新...", tips.getText().toString());
		assertEquals(0, header.getPaddingTop());
		assertEquals(1, mRefreshes);

		list.onRefreshComplete();
		assertEquals("下拉刷新", tips.getText().toString());
		assertEquals(-height, header.getPaddingTop());
	}

	private static void touch(View v, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, 50, y, 0);
		v.onTouchEvent(e);
		e.recycle();
	}
}
