// Stand-in for the app's backend (the maker's server can't be had here): every call the app makes
// (RequestService, UrlUtil) on one port, with the {resultCode, resultMsg, result} envelope, query
// or form parameters on POST, the token and device headers, multipart uploads, and Range on downloads.
// Usage: java -cp gson.jar:classes Server <port> <data folder> [prosody config]
// Env: SERVER_URL (base of the URLs it hands out, default http://127.0.0.1:<port>), CODE_TTL (s).

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class Server {

    interface Call {
        Object run(Req r) throws Exception;
    }

    static class Req {
        HttpExchange ex;
        Map<String, String> q = new HashMap<>();
        byte[] body;

        String q(String k) {
            return Store.nz(q.get(k));
        }

        String h(String k) {
            return Store.nz(ex.getRequestHeaders().getFirst(k));
        }

        Map<String, String> device() {
            Map<String, String> d = new HashMap<>();
            for (String k : new String[]{"device_id", "device_type", "app_generated_id"}) {
                d.put(k, h(k));
            }
            return d;
        }
    }

    static Store store;
    static File data;
    static String base;
    static final Map<String, Call> open = new LinkedHashMap<>();
    static final Map<String, Call> user = new LinkedHashMap<>();
    static Store.User me;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        data = new File(args[1]);
        new File(data, "videos").mkdirs();
        new File(data, "images").mkdirs();
        base = System.getenv("SERVER_URL") != null ? System.getenv("SERVER_URL") : "http://127.0.0.1:" + port;
        long ttl = System.getenv("CODE_TTL") != null ? Long.parseLong(System.getenv("CODE_TTL")) : 300;
        store = new Store(data, ttl, new Xmpp(args.length > 2 ? args[2] : null));
        File version = new File(data, "version.json");
        if (!version.exists()) {
            Files.write(version.toPath(), ("{\"patchVersion\": \"\", \"patchFile\": \"\", \"updateVersion\": \"\","
                    + " \"apkFile\": \"\", \"forceUpdate\": false, \"updateLog\": \"\"}\n").getBytes(StandardCharsets.UTF_8));
        }
        routes();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", Server::handle);
        http.start();
        System.out.println("[http] listening on " + base + ", data in " + data);
    }

    static void routes() {
        open.put("/user/register/check", r -> {
            String c = Store.country(r.q("country")), m = Store.mobile(c, r.q("mobile"));
            Store.User u = store.byMobile(c, m);
            if (u != null && "n".equals(u.status)) {
                return true;
            }
            store.sendCode("register", c, m);
            return false;
        });
        open.put("/user/register/identifycode", r -> {
            String c = Store.country(r.q("country")), m = Store.mobile(c, r.q("mobile"));
            store.sendCode("register", c, m);
            return true;
        });
        open.put("/user/register/checkidentifycode", r -> {
            String c = Store.country(r.q("country"));
            store.checkCode("register", c, Store.mobile(c, r.q("mobile")), r.q("identifycode"), false);
            return true;
        });
        open.put("/user/register", r -> {
            String c = Store.country(r.q("country")), m = Store.mobile(c, r.q("mobile"));
            Store.User u = store.byMobile(c, m);
            if (u != null && "n".equals(u.status)) {
                throw new Store.ApiError(20002, "already registered");
            }
            Store.checkPassword(r.q("password"));
            if (r.q("username").isEmpty() || r.q("username").length() > 16) {
                throw new Store.ApiError(20001, "bad nickname");
            }
            store.checkCode("register", c, m, r.q("identifycode"), true);
            u = u != null ? u : store.newUser(c, m, "n");
            u.status = "n";
            u.password = store.passHash(u, r.q("password"));
            Store.setName(u, r.q("username"));
            return store.signIn(u, r.device());
        });
        open.put("/user/login", r -> {
            String c = Store.country(r.q("country")), m = Store.mobile(c, r.q("mobile"));
            Store.User u = store.byMobile(c, m);
            if (u == null || !"n".equals(u.status)) {
                throw new Store.ApiError(20003, "user not found");
            }
            if (!u.password.equals(store.passHash(u, r.q("password")))) {
                throw new Store.ApiError(10009, "wrong password");
            }
            return store.signIn(u, r.device());
        });
        open.put("/user/changepassword/identifycode", r -> {
            String c = Store.country(r.q("country")), m = Store.mobile(c, r.q("mobile"));
            Store.User u = store.byMobile(c, m);
            if (u == null || !"n".equals(u.status)) {
                throw new Store.ApiError(20003, "user not found");
            }
            store.sendCode("password", c, m);
            return true;
        });
        open.put("/user/changepassword/checkidentifycode", r -> {
            String c = Store.country(r.q("country"));
            store.checkCode("password", c, Store.mobile(c, r.q("mobile")), r.q("identifycode"), false);
            return true;
        });
        open.put("/user/changepassword", r -> {
            String c = Store.country(r.q("country")), m = Store.mobile(c, r.q("mobile"));
            Store.User u = store.byMobile(c, m);
            if (u == null || !"n".equals(u.status)) {
                throw new Store.ApiError(20003, "user not found");
            }
            Store.checkPassword(r.q("password"));
            store.checkCode("password", c, m, r.q("identifycode"), true);
            u.password = store.passHash(u, r.q("password"));
            return store.signIn(u, r.device());
        });
        open.put("/version/checkupdate", Server::checkUpdate);
        user.put("/user/set/password", r -> {
            if (!me.password.equals(store.passHash(me, r.q("oldpassword")))) {
                throw new Store.ApiError(10009, "wrong password");
            }
            Store.checkPassword(r.q("newpassword"));
            me.password = store.passHash(me, r.q("newpassword"));
            return true;
        });
        user.put("/user/set/username", r -> {
            if (r.q("username").isEmpty() || r.q("username").length() > 16) {
                throw new Store.ApiError(20001, "bad nickname");
            }
            Store.setName(me, r.q("username"));
            return true;
        });
        user.put("/user/set/gender", r -> {
            if (!r.q("gender").matches("male|female")) {
                throw new Store.ApiError(20004, "gender error");
            }
            me.gender = r.q("gender");
            return true;
        });
        user.put("/user/set/profile", r -> {
            if (r.q("profile").length() > 45) {
                throw new Store.ApiError(20001, "profile too long");
            }
            me.profile = r.q("profile");
            return true;
        });
        user.put("/user/set/avatar", r -> {
            me.avatarUrlPath = r.q("urlpath");
            me.avatarUrlName = r.q("urlname");
            return true;
        });
        user.put("/contact/list", r -> store.contacts(me, false));
        user.put("/contact/listnew", r -> store.contacts(me, true));
        user.put("/contact/search", r -> store.search(me, r.q("key")));
        user.put("/contact/add", r -> store.add(me, r.q("id"), r.q("message")));
        user.put("/contact/confirm", r -> {
            store.confirm(me, r.q("id"));
            return true;
        });
        user.put("/contact/delete", r -> {
            store.delete(me, r.q("id"));
            return true;
        });
        user.put("/contact/remark", r -> {
            store.friend(me, r.q("id")).remarks = r.q("remark");
            return true;
        });
        user.put("/contact/block", r -> {
            store.block(me, r.q("id"), true);
            return true;
        });
        user.put("/contact/unblock", r -> {
            store.block(me, r.q("id"), false);
            return true;
        });
        user.put("/contact/phone/invite", r -> store.invite(me, r.q("country"), r.q("mobile"), r.q("message")));
        user.put("/contact/phonebook", r -> {
            store.syncPhoneBook(me, new String(r.body, StandardCharsets.UTF_8));
            return store.phoneList(me);
        });
        user.put("/contact/phone/sync", r -> {
            store.syncPhoneBook(me, new String(r.body, StandardCharsets.UTF_8));
            return true;
        });
        user.put("/contact/phone/list", r -> store.phoneList(me));
        user.put("/upload/image", Server::uploadFile);
        user.put("/upload/audio", Server::uploadFile);
        user.put("/upload/chat/video/part", r -> uploadVideo(r, false));
        user.put("/upload/chat/video/complete", r -> uploadVideo(r, true));
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            System.out.println("[http] " + ex.getRequestMethod() + " " + ex.getRequestURI());
            if (path.startsWith("/download/")) {
                try {
                    store.auth(ex.getRequestHeaders().getFirst("token"));
                } catch (Store.ApiError e) {
                    reply(ex, 401, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                serve(ex, new File(data, "videos"), path.substring("/download/".length()));
            } else if (path.startsWith("/chat_videos/")) {
                serve(ex, new File(data, "videos"), path.substring("/chat_videos/".length()));
            } else if (path.startsWith("/images/")) {
                serve(ex, new File(data, "images"), path.substring("/images/".length()));
            } else if (path.startsWith("/update/")) {
                JsonObject v = versionSettings();
                String name = path.substring("/update/".length());
                for (String k : new String[]{"patchFile", "apkFile"}) {
                    File f = settingFile(v, k);
                    if (f != null && f.getName().equals(name)) {
                        serve(ex, f.getParentFile(), name);
                        return;
                    }
                }
                reply(ex, 404, "text/plain", new byte[0]);
            } else {
                api(ex, path.startsWith("/") ? path : "/" + path);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            try {
                reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    static void api(HttpExchange ex, String path) throws Exception {
        Req r = new Req();
        r.ex = ex;
        r.body = Xmpp.readAll(ex.getRequestBody());
        String raw = ex.getRequestURI().getRawQuery();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            String form = new String(r.body, StandardCharsets.UTF_8);
            raw = raw == null ? form : raw + "&" + form;
        }
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
                r.q.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        JsonObject env = new JsonObject();
        env.add("result", new JsonObject());
        synchronized (store) {
            try {
                Call call = open.get(path);
                if (call == null && user.containsKey(path)) {
                    call = user.get(path);
                    me = store.auth(path.equals("/upload/image") || path.equals("/upload/audio") ? r.q("token") : r.h("token"));
                }
                if (call == null) {
                    reply(ex, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                env.add("result", Store.GSON.toJsonTree(call.run(r)));
                env.addProperty("resultCode", 200);
                env.addProperty("resultMsg", "success");
            } catch (Store.ApiError e) {
                env.addProperty("resultCode", e.code);
                env.addProperty("resultMsg", e.getMessage());
                if (e.result != null) {
                    env.add("result", Store.GSON.toJsonTree(e.result));
                }
                System.out.println("[http] " + path + " -> " + e.code + " " + e.getMessage());
            } finally {
                me = null;
                store.save();
            }
        }
        reply(ex, 200, "application/json; charset=utf-8", env.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    /** Sends dir/name, honouring "Range: bytes=N-" or "bytes=N-M". */
    static void serve(HttpExchange ex, File dir, String name) throws Exception {
        File f = new File(dir, URLDecoder.decode(name, "UTF-8"));
        if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !f.isFile()) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.trim().startsWith("bytes=")) {
            String[] p = range.trim().substring(6).split("-", -1);
            from = Long.parseLong(p[0].trim());
            if (p.length > 1 && !p[1].trim().isEmpty()) {
                to = Math.min(to, Long.parseLong(p[1].trim()));
            }
            if (from >= len) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                reply(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        String n = f.getName();
        String type = n.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : n.endsWith(".ts") ? "video/mp2t"
                : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".png") ? "image/png" : n.endsWith(".zip") ? "application/zip"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || count == 0 ? -1 : count);
        if (!head) {
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                in.seek(from);
                OutputStream out = ex.getResponseBody();
                byte[] buf = new byte[65536];
                while (count > 0) {
                    int k = in.read(buf, 0, (int) Math.min(buf.length, count));
                    if (k <= 0) {
                        break;
                    }
                    out.write(buf, 0, k);
                    count -= k;
                }
            }
        }
    }

    /** The parts of a multipart/form-data body: name to content. */
    static Map<String, byte[]> multipart(Req r) throws Store.ApiError {
        Map<String, byte[]> parts = new HashMap<>();
        String ct = String.valueOf(r.ex.getRequestHeaders().get("Content-Type"));
        int b = ct.indexOf("boundary=");
        if (b < 0) {
            throw new Store.ApiError(40001, "no file");
        }
        String boundary = ct.substring(b + 9).split("[;,\\]]")[0].replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(head);
            if (m.find()) {
                byte[] content = new byte[next - headEnd - 4];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                parts.put(m.group(1), content);
            }
            pos = next + 2;
        }
        return parts;
    }

    static int indexOf(byte[] a, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (a[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** /upload/image and /upload/audio: part "file", answered with UrlInfo. */
    static Object uploadFile(Req r) throws Exception {
        byte[] file = multipart(r).get("file");
        if (file == null || file.length == 0) {
            throw new Store.ApiError(40001, "no file");
        }
        String name = UUID.randomUUID().toString().replace("-", "")
                + (r.ex.getRequestURI().getPath().endsWith("audio") ? ".audio" : ".jpg");
        Files.write(new File(data, "images/" + name).toPath(), file);
        JsonObject o = new JsonObject();
        o.addProperty("urlPath", base + "/images");
        o.addProperty("urlName", name);
        return o;
    }

    /**
     * Chat video: headers vid, fname, tuid; part "video" (a segment) or parts "m3u8" and "capture".
     * Stored as videos/<uid>-<vid>/ with the playlist <uid>-<vid>.m3u8, so the id
     * "<uid>-<vid>/<uid>-<vid>.m3u8" serves at /download/<id> and /chat_videos/<id>.
     */
    static Object uploadVideo(Req r, boolean complete) throws Exception {
        String vid = r.h("vid"), fname = r.h("fname");
        if (!vid.matches("[0-9A-Za-z_]+") || !fname.matches("[0-9A-Za-z_.]+") || fname.startsWith(".")) {
            throw new Store.ApiError(40003, "no file path");
        }
        String folder = me.id + "-" + vid;
        JsonObject info = new JsonObject();
        info.addProperty("id", folder + "/" + folder + ".m3u8");
        info.addProperty("type", "m3u8");
        int forbidden = store.messageCheck(me, r.h("tuid"));
        if (forbidden != 0) {
            Store.ApiError e = new Store.ApiError(forbidden, "message not allowed");
            e.result = complete ? info : new JsonObject();
            throw e;
        }
        Map<String, byte[]> parts = multipart(r);
        File dir = new File(data, "videos/" + folder);
        dir.mkdirs();
        if (!complete) {
            byte[] video = parts.get("video");
            if (video == null || video.length == 0) {
                throw new Store.ApiError(40001, "no file");
            }
            Files.write(new File(dir, fname).toPath(), video);
            return new JsonObject();
        }
        byte[] m3u8 = parts.get("m3u8"), capture = parts.get("capture");
        if (m3u8 == null || capture == null) {
            throw new Store.ApiError(40002, "file count wrong");
        }
        Files.write(new File(dir, folder + ".m3u8").toPath(), m3u8);
        Files.write(new File(dir, folder + ".jpg").toPath(), capture);
        info.addProperty("captureUrlPath", base + "/chat_videos/" + folder);
        info.addProperty("captureUrlName", folder + ".jpg");
        System.out.println("[video] " + me.id + " -> " + r.h("tuid") + ": " + info.get("id").getAsString());
        return info;
    }

    static JsonObject versionSettings() throws Exception {
        String text = new String(Files.readAllBytes(new File(data, "version.json").toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static File settingFile(JsonObject v, String key) {
        String name = v.has(key) ? v.get(key).getAsString().trim() : "";
        if (name.isEmpty()) {
            return null;
        }
        File f = new File(name);
        return f.isAbsolute() ? f : new File(data, name);
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** Answers from version.json of the data folder: a patch when patchFile names one, an APK when apkFile does. */
    static Object checkUpdate(Req r) throws Exception {
        JsonObject v = versionSettings(), client = null;
        try {
            client = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            // the body's format is the app's; without it every named file is offered
        }
        File patch = settingFile(v, "patchFile"), apk = settingFile(v, "apkFile");
        JsonObject o = new JsonObject();
        o.addProperty("needPatch", patch != null && !str(v, "patchVersion").equals(str(client, "patchVersion")));
        o.addProperty("patchVersion", str(v, "patchVersion"));
        o.addProperty("patchUrl", patch == null ? "" : base + "/update/" + patch.getName());
        o.addProperty("needUpdate", apk != null && !str(v, "updateVersion").equals(str(client, "versionCode")));
        o.addProperty("updateVersion", str(v, "updateVersion"));
        o.addProperty("updateUrl", apk == null ? "" : base + "/update/" + apk.getName());
        o.addProperty("forceUpdate", v.has("forceUpdate") && v.get("forceUpdate").getAsBoolean());
        o.addProperty("updateLog", str(v, "updateLog"));
        return o;
    }
}
