/*
 * Tests App's crash handler (it records the crash in crash.txt and Prefs, then hands the exception
 * on to the handler that was there before) and AssistantService's floating ball: one ball however
 * often it is started, removed on stop, and a tap (not a drag or a long hold) opens the chat with
 * the screen text that Agent reads.
 */
package com.brimerel.localcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * Kept as a field so a test can send further start commands and then destroy the same service
     * instance.
     */
    private ServiceController<AssistantService> sc;

    @Before public void setUp() throws Exception { Harness.reset(); }

    /**
     * Runs after each test; the crash test writes crash.txt under the external files directory.
     */
    @After public void tearDown() { Harness.dropHostSdcard(); }

    /**
     * A recording handler is installed as the default before app.onCreate(), so App keeps it as
     * the handler to pass crashes on to. The finally block restores the JVM's real default so
     * later tests are unaffected.
     */
    @Test public void crashHandlerRecordsTheCrashAndHandsItOn() throws Exception {
        final Object[] seen = new Object[2];
        App app = (App) RuntimeEnvironment.getApplication();
        // The thread is never started. Only its name ends up in the crash record.
        Thread worker = new Thread("worker-7");
        Exception boom = new IllegalArgumentException("bad input 42");
        Thread.UncaughtExceptionHandler real = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) { seen[0] = t; seen[1] = e; }
            });
            app.onCreate();
            // The installed handler is called directly rather than by throwing, so no thread
            // actually dies.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, boom);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(real);
        }
        // assertSame shows that the exact thread and exception objects were handed on, not copies.
        assertSame(worker, seen[0]);
        assertSame(boom, seen[1]);
        // The stored summary has the form "simple class name @ thread name", then a newline and
        // the message.
        assertEquals("IllegalArgumentException @ worker-7\nbad input 42", Prefs.crashInfo(app));
        assertTrue(Prefs.crashAt(app) > 0);
        // crash.txt holds the full stack trace, read back as UTF-8: the exception's toString and a
        // frame from this test method.
        String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "crash.txt").toPath()), "UTF-8");
        assertTrue(log.contains("java.lang.IllegalArgumentException: bad input 42"));
        assertTrue(log.contains("at " + getClass().getName() + ".crashHandlerRecordsTheCrashAndHandsItOn"));
    }

    @Test public void startShowsOneBallAndStopRemovesIt() {
        // Start ids 1 and then 2 simulate a repeated start. The ball count stays at 1, and
        // destroy() both clears the running flag and removes the view.
        sc = Robolectric.buildService(AssistantService.class).create().startCommand(0, 1);
        assertTrue(AssistantService.running);
        assertEquals(1, balls().size());
        sc.startCommand(0, 2);
        assertEquals(1, balls().size());
        sc.destroy();
        assertFalse(AssistantService.running);
        assertEquals(0, balls().size());
    }

    @Test public void tapOpensChatWithScreenTextButDragAndHoldDoNot() throws Exception {
        sc = Robolectric.buildService(AssistantService.class).create().startCommand(0, 1);
        View ball = balls().get(0);
        touch(ball, MotionEvent.ACTION_DOWN, 0);
        touch(ball, MotionEvent.ACTION_UP, 0);
        Intent i = nextActivity();
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No Agent instance is available yet, so the chat opens without a "screen" extra.
        assertFalse(i.hasExtra("screen"));

        Agent agent = Robolectric.buildService(Agent.class).create().get();
        // Harness.set puts this created (but never connected) Agent into Agent's "inst". Its root
        // node then supplies the text sent with the next tap.
        Harness.set(Agent.class, null, "inst", agent);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setText("微信 · 3 条未读");
        shadowOf(agent).setRootInActiveWindow(root);
        touch(ball, MotionEvent.ACTION_DOWN, 0);
        touch(ball, MotionEvent.ACTION_UP, 0);
        assertEquals("微信 · 3 条未读", nextActivity().getStringExtra("screen"));

        // A 40 dp move between down and up counts as a drag. A down and up 520 ms apart (held by
        // Thread.sleep) counts as a hold. Neither opens the chat, so no activity is pending.
        touch(ball, MotionEvent.ACTION_DOWN, 0);
        touch(ball, MotionEvent.ACTION_MOVE, Ui.dp(sc.get(), 40));
        touch(ball, MotionEvent.ACTION_UP, Ui.dp(sc.get(), 40));
        touch(ball, MotionEvent.ACTION_DOWN, 0);
        Thread.sleep(520);
        touch(ball, MotionEvent.ACTION_UP, 0);
        assertNull(nextActivity());
    }

    /** The floating balls ("助") among the views added to the window manager. */
    private List<View> balls() {
        // Collects every view the shadow window manager holds and keeps only TextViews whose text
        // is exactly "助", so other overlay views are not counted.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl s = Shadow.extract(wm);
        List<View> out = new ArrayList<>();
        for (View v : s.getViews()) if (v instanceof TextView && "助".contentEquals(((TextView) v).getText())) out.add(v);
        return out;
    }

    private static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event is at x = 100 and y = 300 plus the offset, so offset 0 is the touch-down
        // point and a positive offset is a move away from it.
        MotionEvent e = MotionEvent.obtain(now, now, action, 100, 300 + y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static Intent nextActivity() {
        // Returns null when nothing was started, which the drag and hold check relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
