package fleet.frontend.run.api

/**
 * Where a run was asked for: the run-in-context action, the caret, the gutter, a rerun, the
 * current file, or the Run & Debug panel.
 */
enum class RunOrigin {
  CONTEXT,
  AT_CURSOR,
  GUTTER,
  RESTART,
  CURRENT_FILE,
  GOTO_RUN,
}
