package com.veltanix.sdk.usb.core.usb4java

import com.veltanix.sdk.usb.core.UsbDeviceEngine
import com.veltanix.sdk.usb.core.usbstandard.UsbDeviceDescriptor

/**
 * Creates a [UsbDeviceEngine] backed by the usb4java / libusb implementation.
 *
 * [unavailabilityWatchlist] and [openableWatchlist] select the devices the
 * engine treats as watchlisted for unavailability reporting and as openable;
 * both default to matching no device. [fallbackSerialNumberResolver] opts
 * into a serial-number fallback for devices that don't expose the
 * descriptor directly; defaults to the host OS resolver and can be set to
 * null to disable it.
 */
fun UsbDeviceEngine(
    unavailabilityWatchlist: (UsbDeviceDescriptor) -> Boolean = { false },
    openableWatchlist: (UsbDeviceDescriptor) -> Boolean = { false },
    fallbackSerialNumberResolver: UsbSerialNumberResolver? = defaultUsbSerialNumberResolver(),
): Usb4JavaDeviceEngine = Usb4JavaDeviceEngine(
    context = ContextHolder.context,
    unavailabilityWatchlist = unavailabilityWatchlist,
    openableWatchlist = openableWatchlist,
    fallbackSerialNumberResolver = fallbackSerialNumberResolver,
)
