/*
 * Connects a usb4java device to the Windows node enumeration and serial selection through the
 * UsbSerialNumberResolver contract.
 *
 * Turns the Windows present-device tree into WindowsUsbDeviceNode records and picks a serial for
 * one libusb device from them. enumeratePresentUsbDeviceNodes opens a SetupAPI set of all present
 * devices and walks it by index. It passes each devnode to readUsbDeviceNode, which reads the
 * instance ID and LocationPaths through CfgMgr32 and hands both to parseWindowsUsbDeviceNode. The
 * regexes below pull out VID, PID and port chains. resolveWindowsUsbSerial then narrows those
 * records by VID/PID and port chain, and answers only when exactly one distinct serial remains.
 */
package com.veltanix.sdk.usb.core.usb4java

import com.veltanix.logger.Logger
import com.sun.jna.platform.win32.Cfgmgr32
import com.sun.jna.platform.win32.Cfgmgr32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.SetupApi
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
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

/**
 * Pure serial-selection step for [WindowsUsbSerialResolver], kept separate from
 * the Win32 enumeration in [enumeratePresentUsbDeviceNodes] so it works on
 * plain [WindowsUsbDeviceNode] data without touching any Windows APIs.
 *
 * [nodes] are the present-device USB nodes enumerated from Windows; only
 * non-interface nodes with this VID/PID and a serial are considered.
 * [portNumbers] are this device's root-to-leaf port chain from usb4java, used
 * to pick the node plugged into the same physical port. Returns the resolved
 * serial, or `null` when it can't be resolved (never throws).
 */
@OptIn(ExperimentalUnsignedTypes::class)
internal fun resolveWindowsUsbSerial(
    nodes: List<WindowsUsbDeviceNode>,
    vendorId: Short,
    productId: Short,
    portNumbers: List<UShort>,
): String? {
    // Interface children and nodes without a serial can never supply an answer, so they are
    // dropped before any port matching.
    val candidates = nodes.filter {
        !it.isInterfaceNode &&
            it.vendorId == vendorId &&
            it.productId == productId &&
            it.serial != null
    }
    if (candidates.isEmpty()) return null

    // The `in` check uses list equality, so the whole root-to-leaf chain must match: [2, 4]
    // matches a node with chain [2, 4] but not one with [4]. An empty chain skips port matching
    // entirely.
    val portMatches = if (portNumbers.isEmpty()) emptyList() else candidates.filter { portNumbers in it.portChains }
    if (portMatches.isEmpty()) {
        // No node matched the port chain; fall back to all VID/PID matches.
        Logger.debug(
            "No Windows USB node with port chain $portNumbers for ${idLabel(vendorId, productId)}; " +
                "falling back to ${candidates.size} VID/PID match(es)",
        )
    }
    // If no port chain matches, the pool is every VID/PID candidate, so a lone device of that
    // model still resolves.
    val pool = portMatches.ifEmpty { candidates }

    // Deduplicating serials lets several nodes that report the same serial still resolve, while
    // two devices with different serials end as ambiguous.
    val serials = pool.mapNotNull { it.serial }.distinct()
    if (serials.size == 1) return serials.single()

    Logger.warn(
        "Ambiguous Windows USB serial for ${idLabel(vendorId, productId)} " +
            "on ports $portNumbers: ${pool.map { it.instanceId }} - not resolved",
    )
    return null
}

/**
 * Each hex capture is read base 16 and narrowed to Short, so "VID_FFFF" gives 65535, which becomes
 * -1, the same bits libusb reports.
 */
private val USB_VENDOR_ID_REGEX = Regex("""VID_([0-9A-Fa-f]{4})""")
private val USB_PRODUCT_ID_REGEX = Regex("""PID_([0-9A-Fa-f]{4})""")
/**
 * Captures the decimal port from each "#USB(n)" component, in path order.
 */
private val USB_PORT_REGEX = Regex("""#USB\((\d+)\)""")

/**
 * Pure USB-instance-ID / [LocationPaths][parseUsbPortChain] transform, kept
 * separate from the Win32 enumeration in [enumeratePresentUsbDeviceNodes] so it
 * works on plain string inputs on any platform.
 * Returns a node for any `USB\` instance ID; non-`USB\` devices return null.
 * Composite interface children (`&MI_`) are tagged rather than dropped.
 */
@OptIn(ExperimentalUnsignedTypes::class)
internal fun parseWindowsUsbDeviceNode(instanceId: String, locationPaths: List<String>): WindowsUsbDeviceNode? {
    if (!instanceId.startsWith("USB\\", ignoreCase = true)) return null

    // For "USB\VID_1234&PID_5678\ABC123" this yields "ABC123". A last segment containing '&' is
    // treated as a Windows-generated ID rather than a device serial, so it gives null.
    val serial = instanceId.substringAfterLast('\\', "").takeIf { it.isNotBlank() && '&' !in it }

    return WindowsUsbDeviceNode(
        instanceId = instanceId,
        vendorId = USB_VENDOR_ID_REGEX.find(instanceId)?.groupValues?.get(1)?.toInt(16)?.toShort(),
        productId = USB_PRODUCT_ID_REGEX.find(instanceId)?.groupValues?.get(1)?.toInt(16)?.toShort(),
        serial = serial,
        isInterfaceNode = instanceId.contains("&MI_", ignoreCase = true),
        portChains = locationPaths.mapNotNull { parseUsbPortChain(it) }.distinct(),
    )
}

