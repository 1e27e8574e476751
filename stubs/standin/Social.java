// Stand-in for the cloud drive's shares, people, groups, messages, feeds, captcha and notes (note.baidu.com).
package standin;

import standin.Drive.Account;
import standin.Drive.Group;
import standin.Drive.Msg;
import standin.Drive.Note;
import standin.Drive.Share;
import standin.StandIns.Req;
import standin.StandIns.Res;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Runs inside the {@link Drive} lock; works on the drive's state and file trees. */
final class Social {
    private final Drive d;

    Social(Drive d) {
        this.d = d;
    }

    private static final long DAY = 86400000L;

    Res handle(Req r, String p) throws IOException {
        if (r.host.equals("himg.bdimg.com")) return portrait(p);
        if (r.host.equals("note.baidu.com")) return note(r, p);
        if (p.startsWith("/s/")) return sharePage(byCode(p.substring(3)));
        switch (p) {
            case "/share/set": return shareSet(r);
            case "/share/record": return shareRecord(r);
            case "/share/cancel": return shareCancel(r);
            case "/share/verify": return shareVerify(r);
            case "/share/list": return shareList(r);
            case "/share/transfer": return shareTransfer(r);
            case "/share/taskquery": return taskQuery(r);
            case "/pcloud/user/getinfo": return pcloudUser(r);
            case "/pcloud/friend/getfollowlist": return pcloudFollowList(r);
            case "/pcloud/friend/addfollow":
            case "/pcloud/friend/removefollow":
                return pcloudFollow(r, p.endsWith("addfollow"));
            case "/pcloud/feed/getdynamiclist": return feeds(r, true);
            case "/pcloud/feed/getsharelist": return feeds(r, false);
            case "/api/user/getinfo": return userInfo(r);
            case "/api/user/search": return userSearch(r);
            case "/api/getcaptcha": return captcha(r);
            case "/genimage": return captchaImage(r);
            case "/mbox/relation/getfollowlist": return friendList(r);
            case "/mbox/relation/addfollow":
            case "/mbox/relation/cancelfollow":
                return friendFollow(r, p.endsWith("addfollow"));
            case "/mbox/relation/updateremark": return remark(r);
            case "/mbox/msg/send": return send(r);
            case "/mbox/msg/sessioninfo": return session(r);
            case "/mbox/msg/setread": return setRead(r);
            case "/mbox/msg/unreadsession": return unread(r);
            case "/mbox/msg/shareinfo": return msgFiles(r);
            case "/mbox/msg/transfer": return msgTransfer(r);
            case "/mbox/group/list": return groupList(r);
            case "/mbox/group/listshare": return groupShares(r);
            case "/mbox/group/favorite": return groupFavorite(r);
            case "/mbox/group/join": return groupJoin(r);
            case "/mbox/homepage": return groupPage(r);
            default: return null;
        }
    }

    private static Res err(int errno) {
        return Drive.err(errno);
    }

    private static Res ok(Object... kv) {
        return Res.json(Drive.ok(kv));
    }

    private String name(long uk) {
        Account a = d.byUk(uk);
        return a == null ? "" : a.name;
    }

    private Res portrait(String p) {
        String id = p.replaceAll(".*/", "").replaceAll("\\..*$", "");
        Account a = null;
        try {
            a = d.byUk(Long.parseLong(id));
        } catch (NumberFormatException ignored) {
            // an unknown portrait still gets a picture
        }
        return Res.bytes(200, "image/png", Pics.avatar(a == null ? id : a.name));
    }

    // ---- shares ----

    Share share(Account owner, List<Long> fsIds, String pwd, int period) {
        Share s = new Share();
        s.id = d.nextId();
        s.uk = owner.uk;
        s.fsIds.addAll(fsIds);
        s.pwd = pwd == null || pwd.isEmpty() ? null : pwd;
        s.period = period;
        s.ctime = System.currentTimeMillis() / 1000;
        do {
            s.code = "1" + StandIns.randomToken(7, StandIns.ALNUM);
        } while (byCode(s.code) != null);
        d.st.shares.put(s.id, s);
        d.dirty();
        return s;
    }

    static String link(Share s) {
        return "https://pan.baidu.com/s/" + s.code;
    }

    private Share byCode(String code) {
        for (Share s : d.st.shares.values()) if (s.code.equals(code)) return s;
        return null;
    }

    private Share byIds(long shareId, long uk) {
        Share s = d.st.shares.get(shareId);
        return s != null && s.uk == uk ? s : null;
    }

    /** Paths (in the owner's tree) of the shared items that still exist. */
    List<String> items(Share s) {
        List<String> out = new ArrayList<>();
        Account o = d.byUk(s.uk);
        if (o == null) return out;
        for (long id : s.fsIds) {
            String p = d.pathOf(o, id);
            if (p != null) out.add(p);
        }
        return out;
    }

