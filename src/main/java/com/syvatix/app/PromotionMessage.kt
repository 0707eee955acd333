/*
 * Bundles a promotion's title, content, cta, link and banner image string.
 */
package com.syvatix.app

data class PromotionMessage(
    val title: String,
    val content: String,
    val cta: String,
    val link: String,
    val bannerImage: String,
)
