/*
 * Wraps a single required transaction string, unlike the nullable fields of the sibling records.
 */
package com.syvatix.app

data class CreationResponse(
    val transaction: String
)
