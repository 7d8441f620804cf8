/*
 * Lets the user define a custom reading voice from language, style, base engine, pitch, rate,
 * emotion and an optional reference clip, then writes it as a folder under the app's external
 * "voices" directory and adds a record to a JSON list kept through Prefs. build() creates the form
 * once and binds chips and seek bars directly to the activity's fields. Recording
 * (startRec/stopRec) or picking a file (onActivityResult) sets refPath and refFile. forge() checks
 * the name, writes voicepack.json and README.md, copies the clip in and rewrites the JSON with the
 * copy's path, then appends the record. renderList() rebuilds the existing-voice rows from the
 * stored list after every change.
 */
package com.brimerel.localcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 自造朗读声线：填参数 + 录或选一段 10~30 秒参考音，本地生成"声线包"目录。
// 声线包 = voicepack.json（参数+参考音频指针）+ README.md（载入说明）+ 参考音副本。
public class TtsForgeActivity extends Activity {
    /**
     * Status bar height in pixels, assigned once in onCreate from barHeight().
     */
    private int statusH;

    // 当前编辑的声线
    private String lang = "zh", style = "温柔", base = "piper";
    /**
     * Pitch and rate are percentages on a 60..160 scale and emo runs 0..100. The defaults match
     * the seek bars' starting positions and the "· 100" / "· 50" label texts set in build().
     */
    private int pitch = 100, rate = 100, emo = 50;
    /**
     * Absolute path of the current reference clip, or null when there is none. forge() then stores
     * "" as the record's ref and writes n_sample 0.
     */
    private String refPath;           // 录音或选的参考音文件
    /**
     * rec is non-null only between startRec and stopRec, and recording decides which of the two
     * the button calls. recFile stays set after stopping so stopRec can adopt it as the reference.
     */
    private File recFile; private MediaRecorder rec; private boolean recording;

    /**
     * Kept as fields because the chip and seek callbacks, forge() and renderList() update these
     * views after build() has run.
     */
    private EditText nameIn; private TextView refLabel, pitchLabel, rateLabel, emoLabel;
    private LinearLayout voiceList;

    /**
     * Every recording, picked clip and pack folder lives under this app-specific "voices"
     * directory, which is created on first use.
     */
    public static File voiceDir(Activity a) {
        File d = new File(a.getExternalFilesDir(null), "voices");
        if (!d.exists()) d.mkdirs(); return d;
    }

    /** 已有声线数据 */
    public static class Voice {
        /**
         * created holds epoch milliseconds. ref holds a path string, or "" when the voice has no
         * clip.
         */
        public String id, name, lang, style, base, ref; public int pitch = 100, rate = 100, emo = 50; public long created;
        /**
         * Writes the same keys that from() reads, so the stored list round-trips. A JSONException
         * is swallowed and a partly filled object is returned.
         */
        public JSONObject toJson() { JSONObject o = new JSONObject(); try {
            o.put("id", id); o.put("name", name); o.put("lang", lang); o.put("style", style);
            o.put("base", base); o.put("ref", ref); o.put("pitch", pitch); o.put("rate", rate);
            o.put("emo", emo); o.put("created", created); } catch (Exception ignored) {} return o; }
        /**
         * Missing keys fall back to lang "zh", style "标准播报", base "piper", pitch and rate 100, emo
         * 50 and created 0. id, name and ref become "" through optString.
         */
        public static Voice from(JSONObject o) { Voice v = new Voice();
            v.id = o.optString("id"); v.name = o.optString("name"); v.lang = o.optString("lang", "zh");
            v.style = o.optString("style", "标准播报"); v.base = o.optString("base", "piper");
            v.ref = o.optString("ref"); v.pitch = o.optInt("pitch", 100); v.rate = o.optInt("rate", 100);
            v.emo = o.optInt("emo", 50); v.created = o.optLong("created"); return v; }
    }

