/*
 * Forwards each accessibility callback to the wrapper's original delegate, or to a plain platform
 * delegate when there is none, so installing it changes no behaviour by itself.
 */
package view.tags

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/** The platform delegate installed on a view for its [wrapper]. */
class PlatformDelegateAdapter(val wrapper: AccessibilityDelegateWrapper) : View.AccessibilityDelegate() {
    /**
     * The getter runs on every call, but original is a val, so every call reaches the same
     * delegate.
     */
    private val target get() = wrapper.original ?: DEFAULT

    /**
     * Where a callback has a return value, it comes straight from target.
     */
    override fun sendAccessibilityEvent(host: View, eventType: Int) = target.sendAccessibilityEvent(host, eventType)

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) =
        target.sendAccessibilityEventUnchecked(host, event)

    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) =
        target.dispatchPopulateAccessibilityEvent(host, event)

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) =
        target.onPopulateAccessibilityEvent(host, event)

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) =
        target.onInitializeAccessibilityEvent(host, event)

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) =
        target.onInitializeAccessibilityNodeInfo(host, info)

    /**
     * For a ViewGroup host, target decides whether the child's event is passed further up.
     */
    override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent) =
        target.onRequestSendAccessibilityEvent(host, child, event)

    /**
     * The result tells the view whether the action was handled.
     */
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?) =
        target.performAccessibilityAction(host, action, args)

    /**
     * A single shared default instance serves every adapter.
     */
    private companion object {
        /** Android's own behaviour, for views without a platform delegate. */
        val DEFAULT = View.AccessibilityDelegate()
    }
}
