// Stand-in for the host's small array helpers (andel.util).
package andel.util

/** Cuts the array into pieces of [size] elements; the last may be shorter. */
fun IntArray.chunked(size: Int): List<IntArray> {
  require(size > 0) { "size must be positive: $size" }
  return (indices step size).map { copyOfRange(it, minOf(it + size, this.size)) }
}