    /**
     * Parses the stored string fresh on every call. An error at entry k still returns entries
     * 0..k-1, and a malformed string gives an empty list.
     */
    public static List<Voice> voices(Activity a) {
        List<Voice> r = new ArrayList<>();
        try { JSONArray arr = new JSONArray(Prefs.voicesJson(a)); for (int i = 0; i < arr.length(); i++) r.add(Voice.from(arr.getJSONObject(i))); } catch (Exception ignored) {}
        return r;
    }
    /**
     * Replaces the whole stored string, so callers must load the list, change it, then save it.
     */
    private static void saveVoices(Activity a, List<Voice> list) {
        JSONArray arr = new JSONArray(); for (Voice v : list) arr.put(v.toJson());
        Prefs.setVoicesJson(a, arr.toString());
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow(); w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(0xFFFFFBFE); w.setNavigationBarColor(0xFFFFFBFE);
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // renderList() has to run after build(), because voiceList is only assigned inside
        // build().
        statusH = barHeight(); build(); renderList();
        Tts.get().init(this, null);
    }

    /**
     * The custom animation is applied after finishing, so the back button in the top bar also
     * closes the screen with the m3 transition.
     */
    @Override public void finish() { super.finish(); overridePendingTransition(R.anim.m3_in, R.anim.m3_out); }

    /**
     * Uses the platform's status_bar_height dimen when it exists. If the lookup returns id 0, it
     * falls back to 24dp.
     */
    private int barHeight() { int id = getResources().getIdentifier("status_bar_height", "dimen", "android"); return id > 0 ? getResources().getDimensionPixelSize(id) : Ui.dp(this, 24); }

