/*
 * The accessibility service behind Agent·全权 and the assistant. While the system keeps it
 * connected, the instance sits in a static field, so ready() tells whether it is on and
 * screenText() walks the active window's nodes for their text. run() takes the json that the
 * model answered ({"actions":[…]}, at most four run), performs each action as agentPrompt
 * describes (open an app, tap, long-press, swipe, type, back, home, recents, read) and returns one
 * line per action saying what it did.
 */
package com.brimerel.localcore;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Path;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/** 无障碍服务：读屏 + 替用户点手机。 */
public class Agent extends AccessibilityService {

    /** 连接期间的实例；断开或销毁后为 null。 */
    private static Agent inst;

    @Override protected void onServiceConnected() { super.onServiceConnected(); inst = this; }
    @Override public boolean onUnbind(Intent i) { inst = null; return super.onUnbind(i); }
    @Override public void onDestroy() { inst = null; super.onDestroy(); }
    @Override public void onAccessibilityEvent(AccessibilityEvent e) {}
    @Override public void onInterrupt() {}

    public static boolean ready() { return inst != null; }

    /** 当前窗口所有节点的文字与描述，一行一个。 */
    public static String screenText() {
        Agent a = inst;
        if (a == null) return "";
        StringBuilder sb = new StringBuilder();
        walk(a.getRootInActiveWindow(), sb);
        return sb.toString().trim();
    }

    private static void walk(AccessibilityNodeInfo n, StringBuilder sb) {
        if (n == null) return;
        for (CharSequence s : new CharSequence[]{n.getText(), n.getContentDescription()})
            if (s != null && s.toString().trim().length() > 0) sb.append(s.toString().trim()).append('\n');
        for (int i = 0; i < n.getChildCount(); i++) walk(n.getChild(i), sb);
    }

    /** 执行回答里的 {"actions":[…]}，每个动作返回一行说明。 */
    public static String run(String json) {
        Agent a = inst;
        if (a == null) return "无障碍服务没开，动作没执行：去 设置 → 无障碍服务 打开 LocalCore。";
        JSONArray acts;
        try { acts = new JSONObject(json).getJSONArray("actions"); }
        catch (Exception e) { return "动作 json 解析失败：" + e.getMessage(); }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < acts.length() && i < 4; i++) {
            JSONObject o = acts.optJSONObject(i);
            sb.append(o == null ? "不认识的动作：" + acts.opt(i) : a.act(o)).append('\n');
        }
        if (acts.length() > 4) sb.append("其余 ").append(acts.length() - 4).append(" 个动作没执行：一次最多 4 个\n");
        return sb.toString().trim();
    }

    private String act(JSONObject o) {
        String k = o.optString("action");
        if (k.equals("open")) return open(o.optString("pkg"), o.optString("app"));
        if (k.equals("click")) return gesture(o.optInt("x"), o.optInt("y"), o.optInt("x"), o.optInt("y"), 60, "点击");
        if (k.equals("long_press")) return gesture(o.optInt("x"), o.optInt("y"), o.optInt("x"), o.optInt("y"), 800, "长按");
        if (k.equals("swipe")) return gesture(o.optInt("x1"), o.optInt("y1"), o.optInt("x2"), o.optInt("y2"), o.optInt("ms", 300), "滑动");
        if (k.equals("type")) return type(o.optString("text"));
        if (k.equals("back")) return performGlobalAction(GLOBAL_ACTION_BACK) ? "返回" : "返回失败";
        if (k.equals("home")) return performGlobalAction(GLOBAL_ACTION_HOME) ? "回到桌面" : "回桌面失败";
        if (k.equals("recents")) return performGlobalAction(GLOBAL_ACTION_RECENTS) ? "打开最近任务" : "打开最近任务失败";
        if (k.equals("read")) return "屏幕内容：\n" + screenText();
        return "不认识的动作：" + k;
    }

    /** 按包名或应用名找启动入口。 */
    private String open(String pkg, String app) {
        PackageManager pm = getPackageManager();
        Intent it = pkg.length() > 0 ? pm.getLaunchIntentForPackage(pkg) : null;
        if (it == null && app.length() > 0) {
            Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo r : pm.queryIntentActivities(q, 0)) {
                if (app.equals(String.valueOf(r.loadLabel(pm)))) {
                    it = pm.getLaunchIntentForPackage(r.activityInfo.packageName);
                    break;
                }
            }
        }
        String name = app.length() > 0 ? app : pkg;
        if (it == null) return "找不到应用：" + name;
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
        return "打开 " + name;
    }

    private String gesture(int x1, int y1, int x2, int y2, int ms, String what) {
        Path p = new Path();
        p.moveTo(x1, y1);
        if (x1 != x2 || y1 != y2) p.lineTo(x2, y2);
        GestureDescription g = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, Math.max(1, ms))).build();
        String where = what.equals("滑动") ? " (" + x1 + "," + y1 + ")→(" + x2 + "," + y2 + ")" : " (" + x1 + "," + y1 + ")";
        return dispatchGesture(g, null, null) ? what + where : what + "失败" + where;
    }

    private String type(String text) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        AccessibilityNodeInfo f = root == null ? null : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (f == null) return "没有聚焦的输入框，没输入";
        Bundle b = new Bundle();
        b.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return f.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, b) ? "输入：" + text : "输入失败";
    }
}
