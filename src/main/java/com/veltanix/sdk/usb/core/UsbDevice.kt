package com.veltanix.sdk.usb.core

import com.veltanix.sdk.usb.core.usbstandard.UsbDeviceDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbInterfaceDescriptor

/**
 * A USB device found by a [UsbDeviceEngine].
 */
interface UsbDevice {
    fun descriptor(): UsbDeviceDescriptor

    /** The interfaces of the first configuration, each at its first alternate setting. */
    fun interfaces(): List<UsbInterfaceDescriptor>

    fun serialNumber(): String

    /** The root-to-leaf chain of hub ports the device is plugged into. */
    fun portNumbers(): List<UShort>

    fun setPortsNumber(portNumbers: List<UShort>)
}
