package fleet.frontend.run.impl.terminal.profile

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.api.HostId
import fleet.navigation.common.api.Profile
import fleet.util.logging.KLoggers
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The terminal profiles of a host, as its settings give them: the user's profiles and the name of
 * the default one ("system" for the detected shell). terminalProfilerWorker keeps one per host.
 */
data class ProfileEntity(override val eid: EID) : Entity {
  val userProfiles: List<Profile> by userProfilesAttr
  val defaultProfile: String by defaultProfileAttr

  companion object : EntityType<ProfileEntity>(ProfileEntity::class, ::ProfileEntity) {
    val hostAttr = requiredValue("host", HostId.serializer(), Indexing.UNIQUE)
    val userProfilesAttr = requiredValue("userProfiles", ListSerializer(Profile.serializer()))
    val defaultProfileAttr = requiredValue("defaultProfile", String.serializer())
  }
}

internal object ProfileLogger {
  val logger = KLoggers.logger(ProfileLogger::class)
}