    private void build() {
        LinearLayout page = Ui.col(this); page.setBackgroundColor(0xFFFFFBFE);
        View back = Ui.iconButton(this, R.drawable.ic_back, 0xFF1C1B1F); back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); }});
        page.addView(Ui.topBar(this, "自造朗读声线", back, null));
        page.addView(Ui.divider(this));

        ScrollView sc = new ScrollView(this); LinearLayout body = Ui.col(this);
        body.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 30));

        TextView intro = Ui.tv(this, "填好参数、留一段 10~30 秒参考音，就能生成自己的音色包。参考音用于零样本克隆，参数用于波形微调。", 12.0f, 0xFF49454F);
        intro.setPadding(0, 0, 0, Ui.dp(this, 12));
        body.addView(intro);

        // 名称
        body.addView(label("声线名称"));
        nameIn = new EditText(this); nameIn.setHint("例如：老王播报"); nameIn.setTextSize(15); nameIn.setBackground(Ui.fieldBox(this)); nameIn.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        body.addView(nameIn, cardLp());

        // 语言
        body.addView(label("语言"));
        // Chip labels and codes are parallel arrays whose order must match langIdx(). For example,
        // chip 4 selects "mix". Picking a language also re-renders the voice list.
        body.addView(chips(new String[]{"zh 中文", "en 英文", "ja 日语", "ko 韩语", "mix 中英混"}, langIdx(), new Pick() { public void at(int i) { lang = new String[]{"zh","en","ja","ko","mix"}[i]; renderList(); } }));

        // 风格
        body.addView(label("音色风格"));
        // The code array must stay in the same order as the labels and as styleIdx(), because the
        // chip index alone selects the style.
        body.addView(chips(new String[]{"温柔", "标准播报", "萝莉", "少年", "大叔", "新闻", "旁白", "兴奋"}, styleIdx(), new Pick() { public void at(int i) { style = new String[]{"温柔","标准播报","萝莉","少年","大叔","新闻","旁白","兴奋"}[i]; styleIdx(); } }));

        // 基座
        body.addView(label("基座模型"));
        // Index 3 stores "gpt-sovits", which forge() handles in its final README branch. The order
        // must match baseIdx().
        body.addView(chips(new String[]{"Piper VITS（轻量）", "Kokoro-82M", "MeloTTS", "GPT-SoVITS 零样本"}, baseIdx(), new Pick() { public void at(int i) { base = new String[]{"piper","kokoro","melo","gpt-sovits"}[i]; } }));

        // 参考音
        body.addView(label("参考音频"));
        LinearLayout refRow = Ui.row(this);
        // Request code 11 is the value onActivityResult checks before it copies the picked audio.
        TextView pick = Ui.tonalButton(this, "选择音频文件"); pick.setBackground(Ui.fill(0xFFEADDFF, this, 12)); pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("audio/*"); startActivityForResult(Intent.createChooser(i, "选参考音"), 11); }});
        refRow.addView(pick);
        refRow.addView(Ui.hspace(this, 8));
        TextView recBtn = Ui.button(this, "● 现场录", 0xFFF9DEDC, 0xFF410E0B, 20);
        recBtn.setTag(false);
        // The recording field, not the button text, decides whether this tap starts or stops the
        // recorder.
        recBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (!recording) startRec(recBtn); else stopRec(recBtn); } });
        refRow.addView(recBtn);
        body.addView(refRow, cardLp());
        refLabel = Ui.tv(this, "还没选参考音（可选，没有就纯参数合成）", 11.5f, 0xFF49454F); refLabel.setPadding(0, Ui.dp(this, 6), 0, 0);
        body.addView(refLabel);

        // 参数
        body.addView(pitchLabel = label("音高 · 100")); body.addView(seek(60, 160, pitch, new Value() { public void at(int v) { pitch = v; pitchLabel.setText("音高 · " + v); }}));
        body.addView(rateLabel = label("语速 · 100")); body.addView(seek(60, 160, rate, new Value() { public void at(int v) { rate = v; rateLabel.setText("语速 · " + v); }}));
        body.addView(emoLabel = label("情绪强度 · 50")); body.addView(seek(0, 100, emo, new Value() { public void at(int v) { emo = v; emoLabel.setText("情绪强度 · " + v); }}));

        // 操作
        LinearLayout act = Ui.row(this); act.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 8));
        TextView tryBtn = Ui.tonalButton(this, "试听"); tryBtn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // English and Japanese get their own sample text, and every other language (zh, ko, mix)
        // gets the Chinese one. Pitch is scaled by emoCurve(). For example, pitch 120 with emo 90
        // gives 1.2 × 1.1 = 1.32, and rate 80 gives 0.8.
        tryBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { String sample = lang.equals("en") ? "This is my new voice. How does it sound?" : (lang.equals("ja") ? "これは新しい声です。どうですか。" : "你好，这是我的新声线，听起来还行吧。"); Tts.get().speakEx(TtsForgeActivity.this, sample, pitch / 100f * emoCurve(), rate / 100f); toast("试听走系统引擎，生成后由基座模型接管"); } });
        act.addView(tryBtn); act.addView(Ui.hspace(this, 10));
        TextView gen = Ui.button(this, "生成声线包", 0xFF6750A4, 0xFFFFFFFF, 20);
        gen.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        gen.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { forge(); } });
        act.addView(gen);
        body.addView(act);

        // 已有
        body.addView(label("已有声线")); voiceList = Ui.col(this); body.addView(voiceList);
        // The ScrollView gets height 0 with weight 1, so it fills the space under the top bar and
        // divider.
        sc.addView(body); page.addView(sc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(page);
        overridePendingTransition(R.anim.m3_in, R.anim.m3_out);
    }

    private interface Value { void at(int v); }
    private interface Pick { void at(int i); }

    /**
     * Maps emo 0..100 to 0.875..1.125, with 50 giving exactly 1.0. For example, emo 70 gives 1 +
     * 20/400 = 1.05.
     */
    private float emoCurve() { return 1.0f + (emo - 50) / 400f; }

    private LinearLayout.LayoutParams cardLp() { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.setMargins(0, Ui.dp(this, 6), 0, Ui.dp(this, 12)); return lp; }
    private TextView label(String t) { TextView tv = Ui.tv(this, t, 12.5f, 0xFF1C1B1F, true); tv.setPadding(0, Ui.dp(this, 8), 0, 0); return tv; }
    /**
     * setProgress runs before the listener is attached, so the starting value never triggers cb.
     * Every later value passed to cb stays within min..max.
     */
    private View seek(int min, int max, int def, final Value cb) {
        final SeekBar sb = new SeekBar(this); sb.setMax(max - min); sb.setProgress(def - min);
        sb.setProgressTintList(ColorStateList.valueOf(0xFF6750A4)); sb.setThumbTintList(ColorStateList.valueOf(0xFF6750A4)); sb.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFE7E0EC));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar b, int p, boolean u) { cb.at(p + min); } public void onStartTrackingTouch(SeekBar b) {} public void onStopTrackingTouch(SeekBar b) {} });
        return sb;
    }

    /**
     * The preselected chip gets the initial highlight. A click restyles every child of the row
     * with the clicked one marked, then calls cb. Each child is cast to TextView, so the row must
     * contain only chips.
     */
    private LinearLayout chips(String[] items, int selected, final Pick cb) {
        final LinearLayout row = Ui.row(this); row.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 12));
        for (int i = 0; i < items.length; i++) {
            final int idx = i; boolean on = i == selected;
            TextView c = Ui.tv(this, items[i], 12.5f, on ? 0xFF21005D : 0xFF49454F, on); c.setPadding(Ui.dp(this, 11), Ui.dp(this, 7), Ui.dp(this, 11), Ui.dp(this, 7));
            c.setBackground(on ? Ui.fill(0xFFEADDFF, this, 8) : Ui.stroke(0xFFFFFBFE, this, 8, 1, 0xFFCAC4D0)); c.setClickable(true);
            c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { for (int k = 0; k < row.getChildCount(); k++) { TextView o = (TextView) row.getChildAt(k); boolean sel = (k == idx); o.setBackground(Ui.fill(sel ? 0xFF6750A4 : 0xFFECE6F0, TtsForgeActivity.this, 14)); o.setTextColor(sel ? 0xFFFFFFFF : 0xFF49454F); o.setTypeface(sel ? Ui.medium() : Ui.regular()); } cb.at(idx); } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.setMargins(0, 0, Ui.dp(this, 6), 0); row.addView(c, lp);
        }
        return row;
    }

    /**
     * Returns 0 when lang matches no code, so an unknown value highlights the first chip.
     */
    private int langIdx() { String[] ls = {"zh","en","ja","ko","mix"}; for (int i = 0; i < ls.length; i++) if (ls[i].equals(lang)) return i; return 0; }
    private int styleIdx() { String[] ss = {"温柔","标准播报","萝莉","少年","大叔","新闻","旁白","兴奋"}; for (int i = 0; i < ss.length; i++) if (ss[i].equals(style)) return i; return 0; }
    private int baseIdx() { String[] bs = {"piper","kokoro","melo","gpt-sovits"}; for (int i = 0; i < bs.length; i++) if (bs[i].equals(base)) return i; return 0; }

    /**
     * Without RECORD_AUDIO this only asks for the permission (request 21) and returns. Nothing
     * here starts recording after the grant, so the user has to tap again.
     */
    private void startRec(TextView btn) {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 21); return; }
        // MediaRecorder needs source, format and encoder set before the output file, then prepare
        // and start, in that order. The 22050 Hz rate matches the sample_rate that forge() writes
        // into voicepack.json.
        try { File dir = voiceDir(this); recFile = new File(dir, "ref_" + System.currentTimeMillis() + ".m4a"); rec = new MediaRecorder(); rec.setAudioSource(MediaRecorder.AudioSource.MIC); rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); rec.setAudioSamplingRate(22050); rec.setAudioEncodingBitRate(64000); rec.setOutputFile(recFile.getAbsolutePath()); rec.prepare(); rec.start(); recording = true; btn.setText("■ 停止"); toast("开始录，读一段 10~30 秒的话"); }
        catch (Exception e) { if (rec != null) { rec.release(); rec = null; } toast("录音失败：" + e.getMessage()); }
    }
    /**
     * The recorder is released whether or not stop succeeds. A failed stop is shown and its file is
     * not adopted; otherwise the file is adopted if it exists. Its size is shown in whole KB, so
     * 70000 bytes shows as 68 KB.
     */
    private void stopRec(TextView btn) {
        boolean ok = false;
        try { if (rec != null) { rec.stop(); ok = true; } } catch (Exception e) { toast("录音失败：" + e.getMessage()); }
        if (rec != null) { rec.release(); rec = null; }
        recording = false; btn.setText("● 现场录"); if (ok && recFile != null && recFile.exists()) { refPath = recFile.getAbsolutePath(); refLabel.setText("参考音：录音 " + (recFile.length() / 1024) + " KB"); refFile = recFile; }
    }

    /**
     * The file that forge() copies into the pack. Recording and picking set it together with
     * refPath.
     */
    private File refFile;
    /**
     * Copies the picked content URI into a local .dat file, so later steps have a real File to
     * copy. copy's loop stops when read returns 0 or -1.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == 11 && res == RESULT_OK && data != null && data.getData() != null) {
            try { Uri u = data.getData(); File out = new File(voiceDir(this), "ref_" + System.currentTimeMillis() + ".dat");
                copy(getContentResolver().openInputStream(u), out); refFile = out; refPath = out.getAbsolutePath(); refLabel.setText("参考音已选：" + (out.length() / 1024) + " KB"); }
            catch (Exception e) { toast("读取失败：" + e.getMessage()); }
        }
    }

    /** 生成声线包：写到本地 voices 目录。 */
    private void forge() {
        // The name is trimmed first, so a name made only of spaces is rejected as empty.
        String name = nameIn.getText().toString().trim(); if (name.length() == 0) { toast("先起个名字"); return; }
        // Names must be unique because "custom:" + name is the key used for selection and
        // deletion. The comparison is exact and case-sensitive.
        List<Voice> all = voices(this); for (Voice v : all) if (v.name.equals(name)) { toast("这个名字有了"); return; }
        // The id "v" + millis also names the folder. created comes from a second clock read, so it
        // can differ slightly from the id.
        Voice v = new Voice(); v.id = "v" + System.currentTimeMillis(); v.name = name; v.lang = lang; v.style = style; v.base = base; v.pitch = pitch; v.rate = rate; v.emo = emo; v.created = System.currentTimeMillis(); v.ref = refPath == null ? "" : refPath;
        File dir = new File(voiceDir(this), v.id); dir.mkdirs();
        try {
            // The base choice is stored under the key "engine". n_sample is 1 only when a
            // reference path exists.
            JSONObject pack = new JSONObject(); pack.put("id", v.id); pack.put("name", name); pack.put("lang", lang); pack.put("style", style); pack.put("engine", base); pack.put("pitch", pitch); pack.put("rate", rate); pack.put("emo", emo); pack.put("ref", v.ref); pack.put("sample_rate", 22050); pack.put("n_sample", refPath == null ? 0 : 1); pack.put("created", v.created);
            // toString(2) writes the JSON indented by two spaces, in UTF-8.
            java.io.FileOutputStream fo = new java.io.FileOutputStream(new File(dir, "voicepack.json")); try { fo.write(pack.toString(2).getBytes("UTF-8")); } finally { fo.close(); }
            // The instructions depend on base. Anything other than piper, kokoro or melo falls
            // through to the GPT-SoVITS text.
            String readme = "# " + name + "\n\n" +
                    "engine: " + base + "\nlang: " + lang + "\nstyle: " + style + "\npitch: " + pitch + "%\nrate: " + rate + "%\nemo: " + emo + "\n\n" +
                    (base.equals("piper") ? "用 piper 载入：piper --model <base.onnx> --config <json> --output_raw | aplay -r 22050 -f S16_LE -t raw -\n" :
                     base.equals("kokoro") ? "用 kokoro 载入：把 voicepack.json 映射到 kokoro 的 voice 参数，音色向 ref 参考音靠。\n" :
                     base.equals("melo") ? "用 MeloTTS 微调：python train.py --config voicepack.json --ref ref.dat\n" :
                     "GPT-SoVITS 零样本：python api.py 后把 ref.dat 作为参考音上传。\n");
            java.io.FileOutputStream fr = new java.io.FileOutputStream(new File(dir, "README.md")); try { fr.write(readme.getBytes("UTF-8")); } finally { fr.close(); }
            // 复制参考音
            if (refFile != null && refFile.exists()) { File dst = new File(dir, "ref" + ext(refFile.getName())); copy(new java.io.FileInputStream(refFile), dst); v.ref = dst.getAbsolutePath(); pack.put("ref", v.ref); java.io.FileOutputStream fo2 = new java.io.FileOutputStream(new File(dir, "voicepack.json")); try { fo2.write(pack.toString(2).getBytes("UTF-8")); } finally { fo2.close(); } }
        } catch (Exception e) { deleteRec(dir); toast("写入失败：" + e.getMessage()); return; }
        // The record is saved only after every file write, the clip copy included, has finished
        // without an exception; a failed pack's folder is removed.
        all.add(v); saveVoices(this, all);
        // Clears the reference and the name after a pack is created. Language, style, base and the
        // slider values are kept for the next one.
        refPath = null; refFile = null; refLabel.setText("还没选参考音（可选，没有就纯参数合成）"); nameIn.setText(""); renderList();
        new AlertDialog.Builder(this, R.style.M3Dialog).setTitle("声线包已生成")
                .setMessage("位置：\n" + new File(dir, "voicepack.json").getAbsolutePath() + "\n\n已加入音色列表，可以直接在设置里选为当前朗读音色，或把整个目录丢给 piper / GPT-SoVITS 训练。")
                .setPositiveButton("设为当前", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { Prefs.setTtsVoice(TtsForgeActivity.this, "custom:" + name); toast("已设为当前朗读音色"); } })
                .setNegativeButton("好", null).show();
    }
    /**
     * Uses the last dot, so "a.b.m4a" gives ".m4a". A name with no dot, or with its only dot at
     * position 0, gives ".dat".
     */
    private String ext(String n) { int i = n.lastIndexOf('.'); return i > 0 ? n.substring(i) : ".dat"; }
    /**
     * Copies in to dst and closes both streams either way. A failure throws to the caller, so
     * forge() then saves no voice and a pick adopts no clip.
     */
    private void copy(java.io.InputStream in, File dst) throws java.io.IOException { try { java.io.FileOutputStream out = new java.io.FileOutputStream(dst); try { byte[] b = new byte[32768]; int n; while ((n = in.read(b)) > 0) out.write(b, 0, n); } finally { out.close(); } } finally { in.close(); } }

    /**
     * Rebuilds every row from a fresh read of the stored list, so the view always matches what
     * Prefs holds.
     */
    private void renderList() {
        voiceList.removeAllViews(); List<Voice> all = voices(this);
        if (all.size() == 0) { voiceList.addView(Ui.tv(this, "还没有自造声线", 12.0f, 0xFF49454F)); return; }
        for (final Voice v : all) {
            LinearLayout row = Ui.row(this); row.setBackground(Ui.fill(0xFFF7F2FA, this, 12)); row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10));
            LinearLayout b = Ui.col(this);
            b.addView(Ui.tv(this, v.name, 14.0f, 0xFF1C1B1F, true));
            // The subtitle shows language, style, base, pitch and rate. Emotion is not shown.
            b.addView(Ui.tv(this, v.lang + " · " + v.style + " · " + v.base + " · 音高" + v.pitch + " 语速" + v.rate, 11.0f, 0xFF49454F));
            row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView use = Ui.tv(this, "设为当前", 11.5f, 0xFF6750A4, true); use.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
            use.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) { Prefs.setTtsVoice(TtsForgeActivity.this, "custom:" + v.name); toast("已设为当前朗读音色"); }});
            row.addView(use);
            TextView del = Ui.tv(this, "删除", 11.5f, 0xFFB3261E, false); del.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
            // Reloads the list, removes the first entry with a matching id, saves, and deletes the
            // voice's folder. If the current voice pointed at this one, it resets to "sys_zh_f".
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) {
                List<Voice> left = voices(TtsForgeActivity.this);
                for (int i = 0; i < left.size(); i++) if (left.get(i).id.equals(v.id)) { left.remove(i); break; }
                saveVoices(TtsForgeActivity.this, left); deleteRec(new File(voiceDir(TtsForgeActivity.this), v.id));
                if (("custom:" + v.name).equals(Prefs.ttsVoice(TtsForgeActivity.this))) Prefs.setTtsVoice(TtsForgeActivity.this, "sys_zh_f");
                renderList(); } });
            row.addView(del);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.setMargins(0, 0, 0, Ui.dp(this, 7)); voiceList.addView(row, lp);
        }
    }
    /**
     * Deletes depth-first, so each directory is already empty when its own delete runs.
     */
    private void deleteRec(File f) { if (f == null || !f.exists()) return; if (f.isDirectory()) { File[] cs = f.listFiles(); if (cs != null) for (File c : cs) deleteRec(c); } f.delete(); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Releases a recorder that is still open when the screen is destroyed during a recording. It
     * does not call stop first.
     */
    @Override protected void onDestroy() { if (rec != null) try { rec.release(); } catch (Exception ignored) {} super.onDestroy(); }
}
