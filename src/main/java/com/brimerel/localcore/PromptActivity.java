/*
 * Shows, and lets the user edit, the prompt pieces that go into the system message. Editable
 * pieces are the user's name, the persona and the extra requirements. Read-only pieces are
 * long-term memory, the fixed mode prompts and the sampling settings. `onCreate` styles the window
 * and calls `build`, which makes the fixed frame once. `fill` then redraws the scrolling list of
 * sections. Each edit button opens `multi`, whose `Save` callback writes the new value through
 * `Prefs` and calls `fill` again, so the page always shows the stored values.
 */
package com.brimerel.localcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 展示并编辑拼进 system 消息的各段提示词。
 */
public class PromptActivity extends Activity {

    private int statusH;
    private LinearLayout body;
    private LinearLayout extraBox;
    private LinearLayout personaBox;

    /**
     * The window bar flags and colours are set before `build`, so the first frame already has the
     * light status bar styling.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(0xFFFFFBFE);
        w.setNavigationBarColor(0xFFFFFBFE);
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        statusH = barHeight();
        build();
    }

    /**
     * The transition is applied after `super.finish()`, so closing uses the same `m3_in`/`m3_out`
     * pair that `build` applies when opening.
     */
    @Override public void finish() {
        super.finish();
        overridePendingTransition(R.anim.m3_in, R.anim.m3_out);
    }

