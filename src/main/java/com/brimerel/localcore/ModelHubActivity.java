/*
 * The model hub screen, built in code. A row of category chips picks one catalog category (the
 * "cat" extra, LLM when absent), and render() rebuilds one card per model of that category with
 * its name, quantisation / backend / size, description, a state line and action buttons:
 * download, pause, cancel, resume, delete, home page and "use" (make it the current choice of its
 * category). The activity is a Downloader listener while resumed: progress rewrites only the state
 * line of that model's card, while done, stopped and error rebuild the list. Deleting runs on a
 * plain background thread and posts back with runOnUiThread; every choice is written through Prefs.
 */
package com.brimerel.localcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** 模型中心：按类别列出目录里的模型，下载 / 暂停 / 继续 / 取消 / 删除，并选定当前使用的模型。 */
public class ModelHubActivity extends Activity implements Downloader.Listener {

    private static final String[] CATS = {ModelCatalog.CAT_LLM, ModelCatalog.CAT_OCR, ModelCatalog.CAT_ASR,
            ModelCatalog.CAT_TTS, ModelCatalog.CAT_VLM, ModelCatalog.CAT_VIDEO};
    private static final String[] LABELS = {"大模型 LLM", "OCR", "语音识别 ASR", "朗读 TTS", "视觉 VLM", "视频 VIDEO"};
    /** Card kinds, kept as the state view's tag so onProgress can tell a stale card. */
    private static final int K_ONLINE = 0, K_DONE = 1, K_RUN = 2, K_PAUSE = 3, K_ERR = 4, K_NONE = 5;

