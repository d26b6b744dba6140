package fleet.frontend.run.impl.test.view

import fleet.frontend.ui.following.TreeFollowingKey
import fleet.util.UID

/**
 * Key for following the test tree, typed by UID.
 */
internal object TestTreeFollowingKey : TreeFollowingKey<UID>("testTree")
