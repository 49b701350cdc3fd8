package com.mirenex.wlock.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Общий мьютекс, через который сетевые обращения выполняются последовательно.
 */
object WlockNetworkSync {
    val mutex = Mutex()

    /**
     * The mutex is not reentrant, so calling withLock inside block suspends forever.
     */
    suspend fun <T> withLock(block: suspend () -> T): T = mutex.withLock { block() }
}
