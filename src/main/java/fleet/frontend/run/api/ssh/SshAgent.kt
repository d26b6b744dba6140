package fleet.frontend.run.api.ssh

import fleet.api.getEnvironment
import fleet.common.topology.Host
import fleet.frontend.localHostId

/** Whether terminals on this host may use the ssh agent of this machine: the host is another machine and an agent runs here. */
fun Host.canForwardAgentTo(): Boolean = hostId != localHostId && System.getenv("SSH_AUTH_SOCK") != null

/** The agent socket on this host through which its terminals reach the forwarded agent, as its environment names it; null when there is none. */
suspend fun Host.getOrComputeRemoteSshAuthSock(): String? = exec.getEnvironment()["SSH_AUTH_SOCK"]
