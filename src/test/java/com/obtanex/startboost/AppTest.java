package com.obtanex.startboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home screen, opening a page directly, boot recording, crash report, root detection at start. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private Activity home(String open) {
        Intent in = new Intent(Intent.ACTION_MAIN);
        if (open != null) in.putExtra("open", open);
        return Robolectric.buildActivity(MainActivity.class, in).setup().get();
    }
    @Test public void homeScreenShowsFiguresAndMenuAndOpensPages() throws Exception {
        Screen.settle();
        Stats.sp(c).edit().putString("boots", "1000:23.9").putString("last_boot_id", Stats.bootId()).commit();
        for (int i = 1; i <= 6; i++) Screen.bootApp("com.demo.a" + i, "A" + i, false);
        Screen.bootApp("com.demo.sys", "Sys", true);
        Activity a = home(null);
        List<String> t = Screen.texts(a);
        for (String s : new String[]{ "v1.2", "Android " + Build.VERSION.RELEASE, "6 个", "23 秒", "启动", "瘦身", "维护", "扩展",
                "总览评分", "开机耗时", "自启动管理", "电池与后台", "一键优化", "垃圾清理", "插件中心", "极速启动 · 手机版 v1.2" })
            assertTrue(s + " in " + t, t.contains(s));
        assertEquals(0xFF00D68F, Screen.find(a, "6 个").getCurrentTextColor());

        Screen.bootApp("com.demo.a7", "A7", false);
        a = home(null);
        assertEquals(0xFFFFD23C, Screen.find(a, "7 个").getCurrentTextColor());

        Screen.tap(a, "开机耗时");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("boottime", next.getStringExtra("key"));
        assertEquals("开机耗时", next.getStringExtra("title"));
        Activity page = Robolectric.buildActivity(PageActivity.class, next).setup().get();
        Screen.tap(page, "‹");
        assertTrue(page.isFinishing());
    }

    @Test public void noBootRecordShowsNone() throws Exception {
        Screen.settle();
        Stats.sp(c).edit().putString("boots", "").putString("last_boot_id", Stats.bootId()).commit();
        assertTrue(Screen.texts(home(null)).contains("暂无"));
    }

    @Test public void openExtraStartsThePageDirectly() throws Exception {
        Activity a = home("battery");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("battery", next.getStringExtra("key"));
        assertEquals("电池与后台", next.getStringExtra("title"));
        assertTrue(a.isFinishing());

        a = home("");
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(Screen.texts(a).contains("总览评分"));

        a = home("nope");
        Activity page = Robolectric.buildActivity(PageActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(Screen.texts(page).contains("页面加载出错"));
    }

    @Test public void bootsAreRecordedOncePerBootAndTenKept() throws Exception {
        Screen.settle();
        assertEquals(1, Stats.history(c).size());
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screen.settle();
        assertEquals(1, Stats.history(c).size());

        StringBuilder old = new StringBuilder();
        for (int i = 10; i >= 1; i--) old.append(old.length() > 0 ? ";" : "").append(i * 1000).append(":3").append(i);
        Stats.sp(c).edit().putString("boots", old.toString()).putString("last_boot_id", "an-earlier-boot").commit();
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screen.settle();
        List<Stats.Boot> h = Stats.history(c);
        assertEquals(10, h.size());
        assertEquals(2000, h.get(0).at);
        assertTrue(h.get(9).at > 10000);
        assertTrue(Stats.sp(c).getString("boots", "").startsWith(h.get(9).at + ":"));
    }

    @Test public void crashWritesReportThenReachesPreviousHandler() throws Exception {
        final Throwable[] seen = new Throwable[1];
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) { seen[0] = e; }
            });
            ((App) c).onCreate();
            RuntimeException boom = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, seen[0]);
            File[] logs = App.crashDir(c).listFiles();
            assertEquals(1, logs.length);
            assertTrue(logs[0].getName().matches("crash_\\d{8}_\\d{6}\\.log"));
            String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(log.contains("java.lang.RuntimeException: boom") && log.contains("at com.obtanex.startboost.AppTest"));
        } finally { Thread.setDefaultUncaughtExceptionHandler(prev); Screen.settle(); }
    }

    @Test public void startDetectsRoot() throws Exception {
        Screen.settle();
        Root.invalidate();
        java.lang.reflect.Field f = Root.class.getDeclaredField("lastDiag"); f.setAccessible(true); f.set(null, "");
        ((App) c).onCreate();
        Screen.settle();
        // src/test/bin/su refuses this app but still prints its version for su -v
        assertEquals(Root.NO, Root.cached());
        assertTrue(Root.diagText(), Root.diagText().contains("su -c id: Permission denied") && Root.diagText().contains("su -v: 27.0:MAGISK"));
    }
}
