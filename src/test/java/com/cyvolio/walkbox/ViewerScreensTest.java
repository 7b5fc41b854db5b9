/*
 * Checks the file page and the viewers it opens for PDF, archive, GIF, picture, app and unknown
 * files. Each test starts from a logged-in MainActivity and places files in the store of the
 * server AppHost runs. Several tests build their file content in memory: rar writes an archive of
 * stored entries, gif a small animated image, and listing the folder list a feed hands over. Tests
 * follow each started activity with AppHost.follow and wait on visible state with AppHost.pump.
 * Most end by checking that the file behind an ACTION_VIEW intent holds exactly the stored data,
 * and the store's download counter shows whether a second open fetched the file again.
 */
package com.cyvolio.walkbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.file.FileList;
import com.cyvolio.walkbox.service.IFeedBoxService;

import standin.AppHost;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class ViewerScreensTest {

    /** Opens the file page the way a feed item does and waits until its details are shown. */
    private static FileViewerActivity openFile(MainActivity main, Store.FileNode n) {
        // A null list means the page is opened for the one file alone; the wait ends once the file
        // name field shows the node's name, the sign that details arrived.
        FileViewerActivity.startActivity(main, n.ownerId, n.nodeId, null);
        FileViewerActivity page = AppHost.follow(main, FileViewerActivity.class);
        assertTrue(AppHost.pump(30000, () -> n.name.equals(((TextView) page.findViewById(R.id.fv_filename)).getText().toString())));
        return page;
    }

    @Test
    public void pdfPagesArePreviewedAsImages() throws Exception {
        MainActivity main = OnStandIn.login("demo@example.com", "demo123");
        // Two pages: building a third page's item cancels the second page's download when it is
        // still under way, which would race with the download here.
        Store.FileNode n = OnStandIn.file("demo@example.com", "资料", "report.pdf", OnStandIn.pdf(2), "");
        FileViewerActivity page = openFile(main, n);
        // Tapping the thumbnail of a PDF opens the PDF viewer, whose first page preview must then
        // appear at the path FileManager gives for page 1.
        page.findViewById(R.id.fv_thumb).performClick();
        PdfOnlineViewerActivity pdf = AppHost.follow(page, PdfOnlineViewerActivity.class);
        FileManager fm = new FileManager();
        assertTrue(AppHost.pump(15000, () -> new java.io.File(fm.getUserPDFPreviewPath(n.ownerId, "/资料/report.pdf", 1)).exists()));
        android.widget.Gallery gallery = pdf.findViewById(R.id.view_gallery);
        // The gallery has one item per page; selecting position 1 and building its view is what
        // requests the preview of page 2.
        assertEquals(2, gallery.getAdapter().getCount());
        gallery.setSelection(1);
        gallery.getAdapter().getView(1, null, gallery);
        assertTrue(AppHost.pump(15000, () -> new java.io.File(fm.getUserPDFPreviewPath(n.ownerId, "/资料/report.pdf", 2)).exists()));
    }

    /** A RAR (4.x) archive that stores each entry, its name as its content. */
    private static byte[] rar(String... names) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The fixed marker block that starts the archive, followed by a main header block whose
        // rest is six zero bytes.
        b.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        rarBlock(b, 0x73, 0, new byte[6], new byte[0]);
        for (String n : names) {
            byte[] name = n.getBytes(StandardCharsets.UTF_8);
            CRC32 crc = new CRC32();
            crc.update(name);
            // The file header's rest is 25 fixed bytes (4 + 4 + 1 + 4 + 4 + 1 + 1 + 2 + 4) plus
            // the name; both size fields are the name's length, and the CRC32 is taken over the
            // name, because the entry's data is the name itself.
            ByteBuffer h = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
            h.putInt(name.length).putInt(name.length).put((byte) 0).putInt((int) crc.getValue()).putInt(0x21)
                    .put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name);
            rarBlock(b, 0x74, 0x8000, h.array(), name);
        }
        // The closing block, with no rest and no data.
        rarBlock(b, 0x7b, 0x4000, new byte[0], new byte[0]);
        return b.toByteArray();
    }

    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] rest, byte[] data) {
        // The header after the CRC is type (1) + flags (2) + size (2) + rest, so 5 + rest bytes;
        // the size field counts the 2 CRC bytes too, giving 7 + rest, for example 13 for the main
        // header's 6-byte rest.
        ByteBuffer h = ByteBuffer.allocate(5 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
        h.put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
        CRC32 crc = new CRC32();
        crc.update(h.array());
        // Only the low 16 bits of the CRC32 over the header bytes are written, low byte first,
        // ahead of the header; the entry's data follows the header.
        out.write((int) crc.getValue() & 0xff);
        out.write((int) crc.getValue() >> 8 & 0xff);
        out.write(h.array(), 0, h.capacity());
        out.write(data, 0, data.length);
    }

    /** A 1x1 GIF that loops through the colours given (0xRRGGBB, at most 4), 100 ms each. */
    private static byte[] gif(int... colors) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("GIF89a".getBytes(StandardCharsets.US_ASCII));
        // The header for the 1x1 screen; the loop then writes exactly four RGB triples, using
        // black (0) for any slot past the colours given, so at most four colours fit.
        b.write(new byte[] {1, 0, 1, 0, (byte) 0x81, 0, 0});
        for (int i = 0; i < 4; i++) {
            int c = i < colors.length ? colors[i] : 0;
            b.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
        }
        // The NETSCAPE2.0 application extension, the block GIF decoders read as the looping
        // setting.
        b.write(new byte[] {0x21, (byte) 0xff, 11});
        b.write("NETSCAPE2.0".getBytes(StandardCharsets.US_ASCII));
        b.write(new byte[] {3, 1, 0, 0, 0});
        for (int i = 0; i < colors.length; i++) {
            // Each frame is a graphic control extension whose delay of 10 hundredths gives the 100
            // ms, then an image descriptor for one pixel at the origin.
            b.write(new byte[] {0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0});
            // The three 3-bit codes fill bits 0-2, 3-5 and 6-8; for i = 1 this is 4 | 8 | 320 =
            // 332 (0x14C), written as 0x4C then 0x01 after a minimum code size of 2 and a block
            // length of 2, and ended by a zero block.
            int codes = 4 | i << 3 | 5 << 6; // LZW, 3-bit codes: clear, the colour's index, end
            b.write(new byte[] {2, 2, (byte) codes, (byte) (codes >> 8), 0});
        }
        // The trailer byte that ends the GIF.
        b.write(0x3b);
        return b.toByteArray();
    }

    /** The colour of the picture the view draws now, or -1. */
    private static int shownColor(View v) {
        int[] seen = {-1};
        // Only the drawBitmap overload taking source and destination rects is overridden; if the
        // view draws no bitmap through it, the result stays -1, otherwise it is pixel (0,0) with
        // alpha masked off.
        v.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                seen[0] = bitmap.getPixel(0, 0) & 0xffffff;
            }
        });
        return seen[0];
    }

    /** Waits until the caching dialog says it's done, taps its Open and returns what that starts. */
    private static Intent openCached(android.app.Activity from) {
        // Polls until the latest dialog has an enabled Open button, the sign that caching
        // finished; its title must then read the cache-succeeded text.
        assertTrue(AppHost.pump(15000, () -> {
            View open = ShadowDialog.getLatestDialog().findViewById(R.id.downloaddlg_open);
            return open != null && open.isEnabled();
        }));
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("缓存成功", ((TextView) dlg.findViewById(R.id.downloaddlg_title)).getText().toString());
        dlg.findViewById(R.id.downloaddlg_open).performClick();
        // Returns the activity the Open button started from the given activity.
        return shadowOf(from).getNextStartedActivity();
    }

    private static byte[] bytes(Intent view) throws Exception {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Requires a view intent and reads the file its data Uri's path points to.
        return Files.readAllBytes(new java.io.File(view.getData().getPath()).toPath());
    }

    @Test
    public void archiveEntriesAreListed() throws Exception {
        MainActivity main = OnStandIn.login("demo@example.com", "demo123");
        // Each entry's content is its name, so docs/a.txt is 10 bytes, docs/bb.txt 11 and song.mp3
        // 8.
        Store.FileNode n = OnStandIn.file("demo@example.com", "资料", "pack.rar", rar("docs/a.txt", "docs/bb.txt", "song.mp3"), "");
        FileViewerActivity page = openFile(main, n);
        page.findViewById(R.id.fv_thumb).performClick();
        RarOnlineViewerActivity archive = AppHost.follow(page, RarOnlineViewerActivity.class);
        ListView list = archive.findViewById(R.id.rar_listview);
        assertTrue(AppHost.pump(30000, () -> list.getVisibility() == View.VISIBLE));
        // The two docs entries add up to 10 + 11 = 21, shown as 21B on one docs row, while
        // song.mp3 keeps its own 8B.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.fi_filename)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.fi_fizesize)).getText()).append('\n');
        }
        // a folder's entries are summed up under its name
        assertEquals("docs 21B\nsong.mp3 8B\n", rows.toString());
    }

    /**
     * An archive the server can't list comes back to the file page, which offers to cache it;
     * the cached copy opens in another app, and next time it opens without a second download.
     */
    @Test
    public void fileWithoutPreviewIsCachedAndOpened() throws Exception {
        MainActivity main = OnStandIn.login("demo@example.com", "demo123");
        // Bytes that form no archive, so the archive viewer can't list them and finishes.
        Store.FileNode n = OnStandIn.file("demo@example.com", "资料", "broken.rar", "not an archive".getBytes(StandardCharsets.UTF_8), "");
        FileViewerActivity page = openFile(main, n);
        // Runs twice: the first round caches through the download dialog, while the second must
        // open the cached copy directly.
        for (int time = 0; time < 2; time++) {
            page.findViewById(R.id.fv_thumb).performClick();
            // The request is peeked, not taken, so follow can still start the viewer, and the
            // request stays available for delivering the viewer's result to the page.
            Intent request = shadowOf(page).peekNextStartedActivityForResult().intent;
            RarOnlineViewerActivity archive = AppHost.follow(page, RarOnlineViewerActivity.class);
            assertTrue(AppHost.pump(30000, archive::isFinishing));
            // Hands the archive viewer's result code and intent back to the file page, which is
            // what leads the page to show its no-preview dialog.
            shadowOf(page).receiveResult(request, shadowOf(archive).getResultCode(), shadowOf(archive).getResultIntent());
            assertTrue(AppHost.pump(15000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            assertEquals("该文件暂不支持在线预览，您可以先缓存到本地后，调用其他程序打开",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.xldlg_info)).getText().toString());
            OnStandIn.clickDialogButton("确定");
            // Round 0 goes through the caching dialog's Open button; round 1 expects the page to
            // start the view intent right after the confirmation.
            Intent view = time == 0 ? openCached(page) : shadowOf(page).getNextStartedActivity();
            assertArrayEquals(n.data, bytes(view));
        }
        // Exactly one download across both rounds shows that the second open used the cached copy.
        assertEquals(1, (int) OnStandIn.store().downloads.getOrDefault(n.key(), 0));
    }

    /** A file not taken from another theme may come with an empty source-theme user id. */
    @Test
    public void fileWithEmptySourceThemeUserOpens() throws Exception {
        MainActivity main = OnStandIn.login("demo@example.com", "demo123");
        Store.FileNode n = OnStandIn.file("demo@example.com", "资料", "own.txt", "mine\n".getBytes(StandardCharsets.UTF_8), "");
        // The empty source-theme user id is set on the node after it is stored; the test passes
        // once the page shows the file's name.
        n.fromThemeUserId = "";
        openFile(main, n);
    }

    /**
     * A file no viewer takes: the recommended app is linked; caching waits while 7 other
     * downloads run and can be cancelled; then it is cached with progress and opened.
     */
    @Test
    public void unknownFileIsCachedCancelledAndOpened() throws Exception {
        MainActivity main = OnStandIn.login("demo@example.com", "demo123");
        Store.FileNode app = OnStandIn.file("lens@example.com", "街头瞬间", "notepad-3.apk", "APK".getBytes(StandardCharsets.UTF_8), "opens .txt files");
        Store.FileNode n = OnStandIn.file("demo@example.com", "资料", "notes.txt", "line one\n".getBytes(StandardCharsets.UTF_8), "");
        FileViewerActivity page = openFile(main, n);
        page.findViewById(R.id.fv_thumb).performClick();
        UnknownFileViewerActivity viewer = AppHost.follow(page, UnknownFileViewerActivity.class);
        TextView recommended = viewer.findViewById(R.id.fv_recommand_app);
        // The recommended app's label is the apk's name without its extension, "notepad-3", nine
        // characters, which is why the link span is looked up over 0 to 9.
        assertTrue(AppHost.pump(30000, () -> recommended.getText().toString().equals("notepad-3")));
        assertEquals(Store.downloadUrl(app), ((android.text.Spanned) recommended.getText()).getSpans(0, 9, URLSpan.class)[0].getURL());

        // The same service interface the binder helper in the transfer tests builds.
        IFeedBoxService service = IFeedBoxService.Stub.asInterface(OnStandIn.service.onBind(new Intent()));
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            // Seven stalled downloads aimed at the silent socket occupy every running slot, so the
            // cache download started next has to wait.
            for (int i = 0; i < 7; i++) {
                service.startTask(service.createDownloadTask("u", "f", "/slow/" + i, "http://127.0.0.1:" + silent.getLocalPort() + "/" + i, "S" + i, false));
            }
            viewer.findViewById(R.id.fv_cache).performClick();
            // While waiting, the cancel control is shown and the download list holds the seven
            // plus the cache task, 8 in all.
            assertEquals(View.VISIBLE, viewer.findViewById(R.id.cancel).getVisibility());
            assertEquals(8, service.getTaskInfoList(0, Integer.MAX_VALUE, 0).length);
            // Cancelling and confirming removes only the cache task (back to 7) and brings back
            // the cache button.
            viewer.findViewById(R.id.cancel).performClick();
            OnStandIn.clickDialogButton("确定");
            assertEquals(View.VISIBLE, viewer.findViewById(R.id.fv_cache).getVisibility());
            assertEquals(7, service.getTaskInfoList(0, Integer.MAX_VALUE, 0).length);
            // Clearing the stalled downloads before the socket closes frees the slots for the real
            // cache run below.
            service.clearAllTask();
        }
        viewer.findViewById(R.id.fv_cache).performClick();
        // With free slots the cache finishes: the open button appears and the progress text
        // reaches 100%.
        assertTrue(AppHost.pump(30000, () -> viewer.findViewById(R.id.open_file).getVisibility() == View.VISIBLE));
        assertTrue(((TextView) viewer.findViewById(R.id.percent)).getText().toString().contains("100%"));
        viewer.findViewById(R.id.open_file).performClick();
        Intent view = shadowOf(viewer).getNextStartedActivity();
        // The view intent carries the text/plain type and the file's exact bytes.
        assertEquals("text/plain", view.getType());
        assertArrayEquals(n.data, bytes(view));
    }

    @Test
    public void gifPlaysAndItsCachedCopyOpens() throws Exception {
        MainActivity main = OnStandIn.login("demo@example.com", "demo123");
        Store.FileNode n = OnStandIn.file("lens@example.com", "街头瞬间", "wave.gif", gif(0xff0000, 0x0000ff), "");
        FileViewerActivity page = openFile(main, n);
        page.findViewById(R.id.fv_thumb).performClick();
        // The thumbnail click starts an activity whose "FILE" extra is the protocol File; the test
        // takes it and starts the GIF viewer itself with that file.
        File file = shadowOf(page).getNextStartedActivity().getParcelableExtra("FILE");
        GifViewerActivity.startGifView(page, file);
        GifViewerActivity viewer = AppHost.follow(page, GifViewerActivity.class);
        View gif = viewer.findViewById(R.id.gif_view);
        // Seeing red, then blue, then red again shows that the two frames play and then loop back
        // to the first.
        for (int color : new int[] {0xff0000, 0x0000ff, 0xff0000}) {
            assertTrue(AppHost.pump(30000, () -> shownColor(gif) == color));
        }
        // The viewer's down button leads to a view intent typed image/gif with the stored bytes.
        viewer.findViewById(R.id.down_button).performClick();
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals("image/gif", view.getType());
        assertArrayEquals(n.data, bytes(view));
    }

    /** The list handed to the file page, as FolderActivity hands over its listing of the folder. */
    private static FileList listing(Store.FileNode... nodes) throws Exception {
        FileList list = new FileList();
        for (Store.FileNode n : nodes) {
            // Each entry carries the fields the file page reads, with a path under the folder's
            // name and a source-theme user id of "0".
            JSONObject j = new JSONObject().put("name", n.name).put("userId", n.ownerId).put("nodeId", n.nodeId)
                    .put("size", n.size).put("path", "/街头瞬间/" + n.name).put("url", Store.downloadUrl(n))
                    .put("thumb", Store.thumbUrl(n)).put("fromThemeUserId", "0");
            File f = File.createFileFromJSONObject(j);
            // The folder's owner and node id are set on each File after parsing, outside the JSON.
            f.mFolderUserId = n.ownerId;
            f.mFolderNodeId = n.folderId;
            list.mFileList.add(f);
        }
        return list;
    }

    private static int shownWidth(Gallery gallery) {
        View v = gallery.getSelectedView();
        // Reports the width of the bitmap the selected image view shows, or -1 when no bitmap is
        // shown.
        return v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() : -1;
    }

    @Test
    public void folderPicturesAreBrowsedBySwiping() throws Exception {
        MainActivity main = OnStandIn.login("demo@example.com", "demo123");
        // The two pictures differ in width (8 and 10), so the width of the shown bitmap tells
        // which one is selected.
        Store.FileNode one = OnStandIn.file("lens@example.com", "街头瞬间", "one.png", standin.Images.solid(8, 6, 0x00ff00), "");
        Store.FileNode memo = OnStandIn.file("lens@example.com", "街头瞬间", "memo.txt", "memo".getBytes(StandardCharsets.UTF_8), "");
        Store.FileNode two = OnStandIn.file("lens@example.com", "街头瞬间", "two.png", standin.Images.solid(10, 4, 0xff00ff), "");
        // The page is opened on two.png with the three-file listing; the browser's gallery then
        // holds only the 2 pictures, leaving out memo.txt.
        FileViewerActivity.startActivity(main, two.ownerId, two.nodeId, listing(one, memo, two));
        FileViewerActivity page = AppHost.follow(main, FileViewerActivity.class);
        assertTrue(AppHost.pump(30000, () -> "two.png".equals(((TextView) page.findViewById(R.id.fv_filename)).getText().toString())));
        page.findViewById(R.id.fv_thumb).performClick();
        PicBrowserActivity browser = AppHost.follow(page, PicBrowserActivity.class);
        Gallery gallery = browser.findViewById(R.id.view_gallery);
        assertEquals(2, gallery.getAdapter().getCount());
        // Width 10 means two.png is the first picture shown.
        assertTrue(AppHost.pump(30000, () -> shownWidth(gallery) == 10));

        // a swipe is the gallery's key step; its scroll animation reposts itself, so the clock
        // moves on between frames as on a device
        gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        // Runs 100 frames of 16 ms, 1600 ms of clock time, running at most one main-looper task
        // per frame and only when it is due, so each animation step sees time pass.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int frame = 0; frame < 100; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            if (looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()) {
                looper.runOneTask();
            }
        }
        // After the step, the selection is position 1, and the wait below confirms it shows
        // one.png (width 8).
        assertEquals(1, gallery.getSelectedItemPosition());
        assertTrue(AppHost.pump(30000, () -> shownWidth(gallery) == 8));

        // The download button sits in the browser's popup window; it leads to a view intent of
        // type image/png holding one.png's bytes.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.down_button).performClick();
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals("image/png", view.getType());
        assertArrayEquals(one.data, bytes(view));
    }

    @Test
    public void adaptedAppIsShownAndDownloaded() throws Exception {
        MainActivity main = OnStandIn.login("demo@example.com", "demo123");
        // The page's file is reader.apk; the store also holds player-1.0.apk and reader-2.1.apk
        // with their intros, so the adapted-app tip can point to the reader app.
        Store.FileNode n = OnStandIn.file("demo@example.com", "资料", "reader.apk", "old".getBytes(StandardCharsets.UTF_8), "");
        OnStandIn.file("chef@example.com", "家常菜", "player-1.0.apk", "player".getBytes(StandardCharsets.UTF_8), "plays music");
        Store.FileNode app = OnStandIn.file("lens@example.com", "街头瞬间", "reader-2.1.apk", "reader 2.1".getBytes(StandardCharsets.UTF_8), "reads books");
        FileViewerActivity page = openFile(main, n);
        View tip = page.findViewById(R.id.fv_software_adapter_tips);
        assertTrue(AppHost.pump(30000, () -> tip.getVisibility() == View.VISIBLE));
        tip.performClick();
        SoftwareDetailActivity detail = AppHost.follow(page, SoftwareDetailActivity.class);
        TextView name = detail.findViewById(R.id.software_detail_item_name);
        // The detail screen leads with reader-2.1, and its description names version 2.1, taken
        // from the file name.
        assertTrue(AppHost.pump(30000, () -> name.getText().toString().equals("reader-2.1")));
        assertEquals("适用于2.1版本", ((TextView) detail.findViewById(R.id.software_detail_item_desc)).getText().toString());
        assertEquals("reads books", ((TextView) detail.findViewById(R.id.software_detail_intro)).getText().toString());
        // The other app is also listed on the screen with its 1.0 version text.
        assertTrue(AppHost.screenText(detail).contains("player-1.0\n适用于1.0版本"));
        detail.findViewById(R.id.software_detail_btn_download).performClick();
        // The detail screen's download goes through the caching dialog, and the opened file equals
        // the adapted app's bytes.
        assertArrayEquals(app.data, bytes(openCached(detail)));
    }
}
