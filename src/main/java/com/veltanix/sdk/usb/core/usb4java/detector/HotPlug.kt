/*
 * Reports USB attach and detach through a libusb hotplug callback, with this thread processing
 * libusb events. start() registers one callback that matches every vendor, product and class, then
 * starts the thread. run() loops on libusb event handling until abort is set. Each event is handed
 * to an IO coroutine that calls onAttach or onDetach, one at a time in the order the events came.
 * stopDetector() sets abort and deregisters the callback.
 */
package com.veltanix.sdk.usb.core.usb4java.detector

import com.veltanix.sdk.usb.core.DetectorInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.usb4java.Context
import org.usb4java.Device
import org.usb4java.HotplugCallback
import org.usb4java.HotplugCallbackHandle
import org.usb4java.LibUsb
import org.usb4java.LibUsbException

/**
 * Detector para monitorear el conexionado y desconexionado de dispositivos a través de hotplug.
 *
 * @param onAttach Función que se ejecuta al conectar un dispositivo.
 * @param onDetach Función que se ejecuta al desconectar un dispositivo.
 * @param context Contexto de libusb.
 * @param timeout Tiempo de cortesía para el proceso de manejo de eventos de libusb.
 */
class HotPlug(
    private val onAttach: (Device) -> Unit,
    private val onDetach: (Device) -> Unit,
    private val context: Context,
    private val timeout: Long = 10_000L,
) : Thread(), DetectorInterface {

    /**
     * Written by stopDetector on the caller's thread and read by the run loop, so it must be
     * volatile for the loop to see the change.
     */
    @Volatile
    private var abort = false
    /**
     * Set in start() before the thread runs; cleared on stop, so a second stopDetector call does
     * nothing.
     */
    private var callbackHandle: HotplugCallbackHandle? = null

    class HotPlugCallback(
        val onAttach: (Device) -> Unit,
        val onDetach: (Device) -> Unit,
    ) : HotplugCallback {

        /**
         * The handlers run on this scope, off the thread that is processing libusb events. One at
         * a time, so a device's detach is never handled before its attach.
         */
        private val ioScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
        override fun processEvent(
            context: Context,
            device: Device,
            event: Int,
            userData: Any
        ): Int {
            return device.let {
                // The extra reference keeps the Device valid after processEvent returns, because
                // the handler runs later; the finally block releases it even if the handler
                // throws.
                val newDevice = LibUsb.refDevice(it)
                ioScope.launch {
                    try {
                        // Any other event value calls no handler but still releases the reference.
                        when (event) {
                            LibUsb.HOTPLUG_EVENT_DEVICE_ARRIVED -> {
                                onAttach(newDevice)
                            }

                            LibUsb.HOTPLUG_EVENT_DEVICE_LEFT -> {
                                onDetach(newDevice)
                            }
                        }
                    } finally {
                        LibUsb.unrefDevice(newDevice)
                    }
                }
                // Returning 0 keeps the callback registered; libusb deregisters a callback that
                // returns non-zero.
                0
            }
        }
    }

    /**
     * Método para iniciar el detector.
     */
    override fun startDetector() {
        start()
    }

    /**
     * Método para detener el detector.
     * Cambia el estado de 'abort' a true lo que provoca que se denegue
     * el callback y se salga del loop de eventos utilizando el timeout por cortesía.
     */
    override fun stopDetector() {
        // Set before deregistering so the loop exits once its current event wait returns.
        abort = true
        callbackHandle?.let {
            LibUsb.hotplugDeregisterCallback(context, it)
        }
        callbackHandle = null
    }

    /**
     * Overrides Thread.start so that registration happens before the event loop exists; if
     * registration fails, the exception is thrown and no thread is started.
     */
    override fun start() {
        val handle = HotplugCallbackHandle()
        callbackHandle = handle
        val result = LibUsb.hotplugRegisterCallback(
            context,
            LibUsb.HOTPLUG_EVENT_DEVICE_ARRIVED or LibUsb.HOTPLUG_EVENT_DEVICE_LEFT,
            LibUsb.HOTPLUG_ENUMERATE,
            LibUsb.HOTPLUG_MATCH_ANY,
            LibUsb.HOTPLUG_MATCH_ANY,
            LibUsb.HOTPLUG_MATCH_ANY,
            HotPlugCallback(onAttach = onAttach, onDetach = onDetach),
            Any(),
            handle
        )

        if (result != LibUsb.SUCCESS) {
            throw LibUsbException("Unable to register hotplug callback", result)
        }

        super.start()
    }

    override fun run() {
        while (!abort) {
            // Blocks until an event is handled or the timeout elapses, so abort is rechecked at
            // least once per timeout; any failure ends the thread with an exception.
            val result = LibUsb.handleEventsTimeoutCompleted(context, timeout, null)
            if (result != LibUsb.SUCCESS) {
                throw LibUsbException("Unable to handle events", result)
            }
        }
    }
}
