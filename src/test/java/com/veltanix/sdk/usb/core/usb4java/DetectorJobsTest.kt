/*
 * Drives the Polling detector on ContextHolder.context against StandIn's devices. The first test
 * unplugs and replugs product 2 and checks the attach and detach callbacks. The second reads a
 * device's native reference count to show that polling keeps exactly one extra reference. The
 * third checks LibUsbWrapper's hotplug support and the product IDs it lists.
 */
package com.veltanix.sdk.usb.core.usb4java

import com.sun.jna.Pointer
import com.veltanix.sdk.usb.core.usb4java.detector.Polling
import com.veltanix.sdk.usb.core.usb4java.utils.LibUsbWrapper
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.usb4java.Device
import org.usb4java.LibUsb

class DetectorJobsTest {
    @Test
    fun `polling reports attach and detach by diffing device lists`() {
        // Copy-on-write lists, because the callbacks add from the polling thread while the test
        // thread reads.
        val attached = CopyOnWriteArrayList<Device>()
        val detached = CopyOnWriteArrayList<Device>()
        // A device is only valid during the callback, so each one kept here takes a reference.
        val polling = Polling(
            { attached += LibUsb.refDevice(it) },
            { detached += LibUsb.refDevice(it) },
            20,
            ContextHolder.context,
        )
        fun sensors(devices: List<Device>) = devices.filter { StandIn.productId(it) == 2 }
        polling.startDetector()
        try {
            eventually { sensors(attached).size == 1 }
            StandIn.unplug("sensor")
            // Waits until the detach list holds the same sensor as the attach list, which has one
            // entry at this point.
            eventually { sensors(detached) == sensors(attached) }
            StandIn.plug("sensor")
            // The replug is a second attach, so the same product appears twice.
            eventually { sensors(attached).size == 2 }
        } finally {
            // The detector is stopped before the unrefs, so no callback can add a device after
            // they run.
            polling.stopDetector()
            (attached + detached).forEach(LibUsb::unrefDevice)
        }
    }

    @Test
    fun `polling frees the device list that each poll replaces`() {
        val list = LibUsbWrapper.getDeviceList(ContextHolder.context)
        try {
            // The device comes from the test's own list, which keeps it alive for the whole test.
            val references = referenceCount(list.first { StandIn.productId(it) == 2 })
            val before = references()
            val polling = Polling({}, {}, 20, ContextHolder.context)
            polling.startDetector()
            Thread.sleep(200)
            polling.stopDetector()
            Thread.sleep(100)
            // Only the last list stays, kept for the next poll's diff.
            assertEquals(before + 1, references())
        } finally {
            // true makes libusb unref every device in the list, balancing the references that
            // getDeviceList took.
            LibUsb.freeDeviceList(list, true)
        }
    }

    /**
     * libusb shows no reference count, so this reads it from the device's struct: the field, after
     * its mutex, that refDevice raises by one.
     */
    private fun referenceCount(device: Device): () -> Int {
        val memory = Pointer(device.pointer)
        // Snapshots the 16 ints at byte offsets 0, 4, ..., 60 of the native struct.
        val before = (0L until 64L step 4).associateWith(memory::getInt)
        LibUsb.refDevice(device)
        // single() throws unless exactly one offset rose by one after refDevice, so a layout where
        // no field or several fields match fails loudly.
        val offset = before.keys.single { memory.getInt(it) == before.getValue(it) + 1 }
        // Undoes the probe's reference, so the count the returned reader sees is unchanged.
        LibUsb.unrefDevice(device)
        return { memory.getInt(offset) }
    }

    @Test
    fun `the wrapper lists the devices and knows libusb's hotplug`() {
        assertTrue(LibUsbWrapper.supportHotPlug())
        // Sorted, because the listing order is not fixed.
        assertEquals(listOf(1, 2, 3, 4, 5), StandIn.listedProducts().sorted())
    }
}
