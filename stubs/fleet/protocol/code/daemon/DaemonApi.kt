// Stand-in for the host's code daemon protocol (fleet.protocol.code.daemon): the data of a code-vision
// "run" element that the editor gutter shows.
package fleet.protocol.code.daemon

import kotlinx.serialization.Serializable

interface DaemonApi {
  @Serializable
  data class ExecutionDescriptor(val name: String, val typeId: String)

  @Serializable
  sealed interface CodeVisionElementData {
    @Serializable
    data class ExecutionCodeVisionElementData(
      val title: String,
      val descriptor: ExecutionDescriptor,
      val providerId: String? = null,
    ) : CodeVisionElementData
  }
}
