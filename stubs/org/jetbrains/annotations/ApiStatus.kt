// Stand-in for the API status annotations (org.jetbrains.annotations): markers only.
package org.jetbrains.annotations

object ApiStatus {
  annotation class Experimental
}
