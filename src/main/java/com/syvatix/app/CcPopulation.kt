/*
 * Holds optional grading counts and renders them as one label; for example, grader abc with counts
 * 10 and 200 gives ABC grade 10 of 200 total.
 */
package com.syvatix.app

import java.util.Locale

data class CcPopulation(
    val grader: String?,
    val gradePopulation: Long?,
    val totalPopulation: Long?,
) {
    fun display(): String? {
        val parts = mutableListOf<String>()
        grader?.takeIf { it.isNotBlank() }?.let { parts += it.uppercase(Locale.ROOT) }
        gradePopulation?.let { parts += "grade $it" }
        totalPopulation?.let { parts += "of $it total" }
        // Returns null, not an empty string, when every field is null or the grader is blank.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" ")
    }
}
