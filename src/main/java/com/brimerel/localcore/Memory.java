/*
 * Keeps a list of short text notes with timestamps as one JSON array string in Prefs. Every change
 * reads the whole array into a list, edits the list and writes the whole array back through save.
 * New notes are appended at the end, so the stored order is oldest first, which prompt relies on.
 */
package com.brimerel.localcore;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 关于用户的长期记忆，以 JSON 数组持久化。 */
public final class Memory {
    private Memory() {}

    public static class Item {
        public String text;
        public long ts;
        public Item(String t, long s) { text = t; ts = s; }
    }

    public static List<Item> all(Context c) {
        List<Item> out = new ArrayList<>();
        try {
            // A parse error ends the loop and returns the items read so far; a missing "t" or "ts"
            // reads as an empty string or 0.
            JSONArray a = new JSONArray(Prefs.memoryJson(c));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new Item(o.optString("t"), o.optLong("ts")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static void add(Context c, String text) {
        if (text == null || text.trim().length() == 0) return;
        List<Item> all = all(c);
        // Duplicates are matched on the trimmed text by exact, case-sensitive equality, so adding
        // " tea " after "tea" stores nothing.
        for (Item it : all) if (it.text.equals(text.trim())) return;
        all.add(new Item(text.trim(), System.currentTimeMillis()));
        save(c, all);
    }

    public static void remove(Context c, String text) {
        List<Item> all = all(c);
        // Only the first exact match is dropped, and the text is not trimmed here; with no match
        // the unchanged list is still written back.
        for (int i = 0; i < all.size(); i++) if (all.get(i).text.equals(text)) { all.remove(i); break; }
        save(c, all);
    }

    public static void clear(Context c) { Prefs.setMemoryJson(c, "[]"); }

    public static void save(Context c, List<Item> all) {
        JSONArray a = new JSONArray();
        try {
            for (Item it : all) {
                JSONObject o = new JSONObject();
                o.put("t", it.text); o.put("ts", it.ts);
                a.put(o);
            }
        } catch (Exception ignored) {}
        Prefs.setMemoryJson(c, a.toString());
    }

    /** 把最近的记忆（最多 20 条，新的在前）格式化成提示片段。 */
    public static String prompt(Context c) {
        List<Item> all = all(c);
        if (all.size() == 0) return "";
        StringBuilder sb = new StringBuilder("关于用户的长期记忆（回答时自然用上，不要复述这段）：\n");
        // The bound i > size - 21 caps the output at 20 lines: with 25 items, i runs from 24 down
        // to 5.
        for (int i = all.size() - 1; i >= 0 && i > all.size() - 21; i--) sb.append("- ").append(all.get(i).text).append('\n');
        return sb.toString();
    }
}
