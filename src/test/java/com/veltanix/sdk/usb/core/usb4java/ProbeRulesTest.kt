/*
 * Tests the engine's pure decision helpers directly, with no device involved: retry planning,
 * string descriptor decoding, choosing the serial number's source and mapping open failures to
 * unavailable reasons. Each test feeds one helper inputs case by case and asserts the value, or
 * the call order, it returns.
 */
package com.veltanix.sdk.usb.core.usb4java

import com.veltanix.sdk.usb.core.DeviceUnavailableReason.ACCESS_DENIED
import com.veltanix.sdk.usb.core.DeviceUnavailableReason.BUSY
import com.veltanix.sdk.usb.core.DeviceUnavailableReason.DRIVER_UNAVAILABLE
import com.veltanix.sdk.usb.core.TransferResult.Failure
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ProbeRulesTest {
    @Test
    fun `planRetry backs off, then slow-retries reporting only a new reason, or gives up`() {
        // Fixes the last three arguments. The asserts show that attempts 0 to 2 back off 100, 200
        // and 400 ms, doubling each time, and that attempt 3 switches to a 1500 ms slow retry.
        fun plan(attempt: Int, reason: com.veltanix.sdk.usb.core.DeviceUnavailableReason?, notified: com.veltanix.sdk.usb.core.DeviceUnavailableReason?) =
            planRetry(attempt, 3, 100, 1500, reason, notified)
        assertEquals(listOf(100L, 200L, 400L), (0..2).map { (plan(it, BUSY, null) as RetryPlan.Backoff).delayMs })
        assertEquals(RetryPlan.SlowRetry(1500, BUSY), plan(3, BUSY, null))
        // The SlowRetry reason is the one to report: null when it matches what was already
        // notified, and also null when the probe has no reason.
        assertEquals(RetryPlan.SlowRetry(1500, null), plan(4, BUSY, BUSY))
        assertEquals(RetryPlan.SlowRetry(1500, DRIVER_UNAVAILABLE), plan(4, DRIVER_UNAVAILABLE, BUSY))
        assertEquals(RetryPlan.SlowRetry(1500, null), plan(4, null, BUSY))
        // With no reason and nothing notified, the retries at the limit stop.
        assertEquals(RetryPlan.GiveUp, plan(3, null, null))
    }

    @Test
    fun `decodeStringDescriptor honours bLength and refuses what is no string descriptor`() {
        // "Hi!" in UTF-16LE is 6 bytes.
        val text = "Hi!".toByteArray(Charsets.UTF_16LE)
        // bLength 6 is the 2-byte header plus 4 text bytes, so only "Hi" is decoded and the 10
        // trailing bytes are ignored.
        assertEquals("Hi", decodeStringDescriptor(byteArrayOf(6, 3) + text + ByteArray(10)))
        // An odd length drops the half code unit.
        assertEquals("Hi", decodeStringDescriptor(byteArrayOf(7, 3) + text))
        assertEquals("", decodeStringDescriptor(byteArrayOf(2, 3)))
        // Type 2 is no string descriptor, so the result is null.
        assertNull(decodeStringDescriptor(byteArrayOf(8, 2) + text))
        // bLength 9 exceeds the 8 bytes given, so the result is null.
        assertNull(decodeStringDescriptor(byteArrayOf(9, 3) + text))
        // bLength 1 is shorter than the header.
        assertNull(decodeStringDescriptor(byteArrayOf(1, 3, 0)))
        assertNull(decodeStringDescriptor(byteArrayOf(4)))
    }

    @Test
    fun `resolveSerialNumber picks the read, synthetic or OS serial and runs only that source`() {
        val asked = mutableListOf<String>()
        // Each source records its call, so the list shows which sources ran and in what order.
        fun resolve(hasSerialString: Boolean, read: String?) = resolveSerialNumber(
            hasSerialString,
            { asked += "read"; read },
            { asked += "synthetic"; "cafe-0002-5" },
            { asked += "os"; "OS-1" },
        )
        // Without a serial string index, nothing is read and the synthetic serial is used.
        assertEquals("cafe-0002-5", resolve(false, "unused"))
        assertEquals("SN-1", resolve(true, "SN-1"))
        // An empty read falls back to the synthetic serial, and a null read falls back to the OS
        // serial.
        assertEquals("cafe-0002-5", resolve(true, ""))
        assertEquals("OS-1", resolve(true, null))
        assertEquals(listOf("synthetic", "read", "read", "synthetic", "read", "os"), asked)
    }

    @Test
    fun `unavailableReasonOrNull gives busy and access only when watchlisted, else driver when openable`() {
        assertEquals(BUSY, Failure.ErrorBusy.unavailableReasonOrNull(watchlisted = true, openable = true))
        assertEquals(ACCESS_DENIED, Failure.ErrorAccess.unavailableReasonOrNull(watchlisted = true, openable = false))
        // Not watchlisted, even a busy failure is reported as a driver problem when the device is
        // openable.
        assertEquals(DRIVER_UNAVAILABLE, Failure.ErrorBusy.unavailableReasonOrNull(watchlisted = false, openable = true))
        assertEquals(DRIVER_UNAVAILABLE, Failure.ErrorIo.unavailableReasonOrNull(watchlisted = true, openable = true))
        // An I/O error on a device that is not openable yields no reason.
        assertNull(Failure.ErrorIo.unavailableReasonOrNull(watchlisted = true, openable = false))
    }
}
