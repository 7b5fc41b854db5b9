// Part of the stand-in server for the app's backend (stubs/): folders ("themes") and their files.
// svr.folderhost.example (HTTPS) /folder/{getFolderList,getUserFolderList,getProp,mkdir,editProp,
// apply} and /file/commit (remove a folder); svr.netdisk.example /file/{getUserFileList,commit,
// save,editFileProp}, /fileContent/getFile, /invite/inviteByEmail; share.example
// /share/shareByEmail; svr.cloud-drive.example /following/removeFolderFollower and
// /fans/getFolderFollowerList; service.example /comment/{getList,add}; svr.example
// /visit/addLike (delLike is PeopleApi's); api.example /styleBox/getUserFolderStyleBoxs; content.photobox.example
// /js/theme_category.js. Access follows the folder's view status: 1 public, 2 private, 3 apply
// (the owner agrees), 4 question (a right answer lets in), 5 apply (let in at once).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FolderApi {
    static final String FOLDER_HOST = "svr.folderhost.example";
    static final String FILE_HOST = "svr.netdisk.example";
    static final int PAGE = 20;
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");
    private final Store store;

    FolderApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.add(FOLDER_HOST, "/folder/getFolderList", this::folderList);
        r.add(FOLDER_HOST, "/folder/getUserFolderList", this::userFolderList);
        r.add(FOLDER_HOST, "/folder/getProp", this::getProp);
        r.add(FOLDER_HOST, "/folder/mkdir", this::mkdir);
        r.add(FOLDER_HOST, "/folder/editProp", this::editProp);
        r.add(FOLDER_HOST, "/folder/apply", this::apply);
        r.add(FOLDER_HOST, "/file/commit", this::commit);
        r.add(FILE_HOST, "/file/commit", this::commit);
        r.add(FILE_HOST, "/file/getUserFileList", this::fileList);
        r.add(FILE_HOST, "/file/save", this::save);
        r.add(FILE_HOST, "/file/editFileProp", this::editFileProp);
        r.add(FILE_HOST, "/fileContent/getFile", this::fileDetail);
        r.add(FILE_HOST, "/invite/inviteByEmail", this::invite);
        r.add("share.example", "/share/shareByEmail", this::share);
        r.add("svr.cloud-drive.example", "/following/removeFolderFollower", this::unfollow);
        r.add("svr.cloud-drive.example", "/fans/getFolderFollowerList", this::followers);
        r.add("service.example", "/comment/getList", this::comments);
        r.add("service.example", "/comment/add", this::addComment);
        r.add("svr.example", "/visit/addLike", r2 -> like(r2, true));
        r.add("api.example", "/styleBox/getUserFolderStyleBoxs", this::userStyleBoxes);
        r.add("content.photobox.example", "/js/theme_category.js", this::categories);
    }

    private static Response rtn(int code) {
        return Response.json(Json.obj("rtn", code));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- access ----

    /** 1 own, 21/22 viewer/editor, 11 following, 0 none (FolderStyleBox.FOLDER_STATUS_*). */
    private int status(Store.Folder f, Store.User v) {
        return Shapes.followStatus(store, f, v);
    }

    /** FileList.mAuth: 1 may look, 2 has applied, 0 may not. */
    private int auth(Store.Folder f, Store.User v) {
        return Shapes.auth(store, f, v);
    }

    private boolean mayEdit(Store.Folder f, Store.User v) {
        int s = status(f, v);
        return s == 1 || s == 22;
    }

    private Store.Folder folderOfNode(String node) {
        return node == null ? null : store.folders.get(node.trim());
    }

    private Store.FileNode fileOfNode(String node) {
        return node == null ? null : store.files.get(node.trim());
    }

    /** "/Folder/a/b/" gives [Folder, a, b]. */
    private static List<String> segments(String path) {
        List<String> l = new ArrayList<>();
        for (String s : (path == null ? "" : path).split("/")) {
            if (!s.isEmpty()) {
                l.add(s);
            }
        }
        return l;
    }

    /** The directory part after the folder name: "/" or "/a/b/". */
    private static String dirOf(List<String> segs, int from) {
        StringBuilder sb = new StringBuilder("/");
        for (int i = from; i < segs.size(); i++) {
            sb.append(segs.get(i)).append('/');
        }
        return sb.toString();
    }

    private Store.FileNode fileIn(Store.Folder f, String dir, String name) {
        for (Store.FileNode n : store.filesIn(f)) {
            if (n.dir.equals(dir) && n.name.equals(name)) {
                return n;
            }
        }
        return null;
    }

    private int categoryId(String theme) {
        int i = 1;
        for (String code : store.themes.keySet()) {
            if (code.equals(theme)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private String themeOf(int category, String dflt) {
        int i = 1;
        for (String code : store.themes.keySet()) {
            if (i++ == category) {
                return code;
            }
        }
        return dflt;
    }

    // ---- shapes ----

    /** protocol/folder/Folder. */
    private Map<String, Object> folderNode(Store.Folder f, Store.User v) {
        long size = 0;
        List<Store.FileNode> files = store.filesIn(f);
        for (Store.FileNode n : files) {
            size += n.size;
        }
        Store.User owner = store.user(f.ownerId);
        return Json.obj("size", Long.toString(size), "lastModified", Long.toString(f.modified), "nodeName", f.name,
                "userId", f.ownerId, "nodeId", f.nodeId, "subFileNum", files.size(),
                "nodeNickname", owner == null ? "" : owner.nickname, "followerCount", store.folderFollowerCount(f.key()),
                "viewerFollowStatus", status(f, v), "dirStatus", f.viewStatus);
    }

    /** protocol/file/File for a file. */
    private Map<String, Object> fileNode(Store.Folder f, Store.FileNode n) {
        Store.User op = store.user(n.operatorId);
        return Json.obj("themeNodeName", f.name, "name", n.name, "userId", n.ownerId, "nodeId", n.nodeId,
                "size", n.size, "lastModified", n.time, "url", Store.downloadUrl(n), "thumb", Store.thumbUrl(n),
                "path", "/" + f.name + n.dir + n.name, "desc", n.desc, "operator", n.operatorId,
                "operatorUsername", op == null ? "" : op.username, "operatorNickname", op == null ? "" : op.nickname,
                "isOfficial", 0, "audit", 1, "type", 1, "status", 0, "subFileNum", 0, "subDirNum", 0,
                "fromThemeUserId", n.fromThemeUserId, "fromThemeNodeId", n.fromThemeNodeId,
                "fromThemeNodeName", n.fromThemeNodeName, "from", 0, "gcid", n.gcid, "cid", n.cid, "pageUrl", "");
    }

    /** protocol/file/File for a directory ("path" is its full path, "type" 2). */
    private Map<String, Object> dirNode(Store.Folder f, String dir) {
        List<String> segs = segments(dir);
        int files = 0;
        int dirs = 0;
        for (Store.FileNode n : store.filesIn(f)) {
            files += n.dir.equals(dir) ? 1 : 0;
        }
        for (String d : f.dirs.keySet()) {
            dirs += d.startsWith(dir) && segments(d).size() == segs.size() + 1 ? 1 : 0;
        }
        return Json.obj("themeNodeName", f.name, "name", segs.get(segs.size() - 1), "userId", f.ownerId,
                "nodeId", f.dirs.get(dir), "size", 0L, "lastModified", f.modified,
                "path", "/" + f.name + dir.substring(0, dir.length() - 1), "desc", "", "operator", f.ownerId,
                "isOfficial", 0, "audit", 1, "type", 2, "status", 0, "subFileNum", files, "subDirNum", dirs,
                "fromThemeUserId", "0", "from", 0);
    }

    // ---- svr.folderhost.example ----

    private Response folderList(Request r) {
        Store.User v = store.viewer(r);
        List<Object> nodes = new ArrayList<>();
        for (String node : r.param("node", "").split(",")) {
            Store.Folder f = folderOfNode(node);
            if (f != null) {
                nodes.add(folderNode(f, v));
            }
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("nodes", nodes, "shareCount", 0)));
    }

    /** A user's folders, without the private ones the viewer may not see. */
    private Response userFolderList(Request r) {
        Store.User v = store.viewer(r);
        List<Object> nodes = new ArrayList<>();
        for (Store.Folder f : store.folders.values()) {
            if (f.ownerId.equals(r.param("userId")) && (f.viewStatus != 2 || auth(f, v) == 1)) {
                nodes.add(folderNode(f, v));
            }
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("nodes", nodes, "shareCount", 0)));
    }

    /** The answer is told to the owner only. */
    private Response getProp(Request r) {
        Store.User v = store.viewer(r);
        Store.Folder f = folderOfNode(r.param("node"));
        if (f == null) {
            return rtn(602);
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.arr(Json.obj("userId", f.ownerId, "nodeId", f.nodeId,
                "path", f.path(), "tags", "", "desc", f.desc, "nodeName", f.name, "question", f.question,
                "answer", status(f, v) == 1 ? f.answer : "", "status", f.viewStatus, "category", categoryId(f.theme),
                "level", f.level, "audit", f.audit))));
    }

    /** topic=true: a new folder of the viewer; else a directory path+name inside folder nodeId. */
    private Response mkdir(Request r) {
        Store.User v = store.viewer(r);
        if (v == null) {
            return rtn(11);
        }
        List<String> segs = segments(r.param("path"));
        if (segs.isEmpty()) {
            return rtn(1);
        }
        if ("true".equals(r.param("topic"))) {
            String name = segs.get(segs.size() - 1);
            int code = !v.id.equals(r.param("userId")) ? 101 : store.folderByName(v.id, name) != null ? 3
                    : store.hasBannedWord(name) || store.hasBannedWord(r.param("desc")) ? 502 : 0;
            String nodeId = "";
            if (code == 0) {
                Store.Folder f = store.addFolder(v, themeOf(r.intParam("category", -1), ""), name,
                        r.param("desc", ""), now());
                f.viewStatus = r.intParam("status", 1);
                f.question = f.viewStatus == 4 ? r.param("question", "") : "";
                f.answer = f.viewStatus == 4 ? r.param("answer", "") : "";
                nodeId = f.nodeId;
            }
            return Response.json(Json.obj("rtn", 0, "data", Json.obj("_result_code", code, "nodeId", nodeId,
                    "userId", v.id)));
        }
        Store.Folder f = store.folder(r.param("userId", ""), r.param("nodeId", ""));
        if (f == null || !f.name.equals(segs.get(0)) || segs.size() < 2) {
            return rtn(602);
        }
        if (!mayEdit(f, v)) {
            return rtn(101);
        }
        String dir = dirOf(segs, 1);
        if (f.dirs.containsKey(dir) || fileIn(f, dirOf(segs.subList(0, segs.size() - 1), 1), segs.get(segs.size() - 1)) != null) {
            return rtn(3);
        }
        if (store.hasBannedWord(dir)) {
            return rtn(502);
        }
        for (int i = 2; i <= segs.size(); i++) {
            f.dirs.putIfAbsent(dirOf(segs.subList(0, i), 1), store.nodeId());
        }
        f.modified = now();
        return rtn(0);
    }

    private Response editProp(Request r) {
        Store.User v = store.viewer(r);
        if (v == null) {
            return rtn(11);
        }
        Store.Folder f = folderOfNode(r.param("node"));
        if (f == null) {
            return rtn(602);
        }
        String newName = r.param("newname");
        int code = status(f, v) != 1 ? 101
                : newName != null && !newName.equals(f.name) && store.folderByName(v.id, newName) != null ? 103
                : store.hasBannedWord(newName) || store.hasBannedWord(r.param("desc")) ? 502 : 0;
        if (code == 0) {
            f.viewStatus = r.intParam("status", f.viewStatus);
            f.question = f.viewStatus == 4 ? r.param("question", f.question) : "";
            f.answer = f.viewStatus == 4 ? r.param("answer", f.answer) : "";
            f.theme = themeOf(r.intParam("category", -1), f.theme);
            f.desc = r.param("desc", f.desc);
            f.name = newName != null && !newName.isEmpty() ? newName : f.name;
            f.modified = now();
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("_result_code", code)));
    }

    /** 0 applied (wait for the owner), 108 let in, 109 wrong answer, 107 may look already. */
    private Response apply(Request r) {
        Store.User v = store.viewer(r);
        if (v == null) {
            return rtn(11);
        }
        Store.Folder f = folderOfNode(r.param("node"));
        if (f == null) {
            return rtn(602);
        }
        if (f.ownerId.equals(v.id)) {
            return rtn(102);
        }
        if (auth(f, v) == 1) {
            return Response.json(Json.obj("rtn", 107, "data", Json.obj("auth", 1)));
        }
        if (f.viewStatus == 2) {
            return rtn(603);
        }
        if (f.viewStatus == 4) {
            if (!f.answer.trim().equalsIgnoreCase(r.param("answer", "").trim())) {
                return Response.json(Json.obj("rtn", 109, "data", Json.obj("auth", 0)));
            }
        } else if (f.viewStatus == 3) {
            if (f.applicants.add(v.id)) {
                store.addMessage(f.ownerId, v.id, 1, f, "");
            }
            return Response.json(Json.obj("rtn", 0, "data", Json.obj("auth", 2)));
        }
        f.applicants.remove(v.id);
        f.members.put(v.id, 21);
        return Response.json(Json.obj("rtn", 108, "data", Json.obj("auth", 1)));
    }

    /** actionType=rm (a folder when topic_rm=true, else files/directories in path) or rename. */
    private Response commit(Request r) {
        Store.User v = store.viewer(r);
        if (v == null) {
            return rtn(11);
        }
        List<String> names = new ArrayList<>();
        Matcher m = NAME.matcher(r.param("names", ""));
        while (m.find()) {
            names.add(Request.decode(m.group(1)));
        }
        String owner = r.param("userId", "");
        List<String> segs = segments(r.param("path"));
        if ("rm".equals(r.param("actionType")) && "true".equals(r.param("topic_rm"))) {
            List<Object> data = new ArrayList<>();
            for (String name : names) {
                Store.Folder f = store.folderByName(owner, name);
                int code = f == null ? 602 : !f.ownerId.equals(v.id) ? 101 : 0;
                if (code == 0) {
                    removeFolder(f);
                }
                data.add(Json.obj("_path", "/" + name, "_status", code, "_need_upload", 0,
                        "_nodeid", f == null ? "" : f.nodeId, "_transaction_id", "", "_upload_url", ""));
            }
            return Response.json(Json.obj("rtn", 0, "data", data));
        }
        Store.Folder f = segs.isEmpty() ? null : store.folderByName(owner, segs.get(0));
        if (f == null) {
            return rtn(602);
        }
        if (!mayEdit(f, v)) {
            return rtn(14);
        }
        String dir = dirOf(segs, 1);
        if ("rename".equals(r.param("actionType"))) {
            String name = r.param("name", "");
            String newName = r.param("newname", "");
            Store.FileNode n = fileIn(f, dir, name);
            int code = n == null ? 102 : fileIn(f, dir, newName) != null && !newName.equals(name) ? 103
                    : store.hasBannedWord(newName) ? 502 : 0;
            if (code == 0) {
                n.name = newName;
            }
            return Response.json(Json.obj("rtn", 0, "data", Json.arr(Json.obj("_need_upload", 0, "_upload_url", "",
                    "_transaction_id", "", "_path", "/" + f.name + dir + newName, "_nodeid", n == null ? "" : n.nodeId,
                    "_status", code))));
        }
        if (!"rm".equals(r.param("actionType"))) {
            return rtn(1);
        }
        List<Object> data = new ArrayList<>();
        for (String name : names) {
            Store.FileNode n = fileIn(f, dir, name);
            String sub = dir + name + "/";
            String nodeId = n != null ? n.nodeId : f.dirs.get(sub);
            if (n != null) {
                store.files.remove(n.key());
            } else if (nodeId != null) {
                f.dirs.keySet().removeIf(d -> d.startsWith(sub));
                store.files.values().removeIf(x -> x.ownerId.equals(f.ownerId) && x.folderId.equals(f.nodeId)
                        && x.dir.startsWith(sub));
            }
            data.add(Json.obj("_nodeid", nodeId == null ? "" : nodeId, "_status", nodeId == null ? 602 : 0));
        }
        return Response.json(Json.obj("rtn", 0, "data", data));
    }

    private void removeFolder(Store.Folder f) {
        store.folders.remove(f.key());
        store.files.values().removeIf(n -> n.ownerId.equals(f.ownerId) && n.folderId.equals(f.nodeId));
        for (Set<String> s : store.follows.values()) {
            s.remove(f.key());
        }
    }

    // ---- svr.netdisk.example ----

    /**
     * path=/Folder/a/: the directories and files in it, as far as the viewer may look; with
     * pageNo, PAGE of them a page, and pageNo and pageNum in the answer.
     */
    private Response fileList(Request r) {
        Store.User v = store.viewer(r);
        String owner = r.param("userId", "");
        Store.Folder f;
        String dir = "/";
        if (r.param("node") != null) {
            f = folderOfNode(r.param("node"));
        } else {
            List<String> segs = segments(r.param("path"));
            f = segs.isEmpty() ? null : store.folderByName(owner, segs.get(0));
            dir = dirOf(segs, 1);
        }
        if (f == null || (!dir.equals("/") && !f.dirs.containsKey(dir))) {
            return rtn(602);
        }
        int auth = auth(f, v);
        List<Object> nodes = new ArrayList<>();
        if (auth == 1) {
            int depth = segments(dir).size() + 1;
            for (String d : f.dirs.keySet()) {
                if (d.startsWith(dir) && segments(d).size() == depth) {
                    nodes.add(dirNode(f, d));
                }
            }
            for (Store.FileNode n : Shapes.newest(store.filesIn(f))) {
                if (n.dir.equals(dir)) {
                    nodes.add(fileNode(f, n));
                }
            }
        }
        int total = nodes.size();
        int pageNo = r.intParam("pageNo", 0);
        if (pageNo > 0) {
            nodes = new ArrayList<>(nodes.subList(Math.min(total, (pageNo - 1) * PAGE), Math.min(total, pageNo * PAGE)));
        }
        Map<String, Object> data = Json.obj("nodes", nodes, "status", f.viewStatus, "question", f.question,
                "auth", auth, "isNodesFilted", 0, "nodesTotalNum", total, "nodesNum", nodes.size());
        if (pageNo > 0) {
            data.put("pageNo", pageNo);
            data.put("pageNum", Math.max(1, (total + PAGE - 1) / PAGE));
        }
        return Response.json(Json.obj("rtn", 0, "data", data));
    }

    /** node=FROM&toUserId=U&toPath=/Folder/a/: copies a file into a folder the viewer may edit. */
    private Response save(Request r) {
        Store.User v = store.viewer(r);
        if (v == null) {
            return rtn(11);
        }
        Store.FileNode from = fileOfNode(r.param("node"));
        List<String> segs = segments(r.param("toPath"));
        Store.Folder to = segs.isEmpty() ? null : store.folderByName(r.param("toUserId", ""), segs.get(0));
        String dir = dirOf(segs, 1);
        if (from == null) {
            return rtn(601);
        }
        if (to == null || (!dir.equals("/") && !to.dirs.containsKey(dir))) {
            return rtn(602);
        }
        if (!mayEdit(to, v)) {
            return rtn(14);
        }
        if (store.usedStorage(to.ownerId) + from.size > store.user(to.ownerId).total) {
            return rtn(400);
        }
        Store.Folder src = store.folderOf(from);
        String name = from.name;
        for (int i = 1; fileIn(to, dir, name) != null; i++) {
            int dot = from.name.lastIndexOf('.');
            name = dot < 0 ? from.name + "(" + i + ")" : from.name.substring(0, dot) + "(" + i + ")" + from.name.substring(dot);
        }
        Store.FileNode n = store.addFile(to, v.id, name, from.size, from.desc, now());
        n.dir = dir;
        n.data = from.data;
        n.savedFrom = from.key();
        n.fromThemeUserId = src.ownerId;
        n.fromThemeNodeId = src.nodeId;
        n.fromThemeNodeName = src.name;
        return rtn(0);
    }

    private Response editFileProp(Request r) {
        Store.User v = store.viewer(r);
        if (v == null) {
            return rtn(11);
        }
        Store.FileNode n = fileOfNode(r.param("node"));
        if (n == null) {
            return rtn(601);
        }
        String desc = r.param("desc", "");
        int code = !mayEdit(store.folderOf(n), v) ? 14 : store.hasBannedWord(desc) ? 502 : 0;
        if (code == 0) {
            n.desc = desc;
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("resultCode", code)));
    }

    /** The file with its folder's access; the file part only for a viewer that may look. */
    private Response fileDetail(Request r) {
        Store.User v = store.viewer(r);
        Store.FileNode n = fileOfNode(r.param("node"));
        if (n == null) {
            return rtn(601);
        }
        Store.Folder f = store.folderOf(n);
        int auth = auth(f, v);
        Map<String, Object> data = Json.obj("theme", Json.obj("auth", auth, "viewStatus", f.viewStatus,
                "followingStatus", status(f, v), "question", f.question, "themeNodeId", f.nodeId));
        if (auth == 1) {
            Map<String, Object> file = Shapes.waterfallFile(store, n, v);
            int views = 0;
            for (String ping : store.metrics) {
                views += ping.contains("gs=filedetail") && ping.endsWith("fileid=" + n.nodeId) ? 1 : 0;
            }
            Store.User owner = store.user(n.ownerId);
            file.putAll(fileNode(f, n));
            file.put("nickname", owner == null ? "" : owner.nickname);
            file.put("viewCount", views);
            file.put("downloadCount", 0);
            List<Object> latest = new ArrayList<>();
            List<Store.Comment> all = store.commentsOf(n.key());
            for (int i = all.size() - 1; i >= 0 && latest.size() < 2; i--) {
                latest.add(Shapes.comment(store, all.get(i)));
            }
            file.put("commentList", latest);
            data.put("file", file);
        }
        return Response.json(Json.obj("rtn", 0, "data", data));
    }

    /** status 21 viewer / 22 editor; an address that is an account makes that user a member. */
    private Response invite(Request r) {
        Store.User v = store.viewer(r);
        if (v == null) {
            return rtn(11);
        }
        Store.Folder f = folderOfNode(r.param("node"));
        int status = r.intParam("status", 21);
        if (f == null) {
            return rtn(602);
        }
        if (status(f, v) != 1 && !(status == 21 && mayEdit(f, v))) {
            return rtn(101);
        }
        List<String> mails = mails(r.param("mails"));
        if (mails == null) {
            return rtn(1);
        }
        for (String mail : mails) {
            Store.User u = store.userByAccount(mail);
            if (u != null && !u.id.equals(f.ownerId)) {
                f.members.put(u.id, status);
            }
        }
        store.mails.add("invite " + f.key() + " " + status + " " + String.join(",", mails) + " ");
        return rtn(0);
    }

    /** The comma-separated addresses, or null when one is not an address. */
    private static List<String> mails(String list) {
        List<String> l = new ArrayList<>(new LinkedHashSet<>(Arrays.asList((list == null ? "" : list).split(","))));
        l.removeIf(String::isEmpty);
        for (String m : l) {
            if (!m.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return null;
            }
        }
        return l.isEmpty() ? null : l;
    }

    // ---- share.example, svr.cloud-drive.example, service.example, svr.example, api.example ----

    /** isDir 1 folder, 2 directory, 0 file. */
    private Response share(Request r) {
        Store.User v = store.viewer(r);
        if (v == null) {
            return rtn(11);
        }
        String key = r.param("nodeUserId", "") + ":" + r.param("nodeId", "");
        boolean folder = r.intParam("isDir", 0) == 1;
        if (folder ? folderOfNode(key) == null : fileOfNode(key) == null) {
            return rtn(602);
        }
        List<String> mails = mails(r.param("mails"));
        if (mails == null) {
            return rtn(1);
        }
        store.mails.add("share " + key + " " + r.intParam("isDir", 0) + " " + String.join(",", mails) + " "
                + r.param("content", ""));
        return rtn(0);
    }

    private Response unfollow(Request r) {
        Store.User v = store.viewer(r);
        if (v == null) {
            return rtn(11);
        }
        return rtn(store.followsOf(v.id).remove(r.param("node", "").trim()) ? 0 : 601);
    }

    /** Followers of a folder, PAGE a page, each with the folders of that owner it follows. */
    private Response followers(Request r) {
        Store.Folder f = folderOfNode(r.param("node"));
        if (f == null) {
            return rtn(602);
        }
        List<Store.User> who = new ArrayList<>();
        for (Store.User u : store.users.values()) {
            if (store.followsOf(u.id).contains(f.key())) {
                who.add(u);
            }
        }
        int pageNo = Math.max(1, r.intParam("pageNo", 1));
        List<Object> page = new ArrayList<>();
        for (int i = (pageNo - 1) * PAGE; i < Math.min(who.size(), pageNo * PAGE); i++) {
            Store.User u = who.get(i);
            List<Object> following = new ArrayList<>();
            for (String k : store.followsOf(u.id)) {
                Store.Folder x = store.folders.get(k);
                if (x != null && x.ownerId.equals(f.ownerId)) {
                    following.add(Json.obj("userId", x.ownerId, "nodeId", x.nodeId, "nodeName", x.name));
                }
            }
            page.add(Json.obj("userId", u.id, "username", u.username, "nickname", u.nickname,
                    "followingList", following));
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("pageNo", pageNo,
                "pageNum", Math.max(1, (who.size() + PAGE - 1) / PAGE), "totalNum", who.size(), "page", page)));
    }

    /** Comments on a file, or messages on a folder's board: newest first, PAGE a page. */
    private Response comments(Request r) {
        String key = r.param("node", "").trim();
        if (fileOfNode(key) == null && folderOfNode(key) == null) {
            return rtn(601);
        }
        List<Store.Comment> all = store.commentsOf(key);
        int pageNo = Math.max(1, r.intParam("pageNo", 1));
        List<Object> list = new ArrayList<>();
        for (int i = all.size() - 1 - (pageNo - 1) * PAGE; i >= 0 && list.size() < PAGE; i--) {
            list.add(Shapes.comment(store, all.get(i)));
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("pageNo", pageNo,
                "pageNum", Math.max(1, (all.size() + PAGE - 1) / PAGE), "totalComment", all.size(),
                "commentList", list)));
    }

    /** replyTo: the user answered ("0" or absent: none). */
    private Response addComment(Request r) {
        Store.User v = store.viewer(r);
        if (v == null) {
            return rtn(11);
        }
        String key = r.param("node", "").trim();
        String text = r.param("comment", "").trim();
        if (fileOfNode(key) == null && folderOfNode(key) == null) {
            return rtn(601);
        }
        if (text.isEmpty()) {
            return rtn(1);
        }
        if (store.hasBannedWord(text)) {
            return rtn(502);
        }
        Store.Comment c = new Store.Comment();
        c.id = Integer.toString(store.comments.size() + 1);
        c.nodeKey = key;
        c.userId = v.id;
        c.replyTo = store.user(r.param("replyTo")) == null ? "" : r.param("replyTo");
        c.content = text;
        c.time = now();
        store.comments.add(c);
        return Response.json(Json.obj("rtn", 0, "id", Integer.parseInt(c.id)));
    }

    private Response like(Request r, boolean add) {
        Store.User v = store.viewer(r);
        if (v == null) {
            return rtn(11);
        }
        Store.FileNode n = fileOfNode(r.param("node"));
        if (n == null) {
            return rtn(601);
        }
        Set<String> mine = store.likes.computeIfAbsent(v.id, k -> new LinkedHashSet<>());
        if (add) {
            mine.add(n.key());
        } else {
            mine.remove(n.key());
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("userLikeCount", mine.size(),
                "fileLikeCount", store.likeCount(n.key()))));
    }

    /**
     * A user's folders as boxes. To the owner: its own and those it may edit (22); to others: the
     * ones that are not private to them.
     */
    private Response userStyleBoxes(Request r) {
        Store.User v = store.viewer(r);
        String owner = r.param("ownerUserId", "");
        List<Object> nodes = new ArrayList<>();
        for (Store.Folder f : store.folders.values()) {
            if (Shapes.themeListed(store, f, owner, v)) {
                nodes.add(Shapes.styleBox(store, f, v));
            }
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("nodes", nodes)));
    }

    /** The themes as categories, numbered from 1 in seed order. */
    private Response categories(Request r) {
        List<Object> data = new ArrayList<>();
        for (Store.Theme t : store.themes.values()) {
            data.add(Json.obj("id", categoryId(t.code), "name", t.name));
        }
        return Response.json(Json.obj("rtn", 0, "data", data));
    }
}
