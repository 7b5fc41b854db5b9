// Part of the stand-in server for the app's backend (stubs/): people and messages.
// svr.netdisk.example /message/{getList,delete} (the inbox of access requests and answers);
// svr.folderhost.example /folder/agree (the owner lets an applicant view a theme);
// svr.cloud-drive.example /fans/{checkFollowing,newUserFollower,removeUserFollower,getUserFollowerList};
// api.example /feed/getUserFeed (a user's activity) and /styleBox/getFollowingFolderStyleBoxs
// (the themes a user follows; a user's own themes are FolderApi's);
// feed.photobox.example /waterfall/like (the files a user liked) and svr.example /visit/delLike.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PeopleApi {
    static final int FEED_PAGE = 10;
    static final int LIKE_PAGE = 10;
    /** checkFollowing's followState: 0 not following, 1 following, 2 the viewer's own page. */
    static final int FOLLOW_SELF = 2;
    private final Store store;

    PeopleApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.add("svr.netdisk.example", "/message/getList", this::messages);
        r.add("svr.netdisk.example", "/message/delete", this::deleteMessages);
        r.add("svr.folderhost.example", "/folder/agree", this::agree);
        r.add("svr.cloud-drive.example", "/fans/checkFollowing", this::checkFollowing);
        r.add("svr.cloud-drive.example", "/fans/newUserFollower", r2 -> followUser(r2, true));
        r.add("svr.cloud-drive.example", "/fans/removeUserFollower", r2 -> followUser(r2, false));
        r.add("svr.cloud-drive.example", "/fans/getUserFollowerList", this::followers);
        r.add("api.example", "/feed/getUserFeed", this::userFeed);
        r.add("api.example", "/styleBox/getFollowingFolderStyleBoxs", this::followingFolders);
        r.add("feed.photobox.example", "/waterfall/like", this::likes);
        r.add("svr.example", "/visit/delLike", this::delLike);
    }

    private static Response rtn(int code) {
        return Response.json(Json.obj("rtn", code));
    }

    /** Whether the viewer may see a folder's files, by the folder's own rule (Shapes.auth). */
    private boolean visible(Store.Folder f, Store.User viewer) {
        return Shapes.auth(store, f, viewer) == 1;
    }

    /** Whether a folder shows in lists: all but another user's private folder it may not see. */
    private boolean listed(Store.Folder f, Store.User viewer) {
        return f.viewStatus != 2 || visible(f, viewer);
    }

    /** Page pageNo (from 1) of size n: [from, to) into the list, clamped. */
    private static int[] page(int size, int pageNo, int n) {
        int from = Math.min(size, Math.max(0, (pageNo - 1) * n));
        return new int[] {from, Math.min(size, from + n)};
    }

    private static int pageCount(int size, int n) {
        return Math.max(1, (size + n - 1) / n);
    }

    /** pageNo, pagesize, filter (0 all, 1 applications, 2 agreements): the viewer's messages, newest first. */
    private Response messages(Request r) {
        Store.User u = store.viewer(r);
        if (u == null) {
            return rtn(11);
        }
        int pageNo = r.intParam("pageNo", 1);
        int size = r.intParam("pagesize", 0);
        int filter = r.intParam("filter", 0);
        if (pageNo < 1 || size < 1) {
            return rtn(1);
        }
        List<Store.Message> mine = new ArrayList<>();
        for (Store.Message m : store.messages) {
            if (m.toUserId.equals(u.id) && (filter == 0 || m.type == filter)) {
                mine.add(0, m);
            }
        }
        int[] p = page(mine.size(), pageNo, size);
        List<Object> msg = new ArrayList<>();
        for (Store.Message m : mine.subList(p[0], p[1])) {
            Store.User from = store.user(m.fromUserId);
            Store.Folder f = store.folder(m.type == 1 || m.type == 4 ? m.toUserId : m.fromUserId, m.nodeId);
            msg.add(Json.obj("msgId", m.id, "msgType", m.type, "operator", m.fromUserId, "nodeName", m.nodeName,
                    "nodeId", m.nodeId, "nickname", from == null ? "" : from.nickname, "reason", m.reason,
                    "ts", Shapes.time(m.time), "themeLevel", f == null ? 0 : f.level));
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("totalNum", mine.size(), "pagesize", size,
                "totalPage", pageCount(mine.size(), size), "pageNo", pageNo, "msg", msg)));
    }

    private List<Store.Message> messagesOf(Store.User u, String ids) {
        Set<String> wanted = new HashSet<>(Arrays.asList(ids.split(",")));
        List<Store.Message> l = new ArrayList<>();
        for (Store.Message m : store.messages) {
            if (m.toUserId.equals(u.id) && wanted.contains(Long.toString(m.id))) {
                l.add(m);
            }
        }
        return l;
    }

    /** msgIds=A,B: deletes those of the viewer's messages; rtn 2 when none of them is the viewer's. */
    private Response deleteMessages(Request r) {
        Store.User u = store.viewer(r);
        if (u == null) {
            return rtn(11);
        }
        List<Store.Message> gone = messagesOf(u, r.param("msgIds", ""));
        if (gone.isEmpty()) {
            return rtn(2);
        }
        store.messages.removeAll(gone);
        return rtn(0);
    }

    /**
     * node=OWNER:NODE&applyUserIds=A[,B]&msgIds=M[,N]: the owner lets the applicants view the
     * folder; each gets a message that it was agreed, and the owner's request messages go.
     * _result_code 101 when the viewer does not own the folder, 602 when it is missing.
     */
    private Response agree(Request r) {
        Store.User u = store.viewer(r);
        if (u == null) {
            return rtn(11);
        }
        Store.Folder f = store.folders.get(r.param("node", ""));
        int code = f == null ? 602 : !f.ownerId.equals(u.id) ? 101 : 0;
        if (code == 0) {
            for (String id : r.param("applyUserIds", "").split(",")) {
                if (store.user(id.trim()) != null) {
                    f.applicants.remove(id.trim());
                    f.members.putIfAbsent(id.trim(), 21);
                    store.addMessage(id.trim(), u.id, 2, f, "");
                }
            }
            store.messages.removeAll(messagesOf(u, r.param("msgIds", "")));
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("_result_code", code)));
    }

    private Response checkFollowing(Request r) {
        Store.User u = store.viewer(r);
        if (u == null) {
            return rtn(11);
        }
        Store.User other = store.user(r.param("userId"));
        if (other == null) {
            return rtn(501);
        }
        int state = other == u ? FOLLOW_SELF : store.fans.getOrDefault(u.id, Collections.emptySet()).contains(other.id) ? 1 : 0;
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("followState", state)));
    }

    /**
     * Follows a user and every theme of it the viewer may see, or stops following both.
     * resultCode 102 for oneself; rtn 501 for an unknown user.
     */
    private Response followUser(Request r, boolean follow) {
        Store.User u = store.viewer(r);
        if (u == null) {
            return rtn(11);
        }
        Store.User other = store.user(r.param("userId"));
        if (other == null) {
            return rtn(501);
        }
        if (other == u) {
            return Response.json(Json.obj("rtn", 0, "data", Json.obj("resultCode", 102)));
        }
        Set<String> people = store.fans.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
        if (follow) {
            people.add(other.id);
        } else {
            people.remove(other.id);
        }
        for (Store.Folder f : store.folders.values()) {
            if (f.ownerId.equals(other.id)) {
                if (!follow) {
                    store.followsOf(u.id).remove(f.key());
                } else if (visible(f, u)) {
                    store.follow(u.id, f.key());
                }
            }
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("resultCode", 0)));
    }

    /** userId, pageNo, pagesize: who follows the user or one of its themes, with those themes. */
    private Response followers(Request r) {
        Store.User u = store.user(r.param("userId"));
        if (u == null) {
            return rtn(501);
        }
        int size = Math.max(1, r.intParam("pagesize", 5));
        int pageNo = Math.max(1, r.intParam("pageNo", 1));
        List<Object> who = new ArrayList<>();
        for (Store.User x : store.users.values()) {
            List<Object> themes = new ArrayList<>();
            for (String key : store.followsOf(x.id)) {
                Store.Folder f = store.folders.get(key);
                if (f != null && f.ownerId.equals(u.id)) {
                    themes.add(Json.obj("userId", f.ownerId, "nodeId", f.nodeId, "nodeName", f.name));
                }
            }
            if (!themes.isEmpty() || store.fans.getOrDefault(x.id, Collections.emptySet()).contains(u.id)) {
                who.add(Json.obj("userId", x.id, "username", x.username, "nickname", x.nickname,
                        "followingList", themes));
            }
        }
        int[] p = page(who.size(), pageNo, size);
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("pageNo", pageNo,
                "pageNum", pageCount(who.size(), size), "totalNum", who.size(), "page", who.subList(p[0], p[1]))));
    }

    /**
     * userId[&feedIdMax=M]: what the user added to its themes (FeedEx type 201), newest first,
     * FEED_PAGE items older than M; feedIdMin is the cursor for the next page. rtn 501: no such user.
     */
    private Response userFeed(Request r) {
        Store.User viewer = store.viewer(r);
        Store.User u = store.user(r.param("userId"));
        if (u == null) {
            return rtn(501);
        }
        long below = Long.MAX_VALUE;
        try {
            String max = r.param("feedIdMax", "").trim();
            below = max.isEmpty() ? below : Long.parseLong(max);
        } catch (NumberFormatException e) {
            return rtn(1);
        }
        List<Store.FileNode> mine = new ArrayList<>();
        for (Store.FileNode n : store.files.values()) {
            if (u.id.equals(n.operatorId) && n.feedId < below && visible(store.folderOf(n), viewer)) {
                mine.add(n);
            }
        }
        Shapes.newest(mine);
        List<Object> feeds = new ArrayList<>();
        String min = "";
        for (Store.FileNode n : mine.subList(0, Math.min(FEED_PAGE, mine.size()))) {
            Store.Folder f = store.folderOf(n);
            Store.User owner = store.user(n.ownerId);
            feeds.add(Json.obj("type", 201, "time", Shapes.time(n.time), "userId", u.id, "nickname", u.nickname,
                    "nodeUserId", n.ownerId, "nodeUserNickname", owner.nickname, "nodeId", f.nodeId,
                    "nodeName", f.name, "shortNodeName", f.name, "operationType", n.savedFrom == null ? 0 : 1,
                    "fromThemeUserId", n.fromThemeUserId, "fromThemeNodeId", n.fromThemeNodeId,
                    "fromThemeNodeName", n.fromThemeNodeName, "list", Json.arr(Json.obj("fileNodeId", n.nodeId,
                            "fileName", n.name, "desc", n.desc, "size", Long.toString(n.size),
                            "image", Store.thumbUrl(n)))));
            min = Long.toString(n.feedId);
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("remainedFlag", mine.size() > FEED_PAGE ? 1 : 0,
                "feedIdMin", min, "json", feeds)));
    }

    /** userId, pageNo, pagesize: the themes the user follows, latest followed first. */
    private Response followingFolders(Request r) {
        Store.User viewer = store.viewer(r);
        Store.User u = store.user(r.param("userId"));
        if (u == null) {
            return rtn(501);
        }
        int size = Math.max(1, r.intParam("pagesize", 20));
        int pageNo = Math.max(1, r.intParam("pageNo", 1));
        List<Store.Folder> followed = new ArrayList<>();
        for (String key : store.followsOf(u.id)) {
            Store.Folder f = store.folders.get(key);
            if (f != null && listed(f, viewer)) {
                followed.add(0, f);
            }
        }
        int[] p = page(followed.size(), pageNo, size);
        List<Object> nodes = new ArrayList<>();
        for (Store.Folder f : followed.subList(p[0], p[1])) {
            nodes.add(Shapes.styleBox(store, f, viewer));
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("pageNo", pageNo,
                "pageNum", pageCount(followed.size(), size), "totalNum", followed.size(), "nodes", nodes)));
    }

    /**
     * pageNo, userId: the files the user liked, latest first, LIKE_PAGE a page. A liked file that
     * is gone or that the viewer may no longer see stays listed as invalid (auditTips, fileStatus 1).
     */
    private Response likes(Request r) {
        Store.User viewer = store.viewer(r);
        Store.User u = store.user(r.param("userId"));
        if (u == null) {
            return rtn(501);
        }
        List<String> keys = new ArrayList<>(store.likes.getOrDefault(u.id, Collections.emptySet()));
        Collections.reverse(keys);
        int pageNo = Math.max(1, r.intParam("pageNo", 1));
        int[] p = page(keys.size(), pageNo, LIKE_PAGE);
        List<Object> nodes = new ArrayList<>();
        for (String key : keys.subList(p[0], p[1])) {
            Store.FileNode n = store.files.get(key);
            if (n != null && visible(store.folderOf(n), viewer)) {
                nodes.add(Shapes.waterfallFile(store, n, viewer));
            } else {
                nodes.add(invalidFile(key, n));
            }
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("pageNo", pageNo, "totalNum", keys.size(),
                "pageNum", pageCount(keys.size(), LIKE_PAGE), "nodes", nodes)));
    }

    /**
     * A liked file that can no longer be shown: its key, what is still known of it, no thumbnail (an
     * address of no file, whose failed load makes the app's tile show its invalid-file icon).
     */
    private Map<String, Object> invalidFile(String key, Store.FileNode n) {
        String[] k = key.split(":", 2);
        Map<String, Object> o = Json.obj("themeNodeName", "", "themeNodeId", "", "name", n == null ? "" : n.name,
                "userId", k[0], "nodeId", k.length > 1 ? k[1] : "", "size", 0L, "lastModified", 0L, "url", "",
                "thumb", "http://" + Store.THUMB_HOST + "/file/" + k[0] + "/", "thumbH", 160,
                "thumbW", 160, "pageUrl", "null", "path", "/", "desc", "", "operator", k[0], "operatorUsername", "",
                "operatorNickname", "", "isOfficial", 0, "likeCount", store.likeCount(key), "saveCount", 0,
                "commentCount", 0, "likeStatus", 1, "fromThemeUserId", "0", "fromThemeNodeId", "",
                "fromThemeNodeName", "", "from", 0, "gcid", "", "cid", "");
        o.put("auditTips", n == null ? "文件已删除" : "文件已不可查看");
        o.put("fileStatus", 1);
        o.put("commentList", Json.arr());
        return o;
    }

    /** node=U:N: the viewer no longer likes the file; rtn 601 when it neither likes nor finds it. */
    private Response delLike(Request r) {
        Store.User u = store.viewer(r);
        if (u == null) {
            return rtn(11);
        }
        String key = r.param("node", "");
        Set<String> mine = store.likes.getOrDefault(u.id, new HashSet<>());
        if (!mine.remove(key) && !store.files.containsKey(key)) {
            return rtn(601);
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("userLikeCount", mine.size(),
                "fileLikeCount", store.likeCount(key))));
    }
}
