// The example of another plug-in that uses the run plug-in's task API; the example host loads it
// after the run plug-in (tests don't). It shows each kind of registration working: a task type
// (`greet`, whose task runs echo) with a modifier, a document task provider for lines of plain-text
// files, a Run Anything command and a test context action. See the README for how to try them.
package fleet.host

import com.jetbrains.rhizomedb.changeStore
import fleet.api.FileAddress
import fleet.api.SourcePosition
import fleet.api.parent
import fleet.api.workspace.document.MediaType
import fleet.common.document.locationFileAddress
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.commandLineLauncherID
import fleet.compose.theme.components.MenuItem
import fleet.frontend.notifications.showNotification
import fleet.frontend.run.api.test.testContextActions
import fleet.frontend.run.api.v2.CliTaskLauncherParamsFactory
import fleet.frontend.run.api.v2.ExpandedGroup
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskModifierLauncherParamsFactory
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.frontend.run.api.v2.cliTaskType
import fleet.frontend.run.api.v2.documentTaskProvider
import fleet.frontend.run.api.v2.projectRunAnythingProvider
import fleet.frontend.run.api.v2.taskModifier
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskModifier
import fleet.protocol.run.v2.TaskModifierKind
import fleet.protocol.run.v2.TaskType
import fleet.protocol.run.v2.TaskTypeId
import fleet.util.Either
import fleet.util.async.resourceOf
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.Serializable

/** A greet task: whom it greets. */
@Serializable
data class Greet(val whom: String) : ExpandedGroup.Entry {
  override val title: String get() = whom
}

/** The modifier of greet tasks: whether they shout. */
@Serializable
data class Loud(val loud: Boolean = false)

val greetType = TaskType(TaskTypeId("greet"), Greet.serializer())
val loudModifier = TaskModifier(TaskModifierKind("example/loud"), Loud.serializer())

private fun greetTask(greet: Greet, loud: Boolean, root: FileAddress) = ProvidedTask(
  Either.value(Task.new(greetType, greet)), mapOf(loudModifier to Either.value(Loud(loud))), Either.value("Greet ${greet.whom}"),
  Either.value(emptyList()), { put(RunContextKeys.taskRoot, root) })

object ExamplePlugin : Plugin<Unit> {
  override fun ContributionScope.load(pluginScope: PluginScope) {
    // a greet task runs `echo Hello, <name>!`; in .fleet/run.json: {"type": "greet", "name": "shout", "whom": "world", "loud": true}
    cliTaskType(greetType) {
      CliTaskLauncherParamsFactory { task ->
        flowOf(Either.value(TaskLauncherParams.new(commandLineLauncherID, CommandLineParams("echo", listOf("Hello, ${task.params.whom}!")))))
      }
    }
    taskModifier(greetType, loudModifier) {
      defaultValue { Loud() }
      TaskModifierLauncherParamsFactory { task, base ->
        val params = base.launcherParams as CommandLineParams
        flowOf(Either.value(if (task[loudModifier]?.loud == true) base.copy(launcherParams = params.copy(args = params.args.map { it.uppercase() })) else base))
      }
    }
    // a line `greet <name>` of a plain-text file offers a greet task in the gutter (`greet <name>!` a loud one)
    documentTaskProvider("example/greet-lines", arrayOf(MediaType("text/plain"))) { document, location ->
      val text = document.content.toString()
      val offset = (location as? SourcePosition)?.offset?.toInt() ?: return@documentTaskProvider emptyMap()
      val line = text.substring(text.lastIndexOf('\n', offset - 1) + 1).substringBefore('\n')
      val name = line.removePrefix("greet ").takeIf { it != line && it.isNotBlank() } ?: return@documentTaskProvider emptyMap()
      val root = document.locationFileAddress?.parent() ?: return@documentTaskProvider emptyMap()
      mapOf(TaskDescriptor("greet/$name") to greetTask(Greet(name.removeSuffix("!")), name.endsWith("!"), root))
    }
    // `run/run-anything/greet`: whom to greet is typed into its panel
    projectRunAnythingProvider("greet", Greet.serializer()) {
      expands { _, query, _, _ -> flowOf(listOf(Greet(query.removePrefix("greet ").ifBlank { "world" }))) }
      provides { _, greet, root -> resourceOf(TasksSubscription(mapOf(TaskDescriptor("greet/${greet.whom}") to greetTask(greet, false, root.fileAddress)), emptyFlow())) }
    }
    // the context menu of a test in a run's test tree
    testContextActions(CommandLineTask.TYPE) {
      listOf(MenuItem("Greet the Tests") { changeStore { showNotification("example", null, null, "Hello, tests!") } })
    }
  }
}
