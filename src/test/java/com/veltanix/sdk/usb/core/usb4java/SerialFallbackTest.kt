/*
 * Covers the serial number a device can't give itself. Either a caller's resolver or a
 * WindowsUsbSerialResolver over listed nodes supplies it to the engine. Other tests parse Windows
 * instance IDs and location paths into WindowsUsbDeviceNode, match nodes to a device by VID, PID
 * and port chain, and pick the default resolver from the os.name property.
 */
package com.veltanix.sdk.usb.core.usb4java

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SerialFallbackTest {
    /**
     * The !! makes a parse that returns null fail the test at once.
     */
    private fun node(instanceId: String, vararg locationPaths: String) =
        parseWindowsUsbDeviceNode(instanceId, locationPaths.toList())!!

    @Test
    fun `a caller's resolver or the Windows one gives a serial the device won't`() {
        withEngine(resolver = { "FALLBACK-5" }) { _, events ->
            assertEquals("FALLBACK-5", events.await("connected cafe:0005").serialNumber())
        }
        // Nodes as Windows would list them: the same model at ports 3 (the quirky device) and 9.
        val nodes = listOf(
            node("USB\\VID_CAFE&PID_0005\\QRK-WIN-9", "PCIROOT(0)#PCI(1400)#USBROOT(0)#USB(9)"),
            node("USB\\VID_CAFE&PID_0005\\QRK-WIN-3", "PCIROOT(0)#PCI(1400)#USBROOT(0)#USB(3)"),
        )
        withEngine(resolver = WindowsUsbSerialResolver { nodes }) { _, events ->
            assertEquals("QRK-WIN-3", events.await("connected cafe:0005").serialNumber())
        }
    }

    @Test
    fun `Windows instance IDs and location paths are parsed`() {
        val parsed = node("USB\\VID_FFFF&PID_00AB\\SN1", "PCIROOT(0)#USB(4)#USB(2)", "ACPI(_SB_)#USB(4)#USB(2)", "PCIROOT(0)")
        // VID FFFF lands as -1, its signed 16-bit value. Both USB paths reduce to the one chain
        // [4, 2], and "PCIROOT(0)", which has no USB segment, adds none.
        assertEquals(WindowsUsbDeviceNode("USB\\VID_FFFF&PID_00AB\\SN1", -1, 0xab, "SN1", false, listOf(listOf<UShort>(4u, 2u))), parsed)
        // A generated ID holds '&', so it is no serial.
        assertNull(node("USB\\VID_1234&PID_5678\\5&2B5F1A&0&4").serial)
        // An &MI_ part in the ID marks an interface node.
        assertTrue(node("USB\\VID_1234&PID_5678&MI_00\\6&1").isInterfaceNode)
        // Only the USB enumerator parses; HID gives null.
        assertNull(parseWindowsUsbDeviceNode("HID\\VID_1234&PID_5678\\7&1", emptyList()))
        assertNull(parseUsbPortChain("PCIROOT(0)#PCI(1400)"))
    }

    @Test
    fun `resolveWindowsUsbSerial matches the port chain, falls back to VID and PID, and refuses ambiguity`() {
        val atPort4 = node("USB\\VID_1234&PID_5678\\A", "#USB(1)#USB(4)")
        val atPort5 = node("USB\\VID_1234&PID_5678\\B", "#USB(1)#USB(5)")
        val interfaceNode = node("USB\\VID_1234&PID_5678&MI_00\\C", "#USB(1)#USB(7)")
        val other = node("USB\\VID_1234&PID_9999\\D", "#USB(1)#USB(7)")
        fun resolve(nodes: List<WindowsUsbDeviceNode>, ports: List<UShort>) =
            resolveWindowsUsbSerial(nodes, 0x1234, 0x5678, ports)
        // The exact chain [1, 5] picks B over A at [1, 4].
        assertEquals("B", resolve(listOf(atPort4, atPort5, other), listOf(1u, 5u)))
        // No node at [1, 7] but the interface child and another model: the one VID/PID match answers.
        assertEquals("A", resolve(listOf(atPort4, interfaceNode, other), listOf(1u, 7u)))
        // Two nodes share the VID and PID and none sits at [1, 7], so the answer is null.
        assertNull(resolve(listOf(atPort4, atPort5), listOf(1u, 7u)))
        // The interface node is excluded and the other node has a different PID, so nothing
        // matches.
        assertNull(resolve(listOf(interfaceNode, other), emptyList()))
    }

    @Test
    fun `only a Windows os name picks the Windows resolver`() {
        // os.name is global to the JVM, so it is saved here and restored in finally.
        val osName = System.getProperty("os.name")
        try {
            // Upper case still counts as Windows.
            System.setProperty("os.name", "WINDOWS 11")
            assertTrue(isWindowsHost())
            assertTrue(defaultUsbSerialNumberResolver() is WindowsUsbSerialResolver)
            System.setProperty("os.name", "Linux")
            assertFalse(isWindowsHost())
            System.clearProperty("os.name")
            // With os.name cleared, no default resolver exists.
            assertNull(defaultUsbSerialNumberResolver())
        } finally {
            System.setProperty("os.name", osName)
        }
    }
}
