/*
 * Checks that an INSTALL_REFERRER broadcast stores its referrer only when the extra is present and
 * non-empty.
 */
package com.fm.openinstall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

    @Test
    public void storesOnlyANonEmptyReferrer() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        app.sendBroadcast(intent);
        // Sends a copy, so the empty extra does not stick to intent.
        app.sendBroadcast(new Intent(intent).putExtra("referrer", ""));
        // Runs the queued broadcasts before the preferences are read.
        idleMainLooper();
        // The "none" default proves that neither the missing nor the empty referrer was written.
        assertEquals("none", app.getSharedPreferences("install_referrer", 0).getString("referrer", "none"));
        // putExtra changes intent itself, so this third broadcast carries a real referrer.
        app.sendBroadcast(intent.putExtra("referrer", "utm_source=test"));
        idleMainLooper();
        assertEquals("utm_source=test", app.getSharedPreferences("install_referrer", 0).getString("referrer", null));
    }
}
