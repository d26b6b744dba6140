/*
 * Flags errors on the entries of a run configuration's dependency list. A query collects the names
 * of run configs declared in run groups from other files, and each new value of that flow
 * re-checks every child of the zipper. A child's name is checked first against the names declared
 * in its own root object, then against those other-file names, and finally for repeats within its
 * parent's dependency list. Blank names produce no highlight.
 */
package fleet.frontend.run.impl.config

import fleet.common.document.getLocationFileAddress
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.frontend.run.impl.v2.gotoPanel.runV2EnabledKey
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.common.api.childrenSequence
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object DependsOnDaemonProvider : ConfigSchemaDaemonProvider {
  override fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>> =
    query {
      // Groups from the file being checked are left out, so that its own names only come from
      // getRootObject in getChildHighlight.
      DocumentBasedRunConfigGroupEntity.all().filter { runGroup: DocumentBasedRunConfigGroupEntity ->
        runGroup.runDocument.document.getLocationFileAddress() != zip.correspondingFileAddress
      }.flatMap { runGroup: DocumentBasedRunConfigGroupEntity ->
        // run configs declared in other files:
        runGroup.configs().map {
          it.name
        }
      }
    }.asValuesFlow()
      .map {
        childrenSequence(zip)
          .map { child: ConfigZipper ->
            getChildHighlight(child, it)
          }
          .filterNotNull()
          .toList()
      }

  private fun getChildHighlight(
    child: ConfigZipper,
    names: List<String>,
  ): ConfigSchemaDaemon? {
    // Throws if a child has no string value; blank strings are skipped just below.
    val name = child.asString()!!
    if (name.isBlank()) {
      return null
    }
    val declaredRunConfigNames: Set<String> = child.getRootObject()?.getDeclaredRunConfigNames()?.toSet() ?: setOf()
    if (name !in declaredRunConfigNames) {
      val occurrences = names.count { it == name }
      // Settings are read on each call, not taken from the query.
      val isRunV2Enabled = queryFrontendSettings(runV2EnabledKey)
      // with run v2 enabled, names declared in other files don't count
      when (if (isRunV2Enabled) 0 else occurrences) {
        // For example, an undeclared name with no other-file match, or any undeclared name once
        // run v2 is on.
        0 -> return ConfigSchemaDaemon.Highlight(
          ConfigSchemaLocation.Range(child, 0, name.length),
          ConfigSchemaDaemon.Highlight.Severity.Error,
          message = "Run configuration '$name' is not defined"
        )
        // Exactly one declaration elsewhere resolves the name, and it goes on to the repeat check.
        1 -> {
          // passthrough
        }
        else -> return ConfigSchemaDaemon.Highlight(
          ConfigSchemaLocation.Range(child, 0, name.length),
          ConfigSchemaDaemon.Highlight.Severity.Error,
          message = "Run configuration '$name' is ambiguous because it exists in multiple files"
        )
      }
    }
    // Children without a parent run config get no repeat check.
    val parentRunConfig = child.getParentRunConfig() ?: return null
    val alreadyDependOnTasks = parentRunConfig.getDependOnTasks()
    val occurrencesWithoutCurrentElement = alreadyDependOnTasks.count { it == name }
    // The count includes this entry, so a name listed twice gives 2 and each copy is flagged.
    return if (occurrencesWithoutCurrentElement > 1) {
      ConfigSchemaDaemon.Highlight(
        ConfigSchemaLocation.Range(child, 0, name.length),
        ConfigSchemaDaemon.Highlight.Severity.Error,
        message = "Run configuration '$name' occurs more than once"
      )
    }
    else {
      null
    }
  }

}
