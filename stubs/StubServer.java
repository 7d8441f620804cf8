/*
 * A stand-in HTTP server for runs and tests, JDK only. It plays three services on one port:
 * (a) the OpenAI-compatible chat API, both the cloud API and the phone's local llama-server or
 * Ollama (GET /v1/models, POST /v1/chat/completions, plain and streamed); (b) the phone's local
 * exec, OCR and video service at the origin root (POST /exec, /ocr, /video); and (c) the model
 * download mirror (GET /<owner>/<repo>/resolve/main/<file>, with Range and an optional throttle).
 * Chat answers are computed from the request: the last user message comes back verbatim, so a
 * test controls the answer by what it sends. With a key set, every endpoint except the mirror
 * needs "Authorization: Bearer <key>".
 * Run: java stubs/StubServer.java [--port 8080] [--models a,b,c] [--key SECRET] [--mirror DIR]
 *                                 [--throttle BYTES_PER_SEC] [--delay MS] [--out DIR]
 * Tests: StubServer s = StubServer.start(0, "m1,m2", null, dir, 0, 0, null); ... s.stop();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final String RESOLVE = "/resolve/main/";

    private final HttpServer server;
    private final ExecutorService pool;
    private final List<String> models = new ArrayList<String>();
    private final String key;
    private final File mirror, out;
    private final long throttleBps, delayMs;
    /** The last chat request as parsed, so a test can see what the app sent. */
    private volatile Map<?, ?> lastChat;

    private StubServer(int port, String models, String key, File mirror, long throttleBps,
                       long chunkDelayMs, File out) throws IOException {
        for (String m : (models == null ? "" : models).split(",")) if (m.trim().length() > 0) this.models.add(m.trim());
        this.key = key == null || key.isEmpty() ? null : key;
        this.mirror = mirror;
        this.throttleBps = throttleBps;
        this.delayMs = chunkDelayMs;
        this.out = out != null ? out : Files.createTempDirectory("stub-out").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try { route(ex); }
                catch (IOException e) { /* client went away mid-response: nothing to do */ }
                catch (Throwable t) { try { fail(ex, 500, String.valueOf(t)); } catch (IOException ignored) { } }
                finally { ex.close(); }
            }
        });
        server.start();
    }

    public static StubServer start(int port, String models, String key, File mirror, long throttleBps,
                                   long chunkDelayMs, File out) throws IOException {
        return new StubServer(port, models, key, mirror, throttleBps, chunkDelayMs, out);
    }

    public int port() { return server.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }
    public Map<?, ?> lastChat() { return lastChat; }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        String models = "deepseek-chat,deepseek-reasoner", key = null;
        File mirror = null, out = null;
        long throttle = 0, delay = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String a = args[i], v = args[i + 1];
            if (a.equals("--port")) port = Integer.parseInt(v);
            else if (a.equals("--models")) models = v;
            else if (a.equals("--key")) key = v;
            else if (a.equals("--mirror")) mirror = new File(v);
            else if (a.equals("--throttle")) throttle = Long.parseLong(v);
            else if (a.equals("--delay")) delay = Long.parseLong(v);
            else if (a.equals("--out")) out = new File(v);
            else { System.err.println("unknown option " + a); System.exit(2); }
        }
        StubServer s = start(port, models, key, mirror, throttle, delay, out);
        System.out.println("StubServer on " + s.base());
        Thread.sleep(Long.MAX_VALUE);
    }

    /* ---------------- routing ---------------- */

    private void route(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath();
        if (m.equals("GET") && p.contains(RESOLVE)) { mirror(ex, p); return; }
        if (key != null && !("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"error\":{\"message\":\"invalid api key\"}}"); return;
        }
        if (m.equals("GET") && (p.equals("/v1/models") || p.equals("/models"))) {
            StringBuilder sb = new StringBuilder("{\"object\":\"list\",\"data\":[");
            // Each model entry carries only id and object, without the created and owned_by fields
            // that the OpenAI model list also returns.
            for (int i = 0; i < models.size(); i++) sb.append(i > 0 ? "," : "").append("{\"id\":").append(q(models.get(i))).append(",\"object\":\"model\"}");
            send(ex, 200, sb.append("]}").toString());
            return;
        }
        if (!m.equals("POST") || !(p.equals("/v1/chat/completions") || p.equals("/chat/completions")
                || p.equals("/exec") || p.equals("/ocr") || p.equals("/video"))) { fail(ex, 404, "not found"); return; }
        Object o;
        try { o = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).parse(); }
        catch (RuntimeException e) { o = e.getMessage(); }
        if (!(o instanceof Map)) { fail(ex, 400, "bad json: " + o); return; }
        Map<?, ?> req = (Map<?, ?>) o;
        if (p.endsWith("/chat/completions")) chat(ex, req);
        else if (p.equals("/exec")) exec(ex, req);
        else if (p.equals("/ocr")) ocr(ex, req);
        else video(ex, req);
    }

    /* ---------------- chat ---------------- */

    private void chat(HttpExchange ex, Map<?, ?> req) throws IOException {
        lastChat = req;
        // Any model name is accepted and echoed back, even one not in the models list; the OpenAI
        // API answers an unknown model with an error instead.
        String model = str(req, "model").isEmpty() ? (models.isEmpty() ? "stub" : models.get(0)) : str(req, "model");
        List<?> msgs = req.get("messages") instanceof List ? (List<?>) req.get("messages") : new ArrayList<Object>();
        Map<?, ?> last = null;
        for (Object o : msgs) if (o instanceof Map && "user".equals(((Map<?, ?>) o).get("role"))) last = (Map<?, ?>) o;
        // The answer is the last user message verbatim, plus one line per attached image.
        StringBuilder text = new StringBuilder(), imgs = new StringBuilder();
        Object c = last == null ? null : last.get("content");
        if (c instanceof String) text.append((String) c);
        else if (c instanceof List) {
            for (Object part : (List<?>) c) {
                if (!(part instanceof Map)) continue;
                Map<?, ?> pm = (Map<?, ?>) part;
                if ("text".equals(pm.get("type")) && pm.get("text") instanceof String) {
                    if (text.length() > 0) text.append('\n');
                    text.append((String) pm.get("text"));
                } else if ("image_url".equals(pm.get("type")) && pm.get("image_url") instanceof Map) {
                    String u = str((Map<?, ?>) pm.get("image_url"), "url"), mime = "unknown";
                    int size = 0, comma = u.indexOf(','), semi = u.indexOf(';');
                    if (u.startsWith("data:") && comma > 0) {
                        mime = u.substring(5, semi > 0 && semi < comma ? semi : comma);
                        try { size = Base64.getMimeDecoder().decode(u.substring(comma + 1)).length; }
                        catch (IllegalArgumentException e) { size = -1; }
                    }
                    if (imgs.length() > 0) imgs.append('\n');
                    imgs.append("图片：").append(mime).append("，").append(size).append(" 字节");
                }
            }
        }
        String answer = text.length() == 0 ? imgs.toString()
                : imgs.length() == 0 ? text.toString() : text + "\n" + imgs;
        String reasoning = !Boolean.TRUE.equals(req.get("include_reasoning")) && !model.contains("reasoner") ? null
                : "共 " + msgs.size() + " 条消息，最后一条用户消息 " + text.codePointCount(0, text.length()) + " 个字";
        if (!Boolean.TRUE.equals(req.get("stream"))) {
            // The reply has no usage block and no created timestamp, both of which an OpenAI chat
            // completion includes.
            send(ex, 200, "{\"id\":\"stub\",\"object\":\"chat.completion\",\"model\":" + q(model)
                    + ",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":" + q(answer)
                    + (reasoning == null ? "" : ",\"reasoning_content\":" + q(reasoning))
                    + "},\"finish_reason\":\"stop\"}]}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        try {
            if (reasoning != null) for (String piece : pieces(reasoning)) event(os, delta("reasoning_content", piece));
            for (String piece : pieces(answer)) event(os, delta("content", piece));
            os.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            os.close();
        } catch (IOException e) { /* the client cancelled the stream */ }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private static String delta(String field, String piece) {
        // Each streamed chunk carries only choices, with no id, object or model field, and the
        // stream has no role-only first chunk and no final chunk with a finish_reason; OpenAI
        // streams send all of these.
        return "{\"choices\":[{\"index\":0,\"delta\":{\"" + field + "\":" + q(piece) + "}}]}";
    }

    private void event(OutputStream os, String json) throws IOException, InterruptedException {
        os.write(("data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
        if (delayMs > 0) Thread.sleep(delayMs);
    }

    /** Splits s into pieces of about 6 characters without breaking surrogate pairs. */
    private static List<String> pieces(String s) {
        List<String> r = new ArrayList<String>();
        for (int i = 0, end; i < s.length(); i = end) {
            end = s.offsetByCodePoints(i, Math.min(6, s.codePointCount(i, s.length())));
            r.add(s.substring(i, end));
        }
        return r;
    }

    /* ---------------- local service ---------------- */

    private void exec(HttpExchange ex, Map<?, ?> req) throws IOException {
        String lang = str(req, "lang"), code = str(req, "code");
        String[] cmd;
        if ("sh".equals(lang)) cmd = new String[]{"sh", "-c", code};
        else if ("python".equals(lang)) cmd = new String[]{"python3", "-c", code};
        else { fail(ex, 400, "unknown lang"); return; }
        String[] r;
        try { r = run(cmd); }
        catch (IOException e) { fail(ex, 500, String.valueOf(e.getMessage())); return; }
        send(ex, 200, "{\"stdout\":" + q(r[0]) + ",\"stderr\":" + q(r[1]) + ",\"code\":" + r[2] + "}");
    }

    private void ocr(HttpExchange ex, Map<?, ?> req) throws IOException {
        String b64 = str(req, "image_base64");
        if (b64.startsWith("data:") && b64.indexOf(',') > 0) b64 = b64.substring(b64.indexOf(',') + 1);
        byte[] img;
        try { img = Base64.getMimeDecoder().decode(b64); }
        catch (IllegalArgumentException e) { fail(ex, 400, "bad base64"); return; }
        if (img.length == 0) { fail(ex, 400, "empty image"); return; }
        File f = File.createTempFile("stub-ocr", ".img");
        try {
            Files.write(f.toPath(), img);
            String[] r = run(new String[]{"tesseract", f.getAbsolutePath(), "stdout"});
            if (!r[2].equals("0")) throw new IOException("tesseract exit " + r[2] + ": " + r[1].trim());
            send(ex, 200, "{\"text\":" + q(r[0].trim()) + "}");
        } catch (IOException e) { fail(ex, 500, String.valueOf(e.getMessage())); }
        finally { f.delete(); }
    }

    /** A plain stand-in for a video renderer: it only writes a text file naming model and prompt. */
    private void video(HttpExchange ex, Map<?, ?> req) throws IOException {
        String model = str(req, "model"), prompt = str(req, "prompt");
        if (prompt.trim().isEmpty()) { fail(ex, 400, "empty prompt"); return; }
        out.mkdirs();
        File f = new File(out, "video_" + System.currentTimeMillis() + ".txt");
        Files.write(f.toPath(), ("model: " + model + "\nprompt: " + prompt + "\n").getBytes(StandardCharsets.UTF_8));
        send(ex, 200, "{\"path\":" + q(f.getAbsolutePath()) + "}");
    }

    /** Runs cmd with output going to temp files (no pipe deadlock); returns {stdout, stderr, exit code}. */
    private static String[] run(String[] cmd) throws IOException {
        File o = File.createTempFile("stub-out", ".txt"), e = File.createTempFile("stub-err", ".txt");
        try {
            Process p = new ProcessBuilder(cmd).redirectOutput(o).redirectError(e)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
            boolean done = false;
            try { done = p.waitFor(60, TimeUnit.SECONDS); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            if (!done) { p.destroyForcibly(); try { p.waitFor(5, TimeUnit.SECONDS); } catch (InterruptedException ie) { } }
            String err = new String(Files.readAllBytes(e.toPath()), StandardCharsets.UTF_8);
            if (!done) err += "\n[stub] timed out after 60 s, killed";
            int rc = p.isAlive() ? -1 : p.exitValue();
            return new String[]{new String(Files.readAllBytes(o.toPath()), StandardCharsets.UTF_8), err, String.valueOf(rc)};
        } finally { o.delete(); e.delete(); }
    }

    /* ---------------- model mirror ---------------- */

    private void mirror(HttpExchange ex, String path) throws IOException {
        int at = path.indexOf(RESOLVE);
        String repo = path.substring(1, at), name = path.substring(at + RESOLVE.length());
        File f = null;
        if (mirror != null && repo.indexOf('/') > 0 && repo.indexOf('/') == repo.lastIndexOf('/') && !name.isEmpty()) {
            f = new File(new File(mirror, repo), name);
            // refuse anything that escapes the mirror dir (e.g. "..")
            if (!f.getCanonicalPath().startsWith(mirror.getCanonicalPath() + File.separator)) f = null;
        }
        if (f == null || !f.isFile()) { fail(ex, 404, "not found"); return; }
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the single form bytes=N- or bytes=N-M is honoured. A suffix range such as
        // bytes=-500, or a list of several ranges, fails this match, so the whole file is sent
        // with status 200, whereas HTTP range requests allow those forms.
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        boolean partial = m != null && m.matches();
        if (partial) {
            from = Long.parseLong(m.group(1));
            if (m.group(2).length() > 0) to = Math.min(len - 1, Long.parseLong(m.group(2)));
            if (from >= len || to < from) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long n = to - from + 1;
        ex.sendResponseHeaders(partial ? 206 : 200, n == 0 ? -1 : n);
        if (n == 0) return;
        OutputStream os = ex.getResponseBody();
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(from);
            byte[] buf = new byte[4096];
            long sent = 0, t0 = System.nanoTime();
            while (sent < n) {
                int k = raf.read(buf, 0, (int) Math.min(buf.length, n - sent));
                if (k < 0) break;
                os.write(buf, 0, k);
                sent += k;
                if (throttleBps > 0) {
                    os.flush();
                    long ahead = sent * 1000L / throttleBps - (System.nanoTime() - t0) / 1000000L;
                    if (ahead > 0) Thread.sleep(ahead);
                }
            }
            os.close();
        } catch (IOException e) { /* client paused or cancelled the download */ }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        finally { raf.close(); }
    }

    /* ---------------- HTTP and JSON helpers ---------------- */

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private static void fail(HttpExchange ex, int code, String msg) throws IOException {
        // The error is a bare string, so chat paths that reach here get {"error":"..."}. The
        // OpenAI API, like the 401 answer in route, sends an object with a message field.
        send(ex, code, "{\"error\":" + q(msg) + "}");
    }

    /** The string value of m[k], or "" when absent or not a string. */
    private static String str(Map<?, ?> m, String k) { return m.get(k) instanceof String ? (String) m.get(k) : ""; }

    /** Quotes s as a JSON string. */
    static String q(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int k = "\"\\\n\r\t".indexOf(c);
            if (k >= 0) sb.append('\\').append("\"\\nrt".charAt(k));
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** A tiny recursive-descent JSON parser: objects become LinkedHashMap, arrays ArrayList. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object parse() { Object v = value(); ws(); if (i != s.length()) throw err("trailing data"); return v; }

        private Object value() {
            ws();
            if (i >= s.length()) throw err("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                i++; ws();
                if (peek('}')) return m;
                do {
                    ws();
                    if (i >= s.length() || s.charAt(i) != '"') throw err("expected key");
                    String k = str();
                    ws(); expect(':'); m.put(k, value()); ws();
                } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                i++; ws();
                if (peek(']')) return l;
                do { l.add(value()); ws(); } while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') return str();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(st, i);
            try { return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num); }
            catch (NumberFormatException e) { throw err("bad value '" + num + "'"); }
        }

        private String str() {
            StringBuilder sb = new StringBuilder();
            i++; // opening quote
            while (true) {
                if (i >= s.length()) throw err("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw err("bad escape");
                char e = s.charAt(i++);
                int k = "nrtbf".indexOf(e);
                if (k >= 0) { sb.append("\n\r\t\b\f".charAt(k)); continue; }
                if (e != 'u') { sb.append(e); continue; } // \" \\ \/
                try { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); }
                catch (RuntimeException x) { throw err("bad \\u escape"); }
                i += 4;
            }
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean peek(char c) { boolean y = i < s.length() && s.charAt(i) == c; if (y) i++; return y; }
        private void expect(char c) { if (!peek(c)) throw err("expected '" + c + "'"); }
        private IllegalArgumentException err(String m) { return new IllegalArgumentException(m + " at " + i); }
    }
}
