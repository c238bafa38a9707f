/*
 * Detects USB devices through libusb, probes each new one until it is usable and only then reports
 * it to the connection listeners, and hands out opened handles that wrap control, bulk and
 * interrupt transfers. A detector calls onAttach and onDetach. An attach passes through
 * pendingDevices and the single-thread retry executor, where probeDevice decides between
 * connecting, retrying or reporting the device unavailable. Every pending entry, probe and
 * connected device holds its own libusb reference, and each path that drops one of them releases
 * it exactly once. Opened handles are tracked per device pointer so that a detach or stop() can
 * close them. Handles still busy in a transfer are freed later by a separate close worker.
 */
package com.veltanix.sdk.usb.core.usb4java

import com.veltanix.logger.Logger
import com.veltanix.logger.log
import com.veltanix.sdk.usb.core.DetectorInterface
import com.veltanix.sdk.usb.core.DeviceUnavailableReason
import com.veltanix.sdk.usb.core.TransferResult
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import com.veltanix.sdk.usb.core.usb4java.detector.HotPlug
import com.veltanix.sdk.usb.core.usb4java.detector.Polling
import com.veltanix.sdk.usb.core.usb4java.utils.LibUsbWrapper
import com.veltanix.sdk.usb.core.usbstandard.StandardRequestType
import com.veltanix.sdk.usb.core.usbstandard.UsbDeviceDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbEndpointDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbEndpointTransferType
import com.veltanix.sdk.usb.core.usbstandard.UsbInterfaceDescriptor

import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.experimental.and

import org.usb4java.ConfigDescriptor
import org.usb4java.Context
import org.usb4java.Device
import org.usb4java.DeviceDescriptor
import org.usb4java.DeviceHandle
import org.usb4java.DeviceList
import org.usb4java.EndpointDescriptor
import org.usb4java.InterfaceDescriptor
import org.usb4java.LibUsb
import org.usb4java.LibUsbException

/**
 * The detector is created during construction, so start() must be called before any attach is
 * seen. pollingTimeMs is used only by the polling detector and hotPlugEventTimeout only by the
 * hotplug one. The two watchlists are checked for each probed descriptor, and with their defaults
 * no claim probe ever runs. maxRetryAttempts, initialRetryDelayMs and slowRetryDelayMs are passed
 * to planRetry for every failed attempt.
 */
