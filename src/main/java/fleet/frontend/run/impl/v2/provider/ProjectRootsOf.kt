/*
 * Finds every shared project root entity whose file address attribute equals the given address;
 * ResolveProjectRootContext uses it as a flatMap step over an address and its parents.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity

internal data object ProjectRootsOf : (FileAddress) -> Iterable<SharedProjectRootEntity> {
  override fun invoke(it: FileAddress): Iterable<SharedProjectRootEntity> =
    SharedProjectRootEntity.fileAddressAttr.entities(it)
}
