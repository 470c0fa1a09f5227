package view.tags

import android.os.Build
import android.view.View
import collections.MapBuilder
import java.io.Serializable
import java.util.ConcurrentModificationException

/**
 * Shared base for map-entry iteration and typed view-tag access.
 * For iteration, [index] is the cursor, [expectedModCount] the expected modification count
 * and [lastIndex] the last returned entry; for tag access, [index] is the tag key,
 * [expectedModCount] the accessibility change type and [lastIndex] the minimum SDK level
 * at which the value is read and written directly.
 */
abstract class TagIterator {
    var index: Int
    val source: Serializable
    var expectedModCount: Int
    var lastIndex: Int

    constructor(map: MapBuilder) {
        this.index = 0
        this.source = map
        this.lastIndex = -1
        this.expectedModCount = map.modCount
        // Start the cursor on the first live entry so hasNext() and the first next() never land on
        // a removed slot.
        skipInvalidEntries()
    }

    constructor(index: Int, source: Class<*>, expectedModCount: Int, lastIndex: Int) {
        this.index = index
        this.source = source
        this.expectedModCount = expectedModCount
        this.lastIndex = lastIndex
    }

    fun checkModCount() {
        if ((source as MapBuilder).modCount != expectedModCount) {
            throw ConcurrentModificationException()
        }
    }

    abstract fun readValue(view: View): Any?

    abstract fun writeValue(view: View, value: Any?)

    fun skipInvalidEntries() {
        // A negative presenceArray value marks an empty or removed slot, and such slots are
        // skipped.
        while (index < (source as MapBuilder).length && (source as MapBuilder).presenceArray[index] < 0) {
            index++
        }
    }

    fun setViewValue(view: View, value: Any?) {
        // At or above the level in lastIndex, the value is written directly and the tag and
        // delegate path is skipped.
        if (Build.VERSION.SDK_INT >= lastIndex) {
            writeValue(view, value)
            return
        }
        val oldValue =
            if (Build.VERSION.SDK_INT >= lastIndex) readValue(view)
            else view.getTag(index).let { if ((source as Class<*>).isInstance(it)) it else null }
        if (isValueChanged(oldValue, value)) {
            // Reuse the wrapper behind an existing delegate, or wrap the platform delegate.
            val delegate = ViewAccessibility.getAccessibilityDelegate(view)
            val wrapper: AccessibilityDelegateWrapper? =
                if (delegate == null) null
                else if (delegate is PlatformDelegateAdapter) delegate.wrapper
                else AccessibilityDelegateWrapper(delegate)
            // Make sure a delegate is installed before the tag changes and the content-change
            // event is sent.
            ViewAccessibility.setAccessibilityDelegate(view, wrapper ?: AccessibilityDelegateWrapper())
            view.setTag(index, value)
            // expectedModCount carries the change type here, not a modification count.
            ViewAccessibility.notifyContentChanged(view, expectedModCount)
        }
    }

    abstract fun isValueChanged(oldValue: Any?, newValue: Any?): Boolean

    fun hasNext(): Boolean {
        return index < (source as MapBuilder).length
    }

    fun remove() {
        checkModCount()
        // lastIndex is -1 until next() returns an entry and again after each removal, so a second
        // remove() throws.
        if (lastIndex == -1) {
            throw IllegalStateException("Call next() before removing element from the iterator.")
        }
        val mb = source as MapBuilder
        mb.checkIsMutable()
        mb.removeEntryAt(lastIndex)
        lastIndex = -1
        // Resync with the map so this iterator's own removal does not trip checkModCount().
        expectedModCount = mb.modCount
    }
}
