// Stand-in for the host's rope (andel.rope): a plain list of leaves whose metrics are summed, and an immutable cursor over it.
package andel.rope

/** One summed measure of a leaf; its index is the place of its value in [Metrics]. */
class Metric internal constructor(internal val index: Int)

/** The values of a leaf, one per metric, in the order the metrics were declared. */
@JvmInline
value class Metrics(val values: IntArray)

fun Metrics(vararg values: Int): Metrics = Metrics(values)

abstract class Monoid<T>(val leafFactor: Int) {
  private var metricCount = 0

  protected fun sumMetric(): Metric = Metric(metricCount++)

  abstract fun measure(data: T): Metrics
  abstract fun leafSize(leaf: T): Int
  abstract fun merge(leafData1: T, leafData2: T): T
  abstract fun split(leaf: T): List<T>

  fun ropeOf(leaves: List<T>): Rope<T> = Rope(this, leaves).balanced()

  // leaves over leafFactor are split; kept as one piece when split gives nothing
  internal fun splitBig(leaf: T): List<T> =
    if (leafSize(leaf) > leafFactor) split(leaf).ifEmpty { listOf(leaf) } else listOf(leaf)
}

class Rope<T> internal constructor(internal val monoid: Monoid<T>, internal val leaves: List<T>) {
  init {
    require(leaves.isNotEmpty()) { "A rope has at least one leaf" }
  }

  // starts[m][i]: sum of metric m over leaves[0 until i]; size leaves.size + 1
  private val starts: Array<IntArray> by lazy {
    val measured = leaves.map { monoid.measure(it).values }
    Array(measured[0].size) { m ->
      IntArray(leaves.size + 1).also { s -> for (i in leaves.indices) s[i + 1] = s[i] + measured[i][m] }
    }
  }

  internal fun start(metric: Metric, leaf: Int): Int = starts[metric.index][leaf]

  fun size(metric: Metric): Int = start(metric, leaves.size)

  fun cursor(owner: Any?): Cursor<T> = Cursor(this, 0)

  // splits big leaves and merges neighbours while their sum stays within leafFactor
  internal fun balanced(): Rope<T> {
    val out = ArrayList<T>()
    for (piece in leaves.flatMap(monoid::splitBig)) {
      val last = out.lastOrNull()
      if (last != null && monoid.leafSize(last) + monoid.leafSize(piece) <= monoid.leafFactor) {
        out[out.size - 1] = monoid.merge(last, piece)
      }
      else out.add(piece)
    }
    return Rope(monoid, out)
  }

  /** Points at one leaf of a rope; every move or edit returns a new cursor, the owner is not needed. */
  class Cursor<T> internal constructor(private val rope: Rope<T>, private val leaf: Int) {
    val element: T get() = rope.leaves[leaf]

    /** The sum of [metric] over the leaves before this one. */
    fun location(metric: Metric): Int = rope.start(metric, leaf)

    /** The [metric] of this leaf. */
    fun size(metric: Metric): Int = rope.start(metric, leaf + 1) - rope.start(metric, leaf)

    fun next(owner: Any?): Cursor<T>? = if (leaf + 1 < rope.leaves.size) Cursor(rope, leaf + 1) else null

    /** Moves to the leaf holding [value] of [metric] (start <= value < end); at or past the end, to the last leaf. */
    fun scan(owner: Any?, metric: Metric, value: Int): Cursor<T> {
      var lo = 0
      var hi = rope.leaves.size - 1
      while (lo < hi) {
        val mid = (lo + hi) / 2
        if (rope.start(metric, mid + 1) > value) hi = mid else lo = mid + 1
      }
      return if (lo == leaf) this else Cursor(rope, lo)
    }

    /** Puts [data] in place of this leaf; a leaf over the leaf factor is split and the cursor stays on its last piece. */
    fun replace(owner: Any?, data: T): Cursor<T> {
      val pieces = rope.monoid.splitBig(data)
      val leaves = ArrayList<T>(rope.leaves.size + pieces.size)
      leaves.addAll(rope.leaves.subList(0, leaf))
      leaves.addAll(pieces)
      leaves.addAll(rope.leaves.subList(leaf + 1, rope.leaves.size))
      return Cursor(Rope(rope.monoid, leaves), leaf + pieces.size - 1)
    }

    fun rope(owner: Any?): Rope<T> = rope.balanced()
  }
}
