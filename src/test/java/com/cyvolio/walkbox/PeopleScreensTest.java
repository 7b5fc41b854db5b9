/*
 * Drives the screens about other people and messages with Robolectric: the inbox, a user's home
 * page, fans, themes, likes and follow news, all against the Store behind AppHost.server(). Each
 * test makes its own accounts with user() or author() and fills the store under its lock, then
 * logs in through OnStandIn.signIn. Screens are opened either through the app's own startActivity
 * helpers followed by AppHost.follow, or by building the activity with the intent its host would
 * pass. Paged lists are read through rows(), which leaves out the header and footer, and driven
 * with more() and pullDown(). Assertions compare adapter counts, view text and store contents.
 */
package com.cyvolio.walkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.walkbox.protocol.feed.FeedEx;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallFile;
import com.cyvolio.walkbox.view.FolderList;
import com.cyvolio.walkbox.view.MyFollowNewsList;
import com.cyvolio.walkbox.view.ReconsFileListView;
import com.cyvolio.walkbox.view.WaterfallFileItemView;
import com.cyvolio.walkbox.view.WaterfallFileList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import com.cyvolio.walkbox.protocol.message.MessageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class PeopleScreensTest {

	private Store mStore;
	/**
	 * Counter that, together with System.nanoTime(), keeps every account address made by user()
	 * distinct within one JVM.
	 */
	private static int sSerial;

	/**
	 * Each test begins with the store and a service bound to the application, which the login
	 * screen and later screens rely on.
	 */
	@Before
	public void setUp() throws Exception {
		mStore = AppHost.server().store;
		AppHost.provideService(RuntimeEnvironment.getApplication());
	}

	/** A fresh account of this test's own, done with the newbie task. */
	private Store.User user(String nick) {
		// newbieDone is set so that login goes straight to the main screen; MainScreensTest, which
		// does not set it, gets the guide screens instead. The password is stored as Store.md5
		// applied twice to "pw123", the plain text that logIn types.
		synchronized (mStore) {
			Store.User u = mStore.addUser("people-" + (++sSerial) + "-" + System.nanoTime() + "@example.com",
					Store.md5(Store.md5("pw123")), nick);
			u.newbieDone = true;
			return u;
		}
	}

	/** Logs in through LoginActivity as a person would; returns the main screen. */
	private MainActivity logIn(Store.User u) {
		// The sign-in helper clears the userinfo preferences first, so the login screen cannot log
		// in an earlier test's account on its own.
		return OnStandIn.signIn(u.account, "pw123");
	}

	/** The More tab, started with the intent MainActivity gives it (its TabHost hosts it on a device). */
	private Activity moreTab(MainActivity main) {
		// Copies MainActivity's intent extras, since the More screen reads its account data from
		// them.
		return Robolectric.buildActivity(MoreNewActivity.class,
				new Intent(main, MoreNewActivity.class).putExtras(main.getIntent().getExtras())).setup().get();
	}

	/** The rows of a list with a pull-down header (and a "more" footer), without them. */
	private static BaseAdapter rows(ListView list) {
		// Unwraps the HeaderViewListAdapter, so counts and positions leave out the pull-down
		// header and the "more" footer.
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The view on screen of row i, below the pull-down header. */
	private static View row(ListView list, int i) {
		// Child 0 is the header, so row i sits at child 1 + i less the first visible position. For
		// example, row 2 with position 0 at the top is child 3.
		return list.getChildAt(1 + i - list.getFirstVisiblePosition());
	}

	/** Taps the list's "more" footer. */
	private static void more(ListView list) {
		// The last adapter position is the footer. HeaderViewListAdapter returns the footer view
		// itself there, so the click reaches the list's real footer.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	@Test
	public void inboxPagesAgreesDeletesAndTheBadgeFollows() {
		Store.User me = user("收信人");
		Store.User asker = user("访客");
		Store.Folder mine;
		synchronized (mStore) {
			// One folder and eight type-1 messages from the asker. The inbox shows them as
			// requests with an operate button.
			mine = mStore.addFolder(me, "photo", "私藏", "", System.currentTimeMillis() / 1000);
			mine.viewStatus = 3;
			for (int i = 0; i < 8; i++) {
				mStore.addMessage(me.id, asker.id, 1, mine, "");
			}
		}
		MainActivity main = logIn(me);
		Activity more = moreTab(main);
		more.findViewById(R.id.msg).performClick();
		MessageListActivity inbox = AppHost.follow(more, MessageListActivity.class);
		ListView list = (ListView) inbox.findViewById(R.id.msg_listview);
		// The first page shows 6 rows while the badge already counts all 8. Tapping more loads the
		// other 2.
		assertTrue(AppHost.pump(30000, () -> rows(list).getCount() == 6 && MainActivity.mUserMessageCount == 8));
		more(list);
		assertTrue(AppHost.pump(30000, () -> rows(list).getCount() == 8));

		// Agree to the newest request: its row goes, the asker may view the theme and is told so.
		rows(list).getView(0, null, list).findViewById(R.id.operate_button).performClick();
		// Eight rows minus the agreed one gives 7.
		assertTrue(AppHost.pump(30000, () -> rows(list).getCount() == 7));
		synchronized (mStore) {
			// The store must now map the asker to 21 in the folder's members, and its newest
			// message must have type 2.
			assertEquals(21, (int) mine.members.get(asker.id));
			assertEquals(2, mStore.messages.get(mStore.messages.size() - 1).type);
		}
		// Long-press the first row and delete it, then the third before the first reply.
		MessageItem first = (MessageItem) rows(list).getItem(0);
		MessageItem third = (MessageItem) rows(list).getItem(2);
		row(list, 0).performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Item 0 of the long-press menu is 删除. Item 1, used further down, removes all five rows at
		// once.
		assertEquals("删除", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
		menu.performItemClick(null, 0, 0);
		row(list, 2).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		assertTrue(AppHost.pump(30000, () -> rows(list).getCount() == 5));
		assertEquals(first.mMsgId - 1, ((MessageItem) rows(list).getItem(0)).mMsgId);
		assertEquals(third.mMsgId - 1, ((MessageItem) rows(list).getItem(1)).mMsgId);

		// Opened again, the inbox and the badge show what is left; then delete them all.
		more.findViewById(R.id.msg).performClick();
		MessageListActivity again = AppHost.follow(more, MessageListActivity.class);
		ListView list2 = (ListView) again.findViewById(R.id.msg_listview);
		assertTrue(AppHost.pump(30000, () -> rows(list2).getCount() == 5 && MainActivity.mUserMessageCount == 5));
		row(list2, 0).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// An empty inbox shows its empty-state icon, and the store keeps no message addressed to
		// this user.
		assertTrue(AppHost.pump(30000, () -> rows(list2).getCount() == 0
				&& again.findViewById(R.id.msg_emtpy_msg_icon).getVisibility() == View.VISIBLE));
		synchronized (mStore) {
			for (Store.Message m : mStore.messages) {
				assertTrue(!m.toUserId.equals(me.id));
			}
		}
	}

	@Test
	public void tappingAMessageTwiceKeepsTheUnreadCount() {
		Store.User me = user("读信人");
		Store.User asker = user("来客");
		synchronized (mStore) {
			Store.Folder mine = mStore.addFolder(me, "photo", "藏品", "", System.currentTimeMillis() / 1000);
			mine.viewStatus = 3;
			mStore.addMessage(me.id, asker.id, 1, mine, "");
			mStore.addMessage(me.id, asker.id, 1, mine, "");
		}
		Activity more = moreTab(logIn(me));
		more.findViewById(R.id.msg).performClick();
		MessageListActivity inbox = AppHost.follow(more, MessageListActivity.class);
		ListView list = (ListView) inbox.findViewById(R.id.msg_listview);
		assertTrue(AppHost.pump(30000, () -> rows(list).getCount() == 2 && MainActivity.mUserMessageCount == 2));
		// Position 1 is the first row, because the header takes position 0. The first tap makes
		// the tab badge read "1", and the same tap again brings it back to "2".
		list.performItemClick(row(list, 0), 1, 0);
		assertEquals("1", text(inbox, R.id.tab_msg_count));
		list.performItemClick(row(list, 0), 1, 0);
		assertEquals("2", text(inbox, R.id.tab_msg_count));
	}

	@Test
	public void anAcceptedRequestOpensTheTheme() {
		Store.User owner = author("主人", 1);
		Store.User me = user("申请人");
		Store.Folder theme;
		synchronized (mStore) {
			theme = mStore.folderByName(owner.id, "主人的主题");
			theme.viewStatus = 3;
			// The viewer is already a member with 21, and a type-2 message from the owner is
			// waiting, so the operate button opens the theme instead of answering a request.
			theme.members.put(me.id, 21);
			mStore.addMessage(me.id, owner.id, 2, theme, "");
		}
		MainActivity main = logIn(me);
		// Here the More screen is reached by tapping the real tab, not by building it like moreTab
		// does.
		MoreNewActivity more = OnStandIn.tab(main, 4, MoreNewActivity.class);
		more.findViewById(R.id.msg).performClick();
		MessageListActivity inbox = AppHost.follow(more, MessageListActivity.class);
		ListView list = (ListView) inbox.findViewById(R.id.msg_listview);
		assertTrue(AppHost.pump(30000, () -> rows(list).getCount() == 1));
		rows(list).getView(0, null, list).findViewById(R.id.operate_button).performClick();
		assertTrue(AppHost.pump(30000, () -> shadowOf(inbox).peekNextStartedActivity() != null));
		FolderActivity folder = AppHost.follow(inbox, FolderActivity.class);
		// The owner's theme, which the owner let me view, with its file.
		assertTrue(AppHost.pump(30000, () -> AppHost.screenText(folder).contains("p0.jpg")));
		assertEquals("主人的主题", text(folder, R.id.fo_title_text));
	}

	/** Flings the list to its top, drags it down past its header and lets go, as a finger would. */
	static void pullDown(ListView list) {
		list.setSelection(0);
		AppHost.pump(100, () -> false);
		touch(list, MotionEvent.ACTION_DOWN, 10);
		for (int y = 10; y <= 3000; y += 30) {
			touch(list, MotionEvent.ACTION_MOVE, y);
		}
		touch(list, MotionEvent.ACTION_UP, 3000);
	}

	private static void touch(View v, int action, int y) {
		// Events go straight to onTouchEvent, so the list's own drag handling sees them without
		// any parent intercepting. Each event is recycled after use.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, 50, y, 0);
		v.onTouchEvent(e);
		e.recycle();
	}

	/** A user with a public theme of n files it added, the newest last. */
	private Store.User author(String nick, int n) {
		// The theme is named nick + "的主题", the name callers look it up by. It is dated an hour
		// back, and file i gets time t + i, so p(n-1) is the newest.
		Store.User u = user(nick);
		synchronized (mStore) {
			long t = System.currentTimeMillis() / 1000 - 3600;
			Store.Folder f = mStore.addFolder(u, "photo", nick + "的主题", "", t);
			for (int i = 0; i < n; i++) {
				mStore.addFile(f, u.id, "p" + i + ".jpg", 1000 + i, "", t + i);
			}
		}
		return u;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void homePageShowsCountsPagesRefreshesAndFollows() {
		Store.User star = author("达人", 12);
		Store.User me = user("看客");
		MainActivity main = logIn(me);
		UserHomePageActivity.startActivity(main, star.id);
		UserHomePageActivity home = AppHost.follow(main, UserHomePageActivity.class);
		ListView list = (ListView) ((ViewGroup) home.findViewById(R.id.uhp_list)).getChildAt(0);
		// Waits for the follow button, the nick and at least 12 rows; the existing note gives how
		// those rows add up.
		View follow = home.findViewById(R.id.hpu_btnfollow);
		// header panel + a page of 10 feed rows + the "more" footer (which loads the next page once shown)
		assertTrue(AppHost.pump(30000, () -> follow.getVisibility() == View.VISIBLE
				&& "达人".equals(text(home, R.id.hpu_username)) && rows(list).getCount() >= 12));
		assertEquals("达人的空间", text(home, R.id.uhp_title_text));
		more(list);
		// The next page brings the count to 14.
		assertTrue(AppHost.pump(30000, () -> rows(list).getCount() == 14));

		synchronized (mStore) {
			// A new file in the followed theme. After the pull-down reload the list is back to 12
			// rows, and row 1, after the panel row, is this file.
			mStore.addFile(mStore.folderByName(star.id, "达人的主题"), star.id, "new.jpg", 5, "新作", 0);
		}
		pullDown(list);
		assertTrue(AppHost.pump(30000, () -> rows(list).getCount() == 12
				&& ((FeedEx.NewFileFeed) rows(list).getItem(1)).mFileName.equals("new.jpg")));

		// The button toggles. The first tap adds star to the viewer's entry in the store's fans
		// map and gives one follower, and the second tap takes the count back to 0.
		follow.performClick();
		assertTrue(AppHost.pump(30000, () -> "关注他所有的主题成功!".equals(ShadowToast.getTextOfLatestToast())));
		synchronized (mStore) {
			assertTrue(mStore.fans.get(me.id).contains(star.id));
			assertEquals(1, mStore.followerCount(star.id));
		}
		follow.performClick();
		assertTrue(AppHost.pump(30000, () -> "取消关注他所有的主题成功!".equals(ShadowToast.getTextOfLatestToast())));
		synchronized (mStore) {
			assertEquals(0, mStore.followerCount(star.id));
		}
	}
	/** The home page of a user, opened as the app opens it, once its nick and counts are in. */
	private UserHomePageActivity homePage(Activity from, Store.User u) {
		// The page counts as ready once the title ends with 的空间 and the nick view is no longer
		// empty.
		UserHomePageActivity.startActivity(from, u.id);
		UserHomePageActivity home = AppHost.follow(from, UserHomePageActivity.class);
		assertTrue(AppHost.pump(30000, () -> text(home, R.id.uhp_title_text).endsWith("的空间")
				&& !text(home, R.id.hpu_username).isEmpty()));
		return home;
	}

	/** Taps one of the home page's count buttons: 0 themes, 1 likes, 2 following, 3 fans. */
	private static void countButton(Activity home, int i) {
		((ViewGroup) home.findViewById(R.id.hpu_panel)).getChildAt(i).performClick();
	}

	@Test
	public void fansPageByPageAndOpenAFansHomePage() {
		Store.User star = author("明星", 1);
		Store.User last = null;
		// Six new users follow the star's one theme, and last keeps the sixth to check the opened
		// page.
		synchronized (mStore) {
			String theme = mStore.folderByName(star.id, "明星的主题").key();
			for (int i = 0; i < 6; i++) {
				mStore.follow((last = user("粉丝" + i)).id, theme);
			}
		}
		MainActivity main = logIn(user("路人"));
		UserHomePageActivity home = homePage(main, star);
		assertEquals("6", ((TextView) ((ViewGroup) ((ViewGroup) home.findViewById(R.id.hpu_panel)).getChildAt(3))
				.findViewById(R.id.pi_btn_num)).getText().toString());
		countButton(home, 3);
		FansListActivity fans = AppHost.follow(home, FansListActivity.class);
		assertEquals("明星的粉丝", text(fans, R.id.fanslist_title));
		ListView list = (ListView) fans.findViewById(R.id.fanslist_listview);
		// Five fans per page, then more brings the sixth.
		assertTrue(AppHost.pump(30000, () -> rows(list).getCount() == 5));
		more(list);
		assertTrue(AppHost.pump(30000, () -> rows(list).getCount() == 6));

		// Position 6 is the header plus six rows, the last fan, whose id must travel as
		// DATA_USERID.
		list.performItemClick(null, 6, 6);
		Intent opened = shadowOf(fans).getNextStartedActivity();
		assertEquals(UserHomePageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(last.id, opened.getStringExtra("DATA_USERID"));
	}

	@Test
	public void aUsersThemesAndTheThemesItFollowsPageByPage() {
		Store.User star = author("收藏家", 0);
		Store.User other = author("别人", 0);
		synchronized (mStore) {
			// An extra theme of the star with viewStatus 2; the visitor's theme list must still
			// show only the public one. The 22 followed themes are dated 0 to 21.
			mStore.addFolder(star, "food", "私房", "", 0).viewStatus = 2;
			for (int i = 0; i < 22; i++) {
				mStore.follow(star.id, mStore.addFolder(other, "travel", "游记" + i, "", i).key());
			}
		}
		MainActivity main = logIn(user("来访"));
		countButton(homePage(main, star), 0);
		UserAllFolderListActivity themes = AppHost.follow(main, UserAllFolderListActivity.class);
		FolderList mine = (FolderList) themes.findViewById(R.id.fbfl_list);
		assertTrue(AppHost.pump(30000, () -> mine.mList.size() == 1 && "收藏家的主题".equals(text(themes, R.id.fbfl_title_text))));
		assertEquals("收藏家的主题", mine.mList.get(0).mNodeName);

		countButton(homePage(main, star), 2);
		UserFollowingFolderListActivity following = AppHost.follow(main, UserFollowingFolderListActivity.class);
		FolderList followed = (FolderList) following.findViewById(R.id.fbfl_list);
		assertTrue(AppHost.pump(30000, () -> followed.mList.size() >= 20));
		// Following is listed newest first, so 游记21, dated 21, leads a first page of at least 20,
		// and more brings all 22.
		assertEquals("游记21", followed.mList.get(0).mNodeName);
		more((ListView) followed.getChildAt(0));
		assertTrue(AppHost.pump(30000, () -> followed.mList.size() == 22));
	}
	/** u likes the n files of a new author, the last one liked last; returns the files' keys. */
	private List<String> likes(Store.User u, int n) {
		// The keys go in the theme's file order into a LinkedHashSet, which keeps that order, so
		// the last file is liked last.
		Store.User owner = author("作者", n);
		List<String> keys = new ArrayList<String>();
		synchronized (mStore) {
			for (Store.FileNode f : mStore.filesIn(mStore.folderByName(owner.id, "作者的主题"))) {
				keys.add(f.key());
			}
			mStore.likes.computeIfAbsent(u.id, k -> new LinkedHashSet<String>()).addAll(keys);
		}
		return keys;
	}

	/** The waterfall's item views now on screen. */
	private static List<WaterfallFileItemView> items(WaterfallFileList waterfall) {
		// The waterfall's first child is the panel holding the item views. Any other child in it
		// is skipped.
		List<WaterfallFileItemView> l = new ArrayList<WaterfallFileItemView>();
		ViewGroup panel = (ViewGroup) waterfall.getChildAt(0);
		for (int i = 0; i < panel.getChildCount(); i++) {
			if (panel.getChildAt(i) instanceof WaterfallFileItemView) {
				l.add((WaterfallFileItemView) panel.getChildAt(i));
			}
		}
		return l;
	}

	@Test
	public void myLikesOpenAFileAndDropTheLikeOfOneThatIsGone() {
		Store.User me = user("爱好者");
		List<String> liked = likes(me, 2);
		synchronized (mStore) {
			// Removes the first liked file while the like stays. Both items still show, and the
			// removed one has a nonzero mIllegalType.
			mStore.files.remove(liked.get(0));
		}
		MainActivity main = logIn(me);
		UserHomePageActivity home = homePage(main, me);
		// On one's own page the title is 我的空间, not the nick followed by 的空间.
		assertEquals("我的空间", text(home, R.id.uhp_title_text));
		countButton(home, 1);
		UserLikeActivity likes = AppHost.follow(home, UserLikeActivity.class);
		assertEquals("我的喜欢", text(likes, R.id.ul_title_text));
		WaterfallFileList waterfall = (WaterfallFileList) likes.findViewById(R.id.ul_waterfall);
		assertTrue(AppHost.pump(30000, () -> items(waterfall).size() == 2));

		WaterfallFileItemView gone = null;
		for (WaterfallFileItemView v : items(waterfall)) {
			// Each live item must open FileViewerActivity. The item whose file is gone is kept for
			// the unlike below.
			if (v.getFile().mIllegalType == 0) {
				v.performClick();
				Intent viewer = shadowOf(likes).getNextStartedActivity();
				assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
			} else {
				gone = v;
			}
		}
		gone.performClick();
		OnStandIn.clickDialogButton("取消喜欢");
		// Dropping the like removes the item from the waterfall and leaves only the second key in
		// the store.
		assertTrue(AppHost.pump(30000, () -> "取消喜欢成功".equals(ShadowToast.getTextOfLatestToast())
				&& items(waterfall).size() == 1));
		synchronized (mStore) {
			assertEquals(Collections.singleton(liked.get(1)), mStore.likes.get(me.id));
		}
	}

	@Test
	public void anotherUsersLikesAsAListPageByPage() {
		Store.User fan = user("收藏者");
		List<String> liked = likes(fan, 12);
		MainActivity main = logIn(user("旁观"));
		UserLikeNewActivity.startActivity(main, fan.id);
		UserLikeNewActivity likes = AppHost.follow(main, UserLikeNewActivity.class);
		ReconsFileListView list = (ReconsFileListView) likes.findViewById(R.id.user_like_list);
		// Newest like first, so p11.jpg leads a first page of at least 10, and loadMoreData brings
		// all 12.
		assertTrue(AppHost.pump(30000, () -> list.mList.size() >= 10 && "收藏者的喜欢".equals(text(likes, R.id.user_like_title_text))));
		assertEquals("p11.jpg", list.mList.get(0).mName);
		list.mListView.loadMoreData();
		assertTrue(AppHost.pump(30000, () -> list.mList.size() == 12));

		// Position header count + 11 is the last row, p0.jpg. The viewer's DATA_NODEID must equal
		// its key's segment after the first colon.
		list.mListView.performItemClick(null, list.mListView.getHeaderViewsCount() + 11, 0);
		Intent viewer = shadowOf(likes).getNextStartedActivity();
		assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(liked.get(0).split(":")[1], viewer.getExtras().getString("DATA_NODEID"));
	}
	@Test
	public void followNewsPagesAndRefreshes() {
		Store.User star = author("更新者", 12);
		Store.User me = user("订阅者");
		Store.Folder theme;
		synchronized (mStore) {
			theme = mStore.folderByName(star.id, "更新者的主题");
			mStore.follow(me.id, theme.key());
		}
		MainActivity main = logIn(me);
		// The first home sub-tab, started with the intent HomePageActivity gives it.
		MyFollowNewsActivity news = Robolectric.buildActivity(MyFollowNewsActivity.class,
				new Intent(main, MyFollowNewsActivity.class).putExtras(main.getIntent().getExtras())).setup().get();
		ListView list = ((MyFollowNewsList) news.findViewById(R.id.nf_list)).mListView;
		// 10 rows and the "more" footer, which loads the rest once shown
		assertTrue(AppHost.pump(30000, () -> rows(list).getCount() >= 11));
		more(list);
		assertTrue(AppHost.pump(30000, () -> rows(list).getCount() == 13));

		synchronized (mStore) {
			// A newest file in the followed theme. After the pull-down reload, the list is back to
			// one page of 11 and begins with it.
			mStore.addFile(theme, star.id, "latest.jpg", 5, "", 0);
		}
		pullDown(list);
		assertTrue(AppHost.pump(30000, () -> rows(list).getCount() == 11
				&& "latest.jpg".equals(((WaterfallFile) rows(list).getItem(0)).mName)));
	}
	@Test
	public void theHomePageOfNoSuchUserCloses() {
		// Opened from a plain Activity with no login. An id the store lacks makes the page finish
		// and show 该用户为非法用户.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		UserHomePageActivity.startActivity(from, "999999999");
		UserHomePageActivity home = AppHost.follow(from, UserHomePageActivity.class);
		assertTrue(AppHost.pump(30000, () -> home.isFinishing()));
		assertEquals("该用户为非法用户", ShadowToast.getTextOfLatestToast());
	}
}
