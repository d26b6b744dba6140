package fleet.frontend.run.impl

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.EntityTypeProvider
import fleet.frontend.actions.registeredActionIds
import fleet.host.ExampleHost
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RunPluginTest {
  @Test
  fun `the plug-in loads through its start with every part joined, and its workers run`() = runBlocking {
    val host = ExampleHost(Files.createTempDirectory("workspace"))
    host.boot()
    delay(1000)
    assertEquals(emptyList(), host.pluginScope.failures.toList())
    // every entity type provider of the tree is registered
    val registered = host.contributions.contributionsOf<EntityType<*>>().toSet()
    val providers = File("src/main/java").walk().filter { it.name.endsWith("EntityTypeProvider.kt") }.map { file ->
      val pkg = file.readLines().first { it.startsWith("package ") }.removePrefix("package ")
      Class.forName("$pkg.${file.nameWithoutExtension}").kotlin.objectInstance as EntityTypeProvider
    }.toList()
    assertTrue(providers.isNotEmpty())
    providers.forEach { assertTrue(registered.containsAll(it.entityTypes), "$it is not joined") }
    assertTrue(registeredActionIds().containsAll(listOf("run/show-goto-run-panel", "run/run-in-context", "run/stop", "terminal/new")))
    host.shutdown()
  }
}
