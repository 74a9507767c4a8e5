package com.obtanex.startboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** 总览评分, 开机耗时, 自启动管理, 电池与后台. */
@RunWith(RobolectricTestRunner.class)
public class StartPagesTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private void boots(String raw) throws Exception {
        Screen.settle();
        Stats.sp(c).edit().putString("boots", raw).putString("last_boot_id", Stats.bootId()).commit();
    }
    private void loose(String pkg) {
        shadowOf((PowerManager) c.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, true);
    }
    private static ScoreView gauge(View v) {
        if (v instanceof ScoreView) return (ScoreView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ScoreView g = gauge(((ViewGroup) v).getChildAt(i)); if (g != null) return g;
        }
        return null;
    }
    private static int score(View v) throws Exception {
        Field f = ScoreView.class.getDeclaredField("score"); f.setAccessible(true); return f.getInt(gauge(v));
    }

    @Test public void homeScoresWithNotesAndFigures() throws Exception {
        boots("1000:20.0");
        PageActivity a = Screen.page("home");
        assertEquals(100, score(a.getBody()));
        assertTrue(Screen.texts(a).contains("暂无扣分项"));

        boots("1000:70.0");
        for (int i = 1; i <= 8; i++) Screen.bootApp("com.demo.a" + i, "A" + i, false);
        loose("com.demo.a1");
        a = Screen.page("home");
        List<String> t = Screen.texts(a);
        // 100 - 8 apps * 3 - 15 for 70 s - 1 unrestricted app
        assertEquals(60, score(a.getBody()));
        assertTrue(t.toString(), t.contains("自启动应用 8 个，开机时要抢一批 CPU\n开机 70 秒，还能再快点\n1 个应用没加电池优化白名单，后台会被反复叫醒"));
        assertTrue(t.toString(), t.contains("自启动 8 个\n开机 70 秒\n缓存 0.0 MB\n电池不受限 1 个"));
    }

    @Config(qualifiers = "xxhdpi")
    @Test public void homeGaugeCaptionSitsBelowTheScoreOnDenseScreens() throws Exception {
        boots("1000:20.0");
        final List<Float> y = new ArrayList<>(), top = new ArrayList<>();
        gauge(Screen.page("home").getBody()).draw(new Canvas() {
            @Override public void drawText(String text, float x, float yy, Paint p) { y.add(yy); top.add(yy - p.getTextSize()); }
        });
        // the score's baseline, then the caption, whose glyphs (no taller than its text size) start below it
        assertTrue(y + " " + top, top.get(1) > y.get(0));
    }

    @Test public void bootTimeListsNewestFirstWithAverage() throws Exception {
        boots("3000:30.0;1000:10.0;2000:20.5;bad;4:x:y");
        List<String> t = Screen.texts(Screen.page("boottime"));
        assertTrue(t.toString(), t.contains("20.2 秒（共 3 次）"));
        assertTrue(t.indexOf("30.0 秒") < t.indexOf("20.5 秒") && t.indexOf("20.5 秒") < t.indexOf("10.0 秒"));
        assertTrue(t.contains(Stats.fmtTime(3000)));

        boots("");
        assertTrue(Screen.texts(Screen.page("boottime")).contains("还没有开机记录"));
    }

    @Test public void autostartListsAppsAndOpensDetailsWithoutRoot() throws Exception {
        Screen.bootApp("com.demo.sys", "Sys", true);
        Screen.bootApp("com.demo.b", "Beta", false);
        Screen.bootApp("com.demo.a", "alpha", false);
        Screen.root(Root.NO);
        PageActivity a = Screen.page("autostart");
        List<String> t = Screen.texts(a);
        assertTrue(t.toString(), t.contains("自启动 2 个"));
        assertTrue(t.indexOf("alpha") < t.indexOf("Beta") && t.indexOf("Beta") < t.indexOf("Sys"));
        assertTrue(t.toString(), t.contains("com.demo.sys · 系统"));
        Screen.tap(a, "Beta");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:com.demo.b", next.getDataString());

        Screen.tap(a, "检测 Root");
        Screen.settle();
        assertTrue(Screen.texts(a).toString(), Screen.texts(a).toString().contains("Root：未获取，点应用打开系统详情页"));
        assertEquals(1, Screen.texts(a).stream().filter("自启动 2 个"::equals).count());
    }

    @Test public void autostartFallsBackToBootPermission() throws Exception {
        assertTrue(Screen.texts(Screen.page("autostart")).contains("没有找到自启动应用"));

        PackageInfo pi = new PackageInfo(); pi.packageName = "com.demo.off";
        pi.requestedPermissions = new String[]{ android.Manifest.permission.RECEIVE_BOOT_COMPLETED };
        pi.applicationInfo = new ApplicationInfo(); pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.nonLocalizedLabel = "Off"; pi.applicationInfo.enabled = false;
        shadowOf(c.getPackageManager()).installPackage(pi);
        List<String> t = Screen.texts(Screen.page("autostart"));
        assertTrue(t.toString(), t.contains("自启动 1 个") && t.contains("Off") && t.contains("com.demo.off · 已禁用"));
    }

    @Test public void batteryListsUnrestrictedAppsAndOpensSettings() throws Exception {
        Screen.bootApp("com.demo.a", "Alpha", false);
        Screen.bootApp("com.demo.b", "Beta", false);
        Screen.bootApp("com.demo.sys", "Sys", true);
        loose("com.demo.b");
        loose("com.demo.sys");
        assertEquals(1, Pages.batteryLooseCount(c));
        PageActivity a = Screen.page("battery");
        List<String> t = Screen.texts(a);
        assertTrue(t.toString(), t.contains("电池不受限 1 个") && t.contains("Beta") && !t.contains("Alpha") && !t.contains("Sys"));
        Screen.tap(a, "Beta");
        assertEquals("package:com.demo.b", shadowOf(a).getNextStartedActivity().getDataString());
        Screen.tap(a, "电池优化列表");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        shadowOf((PowerManager) c.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("com.demo.b", false);
        assertTrue(Screen.texts(Screen.page("battery")).contains("都在电池优化中"));
    }
}
