// Stand-in for the host's interval set (andel.intervals): intervals with ids and values, kept sorted by start and queried by range.
package andel.intervals

import andel.text.TextRange

/** [from, to] with a value; the greedy flags say whether text typed at an end joins the interval. */
data class Interval<K, out V>(val id: K, val from: Long, val to: Long, val greedyLeft: Boolean, val greedyRight: Boolean, val data: V) {
  constructor(innerKey: K, let: TextRange, startIsSticky: Boolean, endIsSticky: Boolean, value: V) :
    this(innerKey, let.start, let.end, startIsSticky, endIsSticky, value)
}

class Intervals<K, out V> private constructor(val intervals: List<Interval<K, V>>) {
  /** The intervals that touch [from, to], ends included. */
  fun query(from: Long, to: Long): List<Interval<K, V>> = intervals.filter { it.from <= to && it.to >= from }

  operator fun plus(other: Intervals<K, @UnsafeVariance V>): Intervals<K, V> = fromIntervals(intervals + other.intervals)

  override fun toString(): String = intervals.toString()

  companion object {
    fun <K, V> empty(): Intervals<K, V> = Intervals(emptyList())

    fun <K, V> fromIntervals(intervals: List<Interval<K, V>>): Intervals<K, V> = Intervals(intervals.sortedBy { it.from })

    fun <K, V> fromSingle(from: Long, to: Long, id: K, value: V): Intervals<K, V> =
      Intervals(listOf(Interval(id, from, to, false, false, value)))
  }
}

/** The items last first. */
fun <T> toReversedList(items: Sequence<T>): List<T> = items.toList().asReversed()
