/*
 * Pairs the token matches and tweet matches from one search.
 */
package com.syvatix.app

data class SearchResults(
    val tokens: List<TokenBasic>,
    val tweets: List<TweetResult>,
)
