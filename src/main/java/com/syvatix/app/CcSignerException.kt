/*
 * Signing error that records whether the wallet failure looked like a user cancellation.
 */
package com.syvatix.app

class CcSignerException(
    message: String,
    val userCancel: Boolean,
) : Exception(message)
