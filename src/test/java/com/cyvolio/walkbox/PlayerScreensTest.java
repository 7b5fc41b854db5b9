/*
 * Robolectric tests that drive the app's player screens (cloud video, two cloud audio players and
 * the gathered-video player) against a logged-in user and the Store that AppHost's server reads.
 * Tests create files through folder or song, which write into the Store under its lock and turn
 * stored nodes into the File objects the screens take. They then start a screen and take hold of
 * it with AppHost.follow. They wait on AppHost.pump conditions and reach popup controls through
 * find and control. ShadowMediaPlayer reports every source as LENGTH_MS long, so time displays can
 * be checked digit by digit.
 */
package com.cyvolio.walkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.utils.CloudVideo;
import com.cyvolio.walkbox.utils.XLHttpServer;
import com.mpatric.mp3agic.ID3v24Tag;

import standin.AppHost;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
	/** 1:02:05, so the time display has a digit in every place. */
	private static final int LENGTH_MS = 3725000;

	/**
	 * Set afresh before each test; read for system services such as AudioManager.
	 */
	private Application app;
	/**
	 * Shared with the server's request handling, so every read or change below holds its lock;
	 * holding it also keeps the server from answering until the lock is released.
	 */
	private Store store;
	/**
	 * The activity left after login; the players are started from it and the tests follow them
	 * from it.
	 */
	private Activity caller;

	@Before
	public void logIn() throws Exception {
		// The media provider makes every source 3725000 ms long with no preparation delay: 3725 s
		// is 62 min 5 s, which the players show as 1:02:05.
		app = RuntimeEnvironment.getApplication();
		store = AppHost.server().store;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0));
		caller = OnStandIn.login("demo@example.com", "demo123");
	}

	/** Files of a new folder of lens@example.com, as FolderActivity hands them on. */
	private ArrayList<File> folder(String name, String... files) {
		// Each file gets size 40000 and a creation time in whole seconds, the unit the Store's
		// timestamps take here.
		ArrayList<File> list = new ArrayList<File>();
		synchronized (store) {
			Store.User owner = store.userByAccount("lens@example.com");
			Store.Folder f = store.addFolder(owner, "photo", name, "", System.currentTimeMillis() / 1000);
			for (String n : files) {
				list.add(file(store.addFile(f, owner.id, n, 40000, "", System.currentTimeMillis() / 1000)));
			}
		}
		return list;
	}

	/** A stored file as FolderActivity hands it on. */
	private File file(Store.FileNode node) {
		// Owner and folder owner get the same id, since the folder and its files belong to one
		// user.
		File file = new File();
		file.mUserId = file.mFolderUserId = node.ownerId;
		file.mNodeId = node.nodeId;
		file.mFolderNodeId = node.folderId;
		file.mPath = store.folderOf(node).path();
		file.mName = node.name;
		file.mGcid = node.gcid;
		return file;
	}

	/** A song of lens@example.com's folder FOLDER, stored with its bytes as an upload is. */
	private File song(String folder, String name, byte[] mp3) {
		return file(OnStandIn.file("lens@example.com", folder, name, mp3, ""));
	}

	/** Two MPEG-1 layer III frames (32 kbit/s, 44.1 kHz, silent) after an ID3v2 tag of these texts. */
	private static byte[] mp3(String title, String singer, String album, String lyrics) throws Exception {
		// Null arguments leave that frame empty, as the second songs of the audio tests use to
		// show a song without a title, album or lyrics.
		ID3v24Tag tag = new ID3v24Tag();
		tag.setTitle(title);
		tag.setArtist(singer);
		tag.setAlbum(album);
		tag.setLyrics(lyrics);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(tag.toBytes());
		// 0xFF 0xFB 0x10 is frame sync, MPEG-1 layer III without CRC, bitrate index 1 and
		// sample-rate index 0. 144 × 32000 / 44100 ≈ 104.5, so one unpadded frame is 104 bytes and
		// the rest stay zero.
		byte[] frame = new byte[104];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = 0x10;
		b.write(frame);
		b.write(frame);
		return b.toByteArray();
	}

	private Store.FileNode node(File f) {
		synchronized (store) {
			// Files are keyed "userId:nodeId", so a File's two ids find its node.
			return store.files.get(f.mUserId + ":" + f.mNodeId);
		}
	}

	/** Sets what the stand-in's transcoder holds for a file. */
	private void media(File f, Consumer<Store.Media> change) {
		synchronized (store) {
			// The change runs under the Store lock, so the server never reads a half-changed media
			// record.
			change.accept(store.mediaOf(node(f)));
		}
	}

	/** What the device's window system does once the video view is shown: its surface exists. */
	private static void showSurface(CloudVideo video) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(video)).getFakeSurfaceHolder();
		// The callbacks are copied first so that a callback that adds or removes callbacks during
		// surfaceCreated does not disturb the loop.
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			c.surfaceCreated(holder);
		}
	}

	/**
	 * A view of the activity's windows, its popups included; where popups repeat an id, the one
	 * the screen wired (a click or seek listener) wins.
	 */
	private static View find(Activity a, int id) {
		// The window manager's roots include popup windows, which findViewById on the activity
		// alone would not search.
		ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
		View found = a.findViewById(id);
		for (View root : wm.getViews()) {
			View v = root.findViewById(id);
			// The first root whose view carries a click or seek-bar listener is returned at once.
			// Otherwise the activity's own view is kept, or failing that the first non-null view
			// from the roots.
			if (v != null && (v.hasOnClickListeners() || v instanceof SeekBar && shadowOf((SeekBar) v).getOnSeekBarChangeListener() != null)) {
				return v;
			}
			found = found == null ? v : found;
		}
		return found;
	}

	/** The picture an image with this id shows (the popups of both players have time digits). */
	private static int shownRes(Activity a, int id) {
		ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
		for (View root : wm.getViews()) {
			ImageView v = (ImageView) root.findViewById(id);
			// Only a view with a drawable counts, so an unset digit in one popup does not hide the
			// set one in another. 0 is returned when none has one, and no resource id is 0, so a
			// digit assertion then fails.
			if (v != null && v.getDrawable() != null) {
				return shadowOf(v.getDrawable()).getCreatedFromResId();
			}
		}
		return 0;
	}

	/** The user drags a seek bar to progress. */
	private static void drag(Activity a, int id, int progress) {
		SeekBar bar = (SeekBar) control(a, id);
		bar.setProgress(progress);
		// The listener is also called directly with fromUser true, the flag a real drag carries
		// and programmatic setProgress does not.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	private static MotionEvent touch(long time, int action) {
		// One fixed point at (200, 200) with no meta state; tests vary only time and action.
		return MotionEvent.obtain(time, time, action, 200, 200, 0);
	}

	/** A control of the player's popups; while they are hidden, a tap on the screen shows them. */
	private static View control(Activity a, int id) {
		if (find(a, id) == null) {
			// A down and an up 50 ms apart make a single tap. The screen then gets up to 15 s of
			// pumping to show its popups before the control is looked up again.
			long t = SystemClock.uptimeMillis();
			a.onTouchEvent(touch(t, MotionEvent.ACTION_DOWN));
			a.onTouchEvent(touch(t + 50, MotionEvent.ACTION_UP));
			assertTrue(AppHost.pump(15000, () -> find(a, id) != null));
		}
		return find(a, id);
	}

	/**
	 * The cloud video player on the first of these files, whose HD version is ready, once it plays
	 * with its quality button shown.
	 */
	private CloudVideoActivity playWithHdReady(ArrayList<File> files) {
		// hdTransState 4 is the state under which this player shows its quality button, which the
		// pump below waits for.
		media(files.get(0), m -> m.hdTransState = 4);
		VodController.startCloudVideoPlay(caller, files.get(0), 101, files);
		CloudVideoActivity player = AppHost.follow(caller, CloudVideoActivity.class);
		CloudVideo video = (CloudVideo) player.findViewById(R.id.vv);
		showSurface(video);
		// Playback starts only after showSurface, because the player waits for its surface to
		// exist.
		assertTrue(AppHost.pump(20000, () -> video.isPlaying() && find(player, R.id.def_change_button).isShown()));
		return player;
	}

	@Test
	public void videoPlaysInNormalAndHdAndStepsThroughTheFolder() {
		ArrayList<File> files = folder("影片", "trip.mp4", "party.mp4");
		CloudVideoActivity player = playWithHdReady(files);
		CloudVideo video = (CloudVideo) player.findViewById(R.id.vv);
		// Playback starts on the normal-quality address (HD false), even though HD is ready.
		assertEquals(DataSource.toDataSource(Store.vodUrl(node(files.get(0)), false)), shadowOf(video.mMediaPlayer).getDataSource());
		// 1:02:05 in gray, then the played time counts up in green
		int[] total = {R.id.total_player_hour, R.id.total_player_ten_minute, R.id.total_player_one_minute,
				R.id.total_player_ten_second, R.id.total_player_one_second};
		int[] digits = {R.drawable.gray_1, R.drawable.gray_0, R.drawable.gray_2, R.drawable.gray_0, R.drawable.gray_5};
		for (int i = 0; i < total.length; i++) {
			assertEquals(digits[i], shownRes(player, total[i]));
		}
		// Waiting for green 2 in the seconds place shows the played-time display advances while
		// playing.
		assertTrue(AppHost.pump(20000, () -> shownRes(player, R.id.has_player_one_second) == R.drawable.green_2));

		control(player, R.id.playbutton).performClick();
		assertFalse(video.isPlaying());
		control(player, R.id.playbutton).performClick();
		assertTrue(video.isPlaying());
		// 600000 ms is 10:00, well inside the 62:05 length, so the seek is not clamped.
		drag(player, R.id.seekbar, 600000);
		assertTrue(AppHost.pump(15000, () -> video.getCurrentPosition() >= 600000));

		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		drag(player, R.id.sound_seekbar, 40);
		// Volume is a percentage of the stream maximum with integer division; a maximum of 15 at
		// 40 gives 15 × 40 / 100 = 6.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		control(player, R.id.sound_button).performClick();
		assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
		control(player, R.id.sound_button).performClick();
		assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));

		// The window starts without the fullscreen flag, so the check after the taps shows the
		// taps set it.
		assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		long t = SystemClock.uptimeMillis();
		// Down, up, then a second down 150 ms after the first form a double tap, and that sets the
		// fullscreen flag.
		player.onTouchEvent(touch(t, MotionEvent.ACTION_DOWN));
		player.onTouchEvent(touch(t + 50, MotionEvent.ACTION_UP));
		player.onTouchEvent(touch(t + 150, MotionEvent.ACTION_DOWN));
		assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// HD goes on where normal was
		control(player, R.id.def_change_button).performClick();
		assertTrue(AppHost.pump(20000, () -> video.isPlaying()
				&& DataSource.toDataSource(Store.vodUrl(node(files.get(0)), true)).equals(shadowOf(video.mMediaPlayer).getDataSource())));
		// The HD source resumes near 10:00 rather than from the start.
		assertTrue(AppHost.pump(15000, () -> video.getCurrentPosition() >= 600000));

		control(player, R.id.next_button).performClick();
		assertTrue(AppHost.pump(20000, () -> video.isPlaying()
				&& DataSource.toDataSource(Store.vodUrl(node(files.get(1)), false)).equals(shadowOf(video.mMediaPlayer).getDataSource())));
		// at its beginning, not where the switch was
		assertTrue(video.getCurrentPosition() < 5000);
		assertEquals("party.mp4", ((TextView) control(player, R.id.video_name)).getText().toString());
		// The second file has no HD state set, so after moving to it the quality button is hidden.
		assertTrue(AppHost.pump(20000, () -> control(player, R.id.def_change_button).getVisibility() == View.INVISIBLE));
	}

	@Test
	public void videoGoesOnCountingWhenTheOtherQualityFails() {
		ArrayList<File> files = folder("画质", "clip.mp4");
		CloudVideoActivity player = playWithHdReady(files);
		CloudVideo video = (CloudVideo) player.findViewById(R.id.vv);
		// the walkbox session runs out, so the server answers the switch with an error
		synchronized (store) {
			// Clearing every session's walkbox id makes the server refuse the quality switch.
			for (Store.Session s : store.sessions.values()) {
				s.walkboxId = null;
			}
		}
		control(player, R.id.def_change_button).performClick();
		assertTrue(AppHost.pump(20000, () -> "抱歉,高清版没有准备好.请稍候重试".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(AppHost.pump(5000, video::isPlaying));
		SeekBar bar = (SeekBar) control(player, R.id.seekbar);
		int shown = bar.getProgress();
		// The seek bar gains at least 2000 ms after the failed switch, so progress keeps updating
		// on the first source.
		assertTrue(AppHost.pump(5000, () -> bar.getProgress() >= shown + 2000));
	}

	@Test
	public void videoLeftBeforeItsAddressComesDoesNotPlay() {
		ArrayList<File> files = folder("离开", "gone.mp4");
		VodController.startCloudVideoPlay(caller, files.get(0), 101, files);
		CloudVideoActivity player;
		// the server answers only after the user has pressed back
		synchronized (store) {
			// All of this runs while the Store lock is held, so the player's request for the
			// address waits until after back is pressed.
			player = AppHost.follow(caller, CloudVideoActivity.class);
			showSurface((CloudVideo) player.findViewById(R.id.vv));
			player.onBackPressed();
		}
		assertTrue(player.isFinishing());
		CloudVideo video = (CloudVideo) player.findViewById(R.id.vv);
		// The condition is never true, so this just lets 3 s of queued work run, including the
		// late server answer.
		AppHost.pump(3000, () -> false);
		assertFalse(video.isPlaying());
		// No MediaPlayer was ever created for the left screen.
		assertEquals(null, video.mMediaPlayer);
	}

	@Test
	public void videoNotTranscodedYetOffersToCacheIt() {
		ArrayList<File> files = folder("未转码", "raw.mp4");
		// transState 2 marks the file as not yet transcoded, which makes the player finish instead
		// of playing.
		media(files.get(0), m -> m.transState = 2);
		FileViewerActivity.startActivity(caller, files.get(0).mUserId, files.get(0).mNodeId, null);
		FileViewerActivity viewer = AppHost.follow(caller, FileViewerActivity.class);
		VodController.startCloudVideoPlay(viewer, files.get(0), 101, files);
		// The request is taken before the player is followed, so its intent can be paired with the
		// player's result.
		Intent request = shadowOf(viewer).peekNextStartedActivityForResult().intent;
		CloudVideoActivity player = AppHost.follow(viewer, CloudVideoActivity.class);
		assertTrue(AppHost.pump(20000, player::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		// The result is handed back by hand because the viewer under Robolectric does not receive
		// it on its own; the viewer then opens the caching dialog.
		shadowOf(viewer).receiveResult(request, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		assertTrue(AppHost.pump(15000, () -> ShadowDialog.getLatestDialog() != null));
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("云端文件尚未准备好，是否缓存到本地?"));
	}

	private static String shownText(Activity a, int id) {
		// The find rules apply, so popup copies of a text view resolve the same way as controls.
		return ((TextView) find(a, id)).getText().toString();
	}

	@Test
	public void audioPlaysWithTagsCoverAndLyricsInStep() throws Exception {
		ArrayList<File> files = new ArrayList<File>(Arrays.asList(song("歌单", "morning.mp3", mp3("清晨", "晨光乐队", "日出",
				"[00:00.50]第一句\n[00:03.00]第二句\n[00:06.00]第三句\n[00:09.00]尾声")),
				song("歌单", "evening.mp3", mp3(null, "夜航", null, null))));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The listener records each MediaPlayer created, so the test can check that one player is
		// made and reused for the next track.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		VodController.startCloudAudioPlay(caller, files.get(0), files, 101);
		CloudAudioActivity player = AppHost.follow(caller, CloudAudioActivity.class);
		// Exactly one player created and playing means the screen did not open a second one while
		// starting.
		assertTrue(AppHost.pump(20000, () -> players.size() == 1 && players.get(0).isPlaying()));
		MediaPlayer mp = players.get(0);
		assertEquals(DataSource.toDataSource(Store.audioUrl(node(files.get(0)))), shadowOf(mp).getDataSource());
		assertTrue(AppHost.pump(20000, () -> shownText(player, R.id.song_singer).equals("晨光乐队")
				&& ((ImageView) find(player, R.id.singer_avatar)).getDrawable() != null));
		assertEquals("日出", shownText(player, R.id.song_album));
		assertEquals("清晨", shownText(player, R.id.song_name));
		// 62:05 shows the minutes' last digit: 2:05
		assertEquals(R.drawable.gray_2, shownRes(player, R.id.total_minute));
		assertEquals(R.drawable.gray_0, shownRes(player, R.id.total_ten_second));
		assertEquals(R.drawable.gray_5, shownRes(player, R.id.total_one_second));
		// The current line is the one stamped 00:03.00 and the next the one at 00:06.00, so
		// playback is between 3 s and 6 s.
		assertTrue(AppHost.pump(20000, () -> shownText(player, R.id.lrc_textview).equals("第二句")));
		assertEquals("第三句", shownText(player, R.id.nextlrc_textview));

		drag(player, R.id.seekbar, 60000);
		// 60000 ms is 1:00, inside the 62:05 length.
		assertTrue(AppHost.pump(15000, () -> mp.getCurrentPosition() >= 60000));
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		drag(player, R.id.sound_seekbar, 80);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 80 / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		find(player, R.id.play_song).performClick();
		assertFalse(mp.isPlaying());

		find(player, R.id.next_song).performClick();
		// The same MediaPlayer object is checked, so the next track reuses it with a new data
		// source.
		assertTrue(AppHost.pump(20000, () -> mp.isPlaying()
				&& DataSource.toDataSource(Store.audioUrl(node(files.get(1)))).equals(shadowOf(mp).getDataSource())));
		assertTrue(AppHost.pump(20000, () -> shownText(player, R.id.song_singer).equals("夜航")));
		// The next track plays, so one tap pauses it.
		find(player, R.id.play_song).performClick();
		assertFalse(mp.isPlaying());
	}

	@Test
	public void newAudioPlayerSwitchesBetweenPlayerAndList() throws Exception {
		ArrayList<File> files = new ArrayList<File>(Arrays.asList(song("新歌单", "rain.mp3", mp3(null, "雨声", null, null)),
				song("新歌单", "wind.mp3", mp3(null, "风声", null, null))));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		// The 0 here is the position argument this screen takes; the page test passes a different
		// value.
		CloudAudioNewActivity.startCloudAudio(caller, files.get(0), files, 0, 101);
		CloudAudioNewActivity player = AppHost.follow(caller, CloudAudioNewActivity.class);
		assertTrue(AppHost.pump(20000, () -> players.size() == 1 && players.get(0).isPlaying()
				&& shownText(player, R.id.audio_singer_text).equals("雨声")));
		MediaPlayer mp = players.get(0);
		assertEquals(DataSource.toDataSource(Store.audioUrl(node(files.get(0)))), shadowOf(mp).getDataSource());
		// 62:05
		int[] total = {R.id.audio_total_ten_minute, R.id.audio_total_one_minute, R.id.audio_total_ten_second, R.id.audio_total_one_second};
		// These digits use drawable levels on one image instead of separate resources: 62:05 gives
		// 6, 2, 0 and 5.
		int[] levels = {6, 2, 0, 5};
		for (int i = 0; i < total.length; i++) {
			assertEquals(levels[i], ((ImageView) player.findViewById(total[i])).getDrawable().getLevel());
		}

		ViewFlipper pages = (ViewFlipper) player.findViewById(R.id.audio_container_layout);
		// The change view flips between the player page (child 0) and the list page (child 1).
		player.findViewById(R.id.audio_play_change_view).performClick();
		assertEquals(1, pages.getDisplayedChild());
		ListView list = (ListView) player.findViewById(R.id.audio_play_list);
		assertTrue(AppHost.pump(15000, () -> text(list).contains("wind.mp3")));
		// Position 1 is the second track, wind.mp3, which is what the checks below expect to play.
		list.performItemClick(null, 1, 1);
		assertTrue(AppHost.pump(20000, () -> mp.isPlaying()
				&& DataSource.toDataSource(Store.audioUrl(node(files.get(1)))).equals(shadowOf(mp).getDataSource())
				&& shownText(player, R.id.audio_singer_text).equals("风声")));
		player.findViewById(R.id.audio_play_change_view).performClick();
		assertEquals(0, pages.getDisplayedChild());
	}

	@Test
	public void newAudioPlayerListAddsItsNextPageOnce() {
		String[] names = new String[21];
		for (int i = 0; i < names.length; i++) {
			names[i] = "曲" + i + ".mp3";
		}
		// Files 0 to 20 are created in order, so file 0 is the oldest.
		ArrayList<File> files = folder("两页歌单", names);
		// page 1 of the folder's list, newest first: 曲20 ... 曲1
		ArrayList<File> page = new ArrayList<File>(files.subList(1, 21));
		Collections.reverse(page);
		for (File f : page) {
			f.mPageNo = 1;
		}
		CloudAudioNewActivity.startCloudAudio(caller, page.get(0), page, 2, 101);
		CloudAudioNewActivity player = AppHost.follow(caller, CloudAudioNewActivity.class);
		player.findViewById(R.id.audio_play_change_view).performClick();
		ListView list = (ListView) player.findViewById(R.id.audio_play_list);
		// the list shown asks for page 2, which adds 曲0 alone: 21 tracks and the footer
		assertTrue(AppHost.pump(15000, () -> list.getCount() > 21));
		// 22 right after the count passed 21 shows the page was appended once; a second append
		// would raise it further.
		assertEquals(22, list.getCount());
	}

	@Test
	public void gatheredVideoPlaysFromTheLocalM3u8() throws Exception {
		synchronized (store) {
			// The three values are segment lengths in seconds for the site id XNDE2 found in the
			// page URL below.
			store.siteVideos.put("XNDE2", new double[] {10.5, 9.8, 4.2});
		}
		// Port 0 picks a free loopback port; the socket closes at the end of the block, so the
		// app's own server can bind that port.
		try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			XLHttpServer.ZHOUPENG_SERVER_PORT = probe.getLocalPort();
		}
		File file = folder("采集", "gathered.mp4").get(0);
		file.mPageUrl = "http://v.youku.com/v_show/id_XNDE2.html";
		GatherVideoActivity.startGatherVideoPlay(caller, file);
		GatherVideoActivity player = AppHost.follow(caller, GatherVideoActivity.class);
		CloudVideo video = (CloudVideo) player.findViewById(R.id.vv);
		showSurface(video);
		String local = "http://127.0.0.1:" + XLHttpServer.ZHOUPENG_SERVER_PORT + "/gather.m3u8";
		assertTrue(AppHost.pump(20000, () -> video.isPlaying()));
		assertEquals(DataSource.toDataSource(local), shadowOf(video.mMediaPlayer).getDataSource());
		// The total time still comes from the media provider's 3725000 ms, so the seconds digit is
		// 5.
		assertEquals(R.drawable.gray_5, shownRes(player, R.id.total_player_one_second));

		// what the player reads: the site's list with whole-second lengths
		HttpURLConnection c = (HttpURLConnection) new URL(local).openConnection();
		String m3u8 = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(200, c.getResponseCode());
		assertTrue(m3u8, m3u8.startsWith("#EXTM3U\r\n"));
		// Lengths are truncated, not rounded: 10.5 becomes 10 and 4.2 becomes 4, and the segment
		// index follows the segment's place in the list.
		assertTrue(m3u8, m3u8.contains("#EXTINF:10,\r\nhttp://v.youku.com/player/getMpegtsPath/XNDE2/0.ts"));
		assertTrue(m3u8, m3u8.contains("#EXTINF:4,\r\nhttp://v.youku.com/player/getMpegtsPath/XNDE2/2.ts"));

		// once the screen is left and gone, its progress poll writes to its views no more
		assertTrue(AppHost.pump(15000, () -> video.getCurrentPosition() > 2000));
		SeekBar bar = (SeekBar) control(player, R.id.seekbar);
		player.onBackPressed();
		// Pause and destroy are run by hand so the activity is really gone before its poll is
		// checked.
		android.app.Instrumentation host = new android.app.Instrumentation();
		host.callActivityOnPause(player);
		host.callActivityOnDestroy(player);
		// The bar is reset after destroy, so any later update by the poll would show as a non-zero
		// progress.
		bar.setProgress(0);
		AppHost.pump(2500, () -> false);
		assertEquals(0, bar.getProgress());
	}

	@Test
	public void audioNotReadyReturnsToTheCaller() {
		ArrayList<File> files = folder("转码中", "late.mp3");
		// transState 3 is another not-ready state; this player finishes with a result for its
		// caller.
		media(files.get(0), m -> m.transState = 3);
		VodController.startCloudAudioPlay(caller, files.get(0), files, 101);
		CloudAudioActivity player = AppHost.follow(caller, CloudAudioActivity.class);
		assertTrue(AppHost.pump(20000, player::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		// The result carries the file back under CLOUD_FILE_INDEX so the caller knows which file
		// failed.
		assertNotNull(shadowOf(player).getResultIntent().getParcelableExtra(VodController.CLOUD_FILE_INDEX));
	}

	private static String text(View v) {
		// Each TextView's text is followed by a newline, and children are visited depth first, so
		// contains checks see every text under the view.
		StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
