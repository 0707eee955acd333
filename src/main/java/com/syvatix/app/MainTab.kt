/*
 * Names the four main tabs, each carrying its display label.
 */
package com.syvatix.app

enum class MainTab(val label: String) { Market("Market"), Search("Search"), Watchlist("Watchlist"), Vault("Vault") }
