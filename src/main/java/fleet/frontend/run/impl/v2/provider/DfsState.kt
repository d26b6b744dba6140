/*
 * Marks each node of a depth-first walk as unreached, in progress or finished.
 */
package fleet.frontend.run.impl.v2.provider

enum class DfsState {
  NOT_VISITED,
  VISITING,
  VISITED,
}
