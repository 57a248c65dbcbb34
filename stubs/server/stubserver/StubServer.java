/*
 * Stand-in for the company's REST server that the VelviVo app (package com.velvivo) talks to: login,
 * accept_eula, get_synchronize, post_file, post_synchronize and the image / photo / attachment URLs it
 * hands out. It speaks the protocol as the client code expects it (src/main/java/com/velvivo/io:
 * VelviVoApi, VelviVoApiHelper, VelviVoIntentService, response, model/plist): every API reply is an
 * XML plist (written with dd-plist) holding status_code / status_message / body; requests come as
 * multipart parts (login, get_synchronize, post_file) or as a raw XML plist body (post_synchronize).
 * The world (users, EULA, dictionaries, properties) is read from world.json at start and then lives in
 * memory only; post_synchronize and post_file change it for the rest of the run.
 *
 * Standalone:  java -cp <nanohttpd-2.3.1.jar>:<dd-plist-1.28.jar>:<gson-2.8.5.jar> \
 *                   stubs/server/stubserver/StubServer.java 8080 [path/to/world.json]
 * In tests:    StubServer s = StubServer.start(0);  ... s.getPort() ...  s.stop();
 * It listens on 127.0.0.1 only.
 */
package stubserver;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StubServer {
    /** The 16 ACL flags of the login reply; they and "timeout" are sent as strings of digits. */
    static final String[] ACL_KEYS = {"allow_audit_mng", "allow_inspection_due_for_review",
            "view_download_health_actions", "complete_other_health_actions", "complete_prescribed_health_actions",
            "email_health_action_details", "view_download_environmental_actions", "complete_other_environmental_actions",
            "complete_prescribed_environmental_actions", "email_environmental_action_details", "update_progress_all_actions",
            "view_download_business_actions", "complete_other_business_actions", "complete_prescribed_business_actions",
            "email_business_action_details", "view_download_incident_actions"};
    /** Keys whose values go out as plist dates (the client reads them with getObject as java.util.Date). */
    static final Set<String> DATE_KEYS = new HashSet<>(Arrays.asList("date_value", "next_date_value", "date_completed", "action_date"));
    static final String COOKIE = "VVSESSION";
    static final String BAD_LOGIN = "Unable to log in. Please check your details and try again.";

    private final JsonObject world;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, StoredFile> files = new HashMap<>();
    private long nextId = 100000;
    private final Http http;

    private static final class Session { JsonObject user; long last; }
    private static final class StoredFile { String name; byte[] bytes; StoredFile(String n, byte[] b) { name = n; bytes = b; } }

    // ------------------------------------------------------------------ start / stop

    /** Starts on 127.0.0.1:port (0 = a free port) with the default data file; daemon threads. */
    public static StubServer start(int port) throws IOException { return start(port, defaultData()); }

    public static StubServer start(int port, Path data) throws IOException {
        StubServer s = new StubServer(port, data);
        s.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return s;
    }

    public int getPort() { return http.getListeningPort(); }

    public void stop() { http.stop(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = new StubServer(port, args.length > 1 ? Paths.get(args[1]) : defaultData());
        s.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("VelviVo stub server on http://127.0.0.1:" + s.getPort() + "/  (Ctrl-C stops it)");
    }

    /** -Dstubserver.data=..., else stubs/server/world.json under the working directory, else next to this source/class tree. */
    static Path defaultData() {
        String p = System.getProperty("stubserver.data");
        if (p != null) return Paths.get(p);
        Path cwd = Paths.get("stubs", "server", "world.json");
        if (Files.exists(cwd)) return cwd;
        try {
            File f = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; f != null; f = f.getParentFile()) {
                for (Path c : Arrays.asList(f.toPath().resolve("world.json"), f.toPath().resolve("stubs/server/world.json")))
                    if (Files.exists(c)) return c;
            }
        } catch (Exception ignored) { }
        return cwd;
    }

    private StubServer(int port, Path data) throws IOException {
        try (Reader r = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            world = new JsonParser().parse(r).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> c : world.getAsJsonObject("companies").entrySet()) prepare(c.getValue().getAsJsonObject());
        http = new Http(port);
    }

    /** Resolves relative dates, fills the dictionaries' optional keys and registers the data's files. */
    private void prepare(JsonObject co) {
        resolveDates(co);
        for (JsonObject m : objs(co, "modules_inspections")) fillEntries(m);
        for (JsonObject m : objs(co, "modules_actions")) fillEntries(m);
        for (JsonObject a : objs(co, "audits")) {
            def(a, "scoring", 0); def(a, "right_of_reply", 0);
            int t = 0;
            for (JsonObject topic : objs(a, "audit_topics")) {
                def(topic, "sort_order", ++t);
                int q = 0;
                for (JsonObject qu : objs(topic, "topic_questions")) {
                    def(qu, "sort_order", ++q); def(qu, "guidance", ""); def(qu, "optional", 0); def(qu, "comments", 1);
                    def(qu, "comment_remember", 0); def(qu, "documents", 0); def(qu, "topic_area", 0);
                    arr(qu, "answers_remembered"); arr(qu, "comments_remembered");
                    int n = 0;
                    for (JsonObject an : objs(qu, "answers")) { def(an, "default", 0); def(an, "score", 0); def(an, "sort_order", ++n); }
                }
            }
        }
        if (co.has("_logo")) co.addProperty("_logo_id", register(str(co, "_logo", "logo.png"), null));
        for (JsonObject p : objs(co, "properties")) {
            if (p.has("_image")) p.addProperty("_image_id", register(str(p, "_image", "image.png"), null));
            for (JsonObject a : objs(p, "_actions")) {
                if (a.has("photo")) files.put(num(a.getAsJsonObject("photo"), "id", 0), new StoredFile(str(a.getAsJsonObject("photo"), "name", "photo.png"), null));
                for (JsonObject pr : objs(a, "_progress"))
                    if (pr.has("_file")) files.put(num(pr.getAsJsonObject("_file"), "id", 0), new StoredFile(str(pr.getAsJsonObject("_file"), "name", "file.png"), null));
            }
        }
    }

    private static void fillEntries(JsonObject module) {
        def(module, "level", 1);
        for (JsonObject top : objs(module, "top_level_entries")) {
            fillEntry(top, 2);
            for (JsonObject sub : objs(top, "sub_level_entries")) fillEntry(sub, 3);
        }
    }

    private static void fillEntry(JsonObject e, int level) {
        def(e, "level", level); def(e, "description", ""); def(e, "applicable_to_units", 0); def(e, "audit_id", -1);
        if (level == 2) arr(e, "sub_level_entries");
    }

    private static void resolveDates(JsonElement e) {
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) resolveDates(x);
        if (!e.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            JsonElement v = en.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().matches("[+-]\\d+")) {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.set(Calendar.HOUR_OF_DAY, 9); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
                c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(v.getAsString().replace("+", "")));
                en.setValue(new JsonPrimitive(iso(c.getTime())));
            } else resolveDates(v);
        }
    }

    private long register(String name, byte[] bytes) {
        long id = nextId++;
        files.put(id, new StoredFile(name, bytes));
        return id;
    }

    // ------------------------------------------------------------------ HTTP

    private final class Http extends NanoHTTPD {
        Http(int port) { super("127.0.0.1", port); }

        @Override
        public Response serve(IHTTPSession s) {
            String uri = s.getUri();
            try {
                byte[] raw = null;
                Map<String, String> tmp = new HashMap<>();
                Map<String, List<String>> form = s.getParameters();
                if (s.getMethod() == Method.POST) {
                    String ct = s.getHeaders().get("content-type");
                    if (ct != null && (ct.startsWith("multipart/") || ct.startsWith("application/x-www-form-urlencoded"))) {
                        s.parseBody(tmp);
                        form = form(s.getParameters(), tmp);
                    } else raw = readBody(s);
                }
                synchronized (StubServer.this) {
                    return route(s, uri, raw, tmp, form);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return xml(envelope(2, "Stub server error: " + e, null));
            }
        }
    }

    /**
     * The form's values by part name, in order. NanoHTTPD 2.3.1 stores every part that has a Content-Type
     * (Retrofit gives each text part "text/plain; charset=UTF-8") as a temp file named name, name2, name3...
     * and leaves its value null (or the filename); such text parts are read back here as UTF-8.
     */
    private static Map<String, List<String>> form(Map<String, List<String>> params, Map<String, String> tmp) throws IOException {
        Map<String, List<String>> out = new HashMap<>();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            List<String> v = new ArrayList<>();
            for (int i = 0; i < e.getValue().size(); i++) {
                String f = tmp.get(i == 0 ? e.getKey() : e.getKey() + (i + 1)), value = e.getValue().get(i);
                v.add(value != null || f == null ? value : new String(Files.readAllBytes(Paths.get(f)), StandardCharsets.UTF_8));
            }
            out.put(e.getKey(), v);
        }
        return out;
    }

    private Response route(IHTTPSession s, String uri, byte[] raw, Map<String, String> tmp, Map<String, List<String>> form) throws Exception {
        int f = uri.indexOf("/files/");
        if (f >= 0) return file(s, uri.substring(f + 7));
        String ep = uri.substring(uri.lastIndexOf('/') + 1);
        if (ep.equals("login")) return login(s, form);
        if (!Arrays.asList("accept_eula", "get_synchronize", "post_file", "post_synchronize").contains(ep))
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "No such endpoint: " + uri);
        JsonObject user = user(s);
        if (user == null) return xml(envelope(5, "Your session has timed out. Please log in again.", null));
        JsonObject co = company(user);
        switch (ep) {
            case "accept_eula":
                user.addProperty("eula_accepted", 1);
                return xml(envelope(200, "EULA accepted", null));
            case "get_synchronize": return xml(getSynchronize(user, co, form, base(s)));
            case "post_file": return xml(postFile(co, form, tmp));
            default: return xml(postSynchronize(user, co, raw));
        }
    }

    private static byte[] readBody(IHTTPSession s) throws IOException {
        String len = s.getHeaders().get("content-length");
        byte[] b = new byte[len == null ? 0 : Integer.parseInt(len.trim())];
        new DataInputStream(s.getInputStream()).readFully(b);
        return b;
    }

    private JsonObject user(IHTTPSession s) {
        String token = s.getCookies().read(COOKIE);
        Session ss = token == null ? null : sessions.get(token);
        if (ss == null) return null;
        long now = System.currentTimeMillis();
        if (now - ss.last > Long.parseLong(str(ss.user, "timeout", "3600")) * 1000L) { sessions.remove(token); return null; }
        ss.last = now;
        return ss.user;
    }

    private JsonObject company(JsonObject user) { return world.getAsJsonObject("companies").getAsJsonObject(str(user, "company", "")); }

    /** Absolute base for the URLs handed out: the host the client used and any path prefix. */
    private String base(IHTTPSession s) {
        String host = s.getHeaders().get("host");
        if (host == null) host = "127.0.0.1:" + getPort();
        String uri = s.getUri();
        return "http://" + host + uri.substring(0, uri.lastIndexOf('/') + 1);
    }

    /** The plist as XML; dd-plist's CDATA sections (for text with &, < or >) are turned into plain escaped text. */
    private static Response xml(NSDictionary root) {
        Matcher m = Pattern.compile("<!\\[CDATA\\[(.*?)]]>", Pattern.DOTALL).matcher(root.toXMLPropertyList());
        StringBuffer out = new StringBuffer();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(m.group(1).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
        m.appendTail(out);
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/xml; charset=UTF-8", out.toString());
    }

    private static NSDictionary envelope(int code, String message, NSDictionary body) {
        NSDictionary d = new NSDictionary();
        d.put("status_code", new NSNumber(code));
        d.put("status_message", new NSString(message));
        d.put("body", body == null ? new NSDictionary() : body);
        return d;
    }

    // ------------------------------------------------------------------ login

    private Response login(IHTTPSession s, Map<String, List<String>> p) {
        String company = first(p, "company_id"), username = first(p, "username"), password = first(p, "password");
        JsonObject user = null;
        for (JsonObject u : objs(world, "users"))
            if (str(u, "company", "").equalsIgnoreCase(company == null ? "" : company.trim())
                    && str(u, "username", "").equalsIgnoreCase(username == null ? "" : username.trim())
                    && str(u, "password", "").equals(password)) user = u;
        if (user == null) return xml(envelope(401, BAD_LOGIN, null));
        JsonObject co = company(user);
        String token = UUID.randomUUID().toString();
        Session ss = new Session();
        ss.user = user; ss.last = System.currentTimeMillis();
        sessions.put(token, ss);

        NSDictionary body = new NSDictionary();
        body.put("timeout", new NSString(str(user, "timeout", "3600")));
        JsonObject acl = user.getAsJsonObject("acl");
        for (String k : ACL_KEYS) body.put(k, new NSString(acl != null && acl.has(k) ? acl.get(k).getAsString() : "0"));
        int accepted = (int) num(user, "eula_accepted", 0);
        body.put("eula_accepted", new NSNumber(accepted));
        if (accepted != 1) body.put("eula_message", new NSString(str(world, "eula", "")));
        List<NSObject> props = new ArrayList<>();
        for (JsonObject pr : userProperties(user, co)) props.add(dict("id", new NSNumber(num(pr, "id", 0)), "name", new NSString(str(pr, "name", ""))));
        body.put("properties", array(props));
        List<NSObject> cats = new ArrayList<>();
        for (JsonObject m : objs(co, "modules_actions"))
            for (JsonObject t : objs(m, "top_level_entries"))
                cats.add(dict("id", new NSNumber(num(t, "id", 0)), "module_category", new NSString(str(t, "name", "")), "module_id", new NSNumber(num(m, "id", 0))));
        body.put("categories", array(cats));
        body.put("severities", ns("severities", co.get("severities")));
        if (co.has("_logo_id")) {
            long id = num(co, "_logo_id", 0);
            body.put("company_logo", dict("file_content", new NSString(Base64.getEncoder().encodeToString(bytes(files.get(id))))));
            body.put("download_link", new NSString(fileUrl(base(s), id)));
        }
        Response r = xml(envelope(200, "Login successful", body));
        r.addHeader("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
        return r;
    }

    private static List<JsonObject> userProperties(JsonObject user, JsonObject co) {
        Set<Long> mine = longs(user.getAsJsonArray("properties"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : objs(co, "properties")) if (mine.contains(num(p, "id", -1))) out.add(p);
        return out;
    }

    // ------------------------------------------------------------------ get_synchronize

    private NSDictionary getSynchronize(JsonObject user, JsonObject co, Map<String, List<String>> p, String base) {
        String[] flags = {"getTypes", "getAccidentForm", "getAudits", "getFurtherDetails", "getDetails", "getEvents", "getActions"};
        String section = null;
        for (String f : flags) if ("1".equals(first(p, f))) { if (section != null) return envelope(2, "Only one section flag may be 1", null); section = f; }
        if (section == null) return envelope(2, "No section flag is 1", null);
        Set<Long> modules = ints(p, "modules[]"), actionModules = ints(p, "actionModules[]");
        Set<Long> categories = ints(p, "categories[]"), severities = ints(p, "severities[]"), propIds = ints(p, "properties[]");
        List<JsonObject> props = new ArrayList<>();
        for (JsonObject pr : userProperties(user, co)) if (propIds == null || propIds.contains(num(pr, "id", -1))) props.add(pr);
        NSDictionary body = new NSDictionary();
        switch (section) {
            case "getTypes":
                List<NSObject> mi = new ArrayList<>(), ma = new ArrayList<>();
                for (JsonObject m : objs(co, "modules_inspections")) if (modules == null || modules.contains(num(m, "id", -1))) mi.add(ns("", m));
                for (JsonObject m : objs(co, "modules_actions")) if (modules == null || modules.contains(num(m, "inspection_module_id", -1))) ma.add(ns("", m));
                body.put("modules_inspections", array(mi));
                body.put("modules_actions", array(ma));
                return envelope(200, "Types", body);
            case "getAccidentForm":
                return envelope(200, "No accident form is configured for this company", body);
            case "getAudits":
                body.put("audits", audits(co, props));
                return envelope(200, "Audits", body);
            case "getFurtherDetails":
                for (String k : Arrays.asList("file_restr_exts", "file_restr_size_mb", "actions_progress_categories", "users")) body.put(k, ns(k, co.get(k)));
                List<NSObject> prios = new ArrayList<>();
                for (JsonObject sv : objs(co, "severities"))
                    prios.add(dict("id", new NSNumber(num(sv, "id", 0)), "module_id", new NSNumber(num(sv, "module_id", 0)), "action_module_id", new NSNumber(num(sv, "action_module_id", 0)),
                            "name", new NSString(str(sv, "name", "")), "num_days", new NSNumber(num(sv, "num_days", 0)), "weight", new NSNumber(num(sv, "weight", 0))));
                body.put("action_priorities", array(prios));
                return envelope(200, "Further details", body);
            default:
                boolean images = "1".equals(first(p, "images")), withActions = "1".equals(first(p, "actions"));
                List<NSObject> out = new ArrayList<>();
                for (JsonObject pr : props) {
                    NSDictionary d;
                    if (section.equals("getDetails")) {
                        d = (NSDictionary) ns("", pr);
                    } else {
                        d = dict("id", new NSNumber(num(pr, "id", 0)), "name", new NSString(str(pr, "name", "")));
                        if (section.equals("getEvents")) d.put("inspections", inspections(co, pr, modules));
                        if (section.equals("getActions") && withActions) d.put("actions", actions(user, co, pr, actionModules, categories, severities, base));
                    }
                    // every property section: the client downloads the images from the last one it asks for
                    if (images && pr.has("_image_id")) d.put("imageURL", fileUrl(base, num(pr, "_image_id", 0)));
                    out.add(d);
                }
                body.put("properties", array(out));
                return envelope(200, section.substring(3) + " of " + out.size() + " propert" + (out.size() == 1 ? "y" : "ies"), body);
        }
    }

    /** The company's audits, with answers/comments remembered per property from the data and from completed inspections. */
    private NSArray audits(JsonObject co, List<JsonObject> props) {
        Map<Long, Map<Long, Long>> answers = new HashMap<>();          // question -> property -> answer
        Map<Long, Map<String, JsonObject>> comments = new HashMap<>(); // question -> "property/type" -> remembered comment
        Set<Long> pids = new HashSet<>();
        for (JsonObject pr : props) pids.add(num(pr, "id", 0));
        for (JsonObject a : objs(co, "audits")) for (JsonObject t : objs(a, "audit_topics")) for (JsonObject q : objs(t, "topic_questions")) {
            long qid = num(q, "id", 0);
            for (JsonObject r : objs(q, "answers_remembered")) put(answers, qid).put(num(r, "property_id", 0), num(r, "response_id", 0));
            for (JsonObject r : objs(q, "comments_remembered")) put(comments, qid).put(num(r, "property_id", 0) + "/" + num(r, "inspection_type_id", 0), r);
        }
        for (JsonObject pr : props) {
            List<JsonObject> done = new ArrayList<>(objs(pr, "_completed"));
            done.sort((x, y) -> str(x, "date_completed", "").compareTo(str(y, "date_completed", "")));
            for (JsonObject ins : done) for (JsonObject an : objs(ins, "answers")) {
                long qid = num(an, "question", 0), pid = num(pr, "id", 0);
                put(answers, qid).put(pid, num(an, "answer", 0));
                String c = str(an, "comment", "");
                if (!c.isEmpty()) {
                    JsonObject r = new JsonObject();
                    r.addProperty("comment_id", num(an, "id", 0)); r.addProperty("comments", c);
                    r.addProperty("inspection_type_id", num(ins, "category_id", 0)); r.addProperty("property_id", pid);
                    put(comments, qid).put(pid + "/" + num(ins, "category_id", 0), r);
                }
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject a0 : objs(co, "audits")) {
            JsonObject a = a0.deepCopy();
            int topics = 0, questions = 0;
            for (JsonObject t : objs(a, "audit_topics")) {
                topics++;
                for (JsonObject q : objs(t, "topic_questions")) {
                    questions++;
                    long qid = num(q, "id", 0);
                    JsonArray ra = new JsonArray(), rc = new JsonArray();
                    for (Map.Entry<Long, Long> e : put(answers, qid).entrySet()) if (pids.contains(e.getKey())) {
                        JsonObject r = new JsonObject();
                        r.addProperty("property_id", e.getKey()); r.addProperty("response_id", e.getValue());
                        ra.add(r);
                    }
                    if (num(q, "comment_remember", 0) == 1)
                        for (JsonObject r : put(comments, qid).values()) if (pids.contains(num(r, "property_id", 0))) rc.add(r);
                    q.add("answers_remembered", ra);
                    q.add("comments_remembered", rc);
                }
            }
            a.addProperty("topic_count", topics);
            a.addProperty("question_count", questions);
            out.add(a);
        }
        return (NSArray) ns("audits", out);
    }

    /** Scheduled inspections with their open dates; date_completed is the latest completion of that schedule. */
    private NSArray inspections(JsonObject co, JsonObject pr, Set<Long> modules) {
        List<NSObject> out = new ArrayList<>();
        for (JsonObject sc : objs(pr, "_scheduled")) {
            long cat = num(sc, "category_id", -1);
            JsonObject[] type = inspectionType(co, cat);
            if (type == null || objs(sc, "dates").isEmpty()) continue;
            if (modules != null && !modules.contains(num(type[0], "id", -1))) continue;
            NSDictionary d = dict("id", new NSNumber(num(sc, "id", 0)), "category", new NSString(str(type[1], "name", "")),
                    "category_id", new NSString(String.valueOf(cat)), "subcategory_id", new NSString(String.valueOf(num(sc, "subcategory_id", -1))),
                    "notes", new NSString(str(sc, "notes", "")), "isOutstanding", new NSNumber(true),
                    "unit_id", new NSString(str(sc, "unit_id", "0")), "unit_name", new NSString(str(sc, "unit_name", "0")));
            String last = null;
            for (JsonObject c : objs(pr, "_completed"))
                if (num(c, "schedule_id", -1) == num(sc, "id", 0) && (last == null || str(c, "date_completed", "").compareTo(last) > 0)) last = str(c, "date_completed", null);
            if (last != null) d.put("date_completed", new NSDate(parseIso(last)));
            List<JsonObject> dates = new ArrayList<>(objs(sc, "dates"));
            dates.sort((x, y) -> str(x, "date_value", "").compareTo(str(y, "date_value", "")));
            List<NSObject> ds = new ArrayList<>();
            for (int i = 0; i < dates.size(); i++) {
                JsonObject dt = dates.get(i), next = i + 1 < dates.size() ? dates.get(i + 1) : null;
                NSDictionary dd = dict("date_id", new NSNumber(num(dt, "date_id", 0)), "date_value", new NSDate(parseIso(str(dt, "date_value", null))),
                        "next_date_id", new NSNumber(next == null ? -1 : num(next, "date_id", 0)));
                if (next != null) dd.put("next_date_value", new NSDate(parseIso(str(next, "date_value", null))));
                ds.add(dd);
            }
            d.put("dates", array(ds));
            out.add(d);
        }
        return array(out);
    }

    /** The property's open actions the user may download, filtered by the request's action modules, categories and severities. */
    private NSArray actions(JsonObject user, JsonObject co, JsonObject pr, Set<Long> modules, Set<Long> categories, Set<Long> severities, String base) {
        Map<Long, String> aclFor = new HashMap<>();
        aclFor.put(4L, "view_download_health_actions"); aclFor.put(9L, "view_download_environmental_actions");
        aclFor.put(23L, "view_download_business_actions"); aclFor.put(44L, "view_download_incident_actions");
        List<NSObject> out = new ArrayList<>();
        long today = parseIso(iso(new Date()).substring(0, 10) + "T00:00:00Z").getTime();
        for (JsonObject a : objs(pr, "_actions")) {
            long module = num(a, "module_id", 0), cat = num(a, "category_id", 0);
            JsonObject acl = user.getAsJsonObject("acl");
            if (a.has("_completed") || (modules != null && !modules.contains(module))) continue;
            if (aclFor.containsKey(module) && !(acl != null && "1".equals(str(acl, aclFor.get(module), "0")))) continue;
            JsonObject[] c = actionCategory(co, cat);
            if (categories != null && !categories.contains(c == null ? cat : num(c[1], "id", 0))) continue;
            if (severities != null && !severities.contains(num(a, "severity_id", 0))) continue;
            NSDictionary d = (NSDictionary) ns("", a);
            d.put("category_id", new NSString(String.valueOf(cat)));
            d.put("severity_id", new NSString(String.valueOf(num(a, "severity_id", 0))));
            Date due = parseIso(str(a, "action_date", iso(new Date())));
            d.put("days_to_go", new NSNumber((int) Math.floorDiv(due.getTime() - today, 86400000L)));
            if (a.has("photo")) ((NSDictionary) d.objectForKey("photo")).put("url", fileUrl(base, num(a.getAsJsonObject("photo"), "id", 0)));
            List<JsonObject> progress = objs(a, "_progress");
            if (!progress.isEmpty()) {
                JsonObject last = progress.get(progress.size() - 1);
                NSDictionary pd = (NSDictionary) ns("", last);
                pd.put("log_date", str(last, "log_date", iso(new Date())));          // a string, as ProgressUpdatePList parses it
                if (last.has("_file")) {
                    long fid = num(last.getAsJsonObject("_file"), "id", 0);
                    pd.put("attached_files", fileUrl(base, fid));
                    pd.put("attached_files_name", files.containsKey(fid) ? files.get(fid).name : "attachment");
                }
                d.put("progress", pd);
            }
            out.add(d);
        }
        return array(out);
    }

    /** [module, top-level entry, sub-level entry or null] of an inspection type id (top or sub level). */
    private static JsonObject[] inspectionType(JsonObject co, long id) { return findEntry(co, "modules_inspections", id); }

    private static JsonObject[] actionCategory(JsonObject co, long id) { return findEntry(co, "modules_actions", id); }

    private static JsonObject[] findEntry(JsonObject co, String key, long id) {
        for (JsonObject m : objs(co, key)) for (JsonObject t : objs(m, "top_level_entries")) {
            if (num(t, "id", -1) == id) return new JsonObject[]{m, t, null};
            for (JsonObject s : objs(t, "sub_level_entries")) if (num(s, "id", -1) == id) return new JsonObject[]{m, t, s};
        }
        return null;
    }

    // ------------------------------------------------------------------ post_file

    private NSDictionary postFile(JsonObject co, Map<String, List<String>> p, Map<String, String> tmp) throws IOException {
        String part = tmp.containsKey("data[Myfile][File]") ? "data[Myfile][File]" : (tmp.isEmpty() ? null : tmp.keySet().iterator().next());
        if (part == null) return envelope(2, "No file part (expected data[Myfile][File])", null);
        byte[] bytes = Files.readAllBytes(Paths.get(tmp.get(part)));
        String name = first(p, part.replaceAll("\\d+$", ""));
        name = name == null || name.isEmpty() ? "upload" : new File(name).getName();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        if (!Arrays.asList(str(co, "file_restr_exts", "").toLowerCase().split(",")).contains(ext))
            return envelope(2, "Files of type '" + ext + "' are not allowed", null);
        if (bytes.length > Double.parseDouble(str(co, "file_restr_size_mb", "10")) * 1024 * 1024)
            return envelope(2, name + " is larger than " + str(co, "file_restr_size_mb", "10") + " MB", null);
        long id = register(name, bytes);
        return envelope(200, "Uploaded " + name, dict("uploaded_file_id", new NSNumber((int) id)));
    }

    // ------------------------------------------------------------------ post_synchronize

    private NSDictionary postSynchronize(JsonObject user, JsonObject co, byte[] raw) throws Exception {
        NSObject root = raw == null || raw.length == 0 ? null : PropertyListParser.parse(raw);
        if (!(root instanceof NSDictionary)) return envelope(2, "The request body is not a plist dictionary", null);
        Set<Long> mine = new HashSet<>();
        for (JsonObject pr : userProperties(user, co)) mine.add(num(pr, "id", 0));
        Map<Long, NSDictionary> errors = new LinkedHashMap<>();
        int inspections = 0, updates = 0;
        String now = iso(new Date());

        for (NSObject in : list(get(root, "inspections"))) {
            long pid = lng(get(in, "property", "id"), -1);
            JsonObject pr = property(co, pid);
            if (pr == null || !mine.contains(pid)) { propertyError(errors, pid); continue; }
            inspections++;
            long inspId = nextId++, cat = lng(get(in, "type", "id"), -1);
            JsonObject c = new JsonObject();
            c.addProperty("id", inspId);
            c.addProperty("category_id", cat);
            c.addProperty("subcategory_id", lng(get(in, "subType", "id"), -1));
            c.addProperty("date_completed", iso(first(dt(get(in, "date_completed")), dt(get(in, "modificationDate")), new Date())));
            c.addProperty("inspection_date", iso(first(dt(get(in, "inspectionDate")), new Date())));
            c.addProperty("notes", txt(get(in, "notes"), ""));
            c.addProperty("unit_id", txt(get(in, "unit_id"), "0"));
            c.addProperty("unit_name", txt(get(in, "unit_name"), "0"));
            c.addProperty("by", num(user, "id", 0));
            c.add("attachments", fileIds(get(in, "attachments")));
            c.addProperty("audit_id", lng(get(in, "audit", "auditTemplateId"), -1));
            JsonArray answers = new JsonArray();
            for (NSObject an : list(get(in, "audit", "answers"))) {
                JsonObject a = new JsonObject();
                a.addProperty("id", nextId++);
                a.addProperty("question", lng(get(an, "question", "id"), -1));
                a.addProperty("answer", lng(get(an, "selectedAnswer", "id"), -1));
                a.addProperty("comment", txt(get(an, "comment"), ""));
                a.add("attachments", fileIds(get(an, "attachments")));
                answers.add(a);
            }
            c.add("answers", answers);
            JsonObject[] type = inspectionType(co, cat);
            Date next = dt(get(in, "nextInspectionDate"));
            if (lng(get(in, "isOutstanding"), 0) == 1) {
                long schedId = lng(get(in, "loggedOutstandingDate", "inspectionId"), -1), dateId = lng(get(in, "loggedOutstandingDate", "date_id"), -1);
                c.addProperty("schedule_id", schedId);
                for (JsonObject sc : objs(pr, "_scheduled")) if (num(sc, "id", 0) == schedId) {
                    JsonArray dates = arr(sc, "dates");
                    for (int i = dates.size() - 1; i >= 0; i--) if (num(dates.get(i).getAsJsonObject(), "date_id", 0) == dateId) dates.remove(i);
                    if (next != null && !hasDay(dates, next)) dates.add(date(nextId++, next));
                }
            } else if (lng(get(in, "isPeriodical"), 0) == 1 && next != null && type != null) {
                JsonObject sc = new JsonObject();
                sc.addProperty("id", nextId++);
                sc.addProperty("category_id", cat);
                sc.addProperty("subcategory_id", num(c, "subcategory_id", -1));
                sc.addProperty("notes", "");
                sc.addProperty("unit_id", str(c, "unit_id", "0"));
                sc.addProperty("unit_name", str(c, "unit_name", "0"));
                JsonArray dates = new JsonArray();
                dates.add(date(nextId++, next));
                sc.add("dates", dates);
                arr(pr, "_scheduled").add(sc);
                c.addProperty("schedule_id", num(sc, "id", 0));
            }
            arr(pr, "_completed").add(c);
            for (NSObject an : list(get(in, "actions"))) arr(pr, "_actions").add(newAction(co, user, an, inspId, now));
        }

        for (NSObject oa : list(get(root, "outstandingActions"))) {
            long id = lng(get(oa, "id"), -1);
            if (id < 0) continue;
            JsonObject pr = null, a = null;
            for (JsonObject p : objs(co, "properties")) for (JsonObject x : objs(p, "_actions")) if (num(x, "id", 0) == id) { pr = p; a = x; }
            if (a == null) { errors.put(-id, error(id, "action_completed", "Action " + id + " no longer exists on the server.")); continue; }
            if (!mine.contains(num(pr, "id", 0))) { propertyError(errors, num(pr, "id", 0)); continue; }
            if (a.has("_completed")) {
                JsonObject done = a.getAsJsonObject("_completed");
                errors.put(-id, error(id, "action_completed", "Action " + str(a, "ref_no", "" + id) + " was already completed on "
                        + str(done, "date", "").substring(0, 10) + " by " + userName(co, num(done, "by", 0)) + "."));
                continue;
            }
            updates++;
            NSObject mail = get(oa, "emailDetails");
            if (mail != null) {
                JsonObject m = new JsonObject();
                m.addProperty("date", now); m.addProperty("by", num(user, "id", 0)); m.addProperty("content", txt(get(mail, "content"), ""));
                JsonArray to = new JsonArray();
                for (NSObject r : list(get(mail, "recipients"))) to.add(txt(get(r, "email"), ""));
                m.add("recipients", to);
                arr(a, "_emails").add(m);
            }
            for (NSObject pu : list(get(oa, "progress"))) {
                JsonObject p = new JsonObject();
                long catId = lng(get(pu, "progressCategory", "id"), -1);
                p.addProperty("id", nextId++);
                p.addProperty("status", "Updated by " + userName(co, num(user, "id", 0)));
                p.addProperty("progress_categories_id", catId);
                p.addProperty("log_entry", txt(get(pu, "log_entry"), ""));
                p.addProperty("log_date", iso(first(dt(get(pu, "log_date")), new Date())));
                long fid = lng(get(pu, "attachment", "fileId"), -1);
                if (files.containsKey(fid)) { JsonObject f = new JsonObject(); f.addProperty("id", fid); f.addProperty("name", files.get(fid).name); p.add("_file", f); }
                arr(a, "_progress").add(p);
            }
            long photo = lng(get(oa, "attachment", "fileId"), -1);
            if (files.containsKey(photo)) a.add("photo", photo(photo));
            if (lng(get(oa, "inspector", "id"), -1) > 0) a.addProperty("risk_owner", lng(get(oa, "inspector", "id"), -1));
            if (get(oa, "note") != null) a.addProperty("note", txt(get(oa, "note"), ""));
            if (lng(get(oa, "actioned"), 0) == 1) a.add("_completed", completion(oa, user, now));
        }
        NSDictionary body = dict("errors", array(new ArrayList<NSObject>(errors.values())));
        return envelope(200, "Received " + inspections + " inspection(s) and " + updates + " action update(s); " + errors.size() + " error(s)", body);
    }

    /** An action logged with a completed inspection: it becomes one of the property's outstanding actions. */
    private JsonObject newAction(JsonObject co, JsonObject user, NSObject an, long inspId, String now) {
        long id = nextId++, top = lng(get(an, "actionCategory", "id"), -1), sub = lng(get(an, "actionSubCategory", "id"), -1);
        long cat = sub >= 0 ? sub : top, sev = lng(get(an, "priority", "id"), -1);
        JsonObject[] c = actionCategory(co, cat);
        long module = c != null ? num(c[0], "id", 0) : 0;
        for (JsonObject s : objs(co, "severities")) if (c == null && num(s, "id", 0) == sev) module = num(s, "action_module_id", 0);
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("module_id", module);
        a.addProperty("category_id", cat);
        a.addProperty("severity_id", sev);
        a.addProperty("inspection_id", inspId);
        a.addProperty("action_date", iso(first(dt(get(an, "action_date")), new Date())));
        a.addProperty("action_details", txt(get(an, "action_details"), ""));
        a.addProperty("action_required", txt(get(an, "action_required"), ""));
        a.addProperty("inspection_ref_no", "INS-" + inspId);
        a.addProperty("note", txt(get(an, "note"), ""));
        a.addProperty("ref_no", "ACT-" + id);
        long owner = lng(get(an, "inspector", "id"), -1);
        a.addProperty("risk_owner", owner > 0 ? owner : num(user, "id", 0));
        long fid = lng(get(an, "attachment", "fileId"), -1);
        if (files.containsKey(fid)) a.add("photo", photo(fid));
        if (lng(get(an, "actioned"), 0) == 1) a.add("_completed", completion(an, user, now));
        return a;
    }

    private JsonObject photo(long fid) {
        JsonObject p = new JsonObject();
        p.addProperty("id", fid);
        p.addProperty("name", files.get(fid).name);
        return p;
    }

    private static JsonObject completion(NSObject a, JsonObject user, String now) {
        JsonObject d = new JsonObject();
        d.addProperty("close_type", txt(get(a, "close_type"), ""));
        d.addProperty("details", txt(get(a, "completionDetails"), ""));
        d.addProperty("date", now);
        d.addProperty("by", num(user, "id", 0));
        return d;
    }

    private static void propertyError(Map<Long, NSDictionary> errors, long pid) {
        errors.put(pid, error(pid, "property", "Property " + pid + " is not assigned to you any more; its data was not saved."));
    }

    private static NSDictionary error(long id, String type, String message) {
        return dict("id", new NSNumber((int) id), "type", new NSString(type), "message", new NSString(message));
    }

    private static JsonObject property(JsonObject co, long id) {
        for (JsonObject p : objs(co, "properties")) if (num(p, "id", -1) == id) return p;
        return null;
    }

    private static String userName(JsonObject co, long id) {
        for (JsonObject u : objs(co, "users")) if (num(u, "id", -1) == id) return str(u, "name", "user " + id);
        return "user " + id;
    }

    private JsonArray fileIds(NSObject attachments) {
        JsonArray a = new JsonArray();
        for (NSObject f : list(attachments)) if (files.containsKey(lng(get(f, "fileId"), -1))) a.add(lng(get(f, "fileId"), -1));
        return a;
    }

    private static boolean hasDay(JsonArray dates, Date d) {
        for (JsonElement e : dates) if (str(e.getAsJsonObject(), "date_value", "").startsWith(iso(d).substring(0, 10))) return true;
        return false;
    }

    private static JsonObject date(long id, Date d) {
        JsonObject o = new JsonObject();
        o.addProperty("date_id", id);
        o.addProperty("date_value", iso(d));
        return o;
    }

    // ------------------------------------------------------------------ files

    private Response file(IHTTPSession s, String rest) {
        if (user(s) == null) return NanoHTTPD.newFixedLengthResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "Log in first");
        StoredFile f = null;
        try { f = files.get(Long.parseLong(rest.split("/")[0])); } catch (NumberFormatException ignored) { }
        if (f == null) return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "No such file");
        byte[] b = bytes(f);
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, NanoHTTPD.getMimeTypeForFile(f.name), new ByteArrayInputStream(b), b.length);
    }

    private String fileUrl(String base, long id) {
        try { return base + "files/" + id + "/" + URLEncoder.encode(files.get(id).name, "UTF-8").replace("+", "%20"); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** Uploaded bytes, or a small generated PNG for the data's own files. */
    private static byte[] bytes(StoredFile f) {
        if (f.bytes == null) f.bytes = png(f.name);
        return f.bytes;
    }

    static byte[] png(String seed) {
        int w = 64, h = 48, c = seed.hashCode();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write((c >> 16 & 0xff) * x / w); raw.write((c >> 8 & 0xff) * y / h); raw.write(c & 0xff);
            }
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(ihdr);
            hd.writeInt(w); hd.writeInt(h); hd.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t); d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ------------------------------------------------------------------ JSON <-> plist helpers

    /** JSON -> plist: '_' keys dropped, whole numbers as integer, others as real, DATE_KEYS as date, booleans as true/false. */
    static NSObject ns(String key, JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            NSDictionary d = new NSDictionary();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                NSObject v = en.getKey().startsWith("_") ? null : ns(en.getKey(), en.getValue());
                if (v != null) d.put(en.getKey(), v);
            }
            return d;
        }
        if (e.isJsonArray()) {
            List<NSObject> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) { NSObject v = ns(key, x); if (v != null) l.add(v); }
            return array(l);
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return new NSNumber(p.getAsBoolean());
        if (p.isNumber()) {
            String s = p.getAsString();
            return s.matches("-?\\d+") ? new NSNumber(p.getAsLong()) : new NSNumber(p.getAsDouble());
        }
        return DATE_KEYS.contains(key) ? new NSDate(parseIso(p.getAsString())) : new NSString(p.getAsString());
    }

    static NSArray array(List<NSObject> l) { return new NSArray(l.toArray(new NSObject[0])); }

    static NSDictionary dict(Object... kv) {
        NSDictionary d = new NSDictionary();
        for (int i = 0; i < kv.length; i += 2) d.put((String) kv[i], (NSObject) kv[i + 1]);
        return d;
    }

    static NSObject get(NSObject o, String... path) {
        for (String k : path) o = o instanceof NSDictionary ? ((NSDictionary) o).objectForKey(k) : null;
        return o;
    }

    static List<NSObject> list(NSObject o) {
        List<NSObject> l = new ArrayList<>();
        if (o instanceof NSArray) for (NSObject x : ((NSArray) o).getArray()) if (x != null) l.add(x);
        return l;
    }

    static long lng(NSObject o, long d) {
        if (o instanceof NSNumber) return ((NSNumber) o).longValue();
        try { return o instanceof NSString ? Long.parseLong(((NSString) o).getContent().trim()) : d; } catch (NumberFormatException e) { return d; }
    }

    static String txt(NSObject o, String d) {
        return o instanceof NSString ? ((NSString) o).getContent() : o == null ? d : String.valueOf(o.toJavaObject());
    }

    /** A plist date, or a date written as text (ISO, or "yyyy-MM-dd HH:mm:ss.SSS z" as the client formats some). */
    static Date dt(NSObject o) {
        if (o instanceof NSDate) return ((NSDate) o).getDate();
        if (!(o instanceof NSString)) return null;
        for (String f : Arrays.asList("yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS z", "yyyy-MM-dd HH:mm:ss")) {
            try { SimpleDateFormat s = new SimpleDateFormat(f); s.setTimeZone(TimeZone.getTimeZone("UTC")); return s.parse(((NSString) o).getContent()); }
            catch (Exception ignored) { }
        }
        return null;
    }

    @SafeVarargs static <T> T first(T... v) { for (T x : v) if (x != null) return x; return null; }

    static String first(Map<String, List<String>> p, String k) {
        List<String> v = p.get(k);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** Ids of an array part (sent once per element as name[]); null when the part is absent, which means "no filter". */
    static Set<Long> ints(Map<String, List<String>> p, String k) {
        List<String> v = p.get(k);
        if (v == null) return null;
        Set<Long> s = new HashSet<>();
        for (String x : v) try { s.add(Long.parseLong(x.trim())); } catch (NumberFormatException ignored) { }
        return s;
    }

    static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static Date parseIso(String s) {
        try { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.parse(s); }
        catch (Exception e) { throw new IllegalArgumentException("Bad date in data: " + s); }
    }

    static List<JsonObject> objs(JsonObject o, String k) {
        List<JsonObject> l = new ArrayList<>();
        if (o != null && o.has(k) && o.get(k).isJsonArray()) for (JsonElement e : o.getAsJsonArray(k)) if (e.isJsonObject()) l.add(e.getAsJsonObject());
        return l;
    }

    static JsonArray arr(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    static long num(JsonObject o, String k, long d) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : d; } catch (RuntimeException e) { return d; }
    }

    static String str(JsonObject o, String k, String d) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : d;
    }

    static void def(JsonObject o, String k, Number v) { if (!o.has(k)) o.addProperty(k, v); }

    static void def(JsonObject o, String k, String v) { if (!o.has(k)) o.addProperty(k, v); }

    static Set<Long> longs(JsonArray a) {
        Set<Long> s = new HashSet<>();
        if (a != null) for (JsonElement e : a) s.add(e.getAsLong());
        return s;
    }

    static <K, V> Map<K, V> put(Map<Long, Map<K, V>> m, long k) { return m.computeIfAbsent(k, x -> new LinkedHashMap<>()); }
}
