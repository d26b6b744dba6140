/*
 * Describes one task kind: its id, serializer, modifier serializers and fromV2 flag.
 */
package fleet.frontend.run.impl.config

import kotlinx.serialization.KSerializer

internal data class TaskSerializerDescription(
  val id: String,
  val serializer: KSerializer<*>,
  val modifierSerializers: List<KSerializer<*>>,
  val fromV2: Boolean,
)
