package com.cyvolio.walkbox;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.cyvolio.walkbox.protocol.FeedBox;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SessionInvalidTest {

	/** A request without a live session: the server's status 11 ends in the application's toast. */
	@Test
	public void statusElevenShowsTheSessionExpiredToast() {
		AppHost.server();
		// Nobody is logged in (an earlier test of this JVM may have left a user in FeedBox).
		FeedBox.clearUserInfo();
		FeedBox feedBox = FeedBox.getInstance();
		// The worker's queue exists once its thread runs.
		assertTrue(AppHost.pump(15000, () -> FeedBox.postRunnableInFeedBox(() -> { })));
		feedBox.getLatestMessage(new Handler(Looper.getMainLooper()), null);
		assertTrue(AppHost.pump(30000, () -> "你此次登录已经过期，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
	}
}
