// Part of the stand-in server for the app's backend (stubs/): one HTTP request as the server
// read it (method, host, path, raw query, headers, cookies, body), with lenient parameter access,
// since the app puts unencoded text (even raw JSON) in query strings and form bodies.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Request {
    public final String method;
    public final String host;
    public final String path;
    /** The query as it came, without the '?'; "" when there is none. */
    public final String rawQuery;
    /** Header names in lower case. */
    public final Map<String, String> headers;
    public final byte[] body;
    private final Map<String, List<String>> query;
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private Map<String, List<String>> form;

    Request(String method, String host, String path, String rawQuery, Map<String, String> headers, byte[] body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.rawQuery = rawQuery == null ? "" : rawQuery;
        this.headers = headers;
        this.body = body == null ? new byte[0] : body;
        this.query = split(this.rawQuery);
        String c = headers.get("cookie");
        if (c != null) {
            for (String part : c.split(";")) {
                int eq = part.indexOf('=');
                String k = (eq < 0 ? part : part.substring(0, eq)).trim();
                if (!k.isEmpty() && !cookies.containsKey(k)) {
                    cookies.put(k, eq < 0 ? "" : part.substring(eq + 1).trim());
                }
            }
        }
    }

    /** First value of a query parameter, URL-decoded where it decodes; null when absent. */
    public String param(String name) {
        List<String> l = query.get(name);
        return l == null ? null : decode(l.get(0));
    }

    public String param(String name, String dflt) {
        String v = param(name);
        return v == null ? dflt : v;
    }

    /** All values of a query parameter, raw as sent (the app sends some keys twice). */
    public List<String> rawParams(String name) {
        List<String> l = query.get(name);
        return l == null ? new ArrayList<>() : l;
    }

    public int intParam(String name, int dflt) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** A field of an application/x-www-form-urlencoded body, URL-decoded where it decodes. */
    public String field(String name) {
        List<String> l = form().get(name);
        return l == null ? null : decode(l.get(0));
    }

    /** A field of the body exactly as sent (for callers that concatenate values unencoded). */
    public String rawField(String name) {
        List<String> l = form().get(name);
        return l == null ? null : l.get(0);
    }

    public String cookie(String name) {
        return cookies.get(name);
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    private Map<String, List<String>> form() {
        if (form == null) {
            form = split(bodyText());
        }
        return form;
    }

    private static Map<String, List<String>> split(String s) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (String part : s.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : part.substring(eq + 1));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    @Override
    public String toString() {
        return method + " " + host + path + (rawQuery.isEmpty() ? "" : "?" + rawQuery);
    }
}
