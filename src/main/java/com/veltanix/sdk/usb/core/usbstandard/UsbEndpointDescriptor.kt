package com.veltanix.sdk.usb.core.usbstandard

/**
 * The standard USB endpoint descriptor, with its [transferType] and direction decoded.
 */
interface UsbEndpointDescriptor {
    fun bLength(): Byte
    fun bDescriptorType(): Byte
    fun bEndpointAddress(): Byte
    fun bmAttributes(): Byte
    fun wMaxPacketSize(): Short
    fun bInterval(): Byte
    fun bRefresh(): Byte
    fun bSynchAddress(): Byte
    fun transferType(): UsbEndpointTransferType

    /** True for an IN (device-to-host) endpoint. */
    fun isIn(): Boolean
}
