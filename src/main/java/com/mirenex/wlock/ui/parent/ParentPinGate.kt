/*
 * Runs an action at once when the store reports the PIN disabled; otherwise it passes the action
 * to the request callback.
 */
package com.mirenex.wlock.ui.parent

import com.mirenex.wlock.security.ParentAppLockStore

/**
 * 家长端 PIN 鉴权门禁。
 *
 * 当总开关未启用时，不会触发鉴权回调，直接执行动作。
 */
internal class ParentPinGate(
    private val store: ParentAppLockStore,
    private val request: (context: String, action: () -> Unit) -> Unit,
) {
    fun runIfAuthed(actionName: String, action: () -> Unit) {
        if (!store.isPinEnabled()) {
            action()
            return
        }
        // The request callback decides whether the action runs; runIfAuthed("lock", a) passes the
        // label "PIN: lock".
        request("PIN: $actionName", action)
    }
}
