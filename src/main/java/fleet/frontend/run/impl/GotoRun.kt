package fleet.frontend.run.impl

import andel.text.insertOperation
import andel.text.deleteOperation
import com.jetbrains.rhizomedb.entities
import fleet.api.createDirectories
import fleet.api.exists
import fleet.api.parent
import fleet.api.resolveChild
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.common.document.DocumentEntity
import fleet.common.document.documentFileEntity
import fleet.common.document.mediaType
import fleet.common.document.openDocument
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.getOrCreateRunTaskConfiguration
import fleet.common.run.api.location
import fleet.common.topology.Filesystem
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate
import fleet.frontend.run.api.copyHandler
import fleet.frontend.run.api.providedLocation
import fleet.frontend.run.api.runTask
import fleet.frontend.run.api.singleSharedProjectRoot
import fleet.frontend.run.impl.config.ParsingException
import fleet.frontend.run.impl.config.asJsonConfigs
import fleet.frontend.run.impl.config.declaredRunConfigNames
import fleet.frontend.run.impl.config.declaredRunConfigs
import fleet.frontend.run.impl.config.property
import fleet.frontend.run.impl.config.runConfigName
import fleet.frontend.run.impl.config.withUniqueTitles
import fleet.frontend.run.impl.v2.gotoRunDeleteDialog
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.language.json.parser.jsonArrayItemsCursor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import noria.windowManagement.extensions.windowManager

private val prettyJson = Json { prettyPrint = true }

/** The root object of the run.json [document]. */
private fun DocumentEntity.runJsonRootObject(): SyntaxNode? =
  EditCopyAstRoot(this)()?.getActualAst()?.root()?.children?.firstOrNull { it.type == SyntaxNode.Type.OBJECT }

/** The entry of the configuration [name] in the run.json [this]. */
private fun DocumentEntity.runConfigEntry(name: String): SyntaxNode? =
  runJsonRootObject()?.declaredRunConfigs?.firstOrNull { it.runConfigName == name }

/** The run.json document that declares [config]. */
private fun runJsonDocument(config: DocumentBasedRunConfigEntity): DocumentEntity = config.groupEntity.runDocument.document

/** "Edit": shows the configuration where it is declared (run.json) or provided. */
fun onEditAction(item: GotoRunItem, pluginScope: PluginScope) {
  val config = (item as? GotoRunItem.Good)?.runConf ?: return
  pluginScope.saga(config) {
    change(GotoRunEditDialogsChange)
    val showOpts = ShowOpts(window = lastFocusedWindow())
    when (config) {
      is DocumentBasedRunConfigEntity -> {
        val document = runJsonDocument(config)
        val file = document.documentFileEntity?.fileAddress ?: return@saga
        navigate(file, document.runConfigEntry(config.name)?.start?.toLong() ?: 0L, showOpts)
      }
      is ProvidedRunConfigEntity -> config.location?.let { navigate(it.file, showOpts) }
      else -> {}
    }
  }
}

/**
 * "Edit a Copy": adds the configuration's task (and the tasks it depends on), under titles not yet
 * used, to the run.json of its project root, and shows the copy.
 */
fun onEditCopyAction(item: GotoRunItem, pluginScope: PluginScope) {
  val config = (item as? GotoRunItem.Good)?.runConf ?: return
  pluginScope.saga(config) {
    change(GotoRunEditCopyDialogsChange)
    val runTask = try {
      config.runTask(windowManager())
    }
    catch (e: ParsingException) {
      null
    } ?: return@saga
    val runJson = (config as? DocumentBasedRunConfigEntity)?.let { runJsonDocument(it).documentFileEntity?.fileAddress }
                  ?: config.singleSharedProjectRoot()?.fileAddress?.resolveChild(".fleet/run.json")
                  ?: return@saga
    val fs = Filesystem.lookup(runJson.hostId) ?: return@saga
    if (!fs.exists(runJson.path)) {
      runJson.parent()?.let { fs.createDirectories(it.path) }
      fs.writeFile(runJson.path, "{\n  \"configurations\": [\n  ]\n}\n".toByteArray())
    }
    val document = openDocument(runJson)
    val rootObject = document.runJsonRootObject()
    val used = rootObject?.declaredRunConfigNames.orEmpty().toSet()
    val uniqueRunTask = (runTask.type.copyHandler()?.copy(runTask) ?: runTask).withUniqueTitles(used)
    val configurations = rootObject?.property("configurations")?.valueNode?.takeIf { it.type == SyntaxNode.Type.ARRAY } ?: return@saga
    val text = uniqueRunTask.asJsonConfigs().filterNot(EditCopyNodeFilter)
      .joinToString(",\n") { prettyJson.encodeToString(JsonElement.serializer(), it).prependIndent("    ") }
    val last = jsonArrayItemsCursor(configurations).lastOrNull()
    val (offset, inserted) = if (last != null) last.end to ",\n$text" else configurations.start + 1 to "\n$text\n  "
    change {
      document[DocumentEntity.stateAttr] = document.state.edit(insertOperation(document.text.view(), offset, inserted))
    }
    waitForRunTitle(document, uniqueRunTask)
    navigate(runJson, document.runConfigEntry(uniqueRunTask.title)?.start?.toLong() ?: offset.toLong(), ShowOpts(window = lastFocusedWindow()))
  }
}

/**
 * "Delete": after the user confirms, removes the configuration's entry from its run.json, with the
 * white space and the comma that part it from the entry after it (before it, for the last one).
 */
fun onDeleteAction(item: GotoRunItem, pluginScope: PluginScope) {
  val config = (item as? GotoRunItem.Good)?.runConf as? DocumentBasedRunConfigEntity ?: return
  pluginScope.saga(config) {
    change(GotoRunDeleteDialogsChange)
    gotoRunDeleteDialog(item.title) {
      val document = runJsonDocument(config)
      val entry = document.runConfigEntry(config.name) ?: return@gotoRunDeleteDialog
      val siblings = entry.parent?.children ?: return@gotoRunDeleteDialog
      val index = siblings.indexOf(entry)
      val after = siblings.drop(index + 1).dropWhile(WhiteSpaceAfterConfigEntry)
      val before = siblings.take(index).reversed().dropWhile(WhiteSpaceBeforeConfigEntry)
      val (start, end) = when {
        after.firstOrNull()?.text == "," -> entry.start to (after.drop(1).firstOrNull { !WhiteSpaceAfterConfigEntry(it) }?.start ?: after.first().end)
        before.firstOrNull()?.text == "," -> before.first().start to entry.end
        else -> entry.start to entry.end
      }
      change {
        document[DocumentEntity.stateAttr] = document.state.edit(deleteOperation(document.text.view(), start, end))
      }
    }
  }
}

/**
 * The configuration that runs the current file: the task the ad-hoc providers of its media type give
 * (highest priority first), in the project root of the task or of the file.
 */
suspend fun currentFileRunConfig(document: DocumentEntity): RunConfigEntity? {
  val mediaType = document.mediaType ?: return null
  val runTask = entities(AdhocRunTaskProviderEntity.mediaTypeAttr, mediaType).sortedByDescending { it.priority }
                  .firstNotNullOfOrNull { it.provider(document, 0L) } ?: return null
  val location = runTask.location() ?: runTask.providedLocation(document.documentFileEntity?.fileAddress?.parent() ?: runTask.workingDir)
  return getOrCreateRunTaskConfiguration(runTask, location, document)
}

/** The current-file configuration of (document, its edit count, whether its project roots are loaded). */
suspend fun Triple<DocumentEntity, Long, Boolean>.loadRunConfig(): RunConfigEntity? = currentFileRunConfig(first)
