/*
 * Sends chat, model-listing, code-execution, video and OCR requests to an HTTP inference server
 * and turns each reply into plain values or callbacks. Chat calls go through chatInternal, which
 * builds a JSON body with body() or bodyImage(), posts it, and either parses one JSON reply or
 * reads a Server-Sent Events stream line by line, feeding deltas to a Cb. The /models calls share
 * norm() with the chat path, while exec, video and OCR strip a trailing /v1 themselves to reach
 * the origin root. Every failure ends up as a localized one-line string via humanError(),
 * shorten() and friendly(); no method lets an exception escape.
 */
package com.brimerel.localcore;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** OpenAI-compatible Chat Completions client, with streaming SSE support. */
public final class Api {
    private static final String TAG = "DS-API";

    /** Cancel flag checked while streaming so a running generation can be aborted. */
    public static class Cancel { volatile boolean cancelFlag = false; public void cancel() { cancelFlag = true; } public boolean cancelled() { return cancelFlag; } }

    /**
     * Within one chatInternal call, at most one of onDone and onError fires, and onThink/onText
     * come before it. A cancelled stream ends with neither.
     */
    public interface Cb {
        void onThink(String delta);  // streamed reasoning_content
        void onText(String delta);   // streamed content
        /**
         * full and reasoning are the concatenation of every delta already passed to onText and
         * onThink.
         */
        void onDone(String full, String reasoning);
        void onError(String msg);
    }

    /** Normalize the base URL: trim, strip trailing slashes, and append /v1
     *  when the URL has no path (or only "/"). */
    private static String norm(String raw) {
        String b = raw == null ? "" : raw.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        try {
            URL u = new URL(b);
            String p = u.getPath();
            if (p == null || p.isEmpty() || p.equals("/")) b = b + "/v1";
        } catch (Exception ignore) { /* non-URL string — left as is */ }
        return b;
    }

    private static String chatEndpoint(String raw) {
        String b = norm(raw);
        // Already ends in a full chat/completions path? Don't double-append.
        if (b.endsWith("/chat/completions")) return b;
        return b + "/chat/completions";
    }
    private static String modelsEp(String raw) {
        String b = norm(raw);
        // base might already include /chat/completions — strip it before /models
        if (b.endsWith("/chat/completions")) b = b.substring(0, b.length() - "/chat/completions".length());
        return b + "/models";
    }

    private static String body(List<Store.Msg> history, String model, boolean stream,
                               int maxTokens, float temperature, boolean includeReasoning) throws Exception {
        JSONObject b = new JSONObject();
        b.put("model", model);
        JSONArray msgs = new JSONArray();
        for (Store.Msg m : history) {
            // Content is trimmed before it is sent, so leading and trailing whitespace never
            // reaches the server. A null content counts as empty.
            String c = m.content == null ? "" : m.content.trim();
            if (c.length() == 0) continue;        // never let ANY empty turn reach the API
            JSONObject o = new JSONObject();
            o.put("role", m.role); o.put("content", c); msgs.put(o);
        }
        b.put("messages", msgs);
        b.put("stream", stream);
        b.put("temperature", temperature);
        // Zero or a negative value omits max_tokens entirely, which leaves the limit to the
        // server.
        if (maxTokens > 0) b.put("max_tokens", maxTokens);
        // Ask the server to include the reasoning output.
        if (includeReasoning) b.put("include_reasoning", true);
        return b.toString();
    }

    /** Multimodal variant — attach one image to the last user turn. `imageB64`
     *  is raw base64 (no "data:" prefix — it is added here); `imageMime`
     *  defaults to image/jpeg. */
    public static void chatImage(String base, String key, String model,
                                 List<Store.Msg> history, String imageB64, String imageMime,
                                 boolean stream, int maxTokens, float temperature,
                                 Cancel cancel, Cb cb) {
        // includeReasoning is always false here, and bodyImage has no such field, so image
        // requests never ask for reasoning output.
        chatInternal(base, key, model, history, stream, maxTokens, temperature, false,
                     imageB64, imageMime, cancel, cb);
    }

