/*
 * Tests the prompt page (PromptActivity) and the Ui-built top bar: the back button closes
 * the screen; the name, persona and extra requirements are edited through their buttons and the
 * multi-line dialog (the name trimmed, cancel keeps the old value), the default persona comes
 * back, and the page shows long-term memory (newest first), the fixed mode prompts and the
 * sampling values as stored.
 */
package com.brimerel.localcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromptActivityTest {
    private PromptActivity a;
    private View root;

    @Before public void setUp() throws Exception { Harness.reset(); }

    private void open() {
        a = Robolectric.buildActivity(PromptActivity.class).setup().get();
        root = a.getWindow().getDecorView();
    }

    private String text() { return Harness.allText(root); }

    @Test public void topBarBackClosesTheScreen() {
        open();
        Harness.click(root, "返回");
        assertTrue(a.isFinishing());
    }

    @Test public void editsNamePersonaExtraAndRestoresDefaultPersona() {
        open();
        assertTrue(text().contains("（空，模型会先问你）"));

        Harness.click(root, "改称呼");
        Harness.typeInDialog("  小王  ");
        assertEquals("小王", Prefs.userName(a));
        assertTrue(text().contains("小王\n"));

        // The persona dialog opens with the stored text; cancel keeps it.
        Harness.click(root, "改人格");
        assertEquals(Prefs.DEFAULT_PERSONA, Harness.findEdit(Harness.dialog().getWindow().getDecorView()).getText().toString());
        Harness.findEdit(Harness.dialog().getWindow().getDecorView()).setText("不该存");
        Harness.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Prefs.DEFAULT_PERSONA, Prefs.persona(a));
        Harness.click(root, "改人格");
        Harness.typeInDialog("你是一只猫，说话带喵。");
        assertEquals("你是一只猫，说话带喵。", Prefs.persona(a));
        assertTrue(text().contains("你是一只猫，说话带喵。"));

        Harness.click(root, "改追加要求");
        Harness.typeInDialog("少用表情");
        assertEquals("少用表情", Prefs.extra(a));
        assertTrue(text().contains("少用表情"));

        Harness.click(root, "恢复默认人格");
        assertEquals(Prefs.DEFAULT_PERSONA, Prefs.persona(a));
        assertEquals("已恢复默认", ShadowToast.getTextOfLatestToast());
        assertTrue(text().contains(Prefs.DEFAULT_PERSONA));
        assertTrue(!text().contains("说话带喵"));
    }

    @Test public void showsMemoryModePromptsAndSampling() {
        Context c = RuntimeEnvironment.getApplication();
        Memory.add(c, "住在杭州");
        Memory.add(c, "爱喝龙井");
        Prefs.setTemperature(c, 0.3f);
        Prefs.setMaxTokens(c, 512);
        open();
        String t = text();
        assertTrue(t.contains("- 爱喝龙井\n- 住在杭州"));
        assertTrue(t.contains("Agent·代码\n" + PromptActivity.codePrompt()));
        assertTrue(t.contains("Agent·全权\n" + PromptActivity.agentPrompt(a)));
        assertTrue(t.contains("助理\n" + PromptActivity.ASSIST_PROMPT + "<读屏文本>"));
        assertTrue(t.contains(PromptActivity.SEARCH_PROMPT));
        assertTrue(t.contains("temperature 0.3 · max_tokens 512 · stream true\n深度思考 关"));
    }
}
