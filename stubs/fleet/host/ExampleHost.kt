// Stand-in for the host program: boots the stand-in host on a workspace folder, loads the run
// plug-in through its start class, then reads plain commands from standard input and prints what
// the host shows. Commands: `help`, `screen`, `actions`, `action <id>`, `quit`.
package fleet.host

import com.jetbrains.rhizomedb.Db
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.pluginsLoaded
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.isDirectory

/** The class the host loads the plug-in through. */
const val RUN_PLUGIN_CLASS = "fleet.frontend.run.impl.RunPlugin"

/** A booted host: the plug-in loaded into the store, its workers running in [pluginScope]. */
class ExampleHost(val workspace: Path) {
  val pluginScope = PluginScope("run", Dispatchers.Default)
  val contributions = ContributionScope("run")

  fun boot() {
    Db.reset()
    @Suppress("UNCHECKED_CAST")
    val plugin = Class.forName(RUN_PLUGIN_CLASS).kotlin.objectInstance as Plugin<Any?>
    com.jetbrains.rhizomedb.changeStore {
      with(plugin) { contributions.load(pluginScope) }
    }
    contributions.startWorkers(pluginScope)
    pluginsLoaded.value = true
  }

  /** Runs one command; gives what the host shows in answer, or null to quit. */
  fun command(line: String): String? {
    val (name, arg) = line.trim().split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    return when (name) {
      "quit", "exit" -> null
      "" -> ""
      "help" -> "commands: help, screen, actions, action <id>, quit"
      "screen" -> screen()
      else -> "unknown command: $name (try help)"
    }
  }

  fun screen(): String = buildString {
    appendLine("workspace: $workspace")
    appendLine("contributions: ${contributions.contributions.size}")
  }
}

fun main(args: Array<String>) {
  val workspace = Path(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
  require(workspace.isDirectory()) { "Not a folder: $workspace" }
  val host = ExampleHost(workspace)
  host.boot()
  println("Run plug-in loaded on $workspace. Type 'help' for commands.")
  while (true) {
    print("> ")
    System.out.flush()
    val line = readLine() ?: break
    val answer = runBlocking { host.command(line) } ?: break
    if (answer.isNotEmpty()) println(answer.trimEnd())
  }
  host.pluginScope.coroutineContext[kotlinx.coroutines.Job]?.cancel()
  kotlin.system.exitProcess(0)
}
