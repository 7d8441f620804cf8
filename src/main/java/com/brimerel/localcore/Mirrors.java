/*
 * Builds model page and file download URLs from a base, a repo path and a file name. The base is
 * looked up in ALL by exact string to find its style, which decides the path layout. An unknown
 * base falls back to the first layout.
 */
package com.brimerel.localcore;

/** 国内镜像 + 每个源的 URL 模板。style: 0=HF风格 /{repo}/resolve, 1=魔搭, 2=GitHub 加速。 */
public final class Mirrors {

    public static final class Entry {
        public final String name, base;
        public final int style; // 0 hf, 1 modelscope, 2 github
        public Entry(String n, String b, int s) { name = n; base = b; style = s; }
    }

    public static final Entry[] ALL = {
            new Entry("HF 镜像 · hf-mirror.com", "https://hf-mirror.com", 0),
            new Entry("HuggingFace 直连", "https://huggingface.co", 0),
            new Entry("魔搭 ModelScope", "https://modelscope.cn", 1),
            new Entry("GitHub 加速 · gh-proxy", "https://gh-proxy.com", 2),
            new Entry("HF 镜像 · hf-mirror.net", "https://hf-mirror.net", 0),
    };

    /** 查找镜像下标；null 时返回 0，找不到返回 -1。 */
    public static int indexOf(String base) {
        // A null base counts as entry 0, while a base that differs in any character, a trailing
        // slash included, gives -1.
        if (base == null) return 0;
        for (int i = 0; i < ALL.length; i++) if (ALL[i].base.equals(base)) return i;
        return -1;
    }
    /**
     * Any out-of-range index, -1 included, falls back to entry 0.
     */
    public static String baseOf(int i) { return (i < 0 || i >= ALL.length) ? ALL[0].base : ALL[i].base; }
    public static String nameOf(int i) { return (i < 0 || i >= ALL.length) ? ALL[0].name : ALL[i].name; }

    /** 模型主页 URL */
    public static String page(String mirrorBase, String repo) {
        int st = Math.max(0, indexOf(mirrorBase));
        String b = trim(mirrorBase);
        if (st == -1) return b + "/" + repo;
        return ALL[st].style == 1 ? b + "/models/" + repo : b + "/" + repo;
    }

    /** 下载文件 URL，按镜像的 style 拼接。 */
    public static String file(String mirrorBase, String repo, String file) {
        if (file == null || file.length() == 0) return "";
        // A name beginning with "http" is taken as a full URL and returned unchanged.
        if (file.startsWith("http")) return file; // 外链用外链
        String b = trim(mirrorBase);
        int st = indexOf(mirrorBase);
        int style = st == -1 ? 0 : ALL[st].style;
        // Example: for style 1, repo "a/b" and file "m.gguf", the trimmed base gets
        // "/models/a/b/resolve/master/m.gguf" appended; style 0 would use
        // "/a/b/resolve/main/m.gguf" instead.
        if (style == 2) return b + "/https://github.com/" + repo + "/releases/latest/download/" + file;
        if (style == 1) return b + "/models/" + repo + "/resolve/master/" + file;
        return b + "/" + repo + "/resolve/main/" + file;
    }

    /**
     * Gives "" for null, otherwise the value without surrounding spaces or trailing slashes, so
     * joining with "/" never doubles the separator.
     */
    private static String trim(String s) {
        if (s == null) return "";
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
