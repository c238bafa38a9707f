package com.veltanix.sdk.usb.core.usb4java

import com.veltanix.sdk.usb.core.DeviceUnavailableReason

/** Automatic recovery classification for a single pending handle. */
internal sealed interface RetryPlan {
    /** No recovery action; the pending attach expired without diagnostics. */
    data object GiveUp : RetryPlan
    /** Re-probe after an exponential backoff delay while the attempt count stays under the cap. */
    data class Backoff(val delayMs: Long) : RetryPlan
    /**
     * Hard backoff has been exhausted: wait [delayMs], then re-probe in place.
     * [reportReason] is the unavailability reason still to be reported, or null
     * when there is nothing new to report.
     */
    data class SlowRetry(val delayMs: Long, val reportReason: DeviceUnavailableReason?) : RetryPlan
}
