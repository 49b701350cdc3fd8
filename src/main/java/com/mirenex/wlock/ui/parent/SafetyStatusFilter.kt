/*
 * Pairs each status filter with a stable key and a display title.
 */
package com.mirenex.wlock.ui.parent

private enum class SafetyStatusFilter(
    val key: String,
    val title: String,
) {
    ALL("all", "Все"),
    CHECKED("checked", "Проверено"),
    UNCHECKED("unchecked", "Не проверено");

}
