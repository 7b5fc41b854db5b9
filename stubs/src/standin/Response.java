// Part of the stand-in server for the app's backend (stubs/): one HTTP answer. Header names are
// written exactly as given (the app looks up "set-cookie" in lower case); Content-Length is
// always sent and the connection is closed after each answer.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Response {
    public final int status;
    public final String contentType;
    public final byte[] body;
    private final List<String[]> headers = new ArrayList<>();

    public Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body == null ? new byte[0] : body;
    }

    /** A 200 answer with a JSON body built by {@link Json}. */
    public static Response json(Object value) {
        return new Response(200, "application/json", Json.write(value).getBytes(StandardCharsets.US_ASCII));
    }

    public static Response xml(String text) {
        return new Response(200, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Response bytes(String contentType, byte[] data) {
        return new Response(200, contentType, data);
    }

    /** An empty 200 (metrics pings, logout). */
    public static Response empty() {
        return new Response(200, "text/plain", new byte[0]);
    }

    public static Response notFound() {
        return new Response(404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
    }

    public Response header(String name, String value) {
        headers.add(new String[] {name, value});
        return this;
    }

    void write(OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : status == 404 ? " Not Found" : " Status")
                .append("\r\n");
        sb.append("Content-Type: ").append(contentType).append("\r\n");
        sb.append("Content-Length: ").append(body.length).append("\r\n");
        for (String[] h : headers) {
            sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
