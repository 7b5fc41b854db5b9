// Part of the stand-in server for the app's backend (stubs/): discovery. content.photobox.example
// /android/best/menu.js (best categories), /android/best/category/CODE/PAGE.js (a category's
// themes), /android/best/popular/menu.js, /android/best/popular/[CODE/]PAGE.js (popular files),
// /android/channel/CODE/{file,theme,user}/PAGE.js (a channel's files, themes, popular users);
// search.example /s (themes) and /searchFile (files) by keyword; api.example
// /styleBox/getRecommendFolderStyleBoxs; svr.cloud-drive.example /fans/batchCheckFollowing.
// A category or channel is a theme of the store. Everything is ranked by what the store counts:
// likes, saves and comments of files, followers of folders and users, and visits, which are the
// metrics pings that name a file (fileid=), a folder (themeid=) or a category (gs=perfectheme).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DiscoveryApi {
    static final int BEST_PAGE = 10;
    static final int WATERFALL_PAGE = 12;
    static final int USER_PAGE = 10;
    /** rtn of a search whose keyword holds a banned word (the app adds 20000 / 30000). */
    static final int STYLE_BOX_REFUSED = 403;
    static final int FILE_REFUSED = 502;
    private static final String CONTENT = "content.photobox.example";
    private final Store store;

    DiscoveryApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.add(CONTENT, "/android/best/menu.js", this::menu);
        r.add(CONTENT, "/android/best/category/", this::category);
        r.add(CONTENT, "/android/best/popular/menu.js", this::popularMenu);
        r.add(CONTENT, "/android/best/popular/", this::popular);
        r.add(CONTENT, "/android/channel/", this::channel);
        r.add("search.example", "/s", this::searchThemes);
        r.add("search.example", "/searchFile", this::searchFiles);
        r.add("api.example", "/styleBox/getRecommendFolderStyleBoxs", this::recommend);
        r.add("svr.cloud-drive.example", "/fans/batchCheckFollowing", this::batchCheckFollowing);
    }

    private static Response rtn(int code) {
        return Response.json(Json.obj("rtn", code));
    }

    // ---- counts

    /** Metrics pings whose query has all the given key=value pairs. */
    private int visits(String... kv) {
        int n = 0;
        for (String m : store.metrics) {
            String q = "&" + m.substring(m.indexOf('?') + 1) + "&";
            boolean all = true;
            for (int i = 0; i + 1 < kv.length && all; i += 2) {
                all = q.contains("&" + kv[i] + "=" + kv[i + 1] + "&");
            }
            n += all ? 1 : 0;
        }
        return n;
    }

    int fileScore(Store.FileNode n) {
        int saves = 0;
        for (Store.FileNode x : store.files.values()) {
            saves += n.key().equals(x.savedFrom) ? 1 : 0;
        }
        return store.likeCount(n.key()) + saves + store.commentsOf(n.key()).size()
                + visits("uid", n.ownerId, "fileid", n.nodeId);
    }

    int folderScore(Store.Folder f) {
        int likes = 0;
        for (Store.FileNode n : store.filesIn(f)) {
            likes += store.likeCount(n.key());
        }
        return store.folderFollowerCount(f.key()) + likes + visits("uid", f.ownerId, "themeid", f.nodeId);
    }

    int themeScore(Store.Theme t) {
        int s = visits("gs", "perfectheme", "url", t.code);
        for (Store.Folder f : listed(t.code)) {
            s += folderScore(f);
        }
        return s;
    }

    // ---- what is shown

    /** Folders of a theme (any theme when code is null) that lists show: all but private ones. */
    private List<Store.Folder> listed(String code) {
        List<Store.Folder> l = new ArrayList<>();
        for (Store.Folder f : store.folders.values()) {
            if (f.viewStatus != 2 && (code == null || f.theme.equals(code))) {
                l.add(f);
            }
        }
        return l;
    }

    /** Folders ranked by score, then the most recently changed. */
    private List<Store.Folder> hotFolders(List<Store.Folder> l) {
        l.sort(Comparator.comparingInt(this::folderScore).reversed()
                .thenComparing(Comparator.comparingLong((Store.Folder f) -> f.modified).reversed()));
        return l;
    }

    /** Files of a theme (any when null) whose folder lets the viewer look, ranked by score, then the newest. */
    private List<Store.FileNode> hotFiles(String code, String keyword, Store.User viewer) {
        List<Store.FileNode> l = new ArrayList<>();
        for (Store.FileNode n : store.files.values()) {
            Store.Folder f = store.folderOf(n);
            if (f != null && Shapes.auth(store, f, viewer) == 1 && (code == null || f.theme.equals(code))
                    && (keyword == null || contains(n.name, keyword))) {
                l.add(n);
            }
        }
        Shapes.newest(l);
        l.sort(Comparator.comparingInt(this::fileScore).reversed());
        return l;
    }

    /** Themes that have a listed folder, hottest first. */
    private List<Store.Theme> hotThemes() {
        List<Store.Theme> l = new ArrayList<>();
        for (Store.Theme t : store.themes.values()) {
            if (!listed(t.code).isEmpty()) {
                l.add(t);
            }
        }
        l.sort(Comparator.comparingInt(this::themeScore).reversed());
        return l;
    }

    private static boolean contains(String text, String keyword) {
        return text.toLowerCase(java.util.Locale.ROOT).contains(keyword.toLowerCase(java.util.Locale.ROOT));
    }

    /** pageNo, pageNum, totalNum and the page's items ("nodes", or the given key). */
    private static Map<String, Object> page(List<Object> all, int pageNo, int size, String key) {
        int pageNum = (all.size() + size - 1) / size;
        int from = Math.min(all.size(), Math.max(0, (pageNo - 1) * size));
        return Json.obj("pageNo", pageNo, "pageNum", pageNum, "totalNum", all.size(),
                key, new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
    }

    private List<Object> boxes(List<Store.Folder> folders, Store.User viewer) {
        List<Object> l = new ArrayList<>();
        for (Store.Folder f : folders) {
            l.add(Shapes.styleBox(store, f, viewer));
        }
        return l;
    }

    private List<Object> waterfall(List<Store.FileNode> files, Store.User viewer) {
        List<Object> l = new ArrayList<>();
        for (Store.FileNode n : files) {
            l.add(Shapes.waterfallFile(store, n, viewer));
        }
        return l;
    }

    /** The path's segments after the prefix, e.g. ["photo", "2.js"]; the last has its ".js" cut. */
    private static String[] segments(Request r, String prefix) {
        String[] s = r.path.substring(prefix.length()).split("/");
        s[s.length - 1] = s[s.length - 1].replaceAll("\\.js$", "");
        return s;
    }

    private static int pageOf(String s) {
        try {
            return Math.max(1, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- handlers

    /** The best categories: themes with a listed folder, hottest first (no rtn, as the app reads it). */
    private Response menu(Request r) {
        List<Object> items = new ArrayList<>();
        for (Store.Theme t : hotThemes()) {
            items.add(Json.obj("code", t.code, "name", t.name, "img", Store.themeIconUrl(t)));
        }
        return Response.json(Json.obj("menu1", items));
    }

    private Response category(Request r) {
        String[] s = segments(r, "/android/best/category/");
        Store.Theme t = store.themes.get(s[0]);
        if (s.length != 2 || t == null || pageOf(s[1]) < 0) {
            return Response.notFound();
        }
        return Response.json(Json.obj("rtn", 0, "data", page(boxes(hotFolders(listed(t.code)), store.viewer(r)),
                pageOf(s[1]), BEST_PAGE, "nodes")));
    }

    /** The sub-categories of the popular waterfall: themes that have a file the viewer may see, hottest first. */
    private Response popularMenu(Request r) {
        List<Object> items = new ArrayList<>();
        for (Store.Theme t : hotThemes()) {
            if (!hotFiles(t.code, null, store.viewer(r)).isEmpty()) {
                items.add(Json.obj("code", t.code, "name", t.name));
            }
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("menu", items)));
    }

    /** PAGE.js: all files the viewer may see; CODE/PAGE.js: those of one theme. */
    private Response popular(Request r) {
        String[] s = segments(r, "/android/best/popular/");
        String code = s.length == 2 ? s[0] : null;
        if (s.length > 2 || (code != null && !store.themes.containsKey(code)) || pageOf(s[s.length - 1]) < 0) {
            return Response.notFound();
        }
        Store.User viewer = store.viewer(r);
        return Response.json(Json.obj("rtn", 0, "data", page(waterfall(hotFiles(code, null, viewer), viewer),
                pageOf(s[s.length - 1]), WATERFALL_PAGE, "nodes")));
    }

    /** CODE/file/PAGE.js, CODE/theme/PAGE.js, CODE/user/PAGE.js. */
    private Response channel(Request r) {
        String[] s = segments(r, "/android/channel/");
        Store.Theme t = s.length == 3 ? store.themes.get(s[0]) : null;
        if (t == null || pageOf(s[2]) < 0) {
            return Response.notFound();
        }
        Store.User viewer = store.viewer(r);
        int pageNo = pageOf(s[2]);
        switch (s[1]) {
            case "file":
                return Response.json(Json.obj("rtn", 0, "data",
                        page(waterfall(hotFiles(t.code, null, viewer), viewer), pageNo, WATERFALL_PAGE, "nodes")));
            case "theme":
                return Response.json(Json.obj("rtn", 0, "data",
                        page(boxes(hotFolders(listed(t.code)), viewer), pageNo, BEST_PAGE, "nodes")));
            case "user":
                return Response.json(Json.obj("rtn", 0, "data", page(channelUsers(t), pageNo, USER_PAGE, "list")));
            default:
                return Response.notFound();
        }
    }

    /** Owners of the theme's listed folders, most followed first (protocol/waterfall/PopularUserInfo). */
    private List<Object> channelUsers(Store.Theme t) {
        List<Store.User> owners = new ArrayList<>();
        for (Store.Folder f : listed(t.code)) {
            Store.User u = store.user(f.ownerId);
            if (u != null && !owners.contains(u)) {
                owners.add(u);
            }
        }
        owners.sort(Comparator.comparingInt((Store.User u) -> store.followerCount(u.id)).reversed());
        List<Object> l = new ArrayList<>();
        for (Store.User u : owners) {
            int inTheme = 0;
            int themes = 0;
            for (Store.Folder f : listed(null)) {
                themes += f.ownerId.equals(u.id) ? 1 : 0;
                inTheme += f.ownerId.equals(u.id) && f.theme.equals(t.code) ? 1 : 0;
            }
            l.add(Json.obj("userId", u.id, "username", u.username, "nickname", u.nickname,
                    "followerCount", store.followerCount(u.id), "themeCount", themes, "personalSign", u.signature,
                    "flagV", 0, "recommendReason", inTheme + "个" + t.name + "主题"));
        }
        return l;
    }

    /** key=WORD&pageNo=&pagesize=: listed folders whose name holds the word, hottest first. */
    private Response searchThemes(Request r) {
        String key = r.param("key", "").trim();
        if (store.hasBannedWord(key)) {
            return rtn(STYLE_BOX_REFUSED);
        }
        List<Store.Folder> found = new ArrayList<>();
        for (Store.Folder f : listed(null)) {
            if (!key.isEmpty() && contains(f.name, key)) {
                found.add(f);
            }
        }
        return Response.json(Json.obj("rtn", 0, "data", page(boxes(hotFolders(found), store.viewer(r)),
                Math.max(1, r.intParam("pageNo", 1)), Math.max(1, r.intParam("pagesize", BEST_PAGE)), "nodes")));
    }

    /** key=WORD&pageNo=&pagesize=: files the viewer may see whose name holds the word, hottest first. */
    private Response searchFiles(Request r) {
        String key = r.param("key", "").trim();
        if (store.hasBannedWord(key)) {
            return rtn(FILE_REFUSED);
        }
        Store.User viewer = store.viewer(r);
        List<Store.FileNode> found = key.isEmpty() ? new ArrayList<>() : hotFiles(null, key, viewer);
        return Response.json(Json.obj("rtn", 0, "data", page(waterfall(found, viewer),
                Math.max(1, r.intParam("pageNo", 1)), Math.max(1, r.intParam("pagesize", WATERFALL_PAGE)), "nodes")));
    }

    /**
     * userId=&pageNo=&pagesize=: listed folders that the user neither owns nor follows, those of
     * the themes the user owns or follows most first, then the hottest.
     */
    private Response recommend(Request r) {
        Store.User viewer = store.viewer(r);
        Store.User u = store.user(r.param("userId"));
        u = u == null ? viewer : u;
        if (u == null) {
            return rtn(11);
        }
        Set<String> followed = store.followsOf(u.id);
        Map<String, Integer> affinity = new java.util.HashMap<>();
        for (Store.Folder f : store.folders.values()) {
            if (f.ownerId.equals(u.id) || followed.contains(f.key())) {
                affinity.merge(f.theme, 1, Integer::sum);
            }
        }
        List<Store.Folder> found = new ArrayList<>();
        for (Store.Folder f : hotFolders(listed(null))) {
            if (!f.ownerId.equals(u.id) && !followed.contains(f.key())) {
                found.add(f);
            }
        }
        found.sort(Comparator.comparingInt((Store.Folder f) -> affinity.getOrDefault(f.theme, 0)).reversed());
        return Response.json(Json.obj("rtn", 0, "data", page(boxes(found, viewer),
                Math.max(1, r.intParam("pageNo", 1)), Math.max(1, r.intParam("pagesize", BEST_PAGE)), "nodes")));
    }

    /** userIds=A,B: whether the viewer follows each of those users. */
    private Response batchCheckFollowing(Request r) {
        Store.User viewer = store.viewer(r);
        if (viewer == null) {
            return rtn(11);
        }
        Set<String> people = store.fans.getOrDefault(viewer.id, java.util.Collections.emptySet());
        List<Object> states = new ArrayList<>();
        for (String id : r.param("userIds", "").split(",")) {
            if (!id.trim().isEmpty()) {
                states.add(Json.obj("userId", id.trim(), "isFollowing", people.contains(id.trim()) ? 1 : 0));
            }
        }
        return Response.json(Json.obj("rtn", 0, "data", states));
    }
}
