package com.veltanix.sdk.usb.core.usbstandard

/**
 * The standard USB interface descriptor, with its class-specific [extra] bytes and its
 * [endpoints].
 */
interface UsbInterfaceDescriptor {
    fun bLength(): Byte
    fun bDescriptorType(): Byte
    fun bInterfaceNumber(): Byte
    fun bAlternateSetting(): Byte
    fun bNumEndpoints(): Byte
    fun bInterfaceClass(): Byte
    fun bInterfaceSubClass(): Byte
    fun bInterfaceProtocol(): Byte
    fun iInterface(): Byte
    fun extra(): ByteArray
    fun endpoints(): List<UsbEndpointDescriptor>
}
