/*
 * Keeps the maintainCollectors function as a reference held in a value.
 */
package fleet.frontend.run.impl.v2.provider

internal val providedTaskCollectorsWorkerRef = ::maintainCollectors
