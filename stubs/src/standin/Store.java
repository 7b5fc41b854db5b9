// Part of the stand-in server for the app's backend (stubs/): all of its state, in memory
// (accounts, sessions, themes, folders, files, follows, likes, comments, messages, codes sent,
// metrics pings), filled from stubs/seed.txt at start. Every answer is computed from this state,
// so what one call writes the next one reads. The server calls handlers while holding this
// object's lock; tests may read or change it the same way (synchronized (store) { ... }).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {
    public static final long DEFAULT_TOTAL = 10L << 30;
    public static final long NEWBIE_REWARD = 1L << 30;
    /** Hosts of the pictures and file bodies this server hands out in its answers. */
    public static final String THUMB_HOST = "thumb.netdisk.example";
    public static final String DL_HOST = "dl.netdisk.example";

    public static final class User {
        public String id;
        public String account;
        public String username;
        public String nickname;
        /** md5(md5(password)) as lowercase hex, as the app sends it. */
        public String pwd;
        public String signature = "";
        public long total = DEFAULT_TOTAL;
        public byte[] icon;
        public boolean newbieDone;
        /** Closed beta: a login that asks needBetaAuth=1 for an account not invited answers rtn 1005. */
        public boolean invited = true;
        /** Highest feed id that this user's news feed has shown from its top. */
        public long feedSeen;
    }

    public static final class Session {
        public String id;
        public String userId;
        public String jumpKey;
        public String xdriveId;
        public String walkboxId;
    }

    public static final class Theme {
        public String code;
        public String engName;
        public String name;
    }

    public static final class Folder {
        public String ownerId;
        public String nodeId;
        public String name;
        public String theme = "";
        public String desc = "";
        public String question = "";
        /** 1 public, 2 private, 3-5 apply (FolderStyleBox.FOLDER_VIEW_STATUS_*). */
        public int viewStatus = 1;
        public int level;
        public int audit = 1;
        /** Folder screens (FolderApi): the answer to the question, sub-directories (path inside the
         *  folder, "/a/b/", to node id), members (user id to 21 viewer, 22 editor), pending applicants. */
        public String answer = "";
        public final Map<String, String> dirs = new LinkedHashMap<>();
        public final Map<String, Integer> members = new HashMap<>();
        public final Set<String> applicants = new LinkedHashSet<>();
        public long created;
        public long modified;

        public String key() {
            return ownerId + ":" + nodeId;
        }

        public String path() {
            return "/" + name + "/";
        }
    }

    public static final class FileNode {
        public String ownerId;
        public String nodeId;
        public String folderId;
        public String name;
        public String desc = "";
        public String operatorId;
        public String gcid;
        public String cid;
        /** The folder a saved file came from: owner ("0" when none), node id, name. */
        public String fromThemeUserId = "0";
        public String fromThemeNodeId = "";
        public String fromThemeNodeName = "";
        /** Key of the file this one was saved from, or null. */
        public String savedFrom;
        public long size;
        /** Seconds. */
        public long time;
        /** Position in the news feed; grows with every file added. */
        public long feedId;
        public int width = 640;
        public int height = 480;
        /** Uploaded content; null for seeded files, whose body is generated from name and size. */
        public byte[] data;
        /** The directory inside its folder: "/" or "/a/b/" (FolderApi). */
        public String dir = "/";

        public String key() {
            return ownerId + ":" + nodeId;
        }
    }

    /**
     * What the transcoder holds for a video or audio file (the players' media): the transcode
     * state of its normal and HD versions (VodInfo trans_state: 0 none, 1 not transcoded,
     * 2 waiting, 3 transcoding, 4 done, 5 failed). Kept in {@link #media} by file key; a file
     * without a record has a ready normal version only. Its length and tags are read from its
     * bytes (MediaDetails).
     */
    public static final class Media {
        public int transState = 4;
        /** -1: no HD version is held. */
        public int hdTransState = -1;
    }

    /** Host of the media addresses that playvod and getAudioDetail hand out. */
    public static final String VOD_HOST = "vod.netdisk.example";
    /** Keyed by "ownerId:nodeId". */
    public final Map<String, Media> media = new HashMap<>();
    /** Pages of the gathered-video site, its video id to its segments' lengths in seconds. */
    public final Map<String, double[]> siteVideos = new LinkedHashMap<>();

    public static String vodUrl(FileNode n, boolean hd) {
        return "http://" + VOD_HOST + "/vod/" + n.ownerId + "/" + n.nodeId + (hd ? "/hd.mp4" : "/normal.mp4");
    }

    public static String audioUrl(FileNode n) {
        return "http://" + VOD_HOST + "/audio/" + n.ownerId + "/" + n.nodeId + ".mp3";
    }

    public synchronized Media mediaOf(FileNode n) {
        return media.computeIfAbsent(n.key(), k -> new Media());
    }

    /** The file at a cloud path "/FOLDER/NAME" of an owner, or null. */
    public synchronized FileNode fileAt(String ownerId, String path) {
        int slash = path == null ? -1 : path.lastIndexOf('/');
        Folder f = slash <= 0 ? null : folderByName(ownerId, path.substring(1, slash));
        if (f != null) {
            for (FileNode n : filesIn(f)) {
                if (n.name.equals(path.substring(slash + 1))) {
                    return n;
                }
            }
        }
        return null;
    }

    public static final class Comment {
        public String id;
        public String nodeKey;
        public String userId;
        public String replyTo = "";
        public String content;
        public long time;
    }

    public static final class Message {
        public long id;
        public String toUserId;
        public String fromUserId;
        public int type;
        public String nodeId = "";
        public String nodeName = "";
        public String reason = "";
        public long time;
        public boolean read;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, Theme> themes = new LinkedHashMap<>();
    /** Keyed by "ownerId:nodeId". */
    public final Map<String, Folder> folders = new LinkedHashMap<>();
    /** Keyed by "ownerId:nodeId". */
    public final Map<String, FileNode> files = new LinkedHashMap<>();
    /** User id to the keys of the folders it follows. */
    public final Map<String, Set<String>> follows = new HashMap<>();
    /** User id to the ids of the users it follows. */
    public final Map<String, Set<String>> fans = new HashMap<>();
    /** User id to the keys of the files it likes. */
    public final Map<String, Set<String>> likes = new HashMap<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    /** Phone number to the last code sent to it. */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** Captcha cookie value to its code. */
    public final Map<String, String> captchas = new HashMap<>();
    /** Words that texts users write may not contain (seed lines "banned WORD"). */
    public final Set<String> bannedWords = new LinkedHashSet<>();
    /** Each metrics ping, as "host/path?query". */
    public final List<String> metrics = new ArrayList<>();
    /** Newest client version on offer; null: every client is up to date. */
    public String upgradeVersion;
    public String upgradeInfo = "";
    /** User id to weibo service ("sinaweibo_android", "qweibo_android") to the weibo account bound to it. */
    public final Map<String, Map<String, String>> weiboAccounts = new HashMap<>();
    /** Statuses shared to a weibo: user id, service, weibo account, content, shared node ("userId:nodeId"). */
    public final List<String[]> weiboPosts = new ArrayList<>();
    /** Feedback sent: user id, client version, title, content, contact. */
    public final List<String[]> feedback = new ArrayList<>();

    /** An upload that addFile announced: 1 waiting for its body, 4 stored (the file lists), 3 failed. */
    public static final class Upload {
        public String txId;
        public String userId;
        public Folder folder;
        public String name;
        public String nodeId;
        public long size;
        public int status = 1;
    }

    /** Uploads by transaction id. */
    public final Map<String, Upload> uploads = new HashMap<>();
    /** File key to the downloads counted by visit/downloadFile. */
    public final Map<String, Integer> downloads = new HashMap<>();
    /** Clients older than this must upgrade (login and upgradeCheck answer 1002); null: none must. */
    public String upgradeRequiredVersion;
    /** Each share or invitation sent by e-mail (FolderApi), as "share|invite NODE STATUS MAILS CONTENT". */
    public final List<String> mails = new ArrayList<>();

    private long nextUser = 100001;
    private long nextNode = 1001;
    private long nextFeed = 1;
    private long nextMessage = 1;
    private String lastCaptcha;
    private final SecureRandom random = new SecureRandom();

    /** The folder of the stand-in's files: system property standin.dir, else ./stubs. */
    public static Path dir() {
        return Path.of(System.getProperty("standin.dir", "stubs"));
    }

    /** A store filled from stubs/seed.txt (or standin.seed); an absent file gives an empty store. */
    public static Store seeded() throws IOException {
        Store s = new Store();
        Path seed = Path.of(System.getProperty("standin.seed", dir().resolve("seed.txt").toString()));
        if (Files.exists(seed)) {
            try (BufferedReader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
                s.loadSeed(r);
            }
        }
        return s;
    }

    /**
     * Reads seed lines: "user ACCOUNT PASSWORD NICKNAME", "theme CODE ENGNAME NAME",
     * "folder OWNER THEME NAME [DESC]", "file OWNER FOLDER NAME SIZE [DESC]",
     * "follow ACCOUNT OWNER FOLDER", "banned WORD"; '#' starts a comment line. The last field may hold spaces.
     */
    public synchronized void loadSeed(BufferedReader r) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        List<String[]> lines = new ArrayList<>();
        for (String line; (line = r.readLine()) != null;) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                lines.add(line.split("\\s+", 6));
            }
        }
        int n = lines.size();
        for (String[] f : lines) {
            long t = now - 600L * n--;
            switch (f[0]) {
                case "user":
                    addUser(f[1], md5(md5(f[2])), rest(f, 3));
                    break;
                case "theme":
                    Theme th = new Theme();
                    th.code = f[1];
                    th.engName = f[2];
                    th.name = rest(f, 3);
                    themes.put(th.code, th);
                    break;
                case "folder":
                    addFolder(userByAccount(f[1]), f[2], f[3], rest(f, 4), t);
                    break;
                case "file":
                    User owner = userByAccount(f[1]);
                    addFile(folderByName(owner.id, f[2]), owner.id, f[3], Long.parseLong(f[4]), rest(f, 5), t);
                    break;
                case "banned":
                    bannedWords.add(f[1]);
                    break;
                case "follow":
                    follow(userByAccount(f[1]).id, folderByName(userByAccount(f[2]).id, f[3]).key());
                    break;
                default:
                    throw new IOException("seed: unknown line " + String.join(" ", f));
            }
        }
    }

    private static String rest(String[] f, int i) {
        if (f.length <= i) {
            return "";
        }
        StringBuilder sb = new StringBuilder(f[i]);
        for (int k = i + 1; k < f.length; k++) {
            sb.append(' ').append(f[k]);
        }
        return sb.toString();
    }

    /** Lowercase hex MD5 of the UTF-8 bytes, as the app's Util.md5 computes it. */
    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized User addUser(String account, String pwdHash, String nickname) {
        User u = new User();
        u.id = Long.toString(nextUser++);
        u.account = account;
        u.username = account;
        u.nickname = nickname;
        u.pwd = pwdHash;
        users.put(u.id, u);
        return u;
    }

    /** By account, user name or user id (the number a registration hands out). */
    public synchronized User userByAccount(String a) {
        if (a == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.account.equalsIgnoreCase(a) || u.username.equalsIgnoreCase(a) || u.id.equals(a)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User user(String id) {
        return id == null ? null : users.get(id);
    }

    public synchronized Session newSession(User u) {
        Session s = new Session();
        s.id = token();
        s.userId = u.id;
        s.jumpKey = token();
        s.xdriveId = token();
        sessions.put(s.id, s);
        return s;
    }

    /**
     * The session a request belongs to: cookie clientsessionid (or sessionid, which some calls
     * add), whose userid cookie, when given, must name the session's user. Null when unknown.
     */
    public synchronized Session session(Request r) {
        String sid = r.cookie("clientsessionid");
        Session s = sid == null ? null : sessions.get(sid);
        if (s == null && r.cookie("sessionid") != null) {
            s = sessions.get(r.cookie("sessionid"));
        }
        String uid = r.cookie("userid");
        if (s != null && uid != null && !uid.isEmpty() && !uid.equals(s.userId)) {
            return null;
        }
        return s;
    }

    /** The logged-in user of a request, or null. */
    public synchronized User viewer(Request r) {
        Session s = session(r);
        return s == null ? null : users.get(s.userId);
    }

    public synchronized String nodeId() {
        return Long.toString(nextNode++);
    }

    public synchronized Folder addFolder(User owner, String theme, String name, String desc, long time) {
        Folder f = new Folder();
        f.ownerId = owner.id;
        f.nodeId = nodeId();
        f.theme = theme;
        f.name = name;
        f.desc = desc;
        f.created = time;
        f.modified = time;
        folders.put(f.key(), f);
        return f;
    }

    public synchronized Folder folder(String ownerId, String nodeId) {
        return folders.get(ownerId + ":" + nodeId);
    }

    public synchronized Folder folderByName(String ownerId, String name) {
        for (Folder f : folders.values()) {
            if (f.ownerId.equals(ownerId) && f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    /** Adds a file to a folder (owned by the folder's owner) and to the news feed. */
    public synchronized FileNode addFile(Folder folder, String operatorId, String name, long size, String desc, long time) {
        FileNode n = new FileNode();
        n.ownerId = folder.ownerId;
        n.nodeId = nodeId();
        n.folderId = folder.nodeId;
        n.operatorId = operatorId;
        n.name = name;
        n.size = size;
        n.desc = desc;
        n.time = time;
        n.feedId = nextFeed++;
        n.gcid = md5("gcid:" + n.key() + name).toUpperCase();
        n.cid = md5("cid:" + n.key() + name).toUpperCase();
        int h = Math.abs(n.gcid.hashCode());
        n.height = 360 + (h % 5) * 80;
        files.put(n.key(), n);
        folder.modified = Math.max(folder.modified, time);
        return n;
    }

    public synchronized List<FileNode> filesIn(Folder f) {
        List<FileNode> l = new ArrayList<>();
        for (FileNode n : files.values()) {
            if (n.ownerId.equals(f.ownerId) && n.folderId.equals(f.nodeId)) {
                l.add(n);
            }
        }
        return l;
    }

    public synchronized Folder folderOf(FileNode n) {
        return folder(n.ownerId, n.folderId);
    }

    public synchronized long usedStorage(String userId) {
        long used = 0;
        for (FileNode n : files.values()) {
            if (n.ownerId.equals(userId)) {
                used += n.size;
            }
        }
        return used;
    }

    public synchronized Set<String> followsOf(String userId) {
        return follows.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    /** Follows a folder; false when the folder is missing. Following one's own folder is a no-op. */
    public synchronized boolean follow(String userId, String folderKey) {
        Folder f = folders.get(folderKey);
        if (f == null) {
            return false;
        }
        if (!f.ownerId.equals(userId)) {
            followsOf(userId).add(folderKey);
        }
        return true;
    }

    public synchronized int folderFollowerCount(String folderKey) {
        int n = 0;
        for (Set<String> s : follows.values()) {
            n += s.contains(folderKey) ? 1 : 0;
        }
        return n;
    }

    /** Users that follow this user directly or follow one of its folders. */
    public synchronized int followerCount(String userId) {
        Set<String> who = new LinkedHashSet<>();
        for (Map.Entry<String, Set<String>> e : fans.entrySet()) {
            if (e.getValue().contains(userId)) {
                who.add(e.getKey());
            }
        }
        for (Map.Entry<String, Set<String>> e : follows.entrySet()) {
            for (String k : e.getValue()) {
                if (k.startsWith(userId + ":")) {
                    who.add(e.getKey());
                }
            }
        }
        return who.size();
    }

    public synchronized int likeCount(String fileKey) {
        int n = 0;
        for (Set<String> s : likes.values()) {
            n += s.contains(fileKey) ? 1 : 0;
        }
        return n;
    }

    public synchronized List<Comment> commentsOf(String fileKey) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : comments) {
            if (c.nodeKey.equals(fileKey)) {
                l.add(c);
            }
        }
        return l;
    }

    public synchronized Message addMessage(String toUserId, String fromUserId, int type, Folder about, String reason) {
        Message m = new Message();
        m.id = nextMessage++;
        m.toUserId = toUserId;
        m.fromUserId = fromUserId;
        m.type = type;
        if (about != null) {
            m.nodeId = about.nodeId;
            m.nodeName = about.name;
        }
        m.reason = reason == null ? "" : reason;
        m.time = System.currentTimeMillis() / 1000;
        messages.add(m);
        return m;
    }

    public synchronized boolean hasBannedWord(String text) {
        if (text != null) {
            for (String w : bannedWords) {
                if (text.toLowerCase(java.util.Locale.ROOT).contains(w.toLowerCase(java.util.Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    public synchronized String digitsCode(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }

    /** Issues a captcha; returns its cookie value. */
    public synchronized String newCaptcha() {
        String key = token();
        lastCaptcha = digitsCode(4);
        captchas.put(key, lastCaptcha);
        return key;
    }

    /** The code of the captcha image served last (a test reads what a person would see). */
    public synchronized String lastCaptchaCode() {
        return lastCaptcha;
    }

    /** The code last "texted" to a phone number (the app itself cannot read an SMS). */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    public static String thumbUrl(FileNode n) {
        return "http://" + THUMB_HOST + "/file/" + n.ownerId + "/" + n.nodeId + "?s=";
    }

    public static String downloadUrl(FileNode n) {
        return "http://" + DL_HOST + "/file/" + n.ownerId + "/" + n.nodeId;
    }

    public static String themeIconUrl(Theme t) {
        return "http://" + THUMB_HOST + "/theme/" + t.code;
    }
}
