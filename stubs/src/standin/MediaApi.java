// Part of the stand-in server for the app's backend (stubs/): what the players ask besides the
// walkbox XML interface (playvod is in WalkboxApi). svr.netdisk.example
// /file/getAudioDetail (an audio file's address), resource-info.example /resource_info (the music
// real-name service: cmd=100 gcid -> rid, cmd=101 rid -> name, singer, album, cover, timed
// lyrics, from the tags in the file's bytes, MediaDetails), vod.netdisk.example (the media bytes and album covers
// those answers point at), and the gathered-video site v.youku.com (an m3u8 play list of the
// segments Store.siteVideos holds for a video id, and the segments' bytes).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class MediaApi {
    static final String SITE_HOST = "v.youku.com";

    private final Store store;

    MediaApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.add("svr.netdisk.example", "/file/getAudioDetail", this::audioDetail);
        r.add("resource-info.example", "/resource_info", this::realName);
        r.add(Store.VOD_HOST, "/vod/", this::media);
        r.add(Store.VOD_HOST, "/audio/", this::media);
        r.add(Store.VOD_HOST, "/cover/", this::cover);
        r.add(SITE_HOST, "/player/", this::site);
    }

    /** The file named by /KIND/OWNER/NODE[.ext|/version] of a media address. */
    private Store.FileNode node(Request r) {
        String[] p = r.path.split("/");
        return p.length < 4 ? null : store.files.get(p[2] + ":" + p[3].replaceFirst("\\..*$", ""));
    }

    /** node=U:N; rtn 601 for no such file, 608 while the transcode is not done, 11 without a session. */
    private Response audioDetail(Request r) {
        if (store.viewer(r) == null) {
            return Response.json(Json.obj("rtn", 11));
        }
        Store.FileNode n = store.files.get(r.param("node", ""));
        if (n == null) {
            return Response.json(Json.obj("rtn", 601));
        }
        if (store.mediaOf(n).transState != 4) {
            return Response.json(Json.obj("rtn", 608));
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("audioUrl", Store.audioUrl(n))));
    }

    /** A file whose tags have a singer, by gcid (cmd=100) or by its key as rid (cmd=101). */
    private Store.FileNode tagged(String cmd, String id) {
        for (Store.FileNode n : store.files.values()) {
            if ((cmd.equals("100") ? n.gcid : n.key()).equals(id) && !MediaDetails.of(n).singer.isEmpty()) {
                return n;
            }
        }
        return null;
    }

    /** An unknown resource answers an object without entries, which the app reads as no match. */
    private Response realName(Request r) {
        String cmd = r.param("cmd", "");
        String id = r.param("id", "");
        Store.FileNode n = tagged(cmd, id);
        if (n == null || !(cmd.equals("100") || cmd.equals("101"))) {
            return Response.json(Json.obj());
        }
        if (cmd.equals("100")) {
            return Response.json(Json.obj(id, Json.obj("rid", n.key())));
        }
        MediaDetails m = MediaDetails.of(n);
        int index = 0;
        for (Store.FileNode x : store.filesIn(store.folderOf(n))) {
            if (MediaDetails.of(x).album.equals(m.album)) {
                index++;
            }
            if (x == n) {
                break;
            }
        }
        String title = !m.title.isEmpty() ? m.title
                : n.name.contains(".") ? n.name.substring(0, n.name.lastIndexOf('.')) : n.name;
        return Response.json(Json.obj(id, Json.obj("name", title, "desc", n.desc, "version", "", "length", m.length,
                "albumid", Store.md5("album:" + m.album).substring(0, 8), "albumname", m.album, "index", index,
                "area", "", "composer", "", "author", "", "lyrics", m.timeLyrics.replaceAll("\\[[0-9:.]*\\]", ""),
                "intro", "", "style", "", "posttime", Shapes.time(n.time), "company", "", "singer", m.singer,
                "coverurl", "http://" + Store.VOD_HOST + "/cover/" + n.ownerId + "/" + n.nodeId,
                "time_lyrics", m.timeLyrics)));
    }

    /** The file's uploaded bytes, or as many bytes as its size made from its name. */
    private Response media(Request r) {
        Store.FileNode n = node(r);
        if (n == null) {
            return Response.notFound();
        }
        return Response.bytes(r.path.startsWith("/audio/") ? "audio/mpeg" : "video/mp4", n.data != null ? n.data
                : filled(n.name, (int) n.size));
    }

    /** The tags' picture, else one colour for the album. */
    private Response cover(Request r) {
        Store.FileNode n = node(r);
        MediaDetails m = n == null ? null : MediaDetails.of(n);
        return n == null ? Response.notFound() : m.cover != null ? Response.bytes(m.coverType, m.cover)
                : Response.bytes("image/png", Images.solid(240, 240, Images.colorOf("album:" + m.album)));
    }

    private static byte[] filled(String text, int size) {
        byte[] pattern = (text + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            body[i] = pattern[i % pattern.length];
        }
        return body;
    }

    /**
     * /player/getRealM3U8/vid/VID/type//video.m3u8: the play list of a stored video (fractional
     * lengths, as the site gives them); /player/getMpegtsPath/VID/N.ts: segment N's bytes.
     */
    private Response site(Request r) {
        String[] p = r.path.split("/");
        if (r.path.startsWith("/player/getRealM3U8/vid/") && p.length > 4 && store.siteVideos.containsKey(p[4])) {
            double[] segments = store.siteVideos.get(p[4]);
            double longest = 0;
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < segments.length; i++) {
                longest = Math.max(longest, segments[i]);
                list.append(String.format(Locale.ROOT, "#EXTINF:%.1f,\nhttp://%s/player/getMpegtsPath/%s/%d.ts\n",
                        segments[i], SITE_HOST, p[4], i));
            }
            String m3u8 = "#EXTM3U\n#EXT-X-TARGETDURATION:" + (int) Math.ceil(longest) + "\n#EXT-X-VERSION:2\n" + list
                    + "#EXT-X-ENDLIST\n";
            return Response.bytes("application/vnd.apple.mpegurl", m3u8.getBytes(StandardCharsets.UTF_8));
        }
        if (r.path.startsWith("/player/getMpegtsPath/") && p.length > 4 && store.siteVideos.containsKey(p[3])) {
            int i = Integer.parseInt(p[4].replace(".ts", ""));
            double[] segments = store.siteVideos.get(p[3]);
            return i < 0 || i >= segments.length ? Response.notFound()
                    : Response.bytes("video/mp2t", filled(p[3] + " " + i, (int) (segments[i] * 1000)));
        }
        return Response.notFound();
    }
}
