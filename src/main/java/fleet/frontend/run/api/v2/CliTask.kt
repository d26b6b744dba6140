package fleet.frontend.run.api.v2

import fleet.api.FileAddress
import fleet.api.FileType
import fleet.api.fileAttributesOrNull
import fleet.common.run.api.v2.CliTaskLauncherParams
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.cliTaskLauncherModifier
import fleet.common.run.impl.runEnvFileSetting
import fleet.common.settings.querySettings
import fleet.common.topology.parseToFileAddress
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.Query
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.kernel.rete.queryOf
import fleet.protocol.run.v2.CliTaskParams
import fleet.protocol.run.v2.TaskType
import fleet.protocol.run.v2.cliTaskModifier as cliTaskParamsModifier
import fleet.util.Either

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

@ContributionPoint
fun <T : Any> ContributionScope.cliTaskType(
  taskType: TaskType<T>,
  builder: TaskTypeBuilder<T>.() -> TaskLauncherParamsFactory<T, *>
) {
  // Registers the type with the caller's builder, then attaches the CLI launcher modifier and the
  // parallel-run modifier to that same type.
  taskType(taskType, builder)
  cliTaskModifier(taskType)
  allowParallelRunModifier(taskType)
}

/**
 * The default customize returns the merged launcher params unchanged, and it always sees the final
 * working directory, environment and environment file.
 */
@ContributionPoint
fun <T : Any> ContributionScope.cliTaskModifier(
  taskType: TaskType<T>,
  customize: (Task<T>, CliTaskLauncherParams) -> CliTaskLauncherParams = { _, params -> params },
) {
  taskModifier(taskType, cliTaskParamsModifier) {
    defaultValue {
      CliTaskParams()
    }
    val taskRootReq = required(RunContextKeys.taskRoot)
    val taskRootFsReq = required(RunContextKeys.taskRootFs)
    TaskModifierLauncherParamsFactory { task, previous ->
      val prev = previous[cliTaskLauncherModifier]
      // Fails with IllegalArgumentException if the task carries no CLI params.
      val cliTaskParams = requireNotNull(task[cliTaskParamsModifier])
      val taskRoot = taskRootReq.value
      val taskRootFS = taskRootFsReq.value
      channelFlow {
        // An unset or unparseable working directory falls back to the task root, which is also the
        // base for relative values.
        val workingDir = cliTaskParams.workingDir?.let { wd ->
          parseToFileAddress(taskRootFS, wd, taskRoot).getOrNull()
        } ?: taskRoot

        // an explicitly configured environment file wins, otherwise the setting is resolved
        // against the working directory and the user home
        val environmentFileQuery: Query<List<FileAddress>?> = cliTaskParams.environmentFile?.let {
          // If an explicit environment file fails to parse, the chain yields null and control
          // falls through to the settings query below.
          parseToFileAddress(taskRootFS, it, workingDir).getOrNull()
        }?.let { queryOf(listOf(it)) } ?: query {
          // A blank setting yields a null list, so no file is found. Otherwise there are up to two
          // candidates: the setting resolved against the working directory first, then against the
          // user home.
          querySettings(runEnvFileSetting, workingDir).value.takeIf { it.isNotBlank() }?.let { setting ->
            listOfNotNull(
              parseToFileAddress(taskRootFS, setting, workingDir).getOrNull(),
              taskRootFS.userHome?.let { parseToFileAddress(taskRootFS, setting, it).getOrNull() }
            )
          }
        }

        // Each value the query emits sends a fresh launcher params result, so later setting
        // changes produce updated params.
        environmentFileQuery.collect { maybeEnvFiles ->
          // first candidate that exists as a regular file
          val environmentFile = maybeEnvFiles?.firstOrNull {
            // Candidates that are missing or not regular files are skipped.
            taskRootFS.fileAttributesOrNull(it.path, true)?.fileType == FileType.Regular
          }
          // The task's own environment is appended after the previous one. If no candidate file
          // exists, the previous modifier's environment file is kept.
          send(Either.value(previous.withLauncherModifier(cliTaskLauncherModifier,
            customize(
              task,
              CliTaskLauncherParams(
                workingDir,
                prev?.environment.orEmpty() + cliTaskParams.environment,
                environmentFile ?: prev?.environmentFile,
              )
            )
          )))
        }
      }
    }
  }
}

/**
 * Builds a factory that runs body inside a lookup scope made from the task root, its file system
 * and this factory's receiver.
 */
fun <T, L> TaskTypeBuilder<T>.CliTaskLauncherParamsFactory(
  body: CliRunLookupScope.(Task<T>) -> Flow<Either<TaskLauncherParams<L>, TaskError>>,
): TaskLauncherParamsFactory<T, L> {
  val taskRoot = required(RunContextKeys.taskRoot)
  val taskRootFs = required(RunContextKeys.taskRootFs)
  return TaskLauncherParamsFactory { task ->
    CliRunLookupScopeImpl(taskRoot.value, taskRootFs.value, this).body(task)
  }
}
