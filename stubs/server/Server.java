// Stand-in for every server the app talks to: the assistant site (assistant.example), its API, live-voice
// tunnel, update JSON and downloads (webapp.example), the chat service (chat-service.example), the APK host
// (updates.example) and the search hosts (www.bing.com, lite.duckduckgo.com, en/fa.wikipedia.org), told
// apart by the Host header. The model is a plain stand-in saying what it was asked. Settings: `--<name>
// <value>` options and POST /__stub/config. Run by start.sh: java Server.java --port N --keystore F --data F
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.*;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    static final Map<String, Object> defaults = m("live_token", "ok", "live_remaining_sec", 600L,
            "live_cancel_tool", false, "live_end_after_turns", 0L, "search_query", "weather tehran",
            "chat", "ok", "chat_delay_ms", 30L, "update", "ok", "force_update", false, "changelog", null);
    static volatile Map<String, Object> cfg;
    static final Deque<Map<String, Object>> log = new ConcurrentLinkedDeque<>();
    static final Map<String, Live> live = new ConcurrentHashMap<>();
    static final Map<String, Long> quota = new ConcurrentHashMap<>();
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final SecureRandom rnd = new SecureRandom();
    static final String END = new String("end");
    static String data = "stubs/server/data/search.txt";
    static long seq; // numbers the recorded requests in order

    record Req(HttpExchange x, String path, Map<String, Object> q, Map<String, Object> h, Map<String, Object> j) {}

    public static void main(String[] a) throws Exception {
        int port = 443;
        String ks = "stubs/server/keys/server.p12";
        for (int i = 0; i + 1 < a.length; i += 2) {
            String k = a[i].replaceFirst("^--", ""), v = a[i + 1];
            if (k.equals("port")) port = Integer.parseInt(v);
            else if (k.equals("keystore")) ks = v;
            else if (k.equals("data")) data = v;
            else defaults.put(k, orString(v));
        }
        cfg = new LinkedHashMap<>(defaults);
        char[] pw = "stubpass".toCharArray();
        KeyStore store = KeyStore.getInstance(new File(ks), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", Server::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("stand-in server on https://127.0.0.1:" + port + " settings " + js(cfg));
    }

    static void handle(HttpExchange x) {
        try (x) {
            URI u = x.getRequestURI();
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String body = new String(x.getRequestBody().readAllBytes(), UTF_8), raw = u.getRawQuery();
            Map<String, Object> h = new TreeMap<>(), q = new LinkedHashMap<>();
            x.getRequestHeaders().forEach((k, v) -> h.put(k.toLowerCase(), String.join(", ", v)));
            for (String p : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = p.split("=", 2);
                q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            Object j = null;
            try { j = parse(body); } catch (RuntimeException e) { /* not JSON */ }
            Req r = new Req(x, u.getPath(), q, h, obj(j));
            if (!r.path.startsWith("/__stub/")) record(m("method", x.getRequestMethod(), "host", host, "path", r.path,
                    "query", raw, "params", q, "headers", h, "body", body, "json", j));
            switch (host.replaceFirst("^(en|fa)\\.", "") + r.path) {
                case "chat-service.example/api/chat" -> chat(r);
                case "www.bing.com/search" -> bing(r);
                case "lite.duckduckgo.com/lite/", "lite.duckduckgo.com/lite" -> ddg(r);
                case "wikipedia.org/w/api.php" -> wiki(r);
                default -> {
                    if (host.equals("webapp.example")) webapp(r);
                    else if (host.equals("updates.example")) updates(r);
                    else if (!host.equals("assistant.example")) json(r, 404, m("error", "nothing at " + host + r.path));
                    else send(r, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h1>Assistant</h1><p>"
                            + esc(u + " cookie: " + hdr(r, "cookie")) + "</p></body></html>");
                }
            }
        } catch (Exception e) {
            try { json(new Req(x, "", null, null, null), 500, m("error", String.valueOf(e))); } catch (IOException ignored) { }
        }
    }

    static synchronized void record(Map<String, Object> e) {
        e.put("n", ++seq);
        log.addFirst(e);
        while (log.size() > 500) log.pollLast();
    }

    static void webapp(Req r) throws Exception {
        if (r.path.equals("/__stub/config")) {
            if (r.j != null) {
                boolean reset = Boolean.TRUE.equals(r.j.get("reset"));
                Map<String, Object> c = new LinkedHashMap<>(reset ? defaults : cfg);
                c.putAll(r.j);
                c.remove("reset");
                if (reset) log.clear();
                cfg = c;
            }
            json(r, 200, cfg);
        } else if (r.path.equals("/__stub/last")) {
            String pre = arg(r, "path"), act = arg(r, "action");
            for (Map<String, Object> e : log) if (((String) e.get("path")).startsWith(pre)
                    && (act.isEmpty() || act.equals(str(obj(e.get("json")), "action")))) { json(r, 200, e); return; }
            json(r, 404, m("error", "no request recorded under " + pre));
        } else if (r.path.equals("/api/android")) api(r);
        else if (r.path.equals("/android_version.json")) update(r);
        else if (!r.path.startsWith("/files/")) json(r, 404, m("error", "no such path " + r.path));
        else if (hdr(r, "authorization").isEmpty()) send(r, 401, "text/plain", "authorization required");
        else send(r, 200, "application/octet-stream", "file " + r.path.substring(7) + "\nauthorization: "
                + hdr(r, "authorization") + "\ncookie: " + hdr(r, "cookie") + "\n");
    }

    // The assistant API: one POST per action, all behind the bearer token.
    static void api(Req r) throws Exception {
        Map<String, Object> b = r.j == null ? m() : r.j;
        String act = str(b, "action"), sid = str(b, "sid");
        if (bearer(r).isEmpty()) {
            json(r, 401, m("ok", false, "error", "Sign in to the app first (HTTP 401)", "needs_app_open", true));
            return;
        }
        switch (act) {
            case "gemini_live_token" -> {
                String mode = s("live_token"), t = Base64.getEncoder().encodeToString(bytes(18));
                if (mode.equals("refuse")) { json(r, 200, m("ok", false, "error", "No live voice for " + b.get("model"))); return; }
                Map<String, Object> o = m("ok", true, "token", t, "websocket_url", "wss://webapp.example/live",
                        "model", b.get("model"), "voice", b.get("voice"), "model_label", "Stand-in live " + b.get("model"),
                        "metered_for_free", true, "live_voice_remaining_sec", cfg.get("live_remaining_sec"), "web_search", true);
                if (mode.equals("missing_token")) { o.remove("token"); o.remove("websocket_url"); } else tokens.add(t);
                if (mode.equals("quota_switch")) {
                    o.put("quota_switched_to_25", true);
                    o.put("quota_switch_message", "Free live time is used up: switched to 2.5");
                }
                json(r, 200, o);
            }
            case "ws_proxy_open" -> open(r, str(b, "url"));
            case "ws_proxy_send" -> {
                Live s = live.get(sid);
                if (s == null) { json(r, 200, m("ok", false, "error", "unknown session")); return; }
                for (Object f : b.get("frames") instanceof List<?> l ? l : List.of()) {
                    Map<String, Object> frame = obj(parse(str(obj(f), "d")));
                    record(m("method", "FRAME", "path", "/live/" + String.join(",", frame.keySet()), "body", str(obj(f), "d"), "json", frame));
                    s.on(frame);
                }
                json(r, 200, m("ok", true));
            }
            case "ws_proxy_close" -> {
                Live s = live.get(sid);
                if (s != null) s.end("closed by client");
                json(r, 200, m("ok", true));
            }
            case "live_voice_heartbeat" -> {
                long used = b.get("seconds") instanceof Number n ? n.longValue() : 0;
                long left = quota.compute(sid, (k, had) -> (had == null ? num("live_remaining_sec") : had) - used);
                json(r, 200, left > 0 ? m("ok", true, "live_voice_remaining_sec", left) : m("ok", false, "error", "quota", "live_voice_remaining_sec", 0));
            }
            case "live_voice_search" -> {
                StringBuilder sb = new StringBuilder();
                List<String[]> hits = search("api", str(b, "query"));
                for (int i = 0; i < hits.size(); i++) sb.append(i > 0 ? "\n" : "").append(i + 1).append(". ")
                        .append(hits.get(i)[0]).append(" — ").append(hits.get(i)[1]);
                json(r, 200, m("ok", !hits.isEmpty(), "summary", sb.toString()));
            }
            default -> json(r, 400, m("ok", false, "error", "unknown action " + act));
        }
    }

    // ws_proxy_open: the session's server frames as one event stream, until the session ends.
    static void open(Req r, String url) throws IOException {
        String t = url.contains("access_token=") ? URLDecoder.decode(url.replaceFirst("^.*access_token=([^&]*).*$", "$1"), UTF_8) : "";
        sse(r.x);
        OutputStream o = r.x.getResponseBody();
        if (!tokens.contains(t)) { event(o, js(m("o", 8, "d", "invalid token"))); return; }
        Live s = new Live();
        live.put(s.sid, s);
        quota.putIfAbsent(s.sid, num("live_remaining_sec"));
        s.q.add(js(m("sid", s.sid)));
        try {
            for (String e; (e = s.q.take()) != END; ) event(o, e);
        } catch (Exception e) {
            s.end("stream lost");
        } finally {
            live.remove(s.sid);
        }
    }

    static final class Live {
        final String sid = hex(8);
        final BlockingQueue<String> q = new LinkedBlockingQueue<>();
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] heard = new byte[0];
        int audio, turns;
        String text;
        boolean toolSent, done;

        synchronized void on(Map<String, Object> f) {
            if (done) return;
            if (f.containsKey("setup")) put(m("setupComplete", m()));
            Map<String, Object> in = obj(f.get("realtimeInput")), cc = obj(f.get("clientContent"));
            if (in != null && in.get("audio") != null) {
                pcm.writeBytes(Base64.getDecoder().decode(str(obj(in.get("audio")), "data")));
                if (++audio % 4 == 0) {
                    heard = pcm.toByteArray();
                    pcm.reset();
                    turn(heard);
                }
            }
            if (f.containsKey("toolResponse")) turn(brief(js(f.get("toolResponse"))));
            if (cc != null) {
                StringBuilder sb = new StringBuilder();
                for (Object turn : (List<?>) cc.getOrDefault("turns", List.of()))
                    for (Object part : (List<?>) obj(turn).getOrDefault("parts", List.of())) sb.append(str(obj(part), "text"));
                text = sb.toString();
                turn(heard.length > 0 ? heard : brief(text));
            }
        }

        // One model turn: the audio heard (pcm16le 16 kHz) played back at 24 kHz, then turnComplete.
        void turn(byte[] src) {
            int n = src.length / 2 * 3 / 2;
            byte[] out = new byte[n * 2];
            for (int k = 0; k < n; k++) System.arraycopy(src, k * 2 / 3 * 2, out, k * 2, 2);
            put(m("serverContent", m("modelTurn", m("parts", List.of(m("inlineData",
                    m("mimeType", "audio/pcm;rate=24000", "data", Base64.getEncoder().encodeToString(out))))))));
            put(m("serverContent", m("turnComplete", true)));
            if (++turns == 1 && !toolSent) {
                String id = "call-" + hex(4);
                toolSent = true;
                put(m("toolCall", m("functionCalls", List.of(m("id", id, "name", "web_search",
                        "args", m("query", text != null ? text : s("search_query")))))));
                if (Boolean.parseBoolean(s("live_cancel_tool"))) put(m("toolCallCancellation", m("ids", List.of(id))));
            }
            long last = num("live_end_after_turns");
            if (last > 0 && turns >= last) end("session ended");
        }

        // A tenth of a second of pcm16le 16 kHz made from the bytes of a text.
        static byte[] brief(String t) {
            byte[] b = (t.isEmpty() ? " " : t).getBytes(UTF_8), out = new byte[3200];
            for (int i = 0; i < out.length; i++) out[i] = b[i % b.length];
            return out;
        }

        void put(Map<String, Object> frame) { q.add(js(m("o", 1, "d", js(frame)))); }

        synchronized void end(String reason) {
            if (done) return;
            done = true;
            q.add(js(m("o", 8, "d", reason)));
            q.add(END);
            live.remove(sid);
        }
    }

    // The chat service: a streamed answer that says what was asked.
    static void chat(Req r) throws Exception {
        String c = s("chat"), p = r.j == null ? "" : str(r.j, "prompt");
        if (bearer(r).isEmpty()) { json(r, 401, m("error", "Unauthorized: no token (401)")); return; }
        if (c.equals("error")) { json(r, 500, m("error", "The chat service failed (chat=error)")); return; }
        int cut = p.indexOf("\n\n");
        String ask = cut < 0 ? "" : p.substring(0, cut), text = p.substring(cut + 1).trim();
        // The instructions of ProcessTextActivity, told apart by words only one of them has:
        String mode = ask.contains("\u0641\u0642\u0637 \u062a\u0631\u062c\u0645\u0647") ? "translate"
                : ask.contains("\u062e\u0644\u0627\u0635\u0647 \u06a9\u0646") ? "summarize"
                : ask.contains("\u062e\u06cc\u0644\u06cc \u0633\u0627\u062f\u0647") ? "explain"
                : ask.contains("\u062a\u0631\u062c\u0645\u0647 \u06a9\u0646") || ask.contains("\u067e\u0627\u0633\u062e \u0628\u062f\u0647") ? "smart"
                : "unknown";
        int[] start = text.codePoints().limit(40).toArray(), all = ("Stand-in answer, mode " + mode + ": the text has "
                + text.codePointCount(0, text.length()) + " characters and starts \"" + new String(start, 0, start.length)
                + "\".").codePoints().toArray();
        sse(r.x);
        OutputStream o = r.x.getResponseBody();
        for (int i = 0, k = 0; i < all.length; i += 12, k++) {
            if (c.equals("fail_after") && k == 2) { event(o, js(m("error", "The answer broke off (chat=fail_after)"))); return; }
            event(o, js(m("delta", new String(all, i, Math.min(12, all.length - i)))));
            Thread.sleep(num("chat_delay_ms"));
        }
        event(o, "[DONE]");
    }

    // Update JSON for an APK built here; the "update" setting picks a refusal path of the updater.
    static void update(Req r) throws Exception {
        String u = s("update");
        if (u.equals("error")) { json(r, 500, m("error", "The update check failed (update=error)")); return; }
        int code = u.equals("same") ? 1 : 2;
        byte[] apk = apk(code);
        String sha = hexOf(MessageDigest.getInstance("SHA-256").digest(apk));
        Object cl = cfg.get("changelog");
        String body = js(m("version_code", code, "version_name", code + ".0", "apk_url", "https://updates.example/download/artin.apk",
                "sha256", u.equals("bad_sha") ? new StringBuilder(sha).reverse().toString() : sha, "size_bytes", apk.length,
                "changelog", cl != null ? cl : List.of("Version " + code + ".0 of the stand-in build", apk.length + " bytes"),
                "force_update", Boolean.parseBoolean(s("force_update"))));
        send(r, 200, "application/json; charset=utf-8", u.equals("malformed") ? body.substring(0, body.length() / 2) : body);
    }

    static void updates(Req r) throws Exception {
        String u = s("update");
        if (r.path.equals("/download/artin.apk")) {
            r.x.getResponseHeaders().set("Location", "/files/artin-" + (u.equals("same") ? 1 : 2) + ".apk");
            send(r, 302, "text/plain", "");
        } else if (!r.path.matches("/files/artin-\\d+\\.apk") || u.equals("apk_error")) {
            json(r, 404, m("error", "no such file " + r.path));
        } else if (u.equals("html")) {
            send(r, 200, "text/html; charset=utf-8", "<html><body><h1>" + esc(r.path) + " is not available</h1></body></html>");
        } else {
            send(r, 200, "application/vnd.android.package-archive", apk(Integer.parseInt(r.path.replaceAll("\\D", ""))));
        }
    }

    // A real ZIP (manifest text and pseudo-random classes.dex seeded by the version), same bytes each time.
    static byte[] apk(int code) throws IOException {
        String u = s("update");
        if (u.equals("not_zip")) return ("not a zip, version " + code + "\n").repeat(6000).getBytes(UTF_8);
        byte[] dex = new byte[u.equals("small") ? 20_000 : 120_000];
        new Random(code).nextBytes(dex);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (String n : List.of("AndroidManifest.xml", "classes.dex")) {
                ZipEntry e = new ZipEntry(n);
                e.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0));
                z.putNextEntry(e);
                z.write(n.equals("classes.dex") ? dex : ("<manifest package=\"com.galratro.app\" versionCode=\"" + code
                        + "\" versionName=\"" + code + ".0\"/>\n").getBytes(UTF_8));
            }
        }
        return b.toByteArray();
    }

    // Search hosts: entries of the data file known to the source whose words all occur in the query.
    static List<String[]> search(String source, String query) throws IOException {
        List<String[]> hits = new ArrayList<>();
        String lq = query.toLowerCase();
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Path.of(data))) {
            String[] f = line.split("\\s*\\|\\s*");
            if (line.startsWith("#") || f.length < 5 || !Arrays.asList(f[0].trim().split(",")).contains(source)) continue;
            if (Arrays.stream(f[1].split("\\s+")).allMatch(lq::contains)) hits.add(new String[]{f[2], f[3], f[4].trim(), f[1].split("\\s+")[0]});
        }
        return hits;
    }

    static void bing(Req r) throws Exception {
        String q = arg(r, "q");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?><rss version=\"2.0\"><channel><title>Bing: "
                + esc(q) + "</title><link>https://www.bing.com/search?q=" + URLEncoder.encode(q, UTF_8) + "</link>");
        for (String[] h : search("bing", q)) sb.append("<item><title><![CDATA[").append(h[0]).append("]]></title><link>")
                .append(esc(h[2])).append("</link><description>").append(esc(h[1])).append("</description></item>");
        send(r, 200, "application/rss+xml; charset=utf-8", sb.append("</channel></rss>"));
    }

    static void ddg(Req r) throws Exception {
        String q = arg(r, "q");
        List<String[]> hits = search("ddg", q);
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(q)
                + " at DuckDuckGo</title></head><body><table>");
        if (hits.isEmpty()) sb.append("<tr><td>No results.</td></tr>");
        else sb.append("<tr><td><a href=\"https://duckduckgo.com/y.js?ad_domain=ad.example\" class='result-link'>Ad</a></td></tr>");
        for (int i = 0; i < hits.size(); i++) {
            String[] h = hits.get(i);
            sb.append("<tr><td>").append(i + 1).append(".&nbsp;</td><td><a rel=\"nofollow\" href=\"").append(esc(h[2]))
                    .append("\" class='result-link'>").append(esc(h[0])).append("</a></td></tr><tr><td>&nbsp;</td>")
                    .append("<td class='result-snippet'>").append(esc(h[1])).append("</td></tr>");
        }
        send(r, 200, "text/html; charset=utf-8", sb.append("</table></body></html>"));
    }

    static void wiki(Req r) throws Exception {
        List<Object> found = new ArrayList<>();
        String lim = arg(r, "srlimit");
        // pageid here is a hash of the title and wordcount counts the snippet's words, where
        // Wikipedia gives the page's id and word count; only the first match of the entry's first
        // keyword gets a searchmatch span, while Wikipedia marks every matched term.
        for (String[] h : search("wiki", arg(r, "srsearch")).stream().limit(lim.isEmpty() ? 10 : Long.parseLong(lim)).toList())
            found.add(m("ns", 0, "title", h[0], "pageid", Math.abs(h[0].hashCode() % 100000), "wordcount", h[1].split(" ").length,
                    "snippet", h[1].replaceFirst("(?i)(" + java.util.regex.Pattern.quote(h[3]) + ")", "<span class=\"searchmatch\">$1</span>")));
        // totalhits is the number of results returned, capped by srlimit, while Wikipedia reports
        // all matches and adds a continue object when more remain; this stub never sends continue
        // and answers JSON whatever format is asked.
        json(r, 200, m("batchcomplete", "", "query", m("searchinfo", m("totalhits", found.size()), "search", found)));
    }

    // --- small helpers: answers, JSON, settings ---
    static void send(Req r, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] bs ? bs : body.toString().getBytes(UTF_8);
        r.x.getResponseHeaders().set("Content-Type", type);
        r.x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) r.x.getResponseBody().write(b);
    }

    static void json(Req r, int code, Object o) throws IOException { send(r, code, "application/json; charset=utf-8", js(o)); }

    static void sse(HttpExchange x) throws IOException {
        x.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        x.getResponseHeaders().set("Cache-Control", "no-cache");
        x.sendResponseHeaders(200, 0);
    }

    static void event(OutputStream o, String data) throws IOException {
        o.write(("data: " + data + "\n\n").getBytes(UTF_8));
        o.flush();
    }

    static String hdr(Req r, String k) { return String.valueOf(r.h.getOrDefault(k, "")); }

    static String arg(Req r, String k) { return String.valueOf(r.q.getOrDefault(k, "")); }

    static String bearer(Req r) { return hdr(r, "authorization").replaceFirst("(?i)^bearer\\s*", "").trim(); }

    static String s(String k) { return String.valueOf(cfg.get(k)); }

    static long num(String k) { return cfg.get(k) instanceof Number n ? n.longValue() : Long.parseLong(s(k)); }

    static String esc(String t) { return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static byte[] bytes(int n) { byte[] b = new byte[n]; rnd.nextBytes(b); return b; }

    static String hex(int n) { return hexOf(bytes(n)); }

    static String hexOf(byte[] b) { return HexFormat.of().formatHex(b); }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }

    static String str(Map<String, Object> o, String k) { return o == null || o.get(k) == null ? "" : o.get(k).toString(); }

    static Object orString(String v) {
        try { return parse(v); } catch (RuntimeException e) { return v; }
    }

    static String js(Object o) {
        if (o instanceof Map<?, ?> mp) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            mp.forEach((k, v) -> j.add(js(String.valueOf(k)) + ":" + js(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(js(v)));
            return j.toString();
        }
        if (!(o instanceof String t)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : t.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c < ' ' ? String.format("\\u%04x", (int) c) : c);
        return b.append('"').toString();
    }

    static Object parse(String t) {
        int[] p = {0};
        Object v = value(t, p);
        if (skip(t, p) != t.length()) throw new IllegalArgumentException("not JSON");
        return v;
    }

    static int skip(String t, int[] p) {
        while (p[0] < t.length() && t.charAt(p[0]) <= ' ') p[0]++;
        return p[0];
    }

    static Object value(String t, int[] p) {
        char c = t.charAt(skip(t, p)), end = (char) (c + 2); // } or ]
        if (c == '{' || c == '[') {
            Map<String, Object> mp = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            for (p[0]++; t.charAt(skip(t, p)) != end; ) {
                if (c == '[') l.add(value(t, p));
                else {
                    String k = (String) value(t, p);
                    if (t.charAt(skip(t, p)) != ':') throw new IllegalArgumentException("not JSON");
                    p[0]++;
                    mp.put(k, value(t, p));
                }
                if (t.charAt(skip(t, p)) == ',') p[0]++;
            }
            p[0]++;
            return c == '{' ? mp : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (char d; (d = t.charAt(++p[0])) != '"'; b.append(d)) {
                if (d != '\\') continue;
                int i = "nrtbf".indexOf(d = t.charAt(++p[0]));
                d = d == 'u' ? (char) Integer.parseInt(t.substring(p[0] + 1, (p[0] += 4) + 1), 16) : i >= 0 ? "\n\r\t\b\f".charAt(i) : d;
            }
            p[0]++;
            return b.toString();
        }
        int e = p[0];
        while (e < t.length() && "+-0123456789.eEtrufalsn".indexOf(t.charAt(e)) >= 0) e++;
        String w = t.substring(p[0], e);
        p[0] = e;
        return switch (w) {
            case "true" -> true; case "false" -> false; case "null" -> null;
            default -> w.matches("-?\\d+") ? (Object) Long.parseLong(w) : (Object) Double.parseDouble(w);
        };
    }
}
