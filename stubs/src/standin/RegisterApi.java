// Part of the stand-in server for the app's backend (stubs/): registration.
// api2.i.cyvolio.com /register (GET m=checkBind, checkPassword, sendSms; POST m=new) and the
// captcha image of verify2.cyvolio.com /image, whose code the e-mail registration checks through
// the cookie the image came with. Answers are {"result": int} with RegisterProtocol's codes.
package standin;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

final class RegisterApi {
    static final String CAPTCHA_COOKIE = "verifykey";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    /** md5(md5(p)) of passwords too simple to accept. */
    private static final Set<String> WEAK = new HashSet<>();

    static {
        for (String p : new String[] {"123456", "1234567", "12345678", "123456789", "111111", "000000",
            "666666", "888888", "654321", "abcdef", "abc123", "password", "qwerty"}) {
            WEAK.add(Store.md5(Store.md5(p)));
        }
    }

    private final Store store;

    RegisterApi(Store store) {
        this.store = store;
    }

    void register(Router r) {
        r.add("api2.i.cyvolio.com", "/register", this::handle);
        r.add("verify2.cyvolio.com", "/image", this::captcha);
    }

    private static Response result(int code) {
        return Response.json(Json.obj("result", code));
    }

    private Response handle(Request r) {
        String m = r.param("m") != null ? r.param("m") : r.field("m");
        if ("checkBind".equals(m)) {
            return checkBind(first(r, "account"), r.param("type"));
        } else if ("checkPassword".equals(m)) {
            String psw = r.param("psw");
            return result(psw == null || psw.isEmpty() ? 1 : WEAK.contains(psw.toLowerCase()) ? 2001 : 0);
        } else if ("sendSms".equals(m)) {
            String to = first(r, "to");
            if (to == null || to.isEmpty()) {
                return result(1);
            }
            if (!PHONE.matcher(to).matches()) {
                return result(3002);
            }
            store.smsCodes.put(to, store.digitsCode(6));
            return result(0);
        } else if ("new".equals(m)) {
            return create(r);
        }
        return result(1);
    }

    /** A query value as sent (the app does not encode the account or the number). */
    private static String first(Request r, String name) {
        return r.rawParams(name).isEmpty() ? null : r.rawParams(name).get(0);
    }

    private Response checkBind(String account, String type) {
        if (account == null || account.isEmpty() || type == null) {
            return result(1);
        }
        Pattern p = "1".equals(type) ? EMAIL : "2".equals(type) ? PHONE : null;
        if (p == null) {
            return result(1003);
        }
        if (!p.matcher(account).matches()) {
            return result(1002);
        }
        return result(store.userByAccount(account) != null ? 1001 : 0);
    }

    /** m=new: the body's values come unencoded; 0 carries the new user's number in usernewno. */
    private Response create(Request r) {
        String type = r.rawField("type");
        String account = r.rawField("account");
        String psw = r.rawField("psw");
        String nick = r.rawField("nickname");
        String code = r.rawField("verifycode");
        if (account == null || account.isEmpty() || psw == null || psw.isEmpty() || nick == null || code == null) {
            return result(4009);
        }
        Pattern p = "1".equals(type) ? EMAIL : "2".equals(type) ? PHONE : null;
        if (p == null) {
            return result(4009);
        }
        if (!p.matcher(account).matches()) {
            return result(4001);
        }
        if (store.userByAccount(account) != null) {
            return result(4002);
        }
        if (WEAK.contains(psw.toLowerCase())) {
            return result(4003);
        }
        if (!psw.matches("[0-9a-fA-F]{32}")) {
            return result(4004);
        }
        if (nick.trim().isEmpty() || nick.length() > 20 || store.hasBannedWord(nick)) {
            return result(4005);
        }
        if ("1".equals(type)) {
            String key = r.cookie(CAPTCHA_COOKIE);
            String expected = key == null ? null : store.captchas.remove(key);
            if (expected == null || !expected.equalsIgnoreCase(code.trim())) {
                return result(4006);
            }
        } else {
            String expected = store.smsCodes.get(account);
            if (expected == null) {
                return result(4007);
            }
            if (!expected.equals(code.trim())) {
                return result(4008);
            }
            store.smsCodes.remove(account);
        }
        Store.User u = store.addUser(account, psw.toLowerCase(), nick.trim());
        return Response.json(Json.obj("result", 0, "usernewno", u.id));
    }

    /** A new 4-digit captcha; the cookie names it for the register call. */
    private Response captcha(Request r) {
        String key = store.newCaptcha();
        return Response.bytes("image/png", Images.digits(store.captchas.get(key)))
                .header("set-cookie", CAPTCHA_COOKIE + "=" + key + "; path=/; domain=.cyvolio.com");
    }
}
