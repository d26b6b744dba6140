// Stand-in for the host's API names (fleet.api.topology).
package fleet.api.topology

import fleet.rpc.RemoteApiDescriptor

/** The full name an API is offered under. */
val RemoteApiDescriptor<*>.fqn: String get() = apiName
