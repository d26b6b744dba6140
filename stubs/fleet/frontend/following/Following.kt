// Stand-in for the host's following of other users (fleet.frontend.following): the stand-in host has
// one user, so nobody follows.
package fleet.frontend.following

fun hasFollowers(): Boolean = false
