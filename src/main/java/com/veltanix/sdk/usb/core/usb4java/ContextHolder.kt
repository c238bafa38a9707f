/*
 * Holds one libusb Context for the whole process, created and initialized by LibUsb.init on the
 * first read of context, with every later read returning that same instance.
 */
package com.veltanix.sdk.usb.core.usb4java

import com.veltanix.logger.Logger
import org.usb4java.Context
import org.usb4java.LibUsb

/**
 * Application-wide libusb [Context] wrapper.
 *
 * [context] lazily initializes exactly once on first access, and every
 * consumer reads from the same holder, so the process has a single libusb
 * session for its lifetime.
 */
internal object ContextHolder {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads run init only once; if init
     * throws, no value is stored and the next read tries again.
     */
    private val internalContext = lazy {
        Context().also {
            val result = LibUsb.init(it)
            if (result != LibUsb.SUCCESS) {
                throw IllegalStateException("Failed to init libusb context: $result")
            }

            Logger.info("Libusb initialized version : ${LibUsb.getVersion()}")

            LibUsb.setDebug(it, LibUsb.LOG_LEVEL_WARNING)
        }
    }

    /**
     * Returns the process-wide libusb context, initializing it on first access.
     */
    val context: Context get() = internalContext.value
}
