/*
 * Reads run-configuration data from a config tree, in two matching sets of helpers: one over JSON
 * syntax nodes and one over config zippers. Each set locates the root object and a node's
 * enclosing run configuration by position in the reversed ancestor chain. Each set also lists the
 * entries of "configurations", their names, and a configuration's "dependsOn" task names. Missing
 * or unreadable parts turn into null, or into an empty sequence or list, rather than errors.
 */
package fleet.frontend.run.impl.config

import andel.intervals.toReversedList
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.language.json.parser.JsonObjectProperty
import fleet.language.json.parser.asJsonString
import fleet.language.json.parser.jsonArrayItemsCursor
import fleet.language.json.parser.jsonObjectPropertiesCursorOrNull
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.ancestors
import fleet.schema.common.api.asString
import fleet.schema.common.api.childrenSequence
import fleet.schema.common.api.get

/**
 * Takes the fifth entry of the reversed ancestor chain, so a chain of four or fewer entries gives
 * null.
 */
internal val SyntaxNode.parentRunConfig: SyntaxNode?
  get() = toReversedList(ancestors(false)).drop(4).firstOrNull()

/**
 * The second entry of the reversed ancestor chain, or null when the chain has fewer than two
 * entries.
 */
internal val SyntaxNode.rootObject: SyntaxNode?
  get() = toReversedList(ancestors(false)).getOrNull(1)
internal val SyntaxNode.declaredRunConfigs: Sequence<SyntaxNode>
  get() = run {
    // When there is no "configurations" key, the result is an empty sequence.
    val property = property("configurations")?.valueNode
    property?.let(::jsonArrayItemsCursor)
  } ?: emptySequence()

/**
 * Skips configurations whose name is absent, is not read as a string, or is blank.
 */
internal val SyntaxNode.declaredRunConfigNames: Sequence<String>
  get() = declaredRunConfigs.mapNotNull { configuration ->
    configuration.property("name")
      ?.valueNode
      ?.let(::asJsonString)
      ?.takeIf(String::isNotBlank)
  }

/**
 * Items that asJsonString does not turn into a string are dropped; a missing key gives an empty
 * list.
 */
internal val SyntaxNode.dependOnTasks: List<String>
  get() = property("dependsOn")?.valueNode?.let(::jsonArrayItemsCursor)?.mapNotNull { asJsonString(it) }?.toList()
  ?: emptyList()

internal val SyntaxNode.runConfigName: String?
  get() = property("name")?.valueNode?.let(::asJsonString)

/**
 * Scans the properties in order and returns the first matching key, so with duplicate keys the
 * first one wins; a node that is not an object gives null.
 */
internal fun SyntaxNode.property(key: String): JsonObjectProperty? =
  jsonObjectPropertiesCursorOrNull(this)?.find { property ->
    asJsonString(property.keyNode) == key
  }

// ZIPPER BASED UTILS
internal val ConfigZipper.parentRunConfig: ConfigZipper?
  get() = toReversedList(ancestors(false)).drop(3).firstOrNull()

/**
 * Zipper chains sit one step lower than the syntax ones: here the root is entry 0, and
 * parentRunConfig above drops 3 entries instead of 4.
 */
internal val ConfigZipper.rootObject: ConfigZipper?
  get() = toReversedList(ancestors(false)).firstOrNull()

internal val ConfigZipper.declaredRunConfigs: Sequence<ConfigZipper>
  get() = run {
    val property = get("configurations")
    property?.let(::childrenSequence)
  } ?: emptySequence()

internal val ConfigZipper.declaredRunConfigNames: Sequence<String>
  get() = declaredRunConfigs.mapNotNull { configuration ->
    configuration.get("name")
      ?.let(ConfigZipper::asString)
      ?.takeIf(String::isNotBlank)
  }

internal val ConfigZipper.dependOnTasks: List<String>
  get() = get("dependsOn")?.let(::childrenSequence)?.mapNotNull { it.asString() }?.toList()
  ?: emptyList()

internal val ConfigZipper.runConfigName: String?
  get() = get("name")?.let(ConfigZipper::asString)

// Function forms, as the callers use them (the JVM names of the properties are taken)
@JvmName("getParentRunConfigFn") internal fun SyntaxNode.getParentRunConfig(): SyntaxNode? = parentRunConfig
@JvmName("getRunConfigNameFn") internal fun SyntaxNode.getRunConfigName(): String? = runConfigName
/**
 * Reusing the same JvmName as the SyntaxNode variant compiles because the two receiver types give
 * different JVM parameter types.
 */
@JvmName("getParentRunConfigFn") internal fun ConfigZipper.getParentRunConfig(): ConfigZipper? = parentRunConfig
@JvmName("getRootObjectFn") internal fun ConfigZipper.getRootObject(): ConfigZipper? = rootObject
@JvmName("getDeclaredRunConfigsFn") internal fun ConfigZipper.getDeclaredRunConfigs(): Sequence<ConfigZipper> = declaredRunConfigs
@JvmName("getDeclaredRunConfigNamesFn") internal fun ConfigZipper.getDeclaredRunConfigNames(): Sequence<String> = declaredRunConfigNames
@JvmName("getDependOnTasksFn") internal fun ConfigZipper.getDependOnTasks(): List<String> = dependOnTasks
@JvmName("getRunConfigNameFn") internal fun ConfigZipper.getRunConfigName(): String? = runConfigName
