/*
 * Keeps entries in parallel key, value and presence arrays that grow by doubling. Lookups scan
 * linearly, removal only marks a slot, and build freezes all later changes.
 */
package collections

import java.io.Serializable

/**
 * A map kept in slots, in insertion order. presenceArray is negative for a removed slot, and
 * modCount is bumped by every change.
 */
class MapBuilder : Serializable {
    var keysArray = arrayOfNulls<Any?>(8)
        private set
    var valuesArray = arrayOfNulls<Any?>(8)
        private set
    var presenceArray = IntArray(8)
        private set
    var length = 0
        private set
    var modCount = 0
        private set
    private var isReadOnly = false

    fun put(key: Any?, value: Any?) {
        checkIsMutable()
        var index = indexOf(key)
        if (index < 0) {
            // The arrays are full when length equals their size, so 8 slots grow to 16, then 32;
            // removed slots are never reused.
            if (length == keysArray.size) {
                keysArray = keysArray.copyOf(length * 2)
                valuesArray = valuesArray.copyOf(length * 2)
                presenceArray = presenceArray.copyOf(length * 2)
            }
            // New entries go after the last slot, and length counts removed slots too.
            index = length++
            keysArray[index] = key
            // A live slot's presence value is its own index.
            presenceArray[index] = index
        }
        valuesArray[index] = value
        modCount++
    }

    fun removeEntryAt(index: Int) {
        checkIsMutable()
        keysArray[index] = null
        valuesArray[index] = null
        // Key and value are cleared but length stays, so putting the same key again appends a new
        // slot.
        presenceArray[index] = -1
        modCount++
    }

    /** Makes this map read-only. */
    fun build(): MapBuilder = apply { isReadOnly = true }

    fun checkIsMutable() {
        if (isReadOnly) throw UnsupportedOperationException()
    }

    /**
     * Scans from 0 until length and skips removed slots; returns -1 when the key is absent.
     */
    private fun indexOf(key: Any?): Int = (0 until length).firstOrNull { presenceArray[it] >= 0 && keysArray[it] == key } ?: -1
}
