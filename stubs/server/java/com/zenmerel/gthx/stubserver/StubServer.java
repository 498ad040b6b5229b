/*
 * Stand-in for the app's backend (the JSON API that ApiManager calls), for the Google Places web
 * service (maps.googleapis.com nearby search and autocomplete) and for the S3 object store the AWS
 * TransferUtility uploads to. It is for local runs and tests only: one in-memory HTTP server on
 * 127.0.0.1, seeded from stubs/server/seed.json (or -Dgthx.seed=<path>), with nothing persisted.
 * API answers are 2xx with a JSON body; errors are {"status":false,"errcode":...,"error":...}.
 * Start: StubServer.start(0) in a test, or main [port] from the repository root.
 */
package com.zenmerel.gthx.stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.*;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * One in-memory HTTP server takes three kinds of traffic: handle parses each exchange into a Req
 * and sends /files/ paths to files, paths whose first segment is outside the API set to s3, and
 * the rest to route, which picks a handler by path and method. The API handlers run while holding
 * the lock on the server object, so they read and write the stored maps (users, clicks, comments,
 * marks, tokens and the rest) with no other locking; s3 takes the same lock only around its map
 * updates. Handlers build answers with o, ok and put, or throw Fail, which handle turns into an
 * error answer; every API answer then passes through absolute. Catalog data (courses, leaders,
 * ads, places, quotes, home) is read from the seed on each request, and is deep-copied wherever a
 * handler adds fields to it.
 */
public class StubServer {

    /**
     * Bucket name that presign and mediaUrl put into URLs; s3 itself takes any first path segment
     * as the bucket.
     */
    public static final String BUCKET = "example-bucket";
    /**
     * serializeNulls keeps members whose value is JsonNull (video_poster_url, leader_id, missing
     * names), so those keys appear in answers as null instead of being dropped.
     */
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /**
     * Day, week and month boundaries (quick thanks today, journey day filters, activity counts,
     * the weekly count on home) all use the JVM's default time zone, so the same clicks can count
     * differently on machines in different zones.
     */
    static final ZoneId ZONE = ZoneId.systemDefault();

    //region Stored state (tests may read these; lock on the server while reading during calls)

    public static class User {
        /**
         * bio, profileImage, phone and countryCode start as empty strings rather than null;
         * addClick calls replaceAll on every user's phone, so a null phone would throw there.
         */
        public String id, username, email, firstName, lastName, bio = "", profileImage = "", phone = "", countryCode = "";
        /**
         * passwordHash is always hash(password); verifyCode becomes null once verifyEmail accepts
         * it, and resetCode becomes null once resetByCode uses it.
         */
        public String passwordHash, verifyCode, resetCode, goal;
        /**
         * Epoch milliseconds; requestVerification sets it one hour ahead and resetByCode accepts
         * the code only before then.
         */
        public long resetExpiry;
        /**
         * trial and subscribed change only through setTrial and setSubscribed; welcomeDone and
         * starterPackDismissed are set by the welcome and first_run events that event records.
         */
        public boolean verified, trial, subscribed, welcomeDone, starterPackDismissed;
        /**
         * Highest day number sent in a first_run day event, 0 until one arrives; the restore route
         * sets it back to 0.
         */
        public int firstRunDay;
        /**
         * Epoch milliseconds of each quick thanks; quickThanksToday counts the ones that fall on
         * today's local date.
         */
        public final List<Long> quickThanks = new ArrayList<>();
        public final Set<String> follows = new LinkedHashSet<>();   // "course:<id>", "leader:<id>", "user:<id>"
        public final Set<String> blocked = new HashSet<>();          // user ids
        public final Set<String> goals = new HashSet<>();            // first_run item events
        /**
         * Filled when a session path /content/courses/<id>/<index> is opened; course marks those
         * sessions completed and home leaves them out of its session count.
         */
        public final Set<String> viewedSessions = new HashSet<>();   // "<courseId>/<index>"
        /**
         * Keys that presign gave this user; addClick accepts a media key only if it is in this
         * set.
         */
        public final Set<String> issuedKeys = new HashSet<>();
        /**
         * Trimmed so an empty first or last name leaves no stray space, e.g. "Ann" and "" give
         * "Ann".
         */
        public String name() { return (firstName + " " + lastName).trim(); }
    }

    /**
     * from and to hold user ids; when an email or phone recipient matches no user, to stays null
     * and pending keeps the "email:..." or "phone:..." text until a user receives the click.
     */
    public static class Click {
        public String id, from, to, pending, image, audio, video, s3Prefix, transcript = "", inReplyTo, quickThanksId, appVersion;
        /**
         * world can only be true while the recipient is the sender; seen is the recipient's read
         * flag, true at once for clicks sent to oneself.
         */
        public boolean world, seen;
        public int duration;
        public long created;
        /**
         * Recipients who deleted a click they did not send; visible hides the click from them
         * only.
         */
        public final Set<String> hiddenFor = new HashSet<>();
    }

    /**
     * Replies always point at a top-level comment (addComment moves a reply to a reply up to its
     * parent), so a thread is at most one level deep.
     */
    public static class Comment {
        public String id, objectId, parentId, userId, text;
        public long time;
        public final Set<String> seenBy = new HashSet<>();          // user ids the comments screen listed it to
    }

    /**
     * Insertion order is registration order; lookups that loop over users (byName, requestTokens,
     * addClick) see them in that order.
     */
    public final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Insertion order is creation order, which home relies on when it takes the last matching
     * public click as the newest.
     */
    public final Map<String, Click> clicks = new LinkedHashMap<>();
    public final Map<String, Comment> comments = new LinkedHashMap<>();
    /**
     * Append-only log of events, plus intro goals sent without a token (user_id empty, no
     * created_time); the restore route removes a user's first_run entries.
     */
    public final List<JsonObject> events = new ArrayList<>();
    /**
     * Posting the same token again for the same user replaces the earlier entry rather than adding
     * one.
     */
    public final Map<String, JsonObject> devices = new LinkedHashMap<>();     // "<userId>|<device_token>"
    public final List<JsonObject> receipts = new ArrayList<>();
    /**
     * Written by single PUTs and completed multipart uploads, read by GET and HEAD, removed by
     * DELETE.
     */
    public final Map<String, byte[]> objects = new LinkedHashMap<>();         // "<bucket>/<key>"
    /**
     * like toggles the caller's id in its set; the other actions only ever add it.
     */
    public final Map<String, Set<String>> marks = new HashMap<>();            // "<action>:<objectId>" -> user ids
    /**
     * Both the access token and the id token map to the user; entries are never removed, and the
     * refresh token is never stored, so me() never accepts it.
     */
    public final Map<String, String> tokens = new HashMap<>();                // access or id token -> user id
    /**
     * One counter for every caller without a valid token, shown as the intro's personal count.
     */
    int anonymousQuickThanks;
    /**
     * uploadId to part number to bytes; TreeMap keeps parts in part-number order, so completion
     * joins them correctly whatever order they arrived in.
     */
    final Map<String, TreeMap<Integer, byte[]>> multipart = new HashMap<>();

    //endregion

    final JsonObject seed;
    /**
     * A new random key per server instance, so an id_token signed by one instance carries a
     * signature another instance's key would not produce.
     */
    final byte[] jwtKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    HttpServer server;
    /**
     * Next quote to hand out; nextQuote advances it and home shows the one given last.
     */
    int quoteIndex;

    /**
     * Package-private; start creates the instance and also binds and starts the HTTP server, which
     * port, url and stop need.
     */
    StubServer(JsonObject seed) { this.seed = seed; }

    //region Lifecycle and test hooks

    public static StubServer start(int port) {
        // The seed path is resolved against the working directory, which is why main is run from
        // the repository root; a missing seed file or a busy port ends in RuntimeException.
        try {
            String path = System.getProperty("gthx.seed", "stubs/server/seed.json");
            JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
            StubServer s = new StubServer(seed);
            // Port 0 lets the system choose a free port, which port() then reports; backlog 0
            // means the system default.
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.server.createContext("/", s::handle);
            // Daemon threads do not keep the JVM alive after a test ends; the cached pool lets an
            // upload proceed while another request runs, though route calls still run one at a
            // time under the lock.
            s.server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException("StubServer - start failed " + e, e);
        }
    }

    /**
     * The bound port, e.g. the one the system chose when start was given 0.
     */
    public int port() { return server.getAddress().getPort(); }

    /**
     * Always the loopback address; answers instead use the Host header the client sent (see
     * handle).
     */
    public String url() { return "http://127.0.0.1:" + port(); }

    /**
     * Delay 0: stops at once without waiting for open exchanges.
     */
    public void stop() { server.stop(0); }

    /**
     * Synchronized on the same lock as route, so a test can flip the flag between requests; the
     * change shows in the next tokens, id_token, subscribed check and home answer.
     */
    public synchronized void setSubscribed(String username, boolean on) { byName(username).subscribed = on; }

    public synchronized void setTrial(String username, boolean on) { byName(username).trial = on; }

