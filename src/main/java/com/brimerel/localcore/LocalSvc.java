/*
 * Finds a local OpenAI-compatible server by trying the configured base URL and then a fixed list
 * of loopback addresses, asking each one for its models through Api.listModels. A base that works
 * is cached in static fields for 20 seconds and written back to Prefs when it differs. ready
 * builds on probe and also repairs the stored model name. The rest builds the start command and
 * help text from the first downloaded LLM in the catalog, and handles the all-files storage
 * permission and the shared model folder.
 */
package com.brimerel.localcore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地 AI 部署向导。
 *
 * App 当客户端，本机跑 llama-server / Ollama 这类 OpenAI 兼容服务，
 * App 走 http://127.0.0.1:PORT 对话。
 *
 * probe / ready 是同步阻塞调用，在调用线程里执行。
 */
public final class LocalSvc {

    // ---- 探测结果 ----
    public static class Info {
        public String base;                  // 最终确定的 base，如 http://127.0.0.1:8080/v1
        public List<String> models = new ArrayList<>();

        /**
         * A result counts as found as soon as a base is set, even if the server lists no models.
         */
        public boolean ok() { return base != null; }
        public String first() { return models.isEmpty() ? "" : models.get(0); }
    }

    // ---- 探测缓存：避免每次都逐个候选地址去试 ----
    private static String cachedBase;
    /**
     * Time of the last successful probe in milliseconds; a null base with 0 here means there is no
     * cache.
     */
    private static long cachedAt;

    /** 清掉缓存 */
    public static void invalidate() { cachedBase = null; cachedAt = 0; }

    /**
     * 探测是否有本地 OpenAI 兼容服务（带 20s 缓存）。
     * 找到的地址与 Prefs 里的不同时会写回 Prefs。
     */
    public static Info probe(Context c, boolean force) {
        Info out = new Info();
        // Even inside the 20 s window the cached base is queried again, so a server that has gone
        // away falls through to the full scan.
        if (!force && cachedBase != null && System.currentTimeMillis() - cachedAt < 20000L) {
            List<String> cachedModels = Api.listModels(cachedBase, Prefs.localKey(c));
            if (cachedModels != null) {
                out.base = cachedBase;
                out.models = cachedModels;
                return out;
            }
            // 缓存的地址已经连不上，重新探测
        }
        List<String> cand = new ArrayList<>();
        String cfg = Prefs.localBase(c);
        // The user-configured base goes first and duplicates from the fixed list are skipped, so
        // each address is tried once.
        if (cfg != null && cfg.length() > 0) cand.add(cfg);
        for (String k : CANDIDATES) if (!cand.contains(k)) cand.add(k);
        for (String base : cand) {
            List<String> m = Api.listModels(base, Prefs.localKey(c));
            if (m != null) {
                out.base = base;
                out.models = m;
                cachedBase = base;
                cachedAt = System.currentTimeMillis();
                // Saving the address that worked means the next cold probe tries it first.
                if (!base.equals(cfg)) Prefs.setLocalBase(c, base);
                return out;
            }
        }
        // A failed scan clears the cache and returns an Info whose ok() is false.
        invalidate();
        return out;
    }

    /**
     * 确保本地服务就绪：服务不可用返回 null。
     * 当前模型不在服务的列表里时，先找名字互相包含的，找不到就用第一个。
     */
    public static Info ready(Context c) {
        Info r = probe(c, false);
        if (!r.ok()) return null;
        String cur = Prefs.localModel(c);
        if (!r.models.isEmpty()) {
            // An exact match leaves the stored model unchanged.
            for (String m : r.models) if (m.equals(cur)) return r;
            // 没有当前的：先模糊匹配，再退到第一个
            String pick = null;
            // Matches by case-insensitive containment in either direction, so a stored "qwen2.5"
            // matches "qwen2.5:1.5b". With nothing stored this is skipped and the first server
            // model is used.
            for (String m : r.models) if (cur.length() > 0 && (m.toLowerCase().contains(cur.toLowerCase()) || cur.toLowerCase().contains(m.toLowerCase()))) { pick = m; break; }
            Prefs.setLocalModel(c, pick == null ? r.first() : pick);
        }
        return r;
    }

    /** 拿当前对话用的模型名 */
    public static String modelName(Context c) {
        // Falls back to the general API model name when no local model is stored.
        String n = Prefs.localModel(c);
        return n.length() > 0 ? n : Prefs.apiModel(c);
    }

