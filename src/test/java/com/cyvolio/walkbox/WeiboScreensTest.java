package com.cyvolio.walkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.cyvolio.walkbox.protocol.folder.Folder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;
import standin.Store;

/** Weibo binding, unbinding and sharing (WeiboShareSettingActivity, WebkitActivity, ShareByWeiboActivity). */
@RunWith(RobolectricTestRunner.class)
public class WeiboScreensTest {

	/**
	 * What the WebView would do: post FORM to the page with the cookies the activity set for the domain
	 * netdisk.example (Robolectric's cookie store keeps them under that name and matches no subdomains).
	 */
	private static String browse(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// HttpURLConnection sends nothing from Android's CookieManager by itself, so the
		// activity's cookies are copied into the header by hand.
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("netdisk.example"));
		// With output enabled, writing the form as the body makes this a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(body);
		}
		return body.toString(StandardCharsets.UTF_8);
	}

	/** What the page's script does: calls the bridge object the activity added under "feedbox". */
	private static void runPageScript(WebView view, String page) throws Exception {
		// Finds the first call of the form window.feedbox.NAME(INT, "TEXT"). Group 1 is the method
		// name, group 2 a possibly negative int, and group 3 the quoted text, which may not
		// contain quotes. For example, window.feedbox.done(0, "ok") gives "done", 0 and "ok".
		Matcher m = Pattern.compile("window\\.feedbox\\.(\\w+)\\((-?\\d+), \"([^\"]*)\"\\)").matcher(page);
		// The page is the failure message, so a page without the call shows what came back
		// instead.
		assertTrue(page, m.find());
		Object bridge = shadowOf(view).getJavascriptInterface("feedbox");
		// The bridge method must be public and take exactly (int, String), or getMethod throws
		// NoSuchMethodException.
		Method call = bridge.getClass().getMethod(m.group(1), int.class, String.class);
		// Lets the call go through even when the bridge's own class is not public.
		call.setAccessible(true);
		call.invoke(bridge, Integer.parseInt(m.group(2)), m.group(3));
	}

	/**
	 * Gives the account bound for that user and service, or null. The empty default map keeps a
	 * user with no bindings from throwing.
	 */
	private static String bound(Store.User u, String service) {
		Store store = AppHost.server().store;
		synchronized (store) {
			return store.weiboAccounts.getOrDefault(u.id, new HashMap<>()).get(service);
		}
	}

	@Test
	public void bindThroughTheSignInPageThenUnbind() throws Exception {
		Store.User u = ProfileScreensTest.login("weibo12@example.com", "微博用户");
		ActivityController<WeiboShareSettingActivity> controller = Robolectric.buildActivity(WeiboShareSettingActivity.class).setup();
		WeiboShareSettingActivity setting = controller.get();
		View bind = setting.findViewById(R.id.sina_bind);
		View unbind = setting.findViewById(R.id.sina_unbind);
		// The screen starts unbound: bind can be clicked and unbind cannot.
		assertTrue(AppHost.pump(20000, () -> bind.isClickable() && !unbind.isClickable()));

		bind.performClick();
		// Robolectric only records the started activity, so the test builds WebkitActivity itself
		// from the recorded intent.
		ShadowActivity.IntentForResult started = shadowOf(setting).getNextStartedActivityForResult();
		WebkitActivity web = Robolectric.buildActivity(WebkitActivity.class, started.intent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.fb_webkit_webview);
		// Under Robolectric the WebView fetches nothing and only remembers the URL, which is why
		// the page is fetched and its script run by hand below.
		String url = shadowOf(view).getLastLoadedUrl();
		assertEquals("http://svr.oauth.netdisk.example/cooperate/connect?state=sinaweibo_android", url);
		// Skips the sign-in form and posts the credentials straight to the callback, with the same
		// state value as the connect URL.
		String page = browse("http://svr.oauth.netdisk.example/cooperate/callback?state=sinaweibo_android",
				"account=lens_fan&password=pw123");
		runPageScript(view, page);
		assertTrue(AppHost.pump(20000, () -> web.isFinishing()));
		assertEquals("成功绑定您的微博帐号", ShadowToast.getTextOfLatestToast());
		assertEquals("lens_fan", bound(u, "sinaweibo_android"));

		// Pausing, delivering the web activity's result code and intent, and resuming mimics
		// returning to the settings screen, which then shows the bound state.
		controller.pause();
		shadowOf(setting).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		controller.resume();
		assertTrue(AppHost.pump(20000, () -> !bind.isClickable() && unbind.isClickable()));

		unbind.performClick();
		// Unbinding asks for confirmation first; the dialog's button is clicked by its label.
		OnStandIn.clickDialogButton("确定");
		assertTrue(AppHost.pump(20000, () -> bind.isClickable() && !unbind.isClickable()));
		assertEquals("成功解除绑定", ShadowToast.getTextOfLatestToast());
		assertNull(bound(u, "sinaweibo_android"));
	}

	@Test
	public void shareAFolderToTheBoundWeibo() throws Exception {
		Store.User u = ProfileScreensTest.login("weibo12b@example.com", "分享者");
		Store store = AppHost.server().store;
		Folder folder = new Folder();
		synchronized (store) {
			// Binds the Sina account directly in the store, so this test needs no sign-in page.
			store.weiboAccounts.computeIfAbsent(u.id, k -> new HashMap<>()).put("sinaweibo_android", "sharer");
			// The folder shared belongs to another account; its owner, node id and name are copied
			// while the store is locked.
			Store.Folder f = store.folderByName(store.userByAccount("lens@example.com").id, "街头瞬间");
			folder.mUserId = f.ownerId;
			folder.mNodeId = f.nodeId;
			folder.mNodeName = f.name;
		}
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ShareByWeiboActivity.startShareByWeiBo(from, folder);
		ShareByWeiboActivity a = AppHost.follow(from, ShareByWeiboActivity.class);
		View bar = a.findViewById(R.id.fb_share_by_weibo_weibo_bar);
		// The weibo bar only appears once the screen has loaded the binding state.
		assertTrue(AppHost.pump(20000, () -> bar.getVisibility() == View.VISIBLE));
		EditText content = (EditText) a.findViewById(R.id.fb_share_by_weibo_content);
		assertTrue(content.getText().toString().contains("“街头瞬间”"));

		// The unbound QQ weibo opens its sign-in page; the bound Sina weibo is selected.
		a.findViewById(R.id.weibo_bar_qq_weibo).performClick();
		// Clicking an unbound service starts its sign-in page instead of selecting it.
		assertEquals(WebkitActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.weibo_bar_sina_weibo).performClick();

		View ok = a.findViewById(R.id.fb_share_by_weibo_ok);
		String text = content.getText().toString();
		// Prefixes the text with a word the server rejects, which produces the failure toast
		// checked below.
		content.setText("违禁词 " + text);
		// Clears earlier toasts so the wait below can only be satisfied by the reply to this
		// click.
		ShadowToast.reset();
		ok.performClick();
		// The wait needs both the toast and ok enabled again before the next click can be made.
		assertTrue(AppHost.pump(20000, () -> ShadowToast.getLatestToast() != null && ok.isEnabled()));
		assertEquals("新浪微博分享失败: 分享内容含有敏感词汇", ShadowToast.getTextOfLatestToast());

		content.setText(text);
		ok.performClick();
		assertTrue(AppHost.pump(20000, () -> a.isFinishing()));
		assertEquals("新浪微博分享成功!", ShadowToast.getTextOfLatestToast());
		synchronized (store) {
			// The newest post is joined with spaces: user id, service, bound account, text, then
			// owner:node. For example, user 7 sharing "hi" from node 3 of owner 5 gives "7
			// sinaweibo_android sharer hi 5:3".
			String[] post = store.weiboPosts.get(store.weiboPosts.size() - 1);
			assertEquals(u.id + " sinaweibo_android sharer " + text + " " + folder.mUserId + ":" + folder.mNodeId,
					String.join(" ", post));
		}
	}
}
