package fleet.common.run.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.common.settings.SettingsKey
import kotlinx.serialization.builtins.serializer

/** How many recently run tasks (and configurations) are kept. */
val recentConfigurationsSize: SettingsKey<Int> = SettingsKey(id = "run.recentConfigurationsSize", defaultValue = 10, serializer = Int.serializer())

/** How many lines of output a pty keeps. */
val outputBufferLines: SettingsKey<Int> = SettingsKey(id = "run.outputBufferLines", defaultValue = 10000, serializer = Int.serializer())

/** The environment file a command-line task reads when it names none, relative to its working folder or the user home; blank for none. */
val runEnvFileSetting: SettingsKey<String> = SettingsKey(id = "run.envFile", defaultValue = ".env", serializer = String.serializer())

/** Turns on, for a workspace, the notification that run configurations were detected. */
data class ConfigurationsDetectionNotificationEnabler(override val eid: EID) : Entity {
  companion object : EntityType<ConfigurationsDetectionNotificationEnabler>(ConfigurationsDetectionNotificationEnabler::class, ::ConfigurationsDetectionNotificationEnabler) {
    val workspaceIdAttr = requiredValue("workspaceId", String.serializer(), Indexing.UNIQUE)
    val enableAttr = requiredValue("enable", Boolean.serializer())
  }
}
