package com.syvatix.app

/** Front and back images of a card; any of them may be missing. */
data class CcCardImages(
    val front: String?,
    val frontM: String?,
    val frontS: String?,
    val back: String?,
)
