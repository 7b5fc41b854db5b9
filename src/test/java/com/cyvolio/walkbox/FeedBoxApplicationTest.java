package com.cyvolio.walkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.user.UserInfo;

import standin.AppHost;
import standin.Store;

/** The app's start (FeedBoxApplication): crash reports (CrashHandler) kept on a crash are sent as feedback once a user is known. */
@RunWith(RobolectricTestRunner.class)
public class FeedBoxApplicationTest {

	/** The kept report that holds TEXT, or null. */
	private static File report(Application app, String text) throws Exception {
		for (File f : app.getFilesDir().listFiles()) {
			if (f.getName().startsWith("crash-") && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(text)) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void aReportKeptWhileLoggedOutIsSentAtAStartWithAUser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Store store = OnStandIn.store();
		Store.User u;
		synchronized (store) {
			u = store.addUser("crash@example.com", Store.md5(Store.md5("crash123")), "崩溃者");
		}
		FeedBox.clearUserInfo();
		String text = "boom " + System.nanoTime();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException(text);
		});
		worker.start();
		worker.join();
		File kept = report(app, text);
		assertNotNull(kept);

		// a start without a user, then one whose session the server no longer knows: the report stays
		app.onCreate();
		AppHost.pump(3000, () -> false);
		assertTrue(kept.exists());
		UserInfo stale = new UserInfo();
		stale.mUserID = u.id;
		stale.mSessionID = "gone";
		FeedBox.setUserInfo(stale);
		app.onCreate();
		AppHost.pump(3000, () -> false);
		assertTrue(kept.exists());

		OnStandIn.login("crash@example.com", "crash123");
		app.onCreate();
		assertTrue(AppHost.pump(30000, () -> !kept.exists()));
		synchronized (store) {
			String[] sent = store.feedback.get(store.feedback.size() - 1);
			assertEquals(u.id, sent[0]);
			assertEquals(kept.getName(), sent[2]);
			assertTrue(sent[3].contains(text));
		}
	}
}
