package com.syvatix.app

// Default content type for vault items: none
private object VaultItemsNullType {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    operator fun invoke(item: CcMarketItem): Nothing? = null
}
