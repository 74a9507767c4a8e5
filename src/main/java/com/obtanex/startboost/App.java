/*
 * Sets up process-wide state when the application starts. It stores the instance in a static field
 * and chains a default uncaught-exception handler that writes a crash report file before passing
 * the failure on. It then hands a task to Ui.bg that waits 300 ms, runs Root.detect and then
 * Stats.ensureBootRecorded. Crash reports go into a crash folder under the app's private files
 * directory, which crashDir also exposes to other callers.
 */
package com.obtanex.startboost;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 进程入口：崩溃记录、后台预探测 Root、补开机记录。 */
public class App extends Application {
    /** 全局 Application 句柄。 */
    public static App self;

    @Override public void onCreate() {
        super.onCreate();
        self = this;
        installCrashHandler();
        // 后台：稍等片刻后探测一次 Root（可能弹授权框），再补开机记录
        Ui.bg(new Runnable() { public void run() {
            try { Thread.sleep(300); } catch (Throwable ignored) {}
            Root.detect();
            Stats.ensureBootRecorded(App.this);
        }});
    }

    /** 崩溃日志落盘 + 透传原 handler。 */
    private void installCrashHandler() {
        // The previous handler is captured before it is replaced, so the crash still reaches it
        // after the report is written.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String content = "时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()) + "\n" +
                            "线程: " + t.getName() + "\n" +
                            "机型: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                            "系统: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n" +
                            "版本: " + Menu.VERSION + "\n\n" + sw.toString();
                    // File names have one-second resolution, so two crashes within the same second
                    // write to the same name.
                    String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".log";
                    File f = new File(crashDir(App.this), name);
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(content.getBytes("UTF-8"));
                    fos.close();
                } catch (Throwable ignored) {}
                // Every write failure is swallowed above, so forwarding to prev always happens.
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    public static File crashDir(Context c) {
        File d = new File(c.getFilesDir(), "crash");
        // The mkdirs result is not checked; if it fails, the FileOutputStream in the handler
        // throws and the report is dropped.
        if (!d.exists()) d.mkdirs();
        return d;
    }
}
