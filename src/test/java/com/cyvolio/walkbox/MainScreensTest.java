package com.cyvolio.walkbox;

import static com.cyvolio.walkbox.LoginScreensTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.cyvolio.walkbox.protocol.FileManager;

import standin.AppHost;
import standin.Store;

/** The main screen after log in: tabs, menu, upload popup, badge, newbie guide, settings, network warning. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

	/**
	 * The shared store that setUp takes from AppHost.server(). It is also the lock held around
	 * every change or check of its contents.
	 */
	private Store mStore;
	/**
	 * The account made for this test. Its address carries System.nanoTime(), so accounts left in
	 * the shared store by earlier tests never clash with it.
	 */
	private Store.User mUser;
	/**
	 * Kept after logIn so the menu test can hand the main screen's result back to it and see it
	 * finish.
	 */
	private LoginActivity mLogin;
	private MainActivity mMain;
	/**
	 * The UserGuideFirstActivity intent that MainActivity started after login. The newbie test
	 * builds the guide from it, because Robolectric does not launch started intents by itself.
	 */
	private Intent mGuide;

	/**
	 * The stored password is Store.md5 applied twice to "pass123", while logIn types the plain
	 * text. Following the chef's folder puts content into the feed and makes 关注 read 1 on the info
	 * tab.
	 */
	@Before
	public void setUp() {
		mStore = AppHost.server().store;
		AppHost.provideService(RuntimeEnvironment.getApplication());
		synchronized (mStore) {
			mUser = mStore.addUser("main" + System.nanoTime() + "@example.com", Store.md5(Store.md5("pass123")), "主人");
			mStore.follow(mUser.id, mStore.folderByName(mStore.userByAccount("chef@example.com").id, "家常菜").key());
		}
	}

	/** Logs the fresh user in through the first screen and follows it to the main screen, which opens the guide. */
	private void logIn() {
		// loginScreen waits for the form, and signIn types the account and follows to the
		// MainActivity it starts. The started() check fails the test unless the next screen
		// MainActivity starts is the first guide screen.
		mLogin = OnStandIn.loginScreen().get();
		mMain = OnStandIn.signIn(mLogin, mUser.account, "pass123");
		mGuide = started(mMain, UserGuideFirstActivity.class);
	}

	/**
	 * Clicks the main TabWidget's child at index and returns whatever activity the TabHost now
	 * shows. Callers use 1 for the disk group, 2 for upload and 4 for More.
	 */
	private Activity tab(int index) {
		((TabWidget) mMain.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
		return mMain.getCurrentActivity();
	}

	/**
	 * Waits up to 30000 ms for a started intent. peek leaves the intent queued, while
	 * getNextStartedActivity removes it, so a later call sees the intent started after it.
	 */
	private Intent started(Activity from, Class<?> expected) {
		assertTrue(AppHost.pump(30000, () -> shadowOf(from).peekNextStartedActivity() != null));
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void tabsShowTheFeedMyInfoAndTheStorage() {
		// The unique name lets the feed check below match only this file, and the timestamp in
		// seconds makes it the newest file in the followed folder.
		String name = "fresh" + System.nanoTime() + ".jpg";
		synchronized (mStore) {
			Store.User chef = mStore.userByAccount("chef@example.com");
			mStore.addFile(mStore.folderByName(chef.id, "家常菜"), chef.id, name, 1000, "新菜", System.currentTimeMillis() / 1000);
		}
		logIn();
		// The home tab is an ActivityGroup, and its current child is the feed that lists files of
		// the followed folder.
		Activity home = mMain.getCurrentActivity();
		assertTrue(home instanceof HomePageActivity);
		Activity feed = ((ActivityGroup) home).getCurrentActivity();
		assertTrue(AppHost.pump(30000, () -> AppHost.screenText(feed).contains(name)));

		// Tab 1 is an ActivityGroup with its own TabWidget. Its tab 1 holds PersonInfoActivity.
		ActivityGroup disk = (ActivityGroup) tab(1);
		((TabWidget) disk.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		Activity info = disk.getCurrentActivity();
		assertTrue(info instanceof PersonInfoActivity);
		// Screen text joined by newlines: the nick, then each count before its label. Likes are 0,
		// following is 1 (the folder from setUp) and fans are 0.
		assertTrue(AppHost.pump(30000, () -> AppHost.screenText(info).contains("主人\n0\n喜欢\n1\n关注\n0\n粉丝")));
		// find returns the 关注 label. The loop climbs the parents to the first view that has a
		// click listener, which is the row that opens the following list.
		android.view.View follows = find(info.getWindow().getDecorView(), "关注");
		while (!follows.hasOnClickListeners()) {
			follows = (android.view.View) follows.getParent();
		}
		follows.performClick();
		started(info, UserFollowingFolderListActivity.class);

		Activity more = tab(4);
		assertTrue(more instanceof MoreNewActivity);
		// Waits for the total to load. Usage is 0B because this account has uploaded nothing, so
		// the space left equals the total.
		assertTrue(AppHost.pump(30000, () -> "10.00GB".equals(((TextView) more.findViewById(R.id.total_space)).getText().toString())));
		assertEquals("0B", ((TextView) more.findViewById(R.id.save_space_use)).getText().toString());
		assertEquals("10.00GB", ((TextView) more.findViewById(R.id.save_space_left)).getText().toString());
	}

	@Test
	public void newbieGuidePicksAThemeFollowsAndCompletes() {
		logIn();
		// Built by hand from the intent MainActivity started. Each later step uses AppHost.follow
		// to build the activity its predecessor started.
		UserGuideFirstActivity first = Robolectric.buildActivity(UserGuideFirstActivity.class, mGuide).setup().get();
		first.findViewById(R.id.guide_btn_start).performClick();
		UserGuideSecondActivity second = AppHost.follow(first, UserGuideSecondActivity.class);
		GridView grid = (GridView) second.findViewById(R.id.guide_bestfolder_gridview);
		// Waits until some grid cell shows 摄影. The loop then takes the first child holding it, and
		// that child index is passed as both position and id, which matches only while the grid
		// shows its items from position 0.
		assertTrue(AppHost.pump(30000, () -> find(grid, "摄影") != null));
		int photo = 0;
		while (find(grid.getChildAt(photo), "摄影") == null) {
			photo++;
		}
		grid.performItemClick(grid.getChildAt(photo), photo, photo);
		second.findViewById(R.id.guide_second_next_step).performClick();
		UserGuideThirdActivity third = AppHost.follow(second, UserGuideThirdActivity.class);
		ListView list = (ListView) third.findViewById(R.id.guide_third_list);
		// More than one child is needed because row 1 is the one picked. Its label is read
		// afterwards and used to find the folder in the store.
		assertTrue(AppHost.pump(30000, () -> list.getChildCount() > 1));
		list.getChildAt(1).findViewById(R.id.guide_third_itemlayout).performClick();
		String picked = ((TextView) list.getChildAt(1).findViewById(R.id.guide_third_itemtext)).getText().toString();
		third.findViewById(R.id.f_btn_guide_done).performClick();
		assertTrue(AppHost.pump(30000, third::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(third).getResultCode());
		synchronized (mStore) {
			assertTrue(mUser.newbieDone);
			// The newbie reward is added on top of the default total, and the chosen folder must
			// have theme "photo", like the 摄影 cell picked above.
			assertEquals(Store.DEFAULT_TOTAL + Store.NEWBIE_REWARD, mUser.total);
			assertTrue(mStore.folders.values().stream().anyMatch(f -> f.name.equals(picked) && f.theme.equals("photo")
					&& mStore.followsOf(mUser.id).contains(f.key())));
		}
		// The app keeps the first-login flag in a preferences file named by the user id.
		assertEquals(1, third.getSharedPreferences(mUser.id, 0).getInt("isfirstlogin", 0));
		// The guide's results are fed back by hand, down the chain: second gets RESULT_OK from
		// third, then first gets second's result code. Both must finish in turn.
		shadowOf(second).receiveResult(new Intent(second, UserGuideThirdActivity.class), Activity.RESULT_OK, null);
		shadowOf(first).receiveResult(new Intent(first, UserGuideSecondActivity.class), shadowOf(second).getResultCode(), null);
		assertTrue(second.isFinishing() && first.isFinishing());

		// A second MainActivity built from the same intent. The pump's condition never holds, so
		// startup work runs for the full 3000 ms, and no started intent afterwards means the guide
		// does not open again.
		MainActivity next = Robolectric.buildActivity(MainActivity.class, mMain.getIntent()).setup().get();
		AppHost.pump(3000, () -> false);
		assertEquals(null, shadowOf(next).getNextStartedActivity());
	}

	@Test
	public void menuShowsAboutOpensTransfersAndBackExits() {
		logIn();
		shadowOf(mMain).clickMenuItem(MainActivity.MENUITEM_ID_ABOUT);
		Dialog about = ShadowDialog.getLatestDialog();
		assertNotNull(find(about.getWindow().getDecorView(), "版本号：1.0.0"));
		about.dismiss();
		// Drops any intent still queued so that started() below looks at the one the transfer-list
		// item starts.
		shadowOf(mMain).getNextStartedActivity();
		shadowOf(mMain).clickMenuItem(MainActivity.MENUITEM_ID_TRANSFERLIST);
		started(mMain, TaskManagerActivity.class);

		// Back shows an exit dialog, and 确定 finishes the main screen. Its result code is then
		// handed to the login screen, which finishes too.
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		find(exit.getWindow().getDecorView(), "确定").performClick();
		assertTrue(mMain.isFinishing());
		shadowOf(mLogin).receiveResult(new Intent(mLogin, MainActivity.class), shadowOf(mMain).getResultCode(), null);
		assertTrue(mLogin.isFinishing());
	}

	/**
	 * Tapping tab 2 does not leave it selected: the host goes back to tab 0 and shows the upload
	 * popup, which is the newest popup the application shadow records.
	 */
	private PopupWindow upload() {
		tab(2);
		assertEquals(0, ((TabHost) mMain.findViewById(R.id.tabhost)).getCurrentTab());
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	@Test
	public void uploadTabTakesAPhotoOrPicksOne() throws Exception {
		logIn();
		find(upload().getContentView(), "拍照上传").performClick();
		// The camera result comes back with no data. The app still opens SaveActivity, with a path
		// ending in 14 digits and .jpg.
		Intent camera = shadowOf(mMain).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(mMain).receiveResult(camera, Activity.RESULT_OK, null);
		Intent save = started(mMain, SaveActivity.class);
		assertTrue(save.getStringExtra("filePath").matches(".*/\\d{14}\\.jpg"));

		// An empty file is made and indexed through MediaStore, which gives a content Uri. The
		// pick result carries that Uri, and the app must turn it back into the file's absolute
		// path and flag the save as an upload.
		File photo = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "holiday.jpg");
		assertTrue(photo.createNewFile());
		android.net.Uri indexed = MediaStore.scanFile(mMain.getContentResolver(), photo);
		find(upload().getContentView(), "从相册选择").performClick();
		Intent pick = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(mMain).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(indexed));
		save = started(mMain, SaveActivity.class);
		assertEquals(photo.getAbsolutePath(), save.getStringExtra("filePath"));
		assertTrue(save.getBooleanExtra("isUpload", false));
	}

	@Test
	public void badgeShowsTheUnreadMessageCount() {
		// One message addressed to the new account, set before login so that MainActivity's static
		// unread count reaches 1 and the More tab's badge shows it.
		synchronized (mStore) {
			Store.Message m = new Store.Message();
			m.toUserId = mUser.id;
			m.fromUserId = mStore.userByAccount("chef@example.com").id;
			mStore.messages.add(m);
		}
		logIn();
		assertTrue(AppHost.pump(30000, () -> MainActivity.mUserMessageCount == 1));
		Activity more = tab(4);
		assertEquals("1", ((TextView) more.findViewById(R.id.tab_msg_count)).getText().toString());
	}

	@Test
	public void settingsCountAndClearTheCacheAndLogOut() throws Exception {
		logIn();
		// Writes 2048 bytes under the app root's Cache directory so the cached size shown in
		// settings is above 0B.
		File cached = new File(FileManager.getInstance().getFeedBoxRootPath(), "Cache/seen.bin");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[2048]);
		Activity more = tab(4);
		more.findViewById(R.id.setting).performClick();
		SettingActivity settings = AppHost.follow(more, SettingActivity.class);
		assertEquals("1.0.0", ((TextView) settings.findViewById(R.id.setting_version_val)).getText().toString());
		TextView cache = (TextView) settings.findViewById(R.id.setting_show_cache_val);
		// The cache line reads used/limit with an 8.00GB limit. The check waits for the limit to
		// show and then requires a nonzero used part.
		assertTrue(AppHost.pump(30000, () -> cache.getText().toString().endsWith("/8.00GB")));
		assertFalse(cache.getText().toString().startsWith("0B/"));
		settings.findViewById(R.id.setting_clear_cache_img).performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
		assertTrue(AppHost.pump(30000, () -> cache.getText().toString().equals("0B/8.00GB")));

		// Confirming logout finishes both settings and the main screen. The check then waits until
		// the store holds no session for this user, and the saved user name in userinfo is
		// emptied.
		settings.findViewById(R.id.setting_logout_button).performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
		assertTrue(settings.isFinishing() && mMain.isFinishing());
		assertTrue(AppHost.pump(30000, () -> {
			synchronized (mStore) {
				return mStore.sessions.values().stream().noneMatch(s -> s.userId.equals(mUser.id));
			}
		}));
		assertEquals("", settings.getSharedPreferences("userinfo", 0).getString("用户名", null));
	}

	@Test
	public void mobileDataBringsTheWarningAndWifiClearsIt() {
		logIn();
		ConnectivityManager cm = (ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE);
		NotificationManager nm = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications already posted are counted first, so only the change this test causes is
		// checked.
		int before = shadowOf(nm).size();
		// Mobile connected and wifi disconnected, then the connectivity broadcast. After a 1000 ms
		// pump, exactly one new notification should carry the mobile-network warning.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		mMain.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.pump(1000, () -> false);
		assertEquals(before + 1, shadowOf(nm).size());
		assertEquals("当前网络模式为3G，建议您切换无线wifi模式！", shadowOf(nm).getAllNotifications().get(before).tickerText);

		// Wifi connected and broadcast again, which must remove the warning and bring the count
		// back to before.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		mMain.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.pump(1000, () -> false);
		assertEquals(before, shadowOf(nm).size());
	}
}
