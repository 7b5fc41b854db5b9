/*
 * Tests FeedBox, the singleton that runs queued requests on its own worker thread and replies to a
 * Handler. Each reply carries the action in what, the result code in arg1, the task id in arg2 and
 * the caller's userData in its bundle. setUp replaces the singleton through reflection and waits
 * until the worker takes work, and tearDown releases it and clears the field again. Tests force
 * the offline path with setNet and setNetConfig, hold or drain the worker with posted runnables,
 * and point HTTP at a dead port or a silent socket server.
 */
package com.cyvolio.walkbox.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvolio.walkbox.protocol.image.tools.BoxManager;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FeedBoxTest {

	private FeedBox mFeedBox;
	/**
	 * Copies of the replies, filled on the main looper only when a test idles it.
	 */
	private final List<Message> mReplies = new ArrayList<Message>();
	private Handler mHandler;

	@Before
	public void setUp() throws Exception {
		// FeedBox is a process-wide singleton: each test starts a new one with its own worker.
		Field instance = FeedBox.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		// An instance left by an earlier test class is released before the field is cleared.
		if (instance.get(null) != null) {
			((FeedBox) instance.get(null)).release();
		}
		instance.set(null, null);
		mFeedBox = FeedBox.getInstance();
		long end = System.currentTimeMillis() + 5000;
		// postRunnableInFeedBox returns false until the new worker can take work, so this polls
		// every 10 ms for up to 5 seconds.
		while (!FeedBox.postRunnableInFeedBox(new Runnable() {
			public void run() {
			}
		})) {
			assertTrue("worker thread not ready", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The copy is needed because the message passed in is recycled once handleMessage
				// returns.
				mReplies.add(Message.obtain(msg));
			}
		};
	}

	@After
	public void tearDown() throws Exception {
		// The Wi-Fi-only setting is static; left on, it would put later tests offline.
		FeedBox.setNetConfig(false);
		mFeedBox.release();
		// Later tests get a FeedBox with a live worker again.
		Field instance = FeedBox.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Wi-Fi only and no Wi-Fi: the transport fails at once with ERROR_NET_CONFIG, offline. */
	private void offline() {
		FeedBox.setNet(false);
		FeedBox.setNetConfig(true);
	}

	/** Returns once the worker has handled everything queued before this call. */
	private void drainWorker() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// The worker runs its queue in order, so when this runnable counts down, everything queued
		// before it is done.
		FeedBox.postRunnableInFeedBox(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Idles the main looper only after the await, so replies the worker posted are delivered
		// to mHandler.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForReplies(int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (mReplies.size() < n && System.currentTimeMillis() < end) {
			// Replies reach mHandler only while the main looper is idled, so each polling round
			// idles it.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(n, mReplies.size());
	}

	@Test
	public void taskIdsAreFreshAndNeverNegative() throws Exception {
		offline();
		// With a null handler nothing replies; the two ids still come out consecutive.
		int first = mFeedBox.getWeiboInfo(null, null);
		int second = mFeedBox.getWeiboInfo(null, null);
		assertTrue(first >= 0);
		assertEquals(first + 1, second);

		// getTaskID wraps from Integer.MAX_VALUE back to 0, never to a negative id.
		Field creator = FeedBox.class.getDeclaredField("mIDCreator");
		creator.setAccessible(true);
		creator.setInt(mFeedBox, Integer.MAX_VALUE);
		assertEquals(0, mFeedBox.getWeiboInfo(null, null));
		// Lets the queued offline requests finish before tearDown releases the worker.
		drainWorker();
	}

	@Test
	public void cancelledTaskIsNotRepliedAndUnknownIdIsRefused() throws Exception {
		offline();
		final CountDownLatch gate = new CountDownLatch(1);
		// Holds the worker, so both requests are still queued when one is cancelled.
		FeedBox.postRunnableInFeedBox(new Runnable() {
			public void run() {
				try {
					// The timeout keeps a failed test from blocking the worker forever.
					gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		int cancelled = mFeedBox.getWeiboInfo(mHandler, "a");
		int kept = mFeedBox.getWeiboInfo(mHandler, "b");
		assertTrue(mFeedBox.cancel(cancelled));
		// kept + 1000 was never issued, so cancel refuses it.
		assertFalse(mFeedBox.cancel(kept + 1000));
		gate.countDown();
		drainWorker();

		// Only the kept request replies, failing at once with ERROR_NET_CONFIG because the test is
		// offline.
		assertEquals(1, mReplies.size());
		Message reply = mReplies.get(0);
		assertEquals(FeedBox.ACTION_GET_WEIBO_INFO, reply.what);
		assertEquals(kept, reply.arg2);
		assertEquals(ProtocolInfo.ERROR_NET_CONFIG, reply.arg1);
		assertEquals("b", reply.getData().getString("userData"));
	}

	@Test
	public void requestEndsWithTransportErrorWhenNoServerAnswers() throws Exception {
		int port;
		// Takes a free port and closes it, so nothing listens there and the proxied request fails
		// without a reply.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		String oldHost = System.getProperty("http.proxyHost");
		String oldPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			int id = mFeedBox.getWeiboInfo(mHandler, "weibo");
			waitForReplies(1);
			Message reply = mReplies.get(0);
			assertEquals(FeedBox.ACTION_GET_WEIBO_INFO, reply.what);
			assertEquals(ProtocolInfo.ERROR_URLLOADER_READ, reply.arg1);
			assertEquals(id, reply.arg2);
			assertNull(reply.obj);
			assertEquals("weibo", reply.getData().getString("userData"));
		} finally {
			restore("http.proxyHost", oldHost);
			restore("http.proxyPort", oldPort);
		}
	}

	/**
	 * Icons load at most three at once: cancelling a waiting one frees no slot, and cancelling the
	 * running ones starts the next that waits.
	 */
	@Test
	public void cancelledIconsKeepTheParallelLimitAndStartTheNext() throws Exception {
		BoxManager.getInstance().cancelAll();
		final ServerSocket silent = new ServerSocket(0);
		// A Vector, because the accept thread adds while the test thread reads the size.
		final List<java.net.Socket> clients = new java.util.Vector<java.net.Socket>();
		new Thread() {
			public void run() {
				try {
					// The server accepts but never answers, so each running icon load keeps its
					// socket, and the socket count equals the number of loads running.
					while (true) {
						// accept throws once silent is closed in finally, which ends this thread.
						clients.add(silent.accept());
					}
				} catch (java.io.IOException e) {
				}
			}
		}.start();
		try {
			String base = "http://127.0.0.1:" + silent.getLocalPort() + "/icon";
			int[] ids = new int[4];
			for (int i = 0; i < 4; i++) {
				ids[i] = mFeedBox.loadIcon(base + i, null);
			}
			// Four icons were requested, but only three connect.
			assertTrue(AppHost.pump(10000, () -> clients.size() == 3));
			mFeedBox.cancel(ids[3]);
			// After the waiting fourth is cancelled and a fifth is added, a second later there are
			// still three sockets.
			mFeedBox.loadIcon(base + 4, null);
			Thread.sleep(1000);
			assertEquals(3, clients.size());
			for (int i = 0; i < 3; i++) {
				mFeedBox.cancel(ids[i]);
			}
			// Cancelling the three running loads lets the fifth start. Its socket is the fourth in
			// the list, because accepted sockets are never removed.
			assertTrue(AppHost.pump(10000, () -> clients.size() == 4));
		} finally {
			BoxManager.getInstance().cancelAll();
			silent.close();
			for (java.net.Socket c : clients) {
				c.close();
			}
		}
	}

	private static void restore(String key, String value) {
		// System.setProperty rejects a null value, so an unset property is cleared instead.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}
}
