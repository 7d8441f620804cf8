/*
 * Tests the chat screen through the real ChatActivity against the in-process stand-in
 * server: cloud and local routes, reasoning, errors, the system message, conversations, memory,
 * stopping, the agent modes, the assistant's screen text, images, auto-read, search and the
 * first-run welcome.
 */
package com.brimerel.localcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Started in setUp. Some tests stop it and start a new one with other arguments, assigning it
     * back here so tearDown stops the latest one.
     */
    private StubServer stub;
    private Context ctx;
    private ChatActivity a;

    /**
     * Both the cloud and the local base point at the same test server, with "/v1" added for local.
     * Key "k" matches the key the server was started with, so a test that switches to "wrong" gets
     * a 401. A non-empty first-run value keeps the welcome dialog away, except in the test that
     * clears it.
     */
    @Before public void setUp() throws Exception {
        Harness.reset();
        ctx = RuntimeEnvironment.getApplication();
        stub = Harness.stub("k", null, 0, 0);
        Prefs.setApiBase(ctx, stub.base());
        Prefs.setApiKey(ctx, "k");
        Prefs.setLocalBase(ctx, stub.base() + "/v1");
        Prefs.setLocalKey(ctx, "k");
        Prefs.setFirstRun(ctx, "1");
    }

    @After public void tearDown() { stub.stop(); }

    /**
     * The decor view covers the whole window, including views the activity adds outside its
     * content layout.
     */
    private View root() { return a.getWindow().getDecorView(); }

    private ChatActivity open(Intent i) {
        // setup() runs the activity through create, start and resume. i may be null for a plain
        // launch.
        a = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        return a;
    }

    /** Types s, presses send and waits until the answer is finished; returns it. */
    private Store.Msg send(String s) throws Exception {
        EditText in = Harness.findEdit(root());
        in.setText(s);
        Harness.click(root(), "发送");
        // The "停止" button only exists while an answer is coming in, so its absence marks the end.
        // The message is then read back from Store instead of the screen.
        Harness.waitFor(new Callable<Boolean>() { public Boolean call() { return Harness.find(root(), "停止") == null; } });
        return last();
    }

    private Store.Msg last() {
        // Loads the saved conversations and picks the active one by the id in Prefs. This fails if
        // no message has been stored yet.
        Store.Conv c = Store.byId(Store.load(ctx), Prefs.activeConv(ctx));
        return c.msgs.get(c.msgs.size() - 1);
    }

    private String system() {
        // Reads the body of the server's most recent chat request. The system message is expected
        // as the first entry of "messages".
        List<?> ms = (List<?>) stub.lastChat().get("messages");
        return (String) ((Map<?, ?>) ms.get(0)).get("content");
    }

    @Test public void cloudAnswerStreamedOrWholeWithReasoningApart() throws Exception {
        open(null);
        // The server answers with the user's own text, which is why the content equals what was
        // sent.
        Store.Msg m = send("你好，流式");
        assertEquals("assistant", m.role);
        assertEquals("你好，流式", m.content);
        assertEquals("api", m.route);
        assertEquals("deepseek-chat", stub.lastChat().get("model"));
        // A finished answer offers the "记住" action.
        assertTrue(Harness.allText(root()).contains("记住"));

        Prefs.setStream(ctx, false);
        assertEquals("整段回答", send("整段回答").content);
        assertEquals(false, stub.lastChat().get("stream"));

        Prefs.setStream(ctx, true);
        // With thinking on, the request switches to the reasoner model, and the reasoning (which
        // contains "条消息") is stored in think, apart from content.
        Prefs.setThinking(ctx, true);
        m = send("想一想");
        assertEquals("deepseek-reasoner", stub.lastChat().get("model"));
        assertEquals("想一想", m.content);
        assertTrue(m.think.contains("条消息"));
        // The reasoning has a view of its own, apart from the answer.
        assertEquals(m.think, Harness.find(root(), "条消息").getText().toString());
    }

    @Test public void refusesEmptyInputAndShowsApiErrors() throws Exception {
        open(null);
        // Input of only spaces is refused with a toast, and no conversation is created.
        Harness.findEdit(root()).setText("   ");
        Harness.click(root(), "发送");
        assertEquals("先输入内容", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Store.load(ctx).size());

        Prefs.setApiKey(ctx, "wrong");
        Store.Msg m = send("hi");
        assertTrue(m.error);
        assertTrue(m.content, m.content.startsWith("401 鉴权失败"));
        // Error turns stay out of the next request.
        Prefs.setApiKey(ctx, "k");
        send("again");
        assertFalse(stub.lastChat().toString().contains("401"));
    }

    @Test public void localRouteFindsServerOrShowsHelp() throws Exception {
        open(null);
        // The route button switches to local, and the empty conversation's note names it.
        Harness.click(root(), "云端 API");
        assertEquals("local", Prefs.routeMode(ctx));
        assertNotNull(Harness.find(root(), "新对话：本地"));
        Store.Msg m = send("本地你好");
        assertEquals("本地你好", m.content);
        assertEquals("local", m.route);
        // The local model name is taken from the server during this exchange and saved to Prefs.
        assertEquals("deepseek-chat", Prefs.localModel(ctx));
        assertEquals("deepseek-chat", stub.lastChat().get("model"));

        // After the server stops and LocalSvc.invalidate() runs, the answer is an error whose
        // content is exactly LocalSvc.help(ctx). A new server is started so tearDown has one to
        // stop.
        stub.stop();
        LocalSvc.invalidate();
        m = send("没服务");
        assertTrue(m.error);
        assertEquals(LocalSvc.help(ctx), m.content);
        stub = Harness.stub("k", null, 0, 0);
    }

    @Test public void systemMessageInPromptPageOrder() throws Exception {
        Prefs.setPersona(ctx, "人格P");
        Prefs.setUserName(ctx, "小王");
        Prefs.setExtra(ctx, "追加E");
        Memory.add(ctx, "记忆M");
        Prefs.setMode(ctx, "agent_code");
        open(null);
        // The search switch on the chat screen.
        ((android.widget.Switch) find(root(), android.widget.Switch.class)).setChecked(true);
        assertTrue(Prefs.search(ctx));
        send("问题");
        String s = system();
        // Each expected piece must be present (index 0 or more) and start after the one before it.
        // The order is persona, user name, extra text, memory, code prompt and search prompt.
        int[] at = {s.indexOf("人格P"), s.indexOf("小王"), s.indexOf("追加E"), s.indexOf("记忆M"),
                s.indexOf(PromptActivity.codePrompt()), s.indexOf(PromptActivity.SEARCH_PROMPT)};
        for (int i = 0; i < at.length; i++) assertTrue(s, at[i] >= 0 && (i == 0 || at[i] > at[i - 1]));

        // With the full agent mode, search off and an empty user name, only the agent prompt
        // remains of these parts.
        Prefs.setMode(ctx, "agent_full");
        Prefs.setSearch(ctx, false);
        Prefs.setUserName(ctx, "");
        send("再问");
        s = system();
        assertTrue(s.contains(PromptActivity.agentPrompt(ctx)));
        assertFalse(s.contains("小王") || s.contains(PromptActivity.SEARCH_PROMPT) || s.contains(PromptActivity.codePrompt()));
    }

    /**
     * Pre-order depth-first search that returns the first view of type k, or null when there is
     * none.
     */
    private static View find(View v, Class<?> k) {
        if (k.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View f = find(((android.view.ViewGroup) v).getChildAt(i), k);
            if (f != null) return f;
        }
        return null;
    }

    @Test public void conversationsSwitchDeleteAndSurviveRestart() throws Exception {
        open(null);
        send("第一段");
        final String first = Prefs.activeConv(ctx);
        Thread.sleep(5);
        Harness.click(root(), "新建");
        // The new conversation starts empty, so the first one's text is gone from the screen.
        assertFalse(Harness.allText(root()).contains("第一段"));
        send("第二段");
        String second = Prefs.activeConv(ctx);
        assertFalse(first.equals(second));

        // Reopening the activity shows the conversation that was active last, since the active id
        // is kept in Prefs.
        open(null);
        assertTrue(Harness.allText(root()).contains("第二段"));
        Harness.click(root(), "会话");
        // Index 1 selects the first conversation, so the list puts the newer one at index 0.
        Harness.pick(1);
        assertEquals(first, Prefs.activeConv(ctx));
        assertTrue(Harness.allText(root()).contains("第一段"));

        Harness.click(root(), "会话");
        ListView l = ((AlertDialog) Harness.dialog()).getListView();
        // Long-pressing index 1 and confirming deletes the first conversation. Because it was the
        // active one, the active id becomes empty.
        l.getOnItemLongClickListener().onItemLongClick(l, null, 1, 1);
        Harness.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Store.load(ctx).size());
        assertEquals(second, Store.load(ctx).get(0).id);
        assertEquals("", Prefs.activeConv(ctx));
    }

    @Test public void rememberedAnswerGoesIntoLaterSystemMessages() throws Exception {
        open(null);
        send("我喜欢喝茶");
        // "记住" stores the answer's text as a memory, and that text equals the sent text. Later
        // system messages list it as a "- " line.
        Harness.click(root(), "记住");
        assertEquals("我喜欢喝茶", Memory.all(ctx).get(0).text);
        send("推荐饮料");
        assertTrue(system().contains("- 我喜欢喝茶"));
    }

    @Test public void stopKeepsWhatHasCome() throws Exception {
        stub.stop();
        // The server is restarted with other arguments and the API base is pointed at its new
        // address. The answer must arrive in parts so it can be caught part way through.
        stub = Harness.stub("k", null, 0, 150);
        Prefs.setApiBase(ctx, stub.base());
        open(null);
        final String full = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        Harness.findEdit(root()).setText(full);
        Harness.click(root(), "发送");
        // Wait until part of the answer has streamed in.
        Harness.waitFor(new Callable<Boolean>() { public Boolean call() { return partial(root(), full); } });
        Harness.click(root(), "停止");
        // After stop the send button is back. The partial content is captured and compared again
        // 600 ms later to show nothing was appended after stopping.
        assertNotNull(Harness.find(root(), "发送"));
        String kept = last().content;
        Thread.sleep(600);
        Harness.waitFor(new Callable<Boolean>() { public Boolean call() { return true; } });
        assertEquals(kept, last().content);
        // The kept text is shorter than the 40-character full answer but not empty.
        assertTrue(kept.length() > 0 && kept.length() < 40);
    }

    /**
     * True for any TextView, at any depth, whose text is a non-empty proper prefix of full.
     */
    private static boolean partial(View v, String full) {
        if (v instanceof android.widget.TextView) {
            String t = ((android.widget.TextView) v).getText().toString();
            if (t.length() > 0 && t.length() < full.length() && full.startsWith(t)) return true;
        }
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
            if (partial(((android.view.ViewGroup) v).getChildAt(i), full)) return true;
        return false;
    }

    @Test public void agentCodeRunsTheBlockAndPastesTheResult() throws Exception {
        stub.stop();
        stub = Harness.stub(null, null, 0, 0);
        Prefs.setApiBase(ctx, stub.base());
        Prefs.setLocalBase(ctx, stub.base() + "/v1");
        Prefs.setMode(ctx, "agent_code");
        open(null);
        // The answer repeats this sh block, which agent_code mode runs. $((40+2)) expands to 42,
        // so the appended result message contains "out-42" and the exit code "[exit 0]".
        send("```sh\necho out-$((40+2))\n```");
        Harness.waitFor(new Callable<Boolean>() { public Boolean call() { return last().content.startsWith("执行结果"); } });
        assertTrue(last().content.contains("out-42"));
        assertTrue(last().content.contains("[exit 0]"));
        // The run result is part of the history sent with the next request.
        send("看结果");
        assertTrue(stub.lastChat().toString().contains("out-42"));
    }

    @Test public void agentFullRunsActionsOrSaysServiceIsOff() throws Exception {
        Prefs.setMode(ctx, "agent_full");
        open(null);
        String acts = "```json\n{\"actions\":[{\"action\":\"back\"}]}\n```";
        // The answer contains a json block of actions. With no connected Agent, the appended
        // result reports that the accessibility service is off.
        send(acts);
        assertTrue(last().content, last().content.startsWith("动作结果：\n无障碍服务没开"));

        Agent ag = Robolectric.setupService(Agent.class);
        ag.onServiceConnected();
        send(acts);
        // Once Agent is connected, the same block performs exactly one global back action.
        assertEquals("动作结果：\n返回", last().content);
        assertEquals(List.of(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(ag).getGlobalActionsPerformed());
    }

    @Test public void assistantScreenTextGoesIntoTheNextMessageOnly() throws Exception {
        open(new Intent(ctx, ChatActivity.class).putExtra("screen", "屏幕上的字"));
        // The note counts the characters of the screen extra: "屏幕上的字" has 5.
        assertTrue(Harness.allText(root()).contains("已读取当前屏幕（5 字）"));
        send("这屏说了啥");
        // The screen text follows ASSIST_PROMPT in the next system message only. The request after
        // that has neither.
        assertTrue(system().contains(PromptActivity.ASSIST_PROMPT + "屏幕上的字"));
        send("下一句");
        assertFalse(system().contains(PromptActivity.ASSIST_PROMPT));
    }

    /** Picks the file f through the screen's image button. */
    private void pickImage(File f) {
        // The "图片" button starts a chooser. Its result is fed back as RESULT_OK with a file Uri,
        // as if the user had picked f.
        Harness.click(root(), "图片");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test public void imageGoesToTheVlmOrThroughOcrIntoTheInput() throws Exception {
        stub.stop();
        stub = Harness.stub(null, null, 0, 0);
        Prefs.setLocalBase(ctx, stub.base() + "/v1");
        File img = File.createTempFile("img", ".png");
        // A 420×90 white PNG with "HELLO 2026" in 48 pt bold black, large enough for text
        // recognition.
        java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(420, 90, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = bi.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 420, 90);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 48));
        g.drawString("HELLO 2026", 14, 64);
        javax.imageio.ImageIO.write(bi, "png", img);

        open(null);
        pickImage(img);
        // With no VLM model set, the picked image goes through OCR, and the recognized text lands
        // in the input box.
        Harness.waitFor(new Callable<Boolean>() { public Boolean call() {
            return Harness.findEdit(root()).getText().toString().contains("2026"); } });

        // Once a VLM model is set, the image is attached instead. The request uses that model, and
        // the answer reports the image as image/jpeg with the file's byte size.
        Prefs.setVlmModel(ctx, "Qwen2-VL-2B-Instruct");
        pickImage(img);
        assertNotNull(Harness.find(root(), "已附图片"));
        Store.Msg m = send("这是什么");
        assertEquals("Qwen2-VL-2B-Instruct", stub.lastChat().get("model"));
        assertTrue(m.content, m.content.contains("图片：image/jpeg，" + Files.size(img.toPath()) + " 字节"));
    }

    @Test public void finishedAnswerIsReadAloudWithTheCurrentVoice() throws Exception {
        Prefs.setAutoRead(ctx, true);
        Prefs.setTtsVoice(ctx, "sys_en_m");
        open(null);
        send("**读** 出来");
        TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The "**" markup is removed before speaking, and the "sys_en_m" voice sets the language
        // to Locale.US.
        assertEquals("读 出来", shadowOf(t).getLastSpokenText());
        assertEquals(java.util.Locale.US, shadowOf(t).getCurrentLanguage());
    }

    @Test public void welcomeShowsOnceOnFirstLaunch() throws Exception {
        // An empty first-run value shows the welcome dialog. The value is filled in right away,
        // before the dialog is answered, and the positive button opens SettingsActivity.
        Prefs.setFirstRun(ctx, "");
        open(null);
        assertTrue(Harness.dialogText().contains("欢迎使用 LocalCore"));
        assertFalse(Prefs.firstRun(ctx).isEmpty());
        Harness.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Clearing the recorded dialogs makes sure that a null dialog on the second launch means
        // none was shown.
        org.robolectric.shadows.ShadowDialog.reset();
        open(null);
        assertNull(Harness.dialog());
    }
}
