/*
 * Receives the boot-completed broadcast and records this boot's duration once, through
 * Stats.ensureBootRecorded, so the record does not wait for the app to be opened.
 */
package com.obtanex.startboost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 开机完成：记一条开机耗时。 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())) Stats.ensureBootRecorded(c);
    }
}
