// Stand-in for the host's document kinds (fleet.api.workspace.document): media types and language ids.
package fleet.api.workspace.document

import kotlinx.serialization.Serializable

@Serializable
data class MediaType(val value: String) {
  override fun toString(): String = value
}

@Serializable
data class LanguageId(val id: String)
