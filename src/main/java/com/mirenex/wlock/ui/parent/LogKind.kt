/*
 * Ten kinds of log entry, visible only inside this file.
 */
package com.mirenex.wlock.ui.parent

private enum class LogKind {
    LOCK,
    UNLOCK,
    SETTINGS,
    APPS,
    PIN,
    SLEEP,
    BONUS,
    PAYMENT,
    ERROR,
    OTHER,
}
