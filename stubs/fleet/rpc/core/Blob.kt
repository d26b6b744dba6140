// Stand-in for the host's remote-call data (fleet.rpc.core): bytes sent in a call.
package fleet.rpc.core

import kotlinx.serialization.Serializable

@Serializable
class Blob(val bytes: ByteArray) {
  override fun equals(other: Any?): Boolean = other is Blob && bytes.contentEquals(other.bytes)
  override fun hashCode(): Int = bytes.contentHashCode()
  override fun toString(): String = "Blob(${bytes.size} bytes)"
}
