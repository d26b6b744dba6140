// Stand-in for the host's utilities (fleet.util): the one element that matches, as singleOrNullOrThrow gives it.
package fleet.util

/** The only element matching [predicate], null when none does; throws when several do. */
fun <T> Iterable<T>.singleOrNullOrThrow(predicate: (T) -> Boolean): T? = filter(predicate).singleOrNullOrThrow()
