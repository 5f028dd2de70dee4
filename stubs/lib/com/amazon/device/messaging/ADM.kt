/*
 * Stand-in for Amazon Device Messaging (a device service in no served artifact). There is no
 * Amazon device here, so it is not supported and the app uses the FCM token.
 */
package com.amazon.device.messaging

import android.content.Context

class ADM(context: Context) {
    val isSupported = false
    val registrationId: String? = null
    fun startRegister() {}
}
