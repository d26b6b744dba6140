// Stand-in for the host's preferences (fleet.preferences): read from system properties.
package fleet.preferences

object TracingConfigProperties {
  val performanceTestMode: Boolean get() = System.getProperty("fleet.performanceTestMode").toBoolean()
}
