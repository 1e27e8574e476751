// Stand-in for the share-search sites search/sources parse (panduoduo, wangpan007, panc, tuoniao, wodepan, quzhuanpan, jiumodiary).
package standin;

import standin.Drive.Share;
import standin.StandIns.Req;
import standin.StandIns.Res;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each site answers a query, page by page, from the drive's public shares, in the page or JSON form its parser reads. */
final class SearchSites {
    static final Set<String> HOSTS = Set.of("www.panduoduo.net", "wangpan007.com", "www.panc.cc", "www.tuoniao.me",
            "www.wodepan.com", "www.quzhuanpan.com", "www.jiumodiary.com");
    private static final int PAGE = 10;

    static boolean serves(String host) {
        return HOSTS.contains(host);
    }

    /** The kinds of the app's search-type list, in its order (全部, 文件夹, 视频, 图片, 音乐, 种子, 压缩包, 文档, APK, EXE, IOS). */
    private enum Kind { ALL, DIR, VIDEO, IMAGE, MUSIC, TORRENT, ZIP, DOC, APK, EXE, IOS }

    /** One indexed share. */
    private static final class Hit {
        String title, uname, code, ext, date;
        long shareId, uk, size, ctime;
        int category, views;
        boolean dir;

        String link() {
            return "https://pan.baidu.com/s/" + code;
        }

        boolean is(Kind k) {
            switch (k) {
                case DIR: return dir;
                case VIDEO: return !dir && category == 1;
                case IMAGE: return !dir && category == 3;
                case MUSIC: return !dir && category == 2;
                case TORRENT: return !dir && category == 7;
                case ZIP: return !dir && List.of("zip", "rar", "7z", "tar", "gz").contains(ext);
                case DOC: return !dir && category == 4;
                case APK: return !dir && ext.equals("apk");
                case EXE: return !dir && (ext.equals("exe") || ext.equals("msi"));
                case IOS: return !dir && ext.equals("ipa");
                default: return true;
            }
        }
    }

