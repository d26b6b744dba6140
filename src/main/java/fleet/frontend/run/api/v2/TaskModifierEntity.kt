/*
 * Stores task modifiers in the rhizome database, keyed by task type and modifier kind.
 * Serializable attributes hold identity and mode. Transient attributes hold runtime objects: the
 * value serializer, the default provider, requirements, the activation hook and the params
 * factory. The member properties read these attributes back for a given eid.
 */
package fleet.frontend.run.api.v2

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.protocol.run.v2.TaskModifierKind
import fleet.protocol.run.v2.TaskModifierMode
import fleet.protocol.run.v2.TaskTypeId

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.PairSerializer

class TaskModifierEntity(override val eid: Int) : Entity {

  companion object : EntityType<TaskModifierEntity>(TaskModifierEntity::class, ::TaskModifierEntity) {
    val kindAttr by requiredValue(TaskModifierKind.serializer(), Indexing.INDEXED)
    val taskTypeIdAttr by requiredValue(TaskTypeId.serializer(), Indexing.INDEXED)
    /**
     * The UNIQUE pair of (task type id, kind) allows at most one modifier of each kind per task
     * type.
     */
    val uniqueIndexAttr by requiredValue(PairSerializer(TaskTypeId.serializer(), TaskModifierKind.serializer()), Indexing.UNIQUE)
    /**
     * Transient attributes take no serializer, so they can hold lambdas and serializers.
     */
    val serializerAttr by requiredTransient<KSerializer<*>>()
    val defaultValueProviderAttr by optionalTransient<() -> Any>()
    val modeAttr by requiredValue(TaskModifierMode.serializer())
    val requirementsAttr by requiredTransient<List<RunRequirement<*>>>()
    val onActivateAttr by optionalTransient<suspend TaskTypeScope.() -> Unit>()
    val factoryAttr by requiredTransient<TaskModifierLauncherParamsFactory<*, *>>()
  }

  val kind by kindAttr

  val taskType by taskTypeIdAttr

  val serializer by serializerAttr

  val defaultValueProvider by defaultValueProviderAttr

  val mode by modeAttr

  val requirements by requirementsAttr

  val onActivate by onActivateAttr

  val factory by factoryAttr
}