    private String cat = ModelCatalog.CAT_LLM;
    private LinearLayout chips, list;
    /** Model id → state line of its card in the current render. */
    private final Map<String, TextView> states = new HashMap<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(0xFFFFFBFE);
        w.setNavigationBarColor(0xFFFFFBFE);
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // No extra (the download notification) or an unknown one falls back to LLM.
        String c = getIntent() != null ? getIntent().getStringExtra("cat") : null;
        for (String k : CATS) if (k.equals(c)) cat = k;
        build();
    }

    @Override public void finish() { super.finish(); overridePendingTransition(R.anim.m3_in, R.anim.m3_out); }

    @Override protected void onResume() { super.onResume(); Downloader.addListener(this); render(); }

    @Override protected void onPause() { Downloader.removeListener(this); super.onPause(); }

    private void build() {
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFFFFBFE);
        View back = Ui.iconButton(this, R.drawable.ic_back, 0xFF1C1B1F);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        root.addView(Ui.topBar(this, "模型中心", back, null));

        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        chips = Ui.row(this);
        chips.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 10));
        hs.addView(chips);
        root.addView(hs);
        root.addView(Ui.divider(this));

        ScrollView sv = new ScrollView(this);
        list = Ui.col(this);
        list.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 30));
        sv.addView(list);
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        overridePendingTransition(R.anim.m3_in, R.anim.m3_out);
        render();
    }

    /** Rebuilds the chips and every card of the selected category. */
    private void render() {
        chips.removeAllViews();
        for (int i = 0; i < CATS.length; i++) {
            final String k = CATS[i];
            boolean sel = k.equals(cat);
            TextView t = Ui.tv(this, LABELS[i], 14, sel ? 0xFFFFFFFF : 0xFF1C1B1F, true);
            t.setBackground(Ui.fill(sel ? 0xFF6750A4 : 0xFFECE6F0, this, 8));
            t.setPadding(Ui.dp(this, 14), Ui.dp(this, 7), Ui.dp(this, 14), Ui.dp(this, 7));
            t.setClickable(true);
            t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { cat = k; render(); }
            });
            if (i > 0) chips.addView(Ui.hspace(this, 8));
            chips.addView(t);
        }
        list.removeAllViews();
        states.clear();
        for (ModelCatalog.Model m : ModelCatalog.byCat(cat)) list.addView(card(m));
    }

    private int kind(ModelCatalog.Model m) {
        if (m.sizeMb == 0) return K_ONLINE;
        if (Downloader.isDownloaded(this, m)) return K_DONE;
        if (Downloader.get().isRunning(m.id)) return K_RUN;
        String st = Prefs.dlState(this, m.id);
        // Still "running" with no worker (the process ended mid-download): resumable like a pause.
        if (Downloader.ST_PAUSE.equals(st) || Downloader.queued(this, m.id)) return K_PAUSE;
        if (Downloader.ST_ERR.equals(st)) return K_ERR;
        return K_NONE;
    }

    private String stateText(ModelCatalog.Model m, int k) {
        String s = k == K_ONLINE ? "在线 · 不用下载" : k == K_DONE ? "已下载" : k == K_RUN ? "下载中"
                : k == K_PAUSE ? "已暂停 · 已下 " + Downloader.fmtSize(Prefs.dlProgress(this, m.id))
                : k == K_ERR ? "失败，可继续重试" : "未下载";
        return s + (isCurrent(m) ? " · 当前" : "");
    }

    /** Whether m is the current choice of its category; LLM has no choice here. */
    private boolean isCurrent(ModelCatalog.Model m) {
        if (ModelCatalog.CAT_OCR.equals(m.cat)) return m.id.equals(Prefs.ocrEngine(this));
        if (ModelCatalog.CAT_ASR.equals(m.cat)) return m.id.equals(Prefs.asrEngine(this));
        if (ModelCatalog.CAT_TTS.equals(m.cat)) return m.id.equals(Prefs.ttsVoice(this));
        if (ModelCatalog.CAT_VLM.equals(m.cat)) return m.name.equals(Prefs.vlmModel(this));
        if (ModelCatalog.CAT_VIDEO.equals(m.cat)) return m.name.equals(Prefs.videoModel(this));
        return false;
    }

    private View card(final ModelCatalog.Model m) {
        LinearLayout c = Ui.col(this);
        c.setBackground(Ui.fill(0xFFF7F2FA, this, 12));
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 8));
        c.addView(Ui.tv(this, m.name, 16, 0xFF1C1B1F, true));
        c.addView(Ui.bodyMedium(this, m.quant + " · " + m.backend + " · " + m.sizeLabel(), 0xFF49454F));
        TextView d = Ui.bodyMedium(this, m.desc, 0xFF1C1B1F);
        d.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        c.addView(d);
        int k = kind(m);
        TextView st = Ui.labelLarge(this, stateText(m, k), k == K_ERR ? 0xFFB3261E : 0xFF6750A4);
        st.setTag(k);
        states.put(m.id, st);
        c.addView(st);

        LinearLayout acts = Ui.row(this);
        acts.setPadding(0, Ui.dp(this, 8), 0, 0);
        if (k == K_NONE) {
            action(acts, "下载", true, new View.OnClickListener() { public void onClick(View v) {
                Downloader.get().start(ModelHubActivity.this, m, ModelHubActivity.this); render(); } });
        } else if (k == K_RUN) {
            action(acts, "暂停", true, new View.OnClickListener() { public void onClick(View v) {
                Downloader.get().pause(ModelHubActivity.this, m.id); render(); } });
        } else if (k == K_PAUSE || k == K_ERR) {
            // start again resumes from the .part left behind
            action(acts, "继续", true, new View.OnClickListener() { public void onClick(View v) {
                Downloader.get().start(ModelHubActivity.this, m, ModelHubActivity.this); render(); } });
        } else if (k == K_DONE) {
            action(acts, "删除", false, new View.OnClickListener() { public void onClick(View v) { confirmDelete(m); } });
        }
        if (k == K_RUN || k == K_PAUSE || k == K_ERR) {
            action(acts, "取消", false, new View.OnClickListener() { public void onClick(View v) {
                Downloader.get().cancel(ModelHubActivity.this, m.id); render(); } });
        }
        // VIDEO models run server-side, so they can always be chosen; the rest must be installed.
        boolean usable = ModelCatalog.CAT_VIDEO.equals(m.cat) || Downloader.installed(this, m.id);
        if (!ModelCatalog.CAT_LLM.equals(m.cat) && usable) {
            action(acts, "使用", k != K_RUN, new View.OnClickListener() { public void onClick(View v) { use(m); } });
        }
        action(acts, "主页", false, new View.OnClickListener() { public void onClick(View v) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Mirrors.page(Prefs.mirror(ModelHubActivity.this), m.repo))));
            } catch (Exception e) { toast("打不开浏览器"); }
        } });
        c.addView(acts);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 6));
        c.setLayoutParams(lp);
        return c;
    }

    /** Adds one action button: tonal for the main action, text style otherwise. */
    private void action(LinearLayout row, String label, boolean tonal, View.OnClickListener l) {
        TextView b = tonal ? Ui.tonalButton(this, label) : Ui.textButton(this, label);
        if (!tonal) b.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        b.setOnClickListener(l);
        if (row.getChildCount() > 0) row.addView(Ui.hspace(this, 4));
        row.addView(b);
    }

    private void use(ModelCatalog.Model m) {
        if (ModelCatalog.CAT_OCR.equals(m.cat)) Prefs.setOcrEngine(this, m.id);
        else if (ModelCatalog.CAT_ASR.equals(m.cat)) Prefs.setAsrEngine(this, m.id);
        else if (ModelCatalog.CAT_TTS.equals(m.cat)) Prefs.setTtsVoice(this, m.id);
        else if (ModelCatalog.CAT_VLM.equals(m.cat)) Prefs.setVlmModel(this, m.name);
        else if (ModelCatalog.CAT_VIDEO.equals(m.cat)) Prefs.setVideoModel(this, m.name);
        toast("已设为当前");
        render();
    }

    private void confirmDelete(final ModelCatalog.Model m) {
        new AlertDialog.Builder(this, R.style.M3Dialog)
            .setTitle("删除 " + m.name + "？")
            .setMessage("会删掉已下载的文件。")
            .setNegativeButton("算了", null)
            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int w) {
                    new Thread(new Runnable() { public void run() {
                        Downloader.deleteModel(ModelHubActivity.this, m);
                        runOnUiThread(new Runnable() { public void run() { render(); toast("已删除"); } });
                    } }).start();
                }
            }).show();
    }

    // ---------------------------------------------------------------- Downloader.Listener
    // Callbacks already arrive on the main thread.
    @Override public void onProgress(String id, long done, long total, long speed) {
        TextView st = states.get(id);
        if (st == null) return;
        // A card built before this download started still has the wrong buttons: rebuild once.
        // A late event after a stop leaves the card as it is.
        if (!Integer.valueOf(K_RUN).equals(st.getTag())) {
            render();
            st = states.get(id);
            if (st == null || !Integer.valueOf(K_RUN).equals(st.getTag())) return;
        }
        String s;
        if (total <= 0) {
            s = "下载中 " + Downloader.fmtSize(done) + " · " + Downloader.fmtSpeed(speed);
        } else {
            long pct = done * 100 / total;
            s = "下载中 " + pct + "% · " + Downloader.fmtSize(done) + " / " + Downloader.fmtSize(total)
                + " · " + Downloader.fmtSpeed(speed) + " · 剩 " + Downloader.fmtEta(done, total, speed);
        }
        ModelCatalog.Model m = ModelCatalog.byId(id);
        st.setText(m != null && isCurrent(m) ? s + " · 当前" : s);
    }

    @Override public void onDone(String id, File file) {
        ModelCatalog.Model m = ModelCatalog.byId(id);
        render();
        toast((m != null ? m.name : id) + " 下载完成");
    }

    @Override public void onStopped(String id, boolean keep) { render(); }

    @Override public void onError(String id, String msg) { render(); toast(msg); }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
