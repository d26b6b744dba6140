package fleet.frontend.run.api

internal object RunnerEntryPointLayout {
  /**
   * Lets the object be called as a suspend function that builds the run node layout.
   */
  operator suspend fun invoke(): Unit {
    createLayoutForRunNodeEntities()
  }
}
