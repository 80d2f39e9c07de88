/*
 * Starts FamilyKeepAliveService after a boot, a quick power-on or an app update, but only when a
 * non-blank caregiver token is stored in the Flutter shared preferences. The intent it sends
 * carries no action, so the service takes its default branch: it shows the keep-alive notification
 * and queues its poll task.
 */
package com.talrabex.mobile.luna_family;

import compat.Api26Compat;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Throws if the context is null; the intent may be null and is checked on the next line.
        Intrinsics.checkNotNullParameter(context, "context");
        String action = intent != null ? intent.getAction() : null;
        // An intent without an action is ignored, as are all actions not listed below.
        if (action == null) {
            return;
        }
        switch (action) {
            case "android.intent.action.BOOT_COMPLETED":
            case "android.intent.action.QUICKBOOT_POWERON":
            case "com.htc.intent.action.QUICKBOOT_POWERON":
            case "android.intent.action.MY_PACKAGE_REPLACED": {
                // Same file and key that FamilyKeepAliveService.startKeepAliveForeground reads, so
                // the receiver and the service agree on whether a token exists; a blank token
                // counts as missing.
                String token = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("flutter.luna_caregiver_token", null);
                if (!(token == null || StringsKt.isBlank(token))) {
                    Intent serviceIntent = new Intent(context, FamilyKeepAliveService.class);
                    // From API 26 the start goes through
                    // Api26Compat.startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Api26Compat.startForegroundService(context, serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                    return;
                }
                return;
            }
            default:
                return;
        }
    }
}
