// Part of the stand-in server for the app's backend (stubs/): content that answers hand out by
// URL. thumb.netdisk.example /file/OWNER/NODE?s=SIZE (a file's placeholder thumbnail, or a
// stored picture itself: TransferApi.originalPicture) and
// /theme/CODE (a theme icon); dl.netdisk.example /file/OWNER/NODE (a file's body, with
// Content-Length) and /apk/NAME (the upgrade package on offer); and the metrics pings of
// pv.metrics.example and start.metrics.example (recorded in the store, answered with an empty 200).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;

final class ContentApi {
    private final Store store;

    ContentApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.add(Store.THUMB_HOST, "/file/", this::thumb);
        r.add(Store.THUMB_HOST, "/theme/", this::themeIcon);
        r.add(Store.DL_HOST, "/file/", this::download);
        r.add(Store.DL_HOST, "/apk/", this::apk);
        r.add("pv.metrics.example", "/", this::metrics);
        r.add("start.metrics.example", "/", this::metrics);
    }

    private Store.FileNode node(Request r) {
        String[] p = r.path.split("/");
        return p.length < 4 ? null : store.files.get(p[2] + ":" + p[3]);
    }

    /** s= sqXN (square), NX (width N), WXH, or st/t/s/m/l; the last non-empty s counts. */
    private Response thumb(Request r) {
        Store.FileNode n = node(r);
        if (n == null) {
            return Response.notFound();
        }
        String s = "";
        List<String> all = r.rawParams("s");
        for (String v : all) {
            s = v.isEmpty() ? s : v;
        }
        Response original = TransferApi.originalPicture(n, s);
        if (original != null) {
            return original;
        }
        int w = n.width;
        int h = n.height;
        String[] sizes = {"st", "t", "s", "m", "l"};
        int[] widths = {72, 96, 160, 240, 640};
        for (int i = 0; i < sizes.length; i++) {
            if (s.equals(sizes[i])) {
                s = i == 0 ? "sqX72" : widths[i] + "X";
            }
        }
        try {
            if (s.startsWith("sqX")) {
                w = h = Integer.parseInt(s.substring(3));
            } else if (s.toUpperCase().endsWith("X")) {
                w = Integer.parseInt(s.substring(0, s.length() - 1));
                h = w * n.height / n.width;
            } else if (s.toUpperCase().contains("X")) {
                String[] wh = s.toUpperCase().split("X");
                w = Integer.parseInt(wh[0]);
                h = Integer.parseInt(wh[1]);
            }
        } catch (NumberFormatException e) {
            w = n.width;
            h = n.height;
        }
        return Response.bytes("image/png", Images.solid(w, h, Images.colorOf("file:" + n.key())));
    }

    private Response themeIcon(Request r) {
        Store.Theme t = store.themes.get(r.path.substring(r.path.lastIndexOf('/') + 1));
        if (t == null) {
            return Response.notFound();
        }
        return Response.bytes("image/png", Images.solid(120, 120, Images.colorOf("theme:" + t.code)));
    }

    /** The uploaded bytes, or for a seeded file as many bytes as its size, made from its name. */
    private Response download(Request r) {
        Store.FileNode n = node(r);
        if (n == null) {
            return Response.notFound();
        }
        byte[] body = n.data;
        if (body == null) {
            byte[] pattern = (n.name + "\n").getBytes(StandardCharsets.UTF_8);
            body = new byte[(int) n.size];
            for (int i = 0; i < body.length; i++) {
                body[i] = pattern[i % pattern.length];
            }
        }
        return Response.bytes("application/octet-stream", body);
    }

    private Response apk(Request r) {
        if (store.upgradeVersion == null || !r.path.endsWith("_" + store.upgradeVersion + ".apk")) {
            return Response.notFound();
        }
        return Response.bytes("application/vnd.android.package-archive",
                ("stand-in upgrade package " + store.upgradeVersion + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private Response metrics(Request r) {
        store.metrics.add(r.host + r.path + (r.rawQuery.isEmpty() ? "" : "?" + r.rawQuery));
        return Response.empty();
    }
}
