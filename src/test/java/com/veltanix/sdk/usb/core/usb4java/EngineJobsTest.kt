/*
 * One test a job of the engine, run against the USB device stand-in the way an application uses
 * the engine.
 */
package com.veltanix.sdk.usb.core.usb4java

import com.veltanix.sdk.usb.core.TransferResult.Failure
import com.veltanix.sdk.usb.core.TransferResult.Success
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.usbstandard.StandardRequestType
import com.veltanix.sdk.usb.core.usbstandard.StandardRequestType.Direction
import com.veltanix.sdk.usb.core.usbstandard.StandardRequestType.Recipient
import com.veltanix.sdk.usb.core.usbstandard.StandardRequestType.Type
import com.veltanix.sdk.usb.core.usbstandard.UsbEndpointTransferType.TRANSFER_TYPE_BULK
import com.veltanix.sdk.usb.core.usbstandard.UsbEndpointTransferType.TRANSFER_TYPE_INTERRUPT
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EngineJobsTest {
    /**
     * Gives position 0 and limit equal to the character count, which matches the byte count only
     * for ASCII text.
     */
    private fun bytes(text: String): ByteBuffer =
        ByteBuffer.allocateDirect(text.length).put(text.toByteArray()).rewind()

    /**
     * Reads by absolute index, so no flip is needed after a transfer has filled the buffer.
     */
    private fun ByteBuffer.text(length: Int) = String(ByteArray(length) { get(it) })

    @Test
    fun `the factory's engine starts, and stop closes open handles and drops its devices`() {
        val engine = UsbDeviceEngine(fallbackSerialNumberResolver = null)
        val events = Events(engine)
        engine.start()
        // Stopping in finally shuts the engine down even when the await fails; the handle is kept
        // to check after stop.
        val opened = try {
            engine.open(events.await("connected cafe:0001"))
        } finally {
            engine.stop()
        }
        assertTrue(opened.isClosed())
        assertEquals(emptyList<UsbDevice>(), engine.getConnectedDevices())
    }

    @Test
    fun `hotplug connects devices with their descriptors, ports and serial numbers`() = withEngine { engine, events ->
        val arm = events.await("connected cafe:0001")
        val sensor = events.await("connected cafe:0002")
        assertEquals(listOf<UShort>(4u), arm.portNumbers())
        assertEquals("ARM-0042", arm.serialNumber())
        // The sensor has no serial index, so it gets vendor-product-ports.
        assertEquals("cafe-0002-5", sensor.serialNumber())
        // Each address is masked with 0xff because Byte is signed: 0x81 reads as -127. The order
        // bulk IN, bulk OUT, interrupt IN is what later tests destructure.
        assertEquals(
            listOf(Triple(0x81, TRANSFER_TYPE_BULK, true), Triple(0x02, TRANSFER_TYPE_BULK, false), Triple(0x83, TRANSFER_TYPE_INTERRUPT, true)),
            arm.interfaces().single().endpoints().map { Triple(it.bEndpointAddress().toInt() and 0xff, it.transferType(), it.isIn()) },
        )
        assertTrue(engine.getConnectedDevices().containsAll(listOf(arm, sensor)))
    }

    @Test
    fun `an unplugged device is reported disconnected and its open handle closed`() = withEngine { engine, events ->
        val opened = engine.open(events.await("connected cafe:0001"))
        StandIn.unplug("arm")
        events.await("disconnected cafe:0001")
        // The handle closes after the event is delivered, so the check waits instead of asserting
        // at once.
        eventually { opened.isClosed() }
        StandIn.plug("arm")
        // count = 2 waits for a second connect of the same label.
        events.await("connected cafe:0001", count = 2)
    }

    @Test
    fun `opened devices give their names, through the raw string read when the plain one fails`() =
        withEngine(resolver = { "FALLBACK-5" }) { engine, events ->
            engine.open(events.await("connected cafe:0001")).use {
                assertEquals(listOf("Stand-in Robotics", "Arm Controller", "ARM-0042"), listOf(it.vendorName(), it.productName(), it.serialNumber()))
            }
            // The quirky device stalls the language table that the plain read asks for first.
            engine.open(events.await("connected cafe:0005")).use {
                assertEquals(listOf("Stand-in Robotics", "Quirky Scanner"), listOf(it.vendorName(), it.productName()))
            }
        }

    @Test
    fun `interfaces are claimed and released, halts cleared, and failed claims reported`() =
        withEngine(openableWatchlist = StandIn.device, resolver = { "FALLBACK-5" }) { engine, events ->
            val arm = events.await("connected cafe:0001")
            val armInterface = arm.interfaces().single()
            engine.open(arm).use {
                assertEquals(Success(0), it.claimInterfaceChecked(armInterface))
                it.releaseInterface(armInterface)
                // The unchecked claim returns nothing; the Success(0) from clearHalt that follows
                // shows the claim held.
                it.claimInterface(armInterface)
                assertEquals(Success(0), it.clearHalt(armInterface.endpoints().first()))
                it.releaseInterface(armInterface)
            }
            // A kernel driver holds quirky's interface: the checked claim detaches it first.
            val quirky = events.await("connected cafe:0005")
            engine.open(quirky).use { assertEquals(Success(0), it.claimInterfaceChecked(quirky.interfaces().single())) }
            // Not on the unavailability watchlist, the busy device connects; its claim is refused.
            val busy = events.await("connected cafe:0003")
            engine.open(busy).use { assertEquals(Failure.ErrorBusy, it.claimInterfaceChecked(busy.interfaces().single())) }
            // An unavailable device is still a UsbDevice, so it can be opened. open() then returns
            // an already closed handle carrying the failure.
            val broken = events.await("unavailable cafe:0004 DRIVER_UNAVAILABLE")
            engine.open(broken).use {
                assertEquals(Failure.ErrorIo, it.openFailure())
                // A checked claim on that failed handle repeats the open's failure.
                assertEquals(Failure.ErrorIo, it.claimInterfaceChecked(broken.interfaces().single()))
            }
        }

    @Test
    fun `control, bulk and interrupt transfers reach the device and come back`() = withEngine { engine, events ->
        val arm = events.await("connected cafe:0001")
        // Destructured in the endpoint order asserted in the hotplug test.
        val (bulkIn, bulkOut, interruptIn) = arm.interfaces().single().endpoints()
        engine.open(arm).use {
            it.claimInterface(arm.interfaces().single())
            assertEquals(Success(5), it.bulkTransfer(bulkOut, bytes("hello"), 1000))
            val received = ByteBuffer.allocateDirect(64)
            // The IN returns the 5 bytes just sent OUT.
            assertEquals(Success(5), it.bulkTransfer(bulkIn, received, 1000))
            assertEquals("hello", received.text(5))
            assertEquals(Success(5), it.interruptTransfer(interruptIn, ByteBuffer.allocateDirect(8), 1000))
            val vendorOut = StandardRequestType(Direction.OUT, Type.VENDOR, Recipient.DEVICE)
            assertEquals(Success(4), it.controlTransfer(vendorOut, 1, 0, 0, bytes("ping"), 1000))
            val vendorIn = StandardRequestType(Direction.IN, Type.VENDOR, Recipient.DEVICE)
            // The IN reads the 4 bytes of "ping" over the first bytes of the same buffer,
            // replacing "hell".
            assertEquals(Success(4), it.controlTransfer(vendorIn, 1, 0, 0, received, 1000))
            assertEquals("ping", received.text(4))
            // Calling bulkTransfer on an interrupt endpoint throws instead of returning a Failure.
            assertThrows(IllegalStateException::class.java) { it.bulkTransfer(interruptIn, received, 1000) }
        }
    }

    @Test
    fun `a transfer that finds the device gone closes its handle`() = withEngine(start = false) { engine, events ->
        // Not started, the engine hears of the unplug only through the transfer.
        engine.refreshDeviceList()
        val arm = events.await("connected cafe:0001")
        val opened = engine.open(arm)
        StandIn.unplug("arm")
        try {
            // Index 1 is bulk OUT. The transfer both reports ErrorNoDevice and closes the handle
            // itself.
            assertEquals(Failure.ErrorNoDevice, opened.bulkTransfer(arm.interfaces().single().endpoints()[1], bytes("x"), 1000))
            assertTrue(opened.isClosed())
        } finally {
            // Replugged in finally so later tests find the arm.
            StandIn.plug("arm")
        }
    }

    @Test
    fun `close during a transfer leaves the handle to the close worker`() = withEngine { engine, events ->
        val arm = events.await("connected cafe:0001")
        val (bulkIn, bulkOut) = arm.interfaces().single().endpoints()
        val logs = Logs()
        val opened = engine.open(arm)
        // An empty OUT empties the loopback, so the IN waits for data until its timeout.
        opened.bulkTransfer(bulkOut, null, 1000)
        // The transfer runs on another thread, so close() can be called while it blocks.
        val transfer = CompletableFuture.supplyAsync { opened.bulkTransfer(bulkIn, ByteBuffer.allocateDirect(8), 1500) }
        Thread.sleep(300)
        // close() returns at once and marks the handle closed while the transfer is still blocked
        // in its call.
        opened.close()
        assertTrue(opened.isClosed())
        assertFalse(transfer.isDone)
        // The pending call still ends by its own timeout, about 1.5 s after it started.
        assertEquals(Failure.ErrorTimeout, transfer.get())
        logs.await("freed once its libusb call returned")
        logs.close()
        // Once closed, the checked claim reports ErrorNoDevice, while the transfer below throws
        // instead.
        assertEquals(Failure.ErrorNoDevice, opened.claimInterfaceChecked(arm.interfaces().single()))
        assertThrows(IllegalStateException::class.java) { opened.bulkTransfer(bulkOut, null, 1000) }
    }

    @Test
    fun `unavailable devices are reported once after the retries and resolved on connect or unplug`() {
        // The watchlist lambda reads this var, so flipping it changes later probes.
        var watchBusy = true
        withEngine(
            unavailabilityWatchlist = { StandIn.device(it) && (watchBusy || it.idProduct() != 3.toShort()) },
            openableWatchlist = StandIn.device,
            maxRetryAttempts = 2,
        ) { _, events ->
            events.await("unavailable cafe:0003 BUSY")
            events.await("unavailable cafe:0004 DRIVER_UNAVAILABLE")
            Thread.sleep(1100) // two slow retries
            assertEquals(1, events.count("unavailable cafe:0004 DRIVER_UNAVAILABLE"))
            // No longer watched, busy passes its next probe: resolved, then connected.
            watchBusy = false
            events.await("connected cafe:0003")
            // indexOf gives -1 when the event is absent, so the range check requires "resolved" to
            // arrive before "connected".
            assertTrue(events.names().indexOf("resolved cafe:0003") in 0 until events.names().indexOf("connected cafe:0003"))
            // Unplugging broken ends its unavailable state, which is reported as resolved.
            StandIn.unplug("broken")
            try {
                events.await("resolved cafe:0004")
            } finally {
                StandIn.plug("broken")
            }
        }
    }

    @Test
    fun `refreshDeviceList attaches and detaches, and cleanupStaleDevices drops unreported retries`() {
        withEngine(start = false) { engine, events ->
            engine.refreshDeviceList()
            events.await("connected cafe:0001")
            StandIn.unplug("arm")
            try {
                engine.refreshDeviceList()
                events.await("disconnected cafe:0001")
            } finally {
                StandIn.plug("arm")
            }
            engine.refreshDeviceList()
            events.await("connected cafe:0001", count = 2)
        }
        val logs = Logs()
        // With one attempt and a 500 ms initial delay, the first failed probe waits 500 ms. The
        // 1000 ms sleep below outlasts that wait, so a count of zero shows that cleanup dropped
        // the retry.
        withEngine(StandIn.device, StandIn.device, start = false, maxRetryAttempts = 1, initialRetryDelayMs = 500) { engine, events ->
            engine.refreshDeviceList()
            // The first probe fails and leaves busy waiting on its last backoff, not yet reported.
            logs.await("Device is unavailable (BUSY")
            Thread.sleep(100) // the failed probe stores its next retry right after that log
            engine.cleanupStaleDevices()
            Thread.sleep(1000)
            assertEquals(0, events.count("unavailable cafe:0003 BUSY"))
        }
        logs.close()
    }
}
