/*
 * Takes the install referrer broadcast and passes its "referrer" string extra to the store
 * obtained for the receiving context, so nothing is saved when the broadcast carries no usable
 * value.
 */
package com.fm.openinstall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import io.core.InstallReferrerStore;
import io.core.log.DebugLog;
import io.core.log.Logger;

/**
 * 接收INSTALL_REFERRER广播
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    Logger logger = Logger.getLogger(InstallReferrerReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DebugLog.enabled)
            DebugLog.log("receive INSTALL_REFERRER Broadcast");
        String referrer = intent.getStringExtra("referrer");
        // A missing extra yields null, and TextUtils.isEmpty rejects both null and "".
        if (!TextUtils.isEmpty(referrer)) {
            InstallReferrerStore.getInstance(context).saveReferrer(referrer);
        }
    }
}
