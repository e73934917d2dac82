/*
 * Hawk is built before the VpnController is constructed, so storage is ready whenever the
 * controller reads or writes it.
 */
package com.garvetec.wireguard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import com.orhanobut.hawk.Hawk

/** The phone app's Activity: forwards results and touches to its controller. */
class HostActivity : Activity() {
    lateinit var controller: VpnController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Hawk.init(this).build()
        controller = VpnController(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        controller.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * The controller sees each touch before normal dispatch and cannot change its outcome; the
     * obscured-touch warning depends on this.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        controller.handleTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }
}
