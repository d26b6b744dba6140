package fleet.frontend.run

import fleet.host.ExampleHost
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals

/**
 * Boots the example host, with the plug-in loaded through its start, on a new workspace holding
 * [files] (path to text), runs [body] and shuts the host down; fails if a coroutine of the plug-in
 * failed meanwhile.
 */
fun withHost(files: Map<String, String> = emptyMap(), body: suspend ExampleHost.() -> Unit) = runBlocking {
  val workspace = Files.createTempDirectory("workspace")
  files.forEach { (path, text) -> workspace.resolve(path).apply { parent.createDirectories() }.writeText(text) }
  System.setProperty("fleet.user.settings", Files.createTempDirectory("user").resolve("settings.json").toString())
  val host = ExampleHost(workspace)
  host.boot()
  try {
    host.body()
    assertEquals(emptyList(), host.pluginScope.failures.toList())
  }
  finally {
    host.shutdown()
  }
}

/** Waits until [probe] gives a value (not null, not false), and gives it. */
suspend fun <T : Any> eventually(timeoutMillis: Long = 10_000, probe: suspend () -> T?): T = withTimeout(timeoutMillis) {
  while (true) {
    probe()?.takeIf { it != false }?.let { return@withTimeout it }
    delay(50)
  }
  @Suppress("UNREACHABLE_CODE") error("unreachable")
}
