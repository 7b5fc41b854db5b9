package com.cyvolio.walkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.cyvolio.walkbox.utils.ListPopupUitl;

import standin.AppHost;
import standin.Store;

/** Folder ("theme") screens from the start, on the stand-in server: my folders, a folder, new/edit/delete. */
@RunWith(RobolectricTestRunner.class)
public class FolderScreensTest {
	private Application mApp;
	private Store mStore;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mStore = AppHost.server().store;
		AppHost.provideService(mApp);
	}

	/** A new account with no folders, as if registered. */
	private Store.User newUser(String account) {
		return mStore.addUser(account + System.nanoTime() + "@example.com", Store.md5(Store.md5("pw123456")), account);
	}

	/** Logs in through LoginActivity and returns the MainActivity that it opens. */
	static MainActivity login(String account, String password) {
		Application app = RuntimeEnvironment.getApplication();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
		assertTrue(AppHost.pump(10000, () -> login.findViewById(R.id.login_btnlogin) != null));
		((EditText) login.findViewById(R.id.EUserName)).setText(account);
		((EditText) login.findViewById(R.id.EPassword)).setText(password);
		login.findViewById(R.id.login_btnlogin).performClick();
		assertTrue(AppHost.pump(15000, () -> shadowOf(login).peekNextStartedActivity() != null));
		return AppHost.follow(login, MainActivity.class);
	}

	/** The "my folders" list inside the "my disk" tab, built from the intents the tabs build. */
	static MyFolderListActivity myFolders(MainActivity main) {
		Intent disk = new Intent().putExtras(main.getIntent().getExtras()).setClass(main, MyNetDiskActivity.class);
		MyNetDiskActivity host = AppHost.embed(main, disk, MyNetDiskActivity.class);
		Intent list = new Intent().putExtras(host.getIntent().getExtras()).setClass(host, MyFolderListActivity.class);
		return AppHost.embed(host, list, MyFolderListActivity.class);
	}

	/** The activity pauses and resumes, as when the screen it started closes. */
	static void comeBack(Activity a) {
		Instrumentation in = ReflectionHelpers.getField(a, "mInstrumentation");
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
	}

	@Test
	public void myDiskEmptyStateCreatesAFolder() {
		Store.User me = newUser("fresh");
		MainActivity main = login(me.account, "pw123456");
		final MyFolderListActivity list = myFolders(main);
		assertTrue(AppHost.pump(10000, () -> list.findViewById(R.id.evi_img).hasOnClickListeners()));
		list.findViewById(R.id.evi_img).performClick();
		final NewFolderActivity nf = AppHost.follow(list, NewFolderActivity.class);
		// The name keeps at most 60 characters.
		EditText name = (EditText) nf.findViewById(R.id.newfolder_foldername);
		name.setText("0123456789012345678901234567890123456789012345678901234567890".substring(0, 60));
		name.setSelection(60);
		name.getText().insert(60, "x");
		assertEquals(60, name.length());
		assertEquals("超过最多字符限制！", ShadowToast.getTextOfLatestToast());
		name.setText("周末");
		((EditText) nf.findViewById(R.id.newfolder_describe)).setText("两天的事");
		assertTrue(AppHost.pump(10000, () -> ListPopupUitl.getInstance().popupWindow != null));
		nf.findViewById(R.id.sub_select_rl).performClick();
		ListView categories = (ListView) ListPopupUitl.getInstance().popupWindow.getContentView()
				.findViewById(R.id.newfolder_popupwindow_list);
		shadowOf(categories).performItemClick(1);
		nf.findViewById(R.id.newfolder_private_icon).performClick();
		nf.findViewById(R.id.newfolder_btnok).performClick();
		assertTrue(AppHost.pump(10000, () -> nf.isFinishing()));
		assertEquals("新建主题成功！", ShadowToast.getTextOfLatestToast());
		Store.Folder made = mStore.folderByName(me.id, "周末");
		assertEquals("两天的事", made.desc);
		assertEquals("food", made.theme);
		assertEquals(2, made.viewStatus);
		// Back on the list, it reloads and shows the new folder.
		comeBack(list);
		assertTrue(AppHost.pump(10000, () -> list.mlistview.mList.size() == 1));
		assertTrue(AppHost.screenText(list).contains("周末"));
	}
}
