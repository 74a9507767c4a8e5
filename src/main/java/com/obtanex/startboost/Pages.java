/*
 * Draws every feature page into PageActivity's body, chosen by the Menu key. Each page is one
 * private method; a page whose state changes empties the body and runs its method again. Package
 * queries, file scans and su commands run through Ui.bg with a 正在… line meanwhile, and their
 * results are drawn through Ui.ui. batteryLooseCount is also read by Stats.score.
 */
package com.obtanex.startboost;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** 功能页：按 Menu 的 key 画页面。 */
public class Pages {
    private static final long BIG = 100L * 1024 * 1024;
    private static final int PICK_APK = 7;
    private static final String APK = "application/vnd.android.package-archive";

    public static void build(PageActivity a, String key, LinearLayout body) {
        switch (key) {
            case "home": home(a); break;
            case "boottime": boottime(a); break;
            case "autostart": autostart(a); break;
            case "battery": battery(a); break;
            case "optimize": optimize(a); break;
            case "clean": clean(a, null); break;
            case "plugins": plugins(a); break;
            default: throw new IllegalArgumentException("未知页面: " + key);
        }
    }

    /** 非系统自启动应用里，不受电池优化限制的个数。 */
    public static int batteryLooseCount(Context c) { return looseApps(c).size(); }

