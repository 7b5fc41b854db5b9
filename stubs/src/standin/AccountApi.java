// Part of the stand-in server for the app's backend (stubs/): accounts and user data.
// api.netdisk.example /userInfo/{sec2login,getUserStorage,getUserInfo,upgradeCheck},
// /aboutUser/getBasicInfo, /recmd/getSimilarityUser; profile.portal.example /ajax (baseinfo,
// avatar); login.service.example /unregister/ (logout); the avatar pictures of the four icon hosts.
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AccountApi {
    private static final String API = "api.netdisk.example";
    private final Store store;

    AccountApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.add(API, "/userInfo/sec2login", this::login);
        r.add(API, "/userInfo/getUserStorage", this::storage);
        r.add(API, "/userInfo/getUserInfo", this::userInfo);
        r.add(API, "/userInfo/upgradeCheck", this::upgradeCheck);
        r.add(API, "/aboutUser/getBasicInfo", this::basicInfo);
        r.add(API, "/recmd/getSimilarityUser", this::similarUsers);
        r.add("profile.portal.example", "/ajax", this::profile);
        r.add("login.service.example", "/unregister/", this::logout);
        r.add("img.portal.example", "/imgus/", this::avatar);
        r.add("imain.example", "/imgus/", this::avatar);
        r.add("avatar.example", "/imgus/", this::avatar);
        r.add("img.example", "/", this::avatar);
    }

    /**
     * blogresult: 0 ok, 2 wrong password, 4 no such account (the app shows 10002 / 10004). rtn 1005
     * (no data): the account is not invited to the beta; 1001 / 1002: an upgrade is offered / needed.
     */
    private Response login(Request r) {
        Store.User u = store.userByAccount(r.param("u"));
        int blog = u == null ? 4 : u.pwd.equalsIgnoreCase(r.param("p", "")) ? 0 : 2;
        Map<String, Object> data = Json.obj("blogresult", Integer.toString(blog));
        int rtn = 0;
        if (blog == 0 && !u.invited && "1".equals(r.param("needBetaAuth"))) {
            return Response.json(Json.obj("rtn", 1005));
        }
        if (blog == 0) {
            Store.Session s = store.newSession(u);
            data.put("userid", u.id);
            data.put("usrname", URLEncoder.encode(u.username, StandardCharsets.UTF_8));
            data.put("usernick", u.nickname);
            data.put("sessionid", s.id);
            data.put("jumpkey", s.jumpKey);
            data.put("usernewno", u.id);
            if (upgradeOffered(r)) {
                rtn = upgradeCode(r);
                data.put("newVersion", store.upgradeVersion);
                data.put("downloadUrl", apkUrl());
            }
        }
        return Response.json(Json.obj("rtn", rtn, "data", data));
    }

    private Response storage(Request r) {
        Store.Session s = store.session(r);
        if (s == null || !s.userId.equals(r.param("userid"))) {
            return Response.json(Json.obj("rtn", 11));
        }
        Store.User u = store.user(s.userId);
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("_cookie", s.xdriveId,
                "_max_storage", u.total, "_used_storage", store.usedStorage(u.id))));
    }

    private Response userInfo(Request r) {
        List<Object> list = new ArrayList<>();
        for (String id : r.param("userIds", "").split(",")) {
            Store.User u = store.user(id.trim());
            if (u != null) {
                list.add(Json.obj("userId", u.id, "username", u.username, "nickname", u.nickname));
            }
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("infoList", list)));
    }

    private Response upgradeCheck(Request r) {
        if (!upgradeOffered(r)) {
            return Response.json(Json.obj("rtn", 0));
        }
        return Response.json(Json.obj("rtn", upgradeCode(r), "data", Json.obj("newVersion", store.upgradeVersion,
                "downloadUrl", apkUrl(), "info", store.upgradeInfo)));
    }

    private boolean upgradeOffered(Request r) {
        return store.upgradeVersion != null && compareVersions(r.cookie("clientversion"), store.upgradeVersion) < 0;
    }

    private int upgradeCode(Request r) {
        return store.upgradeRequiredVersion != null
                && compareVersions(r.cookie("clientversion"), store.upgradeRequiredVersion) < 0 ? 1002 : 1001;
    }

    private String apkUrl() {
        return "http://" + Store.DL_HOST + "/apk/Feedbox_" + store.upgradeVersion + ".apk";
    }

    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /** rtn 501: no such user. */
    private Response basicInfo(Request r) {
        Store.User u = store.user(r.param("userId"));
        if (u == null) {
            return Response.json(Json.obj("rtn", 501));
        }
        Store.User viewer = store.viewer(r);
        int themes = 0;
        for (Store.Folder f : store.folders.values()) {
            themes += Shapes.themeListed(store, f, u.id, viewer) ? 1 : 0;
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("username", u.username, "nickname", u.nickname,
                "isVip", false, "vipLevel", 0, "followingCount", store.followsOf(u.id).size(),
                "followerCount", store.followerCount(u.id),
                "likeCount", store.likes.getOrDefault(u.id, new HashSet<>()).size(), "themeCount", themes,
                "personalSign", u.signature)));
    }

    /**
     * Similarity = Jaccard index of the followed folders. strength 0 strong (at least 0.5),
     * 1 medium (0.25), 2 weak and 3 all (above 0). Hot users (most followers) fill in.
     */
    private Response similarUsers(Request r) {
        Store.User me = store.user(r.param("userId"));
        if (me == null) {
            return Response.json(Json.obj("rtn", 501));
        }
        int strength = r.intParam("strength", 3);
        double min = strength == 0 ? 0.5 : strength == 1 ? 0.25 : 1e-9;
        Set<String> mine = store.followsOf(me.id);
        List<Store.User> similar = new ArrayList<>();
        List<Store.User> others = new ArrayList<>();
        for (Store.User u : store.users.values()) {
            if (!u.id.equals(me.id)) {
                (similarity(mine, store.followsOf(u.id)) >= min ? similar : others).add(u);
            }
        }
        similar.sort((a, b) -> Double.compare(similarity(mine, store.followsOf(b.id)), similarity(mine, store.followsOf(a.id))));
        others.sort((a, b) -> store.followerCount(b.id) - store.followerCount(a.id));
        List<Object> sim = new ArrayList<>();
        for (Store.User u : similar.subList(0, Math.min(20, similar.size()))) {
            sim.add(similarUser(u, similarity(mine, store.followsOf(u.id))));
        }
        List<Object> hot = new ArrayList<>();
        for (Store.User u : others.subList(0, Math.min(6, others.size()))) {
            hot.add(similarUser(u, similarity(mine, store.followsOf(u.id))));
        }
        return Response.json(Json.obj("rtn", 0, "data", Json.obj("size", sim.size(), "similarusers", sim,
                "hotusers", hot)));
    }

    private static double similarity(Set<String> a, Set<String> b) {
        Set<String> union = new HashSet<>(a);
        union.addAll(b);
        if (union.isEmpty()) {
            return 0;
        }
        Set<String> both = new HashSet<>(a);
        both.retainAll(b);
        return (double) both.size() / union.size();
    }

    private static Map<String, Object> similarUser(Store.User u, double sim) {
        return Json.obj("userid", u.id, "username", u.username, "nickname", u.nickname,
                "similarity", Math.round(sim * 1000) / 1000.0);
    }

    /**
     * c=user&a=baseinfo sets nickname and introduction; c=user&a=avatar stores the picture.
     * result 0 ok, 11 no session, 1 missing or bad field, 502 a banned word.
     */
    private Response profile(Request r) {
        if (!"user".equals(r.param("c"))) {
            return null;
        }
        Store.User u = store.viewer(r);
        if (u == null) {
            return Response.json(Json.obj("result", 11));
        }
        if ("baseinfo".equals(r.param("a"))) {
            String nick = r.field("nickname");
            String intro = r.field("introduction");
            if (nick == null || nick.trim().isEmpty()) {
                return Response.json(Json.obj("result", 1));
            }
            if (store.hasBannedWord(nick) || store.hasBannedWord(intro)) {
                return Response.json(Json.obj("result", 502));
            }
            u.nickname = nick.trim();
            u.signature = intro == null ? "" : intro;
            return Response.json(Json.obj("result", 0));
        }
        if ("avatar".equals(r.param("a"))) {
            try {
                byte[] pic = Base64.getDecoder().decode(r.field("data"));
                if (pic.length == 0) {
                    return Response.json(Json.obj("result", 1));
                }
                u.icon = pic;
                return Response.json(Json.obj("result", 0));
            } catch (RuntimeException e) {
                return Response.json(Json.obj("result", 1));
            }
        }
        return null;
    }

    private Response logout(Request r) {
        Store.Session s = store.session(r);
        if (s != null) {
            store.sessions.remove(s.id);
        }
        return Response.empty();
    }

    /** /imgus/NAME.gif (or /NAME.gif): the user's uploaded picture, else its placeholder. */
    private Response avatar(Request r) {
        String name = Request.decode(r.path.substring(r.path.lastIndexOf('/') + 1));
        name = name.endsWith(".gif") ? name.substring(0, name.length() - 4) : name;
        Store.User u = store.userByAccount(name);
        if (u == null) {
            return Response.notFound();
        }
        if (u.icon != null) {
            return Response.bytes("image/png", u.icon);
        }
        return Response.bytes("image/png", Images.solid(96, 96, Images.colorOf("user:" + u.id)));
    }
}