    /**
     * Case-insensitive, first match in registration order; an unknown name throws
     * IllegalArgumentException. It does not lock, so callers hold the lock themselves.
     */
    User byName(String username) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
        throw new IllegalArgumentException("no user " + username);
    }

    /**
     * Default port 8080; joining the current thread blocks forever, and this non-daemon main
     * thread is what keeps the JVM running, since the server threads are daemons.
     */
    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer - listening on " + s.url());
        Thread.currentThread().join();
    }

    //endregion

    //region HTTP plumbing

    static class Fail extends RuntimeException {
        /**
         * code is the HTTP status sent; errcode and the message go into the JSON error body.
         */
        final int code; final String errcode;
        Fail(int code, String errcode, String error) { super(error); this.code = code; this.errcode = errcode; }
    }

    static Fail fail(int code, String errcode, String error) { return new Fail(code, errcode, error); }

    static Fail notFound() { return fail(404, "ERR_NOT_FOUND", "Not found."); }

    /**
     * q holds decoded query parameters; body is set only on the API path (the request's JSON
     * object, or an empty object), so s and b are used only there.
     */
    class Req {
        HttpExchange ex; String method, path, base; String[] seg; Map<String, String> q = new HashMap<>(); byte[] raw; JsonObject body;
        String q(String k) { return q.get(k); }
        /**
         * A JSON number comes back as its text; an array or object value throws, which handle
         * answers with 400.
         */
        String s(String k) { JsonElement e = body.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
        /**
         * True for JSON true or any string equal to "true" ignoring case; "yes", 1 or a missing
         * key give false, and an object or array value throws.
         */
        boolean b(String k) { JsonElement e = body.get(k); return e != null && !e.isJsonNull() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString())); }
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.ex = ex;
            // Upper-cased so route and s3 can compare methods exactly.
            r.method = ex.getRequestMethod().toUpperCase();
            // The JVM's HttpURLConnection can't send PATCH, so the app sends POST with this header there.
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            // The override is honoured only on POST, so a GET carrying the header stays a GET.
            if (r.method.equals("POST") && override != null) r.method = override.toUpperCase();
            String p = ex.getRequestURI().getPath();
            // One trailing slash is dropped, so "/settings/" routes as "/settings"; the root path
            // "/" is kept.
            r.path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            // The root path gives one empty segment, which falls through to s3 and gets NoSuchKey.
            r.seg = r.path.substring(1).split("/");
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = host != null ? "http://" + host : url();
            String rq = ex.getRequestURI().getRawQuery();
            // A parameter without "=" maps to "" (S3's "?uploads" relies on this); when a name
            // repeats, the last value wins.
            if (rq != null) for (String kv : rq.split("&")) {
                int i = kv.indexOf('=');
                r.q.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : pct(kv.substring(i + 1)));
            }
            // The whole body is read into memory before dispatch, including S3 uploads.
            r.raw = ex.getRequestBody().readAllBytes();
            System.out.println("StubServer - " + r.method + " " + ex.getRequestURI());
            String top = r.seg[0];
            if (top.equals("files")) { files(r); return; }
            // Any first segment outside the API set is an S3 object path, e.g.
            // "/example-bucket/uploads/u1/..." goes to s3.
            if (!Set.of("users", "settings", "devices", "uploads", "iap", "content", "maps").contains(top)) { s3(r); return; }
            String text = r.raw.length == 0 ? "" : new String(r.raw, StandardCharsets.UTF_8).trim();
            JsonElement parsed = text.isEmpty() ? null : JsonParser.parseString(text);
            // An empty body or a non-object JSON body becomes an empty object, so every r.s gives
            // null; malformed JSON throws and becomes a 400 ERR_BAD_REQUEST.
            r.body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            JsonElement answer;
            // The whole route runs under the server lock so each handler sees and changes the maps
            // consistently; writing the answer happens after the lock is released.
            synchronized (this) { answer = route(r); }
            sendJson(ex, 200, absolute(answer, r.base));
        } catch (Fail f) {
            // Fail carries its own status; resetByCode and updateClick instead return status false
            // with 200.
            sendJson(ex, f.code, o("status", false, "errcode", f.errcode, "error", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception, e.g. NumberFormatException from a non-numeric year in a path,
            // is answered with 400 and the exception text.
            sendJson(ex, 400, o("status", false, "errcode", "ERR_BAD_REQUEST", "error", String.valueOf(e)));
        }
    }

    static void sendJson(HttpExchange ex, int code, JsonElement j) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(j).getBytes(StandardCharsets.UTF_8));
    }

    static String pct(String v) {
        // "+" is first escaped to "%2B" so it stays a plus instead of becoming a space: "q=a+b"
        // gives "a+b", "q=a%20b" gives "a b"; a malformed escape keeps the raw value.
        try { return URLDecoder.decode(v.replace("+", "%2B"), "UTF-8"); } catch (Exception e) { return v; }
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        // Length -1 tells HttpServer there is no body; HEAD still gets the headers, including
        // Content-Type and any ETag set before the call.
        ex.sendResponseHeaders(code, head || data.length == 0 ? -1 : data.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(data); }
        ex.close();
    }

    /** Builds a JsonObject from key, value pairs. */
    static JsonObject o(Object... kv) { return put(new JsonObject(), kv); }

    /**
     * Collections are converted item by item; any other type, such as a Map or an array, throws
     * IllegalArgumentException, which handle answers with 400.
     */
    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) { JsonArray a = new JsonArray(); for (Object x : (Collection<?>) v) a.add(el(x)); return a; }
        throw new IllegalArgumentException(v.getClass().toString());
    }

    /** Adds key, value pairs to j and returns it. */
    static JsonObject put(JsonObject j, Object... kv) {
        // Keys must be Strings at even positions and every key needs a value, or a cast or index
        // exception is thrown; a repeated key replaces the earlier value.
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], el(kv[i + 1]));
        return j;
    }

    /**
     * status true is added last, so it overrides any status among the given pairs.
     */
    static JsonObject ok(Object... kv) { return put(o(kv), "status", true); }

    /** Seed media are written as "/files/..." paths; answers carry them as absolute URLs on this server. */
    static JsonElement absolute(JsonElement e, String base) {
        if (e == null) return JsonNull.INSTANCE;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/files/")) return new JsonPrimitive(base + e.getAsString());
        if (e.isJsonArray()) { JsonArray a = new JsonArray(); for (JsonElement x : e.getAsJsonArray()) a.add(absolute(x, base)); return a; }
        if (e.isJsonObject()) { JsonObject j = new JsonObject(); for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) j.add(x.getKey(), absolute(x.getValue(), base)); return j; }
        return e;
    }

    //endregion

    //region Routing

    JsonElement route(Req r) {
        // Public routes are tried before me() so they work without a token; the order of the
        // checks below decides which handler a path reaches.
        String m = r.method, p = r.path; String[] s = r.seg; int n = s.length;
        // public endpoints
        if (p.equals("/users") && m.equals("POST")) return register(r);
        if (p.equals("/users/tokens") && m.equals("POST")) return requestTokens(r);
        if (p.startsWith("/users/availability/") && m.equals("GET")) {
            String email = p.substring("/users/availability/".length()).toLowerCase();
            // The path email is lower-cased and compared exactly with the stored addresses, which
            // register and updateSettings keep in lower case.
            return ok("available", users.values().stream().noneMatch(u -> u.email.equals(email)));
        }
        if (p.equals("/users/verify-email") && m.equals("POST")) return verifyEmail(r);
        if (p.equals("/users/verifications") && m.equals("POST")) return requestVerification(r);
        // A PATCH with a code is a reset; without a code it falls through to the token-checked
        // password change further down.
        if (p.equals("/users/password") && m.equals("PATCH") && r.s("code") != null) return resetByCode(r);
        // The Places imitations answer any method and need no token.
        if (p.equals("/maps/api/place/nearbysearch/json")) return nearby(r);
        if (p.equals("/maps/api/place/autocomplete/json")) return autocomplete(r);
        // everything else needs the token, but the intro runs before sign-up: its quick thanks and goal go without one
        User me;
        try {
            // me throws Fail 401 for a missing or unknown token; only the two intro calls below
            // are answered without one.
            me = me(r);
        } catch (Fail f) {
            if (p.equals("/content/quick-thanks") && m.equals("POST")) {
                anonymousQuickThanks++;
                return ok("count", o("personal", anonymousQuickThanks), "quote", nextQuote());
            }
            if (p.equals("/content/followings") && m.equals("POST") && r.s("goal") != null) {
                // Logged with an empty user_id and no created_time, because no user is known yet.
                events.add(o("user_id", "", "type", "intro", "object_type", "goal", "object_id", r.s("goal")));
                return ok();
            }
            throw f;
        }
        if (p.equals("/users/password") && m.equals("PATCH")) return changePassword(r, me);
        // Answered with a bare JSON array (see recipients), not an object with status.
        if (p.equals("/users") && m.equals("GET")) return recipients(r, me);
        if (n == 2 && s[0].equals("users") && m.equals("GET")) return publicUser(user(s[1]));
        // GET reads the settings; any other method on /settings updates them.
        if (p.equals("/settings")) return m.equals("GET") ? settings(me) : updateSettings(r, me);
        if (p.equals("/devices") && m.equals("POST")) return device(r, me);
        if (p.equals("/uploads/presigned")) return presign(r, me);
        // The seed's product list is returned as a copy, with no status added.
        if (p.equals("/iap/products")) return seed.get("products").deepCopy().getAsJsonObject();
        if (p.equals("/iap/products/subscribed")) return ok("is_trial", me.trial, "is_subscribed", me.subscribed);
        if (p.equals("/iap/receipts") && m.equals("POST")) return receipt(r, me);
        // Everything still unmatched must be /content/<section>/...; anything else is a 404.
        if (!s[0].equals("content") || n < 2) throw notFound();
        String c = s[1];
        switch (c) {
            case "home": return home(me);
            case "first-run":
                if (n == 3 && s[2].equals("restore")) {
                    // Clears the user's first-run progress and their first_run events, so the
                    // intro can be run again.
                    me.goals.clear(); me.firstRunDay = 0; me.starterPackDismissed = false;
                    events.removeIf(e -> e.get("user_id").getAsString().equals(me.id) && e.get("type").getAsString().equals("first_run"));
                    return ok();
                }
                return firstRun(me);
            case "actions": return action(r, me);
            case "events": return event(r, me);
            case "quick-thanks":
                // The new tap is recorded first, so the count returned includes it.
                me.quickThanks.add(System.currentTimeMillis());
                return ok("count", o("personal", quickThanksToday(me)), "quote", nextQuote());
            case "clicks":
                if (n == 2 && m.equals("POST")) return addClick(r, me);
                if (n == 3 && m.equals("DELETE")) return deleteClick(click(s[2]), me);
                if (n == 3 && m.equals("PATCH")) return updateClick(r, s[2], me);
                if (n == 4 && s[3].equals("comments")) return listComments(s[2], me);
                break;
            case "comments":
                if (n == 2 && m.equals("POST")) return addComment(r, me);
                if (n == 4 && s[3].equals("replies")) return replies(s[2]);
                break;
            case "followings": return follow(r, me);
            case "activity":
                if (n == 2) return activity(me);
                // Path /content/activity/days/<year>/<month>; non-numeric parts give a 400.
                if (n == 5 && s[2].equals("days")) return activityDays(me, Integer.parseInt(s[3]), Integer.parseInt(s[4]));
                break;
            case "assets": return assets(r);
            case "leaders": if (n == 3) return leader(s[2], me); break;
            case "courses":
                // Opening a session (four segments) records it as viewed; the answer is the whole
                // course, whose is_completed flags then include that session.
                if (n == 4) me.viewedSessions.add(s[2] + "/" + s[3]);
                if (n == 3 || n == 4) return course(s[2], me);
                break;
            case "discover": return discover(r, me);
            // Exactly two segments give the journal overview; longer paths are handled by journey.
            case "journey": return n == 2 ? journal(me, r.base) : journey(r, me);
        }
        throw notFound();
    }

    //endregion

    //region Accounts

    User me(Req r) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        // "Bearer " is stripped case-insensitively; a missing header becomes "", which is never a
        // stored token.
        String t = h == null ? "" : h.replaceFirst("(?i)^Bearer\\s+", "").trim();
        String id = tokens.get(t);
        if (id == null || !users.containsKey(id)) throw fail(401, "ERR_UNAUTHORIZED", "Missing or invalid token.");
        return users.get(id);
    }

    /**
     * Unknown ids become a 404, which many handlers use to check an id before acting on it.
     */
    User user(String id) {
        User u = users.get(id);
        if (u == null) throw notFound();
        return u;
    }

    static String hash(String pw) {
        try {
            // A fixed prefix plus the password, digested with SHA-256 and written as hex; the same
            // password always gives the same hash, which is how login and password changes
            // compare.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("gthx-stub:" + pw).getBytes(StandardCharsets.UTF_8));
            return hex(d);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Two lowercase hex digits per byte, e.g. bytes {10, -1} give "0aff".
     */
    static String hex(byte[] d) { StringBuilder sb = new StringBuilder(); for (byte b : d) sb.append(String.format("%02x", b)); return sb.toString(); }

    /**
     * Six digits with leading zeros, e.g. 4217 gives "004217".
     */
    static String code() { return String.format("%06d", new Random().nextInt(1000000)); }

    /**
     * self is skipped so users can resubmit their own username or email; null values skip their
     * check, and the username is checked first, so a clash on both reports ERR_DUPLICATE_USERNAME.
     */
    void checkUnique(String username, String email, User self) {
        for (User u : users.values()) {
            if (u == self) continue;
            if (username != null && u.username.equalsIgnoreCase(username)) throw fail(409, "ERR_DUPLICATE_USERNAME", "Username already in use.");
            if (email != null && u.email.equalsIgnoreCase(email)) throw fail(409, "ERR_DUPLICATE_EMAIL", "Email already in use.");
        }
    }

    JsonObject register(Req r) {
        String first = r.s("first_name"), last = r.s("last_name"), username = r.s("username"), email = r.s("email"), pw = r.s("password");
        // A value that is only whitespace counts as missing.
        for (String v : new String[]{first, last, username, email, pw})
            if (v == null || v.trim().isEmpty()) throw fail(400, "ERR_MISSING_FIELDS", "first_name, last_name, username, email and password are required.");
        checkUnique(username.trim(), email.trim(), null);
        User u = new User();
        u.id = UUID.randomUUID().toString();
        // The email is stored in lower case so the exact comparisons in availability, addClick and
        // follow find it.
        u.firstName = first.trim(); u.lastName = last.trim(); u.username = username.trim(); u.email = email.trim().toLowerCase();
        u.passwordHash = hash(pw);
        u.verifyCode = code();
        users.put(u.id, u);
        // The verification code is only printed to standard output, so a test or developer reads
        // it from the log.
        System.out.println("StubServer - register " + u.email + " verification code " + u.verifyCode);
        // Registration signs the user in at once; no handler here waits for email verification.
        return tokens(u);
    }

    JsonObject tokens(User u) {
        // Each sign-in adds fresh tokens and leaves earlier ones valid.
        String access = "at-" + UUID.randomUUID(), refresh = "rt-" + UUID.randomUUID(), id = jwt(u);
        tokens.put(access, u.id);
        tokens.put(id, u.id);
        return ok("id_token", id, "access_token", access, "refresh_token", refresh, "is_trial", u.trial, "is_subscribed", u.subscribed);
    }

    /** The id_token: a HS256 JWT whose payload ProfileManager.resumeSession maps onto UserItem. */
    String jwt(User u) {
        long now = System.currentTimeMillis() / 1000;
        // exp is 30 days after iat (2,592,000 seconds); the claims mirror settings plus the trial
        // and subscribed flags as they are at sign-in.
        JsonObject claims = o("sub", u.id, "iat", now, "exp", now + 30L * 86400, "user_id", u.id, "name", u.name(), "username", u.username,
                "first_name", u.firstName, "last_name", u.lastName, "email", u.email, "profile_image", u.profileImage, "bio", u.bio,
                "phone_number", u.phone, "country_code", u.countryCode, "is_trial", u.trial, "subscribed", u.subscribed);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Header and payload are URL-safe Base64 without padding, as JWT requires, and the
        // HMAC-SHA256 signature covers "header.payload".
        String data = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
            return data + "." + b64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    JsonObject requestTokens(Req r) {
        String email = r.s("email"), username = r.s("username"), pw = r.s("password");
        User found = null;
        for (User u : users.values())
            if ((email != null && u.email.equalsIgnoreCase(email.trim())) || (username != null && u.username.equalsIgnoreCase(username.trim()))) found = u;
        // Unknown users and wrong passwords get the same error.
        if (found == null || pw == null || !found.passwordHash.equals(hash(pw))) throw fail(400, "ERR_BAD_CREDENTIALS", "Bad username/e-mail or password.");
        return tokens(found);
    }

    JsonObject verifyEmail(Req r) {
        String email = r.s("email"), code = r.s("code");
        for (User u : users.values())
            if (email != null && u.email.equalsIgnoreCase(email.trim()) && u.verifyCode != null && u.verifyCode.equals(code)) {
                u.verified = true; u.verifyCode = null;
                return ok();
            }
        throw fail(400, "ERR_INVALID_CODE", "Invalid verification code.");
    }

    /**
     * Issues a password reset code valid for one hour (3,600,000 ms), replacing any earlier one,
     * and prints it to standard output.
     */
    JsonObject requestVerification(Req r) {
        String email = r.s("email");
        for (User u : users.values())
            if (email != null && u.email.equalsIgnoreCase(email.trim())) {
                u.resetCode = code();
                u.resetExpiry = System.currentTimeMillis() + 3600_000L;
                System.out.println("StubServer - reset code for " + u.email + " is " + u.resetCode);
                return ok();
            }
        throw fail(404, "ERR_UNKNOWN_EMAIL", "Email was not found.  Please try again.");
    }

    JsonObject resetByCode(Req r) {
        String email = r.s("email"), code = r.s("code"), pw = r.s("password");
        for (User u : users.values())
            if (email != null && u.email.equalsIgnoreCase(email.trim()) && code.equals(u.resetCode) && u.resetExpiry > System.currentTimeMillis()) {
                // Like a wrong code, a short password is reported inside a 2xx answer with status
                // false, and the code stays usable.
                if (pw == null || pw.length() < 6) return o("status", false, "errcode", "ERR_INVALID_PASSWORD", "error", "Password must be at least 6 characters.");
                u.passwordHash = hash(pw); u.resetCode = null;
                return ok();
            }
        // The confirmation screen shows `error` only from a 2xx answer with status false.
        return o("status", false, "errcode", "ERR_INVALID_CODE", "error", "Invalid verification code.");
    }

    JsonObject changePassword(Req r, User me) {
        String current = r.s("current_password"), pw = r.s("password");
        // The current password must match before anything changes; it also needs at least 6
        // characters for the new one.
        if (current == null || !me.passwordHash.equals(hash(current))) throw fail(400, "ERR_BAD_CREDENTIALS", "Bad username/e-mail or password.");
        if (pw == null || pw.length() < 6) throw fail(400, "ERR_INVALID_PASSWORD", "Password must be at least 6 characters.");
        me.passwordHash = hash(pw);
        return ok();
    }

    JsonObject publicUser(User u) {
        // Only public fields; email and phone are left out.
        return ok("user_id", u.id, "name", u.name(), "username", u.username, "bio", u.bio, "profile_image", u.profileImage);
    }

    JsonObject settings(User u) {
        return ok("user_id", u.id, "bio", u.bio, "name", u.name(), "first_name", u.firstName, "last_name", u.lastName, "email", u.email,
                "username", u.username, "phone_number", u.phone, "country_code", u.countryCode, "profile_image", u.profileImage);
    }

    JsonObject updateSettings(Req r, User u) {
        String username = r.s("username"), email = r.s("email");
        // Uniqueness is checked before any field changes, so a clash leaves the user untouched.
        checkUnique(username, email, u);
        // Only fields present in the body change; a blank username or email is ignored, names are
        // trimmed and the other fields are stored as sent.
        if (username != null && !username.trim().isEmpty()) u.username = username.trim();
        if (email != null && !email.trim().isEmpty()) u.email = email.trim().toLowerCase();
        if (r.s("first_name") != null) u.firstName = r.s("first_name").trim();
        if (r.s("last_name") != null) u.lastName = r.s("last_name").trim();
        if (r.s("bio") != null) u.bio = r.s("bio");
        if (r.s("profile_image") != null) u.profileImage = r.s("profile_image");
        if (r.s("phone_number") != null) u.phone = r.s("phone_number");
        if (r.s("country_code") != null) u.countryCode = r.s("country_code");
        return ok();
    }

    JsonObject device(Req r, User me) {
        String token = r.s("device_token"), fcm = r.s("fcm_token");
        if (token == null && fcm == null) throw fail(400, "ERR_MISSING_FIELDS", "device_token or fcm_token is required.");
        // Keyed by the device token, or by the FCM token when there is none.
        devices.put(me.id + "|" + (token != null ? token : fcm), o("user_id", me.id, "device_token", token, "fcm_token", fcm, "updated", System.currentTimeMillis()));
        return ok();
    }

    JsonObject receipt(Req r, User me) {
        String pid = r.s("product_id"), receipt = r.s("receipt");
        boolean known = false;
        for (JsonElement p : seed.getAsJsonObject("products").getAsJsonArray("items"))
            known |= p.getAsJsonObject().get("product_id").getAsString().equals(pid);
        if (!known || receipt == null) throw fail(400, "ERR_UNKNOWN_PRODUCT", "Unknown product or missing receipt.");
        // Stored only: nothing here can verify a purchase, so no user becomes subscribed.
        receipts.removeIf(x -> x.get("receipt").getAsString().equals(receipt) && x.get("user_id").getAsString().equals(me.id));
        receipts.add(o("user_id", me.id, "type", r.s("type"), "receipt", receipt, "product_id", pid, "created_time", System.currentTimeMillis()));
        return ok();
    }

    //endregion

    //region Uploads (presign) and the S3 store

    JsonObject presign(Req r, User me) {
        String type = r.q("type");
        // A null type skips the lookup, which would otherwise throw on a null key.
        String ext = type == null ? null : Map.of("image", ".jpg", "audio", ".m4a", "video", ".mp4", "gif", ".gif").get(type);
        String prefix, key;
        // A profile picture always gets the same key per user, so each upload replaces the last;
        // other types get a fresh folder, e.g. type=audio for user u1 gives key
        // "uploads/u1/<uuid>/audio.m4a" and prefix "uploads/u1".
        if ("profile_image".equals(type)) { prefix = "profile_image"; key = "profile_image/" + me.id; }
        else if (ext != null) { prefix = "uploads/" + me.id; key = prefix + "/" + UUID.randomUUID() + "/" + type + ext; }
        else throw fail(400, "ERR_BAD_TYPE", "Unknown upload type.");
        // Recorded so that addClick later accepts this key as the user's media.
        me.issuedKeys.add(key);
        // The upload URL points at this server's S3 path for the key, so uploads come back through
        // s3.
        return ok("key", key, "s3_prefix", prefix, "bucket", BUCKET, "url", r.base + "/" + BUCKET + "/" + key);
    }

    void s3(Req r) throws IOException {
        HttpExchange ex = r.ex;
        // The object name is "<bucket>/<key>"; there are no buckets as such, any first segment
        // works.
        String obj = r.path.substring(1);
        // A path with no key, such as a bare bucket, is NoSuchKey; there is no bucket listing.
        if (!obj.contains("/")) { send(ex, 404, "application/xml", s3Error("NoSuchKey")); return; }
        String uploadId = r.q("uploadId");
        String m = r.method;
        if (m.equals("PUT")) {
            // Decoded outside the lock; only the map updates below are locked.
            byte[] data = unchunk(r);
            synchronized (this) {
                if (uploadId != null) {
                    TreeMap<Integer, byte[]> parts = multipart.get(uploadId);
                    if (parts == null) { send(ex, 404, "application/xml", s3Error("NoSuchUpload")); return; }
                    // partNumber is required on part uploads; a missing or bad number throws and
                    // handle answers 400.
                    parts.put(Integer.parseInt(r.q("partNumber")), data);
                } else objects.put(obj, data);
            }
            // The ETag is the MD5 of the stored bytes in hex, in quotes.
            ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
            send(ex, 200, null, new byte[0]);
        } else if (m.equals("POST") && r.q.containsKey("uploads")) {
            String id = UUID.randomUUID().toString();
            synchronized (this) { multipart.put(id, new TreeMap<>()); }
            // The key in the answer is the object name without the bucket and its slash.
            send(ex, 200, "application/xml", xml("InitiateMultipartUploadResult", "<Bucket>" + r.seg[0] + "</Bucket><Key>" + obj.substring(r.seg[0].length() + 1) + "</Key><UploadId>" + id + "</UploadId>"));
        } else if (m.equals("POST") && uploadId != null) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            synchronized (this) {
                // The upload is removed from the map, so completing it twice gives NoSuchUpload
                // the second time.
                TreeMap<Integer, byte[]> parts = multipart.remove(uploadId);
                if (parts == null) { send(ex, 404, "application/xml", s3Error("NoSuchUpload")); return; }
                for (byte[] b : parts.values()) all.write(b);
                objects.put(obj, all.toByteArray());
            }
            send(ex, 200, "application/xml", xml("CompleteMultipartUploadResult", "<Location>" + r.base + r.path + "</Location><Bucket>" + r.seg[0]
                    + "</Bucket><Key>" + obj.substring(r.seg[0].length() + 1) + "</Key><ETag>\"" + md5(all.toByteArray()) + "\"</ETag>"));
        } else if (m.equals("DELETE")) {
            // Aborts an upload when uploadId is given, otherwise deletes the object; 204 either
            // way, even when nothing existed.
            synchronized (this) { if (uploadId != null) multipart.remove(uploadId); else objects.remove(obj); }
            send(ex, 204, null, new byte[0]);
        } else if (m.equals("GET") || m.equals("HEAD")) {
            byte[] data;
            synchronized (this) {
                data = objects.get(obj);
                // A user's thumbnail, on the S3 host (in the bucket) or on the CDN host, is the picture they uploaded.
                if (data == null) data = objects.get(obj.replaceFirst("^(" + BUCKET + "/)?profile_image-thumbnail/", BUCKET + "/profile_image/"));
            }
            // Seed pictures: <bucket>/files/..., and session pictures under sessions/ (media host) or app-dev/sessions/ (assets host).
            if (data == null && (obj.contains("/files/") || obj.matches("(app-dev/)?sessions/.*"))) data = generated(obj);
            if (data == null) { send(ex, 404, "application/xml", s3Error("NoSuchKey")); return; }
            ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
            // The type follows the name's extension, so a profile picture key, which has none, is
            // sent as application/octet-stream.
            send(ex, 200, contentType(obj), data);
        } else send(ex, 405, "application/xml", s3Error("MethodNotAllowed"));
    }

    /** Decodes an aws-chunked (SigV4 streaming) body as the AWS SDK sends it; plain bodies are returned as they are. */
    static byte[] unchunk(Req r) {
        // Either the streaming value of x-amz-content-sha256 or an aws-chunked Content-Encoding
        // marks the chunked format.
        String sha = r.ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        String enc = r.ex.getRequestHeaders().getFirst("Content-Encoding");
        if (!(sha != null && sha.startsWith("STREAMING-")) && !(enc != null && enc.contains("aws-chunked"))) return r.raw;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = r.raw; int i = 0;
        // Each chunk is "<hex size>[;chunk-signature=...]\r\n<data>\r\n"; signatures are ignored,
        // e.g. a head of "400;chunk-signature=..." copies 1024 bytes.
        while (i < b.length) {
            int eol = i;
            while (eol + 1 < b.length && !(b[eol] == '\r' && b[eol + 1] == '\n')) eol++;
            String head = new String(b, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            // A zero-size chunk ends the body; any trailers after it are ignored.
            if (size == 0) break;
            out.write(b, eol + 2, size);
            // Skips the data and the CRLF that follows it to reach the next chunk head.
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    static String md5(byte[] data) {
        try { return hex(MessageDigest.getInstance("MD5").digest(data)); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static byte[] xml(String root, String inner) {
        // Wraps the inner XML in the given root element with the S3 namespace.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">" + inner + "</" + root + ">").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The error code is also used as the message.
     */
    static byte[] s3Error(String code) { return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code + "</Message></Error>").getBytes(StandardCharsets.UTF_8); }

    /** Seed media: small solid pictures whose colour follows the file name (a GIF stays a GIF); audio and video are not generated (404). */
    static byte[] generated(String name) {
        // Names ending .jpg or .jpeg also get PNG data; only .gif names are written as GIF.
        boolean gif = name.endsWith(".gif");
        if (!gif && !name.endsWith(".png") && !name.endsWith(".jpg") && !name.endsWith(".jpeg")) return null;
        // PICTURE_SIZE squared pixels, 576 for the 24-pixel square, all set to the one colour.
        int[] pixels = new int[PICTURE_SIZE * PICTURE_SIZE];
        Arrays.fill(pixels, colour(name));
        BufferedImage image = new BufferedImage(PICTURE_SIZE, PICTURE_SIZE, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, PICTURE_SIZE, PICTURE_SIZE, pixels, 0, PICTURE_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(image, gif ? "gif" : "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    /**
     * Width and height in pixels of every generated picture.
     */
    static final int PICTURE_SIZE = 24;

    /** The opaque colour of a seed picture: its hue follows the file name, so that pictures can be told apart. */
    public static int colour(String name) {
        String file = name.substring(name.lastIndexOf('/') + 1);
        // Hue is the low 16 bits of the file name's String.hashCode over 65536, so it lies in [0,
        // 1): low bits 0x8000 give hue 0.5. The folder is ignored, so the same file name has the
        // same colour anywhere; HSBtoRGB sets alpha to 255.
        return Color.HSBtoRGB((file.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
    }

    static String contentType(String name) {
        // Checks run in this order; any other extension gives application/octet-stream.
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".m4a")) return "audio/mp4";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    void files(Req r) throws IOException {
        // Seed media paths under /files/ are served as generated pictures; audio, video and other
        // names get a JSON 404, unlike the XML errors of s3.
        byte[] data = generated(r.path);
        if (data == null) sendJson(r.ex, 404, o("status", false, "errcode", "ERR_NOT_FOUND", "error", "Not found."));
        else send(r.ex, 200, contentType(r.path), data);
    }

    String mediaUrl(String base, String key) {
        // Empty or null keys give null; full URLs and "/files/" paths pass unchanged (absolute
        // fixes the latter later); other keys become bucket URLs, e.g. "uploads/u1/x/image.jpg"
        // becomes "<base>/example-bucket/uploads/u1/x/image.jpg".
        if (key == null || key.isEmpty()) return null;
        return key.startsWith("http") || key.startsWith("/files/") ? key : base + "/" + BUCKET + "/" + key;
    }

    //endregion

    //region Clicks

    Click click(String id) {
        // Unknown ids are a 404.
        Click c = clicks.get(id);
        if (c == null) throw notFound();
        return c;
    }

    /**
     * A missing mark set counts as an empty one, so the answer is false rather than an error.
     */
    boolean marked(String action, String objectId, String userId) { return marks.getOrDefault(action + ":" + objectId, Set.of()).contains(userId); }

    int markCount(String action, String objectId) { return marks.getOrDefault(action + ":" + objectId, Set.of()).size(); }

    boolean visible(Click c, User me) {
        // A click is visible to its sender and recipient, or to everyone if public, unless the
        // viewer hid it, blocked its sender or reported it.
        return (c.world || me.id.equals(c.from) || me.id.equals(c.to)) && !c.hiddenFor.contains(me.id)
                && !me.blocked.contains(c.from) && !marked("report", c.id, me.id);
    }

    JsonObject addClick(Req r, User me) {
        String image = r.s("image_url"), audio = r.s("audio_url"), video = r.s("video_url"), prefix = r.s("s3_prefix"), to = r.s("to"), reply = r.s("in_reply_to");
        // At least one media key is required.
        if (image == null && audio == null && video == null) throw fail(400, "ERR_MISSING_MEDIA", "image_url, audio_url or video_url is required.");
        // Each given key must have been issued to this user and, when s3_prefix is non-empty, lie
        // under it: "uploads/u1/abc/image.jpg" passes with prefix "uploads/u1".
        for (String k : new String[]{image, audio, video})
            if (k != null && (!me.issuedKeys.contains(k) || (prefix != null && !prefix.isEmpty() && !k.startsWith(prefix + "/"))))
                throw fail(400, "ERR_UNKNOWN_KEY", "Media key was not issued to this user.");
        Click c = new Click();
        c.id = UUID.randomUUID().toString();
        c.from = me.id;
        // No recipient, or "world", means the click goes to the sender's own journal.
        if (to == null || to.isEmpty() || to.equals("world")) to = me.id;
        if (to.startsWith("email:")) {
            // Matched exactly against stored lower-case emails; with no match the click waits as
            // pending.
            String addr = to.substring(6).trim().toLowerCase();
            for (User u : users.values()) if (u.email.equals(addr)) c.to = u.id;
            if (c.to == null) c.pending = to;
        } else if (to.startsWith("phone:")) {
            // Only digits are compared, and a user matches when their phone digits end with these:
            // "phone:900-123" gives "900123", which matches a stored "+44 7700 900123". Empty
            // digits match nobody; with several matches the last user in registration order wins.
            String digits = to.substring(6).replaceAll("[^0-9]", "");
            for (User u : users.values()) if (!digits.isEmpty() && u.phone.replaceAll("[^0-9]", "").endsWith(digits)) c.to = u.id;
            if (c.to == null) c.pending = to;
        } else c.to = user(to).id;
        // Only a known recipient can have blocked the sender; pending clicks are not checked here.
        if (c.to != null && users.get(c.to).blocked.contains(me.id)) throw fail(403, "ERR_BLOCKED", "The recipient does not accept posts from you.");
        // A reply must point at a click the sender can see.
        if (reply != null && !visible(click(reply), me)) throw notFound();
        // Public needs is_public "Y" (any case) and the click sent to oneself.
        c.world = "Y".equalsIgnoreCase(r.s("is_public")) && me.id.equals(c.to);
        c.image = image; c.audio = audio; c.video = video; c.s3Prefix = prefix; c.inReplyTo = reply;
        c.quickThanksId = r.s("quickthanks_id"); c.appVersion = r.s("app_version");
        // duration defaults to 0 when absent.
        c.duration = r.body.has("duration") ? r.body.get("duration").getAsInt() : 0;
        c.created = System.currentTimeMillis();
        // Clicks to oneself count as read at once; pending and delivered clicks start unread.
        c.seen = me.id.equals(c.to);
        clicks.put(c.id, c);
        return ok("click_id", c.id);
    }

    JsonObject deleteClick(Click c, User me) {
        // The sender removes the click for everyone, along with its comments.
        if (me.id.equals(c.from)) {
            clicks.remove(c.id);
            comments.values().removeIf(x -> x.objectId.equals(c.id));
        } else if (me.id.equals(c.to) && !c.world) c.hiddenFor.add(me.id);
        else throw fail(403, "ERR_FORBIDDEN", "Not yours.");
        return ok();
    }

    JsonObject updateClick(Req r, String id, User me) {
        Click c = clicks.get(id);
        // An unknown click is reported inside a 2xx answer with status false, not as a 404.
        if (c == null) return o("status", false, "errcode", "ERR_NOT_FOUND", "error", "Not found.");
        if (r.b("click_received")) {
            // The first user other than the sender to open a pending click becomes its recipient.
            if (c.to == null && c.pending != null && !me.id.equals(c.from)) { c.to = me.id; c.pending = null; }
            if (!visible(c, me)) return o("status", false, "errcode", "ERR_FORBIDDEN", "error", "Not yours.");
            // Only the recipient's read marks the click seen.
            if (me.id.equals(c.to)) c.seen = true;
        }
        if (r.b("toggle_privacy") || r.body.has("transcript")) {
            // Privacy and transcript changes are for the sender only.
            if (!me.id.equals(c.from)) throw fail(403, "ERR_FORBIDDEN", "Not yours.");
            // Toggling makes a public click private; a private click becomes public only when sent
            // to oneself, so a click to someone else stays private.
            if (r.b("toggle_privacy")) c.world = !c.world && me.id.equals(c.to);
            // An explicit null transcript is stored as an empty string.
            if (r.body.has("transcript")) c.transcript = r.s("transcript") == null ? "" : r.s("transcript");
        }
        return ok();
    }

    String nameOf(String userId) { User u = users.get(userId); return u == null ? "" : u.name(); }

    JsonObject feedItem(Click c, User me, String base) {
        // Video wins over audio, and audio over image, when a click carries more than one.
        String type = c.video != null ? "video" : c.audio != null ? "audio" : "image";
        // Pending clicks show their "email:..." or "phone:..." text as both recipient id and name;
        // new_count is 1 only for the recipient of an unread click.
        return o("id", c.id, "item_type", "click", "display_type", type, "image_url", mediaUrl(base, c.image),
                "audio_url", mediaUrl(base, c.audio), "video_url", mediaUrl(base, c.video), "video_poster_url", null,
                "transcript", c.transcript, "from_user_id", c.from, "from_user_name", nameOf(c.from),
                "to_user_id", c.to != null ? c.to : c.pending, "to_user_name", c.to != null ? nameOf(c.to) : c.pending,
                "created_time", c.created, "is_public", c.world, "is_world", c.world, "is_sender", me.id.equals(c.from),
                "is_leader", false, "leader_id", null, "like", marked("like", c.id, me.id), "like_count", markCount("like", c.id),
                "comment_count", commentCount(c.id), "new_comment_count", newCommentCount(c.id, me), "new_count", me.id.equals(c.to) && !c.seen ? 1 : 0,
                "disable_date_card", false, "saved", marked("save", c.id, me.id), "reported", marked("report", c.id, me.id),
                "appreciated", marked("appreciate", c.id, me.id), "in_reply_to", c.inReplyTo, "duration", c.duration);
    }

    /**
     * Counts replies as well as top-level comments.
     */
    int commentCount(String objectId) { return (int) comments.values().stream().filter(x -> x.objectId.equals(objectId)).count(); }

    /** Others' comments on the item that the comments screen has not yet listed to the user. */
    int newCommentCount(String objectId, User me) {
        // Only top-level comments count; listComments adds the user to seenBy, which removes them
        // from this count.
        return (int) comments.values().stream().filter(x -> x.objectId.equals(objectId) && x.parentId == null && !x.userId.equals(me.id)
                && !me.blocked.contains(x.userId) && !x.seenBy.contains(me.id)).count();
    }

    //endregion

    //region Journal and journeys

    List<Click> visibleClicks(User me, Predicate<Click> p) {
        // Newest first; journal cards, journeys and home all take their first items from this
        // order.
        List<Click> l = clicks.values().stream().filter(c -> visible(c, me) && p.test(c)).collect(Collectors.toList());
        l.sort((a, b) -> Long.compare(b.created, a.created));
        return l;
    }

    /**
     * Clicks to oneself, including public ones.
     */
    Predicate<Click> own(User me) { return c -> me.id.equals(c.from) && me.id.equals(c.to); }

    Predicate<Click> between(User me, String other) {
        // The private thread with one other user, in both directions.
        return c -> (me.id.equals(c.from) && other.equals(c.to)) || (other.equals(c.from) && me.id.equals(c.to));
    }

    JsonObject card(List<Click> l, User me, String base, Object... extra) {
        // The newest click forms the card; an empty list gives a placeholder with id "" and
        // created_time 0.
        JsonObject j = l.isEmpty() ? o("id", "", "item_type", "click", "display_type", "image", "created_time", 0) : feedItem(l.get(0), me, base);
        // Extra pairs are added after feedItem, so they override its from_user, is_world and
        // similar fields.
        put(j, extra);
        // new_count and last_activity go in last; only unread clicks received from others count.
        return put(j, "new_count", (int) l.stream().filter(c -> me.id.equals(c.to) && !me.id.equals(c.from) && !c.seen).count(),
                "last_activity", l.isEmpty() ? 0 : l.get(0).created);
    }

    JsonObject journal(User me, String base) {
        List<JsonObject> cards = new ArrayList<>();
        // Own journal card, then the public journal card; both are always present, even when
        // empty.
        cards.add(card(visibleClicks(me, own(me)), me, base, "from_user_id", me.id, "from_user_name", me.name(), "is_world", false, "is_leader", false));
        cards.add(card(visibleClicks(me, c -> c.world), me, base, "from_user_id", "world", "from_user_name", "Public Journal", "is_world", true, "is_public", true, "is_leader", false));
        Set<String> others = new LinkedHashSet<>();
        // Correspondents come from delivered private clicks; pending ones have no recipient yet
        // and are skipped.
        for (Click c : visibleClicks(me, c -> !c.world && c.to != null && !c.from.equals(c.to)))
            others.add(me.id.equals(c.from) ? c.to : c.from);
        others.remove(me.id);
        for (String other : others)
            cards.add(card(visibleClicks(me, between(me, other)), me, base, "from_user_id", other, "from_user_name", nameOf(other), "is_world", false, "is_leader", false, "leader_id", null));
        for (JsonElement le : seed.getAsJsonArray("leaders")) {
            JsonObject l = le.getAsJsonObject();
            if (!me.follows.contains("leader:" + str(l, "leader_id"))) continue;
            JsonArray posts = leaderPosts(l, me);
            // A followed leader's card is the newest post, or a placeholder when every post was
            // reported.
            JsonObject j = posts.size() > 0 ? posts.get(0).getAsJsonObject() : o("id", "", "display_type", "image");
            cards.add(put(j, "new_count", 0, "last_activity", j.has("created_time") ? j.get("created_time").getAsLong() : 0));
        }
        // Newest activity first; empty cards have 0 and sort last.
        cards.sort((a, b) -> Long.compare(b.get("last_activity").getAsLong(), a.get("last_activity").getAsLong()));
        JsonArray people = new JsonArray();
        // People keep the order of the newest exchange first, since others was filled from a
        // newest-first list.
        for (String other : others) people.add(o("type", "user", "user_id", other, "name", nameOf(other), "username", user(other).username, "new_count", 0));
        return ok("clicks", o("items", el(cards)), "users", o("items", people));
    }

    JsonArray leaderPosts(JsonObject l, User me) {
        JsonArray a = new JsonArray();
        // Posts the caller reported are left out; each kept post is a copy with the caller's marks
        // and counts added.
        for (JsonElement pe : l.getAsJsonArray("posts")) {
            String id = str(pe.getAsJsonObject(), "id");
            if (!marked("report", id, me.id)) a.add(put(pe.getAsJsonObject().deepCopy(), "item_type", "leader_post", "is_leader", true, "is_public", true,
                    "leader_id", str(l, "leader_id"), "leader_category_name", str(l, "leader_category_name"), "from_user_id", str(l, "user_id"),
                    "from_user_name", str(l, "name"), "like", marked("like", id, me.id), "like_count", markCount("like", id),
                    "comment_count", commentCount(id), "saved", marked("save", id, me.id), "appreciated", marked("appreciate", id, me.id)));
        }
        List<JsonElement> sorted = new ArrayList<>();
        a.forEach(sorted::add);
        // Newest first by created_time, which every seeded post must carry.
        sorted.sort((x, y) -> Long.compare(y.getAsJsonObject().get("created_time").getAsLong(), x.getAsJsonObject().get("created_time").getAsLong()));
        // el turns the sorted list back into a JsonArray.
        return (JsonArray) el(sorted);
    }

    JsonObject leaderSeed(String leaderId) {
        // A null or unknown leader id ends in a 404.
        for (JsonElement le : seed.getAsJsonArray("leaders"))
            if (str(le.getAsJsonObject(), "leader_id").equals(leaderId)) return le.getAsJsonObject();
        throw notFound();
    }

    JsonObject journey(Req r, User me) {
        String[] s = r.seg; // content, journey, kind, ...
        String kind = s[2];
        List<String> rest = new ArrayList<>(Arrays.asList(s).subList(3, s.length));
        LocalDate day = null;
        // When at least three segments follow the kind, the last three are year, month and day:
        // rest [u1, Y, M, D] gives the date and leaves [u1]; a bare date leaves no id.
        if (rest.size() >= 3) {
            int k = rest.size() - 3;
            day = LocalDate.of(Integer.parseInt(rest.get(k)), Integer.parseInt(rest.get(k + 1)), Integer.parseInt(rest.get(k + 2)));
            rest = rest.subList(0, k);
        }
        String id = rest.isEmpty() ? null : rest.get(0);
        final LocalDate d = day;
        Predicate<Click> onDay = c -> d == null || Instant.ofEpochMilli(c.created).atZone(ZONE).toLocalDate().equals(d);
        List<Click> l;
        String type;
        switch (kind) {
            case "public":
                // With an id, that user's public clicks (the id must exist); without one, the
                // whole public journal.
                if (id != null) { user(id); l = visibleClicks(me, c -> c.world && id.equals(c.from)); type = "user_public"; }
                else { l = visibleClicks(me, c -> c.world); type = "public"; }
                break;
            case "leaders": {
                // Leader posts are filtered by day here and returned directly as leader items.
                JsonArray posts = leaderPosts(leaderSeed(id), me), out = new JsonArray();
                for (JsonElement p : posts)
                    if (d == null || Instant.ofEpochMilli(p.getAsJsonObject().get("created_time").getAsLong()).atZone(ZONE).toLocalDate().equals(d)) out.add(p);
                return ok("type", "leader", "items", out);
            }
            case "users":
                // A missing or unknown id is a 404; the caller's own id gives their own journal,
                // any other the thread with that user.
                user(id);
                l = visibleClicks(me, id.equals(me.id) ? own(me) : between(me, id));
                type = id.equals(me.id) ? "own" : "user";
                break;
            case "clicks": {
                Click c = click(id);
                if (!visible(c, me)) throw notFound();
                // The click's journey is the conversation it belongs to: the public journal, the
                // click alone when it is still pending (no other party), the own journal, or the
                // thread with the other user.
                String other = me.id.equals(c.from) ? c.to : c.from;
                if (c.world) l = visibleClicks(me, x -> x.world);
                else if (other == null) l = List.of(c);
                else l = visibleClicks(me, other.equals(me.id) ? own(me) : between(me, other));
                type = "click";
                break;
            }
            default: throw notFound();
        }
        JsonArray items = new JsonArray();
        // The day filter is applied last, to whichever list was chosen.
        for (Click c : l) if (onDay.test(c)) items.add(feedItem(c, me, r.base));
        return ok("type", type, "items", items);
    }

    //endregion

    //region Comments, actions, events, follows

    JsonObject commentJson(Comment c) {
        User u = users.get(c.userId);
        // Replies point straight at their top-level comment, so counting children gives the thread
        // size.
        int replies = (int) comments.values().stream().filter(x -> c.id.equals(x.parentId)).count();
        // Built with ok, so each listed comment also carries status true; depth is 0 or 1 only.
        return ok("comment_id", c.id, "parent_comment_id", c.parentId, "commenter_user_id", c.userId, "commenter_username", u == null ? "" : u.username,
                "comment", c.text, "comment_time", c.time, "replies_count", replies, "depth", c.parentId == null ? 0 : 1, "display_type", "text", "object_id", c.objectId);
    }

    /** A comment target: a click the caller can see, or a leader post. Returns its owner's user id. */
    String commentTarget(String objectId, User me) {
        Click c = clicks.get(objectId);
        // Clicks are checked first and must be visible to the caller; leader posts are open to
        // every caller.
        if (c != null) { if (!visible(c, me)) throw notFound(); return c.from; }
        for (JsonElement le : seed.getAsJsonArray("leaders"))
            for (JsonElement p : le.getAsJsonObject().getAsJsonArray("posts"))
                if (str(p.getAsJsonObject(), "id").equals(objectId)) return str(le.getAsJsonObject(), "user_id");
        throw notFound();
    }

    JsonObject listComments(String id, User me) {
        String owner = commentTarget(id, me);
        JsonArray a = new JsonArray();
        // Top-level comments only, newest first, without those from blocked users; each listed
        // comment is marked seen by the caller.
        comments.values().stream().filter(x -> x.objectId.equals(id) && x.parentId == null && !me.blocked.contains(x.userId))
                .sorted((x, y) -> Long.compare(y.time, x.time)).forEach(x -> { x.seenBy.add(me.id); a.add(commentJson(x)); });
        User u = users.get(owner);
        // The owner is the click's sender or the leader's user id.
        return ok("comments", a, "clicK_user_id", owner, "click_user_name", u == null ? "" : u.name(),
                "click_user_username", u == null ? "" : u.username, "click_user_profile_image", u == null ? "" : u.profileImage);
    }

    JsonObject replies(String commentId) {
        if (!comments.containsKey(commentId)) throw notFound();
        JsonArray a = new JsonArray();
        // Replies oldest first; only the parent comment's existence is checked.
        comments.values().stream().filter(x -> commentId.equals(x.parentId)).sorted(Comparator.comparingLong(x -> x.time)).forEach(x -> a.add(commentJson(x)));
        return ok("comments", a);
    }

    JsonObject addComment(Req r, User me) {
        String objectId = r.s("object_id"), text = r.s("comment"), parent = r.s("parent_comment_id");
        // Blank comments are refused.
        if (objectId == null || text == null || text.trim().isEmpty()) throw fail(400, "ERR_MISSING_FIELDS", "object_id and comment are required.");
        commentTarget(objectId, me);
        if (parent != null && !parent.isEmpty()) {
            Comment p = comments.get(parent);
            // The parent must be on the same object.
            if (p == null || !p.objectId.equals(objectId)) throw fail(400, "ERR_BAD_PARENT", "Parent comment does not belong to this object.");
            // A reply to a reply is attached to the top-level comment: replying to R1, itself a
            // reply to C1, stores parent C1.
            if (p.parentId != null) parent = p.parentId;
        } else parent = null;
        Comment c = new Comment();
        c.id = UUID.randomUUID().toString(); c.objectId = objectId; c.parentId = parent; c.userId = me.id; c.text = text.trim(); c.time = System.currentTimeMillis();
        comments.put(c.id, c);
        return commentJson(c);
    }

    JsonObject action(Req r, User me) {
        String action = r.s("action"), id = r.s("object_id");
        if (action == null || !Set.of("appreciate", "save", "block", "report", "like").contains(action)) throw fail(400, "ERR_UNKNOWN_ACTION", "Unknown action.");
        // The object must be a visible click or a leader post; a missing id becomes "" and a 404.
        String owner = commentTarget(id == null ? "" : id, me);
        Set<String> set = marks.computeIfAbsent(action + ":" + id, k -> new HashSet<>());
        // like toggles; the other actions only add, so repeating them changes nothing.
        if (action.equals("like") && set.contains(me.id)) set.remove(me.id); else set.add(me.id);
        // Blocking hides the owner's clicks and comments from the caller; blocking one's own
        // object adds nothing.
        if (action.equals("block") && !owner.equals(me.id)) me.blocked.add(owner);
        // The answer says whether the caller is now marked for the action.
        return ok(action, set.contains(me.id));
    }

    JsonObject event(Req r, User me) {
        String type = r.s("type"), ot = r.s("object_type"), oid = r.s("object_id");
        if (type == null) throw fail(400, "ERR_MISSING_FIELDS", "type is required.");
        // Every event is logged; the checks below also update the user's flags.
        events.add(o("user_id", me.id, "type", type, "object_type", ot, "object_id", oid, "created_time", System.currentTimeMillis()));
        if (type.equals("welcome")) me.welcomeDone = true;
        if (type.equals("first_run") && "starter_pack".equals(oid)) me.starterPackDismissed = true;
        // A day number keeps the highest day seen; a missing or non-numeric id leaves it
        // unchanged.
        if (type.equals("first_run") && "day".equals(ot)) try { me.firstRunDay = Math.max(me.firstRunDay, Integer.parseInt(oid)); } catch (NumberFormatException ignored) {}
        if (type.equals("first_run") && "item".equals(ot) && oid != null) me.goals.add(oid);
        return ok();
    }

    /**
     * The goal ids firstRun reports; other item ids are still recorded in goals but never
     * reported.
     */
    static final String[] GOALS = {"GOAL_TAP_QUICK_THX_EVENT", "GOAL_TAP_QUICK_THX_DAY_1_EVENT", "GOAL_TAP_QUICK_THX_DAY_2_EVENT",
            "GOAL_TAP_QUICK_THX_DAY_3_EVENT", "GOAL_SUBSCRIBE_EVENT", "GOAL_CREATE_NEW_PRIVATE_POST_EVENT", "GOAL_PRESS_THE_CANDLE_EVENT",
            "GOAL_LISTEN_60_SECONDS_EVENT", "GOAL_OPEN_PUBLIC_JOURNAL_EVENT", "GOAL_SEND_POST_TO_FRIEND_EVENT",
            "GOAL_OPEN_TAKE_CARE_OF_YOU_EVENT", "GOAL_OPEN_FACING_UNCERTAINTY_WITH_GRATITUDE_EVENT"};

    JsonObject firstRun(User me) {
        JsonObject j = ok();
        // One boolean per goal, true once a first_run item event named it.
        for (String g : GOALS) j.addProperty(g, me.goals.contains(g));
        return j;
    }

    JsonObject follow(Req r, User me) {
        String key;
        // Each target is checked before following: an unknown course, leader, user or email is a
        // 404.
        if (r.s("course_id") != null) { course(r.s("course_id"), me); key = "course:" + r.s("course_id"); }
        else if (r.s("leader_id") != null) { leaderSeed(r.s("leader_id")); key = "leader:" + r.s("leader_id"); }
        else if (r.s("user_id") != null) key = "user:" + user(r.s("user_id")).id;
        else if (r.s("email") != null) {
            String e = r.s("email").trim().toLowerCase();
            key = "user:" + users.values().stream().filter(u -> u.email.equals(e)).findFirst().orElseThrow(StubServer::notFound).id;
        } else if (r.s("goal") != null) {
            // A goal is stored in upper case and follows every course whose tags contain it in
            // lower case; it only adds follows and ignores toggle.
            me.goal = r.s("goal").toUpperCase();
            for (JsonElement c : seed.getAsJsonArray("courses"))
                if (tags(c.getAsJsonObject()).contains(me.goal.toLowerCase())) me.follows.add("course:" + str(c.getAsJsonObject(), "course_id"));
            return ok("goal", me.goal, "followed", true);
        } else throw fail(400, "ERR_MISSING_FIELDS", "Nothing to follow.");
        // With toggle, an already followed target is unfollowed; otherwise it is followed, and
        // following again changes nothing.
        if (r.b("toggle") && me.follows.contains(key)) me.follows.remove(key); else me.follows.add(key);
        return ok("followed", me.follows.contains(key));
    }

    //endregion

    //region Catalog: courses, leaders, discover, assets

    static String str(JsonObject j, String k) { JsonElement e = j.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }

    static List<String> tags(JsonObject j) {
        List<String> l = new ArrayList<>();
        // A missing tags array gives an empty list.
        if (j.has("tags")) for (JsonElement e : j.getAsJsonArray("tags")) l.add(e.getAsString());
        return l;
    }

    JsonObject courseSeed(String id) {
        // An unknown id ends in a 404.
        for (JsonElement c : seed.getAsJsonArray("courses"))
            if (str(c.getAsJsonObject(), "course_id").equals(id)) return c.getAsJsonObject();
        throw notFound();
    }

    JsonObject course(String id, User me) {
        // The course is a copy; sessions are wrapped as {"items": [...]} and marked completed by
        // their index.
        JsonObject c = courseSeed(id).deepCopy();
        JsonArray sessions = new JsonArray();
        JsonArray seeded = c.getAsJsonArray("sessions");
        for (int i = 0; i < seeded.size(); i++) {
            JsonObject s = seeded.get(i).getAsJsonObject();
            // Sessions are matched by position, so "<courseId>/0" is the first seeded session.
            sessions.add(put(s.deepCopy(), "item_type", "session", "display_type", str(s, "media_type"), "is_completed", me.viewedSessions.contains(id + "/" + i), "is_available", true));
        }
        // Tags are used only for goals and discover and are left out of the answer.
        c.remove("tags");
        return put(c, "sessions", o("items", sessions), "course_name", str(c, "name"), "followed", me.follows.contains("course:" + id), "status", true);
    }

    JsonObject leader(String id, User me) {
        JsonObject l = leaderSeed(id).deepCopy();
        // Posts are served by journey and journal, not with the leader.
        l.remove("posts");
        return put(l, "type", "leader", "followed", me.follows.contains("leader:" + id), "status", true);
    }

    JsonObject discover(Req r, User me) {
        // q is a case-insensitive substring of the name; tag must match one of the tile's tags
        // exactly.
        String q = r.q("q") == null ? "" : r.q("q").toLowerCase(), tag = r.q("tag");
        JsonArray items = new JsonArray();
        // Course tiles open the course; ad tiles open the leader in extra.object.
        for (String kind : new String[]{"course", "ad"})
            for (JsonElement e : seed.getAsJsonArray(kind + "s")) {
                JsonObject c = e.getAsJsonObject();
                boolean ad = kind.equals("ad");
                String id = str(c, ad ? "ad_id" : "course_id"), target = ad ? str(c, "leader_id") : id, type = ad ? "leader" : "course";
                if (!str(c, "name").toLowerCase().contains(q) || (tag != null && !tag.isEmpty() && !tags(c).contains(tag))) continue;
                // Courses come first, then ads; ads are always free, courses take is_free from the
                // seed.
                items.add(o("name", str(c, "name"), "object_type", kind, "object_id", id, "tile_image_url", str(c, "tile_image_url"), "tile_color", str(c, "color"),
                        "extra", o("id", id, "type", kind, "object", o("id", target, "type", type), "followed", me.follows.contains(type + ":" + target),
                                "is_free", ad || c.get("is_free").getAsBoolean())));
            }
        return ok("tags", seed.getAsJsonArray("tags").deepCopy(), "items", items);
    }

    JsonObject assets(Req r) {
        // Defaults to stickers; an asset type missing from the seed is a 400.
        String type = r.q("type") == null ? "stickers" : r.q("type"), query = r.q("query") == null ? "" : r.q("query").trim().toLowerCase();
        JsonArray all = seed.getAsJsonObject("assets").getAsJsonArray(type);
        if (all == null) throw fail(400, "ERR_BAD_TYPE", "Unknown asset type.");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : all) {
            JsonObject a = e.getAsJsonObject();
            // An empty query matches everything; otherwise the name or any tag must contain it,
            // ignoring case.
            if (query.isEmpty() || str(a, "name").toLowerCase().contains(query) || tags(a).stream().anyMatch(t -> t.toLowerCase().contains(query)))
                hits.add(o("path", str(a, "path"), "name", str(a, "name")));
        }
        // next_token is an offset into the hits and n the page size: with 7 hits, next_token 5 and
        // n 5 give items 5 and 6 and next_token 7; negative values act as 0.
        int from = r.q("next_token") == null ? 0 : Math.max(0, Integer.parseInt(r.q("next_token")));
        int count = r.q("n") == null ? hits.size() : Integer.parseInt(r.q("n"));
        int to = Math.min(hits.size(), from + Math.max(0, count));
        // Clamping from to to keeps subList valid when the token is past the end, e.g. next_token
        // 10 with 7 hits gives an empty page.
        from = Math.min(from, to);
        return ok("items", el(hits.subList(from, to)), "next_token", to);
    }

    //endregion

    //region Users list, home, activity

    JsonObject userItem(User u, String type) {
        // Phone and email are always blank in these items; self is true only for the "self" item.
        return o("user_id", u.id, "name", u.name(), "username", u.username, "type", type, "profile_image", u.profileImage, "phone", "", "email", "", "self", type.equals("self"));
    }

    /** Other users ordered by the number of clicks exchanged with the caller. */
    List<User> correspondents(User me) {
        Map<String, Integer> count = new HashMap<>();
        // Only delivered clicks between two different users count; pending clicks are skipped.
        for (Click c : visibleClicks(me, c -> c.to != null && !c.from.equals(c.to)))
            count.merge(me.id.equals(c.from) ? c.to : c.from, 1, Integer::sum);
        count.remove(me.id);
        // Most clicks first; ties come in HashMap order, and blocked users are left out.
        return count.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).map(e -> users.get(e.getKey()))
                .filter(u -> u != null && !me.blocked.contains(u.id)).collect(Collectors.toList());
    }

    JsonArray recipients(Req r, User me) {
        String q = r.q("q") == null ? "" : r.q("q").trim().toLowerCase();
        JsonArray groups = new JsonArray();
        // With no query: the "me" group (own journal and the public journal) and top friends.
        if (q.isEmpty()) {
            JsonObject world = userItem(me, "world");
            world.addProperty("name", "Public Journal");
            groups.add(o("name", "me", "items", el(List.of(userItem(me, "self"), world))));
            groups.add(o("name", "top_friends", "items", el(correspondents(me).stream().map(u -> userItem(u, "user")).collect(Collectors.toList()))));
        } else {
            // With a query: users whose username, name or email contains it, excluding the caller
            // and blocks in either direction.
            List<JsonObject> l = users.values().stream().filter(u -> u != me && !me.blocked.contains(u.id) && !u.blocked.contains(me.id)
                    && (u.username.toLowerCase().contains(q) || u.name().toLowerCase().contains(q) || u.email.contains(q)))
                    .map(u -> userItem(u, "user")).collect(Collectors.toList());
            groups.add(o("name", "others", "items", el(l)));
        }
        return groups;
    }

    int quickThanksToday(User me) {
        LocalDate today = LocalDate.now(ZONE);
        // Counts taps on today's local date only.
        return (int) me.quickThanks.stream().filter(t -> Instant.ofEpochMilli(t).atZone(ZONE).toLocalDate().equals(today)).count();
    }

    String nextQuote() {
        JsonArray quotes = seed.getAsJsonArray("quotes");
        // Cycles through the seeded quotes: with 3 quotes, calls give 0, 1, 2, 0 and so on.
        return quotes.get(quoteIndex++ % quotes.size()).getAsString();
    }

    JsonObject home(User me) {
        JsonObject h = seed.getAsJsonObject("home");
        JsonObject out = ok("header_text", str(h, "header_text"), "is_subscribed", me.subscribed);
        JsonArray quotes = seed.getAsJsonArray("quotes");
        // Shows the quote handed out last: after 4 calls with 3 quotes quoteIndex is 4, and (4 -
        // 1) % 3 gives 0; before any call it shows the first.
        out.add("quickthx", o("type", "quickthx", "title", str(h, "quickthx_title"), "subtitle", str(h, "quickthx_subtitle"),
                "quote", quotes.get(Math.max(0, quoteIndex - 1) % quotes.size()).getAsString(), "count", quickThanksToday(me)));
        // The welcome card stays until a welcome event arrives.
        if (!me.welcomeDone) out.add("welcome", o("type", "welcome", "audio_url", str(h, "welcome_audio_url")));
        // The button says "Begin Day 1" at day 0, then "Continue Day n" with n capped at 3.
        if (!me.starterPackDismissed) out.add("first_run_goals", o("type", "first_run_goals", "day", me.firstRunDay,
                "button_text", me.firstRunDay == 0 ? "Begin Day 1" : "Continue Day " + Math.min(3, me.firstRunDay)));
        List<JsonObject> friendItems = new ArrayList<>();
        for (Click c : visibleClicks(me, c -> me.id.equals(c.to) && !me.id.equals(c.from))) {
            // At most the 10 newest clicks received from others.
            if (friendItems.size() == 10) break;
            User u = users.get(c.from);
            friendItems.add(o("display_text", u.name() + " sent you thanks", "title", "New from " + u.name(), "message_id", c.id, "created_time", c.created,
                    "object", o("type", "user", "id", u.id, "extra", o("user", o("user_id", u.id, "username", u.username, "name", u.name(), "profile_image", u.profileImage),
                            "click", o("click_id", c.id), "appreciated", marked("appreciate", c.id, me.id)))));
        }
        if (!friendItems.isEmpty()) out.add("new_from_friends", el(List.of(o("type", "new_from_friends", "title", "New from friends", "items", el(friendItems)))));
        JsonArray messages = new JsonArray();
        // The newest public thanks is the last matching click in insertion order, found by the
        // reduce below.
        JsonArray programmed = h.getAsJsonArray("programmed").deepCopy();
        // the newest public thanks of another user, offered as a programmed click item (not free)
        clicks.values().stream().filter(c -> c.world && !me.id.equals(c.from) && visible(c, me)).reduce((a, b) -> b).ifPresent(c -> programmed.add(
                o("title", "From the public journal", "subtitle", nameOf(c.from), "display_text", "Read", "name", "public_thanks", "is_free", false, "object", o("type", "click", "id", c.id))));
        messages.add(o("type", "programmed", "title", str(h, "programmed_title"), "items", programmed));
        // The send-thanks card appears only for users with correspondents and lists the first 5.
        List<User> friends = correspondents(me);
        if (!friends.isEmpty()) {
            List<JsonObject> fl = friends.stream().limit(5).map(u -> o("user_id", u.id, "name", u.name(), "profile_image", u.profileImage)).collect(Collectors.toList());
            messages.add(o("type", "send_thx", "title", str(h, "send_thx_title"), "items", el(List.of(o("title", str(h, "send_thx_title"),
                    "subtitle", str(h, "send_thx_subtitle"), "object", o("type", "screen", "id", "creator", "extra", o("friends", el(fl))))))));
        }
        List<JsonObject> followed = new ArrayList<>();
        for (JsonElement ce : seed.getAsJsonArray("courses")) {
            JsonObject c = ce.getAsJsonObject();
            if (me.follows.contains("course:" + str(c, "course_id")))
                followed.add(o("course_id", str(c, "course_id"), "name", str(c, "name"), "tile_image_url", str(c, "tile_image_url"), "is_free", c.get("is_free").getAsBoolean()));
        }
        if (!followed.isEmpty()) messages.add(o("type", "courses", "title", str(h, "courses_title"), "items", el(followed)));
        out.add("messages", messages);
        out.add("share", el(List.of(o("type", "share", "items", h.getAsJsonArray("share").deepCopy()))));
        out.add("ad", el(List.of(o("type", "ad", "items", h.getAsJsonArray("ad").deepCopy()))));
        // The subscription offer is left out for subscribed or trial users.
        if (!me.subscribed && !me.trial) out.add("subscription", el(List.of(o("type", "subscription", "items", h.getAsJsonArray("subscription").deepCopy()))));
        // Counts sessions of followed courses that were never opened.
        int unseenSessions = 0;
        for (JsonElement ce : seed.getAsJsonArray("courses")) {
            String cid = str(ce.getAsJsonObject(), "course_id");
            if (!me.follows.contains("course:" + cid)) continue;
            for (int i = 0; i < ce.getAsJsonObject().getAsJsonArray("sessions").size(); i++) if (!me.viewedSessions.contains(cid + "/" + i)) unseenSessions++;
        }
        // The badge counts unread visible clicks received from others.
        int unseen = (int) clicks.values().stream().filter(c -> visible(c, me) && me.id.equals(c.to) && !me.id.equals(c.from) && !c.seen).count();
        // Epoch milliseconds of this Monday at local midnight.
        long weekStart = LocalDate.now(ZONE).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(ZONE).toInstant().toEpochMilli();
        // Every click the user sent since Monday counts, including ones to themselves.
        int weekly = (int) clicks.values().stream().filter(c -> c.from.equals(me.id) && c.created >= weekStart).count();
        out.add("count", o("session", unseenSessions, "journal", visibleClicks(me, own(me)).size(), "badge", unseen, "personal", quickThanksToday(me), "user", o("weekly", weekly)));
        out.add("app", o("version", str(h, "app_version"), "min_build", "1", "s3_prefix", "uploads/" + me.id, "forced_subscription", false));
        out.addProperty("subscription_product_id", str(h, "subscription_product_id"));
        out.add("screen", o("num_friends_to_send_thx", 5, "background_color", "#FFFFFF"));
        return out;
    }

    static LocalDate day(long t) { return Instant.ofEpochMilli(t).atZone(ZONE).toLocalDate(); }

    JsonObject counts(List<Click> l) {
        // The week starts on Monday; month and year are calendar periods of today's date.
        LocalDate today = LocalDate.now(ZONE), weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        int t = 0, w = 0, m = 0, y = 0;
        Set<LocalDate> days = new HashSet<>();
        for (Click c : l) {
            LocalDate d = day(c.created);
            days.add(d);
            if (d.equals(today)) t++;
            if (!d.isBefore(weekStart)) w++;
            if (d.getYear() == today.getYear() && d.getMonth() == today.getMonth()) m++;
            if (d.getYear() == today.getYear()) y++;
        }
        // avg_clicks is the total over distinct days with clicks, in integer division: 7 clicks on
        // 3 days gives 2.
        return o("clicks_today", t, "clicks_this_week", w, "clicks_this_month", m, "clicks_this_year", y, "total_clicks", l.size(), "avg_clicks", days.isEmpty() ? 0 : l.size() / days.size());
    }

    JsonObject activity(User me) {
        // Global counts take every click of every user, without visibility checks.
        JsonObject global = counts(new ArrayList<>(clicks.values()));
        List<Click> mine = clicks.values().stream().filter(c -> c.from.equals(me.id)).collect(Collectors.toList());
        JsonObject p = counts(mine);
        p.addProperty("last_click_time", mine.stream().mapToLong(c -> c.created).max().orElse(0));
        p.addProperty("last_received_time", clicks.values().stream().filter(c -> me.id.equals(c.to) && !me.id.equals(c.from)).mapToLong(c -> c.created).max().orElse(0));
        Map<LocalDate, Integer> perDay = new TreeMap<>();
        for (Click c : mine) perDay.merge(day(c.created), 1, Integer::sum);
        int current = 0, longest = 0, run = 0;
        LocalDate prev = null;
        // Walks the sorted days counting runs of consecutive days: days 1, 2, 3 and 5 give runs 1,
        // 2, 3, 1 and a longest of 3.
        for (LocalDate d : perDay.keySet()) { run = prev != null && prev.plusDays(1).equals(d) ? run + 1 : 1; longest = Math.max(longest, run); prev = d; }
        // Counts back from today while each day has a click, so no click today gives 0.
        for (LocalDate d = LocalDate.now(ZONE); perDay.containsKey(d); d = d.minusDays(1)) current++;
        p.addProperty("consecutive_days", current);
        p.addProperty("current_streak", current);
        p.addProperty("longest_streak", longest);
        // The highest number of clicks sent on one day.
        p.addProperty("best_day", perDay.values().stream().mapToInt(i -> i).max().orElse(0));
        top(p, "most_sent_", mine.stream().filter(c -> c.to != null && !c.to.equals(me.id)).map(c -> c.to).collect(Collectors.toList()));
        top(p, "most_received_", clicks.values().stream().filter(c -> me.id.equals(c.to) && !c.from.equals(me.id)).map(c -> c.from).collect(Collectors.toList()));
        return ok("global", global, "personal", p);
    }

    void top(JsonObject p, String prefix, List<String> ids) {
        Map<String, Integer> n = new HashMap<>();
        for (String id : ids) n.merge(id, 1, Integer::sum);
        // The most frequent id wins; ties are broken by HashMap order.
        Optional<Map.Entry<String, Integer>> best = n.entrySet().stream().max(Map.Entry.comparingByValue());
        User u = best.map(e -> users.get(e.getKey())).orElse(null);
        // With no ids or an unknown user, the fields are null and the count is the best count or
        // 0.
        p.add(prefix + "user_id", el(u == null ? null : u.id));
        p.add(prefix + "username", el(u == null ? null : u.username));
        p.add(prefix + "name", el(u == null ? null : u.name()));
        p.addProperty(prefix + "count", best.map(Map.Entry::getValue).orElse(0));
        p.add(prefix + "profile_image", el(u == null ? null : u.profileImage));
    }

    JsonObject activityDays(User me, int year, int month) {
        // Only the user's own-journal clicks in the given year and month count.
        List<Click> l = clicks.values().stream().filter(c -> own(me).test(c) && !c.hiddenFor.contains(me.id)
                && day(c.created).getYear() == year && day(c.created).getMonthValue() == month).collect(Collectors.toList());
        // Distinct days of the month, ascending, sent as strings.
        List<String> days = l.stream().map(c -> day(c.created).getDayOfMonth()).distinct().sorted().map(String::valueOf).collect(Collectors.toList());
        return ok("count", l.size(), "days", el(days));
    }

    //endregion

    //region Google Places

    JsonObject nearby(Req r) {
        String loc = r.q("location");
        // location must be "lat,lng"; otherwise an INVALID_REQUEST answer with no results.
        if (loc == null || !loc.contains(",")) return o("status", "INVALID_REQUEST", "results", new JsonArray());
        double lat = Double.parseDouble(loc.split(",")[0].trim()), lng = Double.parseDouble(loc.split(",")[1].trim());
        // The radius defaults to 1000 metres.
        double radius = r.q("radius") == null ? 1000 : Double.parseDouble(r.q("radius"));
        JsonArray results = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            double plat = p.get("lat").getAsDouble(), plng = p.get("lng").getAsDouble();
            // A place is kept when its great-circle distance is within the radius.
            if (meters(lat, lng, plat, plng) <= radius)
                results.add(o("place_id", str(p, "place_id"), "name", str(p, "name"), "vicinity", str(p, "vicinity"), "geometry", o("location", o("lat", plat, "lng", plng))));
        }
        return o("status", results.size() > 0 ? "OK" : "ZERO_RESULTS", "results", results, "html_attributions", new JsonArray());
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        // The haversine formula with an Earth radius of 6,371,000 m: 0.01 degree of latitude gives
        // about 1,112 m.
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    JsonObject autocomplete(Req r) {
        String input = r.q("input") == null ? "" : r.q("input").trim().toLowerCase();
        JsonArray predictions = new JsonArray();
        // Empty input gives no predictions; otherwise "name, vicinity" must contain it, ignoring
        // case.
        if (!input.isEmpty()) for (JsonElement e : seed.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            String name = str(p, "name"), vicinity = str(p, "vicinity");
            if ((name + ", " + vicinity).toLowerCase().contains(input))
                predictions.add(o("place_id", str(p, "place_id"), "description", name + ", " + vicinity,
                        "structured_formatting", o("main_text", name, "secondary_text", vicinity)));
        }
        return o("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS", "predictions", predictions);
    }

    //endregion
}
