/*
 * Tests the settings screen (SettingsActivity) row by row as a user taps it, against the stand-in
 * server where a row talks to one, with its refusals and failure dialogs.
 */
package com.brimerel.localcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * Drives SettingsActivity the way a user does: each test opens it, finds a row by its exact title,
 * clicks that row and idles the main looper, then checks what the tap changed: Prefs, the latest
 * toast or dialog, the next started activity or service, or the clipboard. Rows that call a server
 * are run against a StubServer the test starts, or against a loopback port where nothing listens,
 * and the dialog text is polled until the background answer arrives. setUp clears static state
 * first. tearDown stops the server if one was started and removes what the app leaves on the
 * host's /sdcard.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Gives storagePlaceAndModelDirectory real folders and files, deleted after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SettingsActivity a;
    /**
     * Stays null in tests that do not start a server, hence the null check in tearDown.
     */
    private StubServer stub;

    @Before public void setUp() throws Exception { Harness.reset(); }

    @After public void tearDown() {
        if (stub != null) stub.stop();
        // Runs after every test, since the crash log and the shared model folder end up on the
        // host's real /sdcard.
        Harness.dropHostSdcard();
    }

    @Test public void modeRowPermissionPagesAndFloatingBall() {
        open();
        tap("当前模式");
        // Item 1 of the mode list is Agent·代码, stored as "agent_code".
        Harness.pick(1);
        assertEquals("agent_code", Prefs.mode(a));
        assertTrue(rowText("当前模式").contains("Agent·代码"));
        tap("无障碍服务");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next().getAction());
        tap("悬浮窗权限");
        Intent i = next();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        // The overlay permission page is opened for this package only.
        assertEquals("package:com.brimerel.localcore", i.getDataString());
        tap("助理浮窗");
        assertEquals("先给悬浮窗权限", ShadowToast.getTextOfLatestToast());
        // Without overlay permission only a toast appears and no service is started.
        assertNull(shadowOf(a).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        // With permission granted the same row starts AssistantService; with running set it stops
        // the service instead, so the row toggles on that flag.
        tap("助理浮窗");
        assertEquals(AssistantService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        AssistantService.running = true; // what the started service sets (AppServicesTest runs it)
        tap("助理浮窗");
        assertEquals(AssistantService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertEquals("已关闭悬浮球", ShadowToast.getTextOfLatestToast());
    }

    @Test public void apiRowsAndConnectionTest() throws Exception {
        // The server is started with an API key, and the same key is typed into the API Key row
        // below.
        stub = Harness.stub("abcd12345wxyz", null, 0, 0);
        open();
        tap("API 地址");
        Harness.typeInDialog(stub.base());
        assertEquals(stub.base(), Prefs.apiBase(a));
        tap("API Key");
        Harness.typeInDialog("abcd12345wxyz");
        assertEquals("abcd12345wxyz", Prefs.apiKey(a));
        // The row masks the key: its first and last four characters stay, with six dots between.
        assertTrue(rowText("API Key").contains("abcd••••••wxyz"));
        tap("API 模型");
        Harness.pick(1);
        assertEquals("deepseek-reasoner", Prefs.apiModel(a));
        tap("API 模型");
        // Item 2 is the custom entry, which opens a text dialog instead of choosing a name.
        Harness.pick(2);
        Harness.typeInDialog("qwen2.5:1.5b");
        assertEquals("qwen2.5:1.5b", Prefs.apiModel(a));
        assertTrue(rowText("API 模型").contains("qwen2.5:1.5b"));
        tap("测试连接");
        // The server lists three model names, so a working connection reports 3 models.
        waitDialog("OK · 3 个模型");
        tap("API 地址");
        Harness.typeInDialog(deadBase());
        tap("测试连接");
        // With the API address on a closed port the test fails, and the dialog starts with 失败.
        waitDialog("失败 · ");
    }

    @Test public void backendLocalAddressDetectionAndStartCommand() throws Exception {
        stub = Harness.stub(null, null, 0, 0);
        open();
        tap("计算后端");
        // Item 1 of the backend list is stored as "npu" and shown as NPU.
        Harness.pick(1);
        assertEquals("npu", Prefs.backend(a));
        assertTrue(rowText("计算后端").contains("NPU"));
        tap("本地推理地址");
        Harness.typeInDialog(stub.base() + "/v1");
        assertEquals(stub.base() + "/v1", Prefs.localBase(a));
        tap("本地服务状态");
        // Detection first tries the stored local address, which here answers, and reports that
        // address.
        waitDialog("通了：" + stub.base() + "/v1");
        assertTrue(rowText("本地服务状态").contains("已连通 · "));
        tap("本地服务启动命令");
        assertEquals(LocalSvc.startCmd(a), clip());
        // With the npu backend chosen above, the copied start command carries -ngl 0.
        assertTrue(clip().contains("-ngl 0"));
        tap("本地推理怎么起");
        assertTrue(Harness.dialogText().contains(LocalSvc.startCmd(a)));
    }

    @Test public void detectionWithNothingListeningCopiesTheStartCommand() throws Exception {
        open();
        // Stored after opening, so the detection reads the dead address rather than any default.
        Prefs.setLocalBase(a, deadBase() + "/v1");
        tap("本地服务状态");
        waitDialog("所有常见端口都没应答");
        assertTrue(rowText("本地服务状态").contains("没探测到"));
        // The positive button of the failure dialog copies the local start command.
        Harness.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LocalSvc.startCmd(a), clip());
    }

    @Test public void storagePlaceAndModelDirectory() throws Exception {
        open();
        String def = Prefs.modelDir(a);
        tap("模型存放位置");
        // Item 1 is the shared folder; choosing it also opens a dialog about all-files access and
        // asks for that with a toast.
        Harness.pick(1);
        assertEquals(LocalSvc.sharedDir(), Prefs.modelDir(a));
        assertTrue(Harness.dialogText().contains("所有文件访问权限"));
        assertEquals("先授权，再下载模型", ShadowToast.getTextOfLatestToast());
        tap("模型存放位置");
        Harness.pick(0);
        assertEquals(def, Prefs.modelDir(a));
        File dir = tmp.newFolder("models");
        tap("模型目录");
        // Item 4 of the directory list opens a text dialog for a typed path.
        Harness.pick(4);
        Harness.typeInDialog(dir.getPath() + "/");
        // The trailing slash is dropped before the path is stored and shown.
        assertEquals(dir.getPath(), Prefs.modelDir(a));
        assertTrue(rowText("模型目录").contains(dir.getPath()));
        tap("模型目录");
        Harness.pick(4);
        // A folder under a plain file cannot be created, so the path is refused with a toast and
        // the stored directory stays as before.
        Harness.typeInDialog(tmp.newFile("plain").getPath() + "/sub");
        assertEquals("这个目录写不进去", ShadowToast.getTextOfLatestToast());
        assertEquals(dir.getPath(), Prefs.modelDir(a));
        tap("模型目录");
        Harness.pick(0);
        assertEquals(def, Prefs.modelDir(a));
        // Item 0 goes back to the default app folder.
        assertEquals("已切回应用私有目录", ShadowToast.getTextOfLatestToast());
    }

    @Test public void mirrorPresetsAndCustom() {
        open();
        tap("模型下载源");
        Harness.pick(2);
        assertEquals(Mirrors.ALL[2].base, Prefs.mirror(a));
        assertTrue(rowText("模型下载源").contains(Mirrors.ALL[2].name));
        tap("模型下载源");
        // The item just past the presets, index Mirrors.ALL.length, is the custom entry.
        Harness.pick(Mirrors.ALL.length);
        Harness.typeInDialog("");
        // An empty custom address is ignored and the previous preset stays stored.
        assertEquals(Mirrors.ALL[2].base, Prefs.mirror(a));
        tap("模型下载源");
        Harness.pick(Mirrors.ALL.length);
        Harness.typeInDialog("http://127.0.0.1:8765");
        assertEquals("http://127.0.0.1:8765", Prefs.mirror(a));
        // An address matching no preset is labelled as custom.
        assertTrue(rowText("模型下载源").contains("（自定义）"));
    }

    @Test public void usedSpaceClearingCategoryCountsAndHubRows() throws Exception {
        int total = ModelCatalog.byCat("LLM").size();
        // One LLM file of 2048 bytes, shown as 2.0 KB (2048 / 1024).
        File f = fakeDownload(ModelCatalog.byCat("LLM").get(0), 2048);
        open();
        assertTrue(rowText("对话大模型").contains("已下 1/" + total));
        assertTrue(rowText("已占用空间").contains("2.0 KB"));
        tap("已占用空间");
        assertTrue(Harness.dialogText().contains("2.0 KB"));
        // Confirming the clear deletes the file, and both the space row and the LLM count drop
        // back.
        Harness.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(f.exists());
        assertTrue(rowText("已占用空间").contains("0 B"));
        assertTrue(rowText("对话大模型").contains("已下 0/" + total));
        // Category rows open ModelHubActivity with the category in the "cat" extra.
        tap("OCR 取字模型");
        Intent i = next();
        assertEquals(ModelHubActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("OCR", i.getStringExtra("cat"));
        // Opening settings with a "cat" extra forwards straight to the hub for that category; next
        // reads the newly opened activity.
        open(new Intent(a, SettingsActivity.class).putExtra("cat", "VIDEO"));
        assertEquals("VIDEO", next().getStringExtra("cat"));
    }

    @Test public void generateVideo() throws Exception {
        stub = Harness.stub(null, null, 0, 0);
        open();
        tap("生成一段视频");
        // With no video model chosen the row only shows a toast and opens no prompt dialog.
        assertEquals("先去模型中心选一个视频模型", ShadowToast.getTextOfLatestToast());
        assertNull(Harness.dialog());
        Prefs.setVideoModel(a, "vid_svd_xt");
        Prefs.setLocalBase(a, stub.base() + "/v1");
        tap("生成一段视频");
        Harness.typeInDialog("");
        assertEquals("先去模型中心选一个视频模型", ShadowToast.getTextOfLatestToast());
        tap("生成一段视频");
        Harness.typeInDialog("海边日落");
        waitDialog("已生成：");
        // The path is the line right after 已生成： in the dialog text.
        String path = Harness.dialogText().split("已生成：\n")[1].split("\n")[0];
        String made = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
        // The file is written by the server and records the model and the prompt it received.
        assertTrue(made.contains("model: vid_svd_xt") && made.contains("prompt: 海边日落"));
        // the screen is left before the video is ready: the result comes as a toast, no dialog
        ServerSocket slow = new ServerSocket(0);   // takes the request, answers nothing
        // The local base now points at a socket that accepts the request and never answers.
        Prefs.setLocalBase(a, "http://127.0.0.1:" + slow.getLocalPort() + "/v1");
        tap("生成一段视频");
        Harness.typeInDialog("慢推镜头");
        a.finish();
        // Closing the socket after the activity has finished makes the request fail, and that
        // failure must still surface, as a toast starting with ERR.
        slow.close();
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() { return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("ERR"); }
        });
    }

    @Test public void voicePickPreviewAndForge() throws Exception {
        // One custom voice, named Amy, is stored so the voice list gains a matching 自造 entry.
        Prefs.setVoicesJson(RuntimeEnvironment.getApplication(), "[{\"id\":\"v1\",\"name\":\"Amy\"}]");
        open();
        tap("当前朗读音色");
        Harness.pick(1);
        // Item 1 is the system Chinese male voice, stored as "sys_zh_m".
        assertEquals("sys_zh_m", Prefs.ttsVoice(a));
        assertTrue(rowText("当前朗读音色").contains("系统·中文男声"));
        final ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Picking a voice plays the sample; it is spoken only once the engine reports a successful
        // init.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The sample passes through Tts.strip before it is spoken.
        assertEquals(Tts.strip(Tts.SAMPLE), tts.getLastSpokenText());
        tap("当前朗读音色");
        // Chosen by label, because the custom entries come after the built-in voices in the list.
        pickLabel("自造 · Amy");
        assertEquals("custom:Amy", Prefs.ttsVoice(a));
        assertTrue(rowText("当前朗读音色").contains("自造声线 · Amy"));
        // Cleared so the next check shows that 试听 speaks the sample again.
        tts.clearLastSpokenText();
        tap("试听当前音色");
        assertEquals("正在试听", ShadowToast.getTextOfLatestToast());
        assertEquals(Tts.strip(Tts.SAMPLE), tts.getLastSpokenText());
        tap("自造朗读声线");
        assertEquals(TtsForgeActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test public void switchesTemperatureAndMaxTokens() {
        open();
        // Each click flips a switch: stream goes off, thinking and auto-read go on, as the
        // assertions below expect.
        sw("流式输出").performClick();
        sw("深度思考").performClick();
        sw("自动朗读回复").performClick();
        assertFalse(Prefs.stream(a));
        assertTrue(Prefs.thinking(a) && Prefs.autoRead(a));
        tap("温度");
        Harness.typeInDialog("0.5");
        assertEquals(0.5f, Prefs.temperature(a), 0.001f);
        assertTrue(rowText("温度").contains("0.50"));
        tap("温度");
        // A comma decimal does not parse; a toast shows and the stored temperature stays 0.5.
        Harness.typeInDialog("1,5");
        assertEquals("数字不对", ShadowToast.getTextOfLatestToast());
        assertEquals(0.5f, Prefs.temperature(a), 0.001f);
        tap("最大输出长度");
        Harness.typeInDialog("4096");
        assertTrue(rowText("最大输出长度").contains("4096 tokens"));
        tap("最大输出长度");
        // A fractional token count is refused the same way, keeping 4096.
        Harness.typeInDialog("2048.5");
        assertEquals("数字不对", ShadowToast.getTextOfLatestToast());
        assertEquals(4096, Prefs.maxTokens(a));
        // A fresh screen reads the switch states back from Prefs.
        open();
        assertFalse(sw("流式输出").isChecked());
        assertTrue(sw("深度思考").isChecked());
    }

    @Test public void aboutCrashLogAndPromptPage() throws Exception {
        Thread.UncaughtExceptionHandler real = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // A no-op default handler stands in while App.onCreate runs, and the real one is
            // restored in finally, so the handler the app installs is used only inside this block.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {}
            });
            ((App) RuntimeEnvironment.getApplication()).onCreate();
            // A short trace, as the dialog shows only the log's last 2000 characters.
            Exception e = new IllegalStateException("设置页崩了");
            e.setStackTrace(new StackTraceElement[]{new StackTraceElement("ChatActivity", "send", "ChatActivity.java", 42)});
            // Calls the handler in place after onCreate, which writes the crash log the row below
            // shows.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(real);
        }
        open();
        assertTrue(rowText("LocalCore").contains("v1.0"));
        tap("崩溃日志");
        assertTrue(Harness.dialogText().contains("IllegalStateException: 设置页崩了"));
        // The positive button of the crash log dialog copies the log to the clipboard.
        Harness.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(clip().contains("IllegalStateException: 设置页崩了"));
        tap("模型调教 / 系统提示词");
        assertEquals(PromptActivity.class.getName(), next().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers
    private void open() { open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)); }

    /**
     * Builds and starts a new SettingsActivity into a; later lookups use the newest screen.
     */
    private void open(Intent i) { a = Robolectric.buildActivity(SettingsActivity.class, i).setup().get(); }

    /** The row whose title is exactly t ("助理浮窗" is also in the overlay row's subtitle). */
    private View row(String t) { return (View) exact(a.getWindow().getDecorView(), t).getParent().getParent(); }

    /**
     * Depth-first search for the first TextView whose text equals s exactly, unlike Harness.find,
     * which matches on contains.
     */
    private static TextView exact(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = exact(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * All visible text in the row, its title and current value included.
     */
    private String rowText(String t) { return Harness.allText(row(t)); }

    /**
     * Idling the main looper lets the dialogs, toasts and intents posted by the click land before
     * the test checks them.
     */
    private void tap(String t) {
        row(t).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A switch row ends with its Switch, so the last child is taken.
     */
    private Switch sw(String t) {
        ViewGroup r = (ViewGroup) row(t);
        return (Switch) r.getChildAt(r.getChildCount() - 1);
    }

    /**
     * Picks the first list item whose text equals s; fails if none does.
     */
    private void pickLabel(String s) {
        ListAdapter l = ((AlertDialog) Harness.dialog()).getListView().getAdapter();
        for (int i = 0; i < l.getCount(); i++) if (l.getItem(i).toString().equals(s)) { Harness.pick(i); return; }
        throw new AssertionError("no item " + s);
    }

    /**
     * Each call takes the next started activity off the queue, so two checks need two starts.
     */
    private Intent next() { return shadowOf(a).getNextStartedActivity(); }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip as text.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Polls the latest dialog's visible text, for rows whose answer comes from a background
     * request.
     */
    private static void waitDialog(final String s) throws Exception {
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() { return Harness.dialogText().contains(s); }
        });
    }

    /** A base URL on a loopback port where nothing listens. */
    private static String deadBase() throws Exception {
        // Binds a free port and closes it at once, so the URL points at a port where nothing
        // listens.
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return "http://127.0.0.1:" + p;
    }

    private static File fakeDownload(ModelCatalog.Model m, int bytes) throws Exception {
        // Writes zero bytes at the model's download target, which the screen then counts as a
        // finished download.
        File f = Downloader.target(RuntimeEnvironment.getApplication(), m);
        FileOutputStream o = new FileOutputStream(f);
        o.write(new byte[bytes]);
        o.close();
        return f;
    }
}
