// Stand-in for the host's logging (fleet.util.logging): messages go to standard error.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(val name: String) {
  val isTraceEnabled: Boolean get() = level <= 0
  val isDebugEnabled: Boolean get() = level <= 1
  val isInfoEnabled: Boolean get() = level <= 2

  private fun log(at: Int, tag: String, t: Throwable?, message: () -> Any?) {
    if (at < level) return
    System.err.println("[$tag] $name: ${message()}")
    t?.printStackTrace()
  }

  fun trace(message: () -> Any?) = log(0, "TRACE", null, message)
  fun debug(message: () -> Any?) = log(1, "DEBUG", null, message)
  fun debug(t: Throwable?, message: () -> Any?) = log(1, "DEBUG", t, message)
  fun info(message: () -> Any?) = log(2, "INFO", null, message)
  fun warn(message: () -> Any?) = log(3, "WARN", null, message)
  fun warn(t: Throwable?, message: () -> Any?) = log(3, "WARN", t, message)
  fun warn(t: Throwable) = warn(t) { t.message }
  fun error(message: () -> Any?) = log(4, "ERROR", null, message)
  fun error(t: Throwable?, message: () -> Any?) = log(4, "ERROR", t, message)
  fun error(t: Throwable?, message: String) = error(t) { message }
  fun debug(message: String) = debug { message }

  companion object {
    /** 0 trace .. 4 error; set by the system property `log.level`. */
    val level: Int = System.getProperty("log.level")?.toIntOrNull() ?: 3
  }
}

object KLoggers {
  fun logger(kClass: KClass<*>): KLogger = KLogger(kClass.qualifiedName ?: kClass.toString())
  fun logger(name: String): KLogger = KLogger(name)
}
