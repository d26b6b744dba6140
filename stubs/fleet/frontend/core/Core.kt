// Stand-in for the host's frontend core (fleet.frontend.core): the storage key of frontend state.
package fleet.frontend.core

const val frontendDbStorageKey = "frontend"
