/*
 * Robolectric tests that open the clean, optimize and plugins pages through the Screen helpers,
 * tap their buttons and check the texts shown, the files left on disk and the intents started.
 * Each test sets up files, app-op modes or fake apps before calling Screen.page, so the page sees
 * that state when it first loads. Screen.settle runs between a tap and reading texts, so work
 * started by the tap is done before asserting.
 */
package com.obtanex.startboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** 垃圾清理, 一键优化, 插件中心. */
@RunWith(RobolectricTestRunner.class)
public class ToolPagesTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Sets the length on a new file without writing data, so large test files cost nothing to
     * create. Parent directories are made first because RandomAccessFile does not create them.
     */
    private static File file(File f, long size) throws Exception {
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(size); }
        return f;
    }

    @Test public void cleanScansThenDeletesCacheAndEmptyDirs() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        File empty = new File(ext, "Empty"); empty.mkdirs();
        // 150L << 20 is 150 MiB, shown as 150.0 MB. The 99 MiB file beside it must stay out of the
        // list, since exactly one large file is expected.
        File big = file(new File(ext, "Movies/big.mp4"), 150L << 20);
        file(new File(ext, "Movies/small.mp4"), 99L << 20);
        // 1 << 20 is one MiB in this app's cache, which gives the expected line "1.0 MB（1 个文件）".
        File junk = file(new File(c.getCacheDir(), "a/junk.bin"), 1 << 20);
        PageActivity a = Screen.page("clean");
        List<String> t = Screen.texts(a);
        assertTrue(t.toString(), t.contains("本应用缓存 1.0 MB（1 个文件）\n其他应用缓存 0.0 MB"));
        assertTrue(t.toString(), t.toString().contains(empty.getPath()));
        assertTrue(t.toString(), t.contains("大文件 1 个") && t.contains(big.getPath() + "  150.0 MB"));

        Screen.tap(a, "清理");
        Screen.settle();
        t = Screen.texts(a);
        // The line right after the heading reports the freed size. Only its prefix is checked, so
        // the empty-directory count is not pinned.
        assertTrue(t.toString(), t.get(t.indexOf("清理完成") + 1).startsWith("释放 1.0 MB，删除空目录 "));
        assertFalse(junk.exists() || empty.exists());
        // Large files are only listed. Cleaning leaves them in place, and the list stays the same.
        assertTrue(big.exists() && t.contains("大文件 1 个"));
    }

    @Test public void cleanOpensTheAccessScreensItLacks() throws Exception {
        AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        int uid = android.os.Process.myUid();
        // Marking both ops as ignored makes the page treat usage access and all-files access as
        // missing, so it shows the buttons tapped below.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, c.getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, c.getPackageName(), AppOpsManager.MODE_IGNORED);
        PageActivity a = Screen.page("clean");
        Screen.tap(a, "查看其他应用缓存");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        Screen.tap(a, "授予所有文件访问权限");
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, in.getAction());
        // All-files access is asked for one app, so the intent carries a package: URI for this
        // app.
        assertEquals("package:" + c.getPackageName(), in.getDataString());
    }

    @Test public void optimizeRunsTheThreeStepsInOrder() throws Exception {
        // Of the two fake apps, only com.demo.a is expected to be ended, which the shadow records
        // as the background-killed package.
        Screen.bootApp("com.demo.a", "Alpha", false);
        Screen.bootApp("com.demo.sys", "Sys", true);
        // 2 << 20 is 2 MiB, shown as "释放 2.0 MB".
        file(new File(c.getCacheDir(), "junk.bin"), 2 << 20);
        PageActivity a = Screen.page("optimize");
        Screen.tap(a, "开始");
        Screen.settle();
        List<String> t = Screen.texts(a);
        assertTrue(t.toString(), t.contains("一键优化 · 完成"));
        assertTrue(t.toString(), t.contains("结束 1 个，释放内存 0.0 MB") && t.contains("释放 2.0 MB"));
        assertEquals("com.demo.a", shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        // The score is computed after the run, so it must equal the score the page shows at the
        // end.
        Stats.Score s = Stats.score(c);
        assertTrue(t.toString(), t.contains(s.total + " 分") && t.contains("扣分项"));
    }

    @Test public void pluginsPickAPackageAndOpenTheMarket() throws Exception {
        PageActivity a = Screen.page("plugins");
        ShadowActivity sa = shadowOf(a);
        Screen.tap(a, "导包安装");
        Intent pick = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("application/vnd.android.package-archive", pick.getType());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));

        // A cancelled pick must start nothing.
        sa.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(sa.getNextStartedActivity());
        Uri apk = Uri.parse("content://docs/plugin.apk");
        // A picked document leads to an install view of the same URI, with read permission
        // granted.
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(apk));
        Intent install = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Screen.tap(a, "官网在线市场");
        Intent web = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The market address comes from a string resource, not from the code.
        assertEquals(c.getString(R.string.market_url), web.getDataString());
    }
}
