/*
 * Wraps one Android TextToSpeech engine in a lazily created singleton and maps voice IDs to
 * language, pitch and speech-rate settings. init creates the engine with the application context.
 * Once the engine reports success, it applies the voice saved in Prefs. speak, speakEx and preview
 * then set parameters and queue text that strip has cleaned of markdown. All calls share the
 * engine and the ready flag, and release clears both so the next init builds a new engine. Every
 * utterance uses QUEUE_FLUSH, so a new one cuts off whatever is still playing.
 */
package com.brimerel.localcore;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/** 系统 TTS + 音色参数（音色ID为空=默认参数；指定=按音色覆写） */
public final class Tts {
    private static Tts inst;
    private TextToSpeech tts;
    private boolean ready, pending;

    public static final String SAMPLE = "你好，我是本机的朗读音色。这是一段试听，用来看语速和音高合不合你口味。";
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized Tts get() { if (inst == null) inst = new Tts(); return inst; }

    public interface Ready { void ready(boolean ok); }

    public void init(final Context c, final Ready cb) {
        // A repeat call does not wait: it reports the current ready flag at once, which is still
        // false while the first initialization is pending.
        if (tts != null) { if (cb != null) cb.ready(ready); return; }
        final Context app = c.getApplicationContext();
        tts = new TextToSpeech(app, new TextToSpeech.OnInitListener() {
            public void onInit(int s) {
                ready = (s == TextToSpeech.SUCCESS);
                if (ready) applyVoice(app, Prefs.ttsVoice(app));
                if (cb != null) cb.ready(ready);
            }
        });
    }

    /** voiceId为空：恢复默认语言/音高/语速 */
    public void applyVoice(Context c, String voiceId) {
        if (tts == null) return;
        if ((voiceId == null) || voiceId.length() == 0) {
            tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
            tts.setPitch(1.0f); tts.setSpeechRate(1.0f); return;
        }
        // Each ID sets language, pitch and rate as its preset does, so nothing left by speakEx
        // carries over; an unknown ID switches to Chinese at the default pitch and rate.
        if (voiceId.equals("sys_zh_f")) { tts.setLanguage(Locale.SIMPLIFIED_CHINESE); tts.setPitch(1.12f); tts.setSpeechRate(1.0f); }
        else if (voiceId.equals("sys_zh_m")) { tts.setLanguage(Locale.SIMPLIFIED_CHINESE); tts.setPitch(0.85f); tts.setSpeechRate(0.98f); }
        else if (voiceId.equals("sys_zh_fast")) { tts.setLanguage(Locale.SIMPLIFIED_CHINESE); tts.setPitch(1.0f); tts.setSpeechRate(1.3f); }
        else if (voiceId.equals("sys_en_f")) { tts.setLanguage(Locale.US); tts.setPitch(1.1f); tts.setSpeechRate(1.0f); }
        else if (voiceId.equals("sys_en_m")) { tts.setLanguage(Locale.US); tts.setPitch(0.85f); tts.setSpeechRate(1.0f); }
        else { tts.setLanguage(Locale.SIMPLIFIED_CHINESE); tts.setPitch(1.0f); tts.setSpeechRate(1.0f); }
    }

    public void speak(Context c, String text, String voiceId) {
        // With no engine yet, this call only starts initialization and the text is not spoken.
        if (tts == null) { init(c, null); return; }
        applyVoice(c, voiceId);
        String u = strip(text);
        if (u.length() == 0) return;
        // Long text is cut to its first 3800 characters.
        if (u.length() > 3800) u = u.substring(0, 3800);
        tts.speak(u, TextToSpeech.QUEUE_FLUSH, null, "ds_" + System.currentTimeMillis());
    }

