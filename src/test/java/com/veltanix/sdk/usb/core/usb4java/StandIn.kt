/*
 * Test helpers over the USB device stand-in (stubs/usb/testbed.py): its devices, plugging them
 * through its FIFO, and waiting for what the engine reports.
 */
package com.veltanix.sdk.usb.core.usb4java

import com.veltanix.sdk.usb.core.DeviceUnavailableReason
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import com.veltanix.sdk.usb.core.usb4java.utils.LibUsbWrapper
import com.veltanix.sdk.usb.core.usbstandard.UsbDeviceDescriptor
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import org.junit.jupiter.api.Assertions.fail
import org.usb4java.DeviceDescriptor
import org.usb4java.LibUsb

internal object StandIn {
    const val VENDOR_ID: Short = 0xcafe.toShort()
    val PRODUCT_IDS = mapOf("arm" to 1, "sensor" to 2, "busy" to 3, "broken" to 4, "quirky" to 5)

    val device: (UsbDeviceDescriptor) -> Boolean = { it.idVendor() == VENDOR_ID }

    /** Pulls [name] out and waits until libusb no longer lists it. */
    fun unplug(name: String) = command("unplug", name, listed = false)

    /** Puts [name] back and waits until libusb lists it again. */
    fun plug(name: String) = command("plug", name, listed = true)

    private fun command(verb: String, name: String, listed: Boolean) {
        File(System.getenv("USB_STANDIN_FIFO")).appendText("$verb $name\n")
        eventually { (PRODUCT_IDS.getValue(name) in listedProducts()) == listed }
    }

    fun listedProducts(): List<Int> {
        val list = LibUsbWrapper.getDeviceList(ContextHolder.context)
        try {
            return list.map { productId(it) }
        } finally {
            LibUsb.freeDeviceList(list, true)
        }
    }

    fun productId(device: org.usb4java.Device): Int =
        DeviceDescriptor().also { LibUsb.getDeviceDescriptor(device, it) }.idProduct().toInt()
}

internal fun eventually(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail<Unit>("condition not met within $timeoutMs ms")
        Thread.sleep(10)
    }
}

/**
 * An engine on the process-wide context, run for [test] and stopped after it. It makes no retries
 * unless asked: umockdev aborts a process after about 45 failed opens of device nodes, and every
 * probe of the broken device is one.
 */
internal fun withEngine(
    unavailabilityWatchlist: (UsbDeviceDescriptor) -> Boolean = { false },
    openableWatchlist: (UsbDeviceDescriptor) -> Boolean = { false },
    resolver: UsbSerialNumberResolver? = null,
    start: Boolean = true,
    maxRetryAttempts: Int = 0,
    initialRetryDelayMs: Long = 10,
    test: (Usb4JavaDeviceEngine, Events) -> Unit,
) {
    val engine = Usb4JavaDeviceEngine(
        context = ContextHolder.context,
        maxRetryAttempts = maxRetryAttempts,
        initialRetryDelayMs = initialRetryDelayMs,
        slowRetryDelayMs = 500,
        unavailabilityWatchlist = unavailabilityWatchlist,
        openableWatchlist = openableWatchlist,
        fallbackSerialNumberResolver = resolver,
    )
    val events = Events(engine)
    if (start) engine.start()
    try {
        test(engine, events)
    } finally {
        engine.stop()
    }
}

/** Records a listener's events as "connected cafe:0001", "unavailable cafe:0003 BUSY" and so on. */
internal class Events(engine: UsbDeviceEngine) : UsbDeviceEngine.ConnectionListener {
    private val seen = CopyOnWriteArrayList<Pair<String, UsbDevice>>()

    init {
        engine.addConnectionListener(this)
    }

    override fun onDeviceConnected(device: UsbDevice) = record("connected", device)
    override fun onDeviceDisconnected(device: UsbDevice) = record("disconnected", device)
    override fun onDeviceUnavailable(device: UsbDevice, reason: DeviceUnavailableReason) =
        record("unavailable", device, " $reason")
    override fun onDeviceUnavailableResolved(device: UsbDevice) = record("resolved", device)

    private fun record(kind: String, device: UsbDevice, suffix: String = "") {
        seen += "$kind ${device.idLabel()}$suffix" to device
    }

    fun names(): List<String> = seen.map { it.first }

    fun count(event: String): Int = seen.count { it.first == event }

    /** Waits for the [count]th [event] and returns its device. */
    fun await(event: String, count: Int = 1): UsbDevice {
        eventually { count(event) >= count }
        return seen.filter { it.first == event }[count - 1].second
    }
}

/** Collects what the SDK logs, for the outcomes that only its log shows. */
internal class Logs : Handler() {
    private val logger = java.util.logging.Logger.getLogger("com.veltanix")
    private val messages = CopyOnWriteArrayList<String>()

    init {
        logger.addHandler(this)
    }

    override fun publish(record: LogRecord) {
        messages += record.message
    }

    override fun flush() {}

    override fun close() = logger.removeHandler(this)

    fun await(text: String) = eventually { messages.any { text in it } }
}
