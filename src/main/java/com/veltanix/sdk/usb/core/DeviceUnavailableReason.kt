package com.veltanix.sdk.usb.core

/**
 * Why a present device can't be used, as reported to
 * [UsbDeviceEngine.ConnectionListener.onDeviceUnavailable].
 */
enum class DeviceUnavailableReason {
    /** Another program or driver holds the device or its interface. */
    BUSY,
    /** The process lacks the permission to open the device. */
    ACCESS_DENIED,
    /** The device can't be opened through the installed driver. */
    DRIVER_UNAVAILABLE,
}
