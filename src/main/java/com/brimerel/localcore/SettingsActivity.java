/*
 * Builds a settings screen entirely in code and rebuilds its whole row list through fill() at
 * startup, after every change, and on every resume, so each label is recomputed from Prefs,
 * service flags and download state. Each clickable row opens a choice list, text input or
 * confirmation dialog whose callback writes a preference and then calls fill() again. Network
 * tests and port probes run on plain background threads and post their results back with
 * runOnUiThread. The body and group fields are shared: section() opens a new card in group, and
 * item() and switchItem() append to it. A "cat" extra on the launching intent opens the model hub
 * for that category once the screen exists.
 */
package com.brimerel.localcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends Activity {

    /**
     * Small callbacks for the dialog helpers: Pick receives the tapped index, Input receives the
     * trimmed text after Save, and Toggle receives the new switch state.
     */
    private interface Pick { void at(int i); }
    private interface Input { void ok(String s); }
    private interface Toggle { void on(boolean v); }

    /**
     * Column inside the scroll view that holds every section header and card; fill() empties and
     * refills it.
     */
    private LinearLayout body;
    /**
     * Card that the current section's rows go into; it is null only until the first section() call
     * after a refill, so rows added then fall back to body.
     */
    private LinearLayout group;
    private int statusH;
    /**
     * Subtitle of the used-space row; it is replaced with a new view on every fill().
     */
    private TextView storageState;
    /**
     * Category requested by the launching intent; it is used once in onCreate and then cleared.
     */
    private String pendingCat = null;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(0xFFFFFBFE);
        w.setNavigationBarColor(0xFFFFFBFE);
        // Light status bar mode draws dark status icons so they stay visible over the light bar
        // colour set above.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        statusH = barHeight();
        // getStringExtra yields null when the extra is absent, and in that case no hub is opened.
        if (getIntent() != null) pendingCat = getIntent().getStringExtra("cat");
        // The settings views must exist before the hub is opened, so Back from the hub lands on a
        // built screen.
        build();
        if (pendingCat != null) { openHub(pendingCat); pendingCat = null; }
    }

    /**
     * Plays the same enter/exit animation pair on close that build() plays on open.
     */
    @Override public void finish() { super.finish(); overridePendingTransition(R.anim.m3_in, R.anim.m3_out); }

    private int barHeight() {
        // Looks up the platform status bar dimension by name; an id of 0 means it was not found,
        // and a 24dp default is used instead.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : Ui.dp(this, 24);
    }

    private void build() {
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFFFFBFE);

        View back = Ui.iconButton(this, R.drawable.ic_back, 0xFF1C1B1F);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        root.addView(Ui.topBar(this, "设置", back, null));
        root.addView(Ui.divider(this));

        ScrollView sv = new ScrollView(this);
        body = Ui.col(this);
        body.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 30));
        sv.addView(body);
        // Full width, height 0 and weight 1 make the scroll view fill all the height
        // left below the top bar and divider.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        overridePendingTransition(R.anim.m3_in, R.anim.m3_out);
        // fill() is called after setContentView so rows are added to a body that is already
        // attached.
        fill();
    }

    // ---------------------------------------------------------------- content
    private void fill() {
        // Clearing group too means no row can land in a card from the previous build.
        body.removeAllViews();
        group = null;

        section("模式与权限");
        item("当前模式", modeLabel(), "切换",
            new View.OnClickListener() {
                public void onClick(View v) {
                    // keys and labels are parallel arrays, so index i of one matches index i of
                    // the other; the stored mode is always one of keys.
                    final String[] keys = {"chat", "agent_code", "agent_full", "assistant"};
                    final String[] labels = {
                        "普通对话 · 只聊天",
                        "Agent·代码 · 只会写和跑代码",
                        "Agent·全权 · 能替你点手机",
                        "助理模式 · 常驻读屏"};
                    String cur = Prefs.mode(SettingsActivity.this);
                    int sel = 0;
                    // If the stored mode matches no key, sel stays 0 and the dialog pre-checks
                    // plain chat.
                    for (int i = 0; i < keys.length; i++) if (keys[i].equals(cur)) sel = i;
                    new AlertDialog.Builder(SettingsActivity.this, R.style.M3Dialog)
                        .setTitle("对话模式")
                        .setSingleChoiceItems(labels, sel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                Prefs.setMode(SettingsActivity.this, keys[which]);
                                d.dismiss();
                                // Refilling right after the write makes the "current mode" row
                                // show the newly chosen label.
                                fill();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                }
            });
        // Agent.ready() is read only while building, and onResume refills, so coming back from
        // system accessibility settings updates this line.
        item("无障碍服务",
            Agent.ready() ? "已开启 · Agent 能读屏、点击、输入" : "未开启 · Agent 只能聊不能动手",
            "去设置",
            new View.OnClickListener() {
                public void onClick(View v) {
                    // The catch covers devices where no activity handles this settings intent.
                    try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
                    catch (Exception e) { toast("打不开无障碍设置"); }
                }
            });
        item("悬浮窗权限",
            Settings.canDrawOverlays(this) ? "已允许" : "未允许 · 助理浮窗需要",
            "去设置",
            new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The package: URI opens the overlay permission page for this app rather
                        // than the general list.
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                    } catch (Exception e) { toast("打不开悬浮窗设置"); }
                }
            });
        item("助理浮窗",
            AssistantService.running ? "悬浮球已显示，点它读屏" : "未启动",
            "启停",
            new View.OnClickListener() {
                public void onClick(View v) {
                    // The static running flag decides whether the tap stops or starts the service;
                    // starting is refused until overlay permission is granted.
                    if (AssistantService.running) {
                        stopService(new Intent(SettingsActivity.this, AssistantService.class));
                        toast("已关闭悬浮球");
                    } else if (!Settings.canDrawOverlays(SettingsActivity.this)) {
                        toast("先给悬浮窗权限");
                    } else {
                        startService(new Intent(SettingsActivity.this, AssistantService.class));
                        toast("悬浮球已出现");
                    }
                    fill();
                }
            });

        section("账号与 API");
        item("API 地址", Prefs.apiBase(this), "改", new View.OnClickListener() {
            public void onClick(View v) {
                inputDialog("API 地址", "https://api.deepseek.com", Prefs.apiBase(SettingsActivity.this), false,
                    new Input() { public void ok(String s) { Prefs.setApiBase(SettingsActivity.this, s); fill(); } });
            }
        });
        // Only a masked form of the key is shown in the row; the edit dialog below is prefilled
        // with the real value.
        item("API Key", mask(Prefs.apiKey(this)), "改", new View.OnClickListener() {
            public void onClick(View v) {
                // secret = true switches the field to password input.
                inputDialog("API Key", "sk-...", Prefs.apiKey(SettingsActivity.this), true,
                    new Input() { public void ok(String s) { Prefs.setApiKey(SettingsActivity.this, s); fill(); } });
            }
        });
        item("API 模型", Prefs.apiModel(this), "选", new View.OnClickListener() {
            public void onClick(View v) {
                final String[] ms = {"deepseek-chat", "deepseek-reasoner", "自定义…"};
                listDialog("API 模型", ms, new int[0], new Pick() {
                    public void at(int i) {
                        // Index 2 is the custom entry, which asks for a free-text model id; any
                        // other index stores the listed name as is.
                        if (i == 2) {
                            inputDialog("模型名", "model id", Prefs.apiModel(SettingsActivity.this), false,
                                new Input() { public void ok(String s) { Prefs.setApiModel(SettingsActivity.this, s); fill(); } });
                        } else {
                            Prefs.setApiModel(SettingsActivity.this, ms[i]);
                            fill();
                        }
                    }
                });
            }
        });
        item("测试连接", "拉一次 /models 看通不通", "测试", new View.OnClickListener() {
            public void onClick(View v) { testApi(); }
        });

        section("本地部署");
        item("计算后端", backendLabel(), "选", new View.OnClickListener() {
            public void onClick(View v) {
                final String[] opts = {"GPU（OpenCL / Vulkan）", "NPU（QNN / Hexagon）", "CPU（纯多核）"};
                // Maps the stored backend to a list index: "npu" → 1, "cpu" → 2, anything else → 0
                // (GPU).
                int sel = Prefs.backend(SettingsActivity.this).equals("npu") ? 1
                        : Prefs.backend(SettingsActivity.this).equals("cpu") ? 2 : 0;
                listDialog("本地推理用哪个后端", opts, new int[]{sel}, new Pick() {
                    public void at(int i) {
                        Prefs.setBackend(SettingsActivity.this,
                            i == 1 ? "npu" : i == 2 ? "cpu" : "gpu");
                        fill();
                    }
                });
            }
        });
        item("本地推理地址", Prefs.localBase(SettingsActivity.this), "改", new View.OnClickListener() {
            public void onClick(View v) {
                inputDialog("本地推理地址", "http://127.0.0.1:8080/v1", Prefs.localBase(SettingsActivity.this), false,
                    new Input() { public void ok(String s) { Prefs.setLocalBase(SettingsActivity.this, s.trim()); LocalSvc.invalidate(); fill(); } });
            }
        });
        // The returned subtitle view is kept so testLocal() can rewrite this row's text without a
        // full refill.
        localState = item("本地服务状态", "点一下探测 8080 / 11434 / 1234 等端口", "检测",
            new View.OnClickListener() { public void onClick(View v) { testLocal(); } });
        // sharedStore() is a prefix test on the model directory, so any path under /sdcard counts
        // as shared here.
        item("模型存放位置",
            sharedStore() ? "公共目录 " + LocalSvc.sharedDir() + "（终端 / Ollama 能直接读到）"
                          : "应用私有目录（外部服务读不到，换共享才能给 llama-server 用）",
            "换", new View.OnClickListener() {
                public void onClick(View v) { pickStore(); } });
        item("本地服务启动命令", "按已下载的模型生成 llama-server 命令，复制到终端里跑",
            "复制", new View.OnClickListener() {
                // The command is generated at tap time, so it reflects the models installed at
                // that moment.
                public void onClick(View v) { copy(LocalSvc.startCmd(SettingsActivity.this));
                    toast("已复制，去终端里粘贴执行"); } });
        item("已下载的本地模型", "下载 / 暂停 / 删除，全部文件存在私有目录", "打开",
            new View.OnClickListener() {
                public void onClick(View v) { openHub("LLM"); }
            });

        section("模型与能力");
        // Each count reads as installed/total for that catalog category, for example "已下 2/5".
        item("对话大模型", catCount("LLM") + " 个 · GGUF 与 NPU 量化都有", "选择",
            new View.OnClickListener() { public void onClick(View v) { openHub("LLM"); } });
        item("OCR 取字模型", catCount("OCR") + " 个 · 检测 / 识别 / 整页", "选择",
            new View.OnClickListener() { public void onClick(View v) { openHub("OCR"); } });
        item("语音识别模型", catCount("ASR") + " 个 · 离线流式与整段", "选择",
            new View.OnClickListener() { public void onClick(View v) { openHub("ASR"); } });
        item("语音朗读模型", catCount("TTS") + " 个 · 中英多音色", "选择",
            new View.OnClickListener() { public void onClick(View v) { openHub("TTS"); } });
        item("视觉理解模型", vlmLabel() + " · 读图、读图表、认界面", "选择",
            new View.OnClickListener() { public void onClick(View v) { openHub("VLM"); } });
        item("视频生成模型", videoLabel() + " · 文生视频，需服务端或电脑", "选择",
            new View.OnClickListener() { public void onClick(View v) { openHub("VIDEO"); } });
        item("生成一段视频", "填提示词，交给本地服务出片（默认 POST /video）", "生成",
            new View.OnClickListener() { public void onClick(View v) { genVideo(); } });
        item("自造朗读声线", "录/选一段参考音，生成自己的音色包", "开始",
            new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(SettingsActivity.this, TtsForgeActivity.class)); } });
        item("当前朗读音色", voiceLabel(), "选", new View.OnClickListener() {
            public void onClick(View v) { pickVoice(); } });
        item("试听当前音色", "读一段示例，看语速音高合不合口味", "听",
            new View.OnClickListener() { public void onClick(View v) {
                // Previews whatever voice id is currently stored, including an empty one.
                Tts.get().preview(SettingsActivity.this, Prefs.ttsVoice(SettingsActivity.this), null);
                toast("正在试听"); } });

        section("对话偏好");
        // Switches save on every change without a refill, because their rows show no value that
        // depends on the setting.
        switchItem("流式输出", "边生成边显示", Prefs.stream(this),
            new Toggle() { public void on(boolean v) { Prefs.setStream(SettingsActivity.this, v); } });
        switchItem("深度思考", "显示推理过程（reasoner / R1 蒸馏模型）", Prefs.thinking(this),
            new Toggle() { public void on(boolean v) { Prefs.setThinking(SettingsActivity.this, v); } });
        switchItem("自动朗读回复", "回复完直接用当前音色读出来", Prefs.autoRead(this),
            new Toggle() { public void on(boolean v) { Prefs.setAutoRead(SettingsActivity.this, v); } });
        // Locale.US keeps a dot as the decimal separator, for example 0.7 → "0.70", matching what
        // Float.parseFloat accepts when the value is edited back.
        item("温度", String.format(Locale.US, "%.2f", Prefs.temperature(this)), "改",
            new View.OnClickListener() { public void onClick(View v) {
                inputDialog("温度 0 ~ 2", "1.0", String.format(Locale.US, "%.2f", Prefs.temperature(SettingsActivity.this)), false,
                    new Input() { public void ok(String s) {
                        // Unparsable input such as "1,5" throws, shows the toast, and leaves the
                        // stored temperature unchanged.
                        try { Prefs.setTemperature(SettingsActivity.this, Float.parseFloat(s)); fill(); }
                        catch (Exception e) { toast("数字不对"); } } }); } });
        item("最大输出长度", Prefs.maxTokens(this) + " tokens", "改",
            new View.OnClickListener() { public void onClick(View v) {
                inputDialog("最大输出 token", "2048", String.valueOf(Prefs.maxTokens(SettingsActivity.this)), false,
                    new Input() { public void ok(String s) {
                        // Integer.parseInt rejects decimals and blanks, so "2048.5" or an empty
                        // field keeps the old limit.
                        try { Prefs.setMaxTokens(SettingsActivity.this, Integer.parseInt(s)); fill(); }
                        catch (Exception e) { toast("数字不对"); } } }); } });

        section("存储");
        item("模型下载源", mirrorLabel(), "换",
            new View.OnClickListener() { public void onClick(View v) { pickMirror(); } });
        item("模型目录", Prefs.modelDir(this), "换", new View.OnClickListener() {
            public void onClick(View v) { pickDir(); } });
        storageState = item("已占用空间", usedLabel(), "清理", new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(SettingsActivity.this, R.style.M3Dialog)
                    .setTitle("清空全部已下载模型？").setMessage("会删除 " +
                        Downloader.fmtSize(Downloader.dirSize(new File(Prefs.modelDir(SettingsActivity.this)))) + " 的文件，不可恢复。")
                    .setNegativeButton("算了", null)
                    .setPositiveButton("清空", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            // Deletion goes entry by entry through every catalog model, then the
                            // refill recomputes the used-space label.
                            for (ModelCatalog.Model m : ModelCatalog.all())
                                Downloader.deleteModel(SettingsActivity.this, m);
                            fill();
                        }
                    }).show();
            } });

        section("关于");
        // With an empty action and a null listener, this row shows no chevron and is not
        // clickable.
        item("LocalCore", appVersion() + " · M3 界面，模型可换 API 或本地", "", null);
        item("本地推理怎么起", "点开看命令", "看", new View.OnClickListener() {
            public void onClick(View v) { showLocalHelp(); } });
        item("崩溃日志", "闪退记录，能看能复制", "看", new View.OnClickListener() {
            public void onClick(View v) { showCrashLog(); } });
        item("模型调教 / 系统提示词", "看它到底被怎么喂的，人格和追加要求可改", "查看",
            new View.OnClickListener() { public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, PromptActivity.class)); } });
    }

    // ----------------------------------------------------------------- rows
    private TextView item(String title, String detail, String action, View.OnClickListener click) {
        LinearLayout row = Ui.row(this);
        row.setBackgroundColor(0x00000000);
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));

        LinearLayout text = Ui.col(this);
        text.addView(Ui.bodyLarge(this, title, 0xFF1C1B1F));
        TextView sub = null;
        if (detail != null && detail.length() > 0) {
            sub = Ui.bodyMedium(this, detail, 0xFF49454F);
            sub.setMaxLines(2);
            // Middle ellipsis keeps the start and end of long paths and URLs visible in two lines.
            sub.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            text.addView(sub);
        }
        // Zero width with weight 1 lets the text column take all spare width, pushing the action
        // label to the right edge.
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (action != null && action.length() > 0)
            row.addView(Ui.tv(this, action + " ›", 14, 0xFF49454F, false));
        if (click != null) { row.setClickable(true); row.setOnClickListener(click); }
        row.setBackgroundColor(0x00FFFFFF);
        (group != null ? group : body).addView(row);
        return sub;
    }

    /**
     * Same layout as item(), but with a switch on the right; its listener forwards each checked
     * change to cb.
     */
    private void switchItem(String title, String detail, boolean on, final Toggle cb) {
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout text = Ui.col(this);
        text.addView(Ui.bodyLarge(this, title, 0xFF1C1B1F));
        if (detail != null && detail.length() > 0) text.addView(Ui.bodyMedium(this, detail, 0xFF49454F));
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(Ui.m3Switch(this, on, new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean v) { cb.on(v); } }));
        (group != null ? group : body).addView(row);
    }

    private TextView localState;

    /**
     * Reads the tail of the first crash file candidate that exists, then falls back to the crash
     * text stored in Prefs, then to a fixed "no record" message.
     */
    private void showCrashLog() {
        String t = "";
        try {
            String[] cand = {"/sdcard/Download/DSH-Go/crash.log", getExternalFilesDir(null) + "/crash.txt"};
            for (String p : cand) {
                File f = new File(p);
                if (!f.exists()) continue;
                RandomAccessFile raf = new RandomAccessFile(f, "r");
                long ln = raf.length();
                // Only the last 5000 bytes are read: a 12000-byte file seeks to 7000 and reads
                // 5000, while a 300-byte file seeks to 0 and reads all 300.
                long start = Math.max(0, ln - 5000);
                raf.seek(start);
                byte[] b = new byte[(int) (ln - start)];
                raf.readFully(b);
                raf.close();
                t = new String(b, "UTF-8");
                break;
            }
        } catch (Exception e) { /* 读不到走 prefs 兜底 */ }
        if (t.length() == 0) t = Prefs.crashInfo(this);
        if (t.trim().length() == 0) t = "没有崩溃记录。";
        final String full = t;
        // The dialog shows at most the last 2000 characters (a 4800-character log shows characters
        // 2800 to 4800), while Copy takes the whole text read.
        String show = full.length() > 2000 ? full.substring(full.length() - 2000) : full;
        new AlertDialog.Builder(this, R.style.M3Dialog)
            .setTitle("崩溃日志")
            .setMessage(show)
            .setNegativeButton("关", null)
            .setPositiveButton("复制", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { copy(full); toast("已复制"); }
            })
            .show();
    }

    private String appVersion() {
        // versionName comes from the package manager; any lookup failure yields "v?".
        try { return "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "v?"; }
    }

    private String mirrorLabel() {
        // indexOf returns a negative value when the stored mirror is not a preset, and the raw
        // address is then shown with a custom marker.
        int i = Mirrors.indexOf(Prefs.mirror(this));
        return i >= 0 ? Mirrors.nameOf(i) : Prefs.mirror(this) + "（自定义）";
    }

    private void pickMirror() {
        // One more slot than there are presets; the extra last entry opens free-text input, so
        // index ALL.length means custom.
        String[] labels = new String[Mirrors.ALL.length + 1];
        for (int i = 0; i < Mirrors.ALL.length; i++)
            labels[i] = Mirrors.ALL[i].name + "\n" + Mirrors.ALL[i].base;
        labels[Mirrors.ALL.length] = "自定义地址…";
        // A custom mirror gives -1, which is clamped so the first preset is pre-checked instead.
        int sel = Math.max(0, Mirrors.indexOf(Prefs.mirror(this)));
        new AlertDialog.Builder(this, R.style.M3Dialog)
            .setTitle("模型下载源")
            .setSingleChoiceItems(labels, sel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    if (which == Mirrors.ALL.length) {
                        inputDialog("下载源地址", "https://hf-mirror.com", Prefs.mirror(SettingsActivity.this),
                            false, new Input() { public void ok(String s) {
                                // Empty input is ignored, so the previous mirror stays.
                                if (s.length() != 0) { Prefs.setMirror(SettingsActivity.this, s); fill(); } } });
                    } else {
                        Prefs.setMirror(SettingsActivity.this, Mirrors.baseOf(which));
                        fill();
                        toast("已切到 " + Mirrors.nameOf(which));
                    }
                }
            })
            .show();
    }

    private void pickDir() {
        // Order matters: indices 1–3 are literal paths passed to applyDir, 0 resets to the
        // default, and 4 asks for a path.
        final String[] opts = {"应用私有目录（默认）", LocalSvc.sharedDir(),
            "/sdcard/Download/models", "/sdcard/Models", "自己填路径…"};
        int sel;
        String cur = Prefs.modelDir(this);
        // Maps the stored path to a pre-checked entry: preset matches give 1–3, a path under
        // "/sdcard/Android" gives 0, and any other path such as "/data/x" gives 4.
        if (cur.equals(LocalSvc.sharedDir())) sel = 1;
        else if (cur.equals("/sdcard/Download/models")) sel = 2;
        else if (cur.equals("/sdcard/Models")) sel = 3;
        else if (!cur.startsWith("/sdcard/Android")) sel = 4; // 自定义共享路径
        else sel = 0;
        new AlertDialog.Builder(this, R.style.M3Dialog)
            .setTitle("模型存哪个目录")
            .setSingleChoiceItems(opts, sel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    if (which == 4) {
                        inputDialog("目录路径", "/sdcard/Models", Prefs.modelDir(SettingsActivity.this), false,
                            new Input() { public void ok(String s) { applyDir(s, true); } });
                    } else if (which == 0) {
                        Prefs.setModelDir(SettingsActivity.this, ""); // 回退默认
                        // After the reset, Prefs.modelDir returns the default path, which is
                        // created here before the rows refresh.
                        new File(Prefs.modelDir(SettingsActivity.this)).mkdirs();
                        fill();
                        toast("已切回应用私有目录");
                    } else {
                        // Preset paths go through the same validation as typed ones, only with a
                        // shorter toast.
                        applyDir(opts[which], false);
                    }
                }
            })
            .show();
    }

    /** 校验并落地一个模型目录；写不进说明为啥通不过 */
    private void applyDir(String s, boolean announce) {
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.length() == 0) { toast("路径不能为空"); return; }
        File d = new File(s);
        // An existing path must be a directory; a missing one must be creatable with mkdirs, or ok
        // stays false.
        boolean ok = (d.exists() ? d.isDirectory() : d.mkdirs());
        if (ok) { // 试写探针
            // Existing or creatable does not prove writable, so a one-byte probe file is written
            // and deleted; any exception marks the directory unusable.
            File probe = new File(d, ".wtest");
            try {
                FileOutputStream fos = new FileOutputStream(probe);
                fos.write(1); fos.close(); probe.delete();
            } catch (Exception e) { ok = false; }
        }
        if (ok) {
            // The preference changes only after the probe passes, so a failed choice leaves the
            // old directory in place.
            Prefs.setModelDir(this, s);
            fill();
            toast(announce ? "模型目录已设为 " + s : "模型目录已切换");
            return;
        }
        toast("这个目录写不进去");
        // /sdcard 下写不进且没有所有文件访问权限时，引导用户去开
        if (s.startsWith("/sdcard") && !LocalSvc.hasAllFiles(this)) {
            new AlertDialog.Builder(this, R.style.M3Dialog)
                .setTitle("要「所有文件访问权限」")
                .setMessage("写 " + s + " 需要这个权限。到系统设置里给 LocalCore 打开，回来再选一次。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { LocalSvc.askAllFiles(SettingsActivity.this); }
                }).show();
        }
    }

    /**
     * Null or empty gives a "fill me in" hint; 1–8 characters give four dots; longer keys keep the
     * first and last four, for example "abcd12345wxyz" → "abcd••••••wxyz".
     */
    private String mask(String k) {
        if (k == null || k.length() == 0) return "未填写（点这里填）";
        if (k.length() <= 8) return "••••";
        return k.substring(0, 4) + "••••••" + k.substring(k.length() - 4);
    }

    /**
     * Any value other than "npu" or "cpu" is shown as GPU, matching the default index chosen in
     * the backend dialog.
     */
    private String backendLabel() {
        String b = Prefs.backend(this);
        if (b.equals("npu")) return "NPU（QNN / Hexagon）";
        if (b.equals("cpu")) return "CPU（纯多核）";
        return "GPU（OpenCL / Vulkan）";
    }

    private String modeLabel() {
        // The constant-first equals comparisons tolerate a null mode, which then falls through to
        // plain chat.
        String m = Prefs.mode(this);
        if ("agent_code".equals(m)) return "Agent·代码";
        if ("agent_full".equals(m)) return "Agent·全权";
        if ("assistant".equals(m)) return "助理模式";
        return "普通对话";
    }

    private String vlmLabel() {
        String v = Prefs.vlmModel(this);
        // An empty model name shows as "未设置"; otherwise the stored name is shown as is.
        return v.length() == 0 ? "未设置" : v;
    }

    private String videoLabel() {
        String v = Prefs.videoModel(this);
        return v.length() == 0 ? "未设置" : v;
    }

    /**
     * Counts the catalog entries in cat that Downloader reports installed; the catalog list is
     * fetched a second time for the total.
     */
    private String catCount(String cat) {
        int got = 0;
        for (ModelCatalog.Model m : ModelCatalog.byCat(cat))
            if (Downloader.installed(this, m.id)) got++;
        return "已下 " + got + "/" + ModelCatalog.byCat(cat).size();
    }

    private String usedLabel() {
        return Downloader.fmtSize(Downloader.dirSize(new File(Prefs.modelDir(this))));
    }

    private String voiceLabel() {
        String v = Prefs.ttsVoice(this);
        // Null or empty falls back to the system default label; a sys_ id not listed below is
        // shown raw.
        if (v == null || v.length() == 0) return "系统默认中文女声";
        if (v.startsWith("sys_")) {
            if (v.equals("sys_zh_f")) return "系统·中文女声";
            if (v.equals("sys_zh_m")) return "系统·中文男声";
            if (v.equals("sys_zh_fast")) return "系统·中文快读";
            if (v.equals("sys_en_f"))  return "系统·英文女声";
            if (v.equals("sys_en_m"))  return "系统·英文男声";
        }
        // Strips the 7-character "custom:" prefix, so "custom:Amy" shows as "自造声线 · Amy".
        if (v.startsWith("custom:")) return "自造声线 · " + v.substring(7);
        return v;
    }

    /** 选当前朗读音色：系统 / 已下模型 / 自造声线 */
    private void pickVoice() {
        final List<String> labels = new ArrayList<>();
        final List<String> ids = new ArrayList<>();
        labels.add("系统·中文女声"); ids.add("sys_zh_f");
        labels.add("系统·中文男声"); ids.add("sys_zh_m");
        labels.add("系统·中文快读"); ids.add("sys_zh_fast");
        labels.add("系统·英文女声"); ids.add("sys_en_f");
        labels.add("系统·英文男声"); ids.add("sys_en_m");
        for (ModelCatalog.Model m : ModelCatalog.byCat("TTS"))
            if (Downloader.installed(SettingsActivity.this, m.id)) { labels.add("模型 · " + m.name); ids.add(m.id); }
        for (TtsForgeActivity.Voice v : TtsForgeActivity.voices(SettingsActivity.this))
            { labels.add("自造 · " + v.name); ids.add("custom:" + v.name); }
        String[] arr = labels.toArray(new String[0]);
        new AlertDialog.Builder(SettingsActivity.this, R.style.M3Dialog)
            .setTitle("朗读用哪个音色")
            .setItems(arr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The chosen id is saved, applied to the Tts instance and previewed in that
                    // order, then the rows refresh to show the new label.
                    Prefs.setTtsVoice(SettingsActivity.this, ids.get(w));
                    Tts.get().applyVoice(SettingsActivity.this, ids.get(w));
                    Tts.get().preview(SettingsActivity.this, ids.get(w), null);
                    fill(); toast("已切换，正在试听");
                }
            }).show();
    }

    // --------------------------------------------------------------- dialogs
    private void showLocalHelp() {
        // The generated start command is appended to the fixed setup steps so the dialog text
        // matches the installed models.
        String cmd = LocalSvc.startCmd(this);
        new AlertDialog.Builder(this, R.style.M3Dialog)
            .setTitle("手机端起本地推理服务")
            .setMessage("App 里的「本地部署」走 OpenAI 兼容协议，标准做法：\n\n"
                + "1. 在「对话大模型」里下载一个 GGUF（1.5B Q4 最稳）\n"
                + "2. 用 llama.cpp / Ollama / MNN Chat 起服务（推荐 8080 端口）\n"
                + "3. 设置 → 本地推理地址 填 http://127.0.0.1:8080/v1\n"
                + "4. 回来点「检测」\n\n" + cmd)
            .setPositiveButton("知道了", null)
            .show();
    }

    private void genVideo() {
        // Generation is refused until a video model is stored, since that name is sent with the
        // request.
        if (Prefs.videoModel(this).length() == 0) {
            toast("先去模型中心选一个视频模型");
            return;
        }
        inputDialog("视频提示词", "海边日落，慢推镜头，暖色调", "", false,
            new Input() { public void ok(final String prompt) {
                // An empty prompt closes the dialog silently without sending anything.
                if (prompt.length() == 0) return;
                toast("已提交，出片可能要几分钟…");
                // The request runs off the UI thread and may take minutes; the result dialog is
                // posted back through runOnUiThread, or a toast if the screen was left meanwhile.
                new Thread(new Runnable() { public void run() {
                    final String r = Api.generateVideo(Prefs.localBase(SettingsActivity.this),
                        Prefs.localKey(SettingsActivity.this),
                        Prefs.videoModel(SettingsActivity.this), prompt);
                    runOnUiThread(new Runnable() { public void run() {
                        String msg = r.startsWith("ERR") ? r : "已生成：\n" + r;
                        if (isFinishing() || isDestroyed()) { Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show(); return; }
                        new AlertDialog.Builder(SettingsActivity.this, R.style.M3Dialog)
                            .setTitle("视频生成").setMessage(msg)
                            .setPositiveButton("好", null).show(); } });
                } }).start();
            } });
    }

    private void testApi() {
        // Base and key are read on the UI thread before the worker starts, so the test uses the
        // values current at tap time.
        final String b = Prefs.apiBase(this), k = Prefs.apiKey(this);
        toast("测试中…");
        new Thread(new Runnable() { public void run() {
            final String r = Api.ping(b, k);
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing() || isDestroyed()) return;
                new AlertDialog.Builder(SettingsActivity.this, R.style.M3Dialog)
                    .setTitle("API 连通性").setMessage(r).setPositiveButton("好", null).show(); } });
        } }).start();
    }

    private void testLocal() {
        toast("探测中…");
        new Thread(new Runnable() { public void run() {
            // Probes the usual local ports; on success fi.base holds the responding address and
            // fi.models its model list.
            final LocalSvc.Info fi = LocalSvc.probe(SettingsActivity.this, true);
            Api.ping(fi.ok() ? fi.base : Prefs.localBase(SettingsActivity.this), Prefs.localKey(SettingsActivity.this));
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing() || isDestroyed()) return;
                // localState is null when the status row was built without a subtitle, so the
                // check avoids a crash.
                if (localState != null)
                    localState.setText(fi.ok()
                        ? "已连通 · " + fi.base + " · " + fi.models.size() + " 个模型"
                        : "没探测到，服务没在跑");
                String msg = fi.ok()
                    ? "通了：" + fi.base + "\n可用模型：" + (fi.models.isEmpty() ? "（服务未提供列表）" : fi.models.toString())
                    : "所有常见端口都没应答。\n\n" + LocalSvc.help(SettingsActivity.this);
                new AlertDialog.Builder(SettingsActivity.this, R.style.M3Dialog)
                    .setTitle(fi.ok() ? "本地推理服务" : "本地推理服务没起来")
                    .setMessage(msg)
                    .setNegativeButton("关", null)
                    .setPositiveButton(fi.ok() ? "好" : "复制启动命令", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            // Only the failure dialog's positive button does something: it copies
                            // the start command; on success it just closes.
                            if (!fi.ok()) { copy(LocalSvc.startCmd(SettingsActivity.this)); toast("已复制"); }
                        }
                    }).show();
            } });
        } }).start();
    }

    // ----- 模型存放位置：共享(/sdcard) 让终端/外部服务直接读到 -------------
    private boolean sharedStore() {
        // A pure prefix test, so any model directory under /sdcard counts as shared.
        return Prefs.modelDir(this).startsWith("/sdcard");
    }

    private void pickStore() {
        final String[] opts = {
            "应用私有（默认，稳，但外部服务读不到）",
            "公共目录 " + LocalSvc.sharedDir() + "（推荐，配合 llama-server）"};
        int sel = sharedStore() ? 1 : 0;
        new AlertDialog.Builder(this, R.style.M3Dialog)
            .setTitle("模型存哪里")
            .setSingleChoiceItems(opts, sel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    d.dismiss();
                    boolean shared = (w == 1);
                    // The storage choice is applied before the permission check, so picking shared
                    // switches the setting even while access is still missing.
                    LocalSvc.useShared(SettingsActivity.this, shared);
                    if (shared && !LocalSvc.hasAllFiles(SettingsActivity.this)) {
                        new AlertDialog.Builder(SettingsActivity.this, R.style.M3Dialog)
                            .setTitle("要一个权限")
                            .setMessage("写公共目录需要「所有文件访问权限」，去系统设置里给 LocalCore 打开，回来就能用。")
                            .setNegativeButton("稍后", null)
                            .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d2, int w2) { LocalSvc.askAllFiles(SettingsActivity.this); }
                            }).show();
                    }
                    // The toast repeats the hint over the permission dialog, telling the user to
                    // grant access before downloading.
                    if (shared && !LocalSvc.hasAllFiles(SettingsActivity.this))
                        toast("先授权，再下载模型");
                    fill();
                }
            }).show();
    }

    private void copy(String s) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The clip is plain text; the label only names the clip entry.
            cm.setPrimaryClip(ClipData.newPlainText("ds", s));
            toast("已复制");
        } catch (Exception e) { }
    }

    private void openHub(String cat) {
        // Hands the category to ModelHubActivity through the same "cat" extra key this activity
        // reads.
        Intent i = new Intent(this, ModelHubActivity.class);
        i.putExtra("cat", cat);
        startActivity(i);
    }

    /**
     * Refilling on resume picks up changes made in the hub, the system settings pages or the
     * service; the body check skips any resume before build() has run.
     */
    @Override protected void onResume() { super.onResume(); if (body != null) fill(); }

    /**
     * Adds a section header to body and opens a new rounded card as group, so every following row
     * lands in this card until the next section() call.
     */
    private void section(String title) {
        TextView h = Ui.labelLarge(this, title, 0xFF49454F);
        h.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        h.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 8));
        body.addView(h);
        // 一组行共用一张圆角卡片
        group = Ui.col(this);
        group.setBackground(Ui.fill(0xFFF7F2FA, this, 12));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        glp.setMargins(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 6));
        body.addView(group, glp);
    }

    /**
     * Prefills the field with value and reports the trimmed text to cb only on Save; Cancel and
     * dismissing call nothing.
     */
    private void inputDialog(String title, String hint, String value, boolean secret, final Input cb) {
        final EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        e.setSingleLine(!secret);
        if (secret) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        int p = Ui.dp(this, 16);
        LinearLayout box = Ui.col(this);
        box.setPadding(p, Ui.dp(this, 8), p, 0);
        box.addView(e);
        new AlertDialog.Builder(this, R.style.M3Dialog)
            .setTitle(title)
            .setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { cb.ok(e.getText().toString().trim()); }
            })
            .show();
    }

    /**
     * Shows a tappable list with the first checked index marked (none if checked is empty); a tap
     * closes the dialog and passes the item index to cb.
     */
    private void listDialog(String title, String[] items, int[] checked, final Pick cb) {
        new AlertDialog.Builder(this, R.style.M3Dialog)
            .setTitle(title)
            .setSingleChoiceItems(items, checked.length > 0 ? checked[0] : -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { d.dismiss(); cb.at(w); }
            })
            .show();
    }

    /**
     * Short toast on this activity; all callers invoke it on the UI thread.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
