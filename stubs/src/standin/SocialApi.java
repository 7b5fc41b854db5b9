// Part of the stand-in server for the app's backend (stubs/): what the start screens show after
// login. task-server.example /newbieTask/{query,complete}; content.photobox.example
// /android/best/noviceGuide.js (guide menu); api.example /styleBox/getIntroduceFolderStyleBoxs;
// svr.cloud-drive.example /following/newFolderFollower; svr.netdisk.example /message/getLatest;
// feed.photobox.example /waterfall/newsFeed (the first home tab).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SocialApi {
    static final int NEWBIE_TASK = 9;
    static final int FEED_PAGE = 10;
    private final Store store;

    SocialApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.add("task-server.example", "/newbieTask/query", this::taskQuery);
        r.add("task-server.example", "/newbieTask/complete", this::taskComplete);
        r.add("content.photobox.example", "/android/best/noviceGuide.js", this::guideMenu);
        r.add("api.example", "/styleBox/getIntroduceFolderStyleBoxs", this::introduce);
        r.add("svr.cloud-drive.example", "/following/newFolderFollower", this::follow);
        r.add("svr.netdisk.example", "/message/getLatest", this::latest);
        r.add("feed.photobox.example", "/waterfall/newsFeed", this::newsFeed);
    }

    private static Response rtn(int code) {
        return Response.json(Json.obj("rtn", code));
    }

    private Response taskQuery(Request r) {
        Store.User u = store.viewer(r);
        if (u == null) {
            return rtn(11);
        }
        if (r.intParam("taskType", 0) != NEWBIE_TASK) {
            return rtn(1);
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj(
                "completeReward", u.newbieDone ? Store.NEWBIE_REWARD : 0L, "totalReward", Store.NEWBIE_REWARD,
                "taskList", Json.arr(Json.obj("taskType", NEWBIE_TASK, "taskStatus", u.newbieDone ? 1 : 0,
                        "rewardSpace", Long.toString(Store.NEWBIE_REWARD))))));
    }

    /** Completing the task once adds its reward to the user's storage. */
    private Response taskComplete(Request r) {
        Store.User u = store.viewer(r);
        if (u == null) {
            return rtn(11);
        }
        if (r.intParam("taskType", 0) != NEWBIE_TASK) {
            return rtn(1);
        }
        if (!u.newbieDone) {
            u.newbieDone = true;
            u.total += Store.NEWBIE_REWARD;
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("taskStatus", 1,
                "rewardSpace", Long.toString(Store.NEWBIE_REWARD))));
    }

    /** The themes that have a public folder, each with an icon. */
    private Response guideMenu(Request r) {
        List<Object> items = new ArrayList<>();
        for (Store.Theme t : store.themes.values()) {
            for (Store.Folder f : store.folders.values()) {
                if (f.theme.equals(t.code) && f.viewStatus == 1) {
                    items.add(Json.obj("code", t.code, "img", Store.themeIconUrl(t), "engname", t.engName,
                            "name", t.name));
                    break;
                }
            }
        }
        return Response.json(Json.obj("rtn", 0, "data", items));
    }

    /** code=A,B: the public folders of those themes (not the viewer's own), most followed first. */
    private Response introduce(Request r) {
        Store.User viewer = store.viewer(r);
        Set<String> codes = new HashSet<>(Arrays.asList(r.param("code", "").split(",")));
        List<Store.Folder> found = new ArrayList<>();
        for (Store.Folder f : store.folders.values()) {
            if (codes.contains(f.theme) && f.viewStatus == 1 && (viewer == null || !f.ownerId.equals(viewer.id))) {
                found.add(f);
            }
        }
        found.sort((a, b) -> store.folderFollowerCount(b.key()) != store.folderFollowerCount(a.key())
                ? store.folderFollowerCount(b.key()) - store.folderFollowerCount(a.key())
                : Long.compare(b.modified, a.modified));
        List<Object> nodes = new ArrayList<>();
        for (Store.Folder f : found) {
            nodes.add(Shapes.styleBox(store, f, viewer));
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("pageNo", 1, "pageNum", 1,
                "totalNum", nodes.size(), "nodes", nodes)));
    }

    /** node=U:N[,U:N...]: follows each folder; rtn 601 when one of them does not exist. */
    private Response follow(Request r) {
        Store.User u = store.viewer(r);
        if (u == null) {
            return rtn(11);
        }
        String nodes = r.param("node", "");
        if (nodes.isEmpty()) {
            return rtn(1);
        }
        int code = 0;
        for (String key : nodes.split(",")) {
            if (!store.follow(u.id, key.trim())) {
                code = 601;
            }
        }
        return rtn(code);
    }

    /** Unread messages, and feed items newer than what the user's news feed last showed. */
    private Response latest(Request r) {
        Store.User u = store.viewer(r);
        if (u == null) {
            return rtn(11);
        }
        int msgs = 0;
        for (Store.Message m : store.messages) {
            msgs += m.toUserId.equals(u.id) && !m.read ? 1 : 0;
        }
        int feeds = 0;
        for (Store.FileNode n : feedOf(u)) {
            feeds += n.feedId > u.feedSeen ? 1 : 0;
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("msgCount", msgs, "feedCount", feeds)));
    }

    /** Files in the folders a user follows and in those of the users it follows, where the folder lets it look. */
    List<Store.FileNode> feedOf(Store.User u) {
        Set<String> followed = store.followsOf(u.id);
        Set<String> people = store.fans.getOrDefault(u.id, new HashSet<>());
        List<Store.FileNode> l = new ArrayList<>();
        for (Store.FileNode n : store.files.values()) {
            Store.Folder f = store.folderOf(n);
            if (!n.ownerId.equals(u.id) && Shapes.auth(store, f, u) == 1
                    && (followed.contains(f.key()) || people.contains(n.ownerId))) {
                l.add(n);
            }
        }
        return Shapes.newest(l);
    }

    /**
     * userId=U&feedIdMax=M: the next FEED_PAGE items older than M (from the top when M is empty),
     * newest first; feedIdMin is the cursor for the next page.
     */
    private Response newsFeed(Request r) {
        Store.User viewer = store.viewer(r);
        if (viewer == null) {
            return rtn(11);
        }
        Store.User u = store.user(r.param("userId"));
        u = u == null ? viewer : u;
        String max = r.param("feedIdMax", "").trim();
        long below = Long.MAX_VALUE;
        try {
            below = max.isEmpty() ? below : Long.parseLong(max);
        } catch (NumberFormatException e) {
            return rtn(1);
        }
        List<Object> nodes = new ArrayList<>();
        String min = "";
        boolean more = false;
        for (Store.FileNode n : feedOf(u)) {
            if (n.feedId >= below) {
                continue;
            }
            if (nodes.size() == FEED_PAGE) {
                more = true;
                break;
            }
            if (max.isEmpty() && nodes.isEmpty() && u == viewer) {
                u.feedSeen = Math.max(u.feedSeen, n.feedId);
            }
            nodes.add(Shapes.waterfallFile(store, n, viewer));
            min = Long.toString(n.feedId);
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("remainedFlag", more ? 1 : 0,
                "feedIdMin", min, "nodes", nodes)));
    }
}
