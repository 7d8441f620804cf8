/*
 * Keeps model downloads going as a foreground service with an ongoing notification that summarises
 * progress. refresh adds up progress for every catalog model that Downloader reports as running,
 * rewrites the shared lastText and notification, and starts the service if it is inactive. When
 * nothing is running, refresh instead schedules a delayed idle check that stops the service only
 * if nothing is running by then. Every service start, including system restarts under
 * START_STICKY, enters the foreground at once; 300ms later it calls Downloader.resumeAll and
 * refreshes. The static flag, context and main-thread handler are shared between the static entry
 * points and the service instance.
 */
package com.brimerel.localcore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 前台下载服务：
 *  - 把下载进度常驻在下拉栏；
 *  - STICKY 让系统在内存回收后重建服务，重建时按各任务已落盘进度续传；
 *  - 没有运行中的任务时延迟自停。
 */
public class DownloadService extends Service {

    private static final String CHANNEL = "ds_download";
    private static final int NID = 1001;
    /**
     * Set optimistically as soon as the start request is sent, which makes start idempotent; it is
     * cleared by stop, by onDestroy and by a failed foreground entry.
     */
    private static volatile boolean active = false;
    /**
     * refresh writes this and build reads it, so any notification posted while entering the
     * foreground shows the latest summary.
     */
    private static String lastText = "准备下载";
    private static Context APP_CTX;
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper and does nothing if the service is already stopped or no context has
     * been stored; any running model cancels the stop.
     */
    private static final Runnable stopIfIdle = new Runnable() {
        @Override public void run() {
            if (!active || APP_CTX == null) return;
            for (ModelCatalog.Model m : ModelCatalog.all()) if (Downloader.get().isRunning(m.id)) return;
            stop(APP_CTX);
        }
    };

    /** 启动下载服务（幂等）。 */
    public static void start(Context ctx) {
        if (ctx == null) return;
        // The context is stored even when the service is already active, so the idle check has one
        // after the first call.
        APP_CTX = ctx.getApplicationContext();
        if (active) return;
        try {
            Intent it = new Intent(APP_CTX, DownloadService.class);
            // On API 26 and later, startForegroundService requires the service to call
            // startForeground promptly, which enterForeground does from both onCreate and
            // onStartCommand.
            if (Build.VERSION.SDK_INT >= 26) APP_CTX.startForegroundService(it);
            else APP_CTX.startService(it);
            active = true;
        } catch (Throwable ignore) {}
    }

    /** 显式停止（空闲检查确认所有任务都已结束时调用） */
    public static void stop(Context ctx) {
        active = false;
        ui.removeCallbacks(stopIfIdle);
        try { ctx.stopService(new Intent(ctx, DownloadService.class)); } catch (Exception ignore) {}
    }

    /** 刷新下拉栏进度文字。无运行中任务则延迟停服。 */
    public static void refresh(Context ctx) {
        Downloader dl = Downloader.get();
        StringBuilder names = new StringBuilder();
        int runCount = 0; long done = 0, total = 0;
        for (ModelCatalog.Model m : ModelCatalog.all()) {
            if (dl.isRunning(m.id)) {
                runCount++;
                done += Prefs.dlProgress(ctx, m.id);
                // The total comes from the catalog's sizeMb, not from file lengths; for example,
                // running models of 1024MB and 512MB with 805,306,368 done give 1,610,612,736 in
                // total and 50%.
                total += m.sizeMb * 1024L * 1024L;
                // The name list stops growing once it reaches 40 characters, so one name can push
                // it past the limit; only the single-task text shows it.
                if (names.length() < 40) {
                    if (names.length() > 0) names.append("、");
                    names.append(m.name);
                }
            }
        }
        if (runCount == 0) {
            // 没运行中的：不在此直接关服务，交给延迟检查
            ui.removeCallbacks(stopIfIdle);
            ui.postDelayed(stopIfIdle, 1200);
            return;
        }
        ui.removeCallbacks(stopIfIdle);
        // Math.max guards against a zero total when sizes are 0, and the long multiply keeps
        // done*100 from overflowing.
        int p = (int) ((done * 100L) / Math.max(1L, total));
        lastText = runCount == 1 ? names + " · " + p + "% · " + Downloader.fmtSize(done) + "/" + Downloader.fmtSize(total)
                : runCount + " 个任务 · " + p + "% · " + Downloader.fmtSize(done) + "/" + Downloader.fmtSize(total);
        // Idempotent; this restarts the service if it has stopped while a task is running.
        start(ctx);
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing the foreground notification id replaces that notification in place, and
            // setOnlyAlertOnce keeps the updates silent.
            nm.notify(NID, build(ctx));
        } catch (Throwable ignore) {}
    }

    private static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "模型下载", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        } catch (Throwable ignore) {}
    }

    private static Notification build(Context ctx) {
        ensureChannel(ctx);
        Intent open = new Intent(ctx, ModelHubActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            // Falls back to the channel-less builder if the channel constructor throws.
            try { b = new Notification.Builder(ctx, CHANNEL); } catch (Throwable e) { b = new Notification.Builder(ctx); }
        } else {
            @SuppressWarnings("deprecation") Notification.Builder nb = new Notification.Builder(ctx);
            b = nb;
        }
        b.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("模型下载中")
            .setContentText(lastText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi);
        return b.build();
    }

    /** 进前台（Android 10 起带数据同步类型）。失败则自停，避免崩 */
    private void enterForeground() {
        try {
            Notification n = build(this);
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NID, n);
            }
        } catch (Throwable t) {
            // Clearing active after a failed foreground entry lets the next start call try again
            // instead of being treated as running.
            try { stopSelf(); } catch (Throwable ignore) {}
            active = false;
        }
    }

    @Override public void onCreate() { super.onCreate(); ensureChannel(this); enterForeground(); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set here as well because a system restart reaches this point without start having run.
        active = true;
        enterForeground();
        ui.removeCallbacks(stopIfIdle);
        // 按已落盘进度续传，并用最新进度刷新下拉栏
        ui.postDelayed(new Runnable() { @Override public void run() {
            try { Downloader.get().resumeAll(DownloadService.this); } catch (Throwable ignore) {}
            refresh(DownloadService.this);
        }}, 300);
        return START_STICKY;   // 被杀后系统尽量重建
    }

    /**
     * Cancelling the pending idle check keeps it from calling stop after the service has already
     * gone.
     */
    @Override public void onDestroy() { active = false; ui.removeCallbacks(stopIfIdle); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
