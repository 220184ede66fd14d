package com.network.xf850906891

/**
 * Process-wide state, reset to these values on every process start.
 */
var lastDownloadAd = 0

var lastReloadAd = 0

/**
 * Starting true treats a notice as pending in each new process.
 */
var isNeedShowNotice = true
