/*
 * Claim-fee result holding a success flag plus optional transaction or error text.
 */
package com.syvatix.app

data class ClaimFeeResponse(
    val success: Boolean,
    val transaction: String?,
    val error: String?
)
