/*
 * Registers task types and task modifiers as database entities from a contribution scope. Each
 * contribution point runs the caller's builder against an anonymous builder object. That object
 * gathers requirements and the activation hook, plus a presenter and default title (task types) or
 * a default value (modifiers), into local variables. The builder returns a factory, and private
 * helpers then write the factory and the gathered values into a new TaskTypeEntity or
 * TaskModifierEntity. The builder must run before the entity is created, because the entity reads
 * variables that only the builder's calls fill.
 */
package fleet.frontend.run.api.v2

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.codeinsight.ProtocolIcon
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.TaskPresentation
import fleet.common.run.impl.v2.withLaunchObserverImpl
import fleet.compose.theme.ThemeKey
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.v2.TaskModifier
import fleet.protocol.run.v2.TaskType
import fleet.schema.common.api.ConfigZipper
import fleet.util.Either
import fleet.util.capitalizeLocaleAgnostic
import noria.model.LastAppearedDataKey

val LaunchEntityDataKey: LastAppearedDataKey<LaunchEntity> = LastAppearedDataKey(name = "run/launch-entity")

fun <L> TaskLauncherParams<L>.withLaunchObserver(f: suspend () -> Unit): TaskLauncherParams<L> = withLaunchObserverImpl(this, f)

@ContributionPoint
fun <T> ContributionScope.taskType(
  taskType: TaskType<T>,
  builder: TaskTypeBuilder<T>.() -> TaskLauncherParamsFactory<T, *>,
) {
  // Stays null unless the builder calls presenter. The default title is the task type id followed
  // by " configuration", passed through capitalizeLocaleAgnostic, until the builder calls
  // defaultTitle.
  var myPresenter: ((TaskPresenterBuilder, Either<T, TaskError>) -> Unit)? = null
  var myDefaultTitleBuilder: ((ConfigZipper) -> String) =  { "${taskType.id.id} configuration".capitalizeLocaleAgnostic() }
  val taskTypeBuilder = object : RunRequirementsBuilderImpl(), TaskTypeBuilder<T> {
    override fun defaultTitle(builder: (context: NoReceiverContext, configZipper: ConfigZipper) -> String) {
      // Binds NoReceiverContext in advance, so the stored title builder takes only the
      // ConfigZipper.
      myDefaultTitleBuilder = { builder(NoReceiverContext, it) }
    }

    override fun presenter(presenter: TaskPresenterBuilder.(Either<T, TaskError>) -> Unit) {
      myPresenter = presenter
    }
  }
  // Calls to defaultTitle or presenter inside the builder overwrite the captured variables, so
  // they must happen within this call to reach the entity created next.
  val factory = taskTypeBuilder.builder()
  // Runs as a ChangeScope extension, so the entity is added in the change that the contribution
  // scope provides.
  TaskTypeEntity(taskType, taskTypeBuilder.requirements, taskTypeBuilder.onActivate, factory, myPresenter, myDefaultTitleBuilder)
}

@ContributionPoint
fun <T : Any, M : Any> ContributionScope.taskModifier(
  taskType: TaskType<T>,
  modifier: TaskModifier<M>,
  builder: TaskModifierBuilder<T, M>.() -> TaskModifierLauncherParamsFactory<T, Any?>,
) {
  // Stays null unless the builder calls defaultValue. That null is stored as-is in the entity.
  var myDefaultValueProvider: (() -> M)? = null
  val taskModifierBuilder = object : RunRequirementsBuilderImpl(), TaskModifierBuilder<T, M> {
    override fun defaultValue(provider: (context: NoReceiverContext) -> M) {
      myDefaultValueProvider = { provider(NoReceiverContext) }
    }
  }
  // As with task types, the builder must run here before the entity is written, so the default
  // value provider is already set.
  val factory = taskModifierBuilder.builder()
  TaskModifierEntity(taskType, modifier, myDefaultValueProvider,
                     taskModifierBuilder.requirements, taskModifierBuilder.onActivate, factory)
}

/**
 * Only icons given as ProtocolIcon.Id become a theme key. Every other icon kind yields null.
 */
fun TaskPresentation.icon(): ThemeKey<String>? = when (val icon = this.icon) {
  is ProtocolIcon.Id -> ThemeKey<String>(icon.id)
  else -> null
}

/**
 * Rebuilds a TaskType from the id and serializer stored on the entity. The type argument is lost,
 * hence the star projection.
 */
val TaskTypeEntity.taskType: TaskType<*>
  get() = TaskType(
    id = id,
    serializer = serializer,
  )

private fun <T> ChangeScope.TaskTypeEntity(
  taskType: TaskType<T>,
  requirements: List<RunRequirement<*>>,
  onActivate: (suspend TaskTypeScope.() -> Unit)?,
  factory: TaskLauncherParamsFactory<*, *>,
  presenter: ((TaskPresenterBuilder, Either<T, TaskError>) -> Unit)?,
  defaultTitleBuilder: ((ConfigZipper) -> String)
) {
  TaskTypeEntity.new {
    it[TaskTypeEntity.idAttr] = taskType.id
    it[TaskTypeEntity.serializerAttr] = taskType.serializer
    it[TaskTypeEntity.requirementsAttr] = requirements
    it[TaskTypeEntity.onActivateAttr] = onActivate
    it[TaskTypeEntity.factoryAttr] = factory
    // Unchecked cast that widens the presenter's value type from T to Any?, so lambdas for
    // different task types fit one attribute type.
    it[TaskTypeEntity.presenterAttr] = presenter as ((TaskPresenterBuilder, Either<Any?, TaskError>) -> Unit)?
    it[TaskTypeEntity.defaultTitleBuilderAttr] = defaultTitleBuilder
  }
}

private fun <T, M : Any> ChangeScope.TaskModifierEntity(
  taskType: TaskType<T>,
  modifier: TaskModifier<M>,
  defaultValueProvider: (() -> M)?,
  requirements: List<RunRequirement<*>>,
  onActivate: (suspend TaskTypeScope.() -> Unit)?,
  factory: TaskModifierLauncherParamsFactory<*, *>
) = TaskModifierEntity.new {
  it[TaskModifierEntity.kindAttr] = modifier.kind
  it[TaskModifierEntity.taskTypeIdAttr] = taskType.id
  // The pair of task type id and modifier kind forms the entity's unique index value. The same
  // modifier kind can therefore attach to several task types, each stored as a separate entity.
  it[TaskModifierEntity.uniqueIndexAttr] = taskType.id to modifier.kind
  it[TaskModifierEntity.serializerAttr] = modifier.serializer
  it[TaskModifierEntity.defaultValueProviderAttr] = defaultValueProvider
  it[TaskModifierEntity.modeAttr] = modifier.mode
  it[TaskModifierEntity.requirementsAttr] = requirements
  it[TaskModifierEntity.onActivateAttr] = onActivate
  it[TaskModifierEntity.factoryAttr] = factory
}
