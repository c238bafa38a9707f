/*
 * Defines a one-method contract that maps a UsbDevice to a serial number or null; lambdas can
 * implement it.
 *
 * Chooses a serial fallback from os.name: a Windows resolver when it starts with "windows" in any
 * case, otherwise null, including when unset.
 */
package com.veltanix.sdk.usb.core.usb4java

import com.veltanix.sdk.usb.core.UsbDevice

/**
 * Resolves a serial number for [UsbDeviceEngine] when the USB string descriptor
 * is not available. Implementations should be safe to call from any thread
 * managed by the engine and should return null when no serial can be found.
 */
fun interface UsbSerialNumberResolver {
    fun resolve(device: UsbDevice): String?
}

fun defaultUsbSerialNumberResolver(): UsbSerialNumberResolver? =
    if (isWindowsHost()) {
        WindowsUsbSerialResolver()
    } else {
        null
    }

fun isWindowsHost(): Boolean =
    (System.getProperty("os.name") ?: "")
        .lowercase()
        .startsWith("windows")
