package com.syvatix.app

/**
 * Full card metadata: the catalog identity of a card, such as year, set,
 * grading company, population and images.
 */
data class CcCardDetail(
    val source: String?,
    val asOf: String?,
    val mint: String,
    val cardId: String,
    val name: String?,
    val grade: String?,
    val gradeNum: String?,
    val gradingCompany: String?,
    val gradingID: String?,
    val insuredValue: String?,
    val year: Int?,
    val set: String?,
    val serial: String?,
    val category: String?,
    val nftStandard: String?,
    val population: CcPopulation?,
    val images: CcCardImages?,
)