    /**
     * Looks up the platform's `status_bar_height` dimension by name. `getIdentifier` returns 0
     * when no such resource exists, and then 24dp is used instead.
     */
    private int barHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : Ui.dp(this, 24);
    }

    /**
     * Builds the parts that never change: a top bar with a back button, a divider, and a scroll
     * view whose `body` column is refilled by `fill`.
     */
    private void build() {
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFFFFBFE);

        View back = Ui.iconButton(this, R.drawable.ic_back, 0xFF1C1B1F);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        root.addView(Ui.topBar(this, "模型调教", back, null));
        root.addView(Ui.divider(this));

        ScrollView scroll = new ScrollView(this);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 28));
        scroll.addView(body);
        // A height of 0 with weight 1 makes the scroll view take all the height left under the top
        // bar and divider.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        overridePendingTransition(R.anim.m3_in, R.anim.m3_out);
        fill();
    }

    /**
     * Can run many times: once from `build`, then after every save or reset. It rebuilds every
     * section from what is stored right now.
     */
    private void fill() {
        // Clearing first stops a redraw from adding a second copy of every section.
        body.removeAllViews();

        hint("每次发消息，按这个顺序拼 system 消息：人格 → 追加要求 → 长期记忆 → 模式提示 → 搜索提示。都在请求体的 messages 里，模型看到的就是这些字。");

        note("云端 API 与本地模型走同一套提示词，不分开调。");

        body.addView(sectionTitle("我的称呼"));
        String u = Prefs.userName(this);
        // An empty stored name only changes what is displayed. The edit dialog still opens with
        // the real empty value.
        body.addView(block(u.length() == 0 ? "（空，模型会先问你）" : u, 0xFFE8DEF8, 0xFF1D192B));
        body.addView(action("改称呼", new View.OnClickListener() {
            public void onClick(View v) {
                multi("模型该怎么称呼你", Prefs.userName(PromptActivity.this), new Save() {
                    public void ok(String s) {
                        // Only the name is trimmed before saving. Persona and extra requirements
                        // are stored exactly as typed.
                        Prefs.setUserName(PromptActivity.this, s.trim());
                        fill();
                    }
                });
            }
        }));

        body.addView(sectionTitle("人格（可改，立即生效）"));
        // `personaBox` and `extraBox` get a new view on every `fill`, so they always point at the
        // blocks currently on screen.
        personaBox = block(Prefs.persona(this), 0xFFEADDFF, 0xFF21005D);
        body.addView(personaBox);
        body.addView(action("改人格", new View.OnClickListener() {
            public void onClick(View v) {
                multi("人格", Prefs.persona(PromptActivity.this), new Save() {
                    public void ok(String s) { Prefs.setPersona(PromptActivity.this, s); fill(); }
                });
            }
        }));
        body.addView(action("恢复默认人格", new View.OnClickListener() {
            public void onClick(View v) {
                // Resetting writes the default persona over any custom one. `fill` then redraws
                // the page before the toast confirms the reset.
                Prefs.setPersona(PromptActivity.this, Prefs.DEFAULT_PERSONA);
                fill();
                toast("已恢复默认");
            }
        }));

        body.addView(sectionTitle("追加要求（可空）"));
        String ex = Prefs.extra(this);
        extraBox = block(ex.length() == 0 ? "（空）" : ex, 0xFFECE6F0, 0xFF49454F);
        body.addView(extraBox);
        body.addView(action("改追加要求", new View.OnClickListener() {
            public void onClick(View v) {
                multi("追加要求", Prefs.extra(PromptActivity.this), new Save() {
                    public void ok(String s) { Prefs.setExtra(PromptActivity.this, s); fill(); }
                });
            }
        }));

        // Memory is shown but cannot be edited here. It has no action button, and an empty result
        // shows a placeholder instead.
        body.addView(sectionTitle("长期记忆（自动注入）"));
        String mem = Memory.prompt(this);
        body.addView(block(mem.length() == 0
                ? "（还没存过，回答下面点「记住」会存进来）" : mem,
                0xFFECE6F0, 0xFF49454F));

        // These blocks show fixed text built inside this class. None of them has an edit action.
        body.addView(sectionTitle("模式提示（写死，只读）"));
        body.addView(block("普通对话\n（不加任何模式提示，只有上面的人格与记忆）",
                0xFFF7F2FA, 0xFF49454F));
        body.addView(block("Agent·代码\n" + codePrompt(), 0xFFF7F2FA, 0xFF49454F));
        body.addView(block("Agent·全权\n" + agentPrompt(this), 0xFFF7F2FA, 0xFF49454F));
        body.addView(block("助理\n" + ASSIST_PROMPT + "<读屏文本>", 0xFFF7F2FA, 0xFF49454F));
        body.addView(block("智能搜索开着时追加\n" + SEARCH_PROMPT,
                0xFFF7F2FA, 0xFF49454F));

        body.addView(sectionTitle("采样参数"));
        body.addView(block(
                "temperature " + Prefs.temperature(this)
                        + " · max_tokens " + Prefs.maxTokens(this)
                        + " · stream " + Prefs.stream(this)
                        + "\n深度思考 " + (Prefs.thinking(this) ? "开（API 侧切 deepseek-reasoner）" : "关"),
                0xFFF7F2FA, 0xFF49454F));
    }

    /** 助理模式提示，后面接读屏文本。 */
    static final String ASSIST_PROMPT = "你是常驻助理，回答简短直接。\n当前屏幕内容：";
    /** 智能搜索开着时追加的提示。 */
    static final String SEARCH_PROMPT = "用户在开启智能搜索的状态下提问，回答时优先给出可核验的来源与链接。";

    static String codePrompt() {
        return "你是代码执行助手。需要跑代码时只输出一个代码块，语言标 sh 或 python，"
                + "例如：\n```sh\nls -la\n```\n"
                + "App 会把代码交给本机执行服务运行，并把它返回的 stdout 贴回来。"
                + "不能执行时就用文字解释，不要编造执行结果。";
    }

    /**
     * The screen size is read from the display metrics each time this runs. On a 1080 by 2400
     * pixel display, the last rule ends with "1080x2400".
     */
    static String agentPrompt(android.content.Context c) {
        return "你是手机操作助手。用户会用一句话让你操作手机。\n"
                + "你只能输出一个 json 代码块，不要解释：\n"
                + "{\"actions\":[{\"action\":\"open\",\"app\":\"微信\"},{\"action\":\"click\",\"x\":540,\"y\":1200}]}\n"
                + "动作：open(app 或 pkg) / click(x,y) / long_press(x,y) / swipe(x1,y1,x2,y2,ms) / "
                + "type(text) / back / home / recents / read\n"
                + "规则：不确定就先只返回 read；一次最多 4 个动作；坐标是屏幕像素，本机 "
                + c.getResources().getDisplayMetrics().widthPixels + "x"
                + c.getResources().getDisplayMetrics().heightPixels + "。";
    }

    // ---------- UI 积木 ----------

    private TextView sectionTitle(String s) {
        TextView tv = Ui.labelLarge(this, s, 0xFF6750A4);
        tv.setPadding(Ui.dp(this, 4), Ui.dp(this, 20), 0, Ui.dp(this, 8));
        return tv;
    }

    private void hint(String s) {
        TextView tv = Ui.tv(this, s, 12, 0xFF49454F);
        tv.setBackground(Ui.fill(0xFFF3EDF7, this, 12));
        tv.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        body.addView(tv);
    }

    private void note(String s) {
        TextView tv = Ui.tv(this, s, 11.5f, 0xFF31111D);
        tv.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), 0, 0);
        body.addView(tv);
    }

    /**
     * Returns a padded, rounded box with full width and content height. Its text can be
     * selected, so a long press can copy it. Callers may keep the returned box, as `fill` does for
     * the persona and extra blocks.
     */
    private LinearLayout block(String text, int bg, int fg) {
        LinearLayout wrap = Ui.col(this);
        wrap.setBackground(Ui.fill(bg, this, 12));
        wrap.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 6);
        wrap.setLayoutParams(lp);

        TextView tv = Ui.tv(this, text, 13, fg);
        tv.setTextIsSelectable(true); // 可长按复制
        tv.setLineSpacing(Ui.dp(this, 2), 1f);
        wrap.addView(tv);
        return wrap;
    }

    /**
     * A wrap-content-wide text button, 36dp tall, with its label centred vertically.
     */
    private TextView action(String text, View.OnClickListener l) {
        TextView tv = Ui.textButton(this, text);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 36));
        lp.topMargin = Ui.dp(this, 2);
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 12), 0);
        tv.setOnClickListener(l);
        return tv;
    }

    /**
     * Receives the edited text when the dialog's save button is pressed. Cancelling never calls
     * it.
     */
    private interface Save { void ok(String s); }

    /**
     * Opens a multi-line editor that starts with `value`. Save passes the untrimmed text to `cb`.
     * Cancel has a null listener, so it only closes the dialog.
     */
    private void multi(String title, String value, final Save cb) {
        final EditText et = new EditText(this);
        et.setText(value);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        et.setMinLines(6);
        et.setGravity(Gravity.TOP);
        LinearLayout box = Ui.col(this);
        box.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), 0);
        box.addView(et);
        new AlertDialog.Builder(this, R.style.M3Dialog)
                .setTitle(title)
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) { cb.ok(et.getText().toString()); }
        }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
