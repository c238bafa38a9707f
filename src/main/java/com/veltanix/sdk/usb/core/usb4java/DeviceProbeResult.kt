package com.veltanix.sdk.usb.core.usb4java

import com.veltanix.sdk.usb.core.DeviceUnavailableReason

/**
 * Outcome of a per-device readiness probe. Distinguishing the
 * "not yet, try again soon" [NotReady] state from the terminal
 * [Unavailable] state lets the retry loop keep waiting on transient
 * conditions while surfacing real failures to the application.
 */
internal sealed interface DeviceProbeResult {
    /** The device is ready for use. */
    data object Ready : DeviceProbeResult
    /** Not yet usable but retryable — leave the device pending. */
    data object NotReady : DeviceProbeResult
    /** Terminal failure with a structured reason for app UX. */
    data class Unavailable(
        val reason: DeviceUnavailableReason,
        val detail: String,
    ) : DeviceProbeResult
}
