/*
 * Connects a usb4java device to the Windows node enumeration and serial selection through the
 * UsbSerialNumberResolver contract.
 */
package com.veltanix.sdk.usb.core.usb4java

import com.veltanix.logger.Logger
import com.veltanix.sdk.usb.core.UsbDevice

/**
 * Resolves USB serial numbers on Windows by walking the present-device tree with
 * CfgMgr32/SetupAPI ([enumeratePresentUsbDeviceNodes]) and matching a libusb
 * device to its device node by VID/PID plus host port chain
 * ([resolveWindowsUsbSerial]).
 *
 * Resolution is best-effort and never throws: any enumeration failure or
 * unmatchable/ambiguous device yields `null`, leaving the device's serial
 * number unresolved while the rest of discovery proceeds.
 */
internal class WindowsUsbSerialResolver(
    private val enumerateNodes: () -> List<WindowsUsbDeviceNode> = ::enumeratePresentUsbDeviceNodes,
) : UsbSerialNumberResolver {
    override fun resolve(device: UsbDevice): String? {
        val descriptor = device.descriptor()
        // Enumeration runs again on every call, so each lookup sees only the devices present at
        // that moment; any thrown failure is logged and yields null.
        val nodes = runCatching(enumerateNodes).onFailure {
            Logger.warn("Unable to enumerate Windows USB device nodes: ${it.message}")
        }.getOrNull() ?: return null

        // The descriptor's signed Short IDs are compared bit for bit with the Shorts parsed from
        // instance IDs, and portNumbers is compared against each node's port chains.
        return resolveWindowsUsbSerial(
            nodes = nodes,
            vendorId = descriptor.idVendor(),
            productId = descriptor.idProduct(),
            portNumbers = device.portNumbers(),
        )
    }
}
