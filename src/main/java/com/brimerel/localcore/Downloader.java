/*
 * Downloads catalog model files on a pool of two background threads. Each transfer resumes from a
 * .part file with HTTP Range requests, and the .part is renamed to the final name only when a
 * transfer finishes. start marks the id active and running, clears any stop request and queues
 * download unless a worker for the id is still alive; download fetches the main file and then an
 * optional second file through fetch and fetchOne. pause and cancel only set a per-id stop flag,
 * which the worker polls; the worker then clears its own active and flag entries when it ends in
 * done, stopped or error. Listener callbacks are always posted to the main thread from a copied
 * list.
 */
package com.brimerel.localcore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载引擎（单例）。
 * HTTP Range 断点续传 + 手动跟重定向 + 重试（间隔递增，最多 {@link #MAX_RETRY} 次）+ 写完 .part 再改名。
 * 状态记在 Prefs.dlState / dlProgress；进度通过 Listener 分发（可多订阅者）；
 * 配合 DownloadService 在后台继续下载。
 * 文件位置：Prefs.modelDir/<id>/，续传用同名 .part。
 */
public final class Downloader {

    private static final String TAG = "DS-DL";
    /**
     * Counts retries after the first failed attempt, so fetch gives one file up to seven tries
     * before it calls fail.
     */
    private static final int MAX_RETRY = 6;

    /** 模型下载状态（存于 Prefs） */
    public static final String ST_NONE = "none";
    /**
     * These strings are the per-id state kept in Prefs. queued and resumeAll read ST_RUN as
     * "should be downloading", and that state survives process restarts.
     */
    public static final String ST_RUN = "running";
    public static final String ST_PAUSE = "paused";
    public static final String ST_DONE = "done";
    public static final String ST_ERR = "error";

    /* ---------------- 单例 ---------------- */

    private static Downloader inst;

    /**
     * Lazy singleton; the static listener helpers and deleteModel all go through this one
     * instance.
     */
    public static synchronized Downloader get() {
        if (inst == null) inst = new Downloader();
        return inst;
    }

    /**
     * Application context saved by start and resumeAll and reused by the worker runnable, so a
     * download never holds an Activity.
     */
    private static Context APP;
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guarded by synchronizing on the set itself. An id stays here from start until download,
     * finishStop or fail removes it.
     */
    private final Set<String> active = new HashSet<>();        // 正在下的 id
    /**
     * A key being present is the stop request; cancelled only checks containsKey, so the Boolean
     * value itself is never read.
     */
    private final Map<String, Boolean> cancelFlag = new HashMap<>(); // id -> 已请求停止
    private final List<Listener> listeners = new ArrayList<>();

    /* ---------------- 监听器 ---------------- */

    public interface Listener {
        /**
         * done and total are bytes and speed is bytes per second; total falls back to the catalog
         * size when the server sends no length.
         */
        void onProgress(String id, long done, long total, long speed);

        void onDone(String id, File file);

        /**
         * keep is true only when the stop came from pause, which leaves the .part file in place
         * for resuming.
         */
        void onStopped(String id, boolean keep);

        void onError(String id, String msg);
    }

    /**
     * Duplicates are ignored, so passing the same listener to start again does not double its
     * callbacks.
     */
    public static void addListener(Listener l) {
        if (l != null && !get().listeners.contains(l)) get().listeners.add(l);
    }

    public static void removeListener(Listener l) {
        if (l != null) get().listeners.remove(l);
    }

    /* ---------------- 路径 ---------------- */

    /** 模型所在目录（不存在就建） */
    public static File dir(Context c, ModelCatalog.Model m) {
        File root = new File(Prefs.modelDir(c));
        File d = new File(root, m.id);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 主文件目标位置 */
    public static File target(Context c, ModelCatalog.Model m) {
        // Only the last path segment of m.file is used, so a catalog value like "a/b.gguf" is
        // stored as b.gguf. With no file name, the id plus .bin is used.
        String name = (m.file != null && m.file.length() > 0)
                ? new File(m.file).getName() : (m.id + ".bin");
        return new File(dir(c, m), name);
    }

    /** 续传临时文件 */
    private static File part(Context c, ModelCatalog.Model m) {
        // The partial file sits next to the target; fetchOne builds the same name from dest, so
        // both agree for the main file.
        return new File(target(c, m).getAbsolutePath() + ".part");
    }

    /* ---------------- 状态查询（从文件系统） ---------------- */

    /** 主文件是否已落盘 */
    public static boolean isDownloaded(Context c, ModelCatalog.Model m) {
        return target(c, m).exists() && target(c, m).length() > 0;
    }

    /** 这个模型是否「就绪」：在线服务 or 已下载 */
    public static boolean installed(Context c, String id) {
        ModelCatalog.Model m = ModelCatalog.byId(id);
        if (m == null) return false;
        if (m.sizeMb == 0) return true;           // 在线类，算就绪
        return isDownloaded(c, m);
    }

    public boolean isRunning(String id) {
        synchronized (active) {
            return active.contains(id);
        }
    }

    public boolean running(String id) {
        return isRunning(id);
    }

    /**
     * Reads only the stored state, so this can be true while no thread runs, for example after a
     * process restart; resumeAll uses that state to restart the work.
     */
    public static boolean queued(Context c, String id) {
        return ST_RUN.equals(Prefs.dlState(c, id));
    }

    /* ---------------- 开始 / 暂停 / 恢复 / 取消 ---------------- */

    /** 开始（或继续）下载，在线程池里跑。 */
    public void start(final Context c, final ModelCatalog.Model m, Listener l) {
        APP = c.getApplicationContext();
        if (l != null) addListener(l);

        // The stop flag is cleared before the job is queued, so a download that was just paused or
        // cancelled can start again. A worker that has not yet seen the stop just carries on, and no
        // second one is queued to write the same .part.
        synchronized (cancelFlag) {
            cancelFlag.remove(m.id);
        }
        boolean alive;
        synchronized (active) {
            alive = !active.add(m.id);
        }
        // State is set to running before the thread is queued, so resumeAll can restart this id if
        // the process dies mid-transfer.
        Prefs.setDlState(APP, m.id, ST_RUN);

        // 起后台下载服务
        DownloadService.start(APP);
        DownloadService.refresh(APP);
        if (alive) return;

        // The URL is resolved now from the current mirror setting, so a later mirror change does
        // not affect this queued job.
        final String url = m.url(Prefs.mirror(APP));
        pool.execute(new Runnable() {
            public void run() {
                download(APP, m, url);
            }
        });
    }

    /** 恢复所有「状态为下载中」的模型 */
    public void resumeAll(Context c) {
        APP = c.getApplicationContext();
        for (ModelCatalog.Model m : ModelCatalog.all()) {
            // Skips online models, marks files already on disk as done without downloading, and
            // starts only ids that have no worker in this process.
            if (m.sizeMb == 0) continue;
            if (!ST_RUN.equals(Prefs.dlState(APP, m.id))) continue;
            if (isDownloaded(APP, m)) {
                Prefs.setDlState(APP, m.id, ST_DONE);
                continue;
            }
            if (!isRunning(m.id)) {
                start(APP, m, null);
            }
        }
    }

    /** 暂停：停掉下载线程，但保留 .part，回来续传 */
    public void pause(Context c, String id) {
        stop(c, id, true);
    }

    /** 取消：停掉并删掉 .part */
    public void cancel(Context c, String id) {
        // Progress is reset here at once; the worker reports the stop later through stoppedNote.
        stop(c, id, false);
        Prefs.setDlProgress(c, id, 0);
        Prefs.setDlState(c, id, ST_NONE);
    }

    /**
     * Only requests the stop. The worker notices it between reads or between retries and does the
     * cleanup in finishStop.
     */
    private void stop(Context c, String id, boolean keep) {
        synchronized (cancelFlag) {
            cancelFlag.put(id, true);
        }
        ModelCatalog.Model m = ModelCatalog.byId(id);
        if (m != null && !keep && part(c, m).exists()) {
            part(c, m).delete();
        }
        // The state written here is how stoppedNote later tells a pause from a cancel.
        Prefs.setDlState(c, id, keep ? ST_PAUSE : ST_NONE);
        DownloadService.refresh(c);
    }

    private boolean cancelled(String id) {
        synchronized (cancelFlag) {
            return cancelFlag.containsKey(id);
        }
    }

    /* ---------------- 核心下载 ---------------- */

    private void download(final Context c, final ModelCatalog.Model m, String url) {
        File dest = target(c, m);
        // Converts megabytes to bytes by shifting left 20 bits, so 300 gives 314572800. The value
        // is used only as the total when the server sends no length.
        long expected = m.sizeMb << 20;

        // Anything not starting with http fails at once, without a retry.
        if (!url.startsWith("http")) {
            fail(c, m.id, null, "该模型没有直链（在线服务类）");
            return;
        }

        // 主文件
        if (!fetch(c, m, url, dest, expected)) return;

        // 如有副配置文件，一并拉下（失败则整个下载不算完成）
        String u2 = m.url2(Prefs.mirror(c));
        // url2 gives an empty string when there is no second file. The second file is skipped if
        // it already exists with content, and it is fetched with expected 0.
        if (u2.length() > 0) {
            File d2 = new File(dest.getParentFile(), new File(m.file2).getName());
            if (!(d2.exists() && d2.length() > 0)) {
                if (!fetch(c, m, u2, d2, 0)) return;
            }
        }

        // Success path: the bookkeeping is cleared before done is announced, so isRunning is
        // already false when onDone runs.
        synchronized (active) {
            active.remove(m.id);
        }
        synchronized (cancelFlag) {
            cancelFlag.remove(m.id);
        }
        Prefs.setDlState(c, m.id, ST_DONE);
        Prefs.setDlProgress(c, m.id, dest.length());
        DownloadService.refresh(c);
        post(new Runnable() {
            public void run() {
                for (Listener l : snapshot()) l.onDone(m.id, dest);
            }
        });
    }

    /**
     * 下载单个文件，带重试。续传由 Range 完成。
     */
    private boolean fetch(Context c, ModelCatalog.Model m, String url, File dest, long expected) {
        // Each pass makes one attempt and checks the stop flag both before and after it, so a
        // pause during a transfer ends in onStopped and is not counted as a failed try.
        int attempt = 0;
        while (true) {
            if (cancelled(m.id)) {
                stoppedNote(c, m.id);
                return false;
            }
            String err = fetchOne(c, m, url, dest, expected);
            if (err == null) return true;

            if (cancelled(m.id)) {
                stoppedNote(c, m.id);
                return false;
            }
            attempt++;
            if (attempt > MAX_RETRY) {
                fail(c, m.id, m, "重试 " + MAX_RETRY + " 次仍失败：" + err);
                return false;
            }
            Prefs.setDlState(c, m.id, ST_RUN);
            DownloadService.refresh(c);
            try {
                // The wait grows by one second per attempt: 1 s after the first failure, 3 s after
                // the third, and never more than 8 s because of the min.
                Thread.sleep(Math.min(8000, 1000L * attempt));
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void stoppedNote(Context c, final String id) {
        // 状态为暂停则 keep=true，否则按取消处理
        String st = Prefs.dlState(c, id);
        // Only an explicit pause leaves the state as paused; any other state, including none after
        // cancel, is reported as keep=false.
        final boolean keep = ST_PAUSE.equals(st);
        finishStop(c, id, keep);
    }

    private void finishStop(Context c, final String id, boolean keep) {
        ModelCatalog.Model m = ModelCatalog.byId(id);
        if (m != null) {
            // Stored progress becomes whatever is left in the .part, so a paused download shows
            // its resumable byte count and a cancelled one shows 0 once the file is gone.
            Prefs.setDlProgress(c, id, part(c, m).exists() ? part(c, m).length() : 0);
        }
        synchronized (active) {
            active.remove(id);
        }
        synchronized (cancelFlag) {
            cancelFlag.remove(id);
        }
        DownloadService.refresh(c);
        post(new Runnable() {
            public void run() {
                for (Listener l : snapshot()) l.onStopped(id, keep);
            }
        });
    }

    private void fail(Context c, final String id, ModelCatalog.Model m, final String msg) {
        synchronized (active) {
            active.remove(id);
        }
        synchronized (cancelFlag) {
            cancelFlag.remove(id);
        }
        // The error state stays until the next start; resumeAll skips it because it only restarts
        // ST_RUN ids.
        Prefs.setDlState(c, id, ST_ERR);
        DownloadService.refresh(c);
        Log.w(TAG, "download fail " + id + " " + msg);
        post(new Runnable() {
            public void run() {
                for (Listener l : snapshot()) l.onError(id, msg);
            }
        });
    }

    /**
     * 单文件一次尝试。成功返回 null，失败返回原因（调用方重试）。
     * HTTP Range 续传 + 重定向 + 落盘。
     */
    private String fetchOne(Context c, ModelCatalog.Model m, String url, File dest, long expected) {
        // The .part name comes from dest, so the main file and the second file each resume from
        // their own partial file.
        File partFile = new File(dest.getAbsolutePath() + ".part");
        long have = partFile.exists() ? partFile.length() : 0;

        String u = url;
        int redirects = 0;
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            while (true) {
                conn = (HttpURLConnection) new URL(u).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(25000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "curl/8.0");
                conn.setRequestProperty("Accept", "*/*");
                // Bytes already on disk set the start of the range; for example, 1000 bytes sends
                // "bytes=1000-".
                if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");

                int code = conn.getResponseCode();
                // 手动跟重定向，最多 6 次；超出后按普通响应码处理
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307 || code == 308) {
                    // The post-increment allows six redirects. The seventh redirect response
                    // returns an error string, which fetch treats as a failure to retry.
                    if (redirects++ >= 6) return "HTTP " + code;
                    String loc = conn.getHeaderField("Location");
                    conn.disconnect();
                    if (loc == null) return "重定向无地址";
                    // A relative location resolves against the current address, keeping its port
                    // and directory.
                    if (!loc.startsWith("http")) {
                        loc = new URL(new URL(u), loc).toString();
                    }
                    u = loc;
                    continue;
                }
                // The partial file is taken as complete and renamed; if there is no .part, success
                // is returned without touching dest.
                if (code == 416) { // Range 越界 → 认为已下完
                    if (partFile.exists()) {
                        if (dest.exists()) dest.delete();
                        partFile.renameTo(dest);
                    }
                    return null;
                }
                if (code != 200 && code != 206) {
                    return "HTTP " + code;
                }
                // A 200 answer to a Range request means the server sent the whole file, so the
                // stale .part is dropped and writing starts at byte 0.
                if (code == 200) {
                    // 服务端返回整个文件，从头写
                    if (partFile.exists()) partFile.delete();
                    have = 0;
                }

                // For 206, Content-Length counts only the remaining bytes, so have is added: 1000
                // on disk plus 9000 sent gives 10000. With no length, the catalog size is used.
                long total = conn.getContentLength();
                if (total > 0) total = (code == 206) ? (total + have) : total;
                else total = expected;

                in = conn.getInputStream();
                // Appends only when resuming; a fresh 200 response truncates the file.
                out = new FileOutputStream(partFile, have > 0);
                byte[] buf = new byte[64 * 1024];
                long got = have;
                long lastT = System.currentTimeMillis();
                long lastGot = got;
                int n;
                while ((n = in.read(buf)) > 0) {
                    // The stop flag is checked once per 64 KB block. Data written so far is
                    // flushed and kept, and the returned text is never shown because fetch checks
                    // the flag again.
                    if (cancelled(m.id)) {
                        out.flush();
                        out.close();
                        in.close();
                        return "已停止";
                    }
                    out.write(buf, 0, n);
                    got += n;
                    long now = System.currentTimeMillis();
                    long dt = now - lastT;
                    // Progress is saved and published about every 400 ms. Speed is the bytes since
                    // the last report divided by the elapsed seconds: 500000 bytes in 500 ms gives
                    // 1000000 B/s.
                    if (dt > 400) {
                        Prefs.setDlProgress(c, m.id, got);
                        DownloadService.refresh(c);
                        final long spd = (long) ((got - lastGot) / (dt / 1000.0));
                        final long fGot = got, fTot = total;
                        post(new Runnable() {
                            public void run() {
                                for (Listener l : snapshot()) l.onProgress(m.id, fGot, fTot, spd);
                            }
                        });
                        lastT = now;
                        lastGot = got;
                    }
                }
                out.flush();
                out.close();
                in.close();

                // 下完后把 .part 改名成正式文件
                if (dest.exists()) dest.delete();
                if (!partFile.renameTo(dest)) return "落盘失败";

                Prefs.setDlProgress(c, m.id, dest.length());
                return null;
            }
        } catch (Exception e) {
            // Any network or file exception becomes a message that fetch may retry; the streams
            // it left open are closed below.
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    /* ---------------- 工具 ---------------- */

    private void post(Runnable r) {
        // Every listener callback goes through here, so callbacks always run on the main thread.
        main.post(r);
    }

    /**
     * Callbacks loop over a copy, so a listener may add or remove listeners while it is being
     * notified.
     */
    private List<Listener> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /** 人能看的大小 */
    public static String fmtSize(long b) {
        // Divides by 1024 until the value is below 1024 or GB is reached: 1536 gives "1.5 KB", and
        // 5 TB stays in GB as "5120.0 GB".
        if (b <= 0) return "0 B";
        double v = b;
        String[] u = {"B", "KB", "MB", "GB"};
        int i = 0;
        while (v >= 1024 && i < u.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.1f %s", v, u[i]);
    }

    /** 人能看的速度 */
    public static String fmtSpeed(long bps) {
        if (bps <= 0) return "—";
        return fmtSize(bps) + "/s";
    }

    /** 剩余时间估算（秒 → 文字） */
    public static String fmtEta(long done, long total, long speed) {
        // Integer division truncates. For example, 7500000 bytes left at 1000 B/s is 7500 s, shown
        // as "2h5m"; an empty string means no estimate.
        if (speed <= 0 || total <= done) return "";
        long sec = (total - done) / speed;
        if (sec < 60) return sec + "s";
        if (sec < 3600) return (sec / 60) + "m" + (sec % 60) + "s";
        return (sec / 3600) + "h" + (sec % 3600) / 60 + "m";
    }

    /** 字节大小（目录汇总，存储管理用） */
    public static long dirSize(File f) {
        // Recursive sum of file lengths; a missing path or an unreadable directory counts as 0.
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long s = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) s += dirSize(k);
        return s;
    }

    /** 物理删除模型目录（释放空间） */
    public static void deleteModel(Context c, ModelCatalog.Model m) {
        // 先停下载
        if (get().isRunning(m.id)) {
            get().cancel(c, m.id);
            // 等线程让出文件（简单轮询 ≤ 2s）
            for (int i = 0; i < 40 && get().isRunning(m.id); i++) {
                // Deletion goes ahead even if the worker has not left its loop by the end of the
                // polling.
                try { Thread.sleep(50); } catch (InterruptedException ignored) {}
            }
        }
        deleteRec(dir(c, m));
        // Resets state and progress so the model reads as not downloaded.
        Prefs.setDlState(c, m.id, ST_NONE);
        Prefs.setDlProgress(c, m.id, 0);
        DownloadService.refresh(c);
    }

    /**
     * Depth-first: children go before their directory, because File.delete cannot remove a
     * non-empty directory.
     */
    private static void deleteRec(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRec(k);
        }
        f.delete();
    }
}
