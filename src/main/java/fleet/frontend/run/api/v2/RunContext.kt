/*
 * Defines the keys under which run context values are stored and resolved. Static keys wrap the
 * common task root and project root keys. Derived keys pair a serializable key with getValue,
 * which computes the value from other keys through RunContextView or from the action context. A
 * filesystem is stored as its host id and resolved back through Filesystem.lookup.
 */
package fleet.frontend.run.api.v2

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.findProjectRoots
import fleet.common.run.api.v2.CommonRunContextKeys
import fleet.common.run.api.v2.RunContextDomain
import fleet.common.topology.Filesystem
import fleet.util.openmap.SerializableKey
import fleet.util.serialization.DataSerializer
import kotlinx.serialization.KSerializer
import noria.model.ActionContext
import noria.model.FocusDataKey

object RunContextKeys {
  val taskRoot: RunContextKey.Static<FileAddress> = RunContextKey.Static(CommonRunContextKeys.taskRootKey)

  val projectRoot: RunContextKey.Static<SharedProjectRootEntity> = RunContextKey.Static(CommonRunContextKeys.projectRootKey)

  val taskRootFs: RunContextKey.Derived<Filesystem> = object : RunContextKey.Derived<Filesystem>() {
    override val key: SerializableKey<Filesystem, RunContextDomain> = SerializableKey(
      name = "fleet.run/taskRootFs",
      serializer = fsSerializer,
    )

    override fun RunContextView.getValue(actionContext: ActionContext): Filesystem? {
      // Null when there is no task root or the task root has no hostId.
      return get(taskRoot)?.hostId?.let { Filesystem.lookup(it) }
    }
  }

  fun DerivedProjectRoot(vararg configuratorIds: ConfiguratorId): RunContextKey.Derived<SharedProjectRootEntity> {
    return object : RunContextKey.Derived<SharedProjectRootEntity>() {
      override val key: SerializableKey<SharedProjectRootEntity, RunContextDomain> = SerializableKey(
        name = "fleet.run/derivedProjectRoot/" + configuratorIds.joinToString(";"),
        serializer = projectRoot.key.serializer,
      )

      // Falls back to searching the project roots above the task root
      override fun RunContextView.getValue(actionContext: ActionContext): SharedProjectRootEntity? {
        // An explicit project root takes precedence. Otherwise the first root found for the given
        // configurators is used, or null when there is none.
        return get(projectRoot) ?: (get(taskRoot)?.let { taskRoot ->
          findProjectRoots(taskRoot, *configuratorIds).firstOrNull()
        })
      }
    }
  }

}

// Stores a filesystem by its host id
private val fsSerializer = object : DataSerializer<Filesystem, HostId>(HostId.serializer()) {
  // Throws IllegalArgumentException when the host id no longer resolves to a filesystem.
  override fun fromData(data: HostId): Filesystem = requireNotNull(Filesystem.lookup(data))

  override fun toData(value: Filesystem): HostId = value.hostId
}

/**
 * By default the key is the data key's identifier. A blank identifier throws
 * IllegalArgumentException, so such keys must pass key explicitly.
 */
fun <T> FocusDataKey<*, T>.asRunContextKey(
  serializer: KSerializer<T>,
  key: String = requireNotNull(identifier.takeUnless { it.isBlank() }) {
    "focus data key without identifier requires explicit key for run context"
  },
): RunContextKey.Derived<T> {
  // Copied into a local because inside the object below, key refers to the overriding property
  // rather than this parameter.
  val keyName = key
  return object : RunContextKey.Derived<T>() {
    override val key: SerializableKey<T, RunContextDomain> = SerializableKey(
      name = keyName,
      serializer = serializer,
    )

    override fun RunContextView.getValue(actionContext: ActionContext): T? {
      // Ignores the run context view and reads the focus data key directly from the action
      // context.
      return actionContext.get(this@asRunContextKey)
    }
  }
}
