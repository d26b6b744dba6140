// Stand-in for the host's artifact addresses (fleet.common.download): no server can be reached, so an
// artifact's URL is a `file:` URL into the artifacts folder that fleet.api's download serves from.
package fleet.common.download

import java.nio.file.Path

enum class S3ArtifactArchiveType(val extension: String) { ZIP("zip") }

sealed interface S3ArtifactType {
  data class Archive(val archiveType: S3ArtifactArchiveType) : S3ArtifactType
}

sealed interface S3Version {
  data class Specific(val version: String) : S3Version
}

/** `file:` URL of `<artifacts>/<artifactId>-<version>.<extension>`. */
fun s3ArtifactUrl(artifactId: String, artifactType: S3ArtifactType, version: S3Version): String {
  val name = "$artifactId-${(version as S3Version.Specific).version}" +
             when (artifactType) { is S3ArtifactType.Archive -> ".${artifactType.archiveType.extension}" }
  return Path.of(System.getProperty("fleet.artifacts") ?: "stubs/artifacts").toAbsolutePath().resolve(name).toUri().toString()
}
