/*
 * Wraps one private SharedPreferences file that holds every setting and saved state, with a getter
 * and setter per key so pages never handle key names. The file handle is cached in a static field
 * on first use, so any Context works and later calls reuse it. Getters return a fixed default when
 * a key is absent. Setters write through apply, which updates memory at once and flushes to disk
 * in the background. Some values are JSON strings owned by other classes, such as the array that
 * Memory reads and rewrites.
 */
package com.brimerel.localcore;

import android.content.Context;
import android.content.SharedPreferences;

/** 所有配置/状态的持久化，集中一处，页面只管读写。 */
public final class Prefs {

    /**
     * Returned by persona only while nothing is stored under "persona".
     */
    public static final String DEFAULT_PERSONA =
            "你是 LocalCore，跑在用户自己的手机上，由他本地部署，不联网也能用。\n"
            + "回答用简体中文：先给结论，再给原因，不铺垫、不复述问题。\n"
            + "不确定就说「不确定」，不编造数据、链接、API。给代码用围栏代码块并标语言。\n"
            + "要长回答时，第一行先一句话概括，再展开。\n"
            + "不知道用户叫什么就直接问，不要用 null / None / undefined / 用户名 这类占位符代替。";

    private static final String FILE = "ds_cfg";
    /**
     * Process-wide once set; init assigns it only while it is null, so the first caller decides it
     * and later Contexts are ignored.
     */
    private static SharedPreferences sp;

