// Stand-in for the host's schema path kinds (fleet.schema.frontend.api.kind): what a path value may name.
package fleet.schema.frontend.api.kind

enum class AllowedFileTypes { FILE, DIRECTORY, ANY }
