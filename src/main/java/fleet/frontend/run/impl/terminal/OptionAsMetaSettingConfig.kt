/*
 * Configures the option-as-meta setting by applying OptionAsMetaUiConfig through the builder.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingBuilder

internal object OptionAsMetaSettingConfig : (SettingBuilder) -> Unit {
  override fun invoke(builder: SettingBuilder) {
    builder.ui(OptionAsMetaUiConfig)
  }
}
