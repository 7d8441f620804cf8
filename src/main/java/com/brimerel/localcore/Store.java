/*
 * Saves and loads every conversation as a single JSON array string kept through `Prefs`. `load`
 * and `save` convert between that string and `Conv` objects holding `Msg` lists, using short keys.
 * `remove` changes the in-memory list and writes the whole list back at once.
 */
package com.brimerel.localcore;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会话持久化：整个会话列表存成一段 JSON。
 *
 * 结构：[{id,title,u,rt,m:[{role,c,t,ts,r,e}]}]
 */
public final class Store {

    public static class Msg {
        public String role;
        public String content;
        public String think;
        public long ts;
        public String route;
        public boolean error;

        public Msg(String role, String content) {
            this.role = role;
            this.content = content;
            this.ts = System.currentTimeMillis();
        }

        /**
         * A null content, think or route is written as an empty string. After a round trip through
         * `from`, these fields come back as "" rather than null.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("role", role);
                o.put("c", content == null ? "" : content);
                o.put("t", think == null ? "" : think);
                o.put("ts", ts);
                o.put("r", route == null ? "" : route);
                o.put("e", error);
            } catch (Exception ignore) {}
            return o;
        }
        /**
         * Every missing key has a default: role "user", empty strings, `error` false, and the
         * current time for `ts`.
         */
        public static Msg from(JSONObject o) {
            Msg m = new Msg(o.optString("role", "user"), o.optString("c", ""));
            m.think = o.optString("t", "");
            m.ts = o.optLong("ts", System.currentTimeMillis());
            m.route = o.optString("r", "");
            m.error = o.optBoolean("e", false);
            return m;
        }
    }

    public static class Conv {
        public String id;
        public String title;
        public long updated;
        public String route;
        public final List<Msg> msgs = new ArrayList<>();

        /**
         * Scans from the newest message back to the oldest. It returns the last user message that
         * is not blank, trimmed, with newlines turned into spaces. For example, "hi\nthere"
         * becomes "hi there". If there is no such message, it returns the fixed new-chat label.
         */
        public String preview() {
            for (int i = msgs.size() - 1; i >= 0; i--) {
                if ("user".equals(msgs.get(i).role) && msgs.get(i).content.trim().length() > 0) {
                    return msgs.get(i).content.trim().replace("\n", " ");
                }
            }
            return "新对话";
        }
    }

    /**
     * The id is "c" followed by the current time in milliseconds.
     */
    public static String newId() {
        return "c" + System.currentTimeMillis();
    }

    /**
     * An empty or missing string gives an empty list. If parsing fails part way, the exception is
     * ignored and the conversations read so far are returned.
     */
    public static List<Conv> load(Context c) {
        List<Conv> out = new ArrayList<>();
        try {
            String raw = Prefs.convJson(c);
            if (raw == null || raw.length() == 0) return out;
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Conv conv = new Conv();
                conv.id = o.optString("id", newId());
                conv.title = o.optString("title", "新对话");
                conv.updated = o.optLong("u", 0);
                // A missing route falls back to "api", the same default `save` uses when route is
                // null.
                conv.route = o.optString("rt", "api");
                JSONArray ms = o.optJSONArray("m");
                if (ms != null) {
                    for (int j = 0; j < ms.length(); j++) conv.msgs.add(Msg.from(ms.getJSONObject(j)));
                }
                out.add(conv);
            }
        } catch (Exception ignore) {}
        return out;
    }

    /**
     * Always rewrites the full list. If an exception happens part way, the conversations already
     * added to the array are still written.
     */
    public static void save(Context c, List<Conv> convs) {
        JSONArray arr = new JSONArray();
        try {
            for (Conv conv : convs) {
                JSONObject o = new JSONObject();
                o.put("id", conv.id);
                o.put("title", conv.title);
                o.put("u", conv.updated);
                o.put("rt", conv.route == null ? "api" : conv.route);
                JSONArray ms = new JSONArray();
                for (Msg m : conv.msgs) ms.put(m.toJson());
                o.put("m", ms);
                arr.put(o);
            }
        } catch (Exception ignore) {}
        Prefs.setConvJson(c, arr.toString());
    }

    public static Conv byId(List<Conv> convs, String id) {
        for (Conv cc : convs) if (cc.id.equals(id)) return cc;
        return null;
    }

    /**
     * Saves even when no conversation has the given id, so the stored string always matches
     * `convs`.
     */
    public static void remove(Context c, List<Conv> convs, String id) {
        Conv x = byId(convs, id);
        if (x != null) convs.remove(x);
        save(c, convs);
    }
}
