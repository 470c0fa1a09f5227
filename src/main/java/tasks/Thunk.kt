/*
 * A functional interface, so a lambda can be passed wherever a Thunk is expected.
 */
package tasks

/** A block of work to run later. */
fun interface Thunk<out T> {
    fun invoke(): T
}
