package com.veltanix.sdk.usb.core

/**
 * A source of device attach and detach events that runs between [startDetector] and
 * [stopDetector].
 */
interface DetectorInterface {
    fun startDetector()

    fun stopDetector()
}