    public static void chat(String base, String key, String model,
                            List<Store.Msg> history, boolean stream,
                            int maxTokens, float temperature,
                            boolean includeReasoning,
                            Cancel cancel, Cb cb) {
        chatInternal(base, key, model, history, stream, maxTokens, temperature,
                     includeReasoning, null, null, cancel, cb);
    }

    private static void chatInternal(String base, String key, String model,
                                     List<Store.Msg> history, boolean stream,
                                     int maxTokens, float temperature,
                                     boolean includeReasoning,
                                     String imageB64, String imageMime,
                                     Cancel cancel, Cb cb) {
        HttpURLConnection c = null;
        try {
            URL u = new URL(chatEndpoint(base));
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(20000);
            // The timeout applies to each blocking read, not to the whole reply. A stream that
            // keeps sending lines can run longer than 180 s.
            c.setReadTimeout(stream ? 180000 : 120000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", stream ? "text/event-stream" : "application/json");
            c.setRequestProperty("User-Agent", "LocalCore-Android/1.0");
            // The Authorization header is sent only for a non-empty key, so servers without auth
            // get no header at all.
            if (key != null && key.length() > 0) c.setRequestProperty("Authorization", "Bearer " + key);

            // A non-empty image decides the body shape: any image routes to bodyImage, otherwise
            // the plain-string body is used.
            String payload = imageB64 != null && imageB64.length() > 0
                ? bodyImage(history, model, stream, maxTokens, temperature,
                            imageB64, imageMime)
                : body(history, model, stream, maxTokens, temperature, includeReasoning);
            OutputStream o = c.getOutputStream();
            // The output stream has to be written and closed before getResponseCode(), which sends
            // the request and blocks for the status line.
            o.write(payload.getBytes("UTF-8")); o.flush(); o.close();

            int code = c.getResponseCode();
            // Only 200 counts as success. Any other status, including other 2xx codes, is reported
            // through humanError with up to 160 characters of the error body.
            if (code != 200) {
                cb.onError(humanError(code, readAll(c.getErrorStream())));
                return;
            }
            if (!stream) {
                JSONObject j = new JSONObject(readAll(c.getInputStream()));
                // Only the first choice is read. A reply without choices or a message object gives
                // onDone("", "").
                JSONArray ch = j.optJSONArray("choices");
                JSONObject c0 = ch == null ? null : ch.optJSONObject(0);
                JSONObject m = c0 == null ? null : c0.optJSONObject("message");
                String txt = m == null ? "" : m.optString("content", "");
                String rc = m == null ? "" : m.optString("reasoning_content", "");
                cb.onDone(txt, rc);
                return;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            String line; StringBuilder full = new StringBuilder(); StringBuilder rc = new StringBuilder();
            while ((line = br.readLine()) != null) {
                // Cancellation is checked only between lines, so a cancel during a blocked
                // readLine takes effect when the next line arrives or the read times out.
                if (cancel != null && cancel.cancelled()) { br.close(); return; }
                line = line.trim();
                // SSE lines that do not start with "data:", such as event names, comments and
                // blank separators, are skipped.
                if (line.length() == 0 || !line.startsWith("data:")) continue;
                String d = line.substring(5).trim();
                // "[DONE]" ends the loop normally, so onDone still fires with what was
                // accumulated.
                if (d.equals("[DONE]")) break;
                try {
                    JSONObject j = new JSONObject(d);
                    JSONArray ch = j.optJSONArray("choices");
                    if (ch == null || ch.length() == 0) continue;
                    JSONObject dl = ch.optJSONObject(0).optJSONObject("delta");
                    if (dl == null) continue;
                    String dr = dl.optString("reasoning_content", "");
                    // Reasoning is emitted before content for each chunk, so when one delta
                    // carries both, onThink runs before onText.
                    if (dr.length() > 0) { rc.append(dr); cb.onThink(dr); }
                    String dc = dl.optString("content", "");
                    if (dc.length() > 0) { full.append(dc); cb.onText(dc); }
                } catch (Exception ignore) { /* keep-alive / partial chunk */ }
            }
            br.close();
            // A cancel noticed only after the loop, for example during the final read, still
            // suppresses onDone.
            if (cancel == null || !cancel.cancelled()) cb.onDone(full.toString(), rc.toString());
        } catch (Exception e) {
            Log.w(TAG, "chat error", e);
            // Exceptions from URL building, connecting, writing or non-stream JSON parsing all end
            // here, and the connection is still disconnected in finally. A cancelled request ends
            // with neither callback, even when its blocked read then fails.
            if (cancel == null || !cancel.cancelled()) cb.onError(friendly(e));
        } finally { if (c != null) c.disconnect(); }
    }

    /** Quick connectivity test: GET /models and report how many came back.
     *  Returns e.g. "OK · 17 个模型" or "失败 · ...". */
    public static String ping(String base, String key) {
        HttpURLConnection c = null;
        try {
            URL u = new URL(modelsEp(base));
            c = (HttpURLConnection) u.openConnection();
            // The connect timeout is short so a quick check of a server that is not running
            // answers within a few seconds.
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Accept", "application/json");
            if (key != null && key.length() > 0) c.setRequestProperty("Authorization", "Bearer " + key);
            int code = c.getResponseCode();
            if (code == 200) {
                JSONArray arr = new JSONObject(readAll(c.getInputStream())).optJSONArray("data");
                // A 200 reply without a data array counts as zero models and is still reported as
                // OK.
                int n = arr == null ? 0 : arr.length();
                return "OK · " + n + " 个模型";
            }
            // A non-200 status returns the code and a shortened error body rather than throwing.
            return "HTTP " + code + " · " + shorten(readAll(c.getErrorStream()));
        } catch (Exception e) {
            return "失败 · " + friendly(e);
        } finally { if (c != null) c.disconnect(); }
    }

    // ===== Helpers =====================================================

    private static String readAll(InputStream in) {
        // getErrorStream() can return null, and that case yields "" so callers can pass it
        // straight to shorten().
        if (in == null) return "";
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder(); String l;
            // Every line, including the last, gets a '\n' appended, and CRLF endings are
            // normalized. Read errors return "", dropping any partial text.
            while ((l = r.readLine()) != null) { sb.append(l).append('\n'); }
            r.close(); return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Multimodal chat-completion body: the last user turn becomes a content
     * array (text + image_url data URI); all other turns stay plain strings.
     */
    private static String bodyImage(List<Store.Msg> history, String model,
                                     boolean stream, int maxTokens, float temperature,
                                     String imageB64, String imageMime) throws Exception {
        JSONObject b = new JSONObject();
        b.put("model", model);
        JSONArray msgs = new JSONArray();

        // Find the index of the LAST user turn so we can wrap it in the
        // multi-part content array (text + image). All prior turns stay
        // plain-string content — valid in the OpenAI schema.
        int lastUser = -1;
        for (int i = 0; i < history.size(); i++) {
            // The scan keeps overwriting the index, so it ends at the last user turn. With no user
            // turn it stays -1 and the image is never attached.
            if ("user".equals(history.get(i).role)) lastUser = i;
        }

        // Unlike body(), turns are neither trimmed nor dropped here, so empty or whitespace-only
        // content is sent as is.
        for (int i = 0; i < history.size(); i++) {
            Store.Msg m = history.get(i);
            JSONObject o = new JSONObject();
            o.put("role", m.role);
            if (i == lastUser) {
                // Vision content array: text part first, then the image as a data: URI.
                JSONArray parts = new JSONArray();
                JSONObject text = new JSONObject();
                text.put("type", "text");
                text.put("text", m.content == null ? "" : m.content);
                parts.put(text);

                JSONObject img = new JSONObject();
                img.put("type", "image_url");
                JSONObject iu = new JSONObject();
                String mime = imageMime == null ? "image/jpeg" : imageMime;
                // With imageMime null this becomes "data:image/jpeg;base64," followed by the raw
                // base64 text.
                iu.put("url", "data:" + mime + ";base64," + imageB64);
                img.put("image_url", iu);
                parts.put(img);
                o.put("content", parts);
            } else {
                o.put("content", m.content == null ? "" : m.content);
            }
            msgs.put(o);
        }
        b.put("messages", msgs);
        b.put("stream", stream);
        b.put("temperature", temperature);
        if (maxTokens > 0) b.put("max_tokens", maxTokens);
        return b.toString();
    }

    /** Turn opaque HTTP / exception messages into one-line actionable text. */
    private static String humanError(int code, String body) {
        String short_ = shorten(body);
        switch (code) {
            // The four known statuses get a specific hint followed by the shortened body in
            // parentheses.
            case 401: return "401 鉴权失败：API Key 不对或没填（" + short_ + "）";
            case 402: return "402 余额不足：去平台充值（" + short_ + "）";
            case 429: return "429 触发限流：稍等再试（" + short_ + "）";
            case 404: return "404 地址不通：检查 Base URL 是否要带 /v1（" + short_ + "）";
            default:
                // For example, 503 gives "503 " plus the server-fault text and the body. A 3xx or
                // other 4xx falls to the generic "HTTP code" form.
                if (code >= 500) return code + " 服务端故障：" + short_;
                return "HTTP " + code + "：" + short_;
        }
    }

    // ===== Fetch available models from the API ====================================
    // GET /models and collect each entry's id (or name).
    // Returns null on any failure (no server running, no auth, etc.).
    public static List<String> listModels(String base, String key) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(modelsEp(base)).openConnection();
            // The connect and read timeouts are about a second so a missing server makes this
            // return null quickly instead of stalling the caller.
            c.setConnectTimeout(1200);
            c.setReadTimeout(1500);
            c.setRequestProperty("Accept", "application/json");
            if (key != null && key.length() > 0) c.setRequestProperty("Authorization", "Bearer " + key);
            // Null means the request failed, while an empty list means the server answered but
            // listed nothing usable, so callers can tell the two apart.
            if (c.getResponseCode() != 200) return null;
            JSONObject j = new JSONObject(readAll(c.getInputStream()));
            JSONArray arr = j.optJSONArray("data");
            List<String> out = new ArrayList<String>();
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.optJSONObject(i);
                if (m == null) continue;
                // The id wins and name is the fallback. Entries with neither, and array items that
                // are not objects, are skipped.
                String id = m.optString("id", m.optString("name", ""));
                if (id.length() > 0) out.add(id);
            }
            return out;
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    // ===== exec: POST {lang, code} to {origin}/exec and return stdout, stderr
    // and exit code as text, or "ERR ..." on failure.
    public static String exec(String base, String key, String lang, String code) {
        HttpURLConnection c = null;
        try {
            String b = base == null ? "" : base.trim();
            while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
            if (b.endsWith("/v1")) b = b.substring(0, b.length() - 3);   // exec endpoint is origin-rooted
            URL u = new URL(b + "/exec");
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            c.setReadTimeout(120000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (key != null && key.length() > 0) c.setRequestProperty("Authorization", "Bearer " + key);
            JSONObject j = new JSONObject();
            j.put("lang", lang);
            j.put("code", code);
            OutputStream o = c.getOutputStream();
            o.write(j.toString().getBytes("UTF-8")); o.flush(); o.close();
            int status = c.getResponseCode();
            if (status != 200) {
                return "ERR 执行服务 HTTP " + status + "：" + shorten(readAll(c.getErrorStream()));
            }
            JSONObject r = new JSONObject(readAll(c.getInputStream()));
            String out = r.optString("stdout", "");
            String err = r.optString("stderr", "");
            // A reply without "code" reports exit 0.
            int rc = r.optInt("code", 0);
            StringBuilder sb = new StringBuilder();
            // Stdout over 3000 characters is cut to 3000 plus a newline and an ellipsis. Stderr
            // over 1200 is cut with no marker.
            if (out.length() > 0) sb.append(out.length() > 3000 ? out.substring(0, 3000) + "\n…" : out);
            if (err.length() > 0) sb.append("\n[stderr] ").append(err.length() > 1200 ? err.substring(0, 1200) : err);
            // The exit line is always appended, so even an empty run gives "\n[exit 0]".
            sb.append("\n[exit ").append(rc).append("]");
            return sb.toString();
        } catch (Exception e) {
            return "ERR " + friendly(e);
        } finally { if (c != null) c.disconnect(); }
    }

    /** Ask {origin}/video to generate a clip from a prompt with the given model.
     *  Returns the response's path (or url, or the raw JSON), or "ERR ..." on
     *  failure. Blocks up to the 10-minute read timeout. */
    public static String generateVideo(String base, String key, String model, String prompt) {
        HttpURLConnection c = null;
        try {
            String b = base == null ? "" : base.trim();
            while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
            // The video route lives at the ORIGIN root; our base is the OpenAI /v1 form,
            // so strip a trailing /v1.
            if (b.endsWith("/v1")) b = b.substring(0, b.length() - 3);
            URL u = new URL(b + "/video");
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            c.setReadTimeout(600000);   // 10 minutes
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (key != null && key.length() > 0) c.setRequestProperty("Authorization", "Bearer " + key);
            JSONObject j = new JSONObject();
            j.put("model", model); j.put("prompt", prompt);
            OutputStream o = c.getOutputStream();
            o.write(j.toString().getBytes("UTF-8")); o.flush(); o.close();
            int code = c.getResponseCode();
            // Failure strings start with "ERR ", which is how callers can tell them from a
            // returned path.
            if (code != 200) return "ERR 视频服务 HTTP " + code + "：" + shorten(readAll(c.getErrorStream()));
            JSONObject r = new JSONObject(readAll(c.getInputStream()));
            // If "path" is missing, "url" is used. If both are missing, the whole reply JSON is
            // returned as text.
            return r.optString("path", r.optString("url", r.toString()));
        } catch (Exception e) {
            return "ERR " + friendly(e);
        } finally { if (c != null) c.disconnect(); }
    }

    // ===== OCR — POST {image_base64} to {origin}/ocr ==============
    // Returns the recognized text, or an "OCR 失败：..." / HTTP error string.
    //
    // The ocr endpoint lives at the origin root, not /v1, so strip a trailing /v1
    // to find the right host.
    public static String ocr(String base, String key, String imageB64) {
        HttpURLConnection c = null;
        try {
            String b = base == null ? "" : base.trim();
            while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
            // Either ".../v1" or a raw origin URL normalizes to `{origin}/ocr`.
            if (b.endsWith("/v1")) b = b.substring(0, b.length() - 3);
            URL u = new URL(b + "/ocr");
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(8000);
            c.setReadTimeout(60000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (key != null && key.length() > 0) c.setRequestProperty("Authorization", "Bearer " + key);
            JSONObject j = new JSONObject();
            j.put("image_base64", imageB64);
            OutputStream o = c.getOutputStream();
            o.write(j.toString().getBytes("UTF-8")); o.flush(); o.close();
            int code = c.getResponseCode();
            if (code != 200) return "OCR 服务返回 HTTP " + code + "：" + shorten(readAll(c.getErrorStream()));
            JSONObject r = new JSONObject(readAll(c.getInputStream()));
            // If neither "text" nor "result" is present, the return is an empty string rather than
            // an error message.
            return r.optString("text", r.optString("result", ""));
        } catch (Exception e) {
            return "OCR 失败：" + friendly(e);
        } finally { if (c != null) c.disconnect(); }
    }

    private static String shorten(String s) {
        if (s == null) return "";
        s = s.replace("\n", " ").trim();
        // For example, a 200-character body becomes its first 160 characters plus "…". Newlines
        // become spaces first so the result stays on one line.
        if (s.length() > 160) s = s.substring(0, 160) + "…";
        return s;
    }
    private static String friendly(Exception e) {
        String m = e.getMessage();
        // When the exception has no message, its simple class name is used, so an
        // UnknownHostException with no message still matches the host check below.
        if (m == null) m = e.getClass().getSimpleName();
        // The checks run in order and all are case-sensitive, so a message mentioning both a
        // refused connection and a timeout gets the connection text.
        if (m.contains("ECONNREFUSED") || m.contains("Connection refused") || m.contains("Failed to connect"))
            return "连不上 127.0.0.1 上的推理服务：客户端在，服务端还没起";
        if (m.contains("timeout") || m.contains("timed out"))
            return "超时：网络慢或模型在加载";
        if (m.contains("UnknownHost"))
            return "域名解析失败：检查网络";
        // Anything unrecognized is returned as the raw message.
        return m;
    }
}
