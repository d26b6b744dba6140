package fleet.frontend.run.impl

import fleet.common.run.api.v2.LaunchEntity
import fleet.frontend.run.eventually
import fleet.frontend.run.withHost
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlin.test.Test

class I12TmpTest {
  @Test
  fun v2() = withHost(mapOf(".fleet/run.json" to """{"configurations": [{"type": "command", "name": "long", "program": "sh", "args": ["-c", "echo started; sleep 47"]}]}""")) {
    coroutineScope {
      val j = launch { command("run long") }
      eventually { LaunchEntity.all().isNotEmpty() }
      delay(1500)
      println("ASKED: " + command("quit"))
      println("PICK: " + command("pick 2"))
      delay(1000)
      println("PROCS: " + ProcessHandle.allProcesses().filter { it.info().commandLine().orElse("").contains("sleep 47") }.count())
      j.cancel()
    }
  }
}