    boolean expired(Share s) {
        return s.period > 0 && System.currentTimeMillis() > s.ctime * 1000 + s.period * DAY;
    }

    /** 0 when the share can be opened, else the errno the share APIs answer. */
    int state(Share s) {
        if (s == null || s.cancelled) return -7;
        if (expired(s)) return 117;
        if (items(s).isEmpty()) return -7;
        return 0;
    }

    /** The shares anyone may open without a password: what the search sites index. */
    List<Share> publicShares() {
        List<Share> out = new ArrayList<>();
        for (Share s : d.st.shares.values()) if (s.pwd == null && state(s) == 0) out.add(s);
        out.sort(Comparator.comparingLong((Share s) -> -s.ctime).thenComparingLong(s -> -s.id));
        return out;
    }

    String title(Share s) {
        List<String> it = items(s);
        return it.isEmpty() ? "" : Drive.baseName(it.get(0));
    }

    int category(Share s) {
        List<String> it = items(s);
        if (it.isEmpty()) return 6;
        return Drive.category(Drive.baseName(it.get(0)), d.file(d.byUk(s.uk), it.get(0)).isDirectory());
    }

    boolean isFolder(Share s) {
        List<String> it = items(s);
        return !it.isEmpty() && d.file(d.byUk(s.uk), it.get(0)).isDirectory();
    }

    long size(Share s) {
        long t = 0;
        for (String p : items(s)) t += Drive.size(d.file(d.byUk(s.uk), p));
        return t;
    }

    private String sekey(Share s) {
        return StandIns.hmac(d.st.secret, "sekey:" + s.id + ":" + s.pwd).substring(0, 32);
    }

    private boolean unlocked(Req r, Share s) {
        if (s.pwd == null) return true;
        String k = r.p("sekey", "");
        String c = r.cookies.get("BDCLND");
        return k.equals(sekey(s)) || (c != null && StandIns.dec(c).equals(sekey(s)));
    }

