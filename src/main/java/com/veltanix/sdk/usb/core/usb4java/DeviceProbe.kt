/*
 * Provides the stateless helpers behind device probing and the retry loop. They map transfer
 * failures to unavailability reasons, build a vendor:product label, decode raw USB string
 * descriptors, plan the next retry step and pick which serial-number source to use. Apart from
 * idLabel, which reads the device descriptor, each result depends only on its arguments and on the
 * lambdas the caller passes, so the helpers can be called in any order.
 */
package com.veltanix.sdk.usb.core.usb4java

import com.veltanix.sdk.usb.core.DeviceUnavailableReason
import com.veltanix.sdk.usb.core.TransferResult
import com.veltanix.sdk.usb.core.UsbDevice
import kotlin.math.pow

/**
 * Maps a [TransferResult.Failure] to a coarse attach-readiness category, or null when it has none.
 */
internal fun TransferResult.Failure.toUnavailableReasonOrNull(): DeviceUnavailableReason? {
    // Only busy and access failures map to a reason; any other failure gives null, which makes
    // unavailableReasonOrNull fall through to the openable check.
    return when (this) {
        TransferResult.Failure.ErrorBusy -> DeviceUnavailableReason.BUSY
        TransferResult.Failure.ErrorAccess -> DeviceUnavailableReason.ACCESS_DENIED
        else -> null
    }
}

/**
 * Picks the unavailability reason to report for a failure: busy/access reasons only for
 * [watchlisted] devices, otherwise [DeviceUnavailableReason.DRIVER_UNAVAILABLE] for
 * [openable] devices, else null.
 */
internal fun TransferResult.Failure.unavailableReasonOrNull(
    watchlisted: Boolean,
    openable: Boolean,
): DeviceUnavailableReason? =
    toUnavailableReasonOrNull()?.takeIf { watchlisted }
        ?: DeviceUnavailableReason.DRIVER_UNAVAILABLE.takeIf { openable }

/**
 * bDescriptorType value of a string descriptor, checked against byte 1.
 */
private const val STRING_DESCRIPTOR_TYPE: Byte = 3

/**
 * bLength byte plus bDescriptorType byte; the UTF-16LE text begins at this offset.
 */
private const val STRING_DESCRIPTOR_HEADER_LENGTH: Int = 2

/**
 * bLength is a single unsigned byte, so no descriptor can be longer than 255 bytes.
 */
internal const val MAX_STRING_DESCRIPTOR_LENGTH: Int = 255

internal const val FALLBACK_STRING_LANGUAGE_ID: Short = 1033

/**
 * Each ID is printed as four lowercase hex digits, so vendor 0x1234 and product 0x00AB give
 * "1234:00ab"; any throwable from descriptor() gives "unknown-device".
 */
internal fun UsbDevice.idLabel(): String = runCatching {
    val descriptor = descriptor()
    "${descriptor.idVendor().toUShort().toHexString()}:${descriptor.idProduct().toUShort().toHexString()}"
}.getOrDefault("unknown-device")

internal fun decodeStringDescriptor(bytes: ByteArray): String? {
    // Rejects buffers too short to hold the header, or whose type byte does not mark a string
    // descriptor.
    if (bytes.size < STRING_DESCRIPTOR_HEADER_LENGTH || bytes[1] != STRING_DESCRIPTOR_TYPE) {
        return null
    }
    // Honor bLength (byte 0) instead of bytes.size — the buffer may extend
    // beyond the descriptor's true length.
    val declaredLength = bytes[0].toInt() and 0xFF
    // A bLength under 2 cannot cover the header, and one larger than the buffer would read past
    // the bytes actually received.
    if (declaredLength < STRING_DESCRIPTOR_HEADER_LENGTH || declaredLength > bytes.size) {
        return null
    }
    // Rounds down to whole UTF-16 code units: a bLength of 7 gives (7 - 2) / 2 * 2 = 4 bytes,
    // which is two characters, and the odd trailing byte is dropped.
    val contentLength = ((declaredLength - STRING_DESCRIPTOR_HEADER_LENGTH) / 2) * 2
    return String(
        bytes = bytes,
        offset = STRING_DESCRIPTOR_HEADER_LENGTH,
        length = contentLength,
        charset = Charsets.UTF_16LE,
    )
}

/**
 * Decides what the retry loop does next from its cumulative attempt count.
 *
 * While [attemptCount] is under [maxRetryAttempts] the delay grows exponentially
 * from [initialRetryDelayMs]. Once exhausted, a device with a known or already
 * notified unavailability reason gets a [RetryPlan.SlowRetry] that reports
 * [unavailableReason] only when it differs from [notifiedReason]; any other
 * device gives up.
 */
internal fun planRetry(
    attemptCount: Int,
    maxRetryAttempts: Int,
    initialRetryDelayMs: Long,
    slowRetryDelayMs: Long,
    unavailableReason: DeviceUnavailableReason?,
    notifiedReason: DeviceUnavailableReason?,
): RetryPlan = when {
    attemptCount < maxRetryAttempts -> {
        // With a 100 ms initial delay, attempt counts 0, 1 and 2 give delays of 100, 200 and 400
        // ms.
        RetryPlan.Backoff((initialRetryDelayMs * 2.0.pow(attemptCount.toDouble())).toLong())
    }
    // Reached once attemptCount reaches maxRetryAttempts; for example, BUSY already notified as
    // BUSY gives SlowRetry(slowRetryDelayMs, null), while a null current reason with a notified
    // one also slow-retries and reports nothing.
    unavailableReason != null || notifiedReason != null -> {
        // Suppress the re-report while waiting on an already-signalled reason.
        RetryPlan.SlowRetry(slowRetryDelayMs, unavailableReason?.takeIf { it != notifiedReason })
    }
    else -> RetryPlan.GiveUp
}

/**
 * Resolves the serial number reported for a device.
 *
 * A device without a serial string gets [syntheticSerial]. Otherwise the
 * value from [readSerial] is used; an empty value falls back to
 * [syntheticSerial] and a missing one to [osSerial].
 *
 * Each input is a lazy factory — only the source matching each branch runs.
 */
internal fun resolveSerialNumber(
    hasSerialString: Boolean,
    readSerial: () -> String?,
    syntheticSerial: () -> String,
    osSerial: () -> String?,
): String? =
    if (hasSerialString) {
        // ifEmpty only triggers on "", so a whitespace-only serial is returned as is; a null read
        // falls to osSerial, which may itself return null.
        readSerial()?.ifEmpty { syntheticSerial() } ?: osSerial()
    } else {
        syntheticSerial()
    }
