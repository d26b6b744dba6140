// Stand-in for the host's async utilities (fleet.util.async): the delay that follows a given delay of a strategy.
package fleet.util.async

/** The first delay of this strategy longer than [currentDelay], or its longest one. */
fun DelayStrategy.nextDelay(currentDelay: Long): Long =
  (0..20).map { nextDelay(it) }.let { delays -> delays.firstOrNull { it > currentDelay } ?: delays.max() }
