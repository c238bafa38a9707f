package com.veltanix.sdk.usb.core.usb4java

import com.veltanix.sdk.usb.core.usb4java.detector.Polling
import com.veltanix.sdk.usb.core.usb4java.utils.LibUsbWrapper
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.usb4java.Device

class DetectorJobsTest {
    @Test
    fun `polling reports attach and detach by diffing device lists`() {
        val attached = CopyOnWriteArrayList<Device>()
        val detached = CopyOnWriteArrayList<Device>()
        val polling = Polling(attached::add, detached::add, 20, ContextHolder.context)
        fun sensors(devices: List<Device>) = devices.filter { StandIn.productId(it) == 2 }
        polling.startDetector()
        try {
            eventually { sensors(attached).size == 1 }
            StandIn.unplug("sensor")
            eventually { sensors(detached) == sensors(attached) }
            StandIn.plug("sensor")
            eventually { sensors(attached).size == 2 }
        } finally {
            polling.stopDetector()
        }
    }

    @Test
    fun `the wrapper lists the devices and knows libusb's hotplug`() {
        assertTrue(LibUsbWrapper.supportHotPlug())
        assertEquals(listOf(1, 2, 3, 4, 5), StandIn.listedProducts().sorted())
    }
}
