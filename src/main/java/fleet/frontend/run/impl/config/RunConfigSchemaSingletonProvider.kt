/*
 * Supplies the schema entity on demand through RunConfigSchemaEntity.singleOrNull, as a
 * no-argument function.
 */
package fleet.frontend.run.impl.config

object RunConfigSchemaSingletonProvider : () -> RunConfigSchemaEntity? {
  override fun invoke(): RunConfigSchemaEntity? {
    return RunConfigSchemaEntity.singleOrNull()
  }
}
