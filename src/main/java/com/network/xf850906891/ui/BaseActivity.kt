package com.network.xf850906891.ui

import android.app.Activity

/**
 * Base of the app's screens.
 */
open class BaseActivity : Activity()
