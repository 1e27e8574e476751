// Stand-in for the app's own server (203.0.113.10 and 203.0.113.1): update check, remote config, donations, pages, geek list, /go links.
package standin;

import standin.Drive.Account;
import standin.Drive.Share;
import standin.StandIns.Req;
import standin.StandIns.Res;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Its data are JSON files in own/ (config, releases, appinfo, events, donate) plus html/, files/ and donate_img/,
 * read on every request, so editing them changes the answers. Release files and /go links come from the drive's shares.
 */
final class OwnServer {
    private final File dir;
    private final Drive drive;

    static boolean serves(String host) {
        return host.equals("203.0.113.10") || host.equals("203.0.113.1");
    }

    OwnServer(File dir, Drive drive) {
        this.dir = dir;
        this.drive = drive;
        try {
            seed();
        } catch (IOException e) {
            throw new IllegalStateException("own server seed failed", e);
        }
    }

    private void seed() throws IOException {
        new File(dir, "html").mkdirs();
        new File(dir, "files").mkdirs();
        new File(dir, "donate_img").mkdirs();
        String base = "http://203.0.113.10";
        writeIfMissing("config.json", Json.write(Json.obj("admin_password", "village-admin",
                "intro", base + "/html/szy.html", "remote_config", Json.obj("a", 0, "b", 0, "c", 0, "d", 24, "e", 0, "f", 0,
                        "g", 0, "h", 0, "i", 0, "j", 1, "k", 0, "l", 0, "m", 0, "n", 0, "o", 0, "p", 1))));
        writeIfMissing("releases.json", Json.write(List.of(Json.obj("app_name", "szy", "version_code", 61,
                "version_name", "6.2.1", "describe", "1.修复已知问题\n2.优化下载速度", "force", 0, "url", "",
                "owner", "village", "file", "/Village升级/Village_6.2.1.apk"))));
        writeIfMissing("appinfo.json", Json.write(Json.obj("name", "网盘搜索助手", "description", "一键搜索公开分享的资源",
                "package_name", "com.example.searchhelper", "url", base + "/files/search-helper.apk",
                "file_name", "search-helper.apk", "avatar", base + "/files/search-helper.png", "delay", 3000,
                "downloadable", 1, "pinned", 0, "auto_install", 0, "hidden", 0, "search_title", "搜索助手",
                "search_url", base + "/files/search-helper.apk", "search_desc", "安装搜索助手后可搜索更多资源",
                "target_package_name", "com.example.searchhelper")));
        writeIfMissing("events.json", Json.write(Json.obj("id", 1, "title", "分享有礼", "content", "复制分享链接即可转存",
                "url", base + "/html/szy.html")));
        writeIfMissing("donate.json", Json.write(Json.obj("qq", base + "/donate_img/qq.png", "wechat", base + "/donate_img/wechat.png", "theme", "",
                "version", 1, "images", List.of(Json.obj("id", 1, "name", "支付宝", "enable", 1),
                        Json.obj("id", 2, "name", "微信", "enable", 1), Json.obj("id", 3, "name", "QQ钱包", "enable", 0)))));
        writeIfMissing("html/szy.html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>山寨云</title></head>"
                + "<body><h1>山寨云</h1><p>百度网盘第三方客户端：直链下载、转存分享、离线下载。</p></body></html>");
        File apk = new File(dir, "files/search-helper.apk");
        if (!apk.exists()) Files.write(apk.toPath(), Drive.Seed.zip(Map.of("readme.txt", "search helper\n")));
        File icon = new File(dir, "files/search-helper.png");
        if (!icon.exists()) Files.write(icon.toPath(), Pics.avatar("search-helper"));
        for (String qr : new String[]{"qq", "wechat"}) { // the QR codes the donate screen shows and saves
            File img = new File(dir, "donate_img/" + qr + ".png");
            if (!img.exists()) Files.write(img.toPath(), Pics.avatar(qr));
        }
        for (int id = 1; id <= 3; id++) {
            File img = new File(dir, "donate_img/" + id + ".png");
            if (!img.exists()) Files.write(img.toPath(), Pics.scene(300, 300, 100 + id));
        }
    }