    private Res sharePage(Share s) {
        if (state(s) != 0) {
            return Res.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>百度网盘-链接不存在</title></head>"
                    + "<body><div class=\"error-img\"></div><p>啊哦，你所访问的页面不存在了。</p></body></html>");
        }
        Account o = d.byUk(s.uk);
        List<Object> files = new ArrayList<>();
        if (s.pwd == null) for (String p : items(s)) files.add(d.entry(o, p));
        Map<String, Object> data = Json.obj("shareid", s.id, "uk", s.uk, "share_uk", "" + s.uk, "public", s.pwd == null ? "1" : "0",
                "title", title(s), "linkusername", o.name, "ctime", s.ctime, "file_list", files);
        String form = s.pwd == null ? "" : "<form method=\"post\" action=\"/share/verify?shareid=" + s.id + "&uk=" + s.uk
                + "\"><p>请输入提取码：</p><input name=\"pwd\" maxlength=\"4\"/><input type=\"submit\" value=\"提取文件\"/></form>";
        return Res.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + StandIns.html(title(s))
                + "_免费高速下载|百度网盘-分享无限制</title><link rel=\"canonical\" href=\"" + link(s) + "\"/></head><body>"
                + "<h2>" + StandIns.html(title(s)) + "</h2><p>分享者：" + StandIns.html(o.name) + "</p>" + form
                + "<script type=\"text/javascript\">yunData.setData(" + Json.write(data) + ");</script></body></html>");
    }

    private Res shareSet(Req r) {
        Account a = d.me(r);
        if (a == null) return err(-6);
        List<Long> ids = new ArrayList<>();
        try {
            for (Object o : Json.list(r.p("fid_list"))) {
                long id = Long.parseLong(String.valueOf(o));
                if (d.pathOf(a, id) == null) return err(2);
                ids.add(id);
            }
        } catch (RuntimeException e) {
            return err(2);
        }
        String pwd = r.p("pwd", "");
        if (ids.isEmpty() || (!pwd.isEmpty() && !pwd.matches("[A-Za-z0-9]{4}"))) return err(2);
        int period = r.i("period", 0);
        if (period != 0 && period != 1 && period != 7) return err(2);
        Share s = share(a, ids, pwd, period);
        return ok("shareid", s.id, "link", link(s), "shorturl", link(s), "ctime", s.ctime,
                "expiredType", period == 0 ? 0 : 1, "createsharetips_ldlj", "", "premis", false, "prod_type", "share");
    }

    private Res shareRecord(Req r) {
        Account a = d.me(r);
        if (a == null) return err(-6);
        List<Object> out = new ArrayList<>();
        List<Share> mine = new ArrayList<>();
        for (Share s : d.st.shares.values()) if (s.uk == a.uk && !s.cancelled) mine.add(s);
        mine.sort(Comparator.comparingLong((Share s) -> -s.ctime).thenComparingLong(s -> -s.id));
        int pg = Math.max(1, r.i("page", 1)), num = 100;
        long now = System.currentTimeMillis() / 1000;
        for (Share s : Drive.page(mine, pg, num)) {
            List<String> it = items(s);
            int status = expired(s) ? 1 : it.isEmpty() ? 9 : 0;
            out.add(Json.obj("shareId", s.id, "fsIds", new ArrayList<>(s.fsIds), "channel", s.pwd == null ? 0 : 4,
                    "shorturl", s.code, "shortlink", link(s), "ctime", s.ctime, "expiredType", s.period == 0 ? 0 : 1,
                    "expiredTime", s.period == 0 ? 0 : Math.max(0, s.ctime + s.period * 86400L - now),
                    "status", status, "passwd", s.pwd == null ? "0" : s.pwd, "public", s.pwd == null ? 1 : 0,
                    "vCnt", s.views, "dCnt", s.downloads, "tCnt", s.transfers,
                    "typicalCategory", it.isEmpty() ? -1 : category(s), "typicalPath", it.isEmpty() ? "分享的文件已被删除" : it.get(0)));
        }
        return ok("list", out, "count", mine.size(), "nextpage", pg * num < mine.size() ? 1 : 0);
    }

    private Res shareCancel(Req r) {
        Account a = d.me(r);
        if (a == null) return err(-6);
        List<Share> found = new ArrayList<>();
        try {
            for (Object o : Json.list(r.p("shareid_list"))) {
                Share s = d.st.shares.get(Long.parseLong(String.valueOf(o)));
                if (s == null || s.uk != a.uk) return err(2);
                found.add(s);
            }
        } catch (RuntimeException e) {
            return err(2);
        }
        if (found.isEmpty()) return err(2);
        for (Share s : found) s.cancelled = true;
        d.dirty();
        return ok();
    }

    private Res shareVerify(Req r) {
        Share s = byIds(r.l("shareid", -1), r.l("uk", -1));
        int st = state(s);
        if (st != 0) return err(st);
        String pwd = r.p("pwd", "");
        if (s.pwd != null && !s.pwd.equalsIgnoreCase(pwd)) return Res.json(Json.obj("errno", -9, "err_msg", "", "request_id", System.nanoTime()));
        return Res.json(Json.obj("errno", 0, "err_msg", "", "request_id", System.nanoTime()))
                .header("Set-Cookie", "BDCLND=" + sekey(s) + "; expires=" + java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).plusDays(7)) + "; path=/; domain=pan.baidu.com");
    }

    /** The share's item or folder below a shared folder that contains path, or null. */
    private boolean inShare(Share s, String path) {
        for (String it : items(s)) if (path.equals(it) || path.startsWith(it + "/")) return true;
        return false;
    }

    private Res shareList(Req r) {
        if (d.me(r) == null) return err(-6);
        Share s = byIds(r.l("shareid", -1), r.l("uk", -1));
        int st = state(s);
        if (st != 0) return err(st);
        if (!unlocked(r, s)) return err(-9);
        Account o = d.byUk(s.uk);
        List<String> paths;
        String dir = r.p("dir");
        if (dir == null || "1".equals(r.p("root"))) {
            paths = items(s);
            d.sortPaths(o, paths, "name", false);
            if (r.i("page", 1) <= 1) {
                s.views++;
                d.dirty();
            }
        } else {
            String p = Drive.norm(dir);
            if (p == null || !inShare(s, p) || !d.file(o, p).isDirectory()) return err(2);
            String order = r.p("order", "name").replace("server_filename", "name");
            paths = d.children(o, p, order, "1".equals(r.p("desc")), false);
        }
        List<Object> out = new ArrayList<>();
        for (String p : Drive.page(paths, Math.max(1, r.i("page", 1)), Math.max(1, r.i("num", 100)))) out.add(d.entry(o, p));
        return ok("list", out, "title", title(s));
    }

    private Res shareTransfer(Req r) throws IOException {
        Account a = d.me(r);
        if (a == null) return err(-6);
        Share s = byIds(r.l("shareid", -1), r.l("from", -1));
        int st = state(s);
        if (st != 0) return err(st);
        if (!unlocked(r, s)) return err(-9);
        String dest = Drive.norm(r.p("path", "/"));
        if (dest == null || !d.file(a, dest).isDirectory()) return err(2);
        Account o = d.byUk(s.uk);
        List<String> from = new ArrayList<>();
        try {
            for (Object x : Json.list(r.p("filelist"))) {
                String p = Drive.norm(String.valueOf(x));
                if (p == null || !inShare(s, p) || !d.file(o, p).exists()) return err(2);
                from.add(p);
            }
        } catch (RuntimeException e) {
            return err(2);
        }
        if (from.isEmpty()) return err(2);
        List<Object> list = new ArrayList<>(), info = new ArrayList<>();
        List<String[]> pairs = new ArrayList<>();
        for (String p : from) {
            String to = d.copyInto(o, p, a, dest);
            list.add(Json.obj("from", p, "to", to, "from_fs_id", d.meta(o, p, d.file(o, p))[0]));
            info.add(Json.obj("path", p, "errno", 0, "fsid", a.meta.get(to)[0]));
            pairs.add(new String[]{p, to});
        }
        // The copies above finish before this answer is sent, so every stored task is already
        // complete and taskquery reports success for it straight away, whereas the real service
        // can return a transfer task that is still running and must be polled.
        s.transfers++;
        long task = d.nextId();
        d.st.transfers.put(task, pairs);
        return ok("extra", Json.obj("list", list), "info", info, "newno", "", "task_id", task);
    }

    private Res taskQuery(Req r) {
        if (d.me(r) == null) return err(-6);
        List<String[]> pairs = d.st.transfers.get(r.l("taskid", -1));
        if (pairs == null) return err(114);
        List<Object> list = new ArrayList<>();
        for (String[] pr : pairs) list.add(Json.obj("from", pr[0], "to", pr[1]));
        return ok("status", "success", "task_errno", 0, "list", list);
    }

    // ---- people: subscriptions (pcloud) and friends (mbox) ----

    private long pubShareCount(long uk) {
        long n = 0;
        for (Share s : publicShares()) if (s.uk == uk) n++;
        return n;
    }

    private long fans(long uk) {
        long n = 0;
        for (Account x : d.st.accounts.values()) if (x.follows.containsKey(uk)) n++;
        return n;
    }

    /** A person as seen by me; "follow_flag" is the friend relation unless pcloud is set, "pair_follow_type" then the subscription. */
    private Map<String, Object> person(Account me, Account o, boolean pcloud) {
        boolean mutual = me.friends.containsKey(o.uk) && o.friends.containsKey(me.uk);
        return Json.obj("uk", o.uk, "uname", o.name, "avatar_url", d.avatarUrl(o), "intro", o.intro, "nick_name", o.name,
                "remark", me.friends.getOrDefault(o.uk, ""),
                "follow_flag", pcloud ? (me.follows.containsKey(o.uk) ? 1 : 0) : (me.friends.containsKey(o.uk) ? 1 : 0),
                "pair_follow_type", (pcloud ? me.follows.containsKey(o.uk) : mutual) ? 0 : -1, "follow_count", o.follows.size(), "fans_count", fans(o.uk),
                "pubshare_count", pubShareCount(o.uk), "album_count", 0);
    }

    private Res pcloudUser(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        Account o = d.byUk(r.l("query_uk", -1));
        if (o == null) return err(2);
        return ok("user_info", person(me, o, true));
    }

    private Res pcloudFollowList(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        Account q = d.byUk(r.l("query_uk", me.uk));
        if (q == null) return err(2);
        List<Long> uks = new ArrayList<>(q.follows.keySet());
        uks.sort(Comparator.comparingLong((Long uk) -> -q.follows.get(uk)));
        List<Object> out = new ArrayList<>();
        int start = Math.max(0, r.i("start", 0)), limit = Math.max(1, r.i("limit", 20));
        for (Long uk : uks.subList(Math.min(start, uks.size()), Math.min(uks.size(), start + limit))) {
            Account o = d.byUk(uk);
            if (o == null) continue;
            out.add(Json.obj("follow_uk", o.uk, "follow_uname", o.name, "avatar_url", d.avatarUrl(o), "intro", o.intro,
                    "follow_time", q.follows.get(uk), "fans_count", fans(o.uk), "follow_count", o.follows.size(),
                    "pubshare_count", pubShareCount(o.uk), "album_count", 0, "type", -1));
        }
        return ok("total_count", uks.size(), "follow_list", out);
    }

    private Res pcloudFollow(Req r, boolean add) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        if (add) {
            try {
                for (Object o : Json.list(r.p("uks"))) {
                    long uk = Long.parseLong(String.valueOf(o));
                    if (uk == me.uk || d.byUk(uk) == null) return err(2);
                    me.follows.putIfAbsent(uk, System.currentTimeMillis() / 1000);
                }
            } catch (RuntimeException e) {
                return err(2);
            }
        } else if (me.follows.remove(r.l("follow_uk", -1)) == null) {
            return err(2);
        }
        d.dirty();
        return ok();
    }

    private Res userInfo(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        List<Object> out = new ArrayList<>();
        try {
            for (Object o : Json.list(r.p("user_list"))) {
                Account x = d.byUk(Long.parseLong(String.valueOf(o)));
                if (x != null) out.add(person(me, x, false));
            }
        } catch (RuntimeException e) {
            return err(2);
        }
        return ok("records", out);
    }

    private Res friendList(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        List<Object> all = new ArrayList<>();
        for (long uk : me.friends.keySet()) {
            Account o = d.byUk(uk);
            if (o != null) all.add(person(me, o, false));
        }
        int start = Math.max(0, r.i("start", 0)), limit = Math.max(1, r.i("limit", 20));
        List<Object> out = new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(all.size(), start + limit)));
        return ok("records", out, "count", all.size(), "has_more", start + limit < all.size() ? 1 : 0);
    }

    private Res friendFollow(Req r, boolean add) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        long uk = r.l("uk", -1);
        if (uk == me.uk) return err(2);
        if (add) {
            if (d.byUk(uk) == null) return err(2103);
            if (me.friends.containsKey(uk)) return err(2118);
            me.friends.put(uk, "");
        } else if (me.friends.remove(uk) == null) {
            return err(2103);
        }
        d.dirty();
        return ok();
    }

    private Res remark(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        long uk = r.l("uk", -1);
        String remark = r.p("remark", "");
        if (!me.friends.containsKey(uk)) return err(2103);
        if (remark.length() > 10) return err(2113);
        me.friends.put(uk, remark);
        d.dirty();
        return ok();
    }

    private Res userSearch(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        String vcode = r.p("vcode", "");
        String code = d.st.captchas.get(vcode);
        if (code != null && !code.endsWith(":used")) {
            if (!code.equals(r.p("input", "").trim())) return captchaRequired();
            d.st.captchas.put(vcode, code + ":used");
            me.freeSearches = 3;
        }
        if (me.freeSearches <= 0) return captchaRequired();
        me.freeSearches--;
        d.dirty();
        List<Object> out = new ArrayList<>();
        try {
            for (Object o : Json.list(r.p("user_list"))) {
                Account x = d.byName(String.valueOf(o).trim());
                if (x != null) out.add(person(me, x, false));
            }
        } catch (RuntimeException e) {
            return err(2);
        }
        return ok("records", out);
    }

    private String newCaptcha() {
        String vcode = StandIns.randomToken(32, StandIns.HEX).toUpperCase(java.util.Locale.ROOT);
        d.st.captchas.put(vcode, String.format("%04d", StandIns.randomInt(10000)));
        d.dirty();
        return vcode;
    }

    private static String captchaUrl(String vcode) {
        return "https://pan.baidu.com/genimage?" + vcode;
    }

    private Res captchaRequired() {
        String v = newCaptcha();
        return Res.json(Json.obj("errno", -19, "vcode", v, "img", captchaUrl(v), "request_id", System.nanoTime()));
    }

    private Res captcha(Req r) {
        if (d.me(r) == null) return err(-6);
        String v = newCaptcha();
        return ok("vcode_str", v, "vcode_img", captchaUrl(v));
    }

    private Res captchaImage(Req r) {
        for (String k : r.params.keySet()) {
            String code = d.st.captchas.get(k);
            if (code != null) return Res.bytes(200, "image/png", Pics.captcha(code.substring(0, 4)));
        }
        return Res.text(404, "no such captcha");
    }

    String captchaAnswer(String vcode) {
        synchronized (d) {
            String code = d.st.captchas.get(vcode);
            return code == null ? null : code.substring(0, 4);
        }
    }

    // ---- feeds ----

    private Map<String, Object> feed(Share s) {
        Account o = d.byUk(s.uk);
        List<Object> files = new ArrayList<>();
        for (String p : items(s)) files.add(d.entry(o, p));
        return Json.obj("feed_type", "share", "category", category(s), "public", "1", "shareid", "" + s.id,
                "data_id", "" + s.id, "title", title(s), "desc", "", "uk", "" + s.uk, "username", o.name,
                "avatar_url", d.avatarUrl(o), "feed_time", s.ctime * 1000, "shorturl", s.code,
                "tCnt", s.transfers, "dCnt", s.downloads, "vCnt", s.views, "filecount", files.size(), "filelist", files);
    }

    private Res feeds(Req r, boolean dynamic) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        int cat = r.i("category", 0);
        long who = r.l("query_uk", -1);
        if (!dynamic && d.byUk(who) == null) return err(2);
        List<Object> all = new ArrayList<>();
        for (Share s : publicShares()) {
            if (dynamic ? !me.follows.containsKey(s.uk) : s.uk != who) continue;
            if (cat != 0 && category(s) != cat) continue;
            all.add(feed(s));
        }
        int start = Math.max(0, r.i("start", 0)), limit = Math.max(1, r.i("limit", 50));
        List<Object> out = new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(all.size(), start + limit)));
        return ok("total_count", all.size(), "records", out);
    }

    // ---- messages ----

    private List<Object> msgFileEntries(Msg m) {
        List<Object> out = new ArrayList<>();
        Account from = d.byUk(m.from);
        if (from == null) return out;
        for (long id : m.fsIds) {
            String p = d.pathOf(from, id);
            if (p != null) out.add(d.entry(from, p));
        }
        return out;
    }

    private boolean member(Group g, Account a) {
        return g != null && g.members.contains(a.uk);
    }

    private boolean visible(Msg m, Account me) {
        return m.gid == null ? (m.to == me.uk || m.from == me.uk) : member(d.st.groups.get(m.gid), me);
    }

    private Msg msg(String id) {
        for (Msg m : d.st.messages) if (("" + m.id).equals(id)) return m;
        return null;
    }

    private Res send(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        List<Long> fs = new ArrayList<>();
        List<Object> receivers;
        try {
            for (Object o : Json.list(r.p("fs_ids"))) fs.add(Long.parseLong(String.valueOf(o)));
            receivers = Json.list(r.p("receiver"));
        } catch (RuntimeException e) {
            return err(2);
        }
        for (long id : fs) if (d.pathOf(me, id) == null) return err(2131);
        String text = r.p("msg", "");
        if (text.length() > 2000) return err(2125);
        if (fs.isEmpty() && text.isEmpty() || receivers.isEmpty()) return err(2);
        boolean group = "4".equals(r.p("send_type"));
        for (Object rc : receivers) {
            Msg m = new Msg();
            if (group) {
                Group g = d.st.groups.get(String.valueOf(rc));
                if (g == null) return err(2102);
                if (!member(g, me)) return err(2103);
                m.gid = g.gid;
            } else {
                Account to;
                try {
                    to = d.byUk(Long.parseLong(String.valueOf(rc)));
                } catch (NumberFormatException e) {
                    to = null;
                }
                if (to == null) return err(2103);
                if (!me.friends.containsKey(to.uk) && !to.friends.containsKey(me.uk)) return err(2136);
                m.to = to.uk;
            }
            m.id = d.nextId();
            m.from = me.uk;
            m.ctime = System.currentTimeMillis();
            m.text = text;
            m.fsIds.addAll(fs);
            d.st.messages.add(m);
        }
        d.dirty();
        return ok();
    }

    private Map<String, Object> msgJson(Msg m) {
        Account f = d.byUk(m.from), t = d.byUk(m.to);
        return Json.obj("msg_id", "" + m.id, "from_uk", m.from, "to_uk", m.to, "from_uname", name(m.from),
                "to_uname", name(m.to), "msg", m.text, "msg_type", 2, "ctime", m.ctime,
                "from_avatar_url", f == null ? "" : d.avatarUrl(f), "to_avatar_url", t == null ? "" : d.avatarUrl(t),
                "filelist", Json.obj("list", msgFileEntries(m)));
    }

    private Res session(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        long other = r.l("to_uk", -1), cursor = r.l("cursor", Long.MAX_VALUE);
        List<Msg> all = new ArrayList<>();
        for (Msg m : d.st.messages) {
            if (m.gid != null || m.ctime >= cursor) continue;
            if ((m.from == me.uk && m.to == other) || (m.from == other && m.to == me.uk)) all.add(m);
        }
        all.sort(Comparator.comparingLong((Msg m) -> -m.ctime));
        List<Object> out = new ArrayList<>();
        for (Msg m : all.subList(0, Math.min(20, all.size()))) out.add(msgJson(m));
        boolean more = all.size() > 20;
        return ok("records", Json.obj("has_more", more ? 1 : 0, "cursor", more ? "" + all.get(19).ctime : "", "list", out));
    }

    private Res setRead(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        long from = r.l("from_uk", -1), until = r.l("last_msg_time", 0);
        me.readUntil.merge(from, until, Math::max);
        d.dirty();
        return ok();
    }

    private Res unread(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        Map<Long, Map<String, Object>> bySender = new java.util.LinkedHashMap<>();
        List<Msg> mine = new ArrayList<>();
        for (Msg m : d.st.messages) {
            if (m.gid == null && m.to == me.uk && m.ctime > me.readUntil.getOrDefault(m.from, 0L)) mine.add(m);
        }
        mine.sort(Comparator.comparingLong((Msg m) -> -m.ctime));
        for (Msg m : mine) {
            Account f = d.byUk(m.from);
            if (f == null) continue;
            Map<String, Object> rec = bySender.computeIfAbsent(m.from, k -> Json.obj("uk", f.uk, "uname", f.name,
                    "avatar_url", d.avatarUrl(f), "nick_name", f.name, "time", m.ctime / 1000, "file_list", new ArrayList<>()));
            @SuppressWarnings("unchecked") List<Object> files = (List<Object>) rec.get("file_list");
            files.addAll(msgFileEntries(m));
        }
        return ok("has_more", 0, "records", new ArrayList<>(bySender.values()));
    }

    /** The message's files, or the folder fsId (inside one of them) opened; null when not part of it. */
    private List<String> msgPaths(Msg m, String fsId) {
        Account from = d.byUk(m.from);
        List<String> top = new ArrayList<>();
        for (long id : m.fsIds) {
            String p = d.pathOf(from, id);
            if (p != null) top.add(p);
        }
        if (fsId == null || fsId.isEmpty()) return top;
        String dir;
        try {
            dir = d.pathOf(from, Long.parseLong(fsId));
        } catch (NumberFormatException e) {
            return null;
        }
        if (dir == null || !d.file(from, dir).isDirectory()) return null;
        for (String t : top) {
            if (dir.equals(t) || dir.startsWith(t + "/")) return d.children(from, dir, "name", false, false);
        }
        return null;
    }

    private Res msgFiles(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        Msg m = msg(r.p("msg_id", ""));
        if (m == null || !visible(m, me)) return err(2131);
        List<String> paths = msgPaths(m, r.p("fs_id"));
        if (paths == null) return err(2131);
        int num = Math.max(1, r.i("num", 50)), pg = Math.max(1, r.i("page", 1));
        Account from = d.byUk(m.from);
        List<Object> out = new ArrayList<>();
        for (String p : Drive.page(paths, pg, num)) out.add(d.entry(from, p));
        return ok("has_more", pg * num < paths.size() ? 1 : 0, "records", out);
    }

    private Res msgTransfer(Req r) throws IOException {
        Account me = d.me(r);
        if (me == null) return err(-6);
        Msg m = msg(r.p("msg_id", ""));
        if (m == null || !visible(m, me)) return err(2131);
        String dest = Drive.norm(r.p("path", "/"));
        if (dest == null) return err(2);
        d.mkdirs(me, dest);
        Account from = d.byUk(m.from);
        List<String> top = msgPaths(m, null);
        List<Object> list = new ArrayList<>();
        List<Object> ids;
        try {
            ids = Json.list(r.p("fs_ids"));
        } catch (RuntimeException e) {
            return err(2);
        }
        if (ids.isEmpty()) return err(2);
        for (Object o : ids) {
            String p;
            try {
                p = d.pathOf(from, Long.parseLong(String.valueOf(o)));
            } catch (NumberFormatException e) {
                p = null;
            }
            boolean inside = false;
            for (String t : top) inside |= p != null && (p.equals(t) || p.startsWith(t + "/"));
            if (!inside) return err(2131);
            list.add(Json.obj("from", p, "to", d.copyInto(from, p, me, dest)));
        }
        return ok("extra", Json.obj("list", list));
    }

    // ---- groups ----

    Group group(Account owner, String name) {
        Group g = new Group();
        g.gid = "" + d.nextId();
        g.name = name;
        g.owner = owner.uk;
        g.ctime = System.currentTimeMillis() / 1000;
        g.code = StandIns.randomToken(8, StandIns.ALNUM);
        g.members.add(owner.uk);
        d.st.groups.put(g.gid, g);
        d.dirty();
        return g;
    }

    private List<Object> photos(Group g) {
        List<Object> out = new ArrayList<>();
        for (long uk : g.members.subList(0, Math.min(9, g.members.size()))) {
            Account a = d.byUk(uk);
            if (a != null) out.add(Json.obj("uk", "" + a.uk, "uname", a.name, "photo", d.avatarUrl(a)));
        }
        return out;
    }

    private Res groupList(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        List<Object> all = new ArrayList<>();
        for (Group g : d.st.groups.values()) {
            if (!member(g, me)) continue;
            all.add(Json.obj("gid", g.gid, "name", g.name, "ctime", g.ctime, "uname", name(g.owner), "type", 1,
                    "member_count", g.members.size(), "photoinfo", photos(g)));
        }
        int start = Math.max(0, r.i("start", 0)), limit = Math.max(1, r.i("limit", 20));
        return ok("count", all.size(), "records", new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(all.size(), start + limit))));
    }

    private Res groupShares(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        Group g = d.st.groups.get(r.p("gid", ""));
        if (g == null) return err(2102);
        if (!member(g, me)) return err(2103);
        List<Msg> all = new ArrayList<>();
        for (Msg m : d.st.messages) if (g.gid.equals(m.gid)) all.add(m);
        all.sort(Comparator.comparingLong((Msg m) -> "0".equals(r.p("desc")) ? m.ctime : -m.ctime));
        List<Object> out = new ArrayList<>();
        for (Msg m : all.subList(0, Math.min(all.size(), Math.max(1, r.i("limit", 50))))) {
            Account f = d.byUk(m.from);
            out.add(Json.obj("msg_id", "" + m.id, "group_id", g.gid, "uk", m.from, "uname", name(m.from), "nick_name", name(m.from),
                    "avatar_url", f == null ? "" : d.avatarUrl(f), "msg_ctime", m.ctime, "msg", m.text, "file_list", msgFileEntries(m)));
        }
        return ok("records", Json.obj("msg_list", out, "has_more", all.size() > out.size() ? 1 : 0));
    }

    private Res groupFavorite(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        Group g = d.st.groups.get(r.p("gid", ""));
        if (g == null) return err(2102);
        if (!"0".equals(r.p("gtype"))) return err(2107);
        if (!member(g, me)) return err(2103);
        if (g.owner == me.uk) return err(2107);
        g.members.remove(me.uk);
        d.dirty();
        return ok();
    }

    private String groupSign(String gid, String uk, String time) {
        return StandIns.hmac(d.st.secret, "group:" + gid + ":" + uk + ":" + time).substring(0, 32);
    }

    private Res groupJoin(Req r) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        Group g = d.st.groups.get(r.p("gid", ""));
        if (g == null) return err(2102);
        String uk = r.p("invite_uk", ""), time = r.p("invite_time", "");
        if (!groupSign(g.gid, uk, time).equals(r.p("sign")) || !g.members.contains(r.l("invite_uk", -1))) return err(113);
        if (System.currentTimeMillis() / 1000 - r.l("invite_time", 0) > 7 * 86400L) return err(112);
        if (!g.members.contains(me.uk)) g.members.add(me.uk);
        d.dirty();
        return ok();
    }

    /** The invite page of a group's short link; the script holds what the app's GroupInfo parses. */
    private Res groupPage(Req r) {
        String code = r.p("short", "");
        Group g = null;
        for (Group x : d.st.groups.values()) if (x.code.equals(code)) g = x;
        if (g == null) {
            return Res.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>百度网盘</title></head>"
                    + "<body><p>" + (code.isEmpty() ? "百度网盘-消息" : "该邀请链接无效") + "</p></body></html>");
        }
        String time = "" + System.currentTimeMillis() / 1000, uk = "" + g.owner;
        String avatars = Json.write(photos(g)).replace("\\", "\\\\").replace("\"", "\\\"");
        return Res.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + StandIns.html(g.name)
                + "-百度网盘</title></head><body><script type=\"text/javascript\">FileUtils.loginstate=1;\n"
                + "FileUtils.u_avator_list=JSON.parse(\"" + avatars + "\");\n"
                + "FileUtils.gid=\"" + g.gid + "\";\n"
                + "FileUtils.g_name=\"" + g.name.replace("\"", "\\\"") + "\";\n"
                + "FileUtils.invite_uk=\"" + uk + "\";\n"
                + "FileUtils.invite_time=parseInt(\"" + time + "\");\n"
                + "FileUtils.sign=\"" + groupSign(g.gid, uk, time) + "\";\n</script></body></html>");
    }

    // ---- notes (note.baidu.com): the app keeps its follow list and feed blacklist here ----

    private Map<String, Object> noteJson(Note n) {
        return n.category
                ? Json.obj("_key", n.key, "title", n.title, "create_time", n.ctime, "last_modify_time", n.mtime)
                : Json.obj("_key", n.key, "category_id", n.categoryId, "content", n.content, "create_time", n.ctime,
                "last_modify_time", n.mtime);
    }

    private Res note(Req r, String p) {
        Account me = d.me(r);
        if (me == null) return err(-6);
        Map<?, ?> param;
        try {
            Object o = Json.parse(r.p("param", "{}").isEmpty() ? "{}" : r.p("param", "{}"));
            param = o instanceof Map ? (Map<?, ?>) o : Map.of();
        } catch (RuntimeException e) {
            return err(2);
        }
        String method = r.p("method", "");
        boolean category = p.equals("/api/category");
        if (!category && !p.equals("/api/note")) return Res.text(404, "Not Found");
        List<Object> out = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        if (method.equals("select")) {
            String cat = r.p("category");
            for (Note n : me.notes) {
                if (n.category == category && (category || cat == null || cat.equals(n.categoryId))) out.add(noteJson(n));
            }
            String[] limit = r.p("limit", "0-100").split("-");
            int from = Integer.parseInt(limit[0].trim()), to = limit.length > 1 ? Integer.parseInt(limit[1].trim()) : out.size();
            out = new ArrayList<>(out.subList(Math.min(from, out.size()), Math.min(out.size(), Math.max(from, to))));
        } else if (method.equals("add")) {
            Note n = new Note();
            n.key = StandIns.randomToken(24, StandIns.HEX);
            n.category = category;
            n.ctime = n.mtime = now;
            if (category) {
                n.title = String.valueOf(param.get("title") == null ? "" : StandIns.dec(String.valueOf(param.get("title"))));
            } else {
                n.categoryId = String.valueOf(param.get("category_id"));
                boolean known = false;
                for (Note c : me.notes) known |= c.category && c.key.equals(n.categoryId);
                if (!known) return err(2);
                n.content = String.valueOf(param.get("content") == null ? "" : param.get("content"));
            }
            me.notes.add(n);
            d.dirty();
            if (category) {
                for (Note c : me.notes) if (c.category) out.add(noteJson(c));
            } else {
                out.add(noteJson(n));
            }
        } else if (method.equals("update") && !category) {
            for (Note n : me.notes) {
                if (!n.category && n.key.equals(param.get("_key"))) {
                    n.content = String.valueOf(param.get("content") == null ? "" : param.get("content"));
                    n.mtime = now;
                    d.dirty();
                    out.add(noteJson(n));
                }
            }
        } else {
            return err(2);
        }
        return ok("records", out);
    }
}
