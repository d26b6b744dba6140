// Stand-in for the host's UI runtime internals (noria.impl): closures carry their captured values for
// memoization, which the stand-in does not need; runtime scopes are no-ops.
package noria.impl

import noria.NoriaContext

fun <F> RTclosure(captured: Array<Any?>, body: F): F = body

fun NoriaContext.RTenterScope(key: Int) {}

fun NoriaContext.RTexitScope() {}
