package com.cyvolio.walkbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionInvalidTest {

	@Test
	public void sessionInvalidBroadcastShowsTheToast() {
		FeedBoxApplication.showSessionInvalidToast();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("你此次登录已经过期，请重新登录", ShadowToast.getTextOfLatestToast());
	}
}
