// Part of the stand-in server for the app's backend (stubs/): weibo binding and sharing.
// svr.oauth.example /cooperate/{query,unbind,updateStatuses} (the app's requests) and the sign-in
// pages the app opens in its WebView: svr.oauth.netdisk.example /cooperate/connect (a plain form
// for the weibo account) and /cooperate/callback (binds it, then calls the page's JavaScript
// bridge "feedbox" as WebkitActivity registers it). The user is known by the app's cookies.
// rtn 0 ok, 11 no session, 1100 service not bound, 1103 refused (with rtnMsg), 1104 unknown service.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class WeiboApi {
    static final int MAX_STATUS = 140;
    private final Store store;

    WeiboApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.add("svr.oauth.example", "/cooperate/query", this::query);
        r.add("svr.oauth.example", "/cooperate/unbind", this::unbind);
        r.add("svr.oauth.example", "/cooperate/updateStatuses", this::share);
        r.add("svr.oauth.netdisk.example", "/cooperate/connect", this::connect);
        r.add("svr.oauth.netdisk.example", "/cooperate/callback", this::callback);
    }

    /** The display name of a weibo service, null when there is no such service. */
    static String serviceName(String state) {
        return "sinaweibo_android".equals(state) ? "新浪微博" : "qweibo_android".equals(state) ? "腾讯微博" : null;
    }

    private Map<String, String> accounts(Store.User u) {
        return store.weiboAccounts.computeIfAbsent(u.id, k -> new HashMap<>());
    }

    private static Response rtn(int code) {
        return Response.json(Json.obj("rtn", code));
    }

    private static Response refused(String why) {
        return Response.json(Json.obj("rtn", 1103, "rtnMsg", why));
    }

    /** data holds one key per bound service, its weibo account as value. */
    private Response query(Request r) {
        Store.User u = store.viewer(r);
        if (u == null) {
            return rtn(11);
        }
        return Response.json(Json.obj("rtn", 0, "data", new HashMap<>(accounts(u))));
    }

    private Response unbind(Request r) {
        Store.User u = store.viewer(r);
        String state = r.param("state");
        if (u == null) {
            return rtn(11);
        }
        if (serviceName(state) == null) {
            return rtn(1104);
        }
        return rtn(accounts(u).remove(state) == null ? 1100 : 0);
    }

    /** Posts content to the bound account; node is "userId:nodeId" of a folder (isDir 1) or a file. */
    private Response share(Request r) {
        Store.User u = store.viewer(r);
        String state = r.param("state");
        if (u == null) {
            return rtn(11);
        }
        if (serviceName(state) == null) {
            return rtn(1104);
        }
        String account = accounts(u).get(state);
        if (account == null) {
            return rtn(1100);
        }
        String content = r.param("content", "").trim();
        String node = r.param("node", "");
        boolean exists = r.intParam("isDir", 0) == 1 ? store.folders.containsKey(node)
                : store.files.containsKey(node) || store.folders.containsKey(node);
        if (content.isEmpty()) {
            return refused("分享内容不能为空");
        }
        if (content.length() > MAX_STATUS) {
            return refused("分享内容不能超过" + MAX_STATUS + "个字");
        }
        if (store.hasBannedWord(content)) {
            return refused("分享内容含有敏感词汇");
        }
        if (!exists) {
            return refused("分享的文件已不存在");
        }
        store.weiboPosts.add(new String[] {u.id, state, account, content, node});
        return rtn(0);
    }

    /** The sign-in page of the weibo service named by state. */
    private Response connect(Request r) {
        Store.User u = store.viewer(r);
        String state = r.param("state");
        if (u == null) {
            return bridge("onWeiboError_andMessage", 11, "请先登录");
        }
        if (serviceName(state) == null) {
            return bridge("onWeiboError_andMessage", 1104, "不支持的微博");
        }
        return form(state, "");
    }

    /** The form's answer: binds the weibo account to the user, then tells the app through its bridge. */
    private Response callback(Request r) {
        Store.User u = store.viewer(r);
        String state = r.param("state");
        if (u == null) {
            return bridge("onWeiboError_andMessage", 11, "请先登录");
        }
        if (serviceName(state) == null) {
            return bridge("onWeiboError_andMessage", 1104, "不支持的微博");
        }
        String account = r.field("account") == null ? "" : r.field("account").trim();
        String password = r.field("password") == null ? "" : r.field("password");
        if (account.isEmpty() || password.isEmpty()) {
            return form(state, "请输入微博帐号和密码");
        }
        for (Map.Entry<String, Map<String, String>> e : store.weiboAccounts.entrySet()) {
            if (!e.getKey().equals(u.id) && account.equals(e.getValue().get(state))) {
                return bridge("onWeiboError_andMessage", 1101, "该微博帐号已绑定其他用户");
            }
        }
        accounts(u).put(state, account);
        return bridge("onWeiboComplete_andMessage", 0, "已绑定" + serviceName(state) + "帐号");
    }

    private static Response form(String state, String note) {
        return html("<h3>" + serviceName(state) + "帐号授权</h3><p>" + note + "</p>"
                + "<form method=\"post\" action=\"/cooperate/callback?state=" + state + "\">"
                + "<input name=\"account\" placeholder=\"微博帐号\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">授权</button></form>");
    }

    /** A page whose script calls the app's bridge method with code and message. */
    private static Response bridge(String method, int code, String message) {
        return html("<p>" + message + "</p><script>window.feedbox." + method + "(" + code + ", \"" + message
                + "\");</script>");
    }

    private static Response html(String body) {
        return Response.bytes("text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "</head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
