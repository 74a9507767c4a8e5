/*
 * Gathers device figures for a startup health report: apps that receive the boot-completed
 * broadcast, memory and storage totals, per-package cache sizes, and boot durations. Boot
 * durations are kept in the private preferences named by SP as one semicolon-separated string of
 * millis:seconds entries, newest first and capped at ten. Each entry is tied to the kernel boot_id
 * so a boot is stored once. score combines the boot app count, the last boot time, the cache total
 * and the Pages battery count into a 0 to 100 total with notes. Every probe catches Throwable and
 * returns an empty list, zeros, -1 or an empty string instead.
 */
package com.obtanex.startboost;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Stats {
    public static final String SP = "sb";

    /**
     * One boot receiver package; system comes from FLAG_SYSTEM.
     */
    public static class AppEntry {
        public String pkg; public String label; public boolean system; public boolean enabled;
        public AppEntry(String p, String l, boolean s, boolean en) { pkg = p; label = l; system = s; enabled = en; }
    }
    /**
     * at is wall-clock millis when the entry was written; sec is the boot duration in seconds.
     */
    public static class Boot { public long at; public double sec; public Boot(long a, double s) { at = a; sec = s; } }
    /**
     * Holds the inputs score used, plus the penalty notes and the clamped total.
     */
    public static class Score { public int total; public List<String> notes = new ArrayList<String>(); public int autoCount; public double bootSec; public long cache; public int batteryLoose; }

    @SuppressWarnings("deprecation")
    public static List<AppEntry> bootApps(Context c) {
        List<AppEntry> list = new ArrayList<AppEntry>();
        PackageManager pm = c.getPackageManager();
        Intent in = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> rs;
        try { rs = pm.queryBroadcastReceivers(in, 0); } catch (Throwable t) { rs = new ArrayList<ResolveInfo>(); }
        Set<String> seen = new HashSet<String>();
        for (ResolveInfo r : rs) {
            if (r.activityInfo == null || r.activityInfo.applicationInfo == null) continue;
            ApplicationInfo ai = r.activityInfo.applicationInfo;
            if (ai.packageName == null || ai.packageName.equals(c.getPackageName())) continue;
            if (!seen.add(ai.packageName)) continue;
            boolean sys = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            list.add(new AppEntry(ai.packageName, String.valueOf(pm.getApplicationLabel(ai)), sys, ai.enabled));
        }
        // 广播接收器查询为空时兜底：枚举所有应用，通过其 RECEIVE_BOOT_COMPLETED 权限识别自启动应用。
        if (list.isEmpty()) {
            try {
                List<PackageInfo> installed = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
                for (PackageInfo pi : installed) {
                    if (pi.applicationInfo == null || pi.requestedPermissions == null) continue;
                    if (pi.packageName.equals(c.getPackageName())) continue;
                    boolean autoStart = false;
                    for (String p : pi.requestedPermissions) {
                        if (android.Manifest.permission.RECEIVE_BOOT_COMPLETED.equals(p)) { autoStart = true; break; }
                    }
                    if (!autoStart) continue;
                    ApplicationInfo ai = pi.applicationInfo;
                    boolean sys = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    if (!seen.add(pi.packageName)) continue;
                    list.add(new AppEntry(pi.packageName, String.valueOf(pm.getApplicationLabel(ai)), sys, ai.enabled));
                }
            } catch (Throwable ignored) { }
        }
        Collections.sort(list, new Comparator<AppEntry>() {
            public int compare(AppEntry a, AppEntry b) {
                // Non-system entries compare lower, so they sort first.
                if (a.system != b.system) return a.system ? 1 : -1;
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        return list;
    }

    /**
     * Counts only non-system entries and runs the full bootApps query on every call.
     */
    public static int bootAppCount(Context c) { int n = 0; for (AppEntry a : bootApps(c)) if (!a.system) n++; return n; }

    /**
     * Returns {totalMem, availMem, threshold} in bytes, or all zeros if the lookup throws.
     */
    public static long[] mem(Context c) {
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return new long[]{mi.totalMem, mi.availMem, mi.threshold};
        } catch (Throwable t) { return new long[]{0,0,0}; }
    }

    /**
     * Measures the data partition as block count times block size, giving {total, available}
     * bytes, or {0, 0} on failure.
     */
    public static long[] storage() {
        try {
            StatFs s = new StatFs(Environment.getDataDirectory().getPath());
            long total = s.getBlockCountLong() * s.getBlockSizeLong();
            long avail = s.getAvailableBlocksLong() * s.getBlockSizeLong();
            return new long[]{total, avail};
        } catch (Throwable t) { return new long[]{0, 0}; }
    }

    /**
     * Recursive sum of file lengths; a null or missing path gives 0, and a directory whose
     * listFiles returns null adds nothing.
     */
    public static long dirSize(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long s = 0; File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) s += dirSize(k);
        return s;
    }
    public static int countFiles(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return 1;
        int n = 0; File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) n += countFiles(k);
        return n;
    }

    @SuppressWarnings("deprecation")
    public static long totalCache(Context c, List<AppEntry> apps) {
        long total = 0;
        for (AppEntry a : apps) {
            long bytes = cacheBytes(c, a.pkg);
            if (bytes > 0) total += bytes;
        }
        return total;
    }

    /**
     * Returns -1 for unknown: API below 26, a missing service, or any exception from the stats
     * query.
     */
    public static long cacheBytes(Context c, String pkg) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return -1;
        try {
            StorageStatsManager ssm = (StorageStatsManager) c.getSystemService(Context.STORAGE_STATS_SERVICE);
            StorageManager sm = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
            if (ssm == null || sm == null) return -1;
            return ssm.queryStatsForPackage(StorageManager.UUID_DEFAULT, pkg, android.os.Process.myUserHandle()).getCacheBytes();
        } catch (Throwable ignored) { return -1; }
    }

    public static String bootId() {
        // 用系统 boot_id 标识本次开机，每次开机都会变；按 boot_id 去重即可每次开机只记录一次。
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/sys/kernel/random/boot_id"));
            String v = br.readLine(); br.close();
            // An empty string means no usable id; callers take it as "can't tell boots apart".
            return v == null ? "" : v.trim();
        } catch (Throwable t) { return ""; }
    }

    public static String fmtTime(long t) {
        // Uses the device's default time zone; the locale only sets formatting symbols.
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(t));
    }

    public static SharedPreferences sp(Context c) { return c.getSharedPreferences(SP, Context.MODE_PRIVATE); }

    // 本次开机尚未记录时补记一条，每次开机只补记一条，不会重复。
    public static void ensureBootRecorded(Context c) {
        String id = bootId();
        // Without a boot_id nothing is recorded, because there is no key to stop duplicates.
        if (id.length() == 0) return;
        String last = sp(c).getString("last_boot_id", "");
        if (id.equals(last)) return;   // 这次开机已经记过了
        // The duration stored is the uptime at the moment this runs.
        recordBoot(c, uptimeSec());
    }

    public static void recordBoot(Context c, double seconds) {
        String id = bootId();
        SharedPreferences s = sp(c);
        // 同一次开机只记一条
        if (id.length() > 0 && id.equals(s.getString("last_boot_id", ""))) return;
        // Formatted with Locale.US so the decimal separator is a dot, which Double.parseDouble in
        // history can read back.
        String item = System.currentTimeMillis() + ":" + String.format(Locale.US, "%.1f", seconds);
        String old = s.getString("boots", "");
        // The new item is prepended, so the stored string runs newest first; for example, old
        // "A;B" with new item N becomes "N;A;B".
        String joined = item + (old.length() > 0 ? ";" + old : "");
        String[] parts = joined.split(";");
        StringBuilder b = new StringBuilder();
        // At most the first ten parts are kept. With ten entries already stored, the new item
        // makes eleven and the oldest at index 10 is dropped.
        for (int i = 0; i < parts.length && i < 10; i++) { if (parts[i].trim().length() == 0) continue; if (b.length()>0) b.append(';'); b.append(parts[i]); }
        // boots and last_boot_id are written in one edit, so a later call in this boot sees it as
        // already recorded. An empty id is stored as empty.
        s.edit().putString("boots", b.toString()).putString("last_boot_id", id).apply();
    }

    /**
     * Blank entries, entries without exactly one colon, and unparsable numbers are skipped. The
     * result is sorted oldest first, so the last element is the newest boot.
     */
    public static List<Boot> history(Context c) {
        List<Boot> out = new ArrayList<Boot>();
        String raw = sp(c).getString("boots", "");
        for (String p : raw.split(";")) {
            if (p.trim().length() == 0) continue;
            String[] kv = p.split(":");
            if (kv.length != 2) continue;
            try { out.add(new Boot(Long.parseLong(kv[0]), Double.parseDouble(kv[1]))); } catch (Throwable ignored) { }
        }
        Collections.sort(out, new Comparator<Boot>() { public int compare(Boot a, Boot b) { return Long.compare(a.at, b.at); } });
        return out;
    }

    public static double avgBootSec(Context c) {
        List<Boot> h = history(c);
        // -1 signals that no history exists.
        if (h.isEmpty()) return -1;
        double sum = 0;
        for (Boot b : h) sum += b.sec;
        return sum / h.size();
    }

    public static double lastBootSec(Context c) {
        List<Boot> h = history(c);
        return h.isEmpty() ? -1 : h.get(h.size() - 1).sec;
    }

    /**
     * The first field of /proc/uptime is seconds since boot; for example, "1234.56 5678.90" gives
     * 1234.56. An empty file gives 0, and a read or parse error falls back to elapsedRealtime.
     */
    public static double uptimeSec() {
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/uptime"));
            String l = br.readLine(); br.close();
            if (l == null) return 0;
            return Double.parseDouble(l.trim().split("\\s+")[0]);
        } catch (Throwable t) {
            return SystemClock.elapsedRealtime() / 1000.0;
        }
    }

    public static boolean hasUsageAccess(Context c) {
        try {
            AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
            int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), c.getPackageName());
            // Only MODE_ALLOWED counts; default, ignored or errored modes all return false.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable t) { return false; }
    }

    public static Score score(Context c) {
        Score s = new Score();
        s.autoCount = bootAppCount(c);
        s.bootSec = lastBootSec(c);
        // When no boot has been recorded, the current uptime is used instead.
        if (s.bootSec < 0) s.bootSec = uptimeSec();
        // The cache total covers the whole boot app list, system apps included, and runs bootApps
        // a second time.
        s.cache = totalCache(c, bootApps(c));
        s.batteryLoose = Pages.batteryLooseCount(c);
        int pt = 100;
        // 3 points per non-system boot app, capped at 35: 5 apps cost 15, and 12 or more cost 35.
        pt -= Math.min(35, s.autoCount * 3);
        if (s.autoCount >= 8) s.notes.add("\u81ea\u542f\u52a8\u5e94\u7528 " + s.autoCount + " \u4e2a\uff0c\u5f00\u673a\u65f6\u8981\u62a2\u4e00\u6279 CPU");
        // Tiers: over 90 s costs 22, over 60 s costs 15, both with a note; over 35 s costs 8 with
        // no note.
        if (s.bootSec > 90) { pt -= 22; s.notes.add("\u5f00\u673a\u7528\u4e86 " + (int) s.bootSec + " \u79d2\uff0c\u504f\u6162"); }
        else if (s.bootSec > 60) { pt -= 15; s.notes.add("\u5f00\u673a " + (int) s.bootSec + " \u79d2\uff0c\u8fd8\u80fd\u518d\u5feb\u70b9"); }
        else if (s.bootSec > 35) { pt -= 8; }
        // Tiers in MiB: over 800 costs 12, over 300 costs 8, both with a note; over 80 costs 4
        // with no note.
        if (s.cache > 800L * 1024 * 1024) { pt -= 12; s.notes.add("\u7f13\u5b58\u8d85\u8fc7 800 MB"); }
        else if (s.cache > 300L * 1024 * 1024) { pt -= 8; s.notes.add("\u7f13\u5b58\u8d85\u8fc7 300 MB"); }
        else if (s.cache > 80L * 1024 * 1024) pt -= 4;
        // One point per counted app, capped at 12.
        pt -= Math.min(12, s.batteryLoose);
        if (s.batteryLoose > 0) s.notes.add(s.batteryLoose + " \u4e2a\u5e94\u7528\u6ca1\u52a0\u7535\u6c60\u4f18\u5316\u767d\u540d\u5355\uff0c\u540e\u53f0\u4f1a\u88ab\u53cd\u590d\u53eb\u9192");
        // Example: 10 apps (30), last boot 70 s (15), cache 400 MiB (8) and a battery count of 3
        // give 100-30-15-8-3 = 44. The largest possible deduction is 81, so the lower bound is
        // never reached.
        s.total = Math.max(0, Math.min(100, pt));
        return s;
    }
}
