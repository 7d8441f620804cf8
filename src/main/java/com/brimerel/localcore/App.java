/*
 * Installs a process-wide default handler for uncaught exceptions when the application starts. On
 * a crash it saves a short summary and timestamp through Prefs. It then appends a timestamped
 * report with device details and the full stack trace to an app-private file and to a shared
 * Download file. Finally it passes the exception to the handler that was installed before and
 * kills the process. Each recording step has its own catch-all, so a failure in one never blocks
 * the next step or the final hand-off.
 */
package com.brimerel.localcore;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 进程级全局异常收集。
 * 未捕获异常先落盘，再交还原有默认处理。日志：
 *  - getExternalFilesDir/crash.txt        （应用私有，免存储权限）
 *  - /sdcard/Download/DSH-Go/crash.log
 * 同时把摘要写进 Prefs。
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The previous handler is captured before it is replaced so it can still be chained to at
        // the end; it is null when none was set.
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    // The first line holds the exception's simple class name and the thread name,
                    // and the second holds the message; a null message is rendered as the text
                    // "null" by string concatenation.
                    String summary = e.getClass().getSimpleName() + " @ " + t.getName() + "\n" + e.getMessage();
                    Prefs.init(App.this);
                    Prefs.setCrashAt(App.this, System.currentTimeMillis());
                    Prefs.setCrashInfo(App.this, summary);
                } catch (Throwable ignore) {}
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    // Locale.US keeps the timestamp digits in ASCII whatever the device locale is.
                    pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                    pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT);
                    e.printStackTrace(pw);
                    pw.flush();
                    String txt = sw.toString();
                    File f = new File(App.this.getExternalFilesDir(null), "crash.txt");
                    // Append mode keeps earlier crash reports, and the blank line written after
                    // each report separates them.
                    FileOutputStream fos = new FileOutputStream(f, true);
                    fos.write(txt.getBytes("UTF-8")); fos.write("\n\n".getBytes("UTF-8")); fos.close();
                    // 公共下载目录（没权限时吞异常，不影响私有目录那份）
                    File pub = new File("/sdcard/Download/DSH-Go/crash.log");
                    // The result of mkdirs is ignored; if the directory cannot be created, the
                    // open below throws and the catch swallows it.
                    if (pub.getParentFile() != null) pub.getParentFile().mkdirs();
                    FileOutputStream fos2 = new FileOutputStream(pub, true);
                    fos2.write(txt.getBytes("UTF-8")); fos2.write("\n\n".getBytes("UTF-8")); fos2.close();
                } catch (Throwable ignore) {}
                // Killing the process is the fallback when no previous handler exists or when it
                // returns.
                if (old != null) old.uncaughtException(t, e);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }
}
