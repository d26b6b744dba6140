// Stand-in for the host's entity store (com.jetbrains.rhizomedb): `var` entity properties, which
// write their attribute as one change of the store.
package com.jetbrains.rhizomedb

import kotlin.reflect.KProperty

@Suppress("UNCHECKED_CAST")
operator fun <T> Attributes<*>.Required<T>.setValue(thisRef: Entity, property: KProperty<*>, value: T) =
  changeStore { thisRef.set(this@setValue as Attributes<Entity>.Required<T>, value) }

@Suppress("UNCHECKED_CAST")
operator fun <T : Any> Attributes<*>.Optional<T>.setValue(thisRef: Entity, property: KProperty<*>, value: T?) =
  changeStore { thisRef.set(this@setValue as Attributes<Entity>.Optional<T>, value) }
