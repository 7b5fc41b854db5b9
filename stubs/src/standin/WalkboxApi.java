// Part of the stand-in server for the app's backend (stubs/): the walkbox XML interface,
// POST wireless.walkbox.vip.cyvolio.com/wireless_interface. The body is
// <Walkbox><Command type="X_req"><Request .../></Command></Walkbox>; the answer is
// <Walkbox><Command type="X_resp" status="..."> ... </Command></Walkbox>. login_req and
// playvod_req (the video player's address, from Store.media; a video's length from its bytes,
// MediaDetails) are answered here; other command types are added to COMMANDS by the areas that
// need them.
package standin;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

final class WalkboxApi {
    interface Command {
        /** Returns the inner XML of the answer's Command element and sets its status. */
        String run(Element request, Request http, int[] status);
    }

    private final Store store;
    final Map<String, Command> commands = new HashMap<>();

    WalkboxApi(Store store) {
        this.store = store;
        commands.put("login_req", this::login);
        commands.put("playvod_req", this::playVod);
    }

    void register(Router r) {
        r.add("wireless.walkbox.vip.cyvolio.com", "/wireless_interface", this::handle);
    }

    private Response handle(Request r) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(r.body)).getDocumentElement();
        Element cmd = (Element) root.getElementsByTagName("Command").item(0);
        Element req = cmd == null ? null : (Element) cmd.getElementsByTagName("Request").item(0);
        String type = cmd == null ? "" : cmd.getAttribute("type");
        Command c = commands.get(type);
        if (c == null || req == null) {
            return null;
        }
        int[] status = {200};
        String inner = c.run(req, r, status);
        String respType = type.endsWith("_req") ? type.substring(0, type.length() - 4) + "_resp" : type;
        return Response.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><Walkbox version=\"1.0\"><Command type=\""
                + respType + "\" status=\"" + status[0] + "\">" + inner + "</Command></Walkbox>");
    }

    /** login_key is the session of sec2login; status 200 with a walkbox session, else 11. */
    private String login(Element req, Request http, int[] status) {
        Store.Session s = store.sessions.get(req.getAttribute("login_key"));
        if (s == null || !s.userId.equals(req.getAttribute("userid"))) {
            status[0] = 11;
            return "";
        }
        s.walkboxId = store.token();
        return "<Response sessionid=\"" + s.walkboxId + "\"/>";
    }

    /** The session whose walkbox login handed out the request's sessionid, or null. */
    private Store.Session walkboxSession(Element req) {
        for (Store.Session s : store.sessions.values()) {
            if (s.walkboxId != null && s.walkboxId.equals(req.getAttribute("sessionid"))) {
                return s;
            }
        }
        return null;
    }

    /**
     * playvod_req: the play address of the video at node path of user userid; device_width 640
     * asks for the HD version. trans_state tells whether that version is ready (4), and only a
     * ready one gets a vod_url. Status 11 for an unknown walkbox session.
     */
    private String playVod(Element req, Request http, int[] status) {
        Element node = (Element) req.getElementsByTagName("node").item(0);
        if (walkboxSession(req) == null || node == null) {
            status[0] = 11;
            return "";
        }
        String path = node.getAttribute("path");
        Store.FileNode n = store.fileAt(req.getAttribute("userid"), path);
        if (n == null) {
            return "<node path=\"" + escape(path) + "\" status=\"601\" trans_state=\"0\"/>";
        }
        Store.Media m = store.mediaOf(n);
        int length = MediaDetails.of(n).length;
        boolean hd = "640".equals(req.getAttribute("device_width"));
        int state = hd ? Math.max(m.hdTransState, 0) : m.transState;
        String url = state != 4 ? "" : Store.vodUrl(n, hd);
        return "<node path=\"" + escape(path) + "\" status=\"0\" gcid=\"" + n.gcid + "\" cid=\"" + n.cid + "\" size=\"" + n.size
                + "\" vod_url=\"" + escape(url) + "\" video_time=\"" + length + "\" trans_state=\"" + state
                + "\" bit_rate=\"" + n.size * 8 / 1000 / Math.max(1, length) + "\" fram_rate=\"" + (hd ? 30 : 25) + "\"/>";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
