/*
 * A following key whose value pairs a Long with a text range.
 */
package fleet.frontend.run.impl.pty.view

import andel.text.TextRange

import fleet.frontend.ui.following.FollowingKey

internal object PtyFollowingKey : FollowingKey<Pair<Long, TextRange>>("ptyFollowingKey")
