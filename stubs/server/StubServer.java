// Stand-in for the store's HTTP backends (HttpDNS, app list, icons, APK mirror, download counter, message list, statistics, update check, market update check); never connects out.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    static class App {
        String appid, packname, apptitle, subtitle, versionName, apk, icon, dburl;
        int versionCode, failFirst;
        boolean recommend;
        List<String> models;
    }

    static class Build {
        String packname, versionName, apk, updateMdl, isMktUpt, updateLog;
        int versionCode, failFirst;
    }

    static class Blank {
        String packname, apk;
        int versionCode;
    }

    static class Update {
        String appkey;
        List<Build> builds;
    }

    static class Catalog {
        Map<String, List<String>> dns;
        String marketPackage;
        List<String> fail;
        List<App> apps;
        Update update;
        List<Blank> blankdoor;
    }

    static class Message {
        String openid, type, typeId, title, details, pic, litpic, appid;
    }

    private static class Reply {
        int code;
        String type = "text/plain; charset=utf-8";
        byte[] body = new byte[0];
        Map<String, String> headers = new LinkedHashMap<String, String>();
        int slow;
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final String UTF8 = "UTF-8";

    private final File dataDir;
    private final Catalog catalog;
    private final List<Message> messages;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Set<String> failHosts = new HashSet<String>();
    private final Map<String, Integer> downnum = new HashMap<String, Integer>();
    private final Map<String, Integer> gets = new HashMap<String, Integer>();
    private final Map<String, List<String>> ranges = new HashMap<String, List<String>>();
    private final Map<String, Integer> failFirst = new HashMap<String, Integer>();
    private final Map<String, Integer> slow = new HashMap<String, Integer>();
    private final List<String> events = new ArrayList<String>();
    private final List<String> requests = new ArrayList<String>();
    private final List<String> unexpected = new ArrayList<String>();
    private HttpServer http;
    private ExecutorService pool;
    private boolean verbose;

    private StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        catalog = gson.fromJson(readText(new File(dataDir, "catalog.json")), Catalog.class);
        messages = Arrays.asList(gson.fromJson(readText(new File(dataDir, "messages.json")), Message[].class));
        failHosts.addAll(catalog.fail);
        for (App a : catalog.apps) {
            if (a.failFirst > 0) {
                failFirst.put(a.apk, a.failFirst);
            }
        }
        for (Build b : catalog.update.builds) {
            if (b.failFirst > 0) {
                failFirst.put(b.apk, b.failFirst);
            }
        }
    }

    public static StubServer start(File dataDir, int port) throws IOException {
        final StubServer s = new StubServer(dataDir);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.handle(ex);
            }
        });
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public void useAsProxy() {
        String port = String.valueOf(getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    public static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    public synchronized List<String> unexpected() {
        return new ArrayList<String>(unexpected);
    }

    public synchronized List<String> events() {
        return new ArrayList<String>(events);
    }

    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public synchronized int downnum(String appid) {
        Integer n = downnum.get(appid);
        return n == null ? 0 : n;
    }

    public synchronized int gets(String apkFile) {
        Integer n = gets.get(apkFile);
        return n == null ? 0 : n;
    }

    public synchronized List<String> ranges(String apkFile) {
        List<String> l = ranges.get(apkFile);
        return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
    }

    public synchronized void failHost(String host, boolean fail) {
        if (fail) {
            failHosts.add(host);
        } else {
            failHosts.remove(host);
        }
    }

    public synchronized void setSlow(String apkFile, int millisPerKb) {
        slow.put(apkFile, millisPerKb);
    }

    public synchronized void setFailFirst(String apkFile, int n) {
        failFirst.put(apkFile, n);
    }

    public synchronized void setRecommend(String packname) {
        for (App a : catalog.apps) {
            a.recommend = a.packname.equals(packname);
        }
    }

    public synchronized void setUpdateBuild(String packname, int versionCode, String updateMdl) {
        for (Build b : catalog.update.builds) {
            if (b.packname.equals(packname)) {
                b.versionCode = versionCode;
                b.updateMdl = updateMdl;
            }
        }
    }

    public synchronized void setBlankdoor(String packname, int versionCode) {
        for (Blank b : catalog.blankdoor) {
            if (b.packname.equals(packname)) {
                b.versionCode = versionCode;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
                if (host != null && host.indexOf(':') > 0) {
                    host = host.substring(0, host.lastIndexOf(':'));
                }
                if (host == null || host.equals("127.0.0.1") || host.equals("localhost")) {
                    host = "app.market.example";
                }
            }
            byte[] body = readAll(ex.getRequestBody());
            Reply r;
            try {
                r = answer(ex.getRequestMethod(), host.toLowerCase(Locale.US), uri.getPath(), uri.getRawQuery(),
                        ex.getRequestHeaders().getFirst("Range"), new String(body, UTF8));
            } catch (RuntimeException e) {
                synchronized (this) {
                    unexpected.add("failed: " + ex.getRequestMethod() + " " + host + uri.getPath() + ": " + e);
                }
                r = text(new Reply(), 500, "error");
            }
            for (Map.Entry<String, String> h : r.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            OutputStream out = ex.getResponseBody();
            if (r.slow <= 0) {
                out.write(r.body);
            } else {
                for (int off = 0; off < r.body.length; off += 1024) {
                    out.write(r.body, off, Math.min(1024, r.body.length - off));
                    out.flush();
                    Thread.sleep(r.slow);
                }
            }
            out.flush();
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private synchronized Reply answer(String method, String host, String path, String query, String range,
                                      String form) throws IOException {
        String line = method + " " + host + path + (query == null ? "" : "?" + query);
        requests.add(line);
        if (verbose) {
            System.out.println(line);
        }
        Map<String, String> q = params(query);
        Reply r = new Reply();
        boolean post = method.equals("POST");
        if (failHosts.contains(host)) {
            return text(r, 503, "unavailable");
        }
        if (host.equals("119.29.29.29") && path.equals("/d")) {
            List<String> ips = catalog.dns.get(q.get("dn"));
            StringBuilder sb = new StringBuilder();
            if (ips != null) {
                for (String ip : ips) {
                    sb.append(sb.length() == 0 ? "" : ";").append(ip);
                }
            }
            return text(r, 200, sb.toString());
        }
        if (host.equals("apps.example") || host.equals("backup.example") || host.equals("store.example")) {
            if (path.equals("/api/app.php")) {
                return appList(r, q.get("model"));
            }
            if (path.equals("/api/app_one.php")) {
                return recommend(r, q.get("model"));
            }
        }
        if (host.equals("apps.example") && path.startsWith("/icons/")) {
            return file(r, new File(dataDir, "icons"), path.substring(7), "image/png");
        }
        if (host.equals("api.example") && path.startsWith("/img/")) {
            return file(r, new File(dataDir, "img"), path.substring(5), "image/png");
        }
        if ((host.equals("app.market.example") || host.equals("127.0.0.1") || host.equals("app.store.example"))
                && path.startsWith("/apk/")) {
            return apk(r, path.substring(5), range);
        }
        if ((host.equals("down.tvstore.example") || host.equals("down.market.example"))
                && path.equals("/apinew/downnum.php") && post) {
            Map<String, String> f = params(form);
            String appid = f.get("appid");
            int n = downnum(appid) + 1;
            downnum.put(appid, n);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("appid", appid);
            m.put("type", f.get("type"));
            m.put("downnum", n);
            return json(r, 200, m);
        }
        if (host.equals("api.example") && path.equals("/v9/mlst")) {
            return messageList(r);
        }
        if (host.equals("stats.example") && (path.equals("/mdata/msgtj") || path.equals("/mdata/errtj")) && post) {
            StringBuilder sb = new StringBuilder(path.substring(7));
            for (Map.Entry<String, String> e : new TreeMap<String, String>(params(form)).entrySet()) {
                sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
            }
            events.add(sb.toString());
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("code", 0);
            m.put("count", events.size());
            return json(r, 200, m);
        }
        if (host.equals("update.example") && path.equals("/api/check")) {
            return updateCheck(r, q, line);
        }
        if (host.equals("api.appstore.example") && path.equals("/api/down/tjapp_api.php")) {
            return blankdoor(r, q.get("packagename"));
        }
        // Umeng's real log hosts accept analytics uploads, while this stub answers every request
        // to them with 404.
        if (host.equals("alog.umeng.com") || host.equals("alog.umengcloud.com")) {
            return text(r, 404, "not found");
        }
        unexpected.add("unexpected host/path: " + line);
        return text(r, 404, "not found");
    }

    private Reply appList(Reply r, String model) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        List<App> apps = listed(model);
        m.put("allnum", apps.size());
        for (int i = 0; i < apps.size(); i++) {
            App a = apps.get(i);
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("appico", "http://apps.example/icons/" + a.icon);
            item.put("apptitle", a.apptitle);
            item.put("dburl", a.dburl == null ? "" : a.dburl);
            item.put("downurl", apkUrl(a.apk));
            item.put("appid", a.appid);
            item.put("packname", a.packname);
            item.put("appcode", String.valueOf(a.versionCode));
            item.put("banben", a.versionName);
            m.put(String.valueOf(i + 1), item);
        }
        return json(r, 200, m);
    }

    private Reply recommend(Reply r, String model) {
        for (App a : listed(model)) {
            if (a.recommend) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("title", a.apptitle + "\n" + a.subtitle);
                m.put("appid", a.appid);
                m.put("packname", a.packname);
                return json(r, 200, m);
            }
        }
        return text(r, 404, "no recommendation");
    }

    private List<App> listed(String model) {
        List<App> l = new ArrayList<App>();
        for (App a : catalog.apps) {
            if (a.models == null || a.models.contains(model)) {
                l.add(a);
            }
        }
        return l;
    }

    private Reply apk(Reply r, String name, String range) throws IOException {
        gets.put(name, gets(name) + 1);
        if (range != null) {
            if (!ranges.containsKey(name)) {
                ranges.put(name, new ArrayList<String>());
            }
            ranges.get(name).add(range);
        }
        File f = new File(new File(dataDir, "apk"), name);
        if (name.contains("/") || !f.isFile()) {
            unexpected.add("unknown apk: " + name);
            return text(r, 404, "not found");
        }
        Integer fails = failFirst.get(name);
        if (fails != null && fails > 0) {
            failFirst.put(name, fails - 1);
            return text(r, 500, "failing");
        }
        byte[] data = readAll(new FileInputStream(f));
        r.type = "application/vnd.android.package-archive";
        r.headers.put("Accept-Ranges", "bytes");
        Integer ms = slow.get(name);
        r.slow = ms == null ? 0 : ms;
        if (range == null) {
            r.code = 200;
            r.body = data;
            return r;
        }
        Matcher mt = RANGE.matcher(range.trim());
        long start = mt.matches() ? Long.parseLong(mt.group(1)) : data.length;
        long end = mt.matches() && mt.group(2).length() > 0 ? Long.parseLong(mt.group(2)) : data.length - 1;
        end = Math.min(end, data.length - 1);
        if (start >= data.length || end < start) {
            r.headers.put("Content-Range", "bytes */" + data.length);
            r.code = 416;
            r.slow = 0;
            return r;
        }
        r.code = 206;
        r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        r.body = Arrays.copyOfRange(data, (int) start, (int) end + 1);
        return r;
    }

    private Reply messageList(Reply r) {
        List<Object> list = new ArrayList<Object>();
        for (Message msg : messages) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("openid", msg.openid);
            m.put("type", msg.type);
            if (msg.typeId != null) {
                m.put("typeId", msg.typeId);
            }
            m.put("title", msg.title);
            m.put("details", msg.details);
            m.put("pic", "http://api.example/img/" + msg.pic);
            m.put("litpic", "http://api.example/img/" + msg.litpic);
            if (msg.appid != null) {
                m.put("appid", msg.appid);
                for (App a : catalog.apps) {
                    if (a.appid.equals(msg.appid)) {
                        appFields(m, a);
                    }
                }
            }
            list.add(m);
        }
        Map<String, Object> page = new LinkedHashMap<String, Object>();
        page.put("messageList", list);
        for (App a : catalog.apps) {
            if (a.packname.equals(catalog.marketPackage)) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("appid", a.appid);
                m.put("litpic", "http://apps.example/icons/" + a.icon);
                appFields(m, a);
                page.put("dalviNo", m);
            }
        }
        return json(r, 200, page);
    }

    private void appFields(Map<String, Object> m, App a) {
        m.put("baoming", a.packname);
        m.put("appname", a.apptitle);
        m.put("appver", a.versionName);
        m.put("length", new File(new File(dataDir, "apk"), a.apk).length());
        m.put("downurl", apkUrl(a.apk));
        m.put("appcode", a.versionCode);
    }

    private Reply updateCheck(Reply r, Map<String, String> q, String line) {
        if (!catalog.update.appkey.equals(q.get("appkey"))) {
            requests.add("bad appkey: " + line);
            return text(r, 403, "bad appkey");
        }
        int installed = Integer.parseInt(q.get("versionCode"));
        Build best = null;
        for (Build b : catalog.update.builds) {
            if (b.packname.equals(q.get("packagename")) && (best == null || b.versionCode > best.versionCode)) {
                best = b;
            }
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        if (best == null || best.versionCode <= installed) {
            m.put("code", installed);
            return json(r, 200, m);
        }
        long size = new File(new File(dataDir, "apk"), best.apk).length();
        m.put("code", best.versionCode);
        m.put("newVersion", best.versionName);
        m.put("size", String.format(Locale.US, "%.2fMB", size / 1048576.0));
        m.put("updateLog", best.updateLog);
        m.put("updateMdl", best.updateMdl);
        m.put("isMktUpt", best.isMktUpt);
        m.put("detailUrl", "http://update.example/detail/" + best.packname);
        m.put("downUrl", apkUrl(best.apk));
        String market = "";
        for (App a : catalog.apps) {
            if (a.packname.equals(catalog.marketPackage)) {
                market = apkUrl(a.apk);
            }
        }
        m.put("mktDownUrl", market);
        return json(r, 200, m);
    }

    private Reply blankdoor(Reply r, String packname) throws IOException {
        for (Blank b : catalog.blankdoor) {
            if (b.packname.equals(packname)) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("versionCode", b.versionCode);
                m.put("url", apkUrl(b.apk));
                m.put("reurl", "http://app.store.example/apk/" + b.apk);
                m.put("reurl2", "");
                m.put("md5v", md5(new File(new File(dataDir, "apk"), b.apk)));
                return json(r, 200, m);
            }
        }
        return text(r, 404, "no build");
    }

    private static String apkUrl(String apk) {
        return "http://app.market.example/apk/" + apk;
    }

    private Reply file(Reply r, File dir, String name, String type) throws IOException {
        File f = new File(dir, name);
        if (name.contains("/") || !f.isFile()) {
            return text(r, 404, "not found");
        }
        r.code = 200;
        r.type = type;
        r.body = readAll(new FileInputStream(f));
        return r;
    }

    private Reply text(Reply r, int code, String s) {
        r.code = code;
        r.body = s.getBytes(Charset.forName(UTF8));
        return r;
    }

    private Reply json(Reply r, int code, Object o) {
        r.code = code;
        r.type = "application/json; charset=utf-8";
        r.body = gson.toJson(o).getBytes(Charset.forName(UTF8));
        return r;
    }

    private static Map<String, String> params(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null || s.length() == 0) {
            return m;
        }
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq < 0) {
                m.put(URLDecoder.decode(kv, UTF8), "");
            } else {
                m.put(URLDecoder.decode(kv.substring(0, eq), UTF8), URLDecoder.decode(kv.substring(eq + 1), UTF8));
            }
        }
        return m;
    }

    private static String md5(File f) throws IOException {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(readAll(new FileInputStream(f)));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String readText(File f) throws IOException {
        return new String(readAll(new FileInputStream(f)), UTF8);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(new File(args.length > 1 ? args[1] : "stubs/data"),
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.verbose = true;
        System.out.println(s.getPort());
    }
}
