// Stand-in for the host's version (fleet.common.plugins): the system property `fleet.version`, else
// the version this build was packaged with.
package fleet.common.plugins

data class ShipVersion(val version: String)

fun currentShipVersion(): ShipVersion =
  ShipVersion(System.getProperty("fleet.version") ?: ShipVersion::class.java.`package`?.implementationVersion ?: "dev")
