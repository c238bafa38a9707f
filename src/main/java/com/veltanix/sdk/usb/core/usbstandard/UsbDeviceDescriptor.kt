/*
 * Exposes each USB device descriptor field at its wire width, Byte or Short, so values above 0x7f
 * or 0x7fff come back negative, as 0xcafe does.
 */
package com.veltanix.sdk.usb.core.usbstandard

/**
 * The standard USB device descriptor, one accessor a field.
 */
interface UsbDeviceDescriptor {
    fun bLength(): Byte
    fun bDescriptorType(): Byte
    fun bcdUSB(): Short
    fun bDeviceClass(): Byte
    fun bDeviceSubClass(): Byte
    fun bDeviceProtocol(): Byte
    fun bMaxPacketSize0(): Byte
    fun idVendor(): Short
    fun idProduct(): Short
    fun bcdDevice(): Short
    fun iManufacturer(): Byte
    fun iProduct(): Byte
    fun iSerialNumber(): Byte
    fun bNumConfigurations(): Byte
}
