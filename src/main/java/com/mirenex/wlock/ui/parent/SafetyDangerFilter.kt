/*
 * Offers three danger filter choices, each with a lookup key and a Russian title.
 */
package com.mirenex.wlock.ui.parent

internal enum class SafetyDangerFilter(val key: String, val title: String) {
    ALL("all", "Все"),
    YES("yes", "Опасно"),
    NO("no", "Ок"),
}
