// Part of the stand-in server for the app's backend (stubs/): maps host + path to the handler of
// an API area. Each area class registers its own routes (see StandInServer's constructor); a path
// that ends in "/" matches every path below it. Anything unrouted is answered 404, which the app
// turns into its transport error, as for an endpoint that does not exist.
package standin;

import java.util.HashMap;
import java.util.Map;

public final class Router {
    public interface Handler {
        Response handle(Request req) throws Exception;
    }

    private final Map<String, Handler> exact = new HashMap<>();
    private final Map<String, Handler> prefix = new HashMap<>();

    /** Routes one path ("/userInfo/sec2login") or, ending in "/", a whole subtree of a host. */
    public void add(String host, String path, Handler h) {
        (path.endsWith("/") ? prefix : exact).put(host + path, h);
    }

    Handler find(String host, String path) {
        Handler h = exact.get(host + path);
        for (int i = path.lastIndexOf('/'); h == null && i >= 0; i = i == 0 ? -1 : path.lastIndexOf('/', i - 1)) {
            h = prefix.get(host + path.substring(0, i + 1));
        }
        return h;
    }
}
