package com.obtanex.startboost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: waits for Ui.bg work and reads the texts on screen, top to bottom. */
public class Screen {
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
        View v = find(a.getWindow().getDecorView(), s);
        if (v == null) throw new AssertionError("no text on screen: " + s);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
    private static View find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), s); if (f != null) return f;
        }
        return null;
    }
}
