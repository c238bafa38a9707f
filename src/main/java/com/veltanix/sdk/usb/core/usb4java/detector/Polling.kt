/*
 * Detects attach and detach by listing devices at a fixed interval and diffing each list with the
 * previous one. startDetector launches an IO coroutine that alternates a delay with
 * pollingHandler(), and stopDetector cancels it. prevDeviceList starts empty, so the first poll
 * reports every connected device as attached. A device handed to onAttach or onDetach is valid
 * during the call only: a callback that keeps it takes its own reference.
 */
package com.veltanix.sdk.usb.core.usb4java.detector

import com.veltanix.sdk.usb.core.DetectorInterface
import com.veltanix.sdk.usb.core.usb4java.utils.LibUsbWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.usb4java.Context
import org.usb4java.Device
import org.usb4java.DeviceList
import org.usb4java.LibUsb

/**
 * Componente para poder obtener la diferencia entre el polling actual y el anterior y actuar a partir de ellos.
 *
 * @property onAttach -> Función que se ejecuta al detectarse una diferencia entre un polling y otro.
 * @property onDetach -> Función que se ejecuta al detectarse una diferencia entre un polling y otro.
 * @property pollingTimeMs -> Periodo entre un polling y otro.
 * @property context -> Context de LibUsb a través del cual se pide la lista de dispositivos.
 *
 * @see pollingHandler
 * @see startDetector
 * @see stopDetector
 */
class Polling(
    private val onAttach: (Device) -> Unit,
    private val onDetach: (Device) -> Unit,
    private val pollingTimeMs: Long,
    private var context: Context,
) : DetectorInterface {

    private var prevDeviceList: DeviceList = DeviceList()
    private val coroutineScope = CoroutineScope(context = Dispatchers.IO)
    private var detectorJob: Job? = null

    /**
     * Método que comienza la corutina de polling de dispositivos.
     * @see coroutineScope
     * @see detectorJob
     */
    override fun startDetector() {
        // The delay comes before the first poll, so nothing is reported during the first
        // pollingTimeMs.
        detectorJob = coroutineScope.launch {
            while (isActive) {
                delay(pollingTimeMs)
                pollingHandler()
            }
        }
    }

    /**
     * Método que detiene la corutina de polling de dispositivos.
     * @see detectorJob
     */
    override fun stopDetector() {
        // Cancellation is seen at the next delay, so a poll already running completes.
        // prevDeviceList is kept, so a restart diffs against the last list seen.
        detectorJob?.cancel()
    }

    /**
     * Método que corre en cada cierto tiempo y que compara una lista de dispositivos con la de iteración anterior.
     * @see prevDeviceList
     */
    private fun pollingHandler() {
        val deviceList = LibUsbWrapper.getDeviceList(context)
        // The sets are computed with Device equality. For example, with a previous list of {A, B}
        // and a current list of {B, C}, C is attached and A is detached.
        deviceList.subtract(prevDeviceList).forEach {
            onAttach(it)
        }
        prevDeviceList.subtract(deviceList).forEach {
            onDetach(it)
        }
        // Replaced only after both callbacks have run, so the next poll compares against this
        // list. The replaced list is freed with its device references; the starting one was never
        // filled, so it has nothing to free.
        val replacedDeviceList = prevDeviceList
        prevDeviceList = deviceList
        if (replacedDeviceList.pointer != 0L) LibUsb.freeDeviceList(replacedDeviceList, true)
    }
}
