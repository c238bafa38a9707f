/*
 * The SDK's logging front, written to java.util.logging so that an application configures its
 * output the usual JDK way.
 */
package com.veltanix.logger

import java.util.logging.Level

/**
 * Logs SDK messages under the "com.veltanix" JDK logger.
 */
object Logger {
    private val logger = java.util.logging.Logger.getLogger("com.veltanix")

    fun debug(message: String) = logger.log(Level.FINE, message)

    fun info(message: String) = logger.log(Level.INFO, message)

    fun warn(message: String) = logger.log(Level.WARNING, message)

    fun error(message: String, throwable: Throwable) = logger.log(Level.SEVERE, message, throwable)
}

/**
 * Logs a single value at debug level, for quick traces such as a device's port, bus and address.
 */
fun log(value: Any?) = Logger.debug(value.toString())
