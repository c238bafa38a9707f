package com.veltanix.sdk.usb.core.usbstandard

/**
 * The bmRequestType of a control transfer, as the USB specification lays it out: the direction
 * in bit 7, the type in bits 6..5 and the recipient in bits 4..0. A vendor request sent to the
 * device is `StandardRequestType(Direction.OUT, Type.VENDOR, Recipient.DEVICE)`, byte 0x40.
 */
data class StandardRequestType(
    val direction: Direction,
    val type: Type,
    val recipient: Recipient,
) {
    enum class Direction(val bits: Int) {
        /** Host to device. */
        OUT(0x00),
        /** Device to host. */
        IN(0x80),
    }

    enum class Type(val bits: Int) {
        STANDARD(0x00),
        CLASS(0x20),
        VENDOR(0x40),
    }

    enum class Recipient(val bits: Int) {
        DEVICE(0x00),
        INTERFACE(0x01),
        ENDPOINT(0x02),
        OTHER(0x03),
    }

    fun bmRequestByte(): Byte = (direction.bits or type.bits or recipient.bits).toByte()
}
