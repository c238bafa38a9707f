package com.veltanix.sdk.usb.core.usbstandard

/**
 * Transfer type of a data endpoint; control endpoints have none and are
 * [TRANSFER_TYPE_INVALID].
 */
enum class UsbEndpointTransferType {
    TRANSFER_TYPE_ISOCHRONOUS,
    TRANSFER_TYPE_BULK,
    TRANSFER_TYPE_INTERRUPT,
    TRANSFER_TYPE_INVALID,
}
