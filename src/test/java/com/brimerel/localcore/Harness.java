/*
 * Test support: clears the app's process-wide static state between tests (Robolectric keeps
 * loaded classes across tests), starts the stand-in server in-process, waits for background work
 * while running the main looper, and finds views and dialog buttons by their text.
 */
package com.brimerel.localcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

final class Harness {
    private Harness() {}

    /** Forgets every static that outlives a test: cached prefs, singletons, service flags. */
    static void reset() throws Exception {
        set(Prefs.class, null, "sp", null);
        set(Downloader.class, null, "inst", null);
        set(Tts.class, null, "inst", null);
        set(Agent.class, null, "inst", null);
        set(DownloadService.class, null, "active", false);
        AssistantService.running = false;
        LocalSvc.invalidate();
    }

    static void set(Class<?> k, Object o, String name, Object v) throws Exception {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static StubServer stub(String key, File mirror, long throttle, long delay) throws Exception {
        return StubServer.start(0, "deepseek-chat,deepseek-reasoner,qwen2.5:1.5b", key, mirror, throttle, delay, null);
    }

    /** Runs the main looper until cond holds, for at most 15 s. */
    static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** The first view (depth first) that is a TextView whose text contains s, or null. */
    static TextView find(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void click(View root, String s) {
        TextView t = find(root, s);
        if (t == null) throw new AssertionError("no view with text " + s);
        // Settings rows are clickable rows holding the text, so the nearest clickable parent wins.
        View v = t;
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card (parent view) of the first text that contains name, e.g. a model's name in the hub. */
    static View card(View root, String name) {
        TextView t = find(root, name);
        if (t == null) throw new AssertionError("no card with " + name);
        return (View) t.getParent();
    }

    /** The TextView whose text is exactly label inside v, or null (cards share labels like 下载 / 未下载). */
    static TextView button(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = button(((ViewGroup) v).getChildAt(i), label);
            if (t != null) return t;
        }
        return null;
    }

    /** Clicks the button labelled exactly label in the card holding name. */
    static void tapIn(View root, String name, String label) {
        TextView b = button(card(root, name), label);
        if (b == null) throw new AssertionError("no " + label + " in card " + name);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        Dialog d = dialog();
        return d == null ? "" : allText(d.getWindow().getDecorView());
    }

    static String allText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Presses a button of the latest AlertDialog (DialogInterface.BUTTON_*). */
    static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps item i of the latest AlertDialog's list. */
    static void pick(int i) {
        android.widget.ListView l = ((AlertDialog) dialog()).getListView();
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the latest dialog's text field and saves. */
    static void typeInDialog(String s) {
        android.widget.EditText e = findEdit(dialog().getWindow().getDecorView());
        e.setText(s);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * App writes /sdcard/Download/DSH-Go/crash.log and LocalSvc.useShared makes the shared model
     * folder on the host's real /sdcard (tests run as root), and the settings rows then make a
     * folder per catalog model in it; removes that file and the folders that are left empty.
     */
    static void dropHostSdcard() {
        new File("/sdcard/Download/DSH-Go/crash.log").delete();
        File[] kids = new File("/sdcard/Download/DSH-Go/models").listFiles();
        if (kids != null) for (File k : kids) k.delete();
        for (String d : new String[]{"/sdcard/Download/DSH-Go/models", "/sdcard/Download/DSH-Go", "/sdcard/Download", "/sdcard"})
            new File(d).delete();
    }

    static android.widget.EditText findEdit(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText e = findEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
