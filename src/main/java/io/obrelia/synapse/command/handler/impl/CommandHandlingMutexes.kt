package io.obrelia.synapse.command.handler.impl

import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/**
 * Serializes command handling per routing key, so calls sharing a key run one at a time while
 * different keys run concurrently.
 */
object CommandHandlingMutexes {

    private val locks: MutableMap<String, Mutex> = ConcurrentHashMap()
    private val lruList = Collections.synchronizedList(LinkedList<String>())

    private fun unlock(routingKey: String) {
        // Evict least recently released keys once more than 1000 mutexes are kept. A mutex that is
        // held again, by a waiter that took it over, stays.
        while (lruList.isNotEmpty() && locks.size > 1000) {
            val key = lruList.removeFirst()
            locks.computeIfPresent(key) { _, mutex -> mutex.takeIf { it.isLocked } }
        }
        lruList.add(routingKey)
        locks[routingKey]?.unlock()
    }

    private suspend fun lock(routingKey: String) {
        // A key that is locked again leaves the eviction list, so it is not evicted while held.
        lruList.remove(routingKey)
        locks.computeIfAbsent(routingKey) { Mutex() }.lock()
    }

    suspend fun <T> withLock(
        lockKey: String,
        block: suspend () -> T
    ): T {
        lock(lockKey)
        try {
            return block()
        } finally {
            // Runs even when the block throws, so the key's mutex is always released.
            unlock(lockKey)
        }
    }
}
