/*
 * Checks pure run-model helpers: which node statuses count as over, running, not started or
 * succeeded; how a shell program path maps to a ShellName on each Os; the order in which
 * traverseDependencies yields a task tree; and how configId is derived for a document-based
 * configuration. Only the last test uses the database. It resets the database, then builds a run
 * document, a group and a configuration in one changeStore before comparing ids.
 */
package fleet.common.run

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.changeStore
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.document.DocumentEntity
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.ShellName
import fleet.common.run.api.isNotStarted
import fleet.common.run.api.isRunning
import fleet.common.run.api.isSucceed
import fleet.common.run.api.isTerminal
import fleet.common.run.api.shellName
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.common.run.impl.configId
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.protocol.run.traverseDependencies
import fleet.util.UID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class RunModelTest {
  @Test
  fun `a run is over once it finished, failed or was aborted`() {
    // Finished counts as over whatever its exit code, so 0 and 3 are both here; a Failed status
    // carries a message.
    val over = listOf(RunNodeStatus.Finished(0), RunNodeStatus.Finished(3), RunNodeStatus.Failed("no such program"), RunNodeStatus.Aborted)
    // isTerminal is called both as an extension and as a plain function, so the two forms must
    // agree on every terminal status.
    assertTrue(over.all { it.isTerminal() && isTerminal(it) && !it.isRunning() })
    assertFalse(RunNodeStatus.Running.isTerminal())
    assertTrue(RunNodeStatus.Running.isRunning())
    assertFalse(RunNodeStatus.NotStarted.isTerminal())
    assertTrue(RunNodeStatus.NotStarted.isNotStarted)
    // Only Finished(0) passes isSucceed: a nonzero exit, a failure, an abort and Running are all
    // filtered out.
    assertEquals(listOf(RunNodeStatus.Finished(0)), (over + RunNodeStatus.Running).filter { it.isSucceed() })
  }

  @Test
  fun `the shell is told by the program's name`() {
    assertEquals(ShellName.bash, shellName("/bin/bash", Os.Linux))
    // shellName is also callable as a String extension; it must give the same result as the
    // function form.
    assertEquals(ShellName.zsh, "/usr/local/bin/zsh".shellName(Os.Macos))
    assertEquals(ShellName.sh, shellName("sh", Os.Linux))
    assertEquals(ShellName.fish, shellName("/opt/homebrew/bin/fish", Os.Macos))
    assertEquals(ShellName.pwsh, shellName("C:\\Program Files\\PowerShell\\7\\pwsh.exe", Os.Windows))
    // On Windows an upper-case .EXE suffix is accepted, and the older powershell name maps to pwsh
    // like pwsh.exe does.
    assertEquals(ShellName.pwsh, shellName("C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.EXE", Os.Windows))
    assertEquals(ShellName.bash, shellName("C:\\Program Files\\Git\\bin\\bash.exe", Os.Windows))
    // On Linux a .exe suffix is not stripped, so bash.exe is other; tcsh has no ShellName entry of
    // its own and is other too.
    assertEquals(ShellName.other, shellName("/bin/bash.exe", Os.Linux))
    assertEquals(ShellName.other, shellName("/bin/tcsh", Os.Linux))
  }

  @Test
  fun `dependencies come before the tasks that need them, each once`() {
    // Every task shares one working directory, so only titles and dependency edges differ between
    // them.
    val dir = FileAddress(HostId("local"), ProtocolPath("/w"))
    fun task(title: String, vararg deps: RunTask) = RunTask(title, TaskType("command"), dir, dependencies = deps.toList())
    val build = task("build")
    val lint = task("lint")
    val test = task("test", build, lint)
    // deploy needs build twice, once directly and once through test, yet the expected list holds
    // it once, first. That order matches a depth-first walk that emits a task after its
    // dependencies, in their listed order, and skips a task already emitted: build, lint, test,
    // then deploy.
    val deploy = task("deploy", test, build)
    assertEquals(listOf("build", "lint", "test", "deploy"), deploy.traverseDependencies().map { it.title }.toList())
  }

  @Test
  fun `a document configuration has the id of its name in its document`() {
    Db.reset()
    // The block returns the configuration, the run document it belongs to, and a second, unrelated
    // run document for the negative case.
    val (config, doc, other) = changeStore {
      // A local helper, so that doc and other are two distinct run documents, each wrapping a
      // DocumentEntity with a random uid.
      fun runDocument() = new(RunConfigDocumentEntity) {
        it[RunConfigDocumentEntity.documentAttr] = new(DocumentEntity) { d -> d[DocumentEntity.uidAttr] = UID.random() }
      }
      val doc = runDocument()
      val group = new(DocumentBasedRunConfigGroupEntity) {
        it[DocumentBasedRunConfigGroupEntity.runDocumentAttr] = doc
        it[DocumentBasedRunConfigGroupEntity.groupNameAttr] = "w"
      }
      // The configuration is linked to its document only through its group, which points at doc.
      val config = new(DocumentBasedRunConfigEntity) {
        it[RunConfigEntity.nameAttr] = "test"
        it[RunConfigEntity.typeAttr] = TaskType("command")
        it[DocumentBasedRunConfigEntity.groupEntityAttr] = group
      }
      Triple(config, doc, runDocument())
    }
    // The one-argument configId must equal the one built from the document and the name, while
    // changing either the name or the document changes the id.
    assertEquals(configId(doc, "test"), configId(config))
    assertNotEquals(configId(doc, "test"), configId(doc, "build"))
    assertNotEquals(configId(doc, "test"), configId(other, "test"))
  }
}
