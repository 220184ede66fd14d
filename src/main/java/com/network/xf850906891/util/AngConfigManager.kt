package com.network.xf850906891.util

import com.network.xf850906891.AngApplication

object AngConfigManager {
    /**
     * The running application, kept by inject from AngApplication.onCreate.
     */
    lateinit var app: AngApplication
        private set

    fun inject(app: AngApplication) {
        this.app = app
    }
}
