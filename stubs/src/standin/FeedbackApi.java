// Part of the stand-in server for the app's backend (stubs/): feedback. api.example /feedback/add
// keeps what the user wrote (t2), the contact (f3) and title (t1), with the client version (f1).
// rtn 0 ok, 11 no session (or userid not the session's user), 1 no content.
package standin;

final class FeedbackApi {
    private final Store store;

    FeedbackApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.add("api.example", "/feedback/add", this::add);
    }

    private Response add(Request r) {
        Store.User u = store.viewer(r);
        if (u == null || !u.id.equals(r.param("userid"))) {
            return Response.json(Json.obj("rtn", 11));
        }
        String content = r.param("t2", "");
        if (content.isEmpty()) {
            return Response.json(Json.obj("rtn", 1));
        }
        store.feedback.add(new String[] {u.id, r.param("f1", ""), r.param("t1", ""), content, r.param("f3", "")});
        return Response.json(Json.obj("rtn", 0));
    }
}
