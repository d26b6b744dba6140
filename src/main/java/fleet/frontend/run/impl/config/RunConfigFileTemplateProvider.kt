package fleet.frontend.run.impl.config

import fleet.api.FileAddress
import fleet.frontend.run.impl.isRunConfig
import fleet.frontend.template.FileTemplate
import fleet.frontend.template.FileTemplateProvider
import noria.model.ActionContext

internal object RunConfigFileTemplateProvider : FileTemplateProvider {

  internal object RunConfigurations : FileTemplate {

    override val name: String = "Run configurations"

    /**
     * The name argument is unused; the content depends only on the target address's editor
     * settings.
     */
    override suspend fun apply(actionContext: ActionContext, name: String, fileAddress: FileAddress?): FileTemplate.Result {
      return FileTemplate.Result.fromString(runJsonTemplate(fileAddress))
    }
  }

  /**
   * Only run-config files get the template; a null address yields no templates.
   */
  override fun templates(fileAddress: FileAddress?): List<FileTemplate> =
    if (fileAddress != null && fileAddress.isRunConfig) listOf(RunConfigurations)
    else emptyList()
}
