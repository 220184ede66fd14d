// Stand-in for the device-identifier service of com.github.gzu-liyujiang:Android_CN_OAID (no registry here
// serves it): register only keeps the application.
package com.github.gzuliyujiang.oaid

import android.app.Application

object DeviceIdentifier {
    private var application: Application? = null

    fun register(application: Application) {
        this.application = application
    }
}
