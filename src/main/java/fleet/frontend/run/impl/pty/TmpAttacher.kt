/*
 * Hides which attach protocol a frontend uses to reach a PTY's output, with one factory per
 * protocol. attach sends the stdin flow and a last timestamp to the first AttachApi or AttachApiV2
 * found in the topology, and returns that API's flow of PTY command batches. v1 rebuilds its
 * PtyOutput from the subscriber entity's uid on every read, while v2 keeps the PtyOutput it was
 * given.
 */
package fleet.frontend.run.impl.pty

import fleet.common.run.api.AttachApi
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.api.v2.internal.AttachApiV2
import fleet.common.topology.each
import fleet.kernel.deprecatedUid
import fleet.kernel.rete.first
import fleet.navigation.common.api.PtyOutput

import kotlinx.coroutines.flow.Flow

interface TmpAttacher {

  val ptyOutput: PtyOutput
  /**
   * lastTimestamp is passed unchanged to the remote attach call.
   */
  suspend fun attach(stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<PtyCommand>>

  companion object {
    fun v1(runNode: PtyOutputSubscriberEntity): TmpAttacher {
      return object : TmpAttacher {
        override val ptyOutput: PtyOutput
          get() = PtyOutput(runNode.deprecatedUid())

        override suspend fun attach(stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<PtyCommand>> {
          return each(AttachApi)
            .first()
            .api
            .attach(runNode.deprecatedUid(), stdin, lastTimestamp)
        }
      }
    }

    fun v2(ptyOutput: PtyOutput): TmpAttacher {
      return object : TmpAttacher {
        override val ptyOutput: PtyOutput = ptyOutput
        override suspend fun attach(stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<PtyCommand>> {
          return each(AttachApiV2)
            .first()
            .api
            .attach(ptyOutput, stdin, lastTimestamp)
        }
      }
    }
  }
}