    /** 初始化缓存的 SharedPreferences。 */
    public static void init(Context c) {
        // The application context is used so that the cached handle does not keep an Activity
        // alive.
        if (sp == null) sp = c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Every accessor goes through here, so callers never need to call init first.
     */
    private static SharedPreferences p(Context c) {
        init(c);
        return sp;
    }

    // ---- 模型连接 ----
    public static String apiBase(Context c) { return p(c).getString("api_base", "https://api.deepseek.com"); }
    /**
     * Setters use apply rather than commit, so the next read sees the new value at once, but a
     * disk write failure is never reported to the caller.
     */
    public static void setApiBase(Context c, String v) { p(c).edit().putString("api_base", v).apply(); }
    public static String apiKey(Context c) { return p(c).getString("api_key", ""); }
    public static void setApiKey(Context c, String v) { p(c).edit().putString("api_key", v).apply(); }
    public static String apiModel(Context c) { return p(c).getString("api_model", "deepseek-chat"); }
    public static void setApiModel(Context c, String v) { p(c).edit().putString("api_model", v).apply(); }
    public static String localBase(Context c) { return p(c).getString("local_base", "http://127.0.0.1:8080/v1"); }
    public static void setLocalBase(Context c, String v) { p(c).edit().putString("local_base", v).apply(); }
    public static String localModel(Context c) { return p(c).getString("local_model", ""); }
    public static void setLocalModel(Context c, String v) { p(c).edit().putString("local_model", v).apply(); }
    public static String localKey(Context c) { return p(c).getString("local_key", "sk-local"); }
    public static void setLocalKey(Context c, String v) { p(c).edit().putString("local_key", v).apply(); }
    public static String backend(Context c) { return p(c).getString("backend", "gpu"); }
    public static void setBackend(Context c, String v) { p(c).edit().putString("backend", v).apply(); }

    // ---- 路由与参数 ----
    public static String routeMode(Context c) { return p(c).getString("route_mode", "api"); }
    public static void setRouteMode(Context c, String v) { p(c).edit().putString("route_mode", v).apply(); }
    /**
     * No range is enforced for temperature or maxTokens; whatever is stored is returned as is,
     * with 1.0 and 2048 used only when absent.
     */
    public static float temperature(Context c) { return p(c).getFloat("temperature", 1.0f); }
    public static void setTemperature(Context c, float v) { p(c).edit().putFloat("temperature", v).apply(); }
    public static int maxTokens(Context c) { return p(c).getInt("max_tokens", 2048); }
    public static void setMaxTokens(Context c, int v) { p(c).edit().putInt("max_tokens", v).apply(); }
    public static boolean stream(Context c) { return p(c).getBoolean("stream", true); }
    public static void setStream(Context c, boolean v) { p(c).edit().putBoolean("stream", v).apply(); }
    /** 思考模式开关。 */
    public static boolean thinking(Context c) { return p(c).getBoolean("thinking", false); }
    public static void setThinking(Context c, boolean v) { p(c).edit().putBoolean("thinking", v).apply(); }

    // ---- 模式 ----
    /** 当前模式（默认 chat）。旧值 agent 自动升级为 agent_full。 */
    public static String mode(Context c) {
        String m = p(c).getString("mode", "chat");
        // A stored legacy "agent" reads as "agent_full" every time, but the stored value itself
        // changes only when setMode is called.
        if ("agent".equals(m)) return "agent_full";
        return m;
    }
    public static void setMode(Context c, String v) { p(c).edit().putString("mode", v).apply(); }

    /** 联网搜索开关。 */
    public static boolean search(Context c) { return p(c).getBoolean("search", false); }
    public static void setSearch(Context c, boolean v) { p(c).edit().putBoolean("search", v).apply(); }

    // ---- 多模态模型选择 ----
    public static String ocrEngine(Context c) { return p(c).getString("ocr_engine", ""); }
    /** OCR 引擎选择。 */
    public static void setOcrEngine(Context c, String v) { p(c).edit().putString("ocr_engine", v).apply(); }

    public static String asrEngine(Context c) { return p(c).getString("asr_engine", ""); }
    /** 语音识别引擎选择。 */
    public static void setAsrEngine(Context c, String v) { p(c).edit().putString("asr_engine", v).apply(); }

    public static String vlmModel(Context c) { return p(c).getString("vlm_model", ""); }
    public static void setVlmModel(Context c, String v) { p(c).edit().putString("vlm_model", v).apply(); }
    public static String videoModel(Context c) { return p(c).getString("video_model", ""); }
    public static void setVideoModel(Context c, String v) { p(c).edit().putString("video_model", v).apply(); }

    // 朗读音色
    public static String ttsVoice(Context c) { return p(c).getString("tts_voice", ""); }
    public static void setTtsVoice(Context c, String v) { p(c).edit().putString("tts_voice", v).apply(); }
    /** 回答自动朗读开关 */
    public static boolean autoRead(Context c) { return p(c).getBoolean("auto_read", false); }
    public static void setAutoRead(Context c, boolean v) { p(c).edit().putBoolean("auto_read", v).apply(); }

    // ---- 镜像与模型目录 ----
    public static String mirror(Context c) { return p(c).getString("mirror", "https://hf-mirror.com"); }
    public static void setMirror(Context c, String v) { p(c).edit().putString("mirror", v).apply(); }
    public static String modelDir(Context c) {
        String d = p(c).getString("model_dir", "");
        // With nothing stored, the path is the app's external files directory plus "/models". It
        // is rebuilt on each call and never saved, so it follows that directory if it changes.
        return d.length() == 0 ? c.getApplicationContext().getExternalFilesDir(null) + "/models" : d;
    }
    public static void setModelDir(Context c, String v) { p(c).edit().putString("model_dir", v).apply(); }

    // ---- 下载状态 ----
    public static String dlState(Context c, String spec) { return p(c).getString("dl_" + spec, "none"); }
    /**
     * Download state and progress are kept per spec under the keys "dl_" + spec and "dlp_" + spec.
     * An unknown spec reads as "none" and 0, so there is no stored list of specs to walk.
     */
    public static void setDlState(Context c, String spec, String v) { p(c).edit().putString("dl_" + spec, v).apply(); }
    public static long dlProgress(Context c, String spec) { return p(c).getLong("dlp_" + spec, 0L); }
    public static void setDlProgress(Context c, String spec, long v) { p(c).edit().putLong("dlp_" + spec, v).apply(); }

    // ---- 会话 ----
    public static String convJson(Context c) { return p(c).getString("convs", ""); }
    /**
     * Conversations default to an empty string, unlike memory and voices, which default to "[]",
     * so readers of convJson must handle "".
     */
    public static void setConvJson(Context c, String v) { p(c).edit().putString("convs", v).apply(); }
    public static String activeConv(Context c) { return p(c).getString("active_conv", ""); }
    public static void setActiveConv(Context c, String v) { p(c).edit().putString("active_conv", v).apply(); }

    // ---- 崩溃 ----
    public static String crashInfo(Context c) { return p(c).getString("crash_info", ""); }
    public static void setCrashInfo(Context c, String v) { p(c).edit().putString("crash_info", v).apply(); }
    /**
     * Reads 0 while no crash time has been stored.
     */
    public static long crashAt(Context c) { return p(c).getLong("crash_at", 0L); }
    public static void setCrashAt(Context c, long v) { p(c).edit().putLong("crash_at", v).apply(); }

    // ---- 用户与人格 ----
    /** 用户叫什么（空=未设置）。 */
    public static String userName(Context c) { return p(c).getString("user_name", ""); }
    public static void setUserName(Context c, String v) { p(c).edit().putString("user_name", v).apply(); }

    /** AI 人格/系统提示（未设置时用默认）。 */
    public static String persona(Context c) {
        // The default applies only when the key is absent; a stored empty string comes back empty
        // instead of being replaced by DEFAULT_PERSONA.
        return p(c).getString("persona", DEFAULT_PERSONA);
    }
    public static void setPersona(Context c, String v) { p(c).edit().putString("persona", v).apply(); }

    /** 附加提示 */
    public static String extra(Context c) { return p(c).getString("extra", ""); }
    public static void setExtra(Context c, String v) { p(c).edit().putString("extra", v).apply(); }

    // ---- 长期记忆（JSON 数组，见 Memory） ----
    public static String memoryJson(Context c) { return p(c).getString("memory", "[]"); }
    /**
     * The default "[]" lets Memory.all parse an empty array on first launch instead of hitting its
     * error path.
     */
    public static void setMemoryJson(Context c, String v) { p(c).edit().putString("memory", v).apply(); }

    // ---- 自定义音色（JSON 列表） ----
    public static String voicesJson(Context c) { return p(c).getString("voices", "[]"); }
    /**
     * Uses the same "[]" default, so a reader sees an empty JSON list before any voice is saved.
     */
    public static void setVoicesJson(Context c, String v) { p(c).edit().putString("voices", v).apply(); }

    // ---- 首次使用 ----
    public static String firstRun(Context c) { return p(c).getString("first_run", ""); }
    /**
     * Reads as an empty string until a value has been stored.
     */
    public static void setFirstRun(Context c, String v) { p(c).edit().putString("first_run", v).apply(); }
}
