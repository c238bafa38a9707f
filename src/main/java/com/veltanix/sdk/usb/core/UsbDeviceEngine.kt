package com.veltanix.sdk.usb.core

/**
 * Finds USB devices, tells its listeners when they connect, leave or can't be used, and opens
 * them.
 */
interface UsbDeviceEngine {
    fun getConnectedDevices(): List<UsbDevice>

    fun addConnectionListener(listener: ConnectionListener)

    fun removeConnectionListener(listener: ConnectionListener)

    /** Opens [usbDevice]; a failed open gives a closed device whose openFailure() says why. */
    fun open(usbDevice: UsbDevice): UsbOpenedDevice

    interface ConnectionListener {
        fun onDeviceConnected(device: UsbDevice)

        fun onDeviceDisconnected(device: UsbDevice)

        /** [device] is present but stays unusable for [reason]. */
        fun onDeviceUnavailable(device: UsbDevice, reason: DeviceUnavailableReason) {}

        /** A device reported unavailable has connected or left. */
        fun onDeviceUnavailableResolved(device: UsbDevice) {}
    }
}
