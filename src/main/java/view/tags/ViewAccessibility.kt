/*
 * Reads a view's current accessibility delegate, installs a wrapper's adapter in its place, and
 * sends content-changed events. Wrapping the delegate that was read keeps the view's earlier
 * behaviour under the adapter.
 */
package view.tags

import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

/** Accessibility delegate access and content-change events for views. */
object ViewAccessibility {
    fun getAccessibilityDelegate(view: View): View.AccessibilityDelegate? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Null when the view has no delegate.
            view.accessibilityDelegate
        } else {
            // Before API 29 the delegate has no getter.
            try {
                // Reflection reads the private field, and any failure, such as a missing field,
                // gives null.
                View::class.java.getDeclaredField("mAccessibilityDelegate")
                    .apply { isAccessible = true }.get(view) as? View.AccessibilityDelegate
            } catch (e: Exception) {
                null
            }
        }

    fun setAccessibilityDelegate(view: View, wrapper: AccessibilityDelegateWrapper) {
        // Replaces any existing delegate; the wrapper's original keeps the old calls working.
        view.accessibilityDelegate = wrapper.adapter
    }

    /** Sends a window-content-changed event of [changeType] when accessibility is on. */
    @Suppress("DEPRECATION")
    fun notifyContentChanged(view: View, changeType: Int) {
        val manager = view.context.getSystemService(AccessibilityManager::class.java)
        // The event is skipped when the manager is null and when accessibility is off.
        if (manager?.isEnabled != true) return
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        event.contentChangeTypes = changeType
        // Sent unchecked because the enabled state was already tested above.
        view.sendAccessibilityEventUnchecked(event)
    }
}

/** Accessibility behaviour for a view, forwarding to a platform delegate when it has one. */
class AccessibilityDelegateWrapper(val original: View.AccessibilityDelegate? = null) {
    /**
     * Built once per wrapper, so repeated installs share one adapter.
     */
    val adapter = PlatformDelegateAdapter(this)
}
