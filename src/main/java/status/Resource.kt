/*
 * Load states: one shared success instance, and a failure type that carries its cause.
 */
package status

/** The state of a load; [loaded] is the success state. */
open class Resource {
    companion object {
        @JvmField
        val loaded = Resource()
    }
}

/** A load that failed with [throwable]. */
class Failure(val throwable: Throwable) : Resource()
