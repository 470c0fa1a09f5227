package app.sync

import kotlin.jvm.internal.Ref

class FetchAndNotifyLambda(
	private val valueRef: Ref.IntRef,
	private val source: SyncSource,
	private val key: Any?,
	private val notify: Boolean,
) : suspend (SyncScope) -> Unit {
	// Stores the next counter value, writes the key, then optionally publishes the event.
	override suspend fun invoke(scope: SyncScope) {
		// The caller reads this value through the shared ref.
		valueRef.element = source.counter().next().toInt()
		scope.write(key)
		if (notify)
			// A null key publishes hash 0, alongside the counter value stored above.
			source.events.publish(SyncEvent(key, key?.hashCode() ?: 0, valueRef.element))
	}

}
