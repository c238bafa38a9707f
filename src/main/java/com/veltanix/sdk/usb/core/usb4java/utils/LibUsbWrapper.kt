/*
 * Static helpers over usb4java's LibUsb that report hotplug support and fetch the device list,
 * turning negative libusb return codes into LibUsbException.
 */
package com.veltanix.sdk.usb.core.usb4java.utils

import org.usb4java.Context
import org.usb4java.DeviceList
import org.usb4java.LibUsb
import org.usb4java.LibUsbException

class LibUsbWrapper {

    companion object {
        fun supportHotPlug(): Boolean {
            return LibUsb.hasCapability(LibUsb.CAP_HAS_HOTPLUG)
        }

        private fun call(call: () -> Int, errMessage: String = "Error on call") {
            val err = call()
            // Only negative codes are errors, so a non-negative result such as a device count of 3
            // passes silently.
            if (err < 0) throw LibUsbException(errMessage, err)
        }

        fun getDeviceList(context: Context): DeviceList {
            val list = DeviceList()
            call(
                call = {
                    LibUsb.getDeviceList(context, list)
                },
                errMessage = "Unable to get device list"
            )
            // The caller owns the filled list and must release it with LibUsb.freeDeviceList.
            return list
        }
    }
}
