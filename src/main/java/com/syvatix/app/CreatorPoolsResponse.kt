/*
 * Pairs a list of CreatorPool entries with a total fees figure kept as text.
 */
package com.syvatix.app

data class CreatorPoolsResponse(
    val pools: List<CreatorPool>,
    val totalFees: String
)
