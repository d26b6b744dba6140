/*
 * Deletes, in a shared change, the run node the RPC result holds; when getOrNull yields null,
 * nothing is deleted.
 */
package fleet.frontend.run.api

import fleet.api.IOError
import fleet.api.RpcResult
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.SharedChangeScope

class WithRunProgressSharedDelete(private val result: RpcResult<RunNodeEntity, IOError>) :
  (SharedChangeScope) -> Unit? by ({ shared ->
  result.getOrNull()?.let { node ->
    shared.delete(node)
  }
})
