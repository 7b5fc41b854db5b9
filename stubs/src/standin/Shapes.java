// Part of the stand-in server for the app's backend (stubs/): the JSON shapes that several
// answers share, built from the store with the field names and types the app's parsers read
// (WaterfallFile, FolderStyleBox, Comment).
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class Shapes {
    private Shapes() {
    }

    static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
    }

    /** 1 own folder, 21/22 let in by its owner, 11 followed, 0 otherwise (FolderStyleBox.FOLDER_STATUS_*). */
    static int followStatus(Store store, Store.Folder f, Store.User viewer) {
        if (viewer == null) {
            return 0;
        }
        return f.ownerId.equals(viewer.id) ? 1 : f.members.getOrDefault(viewer.id,
                store.followsOf(viewer.id).contains(f.key()) ? 11 : 0);
    }

    /** FileList.mAuth, a folder's own rule: 1 may look (own, member, or open), 2 has applied, 0 may not. */
    static int auth(Store store, Store.Folder f, Store.User viewer) {
        int s = followStatus(store, f, viewer);
        if (s == 1 || s == 21 || s == 22 || f.viewStatus < 2 || f.viewStatus > 5) {
            return 1;
        }
        return viewer != null && f.applicants.contains(viewer.id) ? 2 : 0;
    }

    /**
     * Whether owner's theme list shows the folder to the viewer: to the owner all its folders and
     * those it edits, to others all but a private folder they may not see.
     */
    static boolean themeListed(Store store, Store.Folder f, String owner, Store.User viewer) {
        boolean self = viewer != null && viewer.id.equals(owner);
        return f.ownerId.equals(owner) && (self || f.viewStatus != 2 || auth(store, f, viewer) == 1)
                || self && followStatus(store, f, viewer) == 22;
    }

    /** Newest first. */
    static List<Store.FileNode> newest(List<Store.FileNode> files) {
        files.sort((a, b) -> Long.compare(b.feedId, a.feedId));
        return files;
    }

    /** protocol/folderstylebox/FolderStyleBox: a folder with up to three thumbs of its newest files. */
    static Map<String, Object> styleBox(Store store, Store.Folder f, Store.User viewer) {
        long size = 0;
        List<Store.FileNode> files = newest(store.filesIn(f));
        List<Object> thumbs = new ArrayList<>();
        for (Store.FileNode n : files) {
            size += n.size;
            if (thumbs.size() < 3) {
                thumbs.add(Json.obj("icon", Store.thumbUrl(n)));
            }
        }
        return Json.obj("auth", auth(store, f, viewer), "ownerUserId", f.ownerId, "nodeId", f.nodeId,
                "nodeName", f.name, "size", size,
                "subFileNum", files.size(), "lastModified", Long.toString(f.modified), "dirStatus", f.viewStatus,
                "viewerFollowStatus", followStatus(store, f, viewer), "question", f.question, "level", f.level,
                "audit", f.audit, "thumbs", thumbs);
    }

    /** protocol/comment/Comment: all nine fields are strings. */
    static Map<String, Object> comment(Store store, Store.Comment c) {
        Store.User u = store.user(c.userId);
        Store.User to = store.user(c.replyTo);
        return Json.obj("username", u == null ? "" : u.username, "replyTo", c.replyTo, "userId", c.userId,
                "nickname", u == null ? "" : u.nickname, "replyToNickname", to == null ? "" : to.nickname,
                "replyToUsername", to == null ? "" : to.username, "insertTime", time(c.time), "id", c.id,
                "content", c.content);
    }

    /** protocol/waterfall/WaterfallFile, as seen by viewer (may be null). */
    static Map<String, Object> waterfallFile(Store store, Store.FileNode n, Store.User viewer) {
        Store.Folder f = store.folderOf(n);
        Store.User op = store.user(n.operatorId);
        int saves = 0;
        for (Store.FileNode x : store.files.values()) {
            saves += n.key().equals(x.savedFrom) ? 1 : 0;
        }
        List<Store.Comment> comments = store.commentsOf(n.key());
        List<Object> latest = new ArrayList<>();
        for (int i = Math.max(0, comments.size() - 3); i < comments.size(); i++) {
            latest.add(comment(store, comments.get(i)));
        }
        boolean liked = viewer != null && store.likes.containsKey(viewer.id) && store.likes.get(viewer.id).contains(n.key());
        return Json.obj("themeNodeName", f.name, "themeNodeId", f.nodeId, "name", n.name, "userId", n.ownerId,
                "nodeId", n.nodeId, "size", n.size, "lastModified", n.time, "url", Store.downloadUrl(n),
                "thumb", Store.thumbUrl(n), "thumbH", n.height, "thumbW", n.width, "pageUrl", "null",
                "path", f.path() + n.name, "desc", n.desc, "operator", n.operatorId,
                "operatorUsername", op == null ? "" : op.username, "operatorNickname", op == null ? "" : op.nickname,
                "isOfficial", 0, "likeCount", store.likeCount(n.key()), "saveCount", saves,
                "commentCount", comments.size(), "likeStatus", liked ? 1 : 0, "fromThemeUserId", n.fromThemeUserId,
                "fromThemeNodeId", n.fromThemeNodeId, "fromThemeNodeName", n.fromThemeNodeName, "from", 0,
                "gcid", n.gcid, "cid", n.cid, "auditTips", "", "fileStatus", 0, "commentList", latest);
    }
}