    private static List<Stats.AppEntry> looseApps(Context c) {
        List<Stats.AppEntry> out = new ArrayList<Stats.AppEntry>();
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            for (Stats.AppEntry e : Stats.bootApps(c))
                if (!e.system && pm.isIgnoringBatteryOptimizations(e.pkg)) out.add(e);
        } catch (Throwable ignored) {}
        return out;
    }

    // ---------- 小工具 ----------

    private static TextView busy(PageActivity a, String s) {
        TextView t = Ui.text(a, s, 12.5f, 0xFF8A94A6, false); a.add(t); return t;
    }
    private static void done(PageActivity a, View busy) { a.getBody().removeView(busy); }
    private static String mb(long bytes) { return String.format(Locale.US, "%.1f MB", bytes / 1048576.0); }
    /** 居中的评分表 + 扣分项卡片（总览评分、一键优化共用）。 */
    private static void showScore(PageActivity a, Stats.Score s) {
        LinearLayout w = Ui.col(a); w.setGravity(Gravity.CENTER_HORIZONTAL);
        ScoreView sv = new ScoreView(a); sv.setScore(s.total); w.addView(sv);
        a.add(w);
        a.add(Ui.cardBlock(a, "扣分项", join(s.notes, "暂无扣分项")));
    }
    private static String join(List<String> l, String empty) {
        StringBuilder b = new StringBuilder();
        for (String s : l) { if (b.length() > 0) b.append('\n'); b.append(s); }
        return b.length() == 0 ? empty : b.toString();
    }
    private static View.OnClickListener open(final Activity a, final Intent it) {
        return new View.OnClickListener() { public void onClick(View v) { a.startActivity(it); } };
    }
    private static Intent details(String pkg) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
    }

    // ---------- 总览评分 ----------

    private static void home(final PageActivity a) {
        final TextView wait = busy(a, "正在评分…");
        Ui.bg(new Runnable() { public void run() {
            final Stats.Score s = Stats.score(a);
            Ui.ui(new Runnable() { public void run() {
                done(a, wait);
                showScore(a, s);
                a.add(Ui.cardBlock(a, "评分依据", "自启动 " + s.autoCount + " 个\n开机 " + (int) s.bootSec + " 秒\n缓存 "
                        + mb(s.cache) + "\n电池不受限 " + s.batteryLoose + " 个"));
            }});
        }});
    }

    // ---------- 开机耗时 ----------

    private static void boottime(PageActivity a) {
        List<Stats.Boot> h = Stats.history(a);
        if (h.isEmpty()) {
            a.add(Ui.cardBlock(a, "还没有开机记录", "每次开机完成后自动记一条，保留最近 10 次。"));
            return;
        }
        a.add(Ui.cardBlock(a, "平均开机耗时", String.format(Locale.US, "%.1f 秒（共 %d 次）", Stats.avgBootSec(a), h.size())));
        for (int i = h.size() - 1; i >= 0; i--) {
            Stats.Boot b = h.get(i);
            a.add(Ui.tapRow(a, "⏱", 0xFF00D68F, Stats.fmtTime(b.at), String.format(Locale.US, "%.1f 秒", b.sec), null));
        }
    }

    // ---------- 自启动管理 ----------

    private static void autostart(final PageActivity a) {
        a.setAction("检测 Root", new View.OnClickListener() { public void onClick(View v) {
            Root.invalidate();
            Root.check(new Root.Cb() { public void done(boolean granted) { a.getBody().removeAllViews(); autostart(a); } });
        }});
        final TextView wait = busy(a, "正在读取自启动应用…");
        Ui.bg(new Runnable() { public void run() {
            final List<Stats.AppEntry> apps = Stats.bootApps(a);
            final int n = Stats.bootAppCount(a);
            Ui.ui(new Runnable() { public void run() {
                done(a, wait);
                int st = Root.cached();
                String info = "Root：" + (st == Root.YES ? "已获取，点应用可禁用 / 启用" : st == Root.NO ? "未获取，点应用打开系统详情页" : "未检测");
                if (st != Root.YES && Root.diagText().length() > 0) info += "\n\n" + Root.diagText();
                a.add(Ui.cardBlock(a, "自启动 " + n + " 个", info));
                if (apps.isEmpty()) { a.add(Ui.cardBlock(a, "没有找到自启动应用", "没有应用在开机时自动运行。")); return; }
                for (final Stats.AppEntry e : apps) {
                    String desc = e.pkg + (e.system ? " · 系统" : "") + (e.enabled ? "" : " · 已禁用");
                    a.add(Ui.tapRow(a, "⚡", e.enabled ? 0xFFFFD23C : 0xFF5C6678, e.label, desc, new View.OnClickListener() {
                        public void onClick(View v) { toggle(a, e); }
                    }));
                }
            }});
        }});
    }

    private static void toggle(final PageActivity a, final Stats.AppEntry e) {
        if (Root.cached() != Root.YES) { a.startActivity(details(e.pkg)); return; }
        Ui.bg(new Runnable() { public void run() {
            Root.exec("su -c 'pm " + (e.enabled ? "disable-user " : "enable ") + e.pkg + "'", 12000);
            Ui.ui(new Runnable() { public void run() { a.getBody().removeAllViews(); autostart(a); } });
        }});
    }

    // ---------- 电池与后台 ----------

    private static void battery(final PageActivity a) {
        final TextView wait = busy(a, "正在检查电池优化…");
        Ui.bg(new Runnable() { public void run() {
            final List<Stats.AppEntry> loose = looseApps(a);
            Ui.ui(new Runnable() { public void run() {
                done(a, wait);
                if (loose.isEmpty()) a.add(Ui.cardBlock(a, "都在电池优化中", "每个自启动应用都受电池优化管理。"));
                else a.add(Ui.cardBlock(a, "电池不受限 " + loose.size() + " 个", "这些自启动应用不受电池优化限制，后台可以反复唤醒手机。"));
                for (Stats.AppEntry e : loose)
                    a.add(Ui.tapRow(a, "⚡", 0xFF9B7BFF, e.label, e.pkg, open(a, details(e.pkg))));
                a.add(Ui.tapRow(a, "⚙", 0xFF00AEFF, "电池优化列表", "打开系统设置，把应用加回电池优化",
                        open(a, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))));
            }});
        }});
    }

    // ---------- 垃圾清理 ----------

    private static void clean(final PageActivity a, String freed) {
        a.setAction("清理", new View.OnClickListener() { public void onClick(View v) {
            final TextView wait = busy(a, "正在清理…");
            Ui.bg(new Runnable() { public void run() {
                final long[] r = cleanNow(a);
                Ui.ui(new Runnable() { public void run() {
                    done(a, wait);
                    a.getBody().removeAllViews();
                    clean(a, "释放 " + mb(r[0]) + "，删除空目录 " + r[1] + " 个");
                }});
            }});
        }});
        if (freed != null) a.add(Ui.cardBlock(a, "清理完成", freed));
        long[] st = Stats.storage();
        a.add(Ui.cardBlock(a, "数据分区", String.format(Locale.US, "已用 %.1f GB / 共 %.1f GB",
                (st[0] - st[1]) / 1073741824.0, st[0] / 1073741824.0)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager(Environment.getExternalStorageDirectory()))
            a.add(Ui.tapRow(a, "▤", 0xFFFFD23C, "授予所有文件访问权限", "扫描空目录和大文件需要它",
                    open(a, new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + a.getPackageName())))));
        final TextView wait = busy(a, "正在扫描…");
        Ui.bg(new Runnable() { public void run() {
            File[] own = { a.getCacheDir(), a.getExternalCacheDir() };
            long ownBytes = 0; int ownFiles = 0;
            for (File f : own) { ownBytes += Stats.dirSize(f); ownFiles += Stats.countFiles(f); }
            final boolean usage = Stats.hasUsageAccess(a);
            final long others = usage ? Stats.totalCache(a, Stats.bootApps(a)) : 0;
            final List<File> empty = new ArrayList<File>(), big = new ArrayList<File>();
            walk(Environment.getExternalStorageDirectory(), empty, big);
            Collections.sort(big, new Comparator<File>() { public int compare(File x, File y) { return Long.compare(y.length(), x.length()); } });
            final String cache = "本应用缓存 " + mb(ownBytes) + "（" + ownFiles + " 个文件）" + (usage ? "\n其他应用缓存 " + mb(others) : "");
            Ui.ui(new Runnable() { public void run() {
                done(a, wait);
                a.add(Ui.cardBlock(a, "缓存", cache));
                if (!usage) a.add(Ui.tapRow(a, "▤", 0xFFFF5C5C, "查看其他应用缓存", "需要“使用情况访问权限”",
                        open(a, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))));
                List<String> l = new ArrayList<String>();
                for (File f : empty) l.add(f.getPath());
                a.add(Ui.cardBlock(a, "空目录 " + empty.size() + " 个", join(l, "没有空目录")));
                l.clear();
                for (File f : big) l.add(f.getPath() + "  " + mb(f.length()));
                a.add(Ui.cardBlock(a, "大文件 " + big.size() + " 个", join(l, "没有 100 MB 以上的文件")));
            }});
        }});
    }

    /** 空目录和 100 MB 以上的文件。 */
    private static void walk(File d, List<File> empty, List<File> big) {
        File[] kids = d == null ? null : d.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) {
                String[] in = k.list();
                if (in != null && in.length == 0) empty.add(k); else walk(k, empty, big);
            } else if (k.length() >= BIG) big.add(k);
        }
    }
    private static void wipe(File d) {
        File[] kids = d == null ? null : d.listFiles();
        if (kids == null) return;
        for (File k : kids) { wipe(k); k.delete(); }
    }

    /** 清空本应用缓存、删空目录，有 Root 再 trim-caches。返回 {释放字节, 删除目录数}。 */
    private static long[] cleanNow(Context c) {
        long freed = 0;
        for (File f : new File[]{ c.getCacheDir(), c.getExternalCacheDir() }) {
            long before = Stats.dirSize(f); wipe(f); freed += before - Stats.dirSize(f);
        }
        List<File> empty = new ArrayList<File>();
        walk(Environment.getExternalStorageDirectory(), empty, new ArrayList<File>());
        long dirs = 0;
        for (File f : empty) if (f.delete()) dirs++;
        if (Root.cached() == Root.YES) Root.exec("su -c 'pm trim-caches 999G'", 30000);
        return new long[]{ freed, dirs };
    }

    // ---------- 一键优化 ----------

    private static void optimize(final PageActivity a) {
        String[] steps = { "结束后台应用", "清理垃圾", "重新评分" };
        final TextView[] res = new TextView[steps.length];
        for (int i = 0; i < steps.length; i++) {
            LinearLayout r = Ui.row(a);
            r.setPadding(Ui.dp(a, 14), Ui.dp(a, 14), Ui.dp(a, 14), Ui.dp(a, 14));
            r.setBackground(Ui.round(a, 0xFF101827, 14, 0xFF1A2538, 1));
            r.addView(Ui.text(a, (i + 1) + "  " + steps[i], 14, 0xFFE8EEF7, true), Ui.wgt(1));
            res[i] = Ui.text(a, "待执行", 12, 0xFF8A94A6, false);
            r.addView(res[i]);
            a.add(r);
        }
        a.setAction("开始", new View.OnClickListener() { public void onClick(View v) {
            a.setSubtitle("一键优化 1/3");
            Ui.bg(new Runnable() { public void run() {
                ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
                long before = Stats.mem(a)[1]; int n = 0;
                for (Stats.AppEntry e : Stats.bootApps(a)) if (!e.system) { am.killBackgroundProcesses(e.pkg); n++; }
                step(a, res[0], "结束 " + n + " 个，释放内存 " + mb(Math.max(0, Stats.mem(a)[1] - before)), "一键优化 2/3");
                step(a, res[1], "释放 " + mb(cleanNow(a)[0]), "一键优化 3/3");
                final Stats.Score s = Stats.score(a);
                step(a, res[2], s.total + " 分", "一键优化 · 完成");
                Ui.ui(new Runnable() { public void run() { showScore(a, s); } });
            }});
        }});
    }
    private static void step(final PageActivity a, final TextView t, final String result, final String sub) {
        Ui.ui(new Runnable() { public void run() { t.setText(result); t.setTextColor(0xFF00D68F); a.setSubtitle(sub); } });
    }

    // ---------- 插件中心 ----------

    private static void plugins(final PageActivity a) {
        a.resultHandler = new PageActivity.ResultHandler() { public void onResult(int req, int res, Intent data) {
            if (req != PICK_APK || res != Activity.RESULT_OK || data == null || data.getData() == null) return;
            Intent in = new Intent(Intent.ACTION_VIEW);
            in.setDataAndType(data.getData(), APK);
            in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(in);
        }};
        a.add(Ui.tapRow(a, "◈", 0xFF00AEFF, "导包安装", "选一个插件安装包（APK）交给系统安装", new View.OnClickListener() {
            public void onClick(View v) {
                Intent in = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                in.addCategory(Intent.CATEGORY_OPENABLE);
                in.setType(APK);
                a.startActivityForResult(in, PICK_APK);
            }
        }));
        a.add(Ui.tapRow(a, "◈", 0xFF00D68F, "官网在线市场", "在浏览器里打开插件市场",
                open(a, new Intent(Intent.ACTION_VIEW, Uri.parse(a.getString(R.string.market_url))))));
    }
}
