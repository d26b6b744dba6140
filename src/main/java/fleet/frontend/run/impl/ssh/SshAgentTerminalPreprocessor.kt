/*
 * Adds SSH_AUTH_SOCK to a run terminal's environment when the working directory's host allows ssh
 * agent forwarding. sshAgentPreprocessor registers the preprocessor through a
 * RunTerminalPreprocessorEntity. preprocess then looks up the host, checks that forwarding is
 * allowed, and gets or computes the remote socket path.
 */
package fleet.frontend.run.impl.ssh

import fleet.common.topology.Host
import fleet.frontend.run.api.ssh.canForwardAgentTo
import fleet.frontend.run.api.ssh.getOrComputeRemoteSshAuthSock
import fleet.frontend.run.api.terminal.RunTerminalPreprocessor
import fleet.frontend.run.api.terminal.RunTerminalPreprocessorEntity
import fleet.frontend.run.api.terminal.TerminalPreprocessorScope
import fleet.kernel.plugins.ContributionScope

internal class SshAgentTerminalPreprocessor : RunTerminalPreprocessor {
  override suspend fun TerminalPreprocessorScope.preprocess() {
    RunTerminalPreprocessor.logger.debug { "Preprocess $this with ssh agent" }
    // An unknown host, a host that does not allow forwarding, or a null socket path each leave the
    // environment unchanged.
    val host = Host.lookup(workingDir.hostId) ?: return
    if (!host.canForwardAgentTo()) return
    RunTerminalPreprocessor.logger.debug { "Compute ssh auth sock" }
    val sshAuthSock = host.getOrComputeRemoteSshAuthSock()
    if (sshAuthSock != null) {
      environment = environment.put("SSH_AUTH_SOCK", sshAuthSock)
    }
  }
}

fun ContributionScope.sshAgentPreprocessor() {
  new(RunTerminalPreprocessorEntity) {
    it[RunTerminalPreprocessorEntity.preprocessorAttr] = SshAgentTerminalPreprocessor()
  }
}
