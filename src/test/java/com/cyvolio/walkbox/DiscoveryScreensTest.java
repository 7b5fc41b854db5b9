/*
 * Drives the discovery screens under Robolectric against the Store held by AppHost.server(). Each
 * test first seeds that Store, inside synchronized(mStore), with themes, folders, files or
 * follows. It then opens a screen through OnStandIn or Robolectric.buildActivity and asserts on
 * what the screen shows or what the Store recorded. logIn runs before every test and leaves mMain
 * as the logged-in MainActivity that most tests start from. The static helpers find, tapMore and
 * click walk a view tree, page a list to its footer, or tap a grid cell by its text. Loads that
 * finish later are polled through AppHost.pump with a condition rather than assumed done.
 */
package com.cyvolio.walkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import com.cyvolio.walkbox.utils.ScrollLayout;
import com.cyvolio.walkbox.protocol.waterfall.PopularUserInfo;
import com.cyvolio.walkbox.view.FolderItemView;
import com.cyvolio.walkbox.view.FolderList;
import com.cyvolio.walkbox.view.LHWaterfallFileItem;
import com.cyvolio.walkbox.view.MoreItemView;
import com.cyvolio.walkbox.view.Panel;
import com.cyvolio.walkbox.view.ReconsFileListView;
import com.cyvolio.walkbox.view.WaterfallFileItemView;

import standin.AppHost;
import standin.Store;

