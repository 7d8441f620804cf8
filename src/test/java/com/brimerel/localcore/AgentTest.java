/*
 * Tests the accessibility service behind Agent·全权 and the assistant (Agent): ready()
 * follows connect, unbind and destroy; screenText() lists the active window's texts and
 * descriptions depth first, one per line, blanks skipped; run() performs back / home / recents /
 * open / tap / swipe / type / read, names unknown actions, runs at most four, and says so when
 * the service is off or the json is bad. A failed gesture is reported as 失败.
 */
package com.brimerel.localcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Robolectric runs the Agent service, its accessibility nodes and the package manager in-process,
 * with shadows that record global actions and gestures.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    /**
     * Agent.ready(), screenText() and run() are static, and the tests connect and destroy
     * services. Shared test state is therefore reset before each test.
     */
    @Before public void setUp() throws Exception { Harness.reset(); }

    /**
     * Either argument may be null or blank, which lets the tree below exercise how screenText
     * skips empty entries.
     */
    private static AccessibilityNodeInfo node(String text, String desc) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setText(text);
        n.setContentDescription(desc);
        return n;
    }

    /**
     * ready() only turns true after onServiceConnected, so the helper calls it by hand after
     * creating the service.
     */
    private static Agent connected() {
        Agent a = Robolectric.setupService(Agent.class);
        a.onServiceConnected();
        return a;
    }

    @Test public void readyFollowsConnectionAndScreenTextWalksTheWindow() {
        ServiceController<Agent> c = Robolectric.buildService(Agent.class).create();
        Agent a = c.get();
        // The service has been created but not connected, so ready() is false and screenText() is
        // empty. Creation alone is not enough.
        assertFalse(Agent.ready());
        assertEquals("", Agent.screenText());
        a.onServiceConnected();
        assertTrue(Agent.ready());

        // Tree: root "设置" has the child list and then "蓝牙". The list's own text is blank, and it
        // has two children: "WLAN"/"已连接" and a child whose text is null and whose description is a
        // single space. The expected result drops every blank and lists the list's children before
        // "蓝牙". This shows depth-first order, with text before description within a node.
        AccessibilityNodeInfo root = node("设置", null);
        AccessibilityNodeInfo list = node("  ", "搜索");
        shadowOf(list).addChild(node("WLAN", "已连接"));
        shadowOf(list).addChild(node(null, " "));
        shadowOf(root).addChild(list);
        shadowOf(root).addChild(node("蓝牙", null));
        shadowOf(a).setRootInActiveWindow(root);
        assertEquals("设置\n搜索\nWLAN\n已连接\n蓝牙", Agent.screenText());
        // The read action returns the same screen text under a "屏幕内容：" heading line.
        assertEquals("屏幕内容：\n设置\n搜索\nWLAN\n已连接\n蓝牙", Agent.run("{\"actions\":[{\"action\":\"read\"}]}"));

        // Unbinding clears ready and screen text. The service is then reconnected, so that
        // destroy() is shown to clear ready on its own.
        a.onUnbind(new Intent());
        assertFalse(Agent.ready());
        assertEquals("", Agent.screenText());
        a.onServiceConnected();
        c.destroy();
        assertFalse(Agent.ready());
    }

    @Test public void runPerformsActionsAtMostFour() {
        Agent a = connected();
        // The shadow package manager only resolves this exact MAIN/LAUNCHER intent restricted to
        // the package. That is what lets "open" with a pkg find com.example.notes.Main.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.notes");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.notes";
        ri.activityInfo.name = "com.example.notes.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(launch, ri);

        // No window root here, so there is no focused input box to type into.
        assertEquals("返回\n回到桌面\n打开 com.example.notes\n没有聚焦的输入框，没输入", Agent.run(
                "{\"actions\":[{\"action\":\"back\"},{\"action\":\"home\"},"
                        + "{\"action\":\"open\",\"pkg\":\"com.example.notes\"},{\"action\":\"type\",\"text\":\"你好\"}]}"));
        // The opened app is started with FLAG_ACTIVITY_NEW_TASK, which the check below requires
        // because the start comes from a service.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("com.example.notes.Main", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Six actions are sent. The first four produce results, including the unknown "fly" and
        // the app name that cannot be resolved, so failed actions still count toward the limit of
        // four. The click and the second home are only counted in the last line.
        assertEquals("打开最近任务\n滑动 (500,1600)→(500,400)\n不认识的动作：fly\n找不到应用：微信\n"
                + "其余 2 个动作没执行：一次最多 4 个", Agent.run(
                "{\"actions\":[{\"action\":\"recents\"},{\"action\":\"swipe\",\"x1\":500,\"y1\":1600,\"x2\":500,\"y2\":400},"
                        + "{\"action\":\"fly\"},{\"action\":\"open\",\"app\":\"微信\"},"
                        + "{\"action\":\"click\",\"x\":1,\"y\":2},{\"action\":\"home\"}]}"));
        // Only back, home and recents were performed. The home in the sixth position never ran.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(a).getGlobalActionsPerformed());
        // The single gesture is the swipe. The click beyond the limit never reached dispatch.
        assertEquals(1, shadowOf(a).getGesturesDispatched().size());

        assertEquals("点击 (540,1200)\n长按 (540,1200)", Agent.run(
                "{\"actions\":[{\"action\":\"click\",\"x\":540,\"y\":1200},{\"action\":\"long_press\",\"x\":540,\"y\":1200}]}"));
        // With gesture dispatch switched off in the shadow, the click fails and is reported as
        // "点击失败" followed by its coordinates.
        shadowOf(a).setCanDispatchGestures(false);
        assertEquals("点击失败 (540,1200)", Agent.run("{\"actions\":[{\"action\":\"click\",\"x\":540,\"y\":1200}]}"));
    }

    @Test public void offOrBadJsonRunsNothing() {
        // Nothing is connected yet, so run refuses before it reads any actions.
        String off = Agent.run("{\"actions\":[{\"action\":\"back\"}]}");
        assertTrue(off, off.startsWith("无障碍服务没开"));
        Agent a = connected();
        // Plain prose and json without an "actions" key both report a parse failure. The empty
        // global-action list confirms that nothing ran.
        assertTrue(Agent.run("好的，我来帮你打开微信").startsWith("动作 json 解析失败："));
        assertTrue(Agent.run("{\"steps\":[]}").startsWith("动作 json 解析失败："));
        assertTrue(shadowOf(a).getGlobalActionsPerformed().isEmpty());
    }
}