    /** 直接指定音高/语速（限制在 0.3~2.5） */
    public void speakEx(final Context c, final String text, final float pitch, final float rate) {
        // With no engine yet, the text is spoken once the new engine reports ready.
        if (tts == null) { init(c, new Ready() { public void ready(boolean ok) { if (ok) speakEx(c, text, pitch, rate); } }); return; }
        // Both values are clamped, so a pitch of 3.0 becomes 2.5 and a rate of 0.1 becomes 0.3.
        tts.setPitch(Math.max(0.3f, Math.min(2.5f, pitch)));
        tts.setSpeechRate(Math.max(0.3f, Math.min(2.5f, rate)));
        String u = strip(text);
        if (u.length() == 0) return;
        tts.speak(u, TextToSpeech.QUEUE_FLUSH, null, "dsx_" + System.currentTimeMillis());
    }

    public void stop() { if (tts != null) tts.stop(); }

    /** voiceId → {pitch, rate, lang(0=中,1=英)} */
    public static float[] preset(String vid) {
        if (vid == null) return new float[]{1.0f, 1.0f, 0f};
        if (vid.equals("sys_zh_f")) return new float[]{1.12f, 1.0f, 0f};
        if (vid.equals("sys_zh_m")) return new float[]{0.85f, 0.98f, 0f};
        if (vid.equals("sys_zh_fast")) return new float[]{1.0f, 1.3f, 0f};
        if (vid.equals("sys_en_f")) return new float[]{1.1f, 1.0f, 1f};
        if (vid.equals("sys_en_m")) return new float[]{0.85f, 1.0f, 1f};
        // 其余按 ID 所含关键字映射
        if (vid.contains("huayan_low")) return new float[]{1.10f, 1.12f, 0f};
        if (vid.contains("huayan")) return new float[]{1.12f, 1.0f, 0f};
        if (vid.contains("lessac")) return new float[]{1.02f, 1.0f, 1f};
        if (vid.contains("amy")) return new float[]{1.18f, 1.22f, 1f};
        if (vid.contains("kokoro")) return new float[]{1.06f, 1.04f, 0f};
        if (vid.contains("melo")) return new float[]{0.96f, 0.96f, 0f};
        if (vid.contains("edge")) return new float[]{1.05f, 1.0f, 0f};
        return new float[]{1.0f, 1.0f, 0f};
    }

    /** 试听某音色（空=默认文案）；未初始化先init再播 */
    public void preview(final Context c, final String voiceId, String text) {
        // Null or blank text falls back to SAMPLE.
        final String say = (text == null || text.trim().length() == 0) ? SAMPLE : text;
        // Playback waits for the init callback and is skipped if the engine fails to start.
        if (tts == null) { init(c, new Ready() { public void ready(boolean ok) { if (ok) play(c, voiceId, say); } }); }
        else play(c, voiceId, say);
    }
    private void play(Context c, String voiceId, String say) {
        float[] r = preset(voiceId);
        // Index 2 of the preset is the language flag: 1 selects US English and 0 selects
        // simplified Chinese.
        try { tts.setLanguage(r[2] > 0.5f ? Locale.US : Locale.SIMPLIFIED_CHINESE); tts.setPitch(r[0]); tts.setSpeechRate(r[1]); } catch (Exception e) {}
        try { tts.speak(strip(say), TextToSpeech.QUEUE_FLUSH, null, "prev_" + System.currentTimeMillis()); } catch (Exception e) {}
    }

    public boolean isReady() { return ready; }

    public void release() {
        // Nulling the engine lets a later init create a fresh one.
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; ready = false; }
    }

    /** 朗读去噪：去markdown符号/代码块（仅朗读用，原文不动） */
    public static String strip(String s) {
        if (s == null) return "";
        // Code fences are replaced before backticks are removed, because removing backticks first
        // would leave no fences to match. Links keep only their text, so "**hi** [a](b)" becomes
        // "hi a".
        s = s.replaceAll("```[\\s\\S]*?```", "，代码块，").replaceAll("[`*#>|]", "")
             .replaceAll("\\[(.*?)\\]\\((.*?)\\)", "$1").replaceAll("\\s+", " ").trim();
        return s;
    }
}
