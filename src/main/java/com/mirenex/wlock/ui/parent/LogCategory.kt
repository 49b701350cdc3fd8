/*
 * Seven filter categories, each pairing an optional key with a display title; ALL has a null key.
 */
package com.mirenex.wlock.ui.parent

private enum class LogCategory(val key: String?, val title: String) {
    ALL(null, "Все"),
    LOCK("lock", "Блокировки"),
    SETTINGS("settings", "Настройки"),
    APPS("apps", "Приложения"),
    PIN("pin", "PIN"),
    SLEEP("sleep", "Сон"),
    ERROR("error", "Ошибки"),
}
