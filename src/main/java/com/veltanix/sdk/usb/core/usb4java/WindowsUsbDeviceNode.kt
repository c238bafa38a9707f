/*
 * Holds one Windows USB device node, built from its instance ID and LocationPaths, for matching
 * against a libusb device.
 */
package com.veltanix.sdk.usb.core.usb4java

@OptIn(ExperimentalUnsignedTypes::class)
internal data class WindowsUsbDeviceNode(
    val instanceId: String,
    val vendorId: Short?,
    val productId: Short?,
    val serial: String?,
    val isInterfaceNode: Boolean,
    val portChains: List<List<UShort>>,
)
