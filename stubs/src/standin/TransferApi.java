// Part of the stand-in server for the app's backend (stubs/): transfers and previews, computed
// from the files the store holds.
//   api.cloudbox.example /file/addFile, /file/query and upload.cloudbox.example /put/TXID/PATH
//     (POST of the body): an upload is announced, its body stored, and then the file lists in
//     its folder;
//   svr.example /visit/downloadFile: counts a download;
//   portal.conv.netdisk.example /geturl (a stored PDF's page count, or a stored zip's or rar's
//     entry names) and /page?node=U:N&p=P (page P of the PDF drawn as a PNG, with PDFBox);
//   svr.xlpan.com and service.example /adapt/recmdApp (a stored .apk whose description names the
//     file's extension), service.example /adapt/adaptApp and static.example /android/adapt/
//     (the stored .apk files as adapted apps and their details);
//   the thumbnail of a stored picture at its own size or larger (thumb.netdisk.example, asked
//     by ContentApi): the picture itself.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

final class TransferApi {
    static final String UPLOAD_HOST = "upload.cloudbox.example";
    static final String CONV_HOST = "portal.conv.netdisk.example";
    private final Store store;

    TransferApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.add("api.cloudbox.example", "/file/addFile", this::addFile);
        r.add("api.cloudbox.example", "/file/query", this::query);
        r.add(UPLOAD_HOST, "/put/", this::put);
        r.add("svr.example", "/visit/downloadFile", this::countDownload);
        r.add(CONV_HOST, "/geturl", this::previewInfo);
        r.add(CONV_HOST, "/page", this::page);
        r.add("svr.xlpan.com", "/adapt/recmdApp", this::recommendApp);
        r.add("service.example", "/adapt/recmdApp", this::recommendApp);
        r.add("service.example", "/adapt/adaptApp", this::adaptApp);
        r.add("static.example", "/android/adapt/", this::softwareDetail);
    }

    private static Response rtn(int code) {
        return Response.json(Json.obj("rtn", code));
    }

    /** The upload calls name the session "clientsession" (the other calls: "clientsessionid"). */
    private Store.User uploader(Request r) {
        Store.Session s = store.sessions.get(r.cookie("clientsession"));
        return s == null ? null : store.user(s.userId);
    }

    private Store.FileNode node(String key) {
        return key == null ? null : store.files.get(key);
    }

    /** The stored bytes of a file (a seeded file's body is made from its name, as dl.netdisk.example serves it). */
    static byte[] body(Store.FileNode n) {
        if (n.data != null) {
            return n.data;
        }
        byte[] pattern = (n.name + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[(int) n.size];
        for (int i = 0; i < b.length; i++) {
            b[i] = pattern[i % pattern.length];
        }
        return b;
    }

    /**
     * Announces an upload into the folder userId:nodeId (the caller's own); option=rename gives a
     * free name when one is taken, rtn 400 when the owner's storage can't hold size more bytes.
     */
    private Response addFile(Request r) {
        Store.User u = uploader(r);
        if (u == null) {
            return rtn(11);
        }
        Store.Folder f = store.folder(r.param("userId"), r.param("nodeId"));
        String path = r.param("path", "");
        long size = Long.parseLong(r.param("size", "0"));
        if (f == null || !f.ownerId.equals(u.id) || !path.contains("/")) {
            return rtn(603);
        }
        if (store.usedStorage(u.id) + size > u.total) {
            return rtn(400);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        List<String> taken = new ArrayList<>();
        for (Store.FileNode n : store.filesIn(f)) {
            taken.add(n.name);
        }
        for (Store.Upload up : store.uploads.values()) {
            if (up.folder == f && up.status != 3) {
                taken.add(up.name);
            }
        }
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        String free = name;
        for (int i = 1; taken.contains(free) && "rename".equals(r.param("option")); i++) {
            free = name.substring(0, dot) + "(" + i + ")" + name.substring(dot);
        }
        Store.Upload up = new Store.Upload();
        up.txId = store.token();
        up.userId = u.id;
        up.folder = f;
        up.name = free;
        up.size = size;
        up.nodeId = store.nodeId();
        store.uploads.put(up.txId, up);
        String cloudPath = path.substring(0, path.lastIndexOf('/') + 1) + free;
        return Response.json(Json.obj("rtn", 0, "data", Json.arr(Json.obj("_need_upload", 1,
                "_upload_url", "http://" + UPLOAD_HOST + "/put/" + up.txId + "/", "_transaction_id", up.txId,
                "_path", cloudPath, "_nodeid", up.nodeId, "_status", 0))));
    }

    /** The body of an announced upload: all of its bytes make the file list in its folder (status 4), fewer fail it (3). */
    private Response put(Request r) {
        String tx = r.path.substring("/put/".length());
        Store.Upload up = store.uploads.get(tx.contains("/") ? tx.substring(0, tx.indexOf('/')) : tx);
        if (up == null || !"POST".equals(r.method) || up.status != 1 || !up.txId.equals(r.cookie("transactionid"))) {
            return Response.notFound();
        }
        if (r.body.length != up.size) {
            up.status = 3;
            return new Response(400, "text/plain", new byte[0]);
        }
        Store.FileNode n = store.addFile(up.folder, up.userId, up.name, up.size, "", System.currentTimeMillis() / 1000);
        store.files.remove(n.key());
        n.nodeId = up.nodeId;
        n.data = r.body;
        store.files.put(n.key(), n);
        up.status = 4;
        return Response.empty();
    }

    private Response query(Request r) {
        Store.User u = uploader(r);
        Store.Upload up = store.uploads.get(r.param("transactionId"));
        if (u == null || up == null || !up.userId.equals(u.id)) {
            return rtn(u == null ? 11 : 2);
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.arr(Json.obj("_status", up.status))));
    }

    private Response countDownload(Request r) {
        Store.FileNode n = node(r.param("node"));
        if (n == null) {
            return rtn(102);
        }
        store.downloads.merge(n.key(), 1, Integer::sum);
        return rtn(0);
    }

    private static String ext(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * A document's preview: its page count and the address of its pages; an archive's entry
     * names, under the archive's name. What the stand-in can't read (a non-PDF document, a 7z,
     * a torrent, a damaged file) gets an answer without them, as when conversion fails.
     */
    private Response previewInfo(Request r) {
        Store.FileNode n = node(r.param("userid") + ":" + r.param("storagekey"));
        if (n == null) {
            return rtn(102);
        }
        String ext = ext(n.name);
        try {
            if (ext.equals("pdf")) {
                try (PDDocument doc = Loader.loadPDF(body(n))) {
                    return Response.json(Json.obj("num", doc.getNumberOfPages(),
                            "url", CONV_HOST + "/page?node=" + n.key()));
                }
            }
            String root = n.name.substring(0, n.name.lastIndexOf('.')) + "/";
            List<Object> entries = new ArrayList<>();
            if (ext.equals("zip")) {
                try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(body(n)))) {
                    for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
                        if (!e.isDirectory()) {
                            entries.add(Json.obj("FileName", root + e.getName(), "FileSize", zin.readAllBytes().length));
                        }
                    }
                }
            } else if (ext.equals("rar")) {
                try (Archive rar = new Archive(new ByteArrayInputStream(body(n)))) {
                    for (FileHeader h : rar.getFileHeaders()) {
                        if (!h.isDirectory()) {
                            entries.add(Json.obj("FileName", root + h.getFileName().replace('\\', '/'),
                                    "FileSize", h.getFullUnpackSize()));
                        }
                    }
                }
            }
            if (!entries.isEmpty()) {
                return Response.json(Json.obj("listcount", entries.size(), "value", entries));
            }
        } catch (Exception e) {
            // unreadable: answered below like an unconvertible file
        }
        return rtn(1);
    }

    /**
     * The stored picture itself, for a thumbnail of size "l" (the large size the app caches as the
     * file) or one at least as wide as the picture (a thumbnail is never larger than its picture);
     * null when the file holds no picture or a smaller thumbnail is asked for.
     */
    static Response originalPicture(Store.FileNode n, String s) {
        java.awt.image.BufferedImage img = null;
        try {
            img = n.data == null ? null : ImageIO.read(new ByteArrayInputStream(n.data));
        } catch (java.io.IOException e) {
            // not a picture
        }
        java.util.regex.Matcher w = java.util.regex.Pattern.compile("(\\d+)X").matcher(s.toUpperCase(Locale.ROOT));
        if (img == null || !(s.equals("l") || w.matches() && Integer.parseInt(w.group(1)) >= img.getWidth())) {
            return null;
        }
        return Response.bytes("image/" + ext(n.name), n.data);
    }

    private Response page(Request r) throws Exception {
        Store.FileNode n = node(r.param("node"));
        int p = r.intParam("p", 0);
        if (n == null || !ext(n.name).equals("pdf")) {
            return Response.notFound();
        }
        try (PDDocument doc = Loader.loadPDF(body(n))) {
            if (p < 1 || p > doc.getNumberOfPages()) {
                return Response.notFound();
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new PDFRenderer(doc).renderImageWithDPI(p - 1, 24), "png", png);
            return Response.bytes("image/png", png.toByteArray());
        }
    }

    /** The stored .apk files, newest first. */
    private List<Store.FileNode> apps() {
        List<Store.FileNode> l = new ArrayList<>();
        for (Store.FileNode n : store.files.values()) {
            if (ext(n.name).equals("apk")) {
                l.add(n);
            }
        }
        return Shapes.newest(l);
    }

    private static String stem(String name) {
        return name.split("[-_.]")[0].toLowerCase(Locale.ROOT);
    }

    /** The app for files of the asked name's extension: a stored .apk whose description names it. */
    private Response recommendApp(Request r) {
        String want = "." + ext(r.param("fileName", ""));
        for (Store.FileNode n : apps()) {
            if (n.desc.toLowerCase(Locale.ROOT).contains(want)) {
                return Response.json(Json.obj("rtn", 0, "data", Json.obj("name", n.name.substring(0, n.name.length() - 4),
                        "url", Store.downloadUrl(n))));
            }
        }
        return rtn(1);
    }

    /** For an .apk file (by gcid), the newest stored .apk of the same name stem; rid 0 when none. */
    private Response adaptApp(Request r) {
        Store.FileNode asked = null;
        for (Store.FileNode n : store.files.values()) {
            asked = n.gcid.equals(r.param("gcid")) ? n : asked;
        }
        if (asked == null) {
            return rtn(102);
        }
        for (Store.FileNode n : apps()) {
            if (ext(asked.name).equals("apk") && stem(n.name).equals(stem(asked.name))) {
                return Response.json(Json.obj("rtn", 0, "data", Json.obj("adapt", Json.obj(
                        "name", n.name, "fileUrl", Store.downloadUrl(n), "rid", n.nodeId))));
            }
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("adapt", Json.obj("name", "", "fileUrl", "", "rid", "0"))));
    }

    private Store.FileNode app(String id) {
        for (Store.FileNode n : apps()) {
            if (n.nodeId.equals(id)) {
                return n;
            }
        }
        return null;
    }

    /** An app's fields; its version comes from its name ("reader-2.1.apk" gives "2.1"), else "". */
    private static Object[] software(Store store, Store.FileNode n) {
        Store.User dev = store.user(n.ownerId);
        String base = n.name.substring(0, n.name.length() - 4);
        String version = base.matches(".*[-_]v?[0-9][0-9.]*") ? base.replaceAll(".*[-_]v?", "") : "";
        return new Object[] {"resourceId", n.nodeId, "resourceName", base, "supportVersionEditor", version,
            "resourceIcon", Store.thumbUrl(n) + "sqX72", "fileSize", (n.size + 1023) / 1024 + "KB",
            "developer", dev == null ? "" : dev.nickname, "fileUrl", Store.downloadUrl(n)};
    }

    /** /android/adapt/ID%100/ID.js: the app's details, with the other stored apps as recommendations. */
    private Response softwareDetail(Request r) {
        String[] p = r.path.split("/");
        String file = p[p.length - 1];
        Store.FileNode n = file.endsWith(".js") ? app(file.substring(0, file.length() - 3)) : null;
        if (n == null || !p[p.length - 2].equals(Long.toString(Long.parseLong(n.nodeId) % 100))) {
            return Response.notFound();
        }
        List<Object> others = new ArrayList<>();
        for (Store.FileNode o : apps()) {
            if (o != n) {
                others.add(Json.obj(software(store, o)));
            }
        }
        java.util.Map<String, Object> data = Json.obj(software(store, n));
        data.put("intro", n.desc);
        data.put("otherRecmd", others);
        data.put("snapUrl", Json.arr(Store.thumbUrl(n) + "l"));
        return Response.json(Json.obj("rtn", 0, "data", data));
    }
}
