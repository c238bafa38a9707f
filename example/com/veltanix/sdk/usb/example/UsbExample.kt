/*
 * An application's use of the SDK: it starts an engine, prints every connection event and, for each
 * device that connects, its descriptors, names and the results of a round of transfers. It runs
 * until its standard input ends, then stops the engine.
 */
package com.veltanix.sdk.usb.example

import com.veltanix.sdk.usb.core.DeviceUnavailableReason
import com.veltanix.sdk.usb.core.TransferResult
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import com.veltanix.sdk.usb.core.usb4java.UsbDeviceEngine
import com.veltanix.sdk.usb.core.usbstandard.StandardRequestType
import com.veltanix.sdk.usb.core.usbstandard.StandardRequestType.Direction
import com.veltanix.sdk.usb.core.usbstandard.StandardRequestType.Recipient
import com.veltanix.sdk.usb.core.usbstandard.StandardRequestType.Type
import com.veltanix.sdk.usb.core.usbstandard.UsbDeviceDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbEndpointTransferType
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The vendor id of the devices this application drives (the USB stand-in's devices). */
private const val VENDOR_ID: Short = 0xcafe.toShort()
/**
 * bRequest of both vendor control transfers in exercise, the OUT that sends "ping" and the IN that
 * reads into a buffer.
 */
private const val VENDOR_REQUEST: Byte = 1
/**
 * Milliseconds allowed for each transfer in exercise.
 */
private const val TIMEOUT_MS = 1000L

fun main() {
    // idVendor() is a signed Short, so the match is against 0xcafe.toShort(), which is -13570, not
    // against the Int 0xcafe.
    val ownDevice = { descriptor: UsbDeviceDescriptor -> descriptor.idVendor() == VENDOR_ID }
    val engine = UsbDeviceEngine(unavailabilityWatchlist = ownDevice, openableWatchlist = ownDevice)
    // Devices are used off the listener's thread, which the engine needs for its next probes.
    val worker = Executors.newSingleThreadExecutor()
    // Added before start(), so the listener is already in place for any event that start() raises.
    engine.addConnectionListener(object : UsbDeviceEngine.ConnectionListener {
        // Returns at once and queues the device on the worker, which keeps the listener's thread
        // free.
        override fun onDeviceConnected(device: UsbDevice) = worker.execute { exercise(engine, device) }

        override fun onDeviceDisconnected(device: UsbDevice) = println("disconnected: ${device.label()}")

        override fun onDeviceUnavailable(device: UsbDevice, reason: DeviceUnavailableReason) =
            println("unavailable: ${device.label()} ($reason)")

        override fun onDeviceUnavailableResolved(device: UsbDevice) = println("resolved: ${device.label()}")
    })
    engine.start()
    println("Watching USB devices; end the input (Ctrl-D) to stop.")
    // Blocks on each input line and discards it; readlnOrNull() gives null only at end of input,
    // and that ends the loop.
    while (readlnOrNull() != null) {
        // Events are printed by the listener while the input stays open.
    }
    // shutdown() lets already queued exercise runs finish. The wait of up to 10 s comes before
    // engine.stop(), so a run still in progress is not cut off by the engine stopping, unless the
    // wait times out.
    worker.shutdown()
    worker.awaitTermination(10, TimeUnit.SECONDS)
    engine.stop()
}

/**
 * Java formats a negative Short under %x as its unsigned 16-bit value, so vendor -13570 with
 * product 1 gives "cafe:0001".
 */
private fun UsbDevice.label(): String = descriptor().let { "%04x:%04x".format(it.idVendor(), it.idProduct()) }

/**
 * Prints the device's layout, opens it, claims its first vendor-class interface and runs one
 * transfer of each kind on it. Each result is printed, and none stops the sequence.
 */
private fun exercise(engine: UsbDeviceEngine, device: UsbDevice) {
    println("connected: ${device.label()}")
    println("  ports ${device.portNumbers()}, serial ${device.serialNumber()}")
    device.interfaces().forEach { usbInterface ->
        println("  interface ${usbInterface.bInterfaceNumber()}, class 0x%02x".format(usbInterface.bInterfaceClass()))
        usbInterface.endpoints().forEach {
            // The template is built first and format then fills only the %02x, so an address of
            // 0x81 prints as "endpoint 0x81 TRANSFER_TYPE_BULK IN".
            println("    endpoint 0x%02x ${it.transferType()} ${if (it.isIn()) "IN" else "OUT"}".format(it.bEndpointAddress()))
        }
    }
    // use() closes the handle on every exit, including the early returns below and a handle that
    // failed to open.
    engine.open(device).use { opened ->
        opened.openFailure()?.let {
            println("  open failed: ${it.message()}")
            return
        }
        println("  vendor '${opened.vendorName()}', product '${opened.productName()}', serial '${opened.serialNumber()}'")
        // Interface class 0xff is vendor-specific; a device without one is only listed, and
        // exercise returns before any transfer.
        val vendorInterface = device.interfaces().firstOrNull { it.bInterfaceClass() == 0xff.toByte() } ?: return
        // The claim's result is only printed, and the transfers below run even when the claim
        // failed.
        println("  claim: ${opened.claimInterfaceChecked(vendorInterface)}")
        val endpoints = vendorInterface.endpoints()
        // Picks the first endpoint with this type and direction. A null result skips that
        // transfer.
        fun endpoint(type: UsbEndpointTransferType, isIn: Boolean) =
            endpoints.firstOrNull { it.transferType() == type && it.isIn() == isIn }
        endpoint(UsbEndpointTransferType.TRANSFER_TYPE_BULK, false)?.let {
            println("  bulk OUT 'hello': ${opened.bulkTransfer(it, bytesOf("hello"), TIMEOUT_MS)}")
        }
        endpoint(UsbEndpointTransferType.TRANSFER_TYPE_BULK, true)?.let {
            // A direct buffer, because the handle's transfers take direct buffers; 64 bytes caps
            // what the IN can return.
            val buffer = ByteBuffer.allocateDirect(64)
            printIn("bulk IN", opened.bulkTransfer(it, buffer, TIMEOUT_MS), buffer)
        }
        endpoint(UsbEndpointTransferType.TRANSFER_TYPE_INTERRUPT, true)?.let {
            val buffer = ByteBuffer.allocateDirect(64)
            printIn("interrupt IN", opened.interruptTransfer(it, buffer, TIMEOUT_MS), buffer)
        }
        // OUT 0x00 | VENDOR 0x40 | DEVICE 0x00 gives bmRequestType 0x40; the IN request below
        // gives 0x80 | 0x40 = 0xC0.
        val vendorOut = StandardRequestType(Direction.OUT, Type.VENDOR, Recipient.DEVICE)
        println("  control OUT 'ping': ${opened.controlTransfer(vendorOut, VENDOR_REQUEST, 0, 0, bytesOf("ping"), TIMEOUT_MS)}")
        val vendorIn = StandardRequestType(Direction.IN, Type.VENDOR, Recipient.DEVICE)
        val buffer = ByteBuffer.allocateDirect(16)
        printIn("control IN", opened.controlTransfer(vendorIn, VENDOR_REQUEST, 0, 0, buffer, TIMEOUT_MS), buffer)
        // Clears a halt on the interface's first endpoint, whatever its type.
        endpoints.firstOrNull()?.let { println("  clear halt: ${opened.clearHalt(it)}") }
        // Released here, while the handle is still open; use() closes it right after.
        opened.releaseInterface(vendorInterface)
    }
    println("  closed")
}

/**
 * Allocates one byte per character and then rewinds, so "hello" becomes position 0, limit 5, ready
 * for an OUT transfer.
 */
private fun bytesOf(text: String): ByteBuffer = ByteBuffer.allocateDirect(text.length).put(text.toByteArray()).rewind()

/**
 * On Success(n), copies the first n bytes by absolute index, which leaves the buffer's position
 * untouched. Success(5) after "hello" prints "bulk IN: Success(value=5) 'hello'"; a Failure prints
 * without any data.
 */
private fun printIn(what: String, result: TransferResult, buffer: ByteBuffer) {
    val received = (result as? TransferResult.Success)?.let { success -> ByteArray(success.value) { buffer[it] } }
    println("  $what: $result${received?.let { " '${String(it)}'" }.orEmpty()}")
}
