/*
 * Models an execution as Idle, Signing, Broadcasting, Success or Failed, and every state but Idle
 * carries its ExecutionMode.
 */
package com.syvatix.app

sealed interface ExecutionState {
    data object Idle : ExecutionState
    data class Signing(val mode: ExecutionMode) : ExecutionState
    data class Broadcasting(val mode: ExecutionMode) : ExecutionState
    data class Success(val signature: String, val mode: ExecutionMode) : ExecutionState
    /**
     * A failure keeps its message, a retryable flag, and a nullable price, so it may carry no
     * price.
     */
    data class Failed(
        val message: String,
        val retryable: Boolean,
        val mode: ExecutionMode,
        val priceAtFailure: Double?
    ) : ExecutionState
}
