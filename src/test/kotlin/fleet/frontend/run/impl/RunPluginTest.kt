package fleet.frontend.run.impl

import com.jetbrains.rhizomedb.EntityType
import fleet.common.run.impl.RunModelEntityTypeProvider
import fleet.host.ExampleHost
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue

class RunPluginTest {
  @Test
  fun `the plug-in loads through its start and registers its parts`() {
    val host = ExampleHost(Files.createTempDirectory("workspace"))
    host.boot()
    val registered = host.contributions.contributionsOf<EntityType<*>>()
    assertTrue(registered.containsAll(RunModelEntityTypeProvider.entityTypes))
  }
}
