package fleet.frontend.run.impl.v2.gotoPanel

/** Marks run API that may still change; its users opt in. */
@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalFleetRunApi
