package fleet.frontend.run.api

/**
 * Tag of the actions that open a run-anything panel (one per registered command).
 */
const val GOTO_RUN_ANYTHING_ACTION_TAG: String = "run/goto-run-anything"
