/*
 * Drives the profile-edit and feedback screens under Robolectric against the server that AppHost
 * hosts in-process. It checks both the toasts a person would see and the records that server's
 * store ends up holding. Each test creates and logs in a fresh account through login, builds the
 * activity, fills its EditTexts with set, and presses save inside toastAfter, which waits for the
 * resulting toast. Reads and writes of store records are made while holding the store object's
 * monitor, the lock these tests share with it.
 */
package com.cyvolio.walkbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;
import standin.Store;

/** Edit profile and feedback (ModifyUserInfoActivity, FeedBackActivity) on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

	/** A new account on the stand-in, logged in through LoginActivity as a person would; returns it. */
	static Store.User login(String account, String nickname) throws Exception {
		// The store keeps the password as MD5 applied twice to the plain text, while the login
		// helper types the plain text; using the same literal on both lines is what lets the login
		// succeed.
		Store.User u = AppHost.server().store.addUser(account, Store.md5(Store.md5("secret12")), nickname);
		OnStandIn.login(account, "secret12");
		return u;
	}

	private static ModifyUserInfoActivity openProfile(Store.User u) {
		// The screen is told whose profile to show only through the "userId" extra; setup() takes
		// the activity through create, start and resume before the wait below.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyUserInfoActivity.class);
		intent.putExtra("userId", u.id);
		ModifyUserInfoActivity a = Robolectric.buildActivity(ModifyUserInfoActivity.class, intent).setup().get();
		EditText nick = (EditText) a.findViewById(R.id.modify_edit_nickname);
		ImageView icon = (ImageView) a.findViewById(R.id.modify_userico);
		// The nickname and icon arrive after a server round trip, so this polls for up to 20000 ms
		// until both show the account's values; edits and assertions then start from the loaded
		// profile.
		assertTrue(AppHost.pump(20000, () -> nick.getText().toString().equals(u.nickname) && icon.getDrawable() != null));
		return a;
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String toastAfter(Runnable action) {
		// Clearing the recorded toasts first means a toast left by an earlier step can't satisfy
		// the wait that follows.
		ShadowToast.reset();
		action.run();
		assertTrue(AppHost.pump(20000, () -> ShadowToast.getLatestToast() != null));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void editNicknameSignatureAndAvatar() throws Exception {
		Store.User u = login("profile12@example.com", "旧名字");
		// The signature is set under the store's lock before the screen opens, so it is part of
		// the profile the screen loads, which the next assertion checks.
		synchronized (AppHost.server().store) {
			u.signature = "旧签名";
		}
		ModifyUserInfoActivity a = openProfile(u);
		assertEquals("旧签名", ((EditText) a.findViewById(R.id.modify_edit_person_sign)).getText().toString());
		set(a, R.id.modify_edit_nickname, "新名字");
		set(a, R.id.modify_edit_person_sign, "今天也去拍照");

		// A new avatar: the gallery's picture, then the crop's 100x100 result.
		a.findViewById(R.id.modify_change_icon).performClick();
		// The change-icon button opens a popup window; each Button in its button layout whose text
		// equals the pick-photo string is clicked.
		ViewGroup pop = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.pop_btnlayout);
		for (int i = 0; i < pop.getChildCount(); i++) {
			View b = pop.getChildAt(i);
			if (b instanceof Button && ((Button) b).getText().toString().equals(a.getString(R.string.ma_tabhost_pickphoto))) {
				b.performClick();
			}
		}
		ShadowActivity sa = shadowOf(a);
		// The pick request must come first; its result carries a media-store image URI, and only
		// after that does the screen start the crop request.
		Intent pick = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		sa.receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		Intent crop = sa.getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop's result hands back a 100x100 bitmap in the "data" extra, which becomes the new
		// avatar.
		sa.receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

		// A successful save both shows the success toast and finishes the screen.
		assertEquals("个人信息修改成功", toastAfter(() -> a.findViewById(R.id.modify_save_button).performClick()));
		assertTrue(a.isFinishing());
		synchronized (AppHost.server().store) {
			assertEquals("新名字", u.nickname);
			assertEquals("今天也去拍照", u.signature);
			// The uploaded icon must equal the bytes of the last entry listed in FileManager's
			// camera temp directory.
			File[] saved = new File(new FileManager().getCameraTempFilePath()).listFiles();
			assertArrayEquals(Files.readAllBytes(saved[saved.length - 1].toPath()), u.icon);
		}
		// Besides the server's record, the client-side user info held by FeedBox must carry the
		// new nickname.
		assertEquals("新名字", FeedBox.getUserInfo().mNickName);
	}

	@Test
	public void refusedSaveSaysWhyAndKeepsTheScreen() throws Exception {
		Store.User u = login("profile12b@example.com", "小明");
		ModifyUserInfoActivity a = openProfile(u);
		set(a, R.id.modify_edit_nickname, "  ");
		// A nickname of only two spaces is refused with the enter-a-nickname toast, so blank text
		// counts as empty.
		assertEquals("请输入昵称", toastAfter(() -> a.findViewById(R.id.modify_save_button).performClick()));
		set(a, R.id.modify_edit_nickname, "小明");
		set(a, R.id.modify_edit_person_sign, "这里有违禁词");
		// Here the server refuses the save because of the signature's content, and the screen
		// stays open so the person can edit again.
		assertEquals("个人信息修改失败，昵称或个人简介含敏感词汇，请重试.",
				toastAfter(() -> a.findViewById(R.id.modify_save_button).performClick()));
		assertFalse(a.isFinishing());
		synchronized (AppHost.server().store) {
			// The refused save left the new account's signature at the empty string it was created
			// with.
			assertEquals("", u.signature);
		}
	}

	@Test
	public void sendFeedback() throws Exception {
		Store.User u = login("feedback12@example.com", "反馈者");
		FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FeedBackActivity.class)).setup().get();
		// Saving with no feedback text is refused with a toast before anything is sent.
		assertEquals("请输入反馈信息", toastAfter(() -> a.findViewById(R.id.feeback_save_button).performClick()));
		set(a, R.id.feedback_content, "上传大文件时很慢");
		set(a, R.id.feedback_contact_content, "qq 12345");
		assertEquals("意见反馈发送成功！", toastAfter(() -> a.findViewById(R.id.feeback_save_button).performClick()));
		assertTrue(a.isFinishing());
		synchronized (AppHost.server().store) {
			// Each feedback record is a String array; index 0 holds the sender's id, 1 the app's
			// version string, 3 the content and 4 the contact, while index 2 isn't checked.
			String[] last = AppHost.server().store.feedback.get(AppHost.server().store.feedback.size() - 1);
			assertEquals(u.id, last[0]);
			assertEquals(a.getString(R.string.version), last[1]);
			assertEquals("上传大文件时很慢", last[3]);
			assertEquals("qq 12345", last[4]);
		}
	}
}
