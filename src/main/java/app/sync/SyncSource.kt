/*
 * Pairs a per-source sequence counter with a subscriber list, and publish calls each subscriber in
 * turn on the caller's thread; SyncScope only records the keys written to it.
 */
package app.sync

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** A source of sync events with one increasing counter. */
class SyncSource {
    /**
     * Each source has its own counter, so the sequences of different sources don't affect each
     * other.
     */
    private val counter = Counter()
    val events = Events()

    fun counter(): Counter = counter

    class Counter {
        private val value = AtomicLong()

        /** The next number of this source's sequence, starting at 1. */
        fun next(): Long = value.incrementAndGet()
    }

    class Events {
        /**
         * Copy-on-write lets subscribe run during a publish; a subscriber added meanwhile misses
         * the event being published.
         */
        private val subscribers = CopyOnWriteArrayList<(SyncEvent) -> Unit>()

        fun subscribe(subscriber: (SyncEvent) -> Unit) {
            subscribers.add(subscriber)
        }

        fun publish(event: SyncEvent) {
            subscribers.forEach { it(event) }
        }
    }
}

/** Keeps the keys written in it, in order. */
class SyncScope {
    /**
     * Duplicates and nulls are kept, and the list is not synchronized.
     */
    val keys = mutableListOf<Any?>()

    fun write(key: Any?) {
        keys.add(key)
    }
}

data class SyncEvent(val key: Any?, val hash: Int, val value: Int)
