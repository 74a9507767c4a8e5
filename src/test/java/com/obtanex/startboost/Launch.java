package com.obtanex.startboost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start example: Robolectric plays the phone. Starts the App and MainActivity (with the launch extra
 * "open" from -Dopen=KEY), follows to the PageActivity it starts, lets background work finish and
 * prints the screen's texts. Run: mvn test -Dtest=Launch -Dopen=boottime
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void launch() throws Exception {
        Intent in = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("open") != null) in.putExtra("open", System.getProperty("open"));
        Activity a = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next != null) a = Robolectric.buildActivity(PageActivity.class, next).setup().get();
        Screen.settle();
        for (String s : Screen.texts(a)) System.out.println(s);
    }
}
