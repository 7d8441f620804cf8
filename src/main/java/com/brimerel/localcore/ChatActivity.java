/*
 * The launcher screen: one conversation at a time, built in code with Ui. A send stores the user
 * turn in the active Store.Conv, builds the system message (persona, the user's name, extra
 * requirements, Memory, the mode prompt, the search prompt) and streams the answer from the cloud
 * API or the local server that LocalSvc finds, on a plain Thread whose callbacks come back through
 * runOnUiThread. A running answer can be stopped with Api.Cancel. Finished answers can be
 * remembered, read aloud, and in the agent modes have their code block run through Api.exec or
 * their json actions run through Agent. Images go to a VLM with the next message, or through OCR
 * into the input box. The conversation list switches, creates and deletes conversations, and the
 * active one comes back on the next launch.
 */
package com.brimerel.localcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 对话页（启动页）：云端 API / 本地推理，流式回答，会话管理。 */
public class ChatActivity extends Activity {

    private static final Pattern CODE = Pattern.compile("```(sh|bash|shell|python|py)\\s*\\n([\\s\\S]*?)```");
    private static final Pattern JSON = Pattern.compile("```json\\s*\\n([\\s\\S]*?)```");

    private List<Store.Conv> convs;
    private Store.Conv cur;
    private LinearLayout msgBox;
    private ScrollView scroll;
    private EditText input;
    private TextView sendBtn, routeBtn, imgBtn;
    /** 正在生成的回答的取消标记；空闲时为 null。 */
    private Api.Cancel cancel;
    private Store.Msg live;
    private LinearLayout liveBox;
    private TextView liveThink, liveText;
    /** 浮球带来的屏幕文字，下一条消息用完即清。 */
    private String screen;
    private String imgB64, imgMime;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(0xFFFFFBFE);
        w.setNavigationBarColor(0xFFFFFBFE);
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        Tts.get().init(this, null);
        convs = Store.load(this);
        cur = Store.byId(convs, Prefs.activeConv(this));
        build();
        render();
        String s = getIntent() == null ? null : getIntent().getStringExtra("screen");
        if (s != null && s.length() > 0) {
            screen = s;
            note("已读取当前屏幕（" + s.length() + " 字），下一条消息会带上它。");
        }
        if (Prefs.firstRun(this).length() == 0) welcome();
    }

    @Override public void finish() { super.finish(); overridePendingTransition(R.anim.m3_in, R.anim.m3_out); }

    private void build() {
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFFFFBFE);

        View menu = Ui.iconButton(this, R.drawable.ic_menu, 0xFF1C1B1F);
        menu.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showConvs(); } });
        LinearLayout right = Ui.row(this);
        View add = Ui.iconButton(this, R.drawable.ic_add, 0xFF1C1B1F);
        add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { newConv(); render(); } });
        right.addView(add);
        routeBtn = Ui.tonalButton(this, routeLabel());
        routeBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        routeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Prefs.setRouteMode(ChatActivity.this, "local".equals(Prefs.routeMode(ChatActivity.this)) ? "api" : "local");
            routeBtn.setText(routeLabel());
            render();
        } });
        right.addView(routeBtn);
        View set = Ui.iconButton(this, R.drawable.ic_settings, 0xFF1C1B1F);
        set.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(ChatActivity.this, SettingsActivity.class)); } });
        right.addView(set);
        root.addView(Ui.topBar(this, "LocalCore", menu, right));
        root.addView(Ui.divider(this));

        scroll = new ScrollView(this);
        msgBox = Ui.col(this);
        msgBox.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        scroll.addView(msgBox);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout tools = Ui.row(this);
        tools.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 12), 0);
        tools.addView(Ui.bodyMedium(this, "联网搜索", 0xFF49454F));
        tools.addView(Ui.m3Switch(this, Prefs.search(this), new android.widget.CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(android.widget.CompoundButton c, boolean on) { Prefs.setSearch(ChatActivity.this, on); } }));
        tools.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        imgBtn = Ui.textButton(this, "图片");
        imgBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        imgBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "选图片"), 31);
        } });
        tools.addView(imgBtn);
        root.addView(tools);

        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 10));
        input = new EditText(this);
        input.setHint("问点什么…");
        input.setTextSize(15);
        input.setMaxLines(5);
        input.setBackground(Ui.fieldBox(this));
        input.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(Ui.hspace(this, 8));
        sendBtn = Ui.iconButton(this, R.drawable.ic_send, 0xFF6750A4);
        sendBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { send(); } });
        bar.addView(sendBtn);
        root.addView(bar);
        setContentView(root);
        overridePendingTransition(R.anim.m3_in, R.anim.m3_out);
    }

    private String routeLabel() { return "local".equals(Prefs.routeMode(this)) ? "本地" : "云端 API"; }

    // ------------------------------------------------------------ messages
    private void render() {
        msgBox.removeAllViews();
        if (cur == null || cur.msgs.isEmpty()) note("新对话：" + routeLabel() + " · 直接输入开始");
        if (cur != null) for (Store.Msg m : cur.msgs) if (m != live) msgBox.addView(bubble(m, true));
        if (cur != null && live != null && cur.msgs.contains(live)) msgBox.addView(liveBox);
        toBottom();
    }

    /** 一条消息：用户靠右，回答靠左（推理过程小字灰色在上），出错标红。 */
    private LinearLayout bubble(final Store.Msg m, boolean done) {
        boolean user = "user".equals(m.role);
        LinearLayout box = Ui.col(this);
        box.setBackground(Ui.fill(m.error ? 0xFFF9DEDC : user ? 0xFFEADDFF : 0xFFF3EDF7, this, 16));
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        TextView think = Ui.tv(this, m.think == null ? "" : m.think, 12, 0xFF79747E);
        think.setVisibility(m.think == null || m.think.length() == 0 ? View.GONE : View.VISIBLE);
        box.addView(think);
        TextView text = Ui.tv(this, m.content, 15, m.error ? 0xFF410E0B : 0xFF1C1B1F);
        text.setTextIsSelectable(true);
        box.addView(text);
        if (done && "assistant".equals(m.role) && !m.error) box.addView(remember(m));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = user ? Gravity.END : Gravity.START;
        lp.setMargins(user ? Ui.dp(this, 40) : 0, Ui.dp(this, 6), user ? 0 : Ui.dp(this, 40), 0);
        box.setLayoutParams(lp);
        if (!done) { liveBox = box; liveThink = think; liveText = text; }
        return box;
    }

    private TextView remember(final Store.Msg m) {
        TextView r = Ui.textButton(this, "记住");
        r.setPadding(0, Ui.dp(this, 6), Ui.dp(this, 8), 0);
        r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Memory.add(ChatActivity.this, m.content);
            toast("已记住，之后的对话会带上");
        } });
        return r;
    }

    private void note(String s) {
        TextView t = Ui.tv(this, s, 12, 0xFF49454F);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 4));
        msgBox.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        toBottom();
    }

    private void toBottom() {
        scroll.post(new Runnable() { public void run() { scroll.fullScroll(View.FOCUS_DOWN); } });
    }

    /** 加一条消息进当前会话并保存。 */
    private void addMsg(Store.Msg m) {
        if (cur == null) newConv();
        m.route = Prefs.routeMode(this);
        cur.msgs.add(m);
        cur.updated = System.currentTimeMillis();
        cur.title = cur.preview();
        Store.save(this, convs);
        msgBox.addView(bubble(m, true));
        toBottom();
    }

    private void newConv() {
        Store.Conv c = new Store.Conv();
        c.id = Store.newId();
        c.title = "新对话";
        c.updated = System.currentTimeMillis();
        c.route = Prefs.routeMode(this);
        convs.add(c);
        cur = c;
        Prefs.setActiveConv(this, c.id);
        Store.save(this, convs);
    }

    // ---------------------------------------------------------------- send
    private void send() {
        if (cancel != null) { stop(); return; }
        String text = input.getText().toString().trim();
        if (text.length() == 0) { toast("先输入内容"); return; }
        input.setText("");
        addMsg(new Store.Msg("user", text));
        cur.route = Prefs.routeMode(this);

        final List<Store.Msg> history = new ArrayList<>();
        history.add(new Store.Msg("system", systemPrompt()));
        for (Store.Msg m : cur.msgs) if (!m.error) history.add(m);

        live = new Store.Msg("assistant", "");
        live.think = "";
        live.route = cur.route;
        cur.msgs.add(live);
        msgBox.addView(bubble(live, false));
        toBottom();
        final Store.Msg a = live;
        final Api.Cancel cc = cancel = new Api.Cancel();
        sendBtn.setText("停止");
        final String route = cur.route, img = imgB64, mime = imgMime;
        imgB64 = null; imgMime = null; imgBtn.setText("图片");

        final Api.Cb cb = new Api.Cb() {
            public void onThink(final String d) { ui(cc, new Runnable() { public void run() {
                a.think += d; liveThink.setText(a.think); liveThink.setVisibility(View.VISIBLE); } }); }
            public void onText(final String d) { ui(cc, new Runnable() { public void run() {
                a.content += d; liveText.setText(a.content); toBottom(); } }); }
            public void onDone(final String full, final String reasoning) { ui(cc, new Runnable() { public void run() {
                a.content = full; a.think = reasoning; done(); after(a); } }); }
            public void onError(final String msg) { ui(cc, new Runnable() { public void run() {
                a.content = msg; a.error = true; done(); } }); }
        };
        final boolean stream = Prefs.stream(this), think = Prefs.thinking(this);
        final int max = Prefs.maxTokens(this);
        final float temp = Prefs.temperature(this);
        new Thread(new Runnable() { public void run() {
            Activity c = ChatActivity.this;
            if (img != null) {
                Api.chatImage(Prefs.localBase(c), Prefs.localKey(c), Prefs.vlmModel(c), history, img, mime,
                        stream, max, temp, cc, cb);
            } else if ("local".equals(route)) {
                LocalSvc.Info info = LocalSvc.ready(c);
                if (info == null) cb.onError(LocalSvc.help(c));
                else Api.chat(info.base, Prefs.localKey(c), LocalSvc.modelName(c), history, stream, max, temp, think, cc, cb);
            } else {
                Api.chat(Prefs.apiBase(c), Prefs.apiKey(c), think ? "deepseek-reasoner" : Prefs.apiModel(c),
                        history, stream, max, temp, think, cc, cb);
            }
        } }).start();
    }

    /** 回调回到 UI 线程；已停止的回答不再更新。 */
    private void ui(final Api.Cancel cc, final Runnable r) {
        runOnUiThread(new Runnable() { public void run() { if (!cc.cancelled()) r.run(); } });
    }

    /** 停止：保留已经收到的部分。 */
    private void stop() {
        cancel.cancel();
        done();
    }

    private void done() {
        cancel = null;
        live = null;
        sendBtn.setText("发送");
        if (cur != null) cur.updated = System.currentTimeMillis();
        Store.save(this, convs);
        render();
    }

    /** 回答结束后：自动朗读，Agent 模式执行代码或动作。 */
    private void after(Store.Msg a) {
        if (Prefs.autoRead(this)) Tts.get().speak(this, a.content, Prefs.ttsVoice(this));
        String mode = Prefs.mode(this);
        if ("agent_code".equals(mode)) {
            Matcher m = CODE.matcher(a.content);
            if (!m.find()) return;
            final String lang = m.group(1).startsWith("py") ? "python" : "sh", code = m.group(2);
            note("正在执行 " + lang + " 代码…");
            new Thread(new Runnable() { public void run() {
                final String r = Api.exec(Prefs.localBase(ChatActivity.this), Prefs.localKey(ChatActivity.this), lang, code);
                runOnUiThread(new Runnable() { public void run() { addMsg(new Store.Msg("user", "执行结果：\n" + r)); } });
            } }).start();
        } else if ("agent_full".equals(mode)) {
            Matcher m = JSON.matcher(a.content);
            if (m.find()) addMsg(new Store.Msg("user", "动作结果：\n" + Agent.run(m.group(1))));
        }
    }

    /** 按 PromptActivity 展示的顺序拼 system 消息，空的段落跳过。 */
    private String systemPrompt() {
        StringBuilder sb = new StringBuilder();
        part(sb, Prefs.persona(this));
        String u = Prefs.userName(this);
        if (u.length() > 0) part(sb, "用户希望被称呼为：" + u);
        part(sb, Prefs.extra(this));
        part(sb, Memory.prompt(this));
        String mode = Prefs.mode(this);
        if ("agent_code".equals(mode)) part(sb, PromptActivity.codePrompt());
        else if ("agent_full".equals(mode)) part(sb, PromptActivity.agentPrompt(this));
        if (screen != null || "assistant".equals(mode))
            part(sb, PromptActivity.ASSIST_PROMPT + (screen != null ? screen : Agent.screenText()));
        screen = null;
        if (Prefs.search(this)) part(sb, PromptActivity.SEARCH_PROMPT);
        return sb.toString().trim();
    }

    private static void part(StringBuilder sb, String s) {
        if (s != null && s.trim().length() > 0) sb.append(s.trim()).append("\n\n");
    }

    // --------------------------------------------------------------- image
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != 31 || res != RESULT_OK || data == null || data.getData() == null) return;
        final String b64, mime;
        try {
            Uri u = data.getData();
            InputStream in = getContentResolver().openInputStream(u);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[32 * 1024]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            b64 = Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
            String t = getContentResolver().getType(u);
            mime = t == null ? "image/jpeg" : t;
        } catch (Exception e) { toast("读取图片失败：" + e.getMessage()); return; }
        if (Prefs.vlmModel(this).length() > 0) {
            imgB64 = b64; imgMime = mime;
            imgBtn.setText("已附图片");
            toast("图片会随下一条消息发给 " + Prefs.vlmModel(this));
            return;
        }
        toast("没选视觉模型，先 OCR 取字…");
        new Thread(new Runnable() { public void run() {
            final String t = Api.ocr(Prefs.localBase(ChatActivity.this), Prefs.localKey(ChatActivity.this), b64);
            runOnUiThread(new Runnable() { public void run() { input.append(t); } });
        } }).start();
    }

    // ------------------------------------------------------- conversations
    private void showConvs() {
        final List<Store.Conv> list = new ArrayList<>(convs);
        Collections.sort(list, new Comparator<Store.Conv>() {
            public int compare(Store.Conv x, Store.Conv y) { return Long.compare(y.updated, x.updated); } });
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) items[i] = (list.get(i) == cur ? "● " : "") + list.get(i).preview();
        final AlertDialog d = new AlertDialog.Builder(this, R.style.M3Dialog)
            .setTitle(list.isEmpty() ? "还没有会话" : "会话（长按删除）")
            .setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int w) {
                    cur = list.get(w);
                    Prefs.setActiveConv(ChatActivity.this, cur.id);
                    render();
                }
            })
            .setNegativeButton("关", null)
            .show();
        d.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> p, View v, final int w, long id) {
                d.dismiss();
                new AlertDialog.Builder(ChatActivity.this, R.style.M3Dialog)
                    .setTitle("删除这个会话？").setMessage(list.get(w).preview())
                    .setNegativeButton("算了", null)
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int b) {
                            Store.Conv x = list.get(w);
                            Store.remove(ChatActivity.this, convs, x.id);
                            if (x == cur) { cur = null; Prefs.setActiveConv(ChatActivity.this, ""); }
                            render();
                        }
                    }).show();
                return true;
            }
        });
    }

    private void welcome() {
        Prefs.setFirstRun(this, String.valueOf(System.currentTimeMillis()));
        new AlertDialog.Builder(this, R.style.M3Dialog)
            .setTitle("欢迎使用 LocalCore")
            .setMessage("用云端模型：到「设置」里填 API Key。\n用本地模型：点顶栏切到「本地」，走手机上跑的推理服务（llama-server / Ollama）。")
            .setNegativeButton("知道了", null)
            .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    startActivity(new Intent(ChatActivity.this, SettingsActivity.class)); }
            }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
