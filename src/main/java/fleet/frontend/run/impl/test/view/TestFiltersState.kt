/*
 * Holds which testing-state filter buttons are pressed as an immutable map, and toggle returns a
 * new instance. When nothing is pressed every state is visible. Otherwise only pressed states are
 * shown.
 */
package fleet.frontend.run.impl.test.view

import fleet.common.run.api.test.TestingState

internal class TestFiltersState private constructor(private val data: Map<TestingState, Boolean>) {
  constructor() : this(FilterableTestingStates.keys.associateWith { false })

  private val pressedStates get() = data.values.filter { it }.size

  fun toggle(state: TestingState): TestFiltersState {
    return TestFiltersState(data + mapOf(state to (data[state] != true)))
  }

  /**
   * Throws for a state that is not in FilterableTestingStates.
   */
  fun tooltip(state: TestingState): String =
    requireNotNull(FilterableTestingStates[state]).hoverText.let { hoverText ->
      if (isPressed(state)) {
        if (pressedStates > 1) "Hide $hoverText"
        else "Show all"
      }
      else {
        if (pressedStates == 0) "Show $hoverText only"
        else "Show $hoverText"
      }
    }

  fun isPressed(state: TestingState): Boolean = data[state] == true

  fun isVisible(state: TestingState): Boolean =
    if (data.values.none { it }) {
      true
    } else {
      // A state missing from the map still counts as visible.
      data[state] != false
    }
}