    /** 探测用的候选 base 地址 */
    private static final String[] CANDIDATES = {
            "http://127.0.0.1:8080/v1",
            "http://127.0.0.1:8081/v1",
            "http://127.0.0.1:11434/v1",   // Ollama
            "http://127.0.0.1:1234/v1",    // LM Studio
            "http://127.0.0.1:5000/v1",
            "http://127.0.0.1:8000/v1",
            "http://127.0.0.1:7860/v1",
            "http://127.0.0.1:9000/v1",
    };

    /**
     * 按目录顺序找第一个已经下好的 LLM 模型文件（找不到返回 null）。
     */
    public static File modelFile(Context c) {
        // Only LLM catalog entries with a download size count, in catalog order; modelOf uses the
        // same test, so both pick the same model.
        for (ModelCatalog.Model m : ModelCatalog.byCat("LLM")) {
            if (m.sizeMb == 0) continue;
            File f = Downloader.target(c, m);
            if (f.exists() && f.length() > 0) return f;
        }
        return null;
    }

    /** 已下好的 LLM 模型信息（找不到返回 null） */
    public static ModelCatalog.Model modelOf(Context c) {
        for (ModelCatalog.Model m : ModelCatalog.byCat("LLM")) {
            if (m.sizeMb == 0) continue;
            File f = Downloader.target(c, m);
            if (f.exists() && f.length() > 0) return m;
        }
        return null;
    }

    /** 可复制的启动命令 */
    public static String startCmd(Context c) {
        File f = modelFile(c);
        ModelCatalog.Model m = modelOf(c);
        String path = f == null ? "/sdcard/Download/DSH-Go/models/你的模型.gguf" : f.getAbsolutePath();
        int ngl = "npu".equals(Prefs.backend(c)) ? 0 : 99;   // npu 后端不往 GPU 卸层
        // Uses the model's context length capped at 8192, or 4096 when it is unknown; for example,
        // 32768 becomes 8192.
        int ctx = m == null || m.ctx <= 0 ? 4096 : Math.min(m.ctx, 8192);
        return ""
                + "llama-server -m '" + path + "' \\\n"
                + "  -c " + ctx + " -ngl " + ngl + " --host 127.0.0.1 --port 8080\n"
                + "\n"
                + "# Ollama 方案：\n"
                + "ollama serve\n"
                + "ollama pull qwen2.5:1.5b";
    }

    /** 拼给用户看的中文说明 */
    public static String help(Context c) {
        File f = modelFile(c);
        return ""
                + "本地部署是「App 当客户端 + 手机上跑推理服务」两件事。模型已经下好了，还差服务这一端：\n"
                + "\n1. 打开本机终端（DSH / Termux），跑起来：\n"
                + startCmd(c)
                + "\n\n2. 回到这里点「检测」，看到 OK 就能聊。"
                + "\n\n已下载模型：" + (f == null ? "还没有" : f.getName())
                + "\n地址：" + Prefs.localBase(c);
    }

    /** 共享模型目录 */
    public static String sharedDir() {
        return "/sdcard/Download/DSH-Go/models";
    }

    /**
     * 是否有「所有文件访问」权限（Android 11+；更低版本直接视为有）。
     */
    public static boolean hasAllFiles(Context c) {
        // Below API 30 this permission does not exist, so it is reported as granted; any exception
        // counts as not granted.
        if (Build.VERSION.SDK_INT < 30) return true;
        try { return Environment.isExternalStorageManager(); } catch (Exception e) { return false; }
    }

    /**
     * 拉起系统页让用户授权「所有文件访问」。
     * 优先跳到本 App 的权限页；不行再退到全局列表。
     */
    public static void askAllFiles(Context c) {
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            // Tries the per-app settings page first. If that throws, the general list page is
            // tried, and a second failure is ignored. NEW_TASK lets this start from a non-Activity
            // context.
            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + c.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Exception e) {
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(i);
            } catch (Exception ignored) {}
        }
    }

    /** 切换模型落盘目录（true=共享目录；false=清空设置） */
    public static void useShared(Context c, boolean shared) {
        // An empty string clears the setting; the directory that Prefs then reports is created if
        // it is missing.
        Prefs.setModelDir(c, shared ? sharedDir() : "");
        File d = new File(Prefs.modelDir(c)); if (!d.exists()) d.mkdirs();
    }
}
