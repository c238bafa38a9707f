package com.veltanix.sdk.usb.core

/**
 * Outcome of a USB operation: a [Success] carrying its non-negative count (the bytes moved by a
 * transfer, 0 for a claim or a release) or one [Failure] per libusb error.
 */
sealed class TransferResult {
    data class Success(val value: Int) : TransferResult()

    sealed class Failure(private val message: String) : TransferResult() {
        fun message(): String = message

        override fun toString(): String = "Failure(${message()})"

        data object ErrorIo : Failure("Input/output error")
        data object ErrorInvalidParam : Failure("Invalid parameter")
        data object ErrorAccess : Failure("Access denied (insufficient permissions)")
        data object ErrorNoDevice : Failure("No such device (it may have been disconnected)")
        data object ErrorNotFound : Failure("Entity not found")
        data object ErrorBusy : Failure("Resource busy")
        data object ErrorTimeout : Failure("Operation timed out")
        data object ErrorOverflow : Failure("Overflow")
        data object ErrorPipe : Failure("Pipe error")
        data object ErrorInterrupted : Failure("System call interrupted")
        data object ErrorNoMem : Failure("Insufficient memory")
        data object ErrorNotSupported : Failure("Operation not supported or unimplemented on this platform")
        data object ErrorOther : Failure("Other error")
    }
}
