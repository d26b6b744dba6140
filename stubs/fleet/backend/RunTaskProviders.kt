// Stand-in for the workspace server's run task provider: the tasks it computes from a project
// root's files, a command-line task for each executable script at the root.
package fleet.backend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entity
import fleet.api.ProjectRootId
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.registerService
import fleet.protocol.run.v2.CommandLineTask
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.RpcTasksSubscription
import fleet.protocol.run.v2.RunTaskDescriptor
import fleet.protocol.run.v2.RunTaskProviderApi
import fleet.protocol.run.v2.RunTaskProviderMeta
import fleet.protocol.run.v2.TaskProviderId
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.UID
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.json.jsonObject
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isExecutable
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

class WorkspaceTaskProvider : RunTaskProviderApi {
  override suspend fun subscribeAllProjectRunTasks(projectRootId: ProjectRootId): RpcTasksSubscription =
    RpcTasksSubscription(entity(SharedProjectRootEntity.idAttr, projectRootId)?.let { scripts(Path.of(it.fileAddress.path.value)) }.orEmpty(), emptyFlow())

  /** The document's own task, when it is such a script. */
  override suspend fun subscribeRunTasks(documentUid: UID, offset: Long): RpcTasksSubscription {
    val file = entity(DocumentEntity.uidAttr, documentUid)?.let { entity(DocumentFileEntity.documentAttr, it) }?.let { Path.of(it.fileAddress.path.value) }
    return RpcTasksSubscription(file?.parent?.let(::scripts).orEmpty().filter { it.descriptor.id == file?.name }, emptyFlow())
  }

  private fun scripts(dir: Path): List<RunTaskDescriptor> = Files.list(dir).use { files ->
    files.filter { it.isRegularFile() && it.isExecutable() }.sorted().toList().map {
      val task = defaultJson.encodeToJsonElement(CommandLineTask.serializer(), CommandLineTask(it.toString())).jsonObject
      RunTaskDescriptor(TaskDescriptor(it.name), RpcTask(it.name, CommandLineTask.TYPE.id, task))
    }
  }
}

/** Offers the back end's [WorkspaceTaskProvider] as a service of [provider]. */
fun ChangeScope.registerWorkspaceTaskProvider(provider: Entity) =
  registerService(provider, RunTaskProviderApi, WorkspaceTaskProvider(), RunTaskProviderMeta(TaskProviderId("fleet.backend/workspace-scripts")))
