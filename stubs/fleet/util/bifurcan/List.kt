// Stand-in for the host's persistent collections (fleet.util.bifurcan): plain Kotlin lists.
package fleet.util.bifurcan

typealias List<T> = kotlin.collections.List<T>
