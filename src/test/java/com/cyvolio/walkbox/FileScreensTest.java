/*
 * Exercises the file screens end to end under Robolectric. Each test creates users, folders and
 * files directly in AppHost.server().store, logs in, and reaches the screen by taps as a user
 * would. It then checks both the screen and the Store. Navigation helpers come from
 * FolderScreensTest (login, openFolder, tap, finishes, returnResult, toasted); tapPopup, openFile,
 * pickLocalFile and upload add the steps these screens need. setUp runs before each test and keeps
 * a FeedBoxService from AppHost.provideService, which upload binds to in order to read the task it
 * created. Later results are polled through AppHost.pump with a condition.
 */
package com.cyvolio.walkbox;

import static com.cyvolio.walkbox.FolderScreensTest.finishes;
import static com.cyvolio.walkbox.FolderScreensTest.find;
import static com.cyvolio.walkbox.FolderScreensTest.login;
import static com.cyvolio.walkbox.FolderScreensTest.openFolder;
import static com.cyvolio.walkbox.FolderScreensTest.returnResult;
import static com.cyvolio.walkbox.FolderScreensTest.tap;
import static com.cyvolio.walkbox.FolderScreensTest.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.service.FeedBoxService;
import com.cyvolio.walkbox.service.IFeedBoxService;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.XLDialog;

import standin.AppHost;
import standin.Store;

/** File screens from the start, on the stand-in server: the file viewer, edit, save, e-mail. */
@RunWith(RobolectricTestRunner.class)
public class FileScreensTest {
	private Application mApp;
	private Store mStore;

