package com.veltanix.sdk.usb.core

import com.veltanix.sdk.usb.core.usbstandard.StandardRequestType
import com.veltanix.sdk.usb.core.usbstandard.UsbEndpointDescriptor
import com.veltanix.sdk.usb.core.usbstandard.UsbInterfaceDescriptor
import java.nio.ByteBuffer

/**
 * An open handle on a [UsbDevice]. Transfers take direct buffers; their timeouts are in
 * milliseconds, 0 meaning none.
 */
interface UsbOpenedDevice : AutoCloseable {
    /** Why the open failed, or null when the handle opened. */
    fun openFailure(): TransferResult.Failure?

    fun isClosed(): Boolean

    fun vendorName(): String

    fun productName(): String

    fun serialNumber(): String

    fun claimInterface(interfaceDescriptor: UsbInterfaceDescriptor)

    fun claimInterfaceChecked(interfaceDescriptor: UsbInterfaceDescriptor): TransferResult

    fun releaseInterface(interfaceDescriptor: UsbInterfaceDescriptor)

    fun clearHalt(usbEndpointDescriptor: UsbEndpointDescriptor): TransferResult

    fun controlTransfer(
        requestType: StandardRequestType,
        bRequest: Byte,
        wValue: Short,
        wIndex: Short,
        data: ByteBuffer?,
        timeout: Long,
    ): TransferResult

    fun bulkTransfer(usbEndpointDescriptor: UsbEndpointDescriptor, data: ByteBuffer?, timeout: Long): TransferResult

    fun interruptTransfer(usbEndpointDescriptor: UsbEndpointDescriptor, data: ByteBuffer?, timeout: Long): TransferResult
}
