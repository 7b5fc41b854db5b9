package com.cyvolio.walkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvolio.walkbox.protocol.FileManager;

import standin.AppHost;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class ViewerScreensTest {

    /** Opens the file page the way a feed item does and waits until its details are shown. */
    private static FileViewerActivity openFile(MainActivity main, Store.FileNode n) {
        FileViewerActivity.startActivity(main, n.ownerId, n.nodeId, null);
        FileViewerActivity page = AppHost.follow(main, FileViewerActivity.class);
        assertTrue(AppHost.pump(10000, () -> n.name.equals(((TextView) page.findViewById(R.id.fv_filename)).getText().toString())));
        return page;
    }

    @Test
    public void pdfPagesArePreviewedAsImages() throws Exception {
        MainActivity main = OnStandIn.login("demo@example.com", "demo123");
        Store.FileNode n = OnStandIn.file("demo@example.com", "资料", "report.pdf", OnStandIn.pdf(3), "");
        FileViewerActivity page = openFile(main, n);
        page.findViewById(R.id.fv_thumb).performClick();
        PdfOnlineViewerActivity pdf = AppHost.follow(page, PdfOnlineViewerActivity.class);
        FileManager fm = new FileManager();
        assertTrue(AppHost.pump(15000, () -> new java.io.File(fm.getUserPDFPreviewPath(n.ownerId, "/资料/report.pdf", 1)).exists()));
        android.widget.Gallery gallery = pdf.findViewById(R.id.view_gallery);
        assertEquals(3, gallery.getAdapter().getCount());
        gallery.setSelection(1);
        gallery.getAdapter().getView(1, null, gallery);
        assertTrue(AppHost.pump(15000, () -> new java.io.File(fm.getUserPDFPreviewPath(n.ownerId, "/资料/report.pdf", 2)).exists()));
    }
}
