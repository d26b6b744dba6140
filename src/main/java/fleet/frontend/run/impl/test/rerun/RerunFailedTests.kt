package fleet.frontend.run.impl.test.rerun

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.isSucceed
import fleet.common.run.api.isTerminal
import fleet.common.run.api.requestEntity
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestingState
import fleet.common.run.impl.test.FailedTestNodeRerunEntity
import fleet.common.run.impl.test.RerunTestNodeContextEntity
import fleet.frontend.run.impl.test.view.TestTreeActionIds
import fleet.frontend.run.impl.view.RunTabDataKey
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import noria.model.Action
import noria.model.buildAction

/** The failed tests [root]'s run reported (not the suites that hold them). */
internal fun failedTests(root: RunNodeEntity): List<TestNodeEntity> =
  entities(TestNodeEntity.producedByAttr, root)
    .filter { (it.status == TestingState.Failed || it.status == TestingState.Error) && entities(TestNodeEntity.parentAttr, it).isEmpty() }
    .sortedBy { it.eid }

/**
 * Runs the task of [root] again for its [failed] tests, in the background: the tab of [root] keeps
 * its trees and shows the rerun's output for them; a rerun that fails stays linked to each test.
 */
internal suspend fun rerunFailedTests(root: RunNodeEntity, failed: List<TestNodeEntity>) {
  val task = root.requestEntity()?.runTask ?: return
  TestRerun.logger.info { "Rerunning ${failed.size} failed tests of '${root.title}'" }
  val request = change {
    shared {
      val name = "${task.title} (failed tests)"
      // the reruns of a task's failed tests share one configuration, so they share one run tab
      val config = RunTaskConfigEntity.all().firstOrNull { it.name == name && it.runTask == task } ?: new(RunTaskConfigEntity) {
        it[RunConfigEntity.nameAttr] = name
        it[RunConfigEntity.typeAttr] = task.type
        it[RunTaskConfigEntity.runTaskAttr] = task
      }
      val request = new(RunTaskRequestEntity) {
        it[RunTaskRequestEntity.runTaskAttr] = task
        it[RunTaskRequestEntity.runConfigEntityAttr] = config
        it[RunTaskRequestEntity.activateRunTabAttr] = false
      }
      new(RerunTestNodeContextEntity) {
        it[RerunTestNodeContextEntity.originalRunNodeEntityAttr] = root
        it[RerunTestNodeContextEntity.originalTestNodeEntitiesAttr] = failed.toSet()
        it[RerunTestNodeContextEntity.runTaskRequestEntityAttr] = request
      }
      request
    }
  }
  val rerun = waitForNotNull { if (request.exists()) request.runNodeEntity else null }
  waitFor { !rerun.exists() || isTerminal(rerun.status) }
  if (rerun.exists() && !rerun.status.isSucceed()) change {
    shared {
      failed.filter { it.exists() }.forEach { test ->
        new(FailedTestNodeRerunEntity) {
          it[FailedTestNodeRerunEntity.originalNodeAttr] = test
          it[FailedTestNodeRerunEntity.failedRunNodeEntityAttr] = rerun
        }
      }
    }
  }
}

/** Reruns the failed tests of the run tab in focus. */
internal fun rerunFailedTestsAction(pluginScope: PluginScope): Action =
  buildAction(TestTreeActionIds.RerunFailed.id, "Rerun Failed Tests") {
    val tab = required(RunTabDataKey)
    dynamic {
      val root = getValue(tab).runNodeIdentity.latestRoot
      val failed = failedTests(root)
      if (failed.isNotEmpty()) callback {
        pluginScope.saga(root) { rerunFailedTests(root, failed) }
      }
    }
  }
