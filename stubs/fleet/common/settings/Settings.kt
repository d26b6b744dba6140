// Stand-in for the host's settings (fleet.common.settings): keys with defaults, and the values each
// settings file sets (the user's file of a host, the workspace's `.fleet/settings.json`), kept as
// entities so that queries reading a setting follow its changes.
package fleet.common.settings

import com.jetbrains.rhizomedb.*
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.util.logging.KLoggers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.nio.file.Files
import java.nio.file.Path

enum class SettingsLocation { LOCAL, HOST, WORKSPACE }

/** A setting: its id in the settings files, its default, and the locations that may set it. */
class SettingsKey<T>(
  val id: String,
  val defaultValue: T,
  val serializer: KSerializer<T>,
  requiresRestart: Boolean = false,
  val availability: Set<SettingsLocation> = SettingsLocation.entries.toSet(),
) {
  override fun toString(): String = id
}

/** A settings file: the user's settings on a host, or the workspace's. */
sealed interface SettingsFileLocation {
  data class Host(val hostId: HostId) : SettingsFileLocation
  data object Workspace : SettingsFileLocation
}

/** One loaded settings file and the values it sets, by setting id. */
data class SettingsFileEntity(override val eid: EID) : Entity {
  val file: FileAddress by fileAttr
  val values: Map<String, JsonElement> by valuesAttr

  companion object : EntityType<SettingsFileEntity>(SettingsFileEntity::class, ::SettingsFileEntity) {
    val locationAttr = requiredTransient<SettingsFileLocation>("location", Indexing.UNIQUE)
    val fileAttr = requiredTransient<FileAddress>("file")
    val valuesAttr = requiredTransient<Map<String, JsonElement>>("values")
  }
}

private val json = Json { prettyPrint = true; isLenient = true; ignoreUnknownKeys = true }
private val logger = KLoggers.logger("settings")

private val FileAddress.nio: Path get() = Path.of(path.value)

/** Reads (again) the user's settings file of [hostId] and the workspace's `.fleet/settings.json`. */
fun loadSettings(workspaceRoot: Path, hostId: HostId) {
  val userFile = Path.of(System.getProperty("fleet.user.settings") ?: "${System.getProperty("user.home")}/.fleet/settings.json")
  loadSettingsFile(SettingsFileLocation.Host(hostId), hostId, userFile)
  loadSettingsFile(SettingsFileLocation.Workspace, hostId, workspaceRoot.resolve(".fleet").resolve("settings.json"))
}

fun loadSettingsFile(location: SettingsFileLocation, hostId: HostId, file: Path) {
  val path = file.toAbsolutePath().normalize()
  val text = if (Files.isRegularFile(path)) Files.readString(path) else ""
  val values = runCatching { if (text.isBlank()) emptyMap() else json.parseToJsonElement(text).jsonObject.toMap() }
    .getOrElse { logger.warn { "Cannot read settings file $path: ${it.message}" }; emptyMap() }
  changeStore {
    val entity = fileAt(location) ?: new(SettingsFileEntity) { set(SettingsFileEntity.locationAttr, location) }
    entity[SettingsFileEntity.fileAttr] = FileAddress(hostId, ProtocolPath(path.toString()))
    entity[SettingsFileEntity.valuesAttr] = values
  }
}

fun fileAt(location: SettingsFileLocation): SettingsFileEntity? = entity(SettingsFileEntity.locationAttr, location)

/** Whether this file sets [key]: a workspace file sets keys available in the workspace, a host's the others. */
private fun SettingsFileEntity.sets(key: SettingsKey<*>): Boolean = key.id in values &&
  key.availability.any { (it == SettingsLocation.WORKSPACE) == (this[SettingsFileEntity.locationAttr] == SettingsFileLocation.Workspace) }

/** The value this file sets for [key], or null when it sets none (or a value [key] can't read). */
private fun <T> SettingsFileEntity?.valueOf(key: SettingsKey<T>): T? {
  if (this == null || !sets(key)) return null
  return runCatching { json.decodeFromJsonElement(key.serializer, values.getValue(key.id)) }
    .onFailure { logger.warn { "Bad value of ${key.id} in $file: ${it.message}" } }.getOrNull()
}

fun <T> querySettingsInLocation(location: SettingsFileLocation, key: SettingsKey<T>): T =
  fileAt(location).valueOf(key) ?: key.defaultValue

/** The value on [host]: the workspace's, else the host user's, else the default. */
fun <T> queryHostSettings(host: HostId, key: SettingsKey<T>): T =
  fileAt(SettingsFileLocation.Workspace).valueOf(key) ?: querySettingsInLocation(SettingsFileLocation.Host(host), key)

class SettingValue<T>(val value: T)

/** The value that applies to [file]: the workspace's for a file inside the workspace, else its host user's. */
fun <T> querySettings(key: SettingsKey<T>, file: FileAddress): SettingValue<T> {
  val workspace = fileAt(SettingsFileLocation.Workspace)
    ?.takeIf { it.file.hostId == file.hostId && file.nio.startsWith(it.file.nio.parent.parent) }
  return SettingValue(workspace.valueOf(key) ?: querySettingsInLocation(SettingsFileLocation.Host(file.hostId), key))
}

fun <T> changeInLocation(key: SettingsKey<T>, location: SettingsFileLocation, value: T) =
  putSetting(location, key.id, json.encodeToJsonElement(key.serializer, value))

/** Sets setting [id] (or removes it, with null) in the file at [location], and writes the file. */
fun putSetting(location: SettingsFileLocation, id: String, value: JsonElement?): Unit = changeStore {
  val entity = fileAt(location) ?: error("No settings file is loaded for $location")
  val values = if (value == null) entity.values - id else entity.values + (id to value)
  entity[SettingsFileEntity.valuesAttr] = values
  Files.createDirectories(entity.file.nio.parent)
  Files.writeString(entity.file.nio, json.encodeToString(JsonObject.serializer(), JsonObject(values)) + "\n")
}

/** Sets [key] to [defaultValueOnInit] in the file at [location] unless it is set there; gives the offset of the key in the file. */
suspend fun <T> findOrInitializeInLocation(key: SettingsKey<T>, location: SettingsFileLocation, defaultValueOnInit: T): Long {
  val entity = fileAt(location) ?: error("No settings file is loaded for $location")
  if (key.id !in entity.values || !Files.exists(entity.file.nio)) changeInLocation(key, location, defaultValueOnInit)
  return Files.readString(entity.file.nio).indexOf("\"${key.id}\"").toLong()
}
