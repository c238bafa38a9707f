/*
 * Chooses a serial fallback from os.name: a Windows resolver when it starts with "windows" in any
 * case, otherwise null, including when unset.
 */
@file:JvmName("UsbSerialNumberResolverKt")

package com.veltanix.sdk.usb.core.usb4java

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
