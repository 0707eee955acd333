/*
 * Names the two kinds of execution that every non-idle ExecutionState records.
 */
package com.syvatix.app

enum class ExecutionMode {
    BUY,
    OFFER
}
