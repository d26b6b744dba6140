/*
 * Writes an intercepted task into the store and checks that it is launched from its stored
 * descriptor and payload, then removed. The command-line task is encoded as a JSON object, because
 * RpcTask takes its task as a type id plus JSON.
 */
package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.changeStore
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.impl.v2.InterceptedTaskEntity
import fleet.frontend.run.eventually
import fleet.frontend.run.withHost
import fleet.protocol.run.v2.CommandLineTask
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.serialization.defaultJson
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals

class InterceptedTasksTest {
  @Test
  fun `an intercepted task is launched once, in its project root`() = withHost(mapOf("build.sh" to "#!/bin/sh\necho built\n")) {
    workspace.resolve("build.sh").toFile().setExecutable(true)
    val task = defaultJson.encodeToJsonElement(CommandLineTask.serializer(), CommandLineTask("./build.sh")).jsonObject
    changeStore {
      new(InterceptedTaskEntity) {
        it[InterceptedTaskEntity.descriptorAttr] = TaskDescriptor("intercepted")
        it[InterceptedTaskEntity.taskAttr] = RpcTask("build", CommandLineTask.TYPE.id, task)
        it[InterceptedTaskEntity.dependenciesAttr] = emptyList()
        // The task runs in the workspace's single project root, where build.sh lives.
        it[InterceptedTaskEntity.projectRootAttr] = SharedProjectRootEntity.all().single()
      }
    }
    val step = eventually { LaunchStepEntity.all().singleOrNull()?.takeIf { it.status is RunNodeStatus.Finished } }
    assertEquals("build" to RunNodeStatus.Finished(0), step.taskPresentation.title to step.status)
    // Once launched, the intercepted entity no longer exists.
    assertEquals(emptySet(), InterceptedTaskEntity.all())
  }
}
