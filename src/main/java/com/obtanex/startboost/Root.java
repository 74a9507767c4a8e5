/*
 * Decides whether su grants root by running up to three shell probes in turn, caching the verdict
 * in static volatile fields shared across threads; the third, su -v, only feeds the log, as it
 * needs no grant. detect writes the state, its time and a readable diagnostic log. has reuses a
 * cached YES or NO while it is younger than the given age
 * and otherwise probes again. invalidate forces the next has to probe, and check passes detect to
 * Ui.bg and delivers the boolean through Ui.ui. exec runs each command under sh with a deadline
 * and a length-capped reader thread.
 */
package com.obtanex.startboost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Root 探测。
 *
 * 依次尝试 su -c id、su -c echo WROOT_OK，拿到 uid=0 或回显就算 Root，su -v 只记入诊断：
 *
 *  1) Root.check(cb) 放后台执行，结果回到主线程
 *  2) 结果缓存，has() 在有效期内直接返回缓存
 *  3) UNKNOWN / NO / YES 三值
 */
public class Root {

    public static final int YES = 1;
    public static final int NO = 0;
    public static final int UNKNOWN = -1;

    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
        "/data/adb/ksu/bin/su", "/data/adb/ap/bin/su", "/data/adb/magisk/su",
        "/debug_ramdisk/su", "/system/bin/failsafe/su", "/vendor/bin/su"
    };

    /**
     * Starts at UNKNOWN with at = 0, so the first has always probes.
     */
    private static volatile int state = UNKNOWN;
    private static volatile long at = 0L;
    private static volatile String lastDiag = "";

    /** 只读取缓存，不做任何 IO。 */
    public static int cached() { return state; }

    public interface Cb { void done(boolean granted); }
    public static void check(final Cb cb) {
        Ui.bg(new Runnable() {
            public void run() {
                final boolean g = detect();
                if (cb != null) Ui.ui(new Runnable() { public void run() { cb.done(g); } });
            }
        });
    }

    /** 逐步探测 Root，结果写入缓存和诊断文本。 */
    public static boolean detect() {
        StringBuilder log = new StringBuilder();
        // suBinary only feeds the log; the verdict does not depend on it.
        boolean any = suBinary();
        log.append("su 文件: ").append(any ? "有" : "没有").append('\n');

        String o1 = exec("su -c id", 12000);
        String s1 = firstLine(o1);
        log.append("su -c id: ").append(s1.length() == 0 ? "（无输出）" : s1).append('\n');
        // Passes only when id reports uid=0. A null from exec, meaning the command could not run,
        // counts as a failure.
        boolean ok = (o1 != null && o1.contains("uid=0"));

        if (!ok) {
            String o2 = exec("su -c echo WROOT_OK", 12000);
            String s2 = firstLine(o2);
            log.append("su -c echo: ").append(s2).append('\n');
            ok = (o2 != null && o2.contains("WROOT_OK"));
        }
        if (!ok) {
            String o3 = exec("su -v", 4000);
            String s3 = firstLine(o3);
            log.append("su -v: ").append(s3.length() == 0 ? "（无输出）" : s3).append('\n');
            // su -v answers without asking for a grant, so its version line only goes to the log
            // and leaves the verdict at no.
        }

        log.append("结果: ").append(ok ? "已获取 Root" : "没拿到 uid=0");
        lastDiag = log.toString();
        // state and at are written separately, so a reader in between can briefly pair the new
        // state with the old time.
        state = ok ? YES : NO;
        at = System.currentTimeMillis();
        return ok;
    }

    public static String diagText() { return lastDiag; }

    /** 执行 sh -c cmd，最多等 timeoutMs ms，取 stdout+stderr。 */
    public static String exec(String cmd, int timeoutMs) {
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder("sh", "-c", cmd);
            pb.redirectErrorStream(true);
            p = pb.start();
            final StringBuilder out = new StringBuilder();
            final Process pp = p;
            // Reading on its own thread keeps the child from stalling on a full output pipe while
            // the loop below polls for exit.
            Thread rd = new Thread(new Runnable() {
                public void run() {
                    try {
                        BufferedReader br = new BufferedReader(new InputStreamReader(pp.getInputStream(), "UTF-8"));
                        String ln;
                        while ((ln = br.readLine()) != null) {
                            out.append(ln).append('\n');
                            // Reading stops once the buffer passes 8192 characters, so output
                            // beyond that line is dropped.
                            if (out.length() > 8192) break;        // 限制输出长度
                        }
                    } catch (Throwable ignored) {}
                }
            });
            rd.start();
            long wait = System.currentTimeMillis() + timeoutMs;
            // exitValue throws IllegalThreadStateException while the process runs. Polling every
            // 60 ms, a 4000 ms limit allows about 67 checks.
            while (System.currentTimeMillis() < wait) {
                try { p.exitValue(); break; } catch (IllegalThreadStateException e) {}
                try { Thread.sleep(60); } catch (Throwable ignored) {}
            }
            if (p.isAlive()) { try { p.destroy(); } catch (Throwable ignored) {} }
            // Waits at most 1.2 s for the reader to drain what is left.
            rd.join(1200);
            return out.toString();
        } catch (Throwable e) {
            // Returning null separates a failure to start or run from empty output.
            return null;
        } finally {
            if (p != null) { try { p.destroy(); } catch (Throwable ignored) {} }
        }
    }

    private static String firstLine(String s) {
        if (s == null) return "";
        String[] lines = s.split("\n");
        for (String l : lines) {
            l = l.trim();
            // Returns the first non-blank line, trimmed and cut to 80 characters.
            if (l.length() > 0) return l.length() > 80 ? l.substring(0, 80) : l;
        }
        return "";
    }

    public static boolean has() { return has(60000L); }
    public static boolean has(long maxAgeMs) {
        int st = state;
        // With the default 60000, a YES cached 30 s ago returns true without IO. At 61 s detect
        // runs again, which can take roughly 12 + 12 + 4 s plus reader joins.
        if (st != UNKNOWN && System.currentTimeMillis() - at < maxAgeMs)
            return st == YES;
        return detect();
    }
    public static void invalidate() { state = UNKNOWN; at = 0; }

    public static boolean suBinary() {
        for (String p : SU_PATHS) {
            try { if (new File(p).exists()) return true; } catch (Throwable ignored) {}
        }
        String s = exec("which su 2>/dev/null || command -v su 2>/dev/null", 4000);
        // Accepts only output that begins with /, that is, a path printed by which or command -v.
        return s != null && s.trim().length() > 0 && !s.contains("not found") && s.trim().startsWith("/");
    }
}
