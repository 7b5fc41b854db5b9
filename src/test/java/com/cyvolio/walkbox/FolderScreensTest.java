/*
 * Drives the folder screens end to end under Robolectric, against the server that AppHost.server()
 * holds. Each test first seeds users, folders, files and comments straight into that server's
 * Store, then logs in through the real login flow and taps through MainActivity,
 * MyFolderListActivity, FolderActivity and the screens they start. Outcomes are checked two ways:
 * on screen, through visible text and toasts, and in the Store's fields, which the server changes
 * as the app calls it. Most checks wait through AppHost.pump with a condition, because the screens
 * update only after server replies arrive.
 */
package com.cyvolio.walkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.cyvolio.walkbox.utils.ListPopupUitl;
import com.cyvolio.walkbox.utils.XLDialog;
import com.cyvolio.walkbox.view.MoreItemView;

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
		// The tests write fixtures straight into this Store, so what the app reads back from the
		// server is exactly what each test seeded.
		mStore = AppHost.server().store;
		// Runs before every test, ahead of any screen the test builds.
		AppHost.provideService(mApp);
	}

	/** A new account with no folders that has done the newbie guide. */
	private Store.User newUser(String account) {
		return newUser(mStore, account);
	}

	static Store.User newUser(Store store, String account) {
		// System.nanoTime() is appended to the account so repeated calls with the same name stay
		// distinct, while the plain name is kept as the display name the screens show, e.g.
		// "painter" in folderFollowersAndOwnerHomePage. The stored password is md5 applied twice
		// to "pw123456", the plain value that login is later given.
		Store.User u = store.addUser(account + System.nanoTime() + "@example.com", Store.md5(Store.md5("pw123456")), account);
		// Marks the guide as done, so a login with this user goes through without the newbie
		// guide.
		u.newbieDone = true;
		return u;
	}

	/** Logs in through LoginActivity and returns the MainActivity that it opens. */
	static MainActivity login(String account, String password) {
		return OnStandIn.signIn(account, password);
	}

	/** The "my folders" list inside the "my disk" tab, as a person taps to it. */
	static MyFolderListActivity myFolders(MainActivity main) {
		// Picks tab 1 of MainActivity and then tab 0 of that screen. The class arguments name the
		// screen each tab index is expected to hold.
		return OnStandIn.tab(OnStandIn.tab(main, 1, MyNetDiskActivity.class), 0, MyFolderListActivity.class);
	}

	/** The activity pauses and resumes, as when the screen it started closes. */
	static void comeBack(Activity a) {
		// Robolectric activities keep their Instrumentation in the private mInstrumentation field.
		// Calling pause and then resume through it runs the activity's own onPause and onResume,
		// which is how myDiskEmptyStateCreatesAFolder gets the list to reload.
		Instrumentation in = ReflectionHelpers.getField(a, "mInstrumentation");
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
	}

	/** The visible TextView showing exactly this text, or null. */
	static TextView find(View v, String text) {
		// A hidden view and everything under it are skipped, so a text that exists but is not
		// shown counts as absent.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Matches the whole text, not a prefix, so "留言2" would not match "留言21".
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		// Depth-first search in child order: when the same text appears more than once, the first
		// match wins.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Taps the text as a person would: its nearest clickable view, or its row in a list. */
	static void tap(Activity a, final String text) {
		final View root = a.getWindow().getDecorView();
		// On timeout, the failure message carries the whole screen's text so the test shows what
		// was visible instead.
		assertTrue("no " + text + " on\n" + AppHost.screenText(a), AppHost.pump(30000, () -> find(root, text) != null));
		View v = find(root, text);
		// Climbs from the TextView to the first ancestor that has a click listener, or stops at
		// the direct child of an AdapterView, which is the list row. The text must sit under one
		// of the two.
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			// List rows have no click listener of their own, so the tap goes through the
			// AdapterView with the row's position and id, the way a real item tap reaches
			// onItemClick.
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		}
	}

	/** Opens a folder as FileViewerActivity and the news feed do: fetched first, then started. */
	static FolderActivity openFolder(Activity from, Store.Folder f) {
		FolderActivity.startFolderActivity(from, f.nodeId, f.ownerId, f.path());
		// startFolderActivity fetches the folder before starting the screen, so the start comes
		// later. peek leaves the Intent queued so that AppHost.follow can pick it up.
		assertTrue(AppHost.pump(30000, () -> shadowOf(from).peekNextStartedActivity() != null));
		return AppHost.follow(from, FolderActivity.class);
	}

	@Test
	public void folderListsFilesAndGoesDownAndUp() {
		Store.User me = newUser("walker");
		// One file sits at the folder's root. The second is put in the subfolder "/夜/" through its
		// dir field, and f.dirs registers that subfolder under its own node id.
		Store.Folder f = mStore.addFolder(me, "travel", "山路", "", 1000);
		mStore.addFile(f, me.id, "peak.jpg", 1200, "", 1001);
		f.dirs.put("/夜/", mStore.nodeId());
		mStore.addFile(f, me.id, "moon.jpg", 900, "", 1002).dir = "/夜/";
		MainActivity main = login(me.account, "pw123456");
		MyFolderListActivity list = myFolders(main);
		tap(list, "山路");
		final FolderActivity folder = AppHost.follow(list, FolderActivity.class);
		// Tapping a file starts FileViewerActivity instead of navigating within the folder.
		tap(folder, "peak.jpg");
		assertEquals(FileViewerActivity.class.getName(), shadowOf(folder).getNextStartedActivity().getComponent().getClassName());
		// Opening the subfolder replaces the listing: the subfolder's file shows and the root's
		// file does not.
		tap(folder, "夜");
		assertTrue(AppHost.pump(30000, () -> AppHost.screenText(folder).contains("moon.jpg")));
		assertTrue(!AppHost.screenText(folder).contains("peak.jpg"));
		// Inside a subfolder, the back button climbs one level. Only at the root does it finish
		// the activity.
		folder.findViewById(R.id.fo_btnback).performClick();
		assertTrue(AppHost.pump(30000, () -> AppHost.screenText(folder).contains("peak.jpg")));
		folder.findViewById(R.id.fo_btnback).performClick();
		assertTrue(folder.isFinishing());
	}

	@Test
	public void followAndUnfollowAnotherUsersFolder() {
		Store.User owner = newUser("owner");
		final Store.Folder f = mStore.addFolder(owner, "photo", "晨光", "", 1000);
		final Store.User me = newUser("fan");
		MainActivity main = login(me.account, "pw123456");
		// Another user's folder is opened directly, as from a feed. The same follow button then
		// toggles the follow off.
		FolderActivity folder = openFolder(main, f);
		folder.findViewById(R.id.fui_btnfollow).performClick();
		assertTrue(AppHost.pump(30000, () -> "关注成功".equals(ShadowToast.getTextOfLatestToast())));
		// The follow is recorded in the Store under the folder's key, and the screen sets result
		// code 102 for whoever started it.
		assertTrue(mStore.followsOf(me.id).contains(f.key()));
		assertEquals(102, shadowOf(folder).getResultCode());
		folder.findViewById(R.id.fui_btnfollow).performClick();
		assertTrue(AppHost.pump(30000, () -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(!mStore.followsOf(me.id).contains(f.key()));
	}

	static boolean finishes(Activity a) {
		// Both helpers wait on the condition instead of checking once, because finishing and
		// toasts come after server replies.
		return AppHost.pump(30000, () -> a.isFinishing());
	}

	static boolean toasted(String text) {
		// Compares only the latest toast, so an earlier toast with this text no longer counts once
		// another toast has shown.
		return AppHost.pump(30000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void folderAccessRules() {
		Store.User owner = newUser("keeper");
		// Four folders differ only in viewStatus. The test shows how each value is handled: 2 is
		// refused outright, 3 makes an application wait for the owner, 5 admits an applicant at
		// once, and 4 asks the stored question.
		Store.Folder closed = mStore.addFolder(owner, "photo", "私藏", "", 1000);
		closed.viewStatus = 2;
		Store.Folder manual = mStore.addFolder(owner, "photo", "申请", "", 1000);
		manual.viewStatus = 3;
		Store.Folder auto = mStore.addFolder(owner, "photo", "自动", "", 1000);
		auto.viewStatus = 5;
		Store.Folder quiz = mStore.addFolder(owner, "photo", "问答", "", 1000);
		quiz.viewStatus = 4;
		quiz.question = "猫叫什么";
		quiz.answer = "咪咪";
		mStore.addFile(quiz, owner.id, "cat.jpg", 500, "", 1001);
		Store.User me = newUser("guest");
		MainActivity main = login(me.account, "pw123456");

		// A private folder is refused before it opens.
		FolderActivity.startFolderActivity(main, closed.nodeId, closed.ownerId, closed.path());
		assertTrue(toasted("无权访问"));
		// No screen was started, so the refusal happens during the fetch before the folder opens.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		// Apply: the owner decides; until then the folder says the application is in.
		FolderActivity folder = openFolder(main, manual);
		OnStandIn.clickDialogButton("申请访问");
		// Both conditions must hold: the Store has the guest as an applicant, and the app's dialog
		// reports that the application was submitted.
		assertTrue(AppHost.pump(30000, () -> manual.applicants.contains(me.id)
				&& find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "已提交申请") != null));
		ShadowDialog.getLatestDialog().dismiss();
		// Dismissing that dialog also closes the folder screen. On the next visit the owner still
		// has not decided, so the prompt returns and choosing 关闭 closes the screen as well.
		assertTrue(finishes(folder));
		folder = openFolder(main, manual);
		OnStandIn.clickDialogButton("关闭");
		assertTrue(finishes(folder));

		// Apply where the folder lets in at once.
		folder = openFolder(main, auto);
		OnStandIn.clickDialogButton("申请访问");
		assertTrue(toasted("申请通过"));
		// Here the server adds the guest to the folder's members at once, with the value 21.
		assertEquals(Integer.valueOf(21), auto.members.get(me.id));
		assertTrue(!folder.isFinishing());

		// Question: a wrong answer is refused, the right one opens the folder.
		final FolderActivity asked = openFolder(main, quiz);
		assertTrue(AppHost.pump(30000, () -> ShadowDialog.getLatestDialog().isShowing()
				&& find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "问题：猫叫什么") != null));
		// The question prompt is the app's XLDialog, and its mEditText takes the answer.
		XLDialog dlg = (XLDialog) ShadowDialog.getLatestDialog();
		dlg.mEditText.setText("汪汪");
		OnStandIn.clickDialogButton("回答问题");
		// A wrong answer leaves the same dialog up, so the same dialog is reused for the second
		// try.
		assertTrue(toasted("答案错误, 请重新输入"));
		dlg.mEditText.setText("咪咪");
		OnStandIn.clickDialogButton("回答问题");
		assertTrue(toasted("回答正确"));
		assertTrue(AppHost.pump(30000, () -> AppHost.screenText(asked).contains("cat.jpg")));
	}

	private Store.Comment comment(String key, Store.User by, String text, long time) {
		Store.Comment c = new Store.Comment();
		// Ids follow the size of the Store's list, so comments added here are numbered 1, 2, 3 and
		// so on, in the order they are added.
		c.id = Integer.toString(mStore.comments.size() + 1);
		c.nodeKey = key;
		c.userId = by.id;
		c.content = text;
		c.time = time;
		mStore.comments.add(c);
		return c;
	}

	@Test
	public void messageBoardPagesPostsAndReplies() {
		Store.User owner = newUser("host");
		Store.Folder f = mStore.addFolder(owner, "food", "饭桌", "", 1000);
		for (int i = 1; i <= 21; i++) {
			// Times run from 1001 to 1021, which makes "留言21" the newest message. It is expected
			// on the first page.
			comment(f.key(), owner, "留言" + i, 1000 + i);
		}
		Store.User me = newUser("visitor");
		MainActivity main = login(me.account, "pw123456");
		FolderActivity folder = openFolder(main, f);
		folder.findViewById(R.id.fo_btncomment).performClick();
		final CommentActivity board = AppHost.follow(folder, CommentActivity.class);
		assertTrue(AppHost.pump(30000, () -> AppHost.screenText(board).contains("留言21")));
		assertEquals("留言板", ((TextView) board.findViewById(R.id.title)).getText().toString());
		// Dragging up to the end of the list loads the next page.
		final ListView rows = (ListView) board.findViewById(R.id.comment_listview);
		final int firstPage = rows.getAdapter().getCount();
		// mMoreItemView is the list's load-more footer. Calling load on it does what reaching the
		// end of the list does.
		MoreItemView more = ReflectionHelpers.getField(rows, "mMoreItemView");
		more.load();
		assertTrue(AppHost.pump(30000, () -> rows.getAdapter().getCount() == firstPage + 1));

		EditText input = (EditText) board.findViewById(R.id.comment_input);
		// An empty input is refused synchronously, so the toast is checked right away rather than
		// pumped.
		board.findViewById(R.id.comment_send).performClick();
		assertEquals("请输入评论内容！", ShadowToast.getTextOfLatestToast());
		input.setText("路过");
		board.findViewById(R.id.comment_send).performClick();
		assertTrue(toasted("评论成功！"));
		// The newest comment is the last element of the Store's list.
		Store.Comment mine = mStore.comments.get(mStore.comments.size() - 1);
		assertEquals("路过", mine.content);
		assertEquals(f.key(), mine.nodeKey);

		// Reply to the owner's latest message.
		View row = (View) find(board.getWindow().getDecorView(), "留言21").getParent();
		while (row.findViewById(R.id.commentitem_replyto) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.commentitem_replyto).performClick();
		// Reply fills the input with "回复", the owner's display name and a full-width colon. The
		// typed words go after it, and the server records the owner's id as replyTo.
		assertEquals("回复host：", input.getText().toString());
		input.append("同意");
		board.findViewById(R.id.comment_send).performClick();
		assertTrue(AppHost.pump(30000, () -> AppHost.screenText(board).contains("回复host：同意")));
		assertEquals(owner.id, mStore.comments.get(mStore.comments.size() - 1).replyTo);
	}

	@Test
	public void folderFollowersAndOwnerHomePage() {
		Store.User owner = newUser("painter");
		Store.Folder f = mStore.addFolder(owner, "photo", "画室", "", 1000);
		Store.User fan = newUser("admirer");
		// The follow is made directly in the Store, so "admirer" shows in the follower list
		// without any taps.
		mStore.follow(fan.id, f.key());
		Store.User me = newUser("passer");
		MainActivity main = login(me.account, "pw123456");
		final FolderActivity folder = openFolder(main, f);
		// The owner's name appears only after the folder info loads, so the test waits for it
		// before clicking.
		assertTrue(AppHost.pump(30000, () -> "painter".equals(((TextView) folder.findViewById(R.id.fui_username)).getText().toString())));
		folder.findViewById(R.id.fui_username).performClick();
		Intent home = shadowOf(folder).getNextStartedActivity();
		assertEquals(UserHomePageActivity.class.getName(), home.getComponent().getClassName());

		folder.findViewById(R.id.fo_btnfollower).performClick();
		FolderFollowerActivity followers = AppHost.follow(folder, FolderFollowerActivity.class);
		tap(followers, "admirer");
		home = shadowOf(followers).getNextStartedActivity();
		assertEquals(UserHomePageActivity.class.getName(), home.getComponent().getClassName());
		// Checking the Bundle's toString finds the fan's id in the extras without depending on the
		// extra's key.
		assertTrue(home.getExtras().toString().contains(fan.id));
	}

	/** Hands the finished screen's result back to the screen that started it. */
	static void returnResult(Activity from, Activity to) {
		// Delivers the result by hand: the finished screen's result code and intent reach the
		// starting screen's onActivityResult, with the finished screen's own Intent used as the
		// request.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	@Test
	public void editAndDeleteAFolder() {
		Store.User me = newUser("editor");
		final Store.Folder f = mStore.addFolder(me, "photo", "旧名", "旧的描述", 1000);
		MainActivity main = login(me.account, "pw123456");
		MyFolderListActivity list = myFolders(main);
		tap(list, "旧名");
		final FolderActivity folder = AppHost.follow(list, FolderActivity.class);
		// The edit button appears after the folder info loads, so the test waits until it is
		// shown.
		assertTrue(AppHost.pump(30000, () -> folder.findViewById(R.id.fui_btneditfolder).isShown()));
		folder.findViewById(R.id.fui_btneditfolder).performClick();
		final NewFolderActivity edit = AppHost.follow(folder, NewFolderActivity.class);
		final EditText desc = (EditText) edit.findViewById(R.id.newfolder_describe);
		assertTrue(AppHost.pump(30000, () -> "旧的描述".equals(desc.getText().toString())));
		final TextView category = (TextView) edit.findViewById(R.id.newfolder_category_text);
		// The category label must read the display name that the Store gives the folder's "photo"
		// theme.
		assertTrue(AppHost.pump(30000, () -> mStore.themes.get("photo").name.equals(category.getText().toString())));
		((EditText) edit.findViewById(R.id.newfolder_foldername)).setText("新名");
		desc.setText("新的描述");
		// Turning on the question option makes a question mandatory, so OK without one is refused
		// at once.
		edit.findViewById(R.id.newfolder_setquestion_icon).performClick();
		edit.findViewById(R.id.newfolder_btnok).performClick();
		assertEquals("请设置问题！", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.newfolder_setquestion)).setText("几点");
		((EditText) edit.findViewById(R.id.newfolder_setanswer)).setText("八点");
		edit.findViewById(R.id.newfolder_btnok).performClick();
		assertTrue(finishes(edit));
		assertEquals("编辑主题成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("新名", f.name);
		assertEquals("新的描述", f.desc);
		// Saving with a question and answer stores viewStatus 4, the same value the quiz folder
		// uses in folderAccessRules.
		assertEquals(4, f.viewStatus);
		assertEquals("八点", f.answer);
		// Once the result is delivered, the folder screen shows the new title and passes 100 up as
		// its own result.
		returnResult(edit, folder);
		assertTrue(AppHost.pump(30000, () -> "新名".equals(((TextView) folder.findViewById(R.id.fo_title_text)).getText().toString())));
		assertEquals(100, shadowOf(folder).getResultCode());

		folder.findViewById(R.id.fui_btneditfolder).performClick();
		NewFolderActivity again = AppHost.follow(folder, NewFolderActivity.class);
		again.findViewById(R.id.newfolder_removefolder_btn).performClick();
		// Delete asks for confirmation in a dialog first, and the folder is removed only after
		// "确定" is pressed.
		OnStandIn.clickDialogButton("确定");
		assertTrue(finishes(again));
		assertEquals("删除主题成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, mStore.folder(me.id, f.nodeId));
		returnResult(again, folder);
		// Receiving the delete result closes the folder screen, which then reports 101.
		assertTrue(folder.isFinishing());
		assertEquals(101, shadowOf(folder).getResultCode());
	}

	@Test
	public void myDiskEmptyStateCreatesAFolder() {
		Store.User me = newUser("fresh");
		MainActivity main = login(me.account, "pw123456");
		final MyFolderListActivity list = myFolders(main);
		// With no folders, the list shows the empty-state image. The image gets its click listener
		// only after the empty result has loaded.
		assertTrue(AppHost.pump(30000, () -> list.findViewById(R.id.evi_img).hasOnClickListeners()));
		list.findViewById(R.id.evi_img).performClick();
		final NewFolderActivity nf = AppHost.follow(list, NewFolderActivity.class);
		// The name keeps at most 60 characters.
		EditText name = (EditText) nf.findViewById(R.id.newfolder_foldername);
		// Sixty digits fill the field, then one more character is inserted at the end. The field
		// rejects it, so the length stays 60 and a toast is shown.
		name.setText("0123456789012345678901234567890123456789012345678901234567890".substring(0, 60));
		name.setSelection(60);
		name.getText().insert(60, "x");
		assertEquals(60, name.length());
		assertEquals("超过最多字符限制！", ShadowToast.getTextOfLatestToast());
		name.setText("周末");
		((EditText) nf.findViewById(R.id.newfolder_describe)).setText("两天的事");
		// The category popup exists only after the categories load. Item 1 of its list turns out
		// to be the "food" theme, which is checked below.
		assertTrue(AppHost.pump(30000, () -> ListPopupUitl.getInstance().popupWindow != null));
		nf.findViewById(R.id.sub_select_rl).performClick();
		ListView categories = (ListView) ListPopupUitl.getInstance().popupWindow.getContentView()
				.findViewById(R.id.newfolder_popupwindow_list);
		shadowOf(categories).performItemClick(1);
		// The private switch yields viewStatus 2, the value that folderAccessRules shows is
		// refused to guests.
		nf.findViewById(R.id.newfolder_private_icon).performClick();
		nf.findViewById(R.id.newfolder_btnok).performClick();
		assertTrue(AppHost.pump(30000, () -> nf.isFinishing()));
		assertEquals("新建主题成功！", ShadowToast.getTextOfLatestToast());
		Store.Folder made = mStore.folderByName(me.id, "周末");
		assertEquals("两天的事", made.desc);
		assertEquals("food", made.theme);
		assertEquals(2, made.viewStatus);
		// Back on the list, it reloads and shows the new folder.
		comeBack(list);
		// mList holds the list's data. Exactly one entry means the reload picked up the new folder
		// once, with no duplicate.
		assertTrue(AppHost.pump(30000, () -> list.mlistview.mList.size() == 1));
		assertTrue(AppHost.screenText(list).contains("周末"));
	}
}
