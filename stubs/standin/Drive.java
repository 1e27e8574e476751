// Stand-in for the cloud drive (pan / pcs / d.pcs / c.pcs / note.baidu.com) and its sign-in (passport.baidu.com).
package standin;

import standin.StandIns.Req;
import standin.StandIns.Res;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Accounts with session cookies (BDUSS, STOKEN), a file tree per account in users/&lt;uk&gt;/files, a recycle bin,
 * direct links with ranged downloads, archives, thumbnails and offline tasks. Shares, people, groups, messages,
 * feeds and notes are in {@link Social}. State other than the files is kept in state.bin.
 */
final class Drive {
    static final Set<String> HOSTS = Set.of("pan.baidu.com", "yun.baidu.com", "pcs.baidu.com", "d.pcs.baidu.com",
            "c.pcs.baidu.com", "note.baidu.com", "passport.baidu.com", "wappass.baidu.com", "himg.bdimg.com");
    static final String UNZIP_DIR = "/百度云解压";
    private static final long RECYCLE_DAYS = 10;
    private static final long DAY = 86400000L;

    static boolean serves(String host) {
        return HOSTS.contains(host) || host.endsWith(".baidupcs.com");
    }

    // ---- state ----

    static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        long nextId = 100000;
        String secret = StandIns.randomToken(32, StandIns.HEX);
        final Map<Long, Account> accounts = new LinkedHashMap<>();
        final Map<String, Long> sessions = new HashMap<>();   // BDUSS -> uk
        final Map<String, String> stokens = new HashMap<>();  // BDUSS -> STOKEN
        final Map<Long, Share> shares = new LinkedHashMap<>();
        final Map<String, Group> groups = new LinkedHashMap<>();
        final List<Msg> messages = new ArrayList<>();
        final Map<String, String> captchas = new HashMap<>(); // vcode -> digits
        final Map<Long, List<String[]>> transfers = new HashMap<>(); // task id -> {from, to}
    }

    static final class Account implements Serializable {
        private static final long serialVersionUID = 1L;
        long uk, ctime;
        String name, salt, passHash, bdstoken, intro = "";
        long quota = 2L << 40;
        final Map<String, long[]> meta = new HashMap<>();   // path -> {fs_id, ctime, mtime}
        final Map<String, String> md5 = new HashMap<>();    // path -> "length:lastModified:md5"
        final List<Recycled> recycle = new ArrayList<>();
        final Map<Long, Long> follows = new LinkedHashMap<>();  // subscriptions (pcloud): uk -> time
        final Map<Long, String> friends = new LinkedHashMap<>(); // friends (mbox): uk -> remark
        final Map<Long, Long> readUntil = new HashMap<>();       // sender uk -> last read ms
        final List<Task> tasks = new ArrayList<>();
        final List<Note> notes = new ArrayList<>();
        int freeSearches = 3;
    }

    static final class Recycled implements Serializable {
        private static final long serialVersionUID = 1L;
        long fsId, size, mtime, deleted;
        String path;
        boolean dir;
        final Map<String, long[]> meta = new HashMap<>();
    }

    static final class Share implements Serializable {
        private static final long serialVersionUID = 1L;
        long id, uk, ctime;
        String code, pwd;
        int period;
        boolean cancelled;
        int views, downloads, transfers;
        final List<Long> fsIds = new ArrayList<>();
    }

    static final class Group implements Serializable {
        private static final long serialVersionUID = 1L;
        String gid, name, code;
        long owner, ctime;
        final List<Long> members = new ArrayList<>();
    }

    static final class Msg implements Serializable {
        private static final long serialVersionUID = 1L;
        long id, from, to, ctime;
        String gid, text = "";
        final List<Long> fsIds = new ArrayList<>();
    }

    static final class Task implements Serializable {
        private static final long serialVersionUID = 1L;
        long id, ctime, size;
        int type;
        String name, source, savePath, status = "1";
        String selected = "";
    }

    static final class Note implements Serializable {
        private static final long serialVersionUID = 1L;
        String key, title, categoryId, content;
        boolean category;
        long ctime, mtime;
    }

    final File dir;
    final State st;
    final Social social;
    private boolean dirty;

    Drive(File dir) {
        this.dir = dir;
        State loaded = null;
        File f = new File(dir, "state.bin");
        if (f.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                loaded = (State) in.readObject();
            } catch (Exception e) {
                System.err.println("stand-in: state not readable, starting afresh: " + e);
            }
        }
        st = loaded == null ? new State() : loaded;
        social = new Social(this);
        for (Account a : st.accounts.values()) {
            for (Task t : a.tasks) if (t.status.equals("1")) t.status = "2"; // the downloader stopped with the process
        }
        if (loaded == null) {
            try {
                Seed.plant(this);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in seed failed", e);
            }
        }
        save();
    }

    synchronized void save() {
        try {
            dir.mkdirs();
            File tmp = new File(dir, "state.bin.tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new java.io.FileOutputStream(tmp))) {
                out.writeObject(st);
            }
            Files.move(tmp.toPath(), new File(dir, "state.bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
            dirty = false;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void dirty() {
        dirty = true;
    }

    long nextId() {
        dirty = true;
        return ++st.nextId;
    }

    synchronized Res handle(Req r) throws Exception {
        Res res = dispatch(r);
        if (dirty) save();
        return res;
    }

    private Res dispatch(Req r) throws Exception {
        String h = r.host, p = r.decodedPath();
        if (h.equals("passport.baidu.com") || h.equals("wappass.baidu.com")) return passport(r);
        if (h.equals("himg.bdimg.com") || h.equals("note.baidu.com")) return social.handle(r, p);
        if (h.endsWith("pcs.baidu.com") || h.endsWith(".baidupcs.com")) return pcs(r, p);
        switch (p) {
            case "/":
            case "/disk/home":
            case "/wap/home":
                return home(r);
            case "/api/list": return list(r);
            case "/api/create": return create(r);
            case "/api/filemanager": return fileManager(r);
            case "/api/search": return search(r);
            case "/api/quota": return quota(r);
            case "/api/recycle/list": return recycleList(r);
            case "/api/recycle/restore": return recycleRestore(r);
            case "/api/recycle/delete": return recycleDelete(r);
            case "/api/unzipList": return unzipList(r);
            case "/rest/2.0/services/cloud_dl": return cloudDl(r);
            default:
                Res s = social.handle(r, p);
                return s != null ? s : Res.text(404, "Not Found");
        }
    }

    // ---- accounts and sign-in ----

    synchronized long createAccount(String name, String password) {
        if (byName(name) != null) throw new IllegalArgumentException("用户名已被注册");
        Account a = new Account();
        do {
            a.uk = 1000000000L + StandIns.randomInt(2000000000);
        } while (st.accounts.containsKey(a.uk));
        a.name = name;
        a.salt = StandIns.randomToken(16, StandIns.HEX);
        a.passHash = passHash(a.salt, password);
        a.bdstoken = StandIns.randomToken(32, StandIns.HEX);
        a.ctime = System.currentTimeMillis() / 1000;
        st.accounts.put(a.uk, a);
        root(a).mkdirs();
        dirty();
        save();
        return a.uk;
    }

    private static String passHash(String salt, String password) {
        return StandIns.digest("SHA-256", (salt + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    Account byName(String name) {
        for (Account a : st.accounts.values()) if (a.name.equals(name)) return a;
        return null;
    }

    Account byUk(long uk) {
        return st.accounts.get(uk);
    }

    /** The signed-in account of the request's BDUSS (and STOKEN, when sent) cookie, or null. */
    Account me(Req r) {
        String bduss = r.cookies.get("BDUSS");
        Long uk = bduss == null ? null : st.sessions.get(bduss);
        if (uk == null) return null;
        String stoken = r.cookies.get("STOKEN");
        if (stoken != null && !stoken.equals(st.stokens.get(bduss))) return null;
        Account a = st.accounts.get(uk);
        String token = r.p("bdstoken");
        if (a != null && token != null && !token.isEmpty() && !token.equals(a.bdstoken)) return null;
        return a;
    }

    String avatarUrl(Account a) {
        return "https://himg.bdimg.com/sys/portrait/item/" + a.uk + ".png";
    }

    private Res passport(Req r) {
        String back = r.p("u", "https://pan.baidu.com/disk/home");
        boolean reg = r.params.containsKey("reg");
        String user = r.p("username"), pass = r.p("password");
        if (!r.method.equals("POST") || user == null || pass == null) return signPage(reg, back, "", 0);
        Account a = byName(user.trim());
        if (reg) {
            if (user.trim().isEmpty() || user.length() > 14) return signPage(true, back, "用户名需为1-14个字符", 1);
            if (a != null) return signPage(true, back, "用户名已被注册", 12);
            if (pass.length() < 6) return signPage(true, back, "密码至少6位", 13);
            a = byUk(createAccount(user.trim(), pass));
        } else if (a == null) {
            return signPage(false, back, "帐号不存在", 2);
        } else if (!a.passHash.equals(passHash(a.salt, pass))) {
            return signPage(false, back, "用户名或密码有误，请重新输入", 4);
        }
        String bduss = StandIns.randomToken(192, StandIns.ALNUM), stoken = StandIns.randomToken(64, StandIns.HEX);
        st.sessions.put(bduss, a.uk);
        st.stokens.put(bduss, stoken);
        dirty();
        return Res.redirect(back, back)
                .header("Set-Cookie", "BAIDUID=" + StandIns.randomToken(32, StandIns.HEX).toUpperCase(Locale.ROOT) + ":FG=1; path=/; domain=.baidu.com")
                .header("Set-Cookie", "BDUSS=" + bduss + "; path=/; domain=.baidu.com; HttpOnly")
                .header("Set-Cookie", "PTOKEN=" + StandIns.randomToken(32, StandIns.HEX) + "; path=/; domain=passport.baidu.com; HttpOnly")
                .header("Set-Cookie", "STOKEN=" + stoken + "; path=/; domain=pan.baidu.com; HttpOnly");
    }

    private static Res signPage(boolean reg, String back, String error, int errNo) {
        String title = reg ? "注册百度帐号" : "登录百度帐号";
        // The form takes the password as plain form text and never asks for a verification code,
        // unlike the real passport sign-in, which can demand one.
        return Res.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + "<h2>" + title + "</h2>"
                + (error.isEmpty() ? "" : "<p id=\"error\" class=\"pass-generalError\">" + StandIns.html(error) + "</p>")
                + "<script>var err_no=" + errNo + ";</script>"
                + "<form id=\"login\" method=\"post\" action=\"api/?" + (reg ? "reg" : "login") + "\">"
                + "<input type=\"text\" name=\"username\" placeholder=\"用户名\"/>"
                + "<input type=\"password\" name=\"password\" placeholder=\"密码\"/>"
                + "<input type=\"hidden\" name=\"u\" value=\"" + StandIns.html(back) + "\"/>"
                + "<input type=\"submit\" value=\"" + (reg ? "注册" : "登录") + "\"/></form>"
                + "<a href=\"?" + (reg ? "login" : "reg") + "&u=" + StandIns.enc(back) + "\">" + (reg ? "登录" : "立即注册") + "</a>"
                + "</body></html>");
    }

    private Res home(Req r) {
        Account a = me(r);
        if (a == null) {
            String login = "https://passport.baidu.com/v2/?login&u=" + StandIns.enc("https://pan.baidu.com/disk/home");
            return Res.redirect(login, "请先登录");
        }
        // is_vip and is_svip are always 0 here, so every account looks like a free one, whereas
        // the real service reports each account's own membership in this page context.
        Map<String, Object> ctx = Json.obj("bdstoken", a.bdstoken, "username", a.name, "uk", a.uk,
                "photo", avatarUrl(a), "is_vip", 0, "is_svip", 0, "loginstate", 1,
                "timestamp", System.currentTimeMillis() / 1000);
        // This home page carries only the user name and the context script, far less than the real
        // disk home page, which also loads the whole web app around it.
        return Res.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>百度网盘-全部文件</title></head><body>"
                + "<div class=\"user-name\">" + StandIns.html(a.name) + "</div>"
                + "<script type=\"text/javascript\">var context=" + Json.write(ctx) + ";yunData.setData(context);</script>"
                + "</body></html>");
    }

    // ---- paths and files ----

    File root(Account a) {
        return new File(dir, "users/" + a.uk + "/files");
    }

    private File recycleRoot(Account a) {
        return new File(dir, "users/" + a.uk + "/recycle");
    }

    /** "/a//b/" becomes "/a/b"; null when the path tries to leave the tree. */
    static String norm(String p) {
        if (p == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String part : p.replace('\\', '/').split("/")) {
            if (part.isEmpty()) continue;
            if (part.equals(".") || part.equals("..") || part.indexOf('\0') >= 0) return null;
            sb.append('/').append(part);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    static String parent(String p) {
        int i = p.lastIndexOf('/');
        return i <= 0 ? "/" : p.substring(0, i);
    }

    static String child(String dir, String name) {
        return dir.equals("/") ? "/" + name : dir + "/" + name;
    }

    static String baseName(String p) {
        return p.substring(p.lastIndexOf('/') + 1);
    }

    File file(Account a, String path) {
        return path.equals("/") ? root(a) : new File(root(a), path.substring(1));
    }

    long[] meta(Account a, String path, File f) {
        long[] m = a.meta.get(path);
        if (m == null) {
            long t = f.lastModified() / 1000;
            m = new long[]{nextId(), t, t};
            a.meta.put(path, m);
        }
        return m;
    }

    /** Records a path created just now under a fresh fs_id. */
    long created(Account a, String path) {
        long t = System.currentTimeMillis() / 1000;
        long id = nextId();
        a.meta.put(path, new long[]{id, t, t});
        return id;
    }

    /** The current path of an fs_id in the account's tree, or null when gone. */
    String pathOf(Account a, long fsId) {
        for (Map.Entry<String, long[]> e : a.meta.entrySet()) {
            if (e.getValue()[0] == fsId && file(a, e.getKey()).exists()) return e.getKey();
        }
        return null;
    }

    /** Moves the records of path (and all below it) to a new path. */
    private static void rekey(Map<String, long[]> from, Map<String, long[]> to, String oldPath, String newPath) {
        for (String k : new ArrayList<>(from.keySet())) {
            if (k.equals(oldPath) || k.startsWith(oldPath + "/")) {
                to.put(newPath + k.substring(oldPath.length()), from.remove(k));
            }
        }
    }

    static int category(String name, boolean isDir) {
        if (isDir) return 6;
        String n = name.toLowerCase(Locale.ROOT);
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        if (List.of("mp4", "mkv", "avi", "rmvb", "flv", "mov", "wmv", "3gp", "ts", "m4v").contains(ext)) return 1;
        if (List.of("mp3", "wav", "flac", "aac", "ape", "ogg", "m4a", "wma").contains(ext)) return 2;
        if (List.of("jpg", "jpeg", "png", "gif", "bmp", "webp").contains(ext)) return 3;
        if (List.of("txt", "md", "doc", "docx", "pdf", "xls", "xlsx", "ppt", "pptx", "epub", "rtf").contains(ext)) return 4;
        if (List.of("apk", "exe", "ipa", "msi", "dmg").contains(ext)) return 5;
        if (ext.equals("torrent")) return 7;
        return 6;
    }

    String md5(Account a, String path, File f) {
        String stamp = f.length() + ":" + f.lastModified() + ":";
        String cached = a.md5.get(path);
        if (cached != null && cached.startsWith(stamp)) return cached.substring(stamp.length());
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            String sum = StandIns.hex(md.digest());
            a.md5.put(path, stamp + sum);
            dirty();
            return sum;
        } catch (Exception e) {
            return "";
        }
    }

    /** A file's (or folder's) record, with the keys the app's CloudFile reads. */
    Map<String, Object> entry(Account a, String path) {
        File f = file(a, path);
        long[] m = meta(a, path, f);
        boolean isDir = f.isDirectory();
        String name = path.equals("/") ? "/" : baseName(path);
        int cat = category(name, isDir);
        Map<String, Object> e = Json.obj("fs_id", m[0], "path", path, "server_filename", name,
                "size", isDir ? 0L : f.length(), "server_mtime", m[2], "server_ctime", m[1],
                "local_mtime", m[2], "local_ctime", m[1], "isdir", isDir ? 1 : 0, "category", cat,
                "unlist", 0, "oper_id", 0);
        if (isDir) {
            String[] kids = f.list();
            e.put("dir_empty", kids == null || kids.length == 0 ? 1 : 0);
            e.put("empty", 0);
        } else {
            String sum = md5(a, path, f);
            e.put("md5", sum);
            if (cat == 3) {
                String base = "https://thumbnail0.baidupcs.com/thumbnail/" + sum + signedQuery(a.uk, m[0]);
                e.put("thumbs", Json.obj("url1", base + "&size=c140_u90&quality=100",
                        "url2", base + "&size=c360_u270&quality=100", "url3", base + "&size=c850_u580&quality=100"));
            }
        }
        return e;
    }

    private String signedQuery(long uk, long fsId) {
        long t = System.currentTimeMillis() / 1000;
        return "?fid=" + uk + "-250528-" + fsId + "&time=" + t + "&rt=pr&sign=" + sign(uk, fsId, t);
    }

    private String sign(long uk, long fsId, long time) {
        return StandIns.hmac(st.secret, uk + "-" + fsId + "-" + time).substring(0, 28);
    }

    /** The children of a folder, folders first, sorted by name, time or size. */
    List<String> children(Account a, String dirPath, String order, boolean desc, boolean foldersOnly) {
        File d = file(a, dirPath);
        File[] kids = d.listFiles();
        List<String> out = new ArrayList<>();
        if (kids == null) return out;
        for (File k : kids) {
            if (!foldersOnly || k.isDirectory()) out.add(child(dirPath, k.getName()));
        }
        sortPaths(a, out, order, desc);
        return out;
    }

    void sortPaths(Account a, List<String> paths, String order, boolean desc) {
        Comparator<String> key;
        if ("time".equals(order)) {
            key = Comparator.comparingLong(p -> meta(a, p, file(a, p))[2]);
        } else if ("size".equals(order)) {
            key = Comparator.comparingLong(p -> file(a, p).length());
        } else {
            key = Comparator.comparing(p -> baseName(p).toLowerCase(Locale.ROOT));
        }
        if (desc) key = key.reversed();
        paths.sort(Comparator.comparing((String p) -> !file(a, p).isDirectory()).thenComparing(key));
    }

    static <T> List<T> page(List<T> all, int page, int num) {
        int from = Math.max(0, (page - 1) * num);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + num)));
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = Json.obj("errno", 0);
        m.putAll(Json.obj(kv));
        m.put("request_id", System.nanoTime());
        return m;
    }

    static Res err(int errno) {
        return Res.json(Json.obj("errno", errno, "request_id", System.nanoTime()));
    }

    /** A free name in the folder: "a.txt", then "a(1).txt", "a(2).txt"... */
    static String freeName(File dir, String name) {
        if (!new File(dir, name).exists()) return name;
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String n = stem + "(" + i + ")" + ext;
            if (!new File(dir, n).exists()) return n;
        }
    }

    /** Makes the folders of path (and records them). */
    void mkdirs(Account a, String path) {
        if (path.equals("/")) return;
        mkdirs(a, parent(path));
        File f = file(a, path);
        if (!f.isDirectory()) {
            f.mkdir();
            created(a, path);
        }
    }

    /** Copies src (file or folder) of one account into a folder of another under a free name; returns the new path. */
    String copyInto(Account from, String srcPath, Account to, String destDir) throws IOException {
        File src = file(from, srcPath);
        File dest = file(to, destDir);
        String target = child(destDir, freeName(dest, src.getName()));
        copyTree(src, to, target);
        return target;
    }

    private void copyTree(File src, Account to, String target) throws IOException {
        File t = file(to, target);
        if (src.isDirectory()) {
            t.mkdirs();
            File[] kids = src.listFiles();
            if (kids != null) for (File k : kids) copyTree(k, to, child(target, k.getName()));
        } else {
            Files.copy(src.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        created(to, target);
    }

    /** Adds a file with the given bytes, making its folders. */
    String put(Account a, String path, byte[] data) throws IOException {
        mkdirs(a, parent(path));
        File f = file(a, path);
        Files.write(f.toPath(), data);
        created(a, path);
        return path;
    }

    static boolean validName(String n) {
        return n != null && !n.isEmpty() && !n.equals(".") && !n.equals("..") && n.length() <= 255
                && n.chars().noneMatch(c -> "\\/?|\"<>:*".indexOf(c) >= 0 || c < 0x20);
    }

    // ---- /api/list, create, filemanager, search, quota ----

    private Res list(Req r) {
        Account a = me(r);
        if (a == null) return err(-6);
        String d = norm(r.p("dir", "/"));
        if (d == null || !file(a, d).isDirectory()) return err(-9);
        List<String> kids = children(a, d, r.p("order", "name"), "1".equals(r.p("desc")), "1".equals(r.p("folder")));
        int num = Math.max(1, Math.min(1000, r.i("num", 100)));
        List<Object> out = new ArrayList<>();
        for (String p : page(kids, Math.max(1, r.i("page", 1)), num)) out.add(entry(a, p));
        return Res.json(ok("guid_info", "", "list", out, "guid", 0));
    }

    private Res create(Req r) {
        Account a = me(r);
        if (a == null) return err(-6);
        String p = norm(r.p("path"));
        if (p == null || p.equals("/") || !"1".equals(r.p("isdir", "1"))) return err(2);
        for (String part : p.substring(1).split("/")) if (!validName(part)) return err(-7);
        if (file(a, p).exists()) return err(-8);
        mkdirs(a, p);
        long[] m = a.meta.get(p);
        return Res.json(ok("fs_id", m[0], "path", p, "ctime", m[1], "mtime", m[2], "status", 0, "isdir", 1,
                "name", p, "category", 6));
    }

    private Res fileManager(Req r) throws IOException {
        Account a = me(r);
        if (a == null) return err(-6);
        String op = r.p("opera", "");
        List<Object> items;
        try {
            items = Json.list(r.p("filelist"));
        } catch (RuntimeException e) {
            return err(2);
        }
        if (items.isEmpty()) return err(2);
        List<Object> info = new ArrayList<>();
        boolean allOk = true;
        for (Object o : items) {
            int e;
            String path;
            if (op.equals("delete")) {
                path = norm(String.valueOf(o));
                e = delete(a, path);
            } else if (o instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) o;
                path = norm((String) m.get("path"));
                String newName = (String) m.get("newname");
                if (op.equals("rename")) e = move(a, path, path == null ? null : parent(path), newName);
                else if (op.equals("move")) e = move(a, path, norm((String) m.get("dest")), newName == null && path != null ? baseName(path) : newName);
                else e = 2;
            } else {
                path = String.valueOf(o);
                e = 2;
            }
            allOk &= e == 0;
            info.add(Json.obj("errno", e, "path", path));
        }
        Map<String, Object> res = ok("info", info, "taskid", 0);
        if (!allOk) res.put("errno", 12);
        return Res.json(res);
    }

    private int move(Account a, String path, String destDir, String newName) throws IOException {
        if (path == null || path.equals("/") || destDir == null || !validName(newName)) return 2;
        File src = file(a, path);
        if (!src.exists()) return -9;
        if (!file(a, destDir).isDirectory()) return -9;
        String target = child(destDir, newName);
        if (target.equals(path)) return 0;
        if (target.startsWith(path + "/")) return 2; // into itself
        if (file(a, target).exists()) return -8;
        Files.move(src.toPath(), file(a, target).toPath());
        rekey(a.meta, a.meta, path, target);
        if (a.meta.containsKey(target)) a.meta.get(target)[2] = System.currentTimeMillis() / 1000;
        dirty();
        return 0;
    }

    private int delete(Account a, String path) throws IOException {
        if (path == null || path.equals("/")) return 2;
        File f = file(a, path);
        if (!f.exists()) return -9;
        Recycled rc = new Recycled();
        long[] m = meta(a, path, f);
        rc.fsId = m[0];
        rc.path = path;
        rc.dir = f.isDirectory();
        rc.size = size(f);
        rc.mtime = m[2];
        rc.deleted = System.currentTimeMillis();
        rekey(a.meta, rc.meta, path, path);
        File target = new File(recycleRoot(a), rc.fsId + "/" + f.getName());
        target.getParentFile().mkdirs();
        Files.move(f.toPath(), target.toPath());
        a.recycle.add(rc);
        dirty();
        return 0;
    }

    static long size(File f) {
        if (!f.isDirectory()) return f.length();
        long t = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) t += size(k);
        return t;
    }

    /** Every path below dir (not dir itself). */
    List<String> walk(Account a, String dirPath) {
        List<String> out = new ArrayList<>();
        File[] kids = file(a, dirPath).listFiles();
        if (kids == null) return out;
        for (File k : kids) {
            String p = child(dirPath, k.getName());
            out.add(p);
            if (k.isDirectory()) out.addAll(walk(a, p));
        }
        return out;
    }

    private Res search(Req r) {
        Account a = me(r);
        if (a == null) return err(-6);
        String key = r.p("key", "").trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return err(2);
        String d = norm(r.p("dir", "/"));
        if (d == null) return err(2);
        List<String> hits = new ArrayList<>();
        List<String> all = "0".equals(r.p("recursion")) ? children(a, d, "name", false, false) : walk(a, d);
        for (String p : all) if (baseName(p).toLowerCase(Locale.ROOT).contains(key)) hits.add(p);
        sortPaths(a, hits, r.p("order", "name"), "1".equals(r.p("desc")));
        int num = Math.max(1, Math.min(1000, r.i("num", 100))), pg = Math.max(1, r.i("page", 1));
        List<Object> out = new ArrayList<>();
        for (String p : page(hits, pg, num)) out.add(entry(a, p));
        return Res.json(ok("list", out, "has_more", pg * num < hits.size() ? 1 : 0));
    }

    private Res quota(Req r) {
        Account a = me(r);
        if (a == null) return err(-6);
        long used = size(root(a));
        return Res.json(ok("total", a.quota, "used", used, "free", Math.max(0, a.quota - used), "expire", false));
    }

    // ---- recycle bin ----

    private void purgeRecycle(Account a) {
        long now = System.currentTimeMillis();
        for (Recycled rc : new ArrayList<>(a.recycle)) {
            if (now - rc.deleted > RECYCLE_DAYS * DAY) {
                deleteTree(new File(recycleRoot(a), "" + rc.fsId));
                a.recycle.remove(rc);
                dirty();
            }
        }
    }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private Res recycleList(Req r) {
        Account a = me(r);
        if (a == null) return err(-6);
        purgeRecycle(a);
        List<Recycled> items = new ArrayList<>(a.recycle);
        items.sort(Comparator.comparingLong((Recycled x) -> x.deleted));
        if (!"0".equals(r.p("desc"))) java.util.Collections.reverse(items);
        List<Object> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Recycled rc : page(items, Math.max(1, r.i("page", 1)), Math.max(1, r.i("num", 100)))) {
            String name = baseName(rc.path);
            out.add(Json.obj("fs_id", rc.fsId, "path", rc.path, "server_filename", name, "size", rc.size,
                    "server_mtime", rc.mtime, "server_ctime", rc.mtime, "isdir", rc.dir ? 1 : 0,
                    "category", category(name, rc.dir), "leftTime", Math.max(0, RECYCLE_DAYS - (now - rc.deleted) / DAY),
                    "delete_time", rc.deleted / 1000));
        }
        return Res.json(ok("list", out, "timestamp", now / 1000));
    }

    private Recycled recycled(Account a, long fsId) {
        for (Recycled rc : a.recycle) if (rc.fsId == fsId) return rc;
        return null;
    }

    private List<Long> fidList(Req r) {
        List<Long> out = new ArrayList<>();
        try {
            for (Object o : Json.list(r.p("fidlist"))) out.add(Long.parseLong(String.valueOf(o)));
        } catch (RuntimeException ignored) {
            // an unreadable list is an empty one
        }
        return out;
    }

    private Res recycleRestore(Req r) throws IOException {
        Account a = me(r);
        if (a == null) return err(-6);
        List<Long> ids = fidList(r);
        if (ids.isEmpty()) return err(2);
        List<Object> done = new ArrayList<>();
        for (long id : ids) {
            Recycled rc = recycled(a, id);
            if (rc == null) return err(-9);
            String parentPath = parent(rc.path);
            mkdirs(a, parentPath);
            String target = child(parentPath, freeName(file(a, parentPath), baseName(rc.path)));
            File stored = new File(recycleRoot(a), rc.fsId + "/" + baseName(rc.path));
            Files.move(stored.toPath(), file(a, target).toPath());
            deleteTree(stored.getParentFile());
            rekey(rc.meta, a.meta, rc.path, target);
            a.recycle.remove(rc);
            dirty();
            done.add(Json.obj("fs_id", id, "path", target));
        }
        return Res.json(ok("extra", Json.obj("list", done)));
    }

    private Res recycleDelete(Req r) {
        Account a = me(r);
        if (a == null) return err(-6);
        List<Long> ids = fidList(r);
        if (ids.isEmpty()) return err(2);
        for (long id : ids) {
            Recycled rc = recycled(a, id);
            if (rc == null) return err(-9);
            deleteTree(new File(recycleRoot(a), "" + rc.fsId));
            a.recycle.remove(rc);
            dirty();
        }
        return Res.json(ok());
    }

    // ---- pcs: direct links, downloads, thumbnails, archives ----

    private static Res pcsError(int status, int code, String msg) {
        return Res.json(status, Json.obj("error_code", code, "error_msg", msg, "request_id", System.nanoTime()));
    }

    private Res pcs(Req r, String p) throws IOException {
        if (p.startsWith("/file/") || p.startsWith("/thumbnail/")) return signedData(r, p);
        Account a = me(r);
        if (a == null) return pcsError(403, 31045, "user not exists");
        String method = r.p("method", "");
        String path = norm(r.p("path"));
        if (p.equals("/rest/2.0/pcs/thumbnail")) {
            if (path == null || !file(a, path).isFile()) return pcsError(404, 31066, "file does not exist");
            return thumbnail(file(a, path), r.p("size", "c140_u90"));
        }
        if (!p.equals("/rest/2.0/pcs/file")) return pcsError(404, 3, "Unsupported openapi method");
        if (method.equals("unzipdownload")) return unzipDownload(r, a, path);
        if (path == null || !file(a, path).isFile()) return pcsError(404, 31066, "file does not exist");
        File f = file(a, path);
        if (method.equals("locatedownload")) {
            long fsId = meta(a, path, f)[0];
            String q = signedQuery(a.uk, fsId) + "&expires=8h&chkbd=0&chkv=2&dp-logid=" + System.nanoTime() + "&r=" + StandIns.randomInt(999999999);
            String sum = md5(a, path, f);
            List<Object> urls = new ArrayList<>();
            String[] hosts = {"https://d.pcs.baidu.com", "http://d1.baidupcs.com", "http://allall01.baidupcs.com"};
            for (int i = 0; i < hosts.length; i++) urls.add(Json.obj("url", hosts[i] + "/file/" + sum + q, "rank", i + 1));
            return Res.json(Json.obj("urls", urls, "host", "d.pcs.baidu.com", "server_time", System.currentTimeMillis() / 1000,
                    "client_ip", "127.0.0.1", "sl", 79, "max_timeout", 15, "min_timeout", 2, "request_id", System.nanoTime()));
        }
        if (method.equals("download")) return Res.file(r, f, "application/octet-stream", f.getName());
        return pcsError(400, 3, "Unsupported openapi method");
    }

    /** A signed link from locatedownload or a thumbs url: valid for 8 hours, no cookie needed. */
    private Res signedData(Req r, String p) {
        String[] fid = r.p("fid", "").split("-");
        long time = r.l("time", 0);
        try {
            long uk = Long.parseLong(fid[0]), fsId = Long.parseLong(fid[2]);
            if (!sign(uk, fsId, time).equals(r.p("sign")) || System.currentTimeMillis() / 1000 - time > 8 * 3600) {
                return pcsError(403, 31326, "user is not authorized, hitcode:119");
            }
            Account a = byUk(uk);
            String path = a == null ? null : pathOf(a, fsId);
            if (path == null || !file(a, path).isFile()) return pcsError(404, 31066, "file does not exist");
            File f = file(a, path);
            if (p.startsWith("/thumbnail/")) return thumbnail(f, r.p("size", "c140_u90"));
            return Res.file(r, f, "application/octet-stream", f.getName());
        } catch (RuntimeException e) {
            return pcsError(403, 31326, "user is not authorized");
        }
    }

    private static Res thumbnail(File f, String size) {
        int w = 140, h = 90;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("c(\\d+)_u(\\d+)").matcher(size);
        if (m.find()) {
            w = Math.min(2000, Integer.parseInt(m.group(1)));
            h = Math.min(2000, Integer.parseInt(m.group(2)));
        }
        byte[] jpg = Pics.thumbnail(f, w, h);
        if (jpg == null) return pcsError(404, 31023, "thumbnail not exist");
        return Res.bytes(200, "image/jpeg", jpg);
    }

    private static ZipFile openZip(File f) throws IOException {
        ZipFile z = new ZipFile(f, StandardCharsets.UTF_8);
        try {
            for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) en.nextElement();
            return z;
        } catch (IllegalArgumentException badNames) {
            z.close();
            return new ZipFile(f, Charset.forName("GBK"));
        }
    }

    /** Entries of a zip as "/a/b.txt" -> entry (null for folders that only show in paths). */
    private static TreeMap<String, ZipEntry> zipTree(ZipFile z) {
        TreeMap<String, ZipEntry> tree = new TreeMap<>();
        for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
            ZipEntry e = en.nextElement();
            String p = norm(e.getName());
            if (p == null || p.equals("/")) continue;
            tree.put(p, e.isDirectory() ? null : e);
            for (String up = parent(p); !up.equals("/"); up = parent(up)) tree.putIfAbsent(up, null);
        }
        return tree;
    }

    private Res unzipList(Req r) {
        Account a = me(r);
        if (a == null) return err(-6);
        String path = norm(r.p("path")), sub = norm(r.p("subpath", "/"));
        if (path == null || sub == null || !file(a, path).isFile()) return err(-9);
        try (ZipFile z = openZip(file(a, path))) {
            TreeMap<String, ZipEntry> tree = zipTree(z);
            if (!sub.equals("/") && (!tree.containsKey(sub) || tree.get(sub) != null)) return err(-9);
            List<Map<String, Object>> dirs = new ArrayList<>(), files = new ArrayList<>();
            for (Map.Entry<String, ZipEntry> e : tree.entrySet()) {
                if (!parent(e.getKey()).equals(sub)) continue;
                ZipEntry ze = e.getValue();
                Map<String, Object> item = Json.obj("file_name", baseName(e.getKey()), "isdir", ze == null ? 1 : 0,
                        "size", ze == null ? 0L : ze.getSize(), "path", e.getKey(),
                        "mtime", ze == null ? 0L : ze.getTime() / 1000);
                (ze == null ? dirs : files).add(item);
            }
            dirs.addAll(files);
            int start = Math.max(0, r.i("start", 0)), limit = Math.max(1, r.i("limit", 100));
            List<Object> out = new ArrayList<>(dirs.subList(Math.min(start, dirs.size()), Math.min(dirs.size(), start + limit)));
            return Res.json(ok("total", dirs.size(), "list", out));
        } catch (IOException e) {
            return err(-10);
        }
    }

    /** Extracts the whole archive (subpath "/") or one entry into /百度云解压, then redirects like the real one. */
    private Res unzipDownload(Req r, Account a, String path) throws IOException {
        String sub = norm(r.p("subpath", "/"));
        if (path == null || sub == null || !file(a, path).isFile()) return pcsError(404, 31066, "file does not exist");
        String done;
        try (ZipFile z = openZip(file(a, path))) {
            TreeMap<String, ZipEntry> tree = zipTree(z);
            if (!sub.equals("/") && !tree.containsKey(sub)) return pcsError(404, 31066, "file does not exist");
            mkdirs(a, UNZIP_DIR);
            String name = sub.equals("/") ? baseName(path).replaceFirst("\\.[^.]*$", "") : baseName(sub);
            done = child(UNZIP_DIR, freeName(file(a, UNZIP_DIR), name));
            if (tree.get(sub) != null) {
                extract(z, tree.get(sub), a, done);
            } else {
                mkdirs(a, done);
                String prefix = sub.equals("/") ? "/" : sub + "/";
                for (Map.Entry<String, ZipEntry> e : tree.entrySet()) {
                    if (!e.getKey().startsWith(prefix)) continue;
                    String target = done + e.getKey().substring(prefix.length() - 1);
                    if (e.getValue() == null) mkdirs(a, target);
                    else extract(z, e.getValue(), a, target);
                }
            }
        }
        return Res.redirect("http://pan.baidu.com/disk/home#list/path=" + StandIns.enc(done), done);
    }

    private void extract(ZipFile z, ZipEntry e, Account a, String target) throws IOException {
        mkdirs(a, parent(target));
        try (InputStream in = z.getInputStream(e)) {
            Files.copy(in, file(a, target).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        created(a, target);
    }

    // ---- offline tasks (cloud_dl) ----

    private Res cloudDl(Req r) {
        Account a = me(r);
        if (a == null) return pcsError(403, 31045, "user not exists");
        String method = r.p("method", "");
        switch (method) {
            case "query_sinfo": {
                String path = norm(r.p("source_path"));
                Torrent t = path == null ? null : readTorrent(file(a, path));
                if (t == null) return pcsError(400, 36018, "torrent file parse failed");
                List<Object> files = new ArrayList<>();
                for (Object[] f : t.files) files.add(Json.obj("file_name", f[0], "size", f[1]));
                return Res.json(Json.obj("request_id", System.nanoTime(), "torrent_info",
                        Json.obj("file_count", t.files.size(), "file_info", files, "sha1", t.infoHash, "ttl", 0)));
            }
            case "add_task": return addTask(r, a);
            case "list_task": {
                List<Object> out = new ArrayList<>();
                for (int i = a.tasks.size() - 1; i >= 0; i--) out.add(taskJson(a.tasks.get(i)));
                return Res.json(Json.obj("task_info", out, "total", out.size(), "request_id", System.nanoTime()));
            }
            case "cancel_task":
            case "delete_task": {
                Task t = task(a, r.p("task_id", ""));
                if (t == null) return pcsError(400, 36016, "task not exist");
                if (method.equals("cancel_task")) {
                    if (!t.status.equals("1")) return pcsError(400, 36017, "task finished");
                    t.status = "8";
                } else {
                    a.tasks.remove(t);
                }
                dirty();
                return Res.json(Json.obj("request_id", System.nanoTime()));
            }
            default:
                return pcsError(400, 3, "Unsupported openapi method");
        }
    }

    private static Task task(Account a, String id) {
        for (Task t : a.tasks) if (("" + t.id).equals(id.trim())) return t;
        return null;
    }

    private static Map<String, Object> taskJson(Task t) {
        // finished_size is the full size only once status is "0" and "0" at every other status, so
        // no partial progress is ever shown, unlike the real service during a running download.
        return Json.obj("task_id", "" + t.id, "task_name", t.name, "status", t.status, "save_path", t.savePath,
                "source_url", t.source, "create_time", "" + t.ctime / 1000, "od_type", "" + t.type,
                "file_size", "" + t.size, "finished_size", t.status.equals("0") ? "" + t.size : "0");
    }

    static Torrent readTorrent(File f) {
        try {
            if (!f.isFile() || f.length() > (4 << 20)) return null;
            return Torrent.read(Files.readAllBytes(f.toPath()));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private Res addTask(Req r, Account a) {
        String save = norm(r.p("save_path", "/"));
        if (save == null) return pcsError(400, 36001, "param error");
        Task t = new Task();
        t.type = r.i("type", 0);
        t.savePath = save;
        t.ctime = System.currentTimeMillis();
        if (t.type == 2) {
            String src = norm(r.p("source_path"));
            Torrent tor = src == null ? null : readTorrent(file(a, src));
            if (tor == null) return pcsError(400, 36018, "torrent file parse failed");
            String sha1 = r.p("file_sha1", "");
            if (!sha1.isEmpty() && !sha1.equalsIgnoreCase(tor.infoHash)) return pcsError(400, 36018, "torrent sha1 mismatch");
            t.source = src;
            t.name = tor.name;
            t.size = tor.totalSize();
            t.selected = r.p("selected_idx", "");
        } else {
            String url = r.p("source_url", "").trim();
            String scheme = url.contains(":") ? url.substring(0, url.indexOf(':')).toLowerCase(Locale.ROOT) : "";
            if (!List.of("http", "https", "ftp", "ed2k", "magnet").contains(scheme) || url.length() < scheme.length() + 4) {
                return pcsError(400, 36027, "url format error");
            }
            t.source = url;
            String last = url.replaceAll("[?#].*$", "");
            t.name = scheme.equals("magnet") ? "magnet" : StandIns.dec(last.substring(last.lastIndexOf('/') + 1));
            if (t.name.isEmpty()) t.name = "index.html";
        }
        t.id = nextId();
        a.tasks.add(t);
        dirty();
        long uk = a.uk;
        Thread worker = new Thread(() -> runTask(uk, t), "standin-cloud_dl");
        worker.setDaemon(true);
        worker.start();
        return Res.json(Json.obj("task_id", t.id, "rapid_download", 0, "request_id", System.nanoTime()));
    }

    /**
     * The offline downloader. There is no outside network here: a torrent (or magnet) finishes when its content is
     * found anywhere in the drive and hashes to every piece; a URL finishes when one of the stand-ins serves it.
     * Everything else ends as 3 (resource not found).
     */
    private void runTask(long uk, Task t) {
        try {
            // Every task waits a fixed four seconds and then finishes or fails in one step,
            // instead of taking as long as a real transfer would.
            Thread.sleep(4000);
        } catch (InterruptedException ignored) {
            return;
        }
        File fetched = null;
        String fetchedName = t.name;
        boolean isUrl = t.type != 2 && !t.source.startsWith("magnet:");
        if (isUrl && t.source.startsWith("http")) {
            try {
                URI u = new URI(t.source);
                String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
                if (serves(host) || OwnServer.serves(host) || SearchSites.serves(host)) {
                    String addr = System.getProperty("standin.address");
                    String q = u.getRawQuery() == null ? "" : "?" + u.getRawQuery();
                    // An http or https source is fetched as plain http from the address in the
                    // standin.address system property, with the source's host as the first path
                    // segment, rather than from that host itself.
                    HttpURLConnection c = (HttpURLConnection) new URL("http://" + addr + "/" + host
                            + (u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath()) + q).openConnection();
                    if (c.getResponseCode() == 200 || c.getResponseCode() == 206) {
                        fetched = File.createTempFile("standin", ".dl");
                        try (InputStream in = c.getInputStream()) {
                            Files.copy(in, fetched.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        String cd = c.getHeaderField("Content-Disposition");
                        if (cd != null && cd.contains("filename=\"")) {
                            fetchedName = StandIns.dec(cd.replaceAll(".*filename=\"([^\"]*)\".*", "$1"));
                        }
                    }
                    c.disconnect();
                }
            } catch (Exception ignored) {
                fetched = null;
            }
        }
        synchronized (this) {
            Account a = byUk(uk);
            if (a == null || !a.tasks.contains(t) || !t.status.equals("1")) return;
            try {
                if (isUrl) {
                    if (fetched == null) {
                        t.status = "3";
                    } else {
                        mkdirs(a, t.savePath);
                        String target = child(t.savePath, freeName(file(a, t.savePath), validName(fetchedName) ? fetchedName : "index.html"));
                        Files.move(fetched.toPath(), file(a, target).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        created(a, target);
                        t.size = file(a, target).length();
                        t.status = "0";
                    }
                } else {
                    t.status = completeTorrent(a, t) ? "0" : "3";
                }
            } catch (IOException e) {
                t.status = "2";
            }
            dirty();
            save();
        }
    }

    private boolean completeTorrent(Account a, Task t) throws IOException {
        Torrent tor = null;
        if (t.type == 2) {
            tor = readTorrent(file(a, t.source));
        } else {
            String hash = t.source.replaceAll("(?i).*xt=urn:btih:([0-9a-f]{40}).*", "$1").toLowerCase(Locale.ROOT);
            for (Account o : st.accounts.values()) {
                for (String p : walk(o, "/")) {
                    if (!p.endsWith(".torrent")) continue;
                    Torrent cand = readTorrent(file(o, p));
                    if (cand != null && cand.infoHash.equals(hash)) tor = cand;
                }
            }
            if (tor != null) {
                t.name = tor.name;
                t.size = tor.totalSize();
            }
        }
        if (tor == null) return false;
        List<File> content = new ArrayList<>();
        for (Object[] f : tor.files) {
            File found = findContent(baseName("/" + f[0]), (Long) f[1]);
            if (found == null) return false;
            content.add(found);
        }
        if (!tor.verify(content)) return false;
        List<Integer> chosen = new ArrayList<>();
        for (String s : t.selected.split(",")) {
            try {
                chosen.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException ignored) {
                // an empty selection takes every file
            }
        }
        String base = tor.multi ? child(t.savePath, freeName(file(a, t.savePath), tor.name)) : t.savePath;
        for (int i = 0; i < tor.files.size(); i++) {
            if (!chosen.isEmpty() && !chosen.contains(i + 1)) continue;
            String target = tor.multi ? base + "/" + tor.files.get(i)[0] : child(base, freeName(file(a, base), tor.name));
            if (norm(target) == null) continue;
            mkdirs(a, parent(target));
            Files.copy(content.get(i).toPath(), file(a, target).toPath(), StandardCopyOption.REPLACE_EXISTING);
            created(a, target);
        }
        return true;
    }

    /** Content with this length anywhere in the drive, preferring the same name. */
    private File findContent(String name, long length) {
        File any = null;
        for (Account o : st.accounts.values()) {
            for (String p : walk(o, "/")) {
                File f = file(o, p);
                if (!f.isFile() || f.length() != length) continue;
                if (baseName(p).equals(name)) return f;
                if (any == null) any = f;
            }
        }
        return any;
    }

    // ---- the accounts, files and links present on first start ----

    static final class Seed {
        static void plant(Drive d) throws IOException {
            long demo = d.createAccount("demo", "demo123");
            long alice = d.createAccount("alice", "alice123");
            long village = d.createAccount("village", "village123");
            Account a = d.byUk(demo), b = d.byUk(alice), v = d.byUk(village);
            a.intro = "演示帐号";
            b.intro = "分享学习资料和风景照片";
            v.intro = "山寨云官方帐号";

            byte[] intro = "Android 开发入门笔记\n1. 环境搭建\n2. 第一个应用\n".getBytes(StandardCharsets.UTF_8);
            d.put(b, "/公开资料/Android开发入门.txt", intro);
            d.put(b, "/公开资料/sample-a.txt", "sample file A for the torrent\n".repeat(300).getBytes(StandardCharsets.UTF_8));
            d.put(b, "/公开资料/sample-b.txt", "sample file B for the torrent\n".repeat(200).getBytes(StandardCharsets.UTF_8));
            d.put(b, "/风景/山谷日落.png", Pics.scene(640, 400, 7));
            d.put(b, "/私密/旅行计划.md", "# 旅行计划\n- 周五出发\n".getBytes(StandardCharsets.UTF_8));

            d.mkdirs(a, "/我的资源");
            d.mkdirs(a, "/电影");
            d.put(a, "/我的资源/readme.txt", "这是演示帐号的说明文件。\n".getBytes(StandardCharsets.UTF_8));
            d.put(a, "/photos/sunset.png", Pics.scene(800, 500, 3));
            d.put(a, "/photos/lake.png", Pics.scene(600, 600, 11));
            d.put(a, "/notes.md", "# 笔记\n山寨云测试\n".getBytes(StandardCharsets.UTF_8));
            d.put(a, "/archive.zip", zip(Map.of("docs/a.txt", "first document\n", "docs/b.txt", "second document\n",
                    "readme.txt", "archive readme\n")));
            List<File> content = List.of(d.file(b, "/公开资料/sample-a.txt"), d.file(b, "/公开资料/sample-b.txt"));
            d.put(a, "/samples.torrent", Torrent.make("samples", content, 4096));

            d.put(v, "/Village升级/Village_6.2.1.apk", zip(Map.of("release.txt", "Village 6.2.1\n")));

            Social s = d.social;
            s.share(b, List.of(d.meta(b, "/公开资料", d.file(b, "/公开资料"))[0]), null, 0);
            s.share(b, List.of(d.meta(b, "/风景/山谷日落.png", d.file(b, "/风景/山谷日落.png"))[0]), null, 0);
            s.share(b, List.of(d.meta(b, "/私密/旅行计划.md", d.file(b, "/私密/旅行计划.md"))[0]), "abcd", 7);
            s.share(v, List.of(d.meta(v, "/Village升级/Village_6.2.1.apk", d.file(v, "/Village升级/Village_6.2.1.apk"))[0]), null, 0);
            a.follows.put(alice, System.currentTimeMillis() / 1000);
            a.friends.put(alice, "");
            b.friends.put(demo, "");
            Msg m = new Msg();
            m.id = d.nextId();
            m.from = alice;
            m.to = demo;
            m.ctime = System.currentTimeMillis();
            m.fsIds.add(d.meta(b, "/公开资料/Android开发入门.txt", d.file(b, "/公开资料/Android开发入门.txt"))[0]);
            d.st.messages.add(m);
            Group g = s.group(v, "山寨云交流群");
            g.code = "villagegroup"; // invite: https://pan.baidu.com/mbox/homepage?short=villagegroup
            g.members.add(alice);
            Msg gm = new Msg();
            gm.id = d.nextId();
            gm.from = alice;
            gm.gid = g.gid;
            gm.ctime = System.currentTimeMillis();
            gm.fsIds.add(d.meta(b, "/风景/山谷日落.png", d.file(b, "/风景/山谷日落.png"))[0]);
            d.st.messages.add(gm);
            d.dirty();
        }

        static byte[] zip(Map<String, String> entries) throws IOException {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
                for (String name : new TreeMap<>(entries).keySet()) {
                    z.putNextEntry(new ZipEntry(name));
                    z.write(entries.get(name).getBytes(StandardCharsets.UTF_8));
                    z.closeEntry();
                }
            }
            return bytes.toByteArray();
        }
    }
}