    private void writeIfMissing(String name, String text) throws IOException {
        File f = new File(dir, name);
        if (!f.exists()) Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private Object read(String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> map(String name) throws IOException {
        return (Map<String, Object>) read(name);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }

    private static long num(Object o, long def) {
        try {
            return Long.parseLong(String.valueOf(o));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static Res fail(int code, String msg) {
        return Res.json(Json.obj("errCode", code, "errMsg", msg));
    }

    synchronized Res handle(Req r) throws IOException {
        String p = r.decodedPath();
        if (p.startsWith("/go/")) return go(p.substring(4));
        if (p.startsWith("/html/")) return page(p.substring(6));
        if (p.startsWith("/files/") || p.startsWith("/donate_img/")) {
            File f = new File(dir, p.substring(1));
            String name = f.getName();
            if (Drive.norm(p) == null || !f.isFile()) return Res.text(404, "Not Found");
            return Res.file(r, f, name.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive", name);
        }
        switch (p) {
            case "/version/check.php": return check(r);
            case "/version/appinfo.php": return Res.json(Json.obj("errCode", 0, "data", map("appinfo.json")));
            case "/version/eventinfo.php": return Res.json(Json.obj("errCode", 0, "data", map("events.json")));
            case "/version/donateinfo.php": return donateInfo();
            case "/version/donate_img_list.php": return donateList(r);
            case "/version/donate_img_set.php": return donateSet(r);
            case "/dynamic/manager/list.php": return geeks(r);
            default: return Res.text(404, "Not Found");
        }
    }

    private boolean admin(Req r) throws IOException {
        return String.valueOf(map("config.json").get("admin_password")).equals(r.p("pwd", ""));
    }

    /** The newest release of the app; a release kept in the drive is offered as its public share. */
    private Res check(Req r) throws IOException {
        String app = r.p("app_name", "");
        Map<String, Object> best = null;
        for (Map<String, Object> rel : maps(read("releases.json"))) {
            if (!app.equals(rel.get("app_name"))) continue;
            if (best == null || num(rel.get("version_code"), 0) > num(best.get("version_code"), 0)) best = rel;
        }
        if (best == null) return fail(1, "未知应用");
        Map<String, Object> config = map("config.json");
        Map<String, Object> extra = Json.obj("intro", config.get("intro"));
        if (config.get("remote_config") instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> rc = (Map<String, Object>) config.get("remote_config");
            extra.putAll(rc);
        }
        String owner = (String) best.get("owner"), file = (String) best.get("file");
        if (owner != null && file != null) {
            synchronized (drive) {
                Account a = drive.byName(owner);
                String path = Drive.norm(file);
                Share s = a == null || path == null || !drive.file(a, path).isFile() ? null : releaseShare(a, path);
                if (s != null) {
                    extra.put("link", Social.link(s));
                    extra.put("uk", "" + s.uk);
                    extra.put("shareid", "" + s.id);
                    extra.put("from", path);
                }
                drive.save();
            }
        }
        return Res.json(Json.obj("errCode", 0, "version_code", num(best.get("version_code"), 0),
                "version_name", best.get("version_name"), "url", best.getOrDefault("url", ""),
                "describe", best.getOrDefault("describe", ""), "force", num(best.get("force"), 0),
                "extra", Json.write(extra)));
    }

    /** The owner's public share holding the file (or the folder it is in); made when there is none. */
    private Share releaseShare(Account a, String path) {
        for (Share s : drive.social.publicShares()) {
            if (s.uk != a.uk) continue;
            for (String it : drive.social.items(s)) if (path.equals(it) || path.startsWith(it + "/")) return s;
        }
        return drive.social.share(a, List.of(drive.meta(a, path, drive.file(a, path))[0]), null, 0);
    }

    private String imageUrl(Object id) {
        return "http://203.0.113.10/donate_img/" + id + ".png";
    }

    private Res donateInfo() throws IOException {
        Map<String, Object> d = map("donate.json");
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> img : maps(d.get("images"))) {
            if (num(img.get("enable"), 0) == 1) data.add(Json.obj("url", imageUrl(img.get("id"))));
        }
        return Res.json(Json.obj("errCode", 0, "qq", d.get("qq"), "wechat", d.get("wechat"), "theme", d.get("theme"),
                "version", d.get("version"), "data", data));
    }

    private Res donateList(Req r) throws IOException {
        if (!admin(r)) return fail(1, "密码错误");
        List<Map<String, Object>> images = maps(map("donate.json").get("images"));
        int page = Math.max(1, r.i("page", 1));
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> img : Drive.page(images, page, 20)) {
            data.add(Json.obj("id", num(img.get("id"), 0), "url", imageUrl(img.get("id")), "name", img.get("name"),
                    "enable", num(img.get("enable"), 0)));
        }
        return Res.json(Json.obj("errCode", 0, "errMsg", "", "data", data));
    }

    private Res donateSet(Req r) throws IOException {
        if (!admin(r)) return fail(1, "密码错误");
        Map<String, Object> d = map("donate.json");
        for (Map<String, Object> img : maps(d.get("images"))) {
            if (num(img.get("id"), -1) == r.l("id", -2)) {
                img.put("name", r.p("name", String.valueOf(img.get("name"))));
                img.put("enable", "1".equals(r.p("enable")) ? 1 : 0);
                d.put("version", num(d.get("version"), 0) + 1);
                Files.write(new File(dir, "donate.json").toPath(), Json.write(d).getBytes(StandardCharsets.UTF_8));
                return Res.json(Json.obj("errCode", 0, "errMsg", ""));
            }
        }
        return fail(2, "图片不存在");
    }

    /** Sharers of the drive's public shares, most followed first. */
    private Res geeks(Req r) throws IOException {
        if (!admin(r)) return fail(1, "密码错误");
        List<Object[]> rows = new ArrayList<>();
        synchronized (drive) {
            List<Long> seen = new ArrayList<>();
            for (Share s : drive.social.publicShares()) {
                if (seen.contains(s.uk)) continue;
                seen.add(s.uk);
                Account a = drive.byUk(s.uk);
                long fans = 0;
                for (Account x : drive.st.accounts.values()) if (x.follows.containsKey(a.uk)) fans++;
                rows.add(new Object[]{a, fans});
            }
        }
        rows.sort(Comparator.comparingLong((Object[] x) -> -(Long) x[1]).thenComparing(x -> ((Account) x[0]).name));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<Object> data = new ArrayList<>();
        int page = Math.max(1, r.i("page", 1));
        int index = (page - 1) * 20;
        for (Object[] row : Drive.page(rows, page, 20)) {
            Account a = (Account) row[0];
            data.add(Json.obj("id", ++index, "date", day.format(new Date(a.ctime * 1000)), "username", a.name,
                    "uk", "" + a.uk, "avatar", drive.avatarUrl(a), "intro", a.intro, "follow", row[1]));
        }
        return Res.json(Json.obj("errCode", 0, "errMsg", "", "data", data));
    }

    /** The landing page of a share id: it sends the browser on to the share link. */
    private Res go(String id) {
        Share s;
        synchronized (drive) {
            s = drive.st.shares.get(num(id, -1));
            if (s != null && (s.pwd != null || drive.social.state(s) != 0)) s = null;
        }
        if (s == null) return Res.bytes(404, "text/html; charset=utf-8", "<html><body>资源不存在或已失效</body></html>".getBytes(StandardCharsets.UTF_8));
        String link = Social.link(s);
        return Res.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"0;url=" + link
                + "\"/><title>正在跳转</title></head><body><a href=\"" + link + "\">" + link + "</a></body></html>");
    }

    private Res page(String name) throws IOException {
        if (name.equals("changelog.html")) {
            StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>更新日志</title></head><body>");
            List<Map<String, Object>> rels = maps(read("releases.json"));
            rels.sort(Comparator.comparingLong((Map<String, Object> x) -> -num(x.get("version_code"), 0)));
            for (Map<String, Object> rel : rels) {
                sb.append("<h3>").append(StandIns.html(String.valueOf(rel.get("version_name")))).append("</h3><p>")
                        .append(StandIns.html(String.valueOf(rel.get("describe"))).replace("\n", "<br/>")).append("</p>");
            }
            return Res.html(sb.append("</body></html>").toString());
        }
        if (name.startsWith("donate")) {
            Map<String, Object> d = map("donate.json");
            StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>捐赠</title></head><body>"
                    + "<p>QQ：<img src=\"" + StandIns.html(String.valueOf(d.get("qq"))) + "\"/> 微信：<img src=\"" + StandIns.html(String.valueOf(d.get("wechat"))) + "\"/></p>");
            for (Map<String, Object> img : maps(d.get("images"))) {
                if (num(img.get("enable"), 0) == 1) {
                    sb.append("<p>").append(StandIns.html(String.valueOf(img.get("name")))).append("<br/><img src=\"")
                            .append(imageUrl(img.get("id"))).append("\"/></p>");
                }
            }
            return Res.html(sb.append("</body></html>").toString());
        }
        File f = new File(dir, "html/" + name);
        if (Drive.norm("/" + name) == null || !f.isFile()) return Res.text(404, "Not Found");
        return Res.bytes(200, "text/html; charset=utf-8", Files.readAllBytes(f.toPath()));
    }
}