/** The discovery screens: best themes, search, popular, recommended, channels. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryScreensTest {
	/**
	 * MainActivity returned by the login in logIn; most tests open tabs or start other screens
	 * from it.
	 */
	private MainActivity mMain;
	/**
	 * The Store shared with the server; changes here and most reads hold its monitor, so they do
	 * not interleave with other code that synchronizes on the same object.
	 */
	private Store mStore;

	/** Logs in as a user of its own (guide done, following 家常菜), so that the tests share no user state with others. */
	@Before
	public void logIn() throws Exception {
		mStore = AppHost.server().store;
		synchronized (mStore) {
			// The user is created only when missing, so later @Before runs against the same Store
			// reuse it. The check and the add sit in one lock, so two runs cannot both add.
			if (mStore.userByAccount("finder@example.com") == null) {
				// The Store is given the password passed through Store.md5 twice, while login
				// below is given the plain password.
				Store.User u = mStore.addUser("finder@example.com", Store.md5(Store.md5("finder1")), "发现者");
				u.newbieDone = true;
				// Gives the new user a followed folder of another account before any screen opens.
				mStore.follow(u.id, mStore.folderByName(mStore.userByAccount("chef@example.com").id, "家常菜").key());
			}
		}
		// Keeps the MainActivity that OnStandIn.login returns for this account.
		mMain = OnStandIn.login("finder@example.com", "finder1");
	}

	/** The views of class CLS in the tree of V. */
	static <T extends View> List<T> find(View v, Class<T> cls) {
		List<T> l = new ArrayList<T>();
		// Pre-order, depth-first: a view is added before its descendants, so get(0) in the callers
		// is the outermost match.
		if (cls.isInstance(v)) {
			l.add(cls.cast(v));
		}
		// Only ViewGroups have children. A match nested inside another match is collected as well.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				l.addAll(find(((ViewGroup) v).getChildAt(i), cls));
			}
		}
		return l;
	}

	/** Scrolls the list to its end and taps its "more" row. */
	static void tapMore(View list) {
		// Takes the outermost ListView under the given view, since callers pass a wrapper such as
		// a FolderList.
		ListView lv = find(list, ListView.class).get(0);
		// Each check jumps to one position before the last and then looks for a MoreItemView. For
		// a count of 12 the selection is 10. Because the jump sits inside the condition, it is
		// repeated each time the condition is tested, and the footer may appear only after rows
		// have loaded.
		assertTrue(AppHost.pump(30000, () -> {
			lv.setSelection(lv.getCount() - 2);
			return !find(list, MoreItemView.class).isEmpty();
		}));
		// In PulldownListView the footer's click listener calls MoreItemView.load, which asks for
		// the next page.
		find(list, MoreItemView.class).get(0).performClick();
	}

	/** Taps the grid's item whose text view shows the text. */
	static void click(GridView grid, int textId, String text) {
		// Goes through the adapter rather than the grid's children, so items that are not laid out
		// yet are found too. Each item view is built fresh by getView with no convertView.
		for (int i = 0; i < grid.getCount(); i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			if (((TextView) item.findViewById(textId)).getText().toString().equals(text)) {
				// Every matching item is clicked, not only the first. performItemClick is given i
				// as both the position and the id.
				grid.performItemClick(item, i, i);
			}
		}
	}

	/** A theme of its own with n public folders of the lens user, made hottest by category visits. */
	private String theme(String name, int folders) {
		// System.nanoTime makes the code different on each call, so themes added by other tests to
		// the same Store do not clash. The code also serves as the English name.
		String code = "t" + System.nanoTime();
		synchronized (mStore) {
			Store.Theme t = new Store.Theme();
			t.code = code;
			t.engName = code;
			t.name = name;
			mStore.themes.put(code, t);
			for (int i = 0; i < folders; i++) {
				// Folders are owned by the lens account and named name + i. With 12 folders the
				// names run from 藏书0 to 藏书11, and the last argument runs from 1000 to 1011, one
				// value per folder.
				mStore.addFolder(mStore.userByAccount("lens@example.com"), code, name + i, "", 1000 + i);
			}
			// Adds the same metrics line, naming this theme's code, 100 times per call.
			for (int i = 0; i < 100; i++) {
				mStore.metrics.add("pv.metrics.example/UPV?gs=perfectheme&url=" + code);
			}
		}
		return code;
	}

	@Test
	public void bestCategoryOpensItsThemesPageByPage() {
		// Twelve folders, so that the list fills only after it scrolls to the end and fetches
		// more. This is what the loop below waits for.
		String code = theme("藏书", 12);
		synchronized (mStore) {
			mStore.follow(mStore.userByAccount("chef@example.com").id,
					mStore.folderByName(mStore.userByAccount("lens@example.com").id, "藏书0").key());
		}
		// Tab index 3 of the main screen is expected to hold BestFolderActivity.
		BestFolderActivity best = OnStandIn.tab(mMain, 3, BestFolderActivity.class);
		ScrollLayout pages = (ScrollLayout) best.findViewById(R.id.ScrollLayoutTest);
		// The category pages are filled later; clicking before they exist would find no grid to
		// search.
		assertTrue(AppHost.pump(30000, () -> pages.getChildCount() > 0));
		// The theme's cell may sit on any page of the ScrollLayout, so the grid of every page is
		// searched.
		for (int i = 0; i < pages.getChildCount(); i++) {
			click((GridView) pages.getChildAt(i), R.id.bestfolder_item_text, "藏书");
		}
		// Takes the BestFolderListActivity that the category tap started.
		BestFolderListActivity list = AppHost.follow(best, BestFolderListActivity.class);
		FolderList folders = (FolderList) list.findViewById(R.id.fbfl_list);
		// scrolled to its end, the footer shows and asks for page 2
		ListView rows = find(folders, ListView.class).get(0);
		// Each check scrolls to the last position, which brings the footer into view, until both
		// pages, 12 folders in all, are in mList.
		assertTrue(AppHost.pump(30000, () -> {
			rows.setSelection(rows.getCount() - 1);
			return folders.mList.size() == 12;
		}));
		assertEquals("藏书0", folders.mList.get(0).mNodeName);
		// The screen text starts with the header texts in order, then the theme name, before any
		// row.
		assertTrue(AppHost.screenText(list).startsWith("示例云盘\n返回\n藏书\n"));
		// The metrics line sent on opening carries the platform, an empty channel id and this
		// user's id, in that order, ahead of the theme code.
		assertTrue(mStore.metrics.toString().contains("gs=perfectheme&plaf=Android&channelid=&uid=" + mStore.userByAccount("finder@example.com").id + "&url=" + code));
	}

	@Test
	public void searchThemesByKeyword() {
		theme("集邮册", 12);
		BestFolderActivity best = OnStandIn.tab(mMain, 3, BestFolderActivity.class);
		best.findViewById(R.id.bestfolder_btn_search).performClick();
		// Searching with an empty editor only shows a toast; the assertion after it checks that no
		// activity was started.
		assertEquals("请输入搜索关键词！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(best).getNextStartedActivity());
		((EditText) best.findViewById(R.id.bestfolder_search_editor)).setText("集邮");
		best.findViewById(R.id.bestfolder_btn_search).setClickable(true);
		best.findViewById(R.id.bestfolder_btn_search).performClick();
		// Takes the result screen that the second search tap started from the best-folder screen.
		SearchStyleResultActivity result = AppHost.follow(best, SearchStyleResultActivity.class);
		FolderList folders = (FolderList) result.findViewById(R.id.fbfl_list);
		// The first page holds 10 of the 12 matching folders; the footer tap below brings in the
		// remaining 2.
		assertTrue(AppHost.pump(30000, () -> folders.mList.size() == 10));
		// The keyword and the total count, 12, appear on consecutive lines of the result screen.
		assertTrue(AppHost.screenText(result).contains("集邮\n12\n"));
		tapMore(folders);
		assertTrue(AppHost.pump(30000, () -> folders.mList.size() == 12));

		((EditText) best.findViewById(R.id.bestfolder_search_editor)).setText("违禁词");
		best.findViewById(R.id.bestfolder_btn_search).performClick();
		SearchStyleResultActivity refused = AppHost.follow(best, SearchStyleResultActivity.class);
		// A keyword the server refuses: the result screen shows the l_ept_search_illegal string
		// instead of rows.
		assertTrue(AppHost.pump(30000, () -> AppHost.screenText(refused).contains(refused.getString(R.string.l_ept_search_illegal))));
	}

	@Test
	public void aNonMemberAppliesFromTheSearchRowOfAnApplyOnlyFolder() {
		// A name made unique by nanoTime, so the search matches this folder alone.
		String name = "会员" + System.nanoTime();
		Store.Folder f;
		synchronized (mStore) {
			f = mStore.addFolder(mStore.userByAccount("lens@example.com"), "photo", name, "", 1);
			// The test expects a row for a folder with viewStatus 3 to offer the fsbi_apply button
			// to a user who is not a member.
			f.viewStatus = 3;
		}
		SearchStyleResultActivity.startActivity(mMain, name);
		SearchStyleResultActivity result = AppHost.follow(mMain, SearchStyleResultActivity.class);
		assertTrue(AppHost.pump(30000, () -> AppHost.screenText(result).contains(name + "\n")));
		result.findViewById(R.id.fsbi_apply).performClick();
		// After the tap the row text changes to 已申请, and the check below finds the user in the
		// folder's applicants.
		assertTrue(AppHost.pump(30000, () -> AppHost.screenText(result).contains("已申请")));
		synchronized (mStore) {
			assertTrue(f.applicants.contains(mStore.userByAccount("finder@example.com").id));
		}
	}

	/** A theme with a folder of the given files (public, owned by the lens user). */
	private String themeWithFiles(String name, String... files) {
		// theme names its single folder name + "0", which is the folder looked up next.
		String code = theme(name, 1);
		synchronized (mStore) {
			Store.Folder f = mStore.folderByName(mStore.userByAccount("lens@example.com").id, name + "0");
			for (String file : files) {
				// Every file is added with the folder owner's id, so all of them belong to the
				// lens account.
				mStore.addFile(f, f.ownerId, file, 1000, "", 2000);
			}
		}
		return code;
	}

	@Test
	public void popularWaterfallAndItsSubCategories() {
		String name = "手账" + System.nanoTime();
		themeWithFiles(name, "page1.pdf", "page2.pdf");
		HomePageActivity home = OnStandIn.tab(mMain, 0, HomePageActivity.class);
		PopularActivity pop = OnStandIn.tab(home, 1, PopularActivity.class);
		GridView menu = (GridView) pop.findViewById(R.id.panelContent);
		// the next page of all files, once asked, is awaited: the list would append it even after a switch
		assertTrue(AppHost.pump(30000, () -> menu.getCount() > 1
				&& find(pop.mWaterfallView, WaterfallFileItemView.class).size() > 2
				&& !(Boolean) org.robolectric.util.ReflectionHelpers.getField(pop.mWaterfallView, "mIsLoading")));
		// a tap on the category handle opens the panel, another closes it
		Panel panel = (Panel) pop.findViewById(R.id.topPanel);
		// The first round expects the panel to open, the second expects it to close. Each round
		// sends a down and then an up to the handle.
		for (boolean open : new boolean[] {true, false}) {
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
				// MotionEvent.obtain is given down time 0, event time 0, the action, x 5, y 5 and
				// meta state 0.
				pop.findViewById(R.id.panelHandle).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
			}
			// The menu grid's visibility must follow the panel state: visible only while it is
			// open.
			assertTrue(AppHost.pump(10000, () -> panel.isOpen() == open && (menu.getVisibility() == View.VISIBLE) == open));
		}
		click(menu, R.id.popular_item_text, name);
		// After the sub-category is chosen, only its two files remain as cells.
		assertTrue(AppHost.pump(30000, () -> find(pop.mWaterfallView, WaterfallFileItemView.class).size() == 2));
		WaterfallFileItemView file = find(pop.mWaterfallView, WaterfallFileItemView.class).get(0);
		file.performClick();
		// The started intent is read from home, not from pop.
		Intent viewer = shadowOf(home).getNextStartedActivity();
		assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer intent carries the clicked file's node id under DATA_NODEID.
		assertEquals(file.getFile().mNodeId, viewer.getStringExtra("DATA_NODEID"));
	}

	@Test
	public void recommendedThemesComeFromTheThemesIFollow() {
		// Twenty-one folders, so that a first page of 20 is full and a second page exists.
		theme("同好", 21);
		synchronized (mStore) {
			mStore.addFolder(mStore.userByAccount("lens@example.com"), "food", "私房菜", "", 1);
		}
		HomePageActivity home = OnStandIn.tab(mMain, 0, HomePageActivity.class);
		RecommendActivity rec = OnStandIn.tab(home, 2, RecommendActivity.class);
		// Waits for the first page, exactly 20 folders.
		assertTrue(AppHost.pump(30000, () -> rec.mlistview.mList.size() == 20));
		// the new folder of the theme I follow is among them
		assertTrue(rec.mlistview.mList.stream().anyMatch(b -> b.mNodeName.equals("私房菜")));
		tapMore(rec.mlistview);
		// The footer tap must add rows beyond the first 20.
		assertTrue(AppHost.pump(30000, () -> rec.mlistview.mList.size() > 20));
		find(rec.mlistview, FolderItemView.class).get(0).performClick();
		Intent folder = shadowOf(home).getNextStartedActivity();
		assertEquals(FolderActivity.class.getName(), folder.getComponent().getClassName());
		// Opening a folder from this list sends a metrics line with gs=sameliketheme. It is
		// polled, as it may be recorded after the click returns.
		assertTrue(AppHost.pump(30000, () -> mStore.metrics.toString().contains("gs=sameliketheme")));
	}

	@Test
	public void searchFilesAsAListAndAsAWaterfall() {
		// Only the two files named after this word match; other.pdf shares the folder but not the
		// word.
		String word = "scan" + System.nanoTime();
		themeWithFiles("扫描", word + "-1.pdf", word + "-2.pdf", "other.pdf");
		Intent in = new Intent(mMain, SearchFileResultActivity.class).putExtra("DATA_KEYWORD", word);
		// Built directly with the keyword extra, so no search form is involved.
		SearchFileResultActivity list = Robolectric.buildActivity(SearchFileResultActivity.class, in).setup().get();
		ReconsFileListView files = (ReconsFileListView) list.findViewById(R.id.search_file_list);
		assertTrue(AppHost.pump(30000, () -> files.mList.size() == 2));

		in = new Intent(mMain, SearchWaterFallResultActivity.class).putExtra("DATA_KEYWORD", word);
		SearchWaterFallResultActivity fall = Robolectric.buildActivity(SearchWaterFallResultActivity.class, in).setup().get();
		assertTrue(AppHost.pump(30000, () -> find(fall.getWindow().getDecorView(), LHWaterfallFileItem.class).size() == 2));
		// sri_resultnum shows the number of matches as plain text.
		assertEquals("2", ((TextView) fall.findViewById(R.id.sri_resultnum)).getText().toString());

		in = new Intent(mMain, SearchFileResultActivity.class).putExtra("DATA_KEYWORD", "违禁词");
		SearchFileResultActivity refused = Robolectric.buildActivity(SearchFileResultActivity.class, in).setup().get();
		// The list screen and the waterfall screen word the refusal differently, so each assertion
		// uses its own screen's exact text.
		assertTrue(AppHost.pump(30000, () -> AppHost.screenText(refused).contains("根据相关法律和政策，搜索结果未予显示")));
		in = new Intent(mMain, SearchWaterFallResultActivity.class).putExtra("DATA_KEYWORD", "违禁词");
		SearchWaterFallResultActivity refusedFall = Robolectric.buildActivity(SearchWaterFallResultActivity.class, in).setup().get();
		assertTrue(AppHost.pump(30000, () -> AppHost.screenText(refusedFall).contains("根据相关法律法规和政策，搜索结果未予显示。")));
	}

	@Test
	public void aChannelLeftWhileLoadingRefreshesOnReturn() {
		String name = "潜水" + System.nanoTime();
		String code = themeWithFiles(name, "reef.pdf");
		Intent in = new Intent(mMain, ChannelsResultActivity.class).putExtra("DATA_NAME", name).putExtra("DATA_CODE", code);
		// Declared outside the lock so that the block can assign it and the test can use it
		// afterwards.
		ActivityController<ChannelsResultActivity> channel;
		synchronized (mStore) {
			// the stand-in answers the first page only once the screen has gone to the background
			channel = Robolectric.buildActivity(ChannelsResultActivity.class, in).setup().pause();
		}
		// getCurrentActivity gives the embedded AllWatchActivity, whose waterfall holds the
		// loading flag.
		AllWatchActivity all = (AllWatchActivity) channel.get().getCurrentActivity();
		// Waits, with the screen paused, until the held first-page load has finished and
		// mIsLoading is false again.
		assertTrue(AppHost.pump(30000, () -> !(Boolean) ReflectionHelpers.getField(all.mWaterfallView, "mIsLoading")));
		channel.resume();
		// After resume an explicit refresh must end with exactly the one file cell.
		all.mWaterfallView.refresh();
		assertTrue(AppHost.pump(30000, () -> find(all.mWaterfallView, LHWaterfallFileItem.class).size() == 1));
		// leaving and returning again builds new cells; the old one is gone from the window too
		LHWaterfallFileItem cell = find(all.mWaterfallView, LHWaterfallFileItem.class).get(0);
		// A second pause and resume cycle on the same controller.
		channel.pause().resume();
		assertTrue(AppHost.pump(30000, () -> find(all.mWaterfallView, LHWaterfallFileItem.class).size() == 1));
		// The old cell must be detached, which shows that the cells were rebuilt rather than a
		// second set added beside the first.
		assertFalse(cell.isAttachedToWindow());
	}

	@Test
	public void channelTabs() {
		String name = "露营" + System.nanoTime();
		String code = themeWithFiles(name, "tent.pdf");
		synchronized (mStore) {
			// Ten chef folders in the theme plus the one lens folder make 11, the count the themes
			// tab must reach.
			for (int i = 0; i < 10; i++) {
				mStore.addFolder(mStore.userByAccount("chef@example.com"), code, "野炊" + i, "", 1);
			}
			// Adds the lens id to the set kept under the finder id, creating the set if absent.
			// The final loop expects follow state 1 for lens and 2 for the other listed user.
			mStore.fans.computeIfAbsent(mStore.userByAccount("finder@example.com").id, k -> new java.util.HashSet<String>())
					.add(mStore.userByAccount("lens@example.com").id);
		}
		Intent in = new Intent(mMain, ChannelsResultActivity.class).putExtra("DATA_NAME", name).putExtra("DATA_CODE", code);
		ChannelsResultActivity channel = Robolectric.buildActivity(ChannelsResultActivity.class, in).setup().get();
		// The channel header shows the theme name followed by 达人.
		assertTrue(AppHost.screenText(channel).contains(name + "达人"));

		AllWatchActivity all = OnStandIn.tab(channel, 0, AllWatchActivity.class);
		assertTrue(AppHost.pump(30000, () -> find(all.mWaterfallView, LHWaterfallFileItem.class).size() == 1));
		find(all.mWaterfallView, LHWaterfallFileItem.class).get(0).performClick();
		// The viewer intent is read from the channel activity, which is cast to Activity for
		// shadowOf.
		assertEquals(FileViewerActivity.class.getName(), shadowOf((android.app.Activity) channel).getNextStartedActivity().getComponent().getClassName());

		HotThemeActivity themes = OnStandIn.tab(channel, 1, HotThemeActivity.class);
		// the footer asks for page 2 as soon as it shows
		assertTrue(AppHost.pump(30000, () -> themes.mFolderList.mList.size() == 11));

		PopularUserActivity users = OnStandIn.tab(channel, 2, PopularUserActivity.class);
		// Waits for two users with the first one's follow state filled in as nonzero, since the
		// state may arrive after the list itself.
		assertTrue(AppHost.pump(30000, () -> users.mPopularUserList.mList.size() == 2
				&& ((PopularUserInfo) users.mPopularUserList.mList.get(0)).mFollowstate != 0));
		for (Object o : users.mPopularUserList.mList) {
			PopularUserInfo u = (PopularUserInfo) o;
			// Lens, the user put in the fans set above, must show 1; the other user must show 2.
			assertEquals(u.mUserName.equals("lens@example.com") ? 1 : 2, u.mFollowstate);
		}
	}
}