    private final Drive drive;
    private final Map<String, String> hubs = new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> e) {
            return size() > 200;
        }
    };

    SearchSites(Drive drive) {
        this.drive = drive;
    }

    /** Public shares whose title holds every word of the query, newest first. */
    private List<Hit> find(String query, Kind kind) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Hit> out = new ArrayList<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        synchronized (drive) {
            for (Share s : drive.social.publicShares()) {
                Hit h = new Hit();
                h.title = drive.social.title(s);
                boolean all = !query.trim().isEmpty();
                for (String w : words) all &= h.title.toLowerCase(Locale.ROOT).contains(w);
                if (!all) continue;
                h.shareId = s.id;
                h.uk = s.uk;
                h.uname = drive.byUk(s.uk).name;
                h.code = s.code;
                h.ctime = s.ctime;
                h.date = day.format(new Date(s.ctime * 1000));
                h.views = s.views;
                h.dir = drive.social.isFolder(s);
                h.category = drive.social.category(s);
                h.size = drive.social.size(s);
                h.ext = h.title.contains(".") ? h.title.substring(h.title.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
                if (h.is(kind)) out.add(h);
            }
        }
        return out;
    }

    private static <T> List<T> page(List<T> all, int page) {
        return Drive.page(all, page, PAGE);
    }

    private static String size(long b) {
        if (b < 1024) return b + " B";
        if (b < 1 << 20) return String.format("%.1f KB", b / 1024.0);
        if (b < 1 << 30) return String.format("%.1f MB", b / 1048576.0);
        return String.format("%.1f GB", b / 1073741824.0);
    }

    private static String esc(String s) {
        return StandIns.html(s);
    }

    /** The title with each query word wrapped in the site's highlight tags. */
    private static String mark(String title, String query, String open, String close) {
        String out = esc(title);
        for (String w : query.trim().split("\\s+")) {
            if (w.isEmpty()) continue;
            out = Pattern.compile(Pattern.quote(esc(w)), Pattern.CASE_INSENSITIVE).matcher(out)
                    .replaceAll(m -> Matcher.quoteReplacement(open + m.group() + close));
        }
        return out;
    }

    Res handle(Req r) {
        String p = r.decodedPath();
        switch (r.host) {
            case "www.panduoduo.net": return panduoduo(r);
            case "wangpan007.com": return wangpan(r, p);
            case "www.panc.cc": return p.startsWith("/panc/api") ? panc(r) : Res.text(404, "Not Found");
            case "www.tuoniao.me": return p.startsWith("/Web/search") ? tuoniao(r) : Res.text(404, "Not Found");
            case "www.wodepan.com": return wodepan(p);
            case "www.quzhuanpan.com": return p.equals("/source/search.action") ? quzhuanpan(r) : Res.text(404, "Not Found");
            default: return jiumo(r, p);
        }
    }

    // panduoduo: /s/comb/n-<q>&s-feedtime1&ty-bd[&f-xx][/page]; hits link to the own server's /go/<id>
    private static final Pattern PDD = Pattern.compile("^/s/comb/n-([^&/]*)((?:&[^&/]*)*)(?:/(\\d+))?/?$");

    private Res panduoduo(Req r) {
        Matcher m = PDD.matcher(r.path);
        if (!m.matches()) return Res.text(404, "Not Found");
        String q = StandIns.dec(m.group(1));
        Kind kind = Kind.ALL;
        for (String f : m.group(2).split("&")) {
            int i = List.of("f-f4", "f-f6", "f-f3", "f-f5", "f-f13", "f-f1", "f-f12", "f-exe", "f-ios").indexOf(f);
            if (i >= 0) kind = Kind.values()[i + 2];
        }
        List<Hit> hits = find(q, kind);
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(q)
                + "_盘多多网盘搜索</title></head><body><div class=\"search-info\">盘多多为您找到<span class=\"num\">"
                + hits.size() + "</span>条相关结果</div>\n");
        for (Hit h : page(hits, m.group(3) == null ? 1 : Integer.parseInt(m.group(3)))) {
            String typeName = h.category == 1 ? "视频" : h.category == 3 ? "图片" : h.category == 2 ? "音乐"
                    : h.category == 5 ? "软件" : h.category == 4 ? "文档" : h.category == 7 ? "种子" : "其它";
            sb.append("<div class=\"row\"><h3><a target=\"_blank\" title=\"").append(esc(h.title)).append("\" href=\"/r/")
                    .append(h.shareId).append("\">").append(esc(h.title)).append("</a> </h3><p><span class=\"user\">")
                    .append(esc(h.uname)).append("<i class=\"icon-share\"/>分享</span> <span class=\"small\">")
                    .append(h.dir ? "目录" : "类型:").append("<a href=\"/c/").append(h.category).append("\">")
                    .append(h.dir ? "文件夹" : typeName).append("</a> ;").append(h.views).append("次访问 ;")
                    .append(h.date).append("发布</span></p></div>\n");
        }
        return Res.html(sb.append("</body></html>").toString());
    }

    /** The link of a public share id, or null. */
    private String publicLink(String id) {
        synchronized (drive) {
            try {
                Share s = drive.st.shares.get(Long.parseLong(id));
                if (s != null && s.pwd == null && drive.social.state(s) == 0) return Social.link(s);
            } catch (NumberFormatException ignored) {
                // not a share id
            }
        }
        return null;
    }

    // wangpan007: /<category>/o1baidukw<q>pg<page>; /redirect/file?id=<id> gives "var url = '...'"
    private static final Pattern WP = Pattern.compile("^/(share|video|music|bt|zip|doc|apk)/o1baidukw(.*)pg(\\d+)$");

    private Res wangpan(Req r, String p) {
        if (p.equals("/redirect/file")) {
            String link = publicLink(r.p("id", ""));
            if (link == null) return Res.text(404, "Not Found");
            return Res.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>跳转中</title></head><body>"
                    + "<script type=\"text/javascript\">\nvar url = '" + link + "';\nwindow.location.href = url;\n</script></body></html>");
        }
        Matcher m = WP.matcher(r.path);
        if (!m.matches()) return Res.text(404, "Not Found");
        Kind kind = Map.of("share", Kind.ALL, "video", Kind.VIDEO, "music", Kind.MUSIC, "bt", Kind.TORRENT,
                "zip", Kind.ZIP, "doc", Kind.DOC, "apk", Kind.APK).get(m.group(1));
        String q = StandIns.dec(m.group(2));
        List<Hit> hits = find(q, kind);
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(q)
                + " - 网盘007</title></head><body><div class=\"total\">共有 <span>" + hits.size() + "</span> 条记录</div>\n");
        for (Hit h : page(hits, Integer.parseInt(m.group(3)))) {
            String kindName = h.dir ? "文件夹" : h.category == 4 ? "文档" : h.category == 1 ? "视频" : h.category == 2 ? "音乐"
                    : h.ext.equals("apk") ? "安卓" : h.is(Kind.ZIP) ? "压缩包" : h.category == 7 ? "种子" : h.category == 3 ? "图片" : "其他";
            sb.append("<div class=\"result\"><h2><a target=\"_blank\" href=\"/share/file/").append(h.shareId)
                    .append("\" title=\"").append(esc(h.title)).append("\" >")
                    .append(mark(h.title, q, "<font color=\"red\" >", "</font>")).append("</a></h2>\n<div class=\"detail\">\n")
                    .append("<div class=\"info\">\n<p class=\"snippet\">").append(esc(h.uname)).append("分享的").append(kindName)
                    .append("</p>\n<span>").append(kindName).append("</span> <br>").append(h.ext.toUpperCase(Locale.ROOT))
                    .append("\n</div>\n</div>\n<div class=\"meta\"><span>分享者:").append(esc(h.uname)).append(" 时间:")
                    .append(h.date).append(" 大小:").append(size(h.size)).append("</span>\n</div></div>\n");
        }
        return Res.html(sb.append("</body></html>").toString());
    }

    // panc: /panc/api/?s=<q>&f=<category>&t=td&p=<page from 0>
    private Res panc(Req r) {
        String q = r.p("s", "");
        int f = r.i("f", 0);
        List<Object> list = new ArrayList<>();
        List<Hit> hits = find(q, Kind.ALL);
        hits.removeIf(h -> f != 0 && h.category != f);
        for (Hit h : page(hits, r.i("p", 0) + 1)) {
            list.add(Json.obj("title", mark(h.title, q, "<span class=\"aw-text-color-red\">", "</span>"), "hot", h.views,
                    "date", h.date, "size", h.dir ? "" : size(h.size), "uk", "" + h.uk, "shareid", "" + h.shareId,
                    "shorturl", h.code, "type", h.dir ? "folder" : "file", "category", h.category, "uname", h.uname));
        }
        return Res.json(Json.obj("status", 1, "total", hits.size(), "list", list));
    }

    // tuoniao: /Web/search/ q, find, sort, type (all, dir, 0 video, 1 image, 2 doc, 3 music, 4 zip, 5 app, 6 torrent), page
    private Res tuoniao(Req r) {
        String q = r.p("q", "");
        String t = r.p("type", "all");
        Kind kind = Map.of("all", Kind.ALL, "dir", Kind.DIR, "0", Kind.VIDEO, "1", Kind.IMAGE, "2", Kind.DOC,
                "3", Kind.MUSIC, "4", Kind.ZIP, "5", Kind.APK, "6", Kind.TORRENT).getOrDefault(t, Kind.ALL);
        List<Hit> hits = find(q, kind);
        List<Object> results = new ArrayList<>();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (Hit h : page(hits, Math.max(1, r.i("page", 1)))) {
            int icon = h.dir ? 1 : h.category == 1 ? 0 : h.category == 2 ? 10 : h.ext.equals("pdf") ? 7 : h.category == 3 ? 9
                    : h.is(Kind.ZIP) ? 11 : h.ext.equals("txt") ? 8 : h.ext.equals("apk") ? 12 : h.category == 4 ? 4 : 13;
            results.add(Json.obj("title", h.title, "feed_time", time.format(new Date(h.ctime * 1000)), "link", h.link(),
                    "icon_type", icon, "username", h.uname));
        }
        return Res.json(Json.obj("found", hits.size(), "results", results));
    }

    // wodepan: /list/<q>-<page>.html; links written with the yun.baidu.com host
    private static final Pattern WDP = Pattern.compile("^/list/(.*)-(\\d+)\\.html$");

    private Res wodepan(String p) {
        Matcher m = WDP.matcher(p);
        if (!m.matches()) return Res.text(404, "Not Found");
        String q = m.group(1);
        List<Hit> hits = find(q, Kind.ALL);
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(q)
                + "_我的盘搜索</title></head><body><div class=\"count\">找到约 <strong>" + hits.size() + "</strong> 条结果</div>\n");
        for (Hit h : page(hits, Integer.parseInt(m.group(2)))) {
            sb.append("<div class=\"item\"><div class=\"title\"><a href=\"/d/").append(h.shareId).append("\" target=\"_blank\">")
                    .append(esc(h.title)).append("</a>\n</div>\n<dl class=\"BotInfo\">\n<dt>分享者：").append(esc(h.uname))
                    .append("<dt><dt>时间：<span>").append(h.date).append("</span> 大小：<span>").append(size(h.size))
                    .append("</dt><dt><a target=\"_blank\" rel=\"noreferrer\" href=\"/u/").append(h.uk).append("\">")
                    .append(esc(h.uname)).append("的分享</a> <a href=\"https://yun.baidu.com/s/").append(h.code)
                    .append("\" target=\"_blank\">进入网盘</a></dt>\n</dl></div>\n");
        }
        return Res.html(sb.append("</body></html>").toString());
    }

    // quzhuanpan: /source/search.action?q=<q>&currentPage=<page>
    private Res quzhuanpan(Req r) {
        String q = r.p("q", "");
        List<Hit> hits = find(q, Kind.ALL);
        String open = "<span style='color:red'>", close = "</span>";
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(q)
                + "-去转盘网</title></head><body><div class=\"search-count\">去转盘共找到 " + hits.size() + " 条结果</div>\n");
        for (Hit h : page(hits, Math.max(1, r.i("currentPage", 1)))) {
            sb.append("<div class=\"source\"><a class=\"source-title\" href=\"").append(h.link()).append("\" title=\"")
                    .append(mark(h.title, q, open, close)).append("\" id=\"").append(h.uk).append("\" data=\"")
                    .append(h.shareId).append("\" data1=\"").append(h.code).append("\" target=\"_blank\">")
                    .append(mark(h.title, q, open, close)).append("</a><p>").append(esc(h.uname)).append(" ")
                    .append(h.date).append("</p></div>\n");
        }
        return Res.html(sb.append("</body></html>").toString());
    }

    // jiumodiary: init_hubs.php files a query under an id; ajax_fetch_hubs.php returns its hits by source
    private synchronized Res jiumo(Req r, String p) {
        if (p.equals("/init_hubs.php")) {
            String q = r.p("q", "");
            if (q.trim().isEmpty()) return Res.json(Json.obj("status", "fail"));
            String id = StandIns.randomToken(16, StandIns.HEX);
            hubs.put(id, q);
            return Res.json(Json.obj("status", "succeed", "id", id));
        }
        if (p.equals("/ajax_fetch_hubs.php")) {
            String q = hubs.get(r.p("id", ""));
            if (q == null) return Res.json(Json.obj("status", "fail"));
            List<Object> data = new ArrayList<>();
            for (Hit h : Drive.page(find(q, Kind.ALL), 1, 30)) {
                data.add(Json.obj("title", h.title, "des", h.uname + " 分享于 " + h.date + " " + size(h.size),
                        "link", h.link(), "host", "pan.baidu.com"));
            }
            return Res.json(Json.obj("status", "succeed", "sources",
                    List.of(Json.obj("name", "百度网盘", "details", Json.obj("data", data)))));
        }
        return Res.text(404, "Not Found");
    }
}
