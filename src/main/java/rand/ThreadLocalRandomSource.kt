/*
 * Draws random values from the calling thread's own ThreadLocalRandom, fetched anew on each call.
 */
package rand

import random.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * A [RandomSource] backed by [ThreadLocalRandom.current].
 */
class ThreadLocalRandomSource : RandomSource() {
    /**
     * Result lies in [origin, bound); origin must be below bound.
     */
    override fun randomInt(origin: Int, bound: Int): Int = ThreadLocalRandom.current().nextInt(origin, bound)

    override val random: Random get() = ThreadLocalRandom.current()
}
