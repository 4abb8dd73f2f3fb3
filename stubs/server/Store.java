// Stand-in for the app's backend (the maker's server can't be had here): the state it keeps
// (users, tokens, codes, relations on both sides, friend requests, phone books) and the rules of
// the app's calls, saved as JSON in the data folder so that it survives a restart.

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Store {

    static class ApiError extends Exception {
        final int code;
        Object result;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class User {
        String id, jid, pid, username, alphabetic, gender = "", country, mobile, profile = "",
                avatarUrlPath = "", avatarUrlName = "", status, type = "n";
        long createTime;
        String password = "", token = "", deviceId = "", deviceType = "", appGeneratedId = "";
    }

    /** One side of a relation: what owner sees of other. */
    static class Rel {
        String relation = "-", remarks = "", validation = "", source = "";
        long createTime, confirmTime;
    }

    static class Code {
        String code;
        long expires;
        boolean used;
    }

    static class Num {
        String number, discription;
    }

    static class PhoneEntry {
        String id, name;
        List<Num> numbers;
    }

    static class State {
        int nextId = 10001;
        Map<String, User> users = new LinkedHashMap<>();
        Map<String, Rel> rels = new LinkedHashMap<>();
        Map<String, String> oldTokens = new LinkedHashMap<>();
        Map<String, Code> codes = new LinkedHashMap<>();
        Map<String, List<PhoneEntry>> phoneBooks = new LinkedHashMap<>();
    }

    static final Gson GSON = new Gson();
    static final long REQUEST_VALID = 1296000L;
    final File file;
    final long codeTtl;
    final Xmpp xmpp;
    State s = new State();
    final SecureRandom random = new SecureRandom();

    Store(File dataDir, long codeTtl, Xmpp xmpp) throws Exception {
        this.file = new File(dataDir, "state.json");
        this.codeTtl = codeTtl;
        this.xmpp = xmpp;
        if (file.exists()) {
            s = GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), State.class);
        }
    }

    void save() throws Exception {
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), GSON.toJson(s).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String nz(String v) {
        return v == null ? "" : v.trim();
    }

    static String hex(String alg, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(alg).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The phone-book hash of the app's common/util/EncryptMobile: "0086" + number + check digit, MD5. */
    static String mobileHash(String mobile) {
        String full = "0086" + mobile;
        long n = Long.parseLong(full);
        long sum = 0;
        while (n != 0) {
            sum += (n % 10) * 13;
            n /= 10;
        }
        return hex("MD5", full + (sum % 10));
    }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---- users and codes ----

    static String country(String c) {
        c = nz(c);
        if (c.isEmpty()) {
            return "+86";
        }
        return c.startsWith("+") ? c : "+" + c;
    }

    static String mobile(String country, String m) throws ApiError {
        m = nz(m).replace(" ", "").replace("-", "");
        boolean ok = "+86".equals(country) ? m.matches("1\\d{10}") : m.matches("\\d{4,15}");
        if (!ok || !country.matches("\\+\\d{1,4}")) {
            throw new ApiError(10002, "invalid mobile number");
        }
        return m;
    }

    User byMobile(String country, String mobile) {
        for (User u : s.users.values()) {
            if (u.country.equals(country) && u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    User byId(String id) throws ApiError {
        User u = s.users.get(nz(id));
        if (u == null) {
            throw new ApiError(20003, "user not found");
        }
        return u;
    }

    void sendCode(String purpose, String country, String mobile) {
        Code c = new Code();
        c.code = String.format("%06d", random.nextInt(1000000));
        c.expires = now() + codeTtl;
        s.codes.put(purpose + ":" + country + mobile, c);
        System.out.println("[sms] to " + country + " " + mobile + " code " + c.code + " (" + purpose + ", valid " + codeTtl + " s)");
    }

    void checkCode(String purpose, String country, String mobile, String code, boolean use) throws ApiError {
        Code c = s.codes.get(purpose + ":" + country + mobile);
        if (c == null || !c.code.equals(nz(code))) {
            throw new ApiError(10007, "wrong identify code");
        }
        if (c.used) {
            throw new ApiError(10005, "identify code already used");
        }
        if (c.expires < now()) {
            throw new ApiError(10006, "identify code expired");
        }
        c.used = use;
    }

    static void checkPassword(String password) throws ApiError {
        if (!nz(password).matches("[a-zA-Z0-9]{6,16}")) {
            throw new ApiError(10008, "bad password format");
        }
    }

    String passHash(User u, String password) {
        return hex("SHA-256", u.id + ":" + nz(password));
    }

    User auth(String token) throws ApiError {
        token = nz(token);
        if (token.isEmpty()) {
            throw new ApiError(10011, "token needed");
        }
        for (User u : s.users.values()) {
            if (token.equals(u.token)) {
                return u;
            }
        }
        if (s.oldTokens.containsKey(token)) {
            throw new ApiError(10018, "signed in elsewhere");
        }
        throw new ApiError(10012, "token invalid");
    }

    /** A new token for u (the old one now answers 10018), also set as the XMPP password. */
    JsonObject signIn(User u, Map<String, String> device) throws Exception {
        if (!u.token.isEmpty()) {
            s.oldTokens.put(u.token, u.id);
        }
        u.token = newToken();
        u.deviceId = nz(device.get("device_id"));
        u.deviceType = nz(device.get("device_type"));
        u.appGeneratedId = nz(device.get("app_generated_id"));
        if (!xmpp.register(u.id, u.token)) {
            throw new ApiError(10010, "token generation failed");
        }
        JsonObject o = new JsonObject();
        o.addProperty("token", u.token);
        o.add("userInfo", info(u));
        return o;
    }

    User newUser(String country, String mobile, String status) {
        User u = new User();
        u.id = String.valueOf(s.nextId++);
        u.pid = u.id;
        u.jid = u.id + "@localhost";
        u.country = country;
        u.mobile = mobile;
        u.status = status;
        u.username = "";
        u.alphabetic = "";
        u.createTime = now();
        s.users.put(u.id, u);
        return u;
    }

    static void setName(User u, String name) {
        u.username = name;
        u.alphabetic = name.toLowerCase();
    }

    static JsonObject info(User u) {
        JsonObject o = GSON.toJsonTree(u).getAsJsonObject();
        o.remove("password");
        o.remove("token");
        o.remove("deviceId");
        o.remove("deviceType");
        o.remove("appGeneratedId");
        return o;
    }

    // ---- relations ----

    Rel rel(String owner, String other) {
        Rel r = s.rels.get(owner + ">" + other);
        if (r == null) {
            r = new Rel();
            s.rels.put(owner + ">" + other, r);
        }
        return r;
    }

    String rel0(String owner, String other) {
        Rel r = s.rels.get(owner + ">" + other);
        return r == null ? "-" : r.relation;
    }

    /** The name under which me keeps other's number in the phone book, or "". */
    String nameInPhone(User me, User other) {
        List<PhoneEntry> book = s.phoneBooks.get(me.id);
        if (book == null || !"+86".equals(other.country)) {
            return "";
        }
        String h = mobileHash(other.mobile);
        for (PhoneEntry e : book) {
            for (Num n : e.numbers) {
                if (h.equals(n.number)) {
                    return nz(e.name);
                }
            }
        }
        return "";
    }

    JsonObject contact(User me, User other) {
        JsonObject o = new JsonObject();
        Rel r = s.rels.containsKey(me.id + ">" + other.id) ? rel(me.id, other.id) : new Rel();
        o.addProperty("relation", me == other ? "s" : r.relation);
        o.add("userInfo", info(other));
        o.addProperty("remarks", r.remarks);
        o.addProperty("createTime", r.createTime);
        o.addProperty("confirmTime", r.confirmTime);
        o.addProperty("validation", r.validation);
        o.addProperty("source", r.source);
        o.addProperty("nameInPhone", nameInPhone(me, other));
        return o;
    }

    JsonArray contacts(User me, boolean requests) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Rel> e : s.rels.entrySet()) {
            String[] k = e.getKey().split(">");
            Rel r = e.getValue();
            boolean show = requests ? r.createTime > 0 : !"-".equals(r.relation);
            if (k[0].equals(me.id) && show && s.users.containsKey(k[1])) {
                a.add(contact(me, s.users.get(k[1])));
            }
        }
        return a;
    }

    JsonObject add(User me, String id, String message) throws Exception {
        User o = byId(id);
        if (o == me) {
            throw new ApiError(20001, "cannot add yourself");
        }
        Rel mine = rel(me.id, o.id), theirs = rel(o.id, me.id);
        boolean fresh = mine.createTime + REQUEST_VALID >= now();
        if ("f".equals(mine.relation)) {
            throw new ApiError(30007, "already friends");
        }
        if ("b".equals(mine.relation)) {
            throw new ApiError(20001, "unblock first");
        }
        if ("r".equals(mine.relation) && fresh) {
            throw new ApiError(30009, "request already sent");
        }
        if ("w".equals(mine.relation) && fresh) {
            confirm(me, o.id);
        } else {
            mine.relation = "r";
            mine.createTime = now();
            mine.validation = nz(message);
            mine.source = "";
            if (!"b".equals(theirs.relation)) {
                theirs.relation = "w";
                theirs.createTime = mine.createTime;
                theirs.validation = mine.validation;
                theirs.source = "";
                xmpp.notify(o.id, "add_contact", mine.validation, contact(o, me).toString());
            }
        }
        JsonObject t = new JsonObject();
        t.addProperty("createTime", mine.createTime);
        return t;
    }

    void confirm(User me, String id) throws Exception {
        User o = byId(id);
        Rel mine = rel(me.id, o.id), theirs = rel(o.id, me.id);
        if (!"w".equals(mine.relation)) {
            throw new ApiError(30010, "no request to confirm");
        }
        mine.relation = "f";
        mine.source = "r";
        mine.confirmTime = now();
        if (!"b".equals(theirs.relation)) {
            theirs.relation = "f";
            theirs.source = "s";
            theirs.confirmTime = mine.confirmTime;
        }
        xmpp.notify(o.id, "confirm_contact", "confirm_contact", contact(o, me).toString());
    }

    Rel friend(User me, String id) throws ApiError {
        User o = byId(id);
        String r = rel0(me.id, o.id);
        if (!"f".equals(r) && !"b".equals(r)) {
            throw new ApiError(30008, "not your friend");
        }
        return rel(me.id, o.id);
    }

    void delete(User me, String id) throws ApiError {
        Rel mine = friend(me, id), theirs = rel(nz(id), me.id);
        mine.relation = "-";
        mine.source = "";
        if (!"b".equals(theirs.relation)) {
            theirs.relation = "-";
            theirs.source = "";
        }
    }

    void block(User me, String id, boolean block) throws ApiError {
        User o = byId(id);
        Rel mine = rel(me.id, o.id);
        if (block && "b".equals(mine.relation)) {
            throw new ApiError(30011, "already blocked");
        }
        if (!block && "f".equals(mine.relation)) {
            throw new ApiError(30012, "not blocked");
        }
        if (!"f".equals(mine.relation) && !"b".equals(mine.relation)) {
            throw new ApiError(block ? 30013 : 30014, "not your friend");
        }
        mine.relation = block ? "b" : "f";
    }

    /** Whether me may send a message to user id: 0, or the 40006-40009 code. */
    int messageCheck(User me, String id) {
        if ("b".equals(rel0(nz(id), me.id))) {
            return 40006;
        }
        String r = rel0(me.id, nz(id));
        return "b".equals(r) ? 40007 : "r".equals(r) ? 40008 : "f".equals(r) ? 0 : 40009;
    }

    JsonObject search(User me, String key) throws ApiError {
        key = nz(key).replace(" ", "");
        for (User u : s.users.values()) {
            if ("n".equals(u.status) && (key.equals(u.id) || key.equals(u.pid) || key.equals(u.mobile)
                    || key.equals(u.country + u.mobile))) {
                return contact(me, u);
            }
        }
        throw new ApiError(20003, "user not found");
    }

    JsonObject invite(User me, String country, String mobiles, String message) throws Exception {
        String m = null;
        for (String one : nz(mobiles).split(",")) {
            try {
                m = mobile(country(country), one);
                break;
            } catch (ApiError e) {
                m = null;
            }
        }
        if (m == null) {
            throw new ApiError(30002, "invalid mobile number");
        }
        User o = byMobile(country(country), m);
        if (o == me) {
            throw new ApiError(30003, "cannot invite yourself");
        }
        if (o == null) {
            o = newUser(country(country), m, "p");
            xmpp.register(o.id, newToken());
        }
        if ("n".equals(o.status)) {
            if ("-".equals(rel0(me.id, o.id))) {
                add(me, o.id, message);
            }
        } else {
            Rel mine = rel(me.id, o.id), theirs = rel(o.id, me.id);
            mine.relation = "r";
            theirs.relation = "w";
            mine.createTime = theirs.createTime = now();
            mine.validation = theirs.validation = nz(message);
            System.out.println("[sms] to " + o.country + " " + o.mobile + " invitation from " + me.username + ": " + nz(message));
        }
        return contact(me, o);
    }

    void syncPhoneBook(User me, String body) {
        List<PhoneEntry> book = new ArrayList<>();
        for (PhoneEntry e : GSON.fromJson(body, PhoneEntry[].class)) {
            if (e != null && e.id != null) {
                if (e.numbers == null) {
                    e.numbers = new ArrayList<>();
                }
                book.add(e);
            }
        }
        s.phoneBooks.put(me.id, book);
    }

    JsonArray phoneList(User me) {
        JsonArray a = new JsonArray();
        List<PhoneEntry> book = s.phoneBooks.get(me.id);
        if (book == null) {
            return a;
        }
        Map<String, User> byHash = new LinkedHashMap<>();
        for (User u : s.users.values()) {
            if ("+86".equals(u.country) && u != me) {
                byHash.put(mobileHash(u.mobile), u);
            }
        }
        for (PhoneEntry e : book) {
            User match = null;
            for (Num n : e.numbers) {
                if (match == null) {
                    match = byHash.get(n.number);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id);
            o.addProperty("name", nz(e.name));
            o.addProperty("alphabetic", nz(e.name).toLowerCase());
            o.addProperty("phone", "");
            o.addProperty("relation", match == null ? "-" : rel0(me.id, match.id));
            if (match != null) {
                o.add("userInfo", info(match));
            }
            a.add(o);
        }
        return a;
    }
}
