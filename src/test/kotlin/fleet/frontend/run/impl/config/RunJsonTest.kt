package fleet.frontend.run.impl.config

import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.common.run.impl.v2.RunJsonTaskEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.api.v2.internal.tasksFlow
import fleet.frontend.run.api.v2.internal.withTaskProviderSession
import fleet.frontend.run.eventually
import fleet.frontend.run.impl.v2.provider.runJsonContext
import fleet.frontend.run.withHost
import kotlinx.coroutines.flow.first
import noria.model.ActionContext
import kotlin.test.Test

class RunJsonTest {
  val runJson = """
    {
      "configurations": [
        {"type": "command", "name": "a", "program": "echo", "args": ["x"], "environment": {"K": "V"}, "dependsOn": ["b"]},
        {"type": "command", "name": "b", "program": "ls", "workingDir": "sub"},
        {"type": "command", "name": "bad"},
        {"type": "command", "name": "b", "program": "pwd"}
      ]
    }
  """.trimIndent()

  @Test
  fun explore() = withHost(mapOf(".fleet/run.json" to runJson)) {
    eventually { BrokenDocumentConfigEntry.all().size == 2 }
    println("v1: " + DocumentBasedRunConfigEntity.all().map { it.name })
    println("broken: " + BrokenDocumentConfigEntry.all().map { it.name })
    println("v2: " + RunJsonTaskEntity.all().map { it.name to it.dependencies })
    val configs = RunJsonConfigurationsEntity.all().single()
    val result = withTaskProviderSession(runJsonContext, configs) { tasksFlow(ActionContext(pluginScope)).first { r -> r.tasks.size == 3 && r.tasks.values.none { m -> m.values.any { (it as? fleet.frontend.run.api.v2.internal.RunTaskState.Error)?.reason.toString() == "NotYetComputed" } } } }
    result.tasks.forEach { (id, states) -> println("$id -> $states") }
  }
}
