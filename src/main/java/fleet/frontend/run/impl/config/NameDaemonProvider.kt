/*
 * Checks a run configuration's name field and reports one of two things: an error highlight when
 * the name is empty, blank, declared twice or part of a dependency cycle, or else an execution
 * code-vision entry for an enabled configuration with that name. subscribe queries the entity
 * database reactively and maps each emitted result into a list. A found problem always takes
 * priority over the execution entry.
 */
package fleet.frontend.run.impl.config

import com.jetbrains.rhizomedb.entities
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.frontend.run.api.isEnabled
import fleet.frontend.run.impl.v2.provider.runJsonProviderId
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.kernel.tryWithEntities
import fleet.protocol.code.daemon.DaemonApi
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

object NameDaemonProvider : ConfigSchemaDaemonProvider {
  override fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>> {
    // The group name is the root object's declared name, or a default derived from the file
    // address. If the zipper holds no string, the whole result is an empty flow.
    return ((zip.getRootObject()?.getRunConfigName() ?: getDefaultRunConfigGroupName(zip.correspondingFileAddress))
      .let { groupName ->
        zip.asString()?.let { name ->
          (
            query {
              // Picks the first group with this name that holds an enabled config of the same
              // name. When no group matches, the value is null and the list holds only a problem,
              // if any.
              entities(DocumentBasedRunConfigGroupEntity.groupNameAttr, groupName).asSequence()
                .mapNotNull { group ->
                  group.configs().firstOrNull {
                    it.name == name && it.isEnabled
                  }
                }
                .firstOrNull()
            }
          ).asValuesFlow().map { known ->
            listOfNotNull(
              zip.findProblems() ?: known?.let {
                // A failed block (the config deleted meanwhile) gives null, so no execution daemon
                // is emitted.
                tryWithEntities(known) {
                  // checkNotNull throws IllegalStateException when the zipper has no parent run
                  // config. The execution is anchored at the parent's first child.
                  val parentRunConfig = checkNotNull(zip.getParentRunConfig())
                  ConfigSchemaDaemon.Execution(
                    ConfigSchemaLocation.Zipper(parentRunConfig.childAt(0)!!),
                    DaemonApi.CodeVisionElementData.ExecutionCodeVisionElementData(
                      name,
                      DaemonApi.ExecutionDescriptor(
                        name,
                        known.type.id,
                      ),
                      runJsonProviderId,
                    )
                  )
                }
              }
            )
          }
        }
      } ?: emptyFlow()
    )
  }

  /**
   * Checks run in order and the first match wins. For example, " " is not empty but is blank, so
   * the range 0..1 is flagged. asString()!! relies on subscribe having already found a string.
   */
  private fun ConfigZipper.findProblems(): ConfigSchemaDaemon? {
    return asString()!!.let { name ->
      if (name.isEmpty()) ConfigSchemaDaemon.Highlight(
        location = ConfigSchemaLocation.Zipper(this),
        severity = ConfigSchemaDaemon.Highlight.Severity.Error,
        message = "Name of run configuration is empty",
      )
      else if (name.isBlank()) ConfigSchemaDaemon.Highlight(
        location = ConfigSchemaLocation.Range(this, 0, name.length),
        severity = ConfigSchemaDaemon.Highlight.Severity.Error,
        message = "Name of run configuration is blank",
      )
      else getRootObject()?.getDeclaredRunConfigNames()?.let {
        // A count above one means another declaration shares this name.
        if (it.count { it == name } > 1)
          ConfigSchemaDaemon.Highlight(
            location = ConfigSchemaLocation.Range(this, 0, name.length),
            severity = ConfigSchemaDaemon.Highlight.Severity.Error,
            message = "Run configuration '$name' already defined",
          )
        else getRootObject()?.getDeclaredRunConfigs()?.let {
          // Maps each config name to the tasks it depends on. Duplicate keys would keep only the
          // last entry, but duplicates are reported before this point.
          val dag = it.associate { it.getRunConfigName() to it.getDependOnTasks() }
          if (DFSWalker.hasCycle(name, dag)) ConfigSchemaDaemon.Highlight(
            location = ConfigSchemaLocation.Range(this, 0, name.length),
            severity = ConfigSchemaDaemon.Highlight.Severity.Error,
            message = "Run configuration '$name' depends from itself",
          )
          else null
        }
      }
    }
  }
}