/**
 * `"Port_#0008.Hub_#0001#USB(4)"` → `[4]` (the root-to-leaf port chain). Only
 * `#USB(n)` components carry a port number; returns null when there are none.
 */
@OptIn(ExperimentalUnsignedTypes::class)
internal fun parseUsbPortChain(locationPath: String): List<UShort>? =
    USB_PORT_REGEX.findAll(locationPath)
        .mapNotNull { it.groupValues[1].toIntOrNull()?.toUShort() }
        .toList()
        .takeIf { it.isNotEmpty() }

/**
 * Masking to 16 bits prints negative Shorts as unsigned hex, so -1 becomes "ffff".
 */
private fun idLabel(vendorId: Short, productId: Short): String =
    "%04x:%04x".format(vendorId.toInt() and 0xFFFF, productId.toInt() and 0xFFFF)

/**
 * Walks the present-device tree via SetupAPI and returns a [WindowsUsbDeviceNode]
 * for each `USB\` device node, with its `LocationPaths` port chains attached.
 * Composite interface children retain their `MI_` marker so
 * [resolveWindowsUsbSerial] can skip them. Best-effort: logs and returns the
 * nodes gathered so far when enumeration stops early, or an empty list when
 * the device set can't be opened.
 */
@OptIn(ExperimentalUnsignedTypes::class)
internal fun enumeratePresentUsbDeviceNodes(): List<WindowsUsbDeviceNode> {
    // A null class GUID with DIGCF_ALLCLASSES and DIGCF_PRESENT returns every device currently
    // attached, not just one setup class.
    val devInfoSet = SetupApi.INSTANCE.SetupDiGetClassDevs(
        null,
        null,
        null,
        SetupApi.DIGCF_PRESENT or SetupApi.DIGCF_ALLCLASSES,
    )
    if (devInfoSet == WinBase.INVALID_HANDLE_VALUE) {
        Logger.warn("SetupDiGetClassDevs failed (error=${Kernel32.INSTANCE.GetLastError()})")
        return emptyList()
    }

    // The finally block frees the device info set on every exit, including when the loop throws.
    return try {
        val nodes = mutableListOf<WindowsUsbDeviceNode>()
        var index = 0
        while (true) {
            // A fresh struct with cbSize set is needed on each call, because SetupAPI rejects
            // SP_DEVINFO_DATA whose size field is not initialised.
            val devInfo = SetupApi.SP_DEVINFO_DATA()
            devInfo.cbSize = devInfo.size()
            if (!SetupApi.INSTANCE.SetupDiEnumDeviceInfo(devInfoSet, index, devInfo)) {
                val err = Kernel32.INSTANCE.GetLastError()
                // ERROR_NO_MORE_ITEMS is the normal end of the list; any other error is logged,
                // and the nodes collected so far are still returned.
                if (err != WinError.ERROR_NO_MORE_ITEMS) {
                    Logger.warn("Windows device enumeration stopped early at index=$index (error=$err)")
                }
                break
            }
            // Non-USB and unreadable devnodes give null and are skipped, and the index still
            // advances past them.
            readUsbDeviceNode(devInfo.DevInst)?.let { nodes.add(it) }
            index++
        }
        nodes
    } finally {
        SetupApi.INSTANCE.SetupDiDestroyDeviceInfoList(devInfoSet)
    }
}

@OptIn(ExperimentalUnsignedTypes::class)
private fun readUsbDeviceNode(devInst: Int): WindowsUsbDeviceNode? {
    // A failed instance-ID read drops only this devnode, not the whole enumeration.
    val instanceId = runCatching { Cfgmgr32Util.CM_Get_Device_ID(devInst) }.getOrNull() ?: return null
    // Checking the prefix before the registry read avoids a property query for every non-USB
    // device.
    if (!instanceId.startsWith("USB\\", ignoreCase = true)) return null

    // LocationPaths is REG_MULTI_SZ, so the JNA util returns String[]; tolerate a
    // single String too.
    val locationPaths = runCatching {
        when (val value = Cfgmgr32Util.CM_Get_DevNode_Registry_Property(devInst, Cfgmgr32.CM_DRP_LOCATION_PATHS)) {
            is String -> listOf(value)
            is Array<*> -> value.filterIsInstance<String>()
            else -> emptyList()
        }
    }.getOrElse {
        // Without LocationPaths the node is still kept, with no port chains, so it can match only
        // through the VID/PID fallback.
        Logger.debug("Unable to read LocationPaths for $instanceId: ${it.message}")
        emptyList()
    }

    return parseWindowsUsbDeviceNode(instanceId, locationPaths)
}
