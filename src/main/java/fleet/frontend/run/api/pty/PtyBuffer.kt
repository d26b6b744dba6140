package fleet.frontend.run.api.pty

/**
 * The buffer a pty shows: its main one, or the alternate one full-screen programs switch to.
 */
enum class PtyBuffer {
  MAIN,
  ALTERNATIVE,
}
