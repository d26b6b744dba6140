// Stand-in for the host's remote-call layer (fleet.rpc): here every API is called in-process.
package fleet.rpc

/** An API offered by a service; its companion object is its [RemoteApiDescriptor]. */
interface RemoteApi<Meta>

/** Names a remote API, so its services can be looked up. */
abstract class RemoteApiDescriptor<A : Any>(val apiName: String)
