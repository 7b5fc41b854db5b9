/*
 * Exercises the login screen and what it leads to under Robolectric, against the server that
 * AppHost.server() holds: the main screen, refusals, the invite and upgrade dialogs, registration
 * and the user agreement. setUp builds one LoginActivity controller through OnStandIn.loginScreen,
 * and every test types into that instance. Each test reads the outcome from the next started
 * Intent, the latest toast or the latest dialog. Changes to the Store's shared fields are made
 * under the Store's lock, and the upgrade test clears them again in a finally block so later tests
 * see no upgrade.
 */
package com.cyvolio.walkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyvolio.walkbox.protocol.user.UserInfo;

import standin.AppHost;
import standin.Store;

/** The start, log in (and its refusals, dialogs and upgrade), register and the agreement, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

	private Store mStore;
	private ActivityController<LoginActivity> mController;
	private LoginActivity mLogin;

	@Before
	public void setUp() {
		mStore = AppHost.server().store;
		AppHost.provideService(RuntimeEnvironment.getApplication());
		mController = OnStandIn.loginScreen();
		mLogin = mController.get();
	}

	private void logIn(String account, String password) {
		OnStandIn.typeIn(mLogin, account, password);
	}

	private Intent nextStarted() {
		// Waits for a start and then consumes it, so the next call sees only later starts.
		assertTrue(AppHost.pump(30000, () -> shadowOf(mLogin).peekNextStartedActivity() != null));
		return shadowOf(mLogin).getNextStartedActivity();
	}

	private String toastAfter(int shown) {
		// Waits on the toast count, not the text, so two attempts that show the same message are
		// still told apart. The caller passes how many toasts came before.
		assertTrue(AppHost.pump(30000, () -> ShadowToast.shownToastCount() > shown));
		return ShadowToast.getTextOfLatestToast();
	}

	private static Dialog dialogAfter(Dialog before) {
		// Compares by identity: it waits for a dialog object other than before, and passing null
		// waits for the first dialog.
		assertTrue(AppHost.pump(30000, () -> ShadowDialog.getLatestDialog() != before));
		return ShadowDialog.getLatestDialog();
	}

	/** The button or text that reads so, under root. */
	static View find(View root, String text) {
		// Unlike FolderScreensTest.find, this version ignores visibility and can return any View,
		// but it still matches the whole text.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private Store.User newUser(String account, String password) {
		synchronized (mStore) {
			// Unlike FolderScreensTest.newUser, the account is used exactly as given, with no time
			// suffix, though the password gets the same double md5.
			return mStore.addUser(account, Store.md5(Store.md5(password)), "测试");
		}
	}

	@Test
	public void launcherShowsTheSplashThenTheForm() {
		// Uses a fresh controller, not the one from setUp. The splash view is there first and is
		// replaced by the form, so EUserName appears and the animation view is gone.
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		assertNotNull(c.get().findViewById(R.id.start_login_animation));
		assertTrue(AppHost.pump(30000, () -> c.get().findViewById(R.id.EUserName) != null));
		assertNull(c.get().findViewById(R.id.start_login_animation));
	}

	@Test
	public void rightPasswordOpensTheMainScreenWithTheUser() {
		Store.User u = newUser("right" + System.nanoTime() + "@example.com", "pass123");
		logIn(u.account, "pass123");
		Intent main = nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// MainActivity receives the user as a parcelable under "userinfo", carrying the user's id
		// and a session id from the server.
		UserInfo info = main.getExtras().getParcelable("userinfo");
		assertEquals(u.id, info.mUserID);
		assertNotNull(info.mWalkboxSessionID);
	}

	@Test
	public void wrongPasswordOrAccountShowsWhatTheServerSays() {
		logIn("demo@example.com", "not-it");
		assertEquals("密码错误，请重新输入密码", toastAfter(0));
		// The condition never holds and the result is ignored. The call only lets the first
		// attempt's work run before the second.
		AppHost.pump(3000, () -> false);
		logIn("nobody@example.com", "demo123");
		assertEquals("帐号不存在，请重新输入帐号", toastAfter(1));
		assertNull(shadowOf(mLogin).peekNextStartedActivity());
	}

	@Test
	public void emptyFieldOrNoAgreementIsRefusedOnTheSpot() {
		logIn("", "demo123");
		// These two refusals show their toasts synchronously, and a single space counts as an
		// empty password.
		assertEquals("请输入账号！", ShadowToast.getTextOfLatestToast());
		AppHost.pump(3000, () -> false);
		logIn("demo@example.com", " ");
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		AppHost.pump(3000, () -> false);
		// Unticking the agreement box refuses the login, and that toast is awaited by count.
		// Ticking the box again lets the same account through.
		mLogin.findViewById(R.id.login_agree).performClick();
		logIn("demo@example.com", "demo123");
		assertEquals("对不起，您需要同意使用协议后才可以登录！", toastAfter(2));
		AppHost.pump(3000, () -> false);
		assertNull(shadowOf(mLogin).peekNextStartedActivity());
		mLogin.findViewById(R.id.login_agree).performClick();
		logIn("demo@example.com", "demo123");
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void rememberedAccountLogsInAtTheNextStart() {
		Store.User u = newUser("remember" + System.nanoTime() + "@example.com", "pass123");
		logIn(u.account, "pass123");
		nextStarted();
		// After one successful login, a second LoginActivity starts MainActivity for the same user
		// without any typing.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(AppHost.pump(30000, () -> shadowOf(again).peekNextStartedActivity() != null));
		UserInfo info = shadowOf(again).getNextStartedActivity().getExtras().getParcelable("userinfo");
		assertEquals(u.id, info.mUserID);
	}

	@Test
	public void accountNotInvitedGetsTheInviteDialog() {
		Store.User u = newUser("beta" + System.nanoTime() + "@example.com", "pass123");
		// Clearing invited makes the login answer with the invite dialog, whose apply button opens
		// a web page through ACTION_VIEW.
		u.invited = false;
		logIn(u.account, "pass123");
		Dialog d = dialogAfter(null);
		assertNotNull(find(d.getWindow().getDecorView(), "示例云盘封测期间，需要使用邀请码激活帐号方可使用。"));
		find(d.getWindow().getDecorView(), "立即申请").performClick();
		Intent apply = nextStarted();
		assertEquals(Intent.ACTION_VIEW, apply.getAction());
		assertEquals("http://act.invite.example/fzshare/", apply.getDataString());
	}

	@Test
	public void upgradeDialogsLetUsContinueDownloadOrQuit() {
		Store.User u = newUser("upgrade" + System.nanoTime() + "@example.com", "pass123");
		try {
			// Set under the Store's lock. The finally block below clears both fields so later
			// tests see no upgrade.
			synchronized (mStore) {
				mStore.upgradeVersion = "9.0.0";
			}
			logIn(u.account, "pass123");
			Dialog optional = dialogAfter(null);
			// With only upgradeVersion set, the dialog can be skipped, and continuing goes on to
			// the main screen.
			find(optional.getWindow().getDecorView(), "继续使用").performClick();
			assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

			// The app's preferences are wiped before the second attempt, after which the upgrade
			// offer appears again.
			mLogin.getSharedPreferences("feedbox_config", 0).edit().clear().commit();
			logIn(u.account, "pass123");
			Dialog again = dialogAfter(optional);
			find(again.getWindow().getDecorView(), "立即升级").performClick();
			Intent install = nextStarted();
			// Choosing to upgrade starts an install Intent for an APK file.
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue(install.getData().getPath().endsWith("/Feedbox_1.0.0.apk"));

			synchronized (mStore) {
				mStore.upgradeRequiredVersion = "9.0.0";
			}
			// The dialog showing now is taken as the previous one, so dialogAfter waits for a
			// newer dialog. Once the required version is set, that newer dialog is the forced one,
			// and cancelling it finishes the login screen.
			Dialog progress = ShadowDialog.getLatestDialog();
			logIn(u.account, "pass123");
			Dialog forced = dialogAfter(progress);
			assertNotNull(find(forced.getWindow().getDecorView(), "您好，当前版本过旧，需要升级后才能继续使用！"));
			find(forced.getWindow().getDecorView(), "取消").performClick();
			assertTrue(mLogin.isFinishing());
		} finally {
			synchronized (mStore) {
				mStore.upgradeVersion = null;
				mStore.upgradeRequiredVersion = null;
			}
		}
	}

	/** As the register button of the first screen does; the result logs the new account in. */
	private RegisterActivity openRegister(Intent[] request) {
		// request is a one-slot array so the caller gets back the exact Intent used, which
		// returnToLogin passes to receiveResult.
		request[0] = new Intent(mLogin, RegisterActivity.class);
		mLogin.startActivityForResult(request[0], LoginActivity.REQUEST_REGISTER);
		// Pausing and stopping the controller puts the login screen in the background, as a real
		// start of another screen would.
		mController.pause().stop();
		return AppHost.follow(mLogin, RegisterActivity.class);
	}

	private void fillRegister(RegisterActivity reg, String account) {
		((EditText) reg.findViewById(R.id.register_username)).setText(account);
		((EditText) reg.findViewById(R.id.register_nickname)).setText("新人");
		((EditText) reg.findViewById(R.id.register_password)).setText("secret9");
		((EditText) reg.findViewById(R.id.register_password_confirm)).setText("secret9");
	}

	private void returnToLogin(Intent request, RegisterActivity reg, String account) {
		assertTrue(AppHost.pump(30000, reg::isFinishing));
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		// The registration result is delivered to the login screen. Restarting and resuming the
		// controller then lets it log the new account in and start MainActivity, whose user id
		// must match the Store's record for that account.
		shadowOf(mLogin).receiveResult(request, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		mController.restart().resume();
		UserInfo info = nextStarted().getExtras().getParcelable("userinfo");
		synchronized (mStore) {
			assertEquals(mStore.userByAccount(account).id, info.mUserID);
		}
	}

	@Test
	public void registerByMailWithTheCaptchaThenLogsIn() {
		Intent[] request = new Intent[1];
		RegisterActivity reg = openRegister(request);
		String account = "new" + System.nanoTime() + "@example.com";
		fillRegister(reg, account);
		ImageView image = (ImageView) reg.findViewById(R.id.register_verifycode_image);
		// The captcha image loads from the server first. The code is then read from the Store,
		// which keeps the last captcha it issued.
		assertTrue(AppHost.pump(30000, () -> image.getDrawable() != null));
		synchronized (mStore) {
			((EditText) reg.findViewById(R.id.register_verifycode)).setText(mStore.lastCaptchaCode());
		}
		reg.findViewById(R.id.register_submit).performClick();
		returnToLogin(request[0], reg, account);
	}

	@Test
	public void registerByPhoneWithTheSmsCode() {
		Intent[] request = new Intent[1];
		RegisterActivity reg = openRegister(request);
		// A phone-style account: "139" followed by the last eight digits of nanoTime, zero-padded.
		// For example, nanoTime 123456789012 gives 13956789012.
		String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);
		fillRegister(reg, phone);
		reg.findViewById(R.id.register_submit).performClick();
		// With a phone number, the first submit leads to a second step with an SMS code field,
		// which appears only after the server replies.
		assertTrue(AppHost.pump(30000, () -> reg.findViewById(R.id.register_phone_verifycode) != null));
		synchronized (mStore) {
			((EditText) reg.findViewById(R.id.register_phone_verifycode)).setText(mStore.lastSmsCode(phone));
		}
		reg.findViewById(R.id.register_phone_submit).performClick();
		returnToLogin(request[0], reg, phone);
	}

	@Test
	public void agreementLinkShowsTheUserAgreement() {
		View link = mLogin.findViewById(R.id.login_agreement);
		// the user sees the link before tapping it
		assertTrue(AppHost.pump(3000, () -> link.isShown() && link.getWidth() > 0 && link.getHeight() > 0));
		link.performClick();
		DisclaimerActivity shown = AppHost.follow(mLogin, DisclaimerActivity.class);
		String text = AppHost.screenText(shown);
		assertTrue(text, text.contains("示例云盘用户使用许可协议") && text.contains("用户使用协议"));
	}
}
