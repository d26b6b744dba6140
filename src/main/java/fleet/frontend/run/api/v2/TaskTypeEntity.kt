/*
 * Describes one kind of run task as a rhizomedb entity. Each property reads, by delegation, the
 * attribute declared in the companion object for this eid.
 */
package fleet.frontend.run.api.v2

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.common.run.api.v2.TaskError
import fleet.protocol.run.v2.TaskTypeId
import fleet.schema.common.api.ConfigZipper
import fleet.util.Either

import kotlinx.serialization.KSerializer

class TaskTypeEntity(override val eid: EID) : Entity {
  val id: TaskTypeId by idAttr
  val serializer: KSerializer<*> by serializerAttr
  val requirements: List<RunRequirement<*>> by requirementsAttr
  /**
   * onActivate and presenter are nullable because their attributes use optionalTransient, so a
   * task type may supply neither.
   */
  val onActivate: (suspend TaskTypeScope.() -> Unit)? by onActivateAttr
  val factory: TaskLauncherParamsFactory<*, *> by factoryAttr
  val presenter: (TaskPresenterBuilder.(Either<*, TaskError>) -> Unit)? by presenterAttr
  val defaultTitleBuilder: (ConfigZipper.() -> String) by defaultTitleBuilderAttr

  companion object : EntityType<TaskTypeEntity>(TaskTypeEntity::class, ::TaskTypeEntity) {
    /**
     * UNIQUE indexing allows at most one entity per TaskTypeId, so the id identifies a single task
     * type.
     */
    val idAttr = requiredValue("id", TaskTypeId.serializer(), Indexing.UNIQUE)

    /**
     * Unlike idAttr, these attributes take no serializer, so they can hold lambdas and serializer
     * objects.
     */
    val serializerAttr = requiredTransient<KSerializer<*>>("serializer")
    val requirementsAttr = requiredTransient<List<RunRequirement<*>>>("requirements")
    val onActivateAttr = optionalTransient<(suspend TaskTypeScope.() -> Unit)>("onActivate")
    val factoryAttr = requiredTransient<TaskLauncherParamsFactory<*, *>>("factory")
    val presenterAttr = optionalTransient<(TaskPresenterBuilder.(Either<*, TaskError>) -> Unit)>("presenter")
    val defaultTitleBuilderAttr = requiredTransient<ConfigZipper.() -> String>("defaultTitleBuilder")
  }
}