class Usb4JavaDeviceEngine(
    private val context: Context,
    pollingTimeMs: Long = 100,
    hotPlugEventTimeout: Long = 10000,
    private val maxRetryAttempts: Int = 5,
    private val initialRetryDelayMs: Long = 250,
    private val slowRetryDelayMs: Long = 1500,
    private val unavailabilityWatchlist: (UsbDeviceDescriptor) -> Boolean = { false },
    private val openableWatchlist: (UsbDeviceDescriptor) -> Boolean = { false },
    private val fallbackSerialNumberResolver: UsbSerialNumberResolver? = null,
) : UsbDeviceEngine {
    // The handle-free wait is the time close() waits for the write lock before it hands the job to
    // the close worker.
    private companion object {
        const val PLACEHOLDER_SERIAL_NUMBER = "00000000000000000"
        val VENDOR_SPECIFIC_INTERFACE_CLASS: Byte = 0xff.toByte()
        const val HANDLE_FREE_WAIT_MS = 200L
        const val HANDLE_FREE_SHUTDOWN_WAIT_SECONDS = 5L
    }

    // Hotplug events are used when the wrapper reports support for them. Otherwise the device list
    // is polled every pollingTimeMs. Both detectors report through the same onAttach and onDetach.
    private var deviceDetector: DetectorInterface = if (LibUsbWrapper.supportHotPlug()) {
        HotPlug(::onAttach, ::onDetach, context, hotPlugEventTimeout)
    } else {
        Polling(::onAttach, ::onDetach, pollingTimeMs, context)
    }

    // Every access synchronizes on the set itself. Notifications iterate over a copy taken while
    // the lock is held, so a listener may remove itself, as a closing opened device does.
    private val connectionListeners = mutableSetOf<UsbDeviceEngine.ConnectionListener>()
    // Each entry owns one libusb reference, which onDetach or stop() releases. Every access
    // synchronizes on the list.
    private val connectedDevices = mutableListOf<Usb4JavaDevice>()
    // With a single thread, initialization attempts and their delayed retries never run in
    // parallel with each other.
    private val retryExecutor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)

    // Track devices being retried: devicePointer -> DeviceRetryInfo
    private val pendingDevices = ConcurrentHashMap<Long, DeviceRetryInfo>()

    // Handles still open per device (devicePointer -> opened devices), closed when their
    // device disappears or the engine stops.
    private val openedDevicesByPointer = ConcurrentHashMap<Long, MutableSet<Usb4JavaOpenedDevice>>()

    // Single worker that frees the handles that were still busy when they got closed.
    private val handleCloseExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // Read by the retry tasks on the executor thread and set by stop() on another thread, so the
    // field must be volatile.
    @Volatile
    private var isShuttingDown = false

    // Instances are compared by value. ConcurrentHashMap.remove and replace with an expected value
    // therefore succeed only if no other thread has swapped in a newer copy. notifiedReason is
    // non-null while listeners believe the device is unavailable, and clearing the entry then
    // fires onDeviceUnavailableResolved.
    internal data class DeviceRetryInfo(
        val device: Device,
        val attemptCount: Int = 0,
        val nextRetryDelayMs: Long = 100,
        /** Reason last reported to the listeners, resolved once the device leaves the retries. */
        val notifiedReason: DeviceUnavailableReason? = null,
    )

    // Must be called once after construction, because until then no attach events arrive and
    // getConnectedDevices stays empty.
    fun start() {
        deviceDetector.startDetector()
    }

    // Teardown order matters. Detection stops first, then the retry tasks are drained, then
    // pending references are dropped and open handles closed, and the close worker is drained
    // before connected references are released. A deferred libusb close can therefore never run on
    // a device that has already been unreferenced.
    fun stop() {
        // Set first so nothing new is scheduled during teardown.
        isShuttingDown = true
        // Stopping the detector first means no onAttach or onDetach races with the rest of the
        // teardown.
        deviceDetector.stopDetector()
        retryExecutor.shutdown()
        try {
            // Each wait is bounded at five seconds, so stop() blocks for at most about ten seconds
            // on a retry task that does not return.
            if (!retryExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                retryExecutor.shutdownNow()
                retryExecutor.awaitTermination(5, TimeUnit.SECONDS)
            }
        } catch (e: InterruptedException) {
            // The interrupt flag is restored so the caller can still see that it was interrupted.
            retryExecutor.shutdownNow()
            Thread.currentThread().interrupt()
        }
        // Drop the devices still mid-retry.
        clearPendingDevices()

        // Close every handle still open.
        openedDevicesByPointer.keys.toList().forEach { devicePointer ->
            closeOpenedDevicesFor(devicePointer, "devicePointer $devicePointer")
        }

        // Let the scheduled libusb_close() calls run before the device references are released.
        handleCloseExecutor.shutdown()
        // Failures and interruptions here are swallowed after re-setting the interrupt flag, and
        // the device references are released anyway.
        try {
            handleCloseExecutor.awaitTermination(5, TimeUnit.SECONDS)
        } catch (t: Throwable) {
            Thread.currentThread().interrupt()
        }

        // This runs after the close worker has been drained, so no deferred close still needs
        // these references.
        synchronized(connectedDevices) {
            connectedDevices.forEach { releaseDeviceReference(it.usb4JavaDevice) }
            connectedDevices.clear()
        }
    }

    // Returns a snapshot, so later attaches and detaches do not change a list the caller already
    // holds.
    override fun getConnectedDevices(): List<UsbDevice> = synchronized(connectedDevices) {
        connectedDevices.toList()
    }

    // A listener added twice is still notified only once per event.
    override fun addConnectionListener(listener: UsbDeviceEngine.ConnectionListener) {
        synchronized(connectionListeners) {
            if (!connectionListeners.contains(listener)) {
                connectionListeners += listener
            }
        }
    }

    override fun removeConnectionListener(listener: UsbDeviceEngine.ConnectionListener) {
        synchronized(connectionListeners) {
            connectionListeners -= listener
        }
    }

    // The cast means only devices produced by this engine may be passed in. Any other UsbDevice
    // throws ClassCastException.
    override fun open(usbDevice: UsbDevice): UsbOpenedDevice {
        val device = usbDevice as Usb4JavaDevice
        val opened = Usb4JavaOpenedDevice(this, device, fallbackSerialNumberResolver)
        // A failed open holds no libusb handle, so only successful opens are tracked for closing
        // on detach or stop.
        if (!opened.isClosed()) {
            openedDevicesByPointer
                .computeIfAbsent(device.usb4JavaDevice.pointer) { ConcurrentHashMap.newKeySet() }
                .add(opened)
        }
        return opened
    }

    // Called from an opened device's close(). If the handle was never tracked, as with probe
    // handles, computeIfPresent finds no entry and nothing changes.
    private fun forgetOpenedDevice(devicePointer: Long, opened: Usb4JavaOpenedDevice) {
        openedDevicesByPointer.computeIfPresent(devicePointer) { _, openedDevices ->
            openedDevices.remove(opened)
            // Returning null from computeIfPresent removes the key, so a pointer whose last handle
            // closes leaves the map.
            openedDevices.takeIf { it.isNotEmpty() }
        }
    }

    /** Closes every handle still open on [devicePointer], as tracked in [openedDevicesByPointer]. */
    private fun closeOpenedDevicesFor(devicePointer: Long, deviceLabel: String) {
        // The entry is removed before closing. When each close() calls back into
        // forgetOpenedDevice it finds no entry, so the set is never changed while it is being
        // iterated.
        val openedDevices = openedDevicesByPointer.remove(devicePointer) ?: return
        val stillOpen = openedDevices.filterNot { it.isClosed() }
        if (stillOpen.isEmpty()) return

        Logger.warn("Closing ${stillOpen.size} handle(s) still open on removed device $deviceLabel")
        // Each close is guarded on its own, so one failing handle does not leave the rest open.
        stillOpen.forEach { opened ->
            try {
                opened.close()
            } catch (t: Throwable) {
                Logger.error("Failed to close a handle of removed device $deviceLabel", t)
            }
        }
    }

    /** Frees an opened device's handle on the close worker once no transfer holds it anymore. */
    private fun freeHandleWhenIdle(openedDevice: Usb4JavaOpenedDevice) {
        // After stop() has shut this executor down, execute throws RejectedExecutionException.
        // That is logged here, and the handle is then not freed by the worker.
        try {
            handleCloseExecutor.execute {
                try {
                    openedDevice.freeHandleBlocking()
                } catch (t: Throwable) {
                    Logger.error("Failed to free a busy USB handle", t)
                }
            }
        } catch (t: Throwable) {
            Logger.error("Could not schedule a busy USB handle to be freed", t)
        }
    }

    // Brings connectedDevices in line with libusb's current device list. Pointers that are neither
    // connected nor pending are passed to onAttach, and connected pointers no longer listed are
    // passed to onDetach. For example, if libusb lists A and B, A is connected and C is connected
    // but not listed, then B is attached and C detached.
    fun refreshDeviceList() {
        try {
            val deviceListRef = DeviceList()
            // A negative count is a libusb error code. The refresh is skipped and the list is not
            // freed, since nothing was allocated.
            val deviceCount = LibUsb.getDeviceList(context, deviceListRef)

            if (deviceCount < 0) {
                return
            }

            try {
                val currentDevicePointers = mutableSetOf<Long>()
                for (i in 0 until deviceCount) {
                    val device = deviceListRef.get(i)
                    val pointer = device.pointer
                    currentDevicePointers.add(pointer)

                    val notConnected = synchronized(connectedDevices) {
                        connectedDevices.none { it.usb4JavaDevice.pointer == pointer }
                    }

                    // Pending pointers are skipped, because their retry loop is already handling
                    // them and a second onAttach would find them in pendingDevices anyway.
                    if (notConnected && !pendingDevices.containsKey(pointer)) {
                        onAttach(device)
                    }
                }

                // The filter runs under the lock, but onDetach runs outside it, because onDetach
                // takes the same lock and notifies listeners.
                val devicesToRemove = synchronized(connectedDevices) {
                    connectedDevices.filter { connectedDevice ->
                        connectedDevice.usb4JavaDevice.pointer !in currentDevicePointers
                    }
                }

                for (device in devicesToRemove) {
                    onDetach(device.usb4JavaDevice)
                }
            } finally {
                // Freeing with unref set to true drops the list's own references. Devices kept by
                // this engine survive only through the references that refDevice took.
                LibUsb.freeDeviceList(deviceListRef, true)
            }
        } catch (e: Exception) {
            Logger.error("Error during device list refresh", e)
        }
    }

    // Drops pending entries that have used up their attempts and were never reported unavailable.
    // Entries in slow retry, whose notifiedReason is set, are kept so that their recovery can
    // still be resolved.
    fun cleanupStaleDevices() {
        val staleDevices = pendingDevices.filter { (_, retryInfo) ->
            retryInfo.attemptCount >= maxRetryAttempts && retryInfo.notifiedReason == null
        }.keys

        for (devicePointer in staleDevices) {
            removePendingDevice(devicePointer)
        }
    }

    // Called by the detectors and by refreshDeviceList. All work is handed to the retry executor,
    // so the detector thread never blocks on probing.
    internal fun onAttach(usbDevice: Device) {
        scheduleDeviceInitialization(usbDevice)
    }

    // Works for both pending and connected devices. The pending entry is dropped, which fires
    // onDeviceUnavailableResolved if it had been reported. Listeners hear onDeviceDisconnected
    // only if the device had connected.
    internal fun onDetach(usbDevice: Device) {
        val devicePointer = usbDevice.pointer

        // Removing the entry first stops a retry already in flight from connecting the device
        // afterwards. Its conditional remove or replace fails, and it returns.
        removePendingDevice(devicePointer)

        val disconnectedDevice = synchronized(connectedDevices) {
            val index = connectedDevices.indexOfFirst { it.usb4JavaDevice.pointer == devicePointer }
            if (index >= 0) {
                connectedDevices.removeAt(index)
            } else {
                null
            }
        }

        // Listeners run before the remaining handles are closed. Each opened device's own listener
        // closes its handle in this pass.
        disconnectedDevice?.let { device ->
            synchronized(connectionListeners) {
                connectionListeners.toList().forEach { listener -> listener.onDeviceDisconnected(device) }
            }
        }

        // Close the handles before the device's reference is released.
        val deviceLabel = disconnectedDevice?.idLabel() ?: "devicePointer $devicePointer"
        // Handles that no listener closed are closed here, so none outlives the device reference
        // released below.
        closeOpenedDevicesFor(devicePointer, deviceLabel)

        disconnectedDevice?.usb4JavaDevice?.let(::releaseDeviceReference)
    }

    // Takes a reference for the pending entry, then runs the first attempt on the retry executor.
    // If the device is already connected or pending, the new reference is released and nothing is
    // scheduled.
    private fun scheduleDeviceInitialization(usbDevice: Device) {
        if (isShuttingDown) return

        // Hold a reference of our own while the device waits in pendingDevices.
        val retainedDevice = refDevice(usbDevice) ?: return
        // The retained device's pointer is used as the key everywhere, so attach and detach calls
        // for the same physical device meet on one entry.
        val devicePointer = retainedDevice.pointer

        val alreadyConnected = synchronized(connectedDevices) {
            connectedDevices.any { it.usb4JavaDevice.pointer == devicePointer }
        }
        if (alreadyConnected) {
            releaseDeviceReference(retainedDevice)
            return
        }

        val retryInfo = DeviceRetryInfo(device = retainedDevice)

        // If putIfAbsent finds an entry, another attach is already retrying this pointer, so the
        // extra reference is released at once.
        if (pendingDevices.putIfAbsent(devicePointer, retryInfo) != null) {
            releaseDeviceReference(retainedDevice)
            return
        }

        // If the executor rejects the task, the pending entry is removed, which releases its
        // reference and resolves nothing, since nothing was reported yet.
        try {
            retryExecutor.execute {
                if (!isShuttingDown) {
                    attemptDeviceInitialization(devicePointer)
                }
            }
        } catch (e: RejectedExecutionException) {
            Logger.error("Initial device initialization task rejected - executor is shutting down", e)
            removePendingDevice(devicePointer)
        }
    }

    // Runs one probe on the retry executor thread. Ready moves the device into connectedDevices
    // and notifies listeners. NotReady and Unavailable go through scheduleRetry, and an exception
    // counts as not ready. The probe reference is kept only when the device connects, and the
    // finally block releases it in every other case.
    private fun attemptDeviceInitialization(devicePointer: Long) {
        val retryInfo = pendingDevices[devicePointer] ?: return
        var retainedDevice: Device? = null
        var deviceRetained = false
        try {
            // The entry may have been removed between the lookup above and this point, by a detach
            // or by cleanupStaleDevices.
            if (!pendingDevices.containsKey(devicePointer)) return

            // Take a reference of our own for the probe and, once connected, for the connected device list.
            val probedDevice = refDevice(retryInfo.device) ?: return
            retainedDevice = probedDevice
            val usb4JavaDevice = Usb4JavaDevice(probedDevice)

            // Only notify the listeners once the probe finds the device usable.
            when (val probe = probeDevice(usb4JavaDevice)) {
                DeviceProbeResult.Ready -> {
                    // The device left the pending devices while this attempt was running.
                    if (!pendingDevices.remove(devicePointer, retryInfo)) {
                        return
                    }
                    // The pending entry's own reference is no longer needed. The probe reference
                    // takes its place in connectedDevices.
                    releaseDeviceReference(retryInfo.device)

                    // Add the device unless another attempt already connected it.
                    val alreadyConnected = synchronized(connectedDevices) {
                        // The check and the add share one lock, so two attempts for the same
                        // pointer cannot both add it.
                        val existing = connectedDevices.any { it.usb4JavaDevice.pointer == devicePointer }
                        if (!existing) {
                            connectedDevices += usb4JavaDevice
                            deviceRetained = true
                        }
                        existing
                    }
                    if (alreadyConnected) {
                        return
                    }

                    // A device that had been reported unavailable first gets
                    // onDeviceUnavailableResolved and then onDeviceConnected, so listeners see the
                    // unavailability end before the connection.
                    if (retryInfo.notifiedReason != null) {
                        Logger.info("Device recovered after slow retry, devicePointer: $devicePointer")
                        notifyDeviceUnavailableResolved(usb4JavaDevice)
                    }
                    synchronized(connectionListeners) {
                        connectionListeners.toList()
                            .forEach { it.onDeviceConnected(usb4JavaDevice) }
                    }
                }

                DeviceProbeResult.NotReady -> {
                    logAttempt(
                        retryInfo,
                        "Device is not ready: productId: ${usb4JavaDevice.descriptor().idProduct().toHexString()} - $devicePointer"
                    )
                    // A null reason means this failure is never reported to listeners. Only the
                    // attempt count and backoff advance.
                    scheduleRetry(devicePointer, retryInfo, unavailableReason = null)
                }

                is DeviceProbeResult.Unavailable -> {
                    logAttempt(
                        retryInfo,
                        "Device is unavailable (${probe.reason}, ${probe.detail}): ${usb4JavaDevice.idLabel()} - $devicePointer, attempt ${retryInfo.attemptCount + 1}/${maxRetryAttempts + 1}"
                    )
                    // The attempt counter in the log is one-based. With maxRetryAttempts 5, the
                    // first failure logs "attempt 1/6".
                    scheduleRetry(devicePointer, retryInfo, probe.reason)
                }
            }
        } catch (e: Exception) {
            Logger.error("Failed to initialize device: $retryInfo", e)
            scheduleRetry(devicePointer, retryInfo, unavailableReason = null)
        } finally {
            // deviceRetained is set only inside the connectedDevices lock, at the moment the
            // reference becomes owned by the list.
            if (!deviceRetained) {
                retainedDevice?.let(::releaseDeviceReference)
            }
        }
    }

    /** Logs at debug level once the device has been reported unavailable, at warn level before. */
    private fun logAttempt(retryInfo: DeviceRetryInfo, message: String) {
        if (retryInfo.notifiedReason != null) {
            Logger.debug(message)
        } else {
            Logger.warn(message)
        }
    }

    // Works out the next attempt with planRetry. GiveUp drops the pending entry, while Backoff and
    // SlowRetry store an updated copy and schedule the next attempt after the plan's delay. A
    // SlowRetry that carries a reportReason also notifies listeners that the device is
    // unavailable, and its reason is remembered so the later connect or removal can resolve it.
    private fun scheduleRetry(
        devicePointer: Long,
        currentRetryInfo: DeviceRetryInfo,
        unavailableReason: DeviceUnavailableReason?,
    ) {
        // After stop() has begun, the entry is removed instead of scheduled, but only if it is
        // still the copy this attempt started from.
        if (retryExecutor.isShutdown) {
            Logger.debug("Retry executor is shutting down, cancelling retry for device: $devicePointer")
            removePendingDevice(devicePointer, expectedRetryInfo = currentRetryInfo)
            return
        }

        val plan = planRetry(
            currentRetryInfo.attemptCount,
            maxRetryAttempts,
            initialRetryDelayMs,
            slowRetryDelayMs,
            unavailableReason,
            currentRetryInfo.notifiedReason,
        )
        val delayMs = when (plan) {
            is RetryPlan.GiveUp -> {
                // The count in this message is one-based, like the attempt log.
                Logger.warn("Failed to initialize device after ${currentRetryInfo.attemptCount + 1} attempts, devicePointer: $devicePointer")
                removePendingDevice(devicePointer, expectedRetryInfo = currentRetryInfo)
                return
            }

            is RetryPlan.Backoff -> plan.delayMs
            is RetryPlan.SlowRetry -> plan.delayMs
        }
        // Only a slow retry that carries a reason is reported. A slow retry without one keeps the
        // earlier notifiedReason.
        val reportReason = (plan as? RetryPlan.SlowRetry)?.reportReason
        // The count is capped at maxRetryAttempts + 1, so it stops growing while the device keeps
        // cycling in slow retry. With a maximum of 5 it goes 1, 2, …, 6 and then stays at 6.
        val nextRetryInfo = currentRetryInfo.copy(
            attemptCount = (currentRetryInfo.attemptCount + 1).coerceAtMost(maxRetryAttempts + 1),
            nextRetryDelayMs = delayMs,
            notifiedReason = reportReason ?: currentRetryInfo.notifiedReason,
        )
        // The conditional replace succeeds only if the entry is still the one this attempt read.
        // This stops the attempt from bringing back a device that was detached, or from
        // overwriting a newer entry.
        if (!pendingDevices.replace(devicePointer, currentRetryInfo, nextRetryInfo)) {
            return // The device was disconnected while the failed attempt was running.
        }

        // Listeners are notified only after the new entry is stored, so a concurrent removal sees
        // notifiedReason and resolves the report.
        if (reportReason != null) {
            val device = Usb4JavaDevice(nextRetryInfo.device)
            val from = currentRetryInfo.notifiedReason?.let { " (was $it)" }.orEmpty()
            Logger.warn(
                "Device unavailable ($reportReason$from) after ${currentRetryInfo.attemptCount + 1} attempts, entering ${slowRetryDelayMs}ms slow retry and reporting it, ${device.idLabel()} - devicePointer: $devicePointer"
            )
            notifyDeviceUnavailable(device, reportReason)
        }

        // If the entry is gone by the time the delay ends, the task does nothing.
        try {
            retryExecutor.schedule(
                {
                    if (pendingDevices.containsKey(devicePointer)) {
                        attemptDeviceInitialization(devicePointer)
                    }
                },
                delayMs,
                TimeUnit.MILLISECONDS,
            )
        } catch (e: RejectedExecutionException) {
            Logger.error("Retry task rejected for device $devicePointer - executor is shutting down", e)
            // Only the entry this call just stored is removed. Because it may carry the new
            // reason, removing it still fires the resolved notification.
            removePendingDevice(devicePointer, expectedRetryInfo = nextRetryInfo)
        }
    }

    // Each entry is removed only if it is unchanged. A listener that was told the device is
    // unavailable is told it is resolved, and every pending reference is released.
    private fun clearPendingDevices() {
        pendingDevices.forEach { (devicePointer, retryInfo) ->
            removePendingDevice(devicePointer, expectedRetryInfo = retryInfo)
        }
    }

    // Without an expected value the entry is removed whatever it holds, as onDetach and
    // cleanupStaleDevices need. With one, the entry is removed only if it is unchanged. Whoever
    // wins the removal resolves any report and releases the reference, so this happens exactly
    // once.
    private fun removePendingDevice(devicePointer: Long, expectedRetryInfo: DeviceRetryInfo? = null) {
        val retryInfo = if (expectedRetryInfo != null) {
            expectedRetryInfo.takeIf { pendingDevices.remove(devicePointer, it) }
        } else {
            pendingDevices.remove(devicePointer)
        }

        retryInfo?.let {
            if (it.notifiedReason != null) {
                notifyDeviceUnavailableResolved(Usb4JavaDevice(it.device))
            }
            releaseDeviceReference(it.device)
        }
    }

    // Returns null instead of throwing, so callers simply skip the device when no reference can be
    // taken.
    private fun refDevice(device: Device): Device? =
        runCatching { LibUsb.refDevice(device) }
            .onFailure { t -> Logger.error("Failed to retain libusb device reference", t) }
            .getOrNull()

    // Failures are logged and swallowed, so teardown paths keep releasing the remaining
    // references.
    private fun releaseDeviceReference(device: Device) {
        runCatching { LibUsb.unrefDevice(device) }
            .onFailure { t -> Logger.error("Failed to release libusb device reference", t) }
    }

    // Decides whether a device can be reported as connected. A zero vendor or product id, or no
    // interfaces, gives NotReady. A failed open gives Unavailable only when
    // unavailableReasonOrNull maps it for the watchlists. A device with a serial index must return
    // a serial that is neither blank nor the placeholder. A watched device must also pass the
    // claim probe. Any exception, including a failed descriptor read, gives NotReady.
    private fun probeDevice(device: Usb4JavaDevice): DeviceProbeResult {
        try {
            val descriptor = device.descriptor()

            // An empty interface list also covers devices whose config descriptor could not be
            // read, since Usb4JavaDevice then stores an empty list.
            val isValidDevice = descriptor.idVendor() != 0.toShort() &&
                descriptor.idProduct() != 0.toShort() &&
                device.interfaces().isNotEmpty()

            if (!isValidDevice) {
                return DeviceProbeResult.NotReady
            }

            val watchUnavailability = unavailabilityWatchlist(descriptor)
            val watchClaim = openableWatchlist(descriptor)

            // The probe handle is not registered through open(), so it is never tracked. The use
            // block closes it on every return path, including the early returns.
            Usb4JavaOpenedDevice(this, device, fallbackSerialNumberResolver).use { opened ->
                // An open failure makes the device unavailable only when the watchlists say so.
                opened.openFailure()?.let { failure ->
                    failure.unavailableReasonOrNull(watchUnavailability, watchClaim)?.let { reason ->
                        return DeviceProbeResult.Unavailable(reason, "open failed: ${failure.message()}")
                    }
                    Logger.debug("Probe: ${device.idLabel()} open failed (${failure.message()}), not reported")
                }

                // A device advertising a serial string but returning a blank or placeholder serial
                // is not ready yet and gets retried.
                if (descriptor.iSerialNumber() != 0.toByte()) {
                    // If the open failed, this returns fallbackSerialNumber(). Without a resolver
                    // that is empty, so a device with a serial index and a failed open that was
                    // not reported is NotReady and gets retried.
                    val serialNumber = opened.serialNumber()
                    if (serialNumber.isBlank() || serialNumber == PLACEHOLDER_SERIAL_NUMBER) {
                        return DeviceProbeResult.NotReady
                    }
                    // Storing the serial lets the connected device and its later opened handles
                    // answer serialNumber() without another string descriptor read.
                    device.probedSerialNumber = serialNumber
                }

                // Opening and reading the serial only use the control endpoint: for watched devices
                // also check that the vendor specific interface can be claimed.
                if (watchUnavailability && !opened.isClosed()) {
                    // The claim probe runs only for devices on the unavailability watchlist whose
                    // probe handle actually opened.
                    claimProbe(device, opened, watchClaim)?.let { return it }
                }

                return DeviceProbeResult.Ready
            }
        } catch (e: Exception) {
            Logger.error("probeDevice - Exception: ${e.message}", e)
        }

        // Reached only after an exception, so a probe failure is always retried and never
        // reported.
        return DeviceProbeResult.NotReady
    }

    /**
     * Claims the first vendor specific interface of [device] and releases it again. Returns the
     * unavailability the claim failure maps to, or `null` when there is no such interface, the
     * claim succeeds, or its failure is not reported.
     */
    private fun claimProbe(
        device: Usb4JavaDevice,
        opened: Usb4JavaOpenedDevice,
        openable: Boolean,
    ): DeviceProbeResult.Unavailable? {
        // Only the first vendor-specific interface is tried. A device with none of them passes the
        // claim probe.
        val interfaceDescriptor =
            device.interfaces().firstOrNull { it.bInterfaceClass() == VENDOR_SPECIFIC_INTERFACE_CLASS }
                ?: return null

        // The first argument, true, asks for the watchlist mapping, because the claim probe runs
        // only for watched devices. openable selects whichever rule the openable watchlist
        // applies.
        return when (val result = opened.claimInterfaceForProbe(interfaceDescriptor)) {
            is TransferResult.Success -> {
                // A successful claim is released at once, so the probe leaves no interface claimed
                // for the code that opens the device next.
                opened.releaseInterface(interfaceDescriptor)
                null
            }

            is TransferResult.Failure -> result.unavailableReasonOrNull(true, openable)
                ?.let { reason ->
                    DeviceProbeResult.Unavailable(
                        reason,
                        "vendor interface claim failed: ${result.message()}"
                    )
                }
        }
    }

    // Listeners are called while the listener lock is held, so a listener that adds a listener
    // from another thread blocks until all notifications have finished.
    private fun notifyDeviceUnavailable(device: UsbDevice, reason: DeviceUnavailableReason) {
        synchronized(connectionListeners) {
            connectionListeners.toList().forEach { listener ->
                listener.onDeviceUnavailable(device, reason)
            }
        }
    }

    private fun notifyDeviceUnavailableResolved(device: UsbDevice) {
        synchronized(connectionListeners) {
            connectionListeners.toList().forEach { listener ->
                listener.onDeviceUnavailableResolved(device)
            }
        }
    }

    // Copies the port path and first-configuration interfaces from libusb once, at construction.
    // Only the device descriptor is read again on each call.
    private class Usb4JavaDevice(val usb4JavaDevice: Device) : UsbDevice {
        // Serial number read while probing the device, served without another libusb call.
        @Volatile
        var probedSerialNumber: String? = null

        /**
         * This is a var because setPortsNumber may replace it. The synthetic serial reads it on
         * each call.
         */
        private var portNumbers: List<UShort>

        private var _interfaces: List<UsbInterfaceDescriptor>

        init {
            // libusb writes the port path into this buffer and returns how many entries it wrote,
            // or a negative error code.
            val buffer = ByteBuffer.allocateDirect(10)
            val numPort = LibUsb.getPortNumbers(usb4JavaDevice, buffer)
            log(LibUsb.getPortNumber(usb4JavaDevice))
            log(LibUsb.getBusNumber(usb4JavaDevice))
            log(LibUsb.getDeviceAddress(usb4JavaDevice))

            // On a negative error code the range is empty, so the path becomes an empty list
            // instead of failing.
            portNumbers = (0 until numPort).map { buffer[it].toUShort() }
            buffer.clear()

            // Only configuration index 0 is read, and each interface keeps only its first
            // alternate setting.
            val configDescriptor = ConfigDescriptor()
            if (LibUsb.getConfigDescriptor(usb4JavaDevice, 0.toByte(), configDescriptor) == LibUsb.SUCCESS) {
                // The interfaces are copied into JVM objects, which lets them outlive
                // freeConfigDescriptor on the next line.
                _interfaces = configDescriptor.iface().map {
                    Usb4JavaInterfaceDescriptor(it.altsetting().first()) // Alternate settings not yet supported
                }
                LibUsb.freeConfigDescriptor(configDescriptor)
            } else {
                Logger.warn("Can't get config descriptor of device: ${usb4JavaDevice.pointer}, interface list will be empty")
                _interfaces = listOf()
            }
        }

        /**
         * Each call builds a new descriptor with a libusb call, and it throws
         * IllegalStateException if that read fails.
         */
        override fun descriptor(): UsbDeviceDescriptor = Usb4JavaDescriptor(usb4JavaDevice)

        override fun interfaces(): List<UsbInterfaceDescriptor> = _interfaces

        /**
         * A device without a serial index gets a synthetic serial. A device with one returns the
         * serial captured by the probe, or an empty string.
         */
        override fun serialNumber(): String =
            if (descriptor().iSerialNumber() == 0.toByte()) {
                syntheticSerialNumber()
            } else {
                probedSerialNumber ?: "" // Devices that never proved usable have no serial yet
            }

        /**
         * Joins the hex vendor id, the hex product id and the port path with "-". Ports [1, 4]
         * give a string ending in "-1-4". An empty port path leaves a trailing "-", because the
         * empty join adds nothing after the separator.
         */
        fun syntheticSerialNumber(): String {
            val descriptor = descriptor()
            return listOf(
                descriptor.idVendor().toHexString(),
                descriptor.idProduct().toHexString(),
                portNumbers.joinToString(separator = "-"),
            ).joinToString("-")
        }

        override fun portNumbers(): List<UShort> = portNumbers
        override fun setPortsNumber(portNumbers: List<UShort>) {
            this.portNumbers = portNumbers
        }
    }

    // Every field is copied when the object is built, so the descriptor stays valid after the
    // native config descriptor it came from is freed.
    private class Usb4JavaInterfaceDescriptor(usb4JavaInterface: InterfaceDescriptor) : UsbInterfaceDescriptor {
        private val _bLength: Byte = usb4JavaInterface.bLength()

        private val _bDescriptorType: Byte = usb4JavaInterface.bDescriptorType()

        private val _bInterfaceNumber: Byte = usb4JavaInterface.bInterfaceNumber()

        private val _bAlternateSetting: Byte = usb4JavaInterface.bAlternateSetting()

        private val _bNumEndpoints: Byte = usb4JavaInterface.bNumEndpoints()

        private val _bInterfaceClass: Byte = usb4JavaInterface.bInterfaceClass()

        private val _bInterfaceSubClass: Byte = usb4JavaInterface.bInterfaceSubClass()

        private val _bInterfaceProtocol: Byte = usb4JavaInterface.bInterfaceProtocol()

        private val _iInterface: Byte = usb4JavaInterface.iInterface()

        private val _extraLength: Int = usb4JavaInterface.extraLength()

        private val _extra: ByteArray

        private val _endpoints: List<Usb4JavaEndpointDescriptor> = usb4JavaInterface.endpoint().map {
            Usb4JavaEndpointDescriptor(it)
        }

        /**
         * The buffer is rewound so the copy starts at its beginning whatever its position was, and
         * exactly extraLength bytes are copied.
         */
        init {
            val buffer = usb4JavaInterface.extra()
            buffer.rewind()
            _extra = ByteArray(_extraLength)
            buffer.get(_extra)
        }

        override fun bLength(): Byte = _bLength

        override fun bDescriptorType(): Byte = _bDescriptorType

        override fun bInterfaceNumber(): Byte = _bInterfaceNumber

        override fun bAlternateSetting(): Byte = _bAlternateSetting

        override fun bNumEndpoints(): Byte = _bNumEndpoints

        override fun bInterfaceClass(): Byte = _bInterfaceClass

        override fun bInterfaceSubClass(): Byte = _bInterfaceSubClass

        override fun bInterfaceProtocol(): Byte = _bInterfaceProtocol

        override fun iInterface(): Byte = _iInterface

        override fun extra(): ByteArray = _extra

        override fun endpoints(): List<UsbEndpointDescriptor> = _endpoints
    }

    // Like the interface descriptor, this copies every field when it is built.
    private class Usb4JavaEndpointDescriptor(usb4JavaEndpoint: EndpointDescriptor) : UsbEndpointDescriptor {
        private val _bLength: Byte = usb4JavaEndpoint.bLength()

        private val _bDescriptorType: Byte = usb4JavaEndpoint.bDescriptorType()

        private val _bEndpointAddress: Byte = usb4JavaEndpoint.bEndpointAddress()

        private val _bmAttributes: Byte = usb4JavaEndpoint.bmAttributes()

        private val _wMaxPacketSize: Short = usb4JavaEndpoint.wMaxPacketSize()

        private val _bInterval: Byte = usb4JavaEndpoint.bInterval()

        private val _bRefresh: Byte = usb4JavaEndpoint.bRefresh()

        private val _bSynchAddress: Byte = usb4JavaEndpoint.bSynchAddress()

        override fun bLength(): Byte = _bLength

        override fun bDescriptorType(): Byte = _bDescriptorType

        override fun bEndpointAddress(): Byte = _bEndpointAddress

        override fun bmAttributes(): Byte = _bmAttributes

        override fun wMaxPacketSize(): Short = _wMaxPacketSize

        override fun bInterval(): Byte = _bInterval

        override fun bRefresh(): Byte = _bRefresh

        override fun bSynchAddress(): Byte = _bSynchAddress

        override fun transferType(): UsbEndpointTransferType {
            // The low two bits of bmAttributes hold the transfer type. A value of 0 is a control
            // endpoint, which has no enum entry and maps to invalid.
            return when (_bmAttributes and 0x3) {
                LibUsb.TRANSFER_TYPE_ISOCHRONOUS -> UsbEndpointTransferType.TRANSFER_TYPE_ISOCHRONOUS
                LibUsb.TRANSFER_TYPE_BULK -> UsbEndpointTransferType.TRANSFER_TYPE_BULK
                LibUsb.TRANSFER_TYPE_INTERRUPT -> UsbEndpointTransferType.TRANSFER_TYPE_INTERRUPT
                else -> UsbEndpointTransferType.TRANSFER_TYPE_INVALID // Control endpoints
            }
        }

        /**
         * The direction bit of the endpoint address is set for IN endpoints, so any address with
         * it set, such as 0x81, counts as IN.
         */
        override fun isIn(): Boolean {
            return (_bEndpointAddress and LibUsb.ENDPOINT_DIR_MASK) != 0.toByte()
        }
    }

    // The native descriptor is read once at construction, and all accessors return its values.
    private class Usb4JavaDescriptor(usb4JavaDevice: Device) : UsbDeviceDescriptor {
        companion object {
            fun getDeviceDescriptor(usb4JavaDevice: Device): DeviceDescriptor {
                val deviceDescriptor = DeviceDescriptor()
                val errorCode = LibUsb.getDeviceDescriptor(usb4JavaDevice, deviceDescriptor)
                if (errorCode != LibUsb.SUCCESS) throw IllegalStateException("Failed to get device descriptor.")
                return deviceDescriptor
            }
        }

        /**
         * A failed read throws from the constructor, which makes descriptor() throw for that
         * device.
         */
        val usb4JavaDeviceDescriptor: DeviceDescriptor = getDeviceDescriptor(usb4JavaDevice)

        override fun bLength(): Byte = usb4JavaDeviceDescriptor.bLength()

        override fun bDescriptorType(): Byte = usb4JavaDeviceDescriptor.bDescriptorType()

        override fun bcdUSB(): Short = usb4JavaDeviceDescriptor.bcdUSB()

        override fun bDeviceClass(): Byte = usb4JavaDeviceDescriptor.bDeviceClass()

        override fun bDeviceSubClass(): Byte = usb4JavaDeviceDescriptor.bDeviceSubClass()

        override fun bDeviceProtocol(): Byte = usb4JavaDeviceDescriptor.bDeviceProtocol()

        override fun bMaxPacketSize0(): Byte = usb4JavaDeviceDescriptor.bMaxPacketSize0()

        override fun idVendor(): Short = usb4JavaDeviceDescriptor.idVendor()

        override fun idProduct(): Short = usb4JavaDeviceDescriptor.idProduct()

        override fun bcdDevice(): Short = usb4JavaDeviceDescriptor.bcdDevice()

        override fun iManufacturer(): Byte = usb4JavaDeviceDescriptor.iManufacturer()

        override fun iProduct(): Byte = usb4JavaDeviceDescriptor.iProduct()

        override fun iSerialNumber(): Byte = usb4JavaDeviceDescriptor.iSerialNumber()

        override fun bNumConfigurations(): Byte = usb4JavaDeviceDescriptor.bNumConfigurations()
    }

    // Owns one libusb handle. Readers of the handle take the read lock, close() frees the handle
    // at most once, and the engine's close worker takes over when a transfer holds the handle too
    // long. A successful open registers a listener that closes the handle when its device
    // disconnects.
    private class Usb4JavaOpenedDevice(
        private val engine: Usb4JavaDeviceEngine,
        private val usbDevice: Usb4JavaDevice,
        private val fallbackSerialNumberResolver: UsbSerialNumberResolver?,
    ) : UsbOpenedDevice {
        companion object {
            /**
             * Stands in for a null data buffer, so transfers with no payload still pass a direct
             * buffer to libusb.
             */
            val EMPTY_BYTE_BUFFER: ByteBuffer = ByteBuffer.allocateDirect(0)
        }

        /**
         * Filled by LibUsb.open in init. It must not be used after LibUsb.close.
         */
        private val handle = DeviceHandle()

        /**
         * Guards the handle: transfers hold the read lock and may run in parallel, freeing the
         * handle takes the write lock.
         */
        private val lock = ReentrantReadWriteLock()

        /**
         * Cleared by close() before the handle is freed. Methods check it under the read lock and
         * then skip the call or fail it instead of touching a closed handle.
         */
        @Volatile
        private var opened = false
        /**
         * Set only after a successful open. close() clears it with compareAndSet, so concurrent
         * closes from the listener, from closeIfDeviceGone and from the engine free the handle
         * only once.
         */
        private val handleFreePending = AtomicBoolean(false)

        private val connectionListener = object : UsbDeviceEngine.ConnectionListener {
            override fun onDeviceConnected(device: UsbDevice) {
                // No-op
            }

            // The device is matched by its libusb Device, so only handles opened on the
            // disconnected device are closed.
            override fun onDeviceDisconnected(device: UsbDevice) {
                if (device is Usb4JavaDevice && device.usb4JavaDevice == usbDevice.usb4JavaDevice) {
                    this@Usb4JavaOpenedDevice.close()
                }
            }
        }

        /**
         * Stays null after a successful open. Claim methods on a handle that never opened return
         * this failure.
         */
        private var openFailureResult: TransferResult.Failure? = null

        /**
         * Opening happens in the constructor, so every instance is either open or carries the
         * failure that explains why not.
         */
        init {
            val openResult = LibUsb.open(usbDevice.usb4JavaDevice, handle)
            opened = openResult == LibUsb.SUCCESS
            if (opened) {
                // The handle must be freed exactly once, see close().
                handleFreePending.set(true)
                engine.addConnectionListener(connectionListener)
            } else {
                // If a non-success code does not map to a Failure, ErrorOther is used.
                openFailureResult = toTransferResult(openResult)
                    as? TransferResult.Failure ?: TransferResult.Failure.ErrorOther
            }
        }

        override fun openFailure(): TransferResult.Failure? = openFailureResult

        /**
         * Marks this handle closed and frees it, right away or, while a transfer still uses it,
         * once that transfer returns.
         */
        override fun close() {
            // opened is cleared first, so any read-locked method starting after this point returns
            // without touching the handle.
            opened = false
            engine.removeConnectionListener(connectionListener)
            engine.forgetOpenedDevice(usbDevice.usb4JavaDevice.pointer, this)
            // Only the first close frees the handle. Later calls and handles that never opened
            // skip it.
            if (handleFreePending.compareAndSet(true, false)) {
                freeHandle()
            }
        }

        /**
         * Frees the handle under the write lock so no transfer still uses it. If a transfer holds
         * the handle for longer than [HANDLE_FREE_WAIT_MS], freeing it is handed to the engine's
         * close worker instead.
         */
        private fun freeHandle() {
            // A transfer holding the read lock blocks the write lock, so after the wait the free
            // is handed to the close worker instead of blocking the closing thread, which may be a
            // detector or a listener.
            if (!lock.writeLock().tryLock(HANDLE_FREE_WAIT_MS, TimeUnit.MILLISECONDS)) {
                Logger.warn(
                    "Handle of ${usbDevice.idLabel()} is still in a libusb call; freeing it once it returns"
                )
                engine.freeHandleWhenIdle(this)
                return
            }
            try {
                LibUsb.close(handle)
            } finally {
                lock.writeLock().unlock()
            }
        }

        /**
         * Like [freeHandle] but waits as long as needed for in-flight transfers to finish before
         * freeing the handle. Read holds of the calling thread are dropped first, since the write
         * lock cannot be taken while they are held.
         */
        fun freeHandleBlocking() {
            val readLock = lock.readLock()
            // A thread that holds the write lock can take it again despite read holds, so the read
            // holds are dropped only when the thread has no write hold.
            val heldReadHolds = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
            repeat(heldReadHolds) { readLock.unlock() }
            val writeLock = lock.writeLock()
            // Blocks with no time limit until every other thread's transfer has released the read
            // lock.
            writeLock.lock()
            try {
                LibUsb.close(handle)
            } finally {
                // The read holds are taken back before the write lock is released, which the lock
                // allows as a downgrade. The caller's hold count is therefore the same afterwards.
                repeat(heldReadHolds) { readLock.lock() }
                writeLock.unlock()
            }
            Logger.info(
                "Handle of ${usbDevice.idLabel()} freed once its libusb call returned"
            )
        }

        override fun isClosed() = !opened

        /**
         * The read lock keeps the handle from being freed during the descriptor read. Empty is
         * returned when the handle is closed, the string index is zero or the read fails.
         */
        override fun vendorName(): String = lock.read {
            if (!opened) return@read ""
            runCatching {
                getStringDescriptorOrEmptyString(usbDevice.descriptor().iManufacturer())
            }.getOrElse {
                Logger.error("Error reading vendor name", it)
                ""
            }
        }

        override fun productName(): String = lock.read {
            if (!opened) return@read ""
            runCatching {
                getStringDescriptorOrEmptyString(usbDevice.descriptor().iProduct())
            }.getOrElse {
                Logger.error("Error reading product name", it)
                ""
            }
        }

        /**
         * On a closed handle only the resolver can answer. On an open one the probe's captured
         * serial comes first, and resolveSerialNumber then chooses between the device's string,
         * the synthetic serial and the resolver according to whether the device has a serial
         * index.
         */
        override fun serialNumber(): String = lock.read {
            if (!opened) return@read fallbackSerialNumber()
            // Serial captured by the probe, if any.
            usbDevice.probedSerialNumber?.let { return@read it }
            return@read runCatching {
                val iSerialNumber = usbDevice.descriptor().iSerialNumber()
                resolveSerialNumber(
                    iSerialNumber != 0.toByte(),
                    {
                        readStringDescriptor(iSerialNumber).also { result ->
                            if (result == null) {
                                Logger.warn("Serial string of ${usbDevice.idLabel()} could not be read")
                            }
                        }
                    },
                    usbDevice::syntheticSerialNumber,
                    ::fallbackSerialNumber,
                ) ?: ""
            }.getOrElse {
                Logger.error("Error reading serial number", it)
                ""
            }
        }

        /**
         * Asks the OS resolver for the serial of a device that advertises a serial string index.
         * Empty when there is no resolver, the device has no serial index, or nothing usable is found.
         */
        internal fun fallbackSerialNumber(): String {
            // An empty result means "no serial". A blank answer or an exception from the resolver
            // also ends here as empty.
            val resolver = fallbackSerialNumberResolver ?: return ""
            if (usbDevice.descriptor().iSerialNumber() == 0.toByte()) return ""
            return try {
                resolver.resolve(usbDevice)
                    ?.takeIf { it.isNotBlank() }
                    ?.also {
                        Logger.debug("Serial of ${usbDevice.idLabel()} resolved by the OS: $it")
                    }
            } catch (t: Throwable) {
                Logger.warn("Fallback serial lookup failed for ${usbDevice.idLabel()}: ${t.message}")
                null
            } ?: ""
        }

        override fun claimInterface(interfaceDescriptor: UsbInterfaceDescriptor) {
            val result = claimInterfaceChecked(interfaceDescriptor)
            if (result is TransferResult.Failure) {
                Logger.warn("Failed to claim interface ${interfaceDescriptor.bInterfaceNumber()}: ${result.message()}")
            }
        }

        /**
         * A handle that never opened returns its open failure, while a handle closed later returns
         * ErrorNoDevice. The result of detaching the kernel driver is not checked, so any failure
         * shows up as the claim failure.
         */
        override fun claimInterfaceChecked(interfaceDescriptor: UsbInterfaceDescriptor): TransferResult = lock.read {
            if (!opened) return@read openFailureResult ?: TransferResult.Failure.ErrorNoDevice
            val bInterfaceNumber = interfaceDescriptor.bInterfaceNumber().toInt()
            // A return of 1 means a kernel driver is bound to this interface. It is detached so
            // the claim can succeed.
            if (LibUsb.kernelDriverActive(handle, bInterfaceNumber) == 1) {
                LibUsb.detachKernelDriver(handle, bInterfaceNumber)
            }
            toTransferResult(LibUsb.claimInterface(handle, bInterfaceNumber))
        }

        /** Single claim attempt without detaching a kernel driver, used while probing. */
        fun claimInterfaceForProbe(interfaceDescriptor: UsbInterfaceDescriptor): TransferResult =
            lock.read {
                // No kernel driver is detached here, so probing leaves a kernel-owned interface
                // alone and a busy interface shows up as a claim failure.
                if (!opened) return@read openFailureResult ?: TransferResult.Failure.ErrorNoDevice
                toTransferResult(LibUsb.claimInterface(handle, interfaceDescriptor.bInterfaceNumber().toInt()))
            }

        override fun releaseInterface(interfaceDescriptor: UsbInterfaceDescriptor) {
            lock.read {
                // No-op once closed.
                if (!opened) return@read
                // The result is mapped only so that unknown codes get logged. A failed release is
                // not reported to the caller.
                toTransferResult(LibUsb.releaseInterface(handle, interfaceDescriptor.bInterfaceNumber().toInt()))
            }
        }

        /**
         * On a closed handle this returns ErrorNoDevice instead of throwing.
         */
        override fun clearHalt(usbEndpointDescriptor: UsbEndpointDescriptor): TransferResult = lock.read {
            if (!opened) return@read TransferResult.Failure.ErrorNoDevice
            return@read toTransferResult(LibUsb.clearHalt(handle, usbEndpointDescriptor.bEndpointAddress()))
        }

        override fun controlTransfer(
            requestType: StandardRequestType,
            bRequest: Byte,
            wValue: Short,
            wIndex: Short,
            data: ByteBuffer?,
            timeout: Long,
        ): TransferResult {
            // Unlike the claim methods, transfers on a closed handle throw IllegalStateException
            // from check instead of returning a failure.
            val result = lock.read {
                check(opened) { "Cannot perform a control transfer if not opened" }
                val requestTypeByte = requestType.bmRequestByte()
                val buffer = data ?: EMPTY_BYTE_BUFFER
                toTransferResult(
                    LibUsb.controlTransfer(handle, requestTypeByte, bRequest, wValue, wIndex, buffer, timeout)
                )
            }
            // The result is checked after the read lock is released. close() must take the write
            // lock, and the thread cannot do that while it still holds the read lock.
            return closeIfDeviceGone(result)
        }

        override fun bulkTransfer(
            usbEndpointDescriptor: UsbEndpointDescriptor,
            data: ByteBuffer?,
            timeout: Long,
        ): TransferResult {
            val result = lock.read {
                check(opened) { "Cannot perform a bulk transfer if not opened" }
                check(usbEndpointDescriptor.transferType() == UsbEndpointTransferType.TRANSFER_TYPE_BULK) {
                    "Cannot perform bulk transfer on endpoint: ${usbEndpointDescriptor.transferType().name}"
                }
                // libusb writes the number of bytes actually moved into this buffer.
                val transferredLength = IntBuffer.allocate(1)
                val endpointAddress = usbEndpointDescriptor.bEndpointAddress()
                val buffer = data ?: EMPTY_BYTE_BUFFER
                val errorCode = LibUsb.bulkTransfer(handle, endpointAddress, buffer, transferredLength, timeout)
                // On success the byte count becomes the result, so 64 bytes moved gives
                // Success(64). Any error code is mapped to its Failure instead.
                toTransferResult(if (errorCode == LibUsb.SUCCESS) transferredLength.get() else errorCode)
            }
            return closeIfDeviceGone(result)
        }

        override fun interruptTransfer(
            usbEndpointDescriptor: UsbEndpointDescriptor,
            data: ByteBuffer?,
            timeout: Long,
        ): TransferResult {
            val result = lock.read {
                check(opened) { "Cannot perform an interrupt transfer if not opened" }
                check(usbEndpointDescriptor.transferType() == UsbEndpointTransferType.TRANSFER_TYPE_INTERRUPT) {
                    "Cannot perform interrupt transfer on endpoint: ${usbEndpointDescriptor.transferType().name}"
                }
                val transferredLength = IntBuffer.allocate(1)
                val endpointAddress = usbEndpointDescriptor.bEndpointAddress()
                val buffer = data ?: EMPTY_BYTE_BUFFER
                val errorCode = LibUsb.interruptTransfer(handle, endpointAddress, buffer, transferredLength, timeout)
                toTransferResult(if (errorCode == LibUsb.SUCCESS) transferredLength.get() else errorCode)
            }
            return closeIfDeviceGone(result)
        }

        /**
         * Once libusb answers ERROR_NO_DEVICE the handle is dead: close it without waiting for the
         * detach event.
         */
        private fun closeIfDeviceGone(result: TransferResult): TransferResult {
            // The check on opened keeps a closed handle from going through close() again and
            // logging twice when several transfers fail together.
            if (result == TransferResult.Failure.ErrorNoDevice && opened) {
                Logger.info("Closing the handle of ${usbDevice.idLabel()}: libusb reports the device gone")
                close()
            }
            return result
        }

        /**
         * Non-negative values are successes carrying a count, 0 for claims and releases or the
         * bytes moved for transfers. Negative values are libusb error codes.
         */
        private fun toTransferResult(value: Int): TransferResult = if (value >= 0) {
            TransferResult.Success(value)
        } else {
            when (value) {
                LibUsb.ERROR_IO -> TransferResult.Failure.ErrorIo
                LibUsb.ERROR_INVALID_PARAM -> TransferResult.Failure.ErrorInvalidParam
                LibUsb.ERROR_ACCESS -> TransferResult.Failure.ErrorAccess
                LibUsb.ERROR_NO_DEVICE -> TransferResult.Failure.ErrorNoDevice
                LibUsb.ERROR_NOT_FOUND -> TransferResult.Failure.ErrorNotFound
                LibUsb.ERROR_BUSY -> TransferResult.Failure.ErrorBusy
                LibUsb.ERROR_TIMEOUT -> TransferResult.Failure.ErrorTimeout
                LibUsb.ERROR_OVERFLOW -> TransferResult.Failure.ErrorOverflow
                LibUsb.ERROR_PIPE -> TransferResult.Failure.ErrorPipe
                LibUsb.ERROR_INTERRUPTED -> TransferResult.Failure.ErrorInterrupted
                LibUsb.ERROR_NO_MEM -> TransferResult.Failure.ErrorNoMem
                LibUsb.ERROR_NOT_SUPPORTED -> TransferResult.Failure.ErrorNotSupported
                LibUsb.ERROR_OTHER -> TransferResult.Failure.ErrorOther
                else -> {
                    // Codes outside the known set are logged with a LibUsbException and reported
                    // as ErrorOther.
                    Logger.error("Unknown LibUsb error", LibUsbException(value))
                    TransferResult.Failure.ErrorOther
                }
            }
        }

        /**
         * Treats an index of zero and a failed read alike, as an empty string.
         */
        private fun getStringDescriptorOrEmptyString(descriptorIndex: Byte): String {
            return readStringDescriptor(descriptorIndex) ?: ""
        }

        /**
         * Reads a string descriptor. When the plain read fails it is read again with the English
         * language id and decoded from the raw bytes.
         * Returns null when the index is zero or the read fails.
         */
        private fun readStringDescriptor(descriptorIndex: Byte): String? {
            if (descriptorIndex == 0.toByte()) return null // String descriptor index zero is reserved for language ID tables
            // The first read uses the simple string descriptor call, which gives null when it
            // cannot read the string.
            val string = LibUsb.getStringDescriptor(handle, descriptorIndex)
            if (string != null) return string
            // 255 bytes is the largest a string descriptor can be, since its length field is a
            // single byte.
            val data = ByteBuffer.allocateDirect(MAX_STRING_DESCRIPTOR_LENGTH)
            val dataRead = LibUsb.getStringDescriptor(
                handle,
                descriptorIndex,
                FALLBACK_STRING_LANGUAGE_ID, // 0x0409 == English
                data,
            )
            // A negative value is a libusb error code, and the method returns null so callers can
            // fall back.
            if (dataRead < 0) return null
            val bytes = ByteArray(dataRead) { data[it] } // dataRead is non-negative here
            return decodeStringDescriptor(bytes)
        }
    }
}
