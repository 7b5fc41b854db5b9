/*
 * Exercises the upload and download task machinery through the service's AIDL interface and the
 * transfer-manager tabs, working with files and folders held in the store of the server AppHost
 * runs. Tasks are created and started through IFeedBoxService. The tests then poll with
 * AppHost.pump until the store, a task's status or a tab's list reaches the expected state.
 * Helpers count and render a tab's rows, look up stored files by name, and act out a long-press
 * menu choice or a dialog confirmation. The download tests aim tasks at a local ServerSocket that
 * never accepts or answers, which keeps them running, and they clear every task before that socket
 * closes.
 */
package com.cyvolio.walkbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.service.IFeedBoxService;

import standin.AppHost;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class TransferScreensTest {

    private static IFeedBoxService binder() {
        // Wraps the binder that the already-running service returns from onBind, so calls go
        // straight to the service without a bindService round trip.
        return IFeedBoxService.Stub.asInterface(OnStandIn.service.onBind(new Intent()));
    }

    private static File local(String name, String text) throws Exception {
        // Writes, or overwrites, a UTF-8 text file in the app's files directory and returns it as
        // the local source of an upload.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static Store.FileNode listed(Store.Folder folder, String name) {
        // Holds the store's lock while walking the folder's files; returns the first node whose
        // name matches, or null if there is none.
        synchronized (OnStandIn.store()) {
            for (Store.FileNode n : OnStandIn.store().filesIn(folder)) {
                if (n.name.equals(name)) {
                    return n;
                }
            }
            return null;
        }
    }

    private static int rows(TaskActivity tab) {
        ListView list = tab.findViewById(R.id.task_list_view);
        // A list that isn't visible counts as zero rows, whatever its adapter still holds.
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getCount() : 0;
    }

    /** Picks the long-press menu's item TITLE on row POSITION of the list, as a person does. */
    private static void contextItem(TaskActivity tab, int position, String title) {
        ListView list = tab.findViewById(R.id.task_list_view);
        // A real row view and an AdapterContextMenuInfo whose id is the position stand in for the
        // long press, so the activity builds its menu exactly as it would for that row.
        View row = list.getAdapter().getView(position, null, list);
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, position);
        ContextMenuBuilder menu = new ContextMenuBuilder(tab);
        tab.onCreateContextMenu(menu, list, info);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // RoboMenuItem returns no menu info by itself, so this subclass hands back the
                // row's info; onContextItemSelected reads which row was pressed from it.
                MenuItem item = new RoboMenuItem(menu.getItem(i).getItemId()) {
                    @Override
                    public ContextMenu.ContextMenuInfo getMenuInfo() {
                        return info;
                    }
                };
                tab.onContextItemSelected(item);
                return;
            }
        }
        // Reached only when no item of the built menu has this title.
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void uploadListsTheFileInItsFolderAndMovesToFinished() throws Exception {
        MainActivity main = OnStandIn.login("demo@example.com", "demo123");
        Store.Folder folder = OnStandIn.folder("demo@example.com", "上传");
        File src = local("trip.txt", "day one\n");
        // TaskManagerActivity's two tab pages, started with the intents it gives its tabs.
        UploadTaskActivity uploads = Robolectric.buildActivity(UploadTaskActivity.class).setup().get();

        IFeedBoxService service = binder();
        // The next line calls create again with the same arguments and must get back the same id,
        // so a duplicate request doesn't make a second task.
        int id = service.createUploadTask(folder.ownerId, folder.nodeId, "/上传/trip.txt", src.getPath());
        assertEquals(id, service.createUploadTask(folder.ownerId, folder.nodeId, "/上传/trip.txt", src.getPath()));
        service.startTask(id);
        // First waits for the uploaded node to appear in the folder, then compares its stored
        // bytes with the local file's text.
        assertTrue(AppHost.pump(20000, () -> listed(folder, "trip.txt") != null));
        assertArrayEquals("day one\n".getBytes(StandardCharsets.UTF_8), listed(folder, "trip.txt").data);
        // Once the upload finishes, it leaves the upload tab's list.
        assertTrue(AppHost.pump(30000, () -> rows(uploads) == 0));

        FinishedTaskActivity finished = Robolectric.buildActivity(FinishedTaskActivity.class).setup().get();
        // The finished tab lists the completed upload as its single row.
        assertTrue(AppHost.pump(30000, () -> rows(finished) == 1));
        ListView list = finished.findViewById(R.id.task_list_view);
        // Clicking a finished upload row opens its local source file, which the next assertion
        // checks through the started intent's data Uri.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Uri.fromFile(src), shadowOf(finished).getNextStartedActivity().getData());
        // The finished row's delete menu item removes it from the finished tab.
        contextItem(finished, 0, "删除");
        assertTrue(AppHost.pump(30000, () -> rows(finished) == 0));
    }

    /**
     * Downloads: at most 7 run at once (the others wait), a stopped one frees its slot (a stopped
     * waiting one frees none), a second create for the same node is the same task, a failed one is
     * retried, and a finished one is counted by the stand-in and lands where FileManager puts it.
     */
    @Test
    public void downloadsKeepTheParallelLimitAndRetry() throws Exception {
        OnStandIn.login("demo@example.com", "demo123");
        IFeedBoxService service = binder();
        // Port 0 picks a free loopback port; with a backlog of 50 and no accept call, each
        // download connects but never gets a byte, so it stays in progress.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            int[] ids = new int[9];
            for (int i = 0; i < ids.length; i++) {
                // Node ids N0 to N8 and paths are all distinct, so nine separate tasks are
                // created.
                ids[i] = service.createDownloadTask("u", "f", "/slow/" + i, "http://127.0.0.1:" + silent.getLocalPort() + "/" + i, "N" + i, false);
                service.startTask(ids[i]);
            }
            // The test expects a create with node id n3 to return the existing ids[3], even though
            // its path and URL differ from that task's.
            assertEquals(ids[3], service.createDownloadTask("u", "f", "/other", "http://127.0.0.1/x", "n3", false));
            // With nine started, 7 reach status 1 and 2 remain at status 0, matching the
            // seven-at-once limit: 9 = 7 + 2.
            assertTrue(AppHost.pump(30000, () -> count(service, ids, 1) == 7));
            assertEquals(2, count(service, ids, 0));
            service.stopTask(ids[0]);
            // Stopping ids[0] frees a slot, so one waiting task takes it: running stays at 7 and
            // waiting drops to 1.
            assertTrue(AppHost.pump(30000, () -> count(service, ids, 1) == 7));
            assertEquals(1, count(service, ids, 0));
            // ids[8] is expected to be the one still waiting; stopping it frees no slot, so the
            // new task below starts at status 0.
            service.stopTask(ids[8]);
            int later = service.createDownloadTask("u", "f", "/slow/9", "http://127.0.0.1:" + silent.getLocalPort() + "/9", "N9", false);
            service.startTask(later);
            assertEquals(0, status(service, later));
            // Every task is cleared while the socket is still open, so no download from this block
            // outlives it.
            service.clearAllTask();
        }

        Store.FileNode n = OnStandIn.file("lens@example.com", "街头瞬间", "later.txt", "later\n".getBytes(StandardCharsets.UTF_8), "");
        String url = Store.downloadUrl(n);
        // Removing the node from the store makes its download URL fail, which drives the task into
        // its failed state.
        synchronized (OnStandIn.store()) {
            OnStandIn.store().files.remove(n.key());
        }
        int id = service.createDownloadTask(n.ownerId, n.folderId, "/街头瞬间/later.txt", url, n.nodeId, true);
        service.startTask(id);
        // Waits for status 4, the failed state, and then checks the result code recorded on the
        // task.
        assertTrue(AppHost.pump(30000, () -> status(service, id) == 4));
        assertEquals(30001, service.getDownloadTaskInfo(id).mResult);
        synchronized (OnStandIn.store()) {
            // The node goes back into the store before the retry, so the second attempt can
            // succeed.
            OnStandIn.store().files.put(n.key(), n);
        }
        // retryTask reports true for the failed task; it then reaches status 3 and the file at the
        // task's local path holds exactly the node's data.
        assertTrue(service.retryTask(id));
        assertTrue(AppHost.pump(30000, () -> status(service, id) == 3));
        assertArrayEquals(n.data, Files.readAllBytes(new File(service.getDownloadTaskInfo(id).mLocalPath).toPath()));
        // The store counts one download for this node, so the failed first attempt added none.
        assertTrue(AppHost.pump(30000, () -> OnStandIn.store().downloads.getOrDefault(n.key(), 0) == 1));
    }

    /** A longer temp file left by an earlier try: the download delivers the file's bytes alone. */
    @Test
    public void downloadOverALongerEarlierTempFileKeepsNoStaleBytes() throws Exception {
        OnStandIn.login("demo@example.com", "demo123");
        IFeedBoxService service = binder();
        Store.FileNode n = OnStandIn.file("lens@example.com", "街头瞬间", "short.txt", "short\n".getBytes(StandardCharsets.UTF_8), "");
        // The temp file sits at the path FileManager gives for this owner and remote path, seeded
        // with 23 bytes against the 6 of the real file.
        File tmp = new File(new FileManager().getUserTempFilePath(n.ownerId, "/街头瞬间/short.txt"));
        tmp.getParentFile().mkdirs();
        Files.write(tmp.toPath(), "an earlier, longer try\n".getBytes(StandardCharsets.UTF_8));
        int id = service.createDownloadTask(n.ownerId, n.folderId, "/街头瞬间/short.txt", Store.downloadUrl(n), n.nodeId, false);
        service.startTask(id);
        assertTrue(AppHost.pump(30000, () -> status(service, id) == 3));
        // Byte-for-byte equality fails if any of the 23 earlier bytes remain after the 6 new ones.
        assertArrayEquals(n.data, Files.readAllBytes(new File(service.getDownloadTaskInfo(id).mLocalPath).toPath()));
    }

    /**
     * Rethrows RemoteException as an AssertionError so the call can sit inside the lambdas passed
     * to AppHost.pump.
     */
    private static int status(IFeedBoxService service, int id) {
        try {
            return service.getDownloadTaskInfo(id).mTaskStatus;
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts ids whose task currently has the given status; an id with no TaskInfo counts as not
     * matching.
     */
    private static int count(IFeedBoxService service, int[] ids, int status) {
        int n = 0;
        for (int id : ids) {
            try {
                com.cyvolio.walkbox.protocol.task.TaskInfo t = service.getDownloadTaskInfo(id);
                n += t != null && t.mTaskStatus == status ? 1 : 0;
            } catch (android.os.RemoteException e) {
                throw new AssertionError(e);
            }
        }
        return n;
    }

    /** The rows of the list: each file name with its status label. */
    private static String rowTexts(TaskActivity tab) {
        ListView list = tab.findViewById(R.id.task_list_view);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows(tab); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) row.findViewById(R.id.file_name)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.trans_type)).getText()).append('\n');
        }
        return sb.toString();
    }

    private static void confirm(String message) {
        // Checks the newest alert dialog's message before pressing its positive button, so the
        // confirmation of a different dialog fails the test.
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dlg).getMessage().toString());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The transfer manager from the main menu: its upload tab lists failed uploads; one is retried
     * once its file is there, one is cancelled by its row's delete button, the rest by "clear all".
     */
    @Test
    public void uploadTabRetriesAndCancelsFailedUploads() throws Exception {
        MainActivity main = OnStandIn.login("demo@example.com", "demo123");
        // Opens the transfer manager through the main menu item, then visits the finished tab
        // before the upload tab.
        main.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENUITEM_ID_TRANSFERLIST));
        TaskManagerActivity manager = AppHost.follow(main, TaskManagerActivity.class);
        OnStandIn.tab(manager, 1, FinishedTaskActivity.class);
        UploadTaskActivity uploads = OnStandIn.tab(manager, 0, UploadTaskActivity.class);

        Store.Folder folder = OnStandIn.folder("demo@example.com", "上传");
        IFeedBoxService service = binder();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // None of these files has been written in the files directory yet, so each of the three
        // uploads fails.
        for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) {
            service.startTask(service.createUploadTask(folder.ownerId, folder.nodeId, "/上传/" + name, new File(dir, name).getPath()));
        }
        // The failed uploads are listed in the order they were created, each with the failure
        // label.
        assertTrue(AppHost.pump(30000, () -> rowTexts(uploads).equals("a.txt 失败\nb.txt 失败\nc.txt 失败\n")));

        // Writing a.txt before choosing retry on row 0 lets the retried upload succeed, so it
        // leaves the list and appears in the folder.
        local("a.txt", "found\n");
        contextItem(uploads, 0, "重试");
        assertTrue(AppHost.pump(20000, () -> listed(folder, "a.txt") != null && rowTexts(uploads).equals("b.txt 失败\nc.txt 失败\n")));

        ListView list = uploads.findViewById(R.id.task_list_view);
        // Row 0 is now b.txt; the item click comes before its delete button is pressed, and the
        // confirmation dialog must carry the delete-task message.
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        row.findViewById(R.id.del_button).performClick();
        confirm("确定删除该任务?");
        assertTrue(AppHost.pump(30000, () -> rowTexts(uploads).equals("c.txt 失败\n")));

        // The title bar's left button asks to clear every task; once confirmed, the upload tab
        // empties.
        uploads.findViewById(R.id.task_title_bar_left_button).performClick();
        confirm("确定清空所有任务?");
        assertTrue(AppHost.pump(30000, () -> rows(uploads) == 0));
        // After the clear, the service still reports exactly one task when asked with 1 as the
        // third argument.
        assertEquals(1, service.getTaskInfoList(0, Integer.MAX_VALUE, 1).length);
    }
}
