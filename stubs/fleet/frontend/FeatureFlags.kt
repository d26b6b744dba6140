// Stand-in for the host's feature flags (fleet.frontend): each flag is off unless the system
// property `fleet.feature.<name>` is true.
package fleet.frontend

object FeatureFlags {
  val alignTerminalByGrid: Boolean get() = System.getProperty("fleet.feature.alignTerminalByGrid").toBoolean()
}
