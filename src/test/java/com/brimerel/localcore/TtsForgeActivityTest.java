/*
 * Tests the voice forge (TtsForgeActivity): a voice pack made without a clip (folder with
 * voicepack.json and README.md, the stored list and the screen's list), a missing or taken name
 * refused, setting the current voice from the row and from the success dialog, deleting (only
 * that folder; a current voice falls back to sys_zh_f), a pack made with a clip picked through
 * the system picker (the bytes copied into the pack as ref.dat), and the preview going to the
 * system TTS engine with the sample for the chosen language.
 */
package com.brimerel.localcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TtsForgeActivityTest {
    private TtsForgeActivity a;
    private View root;

    @Before public void setUp() throws Exception {
        Harness.reset();
        a = Robolectric.buildActivity(TtsForgeActivity.class).setup().get();
        root = a.getWindow().getDecorView();
    }

    /** Types the name into the first EditText (声线名称) and presses 生成声线包. */
    private void forge(String name) throws InterruptedException {
        // Pack ids are "v" + millis, so two packs made by a test must be a few ms apart.
        Thread.sleep(3);
        Harness.findEdit(root).setText(name);
        Harness.click(root, "生成声线包");
    }

    private File dir(TtsForgeActivity.Voice v) { return new File(TtsForgeActivity.voiceDir(a), v.id); }

    private JSONObject pack(TtsForgeActivity.Voice v) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir(v), "voicepack.json").toPath()), "UTF-8"));
    }

    @Test public void makeRefuseSetCurrentAndDelete() throws Exception {
        assertTrue(Harness.allText(root).contains("还没有自造声线"));
        forge("老王播报");
        List<TtsForgeActivity.Voice> vs = TtsForgeActivity.voices(a);
        assertEquals(1, vs.size());
        TtsForgeActivity.Voice w = vs.get(0);
        assertEquals("老王播报", w.name);
        assertEquals("", w.ref);
        assertEquals(0, pack(w).getInt("n_sample"));
        assertEquals("piper", pack(w).getString("engine"));
        assertTrue(new String(Files.readAllBytes(new File(dir(w), "README.md").toPath()), "UTF-8").startsWith("# 老王播报\n"));
        assertTrue(Harness.dialogText().contains("声线包已生成"));
        assertTrue(Harness.allText(root).contains("老王播报\nzh · 温柔 · piper · 音高100 语速100"));
        assertEquals("", Harness.findEdit(root).getText().toString());

        forge("   ");
        assertEquals("先起个名字", ShadowToast.getTextOfLatestToast());
        forge("老王播报");
        assertEquals("这个名字有了", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TtsForgeActivity.voices(a).size());

        Harness.click(root, "设为当前");
        assertEquals("custom:老王播报", Prefs.ttsVoice(a));
        forge("小雨");
        TtsForgeActivity.Voice r = TtsForgeActivity.voices(a).get(1);
        Harness.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("custom:小雨", Prefs.ttsVoice(a));

        // Deleting a voice that is not current removes only its entry and folder.
        Harness.click(root, "删除");
        assertEquals(1, TtsForgeActivity.voices(a).size());
        assertFalse(dir(w).exists());
        assertTrue(dir(r).exists());
        assertFalse(Harness.allText(root).contains("老王播报"));
        assertEquals("custom:小雨", Prefs.ttsVoice(a));
        Harness.click(root, "删除");
        assertEquals("[]", Prefs.voicesJson(a));
        assertFalse(dir(r).exists());
        assertEquals("sys_zh_f", Prefs.ttsVoice(a));
        assertTrue(Harness.allText(root).contains("还没有自造声线"));
    }

    @Test public void makeWithPickedReferenceClip() throws Exception {
        Harness.click(root, "选择音频文件");
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(11, req.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, req.intent.getAction());
        Intent inner = req.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("audio/*", inner.getType());

        // 40 000 bytes: more than one 32 KB read.
        byte[] clip = new byte[40000];
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i * 31);
        Uri u = Uri.parse("content://media/external/audio/media/7");
        shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(clip));
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(u));
        assertTrue(Harness.allText(root).contains("参考音已选：39 KB"));

        forge("小雨");
        TtsForgeActivity.Voice v = TtsForgeActivity.voices(a).get(0);
        File ref = new File(dir(v), "ref.dat");
        assertArrayEquals(clip, Files.readAllBytes(ref.toPath()));
        assertEquals(ref.getAbsolutePath(), v.ref);
        assertEquals(1, pack(v).getInt("n_sample"));
        assertEquals(ref.getAbsolutePath(), pack(v).getString("ref"));
        // The clip is used once: the form is back to no reference.
        assertTrue(Harness.allText(root).contains("还没选参考音"));
    }

    @Test public void previewSpeaksTheSampleForTheLanguage() {
        // The selected chip's text stays readable: dark on the light first fill, white once tapped.
        assertEquals(0xFF21005D, Harness.find(root, "zh 中文").getCurrentTextColor());
        Harness.click(root, "试听");
        ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("你好，这是我的新声线，听起来还行吧。", t.getLastSpokenText());
        assertEquals("试听走系统引擎，生成后由基座模型接管", ShadowToast.getTextOfLatestToast());
        Harness.click(root, "en 英文");
        assertEquals(0xFFFFFFFF, Harness.find(root, "en 英文").getCurrentTextColor());
        Harness.click(root, "试听");
        assertEquals("This is my new voice. How does it sound?", t.getLastSpokenText());
    }
}
