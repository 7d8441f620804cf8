/*
 * Tests the model hub and downloads that go on after a process restart, all
 * against the stand-in mirror served by stubs.StubServer (throttled to 100 KB/s so a download can
 * be caught mid-way): download with its progress line and DownloadService's notification, pause,
 * resume to the exact source bytes, delete, cancel, a resume before the worker saw the pause (one
 * worker only); 使用 for a VLM and a video model as
 * SettingsActivity then shows them; 主页; and DownloadService's start resuming a model left
 * running (Downloader.resumeAll) through both of its files, the hub offering 继续 meanwhile.
 */
package com.brimerel.localcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * Runs the model hub against a StubServer that serves files from a temp mirror folder with a
 * throttle of 100_000, with Prefs pointed at that server and at a temp model folder. A test writes
 * random bytes into the mirror and opens the hub for one category. It then taps buttons inside a
 * model's card, polling the card text and Downloader.isRunning until the background download
 * catches up, and compares the files on disk with the source bytes. setUp must clear static state
 * before Prefs are written. tearDown cancels every download still running and waits for each to
 * stop before the server goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelHubActivityTest {
    private Application ctx;
    /**
     * Root of the files StubServer serves; put writes each catalog file at mirror/repo/file.
     */
    private File mirror;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // Comes first, so the Prefs writes below land in a fresh prefs cache rather than one left
        // by an earlier test.
        Harness.reset();
        ctx = RuntimeEnvironment.getApplication();
        File tmp = Files.createTempDirectory("hub").toFile();
        mirror = new File(tmp, "mirror");
        // No API key, this mirror, throttle 100_000 and no delay, so a 300_000-byte file takes
        // long enough to be paused mid-way.
        stub = Harness.stub(null, mirror, 100_000, 0);
        Prefs.setMirror(ctx, stub.base());
        Prefs.setModelDir(ctx, new File(tmp, "models").getPath());
    }

    @After
    public void tearDown() throws Exception {
        // A worker left running would keep writing into the temp folder and reading from the
        // server after stop, so each one is cancelled and awaited first.
        for (final ModelCatalog.Model m : ModelCatalog.all()) {
            if (!Downloader.get().isRunning(m.id)) continue;
            Downloader.get().cancel(ctx, m.id);
            Harness.waitFor(new Callable<Boolean>() { public Boolean call() { return !Downloader.get().isRunning(m.id); } });
        }
        stub.stop();
    }

    @Test
    public void downloadPauseResumeDeleteCancel() throws Exception {
        final ModelCatalog.Model m = ModelCatalog.byId("ocr_pp_det");
        byte[] src = put(m.repo, m.file, 300_000);
        // The download is written to target plus ".part" and becomes target once finished; both
        // paths are checked below.
        File target = Downloader.target(ctx, m), part = new File(target + ".part");
        View root = hub("OCR");

        Harness.tapIn(root, m.name, "下载");
        // A "%" in the card means progress has been reported, so pause and cancel below act on a
        // download that has started.
        waitCard(root, m.name, "%");
        assertTrue(cardText(root, m.name).contains("下载中 "));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under id 1001; null fails the assertion on the next
        // line.
        Notification n = shadowOf(nm).getNotification(1001);
        assertNotNull("download notification", n);
        String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // the notification follows the progress, not only the start
        assertTrue(text, text.contains(m.name) && text.contains("%") && !text.contains(" 0 B/"));
        // its tap opens the hub; targeting S+, Android refuses a PendingIntent without a mutability flag
        assertEquals(ModelHubActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Passes when either mutability flag is set on the content intent.
        assertTrue((shadowOf(n.contentIntent).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);

        Harness.tapIn(root, m.name, "暂停");
        waitStopped(m.id);
        waitCard(root, m.name, "已暂停");
        // The pause keeps a partial file: not empty and shorter than the 300_000 source bytes.
        assertTrue(part.exists() && part.length() > 0 && part.length() < src.length);
        // The stored progress must equal the .part length so that 继续 asks for the remaining bytes
        // from the right offset.
        assertEquals(part.length(), Prefs.dlProgress(ctx, m.id));

        Harness.tapIn(root, m.name, "继续");
        waitCard(root, m.name, "已下载");
        assertEquals(Downloader.ST_DONE, Prefs.dlState(ctx, m.id));
        // Byte-for-byte equality proves the resume appended at the right offset, with no gap or
        // repeated range.
        assertArrayEquals(src, Files.readAllBytes(target.toPath()));
        assertFalse(part.exists());

        Harness.tapIn(root, m.name, "删除");
        // 删除 asks for confirmation first; only the positive button removes the file.
        Harness.press(AlertDialog.BUTTON_POSITIVE);
        waitCard(root, m.name, "未下载");
        assertFalse(target.exists());
        assertEquals(Downloader.ST_NONE, Prefs.dlState(ctx, m.id));

        // a cancelled download leaves nothing behind
        Harness.tapIn(root, m.name, "下载");
        waitCard(root, m.name, "%");
        Harness.tapIn(root, m.name, "取消");
        waitStopped(m.id);
        waitCard(root, m.name, "未下载");
        assertFalse(part.exists() || target.exists());
        assertEquals(Downloader.ST_NONE, Prefs.dlState(ctx, m.id));
        // Cancel also clears the stored progress to 0, so the next 下载 starts from byte zero.
        assertEquals(0, Prefs.dlProgress(ctx, m.id));

        // resumed before the worker saw the pause: still one worker writing the .part in order
        Harness.tapIn(root, m.name, "下载");
        waitCard(root, m.name, "%");
        Harness.tapIn(root, m.name, "暂停");
        waitCard(root, m.name, "已暂停");
        Harness.tapIn(root, m.name, "继续");
        // Pauses and restarts straight after 继续, before the worker can react, to race two workers
        // on the same .part.
        Downloader.get().pause(ctx, m.id);
        Downloader.get().start(ctx, m, null);
        Thread.sleep(500);
        // After 500 ms the .part must still be a prefix of the source; two interleaved writers
        // would break that order.
        byte[] p = Files.readAllBytes(part.toPath());
        assertArrayEquals(Arrays.copyOf(src, p.length), p);
        waitCard(root, m.name, "已下载");
        waitStopped(m.id);
        assertArrayEquals(src, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void useVlmAndVideoModelAndOpenHomePage() throws Exception {
        ModelCatalog.Model v = ModelCatalog.byId("vlm_moondream2");
        // Ten bytes at the target path are enough for the hub to treat the model as installed.
        Files.write(Downloader.target(ctx, v).toPath(), new byte[10]);   // as if downloaded
        ModelHubActivity a = Robolectric.buildActivity(ModelHubActivity.class,
                new Intent(ctx, ModelHubActivity.class).putExtra("cat", "VLM")).setup().get();
        View root = a.getWindow().getDecorView();
        // a VLM that is not installed cannot be chosen
        assertNull(Harness.button(Harness.card(root, "Qwen2-VL-2B-Instruct"), "使用"));
        Harness.tapIn(root, v.name, "使用");
        assertEquals(v.name, Prefs.vlmModel(ctx));
        // Choosing a model marks its card as the current one.
        assertTrue(cardText(root, v.name).contains("当前"));

        Harness.tapIn(root, v.name, "主页");
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The home page link is the mirror base, here the server's base, plus the model's repo.
        assertEquals(stub.base() + "/" + v.repo, page.getDataString());

        // Switches the hub to the video category tab; the next card is found in the same window.
        Harness.click(root, "视频 VIDEO");
        Harness.tapIn(root, "CogVideoX-2B", "使用");
        assertEquals("CogVideoX-2B", Prefs.videoModel(ctx));

        // A fresh SettingsActivity reads the two choices back from Prefs.
        View s = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
        assertTrue(cardText(s, "视觉理解模型").contains(v.name));
        assertTrue(cardText(s, "视频生成模型").contains("CogVideoX-2B"));
    }

    @Test
    public void serviceStartResumesDownloadLeftRunning() throws Exception {
        final ModelCatalog.Model m = ModelCatalog.byId("vlm_qwenvl2b");
        // This model has two files; both are served so the resume must fetch the second after
        // finishing the first.
        byte[] main = put(m.repo, m.file, 300_000), proj = put(m.repo, m.file2, 100_000);
        File target = Downloader.target(ctx, m);
        // Leaves 120_000 of the 300_000 main bytes in .part with state RUN and matching progress,
        // as a download cut off by the process ending.
        Files.write(new File(target + ".part").toPath(), Arrays.copyOf(main, 120_000));
        Prefs.setDlState(ctx, m.id, Downloader.ST_RUN);
        Prefs.setDlProgress(ctx, m.id, 120_000);

        Harness.reset();   // the process ends; the system restarts the sticky service
        // meanwhile the hub offers to resume it, with what is kept
        View card = Harness.card(hub("VLM"), m.name);
        assertNotNull(Harness.button(card, "继续"));
        assertNotNull(Harness.button(card, "取消"));
        // The card shows the kept size, formatted by Downloader.fmtSize.
        assertTrue(Harness.allText(card).contains(Downloader.fmtSize(120_000)));
        // Flags 0 and start id 1, as a system restart of the service would send.
        DownloadService svc = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        // Advances the main looper clock 400 ms so work the service scheduled there has run before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(Downloader.get().isRunning(m.id));
        Harness.waitFor(new Callable<Boolean>() { public Boolean call() {
            // ST_DONE is awaited rather than isRunning, because the worker stops between the two
            // files.
            return Downloader.ST_DONE.equals(Prefs.dlState(ctx, m.id)); } });
        assertArrayEquals(main, Files.readAllBytes(target.toPath()));
        // The second file is saved beside the main one under its own file name.
        assertArrayEquals(proj, Files.readAllBytes(new File(target.getParentFile(), m.file2).toPath()));
    }

    private byte[] put(String repo, String file, int n) throws Exception {
        byte[] b = new byte[n];
        // Seeded with the size, so each call gives random bytes that are the same on every run for
        // a given size.
        new Random(n).nextBytes(b);
        File f = new File(new File(mirror, repo), file);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return b;
    }

    /**
     * Opens ModelHubActivity on the category passed in the "cat" extra and returns its window's
     * root view.
     */
    private View hub(String cat) {
        return Robolectric.buildActivity(ModelHubActivity.class,
                new Intent(ctx, ModelHubActivity.class).putExtra("cat", cat)).setup().get().getWindow().getDecorView();
    }

    /**
     * All visible text of the card that holds the first text containing name.
     */
    private static String cardText(View root, String name) {
        return Harness.allText(Harness.card(root, name));
    }

    private static void waitCard(final View root, final String name, final String s) throws Exception {
        Harness.waitFor(new Callable<Boolean>() { public Boolean call() { return cardText(root, name).contains(s); } });
    }

    private static void waitStopped(final String id) throws Exception {
        // Polls until no worker for this id is running; used after pause and cancel, which stop
        // the worker asynchronously.
        Harness.waitFor(new Callable<Boolean>() { public Boolean call() { return !Downloader.get().isRunning(id); } });
    }
}