	/**
	 * Service instance from setUp; upload binds to it to read the upload task made by the save
	 * screen.
	 */
	private FeedBoxService mService;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mStore = AppHost.server().store;
		mService = AppHost.provideService(mApp);
	}

	private Store.Comment comment(Store.FileNode n, Store.User by, String text) {
		Store.Comment c = new Store.Comment();
		// Ids follow the list size plus one: with 2 comments already stored, the next one gets
		// "3".
		c.id = Integer.toString(mStore.comments.size() + 1);
		c.nodeKey = n.key();
		c.userId = by.id;
		c.content = text;
		mStore.comments.add(c);
		return c;
	}

	/** Taps an entry of the popup menu shown last. */
	private void tapPopup(String text) {
		// The latest popup window recorded by the application shadow; it must exist and still be
		// showing.
		PopupWindow p = shadowOf(mApp).getLatestPopupWindow();
		assertTrue(p != null && p.isShowing());
		View v = find(p.getContentView(), text);
		// The matched view is often a text inside a clickable row, so the loop climbs parents
		// until it reaches one with a click listener.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens a file from its folder's list, as a person does. */
	private FileViewerActivity openFile(Activity from, Store.Folder f, String name) {
		FolderActivity folder = openFolder(from, f);
		tap(folder, name);
		final FileViewerActivity viewer = AppHost.follow(folder, FileViewerActivity.class);
		// Waits until the viewer shows the file's name, so callers always get a viewer that has
		// loaded.
		assertTrue(AppHost.pump(30000, () -> name.equals(text(viewer, R.id.fv_filename))));
		return viewer;
	}

	@Test
	public void fileDetailsLikeAndUnlike() {
		Store.User owner = FolderScreensTest.newUser(mStore, "cook");
		Store.Folder f = mStore.addFolder(owner, "food", "汤", "", 1000);
		Store.FileNode soup = mStore.addFile(f, owner.id, "soup.jpg", 2048, "一碗汤", 1001);
		// Three comments in order. The viewer is expected to show only the later two, which is why
		// 第一 must be absent.
		comment(soup, owner, "第一");
		comment(soup, owner, "第二");
		comment(soup, owner, "第三");
		Store.User me = FolderScreensTest.newUser(mStore, "taster");
		final FileViewerActivity viewer = openFile(login(me.account, "pw123456"), f, "soup.jpg");
		String screen = AppHost.screenText(viewer);
		assertTrue(screen, screen.contains("一碗汤") && screen.contains("汤") && screen.contains("第三") && screen.contains("第二"));
		assertTrue(screen, !screen.contains("第一"));
		viewer.findViewById(R.id.fv_btnlike).performClick();
		// The first tap likes the file and the count reads 1次. The second tap below unlikes it
		// back to 0次, and the Store count drops to 0.
		assertTrue(AppHost.pump(30000, () -> "1次".equals(text(viewer, R.id.fv_likecount))));
		// likes is keyed by user id and holds the file keys that user liked.
		assertTrue(mStore.likes.get(me.id).contains(soup.key()));
		viewer.findViewById(R.id.fv_btnlike).performClick();
		assertTrue(AppHost.pump(30000, () -> "0次".equals(text(viewer, R.id.fv_likecount))));
		assertEquals(0, mStore.likeCount(soup.key()));
	}

	@Test
	public void ownerRenamesEditsAndDeletesAFile() {
		Store.User me = FolderScreensTest.newUser(mStore, "owner");
		Store.Folder f = mStore.addFolder(me, "photo", "相册", "", 1000);
		Store.FileNode n = mStore.addFile(f, me.id, "old.jpg", 100, "旧", 1001);
		// A second file, so that the first rename attempt collides with its name.
		mStore.addFile(f, me.id, "taken.jpg", 100, "", 1002);
		MainActivity main = login(me.account, "pw123456");
		FolderActivity folder = openFolder(main, f);
		tap(folder, "old.jpg");
		final FileViewerActivity viewer = AppHost.follow(folder, FileViewerActivity.class);
		assertTrue(AppHost.pump(30000, () -> "old.jpg".equals(text(viewer, R.id.fv_filename))));
		viewer.findViewById(R.id.fv_btnlike).performClick();
		// Liking one's own file is refused with this toast.
		assertEquals("不能喜欢自己的文件", ShadowToast.getTextOfLatestToast());

		viewer.findViewById(R.id.fv_more_img).performClick();
		tapPopup("编辑");
		FileEditActivity edit = AppHost.follow(viewer, FileEditActivity.class);
		EditText name = (EditText) edit.findViewById(R.id.fileedit_name);
		// The editor shows the name without its extension, and the extension is kept on save:
		// "new" becomes new.jpg.
		assertEquals("old", name.getText().toString());
		name.setText("taken");
		edit.findViewById(R.id.fileedit_btnok).performClick();
		// Renaming to "taken" collides with taken.jpg, which stays in the same folder.
		assertTrue(toasted("文件名已存在，请重新修改！"));
		name.setText("new");
		((EditText) edit.findViewById(R.id.fileedit_desc)).setText("新");
		edit.findViewById(R.id.fileedit_btnok).performClick();
		assertTrue(finishes(edit));
		assertEquals("修改文件信息成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("new.jpg", n.name);
		assertEquals("新", n.desc);
		// Passes the edit screen's result back to the viewer, which must then show the new name.
		returnResult(edit, viewer);
		assertTrue(AppHost.pump(30000, () -> "new.jpg".equals(text(viewer, R.id.fv_filename))));

		viewer.findViewById(R.id.fv_more_img).performClick();
		tapPopup("删除");
		// The delete asks for confirmation in a dialog before the file goes.
		OnStandIn.clickDialogButton("确定");
		assertTrue(finishes(viewer));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// The deleted file is gone from the Store's files map under its key.
		assertEquals(null, mStore.files.get(n.key()));
		returnResult(viewer, folder);
		assertTrue(AppHost.pump(30000, () -> !AppHost.screenText(folder).contains("old.jpg")));
		assertTrue(AppHost.screenText(folder).contains("taken.jpg"));

		// A stored name longer than the editor's 60 characters opens whole.
		String longName = "trip-" + "0123456789".repeat(6);
		mStore.addFile(f, me.id, longName + ".jpg", 100, "", 1003);
		FileViewerActivity again = openFile(main, f, longName + ".jpg");
		again.findViewById(R.id.fv_more_img).performClick();
		tapPopup("编辑");
		FileEditActivity longEdit = AppHost.follow(again, FileEditActivity.class);
		// All 65 characters must be in the editor, not cut to 60.
		assertEquals(longName, ((EditText) longEdit.findViewById(R.id.fileedit_name)).getText().toString());
	}

	@Test
	public void saveAnotherUsersFileIntoANewDirectory() {
		Store.User owner = FolderScreensTest.newUser(mStore, "lender");
		Store.Folder theirs = mStore.addFolder(owner, "photo", "风景", "", 1000);
		Store.FileNode big = mStore.addFile(theirs, owner.id, "hill.jpg", 3000, "", 1001);
		Store.User me = FolderScreensTest.newUser(mStore, "keeper");
		Store.Folder mine = mStore.addFolder(me, "photo", "收藏", "", 1000);
		MainActivity main = login(me.account, "pw123456");
		FileViewerActivity viewer = openFile(main, theirs, "hill.jpg");
		viewer.findViewById(R.id.fv_btnsave).performClick();
		final SaveActivity save = AppHost.follow(viewer, SaveActivity.class);
		// No target chosen yet: the folder picker opens at once.
		final CloudExplorerActivity explorer = AppHost.follow(save, CloudExplorerActivity.class);
		tap(explorer, "收藏");
		// Waits until the explorer shows its new-folder button text after entering 收藏.
		assertTrue(AppHost.pump(30000, () -> "新建文件夹".equals(text(explorer, R.id.cloud_explore_btn_new))));
		explorer.findViewById(R.id.cloud_explore_btn_new).performClick();
		XLDialog dlg = (XLDialog) ShadowDialog.getLatestDialog();
		// Types the directory name straight into the dialog's mEditText field.
		dlg.mEditText.setText("山");
		OnStandIn.clickDialogButton("确定");
		// dirs is keyed by the path with a slash at each end.
		assertTrue(AppHost.pump(30000, () -> mine.dirs.containsKey("/山/")));
		tap(explorer, "山");
		// A refresh that fails keeps the path of the listing on screen.
		assertTrue(AppHost.pump(30000, () -> "/收藏/山".equals(text(explorer, R.id.cloud_explore_title))));
		// Takes the directory out of the Store so the pull-down refresh fails, then puts the same
		// value back after the error toast.
		String dir = mine.dirs.remove("/山/");
		PeopleScreensTest.pullDown((ListView) explorer.findViewById(R.id.cloud_explore_listview));
		assertTrue(toasted(ErrorString.getError(ErrorString.ACT_CLOUDEXPLORER_FILE_REFRESH)));
		mine.dirs.put("/山/", dir);
		explorer.findViewById(R.id.cloud_explore_btn_ok).performClick();
		assertTrue(finishes(explorer));
		returnResult(explorer, save);
		assertTrue(AppHost.pump(30000, () -> text(save, R.id.save_filepath).contains("山")));
		save.findViewById(R.id.save_btn_ok).performClick();
		assertTrue(toasted("转存成功"));
		Store.FileNode copy = null;
		// The copy is the only file in the keeper's folder, so the last one listed is it.
		for (Store.FileNode x : mStore.filesIn(mine)) {
			copy = x;
		}
		assertEquals("hill.jpg", copy.name);
		assertEquals("/山/", copy.dir);
		// savedFrom records the key of the source file in the other user's folder.
		assertEquals(big.key(), copy.savedFrom);

		// With too little space left the save is refused before it is sent.
		me.total = mStore.usedStorage(me.id) + 100;
		FileViewerActivity again = openFile(main, theirs, "hill.jpg");
		again.findViewById(R.id.fv_btnsave).performClick();
		final SaveActivity full = AppHost.follow(again, SaveActivity.class);
		assertTrue(AppHost.pump(30000, () -> "容量不足".equals(text(full, R.id.save_space_left))));
		full.findViewById(R.id.save_btn_ok).performClick();
		assertEquals("空间不足, 转存失败, 请扩容.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notLoggedInLogsInFirstThenSeesTheFile() {
		Store.User owner = FolderScreensTest.newUser(mStore, "shower");
		Store.Folder f = mStore.addFolder(owner, "photo", "公开", "", 1000);
		Store.FileNode n = mStore.addFile(f, owner.id, "open.jpg", 100, "", 1001);
		// Starts from the login screen with no user logged in, and opens the viewer directly by
		// owner id and node id.
		final LoginActivity start = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
		FileViewerActivity.startActivity(start, owner.id, n.nodeId, null);
		final FileViewerActivity viewer = AppHost.follow(start, FileViewerActivity.class);
		assertTrue(AppHost.pump(30000, () -> "open.jpg".equals(text(viewer, R.id.fv_filename))));
		viewer.findViewById(R.id.fv_btnlike).performClick();
		// Confirming the dialog closes the viewer; no like is stored.
		OnStandIn.clickDialogButton("确定");
		assertTrue(finishes(viewer));
		assertEquals(0, mStore.likeCount(n.key()));
		Store.User me = FolderScreensTest.newUser(mStore, "late");
		MainActivity main = login(me.account, "pw123456");
		// After login the main screen starts the viewer again for the same node.
		Intent reopened = shadowOf(main).getNextStartedActivity();
		assertEquals(FileViewerActivity.class.getName(), reopened.getComponent().getClassName());
		assertEquals(n.nodeId, reopened.getStringExtra(FileViewerActivity.DATA_NODEID));
	}

	/** A picture on the device's storage, picked in FileExplorerActivity. */
	private String pickLocalFile(Activity from, String name) throws Exception {
		// Writes a 4-byte file under external storage so the file explorer has something to pick.
		java.io.File local = new java.io.File(android.os.Environment.getExternalStorageDirectory(), name);
		local.getParentFile().mkdirs();
		java.nio.file.Files.write(local.toPath(), new byte[] {1, 2, 3, 4});
		FileExplorerActivity explorer = AppHost.follow(from, FileExplorerActivity.class);
		tap(explorer, name);
		assertTrue(finishes(explorer));
		returnResult(explorer, from);
		return local.getAbsolutePath();
	}

	/** OK on the save screen creates the upload task in the service. */
	private TaskInfo upload(final SaveActivity save, String cloudPath) throws Exception {
		// Waits, through reflection, until SaveActivity's mFeedBoxService field is set before
		// pressing OK.
		assertTrue(AppHost.pump(30000, () -> ReflectionHelpers.getField(save, "mFeedBoxService") != null));
		save.findViewById(R.id.save_btn_ok).performClick();
		assertEquals("正在上传...", ShadowToast.getTextOfLatestToast());
		// Wraps the binder from onBind with the AIDL Stub, then looks the task up by its cloud
		// path.
		IFeedBoxService service = IFeedBoxService.Stub.asInterface(mService.onBind(new Intent(mApp, FeedBoxService.class)));
		return service.getUploadTaskInfoByPath(cloudPath);
	}

	@Test
	public void uploadFromAFolder() throws Exception {
		Store.User me = FolderScreensTest.newUser(mStore, "uploader");
		Store.Folder f = mStore.addFolder(me, "photo", "上传", "", 1000);
		final FolderActivity folder = openFolder(login(me.account, "pw123456"), f);
		// The upload button is tapped only once it is shown.
		assertTrue(AppHost.pump(30000, () -> folder.findViewById(R.id.fo_btnupload).isShown()));
		folder.findViewById(R.id.fo_btnupload).performClick();
		tapPopup("上传文件");
		String path = pickLocalFile(folder, "a.jpg");
		SaveActivity save = AppHost.follow(folder, SaveActivity.class);
		TaskInfo task = upload(save, "/上传/a.jpg");
		assertEquals(me.id, task.mFolderUserId);
		assertEquals(f.nodeId, task.mFolderNodeId);
		assertEquals(path, task.mLocalPath);
	}

	@Test
	public void uploadFromTheMainTabIntoAChosenFolder() throws Exception {
		Store.User me = FolderScreensTest.newUser(mStore, "tabber");
		Store.Folder f = mStore.addFolder(me, "photo", "随手", "", 1000);
		MainActivity main = login(me.account, "pw123456");
		// Tab 2 is tapped for the popup it opens; Activity.class is passed because no particular
		// screen is checked here.
		OnStandIn.tab(main, 2, Activity.class);
		tapPopup("上传文件");
		String path = pickLocalFile(main, "b.jpg");
		SaveActivity save = AppHost.follow(main, SaveActivity.class);
		// No target folder is set yet, so the save screen opens the folder picker at once.
		CloudExplorerActivity explorer = AppHost.follow(save, CloudExplorerActivity.class);
		tap(explorer, "随手");
		explorer.findViewById(R.id.cloud_explore_btn_ok).performClick();
		returnResult(explorer, save);
		// The cloud path is the chosen folder's name followed by the picked file's name.
		TaskInfo task = upload(save, "/随手/b.jpg");
		assertEquals(f.nodeId, task.mFolderNodeId);
		assertEquals(path, task.mLocalPath);
	}

	@Test
	public void shareAFileAndInviteAnEditorByEmail() {
		Store.User me = FolderScreensTest.newUser(mStore, "sharer");
		Store.Folder f = mStore.addFolder(me, "photo", "合影", "", 1000);
		Store.FileNode n = mStore.addFile(f, me.id, "all.jpg", 100, "", 1001);
		Store.User friend = FolderScreensTest.newUser(mStore, "friend");
		MainActivity main = login(me.account, "pw123456");
		FileViewerActivity viewer = openFile(main, f, "all.jpg");
		viewer.findViewById(R.id.fv_more_img).performClick();
		tapPopup("分享");
		MailActivity mail = AppHost.follow(viewer, MailActivity.class);
		mail.findViewById(R.id.mail_btnok).performClick();
		// OK with no address is refused with a toast; a malformed address is refused next.
		assertEquals("请输入邮箱地址！", ShadowToast.getTextOfLatestToast());
		EditText first = (EditText) mail.findViewById(R.id.mail_firstaddress_editor);
		first.setText("not-an-address");
		mail.findViewById(R.id.mail_btnok).performClick();
		assertEquals("邮箱地址有误，请重新输入！", ShadowToast.getTextOfLatestToast());
		first.setText("someone@example.org");
		((EditText) mail.findViewById(R.id.mail_share_message)).setText("看看");
		mail.findViewById(R.id.mail_btnok).performClick();
		assertTrue(toasted("分享成功"));
		assertTrue(finishes(mail));
		// The Store keeps each mail as one line: the kind, the file key, 0, the address and the
		// message, separated by spaces.
		assertEquals("share " + n.key() + " 0 someone@example.org 看看", mStore.mails.get(mStore.mails.size() - 1));

		final FolderActivity folder = openFolder(main, f);
		assertTrue(AppHost.pump(30000, () -> folder.findViewById(R.id.fo_btnmore).isShown()));
		folder.findViewById(R.id.fo_btnmore).performClick();
		tapPopup("邀请好友");
		MailActivity invite = AppHost.follow(folder, MailActivity.class);
		invite.findViewById(R.id.mail_editor).performClick();
		((EditText) invite.findViewById(R.id.mail_firstaddress_editor)).setText(friend.account);
		invite.findViewById(R.id.mail_btnok).performClick();
		assertTrue(toasted("邀请成功"));
		// After the invite, the folder's members map holds 22 for the friend.
		assertEquals(Integer.valueOf(22), f.members.get(friend.id));
	}
}
