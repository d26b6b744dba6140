// Stand-in for the host's logging (fleet.util.logging): the forms that take a ready message.
package fleet.util.logging

fun KLogger.trace(message: String) = trace { message }

fun KLogger.debug(message: String) = debug { message }

fun KLogger.info(message: String) = info { message }

fun KLogger.error(t: Throwable?, message: String) = error(t) { message }
