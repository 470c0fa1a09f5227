/*
 * An abstract source of random numbers that subclasses implement.
 */
package random

import java.util.Random

/** A source of random numbers. */
abstract class RandomSource {
    /** A random number in [origin, bound). */
    abstract fun randomInt(origin: Int, bound: Int): Int

    /**
     * The generator behind the numbers.
     */
    abstract val random: Random
}
