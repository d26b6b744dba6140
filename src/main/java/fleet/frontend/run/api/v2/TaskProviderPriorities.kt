/*
 * Named priority values for task providers, with DEFAULT used when a builder sets none.
 */
package fleet.frontend.run.api.v2

public object TaskProviderPriorities {
  public const val DEFAULT: Int = 0
  public const val RPC: Int = 100
  public const val RUN_JSON: Int = 100000
}
