package com.obtanex.startboost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Test helper: device state, waiting for Ui.bg work, and the texts on screen, top to bottom. */
public class Screen {
    /** Installs an app whose receiver gets BOOT_COMPLETED. */
    public static void bootApp(String pkg, String label, boolean system) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg; ai.nonLocalizedLabel = label; ai.enabled = true;
        if (system) ai.flags |= ApplicationInfo.FLAG_SYSTEM;
        PackageInfo pi = new PackageInfo(); pi.packageName = pkg; pi.applicationInfo = ai;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pi);
        ActivityInfo r = new ActivityInfo(); r.packageName = pkg; r.name = pkg + ".Boot"; r.applicationInfo = ai;
        pm.addOrUpdateReceiver(r);
        pm.addIntentFilterForReceiver(new ComponentName(pkg, r.name), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
    }

    /** Sets Root's cached answer, after App's own detection has finished. */
    public static void root(int state) throws Exception {
        settle();
        java.lang.reflect.Field f = Root.class.getDeclaredField("state"); f.setAccessible(true); f.setInt(null, state);
        f = Root.class.getDeclaredField("at"); f.setAccessible(true); f.setLong(null, System.currentTimeMillis());
    }

    /** Opens PageActivity on a Menu key, as the home screen does, and waits for its background work. */
    public static PageActivity page(String key) throws InterruptedException {
        Intent in = new Intent().putExtra("key", key).putExtra("title", key);
        PageActivity a = org.robolectric.Robolectric.buildActivity(PageActivity.class, in).setup().get();
        settle();
        return a;
    }

    /** Runs the main looper until no Ui.bg thread is alive and nothing is left to post. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.isAlive() && "bg".equals(t.getName())) busy = true;
            if (!busy) { shadowOf(Looper.getMainLooper()).idle(); return; }
            Thread.sleep(20);
        }
        throw new AssertionError("background work did not finish");
    }

    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<String>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }
    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps the first visible view whose text is s, or the row that holds it. */
    public static void tap(Activity a, String s) {
        View v = find(a, s);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
    public static TextView find(Activity a, String s) {
        TextView v = find(a.getWindow().getDecorView(), s);
        if (v == null) throw new AssertionError("no text on screen: " + s + " in " + texts(a));
        return v;
    }
    private static TextView find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView f = find(((ViewGroup) v).getChildAt(i), s); if (f != null) return f;
        }
        return null;
    }
}
