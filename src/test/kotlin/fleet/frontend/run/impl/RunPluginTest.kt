/*
 * Boots the host with an empty workspace and checks the wiring done by the plug-in's start. Every
 * EntityTypeProvider object found under src/main/java must have all its entity types among the
 * host's EntityType contributions, and a few key action ids must be registered.
 */
package fleet.frontend.run.impl

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.EntityTypeProvider
import fleet.frontend.actions.registeredActionIds
import fleet.frontend.run.withHost
import kotlinx.coroutines.delay
import java.io.File
import kotlin.test.Test
import kotlin.test.assertTrue

class RunPluginTest {
  @Test
  fun `the plug-in loads through its start with every part joined, and its workers run`() = withHost {
    // A fixed pause stands in for waiting on the start and its workers; withHost then checks that
    // no plug-in coroutine failed.
    delay(1000)
    // every entity type provider of the tree is registered
    val registered = contributions.contributionsOf<EntityType<*>>().toSet()
    // Each file named ...EntityTypeProvider.kt must declare an object of the same name in its
    // package; the relative path ties the test to running from the module directory.
    val providers = File("src/main/java").walk().filter { it.name.endsWith("EntityTypeProvider.kt") }.map { file ->
      val pkg = file.readLines().first { it.startsWith("package ") }.removePrefix("package ")
      // objectInstance is null when the class is not an object, and the cast then throws.
      Class.forName("$pkg.${file.nameWithoutExtension}").kotlin.objectInstance as EntityTypeProvider
    }.toList()
    // Without this check, an empty walk would let every containsAll check below pass vacuously.
    assertTrue(providers.isNotEmpty())
    providers.forEach { assertTrue(registered.containsAll(it.entityTypes), "$it is not joined") }
    assertTrue(registeredActionIds().containsAll(listOf("run/show-goto-run-panel", "run/run-in-context", "run/stop", "terminal/new")))
  }
}
