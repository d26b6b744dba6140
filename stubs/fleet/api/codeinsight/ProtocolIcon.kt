// Stand-in for the host's code-insight icons (fleet.api.codeinsight): an icon named by its theme key id.
package fleet.api.codeinsight

import kotlinx.serialization.Serializable

@Serializable
sealed interface ProtocolIcon {
  @Serializable
  data class Id(val id: String) : ProtocolIcon
}

object StandardProtocolIcons {
  val field: ProtocolIcon = ProtocolIcon.Id("field")
}
